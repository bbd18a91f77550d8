package com.belderen.wmsenshub_enterprise.activity.LockOperation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.CameraActivity;
import com.belderen.wmsenshub_enterprise.activity.QRCameraActivity;
import com.belderen.wmsenshub_enterprise.activity.SessionActivity;
import com.belderen.wmsenshub_enterprise.services.AppUtils;
import com.belderen.wmsenshub_enterprise.services.ImageUploadTask;
import com.belderen.wmsenshub_enterprise.services.ServerRequestTask;
import com.belderen.wmsenshub_enterprise.services.SettingsSyncTask;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import api.ServerInfoData;
import api.ServerInfoResponse;
import api.SiteItem;
import api.SiteListResponse;
import app.ble.BleConnection;
import app.ble.BleListener;
import app.ble.LockCommands;
import app.ble.LockResponse;
import app.ble.PacketEncoder;
import app.comms.ConnectionCheckTask;
import app.comms.CryptoUtil;
import dialog.SiteDialog;
import firmware.update.DfuController;
import app.model.DetailInfo;
import app.model.Product;

public class ControlActivity extends SessionActivity {

    private static final String TAG = "ControlActivity";

    /**
     * Values of stage. Each sender stores one before writing, and onDataReceived parses the next
     * decrypted reply according to it. STAGE_IDLE is both the state before any command and the
     * stage the pre-operation history read runs under, so its replies are parsed as history
     * entries. resetAndFinish sets stage to -1, which matches none of these, so late replies fall
     * to the default case.
     */
    private static final int STAGE_IDLE = 0;
    private static final int STAGE_READ_DATE_TIME = 1;
    private static final int STAGE_SET_DATE_TIME = 2;
    private static final int STAGE_INIT = 3;
    private static final int STAGE_OPERATION = 4;
    private static final int STAGE_STATUS_POLL = 5;
    private static final int STAGE_VERSION = 6;
    private static final int STAGE_HISTORY_COUNT = 7;
    private static final int STAGE_HISTORY_ENTRY = 8;

    /**
     * Year, month and day strings split from operationTime after conversion to the UTC format;
     * handleHistoryFallback or the offline branch of readAttributes fills them, and both date/time
     * payloads parse and encode them.
     */
    private String[] dateParts;
    /**
     * Time at which verifyFace received the server's code; showOtpSheet accepts that code only
     * within 180000 ms (three minutes) of it.
     */
    private long otpTime;
    /**
     * Hour, minute and second strings, filled together with dateParts from the same formatted
     * value.
     */
    private String[] timeParts;
    /**
     * Pre-operation photo, first pre.jpg in the app's external files directory; saveLockStatus may
     * rename it to pre_<operationTime>.jpg and point this field at the new file.
     */
    private File preFile;
    private File postFile;
    /**
     * The extra photo files stay null until a workflow step creates them. Every rename and upload
     * of them is guarded by the matching lockRecord flag (hidden for the extra pre photo, pinned
     * and locked for the two extra post photos), which onActivityResult sets only after the file
     * exists.
     */
    private File extraPreFile;
    private File extraPost1File;
    private Dialog alertDialog;
    private File extraPost2File;
    /**
     * Created in startBleActivation, then released and set to null in finishOperation and
     * onDestroy; the delayed status poll checks it for null before sending.
     */
    private BleConnection bleConnection;
    /**
     * Lock data parsed from the LOCK_DB extra and used as the working record: coverUrl holds the
     * action result (Locked, Unlocked, Unsuccessful or a check in/out value), isbn the lock state,
     * description and category the phone latitude and longitude, phone, email and website the
     * chosen site's latitude, longitude and radius, and available, featured, hidden, pinned and
     * locked mark which photos were taken.
     */
    private DetailInfo lockRecord;
    private boolean timedOut;
    private TextView statusText;
    private CountDownTimer faceTimer;
    private ProgressBar progressBar;
    /**
     * Byte 4 of the decrypted initialize reply, saved in sendLockCommand.
     */
    byte lockStatusByte;
    /**
     * Last decrypted reply. Handlers read fixed bytes from it, and sendOperationPacket copies
     * bytes 5, 6 and 7 of the initialize reply into the operation packet; this works because
     * sendLockCommand sends the packet before any other reply can replace this array.
     */
    private byte[] responseData;
    /**
     * Action byte placed at offset 6 of the operation packet: 'f' for LOCK, 'U' for UNLOCK.
     */
    private byte commandByte;
    private boolean shackleError;
    private List<SiteItem> siteList;
    /**
     * Camera settings are kept in fields, not passed as arguments, so a launch deferred while
     * paused uses the same values when onResume calls startCamera again. scanQrCode is set to true
     * by the WF1 steps and nothing in this class sets it back to false.
     */
    private String cameraType;
    private String photoFileName;
    private boolean scanQrCode;
    /**
     * Guards one history record reply; on expiry initHistoryTimer chooses between the status
     * request and handleHistoryFallback.
     */
    private CountDownTimer historyTimer;
    private String cameraMessage;
    /**
     * Reply timers, created by initTimers at each BLE activation. Each sender starts its timer and
     * the matching handler cancels it; cancelAllTimers cancels all of them and sets six of them to
     * null.
     */
    private CountDownTimer readHistoryTimer;
    private CountDownTimer readDateTimeTimer;
    private CountDownTimer setDateTimeTimer;
    private CountDownTimer initLockTimer;
    private CountDownTimer operationTimer;
    private CountDownTimer statusTimer;
    private CountDownTimer disconnectTimer;
    private CountDownTimer versionTimer;
    private CountDownTimer notifyTimer;
    /**
     * Parser holding the values of the last parseResponse call; finishOperation and onDestroy set
     * it to null.
     */
    private LockResponse lockProtocol;
    /**
     * Text after the first seven characters of the add_history reply, stored when a photo upload
     * fails. A non-empty value makes saveOfflineRecord close the activity instead of showing the
     * offline dialog.
     */
    private String uploadId;
    /**
     * Code sent with the record: 1 check in, 2 check out, 3 lock, 4 unlock, 5 force lock, 6 force
     * unlock; it stays null when the operation string matches none of them.
     */
    private String operationCode;
    /**
     * Firmware update runner, set only while an update is in progress; finishOperation stops it.
     */
    private DfuController firmwareUpdater;
    /**
     * True for the force lock and force unlock variants; passed into the operation command
     * builders.
     */
    private boolean forceOperation;
    Dialog warningDialog;
    private boolean statusFlag = false;
    /**
     * Result of the lock operation; finishOperation reads it to choose between the error dialog
     * and the post-operation steps.
     */
    private boolean operationSuccess = false;
    /**
     * Together these give the firmware field of the record: empty when no update started, 1 when
     * one completed, 0 when it failed or was skipped.
     */
    private boolean firmwareUpdated = false;
    private boolean firmwareStarted = false;
    /**
     * QR values, each followed by a space, plus the text typed on the pre-operation sheet;
     * uploaded and stored as the codes field.
     */
    private String scannedCodes = "";
    /**
     * Text or work status entered on the post-operation sheet.
     */
    private String reason = "";
    /**
     * Requested action, reduced in onCreate to locked, unlocked, Checked Out or Checked In; most
     * branches compare it against these exact strings.
     */
    private String operation = "";
    /**
     * Percentage shown by setStatus, raised at milestones: 20 reading attributes, 30 command sent,
     * 60 operation answered, 70 status read, 90 post operation, 100 done.
     */
    private int progress = 10;
    /**
     * One of the STAGE constants, or -1 after resetAndFinish.
     */
    private int stage = 0;
    /**
     * Raw notification. For records whose price is not 4 it holds the first chunk of a two-part
     * reply until the second chunk arrives.
     */
    private byte[] reply = new byte[20];
    /**
     * Only index 3 is used: a copy of byte 3 of the raw reply. The values 0x34 and 0x35 decide
     * whether sendOperationPacket builds a rotated key, and 0x35 whether an operation reply is
     * decrypted with it.
     */
    private byte[] ackHeader = new byte[4];
    /**
     * Passed to the status command builder.
     */
    private int[] sequence = new int[3];
    /**
     * Four-byte user key filled by loadUserKey. Every command includes it and most replies are
     * decrypted with a key derived from it, so it must be set before the first command is sent.
     */
    private byte[] headerBytes = new byte[4];
    /**
     * Written only in the defaultPassword branch of loadUserKey.
     */
    private byte[] userKey = new byte[4];
    /**
     * Sixteen-byte key built by CryptoUtil.buildRotatedKey in sendOperationPacket; it encrypts the
     * operation packet and decrypts its reply when that reply carries the 0x35 marker.
     */
    private byte[] decryptedKey = new byte[16];
    /**
     * Retry counter shared by uploadAttributes, uploadImage and verifyFace; each resets it to 0 on
     * success and allows three retries after the first failure.
     */
    private int retryCount = 0;
    /**
     * Counts set date/time attempts, starting at 1; retrySetDateTime and the set date/time timer
     * stop retrying once it passes or reaches 5.
     */
    private int dateTimeRetries = 1;
    private int counter = 0;
    /**
     * Running text uploaded with the record and stored in the offline history; finishOperation
     * prefixes it with errorCode.
     */
    String log = "";
    /**
     * Cleared by startBleActivation; from then on onBackPressed ignores the back key.
     */
    private boolean backAllowed = true;
    private boolean processing = false;
    /**
     * Numeric error code sent with the record; while it is empty finishOperation adds no prefix to
     * the log.
     */
    String errorCode = "";
    /**
     * Values read from the status and operation replies and uploaded as separate fields.
     */
    private String powerLevel = "";
    private String voltage = "";
    private String infoA = "";
    private String infoC = "";
    private String infoB = "";

