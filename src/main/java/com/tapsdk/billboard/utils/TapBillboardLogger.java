/*
 * Sends billboard debug lines to Logcat under one fixed tag.
 */
package com.tapsdk.billboard.utils;

import android.util.Log;

public class TapBillboardLogger {
    private static final String TAG = "TapBillboard";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
