/*
 * Lets the user outline walls on an image by tapping points and shades each outlined area in a
 * chosen paint color. A tap outside every closed outline starts a stroke or adds a vertex to the
 * open one, closePath joins the last stroke back to its first point, and a tap inside a closed
 * outline repaints that wall. Touch handling, undo, closePath and onDraw all share one stroke
 * list, with the drawing flag marking whether its last entry is still open. Until a color is set,
 * each touch only reports that none is selected.
 */
package com.priviren.bergerpaintsnepal.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import com.priviren.bergerpaintsnepal.model.BrushStroke;
import com.priviren.bergerpaintsnepal.model.PaintColor;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.text.Regex;

/**
 * This view draws given path data in canvas
 *
 */
public final class WallImageView extends AppCompatImageView {

    /**
     * onClosePathEnabled fires on each point added once a stroke holds three or more;
     * onNoColorSelected fires on each touch while no color is set.
     */
    public interface ClosePathEnableListener {
        void onClosePathEnabled();

        void onNoColorSelected();
    }

    /**
     * Called only when undo is requested with no strokes left to remove.
     */
    public interface UndoListener {
        void onUndo();
    }

    private UndoListener undoListener;

    /**
     * True while the last stroke is open; closePath and undo clear it so the next outside tap
     * starts a new stroke.
     */
    private boolean drawing;

    //boundary line color
    private final Paint strokePaint = new Paint();

    //boundary points color
    private final Paint fillPaint = new Paint();

    //paint color for wal
    private PaintColor color;

    private Bitmap backgroundBitmap;

    /**
     * The last entry is the stroke being extended; getWallList returns this same list, so outside
     * changes show on the next draw.
     */
    private final ArrayList<BrushStroke> wallList = new ArrayList<>();
    private ClosePathEnableListener closePathListener;

    public WallImageView(Context context) {
        super(context);
        initPaints();
    }

    public WallImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Returns (true, index) for the first closed stroke containing the point, else (false, -1); a
     * stroke is closed when it has three or more points and its last equals its first, as
     * closePath ensures.
     */
    private Pair<Boolean, Integer> findWallAt(float touchX, float touchY) {
        ArrayList<Pair<Boolean, Integer>> wallContained = new ArrayList<>();
        for (int i = 0, size = wallList.size(); i < size; ++i) {
            BrushStroke stroke = wallList.get(i);
            boolean inside = false;
            //only closed boundaries can contain the touch point
            if (stroke.getPoints().size() >= 3 && stroke.getPoints().get(0).getFirst().floatValue() == stroke.getPoints().get(stroke.getPoints().size() - 1).getFirst().floatValue() && stroke.getPoints().get(0).getSecond().floatValue() == stroke.getPoints().get(stroke.getPoints().size() - 1).getSecond().floatValue()) {
                //ray casting point-in-polygon test
                for (int prev = stroke.getPoints().size() - 1, j = 0; j < stroke.getPoints().size(); prev = j++) {
                    // Example: square (0,0),(10,0),(10,10),(0,10),(0,0), touch (5,5): the x=10
                    // edge straddles y=5 but both ends lie right of 5; the x=0 edge crosses at
                    // x=0<5, flipping inside once, so the point is inside.
                    if ((stroke.getPoints().get(j).getSecond() < touchY && stroke.getPoints().get(prev).getSecond() >= touchY
                            || stroke.getPoints().get(prev).getSecond() < touchY && stroke.getPoints().get(j).getSecond() >= touchY)
                            && (stroke.getPoints().get(j).getFirst() <= touchX || stroke.getPoints().get(prev).getFirst() <= touchX)) {
                        // The straddle test guarantees the two end y values differ, so this
                        // divisor is never zero.
                        if (stroke.getPoints().get(j).getFirst() + (touchY - stroke.getPoints().get(j).getSecond())
                                / (stroke.getPoints().get(prev).getSecond() - stroke.getPoints().get(j).getSecond())
                                * (stroke.getPoints().get(prev).getFirst() - stroke.getPoints().get(j).getFirst()) < touchX) {
                            inside = !inside;
                        }
                    }
                }
                wallContained.add(new Pair<>(inside, i));
            } else {
                wallContained.add(new Pair<>(false, i));
            }
        }
        // Every stroke is tested first; the lowest index wins when outlines overlap.
        for (Pair<Boolean, Integer> inside : wallContained) {
            if (inside.getFirst()) {
                return inside;
            }
        }
        return new Pair<>(Boolean.FALSE, -1);
    }

    /**
     * The point goes both into the drawn Path and into the point list that findWallAt and
     * closePath read.
     */
    private void startWall(float x, float y) {
        final BrushStroke brushStroke = new BrushStroke();
        Path path = new Path();
        path.moveTo(x, y);
        //wall offsets
        brushStroke.getPoints().add(new Pair<>(x, y));
        brushStroke.setPath(path);
        Paint paint = new Paint();
        //paint for wall
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        // onTouchEvent calls this only with color set; unlike a recolor, the value is parsed
        // without added alpha.
        paint.setColor(Color.parseColor(color != null ? color.getColorValue() : null));
        brushStroke.setPaint(paint);
        brushStroke.setListener(color);
        wallList.add(brushStroke);
    }

