/*
 * A text view whose text uses a regular-weight font from the app's assets, applied in each
 * constructor once the superclass has processed attributes and styles.
 */
package com.priviren.bergerpaintsnepal.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public final class CustomRegularTextView extends AppCompatTextView {
    public CustomRegularTextView(Context context) {
        super(context);
        applyRegularTypeface();
    }

    public CustomRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyRegularTypeface();
    }

    public CustomRegularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyRegularTypeface();
    }

    /**
     * Because it runs last, any typeface set in XML is replaced, and a later setTypeface call can
     * still change it.
     */
    private void applyRegularTypeface() {
        Resources resources = getResources();
        Typeface regularTypeface = Typeface.createFromAsset(resources.getAssets(), "fonts/MyriadPro-Regular.otf");
        setTypeface(regularTypeface);
    }
}
