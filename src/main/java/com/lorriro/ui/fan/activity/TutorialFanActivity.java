/*
 * Shows a ten-page swipeable fan tutorial built from HelpSwipeFragment pages. initComponents finds
 * the views, attaches the adapter and page indicator, and registers a listener that switches the
 * skip label to done on the last page. onCreate then sets the auto-scroll options. The skip button
 * and a back press both close the screen through onBackPressed, which may first set a shared
 * preference.
 */
package com.lorriro.ui.fan.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.merhold.extensiblepageindicator.ExtensiblePageIndicator;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.transforms.ZoomOutTranformer;
import com.lorriro.ui.fan.fragments.HelpSwipeFragment;
import com.lorriro.view.AutoScrollViewPager;
import com.lorriro.view.TextView;

public class TutorialFanActivity extends BaseActivity implements View.OnClickListener {

    private AutoScrollViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private TextView mSkip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_fan);
        initSharedPreference();
        // Must run before the pager settings below, because it is what assigns mViewPager.
        initComponents();
        // Same auto-scroll options as TutorialBldcFanActivity, plus setStopScrollWhenTouch(true);
        // 6000 is both the interval and the start delay.
        mViewPager.setBorderAnimation(true);
        mViewPager.setCycle(false);
        mViewPager.setSwipeScrollDurationFactor(1);
        mViewPager.setAutoScrollDurationFactor(6);
        mViewPager.setStopScrollWhenTouch(true);
        mViewPager.setInterval(6000);
        mViewPager.startAutoScroll(6000);
    }

    private void initComponents() {
        mSkip = findViewById(R.id.skip);
        mViewPager = findViewById(R.id.viewPager);
        // Passing false keeps ViewPager's normal drawing order.
        mViewPager.setPageTransformer(false, new ZoomOutTranformer());
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        ExtensiblePageIndicator flexibleIndicatorsNew = findViewById(R.id.flexibleIndicator);
        flexibleIndicatorsNew.initViewPager(mViewPager);
        mSkip.setOnClickListener(this);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // 9 is the last index for the adapter's NUM_PAGES of 10; moving back from it
                // restores the skip label.
                if (i == 9) {
                    mSkip.setText(getString(R.string.done));
                } else {
                    mSkip.setText(getString(R.string.skip));
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // As in the BLDC tutorial, data=true in the intent sets goToConnect to true before the
        // screen finishes.
        if (getIntent().getBooleanExtra("data", false)) {
            getSharedPreferencesEditor()
                    .putBoolean("goToConnect", true)
                    .apply();
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.skip:
                onBackPressed();
                break;

        }
    }

    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Must agree with the last-page index 9 checked in onPageSelected.
         */
        private static final int NUM_PAGES = 10;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives only its index.
            return HelpSwipeFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
