/*
 * Builds and draws a sun trajectory as a list of 3D points for an OpenGL ES scene, and splits it
 * where it passes a horizon ring or a roof outline taken from a HorizonSmallGLUT. add_one_point
 * appends each sample after inserting the crossing points found by detectCollisionAndEarth, each
 * flagged TO_LIGHT or TO_DARK and given an interpolated time. correctCrossings later drops
 * redundant or hidden crossings. lvectors, pointsFlags and pointsTimes are parallel lists with one
 * entry per point, while crossingPointsIndexes and crossingTimes hold one entry per crossing.
 * setFinishedSunTrajectory decides whether the path lies below, fills pointsFrontBehind and sets
 * the flag that draw_sun needs before it draws anything.
 */
package com.pelrabex;

import android.content.Context;
import android.content.res.Resources;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Most mutating and drawing methods are synchronized on the instance, so they share one lock over
 * the trajectory lists.
 */
class SunSmallGLUT extends SmallGLUT {

	/**
	 * Flattened x, y, z triples for the sun symbol's filled centre and its ring, built once in the
	 * constructor.
	 */
	private float[] sunSymbolMiddleCircleArray;
	private float[] sunSymbolRingArray;
	/**
	 * Flattened copy of lvectors, rebuilt by make_vertices_array after every change and wrapped
	 * into mVertexBuffer for drawing.
	 */
	private float[] vertices;

	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCalibrationBuffer;

	/**
	 * Rotation angles in degrees passed to glRotatef in draw_currentPozition and set through
	 * setPozition.
	 */
	private float sunPhi = (float) 0.0;
	private float sunTheta = (float) 0.0;

	/**
	 * Values stored in pointsFlags: sample points carry NO_CHANGE, crossing points TO_LIGHT or
	 * TO_DARK. They are Integer objects, so comparisons use equals, which compares values.
	 */
	private final Integer TO_DARK = -1;
	private final Integer TO_LIGHT = 1;
	private final Integer NO_CHANGE = 0;
	/**
	 * FRONT and BEHIND share the values of TO_LIGHT and TO_DARK.
	 */
	private final Integer FRONT = TO_LIGHT;
	final Integer BEHIND = TO_DARK;
	/**
	 * Trajectory points in draw order, samples and crossing points mixed; pointsFlags and
	 * pointsTimes hold one entry for each element here.
	 */
	private List<vector3D> lvectors = new ArrayList<vector3D>();
	/**
	 * Scratch lists for one step: filled by detectCollisionAndEarth, kept sorted by
	 * crossingFractions, then read and cleared by add_one_point.
	 */
	private List<vector3D> crossingVectors = new ArrayList<vector3D>();
	private List<Float> crossingFractions = new ArrayList<Float>();
	private List<Integer> crossingSunrizeSunset = new ArrayList<Integer>();
	private List<Integer> pointsFlags = new ArrayList<Integer>();
	/**
	 * Positions in lvectors of the crossing points, in ascending order; crossingTimes holds one
	 * time per entry in the same order.
	 */
	private List<Integer> crossingPointsIndexes = new ArrayList<Integer>();
	/**
	 * Cached crossing count that draw_sun uses to choose its drawing branch; refreshed wherever
	 * crossingPointsIndexes is rebuilt.
	 */
	private int crossingPointsIndexesSize = 0;
	private int crossingPointsIterator = 0;
	private List<Float> crossingTimes = new ArrayList<Float>();
	private List<Float> pointsTimes = new ArrayList<Float>();
	/**
	 * One FRONT or BEHIND per point, filled by calculateFrontBehind; draw_sun styles the segment
	 * that starts at each point by its entry.
	 */
	private List<Integer> pointsFrontBehind = new ArrayList<Integer>();
	/**
	 * Set by correctCrossings when a kept crossing lies clearly above both z = 0 and the roof
	 * plane; while set, setFinishedSunTrajectory skips its below-path check.
	 */
	private boolean wasCrossing = false;
	private boolean sunTrajectoryFinished = false;
	private boolean sunTrajectoryShown = true;
	private boolean compassCalibration = false;
	private boolean sunTrajectoryBelow = false;

	/**
	 * Four points 0.1 to either side of the view axis at depth -7, drawn as the calibration cross.
	 */
	private float[] calibrationPoint = { +0.1f, 0.0f, -7f, -0.1f, 0.0f, -7f,
			0.0f, +0.1f, -7f, 0.0f, -0.1f, -7f, };

	private vector3D calibrationCaptionPoint = new vector3D(0.0f, +0.2f,
			-7.0f);

	private List<vector3D> sunSymboMiddleCircleList = new ArrayList<vector3D>();
	private List<vector3D> sunSymboRingList = new ArrayList<vector3D>();

	private vector3D sunCaptionPoint = new vector3D(+0.3f, 0.0f, -7f);

	private FloatBuffer sunSymbolMiddleCircleBuffer;
	private FloatBuffer sunSymbolRingBuffer;
	private String putObjectHere;
	private Resources res;

	/**
	 * Symbol geometry has to be listed before it is flattened and wrapped into buffers, so these
	 * three steps run in this order.
	 */
	SunSmallGLUT(float aspect, Context context) {
		setUpSunSymbolVertexes();
		make_vertices_array_for_sun_symbol();

		sunSymbolMiddleCircleBuffer = getFloatBufferFromFloatArray(sunSymbolMiddleCircleArray);
		sunSymbolRingBuffer = getFloatBufferFromFloatArray(sunSymbolRingArray);
		res = context.getResources();
		putObjectHere = res.getString(R.string.SunSmallGLUT_PutObjectHere);
	}

