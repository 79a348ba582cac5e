/*
 * Maps rows of the SQLite "text" table to mutable objects and holds the static helpers that
 * create, drop, insert, update, delete and query those rows. The write helpers copy an object's
 * fields into ContentValues. The query helpers walk a Cursor and fill a new object through its
 * setters for each row. Copying the texts of one file runs a query and then calls insertText once
 * per row, so each copy gets a fresh id. Callers pass an already open SQLiteDatabase, and no
 * method here opens or closes it.
 */
package com.obnorix.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnorix.custom.ALog;
import com.obnorix.ui.HomeScreenActivity;

import java.util.ArrayList;

/**
 * Each instance mirrors one row: every private field matches one column in TableTextKey, and the
 * static methods read and write those fields directly rather than through the accessors.
 */
public class TableText {

    /**
     * Table name that every statement in this class is built from.
     */
    public static final String TABLE_TEXT = "text";

    /**
     * Stays -1 until setId is called. insertText never writes it, while insertTextWithId and the
     * update and delete paths use it as the row key.
     */
    private int mId = -1;
    private int mFileId;
    private int mTemplateId;
    private String mText;
    private int mColor;
    private String mFont;
    private float mFontSize;
    private String mStyle;
    private float mPosX, mPosY;
    private float mRotation;
    private float mZoomLevel;
    private int mZOrder;
    /**
     * Java gives this field 0 when it is never set. Both insert methods always put the field, so
     * the column's DEFAULT 1 only applies to rows inserted by other code that leaves this column
     * out.
     */
    private int mNewVersion;
    private String mProductIdentifier;

    /**
     * Column names shared by the schema, the ContentValues keys and the getColumnIndex lookups; a
     * rename here has to match the stored schema.
     */
    public static final class TableTextKey {
        public static final String ID = "id";
        public static final String FILE_ID = "file_id";
        public static final String TEMPLATE_ID = "template_id";
        public static final String TEXT = "_text";
        public static final String COLOR = "color";
        public static final String FONT_SIZE = "font_size";
        public static final String FONT = "font";
        public static final String STYLE = "style";
        public static final String POS_X = "pos_x";
        public static final String POS_Y = "pos_y";
        public static final String ROTATION = "rotation";
        public static final String ZOOM_LEVEL = "zoom_level";
        public static final String Z_ORDER = "z_order";
        public static final String NEW_VERSION = "new_version";
        public static final String PRODUCTIDENTIFIER = "product_identifier";
    }

    // Creation the table in database
    public static void createTable(SQLiteDatabase db) {
        // Has no IF NOT EXISTS clause, so execSQL throws if the table is already there. Call it
        // once on a fresh database, or after dropTable.
        String CREATE_TABLE_QUERY = "CREATE TABLE " + TABLE_TEXT + "("
                + TableTextKey.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TableTextKey.FILE_ID + " INTEGER,"
                + TableTextKey.TEXT + " TEXT,"
                + TableTextKey.COLOR + " INTEGER,"
                + TableTextKey.FONT + " TEXT,"
                + TableTextKey.STYLE + " TEXT,"
                + TableTextKey.FONT_SIZE + " REAL,"
                + TableTextKey.POS_X + " REAL,"
                + TableTextKey.POS_Y + " REAL,"
                + TableTextKey.ROTATION + " REAL,"
                + TableTextKey.ZOOM_LEVEL + " REAL,"
                + TableTextKey.Z_ORDER + " INTEGER,"
                + TableTextKey.NEW_VERSION + " INTEGER DEFAULT 1,"
                + TableTextKey.PRODUCTIDENTIFIER + " TEXT,"
                + TableTextKey.TEMPLATE_ID + " INTEGER)";
        db.execSQL(CREATE_TABLE_QUERY);
    }

    public static void dropTable(SQLiteDatabase db) {
        // IF EXISTS turns this into a no-op when the table is absent, so it can run before
        // createTable.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEXT);
    }

