/*
 * Stand-in for the GPU driver's EGL implementation (test class path only): one display, one
 * config, window surfaces and contexts as plain handles; every call succeeds and eglGetError
 * answers EGL_SUCCESS. Contexts are gpu.StandInGLContext objects, created through the calling
 * thread's context class loader (the Robolectric sandbox).
 */
package javax.microedition.khronos.egl;

class StandInEGL implements EGL11 {
    private static final String CONTEXT_CLASS = "gpu.StandInGLContext";

    private final EGLDisplay display = new EGLDisplay() {
    };
    private final EGLConfig config = new EGLConfig() {
    };

    @Override
    public EGLDisplay eglGetDisplay(Object displayId) {
        return display;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null && majorMinor.length >= 2) {
            majorMinor[0] = 1;
            majorMinor[1] = 0;
        }
        return true;
    }

    /**
     * Ignores attribList and hands out the one config whenever configs has room, counting 1, else
     * 0; a real EGL returns only the configs matching the attributes and, with configs null, still
     * reports how many match.
     */
    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        int n = 0;
        if (configs != null && configSize > 0) {
            configs[0] = config;
            n = 1;
        }
        if (numConfig != null && numConfig.length > 0)
            numConfig[0] = n;
        return true;
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        return new EGLSurface() {
        };
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        try {
            Class<?> c = Class.forName(CONTEXT_CLASS, true, Thread.currentThread().getContextClassLoader());
            return (EGLContext) c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no GL context class " + CONTEXT_CLASS, e);
        }
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return true;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    /**
     * A real EGL reports the error of the last call, such as EGL_CONTEXT_LOST; this one never
     * fails.
     */
    @Override
    public int eglGetError() {
        return EGL_SUCCESS;
    }
}
