/*
 * Holds the incidence-angle-modifier (IAM) tables of one panel and answers IAM lookups from them.
 * The constructors split underscore-separated strings into parallel angle and IAM float arrays for
 * an EW and an NS direction, and copy them into the old* arrays as fixed references. getIAMvalue
 * interpolates linearly in the working EW/NS arrays and scales the result by zlegross. The rotate
 * methods rebuild those working arrays from the old* copies for 0, 90, 180 or 270 degrees, but
 * only when variousArrangements is on. The working arrays, index and searchIndex are instance
 * state rewritten by these calls, while getPanelShape and getPanelXYShift parse panelShape anew on
 * each call.
 */
package com.pelrabex;

import java.util.ArrayList;
import java.util.List;

/**
 * it is class for storing and processing IAM data
 */

public class IAM {
    private final float MY_PI = (float)Math.PI;
    private final float deg2rad = (float)(Math.PI/180.0);
    private final float rad2deg = 57.295776F;

    private String panelType;               // panel type, "flatplate" for flat plate panels
    private boolean flatplatetype;          // true for flat plate panels
    private long webid;
    private String manufacturer;            // manufacturer name
    private String tradeelementname;        // trade element name

    private float zlegross;                       // zle gross value
    private float grossArea;                      // gross area
    private String tore;                          // if it is thermal or PV collector

    private boolean variousArrangements;          // variousArrangements
    private int rotationAngle;                    // current rotation angle

    private String standardarrangementname;       // standard arrangement name
    private String variousArrangementsString;     // string for "on" or empty variousArrangements
    private String transversalDIR;                // transversalDIR
    private String longitudalDIR;                 // longitudalDIR

    private String transversalIAMdata;                   // transversal IAM data
    private String longitudalIAMdata;                    // longitudal IAM data

    private float[] EWAngles;                        // angle array for getting value for East - West IAM
    private float[] EWIAMs;                          // IAM  array for values for East - West IAM

    private float[] NSAngles;                        // angle array for getting value for North - South IAM
    private float[] NSIAMs;                          // IAM  array for values for North - South IAM

    /**
     * The four old* arrays are the reference tables set once in the constructors; every rotation
     * rebuilds the working tables from them, so rotations do not accumulate, and calling
     * rotateRight twice gives the same tables as calling it once.
     */
    private float[] oldEWAngles;                        // permanent angle array for getting value for East - West IAM
    private float[] oldEWIAMs;                          // permanent IAM  array for values for East - West IAM

    private float[] oldNSAngles;                        // permanent angle array for getting value for North - South IAM
    private float[] oldNSIAMs;                          // permanent IAM  array for values for North - South IAM

    private int index;

    private String panelShape;

    /**
     * Builds a flat-plate entry from one IAM table used for both directions. flatplatetype is true
     * whatever panelType says, and variousArrangements stays false, so rotateRight, rotateDown,
     * rotateLeft and rotateUp leave this entry unchanged.
     */
    IAM(long webid, String manufacturer, String tradeelementname, String panelType,
        String zlegross, String IAMData,
        String grossArea, String tore, String panelShape) {

        index = 0;
        searchIndex = 0;

        this.panelType = panelType;
        this.variousArrangementsString = "";
        this.transversalDIR = "";
        this.longitudalDIR = "";

        this.webid = webid;
        this.manufacturer = manufacturer;
        this.tradeelementname = tradeelementname;
        this.zlegross = Float.parseFloat(zlegross);
        this.grossArea = Float.parseFloat(grossArea);
        this.tore = tore;
        this.panelShape = panelShape;

        this.standardarrangementname = "";

        variousArrangements = false;
        rotationAngle = 0;

        // The last character is dropped without checking it, so the data must end with a
        // separator; an empty string makes substring throw StringIndexOutOfBoundsException.
        this.transversalIAMdata = new String(IAMData.substring(0, IAMData.length() - 1));   // without last "_"
        this.longitudalIAMdata = new String(IAMData.substring(0, IAMData.length() - 1));

        String a[] = transversalIAMdata.split("_");

        EWAngles = new float[a.length];
        EWIAMs = new float[a.length];
        NSAngles = new float[a.length];
        NSIAMs = new float[a.length];

        oldEWAngles = new float[a.length];
        oldEWIAMs = new float[a.length];
        oldNSAngles = new float[a.length];
        oldNSIAMs = new float[a.length];

        for (index = 0; index < a.length; index++) {
            // Each entry loses its first character and is then split on "m": the part before is
            // the angle and the part after is the IAM, so an entry "x10m0.95" gives angle 10 and
            // IAM 0.95.
            a[index] = a[index].substring(1);
            String c[] = a[index].split("m");
            EWAngles[index] = Float.parseFloat(c[0]);
            EWIAMs[index] = Float.parseFloat(c[1]);
        }

        // Clones give each of the six arrays its own storage, so later element writes in
        // rotateRight, rotateDown or rotateLeft cannot change the reference copies.
        NSAngles = EWAngles.clone();
        NSIAMs = EWIAMs.clone();
        oldEWAngles = EWAngles.clone();
        oldEWIAMs = EWIAMs.clone();
        oldNSAngles = EWAngles.clone();
        oldNSIAMs = EWIAMs.clone();
        flatplatetype = true;
    }

