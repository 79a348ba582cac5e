/*
 * Maps rows of the SQLite "item" table to TableItem objects and back; each object holds one row's
 * placement data (position, rotation, zoom, z order) plus the file and template ids it belongs to.
 * The static methods work on an open SQLiteDatabase that the caller supplies, and createTable must
 * have run before any of them reads or writes. Reads turn each cursor row into a new TableItem
 * through its setters, while inserts and updates copy the object's fields into ContentValues.
 * copyAllItemsFromFileToFile joins both paths: it reads one file's rows and re-inserts them under
 * another file id.
 */
package com.obnorix.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnorix.custom.ALog;

import java.util.ArrayList;

/**
 * One row of the item table as a plain object, together with the static helpers that create,
 * query, change and delete those rows.
 */
public class TableItem {

	public static final String TABLE_ITEM = "item";

	/**
	 * Column names used by the schema, by every ContentValues and by every cursor lookup, so a
	 * renamed key must still match the columns of an existing database.
	 */
	public static final class TableItemKey {
		public static final String ID = "id";
		public static final String FILE_ID = "file_id";
		public static final String TEMPLATE_ID = "template_id";
		public static final String ITEM_FILENAME = "item_filename";
		public static final String POS_X = "pos_x";
		public static final String POS_Y = "pos_y";
		public static final String ROTATION = "rotation";
		public static final String ZOOM_LEVEL = "zoom_level";
		public static final String Z_ORDER = "z_order";
	}

	/**
	 * -1 marks an object that has no row yet; AUTOINCREMENT ids start at 1, so an update or delete
	 * keyed on -1 matches nothing.
	 */
	private int mId = -1;
	private int mFileId;
	private String mItemFilename;
	private float mPosX;
	private float mPosY;
	private float mRotation;
	private float mZoomLevel;
	private int mZOrder;
	private int mTemplateId;

	public static void createTable(SQLiteDatabase db) {

		// The column order here differs from the key order above, which is harmless because every
		// read and write goes by column name rather than by position.
		final String CREATE_TABLE_QUERY = "CREATE TABLE " + TABLE_ITEM + "("
				+ TableItemKey.ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ","
				+ TableItemKey.FILE_ID + " INTEGER" + ","
				+ TableItemKey.ITEM_FILENAME + " TEXT" + "," + TableItemKey.POS_X
				+ " REAL" + "," + TableItemKey.POS_Y + " REAL" + ","
				+ TableItemKey.ROTATION + " REAL" + "," + TableItemKey.ZOOM_LEVEL
				+ " REAL" + "," + TableItemKey.Z_ORDER + " INTEGER" + ","
				+ TableItemKey.TEMPLATE_ID + " INTEGER" + ")";

		db.execSQL(CREATE_TABLE_QUERY);
	}

	public static void dropTable(SQLiteDatabase db) {

		// IF EXISTS keeps this from failing when the table was never created.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEM);
	}

