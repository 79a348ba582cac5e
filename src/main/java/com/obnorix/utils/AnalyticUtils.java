/*
 * Forwards events and screen views to the tracker held by SessionData, dropping each call while
 * that tracker is null.
 */
package com.obnorix.utils;

public class AnalyticUtils {

	static public void sendEvent(String pcategory, String paction, String plabel, long pvalue) {
		if(SessionData.getGaTracker()!=null){
			SessionData.getGaTracker().sendEvent(pcategory, paction, plabel, pvalue);
		}
	}

	static public void sendView(String choiceLabel) {
		if (SessionData.getGaTracker() != null) {
			SessionData.getGaTracker().sendView(choiceLabel);
		}
	}
}
