package com.obnorix.config;

/**
 * App-wide constants.
 */
public class Define {
	/** Values of SessionData.mFlagScreen: where the store screens return to. */
	public static final String BACK_TO_HOME_SCREEN = "back_to_home_screen";
	public static final String BACK_TO_NEW_EDIT_PHOTO = "back_to_new_edit_photo";

	/** Photos on one canvas, and photos picked from the gallery at once. */
	public static final int NUMBER_IMAGE_ADD_MAX = 10;
	public static final boolean NOT_LIMIT_IMAGE = false;
	public static final int NUMBER_IMAGE_ADD_ONCE = 10;

	/** Shows the free-hand (glass) crop switch on the crop screens. */
	public static final boolean ENABLE_GLASS_CROP = true;

	/** Undo history of the canvas. */
	public static final boolean LIMITED_REDO = true;
	public static final int MAX_REDO_NUMBER = 20;

	/** Width of the guide lines drawn around the selected item, in px. */
	public static final float SIZE_LINE_AND_DISTANCE_BETWEEN_IMAGE_LINE = 4f;

	public static final String APP_PACKAGE_NAME = "com.obnorix";

	/** Value of the push extra "type". */
	public static class NotificationType {
		public static final String NEW_APP_VERSION = "new_app_version";
	}

	/** Whether the user is an au (KDDI) user, see SMPSClient. */
	public enum AuUserConfig {
		AU_USER, ALML_CHECK, NOT_AU_USER
	}

	public static final AuUserConfig AU_USER_CONFIG = AuUserConfig.ALML_CHECK;
}
