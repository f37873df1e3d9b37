/*
 * Stand-in for the GPU driver's javax.microedition.khronos.egl.EGLConfig (test class path only): a
 * handle that StandInEGL hands out.
 */
package javax.microedition.khronos.egl;

public abstract class EGLConfig {
}