    /**
     * Builds an entry with separate transversal and longitudinal tables; when transversalDIR is
     * "EW" the transversal data fills the EW arrays and the longitudinal data fills NS, and any
     * other value swaps them. variousArrangements is true only for the exact string "on", and
     * flatplatetype only for panelType "flatplate".
     */
    IAM(long webid, String manufacturer, String tradeelementname, String panelType,
        String zlegross, String tIAMData, String lIAMData, String transversalDIR,
        String longitudalDIR, String variousArrangements, String standardarrangementname,
        String grossArea, String tore, String panelShape) {

        index = 0;
        searchIndex = 0;

        this.panelType = panelType;
        this.variousArrangementsString = variousArrangements;
        this.transversalDIR = transversalDIR;
        this.longitudalDIR = longitudalDIR;


        this.webid = webid;
        this.manufacturer = manufacturer;
        this.tradeelementname = tradeelementname;
        this.zlegross = Float.parseFloat(zlegross);
        this.grossArea = Float.parseFloat(grossArea);
        this.tore = tore;
        this.panelShape = panelShape;

        this.standardarrangementname = standardarrangementname;

        this.variousArrangements = this.variousArrangementsString.equals("on");
        // Any transversalDIR other than exactly "EW", including an empty string, takes the else
        // branch.
        this.transversalEW = this.transversalDIR.equals("EW");

        this.transversalIAMdata = new String(tIAMData.substring(0, tIAMData.length() - 1));   // without last "_"
        this.longitudalIAMdata = new String(lIAMData.substring(0, lIAMData.length() - 1));

        if (this.transversalEW) {
            String a[] = transversalIAMdata.split("_");

            EWAngles = new float[a.length];
            EWIAMs = new float[a.length];

            oldEWAngles = new float[a.length];
            oldEWIAMs = new float[a.length];

            for (index = 0; index < a.length; index++) {
                a[index] = a[index].substring(1);
                String c[] = a[index].split("m");
                EWAngles[index] = Float.parseFloat(c[0]);
                EWIAMs[index] = Float.parseFloat(c[1]);
            }

            a = longitudalIAMdata.split("_");

            NSAngles = new float[a.length];
            NSIAMs = new float[a.length];

            oldNSAngles = new float[a.length];
            oldNSIAMs = new float[a.length];

            for (index = 0; index < a.length; index++) {
                a[index] = a[index].substring(1);
                String c[] = a[index].split("m");
                NSAngles[index] = Float.parseFloat(c[0]);
                NSIAMs[index] = Float.parseFloat(c[1]);
            }
        } else {
            String a[] = longitudalIAMdata.split("_");

            EWAngles = new float[a.length];
            EWIAMs = new float[a.length];

            oldEWAngles = new float[a.length];
            oldEWIAMs = new float[a.length];

            for (index = 0; index < a.length; index++) {
                a[index] = a[index].substring(1);
                String c[] = a[index].split("m");
                EWAngles[index] = Float.parseFloat(c[0]);
                EWIAMs[index] = Float.parseFloat(c[1]);
            }

            a = transversalIAMdata.split("_");

            NSAngles = new float[a.length];
            NSIAMs = new float[a.length];

            oldNSAngles = new float[a.length];
            oldNSIAMs = new float[a.length];

            for (index = 0; index < a.length; index++) {
                a[index] = a[index].substring(1);
                String c[] = a[index].split("m");
                NSAngles[index] = Float.parseFloat(c[0]);
                NSIAMs[index] = Float.parseFloat(c[1]);
            }
        }

        // The old* arrays allocated inside the branches are replaced here by clones of the parsed
        // working tables.
        oldEWAngles = EWAngles.clone();
        oldEWIAMs = EWIAMs.clone();
        oldNSAngles = NSAngles.clone();
        oldNSIAMs = NSIAMs.clone();

        this.flatplatetype = this.panelType.equals("flatplate");

    }

