/*
 * Tests SuntechActivity through CallerActivity, which installs the shared test Listener before the
 * activity creates its connection. With all three permissions granted, setup alone leads to
 * "connected" and a live connection. With the phone-state permission missing, the permission
 * result is checked in three cases: an empty (cancelled) result shows no dialog, and each refused
 * permission shows its own explanation dialog. No connection is made while a permission is
 * refused.
 */
package com.norlera.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.norratia.host.st.St20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * SuntechActivity through a small subclass, as a caller of the library writes one: permissions first, then the
 * connection; a refused permission is explained.
 */
@RunWith(RobolectricTestRunner.class)
public class SuntechActivityTest {

    /**
     * Theme and listener are set before super.onCreate, so the connection built during creation
     * already reports to this listener.
     */
    public static class CallerActivity extends SuntechActivity {
        final StUpdateServiceTest.Listener listener = new StUpdateServiceTest.Listener();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
            setMessageListener(listener);
            super.onCreate(savedInstanceState);
        }
    }

    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    @Test
    public void permissionsGrantedConnectsOnStart() throws Exception {
        // All three permissions are pre-granted, so no request is made and setup goes straight to
        // connecting the attached device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        St20 st20 = St20.attach("ST0001", "1FHKD2KC8SGC63427", "ST20_123", false);
        // setup runs create, start and resume, which is enough for the connection to report
        // "connected".
        ActivityController<CallerActivity> controller = Robolectric.buildActivity(CallerActivity.class).setup();
        CallerActivity activity = controller.get();

        assertEquals("connected", activity.listener.next(String.class));
        assertFalse(activity.mStConnection.isDeviceNotConnected());
        controller.pause().stop().destroy();
        st20.detach();
    }

    @Test
    public void refusedPermissionShowsItsExplanation() {
        // READ_PHONE_STATE is left out, so the activity must request it; it is third in the
        // requested list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<CallerActivity> controller = Robolectric.buildActivity(CallerActivity.class).setup();
        CallerActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[2]);

        // a cancelled request delivers empty arrays: nothing to explain yet
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertNull(ShadowDialog.getLatestDialog());

        // A denial in position 2 (phone state) maps to READ_PERMISSION_EXPLANATION, and a denial
        // in position 0 maps to EXTERNAL_FILE_PERMISSION_EXPLANATION.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{GRANTED, GRANTED, DENIED});
        assertEquals(activity.getString(R.string.READ_PERMISSION_EXPLANATION), dialogMessage());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{DENIED, GRANTED, GRANTED});
        assertEquals(activity.getString(R.string.EXTERNAL_FILE_PERMISSION_EXPLANATION), dialogMessage());
        // No connection was created while a permission stayed refused.
        assertNull(activity.mStConnection);
        controller.pause().stop().destroy();
    }

    /**
     * android.R.id.message is the view an AlertDialog puts its message text in.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
