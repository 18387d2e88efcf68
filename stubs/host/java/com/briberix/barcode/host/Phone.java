/*
 * Stand-in for the phone around the app, on Robolectric: what Android does between components and
 * what the user's hands do, no more. It creates BarcodeScanService and hands its binder to every
 * bindService of its intent, hands the device manager stand-in's binder to PogoService, runs each
 * started service's onStartCommand on the live instance, ends BarcodeScanService once its last
 * client is gone and it is not started, and delivers taps, text, keys and broadcasts. Both the
 * start (PhoneRunner) and the tests run the app through it.
 */
package com.briberix.barcode.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.briberix.barcode.MainActivity;
import com.briberix.barcode.service.BarcodeScanService;
import com.briberix.barcode.service.MyAccessibilityService;
import com.briberix.devicemanager.service.DeviceControlService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Phone {

    public static final Intent SCAN_SERVICE = new Intent("techinfo.intent.action.BARCODE_SCAN")
            .setComponent(new ComponentName("com.briberix.barcode", BarcodeScanService.class.getName()));
    private static final Intent DEVICE_CONTROL = new Intent("techinfo.intent.action.DEVICE_CONTROL")
            .setComponent(new ComponentName("com.briberix.devicemanager", DeviceControlService.class.getName()));

    public final Application app = RuntimeEnvironment.getApplication();
    public final DeviceControlService head = Robolectric.buildService(DeviceControlService.class).create().get();
    public ActivityController<MainActivity> screen;
    public ServiceController<BarcodeScanService> scanService;
    public ServiceController<MyAccessibilityService> accessibility;
    private final List<Intent> mStarts = new ArrayList<>();
    private boolean mScanServiceStarted;
    private int mStartId;

    public Phone() {
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(DEVICE_CONTROL,
                DEVICE_CONTROL.getComponent(), head.onBind(DEVICE_CONTROL));
        launch();
    }

    public MainActivity activity() {
        return screen.get();
    }

    /** Lets the main looper and the app's threads run for about the given time. */
    public void settle(long millis) {
        long now = System.currentTimeMillis();
        long end = now + millis;
        do {
            startServices();
            // The main looper's clock keeps step with real time, as the app's own threads do.
            long last = now;
            now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (now < end);
    }

    /**
     * Robolectric records each bindService among the started services; the bind that the caller
     * names (the one just made) is left out, the starts are queued.
     */
    private void takeStarts(Intent bound) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bound != null && intent.filterEquals(bound)) {
                bound = null;
            } else {
                mStarts.add(intent);
            }
        }
    }

    private void startServices() {
        takeStarts(null);
        while (!mStarts.isEmpty()) {
            Intent intent = mStarts.remove(0);
            String name = intent.getComponent().getClassName();
            if (name.equals(BarcodeScanService.class.getName())) {
                createScanService();
                ReflectionHelpers.setField(shadowOf(scanService.get()), "selfStopped", false);
                mScanServiceStarted = true;
                scanService.withIntent(intent).startCommand(0, ++mStartId);
            } else if (name.equals(MyAccessibilityService.class.getName())) {
                if (accessibility == null) {
                    accessibility = Robolectric.buildService(MyAccessibilityService.class, intent).create();
                }
                accessibility.withIntent(intent).startCommand(0, ++mStartId);
            }
        }
    }

    private void createScanService() {
        if (scanService == null) {
            takeStarts(null);
            scanService = Robolectric.buildService(BarcodeScanService.class, SCAN_SERVICE).create();
            takeStarts(DEVICE_CONTROL);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(SCAN_SERVICE,
                    SCAN_SERVICE.getComponent(), scanService.get().onBind(SCAN_SERVICE));
        }
    }

    public boolean isScanServiceStarted() {
        return scanService != null && mScanServiceStarted && !shadowOf(scanService.get()).isStoppedBySelf();
    }

    private void launch() {
        createScanService();
        takeStarts(null);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        takeStarts(SCAN_SERVICE);
        settle(1000);
    }

    private void closeScreen() {
        screen.pause().stop().destroy();
        screen = null;
        settle(0);
    }

    private void destroyScanService() {
        scanService.destroy();
        scanService = null;
        mScanServiceStarted = false;
        settle(0);
    }

    /** Closes MainActivity and opens it again; the service ends with it unless it is started. */
    public void relaunch() {
        closeScreen();
        if (!isScanServiceStarted()) {
            destroyScanService();
        }
        launch();
    }

    /** Closes the app. */
    public void quit() {
        closeScreen();
        if (scanService != null) {
            destroyScanService();
        }
        if (accessibility != null) {
            accessibility.destroy();
            accessibility = null;
        }
    }

    public View view(String id) {
        int resId = app.getResources().getIdentifier(id, "id", app.getPackageName());
        View view = resId == 0 ? null : activity().getWindow().getDecorView().findViewById(resId);
        if (view == null) {
            throw new IllegalArgumentException("No view " + id + " on the screen");
        }
        return view;
    }

    public void click(String id) {
        view(id).performClick();
        settle(1000);
    }

    public void type(String id, String text) {
        ((TextView) view(id)).setText(text);
        settle(1000);
    }

    /** Turns the open picker's wheel to the item and confirms it. */
    public void pick(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new IllegalStateException("No picker is open");
        }
        View root = dialog.getWindow().getDecorView();
        views(root, NumberPicker.class).get(0).setValue(index);
        List<Button> buttons = views(root, Button.class);
        buttons.get(buttons.size() - 1).performClick();
        settle(1000);
    }

    /** Presses and releases a hardware key, as the accessibility service and the ROM see it. */
    public void key(int keyCode) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, keyCode);
            if (accessibility != null) {
                ReflectionHelpers.callInstanceMethod(accessibility.get(), "onKeyEvent",
                        ClassParameter.from(KeyEvent.class, event));
            }
            app.sendBroadcast(new Intent("android.intent.action.KEY_EVENT").putExtra(Intent.EXTRA_KEY_EVENT, event));
        }
        settle(1000);
    }

    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        settle(1000);
    }

    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }
}
