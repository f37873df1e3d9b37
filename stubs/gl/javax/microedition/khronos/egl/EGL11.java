/*
 * Stand-in for the GPU driver's javax.microedition.khronos.egl.EGL11 (test class path only), so
 * that no android-all EGL type is loaded beside the stand-in EGL10.
 */
package javax.microedition.khronos.egl;

public interface EGL11 extends EGL10 {
    int EGL_CONTEXT_LOST = 0x300E;
}
