/*
 * Holds several point grids, one list of 3D vectors per roof, and draws them as colored GL points.
 * The constructor copies the grid list, gives every point a default color, then builds one vertex
 * array and one color array per grid and wraps each in a FloatBuffer through the inherited
 * getFloatBufferFromFloatArray. Colors pass through three stages in order: gridColors as RGBA
 * float lists, colorArrays as plain arrays, and roofsGridsColorBuffers, which drawGrids reads.
 * setGridEnergies rebuilds only the color stages, mapping each energy to RGB with
 * staticPointsColors, while the vertex buffers stay as built in the constructor.
 */
package com.pelrabex;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

public class BuildingGridsSmallGLUT extends SmallGLUT {

    private int how_many_roofs;

    private List<float[]> vertices;

    private List<float[]> colorArrays = new ArrayList<>();
    private List<ArrayList<vector3D>> roofsGridsVectors;
    private List<FloatBuffer> roofsGridsVertexBuffers;
    private List<FloatBuffer> roofsGridsColorBuffers;
    private List<ArrayList<Float>> gridsEnergies; /// filled in "setGridEnergies"
    /**
     * One RGBA list per grid, with four floats per point in point order; the per-grid lists are
     * created once in the constructor and afterwards only cleared and refilled.
     */
    private List<ArrayList<Float>> gridColors = new ArrayList<>();


    /// initialize data for "grids of roofs"
    BuildingGridsSmallGLUT(List<ArrayList<vector3D>> grids) {

        // The grid count is fixed here, and every later loop runs up to it, so every per-grid list
        // must have at least this many elements.
        how_many_roofs = grids.size();

        vertices = new ArrayList<>();

        roofsGridsVectors = new ArrayList<>();
        // Only the outer list is copied; the inner point lists stay the caller's own, and
        // drawGrids reads their current size as the point count.
        roofsGridsVectors.addAll(grids);

        roofsGridsVertexBuffers = new ArrayList<>();
        roofsGridsColorBuffers = new ArrayList<>();

        // The empty per-grid lists must exist first, because make_rgba_default_float_colorList
        // fills them by index.
        for (int i=0; i < how_many_roofs ; i++){
            gridColors.add(new ArrayList<Float>());
        }


        // Order matters: the color list, then the color arrays, then the color buffers; the vertex
        // arrays must likewise be built before their buffers.
        make_rgba_default_float_colorList();
        make_color_array();

        makeFloatColorBuffers();
        make_vertices_array();
        makeFloatBuffers();
    }

    /**
     * Expects at least one energy list per grid, each with one value per point of that grid,
     * because drawGrids draws the grid's point count and reads four color floats per point; the
     * list is kept by reference.
     */
    void setGridEnergies(List<ArrayList<Float>> energies) {
        gridsEnergies = energies;
        make_rgba_float_colorList();
        make_color_array();
        makeFloatColorBuffers();
    }

    private synchronized void make_rgba_default_float_colorList() {
        for (int j=0; j < how_many_roofs; j++){
            gridColors.get(j).clear();
            for (int i = 0; i < roofsGridsVectors.get(j).size(); i++) {
                gridColors.get(j).add(1.0f);
                gridColors.get(j).add(1.0f);
                gridColors.get(j).add(1.0f);
                // Each point defaults to red, green and blue of 1.0 with an alpha value of 1.3.
                gridColors.get(j).add(1.3f);
            }
        }
    }


    private synchronized void make_rgba_float_colorList() {

            // The color count here follows each energy list's length, not the grid's point count.
            for( int j = 0; j < how_many_roofs; j++) {
                gridColors.get(j).clear();
                for(int i = 0; i <gridsEnergies.get(j).size(); i++) {
                    float[] rgb = pointsColors(gridsEnergies.get(j).get(i));
                    gridColors.get(j).add(rgb[0]);
                    gridColors.get(j).add(rgb[1]);
                    gridColors.get(j).add(rgb[2]);
                    gridColors.get(j).add(1.0f);
                }
            }
    }

    private synchronized float[] pointsColors(float pt) {

        float[] rgb = staticPointsColors(pt);

        return rgb;

    }

    private void make_color_array () {
        colorArrays.clear();
        for(int j=0; j < how_many_roofs; j++) {
            float [] intColorArray = new float[gridColors.get(j).size()];

            for (int i = 0; i < gridColors.get(j).size(); i++) {
                intColorArray[i] = gridColors.get(j).get(i);
            }
            colorArrays.add(intColorArray);
        }
    }

