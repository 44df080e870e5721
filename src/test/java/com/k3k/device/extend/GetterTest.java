/*
 * Robolectric tests that drive the registered Getter only through Responder.request, checking each
 * numbered type's answer and its side effects: files under external storage, dialogs shown,
 * permissions requested and activities started. setUp mounts storage and creates MainActivity so
 * Responder holds a live context before any request. Failures come back as the string "false" or
 * as null.
 */
package com.k3k.device.extend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.k3k.lib.responder.Responder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GetterTest {
    private MainActivity activity;
    /**
     * Storage root that written files are checked against, taken after the state is set to
     * mounted.
     */
    private File external;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        external = Environment.getExternalStorageDirectory();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Every call targets the responder registered as Getter; type selects the operation.
     */
    private static String request(int type, String params) {
        return Responder.request("Getter", type, params);
    }

    /**
     * Reads a file relative to the external storage root, decoded with the platform charset.
     */
    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(external, path).toPath()));
    }

    @Test
    public void udidComesFromTelephonyWithPermission() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");

        // With the permission granted, type 101 returns the telephony device id; null params work
        // because request treats them as an empty object.
        assertEquals("356938035643809", request(101, null));
    }

    @Test
    public void storedUdidIsReadWithoutPermission() throws Exception {
        // With neither the permission nor a stored value, type 101 answers null rather than
        // "false".
        assertNull(request(101, ""));

        // Type 112 stores the udid under external storage, and 101 then returns it with no
        // permission granted.
        assertEquals("true", request(112, "{\"udid\":\"abc\"}"));
        assertEquals("abc", read(".com.zhuoyi/.udid"));
        assertEquals("abc", request(101, ""));
    }

    @Test
    public void writeUdidWritesNothingForEmptyValueAndFailsWithoutKey() {
        // An empty udid still answers true but creates no file, while a missing key answers false.
        assertEquals("true", request(112, "{\"udid\":\"\"}"));
        assertFalse(new File(external, ".com.zhuoyi/.udid").exists());
        assertEquals("false", request(112, "{}"));
    }

    @Test
    public void uuidIsGeneratedOnceAndStored() throws Exception {
        String uuid = request(102, null);

        // 36 characters is the length of a hyphenated UUID string; the repeated call must return
        // the stored value rather than a new one.
        assertEquals(36, uuid.length());
        assertEquals(uuid, read(".com.zhuoyi/.uuid"));
        assertEquals(uuid, request(102, null));
    }

    @Test
    public void appVersionIsManifestVersionName() {
        assertEquals("1.0", request(103, null));
    }

    @Test
    public void buildValues() {
        assertEquals("35", request(104, null));
        assertEquals(Build.VERSION.RELEASE, request(105, null));
        assertEquals(Build.MODEL, request(106, null));
        // Type 110 answers false under the default Build.SERIAL and the serial itself once the
        // field is overwritten below.
        assertEquals("false", request(110, null));

        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M12ABCDE");
        assertEquals("R58M12ABCDE", request(110, null));
    }

    @Test
    public void basebandAndWifiInterfaceComeFromSystemProperties() {
        ShadowSystemProperties.override("gsm.version.baseband", "M8996-1.0");
        ShadowSystemProperties.override("wifi.interface", "wlan0");

        assertEquals("M8996-1.0", request(109, null));
        assertEquals("wlan0", request(111, null));
    }

    @Test
    public void cacheDirEndsWithSeparator() {
        assertEquals(activity.getCacheDir().getAbsolutePath() + "/", request(107, null));
    }

    @Test
    public void tempDirIsCreatedOnExternalStorage() {
        String directory = request(108, null);

        // Type 108 answers a directory under external storage with a trailing separator and
        // creates it; after unmounting it answers false.
        assertEquals(external.getAbsolutePath() + "/zhuoyi/", directory);
        assertTrue(new File(directory).isDirectory());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("false", request(108, null));
    }

    @Test
    public void udidPermissionDialogShowsOnceAndAsksForPhoneState() {
        // Type 114 answers false and shows a dialog while the permission is missing; the second
        // call must not open another.
        assertEquals("false", request(114, null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        assertEquals("false", request(114, null));
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());

        // Clicking the positive button and draining the main looper lets the permission request go
        // out, which the activity shadow records.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once granted, 114 answers true without showing a further dialog.
        assertEquals("true", request(114, null));
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void permissionRequestAsksForAllFive() {
        // Type 115 answers true at once and requests these five permissions; assertArrayEquals
        // also fails if their order changes.
        assertEquals("true", request(115, null));
        assertArrayEquals(new String[] {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void installApkStartsViewerWithContentUri() throws Exception {
        File apk = new File(external, "zhuoyi/game.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();

        // Type 116 must start a view intent for the apk through a content URI from the app's file
        // provider, with the package MIME type and a read grant flag.
        assertEquals("true", request(116, "{\"apkfilePath\":\"" + apk.getAbsolutePath() + "\"}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.k3k.device.extend.fileProvider", intent.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void installApkWithEmptyPathStartsNothing() {
        assertEquals("false", request(116, "{\"apkfilePath\":\"\"}"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unknownRequestsAnswerFalse() {
        // Non-JSON params fail in Responder's parsing before Getter sees them, so all three cases
        // answer false.
        assertEquals("false", request(999, null));
        assertEquals("false", Responder.request("Setter", 101, null));
        assertEquals("false", request(112, "udid=abc"));
    }
}
