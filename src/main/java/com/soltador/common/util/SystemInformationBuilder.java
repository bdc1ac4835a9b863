/*
 * Collects labelled device, app, system and locale details as key/value text and joins them into
 * one multi-line string. Each add method turns its input into one or more rows, using localized
 * titles from string resources as keys, and returns the builder so calls can be chained. Every row
 * goes through add(String, String), which drops empty keys or values. build() then walks the map
 * and joins the rows.
 */
package com.soltador.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.soltador.common.R;
import com.soltador.common.measuringunit.MeasuringUnit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class SystemInformationBuilder
{
	/**
	 * Title-to-value map. Because it is a HashMap, adding a row whose title already exists
	 * replaces the earlier value, and build() output follows hash order rather than the order of
	 * the add calls.
	 */
	private Map mShare;
	/**
	 * Joins the main unit's value and the sub unit's value within one row, e.g. "1234 / 5678".
	 */
	private static final String SEPARATOR = " / ";
	private Context mContext;
	
	public SystemInformationBuilder(Context context)
	{
		mShare = new HashMap();
		mContext = context;
	}
	
	/**
	 * Adds six rows only when both units are present; if either is null nothing is added. In each
	 * row an absent field becomes "-", so a sub unit without a serial number gives "1234 / -".
	 */
	public SystemInformationBuilder add(MeasuringUnit mainUnit, MeasuringUnit subUnit)
	{
		if(mainUnit != null && subUnit != null)
		{
			add(mContext.getResources().getString(R.string.InfoScreenDeviceNameTitle), mainUnit.getName() + SEPARATOR + subUnit.getName());
			add(mContext.getResources().getString(R.string.InfoScreenSerialNumberTitle), (mainUnit.hasSerialNo() ? mainUnit.getSerialNo() : "-") + SEPARATOR + (subUnit.hasSerialNo() ? subUnit.getSerialNo() : "-"));
			add(mContext.getResources().getString(R.string.InfoScreenHWVersionTitle), (mainUnit.hasHardwareRevision() ? mainUnit.getHardwareRevision() : "-") + SEPARATOR + (subUnit.hasHardwareRevision() ? subUnit.getHardwareRevision() : "-"));
			add(mContext.getResources().getString(R.string.InfoScreenFirmwareVersionTitle), (mainUnit.hasFirmwareRevision() ? mainUnit.getFirmwareRevision() : "-") + SEPARATOR + (subUnit.hasFirmwareRevision() ? subUnit.getFirmwareRevision() : "-"));
			add(mContext.getResources().getString(R.string.InfoScreenSubsystemHWVersionTitle), (mainUnit.hasSubHardwareRevision() ? mainUnit.getSubHardwareRevision() : "-") + SEPARATOR + (subUnit.hasSubHardwareRevision() ? subUnit.getSubHardwareRevision() : "-"));
			add(mContext.getResources().getString(R.string.InfoScreenSubsystemSWVersionTitle), (mainUnit.hasSubFirmwareRevision() ? mainUnit.getSubFirmwareRevision() : "-") + SEPARATOR + (subUnit.hasSubFirmwareRevision() ? subUnit.getSubFirmwareRevision() : "-"));
		}		
		return this;
	}
	
	/**
	 * The package name comes from the constructor's context, while the version is read from the
	 * activity's package info and written as "name#code", e.g. "2.1#21". If the package lookup
	 * fails, the version row is "Unknown".
	 */
	public SystemInformationBuilder add(Activity parent)
	{
		if(parent == null) return this;
		
		add("Package name", mContext.getApplicationContext().getPackageName());		
		try
		{
			int versionCode = parent.getPackageManager().getPackageInfo( parent.getApplication().getPackageName(), 0 ).versionCode;
			String versionName = parent.getPackageManager().getPackageInfo( parent.getApplication().getPackageName(), 0 ).versionName;
			add(mContext.getResources().getString(R.string.InfoScreenAppVersionTitle), versionName + "#" + versionCode);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			add(mContext.getResources().getString(R.string.InfoScreenAppVersionTitle), "Unknown");
		}		
				
		return this;
	}
	
	public SystemInformationBuilder addSystem()
	{
		add(mContext.getResources().getString(R.string.InfoScreenAndroidDeviceTitle), Build.MANUFACTURER + " " + Build.MODEL);
		 add(mContext.getResources().getString(R.string.InfoScreenAndroidVersionTitle), Build.VERSION.RELEASE + "");
		return this;
	}
	
	/**
	 * A language-only locale has an empty country, so its country row is dropped by add(String,
	 * String).
	 */
	public SystemInformationBuilder add(Locale locale)
	{
		if(locale == null) return this;
		add(mContext.getResources().getString(R.string.InfoScreenCountryCodeTitle), locale.getCountry());
		add(mContext.getResources().getString(R.string.InfoScreenLanguageTitle), locale.getLanguage());
		return this;
	}
	
	/**
	 * TextUtils.isEmpty treats null as empty, so a null or empty key or value is silently skipped
	 * and nothing is stored.
	 */
	public SystemInformationBuilder add(String key, String value)
	{
		if(TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return this;
		mShare.put(key, value);
		return this;
	}
	
	/**
	 * Each row becomes "key: value" followed by a newline and a space, so every line after the
	 * first starts with a space. An empty builder returns an empty string.
	 */
	public String build()
	{
		String infoString = new String();
		Iterator iter =	mShare.keySet().iterator();
		while(iter.hasNext())
		{
			String key = (String)iter.next();
			infoString += key + ": " + mShare.get(key) + "\n ";
		}
		return infoString;
	}
}
