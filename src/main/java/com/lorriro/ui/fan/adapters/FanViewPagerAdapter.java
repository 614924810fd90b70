/*
 * Serves fragments and their tab titles to a ViewPager from two lists that addFragment fills in
 * step, so page n shows the nth fragment added, under the nth title.
 */
package com.lorriro.ui.fan.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of titled fragments, in the order they are added.
 */
public class FanViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Always the same length as mTitles, because addFragment adds to both; index i of the two
     * lists belongs to one page.
     */
    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();

    public FanViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mTitles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }
}
