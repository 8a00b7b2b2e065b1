/*
 * Runs Android beacon scanning through the AltBeacon BeaconManager under one UUID. Each ranged
 * beacon becomes an MPactTag, which is matched against tag records supplied by the server. The
 * closest in-range tag is reported to the server at a throttled interval and handed to the client
 * notifier. Server configuration arrives through callbacks such as updateConfig, setServerTags and
 * setScanPeriod, which re-key the tag records and restart ranging or monitoring. Scanning needs
 * the BeaconManager to be bound first: a startScanning call made before that only sets
 * scanRequested, and onBeaconServiceConnect later runs reset. The tag record maps built in
 * setServerTags are shared with buildTag, queueReport, startMonitoring and the two static parsers.
 */
package com.zebra.mpact.mpactclient;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.zebra.mpact.mpactclient.CategoryManager.CategoryTracker;
import com.zebra.mpact.mpactclient.JSON.JsonTag;
import com.zebra.mpact.mpactclient.JSON.SiteTag;
import com.zebra.mpact.mpactclient.ServerConnection.ConnectionCallback;
import com.zebra.mpact.mpactclient.ServerConnection.ScanReporter;
import com.zebra.mpact.mpactclient.ServerConnection.ServerClient;
import com.zebra.mpact.mpactclient.ServerConnection.SiteTagListener;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RangedBeacon;

