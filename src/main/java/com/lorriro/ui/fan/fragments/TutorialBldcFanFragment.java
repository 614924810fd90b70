/*
 * Shows one tutorial image, chosen from the page position and fan kind stored in the arguments by
 * newInstance. Pages 0 and 1 pick an image by fan kind, while pages 2 and 3 use the same images
 * for both kinds.
 */
package com.lorriro.ui.fan.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.lorriro.R;
import com.lorriro.view.TextView;

public class TutorialBldcFanFragment extends Fragment {
    public TextView tvTitle;
    public TextView tvDescription;
    public NestedScrollView nestedScrollView;
    private ImageView ivHelp;
    /**
     * Drawable resource chosen by initComponents from the position and fan kind.
     */
    private int drawableId;
    private static final String POSITION = "position";
    private static final String IS_INSIGHT_FAN = "is_insight_fan";


    /**
     * Stores the page position and fan-kind flag; initComponents reads both back, so the fragment
     * must be created through this method.
     */
    public static TutorialBldcFanFragment newInstance(int position,boolean isInsightFan) {
        TutorialBldcFanFragment fragment = new TutorialBldcFanFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(POSITION, position);
        bundle.putBoolean(IS_INSIGHT_FAN, isInsightFan);

        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_tutorial_bldc_fan, container, false);
        initComponents(view);
        return view;
    }

    private void initComponents(View view) {
        // getArguments is used without a null check, which assumes newInstance set the arguments.
        int position = getArguments().getInt(POSITION);
        boolean isInsight_fan = getArguments().getBoolean(IS_INSIGHT_FAN);
        ivHelp = view.findViewById(R.id.ivHelp);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvDescription = view.findViewById(R.id.tvDescription);
        nestedScrollView = view.findViewById(R.id.nestedScrollView);
        // For example, position 1 with isInsight_fan true selects insight_fan_tut_2, and position
        // 1 with it false selects bldc_fan_tut_2. Positions 2 and 3 ignore the flag.
        switch (position) {
            case 0:
                if(isInsight_fan) {
                    drawableId = R.drawable.insight_fan_tut_1;
                }
                else
                    drawableId = R.drawable.bldc_fan_tut_1;
                break;
            case 1:
                if(isInsight_fan)
                    drawableId = R.drawable.insight_fan_tut_2;
                else
                    drawableId = R.drawable.bldc_fan_tut_2;
                break;
            case 2:
                drawableId = R.drawable.bldc_fan_tut_3;
                break;
            case 3:
                drawableId = R.drawable.bldc_fan_tut_4;
                break;

        }
        // requireActivity needs the fragment to be attached, which holds while onCreateView is
        // running.
        ivHelp.setImageDrawable(
                ContextCompat.getDrawable(requireActivity(), drawableId));
    }


}
