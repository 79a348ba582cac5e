/*
 * Stores albums in the SQLite table album and maps its rows to TableAlbum objects. Each row holds
 * a name, the default, draft and deleted flags, and a position in index_table. An album can be
 * soft-deleted through the is_delete flag, which many of the list and count queries skip, or
 * removed outright with deleteAlbum. Several list builders rebuild a display order in memory
 * (draft first, default next, the rest by name), and initIndex writes that order back into
 * index_table so that getAllAlbumsOrderIndex and getAlbumsBetweenIndex can work by position.
 * getPreviewBytes also reads the separate file table.
 */
package com.obnorix.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnorix.R;
import com.obnorix.custom.ALog;

import java.util.ArrayList;

public class TableAlbum {
    private int mId;
    private String mName;
    private boolean mIsDefault;
    private boolean mIsDraft;
    private boolean mIsDelete;
    /**
     * Display position. insertAlbum sets it to the row count before the insert, and initIndex
     * renumbers it.
     */
    private int mIndex;

    public static final String TABLE_ALBUM = "album";

    public static final class TableAlbumKey
    {
        public static final String ID = "id";
        public static final String INDEX = "index_table";
        public static final String NAME = "name";
        public static final String IS_DEFAULT = "is_default";
        public static final String IS_DRAFT = "is_draft";
        public static final String IS_DELETE = "is_delete";
    }
    public TableAlbum() {}

