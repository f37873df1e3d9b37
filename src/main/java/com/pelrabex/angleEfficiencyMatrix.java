package com.pelrabex;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A class that keeps energyvalues for each altitude/azimuth angle 
 * for each month and for a period (the months between start and stop date).
 * It keeps also number of collections so that when actual month is
 * accumulated numbers can be done for mean power.
 * Altitude and azimuth are stored in steps of 10 degrees:
 * 19 altitude steps and 36 azimuth steps.
 */

class angleEfficiencyMatrix{

    private int numberOfSummedDaysForPeriod;
    /**
     * These fields double as loop counters in several methods, so any call that loops overwrites
     * them.
     */
    private int altitudeIndex, azimuthIndex,monthIndex;
    /**
     * Double.MAX_VALUE marks a position that has not been set, and clear() restores it.
     */
    private double latitude = Double.MAX_VALUE; 
    private double longitude = Double.MAX_VALUE;
    // start and stoptimes defines the period for proper sum of energyarray
    private CheckTimeZone startdate , stopdate;

    // including the original vecotrs (if changing by copy)
    private List<vector3D> horizonCects = new ArrayList<vector3D>();
    
    // includeing the line parameters only in a small space
    double[] abcd;
    private HorizonSmallGLUT horizon; 
    
    //including the raw energy matrix for the whole period
    private float[][] angleEnergyPeriod;
    private float[] maxEnergyAnglePeriod;
    
    // - and for each month in 12 months
    private float[][][] angleEnergyMonths;
    private float[][] maxEnergyAngleMonths;
    
    // to keep number of measurements for mean value
    private int[] numberOfSummedDaysForMonths;
 
    // builds the horizon from the given vectors; the vectors are kept for copy()
    angleEfficiencyMatrix( CheckTimeZone startdate, CheckTimeZone stopdate,
                            double latitude, double longitude, List<vector3D> cects,
                            double [] abcd          ) 
    {
        this.abcd = abcd;
        horizon = new HorizonSmallGLUT( 3.0f, this.abcd ); 
        this.numberOfSummedDaysForMonths = new int [12];
        this.angleEnergyPeriod  = new float[19][36];
        this.angleEnergyMonths  = new float[12][19][36];
        
        // The layout is {altitude in degrees, azimuth in degrees, energy}.
        this.maxEnergyAnglePeriod  = new float[3];
        this.maxEnergyAngleMonths  = new float[12][3];
        
        // Clearing must follow the allocations above, because it writes into those arrays.
        clearEfficiencyMatrixPeriod();
        clearEfficiencyMatrixMonths();
        
        this.startdate = startdate;
        this.stopdate  = stopdate;       
        this.latitude = latitude;
        this.longitude = longitude;       
         
        this.horizonCects.clear();
        this.horizonCects.addAll( cects );
        createHorizonFromVectors( cects );
    }
    
    void copy( angleEfficiencyMatrix efficiencyMatrix ){
        this.abcd = efficiencyMatrix.abcd;
        // The matrices are copied down to their rows, so the copy owns its energy data.
        this.angleEnergyMonths  = efficiencyMatrix.angleEnergyMonths.clone();
        for ( int m=0; m< this.angleEnergyMonths.length; m++ ) {
            this.angleEnergyMonths[m] = efficiencyMatrix.angleEnergyMonths[m].clone();
            for ( int a=0; a< this.angleEnergyMonths[m].length; a++ )
                this.angleEnergyMonths[m][a] = efficiencyMatrix.angleEnergyMonths[m][a].clone();
        }
        this.numberOfSummedDaysForMonths  = efficiencyMatrix.numberOfSummedDaysForMonths.clone();
        this.maxEnergyAngleMonths = efficiencyMatrix.maxEnergyAngleMonths.clone();
        for ( int m=0; m< this.maxEnergyAngleMonths.length; m++ )
            this.maxEnergyAngleMonths[m] = efficiencyMatrix.maxEnergyAngleMonths[m].clone();
        this.angleEnergyPeriod  = efficiencyMatrix.angleEnergyPeriod.clone();
        for ( int a=0; a< this.angleEnergyPeriod.length; a++ )
            this.angleEnergyPeriod[a] = efficiencyMatrix.angleEnergyPeriod[a].clone();
        this.maxEnergyAnglePeriod  = efficiencyMatrix.maxEnergyAnglePeriod.clone();
        this.startdate = efficiencyMatrix.startdate;
        this.stopdate = efficiencyMatrix.stopdate;
        this.latitude = efficiencyMatrix.latitude;
        this.longitude = efficiencyMatrix.longitude;
         
        this.horizonCects.clear();
        this.horizonCects.addAll(efficiencyMatrix.horizonCects); 
        // The horizon is recreated here from the copied plane parameters and vectors.
        horizon = new HorizonSmallGLUT( 3.0f, this.abcd );
        createHorizonFromVectors( this.horizonCects );
    }
    
