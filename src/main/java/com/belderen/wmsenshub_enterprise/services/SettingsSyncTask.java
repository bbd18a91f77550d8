package com.belderen.wmsenshub_enterprise.services;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belderen.wmsenshub_enterprise.App;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.model.Setting;

/**
 * Loads the signed-in user's settings from the server (action "fetch_settings", no values) and
 * puts them into App. The reply is a JSON object:
 * {"status":"success","server_time":"<Unix seconds>","settings":{...},"alerts":[...]}.
 * settings maps each key below to its value as text; flags are "1" or "0". alerts is the list
 * shown in MainActivity's alert mode. The reply is kept, encoded, in the app preferences, so the
 * settings can be put back without the server (offline login) and read before login
 * (isSettingEnabled). The callback gets "success" once the settings are in App and the server
 * time is in App.getServerTime(), and "failed" otherwise.
 */
public class SettingsSyncTask {

    private static final String CACHE_KEY = "settings";

    public interface ResultCallback {
        void onResult(String result);
    }

    private final ResultCallback callback;

    /**
     * For restoreCachedSettings, which reports nothing.
     */
    public SettingsSyncTask() {
        this(null);
    }

    public SettingsSyncTask(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * The parameters are not used: the request carries the user through ServerRequestTask.
     */
    public void execute(String... params) {
        new ServerRequestTask(new ServerRequestTask.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject reply;
                try {
                    reply = new JSONObject(result);
                } catch (JSONException e) {
                    deliver("failed");
                    return;
                }
                if (!reply.optString("status").equalsIgnoreCase("success")) {
                    deliver("failed");
                    return;
                }
                saveCache(reply);
                applySettings(reply.optJSONObject("settings"));
                App.getInstance().setServerTime(reply.optString("server_time", ""));
                App.getInstance().setLoggedIn(true);
                deliver("success");
            }

            @Override
            public void onFailure() {
                deliver("failed");
            }
        }).execute("fetch_settings");
    }

    /**
     * Puts the settings of the last successful sync back into App. The server time is not
     * restored, since it was only true at that sync.
     */
    public void restoreCachedSettings() {
        applySettings(loadCache().optJSONObject("settings"));
        App.getInstance().setLoggedIn(true);
    }

    /**
     * True when the last synced settings hold "1" for the key; false before any sync.
     */
    public static boolean isSettingEnabled(String key) {
        JSONObject settings = loadCache().optJSONObject("settings");
        return settings != null && settings.optString(key).equals("1");
    }

    /**
     * The alerts of the last successful sync, newest as the server sent them; empty when there
     * are none.
     */
    public static List<Setting> getCachedAlerts() {
        JSONArray alerts = loadCache().optJSONArray("alerts");
        List<Setting> list = null;
        if (alerts != null) {
            try {
                list = new Gson().fromJson(alerts.toString(), new TypeToken<List<Setting>>() {
                }.getType());
            } catch (JsonSyntaxException ignored) {
            }
        }
        return list != null ? list : new ArrayList<>();
    }

    private void deliver(String result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    private static void saveCache(JSONObject reply) {
        SharedPreferences prefs = App.getInstance().getAppPrefs();
        if (prefs != null) {
            prefs.edit().putString(AppUtils.aesGcmEncrypt(CACHE_KEY), AppUtils.aesGcmEncrypt(reply.toString())).apply();
        }
    }

    private static JSONObject loadCache() {
        SharedPreferences prefs = App.getInstance().getAppPrefs();
        if (prefs != null && prefs.contains(AppUtils.aesGcmEncrypt(CACHE_KEY))) {
            String cached = AppUtils.aesGcmDecrypt(prefs.getString(AppUtils.aesGcmEncrypt(CACHE_KEY), ""));
            if (!TextUtils.isEmpty(cached)) {
                try {
                    return new JSONObject(cached);
                } catch (JSONException ignored) {
                }
            }
        }
        return new JSONObject();
    }

    /**
     * A key that is missing leaves the App value as it is.
     */
    private static void applySettings(JSONObject settings) {
        if (settings == null) {
            return;
        }
        App app = App.getInstance();
        if (settings.has("api_prefix")) app.setApiPrefix(settings.optString("api_prefix"));
        // Hours that an offline login stays possible after the last online one.
        if (settings.has("offline_hours")) app.setOfflineHours(settings.optInt("offline_hours"));
        if (settings.has("queue_limit")) app.setQueueLimit(settings.optInt("queue_limit", 100));
        // Its part before ";" is the server's time zone id.
        if (settings.has("auth_token")) app.setServerTimeZone(settings.optString("auth_token"));
        if (settings.has("session_token")) app.setSessionToken(settings.optString("session_token"));
        if (settings.has("api_token")) app.setApiToken(settings.optString("api_token"));
        if (settings.has("serial_key")) app.setTurnUser(settings.optString("serial_key"));
        if (settings.has("hardware_id")) app.setTurnPassword(settings.optString("hardware_id"));
        if (settings.has("server_message")) app.setTurnServer(settings.optString("server_message"));
        if (settings.has("last_command")) app.setStreamServerHost(settings.optString("last_command"));
        if (settings.has("stream_app_name")) app.setStreamAppName(settings.optString("stream_app_name"));
        if (settings.has("firmware_version")) app.setFirmwareVersion(settings.optString("firmware_version"));
        if (settings.has("extra_field_label")) app.setExtraFieldLabel(settings.optString("extra_field_label"));
        if (settings.has("extra_field_pattern")) app.setExtraFieldPattern(settings.optString("extra_field_pattern"));
        JSONArray reasons = settings.optJSONArray("device_list");
        if (reasons != null) {
            List<String> rejectReasons = new ArrayList<>();
            for (int i = 0; i < reasons.length(); i++) {
                rejectReasons.add(reasons.optString(i));
            }
            app.setRejectReasons(rejectReasons);
        }
        if (settings.has("use_location")) app.setUseLocation(flag(settings, "use_location"));
        if (settings.has("sync_pending")) app.setSyncPending(flag(settings, "sync_pending"));
        if (settings.has("notifications_on")) app.setNotificationsOn(flag(settings, "notifications_on"));
        if (settings.has("tracking_enabled")) app.setGattClientEnabled(flag(settings, "tracking_enabled"));
        if (settings.has("account_locked")) app.setAccountLocked(flag(settings, "account_locked"));
        if (settings.has("tag_synced")) app.setTagSynced(flag(settings, "tag_synced"));
        if (settings.has("scanning_active")) app.setScanningActive(flag(settings, "scanning_active"));
        if (settings.has("alarm_active")) app.setOtpRequired(flag(settings, "alarm_active"));
        if (settings.has("door_open")) app.setStreamPlayerEnabled(flag(settings, "door_open"));
        if (settings.has("wifi_only")) app.setWifiOnly(flag(settings, "wifi_only"));
        if (settings.has("lock_pending")) app.setLockPending(flag(settings, "lock_pending"));
        if (settings.has("beacon_mode")) app.setPostPhotoOnUnlock(flag(settings, "beacon_mode"));
        if (settings.has("notified")) app.setPostSheetOnUnlock(flag(settings, "notified"));
        if (settings.has("device_ready")) app.setPostPhotoOnLock(flag(settings, "device_ready"));
        if (settings.has("sound_enabled")) app.setPreSheetOnUnlock(flag(settings, "sound_enabled"));
        if (settings.has("ble_enabled")) app.setPrePhotoOnUnlock(flag(settings, "ble_enabled"));
        if (settings.has("vibrate_on_scan")) app.setVibrateOnScan(flag(settings, "vibrate_on_scan"));
        if (settings.has("vibration_enabled")) app.setPostSheetOnLock(flag(settings, "vibration_enabled"));
        if (settings.has("location_resolve")) app.setLocationResolveEnabled(flag(settings, "location_resolve"));
        if (settings.has("extra_field_enabled")) app.setExtraFieldEnabled(flag(settings, "extra_field_enabled"));
        if (settings.has("face_recognition")) app.setFaceRecognitionEnabled(flag(settings, "face_recognition"));
        if (settings.has("force_lock")) app.setForceLockEnabled(flag(settings, "force_lock"));
        if (settings.has("pre_photo_on_lock")) app.setPrePhotoOnLock(flag(settings, "pre_photo_on_lock"));
        if (settings.has("site_list")) app.setSiteListEnabled(flag(settings, "site_list"));
    }

    private static boolean flag(JSONObject settings, String key) {
        return settings.optString(key).equals("1");
    }
}