    /**
     * Reset to 0 at the start of every lookup loop, so it holds no meaning between calls.
     */
    private int searchIndex;

    /**
     * Finds the first table angle not below the incidence angle and interpolates between it and
     * the previous entry; with angles [0, 50, 90], IAMs [1.0, 0.9, 0.0] and an angle of 70 it
     * gives 0.9 + 20 * (-0.9 / 40) = 0.45. Below the first angle it returns the first IAM, and
     * above the last angle iam stays 0. The angles must be ascending for the search to pick the
     * right pair.
     */
    private float getEWIAMfromCosine(float cosine) {
        float iam = 0.0f;

        // Math.acos returns 0 to 180 degrees, so after subtracting 90 the angle runs from -90 to
        // 90: a cosine of 0 gives 0, and a cosine of 1 gives -90.
        float incidenceAngle = ((float)Math.acos(cosine) * rad2deg) - 90.0f;

        for (searchIndex = 0; searchIndex < EWAngles.length; searchIndex++) {
            if (incidenceAngle <= EWAngles[searchIndex]) {
                if(searchIndex > 0) {
                    iam = EWIAMs[searchIndex - 1] + (incidenceAngle - EWAngles[searchIndex - 1]) * ((EWIAMs[searchIndex] - EWIAMs[searchIndex - 1]) / (EWAngles[searchIndex] - EWAngles[searchIndex - 1]));
                    break;
                } else {
                    iam = EWIAMs[searchIndex];
                    break;
                }
            }
        }

        // The interpolated IAM is weighted by the cosine of the shifted angle, so an angle of 0
        // keeps the full value and 60 halves it.
        return iam * (float)Math.cos(incidenceAngle * deg2rad);
    }

    /**
     * Same lookup and weighting as getEWIAMfromCosine, but against the NS tables.
     */
    private float getNSIAMfromCosine(float cosine) {
        float iam = 0.0f;

        float incidenceAngle = ((float)Math.acos(cosine) * rad2deg) - 90.0f;

        for (searchIndex = 0; searchIndex < NSAngles.length; searchIndex++) {
            if (incidenceAngle <= NSAngles[searchIndex]) {
                if(searchIndex > 0) {
                    iam = NSIAMs[searchIndex - 1] + (incidenceAngle - NSAngles[searchIndex - 1]) * ((NSIAMs[searchIndex] - NSIAMs[searchIndex - 1]) / (NSAngles[searchIndex] - NSAngles[searchIndex - 1]));
                    break;
                } else {
                    iam = NSIAMs[searchIndex];
                    break;
                }
            }
        }

        return iam * (float)Math.cos(incidenceAngle * deg2rad);
    }

