/*
 * Drives the whole app through Phone the way a user, the system or another app would, and checks
 * what reaches the scan head, the screen, the saved settings, notifications and logs. Each test
 * gets a fresh Phone, and its launch bytes are drained, so received() returns only what that test
 * caused. Robolectric also gives each test fresh preferences, toasts and logs. Settings are read
 * through SPUtils on the file the app writes, and the binder comes from the live
 * BarcodeScanService, so binder calls and screen actions act on the same service instance.
 */
package com.briberix.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.ServiceConnection;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.briberix.barcode.host.Phone;
import com.briberix.barcode.utils.SPUtils;
import com.briberix.devicemanager.barcode.IBarcodeScanInterface;
import com.briberix.devicemanager.service.DeviceControlService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * One test for each thing the app does, then the rules those rest on, run on the stand-in phone
 * as a user or another app would.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeAppTest {

    /**
     * Paths under which the head records its serial port and two GPIO nodes; the tests read them
     * back through baudrate() and node().
     */
    static final String SERIAL = "/dev/ttyHSL1";
    static final String GPIO1 = "/sys/class/ext_dev/function/pin10_en";
    static final String GPIO2 = "/sys/class/ext_dev/function/pin11_en";

    Phone phone;

    @Before
    public void launch() {
        phone = new Phone();
        // Drains the bytes the app sent while launching, so a test's first received() holds only
        // the commands that test caused.
        phone.head.takeReceived();
    }

    @After
    public void quit() {
        // A test that already called phone.quit() leaves screen null, and a second quit would fail
        // on the null screen.
        if (phone.screen != null) {
            phone.quit();
        }
    }

    String text(String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    boolean checked(String id) {
        return ((CompoundButton) phone.view(id)).isChecked();
    }

    String received() {
        // Takes and clears the head's bytes, so a later call returns only what was sent after this
        // one.
        return new String(phone.head.takeReceived());
    }

    SPUtils settings() {
        return SPUtils.getInstance(phone.app);
    }

    IBarcodeScanInterface binder() {
        // Takes the running service's onBind result directly; asInterface returns the local Stub
        // in the same process, so calls run synchronously on that instance.
        return IBarcodeScanInterface.Stub.asInterface(phone.scanService.get().onBind(Phone.SCAN_SERVICE));
    }

    List<Notification> notifications() {
        // Lists only the notifications still posted, so one that is cancelled drops out, and the
        // self-stop check depends on that.
        return shadowOf(phone.app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void launchShowsDefaultsThenRestoresSavedSettings() {
        // The reset control sits in the action bar's custom view, not in the content layout.
        TextView reset = phone.activity().getSupportActionBar().getCustomView().findViewById(R.id.tv_reset);
        assertEquals("Reset", reset.getText().toString());
        assertEquals("30s", text("tv_timeout"));
        assertTrue(checked("rb_enter"));
        assertTrue(checked("rb_input"));
        assertFalse(checked("rb_keyevent"));

        // The saved values are written directly and the app is relaunched, so the screen must
        // restore them: terminal mode 2 checks Space, keyevent true checks KeyEvent, and timeout
        // index 1 shows 10s.
        settings().put("scan_terminal_mode", 2);
        settings().put("scan_is_keyevent_mode", true);
        settings().put("scan_timeout", 1);
        phone.relaunch();

        assertEquals("10s", text("tv_timeout"));
        assertTrue(checked("rb_space"));
        assertFalse(checked("rb_enter"));
        assertTrue(checked("rb_keyevent"));
        assertFalse(checked("rb_input"));
        // Bound: the service takes commands from the screen.
        received();
        // With the suffix field empty, the command carries no hex digits between its fixed prefix
        // and the period.
        phone.click("bt_suffix_confirm");
        assertEquals("\u0016M\rSUFBK299.\n", received());
    }

    @Test
    public void scanTypesBarcodeAndTerminalKeyThenStopsItself() {
        // KeyEvent mode comes first, because in Input mode only the terminal key reaches the
        // field.
        phone.click("rb_keyevent");
        phone.head.layBarcode("4006381333931");
        phone.click("bt_scan");

        // Starting a scan powers the head: both supply nodes read 1, both GPIO nodes read 0, and
        // the serial port opens at 115200 baud.
        assertEquals("1", phone.head.node(DeviceControlService.VBUS));
        assertEquals("1", phone.head.node(DeviceControlService.VBAT));
        assertEquals("0", phone.head.node(GPIO2));
        assertEquals("0", phone.head.node(GPIO1));
        assertEquals(Integer.valueOf(115200), phone.head.baudrate(SERIAL));
        assertTrue(received().contains("\u0016T\r"));
        // The barcode is followed by "\n", because Enter is the default terminal key.
        assertEquals("4006381333931\n", text("et_result"));
        Notification notification = notifications().get(0);
        assertEquals(R.drawable.ic_scan, notification.getSmallIcon().getResId());
        assertEquals(phone.app.getString(R.string.app_name), phone.app.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getName());

        // settle moves the main looper's clock in step with real time, so the service's own timing
        // runs; within six seconds it cancels the notification and stops itself.
        phone.settle(6000);
        assertTrue(notifications().isEmpty());
        assertFalse(phone.isScanServiceStarted());
    }

    @Test
    public void suffixIsSentAsHex() {
        // "AB" is sent as the hex of its bytes, "4142", placed before the period.
        phone.type("et_setting", "AB");
        phone.click("bt_suffix_confirm");
        assertEquals("\u0016M\rSUFBK2994142.\n", received());
        assertEquals("Suffix set OK!", ShadowToast.getTextOfLatestToast());

        phone.type("et_setting", "");
        phone.click("bt_suffix_confirm");
        assertEquals("\u0016M\rSUFBK299.\n", received());
    }

    @Test
    public void timeoutPickedIsShownSavedAndSent() {
        // Picker index 1 shows 10s, is saved as index 1, and is sent as 10000, the same time in
        // milliseconds.
        phone.click("scan_timeout_setting");
        phone.pick(1);
        assertEquals("10s", text("tv_timeout"));
        assertEquals(1, settings().getInt("scan_timeout", -1));
        assertEquals("\u0016M\rTRGSTO10000.", received());
    }

    @Test
    public void terminalKeyIsExclusiveSavedAndFollowsTheBarcode() {
        phone.click("rb_keyevent");
        phone.click("rb_space");
        assertTrue(checked("rb_space"));
        assertFalse(checked("rb_enter"));
        assertFalse(checked("rb_tab"));
        assertFalse(checked("rb_none"));
        assertEquals(2, settings().getInt("scan_terminal_mode", -1));

        // With Space as the terminal key, "123" arrives as "123 "; after switching to None, "45"
        // is appended directly.
        phone.head.layBarcode("123");
        phone.click("bt_scan");
        assertEquals("123 ", text("et_result"));

        phone.click("rb_none");
        assertFalse(checked("rb_space"));
        phone.head.layBarcode("45");
        phone.click("bt_scan");
        assertEquals("123 45", text("et_result"));
    }

    @Test
    public void outputModeChoosesHowTheBarcodeIsSent() {
        // Input: the ROM hook, which this Android lacks, so only the terminal key arrives.
        phone.head.layBarcode("123");
        phone.click("bt_scan");
        assertEquals("\n", text("et_result"));

        // KeyEvent mode unchecks Input and saves true; the barcode is then typed before the Enter,
        // so "456\n" is appended to the earlier "\n".
        phone.click("rb_keyevent");
        assertFalse(checked("rb_input"));
        assertTrue(settings().getBoolean("scan_is_keyevent_mode", false));
        phone.head.layBarcode("456");
        phone.click("bt_scan");
        assertEquals("\n456\n", text("et_result"));
    }

    @Test
    public void resetRestoresDefaults() {
        phone.click("rb_tab");
        phone.click("rb_keyevent");
        phone.click("scan_timeout_setting");
        phone.pick(0);
        phone.type("et_setting", "X");
        phone.type("et_result", "Y");
        received();

        // Reset sends the default command and then the 30000 timeout. It restores terminal 0,
        // keyevent false and timeout index 3, and clears both fields.
        phone.click("tv_reset");
        assertEquals("\u0016M\rDEFALT.\u0016M\rTRGSTO30000.", received());
        assertTrue(checked("rb_enter"));
        assertFalse(checked("rb_tab"));
        assertTrue(checked("rb_input"));
        assertFalse(checked("rb_keyevent"));
        assertEquals("30s", text("tv_timeout"));
        assertEquals(0, settings().getInt("scan_terminal_mode", -1));
        assertFalse(settings().getBoolean("scan_is_keyevent_mode", true));
        assertEquals(3, settings().getInt("scan_timeout", -1));
        assertEquals("", text("et_setting"));
        assertEquals("", text("et_result"));
    }

    @Test
    public void accessibilityScanKeyStartsScanAndServiceEnablesItself() {
        String self = "com.briberix.barcode/com.briberix.barcode.service.MyAccessibilityService";
        assertEquals(self, Settings.Secure.getString(phone.app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        // Services the user enabled stay enabled.
        Settings.Secure.putString(phone.app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.other/.Reader");
        // On relaunch the app appends itself after the existing entry, separated by a colon, and
        // does not replace it.
        phone.relaunch();
        assertEquals("com.other/.Reader:" + self,
                Settings.Secure.getString(phone.app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        // Pressing key code 264 through Phone.key reaches the accessibility service's onKeyEvent
        // and starts a scan with its notification.
        phone.key(264);
        assertTrue(phone.isScanServiceStarted());
        assertEquals(1, notifications().size());
    }

    @Test
    public void f1KeyBroadcastStartsScan() {
        // Phone.key sends both down and up to the accessibility service, if one runs, and as
        // KEY_EVENT broadcasts.
        phone.key(KeyEvent.KEYCODE_F1);
        assertTrue(phone.isScanServiceStarted());
        assertEquals(1, notifications().size());
    }

    @Test
    public void scanResultBroadcastIsLoggedWhileScreenLives() {
        Intent result = new Intent("com.handheld.scan.result").putExtra("SCANER_RESULT", "hello");
        phone.broadcast(result);
        assertEquals("result >> hello", ShadowLog.getLogsForTag("ScanReceiver").get(0).msg);

        // After quit the broadcast must add no second log line, so the receiver goes away with the
        // screen.
        phone.quit();
        phone.broadcast(result);
        assertEquals(1, ShadowLog.getLogsForTag("ScanReceiver").size());
    }

    @Test
    public void pogoInterruptPreparesTheHeadAgain() {
        Intent pogo = new Intent("android.intent.action.ext_pogo_interrupt");
        // Status 1 sends nothing, while status 0 makes the head receive the same command a scan
        // start sends.
        phone.broadcast(new Intent(pogo).putExtra("status", 1));
        assertEquals("", received());

        phone.broadcast(new Intent(pogo).putExtra("status", 0));
        assertEquals("\u0016T\r", received());

        phone.quit();
        // The power-off bytes are drained here, so an empty result afterwards shows the interrupt
        // no longer reaches the head.
        phone.head.takeReceived();
        phone.broadcast(new Intent(pogo).putExtra("status", 0));
        assertEquals("", received());
    }

    @Test
    public void binderServesOtherAppsAndTeardownPowersOff() throws Exception {
        IBarcodeScanInterface service = binder();
        service.write("\u0016M\rDEFALT.");
        assertEquals("\u0016M\rDEFALT.", received());

        // Modes set through the binder apply to the next scan; with et_result cleared, it then
        // holds only "9".
        service.setOutputMode(2);
        service.setTerminalMode(1);
        phone.type("et_result", "");
        phone.head.layBarcode("9");
        phone.click("bt_scan");
        assertEquals("9", text("et_result"));

        // Quitting closes the serial port, so no baudrate is recorded, and drives all four nodes
        // to 0.
        phone.quit();
        assertNull(phone.head.baudrate(SERIAL));
        assertEquals("0", phone.head.node(DeviceControlService.VBUS));
        assertEquals("0", phone.head.node(DeviceControlService.VBAT));
        assertEquals("0", phone.head.node(GPIO2));
        assertEquals("0", phone.head.node(GPIO1));
    }

    // The rules that the tests above rest on.

    @Test
    public void resetWithEnterCheckedStillSendsAndSavesEnter() throws Exception {
        // Mode 3 set through the binder leaves Enter checked on screen. Reset must still save 0,
        // so the next scan in Input mode yields just "\n".
        binder().setTerminalMode(3);
        phone.click("tv_reset");
        assertEquals(0, settings().getInt("scan_terminal_mode", -1));

        phone.head.layBarcode("1");
        phone.click("bt_scan");
        assertEquals("\n", text("et_result"));
    }

    @Test
    public void screenControlsWorkWhileTheServiceIsDisconnected() {
        ServiceConnection connection = ReflectionHelpers.getField(phone.activity(), "mBarcodeConnection");
        // Calls MainActivity's own connection callback, taken from its private field, as if the
        // service had dropped.
        connection.onServiceDisconnected(Phone.SCAN_SERVICE.getComponent());
        phone.click("bt_suffix_confirm");
        // No toast means no suffix was sent while unbound; the settings below must still save.
        assertNull(ShadowToast.getTextOfLatestToast());
        phone.click("scan_timeout_setting");
        phone.pick(0);
        phone.click("rb_tab");
        phone.click("rb_keyevent");
        assertEquals(0, settings().getInt("scan_timeout", -1));
        assertEquals(1, settings().getInt("scan_terminal_mode", -1));
        assertTrue(settings().getBoolean("scan_is_keyevent_mode", false));

        phone.click("tv_reset");
        assertTrue(checked("rb_enter"));
        assertTrue(checked("rb_input"));
        assertEquals("", received());
    }

    @Test
    public void scanKeysActOnlyOnTheirOwnEvent() {
        // Relies on the accessibility service running after launch; 264 on up and F1 on down must
        // start nothing through onKeyEvent.
        for (KeyEvent event : new KeyEvent[]{new KeyEvent(KeyEvent.ACTION_UP, 264),
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)}) {
            ReflectionHelpers.callInstanceMethod(phone.accessibility.get(), "onKeyEvent",
                    ReflectionHelpers.ClassParameter.from(KeyEvent.class, event));
        }
        // A broadcast with no key extra, F1 down, 264 up and a full Enter press must start nothing
        // either.
        Intent keyEvent = new Intent("android.intent.action.KEY_EVENT");
        phone.broadcast(keyEvent);
        phone.broadcast(new Intent(keyEvent).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)));
        phone.broadcast(new Intent(keyEvent).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, 264)));
        phone.key(KeyEvent.KEYCODE_ENTER);
        assertFalse(phone.isScanServiceStarted());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void nothingReadMeansNothingDispatched() {
        // With no barcode laid the field stays empty, yet one second later the service is still
        // running.
        phone.click("bt_scan");
        phone.settle(1000);
        assertEquals("", text("et_result"));
        assertTrue(phone.isScanServiceStarted());
    }
}
