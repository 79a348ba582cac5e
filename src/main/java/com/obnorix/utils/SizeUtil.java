/*
 * Picks a required photo size from the VM's maximum heap: above 120 MB very large, above 80 large,
 * above 40 medium, otherwise small. It then parses the matching string resource as an int. The
 * thresholds are exclusive, so exactly 80 MB gives medium.
 */
package com.obnorix.utils;

import com.obnorix.R;
import com.obnorix.custom.ALog;

public class SizeUtil {
	public static int getPhotoRequiredSize(){
		int size=0;
		Runtime rt = Runtime.getRuntime();
		int photoRequiredSizeId=0;
		
		// max heap in MB
		long max = rt.maxMemory()/1024/1024;
		
		if(max > 120){
			photoRequiredSizeId = R.string.photo_required_size_very_large;
			ALog.d("DimenType","DimenType: VeryLarge");
		}else if(max > 80){
			photoRequiredSizeId = R.string.photo_required_size_large;
			ALog.d("DimenType","DimenType: Large");
		}else if(max > 40){
			photoRequiredSizeId = R.string.photo_required_size_medium;
			ALog.d("DimenType","DimenType: Medium");
		}else{
			photoRequiredSizeId = R.string.photo_required_size_small;
			ALog.d("DimenType","DimenType: Small");
		}

		// Needs SessionData to hold an application context, and the string must be a plain integer
		// or parseInt throws NumberFormatException.
		size = Integer.parseInt(SessionData.getApplicationContext().getResources().getString(photoRequiredSizeId));
		ALog.d("DimenType","Size: " + size);
		return size;
	}
}
