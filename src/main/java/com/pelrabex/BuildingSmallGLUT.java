/*
 * Holds roof polygons as per-polygon float vertex buffers and draws them with OpenGL ES 1.1 as
 * outline loops or single corner points. The constructor flattens each polygon into an x, y, z
 * float array, then wraps each array through the inherited getFloatBufferFromFloatArray; the draw
 * methods only read those buffers.
 */
package com.pelrabex;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

class BuildingSmallGLUT extends SmallGLUT {
    private int how_many_roofs;
    private List<float[]> vertices;
    private vector3D centerXYPoint = new vector3D();
    private List<ArrayList<vector3D>> roofVectors;
    private List<FloatBuffer> roofsVertexBuffers;


    BuildingSmallGLUT(List<ArrayList<vector3D>> polygoneVectors) {
        how_many_roofs = polygoneVectors.size();
        vertices = new ArrayList<>();
        roofVectors = new ArrayList<>();
        // The outer list is new, but the vertex lists and vectors are shared with the caller.
        roofVectors.addAll(polygoneVectors);
        centerXYPoint = findCenterPoint(polygoneVectors);
        roofsVertexBuffers = new ArrayList<>();
        make_vertices_array();
        makeFloatBuffers();
    }

    /**
     * Negated mean x and y over every vertex of every polygon, with z 0: the offset that would
     * move their centre to the origin. For example, vertices (0,0) and (4,2) give (-2, -1, 0).
     * With no vertices the division is 0/0 and the coordinates are NaN.
     */
    private vector3D findCenterPoint(List<ArrayList<vector3D>> polygoneVectors) {
        float x_ = 0;
        float y_ = 0;
        int iterator = 0;
        for (int i = 0; i < polygoneVectors.size(); i++) {
            for (int j = 0; j < polygoneVectors.get(i).size(); j++) {
                x_ += polygoneVectors.get(i).get(j).x;
                y_ += polygoneVectors.get(i).get(j).y;
                iterator++;
            }
        }
        return new vector3D(-1.f * x_ / iterator, -1.f * y_ / iterator, 0);
    }

    private synchronized void make_vertices_array() {
        vertices.clear();
        for (int j = 0; j < how_many_roofs; j++) {
            int roofsVerticesAmount = roofVectors.get(j).size();
            // Three floats per vertex in x, y, z order, matching the size-3, stride-0 layout that
            // drawRoofs declares.
            float[] mVerticesLocal = new float[roofsVerticesAmount * 3];
            for (int k = 0; k < roofsVerticesAmount; k++) {
                mVerticesLocal[k * 3] = roofVectors.get(j).get(k).x;
                mVerticesLocal[k * 3 + 1] = roofVectors.get(j).get(k).y;
                mVerticesLocal[k * 3 + 2] = roofVectors.get(j).get(k).z;
            }
            vertices.add(mVerticesLocal);
        }
    }

    private synchronized void makeFloatBuffers() {
        roofsVertexBuffers.clear();
        for (int i = 0; i < how_many_roofs; i++) {
            FloatBuffer m_vertexBuffer_temp = getFloatBufferFromFloatArray(vertices.get(i));
            roofsVertexBuffers.add(m_vertexBuffer_temp);
        }
    }

    /**
     * Draws every polygon as a closed line loop in one colour and width, taking the vertex count
     * from the polygon list.
     */
    synchronized void drawRoofs(GL11 gl, float[] color, float lineWidth) {
        for (int i = 0; i < how_many_roofs; i++) {
            gl.glColor4f(color[0], color[1], color[2], color[3]);
            gl.glLineWidth(lineWidth);
            gl.glVertexPointer(3, GL11.GL_FLOAT, 0, roofsVertexBuffers.get(i));
            gl.glDrawArrays(GL11.GL_LINE_LOOP, 0, roofVectors.get(i).size());
        }
    }

    @SuppressWarnings("unused")
    synchronized void drawCorners(GL11 gl, float[] color, float size, int roofsIdx, int cornerIdx) {
        gl.glPointSize(size);
        gl.glColor4f(color[0], color[1], color[2], color[3]);
        gl.glVertexPointer(3, GL11.GL_FLOAT, 0, roofsVertexBuffers.get(roofsIdx));
        gl.glDrawArrays(GL11.GL_POINTS, cornerIdx, 1);
    }

    vector3D getCenterXYPoint() {
        return centerXYPoint;
    }
}
