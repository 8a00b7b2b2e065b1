package org.altbeacon.beacon.distance;

/**
 * Stand-in for the beacon library org.altbeacon.beacon, which no registry here serves: only the
 * members this project calls, written from its callers. A beacon's distance in meters from its
 * calibrated tx power and its (averaged) rssi; negative when unknown.
 */
public interface DistanceCalculator {
    double calculateDistance(int txPower, double rssi);
}
