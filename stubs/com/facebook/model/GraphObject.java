/* Stand-in for the Facebook SDK 3.x GraphObject (sign-in service, not rebuilt). */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();
}
