package io.flutter.plugins.nfcmanager;

/** Bytes as upper-case hex text and back, as the pen's commands are written. */
public final class HexDump {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexDump() {}

    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(toHexString(b));
        }
        return hex.toString();
    }

    public static String toHexString(byte b) {
        return new String(new char[] {DIGITS[(b >> 4) & 0xF], DIGITS[b & 0xF]});
    }

    /** "00A4" gives {0x00, (byte) 0xA4}; either letter case. */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
