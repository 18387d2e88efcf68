package com.briberix.barcode.utils;

public class StringUtils {

    /**
     * Each byte of the string as two uppercase hex digits, no separator: "AB" gives "4142".
     */
    public static String str2HexStr(String str) {
        StringBuilder sb = new StringBuilder();
        for (byte b : str.getBytes()) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
