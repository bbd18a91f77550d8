package firmware.update;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import app.model.DetailInfo;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.FirmwareUpload.DfuService;
import com.belderen.wmsenshub_enterprise.services.ServerRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Fetches the firmware for a lock and installs it over BLE with the Nordic DFU service.
 * download asks the server ("fetch_firmware", p1 = lock id) for the lock's firmware:
 * {"status":"success","hardware_version":..,"software_version":..,"protocol_version":..,"file":..}
 * where file is the package URL, absolute or relative to the server address. The zip is saved in
 * the cache folder, then onResult reports the new versions. startUpdate sends that zip to the
 * lock; progress goes to onStatus, the end to onDone or onError.
 */
public class FirmwareUpdater {

    /**
     * The firmware could not be fetched or saved.
     */
    private static final int ERROR_DOWNLOAD = 3003;
    /**
     * The DFU service failed or was aborted.
     */
    private static final int ERROR_UPDATE = 3004;

    private static FirmwareUpdater instance;

    private UpdateCallback callback;
    private String deviceAddress;
    private String deviceName;
    private File firmwareFile;

    public interface UpdateCallback {
        void onResult(String status, String newHardware, String newSoftware, String newProtocol);

        void onStatus(String status);

        void onError(int code);

        void onDone();
    }

    public static synchronized FirmwareUpdater getInstance() {
        if (instance == null)
            instance = new FirmwareUpdater();
        return instance;
    }

    public void download(final UpdateCallback callback, DetailInfo device) {
        this.callback = callback;
        this.deviceAddress = device.getPublisher();
        this.deviceName = device.getSubtitle();
        this.firmwareFile = null;

        new ServerRequestTask(new ServerRequestTask.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                final String status;
                final String hardware;
                final String software;
                final String protocol;
                final String file;
                try {
                    JSONObject reply = new JSONObject(result);
                    status = reply.optString("status");
                    if (!status.equalsIgnoreCase("success")) {
                        callback.onResult(status, null, null, null);
                        return;
                    }
                    hardware = reply.getString("hardware_version");
                    software = reply.getString("software_version");
                    protocol = reply.getString("protocol_version");
                    file = reply.getString("file");
                } catch (JSONException e) {
                    callback.onError(ERROR_DOWNLOAD);
                    return;
                }

                new DownloadTask(new DownloadTask.Callback() {
                    @Override
                    public void onSaved(File saved) {
                        if (saved == null) {
                            callback.onError(ERROR_DOWNLOAD);
                            return;
                        }
                        firmwareFile = saved;
                        callback.onResult(status, hardware, software, protocol);
                    }
                }).execute(toUrl(file), new File(App.getInstance().getCacheDir(), "firmware.zip").getPath());
            }

            @Override
            public void onFailure() {
                callback.onError(ERROR_DOWNLOAD);
            }
        }).execute("fetch_firmware", device.getTitle());
    }

    /**
     * Starts the DFU service with the zip fetched by the last download.
     */
    public void startUpdate(Context context) {
        if (firmwareFile == null || !firmwareFile.exists()) {
            if (callback != null)
                callback.onError(ERROR_DOWNLOAD);
            return;
        }

        final Context appContext = context.getApplicationContext();
        final UpdateCallback updateCallback = callback;
        // The helper keeps one listener per device address, which the progress screen of that
        // device takes; the session follows its one update as the global listener.
        DfuServiceListenerHelper.registerProgressListener(appContext, new DfuProgressListenerAdapter() {
            @Override
            public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
                updateCallback.onStatus("Updating Firmware.. " + percent + "%");
            }

            @Override
            public void onDfuCompleted(String deviceAddress) {
                DfuServiceListenerHelper.unregisterProgressListener(appContext, this);
                updateCallback.onDone();
            }

            @Override
            public void onDfuAborted(String deviceAddress) {
                DfuServiceListenerHelper.unregisterProgressListener(appContext, this);
                updateCallback.onError(ERROR_UPDATE);
            }

            @Override
            public void onError(String deviceAddress, int error, int errorType, String message) {
                DfuServiceListenerHelper.unregisterProgressListener(appContext, this);
                updateCallback.onError(ERROR_UPDATE);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            DfuServiceInitiator.createDfuNotificationChannel(appContext);

        new DfuServiceInitiator(deviceAddress)
                .setDeviceName(deviceName)
                .setKeepBond(false)
                .setZip(firmwareFile.getPath())
                .start(appContext, DfuService.class);
    }

    /**
     * A path without a scheme is taken relative to the server address.
     */
    private static String toUrl(String file) {
        if (file.startsWith("http://") || file.startsWith("https://"))
            return file;
        String server = App.getInstance().getServerUrl();
        return server + (server.endsWith("/") || file.startsWith("/") ? "" : "/") + file;
    }

    /**
     * Saves params[0] (a URL) to the file params[1]; the callback gets the file, or null on any
     * failure.
     */
    private static class DownloadTask extends AsyncTask<String, Void, File> {

        interface Callback {
            void onSaved(File file);
        }

        private final Callback callback;

        DownloadTask(Callback callback) {
            this.callback = callback;
        }

        @Override
        protected File doInBackground(String... params) {
            HttpURLConnection connection = null;
            File target = new File(params[1]);
            try {
                connection = (HttpURLConnection) new URL(params[0]).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1)
                        out.write(buffer, 0, read);
                }
                return target.length() > 0 ? target : null;
            } catch (IOException | RuntimeException e) {
                return null;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(File file) {
            callback.onSaved(file);
        }
    }
}