    /**
     * Connection callback passed to BleConnection in startBleActivation.
     */
    private BleListener bleCallback = new BleListener() {
        @Override
        public void onNotificationDisabled() {
            // resetAndFinish disables notifications, so this is the normal route from a finished
            // exchange to finishOperation.
            finishOperation(true);
        }

        @Override
        public void onConnectionLost() {
            log += "GATT Disconnected. ";
            // A dropped link after success still reports success, so the post-operation steps run;
            // otherwise it is recorded as error 1001.
            if (operationSuccess) errorMessage = "Operation Successful";
            else {
                errorMessage = "Connection Disconnected";
                errorCode = "1001";
            }
            finishOperation(true);
        }

        @Override
        public void onDataReceived(byte[] data) {
            ControlActivity.this.onDataReceived(data);
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onNotificationEnabled() {
            // Only acts while stage is STAGE_IDLE, so later notification-enabled callbacks during
            // the exchange do not restart it. loadUserKey must run before onHistorySaved because
            // every command carries headerBytes.
            if (stage == STAGE_IDLE) {
                setStatus("Connected");
                loadUserKey();
                onHistorySaved(false);
            }
        }

        @Override
        public void onConnecting() {
            setStatus("Connecting...");
        }
    };

    /**
     * Firmware update outcomes: completion, skip and most errors all continue to
     * startBleActivation, and firmwareStarted keeps that call from starting a second update.
     */
    private DfuController.Listener firmwareListener = new DfuController.Listener() {

        @Override
        public void onStatus(String status) {
            setStatus(status);
        }

        @Override
        public void onError(int reason) {
            firmwareUpdated = false;
            if (firmwareUpdater != null) log += firmwareUpdater.getLog();
            log += "firmware download failed";
            // When isLockPending is true an error ends the run with the reason as error code and a
            // message, where 3000 gets the Bluetooth hint; otherwise the lock is operated without
            // the update.
            if (App.getInstance().isLockPending()) {
                errorCode = String.valueOf(reason);
                if (reason == 3000) {
                    errorMessage = "Please turn on the Lock or restart bluetooth" +
                            "\nError Code: " + reason;
                } else {
                    errorMessage = "Failed to Update Firmware" +
                            "\nError Code: " + reason;
                }
                operationSuccess = false;
                finishOperation(true);

            } else startBleActivation();
        }

        @Override
        public void onDone() {
            firmwareUpdated = true;
            log += firmwareUpdater.getLog();
            startBleActivation();
        }

        @Override
        public void onSkipped() {
            // A skipped update records 0 in the firmware field, the same as a failure, because
            // firmwareStarted is already true.
            setStatus("Firmware Update Skipped");
            firmwareUpdated = false;
            startBleActivation();
        }
    };

    /**
     * Time of the operation in the server date format. It comes from the server time, the phone
     * clock or the lock clock depending on the path, is converted into dateParts and timeParts,
     * names the renamed photo files and identifies this run's history entry.
     */
    private String operationTime = "";
    /**
     * Set when the user leaves before BLE activation; server callbacks check it and stop.
     */
    private boolean backPressed = false;
    /**
     * Set when the face timer expires, so a late success reply does not continue the flow.
     */
    private boolean faceTimedOut = false;
    /**
     * Code returned by the face recognition upload; compared in showOtpSheet when OTP is required.
     */
    private String otpCode = "";
    /**
     * True between onPause and onResume; startCamera then sets cameraPending and onResume launches
     * the camera.
     */
    private boolean paused = false;
    /**
     * Guards the one-time part of finishOperation.
     */
    private boolean finished = false;
    /**
     * Set on the failure path of finishOperation. While true, saveOfflineRecord and the upload
     * callbacks do not show Done or close the activity, leaving the error dialog to end the
     * screen.
     */
    private boolean savedOffline = false;
    String errorMessage = "";
    /**
     * Hex value from getDeviceTypeHex after the operation reply; "0" until then.
     */
    private String lockCounter = "0";
    /**
     * Set when the read date/time command is sent; readAttributes copies it into recordSent once
     * the lock clock is accepted.
     */
    boolean lockCommandSent = false;
    boolean recordSent = false;
    /**
     * True when the lock was already in the requested state, or already checked in or out; such
     * operations count as successful.
     */
    private boolean bypassed = false;
    /**
     * Set after the post-operation history count reply, so a history timeout after that point
     * requests status instead of restarting the date/time read.
     */
    private boolean historyReady = false;
    /**
     * Eight password bytes for the operation packet: a fixed set for defaultPassword, bytes 4 to
     * 11 of the decrypted password key otherwise.
     */
    private byte[] passwordBytes = new byte[8];
    /**
     * True when startCamera was called while paused.
     */
    private boolean cameraPending = false;

    /**
     * Ends the lock session once: releases the connection, then either reports the
     * failure or continues with the post-operation steps.
     */
    final void finishOperation(boolean upload) {
        // These releases run on every call; only the block under finished runs once, so later
        // calls from timers or callbacks do nothing more.
        bleCallback = null;
        lockProtocol = null;
        if (firmwareUpdater != null) {
            firmwareUpdater.stop();
            firmwareUpdater = null;
        }
        if (!finished) {
            finished = true;
            if (notifyTimer != null) {
                notifyTimer.cancel();
                notifyTimer = null;
            }
            // cancelAllTimers does not touch notifyTimer, which is why it is cancelled separately
            // above.
            cancelAllTimers();
            if (bleConnection != null) {
                // The connection log is copied before the connection is released.
                log += bleConnection.getLog();
                bleConnection.disconnect();
                bleConnection.release();
                bleConnection = null;
            }
            // For example errorCode 1001 and log "GATT Disconnected. " give "1001. GATT
            // Disconnected. ".
            if (!TextUtils.isEmpty(errorCode)) {
                log = errorCode + ". " + log;
            }
            setStatus(errorMessage);
            Runnable runnable;
            if (!operationSuccess) {
                // Marking the run as saved offline keeps the save below from showing its own
                // dialog or closing the activity, so the error dialog posted next is what ends the
                // screen.
                savedOffline = true;
                lockRecord.setCoverUrl("Unsuccessful");
                // Every call in this file passes true, so a failed run is always stored: uploaded
                // when the server is reachable, otherwise added to the offline history.
                if (upload) {
                    uploadOrSaveOperation();
                }
                runnable = this::showErrorDialog;
            } else {
                // On success the remembered last lock follows the result: an unlock or check in
                // remembers this lock's title, while any other result clears the remembered value
                // only if it names this lock.
                if (!lockRecord.getCoverUrl().equalsIgnoreCase("unlocked") && !lockRecord.getCoverUrl().equalsIgnoreCase("checked in")) {
                    if (App.getInstance().getLastLockedDevice().equals(lockRecord.getTitle())) {
                        App.getInstance().rememberLastLock("");
                    }
                } else {
                    App.getInstance().rememberLastLock(lockRecord.getTitle());
                }
                progress = 90;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        setStatus("Post Operations");
                        showPhotoStep("post-comment");
                    }
                };
            }
            // The dialog or the post-operation steps are posted to the UI thread whatever thread
            // called this method.
            runOnUiThread(runnable);
        }
    }

    /**
     * Handles data received from the lock and routes it to the proper protocol parser.
     */
    private void onDataReceived(byte[] data) {
        // Any incoming notification cancels the read date/time timer, not only a stage 1 reply.
        if (readDateTimeTimer != null) readDateTimeTimer.cancel();

        // Records whose price is not 4 send a reply in two notifications: a first one longer than
        // 19 bytes is held in reply and the method returns to wait for the second.
        if (data.length > 19 && !lockRecord.getPrice().equals("4")) {
            reply = data;
            onDebugData(TAG + " Initial tempDate: ", reply);
            return;
        }

        // For those records a notification of exactly 19 bytes matches neither test and goes to
        // the else branch, which only resets CryptoUtil state.
        if (data.length < 19 || lockRecord.getPrice().equals("4")) {
            try {
                byte[] frame;
                // Price 4 replies come in one notification: the first byte is dropped and the rest
                // except the last byte is copied, so a 20-byte notification gives bytes 1 to 18 at
                // frame 0 to 17, with frame 18 and 19 left zero.
                if (lockRecord.getPrice().equals("4")) {
                    frame = new byte[data.length];
                    reply = data;
                    System.arraycopy(data, 1, frame, 0, data.length - 2);
                    reply = data;
                } else {
                    // Two-part frame: bytes 1 to 19 of the held chunk, then the second chunk
                    // without its last two bytes. A 20-byte chunk followed by a 10-byte one gives
                    // a 30-byte frame with 19 + 8 bytes filled.
                    frame = new byte[data.length + 20];
                    System.arraycopy(reply, 1, frame, 0, 19);
                    System.arraycopy(data, 0, frame, 19, data.length - 2);
                }

                onDebugData(TAG + " tempDate: ", reply);
                // For two-part replies reply still holds the first chunk, so the marker comes from
                // its byte 3.
                ackHeader[3] = reply[3];

                // An operation reply marked 0x35 is decrypted with the rotated key built in
                // sendOperationPacket unless the whitelist contains dontRotate; every other reply
                // uses the key derived from headerBytes.
                if (stage == STAGE_OPERATION && (ackHeader[3] == 0x35) && (lockRecord.getWhitelistType() == null || !lockRecord.getWhitelistType().contains("dontRotate"))) {
                    log += "PRV2" + String.format("%02X ", ackHeader[3]);
                    responseData = lockProtocol.decrypt(frame, decryptedKey);
                } else {
                    responseData = lockProtocol.decryptWithDerivedKey(frame, headerBytes);
                }

                log += PacketEncoder.encodeMasked(responseData, stage, 0);

                // Each case parses with its own stage and calls a handler that sends the next
                // command, then returns. The cases that break instead (operation without a history
                // read, a history count other than 1, a history entry) fall through to the status
                // request below.
                switch (stage) {
                    case STAGE_IDLE:
                        // The pre-operation history read leaves stage at STAGE_IDLE, so its reply
                        // is parsed as a history entry.
                        lockProtocol.parseResponse(STAGE_HISTORY_ENTRY, responseData);
                        handleHistoryData();
                        return;
                    case STAGE_READ_DATE_TIME:
                        lockProtocol.parseResponse(STAGE_READ_DATE_TIME, responseData);
                        readAttributes();
                        return;
                    case STAGE_SET_DATE_TIME:
                        lockProtocol.parseResponse(STAGE_SET_DATE_TIME, responseData);
                        retrySetDateTime();
                        return;
                    case STAGE_INIT:
                        lockProtocol.parseResponse(STAGE_INIT, responseData);
                        sendLockCommand();
                        return;
                    case STAGE_OPERATION: {
                        lockProtocol.parseResponse(STAGE_OPERATION, responseData);
                        lockCounter = lockProtocol.getDeviceTypeHex();
                        handleOperationResult();
                        // A missing or non-numeric endDate leaves the version at 0.
                        int softwareVersion = 0;
                        try {
                            softwareVersion = Integer.parseInt(lockRecord.getEndDate());
                        } catch (Exception e) {
                            // Do Nothing
                        }
                        // Price 4 locks below software version 12 with notifications on read the
                        // history count next, so handleHistoryEnd can take the operation time from
                        // the lock; version 12 and above took it from the operation reply in
                        // handleOperationResult.
                        if (lockRecord.getPrice().equals("4") && softwareVersion < 12 && App.getInstance().isNotificationsOn()) {
                            sendStep(STAGE_HISTORY_COUNT);
                            return;
                        }
                        break;
                    }
                    case STAGE_STATUS_POLL:
                        lockProtocol.parseResponse(STAGE_STATUS_POLL, responseData);
                        handleStatusReply();
                        return;
                    case STAGE_VERSION:
                        lockProtocol.parseResponse(STAGE_VERSION, responseData);
                        handleVersionReply();
                        return;
                    case STAGE_HISTORY_COUNT: {
                        lockProtocol.parseResponse(STAGE_HISTORY_COUNT, responseData);
                        int count = verifyLockResponse();
                        historyReady = true;
                        // Only a count of exactly 1 reads the entry, under STAGE_HISTORY_ENTRY
                        // with old-firmware mode off; 0 (also returned for a failed reply) or any
                        // other count goes to the status request.
                        if (count == 1) {
                            sendStep(STAGE_HISTORY_ENTRY, STAGE_HISTORY_ENTRY, 0);
                            return;
                        }
                        break;
                    }
                    case STAGE_HISTORY_ENTRY:
                        lockProtocol.parseResponse(STAGE_HISTORY_ENTRY, responseData);
                        handleHistoryEnd();
                        break;
                    default:
                        return;
                }
                requestStatusUpdate();
            } catch (Exception e) {
                log += " ParseData - " + e.getMessage();
                setStatus("An error occurred. Retrying to establish connection");
                errorMessage = "Unexpected Error occurred. Please contact the admin";
                resetAndFinish();
            }
        } else {
            CryptoUtil.resetState();
        }
    }

    /**
     * No-op hook for packet debug logging.
     */
    private void onDebugData(String tag, byte[] data) {
    }

    /**
     * Appends an entry to the operation log that is uploaded with the record.
     */
    static void addLogEntry(ControlActivity activity, String entry) {
        // Static and package-private, so callers outside the instance pass the activity in; the
        // text joins the log uploaded or saved with the record.
        activity.log += entry;
    }

    /**
     * Sends the read date/time command to the lock (stage 1).
     * Payload layout (14 bytes): [0-3] userKey, [4-6] zero, [7] 1, [8-10] date YMD, [11-13] time HMS.
     */
    private void sendReadDateTime() {
        // Stage is set before the write so the reply is parsed by the stage 1 case.
        stage = STAGE_READ_DATE_TIME;
        lockCommandSent = true;
        // dateParts and timeParts must already be filled by handleHistoryFallback or
        // readAttributes; a null or non-numeric part makes the array access or Integer.parseInt
        // throw before anything is written.
        byte[] payload = new byte[14];

        // bytes 0-3: user key
        payload[0] = headerBytes[0];
        payload[1] = headerBytes[1];
        payload[2] = headerBytes[2];
        payload[3] = headerBytes[3];

        payload[4] = 0;
        payload[5] = 0;
        payload[6] = 0;
        payload[7] = 1;

        // bytes 8-10: date (year, month, day)
        payload[8]  = AppUtils.encodeBcdByte(Integer.parseInt(dateParts[0]));
        payload[9]  = AppUtils.encodeBcdByte(Integer.parseInt(dateParts[1]));
        payload[10] = AppUtils.encodeBcdByte(Integer.parseInt(dateParts[2]));

        // bytes 11-13: time (hour, minute, second)
        payload[11] = AppUtils.encodeBcdByte(Integer.parseInt(timeParts[0]));
        payload[12] = AppUtils.encodeBcdByte(Integer.parseInt(timeParts[1]));
        payload[13] = AppUtils.encodeBcdByte(Integer.parseInt(timeParts[2]));

        // Every sender picks protocol version 1 for price 4 and 0 otherwise, and passes true as
        // the second write argument for every record whose price is not 4.
        int version = lockRecord.getPrice().equals("4") ? 1 : 0;
        byte[] cmd = LockCommands.readDateTimeCommand(payload, headerBytes, version);

        if (bleConnection != null && cmd != null) {
            bleConnection.write(cmd, !lockRecord.getPrice().equals("4"));
        }
        // The reply timer starts even if nothing was written; on expiry it ends the exchange with
        // error 1001.
        if (readDateTimeTimer != null) readDateTimeTimer.start();
    }

    /**
     * Sends a history read and sets stage to nextStage, so the reply is handled by that stage's
     * case: STAGE_IDLE before the operation (handleHistoryData) or STAGE_HISTORY_ENTRY after it
     * (handleHistoryEnd). oldFw selects the command variant built by readHistoryByMode.
     */
    private void sendReadHistory(int nextStage, boolean oldFw) {
        int version = lockRecord.getPrice().equals("4") ? 1 : 0;
        stage = nextStage;
        byte[] cmd = LockCommands.readHistoryByMode(oldFw, headerBytes, version);
        if (cmd != null) bleConnection.write(cmd, !lockRecord.getPrice().equals("4"));
        if (historyTimer != null) historyTimer.start();
    }

    /**
     * Sends a "read number of history records" request (stage 7).
     */
    private void sendReadHistoryCount() {
        int version = lockRecord.getPrice().equals("4") ? 1 : 0;
        stage = STAGE_HISTORY_COUNT;
        byte[] cmd = LockCommands.readHistoryCommand(headerBytes, version);
        if (cmd != null) bleConnection.write(cmd, !lockRecord.getPrice().equals("4"));
        // On expiry the read history count timer skips the history and requests status.
        if (readHistoryTimer != null) readHistoryTimer.start();
    }

    /**
     * Cancels the count timer and returns the record count, or 0 for an unsuccessful reply;
     * onDataReceived reads the next record only when this is 1.
     */
    private int verifyLockResponse() {
        if (readHistoryTimer != null) readHistoryTimer.cancel();
        if (lockProtocol.isSuccessResponse(responseData))
            return lockProtocol.getRecordCount();
        else
            return 0;

    }

    /**
     * Handles a history record read before the operation. A valid record is uploaded by
     * saveHistoryRecord, whose success calls onHistorySaved(true) to read the next one; a failed
     * reply, an invalid time or a failed upload go to handleHistoryFallback, which moves on to the
     * date/time read. Records are therefore read one by one until one of these fails.
     */
    private void handleHistoryData() {
        if (historyTimer != null) historyTimer.cancel();

        if (lockProtocol.isSuccessResponse(responseData) && lockProtocol.isExtended()) {
            String lockTime;
            try {
                // An unreadable lock time leaves this record unsent and moves on.
                long lockMillis = lockProtocol.getLastLockTime();
                lockTime = AppUtils.createServerDateFormat().format(lockMillis);
            } catch (ParseException e) {
                log += "Invalid Lock Date/Time in history. ";
                handleHistoryFallback();
                return;
            }

            String cardId = lockProtocol.getCardId();
            String latitude = lockProtocol.getLatitude();
            String longitude = lockProtocol.getLongitude();
            // Byte 14 of the record maps to an event string and an action. Case 7 sets event 5 and
            // falls through to case 3 for Locked; case 3 alone keeps event 3. So 1 gives
            // 4/Unlocked, 2 gives 4/Unsuccessful, 4 gives 3/Unsuccessful, 5 gives 6/Unlocked, 6
            // gives 6/Unsuccessful, 8 gives 5/Unsuccessful, and any other byte an empty event with
            // Unsuccessful.
            byte eventCode = responseData[14];
            String eventName = "3";
            String action = "Unlocked";
            switch (eventCode) {
                case 1:
                    eventName = "4";
                    break;
                case 2:
                    eventName = "4";
                    action = "Unsuccessful";
                    break;
                case 7:
                    eventName = "5";
                    // falls through
                case 3:
                    action = "Locked";
                    break;
                case 4:
                    action = "Unsuccessful";
                    break;
                case 5:
                    eventName = "6";
                    break;
                case 6:
                    eventName = "6";
                    action = "Unsuccessful";
                    break;
                case 8:
                    eventName = "5";
                    action = "Unsuccessful";
                    break;
                default:
                    eventName = "";
                    action = "Unsuccessful";
                    break;
            }
            // The event string goes into the eventCode parameter and the action into eventName.
            saveHistoryRecord(lockTime, cardId, latitude, longitude, eventName, action);
        } else {
            handleHistoryFallback();
        }
    }

    /**
     * Turns the operation reply into operationSuccess, errorCode, errorMessage and the coverUrl
     * and isbn of lockRecord, then rewrites the history entry that sendLockCommand appended.
     */
    private void handleOperationResult() {
        if (operationTimer != null) operationTimer.cancel();

        // Check in and check out are counted as successful here without reading the reply.
        if (!operation.equals("Checked Out") && !operation.equals("Checked In")) {
            // For records whose price is not 4 a failed reply is error 1005 at once; for price 4
            // the checks below decide.
            if (!lockProtocol.isSuccessResponse(responseData) && !lockRecord.getPrice().equals("4")) {
                operationSuccess = false;
                errorCode = "1005";
                errorMessage = "Unsuccessful Lock Operation" +
                        "\n Error Code: " + errorCode;
                lockRecord.setCoverUrl("Unsuccessful");
            } else {
                // isEnabled marks a completed action. Price 4 locks at software version 12 or
                // higher also replace operationTime with the lock's own event time; any parse or
                // format error keeps the earlier time.
                if (lockProtocol.isEnabled()) {
                    operationSuccess = true;

                    if (lockRecord.getPrice().equals("4")) {
                        try {
                            int softwareVersion = Integer.parseInt(lockRecord.getEndDate());
                            if (softwareVersion >= 12) {
                                long lockMillis = lockProtocol.getLockEventTime();
                                operationTime = AppUtils.createServerDateFormat().format(lockMillis);
                            }
                        } catch (Exception e) {
                            // Do Nothing
                        }
                    }
                } else if (bypassed) {
                    // A bypassed operation, where the lock was already in the requested state, is
                    // a success, and the lock state in isbn becomes the result.
                    lockRecord.setCoverUrl(lockRecord.getIsbn());
                    operationSuccess = true;
                } else if (responseData[0] == (byte) 'G' && responseData[4] == 0x00) {
                    // A reply starting with 'G' whose byte 4 is 0 is reported as a shackle
                    // position error, 1020.
                    shackleError = true;
                    operationSuccess = false;
                    errorCode = "1020";
                    lockRecord.setCoverUrl("Unsuccessful");
                    errorMessage = "Please place the shackle in right position" +
                            "\n Error Code: " + errorCode;
                } else {
                    // Any other failure: byte 4 equal to 0 gives 1005, any other value 1006.
                    operationSuccess = false;
                    if (responseData[4] == 0x00) {
                        errorCode = "1005";
                        errorMessage = "Unsuccessful Lock Operation" +
                                "\n Error Code: " + errorCode;
                    } else {
                        errorCode = "1006";
                        errorMessage = "Unsuccessful Lock Error" +
                                "\n Error Code: " + errorCode;
                    }
                    lockRecord.setCoverUrl("Unsuccessful");
                }

                // If any reading throws, all three are cleared so the record carries empty values
                // rather than a partial set.
                try {
                    infoA = lockProtocol.getSensorReadingA();
                    infoB = lockProtocol.getSensorReadingB();
                    infoC = lockProtocol.getSensorReadingC();
                } catch (Exception e) {
                    infoA = "";
                    infoB = "";
                    infoC = "";
                }
            }

            progress = 60;
            setStatus(operationSuccess ? "Operation successful" : "Operation failed");

            // Success sets both result and state to the requested action, even after bypassed
            // copied isbn above.
            if (operationSuccess) {
                if (operation.equals("locked")) {
                    lockRecord.setCoverUrl("Locked");
                    lockRecord.setIsbn("Locked");
                } else if (operation.equals("unlocked")) {
                    lockRecord.setCoverUrl("Unlocked");
                    lockRecord.setIsbn("Unlocked");
                }
            }
        } else {
            operationSuccess = true;
        }

        // saveLockStatus uses its status argument only in a log line; what it stores comes from
        // lockRecord and operationSuccess. replace true overwrites the last history entry, which
        // is the one sendLockCommand appended.
        saveLockStatus(operationSuccess || !lockRecord.getIsbn().equals("Locked") ? "Locked" : "Unlocked", true);

    }

    /**
     * Sends the "get full lock status" command (stage 5).
     */
    private void sendStatusCommand() {
        int version = lockRecord.getPrice().equals("4") ? 1 : 0;
        stage = STAGE_STATUS_POLL;
        byte[] cmd = LockCommands.getStatusCommand(headerBytes, sequence, version);
        if (cmd != null) bleConnection.write(cmd, !lockRecord.getPrice().equals("4"));
        // The status timer gives the lock 5 seconds; on expiry the flow skips to the version
        // request.
        if (statusTimer != null) statusTimer.start();
    }

    /**
     * Handles a history record read after the operation and stores its time.
     */
    private void handleHistoryEnd() {
        if (historyTimer != null) historyTimer.cancel();

        // A valid record sets operationTime to the lock's last lock time and rewrites the last
        // history entry with it. An unsuccessful or short reply changes nothing here; the caller's
        // break then requests status.
        if (lockProtocol.isSuccessResponse(responseData) && lockProtocol.isExtended()) {
            try {
                long lockMillis = lockProtocol.getLastLockTime();
                operationTime = AppUtils.createServerDateFormat().format(lockMillis);
                String newStatus = "Locked";
                if (!operationSuccess && lockRecord.getIsbn().equals("Locked"))
                    newStatus = "Unlocked";
                saveLockStatus(newStatus, true);
            } catch (ParseException e) {
                log += "Invalid Lock Date/Time in history. ";
                requestStatusUpdate();
            }
        }
    }

    /**
     * Handles the response to the version request (stage 6).
     * Updates start date, end date and deadline in lockRecord from the response,
     * then finishes the operation regardless of success or failure.
     */
    private void handleVersionReply() {
        if (versionTimer != null) {
            versionTimer.cancel();
            versionTimer = null;
        }

        // The three version strings are kept on lockRecord and sent with the upload and the
        // history entry.
        if (lockProtocol.isSuccessResponse(responseData)) {
            lockRecord.setStartDate(lockProtocol.getHardwareVersionHex());
            lockRecord.setEndDate(lockProtocol.getSoftwareVersionHex());
            lockRecord.setDeadline(lockProtocol.getProtocolVersionHex());
        }

        String newStatus = "Locked";
        if (operationSuccess && lockRecord.getIsbn().equals("Locked")) newStatus = "Unlocked";
        // This last status write replaces the entry once more, now with the version fields filled
        // in.
        saveLockStatus(newStatus, true);
        // resetAndFinish ends the exchange; finishOperation then runs from the
        // notification-disabled callback or the notify timer.
        resetAndFinish();
    }

    /**
     * Sends the version request command (stage 6).
     */
    private void sendVersionRequest() {
        int version = lockRecord.getPrice().equals("4") ? 1 : 0;
        stage = STAGE_VERSION;
        byte[] cmd = LockCommands.getVersionCommand(headerBytes, version);
        if (cmd != null) bleConnection.write(cmd, !lockRecord.getPrice().equals("4"));
        // On expiry the version timer ends the exchange without the version fields.
        if (versionTimer != null) versionTimer.start();
    }

    /**
     * Replaces the entire lock array in both SharedPreferences slots.
     */
    private void saveLockList(List<DetailInfo> lockRecords) {
        // Both the lock preferences and the app preferences get the same list; the key name and
        // the JSON value pass through aesGcmEncrypt on each write, and the readers in this class
        // decrypt the value with aesGcmDecrypt.
        if (App.getInstance().getLockPrefs().contains(AppUtils.aesGcmEncrypt("lockarray")))
            App.getInstance().getLockPrefs().edit().remove(AppUtils.aesGcmEncrypt("lockarray")).apply();
        App.getInstance().getLockPrefs().edit().putString(AppUtils.aesGcmEncrypt("lockarray"),
                AppUtils.aesGcmEncrypt(new Gson().toJson(lockRecords))).apply();

        if (App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("lockarray")))
            App.getInstance().getAppPrefs().edit().remove(AppUtils.aesGcmEncrypt("lockarray")).apply();
        App.getInstance().getAppPrefs().edit().putString(AppUtils.aesGcmEncrypt("lockarray"),
                AppUtils.aesGcmEncrypt(new Gson().toJson(lockRecords))).apply();
    }

    /**
     * Removes the last history queue entry if it belongs to the current lock and operation time.
     */
    private void removeHistoryEntry() {
        // Only the lock preferences are read; the app preferences copy is overwritten from that
        // list.
        if (App.getInstance().getLockPrefs().contains(AppUtils.aesGcmEncrypt("historyarray"))) {
            List<Product> lockHistory = new Gson().fromJson(AppUtils.aesGcmDecrypt(App.getInstance().getLockPrefs().getString(AppUtils.aesGcmEncrypt("historyarray"), "")), new TypeToken<List<Product>>() {
            }.getType());
            if (lockHistory.size() > 0) {
                // The last entry is removed only when its brand is this lock's title and its size
                // is this run's operationTime, i.e. the entry saveLockStatus wrote. It runs after
                // a successful upload, so an uploaded run does not stay in the stored history.
                if (lockHistory.get(lockHistory.size() - 1).getBrand().equals(lockRecord.getTitle()) && lockHistory.get(lockHistory.size() - 1).getSize().equals(operationTime)) {

                    lockHistory.remove(lockHistory.size() - 1);
                    App.getInstance().getLockPrefs().edit().remove(AppUtils.aesGcmEncrypt("historyarray")).apply();
                    App.getInstance().getLockPrefs().edit().putString(AppUtils.aesGcmEncrypt("historyarray"), AppUtils.aesGcmEncrypt(new Gson().toJson(lockHistory))).apply();

                    App.getInstance().getAppPrefs().edit().remove(AppUtils.aesGcmEncrypt("historyarray")).apply();
                    App.getInstance().getAppPrefs().edit().putString(AppUtils.aesGcmEncrypt("historyarray"), AppUtils.aesGcmEncrypt(new Gson().toJson(lockHistory))).apply();
                }
            } else {
                // An empty list removes the key from both preferences.
                App.getInstance().getLockPrefs().edit().remove(AppUtils.aesGcmEncrypt("historyarray")).apply();
                App.getInstance().getAppPrefs().edit().remove(AppUtils.aesGcmEncrypt("historyarray")).apply();
            }
        }
    }

    /**
     * Removes the given lock from the lockarray in both SharedPreferences slots.
     */
    private void removeLockEntry(DetailInfo lock) {
        // Removes the first entry whose subtitle matches and saves the result to both preferences;
        // an empty list is not rewritten. readAttributes calls it when the access window check
        // fails.
        List<DetailInfo> lockList = new Gson().fromJson(AppUtils.aesGcmDecrypt(App.getInstance().getLockPrefs().getString(AppUtils.aesGcmEncrypt("lockarray"), "")), new TypeToken<List<DetailInfo>>() {
        }.getType());
        if (lockList.size() > 0) {
            for (int index = 0; index < lockList.size(); index++) {
                if (lockList.get(index).getSubtitle().equals(lock.getSubtitle())) {
                    lockList.remove(index);
                    break;
                }
            }
            saveLockList(lockList);
        }
    }

    /**
     * Appends the current operation result to the offline history queue and renames any photos
     * that were taken. Called instead of uploadAttributes() when offline or when the upload fails.
     */
    private void saveOfflineRecord() {
        log += "Saving Offline. ";

        // The entry mirrors the one saveLockStatus builds, except that fragile and refundable are
        // always true, tags holds uploadId, the version and firmware fields are not set, and
        // material is coverUrl, which the failure path has already set to Unsuccessful.
        List<Product> historyRecords = new ArrayList<>();
        Product entry = new Product();
        entry.setBrand(lockRecord.getTitle());
        entry.setModel(lockRecord.getSubtitle());
        entry.setColor(App.getInstance().getCurrentUserId());
        entry.setSize(operationTime);
        entry.setMaterial(lockRecord.getCoverUrl());
        entry.setImageUrl(lockRecord.getIsbn());
        entry.setWeight(lockRecord.getDescription());
        entry.setDimensions(lockRecord.getCategory());
        entry.setOrigin(scannedCodes);
        entry.setWarranty(reason);
        entry.setInStock(lockRecord.isAvailable());
        entry.setOnSale(lockRecord.isFeatured());
        entry.setLabel(App.getInstance().getServerUrl());
        entry.setLog(log);
        entry.setBarcode(lockRecord.getThumbUrl());
        entry.setTags(uploadId);
        entry.setFragile(true);
        entry.setCoupon(lockRecord.getCurrency());
        entry.setKeyword(errorCode);
        entry.setDescription(lockRecord.getRegion());
        entry.setTaxable(bypassed);
        entry.setGiftable(App.getInstance().isPostPhotoOnLock());
        entry.setDigital(App.getInstance().isPostSheetOnLock());
        entry.setRefundable(true);
        entry.setShipping(lockRecord.getRemark() == null ? "" : lockRecord.getRemark());
        entry.setPreorder(lockRecord.isHidden());
        entry.setLimited(lockRecord.isPinned());
        entry.setSponsored(lockRecord.isLocked());
        entry.setSpecs(lockRecord.getSummary());
        entry.setOptions(lockRecord.getTagline());
        entry.setBundle(operationCode);
        entry.setManufacturer(lockCounter);
        entry.setPackaging(powerLevel);
        entry.setEdition(voltage);
        entry.setVersion(infoA);
        entry.setReview(infoB);
        entry.setRating(infoC);
        entry.setPublished(recordSent);

        // Load history for offline saving
        if (App.getInstance().getLockPrefs() != null && App.getInstance().getLockPrefs().contains(AppUtils.aesGcmEncrypt("historyarray"))) {
            // The stored entry of this run (same lock title and operationTime) is replaced, so the
            // run appears once.
            historyRecords = new Gson().fromJson(AppUtils.aesGcmDecrypt(App.getInstance().getLockPrefs().getString(AppUtils.aesGcmEncrypt("historyarray"), "")), new TypeToken<List<Product>>() {
            }.getType());
            if (historyRecords.size() > 0 && historyRecords.get(historyRecords.size() - 1).getBrand().equals(lockRecord.getTitle()) &&
                    historyRecords.get(historyRecords.size() - 1).getSize().equals(operationTime))
                historyRecords.remove(historyRecords.size() - 1);

        }

        // Written to both preferences, lock preferences first.
        historyRecords.add(entry);
        App.getInstance().getLockPrefs().edit().remove(AppUtils.aesGcmEncrypt("historyarray")).apply();
        App.getInstance().getLockPrefs().edit().putString(AppUtils.aesGcmEncrypt("historyarray"), AppUtils.aesGcmEncrypt(new Gson().toJson(historyRecords))).apply();

        App.getInstance().getAppPrefs().edit().remove(AppUtils.aesGcmEncrypt("historyarray")).apply();
        App.getInstance().getAppPrefs().edit().putString(AppUtils.aesGcmEncrypt("historyarray"), AppUtils.aesGcmEncrypt(new Gson().toJson(historyRecords))).apply();

        // Rename photos
        if (lockRecord.isAvailable()) {
            // Photos get operationTime in their names so the fixed names pre.jpg, post.jpg and the
            // extra names are free for the next run. A failed rename only adds to the log, after
            // the entry above has already been stored.
            File newPrePhotoFile = new File(getExternalFilesDir(null), "pre_" + entry.getSize() + ".jpg");
            if (!preFile.renameTo(newPrePhotoFile)) log += "Failed to rename PrePhoto. ";

        }
        if (lockRecord.isFeatured()) {
            File newPostPhotoFile = new File(getExternalFilesDir(null), "post_" + entry.getSize() + ".jpg");
            if (!postFile.renameTo(newPostPhotoFile)) log += "Failed to rename PostPhoto. ";
        }

        if (lockRecord.isHidden()) {
            File newPostPhotoFile = new File(getExternalFilesDir(null), "ExtraPre_" + entry.getSize() + ".jpg");
            if (!extraPreFile.renameTo(newPostPhotoFile)) log += "Failed to rename ExtraPrePhoto. ";

        }
        if (lockRecord.isPinned()) {
            File newPostPhotoFile = new File(getExternalFilesDir(null), "ExtraPost1_" + entry.getSize() + ".jpg");
            if (!extraPost1File.renameTo(newPostPhotoFile)) log += "Failed to rename ExtraPostPhoto1. ";

        }
        if (lockRecord.isLocked()) {
            File newPostPhotoFile = new File(getExternalFilesDir(null), "ExtraPost2_" + entry.getSize() + ".jpg");
            if (!extraPost2File.renameTo(newPostPhotoFile))
                log += "Failed to rename ExtraPostPhoto2. ";
        }

        // On the failure path savedOffline is true and the error dialog ends the screen instead.
        // Otherwise the run ends here: with no uploadId (no upload reached the server) the offline
        // dialog is shown; with an uploadId the activity just closes.
        if (!savedOffline) {
            progress = 100;
            setStatus("Done");

            if (TextUtils.isEmpty(uploadId))
                runOnUiThread(this::showOfflineDialog);

            else
                finish();
        }
    }

    /**
     * Updates the lock entry in lockarray and appends a history record.
     */
    private void saveLockStatus(String status, boolean replace) {
        Log.e("saveStatus ", status);
        List<DetailInfo> lockList;

        // Every stored lock with the same title gets the current result, state and phone
        // coordinates; there is no break, so duplicates are all updated.
        if (App.getInstance().getLockPrefs().contains(AppUtils.aesGcmEncrypt("lockarray"))) {
            lockList = new Gson().fromJson(AppUtils.aesGcmDecrypt(App.getInstance().getLockPrefs().getString(AppUtils.aesGcmEncrypt("lockarray"), "")), new TypeToken<List<DetailInfo>>() {
            }.getType());
            for (int i = 0; i < lockList.size(); i++) {
                if (lockList.get(i).getTitle().equals(lockRecord.getTitle())) {
                    lockList.get(i).setCoverUrl(lockRecord.getCoverUrl());
                    lockList.get(i).setIsbn(lockRecord.getIsbn());
                    lockList.get(i).setDescription(lockRecord.getDescription());
                    lockList.get(i).setCategory(lockRecord.getCategory());
                }
            }
            saveLockList(lockList);
        }

        List<Product> historyRecords = new ArrayList<>();
        Product entry = new Product();
        entry.setBrand(lockRecord.getTitle());
        entry.setModel(lockRecord.getSubtitle());
        entry.setColor(App.getInstance().getCurrentUserId());
        entry.setSize(operationTime);
        // Material is Unsuccessful whenever operationSuccess is false, whatever coverUrl holds.
        entry.setMaterial(operationSuccess ? lockRecord.getCoverUrl() : "Unsuccessful");
        entry.setImageUrl(lockRecord.getIsbn());
        entry.setWeight(lockRecord.getDescription());
        entry.setDimensions(lockRecord.getCategory());
        entry.setOrigin(scannedCodes);
        entry.setWarranty(reason);
        entry.setInStock(lockRecord.isAvailable());
        entry.setOnSale(lockRecord.isFeatured());
        entry.setLabel(App.getInstance().getServerUrl());
        entry.setLog(log);
        entry.setBarcode(lockRecord.getThumbUrl());
        entry.setCoupon(lockRecord.getCurrency());
        entry.setKeyword(errorCode);
        entry.setDescription(lockRecord.getRegion());
        // Fragile marks an entry written while the server was unreachable.
        entry.setFragile(!App.getInstance().isServerReachable());
        entry.setSupplier(lockRecord.getStartDate());
        entry.setCategory(lockRecord.getEndDate());
        entry.setSubcategory(lockRecord.getDeadline());

        if (bypassed) entry.setTaxable(true);
        else entry.setTaxable(false);

        entry.setGiftable(App.getInstance().isPostPhotoOnLock());
        entry.setDigital(App.getInstance().isPostSheetOnLock());
        entry.setRefundable(false);
        entry.setShipping(lockRecord.getRemark() == null ? "" : lockRecord.getRemark());
        entry.setPreorder(lockRecord.isHidden());
        entry.setLimited(lockRecord.isPinned());
        entry.setSponsored(lockRecord.isLocked());
        entry.setSpecs(lockRecord.getSummary());
        entry.setOptions(lockRecord.getTagline());
        entry.setBundle(operationCode);
        entry.setManufacturer(lockCounter);
        entry.setPackaging(powerLevel);
        entry.setEdition(voltage);
        entry.setVersion(infoA);
        entry.setReview(infoB);
        entry.setRating(infoC);
        entry.setPublished(recordSent);
        // Empty when no firmware update started, 1 after a completed update, 0 after a failed or
        // skipped one.
        entry.setQuery(firmwareStarted ? firmwareUpdated ? "1" : "0" : "");
        Log.e(TAG, "Offline: " + !App.getInstance().isServerReachable());


        // Rename photos
        if (lockRecord.isAvailable() && preFile.exists()) {
            // Renamed photos keep their new path in the field, so later uploads and renames use
            // it. The pre photo is renamed only if the file exists; a failed rename of the others
            // is logged, but the entry built above already holds the log.
            File newPrePhotoFile = new File(getExternalFilesDir(null), "pre_" + entry.getSize() + ".jpg");
            if (preFile.renameTo(newPrePhotoFile)) preFile = newPrePhotoFile;

        }
        if (lockRecord.isFeatured()) {
            File newPostPhotoFile = new File(getExternalFilesDir(null), "post_" + entry.getSize() + ".jpg");
            if (postFile.renameTo(newPostPhotoFile)) postFile = newPostPhotoFile;
            else log += "Failed to rename PostPhoto. ";
        }

        if (lockRecord.isHidden()) {
            File newPostPhotoFile = new File(getExternalFilesDir(null), "ExtraPre_" + entry.getSize() + ".jpg");
            if (extraPreFile.renameTo(newPostPhotoFile)) extraPreFile = newPostPhotoFile;
            else log += "Failed to rename ExtraPrePhoto. ";
        }
        if (lockRecord.isPinned()) {
            File newPostPhotoFile = new File(getExternalFilesDir(null), "ExtraPost1_" + entry.getSize() + ".jpg");
            if (extraPost1File.renameTo(newPostPhotoFile)) extraPost1File = newPostPhotoFile;
            else log += "Failed to rename ExtraPostPhoto1. ";
        }
        if (lockRecord.isLocked()) {
            File newPostPhotoFile = new File(getExternalFilesDir(null), "ExtraPost2_" + entry.getSize() + ".jpg");
            if (extraPost2File.renameTo(newPostPhotoFile)) extraPost2File = newPostPhotoFile;
            else log += "Failed to rename ExtraPostPhoto2. ";
        }

        // With replace true the last stored entry is removed without checking which lock or time
        // it belongs to. sendLockCommand and the check in/out paths pass false to append this
        // run's entry; the later handlers pass true to overwrite it with newer data.
        if (App.getInstance().getLockPrefs().contains(AppUtils.aesGcmEncrypt("historyarray"))) {
            historyRecords = new Gson().fromJson(AppUtils.aesGcmDecrypt(App.getInstance().getLockPrefs().getString(AppUtils.aesGcmEncrypt("historyarray"), "")), new TypeToken<List<Product>>() {
            }.getType());
            if (replace && historyRecords.size() > 0)
                // Replace last item with updated status
                historyRecords.remove(historyRecords.size() - 1);
        }

        historyRecords.add(entry);

        App.getInstance().getLockPrefs().edit().remove(AppUtils.aesGcmEncrypt("historyarray")).apply();
        App.getInstance().getLockPrefs().edit().putString(AppUtils.aesGcmEncrypt("historyarray"), AppUtils.aesGcmEncrypt(new Gson().toJson(historyRecords))).apply();

        App.getInstance().getAppPrefs().edit().remove(AppUtils.aesGcmEncrypt("historyarray")).apply();
        App.getInstance().getAppPrefs().edit().putString(AppUtils.aesGcmEncrypt("historyarray"), AppUtils.aesGcmEncrypt(new Gson().toJson(historyRecords))).apply();


    }

    /**
     * Copies the current lock state into lockarray and clears its photo flags.
     */
    private void updateLockEntry() {

        // The stored entry gets the battery value, result, state and coordinates, and its five
        // photo flags are cleared so the next run for this lock starts with none marked;
        // lockRecord itself keeps its flags for the upload that follows.
        if (App.getInstance().getLockPrefs() != null && App.getInstance().getLockPrefs().contains(AppUtils.aesGcmEncrypt("lockarray"))) {
            List<DetailInfo> lockList = new Gson().fromJson(AppUtils.aesGcmDecrypt(App.getInstance().getLockPrefs().getString(AppUtils.aesGcmEncrypt("lockarray"), "")), new TypeToken<List<DetailInfo>>() {
            }.getType());
            for (int i = 0; i < lockList.size(); i++) {
                if (lockList.get(i).getTitle().equals(lockRecord.getTitle())) {
                    lockList.get(i).setThumbUrl(lockRecord.getThumbUrl());
                    lockList.get(i).setCoverUrl(lockRecord.getCoverUrl());
                    lockList.get(i).setIsbn(lockRecord.getIsbn());
                    lockList.get(i).setDescription(lockRecord.getDescription());
                    lockList.get(i).setCategory(lockRecord.getCategory());
                    lockList.get(i).setAvailable(false);
                    lockList.get(i).setFeatured(false);
                    lockList.get(i).setHidden(false);
                    lockList.get(i).setPinned(false);
                    lockList.get(i).setLocked(false);
                }
            }
            saveLockList(lockList);
        }
    }

    /**
     * Dispatches a BLE send action by stage code.
     */
    private void sendStep(int stage, int... args) {
        // Each sender sets stage itself, so this switch only routes. After any case, the default
        // included, the last command text from LockCommands is appended to the log.
        switch (stage) {
            case STAGE_READ_DATE_TIME:
                sendReadDateTime();
                break;
            case STAGE_SET_DATE_TIME:
                sendSetDate();
                break;
            case STAGE_INIT:
                sendInitCommand();
                break;
            case STAGE_OPERATION:
                sendOperationPacket();
                break;
            case STAGE_STATUS_POLL:
                sendStatusCommand();
                break;
            case STAGE_VERSION:
                sendVersionRequest();
                break;
            case STAGE_HISTORY_COUNT:
                sendReadHistoryCount();
                break;
            case STAGE_HISTORY_ENTRY:
                // args[0] is the stage the reply is parsed under and args[1] equal to 1 selects
                // old firmware mode; this case needs at least one argument.
                sendReadHistory(args[0], args.length > 1 && args[1] == 1);
                break;
            default:
                break;
        }
        log += LockCommands.lastCommandLog;
    }

    /**
     * Requests the lock status (stage 5), delayed by 5 s for cabinet locks.
     */
    private void requestStatusUpdate() {
        setStatus("Getting status update");
        // Check in and check out count as successful from here on; handleStatusReply may still
        // fail them.
        if (operation.equals("Checked Out") || operation.equals("Checked In")) operationSuccess = true;

        // Records with price 3 wait 5000 ms before the status poll for unlock requests; lock,
        // check in and check out poll at once.
        if (lockRecord.getPrice().equals("3") && !operation.equals("Checked Out") && !operation.equals("Checked In") && !operation.equals("locked"))
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The lock may have disconnected, or the screen closed, in the meantime.
                    if (bleConnection != null) sendStep(STAGE_STATUS_POLL);
                }
            }, 5000);
        else sendStep(STAGE_STATUS_POLL);

    }

    /**
     * Handles the response to the status command (stage 5).
     * Updates lock state, battery, power and voltage from the response,
     * then sends the version request.
     */
    private void handleStatusReply() {
        progress = 70;
        // The status text changes only when a status timer exists.
        if (statusTimer != null) {
            statusTimer.cancel();
            setStatus("Reading Version");
        }

        if (lockProtocol.isSuccessResponse(responseData)) {
            // Locked status: isbn becomes Locked. For check in/out with isAccountLocked on, the
            // run fails with 2000 for check in or 2001 for check out, as both need an unlocked
            // lock. For other operations coverUrl becomes Locked only if the operation succeeded.
            if (lockProtocol.getLockStatusText().equals("Locked")) {
                if (operation.equals("Checked Out") || operation.equals("Checked In")) {
                    if (App.getInstance().isAccountLocked()) {
                        lockRecord.setCoverUrl("Unsuccessful");
                        operationSuccess = false;
                        errorCode = operation.equalsIgnoreCase("Checked In") ? "2000" : "2001";
                        errorMessage = "Check In/Out is allowed only when the lock is unlocked";
                    }
                    lockRecord.setIsbn("Locked");
                } else {
                    lockRecord.setIsbn("Locked");
                    if (operationSuccess) {
                        Log.e(TAG, "setDeviceAction Locked ");
                        lockRecord.setCoverUrl("Locked");
                    }
                }
            } else if (lockProtocol.getLockStatusText().equals("Unlocked")) {
                // Unlocked status: check in/out keep their own name as the result; other
                // operations take Unlocked only on success. Any other status text leaves both
                // fields as they were.
                if (operation.equals("Checked Out") || operation.equals("Checked In")) {
                    lockRecord.setCoverUrl(operation);
                    lockRecord.setIsbn("Unlocked");
                } else {
                    lockRecord.setIsbn("Unlocked");
                    if (operationSuccess) {
                        Log.e(TAG, "setDeviceAction Unlocked ");
                        lockRecord.setCoverUrl("Unlocked");
                    }
                }
            }

            // The battery value is fixed at 100 for bypass whitelists and price 3 records,
            // otherwise taken from the reply.
            if ((lockRecord.getWhitelistType() != null && lockRecord.getWhitelistType().contains("bypass")) || lockRecord.getPrice().equals("3"))
                lockRecord.setThumbUrl("100");
            else {
                lockRecord.setThumbUrl(String.valueOf(lockProtocol.getBatteryLevel()));
            }


            // powerLevel comes from getSignalStrength and voltage from getTemperature; both are
            // uploaded under those field names as they stand.
            powerLevel = lockProtocol.getSignalStrength();
            voltage = lockProtocol.getTemperature();
            Log.e(TAG, "Voltage: " + voltage);
            Log.e(TAG, "Power: " + powerLevel);

            String status = "Locked";
            if (operationSuccess && lockRecord.getIsbn().equals("Locked"))
                status = "Unlocked";
            // The computed status only reaches saveLockStatus's log line; the entry is rewritten
            // from lockRecord.
            saveLockStatus(status, true);

            sendStep(STAGE_VERSION);
        } else {
            // A failed status reply ends without the version request; the message reports success
            // if the operation had already succeeded.
            errorMessage = operationSuccess ? "Operation Successful" :
                    "Unsuccessful Lock Operation" +
                            "\nError Code: " + errorCode;
            resetAndFinish();
        }
    }

    /**
     * Handles the lock date/time (stage 1).
     * Validates against the access window (start/end date on the lock record),
     * sets the lock clock when it is off, then initializes the lock.
     * On any failure calls resetAndFinish().
     */
    private void readAttributes() {
        progress = 20;
        setStatus("Reading attributes");
        // Online the lock clock is checked against operationTime from the server; offline the lock
        // clock is checked against the phone clock and, if close enough, becomes operationTime.
        if (App.getInstance().isServerReachable()) {
            if (lockProtocol.isSuccessResponse(responseData)) {
                long lockMillis = 0;
                long okMillis;
                try {
                    // If the lock time cannot be parsed lockMillis stays 0, far from any real
                    // server time, so the lock clock is set.
                    lockMillis = lockProtocol.getLastSyncTime();
                } catch (ParseException e) {
                    // Do Nothing
                }
                try {
                    okMillis = AppUtils.createServerDateFormat().parse(operationTime).getTime();
                } catch (ParseException e) {
                    log += "Error in parsing date.";
                    errorCode = "1023";
                    errorMessage = "Operation Error." +
                            "Please try again" +
                            "\nError code : " + errorCode;
                    resetAndFinish();
                    return;
                }

                // A difference of 30000 ms or more sets the lock clock, except that price 3
                // records stop trying once dateTimeRetries is 5 and continue with the drift.
                // retrySetDateTime calls this before incrementing, so it runs at counts 1, 2, 3, 4
                // and 5; a lock of another price still off at 5 is set once more and that reply
                // then ends with 1023.
                if (Math.abs(lockMillis - okMillis) >= 30000 && (dateTimeRetries != 5 || !lockRecord.getPrice().equals("3"))) {
                    sendStep(STAGE_SET_DATE_TIME);
                    return;
                }

                // recordSent becomes true only once the lock clock is accepted after the read
                // command went out.
                if (lockCommandSent)
                    recordSent = true;

                // shopName and shopAddress hold the access window bounds, compared here with the
                // server time in the same unit; the offline branch multiplies them by 1000 to
                // compare with milliseconds. For example bounds 100 and 200 with server time 150
                // allow the operation, while 201 does not.
                if (!TextUtils.isEmpty(lockRecord.getShopName()) && !TextUtils.isEmpty(lockRecord.getShopAddress())) {
                    long validFrom;
                    long validTo;
                    long capturedAt;
                    try {
                        validFrom = Long.parseLong(lockRecord.getShopName());
                        validTo = Long.parseLong(lockRecord.getShopAddress());
                        capturedAt = Long.parseLong(App.getInstance().getServerTime());
                    } catch (Exception e) {
                        log += "Start/End Date/Time is invalid. ";
                        errorMessage = "Error 1003" +
                                "\nAccess Information Missing";
                        errorCode = "1003";
                        resetAndFinish();
                        return;
                    }

                    if (capturedAt >= validFrom && capturedAt <= validTo) {
                        // Lock and unlock continue with the initialize command.
                        if (!operation.equals("Checked Out") && !operation.equals("Checked In")) {
                            sendStep(STAGE_INIT);
                            return;
                        }
                        // Check in and check out skip the lock command: the result is appended to
                        // the history, stage is set to the status poll and the status timer
                        // started.
                        lockRecord.setCoverUrl(operation);
                        saveLockStatus(operation, false);
                        this.stage = STAGE_STATUS_POLL;
                        requestStatusUpdate();
                        if (statusTimer != null) statusTimer.start();
                        return;
                    }
                    // Outside the window the lock is removed from the stored lock list before the
                    // run ends.
                    log += "Server Date/Time is not in Lock Access Date/Time Range";
                    errorMessage = "Lock access date expired";
                    removeLockEntry(lockRecord);
                    resetAndFinish();
                    return;
                }
                log += "Start/End Date/Time is empty. ";
                errorMessage = "Error 1003" +
                        "\nAccess Information Missing";
                errorCode = "1003";
                resetAndFinish();
                return;

            } else {
                // A failed read date/time reply is logged as a decrypt failure and ends with 1002.
                log += "Can't decrypt";
                errorCode = "1002";
                errorMessage = "Unauthorized Lock" +
                        "\nError Code: " + errorCode;
                resetAndFinish();
                return;
            }

        } else {
            long lockMillis;
            long start;
            long end;
            try {
                // Offline the window bounds are multiplied by 1000 to compare with the lock time
                // in milliseconds.
                lockMillis = lockProtocol.getLastSyncTime();
                start = Long.parseLong(lockRecord.getShopName()) * 1000;
                end = Long.parseLong(lockRecord.getShopAddress()) * 1000;
            } catch (ParseException e) {
                log += "Invalid Lock Date/Time. Unauthorized Lock. ";
                errorMessage = "Error 1002" +
                        "\nUnauthorized Lock";
                errorCode = "1002";
                resetAndFinish();
                return;
            }
            // The lock clock is trusted when within 54000000 ms (15 hours) of the phone clock; for
            // example a lock 2 hours off is accepted and its time becomes operationTime.
            if (Math.abs(lockMillis - System.currentTimeMillis()) <= 54000000L) {
                operationTime = AppUtils.createServerDateFormat().format(lockMillis);
                if (!TextUtils.isEmpty(lockRecord.getShopName()) && !TextUtils.isEmpty(lockRecord.getShopAddress())) {
                    // The window is checked against the lock clock here, not the phone clock.
                    if (lockMillis >= start && lockMillis <= end) {
                        if (operation.equals("Checked Out") || operation.equals("Checked In")) {
                            lockRecord.setCoverUrl(operation);
                            saveLockStatus(operation, false);
                            this.stage = STAGE_STATUS_POLL;
                            requestStatusUpdate();
                            if (statusTimer != null) statusTimer.start();
                        } else sendStep(STAGE_INIT);
                    } else {
                        log += "Mobile Date/Time is not in Lock Access Date/Time Range. ";
                        errorMessage = "Lock is not Accessible";
                        removeLockEntry(lockRecord);
                        resetAndFinish();
                        return;
                    }
                } else {
                    log += "Start/End Date/Time is empty. ";
                    errorMessage = "Error 1003" +
                            "\nAccess Information Missing";
                    errorCode = "1003";
                    resetAndFinish();
                    return;
                }
            } else {
                // A lock clock more than 15 hours off is set from the phone clock, but only when
                // automatic time is on; the set date/time reply then runs this method again
                // through retrySetDateTime.
                if (AppUtils.isAutoTimeEnabled(this)) {
                    long autoMillis = System.currentTimeMillis();
                    operationTime = AppUtils.createServerDateFormat().format(autoMillis);
                    try {

                        // The phone time goes through the server format and then the UTC format
                        // before being split into date and time parts.
                        String dateFormat = AppUtils.createUtcDateFormat().format(AppUtils.createServerDateFormat().parse(operationTime));
                        dateParts = dateFormat.split(" ")[0].split("-");
                        timeParts = dateFormat.split(" ")[1].split(":");
                    } catch (Exception e) {
                        log += "exception in converting mobile date time to bytes. ";
                        errorCode = "1023";
                        errorMessage = "Operation Error." +
                                "Please try again" +
                                "\nError code : " + errorCode;
                        resetAndFinish();
                        return;
                    }

                    sendStep(STAGE_SET_DATE_TIME);

                } else {
                    log += "mobile autotime/autotimezone turned off. ";
                    errorMessage = "Invalid data time detected. Please enable Automatic Time and Auto Timezone settings or go online to operate lock\nError Code: 1021";
                    errorCode = "1021";
                    resetAndFinish();
                    return;
                }
            }
        }
    }

    /**
     * Picks the lock/unlock action and sends the operation command (stage 4).
     */
    private void sendLockCommand() {
        if (initLockTimer != null) initLockTimer.cancel();

        // Password bytes: the fixed set for a defaultPassword whitelist, bytes 4 to 11 of the
        // decrypted password key otherwise. An empty or "null" key leaves the bytes as they were.
        if (lockRecord.getWhitelistType() != null && lockRecord.getWhitelistType().contains("defaultPassword")) {
            passwordBytes[0] = 0x11;
            passwordBytes[1] = 0x11;
            passwordBytes[2] = 0x22;
            passwordBytes[3] = 0x22;
            passwordBytes[4] = 0x33;
            passwordBytes[5] = 0x33;
            passwordBytes[6] = 0x44;
            passwordBytes[7] = 0x44;
        } else if (!TextUtils.isEmpty(lockRecord.getPasswordKey()) && !lockRecord.getPasswordKey().equals("null")) {
            byte[] decrypted = AppUtils.aesEcbDecrypt(lockRecord.getPasswordKey());
            if (decrypted != null) {
                // The decrypted key must be at least 12 bytes; a shorter one throws, and
                // onDataReceived's catch ends the exchange.
                for (int i = 4; i < 12; i++) passwordBytes[i - 4] = decrypted[i];
            } else {
                log += "Decrypt password returns null";
                errorMessage = "Error 1002" +
                        "\nUnauthorized Lock";
                errorCode = "1002";
                resetAndFinish();
                return;
            }
        }

        String actionName;

        // responseData here is the decrypted initialize reply.
        lockStatusByte = responseData[4];
        // Price 3 records: unlock is always sent; lock only when the lock reports Locked,
        // otherwise the user is asked to close it first.
        if (lockRecord.getPrice().equals("3")) {
            if (operation.equals("unlocked")) {
                setStatus("Unlocking");
                operation = "unlocked";
                actionName = "UNLOCK";
            } else if (operation.equals("locked") && lockProtocol.getLockStateText().equals("Locked")) {
                setStatus("Locking");
                operation = "locked";
                actionName = "LOCK";
            } else {
                log += "cabinet lock is not locked";
                errorMessage = "Please Lock the Cabinet Lock";
                resetAndFinish();
                return;
            }
        } else if (lockRecord.getWhitelistType() != null && lockRecord.getWhitelistType().contains("forceLock")) {
            // With a forceLock whitelist only unlock requests continue; they set the result to
            // Unlocked and send the LOCK action. Any other request fails.
            log += "force lock. ";
            if (operation.equals("unlocked")) {
                setStatus("Unlocking");
                lockRecord.setCoverUrl("Unlocked");
                actionName = "LOCK";
            } else {
                lockRecord.setCoverUrl("Unsuccessful");
                errorMessage = "Lock Status is not available";
                resetAndFinish();
                return;
            }
        } else if (lockRecord.getWhitelistType() != null && lockRecord.getWhitelistType().contains("forceUnlock")) {
            // With forceUnlock every request becomes an unlock.
            log += "force unlock. ";
            setStatus("Unlocking");
            operation = "unlocked";
            actionName = "UNLOCK";
        } else if (operation.equals("locked")) {
            // A lock already in the requested state is marked bypassed; price 7 records also need
            // isbn to agree. For example a lock request on a lock reporting Locked is bypassed for
            // price 1, but for price 7 only when isbn is Locked.
            if (lockProtocol.getLockStateText().equals("Locked") && (!lockRecord.getPrice().equals("7") || lockRecord.getIsbn().equalsIgnoreCase("locked")))
                bypassed = true;

            setStatus("Locking");
            operation = "locked";
            actionName = "LOCK";
        } else if (operation.equals("unlocked")) {
            if (lockProtocol.getLockStateText().equals("Unlocked") && (!lockRecord.getPrice().equals("7") || lockRecord.getIsbn().equalsIgnoreCase("unlocked")))
                bypassed = true;

            setStatus("Unlocking");
            operation = "unlocked";
            actionName = "UNLOCK";
        } else {
            // Any other operation string cannot be sent to the lock: error 1004.
            log += "Lock Status Error. ";
            errorMessage = "Failed to Initialize lock" +
                    "\nError Code: " + "1004";
            errorCode = "1004";
            resetAndFinish();
            return;
        }

        progress = 30;
        if (actionName.equals("LOCK")) {
            commandByte = 'f';// 102
        } else if (actionName.equals("UNLOCK")) {
            commandByte = 'U';// 85
        }
        // The command is sent first, then this run's history entry is appended with replace false;
        // the handlers that follow overwrite that entry.
        sendStep(STAGE_OPERATION);

        String status = "Unlocked";
        if (operationSuccess || !lockRecord.getIsbn().equals("Locked"))
            status = "Locked";
        saveLockStatus(status, false);
    }

    /**
     * Sends the initialize lock command (stage 3).
     */
    private void sendInitCommand() {
        stage = STAGE_INIT;
        int version = lockRecord.getPrice().equals("4") ? 1 : 0;
        byte[] cmd = LockCommands.initLockCommand(headerBytes, version);
        if (cmd != null) {
            bleConnection.write(cmd, !lockRecord.getPrice().equals("4"));
        }
        // The 3-second initialize timer ends the exchange with 1001 if no reply comes.
        if (initLockTimer != null) initLockTimer.start();
    }

    /**
     * Reads the lock record and the requested operation, normalizes the operation, records its
     * code, creates the default photo files and, when the phone location is known, starts the
     * connection check that leads into the pre-operation chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);

        // Initialize Views
        statusText = findViewById(R.id.control_text);
        progressBar = findViewById(R.id.progress_control);

        //Extract Intent
        lockRecord = getIntent() != null ? new Gson().fromJson(getIntent().getStringExtra("LOCK_DB"), DetailInfo.class) : null;
        // lockRecord comes from the LOCK_DB JSON above; the OPERATION extra defaults to empty.
        operation = getIntent().getExtras().getString("OPERATION", "");
        lockProtocol = new LockResponse();

        // With no operation given the lock is toggled: isbn locked gives unlocked, anything else
        // gives locked.
        if (operation.equals(""))
            operation = (lockRecord != null && lockRecord.getIsbn().equalsIgnoreCase("locked")) ? "unlocked" : "locked";

        // A check in when the result is already Checked In or Unlocked, or a check out when it is
        // already Checked Out or Locked, is marked bypassed; the result is then set to the
        // requested check in/out.
        if (operation.equals("Checked Out") || operation.equals("Checked In")) {
            if (lockRecord != null) {
                if (operation.equals("Checked In") && ("Checked In".equals(lockRecord.getCoverUrl()) || "Unlocked".equals(lockRecord.getCoverUrl())))
                    bypassed = true;
                if (operation.equals("Checked Out") && ("Checked Out".equals(lockRecord.getCoverUrl()) || "Locked".equals(lockRecord.getCoverUrl())))
                    bypassed = true;

                lockRecord.setCoverUrl(operation);
            }
        }

        // The force variants are matched against string resources and rewritten to plain locked or
        // unlocked with forceOperation set, so all later comparisons see only the four base
        // strings.
        if (operation.equalsIgnoreCase("checked in")) {
            operationCode = "1";
        } else if (operation.equalsIgnoreCase("checked out")) {
            operationCode = "2";
        } else if (operation.equalsIgnoreCase("locked")) {
            operationCode = "3";
        } else if (operation.equalsIgnoreCase("unlocked")) {
            operationCode = "4";
        } else if (operation.equalsIgnoreCase(getString(R.string.arg_force_lock))) {
            operationCode = "5";
            forceOperation = true;
            operation = "locked";
        } else if (operation.equalsIgnoreCase(getString(R.string.arg_force_unlock))) {
            operationCode = "6";
            forceOperation = true;
            operation = "unlocked";
        }

        // Logs the length and text, e.g. OPRA8unlocked.
        log += "OPRA" + operation.length() + operation;
        // Default names for the pre and post photos; startCamera passes the same names to the
        // camera.
        preFile = new File(getExternalFilesDir(null), "pre.jpg");
        postFile = new File(getExternalFilesDir(null), "post.jpg");

        // Start Operations
        setStatus("Initializing");

        // A missing location or a zero coordinate counts as 0, and either coordinate at 0 fails
        // the run.
        double lat = (App.getInstance().getCurrentLocation() == null || App.getInstance().getCurrentLocation().getLatitude() == 0) ? 0 : App.getInstance().getCurrentLocation().getLatitude();
        double lng = (App.getInstance().getCurrentLocation() == null || App.getInstance().getCurrentLocation().getLongitude() == 0) ? 0 : App.getInstance().getCurrentLocation().getLongitude();
        // This failure carries no error code; finishOperation stores it as an unsuccessful run.
        if (lat == 0 || lng == 0) {
            log += "Location is null";
            errorMessage = "Invalid Location Information";
            finishOperation(true);
        } else {
            // Except under the PUB API prefix, the phone coordinates are stored on the record,
            // where isWithinGeofence and the uploads read them.
            if (!App.getInstance().getApiPrefix().equals("PUB")) {
                lockRecord.setDescription(String.valueOf(lat));
                lockRecord.setCategory(String.valueOf(lng));
            }
            checkLocationAccess();
        }
    }

    /**
     * Releases the connection and timers like finishOperation, but stops scanning instead of
     * disconnecting and stores nothing.
     */
    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy");

        bleCallback      = null;
        lockProtocol     = null;
        firmwareUpdater  = null;

        // notifyTimer is not covered by cancelAllTimers.
        cancelAllTimers();
        if (notifyTimer != null) notifyTimer.cancel();
        notifyTimer = null;
        if (bleConnection != null) {
            bleConnection.stopScan();
            bleConnection.release();
            bleConnection = null;
        }

        super.onDestroy();
    }

    /**
     * Tests server reachability, then picks the route: with notifications on, the last operation
     * check, which can also feed checkSiteAccess; otherwise the settings sync; when unreachable,
     * the offline checks.
     */
    private void checkLocationAccess() {
        ConnectionCheckTask connectionCheckTask = new ConnectionCheckTask(new ConnectionCheckTask.ConnectionCallback() {
            @Override
            public void onFinished() {
                // Nothing more happens once the user has gone back.
                if (backPressed) return;

                if (App.getInstance().isServerReachable()) {
                    if (App.getInstance().isNotificationsOn())
                        checkLastOperation();
                    else
                        checkOperationOnline();
                } else checkOperationAllowed();
            }
        });
        connectionCheckTask.execute(new String[0]);
    }

    /**
     * Offline path: checks the geofence, then the site access or the site list.
     */
    private void checkOperationAllowed() {

        // Offline the phone clock gives operationTime.
        operationTime = AppUtils.createServerDateFormat().format(System.currentTimeMillis());
        if (App.getInstance().isScanningActive()) {

            // While scanning is active the record must be near the site: with the PUB prefix
            // isLocationResolved decides, otherwise isWithinGeofence. Inside, a locked account
            // goes to checkSiteAccess with no server response, and other accounts continue to the
            // site list.
            if ((App.getInstance().getApiPrefix().equals("PUB") && lockRecord.isLocationResolved()) || (!App.getInstance().getApiPrefix().equals("PUB") && isWithinGeofence(lockRecord))) {
                if (App.getInstance().isAccountLocked()) {
                    checkSiteAccess(null);
                    return;
                }
            } else {
                log += "Lock is out of Site Radius. ";
                errorMessage = "Error 1011" +
                        "\nYou must be near the site to activate this lock";
                errorCode = "1011";
                finishOperation(true);
                return;
            }
        } else if (App.getInstance().isAccountLocked()) {
            // Without scanning only a locked account goes through checkSiteAccess.
            checkSiteAccess(null);
            return;
        }
        navigateStep("site_list");
    }

    /**
     * Shows the site picker dialog.
     */
    private void showSitePicker(final List<SiteItem> siteList) {

        final SiteDialog siteDialog = new SiteDialog(this);
        siteDialog.setSites(siteList);
        siteDialog.setCancelable(false);

        siteDialog.setOnSiteSelectedListener(new SiteDialog.OnSiteSelectedListener() {
            @Override
            public void onSiteSelected(String name) {

                // The name is stored first; a matching site replaces it with the site id and
                // stores its coordinates and radius for isWithinGeofence.
                lockRecord.setRemark(name);
                for (SiteItem siteItem : siteList) {
                    if (!siteItem.getName().equals(name)) {
                        continue;
                    }
                    lockRecord.setRemark(String.valueOf(siteItem.getId()));
                    lockRecord.setPhone(String.valueOf(siteItem.getLatitude()));
                    lockRecord.setEmail(String.valueOf(siteItem.getLongitude()));
                    lockRecord.setWebsite(String.valueOf(siteItem.getRadius()));
                    siteDialog.dismiss();

                    // The Adhoc entry is only added while scanning is inactive, so it does not
                    // reach this geofence check.
                    if (App.getInstance().isScanningActive()) {

                        if (!isWithinGeofence(lockRecord)) {
                            log += "Outside geofence. ";
                            errorMessage = "Error 1011" +
                                    "\nYou must be near the site to operate this lock";
                            errorCode = "1011";
                            finishOperation(true);
                            return;
                        }
                    }
                    navigateStep("qr-code");
                    // The first matching name wins; if none matches the dialog stays open.
                    break;
                }
            }
        });

        siteDialog.show();
    }

    /**
     * Appends an adhoc site entry to siteList.
     */
    private void addAdhocSite() {
        SiteItem siteItem = new SiteItem();
        siteItem.setName("Adhoc");
        // Id -1 marks the entry; no coordinates or radius are set on it.
        siteItem.setId(-1L);
        siteList.add(siteItem);
    }

    /**
     * Returns true if the current location is within the geofence radius
     * of the lock's site. The site fields are set in showSitePicker().
     */
    private boolean isWithinGeofence(DetailInfo record) {

        // A non-numeric phone coordinate sets the latitude to 0, which makes the zero test below
        // return false unless the site matches exactly.
        double currentLat, currentLng = 0;
        try {
            currentLat = Double.parseDouble(record.getDescription());
            currentLng = Double.parseDouble(record.getCategory());
        } catch (NumberFormatException e) {
            currentLat = 0;
        }
        // Unparseable site values return false at once.
        double siteLat;
        double siteLng;
        double radius;
        try {
            siteLat = Double.parseDouble(record.getPhone());
            siteLng = Double.parseDouble(record.getEmail());
            radius = Double.parseDouble(record.getWebsite());
        } catch (Exception e) {
            log += "Exception in parsing site lat,lng or radius. ";
            return false;
        }

        // An exact coordinate match returns true before the zero checks, so it holds even with a
        // radius of 0.
        if (currentLat == siteLat && currentLng == siteLng) return true;
        if (currentLat == 0 || currentLng == 0 || radius == 0 || siteLat == 0 || siteLng == 0)
            return false;

        // Location.distanceBetween gives the distance in metres; for example 120 m with a radius
        // of 100 is outside.
        float[] results = new float[1];
        Location.distanceBetween(siteLat, siteLng, currentLat, currentLng, results);
        float distance = results[0];
        log += "lat: " + currentLat + "lng: " + currentLng + " Distance In Meter: " + distance;
        return (distance <= radius);
    }

    /**
     * Shows errorMessage as set by the step that failed.
     */
    private void showErrorDialog() {
        showMessageDialog(errorMessage);
    }

    /**
     * Shows the "please go online to upload your data" dialog.
     */
    private void showOfflineDialog() {
        showMessageDialog("Please go online to upload your offline data");
    }

    /**
     * Fetches the server date/time (action: "server_info") and starts BLE activation.
     */
    private void loadServerSettings() {
        setStatus("Loading...");

        // Online the server time is fetched first; offline BLE activation starts at once with the
        // operationTime already taken from the phone clock.
        if (App.getInstance().isServerReachable()) {
            ServerRequestTask task = new ServerRequestTask(new ServerRequestTask.ResultCallback() {
                @Override
                public void onSuccess(String result) {
                    Gson gson = new Gson();
                    // A reply that cannot be parsed leaves response null, and activation starts
                    // without changing operationTime.
                    ServerInfoResponse response = null;
                    try {
                        response = gson.fromJson(result, ServerInfoResponse.class);
                    } catch (Exception ignored) {
                    }

                    if (response != null) {
                        ServerInfoData data = response.getData();
                        // The server time is in seconds and multiplied by 1000; an empty value or
                        // a non-success status ends the run with 1008.
                        if (data != null && data.getStatus() != null && data.getStatus().equalsIgnoreCase("success")) {
                            App.getInstance().setServerTime(data.getServerTime());
                            if (TextUtils.isEmpty(App.getInstance().getServerTime())) {
                                operationTime = AppUtils.createServerDateFormat().format(System.currentTimeMillis());
                                errorMessage = "Error 1008" +
                                        "\nInvalid Server Date/Time";
                                errorCode = "1008";
                                log += "server_info - server date/time empty. ";
                                finishOperation(true);
                                return;
                            }
                            operationTime = AppUtils.createServerDateFormat().format(Long.parseLong(App.getInstance().getServerTime()) * 1000);

                        } else {
                            operationTime = AppUtils.createServerDateFormat().format(System.currentTimeMillis());
                            errorMessage = "Error 1008" +
                                    "\nInvalid Server Date/Time";
                            errorCode = "1008";
                            log += "server_info - failed. ";
                            finishOperation(true);
                            return;
                        }
                    }
                    startBleActivation();
                }

                @Override
                public void onFailure() {
                    // A failed request ends with 1007.
                    operationTime = AppUtils.createServerDateFormat().format(System.currentTimeMillis());
                    errorMessage = "Error 1007" +
                            "\nIssue in Loading Settings";
                    errorCode = "1007";
                    log += "server_info - process cancelled. ";
                    finishOperation(true);
                }
            });
            task.execute("server_info");
        } else
            startBleActivation();
    }

    /**
     * Builds the encrypted operation packet, then transitions to stage 4.
     *
     * Packet layout:
     * [0-3]   0, 0, 0, 1
     * [4-5]   from the initialize reply
     * [6]     commandByte
     * [7-14]  password (8 bytes)
     * [15]    from the initialize reply
     * [16-19] user key (4 bytes)
     */
    private void sendOperationPacket() {

        byte[] serial = lockProtocol.getSerial();
        boolean keyPrevious = true;

        // When the reply marker is 0x34 or 0x35 a rotated key is built from the lock serial and
        // headerBytes and keyPrevious stays true; for any other marker decryptedKey keeps its
        // earlier value and keyPrevious is false.
        if (!(ackHeader[3] != 0x34 && ackHeader[3] != 0x35)) {   // 52 or 53
            decryptedKey = CryptoUtil.buildRotatedKey(serial, headerBytes);
        } else
            keyPrevious = false;

        // dontRotate forces keyPrevious to false even when the rotated key was built;
        // onDataReceived then decrypts the reply with the derived key.
        if (!TextUtils.isEmpty(lockRecord.getWhitelistType()) && lockRecord.getWhitelistType().contains("dontRotate"))
            keyPrevious = false;

        // stage is set before the write so the reply goes to the operation case.
        stage = STAGE_OPERATION;

        byte[] payload = new byte[20];
        payload[0] = 0;
        payload[1] = 0;
        payload[2] = 0;
        payload[3] = 1;
        payload[4] = responseData[5];
        payload[5] = responseData[6];
        payload[6] = commandByte;
        payload[7] = passwordBytes[0];
        payload[8] = passwordBytes[1];
        payload[9] = passwordBytes[2];
        payload[10] = passwordBytes[3];
        payload[11] = passwordBytes[4];
        payload[12] = passwordBytes[5];
        payload[13] = passwordBytes[6];
        payload[14] = passwordBytes[7];
        payload[15] = responseData[7];
        payload[16] = headerBytes[0];
        payload[17] = headerBytes[1];
        payload[18] = headerBytes[2];
        payload[19] = headerBytes[3];
        byte[] cmd;

        // Price 4 uses the variant that also carries the phone latitude and longitude strings.
        if (lockRecord.getPrice().equals("4"))
            cmd = LockCommands.lockWithPosition(decryptedKey, payload, forceOperation, keyPrevious, lockRecord.getDescription(), lockRecord.getCategory());
        else
            cmd = LockCommands.lockCommand(decryptedKey, payload, forceOperation, keyPrevious);

        if (cmd != null)
            bleConnection.write(cmd, !lockRecord.getPrice().equals("4"));
        // The 5-second operation timer records 1019 and polls status rather than ending, so the
        // lock state is still read.
        if (operationTimer != null) operationTimer.start();
    }

    /**
     * Uploads the operation record (action: "add_history"), then the photos.
     */
    private void uploadAttributes() {
        setStatus("Uploading Attributes");

        // Offline this does nothing; uploadOrSaveOperation has already chosen saveOfflineRecord in
        // that case.
        if (App.getInstance().isServerReachable()) {
            ServerRequestTask serverRequestTask = new ServerRequestTask(new ServerRequestTask.ResultCallback() {
                @Override
                public void onSuccess(String results) {
                    // A reply counts as success when it is not blank and contains the word
                    // success.
                    if (!AppUtils.isBlankOrEmptyList(results) && results.contains("success")) {
                        retryCount = 0;

                        // With no photos taken, this run's stored entry is removed and, unless on
                        // the failure path, the activity closes.
                        if (!lockRecord.isFeatured() && !lockRecord.isAvailable() && !lockRecord.isHidden() && !lockRecord.isPinned() && !lockRecord.isLocked()) {
                            removeHistoryEntry();
                            if (!savedOffline) {
                                progress = 100;
                                setStatus("Done");
                                finish();
                                return;
                            }
                        } else {
                            // Both chains are started here, post first; each ends by itself with
                            // finish or an offline save.
                            uploadPostPhotos(results);
                            uploadPrePhotos(results);
                        }

                    } else {
                        // Three retries follow the first failure: counts 1, 2 and 3 resend, count
                        // 4 saves offline.
                        retryCount++;
                        if (retryCount <= 3) uploadAttributes();
                        else saveOfflineRecord();
                    }
                }

                @Override
                public void onFailure() {
                    saveOfflineRecord();

                }
            });

            // Arguments are positional and their order must match the add_history request. The
            // success reply is passed to the photo uploads, which take the upload id from it after
            // index 7.
            serverRequestTask.execute("add_history",
                    lockRecord.getTitle(),
                    App.getInstance().getCurrentUserId(), operationTime,
                    lockRecord.getCoverUrl(),
                    lockRecord.getDescription(),
                    lockRecord.getCategory(),
                    scannedCodes,
                    reason,
                    lockRecord.getThumbUrl(),
                    log,
                    lockRecord.getStartDate(),
                    lockRecord.getEndDate(),
                    lockRecord.getDeadline(),
                    lockRecord.getIsbn(),
                    lockRecord.getCurrency(),
                    errorCode,
                    lockRecord.getRegion(),
                    bypassed ? "1" : "0",
                    lockRecord.getRemark() == null ? "" : lockRecord.getRemark(),
                    operationCode,
                    lockCounter,
                    powerLevel,
                    voltage,
                    infoA,
                    infoB,
                    infoC,
                    "0",
                    recordSent ? "1" : "0",
                    (firmwareStarted ? firmwareUpdated ? "1" : "0" : "")
            );
        }
    }

    /**
     * Runs a firmware update when needed, otherwise starts the timers and connects to the lock.
     */
    private void startBleActivation() {
        // From here the back key is ignored.
        backAllowed = false;
        // A firmware update runs first, once per run, only online and only for price 4 records
        // marked selected; its listener calls this method again, and firmwareStarted makes that
        // call connect.
        if (App.getInstance().isServerReachable() && lockRecord.getPrice().equals("4") && lockRecord.isSelected() && !firmwareStarted) {
            setStatus("Activate Lock");
            firmwareStarted = true;
            firmwareUpdater = new DfuController(this, firmwareListener, lockRecord);
            firmwareUpdater.start();
        } else {
            setStatus("Activate Lock");
            // Timers are created fresh for each connection attempt. The disconnect timer gives the
            // lock 15 seconds; onHistorySaved and handleHistoryFallback cancel it once
            // notifications are on.
            initDisconnectTimer();
            initTimers();

            bleConnection = new BleConnection(this, lockRecord.getPublisher(),
                    !lockRecord.isFree(), bleCallback);

            if (disconnectTimer != null) disconnectTimer.start();
            bleConnection.connect();
        }
    }

    /**
     * Uploads a history record read from the lock (action: "add_history").
     */
    private void saveHistoryRecord(String lockTime, String cardId, String latitude, String longitude, String eventCode, String eventName) {
        // Sends one lock history record as its own add_history request in the positional layout of
        // uploadAttributes: the card id in the user slot, the lock time in the time slot, the
        // action in the result slot, the coordinates in the coordinate slots, the event string in
        // the operation code slot, and 1 where uploadAttributes sends 0.
        if (App.getInstance().isServerReachable()) {
            ServerRequestTask serverRequestTask = new ServerRequestTask(new ServerRequestTask.ResultCallback() {
                @Override
                public void onSuccess(String results) {
                    Log.e(TAG, "in Response DEBUG" + log);

                    if (!AppUtils.isBlankOrEmptyList(results) && results.contains("success")) {

                        // A saved record triggers the next history read in old firmware mode.
                        onHistorySaved(true);

                    } else handleHistoryFallback();
                }

                @Override
                public void onFailure() {
                    handleHistoryFallback();
                }
            });

            serverRequestTask.execute("add_history",
                    lockRecord.getTitle(),
                    cardId,
                    lockTime,
                    eventName,
                    latitude,
                    longitude,
                    "", "",
                    lockRecord.getThumbUrl(),
                    "",
                    lockRecord.getStartDate(),
                    lockRecord.getEndDate(),
                    lockRecord.getDeadline(),
                    lockRecord.getIsbn(),
                    lockRecord.getCurrency(),
                    "",
                    lockRecord.getRegion(),
                    "", lockRecord.getRemark() == null ? "" : lockRecord.getRemark(),
                    eventCode,
                    "", "", "", "", "", "",
                    "1",
                    "0",
                    "");
        }
    }

    /**
     * Fires if the lock does not answer the operation command in time.
     */
    private void initOperationTimer() {
        operationTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long positionTime) {
                // Do Nothing
            }

            @Override
            public void onFinish() {
                timedOut = true;
                errorCode = "1019";
                errorMessage = "Unsuccessful Lock Operation" +
                        "\n Error Code: " + errorCode;
                // Expiry does not end the run: status is polled so the lock's real state is still
                // recorded, with 1019 kept as the error.
                sendStep(STAGE_STATUS_POLL);
            }
        };
    }

    /**
     * Reads the lock history when supported, otherwise continues with the date/time read.
     */
    private void onHistorySaved(boolean oldFirmware) {
        // Notifications are on, so the connection timeout is no longer needed.
        if (disconnectTimer != null) disconnectTimer.cancel();
        // History is read only for price 4 locks, online and with notifications on; the read runs
        // under STAGE_IDLE so its reply reaches handleHistoryData.
        if (App.getInstance().isServerReachable() && App.getInstance().isNotificationsOn() && lockRecord.getPrice().equals("4")) {
            setStatus("Uploading History");
            sendStep(STAGE_HISTORY_ENTRY, STAGE_IDLE, oldFirmware ? 1 : 0);
        } else {
            // Otherwise stage is set to 1 and the date/time read starts through
            // handleHistoryFallback.
            this.stage = STAGE_READ_DATE_TIME;
            handleHistoryFallback();
        }
    }

    /**
     * Fetches the last operation from the server (action: "last_operation_check"),
     * checks the geofence, then routes to the site access check or the site list.
     */
    private void checkLastOperation() {
        ServerRequestTask serverRequestTask = new ServerRequestTask(new ServerRequestTask.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                if (backPressed) return;
                Gson gson = new Gson();
                ServerInfoResponse response = null;
                try {
                    response = gson.fromJson(result, ServerInfoResponse.class);
                } catch (Exception ignored) {
                }
                // The reply must carry a server time; it is stored in App and, in seconds times
                // 1000, becomes operationTime.
                if (response != null && response.getData() != null && !TextUtils.isEmpty(response.getData().getServerTime())) {
                    App.getInstance().setServerTime(response.getData().getServerTime());
                    App.getInstance().getServerTime();
                    if (!TextUtils.isEmpty(App.getInstance().getServerTime())) {
                        operationTime = AppUtils.createServerDateFormat().format(Long.parseLong(App.getInstance().getServerTime()) * 1000);

                        // Without scanning no geofence is checked. A locked account then goes to
                        // checkSiteAccess with this reply, which holds the last user and user
                        // count; other accounts go to the site list.
                        if (!App.getInstance().isScanningActive()) {
                            if (App.getInstance().isAccountLocked())
                                checkSiteAccess(response);
                            else
                                navigateStep("site_list");
                            return;
                        } else if ((App.getInstance().getApiPrefix().equals("PUB") && lockRecord.isLocationResolved()) || (!App.getInstance().getApiPrefix().equals("PUB") && isWithinGeofence(lockRecord))) {
                            if (App.getInstance().isAccountLocked())
                                checkSiteAccess(response);
                            else
                                navigateStep("site_list");
                            return;
                        } else {
                            // Outside the geofence, as with the other failures below, the run ends
                            // at the finishOperation call after the branches.
                            log += "Outside geofence. ";
                            errorMessage = "Error 1011" +
                                    "\nYou must be near the site to operate this lock";
                            errorCode = "1011";
                        }
                    } else {
                        operationTime = AppUtils.createServerDateFormat().format(System.currentTimeMillis());
                        errorMessage = "Error 1008" +
                                "\nInvalid Server Date/Time";
                        errorCode = "1008";
                    }
                } else {
                    log += "Issue in loading Operation Settings";
                    operationTime = AppUtils.createServerDateFormat().format(System.currentTimeMillis());
                    errorMessage = "Error 1007" +
                            "\nIssue in Loading Settings";
                    errorCode = "1007";
                }
                finishOperation(true);

            }

            @Override
            public void onFailure() {
                log += "Issue in loading Operation Settings";
                operationTime = AppUtils.createServerDateFormat().format(System.currentTimeMillis());
                errorMessage = "Error 1007" +
                        "\nIssue in Loading Settings";
                errorCode = "1007";
                finishOperation(true);
            }
        });

        serverRequestTask.execute("last_operation_check", lockRecord.getTitle());
    }

    /**
     * Syncs the settings, then checks the geofence and opens the site list.
     */
    private void checkOperationOnline() {

        SettingsSyncTask serverRequestTask = new SettingsSyncTask(new SettingsSyncTask.ResultCallback() {
            @Override
            public void onResult(String result) {
                if (backPressed) return;
                // After the settings sync the server time is read from App; unlike
                // checkLastOperation this route never calls checkSiteAccess.
                if (result.contains("success")) {
                    App.getInstance().getServerTime();
                    if (!TextUtils.isEmpty(App.getInstance().getServerTime())) {
                        operationTime = AppUtils.createServerDateFormat().format(Long.parseLong(App.getInstance().getServerTime()) * 1000);

                        // The site list opens directly when scanning is off or, with the PUB
                        // prefix, when the location is resolved; other prefixes need
                        // isWithinGeofence.
                        if (!App.getInstance().isScanningActive() || (App.getInstance().getApiPrefix().equals("PUB") && lockRecord.isLocationResolved())) {
                            navigateStep("site_list");
                            return;
                        }
                        if (!App.getInstance().getApiPrefix().equals("PUB") && isWithinGeofence(lockRecord)) {
                            navigateStep("site_list");
                            return;
                        }
                        log += "Outside geofence. ";
                        errorMessage = "Error 1011" +
                                "\nYou must be near the site to operate this lock";
                        errorCode = "1011";
                    } else {
                        operationTime = AppUtils.createServerDateFormat().format(System.currentTimeMillis());
                        errorMessage = "Error 1008" +
                                "\nInvalid Server Date/Time";
                        errorCode = "1008";
                    }
                } else {
                    log += "Issue in loading Operation Settings";
                    operationTime = AppUtils.createServerDateFormat().format(System.currentTimeMillis());
                    errorMessage = "Error 1007" +
                            "\nIssue in Loading Settings";
                    errorCode = "1007";
                }

                finishOperation(true);
            }
        });

        serverRequestTask.execute(new String[0]);
    }

    /**
     * Sends the set lock date/time command to the lock (stage 2).
     */
    private void sendSetDate() {
        this.stage = STAGE_SET_DATE_TIME;

        // Sixteen bytes: user key, then 0, 0, 0, 1 and one more 1 at offset 8, the six date/time
        // values at 9 to 14 and 0 at 15, which is the read layout shifted by one byte.
        byte[] payload = new byte[16];
        payload[0] = headerBytes[0];
        payload[1] = headerBytes[1];
        payload[2] = headerBytes[2];
        payload[3] = headerBytes[3];
        payload[4] = 0;
        payload[5] = 0;
        payload[6] = 0;
        payload[7] = 1;
        payload[8] = 1;
        payload[9] = AppUtils.encodeBcdByte(Integer.parseInt(dateParts[0]));
        payload[10] = AppUtils.encodeBcdByte(Integer.parseInt(dateParts[1]));
        payload[11] = AppUtils.encodeBcdByte(Integer.parseInt(dateParts[2]));
        payload[12] = AppUtils.encodeBcdByte(Integer.parseInt(timeParts[0]));
        payload[13] = AppUtils.encodeBcdByte(Integer.parseInt(timeParts[1]));
        payload[14] = AppUtils.encodeBcdByte(Integer.parseInt(timeParts[2]));
        payload[15] = 0;

        int version = lockRecord.getPrice().equals("4") ? 1 : 0;
        byte[] cmd = LockCommands.setDateTimeCommand(payload, headerBytes, version);
        if (cmd != null)
            bleConnection.write(cmd, !lockRecord.getPrice().equals("4"));

        // The 3-second timer re-runs readAttributes instead of failing until the retry count
        // reaches 5.
        if (setDateTimeTimer != null) setDateTimeTimer.start();
    }

    /**
     * Handles the set date/time reply: re-reads the lock date/time up to 5 times,
     * otherwise fails the operation.
     */
    private void retrySetDateTime() {
        if (setDateTimeTimer != null) setDateTimeTimer.cancel();

        // A failed reply ends at once with 1002.
        if (!lockProtocol.isSuccessResponse(responseData)) {
            log += "Unauthorized Lock.Tried 5 times to set DateTime. ";
            errorMessage = "Error 1002" +
                    "\nUnauthorized Lock";
            errorCode = "1002";
        } else if (dateTimeRetries <= 5) {
            // readAttributes runs again on the reply just parsed, and the count is raised
            // afterwards; the first retry runs with count 1 and leaves 2.
            this.stage = STAGE_READ_DATE_TIME;
            readAttributes();
            dateTimeRetries++;
            return;
        } else {
            // Past five attempts even a successful set ends with 1023.
            if (lockProtocol.isSuccessResponse(responseData)) {
                log += "Can't set DateTime. ";
                errorCode = "1023";
                errorMessage = "Operation Error." +
                        "Please try again" +
                        "\nError code : " + errorCode;
            } else {
                log += "Unauthorized Lock.Tried 5 times to set DateTime. ";
                errorMessage = "Error 1002" +
                        "\nUnauthorized Lock";
                errorCode = "1002";
            }
        }
        // Both failure results end through resetAndFinish.
        resetAndFinish();
    }

    /**
     * Builds the 4-byte user key (headerBytes) from the stored credential.
     */
    private void loadUserKey() {
        // A defaultPassword whitelist uses a fixed key. Otherwise bytes 4 to 7 of the decrypted
        // user key are used, but only when it is longer than 8 bytes; a shorter one leaves
        // headerBytes unchanged. A missing key or one that fails to decrypt ends with 1002.
        if (lockRecord.getWhitelistType() != null && lockRecord.getWhitelistType().contains("defaultPassword")) {
            headerBytes[0] = 0x12;
            headerBytes[1] = 0x34;
            headerBytes[2] = 0x56;
            headerBytes[3] = 0x78;
            userKey[0] = 0x11;
            userKey[1] = 0;
            userKey[2] = 0x31;
            userKey[3] = 0x23;
        } else if (lockRecord.getUserKey() != null && !lockRecord.getUserKey().equals("") && !lockRecord.getUserKey().equals("null")) {
            byte[] userKeyData = AppUtils.aesEcbDecrypt(lockRecord.getUserKey());
            if (userKeyData != null) {
                if (userKeyData.length > 8) {
                    headerBytes[0] = userKeyData[4];
                    headerBytes[1] = userKeyData[5];
                    headerBytes[2] = userKeyData[6];
                    headerBytes[3] = userKeyData[7];
                }
            } else {
                log += "Decrypt user key return null";
                errorMessage = "Error 1002" +
                        "\nUnauthorized Lock";
                errorCode = "1002";
                resetAndFinish();
            }
        } else {
            log += "UserKey is empty";
            errorMessage = "Error 1002" +
                    "\nUnauthorized Lock";
            errorCode = "1002";
            resetAndFinish();
        }
    }

    /**
     * Displays the status message and progress value on the UI.
     */
    private void setStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(status);
                // progress is read when the runnable runs, so the bar shows the value current at
                // that moment, not at the call.
                progressBar.setProgress(progress);
            }
        });
    }

    /**
     * Created each time face recognition starts; verifyFace cancels it when a reply other than an
     * upload error arrives.
     */
    private void initFaceTimer() {
        /* 70 s total; 1 s ticks — fires when the activity should give up waiting
           for a face-recognition response from the server. */
        faceTimer = new CountDownTimer(70000, 1000) {
            @Override
            public void onTick(long remaining) { }

            @Override
            public void onFinish() {
                // faceTimedOut stops a later success reply from continuing to the next step.
                faceTimedOut = true;
                log += "Face Recognition Timer Expired. ";
                errorMessage = "Face Recognition Timer Expired" +
                        "\nError Code: 1016";
                errorCode = "1016";
                finishOperation(true);
            }
        };
    }

    /**
     * Creates every reply timer except the disconnect timer, which initDisconnectTimer creates;
     * called at each BLE activation so cancelled or cleared timers are replaced.
     */
    private void initTimers() {
        initReadHistoryTimer();
        initHistoryTimer();
        initReadDateTimeTimer();
        initSetDateTimeTimer();
        initLockTimer();
        initOperationTimer();
        initStatusTimer();
        initVersionTimer();
        initNotifyTimer();
    }

    /**
     * Fires if no BLE connection occurs within the timeout window.
     */
    private void initDisconnectTimer() {
        disconnectTimer = new CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long remainingTime) {
                // Do Nothing
            }

            @Override
            public void onFinish() {
                log += "Disconnect Timer Expires. ";
                errorMessage = "Please turn on the Lock or restart bluetooth";
                // 1022 for records marked free, 1000 otherwise.
                errorCode = lockRecord.isFree() ? "1022" : "1000";
                finishOperation(true);
            }
        };
    }

    /**
     * Fires if the lock does not respond to the initialize command in time.
     */
    private void initLockTimer() {
        initLockTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long remainingTime) {
                // Do Nothing
            }

            @Override
            public void onFinish() {
                log += "Initialize Lock Timer Expires. ";
                errorMessage = "Connection error, please restart bluetooth";
                operationSuccess = false;
                errorCode = "1001";
                // No initialize reply within 3 seconds is treated as a connection error, 1001.
                resetAndFinish();
            }
        };
    }

    /**
     * Fires if the lock does not respond to the read date/time command in time.
     */
    private void initReadDateTimeTimer() {
        readDateTimeTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long remainingTime) {
                // Do Nothing
            }

            @Override
            public void onFinish() {
                log += "Read Date/Time Timer Expires. ";
                errorMessage = "Connection error, please restart bluetooth";
                operationSuccess = false;
                errorCode = "1001";
                // No date/time reply within 3 seconds fails the operation with 1001.
                resetAndFinish();
            }
        };
    }

    /**
     * Fires if the lock does not respond to the set date/time command in time.
     * Re-reads the date/time until 5 attempts are used up.
     */
    private void initSetDateTimeTimer() {
        setDateTimeTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long remainingTime) { }

            @Override
            public void onFinish() {
                log += "Set Date/Time Timer Expires. ";
                // At 5 or more attempts the run ends with 1023; below that readAttributes runs
                // again on the reply parsed last, and the count is raised.
                if (dateTimeRetries >= 5) {
                    errorMessage = "Operation Error. Please try again\nError Code 1023";
                    errorCode = "1023";
                    resetAndFinish();

                } else {
                    readAttributes();
                    dateTimeRetries++;
                }
            }
        };
    }

    /**
     * Fires if the lock does not respond to the version request in time.
     */
    private void initVersionTimer() {
        versionTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long remainingTime) {
                // Do Nothing
            }

            @Override
            public void onFinish() {
                resetAndFinish();
            }
        };
    }

    /**
     * Fires if the lock does not answer the status command; moves on to the version request.
     */
    private void initStatusTimer() {
        statusTimer = new CountDownTimer(5000, 1000) {

            @Override
            public void onTick(long positionTime) {
                // Do Nothing
            }

            @Override
            public void onFinish() {
                // The version request follows; its reply or its timeout ends the exchange.
                sendStep(STAGE_VERSION);
            }
        };
    }

    /**
     * Fires if the lock does not report its history count in time.
     */
    private void initReadHistoryTimer() {
        readHistoryTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long timePassed) {
                // Do Nothing
            }

            @Override
            public void onFinish() {
                log += "Read History Count Timer expired. ";
                // The history is skipped and status requested.
                requestStatusUpdate();
            }
        };
    }

    /**
     * Fires if the lock does not deliver a history record in time.
     */
    private void initHistoryTimer() {
        historyTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long timePassed) {
                // Do Nothing
            }

            @Override
            public void onFinish() {
                log += "Read History Timer expired. ";
                // After the count reply (post-operation) a missing record moves on to status;
                // before the operation it continues to the date/time read.
                if (historyReady)
                    requestStatusUpdate();
                else
                    handleHistoryFallback();
            }
        };
    }

    /**
     * Backstop for resetAndFinish: if notifications are not reported as disabled within 3 seconds,
     * finishOperation runs anyway. cancelAllTimers leaves it alone so it can still fire after the
     * other timers stop.
     */
    private void initNotifyTimer() {
        notifyTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long timePassed) {
                // Do Nothing
            }

            @Override
            public void onFinish() {
                // The timer clears itself so finishOperation finds nothing to cancel.
                if (notifyTimer != null) {
                    notifyTimer.cancel();
                    notifyTimer = null;
                }
                log += "Disable Notification Timer Expires. ";
                finishOperation(true);
            }
        };
    }

    /**
     * Continues after the history step: reads the lock date/time, or
     * initializes the lock directly when the lock is bypassed.
     */
    private void handleHistoryFallback() {
        // Continues only when the app preferences contain the encrypted timestamp key; otherwise
        // it returns without sending anything.
        if (App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("timestamp"))) {
            if (disconnectTimer != null) disconnectTimer.cancel();

            // operationTime is converted from the server format to the UTC format and split on the
            // space, dashes and colons; a parse error keeps the earlier parts.
            try {
                String d = AppUtils.createUtcDateFormat().format(AppUtils.createServerDateFormat().parse(operationTime));
                dateParts = d.split(" ")[0].split("-");
                timeParts = d.split(" ")[1].split(":");
            } catch (Exception e) {
                // Do Nothing
            }

            // A bypass whitelist skips the date/time read: check in/out store the result and go to
            // the status poll, other operations go to the initialize command.
            boolean skipRegistration = lockRecord.getWhitelistType() != null && lockRecord.getWhitelistType().contains("bypass");
            if (!skipRegistration)
                sendStep(STAGE_READ_DATE_TIME);
            else {
                if (operation.equals("Checked Out") || operation.equals("Checked In")) {
                    lockRecord.setCoverUrl(operation);
                    saveLockStatus(operation, false);
                    this.stage = STAGE_STATUS_POLL;
                    requestStatusUpdate();
                    if (statusTimer != null) statusTimer.start();
                } else sendStep(STAGE_INIT);
            }
        }
    }

    /**
     * Checks who else is on site before a check-out or lock.
     */
    private void checkSiteAccess(ServerInfoResponse response) {
        // Online, response comes from checkLastOperation and holds the last user and the user
        // count.
        if (App.getInstance().isServerReachable()) {
            if (response.getLastUserId() != null) {
                String cmd;
                // The current user checking out as the last person on site is asked to confirm;
                // with a mock location the run ends with 2002 instead.
                if (response.getLastUserId().equals(App.getInstance().getCurrentUserId()) && operation.equalsIgnoreCase("Checked Out") && response.getUserCount() <= 1) {
                    if (!App.getInstance().isMockLocation()) {
                        showConfirmDialog("You are the last person in the site.\nDo you want to proceed to check out?", false, false, false);
                        return;
                    }
                    log += "Last user in site";
                    errorCode = "2002";
                    errorMessage = "You are the last person in the site. Please lock the lock before leaving";
                    finishOperation(true);
                    return;

                } else if ((response.getLastUserId().equals(App.getInstance().getCurrentUserId()) && operation.equalsIgnoreCase("locked") && response.getUserCount() > 1) || (!response.getLastUserId().equals(App.getInstance().getCurrentUserId()) && operation.equalsIgnoreCase("locked") && response.getUserCount() > 0)) {
                    // Locking while others are on site (more than 1 when the current user was
                    // last, more than 0 when someone else was): if the lock is checked in, or
                    // unlocked and not archived, the user is asked to confirm, or with a mock
                    // location gets 2005; otherwise 2004 asks for a check in before locking.
                    if (lockRecord.getCoverUrl().equalsIgnoreCase("checked in") || (lockRecord.getCoverUrl().equalsIgnoreCase("unlocked") && !lockRecord.isArchived())) {
                        if (!App.getInstance().isMockLocation()) {
                            showConfirmDialog("There are other persons still working in the site.\nDo you want to proceed to lock the lock?", false, true, false);
                            return;
                        }
                        log += "Another person in the site";
                        errorCode = "2005";
                        cmd = "There are other persons still working in the site. Please Check out instead of locking the lock";
                    } else {
                        errorCode = "2004";
                        cmd = "Lock is unlocked by another person on site. Please Check in before locking";
                    }
                    errorMessage = cmd;
                    finishOperation(true);
                    return;
                }

            } else log += "Lock is first operated. ";

        } else {
            // Offline, a check out is confirmed in a dialog, and ShowWarningDialogTask takes the
            // flow from there.
            if (operation.equalsIgnoreCase("Checked Out")) {
                showConfirmDialog("You are trying to check out offline. Please lock the lock if you're the last person leaving the site.\nPress Ok to proceed checkout", false, false, true);
                return;
            }
        }
        // All other cases continue to the site list.
        navigateStep("site_list");
    }

    /**
     * Uploads the post-operation photos.
     */
    private void uploadPostPhotos(String results) {
        if (lockRecord.isFeatured()) {
            // sendAttr and close are passed as a pair: false/false when more photos follow in the
            // chain, true/true when this is the last one. The post photo is last only when neither
            // extra post photo was taken.
            if (lockRecord.isPinned() || lockRecord.isLocked()) uploadImage(results, "post.jpg", postFile, false, false);
            else uploadImage(results, "post.jpg", postFile, true, true);
        } else if (lockRecord.isPinned() || lockRecord.isLocked())
            uploadImage(results, "extraPostPhoto_1.jpg", extraPost1File, false, false);
        else
            return;

    }

    /**
     * Uploads the pre-operation photos.
     */
    private void uploadPrePhotos(String results) {
        if (lockRecord.isAvailable() || lockRecord.isHidden()) {
            // The pre photo is last unless an extra pre photo was also taken; the extra pre photo
            // alone is always last.
            if (lockRecord.isAvailable()) {
                if (!lockRecord.isHidden()) {
                    uploadImage(results, "pre.jpg", preFile, true, true);
                } else
                    uploadImage(results, "pre.jpg", preFile, false, false);
            } else if (lockRecord.isHidden())
                uploadImage(results, "extraPrePhoto.jpg", extraPreFile, true, true);
            else
                return;
        }
    }

    /**
     * Uploads a photo, then continues with the next pending one.
     * On success deletes the file; after repeated failures saves the record offline.
     */
    private void uploadImage(final String results, final String fileName, final File imageFile, final boolean sendAttr, final boolean close) {
        setStatus("Uploading Images");

        // Uploads only when online and the file exists; otherwise the branch at the end skips to
        // the next photo.
        if (App.getInstance().isServerReachable() && imageFile.exists()) {

            ImageUploadTask imageUploadTask = new ImageUploadTask(new ImageUploadTask.UploadCallback() {
                @Override
                public void onFailure() {
                    // Any failure stores the upload id, the add_history reply after its first 7
                    // characters, and saves the run offline.
                    uploadId = results.substring(7);
                    saveOfflineRecord();
                }

                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject response = new JSONObject(result);

                        // Status OK: the local file is deleted, the stored history entry is
                        // removed if this was the last upload, and the chain continues.
                        if (response.has("Status") && response.getString("Status").equals("OK")) {
                            retryCount = 0;
                            imageFile.delete();
                            if (sendAttr) removeHistoryEntry();
                            if (!close) {
                                // Next photo order: extra pre, extra post 1, extra post 2; when
                                // none remains the activity closes unless on the failure path.
                                if (lockRecord.isHidden())
                                    uploadImage(results, "extraPrePhoto.jpg", extraPreFile, true, true);

                                else if (lockRecord.isPinned() && extraPost1File.exists()) {
                                    if (lockRecord.isLocked())
                                        uploadImage(results, "extraPostPhoto_1.jpg", extraPost1File, false, false);
                                    else
                                        uploadImage(results, "extraPostPhoto_1.jpg", extraPost1File, true, true);

                                } else if (lockRecord.isLocked() && extraPost2File.exists())
                                    uploadImage(results, "extraPostPhoto_2.jpg", extraPost2File, true, true);

                                else {
                                    if (!savedOffline) {
                                        progress = 100;
                                        setStatus("Done");
                                        finish();
                                    }
                                }
                            } else {
                                if (!savedOffline) {
                                    progress = 100;
                                    setStatus("Done");
                                    finish();
                                }

                            }
                        } else {
                            // Three retries of the same photo, counted in the shared retryCount,
                            // then the offline save.
                            retryCount++;
                            if (retryCount <= 3)
                                uploadImage(results, fileName, imageFile, sendAttr, close);

                            else {
                                uploadId = results.substring(7);
                                saveOfflineRecord();
                            }
                        }
                    } catch (JSONException e) {
                        uploadId = results.substring(7);
                        saveOfflineRecord();
                    }
                }
            });
            // The task gets the file path, the upload id cut from the reply, and the photo name.
            imageUploadTask.execute(imageFile.toString(), results.substring(7), fileName);
        } else {
            // Skipping follows the success chain's order but excludes the current name, so a
            // missing photo is not tried again.
            if (!close) {
                if (!fileName.equals("extraPrePhoto.jpg") && lockRecord.isHidden())
                    uploadImage(results, "extraPrePhoto.jpg", extraPreFile, true, true);

                else if (!fileName.equals("extraPostPhoto_1.jpg") && lockRecord.isPinned()) {
                    if (lockRecord.isLocked())
                        uploadImage(results, "extraPostPhoto_1.jpg", extraPost1File, false, false);
                    else
                        uploadImage(results, "extraPostPhoto_1.jpg", extraPost1File, true, true);

                } else if (!fileName.equals("extraPostPhoto_2.jpg") && lockRecord.isLocked())
                    uploadImage(results, "extraPostPhoto_2.jpg", extraPost2File, true, true);

                else {
                    if (!savedOffline) {
                        progress = 100;
                        setStatus("Done");
                        finish();
                    }
                }
            } else {
                if (!savedOffline) {
                    progress = 100;
                    setStatus("Done");
                    finish();
                }
            }

        }
    }

    /**
     * Stops the lock timers and disables notifications before finishing.
     */
    private void resetAndFinish() {
        // -1 matches no stage case, so replies arriving after this are ignored.
        stage = -1;
        cancelAllTimers();

        // When disableNotify returns true the end waits for onNotificationDisabled, with
        // notifyTimer as a 3-second backstop; otherwise finishOperation runs now.
        if (bleConnection.disableNotify()) {
            if (notifyTimer != null) notifyTimer.start();
        } else {
            finishOperation(true);
        }
    }

    /**
     * Cancels all reply timers and the disconnect timer, but not notifyTimer.
     */
    private void cancelAllTimers() {
        if (readDateTimeTimer != null) readDateTimeTimer.cancel();
        if (setDateTimeTimer != null) setDateTimeTimer.cancel();
        if (initLockTimer != null) initLockTimer.cancel();
        if (operationTimer != null) operationTimer.cancel();
        if (statusTimer != null) statusTimer.cancel();
        if (disconnectTimer != null) disconnectTimer.cancel();
        if (historyTimer != null) historyTimer.cancel();
        if (readHistoryTimer != null) readHistoryTimer.cancel();
        if (versionTimer != null) versionTimer.cancel();
        // Six fields are cleared; senders skip starting a null timer, so those six stay off until
        // initTimers runs again.
        readDateTimeTimer = null;
        setDateTimeTimer = null;
        initLockTimer = null;
        operationTimer = null;
        statusTimer = null;
        disconnectTimer = null;
    }

    /**
     * Shows the post-operation bottom sheet asking for a reason or, for some
     * customers, a work status ("Done" or "Pending").
     * On proceed, records the reason and advances to showPhotoStep("extra_photo").
     */
    private void showPostSheet() {
        try {
            // The sheet is inflated against the content view's first child without attaching it.
            View sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_camera_post_sheet, (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), false);
            final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.SheetDialog);
            bottomSheetDialog.setContentView(sheetView);
            bottomSheetDialog.setCancelable(false);
            if (bottomSheetDialog.getWindow() != null)
                bottomSheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            LinearLayout reasonLayout = sheetView.findViewById(R.id.layout_text);
            final TextInputEditText reasonText = sheetView.findViewById(R.id.camera_reason);
            LinearLayout optionLayout = sheetView.findViewById(R.id.layout_options);
            final RadioGroup statusGroup = sheetView.findViewById(R.id.radiogroup_work_status);

            // For this one API prefix the reason text is replaced by a Done/Pending choice; with
            // no radio button checked the result is Pending.
            if (App.getInstance().getApiPrefix().equals("telkomsel")) {
                reasonLayout.setVisibility(View.GONE);
                optionLayout.setVisibility(View.VISIBLE);
            }

            sheetView.findViewById(R.id.camera_proceed_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (App.getInstance().getApiPrefix().equals("telkomsel")) {
                        reason = statusGroup.getCheckedRadioButtonId() == R.id.radio_done ? "Done" : "Pending";
                    } else {

                        // Other prefixes require non-empty text; the sheet stays open until it is
                        // given.
                        reason = reasonText.getText().toString();
                        if (TextUtils.isEmpty(reason)) {
                            reasonText.setError(getString(R.string.error_field_required));
                            reasonText.requestFocus();
                            return;
                        }
                    }
                    // The next step is the extra photo check, which uploads when no extra photo is
                    // needed.
                    bottomSheetDialog.dismiss();
                    showPhotoStep("extra_photo");
                }
            });

            bottomSheetDialog.show();

        } catch (Exception e) {
            // An exception here is only logged.
            Log.e(TAG, "ShowPostBottomSheet - " + e.getMessage());
        }

    }

    /**
     * Opens the camera, or defers it until the activity is resumed.
     */
    private void startCamera() {
        if (!paused) {
            Intent cameraIntent = new Intent(ControlActivity.this, CameraActivity.class);
            cameraIntent.putExtra("CAMERA_TYPE", cameraType);
            if (!TextUtils.isEmpty(photoFileName))
                cameraIntent.putExtra("FILE_NAME", photoFileName);
            if (scanQrCode)
                cameraIntent.putExtra("SCAN_QR_CODE", "1");
            cameraIntent.putExtra("MESSAGE", cameraMessage);
            // Request code 1 is handled in onActivityResult through boolean extras named after the
            // photo files.
            startActivityForResult(cameraIntent, 1);
            cameraPending = false;
        } else cameraPending = true;
    }

    /**
     * Shows the pre-operation bottom sheet where the user enters a code or the OTP.
     * On proceed, advances to navigateStep("extra_photo").
     */
    private void showOtpSheet() {
        View sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_camera_pre_sheet, (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), false);
        // When OTP is required the titles change and the typed code is checked against otpCode.
        if (App.getInstance().isOtpRequired()) {
            ((TextView) sheetView.findViewById(R.id.text_pre_titile)).setText("OTP Validation");
            ((TextView) sheetView.findViewById(R.id.text_pre_subtitile)).setText("Please enter the OTP sent via SMS");
        }

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.setCancelable(false);
        if (bottomSheetDialog.getWindow() != null)
            bottomSheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        final TextInputEditText reasonText = sheetView.findViewById(R.id.camera_reason);
        final String codesBefore = scannedCodes;

        // Cancel closes the activity without storing or uploading anything.
        sheetView.findViewById(R.id.camera_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                finish();
            }
        });

        sheetView.findViewById(R.id.camera_proceed_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each attempt replaces the code typed at the previous one.
                scannedCodes = codesBefore + reasonText.getText().toString();

                // The field may be left empty when QR codes were scanned earlier, because
                // scannedCodes already has text; without OTP such an entry passes.
                if (TextUtils.isEmpty(scannedCodes))
                    reasonText.setError(getString(R.string.error_field_required));
                else {
                    if (!App.getInstance().isOtpRequired()) {
                        bottomSheetDialog.dismiss();
                        navigateStep("extra_photo");
                        return;
                    }
                    // The OTP must match and be entered within 180000 ms (three minutes) of
                    // otpTime; for example after 200 seconds a correct code shows OTP Expired.
                    long onOtpTime = System.currentTimeMillis() - otpTime;
                    if (!reasonText.getText().toString().equals(otpCode))
                        reasonText.setError("Invalid code");
                    else if (onOtpTime <= 180000) {
                        bottomSheetDialog.dismiss();
                        navigateStep("extra_photo");
                        return;
                    } else
                        reasonText.setError("OTP Expired");
                }


                reasonText.requestFocus();
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Chooses the next post-operation step: a photo, the post sheet, or the upload.
     */
    private void showPhotoStep(String step) {

        Log.e(TAG, "operation: " + operation);
        // post-comment is the first post-operation step, post-photo follows a taken post photo,
        // and extra_photo follows the sheet or an extra photo. Check Out uses the lock settings
        // for the post photo and sheet.
        switch (step) {

            case "post-comment": {
                // Order of post-comment checks: post photo, post sheet, the WF2 grease trap photo,
                // the WF1 receipt photo with QR scanning, and finally the upload.
                if ((operation.equalsIgnoreCase("unlocked") && App.getInstance().isPostPhotoOnUnlock()) || (operation.equalsIgnoreCase("locked") && App.getInstance().isPostPhotoOnLock()) || (operation.equalsIgnoreCase("Checked Out") && App.getInstance().isPostPhotoOnLock())) {
                    cameraType = "back";
                    photoFileName = "post.jpg";
                    cameraMessage = "Take a photo of lock";
                    startCamera();
                } else if ((operation.equalsIgnoreCase("unlocked") && App.getInstance().isPostSheetOnUnlock()) || (operation.equalsIgnoreCase("locked") && App.getInstance().isPostSheetOnLock()) || (operation.equalsIgnoreCase("Checked Out") && App.getInstance().isPostSheetOnLock())) {
                    showPostSheet();
                } else if (operation.equalsIgnoreCase("locked") && lockRecord.getSummary().equalsIgnoreCase("WF2") && (lockRecord.getTagline().equalsIgnoreCase("COLLECTION") || lockRecord.getTagline().equalsIgnoreCase("BOTH"))) {
                    // The extra post file field is created just before the camera opens, so
                    // onActivityResult can test that it exists.
                    extraPost1File = new File(getExternalFilesDir(null), "extraPostPhoto_1.jpg");
                    cameraType = "back";
                    photoFileName = "extraPostPhoto_1.jpg";
                    cameraMessage = "Take a photo of grease trap after cleaning";
                    startCamera();
                } else if (operation.equalsIgnoreCase("locked") && lockRecord.getSummary().equalsIgnoreCase("WF1") && lockRecord.getTagline().equalsIgnoreCase("COLLECTION")) {
                    extraPost1File = new File(getExternalFilesDir(null), "extraPostPhoto_1.jpg");
                    cameraType = "back";
                    photoFileName = "extraPostPhoto_1.jpg";
                    scanQrCode = true;
                    cameraMessage = "Take a photo of weighing scale receipt";
                    startCamera();
                } else {
                    setStatus("Lock operating");
                    uploadOrSaveOperation();
                }
            }
            break;

            case "post-photo": {
                // After the post photo, the sheet comes next when configured; otherwise the extra
                // photo steps.
                if ((operation.equalsIgnoreCase("unlocked") && App.getInstance().isPostSheetOnUnlock()) || (operation.equalsIgnoreCase("locked") && App.getInstance().isPostSheetOnLock()) || (operation.equalsIgnoreCase("Checked Out") && App.getInstance().isPostSheetOnLock())) {
                    setStatus("Lock operating");
                    showPostSheet();
                } else {
                    showExtraPostPhotoStep();
                }
            }
            break;

            case "extra_photo": {
                showExtraPostPhotoStep();
            }
            break;

            default:
                break;
        }
    }

    /**
     * Asks for the extra post-operation photos of the workflow, or uploads the record.
     */
    private void showExtraPostPhotoStep() {
        // WF2 locking with COLLECTION or BOTH needs two photos in order: pinned marks the first
        // and locked the second, and once both are set the run uploads.
        if (operation.equalsIgnoreCase("locked") && lockRecord.getSummary().equalsIgnoreCase("WF2") && (lockRecord.getTagline().equalsIgnoreCase("COLLECTION") || lockRecord.getTagline().equalsIgnoreCase("BOTH"))) {
            if (!lockRecord.isPinned()) {
                extraPost1File = new File(getExternalFilesDir(null), "extraPostPhoto_1.jpg");
                cameraType = "back";
                photoFileName = "extraPostPhoto_1.jpg";
                cameraMessage = "Take a photo of grease trap after cleaning";
                startCamera();
            } else if (!lockRecord.isLocked()) {
                extraPost2File = new File(getExternalFilesDir(null), "extraPostPhoto_2.jpg");
                cameraType = "back";
                photoFileName = "extraPostPhoto_2.jpg";
                cameraMessage = "Take a photo of acknowledgement from client";
                startCamera();
            } else {
                setStatus("Lock operating");
                uploadOrSaveOperation();
            }
        } else if (operation.equalsIgnoreCase("locked") && lockRecord.getSummary().equalsIgnoreCase("WF1") && lockRecord.getTagline().equalsIgnoreCase("COLLECTION") && !lockRecord.isPinned()) {
            // WF1 locking with COLLECTION needs one receipt photo, taken with QR scanning.
            extraPost1File = new File(getExternalFilesDir(null), "extraPostPhoto_1.jpg");
            cameraType = "back";
            photoFileName = "extraPostPhoto_1.jpg";
            scanQrCode = true;
            cameraMessage = "Take a photo of weighing scale receipt";
            startCamera();
        } else {
            setStatus("Lock operating");
            uploadOrSaveOperation();
        }
    }

    /**
     * Stores the lock state, then uploads the record or saves it offline.
     */
    private void uploadOrSaveOperation() {
        // The stored lock entry is updated first, clearing its photo flags, whichever way the
        // record then goes.
        updateLockEntry();
        if (App.getInstance().isServerReachable()) {
            uploadAttributes();
        } else {
            saveOfflineRecord();
        }
    }

    /**
     * Chooses the next pre-operation step, ending with loadServerSettings().
     */
    final void navigateStep(String step) {

        // Pre-operation order: site_list, qr-code, pre-comment (pre photo, pre sheet or WF2 extra
        // photo), pre-photo after the pre photo, extra_photo after the sheet, with
        // loadServerSettings at the end of each branch.
        switch (step) {
            case "site_list": {
                // With the site list disabled the flow goes straight to the QR step.
                if (App.getInstance().isSiteListEnabled()) {
                    setStatus("Loading Site List");
                    final ServerRequestTask task0 = new ServerRequestTask(new ServerRequestTask.ResultCallback() {
                        @Override
                        public void onSuccess(String result) {
                            SiteListResponse siteResponse = new Gson().fromJson(result, new TypeToken<SiteListResponse>() {
                            }.getType());

                            // A reply without success status, like a failed request, gives an
                            // empty list; the Adhoc entry is added only while scanning is
                            // inactive.
                            if (siteResponse != null && siteResponse.getResult().getStatus().equalsIgnoreCase("success")) {
                                siteList = siteResponse.getSites();
                                if (!App.getInstance().isScanningActive())
                                    addAdhocSite();
                            } else {
                                siteList = new ArrayList<>();
                                if (!App.getInstance().isScanningActive())
                                    addAdhocSite();
                            }

                            showSitePicker(siteList);
                        }

                        @Override
                        public void onFailure() {
                            siteList = new ArrayList<>();
                            if (!App.getInstance().isScanningActive())
                                addAdhocSite();
                            showSitePicker(siteList);
                        }
                    });
                    // The request carries the account id and the phone coordinates stored on the
                    // record.
                    task0.execute("fetch_geo_sites",
                            lockRecord.getAccountId(),
                            lockRecord.getDescription(),
                            lockRecord.getCategory());
                } else navigateStep("qr-code");
            }
            break;

            case "pre-comment": {
                // Pre photo checks: unlock and check in use the unlock settings, lock uses the
                // lock settings, and check out takes no pre photo.
                if ((operation.equalsIgnoreCase("unlocked") && App.getInstance().isPrePhotoOnUnlock()) || (operation.equalsIgnoreCase("locked") && App.getInstance().isPrePhotoOnLock()) || (operation.equalsIgnoreCase("Checked In") && App.getInstance().isPrePhotoOnUnlock())) {
                    cameraType = "front";
                    photoFileName = "pre.jpg";
                    cameraMessage = "Take a photo of yourself";
                    startCamera();
                } else if ((operation.equalsIgnoreCase("unlocked") && App.getInstance().isPreSheetOnUnlock()) || (operation.equalsIgnoreCase("locked") && App.getInstance().isPreSheetOnLock()) || (operation.equalsIgnoreCase("Checked In") && App.getInstance().isPreSheetOnUnlock())) {
                    showOtpSheet();
                } else if (operation.equalsIgnoreCase("unlocked") && lockRecord.getSummary().equalsIgnoreCase("WF2") && (lockRecord.getTagline().equalsIgnoreCase("COLLECTION") || lockRecord.getTagline().equalsIgnoreCase("BOTH"))) {
                    extraPreFile = new File(getExternalFilesDir(null), "extraPrePhoto.jpg");
                    cameraType = "back";
                    photoFileName = "extraPrePhoto.jpg";
                    cameraMessage = "Take a photo of grease trap before cleaning";
                    startCamera();
                } else loadServerSettings();
            }
            break;

            case "qr-code": {
                // The QR scan is asked only for an unlock with force lock enabled and a COLLECTION
                // tagline; its result comes back with request code 2.
                if (operation.equalsIgnoreCase("unlocked") && App.getInstance().isForceLockEnabled() && lockRecord.getTagline().equalsIgnoreCase("COLLECTION")) {
                    Intent qrIntent = new Intent(ControlActivity.this,
                            QRCameraActivity.class).putExtra("CAMERA_TYPE", "back");
                    startActivityForResult(qrIntent, 2);
                } else navigateStep("pre-comment");
            }
            break;

            case "pre-photo": {
                // Reached after the pre photo and any face check: the sheet, then the WF2 extra
                // photo, then the server settings.
                if ((operation.equalsIgnoreCase("unlocked") && App.getInstance().isPreSheetOnUnlock()) || (operation.equalsIgnoreCase("locked") && App.getInstance().isPreSheetOnLock()) || (operation.equalsIgnoreCase("Checked In") && App.getInstance().isPreSheetOnUnlock())) {
                    showOtpSheet();
                } else if (operation.equalsIgnoreCase("unlocked") && lockRecord.getSummary().equalsIgnoreCase("WF2") && (lockRecord.getTagline().equalsIgnoreCase("COLLECTION") || lockRecord.getTagline().equalsIgnoreCase("BOTH"))) {
                    extraPreFile = new File(getExternalFilesDir(null), "extraPrePhoto.jpg");
                    cameraType = "back";
                    photoFileName = "extraPrePhoto.jpg";
                    cameraMessage = "Take a photo of grease trap before cleaning";
                    startCamera();
                } else loadServerSettings();
            }
            break;

            case "extra_photo": {
                if (operation.equalsIgnoreCase("unlocked") && lockRecord.getSummary().equalsIgnoreCase("WF2") && (lockRecord.getTagline().equalsIgnoreCase("COLLECTION") || lockRecord.getTagline().equalsIgnoreCase("BOTH"))) {
                    extraPreFile = new File(getExternalFilesDir(null), "extraPrePhoto.jpg");
                    cameraType = "back";
                    photoFileName = "extraPrePhoto.jpg";
                    cameraMessage = "Take a photo of grease trap before cleaning";
                    startCamera();
                } else loadServerSettings();
            }
            break;

            default:
                break;
        }
        Log.e(TAG, "operation: " + operation);
    }

    /**
     * Uploads the pre photo for face recognition and handles the verdict.
     */
    private void verifyFace(final String imageFile) {
        // The failure callback is empty; the face timer then ends the run after 70 seconds.
        ImageUploadTask imageUploadTask = new ImageUploadTask(new ImageUploadTask.UploadCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    final String status = data.has("Status") ? data.getString("Status") : "";
                    // The Code value and the time of every reply are kept for the OTP check in
                    // showOtpSheet.
                    otpCode = data.has("Code") ? data.getString("Code") : "";
                    otpTime = System.currentTimeMillis();


                    // ErrorUploadImage retries up to three times; any other status cancels the
                    // face timer. success continues the chain, failed gives 1015, error gives
                    // 1014, and any other status changes nothing.
                    if (!status.equals("ErrorUploadImage")) {

                        retryCount = 0;
                        if (faceTimer != null) faceTimer.cancel();
                        log += response + ". ";
                        if (status.equals("success")) {
                            setStatus("Face Verified...");
                            if (!faceTimedOut) navigateStep("pre-photo");
                        } else if (status.equals("failed")) {
                            log += "face didn't match" + response;
                            errorMessage = "Error 1015" +
                                    "\nFace Not Recognised";
                            errorCode = "1015";
                            finishOperation(true);
                        } else if (status.equals("error")) {
                            log += "Error in face recognition" + response;
                            errorMessage = "Error 1014" +
                                    "\nFace not detected in photo. Try Again.";
                            errorCode = "1014";
                            finishOperation(true);
                        }
                    } else {
                        retryCount++;
                        if (retryCount <= 3)
                            verifyFace(imageFile);
                    }
                } catch (JSONException ignored) {
                }
            }
        });
        // Arguments: the pre photo path, the marker passed in ("temp" from startFaceRecognition),
        // a name built from the user id and server time, and the face_recognition action.
        imageUploadTask.execute(preFile.toString(), imageFile,
                "pre" + App.getInstance().getCurrentUserId() + App.getInstance().getServerTime() + ".jpg",
                "face_recognition");
    }

    /**
     * Shows a message dialog whose button closes the activity.
     */
    private void showMessageDialog(String message) {
        try {
            alertDialog = new Dialog(this);
            alertDialog.setContentView(R.layout.custom_alert_box);
            // The dialog is not cancellable, so its OK button is the way out, and it closes the
            // activity.
            alertDialog.setCancelable(false);
            ((TextView) alertDialog.findViewById(R.id.text_message)).setText(message);
            Button okButton = alertDialog.findViewById(R.id.button_ok);
            alertDialog.findViewById(R.id.button_skip).setVisibility(View.GONE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    finish();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            alertDialog.dismiss();
            finish();
        }
    }

    /**
     * Shows a confirmation dialog on the UI thread.
     */
    private void showConfirmDialog(String message, final boolean singleButton, final boolean checkout, final boolean isOffline) {
        // The task receives isOffline before checkout, the reverse of this method's parameter
        // order.
        runOnUiThread(new ShowWarningDialogTask(this, message, singleButton, isOffline, checkout));
    }

    /**
     * Request 1 is the camera: the boolean extra named after a file says which photo was taken,
     * and that file must exist; the photo's flag is set and the matching next step runs. Request 2
     * is the QR scan. Any other result, such as a cancelled camera, closes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data.getExtras() != null) {
            // Checks run in this order: pre, post, extra post 2, extra post 1, extra pre; a result
            // matching none does nothing.
            if (data.getExtras().getBoolean("pre.jpg") && preFile.exists()) {
                lockRecord.setAvailable(true);
                // Face recognition needs the server; offline it ends with 1017.
                if (App.getInstance().isFaceRecognitionEnabled()) {
                    if (App.getInstance().isServerReachable()) startFaceRecognition();
                    else {
                        log += "face recognition doesn't work in offline mode. ";
                        errorMessage = "Error 1017" +
                                "\nUnable to recognise face in offline mode";
                        errorCode = "1017";
                        finishOperation(true);
                    }
                } else navigateStep("pre-photo");
            } else if (data.getExtras().getBoolean("post.jpg") && postFile.exists()) {
                lockRecord.setFeatured(true);
                showPhotoStep("post-photo");
            } else if (data.getExtras().getBoolean("extraPostPhoto_2.jpg") && extraPost2File.exists()) {
                lockRecord.setLocked(true);
                showPhotoStep("extra_photo");
            } else if (data.getExtras().getBoolean("extraPostPhoto_1.jpg") && extraPost1File.exists()) {
                lockRecord.setPinned(true);
                showPhotoStep("extra_photo");
            } else if (data.getExtras().getBoolean("extraPrePhoto.jpg") && extraPreFile.exists()) {
                lockRecord.setHidden(true);
                // The extra pre photo is the last pre-operation step, so the server settings load
                // next.
                loadServerSettings();
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            try {
                final String value = data.getExtras().getString("qr_value");
                // Each QR value is appended with a trailing space; a missing value is skipped and
                // the flow continues.
                scannedCodes += value + " ";

            } catch (NullPointerException e) {
                //ignored
            }
            navigateStep("pre-comment");
        } else
            finish();
    }

    /**
     * The 70-second face timer starts before the upload so a stalled reply still ends the run.
     */
    private void startFaceRecognition() {
        initFaceTimer();
        if (faceTimer != null) faceTimer.start();
        setStatus("Recognising Face...");
        verifyFace("temp");
    }

    @Override
    public void onBackPressed() {
        // Before BLE activation the back key works and backPressed stops the server callbacks;
        // afterwards it is ignored.
        if (backAllowed) {
            backPressed = true;
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // Marks the screen as paused so startCamera defers.
        paused = true;
        super.onPause();
        Log.e(TAG, "onpause");
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Launches a camera request that arrived while paused.
        if (cameraPending) startCamera();
    }
}
