/*
 * Converts between strings and bytes using a charset name supplied by the caller. Six
 * underscore-style names map straight to StandardCharsets constants, any other non-empty name goes
 * through the JDK's by-name lookup, and a null or empty name uses the platform default. The two
 * methods mirror each other, so a name used to encode will decode the same way.
 */
package com.belrira.project.uniplugin.bluetooth.slave.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class StringUtils {

    /**
     * 字符串转byte
     */
    public static byte[] stringToByte(String data, String charset){
        // A null input gives a null result with no charset handling.
        if(data == null) return null;
        byte[] written = null;
        if(charset != null && charset.length() > 0){
            switch (charset){
                // The underscore names are not standard charset names ("UTF_8" versus "UTF-8"), so
                // they are mapped explicitly; a standard name such as "UTF-8" still works through
                // the default branch.
                case "US_ASCII":
                    written = data.getBytes(StandardCharsets.US_ASCII);
                    break;
                case "UTF_8":
                    written = data.getBytes(StandardCharsets.UTF_8);
                    break;
                case "UTF_16":
                    // UTF_16 encoding writes a byte-order mark followed by big-endian units, so
                    // "A" becomes 4 bytes, FE FF 00 41.
                    written = data.getBytes(StandardCharsets.UTF_16);
                    break;
                case "UTF_16BE":
                    written = data.getBytes(StandardCharsets.UTF_16BE);
                    break;
                case "UTF_16LE":
                    written = data.getBytes(StandardCharsets.UTF_16LE);
                    break;
                case "ISO_8859_1":
                    written = data.getBytes(StandardCharsets.ISO_8859_1);
                    break;
                default:
                    try {
                        // For an unsupported name the exception is only printed, and the method
                        // returns null, so callers must handle a null result.
                        written = data.getBytes(charset);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }else{
            // The platform default charset is used here, which on Android is UTF-8.
            written = data.getBytes();
        }
        return written;
    }

    /**
     * byte转字符串
     */
    public static String byteToString(byte[] data, String charset){
        if(data == null) return null;
        String string = null;
        if(charset != null && charset.length() > 0){
            switch (charset){
                case "US_ASCII":
                    string = new String(data, StandardCharsets.US_ASCII);
                    break;
                case "UTF_8":
                    string = new String(data, StandardCharsets.UTF_8);
                    break;
                case "UTF_16":
                    // UTF_16 decoding honours a leading byte-order mark and treats input without
                    // one as big-endian, so it reads back what the UTF_16 encode branch writes.
                    string = new String(data, StandardCharsets.UTF_16);
                    break;
                case "UTF_16BE":
                    string = new String(data, StandardCharsets.UTF_16BE);
                    break;
                case "UTF_16LE":
                    string = new String(data, StandardCharsets.UTF_16LE);
                    break;
                case "ISO_8859_1":
                    string = new String(data, StandardCharsets.ISO_8859_1);
                    break;
                default:
                    try {
                        string = new String(data, charset);
                    } catch (UnsupportedEncodingException e) {
                        // As in encoding, an unsupported name leaves the result null.
                        e.printStackTrace();
                    }
                    break;
            }
        }else{
            string = new String(data);
        }
        return string;
    }
}
