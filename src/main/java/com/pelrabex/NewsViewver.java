/*
 * Shows stored news items in a list and opens a tapped item's link in a browser. onCreate connects
 * the adapter to newsList and asks the database whether fresh items exist. It starts a network
 * refresh through NewsRefreshTask only when there are none and a connected network is present.
 * updateNewsList copies every row returned by queryNews into newsList and redraws the list. Each
 * database access here opens and then closes the shared NewsDatabaseAdapter. A tap marks the item
 * read in the database, rebuilds newsList from the database and then sends an ACTION_VIEW intent
 * for the item's link.
 */
package com.pelrabex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Lists stored news items. It fetches from the network only when the database reports no fresh
 * items, then always fills the list from the database, and again when that fetch ends.
 */
public class NewsViewver extends Activity {

    /**
     * Backing list handed to newsListAdapter itself, so the adapter reads this list directly and
     * changes to it appear after notifyDataSetChanged.
     */
    ArrayList<News> newsList;
    private NewsArrayAdapter newsListAdapter;
    private ListView newsListView;
    /**
     * Holds the refresh started by refreshNews and is reassigned each time a connected network is
     * found.
     */
    private NewsRefreshTask newsLookupThread = null;
    private NewsDatabaseAdapter newsAdapter;
    /**
     * Item from the latest tap, used by the click handler to mark it read and to open its link.
     */
    private News selectedNews;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_veiwer);

        newsAdapter = new NewsDatabaseAdapter(this);
        newsListView = findViewById(R.id.newsViewerListView);

        newsList = new ArrayList<>();
        newsListAdapter = new NewsArrayAdapter(NewsViewver.this, R.layout.news_viewer_list_item, newsList);
        newsListView.setAdapter(newsListAdapter);
        newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes newsList directly, which matches the rows because the adapter
                // wraps this same list.
                selectedNews = newsList.get(position);
                newsAdapter.open();
                // The item is flagged read by its web id before the list is reloaded, so the
                // reloaded rows carry the new read status.
                newsAdapter.markasREAD(selectedNews.getNewsWebId());
                newsAdapter.close();
                // updateNewsList appends without clearing, so the list is emptied first; otherwise
                // every row would appear twice.
                newsList.clear();
                updateNewsList();
                // The tapped row is also recoloured here, since getView only ever sets the unread
                // colour.
                TextView uiTitle=(TextView)view.findViewById(R.id.newsViewerListItemTitle);
                uiTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.pure_black));
                // The link goes to whichever app handles ACTION_VIEW for this URI.
                Uri webpage = Uri.parse(selectedNews.getNewsLink());
                startActivity(new Intent(Intent.ACTION_VIEW, webpage));

            }
        });



        // Whether or not a refresh was started, the list is filled from whatever the database
        // holds at this point. A refresh fills it again when it ends.
        if (!areThereFreshNewsLoadedAlready())
            {
                refreshNews();
            }

            updateNewsList();


    }

    //--------------------------------------------//--------------------------------------------
    boolean areThereFreshNewsLoadedAlready() {
        boolean cisty=false;

        // The database is opened only for this one query and is closed before the result is
        // returned.
        newsAdapter.open();
        cisty=newsAdapter.areThereFreshNews();
        newsAdapter.close();

        return (cisty);

    }
    //--------------------------------------------//--------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();

    }
    //--------------------------------------------//--------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();

    }

    //--------------------------------------------//------------------------------------------------
    void updateNewsList() {

        newsAdapter.open();
        // Columns are read by position: 1 as an int id, 2 as epoch milliseconds, and 3 to 5 as
        // strings, so the query's column order must match this mapping; column 0 is not read.
        Cursor cursor=newsAdapter.queryNews();

        // Rows are added after whatever newsList already holds; when the query returns no rows,
        // the only effect is a toast.
        if (cursor.moveToFirst()) {
            do {
                GregorianCalendar foundPublishedDate= new GregorianCalendar();
                foundPublishedDate.setTimeInMillis(cursor.getLong(2));
                News newsFromCursor = new News(cursor.getInt(1),
                        foundPublishedDate,
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5));
                newsList.add(newsFromCursor);


            } while (cursor.moveToNext());

            newsAdapter.deactivateNotify();
            newsListAdapter.notifyDataSetChanged();

        } else {
            Toast.makeText(getApplicationContext(), R.string.companyViewer_emptyList, Toast.LENGTH_SHORT).show();
        }
        cursor.close();


        newsAdapter.close();


    }

    //--------------------------------------------//------------------------------------------------
    private void refreshNews() {
        // getActiveNetworkInfo returns null when there is no active network, which gets its own
        // message; a network that is present but not connected gets a different one.
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            if(networkInfo.isConnected())
            {
                newsLookupThread = new NewsRefreshTask(NewsViewver.this, true);
                newsLookupThread.refreshNews();
            }
            else
            {
                Toast.makeText(this, "Internet connection lost. Cannot refresh news list", Toast.LENGTH_LONG).show();
            }

        }
        else
        {
            Toast.makeText(this, "Your internet connectivityy is off. Cannot refresh news list", Toast.LENGTH_LONG).show();
        }
    }

    //===================================================

    private class NewsArrayAdapter extends ArrayAdapter<News> {
        /**
         * Layout id inflated for every row.
         */
        int resource;
        int lastResource;

        NewsArrayAdapter(Context _context, int _resource, List<News> items) {
            super(_context, _resource, items);
            resource = _resource;

        }


        /**
         * A new LinearLayout is built and inflated on every call and convertView is never reused,
         * so a colour set for one row cannot carry over to another.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GregorianCalendar thePublishedDate;
            News aNews = (News) getItem(position);
            String aNewsTitle = "";
            String aNewsReadStatus= "";

            // A null item gives an empty title, an empty status and the current time as its date.
            if (aNews != null) {
                aNewsTitle = aNews.getNewsTitle();


            }
            if (aNews != null) {
                aNewsReadStatus = aNews.getNewsRead();


            }

            if (aNews != null) {
                thePublishedDate = aNews.getPublishedDate();
            } else {
                thePublishedDate = new GregorianCalendar();
            }


            LinearLayout newsListItemView;
            newsListItemView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            vi.inflate(resource, newsListItemView, true);





            TextView title = (TextView) newsListItemView.findViewById(R.id.newsViewerListItemTitle);
            // Only the exact status "NO" gets the unread colour; any other value keeps the colour
            // the inflated layout gives.
            if (aNewsReadStatus.equals("NO"))
             title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.news_to_read));



            // The date prints as day.month.year without zero padding; Calendar.MONTH counts from
            // 0, hence the +1, so a MONTH of 0 prints as 1.
            TextView pubDate = (TextView) newsListItemView.findViewById(R.id.newsViewerListItemPublisheddate);

            title.setText(aNewsTitle);
            // FORMAT THE DATE
            pubDate.setText(Integer.toString(thePublishedDate.get(Calendar.DAY_OF_MONTH)) + "." + Integer.toString(thePublishedDate.get(Calendar.MONTH) + 1) + "." + Integer.toString(thePublishedDate.get(Calendar.YEAR)));


            return newsListItemView;
        }
    }

}
