/*
 * Turns a flat panel outline into a tilted outline (polygon) and its footprint seen from above
 * (base). It centres both on the footprint's mean point, then expresses them and the two layout
 * steps in roof coordinates. The constructor's order matters: makeBaseAndPanelPoly widens
 * shapeYstep for the tilt before yStep copies it, and centring must come before panelToroof
 * because panelToroof converts the OnRoof lists in place. base, polygon, shapeXstep and shapeYstep
 * keep the unrotated shape. rotatecw and restoreDefoults rebuild baseOnRoof, polygonOnRoof, xStep
 * and yStep from those and project them again with the stored basis.
 */
package com.pelrabex;

import java.util.ArrayList;
import java.util.List;

public class PanelShape {

    /**
     * Half the largest y among the centred base points; it starts at 0 and so is never negative.
     */
    float halfpaelBaseYshift = 0;
    double tiltAngle;
    List<vector3D> base=new ArrayList<>();
    List<vector3D> baseOnRoof=new ArrayList<>();
    List<vector3D> polygon=new ArrayList<>();
    List<vector3D> polygonOnRoof=new ArrayList<>();
    /**
     * shapeXstep and shapeYstep hold the unrotated steps, xStep and yStep hold their current
     * rotated copies, and hStep and uStep hold those copies in roof coordinates.
     */
    vector3D shapeXstep=new vector3D();
    vector3D shapeYstep=new vector3D();
    vector3D xStep =new vector3D();
    vector3D yStep =new vector3D();
    vector3D hStep =new vector3D();
    vector3D uStep =new vector3D();
    private boolean enable_strpes_shift;
    private vector3D horizontalBasis;
    private vector3D upBasis;
    private vector3D normalBasis;
    //======================//======================//======================
    public PanelShape(List<vector3D> panelPolygon, double panelTiltAngle, vector3D xStep, vector3D yStep, vector3D bH, vector3D bV, vector3D bN) {

        this.shapeXstep =xStep;
        this.shapeYstep =yStep;
        this.xStep =new vector3D(xStep);
        this.yStep =new vector3D(yStep);
        horizontalBasis =new vector3D(bH); //makes this basis vector for this shape. This is the principal roof vecotr basis system for modules.
        upBasis= new vector3D(bV);
        normalBasis= new vector3D(bN);


        // The cosine of the angle between the two steps sets the flag: a value above 0.0001, with
        // the steps leaning towards each other, gives false, and perpendicular or wider steps give
        // true.
        if (xStep.scalarProduct(yStep)/(xStep.absoluteValue()*yStep.absoluteValue())>0.0001)
        {
            enable_strpes_shift=false;
        }
        else
        {
            enable_strpes_shift=true;
        }

        makeBaseAndPanelPoly(panelPolygon,  panelTiltAngle);
        // Copied after makeBaseAndPanelPoly so that yStep carries the tilt-widened row step rather
        // than the raw argument.
        this.yStep =new vector3D(shapeYstep);
        shiftBaseAndPolyTobaseCMS();
        panelToroof(bH, bV, bN);


    }
    //======================//======================//======================
    public void restoreDefoults()
    {

        // Resets to zero rotation: the OnRoof lists take the centred originals and are projected
        // again, which matches rotatecw(0) since cos 0 is 1 and sin 0 is 0.
        xStep = new vector3D(shapeXstep);
        yStep = new vector3D(shapeYstep);
        baseOnRoof.clear();
        for (int n = 0; n < base.size(); n++) {
            baseOnRoof.add(base.get(n));
        }
        polygonOnRoof.clear();
        for (int n = 0; n < polygon.size(); n++) {
            polygonOnRoof.add(polygon.get(n));
        }
        panelToroof(horizontalBasis, upBasis, normalBasis);

    }

    //======================//======================//======================
    public void rotatecw(double alpha) //alpha in degrees
    {

        // Each call rotates from the unrotated originals, so angles do not add up: rotatecw(30)
        // called twice leaves a 30 degree turn, not 60.
        baseOnRoof.clear();
        for (int n = 0; n < base.size(); n++) {
            baseOnRoof.add(rotateAcwPoint(alpha, base.get(n)));
        }
        polygonOnRoof.clear();
        for (int n = 0; n < polygon.size(); n++) {
            polygonOnRoof.add(rotateAcwPoint(alpha, polygon.get(n)));
        }

        xStep = rotateAcwPoint(alpha, shapeXstep);
        yStep = rotateAcwPoint(alpha, shapeYstep);
        panelToroof(horizontalBasis, upBasis, normalBasis);

    }

    //======================//======================//======================
    private void panelToroof(vector3D bH, vector3D bV, vector3D bN) {

        // hStep and uStep are rebuilt from the current xStep and yStep on each call, so they
        // follow the latest rotation.
        hStep = toRoofCoordinates(xStep, bH, bV, bN);
        uStep = toRoofCoordinates(yStep, bH, bV, bN);


        for (int n=0; n< baseOnRoof.size(); n++)
        {
            // Entries are replaced by index, so the list must already hold the points to convert;
            // base and polygon are not touched.
            vector3D tmp=toRoofCoordinates (baseOnRoof.get(n),  bH,  bV,  bN );
            baseOnRoof.set(n,tmp);

        }
        for (int n=0; n<polygonOnRoof.size(); n++)
        {
            vector3D tmp=toRoofCoordinates (polygonOnRoof.get(n),  bH,  bV,  bN );
            polygonOnRoof.set(n,tmp);

        }






    }