    /**
     * Here the angle is not shifted: a cosine of 0.5 gives 60 degrees. Only the EW tables are
     * searched, and the result is weighted by the given cosine itself.
     */
    private float getEWIAMfromCosineFLAT(float cosine) {
        float iam = 0.0f;

        float incidenceAngle = ((float)Math.acos(cosine) * rad2deg);

        for (searchIndex = 0; searchIndex < EWAngles.length; searchIndex++) {
            if (incidenceAngle <= EWAngles[searchIndex]) {
                if(searchIndex > 0) {
                    iam = EWIAMs[searchIndex - 1] + (incidenceAngle - EWAngles[searchIndex - 1]) * ((EWIAMs[searchIndex] - EWIAMs[searchIndex - 1]) / (EWAngles[searchIndex] - EWAngles[searchIndex - 1]));
                    break;
                } else {
                    iam = EWIAMs[searchIndex];
                    break;
                }
            }
        }
        return (iam * cosine);
    }


    /**
     * Non-flat panels multiply the EW and NS factors, each taken from its own cosine; flat panels
     * ignore EWcosine and NScosine and use cosineFORFLATPLATE with the EW table only. For a flat
     * panel built by the second constructor, that table is the transversal one if transversalDIR
     * is "EW" and the longitudinal one otherwise.
     */
    float getIAMvalue(float EWcosine, float NScosine, float cosineFORFLATPLATE) {

        if(!flatplatetype) {
            return (getEWIAMfromCosine(EWcosine) * getNSIAMfromCosine(NScosine)) * zlegross;
        } else {
            return getEWIAMfromCosineFLAT(cosineFORFLATPLATE) * zlegross;
        }

    }

    /**
     * Set only by the second constructor; the flat-plate constructor leaves it false, and after
     * construction only the constructor branch reads it.
     */
    private boolean transversalEW;


    /**
     * EW and NS swap roles at 90 and 270 degrees, so each working array gets the length of the
     * opposite reference table; NS is filled element by element afterwards, and EW is then
     * replaced by a clone.
     */
    private void resize_NS_EW_IAM_tables_for_rotation() {
        EWAngles = null;
        EWIAMs = null;
        NSAngles = null;
        NSIAMs = null;

        EWAngles = new float[oldNSAngles.length];
        EWIAMs = new float[oldNSIAMs.length];
        NSAngles = new float[oldEWAngles.length];
        NSIAMs = new float[oldEWIAMs.length];

    }

    /**
     * At 0 and 180 degrees each direction keeps its own reference length; rotateDown then fills
     * both arrays element by element.
     */
    private void restore_NS_EW_IAM_tables_size() {
        EWAngles = null;
        EWIAMs = null;
        NSAngles = null;
        NSIAMs = null;

        EWAngles = new float[oldEWAngles.length];
        EWIAMs = new float[oldEWIAMs.length];
        NSAngles = new float[oldNSAngles.length];
        NSIAMs = new float[oldNSIAMs.length];
    }

    /**
     * EW takes the NS reference as is, and NS takes the EW reference mirrored: reversed, with each
     * angle negated. Without variousArrangements nothing changes.
     */
    void rotateRight() {

        if(variousArrangements) {

            resize_NS_EW_IAM_tables_for_rotation();

            rotationAngle = 90;

            EWAngles = oldNSAngles.clone();
            EWIAMs = oldNSIAMs.clone();

            for (index = 0; index < oldEWAngles.length; index++) {
                // Reversing while negating keeps the angles ascending as the lookups need: [-30,
                // 0, 60] becomes [-60, 0, 30], and the IAMs are reversed so each stays paired with
                // its angle.
                NSAngles[index] = oldEWAngles[oldEWAngles.length - index - 1] * -1.0f;
                NSIAMs[index] = oldEWIAMs[oldEWIAMs.length - index - 1];
            }
        }

    }

    /**
     * Both directions keep their own table, each mirrored the same way as in rotateRight.
     */
    void rotateDown() {

        if(variousArrangements) {

            restore_NS_EW_IAM_tables_size();

            rotationAngle = 180;

            for(index = 0; index < oldNSAngles.length; index++) {
                NSAngles[index] = oldNSAngles[oldNSAngles.length - index - 1] * -1.0f;
                NSIAMs[index] = oldNSIAMs[oldNSIAMs.length - index - 1];
            }

            for (index = 0; index < oldEWAngles.length; index++) {
                EWAngles[index] = oldEWAngles[oldEWAngles.length - index - 1] * -1.0f;
                EWIAMs[index] = oldEWIAMs[oldEWIAMs.length - index - 1];
            }
        }

    }

