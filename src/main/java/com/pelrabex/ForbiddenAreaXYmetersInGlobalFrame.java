/*
 * Holds a polygon of XY corner points in meters, the roof index under each corner and a clearance
 * height, and projects that polygon above roof planes. getGeometryStickinOut evaluates each
 * covered roof plane at every corner to find the highest roof-plus-clearance value, and returns
 * the corners lifted flat to that height. newInstanceWithCorrectedPerspective then shifts each
 * lifted corner along the heading in proportion to its height, adds a position, and copies the
 * roof indices into a new instance. The getters hand out the live collections, so callers share
 * and can change this state.
 */
package com.pelrabex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ForbiddenAreaXYmetersInGlobalFrame
{
	private float heightOverRoof = 1.0f;
	
	private List<vector3D> forbiddenXYmeters = new ArrayList<vector3D>(); 
	
	/**
	 * Distinct non-negative roof indices only; a negative index passed to add is left out here but
	 * still recorded per corner.
	 */
	private Set<Integer> overWhichRoofsIndexes = new HashSet<Integer>();
	
	/**
	 * One entry per corner, index-aligned with forbiddenXYmeters, negative indices included.
	 */
	private List<Integer> cornerOverWhichRoof = new ArrayList<Integer>();
	
	ForbiddenAreaXYmetersInGlobalFrame()
	{
	}
	
	/**
	 * Appends to both lists together so corner i and its roof index stay at the same position.
	 */
	void add(vector3D entry, int roofIndex)
	{
		if(roofIndex >=0) 
		{
			overWhichRoofsIndexes.add(roofIndex);
		}
		this.forbiddenXYmeters.add(entry);
		this.cornerOverWhichRoof.add(roofIndex);
	}
	
	List<vector3D> getXYMetersList()
	{
		return this.forbiddenXYmeters;
	}
	
	Set<Integer> getOverRoofsIndexes()
	{
		return this.overWhichRoofsIndexes;
	}
	
	List<Integer> getCornerOverWhichRoof()
	{
		return this.cornerOverWhichRoof;
	}

	float getHeight()
	{
		return this.heightOverRoof;
	}
	
	void setHeight(float height)
	{
		this.heightOverRoof = height;
	}
	
	//Lifts the geometry to the greatest height it reaches over the roofs it covers
	ArrayList<vector3D> getGeometryStickinOut(int offset, List<double[]> plane)
	{		
		ArrayList<vector3D> out = new ArrayList<vector3D>();
		
		// A zero or negative clearance gives an empty list.
		if(this.getHeight()>0.0f)
		{
			// Starts at 0, so if every roof-plus-clearance value is at or below zero the result
			// stays empty.
			double maxHeight = 0;
			float height;
			
			//check which over roofs are considered
			Iterator<Integer> hs = this.getOverRoofsIndexes().iterator();			
			while(hs.hasNext())
			{
				int over = hs.next();
				
				//find greatest forbidden/stick out geometry height
				if(over>=0)
				{					
					// Each corner is evaluated on every listed roof, so the maximum is taken over
					// all corner-roof pairs.
					for(int i=0; i<this.getXYMetersList().size(); i++)
					{
		 				float X = this.getXYMetersList().get(i).x;
						float Y = this.getXYMetersList().get(i).y;
						
						// Plane rows hold a, b, c, d of ax+by+cz+d=0, found at offset plus roof
						// index; solving for z gives -(d+ax+by)/c. Example: row (0,0,1,-3) gives
						// z=3 at any corner, so with clearance 1 maxHeight becomes 4.
						double roofX = plane.get(offset+over)[0]*X;
						
						double roofY = plane.get(offset+over)[1]*Y;
						
						double roofZ = (plane.get(offset+over)[3]+roofX+roofY)*-1.0/plane.get(offset+over)[2];
						
						if(roofZ+this.getHeight() > maxHeight) maxHeight=roofZ+this.getHeight();
						
					}
					
				}
			}
			
			if(maxHeight>0)
			{
				height = (float)maxHeight;
				for(int i=0; i<this.getXYMetersList().size(); i++)
				{
					// Every corner gets the same z, so the lifted shape is flat.
					out.add(new vector3D(this.getXYMetersList().get(i).x, this.getXYMetersList().get(i).y, height));
				}
			}
			return out;
		}
		else return out;
	}

	/**
	 * Each lifted corner moves by z*amplitude along the heading: x gains z*amplitude*sin(h) and y
	 * gains z*amplitude*cos(h), so heading 0 shifts along +y and 90 along +x. Example: z=4,
	 * amplitude 0.5, heading 90 adds 2 to x and about 0 to y, then pos is added. If the lifted
	 * geometry is empty, the copy has no corners but still gets the roof indices.
	 */
	ForbiddenAreaXYmetersInGlobalFrame newInstanceWithCorrectedPerspective(double amplitude, double heading, int offset, List<double[]> plane, vector3D pos)
	{
		ForbiddenAreaXYmetersInGlobalFrame out= new ForbiddenAreaXYmetersInGlobalFrame();
		
		ArrayList<vector3D> geometry = this.getGeometryStickinOut(offset, plane);
		
		out.heightOverRoof = this.heightOverRoof;
		
		for(int i=0; i<geometry.size(); i++)
		{
			out.forbiddenXYmeters.add(
					new vector3D(
					(geometry.get(i).x+geometry.get(i).z*amplitude*Math.sin(unsignHeadingRad(heading))),
					(geometry.get(i).y+geometry.get(i).z*amplitude*Math.cos(unsignHeadingRad(heading))),
					geometry.get(i).z
					).sum(pos));
		}
		
		Iterator<Integer> hs =  this.overWhichRoofsIndexes.iterator();			
		while(hs.hasNext())
		{
			out.overWhichRoofsIndexes.add(hs.next());
		}
		
		for(int i: this.cornerOverWhichRoof)
		{
			out.cornerOverWhichRoof.add(i);
		}
		return out;
	
	}
	
	/**
	 * Replaces only the corners with copies; both roof index collections are left as they are.
	 */
	void setCorrectedPerspectiveCorners(List<vector3D> geometry)
	{
		this.forbiddenXYmeters.clear(); 
		
		for(int i=0; i<geometry.size(); i++)
		{
			this.forbiddenXYmeters.add(new vector3D(geometry.get(i)));
		}
	}
	
	double unsignHeadingRad(double heading)
	{
		// Negative headings have 360 added before conversion to radians, e.g. -90 becomes 270,
		// which is 3π/2.
		if(heading<0.0f) return (heading+360.0)*Math.PI/180.0;
		else return (heading)*Math.PI/180.0;
	
	}


}
