/*
 * Stand-in for the device manager app (com.briberix.devicemanager) and the scan head wired to its
 * serial port, neither of which is rebuilt here. It keeps the values written to sysfs nodes, hands
 * out serial descriptors (a new one for every open, as open(2) does), records every byte written
 * to the port and behaves as a scan head: the trigger frame 0x16 0x54 0x0D, while the head is
 * powered, makes the barcode laid before it readable once by readSerial. Calls come from the app's
 * main thread and its reader thread.
 */
package com.briberix.devicemanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.briberix.devicemanager.IDeviceControlInterface;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DeviceControlService extends Service {

    public static final String VBUS = "/sys/class/ext_dev/function/ext_dev_5v_enable";
    public static final String VBAT = "/sys/class/ext_dev/function/ext_dev_3v3_enable";
    private static final byte[] TRIGGER = {0x16, 0x54, 0x0D};

    private final Map<String, String> mNodes = new HashMap<>();
    private final Map<Integer, String> mOpenPorts = new HashMap<>();
    private final Map<String, Integer> mBaudrates = new HashMap<>();
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private int mNextFd = 3;
    private byte[] mLaidBarcode;
    private byte[] mReadable = new byte[0];

    private final IDeviceControlInterface.Stub mBinder = new IDeviceControlInterface.Stub() {
        @Override
        public void writeNode(String path, String value) {
            synchronized (DeviceControlService.this) {
                mNodes.put(path, value);
            }
        }

        @Override
        public int openSerial(String path, int baudrate) {
            synchronized (DeviceControlService.this) {
                mOpenPorts.put(mNextFd, path);
                mBaudrates.put(path, baudrate);
                return mNextFd++;
            }
        }

        @Override
        public void closeSerial(int fd) {
            synchronized (DeviceControlService.this) {
                mOpenPorts.remove(fd);
                mBaudrates.keySet().retainAll(mOpenPorts.values());
            }
        }

        @Override
        public void writeSerial(int fd, byte[] data, int length) {
            synchronized (DeviceControlService.this) {
                if (!mOpenPorts.containsKey(fd)) {
                    return;
                }
                mReceived.write(data, 0, length);
                if (Arrays.equals(Arrays.copyOf(data, length), TRIGGER) && isPowered() && mLaidBarcode != null) {
                    mReadable = mLaidBarcode;
                    mLaidBarcode = null;
                }
            }
        }

        @Override
        public int readSerial(int fd, byte[] buffer, int size) {
            synchronized (DeviceControlService.this) {
                if (!mOpenPorts.containsKey(fd)) {
                    return 0;
                }
                int count = Math.min(size, mReadable.length);
                System.arraycopy(mReadable, 0, buffer, 0, count);
                mReadable = Arrays.copyOfRange(mReadable, count, mReadable.length);
                return count;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** Lays a barcode before the head; the next trigger makes it readable. */
    public synchronized void layBarcode(String barcode) {
        mLaidBarcode = barcode.getBytes();
    }

    /** The bytes written to the port since the last call. */
    public synchronized byte[] takeReceived() {
        byte[] received = mReceived.toByteArray();
        mReceived.reset();
        return received;
    }

    public synchronized String node(String path) {
        return mNodes.get(path);
    }

    /** The baud rate a port is open at, or null once every descriptor of it is closed. */
    public synchronized Integer baudrate(String path) {
        return mBaudrates.get(path);
    }

    public synchronized boolean isPowered() {
        return "1".equals(mNodes.get(VBUS)) && "1".equals(mNodes.get(VBAT));
    }
}
