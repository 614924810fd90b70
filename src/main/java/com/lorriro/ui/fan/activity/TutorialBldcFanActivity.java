/*
 * Shows a four-page swipeable tutorial for BLDC fans, and an intent flag switches the description
 * text to the insight fan set. onCreate reads that flag, then initComponents loads the title and
 * description string arrays and builds the pager, whose adapter makes one TutorialBldcFanFragment
 * per page. A page-change listener calls initPage, which fills the shown fragment's title and
 * description from the arrays, slides the title in and sizes the pager to the description. The
 * skip button and a back press both go through onBackPressed, which may set a shared preference
 * before finishing.
 */
package com.lorriro.ui.fan.activity;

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
import com.lorriro.ui.fan.fragments.TutorialBldcFanFragment;
import com.lorriro.view.AutoScrollViewPager;
import com.lorriro.view.TextView;

public class TutorialBldcFanActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Boolean intent extra; when true, descriptions come from the insight fan array instead of the
     * BLDC fan one.
     */
    public static final String INTENT_EXTRA_IS_INSIGHT_FAN = "is_insight_fan";

    private AutoScrollViewPager mViewPager;
    /**
     * Lets the first onPageScrolled callback fill page 0, exactly once, because the first page is
     * shown without a page selection event.
     */
    private boolean isFirstScroll = true;
    private PagerAdapter mPagerAdapter;
    /**
     * Page count for the adapter; initPage treats index NUM_PAGES - 1, here 3, as the last page,
     * and both string arrays need at least this many entries.
     */
    private static final int NUM_PAGES = 4;
    private TextView btnSkip;

    private String[] titles;
    private String[] descriptions;

    private boolean isInsightFan = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_bldc_fan);
        // Read before initComponents because both the description array and every page fragment
        // built by the adapter depend on it.
        isInsightFan = getIntent().getBooleanExtra(INTENT_EXTRA_IS_INSIGHT_FAN, false);
        initSharedPreference();
        initComponents();
    }

    private void initComponents() {
        titles = getResources().getStringArray(R.array.tutorial_bldc_fan_heading);
        // Titles are shared by both fan kinds; only the description array depends on isInsightFan.
        if (isInsightFan) {
            descriptions = getResources().getStringArray(R.array.tutorial_insight_fan_description);
        } else {
            descriptions = getResources().getStringArray(R.array.tutorial_bldc_fan_description);
        }

        btnSkip = findViewById(R.id.skip);
        btnSkip.setOnClickListener(this);

        initViewPager();
    }

    private void initViewPager() {
        mViewPager = findViewById(R.id.viewPager);
        // Passing true asks ViewPager to draw pages in reverse order, unlike the pager in
        // TutorialFanActivity.
        mViewPager.setPageTransformer(true, new ZoomOutTranformer());
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        ExtensiblePageIndicator flexibleIndicatorsNew = findViewById(R.id.flexibleIndicator);
        flexibleIndicatorsNew.initViewPager(mViewPager);
        // Auto-scroll setup on the project's pager: border animation on, no cycling, and 6000
        // passed both as the interval and as the startAutoScroll delay.
        mViewPager.setBorderAnimation(true);
        mViewPager.setCycle(false);
        mViewPager.setSwipeScrollDurationFactor(1);
        mViewPager.setAutoScrollDurationFactor(6);
        mViewPager.setInterval(6000);
        mViewPager.startAutoScroll(6000);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                if (isFirstScroll) {
                    isFirstScroll = false;
                    initPage(0);
                }
            }

            @Override
            public void onPageSelected(int i) {
                // Fills the newly selected page; for index 3, the last page, this also turns the
                // skip button into done.
                initPage(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Gets the fragment for the current item and fills it with the title and description for
     * position, then updates the skip label. On a FragmentStatePagerAdapter, instantiateItem
     * returns the fragment already held for that position when there is one.
     */
    private void initPage(int position) {
        TutorialBldcFanFragment fragment =
                (TutorialBldcFanFragment) mViewPager.getAdapter()
                        .instantiateItem(mViewPager, mViewPager.getCurrentItem());
        // Views are touched only while the fragment is attached and shown; otherwise only the skip
        // label changes.
        if (fragment.isAdded() && fragment.isVisible()) {
            animateText(fragment);
            fragment.tvTitle.setText(titles[position]);
            // post defers the measuring until after layout and after this method returns, so the
            // text measured is the description set below. When the pager's height differs from the
            // scroll view's measured height, the pager takes that height; when it already matches,
            // the scroll view is reset to the top.
            fragment.nestedScrollView.post(() -> {
                int widthSpec = View.MeasureSpec.makeMeasureSpec(fragment.nestedScrollView.getWidth(), View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(fragment.nestedScrollView.getHeight(), View.MeasureSpec.EXACTLY);
                fragment.tvDescription.measure(widthSpec, heightSpec);
                if (mViewPager.getLayoutParams().height != fragment.nestedScrollView.getMeasuredHeight()) {
                    mViewPager.getLayoutParams().height = fragment.nestedScrollView.getMeasuredHeight();
                } else {
                    fragment.nestedScrollView.scrollTo(0, 0);
                }
            });
            // Each description string is parsed as HTML so that its markup shows as styled text.
            fragment.tvDescription.setText(Html.fromHtml(descriptions[position]));
        }
        if (position == NUM_PAGES - 1) {
            btnSkip.setText(getString(R.string.done));
        } else {
            btnSkip.setText(getString(R.string.skip));
        }
    }

    /**
     * Makes the title visible and slides it in from the right with an overshoot over 600 ms and no
     * start delay.
     */
    public void animateText(TutorialBldcFanFragment fragment) {
        fragment.tvTitle.setVisibility(View.VISIBLE);
        animateFromRightToCenter(fragment.tvTitle, 0, 600, new OvershootInterpolator());

    }

    /**
     * The x translation starts at 1f, one full parent width to the right, and ends at 0, the
     * view's laid-out place; y stays at 0 throughout.
     */
    private void animateFromRightToCenter(View view, int offset, int duration, Interpolator interpolator) {
        TranslateAnimation animate = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1f,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0);
        animate.setDuration(duration);
        // Keeps the view at its end position after the animation instead of letting it snap back.
        animate.setFillAfter(true);
        animate.setStartOffset(offset);
        animate.setInterpolator(interpolator);
        view.startAnimation(animate);
    }

    @Override
    public void onBackPressed() {
        // When the launching intent carried data=true, goToConnect is stored as true before the
        // screen closes; apply writes it in the background.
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
                // Skip and done share the back path, so the same preference step runs for both.
                onBackPressed();
                break;
        }
    }

    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its index and the fan kind.
            return TutorialBldcFanFragment.newInstance(position, isInsightFan);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
