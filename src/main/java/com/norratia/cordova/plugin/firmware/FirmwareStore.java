/*
 * Singleton that manages the single local firmware file in the "firmware" directory from
 * Util.getDir. It hands the file out for writing and reading, and deletes it. Lookup and deletion
 * errors are logged rather than thrown, except when a downloaded file is requested and missing.
 */
package com.norratia.cordova.plugin.firmware;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.shared.Util;

import java.io.File;

import org.slf4j.Logger;

class FirmwareStore {
  private static final String TAG = "FirmwareStore";
  private static final Logger log = AppLogger.getLogger(TAG);

  private static FirmwareStore mInstance = new FirmwareStore();

  private static final String FW_DIR_NAME = "firmware";
  private static final String FW_FILE_NAME = "firmware.exf";

  static FirmwareStore getFirmwareStore() {
    return mInstance;
  }

  File newFwFile() {
    try {
      File dir = Util.getDir(FW_DIR_NAME);
      File[] files = dir.listFiles();

      // maintain at most 1 file
      if (files != null && files.length > 0) {
        // Reuses the first listed entry, whatever its name, so a download overwrites it rather
        // than adding a second file.
        return files[0];
      } else {
        // With an empty or unlistable directory, any leftover at the fixed path is cleared before
        // that path is returned.
        deleteFwFile();
        return getFwFile();
      }
    } catch (Throwable e) {
      log.error("newFwFile | catch: " + e.getMessage(), e);
      // With a null result, the download fails when it opens its output stream.
      return null;
    }
  }

  File getDownloadedFwFile() {
    File fwFile = getFwFile();
    if (!fwFile.exists()) {
      // Throws rather than returning null, so the install step fails through the updater's catch
      // and its failure handling.
      throw new RuntimeException("getDownloadedFwFile | downloaded firmware file not found");
    }
    return fwFile;
  }

  void deleteFwFile() {
    try {
      File fwFile = getFwFile();
      Util.deleteFile(fwFile);
    } catch (Throwable e) {
      log.error("deleteFwFile | catch | error: " + e.getMessage(), e);
    }
  }

  private File getFwFile() {
    File dir = Util.getDir(FW_DIR_NAME);
    return new File(dir, FW_FILE_NAME);
  }
}
