package com.obnorix.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.obnorix.R;

/**
 * Alert dialogs with an OK button (and a Cancel button for confirmations).
 */
public class DialogUtil {

	public static interface DialogOnClickListener {
		void onOKButtonOnClick();
	}

	public static interface ConfirmDialogOnClickListener {
		void onOKButtonOnClick();

		void onCancelButtonOnClick();
	}

	/** Shows the dialog and returns it (showing it again does nothing). */
	public static AlertDialog showDialog(Context context, int titleId, int messageId) {
		return new AlertDialog.Builder(context).setTitle(titleId).setMessage(messageId)
				.setPositiveButton(R.string.ok, null).show();
	}

	/** Shows the dialog; OK calls the listener. */
	public static Dialog showDialog(Context context, String title, String message,
			final DialogOnClickListener listener) {
		Dialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (listener != null) listener.onOKButtonOnClick();
					}
				}).create();
		dialog.show();
		return dialog;
	}

	/** Shows an OK/Cancel dialog and returns it. */
	public static Dialog showConfirmDialog(Context context, String title, String message,
			final ConfirmDialogOnClickListener listener) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						listener.onOKButtonOnClick();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						listener.onCancelButtonOnClick();
					}
				}).show();
	}

	/** Shows the dialog with the given OK button. */
	public static void showDialogOkClick(Context context, int titleId, int messageId, int okId,
			DialogInterface.OnClickListener listener) {
		showDialogOkClick(context, titleId, context.getString(messageId), okId, listener);
	}

	public static void showDialogOkClick(Context context, int titleId, String message, int okId,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle(titleId).setMessage(message).setCancelable(false)
				.setPositiveButton(okId, listener).show();
	}

	/** A short message; works with any context. */
	public static void alert(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
