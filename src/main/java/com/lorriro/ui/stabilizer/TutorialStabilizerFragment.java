package com.lorriro.ui.stabilizer;

import com.lorriro.R;
import com.lorriro.ui.pump.TutorialFragment;

/**
 * One page of the stabilizer tutorial; the same page as the pump tutorial's, with the stabilizer
 * texts and pictures.
 */
public class TutorialStabilizerFragment extends TutorialFragment {

    /**
     * One picture per page, in the order of the tutorial_stabilizer arrays.
     */
    private static final int[] IMAGE_IDS = {R.drawable.ic_stabilizer_model, R.drawable.ic_bluetooth_glow,
            R.drawable.stabilizer_2, R.drawable.ic_ac_cool, R.drawable.scheduler, R.drawable.ic_energy_on};

    public TutorialStabilizerFragment() {
    }

    public static TutorialStabilizerFragment newInstance(int position) {
        TutorialStabilizerFragment fragment = new TutorialStabilizerFragment();
        fragment.setArguments(positionArgs(position));
        return fragment;
    }

    @Override
    protected int getHeadingsId() {
        return R.array.tutorial_stabilizer_heading;
    }

    @Override
    protected int getDescriptionsId() {
        return R.array.tutorial_stabilizer_description;
    }

    @Override
    protected int[] getImageIds() {
        return IMAGE_IDS;
    }
}
