/*
 * Draws every cached roof polygon as a closed outline, scaled to fit the view, and fills the roofs
 * whose selection entry is zero or more. The constructors read the shared cache, start a selection
 * array with one entry per roof, all -1, and build the paints. onMeasure records the view size,
 * and each onDraw turns the meter coordinates into screen points before drawing them.
 * setRoofToPlot swaps in a new selection and asks for a redraw.
 */
package com.pelrabex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/******************************************************************************************************************
 *	 View Name: RoofsView
 *   this view draws the roof outlines, filling the roofs that are selected for plotting
 *****************************************************************************************************************/


public class RoofsView extends View {

        /**
         * Selection flags indexed like the cached roof list: a value of 0 or more fills that roof,
         * a negative value draws only its outline.
         */
        private int plotRoof[];


        /**
         * Screen-space copies of the cached roofs, in the same order. onDraw empties and refills
         * this list on each draw.
         */
        private List<List<PointF> > roofsPolygons = new ArrayList<List<PointF>>();

        private Paint backgroundPaint;
        private Paint textPaint;
        private Paint ActiveRoofPaint;
        private Paint InactiveRoofPaint;


        private Context cont;
        private Resources res;
        /**
         * Display density, used to turn dp sizes into pixels. At density 2.0 the 13 dp text
         * becomes 26 px.
         */
        private float scaling = (float)1.0;

        /**
         * Set in onMeasure and used by createRoofsPaths as the pixel area the roofs are scaled
         * into.
         */
        private int width = 0;			//The width and height of the view once it is ready
        private int height = 0;
        /**
         * Shared cache read from a static field, so it must be set before any constructor runs,
         * because each constructor reads its roof list size.
         */
        GlobalState CacheData;



        public RoofsView(Context context) {
            super(context);
            cont = context;

            res = context.getResources();
            scaling = res.getDisplayMetrics().density;
            CacheData = BatteryOptimization.staticCacheData;
            // Every entry starts at -1, so no roof is filled until setRoofToPlot supplies a
            // selection.
            plotRoof = new int [CacheData.roofsGeometriesInMetersForReportDrawings.size()];
            for (int i = 0; i <  CacheData.roofsGeometriesInMetersForReportDrawings.size(); i++) {
                plotRoof[i] = -1;
            }
            initPlotEnergy(context);
        }

        public RoofsView(Context context, AttributeSet attrs) {
            super(context, attrs);
            cont = context;
            res = context.getResources();
            scaling = res.getDisplayMetrics().density;
            CacheData = BatteryOptimization.staticCacheData;

            plotRoof = new int [CacheData.roofsGeometriesInMetersForReportDrawings.size()];
            for (int i = 0; i <  CacheData.roofsGeometriesInMetersForReportDrawings.size(); i++) {
                plotRoof[i] = -1;
            }
            initPlotEnergy(context);
        }

        public RoofsView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            cont = context;
            res = context.getResources();
            scaling = res.getDisplayMetrics().density;
            CacheData = BatteryOptimization.staticCacheData;

