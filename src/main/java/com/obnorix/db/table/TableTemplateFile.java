/*
 * Maps a SQLite table of templates to plain objects and back. Static methods create or drop the
 * table, insert and update rows from a TableTemplateFile, and delete rows together with their
 * item, photo and text children. Other static methods read rows back into new instances, which are
 * filled through their setters, while writes copy the instance's fields or getters into
 * ContentValues. Several readers catch exceptions and retry with narrower queries, either one for
 * the blob columns and one for the rest, or one row at a time by offset, so a failed read can
 * still yield partly filled objects. Callers pass in an open database, and no method here opens or
 * closes it.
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

/**
 * One instance holds one row in memory. Fields left unset keep their defaults: 0 for the id and
 * flags, -1 for the background category and null for the strings and byte arrays.
 */
public class TableTemplateFile {

	/**
	 * Every query and write in this class names this table.
	 */
	public static final String TABLE_TEMPLATE_FILE = "template_file";

	/**
	 * Column names shared by createTable, the writers and the cursor lookups, so a rename here
	 * changes all of them together. PREVIEW_BYTES maps to a column declared as BLOB, even though
	 * its string differs from its constant's name.
	 */
	public static final class TableTemplateFileKey {
		public static final String ID = "id";
		public static final String PREVIEW_BYTES = "preview_id";
		public static final String BACKGROUND_BYTES = "background_bytes";
		public static final String CREATED_TIME = "created_time";
		public static final String LAST_UPDATE_TIME = "last_update_time";
		public static final String BACKGROUND_FILE_NAME = "background_file_name";
		public static final String BACKGROUND_CATEGORY_ID = "background_category_id";
		public static final String IS_DELETED = "is_deleted";
		public static final String IS_DEFAULT = "is_default";
		public static final String PRODUCT_IDENTIFIER = "product_identifier";
		public static final String LAST_USE_TIME = "last_use_time";
	}

	/**
	 * The index of file.
	 */
	private int mId;

	/**
	 * The byte array of bitmap of preview image.
	 */
	private byte[] mPreviewBytes;

	/**
	 * The byte array of bitmap of background image.
	 */
	private byte[] mBackgroundBytes;

	/**
	 * Filled only through setCreatedTime. None of the readers here copies the created_time column
	 * into it.
	 */
	private String mCreatedTime;

	private String mLastUpdateTime;

	private String mBackgroundFileName;

	/**
	 * -1 is also what getBackgroundCategoryIdById returns when it finds no row, so callers can
	 * treat it as "no category".
	 */
	private int mBackgroundCategoryId = -1;

	/**
	 * Stored as an INTEGER flag that updateIsDeletedColumn can change on its own, without touching
	 * the other columns.
	 */
	private int mIsDeleted = 0;

	/**
	 * Readers count a row as default when this value is above 0 (getDefaultTemplates).
	 * getAllTemplatesIDWithoutDefault excludes only rows whose value equals 1.
	 */
	private int mIsDefault = 0;

	private String mProductIdentifier;

	/**
	 * Seconds rather than milliseconds, matching what updateLastUseTime writes.
	 * getAllTemplatesByTime drops any row whose value is not above 0.
	 */
	private long lastUseTime = 0;

	public TableTemplateFile() {
	}

	/**
	 * IF NOT EXISTS means repeated calls leave an existing table and its rows unchanged. Because
	 * the id column uses AUTOINCREMENT, SQLite hands out ids starting at 1, so an id of 0 never
	 * names a stored row.
	 */
	public static void createTable(SQLiteDatabase db) {
		String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_TEMPLATE_FILE + "("
				+ TableTemplateFileKey.ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ TableTemplateFileKey.PREVIEW_BYTES + " BLOB,"
				+ TableTemplateFileKey.BACKGROUND_BYTES + " BLOB,"
				+ TableTemplateFileKey.CREATED_TIME + " TIMESTAMP,"
				+ TableTemplateFileKey.LAST_UPDATE_TIME + " TIMESTAMP, "
				+ TableTemplateFileKey.BACKGROUND_FILE_NAME + " TEXT, "
				+ TableTemplateFileKey.PRODUCT_IDENTIFIER + " TEXT, "
				+ TableTemplateFileKey.BACKGROUND_CATEGORY_ID + " INTEGER, "
				+ TableTemplateFileKey.IS_DEFAULT + " INTEGER, "
				+ TableTemplateFileKey.LAST_USE_TIME + " INTEGER, "
				+ TableTemplateFileKey.IS_DELETED + " INTEGER)";
		db.execSQL(CREATE_TABLE_QUERY);
	}

