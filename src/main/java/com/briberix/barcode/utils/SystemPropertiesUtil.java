package com.briberix.barcode.utils;

import java.lang.reflect.Method;

public class SystemPropertiesUtil {

    /**
     * android.os.SystemProperties.get(key, defValue) through reflection; defValue when the
     * property is unset or cannot be read.
     */
    public static String getProperty(String key, String defValue) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }
}
