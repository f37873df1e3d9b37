package com.pelrabex;

/**
 * Computes the sun's position for one date, a local standard time, a time zone offset in hours,
 * and a latitude and longitude in degrees. logSunEphem must run before logSunpos, because
 * logSunpos reads hour_angle and decl.
 */
class Sunpos {

    private final double MY_PI = Math.PI; /* declaring value of PI */

    private int year;	/* holds 4-digit year value - yyyy */
    private int month;	/* holds month value - 1-12 */
    private int day;		/* holds day of month value - 1-29/30/31 */
    /* Values for Std Time, Time Zone, Latitude & Longitude */
    private double local_std_time_dec;
    private double time_zone_dec;
    private double std_lat_dec;
    private double std_long_dec;

    private double julian_day_dec;
    private double ut_dec;
    private double daysSinceEpoch;	/* Julian day minus 2451545 (on Greenwich, 2000, */
    //  January 1.5 UT) */
    /* Ecliptic coordinates = celestial coordinates of Sun for eye of earth */
    private double eclipticLongitude;	/* Ecliptic longitude of sun (L in VSOP87) */
    private double meanAnomaly;    /* mean anomaly of sun (M in VSOP87) */
    private double sun_semi_diam;
    private double sun_dist_au;

    private double obliquity;         /* ecliptic equatorial plane obliquity */

    private double rightAscension;  /* right ascension of sun */
    private double decl;     /* declination of sun */
    private double equation_time; /* correction for fictional mean solar time */
    /* to make a correct in sky true solar time */
    private double hour_angle;	/* angular distance between sun and meridian */

    private double azimuth;          /* actual azimuth/zenith coordinates */
    private double zenith_calc;

    private final double deg2rad = Math.PI/180;
    private final double rad2deg = 180/Math.PI;


    Sunpos(int y, int m, int d, double std_time, double time_zone, double lat, double lon) {

        year = y;
        month = m;
        day = d;
        local_std_time_dec = std_time;
        time_zone_dec = time_zone;
        std_lat_dec = lat;
        std_long_dec = lon;

    }
    /***************************************************************************
     * method used to find Sun's ecliptic/equatorial coordinates
     */

    private void sunephem() {

        long a;
        long b;

        // Outside 1950 to 2050 nothing is computed, and every derived field keeps its previous
        // value (zero on a new object).
        if ((year < 1950) || (year > 2050))
            return;

        /* convert to Universal Time by subtracting
                TimeZone.
                ut_dec is a decimal number */

        ut_dec =
                (local_std_time_dec - time_zone_dec);

        if ((year <= 1582) && (month <= 10) && ((((double) day) +
                (ut_dec/24)) < 15)) {
            return;
        }
        else {
            a = year;
            b = month;
            // January and February count as months 13 and 14 of the previous year, so a leap day
            // falls at the end of the counted year.
            if (b <= 2) {
                a--;
                b += 12;
            }

            /* calculate julian day */
            julian_day_dec = (long) (365.25*(a)) + (long) (30.6001 * (b+1)) + ((a/400)-(a/100)) + 1720996.5 + day + ut_dec/24;
            // Example: 2000-01-01 at 12:00 UT gives a=1999 and b=13, so 730134 + 428 - 15 +
            // 1720996.5 + 1 + 0.5 = 2451545.0, and daysSinceEpoch is 0.
            daysSinceEpoch = julian_day_dec - 2451545;
            /* number of days from J2000.0 */

            eclipticLongitude = 280.46 + 0.9856474 * daysSinceEpoch;
            /* Ecliptic longitude of sun (L in VSOP87) */
            meanAnomaly = 357.528 +0.9856003 * daysSinceEpoch;
            /* mean anomaly of sun (M in VSOP87) */

            obliquity = 23.439 - 0.0000004*daysSinceEpoch;
            eclipticLongitude = zero360range(eclipticLongitude);
            meanAnomaly = zero360range(meanAnomaly);

            /* ecliptic longitude of sun for a data set (L in
                   VSOP87) in el coordinates */

            lambda = eclipticLongitude + 1.915 *
                    Math.sin(meanAnomaly * deg2rad) +
                    0.020 * Math.sin(2*meanAnomaly * deg2rad);

            lambda = zero360range(lambda);

            // atan only returns -90 to 90 degrees, so the quadrant is lost here and restored
            // below.
            rightAscension = Math.atan(Math.cos(obliquity*deg2rad) *
                    (Math.tan(lambda * deg2rad)))*rad2deg;
            rightAscension = zero360range(rightAscension);

            /* right ascension of sun in degrees east
                   of vernal equinox */
            decl = Math.asin(Math.sin(obliquity *deg2rad) * Math.sin(lambda*deg2rad))*rad2deg;

            // Moves rightAscension into the same 90-degree quadrant as lambda. For lambda 100 the
            // value is about 280.9 after normalising, then 280.9 + 90 - 270 = 100.9.
            rightAscension += 90*((int)(lambda/90))-90* ((int)(rightAscension/90));

            equation_time = (eclipticLongitude - rightAscension);
            equation_time = zero360range(equation_time);
            // Adds 15 degrees per hour of UT. At 12:00 UT on longitude 0 this is 180 - 180 = 0,
            // plus the equation of time.
            hour_angle = (ut_dec * 15) +
                    std_long_dec + equation_time - 180;
            sun_dist_au = 1.00014 - 0.01671*Math.cos(meanAnomaly*deg2rad)
                    - 0.00014*Math.cos(2*meanAnomaly*deg2rad);
            // 0.267 is the semi-diameter in degrees at 1 AU.
            sun_semi_diam = 0.267 / sun_dist_au;
            hour_angle = zero360range(hour_angle);
            return;
        }
    }
    /***************************************************************************
     * log solar eph
     */
    private double lambda;