	/**
	 * Removes only this table. The item, photo and text rows that point at template ids are left
	 * in their own tables.
	 */
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEMPLATE_FILE);
	}

	// insert template file
	public static long insertFile(SQLiteDatabase db, TableTemplateFile rowFile) {
		ContentValues values = new ContentValues();
		java.util.Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
				Locale.US);
		String currTime = sdf.format(date);

		values.put(TableTemplateFileKey.PREVIEW_BYTES, rowFile.mPreviewBytes);
		values.put(TableTemplateFileKey.BACKGROUND_BYTES,
				rowFile.mBackgroundBytes);
		values.put(TableTemplateFileKey.CREATED_TIME, currTime);
		values.put(TableTemplateFileKey.LAST_UPDATE_TIME, currTime);
		values.put(TableTemplateFileKey.BACKGROUND_CATEGORY_ID,
				rowFile.getBackgroundCategoryId());
		values.put(TableTemplateFileKey.BACKGROUND_FILE_NAME,
				rowFile.getBackgroundFileName());
		values.put(TableTemplateFileKey.IS_DELETED, rowFile.getIsDeleted());
		values.put(TableTemplateFileKey.IS_DEFAULT, rowFile.getIsDefault());
		values.put(TableTemplateFileKey.PRODUCT_IDENTIFIER,
				rowFile.mProductIdentifier);

		// inserting row
		return db.insert(TABLE_TEMPLATE_FILE, null, values);
	}

	/**
	 * Update the record of the file with the new is_deleted state
	 * 
	 * @param db
	 *            : The database associated to the file
	 * @param id
	 *            : The index of the file
	 * @param isDeleted
	 *            : The state to change
	 */
	public static void updateIsDeletedColumn(SQLiteDatabase db, int id,
			int isDeleted) {
		// Only is_deleted changes, and last_update_time is not refreshed. If no row has the given
		// id, the update simply affects nothing.
		ContentValues values = new ContentValues();
		values.put(TableTemplateFileKey.IS_DELETED, isDeleted);
		db.update(TABLE_TEMPLATE_FILE, values, TableTemplateFileKey.ID + " = ?",
				new String[] { "" + id });
	}

	/**
	 * Update the record of the background of an template
	 * 
	 * @param db
	 *            : The database associated
	 * @param id
	 *            : The index of the template
	 * @param background
	 *            : the byte array of the bitmap of the background
	 */
	public static void updateBackground(SQLiteDatabase db, int id,
			byte[] background) {
		// Replaces only the background blob. The category id, file name and last_update_time keep
		// their stored values.
		ContentValues values = new ContentValues();
		values.put(TableTemplateFileKey.BACKGROUND_BYTES, background);
		db.update(TABLE_TEMPLATE_FILE, values, TableTemplateFileKey.ID + " = ?",
				new String[] { "" + id });
	}

	/**
	 * Writes the blob, category and file name in one update so the three background columns stay
	 * consistent with each other. last_update_time is not refreshed.
	 */
	public static void updateBackground(SQLiteDatabase db, int id,
			int categoryId, String fileName, byte[] background) {
		ContentValues values = new ContentValues();
		values.put(TableTemplateFileKey.BACKGROUND_BYTES, background);
		values.put(TableTemplateFileKey.BACKGROUND_CATEGORY_ID, categoryId);
		values.put(TableTemplateFileKey.BACKGROUND_FILE_NAME, fileName);
		db.update(TABLE_TEMPLATE_FILE, values, TableTemplateFileKey.ID + " = ?",
				new String[] { "" + id });
	}

	/**
	 * Stores whole seconds by dividing the millisecond clock by 1000, dropping the remainder; for
	 * example, a reading of 5,250 ms would be stored as 5. This is the only method here that
	 * writes last_use_time, so it decides which rows getAllTemplatesByTime returns.
	 */
	public static void updateLastUseTime(SQLiteDatabase db, int id) {
		ContentValues values = new ContentValues();
		values.put(TableTemplateFileKey.LAST_USE_TIME,
				System.currentTimeMillis() / 1000);
		db.update(TABLE_TEMPLATE_FILE, values, TableTemplateFileKey.ID + " = ?",
				new String[] { "" + id });
	}

	/**
	 * Rewrites every column that insertFile writes except created_time, which keeps its original
	 * value, and sets last_update_time to now. The row is matched by rowFile.getId(), so an object
	 * whose id was never set (0) updates no row.
	 */
	public static void updateTemplate(SQLiteDatabase db, TableTemplateFile rowFile) {
		
		// updating row
		ContentValues values = new ContentValues();
		java.util.Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
				Locale.US);
		String currTime = sdf.format(date);

		values.put(TableTemplateFileKey.PREVIEW_BYTES, rowFile.mPreviewBytes);
		values.put(TableTemplateFileKey.BACKGROUND_BYTES,
				rowFile.mBackgroundBytes);
		values.put(TableTemplateFileKey.LAST_UPDATE_TIME, currTime);
		values.put(TableTemplateFileKey.BACKGROUND_CATEGORY_ID,
				rowFile.getBackgroundCategoryId());
		values.put(TableTemplateFileKey.BACKGROUND_FILE_NAME,
				rowFile.getBackgroundFileName());
		values.put(TableTemplateFileKey.IS_DELETED, rowFile.getIsDeleted());
		values.put(TableTemplateFileKey.IS_DEFAULT, rowFile.getIsDefault());
		values.put(TableTemplateFileKey.PRODUCT_IDENTIFIER,
				rowFile.getProductIdentifier());

		// updating row
		db.update(TABLE_TEMPLATE_FILE, values, TableTemplateFileKey.ID + " = ?",
				new String[] { "" + rowFile.getId() });
	}

	// delete template file
	public static int deleteTemplate(SQLiteDatabase db, int id) {

		

		// delete child rows
		TableItem.deleteAllItemsOfTemplate(db, id);
		TablePhoto.deleteAllPhotosOfTemplate(db, id);
		TableText.deleteAllTextsOfTemplate(db, id);
		ALog.e("delete table file", id + "_");

		return db.delete(TABLE_TEMPLATE_FILE, TableTemplateFileKey.ID + " = ?",
				new String[] { "" + id });
	}

	// delete All templates file
	public static void deleteAllTemplate(SQLiteDatabase db) {

		// The ids are collected into a list before any delete runs, so no cursor stays open over
		// the table while its rows are being removed.
		ArrayList<Integer> allTemp = getAllTemplatesID(db);

		// Each id goes through the same child-first order as deleteTemplate. An empty table gives
		// an empty list and the loop does nothing.
		for (int id : allTemp) {
			// delete child rows
			TableItem.deleteAllItemsOfTemplate(db, id);
			TablePhoto.deleteAllPhotosOfTemplate(db, id);
			TableText.deleteAllTextsOfTemplate(db, id);
			ALog.e("delete table file", id + "_");

			db.delete(TABLE_TEMPLATE_FILE, TableTemplateFileKey.ID + " = ?",
					new String[] { "" + id });
		}

	}

	// delete template file
	public static int deleteTemplate(SQLiteDatabase db, TableTemplateFile rowFile) {

		int id = rowFile.getId();
		// An id of 0 means the object never received a row id (see createTable), so the method
		// returns 0 without touching the database.
		if (id != 0) {

			// delete child rows
			TableItem.deleteAllItemsOfTemplate(db, id);
			TablePhoto.deleteAllPhotosOfTemplate(db, id);
			TableText.deleteAllTextsOfTemplate(db, id);
			ALog.e("delete table file", id + "_");

			return db.delete(TABLE_TEMPLATE_FILE,
					TableTemplateFileKey.ID + " = ?",
					new String[] { "" + id });
		} else {
			return 0;
		}

	}

	/**
	 * The id comes from the parameter rather than the cursor, and created_time and last_use_time
	 * are not read. If the first query finds no row, null is returned. If it throws, the catch
	 * block builds a non-null object instead, so the caller gets an instance whose id stays 0 when
	 * neither repair query finds the row.
	 */
	public static TableTemplateFile getTemplateByID(SQLiteDatabase db, int id) {
		String selectQuery = "SELECT " + TableTemplateFileKey.PREVIEW_BYTES
				+ " , " + TableTemplateFileKey.BACKGROUND_BYTES
				+ " , "
				+ TableTemplateFileKey.LAST_UPDATE_TIME
				+ " , "
				+ TableTemplateFileKey.PRODUCT_IDENTIFIER
				+ " , "
				+ TableTemplateFileKey.BACKGROUND_CATEGORY_ID
				+ ", "
				+ TableTemplateFileKey.BACKGROUND_FILE_NAME
				+ ", " + TableTemplateFileKey.IS_DELETED
				+ ", " + TableTemplateFileKey.IS_DEFAULT
				+ " FROM " + TABLE_TEMPLATE_FILE + " WHERE " + TableTemplateFileKey.ID
				+ "='" + id + "'" + " LIMIT 1";
		Cursor cursor = null;
		TableTemplateFile rowFile = null;

		try {

			cursor = db.rawQuery(selectQuery, null);
			// moveToFirst is false when no row matches, which leaves rowFile null for the caller
			// to check.
			if (cursor.moveToFirst()) {
				rowFile = new TableTemplateFile();
				rowFile.setId(id);
				byte[] preview = cursor.getBlob(cursor
						.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES));
				ALog.e("getTemplateByID", "preview" + preview);
				rowFile.setPreviewBytes(preview);
				rowFile.setBackgroundBytes(cursor.getBlob(cursor
						.getColumnIndex(TableTemplateFileKey.BACKGROUND_BYTES)));
				rowFile.setProductIdentifier(cursor.getString(cursor
						.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
				rowFile.setLastUpdateTime(cursor.getString(cursor
						.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
				rowFile.setBackgroundCategoryId(cursor.getInt(cursor
						.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
				rowFile.setBackgroundFileName(cursor.getString(cursor
						.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
				rowFile.setIsDeleted(cursor.getInt(cursor
						.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
				rowFile.setIsDefault(cursor.getInt(cursor
						.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));
			}

		} catch (Exception e1) {
			ALog.e("TAG", "ERROR = " + e1.getMessage());
			// repair db
			Cursor repairCursor = null;
			// Created before either repair query runs, so the method returns an object even when
			// both queries fail.
			rowFile = new TableTemplateFile();
			selectQuery = "SELECT " + TableTemplateFileKey.PREVIEW_BYTES + " , "
					+ TableTemplateFileKey.BACKGROUND_BYTES + " FROM " + TABLE_TEMPLATE_FILE
					+ " WHERE " + TableTemplateFileKey.ID + "='" + id + "'" + " LIMIT 1";
			try {
				repairCursor = db.rawQuery(selectQuery, null);
				if (repairCursor.moveToFirst()) {
					// setId is called only when the blob query finds the row. If that query fails
					// but the second one succeeds, the returned object has its fields filled while
					// its id is still 0.
					rowFile.setId(id);
					rowFile.setPreviewBytes(repairCursor.getBlob(repairCursor
							.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES)));
					rowFile.setBackgroundBytes(repairCursor.getBlob(repairCursor
							.getColumnIndex(TableTemplateFileKey.BACKGROUND_BYTES)));
					ALog.e("getTemplateByID repair", "preview"
							+ rowFile.getPreviewBytes());
				}
			} catch (Exception e2) {
				ALog.e("getTemplateByID", "Exception e2");

				e2.printStackTrace();
			} finally {
				if (repairCursor != null) {
					repairCursor.close();
				}
			}

			// The same repairCursor variable is reused, which is safe only because the finally
			// block above has already closed the blob cursor.
			selectQuery = "SELECT " + TableTemplateFileKey.LAST_UPDATE_TIME
					+ " , " + TableTemplateFileKey.PRODUCT_IDENTIFIER
					+ ", " + TableTemplateFileKey.BACKGROUND_CATEGORY_ID
					+ ", " + TableTemplateFileKey.BACKGROUND_FILE_NAME
					+ ", " + TableTemplateFileKey.IS_DELETED + ", "
					+ TableTemplateFileKey.IS_DEFAULT
					+ " FROM " + TABLE_TEMPLATE_FILE + " WHERE "
					+ TableTemplateFileKey.ID + "='" + id + "'" + " LIMIT 1";
			try {
				repairCursor = db.rawQuery(selectQuery, null);
				if (repairCursor.moveToFirst()) {

					rowFile.setLastUpdateTime(repairCursor.getString(repairCursor
							.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
					rowFile.setBackgroundCategoryId(repairCursor.getInt(repairCursor
							.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
					rowFile.setBackgroundFileName(repairCursor
							.getString(repairCursor
									.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
					rowFile.setIsDeleted(repairCursor.getInt(repairCursor
							.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
					rowFile.setIsDefault(repairCursor.getInt(repairCursor
							.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));
					rowFile.setProductIdentifier(repairCursor
							.getString(repairCursor
									.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			} finally {
				if (repairCursor != null) {
					repairCursor.close();
				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return rowFile;

	}

	/**
	 * Reads the first row whose product_identifier equals productId. Passing the value as a bound
	 * argument keeps quotes in the identifier from changing the SQL. Unlike getTemplateByID, it
	 * takes the id from the row and also reads last_use_time, but it never loads the background
	 * blob.
	 */
	public static TableTemplateFile getTemplateByProductIden(
			SQLiteDatabase db, String productId) {
		String selectQuery = "SELECT * FROM " + TABLE_TEMPLATE_FILE + " WHERE "
				+ TableTemplateFileKey.PRODUCT_IDENTIFIER + "=?"
				+ " LIMIT 1";
		// String.valueOf turns a null productId into the text "null", so the query then looks for
		// that literal text rather than a missing value.
		String[] selectionArgs = new String[] { String.valueOf(productId) };
		Cursor cursor = null;
		TableTemplateFile rowFile = null;

		try {

			cursor = db.rawQuery(selectQuery, selectionArgs);
			if (cursor.moveToFirst()) {
				rowFile = new TableTemplateFile();
				rowFile.setId(cursor.getInt(cursor
						.getColumnIndex(TableTemplateFileKey.ID)));
				byte[] preview = cursor.getBlob(cursor
						.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES));
				rowFile.setPreviewBytes(preview);
				rowFile.setProductIdentifier(cursor.getString(cursor
						.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
				rowFile.setLastUpdateTime(cursor.getString(cursor
						.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
				rowFile.setBackgroundCategoryId(cursor.getInt(cursor
						.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
				rowFile.setBackgroundFileName(cursor.getString(cursor
						.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
				rowFile.setIsDeleted(cursor.getInt(cursor
						.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
				rowFile.setIsDefault(cursor.getInt(cursor
						.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));
				rowFile.setLastUseTime(cursor.getInt(cursor
						.getColumnIndex(TableTemplateFileKey.LAST_USE_TIME)));
			}

		} catch (Exception e1) {
			ALog.e("TAG", "ERROR = " + e1.getMessage());
			// repair db
			Cursor repairCursor = null;
			rowFile = new TableTemplateFile();
			selectQuery = "SELECT " + TableTemplateFileKey.ID + ", "
					+ TableTemplateFileKey.PREVIEW_BYTES
					+ " FROM " + TABLE_TEMPLATE_FILE + " WHERE "
					+ TableTemplateFileKey.PRODUCT_IDENTIFIER + "=?"
					+ " LIMIT 1";
			try {
				repairCursor = db.rawQuery(selectQuery, selectionArgs);
				if (repairCursor.moveToFirst()) {
					// the repair query reads the id and the preview
					rowFile.setId(repairCursor.getInt(repairCursor
							.getColumnIndex(TableTemplateFileKey.ID)));
					rowFile.setPreviewBytes(repairCursor.getBlob(repairCursor
							.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES)));

				}
			} catch (Exception e2) {
				e2.printStackTrace();
			} finally {
				if (repairCursor != null) {
					repairCursor.close();
				}
			}

			selectQuery = "SELECT " + TableTemplateFileKey.LAST_UPDATE_TIME
					+ " , " + TableTemplateFileKey.PRODUCT_IDENTIFIER
					+ ", " + TableTemplateFileKey.BACKGROUND_CATEGORY_ID
					+ ", " + TableTemplateFileKey.BACKGROUND_FILE_NAME
					+ ", " + TableTemplateFileKey.IS_DELETED + ", "
					+ TableTemplateFileKey.IS_DEFAULT
					+ " FROM " + TABLE_TEMPLATE_FILE + " WHERE "
					+ TableTemplateFileKey.PRODUCT_IDENTIFIER + "=?"
					+ " LIMIT 1";
			try {
				repairCursor = db.rawQuery(selectQuery, selectionArgs);
				if (repairCursor.moveToFirst()) {

					rowFile.setLastUpdateTime(repairCursor.getString(repairCursor
							.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
					rowFile.setBackgroundCategoryId(repairCursor.getInt(repairCursor
							.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
					rowFile.setBackgroundFileName(repairCursor
							.getString(repairCursor
									.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
					rowFile.setIsDeleted(repairCursor.getInt(repairCursor
							.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
					rowFile.setIsDefault(repairCursor.getInt(repairCursor
							.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));
					rowFile.setProductIdentifier(repairCursor
							.getString(repairCursor
									.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			} finally {
				if (repairCursor != null) {
					repairCursor.close();
				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return rowFile;

	}

	/**
	 * Returns -1 when no row has this product identifier. There is no try block, so a query error
	 * reaches the caller.
	 */
	public static int getTemplateIdByProductIden(SQLiteDatabase db,
			String productId) {
		String selectQuery = String.format("SELECT %s FROM %s WHERE %s=? LIMIT 1", TableTemplateFileKey.ID, TABLE_TEMPLATE_FILE, TableTemplateFileKey.PRODUCT_IDENTIFIER);
		Cursor cursor = db.rawQuery(selectQuery, new String[] {productId});
		int result = -1;
		if ((cursor != null) && cursor.moveToFirst()) {
			result = cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.ID));
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * Get preview image of an template
	 * 
	 * @param db
	 * @param id
	 *            : the index of the template
	 * @return the byte array of the bitmap of the preview image of the template
	 */
	public static byte[] getPreviewById(SQLiteDatabase db, int id) {
		// Because only one column is selected, index 0 is that column. The result is null when no
		// row matches or the query throws.
		String selectQuery = "SELECT " + TableTemplateFileKey.PREVIEW_BYTES + " FROM "
				+ TABLE_TEMPLATE_FILE + " WHERE " + TableTemplateFileKey.ID + "='" + id
				+ "'" + " LIMIT 1";
		Cursor cursor = null;
		byte[] rowFile = null;
		try {
			cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				rowFile = cursor.getBlob(0);

			}
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return rowFile;
	}

	/**
	 * Builds the same SQL text as getPreviewById and returns that text without running it. The db
	 * parameter is not used.
	 */
	public static String getPathById(SQLiteDatabase db, int id) {
		String selectQuery = "SELECT " + TableTemplateFileKey.PREVIEW_BYTES + " FROM "
				+ TABLE_TEMPLATE_FILE + " WHERE " + TableTemplateFileKey.ID + "='" + id
				+ "'" + " LIMIT 1";
		return selectQuery;
	}

	/**
	 * Get background of an template
	 * 
	 * @param db
	 * @param id
	 *            : the index of the template
	 * @return the byte array of the bitmap of the background of the template
	 */
	public static byte[] getBackgroundById(SQLiteDatabase db, int id) {
		// Works like getPreviewById but selects the background blob, with null on a missing row or
		// an error.
		String selectQuery = "SELECT " + TableTemplateFileKey.BACKGROUND_BYTES + " FROM "
				+ TABLE_TEMPLATE_FILE + " WHERE " + TableTemplateFileKey.ID + "='" + id
				+ "'" + " LIMIT 1";
		Cursor cursor = null;
		byte[] rowFile = null;
		try {
			cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				rowFile = cursor.getBlob(0);

			}
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return rowFile;
	}

	
	/**
	 * Returns -1 both when the row is missing and when the query fails, which is the same value as
	 * the field's default.
	 */
	public static int getBackgroundCategoryIdById(SQLiteDatabase db, int id) {
		String selectQuery = "SELECT "
				+ TableTemplateFileKey.BACKGROUND_CATEGORY_ID + " FROM "
				+ TABLE_TEMPLATE_FILE + " WHERE " + TableTemplateFileKey.ID + "='" + id + "'"
				+ " LIMIT 1";
		Cursor cursor = null;
		int bgCategoryId = -1;
		try {
			cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				bgCategoryId = cursor.getInt(cursor
						.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID));
			}
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return bgCategoryId;
	}

	/**
	 * Sorts the ids in descending order and keeps the first, so the result is the highest id still
	 * present, or -1 for an empty table. After deletions it can be lower than the next id that
	 * AUTOINCREMENT will assign.
	 */
	public static int getLastTemplateIdInDb(SQLiteDatabase db) {
		Cursor cursor = null;
		String selectQuery = "SELECT " + TableTemplateFileKey.ID + " FROM "
				+ TABLE_TEMPLATE_FILE + " ORDER BY " + TableTemplateFileKey.ID
				+ " DESC " + " LIMIT 1";
		int result = -1;
		try {
			cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				result = cursor.getInt(cursor
						.getColumnIndex(TableTemplateFileKey.ID));
			}
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Loads every column except the background blob. The background bytes of each returned object
	 * stay null, which keeps the per-row memory down to the preview. total adds up the preview
	 * sizes for logging only.
	 */
	public static ArrayList<TableTemplateFile> getAllTemplates(SQLiteDatabase db) {
		ArrayList<TableTemplateFile> rowFileList = new ArrayList<TableTemplateFile>();
		String selectQuery = "SELECT * FROM " + TABLE_TEMPLATE_FILE;
		Cursor cursor = null;
		long total = 0;

		try {
			cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				// i counts how many rows the main cursor has visited. The repair query uses it as
				// an offset to fetch the same row again.
				int i = 0;
				do {
					ALog.d("cursor", "i = " + i);
					// Any exception while reading a row sends that row to the repair path,
					// including a null preview whose length is read. The outer loop then continues
					// with the next row.
					try {
						TableTemplateFile rowFile = new TableTemplateFile();
						rowFile.setId(cursor.getInt(cursor
								.getColumnIndex(TableTemplateFileKey.ID)));
						rowFile.setProductIdentifier(cursor
								.getString(cursor
										.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
						rowFile.setLastUpdateTime(cursor
								.getString(cursor
										.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
						rowFile.setBackgroundCategoryId(cursor.getInt(cursor
								.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
						rowFile.setBackgroundFileName(cursor
								.getString(cursor
										.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
						rowFile.setIsDeleted(cursor.getInt(cursor
								.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
						rowFile.setIsDefault(cursor.getInt(cursor
								.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));
						rowFile.setLastUseTime(cursor.getInt(cursor
								.getColumnIndex(TableTemplateFileKey.LAST_USE_TIME)));
						byte[] preview = cursor.getBlob(cursor
								.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES));
						rowFile.setPreviewBytes(preview);
						ALog.d("size", "size: " + preview.length);
						total = total + preview.length;

						rowFileList.add(rowFile);
					} catch (Exception e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
						// repair db
						TableTemplateFile rowFile = new TableTemplateFile();
						// "LIMIT i, 1" skips i rows and returns one; for example, when the third
						// row fails, i is 2, so two rows are skipped and the third is read again.
						// This matches only while the unordered SELECT * returns rows in the same
						// order as the main cursor did.
						selectQuery = "SELECT * FROM " + TABLE_TEMPLATE_FILE
								+ " LIMIT " + i + ", 1";
						Cursor curs = db.rawQuery(selectQuery, null);
						// last_use_time is not read on this path. A field that throws stops the
						// filling at that point, but the object is still added to the list with
						// whatever was set before.
						if (curs.moveToFirst()) {
							try {
								rowFile.setId(curs.getInt(curs
										.getColumnIndex(TableTemplateFileKey.ID)));
								rowFile.setProductIdentifier(curs
										.getString(curs
												.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
								rowFile.setLastUpdateTime(curs
										.getString(curs
												.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
								rowFile.setBackgroundCategoryId(curs
										.getInt(curs
												.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
								rowFile.setBackgroundFileName(curs
										.getString(curs
												.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
								rowFile.setIsDeleted(curs
										.getInt(curs
												.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
								rowFile.setIsDefault(curs
										.getInt(curs
												.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));
								byte[] preview = curs.getBlob(curs
										.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES));
								rowFile.setPreviewBytes(preview);
								total = total + preview.length;
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
						// Closed right away because a separate cursor is opened for each failing
						// row.
						curs.close();

						rowFileList.add(rowFile);
					}
					i++;
				} while (cursor.moveToNext());
				ALog.e("size", "total size: " + total);
			}
		} catch (Exception e1) {
			ALog.e("TAG", "ERROR = " + e1.getMessage());

		} finally {
			// The garbage collector call and releaseMemory run only when the cursor was opened. A
			// rawQuery that throws skips them.
			if (cursor != null) {
				cursor.close();
				System.gc();
				SQLiteDatabase.releaseMemory();
				ALog.d("cursor", "close cursor");
			}
		}

		return rowFileList;
	}

	/**
	 * Returns an empty list for an empty table or on a query error. The two cases look the same to
	 * the caller.
	 */
	public static ArrayList<Integer> getAllTemplatesID(SQLiteDatabase db) {
		ArrayList<Integer> tempIdList = new ArrayList<Integer>();
		String selectQuery = "SELECT " + TableTemplateFileKey.ID + " FROM "
				+ TABLE_TEMPLATE_FILE;
		Cursor cursor = null;

		try {
			cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					tempIdList.add(cursor.getInt(cursor
							.getColumnIndex(TableTemplateFileKey.ID)));
				} while (cursor.moveToNext());
			}
		} catch (Exception e1) {
			ALog.e("TAG", "ERROR = " + e1.getMessage());

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return tempIdList;
	}
	public static ArrayList<Integer> getAllTemplatesIDWithoutDefault(SQLiteDatabase db) {
		ArrayList<Integer> tempIdList = new ArrayList<Integer>();
		// A row whose is_default is NULL fails the != test in SQL and is left out, as is a row
		// holding 1. A value such as 2 is still included.
		String selectQuery = "SELECT " + TableTemplateFileKey.ID + " FROM "
				+ TABLE_TEMPLATE_FILE + " WHERE " + TableTemplateFileKey.IS_DEFAULT + "!='1'";
		Cursor cursor = null;

		try {
			cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					tempIdList.add(cursor.getInt(cursor
							.getColumnIndex(TableTemplateFileKey.ID)));
				} while (cursor.moveToNext());
			}
		} catch (Exception e1) {
			ALog.e("TAG", "ERROR = " + e1.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return tempIdList;
	}
	
	/**
	 * Reads in descending last_use_time order and keeps only rows whose last-use time is above 0.
	 * The list therefore holds the most recently used templates first and excludes templates that
	 * updateLastUseTime has never stamped.
	 */
	public static ArrayList<TableTemplateFile> getAllTemplatesByTime(SQLiteDatabase db) {
		ArrayList<TableTemplateFile> rowFileList = new ArrayList<TableTemplateFile>();
		String selectQuery = "SELECT * FROM " + TABLE_TEMPLATE_FILE + " ORDER BY " + TableTemplateFileKey.LAST_USE_TIME + " DESC";
		Cursor cursor = null;
		long total = 0;

		try {
			cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				int i = 0;
				do {
					ALog.d("cursor", "i = " + i);
					try {
						TableTemplateFile rowFile = new TableTemplateFile();
						rowFile.setId(cursor.getInt(cursor
								.getColumnIndex(TableTemplateFileKey.ID)));
						rowFile.setProductIdentifier(cursor
								.getString(cursor
										.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
						rowFile.setLastUpdateTime(cursor
								.getString(cursor
										.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
						rowFile.setBackgroundCategoryId(cursor.getInt(cursor
								.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
						rowFile.setBackgroundFileName(cursor
								.getString(cursor
										.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
						rowFile.setIsDeleted(cursor.getInt(cursor
								.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
						rowFile.setIsDefault(cursor.getInt(cursor
								.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));
						rowFile.setLastUseTime(cursor.getInt(cursor
								.getColumnIndex(TableTemplateFileKey.LAST_USE_TIME)));
						byte[] preview = cursor.getBlob(cursor
								.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES));
						rowFile.setPreviewBytes(preview);
						ALog.d("size", "size: " + preview.length + " Last use:" + rowFile.getLastUseTime());
						total = total + preview.length;
						// The rows are still read in full before this check, so total counts the
						// previews of rows that are then dropped.
						if (rowFile.getLastUseTime() > 0)
							rowFileList.add(rowFile);
					} catch (Exception e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
						// repair db
						TableTemplateFile rowFile = new TableTemplateFile();
						// The repair query repeats the ORDER BY so that offset i points at the
						// same row the main cursor was on when it failed. Ties in last_use_time
						// can still order differently between the two queries.
						selectQuery = "SELECT * FROM " + TABLE_TEMPLATE_FILE
								+ " ORDER BY " + TableTemplateFileKey.LAST_USE_TIME + " DESC"
								+ " LIMIT " + i + ", 1";
						Cursor curs = db.rawQuery(selectQuery, null);
						if (curs.moveToFirst()) {
							try {
								rowFile.setId(curs.getInt(curs
										.getColumnIndex(TableTemplateFileKey.ID)));
								rowFile.setProductIdentifier(curs
										.getString(curs
												.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
								rowFile.setLastUpdateTime(curs
										.getString(curs
												.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
								rowFile.setBackgroundCategoryId(curs
										.getInt(curs
												.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
								rowFile.setBackgroundFileName(curs
										.getString(curs
												.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
								rowFile.setIsDeleted(curs
										.getInt(curs
												.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
								rowFile.setIsDefault(curs
										.getInt(curs
												.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));
								rowFile.setLastUseTime(curs
										.getInt(curs
												.getColumnIndex(TableTemplateFileKey.LAST_USE_TIME)));
								byte[] preview = curs.getBlob(curs
										.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES));
								rowFile.setPreviewBytes(preview);
								total = total + preview.length;
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
						curs.close();
						// If the repair read fails before setLastUseTime, the value stays 0 and
						// the row is dropped rather than added half-filled.
						if (rowFile.getLastUseTime() > 0)
							rowFileList.add(rowFile);
					}
					i++;
				} while (cursor.moveToNext());
				ALog.e("size", "total size: " + total);
			}
		} catch (Exception e1) {
			ALog.e("TAG", "ERROR = " + e1.getMessage());

		} finally {
			if (cursor != null) {
				cursor.close();
				System.gc();
				SQLiteDatabase.releaseMemory();
				ALog.d("cursor", "close cursor");
			}
		}

		return rowFileList;
	}
	
	/**
	 * The WHERE clause already limits rows to is_default above 0. The check inside the loop
	 * repeats that rule, which matters mainly on the repair path, where a failed read leaves the
	 * flag at 0 and the row out of the list.
	 */
	public static ArrayList<TableTemplateFile> getDefaultTemplates(SQLiteDatabase db) {
		ArrayList<TableTemplateFile> rowFileList = new ArrayList<TableTemplateFile>();
		String selectQuery = "SELECT * FROM " + TABLE_TEMPLATE_FILE + " WHERE " + TableTemplateFileKey.IS_DEFAULT + " > 0";
		Cursor cursor = null;
		long total = 0;

		try {
			cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				int i = 0;
				do {
					ALog.d("cursor", "i = " + i);
					try {
						TableTemplateFile rowFile = new TableTemplateFile();
						rowFile.setId(cursor.getInt(cursor
								.getColumnIndex(TableTemplateFileKey.ID)));
						rowFile.setProductIdentifier(cursor
								.getString(cursor
										.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
						rowFile.setLastUpdateTime(cursor
								.getString(cursor
										.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
						rowFile.setBackgroundCategoryId(cursor.getInt(cursor
								.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
						rowFile.setBackgroundFileName(cursor
								.getString(cursor
										.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
						rowFile.setIsDeleted(cursor.getInt(cursor
								.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
						rowFile.setIsDefault(cursor.getInt(cursor
								.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));
						rowFile.setLastUseTime(cursor.getInt(cursor
								.getColumnIndex(TableTemplateFileKey.LAST_USE_TIME)));
						byte[] preview = cursor.getBlob(cursor
								.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES));
						rowFile.setPreviewBytes(preview);
						ALog.d("size", "size: " + preview.length);
						total = total + preview.length;
						if (rowFile.getIsDefault() > 0)
							rowFileList.add(rowFile);
					} catch (Exception e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
						// repair db
						TableTemplateFile rowFile = new TableTemplateFile();
						// The repair query uses the same WHERE clause as the main query, so offset
						// i counts only default rows, as the main cursor does.
						selectQuery = "SELECT * FROM " + TABLE_TEMPLATE_FILE + " WHERE " + TableTemplateFileKey.IS_DEFAULT + " > 0"
								+ " LIMIT " + i + ", 1";
						Cursor curs = db.rawQuery(selectQuery, null);
						if (curs.moveToFirst()) {
							try {
								rowFile.setId(curs.getInt(curs
										.getColumnIndex(TableTemplateFileKey.ID)));
								rowFile.setProductIdentifier(curs
										.getString(curs
												.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
								rowFile.setLastUpdateTime(curs
										.getString(curs
												.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
								rowFile.setBackgroundCategoryId(curs
										.getInt(curs
												.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
								rowFile.setBackgroundFileName(curs
										.getString(curs
												.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
								rowFile.setIsDeleted(curs
										.getInt(curs
												.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
								rowFile.setIsDefault(curs
										.getInt(curs
												.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));
								byte[] preview = curs.getBlob(curs
										.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES));
								rowFile.setPreviewBytes(preview);
								total = total + preview.length;
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
						curs.close();
						if (rowFile.getIsDefault() > 0)
							rowFileList.add(rowFile);
					}
					i++;
				} while (cursor.moveToNext());
				ALog.e("size", "total size: " + total);
			}
		} catch (Exception e1) {
			ALog.e("TAG", "ERROR = " + e1.getMessage());

		} finally {
			if (cursor != null) {
				cursor.close();
				System.gc();
				SQLiteDatabase.releaseMemory();
				ALog.d("cursor", "close cursor");
			}
		}

		return rowFileList;
	}
	
	/**
	 * Uses the same filter as getDefaultTemplates but only counts the matching rows through
	 * getCount. Any exception is swallowed and the result is 0.
	 */
	public static int getDefaultTemplatesCount(SQLiteDatabase db) {
		String selectQuery = "SELECT * FROM " + TABLE_TEMPLATE_FILE + " WHERE " + TableTemplateFileKey.IS_DEFAULT + " > 0";
		int cnt = 0;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selectQuery, null);
			cnt = cursor.getCount();
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cnt;
	}

	/**
	 * @param isDeleted
	 *            the mIsDeleted to set
	 */
	public void setIsDeleted(int isDeleted) {
		this.mIsDeleted = isDeleted;
	}

	/**
	 * @return the state of the file (deleted or not)
	 */
	public int getIsDeleted() {
		return mIsDeleted;
	}

	/**
	 * @param fileName
	 *            the mBackgroundFileName to set
	 */
	public void setBackgroundFileName(String fileName) {
		this.mBackgroundFileName = fileName;
	}

	/**
	 * @return the mBackgroundFileName
	 */
	public String getBackgroundFileName() {
		return mBackgroundFileName;
	}

	/**
	 * @param categoryId
	 *            the mBackgroundCategoryId to set
	 */
	public void setBackgroundCategoryId(int categoryId) {
		this.mBackgroundCategoryId = categoryId;
	}

	/**
	 * @return the mBackgroundCategoryId
	 */
	public int getBackgroundCategoryId() {
		return mBackgroundCategoryId;
	}

	/**
	 * @return the mId
	 */
	public int getId() {
		return mId;
	}

	/**
	 * @param id
	 *            the mId to set
	 */
	public void setId(int id) {
		this.mId = id;
	}

	/**
	 * @return the mPreviewBytes
	 */
	public byte[] getPreviewBytes() {
		return mPreviewBytes;
	}

	/**
	 * @param previewBytes
	 *            the mPreviewBytes to set
	 */
	public void setPreviewBytes(byte[] previewBytes) {
		this.mPreviewBytes = previewBytes;
	}

	/**
	 * @return the mBackgroundBytes
	 */
	public byte[] getBackgroundBytes() {		
		return mBackgroundBytes;
	}

	/**
	 * @param backgroundBytes
	 *            the mBackgroundBytes to set
	 */
	public void setBackgroundBytes(byte[] backgroundBytes) {
		this.mBackgroundBytes = backgroundBytes;
	}

	/**
	 * @return the mCreatedTime
	 */
	public String getCreatedTime() {
		return mCreatedTime;
	}

	/**
	 * @param createdTime
	 *            the mCreatedTime to set
	 */
	public void setCreatedTime(String createdTime) {
		this.mCreatedTime = createdTime;
	}

	/**
	 * @return the mLastUpdateTime
	 */
	public String getLastUpdateTime() {
		return mLastUpdateTime;
	}

	/**
	 * @param lastUpdateTime
	 *            the mLastUpdateTime to set
	 */
	public void setLastUpdateTime(String lastUpdateTime) {
		this.mLastUpdateTime = lastUpdateTime;
	}

	/**
	 * @return the mProductIdentifier
	 */
	public String getProductIdentifier() {
		return mProductIdentifier;
	}

	/**
	 * @param mProductIdentifier
	 *            the mProductIdentifier to set
	 */
	public void setProductIdentifier(String mProductIdentifier) {
		this.mProductIdentifier = mProductIdentifier;
	}

	/**
	 * @return the mIsDefault
	 */
	public int getIsDefault() {
		return mIsDefault;
	}

	/**
	 * @param mIsDefault
	 *            the mIsDefault to set
	 */
	public void setIsDefault(int mIsDefault) {
		this.mIsDefault = mIsDefault;
	}

	/**
	 * @return the lastUseTime
	 */
	public long getLastUseTime() {
		return lastUseTime;
	}

	/**
	 * @param lastUseTime the lastUseTime to set
	 */
	public void setLastUseTime(long lastUseTime) {
		this.lastUseTime = lastUseTime;
	}

}
