/*
 * Passes a pogo-port interrupt broadcast on to one callback. A service calls register() to store
 * its callback and unregister() to clear it. onReceive() calls that callback only for the
 * "ext_pogo_interrupt" action and only when the "status" extra is 0. The callback is kept in a
 * static field, so every instance of this receiver shares it, including an instance other than the
 * one register() was called on.
 */
package com.briberix.barcode.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PogoIrqStatusMonitor extends BroadcastReceiver {

    public interface PogoIrqStatusChangeListener {
        void onIrqStatusChanged();
    }

    private static final String TAG = "PogoIrqStatusMonitor";
    private static final Boolean DEBUG = false;
    /**
     * A later register() replaces any earlier listener instead of adding a second one.
     */
    private static PogoIrqStatusChangeListener sListener;

    public PogoIrqStatusMonitor() {
    }

    public void register(PogoIrqStatusChangeListener listener) {
        if (DEBUG)
            Log.d(TAG, "Register the Pogo irq status change listener");
        sListener = listener;
    }

    public void unregister() {
        if (DEBUG)
            Log.d(TAG, "Unregister the Pogo irq status change listener");
        sListener = null;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (DEBUG)
            Log.d(TAG, "Pogo Irq Status changed!");

        if (intent == null)
            return;

        final String action = intent.getAction();
        if (action == null || action.isEmpty())
            return;

        switch (action) {
            case "android.intent.action.ext_pogo_interrupt": {
                // A missing "status" extra defaults to 1. So an absent extra or a status of 1 is
                // ignored, and only an explicit 0 reaches the listener.
                final int status = intent.getIntExtra("status", 1);

                if (DEBUG)
                    Log.d(TAG, "Receive pogo interrupt broadcast, status = " + status);

                if (DEBUG)
                    Log.d(TAG, "Pogo irq change listener is " + ((null == sListener) ? "" : "not") + " null!");

                if (status == 0 && null != sListener) {
                    if (DEBUG)
                        Log.d(TAG, "Call pogo irq change");
                    sListener.onIrqStatusChanged();
                }
            }
            break;

            default:
                break;
        }

    }
}
