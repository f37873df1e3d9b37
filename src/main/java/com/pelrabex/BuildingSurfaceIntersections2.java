package com.pelrabex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * For each panel and roof plane, finds the parts of other surfaces that lie above it.
 * logMakeSections2 must run before either cutting pass because it creates the flag and type lists
 * they read. clearUnimportantIntersections reads the final lists those passes fill.
 */
public class BuildingSurfaceIntersections2
{
	/**
	 * Holds one list per panel or roof, indexed like abcdList. logMakeSections2 fills it and the
	 * cutting passes edit it in place. It stays position-parallel with buildingSectionsFlags and
	 * buildingSectionsTypes.
	 */
	private List<ArrayList<ArrayList<vector3D>>> buildingSections;
	// flags of the section vertices, in the same positions as the vertices.
	// 1 means vertex is above the plane, -1 below and 2 is a cut point
	private List<ArrayList<ArrayList<Integer>>> buildingSectionsFlags;
	// type of every section:
	// |0| - panel
	// |1| - roof
	// |2| - forbidden area that "sticks out" and cuts an surfaceSection
	private List<ArrayList<Integer>> buildingSectionsTypes;

	/**
	 * The sc-th section, its flags and its type share one position in all three final lists. A
	 * section kept whole is the same list object as in buildingSections, not a copy.
	 */
	private List<ArrayList<ArrayList<vector3D>>> finalBuildingSections;
	// flags of the final section vertices, in the same positions as the vertices.
	// 1 means vertex is above the plane, -1 below and 2 is a cut point
	private List<ArrayList<ArrayList<Integer>>> finalBuildingSectionsFlags;
	// type of every final section:
	// |0| - panel
	// |1| - roof
	// |2| - forbidden area that "sticks out" and cuts an surfaceSection
	private List<ArrayList<Integer>> finalBuildingSectionsTypes;

	private List<ArrayList<vector3D>> roofsAndPanelsPolygonsCopy;
	private List<ArrayList<vector3D>> forbiddenAreasStickingOut;
	/**
	 * Panels and roofs come first, in building order, followed by the sticking-out forbidden
	 * polygons. temporarySurfacesTypes and the s2 loop rely on this order.
	 */
	private List<ArrayList<vector3D>> buildingVectorsCopy; // building and forbiddenStickingOut

	private List<ForbiddenAreaXYmetersInGlobalFrame> forbiddenAreas;
	private List<double[]> abcdList; // planes equations
	private List<Integer> temporarySurfacesTypes; // type of every surface in buildingVectorsCopy

	private int howManyPanels;
	private int howManyPanelsAndRoofs;

	/**
	 * The constructor method...
	 * 
	 * @param building
	 *            - is list of panels and roofs
	 * @param abcdList
	 *            - list of plane equations: panels followed by roofs
	 * @param howManyPanels
	 *            - for relating panels correctly
	 * @param forbiddenAreas
	 *            - a list of ForbiddenAreaXYmetersInGlobalFrame
	 */
	public BuildingSurfaceIntersections2(final List<ArrayList<vector3D>> building, final List<double[]> abcdList,
			final int howManyPanels, final List<ForbiddenAreaXYmetersInGlobalFrame> forbiddenAreas)
	{
		this.howManyPanels = howManyPanels;
		// This copy is made while forbiddenAreasStickingOut is still null, so it must pass false.
		roofsAndPanelsPolygonsCopy = copyBuilding(building, false);
		this.howManyPanelsAndRoofs = building.size();
		// Must be assigned before the next call, which reads this field through
		// getGeometryStickinOut.
		this.abcdList = abcdList;
		this.forbiddenAreasStickingOut = forbiddenObjectToGeometryStickinOut(forbiddenAreas, howManyPanels);
		// The sticking-out polygons must already exist here and for the type assignment below,
		// since both read them.
		this.buildingVectorsCopy = copyBuilding(building, true);
		initFinalLists(building.size());
		temporarySurfacesTypes = makeBuildingSurfacesTypesAssignment(howManyPanels, building);
		buildingSections = createCopyForSections2(building);
	}

	/**
	 * @param forbiddenAreas
	 * @param howManyPanels
	 * @return - list of polygons of forbidden objects sticking out of the panels
	 **/
	private List<ArrayList<vector3D>> forbiddenObjectToGeometryStickinOut(
			final List<ForbiddenAreaXYmetersInGlobalFrame> forbiddenAreas, final int howManyPanels)
	{
		List<ArrayList<vector3D>> localForbiddenAreasStickingOut;
		localForbiddenAreasStickingOut = new ArrayList<ArrayList<vector3D>>();
		for (int sk = 0; sk < forbiddenAreas.size(); sk++)
		{
			ArrayList<vector3D> tempForbiddenStickingOut;
			tempForbiddenStickingOut = forbiddenAreas.get(sk).getGeometryStickinOut(howManyPanels, abcdList);
			// Fewer than three points do not form a polygon, so such results are dropped.
			if (tempForbiddenStickingOut.size() >= 3)
				localForbiddenAreasStickingOut.add(tempForbiddenStickingOut);
		}
		return localForbiddenAreasStickingOut;
	}

