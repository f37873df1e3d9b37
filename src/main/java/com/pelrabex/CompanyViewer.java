/*
 * Lists cached companies from CompanyDatabaseAdapter. On create it loads the companies of the
 * country code held in GlobalState, or all of them when that code is empty. It falls back to all
 * companies when that country has none. Each load turns cursor rows into Company objects in
 * companyList, appends one extra buy entry at the end and notifies the adapter. The adapter draws
 * that last position with its own layout. Tapping a row opens its link with ACTION_VIEW. One
 * button re-sorts by name and another clears the country filter and sorts by country name.
 */
package com.pelrabex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class CompanyViewer extends Activity
{
	/**
	 * The application object, shared across screens; its countryCode selects the filtered or
	 * unfiltered list.
	 */
	GlobalState CacheData;
	/**
	 * Backs the adapter directly, so a change followed by notifyDataSetChanged updates the
	 * ListView. After each successful load its last element is the buy entry.
	 */
	private ArrayList<Company> companyList;
	private CompanyArrayAdapter adapter;
	private ListView companyListView;
	private Company selectedCompany;
	private CompanyDatabaseAdapter dbAdapter;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CacheData = (GlobalState) getApplication();
		setContentView(R.layout.activity_company_viewer);

        dbAdapter = new CompanyDatabaseAdapter(CompanyViewer.this);
        companyListView = (ListView) findViewById(R.id.companyViewerListView);

		companyList = new ArrayList<Company>();
		// Two layouts are passed: one for ordinary rows and one for the final buy row.
		adapter = new CompanyArrayAdapter(this, R.layout.company_viewer_list_item, R.layout.company_viewer_list_subscribe, companyList);
        companyListView.setAdapter(adapter);

		if (CacheData.countryCode.equals(""))
		{
			updateCompanyList();
		} else {
			updateCountryCodeCompanyList(CacheData.countryCode);
		}
		companyListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions map straight onto companyList, so the buy entry opens the buyURL
				// string resource.
				selectedCompany = companyList.get(position);
				Toast.makeText(getApplicationContext(), selectedCompany.getName(), Toast.LENGTH_SHORT).show();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(selectedCompany.getLink())));
			}
		});
		this.findViewById(R.id.companyViewerSortName).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (CacheData.countryCode.equals(""))
				{
					updateCompanyListOrderByName();
				} else {
					updateCountryCodeCompanyListOrderByName(CacheData.countryCode);
				}
			}
		});
		this.findViewById(R.id.companyViewerShowCountries).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clearing the shared code also makes a later sort-by-name use all companies.
				CacheData.countryCode = "";
				updateCompanyListOrderByCountry();
			}
		});
	}

	/**
	 * Builds a list-only entry that is never written to the database. It has web id -1, an empty
	 * country name and both dates set to now. Its name and serviceType fields carry the buy title
	 * and content that the last-row layout shows.
	 */
	private void putBuyElement()
	{
		Company buyCompany = new Company(
                -1,
                "PL",
                "",
				getResources().getString(R.string.buyURL),
				getResources().getString(R.string.CompanyViewerBuyTitle),
                getResources().getString(R.string.CompanyViewerBuyContent),
				new GregorianCalendar(),
                new GregorianCalendar()
                );
		companyList.add(buyCompany);
	}

	/**
	 * Reads columns 1 to 8 in the projection order of countryCodeQuery, with columns 7 and 8 as
	 * epoch milliseconds. It appends without clearing, which suits onCreate, where the list starts
	 * empty.
	 */
	private void updateCountryCodeCompanyList(String countryCode)
	{
		Company company;
		Cursor cachedCompanies;
		GregorianCalendar startDate;
		GregorianCalendar stopDate;
		dbAdapter.open();
		cachedCompanies = dbAdapter.countryCodeQuery(countryCode);
		if (cachedCompanies.moveToFirst())
		{
			do
			{
				startDate = new GregorianCalendar();
				stopDate = new GregorianCalendar();

				startDate.setTimeInMillis(cachedCompanies.getLong(7));
				stopDate.setTimeInMillis(cachedCompanies.getLong(8));
				company = new Company(
						cachedCompanies.getInt(1),
						cachedCompanies.getString(2),
						cachedCompanies.getString(3),
						cachedCompanies.getString(4),
						cachedCompanies.getString(5),
						cachedCompanies.getString(6),
                        startDate,
                        stopDate
                );
				companyList.add(company);
			}
			while (cachedCompanies.moveToNext());
			// Added after the loop so it is the last item, which getView relies on.
			putBuyElement();
			adapter.notifyDataSetChanged();
			cachedCompanies.close();
			dbAdapter.close();
		} else {
			// The cursor and database are closed before falling back, because updateCompanyList
			// opens the adapter again.
			cachedCompanies.close();
			dbAdapter.close();
			updateCompanyList();
		}
	}

	/**
	 * Loads every row, newest stop date first, appending to companyList. When the table is empty
	 * it shows a toast and adds no buy entry.
	 */
	private void updateCompanyList()
	{
		Company company;
		Cursor cachedCompanies;
		GregorianCalendar startDate;
		GregorianCalendar stopDate;
		dbAdapter.open();
		cachedCompanies = dbAdapter.queryCompanies();
		if (cachedCompanies.moveToFirst())
		{
			do
			{
				startDate = new GregorianCalendar();
				stopDate = new GregorianCalendar();
				startDate.setTimeInMillis(cachedCompanies.getLong(7));
				stopDate.setTimeInMillis(cachedCompanies.getLong(8));
				company = new Company(
						cachedCompanies.getInt(1),
						cachedCompanies.getString(2),
						cachedCompanies.getString(3),
						cachedCompanies.getString(4),
						cachedCompanies.getString(5),
						cachedCompanies.getString(6),
                        startDate,
                        stopDate
                );
				companyList.add(company);
			}
			while (cachedCompanies.moveToNext());
			putBuyElement();
			adapter.notifyDataSetChanged();
		} else {
			Toast.makeText(getApplicationContext(), R.string.companyViewer_emptyList, Toast.LENGTH_SHORT).show();
		}
		cachedCompanies.close();
		dbAdapter.close();
	}

	private void updateCompanyListOrderByName()
	{
		Company company;
		Cursor cachedCompanies;
		GregorianCalendar startDate;
		GregorianCalendar stopDate;
		dbAdapter.open();
		cachedCompanies = dbAdapter.queryCompaniesOrderByName();
		if (cachedCompanies.moveToFirst())
		{
			// The list is cleared only when rows exist, so an empty result leaves the current
			// list, including its buy entry, on screen.
			companyList.clear();
			do
			{
				startDate = new GregorianCalendar();
				stopDate = new GregorianCalendar();
				startDate.setTimeInMillis(cachedCompanies.getLong(7));
				stopDate.setTimeInMillis(cachedCompanies.getLong(8));
				company = new Company(
						cachedCompanies.getInt(1),
						cachedCompanies.getString(2),
						cachedCompanies.getString(3),
						cachedCompanies.getString(4),
						cachedCompanies.getString(5),
						cachedCompanies.getString(6),
                		startDate,
                		stopDate
                );
				companyList.add(company);
			}
			while (cachedCompanies.moveToNext());
			putBuyElement();
			adapter.notifyDataSetChanged();
		}
		cachedCompanies.close();
		dbAdapter.close();
	}

    /**
     * A country with no rows falls back to all companies sorted by name.
     */
    private void updateCountryCodeCompanyListOrderByName(String countryCode)
    {
        Company company;
        Cursor cachedCompanies;
        GregorianCalendar startDate;
        GregorianCalendar stopDate;
        dbAdapter.open();
        cachedCompanies = dbAdapter.queryCountryCodeCompaniesOrderByName(countryCode);
        if (cachedCompanies.moveToFirst())
        {
            companyList.clear();
            do
            {
                startDate = new GregorianCalendar();
                stopDate = new GregorianCalendar();
                startDate.setTimeInMillis(cachedCompanies.getLong(7));
                stopDate.setTimeInMillis(cachedCompanies.getLong(8));
                company = new Company(
                        cachedCompanies.getInt(1),
                        cachedCompanies.getString(2),
                        cachedCompanies.getString(3),
                        cachedCompanies.getString(4),
                        cachedCompanies.getString(5),
                        cachedCompanies.getString(6),
                        startDate,
                        stopDate
                );
                companyList.add(company);
            }
            while (cachedCompanies.moveToNext());
            putBuyElement();
            adapter.notifyDataSetChanged();
            cachedCompanies.close();
            dbAdapter.close();
        } else {
            cachedCompanies.close();
            dbAdapter.close();
            updateCompanyListOrderByName();
        }
    }

	/**
	 * Orders by country name. An empty result leaves the current list unchanged and shows no
	 * message.
	 */
	private void updateCompanyListOrderByCountry()
	{
		Company company;
		Cursor cachedCompanies;
		GregorianCalendar startDate;
		GregorianCalendar stopDate;
		dbAdapter.open();
		cachedCompanies = dbAdapter.queryCompaniesOrderByCountry();
		if (cachedCompanies.moveToFirst())
		{
			companyList.clear();
			do
			{
				startDate = new GregorianCalendar();
				stopDate = new GregorianCalendar();
				startDate.setTimeInMillis(cachedCompanies.getLong(7));
				stopDate.setTimeInMillis(cachedCompanies.getLong(8));
				company = new Company(
                        cachedCompanies.getInt(1),
                        cachedCompanies.getString(2),
                        cachedCompanies.getString(3),
                        cachedCompanies.getString(4),
                        cachedCompanies.getString(5),
                        cachedCompanies.getString(6),
                        startDate,
                        stopDate
                );
                companyList.add(company);
			}
			while (cachedCompanies.moveToNext());
			putBuyElement();
			adapter.notifyDataSetChanged();
		}
		cachedCompanies.close();
		dbAdapter.close();
	}

	/**
	 * Every getView call inflates a new RelativeLayout from one of the two layouts; convertView is
	 * not reused.
	 */
	private class CompanyArrayAdapter extends ArrayAdapter<Company>
	{
		int lastResource;
		int resource;

		CompanyArrayAdapter(Context context, int resource, int lastResource, List<Company> companyList)
		{
			super(context, resource, companyList);
			this.resource = resource;
			this.lastResource = lastResource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			RelativeLayout companyListItem;
			String name;
			String country;
			String keywords;
			// The null checks give empty strings for the three texts when an item is missing.
			Company tmp = this.getItem(position);

			if (tmp != null)
			{
				name = tmp.getName();
			} else {
				name = "";
			}
			if (tmp != null)
			{
				country = tmp.getCountryName();
			} else {
				country = "";
			}
			if (tmp != null)
			{
				keywords = tmp.getServiceType();
			} else {
				keywords = "";
			}
			// the last item is the buy element
			if (position == companyList.size() - 1)
			{
				// The buy row shows only the name and serviceType texts; the country is not
				// displayed.
				companyListItem = new RelativeLayout(this.getContext());
				LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(lastResource, companyListItem, true);
				TextView subscribeMain = (TextView) companyListItem.findViewById(R.id.company_viewer_list_subscribe_main);
				TextView subscribeLow = (TextView) companyListItem.findViewById(R.id.company_viewer_list_subscribe_low);
				subscribeMain.setText(name);
				subscribeLow.setText(keywords);
			} else {
				// Ordinary rows show name, country name and service type in their three TextViews.
				companyListItem = new RelativeLayout(this.getContext());
				LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(resource, companyListItem, true);
				TextView companyListItemName = (TextView) companyListItem.findViewById(R.id.companyViewerListItemName);
				TextView companyListItemCountry = (TextView) companyListItem.findViewById(R.id.companyViewerListItemCountry);
				TextView companyListItemKeyWords = (TextView) companyListItem.findViewById(R.id.companyViewerListItemKeyWords);
				companyListItemName.setText(name);
				companyListItemCountry.setText(country);
				companyListItemKeyWords.setText(keywords);
			}
			return companyListItem;
		}
	}
}