    /**
     * The second parameter is used as the source file id: it filters on FILE_ID, not on the row
     * id. Each match is re-inserted under newFileId. TEMPLATE_ID is not read, so copies carry the
     * field default of 0.
     */
    public static void copyAllTextsFromFileToFile(SQLiteDatabase db, int textId, int newFileId) {
        // The int is concatenated straight into the SQL, so the filter always holds a plain
        // number.
        String selectQuery = "SELECT * FROM " + TABLE_TEXT + " WHERE " + TableTextKey.FILE_ID + "=" + textId;
        Cursor c = db.rawQuery(selectQuery, null);
        // moveToFirst returns false when the source file has no texts, and then nothing is
        // inserted.
        if (c.moveToFirst()) {
            do {
                TableText text = new TableText();
                // The id is read but has no effect, because insertText leaves the ID column out
                // and AUTOINCREMENT gives each copy a new id.
                text.setId(c.getInt(c.getColumnIndex(TableTextKey.ID)));
                text.setFileId(newFileId);
                text.setText(c.getString(c.getColumnIndex(TableTextKey.TEXT)));
                text.setFont(c.getString(c.getColumnIndex(TableTextKey.FONT)));
                text.setStyle(c.getString(c.getColumnIndex(TableTextKey.STYLE)));
                text.setFontSize(c.getFloat(c.getColumnIndex(TableTextKey.FONT_SIZE)));
                text.setColor(c.getInt(c.getColumnIndex(TableTextKey.COLOR)));
                text.setPosX(c.getFloat(c.getColumnIndex(TableTextKey.POS_X)));
                text.setPosY(c.getFloat(c.getColumnIndex(TableTextKey.POS_Y)));
                text.setRotation(c.getFloat(c.getColumnIndex(TableTextKey.ROTATION)));
                text.setZoomLevel(c.getFloat(c.getColumnIndex(TableTextKey.ZOOM_LEVEL)));
                text.setZOrder(c.getInt(c.getColumnIndex(TableTextKey.Z_ORDER)));
                text.setNewVersion(c.getInt(c.getColumnIndex(TableTextKey.NEW_VERSION)));
                text.setProductIdentifier(c.getString(c.getColumnIndex(TableTextKey.PRODUCTIDENTIFIER)));
                insertText(db, text);
            } while (c.moveToNext());
        }
        // Closing releases the cursor's window; callers get no signal of how many rows were
        // copied.
        c.close();
    }

    /**
     * Inserts with an explicit ID, for keeping ids when restoring rows. If mId was never set, -1
     * is stored as the id. SQLiteDatabase.insert returns -1 on error, such as an id that already
     * exists, rather than throwing.
     */
    public static long insertTextWithId(SQLiteDatabase db, TableText text) {
        ContentValues cv = new ContentValues();
        // This put of ID is the only difference from insertText.
        cv.put(TableTextKey.ID, text.mId);
        cv.put(TableTextKey.FILE_ID, text.mFileId);
        cv.put(TableTextKey.TEMPLATE_ID, text.mTemplateId);
        cv.put(TableTextKey.TEXT, text.mText);
        cv.put(TableTextKey.COLOR, text.mColor);
        cv.put(TableTextKey.FONT, text.mFont);
        cv.put(TableTextKey.STYLE, text.mStyle);
        cv.put(TableTextKey.FONT_SIZE, text.mFontSize);
        cv.put(TableTextKey.POS_X, text.mPosX);
        cv.put(TableTextKey.POS_Y, text.mPosY);
        cv.put(TableTextKey.ROTATION, text.mRotation);
        cv.put(TableTextKey.ZOOM_LEVEL, text.mZoomLevel);
        cv.put(TableTextKey.Z_ORDER, text.mZOrder);
        cv.put(TableTextKey.NEW_VERSION, text.mNewVersion);
        cv.put(TableTextKey.PRODUCTIDENTIFIER, text.mProductIdentifier);

        // Inserting Row
        long id = db.insert(TABLE_TEXT, null, cv);
        // Logged for every insert, including failures, which show up as id = -1.
        ALog.d("Insert text to database", "id = " + id);
        return id;
    }

    /**
     * Leaves ID out so AUTOINCREMENT picks it. Because ID is an INTEGER PRIMARY KEY, the returned
     * rowid equals the new id, or is -1 on failure. mId is not updated, so the caller must call
     * setId with the result to update or delete the row later.
     */
    public static long insertText(SQLiteDatabase db, TableText text) {
        ContentValues cv = new ContentValues();
        cv.put(TableTextKey.FILE_ID, text.mFileId);
        cv.put(TableTextKey.TEMPLATE_ID, text.mTemplateId);
        cv.put(TableTextKey.TEXT, text.mText);
        cv.put(TableTextKey.COLOR, text.mColor);
        cv.put(TableTextKey.FONT, text.mFont);
        cv.put(TableTextKey.STYLE, text.mStyle);
        cv.put(TableTextKey.FONT_SIZE, text.mFontSize);
        cv.put(TableTextKey.POS_X, text.mPosX);
        cv.put(TableTextKey.POS_Y, text.mPosY);
        cv.put(TableTextKey.ROTATION, text.mRotation);
        cv.put(TableTextKey.ZOOM_LEVEL, text.mZoomLevel);
        cv.put(TableTextKey.Z_ORDER, text.mZOrder);
        cv.put(TableTextKey.NEW_VERSION, text.mNewVersion);
        cv.put(TableTextKey.PRODUCTIDENTIFIER, text.mProductIdentifier);

        // Inserting Row
        long id = db.insert(TABLE_TEXT, null, cv);
        ALog.d("Insert text to database", "id = " + id);
        return id;
    }

