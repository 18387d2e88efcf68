package com.briberix.devicemanager;

interface IDeviceControlInterface {
    void writeNode(String path, String value);
    int openSerial(String path, int baudrate);
    void closeSerial(int fd);
    void writeSerial(int fd, in byte[] data, int length);
    int readSerial(int fd, out byte[] buffer, int size);
}
