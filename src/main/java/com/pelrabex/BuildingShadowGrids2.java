/*
 * Samples a randomly jittered grid of points on each roof or panel plane, keeping only points
 * inside the polygon and outside the outlines that BuildingSurfaceIntersections2 reports above
 * that plane. The constructor runs everything once in a fixed order: it computes and cuts the
 * sections, drops their outlines onto each plane and triangulates them, builds a unit frame
 * (normal, uphill, left, right) per plane, and only then samples. Sampling reads both the frames
 * and the triangulated outlines. ABCDs, frameVects and the outline lists all share the polygon
 * index, and getShadowGrids returns the result.
 */
package com.pelrabex;

import java.util.ArrayList;
import java.util.List;

public class BuildingShadowGrids2 {

    private boolean arePanelsFlat = false;
    /**
     * While true, every polygon whose index is panelsAmount or higher gets an empty point list, so
     * only the first panelsAmount polygons are sampled.
     */
    private boolean pointsOnPanelsOnly = true;


    List<RefFrameVectors> frameVects = new ArrayList<>();
    /**
     * Plane coefficients {A, B, C, D} of Ax + By + Cz + D = 0, one per polygon, indexed like
     * roofsPolygons.
     */
    List<double[]> ABCDs;
    float cellSize;
    /**
     * Padded bounds {minH, maxH, minUp, maxUp}, appended only for polygons that are actually
     * sampled, so its index does not follow the polygon index.
     */
    private List<float[]> minmaxUpHo = new ArrayList<>();

    private BuildingSurfaceIntersections2 sectionsAbove;
    @SuppressWarnings("FieldCanBeLocal")
    private List<ArrayList<ArrayList<vector3D>>> forbiddenPolygons = new ArrayList<>();
    /**
     * One list per roof index, added even when it stays empty, so makeShadowGrids can call get(i)
     * for every sampled polygon.
     */
    private List<ArrayList<TriangulateGLUT>> triangulatedForbiddenPolygons = new ArrayList<>();

    private List<ArrayList<vector3D>> shadowRoofsGrids;
    private int panelsAmount;


    public BuildingShadowGrids2(List<double[]> ABCDs_, List<ArrayList<vector3D>> roofsPolygons, int panelsAmount_, List<ForbiddenAreaXYmetersInGlobalFrame> forbiddenAreas, float cellSize_, boolean arePanelsFlat_) {
        arePanelsFlat = arePanelsFlat_;
        panelsAmount = panelsAmount_;
        ABCDs = ABCDs_;
        cellSize = cellSize_ * 1.0f;
        sectionsAbove = new BuildingSurfaceIntersections2(roofsPolygons, ABCDs, panelsAmount, forbiddenAreas);
        // logMakeSections2 runs before the cut, and getAbove is read only after both.
        sectionsAbove.logMakeSections2();
        if (arePanelsFlat) sectionsAbove.cutBuildingAboveFlatPanels();
        else sectionsAbove.cutBuildingAbove();
        for (int i = 0; i < sectionsAbove.getHowManyRoofs(); i++) {
            forbiddenPolygons.add(projectSectionsAboveToForbiddenPolygons(i, ABCDs.get(i), sectionsAbove.getAbove(i)));
            triangulatedForbiddenPolygons.add(new ArrayList<>());
        }
        for (int i = 0; i < forbiddenPolygons.size(); i++) {
            for (int j = 0; j < forbiddenPolygons.get(i).size(); j++) {
                if (forbiddenPolygons.get(i).get(j).size() > 2) {
                    TriangulateGLUT tmp = new TriangulateGLUT(forbiddenPolygons.get(i).get(j));
                    triangulatedForbiddenPolygons.get(i).add(tmp);
                }
            }
        }
        // Frames must exist before makeShadowGrids, which reads frameVects for the bounds and the
        // grid origin.
        createSurfaceNormVectors(cellSize);
        shadowRoofsGrids = makeShadowGrids(roofsPolygons, cellSize);
    }