/**
 * BeaconManager drives this class through onBeaconServiceConnect, didDetermineStateForRegion and
 * didRangeBeaconsInRegion. Server-side events come in through the ConnectionCallback and
 * SiteTagListener methods.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MPactService extends Service implements ConnectionCallback, SiteTagListener, BeaconConsumer, MonitorNotifier, RangeNotifier
{
	private final static String APP_NAME = "MPact";
	/**
	 * Every Region is built from this value, including the "MPact-<uuid>" whole-UUID region ID.
	 * Change it through updateConfig while scanning, so that the old regions are stopped first.
	 */
	private String beaconUuid = "fe913213-b311-4a42-8c16-47faeac938db";
	private ServerClient serverClient = new ServerClient(this);
	private ScanReporter scanReporter = new ScanReporter(this);
	private MPactBeaconType beaconType = MPactBeaconType.MPact;
	/**
	 * Set by a ranging cycle that finds an in-range closest tag, and cleared when stopRanging
	 * succeeds.
	 */
	private MPactTag closestTag;
	private String userName = "User";
	private String userAlias = "User";
	/**
	 * One timestamp serves two throttles: the five-minute worker pause on empty cycles and the
	 * reportIntervalMs gate on tag status reports. Either one resets it for the other.
	 */
	private long lastReportTime = 0;
	private CategoryTracker categoryTracker = new CategoryTracker();
	
	MPactLogger logger = MPactLogger.getInstance();
	
	/**
	 * setProximityRange snaps every assignment to one of 0.5, 4.0 or 99999.0. The start value 4.0
	 * is the Near level.
	 */
	private double proximityRange = 4.0;

	private BeaconManager beaconManager;
	/**
	 * Set true in startScanning only after ranging has been started, and cleared in pauseScanning.
	 * setScanPeriod and updateConfig act differently depending on it.
	 */
	boolean scanning = false;
	/**
	 * Minimum milliseconds between tag status reports. updateConfig overwrites it without any
	 * check.
	 */
	private long reportIntervalMs = 3500;
	/**
	 * The four periods are in milliseconds. setScanPeriod addresses them as indices 1 to 4, in
	 * declaration order, and applyScanPeriods copies them into the BeaconManager.
	 */
	private long foregroundScanPeriod = 800;
	private long foregroundBetweenScanPeriod = 200;
	private long backgroundScanPeriod = 1000;
	private long backgroundBetweenScanPeriod = 30000;

	/**
	 * Stays null until setServerTags gets a non-null array, and reset sets it back to null. Keys
	 * must equal the tag IDs that buildTag produces, or no beacon will match.
	 */
	private Map tagRecordsById;
	private Map pendingTagRecords; //Tags not interacted with for more than eight hours, keyed by tag ID
	/**
	 * Holds maps with the keys "taName" and "tsBL". It stays null until the first queued report
	 * and goes back to null when drained.
	 */
	private Set pendingReports; //Battery reports sent along with the next tag status report

	protected MPactClientNotifier clientNotifier = null;
	private RangeListener rangeListener = null;

	final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	private final IBinder binder = new BeaconBinder(this);
	private int bindCount = 0;
	/**
	 * Remembers a startScanning call made while unbound, so that onBeaconServiceConnect can run
	 * reset once the manager is connected.
	 */
	private boolean scanRequested = false;

	/**
	 * Build the outgoing tag protocol object
	 *
	 * @param beacon The beacon for which the tag will be constructed
	 *
	 * @return The tag object
	 */
	private MPactTag buildTag(Beacon beacon)
	{
		MPactTag outgoingTag = new MPactTag();

		outgoingTag.setRssi(beacon.getRssi());
		// iBeacon IDs are four hex digits of major plus four of minor. For example, major 0x1a2b
		// and minor 0x03ff give "1a2b03ff". No battery level is carried, so it is -1.
		if (beaconType == MPactBeaconType.iBeacon) {
			String tag1 = String.format("%04x", beacon.getId2().toInt());
			String tag2 = String.format("%04x", beacon.getId3().toInt());
			outgoingTag.setTagID(tag1 + tag2);
			outgoingTag.setBatteryLife(-1);
		}
		else {
			// Other types use the tag ID an MPactBeacon carries. Otherwise the ID is the major
			// plus the high byte of the minor, and the low byte is the battery level. For example,
			// major 0x1a2b and minor 0x0357 give "1a2b03" with battery 0x57 = 87.
			if (beacon instanceof MPactBeacon) {
				MPactBeacon mpactBeacon = (MPactBeacon) beacon;
				outgoingTag.setTagID(mpactBeacon.getTagId());
			}
			if (outgoingTag.getTagID() == null) {
				String tag1 = String.format("%04x", beacon.getId2().toInt());
				String tag2 = String.format("%02x", beacon.getId3().toInt() >> 8);
				outgoingTag.setTagID(tag1 + tag2);
			}
			outgoingTag.setBatteryLife(beacon.getId3().toInt() & 0x00ff);
		}
		if (outgoingTag.getBatteryLife() > 100) {
			// Values above 100% are not a battery level
			outgoingTag.setBatteryLife(-1);
		}

		// Decide if we have an identifier for this tag
		outgoingTag.setManufacturingID(null);

		// A miss leaves the manufacturing ID null and no categories or proximity set.
		// didRangeBeaconsInRegion then skips the beacon as not in the server db.
		if (tagRecordsById != null) {
			JsonTag tagRecord = (JsonTag) tagRecordsById.get(outgoingTag.getTagID());
			if (tagRecord != null) {
				outgoingTag.setManufacturingID(tagRecord.name);
				outgoingTag.setCategories(categoryTracker.getCategories(tagRecord));
				double customProximity;
				// A per-tag proximity applies only when both fields are present and the override
				// is exactly "true". Code 1 gives 0.5, code 3 gives 99999.0, and any other number
				// gives 4.0. Integer.parseInt throws on a non-numeric proximity. Without an
				// override, the tag gets the global range as it stands at build time.
				if (tagRecord.proximity == null || tagRecord.proximityOverride == null) {
					customProximity = proximityRange;
				} else {
					if (tagRecord.proximityOverride.equals("true")) {
						switch (Integer.parseInt(tagRecord.proximity)) {
							case 1: // Immediate
								customProximity = 0.5;
								break;
							case 3: // far
								customProximity = 99999.0;
								break;
							default:
								customProximity = 4.0;
								break;
						}
						logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug,
								"override proximity for tag " + tagRecord.name + " :" + customProximity);
					} else {
						customProximity = proximityRange;
					}
				}
				outgoingTag.setProximity(customProximity);

			}
		}

		return outgoingTag;
	}

	/**
	 * Queue a battery report for a pending tag that was seen in range.
	 */
	private void queueReport(MPactTag tag)
	{
		// Only levels 0 to 100 are queued, so the iBeacon value -1 is never sent. Removing the
		// record means each pending tag is reported at most once per setServerTags load.
		if (pendingTagRecords != null) {
			if (tag.getBatteryLife() >= 0 && tag.getBatteryLife() <= 100) {
				JsonTag tagRecord = (JsonTag) pendingTagRecords.get(tag.getTagID());
				if (tagRecord != null && tagRecord.name != null) {
					Map<String, String> neighbor = new HashMap<>();
					neighbor.put("taName", tagRecord.name);
					neighbor.put("tsBL", Integer.toString(tag.getBatteryLife()));
					if (pendingReports == null) {
						pendingReports = new HashSet<>();
					}
					pendingReports.add(neighbor);
					pendingTagRecords.remove(tag.getTagID());
				}
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	final void enterBackground()
	{
		// Nothing is done while unbound, because stopping ranging and monitoring goes through the
		// bound manager. regionState is cleared so that empty ranging cycles count as outside a
		// region.
		if (beaconManager.isBound(this)) {
			stopRanging();
			stopMonitoring();
			categoryTracker.stop();
			regionState = 0;
			beaconManager.setBackgroundMode(true);
		}
	}

	private void startRanging()
	{
		// A null major and minor make the region match any beacon with this UUID. Scan periods are
		// applied before starting so that current values take effect. Exceptions are only printed,
		// so a failed start is not reported back, and startScanning still sets scanning.
		String scanId = APP_NAME + "-" + beaconUuid;
		logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "Start ranging for UUID: " + scanId);
		try {
			Region region = new Region(scanId, Identifier.parse(beaconUuid), null, null);
			beaconManager.setRangeNotifier(this);
			applyScanPeriods();
			beaconManager.startRangingBeaconsInRegion(region);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void stopRanging()
	{
		String scanId = APP_NAME + "-" + beaconUuid;
		logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "Stop ranging for UUID: " + scanId);
		try {
			// The region is rebuilt with the same unique ID and identifiers used in startRanging.
			// closestTag is cleared only when the stop call does not throw.
			Region region = new Region(scanId, Identifier.parse(beaconUuid), null, null);
			beaconManager.stopRangingBeaconsInRegion(region);
			closestTag = null;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void startMonitoring()
	{
		// The whole-UUID region is started first. If it throws, the method returns before any
		// per-tag region is added.
		String scanId = APP_NAME + "-" + beaconUuid;
		logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "Start monitoring " + scanId);
		try {
			Region region = new Region(scanId, Identifier.parse(beaconUuid), null, null);
			beaconManager.setMonitorNotifier(this);
			applyScanPeriods();
			beaconManager.startMonitoringBeaconsInRegion(region);
		} catch (RemoteException e) {
			e.printStackTrace();
			return;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return;
		}
		if (tagRecordsById == null) {
			return;
		}
		// Per-tag regions apply only to records with monitorMode, major and minor set. Mode "1"
		// monitors by major, with the major's hex string appended to the ID. Mode "2" also appends
		// the minor and restricts to it. Any other mode is skipped. A failure on one tag region
		// does not stop the rest.
		for (Object o : tagRecordsById.values()) {
			JsonTag tagRecord = (JsonTag) o;
			if (tagRecord.monitorMode != null && tagRecord.major != null && tagRecord.minor != null) {
				Identifier majorId = Identifier.parse(tagRecord.major);
				Identifier minorId = Identifier.parse(tagRecord.minor);
				if (majorId.toInt() == 0 && minorId.toInt() == 0) {
					// Do not monitor for tags with a zero major and minor
					continue;
				}
				String monitorId = scanId + "-" + majorId.toHexString(); // The region's unique ID
				Identifier monitorMinor = null;
				if (tagRecord.monitorMode.equals("1")) {
					// Only monitor by major
				} else if (tagRecord.monitorMode.equals("2")) {
					// Monitor by major and minor
					monitorId = monitorId + "-" + minorId.toHexString();
					monitorMinor = minorId;
				} else {
					continue;
				}
				Region region = new Region(monitorId, Identifier.parse(beaconUuid), majorId, monitorMinor);
				logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "Start monitoring " + region.getUniqueId());

				try {
					beaconManager.startMonitoringBeaconsInRegion(region);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void stopMonitoring()
	{
		// Every currently monitored region is stopped, per-tag ones included, whatever UUID they
		// were built with. Only RemoteException is caught here.
		for (Region region : beaconManager.getMonitoredRegions()) {
			logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "Stop monitoring " + region.getUniqueId());
			try {
				beaconManager.stopMonitoringBeaconsInRegion(region);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The set is handed over and the field is nulled, so the next queueReport starts a fresh set.
	 * An empty set returns null, so the caller skips sending neighbor status.
	 */
	private Set drainPendingReports()
	{
		Set outstandingReports;
		if (pendingReports == null || pendingReports.size() == 0) {
			outstandingReports = null;
		} else {
			outstandingReports = pendingReports;
			pendingReports = null;
		}
		return outstandingReports;
	}
	
	@Override
	public void flushReports()
	{
		scanReporter.flush();
	}

	/**
	 * Any value is snapped to a level. 99999 and above gives Far. From 4.0 up to 99999 gives Near,
	 * for example 10.0 becomes 4.0. Anything lower, negatives included, gives Immediate at 0.5.
	 * The notifier fires only when the snapped value differs.
	 */
	public void setProximityRange(double range)
	{
		double effectiveValue;
		MPactProximity newProximity;
		if (range >= 99999.0) {
			effectiveValue = 99999.0;
			newProximity = MPactProximity.Far;
		} else if (range >= 4.0) {
			effectiveValue = 4.0;
			newProximity = MPactProximity.Near;
		} else {
			effectiveValue = 0.5;
			newProximity = MPactProximity.Immediate;
		}
		if (proximityRange != effectiveValue) {
			proximityRange = effectiveValue;
			if (clientNotifier != null) {
				clientNotifier.didChangeProximityRange(newProximity);
			}
		}
	}

	public void setForegroundScanPeriod(long scanPeriod)
	{
		// The first call stores the value without pushing it. Only when it changed while scanning
		// does index 0 follow: that index is rejected, but update=true still pushes all four
		// periods to the manager.
		if (setScanPeriod(1, scanPeriod, false)) {
			setScanPeriod(0, 0, true);
		}
	}

	public void setBeaconType(MPactBeaconType type)
	{
		if (type != beaconType) {
			beaconType = type;
			if (clientNotifier != null){
				clientNotifier.didChangeBeaconType(type);
			}
		}
	}
	
	/**
	 * The category tracker shares the same notifier, including a null one.
	 */
	public void setClientNotifier(MPactClientNotifier client)
	{
		clientNotifier = client;
		categoryTracker.setClientNotifier(clientNotifier);
	}
	
	/**
	 * Each level maps to the exact value that setProximityRange snaps to, so a round trip keeps it
	 * unchanged.
	 */
	public void setProximity(MPactProximity proximity)
	{
		switch(proximity) {
		case Immediate:
			setProximityRange(0.5);
			break;
		case Near:
			setProximityRange(4.0);
			break;
		case Far:
			setProximityRange(99999.0);
			break;
		default:
			break;
		}
	}
	
	public void applyServerInfo(MPactServerInfo serverInfo)
	{
		serverClient.setServerInfo(serverInfo);
	}
	
	public void setRangeListener(RangeListener listener)
	{
		rangeListener = listener;
	}
	
	@Override
	public void sendMessage(String msg)
	{
		scanReporter.report(msg);
	}

	@Override
	public void updateConfig(String scanRegion, MPactBeaconType beaconType, double scanProximity, long reportInterval)
	{
		logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "MPactConfigChange uuid=" + scanRegion + " beaconType=" + beaconType);

		// The beacon type is handled before the UUID because BatterySave and SecureCast replace
		// the requested UUID. That happens only when the type actually changes. scanRegion must be
		// non-null for the comparison below.
		if (beaconType != getBeaconType()) {
			logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "Changing beaconType to " + beaconType);
			setBeaconType(beaconType);
			if (beaconType == MPactBeaconType.BatterySave || beaconType == MPactBeaconType.SecureCast)
			{
				// This is the same value as the initial beaconUuid field.
				scanRegion = "fe913213-b311-4a42-8c16-47faeac938db";
			}
		}
		if (!scanRegion.equalsIgnoreCase(getBeaconUuid())) {
			logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "Changing UUID to " + scanRegion);
			// While scanning, ranging and monitoring are stopped under the old UUID first, because
			// their regions are built from it. Otherwise the next start ranges the new UUID.
			if (scanning) {
				enterBackground();
				setBeaconUuid(scanRegion);
				// Need to start ranging and monitoring again:
				this.restartRanging();
			} else {
				setBeaconUuid(scanRegion);
			}
		}
		// The raw value is compared against the snapped range. For example, 10.0 against 4.0 still
		// calls the setter, but no notification follows because it snaps to 4.0 again.
		if (scanProximity != getProximityRange()) {
			setProximityRange(scanProximity);
		}
		reportIntervalMs = reportInterval;
	}

	@Override
	public void setServerTags(SiteTag[] siteTags)
	{
		// A null array keeps the previous maps but still restarts monitoring below. Entries
		// without a tag or a name are skipped.
		if (siteTags != null) {
			// Tag records keyed by the tag ID they show up with in beacons
			tagRecordsById = new HashMap<>();
			// Tags whose last interaction is more than eight hours ago
			pendingTagRecords = new HashMap<>();
			for (SiteTag siteTag : siteTags) {
				JsonTag tagRecord = siteTag.tag;
				if (tagRecord == null || tagRecord.name == null)
					continue;
				// Major and minor are decimal strings here. A non-numeric value throws
				// NumberFormatException.
				int major = 0;
				int minor = 0;
				if (tagRecord.major != null) {
					major = Integer.parseInt(tagRecord.major);
				}
				if (tagRecord.minor != null) {
					minor = Integer.parseInt(tagRecord.minor);
				}
				// Without major and minor, derive them from the tag name
				if (major == 0 && minor == 0 && tagRecord.name != null && tagRecord.name.length() > 5) {
					// The last six name characters are read as hex: four for the major, two for
					// the minor's high byte. A name ending "1a2b03" gives major 6699 and minor
					// 768, or 1023 (0x03ff) for iBeacon. Both are written back as decimal strings
					// for startMonitoring.
					int idLength = tagRecord.name.length();
					major = Integer.parseInt(tagRecord.name.substring(idLength - 6, idLength - 2), 16);
					tagRecord.major = Integer.toString(major);
					minor = Integer.parseInt(tagRecord.name.substring(idLength - 2), 16) << 8;
					if (beaconType == MPactBeaconType.iBeacon) {
						// A full-length iBeacon minor has its last byte set to 255
						minor += 255;
					}
					tagRecord.minor = Integer.toString(minor);
				}
				String tagLookupKey;
				// The key mirrors buildTag. iBeacon uses eight hex digits ("1a2b03ff"), and other
				// types use the major plus the minor's high byte ("1a2b03"). BatterySave,
				// SecureCast or a zero major and minor key by the name, with "ff" appended for
				// iBeacon.
				if (beaconType != MPactBeaconType.BatterySave && beaconType != MPactBeaconType.SecureCast && (major != 0 || minor != 0)) {
					if (beaconType == MPactBeaconType.iBeacon) {
						String tag1 = String.format("%04x", major);
						String tag2 = String.format("%04x", minor);
						tagLookupKey = tag1 + tag2;
					} else {
						String tag1 = String.format("%04x", major);
						String tag2 = String.format("%02x", minor >> 8);
						tagLookupKey = tag1 + tag2;
					}
				}
				else {
					tagLookupKey = tagRecord.name;
					if (beaconType == MPactBeaconType.iBeacon) {
						tagLookupKey = tagLookupKey + "ff";
					}
				}
				logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "tag " + tagRecord.name + " will show up in beacons as " + tagLookupKey);
				// Index by tag ID
				tagRecordsById.put(tagLookupKey, tagRecord);
				// The default is 28,800,001, one millisecond past eight hours, so a record without
				// an interaction time counts as pending. lastInteractionTime is parsed as epoch
				// milliseconds, the same units as Date.getTime.
				long lastInteractionElapsedMs = 28800001;
				if (tagRecord.lastInteractionTime != null) {
					long lastInteractionTime = Long.parseLong(tagRecord.lastInteractionTime);
					long currentTime = new Date().getTime();
					lastInteractionElapsedMs = currentTime - lastInteractionTime;
				}
				if (lastInteractionElapsedMs > 28800000) // Longer than 8 hours ago
					pendingTagRecords.put(tagLookupKey, tagRecord);
			}
			// Both parsers receive this same map reference.
			EddystoneParser.setTagRecords(tagRecordsById);
			MPactAltBeaconParser.setTagRecords(tagRecordsById);
		}
		// Records are stored even when BLE is unavailable. Only the monitoring restart is skipped.
		if (!checkBleAvailable()) {
			logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelWarning, "MPactSiteTagsFromServer: BLE is not enabled.");
			return;
		}
		stopMonitoring();
		startMonitoring();
	}
	
	@Override
	public void applyServerList(String[] serverList)
	{
		serverClient.lookupSites(serverList);
	}

	// Returns true if a period changed while scanning
	@Override
	public boolean setScanPeriod(int scanType, long period, boolean update)
	{
		boolean result = true;

		logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "MPactScanPeriodsChange index=" + scanType + " scanPeriod=" + period + " update=" + update);
		// Only indices 1 to 4 and non-negative periods are accepted, and an unchanged value also
		// counts as failure. The public setters rely on index 0 being rejected while update still
		// runs.
		if (scanType <= 0 || scanType >= 5) {
			result = false;
		}
		else if (period < 0) {
			result = false;
		}
		else {
			switch (scanType) {
			case 1:
				if (foregroundScanPeriod != period) {
					foregroundScanPeriod = period;
				} else result = false;
				break;
			case 2:
				if (foregroundBetweenScanPeriod != period) {
					foregroundBetweenScanPeriod = period;
				} else result = false;
				break;
			case 3:
				if (backgroundScanPeriod != period) {
					backgroundScanPeriod = period;
				} else result = false;
				break;
			case 4:
				if (backgroundBetweenScanPeriod != period) {
					backgroundBetweenScanPeriod = period;
				} else result = false;
				break;
			}
		}
		if (update) {
			try {
				applyScanPeriods();
				// This pushes the periods to a scan already in progress. Any exception makes the
				// result false.
				beaconManager.updateScanPeriods();
			} catch (RemoteException e) {
				e.printStackTrace();
				result = false;
			} catch (RuntimeException e) {
				e.printStackTrace();
				result = false;
			}
		}
		// The result is true only when the change was made, any requested update succeeded, and
		// scanning is on.
		if (!result || !scanning) {
			result = false;
		}
		return result;
	}

	@Override
	public void refreshServer()
	{
		serverClient.resetTaskManager();
	}

	public void setForegroundBetweenScanPeriod(long scanPeriod)
	{
		if (setScanPeriod(2, scanPeriod, false)) {
			setScanPeriod(0, 0, true);
		}
	}

	public void setBeaconUuid(String beaconUuid)
	{
		// A null on either side counts as a change. The comparison ignores case, so an upper-case
		// copy of the current UUID changes nothing. Ranging is not restarted here.
		if (beaconUuid == null || this.beaconUuid == null || !beaconUuid.equalsIgnoreCase(this.beaconUuid)) {
			this.beaconUuid = beaconUuid;
			if (clientNotifier != null) {
				clientNotifier.didChangeIBeaconUUID(this.beaconUuid);
			}
		}
	}
	
	@Override
	public void setSiteTags(SiteTag[] tags)
	{
		categoryTracker.setSiteTags(tags);
	}

	public void setBackgroundScanPeriod(long scanPeriod)
	{
		if (setScanPeriod(3, scanPeriod, false)) {
			setScanPeriod(0, 0, true);
		}
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public boolean checkBleAvailable()
	{
		boolean result = false;
		// Returns false when the manager is not created yet or checkAvailability throws.
		if (beaconManager != null) {
			try {
				result = beaconManager.checkAvailability();
			} catch (BleNotAvailableException e) {
				e.getLocalizedMessage();
			} catch (RuntimeException e) {
				e.getLocalizedMessage();
			}
		}
		return result;
	}

	public void applyScanPeriods()
	{
		if (beaconManager != null) {
			// startRanging and startMonitoring call this before starting, and setScanPeriod
			// follows it with updateScanPeriods.
			logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelDebug, "setBeaconManagerScanPeriods " + foregroundScanPeriod + " " + foregroundBetweenScanPeriod + " " + backgroundScanPeriod + " " + backgroundBetweenScanPeriod);
			beaconManager.setForegroundScanPeriod(foregroundScanPeriod);
			beaconManager.setForegroundBetweenScanPeriod(foregroundBetweenScanPeriod);
			beaconManager.setBackgroundScanPeriod(backgroundScanPeriod);
			beaconManager.setBackgroundBetweenScanPeriod(backgroundBetweenScanPeriod);
		}
	}

	public void setBackgroundBetweenScanPeriod(long scanPeriod)
	{
		if (setScanPeriod(4, scanPeriod, false)) {
			setScanPeriod(0, 0, true);
		}
	}

	public void setUserAlias(String userAlias)
	{
		this.userAlias = userAlias;
	}

	/**
	 * Holds the last state reported for any monitored region, per-tag ones included.
	 * enterBackground and reset set it to 0.
	 */
	private int regionState;
	/**
	 * reset sets this to the current time, which gives empty ranging cycles 60 seconds before
	 * background mode can return.
	 */
	private long lastDetermineTime;
	
	@Override
	public void didDetermineStateForRegion(int state, Region region)
	{
		String scanId = APP_NAME + "-" + beaconUuid;
		// The one-argument notification fires only for the whole-UUID region. The three-argument
		// one fires for every region, with a null major or minor where the region leaves it unset.
		if (clientNotifier != null) {
			if (scanId.equals(region.getUniqueId())) {
				clientNotifier.didDetermineState(state);
			}
		}
		if (clientNotifier != null) {
			Integer major = null;
			Identifier majorIden = region.getId2();
			if (majorIden != null) {
				major = majorIden.toInt();
			}
			Integer minor = null;
			Identifier minorIden = region.getId3();
			if (minorIden != null) {
				minor = minorIden.toInt();
			}
			clientNotifier.didDetermineState(state, major, minor);
		}
		// Moving into state 1 switches the manager to foreground mode and its faster scan periods.
		if (state != regionState) {
			if (state == 1) {
				beaconManager.setBackgroundMode(false);
			}
		}
		lastDetermineTime = new Date().getTime();
		regionState = state;
	}

	@Override
	public void didEnterRegion(Region region)
	{
	}

	@Override
	public void didExitRegion(Region region)
	{
	}

	/**
	 * Called with the beacons ranged in the given region.
	 * @param iBeacons
	 * @param region
	 */
	@Override
	public void didRangeBeaconsInRegion(Collection iBeacons, Region region)
	{
		// On an empty cycle the server worker is paused at most every five minutes. Background
		// mode is entered only if the last state was 0 and no state callback came within 60
		// seconds.
		if (iBeacons.isEmpty()) {
			logger.log(MPactLogZone.MPactLogZoneWinner, MPactLogLevel.MPactLogLevelDebug, "No beacons detected");
			long currentTime = new Date().getTime();
			if (currentTime - lastReportTime > 300000) { // 5 minutes in ms
				serverClient.pauseWorker();
				lastReportTime = currentTime;
			}
			if (regionState == 0) {
				if (currentTime - lastDetermineTime > 60000) {
					beaconManager.setBackgroundMode(true);
				}
			}
			categoryTracker.endRangingCycle();
		} else {
			if (rangeListener != null) {
				rangeListener.onBeaconsRanged(iBeacons);
			}
			double closestDistance = 1000000;
			Beacon closestBeacon = null;
			MPactTag tempTag = null;
			// Every beacon is recorded in the scan reporter before the distance filter. Negative
			// distances are skipped. With records loaded, unknown tags and tags beyond their own
			// proximity are skipped, and in-range ones feed the category tracker and the battery
			// queue. Without records, every beacon with a non-negative distance is a candidate.
			for (Object iBeacon1 : iBeacons) {
				Beacon iBeacon = (Beacon) iBeacon1;
				MPactTag outgoingTag = buildTag(iBeacon);
				scanReporter.recordTag(outgoingTag.getTagID());
				if (iBeacon.getDistance() < 0) {
					continue;
				}
				if (tagRecordsById != null) {
					if (outgoingTag.getManufacturingID() == null) {
						logger.log(MPactLogZone.MPactLogZoneWinner, MPactLogLevel.MPactLogLevelDebug, "Closest beacon " + outgoingTag.getTagID() + " is not in MPact Server db");
						continue;
					} else if (iBeacon.getDistance() > outgoingTag.getProximity()) {
						logger.log(MPactLogZone.MPactLogZoneWinner, MPactLogLevel.MPactLogLevelDebug, "Closest beacon " + outgoingTag.getTagID() + " with distance " + iBeacon.getDistance() + " is not in proximity range: " + outgoingTag.getProximity());
						continue;
					} else {
						// The tag is in range
						if (tagRecordsById != null) {
							JsonTag joinedTag = (JsonTag)tagRecordsById.get(outgoingTag.getTagID());
							categoryTracker.addTagInRange(joinedTag);
						}
						// Queue its battery level if the tag is pending
						queueReport(outgoingTag);
					}
				}
				// The strictly smallest distance wins, so on a tie the first beacon seen is kept.
				if (closestBeacon == null || iBeacon.getDistance() < closestBeacon.getDistance()) {
					closestDistance = iBeacon.getDistance();
					closestBeacon = iBeacon;
					tempTag = outgoingTag;
				}
			}
			categoryTracker.endRangingCycle();
			// The global range is checked again here. For example, a tag overridden to 99999 at
			// distance 10 passes its own filter and is counted for categories and battery, but it
			// is rejected as closest when the global range is 4.0.
			if (closestBeacon != null && (closestBeacon.getDistance() < 0 || closestBeacon.getDistance() > proximityRange)) {
				String beaconInfo = tempTag.getTagID() + " " + closestDistance + " " + closestBeacon.getId1() + " " + closestBeacon.getId2().toHexString() + " " + closestBeacon.getId3().toHexString() + " " + closestBeacon.getRssi() + " " + closestBeacon.getTxPower() + "\n";

				logger.log(MPactLogZone.MPactLogZoneWinner, MPactLogLevel.MPactLogLevelDebug, "Closest beacon out of range: " + beaconInfo);
				closestBeacon = null;
			}
			if (closestBeacon != null) {
				String beaconInfo = tempTag.getTagID() + " " + closestDistance + " " + closestBeacon.getId1() + " " + closestBeacon.getId2().toHexString() + " " + closestBeacon.getId3().toHexString() + " " + closestBeacon.getRssi() + " " + closestBeacon.getTxPower() + "\n";

				logger.log(MPactLogZone.MPactLogZoneWinner, MPactLogLevel.MPactLogLevelDebug, "Closest beacon: " + beaconInfo);

				closestTag = tempTag;

				long currentTime = new Date().getTime();
				// With a 3500 ms interval, a last report at 10,000 and now at 13,000, the gap of
				// 3000 sends nothing. The notifier still gets the tag. A null manufacturing ID
				// only reaches this point when no records are loaded, and then the worker is
				// paused instead. Pending battery reports go out only inside this gate.
				if ((currentTime - lastReportTime) > reportIntervalMs) {
					if (tempTag.getManufacturingID() != null) {
						serverClient.queueTagStatus(tempTag.getManufacturingID(), tempTag.getBatteryLife(), getUserName(), getUserAlias(), scanReporter.getReport());
						lastReportTime = currentTime;
					}
					else {
						serverClient.pauseWorker();
						lastReportTime = currentTime;
					}
					Set neighborSet = drainPendingReports();
					if (neighborSet != null) {
						serverClient.queueNeighborStatus(neighborSet, getUserName());
					}
				}
				// The notifier gets the closest tag on every qualifying cycle, whatever the report
				// throttle decides.
				if ((clientNotifier != null)) {
					clientNotifier.didDetermineClosestTag(tempTag);
				}
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void reset()
	{
		// Tag records are dropped from the service and from both parsers. A login is requested,
		// foreground mode is forced, and lastDetermineTime is set to now before scanning starts.
		tagRecordsById = null;
		EddystoneParser.setTagRecords(null);
		MPactAltBeaconParser.setTagRecords(null);
		pendingTagRecords = null;
		pendingReports = null;
		serverClient.requestLogin();
		regionState = 0;
		beaconManager.setBackgroundMode(false);
		lastDetermineTime = new Date().getTime();
		startScanning();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void shutdown()
	{
		// Scanning is paused first, then the reporter and server client are stopped.
		pauseScanning();
		scanReporter.stop();
		serverClient.stop();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void startScanning()
	{
		// Deferred while unbound. If BLE is unavailable, it returns without setting scanning.
		if (!beaconManager.isBound(this)) {
			scanRequested = true;
			return;
		}
		if (!checkBleAvailable()) {
			logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelWarning, "startScanning: BLE is not enabled.");
			return;
		}
		restartRanging();
		scanning = true;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void restartRanging()
	{
		// This is the counterpart of enterBackground: ranging, then monitoring, then the category
		// tracker.
		startRanging();
		startMonitoring();
		categoryTracker.start();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void pauseScanning()
	{
		// Clearing scanRequested stops a later service connection from restarting scanning.
		scanRequested = false;
		scanning = false;
		enterBackground();
	}

	public String getBeaconUuid()
	{
		return beaconUuid;
	}

	public MPactBeaconType getBeaconType()
	{
		return beaconType;
	}

	public MPactTag getClosestTag()
	{
		return closestTag;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getUserAlias()
	{
		return userAlias;
	}

	public double getProximityRange()
	{
		return proximityRange;
	}

	@Override
	public void onBeaconServiceConnect()
	{
		// The distance calculator is set on the static Beacon class, so it applies to every
		// distance computed in the process.
		if (beaconManager.isBackgroundModeUninitialized()) {
			beaconManager.setBackgroundMode(false);
		}

		Beacon.setDistanceCalculator(new MPactDistanceCalculator());

		if (scanRequested) {
			reset();
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelInfo, "binding");
		bindCount++;
		return (binder);
	}

	@Override
	public void onCreate()
	{
		logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelInfo, "MPactService is starting up " + this);
		RangedBeacon.setSampleExpirationMilliseconds(5000);
		// Scan periods are applied before binding. The parser list is cleared so that only the
		// three listed parsers decode beacons.
		beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
		applyScanPeriods();
		// Reset beacon parsers:
		List<BeaconParser> parsers = beaconManager.getBeaconParsers();
		parsers.clear();
		parsers.add(new IBeaconParser());
		parsers.add(new MPactAltBeaconParser());
		parsers.add(new EddystoneParser());
		try {
			// bind leads to onBeaconServiceConnect. If it throws, the Bluetooth receiver is not
			// registered either.
			beaconManager.bind(this);
			registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy()
	{
		logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelInfo, "onDestroy called.");
		try {
			// The unbind comes before unregistering the receiver. If it throws, the receiver stays
			// registered.
			beaconManager.unbind(this);
			unregisterReceiver(bluetoothStateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		logger.log(MPactLogZone.MPactLogZoneGeneral, MPactLogLevel.MPactLogLevelInfo, "unbinding");
		bindCount--;
		// Returning false means onRebind will not be called for later binds.
		return false;
	}

	/**
	 * The receiver is registered in onCreate for adapter state changes.
	 */
	private final BroadcastReceiver bluetoothStateReceiver = new BluetoothStateReceiver(this);

	public long getForegroundScanPeriod() {
		return foregroundScanPeriod;
	}

	public long getForegroundBetweenScanPeriod() {
		return foregroundBetweenScanPeriod;
	}

	public long getBackgroundScanPeriod() {
		return backgroundScanPeriod;
	}

	public long getBackgroundBetweenScanPeriod() {
		return backgroundBetweenScanPeriod;
	}
}
