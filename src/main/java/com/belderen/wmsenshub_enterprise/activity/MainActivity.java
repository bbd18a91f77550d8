/*
 * onCreate wires the toolbar drawer toggle, the navigation listener, the alert list, the greeting
 * and the three home buttons. Each onResume reads the AppUtils busy flag once and passes it to
 * showPanel, which switches between the home panel and the alert views in place. The drawer's Home
 * and Alerts entries call showPanel directly without touching the flag. The other entries build an
 * intent that is started after the switch. The settings entry first checks that the server is
 * reachable, and logout hands the progress bar and form to AppUtils.
 */
package com.belderen.wmsenshub_enterprise.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.accesslocks.AccessActivity;
import com.belderen.wmsenshub_enterprise.services.AppUtils;
import com.belderen.wmsenshub_enterprise.services.SettingsSyncTask;
import com.google.android.material.navigation.NavigationView;

import java.util.List;

import app.adapters.AlertAdapter;
import app.model.Setting;

/**
 * Home screen after login. It greets the user and opens the main screens; the shared drawer
 * reaches every screen. The drawer's "Alerts" entry, here or on another screen, sets the AppUtils
 * busy flag before opening this screen, which then shows the alerts of the last settings sync
 * instead of the home panel and clears the flag.
 */
public class MainActivity extends SessionActivity implements View.OnClickListener {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ProgressBar progressBar;
    private LinearLayout mainForm;
    private LinearLayout homePanel;
    private RecyclerView alertList;
    private TextView noAlertsText;
    private AlertAdapter alertAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        navigationView = findViewById(R.id.nvView);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                handleNavigationItem(menuItem);
                return true;
            }
        });

        progressBar = findViewById(R.id.progress_main);
        mainForm = findViewById(R.id.main_form);
        homePanel = findViewById(R.id.home_panel);
        noAlertsText = findViewById(R.id.text_no_alerts);

        alertList = findViewById(R.id.alert_list);
        alertList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the alerts cached at creation time. showPanel fetches the cache
        // again each time alerts are shown, so alerts synced later still appear.
        alertAdapter = new AlertAdapter(this, SettingsSyncTask.getCachedAlerts());
        alertList.setAdapter(alertAdapter);

        TextView welcomeText = findViewById(R.id.text_welcome);
        String userName = "";
        // The preference key goes through AppUtils.aesGcmEncrypt and the stored value through
        // aesGcmDecrypt. With no prefs or no such key, userName stays empty.
        if (App.getInstance().getAppPrefs() != null && App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("uname"))) {
            userName = AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("uname"), ""));
        }
        // An empty name gives plain "Welcome"; the name "admin" gives "Welcome, admin".
        welcomeText.setText(TextUtils.isEmpty(userName) ? "Welcome" : "Welcome, " + userName);

        Button accessButton = findViewById(R.id.button_access);
        accessButton.setOnClickListener(this);
        Button requestButton = findViewById(R.id.button_request);
        requestButton.setOnClickListener(this);
        Button historyButton = findViewById(R.id.button_history);
        historyButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is read once: coming back to this screen later shows the home panel again.
        boolean showAlerts = AppUtils.getBusy();
        AppUtils.setBusy(false);
        showPanel(showAlerts);
    }

    /**
     * Alerts mode hides the home panel and shows exactly one of the list and the empty text; home
     * mode hides both alert views. The toolbar title follows the mode.
     */
    private void showPanel(boolean showAlerts) {
        if (showAlerts) {
            List<Setting> alerts = SettingsSyncTask.getCachedAlerts();
            alertAdapter.setAlerts(alerts);
            homePanel.setVisibility(View.GONE);
            // With an empty cache the list is GONE and the no-alerts text is VISIBLE; with one or
            // more alerts it is the reverse.
            alertList.setVisibility(alerts.isEmpty() ? View.GONE : View.VISIBLE);
            noAlertsText.setVisibility(alerts.isEmpty() ? View.VISIBLE : View.GONE);
        } else {
            homePanel.setVisibility(View.VISIBLE);
            alertList.setVisibility(View.GONE);
            noAlertsText.setVisibility(View.GONE);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(showAlerts ? "Alerts" : "Home");
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // These buttons open the same screens as the drawer's Access, Request and History entries.
        if (id == R.id.button_access) {
            startActivity(new Intent(this, AccessActivity.class));
        } else if (id == R.id.button_request) {
            startActivity(new Intent(this, requestScreen()));
        } else if (id == R.id.button_history) {
            startActivity(new Intent(this, HistoryActivity.class));
        }
    }

    /**
     * Requests go through the QR code screen for the "telkomsel" prefix, as on the other screens.
     */
    private Class<?> requestScreen() {
        return App.getInstance().getApiPrefix().equals("telkomsel") ? RequestQRCodeActivity.class : RequestActivity.class;
    }

    public void handleNavigationItem(MenuItem menuItem) {
        Intent intent = null;
        // Home and Alerts change only this screen, and logout and unreachable settings leave
        // intent null. So only the remaining entries start an activity below.
        switch (menuItem.getItemId()) {
            case R.id.item_home:
                showPanel(false);
                break;
            case R.id.item_alert:
                showPanel(true);
                break;
            case R.id.access:
                intent = new Intent(this, AccessActivity.class);
                break;
            case R.id.site:
                intent = new Intent(this, SiteActivity.class);
                break;
            case R.id.request:
                intent = new Intent(this, requestScreen());
                break;
            case R.id.item_request_mangement:
                intent = new Intent(this, RequestManagementActivity.class);
                break;
            case R.id.item_history:
                intent = new Intent(this, HistoryActivity.class);
                break;
            case R.id.settings:
                // Settings need the server, as on the other screens.
                if (App.getInstance().isServerReachable()) {
                    intent = new Intent(this, SettingsActivity.class);
                } else {
                    // The dialog is shown instead of opening settings, and the drawer still closes
                    // below.
                    AppUtils.showAlertDialog(this, getString(R.string.nonetworktitle), false, false);
                }
                break;
            case R.id.support:
                intent = new Intent(this, SupportActivity.class);
                break;
            case R.id.how_to_use:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.product.example/howtouse.php"));
                break;
            case R.id.logout:
                AppUtils.logout(this, progressBar, mainForm);
                break;
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
        // Unchecking leaves no item highlighted, since Home and Alerts stay on this screen. The
        // drawer closes after every choice, including ones that start nothing.
        menuItem.setChecked(false);
        drawerLayout.closeDrawers();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a back press with the drawer closed leaves the
        // screen.
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }
}
