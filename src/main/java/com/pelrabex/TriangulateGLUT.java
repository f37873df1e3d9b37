/*
 * Splits a closed polygon of 3D vertices into triangles by ear clipping. The constructor copies
 * the vertices and calls areAnglesInternal first, which stores the polygon normal in perpendicular
 * and returns the winding flag. triangulate then reads both while it repeatedly cuts off a convex
 * corner whose triangle holds no other vertex. Each triangle is a list of three copied vertices,
 * and getTrianglesVectors returns the finished list.
 */
package com.pelrabex;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class TriangulateGLUT {

    private List<vector3D> roofVectors = new ArrayList<>();
    private List<FloatBuffer> trianglesVertexBuffers;
    private ArrayList<ArrayList<vector3D>> trianglesVectors;
    private List<float[]> trianglesVertices;

    boolean anglesInside = true;
    /**
     * Unit normal chosen by areAnglesInternal; twoVectAngle measures every corner around it.
     */
    private vector3D perpendicular;

    TriangulateGLUT(List<vector3D> vertices) {

        roofVectors.addAll(vertices);
        anglesInside = areAnglesInternal(roofVectors);
        trianglesVertexBuffers = new ArrayList<>();
        trianglesVectors = new ArrayList<>();
        trianglesVertices = new ArrayList<>();
        trianglesVectors = triangulate();
    }



    /**
     * Fans out from the first vertex without any convexity check: each pass takes vertices 0, 1
     * and 2 and then drops vertex 1, so n vertices give n−2 triangles.
     */
    private List<ArrayList<vector3D>> triangulateWalls (){

        List<ArrayList<vector3D>> mytriangles = new ArrayList<ArrayList<vector3D>>();
        List<vector3D> myvertices = new ArrayList<>();
        myvertices.addAll(roofVectors);
        while (myvertices.size() > 3) {
            ArrayList <vector3D> triangleVectors = new ArrayList<>();
            triangleVectors.add(new vector3D(myvertices.get(0)));
            triangleVectors.add(new vector3D(myvertices.get(1)));
            triangleVectors.add(new vector3D(myvertices.get(2)));
            mytriangles.add(triangleVectors);
            myvertices.remove(1);
        }
            ArrayList <vector3D> triangleVectors = new ArrayList<>();
            triangleVectors.add(new vector3D(myvertices.get(0)));
            triangleVectors.add(new vector3D(myvertices.get(1)));
            triangleVectors.add(new vector3D(myvertices.get(2)));
            mytriangles.add(triangleVectors);

        return mytriangles;
    }



    /**
     * pointer only ever grows and every index goes through modulo, so the scan wraps around the
     * shrinking list. stall_cnt counts reflex corners skipped in a row; after size+1 of them the
     * angle test is bypassed and the corner goes straight to the inside check.
     */
    private ArrayList<ArrayList<vector3D>> triangulate() {
        ArrayList<ArrayList<vector3D>> mytriangles = new ArrayList<ArrayList<vector3D>>();
        List<vector3D> myvertices = new ArrayList<>();
        myvertices.addAll(roofVectors);
        int n = 0;
        int pointer = 0;
        int stall_cnt = 0;
        int[] mov_up = new int[3];

        // последовательно присоединяем точки
        while (myvertices.size() > 3) {

            int size = myvertices.size();
            ArrayList <vector3D> triangleVectors = new ArrayList<>();
            // The candidate ear is the corner at pointer plus its two neighbours, and mov_up keeps
            // their indices so anyVertexInside does not test the corners against themselves.
            triangleVectors.add(new vector3D(myvertices.get(modulo(pointer-1, size))));
            triangleVectors.add(new vector3D(myvertices.get(modulo(pointer, size))));
            triangleVectors.add(new vector3D(myvertices.get(modulo(pointer+1, size))));

            n = modulo(pointer-1, size);
            mov_up[0] = n;

            n = modulo(pointer, size);
            mov_up[1] = n;

            n = modulo(pointer+1, size);
            mov_up[2] = n;

            // Если нет углов более 180 и без вершин внутри то пристыковываем к триангуляции
            if ((twoVectAngle(triangleVectors.get(0).subtract(triangleVectors.get(1)),
                    triangleVectors.get(2).subtract(triangleVectors.get(1)), perpendicular, anglesInside) >= Math.PI) &&
                    (stall_cnt < size + 1)) {
                stall_cnt++;
            }
            else {
                if (!anyVertexInside(myvertices,triangleVectors, mov_up)) {
                    mytriangles.add(triangleVectors);
                    // If the list had 5 vertices and pointer is 6, index 1 is removed here, and
                    // the next pass looks at index 6 mod 4 = 2 of the shorter list.
                    myvertices.remove(modulo(pointer, size));
                    stall_cnt = 0;
                    // stay on the same position after removing a vertex
                    continue;
                }
                stall_cnt = 0;
            }
            pointer++;
        }
            // The loop stops at three vertices, and these form the last triangle; input with fewer
            // than three vertices throws on these gets.
            ArrayList <vector3D> triangleVectors = new ArrayList<>();
            triangleVectors.add(new vector3D(myvertices.get(0)));
            triangleVectors.add(new vector3D(myvertices.get(1)));
            triangleVectors.add(new vector3D(myvertices.get(2)));
            mytriangles.add(triangleVectors);

        return mytriangles;
    }

    /**
     * True once any polygon vertex other than the three corners falls inside or on the candidate
     * triangle. Only the flat test insideTriangle is used.
     */
    private boolean anyVertexInside(List<vector3D> vertices, List<vector3D> triangle, int[] mov_up) {

        boolean inside = false;

        for (int i = 0; i < vertices.size(); i++){
            if ((mov_up[0] == i) || (mov_up[1] == i) || (mov_up[2] == i))
                continue;
            if (insideTriangle(vertices.get(i),triangle )) {
                inside = true;
                break;
            }
        }
        return inside;
    }

    /**
     * The point is shifted by plus and minus the unit normal, and the two dot products with the
     * normal are d+1 and d−1, where d is the signed distance. So only points within one unit of
     * the plane pass. Such a point is interpolated onto the plane before the barycentric test, and
     * near-degenerate triangles whose cross-product length is under 0.01 return false.
     */
    private boolean insideTriangle3D(vector3D point, List<vector3D> triangle) {
        vector3D v0 = triangle.get(0).subtract(triangle.get(1));
        vector3D v1 = triangle.get(2).subtract(triangle.get(1));

        vector3D plane = v0.vectorProduct(v1);
        double height = plane.absoluteValue();
        if (height < 0.01)
            return false;

        plane = plane.normuj();
        vector3D pointPlusPlane = point.subtract(triangle.get(1)).sum(plane);
        vector3D pointMinusPlane = point.subtract(triangle.get(1)).subtract(plane);

        float dot00 = v0.scalarProduct(v0);
        float dot11 = v1.scalarProduct(v1);
        float dot01 = v0.scalarProduct(v1);
        float iDen = dot01*dot01-dot00*dot11;
        float angMoinsPlane = pointMinusPlane.scalarProduct (plane);
        float angPlusPlane = pointPlusPlane.scalarProduct (plane);
        if (angMoinsPlane*angPlusPlane < 0.0f) {
            vector3D projPoint = pointMinusPlane.sum
                    (pointPlusPlane.subtract(pointMinusPlane).mult(angMoinsPlane/(angMoinsPlane-angPlusPlane)));
            float dot02 = projPoint.scalarProduct(v0);
            float dot12 = projPoint.scalarProduct(v1);
            float u = (dot01 *dot12 - dot11 *dot02)/iDen;
            float v = (dot01 *dot02 - dot00*dot12)/iDen;
            if ( 1 - u - v >= 0 &&  u >= 0 &&  v >= 0)
                return true;
        }
        return false;
    }

    /**
     * Barycentric test where u weights v0 and v weights v1, with edges counting as inside. Only
     * dot products with the edge vectors are used, so a point off the plane is judged by its
     * perpendicular projection. For example, with corners (1,0,0), (0,0,0), (0,1,0) and the point
     * (0.25,0.25,5), u and v are both 0.25, so the point is inside.
     */
    private boolean insideTriangle(vector3D point, List<vector3D> triangle) {
        vector3D v0 = triangle.get(0).subtract(triangle.get(1));
        vector3D v1 = triangle.get(2).subtract(triangle.get(1));

        float dot00 = v0.scalarProduct(v0);
        float dot11 = v1.scalarProduct(v1);
        float dot01 = v0.scalarProduct(v1);
        float iDen = dot01*dot01-dot00*dot11;
        vector3D projPoint = point.subtract(triangle.get(1));
        float dot02 = projPoint.scalarProduct(v0);
        float dot12 = projPoint.scalarProduct(v1);
        float u = (dot01 *dot12 - dot11 *dot02)/iDen;
        float v = (dot01 *dot02 - dot00*dot12)/iDen;
        if ( 1 - u - v >= 0 &&  u >= 0 &&  v >= 0)
            return true;

        return false;
    }

    /**
     * The corner with the largest cross product supplies the normal, and the default (0,0,1) is
     * kept if every corner is collinear. Interior angles of a simple polygon sum to (n−2)·180 and
     * exterior ones to (n+2)·180, so a total below 180·n means the angles measured around perp are
     * interior. A square, for instance, sums to 360, which is less than 720.
     */
    private boolean areAnglesInternal(List<vector3D> vertices) {
        int size = vertices.size();
        vector3D perp = new vector3D(0.0f,0.0f,1.0f);
        float maxlen2 = 0;

        for (int i = 0; i < vertices.size(); i++){
            vector3D diff1 = vertices.get(modulo(i-1, size)).subtract(vertices.get(modulo(i, size)));
            vector3D diff2 = vertices.get(modulo(i + 1, size)).subtract(vertices.get(modulo(i, size)));
            vector3D perpx = diff1.vectorProduct(diff2);
            float slen = perpx.scalarProduct(perpx);
            if (slen > maxlen2) {
                maxlen2 = slen;
                perp = perpx.normuj();
            }
        }
        perpendicular = perp;
        double angle = 0;
        for (int i = 0; i < vertices.size(); i++){
            vector3D diff1 = vertices.get(modulo(i-1, size)).subtract(vertices.get(modulo(i, size)));
            vector3D diff2 = vertices.get(modulo(i + 1, size)).subtract(vertices.get(modulo(i, size)));
            angle += twoVectAngle(diff1, diff2, perp, true);
        }
        angle = angle * 180 / Math.PI;
        if (angle < 180*size) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns the angle turning diff1 into diff2 about perp, in [0, 2π). The sine is the triple
     * product divided by both lengths, and the sign of the dot product picks the quadrant; perp
     * must be unit length. For example, diff1 (1,0,0), diff2 (0,−1,0) and perp z give 3π/2. When
     * rint is false the method returns 2π minus that angle.
     */
    private double twoVectAngle(vector3D diff1, vector3D diff2, vector3D perp, boolean rint) {
        double thisSlope = 0;
        float scalar  = diff1.scalarProduct(diff2);
        vector3D vectmulti = diff1.vectorProduct(diff2);
        float vectScalar = vectmulti.scalarProduct (perp);
        vectScalar /= diff1.absoluteValue()*diff2.absoluteValue();
        if (vectScalar < 0) {
            if (scalar < 0)
                thisSlope = Math.PI + Math.asin(vectScalar);
            else
                thisSlope = -1.0 * Math.asin(vectScalar);
            thisSlope = 2 * Math.PI - thisSlope;
        }
        else {
            thisSlope = Math.asin (vectScalar);
            if (scalar < 0)
                thisSlope = Math.PI -  thisSlope;
        }

        if (!rint)
            thisSlope = 2 * Math.PI - thisSlope;
        return thisSlope;
    }

    /**
     * Gives a non-negative remainder for a positive n: modulo(−1,5) is 4 and modulo(−5,5) is 0.
     */
    private int modulo(int a, int n){
        int ret;
        if (a>=0) {
            ret = a % n;
        }
        else {
            ret = a % n;
            if (ret == 0)
                ret = 0;
            else
                ret += n;
        }
        return ret;
    }

    /**
     * Returns the internal list itself, so changes made by the caller show up here.
     */
    ArrayList<ArrayList<vector3D>> getTrianglesVectors(){
        return trianglesVectors;
    }
}
