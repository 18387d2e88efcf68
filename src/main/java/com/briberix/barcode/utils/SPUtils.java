/*
 * Reads and writes the app's int and boolean settings in one private SharedPreferences file, and
 * each put saves with apply.
 */
package com.briberix.barcode.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class SPUtils {

    private static final String FILE_NAME = "barcode_settings";

    private final SharedPreferences mPreferences;

    private SPUtils(Context context) {
        mPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call builds a new wrapper, but every wrapper opens the same named file, so a value put
     * through one is read back through another.
     */
    public static SPUtils getInstance(Context context) {
        return new SPUtils(context);
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk later, so a getInt right
     * after the put already sees the new value.
     */
    public void put(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    public void put(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
