/*
 * Stores a working file in the temp_file table and reads it back into TableTempFile objects: a
 * background image as bytes, plus its category id, file name and a deleted flag. Static helpers
 * take the caller's open SQLiteDatabase, createTable must run first, and every update addresses
 * the row by its integer id. getTempFile reads the first row the table returns, while getFileByID
 * reads a given id. deleteTempFile clears the item, photo and text rows tied to the same id before
 * removing the file row.
 */
package com.obnorix.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnorix.custom.ALog;

public class TableTempFile{

	public static final String TABLE_TEMP_FILE = "temp_file";
	
	public static final class TableTempFileKey{
		public static final String ID = "id";
		public static final String BACKGROUND_BYTES = "background_bytes";
		public static final String BACKGROUND_CATEGORY_ID = "background_category_id";
		public static final String BACKGROUND_FILE_NAME = "background_file_name";
		public static final String IS_DELETED = "is_deleted";
	}
	
	private int mId;
	private byte[] mBackgroundBytes;
	/**
	 * Defaults stored when an object is inserted without setting them: -1 for the category id and
	 * 0 for the deleted flag.
	 */
	private int mBackgroundCategoryId = -1;
	private String mBackgroundFileName;
	private int mIsDeleted = 0;
	
	// Create table
	public static void createTable(SQLiteDatabase db) {
		// IF NOT EXISTS turns a repeated call on a database that already has the table into a
		// no-op instead of an error.
		String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE_TEMP_FILE + "("
				+ TableTempFileKey.ID + " INTEGER PRIMARY KEY,"
				+ TableTempFileKey.BACKGROUND_BYTES + " BLOB, "
				+ TableTempFileKey.BACKGROUND_CATEGORY_ID + " INTEGER, "
				+ TableTempFileKey.BACKGROUND_FILE_NAME + " TEXT, " 
				+ TableTempFileKey.IS_DELETED + " INTEGER"+")";
		db.execSQL(CREATE_TABLE_QUERY);
	}

