/*
 * Keeps the local company table in step with an XML feed fetched over HTTPS. refreshCompanies
 * starts a CompanyLookupTask only when no earlier lookup exists or the last one reports finished.
 * The task opens the database adapter in onPreExecute and closes it in onPostExecute. Between
 * those, doInBackground inserts each feed company whose webid is not stored yet, deletes expired
 * rows and records the refresh time.
 */
package com.pelrabex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Downloads the installers feed into companies.db: adds the installers not stored yet, then
 * removes the expired ones. A failed download leaves the stored rows as they were.
 */
public class CompanyRefreshTask {

	private Activity callingActivity;
	private CompanyLookupTask lastCompanyLookup;

	CompanyRefreshTask(Activity activity) {
		callingActivity = activity;
	}

	void refreshCompanies( ) {
		// Calls made while a lookup is still running are dropped, not queued.
		if (lastCompanyLookup == null || lastCompanyLookup.isFinished()) {
			lastCompanyLookup = new CompanyLookupTask(callingActivity);
			lastCompanyLookup.execute(null);
		}
	}

	public class CompanyLookupTask extends ThreadTask<Void,Company,Void> {
		private Context context;
		private CompanyDatabaseAdapter companydbAdapter;

		CompanyLookupTask(Activity activity) {
			super(activity);
			// The application context supplies the feed URL string and the database adapter.
			context=activity.getApplicationContext();
		}

		/**
		 * Returns the value of the first child node of the first descendant with this tag, e.g.
		 * "Acme" for <name>Acme</name>; a missing tag or an empty element gives a
		 * NullPointerException, which the loop catches.
		 */
		private String text(Element companyNode, String tag) {
			return companyNode.getElementsByTagName(tag).item(0).getFirstChild().getNodeValue();
		}

		@Override
		protected void onPreExecute()
		{
			// doInBackground relies on this adapter being open already.
			companydbAdapter = new CompanyDatabaseAdapter(context);
			companydbAdapter.open();
		}

		@Override
		protected Void doInBackground(Void v) {
			try {
				URL url = new URL(context.getString(R.string.companies_feed));
				HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
				InputStream in = null;
				try {
				// Any status other than 200 skips every write, including the expiry delete and the
				// refresh time.
				if(urlConnection.getResponseCode()==HttpsURLConnection.HTTP_OK) {
					in = urlConnection.getInputStream();
					DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
					// do not expand entity references from the downloaded document
					docBuilderFactory.setExpandEntityReferences(false);
					// getElementsByTagName matches company elements at any depth below the root,
					// not only direct children.
					NodeList nodes = docBuilderFactory.newDocumentBuilder().parse(in).getDocumentElement().getElementsByTagName("company");
					for (int i = 0; i < nodes.getLength(); i++) {
						try {
						Element companyNode = (Element) nodes.item(i);
						long webID = Long.parseLong(text(companyNode, "webid"));
						// An entry is matched by webid only, so a stored company is never updated
						// from the feed; a webid repeated in the feed is inserted once.
						Cursor existing = companydbAdapter.webQuery(webID);
						boolean known = existing.getCount() != 0;
						existing.close();
						if (!known) {
							ContentValues companyValues = new ContentValues();
							companyValues.put(CompanyDatabaseAdapter.KEY_WEBID, webID);
							companyValues.put(CompanyDatabaseAdapter.KEY_COUNTRYCODE, text(companyNode, "countrycode"));
							companyValues.put(CompanyDatabaseAdapter.KEY_COUNTRYNAME, text(companyNode, "countryname"));
							companyValues.put(CompanyDatabaseAdapter.KEY_LINK, text(companyNode, "link"));
							companyValues.put(CompanyDatabaseAdapter.KEY_NAME, text(companyNode, "name"));
							companyValues.put(CompanyDatabaseAdapter.KEY_SERVICETYPE, text(companyNode, "servicetype"));
							// the feed gives the dates in seconds, the table keeps milliseconds
							companyValues.put(CompanyDatabaseAdapter.KEY_START_DATE, Long.parseLong(text(companyNode, "startdate")) * 1000);
							companyValues.put(CompanyDatabaseAdapter.KEY_STOP_DATE, Long.parseLong(text(companyNode, "stopdate")) * 1000);
							// Nothing is written until every tag has been read and parsed, so an
							// entry that fails on any tag leaves no partial row.
							companydbAdapter.insert(companyValues);
						}
						} catch (NullPointerException | NumberFormatException e) {
							// an installer with a missing or non-numeric tag is skipped
							e.printStackTrace();
						}
					}
					// Runs only after a complete parse, so a failed download never removes rows.
					companydbAdapter.deleteExpiredCompanies();
					ContentValues refreshTime = new ContentValues();
					// Stored as milliseconds since the epoch.
					refreshTime.put(CompanyDatabaseAdapter.KEY_REFRESH_TIME, System.currentTimeMillis());
					companydbAdapter.insertRefreshTime(refreshTime);
				}//response code check
				} finally {
					// Runs on success and on exceptions alike; in stays null when the status check
					// failed.
					urlConnection.disconnect();
					if (in != null) {
						in.close();
					}
				}
			} catch (IOException | ParserConfigurationException | SAXException e) {
				// no network, server down or a broken feed: the stored rows stay as they were
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Company company) {
			//do nothing;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Closes the adapter opened in onPreExecute.
			companydbAdapter.close();
		}

		@Override
		protected void onCancelled() {
		}
	}
}
