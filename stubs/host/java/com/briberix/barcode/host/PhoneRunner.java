/*
 * The README's start: the app on a stand-in phone (Phone) under Robolectric, driven by the user's
 * actions on standard input, one a line (see README). After each it prints the screen, a new
 * toast, the app's notification and the bytes the scan head received; the app's log goes to
 * standard output too.
 */
package com.briberix.barcode.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneRunner {

    private Phone mPhone;
    private Toast mLastToast;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(PhoneRunner.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        ShadowLog.stream = System.out;
        mPhone = new Phone();
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split(" ", 3);
            try {
                if (!act(words, line)) {
                    report();
                    return;
                }
            } catch (IllegalArgumentException | IllegalStateException | IndexOutOfBoundsException e) {
                System.out.println("! " + e.getMessage());
            }
            report();
        }
        mPhone.quit();
    }

    /** Carries out one action; false once the app is closed. */
    private boolean act(String[] words, String line) throws IOException {
        String rest = line.substring(words[0].length()).trim();
        switch (words[0]) {
            case "barcode":
                mPhone.head.layBarcode(rest);
                mPhone.settle(1000);
                break;
            case "click":
                mPhone.click(rest);
                break;
            case "type":
                mPhone.type(words[1], words.length > 2 ? words[2] : "");
                break;
            case "pick":
                mPhone.pick(Integer.parseInt(rest));
                break;
            case "key":
                mPhone.key(Integer.parseInt(rest));
                break;
            case "result":
                mPhone.broadcast(new Intent("com.handheld.scan.result").putExtra("SCANER_RESULT", rest));
                break;
            case "pogo":
                mPhone.broadcast(new Intent("android.intent.action.ext_pogo_interrupt")
                        .putExtra("status", Integer.parseInt(rest)));
                break;
            case "wait":
                mPhone.settle((long) (Double.parseDouble(rest) * 1000) + 1000);
                break;
            case "relaunch":
                mPhone.relaunch();
                break;
            case "shot":
                shot(rest);
                break;
            case "quit":
                mPhone.quit();
                return false;
            default:
                throw new IllegalArgumentException("Unknown action: " + words[0]);
        }
        return true;
    }

    private void shot(String file) throws IOException {
        View root = mPhone.activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View picker = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            canvas.translate((root.getWidth() - picker.getWidth()) / 2f, (root.getHeight() - picker.getHeight()) / 2f);
            picker.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    private void report() {
        StringBuilder sb = new StringBuilder("--- screen\n");
        if (mPhone.screen != null) {
            for (TextView view : Phone.views(mPhone.activity().getWindow().getDecorView(), TextView.class)) {
                if (view.getId() == View.NO_ID || !view.isShown()) {
                    continue;
                }
                sb.append("  ").append(view.getResources().getResourceEntryName(view.getId())).append(": ");
                if (view instanceof CompoundButton) {
                    sb.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ");
                }
                sb.append(view.getText()).append('\n');
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                NumberPicker wheel = Phone.views(dialog.getWindow().getDecorView(), NumberPicker.class).get(0);
                sb.append("  picker:");
                String[] items = wheel.getDisplayedValues();
                for (int i = 0; i < items.length; i++) {
                    sb.append(i == wheel.getValue() ? " [" + items[i] + "]" : " " + items[i]);
                }
                sb.append('\n');
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != mLastToast) {
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            mLastToast = toast;
        }
        NotificationManager manager = mPhone.app.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            sb.append("notification: channel ")
                    .append(manager.getNotificationChannel(notification.getChannelId()).getName())
                    .append(", icon ")
                    .append(mPhone.app.getResources().getResourceEntryName(notification.getSmallIcon().getResId()))
                    .append('\n');
        }
        sb.append("head received: ").append(escape(mPhone.head.takeReceived()));
        System.out.println(sb);
    }

    private static String escape(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (b == '\r') {
                sb.append("\\r");
            } else if (b == '\n') {
                sb.append("\\n");
            } else if (b >= 0x20 && b < 0x7F && b != '\\') {
                sb.append((char) b);
            } else {
                sb.append(String.format("\\x%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }
}
