package com.lorriro.transforms;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Tutorial page transition: a page leaving or entering shrinks to 85% and fades to half opacity,
 * while the centred page shows at full size.
 */
public class ZoomOutTranformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    /**
     * position is the page's offset from the centre in page widths: 0 centred, -1 one page to the
     * left, 1 one page to the right.
     */
    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();
        int pageHeight = page.getHeight();

        if (position < -1 || position > 1) {
            // Off screen.
            page.setAlpha(0f);
            return;
        }

        float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
        float verticalMargin = pageHeight * (1 - scaleFactor) / 2;
        float horizontalMargin = pageWidth * (1 - scaleFactor) / 2;
        // Shrinking pulls the page towards its own centre; the shift keeps it next to the centred
        // page.
        if (position < 0) {
            page.setTranslationX(horizontalMargin - verticalMargin / 2);
        } else {
            page.setTranslationX(-horizontalMargin + verticalMargin / 2);
        }
        page.setScaleX(scaleFactor);
        page.setScaleY(scaleFactor);
        page.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
