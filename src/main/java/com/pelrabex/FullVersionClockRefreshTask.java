/*
 * Fetches an XML clock feed over HTTPS and uses each clock entry to expire stored keys.
 * refreshKeys starts a KeysLookupTask only when none is running. The task's adapter is opened in
 * onPreExecute, used by doInBackground to parse clock, time and timepass elements and pass each
 * entry to refreshClock, and closed in onPostExecute.
 */
package com.pelrabex;

import android.app.Activity;
import android.content.Context;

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

public class FullVersionClockRefreshTask 
{
	private Activity callingActivity;
	private Context cont;
	private KeysLookupTask lastNewsLookup;
		
	FullVersionClockRefreshTask(Activity activity)
	{
		callingActivity = activity;
		cont = callingActivity.getApplicationContext();
	}	
	
    void refreshKeys() 
    {
    	// A call made while a lookup is still in progress does nothing.
    	if (lastNewsLookup == null || lastNewsLookup.isFinished()) 
    	{
    		lastNewsLookup = new KeysLookupTask(callingActivity);
            lastNewsLookup.execute(null);
        }
    }
    
    /**
     * Carries one feed entry together with the URL it came from.
     */
    private class FullVersionClockWraper
    {
    	String timepass, time, feed_url;
    	
    	FullVersionClockWraper(String time, String timepass, String feed_url)
    	{
    		this.time = time;
    		this.timepass = timepass;
    		this.feed_url = feed_url;
    	}
    }
    
    public class KeysLookupTask extends ThreadTask<Void, FullVersionClockWraper ,Void>
    {
		private Context context;
		private FullVersionAppKeyDatabaseAdapter fvakdbAdapter;
		
		KeysLookupTask(Activity activity) 
		{          
			super(activity);   
            context = activity.getApplicationContext();                  
        }
		
		private void refreshClock(FullVersionClockWraper clock) 
		{						
			// When the timepass does not match the salted hash of time and the feed URL differs
			// from one built-in address, keys whose stored expiry is at or below 0 are marked
			// expired.
			if(!fvakdbAdapter.passwordClockCheck(clock.time, clock.timepass) && !clock.feed_url.equals("https://www.feed-host.example/feed/full_version_clock.php"))
			{
				fvakdbAdapter.markasEXPIRED(0);	
			}
			// Then marks every key whose expiry is at or before the feed's time as expired, using
			// the feed time as the current clock.
			fvakdbAdapter.markasEXPIRED(Long.parseLong(clock.time));	
		}
		
	    @Override  
        protected Void doInBackground(Void param) 
        {  	    	
    		try 
	    	{			              
	        	String feed_url = context.getString(R.string.clock_feed);					
				URL url = new URL(feed_url);
				HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
				// Only a 200 response is parsed; any other status ends the task with no database
				// change.
				if(urlConnection.getResponseCode() == 200)
				{				
					InputStream in = urlConnection.getInputStream();
					
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Entity references are not expanded while the feed is parsed.
					dbf.setExpandEntityReferences(false);
			        DocumentBuilder db = dbf.newDocumentBuilder();

			        Document doc = db.parse(in);

				    Element docElement = doc.getDocumentElement();
			        NodeList clocks = docElement.getElementsByTagName("clock");			        
			        
			        if(clocks!=null && clocks.getLength() > 0) 
		            {
			        	for(int i = 0 ; i < clocks.getLength();i++) 
		                {				        			                
			        		Element key = (Element)clocks.item(i);
			        		
			        		// Only the first time and timepass children of each clock are read;
			        		// any extra ones are ignored.
			        		Element time_element = (Element)key.getElementsByTagName("time").item(0);
			                Element timepass_element = (Element)key.getElementsByTagName("timepass").item(0);

			        		String time = time_element.getFirstChild().getNodeValue();
			        		String timepass = timepass_element.getFirstChild().getNodeValue();
			        		
			        		refreshClock(new FullVersionClockWraper(time, timepass, feed_url));			        		
		                }				        	
		            }				
				}					
			}
			catch (MalformedURLException e) 
			{				
				// Network and parse failures are printed and the task still returns normally, so
				// onPostExecute can close the adapter.
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			catch (ParserConfigurationException e) 
			{
				e.printStackTrace();
			} 
			catch (SAXException e) 
			{
				e.printStackTrace();
			} 
			return null;
        }
		
		@Override
		protected void onCancelled() 
		{
		}
		
		@Override  
        protected void onPostExecute(Void pa) 
        {
			fvakdbAdapter.close();			
		}
		
		@Override
		protected void onPreExecute() 
		{
			fvakdbAdapter = new FullVersionAppKeyDatabaseAdapter(context);
	 		fvakdbAdapter.open();	
		}
		
		@Override
		protected void onProgressUpdate(FullVersionClockWraper timepassNtimeNfeedSafe) 
		{			
		}		
    }
}
