/*
 * Runs a seven-page tutorial in an auto-scrolling pager, where each page is a PlugTutorialFragment
 * whose title and description are filled from two string arrays by position. Page changes call
 * initPage, which slides the title in from the right and resizes the pager to the page's measured
 * height. It also switches the skip button to "done" on the last page. Leaving by back or skip
 * records "goToConnect" when the screen was started with the "data" extra set.
 */
package com.lorriro.ui.plug.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.merhold.extensiblepageindicator.ExtensiblePageIndicator;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.transforms.ZoomOutTranformer;
import com.lorriro.ui.plug.fragment.PlugTutorialFragment;
import com.lorriro.view.AutoScrollViewPager;
import com.lorriro.view.TextView;

public class PlugTutorialActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Must not exceed the length of either string array, since initPage indexes both by page
     * position.
     */
    private static final int NUM_PAGES = 7;
    private AutoScrollViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private TextView btnSkip;
    private String[] titles;
    private String[] descriptions;
    /**
     * ViewPager does not call onPageSelected for the initial page, so the first onPageScrolled
     * sets up page 0 once.
     */
    private boolean isFirstScroll = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_bldc_fan);
        initSharedPreference();
        initComponents();
    }

    private void initComponents() {
        titles = getResources().getStringArray(R.array.tutorial_plug_heading);
        descriptions = getResources().getStringArray(R.array.tutorial_plug_description);
        btnSkip = findViewById(R.id.skip);
        btnSkip.setOnClickListener(this);
        initViewPager();
    }

    private void initViewPager() {
        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setPageTransformer(true, new ZoomOutTranformer());
        final ExtensiblePageIndicator flexibleIndicator = findViewById(R.id.flexibleIndicator);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        flexibleIndicator.initViewPager(mViewPager);
        mViewPager.setBorderAnimation(true);
        // No wrap-around: auto scroll moves one page every 6000 ms, with the first move after 6000
        // ms.
        mViewPager.setCycle(false);
        mViewPager.setSwipeScrollDurationFactor(1);
        mViewPager.setAutoScrollDurationFactor(6);
        mViewPager.setInterval(6000);
        mViewPager.startAutoScroll(6000);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if(isFirstScroll){
                    isFirstScroll=false;
                    initPage(0);
                }
            }

            @Override
            public void onPageSelected(int position) {
                initPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initPage(int position) {
        // Fetches the adapter's fragment for the current item, while the title and description
        // text are taken from the position argument.
        PlugTutorialFragment pageFragment = (PlugTutorialFragment) mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
        // Views are filled only when the fragment is attached and visible; otherwise only the skip
        // button text changes.
        if (pageFragment.isAdded() && pageFragment.isVisible()) {
            animateText(pageFragment);
            pageFragment.tvTitle.setText(titles[position]);
            // Posted so the scroll view has been laid out and has a real size. The pager takes the
            // measured height of the whole page (image, title and description); if that height is
            // unchanged, the page scrolls back to the top instead.
            pageFragment.nestedScrollView.post(() -> {
                int widthSpec = View.MeasureSpec.makeMeasureSpec(pageFragment.nestedScrollView.getWidth(), View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                View page = pageFragment.requireView();
                page.measure(widthSpec, heightSpec);
                if (mViewPager.getLayoutParams().height != page.getMeasuredHeight()) {
                    mViewPager.getLayoutParams().height = page.getMeasuredHeight();
                    mViewPager.requestLayout();
                }else {
                    pageFragment.nestedScrollView.scrollTo(0,0);
                }
            });
            pageFragment.tvDescription.setText(Html.fromHtml(descriptions[position]));
        }
        // Index 6 is the last page when NUM_PAGES is 7.
        if(position == 6) {
            btnSkip.setText(getString(R.string.done));
        }else {
            btnSkip.setText(getString(R.string.skip));
        }
    }

    public void animateText(PlugTutorialFragment pageFragment) {
        pageFragment.tvTitle.setVisibility(View.VISIBLE);
        animateFromRightToCenter(pageFragment.tvTitle,0,600,new OvershootInterpolator());
    }

    /**
     * Slides the view from one parent width to the right back to its place. fillAfter keeps the
     * end position, and offset delays the start.
     */
    private void animateFromRightToCenter(View view, int offset, int duration, Interpolator interpolator) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setStartOffset(offset);
        animation.setInterpolator(interpolator);
        view.startAnimation(animation);
    }

    @Override
    public void onBackPressed() {
        // When started with "data" set to true, this stores "goToConnect" as true in shared
        // preferences before finishing.
        if (getIntent().getBooleanExtra("data", false)) {
            getSharedPreferencesEditor().putBoolean("goToConnect", true).apply();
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

    /**
     * Creates a new fragment for each position through newInstance, and the state adapter may
     * destroy pages that are off screen.
     */
    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PlugTutorialFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
