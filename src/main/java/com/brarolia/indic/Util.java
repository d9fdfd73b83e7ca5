/*
 * Reads and writes small settings in two SharedPreferences stores and checks network connectivity.
 * Boolean values, including the dark-mode and picture-in-picture flags, go to the app's default
 * preferences, while int and string values go to the private file named mypref. A key saved with
 * one type's setter can only be read back with the matching getter. Every write uses commit, which
 * stores the change before returning, and logoutPref empties only the mypref file.
 */
package com.brarolia.indic;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Util {


    /**
     * Both keys live in the default preferences and read as false until something is saved under
     * them.
     */
    public static final String KEY_DARK_MODE = "keydarkmode";
    public static final String KEY_PIP = "keypip";

    public static void saveDarkMode(Context context , boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_DARK_MODE, value);
        editor.commit();
    }

    public static boolean getDarkMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_DARK_MODE, false);
    }


    public static void savePipEnabled(Context context , boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_PIP, value);
        editor.commit();
    }

    /**
     * VideoPlayerActivity.onBackPressed reads this flag to choose between entering
     * picture-in-picture and finishing.
     */
    public static boolean getPipEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_PIP, false);
    }

    public static void saveBoolPreferences(Context con, String key,
                                           boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


    /**
     * The Integer is unboxed for putInt, so a null value throws NullPointerException before
     * anything is stored.
     */
    public static void saveIntPreferences(Context con, String key,
                                          Integer value) {
        SharedPreferences pref = con.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value); // Storing integer
        editor.commit();
    }

    public static void saveStringPreferences(Context con, String key,
                                             String value) {
        SharedPreferences pref = con.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns false for a missing key. A key written by saveIntPreferences or
     * saveStringPreferences sits in mypref, so this lookup does not see it.
     */
    public static boolean getBoolPreferences(Context con, String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
        return pref.getBoolean(key, false);
    }

    public static int getIntPreferences(Context con, String key,
                                        int defaultValue) {

        SharedPreferences pref = con.getSharedPreferences("mypref",
                Context.MODE_PRIVATE);
        return pref.getInt(key, defaultValue);
    }

    public static String getStringPreferences(Context con, String key,
                                              String defaultValue) {

        SharedPreferences pref = con.getSharedPreferences("mypref",
                Context.MODE_PRIVATE);
        return pref.getString(key, defaultValue);
    }

    /**
     * True only when an active network exists and reports itself connected. getActiveNetworkInfo
     * returns null when there is no default network, which gives false.
     */
    public static boolean isConnected(Context context) {

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }


    /**
     * Removes every int and string saved through this class, but leaves the booleans in the
     * default preferences untouched, such as dark mode and the picture-in-picture flag.
     */
    public static void logoutPref(Context con) {


        SharedPreferences pref = con
                .getSharedPreferences("mypref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();

    }

}
