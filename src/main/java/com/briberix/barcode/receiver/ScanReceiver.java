/*
 * Logs the scanned text carried in the "SCANER_RESULT" extra of a SCAN_RESULT broadcast; it
 * ignores other actions and does nothing else with the result.
 */
package com.briberix.barcode.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScanReceiver extends BroadcastReceiver {

    public static final  String SCAN_RESULT = "com.handheld.scan.result";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action, result;
        action = intent.getAction();

        if (action.equals(SCAN_RESULT)) {
            result = intent.getStringExtra("SCANER_RESULT");
            Log.i("ScanReceiver", "result >> " + result);
        }
    }
}
