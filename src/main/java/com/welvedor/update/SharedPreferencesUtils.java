/*
 * Lazily opens one private preferences file and keeps a single shared instance for storing a
 * version code under VERSION_TAG.
 */
package com.welvedor.update;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    private static SharedPreferences.Editor editor;
    static final String VERSION_TAG = "VERSION_TAG";
    private static SharedPreferences pref;
    private static SharedPreferencesUtils utils;

    /**
     * The first call's context opens the file; later calls return the same instance whatever
     * context they pass.
     */
    public static SharedPreferencesUtils getInstance(Context context) {
        if (pref == null) {
            pref = context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
            editor = pref.edit();
            utils = new SharedPreferencesUtils();
        }
        return utils;
    }

    public void setJumpVersionCode(int versionCode) {
        editor.putInt(VERSION_TAG, versionCode).apply();
    }

    public int getJumpVersionCode() {
        // Returns 1 when no code has been stored.
        return pref.getInt(VERSION_TAG, 1);
    }
}
