/*
 * Estimates a roof plane a·x+b·y+c·z+d=0 from a point cloud and reports its unit normal turned so
 * that its z part is not negative. The constructor builds a starting plane in initialSurface.
 * getRoofPointingVector then either returns a fixed near-vertical vector for horizontal roofs or
 * refines the start plane in fit_plane. fit_plane runs gradient descent on totalPointsDistance,
 * using finite differences from fitGradient. Both paths store coefficients in abcd, which
 * getRoofABCDvalues reads, so getRoofPointingVector must run first. fit_plane edits the shared
 * surface object in place, so a second call resumes from the fitted plane.
 */
package com.pelrabex;

import java.util.List;

public class  PlaneFit {

    private List<vector3D> lst;
    private roofSurface surface;
    private boolean isRoofHorizontal=false;
    /**
     * Assigned only inside getRoofPointingVector, either directly or through fit_plane, and null
     * until then.
     */
    private double [] abcd;
//-----------------//-----------------//-----------------//-----------------//-----------------//-----------------//----------------
    public  PlaneFit(List<vector3D> _pointCloud, boolean _isRoofHorizontal)
    {
        this.isRoofHorizontal=_isRoofHorizontal;
        lst=_pointCloud;
        // For a sloped roof with fewer than three points, surface stays null, so
        // getRoofPointingVector must not be called in that case. The horizontal branch reads
        // points.get(0), so it needs at least one point.
        if (lst.size()<3 && !isRoofHorizontal)
            this.surface=null;
        else
            this.surface = initialSurface(lst, isRoofHorizontal);



    }
//-----------------//-----------------//-----------------//-----------------//-----------------//-----------------//----------------
    public vector3D getRoofPointingVector()
    {
        if (isRoofHorizontal) {
            // The horizontal case skips fitting: abcd comes from the starting plane, and the
            // returned normal is (0.0001,0.0001,1) normalised, which is not exactly vertical.
            vector3D z=new vector3D(.0001f,.0001f,1f);
            abcd = surface.getABCD();
            return z.normuj();
        }
        else {

            return (fit_plane(lst, surface));
        }
    }
//-----------------//-----------------//-----------------//-----------------//-----------------//-----------------//----------------
    public double [] getRoofABCDvalues()
    {
        double [] abcdMade=new double[4];
        double a=abcd[0];
        double b=abcd[1];
        double c=abcd[2];
        double d=abcd[3];

        // getABCD already negated the plane, so this step only settles the sign and the returned
        // third coefficient is zero or positive; for example, a stored (0,0,-0.25,1) comes back as
        // (0,0,0.25,-1).
        if (c<0)
        {
            abcdMade[0]=-a;
            abcdMade[1]=-b;
            abcdMade[2]=-c;
            abcdMade[3]=-d;


        }
        else //positive roof side
        {
            abcdMade[0]=a;
            abcdMade[1]=b;
            abcdMade[2]=c;
            abcdMade[3]=d;
        }

        return abcdMade;
    }
//-----------------//-----------------//-----------------//-----------------//-----------------//-----------------//----------------
    private class roofSurface
    {

        /**
         * Coefficients of a·x+b·y+c·z+d=0; any nonzero multiple gives the same plane, which is why
         * the fit and the sign flips may scale them.
         */
        double planeA;
        double planeB;
        double planeC;
        double planeD;