            plotRoof = new int [CacheData.roofsGeometriesInMetersForReportDrawings.size()];
            for (int i = 0; i <  CacheData.roofsGeometriesInMetersForReportDrawings.size(); i++) {
                plotRoof[i] = -1;
            }
            initPlotEnergy(context);
        }


        public RoofsView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
            super(context, attrs, defStyle, defStyleRes);
            cont = context;
            res = context.getResources();
            scaling = res.getDisplayMetrics().density;
            CacheData = BatteryOptimization.staticCacheData;

            plotRoof = new int [CacheData.roofsGeometriesInMetersForReportDrawings.size()];
            for (int i = 0; i <  CacheData.roofsGeometriesInMetersForReportDrawings.size(); i++) {
                plotRoof[i] = -1;
            }
            initPlotEnergy(context);
        }

        /**
         * onDraw calls this again, so the paints are rebuilt from the stored context on each draw.
         */
        protected void initPlotEnergy(Context context) {
            cont = context;
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(ContextCompat.getColor(cont, R.color.pure_white));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(13*scaling);

            ActiveRoofPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ActiveRoofPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            ActiveRoofPaint.setColor(ContextCompat.getColor(cont, R.color.pure_white));
            // This 10 is raw pixels, while the inactive stroke width is multiplied by the density.
            ActiveRoofPaint.setStrokeWidth((float)10.0);

            InactiveRoofPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            InactiveRoofPaint.setStyle(Paint.Style.STROKE);
            InactiveRoofPaint.setColor(ContextCompat.getColor(cont, R.color.pure_white));
            InactiveRoofPaint.setStrokeWidth((float)2.0*scaling);

            backgroundPaint = new Paint();
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(ContextCompat.getColor(cont, R.color.transparent));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            //The view has specified its required dimensions. The following code does the following:
            //1. It reads them
            //2. If any dimension is unspecified, it forces it to some arbitrary value
            //3. It sets the image view with the calculated dimensions
            int wspecs = measure(widthMeasureSpec);
            int hspecs = measure(heightMeasureSpec);
            this.setMeasuredDimension(wspecs,hspecs);
            // Keeps the measured size in fields so the scaling in createRoofsPaths can use it.
            width = wspecs;
            height = hspecs;
        }

        /**
         * An UNSPECIFIED spec yields 200 px. EXACTLY and AT_MOST both take the full spec size, so
         * AT_MOST 600 gives 600.
         */
        private int measure(int measureSpec) {

            int result = 0;

            // Decode the measurement specifications.
            int specMode = MeasureSpec.getMode(measureSpec);
            int specSize = MeasureSpec.getSize(measureSpec);
            if (specMode == MeasureSpec.UNSPECIFIED) {
                // Return a default size of 200 if no bounds are specified.
                result = 200;
            } else {
                // As you want to fill the available space
                // always return the full available bounds.
                result = specSize;
            }
            return result;
        }

        /**
         * Takes the largest x and y over all vertices of all roofs. Minimums are never computed,
         * so the drawing maps coordinate 0 to the left and bottom edges. With no vertices, it
         * returns {-1, -1}.
         */
        private float[] findRoofsXYmax() {
            float Xmax = (float)-1.0;
            float Ymax = (float)-1.0;

            for (int i = 0; i< CacheData.roofsGeometriesInMetersForReportDrawings.size(); i++) {
                for (int j = 0; j < CacheData.roofsGeometriesInMetersForReportDrawings.get(i).size(); j++) {
                    float x = CacheData.roofsGeometriesInMetersForReportDrawings.get(i).get(j).x;
                    float y = CacheData.roofsGeometriesInMetersForReportDrawings.get(i).get(j).y;
                    if (x > Xmax) {
                        Xmax = x;
                    }
                    if (y > Ymax) {
                        Ymax = y;
                    }
                }
            }

            float [] ans = {Xmax, Ymax};
            return ans;
        }



        private void createRoofsPaths() {
            float widthToHeightAspect = (float) width / (float) height;
            float [] vals = findRoofsXYmax();
            // A roof aspect wider than the view's fits the full width; otherwise the roofs fit the
            // full height. Either branch uses the same pixels-per-meter on both axes.
            float currentRoofScreenBoundaryAspect = vals[0]/vals[1];
//Scale the roofs into the view while maintaining their aspect ratio
            if (currentRoofScreenBoundaryAspect > widthToHeightAspect) {
                for (int p = 0; p < CacheData.roofsGeometriesInMetersForReportDrawings.size(); p++) {
                    for (int i = 0; i < CacheData.roofsGeometriesInMetersForReportDrawings.get(p).size(); i++) {
                        float x = CacheData.roofsGeometriesInMetersForReportDrawings.get(p).get(i).x;
                        float y = CacheData.roofsGeometriesInMetersForReportDrawings.get(p).get(i).y;

                        // Example for a 400x200 view (aspect 2) with Xmax 10 and Ymax 2 (aspect
                        // 5): x 10 maps to 400, and y 2 maps to 200 - 200*2*2/(2*5) = 120, so both
                        // axes use 40 px per meter.
                        float xscreen = width * x / vals[0];
                        // Subtracting from height flips y, because screen y grows downward; the
                        // roofs rest on the bottom edge.
                        float yscreen = height - height * y * widthToHeightAspect / (vals[1] * currentRoofScreenBoundaryAspect);

                        PointF screenpt = new PointF(xscreen, yscreen);
                        // The list at index p must already exist; onDraw adds one empty list per
                        // roof before calling this.
                        roofsPolygons.get(p).add(screenpt);
                    }
                }
            } else {
                for (int p = 0; p < CacheData.roofsGeometriesInMetersForReportDrawings.size(); p++) {
                    for (int i = 0; i < CacheData.roofsGeometriesInMetersForReportDrawings.get(p).size(); i++) {
                        float x = CacheData.roofsGeometriesInMetersForReportDrawings.get(p).get(i).x;
                        float y = CacheData.roofsGeometriesInMetersForReportDrawings.get(p).get(i).y;

                        // Example for a 400x200 view with Xmax 4 and Ymax 4 (aspect 1): x 4 maps
                        // to 400*4*1/(4*2) = 200, and y 4 maps to 0, so both axes use 50 px per
                        // meter.
                        float xscreen = width * x * currentRoofScreenBoundaryAspect / (vals[0] * widthToHeightAspect);
                        float yscreen = height - y * height / vals[1];


                        PointF screenpt = new PointF(xscreen, yscreen);
                        roofsPolygons.get(p).add(screenpt);
                    }
                }
            }
        }

        /**
         * The roof needs at least one point, because the first point is read unconditionally.
         */
        private Path createPath(List<PointF> roof) {
            Path pathi = new Path();
            pathi.moveTo(roof.get(0).x, roof.get(0).y);
            for (int i = 1; i < roof.size(); i++) {
                pathi.lineTo(roof.get(i).x, roof.get(i).y);
            }
            // Returning to the first point closes the outline, so the stroke joins up and the
            // filled shape is complete.
            pathi.lineTo(roof.get(0).x, roof.get(0).y);
            return pathi;
        }

        /**
         * Loops over the screen polygons and reads roofToPlot at the same index, so the array
         * needs at least as many entries as there are roofs.
         */
        private void drawRoofs(Canvas canvas, int [] roofToPlot) {

            for (int k = 0; k < roofsPolygons.size(); k++) {
                if (roofToPlot[k] >= 0) {
                    canvas.drawPath(createPath(roofsPolygons.get(k)), ActiveRoofPaint);
                }
                else {
                    canvas.drawPath(createPath(roofsPolygons.get(k)), InactiveRoofPaint);
                }

            }
        }


        @Override
        protected void onDraw(Canvas canvas) {
            initPlotEnergy(cont);

            // createRoofsPaths only appends, so without this clear, points from earlier draws
            // would pile up in each polygon.
            roofsPolygons.clear();
            for (int i = 0; i < CacheData.roofsGeometriesInMetersForReportDrawings.size(); i++) {
                List<PointF> roof = new ArrayList<PointF>();
                roofsPolygons.add(roof);
            }

            createRoofsPaths();

            drawRoofs(canvas, plotRoof);
        }


        public void setRoofToPlot(int [] roofToPlot)
          {

              // Stores the caller's array itself, so later changes the caller makes to it show up
              // in the next draw.
              plotRoof = roofToPlot;
              // Schedules onDraw, which recomputes the polygons and draws them with the new
              // selection.
              invalidate();
        }



   }
