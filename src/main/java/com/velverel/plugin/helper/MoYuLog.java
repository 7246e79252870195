package com.velverel.plugin.helper;

import android.util.Log;

/**
 * The plug-ins' log, under one tag.
 */
public class MoYuLog {
    private static final String TAG = "MoYuLog";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
