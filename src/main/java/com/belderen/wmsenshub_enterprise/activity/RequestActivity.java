/*
 * Shows the current user's tasks from the server in a searchable, pull-to-refresh list, with a
 * navigation drawer that leads to other screens. onPostResume and onRefresh check the network and
 * then call loadTasks, which runs a "fetch_task" ServerRequestTask with the user id; a successful
 * reply goes to parseTasks, which turns each JSON object into a Measurement and hands the list to
 * requestAdapter. onCreate must create the views and the adapter before any load, because
 * loadTasks and parseTasks use them; Android runs onCreate before onPostResume. Tapping a row
 * opens RequestDetailsActivity, and typing in the toolbar search filters the adapter.
 */
package com.belderen.wmsenshub_enterprise.activity;

import app.adapters.RequestAdapter;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.accesslocks.AccessActivity;
import com.belderen.wmsenshub_enterprise.services.AppUtils;
import com.belderen.wmsenshub_enterprise.services.ServerRequestTask;

import app.model.Measurement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestActivity extends SessionActivity implements RequestAdapter.RequestListener, SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The container that AppUtils.toggleProgressWithLayout swaps with progressBar while a fetch is
     * running; logout uses the same pair.
     */
    private LinearLayout requestForm;

    private ProgressBar progressBar;

    private NavigationView navigationView;

    private DrawerLayout drawerLayout;

    private ActionBarDrawerToggle drawerToggle;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Starts empty so the adapter built in onCreate has a list; parseTasks replaces the reference
     * with each successful reply.
     */
    private List<Measurement> requests = new ArrayList<>();

    private RequestAdapter requestAdapter;


    private void loadTasks(){
        // The progress bar is switched on before the request, and each callback switches it off
        // again, so the form stays hidden until the request ends in success or failure.
        AppUtils.toggleProgressWithLayout(RequestActivity.this, true, progressBar, requestForm);

        new ServerRequestTask(new ServerRequestTask.ResultCallback() {
            @Override
            public void onFailure() {
                // The failure path posts its view work through runOnUiThread before it touches the
                // progress bar or shows a dialog.
                RequestActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.toggleProgressWithLayout(RequestActivity.this, false, progressBar, requestForm);
                        AppUtils.showAlertDialog(RequestActivity.this, RequestActivity.this.getString(R.string.error_http),
                                false, true);
                    }
                });
            }

            @Override
            public void onSuccess(String string) {
                AppUtils.toggleProgressWithLayout(RequestActivity.this, false, progressBar, requestForm);
                // A reply that AppUtils.isBlankOrEmptyList rejects is never parsed, so the list
                // keeps its previous rows and only a toast is shown.
                if (!AppUtils.isBlankOrEmptyList(string)) {
                    parseTasks(string);
                } else {
                    AppUtils.showToast(RequestActivity.this, "No valid tasks found");
                }

            }
        }).execute("fetch_task", App.getInstance().getCurrentUserId());


    }
    /**
     * Hides the site, request management and history entries; it needs navigationView to be
     * assigned, which onCreate does before calling it.
     */
    private void hideRestrictedMenuItems() {
        Menu navMenu = navigationView.getMenu();
        navMenu.findItem(R.id.site).setVisible(false);
        navMenu.findItem(R.id.item_request_mangement).setVisible(false);
        navMenu.findItem(R.id.item_history).setVisible(false);
    }

