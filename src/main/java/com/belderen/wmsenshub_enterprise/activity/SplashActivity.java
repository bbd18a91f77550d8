/*
 * Launch gate that decides whether the user may reach the login screen. onCreate notes a
 * session-timeout flag from the launch intent, builds the runtime permission list, and stops on
 * devices lacking Bluetooth LE or a camera. If every permission is already held and mock location
 * is off, it moves straight on to LoginActivity. Otherwise it requests the whole set under request
 * code 153, and onRequestPermissionsResult either proceeds or shows a snackbar whose OK action
 * requests the same set again. The permissions field carries that set from onCreate to the retry
 * actions.
 */
package com.belderen.wmsenshub_enterprise.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.services.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SplashActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate and read by the OK retry actions, so a repeat request asks for exactly
     * the set first built, including the Bluetooth entries on Android 12 and later.
     */
    private String[] permissions;

    private void showDeviceNotSupported() {
        // The indefinite snackbar stays until EXIT is tapped, which only finishes this activity;
        // nothing else continues the launch flow from here.
        Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),
                "Your Device Does Not Support BLE / \nDoes Not Have Camera Features", Snackbar.LENGTH_INDEFINITE)
                .setAction("EXIT", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                })
                .show();
    }

    private boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Finishing after starting login removes the splash from the back stack, so Back from login
     * does not land here again.
     */
    private void proceedToLogin() {
        App.getInstance().setWifiEnabled(true);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The extra defaults to false when absent, so a normal launch leaves the session-expired
        // flag as it was.
        if (getIntent() != null && getIntent().getBooleanExtra("ON_SESSION_TIMEOUT", false)) {
            App.getInstance().setSessionExpired(true);
        }
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionList.add(Manifest.permission.CAMERA);
        permissionList.add(Manifest.permission.RECORD_AUDIO);
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from Android 12 (S),
        // so they are added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Stored before the feature check, so the field is filled even on the unsupported-device
        // path.
        permissions = permissionList.toArray(new String[0]);
        // Missing either feature ends onCreate here, before any permission check or prompt.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            showDeviceNotSupported();
            return;
        }
        boolean granted = true;
        // The scan stops at the first permission not held; for example, with CAMERA denied the
        // later entries are never checked, and the whole array is requested below.
        Iterator<String> iter = permissionList.iterator();
        while (true) {
            if (!iter.hasNext()) {
                break;
            } else if (!isPermissionGranted(iter.next())) {
                granted = false;
                break;
            }
        }
        if (granted) {
            // With every permission held, mock location still blocks progress; this red snackbar
            // has no action, so the user stays on this screen.
            if (AppUtils.isMockLocationEnabled(this)) {
                Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),
                        R.string.error_mock_location, Snackbar.LENGTH_INDEFINITE)
                        .setTextColor(getResources().getColor(R.color.red))
                        .show();
                return;
            }
            proceedToLogin();
            return;
        }
        // Code 153 links this request to the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions, 153);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array is ignored, leaving the screen without any message.
        if (requestCode == 153 && grantResults.length > 0) {
            boolean allGranted = true;
            // A single denial is enough to make allGranted false; the loop keeps running but
            // cannot set it back to true.
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
            Snackbar snackbar;
            // The same mock-location rule as in onCreate applies after a grant.
            if (allGranted) {
                if (!AppUtils.isMockLocationEnabled(this)) {
                    proceedToLogin();
                    return;
                }
                snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),
                        R.string.error_mock_location, Snackbar.LENGTH_INDEFINITE)
                        .setTextColor(getResources().getColor(R.color.red));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),
                        R.string.permission_location_rationale, Snackbar.LENGTH_INDEFINITE)
                        .setTextColor(getResources().getColor(R.color.red));
                snackbar = snackbar.setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(SplashActivity.this, SplashActivity.this.permissions, 153);
                    }
                });
            } else {
                snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),
                        R.string.permission_location_rationale, Snackbar.LENGTH_INDEFINITE)
                        .setTextColor(getColor(R.color.red));
                snackbar = snackbar.setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(SplashActivity.this, SplashActivity.this.permissions, 153);
                    }
                });
            }
            snackbar.show();
        }
    }
}
