/*
 * Static conversions between byte arrays and uppercase hex text, plus a narrowing of an int to a
 * byte.
 */
package com.belrira.project.uniplugin.bluetooth.slave.utils;

/**
 * Bytes to and from hex strings, two digits a byte.
 */
public class ByteUtils {

    /**
     * byte数组转十六进制字符串
     */
    public static String hexToStr(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // The mask gives 0 to 255, so byte -1 prints as FF; %02X pads 1 to 01.
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * 十六进制字符串转byte数组
     */
    public static byte[] hexStrToByteArray(String hex) {
        // The length is halved and floored, so an odd last digit is ignored: ABC gives a single
        // byte, 0xAB.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // A pair that is not hex makes parseInt throw NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * int转byte，取低8位
     */
    public static byte intToByte(int value) {
        // Only the low eight bits are kept: 300 gives 44, and 255 gives -1.
        return (byte) value;
    }
}
