/*
 * Decides whether to prompt the user about their city, keeping state in the "citystate"
 * preferences: ISSHOW records that the prompt was shown and LASTCITY the city it was shown for.
 * isShowCityDialog compares the located city with the stored one and with the server's city by
 * their first two characters, and writes both keys whenever it answers true. setShowCityDialog
 * lets callers set or reset the shown flag.
 */
package com.albetra;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class FMAutoChangeCityManager
{
	private Context mContext;
	private final String CITYSTATE = "citystate";
	private final String ISSHOW = "isshow";
	private final String LASTCITY = "lastcity";
	private static FMAutoChangeCityManager instance = null;
	
	public FMAutoChangeCityManager()
	{
		mContext = FmTmApplication.getInstance().getApplicationContext();
	}
	
	/**
	 * synchronized so concurrent first calls cannot build two instances.
	 */
	public static synchronized FMAutoChangeCityManager getInstance()
	{
		if (instance == null)
			instance = new FMAutoChangeCityManager();
		return instance;
	}
	
	/**
	 * Returns false without writing if any name is empty or a city is shorter than two characters.
	 * Example: last "ABx", located "ABy", server "CD": prefixes match and the server lacks "AB",
	 * so the first call returns true and sets ISSHOW; later calls return false until
	 * setShowCityDialog(false). If located becomes "EFz", the prefix differs and true is returned
	 * regardless of ISSHOW.
	 */
	public boolean isShowCityDialog()
	{
		boolean isShow = false;
		SharedPreferences sp = mContext.getSharedPreferences(
				CITYSTATE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit(); 
		String serverCity = FmTmApplication.getInstance().getServerCityName();
		String locatedCity = FmTmApplication.getInstance().getLocation().getCity();
		// Falls back to the beijing string resource when nothing has been stored yet.
		String lastCity = sp.getString(LASTCITY,
				FmTmApplication.getInstance().getString(R.string.beijing));
		boolean alreadyShown = sp.getBoolean(ISSHOW, false);
		if (!TextUtils.isEmpty(serverCity) && !TextUtils.isEmpty(locatedCity)
				&& !TextUtils.isEmpty(lastCity) && lastCity.length() >= 2
				&& locatedCity.length() >= 2)
		{
			String lastCityPrefix = lastCity.substring(0, 2);
			String locatedCityPrefix = locatedCity.substring(0, 2);

			if (lastCityPrefix.equals(locatedCityPrefix))
			{
				if (!serverCity.contains(locatedCityPrefix) && !alreadyShown)
				{
					editor.putBoolean(ISSHOW, true);
					editor.putString(LASTCITY, locatedCity);
					editor.commit();
					isShow = true;
				}
			}
			else
			{
				if (!serverCity.contains(locatedCityPrefix))
				{
					editor.putBoolean(ISSHOW, true);
					editor.putString(LASTCITY, locatedCity);
					editor.commit();
					isShow = true;
				}
			}
		}
		return isShow;
	}
	
	public void setShowCityDialog(boolean isShow)
	{
		SharedPreferences sp = mContext.getSharedPreferences(
				CITYSTATE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit(); 
		// apply writes asynchronously, unlike the commit used in isShowCityDialog.
		editor.putBoolean(ISSHOW, isShow).apply();
	}
}