	/**
	 * 18 steps of 20 degrees in phi go round the full circle. The centre gets one vertex per step
	 * (18, drawn as a fan). The ring gets two per step, at theta 1.5 for phi 20i and 1.6 for phi
	 * 20(i+1), giving 36 vertices that a triangle strip joins into a band.
	 */
	private void setUpSunSymbolVertexes() {
		for (int i = 0; i < 18; i++) {
			vector3D vect1 = new vector3D();
			vector3D vect2 = new vector3D();
			vector3D vect3 = new vector3D();
			vect1.setRhoThetaPhi(-7f, 0.7f, 20 * i);
			vect2.setRhoThetaPhi(-7f, 1.5f, 20 * i);
			vect3.setRhoThetaPhi(-7f, 1.6f, 20 * (i + 1));
			sunSymboMiddleCircleList.add(vect1);
			sunSymboRingList.add(vect2);
			sunSymboRingList.add(vect3);
		}
	}

	/**
	 * Copies each vector into three consecutive floats, so vertex i sits at indexes 3i, 3i+1 and
	 * 3i+2, matching glVertexPointer with size 3 and stride 0.
	 */
	private synchronized void make_vertices_array_for_sun_symbol() {
		sunSymbolMiddleCircleArray = null;
		sunSymbolRingArray = null;
		sunSymbolMiddleCircleArray = new float[sunSymboMiddleCircleList.size() * 3];
		sunSymbolRingArray = new float[sunSymboRingList.size() * 3];
		for (int i = 0; i < sunSymboMiddleCircleList.size(); i++) {
			sunSymbolMiddleCircleArray[i * 3] = sunSymboMiddleCircleList.get(i).x;
			sunSymbolMiddleCircleArray[i * 3 + 1] = sunSymboMiddleCircleList
					.get(i).y;
			sunSymbolMiddleCircleArray[i * 3 + 2] = sunSymboMiddleCircleList
					.get(i).z;
		}
		for (int i = 0; i < sunSymboRingList.size(); i++) {
			sunSymbolRingArray[i * 3] = sunSymboRingList.get(i).x;
			sunSymbolRingArray[i * 3 + 1] = sunSymboRingList.get(i).y;
			sunSymbolRingArray[i * 3 + 2] = sunSymboRingList.get(i).z;
		}
	}

	/**
	 * Same flattening for the trajectory; an empty lvectors yields a zero-length array.
	 */
	private synchronized void make_vertices_array() {
		vertices = null;
		vertices = new float[lvectors.size() * 3];
		for (int i = 0; i < lvectors.size(); i++) {
			vertices[i * 3] = lvectors.get(i).x;
			vertices[i * 3 + 1] = lvectors.get(i).y;
			vertices[i * 3 + 2] = lvectors.get(i).z;
		}
	}

	/**
	 * Counts how often the segment from new vector3D(sun, 0.5f) to the fixed point (0, 0, 5)
	 * passes through the wedges between consecutive wall points. Each hit adds or subtracts 1
	 * depending on direction. When no wedge is hit it returns -1 rather than 0.
	 */
	private synchronized int detectUpBelowSun(vector3D sun,
			HorizonSmallGLUT hor) {
		int ileKrzyzuje = 0;
		List<vector3D> walls = new ArrayList<vector3D>();
		walls = hor.get_vectors();
		double abcd[] = hor.getABCD();
		abcd[3] = 0;
		vector3D sunpoint1 = new vector3D(0.0f, 0.0f, 5f);
		// pozostaje true, jezeli zadna sciana nie zostala przecieta
		boolean noWallCrossed = true;

		// Needs at least two wall points to form an edge, and does nothing while the trajectory is
		// empty.
		if (walls.size() > 1 && lvectors.size() > 0) {
			vector3D middlepoint = new vector3D(sun, 0.5f);
			for (int index = 0; index < walls.size() - 1; index++) {

				vector3D p1 = walls.get(index);
				vector3D p2 = walls.get(index + 1);
				// p1 x p2 is the normal of the plane through the origin and both wall points; the
				// signs of wynik1 and wynik2 give the side of that plane on which each end of the
				// segment lies.
				vector3D normal = p1.vectorProduct(p2);
				float l1 = p1.scalarProduct(p1);
				float l2 = p2.scalarProduct(p2);
				float c90 = p1.scalarProduct(p2);
				// l1, l2 and c90 form the Gram matrix of p1 and p2; detA is minus its determinant
				// and is zero when p1 and p2 are parallel.
				float detA = c90 * c90 - l1 * l2;

				float wynik1 = middlepoint.scalarProduct(normal);
				float wynik2 = sunpoint1.scalarProduct(normal);
				// A negative product means the two ends lie on opposite sides, so the segment
				// meets the plane.
				if (wynik1 * wynik2 < 0) {
					// przejscie posec. sprawdzic czy snieżny dyk lezy w
					// srodku
					// odcinka
					float crossingFraction = wynik1 / (wynik1 - wynik2);
					vector3D crossing = middlepoint.sum(sunpoint1
							.subtract(middlepoint).mult(crossingFraction));
					float b1 = crossing.scalarProduct(p1);
					float b2 = crossing.scalarProduct(p2);
					// k1 and k2 solve crossing = k1*p1 + k2*p2 by Cramer's rule. k1 > 0, k2 > 0
					// and k1 + k2 < 1 hold only inside the triangle of the origin, p1 and p2: k1 =
					// 0.3 with k2 = 0.4 passes, k1 = 0.7 with k2 = 0.5 fails.
					float k1 = (c90 * b2 - l2 * b1) / detA;
					float k2 = (c90 * b1 - l1 * b2) / detA;
					if (1 - k1 - k2 > 0 && k1 > 0 && k2 > 0) {
						// Because the signs differ, this is true exactly when the sun end is on
						// the positive side and the fixed end on the negative side.
						if (wynik2 < 0 || wynik1 > 0)
							ileKrzyzuje++;
						else
							ileKrzyzuje--;

						noWallCrossed = false;
					}
				}
			}
		}
		if (noWallCrossed) {
			return -1;
		} else {
			return ileKrzyzuje;
		}
	}

