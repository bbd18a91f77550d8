/*
 * Lets the signed-in user change their password. A button press checks server reachability, then
 * validates the three fields in a fixed order and stops at the first problem. The old password is
 * run through md5Hex and compared with the locally stored, encrypted value before any request is
 * sent. Only if they match does a ServerRequestTask send update_password. On success the stored
 * value is replaced, and a dialog sends the user back to the splash screen in a fresh task.
 */
package com.belderen.wmsenshub_enterprise.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.services.AppUtils;
import com.belderen.wmsenshub_enterprise.services.ServerRequestTask;

import java.util.regex.Pattern;

public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText oldPassword, newPassword1, newPassword2;
    private ProgressBar progressBar;
    private LinearLayout form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Change Password");
        }

        progressBar = findViewById(R.id.setting_progressbar);
        form = findViewById(R.id.setting_form);

        oldPassword = findViewById(R.id.old_pwd);
        newPassword1 = findViewById(R.id.new_pwd1);
        newPassword2 = findViewById(R.id.new_pwd2);
        findViewById(R.id.setting_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_btn:
                // Reachability is checked first; when offline, only the no-network alert appears
                // and no validation runs.
                if (App.getInstance().isServerReachable()){
                    attemptPasswordChange();
                    AppUtils.hideKeyboard(this);
                } else {
                    AppUtils.showAlertDialog(this, getString(R.string.nonetworktitle), false, false);
                }
                break;
        }
    }

    private void attemptPasswordChange() {
        // Clears errors from the previous attempt so that only the field failing this time is
        // marked.
        oldPassword.setError(null);
        newPassword1.setError(null);
        newPassword2.setError(null);
        
        boolean cont = true;
        View focusView = null;
        
        // Checks run in order and stop at the first failure: each field must be non-empty, then
        // the first new entry must be strong enough, then both new entries must match. Every
        // failing branch sets focusView, so it is non-null whenever cont is false.
        if (TextUtils.isEmpty(oldPassword.getText().toString())) {
            oldPassword.setError(getResources().getString(R.string.error_field_required));
            focusView = oldPassword;
            cont = false;
        } else if (TextUtils.isEmpty(newPassword1.getText().toString())) {
            newPassword1.setError(getResources().getString(R.string.error_field_required));
            focusView = newPassword1;
            cont = false;
        } else if (TextUtils.isEmpty(newPassword2.getText().toString())) {
            newPassword2.setError(getResources().getString(R.string.error_field_required));
            focusView = newPassword2;
            cont = false;
        } else if (!isValidPassword(newPassword1.getText().toString())){
            newPassword1.setError(getString(R.string.error_invalid_password));
            focusView = newPassword1;
            cont = false;
        } else if (!newPassword1.getText().toString().equals(newPassword2.getText().toString())){
            newPassword2.setError(getString(R.string.error_mismatch_password));
            focusView = newPassword2;
            cont = false;
        }
        
        if (!cont)
            focusView.requestFocus();

        else {
            AppUtils.toggleProgressWithLayout(this, true, progressBar, form);
    
            // The preference key is itself passed through aesGcmEncrypt, so contains and getString
            // only find the entry if that call returns the same text for the same input each time.
            SharedPreferences appPrefs = App.getInstance().getAppPrefs();
            String savedPasswordValue = "";

            if (appPrefs.contains(AppUtils.aesGcmEncrypt("password"))) {
                savedPasswordValue = AppUtils.aesGcmDecrypt(appPrefs.getString(AppUtils.aesGcmEncrypt("password"), ""));
            }

            String oldpwd = AppUtils.md5Hex(oldPassword.getText().toString());

            // A mismatch is caught locally and no request is sent. The form is restored before the
            // alert so the user can try again.
            if (!savedPasswordValue.equals(oldpwd)) {
                AppUtils.toggleProgressWithLayout(this, false, progressBar, form);
                AppUtils.showAlertDialog(this, "Invalid Password", false, false);
            }
            else {
                // onFailure posts its view changes to the main thread through runOnUiThread.
                new ServerRequestTask(new ServerRequestTask.ResultCallback() {
                    @Override
                    public void onFailure() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.toggleProgressWithLayout(ChangePasswordActivity.this, false, progressBar, form);
                                AppUtils.showErrorSnackbar(ChangePasswordActivity.this);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(String result) {
                        AppUtils.toggleProgressWithLayout(ChangePasswordActivity.this, false, progressBar, form);
                        // Only a reply equal to "success", ignoring case, counts as done; a blank
                        // reply or any other text is logged and reported as an error.
                        if (AppUtils.isBlankOrEmptyList(result) || !result.equalsIgnoreCase("success")) {
                            Log.e("SettingsActivity", result);
                            AppUtils.showAlertDialog(ChangePasswordActivity.this, "Error Resetting Password", false, false);
                        } else {
                            // Stores the new password in the same form the old-password check
                            // reads, md5Hex then aesGcmEncrypt under the encrypted key, so the
                            // next local check matches.
                            App.getInstance().getAppPrefs().edit().putString(AppUtils.aesGcmEncrypt("password"),
                                    AppUtils.aesGcmEncrypt(AppUtils.md5Hex(newPassword1.getText().toString()))).apply();
                            showSuccessDialog("Password Successfully Reset.\nPlease login again");
                        }
                    }
                }).execute("update_password", App.getInstance().getCurrentUserId(), AppUtils.md5Hex(newPassword1.getText().toString()),
                        AppUtils.sha256Hex(oldpwd + App.getInstance().getCurrentUserId()));
            }
        }
    }

    /**
     * Requires at least 8 characters and at least one each of: a character other than a letter,
     * digit or space; an upper-case letter; a lower-case letter; and a digit. A space does not
     * count as special. Example: Abcdefg1 fails for lack of a special character, while Abcdef1!
     * passes.
     */
    public static  boolean isValidPassword(String str)
    {
        Pattern special= Pattern.compile ("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE );
        Pattern upperCase= Pattern.compile ("[A-Z]" );
        Pattern lowerCase= Pattern.compile ("[a-z]" );
        Pattern digit= Pattern.compile ("[0-9]" );
        if (str.length()<8)
        {
            return false;
        }
        if (!special. matcher (str).find())
        {
            return false;
        }
        if (!upperCase. matcher (str).find())
        {
            return false;
        }
        if (!lowerCase. matcher (str).find())
        {
            return false;
        }
        return digit. matcher (str).find();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * The skip button is hidden, so OK is the only button, and it restarts the app at
     * SplashActivity.
     */
    private void showSuccessDialog(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_alert_box);

        TextView text = dialog.findViewById(R.id.text_message);
        text.setText(message);

        Button okButton = dialog.findViewById(R.id.button_ok);
        Button skipButton = dialog.findViewById(R.id.button_skip);
        skipButton.setVisibility(View.GONE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(ChangePasswordActivity.this, SplashActivity.class);
                // CLEAR_TASK together with NEW_TASK removes every activity in the task, this one
                // included, before SplashActivity starts.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        dialog.show();
    }
}
