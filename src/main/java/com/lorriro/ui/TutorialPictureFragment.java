package com.lorriro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * A tutorial page that shows only the picture for its position (the inverter and water heater
 * tutorials); the page's activity shows its text.
 */
public abstract class TutorialPictureFragment extends Fragment {

    private static final String POSITION = "position";

    private final int layoutId;
    private final int pictureViewId;
    private final int[] pictureIds;

    /**
     * The page's layout, the id of its picture view and one picture per page.
     */
    protected TutorialPictureFragment(int layoutId, int pictureViewId, int[] pictureIds) {
        this.layoutId = layoutId;
        this.pictureViewId = pictureViewId;
        this.pictureIds = pictureIds;
    }

    /**
     * The fragment, set to show the page at the position.
     */
    protected static <T extends TutorialPictureFragment> T atPosition(T fragment, int position) {
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        int position = getArguments() != null ? getArguments().getInt(POSITION) : 0;
        ImageView imageView = view.findViewById(pictureViewId);
        if (position < pictureIds.length) {
            imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), pictureIds[position]));
        }
        return view;
    }
}