    /**
     * Needs a non-empty wallList; onTouchEvent calls it only while drawing, which is set together
     * with startWall adding a stroke and cleared by undo.
     */
    private void addPoint(float x, float y) {
        //getting walls by its index in the list
        BrushStroke brushStroke = wallList.get(wallList.size() - 1);
        Path path = brushStroke.getPath();
        if (path != null) {
            path.lineTo(x, y);
        }
        //add wall offsets
        brushStroke.getPoints().add(new Pair<>(x, y));

        //enough points to close the boundary
        if (brushStroke.getPoints().size() > 2) {
            // Fires on every later point too, not just the third.
            if (null != closePathListener) {
                closePathListener.onClosePathEnabled();
            }
        }
    }

    /**
     * Shared by all strokes; each wall's fill uses its own paint from startWall.
     */
    private void initPaints() {
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.YELLOW);
        strokePaint.setStrokeWidth(1);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.MITER);

        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.RED);
    }

    /**
     * undo wall
     */
    public final void undo() {
        // list empty then notify undo listener
        if (wallList.isEmpty()) {
            if (undoListener != null) {
                undoListener.onUndo();
            }
        } else {
            //get last element index and remove last element
            wallList.remove(wallList.size() - 1);
            //a removed wall can no longer be extended
            drawing = false;
            invalidate();
        }
    }

    /**
     * close wall drawing
     * and hides its boundary points
     */
    public final void closePath() {
        // Appending a copy of the first point makes the stroke pass findWallAt's closed test, so
        // later taps inside it recolor instead of adding points.
        if (wallList.size() > 0) {
            drawing = false;
            BrushStroke brushStroke = wallList.get(wallList.size() - 1);
            //close path to first point
            //add wall offsets
            brushStroke.getPoints().add(new Pair<>(brushStroke.getPoints().get(0).getFirst(),
                    brushStroke.getPoints().get(0).getSecond()));
            Path path = brushStroke.getPath();
            if (path != null) {
                path.lineTo(brushStroke.getPoints().get(0).getFirst(), brushStroke.getPoints()
                        .get(0).getSecond());
            }
            // onDraw draws vertex dots only for visible strokes.
            brushStroke.setVisible(false);
            invalidate();
        } else {
            Toast.makeText(getContext(), "Draw boundary to close", Toast.LENGTH_SHORT).show();
        }
    }

    public final boolean hasWalls() {
        return wallList.size() > 0;
    }

    public final ClosePathEnableListener getClosePathEnableListener() {
        return closePathListener;
    }

    public final PaintColor getColor() {
        return color;
    }

    public final UndoListener getOnUndoListener() {
        return undoListener;
    }

    public final ArrayList<BrushStroke> getWallList() {
        return wallList;
    }

    /**
     * Strokes are painted in list order, so later walls cover earlier ones; a fill path is filled
     * as if closed, so an open stroke already shows its area.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x;
        float y;
        for (BrushStroke brushStroke : wallList) {
            if (canvas != null) {
                //drawing boundary outline
                final Path path = brushStroke.getPath();
                if (path == null) {
                    throw new NullPointerException();
                }
                canvas.drawPath(path, strokePaint);
            }

            if (canvas != null) {
                //drawing wall fill
                final Path fillPath = brushStroke.getPath();
                if (fillPath == null) {
                    throw new NullPointerException();
                }
                final Paint paint = brushStroke.getPaint();
                if (paint == null) {
                    throw new NullPointerException();
                }
                canvas.drawPath(fillPath, paint);
            }
            //visibility is true draw circle

            if (brushStroke.isVisible()) {
                for (Pair<Float, Float> point : brushStroke.getPoints()) {
                    x = point.getFirst();
                    y = point.getSecond();
                    if (canvas != null) {
                        canvas.drawCircle(x, y, 10, fillPaint);
                    }
                }
            }
        }
    }

    /**
     * Returning false leaves the gesture unclaimed, so its later events are not delivered here and
     * each tap is handled as its ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //check area color
        if (color == null) {
            if (null != closePathListener) {
                closePathListener.onNoColorSelected();
            }
        } else {

            final Float x = event != null ? event.getX() : null;
            if (x == null) {
                throw new NullPointerException();
            }
            float touchX = x;
            float touchY = event.getY();
            // Touches inside a closed wall never add points; they repaint that wall.
            Pair<Boolean, Integer> inside = findWallAt(touchX, touchY);
            if (!inside.getFirst()) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (drawing) {
                        addPoint(touchX, touchY);
                    } else {
                        drawing = true;
                        startWall(touchX, touchY);
                    }
                }
                //for onFill changing color
            } else {
                wallList.get(inside.getSecond()).setListener(color);
                Paint paint = wallList.get(inside.getSecond()).getPaint();
                if (paint != null) {
                    String colorValue = color != null ? color.getColorValue() : null;
                    // Stripping '#' and prefixing '#ee' gives fixed alpha 0xee (238 of 255):
                    // "#3366cc" becomes "#ee3366cc".
                    paint.setColor(Color.parseColor("#ee" + (colorValue != null ? new Regex("#").replace(colorValue, "") : null)));
                }
            }
            invalidate();
        }

        return false;
    }

    public final void setClosePathEnableListener(ClosePathEnableListener listener) {
        this.closePathListener = listener;
    }

    /**
     * Same as setWallColor; existing fills keep their paints, only later strokes and recolor taps
     * use it.
     */
    public final void setColor(PaintColor color) {
        this.color = color;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), resId);
    }

    //set undo listener
    public final void setOnUndoListener(UndoListener onUndoListener) {
        this.undoListener = onUndoListener;
    }

    //set wall color
    public final void setWallColor(PaintColor color) {
        this.color = color;
    }
}
