/*
 * Settings screen for a barcode scanner service: it binds to a scan service through a binder
 * interface, restores saved choices from SPUtils preferences, and turns each user change into a
 * call on that service. Suffix, timeout and reset send raw command strings through write, while
 * the terminator and output-mode radio buttons call setTerminalMode and setOutputMode and save the
 * chosen value. The service reference is null until onServiceConnected runs and again after a
 * disconnect, so every call is guarded and skipped meanwhile, while preferences and widgets still
 * change. onCreate wires the views and fills the timeout list before the init methods attach
 * listeners, and onDestroy undoes the bind and the receiver registration.
 */
package com.briberix.barcode;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.contrarywind.view.WheelView;
import com.briberix.barcode.receiver.ScanReceiver;
import com.briberix.barcode.utils.SPUtils;
import com.briberix.barcode.utils.StringUtils;
import com.briberix.devicemanager.barcode.IBarcodeScanInterface;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "mjansen";
    private Button mSuffixConfirmButton;
    private EditText mSuffixEdit;
    private Button mScanButton;
    private EditText mScanResult;
    private RadioButton mRbInput;
    private RadioButton mRbKeyevent;

    /**
     * Binder proxy for the scan service; assigned in onServiceConnected, set back to null on
     * disconnect, and checked for null before every call.
     */
    private IBarcodeScanInterface mBarcodeService;
    private RadioButton mRbEnter;
    private RadioButton mRbTab;
    private RadioButton mRbSpace;
    private RadioButton mRbNothing;
    private Button mTimeoutButton;
    private ScanReceiver mScanReceiver;
    private TextView mScanTimeoutTextView;
    /**
     * Timeout choices in seconds, as strings; the picker and the saved "scan_timeout" preference
     * both hold an index into this list, not the seconds themselves.
     */
    private List<String> mTimeoutList = new ArrayList<>();
    private OptionsPickerView mTimeoutPickerView;
    private int mTimeoutIndex;
    private boolean mIsKeyeventMode;
    /**
     * Saved terminator choice: 0 Enter, 1 Tab, 2 Space, 3 nothing, the same values passed to
     * setTerminalMode.
     */
    private int mTerminalMode = 0;
    /**
     * Explicit component intent used both to bind and to start the service; bindService requires
     * an explicit intent since Android 5.0.
     */
    private Intent mBarcodeScanIntent = new Intent("techinfo.intent.action.BARCODE_SCAN")
            .setComponent(new ComponentName("com.briberix.barcode", "com.briberix.barcode.service.BarcodeScanService"));

    private final ServiceConnection mBarcodeConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected000.");
            try {
                // asInterface wraps the binder in a proxy, or returns the local object when the
                // service runs in this process; until this runs, all service calls are skipped.
                mBarcodeService = IBarcodeScanInterface.Stub.asInterface(service);
            } catch (Exception e) {
                Log.d(TAG, "excpetion");
                e.printStackTrace();
            }
            Log.d(TAG, "onServiceConnected.");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected.");
            // Clearing the reference turns later button actions into no-ops instead of calls on a
            // dead binder.
            mBarcodeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.layout_main);

        mSuffixConfirmButton = findViewById(R.id.bt_suffix_confirm);
        mSuffixEdit = findViewById(R.id.et_setting);
        mScanButton = findViewById(R.id.bt_scan);
        mScanResult = findViewById(R.id.et_result);
        mRbInput = findViewById(R.id.rb_input);
        mRbKeyevent = findViewById(R.id.rb_keyevent);

        mRbEnter = findViewById(R.id.rb_enter);
        mRbTab = findViewById(R.id.rb_tab);
        mRbSpace = findViewById(R.id.rb_space);
        mRbNothing = findViewById(R.id.rb_none);

        // Gives the result field focus at start, so it is the active input when the screen opens.
        mScanResult.setFocusable(true);
        mScanResult.setFocusableInTouchMode(true);
        mScanResult.requestFocus();

        mTimeoutButton = findViewById(R.id.scan_timeout_setting);
        mScanTimeoutTextView = findViewById(R.id.tv_timeout);

        initActionBar();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ScanReceiver.SCAN_RESULT);
        mScanReceiver = new ScanReceiver();
        // Registered here and unregistered in onDestroy; only broadcasts with action
        // ScanReceiver.SCAN_RESULT reach the receiver.
        registerReceiver(mScanReceiver, filter);

        //Suffix set confirm.
        Log.d(TAG, "MainActivity onCreate.");
        // BIND_AUTO_CREATE creates the service if needed; the connection arrives asynchronously,
        // so mBarcodeService is still null for the rest of onCreate.
        bindService(mBarcodeScanIntent, mBarcodeConnection, Context.BIND_AUTO_CREATE);

        mSuffixConfirmButton.setOnClickListener((view) -> {
            //0x16:start,0x4D:M,0xD:Enter,\n:Enter
            byte[] cmd = {0x16, 0x4D, 0xD};
            String cmdHeader = new String(cmd);
            String string2HexStr = StringUtils.str2HexStr(mSuffixEdit.getText().toString());
            // The command is the three-byte header, then "SUFBK299", then the edit text converted
            // by StringUtils.str2HexStr, then "." and a newline.
            StringBuilder cmdbody = new StringBuilder(cmdHeader).append("SUFBK299").append(string2HexStr).append(".").append("\n");

            Log.i(TAG, "cmdbody >> " + cmdbody);

            try {
                Log.d(TAG, "mBarcodeService >> " + mBarcodeService);
                // When not connected the click does nothing, not even the toast; the toast only
                // means write returned without a RemoteException.
                if (mBarcodeService != null) {
                    mBarcodeService.write(cmdbody.toString());
                    Toast.makeText(MainActivity.this, "Suffix set OK!", Toast.LENGTH_SHORT).show();
                }
            } catch (RemoteException e) {
                Log.i(TAG, "write RemoteException >> " + e.getMessage());
                e.printStackTrace();
            }

        });

        //scan button
        mScanButton.setOnClickListener(view -> startBarcodeService());

        //初始化超时时间数据源
        mTimeoutList.add("5");
        mTimeoutList.add("10");
        mTimeoutList.add("20");
        mTimeoutList.add("30");
        // The stored index defaults to 3, and mTimeoutList.get(3) is "30", so a fresh install
        // shows "30s".
        mTimeoutIndex = SPUtils.getInstance(MainActivity.this).getInt("scan_timeout", 3);
        mScanTimeoutTextView.setText(mTimeoutList.get(mTimeoutIndex) + "s");

        // options1 is the selected row index; it is saved as an index, shown and sent as its
        // seconds string, e.g. row 1 saves 1, shows "10s" and sends the "10" command.
        mTimeoutPickerView = new OptionsPickerBuilder(this, (options1, options2, options3, v) -> {
            SPUtils.getInstance(MainActivity.this).put("scan_timeout", options1);
            mScanTimeoutTextView.setText(mTimeoutList.get(options1) + "s");
            mTimeoutIndex = options1;
            setTimeoutCmd(mTimeoutList.get(options1));
        })
                .setCancelColor(Color.WHITE)
                .setSubmitColor(Color.WHITE)
                .setCancelText("Cancel")
                .setSubmitText("Confirm")
                .setDividerType(WheelView.DividerType.FILL)
                .setContentTextSize(20)
                .setOptionsSelectChangeListener((options1, option2, options3) -> {

                })
                .build();
        mTimeoutPickerView.setPicker(mTimeoutList);
        // Preselects the saved row so the picker opens on the current value.
        mTimeoutPickerView.setSelectOptions(mTimeoutIndex);

        mTimeoutButton.setOnClickListener(view -> mTimeoutPickerView.show());
        // Both run after the bind request but call the service only from listeners, which fire
        // later on user changes.
        initTerminalMode();
        initOutputMode();
    }

    /**
     * 设置扫描超时时间
     *
     * @param scanTimeoutTime 例：输入5s,  则指令:\x16M\rTRGSTO5000.
     */
    private void setTimeoutCmd(String scanTimeoutTime) {
        byte[] cmd = null;
        // Maps each timeout string to a fixed byte command sharing the 0x16 0x4D 0x0D header; "30"
        // and any unmatched value fall through to the same array, so the picker list and these
        // cases must stay in step.
        switch (scanTimeoutTime) {
            case "5":
                cmd = new byte[]{0x16, 0x4D, 0xD, 0x54, 0x52, 0x47, 0x53, 0x54, 0x4F, 0x35, 0x30, 0x30, 0x30, 0x2E};
                break;
            case "10":
                cmd = new byte[]{0x16, 0x4D, 0xD, 0x54, 0x52, 0x47, 0x53, 0x54, 0x4F, 0x31, 0x30, 0x30, 0x30, 0x30, 0x2E};
                break;
            case "20":
                cmd = new byte[]{0x16, 0x4D, 0xD, 0x54, 0x52, 0x47, 0x53, 0x54, 0x4F, 0x32, 0x30, 0x30, 0x30, 0x30, 0x2E};
                break;
            case "30":
            default:
                cmd = new byte[]{0x16, 0x4D, 0xD, 0x54, 0x52, 0x47, 0x53, 0x54, 0x4F, 0x33, 0x30, 0x30, 0x30, 0x30, 0x2E};
                break;
        }
        try {
            if (mBarcodeService != null) {
                // new String(cmd) uses the default charset; every byte here is below 0x80, so each
                // byte becomes one character.
                mBarcodeService.write(new String(cmd));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化结束符模式
     */
    private void initTerminalMode() {
        // Buttons are checked before listeners are attached, so restoring the saved mode neither
        // resends a command nor rewrites the preference.
        mTerminalMode = SPUtils.getInstance(this).getInt("scan_terminal_mode", 0);
        mRbEnter.setChecked(mTerminalMode == 0);
        mRbTab.setChecked(mTerminalMode == 1);
        mRbSpace.setChecked(mTerminalMode == 2);
        mRbNothing.setChecked(mTerminalMode == 3);
        mRbEnter.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setTerminalType(isChecked, terminalType.enter);
        });
        mRbTab.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setTerminalType(isChecked, terminalType.tab);
        });
        mRbSpace.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setTerminalType(isChecked, terminalType.space);
        });
        mRbNothing.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setTerminalType(isChecked, terminalType.nothing);
        });
    }

    /**
     * Only the checked event acts; unchecking the other three buttons fires their listeners with
     * isChecked false, which this method ignores, so one selection leads to one service call and
     * one preference write.
     */
    private void setTerminalType(boolean isChecked, terminalType type) {
        if (isChecked) {
            switch (type) {
                case enter:
                    mRbTab.setChecked(false);
                    mRbSpace.setChecked(false);
                    mRbNothing.setChecked(false);
                    try {
                        if (mBarcodeService != null) {
                            mBarcodeService.setTerminalMode(0);//Enter
                        }
                        // The preference is saved whether or not the service is connected.
                        SPUtils.getInstance(MainActivity.this).put("scan_terminal_mode", 0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case tab:
                    mRbEnter.setChecked(false);
                    mRbSpace.setChecked(false);
                    mRbNothing.setChecked(false);
                    try {
                        if (mBarcodeService != null) {
                            mBarcodeService.setTerminalMode(1);//TAB
                        }
                        SPUtils.getInstance(MainActivity.this).put("scan_terminal_mode", 1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case space:
                    mRbEnter.setChecked(false);
                    mRbTab.setChecked(false);
                    mRbNothing.setChecked(false);
                    try {
                        if (mBarcodeService != null) {
                            mBarcodeService.setTerminalMode(2);//Space
                        }
                        SPUtils.getInstance(MainActivity.this).put("scan_terminal_mode", 2);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case nothing:
                    mRbEnter.setChecked(false);
                    mRbTab.setChecked(false);
                    mRbSpace.setChecked(false);
                    try {
                        if (mBarcodeService != null) {
                            mBarcodeService.setTerminalMode(3);//Nothing
                        }
                        SPUtils.getInstance(MainActivity.this).put("scan_terminal_mode", 3);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * 初始化输出模式，键盘模式和IME模式
     */
    private void initOutputMode() {
        // Same pattern as initTerminalMode: false maps to output mode 1 (input), true to mode 2
        // (key event), and state is restored before the listeners are attached.
        mIsKeyeventMode = SPUtils.getInstance(MainActivity.this).getBoolean("scan_is_keyevent_mode", false);
        mRbInput.setChecked(!mIsKeyeventMode);
        mRbKeyevent.setChecked(mIsKeyeventMode);
        mRbInput.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mRbKeyevent.setChecked(false);
                try {
                    if (mBarcodeService != null) {
                        mBarcodeService.setOutputMode(1);
                    }
                    SPUtils.getInstance(MainActivity.this).put("scan_is_keyevent_mode", false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        mRbKeyevent.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Unchecking the other button fires its listener with false, which does nothing.
                mRbInput.setChecked(false);
                try {
                    if (mBarcodeService != null) {
                        mBarcodeService.setOutputMode(2);
                    }
                    SPUtils.getInstance(MainActivity.this).put("scan_is_keyevent_mode", true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 初始化actionBar
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // With only DISPLAY_SHOW_CUSTOM set, the title and home views are hidden and just the
            // custom layout shows.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.layout_actionbar);

            Button resetButton = actionBar.getCustomView().findViewById(R.id.tv_reset);
            resetButton.setOnClickListener(v -> {
                // Like every call to the service, this write is skipped while it is not connected.
                // The local reset steps below run whether or not the service is connected.
                byte[] cmd = {0x16, 0x4D, 0xD, 0x44, 0x45, 0x46, 0x41, 0x4C, 0x54, 0x2E};
                try {
                    if (mBarcodeService != null) {
                        mBarcodeService.write(new String(cmd));
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Order: terminator, timeout, output mode, then the local text fields; each step
                // saves its own default and makes its own guarded service call.
                resetTerminalMode();
                resetTimeoutMode();
                resetOutputMode();
                resetInnerEdit();
            });
        }
    }

    /**
     * 重置app内输入框
     */
    private void resetInnerEdit() {
        // Clears both the result and the suffix text, then returns focus to the result field as
        // onCreate does.
        mScanResult.getText().clear();
        mSuffixEdit.getText().clear();
        mScanResult.setFocusable(true);
        mScanResult.requestFocus();
    }

    /**
     * 重置输出模式为input
     */
    private void resetOutputMode() {
        // Checking mRbInput fires its listener only if the state changes, which already sets mode
        // 1; the explicit call below covers the case where input was already checked.
        SPUtils.getInstance(MainActivity.this).put("scan_is_keyevent_mode", false);
        mRbKeyevent.setChecked(false);
        mRbInput.setChecked(true);
        try {
            if (mBarcodeService != null) {
                mBarcodeService.setOutputMode(1);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置timeout
     */
    private void resetTimeoutMode() {
        // Index 3 is "30" in mTimeoutList, matching the default read in onCreate; the label
        // becomes "30s" and the "30" command is sent.
        mTimeoutIndex = 3;
        SPUtils.getInstance(MainActivity.this).put("scan_timeout", mTimeoutIndex);
        mScanTimeoutTextView.setText(mTimeoutList.get(mTimeoutIndex) + "s");
        mTimeoutPickerView.setSelectOptions(mTimeoutIndex);
        setTimeoutCmd(mTimeoutList.get(mTimeoutIndex));
    }

    /**
     * 重置为enter模式
     */
    private void resetTerminalMode() {
        // If Enter was not checked, this fires its listener, which calls setTerminalType; the
        // direct call repeats it so the command and preference are still sent when Enter was
        // already checked.
        mRbEnter.setChecked(true);
        setTerminalType(true, terminalType.enter);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy..");
        // Unbinding and unregistering before super.onDestroy releases the connection and receiver
        // held through this activity's context.
        unbindService(mBarcodeConnection);
        unregisterReceiver(mScanReceiver);
        super.onDestroy();
    }

    /**
     * Selects a branch in setTerminalType; the order matches the 0 to 3 mode values, but ordinal()
     * is not used.
     */
    private enum terminalType {
        enter,
        tab,
        space,
        nothing,
    }

    /**
     * 启动服务
     */
    private void startBarcodeService() {
        // From API 26 (O) a service started while the app may be in the background goes through
        // startForegroundService, after which the service must call startForeground within a short
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(mBarcodeScanIntent);
        } else {
            startService(mBarcodeScanIntent);
        }
    }
}