    void logSunEphem() {

        sunephem();
    }

    /**********************************************************************
     * Calculate apparent zenith and azimuth angles from hour_angle,
     *    decl and lat
     */
    private void sunazzd() {

        double val = 0;
        double denom;

        // These shared fields are turned into radians in place and back into degrees at the end. A
        // return added in between would leave them in radians.
        hour_angle *= deg2rad;
        decl *= deg2rad;
        std_lat_dec *= deg2rad;

        val = -1 * Math.sin(hour_angle);

        denom = (Math.tan(decl) * Math.cos(std_lat_dec) -
                Math.sin(std_lat_dec) * Math.cos(hour_angle));

        // When denom is exactly zero, azimuth is 90 or 270 degrees by the sign of val, and 0 when
        // both are zero.
        if (denom==0) {
            if (val>0)
                azimuth=MY_PI/2.0;
            else
            if (val<0)
                azimuth=3.0*MY_PI/2.0;
            else
            if (val==0)
                azimuth=0;
        }
        else {
            azimuth = Math.atan2(-1 * Math.sin(hour_angle), (Math.tan(decl) *
                    Math.cos(std_lat_dec) -
                    Math.sin(std_lat_dec) *
                            Math.cos(hour_angle)));
            // atan2 gives (-pi, pi], so negative results are shifted into [0, 2pi).
            if (azimuth < 0)
                azimuth += 2*MY_PI;
        }
        val = (Math.sin(std_lat_dec) * Math.sin(decl) +
                Math.cos(std_lat_dec) * Math.cos(decl) *
                        Math.cos(hour_angle));

        zenith_calc = (Math.acos(val));

        azimuth *= rad2deg;
        zenith_calc *= rad2deg;
        hour_angle *= rad2deg;
        decl *= rad2deg;
        std_lat_dec *= rad2deg;
    }
    /*****************************************************************************
     * method used to calculate sun's current position
     */
    void logSunpos() {

        sunazzd();
    }

    /**
     * The fields hold degrees after sunazzd, but these getters return radians.
     */
    double getZenith(){
        return zenith_calc*deg2rad;
    }
    double getAzimuth(){
        return azimuth*deg2rad;
    }

    /**
     * Maps an angle into [0, 360): -30 gives 330 and 370 gives 10. An exact negative multiple such
     * as -360 gives 360, not 0.
     */
    private double zero360range(double angle) {

        long l;
        l = (long) (angle / 360);
        angle -= ((angle < 0 ) ? l-1 : l) * 360;
        return(angle);
    }
}
