/*
 * Lays out PV panel polygons on a set of planar roofs while keeping them off forbidden areas, and
 * builds outline stripes around runs of neighbouring panels. The constructor does all the work in
 * a fixed order. It takes the outlines lying above each roof from BuildingSurfaceIntersections2,
 * lifts them onto the roof plane and triangulates them. It then builds a reference frame per roof
 * and runs makePanelsArrayStripesShift. Each candidate panel is checked by fitOnePanel; the
 * placement keeps the start shift giving the most panels and records plane coefficients, pointing
 * vectors and panel-to-roof maps for the getters. Roof lists, coefficients and frames are matched
 * by index, so index i must mean the same roof in every input.
 */
package com.pelrabex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BuildingPlacePanels2 {
    
    /**
     * When false, both placement passes skip the azimuth and tilt work, so PanelShape gets tilt 0
     * and rotatecw gets 0 degrees.
     */
    private boolean optimization = true;    //optymalizacja byla uzyta przy obliczaniu kata pochylenia modulow.
    List<vector3D> bestDirections = new ArrayList<vector3D>();
    
    
    /**
     * One list per placed roof, holding the global panel indexes of that roof; a roof skipped for
     * having fewer than three vertices adds no entry, so positions here follow placed roofs rather
     * than roof indexes.
     */
    private List<ArrayList<Integer>> panelPolygonsIndexesOrRoofs = new ArrayList<ArrayList<Integer>>();
    /**
     * Reference frame per roof, filled by createSurfaceNormVectors in ABCDs order; placement reads
     * it by roof index.
     */
    List<RefFrameVectors> frameVects = new ArrayList<RefFrameVectors>();
    
    /**
     * Bounds {hMin, hMax, uMin, uMax} of each placed roof along the step directions, appended by
     * each placement pass.
     */
    private List<float[]> minmaxUpHo = new ArrayList<float[]>();
    
    private List<vector3D> panelShape;
    /**
     * Stripe outlines for all roofs, reassigned after each placed roof; stays null when no roof is
     * placed.
     */
    private List<ArrayList<vector3D>> stripesArray;
    /**
     * Plane coefficients per roof in the form a*x + b*y + c*z + d = 0, as the z solve in
     * projectSectionsAboveToForbiddenPolygons uses them.
     */
    List<double[]> ABCDs;
    
    /**
     * Intersection helper built in the constructor; only its roof count and per-roof above
     * outlines are read here.
     */
    private BuildingSurfaceIntersections2 sectionsAbove;
    
    /**
     * Panel polygons for all roofs in roof order, each lifted 0.10 above its roof plane; list
     * positions are the panel indexes used by the maps below.
     */
    private List<ArrayList<vector3D>> panelsArray;
    /**
     * One fitted plane per panel polygon, in panelsArray order.
     */
    List<double[]> panelsABCDs = new ArrayList<double[]>();
    /**
     * Vector built from each fitted panel plane's (a, b, c), in panelsArray order.
     */
    List<vector3D> panelsPointingVects = new ArrayList<vector3D>();
    /**
     * Global panel index to roof index.
     */
    HashMap<Integer,Integer> panelIndexRoofIndex = new HashMap<Integer,Integer>();
    /**
     * Stripe index in stripesArray to roof index.
     */
    HashMap<Integer,Integer> stripeIndexRoofIndex = new HashMap<Integer,Integer>();  
    /**
     * One fitted plane per stripe outline, in stripesArray order.
     */
    List<double[]> stripesABCDs = new ArrayList<double[]>();
    /**
     * Vector built from each stripe plane's (a, b, c), in stripesArray order.
     */
    List<vector3D> stripesPointingVects = new ArrayList<vector3D>();
    /**
     * Per placed roof, the stripe indexes it owns.
     */
    private List<ArrayList<Integer>> stripesPolygonsIndexesOrRoofs = new ArrayList<ArrayList<Integer>>();
    
    /**
     * Per roof, the outlines of geometry above it, with each vertex's z placed on that roof's
     * plane.
     */
    private List<ArrayList<ArrayList<vector3D>>> forbiddenPolygons = new ArrayList<ArrayList<ArrayList<vector3D>>>();
    /**
     * Per roof, triangulations of the forbidden outlines that have more than two vertices;
     * fitOnePanel rejects panels with a test point inside any of these triangles.
     */
    private List<ArrayList<TriangulateGLUT>> forbiddenPolygonsTriangles = new ArrayList<ArrayList<TriangulateGLUT>>();
    
    /**
     * Runs the whole placement at construction; hStep and uStep set the panel spacing, and
     * roofPointingVects gives one direction per roof from which azimuth and tilt are derived when
     * optimization is true.
     */
    public BuildingPlacePanels2(List<double[]> ABCDs, List<ArrayList<vector3D>> roofPolygons, 
            List<ForbiddenAreaXYmetersInGlobalFrame> forbiddenAreas, List<vector3D> panelShape, 
            vector3D hStep, vector3D uStep, boolean optimization, List<vector3D> roofPointingVects)
    {
        this.optimization = optimization;
        this.ABCDs = ABCDs; 
        // The 0 argument and forbiddenAreas go straight to the helper; logMakeSections2 and
        // cutBuildingAbove run before getAbove is read in the loop below.
        this.sectionsAbove = new BuildingSurfaceIntersections2(roofPolygons,ABCDs,0,forbiddenAreas);
        this.sectionsAbove.logMakeSections2();
        this.sectionsAbove.cutBuildingAbove();
        
        // Runs once per roof reported by the helper, so ABCDs needs at least that many entries;
        // forbidden lists are indexed by roof from here on.
        for(int i=0; i<this.sectionsAbove.getHowManyRoofs(); i++)
        {
            forbiddenPolygons.add(projectSectionsAboveToForbiddenPolygons(i,ABCDs.get(i),this.sectionsAbove.getAbove(i)));
            // An empty triangulation list is added for every roof, so later get(roofId) calls work
            // even for roofs with no triangulable forbidden outline.
            forbiddenPolygonsTriangles.add(new ArrayList<TriangulateGLUT>());
        }
        
        
        for(int i=0; i<forbiddenPolygons.size(); i++)
        {
            for(int p=0; p<forbiddenPolygons.get(i).size(); p++)
            {
                // Outlines of one or two points cannot be triangulated; they stay in
                // forbiddenPolygons, where fitOnePanel still rejects any panel that covers one of
                // their points.
                if(forbiddenPolygons.get(i).get(p).size()>2)
                {
                    TriangulateGLUT tt = new TriangulateGLUT(forbiddenPolygons.get(i).get(p));
                    forbiddenPolygonsTriangles.get(i).add(tt);
                }
            }
        }
        
        // Frames must exist before placement, which reads frameVects for every roof it handles.
        createSurfaceNormVectors();
        
        this.panelsArray = makePanelsArrayStripesShift(roofPolygons,panelShape,hStep,uStep,this.optimization,roofPointingVects);
        
    }
    
    
    /**
     * Lifts each 2D outline onto the roof plane by solving a*x + b*y + c*z + d = 0 for z, keeping
     * x and y. Example: a = 1, b = 0, c = 2, d = -4 at (2, 1) gives z = (-4 + 2 + 0) * -1 / 2 = 1.
     * A vertical plane with c = 0 divides by zero and yields infinite or NaN z.
     */
    ArrayList<ArrayList<vector3D>> projectSectionsAboveToForbiddenPolygons(int index, double[] ABCDparameters, ArrayList<ArrayList<vector3D>> sectionsAbove)
    {
        ArrayList<ArrayList<vector3D>> with_z = new ArrayList<ArrayList<vector3D>>();
        double[] abcd = ABCDparameters;
        for(int j=0; j<sectionsAbove.size(); j++)
        {
            ArrayList<vector3D> polygone = new ArrayList<vector3D>();
            for(int p=0; p<sectionsAbove.get(j).size(); p++)
            {
                float x0 = sectionsAbove.get(j).get(p).x;
                float y0 = sectionsAbove.get(j).get(p).y;
                double z0 = (abcd[3]+abcd[0]*x0+abcd[1]*y0)*(-1.0)/abcd[2];
                polygone.add(new vector3D(x0,y0,(float)z0));
            }
            with_z.add(polygone);
        }
        return with_z;
    }
    
    
    /**
     * Builds each roof's frame from its normal n = (a, b, c). When getDegTheta exceeds 2, the
     * right axis is Z x n = (-b, a, 0) and uphill is right x n, turned to point up. Example: n =
     * (0, -1, 1) gives right = (1, 0, 0) and right x n = (0, -1, -1), flipped to (0, 1, 1). This
     * matches the plane z = y - d rising with y.
     */
    private void createSurfaceNormVectors()
    {
        for(int i=0; i<ABCDs.size(); i++)
        {
            double[] abcd = ABCDs.get(i);
            float a = (float)abcd[0];
            float b = (float)abcd[1];
            float c = (float)abcd[2];
            double d = abcd[3];
            
            vector3D normVect = new vector3D(a,b,c);
            vector3D Z = new vector3D(0.0f,0.0f,1.0f);
            vector3D uphillDir;
            vector3D rightHorizontalVect;
            vector3D leftHorizontalVect;

            if(normVect.getDegTheta()>2.0f)
            {
                rightHorizontalVect = Z.vectorProduct(normVect);
                // The left axis is the exact opposite of the right one, so its cross product with
                // n is opposite too; once both are flipped upward they coincide, and their average
                // equals either of them.
                leftHorizontalVect = normVect.vectorProduct(Z);
                rightHorizontalVect.z = 0.0f;
                leftHorizontalVect.z = 0.0f;
                vector3D rightUphillDir = rightHorizontalVect.vectorProduct(normVect);
                vector3D leftUphillDir = leftHorizontalVect.vectorProduct(normVect);
                if(rightUphillDir.z<0.0f)
                    rightUphillDir = rightUphillDir.mult(-1.0f);
                if(leftUphillDir.z<0.0f)
                    leftUphillDir = leftUphillDir.mult(-1.0f);
                uphillDir = (rightUphillDir.sum(leftUphillDir)).mult(0.5f);
            }
            else
            {
                // Near-flat roofs get a fixed frame. The normal is forced to +z on this local
                // vector only, leaving ABCDs unchanged; right is +x, left is -x and uphill is +y.
                normVect.x = 0.0f;
                normVect.y = 0.0f;
                normVect.z = 1.0f;
                
                leftHorizontalVect = new vector3D(-1.0f,0.0f,0.0f);
                rightHorizontalVect = new vector3D(1.0f,0.0f,0.0f);
                uphillDir = new vector3D(0.0f,1.0f,0.0f);
            }
            
            // All four axes pass through normuj before storing; list order matches ABCDs.
            frameVects.add(new RefFrameVectors(normVect.normuj(),uphillDir.normuj(),leftHorizontalVect.normuj(),rightHorizontalVect.normuj()));
        }
    }
    
    
    /**
     * Maps a shape in panel coordinates onto roof roofIndex. Each point (x, y) becomes globalPoint
     * + rightHorizontal*x + uphill*y, so x runs across the slope and y runs up it. Example: on a
     * near-flat roof's frame, x = 1 and y = 2 give globalPoint + (1, 2, 0).
     */
    List<vector3D> panelPolygonFromPanelShape(int roofIndex, vector3D globalPoint, List<vector3D> polygonInPanelCoords)
    {
        List<vector3D> panelPolygon = new ArrayList<vector3D>();
            for(int p=0; p<polygonInPanelCoords.size(); p++)
            {
                vector3D vect1_ofCurrentPanelOnRoof = globalPoint.sum(frameVects.get(roofIndex).rightHorizontal.mult(polygonInPanelCoords.get(p).x));
                vector3D vect2_ofCurrentPanelOnRoof = vect1_ofCurrentPanelOnRoof.sum(frameVects.get(roofIndex).uphill.mult(polygonInPanelCoords.get(p).y));
                panelPolygon.add(vect2_ofCurrentPanelOnRoof);
            }
        return panelPolygon;
    }
    
    /**
     * Translates each vertex of panelPolygon by globalPoint and collects the results in a new
     * list, in vertex order.
     */
    ArrayList<vector3D> stampPanel(vector3D globalPoint, List<vector3D> panelPolygon)
    {
        ArrayList<vector3D> polygon_ = new ArrayList<vector3D>();
        for(int p=0; p<panelPolygon.size(); p++)
        {
            polygon_.add(panelPolygon.get(p).sum(globalPoint));
        }
        return polygon_;
    }
    

    /**
     * Single-pass grid placement. Per roof it derives azimuth and tilt from the fixed direction
     * (0, -1, 1) and steps a PanelShape built with steps (1.5, 0, 0) and (0, 1, 0) over the roof's
     * bounding rectangle. Each position fitOnePanel accepts is kept lifted, with its lifted plane
     * added to panelsABCDs. It appends to panelsABCDs and minmaxUpHo without clearing them.
     */
    ArrayList<ArrayList<vector3D>> makePanelsArray(List<ArrayList<vector3D>> roofPolygons, List<vector3D> polygonInPanelCoords, boolean optimization)
    {
        ArrayList<ArrayList<vector3D>> panelsGlobalCoords = new ArrayList<ArrayList<vector3D>>();
        
        for(int roofId=0; roofId<roofPolygons.size(); roofId++)    //dla wszystkich dachow
        {
            vector3D orig_gdzie = new vector3D(0.0f,-1.0f,1.0f);   //0 - azymut, 90 - kat linii spadku, wielokrotnosc 90 (0,90,180,270)
            double azimuth_ = 0.0; 
            double nachylenie = 0.0;
            if(optimization)
            {
                // Components of the direction in the roof frame, with the uphill part negated; the
                // local vector below orders them as (negated uphill, right, normal) before
                // getDegPhi reads its angle.
                float wschod = orig_gdzie.scalarProduct(frameVects.get(roofId).rightHorizontal);
                float gora__max = orig_gdzie.scalarProduct(frameVects.get(roofId).uphill)*(-1.0f);
                float uklad = orig_gdzie.scalarProduct(frameVects.get(roofId).normal);
                vector3D orig_gdzie_loc = new vector3D(gora__max,wschod,uklad);

                vector3D panelPointingDirection = new vector3D(ABCDs.get(roofId)[0],ABCDs.get(roofId)[1],ABCDs.get(roofId)[2]);

                // Below 5 degrees of getDegTheta the raw azimuth is kept and tilt stays 0; steeper
                // roofs snap the azimuth to a multiple of 90.
                if(panelPointingDirection.getDegTheta()<5.0f)
                {
                    azimuth_ = orig_gdzie_loc.getDegPhi();
                    nachylenie = 0;
                }
                else
                {
                    // Example: getDegPhi 130 gives 130 / 90 = 1.44, rounded to 1, so 90; 320 gives
                    // 3.56, rounded to 4, so 360, which the next line turns into 0.
                    azimuth_ = (Math.round(orig_gdzie_loc.getDegPhi()/90.0))*90;
                    if(azimuth_>315) azimuth_=0;

                    // Azimuth 0 or 180 takes tilt from the uphill part, 90 or 270 from the right
                    // part, each divided by the normal part. Example: gora__max 0.5 and uklad
                    // 0.866 give atan(0.577) = 0.524 rad, which is converted below to 30 degrees.
                    if(azimuth_<45 || (azimuth_>135 && azimuth_<225))
                    {
                        nachylenie = Math.atan(Math.abs(gora__max/uklad));
                    }
                    else
                    {
                        nachylenie = Math.atan(Math.abs(wschod/uklad));
                    }
                    nachylenie = (180.0*nachylenie)/Math.PI;
                }
            }
            
            // Roofs with fewer than three vertices are skipped after the angle work but before
            // anything is appended, so minmaxUpHo gets no entry for them.
            if(roofPolygons.get(roofId).size()<3) continue;
            
            PanelShape shape = new PanelShape(polygonInPanelCoords, nachylenie, new vector3D(1.5f,0.0f,0.0f), new vector3D(0.0f,1.0f,0.0f), frameVects.get(roofId).rightHorizontal, frameVects.get(roofId).uphill, frameVects.get(roofId).normal);
            shape.rotatecw(azimuth_);   //obrot cw
            
            TriangulateGLUT triangulation = new TriangulateGLUT(roofPolygons.get(roofId));
            ArrayList<ArrayList<vector3D>> polygonTriangles = triangulation.getTrianglesVectors();  //triangulacja wynikajaca z ksztaltu dachu
            
            int Hsteps_=0;
            int Usteps_=0;
            float[] minmaxpoints = getRectangleForPanelsPlacement(roofPolygons.get(roofId),shape.hStep,shape.uStep);
            minmaxUpHo.add(minmaxpoints);
            
            // Counts are truncated, and the loops run from 0 to the count inclusive. Example: a
            // 7.6 wide range with |shape.hStep| = 1.5 gives 5, so six columns.
            Hsteps_ = (int)((minmaxpoints[1]-minmaxpoints[0])/((shape.hStep).absoluteValue()));
            Usteps_ = (int)((minmaxpoints[3]-minmaxpoints[2])/((shape.uStep).absoluteValue()));
            
            double dd = ABCDs.get(roofId)[3];
            vector3D roofNormal =  new vector3D((float)ABCDs.get(roofId)[0],(float)ABCDs.get(roofId)[1],(float)ABCDs.get(roofId)[2]);
            float roofNormalLength = roofNormal.absoluteValue();
            // The start point is the rectangle minimum along each step direction plus the frame
            // normal times -d/|n|. Example: a = 0, b = 0, c = 1, d = -3 adds the normal times 3.
            vector3D offset = shape.hStep.normuj().mult(minmaxpoints[0]).sum(shape.uStep.normuj().mult(minmaxpoints[2]));
            offset = offset.sum(frameVects.get(roofId).normal.mult((float)(dd*(-1.0))/roofNormalLength));

            for(int i=0;i<=Usteps_; i++)   //---------------------- Rzedy (U)
            {
                for(int ii=0; ii<=Hsteps_; ii++) //---------------- Kolumny (H)
                {
                    offset.sum(shape.hStep.mult(ii)).sum(shape.uStep.mult(i));
                    ArrayList<vector3D> polygon_ = stampPanel(offset.sum(shape.hStep.mult(ii)).sum(shape.uStep.mult(i)),shape.baseOnRoof);
                    // The fit test stamps shape.baseOnRoof, but the stored panel is stamped from
                    // shape.polygonOnRoof at the same point.
                    if(fitOnePanel(polygon_,polygonTriangles,forbiddenPolygonsTriangles.get(roofId),forbiddenPolygons.get(roofId),roofPolygons.get(roofId)))
                    {
                        // The accepted panel's plane is the roof plane moved 0.1 toward +z, and
                        // its polygon is shifted 0.10 along the same normal so both agree.
                        double[] newABCDs = getPanelAbcdset(roofId, 0.1);
                        panelsABCDs.add(newABCDs);
                        ArrayList<vector3D> polygonForPanelOnRoof = uplift(stampPanel(offset.sum(shape.hStep.mult(ii)).sum(shape.uStep.mult(i)),shape.polygonOnRoof),newABCDs,0.10f);
                        panelsGlobalCoords.add(polygonForPanelOnRoof);
                    }
                }
            }
        }
        return panelsGlobalCoords;
    }
    
    
    /**
     * Roof roofId's plane moved panelHeightAboveRoof toward the side where z grows, through
     * upliftABCD.
     */
    private double[] getPanelAbcdset(int roofId, double panelHeightAboveRoof)
    {
        double[] newABCDs = upliftABCD(ABCDs.get(roofId), panelHeightAboveRoof);
        return newABCDs;
    }
    
    /**
     * Moves the plane along its normal by changing only d, by |n|*distance, with the sign chosen
     * from c so the plane moves toward +z. Example: a = 0, b = 0, c = 1, d = -3 (z = 3) with
     * distance 0.1 makes d = -3.1, so z = 3.1. The same plane written c = -1, d = 3 becomes d =
     * 3.1, again z = 3.1. With c = 0 the else branch moves it against (a, b).
     */
    double[] upliftABCD(double[] abcd, double distance)
    {
        double[] uplifted = new double[4];
        double a = abcd[0];
        double b = abcd[1];
        double c = abcd[2];
        double d = abcd[3];
        
        if(c>0.0)
        {
            uplifted[0] = a;
            uplifted[1] = b;
            uplifted[2] = c;
            uplifted[3] = d - Math.sqrt(a*a+b*b+c*c)*distance;
        }
        else
        {
            uplifted[0] = a;
            uplifted[1] = b;
            uplifted[2] = c;
            uplifted[3] = d + Math.sqrt(a*a+b*b+c*c)*distance;
        }
        return uplifted;
    }
    
    
    /**
     * Moves every vertex by dist__ times the normuj of (a, b, c). The vector is flipped when c < 0
     * so its z part is not negative; with c = 0 it is used as given.
     */
    ArrayList<vector3D> uplift(List<vector3D> polygon, double[] ABCDs, float dist__)
    {
        ArrayList<vector3D> polygon_ = new ArrayList<vector3D>();
        Double aa = new Double(ABCDs[0]);
        Double bb = new Double(ABCDs[1]);
        Double cc = new Double(ABCDs[2]);
        vector3D normvect = new vector3D(aa.floatValue(),bb.floatValue(),cc.floatValue()).normuj();
        vector3D plus = cc<0.0 ? normvect.mult(-1.0f) : normvect;
        plus = plus.mult(dist__);
        for(int p=0; p<polygon.size(); p++)
        {
            polygon_.add(polygon.get(p).sum(plus));
        }
        return polygon_;
    }
    
    
    /**
     * Bounds of a polygon along roof index's rightHorizontal and uphill axes, as {hMin, hMax,
     * uMin, uMax}. An empty polygon returns the starting values, with min Float.MAX_VALUE above
     * max -Float.MAX_VALUE.
     */
    private float[] getMaxUphillHorizontal(List<vector3D> polygon, int index)
    {
        float hor_max__ = -Float.MAX_VALUE;
        float hor_min__ = Float.MAX_VALUE;
        float upp_min__ = Float.MAX_VALUE;
        float upp_max__ = -Float.MAX_VALUE;

        for(int p=0; p<polygon.size(); p++)
        {
            float horizontal_V = polygon.get(p).scalarProduct(frameVects.get(index).rightHorizontal);
            float uphill_V = polygon.get(p).scalarProduct(frameVects.get(index).uphill);

            if(horizontal_V<hor_min__) hor_min__ = horizontal_V;
            if(horizontal_V>hor_max__) hor_max__ = horizontal_V;
            if(uphill_V<upp_min__) upp_min__ = uphill_V;
            if(uphill_V>upp_max__) upp_max__ = uphill_V;
        }
        return new float[]{hor_min__,hor_max__,upp_min__,upp_max__};
    }
    
    
    /**
     * Same bounds along the normuj of each given step; callers divide each range by that step's
     * length to get step counts. Example: projections spanning 0 to 4 along hStep with |hStep| = 2
     * give 2, so columns 0, 1 and 2.
     */
    private float[] getRectangleForPanelsPlacement(List<vector3D> polygon,vector3D hStep, vector3D uStep)
    {
        float hor_max__ = -Float.MAX_VALUE;
        float hor_min__ = Float.MAX_VALUE;
        float upp_min__ = Float.MAX_VALUE;
        float upp_max__ = -Float.MAX_VALUE;
        
        hStep = hStep.normuj();
        uStep = uStep.normuj();
        
        for(int p=0; p<polygon.size(); p++)
        {
            float horizontal_V = polygon.get(p).scalarProduct(hStep);
            float uphill_V = polygon.get(p).scalarProduct(uStep);

            if(horizontal_V<hor_min__) hor_min__ = horizontal_V;
            if(horizontal_V>hor_max__) hor_max__ = horizontal_V;
            if(uphill_V<upp_min__) upp_min__ = uphill_V;
            if(uphill_V>upp_max__) upp_max__ = uphill_V;
        }
        return new float[]{hor_min__,hor_max__,upp_min__,upp_max__};
    }
        
    /**
     * Returns the stored list itself, so a caller's changes show up here; it holds the winning
     * shift's panels for every placed roof.
     */
    List<ArrayList<vector3D>> getPanesPolygons()
    {
        return this.panelsArray;
    }

    /**
     * One fitted plane per panel, in getPanesPolygons order.
     */
    List<double[]> getPanesAbcdCoefficients()
    {
        return this.panelsABCDs;
    }
    
    /**
     * Vectors built from the fitted panel planes' (a, b, c), in panel order.
     */
    List<vector3D> getPanelsPointingVects()
    {
        return this.panelsPointingVects;
    }
    
    /**
     * Per placed roof, the global panel indexes it owns; skipped roofs have no entry.
     */
    List<ArrayList<Integer>> getPanelPolygonsIndexesOrRoofs()
    {
        return this.panelPolygonsIndexesOrRoofs;
    }
    
    /**
     * Maps each global panel index to the roof it was placed on.
     */
    HashMap<Integer,Integer> getPanelIndexRoofIndex()
    {
        return this.panelIndexRoofIndex;
    }
    
    /**
     * Maps each index in getStripesPolygons to its roof.
     */
    HashMap<Integer,Integer> getStripeIndexRoofIndex()
    {
        return this.stripeIndexRoofIndex;
    }
    
    /**
     * Stripe outlines built from panel side chains; null when no roof was placed.
     */
    List<ArrayList<vector3D>> getStripesPolygons()
    {
        return this.stripesArray;
    }
    
    /**
     * One fitted plane per stripe, in stripe order.
     */
    List<double[]> getStripesAbcdCoefficients()
    {
        return this.stripesABCDs;
    }
    
    /**
     * Vectors built from the stripe planes' (a, b, c), in stripe order.
     */
    List<vector3D> getStripesPointingVects()
    {
        return this.stripesPointingVects;
    }
    
    /**
     * Per placed roof, the stripe indexes it owns.
     */
    List<ArrayList<Integer>> getStripesPolygonsIndexesOrRoofs()
    {
        return this.stripesPolygonsIndexesOrRoofs;
    }
    
    /**
     * True only when every vertex passes insideTriangle for this one triangle; an empty polygon
     * returns true.
     */
    private boolean panelInsideTriangle(List<vector3D> panelPolygon, List<vector3D> oneTriangle)
    {
        for(int p=0; p<panelPolygon.size(); p++)
        {
            if(!insideTriangle(panelPolygon.get(p),oneTriangle))
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Barycentric test relative to tri[1]: u weights tri[0] - tri[1] and v weights tri[2] -
     * tri[1], and P is inside when u, v and 1 - u - v are all at least 0, so edges count as
     * inside. In 3D the dot products give the coordinates of P's projection onto the triangle's
     * plane, so height off the plane is ignored. A zero denominator yields infinity or NaN, which
     * fails the test.
     */
    private boolean 
    insideTriangle(vector3D P, List<vector3D> tri)
    {
        vector3D
        v0 = tri.get(0).subtract(tri.get(1)), 
        v1 = tri.get(2).subtract(tri.get(1)),  
        v2 = P.subtract(tri.get(1));
        float dot00 = v0.scalarProduct(v0);
        float dot01 = v0.scalarProduct(v1);
        float dot02 = v0.scalarProduct(v2);
        float dot11 = v1.scalarProduct(v1);
        float dot12 = v1.scalarProduct(v2);
        float invDenom = dot00 * dot11 - dot01 * dot01;
        // Example: tri (1,0,0), (0,0,0), (0,1,0) and P = (0.25, 0.25, 0) give dot00 = dot11 = 1,
        // dot01 = 0, dot02 = dot12 = 0.25. So u = v = 0.25 and 1 - u - v = 0.5: inside.
        float u = (dot11 * dot02 - dot01 * dot12) / invDenom;
        float v = (dot00 * dot12 - dot01 * dot02) / invDenom;
        if( (1 - u - v) >= 0 && u >= 0 && v >= 0 ) return true;
        else return false;
    }
    
    /**
     * Main placement. Per roof it derives azimuth and tilt from roofPointingVects and builds a
     * rotated PanelShape. It then scans the grid row by row for several start shifts along uStep.
     * Each row's runs of fitting panels are re-centred and turned into panels and stripes. The
     * shift with the most panel polygons is kept, and its panels, stripes, planes and index maps
     * are appended.
     */
    private ArrayList<ArrayList<vector3D>> 
    makePanelsArrayStripesShift(List<ArrayList<vector3D>> roofPolygons, List<vector3D> polygonInPanelCoords, 
                                vector3D hStep, vector3D uStep, boolean optimization, List<vector3D> roofPointingVects)
    {
        // Panel outputs and index maps are reset so their positions line up with the
        // panelsGlobalCoords built here.
        panelsABCDs.clear();
        panelsPointingVects.clear();

        ArrayList<ArrayList<vector3D>> panelsGlobalCoords = new ArrayList<ArrayList<vector3D>>();
        ArrayList<ArrayList<vector3D>> stripes_ = new ArrayList<ArrayList<vector3D>>();
        
        panelPolygonsIndexesOrRoofs.clear();
        stripesPolygonsIndexesOrRoofs.clear();
        panelIndexRoofIndex.clear();
        stripeIndexRoofIndex.clear();
        
        for(int roofId=0; roofId<roofPolygons.size(); roofId++)    //dla wszystkich dachow
        {
            // roofPointingVects must have an entry for every roof index.
            vector3D roofMeanPointingVect = roofPointingVects.get(roofId);
            
            double azimuth_ = 0.0; 
            double nachylenie = 0.0;
            if(optimization)
            {
                // Components of the roof pointing vector in the roof frame, with the uphill part
                // negated, stored as (negated uphill, right, normal).
                float wschod = roofMeanPointingVect.scalarProduct(frameVects.get(roofId).rightHorizontal);
                float gora__max = roofMeanPointingVect.scalarProduct(frameVects.get(roofId).uphill)*(-1.0f);
                float normalowy = roofMeanPointingVect.scalarProduct(frameVects.get(roofId).normal);
                
                vector3D roofMeanPointingVectLocal = new vector3D(gora__max,wschod,normalowy);

                vector3D panelPointingDirection = new vector3D(ABCDs.get(roofId)[0],ABCDs.get(roofId)[1],ABCDs.get(roofId)[2]);
                // Near-flat roofs keep the unrounded getDegPhi as azimuth and take tilt =
                // acos(|normal part| / length). Example: a local vector (0.5, 0, 0.866) of length
                // 1 gives acos(0.866) = 30 degrees.
                if(panelPointingDirection.getDegTheta()<5.0f)
                {
                    azimuth_ = roofMeanPointingVectLocal.getDegPhi();
                    nachylenie = (Math.acos(Math.abs(normalowy/roofMeanPointingVectLocal.absoluteValue())))*180/Math.PI;
                    double a1 = roofMeanPointingVect.getDegPhi();
                    double n1 = (Math.acos(Math.abs(normalowy/roofMeanPointingVectLocal.absoluteValue())))*180/Math.PI;
                    a1 = Math.round(a1);
                    n1 = Math.round(n1);
                }
                else
                {
                    // Same snapping as in makePanelsArray. Example: getDegPhi 200 gives 2.22,
                    // rounded to 2, so 180, which takes tilt from the uphill part below.
                    azimuth_ = Math.round(roofMeanPointingVectLocal.getDegPhi()/90.0) * 90;
                    if(azimuth_>315) azimuth_=0;
                    
                    if(azimuth_<45 || (azimuth_>135 && azimuth_<225))
                    {
                        nachylenie = Math.atan(Math.abs(gora__max/normalowy));
                    }
                    else
                    {
                        nachylenie = Math.atan(Math.abs(wschod/normalowy));
                    }
                    nachylenie = (180.0*nachylenie)/Math.PI;
                    Math.round(azimuth_);
                    Math.round(nachylenie);
                }
            }
            
            // Roofs with fewer than three vertices add nothing to any output list or map.
            if(roofPolygons.get(roofId).size()<3) continue;
            
            PanelShape shape = new PanelShape(polygonInPanelCoords, nachylenie, hStep, uStep, frameVects.get(roofId).rightHorizontal, frameVects.get(roofId).uphill, frameVects.get(roofId).normal);
            shape.rotatecw(azimuth_);   //obrot cw
            
            TriangulateGLUT triangulation = new TriangulateGLUT(roofPolygons.get(roofId));
            ArrayList<ArrayList<vector3D>> polygonTriangles = triangulation.getTrianglesVectors();  //triangulacja wynikajaca z ksztaltu dachu
            
            float[] minmaxpoints = getRectangleForPanelsPlacement(roofPolygons.get(roofId),shape.hStep,shape.uStep);
            minmaxUpHo.add(minmaxpoints);
            
            // Counts stay fractional. The column loop runs while ii <= Hsteps_, and
            // Math.floor(Hsteps_) marks the last column. Example: Hsteps_ 4.3 gives columns 0 to
            // 4, and column 4 is the last.
            float Hsteps_ = (minmaxpoints[1]-minmaxpoints[0])/((shape.hStep).absoluteValue());
            float Usteps_ = (minmaxpoints[3]-minmaxpoints[2])/((shape.uStep).absoluteValue());
            
            double dd = ABCDs.get(roofId)[3];
            vector3D roofNormal =  new vector3D((float)ABCDs.get(roofId)[0],(float)ABCDs.get(roofId)[1],(float)ABCDs.get(roofId)[2]);
            float roofNormalLength = roofNormal.absoluteValue();
            
            // One entry per start shift in each of these lists, kept in step so the winning index
            // selects matching panels, planes, vectors and stripes.
            List<ArrayList<ArrayList<vector3D>>> roofContainingPanels_arrays_for_various_Hstarts = new ArrayList<ArrayList<ArrayList<vector3D>>>();
            List<ArrayList<double[]>> roofContainingPanels_arrays_for_various_Hstarts_ABCDs = new ArrayList<ArrayList<double[]>>();
            List<ArrayList<vector3D>> roofContainingPanels_arrays_for_various_Hstarts_POINTING = new ArrayList<ArrayList<vector3D>>();
            
            List<List<ArrayList<vector3D>>> roofContainingStripes_arrays_for_various_Hstarts = new ArrayList<List<ArrayList<vector3D>>>();
            List<List<double[]>> roofContainingStripes_arrays_for_various_Hstarts_ABCDs = new ArrayList<List<double[]>>();
            List<List<vector3D>> roofContainingStripes_arrays_for_various_Hstarts_POINTING = new ArrayList<List<vector3D>>();
            
            // The start is the rectangle minimum along each step direction plus the frame normal
            // times -d/|n|, then moved along uStep by the shape's halfpaelBaseYshift.
            vector3D offset = shape.hStep.normuj().mult(minmaxpoints[0]).sum(shape.uStep.normuj().mult(minmaxpoints[2]));
            offset = offset.sum(frameVects.get(roofId).normal.mult((float)(dd*(-1.0))/roofNormalLength));
            offset = offset.sum(shape.uStep.normuj().mult(shape.halfpaelBaseYshift));
            
            // try several starting shifts along uStep and keep the one placing the most panels
            for(float shiftInsideCol = 0.0f; shiftInsideCol < 1.0f; shiftInsideCol += 0.1)
            {
                // Each pass moves the whole grid by shiftInsideCol times uStep; the float counter
                // takes 0, 0.1, and so on up to about 0.9.
                vector3D shiftedOffset = offset.sum(shape.uStep.mult(shiftInsideCol));

                ArrayList<ArrayList<vector3D>> roofContainingPanels_forOneHshift = new ArrayList<ArrayList<vector3D>>();
                ArrayList<double[]> roofContainingPanels_forOneHshift_ABCDs = new ArrayList<double[]>();
                ArrayList<vector3D> roofContainingPanels_forOneHshift_POINTING = new ArrayList<vector3D>();
                
                List<ArrayList<vector3D>> roofContainingStripes_forOneHshift = new ArrayList<ArrayList<vector3D>>();
                List<double[]> roofContainingStripes_forOneHshift_ABCDs = new ArrayList<double[]>();
                List<vector3D> roofContainingStripes_forOneHshift_POINTING = new ArrayList<vector3D>();

                // idx counts consecutive fitting columns and idx_saved consecutive misfits. A fit
                // after a misfit opens a panel run; a misfit after a fit closes the run at the
                // previous column. Example: fits N, Y, Y, N, Y over columns 0 to 4 give runs (1,
                // 2) and (4, 4).
                for(int i=0;i<=Usteps_; i++)   //----------------------------------- co jeden rzad
                {
                    List<vector3D> rowOfPanels_RowStartsAt = new ArrayList<vector3D>();
                    List<vector3D> rowOfPanels_RowEndsAt = new ArrayList<vector3D>();
                    
                    int idx = 0;
                    int idx_saved = 0;
                    List<vector3D> stripe_RowStartsAt = new ArrayList<vector3D>();
                    List<vector3D> stripe_RowEndsAt = new ArrayList<vector3D>();
                    for(int ii=0; ii<=Hsteps_; ii++) 
                    {
                        vector3D panelRefPoint = shiftedOffset.sum(shape.hStep.mult(ii)).sum(shape.uStep.mult(i));
                        ArrayList<vector3D> recognitionPanel = stampPanel(shiftedOffset.sum(shape.hStep.mult(ii)).sum(shape.uStep.mult(i)),shape.baseOnRoof);
                        if(fitOnePanel(recognitionPanel,polygonTriangles,forbiddenPolygonsTriangles.get(roofId),forbiddenPolygons.get(roofId),roofPolygons.get(roofId)))
                        {
                            if(idx<=0)
                                rowOfPanels_RowStartsAt.add(shiftedOffset.sum(shape.hStep.mult(ii)).sum(shape.uStep.mult(i)));
                            if(idx_saved>0)
                                stripe_RowEndsAt.add(shiftedOffset.sum(shape.hStep.mult(ii-1)).sum(shape.uStep.mult(i)));
                            
                            // At the last column an open run is closed at itself, so a run
                            // reaching the rectangle's edge still gets an end.
                            if(ii>=Math.floor(Hsteps_))        //2---- - jesli to ostatni panel w rzedzie
                            {
                                rowOfPanels_RowEndsAt.add(shiftedOffset.sum(shape.hStep.mult(ii)).sum(shape.uStep.mult(i)));
                            }
                            idx++;
                            idx_saved = 0;
                        }
                        else
                        {
                            if(idx>0) rowOfPanels_RowEndsAt.add(shiftedOffset.sum(shape.hStep.mult(ii-1)).sum(shape.uStep.mult(i)));
                            if(idx_saved<=0)
                                stripe_RowStartsAt.add(shiftedOffset.sum(shape.hStep.mult(ii)).sum(shape.uStep.mult(i)));
                            if(ii>=Math.floor(Hsteps_)) 
                                stripe_RowEndsAt.add(shiftedOffset.sum(shape.hStep.mult(ii)).sum(shape.uStep.mult(i)));
                            idx_saved ++;   
                            idx=0;
                        }
                    }
                    // Each run from rowOfPanels_RowStartsAt and rowOfPanels_RowEndsAt is
                    // re-centred there and comes back as panel polygons plus at most one stripe.
                    RowInTwoForms form2 = makePanelsStripesForOneRow(shape, rowOfPanels_RowStartsAt, rowOfPanels_RowEndsAt,
                                                        stripe_RowStartsAt, stripe_RowEndsAt, i, roofId, polygonTriangles,
                                                        forbiddenPolygonsTriangles.get(roofId),forbiddenPolygons.get(roofId),roofPolygons.get(roofId));
                    List<ArrayList<vector3D>> panelRows = form2.rowOfPanels;
                    List<ArrayList<vector3D>> stripeRows = form2.rowOfStripes;
                    
                    //WYNIKI DLA CALEGO RZEDU: zawieraja panele i paski lecace w prawo do granic dachu
                    if(panelRows.size()>0)
                    {
                        for(int k=0; k<panelRows.size(); k++)
                        {
                            // The plane is fitted through one panel polygon's vertices, so
                            // panelsABCDs ends up holding one plane per panel.
                            double[] ABCDs = fitABCDcoefficientsForEntirePanelsRow(panelRows.get(k));
                            roofContainingPanels_forOneHshift_ABCDs.add(ABCDs);
                            roofContainingPanels_forOneHshift_POINTING.add( new vector3D(ABCDs[0],ABCDs[1],ABCDs[2]).normuj() );
                            roofContainingPanels_forOneHshift.add(panelRows.get(k));
                        }
                    }
                    if(stripeRows.size()>0)
                    {
                        for(int k=0; k<stripeRows.size(); k++)
                        {
                            // Each stripe outline gets its own fitted plane and vector, in the
                            // same order as the stripes.
                            double[] ABCDs = fitABCDcoefficientsForEntirePanelsRow(stripeRows.get(k));
                            roofContainingStripes_forOneHshift_ABCDs.add(ABCDs);
                            roofContainingStripes_forOneHshift_POINTING.add( new vector3D(ABCDs[0],ABCDs[1],ABCDs[2]).normuj() );
                            roofContainingStripes_forOneHshift.add(stripeRows.get(k));
                        }
                    }
                }
                roofContainingPanels_arrays_for_various_Hstarts.add(roofContainingPanels_forOneHshift);
                roofContainingPanels_arrays_for_various_Hstarts_ABCDs.add(roofContainingPanels_forOneHshift_ABCDs);
                roofContainingPanels_arrays_for_various_Hstarts_POINTING.add(roofContainingPanels_forOneHshift_POINTING);
                
                roofContainingStripes_arrays_for_various_Hstarts.add(roofContainingStripes_forOneHshift);
                roofContainingStripes_arrays_for_various_Hstarts_ABCDs.add(roofContainingStripes_forOneHshift_ABCDs);
                roofContainingStripes_arrays_for_various_Hstarts_POINTING.add(roofContainingStripes_forOneHshift_POINTING);

            }
            // Strict < keeps the earliest shift on ties, and index 0 when no shift places a panel.
            int index_of_largest_array = 0;
            int largest_array_size = 0;
            for(int it=0; it < roofContainingPanels_arrays_for_various_Hstarts.size(); it++)
            {
                if(largest_array_size < roofContainingPanels_arrays_for_various_Hstarts.get(it).size())
                {
                    largest_array_size = roofContainingPanels_arrays_for_various_Hstarts.get(it).size();
                    index_of_largest_array = it;
                }
            }
            panelsABCDs.addAll(roofContainingPanels_arrays_for_various_Hstarts_ABCDs.get(index_of_largest_array));
            
            // Indexes continue across roofs, starting at the size before appending. Example: roof
            // 0 gives 3 panels (0 to 2) and roof 1 gives 2, recorded as 3 and 4 for roof 1.
            int addedPanelsIndex = panelsGlobalCoords.size();
            
            panelsPointingVects.addAll(roofContainingPanels_arrays_for_various_Hstarts_POINTING.get(index_of_largest_array));
            
            panelsGlobalCoords.addAll(roofContainingPanels_arrays_for_various_Hstarts.get(index_of_largest_array));
            ArrayList<Integer> indexes_ = new ArrayList<Integer>();
            for(int k=0; k<roofContainingPanels_arrays_for_various_Hstarts_POINTING.get(index_of_largest_array).size(); k++)
            {
                int current_index = (k+addedPanelsIndex);
                indexes_.add(current_index);
                panelIndexRoofIndex.put(current_index,roofId);
            }
            panelPolygonsIndexesOrRoofs.add(indexes_);            
            
            //------------------
            stripesABCDs.addAll(roofContainingStripes_arrays_for_various_Hstarts_ABCDs.get(index_of_largest_array));
            
            // Stripes come from the same winning shift as the panels, not from the shift with the
            // most stripes, and use the same running-index scheme.
            int addedStripesIndex = stripes_.size();
            
            stripesPointingVects.addAll(roofContainingStripes_arrays_for_various_Hstarts_POINTING.get(index_of_largest_array));
            
            stripes_.addAll(roofContainingStripes_arrays_for_various_Hstarts.get(index_of_largest_array));
            ArrayList<Integer> indexes_stripes = new ArrayList<Integer>();
            for(int k=0; k<roofContainingStripes_arrays_for_various_Hstarts_POINTING.get(index_of_largest_array).size(); k++)
            {
                int current_index = (k+addedStripesIndex);
                indexes_stripes.add(current_index);
                stripeIndexRoofIndex.put(current_index,roofId);
            }
            stripesPolygonsIndexesOrRoofs.add(indexes_stripes);
            // Reassigned after each roof to the same growing list.
            stripesArray = stripes_;
        }
        return panelsGlobalCoords;
    }
    
    
    /**
     * For each panel run, tries sideways shifts along hStep and centres on the widest band of
     * shifts that fit the most panels. It then stamps the run at that centre. It builds one stripe
     * from the left side of the first fitting panel and the right side of the last panel in that
     * first unbroken stretch. Fitting panels go into rowOfPanels lifted 0.10 along the roof normal
     * from ABCDs.
     */
    private RowInTwoForms makePanelsStripesForOneRow(PanelShape shape, List<vector3D> rowOfPanels_RowStartsAt, List<vector3D> rowOfPanels_RowEndsAt,
    List<vector3D> stripe_RowStartsAt, List<vector3D> stripe_RowEndsAt, int L_or_R_plus_indexOfRow, int roofId, List<ArrayList<vector3D>> polygonTriangles,
    List<TriangulateGLUT> ttt, List<ArrayList<vector3D>> forbPolygone, List<vector3D> roofPolygone)
    {
        List<ArrayList<vector3D>> rowOfPanels = new ArrayList<ArrayList<vector3D>>();
        List<ArrayList<vector3D>> rowOfStripes = new ArrayList<ArrayList<vector3D>>();
        
        (shape.hStep).mult(0.1f);
        
        for(int startIndex=0; startIndex<rowOfPanels_RowStartsAt.size(); startIndex++)
        {
            // Run length in columns is the start-to-end distance over |hStep|, plus one, rounded.
            // Example: start and end one step apart give 1 + 1 = 2 panels.
            int HsteppsAmount = Math.round((rowOfPanels_RowEndsAt.get(startIndex).sum(rowOfPanels_RowStartsAt.get(startIndex).mult(-1.0f))).absoluteValue()/(shape.hStep).absoluteValue() + 1);
            
            float leftMostShift = 0.0f;
            float rightMostShift = 0.0f;
            int howManyFitThisWay = 0;
            
            List<Integer> howManyFits = new ArrayList<Integer>();
            List<Float> shifts___ = new ArrayList<Float>();
            
            double[] ABCDs_ = ABCDs.get(roofId);

                // Shifts run from -0.9 to about 0.9 of hStep in 0.1 float steps; each records how
                // many of the run's panels fit there.
                for(float shift=-0.9f; shift<=0.9f; shift+=0.1f)
                {
                    howManyFitThisWay = 0;
                    vector3D stripe_according_to_shift = rowOfPanels_RowStartsAt.get(startIndex).sum(shape.hStep.mult(shift));
                    for(int h_=0; h_<HsteppsAmount; h_++)  //--------------------------------------- Hstep WSZYSTKIE KOLUMNY
                    {
                        List<vector3D> polygon_ = stampPanel(stripe_according_to_shift.sum(shape.hStep.mult(h_)),shape.baseOnRoof);
                        if(fitOnePanel(polygon_,polygonTriangles,ttt,forbPolygone,roofPolygone))
                        {
                           howManyFitThisWay++;
                        }
                    }
                    howManyFits.add(howManyFitThisWay);
                    shifts___.add(shift);                    
                }
            int best = 0;
            for(int t=0; t<howManyFits.size(); t++)
            {
                if(best<howManyFits.get(t))
                    best=howManyFits.get(t);
            }
            float minsh = 0;
            float maxsh = 0;
            int len = 0;
            int longestLenShiftsMax = 0;
            // Finds the longest stretch of consecutive shifts scoring best; a stretch closes on a
            // lower score or at the last shift, and strict < keeps the first of equal stretches.
            // Example: scores 1, 2, 2, 2, 1 at -0.9 to -0.5 give the stretch -0.8 to -0.6, centre
            // -0.7. If no shift fits any panel, the whole range is one stretch and the centre is
            // about 0.
            for(int t=0; t<howManyFits.size(); t++)
            {
                if(howManyFits.get(t)==best)
                {
                    if(len==0)
                    {
                        minsh = shifts___.get(t);
                        maxsh = shifts___.get(t);
                    }
                    else
                        maxsh = shifts___.get(t);
                    len++;
                }
                if(howManyFits.get(t)<best || t==howManyFits.size()-1)
                {
                    if(longestLenShiftsMax<len)
                    {
                        longestLenShiftsMax = len;
                        leftMostShift = minsh;
                        rightMostShift = maxsh;                                        
                    }

                    len=0;
                }

            }
            float centreShiftOFshiftsProduceMostPanels = (leftMostShift+rightMostShift)/2.0f;
            ArrayList<vector3D> stripe_ = new ArrayList<vector3D>();
            // Becomes positive once the stripe has its left side, marking that a fitting stretch
            // has started.
            int firstFirst_ = 0;
            
            for(int h__=0; h__<HsteppsAmount; h__++)  //--------------------------------------- Hstep WSZYSTKIE KOLUMNY
            {
                vector3D originalPoin = rowOfPanels_RowStartsAt.get(startIndex).sum(shape.hStep.mult(centreShiftOFshiftsProduceMostPanels));
                List<vector3D> polygon_ = stampPanel(originalPoin.sum(shape.hStep.mult(h__)),shape.baseOnRoof);
                if(fitOnePanel(polygon_,polygonTriangles,ttt,forbPolygone,roofPolygone))
                {
                    // Every fitting panel is stored until the loop breaks.
                    rowOfPanels.add(uplift(stampPanel(originalPoin.sum(shape.hStep.mult(h__)),shape.polygonOnRoof),ABCDs_,0.10f));
                    if(firstFirst_<=0)
                    {
                        stripe_.addAll(takePanelSides(uplift(stampPanel(originalPoin.sum(shape.hStep.mult(h__)),shape.polygonOnRoof),ABCDs_,0.10f), shape, true));//left
                        firstFirst_++;
                    }

                    // The last column adds the right side and ends the stripe.
                    if(h__==HsteppsAmount-1)
                    {
                        stripe_.addAll(takePanelSides(uplift(stampPanel(originalPoin.sum(shape.hStep.mult(h__)),shape.polygonOnRoof),ABCDs_,0.10f), shape, false));//right
                        break;    //end of row
                    }
                }
                else
                {
                    // A misfit after the first fit closes the stripe with the previous panel's
                    // right side, and later panels of the run are not tried. A misfit before any
                    // fit just moves on.
                    if(firstFirst_>0)  //reverse back and take only right side
                    {
                        stripe_.addAll(takePanelSides(uplift(stampPanel(originalPoin.sum(shape.hStep.mult(h__-1)),shape.polygonOnRoof),ABCDs_,0.10f), shape, false));//right
                        break;
                    }
                }
            }
            // A run with no fitting panel at the centre shift yields no stripe.
            if(stripe_.size()>0) 
            {
                rowOfStripes.add(stripe_);
            }
        }
        RowInTwoForms form2 = new RowInTwoForms();
        form2.rowOfPanels = rowOfPanels;
        form2.rowOfStripes = rowOfStripes;
        return form2;
    }
    
    
    /**
     * Returns one side chain of a panel polygon. It finds the two edges lying along hStep at the
     * lowest and highest uStep positions, splits the vertices between them into two chains, and
     * returns the chain with the smaller mean hStep projection when leftSide is true, otherwise
     * the other.
     */
    ArrayList<vector3D> takePanelSides(ArrayList<vector3D> poly, PanelShape shape, boolean leftSide)
    {
        int[] startingSides = new int[2];
        startingSides[1] = -1;
        int side_amount = 0;
        float polygon_h_step_amount = shape.uStep.absoluteValue();
        vector3D h_step_normuj = shape.uStep.normuj();
        float minimum_value_at_h_axis = Float.MAX_VALUE;
        float maximum_value_at_h_axis = -Float.MAX_VALUE;
        for(int t=0; t<poly.size(); t++)  //zakres wierzcholkow wzdluz uStep
        {
            if(poly.get(t).scalarProduct(h_step_normuj)>maximum_value_at_h_axis)
            {
                maximum_value_at_h_axis = poly.get(t).scalarProduct(h_step_normuj);
            }
            if(poly.get(t).scalarProduct(h_step_normuj)<minimum_value_at_h_axis)
            {
                minimum_value_at_h_axis = poly.get(t).scalarProduct(h_step_normuj);
            }
        }
        // An edge qualifies when its start vertex lies within 0.001*|uStep| of either uStep
        // extreme and the edge moves under 0.001*|hStep| along uStep; the index of its end vertex
        // is stored. startingSides has two slots, so a third qualifying edge throws
        // ArrayIndexOutOfBoundsException. With only one, startingSides[1] stays -1 and every
        // vertex lands in the first chain.
        for(int t=0; t<poly.size(); t++)  //POMOCNICZE: szukaj rownolegle do hstep 2 bokow
        {
            int ii_plus_one = (t+1)%poly.size();
            double distanc_btw_adjacent_points = poly.get(t).scalarProduct(h_step_normuj);
            double side_lookup_tolerance = polygon_h_step_amount*0.001;
            float imprecision_coe4_side_lookup = 0.001f;
            if(distanc_btw_adjacent_points>maximum_value_at_h_axis-side_lookup_tolerance ||
            poly.get(t).scalarProduct(h_step_normuj)<minimum_value_at_h_axis+side_lookup_tolerance)  //tolerancja
            {
                vector3D diff_frm_start_to_end = poly.get(ii_plus_one).sum(poly.get(t).mult(-1.0f));
                float gdzie_end_in_h_scale = diff_frm_start_to_end.scalarProduct(h_step_normuj);
                if(Math.abs(gdzie_end_in_h_scale)<shape.hStep.absoluteValue()*imprecision_coe4_side_lookup)
                {
                    {
                        startingSides[side_amount] = ii_plus_one;
                        side_amount++;
                    }
                }
            }
        }

        List<List<vector3D>> singleSide = new ArrayList<List<vector3D>>();
        singleSide.add(new ArrayList<vector3D>());
        singleSide.add(new ArrayList<vector3D>());
        int iii=0;
        // Walks the polygon from the first stored vertex and switches to the second chain at the
        // second one. Example: rectangle 0 = (0,0), 1 = (w,0), 2 = (w,h), 3 = (0,h) with uStep
        // along y stores {1, 3}, giving chains {1, 2} at x = w and {3, 0} at x = 0.
        for(int q=0; q<poly.size(); q++)
        {
            if((startingSides[0]+q)%poly.size()==startingSides[1]) iii=1;
            singleSide.get(iii).add(poly.get( (startingSides[0]+q)%(poly.size())));
        }
        
        float leftAverageHvalue = 0.0f;
        for(int it=0; it<singleSide.get(0).size(); it++)
        {
            leftAverageHvalue += singleSide.get(0).get(it).scalarProduct(shape.hStep);
        }
        leftAverageHvalue /= (float)singleSide.get(0).size();
        float rightAverageHvalue = 0.0f;
        for(int it=0; it<singleSide.get(1).size(); it++)
        {
            rightAverageHvalue += singleSide.get(1).get(it).scalarProduct(shape.hStep);
        }
        rightAverageHvalue /= (float)singleSide.get(1).size();
        
        // Compares mean hStep projections of the two chains. In the rectangle example with hStep
        // along +x, chain {3, 0} is returned for leftSide true and {1, 2} otherwise.
        if( (leftAverageHvalue > rightAverageHvalue) ? (!leftSide) : (leftSide)  )
        {
            return (ArrayList<vector3D>)(singleSide.get(0));
        }
        else 
        {
            return (ArrayList<vector3D>)(singleSide.get(1));
        }
        
        
    }
    
    
    /**
     * Returns the plane coefficients PlaneFit gives for the points; callers pass either one panel
     * polygon or one stripe outline.
     */
    double[] fitABCDcoefficientsForEntirePanelsRow(List<vector3D> row_of_panels)
    {
        PlaneFit plf = new PlaneFit(row_of_panels, false);
        vector3D plf_normvect = plf.getRoofPointingVector();
        double[] plf_abcd = plf.getRoofABCDvalues();
        return plf_abcd;
    }
    
    
    /**
     * Accepts a panel only if four checks all pass. Every test point must lie in some roof
     * triangle, and none may lie in a forbidden triangle. No forbidden outline vertex and no roof
     * vertex may lie inside the panel. Test points are the vertices, the centroid, and the points
     * halfway from the centroid to each vertex, so a 4-vertex panel yields 9. Edges count as
     * inside throughout.
     */
    private boolean fitOnePanel( List<vector3D> polygon_, List<ArrayList<vector3D>> polygonTriangles, 
    List<TriangulateGLUT> ttt, List<ArrayList<vector3D>> forbPolygone, List<vector3D> roofPolygone )
    {
        List<vector3D> out_of_triangles = new ArrayList<vector3D>();
        
        vector3D panelCentroid = new vector3D(0.0f,0.0f,0.0f);
        int n_=0;
        for(int q=0; q<polygon_.size(); q++)
        {
            n_++;
            panelCentroid = panelCentroid.sum(polygon_.get(q));
            out_of_triangles.add(polygon_.get(q));//vertices
        }
        panelCentroid = panelCentroid.mult(1.0f/(float)n_);
        out_of_triangles.add(panelCentroid);
        
        for(int q=0; q<polygon_.size(); q++)
        {
            out_of_triangles.add( panelCentroid.sum( ((polygon_.get(q)).sum(panelCentroid.mult(-1.0f))).mult(0.5f) ) );
        }

        // Counts down from the number of test points and reaches 0 only when each point was found
        // in a roof triangle.
        int vectorsOuterOfRoofs = out_of_triangles.size();
        
	for(int i=0; i<out_of_triangles.size(); i++) 
        {
            vector3D panelVertex = out_of_triangles.get(i);

            boolean vectorOutOfThisRoof = true;
            for(int trianglePart=0; trianglePart<polygonTriangles.size(); trianglePart++)
            {
		if( insideTriangle(panelVertex,polygonTriangles.get(trianglePart)) )
                {
                    vectorOutOfThisRoof = false;
                    break;//for oneTriangle
                }
            }

            if(!vectorOutOfThisRoof)
            {
                vectorsOuterOfRoofs--;
            }
        }
        // every test point has to lie on the roof
        boolean outOfAllTriangles = vectorsOuterOfRoofs<=0;
        // Each later check runs only while the panel is still accepted, and stops at the first
        // hit.
        for(int q_index=0; q_index<out_of_triangles.size(); q_index++)
        {
            if(!outOfAllTriangles) break;
            for(int forb_Poly_index=0; forb_Poly_index<ttt.size(); forb_Poly_index++)
            {
                if(!outOfAllTriangles) break;
                for(int trianglePart=0; trianglePart<ttt.get(forb_Poly_index).getTrianglesVectors().size(); trianglePart++)
                {
                    {
                        if(insideTriangle( out_of_triangles.get(q_index), ttt.get(forb_Poly_index).getTrianglesVectors().get(trianglePart) ) )
                        {
                            outOfAllTriangles = false;
                            break;
                        }
                    }
                }
            }
        }
        
        // The panel itself is triangulated so forbidden and roof vertices can be tested against
        // it. This covers forbidden outlines of one or two points, which have no triangulation of
        // their own.
        TriangulateGLUT tgl = new TriangulateGLUT(polygon_);
        List<ArrayList<vector3D>> trians = tgl.getTrianglesVectors();
        for(int forb_Poly_index=0; forb_Poly_index<forbPolygone.size(); forb_Poly_index++)
        {
            if(!outOfAllTriangles) break;
            for(int onePoint=0; onePoint<forbPolygone.get(forb_Poly_index).size(); onePoint++)
            {
                if(!outOfAllTriangles) break;
                for(int trianglePart=0; trianglePart<trians.size(); trianglePart++)
                {
                    if(insideTriangle(forbPolygone.get(forb_Poly_index).get(onePoint),trians.get(trianglePart)))
                    {
                        outOfAllTriangles = false; //not out of forb
                        break;
                    }
                }
            }
        }
        
        // Rejects panels that cover any roof vertex, such as one spanning a notch of a concave
        // roof that the sampled test points can miss.
        for(int onePanelVertexIndex=0; onePanelVertexIndex<roofPolygone.size(); onePanelVertexIndex++)
        {
            if(!outOfAllTriangles) break;
            for(int trianglePart=0; trianglePart<trians.size(); trianglePart++)
            {
                {
                    if(insideTriangle( roofPolygone.get(onePanelVertexIndex), trians.get(trianglePart)))
                    {
                        outOfAllTriangles = false; //roof vertex lies under the panel
                        break;
                    }
                }
            }
        }
        
        return outOfAllTriangles;
    }
    
   /**
     * Inner class
     */
    private class RowInTwoForms
    {
        /**
         * Panel polygons of one row, each lifted above the roof.
         */
        List<ArrayList<vector3D>> rowOfPanels;
        /**
         * Stripe outlines of that row, at most one per panel run.
         */
        List<ArrayList<vector3D>> rowOfStripes; 
    }
    
    /**
     * Inner class
     * Used as memory to store vectors defining rectangular references frame for
     * PV module placement.
     */
    private class RefFrameVectors
    {

        /**
         * Roof normal after normuj, or +z for near-flat roofs.
         */
        vector3D normal;
        /**
         * Direction up the slope, or +y for near-flat roofs.
         */
        vector3D uphill;
        /**
         * Opposite of rightHorizontal; -x for near-flat roofs.
         */
        vector3D leftHorizontal;
        /**
         * From Z x n = (-b, a, 0) after normuj, or +x for near-flat roofs.
         */
        vector3D rightHorizontal;

        RefFrameVectors(vector3D _normal, vector3D _uphill, vector3D _leftHorizontal, vector3D _rightHorizontal)
        {
            this.normal = _normal;
            this.uphill = _uphill;
            this.leftHorizontal = _leftHorizontal;
            this.rightHorizontal = _rightHorizontal;
        }
    }    
    
}
