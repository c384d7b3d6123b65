/*
 * Builds and posts the app's foreground-service notification and shows alert dialogs with the
 * default notification sound. One shared instance reads and changes a single static settings
 * object, so every call sees the last values written. createOrUpdateForegroundServiceNotification
 * overwrites the non-null fields, then rebuilds and posts the notification under the same id, so
 * the system replaces the one already shown. makeForegroundServiceNotification makes sure the
 * channel exists on API 26+ before building. showAlertNotification hands the dialog to the UI
 * thread and plays the sound at once on the calling thread.
 */
package com.norratia.cordova.plugin.shared;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.HOS247CordovaPlugin;

import org.slf4j.Logger;

public class NotificationHelper {

    private static final String TAG = NotificationHelper.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);

    private static final int FOREGROUND_SERVICE_CHANNEL_IMPORTANCE = NotificationManager.IMPORTANCE_LOW;
    private static final String FOREGROUND_SERVICE_CHANNEL_NAME = "HOS247 Service";
    private static final String FOREGROUND_SERVICE_CHANNEL_ID = "hos.ForegroundService";

    /**
     * Defaults are filled in by the static block below; later updates change these fields in
     * place, so they persist for the life of the process.
     */
    private static final NotificationSettings sForegroundServiceNotificationSettings = new NotificationSettings();
    static {
        // This id is the notification id for notify and cancel, and also the PendingIntent request
        // code in makeNotification.
        sForegroundServiceNotificationSettings.id = -574543954;
        sForegroundServiceNotificationSettings.title = "ELD";
        sForegroundServiceNotificationSettings.text = "Top HOS Tracking and Reporting Tool";
        sForegroundServiceNotificationSettings.icon = "ic_launcher";
        // Six hex digits with no alpha; setNotificationColor parses it in base 16 and adds an
        // opaque alpha byte.
        sForegroundServiceNotificationSettings.color = "F14F4D";
        sForegroundServiceNotificationSettings.isOngoing = true;
        sForegroundServiceNotificationSettings.useBigTextStyle = false;
        sForegroundServiceNotificationSettings.openAppOnClick = true;
        sForegroundServiceNotificationSettings.priority = NotificationCompat.PRIORITY_MAX;
    }

    public static class NotificationSettings {
        public int id;
        public String title;
        public String text;
        public String icon;
        public String color;

        boolean openAppOnClick;

        boolean isOngoing;

        boolean useBigTextStyle;

        /**
         * Must be non-null when a notification is built, because makeNotification unboxes it for
         * setPriority.
         */
        Integer priority;

        NotificationSettings() {}

        /**
         * Copies field by field, so a new field must also be added here or copies will drop it.
         */
        public NotificationSettings(NotificationSettings other) {
            id            = other.id;
            title         = other.title;
            text          = other.text;
            icon          = other.icon;
            color         = other.color;
            isOngoing     = other.isOngoing;
            useBigTextStyle = other.useBigTextStyle;
            openAppOnClick  = other.openAppOnClick;
            priority      = other.priority;
        }
    }

    /**
     * Created eagerly; with the private constructor, this is the only instance.
     */
    private static NotificationHelper mInstance = new NotificationHelper();
    public static NotificationHelper getNotificationHelper() {
        return mInstance;
    }

    private NotificationHelper() {
    }

    public int getForegroundServiceNotificationId() {
        return sForegroundServiceNotificationSettings.id;
    }

    /**
     * The channel is created first so the notification that names it has a channel to be posted to
     * on API 26+.
     */
    public Notification makeForegroundServiceNotification() {
        makeNotificationChannel(FOREGROUND_SERVICE_CHANNEL_ID, FOREGROUND_SERVICE_CHANNEL_IMPORTANCE,
                FOREGROUND_SERVICE_CHANNEL_NAME, null);
        return makeNotification(FOREGROUND_SERVICE_CHANNEL_ID, NotificationHelper.sForegroundServiceNotificationSettings);
    }

    /**
     * A null argument keeps the previous value; for example, passing only a title leaves the text,
     * icon and colour as they were.
     */
    public void createOrUpdateForegroundServiceNotification(String title, String text, String icon, String color) {
        if (title != null) {
            sForegroundServiceNotificationSettings.title = title;
        }
        if (text != null) {
            sForegroundServiceNotificationSettings.text = text;
        }
        if (icon != null) {
            sForegroundServiceNotificationSettings.icon = icon;
        }
        if (color != null) {
            sForegroundServiceNotificationSettings.color = color;
        }
        NotificationManager notificationManager = Util.getNotificationManager();
        notificationManager.notify(
                sForegroundServiceNotificationSettings.id,
                makeForegroundServiceNotification());
    }

    /**
     * Uses the same id that notify used, so it removes the foreground-service notification.
     */
    public void cancelForegroundServiceNotification() {
        NotificationManager notificationManager = Util.getNotificationManager();
        notificationManager.cancel(sForegroundServiceNotificationSettings.id);
    }

    public void showAlertNotification(String title, String message) {
        showAlert(title, message);
        playAlertSound();
    }

    /**
     * Synchronized so two threads cannot both see the channel as missing and create it twice.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private synchronized void makeNotificationChannel(
            String channelId,
            int importance,
            String channelName,
            String channelDescription) {
        // Notification channels exist only from API 26; on older devices there is nothing to
        // create.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        // skip creation if the channel already exists
        NotificationManager notificationManager =
                Util.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            log.error("makeNotificationChannel | unable to create notification channel, " +
                            "could not get NotificationManager system service",
                    new RuntimeException());
            return;
        }
        // An existing channel is left untouched, so a different importance or name passed later
        // has no effect.
        if (notificationManager.getNotificationChannel(channelId) != null) {
            return;
        }

        // create the channel
        NotificationChannel mChannel =
                new NotificationChannel(channelId, channelName, importance);
        if (channelDescription != null) {
            mChannel.setDescription(channelDescription);
        }
        notificationManager.createNotificationChannel(mChannel);
    }

    private synchronized Notification makeNotification(String channel, NotificationSettings settings) {
        if (settings == null) {
            throw new IllegalArgumentException("settings are null");
        }

        Context context = Util.getApplicationContext();
        String packageName = context.getPackageName();

        // This may be null; in that case no tap action is attached below.
        Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(packageName);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channel)
                        .setContentTitle(settings.title)
                        .setContentText(settings.text)
                        .setOngoing(settings.isOngoing)
                        .setSmallIcon(Util.getIconResourceId(context, settings.icon))
                        .setPriority(settings.priority);

        // Text containing a newline also gets the big text style, because the collapsed view shows
        // a single line; for example, "Driving\nBreak in 30m" can then be expanded to show both
        // lines. The text must not be null here, as contains is called on it.
        if (settings.useBigTextStyle || settings.text.contains("\n")) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(settings.text);
            notificationBuilder.setStyle(bigTextStyle);
        }

        setNotificationColor(notificationBuilder, settings.color);

        if (launchIntent != null && settings.openAppOnClick) {
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward
            // instead of stacking a new one.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_IMMUTABLE is only defined from API 23, so it is added only on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context, settings.id, launchIntent, flags);
            notificationBuilder.setContentIntent(contentIntent);
        }

        return notificationBuilder.build();
    }

    private void setNotificationColor(NotificationCompat.Builder notificationBuilder, String color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && color != null) {
            try {
                // For example, "F14F4D" parses to 0x00F14F4D and adding 0xFF000000 gives
                // 0xFFF14F4D, an opaque ARGB int. An eight-digit value above 7FFFFFFF throws
                // NumberFormatException, which is caught and logged.
                notificationBuilder.setColor(Integer.parseInt(color, 16) + 0xFF000000);
            } catch (Throwable t) {
                log.error("setNotificationColor | " + t.getMessage(), t);
            }
        }
    }

    private void showAlert(final String title, final String message) {
        // Dialogs must be created and shown on the UI thread, so both are done inside this
        // runnable.
        Util.getActivity().runOnUiThread(() -> {
            try {
                AlertDialog dialog = makeAlertDialog(title, message);
                dialog.show();
            } catch (Throwable t) {
                log.error("showAlert | catch | error displaying alert dialog of type", t);
            }
        });
    }

    private AlertDialog makeAlertDialog(final String title, final String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Util.getActivity());
        alertBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", (dialog, id) -> {
                    log.debug("showAlert: onClick");

                    Util.getActivity().runOnUiThread(() -> {
                        try {
                            Context context = Util.getApplicationContext();

                            String packageName = context.getPackageName();

                            Intent launchIntent = context.getPackageManager()
                                    .getLaunchIntentForPackage(packageName);

                            // The package has no launch activity, so there is nothing to start.
                            if (launchIntent == null) {
                                return;
                            }

                            // REORDER_TO_FRONT moves an existing instance of the activity to the
                            // top of the stack instead of starting a second copy.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            context.startActivity(launchIntent);
                        } catch (Exception e) {
                            log.error("makeAlertDialog | catch", e);
                        }
                    });
                });

        // When the app is in the background on releases before Android 8, the dialog uses the
        // TYPE_TOAST window type and gets an extra CANCEL button.
        int overlayWindowType = WindowManager.LayoutParams.TYPE_APPLICATION;
        if (HOS247CordovaPlugin.getPlugin().isInBackground() &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            alertBuilder.setNeutralButton(
                    "CANCEL",
                    (dialog, which) -> {
                        log.debug("Alert: Snooze");
                        dialog.cancel();
                    }
            );
            overlayWindowType = WindowManager.LayoutParams.TYPE_TOAST;
        }

        final AlertDialog alertDialog = alertBuilder.create();
        // Touching outside the dialog or pressing back does not close it, so it can only be closed
        // with its buttons.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setType(overlayWindowType);
        }
        return alertDialog;
    }

    private void playAlertSound() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // getRingtone can return null if the default sound cannot be resolved; in that case no
        // sound is played.
        Ringtone r = RingtoneManager.getRingtone(Util.getActivity().getBaseContext(), notification);
        if (r != null) {
            r.play();
        }
    }
}