    // add each vector as a point to the horizon
        private void createHorizonFromVectors( List<vector3D> cects ) {
            for ( int i=0; i< cects.size(); i++  ) { 
                horizon.add_one_point(cects.get(i).toFloatArray(), true);
            }
        }
 
    // Increment number of sumated days for a specific month
    void incremetDaysSummed( CheckTimeZone actualDate ){
        // getMonth() is 1-based and is mapped to indices 0..11.
        int index = actualDate.getMonth()-1;
        numberOfSummedDaysForMonths[index]++;
        monthIndex = 0;
    }
    
    
    // add energy to the array based on altitude and azimuth angle
    void addEnergyAtAngle ( float altitude, 
                            float azimuth, 
                            float energy,
                            CheckTimeZone actualDate ) 
    {
        // Indices are degrees divided by 10 and rounded half up, so 44 gives 4 and 45 gives 5. The
        // altitude must round into 0..18 and the azimuth into 0..35, which means azimuths of 355
        // or more fall outside the 36 steps.
        altitudeIndex = Math.round ( altitude / 10.0f );
        azimuthIndex = Math.round ( azimuth / 10.0f );
        int indexMonth = actualDate.getMonth()-1;
        angleEnergyMonths[indexMonth][altitudeIndex][azimuthIndex] += energy;
        altitudeIndex = 0;
        azimuthIndex= 0;
        monthIndex=0;
    }
    
    // for each month - sets the max energy vector and puts it into an array
    void putMaxEnergyAtAngleMonths () {           
        for ( int x=0; x< 12; x++ ) {
            float alt=0;
            float azi=0;
            float maxEnergy = 0;
            // The strict less-than keeps the first cell reaching the maximum. A month with no
            // positive energy reports 0, 0, 0.
            for ( int i=0; i< 19; i++  ) { 
                for ( int j=0; j< 36; j++  ) {
                    if ( maxEnergy < angleEnergyMonths[x][i][j] ) {
                        maxEnergy = angleEnergyMonths[x][i][j];
                        alt = ( 10.0f * i );
                        azi = ( 10.0f * j );
                    }
                }
            }
            maxEnergyAngleMonths[x][0]=alt;
            maxEnergyAngleMonths[x][1]=azi;
            maxEnergyAngleMonths[x][2]=maxEnergy;
        }
    }
    
    // per period sum and store max energy vector...
        void putMaxEnergyAtAnglePeriod () {           
            float alt=0;
            float azi=0;
            float maxEnergy = 0;
            for ( int i=0; i< 19; i++  ) { 
                for ( int j=0; j< 36; j++  ) {
                    if ( maxEnergy < angleEnergyPeriod[i][j] ) {
                        maxEnergy = angleEnergyPeriod[i][j];
                        alt = ( 10.0f * i );
                        azi = ( 10.0f * j );
                    }
                }
            }
            maxEnergyAnglePeriod[0]=alt;
            maxEnergyAnglePeriod[1]=azi;
            maxEnergyAnglePeriod[2]=maxEnergy;
        }
        
