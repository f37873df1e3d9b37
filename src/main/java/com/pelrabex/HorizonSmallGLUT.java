/*
 * Builds and draws a horizon scene with OpenGL ES 1.1: a fixed ground fan with tick marks, compass
 * letters and degree captions, plus a line of points that the user adds. The constructor fixes the
 * plane coefficients, fills every vertex list and packs each list into a FloatBuffer.
 * add_one_point, remove_last_point and clear_vectors edit lvectors and each rebuilds vertices and
 * mVertexBuffer, so draw always renders the current points. get_vectors hands out a copy of the
 * points, reversed when their summed azimuth steps are positive. The methods that change the
 * points and all three draw methods are synchronized on the instance.
 */
package com.pelrabex;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

class HorizonSmallGLUT extends SmallGLUT {
    /**
     * Only used as the caption loop counter in draw_groundCone.
     */
    private int i = 0;
	/**
	 * Flat x,y,z copy of lvectors that backs mVertexBuffer; three floats per point.
	 */
	private float vertices[];
	/**
	 * Flat copy of groundConeScaleList, read in pairs as the two ends of each GL_LINES tick.
	 */
	private float groundConeScale[];
	/**
	 * Plane coefficients filled by the constructor; the fourth is always 0.
	 */
	private double[] abcd = new double[4];
	private float colors[];
	private vector3D north = new vector3D();
	private vector3D normnorth;
	private vector3D south = new vector3D();
	private vector3D normsouth;
	private vector3D east = new vector3D();
	private vector3D normeast;
	private vector3D west = new vector3D();
	private vector3D normwest;
	private List<Float> lcolors = new ArrayList<Float>();
	private List<vector3D> lvectors = new ArrayList<vector3D>();
	/**
	 * Output list of get_vectors; the same object is cleared and refilled on each call.
	 */
	private List<vector3D> lvectorsForSun = new ArrayList<vector3D>();
	private List<vector3D> groundConeScaleList = new ArrayList<vector3D>();
	/**
	 * Caption positions, one per 30-degree tick (12 entries); read index by index together with
	 * normCaptionGroundConeScaleList.
	 */
	private List<vector3D> captionGroundConeScaleList = new ArrayList<vector3D>();
	private List<vector3D> normCaptionGroundConeScaleList = new ArrayList<vector3D>();
	/**
	 * Four points at z = -7, offset by 0.1 along +x, -x, +y and -y, drawn as GL_POINTS.
	 */
	private float[] centerpoint = { 0.1f, 0.0f, -7.0f, -0.1f, 0.0f, -7.0f, 0.0f, 0.1f, -7.0f, 0.0f, -0.1f, -7.0f};
	/**
	 * Six vertices: the fan hub (0,0,-15), then rim points at +x, +y, -x, -y and +x again so the
	 * fan and the rim line close.
	 */
	private float[] groundCone = { 0.0f,  0.0f, -15.0f, 15.0f,  0.0f, 0.0f,
			        					   0.0f,  15.0f, 0.0f, -15.0f,  0.0f, 0.0f,
			        					   0.0f,  -15.0f, 0.0f, 15.0f,  0.0f, 0.0f};
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCenterBuffer;
	private FloatBuffer groundConeBuffer;
	private FloatBuffer groundConeScaleBuffer;

	/**
	 * Only abcd1[0..2] are read; the sign flip keeps their ratios, so (1, 2, -3) becomes (-1, -2,
	 * 3).
	 */
	HorizonSmallGLUT(float dist, double abcd1[]) {
		double A2,B2,C2;
		A2 = abcd1[0];
		B2 = abcd1[1];
		C2 = abcd1[2];
		// keep the plane normal pointing to positive z
		if (C2 < 0.0) {
			abcd[0] = -1.0*A2;
			abcd[1] = -1.0*B2;
			abcd[2] = -1.0*C2;
		} else {
			abcd[0] = A2;
			abcd[1] = B2;
			abcd[2] = C2;
		}
		abcd[3] = 0.0;
		// The tick list must be filled before it is flattened; lvectors is still empty here, so
		// vertices and mVertexBuffer start with zero points.
		setUpNSEWmarkersPozitions();
		setUpGroundConeScaleList();
		make_vertices_array_for_groundConeScale();
		make_color_array();
		make_vertices_array();
		mVertexBuffer = getFloatBufferFromFloatArray(vertices);
		mCenterBuffer = getFloatBufferFromFloatArray(centerpoint);
		groundConeBuffer = getFloatBufferFromFloatArray(groundCone);
		groundConeScaleBuffer = getFloatBufferFromFloatArray(groundConeScale);
	}

