/*
 * Owns the app's SQLite database "obnorix" at schema version 20: Android's SQLiteOpenHelper calls
 * onCreate for a fresh install and onUpgrade when the stored version is lower. onCreate builds
 * every table through the table classes' createTable and seeds a default album and a draft album.
 * onUpgrade either rebuilds everything from version 1 or runs each versioned step whose threshold
 * the old version is below, in ascending order, so a database several versions behind gets all
 * missing steps in turn. The static schema helpers catch and print SQL errors, so one failing
 * statement does not abort the rest of the migration. The remaining methods move old drafts,
 * stamps and fonts into the current tables.
 */
package com.obnorix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.db.table.TableAdvMenuC;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.db.table.TableDraftFile;
import com.obnorix.db.table.TableFile;
import com.obnorix.db.table.TableItem;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.db.table.TablePhoto;
import com.obnorix.db.table.TablePrintHistory;
import com.obnorix.db.table.TablePrintHistoryData;
import com.obnorix.db.table.TableProductAdv;
import com.obnorix.db.table.TableTempFile;
import com.obnorix.db.table.TableTemplateFile;
import com.obnorix.db.table.TableText;
import com.obnorix.utils.EncodeImageUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

public class DatabaseManager extends SQLiteOpenHelper {

	/**
	 * Needed for string and drawable resources when seeding albums and migrating drafts; the
	 * constructor sets it before the framework can call onCreate or onUpgrade.
	 */
	private Context context;
	/**
	 * Identifier of the legacy stamp category; insertOldDefaultStampCategory only stores and looks
	 * it up in URL-encoded form.
	 */
	public static final String OLD_BACKGROUND_DEFAULT_PRODUCT_IDENTIFIER = "{24E84993-237E-495E-78EE-665E776AE05D}";
	public static final String OLD_STAMP_DEFAULT_PRODUCT_IDENTIFIER = "{8107BF1C-E5B8-2773-4DAA-7AC6033AD49C}";
	/**
	 * Parallel to LIST_OLD_FONT_DEFAULT_NAME: entry i of each describes the same legacy font, so
	 * both arrays must keep the same length and order.
	 */
	public static final String[] LIST_OLD_FONT_DEFAULT_PRODUCT_ID = { "{4C5770C6-7063-EC56-630B-91ACAC1913E8}", "{C232DC6B-60D8-008B-BEC4-7B88FF267B9E}", "{C0FC75AC-8ECD-E5FB-01DF-6ADD79F694EB}", "{2D39FAA6-463A-1F4E-2A19-C0A5808395DD}",
			"{CBC95875-D2A2-E416-0169-E70F911355E1}", "{94497FB0-D985-53CD-48BA-B6180FD57439}" };
	public static final String[] LIST_OLD_FONT_DEFAULT_NAME = { "AmericanTypewriter", "Arial", "Helvetica", "Maker Felt", "TimesNewRoman", "Zaptino" };

	public static final int[] LIST_ICON_STAMP_DEFAULT = { R.drawable.icon_christmas, R.drawable.icon_fancy_girl, R.drawable.icon_kiss };
	public static final int[] LIST_ICON_BACKGROUND_DEFAULT = { R.drawable.icon_bg_christmas, R.drawable.icon_bg_colorful, R.drawable.icon_bg_dot };

