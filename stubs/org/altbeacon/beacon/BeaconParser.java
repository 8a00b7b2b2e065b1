package org.altbeacon.beacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the beacon library org.altbeacon.beacon, which no registry here serves: only the
 * members this project calls, written from its callers. Turns an advertisement's bytes into a
 * Beacon by a layout of comma-separated terms, each a type, a byte range (offsets counted from the
 * first byte given: a manufacturer frame from its company ID on) and, for patterns, the bytes in
 * hex: "m:2-3=0215" or "s:0-1=feaa" must match, "i:4-19" is an identifier, "p:24-24" the signed
 * tx power, "d:25-25" a data field (not read, and may lie past the frame's end).
 */
public class BeaconParser {
    private static final Pattern TERM = Pattern.compile("([msipd]):(\\d+)-(\\d+)(?:=([0-9a-fA-F]+))?");

    private final List<int[]> matches = new ArrayList<>();
    private final List<byte[]> patterns = new ArrayList<>();
    private final List<int[]> identifiers = new ArrayList<>();
    private int[] power;
    private int length;

    public BeaconParser setBeaconLayout(String layout) {
        for (String term : layout.split(",")) {
            Matcher m = TERM.matcher(term.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("Cannot parse beacon layout term: " + term);
            }
            int[] range = {Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
            switch (m.group(1)) {
                case "m":
                case "s":
                    byte[] pattern = hex(m.group(4) == null ? "" : m.group(4));
                    if (pattern.length != range[1] - range[0] + 1) {
                        throw new IllegalArgumentException("Pattern does not fill its range: " + term);
                    }
                    matches.add(range);
                    patterns.add(pattern);
                    break;
                case "i":
                    identifiers.add(range);
                    break;
                case "p":
                    power = range;
                    break;
                default:
                    continue;
            }
            length = Math.max(length, range[1] + 1);
        }
        return this;
    }

    private static byte[] hex(String digits) {
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The beacon the bytes carry, or null when they do not fit this layout. */
    public Beacon fromScanData(byte[] scanData, int rssi) {
        if (scanData.length < length) {
            return null;
        }
        for (int i = 0; i < matches.size(); i++) {
            int[] range = matches.get(i);
            if (!Arrays.equals(patterns.get(i), Arrays.copyOfRange(scanData, range[0], range[1] + 1))) {
                return null;
            }
        }
        List<Identifier> ids = new ArrayList<>();
        for (int[] range : identifiers) {
            ids.add(Identifier.fromBytes(Arrays.copyOfRange(scanData, range[0], range[1] + 1)));
        }
        int txPower = power == null ? 0 : scanData[power[0]];
        return new Beacon(ids, txPower, rssi);
    }
}