	/**
	 * Get a list of intersection polygons above the given surface
	 * 
	 * @param - panelIndex
	 * @return ArrayList<ArrayList<vector3D>>
	 */
	ArrayList<ArrayList<vector3D>> getAbove(final int panelIndex)
	{
		// Returns the internal list, so changes made by a caller change this object's state.
		return finalBuildingSections.get(panelIndex);
	}

	/**
	 * Get a list of flags corresponding to above intersection polygons
	 * 
	 * @return
	 */
	List<ArrayList<ArrayList<Integer>>> getAboveFlags()
	{
		return finalBuildingSectionsFlags;
	}

	/**
	 * Get a list of types of above intersection polygons
	 * 
	 * @return ArrayList<ArrayList<Integer>>
	 */
	List<ArrayList<Integer>> getAboveTypes()
	{
		return finalBuildingSectionsTypes;
	}

	/**
	 * @return the building object is getting cut so it returns the original building
	 */
	List<ArrayList<vector3D>> getPanelsAndRoofsPolygons()
	{
		return roofsAndPanelsPolygonsCopy;
	}

	/**
	 * Log every surface that has at least one vertex above each panel or roof plane
	 */
	void logMakeSections2()
	{
		int example_iMax = howManyPanelsAndRoofs;
		buildingSectionsFlags = new ArrayList<ArrayList<ArrayList<Integer>>>();
		buildingSectionsTypes = new ArrayList<ArrayList<Integer>>();
		for (int p = 0; p < example_iMax; p++)
		{

			buildingSectionsFlags.add(new ArrayList<ArrayList<Integer>>());
			buildingSectionsTypes.add(new ArrayList<Integer>());
			double[] abcd = abcdList.get(p);
			// for every surface(s2)
			for(int s2=0; s2<buildingVectorsCopy.size();s2++)
			{
				// A plane is never compared with its own surface. Forbidden polygons sit at
				// indices of howManyPanelsAndRoofs and above, so they are never skipped.
				if (s2 != p) {
					boolean moreThanOneVertexIsAboveSurface2;
					// Flag - put description for vector description: 1 - above ; -1 - below
					ArrayList<Integer> sFlags = new ArrayList<Integer>();
					moreThanOneVertexIsAboveSurface2 = false;
					for (int vk = 0; vk < buildingVectorsCopy.get(s2).size(); vk++) 
					{
						double x, y;
						x = buildingVectorsCopy.get(s2).get(vk).x;
						y = buildingVectorsCopy.get(s2).get(vk).y;
						// Solves the plane for z at (x, y), so abcd[2] must be non-zero. A vertex
						// exactly on the plane counts as above.
						if (buildingVectorsCopy.get(s2).get(vk).z < (abcd[3] + abcd[0] * x + abcd[1] * y) * -1 / abcd[2])
						{
							// point below the plane
							sFlags.add(-1);
						} else {
							// point above the plane
							sFlags.add(1);
							moreThanOneVertexIsAboveSurface2 = true;
						}
					}
					// A single vertex above the plane is enough to set this. A surface wholly
					// below is dropped, so every kept section has at least one flag of 1.
					if (moreThanOneVertexIsAboveSurface2) {
						buildingSectionsFlags.get(p).add(sFlags);
						buildingSections.get(p).add(copyList(buildingVectorsCopy.get(s2)));
						buildingSectionsTypes.get(p).add(temporarySurfacesTypes.get(s2));
					}

				}
			}
		}//p done
	}

