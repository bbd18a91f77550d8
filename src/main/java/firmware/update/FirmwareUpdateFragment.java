package firmware.update;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.model.DetailInfo;

import com.belderen.wmsenshub_enterprise.R;

/**
 * Shows firmware update progress for one device.
 */
public class FirmwareUpdateFragment extends DialogFragment {
    public static final String TAG;
    private DetailInfo device;
    private ProgressBar progressBar;
    TextView statusText;

    public FirmwareUpdateFragment() {
    }

    /**
     * The no-argument constructor leaves the device null, so it must be set another way before
     * use.
     */
    public FirmwareUpdateFragment(DetailInfo deviceInfo) {
        this.device = deviceInfo;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_dfu, viewGroup, false);
        this.progressBar = (ProgressBar) inflate.findViewById(R.id.progress_firmware_update);
        this.statusText = (TextView) inflate.findViewById(R.id.text_progress_firmware);
        // The return value is not kept.
        FirmwareUpdater.getInstance();
        return inflate;
    }

    static {
        // The tag comes from the base class, not from this fragment.
        TAG = DialogFragment.class.getSimpleName();
    }
}
