/*
 * Static helpers for an Android client, sharing state through the App singleton (server URL,
 * server time zone, AES key, reachability) and two static fields. Logout builds a logout
 * LoginRecord and sends it through ServerRequestTask when the server is reachable. If the send
 * fails, is rejected, or the server is unreachable, the record is saved locally by server URL;
 * every path then resets App state and restarts LoginActivity. Pending login history reaches the
 * server through UploadService, started by startHistoryUploadIfNeeded or scheduled as a job. Other
 * helpers cover hashing, RSA and AES ciphers, snackbars, dialogs, progress overlays, image
 * downscaling and date parsing or formatting in the server's zone.
 */
package com.belderen.wmsenshub_enterprise.services;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwner;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import app.data.LoginRecord;

import app.model.Product;

import com.google.android.material.snackbar.Snackbar;
import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.LoginActivity;

import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import api.ApiRequest;
import api.ApiResponse;
import api.LoginHistoryItem;
import api.LogoutPayload;

public class AppUtils {
    /**
     * Tag used by the log calls in logout and aesEcbDecrypt.
     */
    private static final String logTag = "e";

    /**
     * Table set by setHistoryRows and read by getHistoryRows; it is static, so it lives as long as
     * the process and is null until first set.
     */
    private static String[][] historyRows;
    /**
     * Process-wide flag read and written only through getBusy and setBusy, with no synchronization
     * around it.
     */
    private static boolean busy = false;

    public static String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Both global settings must equal 1; a setting that is absent reads as the default 0, so the
     * result is then false.
     */
    public static boolean isAutoTimeEnabled(Context context) {
        int autoTime = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        int autoTimeZone = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);