    public static void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run when the table is already there without throwing;
        // AUTOINCREMENT stops SQLite from handing out the ids of removed rows again.
        String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS " + TableAlbum.TABLE_ALBUM + "("
                + TableAlbumKey.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + TableAlbumKey.NAME
                + " TEXT," + TableAlbumKey.IS_DEFAULT + " INTEGER," + TableAlbumKey.IS_DRAFT
                + " INTEGER,"+ TableAlbumKey.IS_DELETE + " INTEGER,"+TableAlbumKey.INDEX +" INTEGER)";
        db.execSQL(CREATE_TABLE_QUERY);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TableAlbum.TABLE_ALBUM);
    }

    /**
     * Ignores rowAlbum's id and index: SQLite assigns the id, and the index is the total row count
     * before the insert, deleted rows included. With 3 existing rows the new album gets index 3
     * and lands at the end. Returns the new row id, or -1 on failure.
     */
    public static long insertAlbum(SQLiteDatabase db, TableAlbum rowAlbum){
        ContentValues values = new ContentValues();
        values.put(TableAlbumKey.NAME, rowAlbum.mName);
        values.put(TableAlbumKey.IS_DEFAULT, rowAlbum.mIsDefault);
        values.put(TableAlbumKey.IS_DRAFT, rowAlbum.mIsDraft);
        values.put(TableAlbumKey.IS_DELETE,rowAlbum.mIsDelete);
        values.put(TableAlbumKey.INDEX,getNumberOfAlbumWithDelete(db));
        long id = db.insert(TABLE_ALBUM, null, values);
        return id;
    }

    /**
     * Writes every column from rowAlbum back, including index and flags, and matches on its id, so
     * rowAlbum should come from a row already read; an id with no row changes nothing.
     */
    public static void updateAlbum(SQLiteDatabase db, TableAlbum rowAlbum){
        ContentValues values = new ContentValues();
        values.put(TableAlbumKey.NAME, rowAlbum.mName);
        values.put(TableAlbumKey.IS_DEFAULT, rowAlbum.mIsDefault);
        values.put(TableAlbumKey.IS_DRAFT, rowAlbum.mIsDraft);
        values.put(TableAlbumKey.IS_DELETE,rowAlbum.mIsDelete);
        values.put(TableAlbumKey.INDEX, rowAlbum.mIndex);
        db.update(TABLE_ALBUM, values, TableAlbumKey.ID + " = ?",
                new String[] {"" + rowAlbum.mId});
    }

    /**
     * Renumbers index_table to match getListAlbumId, which includes deleted rows. For ids [7, 2,
     * 5] from that list, row 7 gets 0, row 2 gets 1 and row 5 gets 2. indexOf finds each id's own
     * position because primary-key ids in the list are distinct.
     */
    public static void initIndex(SQLiteDatabase db){
        ArrayList<Integer> listId = getListAlbumId(db);
        for (int id : listId ) {
            updateIndexAlbum(db,id,listId.indexOf(id));
        }
    }

    public static void updateIndexAlbum(SQLiteDatabase db, int id, int index){
        ContentValues values = new ContentValues();
        values.put(TableAlbumKey.INDEX, index);
        db.update(TABLE_ALBUM, values, TableAlbumKey.ID + " = ?",
                new String[] {"" + id});
    }

    /**
     * Looks up the draft album and the default album separately, and for each one that exists it
     * replaces the name with the matching string resource from context and writes the whole row
     * back; a missing album is skipped.
     */
    public static void updateDefaultAndDraftName(SQLiteDatabase db, Context context) {
        TableAlbum rowAlbum = getDraftAlbum(db);
        if(rowAlbum != null) {
            rowAlbum.setName(context.getResources().getString(R.string.draft_album_name));
            updateAlbum(db, rowAlbum);
        }
        TableAlbum tableAlbum = getDefaultAlbum(db);
        if(tableAlbum != null) {
            tableAlbum.setName(context.getResources().getString(R.string.default_album_name));
            updateAlbum(db, tableAlbum);
        }
    }

    /**
     * Removes the row outright rather than setting is_delete; the index values of the remaining
     * albums do not shift, so a gap stays until initIndex runs.
     */
    public static void deleteAlbum(SQLiteDatabase db, int albumId) {
        db.delete(TABLE_ALBUM, TableAlbumKey.ID + " = ?",
                new String[] {"" + albumId});
    }

    /**
     * Returns null when no row has albumId; each flag becomes true only when its stored value is
     * exactly 1.
     */
    public static TableAlbum getAlbumById(SQLiteDatabase db,int albumId){
        TableAlbum rowAlbum = null;
        String selectQuery = "SELECT * FROM " + TABLE_ALBUM + " WHERE " + TableAlbumKey.ID + "='" + albumId + "' LIMIT 1";

        Cursor cur = db.rawQuery(selectQuery, null);

        if (cur.moveToFirst()) {
            rowAlbum = new TableAlbum();
            rowAlbum.setId(cur.getInt(cur.getColumnIndex(TableAlbumKey.ID)));
            rowAlbum.setIndex(cur.getInt(cur.getColumnIndex(TableAlbumKey.INDEX)));
            rowAlbum.setName(cur.getString(cur.getColumnIndex(TableAlbumKey.NAME)));
            if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DEFAULT)) == 1)
                rowAlbum.setIsDefault(true);
            else rowAlbum.setIsDefault(false);

            if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DRAFT)) == 1)
                rowAlbum.setIsDraft(true);
            else rowAlbum.setIsDraft(false);

            if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DELETE)) == 1)
                rowAlbum.setIsDelete(true);
            else rowAlbum.setIsDelete(false);
        }
        cur.close();
        return rowAlbum;
    }

    /**
     * Returns one non-draft album, deleted ones included, or null; with no ORDER BY it is
     * whichever matching row SQLite yields first.
     */
    public static TableAlbum getFirstAlbum(SQLiteDatabase db) {
        TableAlbum rowAlbum = null;
        String selectQuery = "SELECT * FROM " + TABLE_ALBUM + " WHERE " + TableAlbumKey.IS_DRAFT + "!= '1' "+ "LIMIT 1";
        Cursor cur = db.rawQuery(selectQuery, null);

        if (cur.moveToFirst()) {
            rowAlbum = new TableAlbum();
            rowAlbum.setId(cur.getInt(cur.getColumnIndex(TableAlbumKey.ID)));
            rowAlbum.setIndex(cur.getInt(cur.getColumnIndex(TableAlbumKey.INDEX)));
            rowAlbum.setName(cur.getString(cur.getColumnIndex(TableAlbumKey.NAME)));
            if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DEFAULT)) == 1)
                rowAlbum.setIsDefault(true);
            else rowAlbum.setIsDefault(false);

            if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DRAFT)) == 1)
                rowAlbum.setIsDraft(true);
            else rowAlbum.setIsDraft(false);

            if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DELETE)) == 1)
                rowAlbum.setIsDelete(true);
            else rowAlbum.setIsDelete(false);
        }
        cur.close();
        return rowAlbum;
    }

    /**
     * Takes the first row with is_draft 1 and sets isDefault false and isDraft true without
     * reading those columns; isDelete stays at its false default unless the stored value is 1.
     * Returns null when there is no draft row.
     */
    public static TableAlbum getDraftAlbum(SQLiteDatabase db){
        TableAlbum rowAlbum = null;
        String selectQuery = "SELECT * FROM " + TABLE_ALBUM + " WHERE " + TableAlbumKey.IS_DRAFT + "= '1' "+ "LIMIT 1";
        Cursor cur = db.rawQuery(selectQuery, null);
        if (cur.moveToFirst()) {
            rowAlbum = new TableAlbum();
            rowAlbum.setId(cur.getInt(cur.getColumnIndex(TableAlbumKey.ID)));
            rowAlbum.setIndex(cur.getInt(cur.getColumnIndex(TableAlbumKey.INDEX)));
            rowAlbum.setName(cur.getString(cur.getColumnIndex(TableAlbumKey.NAME)));
            rowAlbum.setIsDefault(false);
            rowAlbum.setIsDraft(true);
            if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DELETE)) == 1)
                rowAlbum.setIsDelete(true);
        }
        cur.close();
        return rowAlbum;
    }

    /**
     * Works like getDraftAlbum but on the default flag: it sets isDefault true and isDraft false
     * directly, and returns null when no default row exists.
     */
    public static TableAlbum getDefaultAlbum(SQLiteDatabase db) {
        TableAlbum rowAlbum = null;
        String selectQuery = "SELECT * FROM " + TABLE_ALBUM + " WHERE " + TableAlbumKey.IS_DEFAULT + "= '1' "+ "LIMIT 1";
        Cursor cur = db.rawQuery(selectQuery, null);
        if (cur.moveToFirst()) {
            rowAlbum = new TableAlbum();
            rowAlbum.setId(cur.getInt(cur.getColumnIndex(TableAlbumKey.ID)));
            rowAlbum.setIndex(cur.getInt(cur.getColumnIndex(TableAlbumKey.INDEX)));
            rowAlbum.setName(cur.getString(cur.getColumnIndex(TableAlbumKey.NAME)));
            rowAlbum.setIsDefault(true);
            rowAlbum.setIsDraft(false);
            if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DELETE)) == 1)
                rowAlbum.setIsDelete(true);
        }
        cur.close();
        return rowAlbum;
    }

    /**
     * Builds the same order as getAllAlbums, but only from rows flagged deleted. Rows arrive
     * sorted by name, each draft is inserted at position 0, plain albums are appended, and the
     * default is held back. Example: A (plain), D (draft), M (default), Z (plain) give [D, A, Z];
     * M then goes to index 1 because element 0 is a draft, giving [D, M, A, Z]. A row flagged
     * default is never treated as a draft.
     */
    public static ArrayList<TableAlbum> getDeletedAlbums(SQLiteDatabase db) {
        ArrayList<TableAlbum> listAlbums = new ArrayList<TableAlbum>();
        TableAlbum defaultAlbum = null;

        String selectQuery = "select * from " + TABLE_ALBUM + " where "
                + TableAlbumKey.IS_DELETE + "= '1' ORDER BY " + TableAlbumKey.NAME;

        Cursor cur = db.rawQuery(selectQuery, null);

        if (cur.moveToFirst()) {
            do {
                TableAlbum rowAlbum = new TableAlbum();
                rowAlbum.setId(cur.getInt(cur.getColumnIndex(TableAlbumKey.ID)));
                rowAlbum.setIndex(cur.getInt(cur.getColumnIndex(TableAlbumKey.INDEX)));
                rowAlbum.setName(cur.getString(cur.getColumnIndex(TableAlbumKey.NAME)));
                if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DEFAULT)) == 1) {
                    rowAlbum.setIsDefault(true);
                    defaultAlbum = rowAlbum;
                } else {
                    if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DRAFT)) == 1) {
                        rowAlbum.setIsDraft(true);
                        listAlbums.add(0,rowAlbum);
                    } else {
                        rowAlbum.setIsDefault(false);
                        rowAlbum.setIsDraft(false);
                        listAlbums.add(rowAlbum);
                    }
                }

            } while (cur.moveToNext());
        }
        // Puts the default at position 1 when a draft heads the list, and at 0 otherwise,
        // including when the list is empty.
        if (defaultAlbum != null)
            listAlbums.add(listAlbums.size() > 0 && listAlbums.get(0).isIsDraft() ? 1 : 0, defaultAlbum);
        cur.close();
        return listAlbums;
    }

    /**
     * Lists the albums not flagged deleted. Each draft is pushed to the front in turn, so several
     * drafts end up in reverse name order ahead of the default.
     */
    public static ArrayList<TableAlbum> getAllAlbums(SQLiteDatabase db) {
        ArrayList<TableAlbum> listAlbums = new ArrayList<TableAlbum>();
        TableAlbum defaultAlbum = null;

        String selectQuery = "select * from " + TABLE_ALBUM + " ORDER BY " + TableAlbumKey.NAME;

        Cursor cur = db.rawQuery(selectQuery, null);

        if (cur.moveToFirst()) {
            do {
                TableAlbum rowAlbum = new TableAlbum();
                rowAlbum.setId(cur.getInt(cur.getColumnIndex(TableAlbumKey.ID)));
                rowAlbum.setIndex(cur.getInt(cur.getColumnIndex(TableAlbumKey.INDEX)));
                rowAlbum.setName(cur.getString(cur.getColumnIndex(TableAlbumKey.NAME)));
                if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DELETE)) != 1) {
                    // draft album goes first, default album right after it, the rest by name
                    if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DEFAULT)) == 1) {
                        rowAlbum.setIsDefault(true);
                        defaultAlbum = rowAlbum;
                    } else {
                        if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DRAFT)) == 1) {
                            rowAlbum.setIsDraft(true);
                            listAlbums.add(0, rowAlbum);
                        } else {
                            rowAlbum.setIsDefault(false);
                            rowAlbum.setIsDraft(false);
                            listAlbums.add(rowAlbum);
                        }
                    }

                }
            } while (cur.moveToNext());
        }
        if (defaultAlbum != null)
            listAlbums.add(listAlbums.size() > 0 && listAlbums.get(0).isIsDraft() ? 1 : 0, defaultAlbum);
        cur.close();
        return listAlbums;
    }

    /**
     * Orders the albums not flagged deleted by their stored index, except that a draft row is
     * moved to the front. The default album stays at its index position here and is not moved.
     */
    public static ArrayList<TableAlbum> getAllAlbumsOrderIndex(SQLiteDatabase db){
        ArrayList<TableAlbum> listAlbums = new ArrayList<TableAlbum>();

        String selectQuery = "select * from " + TABLE_ALBUM + " ORDER BY " + TableAlbumKey.INDEX;

        Cursor cur = db.rawQuery(selectQuery, null);
        if (cur.moveToFirst()) {
            do {
                TableAlbum rowAlbum = new TableAlbum();
                rowAlbum.setId(cur.getInt(cur.getColumnIndex(TableAlbumKey.ID)));
                rowAlbum.setIndex(cur.getInt(cur.getColumnIndex(TableAlbumKey.INDEX)));
                rowAlbum.setName(cur.getString(cur.getColumnIndex(TableAlbumKey.NAME)));
                if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DELETE)) != 1) {
                    if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DEFAULT)) == 1) {
                        rowAlbum.setIsDefault(true);
                        listAlbums.add(rowAlbum);
                    } else if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DRAFT)) == 1) {
                        rowAlbum.setIsDraft(true);
                        if(listAlbums.isEmpty()) listAlbums.add(rowAlbum);
                        else listAlbums.add(0, rowAlbum);

                    } else {
                        rowAlbum.setIsDefault(false);

                        rowAlbum.setIsDraft(false);
                        listAlbums.add(rowAlbum);
                    }
                }
            } while (cur.moveToNext());
        }
        cur.close();
        return listAlbums;
    }

    /**
     * Produces ids in the same draft, default, by-name order as getAllAlbums, but over every row
     * including deleted albums; initIndex writes this order into index_table. hasDraft decides
     * whether the default id goes to position 1 or 0.
     */
    public static ArrayList<Integer> getListAlbumId(SQLiteDatabase db){
        ArrayList<Integer> listAlbumsId = new ArrayList<Integer>();

        String selectQuery = "select * from " + TABLE_ALBUM + " ORDER BY " + TableAlbumKey.NAME;
        Integer defaultId = null;
        boolean hasDraft = false;
        Cursor cur = db.rawQuery(selectQuery, null);
        if (cur.moveToFirst()) {
            do {
                int id =  cur.getInt(cur.getColumnIndex(TableAlbumKey.ID));
                if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DEFAULT)) == 1) {
                    defaultId = id;
                } else {
                    if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DRAFT)) == 1) {
                        hasDraft = true;
                        listAlbumsId.add(0,id);
                    } else {
                        listAlbumsId.add(id);
                    }
                }
            } while (cur.moveToNext());
        }
        if (defaultId != null)
            listAlbumsId.add(hasDraft ? 1 : 0, defaultId);
        cur.close();
        return listAlbumsId;
    }

    /**
     * Returns albums that are neither deleted nor drafts, sorted by name, with the default moved
     * to the front. A row with is_draft NULL is also left out, because NULL != '1' does not
     * evaluate to true in SQL.
     */
    public static ArrayList<TableAlbum> getAllAlbumsWithoutDraft(SQLiteDatabase db) {
        ArrayList<TableAlbum> listAlbums = new ArrayList<TableAlbum>();

        String selectQuery = "select * from " + TABLE_ALBUM + " WHERE " + TableAlbumKey.IS_DRAFT + "!= '1' ORDER BY " + TableAlbumKey.NAME;

        Cursor cur = db.rawQuery(selectQuery, null);

        if (cur.moveToFirst()) {
            do {
                TableAlbum rowAlbum = new TableAlbum();
                rowAlbum.setId(cur.getInt(cur.getColumnIndex(TableAlbumKey.ID)));
                rowAlbum.setIndex(cur.getInt(cur.getColumnIndex(TableAlbumKey.INDEX)));
                rowAlbum.setName(cur.getString(cur.getColumnIndex(TableAlbumKey.NAME)));
                if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DELETE)) != 1) {
                    if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DEFAULT)) == 1) {
                        rowAlbum.setIsDefault(true);
                        listAlbums.add(0,rowAlbum);
                    } else {
                        rowAlbum.setIsDefault(false);
                        listAlbums.add(rowAlbum);
                    }
                    rowAlbum.setIsDraft(false);
                }
            } while (cur.moveToNext());
        }
        cur.close();
        return listAlbums;
    }

    /**
     * Returns the albums not flagged deleted whose index satisfies fromPosition <= index <
     * toPosition, ordered by index, with the default moved to the front. For from 2 and to 5 it
     * reads indexes 2, 3 and 4. The query does not filter drafts, yet every returned album has
     * isDraft set to false.
     */
    public static ArrayList<TableAlbum> getAlbumsBetweenIndex(SQLiteDatabase db,int fromPosition, int toPosition) {
        ArrayList<TableAlbum> listAlbums = new ArrayList<TableAlbum>();

        String selectQuery = "select * from " + TABLE_ALBUM + " WHERE " + TableAlbumKey.INDEX + ">= '" + fromPosition + "' AND "+ TableAlbumKey.INDEX+ "< '" + toPosition + "' ORDER BY " + TableAlbumKey.INDEX;

        Cursor cur = db.rawQuery(selectQuery, null);

        if (cur.moveToFirst()) {
            do {
                TableAlbum rowAlbum = new TableAlbum();
                rowAlbum.setId(cur.getInt(cur.getColumnIndex(TableAlbumKey.ID)));
                rowAlbum.setIndex(cur.getInt(cur.getColumnIndex(TableAlbumKey.INDEX)));
                rowAlbum.setName(cur.getString(cur.getColumnIndex(TableAlbumKey.NAME)));
                if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DELETE)) != 1) {
                    if (cur.getInt(cur.getColumnIndex(TableAlbumKey.IS_DEFAULT)) == 1) {
                        rowAlbum.setIsDefault(true);
                        listAlbums.add(0,rowAlbum);
                    } else {
                        rowAlbum.setIsDefault(false);
                        listAlbums.add(rowAlbum);
                    }
                    rowAlbum.setIsDraft(false);
                }
            } while (cur.moveToNext());
        }
        cur.close();
        return listAlbums;
    }

    /**
     * Counts albums not flagged deleted, drafts included; getInt(0) reads the single count column.
     */
    public static int getNumberOfAlbum(SQLiteDatabase db) {
        int num = 0;
        String selectQuery = "select count(*) as num from " + TABLE_ALBUM
                + " WHERE " + TableAlbumKey.IS_DELETE +" !='1'";

        Cursor cur = db.rawQuery(selectQuery, null);

        if (cur.moveToFirst()) {
            num = cur.getInt(0);
        }
        cur.close();
        return num;
    }

    /**
     * Counts the albums that are neither deleted nor drafts.
     */
    public static int getNumberOfAlbumWithoutDraft(SQLiteDatabase db) {
        int num = 0;
        String selectQuery = "select count(*) as num from " + TABLE_ALBUM + " WHERE " + TableAlbumKey.IS_DELETE +" !='1' AND "+TableAlbumKey.IS_DRAFT+"!='1'";
        Cursor cur = db.rawQuery(selectQuery, null);

        if (cur.moveToFirst()) {
            num = cur.getInt(0);
        }
        cur.close();
        return num;
    }

    /**
     * Counts every row whatever its flags; insertAlbum uses this count as the new row's index.
     */
    public static int getNumberOfAlbumWithDelete(SQLiteDatabase db) {
        int num = 0;
        String selectQuery = "select count(*) as num from " + TABLE_ALBUM ;
        Cursor cur = db.rawQuery(selectQuery, null);

        if (cur.moveToFirst()) {
            num = cur.getInt(0);
        }
        cur.close();
        ALog.i("tablealbum", "getNumberOfAlbumWithDelete:" + num);
        return num;
    }

    /**
     * Passes albumName as a bound argument, so quotes in the name need no escaping. Deleted albums
     * also match, and the comparison is case-sensitive under SQLite's default BINARY collation.
     */
    public static boolean isExistAlbum(SQLiteDatabase db, String albumName) {
        String selectQuery = "SELECT * FROM " + TABLE_ALBUM + " WHERE " + TableAlbumKey.NAME + "= ?";
        Cursor cur = db.rawQuery(selectQuery, new String[] {albumName});
        boolean exists = cur.moveToFirst();
        cur.close();
        return exists;
    }
    // getters&setters

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isIsDefault() {
        return mIsDefault;
    }

    public void setIsDefault(boolean isDefault) {
        mIsDefault = isDefault;
    }

    public boolean isIsDraft() {
        return mIsDraft;
    }

    public void setIsDraft(boolean isDraft) {
        mIsDraft = isDraft;
    }

    public boolean isDelete() {
        return mIsDelete;
    }

    public void setIsDelete(boolean mIsDelete) {
        this.mIsDelete = mIsDelete;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int mIndex) {
        this.mIndex = mIndex;
    }

    /**
     * Reads preview_id from the file table for this album's most recently updated file, taking the
     * first row by last_update_time in descending order. Returns null when the album has no file
     * rows, or when reading the row throws, in which case the error is only logged. The finally
     * block closes the cursor whether or not the read succeeds.
     */
    public byte[] getPreviewBytes(SQLiteDatabase db) {
        String selectQuery = "SELECT preview_id FROM file WHERE album_id='" + mId
                + "' ORDER BY last_update_time DESC LIMIT 1";
        Cursor cursor = db.rawQuery(selectQuery, null);
        byte[] preview = null;
        try{
            if (cursor.moveToFirst() ) {
                preview = cursor.getBlob(cursor.getColumnIndex("preview_id"));
            }
        }catch (Exception e){
            ALog.e("TAG", "ERROR = "+e.getMessage());
        } finally {
            cursor.close();
        }
        return preview;
    }
}
