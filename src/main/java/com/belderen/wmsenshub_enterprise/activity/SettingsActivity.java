/*
 * Shows the signed-in user's name, the live state of notifications, Bluetooth, location and camera
 * permission, and a measured server round-trip time, and sends taps to system settings, permission
 * prompts or help screens. onResume rebinds every view and calls updateStatusIcons, which reads
 * the current permission, notification and adapter state into three boolean fields and recolours
 * the icons, then starts measureConnectionTime. onClick reads those booleans, so its decisions
 * rest on the values taken at the last resume. Coming back to the screen from a permission prompt
 * or the system settings page resumes the activity again and brings the icons up to date.
 */
package com.belderen.wmsenshub_enterprise.activity;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.services.AppUtils;

import java.util.List;

import app.comms.ConnectionCheckTask;
import dialog.MapInfoDialog;

/**
 * One click listener serves every tappable view, and onClick dispatches on the view id.
 */
public class SettingsActivity extends SessionActivity implements View.OnClickListener {

    TextView userNameText;
    Switch notificationSwitch;
    /**
     * setStatusIcon redraws these icons: a tick tinted lock_color when the feature is on, an info
     * icon tinted red when it is off.
     */
    ImageView locationIcon, bluetoothIcon, cameraIcon;
    ImageView contactUsIcon, howToUseIcon, termsIcon, faqIcon, mapInfoIcon;
    TextView connectionTimeText;
    TextView contactUsText, howToUseText, termsText, faqText;
    Button changePasswordButton;

