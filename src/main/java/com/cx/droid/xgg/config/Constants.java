/*
 * Collects the shared string and int constants: SharedPreferences file names and keys, intent
 * extra keys, broadcast action names and side-menu positions.
 */
package com.cx.droid.xgg.config;

public class Constants {
	/**
	 * XggApp stores NAME and TOKEN in the PREF_USER file, VERINFO in PREF_VER and ADVER in
	 * PREF_ADVER.
	 */
	public static final String PREF_KEY_NAME        	= "pref_key_name";
	public static final String PREF_KEY_TOKEN       	= "pref_key_token";
	public static final String PREF_KEY_VERINFO     	= "pref_key_verinfo";
	public static final String PREF_KEY_ADVER     		= "pref_key_adver";
	public static final String PREF_USER            	= "pref_user";
	public static final String PREF_VER             	= "pref_ver";
	public static final String PREF_ADVER             	= "pref_adver";

	public static final String INTENT_KEY_DELFILE     	= "del_files";
	public static final String INTENT_KEY_DLFILE     	= "dl_files";
	public static final String INTENT_KEY_INDEX      	= "pageIndex";

	public static final String TOKEN     	        	= "token";

	/**
	 * Action strings for broadcasts about login, a new version and ad downloads.
	 */
	public static final String BROADCAST_INTENT_LOGIN      	= "com.xgg.service.app.login";
	public static final String BROADCAST_INTENT_NEW_VER    	= "com.xgg.service.app.version";
	public static final String BROADCAST_INTENT_DL      	= "com.xgg.service.adver.download";

	/**
	 * Menu positions are not contiguous (3, 4 and 6 are not defined here), so they cannot serve as
	 * a count of entries.
	 */
	public static final int MENU_INDEX_ADVER 			= 0;
	public static final int MENU_INDEX_MNG 				= 1;
	public static final int MENU_INDEX_SETTING 			= 2;
	public static final int MENU_INDEX_ABOUT 			= 5;
	public static final int MENU_INDEX_BUY 				= 7;
	public static final int MENU_INDEX_LOGOUT			= 8;
}