    /**
     * Keeps each outline vertex's x and y and replaces z with this plane's height there, z = -(D +
     * Ax + By) / C; for the plane -x + z = 0 the vertex (3, 5, 9) becomes (3, 5, 3).
     */
    private ArrayList<ArrayList<vector3D>> projectSectionsAboveToForbiddenPolygons(int global_index, double[] ABCD, ArrayList<ArrayList<vector3D>> sectionsAbove) {
        ArrayList<ArrayList<vector3D>> res = new ArrayList<>();
        for (int i = 0; i < sectionsAbove.size(); i++) {
            ArrayList<vector3D> current = new ArrayList<>();
            for (int j = 0; j < sectionsAbove.get(i).size(); j++) {
                float x_ = sectionsAbove.get(i).get(j).x;
                float y_ = sectionsAbove.get(i).get(j).y;
                double z_ = (-1. * (ABCD[3] + ABCD[0] * x_ + ABCD[1] * y_)) / ABCD[2];
                current.add(new vector3D(x_, y_, (float) z_));
            }
            res.add(current);
        }
        return res;
    }


    /**
     * Builds one unit frame per plane: the normal, an uphill direction lying in the plane, and two
     * opposite horizontal directions along the plane's contour.
     */
    private void createSurfaceNormVectors(float cell_size) {
        for (int i = 0; i < ABCDs.size(); i++) {
            double[] ABCD = ABCDs.get(i);

            float a = (float) ABCD[0];
            float b = (float) ABCD[1];
            float c = (float) ABCD[2];
            double d = ABCD[3];

            vector3D normV = new vector3D(a, b, c);
            vector3D upV = new vector3D(0, 0, 1);
            vector3D uphillV;
            vector3D horV;
            vector3D horVleft;

            // Tilted plane: up × n and n × up are horizontal and perpendicular to n, and crossing
            // each with n gives an in-plane vector, flipped to a non-negative z so uphill climbs
            // the slope. For -x + z = 0, n = (-1, 0, 1), the horizontals are (0, -1, 0) and (0, 1,
            // 0) and uphill is (1, 0, 1).
            if (normV.getDegTheta() > 2) {
                horV = upV.vectorProduct(normV);//upV vect normV
                horVleft = normV.vectorProduct(upV);//normV vect upV
                horV.z = 0;
                horVleft.z = 0;
                vector3D horUphillV = horV.vectorProduct(normV);
                vector3D horUphillVleft = horVleft.vectorProduct(normV);
                if (horUphillV.z < 0) horUphillV = horUphillV.mult(-1f);
                if (horUphillVleft.z < 0) horUphillVleft = horUphillVleft.mult(-1f);
                uphillV = (horUphillV.sum(horUphillVleft)).mult(.5f);
            } else {
                normV.x = 0;
                normV.y = 0;
                normV.z = 1;
                horVleft = new vector3D(-1, 0, 0);
                horV = new vector3D(1, 0, 0);
                uphillV = new vector3D(0, 1, 0);
            }
            frameVects.add(new RefFrameVectors(normV.normuj(), uphillV.normuj(), horVleft.normuj(), horV.normuj()));
        }
    }

    vector3D[] getPolyCellVectors(int polyId, float cell_size) {
        vector3D[] res = new vector3D[4];
        res[0] = frameVects.get(polyId).normal.mult(cell_size);
        res[1] = frameVects.get(polyId).uphill.mult(cell_size);
        res[2] = frameVects.get(polyId).leftHorizontal.mult(cell_size);
        res[3] = frameVects.get(polyId).rightHorizontal.mult(cell_size);
        return res;
    }

