package com.obnorix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnorix.custom.ALog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
	private static String INITIAL_DATE_SGTKUSERCHECK = "2010/10/10";
	
	/**
	 * Checks whether at least one day has passed since ALML need-version-up was last fetched
	 *
	 * @return  true if one day or more has passed
	 */
	public static boolean isSpentOneDayWhenGettingALML_NEED_VERSION_UP() {
		boolean result = false;
		
		// getContext must return a live context here; a null one throws NullPointerException.
		SharedPreferences preferences = ContextManager.getContext()
				.getSharedPreferences("HomeScreenActivity", Context.MODE_PRIVATE);
		
		String showed_num_homescreenactivity = preferences.getString("smpsuser_last_get_date_alml_need_version_up",
				DateUtils.INITIAL_DATE_SGTKUSERCHECK);
		
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		String currentDateString = sdf.format(date);

		try {			
			// The stored value carries a trailing slash from setDateGettingALML_NEED_VERSION_UP,
			// which parse ignores because DateFormat.parse(String) stops after the pattern. The
			// default initial date makes the first call true.
			if (DateUtils.differenceDays(currentDateString, showed_num_homescreenactivity, sdf) >= 1) {
				result = true;
			}
		} catch (ParseException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
			// An unparseable stored date keeps this false until a new date is stored.
			result = false;
		}
		return result;
	}
	
	/**
	 * Stores today's date as the last ALML need-version-up fetch date
	 */
	public static void setDateGettingALML_NEED_VERSION_UP() {
		SharedPreferences preferences = ContextManager.getContext().getSharedPreferences("HomeScreenActivity", Context.MODE_PRIVATE);
		Date date = new Date();
		// The quoted slashes produce "yyyy/MM/dd/", and the trailing slash is tolerated when read
		// back with "yyyy/MM/dd".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy'/'MM'/'dd'/'");
		String currentDateString = sdf.format(date);
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("smpsuser_last_get_date_alml_need_version_up", currentDateString);
		editor.commit();
	}

	/**
	 * Checks whether 30 days or more have passed since the last SGTK user check;
	 * if so, stores today's date as the last check date
	 *
	 * @return  true if the check is needed
	 */
	public static boolean isNeedSgtkUserCheck() {
		boolean result = false;
		SharedPreferences preferences = ContextManager.getContext().getSharedPreferences("HomeScreenActivity", Context.MODE_PRIVATE);
		String showed_num_homescreenactivity = preferences.getString("last_showed_date_homescreenactivity",
				DateUtils.INITIAL_DATE_SGTKUSERCHECK);
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		String currentDateString = sdf.format(date);

		try {			
			// A clock set back gives a negative difference, which also counts as under 30.
			if (DateUtils.differenceDays(currentDateString, showed_num_homescreenactivity, sdf) < 30) { // if last check is less than 30 days, NG
				return result;
			}
		} catch (ParseException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
			return result;
		}
		// Today is stored only when true is returned, so the next true comes 30 days later.
		result = true;

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("last_showed_date_homescreenactivity", currentDateString);
		editor.commit();
		return result;
	}

	/**
	 * Resets the last SGTK user check date to the initial date
	 */
	public static void resetSgtkUserCheck() {
		SharedPreferences preferences = ContextManager.getContext().getSharedPreferences("HomeScreenActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// With the initial date stored, the next isNeedSgtkUserCheck returns true.
		editor.putString("last_showed_date_homescreenactivity", DateUtils.INITIAL_DATE_SGTKUSERCHECK);
		editor.commit();
	}

	/**
	 * Difference between two dates
	 *
	 * @param date1 the first date
	 * @param date2 the second date
	 * @return  int difference between two dates
	 */
	public static int differenceDays(Date date1, Date date2) {
		TimeZone tz = TimeZone.getDefault();
		long datetime1 = date1.getTime() + tz.getOffset(date1.getTime());
		long datetime2 = date2.getTime() + tz.getOffset(date2.getTime());
		long one_date_time = 1000L * 60 * 60 * 24;
		// Integer division truncates toward zero. 259,200,000 ms gives 3 days, the gap is taken in
		// local time so a daylight-saving change does not shorten it, and an earlier date1 gives a negative result.
		long diffDays = (datetime1 - datetime2) / one_date_time;
		return (int) diffDays;
	}

	/**
	 * String to date
	 * 
	 * @param strDate
	 *            example :2010/10/10
	 * @param formatStr
	 *            example : yyyy/MM/dd
	 * @return the parsed date, or null if parsing fails
	 */
	public static Date stringToDate(String strDate, String formatStr) {
		ALog.i("DateUtils", "stringToDate:" + strDate);
		DateFormat format = new SimpleDateFormat(formatStr);
		java.util.Date date = null;
		try {
			date = format.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * Difference between two dates
	 * 
	 * @param strDate1
	 *            the first date
	 * @param strDate2
	 *            the second date
	 * @return int difference between two dates
	 * @throws ParseException
	 */
	public static int differenceDays(String strDate1, String strDate2, DateFormat format) throws ParseException {
		java.util.Date date1 = format.parse(strDate1);
		java.util.Date date2 = format.parse(strDate2);
		return DateUtils.differenceDays(date1, date2);
	}
}