	public DatabaseManager(Context context) {
		// Raising this version makes the framework call onUpgrade, so every bump needs a matching
		// oldVersion step there and the version in onCreate's log text.
		super(context, "obnorix", null, 20);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		ALog.d("DatabaseManager", "onCreate Database: version=20");
		// Creates all fourteen tables at the current schema, so a fresh install never runs the
		// upgrade steps; the albums are seeded afterwards because they need the album table.
		TableDraftFile.createTable(db);
		TableTempFile.createTable(db);
		TableAlbum.createTable(db);
		TableFile.createTable(db);
		TableItem.createTable(db);
		TablePhoto.createTable(db);
		TableText.createTable(db);
		TableItemCategory.createTable(db);
		TableItemProduct.createTable(db);
		TableProductAdv.createTable(db);
		TableAdvMenuC.createTable(db);
		TableTemplateFile.createTable(db);
		TablePrintHistory.createTable(db);
		TablePrintHistoryData.createTable(db);
		createDefaultData(db);
		createDraftAlbum(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		ALog.d("DatabaseManager", "onUpgrade, oldVersion=" + oldVersion + ", newVersion=" + newVersion);

		// A version 1 database is discarded wholesale: its tables are dropped and rebuilt by
		// onCreate, so its stored data is lost rather than migrated.
		if (oldVersion == 1) {
			TableDraftFile.dropTable(db);
			TableTempFile.dropTable(db);
			TableAlbum.dropTable(db);
			TableFile.dropTable(db);
			TableItem.dropTable(db);
			TablePhoto.dropTable(db);
			TableText.dropTable(db);
			TableItemCategory.dropTable(db);
			TableItemProduct.dropTable(db);
			TableProductAdv.dropTable(db);
			TableAdvMenuC.dropTable(db);
			onCreate(db);
		} else {
			// Every step below tests oldVersion against a single bound, so the steps run
			// cumulatively in order; from version 9 the steps for 10 through 20 all run, from 19
			// only those for 19 and 20. Below 6 these three tables are recreated empty, which is
			// why some later steps skip such databases.
			if (oldVersion < 6) {
				TableTempFile.dropTable(db);
				TableItemCategory.dropTable(db);
				TableItemProduct.dropTable(db);

				TableTempFile.createTable(db);
				TableItemCategory.createTable(db);
				TableItemProduct.createTable(db);
			}

			// update item_category
			if (oldVersion < 7 && oldVersion >= 6) {
				// add column
				addRealColumn(db, "item_category", "downloaded_time");

				// update column
				long currTime = System.currentTimeMillis();
				// Gives every existing category the upgrade time as its download time; limited to
				// version 6 because older databases had item_category recreated by the step above.
				String query = String.format("UPDATE %s SET %s=" + currTime, "item_category", "downloaded_time");
				try {
					db.execSQL(query);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// update table
			if (oldVersion < 8) {
				// add column
				addIntegerColumn(db, "item_category", "is_deleted");
				addIntegerColumn(db, "item_product", "is_deleted");

				addIntegerColumn(db, "draft_file", "background_category_id");
				addTextColumn(db, "draft_file", "background_file_name");
				addIntegerColumn(db, "draft_file", "is_deleted");

				addIntegerColumn(db, "file", "background_category_id");
				addTextColumn(db, "file", "background_file_name");
				addIntegerColumn(db, "file", "is_deleted");

				// Only databases at version 6 or 7 still have their original temp_file; below 6 it
				// was just recreated by the first step.
				if (oldVersion >= 6) {
					addIntegerColumn(db, "temp_file", "background_category_id");
					addTextColumn(db, "temp_file", "background_file_name");
					addIntegerColumn(db, "temp_file", "is_deleted");
				}
			}

			// update column
			if (oldVersion < 9) {
				addIntegerColumn(db, "text", "new_version");
			}

			// product_adv and adv_menu_c are first created here for databases older than 10.
			if (oldVersion < 10) {
				TableProductAdv.createTable(db);
				TableAdvMenuC.createTable(db);
				addTextColumn(db, "text", "product_identifier");
			}

			if (oldVersion < 11) {
				// Add column is_draft
				addIntegerColumn(db, "album", "is_draft");
				// create Draft Album
				createDraftAlbum(db);
				// get all old drafts in table draft_file then save to table file
				addIntegerColumn(db, "file", "draft_id");
				// Order matters: the draft album is inserted before this loop because
				// saveOldDraftToAlbum looks it up, and draft_id is added before the file inserts
				// that may set it. The draft_file rows are copied, not removed.
				ArrayList<TableDraftFile> draftFileList = TableDraftFile.getAllDraftFile(db);
				for (TableDraftFile file : draftFileList) {
					saveOldDraftToAlbum(file, db);
				}
			}

			if (oldVersion < 12) {
				// add new table
				TableTemplateFile.createTable(db);

				// Add column template_id
				addIntegerColumn(db, "item", "template_id");
				addIntegerColumn(db, "text", "template_id");
				addIntegerColumn(db, "photo", "template_id");

				addIntegerColumn(db, "photo", "mask_id");
				addIntegerColumn(db, "photo", "is_temp_photo");

				addIntegerColumn(db, "item_category", "is_default");
				// Runs after is_default is added, so any category it inserts is written against
				// the extended item_category table.
				insertOldDefaultStampCategory(db);

				// recreate product_adv keeping its data
				String tempTable = "temp_table";
				// Rebuilds product_adv at its current definition while keeping rows: rename,
				// create, copy, drop. The copy uses SELECT *, so it only works if both tables have
				// the same columns in the same order; if it fails the error is only printed and
				// the drop then discards the old rows.
				renameTable(db, "product_adv", tempTable);
				TableProductAdv.createTable(db);
				copyDataTable(db, "product_adv", tempTable);
				dropTable(db, tempTable);
			}

			if (oldVersion < 13) {
				// Add column last_use_time
				addIntegerColumn(db, "template_file", "last_use_time");
			}

			if (oldVersion < 14) {
				// Add column mask_rotation
				addRealColumn(db, "photo", "mask_rotation");
			}

			if (oldVersion < 15) {
				// Add column is_delete
				addIntegerColumn(db, "album", "is_delete");
				// Add column index_table
				addIntegerColumn(db, "album", "index_table");
				// initIndex runs only after the index_table column exists.
				TableAlbum.initIndex(db);
				// Add column comment
				addTextColumn(db, "file", "comment");
			}

			if (oldVersion < 16) {
				addTextColumn(db, "photo", "mask_product_id");
			}

			// add 2 table: print_history, print_history_data
			if (oldVersion < 17) {
				TablePrintHistory.createTable(db);
				TablePrintHistoryData.createTable(db);
			}

			// add column update_time
			if (oldVersion < 18) {
				addIntegerColumn(db, "item_category", "update_time");
			}
			
			// add 2 column old_his_id and divider_num
			if (oldVersion < 19) {
				addIntegerColumn(db, "print_history", "old_his_id");
				addIntegerColumn(db, "print_history_data", "divider_num");
			} 
			
			// The last step matches version 20 in the constructor.
			if (oldVersion < 20) {
				addIntegerColumn(db, "print_history_data", "musubi_front_res");
			}
		}
	}

	/**
	 * The schema helpers build SQL by concatenating their arguments, so names must be fixed
	 * identifiers from code. Each catches any exception and only prints it, so running one twice,
	 * e.g. adding an existing column, leaves the schema as it was and the caller carries on.
	 */
	public static void renameTable(SQLiteDatabase db, String tableName, String newTableName) {
		// Ex: ALTER TABLE Table1 RENAME TO Table2
		try {
			String sql = "ALTER TABLE " + tableName + " RENAME TO " + newTableName;
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void copyDataTable(SQLiteDatabase db, String tableName, String fromTableName) {
		// Ex: INSERT INTO TABLE2 SELECT * FROM TABLE1
		try {
			// Copies columns by position: tableName receives fromTableName's rows as they stand.
			String sql = "INSERT INTO " + tableName + " SELECT * FROM " + fromTableName;
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void dropTable(SQLiteDatabase db, String tableName) {
		// Ex: DROP TABLE IF EXISTS TABLE1
		try {
			String sql = "DROP TABLE IF EXISTS " + tableName;
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void addBlobColumn(SQLiteDatabase db, String tableName, String newColumnName) {
		try {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + newColumnName + " BLOB";
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void addNullColumn(SQLiteDatabase db, String tableName, String newColumnName) {
		try {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + newColumnName + " NULL";
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void addRealColumn(SQLiteDatabase db, String tableName, String newColumnName) {
		try {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + newColumnName + " REAL";
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void addIntegerColumn(SQLiteDatabase db, String tableName, String newColumnName) {
		try {
			// Existing rows get -1 for the new column, as do later inserts that omit it.
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + newColumnName + " INTEGER DEFAULT -1";
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void addTextColumn(SQLiteDatabase db, String tableName, String newColumnName) {
		try {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + newColumnName + " TEXT";
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void createDefaultData(SQLiteDatabase db) {
		TableAlbum rowAlbum = new TableAlbum();
		rowAlbum.setName(context.getResources().getString(R.string.default_album_name));
		rowAlbum.setIsDefault(true);
		rowAlbum.setIsDraft(false);
		// The default album gets index 1, leaving 0 to the draft album that createDraftAlbum
		// inserts.
		rowAlbum.setIndex(1);
		TableAlbum.insertAlbum(db, rowAlbum);
	}

	private void createDraftAlbum(SQLiteDatabase db) {
		TableAlbum rowAlbum = new TableAlbum();
		rowAlbum.setName(context.getResources().getString(R.string.draft_album_name));
		rowAlbum.setIsDefault(false);
		rowAlbum.setIsDraft(true);
		rowAlbum.setIndex(0);
		TableAlbum.insertAlbum(db, rowAlbum);
	}

	public void saveOldDraftToAlbum(TableDraftFile draftFile, SQLiteDatabase db) {
		// The draft album must already exist, since its id is read right away.
		TableAlbum album = TableAlbum.getDraftAlbum(db);

		int draftFileId = draftFile.getId();
		ALog.i("draftFile.getId()", "_" + draftFileId);
		TableFile file = new TableFile();
		file.setAlbumId(album.getId());
		// An id of 0 is not copied, so draft_id keeps whatever default TableFile gives it.
		if (draftFileId != 0) {
			file.setDraftId(draftFileId);
		}
		file.setBackgroundBytes(draftFile.getBackgroundBytes());
		// Both timestamps are the migration time as Date.toString() text, not the draft's own
		// times.
		Calendar c = Calendar.getInstance();
		file.setCreatedTime(c.getTime().toString());
		file.setLastUpdateTime(c.getTime().toString());

		// Every migrated file gets the bundled no_image drawable, encoded, as its preview.
		Bitmap bmScreen = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image);
		file.setPreviewBytes(EncodeImageUtil.encodeBitmapPreview(bmScreen));

		file.setBackgroundCategoryId(draftFile.getBackgroundCategoryId());
		file.setBackgroundFileName(draftFile.getBackgroundFileName());
		file.setIsDeleted(0);

		TableFile.insertFile(db, file);

		// Get the id of the inserted file
		int fileId = TableFile.getLastFileIdInDb(db);
		ALog.e("NEW FILE", "ID: " + fileId);
	}

	/**
	 * Moves legacy stamp items onto a hidden category: finds or creates the old default stamp
	 * category, marks it deleted, then gives each item with a plain filename its own product row
	 * and points the item at it.
	 */
	public void insertOldDefaultStampCategory(SQLiteDatabase db) {
		String defaultProductIden = null;
		try {
			// Java always supports UTF-8, so the catch should not run; if it did, the lookup and
			// insert would use a null identifier.
			defaultProductIden = URLEncoder.encode(OLD_STAMP_DEFAULT_PRODUCT_IDENTIFIER, "utf-8");
		} catch (UnsupportedEncodingException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		int defaultCateId = -1;

		TableItemCategory defaultCate = TableItemCategory.getItemCategoryByIdentifier(db, defaultProductIden);
		if (defaultCate == null) {
			TableItemCategory defaultCate1 = new TableItemCategory();
			defaultCate1.setProductIdentifier(defaultProductIden);
			defaultCate1.setName("Old Default Stamps");
			defaultCate1.setProductType("stamp");
			defaultCate1.setIsDeleted(1);
			// Inserted once: a failing insert fails again, so its -1 is kept, as the other inserts of
			// the upgrade keep theirs.
			defaultCateId = (int) TableItemCategory.insertItemCategory(db, defaultCate1);
		} else {
			defaultCateId = defaultCate.getId();
			TableItemCategory.updateIsDeleted(db, defaultCateId, 1);
			// An existing category has all its products hidden too; a newly inserted one has none
			// yet.
			TableItemProduct.updateIsDeletedColumnForAllRows(db, defaultCateId, 1);
		}

		// update all items
		ArrayList<TableItem> itemList = TableItem.getAllItems(db);
		// itemPath and newItemPath are parallel: index i holds an original filename and what it
		// became, so items sharing a file also share one product row.
		ArrayList<String> itemPath = new ArrayList<String>();
		ArrayList<String> newItemPath = new ArrayList<String>();
		for (TableItem item : itemList) {
			String path = item.getItemFilename();
			if (itemPath.contains(path)) {
				String newPath = newItemPath.get(itemPath.indexOf(path));
				// Equal paths mean the original already carried the prefix, so there is nothing to
				// rewrite.
				if (!path.equals(newPath)) {
					item.setItemFilename(newPath);
					TableItem.updateItem(db, item);
				}
				continue;
			}

			itemPath.add(path);
			if (!path.contains("__ITEMDOWNLOADEDPREFIX")) {
				TableItemProduct itemProduct = new TableItemProduct();
				itemProduct.setCategoryId(defaultCateId);
				// Takes the digits between the first '-' and the first '.', e.g. "stamp-12.png"
				// gives 12 as the product name; a filename without that shape throws out of the
				// migration.
				int id = Integer.parseInt(path.substring(path.indexOf("-") + 1, path.indexOf(".")));
				itemProduct.setName("" + id);
				itemProduct.setIsDeleted(1);
				int itemProductId = (int) TableItemProduct.insertItemProduct(db, itemProduct);
				ALog.e("TABLE ITEM PRODUCT", "INSERT NEW ITEM :name" + id);
				// The item now names its product by id, e.g. product 57 gives
				// "__ITEMDOWNLOADEDPREFIX57", and this new path is recorded for later duplicates.
				path = "__ITEMDOWNLOADEDPREFIX" + itemProductId;
				newItemPath.add(path);
				item.setItemFilename(path);
				TableItem.updateItem(db, item);
			} else {
				newItemPath.add(path);
			}

		}

	}

	/**
	 * Does for each legacy font what the stamp migration does for stamps, but with one hidden
	 * category per font and one product per category, named by the font's path on external
	 * storage.
	 */
	public void insertOldDefaultFontCategory(SQLiteDatabase db) {
		for (int i = 0; i < LIST_OLD_FONT_DEFAULT_NAME.length; i++) {
			String defaultProductIden = null;
			try {
				defaultProductIden = URLEncoder.encode(LIST_OLD_FONT_DEFAULT_PRODUCT_ID[i], "utf-8");
			} catch (UnsupportedEncodingException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}

			int defaultCateId = -1;
			TableItemCategory defaultCate = TableItemCategory.getItemCategoryByIdentifier(db, defaultProductIden);
			if (defaultCate == null) {
				TableItemCategory defaultCate1 = new TableItemCategory();
				defaultCate1.setProductIdentifier(defaultProductIden);
				defaultCate1.setName(LIST_OLD_FONT_DEFAULT_NAME[i]);
				defaultCate1.setProductType("font");
				defaultCate1.setIsDeleted(1);
				defaultCateId = (int) TableItemCategory.insertItemCategory(db, defaultCate1);

			} else {
				defaultCateId = defaultCate.getId();
				TableItemCategory.updateIsDeleted(db, defaultCateId, 1);
			}

			// The full path, e.g. <external storage>/obnorix/papefont/Arial.ttf, is both the
			// product name and its lookup key.
			String fontDir = Environment.getExternalStorageDirectory().toString() + "/" + "obnorix" + "/" + "papefont" + "/";
			String fontName = LIST_OLD_FONT_DEFAULT_NAME[i] + ".ttf";

			// insert font into table item_product
			int oldItemId = TableItemProduct.getIdOfItemProduct(db, defaultCateId, fontDir + fontName);
			// -1 means no product with this category and path; otherwise the existing row is
			// rewritten with the same values, so repeated runs keep one row per font.
			if (oldItemId == -1) {
				TableItemProduct item = new TableItemProduct();
				item.setCategoryId(defaultCateId);
				item.setName(fontDir + fontName);
				item.setItemBytes(null);
				item.setIsDeleted(1);
				long itemId = TableItemProduct.insertItemProduct(db, item);
				ALog.e("TABLE ITEM PRODUCT", "INSERT NEW ITEM " + item.getName() + "||" + itemId);
			} else {
				TableItemProduct item = TableItemProduct.getItemById(db, oldItemId);
				item.setCategoryId(defaultCateId);
				item.setName(fontDir + fontName);
				item.setItemBytes(null);
				item.setIsDeleted(1);
				TableItemProduct.updateItemProduct(db, item);
				ALog.e("TABLE ITEM PRODUCT", "UPDATE OLD ITEM: id:" + oldItemId);
			}
		}
	}

}
