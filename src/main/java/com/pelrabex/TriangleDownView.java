/*
 * Custom View that fills a triangle with its flat edge at the top and its point at the bottom,
 * sized to the largest square that fits the view and centered in it. onMeasure stores the measured
 * size in width and height, and drawDownTriangle later reads them to place the corners. Until the
 * first measure they stay at 50, and the fill color comes from the dialoggray color resource.
 */
package com.pelrabex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class TriangleDownView extends View {

    private Paint trianglePaint;
    private int width = 50;
    private int height = 50;
    private Context cont;

    public TriangleDownView(Context context) {
        super(context);
        initTriangle(context);
    }

    public TriangleDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTriangle(context);
    }

    public TriangleDownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTriangle(context);
    }

    public TriangleDownView(Context context, AttributeSet attrs, int defStyleAttr,
                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initTriangle(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int w = measure(widthMeasureSpec);
        int h = measure(heightMeasureSpec);
        setMeasuredDimension(w, h);
        width = w;
        height = h;
    }
    /**
     * UNSPECIFIED gives a fixed 20 pixels. EXACTLY and AT_MOST both take the full offered size, so
     * the view grows to whatever its parent allows.
     */
    private int measure(int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if(mode == MeasureSpec.UNSPECIFIED) {
            result = 20;
        } else {
            result = size;
        }
        return result;
    }

    private void initTriangle(Context context){

        cont = context;
        context.getResources();

        trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trianglePaint.setColor(ContextCompat.getColor(cont,R.color.dialoggray));
        trianglePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * A single Path reused for every draw and reset at the start of each draw, so earlier outlines
     * do not pile up.
     */
    Path path = new Path();

    private void drawDownTriangle(Canvas canvas){

        path.reset();
        // With width 100 and height 60, s is 60, xoffset is 20 and yoffset is 0. The top edge runs
        // from (20,0) to (80,0) and the point sits at (50,60).
        int s = Math.min(width,height);
        int xoffset = (width - s)/2;
        int yoffset = (height - s)/2;
        path.moveTo(xoffset, yoffset);
        path.lineTo(s+xoffset, yoffset);
        path.lineTo(width/2, yoffset+s);
        path.close();
        canvas.drawPath(path,trianglePaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The triangle is painted before super.onDraw, so anything the base View draws lands on
        // top of it.
        drawDownTriangle(canvas);
        super.onDraw(canvas);
    }



}