    /**
     * NS takes the EW reference as is, and EW takes the NS reference mirrored. Without
     * variousArrangements nothing changes.
     */
    void rotateLeft() {

        if(variousArrangements) {

            resize_NS_EW_IAM_tables_for_rotation();

            rotationAngle = 270;

            NSAngles = oldEWAngles.clone();
            NSIAMs = oldEWIAMs.clone();

            for (index = 0; index < oldNSAngles.length; index++) {
                EWAngles[index] = oldNSAngles[oldNSAngles.length - index - 1] * -1.0f;
                EWIAMs[index] = oldNSIAMs[oldNSIAMs.length - index - 1];
            }
        }
    }

    /**
     * Restores the unrotated tables from the reference copies.
     */
    void rotateUp() {

        if(variousArrangements) {

            restore_NS_EW_IAM_tables_size();

            rotationAngle = 0;

            EWAngles = oldEWAngles.clone();
            EWIAMs = oldEWIAMs.clone();
            NSAngles = oldNSAngles.clone();
            NSIAMs = oldNSIAMs.clone();
        }
    }

    long getWebId(){
        return webid;
    }

    String getManufacturer(){
        return manufacturer;
    }

    String getTradeElementName(){
        return tradeelementname;
    }

    String getStringZlegross() {
        return Float.toString(zlegross);
    }

    String getTransversalIAM() {
        return transversalIAMdata;
    }

    String getLongitudalIAM() {
        return longitudalIAMdata;
    }

    String getTransversalDir() {
        return transversalDIR;
    }

    String getLongitudalDir() {
        return longitudalDIR;
    }

    String getVariousArrangements() {
        return variousArrangementsString;
    }

    String getStandardArrangementName() {
        return standardarrangementname;
    }

    String getType() {
        return panelType;
    }

    public boolean isFlat(){
        return flatplatetype;
    }

    int getRotation() {
        return rotationAngle;
    }

    boolean getvariousArrangements(){
        return variousArrangements;
    }

    public float getZlegross(){
        return zlegross;
    }

    String getTore(){
        return tore;
    }

    String getPanelShapeString() {
        return panelShape;
    }

    /**
     * Parses the part of panelShape before "#": outer brackets removed, split on "][", and each
     * group read as x,y,z; "[1,2,3][4,5,6]#..." yields two vectors. A group with fewer than three
     * numbers throws.
     */
    List<vector3D> getPanelShape() {
        List<vector3D> panelShapeShiftedArray = new ArrayList<>();

        String a[] = panelShape.split("#");

        int l1 = a[0].length();
        // "]\\[" escapes both brackets because split takes a regular expression.
        String b[] = a[0].substring(1, l1 - 1).split("]\\[");

        for (int i = 0; i < b.length; i++) {

            String c[] = b[i].split(",");
            panelShapeShiftedArray.add(new vector3D(Float.parseFloat(c[0]), Float.parseFloat(c[1]), Float.parseFloat(c[2])));
        }

        return panelShapeShiftedArray;
    }

    /**
     * Parses the part after "#" the same way but reads only its first two groups, so it throws if
     * panelShape has no "#" or fewer than two groups.
     */
    vector3D[] getPanelXYShift() {
        String a[] = panelShape.split("#");

        int l1 = a[1].length();
        String b[] = a[1].substring(1, l1-1).split("]\\[");

        String c1[] = b[0].split(",");
        String c2[] = b[1].split(",");


        vector3D[] result = new vector3D[2];
        result[0] = new vector3D(Float.parseFloat(c1[0]), Float.parseFloat(c1[1]), Float.parseFloat(c1[2]));
        result[1] = new vector3D(Float.parseFloat(c2[0]), Float.parseFloat(c2[1]), Float.parseFloat(c2[2]));

        return result;
    }

    String getGrossAreaString(){
        return Float.toString(grossArea);
    }

    float getGrossArea(){
        return grossArea;
    }

}
