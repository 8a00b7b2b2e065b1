package org.altbeacon.beacon;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Stand-in for the beacon library org.altbeacon.beacon, which no registry here serves: only the
 * members this project calls, written from its callers. One identifier of a beacon, kept as its
 * bytes: 16 bytes print as a UUID ("fe913213-b311-..."), 2 bytes as a decimal ("4660"), any other
 * length as hex ("0x0a1b2c").
 */
public class Identifier {
    private static final Pattern UUID = Pattern.compile("[0-9a-fA-F]{8}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{12}");
    private static final Pattern HEX = Pattern.compile("0x([0-9a-fA-F]{2})+");
    private static final Pattern DECIMAL = Pattern.compile("[0-9]{1,5}");

    private final byte[] bytes;

    private Identifier(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Identifier fromBytes(byte[] bytes) {
        return new Identifier(bytes.clone());
    }

    /** Parses a UUID, a decimal from 0 to 65535, or "0x" and hex digits. */
    public static Identifier parse(String text) {
        String s = text.trim();
        if (UUID.matcher(s).matches()) {
            return new Identifier(hexBytes(s.replace("-", "")));
        }
        if (HEX.matcher(s).matches()) {
            return new Identifier(hexBytes(s.substring(2)));
        }
        if (DECIMAL.matcher(s).matches() && Integer.parseInt(s) <= 0xffff) {
            int value = Integer.parseInt(s);
            return new Identifier(new byte[] {(byte) (value >> 8), (byte) value});
        }
        throw new IllegalArgumentException("Unable to parse identifier: " + text);
    }

    private static byte[] hexBytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    /** The value of a two-byte identifier. */
    public int toInt() {
        if (bytes.length != 2) {
            throw new UnsupportedOperationException("Only two-byte identifiers can be read as an int");
        }
        return ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
    }

    public String toHexString() {
        StringBuilder hex = new StringBuilder("0x");
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Override
    public String toString() {
        if (bytes.length == 2) {
            return Integer.toString(toInt());
        }
        String hex = toHexString().substring(2);
        if (bytes.length == 16) {
            return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                    + hex.substring(16, 20) + "-" + hex.substring(20);
        }
        return "0x" + hex;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier && Arrays.equals(bytes, ((Identifier) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
