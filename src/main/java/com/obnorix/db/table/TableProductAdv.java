/*
 * Maps rows of the product_adv table to TableProductAdv objects and back, using static helpers
 * that each take an open SQLiteDatabase from the caller. A row holds a product id, a last show
 * time, a last type and a count, keyed by an integer id. The column names in TableProductAdvKey
 * are shared by both table definitions, the inserts and every cursor read. createTable or
 * createTableOld must run before any read or write. Each reader copies rows into fresh objects, so
 * editing an object changes nothing stored until updateProductAdv or insertProductAdv is called
 * with it.
 */
package com.obnorix.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnorix.custom.ALog;

import java.util.ArrayList;

public class TableProductAdv {

	public static final String TABLE_PRODUCT_ADV = "product_adv";

	/**
	 * Column names used by both CREATE statements and every query; renaming one changes all of
	 * them together, but not a table that already exists.
	 */
	public static final class TableProductAdvKey {
		public static final String ID = "id";
		public static final String PRODUCT_ID = "product_id";
		public static final String LAST_SHOW_TIME = "last_show_time";
		public static final String LAST_TYPE = "last_type";
		public static final String COUNT = "count";
	}

	private int id;
	private String productId;
	private long lastShowTime;
	private String lastType;
	/**
	 * Starts at 1 through the four-argument constructor but at 0 through the empty one, and
	 * insertProductAdv writes whichever value the object holds.
	 */
	private int count;

	public TableProductAdv() {
	}

	/**
	 * Builds a row ready for insertion, with count already set to 1 so the first stored showing
	 * counts as one.
	 */
	public TableProductAdv(int id, String productId, long lastShowTime,
			String lastType) {
		this.id = id;
		this.productId = productId;
		this.lastShowTime = lastShowTime;
		this.lastType = lastType;
		this.count = 1;
	}

	// Creating table
	public static void createTable(SQLiteDatabase db) {
		ALog.e("CREATE", TABLE_PRODUCT_ADV);
		// Here id is an INTEGER PRIMARY KEY, so it is SQLite's rowid and unique per row, while
		// several rows may share one product_id.
		String CREATE_TABLE_QUERY = "CREATE TABLE " + TABLE_PRODUCT_ADV + "("
				+ TableProductAdvKey.ID + " INTEGER PRIMARY KEY,"
				+ TableProductAdvKey.PRODUCT_ID + " TEXT,"
				+ TableProductAdvKey.LAST_SHOW_TIME + " INTEGER," + TableProductAdvKey.LAST_TYPE
				+ " TEXT," + TableProductAdvKey.COUNT + " INTEGER" +")";
		db.execSQL(CREATE_TABLE_QUERY);
	}
	
	// Creating table
		public static void createTableOld(SQLiteDatabase db) {
			ALog.e("CREATE", TABLE_PRODUCT_ADV);
			// This layout makes product_id the primary key and id a plain column, so only one row
			// per product can exist and a second insert for the same product is rejected; the
			// id-based helpers below rely on id alone, which this layout does not keep unique.
			String CREATE_TABLE_QUERY = "CREATE TABLE " + TABLE_PRODUCT_ADV + "("
					+ TableProductAdvKey.PRODUCT_ID + " TEXT PRIMARY KEY,"
					+ TableProductAdvKey.ID + " INTEGER,"
					+ TableProductAdvKey.LAST_SHOW_TIME + " INTEGER," + TableProductAdvKey.LAST_TYPE
					+ " TEXT," + TableProductAdvKey.COUNT + " INTEGER" +")";
			db.execSQL(CREATE_TABLE_QUERY);
		}

