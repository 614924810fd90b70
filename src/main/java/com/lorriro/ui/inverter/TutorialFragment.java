package com.lorriro.ui.inverter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lorriro.R;

/**
 * One page of the inverter tutorial: the picture for its position. TutorialActivity shows the
 * page's title and description under the pager.
 */
public class TutorialFragment extends Fragment {

    private static final String POSITION = "position";

    /**
     * One picture per page, in the order of the tutorial_inverter arrays: connecting, status,
     * smart settings, switch settings, load management and power trends.
     */
    private static final int[] IMAGE_IDS = {R.drawable.ic_bluetooth_glow, R.drawable.ic_inverter_tab_status,
            R.drawable.ic_inverter_tab_smart_settings, R.drawable.ic_mode_selected,
            R.drawable.ic_inverter, R.drawable.ic_inverter_tab_power_trends};

    /**
     * The framework needs this empty public constructor to recreate the fragment.
     */
    public TutorialFragment() {
    }

    public static Fragment newInstance(int position) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_inverter_page, container, false);
        int position = getArguments() != null ? getArguments().getInt(POSITION) : 0;
        ImageView imageView = view.findViewById(R.id.inverterTutorialImage);
        imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), IMAGE_IDS[position]));
        return view;
    }
}
