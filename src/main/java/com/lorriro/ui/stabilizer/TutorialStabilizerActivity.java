/*
 * Runs a six-page tutorial in an auto-scrolling pager whose pages are fragments built by the inner
 * adapter. When a page is selected, the listener fetches that page's fragment and fills its title
 * and description from two string arrays indexed by position. It then slides the title and
 * description in from the right and, after layout, matches the pager height to the measured scroll
 * view. The skip button reads "done" on the last page. Both skip and back finish the activity,
 * first storing a "goToConnect" flag when the launching intent carried a true "data" extra.
 */
package com.lorriro.ui.stabilizer;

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
import com.lorriro.view.AutoScrollViewPager;
import com.lorriro.view.TextView;

public class TutorialStabilizerActivity extends BaseActivity implements View.OnClickListener {


    private AutoScrollViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Page count the adapter reports, so positions run 0 to 5; both string arrays are indexed by
     * position and need at least this many entries.
     */
    private static final int NUM_PAGES = 6;
    private TextView mSkip;
    private String[] mTitle;
    private String[] mDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_stabilizer);
        initSharedPreference();
        // Must run before the pager calls below, because it is what assigns mViewPager.
        initComponents();
        mViewPager.setBorderAnimation(true);
        mViewPager.setCycle(false);
        mViewPager.setSwipeScrollDurationFactor(1);
        mViewPager.setAutoScrollDurationFactor(6);
        mViewPager.setInterval(6000);
        // Auto-scroll starts only after the adapter, transformer and indicator are attached in
        // initComponents.
        mViewPager.startAutoScroll(6000);

    }

    private void initComponents() {
        mSkip = findViewById(R.id.skip);
        mTitle = getResources().getStringArray(R.array.tutorial_stabilizer_heading);
        mDescription = getResources().getStringArray(R.array.tutorial_stabilizer_description);
        mViewPager = findViewById(R.id.viewPager);
        // The first argument keeps ViewPager's normal child drawing order while the transformer
        // animates pages during scroll.
        mViewPager.setPageTransformer(false, new ZoomOutTranformer());
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        ExtensiblePageIndicator extensiblePageIndicator = findViewById(R.id.flexibleIndicator);
        // Bound after setAdapter, so the pager already has its adapter when the indicator
        // attaches.
        extensiblePageIndicator.initViewPager(mViewPager);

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
                // On a FragmentStatePagerAdapter, instantiateItem returns the fragment already
                // held for that position instead of making a new one. The cast holds because
                // getItem only creates TutorialStabilizerFragment.
                final TutorialStabilizerFragment fragment = (TutorialStabilizerFragment) mViewPager
                        .getAdapter()
                        .instantiateItem(mViewPager, mViewPager.getCurrentItem());
                // The fragment's views are touched only while it is attached and shown.
                if (fragment.isAdded() && fragment.isVisible()) {
                    animateText(fragment);
                    // Posted so the size check runs after the text set below has been laid out and
                    // the scroll view has a real width and height.
                    fragment.nestedScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            int widthSpec = View.MeasureSpec.makeMeasureSpec(fragment.nestedScrollView.getWidth(), View.MeasureSpec.EXACTLY);
                            int heightSpec = View.MeasureSpec.makeMeasureSpec(fragment.nestedScrollView.getHeight(), View.MeasureSpec.EXACTLY);
                            // Measures the description with exact specs equal to the scroll view's
                            // current size.
                            fragment.mDescriptionTextView.measure(widthSpec, heightSpec);

                            // If the pager's height differs from the scroll view's measured
                            // height, only the height is updated. If they already match, the
                            // scroll view returns to the top so new text does not start
                            // mid-scroll.
                            if (mViewPager.getLayoutParams().height != fragment.nestedScrollView.getMeasuredHeight()) {
                                mViewPager.getLayoutParams().height = fragment.nestedScrollView.getMeasuredHeight();
                            } else {
                                //reset the scroll view so the text can't display in the middle
                                fragment.nestedScrollView.scrollTo(0, 0);
                            }
                        }
                    });
                    // Set synchronously, before the posted runnable runs, so that measurement sees
                    // this page's text. Html.fromHtml renders markup in the description strings.
                    fragment.mTitleTextView.setText(mTitle[position]);
                    fragment.mDescriptionTextView.setText(Html.fromHtml(mDescription[position]));
                }
                // Position 5 is the last of the NUM_PAGES pages, so the button switches to "done"
                // there.
                if (position == 5) {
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
     * Makes both views visible, then slides the title at once and the scroll view 300 ms later,
     * each for 600 ms with an overshoot.
     */
    public void animateText(TutorialStabilizerFragment fragment) {

        fragment.mTitleTextView.setVisibility(View.VISIBLE);
        fragment.nestedScrollView.setVisibility(View.VISIBLE);
        animateFromRightToCenter(fragment.mTitleTextView, 0, 600, new OvershootInterpolator());
        animateFromRightToCenter(fragment.nestedScrollView, 300, 600, new OvershootInterpolator());

    }

    private void animateFromRightToCenter(View view, int startOffset, int Duration, Interpolator interpolator) {
        // X moves from one parent width to the right (off screen) to 0, and Y stays at 0, so the
        // view enters from the right edge.
        TranslateAnimation animate = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

        animate.setDuration(Duration);
        // Keeps the view at its end position once the animation stops.
        animate.setFillAfter(true);
        animate.setStartOffset(startOffset);
        animate.setInterpolator(interpolator);
        view.startAnimation(animate);

    }

    @Override
    public void onBackPressed() {
        // The flag is written only when the launcher passed "data" as true. apply() saves it
        // asynchronously before finish().
        if (getIntent().getBooleanExtra("data", false)) {
            getSharedPreferencesEditor().putBoolean("goToConnect", true).apply();
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.skip) {
            // Skip reuses the back path, so it gets the same flag handling.
            onBackPressed();
        }
    }


    /**
     * Builds a new fragment per position. The state adapter may destroy off-screen fragments and
     * recreate them later.
     */
    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return TutorialStabilizerFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
