/*
 * Runs a firmware update in two phases: an optional download over the URL into the store's file,
 * then a hand-off of that file to the ELD device helper for installation. installFirmwareUpdate
 * runs both phases in sequence. The public callbacks report install progress, success or failure;
 * they fire UI events through Util.fireEvent, and success and failure delete the local file. Three
 * volatile static flags are shared: a cancel request polled between download chunks, a download
 * guard, and an install flag that tells cancelFirmwareUpdate whether to forward the cancel to the
 * device.
 */
package com.norratia.cordova.plugin.firmware;

import android.text.TextUtils;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.eld.EldDeviceHelper;
import com.norratia.cordova.plugin.events.EldUpdateEvent;
import com.norratia.cordova.plugin.shared.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.slf4j.Logger;

public class FirmwareUpdater {
  private static final String TAG = "FirmwareUpdater";
  private static final Logger log = AppLogger.getLogger(TAG);

  /**
   * Each read takes at most 10 KiB, so progress events, sent every ten reads, are at most about
   * 100 KiB apart.
   */
  private static final int DOWNLOAD_CHUNK = 10 * 1024;
  private static volatile boolean isDownloadInProgress = false;
  private static volatile boolean isUpgradeInProgress = false;
  /**
   * Cleared at the start of each install and set by cancelFirmwareUpdate; only the download loop
   * polls it.
   */
  private static volatile boolean shouldCancelFirmwareUpdate = false;

  public static synchronized void installFirmwareUpdate(FirmwareDetails fwDetails) {
    // Resetting here keeps a cancel from an earlier attempt from aborting this one.
    shouldCancelFirmwareUpdate = false;
    try {
      // With a null or empty URL the download phase is skipped and installation proceeds without a
      // local file.
      if (!TextUtils.isEmpty(fwDetails.getFwUrl())) {
        Util.fireEvent(EldUpdateEvent.fwInstallStatus(EldUpdateEvent.FwUpdateStep.DOWNLOADING, "Starting"));
        boolean isDownloaded = downloadFirmware(fwDetails);
        // False means the user cancelled mid-download; other failures throw and land in the catch
        // below.
        if (!isDownloaded) {
          return;
        }
      }

      Util.fireEvent(EldUpdateEvent.fwInstallStatus(EldUpdateEvent.FwUpdateStep.INSTALLING, "Starting"));
      updateFirmware(fwDetails);
    } catch (Throwable e) {
      log.error("installFirmwareUpdate | catch | error: " + e.getMessage(), e);
      // Fires the failure event and deletes any partial file, for both download and install
      // errors.
      onFirmwareUpdateFailed("installFirmwareUpdate | catch | error: " + e.getMessage(), e);
    }
  }

  public static void cancelFirmwareUpdate() {
    // The flag is set first so a running download stops at its next chunk; the failure event fires
    // even if nothing is running.
    shouldCancelFirmwareUpdate = true;
    log.warn("cancelFirmwareUpdate | firmware upgrade canceled by user");
    Util.fireEvent(EldUpdateEvent.fwInstallFailed());
    // Only an install already handed to the device needs cancelling there; helper errors are
    // logged and swallowed.
    if (isUpgradeInProgress) {
      try {
        EldDeviceHelper.getEldDeviceHelper().cancelFirmwareUpgrade();
      } catch (Throwable e) {
        log.error("cancelFirmwareUpdate | catch | error: " + e.getMessage(), e);
      }
    }
  }

