/*
 * A button that draws its label in a regular-weight font from the app's assets, set after the
 * superclass constructor has applied XML attributes and styles.
 */
package com.priviren.bergerpaintsnepal.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public final class CustomRegularButton extends AppCompatButton {
    public CustomRegularButton(Context context) {
        super(context);
        applyRegularTypeface();
    }

    public CustomRegularButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyRegularTypeface();
    }

    public CustomRegularButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyRegularTypeface();
    }

    /**
     * Overrides any typeface from attributes; setTypeface can still change it later, since nothing
     * re-applies this one.
     */
    private void applyRegularTypeface() {
        Resources resources = getResources();
        Typeface regularTypeface = Typeface.createFromAsset(resources.getAssets(), "fonts/MyriadPro-Regular.otf");
        setTypeface(regularTypeface);
    }
}
