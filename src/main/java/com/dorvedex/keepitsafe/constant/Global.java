/*
 * Holds app-wide constants: the log tag, time display formats, activity request and result codes,
 * a splash delay, the passphrase expiry limit in days and an intent extra key. DatabaseHelper
 * reads INVALID_ID and MAX_EXPIRATION_DAYS from here.
 */
package com.dorvedex.keepitsafe.constant;

public final class Global {

    public static final String TAG = "KeepItSafe";
    /**
     * DatabaseHelper.getNextID returns this when its row count query throws.
     */
    public static final int INVALID_ID = -1;

    //Time and date
    public static final String TIME_DISPLAY_FORMAT_HH_MM_SS = "HH:mm:ss";
    public static final String TIME_DISPLAY_FORMAT_DD_MM_YYYY_HH_MM_SS = "dd-MM-yyyy HH:mm:ss";

    //Activity requests
    public static final int REQUEST_LOGIN_ACTIVITY = 1;
    public static final int REQUEST_PASS_SAFE_ACTIVITY = 2;
    public static final int REQUEST_IMAGE_PICK_ACTIVITY = 3;

    //Activity result
    public static final int RESULT_QUIT = 20;
    public static final int RESULT_SUCCESS = 21;
    public static final int RESULT_FORGOT = 22;

    public static final int SPLASH_TIME = 1500;

    //Application validations
    public static final int MAX_EXPIRATION_DAYS = 30;

    //Extras
    public static final String EXTRA_PASS_SAFE = "extra_pass_safe";

}
