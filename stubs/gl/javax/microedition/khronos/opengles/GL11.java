/*
 * Stand-in for the GPU driver's javax.microedition.khronos.opengles.GL11 (test class path only):
 * the OpenGL ES 1.1 call the app makes. The object behind it is gpu.StandInGL.
 */
package javax.microedition.khronos.opengles;

public interface GL11 extends GL10 {
    int GL_MODELVIEW_MATRIX = 0x0BA6;
    int GL_PROJECTION_MATRIX = 0x0BA7;

    void glGetFloatv(int pname, float[] params, int offset);
}
