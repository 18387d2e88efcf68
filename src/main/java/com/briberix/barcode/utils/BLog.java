/*
 * Writes info-level messages to Android's Log under the caller's tag.
 */
package com.briberix.barcode.utils;

import android.util.Log;

public class BLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
