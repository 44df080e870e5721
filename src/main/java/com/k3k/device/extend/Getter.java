/*
 * Answers numbered requests from the responder framework with device and app facts as strings,
 * using "false" as the failure marker in most branches. handleRequest sends each type code to one
 * private getter. The UDID and UUID getters share a hidden directory on external storage through
 * readFile and writeFile, so a stored value can stand in when phone-state permission is missing.
 * Permission requests and the explanatory dialog go through mContext, which these calls require to
 * be an activity, and a static flag keeps a second dialog from being posted while one is pending.
 * APK installs build a view intent with a content URI from VERSION_CODES.N on and a file URI
 * before that.
 */
package com.k3k.device.extend;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.k3k.lib.base.Utils;
import com.k3k.lib.responder.Responder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.UUID;

import org.json.JSONObject;

public class Getter extends Responder {
    private static final String TAG = "Getter";
    private static final String RESPONDER_NAME = "Getter";
    private static final String TEMP_DIRECTORY = "zhuoyi/";
    private static final String ZHUOYI_DIRECTORY = ".com.zhuoyi";
    /**
     * Type codes matched in handleRequest; a caller must send exactly these numbers to reach each
     * getter.
     */
    private static final int REQUEST_TYPE_UDID = 101;
    private static final int REQUEST_TYPE_UUID = 102;
    private static final int REQUEST_TYPE_APP_VERSION = 103;
    private static final int REQUEST_TYPE_SDK_VERSION = 104;
    private static final int REQUEST_TYPE_OS_VERSION = 105;
    private static final int REQUEST_TYPE_MODEL = 106;
    private static final int REQUEST_TYPE_CACHE_DIR = 107;
    private static final int REQUEST_TYPE_TEMP_DIR = 108;
    private static final int REQUEST_TYPE_BASEBAND_VERSION = 109;
    private static final int REQUEST_TYPE_SERIAL_NO = 110;
    private static final int REQUEST_TYPE_WIFI_INTERFACE = 111;
    private static final int REQUEST_TYPE_WRITEUDID = 112;

    /**
     * Requested in one batch by getPermission with request code 1, the same code the dialog's
     * single-permission request uses.
     */
    private static String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Static, so it is shared by every Getter instance. It is set before the dialog is posted and
     * cleared by each of the dialog's three exits: confirm, the cancel button, and dismissal
     * through the cancel listener.
     */
    private static boolean isShowAlertDialog = false;

    @Override
    protected String getName() {
        return RESPONDER_NAME;
    }

