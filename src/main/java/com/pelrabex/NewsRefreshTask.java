/*
 * Downloads the news XML feed and adds each item not yet stored to the news database. refreshNews
 * starts a NewsLookupTask unless the previous one is still running. The task opens its own
 * NewsDatabaseAdapter in onPreExecute, parses and inserts items in doInBackground, and closes the
 * adapter in onPostExecute. There, if the constructor's flag was set, it clears and reloads the
 * calling viewer's news list.
 */
package com.pelrabex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.GregorianCalendar;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NewsRefreshTask {

	
	private Activity callingActivity;
	private Context cont;
	private NewsLookupTask lastNewsLookup;
	/**
	 * Copied into each task when the task is created; a true value makes that task reload the
	 * viewer's list when it finishes.
	 */
	private boolean newsVCall = false;	

	
	NewsRefreshTask(Activity activity,boolean veCall) {
		callingActivity = activity;
		cont = activity.getApplicationContext();
		newsVCall = veCall; //indicate who called news task
	}
	
	void refreshNews( ) {
		// A call while a lookup is still running does nothing, so at most one lookup per
		// NewsRefreshTask runs at once.
		if (lastNewsLookup == null || lastNewsLookup.isFinished()) {
			lastNewsLookup = new NewsLookupTask(callingActivity);
			lastNewsLookup.execute(null);
			
		}
	}
	
	
	

	
	public class NewsLookupTask extends ThreadTask<Void,News,Void> {
		private Context context;
		private NewsDatabaseAdapter newsdbAdapter;
		private boolean newsveCall = newsVCall;
		
		NewsLookupTask(Activity activity) {
			super(activity);
			
			context=activity.getApplicationContext();
		}

		
		private void addNews(News thisNews) {
			ContentValues newsValues = new ContentValues();
			// Only these five keys are set; newsID comes from autoincrement.
			newsValues.put(NewsDatabaseAdapter.KEY_NEWS_WEBID, thisNews.getNewsWebId());
			
			// Stored as epoch milliseconds, which queryNews sorts on.
			newsValues.put(NewsDatabaseAdapter.KEY_NEWS_PUBLISHED_DATE, thisNews.getPublishedDate().getTimeInMillis());

			newsValues.put(NewsDatabaseAdapter.KEY_NEWS_LINK, thisNews.getNewsLink());
			newsValues.put(NewsDatabaseAdapter.KEY_NEWS_READ, thisNews.getNewsRead());
			newsValues.put(NewsDatabaseAdapter.KEY_NEWS_TITLE, thisNews.getNewsTitle());
			newsdbAdapter.insertNews(newsValues);
		}

		@Override
		protected void onPreExecute()
		{
			newsdbAdapter = new NewsDatabaseAdapter(context);
			newsdbAdapter.open();
		}
		
		@Override
		protected Void doInBackground(Void v) {
			//News
			int webID;
			String link;
			String title;
			News news;


	        URL url;
	        HttpsURLConnection urlConnection = null;
	        InputStream inSecond = null;
	        DocumentBuilderFactory docBuilderFactory;
	        DocumentBuilder docBuilder=null;
	        Document docListNews=null;

			try {
				//Get connection
				String newsFeed = context.getString(R.string.news_feed);
				url = new URL(newsFeed);
					urlConnection = (HttpsURLConnection) url.openConnection();
					// A response other than 200 stores nothing; rows already stored remain, since
					// this task never deletes any.
					if(urlConnection.getResponseCode()==HttpsURLConnection.HTTP_OK) {
						inSecond = urlConnection.getInputStream();
						docBuilderFactory = DocumentBuilderFactory.newInstance();
						// do not expand entity references from the downloaded document
						docBuilderFactory.setExpandEntityReferences(false);
						docBuilder = docBuilderFactory.newDocumentBuilder();
						docListNews = docBuilder.parse(inSecond);
						Element doc = docListNews.getDocumentElement();
						// Matches news elements at any depth below the root, in document order.
						NodeList nodes = doc.getElementsByTagName("news");

						// iterate through each news item
						if (nodes != null && nodes.getLength() > 0) {
								for (int i = 0; i < nodes.getLength(); i++) {
								try {
									Element newsNode = (Element) nodes.item(i);
									Element newsIDNode = (Element) newsNode.getElementsByTagName("webid").item(0);
									Element publishedDateNode = (Element) newsNode.getElementsByTagName("publisheddate").item(0);
									Element linkNode = (Element) newsNode.getElementsByTagName("link").item(0);
									Element titleNode = (Element) newsNode.getElementsByTagName("title").item(0);
									//change to int
									webID = Integer.parseInt(newsIDNode.getFirstChild().getNodeValue());
									long publishedLong = Long.parseLong(publishedDateNode.getFirstChild().getNodeValue());
									GregorianCalendar publishedDateCal = new GregorianCalendar();
									// the feed gives the published date in seconds
									publishedDateCal.setTimeInMillis(publishedLong*1000);
									link = linkNode.getFirstChild().getNodeValue();
									title = titleNode.getFirstChild().getNodeValue();
									// New items start unread with NO; the insert of an already
									// stored web id is ignored, so that item keeps its read state.
									news = new News(webID,publishedDateCal,link,"NO", title);
									addNews(news);
								} catch (NullPointerException | NumberFormatException e) {
									// an item with a missing or non-numeric tag is skipped
									e.printStackTrace();
								}
							}//for loop
						}//nodes null check
					}//response code check
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException pce) {
		            pce.printStackTrace();
		        } catch (SAXException se) {
		            se.printStackTrace();
		        } finally {
		            if (inSecond != null) {
		                try {
		                    inSecond.close();
		                } catch (IOException e) {
		                    e.printStackTrace();
		                }
		            }
		            if (urlConnection != null) {
		                urlConnection.disconnect();
		            }
		        }
			return null;
		}

		  @Override
		  protected void onProgressUpdate(News news) {
			 //do nothing;
		  }
		 
		  @Override
		  protected void onPostExecute(Void unused) {
		    	
			  // When newsveCall is true, callingActivity must be a NewsViewver, or the casts below
			  // throw ClassCastException.
			  newsdbAdapter.close();
			  // The viewer that started this lookup lists the stored news again.
			  if (newsveCall) {
				  ((NewsViewver) callingActivity).newsList.clear();
				  ((NewsViewver) callingActivity).updateNewsList();
			  }
		  }

		  @Override
		  protected void onCancelled() {
		  }

	}

	
}
