/*
 * Runs the login screen: it checks the form, tests the network and server reachability, then signs
 * in online through ServerRequestTask or falls back to matching cached credentials offline. An
 * online success writes the user id, server, encoded password, access flags and login time into
 * app prefs through AppUtils.aesGcmEncrypt, opens per-user lock prefs, syncs settings with
 * SettingsSyncTask and routes to the next screen by notification extras or pending sync. Offline
 * login reuses those stored values and only proceeds inside an offline-hours window measured from
 * the saved time. Biometric login feeds the stored, already encoded password into the same online
 * and offline path by setting isPasswordEncrypted, which the login button clears again. Async
 * callbacks share state through fields such as loginResponse, validationCode,
 * passwordChangeRequired and the notification fields read in onCreate.
 */
package com.belderen.wmsenshub_enterprise.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Observer;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.accesslocks.AccessActivity;
import com.belderen.wmsenshub_enterprise.services.AppUtils;
import com.belderen.wmsenshub_enterprise.services.ServerRequestTask;
import com.belderen.wmsenshub_enterprise.services.SettingsSyncTask;

import app.comms.BiometricHelper;
import app.comms.ConnectionCheckTask;
import app.data.LoginRecord;
import app.data.ServerRecord;
import app.model.ContactDetails;
import app.model.LoginParser;
import security.RootChecker;
import auth.token.PushToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Tag for every Log call in this class.
     */
    private static final String TAG = LoginActivity.class.getSimpleName();

    // UI references.
    Dialog alertDialog;
    private EditText emailField;
    private EditText passwordField;
    private TextView biometricView;
    private TextView forgotPasswordView;
    private AutoCompleteTextView serverField;
    private ProgressBar progressBar;
    private LinearLayout loginForm;
    /**
     * Filled by loginOnline and read by onLoginSuccess. ContactDetails fields are reused: street
     * holds the login status, town the user id, postal code the value saved as "uname", region the
     * login token, telephone the validation code and mobile the access-flag string.
     */
    private ContactDetails loginResponse;
    /**
     * Latitude and longitude are sent as text with the login request and copied into each
     * LoginRecord.
     */
    private double latitude;
    private double longitude;
    /**
     * Created in onCreate only when hasSavedCredentials is true, so it stays null otherwise; the
     * biometric click handler checks for that.
     */
    private BiometricHelper biometricHelper;
    /**
     * Taken from the telephone field or the fifth ";;" part of a text response; the validation
     * route in onLoginSuccess needs it non-empty.
     */
    private String validationCode;
    /**
     * True when the password already holds its encoded form, as on the biometric path. It decides
     * whether AppUtils.md5Hex is applied before sending, comparing and storing the password.
     */
    private boolean isPasswordEncrypted;
    /**
     * Set when the server answers "change_password"; onLoginSuccess then opens SettingsActivity
     * instead of syncing settings.
     */
    private boolean passwordChangeRequired = false;
    /**
     * Set in onCreate whenever the launching intent carries any extras, with notificationType
     * defaulting to "" when the notification extra is absent.
     */
    private boolean hasNotification = false;
    private String notificationType = "";

    /**
     * Stores the last successful online login time, which loginOffline later compares with the
     * current time. getServerTime() is read as seconds and multiplied by 1000 to get milliseconds,
     * so 1700000000 becomes 1700000000000. Long.parseLong throws NumberFormatException if the user
     * name is not all digits.
     */
    private void saveTimestamp() {
        if (App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("timestamp"))) {
            App.getInstance().getAppPrefs().edit().remove(AppUtils.aesGcmEncrypt("timestamp")).apply();
        }
        // The key and the formatted date are both passed through AppUtils.aesGcmEncrypt, so they
        // must be read back with the same aesGcmEncrypt/aesGcmDecrypt pair.
        App.getInstance().getAppPrefs().edit().putString(AppUtils.aesGcmEncrypt("timestamp"), AppUtils.aesGcmEncrypt(AppUtils.createServerDateFormat().format(Long.parseLong(App.getInstance().getServerTime()) * 1000L))).apply();
    }

    /**
     * Shows a non-cancelable dialog with only its OK button visible. With exitApp true, OK
     * finishes the activity and ends the process, which the rooted-device check in onCreate relies
     * on.
     */
    private void showMessageDialog(String message, final boolean exitApp) {
        alertDialog = new Dialog(this);
        alertDialog.setContentView(R.layout.custom_alert_box);
        alertDialog.setCancelable(false);
        TextView tvNote = alertDialog.findViewById(R.id.text_message);
        tvNote.setText(message);
        Button btnOk = alertDialog.findViewById(R.id.button_ok);
        Button btnSkip = alertDialog.findViewById(R.id.button_skip);
        btnSkip.setVisibility(View.GONE);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                if (exitApp) {
                    finish();
                    System.exit(0);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Returns true only when the biometric setting is on and the stored username, password and
     * server all decrypt to non-empty text. Enabling the setting also marks the network ready,
     * even when a credential is missing.
     */
    private boolean hasSavedCredentials() {
        String username = "";
        if (App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("username"))) {
            username = AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("username"), ""));
        }

        String password = "";
        if (App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("password"))) {
            password = AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("password"), ""));
        }

        String serverName = "";
        if (App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("servername"))) {
            serverName = AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("servername"), ""));
        }

        boolean isBiometricEnabled = false;
        if (SettingsSyncTask.isSettingEnabled(getString(R.string.biometric_flag))) {
            isBiometricEnabled = true;
            App.getInstance().setNetworkReady(true);
        }

        return isBiometricEnabled && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)
                && !TextUtils.isEmpty(serverName);
    }

    /**
     * Only the first missing field gets an error: email is checked before server. With both
     * filled, a "forgot_password" request goes out with the email and server text while the
     * progress bar covers the form.
     */
    private void attemptForgotPassword() {
        if (TextUtils.isEmpty(emailField.getText())) {
            emailField.setError(getResources().getString(R.string.error_field_required));
            emailField.requestFocus();
        } else if (TextUtils.isEmpty(serverField.getText())) {
            serverField.setError(getResources().getString(R.string.error_field_required));
            serverField.requestFocus();
        } else {
            AppUtils.toggleProgressWithLayout(this, true, progressBar, loginForm);
            new ServerRequestTask(new ServerRequestTask.ResultCallback() {
                @Override
                public void onSuccess(String result) {
                    String message;
                    // Any response text containing "success" counts as success; every other
                    // response, and onFailure, shows the reset error message.
                    if (result.contains("success")) {
                        //success
                        message = getString(R.string.reset_password_msg);
                    } else {
                        //error
                        message = getString(R.string.error_password_reset_msg);
                    }
                    // Both callbacks show their message and then hide the progress bar, giving the
                    // form back to the user.
                    showMessageDialog(message, false);
                    AppUtils.toggleProgressWithLayout(LoginActivity.this, false, progressBar, loginForm);
                }

                @Override
                public void onFailure() {
                    showMessageDialog(getString(R.string.error_password_reset_msg), false);
                    AppUtils.toggleProgressWithLayout(LoginActivity.this, false, progressBar, loginForm);
                }
            }).execute("forgot_password", emailField.getText().toString(), serverField.getText().toString());
        }
    }

    /**
     * Asynchronous: the push token arrives later in onPushTokenReady, and nothing is stored when
     * the task fails.
     */
    private void fetchPushToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(LoginActivity::onPushTokenReady);
    }

    /**
     * True only when a server name is saved and its decrypted value equals the current field text
     * exactly, case and spacing included.
     */
    private boolean isSavedServerMatch() {
        return App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("servername")) &&
                AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("servername"), "")).equals(serverField.getText().toString());
    }

    private static void onPushTokenReady(Task task) {
        if (task.isSuccessful()) {
            String pushToken = ((PushToken) task.getResult()).getToken();
            App.getInstance().setPushToken(pushToken);
            Log.d(TAG, pushToken);
        }
    }

    /**
     * Rebuilds the session from stored values without the server. The current user id comes from
     * the saved "userid" entry, and the password is encoded unless it already is. The access flags
     * come from the saved grant token. It opens the lock prefs for that user, then lets the saved
     * login time decide whether to proceed.
     */
    private void loginOffline(String userId, String password) {
        AppUtils.toggleProgressWithLayout(this, false, progressBar, loginForm);

        String serialNumber = AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("userid"), ""));
        App.getInstance().setCurrentUserId(serialNumber);
        App.getInstance().setEmail(userId);
        if (!isPasswordEncrypted) {
            password = AppUtils.md5Hex(password);
        }
        App.getInstance().setPasswordHash(password);
        String grantToken = AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("granttoken"), ""));
        // The flags are read by character position. For the token "0000010010", index 5 is '1', so
        // auto sync is on, and index 8 is '1', so offline mode is on. A token of ten or fewer
        // characters leaves both App settings unchanged.
        if (grantToken != null && grantToken.length() > 9) {
            boolean canAutoSync = grantToken.substring(5, 6).equals("1");
            boolean canWorkOffline = grantToken.substring(8, 9).equals("1");
            App.getInstance().setAutoSync(canAutoSync);
            App.getInstance().setOfflineMode(canWorkOffline);
        }

        //dump lock prefs based on serial number
        App.getInstance().setLockPrefs(getSharedPreferences(AppUtils.aesGcmEncrypt(App.getInstance().getCurrentUserId()), MODE_PRIVATE));

        // The last operated lock is restored only when the typed server equals the saved one; a
        // stored empty value is passed on as "".
        if (isSavedServerMatch()) {
            if (App.getInstance().getLockPrefs().contains(AppUtils.aesGcmEncrypt("LAST_OPERATED_LOCK"))) {
                String lock = App.getInstance().getLockPrefs().getString(AppUtils.aesGcmEncrypt("LAST_OPERATED_LOCK"), "");
                if (TextUtils.isEmpty(lock)) {
                    lock = "";
                } else {
                    lock = AppUtils.aesGcmDecrypt(lock);
                }
                App.getInstance().rememberLastLock(lock);
            }
        }

        String timestamp = AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("timestamp"), ""));

        String message = "Please go online to login first before using offline mode.";
        // A missing user id or login time means no online login was ever saved on this device, so
        // offline mode is refused.
        if (TextUtils.isEmpty(serialNumber) || TextUtils.isEmpty(timestamp)) {
            AppUtils.showAlertDialog(LoginActivity.this, message, false, true);
            return;
        }

        // The saved timestamp and "now" use the same date format, so minutesBetweenStrings
        // compares like with like. A negative difference means the saved login time is later than
        // the device clock.
        String now = AppUtils.createServerDateFormat().format(System.currentTimeMillis());
        Log.e(TAG, "diff: " + AppUtils.minutesBetweenStrings(timestamp, now) + ", duration: " + App.getInstance().getOfflineHours());
        long diff = AppUtils.minutesBetweenStrings(timestamp, now);
        // Three outcomes follow from the minute difference. A negative value shows the date/time
        // mismatch alert. A value up to getOfflineHours() * 60 lets the login proceed, and
        // anything larger asks the user to go online. With 24 offline hours the limit is 1440, so
        // 1439 proceeds and 1441 is refused.
        if (diff < 0) {
            //this means phone time does not match server time
            passwordField.setText("");
            message = "Mobile Date/Time Mismatch";
            AppUtils.showAlertDialog(LoginActivity.this, message, false, true);
        } else if (diff <= (App.getInstance().getOfflineHours() * 60L)) {
            // Writes the user id just read back into prefs before leaving the screen.
            App.getInstance().getAppPrefs().edit().putString(AppUtils.aesGcmEncrypt("userid"), AppUtils.aesGcmEncrypt(serialNumber)).apply();
            Intent intent;
            // A pending sync sends the user to AccessActivity instead of MainActivity.
            if (App.getInstance().isSyncPending()) {
                intent = new Intent(LoginActivity.this, AccessActivity.class);
            } else {
                intent = new Intent(LoginActivity.this, MainActivity.class);
            }
            // These flags clear the task, so Back from the next screen does not return to this
            // login screen.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        } else {
            passwordField.setText("");
            message = "You need to be online within the last " + App.getInstance().getOfflineHours() + " hours to login offline.";
            AppUtils.showAlertDialog(LoginActivity.this, message, false, true);
        }
    }


    /**
     * Called for the "correct" and "change_password" statuses. It copies the user id, token and
     * access flags into App and persists server, username, name, encoded password, device id and
     * user id. Then it either forces a password change or syncs settings and routes onward.
     */
    @SuppressLint("HardwareIds")
    private void onLoginSuccess(final String email, final String password, String response) {
        App.getInstance().setCurrentUserId(loginResponse.getTown());
        App.getInstance().setLoginToken(loginResponse.getRegion());

        boolean canAutoSync = false;
        boolean canWorkOffline = false;
        validationCode = loginResponse.getTelephone();

        // Flags and the saved grant token are updated only when the access string is non-empty;
        // otherwise both flags become false and the stored grant token keeps its old value for
        // offline use. Both substring reads assume at least nine characters.
        if (!TextUtils.isEmpty(loginResponse.getMobile())) {
            //accessFlags
            canAutoSync = loginResponse.getMobile().substring(5, 6).equals("1");
            canWorkOffline = loginResponse.getMobile().substring(8, 9).equals("1");
            App.getInstance().getAppPrefs().edit().putString(AppUtils.aesGcmEncrypt("granttoken"), AppUtils.aesGcmEncrypt(loginResponse.getMobile())).apply();
        }
        App.getInstance().setAutoSync(canAutoSync);
        App.getInstance().setOfflineMode(canWorkOffline);

        App.getInstance().setEmail(email);
        // The stored device id is always the encoded form of the password, whichever path supplied
        // it: the biometric path already holds the encoded value.
        App.getInstance().setPasswordHash(isPasswordEncrypted ? password : AppUtils.md5Hex(password));

        //dump lock prefs based on serial number
        App.getInstance().setLockPrefs(getSharedPreferences(AppUtils.aesGcmEncrypt(App.getInstance().getCurrentUserId()), MODE_PRIVATE));

        // Same last-lock restore as in loginOffline, and it needs the lock prefs opened just
        // above.
        if (isSavedServerMatch()) {
            if (App.getInstance().getLockPrefs().contains(AppUtils.aesGcmEncrypt("LAST_OPERATED_LOCK"))) {
                String lock = App.getInstance().getLockPrefs().getString(AppUtils.aesGcmEncrypt("LAST_OPERATED_LOCK"), "");
                if (TextUtils.isEmpty(lock)) {
                    lock = "";
                } else {
                    lock = AppUtils.aesGcmDecrypt(lock);
                }
                App.getInstance().rememberLastLock(lock);
            }
        }

        // Called before "servername" is rewritten, so the suggestion list gets the App server URL
        // set at the start of this login.
        updateServerSuggestions(App.getInstance().getServerUrl());
        App.getInstance().getAppPrefs().edit().putString(AppUtils.aesGcmEncrypt("servername"), AppUtils.aesGcmEncrypt(App.getInstance().getServerUrl())).apply();
        App.getInstance().getAppPrefs().edit().putString(AppUtils.aesGcmEncrypt("username"), AppUtils.aesGcmEncrypt(email)).apply();
        App.getInstance().getAppPrefs().edit().putString(AppUtils.aesGcmEncrypt("uname"), AppUtils.aesGcmEncrypt(loginResponse.getPostalCode())).apply();
        if (!isPasswordEncrypted) {
            // The stored password is always the encoded form, so checkOfflineLogin and
            // loginWithBiometric can use it without encoding it again.
            App.getInstance().getAppPrefs().edit().putString(AppUtils.aesGcmEncrypt("password"), AppUtils.aesGcmEncrypt(AppUtils.md5Hex(password))).apply();
        } else {
            App.getInstance().getAppPrefs().edit().putString(AppUtils.aesGcmEncrypt("password"), AppUtils.aesGcmEncrypt(password)).apply();
        }
        App.getInstance().getAppPrefs().edit().putString(AppUtils.aesGcmEncrypt("deviceid"), AppUtils.aesGcmEncrypt(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))).apply();
        // The server user id is saved under "userid", which loginOffline and saveLoginRecord read
        // later.
        App.getInstance().getAppPrefs().edit().putString(AppUtils.aesGcmEncrypt("userid"), AppUtils.aesGcmEncrypt(loginResponse.getTown())).apply();

        // This branch skips SettingsSyncTask and saveTimestamp, so it leaves the saved offline
        // login time unchanged.
        if (passwordChangeRequired) {
            //open Settings Activity and ask them to change password
            startActivity(new Intent(LoginActivity.this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        } else {
            new SettingsSyncTask(new SettingsSyncTask.ResultCallback() {
                @Override
                public void onResult(String result) {
                    AppUtils.toggleProgressWithLayout(LoginActivity.this, false, progressBar, loginForm);

                    String message;

                    // A server time is required because saveTimestamp parses it; a "success"
                    // result without one still shows the settings error.
                    if (result.equals("success") && !TextUtils.isEmpty(App.getInstance().getServerTime())) {

                        // When the API prefix equals this configured string, the next step is the
                        // validation screen, which needs the validation code received at login.
                        if (App.getInstance().getApiPrefix().equals(getString(R.string.telkomsel))) {
                            if (!TextUtils.isEmpty(validationCode)) {
                                saveTimestamp();
                                startActivity(new Intent(LoginActivity.this, ValidationActivity.class).putExtra("com.belderen.wmsensehub_enterprise.validation_code", validationCode)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                finish();
                            } else {
                                passwordField.setText("");
                                //show msg about error in retrieving info from the server
                                message = "Error getting Information";
                                AppUtils.showAlertDialog(LoginActivity.this, message, false, true);
                            }
                        } else {
                            // The login time is saved before any routing, so every route in this
                            // branch refreshes the offline window.
                            saveTimestamp();
                            Intent intent;
                            // Notification routing: an exact "Access" type opens the access
                            // screen. Types containing "request" open request management on that
                            // tab. Types containing "stream" open a stream screen chosen by
                            // isStreamPlayerEnabled. Any other case goes to the normal home screen.
                            if (hasNotification && notificationType.equals(getString(R.string.notification_type_Access))) {
                                //open access screen
                                intent = new Intent(LoginActivity.this, AccessActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (hasNotification && notificationType.contains(getString(R.string.notification_type_request))) {
                                //open request management on the notified tab
                                intent = new Intent(LoginActivity.this, RequestManagementActivity.class).putExtra("com.wm.active.tab", notificationType)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (hasNotification && notificationType.contains(getString(R.string.notification_type_stream))) {
                                // Stream details come from the intent that launched this screen.
                                // When STREAM_ID is null or empty no screen is started, yet
                                // finish() below still closes the login screen.
                                String streamId = getIntent().getStringExtra("STREAM_ID");
                                String siteName = getIntent().getStringExtra("SITE_NAME");
                                if (streamId != null && !TextUtils.isEmpty(streamId)) {
                                    // isStreamPlayerEnabled false selects PeerCallerActivity and
                                    // true selects WebRtcStream. Only FLAG_ACTIVITY_NEW_TASK is
                                    // added here, so the existing task is not cleared.
                                    if (!App.getInstance().isStreamPlayerEnabled()) {
                                        intent = new Intent(getApplicationContext(), PeerCallerActivity.class);
                                    } else {
                                        intent = new Intent(getApplicationContext(), WebRtcStream.class);
                                    }
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            .putExtra("STREAM_ID", streamId)
                                            .putExtra("SITE_NAME", siteName);
                                    startActivity(intent);
                                }
                            } else {
                                if (App.getInstance().isSyncPending()) {
                                    intent = new Intent(LoginActivity.this, AccessActivity.class);
                                } else {
                                    intent = new Intent(LoginActivity.this, MainActivity.class);
                                }
                                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            }
                            // Runs for every route in this branch, including the stream case that
                            // may start nothing.
                            finish();
                        }
                    } else {
                        passwordField.setText("");
                        //show msg about error in retrieving info from the server
                        message = "Error loading Settings";
                        AppUtils.showAlertDialog(LoginActivity.this, message, false, true);
                    }
                }
            }).execute();
        }
    }

    /**
     * Checks every field, so all empty fields show an error, and focus lands on the last one
     * checked. With email and server empty, both get errors and the server field takes focus. A
     * complete form leads to an online login when a network is up, otherwise to an offline
     * credential check.
     */
    private void attemptLogin() {
        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);
        serverField.setError(null);

        boolean cancel = false;
        View focusView = null;

        // Check for an email address.
        if (TextUtils.isEmpty(emailField.getText().toString())) {
            emailField.setError(getResources().getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else {
            AppUtils.isValidEmail(emailField.getText().toString());
        }

        if (TextUtils.isEmpty(passwordField.getText().toString())) {
            passwordField.setError(getResources().getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        }

        if (TextUtils.isEmpty(serverField.getText().toString())) {
            serverField.setError(getResources().getString(R.string.error_field_required));
            focusView = serverField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the last
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            AppUtils.toggleProgressWithLayout(this, true, progressBar, loginForm);
            // The trimmed server text becomes the App server URL, which onLoginSuccess later saves
            // as "servername".
            App.getInstance().setServerUrl(serverField.getText().toString().trim());
            if (isNetworkAvailable()) {
                new ConnectionCheckTask(new ConnectionCheckTask.ConnectionCallback() {
                    @Override
                    public void onFinished() {
                        // isServerReachable carries the result of the connection check. When it is
                        // false, an alert is shown and no offline fallback is attempted.
                        if (!App.getInstance().isServerReachable()) {
                            AppUtils.toggleProgressWithLayout(LoginActivity.this, false, progressBar, loginForm);
                            AppUtils.showAlertDialog(LoginActivity.this, getString(R.string.error_unable_connect_server), false, false);
                        } else {
                            // Field values are read when the callback runs, not when the button
                            // was pressed.
                            loginOnline(emailField.getText().toString(), passwordField.getText().toString());
                        }
                    }
                }).execute();
            } else {
                // With no network, the server-reachable flag is cleared before falling back to cached
                // offline credentials.
                App.getInstance().setServerReachable(false);
                // The raw field text, not the trimmed URL, is passed as the server name to compare
                // with the saved one.
                checkOfflineLogin(emailField.getText().toString(), passwordField.getText().toString(), serverField.getText().toString());
            }
        }
    }

    /**
     * Sends a "login" request with email, encoded password, ANDROID_ID, app version, latitude and
     * longitude. A JSON response is parsed by LoginParser; any other text is split on ";;". The
     * status in the street field then leads to onLoginSuccess, a specific alert or the generic
     * invalid-credentials alert.
     */
    @SuppressLint("HardwareIds")
    private void loginOnline(final String email, final String password) {
        Log.e(TAG, "Device Id: " + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        new ServerRequestTask(new ServerRequestTask.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                if (!AppUtils.isBlankOrEmptyList(response)) {
                    if (!isJsonString(response)) {
                        loginResponse = new ContactDetails();
                        //server responded with plain fields separated by ";;"
                        String[] parts = response.split(";;");
                        if (parts.length == 1) {
                            loginResponse.setStreet(parts[0]);
                        } else if (parts.length > 3) {
                            loginResponse.setStreet(parts[0]);
                            loginResponse.setTown(parts[1]);
                            loginResponse.setPostalCode(parts[2]);
                            loginResponse.setRegion(parts[3]);
                            if (parts.length > 4) {
                                loginResponse.setTelephone(parts[4]);
                                validationCode = parts[4];
                            }
                        }
                    } else {
                        //server responded with JSON; parse it
                        loginResponse = (ContactDetails) LoginParser.parseResponse("login", response);
                    }
                    // Only "correct", "change_password", "wrong_device" and "wrong_version" return
                    // early. "unknown", "wrong", "invalid_credentials" and any other status fall
                    // through to the generic error below.
                    if (loginResponse != null) {
                        if (loginResponse.getStreet().equals("correct")) {
                            onLoginSuccess(email, password, response);
                            return;
                        } else if (loginResponse.getStreet().equals("change_password")) {
                            //force the user to change the password
                            passwordChangeRequired = true;
                            // The flag is set first, because onLoginSuccess reads it to choose the
                            // settings screen.
                            onLoginSuccess(email, password, response);
                            return;
                        } else if (loginResponse.getStreet().equals("wrong_device")) {
                            //phone details do not match; display message to user and ask them to use previous phone or reset device
                            AppUtils.toggleProgressWithLayout(LoginActivity.this, false, progressBar, loginForm);
                            passwordField.setText("");
                            String message = "Please use the previous device or request to reset device";
                            AppUtils.showAlertDialog(LoginActivity.this, message, false, true);
                            return;
                        } else if (loginResponse.getStreet().equals("unknown")) {
                            //wrong email address
                        } else if (loginResponse.getStreet().equals("wrong")) {
                            //wrong password, display message to user
                        } else if (loginResponse.getStreet().equals("invalid_credentials")) {
                        } else if (loginResponse.getStreet().equals("wrong_version")) {
                            //display message to user
                            AppUtils.toggleProgressWithLayout(LoginActivity.this, false, progressBar, loginForm);
                            passwordField.setText("");
                            String message = "Please upgrade the app to latest version.";
                            AppUtils.showAlertDialog(LoginActivity.this, message, false, true);
                            return;
                        }
                    }
                }
                //display error message
                AppUtils.toggleProgressWithLayout(LoginActivity.this, false, progressBar, loginForm);
                // Reached for blank responses, a null parse result and every status not handled
                // above; the password is cleared so the user must type it again.
                passwordField.setText("");
                String message = getString(R.string.error_online_invalid_email_pass);
                AppUtils.showAlertDialog(LoginActivity.this, message, false, true);
            }

            @Override
            public void onFailure() {
                //prompt the user that it is unable to connect to the server
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // onFailure wraps its UI updates in runOnUiThread.
                        AppUtils.toggleProgressWithLayout(LoginActivity.this, false, progressBar, loginForm);
                        AppUtils.showAlertDialog(LoginActivity.this, getString(R.string.error_unable_connect_server), false, true);
                    }
                });
            }
        }).execute("login", email, isPasswordEncrypted ? password : AppUtils.md5Hex(password), Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                getResources().getString(R.string.app_version), String.valueOf(latitude), String.valueOf(longitude));
    }

    /**
     * Compares the typed email, encoded password and server exactly with the saved values, after
     * first requiring automatic time. It records a status string, one of "auto_time_disabled",
     * "unknown", "wrong", "first_login" or "correct", when location use is on.
     */
    @SuppressLint("HardwareIds")
    private void checkOfflineLogin(String email, String password, String serverName) {
        String savedEmail = "";
        if (App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("username"))) {
            savedEmail = AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("username"), ""));
        }

        String savedPassword = "";
        if (App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("password"))) {
            savedPassword = AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("password"), ""));
        }

        String savedServerName = "";
        if (App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("servername"))) {
            savedServerName = AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("servername"), ""));
        }

        String status = "wrong";
        // The offline window in loginOffline is measured against the device clock, and this check
        // refuses offline login when automatic time is off.
        boolean autoTimeEnabled = AppUtils.isAutoTimeEnabled(this);

        if (!autoTimeEnabled) {
            AppUtils.toggleProgressWithLayout(LoginActivity.this, false, progressBar, loginForm);
            String message = "Please enable AutoTime and AutoTimezone in Settings to login offline.";
            AppUtils.showAlertDialog(LoginActivity.this, message, false, true);
            status = "auto_time_disabled";
        } else {
            // Any single mismatch lands here; the branch below tells a wrong email or password
            // apart from a different server or an empty cache.
            if (!savedEmail.equals(email) || !savedPassword.equals(isPasswordEncrypted ? password : AppUtils.md5Hex(password)) || !savedServerName.equals(serverName)) {
                AppUtils.toggleProgressWithLayout(LoginActivity.this, false, progressBar, loginForm);
                passwordField.setText("");
                // Saved credentials plus a matching server mean the email or password was wrong;
                // in the wrong-password case status stays "wrong".
                if (!savedEmail.isEmpty() && !savedPassword.isEmpty() && savedServerName.equals(serverName)) {
                    if (!savedEmail.equals(email)) {
                        //wrong email
                        status = "unknown";
                        AppUtils.showAlertDialog(LoginActivity.this,
                                getString(R.string.error_offline_invalid_email_pass), false, true);
                    } else {
                        //wrong password
                        savedPassword.equals(AppUtils.md5Hex(password));
                        AppUtils.showAlertDialog(LoginActivity.this,
                                getString(R.string.error_offline_invalid_email_pass), false, true);
                    }
                } else {
                    //wrong server or fresh install
                    String message = "You are offline. Please go online to login into different server.";
                    AppUtils.showAlertDialog(LoginActivity.this, message, false, true);
                    status = "first_login";
                }
            } else {
                //put cached settings into database
                new SettingsSyncTask().restoreCachedSettings();
                loginOffline(email, password);
                // This status records only the credential match; loginOffline's own time checks
                // can still stop the login after it.
                status = "correct";
            }
        }

        // saveLoginRecord also stores nothing unless a user id was saved by an earlier online
        // login.
        if (App.getInstance().isUseLocation()) {
            saveLoginRecord(email, status);
        }
    }

    /**
     * First moves an older server list kept in prefs into the repository, replacing its server
     * rows, and deletes that pref. Then it adds serverName to the repository when the dropdown
     * adapter does not already list it.
     */
    private void updateServerSuggestions(String serverName) {
        //check if saved list is available, if so parse out server names and save them in db, delete sharedpref
        List<String> savedSuggestionList = new ArrayList<>();
        if (App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("ServerSuggestionList"))) {
            // A null parse result skips the repository update, but the pref entry is still removed
            // below.
            savedSuggestionList = new Gson().fromJson(AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("ServerSuggestionList"), "")), new TypeToken<List<String>>() {
            }.getType());

            if (savedSuggestionList != null) {
                List<ServerRecord> serverList = new ArrayList<>();
                for (String url : savedSuggestionList) {
                    ServerRecord record = new ServerRecord();
                    record.setUrl(url);
                    serverList.add(record);
                }
                App.getInstance().getRepository().clearServers();
                App.getInstance().getRepository().insertServers(serverList);
            }
            App.getInstance().getAppPrefs().edit().remove(AppUtils.aesGcmEncrypt("ServerSuggestionList")).apply();
        }

        //check if current server is in db, if not add new entry
        boolean isMatch = false;
        // The check uses the adapter filled by the getServerNames observer, so it reflects the
        // last list that observer delivered, not rows inserted just above.
        for (int index = 0; index < serverField.getAdapter().getCount(); index++) {
            if (serverField.getAdapter().getItem(index).toString().equals(serverName)) {
                isMatch = true;
                break;
            }
        }

        if (!isMatch) {
            ServerRecord record = new ServerRecord();
            record.setUrl(serverName);
            App.getInstance().getRepository().insertServer(record);
        }
    }

    /**
     * Builds a "login" record with the stored user id, device id, model, OS and app version,
     * coordinates, current time in milliseconds and the given status. The repository saves it with
     * the current server field text.
     */
    void saveLoginRecord(String email, String status) {
        String pin = AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("userid"), ""));
        // Without a saved user id no record is written.
        if (!TextUtils.isEmpty(pin)) {
            LoginRecord loginRecord = new LoginRecord();
            loginRecord.setUserId(pin);
            loginRecord.setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            loginRecord.setDeviceModel(Build.MANUFACTURER + " " + Build.MODEL);
            loginRecord.setOsVersion("Android " + android.os.Build.VERSION.RELEASE);
            loginRecord.setAppVersion(getResources().getString(R.string.app_version));
            loginRecord.setLatitude(latitude);
            loginRecord.setLongitude(longitude);
            loginRecord.setTimestamp(System.currentTimeMillis());
            loginRecord.setActionType("login");
            loginRecord.setResult(status);

            App.getInstance().getRepository().saveLoginRecord(loginRecord, serverField.getText().toString());
        }
    }

    @Override
    public void onBackPressed() {
        // finishAndRemoveTask also removes the task from the recent-apps list instead of only
        // closing this screen.
        finishAndRemoveTask();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_btn) {
            AppUtils.hideKeyboard(this);
            // A typed password is plain text, so the flag is cleared before attemptLogin; the
            // biometric path sets it back to true.
            isPasswordEncrypted = false;
            attemptLogin();
        } else if (v.getId() == R.id.text_forgot_password) {
            attemptForgotPassword();
        } else if (v.getId() == R.id.textUseBiometric) {
            // The helper exists only when onCreate found saved credentials.
            if (biometricHelper != null) biometricHelper.authenticate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The root check runs before super.onCreate. Its OK button finishes the activity and exits
        // the process; nothing else of the login screen is set up.
        if (RootChecker.isDeviceRooted(this)) {
            //show message and exit app
            showMessageDialog("Sorry, can't use this app.\nYour device has been jailbroken/rooted.", true);
            super.onCreate(savedInstanceState);
            return;
        }
        // Normal setup runs only on a device that passed the root check.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // All notifications from this app are cleared when the login screen opens.
        NotificationManagerCompat.from(this).cancelAll();

        Intent intent = getIntent();
        // Any extras at all mark a notification launch; for example extras holding only STREAM_ID
        // give hasNotification true with an empty type.
        if (intent != null && intent.getExtras() != null) {
            notificationType = intent.getExtras().getString("wmsensehub.notification.extra", "");
            hasNotification = true;
        }

        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.pwd);
        serverField = findViewById(R.id.server);
        forgotPasswordView = findViewById(R.id.text_forgot_password);
        forgotPasswordView.setOnClickListener(this);

        biometricView = findViewById(R.id.textUseBiometric);
        // The biometric link is shown and made clickable only when stored credentials and the
        // biometric setting allow it.
        if (hasSavedCredentials()) {
            biometricView.setVisibility(View.VISIBLE);
            biometricView.setOnClickListener(this);
        } else {
            biometricView.setVisibility(View.GONE);
        }

        Button signInButton = findViewById(R.id.login_btn);
        signInButton.setOnClickListener(this);

        // Each emission of the server-name LiveData replaces the dropdown adapter, and the
        // observer stops with this activity's lifecycle.
        App.getInstance().getRepository().getServerNames().observe(this, new Observer<List<String>>() {
            @Override
            public void onChanged(List<String> s) {
                ArrayAdapter serverAdapter = new ArrayAdapter(LoginActivity.this,
                        R.layout.dropdown_item, s);
                serverField.setAdapter(serverAdapter);
            }
        });

        serverField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    serverField.showDropDown();
                }
            }
        });

        serverField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverField.showDropDown();
            }
        });

        // loginForm and progressBar must be found before any login or reset request, because
        // toggleProgressWithLayout uses both.
        loginForm = findViewById(R.id.login_form);
        progressBar = findViewById(R.id.login_progressbar);

        // A saved server is decrypted into the field; otherwise the default URL resource is shown
        // with the cursor at its end.
        if (App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("servername")) &&
                !TextUtils.isEmpty(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("servername"), ""))) {
            serverField.setText(AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("servername"), "")));
        } else {
            serverField.setText(getResources().getString(R.string.url));
            serverField.setSelection(serverField.getText().length());
        }

        if (App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("username")) &&
                !TextUtils.isEmpty(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("username"), ""))) {
            emailField.setText(AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("username"), "")));
            emailField.setSelection(emailField.getText().length());
        }

        fetchPushToken();
        // Only the first true condition shows an alert: logged-in state comes first, then missing
        // configuration, then an expired session.
        if (App.getInstance().isLoggedIn()) {
            AppUtils.showAlertDialog(LoginActivity.this, "Session Expired", false, false);
        } else if (!App.getInstance().isConfigured()) {
            AppUtils.showAlertDialog(LoginActivity.this, "Invalid Parameters, Please login again", false, false);
        } else if (App.getInstance().isSessionExpired()) {
            AppUtils.showAlertDialog(LoginActivity.this, "You have been inactive for 15 mins, Please login again", false, false);
        }

        // When saved credentials exist, biometric authentication starts at once if the device
        // supports it.
        if (hasSavedCredentials()) {
            biometricHelper = new BiometricHelper(this);
            if (biometricHelper.canAuthenticate()) biometricHelper.authenticate();
        }

    }

    /**
     * Returns true when the text parses as a JSON object or, failing that, as a JSON array. For
     * example "[1]" is true, while "correct;;123" fails both and returns false.
     */
    public boolean isJsonString(String string) {
        try {
            new JSONObject(string);
        } catch (JSONException ex) {
            try {
                new JSONArray(string);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when there is an active network and it reports connected; no active network gives
     * false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * Uses the stored email, the already encoded password and the saved server without any field
     * checks, so empty stored values are sent as they are. Setting isPasswordEncrypted to true
     * keeps loginOnline, checkOfflineLogin and onLoginSuccess from encoding the password again.
     */
    public void loginWithBiometric() {
        AppUtils.toggleProgressWithLayout(LoginActivity.this, true, progressBar, loginForm);
        String email = "";
        if (App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("username"))) {
            email = AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("username"), ""));
        }
        String password = "";
        if (App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("password"))) {
            password = AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("password"), ""));
        }
        String serverName = "";
        if (App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("servername"))) {
            serverName = AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("servername"), ""));
        }
        App.getInstance().setServerUrl(serverName);
        isPasswordEncrypted = true;
        if (isNetworkAvailable()) {
            // Final copies are needed because the anonymous callback captures these values.
            final String finalEmail = email;
            final String finalPassword = password;
            new ConnectionCheckTask(new ConnectionCheckTask.ConnectionCallback() {
                @Override
                public void onFinished() {
                    if (!App.getInstance().isServerReachable()) {
                        AppUtils.toggleProgressWithLayout(LoginActivity.this, false, progressBar, loginForm);
                        AppUtils.showAlertDialog(LoginActivity.this, getString(R.string.error_unable_connect_server), false, false);
                    } else {
                        loginOnline(finalEmail, finalPassword);
                    }
                }
            }).execute();
        } else {
            App.getInstance().setServerReachable(false);
            // Offline, the saved server name is compared with itself, so only the email, password
            // and auto-time checks can fail.
            checkOfflineLogin(email, password, serverName);
        }
    }
}
