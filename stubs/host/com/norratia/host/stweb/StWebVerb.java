// Host runner verbs for the ST library's update-service calls, made as a caller of the library makes them
// (the plug-in itself makes none of them):
//   {"stUpdateService":{"deviceId":"ST0001","version":131,"date":1700000000000,"file":"ST20_131.hex","content":"..."}}
//       starts the update-service stand-in (once) and holds that firmware for the device id
//   {"stUpdateService":"down"}       stops the service
//   {"stUpdate":"connect"}           opens the library's StConnection to the attached ST20 and asks its version
//   {"stUpdate":"check"} / {"stUpdate":"download"} / {"stUpdate":2}   check, download, send result 2 (success)
// Each status the library reports is printed, and what the service recorded after a result.
package com.norratia.host.stweb;

import android.os.Environment;

import com.norlera.library.Commands;
import com.norlera.library.Utilities;
import com.norlera.library.infrastructure.communication.ftdi.IUsbConnection;
import com.norlera.library.infrastructure.communication.ftdi.StConnection;
import com.norlera.library.infrastructure.models.CommandMessage;
import com.norlera.library.infrastructure.models.IStMessage;
import com.norlera.library.infrastructure.models.ReportMessage;
import com.norlera.library.infrastructure.models.UpdateProgressMessage;
import com.norratia.host.Host;
import com.norratia.host.HostVerb;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class StWebVerb implements HostVerb, IUsbConnection.MessageListener {

    private static final int ENVIRONMENT = 2;
    private StUpdateService service;
    private StConnection connection;
    private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
    private volatile boolean reported;
    private volatile boolean versioned;

    @Override
    public boolean run(Host host, String verb, Object value) throws Exception {
        switch (verb) {
            case "stUpdateService":
                if ("down".equals(value)) {
                    service.close();
                    break;
                }
                JSONObject o = (JSONObject) value;
                if (service == null) {
                    service = new StUpdateService(ENVIRONMENT);
                }
                service.hold(o.getString("deviceId"), o.getInt("version"), o.getLong("date"), o.getString("file"),
                        o.optString("content", o.getString("file")).getBytes(StandardCharsets.UTF_8));
                break;
            case "stUpdate":
                if ("connect".equals(value)) {
                    connection = new StConnection(host.activity(), this, "HOS247", "1.0", "NA", false, ENVIRONMENT);
                    host.idle(300);
                    connection.sendCommand(Commands.getVersionCommand());
                    host.idle(300);
                    break;
                }
                int results = service.results.size();
                if ("check".equals(value)) {
                    awaitDeviceInfo(host);
                    connection.checkForUpdate();
                } else if ("download".equals(value)) {
                    connection.downloadUpdate();
                } else {
                    connection.sendUpdateResult(((Number) value).intValue());
                }
                awaitFinalStatus(host);
                if ("download".equals(value)) {
                    for (File file : host.activity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles()) {
                        System.out.println("<- in the downloads folder: " + file.getName() + " (" + file.length() + " bytes)");
                    }
                }
                if (service.results.size() > results) {
                    System.out.println("<- update service recorded: " + service.results.get(results));
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /** Idles until the ST20 has sent a report (its device id) and its version, which the check tells the service. */
    private void awaitDeviceInfo(Host host) {
        for (long end = System.currentTimeMillis() + 10000; !(reported && versioned) && System.currentTimeMillis() < end; ) {
            host.idle(20);
        }
    }

    /** Idles until the library reports a status other than CHECKING or DOWNLOAD_IN_PROGRESS. */
    private void awaitFinalStatus(Host host) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            host.idle(20);
            Integer status = statuses.poll();
            if (status != null && status != 4 && status != 9) {
                return;
            }
        }
        System.out.println("<- ST update: no final status");
    }

    @Override
    public void onFirmwareUpgradeStatusChange(int status) {
        System.out.println("<- ST update status: " + Utilities.getUpdateStatusText(status));
        statuses.add(status);
    }

    @Override
    public void onStatusMessageReceived(IStMessage stMessage) {
        System.out.println("<- ST message: " + stMessage);
        reported |= stMessage instanceof ReportMessage;
        versioned |= stMessage instanceof CommandMessage;
    }

    @Override
    public void onConnectionSuccess() {
        System.out.println("<- ST connected");
    }

    @Override
    public void onConnectionFailure() {
        System.out.println("<- ST connection failed");
    }

    @Override
    public void onConnectionClosed(boolean lastCommand) {
    }

    @Override
    public void onReportMessageErrorReceived() {
    }

    @Override
    public void onBootloaderMessageReceived(String message) {
    }

    @Override
    public void onFirmwareUpdateProgress(UpdateProgressMessage updateProgressMessage) {
    }

    @Override
    public void onResendMaximumAttemptExceeded() {
    }

    @Override
    public void onException(Exception exception) {
        System.out.println("<- ST exception: " + exception.getMessage());
    }
}
