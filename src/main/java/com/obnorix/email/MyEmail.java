/*
 * Builds a send intent with recipients, subject, body and one stream attachment, then opens a
 * chooser from the given context. The constructor only stores values and pins the intent to a
 * fixed compose activity by package and class name. The text extras are copied into the intent
 * only in sendMail, so the attachment setters may be called any time before it.
 */
package com.obnorix.email;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.obnorix.custom.ALog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyEmail extends Object {

	Intent mEmail;
	Context mContext;
	String[] mTo;
	String[] mBCC;
	String[] mCC;
	String mSubject;
	String mBody;

	public MyEmail(Context pContext, String[] pTo, String[] pCC, String[] pBCC, String pSubject, String pBody) {

		mContext = pContext;
		mEmail = new Intent(Intent.ACTION_SEND);
		mEmail.setClassName("com.google.android.gm",
				"com.google.android.gm.ComposeActivityGmail");

		mTo = pTo;
		mCC = pCC;
		mBCC = pBCC;
		mSubject = pSubject;
		mBody = pBody;

	}

	/**
	 * Writes the bytes to the app's internal cache directory and attaches a content URI made of a
	 * fixed authority plus the file name, not the file path. If writing fails, the file is deleted
	 * and the error is rethrown as an IOException.
	 */
	public void setAttachment(String pFileName, byte[] pDataToSend)
			throws IOException {
		File f = new File(mContext.getCacheDir() + File.separator + pFileName);

		f.createNewFile();

		FileOutputStream fo;
		try {
			fo = new FileOutputStream(f);
			fo.write(pDataToSend);
			fo.flush();
			fo.close();
		} catch (Exception e1) {
			f.delete();
			throw new IOException(e1);
		}

		mEmail.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.obnorix.email.provider"
				+ File.separator + pFileName));

	}

	public void setAttachment(String pFileName, Bitmap pBitmap)
			throws IOException {
		File f = new File(mContext.getExternalCacheDir(), pFileName);

		f.createNewFile();

		FileOutputStream fo;
		try {
			fo = new FileOutputStream(f);
			// Write the bitmap as JPEG to the file
			pBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);

			fo.flush();
			fo.close();
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
			f.delete();
			throw new IOException(e);
		}

		// Each setAttachment call overwrites EXTRA_STREAM, so only the last attachment is sent.
		mEmail.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
	}

	/**
	 * The context given to the constructor must be an Activity, because the chooser is started
	 * through a cast to Activity.
	 */
	public void sendMail() {
		mEmail.putExtra(android.content.Intent.EXTRA_EMAIL, mTo);
		mEmail.putExtra(android.content.Intent.EXTRA_BCC, mBCC);
		mEmail.putExtra(android.content.Intent.EXTRA_CC, mCC);
		mEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, mSubject);
		mEmail.putExtra(android.content.Intent.EXTRA_TEXT, mBody);

		mEmail.setType("plain/text");
		((Activity) mContext).startActivity(Intent.createChooser(mEmail,
				"Choose an Email client :"));
	}
}