    /**
     * For each polygon, covers its padded box in (right, uphill) coordinates with cell_size
     * squares and takes one random point per square. A point is kept when it lies in one of the
     * polygon's triangles and in none of the outline triangles above it.
     */
    ArrayList<ArrayList<vector3D>> makeShadowGrids(List<ArrayList<vector3D>> roofsPolygons, float cell_size) {
        ArrayList<ArrayList<vector3D>> res = new ArrayList<>();
        boolean pointAllowed = false;
        for (int i = 0; i < roofsPolygons.size(); i++) {
            // Polygons with fewer than three vertices add no list to the result, so later entries
            // no longer match the polygon index.
            if (roofsPolygons.get(i).size() < 3) continue;
            ArrayList<vector3D> current = new ArrayList<>();
            if (pointsOnPanelsOnly && i >= panelsAmount) {
                res.add(current);
                continue;
            }
            TriangulateGLUT tmp = new TriangulateGLUT(roofsPolygons.get(i));
            List<ArrayList<vector3D>> tmpTriangles = tmp.getTrianglesVectors();
            float[] maxPoints = getMaxUphillHorizontalWithCellSizeBorder(roofsPolygons.get(i), i, cell_size);//range of roof in ↑→ coord system aprox.
            minmaxUpHo.add(maxPoints);
            // Step counts can be fractional; with padded h bounds 0 and 10 and cell_size 2,
            // u_steps is 5 and u runs 0..5, giving six columns.
            float u_steps = (maxPoints[1] - maxPoints[0]) / cell_size;
            float v_steps = (maxPoints[3] - maxPoints[2]) / cell_size;

            float pierwiastek_abc = new vector3D((float) ABCDs.get(i)[0], (float) ABCDs.get(i)[1], (float) ABCDs.get(i)[2]).absoluteValue();
            vector3D start = frameVects.get(i).rightHorizontal.mult(maxPoints[0]);
            start = start.sum(frameVects.get(i).uphill.mult(maxPoints[2]));
            // Offsets start along the frame normal by -D / |n|, the plane's signed distance from
            // the origin, so that start sits at grid corner (minH, minUp).
            start = start.sum(frameVects.get(i).normal.mult((float) (-1. * ABCDs.get(i)[3]) / pierwiastek_abc));

            for (float u = 0; u <= u_steps; u++) {
                for (float v = 0; v <= v_steps; v++) {
                    // u_ and v_ in [0, 1) place the sample anywhere inside its cell, so repeated
                    // runs give different points.
                    float u_ = (float) Math.random();
                    float v_ = (float) Math.random();
                    vector3D current_point = start.sum(frameVects.get(i).rightHorizontal.mult(u * cell_size + u_ * cell_size));
                    current_point = current_point.sum(frameVects.get(i).uphill.mult(v * cell_size + v_ * cell_size));// at random point in cell_size
                    for (int j = 0; j < tmpTriangles.size(); j++) {
                        if (pointAllowed) break;
                        if (insideTriangle(current_point, tmpTriangles.get(j)))  pointAllowed = true;
                    }
                    // Outline checks run only for points already inside the polygon, and they stop
                    // at the first outline triangle that contains the point.
                    for (int j = 0; j < triangulatedForbiddenPolygons.get(i).size(); j++) {
                        if (!pointAllowed) break;//pointAllowed = false; was set already
                        for (int k = 0; k < triangulatedForbiddenPolygons.get(i).get(j).getTrianglesVectors().size(); k++) {
                            if (!pointAllowed) break;//pointAllowed = false; was set already
                            if (insideTriangle(current_point, triangulatedForbiddenPolygons.get(i).get(j).getTrianglesVectors().get(k))) pointAllowed = false;
                        }
                    }
                    // Resetting here, together with the outline test clearing the flag, keeps
                    // pointAllowed false at the start of the next cell.
                    if (pointAllowed) {
                        current.add(current_point);
                        pointAllowed = false;
                    }
                }
            }
            res.add(current);
        }
        return res;
    }

