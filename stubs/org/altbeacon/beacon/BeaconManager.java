package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.RemoteException;

import org.altbeacon.beacon.service.RangedBeacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the beacon library org.altbeacon.beacon, which no registry here serves: only the
 * members this project calls, written from its callers. The Bluetooth radio is the device: the
 * host (the host example or a test) hands each scan cycle's advertisements to scanCycle, and the
 * manager parses them, averages each beacon's rssi, calls every RangeNotifier once per ranged
 * region with the beacons matching it (empty when none), and tells the MonitorNotifiers of
 * monitored regions whose state changed. bind connects at once.
 */
public class BeaconManager {
    private static BeaconManager instance;

    private final List<BeaconParser> parsers = new CopyOnWriteArrayList<>();
    private final Set<BeaconConsumer> consumers = new LinkedHashSet<>();
    private final Set<RangeNotifier> rangeNotifiers = new LinkedHashSet<>();
    private final Set<MonitorNotifier> monitorNotifiers = new LinkedHashSet<>();
    private final Set<Region> rangedRegions = new LinkedHashSet<>();
    private final Map<Region, Integer> monitoredRegions = new LinkedHashMap<>();
    private final Map<List<Identifier>, RangedBeacon> ranged = new HashMap<>();
    private Boolean backgroundMode;

    /** One manager per application. */
    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    public List<BeaconParser> getBeaconParsers() {
        return parsers;
    }

    public synchronized void bind(BeaconConsumer consumer) {
        consumers.add(consumer);
        consumer.onBeaconServiceConnect();
    }

    /** When the last consumer leaves, ranging and monitoring end. */
    public synchronized void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            rangedRegions.clear();
            monitoredRegions.clear();
        }
    }

    public synchronized boolean isBound(BeaconConsumer consumer) {
        return consumers.contains(consumer);
    }

    /** Whether Bluetooth is on; throws when the device has no Bluetooth adapter. */
    public boolean checkAvailability() throws BleNotAvailableException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new BleNotAvailableException("Bluetooth LE not supported by this device");
        }
        return adapter.isEnabled();
    }

    public synchronized void addRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.add(notifier);
    }

    public synchronized void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.clear();
        rangeNotifiers.add(notifier);
    }

    public synchronized void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifiers.clear();
        monitorNotifiers.add(notifier);
    }

    public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
        rangedRegions.add(region);
    }

    public synchronized void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
    }

    public synchronized void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.remove(region);
        monitoredRegions.put(region, MonitorNotifier.OUTSIDE);
    }

    public synchronized void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.remove(region);
    }

    public synchronized Collection<Region> getMonitoredRegions() {
        return new ArrayList<>(monitoredRegions.keySet());
    }

    public void setBackgroundMode(boolean background) {
        backgroundMode = background;
    }

    public boolean isBackgroundModeUninitialized() {
        return backgroundMode == null;
    }

    /* The scan periods pace the radio, which the host plays here: it sets the pace of scanCycle. */
    public void setForegroundScanPeriod(long period) {
    }

    public void setForegroundBetweenScanPeriod(long period) {
    }

    public void setBackgroundScanPeriod(long period) {
    }

    public void setBackgroundBetweenScanPeriod(long period) {
    }

    public void updateScanPeriods() throws RemoteException {
    }

    /**
     * One scan cycle of the radio: the advertisements seen (bytes as the layouts count them) and
     * their rssi. Nothing is seen while Bluetooth is off or nothing is bound.
     */
    public void scanCycle(byte[][] advertisements, int[] rssi) {
        List<Beacon> beacons = new ArrayList<>();
        for (int i = 0; i < advertisements.length; i++) {
            for (BeaconParser parser : parsers) {
                Beacon beacon = parser.fromScanData(advertisements[i], rssi[i]);
                if (beacon != null) {
                    beacon.setRunningAverageRssi(ranged.computeIfAbsent(beacon.getIdentifiers(), k -> new RangedBeacon())
                            .addMeasurement(rssi[i]));
                    beacons.add(beacon);
                    break;
                }
            }
        }
        Map<Region, List<Beacon>> inRegions = new LinkedHashMap<>();
        Map<Region, Integer> changed = new LinkedHashMap<>();
        List<RangeNotifier> rangeTo;
        List<MonitorNotifier> monitorTo;
        synchronized (this) {
            if (consumers.isEmpty() || !checkAvailability()) {
                return;
            }
            for (Region region : rangedRegions) {
                inRegions.put(region, matching(beacons, region));
            }
            for (Map.Entry<Region, Integer> entry : monitoredRegions.entrySet()) {
                int state = matching(beacons, entry.getKey()).isEmpty() ? MonitorNotifier.OUTSIDE : MonitorNotifier.INSIDE;
                if (state != entry.setValue(state)) {
                    changed.put(entry.getKey(), state);
                }
            }
            rangeTo = new ArrayList<>(rangeNotifiers);
            monitorTo = new ArrayList<>(monitorNotifiers);
        }
        for (Map.Entry<Region, Integer> entry : changed.entrySet()) {
            for (MonitorNotifier notifier : monitorTo) {
                if (entry.getValue() == MonitorNotifier.INSIDE) {
                    notifier.didEnterRegion(entry.getKey());
                } else {
                    notifier.didExitRegion(entry.getKey());
                }
                notifier.didDetermineStateForRegion(entry.getValue(), entry.getKey());
            }
        }
        for (Map.Entry<Region, List<Beacon>> entry : inRegions.entrySet()) {
            for (RangeNotifier notifier : rangeTo) {
                notifier.didRangeBeaconsInRegion(entry.getValue(), entry.getKey());
            }
        }
    }

    private static List<Beacon> matching(List<Beacon> beacons, Region region) {
        List<Beacon> result = new ArrayList<>();
        for (Beacon beacon : beacons) {
            if (region.matchesBeacon(beacon)) {
                result.add(beacon);
            }
        }
        return result;
    }
}
