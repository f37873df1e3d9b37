/*
 * Holds one company record, as read from the company table or built for the list screen, and
 * exposes it through getters only. The two calendars are returned by reference, so a caller that
 * changes them changes this object.
 */
package com.pelrabex;

import java.util.GregorianCalendar;

class Company
{
	private int companyWebId;
	private String link;
	private String name;
	private String serviceType;
	private String countryCode;
	private String countryName;
	private GregorianCalendar startDate;
	private GregorianCalendar stopDate;

	int getCompanyWebId()
	{
		return companyWebId;
	}

	String getLink()
	{
		return link;
	}

	public String getName()
	{
		return name;
	}

	String getServiceType()
	{
		return serviceType;
	}

	String getCountryCode()
	{
		return countryCode;
	}

	String getCountryName()
	{
		return countryName;
	}

	GregorianCalendar getStartDate()
	{
		return startDate;
	}

	GregorianCalendar getStopDate()
	{
		return stopDate;
	}

	/**
	 * The parameter order (countryCode, countryName, link, name, serviceType) matches cursor
	 * columns 2 to 6 as CompanyViewer reads them, not the field order.
	 */
	Company( int companyWebId, String countryCode, String countryName, String link, String name,
			String serviceType, GregorianCalendar startDate, GregorianCalendar stopDate )
	{
		this.companyWebId = companyWebId;

		this.countryCode = countryCode;
		this.countryName = countryName;
		this.link = link;
		this.name = name;
		this.serviceType = serviceType;
		this.startDate = startDate;
		this.stopDate = stopDate;

	}
}
