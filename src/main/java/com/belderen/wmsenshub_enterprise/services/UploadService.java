package com.belderen.wmsenshub_enterprise.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import api.LoginHistoryItem;
import app.data.LoginRecord;
import app.model.Product;

/**
 * Uploads what was kept on the device while the server could not be reached: first the login
 * records passed in the "UPLOAD_LOGIN_HISTORY_LIST" extra, or without it those that the database
 * keeps (action "upload_login_history"), then
 * the lock operations queued in the "historyarray" preference (action "upload_history"). Each is
 * sent as one JSON list (values "json", list), and is dropped from the device once the reply
 * contains "success". The service is started directly (in the foreground from API 26) and also
 * runs as the job that AppUtils.scheduleUploadJob schedules. If it is stopped while an upload is
 * still running, it broadcasts "UPLOAD_SERVICE_STOPPED", and App schedules the job again.
 */
public class UploadService extends JobService {

    private static final String CHANNEL_ID = "upload_channel_01";
    private static final int NOTIFICATION_ID = 170;

    private boolean uploading;
    private JobParameters jobParameters;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start through startForegroundService must be followed by startForeground.
        startForeground(NOTIFICATION_ID, buildNotification());
        if (!uploading) {
            startUpload(intent != null ? intent.getStringExtra("UPLOAD_LOGIN_HISTORY_LIST") : null);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (uploading) {
            return false;
        }
        jobParameters = params;
        startUpload(null);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Ask for the job to run again, since the upload did not finish.
        return true;
    }

    @Override
    public void onDestroy() {
        if (uploading) {
            uploading = false;
            App.getInstance().setUploadInProgress(false);
            sendBroadcast(new Intent("UPLOAD_SERVICE_STOPPED").setPackage(getPackageName()));
        }
        super.onDestroy();
    }

    private void startUpload(String loginHistoryJson) {
        uploading = true;
        App.getInstance().setUploadInProgress(true);
        if (loginHistoryJson == null) {
            uploadKeptLoginHistory();
        } else {
            uploadLoginHistory(loginHistoryJson);
        }
    }

    /**
     * Started without a list (by App on a connection change, or as the job): the login records
     * that the database keeps for the current server, such as a logout made without the server.
     */
    private void uploadKeptLoginHistory() {
        final LiveData<List<LoginRecord>> records = App.getInstance().getRepository().getLoginRecords(App.getInstance().getServerUrl());
        records.observeForever(new Observer<List<LoginRecord>>() {
            @Override
            public void onChanged(List<LoginRecord> list) {
                records.removeObserver(this);
                List<LoginHistoryItem> uploadList = new ArrayList<>();
                for (LoginRecord record : list) {
                    LoginHistoryItem item = new LoginHistoryItem();
                    item.setId(record.getId());
                    item.setDeviceId(record.getDeviceId());
                    item.setLatitude(record.getLatitude());
                    item.setLongitude(record.getLongitude());
                    item.setTimestamp(record.getTimestamp());
                    item.setResult(record.getResult());
                    item.setOsVersion(record.getOsVersion());
                    item.setDeviceModel(record.getDeviceModel());
                    item.setAppVersion(record.getAppVersion());
                    item.setActionType(record.getActionType());
                    item.setUserId(record.getUserId());
                    uploadList.add(item);
                }
                uploadLoginHistory(uploadList.isEmpty() ? null : new Gson().toJson(uploadList));
            }
        });
    }

    private void uploadLoginHistory(final String loginHistoryJson) {
        if (TextUtils.isEmpty(loginHistoryJson) || AppUtils.isBlankOrEmptyList(loginHistoryJson)) {
            uploadOperationHistory();
            return;
        }
        new ServerRequestTask(new ServerRequestTask.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                if (result.contains("success")) {
                    List<Long> ids = new ArrayList<>();
                    for (LoginHistoryItem item : parseLoginHistory(loginHistoryJson)) {
                        ids.add(item.getId());
                    }
                    App.getInstance().getRepository().deleteLoginRecords(ids);
                }
                uploadOperationHistory();
            }

            @Override
            public void onFailure() {
                finishUpload();
            }
        }).execute("upload_login_history", "json", loginHistoryJson);
    }

    private void uploadOperationHistory() {
        SharedPreferences prefs = App.getInstance().getAppPrefs();
        if (prefs == null || !prefs.contains(AppUtils.aesGcmEncrypt("historyarray"))) {
            finishUpload();
            return;
        }
        final String historyJson = AppUtils.aesGcmDecrypt(prefs.getString(AppUtils.aesGcmEncrypt("historyarray"), ""));
        final int sentCount = parseHistory(historyJson).size();
        if (sentCount == 0) {
            finishUpload();
            return;
        }
        new ServerRequestTask(new ServerRequestTask.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                if (result.contains("success")) {
                    removeUploadedHistory(sentCount);
                }
                finishUpload();
            }

            @Override
            public void onFailure() {
                finishUpload();
            }
        }).execute("upload_history", "json", historyJson);
    }

    /**
     * Operations queued while the upload ran stay: only the first sentCount entries are dropped.
     * The queue is kept in both the app and the lock preferences, as ControlActivity keeps it.
     */
    private void removeUploadedHistory(int sentCount) {
        SharedPreferences prefs = App.getInstance().getAppPrefs();
        List<Product> history = parseHistory(AppUtils.aesGcmDecrypt(prefs.getString(AppUtils.aesGcmEncrypt("historyarray"), "")));
        List<Product> remaining = new ArrayList<>(history.subList(Math.min(sentCount, history.size()), history.size()));
        saveHistory(prefs, remaining);
        if (App.getInstance().getLockPrefs() != null) {
            saveHistory(App.getInstance().getLockPrefs(), remaining);
        }
    }

    private static void saveHistory(SharedPreferences prefs, List<Product> history) {
        if (history.isEmpty()) {
            prefs.edit().remove(AppUtils.aesGcmEncrypt("historyarray")).apply();
        } else {
            prefs.edit().putString(AppUtils.aesGcmEncrypt("historyarray"), AppUtils.aesGcmEncrypt(new Gson().toJson(history))).apply();
        }
    }

    private static List<Product> parseHistory(String json) {
        List<Product> list = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                list = new Gson().fromJson(json, new TypeToken<List<Product>>() {
                }.getType());
            } catch (JsonSyntaxException ignored) {
            }
        }
        return list != null ? list : new ArrayList<>();
    }

    private static List<LoginHistoryItem> parseLoginHistory(String json) {
        List<LoginHistoryItem> list = null;
        try {
            list = new Gson().fromJson(json, new TypeToken<List<LoginHistoryItem>>() {
            }.getType());
        } catch (JsonSyntaxException ignored) {
        }
        return list != null ? list : new ArrayList<>();
    }

    private void finishUpload() {
        uploading = false;
        App.getInstance().setUploadInProgress(false);
        if (jobParameters != null) {
            jobFinished(jobParameters, false);
            jobParameters = null;
        }
        stopForeground(true);
        stopSelf();
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.appicon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Uploading saved records")
                .setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
        }
        return builder.build();
    }
}
