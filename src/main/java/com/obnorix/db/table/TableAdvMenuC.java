/*
 * Keeps one record per id (a last show time, a last type string and a count) in the SQLite table
 * adv_menu_c, and maps rows to and from instances of this class. The static helpers work on a
 * SQLiteDatabase that the caller opens, and createTable must run before any insert, query, update
 * or delete. The row id is never generated here: callers choose it, and insert, update and delete
 * all match on it.
 */
package com.obnorix.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnorix.custom.ALog;

import java.util.ArrayList;

public class TableAdvMenuC {
	
	private int id;
	private long lastShowTime;
	private String lastType;
	private int count;
	
    public static final String TABLE_ADV_MENU_C = "adv_menu_c";
    
    public static final class TableAdvMenuCKey
    {
        public static final String ID = "id";
        public static final String LAST_SHOW_TIME = "last_show_time";
        public static final String LAST_TYPE = "last_type";
        public static final String COUNT = "count";
    }
    
    public TableAdvMenuC() {}

	/**
	 * Starts count at 1, so a newly built record stands for one occurrence; the no-argument
	 * constructor leaves id, count and lastShowTime at 0 and lastType null.
	 */
	public TableAdvMenuC(int id, long lastShowTime, String lastType) {
		super();
		this.id = id;
		this.lastShowTime = lastShowTime;
		this.lastType = lastType;
		this.count = 1;
	}
	
    /**
     * Uses plain CREATE TABLE, so execSQL throws if adv_menu_c already exists; run it only on a
     * database without the table, for example right after dropTable.
     */
    public static void createTable(SQLiteDatabase db) {
		ALog.e("CREATE", TableAdvMenuC.TABLE_ADV_MENU_C);
		
		String CREATE_TABLE_QUERY = "CREATE TABLE " + TableAdvMenuC.TABLE_ADV_MENU_C + "("
		        + TableAdvMenuCKey.ID + " INTEGER PRIMARY KEY," + TableAdvMenuCKey.LAST_SHOW_TIME
		        + " INTEGER," + TableAdvMenuCKey.LAST_TYPE + " TEXT" + "," + TableAdvMenuCKey.COUNT
		        + " INTEGER" + ");";
		db.execSQL(CREATE_TABLE_QUERY);
	}
    
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TableAdvMenuC.TABLE_ADV_MENU_C);
    }
    
    /**
     * Writes all four columns, including the caller's id. Returns the new row id, or -1 when
     * SQLiteDatabase.insert fails, as it does when a row with the same primary key already exists.
     */
    public static long insertAdvMenuC(SQLiteDatabase db,TableAdvMenuC advMenuC){
		ContentValues values = new ContentValues();
		
        values.put(TableAdvMenuCKey.ID , advMenuC.id);
        values.put(TableAdvMenuCKey.LAST_SHOW_TIME , advMenuC.lastShowTime);
        values.put(TableAdvMenuCKey.LAST_TYPE , advMenuC.lastType);
        values.put(TableAdvMenuCKey.COUNT , advMenuC.count);
        
        long id = db.insert(TABLE_ADV_MENU_C, null, values);
        ALog.d("Insert item to database", "id = " + id);
        return id;
    }
    
    /**
     * Never returns null: when no row matches, the object from the no-argument constructor comes
     * back with id 0, count 0, lastShowTime 0 and lastType null, and those defaults are the only
     * sign of a miss.
     */
    public static TableAdvMenuC getAdvMenuC(SQLiteDatabase db,int id) {
    	TableAdvMenuC advMenuC = new TableAdvMenuC();
    	
    	String selectQuery = "SELECT * FROM " + TABLE_ADV_MENU_C + " WHERE "
    			+ TableAdvMenuCKey.ID + " ='" + id + "'";
    	Cursor cursor = db.rawQuery(selectQuery, null);
    	
    	if(cursor.moveToFirst()) {
    		advMenuC.setId(cursor.getInt(cursor.getColumnIndex(TableAdvMenuCKey.ID)));
    		advMenuC.setCount(cursor.getInt(cursor.getColumnIndex(TableAdvMenuCKey.COUNT)));
    		advMenuC.setLastShowTime(cursor.getLong(cursor.getColumnIndex(TableAdvMenuCKey.LAST_SHOW_TIME)));
    		advMenuC.setLastType(cursor.getString(cursor.getColumnIndex(TableAdvMenuCKey.LAST_TYPE)));
    	}
    	cursor.close();
    	return advMenuC;
    }
    
    /**
     * Rewrites last show time, type and count of the row whose id matches advMenuC's id and leaves
     * the id column as is; returns the number of rows changed, which is 0 when no row has that id.
     */
    public static int updateAdvMenuC(SQLiteDatabase db,TableAdvMenuC advMenuC) {
    	ContentValues values = new ContentValues();
    			
        values.put(TableAdvMenuCKey.LAST_SHOW_TIME , advMenuC.lastShowTime);
        values.put(TableAdvMenuCKey.LAST_TYPE , advMenuC.lastType);
        values.put(TableAdvMenuCKey.COUNT , advMenuC.count);
        
        int count = db.update(TABLE_ADV_MENU_C, values, TableAdvMenuCKey.ID + " = ?",
                new String[] {String.valueOf(advMenuC.id)});
        
        return count;
    }
    
    /**
     * Because id is the primary key, the result is 1 when that id existed and 0 otherwise.
     */
    public static int deleteAdvMenuC(SQLiteDatabase db, int id) {
    	int result = db.delete(TABLE_ADV_MENU_C, TableAdvMenuCKey.ID + " = ?",
                new String[] {String.valueOf(id)});
    	return result;
    }
    
    public static void deleteAllAdvMenuC(SQLiteDatabase db) {
    	db.delete(TABLE_ADV_MENU_C, null, null);
    }

    /**
     * Reads every row into a new list in the order SQLite returns them, since there is no ORDER
     * BY; an empty table gives an empty list, not null.
     */
    public static ArrayList<TableAdvMenuC> getAllAdvMenuC(SQLiteDatabase db) {
		
    	ArrayList<TableAdvMenuC> advMenuCList = new ArrayList<TableAdvMenuC>();
    	String selectQuery = "SELECT * FROM " + TABLE_ADV_MENU_C;
    	Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
            	TableAdvMenuC advMenuC = new TableAdvMenuC();
            	advMenuC.setId(cursor.getInt(cursor.getColumnIndex(TableAdvMenuCKey.ID)));
            	advMenuC.setCount(cursor.getInt(cursor.getColumnIndex(TableAdvMenuCKey.COUNT)));
            	advMenuC.setLastShowTime(cursor.getLong(cursor.getColumnIndex(TableAdvMenuCKey.LAST_SHOW_TIME)));
            	advMenuC.setLastType(cursor.getString(cursor.getColumnIndex(TableAdvMenuCKey.LAST_TYPE)));
            	advMenuCList.add(advMenuC);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return advMenuCList;
    }

    /**
     * Selects only the id column and collects the values in cursor order; an empty table gives an
     * empty list.
     */
    public static ArrayList<Integer> getAllAdvMenuCId(SQLiteDatabase db) {
		ArrayList<Integer> idList = new ArrayList<Integer>();
		String selectQuery = "SELECT " + TableAdvMenuCKey.ID + " FROM " + TABLE_ADV_MENU_C;
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor.moveToFirst()) {
			do {
				idList.add(cursor.getInt(cursor.getColumnIndex(TableAdvMenuCKey.ID)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return idList;
	}
    
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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
