/*
 * Draws an Android view of daily solar-energy curves for one roof surface, with a grid, axis
 * labels, a legend, a 300-degree gauge of the energy balance and a small roof plan, and also
 * writes the same figures to a database. Every constructor takes the shared GlobalState from
 * EnergyCurves.CacheData and its tec list, then runs initPlotEnergy. That method copies the curves
 * and totals of the entry at plotRoof into fields and rebuilds all paints. onDraw repeats that
 * refresh, raises the Y-axis maximum, then draws grid, labels, curves and legend, in that order;
 * the legend draws the gauge and the roof plan. dump_all_data opens a ServerDatabaseAdapter and
 * calls dump_one_roof_data for each tec entry, which relies on that opened adapter.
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

/**
 * Per-roof plot state lives in fields that initPlotEnergy refills on every draw, so setters only
 * change plotRoof or plotMonth and call invalidate.
 */
public class EnergyCurvesView extends View {
    /**
     * Shared state read by every part of the view: curve sets, IAM data, angle matrices, sun
     * tracks, roof geometry and location; set in each constructor from EnergyCurves.CacheData and
     * replaceable through setCache.
     */
    GlobalState CacheData;

    private Paint textPaint;
    /**
     * Ceiling of the text size in pixels; it serves as the unit for row spacing, margins, legend
     * boxes and gauge layout.
     */
    private int textHeight;
    private Paint legendPaint;

    // Диаграмма полного объёма солнечной энергии: либо за выбранный месяц, либо за весь период
    float powerMeterRadius = 0;
    private Paint powerMeterScalePaint; //проградуированная шкала
    private Paint powerMeterIndicatorPaint; //стрелка индикатора
    private Paint powerMeterBackgroundPaint; //подложечка под всю диаграмму

    //Цвета сегментов диаграммы
    private Paint powerMeterTotalPaint; //суммарная энергия
    private Paint powerMeterShadowPaint; //недополученная часть энергии
    private Paint powerMeterDiffusePaint;  //диффузная часть
    private Paint powerMeterDirectPaint;  //прямая часть

    /**
     * Month-indexed arrays run from 0 to 11; the drawing code indexes them with getMonth() - 1 or
     * plotMonth - 1, so index 0 goes with month 1.
     */
    private Paint[] monthsPaints = new Paint[12]; //цвета линий графиков - по месяцам
    private Paint[] monthsPaintsDiffuse = new Paint[12]; //цвета линий графиков диффузной составляющей - по месяцам
    /**
     * Filled in initPlotEnergy from getTotalEnergyFromCurve of the selected roof; together with
     * the diffuse, max and achievable arrays it feeds the monthly gauge.
     */
    private float[] kWhtotals = new float[12]; //Посуточное количество KWh за месяц  - по месяцам
    private float periodkWhtotal = 0; //Посуточное количество KWh за весь период
    private float[] kWhtotalsDiffuse = new float[12]; //Посуточное количество KWh в диффузной составляющей за месяц - по месяцам
    private float periodkWhtotalDiffuse = 0; //Посуточное количество KWh за весь период в диффузной составляющей
    /**
     * Period values are the gauge inputs when plotMonth is 0; achievable is the 300-degree full
     * scale, max sets where the shaded part starts, and total sets the needle.
     */
    private float periodkWhtotalMax = 0; //Максимальное количество KWh за период
    private float[] kWhtotalsMax = new float[12]; //Максимальное количество KWh - по месяцам
    private float periodkWhAchievable = 0; //Достижимый максимум за период
    private float[] kWhtotalsAchievable = new float[12]; //Достижимый максимум - по месяцам

    private ServerDatabaseAdapter servdbAdapter;

    /**
     * One TimeEfficiencyCurves entry per index; constructors start at the last index, and when the
     * list is one longer than the roof geometry list that index makes plotRoofSurfaces fill every
     * roof.
     */
    private List<TimeEfficiencyCurves> tecs;
    /**
     * Twelve point lists for the selected roof, x in hours of the day (createPath maps 0 to 24
     * across the plot) and y in energy; refilled by initPlotEnergy.
     */
    private List<List<PointF>> monthsPowerLists = new ArrayList<List<PointF>>(); //Все кривые на одном полотне
    private List<List<PointF>> monthsPowerListsDiffuse = new ArrayList<List<PointF>>(); //Все кривые диффузной составляющей на одном полотне

    /**
     * Measured size from onMeasure; every coordinate in the drawing methods derives from these two
     * values.
     */
    private int width = 0;
    private int height = 0;
    /**
     * marginLeft leaves room for the widest Y label plus one text height; marginBottom holds the
     * hour labels and the X-axis title.
     */
    private int marginLeft = 0;
    private int marginBottom = 0;
    /**
     * Widest pixel width found among the rounded curve values of the selected roof, used to size
     * marginLeft.
     */
    private int maxLengthString = 0;
    private int vpadding = 0;
    //Максимальное значение графика
    float maxEnergyInLine = 0;

    private Paint plotLinesPaint;

    /**
     * Display density from the resources; multiplies stroke widths, text size and gauge offsets so
     * they keep their physical size across screens.
     */
    private float scaling = 1;

    private Paint backgroundPaint; //подложечка под весь график

    /**
     * Used as plotMonth - 1 for array indexes, so values other than 0 must lie between 1 and 12.
     */
    private int plotMonth = 0; //0 - отобразить сразу все, от 1 до 12 - отобразить один месяц
    /**
     * Index into tecs; also compared with the roof polygon count in plotRoofSurfaces to decide
     * between filling one roof and filling all.
     */
    private int plotRoof = 0; //номер ската в плане в текущем проекте, которого надо отобразить
    private Context cont;
    private Resources res;

    private Paint ActiveRoofPaint;
    private Paint InactiveRoofPaint;

    /**
     * Rebuilt on each plotRoofSurfaces call, one scaled screen polygon per entry of
     * roofsGeometriesInMetersForReportDrawings.
     */
    private List<List<PointF>> roofsPolygons = new ArrayList<List<PointF>>();
    private float[] roofsMaxXy = new float[2]; //максимальные x и y по координатам скатов
    /**
     * Direction of the selected surface, set in initPlotEnergy; plotLegend prints its rounded tilt
     * and azimuth in the title.
     */
    vector3D pointingVector;


    /**
     * All four constructors share the same setup; EnergyCurves.CacheData must be set and its tec
     * list non-empty before the view is built, or tecs.get(size - 1) in initPlotEnergy throws.
     */
    public EnergyCurvesView(Context cont) {
        super(cont);
        this.cont = cont;
        res = cont.getResources();
        scaling = res.getDisplayMetrics().density;
        CacheData = EnergyCurves.CacheData;
        tecs = CacheData.tec;
        plotRoof = tecs.size() - 1; //По умолчанию выводим все скаты сразу
        initPlotEnergy(cont);
    }

    /**
     * Constructor used when the view is inflated from a layout; same setup as the others.
     */
    public EnergyCurvesView(Context cont, AttributeSet attrs) {
        super(cont, attrs);
        this.cont = cont;
        res = cont.getResources();
        scaling = res.getDisplayMetrics().density;
        CacheData = EnergyCurves.CacheData;
        tecs = CacheData.tec;
        plotRoof = tecs.size() - 1; //По умолчанию выводим все скаты сразу
        initPlotEnergy(cont);
    }

    public EnergyCurvesView(Context cont, AttributeSet attrs, int defStyleAttr) {
        super(cont, attrs, defStyleAttr);
        this.cont = cont;
        res = cont.getResources();
        scaling = res.getDisplayMetrics().density;
        CacheData = EnergyCurves.CacheData;
        tecs = CacheData.tec;
        plotRoof = tecs.size() - 1; //По умолчанию выводим все скаты сразу
        initPlotEnergy(cont);
    }

    public EnergyCurvesView(Context cont, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(cont, attrs, defStyleAttr, defStyleRes);
        this.cont = cont;
        res = cont.getResources();
        scaling = res.getDisplayMetrics().density;
        CacheData = EnergyCurves.CacheData;
        tecs = CacheData.tec;
        plotRoof = tecs.size() - 1; //По умолчанию выводим все скаты сразу
        initPlotEnergy(cont);
    }

    /**
     * The index must be valid for tecs; invalidate leads to onDraw, whose call to initPlotEnergy
     * reloads curves, totals and pointing vector for the new roof.
     */
    public void setRoofToPlot(int roof) {
        plotRoof = roof;
        invalidate();
    }

    /**
     * 0 draws every month of the period with the period gauge; 1 to 12 draws one month's total and
     * diffuse curves with the monthly gauge.
     */
    public void setMonthToPlot(int month) {
        plotMonth = month;
        invalidate();
    }


    /**
     * Captures what the view last drew through the drawing cache and writes it as a JPEG at
     * quality 100 under external storage; the filename is appended straight after the path
     * resource, so any separator has to be in that string.
     */
    public void saveBitmapFile(String filename) {
        String path = res.getString(R.string.energy_curves_path);
        File dir = new File(Environment.getExternalStorageDirectory() + path);

        // The result of mkdirs is not checked; if the folder is still missing, the
        // FileOutputStream below throws FileNotFoundException, which is caught and printed.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            this.setDrawingCacheEnabled(true);
            //Сохраняем рисунок
            File imageFile = new File(Environment.getExternalStorageDirectory() + path + filename);
            FileOutputStream fos = new FileOutputStream(imageFile);
            // The inner finally closes the stream even when compress or flush throws; the outer
            // finally then switches the drawing cache off again.
            try {
                Bitmap bmp = this.getDrawingCache();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            // Reached only after a successful write, since any exception jumps past it to the
            // catch blocks.
            Toast.makeText(cont, "Saved in " + dir.getCanonicalPath(), Toast.LENGTH_LONG).show();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            this.setDrawingCacheEnabled(false);
        }
    }


    /**
     * Maps a curve into the plot box: x hours 0 to 24 span marginLeft to width, y 0 to
     * maxEnergyInLine spans the bottom of the plot to the top. Example: width 1000, marginLeft
     * 100, x 12 gives 100 + round(12 * 900 / 24) = 550, the middle; y equal to the maximum lands
     * at 0. The curve must have at least one point.
     */
    private Path createPath(List<PointF> curve) {
        Path plotPath = new Path();
        plotPath.moveTo(marginLeft + Math.round(curve.get(0).x * (width - marginLeft) / 24.0f), height - marginBottom - Math.round(curve.get(0).y / maxEnergyInLine * (height - marginBottom)));
        for (int i = 1; i < curve.size(); i++) {
            plotPath.lineTo(marginLeft + Math.round(curve.get(i).x * (width - marginLeft) / 24.0f), height - marginBottom - Math.round(curve.get(i).y / maxEnergyInLine * (height - marginBottom)));
        }
        return plotPath;
    }

