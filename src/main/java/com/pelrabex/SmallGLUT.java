package com.pelrabex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Base of the small GL shape helpers; free of GL and Android calls, so that its subclasses also
 * compute on background threads.
 */
class SmallGLUT {

    SmallGLUT() {
    }

    /** A direct, native-order buffer holding the array, ready for glVertexPointer/glColorPointer. */
    FloatBuffer getFloatBufferFromFloatArray(float[] array) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(array.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(array);
        buffer.position(0);
        return buffer;
    }
}
