/*
 * Holds a 3D vector as three float components, with vector arithmetic and conversions to and from
 * spherical angles. Most operations come in pairs: one returns a new vector and leaves this one
 * untouched, the other (an M suffix, or norm) changes this vector in place. Spherical angles take
 * theta from the +z axis and phi in the xy plane from +x toward +y, in degree and radian variants.
 * Double inputs are narrowed to float.
 */
package com.pelrabex;

public class vector3D {
    private final double MY_PI = java.lang.Math.PI;
    /**
     * Per-instance conversion factors; for example 90 times deg2rad gives pi/2.
     */
    private final double deg2rad = (MY_PI / 180.0);
    private final double rad2deg = (180.0 / MY_PI);
    float x, y, z;

    public vector3D() {
        x = y = z = 0;
    }

    public vector3D(final double a, final double b, final double c) {
        // Narrowing through floatValue loses precision, and magnitudes beyond float range become
        // infinity.
        Double A = Double.valueOf(a), B = Double.valueOf(b), C = Double.valueOf(c);
        x = A.floatValue();
        y = B.floatValue();
        z = C.floatValue();

    }

    public vector3D(final float a, final float b, final float c) {
        x = a;
        y = b;
        z = c;
    }

    public vector3D(final vector3D A) {
        x = A.x;
        y = A.y;
        z = A.z;
    }

    public vector3D(final vector3D A, final float a) {
        x = a * A.x;
        y = a * A.y;
        z = a * A.z;
    }

    /**
     * Only the first three entries are read; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public vector3D(final float a[]) {
        x = a[0];
        y = a[1];
        z = a[2];
    }

    public vector3D(final float a[], final float b) {
        x = b * a[0];
        y = b * a[1];
        z = b * a[2];
    }

    float scalarProduct(vector3D a) {
        return x * a.x + y * a.y + z * a.z;
    }

    /**
     * Cross product this × a; for example (1,0,0) × (0,1,0) gives z = 1*1 - 0*0 = 1, so the result
     * is (0,0,1).
     */
    vector3D vectorProduct(vector3D a) {
        vector3D fout = new vector3D();
        fout.x = y * a.z - a.y * z;
        fout.y = z * a.x - a.z * x;
        fout.z = x * a.y - y  * a.x;
        return fout;
    }

    vector3D sum(vector3D a) {
        vector3D fout = new vector3D();
        fout.x = x + a.x;
        fout.y = y + a.y;
        fout.z = z + a.z;
        return fout;
    }

    void sumM(vector3D a) {
        x += a.x;
        y += a.y;
        z += a.z;
    }

    vector3D subtract(vector3D a) {
        vector3D fout = new vector3D();
        fout.x = x - a.x;
        fout.y = y - a.y;
        fout.z = z - a.z;
        return fout;
    }

    void subtractM(vector3D a) {
        x -= a.x;
        y -= a.y;
        z -= a.z;
    }

    /**
     * Delegates to the scaling constructor, so this vector stays unchanged.
     */
    vector3D mult(float a) {
        vector3D fout = new vector3D(this, a);
        return fout;
    }

    void multM(float a) {
        x *= a;
        y *= a;
        z *= a;
    }

    /**
     * Returns a unit-length copy; a zero vector gives dl = 0 and NaN components from 0/0.
     */
    vector3D normuj() {
        vector3D fout = new vector3D();
        float dl = (float) Math.sqrt(x * x + y * y + z * z);
        fout.x = x / dl;
        fout.y = y / dl;
        fout.z = z / dl;
        return fout;
    }

    /**
     * In-place counterpart of normuj, with the same NaN result for a zero vector.
     */
    void norm() {
        float dl2 = (float) Math.sqrt(x * x + y * y + z * z);
        x /= dl2;
        y /= dl2;
        z /= dl2;
    }

    public String toString() {
        return ("[" + Float.toString(x) + "," + Float.toString(y) + "," + Float.toString(z) + "]");
    }

