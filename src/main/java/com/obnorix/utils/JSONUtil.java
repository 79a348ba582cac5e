/*
 * Static helpers that pack an RGB color into an int and read typed values from an org.json
 * JSONObject. Each getter returns a default (null, 0 or 0f) instead of throwing when the object is
 * null or the key is missing or of the wrong type, logging the exception in the latter cases.
 */
package com.obnorix.utils;

import com.obnorix.custom.ALog;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	/**
	 * Alpha is fixed at 0xFF and each channel keeps only its low 8 bits, e.g. (255, 128, 0) gives
	 * 0xFFFF8000, and r = 300 contributes 300 & 0xFF = 44.
	 */
	public static int getIntFromColor(int r, int g, int b) {
	      int rgb = 0xFF000000;
	      int red   = (r<<16) & 0x00FF0000; //Shift red 16-bits and mask out other stuff
	      int green = (g<<8)  & 0x0000FF00; //Shift Green 8-bits and mask out other stuff
	      int blue  = (b)     & 0x000000FF; //Mask out anything not blue.
	      rgb = rgb | red | green | blue; //0xFF000000 for 100% Alpha. Bitwise OR everything together.
	      return rgb;
	}
	
	public static String getStringFromJSON(JSONObject json, String key) {
		String result = null;
		try {
			if (json != null)
		 		result = json.getString(key);
		}catch (JSONException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * A stored 0 and a missing key both return 0, so callers cannot tell them apart.
	 */
	public static int getIntFromJSON(JSONObject json, String key) {
		int result = 0;
		try {
			if (json != null)
			{
				result = json.getInt(key);
				
			}
		}catch (JSONException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Reads the value as a string and parses it, so text that is not a number, such as "abc",
	 * raises NumberFormatException, which is caught and gives 0.
	 */
	public static float getFloatFromJSON(JSONObject json, String key) {
		float result = 0;
		try {
			if (json != null)
			{
				result = Float.parseFloat(json.getString(key));
				
			}
		}catch (JSONException | NumberFormatException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return result;
	}
	
	public static JSONObject getJSONObjectFromJSON(JSONObject json, String key){
		JSONObject result = null;
		try {
			if (json != null)
				result = json.getJSONObject(key);
		}catch (JSONException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return result;
	}

}