    private ProgressBar connectionProgress;
    /**
     * These flags are cached by updateStatusIcons, and onClick uses them to decide whether a tap
     * asks for anything.
     */
    private boolean hasLocationPermission;
    private boolean hasCameraPermission;
    /**
     * When the device has no adapter, this flag is left untouched and so keeps its default false.
     */
    private boolean bluetoothEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are bound in onResume and not here, so each return to the screen re-reads the user
        // name and refreshes the status icons and the connection time.
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Settings");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        bindViews();
    }

    private void bindViews() {
        userNameText = findViewById(R.id.text_user_name);
        // If the prefs are unavailable, uname stays empty, and any name that decrypts to empty
        // hides the name view instead of showing blank text.
        String uname = "";
        // both the preference key and the stored user name are kept encoded
        if(App.getInstance().getAppPrefs() != null)
            uname = App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("uname"), "");
        final String userName = AppUtils.aesGcmDecrypt(uname);
        if(!TextUtils.isEmpty(userName)) {
            userNameText.setText(userName);
        } else {
            userNameText.setVisibility(View.GONE);
        }

        connectionTimeText = findViewById(R.id.text_connection_time);
        connectionTimeText.setOnClickListener(this);

        contactUsText = findViewById(R.id.text_contact_us);
        contactUsText.setOnClickListener(this);

        howToUseText = findViewById(R.id.text_how_to_use);
        howToUseText.setOnClickListener(this);

        termsText = findViewById(R.id.text_terms);
        termsText.setOnClickListener(this);

        faqText = findViewById(R.id.text_faq);
        faqText.setOnClickListener(this);

        connectionProgress = findViewById(R.id.progress_connection);

        changePasswordButton = findViewById(R.id.button_change_password);
        changePasswordButton.setOnClickListener(this);

        notificationSwitch = findViewById(R.id.switch_notification);
        notificationSwitch.setOnClickListener(this);

        locationIcon = findViewById(R.id.image_location);
        locationIcon.setOnClickListener(this);
        bluetoothIcon = findViewById(R.id.image_bluetooth);
        bluetoothIcon.setOnClickListener(this);
        cameraIcon = findViewById(R.id.image_camera);
        cameraIcon.setOnClickListener(this);

        contactUsIcon = findViewById(R.id.image_contact_us);
        contactUsIcon.setOnClickListener(this);
        howToUseIcon = findViewById(R.id.image_how_to_use);
        howToUseIcon.setOnClickListener(this);
        termsIcon = findViewById(R.id.image_terms);
        termsIcon.setOnClickListener(this);
        faqIcon = findViewById(R.id.image_faq);
        faqIcon.setOnClickListener(this);

        mapInfoIcon = findViewById(R.id.image_map_info);
        mapInfoIcon.setOnClickListener(this);

        updateStatusIcons();
    }

    private void requestPermission(String permission) {
        // The request uses a fixed request code. The grant result shows up when onResume runs
        // updateStatusIcons again.
        final int REQUEST_PERMISSION_CODE = 153;
        ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISSION_CODE);
    }

    private void updateStatusIcons() {
        // The check is on ACCESS_FINE_LOCATION, the same permission that the location icon
        // requests.
        int locationPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int cameraPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // The switch only mirrors the system state. Tapping it opens the app settings page and
        // toggles nothing here.
        notificationSwitch.setChecked(areNotificationsEnabled());

        // With no adapter, the Bluetooth icon shows the off state and the Bluetooth tap does
        // nothing.
        BluetoothAdapter bluetoothAdapter = App.getInstance().getBluetoothAdapter();
        if (bluetoothAdapter != null) {
            bluetoothEnabled = bluetoothAdapter.isEnabled();
            setStatusIcon(bluetoothIcon, bluetoothEnabled);
        } else {
            setStatusIcon(bluetoothIcon, false);
        }

        hasLocationPermission = locationPermissionCheck == PackageManager.PERMISSION_GRANTED;
        setStatusIcon(locationIcon, hasLocationPermission);

        hasCameraPermission = cameraPermissionCheck == PackageManager.PERMISSION_GRANTED;
        setStatusIcon(cameraIcon, hasCameraPermission);

        // Every status refresh also restarts the latency measurement, so each resume shows a fresh
        // time.
        measureConnectionTime();
    }

    /**
     * On API 26 and later, notifications count as enabled only if the app-level switch is on and
     * no channel has importance NONE. For example, three channels with one blocked gives false,
     * and zero channels gives true. Below API 26, only the compat app-wide check is used.
     */
    public boolean areNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (!notificationManager.areNotificationsEnabled()) {
                return false;
            }

            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }

            return true;
        } else {
            return NotificationManagerCompat.from(this).areNotificationsEnabled();
        }
    }

    void setStatusIcon(ImageView iconView, boolean enabled) {
        if (enabled) {
            iconView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_baseline_done_24, null));
            // Context.getColor(int) exists only from API 23 (M), so older versions resolve the
            // colour through ContextCompat.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                iconView.setColorFilter(ContextCompat.getColor(this, R.color.lock_color));
            } else {
                iconView.setColorFilter(getColor(R.color.lock_color));
            }
        } else {
            iconView.setImageDrawable(getDrawable(R.drawable.ic_baseline_info_24));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                iconView.setColorFilter(ContextCompat.getColor(this, R.color.red));
            } else {
                iconView.setColorFilter(getColor(R.color.red));
            }
        }
    }

    /**
     * Opens this app's system details page, where the user can change notifications. NEW_TASK,
     * NO_HISTORY and EXCLUDE_FROM_RECENTS keep that page out of this task's back stack and out of
     * the recents list.
     */
    public void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow closes the screen. Every item is reported as handled, because true is
        // returned whatever the id.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Hides the previous result, shows the spinner, and shows how much wall-clock time passes
     * between this call and the ConnectionCheckTask callback.
     */
    void measureConnectionTime() {
        connectionTimeText.setVisibility(View.GONE);
        connectionProgress.setVisibility(View.VISIBLE);
        final long startTime = System.currentTimeMillis();
        ConnectionCheckTask connectivityTask = new ConnectionCheckTask(new ConnectionCheckTask.ConnectionCallback() {
            @Override
            public void onFinished() {
                long duration = System.currentTimeMillis() - startTime;
                connectionProgress.setVisibility(View.GONE);
                String time = "";
                // Durations over one second show in whole seconds, truncated. For example, 1999 ms
                // becomes "1s", while exactly 1000 ms stays "1000ms".
                if(duration > 1000) time = ((int) duration/1000) + "s";
                else time = duration + "ms";
                connectionTimeText.setText(time);
                connectionTimeText.setVisibility(View.VISIBLE);
            }
        });

        connectivityTask.execute();
    }

    @Override
    public void onClick(View view) {
        // Stays null for the cases that act directly and return early.
        Intent intent = null;
        switch(view.getId()) {
            case R.id.button_change_password:
                intent = new Intent(SettingsActivity.this, ChangePasswordActivity.class);
                break;
            case R.id.switch_notification:
                openAppSettings();
                return;
            case R.id.image_location:
                // The prompt appears only while the permission is not granted. Once it is granted,
                // tapping the icon does nothing.
                if(!hasLocationPermission) {
                    requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                return;
            case R.id.image_bluetooth:
                // Asks the system to turn Bluetooth on only when an adapter exists and it was off
                // at the last refresh.
                if(!bluetoothEnabled && App.getInstance().getBluetoothAdapter() != null) {
                    intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                } else
                    return;
                break;
            case R.id.image_camera:
                if(!hasCameraPermission) {
                    requestPermission(Manifest.permission.CAMERA);
                }
                return;
            case R.id.image_contact_us:
            case R.id.text_contact_us:
                // SENDTO with a mailto URI opens a compose screen addressed to the support
                // mailbox.
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("message/plain");
                intent.setData(Uri.parse("mailto:info@contact.example"));
                break;
            case R.id.image_how_to_use:
            case R.id.text_how_to_use:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.product.example/howtouse.php"));
                break;
            case R.id.image_terms:
            case R.id.text_terms:
                intent = new Intent(SettingsActivity.this, SupportActivity.class);
                // SupportActivity gets the page to show through the tagname extra: "terms" here,
                // "faq" below.
                intent.putExtra("tagname", "terms");
                break;
            case R.id.image_faq:
            case R.id.text_faq:
                intent = new Intent(SettingsActivity.this, SupportActivity.class);
                intent.putExtra("tagname", "faq");
                break;
            case R.id.text_connection_time:
                // Tapping the shown time starts a new, separate measurement.
                measureConnectionTime();
                return;
            case R.id.image_map_info:
                final MapInfoDialog mapInfoDialog = new MapInfoDialog(this);
                mapInfoDialog.show();
                return;
            default:
                break;
        }
        // Cases that handle their own action return early, so only intent-producing cases reach
        // this point. A link that no installed app handles (no mail app) does nothing.
        if(intent != null)
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {}
    }
}