    float[] toFloatArray() {
        return new float[]{x, y, z};
    }

    /**
     * Overwrites all components with a vector of length 10, whatever the previous length was.
     */
    void setVecFromAngles(final float _theta, final float _phi) {
        final double theta = _theta * deg2rad;
        final double phi = _phi * deg2rad;
        x = (float) (10.0 * Math.sin(theta) * Math.cos(phi));
        y = (float) (10.0 * Math.sin(theta) * Math.sin(phi));
        z = (float) (10.0 * Math.cos(theta));

    }

    float getDegPhi() {
        // The branch is chosen by signs because atan covers only -90..90; (-1,-1) gives 45 + 180 =
        // 225, (1,-1) gives -45 + 360 = 315, and the origin falls to 0.
        double phi = 0;
        // phi is from 0 to 360

        if (x > 0 && y >= 0) {
            phi = Math.atan(y / x);
        } else if (x < 0) {
            phi = Math.atan(y / x) + MY_PI;
        } else if (x > 0 && y <= 0) {
            phi = Math.atan(y / x) + 2 * MY_PI;
        } else if (x == 0 && y > 0) {
            phi = MY_PI / 2;
        } else if (x == 0 && y < 0) {
            phi = MY_PI + MY_PI / 2;
        } else {
            phi = 0;
        }

        return ((float) (rad2deg * phi));

    }

    /**
     * A zero vector gives 0/0, so the result is NaN.
     */
    float getDegTheta() {
        // theta is from zenith 0 to bottom 180 deg
        double theta = Math.acos(z / Math.sqrt(x * x + y * y + z * z));

        return ((float) (rad2deg * theta));

    }

    /**
     * Mirrors phi into a clockwise angle from +y: phi 0 gives 90 and phi 180 gives 270, while phi
     * 90 stays at 360 because only values above 360 are reduced.
     */
    float getDegAzimuth() {
        float phi = 450 - getDegPhi();
        if (phi > 360) {
            phi -= 360;
        }
        return phi;
    }

    /**
     * Same quadrant selection as getDegPhi, but the result stays in radians.
     */
    float getRadPhi() {
        double phi = 0;
        // phi is from 0 to 2*pi

        if (x > 0 && y >= 0) {
            phi = Math.atan(y / x);
        } else if (x < 0) {
            phi = Math.atan(y / x) + MY_PI;
        } else if (x > 0 && y <= 0) {
            phi = Math.atan(y / x) + 2 * MY_PI;
        } else if (x == 0 && y > 0) {
            phi = MY_PI / 2;
        } else if (x == 0 && y < 0) {
            phi = MY_PI + MY_PI / 2;
        } else {
            phi = 0;
        }

        return ((float) phi);

    }

    /**
     * Returns NaN for a zero vector, as getDegTheta does.
     */
    public float getRadTheta() {
        // theta is from zenith 0 to bottom pi
        return ((float) Math.acos(z / Math.sqrt(x * x + y * y + z * z)));

    }

    /**
     * Each trig factor is narrowed to float before it is multiplied by rho.
     */
    void setRhoThetaPhi(final float rho, final float thetaDeg, final float phiDeg) {
        x = rho * (float) Math.sin(deg2rad * thetaDeg) * (float) Math.cos(deg2rad * phiDeg);
        y = rho * (float) Math.sin(deg2rad * thetaDeg) * (float) Math.sin(deg2rad * phiDeg);
        z = rho * (float) Math.cos(deg2rad * thetaDeg);
    }

    void setRadRhoThetaPhi(final float rho, final float thetaRad, final float phiRad) {
        x = rho * (float) Math.sin(thetaRad) * (float) Math.cos(phiRad);
        y = rho * (float) Math.sin(thetaRad) * (float) Math.sin(phiRad);
        z = rho * (float) Math.cos(thetaRad);
    }

    /**
     * Euclidean length, computed with the same formula that normuj and norm divide by.
     */
    float absoluteValue() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

}
