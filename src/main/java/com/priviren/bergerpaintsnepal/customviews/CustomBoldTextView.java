/*
 * A text view that shows its text in a bold font loaded from the app's assets, replacing any
 * typeface given by XML attributes or styles.
 */
package com.priviren.bergerpaintsnepal.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public final class CustomBoldTextView extends AppCompatTextView {
    public CustomBoldTextView(Context context) {
        super(context);
        applyBoldTypeface();
    }

    public CustomBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBoldTypeface();
    }

    public CustomBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBoldTypeface();
    }

    /**
     * Called after each super constructor has applied attributes, so this asset font overrides
     * them; each instance loads the font file anew.
     */
    private void applyBoldTypeface() {
        Resources resources = getResources();
        Typeface boldTypeface = Typeface.createFromAsset(resources.getAssets(), "fonts/MyriadPro-Bold.otf");
        setTypeface(boldTypeface);
    }
}
