package com.briberix.devicemanager.barcode;

interface IBarcodeScanInterface {
    void setTerminalMode(int mode);
    void setOutputMode(int mode);
    void write(String cmd);
}
