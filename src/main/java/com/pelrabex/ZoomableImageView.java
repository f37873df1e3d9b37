/*
 * Shows a bitmap that can be pinch-zoomed and panned through an image matrix. A tap becomes
 * latitude and longitude through linear pixel-to-position coefficients and is sent to the hosting
 * MapsLocalization context. When reducePerspectiveFingerMove is set, pan and zoom are blocked and
 * touches edit perspective instead. The anchor point takes the height of the highest roof corner
 * and follows the finger. Each roof edge is projected to the ground, and edges whose projected
 * ends lie outside every roof triangle become wall quads that onDraw overlays. drawRoofPolygons
 * must run first, because it fills polygons and triangulatedRoof. transferPerspectiveWallsToMap
 * turns the walls back into geographic corners and resets the gesture.
 */
package com.pelrabex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class ZoomableImageView extends AppCompatImageView {
    boolean reducePerspectiveFingerMove = false;
    /**
     * Step of the perspective gesture: 0 means no anchor yet, 1 means the anchor is set from the
     * highest corner, 2 means walls were computed, and 3 is set on finger lift so the next
     * ACTION_DOWN starts over at 0.
     */
    private int reducingPerspectivePoint = 0;
    private int moveeventsCounter = 0;
    boolean initZoom = false;
    int[] touchpoint = new int[2];
    /**
     * Roof outlines in bitmap pixel coordinates, where z carries each corner's height.
     * drawRoofPolygons rebuilds them, and drawing scales them by saveScale and adds the path
     * offsets.
     */
    private ArrayList<ArrayList<vector3D>> polygons = new ArrayList<ArrayList<vector3D>>();
    /**
     * Each wall is four points: a roof edge A, B followed by its ground projections Bw, Aw, in
     * that order, so the path closes around the quad.
     */
    private ArrayList<ArrayList<vector3D>> walls = new ArrayList<ArrayList<vector3D>>();

    Paint polygonPaint;
    private boolean markCorners = false;
    private ArrayList<vector3D> cornerMarkings = new ArrayList<vector3D>();
    private vector3D reductingPerspectiveFirstpoint = null;
    private vector3D reductingPerspectiveSecondpoint = null;
    private boolean markWalls = false;
    /**
     * Matrix translation that the overlays add after scaling. It is refreshed on pan moves and by
     * drawRoofPolygons, and it can also be set directly through the setters at the bottom.
     */
    private float xPathOffset = 0f;
    private float yPathOffset = 0f;

    /**
     * One triangle list per roof polygon, in the same order as polygons, so an index returned by
     * whichPolyTouched also indexes polygons.
     */
    private List<ArrayList<ArrayList<vector3D>>> triangulatedRoof;

    /**
     * Linear pixel-to-position map: longitude = [0] + [1]*column and latitude = [2] + [3]*row. For
     * example, [0]=10, [1]=0.001 and column 250 give longitude 10.25.
     */
    double[] positionCoefficients = new double[4];
    Matrix matrix = new Matrix();

    // We can be in one of these states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Besides naming a mode, CLICK is the pixel threshold in ACTION_UP: a lift that moved less
     * than 3 px on both axes from start counts as a tap.
     */
    static final int CLICK = 3;
    int mode = NONE;

    // Remember some things for zooming
    PointF last = new PointF();
    PointF start = new PointF();
    /**
     * Bounds for saveScale, where 1 is the fit-to-view size that onMeasure sets up.
     */
    float minScale = 1f;
    float maxScale = 4f;
    float[] matrixValues;
    float saveScale = 1f;
    float width, height;
    float origWidth, origHeight, bmWidth, bmHeight;
    /**
     * Half of the empty margin left on each axis after onMeasure fits the bitmap into the view.
     */
    float redundantXSpace, redundantYSpace;
    /**
     * Pan limits: the matrix translation on each axis is clamped into [-right, 0] and [-bottom,
     * 0]. With a 1000 px wide view, no margin and saveScale 2, right = 2000 - 1000 = 1000.
     */
    float right, bottom;

    ScaleGestureDetector mScaleDetector;

    Context context;
    boolean drawingAreas;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);
        this.context = context;

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // This translation does not last: onMeasure calls setScale, which replaces the whole
        // matrix with the fit-to-view transform.
        matrix.setTranslate(1f, 1f);
        matrixValues = new float[9];
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The scale detector sees every event first, so onScale can change the matrix and
                // mode before the switch below reads them.
                mScaleDetector.onTouchEvent(event);

                polygonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                polygonPaint.setStyle(Paint.Style.STROKE);
                polygonPaint.setColor(Color.parseColor("#FF0000FF"));
                polygonPaint.setStrokeWidth(2);

                // Translation before this event is handled. It is used both to clamp the pan and
                // to map screen points to bitmap pixels as (screen - translation) / saveScale.
                matrix.getValues(matrixValues);
                float x = matrixValues[2];
                float y = matrixValues[5];
                PointF curr = new PointF(event.getX(), event.getY());

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        last.set(event.getX(), event.getY());
                        start.set(last);
                        mode = DRAG;
                        // A new perspective gesture starts only from idle (0) or after a finished
                        // one (3). ACTION_UP always sets 3, so a later press restarts from the
                        // highest corner.
                        if (reducePerspectiveFingerMove && (reducingPerspectivePoint == 0 || reducingPerspectivePoint == 3)) {
                            reducingPerspectivePoint = 0;
                            // For example, a touch at x=500 with translation -200 and saveScale 2
                            // maps to bitmap column (500 + 200) / 2 = 350.
                            reducePerspectiveTouchEventHandler(new vector3D((curr.x - x) / saveScale, (curr.y - y) / saveScale, 0));
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // A one-finger drag pans only while zoomed beyond minScale; at the fitted
                        // size it leaves the matrix alone.
                        if (mode == ZOOM || (mode == DRAG && saveScale > minScale)) {
                            float deltaX = curr.x - last.x;
                            float deltaY = curr.y - last.y;
                            float scaleWidth = Math.round(origWidth * saveScale);
                            float scaleHeight = Math.round(origHeight * saveScale);
                            // If the scaled image is narrower than the view, horizontal motion is
                            // dropped and only the vertical delta is clamped. The next branch does
                            // the same for a short image on the other axis.
                            if (scaleWidth < width) {
                                deltaX = 0;
                                if (y + deltaY > 0)
                                    deltaY = -y;
                                else if (y + deltaY < -bottom)
                                    deltaY = -(y + bottom);
                            } else if (scaleHeight < height) {
                                deltaY = 0;
                                if (x + deltaX > 0)
                                    deltaX = -x;
                                else if (x + deltaX < -right)
                                    deltaX = -(x + right);
                            } else {
                                // The image overflows both axes, so each delta is trimmed so the
                                // translation stays within [-right, 0] and [-bottom, 0].
                                if (x + deltaX > 0)
                                    deltaX = -x;
                                else if (x + deltaX < -right)
                                    deltaX = -(x + right);

                                if (y + deltaY > 0)
                                    deltaY = -y;
                                else if (y + deltaY < -bottom)
                                    deltaY = -(y + bottom);
                            }
                            // In perspective mode the image stays put, but last and the path
                            // offsets are still updated.
                            if (!reducePerspectiveFingerMove)
                                matrix.postTranslate(deltaX, deltaY);
                            last.set(curr.x, curr.y);
                            xPathOffset = x;
                            yPathOffset = y;
                        }
                        // Once an anchor exists, each move outside a pinch recomputes the walls,
                        // with the finger as the second point.
                        if (reducePerspectiveFingerMove && reducingPerspectivePoint > 0 && mode != ZOOM) {
                            reducePerspectiveTouchEventHandler(new vector3D((curr.x - x) / saveScale, (curr.y - y) / saveScale, 0));
                        }

                        break;

                    // A second finger switches to ZOOM and resets start, so ACTION_UP's tap test
                    // measures from this point.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        last.set(event.getX(), event.getY());
                        start.set(last);
                        mode = ZOOM;
                        break;

                    case MotionEvent.ACTION_UP:
                        mode = NONE;
                        reducingPerspectivePoint = 3;
                        int xDiff = (int) Math.abs(curr.x - start.x);
                        int yDiff = (int) Math.abs(curr.y - start.y);
                        // Tap test. Pan moves alone do not fire it, but every lift, tap or not,
                        // ends with refreshBitmap.
                        if (xDiff < CLICK && yDiff < CLICK) {
                            LatLng coordinates;
                            if (curr.x != -Float.MAX_VALUE && curr.y != -Float.MAX_VALUE) {
                                // For example, curr.y=400, translation y=-100 and saveScale 2 give
                                // row 400/2 + 100/2 = 250.
                                int touchRow = Math.round(curr.y / saveScale - y / saveScale);
                                int touchColumn = Math.round(curr.x / saveScale - x / saveScale);
                                double longitude = positionCoefficients[0] + positionCoefficients[1] * (double) touchColumn;
                                double latitude = positionCoefficients[2] + positionCoefficients[3] * (double) touchRow;

                                coordinates = new LatLng(latitude, longitude);
                            } else
                                coordinates = new LatLng(Double.MAX_VALUE, Double.MAX_VALUE);
                            makeClickOnMapFragment(coordinates);
                            performClick();
                        }
                        refreshBitmap();
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        mode = NONE;
                        break;
                }

                // The matrix is reapplied after every event, so changes made by the listener and
                // by onScale both take effect.
                setImageMatrix(matrix);

                invalidate();

                return true;
            }

        });
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Overlays are drawn only in perspective mode. Walls appear once the handler's second step
        // sets markWalls.
        if (reducePerspectiveFingerMove) {
            drawPolygons(canvas, polygons,xPathOffset,yPathOffset);
            if (markWalls)
                drawPolygons(canvas, walls,xPathOffset,yPathOffset);
            if (markCorners)
                drawCornersCircles(canvas, cornerMarkings,xPathOffset,yPathOffset);
        }
    }

    /**
     * Each bitmap point is mapped to the screen as point * saveScale + shift. The loop starts at
     * index 0, so the first lineTo repeats the start point, and close() adds the closing edge.
     */
    void drawPolygons(Canvas canvas, ArrayList<ArrayList<vector3D>> areas,float xShift,float yShift) {
        Paint paint = new Paint();
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        for (int j = 0; j < areas.size(); j++) {
            if (areas.get(j).size() > 0) {
                Path polypath = new Path();
                polypath.moveTo(areas.get(j).get(0).x* saveScale+xShift, areas.get(j).get(0).y* saveScale+yShift);

                for (int i = 0; i < areas.get(j).size(); i++) {
                    polypath.lineTo(
                            areas.get(j).get(i).x* saveScale +xShift,
                            areas.get(j).get(i).y* saveScale +yShift);
                }
                polypath.close();
                canvas.drawPath(polypath, paint);
            }
        }
    }

    /**
     * Corner positions get the shift but, unlike drawPolygons, are not multiplied by saveScale.
     * Each corner is drawn as a radius-20 circle by drawTouchCicrle.
     */
    void drawCornersCircles(Canvas canvas, ArrayList<vector3D> cornerMarkings,float xShift,float yShift){
        Paint paint = new Paint();
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        for (int j = 0; j < cornerMarkings.size(); j++) {
            drawTouchCicrle(canvas,(int)(cornerMarkings.get(j).x+xShift),(int)(cornerMarkings.get(j).y+yShift),20);
        }
    }

    /**
     * The Paint keeps its default FILL style, so the circle is filled rather than outlined.
     */
    void drawTouchCicrle(Canvas canvas, int x, int y, int r) {
        Paint paint = new Paint();
        paint.setStrokeWidth(5);
        paint.setColor(Color.RED);
        canvas.drawCircle(x, y, r, paint);
    }

    /**
     * bm must be non-null, because its size is read right away. The stored size drives onMeasure's
     * fit. Walls and corner circles are cleared only while no perspective gesture is in progress
     * (step 0).
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        // Sets the bitmap for the ImageView &
        // calls the onDraw() method
        super.setImageBitmap(bm);

        // Remember the bitmap dimensions
        bmWidth = bm.getWidth();
        bmHeight = bm.getHeight();

        // Perspective mode turns off the automatic 1.5x zoom, so the overlay coordinates keep the
        // current matrix.
        if (reducePerspectiveFingerMove) {
            initZoom = false;
        }

        if (initZoom)
            initialzoom(1.5f, (int) bmWidth / 2, (int) bmHeight / 2);
        else
            matrix.getValues(matrixValues);

        if (reducingPerspectivePoint == 0) {
            walls.clear();
            cornerMarkings.clear();
            invalidate();
        }
    }


    /**
     * Clamps saveScale and recomputes the pan limits. setScale replaces the whole matrix, so the
     * fit scale and centring from onMeasure are not kept.
     */
    private void initialzoom(float scale, int x, int y) {
        saveScale = scale;

        if (saveScale > maxScale) {
            saveScale = maxScale;
        } else if (saveScale < minScale) {
            saveScale = minScale;
        }

        right = width * saveScale - width - (2 * redundantXSpace * saveScale);
        bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);

        // If the zoomed image still fits the view on either axis, it zooms about the view centre;
        // otherwise it zooms about the given pivot.
        if (origWidth * saveScale <= width || origHeight * saveScale <= height) {
            matrix.setScale(scale, scale, width / 2, height / 2);
        } else {
            matrix.setScale(scale, scale, x, y);
            matrix.getValues(matrixValues);
        }

        setImageMatrix(matrix);
        invalidate();
    }

    public void setMaxZoom(float x) {
        maxScale = x;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning false from onScaleBegin makes the detector ignore the pinch, so
            // perspective mode never zooms.
            if (reducePerspectiveFingerMove) {
                mode = NONE;
                return false;
            }
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (reducePerspectiveFingerMove) {
                mode = NONE;
                return false;
            }
            float mScaleFactor = detector.getScaleFactor();
            float origScale = saveScale;
            boolean reachedMinScale = false;
            // Clamp example: saveScale 3.8 and factor 1.1 give 4.18, which is above maxScale 4, so
            // saveScale becomes 4 and the factor is reduced to 4/3.8 ≈ 1.053.
            saveScale *= mScaleFactor;
            if (saveScale > maxScale) {
                saveScale = maxScale;
                mScaleFactor = maxScale / origScale;
            } else if (saveScale < minScale + minScale / 20.0) {
                // close to the minimal scale: snap to it and bring the map back afterwards
                saveScale = minScale;
                // Anything below minScale * 1.05 snaps to minScale, so 1.04 becomes 1 and the
                // host's bringMapBack runs after the matrix update.
                mScaleFactor = minScale / origScale;
                reachedMinScale = true;
            }

            // Pan limits depend on saveScale, so they are recomputed before any clamping.
            right = width * saveScale - width - (2 * redundantXSpace * saveScale);
            bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);
            // While the image fits on an axis, it zooms about the view centre. When shrinking,
            // only one axis is clamped: vertical if the image is narrower than the view,
            // horizontal otherwise.
            if (origWidth * saveScale <= width || origHeight * saveScale <= height) {
                matrix.postScale(mScaleFactor, mScaleFactor, width / 2, height / 2);

                if (mScaleFactor < 1) {
                    matrix.getValues(matrixValues);
                    float x = matrixValues[Matrix.MTRANS_X];
                    float y = matrixValues[Matrix.MTRANS_Y];
                    if (mScaleFactor < 1) {
                        if (Math.round(origWidth * saveScale) < width) {
                            if (y < -bottom)
                                matrix.postTranslate(0, -(y + bottom));
                            else if (y > 0)
                                matrix.postTranslate(0, -y);
                        } else {
                            if (x < -right)
                                matrix.postTranslate(-(x + right), 0);
                            else if (x > 0)
                                matrix.postTranslate(-x, 0);
                        }
                    }
                }
            } else {
                // Otherwise it zooms about the fingers' focus point. When shrinking, both
                // translations are pulled back into their limits so no empty edge opens.
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());

                matrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];
                if (mScaleFactor < 1) {
                    if (x < -right)
                        matrix.postTranslate(-(x + right), 0);
                    else if (x > 0)
                        matrix.postTranslate(-x, 0);
                    if (y < -bottom)
                        matrix.postTranslate(0, -(y + bottom));
                    else if (y > 0)
                        matrix.postTranslate(0, -y);
                }
            }
            if (reachedMinScale)
                bringMapBack();
            return true;
        }
    }


    /**
     * Fits the bitmap into the view and centres it. A 1080x1920 view with a 540x540 bitmap gives
     * scale min(2, 3.56) = 2, a 1080x1080 image, 420 px of margin above and below, and right =
     * bottom = 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        // Fit to screen.
        float scale;
        // Before any bitmap is set, bmWidth and bmHeight are 0, and this float division gives
        // Infinity or NaN.
        float scaleX = width / bmWidth;
        float scaleY = height / bmHeight;
        scale = Math.min(scaleX, scaleY);
        matrix.setScale(scale, scale);
        setImageMatrix(matrix);
        // Every measure pass resets the zoom to the fitted size, discarding any earlier pinch
        // zoom.
        saveScale = 1f;

        // Center the image
        redundantYSpace = height - (scale * bmHeight);
        redundantXSpace = width - (scale * bmWidth);
        redundantYSpace /= (float) 2;
        redundantXSpace /= (float) 2;

        matrix.postTranslate(redundantXSpace, redundantYSpace);

        origWidth = width - 2 * redundantXSpace;
        origHeight = height - 2 * redundantYSpace;
        right = width * saveScale - width - (2 * redundantXSpace * saveScale);
        bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);
        setImageMatrix(matrix);
    }

    void setPhoneSize(int x, int y) {
        phoneX = x;
        phoneY = y;
    }

    private int phoneX, phoneY;


    /**
     * Keeps the caller's array itself, so later writes by the caller change the mapping used here.
     */
    void setPixelsTopositionCoefficients(double[] coeff) {
        positionCoefficients = coeff;
    }

    /**
     * The view's context must be a MapsLocalization; any other context makes this cast and the two
     * below throw ClassCastException.
     */
    void makeClickOnMapFragment(LatLng coordinates) {
        ((MapsLocalization) (context)).passClickFromZoomable(coordinates);
    }

    private void refreshBitmap() {
        ((MapsLocalization) (context)).refreshBitmap();
    }

    private void bringMapBack() {
        ((MapsLocalization) (context)).bringMapBack(0.6f);
    }

    /**
     * Applies the forward linear map to every wall corner and to both gesture points, keeping z as
     * the corner height. The host receives the anchor, the finger point and one RoofObject per
     * wall.
     */
    private void setPerspectiveWallsOnMap(ArrayList<ArrayList<vector3D>> walls, vector3D first, vector3D second) {
        ArrayList<RoofObject> geoPerspectiveWalls = new ArrayList<RoofObject>();
        for (int j = 0; j < walls.size(); j++) {
            RoofObject wall = new RoofObject();
            for (int i = 0; i < walls.get(j).size(); i++) {
                double longitude = positionCoefficients[0] + positionCoefficients[1] * walls.get(j).get(i).x;
                double latitude = positionCoefficients[2] + positionCoefficients[3] * walls.get(j).get(i).y;
                RoofCorner corner = new RoofCorner(new LatLng(latitude, longitude), walls.get(j).get(i).z);

                wall.add(corner);
            }
            geoPerspectiveWalls.add(wall);
        }
        double longitude = positionCoefficients[0] + positionCoefficients[1] * first.x;
        double latitude = positionCoefficients[2] + positionCoefficients[3] * first.y;
        RoofCorner firstCorner = new RoofCorner(new LatLng(latitude, longitude), first.z);

        longitude = positionCoefficients[0] + positionCoefficients[1] * second.x;
        latitude = positionCoefficients[2] + positionCoefficients[3] * second.y;
        RoofCorner secondCorner = new RoofCorner(new LatLng(latitude, longitude), second.z);

        ((MapsLocalization) (context)).setPerspectiveWalls(firstCorner, secondCorner, geoPerspectiveWalls);
    }

    /**
     * Walls are sent only after step 2 with both points present. The points, zoom, step and walls
     * are reset either way.
     */
    void transferPerspectiveWallsToMap() {
        if (reducingPerspectivePoint >= 2 && reductingPerspectiveFirstpoint != null && reductingPerspectiveSecondpoint != null)
            setPerspectiveWallsOnMap(walls, reductingPerspectiveFirstpoint, reductingPerspectiveSecondpoint);

        reductingPerspectiveFirstpoint = null;
        reductingPerspectiveSecondpoint = null;

        saveScale = 1f;
        initialzoom(1f, (int) bmWidth / 2, (int) bmHeight / 2);

        reducingPerspectivePoint = 0;

        walls.clear();
    }

    /**
     * Inverse of the pixel map: column = (lng - [0]) / [1]. For example, lng 10.25 with [0]=10 and
     * [1]=0.001 gives 250. cornerHeigths must match drawingRoof polygon by polygon and corner by
     * corner. Both init branches capture the current translation.
     */
    void drawRoofPolygons(List<RoofObject> drawingRoof, List<ArrayList<vector3D>> cornerHeigths, boolean init) {
        polygons.clear();

        for (int i = 0; i < drawingRoof.size(); i++) {
            ArrayList<vector3D> polygonCorners = new ArrayList<vector3D>();
            polygons.add(polygonCorners);
            for (int j = 0; j < drawingRoof.get(i).howManyCorners(); j++) {
                vector3D transformedCorner;
                double lat, lng;
                lat = ((RoofCorner) drawingRoof.get(i).getList().get(j)).getPos().latitude;
                lng = ((RoofCorner) drawingRoof.get(i).getList().get(j)).getPos().longitude;

                float cornerHeight = cornerHeigths.get(i).get(j).z;
                transformedCorner = new vector3D((float) ((lng - positionCoefficients[0]) / positionCoefficients[1]),
                        (float) ((lat - positionCoefficients[2]) / positionCoefficients[3]), cornerHeight);

                polygons.get(polygons.size() - 1).add(transformedCorner);
            }
        }
        if (init) {
            matrixValues = new float[9];
            matrix.getValues(matrixValues);
            xPathOffset = matrixValues[2];
            yPathOffset = matrixValues[5];

            // A NaN translation, for example one left by a zero-sized bitmap fit, is replaced by 0
            // so the overlay paths stay drawable.
            if (Float.isNaN(xPathOffset))
                xPathOffset = 0;
            if (Float.isNaN(yPathOffset))
                yPathOffset = 0;
        } else {
            matrixValues = new float[9];
            matrix.getValues(matrixValues);
            xPathOffset = matrixValues[2];
            yPathOffset = matrixValues[5];
            if (Float.isNaN(xPathOffset))
                xPathOffset = 0;
            if (Float.isNaN(yPathOffset))
                yPathOffset = 0;
        }

        // The triangles are rebuilt from the new outlines so the hit tests use the same indices as
        // polygons.
        triangulatedRoof = prepareWhichPolyTouchedDetection(polygons);

        cornerMarkings.clear();
        for (int j = 0; j < polygons.size(); j++) {
            for (int i = 0; i < polygons.get(j).size(); i++) {
                vector3D cornerPoint = new vector3D(polygons.get(j).get(i));
                cornerMarkings.add(cornerPoint);
            }
        }

        invalidate();
    }


    /**
     * Each polygon gets its own TriangulateGLUT run, so the result has exactly one entry per
     * polygon.
     */
    private List<ArrayList<ArrayList<vector3D>>> prepareWhichPolyTouchedDetection(ArrayList<ArrayList<vector3D>> polygons) {
        List<ArrayList<ArrayList<vector3D>>> intermediatePolygons = new ArrayList<ArrayList<ArrayList<vector3D>>>();
        for (int i = 0; i < polygons.size(); i++) {
            TriangulateGLUT triangulator = new TriangulateGLUT(polygons.get(i));
            intermediatePolygons.add(triangulator.getTrianglesVectors());
        }
        return intermediatePolygons;
    }

    /**
     * Step 0 picks the highest roof corner and moves a copy of it to the finger, keeping its
     * height as the anchor. Later calls project every roof edge along the finger's offset from the
     * anchor and rebuild walls.
     */
    void reducePerspectiveTouchEventHandler(vector3D eventPoint) {
        if (reducingPerspectivePoint == 0) {
            walls.clear();
            cornerMarkings.clear();
            for (int j = 0; j < polygons.size(); j++) {
                for (int i = 0; i < polygons.get(j).size(); i++) {
                    vector3D cornerPoint = new vector3D(polygons.get(j).get(i));
                    cornerMarkings.add(cornerPoint);
                }
            }
            markCorners = false;

            int[] cornerFound = getHighestPointRoofIndexCornerIndex();

            // Both indices stay -1 when there are no polygons, and then the gesture stays at step
            // 0.
            if (cornerFound[0] >= 0 && cornerFound[1] >= 0) {
                cornerMarkings.clear();
                reducingPerspectivePoint = 1;
                vector3D foundPoint = new vector3D(polygons.get(cornerFound[0]).get(cornerFound[1]));
                foundPoint.x = eventPoint.x;
                foundPoint.y = eventPoint.y;
                cornerMarkings.add(foundPoint);
                reductingPerspectiveFirstpoint = foundPoint;


                triangulatedRoof = prepareWhichPolyTouchedDetection(polygons);
            }

        } else {
            walls.clear();
            // The finger's offset from the anchor is the shift applied at the anchor's height.
            vector3D deltaDirection = eventPoint.subtract(reductingPerspectiveFirstpoint);
            reductingPerspectiveSecondpoint = eventPoint;
            reductingPerspectiveFirstpoint.subtract(eventPoint).absoluteValue();
            reductingPerspectiveFirstpoint.subtract(eventPoint).getRadPhi();

            // Project every roof edge down to the ground along the perspective shift; edges whose
            // projected ends are not covered by any roof become walls
            for (int j = 0; j < polygons.size(); j++) {
                for (int i = 0; i < polygons.get(j).size(); ) {
                    int roofPolygonCornersCount = polygons.get(j).size();
                    vector3D A = new vector3D(polygons.get(j).get(i));
                    // The shift scales with the corner's height relative to the anchor. With
                    // anchor z=10 and delta (20,0), a corner at z=5 moves 10 px and a corner at
                    // z=0 does not move.
                    vector3D Aw = A.sum(new vector3D(deltaDirection.x * A.z / reductingPerspectiveFirstpoint.z, deltaDirection.y * A.z / reductingPerspectiveFirstpoint.z, 0));
                    Aw.z = 0;
                    // Wraps to 0 after the last corner, so the closing edge of each polygon is
                    // also tested.
                    int almostTouching = (i + 1) % roofPolygonCornersCount;
                    vector3D B = new vector3D(polygons.get(j).get(almostTouching));
                    vector3D Bw = B.sum(new vector3D(deltaDirection.x * B.z / reductingPerspectiveFirstpoint.z, deltaDirection.y * B.z / reductingPerspectiveFirstpoint.z, 0));
                    Bw.z = 0;

                    int whichRoofTouched = whichPolyTouched(Aw, triangulatedRoof);
                    int whichRoofTouchedNeighbour = whichPolyTouched(Bw, triangulatedRoof);
                    // An edge becomes a wall only when both projected ends fall outside every roof
                    // polygon.
                    if (whichRoofTouched < 0 && whichRoofTouchedNeighbour < 0) {
                        ArrayList<vector3D> wall = new ArrayList<vector3D>();
                        wall.add(new vector3D(polygons.get(j).get(i)));
                        wall.add(new vector3D(polygons.get(j).get(almostTouching)));
                        wall.add(new vector3D(Bw));
                        wall.add(new vector3D(Aw));
                        walls.add(wall);
                    }
                    i++;
                }
            }
            markWalls = true;

            reducingPerspectivePoint = 2;
        }


    }

    /**
     * Returns {polygon, corner, previous corner, next corner} for the corner whose difference from
     * eventPoint has the smallest absoluteValue, but only if that value is below 100. Otherwise
     * the first two entries are -1.
     */
    int[] getNearestPointRoofIndexCornerIndex(vector3D eventPoint) {
        int[] indexedCorner = new int[4];
        indexedCorner[0] = -1;
        indexedCorner[1] = -1;

        if (polygons.size() < 1)
            return indexedCorner;

        float tolerance;

        float smallestDistance = Float.MAX_VALUE;

        float actualDistance;

        int roofWithSmallestDistance = -1, cornerWithSmallestDistance = -1;

        for (int i = 0; i < polygons.size(); i++) {
            for (int j = 0; j < polygons.get(i).size(); j++) {
                if ((actualDistance = eventPoint.subtract(polygons.get(i).get(j)).absoluteValue()) < smallestDistance) {
                    smallestDistance = actualDistance;
                    roofWithSmallestDistance = i;
                    cornerWithSmallestDistance = j;
                }
            }
        }

        tolerance = 100;

        if (smallestDistance < tolerance) {
            int precedingNoddIndex, nextNoddIndex;
            // Java's % keeps the sign, so corner 0 of a 5-corner polygon gives -1, which becomes
            // 4.
            if ((precedingNoddIndex = ((cornerWithSmallestDistance - 1) % polygons.get(roofWithSmallestDistance).size())) < 0)
                precedingNoddIndex = polygons.get(roofWithSmallestDistance).size() + precedingNoddIndex;
            nextNoddIndex = (cornerWithSmallestDistance + 1) % polygons.get(roofWithSmallestDistance).size();
            indexedCorner[0] = roofWithSmallestDistance;
            indexedCorner[1] = cornerWithSmallestDistance;
            indexedCorner[2] = precedingNoddIndex;
            indexedCorner[3] = nextNoddIndex;
        }
        return indexedCorner;
    }

    /**
     * Same result layout as getNearestPointRoofIndexCornerIndex, chosen by largest z. The
     * comparison is strict, so ties keep the first corner found.
     */
    int[] getHighestPointRoofIndexCornerIndex() {
        int[] indexedCorner = new int[4];

        indexedCorner[0] = -1;
        indexedCorner[1] = -1;

        if (polygons.size() < 1)
            return indexedCorner;

        float actualHeight;
        float biggestHeight = -Float.MAX_VALUE;
        int roofWithSmallestDistance = -1, cornerWithSmallestDistance = -1;

        for (int i = 0; i < polygons.size(); i++) {
            for (int j = 0; j < polygons.get(i).size(); j++) {
                if ((actualHeight = polygons.get(i).get(j).z) > biggestHeight) {
                    biggestHeight = actualHeight;
                    roofWithSmallestDistance = i;
                    cornerWithSmallestDistance = j;
                }
            }
        }
        int precedingNoddIndex, nextNoddIndex;
        if ((precedingNoddIndex = ((cornerWithSmallestDistance - 1) % polygons.get(roofWithSmallestDistance).size())) < 0)
            precedingNoddIndex = polygons.get(roofWithSmallestDistance).size() + precedingNoddIndex;
        nextNoddIndex = (cornerWithSmallestDistance + 1) % polygons.get(roofWithSmallestDistance).size();
        indexedCorner[0] = roofWithSmallestDistance;
        indexedCorner[1] = cornerWithSmallestDistance;
        indexedCorner[2] = precedingNoddIndex;
        indexedCorner[3] = nextNoddIndex;

        return indexedCorner;
    }

    /**
     * Remainder that is never negative for a positive modulus. For example, modulo(-1, 5) gives -1
     * % 5 = -1, so 5 + -1 = 4, and modulo(-5, 5) gives 0.
     */
    private int modulo(int N, int modulo){
        if(N>=0)
            return N%modulo;
        else{
            int reducedRemainderModulo = N%modulo;
            if(reducedRemainderModulo==0)
                return 0;
            else
                return modulo + reducedRemainderModulo;
        }
    }

    /**
     * Casts a ray along +z from the point and returns the index of the first polygon with any
     * triangle it crosses, or -1 if none is crossed.
     */
    private int whichPolyTouched(vector3D hitCoords, List<ArrayList<ArrayList<vector3D>>> someShape) {

        for (int shapeIndex = 0; shapeIndex < someShape.size(); shapeIndex++) {
            for (int polyIndex = 0; polyIndex < someShape.get(shapeIndex).size(); polyIndex++) {
                if (insideTriangle3D(hitCoords, new vector3D(0, 0, 1), someShape.get(shapeIndex).get(polyIndex)))
                    return shapeIndex;
            }
        }
        return -1;
    }


    /**
     * Tests whether the segment from origin to origin + 200 * vector crosses the triangle.
     * Triangles with a cross-product magnitude below 0.01 are rejected. Edges are measured from
     * vertex 1.
     */
    private boolean insideTriangle3D(vector3D origin, vector3D vector, List<vector3D> triangle) {
        vector3D P12 = triangle.get(0).subtract(triangle.get(1));
        vector3D P13 = triangle.get(2).subtract(triangle.get(1));
        vector3D P23 = triangle.get(2).subtract(triangle.get(0));
        float S = P12.vectorProduct(P13).absoluteValue();
        if (S < 0.01) {
            return false;//error, not triangle, or width is too low
        }

        vector3D n = P12.vectorProduct(P13).normuj();

        vector3D P0 = origin.subtract(triangle.get(1));
        vector3D PK = origin.sum(vector.mult(200)).subtract(triangle.get(1));

/**
 * An arbitrary point P inside the triangle can be expressed as a linear combination of the triangle vertices:
 *
 vector3D P = P0 + u*P12 + v*P13
 */

        float lu1 = P12.scalarProduct(P12);
        float lu2 = P12.scalarProduct(P13);

        float lv1 = P12.scalarProduct(P13);
        float lv2 = P13.scalarProduct(P13);

        float det = lu1 * lv2 - lu2 * lv1;

        float p0 = P0.scalarProduct(n);
        float pK = PK.scalarProduct(n);

        // If the segment's two ends have same-sign signed distances to the plane, they lie on one
        // side, and touching at an end counts as a miss.
        if (p0 * pK >= 0) {
            return false;
        }
        // The signed distances are interpolated linearly: p0=3 and pK=-1 give t = 3/4, so the
        // crossing is three quarters of the way along the segment.
        float t = p0 / (p0 - pK);
        vector3D BC = P0.sum(PK.subtract(P0).mult(t));

        float r1 = BC.scalarProduct(P12);
        float r2 = BC.scalarProduct(P13);

        // Cramer's rule on the 2x2 Gram system gives the crossing point as vertex 1 + u*P12 +
        // v*P13. The point is inside when u, v and w = 1 - u - v are all non-negative.
        float u = (lv2 * r1 - lu2 * r2) / det;
        float v = ((-lv1) * r1 + lu1 * r2) / det;
        float w = 1 - u - v;

        return w >= 0 && u >= 0 && v >= 0;
    }

    /**
     * Lets the owner set the overlay shift directly; the next touch event or drawRoofPolygons call
     * overwrites it again.
     */
    void setxPathOffset(float xPathOffset) {
        this.xPathOffset = xPathOffset;
    }

    void setyPathOffset(float yPathOffset) {
        this.yPathOffset = yPathOffset;
    }
}
