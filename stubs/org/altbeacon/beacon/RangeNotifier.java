package org.altbeacon.beacon;

import java.util.Collection;

/**
 * Stand-in for the beacon library org.altbeacon.beacon, which no registry here serves: only the
 * members this project calls, written from its callers. Hears, once a scan cycle, the beacons seen in each ranged region.
 */
public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