	/* we cut every section of every panel that was found to be above it.
	 * Sections with more than two cuts are split by finalCutBuildingAbove
	 * using permutations of their vertices.
	 * 
	 * THIS IS NOT THE FINAL CUT. THIS IS ONLY THE PRELIMINARY CUT!!!
	 */
	void cutBuildingAbove()
	{
		/*for each panel and at least one section corresponding to it, we divide section 
		 * into smaller sections limited by the panelPolygon. Original vertices corresponding
		 * to each polygon for p object are retained in 
		 * buildingSections.get[p].get[a section corresponding to this panel]
		 */
		int example_iMax = howManyPanelsAndRoofs;
		for (int p = 0; p < example_iMax; p++) 
		{
			double[] abcd = abcdList.get(p);
			for (int sc = 0; sc < buildingSections.get(p).size(); sc++)
			{
				/*BuildingSection corresponding to panel starts with the original panel
				 *vertices. There is a total match between the order of it's vertices
				 *and vertices flags (buildingSectionsFlags[p][sc])
				 */
				int cutsCount = 0;
				//pc is number of cuts per panel vector/section (pvc)
				for (int pc = 0; pc < buildingSections.get(p).get(sc).size(); pc++) 
				{
					//find flag of previous pair corresponding to pc
					//if it is not equal and product of flags is negative
					// cut vector section (pvc)
					int vl= buildingSections.get(p).get(sc).size();
					// A negative product means one neighbour is 1 and the other -1. The check
					// below stops a cut point (2) next to a -1, whose product is also negative,
					// from being cut again.
					if ((buildingSectionsFlags.get(p).get(sc).get(modulo(pc-1,vl))
							*buildingSectionsFlags.get(p).get(sc).get(modulo(pc,vl)))<0)
					{
						if ((buildingSectionsFlags.get(p).get(sc).get(modulo(pc-1,vl))<2)&&
								(buildingSectionsFlags.get(p).get(sc).get(modulo(pc,vl))<2)
								)
						{
							///////////////////////////////////
							vector3D t = cutVector(abcd,
									buildingSections.get(p).get(sc).get(modulo(pc-1,vl)),
									buildingSections.get(p).get(sc).get(modulo(pc,vl)));
							////////////////////////////////////
							cutsCount+=1;
							// Inserting at pc pushes the current vertex to pc+1, and the extra
							// pc++ steps past it. vl is re-read every turn because the list grows.
							if (pc>0)
							{
								buildingSections.get(p).get(sc).add(modulo(pc,vl),t);
								buildingSectionsFlags.get(p).get(sc).add(modulo(pc,vl),2);
								pc++;
							}
							else
							{
								// The wrapping edge (last, first) is handled at pc == 0. Appending
								// puts the cut point between them in cyclic order and keeps index
								// 0 in place.
								buildingSections.get(p).get(sc).add(t);
								buildingSectionsFlags.get(p).get(sc).add(2);
							}
						}
					}
				}
				// remove vertices on which flag<=0. Flag=2 never below plane
				for(int i=0; i<buildingSections.get(p).get(sc).size();)
				{
					// Drops the -1 vertices. With two cuts the rest is one polygon; more cuts
					// leave several separate pieces above the plane.
					if (buildingSectionsFlags.get(p).get(sc).get(i)<1)
					{
						buildingSections.get(p).get(sc).remove(i);
						buildingSectionsFlags.get(p).get(sc).remove(i);
					}
					else i++;
				}
				if (cutsCount>2)
				{
					finalCutBuildingAbove(p,sc);
				}
				else
				{
					// save cut section under the right indexing
					finalBuildingSections.get(p).add(buildingSections.get(p).get(sc));
					finalBuildingSectionsFlags.get(p).add(buildingSectionsFlags.get(p).get(sc));
					finalBuildingSectionsTypes.get(p).add(buildingSectionsTypes.get(p).get(sc));
				}
			}
		}
	}

	// removes the panel and forbidden area sections above each panel that don't obstruct it,
	// then drops every emptied section

