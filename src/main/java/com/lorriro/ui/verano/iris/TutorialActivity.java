/*
 * Shows a paged tutorial whose headings and descriptions come from one of two string-array pairs,
 * chosen by the "is_pebble" intent extra. The adapter builds one TutorialFragment per heading and
 * passes the same flag, so the fragment fills its page from the same arrays. The pager
 * auto-scrolls every six seconds without wrapping. On each page change the activity slides the
 * page's text in from the right, fits the pager's height to the page's scroll view, and shows
 * "done" instead of "skip" on the last page. Skip and back both finish the activity, first setting
 * the "goToConnect" preference when the "data" extra is true.
 */
package com.lorriro.ui.verano.iris;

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

public class TutorialActivity extends BaseActivity implements View.OnClickListener {

    private AutoScrollViewPager mViewPager;
    private TextView mSkip;
    /**
     * Indexed by page position; the length of mTitle is the adapter's page count, so both arrays
     * need the same length.
     */
    private String[] mTitle, mDescription;
    private PagerAdapter mPagerAdapter;
    private float touchX = 0, touchY = 0;
    /**
     * Read from the intent in initComponents and passed to every fragment, so the fragment picks
     * the same arrays as this activity.
     */
    private boolean isPebble;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_linear);

        initSharedPreference();

        // Must run before the pager settings below, because mViewPager is only assigned inside
        // initComponents.
        initComponents();

        mViewPager.setBorderAnimation(true);
        mViewPager.setCycle(false);
        mViewPager.setSwipeScrollDurationFactor(1);
        mViewPager.setAutoScrollDurationFactor(6);
        // Interval and first start delay are both 6000 ms.
        mViewPager.setInterval(6 * 1000);
        mViewPager.startAutoScroll(6 * 1000);
    }

    private void initComponents() {
        isPebble = getIntent().getBooleanExtra("is_pebble", false);
        mSkip = findViewById(R.id.skip);


        // These arrays must be loaded before the adapter is set, since getCount reads
        // mTitle.length.
        mTitle = getResources().getStringArray(isPebble ? R.array.tutorial_pebble_heading : R.array.tutorial_iris_heading);
        mDescription = getResources().getStringArray(isPebble ? R.array.tutorial_pebble_description : R.array.tutorial_iris_description);

        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setPageTransformer(false, new ZoomOutTranformer());
        // Pages are created lazily by getItem; a page the state adapter drops can be rebuilt later
        // from its arguments alone.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        ExtensiblePageIndicator flexibleIndicator = findViewById(R.id.flexibleIndicator);
        // The indicator is bound after the adapter is set, so it sees the page count.
        flexibleIndicator.initViewPager(mViewPager);

        mSkip.setOnClickListener(this);

        handleViewPager();
    }

    private void handleViewPager() {

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // On a state pager adapter, instantiateItem returns the fragment already made for
                // this index, or creates one if there is none, so the visible page is reused
                // rather than duplicated.
                final TutorialFragment fragment = (TutorialFragment) mViewPager.getAdapter().
                        instantiateItem(mViewPager, mViewPager.getCurrentItem());

                // A page that is not attached or not shown yet gets no animation or resizing; the
                // skip label below is still updated.
                if (fragment.isAdded() && fragment.isVisible()) {

                    animateText(fragment);

                    final TutorialFragment finalFragment1 = fragment;
                    // Posted so the measuring runs after the pending layout pass, when the scroll
                    // view has real width and height.
                    fragment.nestedScrollView.post(new Runnable() {
                        @Override
                        public void run() {

                            int wSpec = View.MeasureSpec.makeMeasureSpec(finalFragment1.nestedScrollView.getWidth(), View.MeasureSpec.EXACTLY);
                            int hSpec = View.MeasureSpec.makeMeasureSpec(finalFragment1.nestedScrollView.getHeight(), View.MeasureSpec.EXACTLY);
                            finalFragment1.mDescriptionTextView.measure(wSpec, hSpec);

                            // If the heights differ, the pager takes the scroll view's measured
                            // height and lays out again; if they match, the scroll view only
                            // returns to the top.
                            if (mViewPager.getLayoutParams().height != finalFragment1.nestedScrollView.getMeasuredHeight()) {
                                mViewPager.getLayoutParams().height = finalFragment1.nestedScrollView.getMeasuredHeight();
                                mViewPager.requestLayout();
                            } else {
                                finalFragment1.nestedScrollView.scrollTo(0, 0);
                            }
                        }
                    });
                    // The fragment loads the same set; this sets its text again with the animation.
                    fragment.mTitleTextView.setText(mTitle[position]);
                    fragment.mDescriptionTextView.setText(Html.fromHtml(mDescription[position]));
                }

                // With six headings, position 5 is the last page and shows "done"; every other
                // position shows "skip".
                if (position == mTitle.length - 1) {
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
     * Both views become visible and then slide in for 600 ms with overshoot: the title starts at
     * once and the scroll view starts 300 ms later.
     */
    public void animateText(TutorialFragment fragment) {
        fragment.mTitleTextView.setVisibility(View.VISIBLE);
        fragment.nestedScrollView.setVisibility(View.VISIBLE);
        animateFromRightToCenter(fragment.mTitleTextView, 0, 600, new OvershootInterpolator());
        animateFromRightToCenter(fragment.nestedScrollView, 300, 600, new OvershootInterpolator());
    }

    /**
     * Starts one full view width to the right of the view's place and moves to its place, with no
     * vertical movement; fill-after keeps the view at its end position.
     */
    private void animateFromRightToCenter(View v, int offset, int duration, Interpolator interpolator) {
        TranslateAnimation fromLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        fromLeft.setDuration(duration);
        fromLeft.setFillAfter(true);
        fromLeft.setStartOffset(offset);
        fromLeft.setInterpolator(interpolator);
        v.startAnimation(fromLeft);
    }

    @Override
    public void onBackPressed() {
        boolean data = getIntent().getBooleanExtra("data", false);

        // Only a true "data" extra writes the flag; otherwise the activity just finishes.
        if (data)
            getSharedPreferencesEditor().putBoolean("goToConnect", true).apply();

        finish();
    }

    @Override
    public void onClick(View v) {

        // Only the skip view is handled; clicks from any other view do nothing.
        switch (v.getId()) {

            case R.id.skip:
                onBackPressed();
                break;
        }
    }

    /**
     * Inner, not static, so it reads the activity's isPebble and mTitle.
     */
    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return TutorialFragment.newInstance(position, isPebble);
        }

        @Override
        public int getCount() {
            return mTitle.length;
        }

    }
}
