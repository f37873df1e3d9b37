/*
 * Stand-in for the GPU driver's javax.microedition.khronos.egl.EGL10 (test class path only): the
 * members the GL surfaces use. Its implementation is StandInEGL, reached through
 * EGLContext.getEGL().
 */
package javax.microedition.khronos.egl;

public interface EGL10 extends EGL {
    int EGL_SUCCESS = 0x3000;
    int EGL_ALPHA_SIZE = 0x3021;
    int EGL_BLUE_SIZE = 0x3022;
    int EGL_GREEN_SIZE = 0x3023;
    int EGL_RED_SIZE = 0x3024;
    int EGL_DEPTH_SIZE = 0x3025;
    int EGL_NONE = 0x3038;

    Object EGL_DEFAULT_DISPLAY = null;
    /**
     * EGL_NO_CONTEXT and EGL_NO_SURFACE are null in this stub, unlike Android, where they are
     * non-null handle objects that callers compare against separately from null.
     */
    EGLContext EGL_NO_CONTEXT = null;
    EGLSurface EGL_NO_SURFACE = null;

    EGLDisplay eglGetDisplay(Object displayId);

    boolean eglInitialize(EGLDisplay display, int[] majorMinor);

    boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig);

    EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList);

    EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList);

    boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);

    boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface);

    boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);

    boolean eglDestroyContext(EGLDisplay display, EGLContext context);

    boolean eglTerminate(EGLDisplay display);

    int eglGetError();
}