	void clearUnimportantIntersections(final HashMap<Integer, Integer> forbiddenAreaMap)
	{
		int howManyPanels = this.howManyPanels;

		List<ArrayList<vector3D>> newBuildingGeometryCopy = new ArrayList<ArrayList<vector3D>>();
		List<vector3D> verticesOfAllPreviousEdges = new ArrayList<vector3D>();

		vector3D planeNorm = new vector3D();
		vector3D pt = new vector3D();
		// set again for every panel
		boolean ifPointIsAtPlane = false;
		for (int p = 0; p < howManyPanels; p++)
		{
			// A panel index missing from forbiddenAreaMap throws on unboxing. The mapped roof's
			// plane is at that value plus howManyPanels in abcdList.
			int surface = forbiddenAreaMap.get(p) + howManyPanels;
			planeNorm.x = (float) abcdList.get(surface)[0];
			planeNorm.y = (float) abcdList.get(surface)[1];
			planeNorm.z = (float) abcdList.get(surface)[2];
			// The normal is normalised so the scalar product below is a distance along it and acos
			// receives a cosine.
			planeNorm.norm();
			newBuildingGeometryCopy.clear();
			verticesOfAllPreviousEdges.clear();
			ifPointIsAtPlane = false;
			float zMax = -Float.MAX_VALUE;
			float zMin = Float.MAX_VALUE;
			float longestEdge = 0;

			// the panel extent along the normal of the mapped roof plane and its longest edge
			// tell whether the panel lies in that plane

			for (int v = 0; v < buildingVectorsCopy.get(p).size(); v++)
			{
				float zNew = buildingVectorsCopy.get(p).get(v).scalarProduct(planeNorm);
				if (zNew > zMax)
				{
					zMax = zNew;
				}
				if (zNew < zMin)
				{
					zMin = zNew;
				}
				float thisEgde = buildingVectorsCopy.get(p).get(v)
						.subtract(buildingVectorsCopy.get((p)).get((v + 1) % buildingVectorsCopy.get((p)).size())).absoluteValue();
				if (thisEgde > longestEdge)
					longestEdge = thisEgde;
			}
			// The panel counts as lying in the roof plane when its spread along the normal is
			// under 1% of its longest edge; an edge of 5 gives a limit of 0.05.
			if ((zMax - zMin) < 0.01f * longestEdge)
			{
				ifPointIsAtPlane = true;
			}

			// collect the panel vertices and extra points along its long edges
			for (int i = 0; i < buildingVectorsCopy.get(p).size(); i++)
			{
				vector3D addVec = buildingVectorsCopy.get(p)
						.get((i + 1) % buildingVectorsCopy.get((p)).size())
						.subtract(buildingVectorsCopy.get(p).get(i));
				float absOfVecToAdd = addVec.absoluteValue();
				float s_step = 2f;
				// An edge longer than 2 is split into round(length / 1.5) equal steps. A 6-long
				// edge gives 4 steps and 3 inner points, a 2.5-long edge gives only a midpoint,
				// and an edge of exactly 2 adds nothing.
				if (absOfVecToAdd > s_step)
				{
					int newVerticesCount2 = Math.round(absOfVecToAdd / 1.5f);

					addVec = addVec.mult(1f / (newVerticesCount2));
					for (int ad = 1; ad < newVerticesCount2; ad++)
					{
						verticesOfAllPreviousEdges.add(buildingVectorsCopy.get(p).get(i).sum(addVec.mult(ad)));
					}

				}

			} // ENDED THE BLOCK THAT COLLECTS ALL THE POINTS AND EDGES TO A SEPARATE ARRAY
			verticesOfAllPreviousEdges.addAll(buildingVectorsCopy.get(p));

			for (int sc = 0; sc < finalBuildingSections.get(p).size(); sc++)
			{

				// Roof sections (type 1) are never cleared here.
				if ((finalBuildingSectionsTypes.get(p).get(sc) == 0) || (finalBuildingSectionsTypes.get(p).get(sc) == 2))
				{

					if (ifPointIsAtPlane && (finalBuildingSectionsTypes.get(p).get(sc) == 0))
					{
						finalBuildingSections.get(p).get(sc).clear();
						finalBuildingSectionsFlags.get(p).get(sc).clear();
					}
					else
					{
						boolean aboveEsimateForAlmostEvery = true; // aboveEstimateForAlmostEvery

						for (int edgeB = 0; edgeB < verticesOfAllPreviousEdges.size(); edgeB++)
						{
							for (int vb = 0; vb < finalBuildingSections.get(p).get(sc).size(); vb++)
							{
								vector3D imaginaryEdge = finalBuildingSections
										.get(p).get(sc).get(vb)
										.sum(verticesOfAllPreviousEdges.get(edgeB).mult(-1));
								float imaginaryEdgeAbsVal = imaginaryEdge.absoluteValue();
								// Only directions that pass the getDegTheta test and are longer
								// than 0.01 count. Any one of them within 80° of the roof normal
								// keeps the section.
								if ((imaginaryEdge.getDegTheta() < 90)
										&& (imaginaryEdgeAbsVal > 0.01f))
								{
									double imaginaryEdgeVerticalAngle = Math.acos((planeNorm.scalarProduct(imaginaryEdge))
											/ imaginaryEdgeAbsVal) * 180d / Math.PI;
									if (imaginaryEdgeVerticalAngle < 80)
									{
										aboveEsimateForAlmostEvery = false;
									}
								}
							}
						}
						if (aboveEsimateForAlmostEvery)
						{
							finalBuildingSections.get(p).get(sc).clear();
							finalBuildingSectionsFlags.get(p).get(sc).clear();
						}
					}
				}
			}

		} // end of p
		// Removes emptied sections from all three lists together, for roofs as well as panels, so
		// the positions stay parallel.
		for (int p = 0; p < howManyPanelsAndRoofs; p++) {
			for (int sc = 0; sc < finalBuildingSections.get(p).size();) {
				if (finalBuildingSections.get(p).get(sc).size() == 0) {
					finalBuildingSections.get(p).remove(sc);
					finalBuildingSectionsFlags.get(p).remove(sc);
					finalBuildingSectionsTypes.get(p).remove(sc);
				} else {
					sc++;
				}
			}
		}
	}

