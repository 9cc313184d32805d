package com.pelrevex.plugin.espblufi.utils;

public class ByteTool {

    /**
     * Bytes from pairs of hex digits: "0aFF" gives {0x0A, 0xFF}. Returns null when the text is not
     * an even number of hex digits.
     */
    public static byte[] Hex2Bytes(String hexStr) {
        // The pattern check keeps parseInt from throwing on a pair like "zz".
        if (hexStr == null || hexStr.length() % 2 != 0 || !hexStr.matches("[0-9a-fA-F]*")) {
            return null;
        }
        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexStr.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Upper-case hex text, two digits a byte: {0x0A, 0xFF} gives "0AFF".
     */
    public static String Bytes2Hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints a negative byte as its unsigned value, so -1 gives "FF" with no sign.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
