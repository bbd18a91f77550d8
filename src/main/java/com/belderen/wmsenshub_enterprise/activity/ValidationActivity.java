/*
 * Validation-code screen reached inside a session. When Validate is tapped, the typed code is
 * joined with the current user ID and hashed with SHA-256, and the first 32 characters of the hex
 * result are compared with the code from the launch intent. A match opens MainActivity in a fresh
 * task; a mismatch shows an alert; an empty field shows an inline error.
 */
package com.belderen.wmsenshub_enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;


import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.services.AppUtils;

public class ValidationActivity extends SessionActivity implements View.OnClickListener {
    /**
     * Countdown length in milliseconds (5 s) for the timer built in onCreate.
     */
    private final int timeoutMillis = 5000;
    private TextView codeInput;
    /**
     * Stays null when the launch intent lacks the extra, and equals(null) is false, so every
     * non-empty entry then gets the invalid-code alert.
     */
    private String expectedCode;
    private Button validateButton;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_validate){
            if (TextUtils.isEmpty(codeInput.getText())) {
                codeInput.setError(getString(R.string.error_field_required));
                codeInput.requestFocus();
            } else if (AppUtils.sha256Hex(this.codeInput.getText().toString() + App.getInstance().getCurrentUserId()).substring(0, 32).equals(this.expectedCode)) {
                // Clearing the task means Back from MainActivity cannot return to this screen or
                // anything before it.
                startActivity(new Intent(this, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            } else {
                AppUtils.showAlertDialog(this, "Invalid Validation Code", false, false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Validate");
        }
        // Ticks every second do nothing; only completion matters, and it calls the app-wide
        // session-timeout handler.
        new CountDownTimer(timeoutMillis, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                App.getInstance().onSessionTimeout();
            }
        };
        this.codeInput = findViewById(R.id.text_validation_code);
        this.validateButton = findViewById(R.id.button_validate);
        this.validateButton.setOnClickListener(this);
        // The extra is read only when present; if the key exists with a null value, the "" default
        // applies.
        if (getIntent().hasExtra("com.belderen.wmsensehub_enterprise.validation_code")) {
            this.expectedCode = getIntent().getExtras().getString("com.belderen.wmsensehub_enterprise.validation_code", "");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this screen; the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
