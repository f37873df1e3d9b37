package com.pelrabex;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class BatteryOptimization extends FragmentActivity 
{
	private BatteryOptimizationGLsurface mGLSurface;
	GlobalState CacheData;

	
	private static RoofsView roofsView;
	public static vector3D pointingDeviceVector = new vector3D(); 

	private static IAM iam;
	
	private static List<vector3D> roofsVectors; 
	/**
	 * This starts at -2, not -1, so the first call to showRoofPicture always differs from any
	 * result. That forces an initial highlight update, even when no roof is faced.
	 */
	private static int weFaceRoofNumber = -2;
	private static float bestScalarProduct = -1;
	private static float potiningScalarProductRoofVector;
	
	private int howManyPanels = 10;

	private int selectedPaidActivityToStart = 0; // 1 - energy curves 2 - project (trail & screenshots)

	private CheckTimeZone start = new CheckTimeZone();
	

	/**
	 * Resumes the interpolation and the energy readings that showPanelTypeSelectionDialog pauses.
	 */
	public void closeConnectivityDialog()
	{
		mGLSurface.continueEnergyInterpolation();
		startEnergyReadings();
	}	
	

	//---------------------PV or THERMAL----------------------------------------
		
		 private String pvOrThermal = "";

			public void showPanelTypeSelectionDialog()
			{
				IAMDatabaseAdapter pdbAdapter = new IAMDatabaseAdapter(this);
				pdbAdapter.open();
				
				// Readings and interpolation are paused while the panel type is chosen.
				stopEnergyReadings();	
				mGLSurface.breakEnergyInterpolation();
				

				final Dialog dialog = new Dialog(BatteryOptimization.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.activity_battery_optimization_pv_or_thermal_selection_dialog);

				Button solarThermalButton = (Button) dialog.findViewById(R.id.battery_optimization_select_thermal_collector_button);
				Button PVPanelButton = (Button) dialog.findViewById(R.id.battery_optimization_select_pv_panel_button);
				TextView noPanelsDataTV = (TextView) dialog.findViewById(R.id.battery_optimization_no_panels_data_text_view);
				TextView wybierzTV = (TextView) dialog.findViewById(R.id.battery_optimization_thermal_or_pv_text_view);
				Button noPanelDataBut= (Button) dialog.findViewById(R.id.battery_optimization_pv_or_thermal_no_data_button);
			
				// jesli baza jest pusta - zmien dialog
				if(!pdbAdapter.notEmpty())
					{
					solarThermalButton.setVisibility(View.GONE);
					PVPanelButton.setVisibility(View.GONE);
					wybierzTV.setVisibility(View.GONE);
					
					noPanelsDataTV.setText(getResources().getString(R.string.download_panels_database));
					}
				
				// The adapter is only needed for the emptiness check, so it is closed before any
				// button is used.
				pdbAdapter.close();
				
				noPanelDataBut.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{	
							dialog.dismiss();
							getPanelsData();	
						}
					});
				
				solarThermalButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{	
						dialog.dismiss();
						pvOrThermal = "thr";
						showSelectPanelDialog();
						
						
					}
				});

				PVPanelButton.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						
						dialog.dismiss();
						pvOrThermal = "pve";
						showSelectPanelDialog();
						
					}
				});

				dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode,
																 KeyEvent keyEvent)
					{
						if (keyCode == KeyEvent.KEYCODE_BACK)
						{
							// Back closes the rotate-panel dialog as well as this one.
							closeRotatePanelDialog(true);
							dialog.dismiss();
						}
						return true;
					}
				});
				dialog.show();
			}


			
