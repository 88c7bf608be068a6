package com.safedk.android.utils;

import android.util.Log;

/**
 * STAND-IN for the ad-SDK monitor's logger: d writes the line to the log.
 */
public class Logger {
    public static void d(String line) {
        Log.d("SafeDK", line);
    }
}
