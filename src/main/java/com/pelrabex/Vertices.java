/*
 * Callers size the buffers once, fill them with setVertices and, when an index buffer exists,
 * setIndices, then call bind, draw as many ranges as needed and unbind. The three flags fix the
 * interleaved layout, and bind points each enabled GL array at its own offset inside the shared
 * stride, so a float array passed in must follow the same layout. draw uses glDrawElements when
 * the constructor allocated indices and glDrawArrays otherwise.
 */
package com.pelrabex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A vertex array (position x, y, z, then optional colour r, g, b, a, texture u, v and normal
 * x, y, z, interleaved) with an optional index array, in direct buffers for the GL pointer calls.
 */
class Vertices {
    private static final int POSITION_COUNT = 3;
    private static final int COLOR_COUNT = 4;
    private static final int TEXCOORD_COUNT = 2;
    private static final int NORMAL_COUNT = 3;

    private final GL10 gl;
    private final boolean hasColor;
    private final boolean hasTexCoords;
    private final boolean hasNormals;
    private final int vertexSize;       // floats per vertex
    private final int vertexStride;     // bytes per vertex
    private final FloatBuffer vertices;
    private final ShortBuffer indices;

    Vertices(GL10 gl, int maxVertices, int maxIndices, boolean hasColor, boolean hasTexCoords, boolean hasNormals) {
        this.gl = gl;
        this.hasColor = hasColor;
        this.hasTexCoords = hasTexCoords;
        this.hasNormals = hasNormals;
        // Example: colour and texture coordinates without normals give 3 + 4 + 2 = 9 floats, a
        // stride of 36 bytes.
        this.vertexSize = POSITION_COUNT + (hasColor ? COLOR_COUNT : 0) + (hasTexCoords ? TEXCOORD_COUNT : 0) + (hasNormals ? NORMAL_COUNT : 0);
        this.vertexStride = this.vertexSize * 4;

        // Holds maxVertices whole vertices; setVertices takes its length in floats, so at most
        // maxVertices × vertexSize fit.
        this.vertices = ByteBuffer.allocateDirect(maxVertices * this.vertexStride).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // With maxIndices of 0 no index buffer exists: draw falls back to glDrawArrays and
        // setIndices needs maxIndices above 0.
        if (maxIndices > 0)
            this.indices = ByteBuffer.allocateDirect(maxIndices * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        else
            this.indices = null;
    }

    void setVertices(float[] vertices, int offset, int length) {
        // clear, put, flip leaves the limit at the number of floats written, for setVertices and
        // setIndices alike.
        this.vertices.clear();
        this.vertices.put(vertices, offset, length);
        this.vertices.flip();
    }

    void setIndices(short[] indices, int offset, int length) {
        this.indices.clear();
        this.indices.put(indices, offset, length);
        this.indices.flip();
    }

    void bind() {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // Each pointer call reads from the buffer's current position, so the position is moved to
        // each attribute's first float: with colour, texture coordinates and normals those are 0,
        // 3, 7 and 9.
        vertices.position(0);
        gl.glVertexPointer(POSITION_COUNT, GL10.GL_FLOAT, vertexStride, vertices);
        int offset = POSITION_COUNT;

        if (hasColor) {
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            vertices.position(offset);
            gl.glColorPointer(COLOR_COUNT, GL10.GL_FLOAT, vertexStride, vertices);
            offset += COLOR_COUNT;
        }
        if (hasTexCoords) {
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            vertices.position(offset);
            gl.glTexCoordPointer(TEXCOORD_COUNT, GL10.GL_FLOAT, vertexStride, vertices);
            offset += TEXCOORD_COUNT;
        }
        if (hasNormals) {
            gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
            vertices.position(offset);
            gl.glNormalPointer(GL10.GL_FLOAT, vertexStride, vertices);
        }
        vertices.position(0);
    }

    /**
     * With indices, offset is a position in the index buffer and numVertices a count of indices;
     * without, they are the first vertex and the vertex count.
     */
    void draw(int primitiveType, int offset, int numVertices) {
        if (indices != null) {
            indices.position(offset);
            gl.glDrawElements(primitiveType, numVertices, GL10.GL_UNSIGNED_SHORT, indices);
            indices.position(0);
        } else {
            gl.glDrawArrays(primitiveType, offset, numVertices);
        }
    }

    void unbind() {
        // GL_VERTEX_ARRAY stays enabled: the shape helpers draw with it and never enable it again.
        if (hasColor)
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        if (hasTexCoords)
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        if (hasNormals)
            gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
    }
}