    //======================// 
    private vector3D toRoofCoordinates(vector3D r, vector3D bH, vector3D bV, vector3D bN)
    {
        vector3D out=new vector3D();

        // r's components weight the three basis vectors: (1,0,0) maps to bH, (0,1,0) to bV and
        // (0,0,1) to bN.
        out=bH.mult(r.x).sum(bV.mult(r.y)).sum(bN.mult(r.z));

        return out;

    }

    //======================//======================// 
    private vector3D rotateAcwPoint(double thetaDeg, vector3D r)
    {
        double PI=3.1415926535897931;
        double thetarad=thetaDeg * PI / 180;
        vector3D out=new vector3D();

        // Plane rotation about z in which a positive angle turns +x towards +y; for example, 90
        // degrees takes (1,0) to about (0,1). z passes through unchanged and the results are
        // narrowed to float.
        Double tmpX=r.x * Math.cos(thetarad) - r.y * Math.sin(thetarad);
        Double tmpY=r.x * Math.sin(thetarad) + r.y * Math.cos(thetarad);
        out.x= tmpX.floatValue() ;
        out.y= tmpY.floatValue() ;
        out.z=r.z;

        return out;

    }

    //======================//======================//======================

    private void makeBaseAndPanelPoly(List<vector3D> polygon_stack, double tilt) {

        for (int n = 0; n < polygon_stack.size(); n++) {
            // The master list and its roof copy each get their own tilted point, because
            // polygonOnRoof is later rewritten in place.
            polygon.add(tiltPoint(polygon_stack.get(n), tilt));
            polygonOnRoof.add(tiltPoint(polygon_stack.get(n), tilt));
        }
        for (int n = 0; n < polygon_stack.size(); n++) {
            // The footprint is the tilted point with its height dropped.
            vector3D tiltedN=tiltPoint(polygon_stack.get(n), tilt);
            tiltedN.z=0;
            base.add(tiltedN);
            baseOnRoof.add(tiltedN);
        }
        shapeYstep = ystepProjecion(shapeYstep, tilt);

    }
    //======================//======================//======================
    private vector3D tiltPoint(vector3D location, double tiltAngle) {
        //tiltAngle in degrees

        if (tiltAngle > -1 && tiltAngle < 1) return new vector3D(location);

        // Angles strictly between -1 and 1 degree skip the rotation and return an untilted copy.
        // Otherwise the point turns about the x axis: at 90 degrees, (x,1,0) becomes about
        // (x,0,1).
        double PI=3.1415926535897931;
        double thetarad=tiltAngle * PI / 180;

        double tmpY=location.y * Math.cos(thetarad) - location.z * Math.sin(thetarad);
        double tmpZ=location.y * Math.sin(thetarad) + location.z * Math.cos(thetarad);
        vector3D out=new vector3D(location.x, tmpY, tmpZ);





        return out;
    }

    //======================//======================//======================
    private vector3D ystepProjecion(vector3D stip0, double thetaDeg) {
        //imagine panels packed (base poligons) in a pack. A pack means polygon forms every second row intendeted to the right. Pack is ready, lets tilt the pack by theta and minimize it right edge extension.

        double PI = 3.1415926535897931;
        double new_y = 0;
        double pack_y=stip0.y;
        double pack_x=stip0.x;
        double pack_tilted_y;
        // The factor is 2/cos θ − 1; at 60 degrees cos is 0.5, so the factor is 3 and a row step y
        // of 1 becomes 3.
        pack_tilted_y=pack_y* (  (2/Math.cos( (thetaDeg* PI / 180) ))-1);

        // Reads the field shapeYstep, which is also what the only caller passes as stip0.
        vector3D tiltedPointLocation = tiltPoint(shapeYstep, thetaDeg);

        // The larger candidate wins: for a flat step with y of 1 at 60 degrees, the tilted rise is
        // about 0.87, giving 1.87 against 3, so 3 is used. At 0 degrees both candidates equal y.
        if (pack_y+tiltedPointLocation.z>pack_tilted_y)
            new_y=pack_y+tiltedPointLocation.z;
        else
            new_y=pack_tilted_y;
        // x carries over unchanged and z is set to zero, so the step stays in the footprint plane.
        vector3D outStep=new vector3D(pack_x,  new_y,  0);


        return outStep;
    }

    //======================//======================// 
    private void shiftBaseAndPolyTobaseCMS() {

        float tmp=0;
        // The negated mean of the base points is added to both base and polygon, so the outline
        // moves with its footprint rather than being centred on its own mean.
        vector3D meanpoint = new vector3D(0, 0, 0);
        for (int n = 0; n < base.size(); n++) {
            tmp = tmp + 1;
            meanpoint = meanpoint.sum(base.get(n));
        }
        meanpoint = meanpoint.mult(-1 / tmp);
        for (int n = 0; n < base.size(); n++) {
            baseOnRoof.set(n,base.get(n).sum(meanpoint));
            base.set(n,base.get(n).sum(meanpoint));

            vector3D modeBaseOY = new vector3D(0, 1, 0);
            // The dot product with the y unit vector is just the centred y; for example, centred
            // ys of -1 and 1 give a maximum of 1 and, after halving, 0.5.
            float shiftrange_tmp = base.get(n).scalarProduct(modeBaseOY);
            if (shiftrange_tmp > halfpaelBaseYshift) {
                halfpaelBaseYshift = shiftrange_tmp;//modules row shift range
            }




        }
        halfpaelBaseYshift = halfpaelBaseYshift / 2;
        for (int n = 0; n < polygon.size(); n++) {
            polygonOnRoof.set(n,polygon.get(n).sum(meanpoint));
            polygon.set(n,polygon.get(n).sum(meanpoint));
        }


    }
    //======================//======================//======================  

}
