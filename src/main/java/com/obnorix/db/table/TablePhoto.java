/*
 * Maps rows of the SQLite photo table to TablePhoto objects and back. Each instance holds one
 * row's values. The static methods take an already open SQLiteDatabase and create or drop the
 * table, insert, update and delete rows, list rows by file id or template id, and copy one file's
 * rows to another file id. Reads build objects through the setters, while inserts and updates copy
 * the private fields straight into ContentValues. The schema and every query share the
 * TablePhotoKey column names. Transactions and closing the database are left to the caller.
 */
package com.obnorix.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import com.obnorix.custom.ALog;

import java.util.ArrayList;

public class TablePhoto {

    /**
     * Every statement in this class builds its SQL from this constant, so the table name is
     * defined in one place.
     */
    public static final String TABLE_PHOTO = "photo";

    /**
     * Stays -1 until a read or setId fills it in. updatePhoto and updateMetadataOfPhoto match rows
     * on this value, so an object still at -1 updates nothing.
     */
    private int mId = -1;
    private int mFileId;
    /**
     * Both insert methods refuse to write a row while this is null, but updatePhoto writes it as
     * it stands.
     */
    private byte[] mBytes;
    private float mPosX;
    private float mPosY;
    private float mRotation;
    private float mZoomLevel;
    private int mZOrder;
    /**
     * Starts at -1 rather than 0. The read methods replace it with whatever the mask_id column
     * holds.
     */
    private int mMaskId = -1;
    /**
     * Left at 0 unless set. copyAllPhotosFromFileToFile never sets it, so its inserted copies get
     * template_id 0.
     */
    private int mTemplateId;
    /**
     * Stored as an int. updateIsTemplate writes 1 for true and 0 for false into the matching
     * column.
     */
    private int mIsTempPhoto;
    private float mMaskRotation;
    private String mMaskProductId;

    /**
     * These names are used both in the CREATE TABLE statement and in every getColumnIndex lookup,
     * so renaming one changes the schema and all reads together.
     */
    public static final class TablePhotoKey {
        public static final String ID = "id";
        public static final String FILE_ID = "file_id";
        public static final String BYTES = "bytes";
        public static final String POS_X = "pos_x";
        public static final String POS_Y = "pos_y";
        public static final String ROTATION = "rotation";
        public static final String ZOOM_LEVEL = "zoom_level";
        public static final String Z_ORDER = "z_order";
        public static final String MASK_ID = "mask_id";
        public static final String TEMPLATE_ID = "template_id";
        public static final String IS_TEMP_PHOTO = "is_temp_photo";
        public static final String MASK_ROTATION = "mask_rotation";
        public static final String MASK_PRODUCT_ID = "mask_product_id";
    }

    public static void createTable(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from handing out the id of a deleted row again. There is no
        // IF NOT EXISTS, so execSQL throws if the table already exists.
        String CREATE_TABLE_QUERY = "CREATE TABLE " +
                TABLE_PHOTO + "(" +
                TablePhotoKey.ID + " " + "INTEGER PRIMARY KEY AUTOINCREMENT," +
                TablePhotoKey.FILE_ID + " " + "INTEGER," +
                TablePhotoKey.BYTES + " " + "BLOB," +
                TablePhotoKey.POS_X + " REAL," +
                TablePhotoKey.POS_Y + " REAL," +
                TablePhotoKey.ROTATION + " REAL," +
                TablePhotoKey.ZOOM_LEVEL + " REAL," +
                TablePhotoKey.Z_ORDER + " INTEGER," +
                TablePhotoKey.MASK_ID + " INTEGER," +
                TablePhotoKey.TEMPLATE_ID + " INTEGER," +
                TablePhotoKey.IS_TEMP_PHOTO + " INTEGER," +
                TablePhotoKey.MASK_ROTATION + " REAL," +
                TablePhotoKey.MASK_PRODUCT_ID + " TEXT" +
                ")";

        db.execSQL(CREATE_TABLE_QUERY);
    }

    public static void dropTable(SQLiteDatabase db) {
        // IF EXISTS makes this a no-op when the table is absent, so it can run before createTable
        // on a fresh database.
        String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS " + TABLE_PHOTO;
        db.execSQL(DROP_TABLE_QUERY);
    }