        //-----------------//-----------------//-----------------//-----------------//-----------------//-----------------//----------------
        roofSurface(double a, double b, double c, double d)
        {

            this.planeA=a;
            this.planeB=b;
            this.planeC=c;
            this.planeD=d;

        }
        //-----------------//-----------------//-----------------//-----------------//-----------------//-----------------//----------------
        double distanceTo(vector3D point)
        {
            double distance=0;

            // Returns the squared distance (a·x+b·y+c·z+d)²/(a²+b²+c²), not the distance itself:
            // for the plane z−2=0 and a point at z=5 it gives 9.
            distance= planeA*point.x+planeB*point.y+planeC*point.z+planeD;
            distance=distance*distance;
            distance=distance/(planeA*planeA+planeB*planeB+planeC*planeC);

            return distance;
        }
        //-----------------//-----------------//-----------------//-----------------//-----------------//-----------------//----------------
        vector3D printData() {


            double a=planeA;
            double b=planeB;
            double c=planeC;
            // The normal is flipped to point towards positive z, then scaled to unit length as
            // floats.
            if(c<0)
            {
                a=-1*a;
                b=-1*b;
                c=-1*c;
            }

            vector3D pv=new vector3D(
                    (float)a,
                    (float)b,
                    (float)c
            );

            pv=pv.normuj();

            return pv;
        }
        //-----------------//-----------------//-----------------//-----------------//-----------------//-----------------//----------------
        double [] getABCD()
        {
            // All four signs are inverted, which still describes the same plane.
            return (new double[]{-planeA,-planeB,-planeC,-planeD});

        }

    };//roofsurface
//-----------------//-----------------//-----------------//-----------------//-----------------//-----------------//----------------
    roofSurface initialSurface(List<vector3D> points,boolean isRoofHorizontal)
    {
        double a=0,b=0,c=0,d=0;
        if (isRoofHorizontal) { //fitting to a horizontal roof - pcloud is just one point and one can use a=0 b=0 and d=-1 and one needs only compute c

            a=( 0.0d);
            b=( 0.0d);

            // The plane is c·z−1=0, that is z=1/c: a first point at height 4 gives c=0.25 and the
            // plane z=4, while heights at or below zero fall back to c=10, the plane z=0.1. Only
            // the first point is read.
            if (points.get(0).z<=0) c=1/0.1d;
            else c=(1.0d/points.get(0).z);

            d=(-1.0d);
        }
        else
        {
            // These cofactor determinants give the plane through the first two points and the first
            // later point not collinear with them. Collinear points make a, b and c all zero.
            for (int k=2; k<points.size(); k++)
            {
                a=(deter3(	points.get(0).y, points.get(0).z, 1,
                        points.get(1).y, points.get(1).z, 1,
                        points.get(k).y, points.get(k).z, 1));

                b=(-1*deter3(	points.get(0).x, points.get(0).z, 1,
                        points.get(1).x, points.get(1).z, 1,
                        points.get(k).x, points.get(k).z, 1));

                c=(deter3(	points.get(0).x, points.get(0).y, 1,
                        points.get(1).x, points.get(1).y, 1,
                        points.get(k).x, points.get(k).y, 1));


                // d is minus the determinant of the three points' coordinates, which puts all
                // three points on the plane.
                d=(-1*deter3(	points.get(0).x, points.get(0).y, points.get(0).z,
                        points.get(1).x, points.get(1).y, points.get(1).z,
                        points.get(k).x, points.get(k).y, points.get(k).z));

                // The first k that gives a nonzero normal ends the search, and later points are
                // not used.
                if (a!=0 || b!=0 || c!=0) break;
            }
        }
        roofSurface randomSurface=new roofSurface(a, b, c, d);
        return randomSurface;
    }
    //-----------------//-----------------//-----------------//-----------------//-----------------//-----------------//----------------
    double totalPointsDistance(List<vector3D> cloud, roofSurface roofCandidate)
    {
        // Sum of squared distances over the whole cloud; an empty cloud gives 0.
        double distance=0;

        for (int n=0; n<cloud.size(); n++)
        {
            distance=distance+ roofCandidate.distanceTo(cloud.get(n));
        }

        return distance;
    }
    //-----------------//-----------------//-----------------//-----------------//-----------------//-----------------//----------------
    double[] fitGradient(List<vector3D> cloud, roofSurface roofCandidate,double startingStep )
    {
        double step=startingStep;
        double [] gradient=new double[6];
        double [] reverseGradient=new double[4];
        // Each coefficient is moved alone by +step and by −step to see how the total changes.
        roofSurface roofPlus1a=new roofSurface(roofCandidate.planeA+step, roofCandidate.planeB, roofCandidate.planeC, roofCandidate.planeD);
        roofSurface roofPlus1b=new roofSurface(roofCandidate.planeA, roofCandidate.planeB+step, roofCandidate.planeC, roofCandidate.planeD);
        roofSurface roofPlus1c=new roofSurface(roofCandidate.planeA, roofCandidate.planeB, roofCandidate.planeC+step, roofCandidate.planeD);
        roofSurface roofPlus1d=new roofSurface(roofCandidate.planeA, roofCandidate.planeB, roofCandidate.planeC, roofCandidate.planeD+step);

        roofSurface roofMinus1a=new roofSurface(roofCandidate.planeA-step, roofCandidate.planeB, roofCandidate.planeC, roofCandidate.planeD);
        roofSurface roofMinus1b=new roofSurface(roofCandidate.planeA, roofCandidate.planeB-step, roofCandidate.planeC, roofCandidate.planeD);
        roofSurface roofMinus1c=new roofSurface(roofCandidate.planeA, roofCandidate.planeB, roofCandidate.planeC-step, roofCandidate.planeD);
        roofSurface roofMinus1d=new roofSurface(roofCandidate.planeA, roofCandidate.planeB, roofCandidate.planeC, roofCandidate.planeD-step);

        gradient[0]=totalPointsDistance(cloud, roofPlus1a)-totalPointsDistance(cloud, roofCandidate);
        gradient[1]=totalPointsDistance(cloud, roofPlus1b)-totalPointsDistance(cloud, roofCandidate);
        gradient[2]=totalPointsDistance(cloud, roofPlus1c)-totalPointsDistance(cloud, roofCandidate);
        gradient[3]=totalPointsDistance(cloud, roofPlus1d)-totalPointsDistance(cloud, roofCandidate);

        reverseGradient[0]=totalPointsDistance(cloud, roofMinus1a)-totalPointsDistance(cloud, roofCandidate);
        reverseGradient[1]=totalPointsDistance(cloud, roofMinus1b)-totalPointsDistance(cloud, roofCandidate);
        reverseGradient[2]=totalPointsDistance(cloud, roofMinus1c)-totalPointsDistance(cloud, roofCandidate);
        reverseGradient[3]=totalPointsDistance(cloud, roofMinus1d)-totalPointsDistance(cloud, roofCandidate);




        // If no single move lowers the total, the returned move is zero and the returned step at
        // index 4 is smaller by a factor of 1.2.
        if (gradient[0]>=0 && gradient[1]>=0 && gradient[2]>=0 &&gradient[3]>=0 &&
                reverseGradient[0]>=0 && reverseGradient[1]>=0 && reverseGradient[2]>=0 &&reverseGradient[3]>=0)
        {
            gradient[0]=0;
            gradient[1]=0;
            gradient[2]=0;
            gradient[3]=0;

            gradient[4]=step/1.2;
        }


        else
        {
            for (int n=0; n<4; n++)
            {
                if (gradient[n]<0 && gradient[n]==reverseGradient[n])
                {
                    // both directions decrease equally: keep the forward difference
                }
                else
                {
                    // Otherwise each component becomes f(+step) − f(−step): a forward change of −3
                    // and a backward change of +5 give −8.
                    gradient[n]=gradient[n]-reverseGradient[n];
                }
            }

                double len=Math.sqrt(
                    gradient[0]*gradient[0]+
                    gradient[1]*gradient[1]+
                    gradient[2]*gradient[2]+
                    gradient[3]*gradient[3]);

            // Scaling to length step makes the whole move exactly step long. The −8 above, with
            // the other components at 0, becomes −step, and fit_plane's subtraction then raises a
            // by step, the direction that lowered the total.
            for (int n=0; n<4; n++)
            {
                gradient[n]=gradient[n]*step/len;
            }
            gradient[4]=step;
        }
        return gradient;
    }
    //-----------------//-----------------//-----------------//-----------------//-----------------//-----------------//----------------
    vector3D fit_plane(List<vector3D> cloud, roofSurface chosenSurface) {

        // Descent runs for at most 10000 rounds.
        int maxIter=10000;
        double startingStep=0;
        double step=startingStep;
        double minimalistDistance=Double.MAX_VALUE;


        // The first step grows with the starting misfit: a total of 100 gives 2·ln 100 ≈ 9.21, and
        // totals of 10 or less start at 2.
        if (totalPointsDistance(cloud, chosenSurface)>10)
            startingStep=2*Math.log( totalPointsDistance(cloud, chosenSurface));
        else
            startingStep=2;

        step=startingStep;

        // Moves are tried on this copy and then copied into chosenSurface, which is the same
        // object held in the surface field.
        roofSurface tmpSurface= new roofSurface(chosenSurface.planeA,chosenSurface.planeB,chosenSurface.planeC,chosenSurface.planeD);
        int n;
        double [] gradient=new double[5];

        for (n=0; n<maxIter; n++)
        {
            gradient=fitGradient(cloud, tmpSurface, step);
            tmpSurface.planeA=tmpSurface.planeA-gradient[0];
            tmpSurface.planeB=tmpSurface.planeB-gradient[1];
            tmpSurface.planeC=tmpSurface.planeC-gradient[2];
            tmpSurface.planeD=tmpSurface.planeD-gradient[3];
            step=gradient[4];

            // When the move raised the total, the coefficients are moved back by half of
            // the same move and the next step is cut by 1.2.
            if (totalPointsDistance(cloud, tmpSurface)>totalPointsDistance(cloud, chosenSurface))
            {
                tmpSurface.planeA=tmpSurface.planeA+gradient[0]/2;
                tmpSurface.planeB=tmpSurface.planeB+gradient[1]/2;
                tmpSurface.planeC=tmpSurface.planeC+gradient[2]/2;
                tmpSurface.planeD=tmpSurface.planeD+gradient[3]/2;
                step=step/1.2;
            }

            // The plane is copied back whether or not it was moved back by half.
            chosenSurface.planeA=tmpSurface.planeA;
            chosenSurface.planeB=tmpSurface.planeB;
            chosenSurface.planeC=tmpSurface.planeC;
            chosenSurface.planeD=tmpSurface.planeD;

            double tmpval=totalPointsDistance(cloud, chosenSurface);
            // minimalistDistance starts at Double.MAX_VALUE, so the first round never passes the
            // relative-change test.
            double delta=tmpval-minimalistDistance;
            if (delta<0) delta=-1*delta;
            // This exit needs all four move components to be nonzero, so rounds that made no move
            // can end only through the step test. From a step of 2, that takes 55 cuts in a row by
            // 1.2, since 2/1.2^55 is just under 0.0001.
            if (gradient[0]!=0 && gradient[1]!=0 && gradient[2]!=0 && gradient[3]!=0 && delta/tmpval<.0001)
            {
                System.out.println("distt steps="+Integer.toString(n));
                break;
            }
            if (step<0.0001)
            {
                System.out.println("steps="+Integer.toString(n));
                break;
            }
            // This round's total becomes the reference for the next relative-change test.
            minimalistDistance=tmpval;


        }

        // abcd is set here from the fitted plane, in negated form.
        vector3D pointingVector=chosenSurface.printData();
        abcd=chosenSurface.getABCD();

        return (pointingVector);

    }
    //-----------------//-----------------//-----------------//-----------------//-----------------//-----------------//----------------
    double deter3(double a11, double a12, double a13, double a21, double a22, double a23, double a31, double a32, double a33)
    {
        // Cofactor expansion along the first row of the 3×3 matrix, with its entries given row by
        // row.
        double det = a11*(a22*a33-a23*a32) - a12*(a21*a33-a23*a31) + a13*(a21*a32-a22*a31);
        return(det);
    }
}
