/*
 * Picks one of three ELD device drivers, holds the connection parameters and turns driver
 * callbacks into plugin events. Most work that changes state is queued on one HandlerScheduler, so
 * device selection, scan, connect and configure follow each other in the order they were
 * submitted; stopping runs on the Cordova thread pool instead. The helper counts as synced only
 * when a device is selected, a heartbeat arrived within the last 30 seconds and the driver itself
 * reports sync. When a sync is reported, the VIN is normalized and checked against the expected
 * VIN, then either a mismatch event or a synced event is fired, and a synced device gets the
 * stored config. Each new ELD event is filtered, then filled with GPS lock, coordinates, location
 * text, state name and DTC before it is fired.
 */
package com.norratia.cordova.plugin.eld;

import android.location.Location;
import android.text.TextUtils;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.ForegroundService;
import com.norratia.cordova.plugin.GpsHelper;
import com.norratia.cordova.plugin.HOS247CordovaPlugin;
import com.norratia.cordova.plugin.eld.EldDevice.EldConnectionType;
import com.norratia.cordova.plugin.eld.EldDevice.EldDeviceType;
import com.norratia.cordova.plugin.eld.sollaria.SollariaEldDevice;
import com.norratia.cordova.plugin.eld.pt.PtEldDevice;
import com.norratia.cordova.plugin.eld.st.StEldDevice;
import com.norratia.cordova.plugin.events.EldUpdate;
import com.norratia.cordova.plugin.events.EldUpdate.EventCode;
import com.norratia.cordova.plugin.events.EldUpdateEvent;
import com.norratia.cordova.plugin.events.EldUpdateEvent.EldDeviceInfo;
import com.norratia.cordova.plugin.events.EldUpdateEvent.EldTracker;
import com.norratia.cordova.plugin.events.GpsLocationSource;
import com.norratia.cordova.plugin.firmware.FirmwareDetails;
import com.norratia.cordova.plugin.location.LocationCalculator;
import com.norratia.cordova.plugin.shared.HandlerSchedulerManager.HandlerScheduler;
import com.norratia.cordova.plugin.shared.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.slf4j.Logger;

public class EldDeviceHelper {
	private static final String TAG = EldDeviceHelper.class.getSimpleName();
	private static final Logger log = AppLogger.getLogger(TAG);

	/**
	 * Values are in milliseconds; BT_DISCONNECT_TIMEOUT is the delay before connect(true) retries
	 * after a forced disconnect.
	 */
	public static long BT_CONNECT_TIMEOUT = 3 * 1000;
	private static long BT_DISCONNECT_TIMEOUT = 1 * 1000;
	public static long BT_SCAN_PERIOD = 5 * 1000;
	/**
	 * isSynced needs a heartbeat inside this window, e.g. a heartbeat at t=100000 ms keeps it true
	 * until t=130000 ms.
	 */
	private static final long HEARTBEAT_TIMEOUT = 30 * 1000;

	public static long PER_EVENT_UPDATE_INTERVAL = 10;