//--------------------------------------------LICZBA PANELI->OBLICZ---------------------------------------------------
		CalculateDailyEnergyCurves2 CDEC;
		CalculateAngleEfficiencyMatrixIAM2 CAEMIAM;
		public void showHowManyPanelsDialog()
			{


			if (CacheData.isAnyRoofDrawn) 
				{
				// The total is rebuilt from scratch, and the per-roof list is cleared, so its
				// indices line up with roofsAreas.
				howManyPanels = 0;
		
				if(CacheData.howManyModulesOnRoof.size() > 0)
					CacheData.howManyModulesOnRoof.clear();

				for(int i = 0; i < CacheData.roofsAreas.size(); i++)
					{
					// Whole modules per roof, rounded down. For example, 17.5 / 1.7 gives 10. A
					// roof smaller than one gross area gets 0.
					Integer howManyModulesOnRoof = Double.valueOf(Math.floor(CacheData.roofsAreas.get(i).doubleValue() / iam.getGrossArea())).intValue();
					howManyPanels += howManyModulesOnRoof;
					CacheData.howManyModulesOnRoof.add(howManyModulesOnRoof);
					}
			
					
			}

	
		final Dialog dialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.battery_optimization_how_many_modules_dialog);
		
		
		Button handlicz = (Button) dialog.findViewById(R.id.battery_optimization_decrement_modules_button); 
		Button hdodaj = (Button) dialog.findViewById(R.id.battery_optimization_increment_modules_button);
		TextView rodzajPlaszczyzny = (TextView) dialog.findViewById(R.id.battery_optimization_how_many_modules_text_view);
		
		if(CacheData.isAnyRoofDrawn)
			{
			handlicz.setVisibility(View.INVISIBLE);
			hdodaj.setVisibility(View.INVISIBLE);
			rodzajPlaszczyzny.setText(getResources().getString(R.string.roof_area_modules_area));
			}
	
		TextView jakieRodzajeTV = (TextView) dialog.findViewById(R.id.battery_optimization_modules_to_install_text_view);
		
		jakieRodzajeTV.setText(Integer.toString(howManyPanels) + getString(R.string.battery_optimization_modules));
		
		Button obliczBtn = (Button) dialog.findViewById(R.id.battery_optimization_how_many_modules_confirm_button); 

		jakieRodzajeTV.setText(Integer.toString(howManyPanels) + getString(R.string.battery_optimization_modules));

		
		handlicz.setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				// The manual count never goes below 1.
				if(howManyPanels > 1)
					{
					howManyPanels = howManyPanels - 1;
					CacheData.howManyModules = howManyPanels;
					
					// A manual count replaces the per-roof list with a single entry. The buttons
					// are hidden when roofs are drawn, so this only happens without roofs.
					CacheData.howManyModulesOnRoof.clear();
					CacheData.howManyModulesOnRoof.add(howManyPanels);
					
					jakieRodzajeTV.setText(Integer.toString(howManyPanels) + getString(R.string.battery_optimization_modules));
					}
				}
			});
	
		hdodaj.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
					{
						howManyPanels = howManyPanels + 1;
						CacheData.howManyModules = howManyPanels;
						CacheData.howManyModulesOnRoof.clear();
						CacheData.howManyModulesOnRoof.add(howManyPanels);
						
						jakieRodzajeTV.setText(Integer.toString(howManyPanels) + getString(R.string.battery_optimization_modules));
					}
			});
		
		obliczBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
					{	
					CacheData.howManyModules = howManyPanels;
					
					if(!CacheData.isAnyRoofDrawn)
						{
						CacheData.howManyModulesOnRoof.clear();
						CacheData.howManyModulesOnRoof.add(howManyPanels);
						}
					
					dialog.dismiss(); 
					
					// Only one calculation runs at a time. If a previous task is still running,
					// confirming just closes the dialog.
					if( (CAEMIAM == null) || CAEMIAM.isFinished())
						{
						CAEMIAM = new CalculateAngleEfficiencyMatrixIAM2(BatteryOptimization.this);  
						List<List<angleEfficiencyMatrix>> matricesList = new ArrayList<List<angleEfficiencyMatrix>>();
						
						// The five matrix lists go in this order: result, obstructionless,
						// diffuse, direct, direct obstructionless. The back-key path at 286 must
						// keep the same order.
						matricesList.add(resultMatrix);
						matricesList.add(obstructionlessMatrix);
						matricesList.add(diffuseMatrix);
						matricesList.add(directMatrix);
						matricesList.add(directObstructionlessMatrix);
						
				
	
						CAEMIAM.execute(matricesList);
	
					}
	
				
			}
		});	
		
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
					{
					// Back acts like confirm: it stores the count and starts the calculation.
					if (keyCode == KeyEvent.KEYCODE_BACK)
						{
						CacheData.howManyModules = howManyPanels;
						
						if(!CacheData.isAnyRoofDrawn)
							{
							CacheData.howManyModulesOnRoof.clear();
							CacheData.howManyModulesOnRoof.add(howManyPanels);
							}
						
						dialog.dismiss();
						
						if((CAEMIAM == null) || CAEMIAM.isFinished())
							{
							CAEMIAM = new CalculateAngleEfficiencyMatrixIAM2(BatteryOptimization.this);
							List<List<angleEfficiencyMatrix>> matricesList = new ArrayList<List<angleEfficiencyMatrix>>();
							
							matricesList.add(resultMatrix);
							matricesList.add(obstructionlessMatrix);
							matricesList.add(diffuseMatrix);
							matricesList.add(directMatrix);
							matricesList.add(directObstructionlessMatrix);
							
							CAEMIAM.execute(matricesList);
	
						}
	
					}
					// Returning true for every key consumes all key events while the dialog is
					// open, not just back.
					return true;
				}
			});

			dialog.show();

			}


	

