package org.altbeacon.beacon.service;

import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the beacon library org.altbeacon.beacon, which no registry here serves: only the
 * members this project calls, written from its callers. The rssi samples of one beacon across
 * scan cycles; those older than the expiration drop out of the average.
 */
public class RangedBeacon {
    private static long sampleExpirationMilliseconds = 20000;

    private final Deque<long[]> samples = new ArrayDeque<>();

    public static void setSampleExpirationMilliseconds(long milliseconds) {
        sampleExpirationMilliseconds = milliseconds;
    }

    /** Adds a sample and answers the mean rssi of the samples that have not expired. */
    public double addMeasurement(int rssi) {
        long now = SystemClock.elapsedRealtime();
        samples.addLast(new long[] {now, rssi});
        while (now - samples.peekFirst()[0] > sampleExpirationMilliseconds) {
            samples.removeFirst();
        }
        double sum = 0;
        for (long[] sample : samples) {
            sum += sample[1];
        }
        return sum / samples.size();
    }
}
