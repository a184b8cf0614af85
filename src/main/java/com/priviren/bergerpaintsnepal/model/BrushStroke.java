/*
 * A mutable holder for one drawn stroke. It keeps the touch points as (x, y) float pairs, the Path
 * and Paint used to draw the stroke, a linked PaintColor and a visibility flag.
 */
package com.priviren.bergerpaintsnepal.model;

import kotlin.Pair;

import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

public final class BrushStroke {
    private ArrayList<Pair<Float, Float>> points = new ArrayList<>();
    private Path path;
    private Paint paint;
    private PaintColor listener;
    /**
     * A new stroke is visible until setVisible(false) is called.
     */
    private boolean visible = true;

    public final Path getPath() {
        return this.path;
    }

    public final void setPaint(Paint paint) {
        this.paint = paint;
    }

    public final void setPath(Path path) {
        this.path = path;
    }

    public final void setListener(PaintColor listener) {
        this.listener = listener;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Returns the live list. Callers add points to it directly, because there is no setter for it.
     */
    public final ArrayList<Pair<Float, Float>> getPoints() {
        return this.points;
    }

    public final Paint getPaint() {
        return this.paint;
    }

    public final PaintColor getListener() {
        return this.listener;
    }

    public final boolean isVisible() {
        return this.visible;
    }
}