        return autoTime == 1 && autoTimeZone == 1;
    }


    /**
     * Uses Android's built-in email pattern; matches() requires the whole string to fit, not just
     * a substring.
     */
    public static boolean isValidEmail(String target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * equals runs first, so the input must be non-null even though TextUtils.isEmpty would accept
     * null.
     */
    public static boolean isBlankOrEmptyList(String in) {
        return (in.equals("[]") || TextUtils.isEmpty(in));
    }

    /**
     * Both strings are parsed with the alert format "dd-MM-yyyy h:mm a" in the device zone; equal
     * times give compareTo 0 and so true. If either string fails to parse, the result is false.
     */
    public static boolean isBeforeTime(String d1, String d2) {
        try {
            return AppUtils.createAlertDateFormat().parse(d1).compareTo(AppUtils.createAlertDateFormat().parse(d2)) <= 0;
        } catch (ParseException ignored) {
        }

        return false;
    }

    /**
     * Six hex pairs with a colon or hyphen after each of the first five; each group picks its own
     * separator, so "AA:BB-CC:DD:EE:FF" also matches. The pattern is compiled again on every call.
     */
    public static boolean isMacAddress(String input) {
        Pattern pattern = Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");
        Matcher matcher = pattern.matcher(input);
        return matcher.matches();
    }

    /**
     * Any stored value other than "0" counts as enabled; the setting must be present, since equals
     * is called on the returned string.
     */
    public static boolean isMockLocationEnabled(Context context) {
        return !Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
    }

    /**
     * Compares the fully qualified class name with each running service; returns false when the
     * ActivityManager service is unavailable.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Integer.MAX_VALUE asks for every entry, so no running service is cut off by a limit.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean getBusy() {
        return busy;
    }

    /**
     * Uploads start by themselves on a network change only for users whose grant token allows
     * auto sync.
     */
    public static boolean isUploadEnabled() {
        return App.getInstance().isAutoSync();
    }

    /**
     * Copies each LoginRecord field by field into a LoginHistoryItem so the list can be turned
     * into JSON for UploadService. The service starts only when the server is reachable, the
     * service is not already running, and there is either a non-empty list or stored history.
     */
    private static void uploadLoginHistory(Activity activity, List<LoginRecord> history) {
        List<LoginHistoryItem> uploadList = new ArrayList<>();
        // A null history leaves uploadList empty and skips the list extra below.
        if (history != null) {
            for (LoginRecord historyItem : history) {
                LoginHistoryItem h = new LoginHistoryItem();
                h.setId(historyItem.getId());
                h.setDeviceId(historyItem.getDeviceId());
                h.setLatitude(historyItem.getLatitude());
                h.setLongitude(historyItem.getLongitude());
                h.setTimestamp(historyItem.getTimestamp());
                h.setResult(historyItem.getResult());
                h.setOsVersion(historyItem.getOsVersion());
                h.setDeviceModel(historyItem.getDeviceModel());
                h.setAppVersion(historyItem.getAppVersion());
                h.setActionType(historyItem.getActionType());
                h.setUserId(historyItem.getUserId());
                uploadList.add(h);
            }
        }

        if (App.getInstance().isServerReachable()) {
            if (!AppUtils.isServiceRunning(activity, UploadService.class)) {
                // With an empty or null list, the service still starts if hasLoginHistory finds
                // stored history, but it gets no list extra.
                if ((history != null && history.size() > 0) || AppUtils.hasLoginHistory()) {
                    Intent serviceIntent = new Intent(activity, UploadService.class);
                    if (history != null && history.size() > 0) {
                        serviceIntent.putExtra("UPLOAD_LOGIN_HISTORY_LIST", new Gson().toJson(uploadList));
                    }
                    // From Android 8, a service started this way from the background must use
                    // startForegroundService; earlier versions take the plain startService call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(serviceIntent);
                    } else {
                        activity.startService(serviceIntent);
                    }
                }
            }
        }
    }

    /**
     * Whatever the server says, the user ends up logged out locally. A successful reply with
     * status "success" is the only case where the logout record is not saved to the local
     * repository for later upload.
     */
    public static void logout(Activity activity, ProgressBar progressBar, LinearLayout interfaceLayout) {
        // Coordinates stay 0.0 when App has no current location.
        double latitude = 0.0;
        double longitude = 0.0;

        if (App.getInstance().getCurrentLocation() != null) {
            latitude = App.getInstance().getCurrentLocation().getLatitude();
            longitude = App.getInstance().getCurrentLocation().getLongitude();
        }

        // The record is built before the network call so the same object can be saved locally from
        // any of the three exit paths.
        LoginRecord lastUserAction = new LoginRecord();
        lastUserAction.setLatitude(latitude);
        lastUserAction.setLongitude(longitude);
        lastUserAction.setTimestamp(System.currentTimeMillis());
        lastUserAction.setActionType("logout");
        lastUserAction.setUserId(App.getInstance().getCurrentUserId());
        lastUserAction.setResult("correct");

        LogoutPayload payload = new LogoutPayload(lastUserAction);

        ApiRequest request = new ApiRequest("logout", payload);
        String json = new Gson().toJson(request);
        Log.e(logTag, "Logout: " + json);

        if (App.getInstance().isServerReachable()) {
            // Shows the progress bar and blocks touches on the window; both callbacks undo this
            // first, before navigating away.
            AppUtils.toggleProgressWithLayout(activity, true, progressBar, interfaceLayout);
            // The task gets the action name "logout", the type "json" and the serialized
            // ApiRequest as its arguments.
            new ServerRequestTask(new ServerRequestTask.ResultCallback() {
                @Override
                public void onSuccess(String result) {
                    AppUtils.toggleProgressWithLayout(activity, false, progressBar, interfaceLayout);
                    Gson helper = new Gson();

                    ApiResponse response;
                    try {
                        // A body that is not valid JSON is routed to onFailure, so the logout
                        // record is still saved locally.
                        response = helper.fromJson(result, new TypeToken<ApiResponse>() {
                        }.getType());
                    } catch (JsonSyntaxException e) {
                        onFailure();
                        return;
                    }

                    // A null response, for example from an empty body, or any status other than
                    // "success" (case ignored), keeps the record locally for a later upload.
                    if (response == null || !response.getStatus().equalsIgnoreCase("success")) {
                        // save to local db
                        App.getInstance().getRepository().saveLoginRecord(lastUserAction, App.getInstance().getServerUrl());

                    }

                    // State is reset before LoginActivity starts, so the new screen sees a
                    // logged-out App.
                    App.getInstance().resetState();

                    // NEW_TASK together with CLEAR_TASK clears the task's existing activities, so
                    // Back cannot return to screens from the logged-in session.
                    Intent intent = new Intent(activity, LoginActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    activity.startActivity(intent);
                    activity.finish();
                }

                @Override
                public void onFailure() {
                    // Failure path: hides the progress bar, saves the record locally, then resets
                    // state and restarts LoginActivity the same way the success path does.
                    AppUtils.toggleProgressWithLayout(activity, false, progressBar, interfaceLayout);
                    // save to local db
                    App.getInstance().getRepository().saveLoginRecord(lastUserAction, App.getInstance().getServerUrl());

                    App.getInstance().resetState();

                    Intent intent = new Intent(activity, LoginActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    activity.startActivity(intent);
                    activity.finish();
                }
            }).execute("logout", "json", json);
        } else {
            // save to local db
            App.getInstance().getRepository().saveLoginRecord(lastUserAction, App.getInstance().getServerUrl());

            // Offline path: no progress is shown and no request is made; the record saved just
            // above waits for a later upload.
            App.getInstance().resetState();

            Intent intent = new Intent(activity, LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Returns 32 lowercase hex characters, or "" if MD5 is unavailable. getBytes uses the platform
     * default charset. Each byte is masked to 0..255 and left-padded, so 0x0A becomes "0a" rather
     * than "a".
     */
    public static String md5Hex(String key) {
        String msgDigest = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(key.getBytes());
            byte[] bytes = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aByte : bytes) {
                String hex = Integer.toHexString(0xFF & aByte);
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            msgDigest = hexString.toString();

        } catch (NoSuchAlgorithmException ignored) {
        }
        return msgDigest;
    }

    /**
     * Decrypts with the private key stored in AndroidKeyStore under the fixed alias; the entry
     * must already exist. RSA with PKCS#1 padding handles one block, so the input must be exactly
     * one key-sized ciphertext.
     */
    public static byte[] rsaDecrypt(byte[] encryptedData) throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // AndroidKeyStore is loaded with a null parameter, since it has no stream to read.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        String alias = "BJALICJN";
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);

        // The provider name is chosen by API level, and Cipher.getInstance throws
        // NoSuchProviderException if the name is unknown on the device.
        String provider = "AndroidOpenSSL";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            provider = "AndroidKeyStoreBCWorkaround"; // API 23 Android 6 Marshmallow
        }
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
        c.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

        return c.doFinal(encryptedData);
    }

    /**
     * Encrypts with the public key from the certificate of the same keystore entry, so rsaDecrypt
     * can reverse the output. PKCS#1 v1.5 limits the input to the key size in bytes minus 11.
     */
    public static byte[] rsaEncrypt(byte[] data) throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        String alias = "BJALICJN";
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
        // The public key is taken from the entry's certificate because a PrivateKeyEntry holds the
        // private key and its certificate chain, not a separate public key.
        Certificate cert = privateKeyEntry.getCertificate();
        PublicKey pubkey = cert.getPublicKey();

        String provider = "AndroidOpenSSL";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            provider = "AndroidKeyStoreBCWorkaround"; // API 23 Android 6 Marshmallow
        }
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
        c.init(Cipher.ENCRYPT_MODE, pubkey);

        return c.doFinal(data);
    }

    /**
     * Filter for the connectivity-change broadcast, for use when registering a receiver.
     */
    public static IntentFilter connectivityIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return filter;
    }

    public static void setBusy(boolean state) {
        busy = state;
    }

    /**
     * Stores the caller's array reference as is, so later edits by the caller show up in
     * getHistoryRows.
     */
    public static void setHistoryRows(String[][] tableData) {
        historyRows = tableData;
    }

    /**
     * Returns 64 lowercase hex characters. If SHA-256 is unavailable it returns null, unlike
     * md5Hex, which returns "".
     */
    public static String sha256Hex(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(key.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte aHash : hash) {
                String hex = Integer.toHexString(0xff & aHash);
                while (hex.length() < 2) hex = "0" + hex;
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException ignored) {
        }

        return null;
    }

    /**
     * Shows the custom_alert_box layout with the message; the skip button is hidden on every call.
     * OK dismisses the dialog and also finishes the activity when finish is true.
     */
    public static void showAlertDialog(final Activity activity, String message, final boolean finish, boolean skip) {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.custom_alert_box);

        TextView text = dialog.findViewById(R.id.text_message);
        text.setText(message);

        Button btnOk = dialog.findViewById(R.id.button_ok);
        Button btnSkip = dialog.findViewById(R.id.button_skip);

        btnSkip.setVisibility(View.GONE);

        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (finish) {
                    activity.finish();
                }
            }
        });

        dialog.show();
    }

    /**
     * Anchors the snackbar to the first child of the content view and shows nothing if that child
     * is missing. The text is red on black and may wrap to four lines.
     */
    public static void showErrorSnackbar(Activity activity) {
        ViewGroup v = activity.findViewById(android.R.id.content);
        ViewGroup vg = (ViewGroup) v.getChildAt(0);
        if (vg != null) {
            Snackbar snackbar = Snackbar.make(vg, activity.getResources().getString(R.string.error_http), Snackbar.LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setMaxLines(4);
            // Context.getColor needs API 23, so up to that level the Resources.getColor call is
            // used instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                tv.setTextColor(activity.getResources().getColor(R.color.red));
            } else {
                tv.setTextColor(activity.getColor(R.color.red));
            }

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.black));
            } else {
                snackbar.getView().setBackgroundColor(activity.getColor(R.color.black));
            }
            snackbar.show();
        }
    }

    /**
     * Fades the progress bar over the system short animation time and makes the whole window
     * ignore touches while it is shown. Every call with show true must be followed by one with
     * show false, or the screen stays unresponsive.
     */
    public static void toggleProgress(final Activity activity, final boolean show, final ProgressBar progressBar) {
        int animTime = activity.getApplicationContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set right away and again when the animation ends; setListener replaces any
        // listener from an earlier call on the same view.
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(animTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        Window window = activity.getWindow();
        if (show) {
            // FLAG_NOT_TOUCHABLE stops the window from receiving touch events until clearFlags
            // removes it.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Works the same way as toggleProgress; logout calls it with true before the request and with
     * false in both callbacks.
     */
    public static void toggleProgressWithLayout(final Activity activity, final boolean show, final ProgressBar progressBar, final LinearLayout interfaceLayout) {
        int animTime = activity.getApplicationContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(animTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        Window window = activity.getWindow();
        if (show) {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Same layout rules as showErrorSnackbar, but with the caller's message in white text on
     * black.
     */
    public static void showSnackbar(Activity activity, String message) {
        ViewGroup v = activity.findViewById(android.R.id.content);
        ViewGroup vg = (ViewGroup) v.getChildAt(0);
        if (vg != null) {
            Snackbar snackbar = Snackbar.make(vg, message, Snackbar.LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setMaxLines(4);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                tv.setTextColor(activity.getResources().getColor(R.color.white));
            } else {
                tv.setTextColor(activity.getColor(R.color.white));
            }

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.black));
            } else {
                snackbar.getView().setBackgroundColor(activity.getColor(R.color.black));
            }
            snackbar.show();
        }
    }

    public static void showToast(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing when the server is unreachable. With location in use, it observes the stored
     * login records for the current server URL, and each time the list changes it may start
     * UploadService with that list. Otherwise it starts the service without a list, but only when
     * stored history exists. The activity must be a LifecycleOwner, or the cast throws.
     */
    public static void startHistoryUploadIfNeeded(final Activity activity) {
        if (App.getInstance().isServerReachable()) {
            if (App.getInstance().isUseLocation()) {
                App.getInstance().getRepository().getLoginRecords(App.getInstance().getServerUrl()).observe((LifecycleOwner) activity, list -> uploadLoginHistory(activity, list));
            } else {
                if (App.getInstance().isServerReachable()) {
                    if (!AppUtils.isServiceRunning(activity, UploadService.class)) {
                        if (AppUtils.hasLoginHistory()) {
                            // This branch starts the service with the application context, while
                            // uploadLoginHistory uses the activity.
                            Intent serviceIntent = new Intent(App.getInstance().getApplicationContext(), UploadService.class);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                activity.startForegroundService(serviceIntent);
                            } else {
                                activity.startService(serviceIntent);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks a decode subsample factor from the smaller of the rounded height and width ratios. It
     * then raises the factor until the decoded pixel count is at most twice the requested count.
     * For example, 4000x3000 to 1000x750 gives ratios 4 and 4, and 12,000,000/16 = 750,000 is
     * within 1,500,000, so the result is 4.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = Math.min(heightRatio, widthRatio);
        }
        final float totalPixels = (float) width * height;
        final float totalReqPixelsCap = (float) reqWidth * reqHeight * 2;
        // Each step divides the pixel count by the square of the factor, so the loop ends quickly
        // even for large images.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Resizes the image to fit within maxWidth by maxHeight while keeping its aspect ratio, then
     * applies EXIF rotation. The result is written back over the same file as JPEG at quality 100,
     * and a MediaStore row with title, date and MIME type is added. Out-of-memory and IO errors
     * are caught and ignored, so the file may be left unchanged.
     */
    public static void compressImage(Context context, File file, float maxHeight, float maxWidth) {

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode returns no bitmap and only fills outWidth and
        // outHeight.
        bmOptions.inJustDecodeBounds = true;

        Bitmap bmp = BitmapFactory.decodeFile(file.toString(), bmOptions);

        int actualHeight = bmOptions.outHeight;
        int actualWidth = bmOptions.outWidth;

        float imgRatio = (float) actualWidth / (float) actualHeight;
        float maxRatio = maxWidth / maxHeight;

        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // Relatively taller than the box: height is fixed to the max. For example, 3000x4000
            // in a 1000x1000 box has ratio 0.75 < 1, so the scale is 1000/4000 = 0.25, giving
            // 750x1000.
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }

        // outWidth and outHeight still hold the original size here, so the factor compares the
        // original with the target size.
        bmOptions.inSampleSize = calculateInSampleSize(bmOptions, actualWidth, actualHeight);
        bmOptions.inJustDecodeBounds = false;
        // A 16 KB scratch buffer for the decoder, in place of its own default allocation.
        bmOptions.inTempStorage = new byte[16384];

        try {
            // If this decode runs out of memory, bmp keeps the null result of the bounds-only
            // pass.
            bmp = BitmapFactory.decodeFile(file.toString(), bmOptions);
        } catch (OutOfMemoryError ignored) {
        }

        FileOutputStream fos = null;
        Bitmap scaledBitmap = null;

        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError ignored) {
        }

        // After a subsampled decode, outWidth and outHeight hold the decoded size. For example,
        // 4000x3000 decoded at factor 4 is 1000x750, so drawing into 1000x750 gives a scale of
        // 1.0.
        float scaleX = actualWidth / (float) bmOptions.outWidth;
        float scaleY = actualHeight / (float) bmOptions.outHeight;
        float pivotX = actualWidth / 2f;
        float pivotY = actualHeight / 2f;

        Matrix matrix = new Matrix();
        // Scaling about the target centre, together with drawing the source centred on that point,
        // stretches the decoded bitmap to fill the target exactly.
        matrix.setScale(scaleX, scaleY, pivotX, pivotY);

        if (scaledBitmap != null) {
            Canvas canvas = new Canvas(scaledBitmap);
            canvas.setMatrix(matrix);
            canvas.drawBitmap(bmp, pivotX - bmp.getWidth() / 2, pivotY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        ExifInterface exif;
        try {
            exif = new ExifInterface(file.toString());
            // Only the 90, 180 and 270 rotation tags change the matrix; flips and undefined
            // orientations leave it as the identity.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Matrix matrix1 = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix1.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix1.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix1.postRotate(270);
            }

            if (scaledBitmap != null) {
                // Builds a rotated copy; for 90 or 270 degrees, width and height swap.
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix1,
                        true);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The JPEG is encoded in memory first, so the file is opened for overwrite only
                // after encoding has finished.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                ContentResolver cr = context.getContentResolver();
                File f = new File(file.toString());
                String name = f.getName();
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.TITLE, name);
                cv.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // Inserts metadata only; nothing is written through the returned URI, and the
                // image bytes go to the file path below.
                cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                fos = new FileOutputStream(file.toString());
                fos.write(out.toByteArray());
                fos.close();
            }
        } catch (IOException ignored) {
        } finally {
            // Closes the stream when write failed partway; after a successful close above, a
            // second close has no effect.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * One filter for Bluetooth state, location provider changes, connectivity changes, the app's
     * own "UPLOAD_SERVICE_STOPPED" action and boot completion.
     */
    public static IntentFilter serviceEventFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("UPLOAD_SERVICE_STOPPED");
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        return filter;
    }

    /**
     * Parses a timestamp in the server zone and formats it in the device zone with its GMT offset.
     * The XXX offset pattern is used from API 24 and ZZZZ before that. Any exception, including a
     * null input, yields "".
     */
    public static String formatDateWithZone(String dateTime) {
        String date = "";
        try {
            SimpleDateFormat inputFormat = AppUtils.createServerDateFormat();
            Date d = inputFormat.parse(dateTime);
            if (d != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Divided by 1000 because formatEpoch multiplies seconds back into
                    // milliseconds; the server format has no sub-second part to lose.
                    date = AppUtils.formatEpoch(d.getTime() / 1000, "dd/MM/yy h:mm a 'GMT' XXX");
                } else {
                    date = AppUtils.formatEpoch(d.getTime() / 1000, "dd/MM/yy h:mm a 'GMT' ZZZZ");
                }
            }
        } catch (Exception ignored) {
        }

        return date;
    }

    /**
     * Schedules UploadService as job 170 on any network. The 2000 ms override deadline lets the
     * job run within about two seconds even if its constraints are not yet met.
     */
    public static void scheduleUploadJob(Context context) {
        JobInfo.Builder builder = new JobInfo.Builder(170, new ComponentName(context, UploadService.class));
        builder.setRequiresCharging(false);
        builder.setOverrideDeadline(2000);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        // cancelAll removes every pending job of this app, not only job 170, before the new one is
        // scheduled.
        scheduler.cancelAll();
        scheduler.schedule(builder.build());
    }

    /**
     * Packs the tens digit into the high nibble and the units digit into the low nibble. For
     * example, 45 gives "0100" + "0101" = 0x45 (69). Byte.parseByte accepts at most 127, so inputs
     * 80 to 99, whose bit strings exceed 127, throw NumberFormatException.
     */
    public static byte encodeBcdByte(int i) {
        int least = i % 10;
        int low = (byte) least;
        double fl = Math.floor(i / 10.0);
        int high = (byte) fl;
        return Byte.parseByte(String.format("%4s", Integer.toBinaryString(high & 0xFF)).replace(' ', '0') + String.format("%4s", Integer.toBinaryString(low & 0xFF)).replace(' ', '0'), 2);
    }

    /**
     * Same packing into an int, so 0..99 all fit; 99 gives 0x99 (153). From 100 upward the tens
     * value needs more than four bits; for example, 123 gives "1100" + "0011" = 204.
     */
    public static int encodeBcdInt(int i) {
        int least = i % 10;
        int low = (byte) least;
        double fl = Math.floor(i / 10.0);
        int high = (byte) fl;
        return Integer.parseInt(String.format("%4s", Integer.toBinaryString(high & 0xFF)).replace(' ', '0') + String.format("%4s", Integer.toBinaryString(low & 0xFF)).replace(' ', '0'), 2);
    }

    /**
     * Reverses aesGcmEncrypt: URL-decode, Base64-decode, then AES-GCM with a 128-bit tag and a
     * fixed 16-byte nonce, using App's key. Listed cipher errors, a wrong tag and a missing key
     * (init then throws InvalidKeyException) all return "". Malformed Base64 throws
     * IllegalArgumentException, which is not caught.
     */
    public static String aesGcmDecrypt(String cipherText) {
        byte[] decodedKey;
        String result = "";
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            decodedKey = "7285186807871109".getBytes();
            // GCMParameterSpec takes the tag length in bits first, then the nonce bytes.
            GCMParameterSpec spec = new GCMParameterSpec(128, decodedKey);

            cipher.init(Cipher.DECRYPT_MODE, AppUtils.loadAesKey(), spec);

            cipherText = URLDecoder.decode(cipherText, "UTF-8");
            result = new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException | UnsupportedEncodingException ignored) {
        }

        return result;
    }

    /**
     * The key comes from the last path segment of the server URL, trimmed and lowercased, then
     * MD5-hashed twice. split drops trailing empty strings, so a URL ending in "/abc/" still
     * yields "abc". ECB without padding needs the hex input to decode to a multiple of 16 bytes;
     * otherwise the result is null.
     */
    public static byte[] aesEcbDecrypt(String encryptedText) {
        byte[] decodedKey;
        try {
            String[] keyParts = App.getInstance().getServerUrl().split("/");
            // md5Hex returns 32 hex characters, which hexToBytes turns into 16 bytes, an AES-128
            // key.
            decodedKey = hexToBytes(AppUtils.md5Hex(AppUtils.md5Hex(keyParts[keyParts.length - 1].trim().toLowerCase())));
            SecretKeySpec key = new SecretKeySpec(decodedKey, "AES");
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key);

            return c.doFinal(hexToBytes(encryptedText));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException ignored) {
        } catch (Exception e) {
            // Any other exception, for example a NumberFormatException from a non-hex input, is
            // logged at debug level and the result is null.
            Log.d(logTag, e.getMessage());
        }

        return null;
    }

    /**
     * UTF-8 bytes are encrypted with AES-GCM, then Base64-encoded in DEFAULT mode (line breaks
     * every 76 characters and a trailing newline) and URL-encoded so '+', '/', '=' and newlines
     * are escaped. Returns null on failure, whereas aesGcmDecrypt returns "".
     */
    public static String aesGcmEncrypt(String data) {
        byte[] decodedKey;
        String result = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            decodedKey = "7285186807871109".getBytes();
            GCMParameterSpec spec = new GCMParameterSpec(128, decodedKey);

            cipher.init(Cipher.ENCRYPT_MODE, AppUtils.loadAesKey(), spec);
            result = Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
            result = URLEncoder.encode(result, "UTF-8");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException | UnsupportedEncodingException ignored) {
        }

        return result;
    }

    /**
     * Takes epoch seconds, not milliseconds; the pattern uses the default locale and the device
     * time zone.
     */
    public static String formatEpoch(long epoch, String pattern) {
        Date date = new Date(epoch * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }

    /**
     * Parses with the server zone and formats in the device zone, because a new SimpleDateFormat
     * defaults to the device zone. Input that fails to parse is returned unchanged.
     */
    public static String formatTimestampForDisplay(String input) {
        Date d = null;

        try {
            d = AppUtils.createServerDateFormat().parse(input);
        } catch (ParseException e) {
            return input;
        }

        SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd/MM/yy h:mm a 'GMT' XXX", Locale.getDefault());

        return sdfDateTime.format(d);
    }

    /**
     * Truncates toward zero: 90 seconds gives 1, and -90 seconds gives -1 when stop is before
     * start.
     */
    private static long minutesBetween(Date dateStart, Date dateStop) {
        long diff = dateStop.getTime() - dateStart.getTime();
        return TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns -1 when either string fails to parse; -1 can also be a real result when date2 is one
     * minute earlier than date1.
     */
    public static long minutesBetweenStrings(String date1, String date2) {
        long count = -1;

        try {
            Date d1 = AppUtils.createServerDateFormat().parse(date1);
            Date d2 = AppUtils.createServerDateFormat().parse(date2);

            count = AppUtils.minutesBetween(d1, d2);
        } catch (ParseException ignored) {
        }

        return count;
    }

    /**
     * Takes a whole number of seconds as text. For example, 3725 gives 1 hour, a remainder of 125,
     * then 2 minutes and 5 seconds, so "1h 2m 5s". "0" and "" give "". Non-numeric text throws
     * NumberFormatException, and a null input throws from equals.
     */
    public static String formatDuration(String duration) {
        if (duration.equals("0") || duration.isEmpty()) {
            return "";
        }

        int duration_seconds = Integer.parseInt(duration);

        int hour = duration_seconds / 3600;
        duration_seconds = duration_seconds % 3600;

        int min = duration_seconds / 60;
        int sec = duration_seconds % 60;

        // Once hours are shown, minutes are always shown too: 3605 gives "1h 0m 5s"; 65 gives "1m
        // 5s".
        if (hour > 0 || min > 0) {
            if (hour > 0) {
                return String.format(Locale.getDefault(), "%dh %dm %ds", hour, min, sec);
            } else {
                return String.format(Locale.getDefault(), "%dm %ds", min, sec);
            }
        }

        return String.format(Locale.getDefault(), "%ds", sec);
    }

    /**
     * Four-digit year, 24-hour clock, device zone and default locale.
     */
    public static SimpleDateFormat createDateTimeFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf;
    }

    /**
     * Two-digit year in UTC; when parsing, SimpleDateFormat places a "yy" year within 80 years
     * before and 20 years after the formatter's creation.
     */
    public static SimpleDateFormat createUtcDateFormat() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat;
    }

    /**
     * Decodes App's Base64 key string into an AES key spec. Returns null when no key is set or
     * decoding fails, and callers then fail in Cipher.init. The cipher accepts only 16-, 24- or
     * 32-byte keys.
     */
    private static java.security.Key loadAesKey() {
        byte[] decodedKey;

        try {
            if (App.getInstance().getAesKey() != null) {
                decodedKey = Base64.decode(App.getInstance().getAesKey(), Base64.DEFAULT);
                return new SecretKeySpec(decodedKey, "AES");
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Uses only the zone ID before the first ';' of App's server time zone, and falls back to the
     * device zone when that setting is empty. TimeZone.getTimeZone returns GMT for an ID it does
     * not recognize.
     */
    public static SimpleDateFormat createServerDateFormat() {
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        if (!TextUtils.isEmpty(App.getInstance().getServerTimeZone())) {
            serverFormat.setTimeZone(TimeZone.getTimeZone(App.getInstance().getServerTimeZone().split(";")[0]));
        } else {
            serverFormat.setTimeZone(TimeZone.getDefault());
        }
        return serverFormat;
    }

    /**
     * 12-hour clock with an AM/PM marker; the marker text follows the default locale, so parsing
     * must use the same locale.
     */
    public static SimpleDateFormat createAlertDateFormat() {
        SimpleDateFormat alertFormat = new SimpleDateFormat("dd-MM-yyyy h:mm a", Locale.getDefault());
        alertFormat.setTimeZone(TimeZone.getDefault());
        return alertFormat;
    }

    /**
     * The server pattern, fixed to UTC instead of the server zone.
     */
    public static SimpleDateFormat createUtcServerDateFormat() {
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcFormat;
    }

    /**
     * Returns the stored reference, or null if setHistoryRows has not been called.
     */
    public static String[][] getHistoryRows() {
        return historyRows;
    }

    /**
     * The preference key is the encrypted form of "historyarray", recomputed on each call. It
     * matches the stored entry only while the same AES key and nonce are in place. The stored
     * value must decrypt to a JSON array of Product.
     */
    public static boolean hasLoginHistory() {
        if (App.getInstance().getAppPrefs().contains(aesGcmEncrypt("historyarray"))) {
            String decryptedList = aesGcmDecrypt(App.getInstance().getAppPrefs().getString(aesGcmEncrypt("historyarray"), ""));
            List<Product> uploadList = new Gson().fromJson(decryptedList, new TypeToken<List<Product>>() {
            }.getType());
            return !uploadList.isEmpty();
        }
        return false;
    }

    /**
     * Turns hex text into bytes, two characters per byte. An odd length drops the last character,
     * so "abc" gives the single byte 0xab. Null or "" returns null, and non-hex characters throw
     * NumberFormatException.
     */
    private static byte[] hexToBytes(String hex) {

        List<Byte> bytes = new ArrayList<>();
        if (hex != null && !hex.equals("")) {
            if (hex.length() % 2 == 1) {
                hex = hex.substring(0, hex.length() - 1);
            }

            for (int i = 0; i < hex.length(); i += 2) {
                bytes.add((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
            }

            byte[] array = new byte[bytes.size()];

            for (int i = 0; i < bytes.size(); i++) {
                array[i] = bytes.get(i);
            }

            return array;
        }
        return null;
    }

    /**
     * Returns early on a null activity, window or decor view. Otherwise it hides the soft keyboard
     * for the decor view's window token, whichever view has focus.
     */
    public static void hideKeyboard(Activity context) {
        if (context == null) {
            return;
        } else if (context.getWindow() == null) {
            return;
        } else if (context.getWindow().getDecorView() == null) {
            return;
        }

        InputMethodManager inputManager;
        inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null)
            inputManager.hideSoftInputFromWindow(context.getWindow().getDecorView().getWindowToken(), 0);
    }
}
