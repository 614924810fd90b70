// Stand-in for the SpeedView gauge library (not served here): only the members this app calls.
package com.github.anastr.speedviewlib.components;

/** A coloured band of the dial, from one fraction of the range to another (0 to 1). */
public class Section {

    private final float mStartOffset;
    private final float mEndOffset;
    private final int mColor;
    private final float mWidth;

    /** @param width stroke width of the band, in pixels */
    public Section(float startOffset, float endOffset, int color, float width) {
        mStartOffset = startOffset;
        mEndOffset = endOffset;
        mColor = color;
        mWidth = width;
    }

    public float getStartOffset() {
        return mStartOffset;
    }

    public float getEndOffset() {
        return mEndOffset;
    }

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }
}
