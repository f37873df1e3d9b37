/*
 * Turns the outlines that BuildingSurfaceIntersections2 reports above each roof plane into shadow
 * polygons on that plane. The constructor runs the sections, then the flat or sloped cut, then the
 * optional clearing. It keeps the above polygons with their per-vertex flags and per-polygon
 * types, then adds wall polygons that drop qualifying edges straight down to the plane. getShadows
 * projects each stored polygon along a sun vector onto the roof plane through projVector, or
 * returns the whole roof when the sun is behind it.
 */
package com.pelrabex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BuildingShadows2 {

    private boolean panelsAreFlat;
    private int howManyRoofs;
    private int howManyPanels;
    private List<double[]> abcdList;//plane parameters of each roof
    private List<ArrayList<ArrayList<vector3D>>> roofsAbove = new ArrayList<>();// [roof_idx][polygon_idx][vertex_idx]
    /**
     * Per-vertex flags parallel to roofsAbove; makeWall reads them to choose which edges get walls
     * and which corners are dropped to the plane.
     */
    private List<ArrayList<ArrayList<Integer>>> roofsAboveFlags;
    /**
     * Per-polygon type; polygons with type 0 get no walls.
     */
    private List<ArrayList<Integer>> roofsAboveType;
    private List<ArrayList<vector3D>> roofsAndPanelsPolygonsCopy;

    public BuildingShadows2(BuildingSurfaceIntersections2 sectionsAbove_, int panels_amount, boolean clear_unimportant, HashMap<Integer, Integer> panelsMap, boolean are_flat) {
        panelsAreFlat = are_flat;
        howManyPanels = panels_amount;
        abcdList = sectionsAbove_.getABCDlist();
        roofsAndPanelsPolygonsCopy = sectionsAbove_.getPanelsAndRoofsPolygons();
        sectionsAbove_.logMakeSections2();
        if (panelsAreFlat) sectionsAbove_.cutBuildingAboveFlatPanels();
        else sectionsAbove_.cutBuildingAbove();
        // Clearing runs after the cut and before any results are read, so the stored polygons
        // reflect it.
        if (clear_unimportant) {
            sectionsAbove_.clearUnimportantIntersections(panelsMap);
        }

        howManyRoofs = sectionsAbove_.getHowManyRoofs();
        for (int k = 0; k<howManyRoofs; k++) {
            roofsAbove.add(sectionsAbove_.getAbove(k));
        }
        roofsAboveFlags = sectionsAbove_.getAboveFlags();//for each point above roof
        roofsAboveType = sectionsAbove_.getAboveTypes();
        makeWalls();
    }

    private void makeWalls() {
        for (int i = 0; i < howManyRoofs; i++) {
            // The size is taken before the loop because makeWall appends walls to this same list,
            // and those walls have no type or flag entry to read.
            int polysAmount = roofsAbove.get(i).size();
            for (int j = 0; j < polysAmount; j++) {
                if (roofsAboveType.get(i).get(j) != 0) {
                    makeWall(roofsAbove.get(i).get(j), roofsAboveFlags.get(i).get(j), i);
                }
            }
        }
    }

    private void makeWall(ArrayList<vector3D> polyZcoordsAboveRoof, ArrayList<Integer> flags, int roofIndex) {
        int swap;
        double[] ABCD = abcdList.get(roofIndex);

        int verticesAmount = polyZcoordsAboveRoof.size();
        if (verticesAmount<3) return;
        // The update swaps prev and next, so the edges run (0,1), (1,2) ... (n-1,0).
        for (int i = 0, prev = i % verticesAmount, next = 0; i < verticesAmount; swap = prev, prev = next, next = swap, i++) {
            next = (i + 1) % verticesAmount;
            // An edge whose flags multiply to less than 3 becomes a wall: its two points, plus
            // each endpoint with a flag below 2 dropped vertically to z = -(D + Ax + By) / C.
            // Flags 1 and 1 give a quad, 1 and 2 a triangle, and 2 and 2 (product 4) nothing.
            if (flags.get(prev)*flags.get(next)<3) {
                ArrayList<vector3D> local = new ArrayList<>();
                double x_ = polyZcoordsAboveRoof.get(next).x;
                double y_ = polyZcoordsAboveRoof.get(next).y;
                float z_ = polyZcoordsAboveRoof.get(next).z;
                double planeTerm = (ABCD[3] + ABCD[0] * x_ + ABCD[1] * y_);
                double Z = -1. * planeTerm / ABCD[2];
                x_ = polyZcoordsAboveRoof.get(prev).x;
                y_ = polyZcoordsAboveRoof.get(prev).y;
                z_ = polyZcoordsAboveRoof.get(prev).z;
                planeTerm = (ABCD[3] + ABCD[0] * x_ + ABCD[1] * y_);
                double Zprev = -1. * planeTerm / ABCD[2];
                vector3D nextPointOnPlane = new vector3D(polyZcoordsAboveRoof.get(next).x, polyZcoordsAboveRoof.get(next).y, (float) Z);
                vector3D prevPointOnPlane = new vector3D(polyZcoordsAboveRoof.get(prev).x, polyZcoordsAboveRoof.get(prev).y, (float) Zprev);
                local.add(new vector3D(polyZcoordsAboveRoof.get(prev)));
                local.add(new vector3D(polyZcoordsAboveRoof.get(next)));
                if (flags.get(next) < 2) local.add(nextPointOnPlane);//add corners outside roof
                if (flags.get(prev) < 2) local.add(prevPointOnPlane);
                roofsAbove.get(roofIndex).add(local);
            }
        }
    }

    ArrayList<ArrayList<vector3D>> getAbove(int roof_index) {
        return roofsAbove.get(roof_index);
    }

    //TODO check if it works
    ArrayList<ArrayList<vector3D>> getShadows(int roof_index, vector3D centeredSunPositionVector) {
        // The normal is flipped to point up, so the sign of its dot product with the sun vector
        // tells which side of the roof the sun is on.
        double[] tmpABCD = abcdList.get(roof_index);
        vector3D roofLocalNormalVect = new vector3D((float) tmpABCD[0], (float) tmpABCD[1], (float) tmpABCD[2]);
        if (roofLocalNormalVect.z < 0) roofLocalNormalVect = roofLocalNormalVect.mult(-1f);
        ArrayList<ArrayList<vector3D>> shadows = new ArrayList<>();
        int shadowsAmount = 0;
        shadowsAmount = roofsAbove.get(roof_index).size();
        // Forces a single pass when nothing lies above but the sun is behind, so the roof-outline
        // branch still runs.
        if (shadowsAmount == 0 && roofLocalNormalVect.scalarProduct(centeredSunPositionVector) < 0) shadowsAmount = 1;

        for (int i = 0; i < shadowsAmount; i++) {
            ArrayList<vector3D> shadow = new ArrayList<>();
            // When the sun is behind the roof, the whole roof polygon is the only shadow. When no
            // polygons lie above and the sun is in front, the loop never runs and the result is empty.
            if (roofLocalNormalVect.scalarProduct(centeredSunPositionVector) < 0) {
                for (int k = 0; k < roofsAndPanelsPolygonsCopy.get(roof_index).size(); k++) {
                    // Adds the stored vertex objects themselves, not new vectors.
                    shadow.add(roofsAndPanelsPolygonsCopy.get(roof_index).get(k));
                }
                shadows.add(shadow);
                break;//only ONE shadow for roof
            }
            for (int j = 0; j < roofsAbove.get(roof_index).get(i).size(); j++) {
                shadow.add(projVector(tmpABCD, centeredSunPositionVector, roofsAbove.get(roof_index).get(i).get(j)));//M * point
            }
            shadows.add(shadow);
        }
        return shadows;
    }

    /**
     * Builds M = (p·r) I − r pᵀ from plane p = (A, B, C, D) and ray r = (x, y, z, 0), so M·X =
     * (p·r) X − (p·X) r with w = p·r. Dividing by w gives X − r (p·X)/(p·r), the point slid along
     * r onto the plane. For z = 0, r = (1, 0, 1) and X = (0, 0, 2), the result is (-2, 0, 0).
     */
    vector3D projVector(double[] abcd, vector3D rayVector, vector3D point) {
        double[] ray_vector_hom = new double[4];
        ray_vector_hom[0] = rayVector.x;
        ray_vector_hom[1] = rayVector.y;
        ray_vector_hom[2] = rayVector.z;
        ray_vector_hom[3] = 0; //vector case!!! no point!!!

        double abcd_ray_dot = abcd[0] * ray_vector_hom[0] + abcd[1] * ray_vector_hom[1] + abcd[2] * ray_vector_hom[2] + abcd[3] * ray_vector_hom[3];
        double[] ray_row1 = new double[4];
        double[] ray_row2 = new double[4];
        double[] ray_row3 = new double[4];
        double[] ray_row4 = new double[4];
        ray_row1[0] = abcd_ray_dot - abcd[0] * ray_vector_hom[0];
        ray_row1[1] = (-1. * abcd[1] * ray_vector_hom[0]);
        ray_row1[2] = (-1. * abcd[2] * ray_vector_hom[0]);
        ray_row1[3] = (-1. * abcd[3] * ray_vector_hom[0]);

        ray_row2[0] = ((-1. * abcd[0]) * ray_vector_hom[1]);
        ray_row2[1] = (abcd_ray_dot - abcd[1] * ray_vector_hom[1]);
        ray_row2[2] = ((-1. * abcd[2]) * ray_vector_hom[1]);
        ray_row2[3] = ((-1. * abcd[3]) * ray_vector_hom[1]);

        ray_row3[0] = ((-1. * abcd[0]) * ray_vector_hom[2]);
        ray_row3[1] = ((-1. * abcd[1]) * ray_vector_hom[2]);
        ray_row3[2] = (abcd_ray_dot - abcd[2] * ray_vector_hom[2]);
        ray_row3[3] = ((-1. * abcd[3]) * ray_vector_hom[2]);

        // The fourth row reduces to (0, 0, 0, p·r) because r has w = 0.
        ray_row4[0] = (-1. * abcd[0]) * ray_vector_hom[3];
        ray_row4[1] = ((-1. * abcd[1]) * ray_vector_hom[3]);
        ray_row4[2] = ((-1. * abcd[2]) * ray_vector_hom[3]);
        ray_row4[3] = (abcd_ray_dot - abcd[3] * ray_vector_hom[3]);


        Matrix4x4 ray_projection_transform = new Matrix4x4();
        ray_projection_transform.setRows(ray_row1, ray_row2, ray_row3, ray_row4);

        double[] point_vector_hom = new double[4];
        point_vector_hom[0] = point.x;
        point_vector_hom[1] = point.y;
        point_vector_hom[2] = point.z;
        point_vector_hom[3] = 1; //point case
        double[] ray_projected = ray_projection_transform.mult(point_vector_hom);
        vector3D resultVector = new vector3D();
        // When r is parallel to the plane, p·r is 0 and these divisions give infinite or NaN
        // coordinates.
        resultVector.x = (float) (ray_projected[0] / ray_projected[3]);
        resultVector.y = (float) (ray_projected[1] / ray_projected[3]);
        resultVector.z = (float) (ray_projected[2] / ray_projected[3]);
        return resultVector;
    }

}
