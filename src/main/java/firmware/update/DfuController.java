/*
 * Runs one firmware session with a BLE device. It connects, optionally uploads a history record to
 * a server, reads the device's software, hardware and protocol versions, fetches firmware through
 * FirmwareUpdater, then offers update or skip in a dialog. Status strings go to a Listener; the
 * first of fail, skip or done sets finished, reports once and drops the listener. A 20-second
 * timer covers connecting and a 3-second timer covers each command's reply, while stage decides
 * how a decrypted reply is parsed. Commands and replies use a 4-byte session key taken from the
 * device's user key, and their traces build up in log.
 */
package firmware.update;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ble.BleConnection;
import app.ble.BleListener;
import app.ble.LockCommands;
import app.ble.LockResponse;
import app.ble.PacketEncoder;
import app.model.DetailInfo;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.services.AppUtils;
import com.belderen.wmsenshub_enterprise.services.ServerRequestTask;

import java.text.ParseException;

public class DfuController {
    /**
     * Ends the session when the download's result status is anything other than "success".
     */
    private static final int DFU_ERROR_CRITICAL = 3003;
    private static final String DFU_PROGRESS_DOWNLOADING = "Downloading Firmware..";
    private static final String DFU_PROGRESS_INITIATED = "DFU Initiated..";
    /**
     * Only ever appended to, with command traces, masked reply dumps and error notes, and read
     * through getLog.
     */
    String log = "";
    private DetailInfo device;
    private AlertDialog dialog;
    /**
     * Set by fail, skip, done and stop; afterwards reportProgress stays silent and no second end
     * callback is sent.
     */
    private boolean finished;
    private String hardwareVersion;
    BleConnection link;
    /**
     * Only onNotificationEnabled and onDataReceived act; the other link events do nothing here.
     */
    private BleListener linkListener = new BleListener() {
        @Override
        public void onNotificationDisabled() {
        }

        @Override
        public void onNotificationEnabled() {
            // Enabled notifications end the connect phase, so the 20-second timer stops before the
            // first command is written.
            if (DfuController.this.connectTimeout != null) {
                DfuController.this.connectTimeout.cancel();
            }
            // The history upload comes first only for a type "4" device while isNotificationsOn
            // holds; every other case reads the versions directly.
            if (!DfuController.this.device.getPrice().equals("4") || !App.getInstance().isNotificationsOn()) {
                DfuController.this.readVersion();
            } else {
                DfuController.this.uploadHistory(false);
            }
        }

        @Override
        public void onConnecting() {
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onDataReceived(byte[] data) {
            DfuController.this.onDataReceived(data);
        }

        @Override
        public void onConnectionLost() {
        }
    };
    /**
     * Holds the long first packet of a two-packet reply until the short second one arrives; a type
     * "4" device also stores each packet here.
     */
    private byte[] lastPacket;
    private Context mContext;
    private Listener mListener;
    /**
     * Filled by loadKey only when the decrypted user key is longer than 8 bytes; every command and
     * every reply decryption uses it.
     */
    byte[] sessionKey;
    private String newHardware;
    private String newProtocol;
    private String newSoftware;
    private String protocolVersion;
    private String softwareVersion;
    /**
     * 1 while a history reply is awaited and 2 while the version reply is awaited; at 0 a reply is
     * decrypted but not parsed.
     */
    private int stage;
    private LockResponse lockResponse;
    private CountDownTimer connectTimeout;
    byte[] decrypted;
    private CountDownTimer stageTimeout;
    private FirmwareUpdater updater = FirmwareUpdater.getInstance();

    public interface Listener {
        void onStatus(String status);

        void onError(int code);

        void onDone();

        void onSkipped();
    }

    public String getNewHardware() {
        return this.newHardware;
    }

    public String getNewProtocol() {
        return this.newProtocol;
    }

    public String getNewSoftware() {
        return this.newSoftware;
    }

    /**
     * mListener is set before loadKey because a key failure calls fail, which reports through it.
     * After such a failure finished is true, and start builds the link without connecting.
     */
    public DfuController(Context context, Listener listener, DetailInfo deviceInfo) {
        this.mContext = context;
        this.lockResponse = new LockResponse();
        this.mListener = listener;
        this.device = deviceInfo;
        loadKey();
        initConnectTimer();
        initStageTimer();
    }

    private void initStageTimer() {
        // Restarted by each command; expiry fails with 3001 during the history stage and 3002
        // otherwise.
        this.stageTimeout = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (DfuController.this.stage == 1) {
                    DfuController.this.fail(3001);
                } else {
                    DfuController.this.fail(3002);
                }
            }
        };
    }

    private void initConnectTimer() {
        // Started by start; expiry before notifications are enabled fails with 3000.
        this.connectTimeout = new CountDownTimer(20000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                DfuController.this.fail(3000);
            }
        };
    }

    /**
     * The link exists before the timer runs, so a timeout's fail has a link to release.
     */
    public void start() {
        this.link = new BleConnection(this.mContext, this.device.getPublisher(), !this.device.isFree(), this.linkListener);
        if (this.connectTimeout != null) {
            this.connectTimeout.start();
        }
        if (!this.finished) {
            this.link.connect();
        }
    }

    public String getHardwareVersion() {
        return this.hardwareVersion;
    }

    public String getProtocolVersion() {
        return this.protocolVersion;
    }

    public String getSoftwareVersion() {
        return this.softwareVersion;
    }

    public String getLog() {
        return this.log;
    }

    private void startDownload() {
        reportProgress(DFU_PROGRESS_DOWNLOADING);
        this.updater.download(new FirmwareUpdater.UpdateCallback() {
            @Override
            public void onResult(String status, String newHardware, String newSoftware, String newProtocol) {
                // Success with isLockPending starts the update at once without a dialog, and other
                // success stores the offered versions and shows the dialog. Any other status fails
                // with 3003.
                if (status.equalsIgnoreCase("success")) {
                    if (App.getInstance().isLockPending()) {
                        DfuController.this.reportProgress(DfuController.DFU_PROGRESS_INITIATED);
                        DfuController.this.updater.startUpdate(DfuController.this.mContext);
                        return;
                    }
                    // Stored before showUpdateDialog, which shows them, and before isUpdateNeeded
                    // compares them.
                    DfuController.this.newHardware = newHardware;
                    DfuController.this.newSoftware = newSoftware;
                    DfuController.this.newProtocol = newProtocol;
                    DfuController.this.showUpdateDialog();
                    return;
                }
                DfuController.this.fail(DfuController.DFU_ERROR_CRITICAL);
            }

            @Override
            public void onStatus(String status) {
                DfuController.this.reportProgress(status);
            }

            @Override
            public void onError(int code) {
                DfuController.this.fail(code);
            }

            @Override
            public void onDone() {
                // Unlike fail and skip, completion detaches the link instead of releasing it.
                if (!DfuController.this.finished) {
                    DfuController.this.finished = true;
                    DfuController.this.link.detach();
                    DfuController.this.mListener.onDone();
                    DfuController.this.mListener = null;
                }
            }
        }, this.device);
    }

    /**
     * Installs only when isUpdateNeeded agrees, else ends with 3005; the install path leaves
     * finished false.
     */
    private void onUpdateClicked(View view) {
        this.dialog.dismiss();
        if (isUpdateNeeded()) {
            this.updater.startUpdate(this.mContext);
        } else {
            fail(3005);
        }
    }

    /**
     * Releases the link and reports onSkipped once; the finished check stops a repeated report.
     */
    private void onSkipClicked(View view) {
        this.dialog.dismiss();
        if (!this.finished) {
            this.finished = true;
            this.link.release();
            this.mListener.onSkipped();
            this.mListener = null;
        }
    }

    /**
     * The link is released even when the session has already ended, so a late timer or error still
     * frees it; only the first end reports onError.
     */
    private void fail(int code) {
        if (this.link != null) {
            this.link.release();
        }
        if (!this.finished) {
            this.finished = true;
            if (this.link != null) {
                this.link.release();
            }
            this.mListener.onError(code);
            this.mListener = null;
        }
    }

    public void stop() {
        // A stopped session reports nothing more: its timers go and no end callback follows.
        this.finished = true;
        if (this.connectTimeout != null) {
            this.connectTimeout.cancel();
        }
        if (this.stageTimeout != null) {
            this.stageTimeout.cancel();
        }
        if (this.link != null) {
            this.link.reset();
            this.link.release();
            this.link = null;
        }
    }

    /**
     * True only when the hardware strings match and the software number is below the offered one:
     * "12" against "15" gives 12 < 15, so true. If either string is not a decimal integer, current
     * and available both end at 0 and the result is false.
     */
    public boolean isUpdateNeeded() {
        int current;
        int available = 0;
        try {
            current = Integer.parseInt(this.softwareVersion);
            available = Integer.parseInt(this.newSoftware);
        } catch (NumberFormatException e) {
            current = 0;
        }
        reportProgress("Checking Version...");
        return this.hardwareVersion.equals(this.newHardware) && current < available;
    }

    /**
     * Silent once finished, which also keeps it off the listener that fail, skip and done set to
     * null.
     */
    private void reportProgress(String status) {
        if (!this.finished) {
            this.mListener.onStatus(status);
        }
    }

    private void onDataReceived(byte[] data) {
        byte[] frame;
        // Any packet stops the 3-second timer, even the first half of a split reply.
        if (this.stageTimeout != null) {
            this.stageTimeout.cancel();
        }
        // Type "4" devices send a frame in one packet; others split it into a long first and a short second packet.
        if (data.length > 19 && !this.device.getPrice().equals("4")) {
            this.lastPacket = data;
        } else if (data.length < 19 || this.device.getPrice().equals("4")) {
            try {
                if (this.device.getPrice().equals("4")) {
                    // The packet's first and last bytes are dropped: a 20-byte packet puts 18
                    // bytes at the front of a 20-byte frame, leaving the last 2 zero.
                    frame = new byte[data.length];
                    this.lastPacket = data;
                    System.arraycopy(data, 1, frame, 0, data.length - 2);
                    this.lastPacket = data;
                } else {
                    // The frame takes the 19 bytes after the stored packet's first byte, then the
                    // second packet without its last 2 bytes: a 10-byte second packet fills 27 of
                    // 30 frame bytes.
                    frame = new byte[data.length + 20];
                    System.arraycopy(this.lastPacket, 1, frame, 0, 19);
                    System.arraycopy(data, 0, frame, 19, data.length - 2);
                }
                this.decrypted = this.lockResponse.decryptWithDerivedKey(frame, this.sessionKey);
                // A history reply goes to the server when isExtended holds; otherwise the versions
                // are read next.
                if (this.stage == 1) {
                    this.log += PacketEncoder.encodeMasked(this.decrypted, 8, 0);
                    this.lockResponse.parseResponse(8, this.decrypted);
                    if (this.lockResponse.isExtended()) {
                        uploadHistoryEntry();
                    } else {
                        readVersion();
                    }
                } else if (this.stage == 2) {
                    this.log += PacketEncoder.encodeMasked(this.decrypted, 6, 0);
                    this.lockResponse.parseResponse(6, this.decrypted);
                    this.softwareVersion = this.lockResponse.getSoftwareVersionHex();
                    this.hardwareVersion = this.lockResponse.getHardwareVersionHex();
                    this.protocolVersion = this.lockResponse.getProtocolVersionHex();
                    if (!this.finished) {
                        startDownload();
                    }
                }
            } catch (Exception e) {
                // Any exception, including a second packet with no stored first one, ends the
                // session with 3000.
                fail(3000);
            }
        }
    }

    private void uploadHistory(boolean extended) {
        // Does nothing unless the device is type "4" with isNotificationsOn, so the write's second
        // argument is always false here.
        if (this.device.getPrice().equals("4") && App.getInstance().isNotificationsOn()) {
            if (this.stageTimeout != null) {
                this.stageTimeout.start();
            }
            // Stage is set before the write so the reply is parsed as history.
            this.stage = 1;
            byte[] command = LockCommands.readHistoryByMode(extended, this.sessionKey, 1);
            this.log += LockCommands.lastCommandLog;
            this.link.write(command, !this.device.getPrice().equals("4"));
            reportProgress("Uploading History..");
        }
    }

    private void readVersion() {
        if (this.stageTimeout != null) {
            this.stageTimeout.start();
        }
        // Set before the write so the reply is parsed as versions.
        this.stage = 2;
        byte[] versionCommand = LockCommands.getVersionCommand(this.sessionKey, 1);
        this.log += LockCommands.lastCommandLog;
        this.link.write(versionCommand, !this.device.getPrice().equals("4"));
        reportProgress("Reading Version..");
    }

    /**
     * A null decrypt result fails with 1002; a result of 8 bytes or fewer leaves sessionKey
     * unfilled and does not fail.
     */
    private void loadKey() {
        this.sessionKey = new byte[4];
        byte[] decryptKey = AppUtils.aesEcbDecrypt(this.device.getUserKey());
        if (decryptKey == null) {
            this.log += "Decrypt user key returns null";
            fail(1002);
        } else if (decryptKey.length > 8) {
            // Bytes 4..7 of the decrypted user key form the session key.
            this.sessionKey[0] = decryptKey[4];
            this.sessionKey[1] = decryptKey[5];
            this.sessionKey[2] = decryptKey[6];
            this.sessionKey[3] = decryptKey[7];
        }
    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
        View dialogView = ((LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_firmware_update, null);
        builder.setView(dialogView);
        Button updateButton = dialogView.findViewById(R.id.button_update);
        Button skipButton = dialogView.findViewById(R.id.button_skip);
        TextView currentSoftwareText = dialogView.findViewById(R.id.text_current_software);
        TextView currentHardwareText = dialogView.findViewById(R.id.text_current_hardware);
        TextView currentProtocolText = dialogView.findViewById(R.id.text_current_protocol);
        TextView newSoftwareText = dialogView.findViewById(R.id.text_new_software);
        TextView newHardwareText = dialogView.findViewById(R.id.text_new_hardware);
        TextView newProtocolText = dialogView.findViewById(R.id.text_new_protocol);
        // The dialog shows the current versions beside the offered ones, read through the getters.
        currentSoftwareText.setText(getSoftwareVersion());
        currentHardwareText.setText(getHardwareVersion());
        currentProtocolText.setText(getProtocolVersion());
        newHardwareText.setText(getNewHardware());
        newSoftwareText.setText(getNewSoftware());
        newProtocolText.setText(getNewProtocol());
        updateButton.setOnClickListener(view -> onUpdateClicked(view));
        skipButton.setOnClickListener(view -> onSkipClicked(view));
        this.dialog = builder.create();
        // Not cancelable, so only the update or skip button closes the dialog, and each dismisses
        // it first.
        this.dialog.setCancelable(false);
        this.dialog.show();
    }

    /**
     * Sends an add_history record built from device and reply fields, formatting getLastLockTime
     * for the server. A result containing "success" leads to the extended history read. An
     * unparsable time, any other result or a request failure ends with 3001. Without
     * isServerReachable the upload is skipped and the versions are read.
     */
    private void uploadHistoryEntry() {
        String lockTime;
        // With auto start off nothing is sent and the session goes on to read the versions.
        if (App.getInstance().isServerReachable()) {
            try {
                lockTime = AppUtils.createServerDateFormat().format(this.lockResponse.getLastLockTime());
            } catch (ParseException e) {
                this.log += "Invalid Lock Date/Time in history. ";
                fail(3001);
                return;
            }
            new ServerRequestTask(new ServerRequestTask.ResultCallback() {
                @Override
                public void onSuccess(String result) {
                    if (!AppUtils.isBlankOrEmptyList(result) && result.contains("success")) {
                        DfuController.this.uploadHistory(true);
                    } else {
                        DfuController.this.fail(3001);
                    }
                }

                @Override
                public void onFailure() {
                    DfuController.this.fail(3001);
                }
            }).execute(new String[]{"add_history", this.device.getTitle(), this.lockResponse.getCardId(), lockTime, this.lockResponse.getStatusText(), this.lockResponse.getLatitude(), this.lockResponse.getLongitude(), "", "", this.device.getThumbUrl(), "", this.device.getStartDate(), this.device.getEndDate(), this.device.getDeadline(), this.device.getIsbn(), this.device.getCurrency(), "", this.device.getRegion(), "", this.device.getRemark() == null ? "" : this.device.getRemark(), this.lockResponse.getStatusCode(), "", "", "", "", "", "", "1", "0", ""});
        } else {
            readVersion();
        }
    }
}