    private static final int REQUEST_TYPE_CHECKPERMISSION = 114;
    private static final int REQUEST_TYPE_REQPERMISSION = 115;
    private static final int GETTER_REQUEST_TYPE_INSTALL_APK = 116;
    /**
     * Both names start with a dot and live in the hidden directory that readFile and writeFile
     * build under external storage.
     */
    private static final String UDID_FILE_NAME = ".udid";
    private static final String UUID_FILE_NAME = ".uuid";
    private static final String KEY_WRITEUDID = "udid";
    private static final String KEY_APKFILE_NAME = "apkfilePath";
    /**
     * Unknown type codes reach default and return "false". Only the write-UDID and install
     * branches read params, so the other types work with a null params.
     */
    @Override
    public String handleRequest(int type, JSONObject params) {
        String result = "false";
        switch (type) {
            case REQUEST_TYPE_UDID:
                result = getUDID();
                break;
            case REQUEST_TYPE_UUID:
                result = getUUID();
                break;
            case REQUEST_TYPE_APP_VERSION:
                result = getAppVersion();
                break;
            case REQUEST_TYPE_SDK_VERSION:
                result = getSDKVersion();
                break;
            case REQUEST_TYPE_OS_VERSION:
                result = getOSVersion();
                break;
            case REQUEST_TYPE_MODEL:
                result = getModel();
                break;
            case REQUEST_TYPE_CACHE_DIR:
                result = getCacheDir();
                break;
            case REQUEST_TYPE_TEMP_DIR:
                result = getTempDir();
                break;
            case REQUEST_TYPE_BASEBAND_VERSION:
                result = getBasebandVersion();
                break;
            case REQUEST_TYPE_SERIAL_NO:
                result = getSerialNo();
                break;
            case REQUEST_TYPE_WIFI_INTERFACE:
                result = getWifiInterface();
                break;
            case REQUEST_TYPE_CHECKPERMISSION:
                result = checkUDIDPermission();
                break;
            case REQUEST_TYPE_REQPERMISSION:
                result = getPermission();
                break;
            case REQUEST_TYPE_WRITEUDID:
                result = writeUDID(params);
                break;
            case GETTER_REQUEST_TYPE_INSTALL_APK:
                result = installApk(params);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * With permission, returns the telephony device ID. Otherwise returns the copy stored by
     * writeUDID, or null when nothing was stored or external storage is unavailable.
     */
    private String getUDID() {
        String udid;
        boolean permission = hasPhoneStatePermission();
        if(permission) {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            udid = telephonyManager.getDeviceId();
        }
        else {
            // Without phone-state permission fall back to the stored copy
            udid = readFile(UDID_FILE_NAME);
        }
        return udid;
    }
    private boolean hasPhoneStatePermission() {
        // Below M, permissions are granted at install time, so the check is true without asking;
        // from M on, the runtime grant decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Stores the udid parameter for getUDID to fall back on. An empty value returns "true" without
     * writing anything, and a missing key makes getString throw, which returns "false".
     */
    private String writeUDID(JSONObject params ) {
        try {
            String curUDID = params.getString(KEY_WRITEUDID);
            if(!curUDID.equals("") && !writeFile(UDID_FILE_NAME, curUDID.getBytes() )) {
                return "false";
            }
            return "true";
        } catch (Exception e) {
            return "false";
        }
    }
    /**
     * Generates a random UUID on the first call and persists it so later calls return the same
     * value. If the write fails, the new value is still returned and the next call generates a
     * different one.
     */
    private String getUUID() {
        String uuid = readFile(UUID_FILE_NAME);
        if (uuid == null || uuid.equals(""))
        {
            uuid = UUID.randomUUID().toString();
            writeFile(UUID_FILE_NAME, uuid.getBytes());
        }
        return uuid;
    }

    private String getAppVersion() {
        String version = null;

        try {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);

            if (packageInfo != null) {
                version = packageInfo.versionName;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }

        // versionName is null when the manifest sets none; that case and a failed lookup both map
        // to "false".
        return version == null ? "false" : version;
    }

    private String getSDKVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    private String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    private String getModel() {
        return Build.MODEL;
    }

    private String getCacheDir() {
        File cacheDir = mContext.getCacheDir();


        String directory = cacheDir.getAbsolutePath();
        if (directory == null || directory.isEmpty())
        {
            return "false";
        }

        // The trailing separator lets callers append a file name directly, e.g. a cache path
        // ending in /cache is returned as /cache/.
        return directory + File.separator;
    }

    private String getTempDir() {
        String directory = Utils.getExternalStorageDirectory();

        if (directory == null || directory.isEmpty())
        {
            return "false";
        }

        // The constant already ends in a slash, so a root of /storage/emulated/0 gives
        // /storage/emulated/0/ followed by that directory name and a trailing slash.
        directory += File.separator + TEMP_DIRECTORY;

        // Creates the directory before handing it out, so callers can write into it at once; a
        // failed create returns "false".
        if (!Utils.createDirectory(directory)) {
            return "false";
        }

        return directory;
    }

    private String getBasebandVersion() {
        return getSystemProperties("gsm.version.baseband");
    }

    private String getSerialNo() {
        // Both an empty serial and the literal "unknown" are treated as having no serial.
        String serialNo = Build.SERIAL;
        if (serialNo.equals("") || serialNo.equals("unknown"))
        {
            return "false";
        }
        return serialNo;
    }

    private String getWifiInterface() {
        return getSystemProperties("wifi.interface");
    }


    private static String readFile(String fileName) {
        String content = null;
        String directory = Utils.getExternalStorageDirectory();
        if (directory == null) {
            return content;
        }

        // The full path is root, separator, hidden directory, separator, file name, and it matches
        // what writeFile builds.
        directory += File.separator + ZHUOYI_DIRECTORY;

        String path = directory + File.separator + fileName;
        byte[] data = Utils.readFile(path);
        if (data != null) {
            // Decodes with the platform default charset, the same one the getBytes calls use when
            // the values are written.
            content = new String(data);
        }

        return content;
    }

    /**
     * Returns false for null data or no external storage; otherwise the result of Utils.writeFile,
     * which gets the directory and the name separately.
     */
    private static boolean writeFile(String fileName, byte[] data) {
        if (data == null) {
            return false;
        }

        String directory = Utils.getExternalStorageDirectory();
        if (directory == null) {
            return false;
        }

        directory += File.separator + ZHUOYI_DIRECTORY;

        return Utils.writeFile(directory, fileName, data);
    }

    /**
     * Formats the wlan0 hardware address as lowercase hex pairs joined by colons, e.g. bytes 0x0A,
     * 0xB1 become 0a:b1. Any exception, including the null that getByName returns for a missing
     * interface, leaves the empty string.
     */
    private static String getMacAddress() {
        String mac = "";

        try {
            NetworkInterface networkInterface = NetworkInterface.getByName("wlan0");
            final byte[] macBytes = networkInterface.getHardwareAddress();
            final StringBuilder macBuilder = new StringBuilder();

            for (final byte b : macBytes) {
                if (macBuilder.length() > 0) {
                    macBuilder.append(":");
                }

                macBuilder.append(String.format("%02x", b));
            }
            mac = macBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mac;
    }

    // Reads a system property through the hidden android.os.SystemProperties class
    private static String getSystemProperties(String propertyName) {
        if (propertyName == null || propertyName.equals("")) {
            return "";
        }
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = systemPropertiesClass.getMethod("get", String.class, String.class);

            // Passing an empty default makes an unset property come back as an empty string, the
            // same value returned when the reflection call fails.
            return (String)method.invoke(null, propertyName, "");
        } catch (Exception ex) {}
        return "";
    }

    /**
     * Returns "false" at once while the dialog runs later on the UI thread, so a caller sees a
     * grant only by calling again. The flag is set before posting, so repeated calls made before
     * the dialog closes do not post more dialogs.
     */
    public String  checkUDIDPermission()   {
        if(!hasPhoneStatePermission()) {
            if(!isShowAlertDialog)  {
                isShowAlertDialog = true;
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(mContext)
                                .setTitle("退出")
                                .setMessage("游客账号需要开启授权或者使用账号登陆游戏！")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        String[] PERMISSION = {
                                                Manifest.permission.READ_PHONE_STATE
                                        };

                                        // Asks only for phone-state access, the permission that
                                        // getUDID and hasPhoneStatePermission depend on.
                                        ActivityCompat.requestPermissions(mContext, PERMISSION, 1);
                                        isShowAlertDialog = false;
                                    }
                                }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        isShowAlertDialog = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        isShowAlertDialog = false;
                                    }
                                }).show();
                    }
                });
            }
            return  "false";
        }
        return "true";
    }

    /**
     * Always returns "true" because it only starts the request; the user's answer reaches the
     * activity's permission callback, not this method.
     */
    public  String  getPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(mContext, PERMISSIONS, 1);
        }
        return "true";
    }

    /**
     * From N on, file URIs cannot be handed to other apps, so a FileProvider URI is built under
     * the authority packageName + ".fileProvider". That authority must match a provider declared
     * in the manifest, or getUriForFile throws.
     */
    public static  Uri getPathUri(Context context, String filePath) {
        Uri uri =null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(filePath));
        }
        else {
            uri =  Uri.fromFile(new File(filePath));
        }
        return  uri;
    }
    public String   installApk(JSONObject params )  {
        return  dealInstallApk(params);
    }
    /**
     * A missing apkfilePath key makes getString throw, which the catch turns into "false". On the
     * N path an empty path also returns "false" before any intent is started.
     */
    public String  dealInstallApk(JSONObject params) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer activity start even when mContext is used without an
        // existing task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String  apkFilePath = params.getString(KEY_APKFILE_NAME);
                if(TextUtils.isEmpty(apkFilePath))   {
                    return "false";
                }
                // These grants let the installer open the content URI, which it could not read
                // with only the URI itself.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Uri contentUri  =  getPathUri(mContext, apkFilePath);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            }
            else {
                String  apkFilePath = params.getString(KEY_APKFILE_NAME);
                // Before N the installer reads the file path directly, so an APK under the private
                // files directory needs world-readable modes first.
                grantInstallerAccess(new File(apkFilePath));
                intent.setDataAndType(Uri.fromFile(new File(apkFilePath)),
                        "application/vnd.android.package-archive");
            }
            mContext.startActivity(intent);
            return "true";
        }
        catch (Exception e) {
            e.printStackTrace();
            return "false";
        } catch (Error e) {
            e.printStackTrace();
            return "false";
        }
    }

    // Lets the package installer read an APK kept under the files directory
    private void grantInstallerAccess(File apkFile) throws IOException {
        // Canonical paths resolve ".." segments and links, so the prefix check compares real
        // locations. Appending the separator keeps a sibling such as files2 from matching files;
        // paths outside the files directory are left unchanged.
        File filesDir = mContext.getFilesDir().getCanonicalFile();
        File target = apkFile.getCanonicalFile();
        if (!target.getPath().startsWith(filesDir.getPath() + File.separator)) {
            return;
        }
        target.setReadable(true, false);
        File dir = target.getParentFile();
        // Marks each directory from the APK's parent up to and including filesDir as
        // world-executable so the installer can pass through them. For files/a/b.apk that is a,
        // then files, where the equals check stops the walk.
        while (dir != null) {
            dir.setExecutable(true, false);
            if (dir.equals(filesDir)) {
                break;
            }
            dir = dir.getParentFile();
        }
    }

}