	/**
	 * Places the four compass letters at rho 10 and theta 88, with phi 0, 90, 180 and 270 for E,
	 * N, W and S; the normuj results are the second triple passed to drawRotated.
	 */
	private void setUpNSEWmarkersPozitions() {
		float rho = 10.0f;
		float theta = 88.0f;
		float phi;
		phi = 90.0f;
		north.setRhoThetaPhi(rho, theta, phi);
		phi = 0.0f;
		east.setRhoThetaPhi(rho, theta, phi);
		phi = 180.0f;
		west.setRhoThetaPhi(rho, theta, phi);
		phi = 270.0f;
		south.setRhoThetaPhi(rho, theta, phi);
		normnorth = north.normuj();
		normsouth = south.normuj();
		normeast = east.normuj();
		normwest = west.normuj();
	}
	private void setUpGroundConeScaleList() {
		vector3D tmpVecA;
		vector3D tmpVecB;
		vector3D captionGroundConeScale;
		vector3D normCaptionGroundConeScale;
		// 72 steps of 5 degrees cover phi 0 to 355. Each step adds two ends, so the list ends with
		// 144 vectors, or 72 lines. For i = 6, phi is 30, the tick runs from theta 90 to 91 and a
		// caption sits at theta 93.
		for (int i = 0; i < 72; i++) {	//make horizone cone scale
			tmpVecA = new vector3D();
			tmpVecB = new vector3D();
			captionGroundConeScale = new vector3D();
			normCaptionGroundConeScale = new vector3D();
			if (i%6 == 0) {
				// every 30 degrees: long tick with a caption below it
				float rho = 10.0f;
				float theta = 90.0f;
				float phi = i*5.0f;
				tmpVecA.setRhoThetaPhi(rho, theta, phi);
				theta = 91.0f;
				tmpVecB.setRhoThetaPhi(rho, theta, phi);
				theta = 93.0f;
				captionGroundConeScale.setRhoThetaPhi(rho, theta, phi);
				normCaptionGroundConeScale = captionGroundConeScale.normuj();
				captionGroundConeScaleList.add(captionGroundConeScale);
				normCaptionGroundConeScaleList.add(normCaptionGroundConeScale);
			} else {
				float rho = 10.0f;
				float theta = 90.0f;
				float phi = i*5.0f;
				tmpVecA.setRhoThetaPhi(rho, theta, phi);
				theta = 90.5f;
				tmpVecB.setRhoThetaPhi(rho, theta, phi);
			}
			groundConeScaleList.add(tmpVecA);
			groundConeScaleList.add(tmpVecB);
		}

	}
	private void make_color_array() {
		colors = null;
		colors = new float[lcolors.size()];
		for (int i = 0; i < lcolors.size(); i++) {
			float l = lcolors.get(i);
			colors[i] = l;
		}
	}
	/**
	 * Two stored points give an array of length 6; an empty list gives length 0.
	 */
	private synchronized void make_vertices_array() {
		vertices = null;
		vertices = new float[3*lvectors.size()];
		for (int i = 0; i < lvectors.size(); i++) {
			vertices[3*i] =     ((vector3D)lvectors.get(i)).x;
			vertices[3*i + 1] = ((vector3D)lvectors.get(i)).y;
			vertices[3*i + 2] = ((vector3D)lvectors.get(i)).z;
		}
	}
	private synchronized void make_vertices_array_for_groundConeScale() {
		groundConeScale = null;
		groundConeScale = new float[3*groundConeScaleList.size()];
		for (int i = 0; i < groundConeScaleList.size(); i++) {
			groundConeScale[3*i] =     ((vector3D)groundConeScaleList.get(i)).x;
			groundConeScale[3*i + 1] = ((vector3D)groundConeScaleList.get(i)).y;
			groundConeScale[3*i + 2] = ((vector3D)groundConeScaleList.get(i)).z;
		}
	}
	
