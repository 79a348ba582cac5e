package com.obnorix;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The download service as the app reads it: Robolectric's DownloadManager gives the sizes of a
 * download only as longs, while a device's gives them as ints too, which the app reads; and a
 * device's gives the total size as -1 until it is known, where Robolectric's gives 0.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {

	@Implementation
	@Override
	protected Cursor query(DownloadManager.Query query) {
		return new CursorWrapper(super.query(query)) {
			@Override
			public int getInt(int column) {
				if (column == getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)) {
					return getLong(column) == 0 ? -1 : (int) getLong(column);
				}
				if (column == getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) {
					return (int) getLong(column);
				}
				return super.getInt(column);
			}
		};
	}
}
