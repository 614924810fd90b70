/*
 * Supplies a FragmentPagerAdapter with three pages: control at 0, settings at 1 and trends at 2.
 * Each page is built by its fragment's newInstance from the shared home fragment. The product info
 * bundle goes only to the control page, and skipConnection only to the trends page.
 */
package com.lorriro.ui.pump.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lorriro.ui.pump.PumpControlFragment;
import com.lorriro.ui.pump.PumpSettingsFragment;
import com.lorriro.ui.pump.PumpTrendsFragment;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    private final Fragment homeFragment;
    /**
     * Boxed from the primitive constructor argument, so it is never null here.
     */
    private final Boolean skipConnection;
    private final Bundle mProductInfo;

    public ViewPagerAdapter(FragmentManager fm, Fragment homeFragment, boolean skipConnection, Bundle mProductInfo) {
        super(fm);
        this.homeFragment = homeFragment;
        this.skipConnection = skipConnection;
        this.mProductInfo = mProductInfo;
    }

    @Override
    public Fragment getItem(int position) {

        // Stays null for any position outside 0 to 2.
        Fragment selectedFragment = null;

        switch (position) {

            case 0:
                selectedFragment = PumpControlFragment.newInstance(homeFragment, mProductInfo);
                break;

            case 1:
                selectedFragment = PumpSettingsFragment.newInstance(homeFragment);
                break;

            case 2:
                selectedFragment = PumpTrendsFragment.newInstance(homeFragment, skipConnection);
                break;
        }
        return selectedFragment;
    }

    @Override
    public int getCount() {
        // Must match the three switch cases in getItem, since the pager asks for positions 0 to
        // count minus one.
        return 3;
    }
}
