/*
 * A text view that shows its text in an italic font loaded from the app's assets; every
 * constructor sets it after the superclass has applied XML attributes and styles.
 */
package com.priviren.bergerpaintsnepal.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public final class CustomItalicRegularTextView extends AppCompatTextView {
    public CustomItalicRegularTextView(Context context) {
        super(context);
        applyItalicRegularTypeface();
    }

    public CustomItalicRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyItalicRegularTypeface();
    }

    public CustomItalicRegularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyItalicRegularTypeface();
    }

    /**
     * Running after super(...) means a typeface from attributes or styles never survives
     * construction; the font is read from assets for every instance.
     */
    private void applyItalicRegularTypeface() {
        Resources resources = getResources();
        Typeface regularTypeface = Typeface.createFromAsset(resources.getAssets(), "fonts/MyriadPro-Regular-Italic.ttf");
        setTypeface(regularTypeface);
    }
}
