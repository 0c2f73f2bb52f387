/*
 * Counts app usage in SharedPreferences and, when a count reaches its threshold, sends an empty
 * message to the matching screen's static handler through showDialog. readStatistics first clears
 * the four feature counters when the version name changes, then counts its own calls and signals
 * the home handler on every tenth one. The setXxxTimes methods each count one feature use and
 * signal after 40 searches or barcode scans, or after 20 promotion or DM views. All counting
 * happens only while the stored action is 0. Once action is set to a non-zero value, counting
 * stops until 180 days after the stored enter time, when action is set back to 0.
 */
package com.albetra.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.albetra.FmTmApplication;
import com.albetra.home.HomeActivity;
import com.albetra.home.SearchResultActivity;
import com.albetra.parity.FMComparePriceActivity;
import com.albetra.promotion.AusleseActivity;
import com.albetra.promotion.DMActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FMStatisticsManager {

	private static FMStatisticsManager instance = null;

	/**
	 * Name of the preferences file that holds the four feature counters and the last seen version
	 * name; each method that uses it opens it on every call.
	 */
	private final String STATISTICS = "statistics";
	private final String ACTION = "action";
	private final String ENTERTIMES = "entertimes";
	private final String ENTERNUMBER = "enternumber";
	private final String SEARCHTIMES = "searchtimes";
	private final String BARCODETIMES = "barcodetimes";
	private final String PROMOTIONTIMES = "promotiontimes";
	private final String DMTIMES = "dmtimes";
	private final String VERSIONNAME = "version";

	private Context mContext;
	/**
	 * Cached lazily by getSharedPerfs and holding the action, enter time and enter number, which
	 * are kept in a different file from the feature counters.
	 */
	private SharedPreferences preferences;

	public FMStatisticsManager() {
		// Uses the application context so the manager can outlive any activity.
		mContext = FmTmApplication.getInstance().getApplicationContext();
		preferences = null;
	}

	public static synchronized FMStatisticsManager getInstance() {
		if (instance == null) {
			instance = new FMStatisticsManager();
		}
		return instance;
	}

	/**
	 * Zeroes every feature counter and the enter number before signalling, so each threshold
	 * starts again from zero. from picks the handler (0 home, 1 search, 2 barcode, 3 promotion, 4
	 * DM); any other value only resets. A null static handler means the message is skipped.
	 */
	public synchronized void showDialog(int from) {
		reSet();
		setEnterNumber(0);
		switch (from) {
		case 1:
			// 1:搜索
			if (SearchResultActivity.handler != null) {
				SearchResultActivity.handler.sendEmptyMessage(5);
			}
			break;
		case 2:
			// 扫码
			if (FMComparePriceActivity.mHandler != null) {
				FMComparePriceActivity.mHandler.sendEmptyMessage(22);
			}
			break;
		case 3:
			// promotion
			if (AusleseActivity.handler != null) {
				AusleseActivity.handler.sendEmptyMessage(1);
			}
			break;
		case 4:
			// dm
			if (DMActivity.handler != null) {
				DMActivity.handler.sendEmptyMessage(3);
			}
			break;
		case 0:
			// 进入主页面
			if (HomeActivity.handler != null) {
				HomeActivity.handler.sendEmptyMessage(7);
			}
			break;
		}
	}

	/**
	 * Writes only the search, barcode, promotion and DM counters; the enter number, action and
	 * enter time live in the other file and stay unchanged.
	 */
	public synchronized void reSet() {
		SharedPreferences preferences = mContext.getSharedPreferences(STATISTICS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			editor.putInt(SEARCHTIMES, 0);
			editor.putInt(BARCODETIMES, 0);
			editor.putInt(PROMOTIONTIMES, 0);
			editor.putInt(DMTIMES, 0);
			editor.commit();
		}
	}

	public synchronized void readStatistics() {
		// Runs first so that a new version name clears the feature counters before any counting.
		getVersion();
		String enterTimes = getEnterTime();
		// When no time is stored yet, it records the current time and starts the enter number at
		// 1.
		if (enterTimes.equals("")) {
			setEnterTimes();
			setEnterNumber(1);
		} else {
			int action = getAction();
			// Example with action 0: a stored enter number of 9 becomes 10, wraps to 0 and signals
			// the home handler, and 0 is written back.
			if (action == 0) {
				int enterNumber = getEnterNumber();
				enterNumber++;
				if (enterNumber >= 10) {
					enterNumber = 0;
					showDialog(0);
				}
				setEnterNumber(enterNumber);
			} else {
				// With a non-zero action, counting waits until 180 days have passed since the
				// stored time. Then the time is renewed, action goes back to 0 so counting
				// resumes, and the home handler is signalled at once.
				if (isMoreThan6Months(enterTimes)) {
					setEnterTimes();
					setAction(0);
					showDialog(0);
				}
			}
		}
	}

	/**
	 * On a mismatch, including when no name is stored yet, it saves the running version name and
	 * clears the feature counters. The local preferences shadows the field and points at the
	 * statistics file.
	 */
	private void getVersion() {
		SharedPreferences preferences = mContext.getSharedPreferences(STATISTICS, Context.MODE_PRIVATE);
		String lastVersion = preferences.getString(VERSIONNAME, "");
		String version = FmTmApplication.getInstance().getFMUtil().getVersionName();
		if (!version.equals(lastVersion)) {
			preferences.edit().putString(VERSIONNAME, version).commit();
			reSet();
		}
	}

	/**
	 * Counts one promotion view while action is 0. Example: a stored 19 becomes 20, which wraps to
	 * 0 and signals the promotion handler. showDialog has already zeroed all counters, and this
	 * editor then writes 0 for its own key.
	 */
	public synchronized void setPromotionTimes() {
		SharedPreferences preferences = mContext.getSharedPreferences(STATISTICS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		int action = getAction();
		if (action == 0) {
			int times = preferences.getInt(PROMOTIONTIMES, 0);
			times++;
			if (times >= 20) {
				times = 0;
				showDialog(3);
			}
			if (editor != null) {
				editor.putInt(PROMOTIONTIMES, times);
				editor.commit();
			}
		}
	}

	/**
	 * Same pattern as the promotion counter, with a threshold of 40 and the search handler.
	 */
	public synchronized void setSearchTimes() {
		SharedPreferences preferences = mContext.getSharedPreferences(STATISTICS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		int action = getAction();
		if (action == 0) {
			int times = preferences.getInt(SEARCHTIMES, 0);
			times++;
			if (times >= 40) {
				times = 0;
				showDialog(1);
			}
			if (editor != null) {
				editor.putInt(SEARCHTIMES, times);
				editor.commit();
			}
		}
	}

	/**
	 * Threshold of 40, signalling the barcode handler.
	 */
	public synchronized void setBarcodeTimes() {
		SharedPreferences preferences = mContext.getSharedPreferences(STATISTICS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		int action = getAction();
		if (action == 0) {
			int times = preferences.getInt(BARCODETIMES, 0);
			times++;
			if (times >= 40) {
				times = 0;
				showDialog(2);
			}
			if (editor != null) {
				editor.putInt(BARCODETIMES, times);
				editor.commit();
			}
		}
	}

	/**
	 * Threshold of 20, signalling the DM handler; each count is also written to the error log.
	 */
	public synchronized void setDmTimes() {
		SharedPreferences preferences = mContext.getSharedPreferences(STATISTICS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		int action = getAction();
		if (action == 0) {
			int times = preferences.getInt(DMTIMES, 0);
			times++;
			Log.e("OMG", "dmTimes:" + times);
			if (times >= 20) {
				times = 0;
				showDialog(4);
			}
			if (editor != null) {
				editor.putInt(DMTIMES, times);
				editor.commit();
			}
		}
	}

	/**
	 * Stores the current time as text in the pattern that isMoreThan6Months parses back.
	 */
	private synchronized void setEnterTimes() {
		// 获取系统时间
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String now = formatter.format(curDate);
		SharedPreferences.Editor editor = getEditor();
		if (editor != null) {
			editor.putString(ENTERTIMES, now);
			editor.commit();
		}
	}

	private synchronized String getEnterTime() {
		getSharedPerfs();
		return preferences.getString(ENTERTIMES, "");
	}

	private synchronized void setEnterNumber(int enterNumber) {
		SharedPreferences.Editor editor = getEditor();
		if (editor != null) {
			editor.putInt(ENTERNUMBER, enterNumber);
			editor.commit();
		}
	}

	private synchronized int getEnterNumber() {
		getSharedPerfs();
		return preferences.getInt(ENTERNUMBER, 0);
	}

	/**
	 * Public so other code can stop counting by setting a non-zero value; readStatistics sets it
	 * back to 0 after 180 days.
	 */
	public synchronized void setAction(int action) {
		SharedPreferences.Editor editor = getEditor();
		if (editor != null) {
			editor.putInt(ACTION, action);
			editor.commit();
		}
	}

	private synchronized int getAction() {
		getSharedPerfs();
		return preferences.getInt(ACTION, 0);
	}

	/**
	 * Opens the second preferences file once and keeps it in the field; every getter and getEditor
	 * calls this first.
	 */
	private void getSharedPerfs() {
		if (preferences == null) {
			preferences = mContext.getSharedPreferences("review", Context.MODE_PRIVATE);
		}
	}

	private SharedPreferences.Editor getEditor() {
		getSharedPerfs();
		return preferences.edit();
	}

	/**
	 * Returns false when the text cannot be parsed or the stored time is less than 180 days old. A
	 * time in the future gives a negative difference and also returns false.
	 */
	private boolean isMoreThan6Months(String changeTime) {
		boolean result = false;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date;
		try {
			date = formatter.parse(changeTime);
		} catch (ParseException e) {
			return result;
		}
		Date curDate = new Date(System.currentTimeMillis());
		long auditTime = date.getTime();
		long currentTime = curDate.getTime();
		long time = (currentTime - auditTime) / 1000;
		// 180 days in seconds
		if (time >= 15552000) {
			result = true;
		}
		return result;
	}
}