//-------------------------------------------------------------------------------------------------------------
	// class matrices wrapper
		private class MatricesWrapper
			{
			angleEfficiencyMatrix matrixWithHorizon;
			angleEfficiencyMatrix matrixObstructionless;
			angleEfficiencyMatrix matrixDirect;
			angleEfficiencyMatrix matrixDiffuse;
			angleEfficiencyMatrix matrixDirectObstructionless;
			}

	List<angleEfficiencyMatrix> resultMatrix;
	List<angleEfficiencyMatrix> obstructionlessMatrix;
	List<angleEfficiencyMatrix> diffuseMatrix; 
	List<angleEfficiencyMatrix> directMatrix;
	List<angleEfficiencyMatrix> directObstructionlessMatrix;
	
	
//----------------------------Byt Fullver------------------------------------------------
		
		private FullVersionAppKeyDatabaseAdapter fvakdbAdapter;
		
		
		public void showFullAppVerScreens()
		{
			final Dialog dialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.activity_battery_optimization_full_ver_screenshots);
			TextView tv1 = (TextView) dialog.findViewById(R.id.abofvtv1);
			TextView tv2 = (TextView) dialog.findViewById(R.id.abofvtv2);
			TextView tv3 = (TextView) dialog.findViewById(R.id.abofvtv3);
			TextView tv4 = (TextView) dialog.findViewById(R.id.abofvtv4);
			
			// These let the links inside the texts respond to taps.
			tv1.setMovementMethod(LinkMovementMethod.getInstance());
			tv2.setMovementMethod(LinkMovementMethod.getInstance());
			tv3.setMovementMethod(LinkMovementMethod.getInstance());
			tv4.setMovementMethod(LinkMovementMethod.getInstance());
			
			
			Button przyciskZamknij = (Button) dialog.findViewById(R.id.batteryoptimization_full_ver_screenshots_closebtn);
			
			przyciskZamknij.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
				{
					if (keyCode == KeyEvent.KEYCODE_BACK) 
						dialog.dismiss();

					return true;
				}
			});


			dialog.show();

		
		}


	// highlights the roofs facing the same way as the roof the device points at
	private void showRoofPicture(vector3D pointing)
	{
		// Each entry is 1 to highlight a roof or -1 to leave it plain.
		int[] roofsToPlot = new int[roofsVectors.size()];
		int bestRoof = -1;

		for (int i = 0; i < roofsVectors.size(); i++)
		{
			// The product is divided by 10 so it reads as a cosine, assuming pointing has length
			// 10 and each roof vector is unit length. The threshold at 393 depends on that scale.
			potiningScalarProductRoofVector = pointing.scalarProduct(roofsVectors.get(i)) / 10.0f;
			if (potiningScalarProductRoofVector > bestScalarProduct)
			{
				bestScalarProduct = potiningScalarProductRoofVector;
				bestRoof = i;
			}
		}

		// A roof counts as faced only when the cosine is at least 0.95, meaning within about 18
		// degrees of the pointing direction. Otherwise no roof is faced and the result is -1.
		if (bestScalarProduct < 0.95f)
			bestRoof = -1;

		// Views are only updated when the faced roof changes. Repeated calls with the same result
		// leave them untouched.
		if (bestRoof != weFaceRoofNumber)
		{
			weFaceRoofNumber = bestRoof;

			for (int i = 0; i < roofsVectors.size(); i++)
			{
				if (weFaceRoofNumber >= 0)
				{
					potiningScalarProductRoofVector = roofsVectors.get(weFaceRoofNumber).scalarProduct(roofsVectors.get(i));
					// Roofs whose unit vectors have a cosine above 0.998 (within about 3.6
					// degrees) are treated as facing the same way and are highlighted together.
					if (potiningScalarProductRoofVector > 0.998)
						roofsToPlot[i] = 1;
					else
						roofsToPlot[i] = -1;
				}
				else
					roofsToPlot[i] = -1;
			}

			// The faced roof is always marked, even if its product with itself falls short of
			// 0.998 because of rounding or length.
			if (weFaceRoofNumber >= 0)
				roofsToPlot[weFaceRoofNumber] = 1;

			roofsView.setRoofToPlot(roofsToPlot);
			mGLSurface.setRoofIndicesToHighlight(roofsToPlot);
		}

		// bestScalarProduct is static, so it must go back to -1 after each call. Otherwise a high
		// value from an earlier pointing would block later matches.
		bestScalarProduct = -1;
	}
		
		
		private class CalculateAngleEfficiencyMatrixIAM2 extends ThreadTask<List<List<angleEfficiencyMatrix>>, Integer, List<MatricesWrapper>>
			{
			
			/**
			 * This field is read from CacheData when the task is constructed, not when it
			 * executes.
			 */
			private int howManyRoofs = CacheData.roofspointingVectors.size() + 1;
			private List<Float> mesuredRoofAreas = new ArrayList<Float>();
			
			private final double SUNCONSTANT = 135.3; 
			private double airMass = 1.0;
			private float intensity = 0.0f; 	
			private float intensity_diffuse = 0.0f;
			
			private final double AIRMASS_F1 = 0.50572;
			private final double AIRMASS_F2 = 96.07995;
			private final double AIRMASS_F3 = -1.6364;
			private final double INTENSITY_F1 = 1.0;
			private double INTENSITY_F2 = 0.7;
			private double INTENSITY_F3 = 0.678;
			
			private double A_DIFFUSE = 0.0;
			private double X_DIFFUSE = 0.0;

			private List<Float> nModulesTimesGrossareaOnRoof = new ArrayList<Float>();
			private List<Integer> nModulesOnRoof = new ArrayList<Integer>();
			
			private final double MY_PI = 3.14159265358979323846;
			private final float FL_PI = 3.1415926535f;
			private final double DEG2RAD = Math.PI/180.0; 
			private CheckTimeZone malinkovitch = new CheckTimeZone(start.getYear(), 1, 3, 12.0);
			private float malinkovitchFactor = 0.0f;
			private int malinkovitchDays = 0;


			public CalculateAngleEfficiencyMatrixIAM2(Activity activity)
				{
				super(activity);
				}

			
			private List<MatricesWrapper> matrices = new ArrayList<MatricesWrapper>(); 
			private float total_length_of_rings = 0.f;
			
			
			
			//------------roofs-------------------------
			float efficiency_for_incidence_angle(vector3D sun, vector3D ccd, vector3D left, vector3D up, vector3D north, float camera_angle_x_deg, float camera_angle_z_deg)
			{
				
				// Within 2 to 178 degrees, left and up are rebuilt from vector products, and the
				// parameters are rebound to new objects. In the else branch, the caller's left and
				// up objects are changed in place.
				if (camera_angle_z_deg > (2.0f) && camera_angle_z_deg < (178.0f))
				{
					left = north.vectorProduct(ccd);
					left.norm();
					up = ccd.vectorProduct(left);
					up.norm();
				}
				else
				{
					// This keeps the azimuth of left in 0..360. For example, 300 gives 300 - 270 =
					// 30, which equals 300 + 90 wrapped.
					if (camera_angle_x_deg < 270)
						left.setVecFromAngles(90.0f, camera_angle_x_deg + 90);
					else
						left.setVecFromAngles(90.0f, camera_angle_x_deg - 270);

					if (camera_angle_z_deg <= 90.0f)
						up.setVecFromAngles(90.0f - camera_angle_z_deg, camera_angle_x_deg + 180);
					else
						up.setVecFromAngles(camera_angle_z_deg - 90.0f, camera_angle_x_deg);

					left.norm();
					up.norm();
				}
				
				
				// These are the projections of sun on the camera's left, up and ccd axes, in that
				// argument order.
				float efek = iam.getIAMvalue(sun.scalarProduct(left), sun.scalarProduct(up), sun.scalarProduct(ccd));
				
				return (efek);
				}
		
			}

	
	
	//----------------------ACTIVATE APP DIALOG -------------------
	
	private void startEnergyCurvesActivity()
		{

			// update roofs vectors preferences before
			if(!CacheData.isAnyRoofDrawn)
				CacheData.roofspointingVectors.set(0,pointingDeviceVector.normuj());

		List<TimeEfficiencyCurves> curves = new ArrayList<TimeEfficiencyCurves>();
		
		for (int i = 0; i < CacheData.roofspointingVectors.size(); i++)
			{
			TimeEfficiencyCurves tec = new TimeEfficiencyCurves(CacheData.scannedHorizonVectors.get(0), CacheData.latitude, CacheData.longitude, new vector3D(), CacheData, i);
			// Roof vectors are scaled by 10 here, the same length that showRoofPicture divides out
			// of the pointing vector.
			tec.setPointingVector(CacheData.roofspointingVectors.get(i).x*10.0f, CacheData.roofspointingVectors.get(i).y*10.0f, CacheData.roofspointingVectors.get(i).z*10.0f);
			curves.add(tec);
			}
		
		// Old curves are cleared before the new calculation task starts.
		CacheData.clearTimeEfficiencyCurves();
		
		CDEC = new CalculateDailyEnergyCurves2(this);
		CDEC.execute(curves);

		}
	
	/**
	 * Only the first record of the first message is read. An empty array, or a message with no
	 * records, throws.
	 */
	private String readRecordsFromMessage(NdefMessage[] msgs)
	{
		String tagCode;
		// only the first record of the first message is read
		NdefRecord record = msgs[0].getRecords()[0];

		// Get the text of the message
		byte[] payload = record.getPayload();
		try {
			// The whole payload is decoded as UTF-8. If conversion fails, the result is an empty
			// string.
			tagCode = new String(payload, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Toast.makeText(this, "Message not converted to String", Toast.LENGTH_SHORT).show();
			tagCode = "";
		}

		record.getId();
		record.getType();
		record.getTnf();
		return tagCode;
	} // end readRecordsFromMessage()


	private NdefMessage[] getNdefMessageFromIntent(Intent intent)
	{

		// The intent must carry EXTRA_NDEF_MESSAGES. Without it, rawMsgs is null and reading its
		// length throws.
		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
				NfcAdapter.EXTRA_NDEF_MESSAGES);
		NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
		for (int i = 0; i < rawMsgs.length; i++) 
		{
			msgs[i] = (NdefMessage) rawMsgs[i];
		}
		return msgs;
	}

	private void insertActivationKey(String key, String type) 
	{
		
		FullVersionAppKeyDatabaseAdapter.KeyState result;
		
		// This is checked on entry, before closeHelpDialog runs, so it tells whether the
		// activation dialog was showing when the key arrived.
		boolean dialogOn = (getSupportFragmentManager().findFragmentByTag("dialog") != null);
		
		long now = System.currentTimeMillis()/1000;

		fvakdbAdapter.open();
		
		// Expired keys are marked before the new key is inserted.
		fvakdbAdapter.markasEXPIRED(now);
		
		result = fvakdbAdapter.insertFullAppVerKey(key, type, System.currentTimeMillis()/1000, "PARTNERS");

		switch (result) 
		{
		case ACTIVATION:
			{
				Toast.makeText(this, getString(R.string.app_activated), Toast.LENGTH_SHORT).show();
				CacheData.allowPaidVersion = true;
				CacheData.flavour = "PARTNERS";
				
				
				closeHelpDialog();
				
				// A paid activity starts only if the dialog was open. Value 1 starts energy
				// curves, 2 starts the project, and 0 starts nothing.
				if(dialogOn)
				{
					if(selectedPaidActivityToStart == 1)
						startEnergyCurvesActivity();
					if(selectedPaidActivityToStart == 2)
						startPVProjectActivity();
			
				}
				
				


			}
			break;

		case VALID:
			{
				CacheData.allowPaidVersion = true;
				CacheData.flavour = "PARTNERS";
				Toast.makeText(this, getString(R.string.app_activated), Toast.LENGTH_SHORT).show();

				closeHelpDialog();
				
				if(dialogOn)
				{
					if(selectedPaidActivityToStart == 1)
					{
						startEnergyCurvesActivity();
					}
				
					if(selectedPaidActivityToStart == 2)
					{
						startPVProjectActivity();
					}
				}
								
				
			}
			break;
		case EXPIRED:
			{
				CacheData.allowPaidVersion = false;
				Toast.makeText(this, getString(R.string.code_expired), Toast.LENGTH_SHORT).show();
			}
			break;

		case WRONG:
			{
				CacheData.allowPaidVersion = false;
				Toast.makeText(this, getString(R.string.code_incorrect), Toast.LENGTH_SHORT).show();
			}
			break;

		// Any other key state denies the paid version.
		default :
			CacheData.allowPaidVersion = false;
			Toast.makeText(this, getString(R.string.tag_not_recognized), Toast.LENGTH_SHORT).show();

		}	
		
		fvakdbAdapter.close();
	}

	private void showActivateDialog()
	{


		EnableFullVerFragment newFragment = EnableFullVerFragment.newInstance(); 


		// Add the DialogFragment.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The tag "dialog" is shared with insertActivationKey. Removing the old fragment in the
		// same transaction leaves only one instance shown.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) 
		{
			transaction.remove(prev);
		}
		newFragment.show(transaction, "dialog");
	}


	
	
	}
