// Host stand-in: plays the parts of the Cordova app around the plug-in under Robolectric. It starts
// Cordova's own CordovaActivity (which creates HOS247CordovaPlugin from res/xml/config.xml), sends
// actions through Cordova's PluginManager as the JavaScript bridge would, plays Android's part in
// binding ForegroundService and answering permission requests, and decodes what Cordova queues for
// JavaScript.
package com.norratia.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;

import com.norratia.cordova.plugin.ForegroundService;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class Host {

    public static final String SERVICE = "HOS247";

    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS};

    /** One message Cordova queued for JavaScript: a plug-in result for a callback. */
    public static class Msg {
        public final String callbackId;
        public final boolean ok;
        public final boolean keep;
        public final String payload;

        Msg(String callbackId, boolean ok, boolean keep, String payload) {
            this.callbackId = callbackId;
            this.ok = ok;
            this.keep = keep;
            this.payload = payload;
        }

        public JSONObject json() {
            try {
                return payload != null && payload.startsWith("{") ? new JSONObject(payload) : null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return "[" + callbackId + " " + (ok ? "OK" : "ERROR") + (keep ? " keep" : "") + "] " + payload;
        }
    }

    private final Application app;
    private final ActivityController<CordovaActivity> controller;
    private final PluginManager pluginManager;
    private final NativeToJsMessageQueue queue;
    private final List<Msg> messages = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private int eventCursor = 0;
    private int nextCallbackId = 1;
    private static long lastIdle = System.nanoTime();
    private Consumer<Msg> printer;
    private ServiceController<ForegroundService> service;
    private boolean serviceCreated;
    private final Intent serviceIntent;

    private Host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // the phone: Bluetooth LE supported and switched on
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        controller = Robolectric.buildActivity(CordovaActivity.class).setup();
        CordovaActivity activity = controller.get();
        String url = "file:///android_asset/www/index.html";
        activity.loadUrl(url);
        CordovaWebView webView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
        // the WebView's part: the page has loaded (there is no page here; Cordova would otherwise
        // report a load timeout)
        ((CordovaWebViewEngine.Client) field(webView.getClass(), "engineClient").get(webView)).onPageFinishedLoading(url);
        pluginManager = webView.getPluginManager();
        queue = (NativeToJsMessageQueue) field(webView.getClass(), "nativeToJsMessageQueue").get(webView);
        // bridge mode 0 keeps messages queued, so they can be popped here as the bridge would
        queue.setBridgeMode(0);
        serviceIntent = new Intent(app, ForegroundService.class);
        prepareService();
        idle(50);
    }

    public static Host start() {
        try {
            return new Host();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public CordovaActivity activity() {
        return controller.get();
    }

    public Application app() {
        return app;
    }

    /** The ForegroundService the plug-in bound, or null. */
    public ForegroundService service() {
        return serviceCreated ? service.get() : null;
    }

    public void setPrinter(Consumer<Msg> printer) {
        this.printer = printer;
    }

    /** Sends an action with these arguments as cordova.exec would; returns the callback id. */
    public String exec(String action, Object... args) {
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            array.put(arg == null ? JSONObject.NULL : arg);
        }
        return execArgs(action, array);
    }

    public String execArgs(String action, JSONArray args) {
        String callbackId = SERVICE + nextCallbackId++;
        pluginManager.exec(SERVICE, action, callbackId, args.toString());
        drain();
        return callbackId;
    }

    /** Activates the plug-in and waits until it reports ACTIVATED. */
    public void activate() {
        exec("activate");
        awaitUpdate("ACTIVATED", 10000);
    }

    /** Deactivates the plug-in (if it was bound) and lets the ELD helpers stop. */
    public void close() {
        exec("deactivate");
        idle(300);
    }

    /** Lets ms of real time pass, running the main looper and keeping the simulated clock in step. */
    public void idle(long ms) {
        idle(ms, this::step);
    }

    /** The same, for tests that drive the library without the plug-in's host. */
    public static void idleMainLooper(long ms) {
        idle(ms, Host::advanceClock);
    }

    private static void idle(long ms, Runnable step) {
        long end = System.nanoTime() + ms * 1000000L;
        while (true) {
            step.run();
            if (System.nanoTime() >= end) {
                break;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void step() {
        serveBinding();
        advanceClock();
        drain();
    }

    /** Advances the simulated clock by the real time since the last call, running what falls due. */
    private static void advanceClock() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastIdle));
        lastIdle = now;
    }

    /**
     * Android's part in bindService / unbindService for ForegroundService. Robolectric takes the
     * binder when bindService is called, so the next service instance and its binder are made
     * ready beforehand; the service is created and bound once the plug-in binds it.
     */
    private void prepareService() throws Exception {
        service = Robolectric.buildService(ForegroundService.class, serviceIntent);
        IBinder binder = (IBinder) field(ForegroundService.class, "mBinder").get(service.get());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundService.class), binder);
        serviceCreated = false;
    }

    private void serveBinding() {
        boolean bound = !shadowOf(app).getBoundServiceConnections().isEmpty();
        try {
            if (bound && !serviceCreated) {
                service.get().onCreate();
                service.get().onBind(serviceIntent);
                serviceCreated = true;
            } else if (!bound && serviceCreated) {
                service.get().onUnbind(serviceIntent);
                service.destroy();
                prepareService();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void drain() {
        String encoded;
        while ((encoded = queue.popAndEncode(false)) != null) {
            int i = 0;
            while (i < encoded.length()) {
                int space = encoded.indexOf(' ', i);
                int len = Integer.parseInt(encoded.substring(i, space));
                decode(encoded.substring(space + 1, space + 1 + len));
                i = space + 1 + len;
            }
        }
    }

    private void decode(String m) {
        char kind = m.charAt(0);
        if (kind != 'S' && kind != 'F') {
            return; // JavaScript to evaluate, not a plug-in result
        }
        boolean keep = m.charAt(1) == '1';
        int sp1 = m.indexOf(' ');
        int sp2 = m.indexOf(' ', sp1 + 1);
        String callbackId = m.substring(sp1 + 1, sp2);
        String body = m.substring(sp2 + 1);
        String payload;
        if (body.startsWith("s")) {
            payload = body.substring(1);
        } else if (body.equals("N")) {
            payload = null;
        } else if (body.startsWith("n")) {
            payload = body.substring(1);
        } else if (body.equals("t") || body.equals("f")) {
            payload = body.equals("t") ? "true" : "false";
        } else {
            payload = body;
        }
        Msg msg = new Msg(callbackId, kind == 'S', keep, payload);
        synchronized (messages) {
            messages.add(msg);
            JSONObject json = keep ? msg.json() : null;
            if (json != null) {
                events.add(json);
            }
        }
        if (printer != null) {
            printer.accept(msg);
        }
    }

    public List<Msg> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    /** Every event received so far, in order. */
    public List<JSONObject> events() {
        synchronized (messages) {
            return new ArrayList<>(events);
        }
    }

    /** The events whose updateType (or eventType) is name. */
    public List<JSONObject> events(String name) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject e : events()) {
            if (isNamed(e, name)) {
                result.add(e);
            }
        }
        return result;
    }

    private static boolean isNamed(JSONObject e, String name) {
        return name.equals(e.optString("updateType")) || name.equals(e.optString("eventType"));
    }

    /**
     * Waits for the next event, after the one the previous await returned, that matches; fails
     * with AssertionError on timeout.
     */
    public JSONObject await(Predicate<JSONObject> match, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (true) {
            synchronized (messages) {
                for (int i = eventCursor; i < events.size(); i++) {
                    if (match.test(events.get(i))) {
                        eventCursor = i + 1;
                        return events.get(i);
                    }
                }
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("no matching event in " + timeoutMs + " ms; events: " + events());
            }
            idle(20);
        }
    }

    public JSONObject awaitUpdate(String name, long timeoutMs) {
        return await(e -> isNamed(e, name), timeoutMs);
    }

    /** Waits for the final result of the exec call with this callback id. */
    public Msg awaitResult(String callbackId, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (true) {
            for (Msg m : messages()) {
                if (m.callbackId.equals(callbackId) && !m.keep) {
                    return m;
                }
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("no result for " + callbackId + " in " + timeoutMs + " ms");
            }
            idle(20);
        }
    }

    /** Revokes the runtime permissions the plug-in asks for, so that activate has to request them. */
    public void revokePermissions() {
        shadowOf(app).denyPermissions(PERMISSIONS);
    }

    /**
     * Answers the activity's pending permission request as the user would, through the activity's
     * result path for the request it started, as Android's permission dialog does.
     */
    public void answerPermissions(boolean grant) {
        idle(20);
        ShadowActivity.IntentForResult request = shadowOf(activity()).getNextStartedActivityForResult();
        if (request == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            throw new IllegalStateException("no permission request pending");
        }
        String[] permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(app).grantPermissions(permissions);
        }
        shadowOf(activity()).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle(20);
    }

    /** Switches the Bluetooth adapter and broadcasts the change as Android does. */
    @SuppressWarnings("deprecation")
    public void setBluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (on) {
            adapter.enable();
        } else {
            adapter.disable();
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idle(20);
    }
}