  /**
   * Streams the URL into the store's file, returning true when complete and false when cancelled;
   * any other error is rethrown as a RuntimeException.
   */
  private static boolean downloadFirmware(FirmwareDetails fwDetails) {
    log.debug("downloadUpdate | fwDetails: " + fwDetails.toString());

    boolean retVal = false;

    if (isDownloadInProgress) {
      // Thrown before the try, so the finally block does not clear the flag owned by the running
      // download.
      throw new IllegalStateException("downloadFirmware | firmware download in progress");
    }

    BufferedInputStream bis = null;
    FileOutputStream fos = null;
    try {
      isDownloadInProgress = true;

      File file = FirmwareStore.getFirmwareStore().newFwFile();

      bis = new BufferedInputStream(new URL(fwDetails.getFwUrl()).openStream());
      // FileOutputStream truncates an existing file, so a reused file is fully replaced.
      fos = new FileOutputStream(file);

      byte[] data = new byte[DOWNLOAD_CHUNK];
      int chunksRead = 0;
      int bytesRead = 0;
      while (true) {
        int bytes = bis.read(data, 0, DOWNLOAD_CHUNK);
        if (bytes == -1) {
          break;
        }

        // Checked after a read but before the write, so the cancelled chunk is dropped; the
        // finally block still closes both streams.
        if (shouldCancelFirmwareUpdate) {
          log.warn("downloadFirmware | firmware upgrade canceled by user");
          return retVal;
        }

        chunksRead++;
        bytesRead += bytes;
        fos.write(data, 0, bytes);

        // With full 10 KiB reads, events fire after chunks 10, 20, 30, that is every 102400 bytes.
        if (chunksRead % 10 == 0) {
          Util.fireEvent(EldUpdateEvent.fwInstallStatus(EldUpdateEvent.FwUpdateStep.DOWNLOADING, bytesRead + " bytes"));
          log.debug("downloadFirmware | bytes read: " + bytesRead);
        }
      }

      // The final total is always reported, since the modulo check misses it unless the count is a
      // multiple of ten.
      Util.fireEvent(EldUpdateEvent.fwInstallStatus(EldUpdateEvent.FwUpdateStep.DOWNLOADING, bytesRead + " bytes"));
      log.debug("downloadFirmware | bytes read: " + bytesRead);
      log.info("downloadFirmware | firmware download complete | size: " + (bytesRead / 1024.0) + "kb, local file: " + file.getName() + ", url: " + fwDetails.getFwUrl());

      retVal = true;
    } catch (Throwable e) {
      // Wrapping lets installFirmwareUpdate report the failure after the finally cleanup runs.
      throw new RuntimeException("downloadFirmware | catch | error: " + e.getMessage(), e);
    } finally {
      // Cleared on every exit, including cancel, so a later install can download again.
      isDownloadInProgress = false;
      if (bis != null) {
        try {
          bis.close();
        } catch (Throwable e) {
          log.debug("downloadFirmware | error closing input stream");
        }
      }

      if (fos != null) {
        try {
          fos.close();
        } catch (Throwable e) {
          log.debug("downloadFirmware | error closing output stream");
        }
      }
    }

    return retVal;
  }

  public static boolean isUpgradeInProgress() {
    return isUpgradeInProgress;
  }

  /**
   * The install flag is set before the file is resolved and is cleared only by the success or
   * failure callbacks; until then a cancel is forwarded to the device.
   */
  private static synchronized void updateFirmware(FirmwareDetails fwDetails) {
    log.debug("updateFirmware");

    if (isDownloadInProgress) {
      throw new IllegalStateException("updateFirmware | firmware download in progress");
    }

    isUpgradeInProgress = true;
    // A missing downloaded file throws here, and the caller's catch turns this into a failure
    // report.
    File fwFile = TextUtils.isEmpty(fwDetails.getFwUrl()) ? null : FirmwareStore.getFirmwareStore().getDownloadedFwFile();
    EldDeviceHelper.getEldDeviceHelper().upgradeFirmware(fwDetails, fwFile);
  }

  public static void onFirmwareUpgradeProgress(Integer percent) {
    log.debug("onFirmwareUpgradeProgress | Percent complete: " + percent);
    // For example, 42 is sent as "42%".
    Util.fireEvent(EldUpdateEvent.fwInstallStatus(EldUpdateEvent.FwUpdateStep.INSTALLING, percent + "%"));
  }

  public static void onFirmwareUpdateSuccess() {
    log.debug("onFirmwareUpdateSuccess");
    // Cleared before the event fires, so a listener querying isUpgradeInProgress already sees
    // false.
    isUpgradeInProgress = false;
    Util.fireEvent(EldUpdateEvent.fwInstallSuccess());
    FirmwareStore.getFirmwareStore().deleteFwFile();
  }

  public static void onFirmwareUpdateFailed(String message, Throwable e) {
    isUpgradeInProgress = false;
    // When e is null, only the message is logged.
    if (e == null) {
      log.error(message);
    } else {
      log.error(message, e);
    }
    Util.fireEvent(EldUpdateEvent.fwInstallFailed());
    FirmwareStore.getFirmwareStore().deleteFwFile();
  }

  public static void onFirmwareDownloadStarted(String extra) {
    // Lets another component report download status with its own text.
    Util.fireEvent(EldUpdateEvent.fwInstallStatus(EldUpdateEvent.FwUpdateStep.DOWNLOADING, extra));
  }
}
