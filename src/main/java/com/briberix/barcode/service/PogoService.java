/*
 * Base for services that need the device manager. onCreate() binds its DeviceControlService by
 * explicit component. The connection calls the subclass's onServicePrepared() when the binder
 * arrives and onServiceDestroy() when it is lost; onDestroy() also calls onServiceDestroy(). A
 * subclass sets mIrqStatusChangeListener before super.onCreate() to have it registered with the
 * interrupt monitor, and each connection registers it again. Until the connection arrives,
 * getDeviceManager() returns null.
 */
package com.briberix.barcode.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.briberix.barcode.monitor.PogoIrqStatusMonitor;
import com.briberix.devicemanager.IDeviceControlInterface;

public abstract class PogoService extends Service implements ServiceStatusChangeListener {

    public static final String TAG = "PogoService";
    public static final boolean DEBUG = false;

    private final PogoIrqStatusMonitor mIrqStatusMonitor = new PogoIrqStatusMonitor();

    protected PogoIrqStatusMonitor.PogoIrqStatusChangeListener mIrqStatusChangeListener;

    private IDeviceControlInterface mDeviceManagerService;

    private Intent mDevicePogoIntent = new Intent("techinfo.intent.action.DEVICE_CONTROL")
            .setComponent(new ComponentName("com.briberix.devicemanager",
                    "com.briberix.devicemanager.service.DeviceControlService"));

    private final ServiceConnection mDeviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Connect to device manager service succeed!");

            mDeviceManagerService = IDeviceControlInterface.Stub.asInterface(service);
            // A reconnection registers the listener again after onServiceDisconnected dropped it.
            if (null != mIrqStatusChangeListener)
                mIrqStatusMonitor.register(mIrqStatusChangeListener);
            // Runs on the main thread after the binder is stored, so getDeviceManager() is
            // non-null inside the call.
            onServicePrepared();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Disconnect from device manager service succeed!");

            // Runs before the field is cleared, so the subclass still sees a non-null manager
            // during cleanup.
            onServiceDestroy();
            mIrqStatusMonitor.unregister();
            mDeviceManagerService = null;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate this service after killing it unless a new start arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        bindService(mDevicePogoIntent, mDeviceConnection, Context.BIND_AUTO_CREATE);
        if (null != mIrqStatusChangeListener)
            mIrqStatusMonitor.register(mIrqStatusChangeListener);
    }

    @Override
    public void onDestroy() {
        // Cleanup runs while the binder is still set, and unbinding comes after it.
        onServiceDestroy();
        mIrqStatusMonitor.unregister();
        unbindService(mDeviceConnection);
        mDeviceManagerService = null;
        super.onDestroy();
    }

    protected IDeviceControlInterface getDeviceManager() {
        Log.d(TAG, "getDeviceManager(): " + mDeviceManagerService);
        return mDeviceManagerService;
    }
}