	/**
	 * Duplicates every row of fromFileId under toFileId. For example, rows 4 and 7 of file 2
	 * copied to file 5 become two new rows with file_id 5 and freshly generated ids, and the rows
	 * of file 2 are left untouched.
	 */
	public static void copyAllItemsFromFileToFile(SQLiteDatabase db,
			int fromFileId, int toFileId) {

		String selectQuery = "SELECT * FROM " + TABLE_ITEM + " WHERE "
				+ TableItemKey.FILE_ID + "=" + fromFileId;

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				TableItem item = new TableItem();
				// The id is read, but insertItem leaves it out, so each copy still receives a new
				// id from the database.
				item.setId(cursor.getInt(cursor.getColumnIndex(TableItemKey.ID)));
				// The source file id is replaced here, which is what moves the copy to the target
				// file.
				item.setFileId(toFileId);
				item.setItemFilename(cursor.getString(cursor
						.getColumnIndex(TableItemKey.ITEM_FILENAME)));
				item.setPosX(cursor.getFloat(cursor
						.getColumnIndex(TableItemKey.POS_X)));
				item.setPosY(cursor.getFloat(cursor
						.getColumnIndex(TableItemKey.POS_Y)));
				item.setRotation(cursor.getFloat(cursor
						.getColumnIndex(TableItemKey.ROTATION)));
				item.setZoomLevel(cursor.getFloat(cursor
						.getColumnIndex(TableItemKey.ZOOM_LEVEL)));
				item.setZOrder(cursor.getInt(cursor
						.getColumnIndex(TableItemKey.Z_ORDER)));

				insertItem(db, item);

			} while (cursor.moveToNext());
		}

		// Closing releases the cursor's database resources; the loop has already finished with
		// every row.
		cursor.close();
	}

	/**
	 * Inserts with the object's own id. If a row with that id already exists,
	 * SQLiteDatabase.insert returns -1 instead of throwing, so callers must check the result.
	 */
	public static long insertItemWithId(SQLiteDatabase db, TableItem rowItem) {

		ContentValues values = new ContentValues();
		/* keep the id of the given item */
		values.put(TableItemKey.ID, rowItem.mId);
		values.put(TableItemKey.FILE_ID, rowItem.mFileId);
		values.put(TableItemKey.TEMPLATE_ID, rowItem.mTemplateId);
		values.put(TableItemKey.ITEM_FILENAME, rowItem.mItemFilename);
		values.put(TableItemKey.POS_X, rowItem.mPosX);
		values.put(TableItemKey.POS_Y, rowItem.mPosY);
		values.put(TableItemKey.ROTATION, rowItem.mRotation);
		values.put(TableItemKey.ZOOM_LEVEL, rowItem.mZoomLevel);
		values.put(TableItemKey.Z_ORDER, rowItem.mZOrder);

		// Returns the new row id, which here equals the given id on success.
		long id = db.insert(TABLE_ITEM, null, values);

		ALog.d("Insert item to database", "id = " + id);

		return id;
	}

	/**
	 * Inserts as a new row and returns its generated id, or -1 on failure; rowItem.mId is not
	 * changed, so a caller that needs the id must set it from the return value.
	 */
	public static long insertItem(SQLiteDatabase db, TableItem rowItem) {

		ContentValues values = new ContentValues();
		/* id is left out so the database generates a new one */
		values.put(TableItemKey.FILE_ID, rowItem.mFileId);
		values.put(TableItemKey.TEMPLATE_ID, rowItem.mTemplateId);
		values.put(TableItemKey.ITEM_FILENAME, rowItem.mItemFilename);
		values.put(TableItemKey.POS_X, rowItem.mPosX);
		values.put(TableItemKey.POS_Y, rowItem.mPosY);
		values.put(TableItemKey.ROTATION, rowItem.mRotation);
		values.put(TableItemKey.ZOOM_LEVEL, rowItem.mZoomLevel);
		values.put(TableItemKey.Z_ORDER, rowItem.mZOrder);

		long id = db.insert(TABLE_ITEM, null, values);

		ALog.d("Insert item to database", "id = " + id);

		return id;
	}

	/**
	 * Writes only position, rotation and zoom; file, template, filename and z order keep their
	 * stored values. Since id is the primary key, the returned count is 1 when the row exists and
	 * 0 otherwise.
	 */
	public static int updateItemStatus(SQLiteDatabase db, TableItem rowItem) {

		ContentValues values = new ContentValues();
		values.put(TableItemKey.POS_X, rowItem.mPosX);
		values.put(TableItemKey.POS_Y, rowItem.mPosY);
		values.put(TableItemKey.ROTATION, rowItem.mRotation);
		values.put(TableItemKey.ZOOM_LEVEL, rowItem.mZoomLevel);

		// updating row
		int count = db.update(TABLE_ITEM, values, TableItemKey.ID + " = ?",
				new String[] { "" + rowItem.mId });

		ALog.d("update Item status", "id =  " + rowItem.getId() + ", count = "
				+ count);

		return count;
	}

	/**
	 * Rewrites every column except id for the row whose id matches rowItem, returning 1 or 0 in
	 * the same way as updateItemStatus.
	 */
	public static int updateItem(SQLiteDatabase db, TableItem rowItem) {

		ContentValues values = new ContentValues();
		values.put(TableItemKey.FILE_ID, rowItem.mFileId);
		values.put(TableItemKey.TEMPLATE_ID, rowItem.mTemplateId);
		values.put(TableItemKey.ITEM_FILENAME, rowItem.mItemFilename);
		values.put(TableItemKey.POS_X, rowItem.mPosX);
		values.put(TableItemKey.POS_Y, rowItem.mPosY);
		values.put(TableItemKey.ROTATION, rowItem.mRotation);
		values.put(TableItemKey.ZOOM_LEVEL, rowItem.mZoomLevel);
		values.put(TableItemKey.Z_ORDER, rowItem.mZOrder);

		// updating row
		int count = db.update(TABLE_ITEM, values, TableItemKey.ID + " = ?",
				new String[] { "" + rowItem.mId });

		ALog.d("updateItem", "id =  " + rowItem.getId() + ", count = " + count);

		return count;
	}

	public static void deleteAllItemsOfFile(SQLiteDatabase db, int fileId) {

		ALog.i("TableItem", "deleteAllItemsOfFile fileId:" + fileId);

		// A fileId of 0 is ignored, so rows whose file_id is 0 are never removed by this method.
		if(fileId != 0) {
			db.delete(TABLE_ITEM, TableItemKey.FILE_ID + " = ?",
					new String[] { "" + fileId });
		}
	}

	public static void deleteAllItemsOfTemplate(SQLiteDatabase db, int templateId) {
		
		// There is no guard for 0 here, so passing 0 removes every row whose template_id is 0.
		db.delete(TABLE_ITEM, TableItemKey.TEMPLATE_ID + " = ?",
				new String[] { "" + templateId });
	}

	/**
	 * Returns the number of deleted rows, at most 1 because id is the primary key.
	 */
	public static int deleteItem(SQLiteDatabase db, long id) {

		int result = db.delete(TABLE_ITEM, TableItemKey.ID + " = ?",
				new String[] { "" + id });

		ALog.d("Delete item", "id = " + id + ", result = " + result);

		return result;
	}

	public static void deleteAllItems(SQLiteDatabase db) {

		// A null where clause deletes every row but keeps the table.
		db.delete(TABLE_ITEM, null, null);
	}

	/**
	 * The int fileId is joined straight into the SQL text; being a number, it can only add digits
	 * and a sign. Returns an empty list when the file has no items.
	 */
	public static ArrayList<TableItem> getAllItemsOfFile(SQLiteDatabase db, int fileId) {
		
		ArrayList<TableItem> itemList = new ArrayList<TableItem>();

		String selectQuery = "SELECT * FROM " + TABLE_ITEM + " WHERE "
				+ TableItemKey.FILE_ID + "=" + fileId;

		Cursor cursor = db.rawQuery(selectQuery, null);

		// moveToFirst is false for an empty result, which skips the do-while; entering it would
		// read from a cursor with no current row.
		if (cursor.moveToFirst()) {
			do {
				TableItem item = new TableItem();
				item.setId(cursor.getInt(cursor.getColumnIndex(TableItemKey.ID)));
				item.setFileId(cursor.getInt(cursor.getColumnIndex(TableItemKey.FILE_ID)));
				item.setTemplateId(cursor.getInt(cursor.getColumnIndex(TableItemKey.TEMPLATE_ID)));
				item.setItemFilename(cursor.getString(cursor
						.getColumnIndex(TableItemKey.ITEM_FILENAME)));
				item.setPosX(cursor.getFloat(cursor
						.getColumnIndex(TableItemKey.POS_X)));
				item.setPosY(cursor.getFloat(cursor
						.getColumnIndex(TableItemKey.POS_Y)));
				item.setRotation(cursor.getFloat(cursor
						.getColumnIndex(TableItemKey.ROTATION)));
				item.setZoomLevel(cursor.getFloat(cursor
						.getColumnIndex(TableItemKey.ZOOM_LEVEL)));
				item.setZOrder(cursor.getInt(cursor
						.getColumnIndex(TableItemKey.Z_ORDER)));

				itemList.add(item);

			} while (cursor.moveToNext());
		}

		cursor.close();

		return itemList;
	}

	/**
	 * Same row mapping as getAllItemsOfFile, filtered on template_id instead of file_id.
	 */
	public static ArrayList<TableItem> getAllItemsOfTemplate(SQLiteDatabase db, int templateId) {
		ArrayList<TableItem> itemList = new ArrayList<TableItem>();

		String selectQuery = "SELECT * FROM " + TABLE_ITEM + " WHERE "
				+ TableItemKey.TEMPLATE_ID + "=" + templateId;

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				TableItem item = new TableItem();
				item.setId(cursor.getInt(cursor.getColumnIndex(TableItemKey.ID)));
				item.setFileId(cursor.getInt(cursor.getColumnIndex(TableItemKey.FILE_ID)));
				item.setTemplateId(cursor.getInt(cursor.getColumnIndex(TableItemKey.TEMPLATE_ID)));
				item.setItemFilename(cursor.getString(cursor
						.getColumnIndex(TableItemKey.ITEM_FILENAME)));
				item.setPosX(cursor.getFloat(cursor
						.getColumnIndex(TableItemKey.POS_X)));
				item.setPosY(cursor.getFloat(cursor
						.getColumnIndex(TableItemKey.POS_Y)));
				item.setRotation(cursor.getFloat(cursor
						.getColumnIndex(TableItemKey.ROTATION)));
				item.setZoomLevel(cursor.getFloat(cursor
						.getColumnIndex(TableItemKey.ZOOM_LEVEL)));
				item.setZOrder(cursor.getInt(cursor
						.getColumnIndex(TableItemKey.Z_ORDER)));

				itemList.add(item);

			} while (cursor.moveToNext());
		}

		cursor.close();

		return itemList;
	}
	
	/**
	 * Loads every row of the table regardless of file or template, using the same mapping.
	 */
	public static ArrayList<TableItem> getAllItems(SQLiteDatabase db) {

		ArrayList<TableItem> itemList = new ArrayList<TableItem>();

		String selectQuery = "SELECT * FROM " + TABLE_ITEM;

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				TableItem item = new TableItem();
				item.setId(cursor.getInt(cursor.getColumnIndex(TableItemKey.ID)));
				item.setFileId(cursor.getInt(cursor.getColumnIndex(TableItemKey.FILE_ID)));
				item.setTemplateId(cursor.getInt(cursor.getColumnIndex(TableItemKey.TEMPLATE_ID)));
				item.setItemFilename(cursor.getString(cursor
						.getColumnIndex(TableItemKey.ITEM_FILENAME)));
				item.setPosX(cursor.getFloat(cursor
						.getColumnIndex(TableItemKey.POS_X)));
				item.setPosY(cursor.getFloat(cursor
						.getColumnIndex(TableItemKey.POS_Y)));
				item.setRotation(cursor.getFloat(cursor
						.getColumnIndex(TableItemKey.ROTATION)));
				item.setZoomLevel(cursor.getFloat(cursor
						.getColumnIndex(TableItemKey.ZOOM_LEVEL)));
				item.setZOrder(cursor.getInt(cursor
						.getColumnIndex(TableItemKey.Z_ORDER)));

				itemList.add(item);

			} while (cursor.moveToNext());
		}

		cursor.close();

		return itemList;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public int getFileId() {
		return mFileId;
	}

	public void setFileId(int fileId) {
		this.mFileId = fileId;
	}

	public String getItemFilename() {
		return mItemFilename;
	}

	public void setItemFilename(String itemFilename) {
		this.mItemFilename = itemFilename;
	}

	public float getPosX() {
		return mPosX;
	}

	public void setPosX(float posX) {
		this.mPosX = posX;
	}

	public float getPosY() {
		return mPosY;
	}

	public void setPosY(float posY) {
		this.mPosY = posY;
	}

	public float getRotation() {
		return mRotation;
	}

	public void setRotation(float rotation) {
		this.mRotation = rotation;
	}

	public float getZoomLevel() {
		return mZoomLevel;
	}

	public void setZoomLevel(float zoomLevel) {
		this.mZoomLevel = zoomLevel;
	}

	public int getZOrder() {
		return mZOrder;
	}

	public void setZOrder(int zOrder) {
		this.mZOrder = zOrder;
	}

	public int getTemplateId() {
		return mTemplateId;
	}

	/**
	 * The parameter shares the field's name, so the assignment needs this to reach the field.
	 */
	public void setTemplateId(int mTemplateId) {
		this.mTemplateId = mTemplateId;
	}
}
