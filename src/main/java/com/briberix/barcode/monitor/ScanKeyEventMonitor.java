/*
 * Starts the barcode scan service when a key-event broadcast reports that F1 was released. The key
 * event is read from EXTRA_KEY_EVENT. Any other action, a missing event or any other key code is
 * ignored.
 */
package com.briberix.barcode.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.briberix.barcode.service.BarcodeScanService;

public class ScanKeyEventMonitor extends BroadcastReceiver {
    public static final String TAG = "ScanKeyEventMonitor";
    private static final boolean DEBUG = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (null == action || action.isEmpty())
            return;

        final boolean isKeyEvent = "android.intent.action.KEY_EVENT".equals(action);
        if (isKeyEvent) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (null == keyEvent) {
                Log.w(TAG, "No key passed!");
                return;
            }
            int keyCode = keyEvent.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_F1) {
                Intent scanIntent = new Intent(context.getApplicationContext(), BarcodeScanService.class);

                // Only ACTION_UP starts the service, so one press and release of F1 gives one
                // start instead of two.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    context.startService(scanIntent);
                }
            }
        }

    }
}