    // this is now set to period
    void clearEfficiencyMatrixPeriod() {
        for ( altitudeIndex=0; altitudeIndex< 19; altitudeIndex++ ) {
            for ( azimuthIndex=0; azimuthIndex< 36; azimuthIndex++ )
                angleEnergyPeriod[altitudeIndex][azimuthIndex] = 0;
        }
        for ( altitudeIndex=0; altitudeIndex< 3; altitudeIndex++ ) {
            maxEnergyAnglePeriod[altitudeIndex] = 0;       
        }
        numberOfSummedDaysForPeriod = 0;
    }

    // this is now any series of months
    void clearEfficiencyMatrixMonths() {
        for  ( monthIndex=0;  monthIndex< 12; monthIndex++ ){
            for ( altitudeIndex=0; altitudeIndex< 19; altitudeIndex++ ) {
                for ( azimuthIndex=0; azimuthIndex< 36; azimuthIndex++ )
                    angleEnergyMonths[monthIndex][altitudeIndex][azimuthIndex] = 0;
            }
            for ( altitudeIndex=0; altitudeIndex< 3; altitudeIndex++ ) {
                maxEnergyAngleMonths[monthIndex][altitudeIndex] = 0;
            }
            numberOfSummedDaysForMonths[monthIndex]=0;
        }
        altitudeIndex=0; azimuthIndex=0;monthIndex=0;
    } 
    
    //-------------------------------------------------------------
    //----------------- getMethods  -------------------------------
    //-------------------------------------------------------------
     