	// Drop table
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT_ADV);
	}

	// Insert
	public static long insertProductAdv(SQLiteDatabase db, TableProductAdv productAdv) {
		// The object's own id is written instead of letting SQLite assign one, so an object built
		// with the empty constructor is inserted with id 0.
		ContentValues values = new ContentValues();
		values.put(TableProductAdvKey.ID, productAdv.id);
		values.put(TableProductAdvKey.PRODUCT_ID, productAdv.productId);
		values.put(TableProductAdvKey.LAST_SHOW_TIME, productAdv.lastShowTime);
		values.put(TableProductAdvKey.LAST_TYPE, productAdv.lastType);
		values.put(TableProductAdvKey.COUNT, productAdv.count);
		// Inserting Row
		long id = db.insert(TABLE_PRODUCT_ADV, null, values);
		ALog.d("Insert item to database", "id = " + id);
		// insert returns the new rowid, or -1 when the row is rejected, such as on a duplicate
		// primary key, and that value is passed back unchanged.
		return id;
	}

	// Getting product advertise by id
	public static TableProductAdv getProductAdvById(SQLiteDatabase db, int id) {
		// Created before the query and returned even when no row matches, leaving id 0, productId
		// null and count 0, so a caller detects a miss by productId being null, not by a null
		// result.
		TableProductAdv productAdv = new TableProductAdv();
		String selectQuery = "SELECT * FROM " + TABLE_PRODUCT_ADV + " WHERE "
				+ TableProductAdvKey.ID + "='" + id + "'";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			productAdv.setId(cursor.getInt(cursor.getColumnIndex(TableProductAdvKey.ID)));
			productAdv.setProductId(cursor.getString(cursor.getColumnIndex(TableProductAdvKey.PRODUCT_ID))); 
			productAdv.setLastShowTime(cursor.getLong(cursor.getColumnIndex(TableProductAdvKey.LAST_SHOW_TIME))); 
			productAdv.setLastType(cursor.getString(cursor.getColumnIndex(TableProductAdvKey.LAST_TYPE))); 
			productAdv.setCount(cursor.getInt(cursor.getColumnIndex(TableProductAdvKey.COUNT)));
		}
		cursor.close();
		// return advertise
		return productAdv;
	}

	// GET product advertises by PRODUCT_ID
	public static ArrayList<TableProductAdv> getProductAdvsByProduct(SQLiteDatabase db,
			String productId) {
		ArrayList<TableProductAdv> productAdvList = new ArrayList<TableProductAdv>();
		String selectQuery = "SELECT * FROM " + TABLE_PRODUCT_ADV + " WHERE "
				+ TableProductAdvKey.PRODUCT_ID + "=?";

		// String.valueOf turns a null productId into the text "null", so a null argument matches
		// rows storing that word and never rows whose product_id is SQL NULL.
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(productId) });
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			// The moveToFirst check guards the do-while, so an empty result yields an empty list
			// instead of a read at an invalid cursor position.
			do {
				TableProductAdv productAdv = new TableProductAdv();
				productAdv.setId(cursor.getInt(cursor.getColumnIndex(TableProductAdvKey.ID)));
				productAdv.setProductId(cursor.getString(cursor.getColumnIndex(TableProductAdvKey.PRODUCT_ID))); 
				productAdv.setLastShowTime(cursor.getLong(cursor.getColumnIndex(TableProductAdvKey.LAST_SHOW_TIME))); 
				productAdv.setLastType(cursor.getString(cursor.getColumnIndex(TableProductAdvKey.LAST_TYPE))); 
				productAdv.setCount(cursor.getInt(cursor.getColumnIndex(TableProductAdvKey.COUNT)));
				// Adding item to list
				productAdvList.add(productAdv);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// return product advertise list
		return productAdvList;
	}

	// Update
	public static int updateProductAdv(SQLiteDatabase db, TableProductAdv productAdv) {
		// Only show time, type and count are written, on the row whose id equals the object's id;
		// productId is left as stored, and the result is the number of rows changed, 0 when no row
		// has that id.
		ContentValues values = new ContentValues();
		values.put(TableProductAdvKey.LAST_SHOW_TIME, productAdv.lastShowTime);
		values.put(TableProductAdvKey.LAST_TYPE, productAdv.lastType);
		values.put(TableProductAdvKey.COUNT, productAdv.count);
		// updating row
		return db.update(TABLE_PRODUCT_ADV, values, TableProductAdvKey.ID + " = ?",
				new String[] { String.valueOf(productAdv.id) });
	}

	// Deleting product advertise by id
	public static int deleteProductAdv(SQLiteDatabase db, int id) {
		// Delete row
		int result = db.delete(TABLE_PRODUCT_ADV, TableProductAdvKey.ID + " = ?",
				new String[] { String.valueOf(id) });
		// Rows removed: 0 when the id is absent, at most 1 under createTable, where id is unique.
		return result;
	}

	// DELETE ALL FROM PRODUCT ADVERTISE
	public static void deleteAllProductAdv(SQLiteDatabase db) {
		// A null where clause removes every row but keeps the table itself.
		db.delete(TABLE_PRODUCT_ADV, null, null);
	}

	// GET ALL PRODUCT ADVERTISES
	public static ArrayList<TableProductAdv> getAllProductAdv(SQLiteDatabase db) {
		ArrayList<TableProductAdv> productAdvList = new ArrayList<TableProductAdv>();
		// Select All from Database
		String selectQuery = "SELECT * FROM " + TABLE_PRODUCT_ADV;

		Cursor cursor = db.rawQuery(selectQuery, null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				TableProductAdv productAdv = new TableProductAdv();
				productAdv.setId(cursor.getInt(cursor.getColumnIndex(TableProductAdvKey.ID)));
				productAdv.setProductId(cursor.getString(cursor.getColumnIndex(TableProductAdvKey.PRODUCT_ID))); 
				productAdv.setLastShowTime(cursor.getLong(cursor.getColumnIndex(TableProductAdvKey.LAST_SHOW_TIME))); 
				productAdv.setLastType(cursor.getString(cursor.getColumnIndex(TableProductAdvKey.LAST_TYPE))); 
				productAdv.setCount(cursor.getInt(cursor.getColumnIndex(TableProductAdvKey.COUNT)));
				// Adding item to list
				productAdvList.add(productAdv);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// return advertise list
		return productAdvList;
	}

	/**
	 * Each distinct product_id appears once, in the order SQLite returns them; rows with a NULL
	 * product_id contribute one null element.
	 */
	public static ArrayList<String> getAllProductId(SQLiteDatabase db) {
		ArrayList<String> productList = new ArrayList<String>();
		// Select distinct product ids from Database
		String selectQuery = "SELECT DISTINCT " + TableProductAdvKey.PRODUCT_ID  + " FROM "
				+ TABLE_PRODUCT_ADV;

		Cursor cursor = db.rawQuery(selectQuery, null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				productList.add(cursor.getString(cursor.getColumnIndex(TableProductAdvKey.PRODUCT_ID)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		// return Ids all products (advertise by product) in database
		return productList;
	}

	/**
	 * Uses the same "null" text conversion as getProductAdvsByProduct and reads only the id
	 * column, giving an empty list when the product has no rows.
	 */
	public static ArrayList<Integer> getAllAdvIdOfProduct(SQLiteDatabase db,
			String productIden) {
		ArrayList<Integer> idList = new ArrayList<Integer>();
		// Select advertise ids of the product from Database
		String selectQuery = "SELECT " + TableProductAdvKey.ID + " FROM " + TABLE_PRODUCT_ADV + " WHERE "
				+ TableProductAdvKey.PRODUCT_ID + "=?";
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(productIden) });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				idList.add(cursor.getInt(cursor.getColumnIndex(TableProductAdvKey.ID)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		// return ids of Advertise in specified product
		return idList;
	}

	// Getter and Setter method
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public long getLastShowTime() {
		return lastShowTime;
	}

	public void setLastShowTime(long lastShowTime) {
		this.lastShowTime = lastShowTime;
	}

	public String getLastType() {
		return lastType;
	}

	public void setLastType(String lastType) {
		this.lastType = lastType;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
