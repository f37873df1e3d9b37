/*
 * Holds one news item from the feed (web id, publication time, link, read flag and title), exposed
 * through getters only.
 */
package com.pelrabex;

import java.util.GregorianCalendar;

class News {




	private String newsLink;
	private String newsRead;
	private String newsTitle;
	private GregorianCalendar publishedDate;
	private int newsWebId;
	int getNewsWebId() {return newsWebId;}
	String getNewsLink() {return newsLink;}
	String getNewsTitle() {return newsTitle;}
	String getNewsRead() {return newsRead;}
	GregorianCalendar getPublishedDate() {return publishedDate;}
	
	News(int newsID, GregorianCalendar newsDate, String link, String read, String title) {
		this.newsWebId=newsID;
		this.publishedDate=newsDate;
		this.newsLink=link;
		this.newsRead=read;
		this.newsTitle=title;
	}
	
		/**
		 * Builds multi-line debug text preceded by three newlines; a null publishedDate throws
		 * NullPointerException here.
		 */
		String onString() {
			String out="\n\n\n";
		out =out+"webid="+Integer.toString(newsWebId)+"\n"+"date="+publishedDate.toString()+"\n"+"link="+newsLink+"\n"+"read="+newsRead+"\n"+"title="+newsTitle;
		return out;
	}

}
