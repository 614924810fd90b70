/*
 * Shows one tutorial page: the heading, HTML description and image at the index passed in its
 * arguments. newInstance stores that index and the "is_pebble" flag in a bundle, and onCreateView
 * inflates the page and fills it from the arrays that the flag selects. The title, description and
 * scroll-view fields are public so that TutorialActivity can animate them and set their text again
 * when the page is selected.
 */
package com.lorriro.ui.verano.iris;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.lorriro.R;
import com.lorriro.view.TextView;

public class TutorialFragment extends Fragment {

    private static final String POSITION = "position";
    private String[] mTitle, mDescription;
    private ImageView mImageView;
    public TextView mTitleTextView, mDescriptionTextView;
    public NestedScrollView nestedScrollView;

    /**
     * An empty public constructor lets the framework rebuild the fragment; the page index and flag
     * come back from the saved arguments.
     */
    public TutorialFragment() {

    }

    /**
     * Arguments are used instead of constructor parameters so the values survive when the fragment
     * is rebuilt.
     */
    public static TutorialFragment newInstance(int position, Boolean isPebble) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        args.putBoolean("is_pebble", isPebble);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here, because the pager adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_tutorial_iris, container, false);
        initComponents(view);
        return view;
    }

    private void initComponents(View view) {

        // A missing key reads as 0 and a missing flag as false, so a fragment made without
        // newInstance shows the first page of the non-pebble set.
        int position = getArguments().getInt(POSITION);
        mImageView = view.findViewById(R.id.imageView);
        mTitleTextView = view.findViewById(R.id.title);
        mDescriptionTextView = view.findViewById(R.id.description);
        nestedScrollView = view.findViewById(R.id.sv);

        boolean isPebble = getArguments().getBoolean("is_pebble");

        // The same set the activity shows when a page is selected.
        mTitle = getResources().getStringArray(isPebble ? R.array.tutorial_pebble_heading : R.array.tutorial_iris_heading);
        mDescription = getResources().getStringArray(isPebble ? R.array.tutorial_pebble_description : R.array.tutorial_iris_description);
        // Images are chosen by the same position as the text: the pebble list has five entries and
        // the other list has six, so position must stay below the length of the chosen list.
        int[] imageIds = isPebble ? new int[]{R.drawable.pebble_help_1, R.drawable.pebble_help_2,
                R.drawable.ic_iris_help_4, R.drawable.pebble_help_6, R.drawable.ic_iris_help_5} :
                new int[]{R.drawable.ic_iris_help_1, R.drawable.ic_iris_help_2,
                        R.drawable.ic_iris_help_3, R.drawable.ic_iris_help_4,
                        R.drawable.ic_iris_help_6, R.drawable.ic_iris_help_5};

        mTitleTextView.setText(mTitle[position]);
        mDescriptionTextView.setText(Html.fromHtml(mDescription[position]));
        // getActivity is used as the context; the fragment is attached while onCreateView runs.
        mImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), imageIds[position]));
    }

    private void animateFromRightToCenter(View v, int offset, int duration, Interpolator interpolator) {
        TranslateAnimation fromLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        fromLeft.setDuration(duration);
        fromLeft.setFillAfter(true);
        fromLeft.setStartOffset(offset);
        fromLeft.setInterpolator(interpolator);
        v.startAnimation(fromLeft);
    }
}