    //Функция отрисовки всех графиков на канве
    private void drawMonthEnergies(Canvas canvas) {
        // A single month draws its total curve and its dashed diffuse curve in that month's
        // colour.
        if (plotMonth != 0) {
            canvas.drawPath(createPath(monthsPowerLists.get(plotMonth - 1)), monthsPaints[plotMonth - 1]);
            canvas.drawPath(createPath(monthsPowerListsDiffuse.get(plotMonth - 1)), monthsPaintsDiffuse[plotMonth - 1]);
        } else {
            // The period branch walks from the start month, day 15, one month at a time until the
            // date is no longer before stopTime by isAfter, drawing each month's total curve; day
            // 15 keeps the roll clear of short months.
            CheckTimeZone startTime = tecs.get(plotRoof).getStartTime();
            CheckTimeZone stopTime = tecs.get(plotRoof).getStopTime();

            int month = 0;
            CheckTimeZone temp_count = new CheckTimeZone(startTime.getYear(), startTime.getMonth(), 15, startTime.getTimeDec());
            while (stopTime.isAfter(temp_count)) {
                month = temp_count.getMonth();
                canvas.drawPath(createPath(monthsPowerLists.get(month - 1)), monthsPaints[month - 1]);
                temp_count.roll(Calendar.MONTH, 1); //следующий месяц; день 15-й, чтоб не было проблем с разной длиной месяцев
            }
        }

    }

    //Функция отрисовки базовых линий графика и заключение его в квадратик
    private void drawPlotLines(Canvas canvas, Paint plotLinesPaint) {
        // Fills the whole view first so every later layer lies on top of the background; 13
        // vertical lines make 12 two-hour columns matching the hour labels.
        canvas.drawRect(0, 0, width, height, backgroundPaint);
        for (int i = 0; i < 13; i++) {
            canvas.drawLine(marginLeft + (width - marginLeft) * i / 12, 0, marginLeft + (width - marginLeft) * i / 12, height - marginBottom, plotLinesPaint);
        }
        // Six horizontal lines make five bands, one per step of the six Y labels in
        // drawAxisLabels.
        for (int i = 0; i < 6; i++) {
            canvas.drawLine(marginLeft, (height - marginBottom) * i / 5, width, (height - marginBottom) * i / 5, plotLinesPaint);
        }
    }

    //отрисовка маркеров на осях и их надписей
    private void drawAxisLabels(Canvas canvas, Paint textPaint) {
        String yAxisLabel = res.getString(R.string.energy_curves_yAxisLabel);
        // With IAM data or drawn roofs the values are whole-collector energies, so another axis
        // title is used, and above 9999.9 a third one that goes with the thousands scaling of the
        // tick labels.
        if (CacheData.iam != null || CacheData.isAnyRoofDrawn) {
            String yAxisLabel_iam = res.getString(R.string.energy_curves_yAxisLabel_iam);
            String yAxisLabel_iam_big = res.getString(R.string.energy_curves_yAxisLabel_iam_big);
            if (maxEnergyInLine > 9999.9f) //при больших значениях - другая подпись оси
                yAxisLabel = yAxisLabel_iam_big;
            else
                yAxisLabel = yAxisLabel_iam;
        }

        String xAxisLabel = res.getString(R.string.energy_curves_xAxisLabel);

        textPaint.setTextAlign(Paint.Align.RIGHT); //меняем на правостороннее выравнивание

        // Hour labels 0, 2, ..., 24 sit under each vertical grid line, right-aligned so the text
        // ends at the line.
        for (int i = 0; i < 13; i++) {
            String s = Integer.toString(i * 2);
            canvas.drawText(s, marginLeft + (width - marginLeft) * i / 12, height - marginBottom + textHeight, textPaint);
        }
        textPaint.setTextAlign(Paint.Align.CENTER); //меняем на центровое выравнивание для основных осей
        canvas.drawText(xAxisLabel, marginLeft + (width - marginLeft) / 2, height - vpadding, textPaint);

        //подписи делений на оси Y
        textPaint.setTextAlign(Paint.Align.RIGHT); //меняем на правостороннее выравнивание

        for (int i = 0; i < 6; i++) {
            String s;
            // Large maxima print in thousands: maxEnergyInLine * i / 5000 equals the tick value
            // divided by 1000. Example: maximum 25000 and i 2 give 10.0, shown with %.3g as 10.0.
            if (maxEnergyInLine > 9999.9f) {
                s = String.format("%.3g", maxEnergyInLine * i / 5000);
                canvas.drawText(s, marginLeft, height - marginBottom - (height - marginBottom) * i / 5, textPaint);
            } else {
                // Small maxima use a rounded step times i. Example: maximum 843 gives round(168.6)
                // = 169, so the top label reads 845 while the line sits at 843.
                s = Integer.toString(Math.round(maxEnergyInLine / 5) * i);
                canvas.drawText(s, marginLeft, height - marginBottom - (height - marginBottom) * i / 5, textPaint);
            }
        }

        textPaint.setTextAlign(Paint.Align.CENTER); //меняем на центровое выравнивание для подписи оси

        //Берём Y надпись и поворачиваем её на 90 градусов
        canvas.save();
        canvas.translate(textHeight, (height - marginBottom) / 2);
        canvas.rotate(-90);
        canvas.drawText(yAxisLabel, 0, 0, textPaint);
        canvas.restore();
    }

    //функция поиска максимального значения среди переданного ей списка
    private void findPlotListMaximum(List<PointF> points) {
        for (int i = 0; i < points.size(); i++) {
            if (maxEnergyInLine < points.get(i).y) //если текущая высота массива больше запомненной на глобальном уровне...
                maxEnergyInLine = points.get(i).y; //то запоминаем его
        }
    }

    //функция по нахождению максимума всего массива графиков
    private void findPlotMaximum() {
        for (int j = 0; j < tecs.size(); j++) //перебираем все скаты в массиве tecs
            for (int i = 0; i < 12; i++)
                findPlotListMaximum(tecs.get(j).getOneList(i));
    }

    //функция поиска максимального текста среди переданного ей списка
    private void findListMaxString(List<PointF> points) {
        for (int i = 0; i < points.size(); i++) {
            String s = Integer.toString(Math.round(points.get(i).y));
            if (maxLengthString < textPaint.measureText(s))
                maxLengthString = (int) Math.ceil(textPaint.measureText(s));
        }
    }

    //функция по нахождению максимально длинной подписи к оси Y - чтоб маргин правильно рассчитать
    private void findMaxString() {
        for (int i = 0; i < 12; i++) {
            findListMaxString(monthsPowerLists.get(i));
        }
    }

    //Достижимый максимум энергии за период для текущего ската
    private float getAchievableEnergyPeriod() {
        float k = tecs.get(plotRoof).getAveragedMaxEnergyPeriod();
        return k;
    }

    //Функция по подсчёту максимальных достижимых значений энергии за каждый месяц
    private void getAchievableMonthEnerges() {
        for (int i = 0; i < 12; i++) {
            float k = tecs.get(plotRoof).getAveragedMaxEnergyMoth(i);
            kWhtotalsAchievable[i] = k;
        }

    }

    /**
     * Runs from each constructor and at the start of every onDraw, so it must be repeatable: it
     * clears the lists before refilling and builds every Paint anew each time.
     */
    protected void initPlotEnergy(Context cont) {
        this.cont = cont;

        // Without clearing, each redraw would append another copy of the curves through addAll
        // below.
        monthsPowerLists.clear();
        monthsPowerListsDiffuse.clear();

        //заполняем массив пустых списков...
        for (int i = 0; i < 12; i++) {
            List<PointF> onePowerList = new ArrayList<PointF>();
            monthsPowerLists.add(onePowerList);
            List<PointF> onePowerListDiffuse = new ArrayList<PointF>();
            monthsPowerListsDiffuse.add(onePowerListDiffuse);
        }

        // Period figures come straight from the selected curve set; the monthly figures are filled
        // in the loop below.
        periodkWhtotal = tecs.get(plotRoof).getAveragePeriodEnergy();
        periodkWhtotalDiffuse = tecs.get(plotRoof).getAveragePeriodEnergyDiffuse();

        //Направление выбранной поверхности
        pointingVector = tecs.get(plotRoof).getPointingVector();

        periodkWhtotalMax = tecs.get(plotRoof).getAveragePeriodMaxEnergy();
        periodkWhAchievable = getAchievableEnergyPeriod(); //и расчёт реально получаемой по месяцам
        getAchievableMonthEnerges();

        //вносим расчитанные данные в соответствующие таблицы, построчно
        for (int i = 0; i < 12; i++) //перебираем 12 месяцев
        {
            // Copies points into this view's own lists rather than keeping the tec lists.
            monthsPowerLists.get(i).addAll(tecs.get(plotRoof).getOneList(i));
            monthsPowerListsDiffuse.get(i).addAll(tecs.get(plotRoof).getOneListDiffuse(i));
            kWhtotals[i] = tecs.get(plotRoof).getTotalEnergyFromCurve(i); //Занесём посчитанный из кривых дневного хода KWh итог по месяцам
            kWhtotalsDiffuse[i] = tecs.get(plotRoof).getTotalEnergyFromCurveDiffuse(i);
            kWhtotalsMax[i] = tecs.get(plotRoof).getTotalMaxEnergyFromCurve(i);
        }

        //создаём объект Paint c флагом Paint.ANTI_ALIAS_FLAG для отрисовки осей
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ContextCompat.getColor(this.cont, R.color.plotlines));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Example: density 2 gives text size 26, so textHeight 26, vpadding 8 and marginBottom 8 +
        // 52 = 60 pixels; marginLeft then becomes the widest value label plus 26.
        textPaint.setTextSize(13 * scaling);
        textHeight = (int) Math.ceil(textPaint.getTextSize());
        vpadding = textHeight / 3;
        marginBottom = vpadding + textHeight * 2;
        // Must come after the text size is set and before marginLeft is computed, since it
        // measures with textPaint.
        findMaxString();
        marginLeft = maxLengthString + textHeight;
        this.setFocusable(true);