	/**
	 * Tests whether the segment from the last stored point to tcp passes through any triangle
	 * formed by the origin and a consecutive pair (A, B) of stored points. The plane through the
	 * origin, A and B has normal C = A x B; the ends lie on opposite sides when their dot products
	 * with C differ in sign. The loop stops before the pair that ends at the last stored point,
	 * the segment joined to the new one. Fewer than three stored points never collide.
	 */
	private synchronized boolean detectCollision(float tcp[]) {
		// boolean POINT_IN_TRIANGLE ( Vector p, triangle ABC )
		boolean rv = false;
		if (lvectors.size() > 2) {
	        vector3D vP = new vector3D(tcp,0.5f);
			vector3D vPm1 = new vector3D((vector3D)lvectors.get(lvectors.size()-1),0.5f);
	        for (int i = 0; i < lvectors.size()-2; i++) {
				vector3D vA = lvectors.get(i);
				vector3D vB = lvectors.get(i+1);
				vector3D vC = vA.vectorProduct(vB);
	    		float AA = vA.scalarProduct(vA);
	    		float BB = vB.scalarProduct(vB);
	    		float AB = vA.scalarProduct(vB);
	    		float denom = AB*AB - AA*BB;
	        	float vPm1C = vPm1.scalarProduct(vC);
	        	float vPC = vP.scalarProduct(vC);
	        	if (vPm1C*vPC < 0.0f) {
	        		// the new segment crosses the triangle's plane
	        		vector3D vPm1vP = vP.subtract(vPm1);
	        		// The crossing lies at fraction vPm1C/(vPm1C - vPC) of the way from vPm1 to
	        		// vP; for dot products 2 and -6, that is 0.25.
	        		vPm1vP = vPm1vP.mult((vPm1C/(vPm1C-vPC)));
	        		vPm1vP = vPm1.sum(vPm1vP);
	        		float vPvA = vPm1vP.scalarProduct(vA);
	        		float vPvB = vPm1vP.scalarProduct(vB);
	        		// barycentric coordinates of the crossing point
	        		float alfx = (AB*vPvB - BB*vPvA)/denom;
	        		float beta = (AB*vPvA - AA*vPvB)/denom;
	        		if (1.0f - alfx - beta > 0.0f &&
	        				alfx > 0.0f &&
	        				beta > 0.0f) rv=true;
	        	}
	        }
		} else {
			rv = false;
		}
        return rv;
	}
	/**
	 * Does nothing on an empty list.
	 */
	synchronized void remove_last_point() {
		if(lvectors.size() > 0){	// list is not empty
			lvectors.remove(lvectors.size()-1);
			make_vertices_array();
			mVertexBuffer = getFloatBufferFromFloatArray(vertices);
		}
	}

	/**
	 * With collisionstatus false the point is always appended; with it true, a point whose segment
	 * hits an earlier triangle is dropped without notice.
	 */
	synchronized void add_one_point(float[] tcp,boolean collisionstatus) {
		if (collisionstatus) {
           if (!detectCollision(tcp)) {
				vector3D tvector = new vector3D(tcp);
        		float ggphi = tvector.getDegPhi();
        		float ggtheta = tvector.getDegTheta();
				vector3D e3 = new vector3D(0.0f,0.0f,1.0f);
				vector3D e2 = new vector3D();
				vector3D e2n = new vector3D();
				vector3D e1 = new vector3D();
				vector3D e1n = new vector3D();
				if (ggphi < 270.0f) {
					e2.setVecFromAngles(90.0f, ggphi + 90.0f);
				} else {
					e2.setVecFromAngles(90.0f, ggphi - 270.0f);
				}
				if (ggtheta <= 90.0f) {
					e1.setVecFromAngles(90.0f - ggtheta, ggphi + 180.0f);
				} else {
					e1.setVecFromAngles(ggtheta - 90.0f, ggphi);
				}
				// Only tvector is stored, so the e1 and e2 values do not change what is added.
				e2 = e3.vectorProduct(tvector);
				e2.norm();
				e2n = e2.vectorProduct(tvector);
				e2n.norm();
				e1.norm();
           		lvectors.add(tvector);
           		make_vertices_array();
           		mVertexBuffer = getFloatBufferFromFloatArray(vertices);
           }
		} else {
			vector3D tvector = new vector3D(tcp);
       		lvectors.add(tvector);
       		make_vertices_array();
       		mVertexBuffer = getFloatBufferFromFloatArray(vertices);
		}
	}

	// azimuth of the vector in the xy plane, in radians from 0 to 2*PI
	private synchronized double getPhiOfVector(vector3D v) {
		double rv = 0.0d;
		// The origin matches no branch and returns 0. For x = -1, y = -1 the second branch gives
		// PI + PI/4.
		if (v.x > 0 && v.y >= 0) {
			rv = Math.atan(v.y/v.x);
		} else if (v.x < 0) {
			rv = Math.PI + Math.atan(v.y/v.x);
		} else if (v.x > 0 && v.y <= 0) {
			rv = 2.0d*Math.PI + Math.atan(v.y/v.x);
		} else if (v.x == 0 && v.y > 0) {
			rv = 0.5d*Math.PI;
		} else if (v.x == 0 && v.y < 0) {
			rv = 1.5d*Math.PI;
		}
		return rv;
	}	
	// true when the summed azimuth increments along the points are positive
	private synchronized boolean checkReversePoints() {
		boolean rv = false;
		vector3D tmpa = new vector3D();
		vector3D tmpb = new vector3D();
		double tmppha;
		double tmpphb;
		double tmpphbma;
		double tmpsumpha = 0.0d;
		// Fewer than two points leave the sum at 0, so no reverse is reported.
		for (int i = 0; i < lvectors.size()-1; i++) {
			tmpa = (vector3D)lvectors.get(i);
			tmpb = (vector3D)lvectors.get(i+1);
			tmppha = getPhiOfVector(tmpa);
			tmpphb = getPhiOfVector(tmpb);
			tmpphbma = tmpphb - tmppha;
			// Wraps each step into (-PI, PI], so a step from 6.1 to 0.2 radians counts as about
			// +0.38, not -5.9.
			if (Math.abs(tmpphbma) > Math.PI) {
				if (tmpphbma > 0) {
					tmpphbma -= 2.0*Math.PI;
				} else {
					tmpphbma += 2.0*Math.PI;
				}
			}
			tmpsumpha += tmpphbma;
		}
		if (tmpsumpha > 0) rv = true;
		return rv;
	}
	
