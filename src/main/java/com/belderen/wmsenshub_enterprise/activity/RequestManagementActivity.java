package com.belderen.wmsenshub_enterprise.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.accesslocks.AccessActivity;
import com.belderen.wmsenshub_enterprise.services.AppUtils;
import com.belderen.wmsenshub_enterprise.services.ServerRequestTask;

import app.adapters.TabPagerAdapter;
import app.fragment.PendingRequestFragment;
import app.fragment.RequestHistoryFragment;
import app.model.SiteEntry;
import app.model.WorkOrder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for managing requests, including viewing pending and historical requests.
 * This class extends SessionActivity and implements SwipeRefreshLayout.OnRefreshListener
 * to allow pull-to-refresh functionality.
 */
public class RequestManagementActivity extends SessionActivity implements SwipeRefreshLayout.OnRefreshListener {

    private List<WorkOrder> pendingRequests;
    private List<WorkOrder> approvedRequests;
    private List<WorkOrder> rejectedRequests;
    private NavigationView navigationView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ProgressBar progressBar;
    private LinearLayout formLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String activeTab;

    /**
     * Formats the given timestamp into a date string using the application's date format.
     *
     * @param timeInMillis The timestamp in milliseconds.
     * @return A formatted date string.
     */
    private String formatDate(long timeInMillis) {
        Date date = new Date(timeInMillis);
        return AppUtils.createServerDateFormat().format(date);
    }

    /**
     * Loads requests from the server and updates the UI accordingly.
     * It fetches the requests of the last month and, when they arrive, clears the existing ones.
     */
    private void loadRequests() {
        AppUtils.toggleProgressWithLayout(this, true, progressBar, formLayout);

        // Create dates for fetching requests
        String endDate = formatDate(System.currentTimeMillis());
        // The start date is the same calendar moment one month back, so the window runs from that
        // date to today; for example, a refresh on 31 March asks from the last day of February,
        // since Calendar clamps the day to the shorter month.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        String startDate = formatDate(calendar.getTimeInMillis());

        // Fetch requests from the server
        new ServerRequestTask(new ServerRequestTask.ResultCallback() {
            @Override
            public void onFailure() {
                AppUtils.toggleProgressWithLayout(RequestManagementActivity.this, false, progressBar, formLayout);
            }

            @Override
            public void onSuccess(String response) {
                // Clear previous requests on the reply, so two fetches in flight do not both add
                // to them
                pendingRequests.clear();
                approvedRequests.clear();
                rejectedRequests.clear();
                try {
                    if (!TextUtils.isEmpty(response)) {
                        JSONArray jArr = new JSONArray(response);

                        // Parse each JSON object and create WorkOrder objects
                        for (int i = 0; i < jArr.length(); i++) {
                            JSONObject obj = jArr.getJSONObject(i);
                            WorkOrder entry = new WorkOrder();
                            List<SiteEntry> items = new ArrayList<>();
                            // The locks field is read as a string and parsed a second time, so the
                            // server must send it as JSON text; a real nested array would go
                            // through getString as its text form and still parse.
                            JSONArray locksArray = new JSONArray(obj.getString("locks"));

                            // Parse locks associated with the request
                            for (int j = 0; j < locksArray.length(); j++) {
                                JSONObject locksObj = locksArray.getJSONObject(j);
                                SiteEntry item = new SiteEntry();
                                // A lock_id that is not numeric becomes index 0 rather than
                                // dropping the lock. A missing key throws JSONException, which
                                // leaves the whole loop.
                                try {
                                    item.setIndex(Integer.parseInt(locksObj.getString("lock_id")));
                                } catch (NumberFormatException e) {
                                    item.setIndex(0);
                                }
                                item.setName(locksObj.getString("lock_name"));
                                item.setCode(locksObj.getString("site_name"));
                                item.setNote(locksObj.getString("time_zone"));
                                // Both coordinates fall back to 0 together, so a bad longitude
                                // also sets a parsed latitude back to 0.
                                try {
                                    item.setLatitude(Double.parseDouble(locksObj.getString("geo_lat")));
                                    item.setLongitude(Double.parseDouble(locksObj.getString("geo_lng")));
                                } catch (NumberFormatException e) {
                                    item.setLatitude(0d);
                                    item.setLongitude(0d);
                                }
                                items.add(item);
                            }
                            entry.setItems(items);

                            // Populate the WorkOrder object with the parsed data
                            try {
                                entry.setOrderNumber(Integer.parseInt(obj.getString("request_id")));
                            } catch (NumberFormatException e) {
                                entry.setOrderNumber(0);
                            }
                            try {
                                entry.setSequence(Integer.parseInt(obj.getString("task_id")));
                            } catch (NumberFormatException e) {
                                entry.setSequence(0);
                            }
                            // custom_f1 is the only optional field. Every other key is read with
                            // getString, so if one is missing the parse stops at that request, and
                            // any lists already filled keep only the requests before it.
                            if (obj.has("custom_f1") && (!TextUtils.isEmpty(obj.getString("custom_f1")))) {
                                entry.setNotes(obj.getString("custom_f1"));
                            }
                            // The server fields go into setters whose names do not match them
                            // (task_name into setDate, start into setCategory, and so on). The
                            // fragments read these values by the setter names, so a change here
                            // must follow that mapping.
                            entry.setDate(obj.getString("task_name"));
                            entry.setCategory(obj.getString("start"));
                            entry.setStatus(obj.getString("end"));
                            try {
                                entry.setCount(Integer.parseInt(obj.getString("request_user_id")));
                            } catch (NumberFormatException e) {
                                // Of all the number fields, only a bad request_user_id is reported
                                // to Crashlytics; the others quietly fall back to 0.
                                FirebaseCrashlytics.getInstance().recordException(e);
                                entry.setCount(0);
                            }
                            entry.setLocation(obj.getString("request_user_name"));
                            entry.setContactName(obj.getString("request_date"));
                            entry.setClient(obj.getString("additional_info"));
                            entry.setAddress(obj.getString("role_name"));
                            entry.setPhone(obj.getString("status"));
                            entry.setEmail(obj.getString("description"));
                            entry.setRemarks(obj.getString("comment"));
                            entry.setReference(obj.getString("updated_by"));
                            entry.setSummary(obj.getString("updated_date"));
                            entry.setUrgent(obj.getString("reviewed").equals("1"));
                            entry.setClosed(obj.getString("action_required").equals("1"));

                            // Sort requests into appropriate lists based on their status
                            if (entry.getPhone().equalsIgnoreCase("pending")) {
                                pendingRequests.add(entry);
                            } else if (entry.getPhone().equalsIgnoreCase("approved")) {
                                approvedRequests.add(entry);
                            } else if (entry.getPhone().equalsIgnoreCase("rejected")) {
                                rejectedRequests.add(entry);
                            }
                        }
                        // The adapter is rebuilt only after a non-empty body that parses fully. On
                        // a JSONException the old adapter stays in place, but it points at the
                        // lists that were cleared for this reply.
                        setupViewPager(); // Update the ViewPager with new data
                    }
                } catch (JSONException ignored) {
                    // Malformed responses are ignored
                }
                // The progress indicator is hidden on every path that reaches onSuccess, even
                // after a parse error is ignored.
                AppUtils.toggleProgressWithLayout(RequestManagementActivity.this, false, progressBar, formLayout);
            }
        }).execute("fetch_tasks_request", startDate, endDate);
    }

