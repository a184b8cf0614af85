/*
 * Every touch goes to a ScaleGestureDetector whose onScale multiplies zoomMatrix around the focus
 * point, while zoom keeps the product of those factors relative to the fitted state. fitToView
 * rebuilds the matrix from scratch and resets zoom to 1 whenever the bitmap or view size changes,
 * so the two stay in step.
 */
package com.priviren.bergerpaintsnepal.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An image view that fits its picture in the centre and zooms it with a pinch, between the fitted
 * size and four times that, around the fingers' focus.
 */
public class ZoomableImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 4f;
    private final Matrix zoomMatrix = new Matrix();
    /**
     * 1 means the fitted size; the clamp in onScale keeps it between 1 and MAX_ZOOM.
     */
    private float zoom = 1f;
    private final ScaleGestureDetector scaleDetector;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The step is clamped so the new zoom stays in range: at zoom 3 a gesture factor
                // of 2 becomes 4/3, ending exactly at 4.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Back at the fitted size the matrix is rebuilt, which clears translation left
                // over from earlier pinches.
                if (zoom <= 1.001f) {
                    fitToView();
                } else {
                    setImageMatrix(zoomMatrix);
                }
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
    }

    // Scales the picture to fit the view and centres it, undoing any zoom.
    private void fitToView() {
        Drawable drawable = getDrawable();
        zoom = 1f;
        zoomMatrix.reset();
        // With no picture or no size yet, the matrix stays identity.
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                    (float) getHeight() / drawable.getIntrinsicHeight());
            zoomMatrix.postScale(scale, scale);
            zoomMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2f,
                    (getHeight() - drawable.getIntrinsicHeight() * scale) / 2f);
        }
        setImageMatrix(zoomMatrix);
    }
}
