package com.pelrabex;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.GregorianCalendar;

/**
 * This activity saves the scanned horizon line vectors to the database
 * under the name the user enters, together with:
 *  current latitude
 *  current longitude
 * 	timestamp
 * and the x, y, z values of every horizon point.
 */
public class SaveHorizonVectors extends Activity {

    //
    // Variables for interacting with the database
    //
    private HorizonsDatabaseAdapter dbAdapter;
    private int noOfHorizonPoints= 0;
    private GlobalState CacheData;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CacheData = (GlobalState) getApplication();
        setContentView(R.layout.activity_save_horizon);
        dbAdapter = new HorizonsDatabaseAdapter(this);
        // Opened here and closed in onDestroy.
        dbAdapter.open();
        // The point count is read once from the first scanned list, which must not be empty.
        // Points added later are not saved.
        noOfHorizonPoints = CacheData.scannedHorizonVectors.get(0).size();

        // Get reference for the button from its ID
        Button newSaveButton = (Button) findViewById(R.id.saveHorizonSaveButton);
        // Register the onClick listener for the save button 
        newSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Call saveCurrentHorizon function that will place the current 
                // horizon into the database 
                saveCurrentHorizon();
            }
        });
    }
	
    /*
     * readHorizon: parses the horizon id shown in the text view
     */
    private void readHorizon() {	
        TextView et = (TextView) findViewById(R.id.saveHorizonTextView);
        String text = (String) et.getText();
        // Throws NumberFormatException if the shown text is not a whole number.
        long replyID = Long.parseLong(text); 
	
    }

    /*
     * saveCurrentHorizon: inserts the horizon's name, location and date together with
     * its 3D space vectors through the "dbAdapter", then stores the new horizon in the
     * global state and shows its id
     */
    private void saveCurrentHorizon() {

        Double latitude = CacheData.latitude;
        Double longitude = CacheData.longitude;
        // Milliseconds since the epoch. The same value goes into the database row and the global
        // state.
        GregorianCalendar gcalendar = new GregorianCalendar();
        long timeonmillis = gcalendar.getTimeInMillis();

        ContentValues initialValues = new ContentValues();
	 
        EditText hName = (EditText)findViewById(R.id.saveHorizonNameEditText);

        String name = hName.getText().toString();
        initialValues.put("horizon_name",name);
	
        initialValues.put("horizon_latidute", latitude);
        initialValues.put("horizon_longitude", longitude);
        initialValues.put("date", timeonmillis);


        // One entry per horizon point, kept in scan order.
        ContentValues [] vectorValues = new ContentValues[noOfHorizonPoints];
        for (int i = 0; i < noOfHorizonPoints; i++) {
            ContentValues v1 = new ContentValues();
            v1.put("x", CacheData.scannedHorizonVectors.get(0).get(i).x);
            v1.put("y", CacheData.scannedHorizonVectors.get(0).get(i).y);
            v1.put("z", CacheData.scannedHorizonVectors.get(0).get(i).z);
            vectorValues[i] = v1;
        }

        //the return value is the id of the inserted horizon
        long horizonID = dbAdapter.insert(initialValues, vectorValues);

	
        // Updated only after the insert, so the global state describes the horizon just saved.
        CacheData.horizonName = name;
        CacheData.horizonId = horizonID;
        CacheData.horizonCreationDate = timeonmillis;


        TextView et = (TextView) findViewById(R.id.saveHorizonTextView);
        String hID = Long.toString(horizonID);
        // Shows the new id, which readHorizon parses back.
        et.setText(hID);
	
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // remove the link with the database:
        dbAdapter.close();
    }


}
