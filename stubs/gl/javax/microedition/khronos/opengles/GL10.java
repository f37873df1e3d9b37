/*
 * Stand-in for the GPU driver's javax.microedition.khronos.opengles.GL10 (test class path only):
 * the OpenGL ES 1.0 calls the app makes (directly, through GLU and through GLDebugHelper's
 * wrapper). It does not extend GL: GL is loaded inside the Robolectric sandbox and this type
 * outside it, and an interface outside naming GL would load a second GL there. The object behind
 * it is gpu.StandInGL.
 */
package javax.microedition.khronos.opengles;

import java.nio.Buffer;

public interface GL10 {
    int GL_VIEWPORT = 0x0BA2;
    int GL_MODELVIEW = 0x1700;
    int GL_PROJECTION = 0x1701;
    int GL_TEXTURE = 0x1702;

    int glGetError();

    void glGetIntegerv(int pname, int[] params, int offset);

    void glViewport(int x, int y, int width, int height);

    void glMatrixMode(int mode);

    void glLoadIdentity();

    void glPushMatrix();

    void glPopMatrix();

    void glMultMatrixf(float[] m, int offset);

    void glRotatef(float angle, float x, float y, float z);

    void glTranslatef(float x, float y, float z);

    void glFrustumf(float left, float right, float bottom, float top, float zNear, float zFar);

    void glClearColor(float red, float green, float blue, float alpha);

    void glClear(int mask);

    void glEnable(int cap);

    void glDisable(int cap);

    void glEnableClientState(int array);

    void glDisableClientState(int array);

    void glBlendFunc(int sfactor, int dfactor);

    void glColor4f(float red, float green, float blue, float alpha);

    void glLineWidth(float width);

    void glPointSize(float size);

    void glVertexPointer(int size, int type, int stride, Buffer pointer);

    void glColorPointer(int size, int type, int stride, Buffer pointer);

    void glNormalPointer(int type, int stride, Buffer pointer);

    void glTexCoordPointer(int size, int type, int stride, Buffer pointer);

    void glDrawArrays(int mode, int first, int count);

    void glDrawElements(int mode, int count, int type, Buffer indices);

    void glGenTextures(int n, int[] textures, int offset);

    void glBindTexture(int target, int texture);

    void glTexParameterf(int target, int pname, float param);

    void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels);
}
