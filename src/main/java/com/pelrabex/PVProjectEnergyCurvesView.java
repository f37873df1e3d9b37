/*
 * Custom Android view that draws hourly energy curves for one roof surface, or for the whole
 * building, using data taken from a shared cache. It also draws an energy-balance dial with value
 * rows, a month legend, and a scaled plan of roofs, panels and coloured grid points. Every onDraw
 * rebuilds the derived state from the selected TimeEfficiencyCurves entry through initPlotEnergy
 * and findPlotMaximum, then paints the grid, the labels, the curves and the legend, in that order.
 * The view also exports data: saveBitmapFile writes its rendering as a JPEG. dump_all_data opens a
 * database adapter and calls dump_one_roof_data for each surface, which packs curves, totals,
 * angle matrices and zipped binary grid and panel data into ContentValues rows.
 */
package com.pelrabex;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Most fields are derived state: onDraw rebuilds them from tecs.get(plotRoof) and from CacheData,
 * so changing the selection only requires a redraw.
 */
public class PVProjectEnergyCurvesView extends View {
	private Paint textPaint;
	private Paint plotLinesPaint;
	private Paint backgroundPaint;
	private Paint legendPaint;
	private Paint InactiveRoofPaint;
	private Paint InactivePanelPaint;
	private Paint ActiveRoofPaint;
	private Paint ActivePanelPaint;
	private Paint gridPointPaint;

	/**
	 * Recomputed by each power-meter plot: first half of the free height below the legend, then
	 * capped at three sixteenths of the caption box width.
	 */
	float powerMeterRadius = 0;
	private Paint powerMeterDiffusePaint;
	private Paint powerMeterDirectPaint;
	private Paint powerMeterBackgroundPaint;
	private Paint powerMeterShadowPaint;
	private Paint powerMeterScalePaint;
	private Paint powerMeterIndicatorPaint;
	private Paint powerMeterTotalPaint;
	private Paint[] monthsPaints = new Paint[12];
	private Paint[] monthsPaintsDiffuse = new Paint[12];

	/**
	 * Indexed 0 to 11 for January to December and refilled from the selected surface by
	 * initPlotEnergy; the diffuse, max and achievable arrays below use the same indexing.
	 */
	private float[] kWhtotals = new float[12]; // direct + diffuse
	private float periodkWhtotal = 0;
	private float[] kWhtotalsDiffuse = new float[12];
	private float periodkWhtotalDiffuse = 0;
	private float periodkWhtotalMax = 0;
	private float[] kWhtotalsMax = new float[12];
	/**
	 * Denominator for every dial angle in the period meter; a value of zero or less takes the
	 * fallback branch that draws the whole dial as shadow.
	 */
	private float periodkWhAchievable = 0;
	private float[] kWhtotalsAchievable = new float[12];

	GlobalState CacheData;
	/**
	 * Twelve lists, one per month, indexed by month number minus one, each holding (hour, energy)
	 * points copied from the selected surface.
	 */
	private List<List<PointF>> monthsPowerLists = new ArrayList<List<PointF>>();
	private List<List<PointF>> monthsPowerListsDiffuse = new ArrayList<List<PointF>>();

	/**
	 * Set only in onMeasure, so they stay 0 until the first measure pass; every drawing coordinate
	 * is derived from them.
	 */
	private int width = 0, height = 0;
	/**
	 * Left margin is the widest y label in pixels plus one text height; the bottom margin holds
	 * two text rows plus padding.
	 */
	private int marginLeft = 0;
	private int marginBottom = 0;
	private int maxLengthString = 0;
	private int vpadding = 0;
	private int textHeight;

	private Context cont;
	private Resources res;
	private PVProjectDatabaseAdapter servdbAdapter;

	/**
	 * Top of the energy axis. findPlotListMaximum only raises it and never lowers it. createPath
	 * and the axis labels divide by it, and dump_one_roof_data exports its current value.
	 */
	float maxEnergyInLine = 0;

	/**
	 * Display density; sizes such as text size and stroke widths are multiplied by it to get
	 * pixels.
	 */
	private float scaling = 1;

	private List<TimeEfficiencyCurves> tecs;

	/**
	 * 0 selects the whole start-to-stop period; 1 to 12 select a single month, used as index
	 * plotMonth - 1.
	 */
	private int plotMonth = 0;
	/**
	 * Index into tecs; the constructors start it at the last entry.
	 */
	private int plotRoof = 0;
	vector3D pointingVector;

	/**
	 * Rebuilt on every plotRoofSurfaces call with one polygon per roof geometry, in the pixel
	 * space of the roof drawing box.
	 */
	private List<List<PointF>> roofsPolygons = new ArrayList<List<PointF>>();
	private float[] roofsMaxXy = new float[2];
	/**
	 * Per roof, a list of panel polygons in the same pixel space as roofsPolygons.
	 */
	private List<List<List<PointF>>> panelsPolygons = new ArrayList<List<List<PointF>>>();
		

	/**
	 * Every constructor reads the cache from PVProjectEnergyCurves.CacheData, so that static must
	 * be set before the view is inflated. tecs must hold at least one entry, because plotRoof
	 * becomes tecs.size() - 1 and initPlotEnergy reads that index at once.
	 */
	public PVProjectEnergyCurvesView(Context context) {
		super(context);
		cont = context;
		res = cont.getResources();
		scaling = res.getDisplayMetrics().density;

		CacheData = PVProjectEnergyCurves.CacheData;
		tecs = CacheData.pvProjectTec;

		plotRoof = tecs.size()-1;
		initPlotEnergy(cont);
	}

	/**
	 * Same setup as the single-argument constructor; the AttributeSet is passed only to the View
	 * superclass.
	 */
	public PVProjectEnergyCurvesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cont = context;
		res = cont.getResources();
		scaling = res.getDisplayMetrics().density;

		CacheData = PVProjectEnergyCurves.CacheData;
		tecs = CacheData.pvProjectTec;

