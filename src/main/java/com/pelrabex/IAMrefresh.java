/*
 * Checks the network, then downloads the panel feed as XML and replaces the stored panel rows with
 * its entries. refresh inspects the active network and, when it is connected or connecting, calls
 * getPanelData, which starts an IAMLookupTask unless the previous one is still running. The task
 * opens the dbAdapter field and shows the connectivity dialog before the fetch. It deletes all
 * stored rows once the document has parsed, inserts a row for each pa element whose fields all
 * parse, and dismisses the dialog afterwards. interrupt cancels the newest task, which then stops
 * before its next element.
 */
package com.pelrabex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class IAMrefresh {

	/**
	 * Shared between refresh and the running task: onPreExecute opens it, and doInBackground calls
	 * deleteAll and every insert through it.
	 */
	private IAMDatabaseAdapter dbAdapter;
	Context context;
	/**
	 * Receives the dialog calls before and after a fetch, and is also handed to IAMLookupTask as
	 * its Activity.
	 */
	private BatteryOptimization motherActivity;
	
	
	IAMrefresh(Context cnt, BatteryOptimization rifActivity) {
		motherActivity=rifActivity;
		 context=cnt;
	}
	
	

	/**
	 * Null until the first fetch, then the newest task, so refresh and getPanelData can tell
	 * whether a lookup is still running and interrupt can cancel it.
	 */
	private IAMLookupTask lastIAMLookup = null;
	/**
	 * Set to true on the connected branch of refresh and to false only when there is no active
	 * network; a task starts only from the connected branch, so onPreExecute passes true to the
	 * dialog.
	 */
	private boolean weAreConnected = false;


	/**
	 * With no active network, the dialog is shown with false and nothing is fetched. With a
	 * network that is neither connected nor connecting, nothing happens at all: no dialog and no
	 * fetch. A new adapter is created on every call made while no lookup is running.
	 */
	void refresh() {
		// Uses the same test as getPanelData, so a running task keeps the adapter it opened
		// instead of having it replaced mid-fetch.
		if (lastIAMLookup == null || lastIAMLookup.isFinished()) dbAdapter = new IAMDatabaseAdapter(context);
		//check connection
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		
		if(activeNetwork==null) {
			//not connected to the internet
			weAreConnected=false;
			motherActivity.showConnectivityDialog(weAreConnected);
		}
		else {
			boolean connectedOrConnecting = activeNetwork.isConnectedOrConnecting();
			// isConnectedOrConnecting also accepts a network that is still connecting; if the link
			// is not ready, the connection attempt fails into the IOException catch.
			if(connectedOrConnecting) {
				weAreConnected = connectedOrConnecting;
				getPanelData();
			}
		}
	}
	
	
	
	private void getPanelData() {
		if (lastIAMLookup == null || lastIAMLookup.isFinished()) {
			lastIAMLookup = new IAMLookupTask(motherActivity);
			// The single null is the Void argument that doInBackground receives.
			lastIAMLookup.execute(null);
			
		}
	}

	void interrupt(boolean mayInterruptIfRunning) {
		if (lastIAMLookup != null) {
			// Rows inserted before cancellation stay in the table, and the rest of the feed is not
			// stored.
			lastIAMLookup.cancel(mayInterruptIfRunning);

		}
	}

	
	private class IAMLookupTask extends ThreadTask<Void,IAM,Void> {

		private Context cnt;
		
		IAMLookupTask(Activity activity) {
			super(activity);
			cnt=activity.getApplicationContext();
		}
		// called when fetching results from the internet -- put in the database
		private void addNewIAM(IAM iam) {
			
			ContentValues iamValues = new ContentValues();
			iamValues.put("webID", iam.getWebId());

			iamValues.put("manufacturer", iam.getManufacturer());
			iamValues.put("tradeelementname", iam.getTradeElementName());
			iamValues.put("paneltype", iam.getType());
			iamValues.put("zleGross", iam.getStringZlegross());
			// Both IAM lists get an underscore appended by string concatenation, so a value a,b is
			// stored as a,b_.
			iamValues.put("transversalIAM", iam.getTransversalIAM() + "_");
			iamValues.put("longitudalIAM", iam.getLongitudalIAM() + "_");
			iamValues.put("transversalDIR", iam.getTransversalDir());
			iamValues.put("longitudalDIR", iam.getLongitudalDir());
			iamValues.put("variousArrangements", iam.getVariousArrangements());
			iamValues.put("standardArrangementName", iam.getStandardArrangementName());
			iamValues.put("grossarea", iam.getGrossAreaString());
			iamValues.put("thermal_or_electric", iam.getTore());
			iamValues.put("panel_shape", iam.getPanelShapeString());
			dbAdapter.insert(iamValues);
		}
		
		@Override
		protected Void doInBackground(Void v) {
			//IAM
			String tempZLEgross;
			String tempTransversalIAM;
			String tempLongitudalIAM;
			String tempTransversalDir;
			String tempLongitudalDir;
			String tempVariousArrangements;
			String tempStandardArrangementName;
			String tempTore;
			String tempGrossArea;
			String tempPanelShape;
			IAM iam;
	        URL url;
	        HttpsURLConnection urlConnection = null;
	        InputStream inSecond = null;
	        DocumentBuilderFactory docBuilderFactory;
	        DocumentBuilder docBuilder=null;
	        Document docListIAM=null;
			try {
				//Get connection
				String panelsFeed = cnt.getString(R.string.panels_feed);
				url = new URL(panelsFeed);
					urlConnection = (HttpsURLConnection) url.openConnection();
					// Any status other than 200 skips parsing and leaves the stored panels
					// untouched.
					if(urlConnection.getResponseCode()==HttpsURLConnection.HTTP_OK) {
						inSecond = urlConnection.getInputStream();
						docBuilderFactory = DocumentBuilderFactory.newInstance();
						// do not expand entity references from the downloaded document
						docBuilderFactory.setExpandEntityReferences(false);
						docBuilder = docBuilderFactory.newDocumentBuilder();
						docListIAM = docBuilder.parse(inSecond);
						Element doc = docListIAM.getDocumentElement();
						// Matches pa elements at any depth below the root, in document order. Rows
						// are deleted only after the whole document has parsed, so a SAXException
						// keeps the old rows, while a feed with no pa elements leaves the table
						// empty.
						NodeList nodes = doc.getElementsByTagName("pa");
						//Delete all entries before inserting new ones
						
						dbAdapter.deleteAll();
						// iterate through each iam
						if (nodes != null && nodes.getLength() > 0) {
								for (int i = 0; i < nodes.getLength(); i++) {
								
									// Checked before each element; after a break the rows already
									// inserted remain.
									if(isCancelled()) break; else try {
									Element iamNode = (Element) nodes.item(i);
									// item(0) takes the first matching descendant. A missing tag
									// or an element with no text gives null, and the
									// NullPointerException that follows skips that element.
									Element wbIAMNode = (Element) iamNode.getElementsByTagName("wb").item(0);
									Element manIAMNode = (Element) iamNode.getElementsByTagName("ma").item(0);
									Element tenIAMNode = (Element) iamNode.getElementsByTagName("ten").item(0);
									Element ptIAMNode = (Element) iamNode.getElementsByTagName("pt").item(0);
									Element zgIAMNode = (Element) iamNode.getElementsByTagName("zg").item(0);
									Element tiIAMNode = (Element) iamNode.getElementsByTagName("ti").item(0);
									Element liIAMNode = (Element) iamNode.getElementsByTagName("li").item(0);
									Element tdIAMNode = (Element) iamNode.getElementsByTagName("td").item(0);
									Element ldIAMNode = (Element) iamNode.getElementsByTagName("ld").item(0);
									Element vaIAMNode = (Element) iamNode.getElementsByTagName("va").item(0);
									Element saIAMNode = (Element) iamNode.getElementsByTagName("sa").item(0);
									Element etIAMNode = (Element) iamNode.getElementsByTagName("et").item(0);
									Element gaIAMNode = (Element) iamNode.getElementsByTagName("ga").item(0);
									Element psIAMNode = (Element) iamNode.getElementsByTagName("ps").item(0);
									// A non-numeric wb value throws NumberFormatException, which
									// also skips that element.
									Long webID = Long.parseLong(wbIAMNode.getFirstChild().getNodeValue());
									String manufacturerTemp = manIAMNode.getFirstChild().getNodeValue();
									String tradeelementname = tenIAMNode.getFirstChild().getNodeValue();
									String type = ptIAMNode.getFirstChild().getNodeValue();
									tempZLEgross = zgIAMNode.getFirstChild().getNodeValue();
									tempTransversalIAM = tiIAMNode.getFirstChild().getNodeValue();
									tempLongitudalIAM = liIAMNode.getFirstChild().getNodeValue();
									tempTransversalDir = tdIAMNode.getFirstChild().getNodeValue();
									tempLongitudalDir = ldIAMNode.getFirstChild().getNodeValue();
									tempVariousArrangements = vaIAMNode.getFirstChild().getNodeValue(); //variousArrangements
									tempStandardArrangementName = saIAMNode.getFirstChild().getNodeValue(); //standardArrangementName
									tempTore = etIAMNode.getFirstChild().getNodeValue();
									tempGrossArea = gaIAMNode.getFirstChild().getNodeValue();
									tempPanelShape=psIAMNode.getFirstChild().getNodeValue(); //panel shape
							// All fourteen tags were read above, so even a flatplate element
							// missing a tag only the longer constructor uses, such as ld, is
							// skipped by the NullPointerException. The comparison is
							// case-sensitive: Flatplate takes the other branch.
							if (type.equals("flatplate")) { //create a flatplate panel
									iam = new IAM(webID, manufacturerTemp, tradeelementname, type, tempZLEgross, tempTransversalIAM,tempGrossArea,tempTore,tempPanelShape);
							}
							else { //create any other panel type
									iam = new IAM(webID, manufacturerTemp, tradeelementname, type, tempZLEgross, tempTransversalIAM, tempLongitudalIAM, tempTransversalDir, tempLongitudalDir,tempVariousArrangements,tempStandardArrangementName,tempGrossArea,tempTore,tempPanelShape);
							}
							// Rows are inserted one at a time as elements are parsed, not through
							// onProgressUpdate.
							addNewIAM(iam);
							} catch (NullPointerException e) {
								e.printStackTrace();
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							}
						}
					}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException pce) {
		            pce.printStackTrace();
		        } catch (SAXException se) {
		            se.printStackTrace();
		        } finally {
		            // Runs on every path, including a non-200 response where only the connection
		            // was opened.
		            if (inSecond != null) {
		                try { inSecond.close(); } catch (IOException e) { e.printStackTrace(); }
		            }
		            if (urlConnection != null) urlConnection.disconnect();
		        }

			return null;
		}
		
		  @Override
		  protected void onProgressUpdate(IAM iam) {
			  // Stores a published IAM the same way as the direct inserts in doInBackground.
			  addNewIAM(iam);
		  }
		 
		  @Override
		  protected void onPostExecute(Void unused) {
			  // Dismisses the dialog through the activity's reference, then lets the activity run
			  // its own closing step.
			  motherActivity.connectivityDialogRef.dismiss();
			  motherActivity.closeConnectivityDialog();
		  }

		  @Override
		  protected void onCancelled() {
		  }

		  @Override
		  protected void onPreExecute() {
			  // Must be open before doInBackground calls deleteAll and insert.
			  dbAdapter.open();
			  motherActivity.showConnectivityDialog(weAreConnected);
		  }

		
	}

}