    /**
     * The lists that the fragments show, for a fragment that the system recreated without them.
     */
    public List<WorkOrder> getPendingRequests() {
        return pendingRequests;
    }

    public List<WorkOrder> getApprovedRequests() {
        return approvedRequests;
    }

    public List<WorkOrder> getRejectedRequests() {
        return rejectedRequests;
    }

    /**
     * Hides certain menu items in the navigation drawer based on app settings.
     */
    private void hideMenuItems() {
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.site).setVisible(false);
        menu.findItem(R.id.item_request_mangement).setVisible(false);
        menu.findItem(R.id.item_history).setVisible(false);
    }

    /**
     * Sets up the ViewPager with fragments for pending and historical requests.
     */
    private void setupViewPager() {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        PendingRequestFragment pending = new PendingRequestFragment(pendingRequests);
        RequestHistoryFragment history = new RequestHistoryFragment(approvedRequests, rejectedRequests);
        adapter.addFragment(pending, "Pending Request");
        adapter.addFragment(history, "Request History");
        viewPager.setAdapter(adapter);

        // Select the tab recorded in activeTab
        if (!TextUtils.isEmpty(activeTab)) {
            // Only "REQUEST-T2" picks the history tab; any other value that is not empty picks the
            // pending tab.
            if (activeTab.equals("REQUEST-T2")) {
                viewPager.setCurrentItem(1);
            } else {
                viewPager.setCurrentItem(0);
            }
        }
    }

    /**
     * Sets up the navigation drawer's item selection listener.
     */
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
     * Creates the drawer toggle for the navigation drawer.
     *
     * @return The ActionBarDrawerToggle instance.
     */
    private ActionBarDrawerToggle createDrawerToggle() {
        return new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
    }

    /**
     * Handles navigation item selection in the navigation drawer.
     *
     * @param menuItem The selected menu item.
     */
    public void handleNavigationItem(MenuItem menuItem) {
        Intent intent;

        switch (menuItem.getItemId()) {
            case R.id.item_home:
                intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                break;
            case R.id.item_alert:
                AppUtils.setBusy(true);
                intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                this.finish();
                break;
            case R.id.item_history:
                intent = new Intent(this, HistoryActivity.class);
                startActivity(intent);
                break;
            case R.id.request:
                // The QR request screen is used only when the API prefix is exactly "telkomsel",
                // matching case, unlike the "pub" check in onCreate.
                if (App.getInstance().getApiPrefix().equals("telkomsel")) {
                    intent = new Intent(this, RequestQRCodeActivity.class);
                } else {
                    intent = new Intent(this, RequestActivity.class);
                }
                startActivity(intent);
                break;
            case R.id.item_request_mangement:
                intent = new Intent(this, RequestManagementActivity.class);
                startActivity(intent);
                break;
            case R.id.site:
                intent = new Intent(this, SiteActivity.class);
                startActivity(intent);
                break;
            case R.id.access:
                intent = new Intent(this, AccessActivity.class);
                startActivity(intent);
                break;
            case R.id.logout:
                AppUtils.logout(this, progressBar, formLayout);
                break;
            case R.id.settings:
                // The settings screen opens only when isServerReachable is true; otherwise the
                // no-network message is shown.
                if (App.getInstance().isServerReachable()) {
                    intent = new Intent(this, SettingsActivity.class);
                    startActivity(intent);
                } else {
                    AppUtils.showAlertDialog(this, getString(R.string.nonetworktitle), false, false);
                }
                break;
            case R.id.support:
                intent = new Intent(this, SupportActivity.class);
                startActivity(intent);
                break;
            case R.id.how_to_use:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/howtouse.php"));
                startActivity(intent);
                break;
        }
        // The item is unchecked so the drawer does not keep it highlighted after the screen
        // changes.
        menuItem.setChecked(false);
        drawerLayout.closeDrawers();
    }

    /**
     * Callback for handling swipe-to-refresh gestures.
     * It reloads the requests and updates the active tab.
     */
    @Override
    public void onRefresh() {
        // The current page is saved before reloading, because setupViewPager replaces the adapter
        // and uses activeTab to pick the page again.
        activeTab = (viewPager.getCurrentItem() == 0) ? "REQUEST-T1" : "REQUEST-T2";
        loadRequests();
        // The spinner is stopped right after the request starts; loadRequests shows its own
        // progress indicator while it waits.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_management);

        // Set up the toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Request Management");
        }

        navigationView = findViewById(R.id.nvView);

        // Hide menu items based on app settings
        if (App.getInstance().getApiPrefix().equalsIgnoreCase("pub") &&
                (!App.getInstance().isOfflineMode()) && (!App.getInstance().isAutoSync())) {
            hideMenuItems();
        }

        // Set up the navigation drawer
        setupNavigationListener();
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = createDrawerToggle();
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Initialize UI components
        progressBar = findViewById(R.id.request_management_progress);
        formLayout = findViewById(R.id.request_management_form);
        swipeRefreshLayout = findViewById(R.id.request_management_srl);
        swipeRefreshLayout.setOnRefreshListener(this);
        viewPager = findViewById(R.id.view_pager_request);
        // The lists must exist before setupViewPager, which hands them to the fragments, and
        // before the reply of onResume's loadRequests clears them.
        pendingRequests = new ArrayList<>();
        approvedRequests = new ArrayList<>();
        rejectedRequests = new ArrayList<>();

        setupViewPager(); // Set up the ViewPager

        // Set up the TabLayout
        tabLayout = findViewById(R.id.layout_tab_request);
        // This must come after the first setupViewPager so the tabs get their titles from the
        // adapter.
        tabLayout.setupWithViewPager(viewPager);

        Intent intent = getIntent();
        // activeTab is read after the first setupViewPager, so its page is selected here; the
        // refresh in onResume reads the current page back into activeTab and keeps it.
        activeTab = intent.getStringExtra("com.wm.active.tab"); // Get the active tab from the intent
        if ("REQUEST-T2".equals(activeTab)) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every options-menu item to the system or the drawer toggle.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume reloads every time, including right after onCreate, so returning from another
        // screen refreshes the lists.
        onRefresh(); // Refresh requests when resuming
    }
}
