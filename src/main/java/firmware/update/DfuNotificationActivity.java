package firmware.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the DFU progress notification. The update runs in DfuService, so this only brings
 * the app to the front: it starts the app's launch screen when no other screen of the app is
 * open, then closes.
 */
public class DfuNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isTaskRoot()) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
            }
        }
        finish();
    }
}