	// Drop table
	public static void dropTable(SQLiteDatabase db) {
		// Drop table if exit
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEMP_FILE);
	}
	
	// INSERT
	public static void insertFile(SQLiteDatabase db, TableTempFile rowFile) {
		ContentValues values = new ContentValues();
		// The id comes from mId, not from SQLite; since id is the INTEGER PRIMARY KEY, a second
		// insert with an id already present adds no row.
		values.put(TableTempFileKey.ID, rowFile.mId);
		// A null byte array is stored as SQL NULL in the blob column.
		values.put(TableTempFileKey.BACKGROUND_BYTES, rowFile.mBackgroundBytes);
		values.put(TableTempFileKey.BACKGROUND_CATEGORY_ID, rowFile.mBackgroundCategoryId);
		values.put(TableTempFileKey.BACKGROUND_FILE_NAME, rowFile.mBackgroundFileName);
		values.put(TableTempFileKey.IS_DELETED, rowFile.mIsDeleted);
		db.insert(TABLE_TEMP_FILE, null, values);
	}
	
	// UPDATE IS_DELETED COLUMN
	public static void updateisDeletedColumn(SQLiteDatabase db, int fileId, int isDeleted) {
		ContentValues values = new ContentValues();
		// Only is_deleted changes; no row is touched when fileId is absent.
		values.put(TableTempFileKey.IS_DELETED, isDeleted);
		db.update(TABLE_TEMP_FILE, values, TableTempFileKey.ID + " = ?",
				new String[] { fileId+"" });
	}
	
	// UPDATE
	public static void updateBackground(SQLiteDatabase db, int fileId, byte[] background) {
		ContentValues values = new ContentValues();
		// Replaces only the image bytes, keeping the stored category id, file name and flag.
		values.put(TableTempFileKey.BACKGROUND_BYTES, background);
		db.update(TABLE_TEMP_FILE, values, TableTempFileKey.ID + " = ?",
				new String[] { fileId+"" });
	}
	
	/**
	 * Writes bytes, category id and file name in one update so the three stay in step for that
	 * row; is_deleted is kept.
	 */
	public static void updateBackground(SQLiteDatabase db, int fileId, int categoryId, String backgroundFileName, byte[] background) {
		ContentValues values = new ContentValues();
		values.put(TableTempFileKey.BACKGROUND_BYTES, background);
		values.put(TableTempFileKey.BACKGROUND_CATEGORY_ID, categoryId);
		values.put(TableTempFileKey.BACKGROUND_FILE_NAME, backgroundFileName);
		db.update(TABLE_TEMP_FILE, values, TableTempFileKey.ID + " = ?",
				new String[] { fileId+"" });
	}

	// MODIFY DRAFT FILE
	public static void updateDraftFile(SQLiteDatabase db, TableTempFile rowFile) {
		// Overwrites every column but id from the object, so an object loaded by getFileByID and
		// then edited keeps the stored values of fields it did not touch.
		ContentValues values = new ContentValues();
		values.put(TableTempFileKey.BACKGROUND_BYTES, rowFile.mBackgroundBytes);
		values.put(TableTempFileKey.BACKGROUND_CATEGORY_ID, rowFile.mBackgroundCategoryId);
		values.put(TableTempFileKey.BACKGROUND_FILE_NAME, rowFile.mBackgroundFileName);
		values.put(TableTempFileKey.IS_DELETED, rowFile.mIsDeleted);
		db.update(TABLE_TEMP_FILE, values, TableTempFileKey.ID + " = ?",
				new String[] { rowFile.mId+"" });
	}

	// DELETE DRAFT FILE
	public static void deleteTempFile(SQLiteDatabase db, int fileId) {
		// Delete all items of this file
		TableItem.deleteAllItemsOfFile(db, fileId);
		// Delete all photos of this file
		TablePhoto.deleteAllPhotosOfFile(db, fileId);
		// Delete all texts of this file
		TableText.deleteAllTextsOfFile(db, fileId);
		// Delete this file
		db.delete(TABLE_TEMP_FILE, TableTempFileKey.ID + " = ?", new String[] { fileId+"" });
	}
	
	// Get file row by ID
	public static TableTempFile getFileByID(SQLiteDatabase db, int fileId) {
		// fileId is an int, so concatenation yields plain digits; LIMIT 1 stops after the first
		// match.
		String selectQuery = "SELECT * FROM " + TABLE_TEMP_FILE + " WHERE "
				+ TableTempFileKey.ID + "=" + fileId + " LIMIT 1";
		Cursor cursor = db.rawQuery(selectQuery, null);
		TableTempFile file = null;
		if (cursor.moveToFirst()) {
			file = new TableTempFile();
			// The id is taken from the argument rather than the cursor; it equals the stored one
			// because the WHERE clause matched it.
			file.setId(fileId);
			file.setBackgroundBytes(cursor.getBlob(cursor
					.getColumnIndex(TableTempFileKey.BACKGROUND_BYTES)));
			file.setBackgroundCategoryId(cursor.getInt(cursor
					.getColumnIndex(TableTempFileKey.BACKGROUND_CATEGORY_ID)));
			file.setBackgroundFileName(cursor.getString(cursor.getColumnIndex(TableTempFileKey.BACKGROUND_FILE_NAME)));
			file.setIsDeleted(cursor.getInt(cursor
					.getColumnIndex(TableTempFileKey.IS_DELETED)));
		}
		cursor.close();
		// null when no row has that id.
		return file;
	}
	
	// GET TEMP FILE (ONLY ONE) --table temp file only has one row
	// If there's file return it. Otherwise null
	public static TableTempFile getTempFile(SQLiteDatabase db) {
		// Created before the query so the fallback path in the catch block can fill it column by
		// column.
		TableTempFile tdf = new TableTempFile();
		// execute query
		Cursor cur = db.rawQuery("SELECT * FROM " + TABLE_TEMP_FILE+ " limit 1", null);
		// The finally below closes cur on every exit, including the early return null and the
		// return from the catch block.
		try {
			// Move to first valid data
			if (cur.moveToFirst()) {
				tdf.setId(cur.getInt(cur.getColumnIndex(TableTempFile.TableTempFileKey.ID)));
				tdf.setBackgroundBytes(cur
						.getBlob(cur
								.getColumnIndex(TableTempFile.TableTempFileKey.BACKGROUND_BYTES)));
				tdf.setBackgroundCategoryId(cur
						.getInt(cur
								.getColumnIndex(TableTempFile.TableTempFileKey.BACKGROUND_CATEGORY_ID)));
				tdf.setBackgroundFileName(cur.getString(cur
						.getColumnIndex(TableTempFile.TableTempFileKey.BACKGROUND_FILE_NAME)));
				tdf.setIsDeleted(cur.getInt(cur
						.getColumnIndex(TableTempFile.TableTempFileKey.IS_DELETED)));
			} else {
				// An empty table gives null, while a read failure on an existing row gives a
				// partly filled object.
				return null;
			}

		} catch (Exception e) {
			// Reading the whole row failed: read the columns in separate queries
			ALog.e("TAG", "ERROR = " + e.getMessage());
			// Fallback when reading the whole row throws: the scalar columns are read in one query
			// and the blob in another, so a failure on the image still leaves id, category, name
			// and flag filled.
			Cursor c = null;
			String query = "SELECT id, background_category_id, background_file_name, is_deleted FROM " + TABLE_TEMP_FILE+ " limit 1";
			try {
				c = db.rawQuery(query, null);
				if (c.moveToFirst()) {
					tdf.setId(c.getInt(c.getColumnIndex(TableTempFile.TableTempFileKey.ID)));
					tdf.setBackgroundCategoryId(c
							.getInt(c
									.getColumnIndex(TableTempFile.TableTempFileKey.BACKGROUND_CATEGORY_ID)));
					tdf.setBackgroundFileName(c.getString(c
							.getColumnIndex(TableTempFile.TableTempFileKey.BACKGROUND_FILE_NAME)));
					tdf.setIsDeleted(c.getInt(c
							.getColumnIndex(TableTempFile.TableTempFileKey.IS_DELETED)));
				}
			} catch (Exception ex) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			} finally {
				c.close();
			}

			// A separate query for background_bytes alone; if it fails as well, the bytes stay
			// null.
			query = "SELECT background_bytes "
					+ "FROM " + TABLE_TEMP_FILE+ " limit 1";
			try {
				c = db.rawQuery(query, null);
				if (c.moveToFirst()) {
					tdf.setBackgroundBytes(c.getBlob(c.getColumnIndex(TableTempFile.TableTempFileKey.BACKGROUND_BYTES)));
				}
			} catch (Exception ex) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			} finally {
				c.close();
			}
			// Returned even when both fallback queries failed, then carrying the field defaults:
			// id 0, category -1, deleted 0, name and bytes null.
			return tdf;
		} finally {
			cur.close();
		}
		// Reached only after the single-query read of the row succeeded.
		return tdf;
	}
	
	public void setIsDeleted(int isDeleted) {
		mIsDeleted = isDeleted;
	}
	
	public int getIsDeleted() {
		return mIsDeleted;
	}
	
	public void setBackgroundCategoryId(int backgroundCategoryId) {
		this.mBackgroundCategoryId = backgroundCategoryId;
	}
	
	public void setBackgroundFileName(String backgroundFileName) {
		this.mBackgroundFileName = backgroundFileName;
	}
	
	public int getBackgroundCategoryId() {
		return mBackgroundCategoryId;
	}
	
	public String getBackgroundFileName() {
		return mBackgroundFileName;
	}
	
	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public byte[] getBackgroundBytes() {
		return mBackgroundBytes;
	}

	public void setBackgroundBytes(byte[] backgroundBytes) {
		this.mBackgroundBytes = backgroundBytes;
	}

}
