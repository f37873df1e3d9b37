/*
 * Turns per-roof lists of 3D points into OpenGL ES vertex buffers and draws them. The constructor
 * copies each roof's points into a flat x, y, z float array. Each array is then wrapped by the
 * inherited getFloatBufferFromFloatArray. The arrays and buffers are stored at the same index as
 * their roof in roofVectors. drawChimneys draws every roof as GL_LINES. drawCorners draws one
 * chosen vertex of one roof as a point.
 */
package com.pelrabex;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class ChimneysSmallGLUT extends SmallGLUT
{

	private int how_many_roofs;
	private List<float[]> vertices;
	private List<ArrayList<vector3D>> roofVectors;
	private List<FloatBuffer> roofsVertexBuffers;

	/**
	 * The outer list is copied, so the roof count is fixed here, but the inner point lists are
	 * shared with the caller. make_vertices_array must run before makeFloatBuffers, because the
	 * buffers are made from the arrays it fills.
	 */
	ChimneysSmallGLUT( List<ArrayList<vector3D>> roofVectors )
	{
		this.how_many_roofs = roofVectors.size();

		vertices = new ArrayList<float[]>();
		this.roofVectors = new ArrayList<ArrayList<vector3D>>();
		this.roofVectors.addAll( roofVectors );

		this.roofsVertexBuffers = new ArrayList<FloatBuffer>();

		make_vertices_array();
		makeFloatBuffers();
	}

	private synchronized void make_vertices_array()
	{

		vertices.clear();

		int i;

		for ( i = 0; i < how_many_roofs; i++ )
		{
			int vertex_count = roofVectors.get( i ).size();
			// Three floats per vertex: a roof of 4 points needs a 12-float array.
			int max_float_array_index = vertex_count * 3;
			int a = 0;

			int j = 0;
			float coordinate_value = 0f;
			float[] coordinate = new float[max_float_array_index];

			for ( j = 0; j < vertex_count; j++ )
			{

				coordinate_value = roofVectors.get( i ).get( j ).x;
				coordinate[a++] = coordinate_value;

				coordinate_value = roofVectors.get( i ).get( j ).y;
				coordinate[a++] = coordinate_value;

				coordinate_value = roofVectors.get( i ).get( j ).z;
				coordinate[a++] = coordinate_value;

			}

			vertices.add( coordinate );

		}

	}

	private synchronized void makeFloatBuffers()
	{
		this.roofsVertexBuffers.clear();
		FloatBuffer vertexBufferPerSegment = null;

		for ( int i = 0; i < how_many_roofs; i++ )
		{
			vertexBufferPerSegment = getFloatBufferFromFloatArray( vertices
					.get( i ) );
			this.roofsVertexBuffers.add( vertexBufferPerSegment );
		}
	}

    synchronized void drawChimneys( GL11 gl, float[] colour_roof,float RoofLineWidth )
    {


        int i;

        // GL_LINES pairs consecutive vertices (0-1, 2-3, ...), so each roof's list holds segment
        // endpoints, and with an odd count the last vertex is not drawn.
        for( i = 0; i < how_many_roofs; i++ )
        {
            gl.glColor4f( colour_roof[0], colour_roof[1], colour_roof[2], colour_roof[3] );
            gl.glLineWidth( RoofLineWidth );
            // Each roof binds its own buffer before drawing, because glDrawArrays reads from the
            // last pointer set.
            gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, roofsVertexBuffers.get(i) );
            gl.glDrawArrays( GL10.GL_LINES, 0, roofVectors.get(i).size() );
        }
    }

	// draws the single corner point singleIterator of roof rangeIterator
	synchronized void drawCorners( GL11 gl, float[] colour_corner,
			float cornerPointSize, int rangeIterator, int singleIterator )
	{
		// rangeIterator selects the roof buffer and must be below the roof count. singleIterator
		// is a vertex index, not a float index, so vertex 2 starts at float 6.
		gl.glPointSize( cornerPointSize );
		gl.glColor4f( colour_corner[0], colour_corner[1], colour_corner[2],
				colour_corner[3] );

		gl.glVertexPointer( 3, GL10.GL_FLOAT, 0,
				roofsVertexBuffers.get( rangeIterator ) );
		gl.glDrawArrays( GL10.GL_POINTS, singleIterator, 1 );
	}
}