    /**
     * Reads every row of fromFileId and inserts a new row for each under toFileId. The source rows
     * are left unchanged, and each copy gets a fresh id.
     */
    public static void copyAllPhotosFromFileToFile(SQLiteDatabase db, int fromFileId, int toFileId) {
        Cursor c = null;
        // The file id is an int joined straight into the SQL text rather than passed as a bound
        // argument.
        String selectQuery = "SELECT * FROM " + TABLE_PHOTO +
                " WHERE " + TablePhotoKey.FILE_ID + "=" + fromFileId;

        try {
            c = db.rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
                do {
                    try {
                        TablePhoto tablePhoto = new TablePhoto();
                        // insertPhoto never writes the id, so this value is not used by the insert
                        // below and SQLite assigns a new one.
                        tablePhoto.setId(c.getInt(c.getColumnIndex(TablePhotoKey.ID)));
                        // The copy takes the target file id instead of the file_id read from the
                        // source row.
                        tablePhoto.setFileId(toFileId);
                        tablePhoto.setBytes(c.getBlob(c.getColumnIndex(TablePhotoKey.BYTES)));
                        tablePhoto.setPosX(c.getFloat(c.getColumnIndex(TablePhotoKey.POS_X)));
                        tablePhoto.setPosY(c.getFloat(c.getColumnIndex(TablePhotoKey.POS_Y)));
                        tablePhoto.setRotation(c.getFloat(c.getColumnIndex(TablePhotoKey.ROTATION)));
                        tablePhoto.setZoomLevel(c.getFloat(c.getColumnIndex(TablePhotoKey.ZOOM_LEVEL)));
                        tablePhoto.setZOrder(c.getInt(c.getColumnIndex(TablePhotoKey.Z_ORDER)));
                        // template_id is not read from the row, so the copy keeps the default 0
                        // from the field.
                        tablePhoto.setMaskId(c.getInt(c.getColumnIndex(TablePhotoKey.MASK_ID)));
                        tablePhoto.setIsTempPhoto(c.getInt(c.getColumnIndex(TablePhotoKey.IS_TEMP_PHOTO)));
                        tablePhoto.setMaskRotation(c.getFloat(c.getColumnIndex(TablePhotoKey.MASK_ROTATION)));
                        tablePhoto.setMaskProductId(c.getString(c.getColumnIndex(TablePhotoKey.MASK_PRODUCT_ID)));

                        // A row whose bytes come back null is not inserted, because insertPhoto
                        // returns -1 for null bytes and the result is not checked here.
                        insertPhoto(db, tablePhoto);
                    } catch (Exception e) {
                        // The catch is inside the loop, so a row that fails to read or insert is
                        // logged and the remaining rows are still copied.
                        ALog.e("TAG", "ERROR = " + e.getMessage());
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // Catches a failure of the query itself or of moving the cursor. The cursor is still
            // closed just below.
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }

        // The close sits after the try/catch, so it is reached whether the copy finished or an
        // exception was caught above.
        if (c != null) {
            c.close();
        }
    }

    /**
     * Inserts a row with the object's own mId as the primary key, unlike insertPhoto. Returns the
     * new row id from db.insert, which returns -1 if the insert fails, for example when that id is
     * already taken.
     */
    public static long insertPhotoWithId(SQLiteDatabase db, TablePhoto tablePhoto) {
        long result;

        // A null byte array is refused before any SQL runs. The method returns the same -1 that
        // db.insert uses for failure, so callers can't tell the two cases apart.
        if (tablePhoto.mBytes == null) {
            result = -1;
            ALog.d("insertPhoto", "insert null");
        } else {
            ContentValues contentValues = new ContentValues();
            // Writing ID explicitly overrides the AUTOINCREMENT value. If mId is still at its
            // default of -1, that value is what gets written.
            contentValues.put(TablePhotoKey.ID, tablePhoto.mId);
            contentValues.put(TablePhotoKey.FILE_ID, tablePhoto.mFileId);
            contentValues.put(TablePhotoKey.TEMPLATE_ID, tablePhoto.mTemplateId);
            contentValues.put(TablePhotoKey.BYTES, tablePhoto.mBytes);
            contentValues.put(TablePhotoKey.POS_X, tablePhoto.mPosX);
            contentValues.put(TablePhotoKey.POS_Y, tablePhoto.mPosY);
            contentValues.put(TablePhotoKey.ROTATION, tablePhoto.mRotation);
            contentValues.put(TablePhotoKey.ZOOM_LEVEL, tablePhoto.mZoomLevel);
            contentValues.put(TablePhotoKey.Z_ORDER, tablePhoto.mZOrder);
            contentValues.put(TablePhotoKey.MASK_ID, tablePhoto.mMaskId);
            contentValues.put(TablePhotoKey.IS_TEMP_PHOTO, tablePhoto.mIsTempPhoto);
            contentValues.put(TablePhotoKey.MASK_ROTATION, tablePhoto.mMaskRotation);
            contentValues.put(TablePhotoKey.MASK_PRODUCT_ID, tablePhoto.mMaskProductId);

            result = db.insert(TABLE_PHOTO, null, contentValues);
            ALog.d("Insert photo to database", "id = " + result);
        }

        return result;
    }

    /**
     * Like insertPhotoWithId, but the ID column is left out so SQLite picks the next id. The
     * returned row id is the only way the caller learns it, since the object's mId is not updated.
     */
    public static long insertPhoto(SQLiteDatabase db, TablePhoto tablePhoto) {
        long result;

        if (tablePhoto.mBytes == null) {
            result = -1;
            ALog.d("insertPhoto", "insert null");
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put(TablePhotoKey.FILE_ID, tablePhoto.mFileId);
            contentValues.put(TablePhotoKey.TEMPLATE_ID, tablePhoto.mTemplateId);
            contentValues.put(TablePhotoKey.BYTES, tablePhoto.mBytes);
            contentValues.put(TablePhotoKey.POS_X, tablePhoto.mPosX);
            contentValues.put(TablePhotoKey.POS_Y, tablePhoto.mPosY);
            contentValues.put(TablePhotoKey.ROTATION, tablePhoto.mRotation);
            contentValues.put(TablePhotoKey.ZOOM_LEVEL, tablePhoto.mZoomLevel);
            contentValues.put(TablePhotoKey.Z_ORDER, tablePhoto.mZOrder);
            contentValues.put(TablePhotoKey.MASK_ID, tablePhoto.mMaskId);
            contentValues.put(TablePhotoKey.IS_TEMP_PHOTO, tablePhoto.mIsTempPhoto);
            contentValues.put(TablePhotoKey.MASK_ROTATION, tablePhoto.mMaskRotation);
            contentValues.put(TablePhotoKey.MASK_PRODUCT_ID, tablePhoto.mMaskProductId);

            result = db.insert(TABLE_PHOTO, null, contentValues);
            ALog.d("Insert photo to database", "id = " + result);
        }

        return result;
    }

    /**
     * Replaces only the bytes column of the row with the given id. Returns -1 for null bytes;
     * otherwise it returns the count from db.update, which is 0 or 1 because id is the primary
     * key.
     */
    public static int updatePhotoBytes(SQLiteDatabase db, int id, byte[] bytes) {
        int result;

        if (bytes == null) {
            result = -1;
            ALog.d("updatePhoto", "update null");
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put(TablePhotoKey.BYTES, bytes);

            // The id is passed as a bound string argument. For example, id 42 binds "42" and
            // matches the row with id = 42.
            result = db.update(TABLE_PHOTO, contentValues, TablePhotoKey.ID + " = ?",
                    new String[]{"" + id});

            ALog.d("Update photo byte", "id = " + id + ", count = " + result);
        }

        return result;
    }

    /**
     * Despite its name, this writes the is_temp_photo column of one row, mapping true to 1 and
     * false to 0. Returns the number of rows changed, 0 if no row has that id.
     */
    public static int updateIsTemplate(SQLiteDatabase db, int id, boolean isTemp) {
        ContentValues contentValues = new ContentValues();

        if (isTemp) {
            contentValues.put(TablePhotoKey.IS_TEMP_PHOTO, 1);
        } else {
            contentValues.put(TablePhotoKey.IS_TEMP_PHOTO, 0);
        }

        int result = db.update(TABLE_PHOTO, contentValues, TablePhotoKey.ID + " = ?",
                new String[]{"" + id});

        ALog.d("Update photo is temp", "id = " + id + ", count = " + result);

        return result;
    }

    /**
     * Overwrites every stored column except ID and TEMPLATE_ID on the row whose id equals mId.
     * Returns the changed row count.
     */
    public static int updatePhoto(SQLiteDatabase db, TablePhoto tablePhoto) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TablePhotoKey.FILE_ID, tablePhoto.mFileId);
        // Unlike the insert methods, a null mBytes is not refused here. ContentValues carries it
        // as a null value, which sets the column to NULL.
        contentValues.put(TablePhotoKey.BYTES, tablePhoto.mBytes);
        contentValues.put(TablePhotoKey.POS_X, tablePhoto.mPosX);
        contentValues.put(TablePhotoKey.POS_Y, tablePhoto.mPosY);
        contentValues.put(TablePhotoKey.ROTATION, tablePhoto.mRotation);
        contentValues.put(TablePhotoKey.ZOOM_LEVEL, tablePhoto.mZoomLevel);
        contentValues.put(TablePhotoKey.Z_ORDER, tablePhoto.mZOrder);
        contentValues.put(TablePhotoKey.MASK_ID, tablePhoto.mMaskId);
        contentValues.put(TablePhotoKey.IS_TEMP_PHOTO, tablePhoto.mIsTempPhoto);
        contentValues.put(TablePhotoKey.MASK_ROTATION, tablePhoto.mMaskRotation);
        contentValues.put(TablePhotoKey.MASK_PRODUCT_ID, tablePhoto.mMaskProductId);

        int result = db.update(TABLE_PHOTO, contentValues, TablePhotoKey.ID + " = ?",
                new String[]{"" + tablePhoto.mId});

        ALog.d("Update photo", "count = " + result);

        return result;
    }