    /**
     * Unpadded extent of the polygon in plane i's frame as {minH, maxH, minUp, maxUp}, each value
     * a dot product with rightHorizontal or uphill.
     */
    private float[] getMaxUphillHorizontal(List<vector3D> currentPoly, int i) {
        float max_h = -Float.MAX_VALUE;
        float min_h = Float.MAX_VALUE;
        float min_uh = Float.MAX_VALUE;
        float max_uh = -Float.MAX_VALUE;
        for (int j = 0; j < currentPoly.size(); j++) {
            float h = currentPoly.get(j).scalarProduct(frameVects.get(i).rightHorizontal);
            float uh = currentPoly.get(j).scalarProduct(frameVects.get(i).uphill);
            if (h < min_h) min_h = h;
            if (h > max_h) max_h = h;
            if (uh < min_uh) min_uh = uh;
            if (uh > max_uh) max_uh = uh;
        }
        float[] res = {min_h, max_h, min_uh, max_uh};
        return res;
    }

    /**
     * Same extent widened by one cell_size on every side, so jittered samples still reach the
     * polygon's edge cells; an h extent of 2..8 with cell 1 becomes 1..9.
     */
    private float[] getMaxUphillHorizontalWithCellSizeBorder(List<vector3D> currentPoly, int i, float cell_size) {
        float max_h = -Float.MAX_VALUE;
        float min_h = Float.MAX_VALUE;
        float min_uh = Float.MAX_VALUE;
        float max_uh = -Float.MAX_VALUE;
        for (int j = 0; j < currentPoly.size(); j++) {
            float h = currentPoly.get(j).scalarProduct(frameVects.get(i).rightHorizontal);
            float uh = currentPoly.get(j).scalarProduct(frameVects.get(i).uphill);
            if (h < min_h) min_h = h;
            if (h > max_h) max_h = h;
            if (uh < min_uh) min_uh = uh;
            if (uh > max_uh) max_uh = uh;
        }
        float[] res = {min_h - cell_size, max_h + cell_size, min_uh - cell_size, max_uh + cell_size};
        return res;
    }

    @SuppressWarnings("unused")
    List<ArrayList<vector3D>> getShadowGrids() {
        return shadowRoofsGrids;
    }

    /**
     * Barycentric test with vertex 1 as origin; because only dot products are used, a point off
     * the triangle's plane is judged by its projection onto that plane.
     */
    private boolean insideTriangle(vector3D point, List<vector3D> triangle) {
        //vectors between points in triangle
        vector3D v0 = triangle.get(0).subtract(triangle.get(1));
        vector3D v1 = triangle.get(2).subtract(triangle.get(1));
        // Compute dot products
        float dot00 = v0.scalarProduct(v0);
        float dot11 = v1.scalarProduct(v1);
        float dot01 = v0.scalarProduct(v1);
        // products are used in den
        float den = dot01 * dot01 - dot00 * dot11;
        // Compute vector between current point and triangle point
        vector3D v2 = point.subtract(triangle.get(1));
        // products are used in num
        float dot20 = v2.scalarProduct(v0);
        float dot21 = v2.scalarProduct(v1);

        // Compute barycentric coordinates
        float v = (dot01 * dot21 - dot11 * dot20) / den;
        float w = (dot01 * dot20 - dot00 * dot21) / den;
        float u = 1 - v - w;
        // Check if point is in triangle - v + W + U == 1
        boolean res = false;
        if (u >= 0 && v >= 0 && w >= 0) res = true;
        return res;
    }

    private class RefFrameVectors {
        vector3D normal;
        vector3D uphill;
        vector3D leftHorizontal;
        vector3D rightHorizontal;

        RefFrameVectors(vector3D normalVector, vector3D uphillVector, vector3D leftHorizontalVector, vector3D rightHorizontalVector) {
            normal = normalVector;
            uphill = uphillVector;
            leftHorizontal = leftHorizontalVector;
            rightHorizontal = rightHorizontalVector;
        }
    }


}
