/*
 * Runs a six-page tutorial in an auto-scrolling view pager and shows a title and description above
 * it, taken from two string arrays by page position. When a page is selected, the listener slides
 * both texts in from the right, swaps in that page's strings, and turns the skip button into a
 * done button on the final page. The skip button and the back key both go through onBackPressed.
 * If the launching intent carries a true "data" extra, that path stores a "goToConnect" flag
 * before finishing.
 */
package com.lorriro.ui.inverter;

import android.os.Bundle;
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

    /**
     * Parallel arrays indexed by pager position, so each needs at least six entries or selecting a
     * later page throws ArrayIndexOutOfBoundsException.
     */
    private String[] mTitle, mDescription;

    private PagerAdapter mPagerAdapter;
    private TextView mSkip, mTitleTextView, mDescriptionTextView;
    private AutoScrollViewPager mViewPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        initSharedPreference();

        initComponents();
        // The pager settings come after initComponents because that is where mViewPager is
        // assigned; called earlier they would hit null.
        mViewPager.setBorderAnimation(true);
        mViewPager.setCycle(false);
        mViewPager.setSwipeScrollDurationFactor(1);
        mViewPager.setAutoScrollDurationFactor(6);
        mViewPager.setStopScrollWhenTouch(true);
        mViewPager.setInterval(6000);
        mViewPager.startAutoScroll(6000);

    }

    private void initComponents() {

        mTitleTextView = findViewById(R.id.title);
        mDescriptionTextView = findViewById(R.id.description);
        mSkip = findViewById(R.id.skip);

        mTitle = getResources().getStringArray(R.array.tutorial_inverter_heading);
        mDescription = getResources().getStringArray(R.array.tutorial_inverter_description);

        // Page 0 is filled here because the page-change listener added below is not called for the
        // page shown at start.
        mTitleTextView.setText(mTitle[0]);
        mDescriptionTextView.setText(mDescription[0]);

        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setPageTransformer(false, new ZoomOutTranformer());
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        ExtensiblePageIndicator flexibleIndicator = findViewById(R.id.flexibleIndicator);
        flexibleIndicator.initViewPager(mViewPager);

        mSkip.setOnClickListener(this);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The slide starts before the text is replaced, so the animation runs on the views
                // while they show the new page's strings.
                animateText();
                mTitleTextView.setText(mTitle[position]);
                mDescriptionTextView.setText(mDescription[position]);
                // Index 5 is the last page because the adapter reports six pages (0 to 5);
                // changing the page count means changing this literal too.
                if (position == 5) {
                    mSkip.setText(getString(R.string.done));
                } else {
                    mSkip.setText(getString(R.string.skip));
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }


    /**
     * Makes both views visible, then slides each in over 600 ms with overshoot, starting the
     * description 300 ms after the title for a staggered entry.
     */
    public void animateText() {
        mTitleTextView.setVisibility(View.VISIBLE);
        mDescriptionTextView.setVisibility(View.VISIBLE);

        animateFromRightToCenter(mTitleTextView, 0, 600, new OvershootInterpolator());
        animateFromRightToCenter(mDescriptionTextView, 300, 600, new OvershootInterpolator());
    }

    private void animateFromRightToCenter(View view, int startOffset, int duration, Interpolator interpolator) {
        // X runs from 1.0 to 0.0 of the parent's width and Y does not change; with a 1080 px wide
        // parent, the view starts 1080 px to the right and ends at its layout position.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);

        translateAnimation.setDuration(duration);
        // Keeps the view at its end position once the animation finishes instead of snapping back.
        translateAnimation.setFillAfter(true);
        translateAnimation.setStartOffset(startOffset);
        translateAnimation.setInterpolator(interpolator);
        view.startAnimation(translateAnimation);
    }

    /**
     * Builds a fresh TutorialFragment for each position on demand; as a state adapter it can drop
     * fragments that are off screen and keep only their saved state.
     */
    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        private static final int NUM_PAGES = 6;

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

    @Override
    public void onBackPressed() {
        // The flag is written only when the launcher passed "data" as true; apply() saves it in
        // the background, so finishing straight away does not wait for the write.
        if (getIntent().getBooleanExtra("data", false)) {
            getSharedPreferencesEditor().putBoolean("goToConnect", true).apply();
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.skip) {
            // Skip reuses onBackPressed so that both ways out share the "goToConnect" handling.
            onBackPressed();
        }
    }
}
