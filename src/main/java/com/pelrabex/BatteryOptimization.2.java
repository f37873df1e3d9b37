package com.pelrabex;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BatteryOptimization extends FragmentActivity {

	private class monthListAdapter extends ArrayAdapter<String> {
	    int resource;

		public monthListAdapter(Context context, int textViewId, List<String> items) {
	       super(context, textViewId, items);
	       // Despite the parameter name, this is the row layout that getView inflates.
	       resource = textViewId;
	    }

		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	          String item = getItem(position);
	          RelativeLayout v;
	          // A recycled row is cast to RelativeLayout. This holds because every row this
	          // adapter creates is the wrapper built here, with the item layout inflated into it.
	          if (convertView == null) {
	             v = new RelativeLayout(getContext());
	             LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	             inflater.inflate(resource, v, true);
	          } else v = (RelativeLayout) convertView;
	          ((TextView)(v.findViewById(R.id.battery_optimization_select_month_list_item_textView))).setText(item);
	          return v;
	    }
	}

	private class IAMDescriptions {
		private int number;
		private String manufacturer;
		private String tradeelementname;

		IAMDescriptions(int number, String manufacturer, String tradeelementname) {
			this.number = number;
			this.manufacturer = manufacturer;
			this.tradeelementname = tradeelementname;
		}
		
		/**
		 * Widens the stored int. The select-panel list uses negative values as markers, -1 being
		 * the refresh entry.
		 */
		long get_number()
		{return number;}
		
		String get_manufacturer()
		{return manufacturer;}

		String get_ten()
		{return tradeelementname;}
	}

	/**
	 * Index of the roof shown in the GL view; roofsNumber bounds all per-roof loops.
	 */
	private int whichRoof = 0;
	private int roofsNumber = 1;
	private String pvOrThermal = "";

	/**
	 * These same two objects are mutated in place and handed to every matrix on each period
	 * change.
	 */
	private CheckTimeZone start = new CheckTimeZone();
	private CheckTimeZone stop = new CheckTimeZone();
	private int initialSelectedMonth;
	private int finalSelectedMonth;
    
	List<angleEfficiencyMatrix> resultMatrix;
	List<angleEfficiencyMatrix> obstructionlessMatrix;
	List<angleEfficiencyMatrix> diffuseMatrix;
	List<angleEfficiencyMatrix> directMatrix;
	List<angleEfficiencyMatrix> directObstructionlessMatrix;
	
	/**
	 * Static, so the loaded panel is shared by every instance of this activity.
	 */
	private static IAM iam;
	private int panelArrangement = 0;

	private BatteryOptimizationGLsurface mGLSurface;
	CalculateAngleEfficiencyMatrixIAM2 CAEMIAM;

	public Dialog connectivityDialogRef;
	IAMrefresh iamref;
	GlobalState CacheData;

	/**
	 * Readings and interpolation pause while the dialog is open. The back key resumes them through
	 * closeSelectPanelDialog(true).
	 */
	private void showSelectPanelDialog(){
    	stopEnergyReadings();
		mGLSurface.breakEnergyInterpolation();
		// custom dialog
		final Dialog dialog = new Dialog(BatteryOptimization.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_battery_optimization_select_panel_dialog);

		// The adapter stays open until one of the two list branches below closes it.
		IAMDatabaseAdapter dbAdapter = new IAMDatabaseAdapter(BatteryOptimization.this);
		dbAdapter.open();

        ListView selectPanelList = (ListView) dialog.findViewById(R.id.selectPanelListView);
        
        // Refresh the list selectPanelList
        final ArrayList<IAMDescriptions> iamDescriptionList = new ArrayList<IAMDescriptions>();
        final IAMDescriptionAdapter arrayAdapter = new IAMDescriptionAdapter(this,R.layout.activity_battery_optimization_select_panel_list_item, iamDescriptionList);
		selectPanelList.setAdapter(arrayAdapter);
		updateIAMDescriptionList(dbAdapter,iamDescriptionList,arrayAdapter,pvOrThermal);

		selectPanelList.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long childID) {
		        IAMDescriptions panel = iamDescriptionList.get(position);
		        long id = panel.get_number();
		        // Ids 0 and above load that panel from the database before the adapter is closed.
		        // Id -1 dismisses and starts a refresh through iamref. Any other negative id does
		        // nothing and leaves the dialog open.
		        if (id >= 0) {
		        	closeSelectPanelDialog(false);
		        	loadIAM(panel.get_number(), dbAdapter);
		        	dbAdapter.close();
		        	dialog.dismiss();
		        	showHowManyPanelsDialog();
		        } else if (id == -1) {
    	        	closeSelectPanelDialog(true);
    	        	dialog.dismiss();
		        	getPanelsData();
					dbAdapter.close();
		        }
			}
		});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					closeSelectPanelDialog(true);
					dialog.dismiss();
				}
				// Returning true consumes every key. Only BACK dismisses; all other keys are
				// swallowed while the dialog is up.
				return true;
			}
        });
		
		dialog.show();
    }

	public void showRotatePanelDialog() {
		// Does nothing unless a panel is loaded and it allows various arrangements. The rotate
		// methods below repeat the same check.
		if ((iam != null) && (iam.getvariousArrangements())) {
			stopEnergyReadings();
			mGLSurface.breakEnergyInterpolation();
			// custom dialog
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			// Shares the reference with the connectivity dialog; only the latest dialog is held.
			connectivityDialogRef = dialog;
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.activity_battery_optimization_select_panel_rotation_dialog);

			// set the custom dialog components - close and rotation buttons
			Button closeButton = (Button) dialog.findViewById(R.id.battery_optimization_dialog_rotate_panel_close_button);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeRotatePanelDialog(true);
		            dialog.dismiss();
				}
		    });

			RelativeLayout buttonUp = (RelativeLayout) dialog.findViewById(R.id.battery_optimization_rotation_up);
			buttonUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeRotatePanelDialog(false);
					rotatePanelUp();
					dialog.dismiss();
				}
		    });

			RelativeLayout buttonRight = (RelativeLayout) dialog.findViewById(R.id.battery_optimization_rotation_right);
			buttonRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeRotatePanelDialog(false);
					rotatePanelRight();
					dialog.dismiss();
				}
		    });
	
			RelativeLayout buttonDown = (RelativeLayout) dialog.findViewById(R.id.battery_optimization_rotation_down);
			buttonDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeRotatePanelDialog(false);
					rotatePanelDown();
					dialog.dismiss();
				}
		    });
	
			RelativeLayout buttonLeft = (RelativeLayout) dialog.findViewById(R.id.battery_optimization_rotation_left);
			buttonLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeRotatePanelDialog(false);
					rotatePanelLeft();
					dialog.dismiss();
				}
		    });

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						closeRotatePanelDialog(true);
						dialog.dismiss();
					}
					return true;
				}
	        });
			
			dialog.show();
		}
    }

	/**
	 * true resumes interpolation and readings. false leaves them paused because a rotation is
	 * about to start a recalculation.
	 */
	public void closeRotatePanelDialog(boolean b) {
		if (b) {
			mGLSurface.continueEnergyInterpolation();
			startEnergyReadings();
		}
	}
	
	private void showProgressDialog() {
		// Progress, daily curves and help dialogs share the tag "dialog". Showing one removes
		// whichever of them is current, so at most one is on screen.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ProgressDialogFragment newFragment = ProgressDialogFragment.newInstance();
		newFragment.show(ft, "dialog");
	}

	private void closeProgressDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		// Commits only the removal. The show methods commit through DialogFragment.show instead.
		ft.commit();
	}
	
	public void getPanelsData(){
        iamref.refresh();
	}

    /**
     * Start must be set before stop (see setStartDate). Each per-roof list must hold at least
     * roofsNumber entries, or get(i) throws. matrixGL is handled once, outside the loop.
     */
    private void closeSelectMonthDialog(int initial, int finish){
	    setStartDate(initial);
	    setStopDate(finish);
	    CacheData.matrixCalculated=true;

		for(int i = 0; i < roofsNumber; i++){
			CacheData.matrix.get(i).getAngleEnergyPeriod();
			CacheData.matrixObstructionLess.get(i).getAngleEnergyPeriod();
			CacheData.matrixDiffuse.get(i).getAngleEnergyPeriod();
			CacheData.matrixDirect.get(i).getAngleEnergyPeriod();
			CacheData.matrixDirectObstructionless.get(i).getAngleEnergyPeriod();
		}
		CacheData.matrixGL.getAngleEnergyPeriod();
		
	    mGLSurface.setMatrix();
	    mGLSurface.setMaxEnergyForEnergyMatrixAgain();
	    startEnergyReadings();
	    continueEnergyReadings();
    }

	private void showSelectMonthDialog(){
		// custom dialog
		final Dialog dialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.battery_optimization_select_month_dialog);
		
		final TextView initialTextView = (TextView)dialog.findViewById(R.id.battery_optimization_initial_text);
		final TextView finalTextView = (TextView)dialog.findViewById(R.id.battery_optimization_final_text);
		Button button = (Button)dialog.findViewById(R.id.battery_optimization_select_month_dialog_ok_button);
	    
	    final String [] myResArray = getResources().getStringArray(R.array.month_array_string);
	    
	    initialTextView.setText(myResArray[start.getMonth()-1]);
	    finalTextView.setText(myResArray[stop.getMonth()-1]);
	    
	    ListView initialMonthListView = (ListView)dialog.findViewById(R.id.battery_optimization_select_month_list_1);
	    ListView finalMonthListView = (ListView)dialog.findViewById(R.id.battery_optimization_select_month_list_2);
	    
	    // Both adapters share this one list. A row's position p is month p+1, and start.getMonth()
	    // is 1-based, hence the -1 in the indexes above.
	    ArrayList<String> list = new ArrayList<String>(Arrays.asList(myResArray));
	    
	    monthListAdapter initialMonthListAdapter = new monthListAdapter(this, R.layout.battery_optimization_select_month_list_item, list);
	    monthListAdapter finalMonthListAdapter = new monthListAdapter(this, R.layout.battery_optimization_select_month_list_item, list);
	    
	    initialMonthListView.setAdapter(initialMonthListAdapter);
	    finalMonthListView.setAdapter(finalMonthListAdapter);
	    button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        closeSelectMonthDialog(initialSelectedMonth, finalSelectedMonth);
				dialog.dismiss();
			}
	    });
	    
	    initialMonthListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long childID) {
				initialTextView.setText(myResArray[position]);
				// Only these list clicks write the selected months. The OK button and the back key
				// both pass the current values to closeSelectMonthDialog, so dismissing also
				// applies the selection.
				initialSelectedMonth = position+1;
				// A changed period marks the shared state for recalculation; panel placement is
				// flagged only when panels are already placed effectively.
				if(CacheData.panelsArePlaced && CacheData.effectivePanelsPlacement) CacheData.recalculatePanelsPlacement = true;
				CacheData.buildingRecalculateCGPT = true;
			}
		});
	    
	    finalMonthListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long childID) {
				finalTextView.setText(myResArray[position]);
				finalSelectedMonth = position+1;
				if(CacheData.panelsArePlaced && CacheData.effectivePanelsPlacement) CacheData.recalculatePanelsPlacement = true;
				CacheData.buildingRecalculateCGPT = true;
			}
		});
	    
	    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
			        closeSelectMonthDialog(initialSelectedMonth, finalSelectedMonth);
					dialog.dismiss();
				}
				return true;
			}
		});
	    
	    dialog.show();
	}
    
	/**
	 * Sets start to day 1, hour 0 of month m in the year start already holds, and stop to that
	 * month's last day. closeSelectMonthDialog must call this before setStopDate, which then
	 * replaces stop and reads start's year and position.
	 */
	private void setStartDate(int m){
		CacheData = (GlobalState) getApplication();
		int j = start.getYear();
		start.setup_time(j,m,1,0);
		stop.setup_time(j,m,start.lastDayOfMonth(),start.getTimeDec());
		
		for(int i = 0; i < roofsNumber; i++){
			CacheData.matrix.get(i).setStartDates(start);
			CacheData.matrix.get(i).setStopDates(stop);
			CacheData.matrixObstructionLess.get(i).setStartDates(start);
			CacheData.matrixObstructionLess.get(i).setStopDates(stop);
			CacheData.matrixDiffuse.get(i).setStartDates(start);
			CacheData.matrixDiffuse.get(i).setStopDates(stop);
			CacheData.matrixDirect.get(i).setStartDates(start);
			CacheData.matrixDirect.get(i).setStopDates(stop);
			CacheData.matrixDirectObstructionless.get(i).setStartDates(start);
			CacheData.matrixDirectObstructionless.get(i).setStopDates(stop);
		}
		CacheData.matrixGL.setStartDates(start);
		CacheData.matrixGL.setStopDates(stop);
	}
	
	private void setStopDate(int m){
		int i=start.getYear();
	    int lastTemptDay = (new CheckTimeZone(i, m, 1, 0)).lastDayOfMonth();
    	stop.setup_time(i,m,lastTemptDay,0);
    	//If start is after stop, we consider it to be part of the next year.
    	if(start.isAfter(stop)){
    		CheckTimeZone nextYear = new CheckTimeZone(stop.getYear()+1,stop.getMonth(),stop.getDay(),stop.getTimeDec());
    		stop.setup_time(nextYear.getYear(),nextYear.getMonth(),nextYear.getDay(),nextYear.getTimeDec());
    	}
	    
		for(int k = 0; k < roofsNumber; k++){
			CacheData.matrix.get(k).setStopDates(stop);
			CacheData.matrixObstructionLess.get(k).setStopDates(stop);
			CacheData.matrixDiffuse.get(k).setStopDates(stop);
			CacheData.matrixDirect.get(k).setStopDates(stop);
			CacheData.matrixDirectObstructionless.get(k).setStopDates(stop);
		}
		CacheData.matrixGL.setStopDates(stop);
	}
	
	/**
	 * true copies the combined matrix of the current roof into matrixGL, false copies the
	 * direct-only one. Dates are set after the copy so the view uses the current period.
	 */
	private void change_matrix(boolean b){
		if(!b){
			// whichRoof must be a valid index into the per-roof lists.
			CacheData.matrixGL.copy(CacheData.matrixDirect.get(whichRoof));
			CacheData.matrixGL.setStartDates(start);
			CacheData.matrixGL.setStopDates(stop);
		}else{
			CacheData.matrixGL.copy(CacheData.matrix.get(whichRoof));
			CacheData.matrixGL.setStartDates(start);
			CacheData.matrixGL.setStopDates(stop);
		}
	
	    CacheData.matrixCalculated = true;
	    
	    mGLSurface.setMatrix();
	    startEnergyReadings();
	    mGLSurface.readEnergyMatrix();
	}
	
	private void continueEnergyReadings() {
		mGLSurface.continueEnergyInterpolation();
	}

	private void showDailyCurvesProgressDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		
		DailyCurvesProgressDialogFragment newFragment = DailyCurvesProgressDialogFragment.newInstance();
		newFragment.show(ft, "dialog");
	}

	private void closeDailyCurvesProgressDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		
		ft.commit();
	}

	private void showHelpDialog() {
		mGLSurface.breakEnergyInterpolation();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		BatteryOptimizationHelpDialogFragment newFragment = BatteryOptimizationHelpDialogFragment.newInstance();
		newFragment.show(ft, "dialog");
	}

	private void closeHelpDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.commit();
	}

	private void rotatePanelUp() {
		if ((iam != null) && (iam.getvariousArrangements())) {
		    iam.rotateUp();
		    // Kept in sync with iam after each rotation.
		    panelArrangement = iam.getRotation();
	    	stopEnergyReadings();
			mGLSurface.breakEnergyInterpolation();
			
			// Only the up rotation refreshes the obstructionless stop dates before recalculating.
			for(int i = 0; i < roofsNumber; i++){
				obstructionlessMatrix.get(i).setStopDates(stop);
			}

			CAEMIAM = new CalculateAngleEfficiencyMatrixIAM2(BatteryOptimization.this);
			// The five lists go in a fixed position order: result, obstructionless, diffuse,
			// direct, direct obstructionless. Keep this order identical in every rotate method.
			List<List<angleEfficiencyMatrix>> matrixSet = new ArrayList<List<angleEfficiencyMatrix>>();
			matrixSet.add(resultMatrix);
			matrixSet.add(obstructionlessMatrix);
			matrixSet.add(diffuseMatrix);
			matrixSet.add(directMatrix);
			matrixSet.add(directObstructionlessMatrix);
			CAEMIAM.execute(matrixSet);
		}
    }
    
	private void rotatePanelRight() {
		if ((iam != null) && (iam.getvariousArrangements())) {
		    iam.rotateRight();
		    panelArrangement = iam.getRotation();
	    	stopEnergyReadings();
			mGLSurface.breakEnergyInterpolation();

			CAEMIAM = new CalculateAngleEfficiencyMatrixIAM2(BatteryOptimization.this);
			List<List<angleEfficiencyMatrix>> matrixSet = new ArrayList<List<angleEfficiencyMatrix>>();
			matrixSet.add(resultMatrix);
			matrixSet.add(obstructionlessMatrix);
			matrixSet.add(diffuseMatrix);
			matrixSet.add(directMatrix);
			matrixSet.add(directObstructionlessMatrix);
			CAEMIAM.execute(matrixSet);
		}
    }
    
	private void rotatePanelDown() {
		if ((iam != null) && (iam.getvariousArrangements())) {
		    iam.rotateDown();
		    panelArrangement = iam.getRotation();
	    	stopEnergyReadings();
			mGLSurface.breakEnergyInterpolation();

			CAEMIAM = new CalculateAngleEfficiencyMatrixIAM2(BatteryOptimization.this);
			List<List<angleEfficiencyMatrix>> matrixSet = new ArrayList<List<angleEfficiencyMatrix>>();
			matrixSet.add(resultMatrix);
			matrixSet.add(obstructionlessMatrix);
			matrixSet.add(diffuseMatrix);
			matrixSet.add(directMatrix);
			matrixSet.add(directObstructionlessMatrix);
			CAEMIAM.execute(matrixSet);
		}
    }

	private void rotatePanelLeft() {
		if ((iam != null) && (iam.getvariousArrangements())) {
		    iam.rotateLeft();
		    panelArrangement = iam.getRotation();
	    	stopEnergyReadings();
			mGLSurface.breakEnergyInterpolation();

			CAEMIAM = new CalculateAngleEfficiencyMatrixIAM2(BatteryOptimization.this);
			List<List<angleEfficiencyMatrix>> matrixSet = new ArrayList<List<angleEfficiencyMatrix>>();
			matrixSet.add(resultMatrix);
			matrixSet.add(obstructionlessMatrix);
			matrixSet.add(diffuseMatrix);
			matrixSet.add(directMatrix);
			matrixSet.add(directObstructionlessMatrix);
			CAEMIAM.execute(matrixSet);
		}
    }
    
    /**
     * Pauses energy readings before showing the dialog.
     */
    public void showConnectivityDialog(final boolean hasData) {
		mGLSurface.breakEnergyInterpolation();
    	stopEnergyReadings();
		mGLSurface.breakEnergyInterpolation();

    	// custom dialog
		final Dialog dialog = new Dialog(BatteryOptimization.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		connectivityDialogRef = dialog;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.battery_optimization_connectivity_dialog);

		// set the custom dialog components - text and button
		TextView  text = (TextView) dialog.findViewById(R.id.battery_optimization_dialog_connectivity_text_view);
		Button closeButton = (Button) dialog.findViewById(R.id.battery_optimization_dialog_connectivity_close_button);
		
		// Without data the close actions only close the dialog. While downloading, they also
		// interrupt iamref after dismissing.
		if (!hasData) {
			text.setText(getResources().getString(R.string.BatteryOptimization_connectivity_noconnection));
			
		    closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeConnectivityDialog();
		            dialog.dismiss();
				}
		    });
		} else {
			text.setText(getResources().getString(R.string.BatteryOptimization_connectivity_downloading));
			
		    closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeConnectivityDialog();
		            dialog.dismiss();
		            iamref.interrupt(true);
				}
		    });
		}
		
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (!hasData) {
						closeConnectivityDialog();
			            dialog.dismiss();
					} else {
						closeConnectivityDialog();
			            dialog.dismiss();
			            iamref.interrupt(true);
					}
				}
				return true;
			}
        });
		
		dialog.show();
    }
}