    /// I assign all vectors
    private synchronized void make_vertices_array() {
        // Flattens each grid as x,y,z per point, each cast to float, so a grid of n points gives
        // 3n floats.
        vertices.clear();
        float[] arrVertices;
        for(int k=0; k < how_many_roofs; k++)
        {
            arrVertices = new float[3*roofsGridsVectors.get(k).size()];
            for (int i = 0; i < roofsGridsVectors.get(k).size(); i++) {
                arrVertices[3 * i + 0] = (float) roofsGridsVectors.get(k).get(i).x;
                arrVertices[3 * i + 1] = (float) roofsGridsVectors.get(k).get(i).y;
                arrVertices[3 * i + 2] = (float) roofsGridsVectors.get(k).get(i).z;
            }
            vertices.add(arrVertices);
        }
    }


    private synchronized void makeFloatBuffers() {
        roofsGridsVertexBuffers.clear();
        for(int i=0; i < how_many_roofs; i++) {
            FloatBuffer dynValues = getFloatBufferFromFloatArray(vertices.get(i));
            roofsGridsVertexBuffers.add(dynValues);
        }
    }

    private synchronized void makeFloatColorBuffers() {

        roofsGridsColorBuffers.clear();

        for(int i=0; i < how_many_roofs; i++) {
            FloatBuffer dynValues = getFloatBufferFromFloatArray(colorArrays.get(i));
            roofsGridsColorBuffers.add(dynValues);
        }
    }


    /**
     * Draws each grid as points of the given size with per-point colors; only the color array
     * state is switched on and off here, so the caller must already have the vertex array enabled
     * for glDrawArrays to use the vertex pointer.
     */
    synchronized void drawGrids(GL11 gl, float[] colorF, float ptsize) {
        gl.glPointSize(ptsize);
        int k;
        for(int j = 0; j < how_many_roofs; j++) {
            k = roofsGridsVectors.get(j).size();
            gl.glEnableClientState(GL11.GL_COLOR_ARRAY);
            gl.glColorPointer(4, GL11.GL_FLOAT, 0, roofsGridsColorBuffers.get(j));
            gl.glVertexPointer(3, GL11.GL_FLOAT, 0, roofsGridsVertexBuffers.get(j));
            gl.glDrawArrays(GL11.GL_POINTS, 0, k);
            gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
        }
    }


    /**
     * Maps a value, normally 0 to 1, onto a piecewise-linear ramp: red at 0.5 with blue rising,
     * then blue reaching full as red falls to 0 at 0.5, then green rising to full at 0.7, a short
     * band to red 0.7 and blue 0 at 0.75, then on toward red. Adjacent bands meet at the same
     * color; 0.25 gives (0.5, 0, 0.47) from either side.
     */
    static synchronized float[] staticPointsColors(float pt) {
        float[] rgb = new float[3];
        if ( pt < 0.25f ) { // from blue to blue-violet
            rgb[0] = 0.5f;
            rgb[1] = 0.0f;
            rgb[2] = pt * 4.0f * 0.47f;
        }
        else if ( 0.25f <=pt && pt < 0.5f ) {
            // For pt 0.375, red is 0.5-0.125*2=0.25 and blue is 0.47+0.125*4*0.53=0.735.
            rgb[0] = (0.5f - (pt - 0.25f) * 4.0f * 0.5f);
            rgb[1] = 0.0f;
            rgb[2] = 0.47f + (pt - 0.25f) * 4.0f * 0.53f;
        }
        else if ( 0.5f <=pt && pt < 0.7f ) {
            rgb[0] = 0.0f;
            rgb[1] = (pt - 0.5f) * 5.0f * 1.0f;
            rgb[2] = 1.0f;
        }
        else if ( 0.7f <=pt && pt < 0.75f ) {
            // For pt 0.72, red is 0.7*0.02*20=0.28, green is 1 and blue is 1-0.4=0.6.
            rgb[0] = 0.7f * (pt - 0.7f) * 20.0f;
            rgb[1] = 1.0f;
            rgb[2] = 1.0f - 1.0f * (pt - 0.7f) * 20.0f;
        }
        else if ( 0.75f <=pt ) { // from yellow to red
            // At pt 1.0 this gives (1.0, 0.7, 0); larger values push red above 1 and green further
            // down, since nothing clamps the input.
            rgb[0] = 0.7f + 0.3f * (pt - 0.75f) * 4.0f;
            rgb[1] = 1.0f - 0.3f * (pt - 0.75f) * 4.0f;
            rgb[2] = 0.0f;
        }

        // A NaN input matches no branch and returns black (0, 0, 0), and a negative input gives a
        // negative blue component from the first branch.
        return rgb;

    }
}
