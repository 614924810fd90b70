/*
 * Hosts two tabs, a fan list and a group list, in a view pager with swiping turned off, so pages
 * change only through the tab strip. newInstance stores the starting page index under "data", and
 * setupViewPager applies it once the adapter is set. onCreateView runs initData before
 * setupTabIcons because the tabs exist only after setupWithViewPager links the tab layout to the
 * filled pager. The selected tab's icon is tinted the primary color, and unselected icons are
 * tinted white.
 */
package com.lorriro.ui.fan.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.tabs.TabLayout;
import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.ui.fan.adapters.FanViewPagerAdapter;
import com.lorriro.ui.fan.views.NonSwipeViewPager;

public class FanInfoFragment extends BaseFragment {
    private NonSwipeViewPager mViewPager;

    private FanViewPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    public FanInfoFragment() {

    }

    /**
     * currentPage is expected to be 0 or 1, one of the two pages; setupTabIcons looks up that
     * tab's icon.
     */
    public static FanInfoFragment newInstance(int currentPage) {
        FanInfoFragment fragment = new FanInfoFragment();
        Bundle b = new Bundle();
        b.putInt("data", currentPage);
        fragment.setArguments(b);
        return fragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fan_info, container, false);
        initData(view);
        setupTabIcons();
        return view;
    }

    private void setupTabIcons() {

        // Icons are set after setupWithViewPager, which builds the tabs from the adapter titles.
        tabLayout.getTabAt(0).setIcon(VectorDrawableCompat.create(getResources(),R.drawable.list_fan_icon,null));
        tabLayout.getTabAt(1).setIcon(VectorDrawableCompat.create(getResources(),R.drawable.ic_tab_group,null));



        final int colorPrimary = ContextCompat.getColor(getActivity(),R.color.colorPrimary);

        // Only the starting tab is tinted here; the other tab's icon stays untinted until it is
        // first unselected.
        tabLayout.getTabAt(mViewPager.getCurrentItem()).getIcon().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);


        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.getIcon().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }
    private void initData(View rootView) {
        mViewPager = rootView.findViewById(R.id.viewpager);
        mViewPager.setSwipeEnabled(false);
        tabLayout = rootView.findViewById(R.id.tabLayout);
        setupViewPager();
        tabLayout.setupWithViewPager(mViewPager);

    }

    private void setupViewPager() {
        // Uses the child fragment manager because the pages live inside this fragment.
        pagerAdapter = new FanViewPagerAdapter(getChildFragmentManager());
        pagerAdapter.addFragment(FanListFragment.newInstance(), this.getString(R.string.ListFan));

        pagerAdapter.addFragment(GroupListFragment.newInstance(), this.getString(R.string.GroupFan));




        mViewPager.setAdapter(pagerAdapter);

        // Set before setupWithViewPager runs, so the tab strip starts on the same page.
        mViewPager.setCurrentItem(getArguments().getInt("data"));
    }
}
