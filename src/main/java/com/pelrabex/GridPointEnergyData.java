/*
 * Collects sampled power intervals for one grid point, month by month, and turns them into energy
 * totals. addPowerTiming appends an interval with its direct and diffuse values to one of twelve
 * month lists. createDailyEnergy integrates each list into slots 0 to 11 of a total array and a
 * diffuse array, and createDailyAveragePeriodEnergy calls it and then writes the average over a
 * span of months into slot 12. The energy getters only return current values after one of those
 * create methods has run; the curve, string and short getters read the samples directly.
 */
package com.pelrabex;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class GridPointEnergyData {

    /**
     * Slots 0 to 11 hold months, slot 12 the period average.
     */
    private float[] dailyMonthEnergy; //month index
    private float[] dailyMonthEnergyDiffuse;//month index
    private List<List<onePointData>> monthsPowerTimingData;//month index . 12 arrays
    GridPointEnergyData()
    {
        dailyMonthEnergy = new float[13];
        monthsPowerTimingData = new ArrayList<>();
        dailyMonthEnergyDiffuse = new float[13];
        for (int i=0; i<12; i++)
        {
            monthsPowerTimingData.add(new ArrayList<onePointData>());
        }
    }
    /**
     * month is 0-based; a value outside 0 to 11 throws IndexOutOfBoundsException from the list
     * lookup.
     */
    void addPowerTiming(float ti, float tf, float idir, float idiff, int month)
    {
        onePointData addOnePointData = new onePointData(ti,tf,idir,idiff);
        monthsPowerTimingData.get(month).add(addOnePointData);
    }
    /**
     * Each sample adds (tf - ti) times (idir + idiff) to its month; e.g. ti 10, tf 10.5, idir 400,
     * idiff 100 adds 0.5 × 500 = 250 to the total and 50 to the diffuse sum. A month with no
     * samples gets 0.
     */
    void createDailyEnergy()
    {
        float energyXmonth;
        float energyDiffuse;
        for (int i=0; i<12; i++)
        {
            energyXmonth = 0;
            energyDiffuse = 0;
            for (int j=0; j < monthsPowerTimingData.get(i).size(); j++)
            {
                float dt = monthsPowerTimingData.get(i).get(j).tf - monthsPowerTimingData.get(i).get(j).ti;
                energyXmonth += dt * (monthsPowerTimingData.get(i).get(j).idir + monthsPowerTimingData.get(i).get(j).idiff);
                energyDiffuse += dt * monthsPowerTimingData.get(i).get(j).idiff;
            }
            dailyMonthEnergy[i] = energyXmonth;
            dailyMonthEnergyDiffuse[i] = energyDiffuse;
        }
    }
    void createDailyAveragePeriodEnergy(CheckTimeZone startPeriod, CheckTimeZone stopPeriod)
    {
        // A new object built from startPeriod's fields, so rolling it leaves the caller's object
        // unchanged.
        CheckTimeZone days = new CheckTimeZone(startPeriod.getYear(),startPeriod.getMonth(),startPeriod.getDay(),startPeriod.getTimeDec());
        this.createDailyEnergy();
        dailyMonthEnergy[12] = 0;
        dailyMonthEnergyDiffuse[12] = 0;
        int howManyDays = 0;

        // getMonth is taken as 1-based, hence the -1. The do-while runs at least once, so the
        // divisor is never 0; howManyDays counts passes, one month each, e.g. three passes over
        // months 3, 4, 5 give slot 12 = (E[2] + E[3] + E[4]) / 3.
        do
        {
            dailyMonthEnergy[12] += dailyMonthEnergy[days.getMonth()-1];
            dailyMonthEnergyDiffuse[12] += dailyMonthEnergyDiffuse[days.getMonth()-1];
            howManyDays++;
            days.roll(Calendar.MONTH, 1);
        }
        while (stopPeriod.isAfter(days));
        dailyMonthEnergy[12] /= howManyDays;
        dailyMonthEnergyDiffuse[12] /= howManyDays;
    }

    float getEnergy(int month)
    {
        return dailyMonthEnergy[month];
    }
    float getEnergyDiffuse(int month)
    {
        return dailyMonthEnergyDiffuse[month];
    }
    /**
     * Returns a copy, so callers cannot change the stored totals.
     */
    float[] getDailyMonthsEnergies()
    {
        float[] out = new float[13];
        for (int i=0; i<13; i++ )
        {
            out[i] = dailyMonthEnergy[i];
        }
        return out;
    }
    float[] getDailyMonthEnergiesDiffuse()
    {
        float[] out = new float[13];
        for (int i=0; i<13; i++ )
        {
            out[i] = dailyMonthEnergyDiffuse[i];
        }
        return out;
    }
    float getPeriodEnergy()
    {
        return dailyMonthEnergy[12];
    }
    float getPeriodEnergyDiffuse()
    {
        return dailyMonthEnergyDiffuse[12];
    }
    /**
     * Each sample becomes one point at the interval midpoint with summed power: ti 10, tf 11, idir
     * 500, idiff 100 give (10.5, 600).
     */
    List<PointF> getDirectPlusDiffusePowerCurrveForMonth(int month)
    {
        List<PointF> out = new ArrayList<>();
        for (int j=0; j < monthsPowerTimingData.get(month).size(); j++)
        {
            float localTime = monthsPowerTimingData.get(month).get(j).tf + monthsPowerTimingData.get(month).get(j).ti;
            localTime /= 2.0f;
            float points = monthsPowerTimingData.get(month).get(j).idir + monthsPowerTimingData.get(month).get(j).idiff;
            out.add(new PointF(localTime,points));

        }
        return out;
    }
    List<PointF> getDiffusePowerCurrveForMonth(int month)
    {
        List<PointF> out = new ArrayList<>();
        for (int j=0; j < monthsPowerTimingData.get(month).size(); j++)
        {
            float localTime = monthsPowerTimingData.get(month).get(j).tf + monthsPowerTimingData.get(month).get(j).ti;
            localTime /= 2.0f;
            float points = monthsPowerTimingData.get(month).get(j).idiff;
            out.add(new PointF(localTime,points));
        }
        return out;
    }

    /**
     * Groups are joined with no separator between them, as in "{1.0,2.0,3.0,4.0}{...}".
     */
    String getMonPowerTimingString(int month)
    {
        String out = "";
        for (int j=0; j < monthsPowerTimingData.get(month).size(); j++)
        {
            out += "{" + monthsPowerTimingData.get(month).get(j).ti + ","
                    + monthsPowerTimingData.get(month).get(j).tf + ","
                    + monthsPowerTimingData.get(month).get(j).idir + ","
                    + monthsPowerTimingData.get(month).get(j).idiff + "}";
        }
        return out;
    }

    /**
     * Layout: marker -1, sample count, then four rounded shorts per sample: ti and tf times 1000,
     * idir and idiff times 10; e.g. ti 12.5 gives 12500. The cast keeps the low 16 bits, so a
     * scaled value above 32767 wraps: ti 33 gives 33000 − 65536 = −32536.
     */
    List<Short> getMonPowerTimingShorts(int month)
    {
        List<Short> monthShortsData = new ArrayList<>();
        monthShortsData.add((short)-1); //addFlag
        monthShortsData.add((short)monthsPowerTimingData.get(month).size());
        for (int j=0; j < monthsPowerTimingData.get(month).size(); j++)
        {
            short valI = 0;
            short valF = 0;
            short valIdir = 0;
            short valIdif = 0;
            valI = (short)Math.round(monthsPowerTimingData.get(month).get(j).ti * 1000);
            valF = (short)Math.round(monthsPowerTimingData.get(month).get(j).tf * 1000);
            valIdir = (short)Math.round(monthsPowerTimingData.get(month).get(j).idir * 10);
            valIdif = (short)Math.round(monthsPowerTimingData.get(month).get(j).idiff * 10);
            monthShortsData.add(valI);
            monthShortsData.add(valF);
            monthShortsData.add(valIdir);
            monthShortsData.add(valIdif);
        }
        return monthShortsData;
    }
    String getDailyMonthsEnergiesString(int month)
    {
        return Float.toString(dailyMonthEnergy[month]);
    }
    /**
     * Rounds to nearest before the cast; the same 16-bit wrap applies above 32767.
     */
    Short getDailyMonthsEnergiesShort(int month)
    {
        return (short)Math.round(dailyMonthEnergy[month]);
    }

    private class onePointData {
        private float ti; //timing inclusive
        private float tf; //timing
        private float idir; //direct beam
        private float idiff; //diffuse
        onePointData(float ti, float tf, float idir, float idiff)
        {
            this.ti = ti;
            this.tf = tf;
            this.idir = idir;
            this.idiff = idiff;
        }
    };
}