    /**
     * Writes only position, rotation and zoom for the row with mId. The bytes, mask and order
     * columns are left as they are.
     */
    public static int updateMetadataOfPhoto(SQLiteDatabase db, TablePhoto tablePhoto) {
        int result = 0;

        ContentValues contentValues = new ContentValues();
        contentValues.put(TablePhotoKey.POS_X, tablePhoto.mPosX);
        contentValues.put(TablePhotoKey.POS_Y, tablePhoto.mPosY);
        contentValues.put(TablePhotoKey.ROTATION, tablePhoto.mRotation);
        contentValues.put(TablePhotoKey.ZOOM_LEVEL, tablePhoto.mZoomLevel);

        try {
            result = db.update(TABLE_PHOTO, contentValues, TablePhotoKey.ID + " = ?",
                    new String[]{"" + tablePhoto.mId});
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
        }

        ALog.d("Update metadata of photo", "id = " + tablePhoto.getId() + "count = " + result);

        return result;
    }

    /**
     * Deletes every row whose file_id equals id and returns how many were removed.
     */
    public static int deleteAllPhotosOfFile(SQLiteDatabase db, int id) {
        int result = 0;

        // An id of 0 deletes nothing and returns 0. Rows stored with file_id 0, the field's
        // default, can't be removed through this method.
        if (id != 0) {
            result = db.delete(TABLE_PHOTO, TablePhotoKey.FILE_ID + " = ?",
                    new String[]{"" + id});
        }

        return result;
    }

