package com.dorlavia.plugin.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the device ID in the app's SharedPreferences; getID answers "NONE" until one is set.
 */
public class UniqueID {
    private static final String PREFS = "dorlavia_unique_id";
    private static final String KEY = "device_id";

    private SharedPreferences preferences;

    public UniqueID(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getID() {
        // NONE is returned while no ID is stored, so callers must treat it as unset.
        return preferences.getString(KEY, "NONE");
    }

    public void setID(String id) {
        // apply writes in the background, while getID sees the new value at once.
        preferences.edit().putString(KEY, id).apply();
    }
}
