/*
 * Stand-in for a GPU driver's rendering context (test class path only). Loaded inside the
 * Robolectric sandbox (through the thread's context class loader, see
 * javax.microedition.khronos.egl.StandInEGL), so its GL object implements the sandbox's GL.
 */
package gpu;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class StandInGLContext extends EGLContext {
    private final StandInGL gl = new StandInGL();

    @Override
    public GL getGL() {
        return gl;
    }
}
