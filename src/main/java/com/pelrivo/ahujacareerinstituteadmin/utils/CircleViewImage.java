/*
 * Draws an ImageView's picture clipped to a circle at the view's centre, whose diameter is the
 * view's shorter side; the path is rebuilt on each draw, so a change in size is followed.
 */
package com.pelrivo.ahujacareerinstituteadmin.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture clipped to the largest circle that fits in the view.
 */
public class CircleViewImage extends ImageView {

    /**
     * Reused on every draw so that drawing creates no new Path object.
     */
    private Path circlePath = new Path();

    public CircleViewImage(Context context) {
        super(context);
    }

    public CircleViewImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For a 200 by 120 view the radius is 60, so the circle centred at (100, 60) touches the
        // top and bottom edges and the sides are cut off.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // Clears the previous draw's circle; without this, circles would pile up in the one path.
        circlePath.reset();
        circlePath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        // The save and restore pair limits the clip to the picture that super.onDraw draws, so
        // later drawing on this canvas is not clipped.
        canvas.save();
        canvas.clipPath(circlePath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
