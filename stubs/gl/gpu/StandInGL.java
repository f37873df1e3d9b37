/*
 * Stand-in for the GPU behind GL10/GL11 (test class path only). It keeps the state the app reads
 * back: the modelview, projection and texture matrix stacks (column-major, with
 * android.opengl.Matrix), the viewport and texture names. It draws nothing, and glGetError is
 * always 0.
 */
package gpu;

import android.opengl.Matrix;

import java.nio.Buffer;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class StandInGL implements GL, GL11 {
    private final Deque<float[]> modelview = newStack();
    private final Deque<float[]> projection = newStack();
    private final Deque<float[]> texture = newStack();
    private Deque<float[]> current = modelview;
    private final int[] viewport = new int[4];
    private int nextTexture = 1;
    private final float[] product = new float[16];
    private final float[] operand = new float[16];

    private static Deque<float[]> newStack() {
        Deque<float[]> stack = new ArrayDeque<>();
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        stack.push(m);
        return stack;
    }

    /** current top = current top · operand */
    private void multiplyTop(float[] m, int offset) {
        Matrix.multiplyMM(product, 0, current.peek(), 0, m, offset);
        System.arraycopy(product, 0, current.peek(), 0, 16);
    }

    @Override
    public int glGetError() {
        return 0;
    }

    @Override
    public void glGetIntegerv(int pname, int[] params, int offset) {
        // Only GL_VIEWPORT is filled in this stub; other pnames leave params untouched, unlike
        // OpenGL ES, which answers them too.
        if (pname == GL10.GL_VIEWPORT)
            System.arraycopy(viewport, 0, params, offset, 4);
    }

    @Override
    public void glGetFloatv(int pname, float[] params, int offset) {
        // GL_TEXTURE_MATRIX and any other pname leave params untouched in this stub, while OpenGL
        // ES 1.1 returns that matrix.
        if (pname == GL11.GL_MODELVIEW_MATRIX)
            System.arraycopy(modelview.peek(), 0, params, offset, 16);
        else if (pname == GL11.GL_PROJECTION_MATRIX)
            System.arraycopy(projection.peek(), 0, params, offset, 16);
    }

    @Override
    public void glViewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    @Override
    public void glMatrixMode(int mode) {
        if (mode == GL10.GL_PROJECTION)
            current = projection;
        else if (mode == GL10.GL_TEXTURE)
            current = texture;
        else
            current = modelview;
    }

    @Override
    public void glLoadIdentity() {
        Matrix.setIdentityM(current.peek(), 0);
    }

    @Override
    public void glPushMatrix() {
        // The stack grows without limit in this stub; OpenGL ES raises GL_STACK_OVERFLOW at its
        // maximum depth.
        current.push(current.peek().clone());
    }

    @Override
    public void glPopMatrix() {
        // Popping the last matrix is silently ignored in this stub, whereas OpenGL ES sets
        // GL_STACK_UNDERFLOW.
        if (current.size() > 1)
            current.pop();
    }

    @Override
    public void glMultMatrixf(float[] m, int offset) {
        multiplyTop(m, offset);
    }

    @Override
    public void glRotatef(float angle, float x, float y, float z) {
        Matrix.setRotateM(operand, 0, angle, x, y, z);
        multiplyTop(operand, 0);
    }

    @Override
    public void glTranslatef(float x, float y, float z) {
        Matrix.setIdentityM(operand, 0);
        Matrix.translateM(operand, 0, x, y, z);
        multiplyTop(operand, 0);
    }

    @Override
    public void glFrustumf(float left, float right, float bottom, float top, float zNear, float zFar) {
        Matrix.frustumM(operand, 0, left, right, bottom, top, zNear, zFar);
        multiplyTop(operand, 0);
    }

    @Override
    public void glGenTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++)
            textures[offset + i] = nextTexture++;
    }

    // Drawing and render state: nothing to keep.

    @Override
    public void glClearColor(float red, float green, float blue, float alpha) {
    }

    @Override
    public void glClear(int mask) {
    }

    @Override
    public void glEnable(int cap) {
    }

    @Override
    public void glDisable(int cap) {
    }

    @Override
    public void glEnableClientState(int array) {
    }

    @Override
    public void glDisableClientState(int array) {
    }

    @Override
    public void glBlendFunc(int sfactor, int dfactor) {
    }

    @Override
    public void glColor4f(float red, float green, float blue, float alpha) {
    }

    @Override
    public void glLineWidth(float width) {
    }

    @Override
    public void glPointSize(float size) {
    }

    @Override
    public void glVertexPointer(int size, int type, int stride, Buffer pointer) {
    }

    @Override
    public void glColorPointer(int size, int type, int stride, Buffer pointer) {
    }

    @Override
    public void glNormalPointer(int type, int stride, Buffer pointer) {
    }

    @Override
    public void glTexCoordPointer(int size, int type, int stride, Buffer pointer) {
    }

    @Override
    public void glDrawArrays(int mode, int first, int count) {
    }

    @Override
    public void glDrawElements(int mode, int count, int type, Buffer indices) {
    }

    @Override
    public void glBindTexture(int target, int texture) {
    }

    @Override
    public void glTexParameterf(int target, int pname, float param) {
    }

    @Override
    public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
    }
}
