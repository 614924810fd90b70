/*
 * Runs a six-page swipeable tutorial whose title and description live outside the pager and are
 * swapped in whenever a page is selected. onCreate builds the views and adapter, then has the
 * pager advance on its own. Each page selection slides both text views in from the right and
 * relabels the bottom button as skip, or as done on the last page. The button and the back key
 * both end in onBackPressed, which may save a preference flag before finishing.
 */
package com.lorriro.ui.verano;

import android.os.Bundle;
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
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.transforms.ZoomOutTranformer;
import com.lorriro.view.AutoScrollViewPager;
import com.lorriro.view.TextView;

public class TutorialActivity extends BaseActivity implements View.OnClickListener {

    private PagerAdapter mPagerAdapter;

    private AutoScrollViewPager mViewPager;

    private TextView mTitleTextView;

    private TextView mDescriptionTextView;

    private TextView mSkip;

    private String[] mTitle;

    private String[] mDescription;

    /**
     * Holds the TYPE_IRIS intent extra, or an empty string when the extra is absent; nothing else
     * in this class reads it.
     */
    private String mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        initSharedPreference();
        initComponents();

        if (getIntent().hasExtra(VeranoConstants.TYPE_IRIS)) {
            mType = getIntent().getStringExtra(VeranoConstants.TYPE_IRIS);
        } else {
            mType = "";
        }

        // Auto-advance is set up after initComponents has attached the adapter: a 6000 ms interval
        // and a 6000 ms argument to startAutoScroll, automatic slides at a duration factor of 6.0
        // against 1.0 for swipes, and touch stopping the scrolling.
        mViewPager.setBorderAnimation(true);
        mViewPager.setCycle(false);
        mViewPager.setSwipeScrollDurationFactor(1.0);
        mViewPager.setAutoScrollDurationFactor(6.0);
        mViewPager.setStopScrollWhenTouch(true);
        mViewPager.setInterval(6000);
        mViewPager.startAutoScroll(6000);
    }

    private void initComponents() {
        mTitleTextView = findViewById(R.id.title);
        mDescriptionTextView = findViewById(R.id.description);
        mSkip = findViewById(R.id.skip);

        // Both arrays are indexed by page position in onPageSelected, so each needs at least
        // NUM_PAGES (6) entries or selecting a later page throws ArrayIndexOutOfBoundsException.
        mTitle = getResources().getStringArray(R.array.tutorial_verano_heading);
        mDescription = getResources().getStringArray(R.array.tutorial_verano_description);

        // Page 0's text is set by hand because the page-change listener is attached only after
        // setCurrentItem(0), so it never fires for the starting page.
        mTitleTextView.setText(mTitle[0]);
        mDescriptionTextView.setText(mDescription[0]);

        mViewPager = findViewById(R.id.viewPager);
        // The false argument keeps the pager's default child drawing order while ZoomOutTranformer
        // transforms each page.
        mViewPager.setPageTransformer(false, new ZoomOutTranformer());
        mPagerAdapter = new TutorialActivity.ScreenSlidePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        ExtensiblePageIndicator pageIndicator = findViewById(R.id.flexibleIndicator);
        pageIndicator.initViewPager(mViewPager);

        mSkip.setOnClickListener(this);
        mViewPager.setCurrentItem(0);


        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                animateText();
                mTitleTextView.setText(mTitle[position]);
                mDescriptionTextView.setText(mDescription[position]);
                // With NUM_PAGES at 6, position 5 relabels the button as done; any earlier page,
                // including one reached by swiping back from 5, restores skip.
                if (position == ScreenSlidePagerAdapter.NUM_PAGES - 1) {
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
     * Both runs last 600 ms, but the description starts 300 ms after the title, so the two lines
     * arrive staggered. Visibility is set to VISIBLE first so the slide is seen even if a view was
     * hidden.
     */
    public void animateText() {
        mTitleTextView.setVisibility(TextView.VISIBLE);
        mDescriptionTextView.setVisibility(TextView.VISIBLE);
        animateFromRightToCenter(mTitleTextView, 0, 600, new OvershootInterpolator());
        animateFromRightToCenter(mDescriptionTextView, 300, 600, new OvershootInterpolator());


    }

    /**
     * Moves on the X axis from one full parent width to the right (1.0f RELATIVE_TO_PARENT) to the
     * view's laid-out position, with no vertical movement. fillAfter keeps the end state, and
     * offset delays the start by that many milliseconds.
     */
    private void animateFromRightToCenter(View view, int offset, int duration, Interpolator interpolator) {
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);

        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setStartOffset(offset);
        animation.setInterpolator(interpolator);

        view.startAnimation(animation);
    }

    @Override
    public void onBackPressed() {
        // When the launching intent carried data=true, goToConnect is saved as true before
        // finishing. apply() updates the in-memory preferences at once and writes to disk in the
        // background.
        if (getIntent().getBooleanExtra("data", false)) {
            getSharedPreferencesEditor().putBoolean("goToConnect", true).apply();
        }
        finish();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // The skip and done labels belong to this one view, so either label finishes the tutorial
        // through the back-press path.
        if (id == R.id.skip) {
            onBackPressed();

        }


    }

    /**
     * Fixed page count. FragmentStatePagerAdapter may destroy off-screen fragments and later
     * rebuild them through getItem.
     */
    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The number of tutorial pages.
         */
        private static final int NUM_PAGES = 6;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a new fragment on each call, passing only the position, so the page content
            // is chosen by TutorialFragment.
            return TutorialFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
