/*
 * Draws a circular progress indicator: a filled pie wedge that starts at the top and sweeps
 * clockwise in proportion to a percentage, inside a circle outline. onMeasure caches the size it
 * reports in the width and height fields. onDraw reads those fields through drawDayOfMonth, and
 * progressValue turns a percentage into the wedge's sweep angle and asks for a redraw.
 */
package com.pelrabex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

public class CorcleProgressView extends View {

    private Paint dayPaint;
    
    private Paint circlePaint;
    private Paint borderPaint;
    private Paint scalePaint;
    private Paint textPaint;

    /**
     * Size used for drawing; these defaults apply only until onMeasure stores the measured size.
     */
    private int width=50;
    private int height=50;
    /**
     * Sweep of the wedge in degrees, set by progressValue; before any call, 90 draws a quarter
     * circle.
     */
    private int arcangle=90;
    
    private float scaling =1;
    
    private Context cont;
    
    public CorcleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.cont = context;
        // Density is read before initface because the stroke widths and text size there are
        // multiplied by it.
        scaling = getResources().getDisplayMetrics().density;
        this.initface();
    }
    
    public CorcleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.cont = context;
        scaling = getResources().getDisplayMetrics().density;
        this.initface();
    }
     
    public CorcleProgressView(Context context) {
        super(context);
        this.cont = context;
        scaling = getResources().getDisplayMetrics().density;
        this.initface();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measure(widthMeasureSpec);
        int height = measure(heightMeasureSpec);

        setMeasuredDimension(width, height);
        this.width = width;
        this.height = height;
    }


    /*
     * @param measureSpec A measureSpec packed into an int
     * @return The size of the view, honoring constraints from measureSpec
     */
     
    private int measure(int measureSpec) {
        int result = 20;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // EXACTLY and AT_MOST both take the full offered size; only UNSPECIFIED falls back to 20
        // pixels.
        if (specMode != MeasureSpec.UNSPECIFIED) {
            // The parent has given us a size limit.
            result = specSize;
        }
        return result;
    }

    protected void initface(){
        getResources();
        
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);      
        textPaint.setColor(Color.RED);  
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(15*scaling);

        dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);            
        dayPaint.setStyle(Paint.Style.FILL);      
        dayPaint.setColor(Color.BLUE);
        // The resource colour replaces the BLUE set just above, so the wedge uses the colour
        // resource.
        dayPaint.setColor(ContextCompat.getColor(this.cont, R.color.orientation_preview_cirle_progress_fill));
        
        scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);            
        scalePaint.setStyle(Paint.Style.STROKE);      
        scalePaint.setStrokeWidth(5*scaling);
        scalePaint.setColor(Color.BLACK);
        textPaint.setColor(Color.RED);
        
        circlePaint= new Paint(Paint.ANTI_ALIAS_FLAG);            
        circlePaint.setStyle(Paint.Style.STROKE);      
        circlePaint.setStrokeWidth(2.3f*scaling);
        circlePaint.setColor(ContextCompat.getColor(this.cont, R.color.orientation_preview_cirle_progress_border));
        
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);            
        borderPaint.setStyle(Paint.Style.FILL);      
        borderPaint.setColor(Color.BLACK);
        
    }

    private void drawDayOfMonth(Canvas canvas) {
        
        // The drawing fits a square of side min, centred horizontally and aligned to the top.
        int min = (int) Math.min(width, height);
        
        RectF oval = new RectF();
        // Insets the square by 7 dp on each side; with width 200, height 100 and density 2, min is
        // 100 and the oval spans 64,14 to 136,86.
        oval.set((((width-min)/2)+(7*scaling)), ((7*scaling)), ((width+min)/2)-(7*scaling), min-(7*scaling));

        // A start of -90 puts the wedge's origin at twelve o'clock, and useCenter true closes it
        // to the centre as a pie slice.
        canvas.drawArc(oval, -90, arcangle, true, dayPaint);

        float centerX = width / 2;
        float centerY = min / 2;
                                                            
        // The radius is min/2 minus 1 dp, so in the example above the outline is centred at 100,50
        // with radius 48, outside the wedge's oval.
        canvas.drawCircle(centerX, centerY, centerY-(scaling), circlePaint);      
        
    }
    
    public void progressValue(int i) {                   
        // i is a percentage: 25 gives 90 degrees and 100 gives a full 360. The angle is truncated
        // to int, and invalidate schedules onDraw with it.
        arcangle=(int) (i * 3.6f); 
        invalidate();        
    }

    
    @Override
    protected void onDraw(Canvas canvas) {
        
        this.drawDayOfMonth(canvas);

        super.onDraw(canvas);
    }        
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        return super.onTouchEvent(event);
    }    

}
