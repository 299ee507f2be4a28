/*
 * Wraps one private SharedPreferences file for the app's flags, saved text sizes, version code and
 * up to two SIM numbers with their carriers. Every method tolerates a null Context by doing
 * nothing or returning a default: false, -1 or null. Writes use apply, so they are queued to disk
 * while the in-memory values update at once.
 */
package com.jalvavo.myphonenumber.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalvavo.myphonenumber.model.SIMInfo;

public class Storage {

    // define pref name and keys
    private static final String MY_PREF_NAME = "MyPref";
    private static final String KEY_VERSION_KEY = "KEY_VERSION_KEY";
    /**
     * Slot 1 and slot 2 keys mirror SIMInfo's primary and second fields.
     */
    private static final String KEY_MY_NUMBER1 = "KEY_MY_NUMBER1";
    private static final String KEY_MY_PROVIDER1 = "KEY_MY_PROVIDER1";
    private static final String KEY_MY_NUMBER2 = "KEY_MY_NUMBER2";
    private static final String KEY_MY_PROVIDER2 = "KEY_MY_PROVIDER2";

    /**
     * Returns null for a null context; each caller checks for this.
     */
    private static SharedPreferences getSharedPreference(Context context) {
        return context != null ? context.getSharedPreferences(MY_PREF_NAME, Context.MODE_PRIVATE) : null;
    }

    static boolean getBoolean(String key, Context context) {
        SharedPreferences preferences = getSharedPreference(context);
        // False when the key is missing or there is no context.
        return preferences != null && preferences.getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        SharedPreferences preferences = getSharedPreference(context);
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).apply();
        }
    }

    static float getFloat(String key, Context context) {
        SharedPreferences preferences = getSharedPreference(context);
        // The -1 default marks a missing value; FontSizeHelper treats any non-positive result as
        // nothing saved.
        return preferences != null ? preferences.getFloat(key, -1) : -1;
    }

    static void putFloat(String key, float value, Context context) {
        SharedPreferences preferences = getSharedPreference(context);
        if (preferences != null) {
            preferences.edit().putFloat(key, value).apply();
        }
    }


    /**
     * Writes all four slots through saveString, so a null simInfo clears every saved number and
     * carrier.
     */
    public static void savePhoneNumbers(SIMInfo simInfo, Context context) {
        SharedPreferences preferences = getSharedPreference(context);
        if (preferences != null) {
            saveString(KEY_MY_NUMBER1, simInfo != null ? simInfo.getPhoneNumber() : null, context);
            saveString(KEY_MY_PROVIDER1, simInfo != null ? simInfo.getNetworkName() : null, context);
            saveString(KEY_MY_NUMBER2, simInfo != null ? simInfo.getPhoneNumber2() : null, context);
            saveString(KEY_MY_PROVIDER2, simInfo != null ? simInfo.getNetworkName2() : null, context);
        }
    }

    private static void saveString(String key, String value, Context context) {
        SharedPreferences preferences = getSharedPreference(context);
        if (preferences != null) {
            // An empty or null value removes the key rather than storing it. Saving a SIMInfo
            // without a second number deletes KEY_MY_NUMBER2, so no value from an earlier save
            // remains.
            if (!TextUtils.isEmpty(value)) {
                preferences.edit().putString(key, value).apply();
            } else {
                preferences.edit().remove(key).apply();
            }
        }
    }

    /**
     * Returns null unless at least one of the four saved strings is non-empty; missing slots come
     * back as null.
     */
    public static SIMInfo getSavedPhoneNumbers(Context context) {
        SIMInfo simInfo = null;
        SharedPreferences preferences = getSharedPreference(context);
        if (preferences != null) {

            String number1 = preferences.getString(KEY_MY_NUMBER1, null);
            String provider1 = preferences.getString(KEY_MY_PROVIDER1, null);
            String number2 = preferences.getString(KEY_MY_NUMBER2, null);
            String provider2 = preferences.getString(KEY_MY_PROVIDER2, null);

            if (!TextUtils.isEmpty(number1) || !TextUtils.isEmpty(provider1) || !TextUtils.isEmpty(number2) || !TextUtils.isEmpty(provider2)) {
                // The result is an instance of the private PhoneNumbers subclass, used as a plain
                // SIMInfo.
                simInfo = new PhoneNumbers();
                simInfo.setPhoneNumber(number1);
                simInfo.setNetworkName(provider1);
                simInfo.setPhoneNumber2(number2);
                simInfo.setNetworkName2(provider2);
            }
        }
        return simInfo;
    }

    /**
     * Save current app version code
     */
    public static void saveCurrentVersion(int versionCode, Context context) {
        SharedPreferences preferences = getSharedPreference(context);
        if (preferences != null) {
            preferences.edit().putInt(KEY_VERSION_KEY, versionCode).apply();
        }
    }

    /**
     * Returns -1 when no version was saved or the context is null.
     */
    static int getCurrentVersion(Context context) {
        SharedPreferences preferences = getSharedPreference(context);
        return preferences != null ? preferences.getInt(KEY_VERSION_KEY, -1) : -1;
    }


    /**
     * Adds nothing to SIMInfo.
     */
    private static class PhoneNumbers extends SIMInfo {

    }
}
