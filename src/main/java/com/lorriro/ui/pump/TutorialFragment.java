/*
 * Builds one tutorial page from three parallel arrays indexed by the page position: headings,
 * descriptions and pictures. newInstance stores the position in the arguments, and onCreateView
 * reads it back and fills the views. Subclasses swap the arrays by overriding the three getters,
 * as the stabilizer tutorial does.
 */
package com.lorriro.ui.pump;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.ArrayRes;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.lorriro.R;
import com.lorriro.view.TextView;

/**
 * One page of the pump tutorial: a picture, the page's heading and its description. It uses the
 * Iris tutorial page layout. TutorialActivity rewrites the text and animates it when the page is
 * selected; the first page shows its text from the start.
 */
public class TutorialFragment extends Fragment {

    /**
     * Argument key for the page position; a fragment without arguments shows page 0.
     */
    protected static final String POSITION = "position";

    /**
     * One picture per page, in the order of the tutorial_pump arrays.
     */
    private static final int[] IMAGE_IDS = {R.drawable.ic_pump_model, R.drawable.ic_bluetooth_glow,
            R.drawable.ic_pump_active, R.drawable.scheduler, R.drawable.ic_wifi_con};

    /**
     * Assigned in onCreateView, so they are null until the view has been created.
     */
    public TextView mTitleTextView, mDescriptionTextView;
    public NestedScrollView nestedScrollView;

    public TutorialFragment() {
    }

    public static TutorialFragment newInstance(int position) {
        TutorialFragment fragment = new TutorialFragment();
        // Kept in the arguments so the position survives the system re-creating the fragment.
        fragment.setArguments(positionArgs(position));
        return fragment;
    }

    protected static Bundle positionArgs(int position) {
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        return args;
    }

    /**
     * Heading, description and picture arrays must list pages in the same order, since one
     * position indexes all three.
     */
    @ArrayRes
    protected int getHeadingsId() {
        return R.array.tutorial_pump_heading;
    }

    @ArrayRes
    protected int getDescriptionsId() {
        return R.array.tutorial_pump_description;
    }

    protected int[] getImageIds() {
        return IMAGE_IDS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_iris, container, false);
        int position = getArguments() != null ? getArguments().getInt(POSITION) : 0;
        ImageView imageView = view.findViewById(R.id.imageView);
        mTitleTextView = view.findViewById(R.id.title);
        mDescriptionTextView = view.findViewById(R.id.description);
        nestedScrollView = view.findViewById(R.id.sv);

        String[] titles = getResources().getStringArray(getHeadingsId());
        String[] descriptions = getResources().getStringArray(getDescriptionsId());
        int[] imageIds = getImageIds();
        // Each array is bounds-checked on its own: position 5 with the five pump pictures still
        // sets the texts if those arrays are longer, and leaves the picture as the layout has it.
        if (position < titles.length) {
            mTitleTextView.setText(titles[position]);
        }
        if (position < descriptions.length) {
            // Descriptions hold HTML markup, rendered as styled text.
            mDescriptionTextView.setText(Html.fromHtml(descriptions[position]));
        }
        if (position < imageIds.length) {
            imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), imageIds[position]));
        }
        return view;
    }
}