    /**
     * There is no guard for 0 here. Passing 0 deletes every row whose template_id is 0, which
     * includes rows copied by copyAllPhotosFromFileToFile.
     */
    public static int deleteAllPhotosOfTemplate(SQLiteDatabase db, int id) {
        return db.delete(TABLE_PHOTO, TablePhotoKey.TEMPLATE_ID + " = ?",
                new String[]{"" + id});
    }

    /**
     * Takes a long, so it can be passed the row id returned by the insert methods. The value is
     * bound as its decimal string.
     */
    public static int deletePhoto(SQLiteDatabase db, long id) {
        int result = db.delete(TABLE_PHOTO, TablePhotoKey.ID + " = ?",
                new String[]{"" + id});

        ALog.d("Delete photo", "id = " + id + ", result = " + result);

        return result;
    }

    public static int deleteAllPhotos(SQLiteDatabase db) {
        // A null where clause makes db.delete remove every row, and the return value is the number
        // deleted.
        return db.delete(TABLE_PHOTO, null, null);
    }

    /**
     * Returns every row with the given file_id as a new list, empty if there are none or the query
     * fails. If a row can't be read in one go, it falls back to re-reading that row in two smaller
     * queries.
     */
    public static ArrayList<TablePhoto> getAllPhotosOfFile(SQLiteDatabase db, int fileId) {
        ArrayList<TablePhoto> tablePhotoList = new ArrayList<>();

        Cursor c = null;
        String selectQuery = "SELECT * FROM " + TABLE_PHOTO +
                " WHERE " + TablePhotoKey.FILE_ID + "=" + fileId;

        try {
            // Counts the main cursor's position, starting at 0, so the fallback queries can fetch
            // the same row again by offset.
            int count = 0;
            c = db.rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
                do {
                    // Created before the try so that the fallback below fills the same object. Any
                    // fields set before the exception keep their values.
                    TablePhoto tablePhoto = new TablePhoto();

                    try {
                        tablePhoto.setId(c.getInt(c.getColumnIndex(TablePhotoKey.ID)));
                        tablePhoto.setFileId(c.getInt(c.getColumnIndex(TablePhotoKey.FILE_ID)));
                        tablePhoto.setTemplateId(c.getInt(c.getColumnIndex(TablePhotoKey.TEMPLATE_ID)));
                        tablePhoto.setBytes(c.getBlob(c.getColumnIndex(TablePhotoKey.BYTES)));
                        tablePhoto.setPosX(c.getFloat(c.getColumnIndex(TablePhotoKey.POS_X)));
                        tablePhoto.setPosY(c.getFloat(c.getColumnIndex(TablePhotoKey.POS_Y)));
                        tablePhoto.setRotation(c.getFloat(c.getColumnIndex(TablePhotoKey.ROTATION)));
                        tablePhoto.setZoomLevel(c.getFloat(c.getColumnIndex(TablePhotoKey.ZOOM_LEVEL)));
                        tablePhoto.setZOrder(c.getInt(c.getColumnIndex(TablePhotoKey.Z_ORDER)));
                        tablePhoto.setMaskId(c.getInt(c.getColumnIndex(TablePhotoKey.MASK_ID)));
                        tablePhoto.setIsTempPhoto(c.getInt(c.getColumnIndex(TablePhotoKey.IS_TEMP_PHOTO)));
                        tablePhoto.setMaskRotation(c.getFloat(c.getColumnIndex(TablePhotoKey.MASK_ROTATION)));
                        tablePhoto.setMaskProductId(c.getString(c.getColumnIndex(TablePhotoKey.MASK_PRODUCT_ID)));

                        // Reached only if every column was read without an exception. A failing
                        // row is added at the end of the catch block instead.
                        tablePhotoList.add(tablePhoto);
                    } catch (Exception e) {
                        ALog.e("TAG", "ERROR = " + e.getMessage());
                        // The full row could not be read: load the metadata and the bytes separately
                        Cursor repairCursor = null;
                        // Selects every stored column except bytes, file_id and template_id. LIMIT
                        // count,1 skips count rows and takes one, so with count = 3 it returns the
                        // fourth matching row, the same position the main cursor failed on.
                        selectQuery = "SELECT " +
                                TablePhotoKey.ID + " , " +
                                TablePhotoKey.POS_X + " , " +
                                TablePhotoKey.POS_Y + " , " +
                                TablePhotoKey.ROTATION + " , " +
                                TablePhotoKey.ZOOM_LEVEL + " , " +
                                TablePhotoKey.Z_ORDER + " , " +
                                TablePhotoKey.MASK_ID + " , " +
                                TablePhotoKey.MASK_ROTATION + " , " +
                                TablePhotoKey.MASK_PRODUCT_ID + " , " +
                                TablePhotoKey.IS_TEMP_PHOTO +
                                " FROM " + TABLE_PHOTO +
                                " WHERE " + TablePhotoKey.FILE_ID + "=" + fileId +
                                " LIMIT " + count + "," + 1;

                        try {
                            repairCursor = db.rawQuery(selectQuery, null);
                            if (repairCursor.moveToFirst()) {
                                tablePhoto.setId(repairCursor.getInt(repairCursor.getColumnIndex(TablePhotoKey.ID)));
                                // file_id is taken from the parameter rather than re-read.
                                // template_id is not in this query, so it keeps whatever value was
                                // set before the exception, or 0.
                                tablePhoto.setFileId(fileId);
                                tablePhoto.setPosX(repairCursor.getFloat(repairCursor.getColumnIndex(TablePhotoKey.POS_X)));
                                tablePhoto.setPosY(repairCursor.getFloat(repairCursor.getColumnIndex(TablePhotoKey.POS_Y)));
                                tablePhoto.setRotation(repairCursor.getFloat(repairCursor.getColumnIndex(TablePhotoKey.ROTATION)));
                                tablePhoto.setZoomLevel(repairCursor.getFloat(repairCursor.getColumnIndex(TablePhotoKey.ZOOM_LEVEL)));
                                tablePhoto.setZOrder(repairCursor.getInt(repairCursor.getColumnIndex(TablePhotoKey.Z_ORDER)));
                                tablePhoto.setMaskId(repairCursor.getInt(repairCursor.getColumnIndex(TablePhotoKey.MASK_ID)));
                                tablePhoto.setIsTempPhoto(repairCursor.getInt(repairCursor.getColumnIndex(TablePhotoKey.IS_TEMP_PHOTO)));
                                tablePhoto.setMaskRotation(repairCursor.getFloat(repairCursor.getColumnIndex(TablePhotoKey.MASK_ROTATION)));
                                tablePhoto.setMaskProductId(repairCursor.getString(repairCursor.getColumnIndex(TablePhotoKey.MASK_PRODUCT_ID)));
                            }
                        } catch (Exception sub_e) {
                            ALog.e("TAG", "ERROR = " + e.getMessage());
                        } finally {
                            if (repairCursor != null) {
                                repairCursor.close();
                            }
                        }

                        // Fetches only the blob for the same offset, so a failure here doesn't
                        // undo the values just read. If it fails, mBytes stays as it was, possibly
                        // null.
                        selectQuery = "SELECT " +
                                TablePhotoKey.BYTES +
                                " FROM " + TABLE_PHOTO +
                                " WHERE " + TablePhotoKey.FILE_ID + "=" + fileId +
                                " LIMIT " + count + " ," + 1;

                        try {
                            repairCursor = db.rawQuery(selectQuery, null);
                            if (repairCursor.moveToFirst()) {
                                tablePhoto.setBytes(repairCursor.getBlob(repairCursor.getColumnIndex(TablePhotoKey.BYTES)));
                            }
                        } catch (Exception sub_e) {
                            ALog.e("TAG", "ERROR = " + e.getMessage());
                        } finally {
                            if (repairCursor != null) {
                                repairCursor.close();
                            }
                        }

                        // The photo is added even when both fallback queries fail, so the list has
                        // one entry per matching row, some of them possibly incomplete.
                        tablePhotoList.add(tablePhoto);
                    }

                    // Incremented for every row, whether it was read directly or through the
                    // fallback, so the offset stays in step with the main cursor.
                    count++;
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // A failure outside the per-row handling ends the loop, and the rows collected so far
            // are returned.
            ALog.e("TAG", "ERROR = " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return tablePhotoList;
    }

    /**
     * Same as getAllPhotosOfFile but filtered on template_id. The fallback re-reads by offset
     * among the template's rows and restores templateId from the parameter instead of fileId.
     */
    public static ArrayList<TablePhoto> getAllPhotosOfTemplate(SQLiteDatabase db, int templateId) {
        ArrayList<TablePhoto> tablePhotoList = new ArrayList<>();

        Cursor c = null;
        String selectQuery = "SELECT * FROM " + TABLE_PHOTO +
                " WHERE " + TablePhotoKey.TEMPLATE_ID + "=" + templateId;

        try {
            int count = 0;
            c = db.rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
                do {
                    TablePhoto tablePhoto = new TablePhoto();

                    try {
                        tablePhoto.setId(c.getInt(c.getColumnIndex(TablePhotoKey.ID)));
                        tablePhoto.setFileId(c.getInt(c.getColumnIndex(TablePhotoKey.FILE_ID)));
                        tablePhoto.setTemplateId(c.getInt(c.getColumnIndex(TablePhotoKey.TEMPLATE_ID)));
                        tablePhoto.setBytes(c.getBlob(c.getColumnIndex(TablePhotoKey.BYTES)));
                        tablePhoto.setPosX(c.getFloat(c.getColumnIndex(TablePhotoKey.POS_X)));
                        tablePhoto.setPosY(c.getFloat(c.getColumnIndex(TablePhotoKey.POS_Y)));
                        tablePhoto.setRotation(c.getFloat(c.getColumnIndex(TablePhotoKey.ROTATION)));
                        tablePhoto.setZoomLevel(c.getFloat(c.getColumnIndex(TablePhotoKey.ZOOM_LEVEL)));
                        tablePhoto.setZOrder(c.getInt(c.getColumnIndex(TablePhotoKey.Z_ORDER)));
                        tablePhoto.setMaskId(c.getInt(c.getColumnIndex(TablePhotoKey.MASK_ID)));
                        tablePhoto.setIsTempPhoto(c.getInt(c.getColumnIndex(TablePhotoKey.IS_TEMP_PHOTO)));
                        tablePhoto.setMaskRotation(c.getFloat(c.getColumnIndex(TablePhotoKey.MASK_ROTATION)));
                        tablePhoto.setMaskProductId(c.getString(c.getColumnIndex(TablePhotoKey.MASK_PRODUCT_ID)));

                        tablePhotoList.add(tablePhoto);
                    } catch (Exception e) {
                        ALog.e("TAG", "ERROR = " + e.getMessage());
                        // The full row could not be read: load the metadata and the bytes separately
                        Cursor repairCursor = null;
                        selectQuery = "SELECT " +
                                TablePhotoKey.ID + " , " +
                                TablePhotoKey.POS_X + " , " +
                                TablePhotoKey.POS_Y + " , " +
                                TablePhotoKey.ROTATION + " , " +
                                TablePhotoKey.ZOOM_LEVEL + " , " +
                                TablePhotoKey.Z_ORDER + " , " +
                                TablePhotoKey.MASK_ID + " , " +
                                TablePhotoKey.MASK_ROTATION + " , " +
                                TablePhotoKey.MASK_PRODUCT_ID + " , " +
                                TablePhotoKey.IS_TEMP_PHOTO +
                                " FROM " + TABLE_PHOTO +
                                " WHERE " + TablePhotoKey.TEMPLATE_ID + "=" + templateId +
                                " LIMIT " + count + "," + 1;

                        try {
                            repairCursor = db.rawQuery(selectQuery, null);
                            if (repairCursor.moveToFirst()) {
                                tablePhoto.setId(repairCursor.getInt(repairCursor.getColumnIndex(TablePhotoKey.ID)));
                                // fileId is not part of this fallback query, so it keeps any value
                                // set before the exception, or 0.
                                tablePhoto.setTemplateId(templateId);
                                tablePhoto.setPosX(repairCursor.getFloat(repairCursor.getColumnIndex(TablePhotoKey.POS_X)));
                                tablePhoto.setPosY(repairCursor.getFloat(repairCursor.getColumnIndex(TablePhotoKey.POS_Y)));
                                tablePhoto.setRotation(repairCursor.getFloat(repairCursor.getColumnIndex(TablePhotoKey.ROTATION)));
                                tablePhoto.setZoomLevel(repairCursor.getFloat(repairCursor.getColumnIndex(TablePhotoKey.ZOOM_LEVEL)));
                                tablePhoto.setZOrder(repairCursor.getInt(repairCursor.getColumnIndex(TablePhotoKey.Z_ORDER)));
                                tablePhoto.setMaskId(repairCursor.getInt(repairCursor.getColumnIndex(TablePhotoKey.MASK_ID)));
                                tablePhoto.setIsTempPhoto(repairCursor.getInt(repairCursor.getColumnIndex(TablePhotoKey.IS_TEMP_PHOTO)));
                                tablePhoto.setMaskRotation(repairCursor.getFloat(repairCursor.getColumnIndex(TablePhotoKey.MASK_ROTATION)));
                                tablePhoto.setMaskProductId(repairCursor.getString(repairCursor.getColumnIndex(TablePhotoKey.MASK_PRODUCT_ID)));
                            }
                        } catch (Exception sub_e) {
                            ALog.e("TAG", "ERROR = " + e.getMessage());
                        } finally {
                            repairCursor.close();
                        }

                        selectQuery = "SELECT " +
                                TablePhotoKey.BYTES +
                                " FROM " + TABLE_PHOTO +
                                " WHERE " + TablePhotoKey.TEMPLATE_ID + "=" + templateId +
                                " LIMIT " + count + " ," + 1;

                        try {
                            repairCursor = db.rawQuery(selectQuery, null);
                            if (repairCursor.moveToFirst()) {
                                tablePhoto.setBytes(repairCursor.getBlob(repairCursor.getColumnIndex(TablePhotoKey.BYTES)));
                            }
                        } catch (Exception sub_e) {
                            ALog.e("TAG", "ERROR = " + e.getMessage());
                        } finally {
                            repairCursor.close();
                        }

                        // Added regardless of whether the two fallback reads succeeded, keeping
                        // one list entry per matching row.
                        tablePhotoList.add(tablePhoto);
                    }

                    count++;
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // The list is never null. When the query fails or matches nothing, the caller gets an
        // empty list.
        return tablePhotoList;
    }

    /**
     * Returns -1 for an object that was never loaded or given an id, since inserting does not
     * write the new id back.
     */
    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public int getFileId() {
        return mFileId;
    }

    public void setFileId(int mFileId) {
        this.mFileId = mFileId;
    }

    /**
     * Returns the stored array itself, not a copy, so changes the caller makes to it show up in
     * this object.
     */
    public byte[] getBytes() {
        return mBytes;
    }

    /**
     * Keeps the caller's array reference, not a copy. Setting null makes both insert methods skip
     * this object.
     */
    public void setBytes(byte[] mBytes) {
        this.mBytes = mBytes;
    }

    public float getPosX() {
        return mPosX;
    }

    public void setPosX(float mPosX) {
        this.mPosX = mPosX;
    }

    public float getPosY() {
        return mPosY;
    }

    public void setPosY(float mPosY) {
        this.mPosY = mPosY;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float mRotation) {
        this.mRotation = mRotation;
    }

    public float getZoomLevel() {
        return mZoomLevel;
    }

    public void setZoomLevel(float mZoomLevel) {
        this.mZoomLevel = mZoomLevel;
    }

    public int getZOrder() {
        return mZOrder;
    }

    public void setZOrder(int mZOrder) {
        this.mZOrder = mZOrder;
    }

    public int getTemplateId() {
        return mTemplateId;
    }

    public void setTemplateId(int mTemplateId) {
        this.mTemplateId = mTemplateId;
    }

    public int getMaskId() {
        return mMaskId;
    }

    public void setMaskId(int mMaskId) {
        this.mMaskId = mMaskId;
    }

    /**
     * Holds 0 or 1 when written through updateIsTemplate, though the read methods pass back any
     * integer the column holds.
     */
    public int getIsTempPhoto() {
        return mIsTempPhoto;
    }

    public void setIsTempPhoto(int mIsTempPhoto) {
        this.mIsTempPhoto = mIsTempPhoto;
    }

    public float getMaskRotation() {
        return mMaskRotation;
    }

    public void setMaskRotation(float mMaskRotation) {
        this.mMaskRotation = mMaskRotation;
    }

    public String getMaskProductId() {
        return mMaskProductId;
    }

    public void setMaskProductId(String mMaskProductId) {
        this.mMaskProductId = mMaskProductId;
    }
}
