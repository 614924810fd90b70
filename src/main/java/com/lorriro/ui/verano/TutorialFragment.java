package com.lorriro.ui.verano;

import com.lorriro.R;
import com.lorriro.ui.TutorialPictureFragment;

/**
 * One page of the water heater tutorial: the picture for its position. TutorialActivity shows the
 * page's title and description above the pager.
 */
public class TutorialFragment extends TutorialPictureFragment {

    /**
     * One picture per page, in the order of the tutorial_verano arrays.
     */
    private static final int[] IMAGE_IDS = {R.drawable.ic_heater_model, R.drawable.ic_wifi_con,
            R.drawable.ic_heater_on, R.drawable.scheduler, R.drawable.ic_heater_main, R.drawable.ic_energy_on};

    /**
     * The framework needs this empty public constructor to recreate the fragment.
     */
    public TutorialFragment() {
        super(R.layout.fragment_tutorial_picture, R.id.tutorialPicture, IMAGE_IDS);
    }

    public static TutorialFragment newInstance(int position) {
        return atPosition(new TutorialFragment(), position);
    }
}
