/*
 * Clips a closed horizon outline against a roof plane and keeps the part at or above it. The
 * constructor copies the points and keeps the plane coefficients with d set to 0. getHorizonAbove
 * then flags each point as below (-1) or not (1) and walks the outline as a ring. On every edge
 * whose ends lie on opposite sides it inserts the crossing point, and finally it removes the
 * points flagged below.
 */
package com.pelrabex;

import java.util.ArrayList;
import java.util.List;

public class HorizonAboveRoof {

    private List<vector3D> horizonCopy;
    private double[] abcd;
    private List<Integer> horizonSectionFlags;
    public HorizonAboveRoof(List<vector3D> horizon, double[] abcd)
    {
        horizonCopy = copyList(horizon);
        this.abcd = abcd;
        // The caller's array is stored, not copied, so it is zeroed too; with d = 0 the plane
        // passes through the origin.
        this.abcd[3] = 0.0;
    }

    List<vector3D> getHorizonAbove()
    {
        // Must run first, as cutHorizonAbove reads the flags it builds.
        makeHorizonFlags();
        cutHorizonAbove();
        return horizonCopy;
    }

    private void makeHorizonFlags()
    {
        horizonSectionFlags = new ArrayList<>();
        for (int i=0; i<horizonCopy.size(); i++)
        {
            double x = horizonCopy.get(i).x;
            double y = horizonCopy.get(i).y;
            double z = horizonCopy.get(i).z;
            // Compares z with the plane height at (x, y), so c must be nonzero; with a = 0.5, b =
            // 0, c = -1 the height is 0.5x, and point (2, 0, 0.5) lies below 1 and gets -1.
            if (z < (abcd[3] + abcd[0]*x + abcd[1]*y) * (-1.0) / abcd[2])
            {
                horizonSectionFlags.add(-1);
            }
            else
            {
                horizonSectionFlags.add(1);
            }
        }
    }

    /**
     * Crossings get flag 2 so they are never paired again and survive removal. Example: ring A(1),
     * B(-1), C(1) becomes A, P1, B, P2, C, then A, P1, P2, C. At i = 0 the last-to-first crossing
     * is appended instead.
     */
    void cutHorizonAbove()
    {
        for (int i=0; i<horizonCopy.size(); i++)
        {
            //znajdz przeciecie prostych
            int conhorizSize = horizonCopy.size();
            int signLeft = horizonSectionFlags.get(modulo((i-1), conhorizSize));
            int signRight = horizonSectionFlags.get(modulo(i, conhorizSize));
            if (signLeft * signRight < 0 && signLeft < 2 && signRight < 2)
            {
                vector3D intersection = cutVector(horizonCopy.get(modulo((i-1), conhorizSize)), horizonCopy.get(modulo(i, conhorizSize)));
                if (i > 0)
                {
                    horizonCopy.add(modulo(i, conhorizSize), intersection); //kolejny raz oblicz size wiec rosnie
                    horizonSectionFlags.add(modulo(i, conhorizSize),2);
                }
                else
                {
                    horizonCopy.add(intersection); //podwaj punkt pierwszy i ostatni cinac ogon i czubek na takiej samej wysokosci
                    horizonSectionFlags.add(2);
                }

                // Skips past the inserted point; a point appended at the end needs no skip.
                if (i > 0) i++; //zwieksz indeks bo cos doszlo
            }
        }

        //usun punkty powyzej dachu
        for (int i=0; i<horizonCopy.size(); )
        {
            if (horizonSectionFlags.get(i) < 1)
            {
                horizonCopy.remove(i);
                horizonSectionFlags.remove(i);
            }
            else
            {
                i++;
            }
        }
    }

    /**
     * With f1, f2 the plane values of p1, p2, the matrix maps p2 to f1·p2 − f2·p1 with weight f1 −
     * f2, the point on line p1p2 where the plane value is 0. Example: plane z = 0, p1 (0,0,-1), p2
     * (4,0,3) give f1 −1, f2 3 and (1, 0, 0).
     */
    vector3D cutVector(vector3D p1, vector3D p2)
    {
        double d = abcd[0]*p1.x + abcd[1]*p1.y + abcd[2]*p1.z + abcd[3];
        Matrix4x4 cutter = new Matrix4x4();
        double[] ca = new double[4];
        double[] cb = new double[4];
        double[] cc = new double[4];
        double[] cd = new double[4];
        ca[0] = d - p1.x*abcd[0];
        ca[1] = -1.0*p1.x*abcd[1];
        ca[2] = -1.0*p1.x*abcd[2];
        ca[3] = -1.0*p1.x*abcd[3];

        cb[0] = -1.0*p1.y*abcd[0];
        cb[1] = d - p1.y*abcd[1];
        cb[2] = -1.0*p1.y*abcd[2];
        cb[3] = -1.0*p1.y*abcd[3];

        cc[0] = -1.0*p1.z*abcd[0];
        cc[1] = -1.0*p1.z*abcd[1];
        cc[2] = d - p1.z*abcd[2];
        cc[3] = -1.0*p1.z*abcd[3];

        cd[0] = -1.0*abcd[0];
        cd[1] = -1.0*abcd[1];
        cd[2] = -1.0*abcd[2];
        cd[3] = d - abcd[3];

        cutter.setRows(ca,cb,cc,cd);
        double[] vec = new double[4];
        vec[0] = p2.x;
        vec[1] = p2.y;
        vec[2] = p2.z;
        vec[3] = 1.0;
        double[] vecOut = cutter.mult(vec);
        vector3D out = new vector3D();
        out.x = (float)(vecOut[0]/vecOut[3]);
        out.y = (float)(vecOut[1]/vecOut[3]);
        out.z = (float)(vecOut[2]/vecOut[3]);
        return out;
    }

    /**
     * Maps -1 to modulo - 1, so index 0's left neighbour is the last point.
     */
    private int modulo(int index, int modulo)
    {
        if (index >= 0)
        {
            return index%modulo;
        }
        else
        {
            return (modulo + index%modulo);
        }
    }

    /**
     * Builds a new list of new vector3D objects, so inserts and removals never touch the caller's
     * list.
     */
    private ArrayList<vector3D> copyList(List<vector3D> listAlias)
    {
        ArrayList<vector3D> out = new ArrayList<>();
        for(vector3D iter: listAlias)
        {
            out.add(new vector3D(iter));
        }
        return out;
    }
}