private void parseTasks(String string){
    JSONArray jsonArray;
    try {
        jsonArray = new JSONArray(string);
        // A fresh list is created for each reply rather than cleared, so the adapter keeps the
        // previous rows until it is passed the new list; repeated or overlapping loads therefore
        // replace the data instead of appending to it.
        requests = new ArrayList<>();

        for (int i = 0; i< jsonArray.length();i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Measurement measurement = new Measurement();
            // Each object must have task_id, name and description keys, because getString throws
            // JSONException for a missing key and that ends the whole parse. An empty task_id
            // becomes "0" and an empty name or description becomes ""; for example,
            // {"task_id":"","name":"Pump","description":""} gives label "0", value "Pump" and unit
            // "".
            measurement.setLabel(!TextUtils.isEmpty(jsonObject.getString("task_id")) ? jsonObject.getString("task_id") : "0");
            measurement.setValue(!TextUtils.isEmpty(jsonObject.getString("name")) ? jsonObject.getString("name") : "");
            measurement.setUnit(!TextUtils.isEmpty(jsonObject.getString("description")) ? jsonObject.getString("description") : "");
            // Rows accumulate in the list created above, so each reply starts from an empty list.
            requests.add(measurement);
        }
        // The adapter is given the list only after every object has parsed, so a failure partway
        // through leaves the adapter showing the older rows.
        requestAdapter.setItems(requests);
    } catch (JSONException je) {

    }
}
    //Method to add listener for navigation menu items
    private void setupNavigationListener() {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {// Handle navigation view item clicks here.
                handleNavigationItem(menuItem);
                return true;
            }
        });
    }
    //Method to navigate user according to the menu item they have selected
    public void handleNavigationItem(MenuItem item) {
        Intent intent;

        // Home, alert, access, site, support and settings close this activity after starting the
        // next one. History, request management, request and the help link leave it on the back
        // stack, and the request entry opens a second copy of this same activity.
        switch (item.getItemId()) {
            case R.id.item_home:
                intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;

            case R.id.item_alert:
                // Sets the busy flag before going to MainActivity; apart from that, this case is
                // the same as the home case.
                AppUtils.setBusy(true);
                intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;

            case R.id.access:
                intent = new Intent(this, AccessActivity.class);
                startActivity(intent);
                finish();
                break;

            case R.id.site:
                intent = new Intent(this, SiteActivity.class);
                startActivity(intent);
                finish();
                break;

            case R.id.item_history:
                intent = new Intent(this, HistoryActivity.class);
                startActivity(intent);
                break;

            case R.id.item_request_mangement:
                intent = new Intent(this, RequestManagementActivity.class);
                startActivity(intent);
                break;

            case R.id.support:
                intent = new Intent(this, SupportActivity.class);
                startActivity(intent);
                finish();
                break;

            case R.id.request:
                intent = new Intent(this, RequestActivity.class);
                startActivity(intent);
                break;

            case R.id.how_to_use:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.monitoring-portal.example/howtouse.php"));
                startActivity(intent);
                break;

            case R.id.settings:
                // Without a network, settings only shows an alert and this screen stays open.
                if (!App.getInstance().isNetworkAvailable()) {
                    AppUtils.showAlertDialog(this, this.getString(R.string.nonetworktitle), false, true);

                }else{
                    intent = new Intent(this, SettingsActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;

            case R.id.logout:
                AppUtils.logout(this, progressBar, requestForm);
                break;
        }
        // Runs for every choice, logout included, so the drawer always closes and the tapped entry
        // is never left checked.
        item.setChecked(false);
        drawerLayout.closeDrawers();
    }

    @Override
    public void onRequestClick(Measurement measurement) {
        // The detail screen gets the task name (the Measurement value) under REQUEST_NAME, not the
        // task_id stored in the label.
        startActivity(new Intent(this, RequestDetailsActivity.class).putExtra("REQUEST_NAME", measurement.getValue()));
    }

    @Override
    public void onRefresh() {
        //check network before reloading
        if (App.getInstance().isNetworkAvailable()) {
            loadTasks();
        } else {
            AppUtils.showAlertDialog(this, this.getString(R.string.nonetworktitle), false, true);
        }

        // The swipe spinner stops as soon as the request starts, or at once when there is no
        // network, so during a reload the progress bar is the only progress shown.
        refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Enable home navigation in the app
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            //Title for the application's widget bar
            getSupportActionBar().setTitle("Request");

        }
        navigationView = findViewById(R.id.nvView);
        setupNavigationListener();

        //Find our drawer view
        drawerLayout = findViewById(R.id.drawer_layout);
        // The restricted entries are hidden only when the API prefix is "pub" (any letter case)
        // and auto sync and offline mode are both off; in every other case they stay visible.
        if (App.getInstance().getApiPrefix().equalsIgnoreCase("pub") && !App.getInstance().isAutoSync() && !App.getInstance().isOfflineMode()) {
            hideRestrictedMenuItems();

        }

        //Setup drawer view
       setupNavigationListener();

        // Setup drawer toggle
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // These views must be found before any load starts, because loadTasks and the refresh
        // listener use progressBar, requestForm and refreshLayout.
        requestForm = findViewById(R.id.request_form);
        progressBar = findViewById(R.id.request_progressbar);
        refreshLayout = findViewById(R.id.request_srl);
        refreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = findViewById(R.id.request_rc);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the empty requests list; data arrives through setItems once a
        // fetch succeeds.
        requestAdapter =  new RequestAdapter(this,requests, this);
        recyclerView.setAdapter(requestAdapter);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.site_toolbar, menu);
        SearchManager searchManager=(SearchManager)getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView=(SearchView)menu.findItem(R.id.search).getActionView();
        // The query listener is set only when SearchManager is available; if it is not, typing in
        // the search view does not filter the list.
        if(null!=searchManager)
        {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(this);
        }

        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow finishes this activity, and the event is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume, so coming back from the detail screen or another activity fetches
        // the list again.
        if (App.getInstance().isNetworkAvailable()) {
            loadTasks();
        } else {
            AppUtils.showAlertDialog(this, this.getString(R.string.nonetworktitle), false, true);
        }
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // The adapter's filter runs on every keystroke. Returning false lets SearchView carry out
        // its default behaviour as well.
        requestAdapter.getFilter().filter(s);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting runs the same filter as typing. Returning false leaves the submit action to
        // SearchView, which may launch the searchable intent set up in onCreateOptionsMenu.
        requestAdapter.getFilter().filter(s);
        return false;
    }
}