		plotRoof = tecs.size()-1;
		initPlotEnergy(cont);
	}

	public PVProjectEnergyCurvesView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		cont = context;
		res = cont.getResources();
		scaling = res.getDisplayMetrics().density;

		CacheData = PVProjectEnergyCurves.CacheData;
		tecs = CacheData.pvProjectTec;

		plotRoof = tecs.size()-1;
		initPlotEnergy(cont);
	}


    public PVProjectEnergyCurvesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        cont = context;
        res = cont.getResources();
        scaling = res.getDisplayMetrics().density;

		CacheData = PVProjectEnergyCurves.CacheData;
		tecs = CacheData.pvProjectTec;

		plotRoof = tecs.size()-1;
        initPlotEnergy(cont);
    }
	

	/**
	 * Expects 0 for the whole period or 1 to 12 for a month. invalidate schedules onDraw, which
	 * reloads every value, so nothing else needs to be recomputed here.
	 */
	public void setMonthToPlot(int plotMonth) {
		this.plotMonth = plotMonth;
		invalidate();
	}
	
	/**
	 * roofId indexes tecs. The next onDraw reloads the curves and totals for this surface through
	 * initPlotEnergy.
	 */
	public void setRoofToPlot(int roofId) {
		this.plotRoof = roofId;
		invalidate();
	}

    /**
     * power_meter is the file name. It is appended to the directory string with no separator
     * added, so the string resource and this argument must supply any slashes. Failures are only
     * printed; the toast appears only after a successful write.
     */
    public void saveBitmapFile(String power_meter) {
		String saveFileName = res.getString(R.string.energy_curves_path);
		// The target folder is the external storage root followed by the energy_curves_path
		// string; mkdirs creates any missing parents.
		final String DIR_NAME = Environment.getExternalStorageDirectory() + saveFileName;
		File dir = new File(DIR_NAME);
        if (!dir.exists()) {
          dir.mkdirs();
        }
		
		FileOutputStream out = null;
		try {
			// The drawing cache has to be enabled before getDrawingCache, so that it returns a
			// bitmap of the current rendering; it is compressed as JPEG at quality 100.
			this.setDrawingCacheEnabled(true);
		    out = new FileOutputStream(new File(DIR_NAME + power_meter));
		    this.getDrawingCache().compress(Bitmap.CompressFormat.JPEG, 100, out);
			
		    out.flush();
		    out.close();
			this.setDrawingCacheEnabled(false);
			Toast.makeText(cont, "Saved in " + dir.getCanonicalPath(), Toast.LENGTH_LONG).show();
		   } catch (FileNotFoundException fnfe) {
		    fnfe.printStackTrace();
		   } catch (IOException ioe) {
		    ioe.printStackTrace();
		   } finally {
		    // Runs on both success and failure, so the cache is always released. Closing a stream
		    // that the try block already closed has no effect.
		    this.setDrawingCacheEnabled(false);
		    if (out != null) {
		     try {
		      out.close();
		     } catch (IOException closeEx) {
		      closeEx.printStackTrace();
		     }
		    }
		   }
	}

	/**
	 * Maps hour x in 0..24 to the plot width right of marginLeft, and energy y in
	 * 0..maxEnergyInLine to the height above marginBottom, with y flipped. For example, with width
	 * 1000, marginLeft 100 and x = 12, the point lands at 100 + round(12*900/24) = 550. With
	 * height 600, marginBottom 50, max 5 and y = 2.5 it lands at 550 - 275 = 275. The list must
	 * hold at least one point, and maxEnergyInLine must be above zero.
	 */
	private Path createPath(List<PointF> pairs) {

		Path path = new Path();
		path.moveTo(
				marginLeft + Math.round(pairs.get(0).x * (width - marginLeft)
						/ 24.0f),
				height
						- marginBottom
						- Math.round(pairs.get(0).y / maxEnergyInLine
								* (height - marginBottom)));

		// Later points are joined by straight segments; the paint's path effect decides whether
		// the joints are rounded or the line is dashed.
		for (int i = 1; i < pairs.size(); i++) {
			path.lineTo(
					marginLeft + Math.round(pairs.get(i).x
							* (width - marginLeft) / 24.0f),
					height
							- marginBottom
							- Math.round(pairs.get(i).y / maxEnergyInLine
									* (height - marginBottom)));

		}
		return path;
	}

	/**
	 * In month mode both the total and the diffuse curve of that month are drawn. In period mode
	 * only the total curves of the months from start to stop are drawn.
	 */
	private void drawMonthEnergies(Canvas c) {
			
		if (plotMonth != 0) {
			c.drawPath(createPath(monthsPowerLists.get(plotMonth - 1)),
					monthsPaints[plotMonth - 1]);
			c.drawPath(createPath(monthsPowerListsDiffuse.get(plotMonth - 1)),
					monthsPaintsDiffuse[plotMonth - 1]);			
		} else {
			CheckTimeZone t = tecs.get(plotRoof).getStartTime();
			CheckTimeZone stop = tecs.get(plotRoof).getStopTime();
			// Iteration starts on day 15 of the start month and steps one month per pass while
			// stop is after it, so each month in the period is visited once, in order.
			CheckTimeZone itertime = new CheckTimeZone(t.getYear(),
					t.getMonth(), 15, t.getTimeDec());
			while (stop.isAfter(itertime)) {
				c.drawPath(createPath(monthsPowerLists.get(itertime.getMonth()
						- 1)), monthsPaints[itertime.getMonth() - 1]);
				itertime.roll(Calendar.MONTH, 1);
			}
		}
	}

	private void drawPlotLines(Canvas c, Paint p) {

		c.drawRect(0, 0, width, height, backgroundPaint);

		for (int i = 0; i < 13; i++) {

			// Integer arithmetic multiplies before dividing, so each line lands within one pixel
			// of its exact position and the last line sits at the right edge.
			c.drawLine(marginLeft + (width - marginLeft) * i / 12, 0, marginLeft + (width - marginLeft) * i / 12, height - marginBottom, p);
		}

		for (int i = 0; i < 6; i++) {
			c.drawLine(marginLeft, (height - marginBottom) * i / 5, width, (height - marginBottom) * i / 5, p);
		}

	}

	private void drawAxisLabels(Canvas c, Paint p) {
		
		String yLabel=res.getString(R.string.energy_curves_yAxisLabel);
		
		// The unit label changes once a module is chosen or a roof is drawn. Above 9999.9 the
		// big-value label is used, matching the thousands scale of the tick values below.
		if ((CacheData.iam != null) || (CacheData.isAnyRoofDrawn)) {
			if (maxEnergyInLine>9999.9f) {
				yLabel=res.getString(R.string.energy_curves_yAxisLabel_iam_big);
			} else {
				yLabel=res.getString(R.string.energy_curves_yAxisLabel_iam);
			}
		}
		
		String xLabel=res.getString(R.string.energy_curves_xAxisLabel);

		p.setTextAlign(Align.RIGHT);

		for (int i = 0; i < 13; i++) {
			// Right-aligned hour labels 0, 2, ... 24, drawn one text height below the plot bottom
			// at each vertical grid line.
			c.drawText(Integer.toString(i * 2), marginLeft
					+ (width - marginLeft) * i / 12, height - marginBottom
					+ textHeight, p);

		}
		p.setTextAlign(Align.CENTER);
		c.drawText(xLabel, marginLeft
				+ (width - marginLeft) / 2, height - vpadding, p);

		p.setTextAlign(Align.RIGHT);

		for (int i = 0; i < 6; i++) {
			// Large scales are shown in thousands with three significant digits. For example, max
			// 20000 and i = 1 give 20000/5000 = 4, printed as 4.00. With no Locale given, the
			// decimal separator follows the device default.
			if (maxEnergyInLine>9999.9f) {
				c.drawText(String.format("%.3g",(maxEnergyInLine*i/5000)), marginLeft, height - marginBottom
						- (height - marginBottom) * i / 5, p);
			} else {
				// The step is max/5 rounded before it is multiplied by i; for example, max 500
				// gives labels 0, 100, ... 500.
				c.drawText(Integer.toString((Math.round(maxEnergyInLine/5))*i), marginLeft, height - marginBottom
					- (height - marginBottom) * i / 5, p);
			}
		}

		p.setTextAlign(Align.CENTER);
		// Translating to the left edge at mid-height and rotating by -90 makes the y label read
		// bottom to top, centred on the axis; save and restore undo the transform for later
		// drawing.
		c.save();
		c.translate(textHeight, (height - marginBottom) / 2);
		c.rotate(-90);
		c.drawText(yLabel, 0, 0, p);
		c.restore();
	}

	/**
	 * Raises maxEnergyInLine to the largest y in the list. Lists with smaller values leave it
	 * unchanged, and an empty list does nothing.
	 */
	private void findPlotListMaximum(List<PointF> pairs) {
		for (int i = 0; i < pairs.size(); i++) {
			if (maxEnergyInLine < pairs.get(i).y)
				maxEnergyInLine = pairs.get(i).y;
		}
	}

	/**
	 * Scans all 12 months of every surface, not only the selected one, so the y scale stays the
	 * same when the user switches roof or month.
	 */
	private void findPlotMaximum() {

		for (int i = 0; i < tecs.size(); i++) {
			for (int j = 0; j < 12; j++) {
				findPlotListMaximum(tecs.get(i).getOneList(j));
			}
		}
	}

	/**
	 * Finds the pixel width of the widest label the axis could show: each y is rounded to an
	 * integer, measured with textPaint and rounded up. maxLengthString only grows across calls.
	 */
	private void findListMaxString(List<PointF> pairs) {
		for (int i = 0; i < pairs.size(); i++) {
			String s = Integer.toString(Math.round(pairs.get(i).y));

			if (maxLengthString < textPaint.measureText(s)) {
				maxLengthString =  (int) Math.ceil(textPaint.measureText(s));
			}
		}
	}

	/**
	 * Uses the month lists of the selected surface, so initPlotEnergy must fill them and create
	 * textPaint before this runs.
	 */
	private void findMaxString() {

		for (int j = 0; j < 12; j++) {
			findListMaxString(monthsPowerLists.get(j));
		}
	}
	
	
	private float getAchievableEnergyPeriod() {
		float energySum = tecs.get(plotRoof).getAveragedMaxEnergyPeriod();
		return energySum;
	}
	
	/**
	 * Fills the twelve achievable totals from the selected surface; index i is the month passed to
	 * getAveragedMaxEnergyMoth.
	 */
	private void getAchievableMonthEnerges() {
			
			for (int i=0; i<12; i++ ) {
				float monthETOT =tecs.get(plotRoof).getAveragedMaxEnergyMoth(i);
				kWhtotalsAchievable[i] = monthETOT;
			}
			
		}

	
	/**
	 * Called by every constructor and at the start of each onDraw. It reloads the curves and
	 * totals of tecs.get(plotRoof), then rebuilds the text metrics, margins and every Paint. The
	 * order matters: the month lists are filled, and textPaint is created, before findMaxString
	 * measures labels for the left margin.
	 */
	protected void initPlotEnergy(Context con) {
		cont = con;
		// The lists are cleared and twelve fresh ones added, so repeated redraws, or a change of
		// roof, never pile points from earlier passes onto the same month.
		monthsPowerLists.clear();
		monthsPowerListsDiffuse.clear();
		
		for (int i = 0; i < 12; i++) {
			List<PointF> temp = new ArrayList<PointF>();
			monthsPowerLists.add(temp);
			List<PointF> tempU = new ArrayList<PointF>();
			monthsPowerListsDiffuse.add(tempU);
		}

		// Period totals, the pointing vector and the achievable energy all come from the same
		// selected surface, so the meter and the title match the plotted curves.
		periodkWhtotal = tecs.get(plotRoof).getAveragePeriodEnergy();
		periodkWhtotalDiffuse = tecs.get(plotRoof).getAveragePeriodEnergyDiffuse();
		pointingVector = tecs.get(plotRoof).getPointingVector();
		periodkWhtotalMax = tecs.get(plotRoof).getAveragePeriodMaxEnergy();
		periodkWhAchievable = getAchievableEnergyPeriod();
		getAchievableMonthEnerges();
		
		for (int i = 0; i < 12; i++) {
			monthsPowerLists.get(i).addAll(tecs.get(plotRoof).getOneList(i));
			monthsPowerListsDiffuse.get(i).addAll(tecs.get(plotRoof).getOneListDiffuse(i));
			kWhtotals[i] = tecs.get(plotRoof).getTotalEnergyFromCurve(i);
			kWhtotalsDiffuse[i] = tecs.get(plotRoof).getTotalEnergyFromCurveDiffuse(i);
			kWhtotalsMax[i] = tecs.get(plotRoof).getTotalMaxEnergyFromCurve(i);

		}

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(ContextCompat.getColor(cont, R.color.plotlines));
		textPaint.setTextAlign(Align.CENTER);

		// 13 units times density. For example, density 2 gives a text size of 26, so textHeight is
		// 26, vpadding 8 and marginBottom 60.
		textPaint.setTextSize(13.0f*scaling);
		textHeight = (int) Math.ceil(textPaint.getTextSize());
		vpadding = textHeight / 3;
		marginBottom = textHeight * 2 + vpadding;
		findMaxString();
		// One extra text height leaves room for the rotated y-axis title to the left of the tick
		// values.
		marginLeft = maxLengthString + textHeight;

		setFocusable(true);

		legendPaint = new Paint();
		legendPaint.setStyle(Paint.Style.FILL);
	    legendPaint.setColor(ContextCompat.getColor(cont, R.color.legend));

		powerMeterScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		powerMeterScalePaint.setStyle(Paint.Style.STROKE);
	    powerMeterScalePaint.setColor(ContextCompat.getColor(cont, R.color.plotlines));
		powerMeterScalePaint.setStrokeWidth(2*scaling);

		powerMeterIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		powerMeterIndicatorPaint.setStyle(Paint.Style.STROKE);
	    powerMeterIndicatorPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterIndicatorc));
		powerMeterIndicatorPaint.setStrokeWidth(2*scaling);

		powerMeterBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		powerMeterBackgroundPaint.setStyle(Paint.Style.FILL);
	    powerMeterBackgroundPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterBackgroundc));

		powerMeterTotalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		powerMeterTotalPaint.setStyle(Paint.Style.FILL);
	    powerMeterTotalPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterTotalc));

		powerMeterShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		powerMeterShadowPaint.setStyle(Paint.Style.FILL);
	    powerMeterShadowPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterShadowc));

		powerMeterDiffusePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		powerMeterDiffusePaint.setStyle(Paint.Style.STROKE);
	    powerMeterDiffusePaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectc));
		// The diffuse ring uses the same colour as the direct ring and differs only by its 5-on,
		// 5-off dash, so the two read as one band split by pattern.
		powerMeterDiffusePaint.setStrokeWidth(10*scaling);
		powerMeterDiffusePaint.setPathEffect(new DashPathEffect(new float[] { 5,5 }, 0));
		
		powerMeterDirectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		powerMeterDirectPaint.setStyle(Paint.Style.STROKE);
	    powerMeterDirectPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectc));
		powerMeterDirectPaint.setStrokeWidth(10*scaling);


		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
	    backgroundPaint.setColor(ContextCompat.getColor(cont, R.color.background));

		String[] colorStrings = res.getStringArray(R.array.months_colors);

		for (int i = 0; i < 12; i++) {
			monthsPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
			monthsPaints[i].setStyle(Paint.Style.STROKE);
			// months_colors must hold at least 12 entries that Color.parseColor accepts; that call
			// throws IllegalArgumentException for an unknown colour string.
			monthsPaints[i].setColor(Color.parseColor(colorStrings[i]));
			monthsPaints[i].setStrokeWidth(2*scaling);
			monthsPaints[i].setPathEffect(new CornerPathEffect(15));
			
			monthsPaintsDiffuse[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
			monthsPaintsDiffuse[i].setStyle(Paint.Style.STROKE);
			monthsPaintsDiffuse[i].setColor(Color.parseColor(colorStrings[i]));
			monthsPaintsDiffuse[i].setStrokeWidth(2*scaling);
			monthsPaintsDiffuse[i].setPathEffect(new CornerPathEffect(15));
			// The second setPathEffect replaces the CornerPathEffect set just above, so diffuse
			// curves are drawn dashed 10 on, 20 off, without rounded corners.
			monthsPaintsDiffuse[i].setPathEffect(new DashPathEffect(new float[] {10,20},0));
		}

		plotLinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		plotLinesPaint.setStyle(Paint.Style.STROKE);
	    plotLinesPaint.setColor(ContextCompat.getColor(cont, R.color.plotlines));
		plotLinesPaint.setStrokeWidth(1);
		// create a dash path effect (values are "on", "off", "on", "off", etc)
		// and a 0 phase (no initial offset of the dash pattern)
		plotLinesPaint.setPathEffect(new DashPathEffect(new float[] { 1, 2 }, 0));
		
		ActiveRoofPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ActiveRoofPaint.setStyle(Paint.Style.FILL);
	    ActiveRoofPaint.setColor(ContextCompat.getColor(cont, R.color.InactiveRoofPaint));
		
		// Black outline used by plotRoofSurfaces for roof edges; the panel outline paint below is
		// the same, but a quarter of the width.
		InactiveRoofPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		InactiveRoofPaint.setStyle(Paint.Style.STROKE);
	    InactiveRoofPaint.setColor(ContextCompat.getColor(cont, R.color.pure_black));
		InactiveRoofPaint.setStrokeWidth(2*scaling);
		
		ActivePanelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ActivePanelPaint.setStyle(Paint.Style.FILL);
	    ActivePanelPaint.setColor(ContextCompat.getColor(cont, R.color.InactiveRoofPaint));
		
		InactivePanelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		InactivePanelPaint.setStyle(Paint.Style.STROKE);
	    InactivePanelPaint.setColor(ContextCompat.getColor(cont, R.color.pure_black));
		InactivePanelPaint.setStrokeWidth(0.5f*scaling);
		
	}

	/**
	 * Draws a box in the lower left of the plot with a title, a unit row, a pie-and-ring dial
	 * spanning 300 degrees, and six caption rows with values for the whole period.
	 * meterWidthHeight sets the minimum box width and the swatch size. shiftFromTop is the legend
	 * height, which the pie must stay below.
	 */
	private void plotPowerMeterForPeriod(Canvas canvas, int meterWidthHeight, int shiftFromTop) {

		// Legend swatches are one sixth of the meter width.
		int smallBarDim = meterWidthHeight/6;
		
		// width of the box with the power meter and its captions: at least the meter width
		int caption = (int) Math.ceil(textPaint.measureText(res.getString(R.string.DailyEnergyBalance)));
		if (caption<=meterWidthHeight) {
			caption=meterWidthHeight;
		}
		
		
		// Free height for the pie: the view height minus the bottom margin, five text rows and the
		// legend. For example, 600 - 60 - 130 - 130 = 280 gives a radius of 140 before the cap
		// below is applied.
		int heightPie = height-marginBottom-textHeight*5-shiftFromTop;
		powerMeterRadius = (float) (heightPie/2.0f);
				
		float angleTotal;
		float angleDirect;
		float angleShadow;
		float angleDiffuse;
		
		// angles in degrees on a dial spanning 300 degrees
		if (periodkWhAchievable>0) {
			// Each energy is a share of the achievable energy, scaled to the 300-degree dial. For
			// example, achievable 100, total 60, max 80 and diffuse 20 give angleTotal 180,
			// angleShadow 300 - 240 + 0.01 = 60.01, angleDiffuse 60 and angleDirect 120.
			angleTotal =periodkWhtotal/periodkWhAchievable*300; // total energy around axis
			// Adding 0.01 keeps the shadow sweep slightly above zero when the max equals the
			// achievable energy.
			angleShadow =300-periodkWhtotalMax/periodkWhAchievable*300+0.01f;
			angleDiffuse =periodkWhtotalDiffuse/periodkWhAchievable*300; // diffuse energy from around axis
			angleDirect = angleTotal-angleDiffuse; // direct fraction of total energy around axis
		} else {
			angleTotal =0;
			angleDirect =0;
			angleShadow = 300;
			angleDiffuse =0; 
		}
		
		float achievable = periodkWhAchievable;
		// Shadow in the value rows is the achievable energy minus the max, floored at 0; in the
		// example above it is 20.
		float shadow=periodkWhAchievable-periodkWhtotalMax;
		float total=periodkWhtotalMax;
		float diffuse=periodkWhtotalDiffuse; 
		
		if (shadow<0) {
			shadow=0;
		}
					
		// in case the max energy exceeds calculated achievable power due to rounding errors
		// clip it to the max acceptable
		if (total > periodkWhAchievable) {
			total = periodkWhAchievable;
		}
		
		// values in power meter rectangles
		String val = String.format("%.2f",achievable);
		String valShadow = String.format("%.2f",shadow);
		String valTotal = String.format("%.2f",total);
		// The direct row shows the total minus the diffuse energy. The collector row shows the
		// unclipped total, while the total row shows the max clipped to the achievable energy.
		String valDirect = String.format("%.2f",periodkWhtotal-diffuse);
		String valDiffuse =  String.format("%.2f",diffuse);
		String valMax =  String.format("%.2f",periodkWhtotal);
		
		// Caps the radius at three sixteenths of the box width; for example, a 320 px caption box
		// allows at most 60 px.
		if (powerMeterRadius > caption/4.0f*3/4) {
			powerMeterRadius = caption/4.0f*3/4;
		}
					
		// draw background rectangle
		canvas.drawRect( marginLeft,
					    height-marginBottom - (2 * powerMeterRadius) - 9*textHeight - 5*scaling, 
						marginLeft + caption,
						height-marginBottom,
						powerMeterBackgroundPaint);
		
		// one row for caption, another for units and one for the pie
		canvas.save();
		// The origin moves to the top centre of the box; each following translate steps one text
		// row down.
		canvas.translate(marginLeft + caption/2.0f, 
				height-marginBottom-(2 * powerMeterRadius)-9*textHeight - 5*scaling);

		
		textPaint.setTextAlign(Align.CENTER);
		canvas.drawText(res.getString(R.string.DailyEnergyBalance), 
				0, textHeight/2, textPaint);
		canvas.translate(0, textHeight);
		
		// Without a module and without a drawn roof the energies are per square metre, so the unit
		// changes.
		if ((CacheData.iam == null) && (!CacheData.isAnyRoofDrawn)) {		
			canvas.drawText("[kWh/m2]",
					0, textHeight/2, textPaint);
		} else {
			canvas.drawText("[kWh]",
					0, textHeight/2, textPaint);
			
		}
		
		// translate to the pie center
		canvas.translate(0, textHeight+powerMeterRadius+5*scaling);
		RectF oval = new RectF();
		oval.set(-powerMeterRadius, -powerMeterRadius, powerMeterRadius, powerMeterRadius);
		RectF ringOval = new RectF();
		ringOval.set(-powerMeterRadius-5*scaling, -powerMeterRadius-5*scaling,
				powerMeterRadius+5*scaling, powerMeterRadius+5*scaling);
		// Android arcs start at 3 o'clock and sweep clockwise, so 120 is the lower left and a
		// 300-degree sweep ends at 60, leaving a gap at the bottom. The total wedge runs from 120
		// for 300 - angleShadow degrees. The ring shows diffuse then direct from the same start.
		// The shadow wedge runs back from 60 by angleShadow, so with the example numbers the two
		// wedges meet near 0 degrees.
		canvas.drawArc(oval, 120, -angleShadow+300, true, powerMeterTotalPaint);
		powerMeterDirectPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectc));
		powerMeterDiffusePaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectc));
		canvas.drawArc(ringOval, 120, angleDiffuse, false, powerMeterDiffusePaint);
		canvas.drawArc(ringOval, 120+angleDiffuse, angleDirect, false, powerMeterDirectPaint);
		canvas.drawArc(oval, 60, -angleShadow, true, powerMeterShadowPaint);
		canvas.restore();

		canvas.save();
		// Same centre as the pie, computed directly, so the ticks and needle line up with the
		// wedges.
		canvas.translate(marginLeft+caption/2.0f, height-marginBottom-powerMeterRadius-textHeight*7);

		// Starting at 120 degrees, 21 ticks 15 degrees apart cover the 300-degree dial. The end
		// ticks are 10 units long and the inner ones 5, all times density, drawn inward from the
		// rim.
		canvas.rotate(120);
		int sgmax = 20;
		int sgstep = 15;
		float sgLength;
		for (int i = 0; i <= sgmax; i++) {
			if ((i==0)||(i==sgmax)) {
				sgLength = 10;
			} else {
				sgLength = 5;
			}
			sgLength *= scaling;
			canvas.drawLine(powerMeterRadius-sgLength, 0,
					powerMeterRadius, 0, powerMeterScalePaint);
			canvas.rotate(sgstep);
		}

		// After the loop the canvas has turned 120 + 21*15 = 435 degrees; rotating by -315 returns
		// it to 120, the dial start, so the needle then turns by angleTotal from zero.
		canvas.rotate(-315);
		canvas.rotate(angleTotal);
		canvas.drawLine(0, 0, powerMeterRadius, 0,
				powerMeterIndicatorPaint);
		canvas.drawCircle(0, 0, powerMeterRadius,
				powerMeterScalePaint);

		canvas.restore();

		// captions with values

		canvas.save();
		textPaint.setTextAlign(Align.LEFT);
		// Value rows start just under the pie, offset by twice the scale stroke width, at the left
		// edge of the box.
		canvas.translate(marginLeft, height-marginBottom-textHeight*7+powerMeterScalePaint.getStrokeWidth()*2);
		
		textPaint.setColor(ContextCompat.getColor(cont, R.color.plotlines));
		// The sun swatch is half total colour, half shadow colour, because the achievable energy
		// is the sum of both.
		canvas.drawRect(smallBarDim/2, -5*scaling, smallBarDim, 5*scaling, powerMeterShadowPaint);
		canvas.drawRect(0, -5*scaling, smallBarDim/2, 5*scaling, powerMeterTotalPaint);
		
		
		canvas.translate(5*scaling+smallBarDim,0);
		canvas.drawText(res.getString(R.string.ECSun),
				0, textHeight/2, (Paint)textPaint);
		// Moving by caption - smallBarDim - 5*scaling puts the origin at the right edge of the box
		// for the right-aligned value. The following translate by -caption and one row returns it
		// to the left edge of the next row.
		canvas.translate(caption-smallBarDim-5*scaling,0);
		textPaint.setTextAlign(Align.RIGHT);
		canvas.drawText(val,
				0, textHeight/2, (Paint)textPaint);
		
		canvas.translate(-caption,textHeight);
		textPaint.setTextAlign(Align.LEFT);
		
		textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterShadowCaptionc));
		canvas.drawRect(0,-5*scaling, smallBarDim, 5*scaling, powerMeterShadowPaint);
		
		canvas.translate(5*scaling+smallBarDim,0);
		canvas.drawText(res.getString(R.string.ECShadow),
				0, textHeight/2, (Paint)textPaint);
		canvas.translate(caption-smallBarDim-5*scaling,0);
		textPaint.setTextAlign(Align.RIGHT);
		canvas.drawText("-" + valShadow,
				0, textHeight/2, (Paint)textPaint);

		// scale lines
		canvas.translate(-caption,2*textHeight/3);
		canvas.drawLine(caption/2, 0, caption, 0, powerMeterScalePaint);
		
		canvas.translate(0,2*textHeight/3);
		textPaint.setTextAlign(Align.LEFT);
		
		textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterTotalCaptionc));
		canvas.drawRect(0,-5*scaling, smallBarDim, 5*scaling, powerMeterTotalPaint);
		
		canvas.translate(5*scaling+smallBarDim,0);
		canvas.drawText(res.getString(R.string.ECTotal),
				0, textHeight/2, (Paint)textPaint);
		canvas.translate(caption-smallBarDim-5*scaling,0);
		textPaint.setTextAlign(Align.RIGHT);
		canvas.drawText(valTotal,
				0, textHeight/2, (Paint)textPaint);

		
		
		canvas.translate(-caption,textHeight);
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterIndicatorc));
		canvas.drawLine(0, 0, smallBarDim, 0, powerMeterIndicatorPaint);
		canvas.translate(5*scaling+smallBarDim,0);
		canvas.drawText(res.getString(R.string.ECCollector),
				0, textHeight/2, (Paint)textPaint);
		textPaint.setTextAlign(Align.RIGHT);
		canvas.translate(caption-smallBarDim-5*scaling,0);
		canvas.drawText(valMax,
				0, textHeight/2, (Paint)textPaint);

		canvas.translate(-caption,textHeight);
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectStrongc));
		powerMeterDirectPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectc));
		
		canvas.drawLine(0, 0, smallBarDim, 0, powerMeterDirectPaint);
		canvas.translate(5*scaling+smallBarDim,0);
		canvas.drawText(res.getString(R.string.ECDirect),
				0, textHeight/2, (Paint)textPaint);
		textPaint.setTextAlign(Align.RIGHT);
		canvas.translate(caption-smallBarDim-5*scaling,0);
		canvas.drawText(valDirect,
				0, textHeight/2, (Paint)textPaint);
		
		canvas.translate(-caption,textHeight);
		textPaint.setTextAlign(Align.LEFT);

		textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectStrongc));
		
		// The diffuse swatch is a Path drawn with the dashed diffuse paint, so it shows the same
		// dash pattern as the ring segment.
		Path path = new Path();
		path.moveTo(0, 0);
		path.rLineTo(smallBarDim, 0);
		powerMeterDiffusePaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectc));
		canvas.drawPath(path, (Paint)powerMeterDiffusePaint);			
		
		canvas.translate(smallBarDim+5*scaling,0);
		canvas.drawText(res.getString(R.string.ECDiffuse),
				0, textHeight/2, (Paint)textPaint);
				
		textPaint.setTextAlign(Align.RIGHT);
		canvas.translate(caption-smallBarDim-5*scaling,0);
		canvas.drawText(valDiffuse,
				0, textHeight/2, (Paint)textPaint);
		// textPaint is shared with the axis drawing, so its colour is reset here after the row
		// colours.
		textPaint.setColor(ContextCompat.getColor(cont, R.color.plotlines));
		canvas.restore();
	}
	
	/**
	 * Same layout and geometry as the period meter, but with the monthly arrays; month is 0 to 11,
	 * passed by plotLegend as plotMonth - 1.
	 */
	private void plotPowerMeterForMonth(Canvas canvas, int meterWidthHeight,
			int shiftFromTop, int month) {

		int smallBarDim = meterWidthHeight/6;
		
		// width of the box with the power meter and its captions: at least the meter width
		int caption = (int) Math.ceil(textPaint.measureText(res.getString(R.string.DailyEnergyBalance)));
		if (caption<=meterWidthHeight) {
			caption=meterWidthHeight;
		}
		
		
		int heightPie = height-marginBottom-textHeight*5-shiftFromTop;
		powerMeterRadius = (float) (heightPie/2.0f);
				
		float angleTotal;
		float angleDirect;
		float angleShadow;
		float angleDiffuse;
		
		// angles in degrees on a dial spanning 300 degrees
		if (kWhtotalsAchievable[month]>0) {
			// Same scaling as the period meter, applied to one month. For example, achievable 10,
			// total 6 and max 8 give a needle at 180 degrees and a shadow wedge of 60.01 degrees.
			angleTotal =kWhtotals[month]/kWhtotalsAchievable[month]*300; // total energy around axis
			angleShadow =300-kWhtotalsMax[month]/kWhtotalsAchievable[month]*300+0.01f;
			angleDiffuse =kWhtotalsDiffuse[month]/kWhtotalsAchievable[month]*300; // diffuse energy from around axis
			angleDirect = angleTotal-angleDiffuse; // direct fraction of total energy around axis
		} else {
			angleTotal =0;
			angleDirect =0;
			// angleDirect is 0 here, so this is 300: the whole dial is drawn as shadow.
			angleShadow =300-angleDirect;
			angleDiffuse =0; 
		}
			
		
		float achievable = kWhtotalsAchievable[month];
		float shadow=kWhtotalsAchievable[month]-kWhtotalsMax[month];
		float total=kWhtotalsMax[month];
		
		
		float diffuse=kWhtotalsDiffuse[month]; 
		
		if (shadow<0) {
			shadow=0;
		}
					
		// in case the max energy exceeds calculated achievable power due to rounding errors
		// clip it to the max acceptable
		if (total > kWhtotalsAchievable[month]) {
			total = kWhtotalsAchievable[month];
		}
		
		// values in power meter rectangles
		String val = String.format("%.2f",achievable);
		String valShadow = String.format("%.2f",shadow);
		String valTotal = String.format("%.2f", total);
		String valDirect = String.format("%.2f",kWhtotals[month]-diffuse);
		String valDiffuse =  String.format("%.2f",diffuse);
		String valMax =  String.format("%.2f",kWhtotals[month]);
		
		// A divisor of 4 gives the same three-sixteenths radius cap as the period meter.
		float coeff = 4.0f;

		if (powerMeterRadius > caption/coeff*3/4) {
			powerMeterRadius = caption/coeff*3/4;
		}
					
		// draw background rectangle
		canvas.drawRect( marginLeft,
					    height-marginBottom - (2 * powerMeterRadius) - 9*textHeight - 5*scaling, 
						marginLeft + caption,
						height-marginBottom,
						powerMeterBackgroundPaint);
		
		// one row for caption, another for units and one for the pie
		canvas.save();
		canvas.translate(marginLeft + caption/2.0f, 
				height-marginBottom-(2 * powerMeterRadius)-9*textHeight - 5*scaling);

		
		textPaint.setTextAlign(Align.CENTER);
		canvas.drawText(res.getString(R.string.DailyEnergyBalance), 
				0, textHeight/2, textPaint);
		canvas.translate(0, textHeight);
		
		if ((CacheData.iam == null) && (!CacheData.isAnyRoofDrawn)) {		
			canvas.drawText("[kWh/m2]",
					0, textHeight/2, textPaint);
		} else {
			canvas.drawText("[kWh]",
					0, textHeight/2, textPaint);
			
		}
		
		// translate to the pie center
		canvas.translate(0, textHeight+powerMeterRadius+5*scaling);
		RectF oval = new RectF();
		oval.set(-powerMeterRadius, -powerMeterRadius, powerMeterRadius, powerMeterRadius);
		RectF ringOval = new RectF();
		ringOval.set(-powerMeterRadius-5*scaling, -powerMeterRadius-5*scaling,
				powerMeterRadius+5*scaling, powerMeterRadius+5*scaling);
		powerMeterDirectPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectc));
		powerMeterDiffusePaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectc));
		canvas.drawArc(oval, 120, -angleShadow+300, true, powerMeterTotalPaint);
		canvas.drawArc(ringOval, 120, angleDiffuse, false, powerMeterDiffusePaint);
		canvas.drawArc(ringOval, 120+angleDiffuse, angleDirect, false, powerMeterDirectPaint);
		canvas.drawArc(oval, 60, -angleShadow, true, powerMeterShadowPaint);
		canvas.restore();

		canvas.save();
		canvas.translate(marginLeft+caption/2.0f, height-marginBottom-powerMeterRadius-textHeight*7);

		canvas.rotate(120);
		int sgmax = 20;
		int sgstep = 15;
		float sgLength;
		for (int i = 0; i <= sgmax; i++) {
			if ((i==0)||(i==sgmax)) {
				sgLength = 10;
			} else {
				sgLength = 5;
			}
			sgLength *= scaling;
			canvas.drawLine(powerMeterRadius-sgLength, 0,
					powerMeterRadius, 0, powerMeterScalePaint);
			canvas.rotate(sgstep);
		}

		canvas.rotate(-315);
		canvas.rotate(angleTotal);
		canvas.drawLine(0, 0, powerMeterRadius, 0,
				powerMeterIndicatorPaint);
		canvas.drawCircle(0, 0, powerMeterRadius,
				powerMeterScalePaint);

		canvas.restore();

		// captions with values

		canvas.save();
		textPaint.setTextAlign(Align.LEFT);
		canvas.translate(marginLeft, height-marginBottom-textHeight*7+powerMeterScalePaint.getStrokeWidth()*2);
		
		textPaint.setColor(ContextCompat.getColor(cont, R.color.plotlines));
		canvas.drawRect(smallBarDim/2, -5*scaling, smallBarDim, 5*scaling, powerMeterShadowPaint);
		canvas.drawRect(0, -5*scaling, smallBarDim/2, 5*scaling, powerMeterTotalPaint);
		
		
		canvas.translate(5*scaling+smallBarDim,0);
		canvas.drawText(res.getString(R.string.ECSun),
				0, textHeight/2, (Paint)textPaint);
		canvas.translate(caption-smallBarDim-5*scaling,0);
		textPaint.setTextAlign(Align.RIGHT);
		canvas.drawText(val,
				0, textHeight/2, (Paint)textPaint);
		
		canvas.translate(-caption,textHeight);
		textPaint.setTextAlign(Align.LEFT);
		
		textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterShadowCaptionc));
		canvas.drawRect(0, -5*scaling, smallBarDim, 5*scaling, powerMeterShadowPaint);
		
		canvas.translate(5*scaling+smallBarDim,0);
		canvas.drawText(res.getString(R.string.ECShadow),
				0, textHeight/2, (Paint)textPaint);
		canvas.translate(caption-smallBarDim-5*scaling,0);
		textPaint.setTextAlign(Align.RIGHT);
		canvas.drawText("-" + valShadow,
				0, textHeight/2, (Paint)textPaint);

		// scale lines
		canvas.translate(-caption,2*textHeight/3);
		canvas.drawLine(caption/2, 0, caption, 0, powerMeterScalePaint);
		
		canvas.translate(0,2*textHeight/3);
		textPaint.setTextAlign(Align.LEFT);
		
		textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterTotalCaptionc));
		canvas.drawRect(0, -5*scaling, smallBarDim, 5*scaling, powerMeterTotalPaint);
		
		canvas.translate(5*scaling+smallBarDim,0);
		canvas.drawText(res.getString(R.string.ECTotal),
				0, textHeight/2, (Paint)textPaint);
		canvas.translate(caption-smallBarDim-5*scaling,0);
		textPaint.setTextAlign(Align.RIGHT);
		canvas.drawText(valTotal,
				0, textHeight/2, (Paint)textPaint);

		
		
		canvas.translate(-caption,textHeight);
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterIndicatorc));
		canvas.drawLine(0, 0, smallBarDim, 0, powerMeterIndicatorPaint);
		canvas.translate(5*scaling+smallBarDim,0);
		canvas.drawText(res.getString(R.string.ECCollector),
				0, textHeight/2, (Paint)textPaint);
		textPaint.setTextAlign(Align.RIGHT);
		canvas.translate(caption-smallBarDim-5*scaling,0);
		canvas.drawText(valMax,
				0, textHeight/2, (Paint)textPaint);

		canvas.translate(-caption,textHeight);
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectStrongc));
		powerMeterDirectPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectc));
		canvas.drawLine(0, 0, smallBarDim, 0, powerMeterDirectPaint);
		canvas.translate(5*scaling+smallBarDim,0);
		canvas.drawText(res.getString(R.string.ECDirect),
				0, textHeight/2, (Paint)textPaint);
		textPaint.setTextAlign(Align.RIGHT);
		canvas.translate(caption-smallBarDim-5*scaling,0);
		canvas.drawText(valDirect,
				0, textHeight/2, (Paint)textPaint);
		
		canvas.translate(-caption,textHeight);
		textPaint.setTextAlign(Align.LEFT);

		textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectStrongc));
		
		Path path = new Path();
		path.moveTo(0, 0);
		path.rLineTo(smallBarDim, 0);
		powerMeterDiffusePaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectc));
		canvas.drawPath(path, (Paint)powerMeterDiffusePaint);			
		
		canvas.translate(smallBarDim+5*scaling,0);
		canvas.drawText(res.getString(R.string.ECDiffuse),
				0, textHeight/2, (Paint)textPaint);
				
		textPaint.setTextAlign(Align.RIGHT);
		canvas.translate(caption-smallBarDim-5*scaling,0);
		canvas.drawText(valDiffuse,
				0, textHeight/2, (Paint)textPaint);
		textPaint.setColor(ContextCompat.getColor(cont, R.color.plotlines));
		canvas.restore();
	}

	/**
	 * Draws the title line, the legend box, the matching meter and the roof plan in that order.
	 * Month mode lists one month with its total and diffuse line styles. Period mode lists every
	 * month from start to stop, in up to two columns.
	 */
	private void plotLegend(Canvas c) {

		String[] legendStrings = res.getStringArray(R.array.month_array_string);
		int heightLine = textHeight;
		// Legend line samples are 1/16 of the plot width and the meter is 1/3 of it.
		int lineLength = (width - marginLeft) / 16;
		float heightPlot = 5*textHeight;
	
		int pmw = (width - marginLeft) / 3; // power meter width
		
		// select periods for ploting
		CheckTimeZone t = tecs.get(plotRoof).getStartTime();
		CheckTimeZone stop = tecs.get(plotRoof).getStopTime();

		// The first loop only counts the months in the period and finds the widest month name; the
		// legend rows are drawn in a second pass.
		CheckTimeZone itertime = new CheckTimeZone(t.getYear(),
				t.getMonth(), 15, t.getTimeDec());

		int numberOfMonths = 0;
		
		String stitle;
		
		// get current surface description
		if (tecs.get(plotRoof).isCurveFromSingleRoofSurface()) {
				stitle = res.getString(R.string.panel_tilt)
						+ Math.round(pointingVector.getDegTheta()) 
						+ res.getString(R.string.azimuth)
						+ Math.round(pointingVector.getDegAzimuth()) 
						+ " " + res.getString(R.string.degs);
		} else {
			stitle =res.getString(R.string.energy_curves_tap_next_area);
		}
		
		// background of the title line
		int titleWidth = (int) Math.ceil(textPaint.measureText(stitle));
		// The title background spans the measured title plus 20 px and stops one pixel short of
		// the legend box below.
		c.drawRect(marginLeft, 0, marginLeft + titleWidth + 20, heightLine - 1, legendPaint);
	
		int maximumMonthNameWidth = 0;
		int colTextMaxTmp;
		
		while (stop.isAfter(itertime)) {
			
			colTextMaxTmp = (int) Math.ceil(textPaint
					.measureText(legendStrings[itertime.getMonth() - 1]));
			if (maximumMonthNameWidth < colTextMaxTmp) {
				maximumMonthNameWidth = colTextMaxTmp;
			}
			numberOfMonths++;

			itertime.roll(Calendar.MONTH, 1);
		}
		
		// The roof plan is drawn in a square box ten text heights wide, placed at two thirds of
		// the plot width by the calls below.
		float rw = heightPlot * 2; // roof width
		float rh = rw; // roof height
		
		if (plotMonth != 0) {			
			
			// Month mode uses a fixed four-row box: the month name, the total line and the diffuse
			// line.
			int legendHeight = 4*textHeight;

				c.drawRect(marginLeft, heightLine, marginLeft
						+ lineLength
						+ titleWidth + 20, legendHeight+heightLine, legendPaint);
								
				textPaint.setTextAlign(Align.LEFT);
				textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterIndicatorc));
				c.drawText(stitle, marginLeft, heightLine, textPaint);
				textPaint.setColor(ContextCompat.getColor(cont, R.color.plotlines));
				c.save();
				// Rows start 1.5 text heights down, so the first row sits just under the title.
				c.translate(marginLeft+5, heightLine*1.5f);

				c.drawText(legendStrings[plotMonth - 1], lineLength+5,
						heightLine / 2, textPaint);
				c.translate(0, heightLine); 
				
				
				c.drawLine(0, 0, lineLength, 0, monthsPaints[plotMonth - 1]);
				c.drawText(res.getString(R.string.direct_plus_diffuse), lineLength+5,
						heightLine / 2, textPaint);
				c.translate(0, heightLine); 
				
				Path path = new Path();
				path.moveTo(0, 0);
				path.rLineTo(lineLength, 0);
				c.drawPath(path, (Paint)monthsPaintsDiffuse[plotMonth - 1]);

				c.drawText(res.getString(R.string.ECDiffuse), lineLength+5,
						heightLine / 2, textPaint);
				
				c.restore();
				
				// Uses the same row count as the period legend, so the meter keeps its position
				// and size when the user switches between month and period.
				int shiftFromTop = ((numberOfMonths*2/3)+1)*heightLine;
				textPaint.setTextAlign(Align.CENTER);
				plotPowerMeterForMonth(c, pmw, shiftFromTop, plotMonth-1);
				
				// plot roofs and grid points of the roof surfaces
				plotRoofSurfaces(c, rw, rh, plotRoof, marginLeft+(width - marginLeft) / 2+(width - marginLeft) / 6, heightLine);
				plotGridPoints(c, rw, rh, plotRoof, marginLeft+(width - marginLeft) / 2+(width - marginLeft) / 6, heightLine);
				plotPanelsSurfaces(c, rw, rh, plotRoof, marginLeft+(width - marginLeft) / 2+(width - marginLeft) / 6, heightLine);
				
		} else {
						
			// The first column holds rowsmax + 1 entries. For example, 12 months give rowsmax 8,
			// so 9 months go in the first column and 3 in the second.
			int rowsmax = (numberOfMonths*2/3);
			int rowc = 0;		
			
			int heightLines = (rowsmax+1)*heightLine;
			
			// With more than three months the two columns get separate backgrounds, the second
			// only as tall as its rows.
			if (numberOfMonths>3) {			
				
				// if two columns needed rectangles are of different width 
				c.drawRect(marginLeft, heightLine, marginLeft
						+ lineLength 
						+ maximumMonthNameWidth + 20, heightLine+heightLines, legendPaint);
				c.drawRect(marginLeft+lineLength+maximumMonthNameWidth + 20, heightLine, marginLeft
						+ (lineLength 
						+ maximumMonthNameWidth + 20)*2, 
						(numberOfMonths-rowsmax)*heightLine+heightLine, legendPaint);	
						
			} else {
				// if one column needed the rectangle just fits the legend
				c.drawRect(marginLeft, heightLine, marginLeft
						+ lineLength
						+ maximumMonthNameWidth + 20, heightLine+heightLines, legendPaint);
			}
							
			textPaint.setTextAlign(Align.LEFT);
			textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterIndicatorc));
			c.drawText(stitle, marginLeft, heightLine, textPaint);
			textPaint.setColor(ContextCompat.getColor(cont, R.color.plotlines));

			c.save();
			
			textPaint.setTextAlign(Align.LEFT);
			c.translate(marginLeft+5, heightLine*1.5f);
			// The counting loop left itertime after the stop, so it is reset to the start month
			// before drawing the rows.
			itertime.setup_time(t.getYear(), t.getMonth(),15, t.getTimeDec());
			
			while (stop.isAfter(itertime)) {
				
				c.drawLine(0, 
						0, lineLength, 0,   monthsPaints[itertime.getMonth() - 1]);
				c.drawText(legendStrings[itertime.getMonth() - 1], lineLength+5,
						heightLine / 2, textPaint);
				c.translate(0, heightLine); 
				
				itertime.roll(Calendar.MONTH, 1);
				rowc++;
				if (rowc>rowsmax) {
					// After the first column fills, the origin moves right by one column width and
					// back up by the rows drawn, so the next month starts at the top of column
					// two.
					c.translate(lineLength + maximumMonthNameWidth + 20,  -rowc*heightLine);
					rowc=0;
				}
			}
			c.restore();
			
			textPaint.setTextAlign(Align.CENTER);
			// The meter is pushed below the whole legend height computed above.
			plotPowerMeterForPeriod(c, pmw, heightLines);

			plotRoofSurfaces(c, rw, rh, plotRoof, marginLeft+(width - marginLeft) / 2+(width - marginLeft) / 6, heightLine);
			plotGridPoints(c, rw, rh, plotRoof, marginLeft+(width - marginLeft) / 2+(width - marginLeft) / 6, heightLine);
			plotPanelsSurfaces(c, rw, rh, plotRoof, marginLeft+(width - marginLeft) / 2+(width - marginLeft) / 6, heightLine);

			
		}

	}

	/**
	 * Stores the measured size in width and height, which all drawing reads; padding is not
	 * subtracted.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = measure(widthMeasureSpec);
		int h = measure(heightMeasureSpec);
		setMeasuredDimension(w, h);
		width = w;
		height = h;
	}

	/**
	 * For an UNSPECIFIED spec the size is 200 px. For EXACTLY and AT_MOST the full spec size is
	 * taken, so the view fills the space it is offered.
	 */
	private int measure(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.UNSPECIFIED) {
			result = 200;
		} else {
			result = specSize;
		}
		return result;
	}

	/**
	 * The order is fixed: initPlotEnergy first, for paints, margins and data; findPlotMaximum
	 * before any path, since createPath divides by the maximum; the grid next, because it fills
	 * the background; the legend last, over the curves.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		initPlotEnergy(cont);
		findPlotMaximum();
		drawPlotLines(canvas, plotLinesPaint);
		drawAxisLabels(canvas, textPaint);
		drawMonthEnergies(canvas);
		plotLegend(canvas);
	}

	
	/**
	 * Only replaces the reference; the new cache is used from the next onDraw, and no redraw is
	 * triggered here.
	 */
	void setCache(GlobalState CACHE) {
		CacheData = CACHE;
	}
	
	/**
	 * Takes effect at the next onDraw, through initPlotEnergy. plotRoof is not checked against the
	 * new list size.
	 */
	void setTimeEfficiencyCurves(List<TimeEfficiencyCurves> tecs) {
		this.tecs = tecs;		
	}
	
	/**
	 * Converts the angle in a[1] to 450 - a[1], subtracting 360 when the result is above 360. For
	 * example, 0 becomes 90, 90 becomes 360 and 180 becomes 270. A new three-element array is
	 * returned; the input stays unchanged, and any elements after the third are dropped.
	 */
	float[] phiToAzimuth(float[] a) {
		
		float azimuth = 450 - a[1];
		if (azimuth > 360) {
			azimuth -= 360;
		}
		return new float[] {a[0], azimuth, a[2]};
	}
	
	
	
	/**
	 * Gathers every exported value for one surface and inserts it through servdbAdapter, returning
	 * the id of the insert. servdbAdapter must already be created and opened, as dump_all_data
	 * does. Single-surface curves export their own matrices; any other curve uses the entries at
	 * the last tecs index.
	 */
	long dump_one_roof_data(int roofId, String fileName, String companyName, String emailAddress) {
		// description of the roof selected for dumping
		boolean singeRoofSurface = tecs.get(roofId).isCurveFromSingleRoofSurface();
		
		List<List<PointF>> c_monthsPowerLists = new ArrayList<List<PointF>>();
		List<List<PointF>> c_monthsPowerListsDiffuse = new ArrayList<List<PointF>>();
		
		float[] c_kWhtotals = new float[12]; // direct + diffuse
		float[] c_kWhtotalsAchievable = new float[12];
		float[] c_kWhtotalsMax = new float[12];
		float[] c_kWhtotalsDiffuse = new float[12];
		
		for (int i = 0; i < 12; i++) {
			c_monthsPowerLists.add(new ArrayList<PointF>());
			c_monthsPowerListsDiffuse.add(new ArrayList<PointF>());			
		}
		
		for (int i = 0; i < 12; i++) {
			c_monthsPowerLists.get(i).addAll(tecs.get(roofId).getOneList(i));
			c_monthsPowerListsDiffuse.get(i).addAll(tecs.get(roofId).getOneListDiffuse(i));
			c_kWhtotals[i] = tecs.get(roofId).getTotalEnergyFromCurve(i);
			c_kWhtotalsDiffuse[i] = tecs.get(roofId).getTotalEnergyFromCurveDiffuse(i);
			c_kWhtotalsMax[i] = tecs.get(roofId).getTotalMaxEnergyFromCurve(i);
			c_kWhtotalsAchievable[i] = tecs.get(roofId).getAveragedMaxEnergyMoth(i);			
		}
		int number = tecs.get(roofId).getHowManyModules();
		// The app label is the cache flavour followed by a fixed suffix.
		String sApp = CacheData.flavour + " 5.3";
		String[] patt_tot = new String[12];
		String[] patt_lim  = new String[12];
		String[] patt_max  = new String[12];
		String[] patt_diff = new String[12];
		String[] patt_dir  = new String[12];
		String[] normalizedPowerMax = new String[12];
		String[] normalizedPowerDirectMax = new String[12];
		String[] patt = new String[12];
		String[] patt_angles_dir = new String[12];	
		String[] gridEnergyString = new String[12];	
		String[] gridDiffuseString = new String[12];
		String[] gridAchievableDays = new String[12];
		String[] gridDiffuseDays = new String[12];
		String[] sunPaths = new String[12];
		
		// Module (IAM) data is one '#'-joined string in a fixed field order that any reader must
		// follow; it is the word "no" when no module is set.
		final String IAM_DELIMITER = "#";
		
		String devId = servdbAdapter.getIDnumber();
		
		final StringBuilder iam_sb = new StringBuilder();
		if (CacheData.iam !=null) {
			iam_sb.append(Long.toString(CacheData.iam.getWebId()));
			iam_sb.append(IAM_DELIMITER);
			iam_sb.append(CacheData.iam.getManufacturer());
			iam_sb.append(IAM_DELIMITER);
			iam_sb.append(CacheData.iam.getTradeElementName());
			iam_sb.append(IAM_DELIMITER);
			iam_sb.append(CacheData.iam.getType());
			iam_sb.append(IAM_DELIMITER);
			iam_sb.append(CacheData.iam.getStringZlegross());
			iam_sb.append(IAM_DELIMITER);
			
			// With placed panels the module's gross area and module count are written; otherwise
			// the roof area and a count of 1.
			if (CacheData.panelsArePlaced) {
				iam_sb.append(CacheData.iam.getGrossAreaString());
			} else {
				iam_sb.append(tecs.get(roofId).getFloatRoofArea());
			}
			iam_sb.append(IAM_DELIMITER);
			
			iam_sb.append(CacheData.iam.getTore());
			iam_sb.append(IAM_DELIMITER);
			if (CacheData.panelsArePlaced) {
				iam_sb.append(Integer.toString(number)); // module count
			} else {
				iam_sb.append("1");
			}
			iam_sb.append(IAM_DELIMITER);
			iam_sb.append(CacheData.iam.getTransversalIAM());
			iam_sb.append(IAM_DELIMITER);
			iam_sb.append(CacheData.iam.getLongitudalIAM());
			iam_sb.append(IAM_DELIMITER);
			iam_sb.append(CacheData.iam.getTransversalDir());
			iam_sb.append(IAM_DELIMITER);
			iam_sb.append(CacheData.iam.getLongitudalDir());
			iam_sb.append(IAM_DELIMITER);
			iam_sb.append(CacheData.iam.getVariousArrangements());
			iam_sb.append(IAM_DELIMITER);  
			iam_sb.append(CacheData.iam.getStandardArrangementName());
			iam_sb.append(IAM_DELIMITER);
			iam_sb.append(Integer.toString(CacheData.iam.getRotation()));
		} else {
			iam_sb.append("no");
		}
		
		String custIAM=iam_sb.toString();
		
		// The horizon is written as "[theta,azimuth] " pairs, each followed by a space.
		final StringBuilder sb_key = new StringBuilder();
		for (int i=0; i < tecs.get(roofId).getHorizon().get_vectors().size(); i++)
		{
			sb_key.append("[");
			sb_key.append(Float.toString((tecs.get(roofId).getHorizon().get_vectors().get(i).getDegTheta())));
			sb_key.append(",");
			sb_key.append(Float.toString((tecs.get(roofId).getHorizon().get_vectors().get(i).getDegAzimuth())));
			sb_key.append("] ");
		}
		String horizon = sb_key.toString();
		
		// An empty byte array, stored under the legend column's zipdata key.
		byte[] shorts2bytes = new byte[0];
		byte[][] rpgg_data;
		byte[] p_data;
		byte[] gdbBytes0;
		
		// Each builder returns zipped bytes. rpgg_data[0] holds the per-point daily energies and
		// rpgg_data[1] their RGB colours, in the same point order as gdbBytes0.
		if (singeRoofSurface) {
			p_data = createPanelsDrawingForSingeRoofSurface(roofId);
			rpgg_data = createGridPointsEnergiesDataForSingleRoofSurfaceShorts2(roofId);
			gdbBytes0 = createGridPointsPositionsDataForSingleRoofSurfaceInts(roofId);
		} else {
			p_data = createPanelsDrawingOnEntireBuilding();
			rpgg_data = createGridPointsEnergiesDataForEntieBuilding2();
			gdbBytes0 = createGridPointsPositionsDataForEntireBuildingSurfaceInts();
		}
		
		float[] c_kWhtotalsDirect = new float[12];
		final String[] ladd = {"jan", "feb", "mar", "apr", "may", "jun",
				"jul", "aug", "sep", "oct", "nov", "dec"};
		
		// Each month's curve is written as "[hour,energy] " pairs with two and one decimals.
		// Locale.US keeps the decimal point independent of the device language.
		for (int month = 0; month < 12; month++) {
	
			if (singeRoofSurface) {
				sunPaths[month] = CacheData.sunTracks.get(roofId)[month];
			} else {
				sunPaths[month] = CacheData.sunTracksForEntireBuilding[month];
			}
 			StringBuilder ges_buff = new StringBuilder();
 			StringBuilder ged_buff = new StringBuilder();
			for (int i=0; i<c_monthsPowerLists.get(month).size(); i++) {
				ges_buff.append("[");
				ges_buff.append(String.format(Locale.US,"%.2f",c_monthsPowerLists.get(month).get(i).x));
				ges_buff.append(",");
				ges_buff.append(String.format(Locale.US,"%.1f",c_monthsPowerLists.get(month).get(i).y));
				ges_buff.append("] ");
			}
			
			for (int i=0; i<c_monthsPowerListsDiffuse.get(month).size(); i++) {
				ged_buff.append("[");
				ged_buff.append(String.format(Locale.US,"%.2f",c_monthsPowerListsDiffuse.get(month).get(i).x));
				ged_buff.append(",");
				ged_buff.append(String.format(Locale.US,"%.1f",c_monthsPowerListsDiffuse.get(month).get(i).y));
				ged_buff.append("] ");
			}
			
			
			gridEnergyString[month] = ges_buff.toString();
			gridDiffuseString[month]= ged_buff.toString();
			c_kWhtotalsDirect[month] = c_kWhtotals[month] - c_kWhtotalsDiffuse[month];
			
			// Only single surfaces export the angle-energy matrices; for the building these are
			// "na", and the max vectors and day counts come from the last matrix entry.
			if (singeRoofSurface) {
				patt[month] = Arrays.deepToString(CacheData.matrix.get(roofId).getAngleEnergyMonth(month));
				patt_angles_dir[month] = Arrays.deepToString(CacheData.matrixDirect.get(roofId).getAngleEnergyMonth(month));
				normalizedPowerMax[month] = Arrays.toString(phiToAzimuth(CacheData.matrix.get(roofId).getMaxEnergyVectorMonth(month)));
				normalizedPowerDirectMax[month] = Arrays.toString(phiToAzimuth(CacheData.matrixDirect.get(roofId).getMaxEnergyVectorMonth(month)));
				gridAchievableDays[month] = Integer.toString(CacheData.matrix.get(roofId).getNumberOfDaysForMonth(month));				
				gridDiffuseDays[month] = Integer.toString(CacheData.matrixDiffuse.get(roofId).getNumberOfDaysForMonth(month));
			} else {
				patt[month] = "na";
				patt_angles_dir[month] = "na";
				
				normalizedPowerMax[month] = Arrays.toString(phiToAzimuth(CacheData.matrix.get(tecs.size()-1).getMaxEnergyVectorMonth(month)));
				normalizedPowerDirectMax[month] = Arrays.toString(phiToAzimuth(CacheData.matrixDirect.get(tecs.size()-1).getMaxEnergyVectorMonth(month)));
				gridAchievableDays[month] = Integer.toString(CacheData.matrix.get(tecs.size()-1).getNumberOfDaysForMonth(month));
				gridDiffuseDays[month] = Integer.toString(CacheData.matrixDiffuse.get(tecs.size()-1).getNumberOfDaysForMonth(month));
			}
				patt_tot[month] = Float.toString(c_kWhtotals[month]);
				patt_lim[month] = Float.toString(c_kWhtotalsAchievable[month]);
				patt_max[month] = Float.toString(c_kWhtotalsMax[month]);
				patt_diff[month] = Float.toString(c_kWhtotalsDiffuse[month]);				
				patt_dir[month] = Float.toString(c_kWhtotalsDirect[month]);				
		}
		
		String period_max_vect_total;
		String period_max_vect_direct;
		String period_summed_days;
		String period_summed_diff;

		if (singeRoofSurface) {
			period_max_vect_total = Arrays.toString(phiToAzimuth(CacheData.matrix.get(roofId).getMaxPeriodEnergyVector()));
			period_max_vect_direct= Arrays.toString(phiToAzimuth(CacheData.matrixDirect.get(roofId).getMaxPeriodEnergyVector()));
			period_summed_days = Integer.toString(CacheData.matrix.get(roofId).getNumberOfDaysForPeriod());			
			period_summed_diff = Integer.toString(CacheData.matrixDiffuse.get(roofId).getNumberOfDaysForPeriod());
		} else {
			period_max_vect_total = Arrays.toString(phiToAzimuth(CacheData.matrix.get(tecs.size()-1).getMaxPeriodEnergyVector()));
			period_max_vect_direct = Arrays.toString(phiToAzimuth(CacheData.matrixDirect.get(tecs.size()-1).getMaxPeriodEnergyVector()));
			period_summed_days  = Integer.toString(CacheData.matrix.get(tecs.size()-1).getNumberOfDaysForPeriod());
			period_summed_diff  = Integer.toString(CacheData.matrixDiffuse.get(tecs.size()-1).getNumberOfDaysForPeriod());
		}
		
		float period_total = tecs.get(roofId).getAveragePeriodEnergy();
		float period_diffuse_float = tecs.get(roofId).getAveragePeriodEnergyDiffuse();
		float pact=tecs.get(roofId).getAveragePeriodMaxEnergy();
		float max_period_achievable=tecs.get(roofId).getAveragedMaxEnergyPeriod();
	    	
		String period_total_string  = Float.toString(period_total);
		String period_achievable = Float.toString(max_period_achievable);
		String period_max_string  = Float.toString(pact);
		String period_diffuse = Float.toString(period_diffuse_float);
		String period_direct_string = Float.toString(period_total - period_diffuse_float);
		
		// This is the y-axis maximum left by the last onDraw, so it is 0 if the view has not been
		// drawn yet.
		String maxenergy = Float.toString(maxEnergyInLine);
		
		// Month numbers as returned by getMonth; the drawing code treats them as 1 to 12 by
		// subtracting one.
		String period_start_month = Integer.toString(tecs.get(roofId).getStartTime().getMonth());
		String period_stop_month = Integer.toString(tecs.get(roofId).getStopTime().getMonth());
		
		final String strBd = "[" + Float.toString(tecs.get(roofId).getPointingVector().getDegTheta()) + ","
				+ Float.toString(tecs.get(roofId).getPointingVector().getDegAzimuth()) + "]";
		
		String devModel = getDeviceName();

		ContentValues summary = new ContentValues();
		ContentValues site = new ContentValues();
		ContentValues perperiod = new ContentValues();
		ContentValues c_pattern_angles_tot  = new ContentValues();
		ContentValues c_pattern_angles_dir  = new ContentValues();
		ContentValues c_grid_pattern_angles  = new ContentValues();
		ContentValues c_grid_pattern_angles_direct  = new ContentValues();
		ContentValues c_grid_data = new ContentValues();
		ContentValues c_grid_data_diffuse= new ContentValues();
		ContentValues c_grid_achievable= new ContentValues();
		ContentValues c_grid_diffuse = new ContentValues();
		ContentValues c_grid_max_total= new ContentValues();
		ContentValues c_grid_max = new ContentValues();
		ContentValues c_grid_tot = new ContentValues();
		ContentValues c_grid_diff= new ContentValues();
		ContentValues c_grid_dir = new ContentValues();
		ContentValues c_grid_sun = new ContentValues();
		ContentValues c_grid_power_dataLegend = new ContentValues();
		ContentValues c_grid_power_datashort = new ContentValues();
		ContentValues c_grid_power_datashortU = new ContentValues();
		ContentValues c_grid_positions_data = new ContentValues();
		ContentValues c_panels_drawing_data = new ContentValues();
		
		// Each monthly ContentValues uses the keys jan to dec, in month order.
		for (int month = 0; month < 12; month++) {
			
			c_pattern_angles_tot.put(ladd[month], patt[month]);
			c_pattern_angles_dir.put(ladd[month], patt_angles_dir[month]);
			c_grid_pattern_angles.put(ladd[month], normalizedPowerMax[month]);	
			c_grid_pattern_angles_direct.put(ladd[month], normalizedPowerDirectMax[month]);	
			c_grid_data.put(ladd[month], gridEnergyString[month]);
			c_grid_data_diffuse.put(ladd[month], gridDiffuseString[month]);
			c_grid_achievable.put(ladd[month], gridAchievableDays[month]);	
			c_grid_diffuse.put(ladd[month], gridDiffuseDays[month]);				
			c_grid_max_total.put(ladd[month], patt_lim[month]); 
			c_grid_max.put(ladd[month], patt_max[month]); 
			c_grid_tot.put(ladd[month], patt_tot[month]); 
			c_grid_diff.put(ladd[month], patt_diff[month]);
			c_grid_dir.put(ladd[month], patt_dir[month]);
			c_grid_sun.put(ladd[month], sunPaths[month]);
		
		}
		
		c_grid_power_dataLegend.put("zipdata", shorts2bytes);
		c_grid_power_datashort.put("zipdata", rpgg_data[0]);
		c_grid_power_datashortU.put("zipdata", rpgg_data[1]);
		c_grid_positions_data.put("xyz_data", gdbBytes0);
		c_panels_drawing_data.put("xyz_data", p_data);
		
		// The summary is stamped with the current time in milliseconds.
		summary.put("date", Long.valueOf(new GregorianCalendar().getTimeInMillis()));
		summary.put("entry_name", fileName);
		summary.put("company", companyName);
		summary.put("email", emailAddress);
		summary.put("app_version", sApp);
		
		site.put("latitude", Double.valueOf(CacheData.latitude));
		site.put("longitude", Double.valueOf(CacheData.longitude));
		site.put("horizon", horizon);
		site.put("b_offset", Float.valueOf(CacheData.deltaPhiTotal));
		site.put("pointing_vector", strBd);
		site.put("phone_id", devId);
		site.put("phone_model", devModel);
		site.put("iam_data", custIAM);
					
		perperiod.put("period_achievable", period_achievable);
		perperiod.put("period_max", period_max_string);
		perperiod.put("period_total", period_total_string);
		perperiod.put("period_direct", period_direct_string);
		perperiod.put("period_diffuse", period_diffuse);
		perperiod.put("period_max_vect_total", period_max_vect_total);
		perperiod.put("period_max_vect_direct", period_max_vect_direct);
		perperiod.put("period_summed_days", period_summed_days);
		perperiod.put("period_summed_days_diffuse", period_summed_diff);
		perperiod.put("period_twelve_months_stream_max", maxenergy);
		perperiod.put("period_start_month", period_start_month);
		perperiod.put("period_stop_month", period_stop_month);
		
		return servdbAdapter.insert(summary, site, perperiod, c_pattern_angles_tot, c_pattern_angles_dir,
				c_grid_pattern_angles, c_grid_pattern_angles_direct, c_grid_data, c_grid_data_diffuse,
				c_grid_achievable, c_grid_diffuse, c_grid_max_total, c_grid_max, c_grid_tot, c_grid_diff,
				c_grid_dir, c_grid_sun, c_grid_power_dataLegend, c_grid_power_datashort,
				c_grid_power_datashortU, c_grid_positions_data, c_panels_drawing_data);
	}
	
	/**
	 * Avoids repeating the manufacturer when the model already starts with it, ignoring case. For
	 * example, manufacturer "abc" and model "abc X1" give "Abc X1", while model "X1" gives "Abc
	 * X1" too.
	 */
	private String getDeviceName() {

	    String manufacturer = Build.MANUFACTURER; 
	    String model = Build.MODEL;
	    if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
	        return capitalize(model);
	    } else {
	        return capitalize(manufacturer) + " " + model;
	    }
	}
	
	/**
	 * Returns "" for null or empty input, and uppercases only the first character when it is not
	 * already uppercase.
	 */
	private String capitalize(String s) {
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    } 
	} 
	
	
	/**
	 * Scans every vertex of every roof for the largest x and y. The drawing maps 0 up to these
	 * values onto the box. With no vertices the result stays at {-1, -1}.
	 */
	private float[] findRoofsXYmax() {
		
		float x_max_roofs = -1.0f;
		float y_max_roofs = -1.0f;
		float mx = 0;
		float my = 0;
		
		for (int h=0; h<CacheData.roofsGeometriesInMetersForReportDrawings.size(); h++) {
			for (int i=0; i<CacheData.roofsGeometriesInMetersForReportDrawings.get(h).size(); i++) {				
				mx = CacheData.roofsGeometriesInMetersForReportDrawings.get(h).get(i).x; 
				my = CacheData.roofsGeometriesInMetersForReportDrawings.get(h).get(i).y;
				if (mx > x_max_roofs) {
					x_max_roofs = mx; 
				}
				if (my > y_max_roofs) {
					y_max_roofs = my;
				}
			}
		}
			
			float[] xyMax = new float[] {x_max_roofs,y_max_roofs};
		
		return xyMax;
	}
	
	/**
	 * Scales uniformly and anchors the drawing at the bottom-left of the box. If the roofs are
	 * relatively wider than the box, the scale is W/xmax, since H*canvasRatio/(ymax*roofRatio)
	 * reduces to W/xmax; otherwise the scale is H/ymax. For example, a 200 by 200 box with xmax 20
	 * and ymax 10 uses 10 px per unit, and the point (20,10) maps to (200,100).
	 */
	private void createRoofsPaths(float canvasWidth, float canvasHeight) {
		
		float canvas_aspect_ratio = canvasWidth/canvasHeight;
		
		float[] xyceil = findRoofsXYmax();
		float ceil_aspect_ratio = xyceil[0]/xyceil[1];
		
		float pxx = 0;
		float pyy = 0;
		float px = 0; 
		float py = 0;
				
		// fit the roofs drawing into the canvas keeping its aspect ratio
		if (ceil_aspect_ratio > canvas_aspect_ratio) {
			
    			for (int h=0; h<CacheData.roofsGeometriesInMetersForReportDrawings.size(); h++) {
    				for (int i=0; i<CacheData.roofsGeometriesInMetersForReportDrawings.get(h).size(); i++) {				
    					pxx = CacheData.roofsGeometriesInMetersForReportDrawings.get(h).get(i).x;  			
    					pyy = CacheData.roofsGeometriesInMetersForReportDrawings.get(h).get(i).y;
	    			
	    			px = pxx*canvasWidth/xyceil[0];	    			    			
	    			py = canvasHeight - pyy*canvasHeight*canvas_aspect_ratio/(xyceil[1] * ceil_aspect_ratio);
	    			
	    			PointF pf = new PointF(px, py);

	    			// Appends to the list prepared for roof h, so plotRoofSurfaces must clear
	    			// roofsPolygons and add one empty list per roof before calling this.
	    			roofsPolygons.get(h).add(pf);
				}
    		}

		} else {
			
			for (int h=0; h<CacheData.roofsGeometriesInMetersForReportDrawings.size(); h++) {
				for (int i=0; i<CacheData.roofsGeometriesInMetersForReportDrawings.get(h).size(); i++) {				
					py = canvasHeight - CacheData.roofsGeometriesInMetersForReportDrawings.get(h).get(i).y*canvasHeight/xyceil[1];
					px = CacheData.roofsGeometriesInMetersForReportDrawings.get(h).get(i).x*canvasWidth*ceil_aspect_ratio/(xyceil[0] * canvas_aspect_ratio);
					
					PointF pf = new PointF(px, py);

					roofsPolygons.get(h).add(pf);
				}
			}
		}
				
	}

	/**
	 * Applies the same scale and anchor as createRoofsPaths, so panels sit on their roofs. Unlike
	 * the roof version, it clears and rebuilds panelsPolygons itself; each panel is looked up
	 * through panelsIndexesOnRoofs.
	 */
	private void createPanelsPaths(float canvasWidth, float canvasHeight) {
		
		float canvas_aspect_ratio = canvasWidth/canvasHeight;
		
		float[] xyceil = findRoofsXYmax();
		float ceil_aspect_ratio = xyceil[0]/xyceil[1];
		
		float pxx = 0;
		float pyy = 0;
		float px = 0; 
		float py = 0;
		
		panelsPolygons.clear();
		
		if (ceil_aspect_ratio > canvas_aspect_ratio) {
			
			for (int h=0; h<CacheData.roofsGeometriesInMetersForReportDrawings.size(); h++) {
				
				List<List<PointF>> lpf = new ArrayList<List<PointF>>();

				for (int n = 0; n< CacheData.panelsIndexesOnRoofs.get(h).size(); n++) {
					List<PointF> pan = new ArrayList<PointF>();
	    			for (int i=0; i<CacheData.panelsPolygons.get(CacheData.panelsIndexesOnRoofs.get(h).get(n)).size(); i++) {				
	    				pxx = CacheData.panelsPolygons.get(CacheData.panelsIndexesOnRoofs.get(h).get(n)).get(i).x;  			
	    				pyy = CacheData.panelsPolygons.get(CacheData.panelsIndexesOnRoofs.get(h).get(n)).get(i).y;
	    	    			
	    	    			px = pxx*canvasWidth/xyceil[0];	    			    			
	    	    			py = canvasHeight - pyy*canvasHeight*canvas_aspect_ratio/(xyceil[1] * ceil_aspect_ratio);
		    			
		    			PointF pf = new PointF(px, py);
		    			pan.add(pf);
	    			}
	    			lpf.add(pan);
				}
    			panelsPolygons.add(lpf);
    		}
		} else {
			
			for (int h=0; h<CacheData.roofsGeometriesInMetersForReportDrawings.size(); h++) {
				
				List<List<PointF>> lpf = new ArrayList<List<PointF>>();
				
				for (int n = 0; n<CacheData.panelsIndexesOnRoofs.get(h).size(); n++) {
					List<PointF> pan = new ArrayList<PointF>();
					for (int i=0; i<CacheData.panelsPolygons.get(CacheData.panelsIndexesOnRoofs.get(h).get(n)).size(); i++) {				
						py = canvasHeight - CacheData.panelsPolygons.get(CacheData.panelsIndexesOnRoofs.get(h).get(n)).get(i).y*canvasHeight/xyceil[1];
						px = CacheData.panelsPolygons.get(CacheData.panelsIndexesOnRoofs.get(h).get(n)).get(i).x*canvasWidth*ceil_aspect_ratio/(xyceil[0] * canvas_aspect_ratio);
						PointF pf = new PointF(px, py);
						pan.add(pf);
					}
					lpf.add(pan);
				}
				panelsPolygons.add(lpf);
			}
		}
				
	}
	
	
	/**
	 * Closes the polygon with a line back to the first vertex; the list must not be empty.
	 */
	private Path createRoofPath(List<PointF> polygon) {
		    		
    		Path path = new Path();

	    	path.moveTo(polygon.get(0).x, polygon.get(0).y);
	    	
			for (int i = 1; i<polygon.size(); i++) {
	    		path.lineTo(polygon.get(i).x, polygon.get(i).y);
			}
	    	
	    	path.lineTo(polygon.get(0).x, polygon.get(0).y);
			
		return path;
	
	}
	
	protected int whichRoofIsShown(){
		return plotRoof;
		
	}
	/**
	 * Rebuilds the roof polygons in box pixels and outlines every roof at the given offset; the
	 * transform is undone by restore.
	 */
	private void plotRoofSurfaces(Canvas c, float canvasWidth, float canvasHeight, int numberOfSurfaceHighlighted, float marginL, float marginT) {
		
		roofsPolygons.clear();
		
		for (int i=0; i<CacheData.roofsGeometriesInMetersForReportDrawings.size(); i++) {
			List<PointF> aRoofPoligon = new ArrayList<PointF>();
			roofsPolygons.add(aRoofPoligon);
		}
		
		createRoofsPaths(canvasWidth, canvasHeight);

		Path path;

		c.save();
		c.translate(marginL,marginT);
		
    	for (int nr=0; nr<roofsPolygons.size(); nr++) {
    		
    		path = createRoofPath(roofsPolygons.get(nr));
    	       c.drawPath(path, InactiveRoofPaint);
    	}

    c.restore();
 	 
	}

	/**
	 * Outlines every panel of every roof with the thin panel paint, at the same offset as the
	 * roofs.
	 */
	private void plotPanelsSurfaces(Canvas c, float canvasWidth, float canvasHeight, int numberOfSurfaceHighlighted, float marginL, float marginT) {
		
    	createPanelsPaths(canvasWidth, canvasHeight);
		
		Path path;

		c.save();
		c.translate(marginL,marginT);
		
    	for (int nr=0; nr<panelsPolygons.size(); nr++) {
			for (int i=0; i<panelsPolygons.get(nr).size(); i++) {
				path = createRoofPath(panelsPolygons.get(nr).get(i));
				c.drawPath(path, InactivePanelPaint);
			}
    	}

    c.restore();
 	 
	}
	
	
	/**
	 * Colours each grid point by its normalized energy through
	 * BuildingGridsSmallGLUT.staticPointsColors and plots it with the roof mapping. Month index 12
	 * stands for the start-to-stop period.
	 */
	private void plotGridPoints(Canvas c, float canvasWidth, float canvasHeight, int numberOfSurfaceHighlighted, float marginL, float marginT) {
		
		float canvas_aspect_ratio = canvasWidth/canvasHeight;
		
		float[] xyceil = findRoofsXYmax();
		float ceil_aspect_ratio = xyceil[0]/xyceil[1];

		float px = 0; 
		float py = 0;
		
		c.save();
		
		c.translate(marginL, marginT);
		
		gridPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridPointPaint.setStyle(Paint.Style.STROKE);
		gridPointPaint.setStrokeWidth(2*scaling);

		int monthForEnergies;
		float x, y;
		float[] rgb;
		
		// index 12 stands for the whole period
		if (plotMonth == 0) {
			monthForEnergies = 12;
		} else {
			monthForEnergies = plotMonth-1;
		}
		
		// When the surface index equals the number of roof polygons, one past the last roof, the
		// points of all roofs are drawn, each normalized over its own curve's start and stop.
		// Otherwise only the points of that surface are drawn.
		if (numberOfSurfaceHighlighted == roofsPolygons.size()) {

			for (int roofnr = 0; roofnr < roofsPolygons.size(); roofnr++) {

				List<ArrayList<Float>> normalizedEnergies;

				if (monthForEnergies < 12) {
					normalizedEnergies = CacheData.stripesYieldFromGridPoints.getNormalizedGridEnergies(monthForEnergies);
				} else {
					normalizedEnergies = CacheData.stripesYieldFromGridPoints
							.getNormalizedPeriodGridEnergies(tecs.get(roofnr).getStartTime(), tecs.get(roofnr).getStopTime());
				}

				for (int stripeIndex = 0; stripeIndex < CacheData.stripesIndexesOnRoofs.get(roofnr).size(); stripeIndex++) {

					for (int point = 0; point < CacheData.stripesYieldFromGridPoints.getPowerTimings()
							.get(CacheData.stripesIndexesOnRoofs.get(roofnr).get(stripeIndex)).size(); point++) {

						vector3D v3 = CacheData.stripesYieldFromGridPoints.getGridPointsVectors()
								.get(CacheData.stripesIndexesOnRoofs.get(roofnr).get(stripeIndex)).get(point);

						rgb = BuildingGridsSmallGLUT.staticPointsColors(normalizedEnergies
								.get(CacheData.stripesIndexesOnRoofs.get(roofnr).get(stripeIndex)).get(point));
						
						int c3 = getIntFromColor(rgb[0], rgb[1], rgb[2]);
						gridPointPaint.setColor(c3);

						x = v3.x;
						y = v3.y;
						
						// The same scale choice as createRoofsPaths keeps the points on the roof
						// outlines.
						if (ceil_aspect_ratio > canvas_aspect_ratio) {
							px = x * canvasWidth / xyceil[0];
							py = canvasHeight - y * canvasHeight * canvas_aspect_ratio / (xyceil[1] * ceil_aspect_ratio);
						} else {
							py = canvasHeight - y * canvasHeight / xyceil[1];
							px = x * canvasWidth * ceil_aspect_ratio / (xyceil[0] * canvas_aspect_ratio);
						}

						c.drawPoint(px, py, gridPointPaint);
					}
				}
			}

		} else {
			
			List<ArrayList<Float>> normalizedEnergies;

			if (monthForEnergies < 12) {
				normalizedEnergies = CacheData.stripesYieldFromGridPoints.getNormalizedGridEnergies(monthForEnergies);
			} else {
				normalizedEnergies = CacheData.stripesYieldFromGridPoints.getNormalizedPeriodGridEnergies(tecs.get(numberOfSurfaceHighlighted).getStartTime(), tecs.get(numberOfSurfaceHighlighted).getStopTime());
			}

			for (int stripeIndex = 0; stripeIndex < CacheData.stripesIndexesOnRoofs.get(numberOfSurfaceHighlighted).size(); stripeIndex++) {

				for (int point = 0; point < CacheData.stripesYieldFromGridPoints.getPowerTimings()
						.get(CacheData.stripesIndexesOnRoofs.get(numberOfSurfaceHighlighted).get(stripeIndex)).size(); point++) {
					
						vector3D v3 = CacheData.stripesYieldFromGridPoints.getGridPointsVectors()
							.get(CacheData.stripesIndexesOnRoofs.get(numberOfSurfaceHighlighted).get(stripeIndex)).get(point);

					rgb = BuildingGridsSmallGLUT.staticPointsColors(normalizedEnergies
							.get(CacheData.stripesIndexesOnRoofs.get(numberOfSurfaceHighlighted).get(stripeIndex)).get(point));
									
					int c3 = getIntFromColor(rgb[0], rgb[1], rgb[2]);
					gridPointPaint.setColor(c3);
												
					x = v3.x;
					y = v3.y;

					if (ceil_aspect_ratio > canvas_aspect_ratio) {
						px = x * canvasWidth / xyceil[0];
						py = canvasHeight - y * canvasHeight * canvas_aspect_ratio / (xyceil[1] * ceil_aspect_ratio);
					} else {
						py = canvasHeight - y * canvasHeight / xyceil[1];
						px = x * canvasWidth * ceil_aspect_ratio / (xyceil[0] * canvas_aspect_ratio);
					}

					c.drawPoint(px, py, gridPointPaint);
				}
			}
		}

		c.restore();

	}
	
	/**
	 * Packs colour components from 0 to 1 into an opaque ARGB int; the masks keep each value in
	 * its own byte. For example, (1, 0.5, 0) gives R 255, G round(127.5) = 128 and B 0, which is
	 * 0xFFFF8000.
	 */
	private int getIntFromColor(float R, float G, float B){
	    int R1 = Math.round(255 * R);
	    int G1 = Math.round(255 * G);
	    int B1 = Math.round(255 * B);
	    return R1 << 16 & 0x00FF0000 |
	           G1 << 8 & 0x0000FF00 |
	           B1 & 0x000000FF | 0xFF000000;
	}
	
	/**
	 * Returns signed bytes, so a component of 255 is stored as -1; readers must mask with 255 to
	 * get the value back.
	 */
	private byte[] get3bytesFromColor(float[] rgb){
	    byte R1 = (byte) (255 & (int) Math.round(255 * rgb[0]));
	    byte G1 = (byte) (255 & (int) Math.round(255 * rgb[1]));
	    byte B1 = (byte) (255 & (int) Math.round(255 * rgb[2]));
	    byte[] rgbByte = { 
	    		R1, 
	    		G1,
	    		B1};
	    return rgbByte;
	}

	
	/**
	 * Flattens every panel of every roof into ints: each vertex coordinate is multiplied by 10000
	 * and rounded, for example 1.23456 becomes 12346, and written as x, y, z triples. The existing
	 * separator value follows each panel, and the result is zipped by BinaryUtils. On IOException
	 * an empty array is returned.
	 */
	byte[] createPanelsDrawingOnEntireBuilding() {

		List<Integer> panelXYZmm4dumpShorts = new ArrayList<Integer>();

		for (int i = 0; i < CacheData.roofsGeometriesInMetersForReportDrawings.size(); i++) {
			for (int pn = 0; pn < CacheData.panelsIndexesOnRoofs.get(i).size(); pn++) {
				for (int vertexNumber = 0; vertexNumber < CacheData.panelsPolygons.get(CacheData.panelsIndexesOnRoofs.get(i).get(pn))
						.size(); vertexNumber++) {
					vector3D v3 = CacheData.panelsPolygons.get(CacheData.panelsIndexesOnRoofs.get(i).get(pn))
							.get(vertexNumber);

					final int x = Math.round((float) (v3.x * 10000));
					final int y = Math.round((float) (v3.y * 10000));
					final int z = Math.round((float) (v3.z * 10000));

					panelXYZmm4dumpShorts.add(x);
					panelXYZmm4dumpShorts.add(y);
					panelXYZmm4dumpShorts.add(z);

				}
				panelXYZmm4dumpShorts.add(2147483646); // end of panel
			}
		}

		byte[] panelsXYZ_mm = new byte[0];

		int[] xyz = new int[panelXYZmm4dumpShorts.size()];
		for (int i = 0; i < panelXYZmm4dumpShorts.size(); i++) {
			xyz[i] = panelXYZmm4dumpShorts.get(i);
		}

		try {
			panelsXYZ_mm = BinaryUtils.intarr2zipbytearr("panels_drawing", xyz);

		} catch (IOException e) {
		}

		return panelsXYZ_mm;
	}
	
	/**
	 * Same encoding as the whole-building version, but limited to the panels listed for one roof.
	 */
	byte[] createPanelsDrawingForSingeRoofSurface(int roofNbr) {

		// roof may contain more than one panel, all panels are stored in one array
		// after each panel 1 int = 2147483646 is stored as a separator

		List<Integer> panelXYZmm4dumpShorts = new ArrayList<Integer>();

		int px, py, pz;

		for (int pn = 0; pn<CacheData.panelsIndexesOnRoofs.get(roofNbr).size(); pn++) {
			for (int vertexNumber=0; vertexNumber<CacheData.panelsPolygons.get(CacheData.panelsIndexesOnRoofs.get(roofNbr).get(pn)).size(); vertexNumber++) {
				vector3D v3 = CacheData.panelsPolygons.get(CacheData.panelsIndexesOnRoofs.get(roofNbr).get(pn)).get(vertexNumber);

				px = Math.round((float) (v3.x * 10000));
				py = Math.round((float) (v3.y * 10000));
				pz = Math.round((float) (v3.z * 10000));

				panelXYZmm4dumpShorts.add(px);
				panelXYZmm4dumpShorts.add(py);
				panelXYZmm4dumpShorts.add(pz);

			}
	
			panelXYZmm4dumpShorts.add(2147483646); // end of panel
		}

		byte[] panelsXYZ_mm = new byte[0];

		int[] xyz = new int[panelXYZmm4dumpShorts.size()];
		for (int i = 0; i < panelXYZmm4dumpShorts.size(); i++) {
			xyz[i] = panelXYZmm4dumpShorts.get(i);
		}

		try {
			panelsXYZ_mm = BinaryUtils.intarr2zipbytearr("panels_drawing", xyz);

		} catch (IOException e) {
		}

		return panelsXYZ_mm;
	}
	
	/**
	 * For each month 0 to 11, concatenates the power-timing shorts of every grid point on the
	 * roof's stripes into one named entry. The loop stops before the "period" name, so only jan to
	 * dec are written. On IOException the empty array is returned.
	 */
	byte[] createGrdPointsPowerDataForOneSurface2(int roofNbr) {
		
		byte[] dump = new byte[0];
 		final String[] month =     {	"jan", "feb", "mar", "apr", 
 	   								"may", "jun", "jul", "aug", 
 	   								"sep", "oct", "nov", "dec","period"};
	    BinaryUtils arrutils = new BinaryUtils();
 		List<BinaryUtils.EntryShortdata> listPowerMonthlyWithNames = new ArrayList<BinaryUtils.EntryShortdata>();

 		for (int monthInd=0; monthInd<12; monthInd++) {
			List powerTimingShorts = new ArrayList<Short>();
			
			for (int stripeIndex = 0; stripeIndex < CacheData.stripesIndexesOnRoofs.get(roofNbr).size(); stripeIndex++) {
				for (int point=0; point<CacheData.stripesYieldFromGridPoints.getPowerTimings().get(CacheData.stripesIndexesOnRoofs.get(roofNbr).get(stripeIndex)).size(); point++) {
					powerTimingShorts.addAll(CacheData.stripesYieldFromGridPoints.getPowerTimings()
							.get(CacheData.stripesIndexesOnRoofs.get(roofNbr).get(stripeIndex)).get(point)
							.getMonPowerTimingShorts(monthInd));
				}
			}
			
			short[] monthShorts = new short[powerTimingShorts.size()];
			for (int i =0; i<powerTimingShorts.size(); i++) {
				monthShorts[i] = (Short) powerTimingShorts.get(i);
			}
			
			BinaryUtils.EntryShortdata anEntry = arrutils.new EntryShortdata(); 	
			anEntry.entryName = month[monthInd];
			anEntry.in = monthShorts;
			listPowerMonthlyWithNames.add(anEntry);
 		}
 		
		try {
			dump = arrutils.shortarrays2zipbytearr(listPowerMonthlyWithNames);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return dump;
	}
	
	/**
	 * Same as the one-surface version, but walks every roof in stripesIndexesOnRoofs order.
	 */
	byte[] createGrdPointsPowerDataForEntireBuilding2() {
		
		byte[] dump = new byte[0];
 		final String[] month =     {	"jan", "feb", "mar", "apr", 
 	   								"may", "jun", "jul", "aug", 
 	   								"sep", "oct", "nov", "dec","period"};
	    BinaryUtils arrutils = new BinaryUtils();
 		List<BinaryUtils.EntryShortdata> listPowerMonthlyWithNames = new ArrayList<BinaryUtils.EntryShortdata>();

 		for (int monthInd=0; monthInd<12; monthInd++) {
			List powerTimingShorts = new ArrayList<Short>();
			
			for (int roofNbr = 0; roofNbr < CacheData.stripesIndexesOnRoofs.size(); roofNbr++) {
				for (int stripeIndex = 0; stripeIndex < CacheData.stripesIndexesOnRoofs.get(roofNbr).size(); stripeIndex++) {
					for (int point=0; point<CacheData.stripesYieldFromGridPoints.getPowerTimings().get(CacheData.stripesIndexesOnRoofs.get(roofNbr).get(stripeIndex)).size(); point++) {
						powerTimingShorts.addAll(CacheData.stripesYieldFromGridPoints.getPowerTimings()
								.get(CacheData.stripesIndexesOnRoofs.get(roofNbr).get(stripeIndex)).get(point)
								.getMonPowerTimingShorts(monthInd));
					}
				}
			}
			
			short[] monthShorts = new short[powerTimingShorts.size()];
			for (int i =0; i<powerTimingShorts.size(); i++) {
				monthShorts[i] = (Short) powerTimingShorts.get(i);
			}
			
			BinaryUtils.EntryShortdata anEntry = arrutils.new EntryShortdata(); 	
			anEntry.entryName = month[monthInd];
			anEntry.in = monthShorts;
			listPowerMonthlyWithNames.add(anEntry);
 		}
 		
		try {
			dump = arrutils.shortarrays2zipbytearr(listPowerMonthlyWithNames);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return dump;
	}
	
	/**
	 * Writes 13 entries, the months plus "period", to two zipped archives: one short of daily
	 * energy per grid point, and three colour bytes per point in the same order. Period colours
	 * are normalized over the start and stop of the tecs entry named by the first
	 * stripeIndexRoofIndex value. On IOException the slots not yet assigned stay null.
	 */
	byte[][] createGridPointsEnergiesDataForSingleRoofSurfaceShorts2(int roofNbr) {
		
		byte[][] dump = new byte[2][]; // [0] daily energies as shorts, [1] RGB colors as bytes

	    BinaryUtils arrutils = new BinaryUtils();
 		List<BinaryUtils.EntryShortdata> listPowerMonthlyWithNames = new ArrayList<BinaryUtils.EntryShortdata>();
 		List<BinaryUtils.EntryBytedata> listRGBMonthlyWithNames  = new ArrayList<BinaryUtils.EntryBytedata>();

 		
 		final CheckTimeZone t = tecs.get(CacheData.stripeIndexRoofIndex.get(0)).getStartTime();
 		final CheckTimeZone stop = tecs.get(CacheData.stripeIndexRoofIndex.get(0)).getStopTime();
	
 		final String[] month =     {	"jan", "feb", "mar", "apr", 
 	   								"may", "jun", "jul", "aug", 
 	   								"sep", "oct", "nov", "dec","period"};

 		for (int monthInd=0; monthInd<13; monthInd++) {		
			List<Short> gridEnergyDataToDumpShorts = new ArrayList<Short>();
			List<Byte> rgbDataToDumpShorts = new ArrayList<Byte>();

			for (int stripeIndex = 0; stripeIndex < CacheData.stripesIndexesOnRoofs.get(roofNbr).size(); stripeIndex++) {

				List<Float> normalizedPowers;
				
				if (monthInd<12) {
					normalizedPowers = CacheData.stripesYieldFromGridPoints.
						getNormalizedGridEnergiesForStripe(monthInd, CacheData.stripesIndexesOnRoofs.get(roofNbr).get(stripeIndex));
				} else {
					normalizedPowers = CacheData.stripesYieldFromGridPoints.
						getNormalizedPeriodGridEnergiesForStripe(t, stop, CacheData.stripesIndexesOnRoofs.get(roofNbr).get(stripeIndex));
				}

				for (int point=0; point<CacheData.stripesYieldFromGridPoints.getPowerTimings().get(CacheData.stripesIndexesOnRoofs.get(roofNbr).get(stripeIndex)).size(); point++) {
					
					gridEnergyDataToDumpShorts.add(CacheData.stripesYieldFromGridPoints.getPowerTimings()
							.get(CacheData.stripesIndexesOnRoofs.get(roofNbr).get(stripeIndex)).get(point)
							.getDailyMonthsEnergiesShort(monthInd));
					
					byte [] b3 = get3bytesFromColor(BuildingGridsSmallGLUT.staticPointsColors(normalizedPowers.get(point)));
					rgbDataToDumpShorts.add(b3[0]);
					rgbDataToDumpShorts.add(b3[1]);
					rgbDataToDumpShorts.add(b3[2]);
				}
			}
			
			short[] monthGridShorts = new short[gridEnergyDataToDumpShorts.size()];
			// The colour array holds three bytes per energy value, so index i in the energies
			// matches bytes 3i to 3i+2.
			byte[] monthRGBbytes = new byte[gridEnergyDataToDumpShorts.size()*3];
			for (int i =0; i<gridEnergyDataToDumpShorts.size(); i++) {
				monthGridShorts[i] = gridEnergyDataToDumpShorts.get(i);
				monthRGBbytes[i*3] = rgbDataToDumpShorts.get(i*3);
				monthRGBbytes[i*3+1] = rgbDataToDumpShorts.get(i*3+1);
				monthRGBbytes[i*3+2] = rgbDataToDumpShorts.get(i*3+2);
			}
			
			BinaryUtils.EntryShortdata anEntry = arrutils.new EntryShortdata(); 	
			anEntry.entryName = month[monthInd];
			anEntry.in = monthGridShorts;
		 		
			listPowerMonthlyWithNames.add(anEntry);
			
			BinaryUtils.EntryBytedata anEntryBytes = arrutils.new EntryBytedata();
			anEntryBytes.entryName = month[monthInd];
			anEntryBytes.in = monthRGBbytes;
			
			listRGBMonthlyWithNames.add(anEntryBytes);
 		}
 		
 		
 			try {
 				
 				dump[0] = arrutils.shortarrays2zipbytearr(listPowerMonthlyWithNames);
 				dump[1] = arrutils.bytearrays2zipbytearr(listRGBMonthlyWithNames);

 			} catch (IOException e) {
 				e.printStackTrace();
 			}
		
	return dump;
 	
}
	
	/**
	 * Building-wide version: normalized energies are fetched once per month for all stripes and
	 * indexed by global stripe number. Period colours use the start and stop of the first tecs
	 * entry.
	 */
	byte[][] createGridPointsEnergiesDataForEntieBuilding2() {
		
		byte[][] dump = new byte[2][]; // [0] daily energies as shorts, [1] RGB colors as bytes
		
 		final String[] month =     {	"jan", "feb", "mar", "apr", 
 	   								"may", "jun", "jul", "aug", 
 	   								"sep", "oct", "nov", "dec","period"};
		
	    BinaryUtils arrutils = new BinaryUtils();
 		List<BinaryUtils.EntryShortdata> listPowerMonthlyWithNames = new ArrayList<BinaryUtils.EntryShortdata>();
 		List<BinaryUtils.EntryBytedata> listRGBMonthlyWithNames = new ArrayList<BinaryUtils.EntryBytedata>();
		
 		for (int monthInd=0; monthInd<13; monthInd++) {		
			List<Short> gridEnergyDataToDumpShorts = new ArrayList<Short>();
			List<Byte> rgbDataToDumpShorts = new ArrayList<Byte>();
			
			List<ArrayList<Float>> normalizedPowers;
			
			if (monthInd<12) {
				normalizedPowers = CacheData.stripesYieldFromGridPoints.getNormalizedGridEnergies(monthInd);
			} else {
				normalizedPowers = CacheData.stripesYieldFromGridPoints.getNormalizedPeriodGridEnergies(tecs.get(0).getStartTime(),
						tecs.get(0).getStopTime());
			}

			for (int roofNbr = 0; roofNbr < CacheData.stripesIndexesOnRoofs.size(); roofNbr++) {
					
			for (int stripeIndex = 0; stripeIndex < CacheData.stripesIndexesOnRoofs.get(roofNbr).size(); stripeIndex++) {
					
				for (int point=0; point<CacheData.stripesYieldFromGridPoints.getPowerTimings().get(CacheData.stripesIndexesOnRoofs.get(roofNbr).get(stripeIndex)).size(); point++) {
					
					gridEnergyDataToDumpShorts.add(CacheData.stripesYieldFromGridPoints.getPowerTimings()
							.get(CacheData.stripesIndexesOnRoofs.get(roofNbr).get(stripeIndex)).get(point)
							.getDailyMonthsEnergiesShort(monthInd));
					
					byte [] b3 = get3bytesFromColor(BuildingGridsSmallGLUT.staticPointsColors(normalizedPowers
							.get(CacheData.stripesIndexesOnRoofs.get(roofNbr).get(stripeIndex)).get(point)));
					rgbDataToDumpShorts.add(b3[0]);
					rgbDataToDumpShorts.add(b3[1]);
					rgbDataToDumpShorts.add(b3[2]);
	  			} }
			}
			
 			short[] monthGridShorts = new short[gridEnergyDataToDumpShorts.size()];
			byte[] monthRGBbytes = new byte[gridEnergyDataToDumpShorts.size()*3];
			for (int i =0; i<gridEnergyDataToDumpShorts.size(); i++) {
				monthGridShorts[i] = gridEnergyDataToDumpShorts.get(i);
				monthRGBbytes[i*3] = rgbDataToDumpShorts.get(i*3);
				monthRGBbytes[i*3+1] = rgbDataToDumpShorts.get(i*3+1);
				monthRGBbytes[i*3+2] = rgbDataToDumpShorts.get(i*3+2);
			}

 			BinaryUtils.EntryShortdata anEntry = arrutils.new EntryShortdata(); 	
			anEntry.entryName = month[monthInd];
			anEntry.in = monthGridShorts;
		 		
			listPowerMonthlyWithNames.add(anEntry);
			
			BinaryUtils.EntryBytedata anEntryBytes = arrutils.new EntryBytedata();
			anEntryBytes.entryName = month[monthInd];
			anEntryBytes.in = monthRGBbytes;
 			
			listRGBMonthlyWithNames.add(anEntryBytes);
 		}
 		
 		
 			try {
 				dump[0] = arrutils.shortarrays2zipbytearr(listPowerMonthlyWithNames);
 				dump[1] = arrutils.bytearrays2zipbytearr(listRGBMonthlyWithNames);
 			} catch (IOException e) {
 				e.printStackTrace();
 			}
		
	return dump;
 	
}
	
	/**
	 * Encodes grid-point positions times 10000 as x, y, z ints, in the same stripe and point order
	 * as the energy and colour builders, so point i matches energy i and colour triple i. On
	 * IOException an empty array is returned.
	 */
	byte[] createGridPointsPositionsDataForSingleRoofSurfaceInts(int roofNbr) {
		
 		byte[] dump = new byte[0];
		
		List<Integer> gridPointsPositionsDataToDumpShorts = new ArrayList<Integer>();
		int x, y, z;
		
		for (int stripeIndex = 0; stripeIndex < CacheData.stripesIndexesOnRoofs.get(roofNbr).size(); stripeIndex++) {
				
			for (int point=0; point<CacheData.stripesYieldFromGridPoints.getPowerTimings().get(CacheData.stripesIndexesOnRoofs.get(roofNbr).get(stripeIndex)).size(); point++) {
		
				vector3D v = CacheData.stripesYieldFromGridPoints.getGridPointsVectors().
						get(CacheData.stripesIndexesOnRoofs.get(roofNbr).get(stripeIndex)).get(point);
				x = Math.round((float)(v.x*10000));
				y = Math.round((float)(v.y*10000));
				z = Math.round((float)(v.z*10000));
 					
				GridPointEnergyData a =  CacheData.stripesYieldFromGridPoints.getPowerTimings()
						.get(CacheData.stripesIndexesOnRoofs.get(roofNbr).get(stripeIndex)).get(point);
				
				gridPointsPositionsDataToDumpShorts.add(x);
				gridPointsPositionsDataToDumpShorts.add(y);
				gridPointsPositionsDataToDumpShorts.add(z);
				}
			} 
		
 		int[] xyz = new int[gridPointsPositionsDataToDumpShorts.size()];
 		for (int i =0; i<gridPointsPositionsDataToDumpShorts.size(); i++) {
 			xyz[i] = gridPointsPositionsDataToDumpShorts.get(i);
 		}
 			
 			try {
 				dump =  BinaryUtils.intarr2zipbytearr("grid_points_positions", xyz);
			
 			} catch (IOException e) {
 			}
 		
		
	return dump;
 	
}
	
	/**
	 * Walks roofs, stripes and points in the same nesting as
	 * createGridPointsEnergiesDataForEntieBuilding2, keeping positions aligned with the
	 * building-wide energies.
	 */
	byte[] createGridPointsPositionsDataForEntireBuildingSurfaceInts() {
			
	 	byte[] dump = new byte[0];
		
		List<Integer> gridPointsPositionsDataToDumpShorts = new ArrayList<Integer>();
		int x, y, z;
		
		for (int roofnrr = 0; roofnrr < CacheData.stripesIndexesOnRoofs.size(); roofnrr++) {   
		for (int stripeIndex = 0; stripeIndex < CacheData.stripesIndexesOnRoofs.get(roofnrr).size(); stripeIndex++) {
				
			for (int point=0; point<CacheData.stripesYieldFromGridPoints.getPowerTimings().get(CacheData.stripesIndexesOnRoofs.get(roofnrr).get(stripeIndex)).size(); point++) {
		
				vector3D v = CacheData.stripesYieldFromGridPoints.getGridPointsVectors().
						get(CacheData.stripesIndexesOnRoofs.get(roofnrr).get(stripeIndex)).get(point);
				x = Math.round((float)(v.x*10000));
				y = Math.round((float)(v.y*10000));
				z = Math.round((float)(v.z*10000));
 					
				GridPointEnergyData a =  CacheData.stripesYieldFromGridPoints.getPowerTimings()
						.get(CacheData.stripesIndexesOnRoofs.get(roofnrr).get(stripeIndex)).get(point);
				
				gridPointsPositionsDataToDumpShorts.add(x);
				gridPointsPositionsDataToDumpShorts.add(y);
				gridPointsPositionsDataToDumpShorts.add(z);
				}
			} 
		}
 		int[] xyz = new int[gridPointsPositionsDataToDumpShorts.size()];
 		for (int i =0; i<gridPointsPositionsDataToDumpShorts.size(); i++) {
 			xyz[i] = gridPointsPositionsDataToDumpShorts.get(i);
 		}
 			
 			try {
 				dump =  BinaryUtils.intarr2zipbytearr("grid_points_positions", xyz);
			
 			} catch (IOException e) {
 			}
 		
		
	return dump;
 	
}
	
	/**
	 * Creates and opens the adapter that dump_one_roof_data needs, inserts one data set per tecs
	 * entry, and links each to the first one's id through insertManyRoofSurfaces. It returns the
	 * per-surface ids in tecs order.
	 */
	long[] dump_all_data(String fileName, String companyName, String emailAddress) {
		int noOfRoofs = tecs.size();
		long[] userRoofId = new long[noOfRoofs];
		long userId =-1;
		servdbAdapter = new PVProjectDatabaseAdapter(cont);
		servdbAdapter.open();
		for (int i=0; i<noOfRoofs; i++ ) {	
		    ContentValues roofValues = new ContentValues();
		    
		    // The first insert's id becomes the group id, written into every roof-link row,
		    // including the first one.
		    if (i==0) {
		    	userId = dump_one_roof_data(i, fileName, companyName, emailAddress);
		    	userRoofId[i] = userId;
		    } else {
		    	userRoofId[i] = dump_one_roof_data(i, fileName, companyName, emailAddress);
		    }

			roofValues.put("group_id", userId);
			roofValues.put("single_id", userRoofId[i]);

			roofValues.put("roofs_drawing", tecs.get(i).getRoofDrawingString());
			
			servdbAdapter.insertManyRoofSurfaces(roofValues);
		}
		servdbAdapter.close();
		
		return userRoofId;
		
	}
	
}
