/*
 * Holds process-wide state in static fields: the application context, a database manager and a
 * cached writable database, the analytics tracker, shared preferences, pixel preview sizes, the
 * image-loader setup, and editor values such as scale, rotation and screen flag.
 * initAllSessionData must run first; until then the fields it sets are null or zero, and getDb
 * throws because the manager is null. clearAllSessionData closes the manager and drops the context
 * but leaves the other fields as they are. Item ids and photo scales sit in two parallel lists
 * that getScaleByItemId reads together.
 */
package com.obnorix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.obnorix.R;
import com.obnorix.config.Define;
import com.obnorix.db.DatabaseManager;

import java.util.ArrayList;

public class SessionData {

	private static Context sApplicationContext;
	private static DatabaseManager sDatabaseManager;
	private static Tracker sGaTracker;
	private static GoogleAnalytics sGaInstance;
	private static SQLiteDatabase sWriteableDb;
	private static boolean sFirstUse;
	public static boolean IS_EDIT_PHOTO = false;
	public static boolean IS_BUTTON_PHOTO = false;
	public static String PRODUCT_TYPE = "stamp";
	public static String PAPE_PREFS = "PapePreference_001";
	private static SharedPreferences sPrefs;
	public static float scaleImage = 1.0f;
	public static float scaleDrawableToBitmap = 1.0f;
	public static float rotationImage = 0.0f;
	public static String mFlagScreen = Define.BACK_TO_HOME_SCREEN;
	private static int sPreviewSize;
	private static int sItemPreviewSize;
	
	/**
	 * sListItemId and sListScale are parallel: the scale at index i belongs to the id at index i,
	 * so addItemId and addScalePhoto must be called in matching pairs.
	 */
	public static ArrayList<Integer> sListItemId = new ArrayList<Integer>();
	public static ArrayList<Float> sListScale = new ArrayList<Float>();
	
	public static void initAllSessionData(Context context) {
		sApplicationContext = context.getApplicationContext();
		sDatabaseManager = new DatabaseManager(context.getApplicationContext());
		sPrefs = context.getSharedPreferences(PAPE_PREFS, Context.MODE_PRIVATE);
		// GA
		sGaInstance = GoogleAnalytics.getInstance(context);
		sGaTracker = sGaInstance.getTracker(context.getResources().getString(R.string.ga_trackingId));
        GAServiceManager.getInstance().setDispatchPeriod(context.getResources().getInteger(R.integer.ga_dispatchPeriod));
		// Other initialization should be added here
		sWriteableDb = sDatabaseManager.getWritableDatabase();
		// getDimensionPixelSize converts the dimension resource to whole pixels for the current
		// screen density.
		sPreviewSize = sApplicationContext.getResources().getDimensionPixelSize(R.dimen.preview_image_size);
		sItemPreviewSize = sApplicationContext.getResources().getDimensionPixelSize(R.dimen.item_preview_height);
		
		initImageLoader(context);
	}
	
	public static void initImageLoader(Context context) {
        // Loader threads run at priority 3, below normal, and queued tasks run newest first
        // (LIFO), so the images requested last load before older requests. Only one size per image
        // is kept in the memory cache, and disk cache file names are MD5 hashes of the image URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);

    }
	
	/**
	 * Only the database manager and the context are reset; sWriteableDb, the tracker, the
	 * preferences and the lists keep their values, and getDb throws until initAllSessionData runs
	 * again.
	 */
	public static void clearAllSessionData() {
		if (sDatabaseManager != null) {
			sDatabaseManager.close();
			sDatabaseManager = null;
		}

		// Other deinitialization should be added here
		sApplicationContext = null;
	}
	
	/**
	 * @return the sApplicationContext
	 */
	public static Context getApplicationContext() {
		return sApplicationContext;
	}
	
	/**
	 * @param applicationContext the sApplicationContext to set
	 */
	public static void setApplicationContext(Context applicationContext) {
		sApplicationContext = applicationContext;
	}

	/**
	 * @return the sDatabaseManager
	 */
	public static DatabaseManager getDatabaseManager() {
		return sDatabaseManager;
	}
	
	/**
	 * @return the database
	 */
	public static SQLiteDatabase getDb() {
		// Unlike getWriteableDb, this asks the manager on each call, so it needs sDatabaseManager
		// to be non-null.
		return sDatabaseManager.getWritableDatabase();
	}

