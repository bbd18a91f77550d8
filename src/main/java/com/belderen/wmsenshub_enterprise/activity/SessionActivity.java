package com.belderen.wmsenshub_enterprise.activity;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.belderen.wmsenshub_enterprise.App;

/**
 * Base of the screens that need a signed-in user. Each touch or key press, and each return to the
 * screen, starts App's 15-minute session timer again, so the session ends only after 15 minutes
 * without use. A screen that comes back without the user's details (App.checkConfigured(), for
 * example after the process was restarted) sends the user to the login screen, which then reports
 * the invalid parameters.
 */
public class SessionActivity extends AppCompatActivity {

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        App.getInstance().restartSessionTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().setCurrentActivity(this);
        if (!App.getInstance().checkConfigured()) {
            startActivity(new Intent(this, LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            return;
        }
        App.getInstance().restartSessionTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().setCurrentActivity(null);
    }
}
