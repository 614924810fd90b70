package com.lorriro.ui.inverter;

import androidx.fragment.app.Fragment;

import com.lorriro.R;
import com.lorriro.ui.TutorialPictureFragment;

/**
 * One page of the inverter tutorial: the picture for its position. TutorialActivity shows the
 * page's title and description under the pager.
 */
public class TutorialFragment extends TutorialPictureFragment {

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
        super(R.layout.fragment_tutorial_inverter_page, R.id.inverterTutorialImage, IMAGE_IDS);
    }

    public static Fragment newInstance(int position) {
        return atPosition(new TutorialFragment(), position);
    }
}