	/**
	 * Returns where segment pt1-pt2 meets the plane. With f1 and f2 the plane values at pt1 and
	 * pt2, the matrix gives (f1*pt2 - f2*pt1)/(f1 - f2). Example: plane z = 0 with pt1 (0,0,2) and
	 * pt2 (2,0,-2) gives f1 = 2, f2 = -2 and (4,0,0)/4 = (1,0,0).
	 */
	vector3D cutVector(final double[] planeEquationCoefficientsABCD,
			final vector3D pt1, final vector3D pt2)
	{
		double forPt1 = planeEquationCoefficientsABCD[0] * pt1.x
				+ planeEquationCoefficientsABCD[1] * pt1.y
				+ planeEquationCoefficientsABCD[2] * pt1.z
				+ planeEquationCoefficientsABCD[3] * 1;
		double[] row1 = new double[4];
		double[] row2 = new double[4];
		double[] row3 = new double[4];
		double[] row4 = new double[4];
		row1[0] = forPt1 - planeEquationCoefficientsABCD[0] * pt1.x;
		row1[1] = -1 * planeEquationCoefficientsABCD[1] * pt1.x;
		row1[2] = -1 * planeEquationCoefficientsABCD[2] * pt1.x;
		row1[3] = -1 * planeEquationCoefficientsABCD[3] * pt1.x;
		row2[0] = -1 * planeEquationCoefficientsABCD[0] * pt1.y;
		row2[1] = forPt1 - planeEquationCoefficientsABCD[1] * pt1.y;
		row2[2] = -1 * planeEquationCoefficientsABCD[2] * pt1.y;
		row2[3] = -1 * planeEquationCoefficientsABCD[3] * pt1.y;
		row3[0] = -1 * planeEquationCoefficientsABCD[0] * pt1.z;
		row3[1] = -1 * planeEquationCoefficientsABCD[1] * pt1.z;
		row3[2] = forPt1 - planeEquationCoefficientsABCD[2] * pt1.z;
		row3[3] = -1 * planeEquationCoefficientsABCD[3] * pt1.z;
		row4[0] = -1 * planeEquationCoefficientsABCD[0];
		row4[1] = -1 * planeEquationCoefficientsABCD[1];
		row4[2] = -1 * planeEquationCoefficientsABCD[2];
		row4[3] = forPt1 - planeEquationCoefficientsABCD[3];
		Matrix4x4 M4 = new Matrix4x4();
		M4.setRows(row1, row2, row3, row4);
		double[] prePts = M4.mult(new double[] { pt2.x, pt2.y, pt2.z, 1 });
		vector3D pt2_ = new vector3D();
		// prePts[3] is f1 - f2, which is non-zero whenever the points lie on opposite sides. If
		// pt1 lies on the plane, the result is pt1.
		pt2_.x = (float) (prePts[0] / prePts[3]);
		pt2_.y = (float) (prePts[1] / prePts[3]);
		pt2_.z = (float) (prePts[2] / prePts[3]);
		return pt2_;
	}

	private ArrayList<ArrayList<ArrayList<vector3D>>> createCopyForSections2(
			final List<ArrayList<vector3D>> building)
	{
		// this should creates a List of empty arrayLists to be filled with cut sections
		ArrayList<ArrayList<ArrayList<vector3D>>> outputList = new ArrayList<ArrayList<ArrayList<vector3D>>>();
		for (int i = 0; i < building.size(); i++)
		{
			outputList.add(new ArrayList<ArrayList<vector3D>>());
		}
		return outputList;
	}

	private ArrayList<ArrayList<vector3D>> copyBuilding(final List<ArrayList<vector3D>> building1,
			final boolean addForbiddenAreasStickingOut)
	{
		ArrayList<ArrayList<vector3D>> buildngCopy;
		buildngCopy = new ArrayList<ArrayList<vector3D>>();
		for (int p = 0; p < building1.size(); p++)
		{
			buildngCopy.add(copyList(building1.get(p)));
		}
		if (addForbiddenAreasStickingOut)
			for (int sk = 0; sk < forbiddenAreasStickingOut.size(); sk++)
				buildngCopy.add(copyList(forbiddenAreasStickingOut.get(sk)));
		return buildngCopy;
	}

	private ArrayList<Integer> makeBuildingSurfacesTypesAssignment(final int howManyPanels,
			final List<ArrayList<vector3D>> building)
	{
		// assign a type to every surface
		ArrayList<Integer> surfacesTypes = new ArrayList<Integer>();

		for (int p = 0; p < building.size(); p++) {
			if ((p < howManyPanels)) {
				// surface[p] is a panel
				surfacesTypes.add(0);
			} else if ((p >= howManyPanels) && (p < building.size())) {
				// surface[p] is a roof
				surfacesTypes.add(1);
			}

		}
		// forbidden area sticking out of panel =2
		for (int sk = 0; sk < forbiddenAreasStickingOut.size(); sk++)
			surfacesTypes.add(2);

		return surfacesTypes;
	}

