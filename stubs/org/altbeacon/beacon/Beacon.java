package org.altbeacon.beacon;

import org.altbeacon.beacon.distance.DistanceCalculator;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the beacon library org.altbeacon.beacon, which no registry here serves: only the
 * members this project calls, written from its callers. A beacon seen in a scan: its identifiers,
 * calibrated tx power and rssi. Its distance comes from the DistanceCalculator set, over the rssi
 * averaged across the recent samples (RangedBeacon).
 */
public class Beacon {
    /** Until one is set: free-space path loss, the tx power being the rssi at one meter. */
    private static DistanceCalculator distanceCalculator = new DistanceCalculator() {
        @Override
        public double calculateDistance(int txPower, double rssi) {
            return rssi == 0 ? -1.0 : Math.pow(10.0, (txPower - rssi) / 20.0);
        }
    };

    protected List<Identifier> identifiers;
    protected int txPower;
    protected int rssi;
    protected Double runningAverageRssi;

    protected Beacon(List<Identifier> identifiers, int txPower, int rssi) {
        this.identifiers = new ArrayList<>(identifiers);
        this.txPower = txPower;
        this.rssi = rssi;
    }

    protected Beacon(Beacon beacon) {
        this(beacon.identifiers, beacon.txPower, beacon.rssi);
    }

    public static void setDistanceCalculator(DistanceCalculator calculator) {
        distanceCalculator = calculator;
    }

    public List<Identifier> getIdentifiers() {
        return identifiers;
    }

    public Identifier getId1() {
        return identifiers.get(0);
    }

    public Identifier getId2() {
        return identifiers.get(1);
    }

    public Identifier getId3() {
        return identifiers.get(2);
    }

    public int getTxPower() {
        return txPower;
    }

    public int getRssi() {
        return rssi;
    }

    void setRunningAverageRssi(double rssi) {
        runningAverageRssi = rssi;
    }

    public double getDistance() {
        return distanceCalculator.calculateDistance(txPower, runningAverageRssi != null ? runningAverageRssi : rssi);
    }

    @Override
    public String toString() {
        return identifiers + " tx " + txPower + " rssi " + rssi;
    }
}