    /**
     * Rewrites only appearance and position (color, font, style, size, x, y, rotation, zoom) and
     * the product identifier. Text, file, template, z-order and new_version are left as stored.
     * Returns the number of rows changed, which is 0 when no row has mId, for example while mId is
     * still -1.
     */
    public static int updateTextStatus(SQLiteDatabase db, TableText text) {
        ContentValues cv = new ContentValues();
        cv.put(TableTextKey.COLOR, text.mColor);
        cv.put(TableTextKey.FONT, text.mFont);
        cv.put(TableTextKey.STYLE, text.mStyle);
        cv.put(TableTextKey.FONT_SIZE, text.mFontSize);
        cv.put(TableTextKey.POS_X, text.mPosX);
        cv.put(TableTextKey.POS_Y, text.mPosY);
        cv.put(TableTextKey.ROTATION, text.mRotation);
        cv.put(TableTextKey.ZOOM_LEVEL, text.mZoomLevel);
        cv.put(TableTextKey.PRODUCTIDENTIFIER, text.mProductIdentifier);

        // The id is passed as a bound argument, so it goes through SQLite as a string compared
        // against the integer column.
        int res = db.update(TABLE_TEXT, cv, TableTextKey.ID + " = ?", new String[] { text.mId + "" });
        ALog.d("Update text status", "id = " + text.getId() + "count = " + res);
        return res;
    }

    /**
     * Same as updateTextStatus, plus the text content itself; z-order, file, template and
     * new_version are still left alone.
     */
    public static int updateText(SQLiteDatabase db, TableText text) {
        ContentValues cv = new ContentValues();
        cv.put(TableTextKey.TEXT, text.mText);
        cv.put(TableTextKey.COLOR, text.mColor);
        cv.put(TableTextKey.FONT, text.mFont);
        cv.put(TableTextKey.STYLE, text.mStyle);
        cv.put(TableTextKey.FONT_SIZE, text.mFontSize);
        cv.put(TableTextKey.POS_X, text.mPosX);
        cv.put(TableTextKey.POS_Y, text.mPosY);
        cv.put(TableTextKey.ROTATION, text.mRotation);
        cv.put(TableTextKey.ZOOM_LEVEL, text.mZoomLevel);
        cv.put(TableTextKey.PRODUCTIDENTIFIER, text.mProductIdentifier);

        // Matches on mId alone, so at most one row changes because ID is the primary key.
        int res = db.update(TABLE_TEXT, cv, TableTextKey.ID + " = ?", new String[] { text.mId + "" });
        ALog.d("Update text", "id = " + text.getId() + "count = " + res + ", text = " + text.mText);
        return res;
    }

    /**
     * Writes every column except ID, so it can move a row to another file or template and reorder
     * it in one call.
     */
    public static int updateTextWithFileIdAndZOrder(SQLiteDatabase db, TableText text) {
        ContentValues cv = new ContentValues();
        cv.put(TableTextKey.FILE_ID, text.mFileId);
        cv.put(TableTextKey.TEMPLATE_ID, text.mTemplateId);
        cv.put(TableTextKey.TEXT, text.mText);
        cv.put(TableTextKey.COLOR, text.mColor);
        cv.put(TableTextKey.FONT, text.mFont);
        cv.put(TableTextKey.STYLE, text.mStyle);
        cv.put(TableTextKey.FONT_SIZE, text.mFontSize);
        cv.put(TableTextKey.POS_X, text.mPosX);
        cv.put(TableTextKey.POS_Y, text.mPosY);
        cv.put(TableTextKey.ROTATION, text.mRotation);
        cv.put(TableTextKey.ZOOM_LEVEL, text.mZoomLevel);
        cv.put(TableTextKey.Z_ORDER, text.mZOrder);
        cv.put(TableTextKey.NEW_VERSION, text.mNewVersion);
        cv.put(TableTextKey.PRODUCTIDENTIFIER, text.mProductIdentifier);

        // Returns 0 if the id matches no row; nothing is inserted in that case.
        int res = db.update(TABLE_TEXT, cv, TableTextKey.ID + " = ?", new String[] { text.mId + "" });
        ALog.d("Update text", "id = " + text.getId() + "count = " + res);
        return res;
    }

