package com.briberix.barcode.service;

public interface ServiceStatusChangeListener {

    /**
     * Notified when service prepared
     */
    void onServicePrepared();

    /**
     * Notified when service destroyed
     */
    void onServiceDestroy();

}