        //Заполнитель для легенды
        legendPaint = new Paint();
        legendPaint.setStyle(Paint.Style.FILL);
        legendPaint.setColor(ContextCompat.getColor(this.cont, R.color.legend));

        powerMeterScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        powerMeterScalePaint.setStyle(Paint.Style.STROKE);
        powerMeterScalePaint.setColor(ContextCompat.getColor(this.cont, R.color.plotlines));
        powerMeterScalePaint.setStrokeWidth(2 * scaling);

        powerMeterIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        powerMeterIndicatorPaint.setStyle(Paint.Style.STROKE);
        powerMeterIndicatorPaint.setColor(ContextCompat.getColor(this.cont, R.color.powerMeterIndicatorc));
        powerMeterIndicatorPaint.setStrokeWidth(2 * scaling);

        powerMeterBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        powerMeterBackgroundPaint.setStyle(Paint.Style.FILL);
        powerMeterBackgroundPaint.setColor(ContextCompat.getColor(this.cont, R.color.powerMeterBackgroundc));

        powerMeterTotalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        powerMeterTotalPaint.setStyle(Paint.Style.FILL);
        powerMeterTotalPaint.setColor(ContextCompat.getColor(this.cont, R.color.powerMeterTotalc));

        powerMeterShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        powerMeterShadowPaint.setStyle(Paint.Style.FILL);
        powerMeterShadowPaint.setColor(ContextCompat.getColor(this.cont, R.color.powerMeterShadowc));

        powerMeterDiffusePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        powerMeterDiffusePaint.setStyle(Paint.Style.STROKE);
        // Diffuse and direct rings share one colour resource; the 5-on, 5-off dash is what tells
        // the diffuse ring apart.
        powerMeterDiffusePaint.setColor(ContextCompat.getColor(this.cont, R.color.powerMeterDirectc));
        powerMeterDiffusePaint.setStrokeWidth(10 * scaling);
        powerMeterDiffusePaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));

        powerMeterDirectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        powerMeterDirectPaint.setStyle(Paint.Style.STROKE);
        powerMeterDirectPaint.setColor(ContextCompat.getColor(this.cont, R.color.powerMeterDirectc));
        powerMeterDirectPaint.setStrokeWidth(10 * scaling);


        //создаём объект Paint для отрисовки фона
        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(ContextCompat.getColor(this.cont, R.color.background));

        //создаём 12 кисточек с цветами месяцев из ресурсов
        String[] colors = res.getStringArray(R.array.months_colors);
        // Month colours come from a string array of colour codes; it needs at least twelve
        // entries, and each must be one Color.parseColor accepts, or it throws.
        for (int i = 0; i < 12; i++) {
            monthsPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            monthsPaints[i].setStyle(Paint.Style.STROKE);
            int color = Color.parseColor(colors[i]);
            monthsPaints[i].setColor(color);
            monthsPaints[i].setStrokeWidth(2 * scaling);
            monthsPaints[i].setPathEffect(new CornerPathEffect(15));

            monthsPaintsDiffuse[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            monthsPaintsDiffuse[i].setStyle(Paint.Style.STROKE);
            color = Color.parseColor(colors[i]);
            monthsPaintsDiffuse[i].setColor(color);
            monthsPaintsDiffuse[i].setStrokeWidth(2 * scaling);
            monthsPaintsDiffuse[i].setPathEffect(new CornerPathEffect(15));
            // This call replaces the CornerPathEffect just set, so diffuse curves are drawn
            // dashed, 10 on and 20 off, without rounded corners.
            monthsPaintsDiffuse[i].setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        }

        //линии сетки графика
        plotLinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        plotLinesPaint.setStyle(Paint.Style.STROKE);
        plotLinesPaint.setColor(ContextCompat.getColor(this.cont, R.color.plotlines));
        plotLinesPaint.setStrokeWidth(1);
        plotLinesPaint.setPathEffect(new DashPathEffect(new float[]{1, 2}, 0)); //пунктиры

        // ActiveRoofPaint fills the selected roof outline; InactiveRoofPaint strokes every outline
        // in black afterwards.
        ActiveRoofPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ActiveRoofPaint.setStyle(Paint.Style.FILL);
        ActiveRoofPaint.setColor(ContextCompat.getColor(this.cont, R.color.InactiveRoofPaint));

        InactiveRoofPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        InactiveRoofPaint.setStyle(Paint.Style.STROKE);
        InactiveRoofPaint.setColor(ContextCompat.getColor(this.cont, R.color.pure_black));
        InactiveRoofPaint.setStrokeWidth(2 * scaling);

    }

    //Функция по отрисовке диаграммы полной энергии за период
    //Шкала занимает 300 градусов
    private void plotPowerMeterForPeriod(Canvas canvas, int plotWidth, int positionY) {
        // captionWidth is a sixth of the width passed in; the title width can widen plotWidth
        // afterwards, but captions keep the first value.
        int captionWidth = plotWidth / 6;
        int maxCaptionWidth = (int) Math.ceil(textPaint.measureText(res.getString(R.string.DailyEnergyBalance)));
        if (maxCaptionWidth > plotWidth)
            plotWidth = maxCaptionWidth;
        // Radius from the height left after the margin, five text rows and positionY, halved; it
        // is then capped at plotWidth * 3 / 16, so a 300-pixel width allows at most 56.25.
        powerMeterRadius = (height - marginBottom - textHeight * 5 - positionY) / 2.0f;
        float powerMeterTotalEnergyAngle = 0;
        float powerMeterShadowEnergyAngle = 300;
        float powerMeterDiffuseAngle = 0;
        float powerMeterDirectAngle = 0;


        if (periodkWhAchievable > 0) {
            //Углы пропорциональны достижимому максимуму
            powerMeterTotalEnergyAngle = periodkWhtotal / periodkWhAchievable * 300;
            // The extra 0.01 makes the shaded sector just meet the filled one; their sweeps add up
            // to exactly 300.
            powerMeterShadowEnergyAngle = 300 - (periodkWhtotalMax / periodkWhAchievable * 300) + 0.01f;

            //Рассчитаем углы сегментов внутри
            powerMeterDiffuseAngle = periodkWhtotalDiffuse / periodkWhAchievable * 300;
            powerMeterDirectAngle = powerMeterTotalEnergyAngle - powerMeterDiffuseAngle;
        }

        //А теперь настройки для вывода надписей
        float tShadowEnergy = periodkWhAchievable - periodkWhtotalMax;
        if (tShadowEnergy < 0) tShadowEnergy = 0;

        float tTotalEnergy = periodkWhtotal;
        float tMaxEnergy = periodkWhtotalMax;
        if (tMaxEnergy > periodkWhAchievable) tMaxEnergy = periodkWhAchievable;
        float tPeriodkWhtotalDiffuse = periodkWhtotalDiffuse;
        float tPeriodkWhtotalDirect = periodkWhtotal - periodkWhtotalDiffuse;

        String totalValue = String.format("%.2f", tTotalEnergy);
        String shadowValue = String.format("%.2f", tShadowEnergy);
        String maxValue = String.format("%.2f", tMaxEnergy);
        String achievableValue = String.format("%.2f", periodkWhAchievable);
        String kWhDiffusesValue = String.format("%.2f", tPeriodkWhtotalDiffuse);
        String kWhDirectsValue = String.format("%.2f", tPeriodkWhtotalDirect);

        if (powerMeterRadius > plotWidth / 4.0f * 3.0f / 4.0f) {
            powerMeterRadius = plotWidth / 4.0f * 3.0f / 4.0f;
        }
        //Подложечка под диаграмму
        canvas.drawRect(marginLeft, height - marginBottom - powerMeterRadius * 2 - textHeight * 9 - 5 * scaling, marginLeft + plotWidth, height - marginBottom, powerMeterBackgroundPaint);
        canvas.save();
        canvas.translate(marginLeft + plotWidth / 2.0f, height - marginBottom - powerMeterRadius * 2 - textHeight * 9 - 5 * scaling);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(res.getString(R.string.DailyEnergyBalance), 0, textHeight / 2, textPaint);
        canvas.translate(0, textHeight);
        // Units match the Y-axis choice: whole-collector kWh with IAM data or drawn roofs,
        // otherwise per square metre.
        if (CacheData.iam != null || CacheData.isAnyRoofDrawn)
            canvas.drawText("[kWh]", 0, textHeight / 2, textPaint);
        else
            canvas.drawText("[kWh/m2]", 0, textHeight / 2, textPaint);
        canvas.translate(0, textHeight + powerMeterRadius + 5 * scaling);

        RectF powerMeterDraw1 = new RectF();
        powerMeterDraw1.set(-powerMeterRadius, -powerMeterRadius, powerMeterRadius, powerMeterRadius);
        RectF powerMeterDraw2 = new RectF();
        powerMeterDraw2.set(-powerMeterRadius - 5 * scaling, -powerMeterRadius - 5 * scaling, powerMeterRadius + 5 * scaling, powerMeterRadius + 5 * scaling);

        //Начинаем рисовать дугу под полную энергию
        canvas.drawArc(powerMeterDraw1, 120, 300 - powerMeterShadowEnergyAngle, true, powerMeterTotalPaint);
        // Colours are set again right before each use, here and in the caption rows, so the rings
        // and the legend swatches always match.
        powerMeterDirectPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectc));
        powerMeterDiffusePaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectc));
        //сперва диффузная...
        canvas.drawArc(powerMeterDraw2, 120, powerMeterDiffuseAngle, false, powerMeterDiffusePaint);
        //..потом прямая
        canvas.drawArc(powerMeterDraw2, 120 + powerMeterDiffuseAngle, powerMeterDirectAngle, false, powerMeterDirectPaint);

        //Дуга недополученной энергии (тень)
        canvas.drawArc(powerMeterDraw1, 60, -powerMeterShadowEnergyAngle, true, powerMeterShadowPaint);
        //А теперь нарисуем деления на шкале: поворачиваемся на 120 градусов и рисуем деления через 15
        canvas.restore();
        // 21 ticks 15 degrees apart from 120 cover the 300 degrees; the two end ticks are twice as
        // long. After the loop the rotation is 120 + 21 * 15 = 435, and turning back 315 returns
        // to 120 before turning by the needle angle.
        canvas.save();
        canvas.translate(marginLeft + plotWidth / 2.0f, height - marginBottom - powerMeterRadius - textHeight * 7);
        canvas.rotate(120);
        float scaleHeight;
        for (int i = 0; i <= 20; i++) {
            if (i == 0 || i == 20) scaleHeight = 10 * scaling;
            else scaleHeight = 5 * scaling;
            canvas.drawLine(powerMeterRadius - scaleHeight, 0, powerMeterRadius, 0, powerMeterScalePaint);
            canvas.rotate(15);
        }
        //рисуем стрелку и окружность шкалы
        canvas.rotate(-315);
        canvas.rotate(powerMeterTotalEnergyAngle);
        canvas.drawLine(0, 0, powerMeterRadius, 0, powerMeterIndicatorPaint);
        canvas.drawCircle(0, 0, powerMeterRadius, powerMeterScalePaint);
        canvas.restore();

        //Под шкалой выводим строки подписей со значениями
        canvas.save();
        textPaint.setTextAlign(Paint.Align.LEFT);
        //Переходим к началу подписей под шкалой
        canvas.translate(marginLeft, height - marginBottom - textHeight * 7 + powerMeterScalePaint.getStrokeWidth() * 2);
        textPaint.setColor(ContextCompat.getColor(cont, R.color.plotlines));

        //Достижимая энергия
        canvas.drawRect(captionWidth / 2, -5 * scaling, captionWidth, 5 * scaling, powerMeterShadowPaint);
        canvas.drawRect(0, -5 * scaling, captionWidth / 2, 5 * scaling, powerMeterTotalPaint);
        canvas.translate(captionWidth + 5 * scaling, 0);
        canvas.drawText(res.getString(R.string.ECSun), 0, textHeight / 2, textPaint);
        canvas.translate(plotWidth - captionWidth - 5 * scaling, 0);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(achievableValue, 0, textHeight / 2, textPaint);
        canvas.translate(-plotWidth, textHeight);
        textPaint.setTextAlign(Paint.Align.LEFT);

        textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterShadowCaptionc));
        //недополученная часть энергии
        canvas.drawRect(0, -5 * scaling, captionWidth, 5 * scaling, powerMeterShadowPaint);
        canvas.translate(captionWidth + 5 * scaling, 0);
        canvas.drawText(res.getString(R.string.ECShadow), 0, textHeight / 2, textPaint);
        canvas.translate(plotWidth - captionWidth - 5 * scaling, 0);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("-" + shadowValue, 0, textHeight / 2, textPaint);
        // After the loss row, a rule across the right half sets the next row apart as the
        // difference, with two two-thirds text-height steps around it.
        canvas.translate(-plotWidth, textHeight * 2 / 3);
        canvas.drawLine(plotWidth / 2, 0, plotWidth, 0, powerMeterScalePaint);
        canvas.translate(0, textHeight * 2 / 3);
        textPaint.setTextAlign(Paint.Align.LEFT);

        textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterTotalCaptionc));
        //суммарная энергия
        canvas.drawRect(0, -5 * scaling, captionWidth, 5 * scaling, powerMeterTotalPaint);
        canvas.translate(captionWidth + 5 * scaling, 0);
        canvas.drawText(res.getString(R.string.ECTotal), 0, textHeight / 2, textPaint);
        canvas.translate(plotWidth - captionWidth - 5 * scaling, 0);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // The ECTotal row shows the clamped max value; the ECCollector row below shows the total,
        // the needle value.
        canvas.drawText(maxValue, 0, textHeight / 2, textPaint);
        canvas.translate(-plotWidth, textHeight);
        textPaint.setTextAlign(Paint.Align.LEFT);
        //потом линией стрелки изобразить собранную энергию
        textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterIndicatorc));
        canvas.drawLine(0, 0, captionWidth, 0, powerMeterIndicatorPaint);
        canvas.translate(captionWidth + 5 * scaling, 0);
        canvas.drawText(res.getString(R.string.ECCollector), 0, textHeight / 2, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.translate(plotWidth - captionWidth - 5 * scaling, 0);
        canvas.drawText(totalValue, 0, textHeight / 2, textPaint);
        canvas.translate(-plotWidth, textHeight);
        textPaint.setTextAlign(Paint.Align.LEFT);

        //потом прямой
        textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectStrongc));
        powerMeterDirectPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectc));
        canvas.drawLine(0, 0, captionWidth, 0, powerMeterDirectPaint);
        canvas.translate(captionWidth + 5 * scaling, 0);
        canvas.drawText(res.getString(R.string.ECDirect), 0, textHeight / 2, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.translate(plotWidth - captionWidth - 5 * scaling, 0);
        canvas.drawText(kWhDirectsValue, 0, textHeight / 2, textPaint);
        canvas.translate(-plotWidth, textHeight);
        textPaint.setTextAlign(Paint.Align.LEFT);

        //далее диффузной
        textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectStrongc));
        Path pathX = new Path();
        pathX.moveTo(0, 0);
        pathX.rLineTo(captionWidth, 0);
        powerMeterDiffusePaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectc));
        canvas.drawPath(pathX, powerMeterDiffusePaint);
        canvas.translate(captionWidth + 5 * scaling, 0);
        canvas.drawText(res.getString(R.string.ECDiffuse), 0, textHeight / 2, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.translate(plotWidth - captionWidth - 5 * scaling, 0);
        canvas.drawText(kWhDiffusesValue, 0, textHeight / 2, textPaint);

        textPaint.setColor(ContextCompat.getColor(cont, R.color.plotlines));


        canvas.restore();
    }


    //Функция по отрисовке диаграммы за месяц
    //Шкала занимает 300 градусов
    private void plotPowerMeterForMonth(Canvas canvas, int plotWidth, int positionY, int month) {
        int captionWidth = plotWidth / 6;
        int maxCaptionWidth = (int) Math.ceil(textPaint.measureText(res.getString(R.string.DailyEnergyBalance)));
        if (maxCaptionWidth > plotWidth)
            plotWidth = maxCaptionWidth;
        powerMeterRadius = (height - marginBottom - textHeight * 5 - positionY) / 2.0f;
        float powerMeterTotalEnergyAngle = 0;
        float powerMeterShadowEnergyAngle = 300;
        float powerMeterDiffuseAngle = 0;
        float powerMeterDirectAngle = 0;


        // If the month's achievable value is 0 or less, the defaults stay: the whole scale shaded,
        // no rings, needle at the start.
        if (kWhtotalsAchievable[month] > 0) {
            //Углы пропорциональны достижимому максимуму
            powerMeterTotalEnergyAngle = kWhtotals[month] / kWhtotalsAchievable[month] * 300;
            powerMeterShadowEnergyAngle = 300 - (kWhtotalsMax[month] / kWhtotalsAchievable[month] * 300) + 0.01f;

            //Рассчитаем углы сегментов внутри
            powerMeterDiffuseAngle = kWhtotalsDiffuse[month] / kWhtotalsAchievable[month] * 300;
            powerMeterDirectAngle = powerMeterTotalEnergyAngle - powerMeterDiffuseAngle;
        }

        //А теперь настройки для вывода надписей
        float tShadowEnergy = kWhtotalsAchievable[month] - kWhtotalsMax[month];
        if (tShadowEnergy < 0) tShadowEnergy = 0;

        float tTotalEnergy = kWhtotals[month];
        float tMaxEnergy = kWhtotalsMax[month];
        if (tMaxEnergy > kWhtotalsAchievable[month]) tMaxEnergy = kWhtotalsAchievable[month];
        float tPeriodkWhtotalDiffuse = kWhtotalsDiffuse[month];
        float tPeriodkWhtotalDirect = kWhtotals[month] - kWhtotalsDiffuse[month];

        String totalValue = String.format("%.2f", tTotalEnergy);
        String shadowValue = String.format("%.2f", tShadowEnergy);
        String maxValue = String.format("%.2f", tMaxEnergy);
        String achievableValue = String.format("%.2f", kWhtotalsAchievable[month]);
        String kWhDiffusesValue = String.format("%.2f", tPeriodkWhtotalDiffuse);
        String kWhDirectsValue = String.format("%.2f", tPeriodkWhtotalDirect);

        if (powerMeterRadius > plotWidth / 4.0f * 3.0f / 4.0f) {
            powerMeterRadius = plotWidth / 4.0f * 3.0f / 4.0f;
        }
        //Подложечка под диаграмму
        canvas.drawRect(marginLeft, height - marginBottom - powerMeterRadius * 2 - textHeight * 9 - 5 * scaling, marginLeft + plotWidth, height - marginBottom, powerMeterBackgroundPaint);
        canvas.save();
        canvas.translate(marginLeft + plotWidth / 2.0f, height - marginBottom - powerMeterRadius * 2 - textHeight * 9 - 5 * scaling);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(res.getString(R.string.DailyEnergyBalance), 0, textHeight / 2, textPaint);
        canvas.translate(0, textHeight);
        if (CacheData.iam != null || CacheData.isAnyRoofDrawn)
            canvas.drawText("[kWh]", 0, textHeight / 2, textPaint);
        else
            canvas.drawText("[kWh/m2]", 0, textHeight / 2, textPaint);
        canvas.translate(0, textHeight + powerMeterRadius + 5 * scaling);

        RectF powerMeterDraw1 = new RectF();
        powerMeterDraw1.set(-powerMeterRadius, -powerMeterRadius, powerMeterRadius, powerMeterRadius);
        RectF powerMeterDraw2 = new RectF();
        powerMeterDraw2.set(-powerMeterRadius - 5 * scaling, -powerMeterRadius - 5 * scaling, powerMeterRadius + 5 * scaling, powerMeterRadius + 5 * scaling);

        //Начинаем рисовать дугу под полную энергию
        powerMeterDirectPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectc));
        powerMeterDiffusePaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectc));
        canvas.drawArc(powerMeterDraw1, 120, 300 - powerMeterShadowEnergyAngle, true, powerMeterTotalPaint);
        //сперва диффузная...
        canvas.drawArc(powerMeterDraw2, 120, powerMeterDiffuseAngle, false, powerMeterDiffusePaint);
        //..потом прямая
        canvas.drawArc(powerMeterDraw2, 120 + powerMeterDiffuseAngle, powerMeterDirectAngle, false, powerMeterDirectPaint);

        //Дуга недополученной энергии (тень)
        canvas.drawArc(powerMeterDraw1, 60, -powerMeterShadowEnergyAngle, true, powerMeterShadowPaint);
        //А теперь нарисуем деления на шкале: поворачиваемся на 120 градусов и рисуем деления через 15
        canvas.restore();
        canvas.save();
        canvas.translate(marginLeft + plotWidth / 2.0f, height - marginBottom - powerMeterRadius - textHeight * 7);
        canvas.rotate(120);
        float scaleHeight;
        for (int i = 0; i <= 20; i++) {
            if (i == 0 || i == 20) scaleHeight = 10 * scaling;
            else scaleHeight = 5 * scaling;
            canvas.drawLine(powerMeterRadius - scaleHeight, 0, powerMeterRadius, 0, powerMeterScalePaint);
            canvas.rotate(15);
        }
        //рисуем стрелку и окружность шкалы
        canvas.rotate(-315);
        canvas.rotate(powerMeterTotalEnergyAngle);
        canvas.drawLine(0, 0, powerMeterRadius, 0, powerMeterIndicatorPaint);
        canvas.drawCircle(0, 0, powerMeterRadius, powerMeterScalePaint);
        canvas.restore();

        //Под шкалой выводим строки подписей со значениями
        canvas.save();
        textPaint.setTextAlign(Paint.Align.LEFT);
        //Переходим к началу подписей под шкалой
        canvas.translate(marginLeft, height - marginBottom - textHeight * 7 + powerMeterScalePaint.getStrokeWidth() * 2);
        textPaint.setColor(ContextCompat.getColor(cont, R.color.plotlines));

        //Достижимая энергия
        canvas.drawRect(captionWidth / 2, -5 * scaling, captionWidth, 5 * scaling, powerMeterShadowPaint);
        canvas.drawRect(0, -5 * scaling, captionWidth / 2, 5 * scaling, powerMeterTotalPaint);
        canvas.translate(captionWidth + 5 * scaling, 0);
        canvas.drawText(res.getString(R.string.ECSun), 0, textHeight / 2, textPaint);
        canvas.translate(plotWidth - captionWidth - 5 * scaling, 0);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(achievableValue, 0, textHeight / 2, textPaint);
        canvas.translate(-plotWidth, textHeight);
        textPaint.setTextAlign(Paint.Align.LEFT);

        textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterShadowCaptionc));
        //недополученная часть энергии
        canvas.drawRect(0, -5 * scaling, captionWidth, 5 * scaling, powerMeterShadowPaint);
        canvas.translate(captionWidth + 5 * scaling, 0);
        canvas.drawText(res.getString(R.string.ECShadow), 0, textHeight / 2, textPaint);
        canvas.translate(plotWidth - captionWidth - 5 * scaling, 0);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("-" + shadowValue, 0, textHeight / 2, textPaint);
        canvas.translate(-plotWidth, textHeight * 2 / 3);
        canvas.drawLine(plotWidth / 2, 0, plotWidth, 0, powerMeterScalePaint);
        canvas.translate(0, textHeight * 2 / 3);
        textPaint.setTextAlign(Paint.Align.LEFT);

        textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterTotalCaptionc));
        //суммарная энергия
        canvas.drawRect(0, -5 * scaling, captionWidth, 5 * scaling, powerMeterTotalPaint);
        canvas.translate(captionWidth + 5 * scaling, 0);
        canvas.drawText(res.getString(R.string.ECTotal), 0, textHeight / 2, textPaint);
        canvas.translate(plotWidth - captionWidth - 5 * scaling, 0);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(maxValue, 0, textHeight / 2, textPaint);
        canvas.translate(-plotWidth, textHeight);
        textPaint.setTextAlign(Paint.Align.LEFT);
        //потом линией стрелки изобразить собранную энергию
        textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterIndicatorc));
        canvas.drawLine(0, 0, captionWidth, 0, powerMeterIndicatorPaint);
        canvas.translate(captionWidth + 5 * scaling, 0);
        canvas.drawText(res.getString(R.string.ECCollector), 0, textHeight / 2, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.translate(plotWidth - captionWidth - 5 * scaling, 0);
        canvas.drawText(totalValue, 0, textHeight / 2, textPaint);
        canvas.translate(-plotWidth, textHeight);
        textPaint.setTextAlign(Paint.Align.LEFT);

        textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectStrongc));
        powerMeterDirectPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectc));
        canvas.drawLine(0, 0, captionWidth, 0, powerMeterDirectPaint);
        canvas.translate(captionWidth + 5 * scaling, 0);
        canvas.drawText(res.getString(R.string.ECDirect), 0, textHeight / 2, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.translate(plotWidth - captionWidth - 5 * scaling, 0);
        canvas.drawText(kWhDirectsValue, 0, textHeight / 2, textPaint);
        canvas.translate(-plotWidth, textHeight);
        textPaint.setTextAlign(Paint.Align.LEFT);

        //далее - диффузная
        textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectStrongc));
        Path pathX = new Path();
        pathX.moveTo(0, 0);
        pathX.rLineTo(captionWidth, 0);
        powerMeterDiffusePaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterDirectc));
        canvas.drawPath(pathX, powerMeterDiffusePaint);
        canvas.translate(captionWidth + 5 * scaling, 0);
        canvas.drawText(res.getString(R.string.ECDiffuse), 0, textHeight / 2, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.translate(plotWidth - captionWidth - 5 * scaling, 0);
        canvas.drawText(kWhDiffusesValue, 0, textHeight / 2, textPaint);

        textPaint.setColor(ContextCompat.getColor(cont, R.color.plotlines));


        canvas.restore();
    }

    /**
     * Builds the legend: title plate, month list or single-month key, then the gauge and the roof
     * plan. The gauge takes a third of the plot width, each line sample a sixteenth, and the roof
     * plan a square five text heights wide.
     */
    private void plotLegend(Canvas canvas) {
        String[] monthsStrings = res.getStringArray(R.array.month_array_string); //массив строк с названиями месяцев (headers)
        int columnWidthCurvesCaptions = (width - marginLeft) / 16;
        int powerMeterWidth = (width - marginLeft) / 3;
        int RoofImageWidth = textHeight * 5;
        int RoofImageHeight = textHeight * 5;

        CheckTimeZone startTime = tecs.get(plotRoof).getStartTime();
        CheckTimeZone stopTime = tecs.get(plotRoof).getStopTime();
        int month = 0;
        // Same mid-month walk as drawMonthEnergies, so the legend lists the same months the curves
        // show.
        CheckTimeZone temp_count2 = new CheckTimeZone(startTime.getYear(), startTime.getMonth(), 15, startTime.getTimeDec());

        String ua = res.getString(R.string.panel_tilt);
        String ub = res.getString(R.string.azimuth);
        String ud = res.getString(R.string.degs);

        int visiblemons = 0;
        String titleString;
        // A single surface shows its rounded tilt and azimuth between the resource strings ua, ub
        // and ud; otherwise a prompt resource is shown instead.
        if (tecs.get(plotRoof).isCurveFromSingleRoofSurface())
            titleString = ua + Math.round(pointingVector.getDegTheta()) + ub + Math.round(pointingVector.getDegAzimuth()) + " " + ud;
        else
            titleString = getContext().getString(R.string.energy_curves_tap_next_area);

        //плашка под заголовком
        int boxWidthHeaders = (int) Math.ceil(textPaint.measureText(titleString));
        canvas.drawRect(marginLeft, 0, marginLeft + boxWidthHeaders + 20, textHeight - 1, legendPaint);

        //Ищем самую длинную подпись месяца на искомом промежутке и считаем месяцы с данными
        int boxHeaderRestWidth = 0;
        // Counts the months shown and finds the widest month name, which sizes the legend columns.
        while (stopTime.isAfter(temp_count2)) {
            month = temp_count2.getMonth();
            String currentString = monthsStrings[month - 1]; //берём следущую строку
            int currentWidth = (int) Math.ceil(textPaint.measureText(currentString)); //измеряем её длину
            if (currentWidth > boxHeaderRestWidth) //запоминаем её если она длиннее всех предыдущих
                boxHeaderRestWidth = currentWidth;
            visiblemons = visiblemons + 1;
            temp_count2.roll(Calendar.MONTH, 1); //следующий месяц
        }

        // Single-month key: a four-row plate holds the month name, a solid sample for direct plus
        // diffuse and a dashed sample for diffuse.
        if (plotMonth != 0) {
            int boxheightHeaders = textHeight * 4;

            //Рисуем заголовок
            boxWidthHeaders = (int) Math.ceil(textPaint.measureText(titleString));
            canvas.drawRect(marginLeft, textHeight, marginLeft + columnWidthCurvesCaptions + boxWidthHeaders + 20, boxheightHeaders + textHeight, legendPaint);
            textPaint.setTextAlign(Paint.Align.LEFT); //меняем на левостороннее выравнивание
            textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterIndicatorc));
            canvas.drawText(titleString, marginLeft, textHeight, textPaint);
            textPaint.setColor(ContextCompat.getColor(cont, R.color.plotlines));


            canvas.save();
            //переходим на левый угол этой части диаграммы
            canvas.translate(marginLeft + 5, textHeight * 1.5f);
            float cenX = 5 + columnWidthCurvesCaptions;
            float cenY = textHeight / 2;

            canvas.drawText(monthsStrings[plotMonth - 1], cenX, cenY, textPaint);
            canvas.translate(0, textHeight);

            canvas.drawLine(0, 0, columnWidthCurvesCaptions, 0, monthsPaints[plotMonth - 1]); //Рисуем линию прямой и диффузной составляющих
            canvas.drawText(res.getString(R.string.direct_plus_diffuse), cenX, cenY, textPaint); //и надпись к ней
            canvas.translate(0, textHeight);

            Path pathX = new Path();
            pathX.moveTo(0, 0);
            pathX.rLineTo(columnWidthCurvesCaptions, 0);
            canvas.drawPath(pathX, monthsPaintsDiffuse[plotMonth - 1]); //Рисуем линию диффузного солнечного света
            canvas.drawText(res.getString(R.string.ECDiffuse), cenX, cenY, textPaint); //и надпись к ней

            canvas.restore();

            // Uses the same (visiblemons * 2 / 3 + 1) * textHeight that the period branch uses as
            // boxheightHeaders, so the gauge radius works out the same in both modes.
            int powerMeterPositionY = (visiblemons * 2 / 3 + 1) * textHeight;
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Passes the zero-based index the monthly arrays use.
            plotPowerMeterForMonth(canvas, powerMeterWidth, powerMeterPositionY, plotMonth - 1);

            //План скатов
            plotRoofSurfaces(canvas, RoofImageWidth, RoofImageHeight, plotRoof, marginLeft + powerMeterWidth / 2, textHeight * 5.0f);
        } else {
            //количество строк в первой колонке легенды
            int needBoxHeight = visiblemons * 2 / 3;
            int boxheightHeaders = (needBoxHeight + 1) * textHeight;
            //вторая колонка нужна лишь тогда, когда месяцев много
            if (visiblemons > 3) {
                canvas.drawRect(marginLeft, textHeight, marginLeft + columnWidthCurvesCaptions + boxHeaderRestWidth + 20, textHeight + boxheightHeaders, legendPaint);
                canvas.drawRect(marginLeft + columnWidthCurvesCaptions + boxHeaderRestWidth + 20, textHeight, marginLeft + (columnWidthCurvesCaptions + boxHeaderRestWidth + 20) * 2, (visiblemons - needBoxHeight) * textHeight + textHeight, legendPaint);
            } else
                canvas.drawRect(marginLeft, textHeight, marginLeft + columnWidthCurvesCaptions + boxHeaderRestWidth + 20, textHeight + boxheightHeaders, legendPaint);

            textPaint.setTextAlign(Paint.Align.LEFT); //меняем на левостороннее выравнивание
            textPaint.setColor(ContextCompat.getColor(cont, R.color.powerMeterIndicatorc));
            canvas.drawText(titleString, marginLeft, textHeight, textPaint);
            textPaint.setColor(ContextCompat.getColor(cont, R.color.plotlines));


            canvas.save();
            textPaint.setTextAlign(Paint.Align.LEFT);
            //переходим на левый угол этой части диаграммы
            canvas.translate(marginLeft + 5, textHeight * 1.5f);

            // The counting loop above moved temp_count2 past stopTime, so it is set back to the
            // start month before drawing.
            temp_count2.setup_time(startTime.getYear(), startTime.getMonth(), 15, startTime.getTimeDec());
            int t = 0;

            //проходим по всем месяцам с данными и рисуем линию с названием месяца
            while (stopTime.isAfter(temp_count2)) {
                month = temp_count2.getMonth();
                canvas.drawLine(0, 0, columnWidthCurvesCaptions, 0, monthsPaints[month - 1]); //Рисуем линию

                canvas.drawText(monthsStrings[month - 1], columnWidthCurvesCaptions + 5, textHeight / 2, textPaint); //и надпись к ней
                canvas.translate(0, textHeight);
                temp_count2.roll(Calendar.MONTH, 1); //следующий месяц

                t = t + 1;
                if (t > needBoxHeight) //колонка заполнена - переходим на следующую
                {
                    // Moves one column right and back up the t rows just drawn.
                    canvas.translate(columnWidthCurvesCaptions + boxHeaderRestWidth + 20, -t * textHeight);
                    t = 0;
                }
            }

            canvas.restore();
            textPaint.setTextAlign(Paint.Align.CENTER);

            // The height of the month plate is handed on so the gauge radius fits below it.
            plotPowerMeterForPeriod(canvas, powerMeterWidth, boxheightHeaders);

            //План скатов
            plotRoofSurfaces(canvas, RoofImageWidth, RoofImageHeight, plotRoof, marginLeft + powerMeterWidth / 2, textHeight * 5.0f);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = measure(widthMeasureSpec);
        int measuredHeight = measure(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
        width = measuredWidth;
        height = measuredHeight;
    }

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

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: fresh data and margins first, then the Y maximum that createPath and the
        // labels divide by, then background and grid, which cover the old frame, and the legend
        // last so it lies over the curves.
        initPlotEnergy(cont);
        findPlotMaximum();

        //отрисовка графика
        drawPlotLines(canvas, plotLinesPaint); //сетка 12 на 5
        drawAxisLabels(canvas, textPaint); //надписи на осях
        drawMonthEnergies(canvas); //непосредственно - кривые за текущий период

        plotLegend(canvas);

    }

    /**
     * Replaces the shared state; it takes effect on the next draw, since initPlotEnergy reads
     * CacheData each time.
     */
    void setCache(GlobalState cacheData) {
        CacheData = cacheData;
    }

    /**
     * Replaces the curve list without changing plotRoof, so the index has to stay valid for the
     * new list.
     */
    void setTimeEfficiencyCurves(List<TimeEfficiencyCurves> timeEfficiencyCurves) {
        tecs = timeEfficiencyCurves;
    }

    //переведём полярный угол phi в азимут
    float[] phiToAzimuth(float[] vectDegPhi) {

        float currentPhi = 450 - vectDegPhi[1];
        if (currentPhi > 360) currentPhi = currentPhi - 360;
        float vectDegAzimuth[] = {vectDegPhi[0], currentPhi, vectDegPhi[2]};

        return vectDegAzimuth;
    }

    /**
     * Collects all figures of one roof into seventeen ContentValues and returns the id from
     * servdbAdapter.insert; the adapter has to be created and opened first, as dump_all_data does.
     * Local arrays with the same names as fields keep the displayed state untouched.
     */
    long dump_one_roof_data(int RoofNum, String recordname, String mycompany, String mymail) {
        boolean isCurveFromSingleRoofSurface = tecs.get(RoofNum).isCurveFromSingleRoofSurface();

        List<List<PointF>> monthsPowerLists = new ArrayList<List<PointF>>(); //Все кривые на одном полотне
        List<List<PointF>> monthsPowerListsDiffuse = new ArrayList<List<PointF>>(); //Все кривые диффузной составляющей на одном полотне

        float[] kWhtotals = new float[12]; //Посуточное количество KWh за месяц  - по месяцам
        float[] kWhtotalsAchievable = new float[12]; //Достижимый максимум - по месяцам
        float[] kWhtotalsMax = new float[12]; //Максимальное количество KWh - по месяцам
        float[] kWhtotalsDiffuse = new float[12]; //Посуточное количество KWh в диффузной составляющей за месяц - по месяцам

        //заполняем массив пустых списков...
        for (int i = 0; i < 12; i++) {
            List<PointF> onePowerList = new ArrayList<PointF>();
            monthsPowerLists.add(onePowerList);
            List<PointF> onePowerListDiffuse = new ArrayList<PointF>();
            monthsPowerListsDiffuse.add(onePowerListDiffuse);
        }

        //вносим расчитанные данные в соответствующие таблицы, построчно
        for (int i = 0; i < 12; i++) //перебираем 12 месяцев
        {
            monthsPowerLists.get(i).addAll(tecs.get(RoofNum).getOneList(i));
            monthsPowerListsDiffuse.get(i).addAll(tecs.get(RoofNum).getOneListDiffuse(i));
            kWhtotals[i] = tecs.get(RoofNum).getTotalEnergyFromCurve(i); //Занесём посчитанный из кривых дневного хода KWh итог по месяцам
            kWhtotalsDiffuse[i] = tecs.get(RoofNum).getTotalEnergyFromCurveDiffuse(i);
            kWhtotalsMax[i] = tecs.get(RoofNum).getTotalMaxEnergyFromCurve(i);
            kWhtotalsAchievable[i] = tecs.get(RoofNum).getAveragedMaxEnergyMoth(i);
        }

        //Количество модулей
        int colnum = tecs.get(RoofNum).getHowManyModules();

        //Версия приложения
        String appversion = CacheData.flavour + " 5.3";

        String[] month_array_kwHtotals = new String[12];
        String[] month_array_kwHtotalsAchievable = new String[12];
        String[] month_array_kwHtotalsMax = new String[12];
        String[] month_array_kwHtotalsDiffuse = new String[12];
        String[] month_array_kwHtotalsDirect = new String[12];
        String[] month_array_maxtotalvectors = new String[12];
        String[] month_array_maxdirectvectors = new String[12];
        String[] month_array_angleenergytotal = new String[12];
        String[] month_array_angleenergydirect = new String[12];
        String[] month_array_list_total = new String[12];
        String[] month_array_list_diffuse = new String[12];
        String[] month_array_countedsum = new String[12];
        String[] month_array_countedsum_diffuse = new String[12];
        String[] month_array_input = new String[12];

        String mystring_rd = servdbAdapter.getIDnumber();

        //Данные об изделии (IAM) в одну строку через #
        StringBuilder ma = new StringBuilder();
        if (CacheData.iam != null) {
            ma.append(Long.toString(CacheData.iam.getWebId()));
            ma.append("#");
            ma.append(CacheData.iam.getManufacturer());
            ma.append("#");
            ma.append(CacheData.iam.getTradeElementName());
            ma.append("#");
            ma.append(CacheData.iam.getType());
            ma.append("#");
            ma.append(CacheData.iam.getStringZlegross());
            ma.append("#");
            ma.append(CacheData.iam.getGrossAreaString());
            ma.append("#");
            ma.append(CacheData.iam.getTore());
            ma.append("#");
            ma.append(Integer.toString(colnum));
            ma.append("#");
            ma.append(CacheData.iam.getTransversalIAM());
            ma.append("#");
            ma.append(CacheData.iam.getLongitudalIAM());
            ma.append("#");
            ma.append(CacheData.iam.getTransversalDir());
            ma.append("#");
            ma.append(CacheData.iam.getLongitudalDir());
            ma.append("#");
            ma.append(CacheData.iam.getVariousArrangements());
            ma.append("#");
            ma.append(CacheData.iam.getStandardArrangementName());
            ma.append("#");
            ma.append(Integer.toString(CacheData.iam.getRotation()));
        } else
            ma.append("no");
        String mysb_imported = ma.toString();

        //Горизонт в виде списка пар [theta,azimuth]
        int coord_count = 0;
        StringBuilder mysb_latlong = new StringBuilder();
        for (coord_count = 0; coord_count < tecs.get(RoofNum).getHorizon().get_vectors().size(); coord_count++) {
            mysb_latlong.append("[");
            mysb_latlong.append(Float.toString(((vector3D) tecs.get(RoofNum).getHorizon().get_vectors().get(coord_count)).getDegTheta()));
            mysb_latlong.append(",");
            mysb_latlong.append(Float.toString(((vector3D) tecs.get(RoofNum).getHorizon().get_vectors().get(coord_count)).getDegAzimuth()));
            mysb_latlong.append("] ");
        }
        String mystring_latlong = mysb_latlong.toString();

        //А теперь надо сформировать все строки по месяцам
        int t = 0;
        //массив сумм прямой составляющей
        float[] kWhtotalsDirect = new float[12];
        while (t < 12) {
            // A single surface takes its own sun-track string per month; otherwise the
            // building-wide track is used.
            if(isCurveFromSingleRoofSurface)
            {
                month_array_input[t] =  CacheData.sunTracks.get(RoofNum)[t];
            }
            else
            {
                month_array_input[t] = CacheData.sunTracksForEntireBuilding[t];
            }
            StringBuilder mystringbuilder_curvetotal = new StringBuilder();
            StringBuilder mystringbuilder_curvediffuse = new StringBuilder();
            int count = 0;
            //полная кривая сбора солнечной энергии
            for (count = 0; count < monthsPowerLists.get(t).size(); count++) {
                mystringbuilder_curvetotal.append("[");
                mystringbuilder_curvetotal.append(Float.toString(monthsPowerLists.get(t).get(count).x));
                mystringbuilder_curvetotal.append(",");
                mystringbuilder_curvetotal.append(Float.toString(monthsPowerLists.get(t).get(count).y));
                mystringbuilder_curvetotal.append("] ");
            }
            //кривая диффузной части сбора солнечной энергии
            for (count = 0; count < monthsPowerListsDiffuse.get(t).size(); count++) {
                mystringbuilder_curvediffuse.append("[");
                mystringbuilder_curvediffuse.append(Float.toString(monthsPowerListsDiffuse.get(t).get(count).x));
                mystringbuilder_curvediffuse.append(",");
                mystringbuilder_curvediffuse.append(Float.toString(monthsPowerListsDiffuse.get(t).get(count).y));
                mystringbuilder_curvediffuse.append("] ");
            }
            month_array_list_total[t] = mystringbuilder_curvetotal.toString();
            month_array_list_diffuse[t] = mystringbuilder_curvediffuse.toString();

            kWhtotalsDirect[t] = kWhtotals[t] - kWhtotalsDiffuse[t];
            //угловые значения сбора заполняем только если кривая одна на всю поверхность
            if (isCurveFromSingleRoofSurface) {
                month_array_angleenergytotal[t] = Arrays.deepToString(CacheData.matrix.get(RoofNum).getAngleEnergyMonth(t));
                month_array_angleenergydirect[t] = Arrays.deepToString(CacheData.matrixDirect.get(RoofNum).getAngleEnergyMonth(t));
                month_array_maxtotalvectors[t] = Arrays.toString(phiToAzimuth(CacheData.matrix.get(RoofNum).getMaxEnergyVectorMonth(t)));
                month_array_maxdirectvectors[t] = Arrays.toString(phiToAzimuth(CacheData.matrixDirect.get(RoofNum).getMaxEnergyVectorMonth(t)));
                month_array_countedsum[t] = Integer.toString(CacheData.matrix.get(RoofNum).getNumberOfDaysForMonth(t));
                month_array_countedsum_diffuse[t] = Integer.toString(CacheData.matrixDiffuse.get(RoofNum).getNumberOfDaysForMonth(t));

            } else {
                month_array_angleenergytotal[t] = "na";
                month_array_angleenergydirect[t] = "na";
                month_array_maxtotalvectors[t] = Arrays.toString(phiToAzimuth(CacheData.matrix.get(0).getMaxEnergyVectorMonth(t)));
                month_array_maxdirectvectors[t] = Arrays.toString(phiToAzimuth(CacheData.matrixDirect.get(0).getMaxEnergyVectorMonth(t)));
                month_array_countedsum[t] = Integer.toString(CacheData.matrix.get(0).getNumberOfDaysForMonth(t));
                month_array_countedsum_diffuse[t] = Integer.toString(CacheData.matrixDiffuse.get(0).getNumberOfDaysForMonth(t));
            }

            month_array_kwHtotals[t] = Float.toString(kWhtotals[t]);
            month_array_kwHtotalsAchievable[t] = Float.toString(kWhtotalsAchievable[t]);
            month_array_kwHtotalsMax[t] = Float.toString(kWhtotalsMax[t]);
            month_array_kwHtotalsDiffuse[t] = Float.toString(kWhtotalsDiffuse[t]);
            month_array_kwHtotalsDirect[t] = Float.toString(kWhtotalsDirect[t]);
            t = t + 1;
        }

        //Потом, под конец, можно считать данные за весь период
        String period_maxtotalvectors;
        String period_maxdirectvectors;
        String mystringcountedsum="";
        String mystringcountedsum_diffuse="";

        // Period vectors and day counts follow the same choice between the roof's own matrices and
        // entry 0.
        if(isCurveFromSingleRoofSurface)
        {
            period_maxtotalvectors = Arrays.toString(phiToAzimuth(CacheData.matrix.get(RoofNum).getMaxPeriodEnergyVector()));
            period_maxdirectvectors = Arrays.toString(phiToAzimuth(CacheData.matrixDirect.get(RoofNum).getMaxPeriodEnergyVector()));
            mystringcountedsum = Integer.toString(CacheData.matrix.get(RoofNum).getNumberOfDaysForPeriod());
            mystringcountedsum_diffuse = Integer.toString(CacheData.matrixDiffuse.get(RoofNum).getNumberOfDaysForPeriod());
        }
        else
        {
            period_maxtotalvectors = Arrays.toString(phiToAzimuth(CacheData.matrix.get(0).getMaxPeriodEnergyVector()));
            period_maxdirectvectors = Arrays.toString(phiToAzimuth(CacheData.matrixDirect.get(0).getMaxPeriodEnergyVector()));
            mystringcountedsum = Integer.toString(CacheData.matrix.get(0).getNumberOfDaysForPeriod());
            mystringcountedsum_diffuse = Integer.toString(CacheData.matrixDiffuse.get(0).getNumberOfDaysForPeriod());
        }

        float period_kwHtotals;
        float period_kwHtotalsAchievable; //Достижимый максимум за период
        float period_kwHtotalsMax; //Максимальное количество KWh за период
        float period_kwHtotalsDiffuse;
        float period_kwHtotalsDirect;

        period_kwHtotals = tecs.get(RoofNum).getAveragePeriodEnergy();
        period_kwHtotalsDiffuse = tecs.get(RoofNum).getAveragePeriodEnergyDiffuse();
        period_kwHtotalsMax = tecs.get(RoofNum).getAveragePeriodMaxEnergy();
        period_kwHtotalsAchievable = tecs.get(RoofNum).getAveragedMaxEnergyPeriod();
        // Direct energy is derived as total minus diffuse, as in the monthly loop.
        period_kwHtotalsDirect = period_kwHtotals - period_kwHtotalsDiffuse;

        String mystring_kwHtotals = Float.toString(period_kwHtotals);
        String mystring_kwHtotalsAchievable = Float.toString(period_kwHtotalsAchievable);
        String mystring_kwHtotalsMax = Float.toString(period_kwHtotalsMax);
        String mystring_kwHtotalsDiffuse = Float.toString(period_kwHtotalsDiffuse);
        String mystring_kwHtotalsDirect = Float.toString(period_kwHtotalsDirect);

        // Exports the Y maximum from the latest onDraw, so it is 0 if the view has not been drawn
        // yet.
        String mystring_maxInLine = Float.toString(maxEnergyInLine);

        //Месяцы начала и конца периода
        String mystring_start = Integer.toString(tecs.get(RoofNum).getStartTime().getMonth());
        String mystring_stop = Integer.toString(tecs.get(RoofNum).getStopTime().getMonth());
        // Pointing direction as "[theta,azimuth]" in degrees.
        String myphi_theta = "[" + Float.toString(tecs.get(RoofNum).getPointingVector().getDegTheta()) + "," + Float.toString(tecs.get(RoofNum).getPointingVector().getDegAzimuth()) + "]";
        //Модель телефона
        String mystring_model = getDeviceName();

        ContentValues dump_file = new ContentValues();
        ContentValues dump_location = new ContentValues();
        ContentValues dump_values2 = new ContentValues();
        ContentValues dump_values3 = new ContentValues();
        ContentValues dump_values4 = new ContentValues();
        ContentValues dump_values5 = new ContentValues();
        ContentValues dump_values6 = new ContentValues();
        ContentValues dump_values7 = new ContentValues();
        ContentValues dump_values8 = new ContentValues();
        ContentValues dump_values9 = new ContentValues();
        ContentValues dump_values10= new ContentValues();
        ContentValues dump_values11 = new ContentValues();
        ContentValues dump_values12 = new ContentValues();
        ContentValues dump_values13= new ContentValues();
        ContentValues dump_values14= new ContentValues();
        ContentValues dump_values15= new ContentValues();
        ContentValues dump_values16= new ContentValues();

        // Fixed month keys used for each of the twelve monthly ContentValues below.
        String tna = "jan"; // Именно такими значениями на английском
        String tna1 = "feb";
        String tna2 = "mar";
        String tna3 = "apr";
        String tna4 = "may";
        String tna5 = "jun";
        String tna6 = "jul";
        String tna7 = "aug";
        String tna8 = "sep";
        String tna9 = "oct";
        String tna10 = "nov";
        String tna11 = "dec";
        String[] months = {tna, tna1, tna2, tna3, tna4, tna5, tna6, tna7, tna8, tna9, tna10, tna11};

        // dump_values3 to dump_values16 each hold one monthly field, keyed by those month names.
        for (t = 0; t < 12; t++) {
            dump_values3.put(months[t], month_array_angleenergytotal[t]);
            dump_values4.put(months[t], month_array_angleenergydirect[t]);
            dump_values5.put(months[t], month_array_maxtotalvectors[t]);
            dump_values6.put(months[t], month_array_maxdirectvectors[t]);
            dump_values7.put(months[t], month_array_list_total[t]);
            dump_values8.put(months[t], month_array_list_diffuse[t]);
            dump_values9.put(months[t], month_array_countedsum[t]);
            dump_values10.put(months[t], month_array_countedsum_diffuse[t]);
            dump_values11.put(months[t], month_array_kwHtotalsAchievable[t]);
            dump_values12.put(months[t], month_array_kwHtotalsMax[t]);
            dump_values13.put(months[t], month_array_kwHtotals[t]);
            dump_values14.put(months[t], month_array_kwHtotalsDiffuse[t]);
            dump_values15.put(months[t], month_array_kwHtotalsDirect[t]);
            dump_values16.put(months[t],month_array_input[t]);
        }

        //Первая строка общая
        dump_file.put("date", new GregorianCalendar().getTimeInMillis()); //Время в миллисекундах от эпохи
        dump_file.put("entry_name", recordname); //Имя записи
        dump_file.put("company", mycompany);
        dump_file.put("email", mymail);
        dump_file.put("app_version", appversion);
        //Вторая строка для координат
        dump_location.put("latitude", CacheData.latitude);
        dump_location.put("longitude", CacheData.longitude);
        dump_location.put("horizon", mystring_latlong);
        dump_location.put("b_offset", CacheData.deltaPhiTotal);
        dump_location.put("pointing_vector", myphi_theta);
        dump_location.put("phone_id", mystring_rd);
        dump_location.put("phone_model", mystring_model);
        dump_location.put("iam_data", mysb_imported);
        //Величины за период
        dump_values2.put("period_achievable", mystring_kwHtotalsAchievable);
        dump_values2.put("period_max", mystring_kwHtotalsMax);
        dump_values2.put("period_total", mystring_kwHtotals);
        dump_values2.put("period_direct", mystring_kwHtotalsDirect);
        dump_values2.put("period_diffuse", mystring_kwHtotalsDiffuse);
        dump_values2.put("period_max_vect_total", period_maxtotalvectors);
        dump_values2.put("period_max_vect_direct", period_maxdirectvectors);
        dump_values2.put("period_summed_days", mystringcountedsum);
        dump_values2.put("period_summed_days_diffuse", mystringcountedsum_diffuse);
        dump_values2.put("period_twelve_months_stream_max", mystring_maxInLine);
        dump_values2.put("period_start_month", mystring_start);
        dump_values2.put("period_stop_month", mystring_stop);

        // The id returned here is what dump_all_data stores as single_id, and for the first roof
        // also as group_id.
        return servdbAdapter.insert(dump_file, dump_location, dump_values2, dump_values3, dump_values4, dump_values5, dump_values6, dump_values7, dump_values8, dump_values9, dump_values10, dump_values11, dump_values12, dump_values13, dump_values14, dump_values15,dump_values16);
    }


    /**
     * Opens the adapter, writes each tec entry in index order, and links each record to the first
     * roof's id through insertManyRoofSurfaces together with that entry's roof drawing string.
     * Returns the per-roof ids in tec order, then closes the adapter.
     */
    long[] dump_all_data( String recordname, String mycompany, String mymail) {
        int TECMatrixSize = tecs.size();
        long[] longiputvector = new long[TECMatrixSize];

        servdbAdapter = new ServerDatabaseAdapter(cont);
        servdbAdapter.open();

        int i = 0;
        //id первого ската служит group_id для всех остальных
        long group_id_single;
        long group_id=-1;
        for (i = 0; i < TECMatrixSize; i++) {

            ContentValues dump_mroofdata = new ContentValues();
            //1. Записываем данные ската через dump_one_roof_data и получаем его single_id
            //2. Записываем связку group_id / single_id вместе с чертежом скатов
            if(i==0)
            {
                group_id = dump_one_roof_data(i, recordname, mycompany, mymail);
                group_id_single = group_id;
            }
            else
            {
                group_id_single = dump_one_roof_data(i, recordname, mycompany, mymail);
            }
            dump_mroofdata.put("group_id", group_id);
            dump_mroofdata.put("single_id", group_id_single);
            dump_mroofdata.put("roofs_drawing", tecs.get(i).getRoofDrawingString());
            servdbAdapter.insertManyRoofSurfaces(dump_mroofdata);
            longiputvector[i] = group_id_single;
        }
        servdbAdapter.close();
        return longiputvector; //Возвращаем id записей каждого ската
    }

    /**
     * Example: maker "abc" with model "abc M1" gives "Abc M1"; with model "M1" it gives "Abc M1"
     * by joining the capitalized maker and the model.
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
     * Null or empty gives ""; otherwise only the first character is raised to upper case and the
     * rest is left as it is.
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
     * Largest x and y over every vertex of every roof, in metres; both start at -1, so with no
     * vertices the result is {-1, -1}.
     */
    private float[] findRoofsXYmax() {
        float maxx = -1;
        float maxy = -1;
        int MatrixLength = CacheData.roofsGeometriesInMetersForReportDrawings.size();
        int t, m;
        for (t = 0; t < MatrixLength; t++)
            for (m = 0; m < CacheData.roofsGeometriesInMetersForReportDrawings.get(t).size(); m++) {
                float currentx = CacheData.roofsGeometriesInMetersForReportDrawings.get(t).get(m).x;
                float currenty = CacheData.roofsGeometriesInMetersForReportDrawings.get(t).get(m).y;
                if (currentx > maxx)
                    maxx = currentx;
                if (currenty > maxy)
                    maxy = currenty;
            }

        float[] findroofsxymax = new float[2];
        findroofsxymax[0] = maxx;
        findroofsxymax[1] = maxy;

        return findroofsxymax;
    }

    /**
     * Fits the plan into width by height with one scale for both axes. Example: a 20 by 10 m plan
     * in a 100 by 100 box has ratio 2 above 1, so both factors come to 100 / 20 = 5 px per metre,
     * giving 100 by 50 px. Scaling starts at the origin, not at the smallest coordinates.
     */
    private void createRoofsPaths(float width, float height) {
        float reqRatio = width / height;
        float[] roofsMaxXY = findRoofsXYmax(); //находим максимальные x и y по координатам скатов
        float roofsRatio = roofsMaxXY[0] / roofsMaxXY[1];

        float x, y;
        PointF point;

        //Вписываем план в заданную область с сохранением пропорций

        if (roofsRatio > reqRatio) //план шире области - вписываем по ширине
        {
            for (int t = 0; t < CacheData.roofsGeometriesInMetersForReportDrawings.size(); t++)
                for (int m = 0; m < CacheData.roofsGeometriesInMetersForReportDrawings.get(t).size(); m++) {
                    x = CacheData.roofsGeometriesInMetersForReportDrawings.get(t).get(m).x * width / roofsMaxXY[0];
                    // This y factor reduces to width / maxX, the same as the x factor, so
                    // proportions are kept.
                    y = CacheData.roofsGeometriesInMetersForReportDrawings.get(t).get(m).y * height * reqRatio / (roofsMaxXY[1]*roofsRatio);
                    // Flips y so north, larger y, is drawn toward the top; the 50-pixel-high plan
                    // of the example fills the lower half of the box.
                    y = height - y; //ось Y на канве направлена вниз
                    point = new PointF(x, y);
                    // roofsPolygons must already hold an empty list per roof; plotRoofSurfaces
                    // creates them just before calling this.
                    roofsPolygons.get(t).add(point);
                }
        } else //иначе вписываем по высоте
        {
            for (int t = 0; t < CacheData.roofsGeometriesInMetersForReportDrawings.size(); t++)
                for (int m = 0; m < CacheData.roofsGeometriesInMetersForReportDrawings.get(t).size(); m++) {
                    // Here the x factor reduces to height / maxY, matching the y factor.
                    x = CacheData.roofsGeometriesInMetersForReportDrawings.get(t).get(m).x * width * roofsRatio / (roofsMaxXY[0] * reqRatio);
                    y = CacheData.roofsGeometriesInMetersForReportDrawings.get(t).get(m).y * height / (roofsMaxXY[1]);
                    y = height - y;
                    point = new PointF(x, y);
                    roofsPolygons.get(t).add(point);
                }

        }
    }

    /**
     * Closes the outline by returning to the first vertex; the list must not be empty.
     */
    private Path createRoofPath(List<PointF> OneRoof) {
        Path planePath = new Path();

        planePath.moveTo(OneRoof.get(0).x, OneRoof.get(0).y); //устанавливаем начало координат
        for (int t = 1; t < OneRoof.size(); t++)
            planePath.lineTo(OneRoof.get(t).x, OneRoof.get(t).y); //рисуем план
        planePath.lineTo(OneRoof.get(0).x, OneRoof.get(0).y); //замыкаем контур
        return planePath;
    }


    /**
     * Lets callers read the current roof index, the one setRoofToPlot last set or the constructor
     * default.
     */
    protected int whichRoofIsShown(){
        return plotRoof;
    }


    /**
     * Rebuilds the polygons on every call so they follow the current geometry, then draws them
     * with the given offsets. Fills come first and outlines last, so every border stays visible
     * over the fills.
     */
    private void plotRoofSurfaces(Canvas canvas, float width, float height, int RoofNumberToBeShown, float kludgeWidth, float kludgeHeight) {
        //Создаём пустой список контуров для каждого ската
        roofsPolygons.clear();
        int i = 0;
        for (i = 0; i < CacheData.roofsGeometriesInMetersForReportDrawings.size(); i++) {
            List<PointF> onePlan = new ArrayList<PointF>();
            roofsPolygons.add(onePlan);
        }
        //заполняем контуры координатами скатов на канве
        createRoofsPaths(width, height);
        canvas.save(); //запомним текущую точку координат
        canvas.translate(kludgeWidth, kludgeHeight);

        // An index equal to the number of roofs, one past the last polygon, fills every roof; any
        // smaller index fills only that roof.
        if (RoofNumberToBeShown == this.roofsPolygons.size()) //закрашиваем все скаты
        {
            for (i = 0; i < this.roofsPolygons.size(); i++) {
                Path planePath = createRoofPath(this.roofsPolygons.get(i));
                canvas.drawPath(planePath, this.ActiveRoofPaint);
            }
            for (i = 0; i < this.roofsPolygons.size(); i++) {
                Path planePath = createRoofPath(this.roofsPolygons.get(i));
                canvas.drawPath(planePath, this.InactiveRoofPaint);
            }
        } else //иначе закрашиваем только выбранный скат
        {
            Path planePath = createRoofPath(this.roofsPolygons.get(RoofNumberToBeShown));
            canvas.drawPath(planePath, this.ActiveRoofPaint);
            for (i = 0; i < this.roofsPolygons.size(); i++) {
                Path planePath2 = createRoofPath(this.roofsPolygons.get(i));
                canvas.drawPath(planePath2, this.InactiveRoofPaint);
            }
        }
        canvas.restore();
    }




}
