package com.lorriro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.lorriro.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each typeface loaded from the assets once, keyed by its asset path (the fontName_*
 * strings).
 */
public class FontCache {

    private static final Map<String, Typeface> fontCache = new HashMap<>();

    /**
     * Returns the typeface at the given asset path, loading it on first use. An asset that cannot
     * be loaded gives null, which leaves a view on its default typeface.
     */
    public static synchronized Typeface getTypeface(String fontName, Context context) {
        Typeface typeface = fontCache.get(fontName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            } catch (RuntimeException e) {
                return null;
            }
            fontCache.put(fontName, typeface);
        }
        return typeface;
    }

    /**
     * The typeface named by index 0 of R.styleable.Font in the attributes: 0 light, 1 regular,
     * 2 bold. A missing or other value gives regular, as in AppCompatButton.
     */
    public static Typeface getTypeface(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Font);
        int typeface = typedArray.getInt(0, 1);
        typedArray.recycle();
        int fontName;
        switch (typeface) {
            case 0:
                fontName = R.string.fontName_light;
                break;
            case 2:
                fontName = R.string.fontName_bold;
                break;
            default:
                fontName = R.string.fontName_regular;
                break;
        }
        return getTypeface(context.getString(fontName), context);
    }
}
