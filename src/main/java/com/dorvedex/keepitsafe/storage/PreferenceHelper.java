/*
 * Stores small app settings in the default SharedPreferences: a first-launch flag and the
 * forgot-passphrase question and answer. The question and answer are encrypted on save and
 * decrypted on read with the same string-resource key DatabaseHelper uses, so that key must stay
 * unchanged for older values to be read back. All methods are static and take a Context on each
 * call.
 */
package com.dorvedex.keepitsafe.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvedex.keepitsafe.R;
import com.dorvedex.keepitsafe.utils.AppUtils;

public final class PreferenceHelper {

    //First time launch
    private final static String KEY_APP_FIRST_TIME_LAUNCH = "key_app_first_time_launch";

    //Forgot password key
    private final static String KEY_APP_FORGOT_ANSWER = "key_app_forgot_password";
    private final static String KEY_APP_FORGOT_QUESTION = "key_app_forgot_question";

    /**
     * Gets the default shared preferences
     *
     */
    private static SharedPreferences getDefaultPreferences(Context applicationContext) {
        return PreferenceManager.getDefaultSharedPreferences(applicationContext);
    }

    /**
     * Sets the boolean value to indicate whether the app is launched for the first time
     *
     * @param context
     * @param appFirstTimeLaunch
     */
    public static void setAppFirstTimeLaunch(Context context, boolean appFirstTimeLaunch) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later read in the same process already sees the new value.
        getDefaultPreferences(context).edit().putBoolean(KEY_APP_FIRST_TIME_LAUNCH, appFirstTimeLaunch).apply();
    }

    /**
     * Gets the value from the default preferences indicating if the app is launched for the first time
     *
     * @param context
     * @return
     */
    public static boolean isAppFirstTimeLaunch(Context context) {
        // Defaults to true when the flag was never saved, so a fresh install counts as a first
        // launch until setAppFirstTimeLaunch stores false.
        return getDefaultPreferences(context).getBoolean(KEY_APP_FIRST_TIME_LAUNCH, true);
    }

    /**
     * Saves the answer to the forgot question in the preferences to validate the user if he has forgotton his passphrase
     *
     * @param context
     * @param answer
     */
    public static void saveForgotQuestionAnswer(Context context, String answer) {
        getDefaultPreferences(context).edit().putString(KEY_APP_FORGOT_ANSWER, AppUtils.encryptString(answer, context.getString(R.string.constant_storage_key))).apply();
    }

    /**
     * Gets the forgot question answer
     *
     * @param context
     * @return
     */
    public static String getForgotQuestionAnswer(Context context) {
        // Decrypted with the same resource key that saveForgotQuestionAnswer used; a missing entry
        // falls back to an empty string before decryption.
        return AppUtils.decryptString(getDefaultPreferences(context).getString(KEY_APP_FORGOT_ANSWER, ""), context.getString(R.string.constant_storage_key));
    }

    /**
     * Saves the forgot question in the preference
     *
     * @param context
     * @param question
     */
    public static void saveForgotQuestion(Context context, String question) {
        getDefaultPreferences(context).edit().putString(KEY_APP_FORGOT_QUESTION, AppUtils.encryptString(question, context.getString(R.string.constant_storage_key))).apply();
    }

    /**
     * Gets the forgot question from preferences
     *
     * @param context
     * @return
     */
    public static String getForgotQuestion(Context context) {
        // Mirrors getForgotQuestionAnswer for the question key and must share its encryption key
        // with saveForgotQuestion.
        return AppUtils.decryptString(getDefaultPreferences(context).getString(KEY_APP_FORGOT_QUESTION, ""), context.getString(R.string.constant_storage_key));
    }
}
