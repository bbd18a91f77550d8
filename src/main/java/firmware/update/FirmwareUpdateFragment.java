/*
 * Dialog that runs one device's firmware session and shows its progress. onCreateView inflates the
 * layout, keeps the progress bar and status text, and starts a DfuController. That session's
 * listener writes status strings and error codes into the text and dismisses the dialog when the
 * session is done or skipped. Between onResume and onPause it also receives the DFU service's
 * progress for the address returned by the device's getPublisher, so the bar and text follow the
 * firmware upload itself.
 */
package firmware.update;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.model.DetailInfo;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import com.belderen.wmsenshub_enterprise.R;

public class FirmwareUpdateFragment extends DialogFragment {
    public static final String TAG;
    private DetailInfo device;
    private ProgressBar progressBar;
    TextView statusText;

    public FirmwareUpdateFragment() {
    }

    /**
     * The device gives the session its data and the address whose DFU progress is followed.
     */
    public FirmwareUpdateFragment(DetailInfo deviceInfo) {
        this.device = deviceInfo;
    }

    /**
     * Follows the DFU service's progress broadcasts for this device while the dialog is shown.
     */
    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            statusText.setText("Connecting..");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            progressBar.setProgress(percent);
            statusText.setText("Updating Firmware.. " + percent + "%");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // Completion forces the bar to 100 regardless of the last reported percent.
            progressBar.setProgress(100);
            statusText.setText("Firmware Updated");
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            statusText.setText("Firmware Update Aborted");
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            statusText.setText("Firmware Update Failed: " + message);
        }
    };

    /**
     * The session's steps and errors are shown here; its end, done or skipped, closes the dialog.
     */
    private final DfuController.Listener sessionListener = new DfuController.Listener() {
        @Override
        public void onStatus(String status) {
            statusText.setText(status);
        }

        @Override
        public void onError(int code) {
            // Only the numeric code is shown, and the dialog stays open after a failure.
            statusText.setText("Firmware Update Failed: " + code);
        }

        @Override
        public void onDone() {
            // dismissAllowingStateLoss closes the dialog even when the fragment's state has
            // already been saved.
            dismissAllowingStateLoss();
        }

        @Override
        public void onSkipped() {
            dismissAllowingStateLoss();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Listens only while resumed; onPause removes the same listener.
        DfuServiceListenerHelper.registerProgressListener(requireContext(), progressListener, device.getPublisher());
    }

    @Override
    public void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(requireContext(), progressListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dfu, container, false);
        this.progressBar = view.findViewById(R.id.progress_firmware_update);
        // statusText is assigned before the session is created, since a key failure in its
        // constructor already reports an error to it.
        this.statusText = view.findViewById(R.id.text_progress_firmware);
        FirmwareUpdater.getInstance();
        // The device's update session: connect, read its versions, fetch the firmware and offer it.
        new DfuController(requireContext(), sessionListener, device).start();
        return view;
    }

    static {
        // TAG takes DialogFragment's simple name, not this class's.
        TAG = DialogFragment.class.getSimpleName();
    }
}