	public static Tracker getGaTracker() {
		return sGaTracker;
	}

	/**
	 * @return the sWriteableDb
	 */
	public static SQLiteDatabase getWriteableDb() {
		return sWriteableDb;
	}

	/**
	 * Gets readable database
	 * 
	 * @return
	 */
	public static SQLiteDatabase getReadableDb() {
		// Returns the same writable instance as getWriteableDb; no separate read-only database is
		// opened.
		return sWriteableDb;
	}

	/**
	 * @return the sFirstUse
	 */
	public static boolean isFirstUse() {
		return sFirstUse;
	}

	/**
	 * @param firstUse
	 *            the sFirstUse to set
	 */
	public static void setFirstUse(boolean firstUse) {
		sFirstUse = firstUse;
	}

	/**
	 * @return the sPrefs
	 */
	public static SharedPreferences getPrefs() {
		return sPrefs;
	}

	/**
	 * @param sPrefs
	 *            the sPrefs to set
	 */
	public static void setPrefs(SharedPreferences sPrefs) {
		SessionData.sPrefs = sPrefs;
	}
	
	public static int getImagePreviewSize(){
		return sPreviewSize;
	}
	
	public static int getItemPreviewSize(){
		return sItemPreviewSize;
	}

	/**
	 * @return the scaleImage
	 */
	public static float getScaleImage() {
		return scaleImage;
	}

	/**
	 * @param scaleImage
	 *            the scaleImage to set
	 */
	public static void setScaleImage(float scaleImage) {
		SessionData.scaleImage = scaleImage;
	}

	/**
	 * @return the rotationImage
	 */
	public static float getRotationImage() {
		return rotationImage;
	}

	/**
	 * @param rotationImage
	 *            the rotationImage to set
	 */
	public static void setRotationImage(float rotationImage) {
		SessionData.rotationImage = rotationImage;
	}

	/**
	 * @return the scaleDrawableToBitmap
	 */
	public static float getScaleDrawableToBitmap() {
		return scaleDrawableToBitmap;
	}

	/**
	 * @param scaleDrawableToBitmap
	 *            the scaleDrawableToBitmap to set
	 */
	public static void setScaleDrawableToBitmap(float scaleDrawableToBitmap) {
		SessionData.scaleDrawableToBitmap = scaleDrawableToBitmap;
	}

	/**
	 * @return the mFlagScreen
	 */
	public static String getmFlagScreen() {
		return mFlagScreen;
	}

	/**
	 * @param mFlagScreen
	 *            the mFlagScreen to set
	 */
	public static void setmFlagScreen(String mFlagScreen) {
		SessionData.mFlagScreen = mFlagScreen;
	}
	
	public static void addItemId(int itemId){
		sListItemId.add(itemId);
	}
	public static void addScalePhoto(float scale){
		sListScale.add(scale);
	}
	/**
	 * Finds the first position of itemId in sListItemId and returns the scale at that position, or
	 * 1.0 when the id is negative or absent. For example, ids [5, 9] with scales [1.5, 0.8] give
	 * 0.8 for id 9 and 1.0 for id 7. A duplicate id resolves to its first entry, and a scales list
	 * shorter than the ids list throws IndexOutOfBoundsException.
	 */
	public static float getScaleByItemId(int itemId){
		float scale = 1.0f;
		if(itemId >= 0 && sListItemId.contains(itemId)){
			scale = sListScale.get(sListItemId.indexOf(itemId));
		}
		return scale;
	}

	/**
	 * @return the sListItemId
	 */
	public static ArrayList<Integer> getListItemId() {
		// Returns the live list, not a copy, so changes made by callers affect getScaleByItemId.
		return sListItemId;
	}

	/**
	 * @param sListCateId the sListItemId to set
	 */
	public static void setListItemId(ArrayList<Integer> sListCateId) {
		// Replaces only the list reference; the caller must keep the new list aligned with
		// sListScale.
		SessionData.sListItemId = sListCateId;
	}

	/**
	 * @return the sListScale
	 */
	public static ArrayList<Float> getListScale() {
		return sListScale;
	}

	/**
	 * @param sListScale the sListScale to set
	 */
	public static void setListScale(ArrayList<Float> sListScale) {
		SessionData.sListScale = sListScale;
	}

}