	private ArrayList<vector3D> copyList(final ArrayList<vector3D> inputList)
	{
		// copy the list to another array list and unlock the list to change values
		ArrayList<vector3D> outputList = new ArrayList<vector3D>();
		for (vector3D v : inputList)
		{
			outputList.add(new vector3D(v));
		}
		return outputList;
	}

	/**
	 * Gives a non-negative remainder for i > 0: modulo(-1, 5) is 4 and modulo(-5, 5) is 0. i == 0
	 * throws ArithmeticException.
	 */
	private int modulo(final int s, final int i)
	{
		if (s >= 0)
		{
			return s % i;
		}
		else
		{
			if ((s % i) == 0)
			{
				return 0;
			}
			else
			{
				return (i + (s % i));
			}
		}
	}

	/**
	 * Maps a vertex position to the next one as {input, output} pairs. The lookups assume each
	 * input occurs once.
	 */
	private class Permutation
	{
		List<int[]> elements;

		/**
		 * in and out must have the same size; out is read at every index of in.
		 */
		public Permutation(final ArrayList<Integer> in, final ArrayList<Integer> out)
		{
			elements = new ArrayList<int[]>();

			for (int i = 0; i < in.size(); i++)
			{
				int[] arr = new int[]
				{ in.get(i), out.get(i) };
				elements.add(arr);
			}
		}

		/**
		 * create an empty permutation
		 */
		public Permutation()
		{
			elements = new ArrayList<int[]>();
		}

		/**
		 * @return the entry of the element if it exists in the permutation.
		 *         If it doesn't exist it returns -1
		 */
		int findInputIndex(final int val)
		{
			for (int i = 0; i < elements.size(); i++)
			{
				if (elements.get(i)[0] == val)
				{
					return i;
				}
			}
			return -1;
		}

		/**
		 * @return the display output of this permutation with keys above values
		 */
		@Override
		public String toString()
		{
			String out = "\n";
			for (int i = 0; i < elements.size(); i++)
			{
				out = out + elements.get(i)[0] + "|";
			}
			out = out + "\n";
			for (int i = 0; i < elements.size(); i++)
			{
				out = out + elements.get(i)[1] + "|";
			}
			out = out + "\n";
			return out;
		}

		/**
		 * @param k
		 *            - create a single cycle permutation of k elements
		 */
		void makeSingleCycle(final int k)
		{
			int i = 0;
			elements.clear();
			while (i < k)
			{
				// i++ runs before i % k, so each element is {i, (i + 1) % k}; k = 3 gives 0→1,
				// 1→2, 2→0.
				int[] arr = new int[]
				{ i++, i % k };
				elements.add(arr);
			}
		}

		/**
		 * @param val
		 *            - add a permutation element
		 */
		void addElement(final int[] val)
		{
			elements.add(val);
		}

		/**
		 * swaps the input and the output of every element
		 */
		void reverse()
		{
			int tmp;
			for (int i = 0; i < elements.size(); i++)
			{
				tmp = elements.get(i)[0];
				elements.get(i)[0] = elements.get(i)[1];
				elements.get(i)[1] = tmp;
			}
		}

		/**
		 * @param replaces the current permutation with the elements of the input
		 *            permutation
		 *            if there is a matching index
		 */
		void changeElements(final Permutation val)
		{
			for (int i = 0; i < val.elements.size(); i++)
			{
				for (int j = 0; j < elements.size(); j++)
				{
					// Only the first element with a matching input is changed, and the output
					// value is copied into it.
					if (val.elements.get(i)[0] == elements.get(j)[0])
					{
						elements.get(j)[1] = val.elements.get(i)[1];
						break;
					}
				}

			}
		}