	synchronized void draw_center(GL11 gl) {
		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, mCenterBuffer);
		gl.glColor4f(0.0f,0.0f, 1.0f, 1.0f);
		gl.glPointSize(10.0f);
		gl.glDrawArrays(GL11.GL_POINTS, 0, 4);
	}
    /**
     * Draws the translucent fan, then its rim as a white line strip from index 1, then the text
     * with texturing and alpha blending enabled, then the tick lines after both are disabled
     * again.
     */
    synchronized void draw_groundCone(GL11 gl, GLText nswe, GLText pd) {
		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, groundConeBuffer);
		gl.glColor4f(0.0f,0.0f, 0.0f, 0.3f);
		gl.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, 6);
		gl.glColor4f(1.0f,1.0f, 1.0f, 1.0f);
		gl.glLineWidth(1.0f);
		gl.glDrawArrays(GL11.GL_LINE_STRIP, 1, 5);
		gl.glEnable(GL11.GL_TEXTURE_2D);
		gl.glEnable(GL11.GL_BLEND);
		gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
    	nswe.begin(1.0f,1.0f,1.0f,1.0f);
    	nswe.drawRotated("N", north.x, north.y, north.z, normnorth.x, normnorth.y, normnorth.z);
    	nswe.drawRotated("S", south.x, south.y, south.z, normsouth.x, normsouth.y, normsouth.z);
    	nswe.drawRotated("E", east.x, east.y, east.z, normeast.x, normeast.y, normeast.z);
    	nswe.drawRotated("W", west.x, west.y, west.z, normwest.x, normwest.y, normwest.z);
    	nswe.end();
    	pd.setScale(0.01f);
       	pd.begin(1.0f,1.0f,1.0f,1.0f);
    	// Caption i is labelled i*30, so index 0 shows "0" and index 11 shows "330".
    	for (i = 0; i < captionGroundConeScaleList.size(); i++) {
    		pd.drawRotated(Integer.toString(i*30),
    				captionGroundConeScaleList.get(i).x, captionGroundConeScaleList.get(i).y,captionGroundConeScaleList.get(i).z,
       				normCaptionGroundConeScaleList.get(i).x,normCaptionGroundConeScaleList.get(i).y,normCaptionGroundConeScaleList.get(i).z);
    	}
    	pd.end();
		gl.glDisable(GL11.GL_BLEND);
		gl.glDisable(GL11.GL_TEXTURE_2D);
		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, groundConeScaleBuffer);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glLineWidth(1.0f);
		// 144 vertices give 72 separate ticks.
		gl.glDrawArrays(GL11.GL_LINES, 0, groundConeScaleList.size());
    }

    /**
     * The same buffer is drawn twice, as a connected line and as points; lvectors.size() matches
     * the buffer because every change rebuilds it.
     */
    synchronized void draw(GL11 gl) {
		gl.glColor4f(0.5f,0.0f, 0.2f, 1.0f);
		gl.glLineWidth(10.0f);
		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, mVertexBuffer);
		gl.glDrawArrays(GL11.GL_LINE_STRIP, 0, lvectors.size());
		gl.glPointSize(6.0f);
		gl.glDrawArrays(GL11.GL_POINTS, 0, lvectors.size());
	}
	/**
	 * Callers holding an earlier result see it change on the next call.
	 */
	List<vector3D> get_vectors() {
		boolean reverseNeeded = checkReversePoints();
		lvectorsForSun.clear();
		lvectorsForSun.addAll(lvectors);
		if (reverseNeeded) {
			Collections.reverse(lvectorsForSun);
		}
        return lvectorsForSun;
	}
	List<vector3D> get_vectors_order() {
        // Returns lvectors itself, so later edits show up in it.
        return lvectors;
	}
	synchronized void clear_vectors() {
		lvectors.clear();
		make_vertices_array();
		mVertexBuffer = getFloatBufferFromFloatArray(vertices);
	}
	/**
	 * Returns the internal array, so writes by a caller change abcd.
	 */
	double[] getABCD (){
		return abcd;
	}
}
