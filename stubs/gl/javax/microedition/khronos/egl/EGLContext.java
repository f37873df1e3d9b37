/*
 * Stand-in for the GPU driver's javax.microedition.khronos.egl.EGLContext (test class path only).
 * getEGL() gives the stand-in EGL; a context's GL comes from gpu.StandInGLContext, a subclass
 * loaded inside the Robolectric sandbox so that its GL is the sandbox's GL type.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new StandInEGL();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