	/**
	 * Formats in UTC to whole seconds with no zone suffix; the static block sets the zone.
	 */
	public static SimpleDateFormat ELD_UPDATE_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	static {
		ELD_UPDATE_TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Created eagerly at class load, so getEldDeviceHelper never returns null.
	 */
	private static EldDeviceHelper mInstance = new EldDeviceHelper();

	public static EldDeviceHelper getEldDeviceHelper() {
		return mInstance;
	}

	private final HandlerScheduler mScheduler = HOS247CordovaPlugin.newHandlerScheduler(TAG);

	/**
	 * Built from an empty JSON object so a config exists before configure is first called.
	 */
	private volatile EldConfig mEldConfig = EldConfig.fromJSON(new JSONObject());

	private final PtEldDevice mPtEldDevice = PtEldDevice.getPtEldDevice();
	private final StEldDevice mStEldDevice = StEldDevice.getStEldDevice();
	private final SollariaEldDevice mSollariaEldDevice = SollariaEldDevice.getSollariaEldDevice();

	/**
	 * Points at one of the three driver singletons below, or is null before selection and after
	 * clearEldDevice.
	 */
	private volatile EldDevice mEldDevice = null;
	private volatile String mDtc = null;
	/**
	 * -1 means no heartbeat has been seen, which keeps isSynced false.
	 */
	private volatile long mLastHeartbeatTime = -1;

	private volatile EldConnectionType mConnectionType = null;
	private volatile String mDeviceAddress = null;
	private volatile String mExpectedVin = null;
	private volatile String mVinOverride = null;

	private EldDeviceHelper() {
	}

	/**
	 * All three drivers are started whichever one is selected later.
	 */
	public void start(final ForegroundService foregroundService) {
		mScheduler.schedule("start", () -> {
			log.info("start");
			mPtEldDevice.start(foregroundService);
			mStEldDevice.start(foregroundService);
			mSollariaEldDevice.start(foregroundService);
		});
	}

	public void stop() {
		log.info("stop");
		// Stopping runs on the Cordova thread pool rather than the scheduler.
		Util.getCordova().getThreadPool().execute(this::stopEldDevices);
	}

	/**
	 * The config is always stored; it is pushed now only if already synced, otherwise
	 * processSynced pushes it after the next sync.
	 */
	public void configure(EldConfig config) {
		if (config == null) {
			throw new IllegalArgumentException("parameter 'config' is null");
		}
		log.debug("configure | config: " + config.toString());
		mEldConfig = config;
		if (isSynced()) {
			_configure();
		}
	}

	public void connect(final String address, final String deviceTypeString, final String connectionTypeString, final String expectedVIN, final String vinOverride) {
		log.debug("connect | deviceTypeId: " + deviceTypeString + ", connectionType: " + connectionTypeString + ", address: " + address + ", mExpectedVin: " + expectedVIN + ", mVinOverride: " + vinOverride);

		if (address == null) {
			throw new IllegalArgumentException("connect | parameter 'deviceAddress' is null");
		}
		if (deviceTypeString == null) {
			throw new IllegalArgumentException("connect | parameter 'deviceTypeId' is null");
		}
		if (connectionTypeString == null) {
			throw new IllegalArgumentException("connect | parameter 'connectionType' is null");
		}
		if (expectedVIN == null) {
			throw new IllegalArgumentException("connect | parameter 'expectedVin' is null");
		}
		if (vinOverride == null) {
			throw new IllegalArgumentException("connect | parameter 'vinOverride' is null");
		}

		// An unknown type fires a connection-failed event and schedules nothing; an unknown
		// connectionTypeString makes valueOf throw IllegalArgumentException to the caller.
		EldDeviceType deviceType = EldDeviceType.fromId(deviceTypeString);
		if (deviceType == null) {
			log.error("connect | unknown deviceTypeId: " + deviceTypeString);
			processConnectionFailed();
			return;
		}

		// The device is chosen on the scheduler, after any scan queued before, so the scheduled
		// connect sees it.
		mScheduler.schedule("connect | setEldDevice", () -> setEldDevice(deviceType));
		// These fields are written on the calling thread before the connect task is queued, and
		// the scheduled connect reads them.
		mConnectionType = EldConnectionType.valueOf(connectionTypeString);
		mDeviceAddress = address;
		// Stored trimmed and lowercase; isVinMismatch compares ignoring case and normalizeVin
		// uppercases the override.
		mExpectedVin = expectedVIN.trim().toLowerCase();
		mVinOverride = vinOverride.trim().toLowerCase();

		connect(false);
	}

	public void disconnect() {
		mScheduler.schedule("disconnect", () -> {
			if (mEldDevice != null) {
				mEldDevice.disconnect();
			}
		});
	}

	public boolean isSynced() {
		// The device is read once into a local so the null check and isEldSynced use the same
		// reference.
		EldDevice device = this.mEldDevice;
		boolean isSynced = (device != null && mLastHeartbeatTime >= System.currentTimeMillis() - HEARTBEAT_TIMEOUT && device.isEldSynced());
		log.debug("isSynced | is synced: " + isSynced);
		return isSynced;
	}

	/**
	 * Starts or stops scanning for devices of deviceType on
	 * the scheduler thread and returns immediately.
	 *
	 * Must call with startScan=false to stop scanning.
	 */
	public void scan(final EldDeviceType deviceType, final boolean startScan) {
		mScheduler.schedule("scan", () -> {
			// Switching to another type disconnects and drops the current device first.
			setEldDevice(deviceType);
			if (startScan) {
				mEldDevice.startScan();
			} else {
				mEldDevice.cancelScan();
			}
		});
	}

	public void processConnected() {
		Util.fireEvent(EldUpdateEvent.eldConnected());
	}

	public void processDisconnected() {
		EldDeviceInfo deviceInfo = getDeviceInfo();
		// On a mismatch, processSynced has already disconnected and fired ELD_VIN_MISMATCH, so no
		// disconnect event is added.
		if (isVinMismatch(deviceInfo)) {
			// no ELD_DISCONNECTED event when the VIN does not match the expected one
		} else {
			Util.fireEvent(EldUpdateEvent.eldDisconnected());
		}
	}

	public void processConnectionFailed() {
		Util.fireEvent(EldUpdateEvent.eldConnectionFailed());
	}

	/**
	 * Records a heartbeat and fires ELD_SYNCED, or ELD_VIN_MISMATCH when the VIN
	 * does not match the expected one.
	 */
	public void processSynced() {
		try {
			// The heartbeat is set first so the isSynced check inside the queued _configure sees a
			// fresh time.
			mLastHeartbeatTime = System.currentTimeMillis();

			EldDeviceInfo deviceInfo = getDeviceInfo();
			// Null means no device is selected or the driver has no sync data yet.
			if (deviceInfo == null) {
				log.error("processSynced | unable to fire ELD_SYNCED event because device or deviceInfo is null, empty or not synced", new RuntimeException());

				EldDevice device = this.mEldDevice;
				if (device != null) {
					device.disconnect();
				}

				return;
			}

			if (isVinMismatch(deviceInfo)) {
				EldDevice device = this.mEldDevice;
				// The device is disconnected before the mismatch event is fired.
				if (device != null) {
					device.disconnect();
				}
				Util.fireEvent(EldUpdateEvent.eldVinMismatch(deviceInfo));
				log.debug("processSynced | firing ELD_VIN_MISMATCH event");
				return;
			}

			log.debug("processSynced | firing ELD_SYNCED event");
			Util.fireEvent(EldUpdateEvent.eldSynced(deviceInfo));

			_configure();
		} catch (Throwable t) {
			log.error("processSynced", t);
		}
	}

	public void processScanCompleted(List<EldTracker> trackerList) {
		Util.fireEvent(EldUpdateEvent.scanCompleted(trackerList));
	}

	/**
	 * Fires a new ELD event on the scheduler thread, skipping unknown events
	 * and periodic events that are not live.
	 */
	public void processNewEldEvent(final EldUpdate eldUpdate) {
		mScheduler.schedule("processNewEldEvent", () -> {
			boolean isUnknown = eldUpdate.eventCode == EventCode.UNKNOWN;
			// Live periodic events are kept; recorded ones are dropped along with UNKNOWN codes.
			boolean omitPeriodicEvent = eldUpdate.eventCode == EventCode.PERIODIC && !eldUpdate.isLiveEvent;

			if (!isUnknown && !omitPeriodicEvent) {
				modifyEldUpdate(eldUpdate);
				Util.fireEvent(EldUpdateEvent.newEldEvent(eldUpdate));
			}
		});
	}

	/**
	 * Fires an event with updated device info.
	 */
	public void processDeviceInfoUpdate(final EldDeviceInfo deviceInfo) {
		Util.fireEvent(EldUpdateEvent.eldDeviceInfoUpdate(deviceInfo));
	}

	public void processHeartbeat() {
		log.trace("processHeartbeat | time: " + new Date());
		mLastHeartbeatTime = System.currentTimeMillis();
	}

	public void upgradeFirmware(FirmwareDetails fwDetails, File fwFile) {
		log.debug("upgradeFirmware | fwDetails + " + fwDetails + ", fwFile: " + (fwFile == null ? "null" : fwFile.getName()));
		// Throws RuntimeException unless isSynced is true.
		assertIsSynced();
		mEldDevice.upgradeFirmware(fwDetails, fwFile);
	}

	public void cancelFirmwareUpgrade() {
		log.debug("cancelFirmwareUpgrade");
		if (mEldDevice != null) {
			mEldDevice.cancelFirmwareUpgrade();
		}
	}

	public void setDTC(final String dtc) {
		mDtc = dtc;
	}

	private void assertIsSynced() {
		if (!isSynced()) {
			throw new RuntimeException("ELD device is not connected or synced");
		}
	}

	/**
	 * Sends the ELD configuration to the device on the scheduler thread.
	 */
	private void _configure() {
		mScheduler.schedule("_configure", () -> {
			// Sync is checked again when the task runs, because it may have changed after the task
			// was queued.
			if (mEldConfig == null) {
				log.error("_configure | mEldConfig is nil");
				return;
			}

			log.debug("_configure | config: " + mEldConfig.toString());
			if (isSynced()) {
				log.debug("_configure | device is synced, attempting to apply settings to device | config: " + mEldConfig.toString());
				mEldDevice.configure(mEldConfig);
			} else {
				log.error("_configure | device is not synced");
			}
		});
	}

	/**
	 * Connect to device on the scheduler thread.
	 */
	private void connect(final boolean isReconnect) {
		mScheduler.schedule("connect", () -> {
			try {
				// Not connected: fire connecting and connect. Connected on a first attempt:
				// disconnect, then retry once after BT_DISCONNECT_TIMEOUT. Connected on the retry:
				// only log, so it does not loop.
				if (!mEldDevice.isEldConnected()) {
					log.debug("connect | connecting to new device | type: " + mEldDevice.getDeviceType() + ", address: " + mDeviceAddress);
					processConnecting();
					mEldDevice.connect(mConnectionType, mDeviceAddress);
				} else if (!isReconnect) {
					log.debug("connect | disconnecting from existing device");
					disconnect();
					mScheduler.schedule("connect | reconnect", () -> {
						// The retry passes true, so a device still reported as connected ends the
						// attempt.
						connect(true);
					}, BT_DISCONNECT_TIMEOUT);
				} else {
					log.debug("connect | device reporting as already connected during reconnect attempt");
				}
			} catch (Throwable t) {
				// Any exception, including a null mEldDevice, becomes a connection-failed event.
				log.error("connect | catch", t);
				processConnectionFailed();
			}
		});
	}

	private EldDeviceInfo getDeviceInfo() {
		EldDeviceInfo deviceInfo = mEldDevice == null ? null : mEldDevice.getDeviceInfo();
		if (deviceInfo != null && deviceInfo.hasSyncData()) {
			// A non-empty override wins over the device VIN, e.g. an override of "
			// 1abcd23ef4gh56789 " is stored as "1abcd23ef4gh56789" and becomes
			// "1ABCD23EF4GH56789", which is valid.
			String vin = TextUtils.isEmpty(mVinOverride) ? deviceInfo.vin : mVinOverride;
			vin = normalizeVin(vin);
			boolean isVinValid = isValidVin(vin);
			return deviceInfo.withVIN(vin, isVinValid);
		}
		return null;
	}

	private boolean isVinMismatch(EldDeviceInfo deviceInfo) {
		// No mismatch is reported when the VIN is invalid or no expected VIN was given, so only a
		// well-formed, differing VIN blocks the sync.
		return deviceInfo != null
				&& deviceInfo.isVinValid
				&& !TextUtils.isEmpty(mExpectedVin)
				&& !Util.isEqualTrimmedIgnoreCase(deviceInfo.vin, mExpectedVin);
	}

	/**
	 * Close connected ELD device and dereference.
	 */
	private void clearEldDevice() {
		try {
			if (mEldDevice != null) {
				// The device is disconnected before the reference is dropped; if disconnect
				// throws, the reference stays set.
				log.debug("clearEldDevice | type: " + mEldDevice.getDeviceType());
				mEldDevice.disconnect();
				mEldDevice = null;
			}
		} catch (Throwable t) {
			log.error("clearEldDevice | catch", t);
		}
	}

	private void stopEldDevices() {
		try {
			mPtEldDevice.stop();
			mStEldDevice.stop();
			mSollariaEldDevice.stop();
		} catch (Throwable t) {
			log.error("stopEldDevices | catch", t);
		}
	}

	private void processConnecting() {
		Util.fireEvent(EldUpdateEvent.eldConnecting());
	}

	private void setEldDevice(EldDeviceType deviceType) {
		log.debug("setEldDevice | deviceType: " + deviceType);
		// Asking again for the current type keeps the existing device and its connection.
		if (mEldDevice == null || mEldDevice.getDeviceType() != deviceType) {
			clearEldDevice();
			switch (deviceType) {
				case PT:
					mEldDevice = mPtEldDevice;
					break;
				case ST:
					mEldDevice = mStEldDevice;
					break;
				case IX:
					mEldDevice = mSollariaEldDevice;
					break;
				default:
					throw new IllegalArgumentException("Unknown device type: " + deviceType);
			}
		}
	}

	/**
	 * Fills in GPS lock, coordinates, calculated location, state name and DTC
	 * on an ELD event before it is fired.
	 */
	private void modifyEldUpdate(final EldUpdate elEventUpdate) {
		if (elEventUpdate.eventCode == null) {
			log.error("modifyEldUpdate | eldUpdate.eventCode is null, ignoring event.", new RuntimeException());
			return;
		}

		// live events fall back to the phone's last known location
		if (elEventUpdate.isLiveEvent) {
			// Live events use the phone's last fix when the device has no lock or its coordinates
			// fail areGpsCoordsValid; with no phone fix, the event is marked unlocked.
			if (shouldUseMobileGpsCoords(elEventUpdate)) {
				final Location lastLocation = GpsHelper.getGpsHelper().getLastLocation();
				if (lastLocation == null) {
					elEventUpdate.setGpsLocked(false);
				} else {
					elEventUpdate.setGpsSource(GpsLocationSource.M);
					elEventUpdate.setGpsLocked(true);
					elEventUpdate.setLat(lastLocation.getLatitude());
					elEventUpdate.setLon(lastLocation.getLongitude());
				}
			}
		} else {
			// Recorded events keep their own coordinates; lock is inferred only when coordinates
			// are valid, at least 3 satellites are seen and DOP is at most 10, e.g. 4 satellites
			// with DOP 2.5 locks, while 2 satellites does not.
			if (!elEventUpdate.isGpsLocked) {
				// infer GPS lock from valid coords, satellite count and DOP
				if (areGpsCoordsValid(elEventUpdate)) {
					if (elEventUpdate.satCount != null && elEventUpdate.satCount.intValue() >= 3) {
						if (elEventUpdate.dop != null && elEventUpdate.dop.doubleValue() <= 10) {
							elEventUpdate.setGpsLocked(true);
						}
					}
				}
			}
		}

		// Runs for any locked event, including one whose coordinates came from the phone.
		if (elEventUpdate.isGpsLocked) {
			LocationCalculator locCalculator = LocationCalculator.getLocationCalculator();
			final String state = locCalculator.getStateNameForCoords(elEventUpdate.getCoords());
			final String location = locCalculator.getGeoLocationText(state, elEventUpdate.getCoords());
			elEventUpdate.setCalculatedLocation(location);
			elEventUpdate.setStateName(state);
		}

		// Attaches the last value passed to setDTC, which may be null.
		elEventUpdate.setDTC(mDtc);
	}

	private boolean shouldUseMobileGpsCoords(final EldUpdate eldUpdate) {
		return !eldUpdate.isGpsLocked || !areGpsCoordsValid(eldUpdate);
	}

	private boolean areGpsCoordsValid(final EldUpdate eldUpdate) {
		// Latitude must be above 1 and longitude non-zero, e.g. lat 0.5 or lon 0.0 counts as
		// invalid.
		if (!(eldUpdate.lat.doubleValue() > 1)) {
			return false;
		}
		if (eldUpdate.lon.doubleValue() == 0) {
			return false;
		}
		return true;
	}

	private boolean isValidVin(String vin) {
		// Exactly 17 characters from digits and uppercase letters other than I, O and Q;
		// normalizeVin runs first, so lowercase input still passes.
		return vin != null && vin.matches("^[A-HJ-NPR-Z0-9]{17}$");
	}

	private String normalizeVin(String vin) {
		// Null becomes an empty string, which then fails isValidVin.
		vin = vin == null ? "" : vin;
		vin = vin.trim();
		vin = vin.toUpperCase();
		return vin;
	}

}