	/**
	 * This finds where the step from the last trajectory point to sunpoint crosses the horizon
	 * ring or the roof outline. The results are appended to crossingVectors, crossingFractions and
	 * crossingSunrizeSunset.
	 */
	private synchronized void detectCollisionAndEarth(float[] sunpoint,
			HorizonSmallGLUT roof) {

		// Only the normal (a, b, c) of the roof plane is used below; the constant term is set to
		// zero.
		double abcd[] = roof.getABCD();
		abcd[3] = 0;

		// Default horizon ring: four points at distance 10 on the +x, +y, -x and -y axes, with e
		// repeating a so that the ring closes.
		vector3D a = new vector3D(10f, 0.0f, 0.0f);
		vector3D b = new vector3D(0.0f, 10f, 0.0f);
		vector3D c = new vector3D(-10f, 0.0f, 0.0f);
		vector3D d = new vector3D(0.0f, -10f, 0.0f);
		vector3D e = new vector3D(10f, 0.0f, 0.0f);
		float dx = (float) abcd[0];
		float dy = (float) abcd[1];
		float dz = (float) abcd[2];
		double k = abcd[3];
		vector3D s = new vector3D(dx, dy, dz);
		vector3D zAxis = new vector3D(0f, 0f, 1f);
		double theta = s.getDegTheta();
		// z x s and s x z are opposite horizontal directions perpendicular to the roof normal;
		// crossing each with s again gives directions in the roof plane, flipped where needed so
		// their z is not negative.
		vector3D ab = zAxis.vectorProduct(s);
		vector3D ba = s.vectorProduct(zAxis);
		ab.z = 0;
		ba.z = 0;
		vector3D ab2 = ab.vectorProduct(s);
		vector3D ba2 = ba.vectorProduct(s);

		vector3D c2;
		vector3D a2;

		if (ab2.z < 0)
			a2 = ab2.mult(-1);
		else
			a2 = ab2;
		if (ba2.z < 0)
			c2 = ba2.mult(-1);
		else
			c2 = ba2;

		// c2 becomes the mean of the two in-plane directions and d2 the horizontal part of the
		// normal, so the four candidates are ab, ba, c2 and d2.
		c2 = a2.sum(c2);
		c2 = c2.mult(0.5f);
		vector3D d2 = new vector3D(dx, dy, 0f);

		// When getDegTheta of the roof normal exceeds 2, the default ring is replaced by the four
		// candidate directions.
		if (theta > 2.0f) {
			List<vector3D> l = new ArrayList<vector3D>();
			List<vector3D> l2 = new ArrayList<vector3D>();
			l2.add(ab);
			l2.add(ba);
			l2.add(c2);
			l2.add(d2);
			// Selection sort by getDegPhi: each pass moves the remaining candidate with the
			// smallest phi, passed through normuj and scaled by 10, into l. temp starts at 0, so a
			// candidate is taken every pass and the loop ends after four passes.
			do {
				double phi = 370.0f;
				int temp = 0;
				for (int i = 0; i < l2.size(); i++) {
					if (l2.get(i).getDegPhi() < phi) {
						phi = l2.get(i).getDegPhi();
						temp = i;
					}
				}
				l.add(l2.get(temp).normuj().mult(10f));

				l2.remove(temp);
			} while (l2.size() > 0);

			a = l.get(0);
			b = l.get(1);
			c = l.get(2);
			d = l.get(3);
			e = l.get(0);
		}

		// Prepending a, b, c, d and e one at a time leaves the order e, d, c, b, a followed by the
		// roof outline. Indexes 0 to 3 are ring edges, 4 joins the ring to the roof, and 5 onwards
		// are roof edges.
		List<vector3D> a2a = new ArrayList<vector3D>();
		a2a.addAll(roof.get_vectors());
		a2a.add(0, a);
		a2a.add(0, b);
		a2a.add(0, c);
		a2a.add(0, d);
		a2a.add(0, e);

		// The step runs from the last stored point to the new sunpoint, so before the first sample
		// there is nothing to test.
		if (a2a.size() > 1 && lvectors.size() > 0) {
			vector3D middlepoint = new vector3D(sunpoint, 0.5f);
			vector3D sunpoint2 = lvectors.get(lvectors.size() - 1);
			sunpoint2 = new vector3D(sunpoint2, 0.5f);

			for (int index = 0; index < a2a.size() - 1; index++) {
				if (index == 4) {
					continue; // pomijaj odcinek laczacy punkty horyzontu z dachem
				}
				vector3D p1 = a2a.get(index);
				vector3D p2 = a2a.get(index + 1);
				vector3D normal = p1.vectorProduct(p2);
				float l1 = p1.scalarProduct(p1);
				float l2 = p2.scalarProduct(p2);
				float c90 = p1.scalarProduct(p2);
				float detA = c90 * c90 - l1 * l2;

				// wynik1 is the side of the previous point and wynik2 the side of the new one,
				// relative to the plane through the origin and the edge p1-p2.
				float wynik1 = sunpoint2.scalarProduct(normal);
				float wynik2 = middlepoint.scalarProduct(normal);
				if (wynik1 * wynik2 < 0) {
					// przejscie posec. sprawdzic czy snieżny dyk lezy w
					// srodku
					// odcinka
					float crossingFraction = wynik1 / (wynik1 - wynik2);
					// crossingFraction is the crossing's fraction along the step. For example, sides 2 and -6
					// give 2 / (2 + 6) = 0.25.
					vector3D crossing = sunpoint2.sum(middlepoint
							.subtract(sunpoint2).mult(crossingFraction));
					// Crossings noticeably below the plane z = 0 are ignored.
					if (crossing.z < -0.005) {
						continue;
					}

					float b1 = crossing.scalarProduct(p1);
					float b2 = crossing.scalarProduct(p2);
					float k1 = (c90 * b2 - l2 * b1) / detA;
					float k2 = (c90 * b1 - l1 * b2) / detA;
					// Same triangle test as in detectUpBelowSun: the crossing is kept only if it
					// falls between the origin, p1 and p2.
					if (1 - k1 - k2 > 0 && k1 > 0 && k2 > 0) {

						// Crossings are kept in ascending crossingFraction, so several found in one step are
						// inserted into the trajectory in the order the path meets them.
						if (crossingVectors.size() < 1) {
							// pierwszy element wektora
							crossingVectors.add(crossing.mult(2));
							crossingFractions.add(crossingFraction);
							// With opposite signs this holds exactly when the previous point is on
							// the positive side; that direction is recorded as TO_LIGHT, the other
							// as TO_DARK.
							if (wynik2 < 0 || wynik1 > 0)

								if (index < 4)
									// nie musze bawic sie w bufor, nie zmieni
									// kolejnosci, chyba ze bedzie szybkie
									// cyrkulowanie wiekszej liczby punktow
									crossingSunrizeSunset.add(TO_LIGHT);
								else
									crossingSunrizeSunset.add(TO_LIGHT);
							else

							if (index < 4)
								crossingSunrizeSunset.add(TO_DARK);
							else
								crossingSunrizeSunset.add(TO_DARK);
						} else { // juz bylo :)
							// Inserts before the first stored crossing with a larger fraction, so
							// equal fractions go after existing ones. Fractions 0.2 and 0.7 with a
							// new 0.5 give 0.2, 0.5, 0.7.
							int test = 0;
							for (; test < crossingVectors.size(); test++) {
								if (crossingFraction < crossingFractions.get(test)) {
									crossingVectors.add(test,
											crossing.mult(2));
									crossingFractions.add(test, crossingFraction);
									if (wynik2 < 0 || wynik1 > 0)
										if (index < 4)
											crossingSunrizeSunset
													.add(test, TO_LIGHT);
										else
											crossingSunrizeSunset.add(test,
													TO_LIGHT);

									else
										if (index < 4)
										crossingSunrizeSunset.add(test,
												TO_DARK);
									else
										crossingSunrizeSunset.add(test, TO_DARK);
									break;
								}
							}
							// No larger fraction was found, so the crossing goes at the end; test
							// equals the size here, so add(test, ...) appends.
							if (test == crossingVectors.size()) {
								crossingVectors.add(crossing.mult(2));
								crossingFractions.add(crossingFraction);
								if (wynik2 < 0 || wynik1 > 0)
									if (index < 4)
										crossingSunrizeSunset.add(test,
												TO_LIGHT);
									else
										crossingSunrizeSunset.add(test,
												TO_LIGHT);
								else
									if (index < 4)
									crossingSunrizeSunset.add(test, TO_DARK);
								else
									crossingSunrizeSunset.add(test, TO_DARK);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Appends one sample and any crossings on the step leading to it, then rebuilds the vertex
	 * buffer. Clearing sunTrajectoryFinished first stops draw_sun from drawing the trajectory
	 * until setFinishedSunTrajectory runs again.
	 */
	synchronized void add_one_point(float[] sunpoint, boolean rightaway,
			HorizonSmallGLUT roof, float localTime, float deltaTime) {
		sunTrajectoryFinished = false;
		// Crossings go in before the new sample and in fraction order, so crossing i lands at
		// InsertIndex + i. With 5 stored points and two crossings, the crossings become points 5
		// and 6 and the sample becomes point 7.
		int InsertIndex = lvectors.size();
		detectCollisionAndEarth(sunpoint, roof);
		for (int i = 0; i < crossingVectors.size(); i++) {
			lvectors.add(crossingVectors.get(i));
			pointsFlags.add(crossingSunrizeSunset.get(i));
			crossingPointsIndexes.add(InsertIndex + i);
			crossingPointsIndexesSize = crossingPointsIndexes.size();
			// The crossing time is interpolated back from the current measurement. With localTime
			// 6.5, deltaTime 0.5 and crossingFraction 0.4 it is 6.5 - 0.6*0.5 = 6.2. A result below 0 wraps, so
			// -0.15 becomes 23.85.
			float time = localTime - (1 - crossingFractions.get(i))* deltaTime;
			
			if (time < 0)
				time += 24;
			crossingTimes.add(time);
			pointsTimes.add(time); //dodaj czas przeciecia jako punkt pomiarowy
		}

		// The sample itself is flagged NO_CHANGE and timed with localTime, which keeps lvectors,
		// pointsFlags and pointsTimes the same length.
		vector3D newSunpos = new vector3D(sunpoint);
		lvectors.add(newSunpos);
		pointsFlags.add(NO_CHANGE);
		pointsTimes.add(localTime); //dodaj czas pomiaru
		make_vertices_array();
		mVertexBuffer = getFloatBufferFromFloatArray(vertices);
		// The scratch lists must be emptied here, or the next step would insert these crossings
		// again.
		crossingVectors.clear();
		crossingSunrizeSunset.clear();
		crossingFractions.clear();
	}

	/**
	 * Filters the recorded crossings and rebuilds the point lists without the dropped ones. The
	 * local lists below shadow the fields of the same names: unqualified names are the new lists,
	 * this-prefixed names the current state, which is copied over at the end.
	 */
	synchronized void correctCrossings(HorizonSmallGLUT roof) {
		double abcd[] = roof.getABCD();
		abcd[3] = 0;
		wasCrossing = false;
		List<Integer> crossingPointsIFlags = new ArrayList<Integer>();
		List<Integer> pointsFlags = new ArrayList<Integer>();
		List<Float> pointsTimes = new ArrayList<Float>();
		List<Integer> crossingPointsIndexes = new ArrayList<Integer>();
		List<Float> crossingTimes = new ArrayList<Float>();
		List<vector3D> lvectors = new ArrayList<vector3D>();

		for (int i = 0; i < this.crossingPointsIndexes.size(); i++) {
			if (this.lvectors.get(this.crossingPointsIndexes.get(i)).z < -0.01) {
				// jezeli Vectora znalazl sie pod ziemia
				continue;
			}
			// Neighbours are looked up among all crossings, including those skipped above. The
			// lookup wraps with modulo, so the previous neighbour of the first crossing is the
			// last one.
			Integer flag = this.pointsFlags.get(this.crossingPointsIndexes
					.get(i));
			Integer flagPrev = this.pointsFlags.get(this.crossingPointsIndexes
					.get(modulo((i - 1), this.crossingPointsIndexes.size())));
			Integer flagNext = this.pointsFlags.get(this.crossingPointsIndexes
					.get(modulo((i + 1), this.crossingPointsIndexes.size())));

			// Of a run of consecutive TO_LIGHT crossings only the last is kept, and of a run of
			// TO_DARK only the first. For flags L, L, D, D, crossing 0 is dropped (next is L), 1
			// is kept, 2 is kept (previous is L) and 3 is dropped (previous is D).
			if (flag.equals(TO_LIGHT))
				if (flagNext.equals(TO_LIGHT)) {// jezeli juz jestesmy w
												// zastanawialismy sie czy tego
												// nie pomijac
					// pass
				} else { // tylko takie chce
					crossingPointsIndexes.add(this.crossingPointsIndexes.get(i));
					crossingTimes.add(this.crossingTimes.get(i));
					crossingPointsIFlags.add(flag);
				}
			else // jezeli idziemy spod ziemi
				if (flag.equals(TO_DARK))
					if (flagPrev.equals(TO_DARK)) {
						// co chce usunac juz raz bylo, nie inne ciemne mi
						// przeszkadza
						// pass
					} else { // to jest prawidlowy przypadek dla zmierzchu
						crossingPointsIFlags.add(flag);
						crossingTimes.add(this.crossingTimes.get(i));
						crossingPointsIndexes
								.add(this.crossingPointsIndexes.get(i));
					}
		}
		// The field is refilled below with the new positions of the kept crossings, which shift as
		// dropped points are removed.
		this.crossingPointsIndexes.clear();
		// składamy wszystko do kupy
		List<Float> keptCrossingTimes = new ArrayList<Float>();
		// Samples are always kept. A crossing point is kept only if its index and flag were
		// selected above and it lies above the roof plane; the margin of -0.01 also admits points
		// just under it.
		for (int i = 0; i < this.lvectors.size(); i++)
			if (this.pointsFlags.get(i).equals(NO_CHANGE)) {
				// zwykly wektor
				lvectors.add(this.lvectors.get(i));
				pointsFlags.add(NO_CHANGE);
				pointsTimes.add(this.pointsTimes.get(i));
			} else
				for (int j = 0; j < crossingPointsIndexes.size(); j++) {
					// patrze na przejscia
					if (i == crossingPointsIndexes.get(j))
						if (this.pointsFlags.get(i).equals(
								crossingPointsIFlags.get(j)))
							if (aboveRoofSurface(this.lvectors.get(i), abcd,
									-0.01)) {
								// przejscie nad powierzchnia dachu zostaje

								this.crossingPointsIndexes
										.add(lvectors.size());
								keptCrossingTimes.add(crossingTimes.get(j));
								lvectors.add(this.lvectors.get(i));
								pointsFlags.add(this.pointsFlags.get(i));
								pointsTimes.add(this.pointsTimes.get(i));
							}
				}
		// teraz test przejscia pod dachem ale nad ziemia
		for (int i = 0; i < this.crossingPointsIndexes.size(); i++)
			if (lvectors.get(this.crossingPointsIndexes.get(i)).z > 0.01)
				if (aboveRoofSurface(
						lvectors.get(this.crossingPointsIndexes.get(i)), abcd,
						0.01)) {
					// wasCrossing means that at least one kept crossing lies more than 0.01 above
					// both z = 0 and the roof plane.
					wasCrossing = true;
				}
		// Copies the rebuilt lists into the fields, so the three point lists and crossingTimes
		// line up with the new indexes.
		this.lvectors.clear();
		this.lvectors.addAll(lvectors);
		this.pointsFlags.clear();
		this.pointsFlags.addAll(pointsFlags);
		this.pointsTimes.clear();
		this.pointsTimes.addAll(pointsTimes);
		this.crossingTimes.clear();
		this.crossingTimes.addAll(keptCrossingTimes);
		crossingPointsIndexesSize = this.crossingPointsIndexes.size();
		make_vertices_array();
		mVertexBuffer = getFloatBufferFromFloatArray(vertices);

	}

	/**
	 * Returns the array itself, which is replaced on every rebuild.
	 */
	public synchronized float[] getVertices() {
		return vertices;
	}

	/**
	 * Draws nothing until setFinishedSunTrajectory or showSunTrajectory has set
	 * sunTrajectoryFinished.
	 */
	synchronized void draw_sun(GL11 gl, GLText textRenderer2) {
		if (sunTrajectoryFinished && sunTrajectoryShown) {
			gl.glColor4f(0.5f, 0.0f, 0.2f, 0.3f);
			gl.glLineWidth(10);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
			// Without crossings the whole path gets one style: opaque white at width 1 when it
			// lies below, otherwise translucent at width 10.
			if (crossingPointsIndexesSize == 0) {
				if (sunTrajectoryBelow ) {
					gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
					gl.glLineWidth(1);
				} else {
					gl.glColor4f(0.5f, 0.2f, 0.0f, 0.3f);
					gl.glLineWidth(10);
				}
				gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, lvectors.size());
				gl.glColor4f(0.0f, 0.0f, 1.0f, 1.0f);
				gl.glPointSize(5.0f);
				gl.glDrawArrays(GL10.GL_POINTS, 0, lvectors.size());

				// let's draw a text
				gl.glEnable(GL10.GL_TEXTURE_2D);
				// enable texture + alpha blending
				gl.glEnable(GL10.GL_BLEND);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				textRenderer2.begin(1.0f, 0.5f, 0.5f, 1.0f); // begin text
																// rendering

				

				for (int i = 0; i < lvectors.size(); i++) {
					// Each time label is drawn at its point and oriented by the point's normalized
					// direction.
					vector3D c = lvectors.get(i).normuj();
					vector3D d = lvectors.get(i);
					textRenderer2.drawRotated(
							decimalToMinutes(pointsTimes.get(i)), d.x, d.y, d.z,
							c.x, c.y, c.z);

				}
				textRenderer2.end();
				// disable texture + alpha
				gl.glDisable(GL10.GL_BLEND);
				gl.glDisable(GL10.GL_TEXTURE_2D);
			} else {
				// With crossings, each segment from point k to k+1 is drawn on its own and styled
				// by pointsFrontBehind[k]. This needs at least lvectors.size() - 1 entries there,
				// and calculateFrontBehind provides one per point.
				for (crossingPointsIterator = 0; crossingPointsIterator < lvectors
						.size() - 1; crossingPointsIterator++)
					if (pointsFrontBehind.get(crossingPointsIterator).equals(
							FRONT)) {
						gl.glColor4f(0.5f, 0.2f, 0.0f, 0.3f);
						gl.glLineWidth(10);
						gl.glDrawArrays(GL10.GL_LINES, crossingPointsIterator,
								2);
					} else {
						gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
						gl.glLineWidth(1);
						gl.glDrawArrays(GL10.GL_LINES, crossingPointsIterator,
								2);
					}
				// let's draw points
				gl.glColor4f(0.0f, 0.0f, 1.0f, 1.0f);
				gl.glPointSize(5.0f);
				gl.glDrawArrays(GL10.GL_POINTS, 0, lvectors.size());

				// let's draw a text
				gl.glEnable(GL10.GL_TEXTURE_2D);
				// enable texture + alpha blending
				gl.glEnable(GL10.GL_BLEND);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				textRenderer2.begin(1.0f, 0.5f, 0.5f, 1.0f); // begin text
																// rendering

				

				for (int i = 0; i < lvectors.size(); i++) {
					vector3D c = lvectors.get(i).normuj();
					vector3D d = lvectors.get(i);
					// crossing vectors are not drawn, they will be drawn in the
					// next loop
					if (pointsFlags.get(i).equals(NO_CHANGE)) 
						textRenderer2.drawRotated(
							decimalToMinutes(pointsTimes.get(i)), d.x, d.y, d.z,
							c.x, c.y, c.z);

				 }
				textRenderer2.end();

				// Crossing labels take their times from crossingTimes, locate their points through
				// crossingPointsIndexes, and use a separate white text pass.
				textRenderer2.begin(1.0f, 1.0f, 1.0f, 1.0f); // begin text
																// rendering

				for (int i = 0; i < crossingPointsIndexesSize; i++) {
					vector3D c = lvectors.get(crossingPointsIndexes.get(i))
							.normuj();
					vector3D d = lvectors.get(crossingPointsIndexes.get(i));
					textRenderer2.drawRotated(
							decimalToMinutes(crossingTimes.get(i)), d.x, d.y,
							d.z, c.x, c.y, c.z);

				}
				textRenderer2.end();
				// disable texture + alpha
				gl.glDisable(GL10.GL_BLEND);
				gl.glDisable(GL10.GL_TEXTURE_2D);
			}
		}

	}

	/**
	 * Draws the sun symbol while the trajectory is finished or while calibration mode is on.
	 */
	synchronized void draw_currentPozition(GL11 gl, GLText textRenderer2) {
		if (sunTrajectoryFinished || compassCalibration) {
			gl.glPushMatrix();
			
			
			// OpenGL applies the later rotation to the vertices first, so the symbol is tilted by
			// sunTheta about x and then turned by sunPhi about z; the push and pop keep this
			// rotation out of other drawing.
			gl.glRotatef(sunPhi, 0, 0, 1);
			gl.glRotatef(sunTheta, 1, 0, 0);
			

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, sunSymbolMiddleCircleBuffer);
			gl.glColor4f(1.0f, 0.0f, 0.0f, 1.0f);
			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0,
					sunSymboMiddleCircleList.size());

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, sunSymbolRingBuffer);
			gl.glColor4f(1.0f, 0.0f, 0.0f, 1.0f);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, sunSymboRingList.size());

			gl.glEnable(GL10.GL_TEXTURE_2D);
			// enable texture + alpha blending
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			textRenderer2.begin(1.0f, 0.0f, 0.0f, 1.0f); // begin text
															// rendering
			textRenderer2.drawCY("SUN", sunCaptionPoint.x, sunCaptionPoint.y,
					sunCaptionPoint.z);

			textRenderer2.end();
			// disable texture + alpha
			gl.glDisable(GL10.GL_BLEND);
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glPopMatrix();
		}
	}

	/**
	 * Draws the four-point cross and its caption, rotated by a third of the drag offsets: dX = 30
	 * gives 10 degrees about y. Mode 1 rotates with the offsets and uses draw; any other mode
	 * rotates the opposite way and uses drawRX.
	 */
	synchronized void draw_viewAngleCalibration(GL11 gl, GLText textRenderer2,
			float dX, float dY, int mode) {

		// The buffer is rebuilt from calibrationPoint on every call.
		mCalibrationBuffer = getFloatBufferFromFloatArray(calibrationPoint);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mCalibrationBuffer);
		gl.glPushMatrix();

		if (mode == 1){
			gl.glRotatef(dY / 3.0f, 1, 0, 0);
			gl.glRotatef(dX / 3.0f, 0, 1, 0);			
		} else {
			gl.glRotatef(- dY / 3.0f, 1, 0, 0);
			gl.glRotatef(- dX / 3.0f, 0, 1, 0);
		}

		gl.glColor4f(1.0f, 0.0f, 0.0f, 1.0f);
		gl.glPointSize(6.0f);
		gl.glDrawArrays(GL10.GL_POINTS, 0, 4);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		// enable texture + alpha blending
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		textRenderer2.begin(1.0f, 0.0f, 0.0f, 1.0f); // begin text rendering
		if (mode == 1)
			textRenderer2.draw(putObjectHere, calibrationCaptionPoint.x,
					calibrationCaptionPoint.y, calibrationCaptionPoint.z);
		else
			textRenderer2.drawRX(putObjectHere, calibrationCaptionPoint.x,
				calibrationCaptionPoint.y, calibrationCaptionPoint.z);

		textRenderer2.end();
		// disable texture + alpha
		gl.glDisable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glPopMatrix();

	}

	/**
	 * Formats decimal hours as H:MM and truncates the minutes: 6.75 gives 6:45 and 7.0625 gives
	 * 7:03, with a zero added before minutes below 10.
	 */
	private String decimalToMinutes(float time) {
		int hours = (int) Math.floor(time);
		int minutes = (int) ((time - hours) * 60.0f);
		if (minutes > 9)
			return Integer.toString(hours) + ":"
					+ Integer.toString(minutes);
		else
			return Integer.toString(hours) + ":0"
					+ Integer.toString(minutes);
	}

	/**
	 * Returns the live list rather than a copy, and does so without synchronization.
	 */
	List<vector3D> get_vectors() {
		return lvectors;

	}

	synchronized void clear_vectors() {
		lvectors.clear();
		pointsFlags.clear();
		crossingTimes.clear();
		crossingPointsIndexes.clear();
		crossingPointsIndexesSize=0;
		pointsTimes.clear();
		make_vertices_array();
		mVertexBuffer = getFloatBufferFromFloatArray(vertices);
		wasCrossing = false;
	}

	public List<Integer> getPointsFlags() {
		return pointsFlags;
	}

	public List<Integer> getCrossingPointsIndexes() {
		return crossingPointsIndexes;
	}

	public List<Float> getCrossingTimes() {
		return crossingTimes;
	}

	List<Float> getPointsTimes() {
		return pointsTimes;
	}

	List<Integer> getPointsFrontBehind() {
		return pointsFrontBehind;
	}

	/**
	 * Drops every point whose index is in crossingPointsIndexes, so only samples remain. The loop
	 * variables are Integer, so equals compares them by value with the stored indexes.
	 */
	private void removeAllCrossingPoints() {
		List<vector3D> lvectors = new ArrayList<vector3D>();
		List<Integer> pointsFlags = new ArrayList<Integer>();
		List<Float> pointsTimes = new ArrayList<Float>();
		boolean probeStatus;
		for (Integer i = 0; i < this.lvectors.size(); i++){
			probeStatus = true;
			for (Integer j = 0; j < this.crossingPointsIndexes.size(); j++)
				if (i.equals(this.crossingPointsIndexes.get(j))) probeStatus = false;
			if (probeStatus){
				lvectors.add(this.lvectors.get(i));
				pointsFlags.add(this.pointsFlags.get(i));
				pointsTimes.add(this.pointsTimes.get(i));				
			}
		}
		this.lvectors.clear();
		this.pointsFlags.clear();
		this.pointsTimes.clear();
		this.lvectors.addAll(lvectors);
		this.pointsFlags.addAll(pointsFlags);
		this.pointsTimes.addAll(pointsTimes);
		crossingTimes.clear();
		crossingPointsIndexes.clear();
		// Both crossing lists are now empty, so the cached count becomes 0.
		crossingPointsIndexesSize = this.crossingPointsIndexes.size();
		make_vertices_array();
		mVertexBuffer = getFloatBufferFromFloatArray(vertices);
	}

	/**
	 * Unless correctCrossings found a clear crossing, sums detectUpBelowSun over points above z =
	 * 0 and the roof plane, excluding the last point. A point that hits no wall adds -1, so three
	 * points scoring 2, -1 and -1 total 0 and the path is not marked below.
	 */
	void setFinishedSunTrajectory(HorizonSmallGLUT roof) {
		double abcd[] = roof.getABCD();
		abcd[3] = 0;
		if (!wasCrossing) {
			int flag=0;
			boolean sunTrajectoryNear=false;
			for (int i = 0; i < lvectors.size() - 1 ; i++){ 
				if ((lvectors.get(i).z > 0 ) && (aboveRoofSurface(
						lvectors.get(i), abcd, 0.0))){ 
				flag += detectUpBelowSun(lvectors.get(i), roof);
				sunTrajectoryNear=true;
				}
			}
			// A positive total removes all crossings and marks the path as below; when no point
			// qualified, the path is also marked below.
			if (flag > 0){
				removeAllCrossingPoints();
				sunTrajectoryBelow=true;
			}
			else {
				if (!sunTrajectoryNear)
					sunTrajectoryBelow=true;
				else 
					sunTrajectoryBelow=false;
			}
		}

		// Front and behind are worked out from the final crossing state before drawing is enabled.
		calculateFrontBehind();
		sunTrajectoryFinished = true;
	}

	/**
	 * These only toggle visibility; showSunTrajectory does not recompute pointsFrontBehind.
	 */
	void hideSunTrajectory() {
		sunTrajectoryFinished = false;
	}

	void showSunTrajectory() {
		sunTrajectoryFinished = true;
	}

	/**
	 * Lets draw_currentPozition show the sun symbol even before a trajectory is finished.
	 */
	void setOnCurrentPozition() {
		compassCalibration = true;
	}

	void setOffCurrentPozition() {
		compassCalibration = false;
	}
	
	/**
	 * Gives each point FRONT or BEHIND by walking the crossings in ascending order. Points before
	 * the first crossing take the opposite of the state that crossing leads into, and each
	 * crossing point takes the state after it. For 6 points with TO_DARK at 2 and TO_LIGHT at 4
	 * the result is F, F, B, B, F, F.
	 */
	private void calculateFrontBehind(){
		// oblicz  punkty przed zawalka i za nia
		crossingPointsIndexesSize = crossingPointsIndexes.size();
		pointsFrontBehind.clear();

		Integer pom = 0;
		for (int k = 0; k < pointsFlags.size(); k++) {
			if (pointsFlags.get(k) * pointsFlags.get(k) > 2) {
				// jezeli bylo przejscie
				if (lvectors.get(k).z < 0.01)
					pom = -1;
				else 
					if (lvectors.get(k).z == 0.01)
					;
				else
					pom = 1;
			}
		}
		// Without crossings, all points share one state chosen by sunTrajectoryBelow.
		if (crossingPointsIndexesSize == 0) {
			if (sunTrajectoryBelow) {// sun all below horizon
				for (int i = 0; i < lvectors.size(); i++)
					pointsFrontBehind.add(BEHIND);
			} else
				for (int i = 0; i < lvectors.size(); i++)
					pointsFrontBehind.add(FRONT);
		} else {
			if (pointsFlags.get(crossingPointsIndexes.get(0)).equals(TO_DARK)) {
				pom = FRONT;
			} else {
				pom = BEHIND;
			}

			// Each pass fills the points from the previous crossing, inclusive, to the current
			// one, exclusive, before switching state, so exactly one entry is added per point.
			for (crossingPointsIterator = 0; crossingPointsIterator < crossingPointsIndexesSize; crossingPointsIterator++) {
				if (crossingPointsIterator == 0) {
					for (int k = 0; k < crossingPointsIndexes.get(0); k++) {
						pointsFrontBehind.add(pom);
					}
				} else
					for (int k = crossingPointsIndexes
							.get(crossingPointsIterator - 1); k < crossingPointsIndexes
							.get(crossingPointsIterator); k++) {
						pointsFrontBehind.add(pom);
					}
				if (pointsFlags.get(
						crossingPointsIndexes.get(crossingPointsIterator))
						.equals(TO_DARK)) {
					pom = BEHIND;
				} else if (pointsFlags.get(
						crossingPointsIndexes.get(crossingPointsIterator))
						.equals(TO_LIGHT)) {
					pom = FRONT;
				}
			}
			// After the loop the iterator equals the crossing count, so this fills from the last
			// crossing to the end.
			for (int k = crossingPointsIndexes
					.get(crossingPointsIterator - 1); k < lvectors.size(); k++)
				pointsFrontBehind.add(pom);
		}
	}
	
	/**
	 * Stores the angles in degrees that draw_currentPozition passes to glRotatef.
	 */
	void setPozition(float theta, float phi){
		sunPhi = phi;
		sunTheta = theta;
	}
	
	/**
	 * Solves the plane a*x + b*y + c*z + d = 0 for its height at the point's x and y, and reports
	 * whether the point lies more than margin above it. With abcd = (0, 0, 1, 0), z = 0.5 and
	 * margin 0.01, the plane height is 0 and 0 < 0.49 gives true; a negative margin also accepts
	 * points slightly below. Here x holds the plane height and y the point's z.
	 */
	private boolean aboveRoofSurface(vector3D point, double abcd[], double margin){
		boolean above = false;
		double y = point.z;
		double x = (-1 * (abcd[3] + abcd[0] * point.x + abcd[1] * point.y))
				/ abcd[2];
		if (x < y - margin) above = true;
		
		
		
		return above;		
	}
	
	/**
	 * Remainder kept in 0..b-1 for positive b, used to wrap neighbour indexes: modulo(-1, 4) is 3
	 * and modulo(-4, 4) is 0. b must not be zero.
	 */
	private int modulo(int a, int b) {
		if (a >= 0)
			return a % b;
		 else {
			if (a % b == 0)
				return 0;
			else
				return b + (a % b);
		}
	}
}
