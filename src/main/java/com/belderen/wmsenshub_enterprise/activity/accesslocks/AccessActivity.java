/*
 * Shows the user's lock accesses as an expandable list of active and future keys, fed by a
 * LockListViewModel built for the site id passed in the intent. onCreate wires the toolbar, drawer
 * and pull-to-refresh, and adds two LiveData observers: one rebuilds the list groups, the other
 * turns status messages into progress and snackbar changes. onPostResume and onPause work as a
 * pair. Resume registers a Bluetooth, connectivity and location receiver, starts NFC, and starts
 * either a five-minute refresh loop or a cache load; pause undoes each step. NFC tags that arrive
 * through onNewIntent toggle the matching active lock.
 */
package com.belderen.wmsenshub_enterprise.activity.accesslocks;

import android.app.Dialog;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.HistoryActivity;
import com.belderen.wmsenshub_enterprise.activity.MainActivity;
import com.belderen.wmsenshub_enterprise.activity.RequestActivity;
import com.belderen.wmsenshub_enterprise.activity.RequestManagementActivity;
import com.belderen.wmsenshub_enterprise.activity.RequestQRCodeActivity;
import com.belderen.wmsenshub_enterprise.activity.SessionActivity;
import com.belderen.wmsenshub_enterprise.activity.SettingsActivity;
import com.belderen.wmsenshub_enterprise.activity.SiteActivity;
import com.belderen.wmsenshub_enterprise.activity.SupportActivity;
import com.belderen.wmsenshub_enterprise.services.AppUtils;
import com.belderen.wmsenshub_enterprise.skin.BluetoothSkinView;
import com.belderen.wmsenshub_enterprise.skin.LocationSkinView;
import com.belderen.wmsenshub_enterprise.skin.OfflineSkinView;

import app.adapters.ExpandableLockAdapter;
import app.comms.ConnectionCheckTask;
import app.comms.LocationUtils;
import app.locks.AccessViewModelFactory;
import app.locks.LockListViewModel;
import app.model.DetailInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is also the swipe-refresh listener, registered in onCreate, and the search query
 * listener, attached in onCreateOptionsMenu.
 */
public class AccessActivity extends SessionActivity implements SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener{
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private static final String TAG = "AccessActivity";
    // ViewModel for managing lock data
    private LockListViewModel accessViewModel;
    // Containers for the UI forms
    private LinearLayout accessForm;
    // Progress bar to show loading state
    private ProgressBar progressBar;
    // Layout for pull-to-refresh functionality
    private SwipeRefreshLayout swipeRefreshLayout;
    private BluetoothSkinView bluetoothSkinView;
    private LocationSkinView locationSkinView;
    private OfflineSkinView offlineSkinView;
    /**
     * Latest groups from the view model; index 0 is read as active keys and index 1 as future
     * keys, both in the observer and in onNewIntent.
     */
    private List<List<DetailInfo>> lockGroups = new ArrayList<>();
    /**
     * True between onPause and onPostResume; the lock-group observer checks it so that the NFC
     * dialog is not opened while the activity is paused.
     */
    boolean paused = false;
    /**
     * Needed because onPostResume skips registration when the scan permission is missing, and
     * unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    /**
     * Handler and runnable for the periodic lock refresh: they are created in onCreate, started
     * from onPostResume and cancelled in onPause.
     */
    private Handler handler;
    private Runnable refreshRunnable;
    /**
     * Refreshes the status skins when Bluetooth state, connectivity or location providers change;
     * it is registered only while the activity is resumed.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        if(bluetoothSkinView != null) {
                            bluetoothSkinView.update();
                        }
                        break;
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        // Connectivity changes run ConnectionCheckTask, and the offline skin is
                        // updated only from its onFinished callback.
                        new ConnectionCheckTask(new ConnectionCheckTask.ConnectionCallback() {
                            @Override
                            public void onFinished() {
                                if(offlineSkinView != null) {
                                    offlineSkinView.update();
                                };
                            }

                        }).execute();
                    case LocationManager.PROVIDERS_CHANGED_ACTION:
                        // When location is on, the app object is told before the location skin
                        // refreshes.
                        if(LocationUtils.isLocationEnabled()) {
                            App.getInstance().onLocationEnabled();
                        }
                        if(locationSkinView != null) {
                            locationSkinView.update();
                        }
                        break;

                }
            }
        }
    };
    ExpandableLockAdapter keyListAdapter;

    ExpandableListView expandableListView;


    /**
     * Group titles as handed to keyListAdapter; the lock-group observer replaces this list and
     * childItemsMap with new instances on each update.
     */
    List<String> groupNames;

