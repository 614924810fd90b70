/*
 * Runs a five-page tutorial that pages itself on a timer, with each page's heading and HTML
 * description taken from two string arrays by page position. onCreate inflates the layout and lets
 * initComponents wire up the pager, adapter, page indicator and skip button, then applies the
 * auto-scroll settings. When a page is selected, the listener looks up that page's fragment,
 * slides its text in, fills it from the arrays, sizes the pager to the fragment's scroll view and
 * relabels the skip button on the last page. Leaving by back or by the skip button may store a
 * preference flag before the activity finishes.
 */
package com.lorriro.ui.pump;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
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
import com.lorriro.view.AutoScrollViewPager;
import com.lorriro.view.TextView;

public class TutorialActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These arrays run in parallel and are indexed by page position; onPageSelected reads both at
     * the selected index, so each must hold at least five entries or that read throws.
     */
    private String[] mTitle, mDescription;
    private AutoScrollViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private TextView mSkip;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_linear);
        initSharedPreference();
        initComponents();
        // These settings must come after initComponents, because mViewPager is only assigned there
        // and would still be null before it.
        mViewPager.setBorderAnimation(true);
        mViewPager.setCycle(false);
        mViewPager.setSwipeScrollDurationFactor(1.0);
        mViewPager.setAutoScrollDurationFactor(6.0);
        mViewPager.setInterval(6000L);
        mViewPager.startAutoScroll(6000);
    }

    private void initComponents() {
        mSkip = findViewById(R.id.skip);
        mTitle = getResources().getStringArray(R.array.tutorial_pump_heading);
        mDescription = getResources().getStringArray(R.array.tutorial_pump_description);
        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setPageTransformer(false, new ZoomOutTranformer());
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        ExtensiblePageIndicator flexibleIndicator = findViewById(R.id.flexibleIndicator);
        flexibleIndicator.initViewPager(mViewPager);
        mSkip.setOnClickListener(this);
        handleViewPager();
    }

    private void handleViewPager() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // FragmentStatePagerAdapter.instantiateItem returns the fragment the adapter
                // already holds for that position, so this gets the live page rather than a new
                // one; the cast holds because getItem only creates TutorialFragment instances.
                final TutorialFragment fragment = ((TutorialFragment) mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem()));
                // Only an attached, visible fragment has views ready to animate and fill; in any
                // other case only the skip label below is updated.
                if (fragment.isAdded() && fragment.isVisible()) {
                    animateText(fragment);
                    // Posting defers the measuring until after layout, so the scroll view reports
                    // real sizes. The text is set a few lines below, before this runnable runs, so
                    // the measurement already sees the new page's text. If the pager height
                    // differs from the scroll view's measured height, the pager is resized and
                    // relaid out; if it matches, the scroll view is only reset to the top.
                    fragment.nestedScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(fragment.nestedScrollView.getWidth(), View.MeasureSpec.EXACTLY);
                            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(fragment.nestedScrollView.getHeight(), View.MeasureSpec.EXACTLY);
                            fragment.mDescriptionTextView.measure(widthMeasureSpec, heightMeasureSpec);
                            if (mViewPager.getLayoutParams().height != fragment.nestedScrollView.getMeasuredHeight()) {
                                mViewPager.getLayoutParams().height = fragment.nestedScrollView.getMeasuredHeight();
                                mViewPager.requestLayout();
                            } else {
                                fragment.nestedScrollView.scrollTo(0, 0);
                            }
                        }
                    });
                    fragment.mTitleTextView.setText(mTitle[position]);
                    fragment.mDescriptionTextView.setText(Html.fromHtml(mDescription[position]));
                }
                // Index 4 is the last of the five pages, so the button reads done there and skip
                // everywhere else; this must change together with NUM_PAGES.
                if (position == 4) {
                    mSkip.setText(getString(R.string.done));
                } else {
                    mSkip.setText(getString(R.string.skip));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Both views are made visible first so the slide-in can be seen; the scroll view starts 300 ms
     * after the title, so the two arrive one after the other.
     */
    public void animateText(TutorialFragment fragment) {
        fragment.mTitleTextView.setVisibility(View.VISIBLE);
        fragment.nestedScrollView.setVisibility(View.VISIBLE);
        animateFromRightToCenter(fragment.mTitleTextView, 0, 600, new OvershootInterpolator());
        animateFromRightToCenter(fragment.nestedScrollView, 300, 600, new OvershootInterpolator());
    }

    /**
     * A start X delta of 1.0 relative to the parent places the view one full parent width to the
     * right, and it ends at its laid-out place with Y unchanged; with a 1080 px parent it starts
     * 1080 px right. setFillAfter keeps the end position after the animation.
     */
    private void animateFromRightToCenter(View view, int offset, int duration, Interpolator interpolator) {
        TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0f);
        translateAnimation.setDuration(duration);
        translateAnimation.setFillAfter(true);
        translateAnimation.setStartOffset(offset);
        translateAnimation.setInterpolator(interpolator);
        view.startAnimation(translateAnimation);
    }

    @Override
    public void onBackPressed() {
        // The "data" extra defaults to false when it is missing, so the goToConnect flag is
        // written only when the caller asked for it; apply writes it asynchronously before the
        // activity finishes.
        if (getIntent().getBooleanExtra("data", false)) {
            getSharedPreferencesEditor().putBoolean("goToConnect", true).apply();
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The skip and done button takes the same path as back, so both ways of leaving store
            // the flag the same way.
            case R.id.skip:
                onBackPressed();
                break;

            default:
                break;
        }

    }

    /**
     * The page count is fixed at five, and each position gets a new TutorialFragment built for
     * that index.
     */
    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        private static final int NUM_PAGES = 5;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return TutorialFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

}
