/*
 * Stand-in for the GPU driver's javax.microedition.khronos.egl.EGLSurface (test class path only): a
 * handle that StandInEGL hands out.
 */
package javax.microedition.khronos.egl;

public abstract class EGLSurface {
}
