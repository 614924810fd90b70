package com.lorriro.ui.verano;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lorriro.R;

/**
 * One page of the water heater tutorial: the picture for its position. TutorialActivity shows the
 * page's title and description above the pager.
 */
public class TutorialFragment extends Fragment {

    private static final String POSITION = "position";

    /**
     * One picture per page, in the order of the tutorial_verano arrays.
     */
    private static final int[] IMAGE_IDS = {R.drawable.ic_heater_model, R.drawable.ic_wifi_con,
            R.drawable.ic_heater_on, R.drawable.scheduler, R.drawable.ic_heater_main, R.drawable.ic_energy_on};

    /**
     * The framework needs this empty public constructor to recreate the fragment.
     */
    public TutorialFragment() {
    }

    public static TutorialFragment newInstance(int position) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_picture, container, false);
        int position = getArguments() != null ? getArguments().getInt(POSITION) : 0;
        ImageView imageView = view.findViewById(R.id.tutorialPicture);
        if (position < IMAGE_IDS.length) {
            imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), IMAGE_IDS[position]));
        }
        return view;
    }
}