    /**
     * Returns the number of deleted rows. A fileId of 0 is skipped and 0 is returned without
     * touching the database, so rows whose file id is 0 cannot be removed through this method.
     */
    public static int deleteAllTextsOfFile(SQLiteDatabase db, int fileId) {
        int res = 0;
        if (fileId != 0) {
            res = db.delete(TABLE_TEXT, TableTextKey.FILE_ID + " = ?", new String[]{fileId + ""});
        }
        return res;
    }

    /**
     * Unlike deleteAllTextsOfFile, there is no guard for 0. Passing 0 deletes every row whose
     * template_id is 0, which includes rows inserted without setTemplateId and rows made by
     * copyAllTextsFromFileToFile.
     */
    public static int deleteAllTextsOfTemplate(SQLiteDatabase db, int templateId) {
        int res = db.delete(TABLE_TEXT, TableTextKey.TEMPLATE_ID + " = ?", new String[]{templateId + ""});
        return res;
    }

    /**
     * Takes a long although instances hold int ids, so a value returned by insertText can be
     * passed straight in.
     */
    public static int deleteText(SQLiteDatabase db, long id) {
        int res = db.delete(TABLE_TEXT, TableTextKey.ID + " = ?", new String[] { id + "" });
        ALog.d("delete Text", "id =" + id + ", result = " + res);
        return res;
    }

    /**
     * A null where clause makes SQLiteDatabase.delete remove every row and return the count.
     */
    public static int deleteAllTexts(SQLiteDatabase db) {
        return db.delete(TABLE_TEXT, null, null);
    }

