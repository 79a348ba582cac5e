/* Stand-in for the Facebook SDK 3.x Response (sign-in service, not rebuilt): always an error, with no graph object. */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final String mError;

	Response(String error) {
		mError = error;
	}

	public GraphObject getGraphObject() {
		return null;
	}

	public String getError() {
		return mError;
	}

	@Override
	public String toString() {
		return "{Response: error: " + mError + "}";
	}
}