    HashMap<String, List<DetailInfo>> childItemsMap = new HashMap<>();

    /**
     * Removes the site, request-management and history entries from the drawer. onCreate calls it
     * only for one API prefix, and only when auto sync and offline mode are both off.
     */
    private void hideNavigationItems() {
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.site).setVisible(false);
        menu.findItem(R.id.item_request_mangement).setVisible(false);
        menu.findItem(R.id.item_history).setVisible(false);
    }

    /**
     * Creates the adapter with placeholder groups so the list exists before any data arrives. The
     * lock-group observer calls keyListAdapter.updateData, so the adapter must already exist when
     * the observer fires. It does, because LiveData delivers only once the activity is started,
     * which is after onCreate.
     */
    private void setupExpandableList(){
        ArrayList<DetailInfo> keys = new ArrayList<>();

        childItemsMap.put(getString(R.string.active_keys),keys);
        childItemsMap.put(getString(R.string.future_keys),keys);

        expandableListView = findViewById(R.id.expandableListView);
        groupNames = new ArrayList<>();
        groupNames.add(getString(R.string.future_keys));
        groupNames.add(getString(R.string.active_keys));

        keyListAdapter = new ExpandableLockAdapter(this,accessViewModel,groupNames,childItemsMap);
        // Set up the adapter for the ExpandableListView
        expandableListView.setAdapter(keyListAdapter);
        // Handle clicks on child items (lock objects)

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                return false;
            }
        });
        // Expands the first group, which at setup time is the future-keys placeholder.
        expandableListView.expandGroup(0);
    }
    private void setupNavigationListener() {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                handleNavigationItem(menuItem);
                return true;
            }
        });
    }

    /**
     * Routes drawer selections. Cases that break start their target and finish this activity.
     * Cases that return early start their target, if they have one, and leave this activity in
     * place. Every path unchecks the item and closes the drawer.
     */
    public void handleNavigationItem(MenuItem menuItem){
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.item_home:
                intent = new Intent(this, MainActivity.class);
                break;
            case R.id.site:
                intent = new Intent(this, SiteActivity.class);
                break;
            case R.id.access:
                // Clears the current view model's site id before opening a new AccessActivity on
                // top of this one.
                if (accessViewModel != null) {
                    accessViewModel.clearSiteId();
                }
                intent = new Intent(this, AccessActivity.class);
                startActivity(intent);
                menuItem.setChecked(false);
                drawerLayout.closeDrawers();
                return ;
            case R.id.request:
                // One specific API prefix uses the QR-code request screen; every other prefix uses
                // the plain request form.
                if(App.getInstance().getApiPrefix().equals("telkomsel")) {
                    intent = new Intent(this, RequestQRCodeActivity.class);
                }
                else {
                    intent = new Intent(this, RequestActivity.class);
                }
                break;
            case R.id.item_request_mangement:
                intent = new Intent(this, RequestManagementActivity.class);
                startActivity(intent);
                menuItem.setChecked(false);
                drawerLayout.closeDrawers();
                return ;
            case R.id.item_history:
                intent = new Intent(this, HistoryActivity.class);
                startActivity(intent);
                menuItem.setChecked(false);
                drawerLayout.closeDrawers();
                return ;
            case R.id.settings:
                // Settings open only when the server is reachable; otherwise a no-network alert is
                // shown and this activity stays open.
                if(App.getInstance().isServerReachable()) {
                    intent = new Intent(this, SettingsActivity.class);
                }
                else {
                    AppUtils.showAlertDialog(this,getString(R.string.nonetworktitle),false,true);
                    menuItem.setChecked(false);
                    drawerLayout.closeDrawers();
                    return ;
                }
                break;
            case R.id.support:
                intent = new Intent(this, SupportActivity.class);
                break;
            case R.id.item_alert:
                // Sets the app-wide busy flag before returning to MainActivity.
                AppUtils.setBusy(true);
                intent = new Intent(this, MainActivity.class);
                break;
            case R.id.how_to_use:
                // Opens the how-to page in an external viewer through ACTION_VIEW.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.help-portal.example/howtouse.php"));
                startActivity(intent);
                menuItem.setChecked(false);
                drawerLayout.closeDrawers();
                return ;
            case R.id.logout:
                AppUtils.logout(this,progressBar,accessForm);
                menuItem.setChecked(false);
                drawerLayout.closeDrawers();
                return ;
            default:
                menuItem.setChecked(false);
                drawerLayout.closeDrawers();
                return ;
        }
        // Reached only by the cases that break.
        startActivity(intent);
        this.finish();
        menuItem.setChecked(false);
        drawerLayout.closeDrawers();
    }

    @Override
    public void onRefresh() {
        AppUtils.toggleProgressWithLayout(this,true,progressBar,accessForm);
        accessViewModel.clearScannedAddresses();
        if(App.getInstance().isServerReachable()) {
            accessViewModel.refreshLocks();
        }
        else {
            accessViewModel.loadLocksFromCache();
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onBackPressed() {
        // With a sync pending, back asks for confirmation. Accepting cancels the session timer and
        // kills the process; skipping only closes the dialog.
        if (App.getInstance().isSyncPending()) {
            final Dialog exitDialog = new Dialog(this);
            exitDialog.setContentView(R.layout.custom_alert_box);

            TextView textView = exitDialog.findViewById(R.id.text_message);
            textView.setText("Continue and exit the app?");
            final Button okButton = exitDialog.findViewById(R.id.button_ok);
            Button skipButton = exitDialog.findViewById(R.id.button_skip);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialog.dismiss();
                    App.getInstance().cancelSessionTimer();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            });
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialog.dismiss();
                }
            });
            exitDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e(TAG,"isuploading: " + App.getInstance().isUploadInProgress());
        // Set the layout for this activity
        setContentView(R.layout.activity_access);
        // Passed to the view-model factory below, after being taken from the intent's SITE_ID
        // extra.
        String siteId ="0";
        if(getIntent()!=null) {
            siteId = getIntent().getStringExtra("SITE_ID");
        }

        // Set up the Toolbar as the ActionBar
        Toolbar accessToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(accessToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Access");
        }
        // Initialize Navigation Drawer and related UI components
        navigationView = findViewById(R.id.nvView);

        // The null check comes first so that equalsIgnoreCase is never called on a missing prefix.
        if (App.getInstance().getApiPrefix() != null &&App.getInstance().getApiPrefix().equalsIgnoreCase("pub") && !App.getInstance().isAutoSync() && !App.getInstance().isOfflineMode()) {
            hideNavigationItems();
        }
        setupNavigationListener();

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,drawerLayout,accessToolbar,R.string.drawer_open,R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // Initialize the pull-to-refresh functionality
        swipeRefreshLayout = findViewById(R.id.access_srl);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Set up the container and progress bar
        accessForm = findViewById(R.id.access_form);
        progressBar = findViewById(R.id.access_progressbar);
        bluetoothSkinView = findViewById(R.id.skin_bt);
        locationSkinView = findViewById(R.id.skin_lc);
        offlineSkinView = findViewById(R.id.skin_off);
        lockGroups = new ArrayList<>();
        // Use the ViewModelProviders factory to create the ViewModel instance
        AccessViewModelFactory factory = new AccessViewModelFactory(this,siteId);
        // ViewModelProviders keeps the view model across configuration changes, so the factory
        // runs only when this activity has no instance yet.
        accessViewModel = ViewModelProviders.of(this, factory).get(LockListViewModel.class);
        // Rebuilds the list from the view model's groups. Group 0 becomes active keys and group 1
        // becomes future keys, each only when it is present and non-empty. For example, groups
        // [[a, b], []] give a single active-keys group holding a and b. When active keys exist and
        // a lock is pending, the NFC dialog opens, unless the activity is paused.
        accessViewModel.getLockGroups().observe(this, new Observer<List<List<DetailInfo>>>() {
            @Override
            public void onChanged(List<List<DetailInfo>> groups) {
                    lockGroups = groups;
                    childItemsMap = new HashMap<>();
                    groupNames = new ArrayList<>();
                if(lockGroups!=null) {
                    if (lockGroups.size() > 0 && lockGroups.get(0) != null && lockGroups.get(0).size() > 0) {
                        childItemsMap.put(getString(R.string.active_keys), lockGroups.get(0));
                        groupNames.add(getString(R.string.active_keys));
                        if(accessViewModel != null) {

                            if(App.getInstance().isLockPending()) {
                                if(!paused) {
                                    accessViewModel.showNfcDialog();
                                }
                            }
                        }
                    }
                    if (lockGroups.size() > 1 && lockGroups.get(1) != null && lockGroups.get(1).size() > 0) {
                        childItemsMap.put(getString(R.string.future_keys), lockGroups.get(1));
                        groupNames.add(getString(R.string.future_keys));
                    }
                }
                // Runs even when groups is null, which leaves the adapter with no groups.
                keyListAdapter.updateData(groupNames, childItemsMap);
            }
        });
        // Maps status strings, compared against string resources, to UI changes; strings that
        // match none of them are ignored. Every branch except the start message hides the progress
        // bar.
        accessViewModel.getMessages().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String s) {
                if (s.equals(getString(R.string.check_update_started))) {
                    AppUtils.toggleProgressWithLayout(AccessActivity.this,true,progressBar,accessForm);
                } else if (s.equals(getString(R.string.locks_loaded))) {
                    AppUtils.toggleProgressWithLayout(AccessActivity.this,false,progressBar,accessForm);
                    // Scanning starts only once the locks_loaded message arrives.
                    accessViewModel.startScan();
                } else if (s.equals(getString(R.string.load_process_cancelled))|| s.equals(getString(R.string.check_process_cancelled))) {
                    AppUtils.toggleProgressWithLayout(AccessActivity.this,false,progressBar,accessForm);
                    AppUtils.showSnackbar(AccessActivity.this, getResources().getString(R.string.error_http));
                } else if (s.equals(getString(R.string.empty_lock_list))) {
                    AppUtils.toggleProgressWithLayout(AccessActivity.this,false,progressBar,accessForm);
                    AppUtils.showSnackbar(AccessActivity.this, "No valid accesses found");
                    // An empty result also hides the whole list container.
                    accessForm.setVisibility(View.GONE);
                } else if (s.equals(getString(R.string.checked_in))) {
                    AppUtils.toggleProgressWithLayout(AccessActivity.this,false,progressBar,accessForm);
                    AppUtils.showSnackbar(AccessActivity.this,  "You have checked into the site");
                } else if (s.equals(getString(R.string.checkedOut))) {
                    AppUtils.toggleProgressWithLayout(AccessActivity.this,false,progressBar,accessForm);
                    AppUtils.showSnackbar(AccessActivity.this, "You have checked out of the site");
                } else if (s.equals(getString(R.string.check_not_updated))) {
                    AppUtils.toggleProgressWithLayout(AccessActivity.this,false,progressBar,accessForm);
                    AppUtils.showSnackbar(AccessActivity.this, "Check status not updated ");
                }
            }
        });
        setupExpandableList();
        // The whitelist is loaded only if the server is reachable at creation; there is no cache
        // fallback here.
        if(App.getInstance().isServerReachable()) {
            accessViewModel.loadWhitelist();
        }

        handler = new Handler();
        // Refreshes locks and re-posts itself 5 × 60 × 1000 = 300,000 ms later, so once run it
        // repeats every five minutes until onPause removes the callback.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                accessViewModel.refreshLocks();
                handler.postDelayed(this, 5 * 60 * 1000); // 5 minutos
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.access_toolbar, menu);

        // The query listener is attached only when the search service exists; without it, typing
        // in the search view filters nothing.
        SearchManager searchMgr = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        if (null != searchMgr) {
            searchView.setSearchableInfo(searchMgr.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(this);
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            String nfcSerialNumber = accessViewModel.readNfcTag(intent);
            if(lockGroups!=null && !lockGroups.isEmpty() && lockGroups.get(0)!=null && nfcSerialNumber!=null) {
                for (DetailInfo detailInfo : lockGroups.get(0)){
                    if(detailInfo.getSubtitle().equals(nfcSerialNumber)){
                        String action = detailInfo.getIsbn().equals("Locked") ? "unlocked" : "locked";
                        keyListAdapter.onOperationRequested(detailInfo, action);
                        return;
                    }
                }
                AppUtils.showSnackbar(this,"Pleas scan a valid tag.");
            };
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Both handled cases still go on to the superclass call, whose result is returned.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.request:
                Intent intent;
                if(App.getInstance().getApiPrefix().equals("telkomsel")) {
                    intent = new Intent(this, RequestQRCodeActivity.class);
                }
                else {
                    intent = new Intent(this, RequestActivity.class);
                }
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        // Set first so that the lock-group observer cannot open the NFC dialog during teardown.
        paused = true;
        // Only unregistered if registered: onPostResume's permission-denied branch does not register it.
        if (receiverRegistered) unregisterReceiver(stateReceiver);
        receiverRegistered = false;
        // Stop the scanning operation when the activity is paused
        if(accessViewModel!=null) {
            // Stops NFC and scanning and closes any open NFC dialog, undoing onPostResume's
            // startNfc and the scan started after locks load.
            accessViewModel.stopNfc();
            accessViewModel.stopScan(false);
            accessViewModel.dismissNfcDialog();
        }
        // Removing the callback halts the five-minute refresh loop; onPostResume restarts it.
        if (handler != null && refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
        }
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        // On Android 12 (API 31) and above without BLUETOOTH_SCAN granted, only the app's
        // session-timeout handling runs. All setup is skipped and receiverRegistered stays false.
        super.onPostResume();
        paused = false;
        // Check permissions for BLUETOOTH_SCAN on Android 12+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            // Permission denied, call session timeout handler
            App.getInstance().onSessionTimeout();
        } else {
            registerReceiver(stateReceiver, AppUtils.serviceEventFilter());
            receiverRegistered = true;
            accessViewModel.startNfc();
            bluetoothSkinView.update();
            locationSkinView.update();
            offlineSkinView.update();
            // The progress bar stays until the message observer gets a result message.
            AppUtils.toggleProgressWithLayout(this,true,progressBar,accessForm);
            if(App.getInstance().isServerReachable()) {
                // Calling run directly refreshes at once and schedules the next refresh. When the
                // server is unreachable, no loop starts and cached locks are loaded instead.
                refreshRunnable.run();
                AppUtils.startHistoryUploadIfNeeded(this);
            }
            else {
                accessViewModel.loadLocksFromCache();
            }
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        keyListAdapter.filterAll(query);
        // Return false to let the default action take place
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        keyListAdapter.filterAll(query);
        return false;
    }
}
