/*
 * Custom View that fills a triangle with its flat edge at the bottom and its point at the top,
 * sized to the largest square that fits the view and centered in it. onMeasure stores the measured
 * size in width and height, which drawUpTriangle reads to place the corners; until the first
 * measure both stay at 50. The fill color comes from the dialoggray color resource, and one Path
 * object is reused for every draw.
 */
package com.pelrabex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class TriangleUpView extends View {

    private Paint trianglePaint;
    private int width = 50;
    private int height = 50;
    private Context cont;

    public TriangleUpView(Context context) {
        super(context);
        initTriangle(context);
    }

    public TriangleUpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTriangle(context);
        cont = context;
    }

    public TriangleUpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTriangle(context);
        cont = context;
    }

    public TriangleUpView(Context context, AttributeSet attrs, int defStyleAttr,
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
     * UNSPECIFIED yields a fixed 20 pixels. Any other mode returns the parent's offered size
     * unchanged.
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
     * Reset at the start of each draw, so only the current triangle is filled.
     */
    Path path = new Path();

    private void drawUpTriangle(Canvas canvas){

        path.reset();
        int s = Math.min(width,height);
        int xoffset = (width - s)/2;
        int yoffset = (height - s)/2;

        // The base line (height+s)/2 equals yoffset+s up to integer rounding. For example, width
        // 60 and height 100 give s 60, xoffset 0 and yoffset 20, a base from (0,80) to (60,80),
        // and the point at (30,20).
        path.moveTo(xoffset, (height+s)/2);
        path.lineTo(s+xoffset, (height+s)/2);
        path.lineTo(width/2, yoffset);
        path.close();
        canvas.drawPath(path,trianglePaint);
    }



    @Override
    protected void onDraw(Canvas canvas) {

        // Drawn before super.onDraw, so the base View's own drawing ends up above the triangle.
        drawUpTriangle(canvas);
        super.onDraw(canvas);
    }



}