    // Getting all texts of a file
    public static ArrayList<TableText> getAllTextOfFile(SQLiteDatabase db, int fileId) {
        ArrayList<TableText> textList = new ArrayList<TableText>();
        String selectQuery = "SELECT * FROM " + TABLE_TEXT + " WHERE " + TableTextKey.FILE_ID + "=" + fileId;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                // Font and style go into locals first so that the stored font can still be
                // compared and logged after setFont may replace it.
                String font = c.getString(c.getColumnIndex(TableTextKey.FONT));
                String stylte = c.getString(c.getColumnIndex(TableTextKey.STYLE));

                TableText text = new TableText();
                text.setId(c.getInt(c.getColumnIndex(TableTextKey.ID)));
                text.setFileId(c.getInt(c.getColumnIndex(TableTextKey.FILE_ID)));
                text.setTemplateId(c.getInt(c.getColumnIndex(TableTextKey.TEMPLATE_ID)));
                text.setText(c.getString(c.getColumnIndex(TableTextKey.TEXT)));
                text.setFont(font);
                text.setStyle(stylte);
                text.setFontSize(c.getFloat(c.getColumnIndex(TableTextKey.FONT_SIZE)));
                text.setColor(c.getInt(c.getColumnIndex(TableTextKey.COLOR)));
                text.setPosX(c.getFloat(c.getColumnIndex(TableTextKey.POS_X)));
                text.setPosY(c.getFloat(c.getColumnIndex(TableTextKey.POS_Y)));
                text.setRotation(c.getFloat(c.getColumnIndex(TableTextKey.ROTATION)));
                text.setZoomLevel(c.getFloat(c.getColumnIndex(TableTextKey.ZOOM_LEVEL)));
                text.setZOrder(c.getInt(c.getColumnIndex(TableTextKey.Z_ORDER)));
                text.setNewVersion(c.getInt(c.getColumnIndex(TableTextKey.NEW_VERSION)));
                text.setProductIdentifier(c.getString(c.getColumnIndex(TableTextKey.PRODUCTIDENTIFIER)));

                // From version code 20 on, the stored "LT" font name maps to its full name
                if (HomeScreenActivity.sVersionCode >= 20) {
                    if ("LT".equals(font)) {
                        text.setFont("LT Chickenhawk");
                    }
                }

                // Adding
                textList.add(text);

                // Logs the font as stored, not the replaced name, at error level for every row
                // read.
                ALog.e("getAllTextOfFile", text.getText() + " - FONT: " + font + " - STYLE: " + stylte + " || id:" + text.getId()
                        + " || fileId:" + text.getFileId());
            } while (c.moveToNext());
        }

        c.close();
        return textList;
    }

    /**
     * Same row mapping as getAllTextOfFile, but without the font replacement or logging. It
     * returns an empty list when no row has this template id.
     */
    public static ArrayList<TableText> getAllTextOfTemplate(SQLiteDatabase db, int templateId) {
        ArrayList<TableText> textList = new ArrayList<TableText>();
        // Filtering on a template id of 0 also returns rows that never had a template set, since
        // the field defaults to 0.
        String selectQuery = "SELECT * FROM " + TABLE_TEXT + " WHERE " + TableTextKey.TEMPLATE_ID + "=" + templateId;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                TableText text = new TableText();
                text.setId(c.getInt(c.getColumnIndex(TableTextKey.ID)));
                text.setFileId(c.getInt(c.getColumnIndex(TableTextKey.FILE_ID)));
                text.setTemplateId(c.getInt(c.getColumnIndex(TableTextKey.TEMPLATE_ID)));
                text.setText(c.getString(c.getColumnIndex(TableTextKey.TEXT)));
                text.setFont(c.getString(c.getColumnIndex(TableTextKey.FONT)));
                text.setStyle(c.getString(c.getColumnIndex(TableTextKey.STYLE)));
                text.setFontSize(c.getFloat(c.getColumnIndex(TableTextKey.FONT_SIZE)));
                text.setColor(c.getInt(c.getColumnIndex(TableTextKey.COLOR)));
                text.setPosX(c.getFloat(c.getColumnIndex(TableTextKey.POS_X)));
                text.setPosY(c.getFloat(c.getColumnIndex(TableTextKey.POS_Y)));
                text.setRotation(c.getFloat(c.getColumnIndex(TableTextKey.ROTATION)));
                text.setZoomLevel(c.getFloat(c.getColumnIndex(TableTextKey.ZOOM_LEVEL)));
                text.setZOrder(c.getInt(c.getColumnIndex(TableTextKey.Z_ORDER)));
                text.setNewVersion(c.getInt(c.getColumnIndex(TableTextKey.NEW_VERSION)));
                text.setProductIdentifier(c.getString(c.getColumnIndex(TableTextKey.PRODUCTIDENTIFIER)));

                // Adding
                textList.add(text);
            } while (c.moveToNext());
        }
        c.close();
        return textList;
    }

    /**
     * The accessors only read or set fields. The static write methods read the fields directly, so
     * they always see the latest setter values.
     */
    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getFileId() {
        return mFileId;
    }

    public void setFileId(int fileId) {
        mFileId = fileId;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public String getFont() {
        return mFont;
    }

    public void setFont(String font) {
        mFont = font;
    }

    public void setStyle(String style) {
        mStyle = style;
    }

    public String getStyle() {
        return mStyle;
    }

    public float getFontSize() {
        return mFontSize;
    }

    public void setFontSize(float fontSize) {
        mFontSize = fontSize;
    }

    public float getPosX() {
        return mPosX;
    }

    public void setPosX(float posX) {
        mPosX = posX;
    }

    public float getPosY() {
        return mPosY;
    }

    public void setPosY(float posY) {
        mPosY = posY;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public float getZoomLevel() {
        return mZoomLevel;
    }

    public void setZoomLevel(float zoomLevel) {
        mZoomLevel = zoomLevel;
    }

    public int getZOrder() {
        return mZOrder;
    }

    public void setZOrder(int zOrder) {
        mZOrder = zOrder;
    }

    /**
     * Holds whatever the NEW_VERSION column had when read; nothing in this class changes it except
     * setNewVersion.
     */
    public int getNewVersion() {
        return mNewVersion;
    }

    public void setNewVersion(int newVersion) {
        mNewVersion = newVersion;
    }

    public String getProductIdentifier() {
        return mProductIdentifier;
    }

    /**
     * The parameter shares the field's name, so this. is needed to assign the field instead of the
     * parameter.
     */
    public void setProductIdentifier(String mProductIdentifier) {
        this.mProductIdentifier = mProductIdentifier;
    }

    public int getTemplateId() {
        return mTemplateId;
    }

    /**
     * Without this call the template id stays 0, which the template query and delete methods treat
     * as a real template id.
     */
    public void setTemplateId(int mTemplateId) {
        this.mTemplateId = mTemplateId;
    }
}
