package com.obnorix.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Patterns;

import java.math.BigDecimal;
import java.util.ArrayList;

public class PapeUtils {

	public static boolean checkInstalledApp(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Rounds up to the given number of decimals: roundUp(1.3612f, 2) is 1.37. */
	public static float roundUp(float value, int decimals) {
		return new BigDecimal(Float.toString(value)).setScale(decimals, BigDecimal.ROUND_UP).floatValue();
	}

	/** The e-mail addresses of the accounts on the device, each once. */
	public static ArrayList<String> getListEmailInPhone(Context context) {
		ArrayList<String> emails = new ArrayList<String>();
		for (Account account : AccountManager.get(context).getAccounts()) {
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && !emails.contains(account.name)) {
				emails.add(account.name);
			}
		}
		return emails;
	}
}
