package com.belderen.wmsenshub_enterprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.services.AppUtils;
import com.belderen.wmsenshub_enterprise.services.ServerRequestTask;

/**
 * Activity that facilitates QR code-based access requests.
 * Users can scan QR codes, obtain security codes, and submit requests for site access.
 */
public class RequestQRCodeActivity extends SessionActivity implements View.OnClickListener {

    private TextView qrValueView;
    private TextView securityCodeView;
    private ProgressBar progressBar;
    private LinearLayout formLayout;

    /**
     * Called when an activity you launched exits, giving you the request code that you started it with.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult().
     * @param resultCode  The integer result code returned by the child activity.
     * @param data       An Intent object containing the result data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check if the result is from QR code scanning
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // A NullPointerException while reading the result is ignored, so the QR field
                    // stays empty after the scan button cleared it.
                    try {
                        // Extract QR value from the returned data
                        if (data.getExtras() != null) {
                            String qrValue = data.getExtras().getString("qr_value");
                            qrValueView.setText(qrValue); // Display the QR value in the text view
                        }
                    } catch (NullPointerException ignored) {
                        // Handle the case where QR value is not available
                    }
                }
            }
        }
    }

    /**
     * Handles click events for various buttons in this activity.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.button_scan_qr:
                // The field is cleared first, so if the scan is cancelled it stays empty and the
                // other buttons will ask for a new scan.
                qrValueView.setText(""); // Clear previous QR value
                // Start QR scanner activity for a result
                startActivityForResult(new Intent(RequestQRCodeActivity.this, QRCameraActivity.class)
                        .putExtra("CAMERA_TYPE", "back"), 1);
                break;
            case R.id.button_get_code:
                // The QR value must come from a scan, since the get-code and request buttons both
                // read this field and stop when it is empty.
                if (TextUtils.isEmpty(qrValueView.getText())) {
                    // Display error message if QR code is not scanned
                    AppUtils.showAlertDialog(RequestQRCodeActivity.this, "Please Scan QR Code to get Security Code", false, false);
                } else {
                    String qrValue = qrValueView.getText().toString();
                    AppUtils.toggleProgressWithLayout(RequestQRCodeActivity.this, true, progressBar, formLayout); // Show progress indicator

                    // Execute a server request to get a security code
                    new ServerRequestTask(new ServerRequestTask.ResultCallback() {
                        @Override
                        public void onFailure() {
                            // Handle error scenario
                            AppUtils.toggleProgressWithLayout(RequestQRCodeActivity.this, false, progressBar, formLayout);
                            AppUtils.showAlertDialog(RequestQRCodeActivity.this, getString(R.string.error_http), false, false);
                        }

                        @Override
                        public void onSuccess(String response) {
                            AppUtils.toggleProgressWithLayout(RequestQRCodeActivity.this, false, progressBar, formLayout); // Hide progress indicator

                            // Check server response for success
                            if (!response.equals("success")) {
                                Log.e("RequestQR", response); // Log error response
                                AppUtils.showAlertDialog(RequestQRCodeActivity.this, "Failed to get security code.", false, false);
                            }
                        }
                    }).execute("telkomsel_permit1", qrValue);
                }
                break;
            case R.id.button_request:
                if (TextUtils.isEmpty(qrValueView.getText())) {
                    // Set error message for empty QR value
                    qrValueView.setError(getString(R.string.error_field_required));
                    qrValueView.requestFocus();
                } else if (TextUtils.isEmpty(securityCodeView.getText())) {
                    // Set error message for empty security code
                    securityCodeView.setError(getString(R.string.error_field_required));
                    securityCodeView.requestFocus();
                } else {
                    String qrValue = qrValueView.getText().toString();
                    String code = securityCodeView.getText().toString();
                    AppUtils.toggleProgressWithLayout(RequestQRCodeActivity.this, true, progressBar, formLayout); // Show progress indicator

                    // Execute a server request to submit the access request
                    new ServerRequestTask(new ServerRequestTask.ResultCallback() {
                        @Override
                        public void onFailure() {
                            // Handle error scenario
                            AppUtils.toggleProgressWithLayout(RequestQRCodeActivity.this, false, progressBar, formLayout);
                            AppUtils.showAlertDialog(RequestQRCodeActivity.this, "Error getting information from server. Try Again", false, false);
                        }

                        @Override
                        public void onSuccess(String response) {
                            Log.e("RequestQR", response); // Log response for debugging
                            AppUtils.toggleProgressWithLayout(RequestQRCodeActivity.this, false, progressBar, formLayout); // Hide progress indicator
                            // This step accepts any body that contains "success", which is looser
                            // than the exact match used for the security code.
                            if (response.contains("success")) {
                                // Both outcomes pass the same flags to showAlertDialog; only the text
                                // differs between approved and denied.
                                AppUtils.showAlertDialog(RequestQRCodeActivity.this, "Request Approved", true, false);
                            } else {
                                AppUtils.showAlertDialog(RequestQRCodeActivity.this, "Request Denied", true, false);
                            }
                        }
                    }).execute("telkomsel_permit2", qrValue, code);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_qr_code);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Configure the action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Request Access");
        }

        // Show the no-network message when the check fails
        if (!App.getInstance().isServerReachable()) {
            AppUtils.showAlertDialog(RequestQRCodeActivity.this, getString(R.string.nonetworktitle), true, true);
        }

        // Initialize UI components
        Button buttonScanQR = findViewById(R.id.button_scan_qr);
        buttonScanQR.setOnClickListener(this);

        qrValueView = findViewById(R.id.text_qr_code);

        Button buttonGetCode = findViewById(R.id.button_get_code);
        buttonGetCode.setOnClickListener(this);

        Button buttonRequest = findViewById(R.id.button_request);
        buttonRequest.setOnClickListener(this);

        progressBar = findViewById(R.id.request_qr_progress);
        formLayout = findViewById(R.id.request_qr_form);

        securityCodeView = findViewById(R.id.text_security_code);
    }

    /**
     * Callback when an item in the options menu is selected.
     *
     * @param item The selected menu item.
     * @return true if the event was handled; false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish(); // Finish the activity when the home button is pressed
        }
        // The superclass still runs after finish, so any home handling it has also takes place.
        return super.onOptionsItemSelected(item);
    }
}