		/**
		 * @param the
		 *            given int check if it repeats in the elements as and input
		 */
		boolean inputRepeats(final int val)
		{
			for (int i = 0; i < elements.size(); i++)
			{
				if (elements.get(i)[0] == val)
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * checks whether any output repeats
		 */
		boolean outputRepetition()
		{
			for (int i = 0; i < elements.size(); i++)
			{
				for (int j = i + 1; j < elements.size(); j++)
				{
					if (elements.get(i)[1] == elements.get(j)[1])
					{
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Detect the S orbits
		 */
		List<Permutation> decomposeToSigmaOrbits()
		{
			List<Permutation> decomposition = new ArrayList<Permutation>();
			while (elements.size() > 0)
			{
				// while there are elements to delete
				Permutation per = new Permutation();
				int nextToSearch = elements.get(0)[0]; // current is the first
														// element
				boolean dead = false;
				// Follows outputs until one returns to an input already in this orbit. Every step
				// removes an element, so the permutation ends empty. An output with no matching
				// input makes findInputIndex return -1, and get then throws.
				while (!dead)
				{
					// if enters here an orbit is formed
					int[] arr = new int[2];
					int i = findInputIndex(nextToSearch);
					arr[0] = elements.get(i)[0];
					arr[1] = elements.get(i)[1];
					per.elements.add(arr);
					nextToSearch = arr[1];
					elements.remove(i);
					dead = per.inputRepeats(arr[1]);
				}
				decomposition.add(per);
			}
			return decomposition;

		}
	}

	List<double[]> getABCDlist()
	{
		return abcdList;
	}

	/**
	 * Counts every entry of the final lists, one per panel and roof passed to the constructor.
	 */
	int getHowManyRoofs()
	{
		return finalBuildingSections.size();
	}

	/**
	 * Splits a section with more than two cuts into several polygons. The cut points are ordered
	 * along the line through the first cut point and the farthest one, and each pair is joined
	 * across the gap.
	 */
	void finalCutBuildingAbove(final int p, final int sc) {
		//find the cut vertex farthest from the first cut vertex
		//the first point is the first vertex ocupie by a flag = 2 (cut)
		vector3D point1 = new vector3D();
		vector3D point2 = new vector3D();
		float currentMaxDist = 0;
		boolean startViolation = true;
		for (int vk=0; vk < buildingSections.get(p).get(sc).size(); vk++)
		{
			if (buildingSectionsFlags.get(p).get(sc).get(vk)==2) {
				if (startViolation) {
					point1 = new vector3D(buildingSections.get(p).get(sc).get(vk));
					startViolation = false;
				} else {
					float currentDistance=point1.subtract(buildingSections.get(p).get(sc).get(vk)).absoluteValue();
					// Because of >=, the later of two equally distant cut points wins.
					if (currentDistance >= currentMaxDist) {	
						point2 = new vector3D(buildingSections.get(p).get(sc).get(vk));
						currentMaxDist = currentDistance;
					}
				}
			}
		}
		vector3D normalTransporter = point2.subtract(point1);
		List<Integer> cutVertices = new ArrayList<Integer>();
		List<Float> cutDotProducts = new ArrayList<Float>();

		//commit dotproduct;
		for (int vk=0; vk < buildingSections.get(p).get(sc).size(); vk++)
		{
			if (buildingSectionsFlags.get(p).get(sc).get(vk)==2) {
				cutVertices .add(vk);
				cutDotProducts.add(normalTransporter.scalarProduct(buildingSections.get(p).get(sc).get(vk)));
			}
		}
		List<Integer> cutVerticesOrdered = new ArrayList<Integer>();
		List<Float> cutDotProductsOrdered = new ArrayList<Float>(); 
		while (cutVertices.size() > 0) {
			int verticeToAdd = -1;
			float minProduct = Float.MAX_VALUE;
			for (int i=0; i < cutVertices.size(); i++)
			{
				// This is a selection sort, ascending by position along the cut line.
				if (cutDotProducts.get(i) < minProduct) {
					verticeToAdd = i;
					minProduct = cutDotProducts.get(i);
				}
			}
			cutVerticesOrdered.add(new Integer(cutVertices.get(verticeToAdd)));
			cutDotProductsOrdered.add(new Float(cutDotProducts.get(verticeToAdd)));
			cutVertices.remove(verticeToAdd);
			cutDotProducts.remove(verticeToAdd);
		}
		// clean the lists that won't be used now.
		cutVertices.clear();
		cutDotProducts.clear();

		Permutation permutation= new Permutation();
		permutation.makeSingleCycle(buildingSections.get(p).get(sc).size());
		// now we have order of cuting for one and only one section.
		Permutation cutVectorsOrdered= new Permutation();
		// Cut points are paired in order along the line: (1st, 2nd), (3rd, 4th) and so on. An odd
		// count throws at q + 1. The indices refer to the section after its -1 vertices were
		// removed, so they match the flags.
		for (int q=0; q < cutVerticesOrdered.size(); q+=2)
		{
			int[] qp= {cutVerticesOrdered.get(q), cutVerticesOrdered.get(q+1)};
			cutVectorsOrdered.addElement(qp);
		}
		permutation.changeElements(cutVectorsOrdered);
		// a repeated output means the pairs must be joined in the opposite direction
		if (permutation.outputRepetition()) {
			cutVectorsOrdered.reverse();
			permutation.makeSingleCycle(buildingSections.get(p).get(sc).size());
			permutation.changeElements(cutVectorsOrdered);
		}
		// every orbit of the permutation is one new section
		List<Permutation> sigmaOrbits = permutation.decomposeToSigmaOrbits();
		ArrayList<vector3D> newCutVertices = new ArrayList<vector3D>();
		ArrayList<Integer> newCutFlags = new ArrayList<Integer>();
		for (int i=0; i<sigmaOrbits.size(); i++) {
			ArrayList<vector3D> newCut = new ArrayList<vector3D>();
			ArrayList<Integer> newCutFlagList = new ArrayList<Integer>();
			for (int j=0; j<sigmaOrbits.get(i).elements.size(); j++)
			{
				newCut.add(new vector3D(buildingSections.get(p).get(sc).get(sigmaOrbits.get(i).elements.get(j)[0])));
				newCutFlagList.add(buildingSectionsFlags.get(p).get(sc).get(sigmaOrbits.get(i).elements.get(j)[0]));
			}
			this.finalBuildingSections.get(p).add(newCut);
			this.finalBuildingSectionsFlags.get(p).add(newCutFlagList);
			this.finalBuildingSectionsTypes.get(p).add(buildingSectionsTypes.get(p).get(sc));
		}
	}

	/**
	 * The count covers panels and roofs, one entry each.
	 */
	void initFinalLists(final int howManyPanels2) {
		this.finalBuildingSections = new ArrayList<ArrayList<ArrayList<vector3D>>>();
		this.finalBuildingSectionsTypes = new ArrayList<ArrayList<Integer>>();
		this.finalBuildingSectionsFlags = new ArrayList<ArrayList<ArrayList<Integer>>>();
		for (int i=0; i<howManyPanels2;i++)
		{
			ArrayList<ArrayList<Integer>> fsFlags = new ArrayList<ArrayList<Integer>>();
			ArrayList<ArrayList<vector3D>> fs = new  ArrayList<ArrayList<vector3D>>();
			ArrayList<Integer> fsTypes = new ArrayList<Integer>();
			finalBuildingSections.add(fs);
			finalBuildingSectionsTypes.add(fsTypes);
			finalBuildingSectionsFlags.add(fsFlags);
		}
	}

	void cutBuildingAboveFlatPanels() {
		/*this function works on the already created buildingSection descriptors
		 * and cuts only the sections that are not panels (type greater than 0).
		 */
		int example_iMax = howManyPanelsAndRoofs;
		for (int p = 0; p < example_iMax; p++) 
		{
			double[] abcd = abcdList.get(p);
			for (int sc = 0; sc < buildingSections.get(p).size(); sc++)
			{
				// Only roof and forbidden sections (type above 0) are cut. Panel sections are not
				// carried into the final lists by this pass.
				if (this.buildingSectionsTypes.get(p).get(sc)>0) {
					// to execute this operation the argument must be at 
					//least type 1 - it is assumed to be flat and have no forbidden areas.
				
					/*BuildingSection corresponding to panel starts with the original panel
					 *vertices. There is a total match between the order of it's vertices
					 *and vertices flags (buildingSectionsFlags[p][sc])
					 */
					int cutsCount = 0;
					//pc is number of cuts per panel vector/section (pvc)
					for (int pc = 0; pc < buildingSections.get(p).get(sc).size(); pc++) 
					{
						//find flag of previous pair corresponding to pc
						//if it is not equal and product of flags is negative
						// cut vector section (pvc)
						int vl= buildingSections.get(p).get(sc).size();
						if ((buildingSectionsFlags.get(p).get(sc).get(modulo(pc-1,vl))
								*buildingSectionsFlags.get(p).get(sc).get(modulo(pc,vl)))<0)
						{
							if ((buildingSectionsFlags.get(p).get(sc).get(modulo(pc-1,vl))<2)&&
									(buildingSectionsFlags.get(p).get(sc).get(modulo(pc,vl))<2)
									)
							{
								///////////////////////////////////
								vector3D t = cutVector(abcd,
										buildingSections.get(p).get(sc).get(modulo(pc-1,vl)),
										buildingSections.get(p).get(sc).get(modulo(pc,vl)));
								////////////////////////////////////
								cutsCount+=1;
								if (pc>0)
								{
									buildingSections.get(p).get(sc).add(modulo(pc,vl),t);
									buildingSectionsFlags.get(p).get(sc).add(modulo(pc,vl),2);
									pc++;
								}
								else
								{
									buildingSections.get(p).get(sc).add(t);
									buildingSectionsFlags.get(p).get(sc).add(2);
								}
							}
						}
					}
					// remove vertices on which flag<=0. Flag=2 never below plane
					for (int i=0; i<buildingSections.get(p).get(sc).size();)
					{
						if (buildingSectionsFlags.get(p).get(sc).get(i)<1)
						{
							buildingSections.get(p).get(sc).remove(i);
							buildingSectionsFlags.get(p).get(sc).remove(i);
						}
						else i++;
					}
					if (cutsCount>2)
					{
						this.finalCutBuildingAbove(p,sc);
					}
					else
					{
						// save cut section under the right indexing
						this.finalBuildingSections.get(p).add(buildingSections.get(p).get(sc));
						this.finalBuildingSectionsFlags.get(p).add(buildingSectionsFlags.get(p).get(sc));
						this.finalBuildingSectionsTypes.get(p).add(buildingSectionsTypes.get(p).get(sc));
					}
				}
			}
		}
	}

}
