/*
 * Maps rows of the SQLite table "file" to plain objects holding an album id, a draft id, preview
 * and background blobs, timestamp strings, background category and file name, a deleted flag and a
 * comment. Static methods create and drop the table, insert rows (skipping a draft that is already
 * stored), rewrite whole rows or single columns, delete a file after its items, photos and texts,
 * and read rows back. Blob reads try one getBlob call first and, when that throws, fetch the value
 * in 1,000,000-byte substr chunks. Timestamps are written as "yyyy/MM/dd HH:mm:ss" in Locale.US,
 * whose fixed-width fields make string order match time order, so ORDER BY last_update_time DESC
 * lists the newest first.
 */
package com.obnorix.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnorix.custom.ALog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TableFile {

	/**
	 * Column names used in every statement below. The SQL uses each constant's value, not its
	 * name, so PREVIEW_BYTES names the column preview_id.
	 */
	public static final class TableFileKey {
		public static final String ID = "id";
		public static final String ALBUM_ID = "album_id";
		public static final String DRAFT_ID = "draft_id";
		public static final String PREVIEW_BYTES = "preview_id";
		public static final String BACKGROUND_BYTES = "background_bytes";
		public static final String CREATED_TIME = "created_time";
		public static final String LAST_UPDATE_TIME = "last_update_time";
		public static final String BACKGROUND_CATEGORY_ID = "background_category_id";
		public static final String BACKGROUND_FILE_NAME = "background_file_name";
		public static final String IS_DELETED = "is_deleted";
		public static final String COMMENT = "comment";
		
	}

	public static final String TABLE_FILE = "file";

	private int mId;
	private int mAlbumId;
	private int mDraftId;
	private byte[] mPreviewBytes;
	private byte[] mBackgroundBytes;
	/**
	 * Stays -1 unless a setter or a read changes it, and insertFile and updateFile store it as is,
	 * so -1 is what an unset category looks like in the table.
	 */
	private int mBackgroundCategoryId = -1;
	private String mBackgroundFileName;
	private int mIsDeleted = 0; // always as default value 0 = not delete.
	/**
	 * Both times are kept as the formatted strings read from or written to the table; they are
	 * never parsed here.
	 */
	private String mCreatedTime;
	private String mLastUpdateTime;
	private String mComment;
	

	/**
	 * IF NOT EXISTS makes a repeat call a no-op that keeps existing rows, so a column added here
	 * does not reach a table that already exists. AUTOINCREMENT makes SQLite hand out ids above
	 * any id used before, so ids of deleted rows are not given out again.
	 */
	public static void createTable(SQLiteDatabase db) {
		final String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE_FILE + "("
				+ TableFileKey.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ TableFileKey.ALBUM_ID + " INTEGER,"
				+ TableFileKey.DRAFT_ID + " INTEGER,"
				+ TableFileKey.PREVIEW_BYTES + " BLOB,"
				+ TableFileKey.BACKGROUND_BYTES + " BLOB,"
				+ TableFileKey.CREATED_TIME + " TIMESTAMP,"
				+ TableFileKey.LAST_UPDATE_TIME + " TIMESTAMP, "
				+ TableFileKey.BACKGROUND_FILE_NAME + " TEXT, "
				+ TableFileKey.BACKGROUND_CATEGORY_ID + " INTEGER, "
				+ TableFileKey.COMMENT + " TEXT,"
				+ TableFileKey.IS_DELETED + " INTEGER"
				+ ")";
		db.execSQL(CREATE_TABLE_QUERY);
	}

	// --- DROP TABLE ---------------------------------------------------------
	public static void dropTable(SQLiteDatabase db) {
		// Removes every file row only; rows in the item, photo and text tables that point at these
		// files are not touched here, unlike deleteFile.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILE);
	}

	// --- INSERT -------------------------------------------------------------
	public static void insertFile(SQLiteDatabase db, TableFile rowFile) {
		// Inserts one row unless its non-zero draft id is already stored; the caller gets no
		// result back, so a skipped insert and a made one look the same.
		ContentValues values = new ContentValues();
		ALog.i("TableFile", "insertFile: draftId:" + rowFile.mDraftId);
		boolean isInsert = true;
		// Draft id 0 means no draft and always inserts. For any other value the lookup returns an
		// existing row id or -1; for example draft 7 stored under id 12 returns 12, and the
		// existing row is left as it is rather than updated.
		if(rowFile.mDraftId != 0){
			int savedFileId = getFileIdByDraftId(db, rowFile.mDraftId);
			if(savedFileId >= 0){
				isInsert = false;//if not -1, it means draft id is existent in db.
			}
		}
		
		if(isInsert){//can save to db.
			Date date = new Date();
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
			String currTime = sdfDate.format(date);
			ALog.i("TableFile", "insertFile: fileId:" + rowFile.mId);
			// A positive id is written explicitly together with the object's own timestamps, so
			// the row keeps its identity and its place in time order. With id 0 or below, SQLite
			// assigns the id and both times are set to now.
			if(rowFile.mId > 0){
				ALog.i("TableFile", "insertFile: created time:" + rowFile.mCreatedTime);
				values.put(TableFileKey.ID, rowFile.mId);
				values.put(TableFileKey.CREATED_TIME, rowFile.mCreatedTime);
				values.put(TableFileKey.LAST_UPDATE_TIME, rowFile.mLastUpdateTime);
			}else{
				values.put(TableFileKey.CREATED_TIME, currTime);
				values.put(TableFileKey.LAST_UPDATE_TIME, currTime);
			}
			
			
			values.put(TableFileKey.ALBUM_ID, rowFile.mAlbumId);
			values.put(TableFileKey.DRAFT_ID, rowFile.mDraftId);
			values.put(TableFileKey.PREVIEW_BYTES, rowFile.mPreviewBytes);
			values.put(TableFileKey.BACKGROUND_BYTES, rowFile.mBackgroundBytes);
			// ContentValues stores a null String or byte[] as SQL NULL, so unset name, comment or
			// blobs become NULL columns.
			values.put(TableFileKey.BACKGROUND_CATEGORY_ID, rowFile.getBackgroundCategoryId()); //set to -1 when not set.
			values.put(TableFileKey.BACKGROUND_FILE_NAME, rowFile.getBackgroundFileName());
			values.put(TableFileKey.IS_DELETED, rowFile.getIsDeleted());
			values.put(TableFileKey.COMMENT, rowFile.getComment());
			// Insert Row
			db.insert(TABLE_FILE, null, values);
		}
				
		
	}
	
	/**
	 * Sets only the soft-delete flag; the row and its items, photos and texts stay in the table.
	 * The id is passed as a bound string argument, which SQLite compares numerically against the
	 * INTEGER column.
	 */
	public static void updateIsDeletedColumn(SQLiteDatabase db, int id, int isDeleted){
		ContentValues values = new ContentValues();
		values.put(TableFileKey.IS_DELETED, isDeleted);
		db.update(TABLE_FILE, values, TableFileKey.ID + " = ?", new String[] { "" + id });
	}

	/**
	 * Changes only the background blob; category, file name and last_update_time keep their stored
	 * values, so the file's place in the album listing does not move.
	 */
	public static void updateBackground(SQLiteDatabase db, int fileId, byte[] backgroundBytes) {
		ContentValues values = new ContentValues();
		values.put(TableFileKey.BACKGROUND_BYTES, backgroundBytes);

		// update Row
		db.update(TABLE_FILE, values, TableFileKey.ID + " = ?", new String[] { "" + fileId });
	}
	
	/**
	 * Writes blob, category and file name together so the three background columns stay
	 * consistent; last_update_time is left unchanged.
	 */
	public static void updateBackground(SQLiteDatabase db, int fileId, int categoryId, String backgroundFileName, byte[] backgroundBytes) {
		ContentValues values = new ContentValues();
		values.put(TableFileKey.BACKGROUND_BYTES, backgroundBytes);
		values.put(TableFileKey.BACKGROUND_CATEGORY_ID, categoryId); 
		values.put(TableFileKey.BACKGROUND_FILE_NAME, backgroundFileName);
		// update Row
		db.update(TABLE_FILE, values, TableFileKey.ID + " = ?", new String[] { "" + fileId });
	}
	
	/**
	 * Moves the row to another album without touching last_update_time, so in the new album it
	 * sorts by its old update time.
	 */
	public static void updateAlbumId(SQLiteDatabase db, int fileId, int albumId) {
		ContentValues values = new ContentValues();
		values.put(TableFileKey.ALBUM_ID, albumId);

		// update Row
		db.update(TABLE_FILE, values, TableFileKey.ID + " = ?", new String[] { "" + fileId });
	}
	

	/**
	 * Rewrites every column except id and created_time from the object, so a null field here
	 * overwrites the stored value with NULL. last_update_time becomes now, which puts the file
	 * first in getAllFilesOfAlbum and getListId.
	 */
	public static void updateFile(SQLiteDatabase db, TableFile rowFile) {
		ContentValues values = new ContentValues();
		
		Date date = new Date();
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		String currTime = sdfDate.format(date);
				
		values.put(TableFileKey.ALBUM_ID, rowFile.mAlbumId);
		values.put(TableFileKey.DRAFT_ID, rowFile.mDraftId);
		values.put(TableFileKey.PREVIEW_BYTES, rowFile.mPreviewBytes);
		values.put(TableFileKey.BACKGROUND_BYTES, rowFile.mBackgroundBytes);
		values.put(TableFileKey.LAST_UPDATE_TIME, currTime);
		values.put(TableFileKey.BACKGROUND_CATEGORY_ID, rowFile.getBackgroundCategoryId()); //set to -1 when not set.
		values.put(TableFileKey.BACKGROUND_FILE_NAME, rowFile.getBackgroundFileName());
		values.put(TableFileKey.IS_DELETED, rowFile.getIsDeleted());
		values.put(TableFileKey.COMMENT, rowFile.getComment());
		
		db.update(TABLE_FILE, values, TableFileKey.ID + " = ?", new String[] { "" + rowFile.mId });
	}

	// --- BACKUP -------------------------------------------------------------
	public static void backupFile(SQLiteDatabase db, TableFile rowFile) {
		
		// Rewrites the same columns as updateFile, but takes created_time and last_update_time
		// from the object instead of the clock, so the row keeps the times it carried and its
		// position in time-ordered listings.
		ALog.i("TableFile", "backupFile :file id:" + rowFile.mId);

		ContentValues values = new ContentValues();
		values.put(TableFileKey.ALBUM_ID, rowFile.mAlbumId);
		values.put(TableFileKey.DRAFT_ID, rowFile.mDraftId);
		values.put(TableFileKey.PREVIEW_BYTES, rowFile.mPreviewBytes);
		values.put(TableFileKey.BACKGROUND_BYTES, rowFile.mBackgroundBytes);
		values.put(TableFileKey.CREATED_TIME, rowFile.mCreatedTime);
		values.put(TableFileKey.LAST_UPDATE_TIME, rowFile.mLastUpdateTime);
		values.put(TableFileKey.BACKGROUND_CATEGORY_ID, rowFile.getBackgroundCategoryId()); 
		values.put(TableFileKey.BACKGROUND_FILE_NAME, rowFile.getBackgroundFileName());
		values.put(TableFileKey.IS_DELETED, rowFile.getIsDeleted());
		values.put(TableFileKey.COMMENT, rowFile.getComment());

		db.update(TABLE_FILE, values, TableFileKey.ID + " = ?", new String[] { "" + rowFile.mId });
	}

	// --- DELETE -------------------------------------------------------------
	public static int deleteFile(SQLiteDatabase db, int fileId) {
		// Id 0 is skipped and returns 0. Otherwise the item, photo and text rows of the file are
		// deleted first and then the file row; the return value is the number of file rows
		// removed, 0 or 1 since id is the primary key.
		int deletedRow = 0;
		
		if(fileId != 0){
			TableItem.deleteAllItemsOfFile(db, fileId);
			TablePhoto.deleteAllPhotosOfFile(db, fileId);
			TableText.deleteAllTextsOfFile(db, fileId);
	
			ALog.e("delete table file", fileId + "_");
			deletedRow = db.delete(TABLE_FILE, TableFileKey.ID + " = ?", new String[] { "" + fileId });
		}
		
		return deletedRow;
	}

	public static void deleteAllFilesOfAlbum(SQLiteDatabase db, int albumId) {

		// Removes file rows only; unlike deleteFile it leaves their item, photo and text rows in
		// place.
		db.delete(TableFile.TABLE_FILE, TableFileKey.ALBUM_ID + " = ?", new String[] { "" + albumId });
	}

	// --- SELECT -------------------------------------------------------------
	public static ArrayList<TableFile> getAllFilesOfAlbum(SQLiteDatabase db, int albumId) {
		// Builds one object per row of the album, newest update first, filled with draft id, album
		// id, comment and preview; the id field is not set, so each object's id stays 0. The
		// selected preview column is not read from this cursor; each preview comes from
		// getPreviewBytesById, which can fall back to chunked reads.
		ArrayList<TableFile> rowFileList = new ArrayList<TableFile>();
		String selectQuery = "SELECT " + TableFileKey.PREVIEW_BYTES + ", " + TableFileKey.ID + " , " + TableFileKey.DRAFT_ID + " ," + TableFileKey.COMMENT
				+ " FROM " + TABLE_FILE + " WHERE " + TableFileKey.ALBUM_ID + "='" + albumId
				+ "' ORDER BY " + TableFileKey.LAST_UPDATE_TIME + " DESC ";
		
		Cursor cursor = null;
		
		try{
			cursor = db.rawQuery(selectQuery, null);
			byte[] preview;
			if (cursor.moveToFirst()) {
				int i = 0;
				long total_size = 0;
				do {
					ALog.d("cursor", "i = "+ i);
					// A failure for one row only replaces that row. An exception outside this try,
					// for example while moving the cursor, reaches the outer catch and the list
					// built so far is returned.
					try {
						TableFile rowFile = new TableFile();
						rowFile.setDraftId(cursor.getInt(cursor.getColumnIndex(TableFileKey.DRAFT_ID)));
						rowFile.setAlbumId(albumId);
						rowFile.setComment(cursor.getString(cursor.getColumnIndex(TableFileKey.COMMENT)));						
						
						preview = getPreviewBytesById(db, cursor.getInt(cursor.getColumnIndex(TableFileKey.ID)));
						ALog.d("size", "size: " + preview.length);
						total_size += preview.length;
						rowFile.setPreviewBytes(preview);
						rowFileList.add(rowFile);
					} catch (Exception e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
						
						// Re-reads the failing row by position: LIMIT i, 1 with the same WHERE and
						// ORDER BY picks the i-th row, e.g. i = 3 skips three rows and returns the
						// fourth. The object is added even if this read fails, so each visited row
						// yields exactly one list entry, in cursor order.
						TableFile rowFile = new TableFile();
						
						// re-read only the i-th row directly
						String selectQuery1 = "SELECT " + TableFileKey.PREVIEW_BYTES + " , " 
								+ TableFileKey.DRAFT_ID + " ," + TableFileKey.COMMENT + " FROM " + TABLE_FILE 
								+ " WHERE " + TableFileKey.ALBUM_ID+ "='" + albumId 
								+ "' ORDER BY " + TableFileKey.LAST_UPDATE_TIME + " DESC LIMIT " + i + ", 1";
						Cursor repairCursor = db.rawQuery(selectQuery1, null);
						if (repairCursor.moveToFirst()) {
							try{
								preview = repairCursor.getBlob(repairCursor.getColumnIndex(TableFileKey.PREVIEW_BYTES));
								rowFile.setDraftId(repairCursor.getInt(repairCursor.getColumnIndex(TableFileKey.DRAFT_ID)));
								rowFile.setComment(repairCursor.getString(repairCursor.getColumnIndex(TableFileKey.COMMENT)));
								rowFile.setPreviewBytes(preview);
								total_size += preview.length;
							}catch (Exception e1) {
								e1.printStackTrace();
							}							
						}
						repairCursor.close();
																		
						rowFileList.add(rowFile);							
							
					}
					
					// Counts rows visited so far, including those read through the repair query,
					// so the LIMIT offset above stays in step with the main cursor.
					i++;
				} while (cursor.moveToNext());				
				ALog.e("size", "total size: " + total_size);
			}
			
			
		}catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		} finally{
			if(cursor != null){
				cursor.close();
				// Runs after the cursor is closed to ask the VM and SQLite to free memory held for
				// the blobs read in the loop.
				Runtime.getRuntime().gc();//giai phong bo nho
				SQLiteDatabase.releaseMemory();//giai phong bo nho
				ALog.d("cursor", "close cursor");
			}
		}

		return rowFileList;
	}
	
	public static ArrayList<TableFile> getListId(SQLiteDatabase db, int albumId) {
		// Same album filter and newest-first order as getAllFilesOfAlbum, but reads only id, draft
		// id and comment, so no blob is loaded. On an exception the list holds the rows read up to
		// that point.
		ArrayList<TableFile> rowFileList = new ArrayList<TableFile>();
		String selectQuery = "SELECT " + TableFileKey.ID + "," + TableFileKey.DRAFT_ID + ", " 
				+ TableFileKey.COMMENT
				+ " FROM " + TABLE_FILE + " WHERE " + TableFileKey.ALBUM_ID + "='" + albumId
				+ "' ORDER BY " + TableFileKey.LAST_UPDATE_TIME + " DESC ";

		Cursor cursor = null;
		try{
			cursor = db.rawQuery(selectQuery, null);
			
			if (cursor.moveToFirst()) {
				do {
					TableFile rowFile = new TableFile();
					rowFile.setId(cursor.getInt(cursor.getColumnIndex(TableFileKey.ID)));
					rowFile.setDraftId(cursor.getInt(cursor.getColumnIndex(TableFileKey.DRAFT_ID)));
					rowFile.setComment(cursor.getString(cursor.getColumnIndex(TableFileKey.COMMENT)));
					
					rowFileList.add(rowFile);

				} while (cursor.moveToNext());
			}			
			
		}catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		} finally{
			cursor.close();
		}

		return rowFileList;

	}
	
	public static int getFileIdByDraftId(SQLiteDatabase db, int draftId){

		// Returns -1 when draftId is 0 or no row matches, and the first row's id when several rows
		// share the draft id. The number is quoted in the SQL; SQLite applies the INTEGER column's
		// affinity to the text, so '7' matches 7.
		int fiileId = -1;
		if (draftId != 0) {
			Cursor cursor = null;
			String selectQuery = "SELECT " + TableFileKey.ID + " FROM " + TABLE_FILE + " WHERE "
					+ TableFileKey.DRAFT_ID + "='" + draftId + "'";

			try{
				cursor = db.rawQuery(selectQuery, null);
				if (cursor.moveToFirst()) {
					fiileId = cursor.getInt(0);
				}				
				
			}catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			} finally{
				cursor.close();
			}
			ALog.e("getFileIdByDraftId", fiileId + "_");

			
		}

		return fiileId;
	}

	public static TableFile getFileByID(SQLiteDatabase db, int fileId) {

		String selectQuery = "SELECT " + TableFileKey.PREVIEW_BYTES + " , " + TableFileKey.ALBUM_ID + " , "
				+ TableFileKey.LAST_UPDATE_TIME + " , " + TableFileKey.CREATED_TIME + ", "+ TableFileKey.DRAFT_ID + ""
				+ " , " + TableFileKey.BACKGROUND_CATEGORY_ID + ", " + TableFileKey.BACKGROUND_FILE_NAME + ", " 
				+ TableFileKey.IS_DELETED	+ ", " + TableFileKey.COMMENT
				+ " FROM " + TABLE_FILE + " WHERE " + TableFileKey.ID + "='" + fileId + "' LIMIT 1";
		
		// Stays null when the query finds no row, so callers get null for an unknown id. The
		// background blob is not read here; getBackgroundBytesById or getBackgroundById supply it.
		TableFile rowFile = null;
		Cursor cursor = null;
		try{
			cursor = db.rawQuery(selectQuery, null);			
		
			byte[] preview;
			if (cursor.moveToFirst()) {
				rowFile = new TableFile(); //create file when have data.
				rowFile.setId(fileId);
				rowFile.setAlbumId(cursor.getInt(cursor.getColumnIndex(TableFileKey.ALBUM_ID)));
				rowFile.setDraftId(cursor.getInt(cursor.getColumnIndex(TableFileKey.DRAFT_ID)));
				preview = cursor.getBlob(cursor.getColumnIndex(TableFileKey.PREVIEW_BYTES));
				rowFile.setPreviewBytes(preview);
				rowFile.setCreatedTime(cursor.getString(cursor.getColumnIndex(TableFileKey.CREATED_TIME)));
				rowFile.setLastUpdateTime(cursor.getString(cursor.getColumnIndex(TableFileKey.LAST_UPDATE_TIME)));
				rowFile.setBackgroundCategoryId(cursor.getInt(cursor.getColumnIndex(TableFileKey.BACKGROUND_CATEGORY_ID)));
				rowFile.setBackgroundFileName(cursor.getString(cursor.getColumnIndex(TableFileKey.BACKGROUND_FILE_NAME)));
				rowFile.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableFileKey.IS_DELETED)));
				rowFile.setComment(cursor.getString(cursor.getColumnIndex(TableFileKey.COMMENT)));
			}

		}catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());

				// read the preview and the other columns in separate queries
				Cursor repairCursor = null;
				// Once the combined read throws, a non-null object is returned even if both split
				// queries below also fail; its id is set only when the preview query finds the
				// row, otherwise it stays 0.
				rowFile = new TableFile();

				String selectQuery1 = "SELECT " + TableFileKey.PREVIEW_BYTES + " FROM " + TABLE_FILE + " WHERE "
						+ TableFileKey.ID + "='" + fileId + "' LIMIT 1";
				try {
					repairCursor = db.rawQuery(selectQuery1, null);
					byte[] preview;
					if (repairCursor.moveToFirst()) {
						rowFile.setId(fileId);
						preview = repairCursor.getBlob(repairCursor.getColumnIndex(TableFileKey.PREVIEW_BYTES));
						rowFile.setPreviewBytes(preview);
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				} finally {
					repairCursor.close();
				}

				// Reads every non-blob column separately, so a preview that cannot be read in the
				// first query does not stop these columns from loading.
				String selectQuery2 = "SELECT " + TableFileKey.LAST_UPDATE_TIME + " , "
						+ TableFileKey.CREATED_TIME + " , " + TableFileKey.ALBUM_ID + ", "
						+ TableFileKey.DRAFT_ID	+ ", " + TableFileKey.BACKGROUND_CATEGORY_ID
						+ ", " + TableFileKey.BACKGROUND_FILE_NAME
						+ ", " + TableFileKey.IS_DELETED
						+ ", " + TableFileKey.COMMENT
						+ " FROM " + TABLE_FILE + " WHERE " + TableFileKey.ID + "='" + fileId + "' LIMIT 1";
				
				try {
					repairCursor = db.rawQuery(selectQuery2, null);

					if (repairCursor.moveToFirst()) {
						rowFile.setAlbumId(repairCursor.getInt(repairCursor.getColumnIndex(TableFileKey.ALBUM_ID)));
						rowFile.setDraftId(repairCursor.getInt(repairCursor.getColumnIndex(TableFileKey.DRAFT_ID)));
						rowFile.setLastUpdateTime(repairCursor.getString(repairCursor.getColumnIndex(TableFileKey.LAST_UPDATE_TIME)));
						rowFile.setCreatedTime(repairCursor.getString(repairCursor.getColumnIndex(TableFileKey.CREATED_TIME)));
						rowFile.setBackgroundCategoryId(repairCursor.getInt(repairCursor.getColumnIndex(TableFileKey.BACKGROUND_CATEGORY_ID)));
						rowFile.setBackgroundFileName(repairCursor.getString(repairCursor.getColumnIndex(TableFileKey.BACKGROUND_FILE_NAME)));
						rowFile.setIsDeleted(repairCursor.getInt(repairCursor.getColumnIndex(TableFileKey.IS_DELETED)));
						rowFile.setComment(repairCursor.getString(repairCursor.getColumnIndex(TableFileKey.COMMENT)));
					}
					
				} catch (Exception e1) {
					e1.printStackTrace();
				} finally {
					repairCursor.close();
				}		

		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		return rowFile;

	}
	
	public static byte[] getBackgroundBytesById(SQLiteDatabase db, int fileId) {

		// Tries a single getBlob first. If the row exists the result is returned directly, which
		// is null when the column is NULL; only an exception from getBlob, or a missing row, leads
		// to the chunked path below.
		String rawQuery = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d", TableFileKey.BACKGROUND_BYTES,
				TABLE_FILE, TableFileKey.ID, fileId);
		Cursor cursor = db.rawQuery(rawQuery, null);
		byte[] bytes = null;
		if (cursor != null && cursor.getColumnCount() != 0) {
			if (cursor.moveToFirst()) {
				try {
					bytes = cursor.getBlob(cursor.getColumnIndex(TableFileKey.BACKGROUND_BYTES));
					cursor.close();
					return bytes;
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
			cursor.close();
		}

		// blob too large for one read: fetch it in chunks
		int length = 0, offset = 1, size = 1000000;

		String rawQuery2 = String.format(Locale.US, "SELECT length(%s) FROM %s WHERE %s=%d",
				TableFileKey.BACKGROUND_BYTES, TABLE_FILE, TableFileKey.ID, fileId);
		cursor = db.rawQuery(rawQuery2, null);

		if (cursor != null && cursor.getColumnCount() != 0) {

			if (cursor.moveToFirst()) {
				// With no alias in the query, SQLite names the result column after the expression
				// text, so the column is looked up by that exact string; the chunk lookup below
				// depends on the same rule and must match the format used in the query.
				length = cursor.getInt(cursor.getColumnIndex("length("
						+ TableFileKey.BACKGROUND_BYTES + ")"));
				ALog.e("length", length + "");
			}
			cursor.close();
		}
		bytes = new byte[length];
		byte[] byte1;
		while (offset < length) {
			rawQuery2 = String.format(Locale.US, "SELECT substr(%s,%d,%d)",
					TableFileKey.BACKGROUND_BYTES, offset, size)
					+ String.format(Locale.US, " FROM %s WHERE %s=%d", TABLE_FILE,
							TableFileKey.ID, fileId);
			cursor = db.rawQuery(rawQuery2, null);
			if (cursor != null && cursor.getColumnCount() != 0) {
				if (cursor.moveToFirst()) {
					byte1 = cursor.getBlob(cursor.getColumnIndex(String.format(Locale.US,
							"substr(%s,%d,%d)", TableFileKey.BACKGROUND_BYTES, offset,
							size)));

					ALog.e("byte1.length", byte1.length + "");
					System.arraycopy(byte1, 0, bytes, offset - 1, byte1.length);
					offset = offset + size;
				}
				cursor.close();
			}
		}
		ALog.e("bytes.length", bytes.length + "");
		return bytes;
	}

	public static byte[] getPreviewBytesById(SQLiteDatabase db, int fileId) {

		// Same two-step read as getBackgroundBytesById, applied to the preview column;
		// getAllFilesOfAlbum relies on it for every row it returns.
		String rawQuery = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d", TableFileKey.PREVIEW_BYTES,
				TABLE_FILE, TableFileKey.ID, fileId);
		Cursor cursor = db.rawQuery(rawQuery, null);
		byte[] bytes = null;
		if (cursor != null && cursor.getColumnCount() != 0) {
			if (cursor.moveToFirst()) {
				try {
					bytes = cursor.getBlob(cursor.getColumnIndex(TableFileKey.PREVIEW_BYTES));
					cursor.close();
					return bytes;
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
			cursor.close();
		}

		// blob too large for one read: fetch it in chunks
		int length = 0, offset = 1, size = 1000000;

		String rawQuery2 = String.format(Locale.US, "SELECT length(%s) FROM %s WHERE %s=%d",
				TableFileKey.PREVIEW_BYTES, TABLE_FILE, TableFileKey.ID, fileId);
		cursor = db.rawQuery(rawQuery2, null);

		if (cursor != null && cursor.getColumnCount() != 0) {

			if (cursor.moveToFirst()) {
				length = cursor.getInt(cursor.getColumnIndex("length("
						+ TableFileKey.PREVIEW_BYTES + ")"));
				ALog.e("length", length + "");
			}
			cursor.close();
		}
		bytes = new byte[length];
		byte[] byte1;
		while (offset < length) {
			rawQuery2 = String.format(Locale.US, "SELECT substr(%s,%d,%d)",
					TableFileKey.PREVIEW_BYTES, offset, size)
					+ String.format(Locale.US, " FROM %s WHERE %s=%d", TABLE_FILE,
							TableFileKey.ID, fileId);
			cursor = db.rawQuery(rawQuery2, null);
			if (cursor != null && cursor.getColumnCount() != 0) {
				if (cursor.moveToFirst()) {
					byte1 = cursor.getBlob(cursor.getColumnIndex(String.format(Locale.US,
							"substr(%s,%d,%d)", TableFileKey.PREVIEW_BYTES, offset,
							size)));

					ALog.e("byte1.length", byte1.length + "");
					System.arraycopy(byte1, 0, bytes, offset - 1, byte1.length);
					offset = offset + size;
				}
				cursor.close();
			}
		}
		ALog.e("bytes.length", bytes.length + "");
		return bytes;
	}

	public static byte[] getPreviewById(SQLiteDatabase db, int fileId) {

		// Always reads in 1,000,000-byte substr chunks, with no single-read attempt first, using
		// the same 1-based offsets as getBackgroundBytesById. Returns null when the row is missing
		// or any query throws; a row that exists but has an empty preview gives a zero-length
		// array.
		String selectQuery2 = "SELECT length(" + TableFileKey.PREVIEW_BYTES + ")" + " FROM "
				+ TABLE_FILE + " WHERE " + TableFileKey.ID + "='" + fileId + "' LIMIT 1";

		byte[] byte1, bytes = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selectQuery2, null);

			if (cursor.moveToFirst()) {
				int length = cursor.getInt(0);
				int offset = 1, size = 1000000;
				bytes = new byte[length];

				while (offset < length) {

					String substr = String.format(Locale.US, "substr(%s,%d,%d)", TableFileKey.PREVIEW_BYTES,
							offset, size);
					String selectQuery3 = "SELECT " + substr + " FROM " + TABLE_FILE + " WHERE "
							+ TableFileKey.ID + "='" + fileId + "' LIMIT 1";
					Cursor cursor1 = db.rawQuery(selectQuery3, null);
					if (cursor1 != null && cursor1.getColumnCount() != 0) {
						if (cursor1.moveToFirst()) {
							byte1 = cursor1.getBlob(cursor1.getColumnIndex(substr));
							System.arraycopy(byte1, 0, bytes, offset - 1, byte1.length);
							offset = offset + size;
						}
						cursor1.close();
					}

				}
			}
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return bytes;
	}

	public static String getPathById(SQLiteDatabase db, int fileId) {
		// Returns the text of a SELECT for the preview column of the given id; no query is run and
		// the database argument is not read.
		String selectQuery = "SELECT " + TableFileKey.PREVIEW_BYTES + " FROM "
				+ TABLE_FILE + " WHERE " + TableFileKey.ID + "='" + fileId + "' LIMIT 1";

		return selectQuery;
	}

	public static byte[] getBackgroundById(SQLiteDatabase db, int fileId) {
		// One plain read of the background blob with no chunked fallback: null when the row is
		// missing, the column is NULL or getBlob throws.
		byte[] bytes = null;

		String selectQuery = "SELECT " + TableFileKey.BACKGROUND_BYTES + " FROM "
				+ TABLE_FILE + " WHERE " + TableFileKey.ID + "='" + fileId + "' LIMIT 1";

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				bytes = cursor.getBlob(0);
			}
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());

		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}

		return bytes;

	}

	public static int getLastFileIdInDb(SQLiteDatabase db) {
		// Returns the largest id present, or -1 for an empty table or a failed query. Ids written
		// explicitly by insertFile can make this differ from the most recently inserted row.
		int fiileId = -1;

		Cursor cursor = null;
		String selectQuery = "SELECT id FROM " + TABLE_FILE + " ORDER BY "
				+ TableFileKey.ID + " DESC  LIMIT 1";
		try {
			cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				fiileId = cursor.getInt(cursor.getColumnIndex(TableFileKey.ID));
			}
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return fiileId;
	}
	
	public static int getNumberOfFileInAlbum(SQLiteDatabase db, int albumID){
		int count = 0;
		// Counts every row of the album, including rows whose is_deleted flag is set.
		Cursor cursor = db.rawQuery("select count(*) as num from " + TABLE_FILE
				+ " WHERE " + TableFileKey.ALBUM_ID + "='" + albumID + "'", null);
	    if (cursor.moveToFirst()) {
	        count = cursor.getInt(0);
	    } 
	    cursor.close();
	    
	    return count;
	}
	/**
	 * Returns the stored created_time string as written, or null when no row has that id.
	 */
	public static String getCreateTimeOfFile(SQLiteDatabase db, int fileId){
		String createdTime = null;
		String selectQuery = "SELECT " + TableFileKey.CREATED_TIME + " FROM " + TABLE_FILE
				+ " WHERE " + TableFileKey.ID + "='" + fileId + "'";
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			createdTime = cursor.getString(cursor.getColumnIndex(TableFileKey.CREATED_TIME));
		}		
		cursor.close();
		
		return createdTime;
		
	}

	/**
	 * The value is stored unchanged by insertFile, updateFile and backupFile, so whatever int is
	 * set here ends up in the is_deleted column.
	 */
	public void setIsDeleted(int isDeleted) {
		mIsDeleted = isDeleted;
	}

	public int getIsDeleted() {
		return mIsDeleted;
	}

	public void setBackgroundFileName(String backgroundFileName) {
		mBackgroundFileName = backgroundFileName;
	}

	public String getBackgroundFileName() {
		return mBackgroundFileName;
	}

	/**
	 * -1 is the value used for no category; any other int is written to the table as given.
	 */
	public void setBackgroundCategoryId(int backgroundCategoryId) {
		mBackgroundCategoryId = backgroundCategoryId;
	}

	public int getBackgroundCategoryId() {
		return mBackgroundCategoryId;
	}

	
	
	public int getId() {
		return mId;
	}

	/**
	 * insertFile treats a positive id as an explicit row id and anything else as a request for a
	 * new id; the update and backup methods use it to pick the row.
	 */
	public void setId(int id) {
		mId = id;
	}

	public int getAlbumId() {
		return mAlbumId;
	}

	public void setAlbumId(int albumId) {
		mAlbumId = albumId;
	}
	
	public int getDraftId() {
		return mDraftId;
	}

	/**
	 * A non-zero value makes insertFile check for an existing row with the same draft id before
	 * inserting.
	 */
	public void setDraftId(int draftId) {
		mDraftId = draftId;
	}

	public byte[] getPreviewBytes() {
		return mPreviewBytes;
	}

	/**
	 * The array is kept by reference; changing it after this call changes what the next insert or
	 * update writes.
	 */
	public void setPreviewBytes(byte[] previewBytes) {
		mPreviewBytes = previewBytes;
	}

	public byte[] getBackgroundBytes() {
		return mBackgroundBytes;
	}

	/**
	 * Only the whole-row writes (insertFile, updateFile, backupFile) read this field; getFileByID
	 * does not fill it.
	 */
	public void setBackgroundBytes(byte[] backgroundBytes) {
		mBackgroundBytes = backgroundBytes;
	}

	public String getCreatedTime() {
		return mCreatedTime;
	}

	/**
	 * insertFile writes this value only when the id is positive; otherwise it uses the current
	 * time.
	 */
	public void setCreatedTime(String createdTime) {
		mCreatedTime = createdTime;
	}

	public String getLastUpdateTime() {
		return mLastUpdateTime;
	}

	/**
	 * updateFile ignores this value and writes the current time; insertFile with a positive id and
	 * backupFile write it as given.
	 */
	public void setLastUpdateTime(String lastUpdateTime) {
		mLastUpdateTime = lastUpdateTime;
	}

	public String getComment() {
		return mComment;
	}

	public void setComment(String comment) {
		this.mComment = comment;
	}

}
