/*
 * Stand-in for the GPU driver's javax.microedition.khronos.opengles.GL10Ext (test class path only).
 * The app calls none of its methods; it exists so that GLDebugHelper's wrapper, which implements
 * it, does not load android-all's version (that one extends GL and would load a second GL
 * outside the Robolectric sandbox).
 */
package javax.microedition.khronos.opengles;

public interface GL10Ext {
}