    public HorizonSmallGLUT getHorizon() {
        return horizon;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
    
   CheckTimeZone getStartTime( ){

        // A new object is returned so callers cannot change the stored start date.
        return new CheckTimeZone( startdate.getYear(), startdate.getMonth(), startdate.getDay(), startdate.getTimeDec() );
    }
    CheckTimeZone getStopTime( ){

        return new CheckTimeZone( stopdate.getYear(), stopdate.getMonth(), stopdate.getDay(), stopdate.getTimeDec() );
    } 
    
    // sums the monthly matrices between start and stop date into the period matrix
    private void sumMonthToAngleEnergyPeriod( ) {         
        numberOfSummedDaysForPeriod  = 0;
        // Clearing the period before summing makes repeated calls give the same result instead of
        // accumulating.
        clearEfficiencyMatrixPeriod();
        
        // The walk starts on the 15th of the start month. A month is summed only while the stop
        // date lies after that mid-month date, so if the stop date is not after it, the period
        // stays empty with a maximum of 0.
        CheckTimeZone actual_date = new CheckTimeZone(  startdate.getYear(), 
                                                        startdate.getMonth(), 
                                                        15, 
                                                        startdate.getTimeDec() );
        while( stopdate.isAfter( actual_date ) ) {
            monthIndex = actual_date.getMonth()-1; 
            for ( altitudeIndex=0; altitudeIndex< 19; altitudeIndex++ ) {
                for ( azimuthIndex=0; azimuthIndex< 36; azimuthIndex++ )
                    angleEnergyPeriod[altitudeIndex][azimuthIndex] += angleEnergyMonths[monthIndex][altitudeIndex][azimuthIndex];
            }
            numberOfSummedDaysForPeriod += numberOfSummedDaysForMonths[monthIndex];     
            // The loop relies on roll(Calendar.MONTH, 1) moving actual_date later each pass, or it never ends.
            // A period longer than 12 months adds the same month matrix more than once.
            actual_date.roll( Calendar.MONTH, 1 );
        }
        putMaxEnergyAtAnglePeriod();
    }
    
    private void sumDays(){
        numberOfSummedDaysForPeriod  = 0;
        CheckTimeZone actual_date = new CheckTimeZone(  startdate.getYear(), 
                                                        startdate.getMonth(), 
                                                        15, 
                                                        startdate.getTimeDec() );
        while( stopdate.isAfter( actual_date ) ) {
            monthIndex = actual_date.getMonth()-1; 
            numberOfSummedDaysForPeriod += numberOfSummedDaysForMonths[monthIndex]; 
            actual_date.roll( Calendar.MONTH, 1 );                    
        }
    }
    
    //* get the accumulated getAngleEnergyPeriod() to this..
    float [][]  getAngleEnergyPeriod(){
        // making the actual sumation
        sumMonthToAngleEnergyPeriod( );
        float [][] getAngleEnergyPeriod = new float [19][36];
        // The clone replaces the new array, and its rows are the internal period rows, which the
        // next summation overwrites.
        getAngleEnergyPeriod =  angleEnergyPeriod.clone(); 
        return getAngleEnergyPeriod;
    }
    
    float [][]  getAngleEnergyMonth( int index ){
        // The internal array is returned, so writes by the caller change this object.
        return angleEnergyMonths[index]; 
    }
      
    float getMaxEnergyPeriod(){    
        return maxEnergyAnglePeriod[2];
    }
    
    float getAveragedMaxEnergyPeriod(){
        sumDays();
        // Only the day count is recomputed here, so the maximum comes from the last
        // getAngleEnergyPeriod() call. With zero days the float division yields NaN or Infinity
        // rather than throwing.
        return (float) maxEnergyAnglePeriod[2]/(float) numberOfSummedDaysForPeriod * 0.01f;
    }
    
    public float getMaxEnergyMonth( int i ){
        return maxEnergyAngleMonths[i][2];       
    }   
       
    float getAveragedMaxEnergyMoth( int i ){  
        // With zero summed days this returns NaN or Infinity. The stored maximum is only current
        // after reportMaxEmonths().
        return (float) maxEnergyAngleMonths[i][2]/(float) numberOfSummedDaysForMonths[i] * 0.01f;
    }
    
    float [] getMaxEnergyVectorMonth( int i ){ 
        return maxEnergyAngleMonths[i];
    } 
    
    public float [] getMaxPeriodEnergyVector( ){
        return maxEnergyAnglePeriod;
    }
    //-------------------------------------------------------------
    //----------------- end getMethods  ---------------------------
    //-------------------------------------------------------------
    
    //-------------------------------------------------------------
    //----------------- setMethods  -------------------------------
    //-------------------------------------------------------------
    
    public void clear() {
        
        // Fresh arrays are allocated, so arrays handed out earlier by getters or shared through
        // copy() no longer see this object's changes.
        if ( angleEnergyPeriod != null ){
            angleEnergyPeriod = null;
            angleEnergyPeriod = new float[19][36];
        }
        if ( maxEnergyAnglePeriod != null ){
            maxEnergyAnglePeriod = null;
            maxEnergyAnglePeriod = new float[3];
        }
        clearEfficiencyMatrixPeriod();
        if ( angleEnergyMonths != null ){
            angleEnergyMonths = null;
            angleEnergyMonths = new float[12][19][36];
        }
        if ( maxEnergyAngleMonths != null ){
            maxEnergyAngleMonths = null;
            maxEnergyAngleMonths = new float[12][3];
        }    
        clearEfficiencyMatrixMonths();
        startdate = null;
        stopdate = null;
        latitude = Double.MAX_VALUE;
        longitude = Double.MAX_VALUE;
    }
    
    void setStartDates( CheckTimeZone start ){
        this.startdate = start; 
    }

    void setStopDates( CheckTimeZone stop ){
       this.stopdate = stop; 
    }
    
    //-------------------------------------------------------------
    //----------------- end setMethods  ---------------------------
    //-------------------------------------------------------------
    
    //--------------------------------------------------------------
    //----------------- misc and debug methods  --------------------
    //--------------------------------------------------------------
    
    /**
     * Computes the max energy vector for each month.
     */
    public void reportMaxEmonths() {
        // Must run before the monthly maximum getters, which only read the stored values.
        putMaxEnergyAtAngleMonths();    
    }
    
    int getNumberOfDaysForMonth( int i){
        return numberOfSummedDaysForMonths[i];
    }
    
    int getNumberOfDaysForPeriod( ){
        return numberOfSummedDaysForPeriod;
    }
    
    String getABCDString( ){ 
        // abcd must hold at least four entries.
        return "[" + abcd[0] + "," + abcd[1] + "," + abcd[2] + "," + abcd[3] + "]";
    }
    
}
