/*
 * Shows operation history as two tabs, pending history and operation history, inside a view pager
 * under a toolbar with a navigation drawer. onCreate binds the views, may hide some drawer
 * entries, wires the drawer toggle and listener, then fills the pager and attaches the tabs to it.
 * Drawer selections go through handleNavigationItem, which starts other screens, logs out or shows
 * a network alert, then closes the drawer.
 */
package com.belderen.wmsenshub_enterprise.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.accesslocks.AccessActivity;
import com.belderen.wmsenshub_enterprise.services.AppUtils;

import app.adapters.TabPagerAdapter;
import app.fragment.HistoryFragment;
import app.fragment.PendingHistoryFragment;

public class HistoryActivity extends SessionActivity{

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    private TabLayout tabLayout;
    private ViewPager pager;
    private LinearLayout historyForm;
    private ProgressBar progressBar;

    /**
     * Hides the site, request management and history entries. onCreate calls this only under its
     * API prefix condition, after navigationView is bound.
     */
    private void hideUnusedMenuItems(){
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.site).setVisible(false);
        menu.findItem(R.id.item_request_mangement).setVisible(false);
        menu.findItem(R.id.item_history).setVisible(false);
    }
    /**
     * The adapter must be set on the pager before onCreate calls tabLayout.setupWithViewPager,
     * which builds its tabs from the pager's current adapter.
     */
    private void setupViewPager(){

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        PendingHistoryFragment pendingHistoryFragment = new PendingHistoryFragment();
        HistoryFragment historyFragment = new HistoryFragment();

        adapter.addFragment(pendingHistoryFragment,"Pending History");
        adapter.addFragment(historyFragment,"Operation History");

        pager.setAdapter(adapter);
    }
    /**
     * Every selection goes to handleNavigationItem and is reported as handled by returning true.
     */
    private void setupNavigationListener(){

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        handleNavigationItem(menuItem);
                        return true;
                    }
                });
    }
    /**
     * Needs both drawerLayout and toolbar already assigned, so onCreate calls it only after
     * finding them.
     */
    private ActionBarDrawerToggle createDrawerToggle(){
        return new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
    }
    /**
     * Most cases start another activity on top of this one. Logout hands progressBar and
     * historyForm to AppUtils.logout, so both must be bound by then. Unknown ids reach default and
     * only close the drawer.
     */
    public void handleNavigationItem(MenuItem menuItem){
        switch(menuItem.getItemId()) {
            case R.id.access:
                Intent intent = new Intent(HistoryActivity.this, AccessActivity.class);
                HistoryActivity.this.startActivity(intent);
                break;
            case R.id.logout:
                AppUtils.logout(this, progressBar, historyForm);
                break;
            case R.id.how_to_use:
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/howtouse.php"));
                HistoryActivity.this.startActivity(intent1);
                break;
            // Settings opens only when the app reports the server reachable; otherwise a
            // no-network alert is shown and nothing starts.
            case R.id.settings:
                if (App.getInstance().isServerReachable()) {
                    intent = new Intent(HistoryActivity.this, SettingsActivity.class);
                    HistoryActivity.this.startActivity(intent);
                }
                else {
                    AppUtils.showAlertDialog(HistoryActivity.this,getString(R.string.nonetworktitle), false, false);
                }
                break;
            case R.id.support:
                intent = new Intent(HistoryActivity.this, SupportActivity.class);
                HistoryActivity.this.startActivity(intent);
                break;
            case R.id.item_home:
                intent = new Intent(HistoryActivity.this, MainActivity.class);
                HistoryActivity.this.startActivity(intent);
                break;
            case R.id.site:
                intent = new Intent(HistoryActivity.this, SiteActivity.class);
                HistoryActivity.this.startActivity(intent);
                break;
            case R.id.item_history:
                intent = new Intent(HistoryActivity.this, HistoryActivity.class);
                HistoryActivity.this.startActivity(intent);
                break;
            // Unlike item_home, this sets the busy flag and also finishes this screen, so it does
            // not stay on the back stack.
            case R.id.item_alert:
                AppUtils.setBusy(true);
                HistoryActivity.this.startActivity(new Intent(HistoryActivity.this,MainActivity.class));
                finish();
                break;
            case R.id.item_request_mangement:
                intent = new Intent(HistoryActivity.this,RequestManagementActivity.class);
                HistoryActivity.this.startActivity(intent);
                break;
            // One exact API prefix opens the QR code request screen; any other prefix opens the
            // regular request screen.
            case R.id.request:

                if (App.getInstance().getApiPrefix().equals("telkomsel")) {
                    intent = new Intent(HistoryActivity.this, RequestQRCodeActivity.class);
                } else {
                    intent = new Intent(HistoryActivity.this, RequestActivity.class);
                }
                HistoryActivity.this.startActivity(intent);
                break;
            default:
                break;
        }
        // Runs after every case, default included, so each selection leaves the entry unchecked
        // and the drawer closed.
        menuItem.setChecked(false);
        drawerLayout.closeDrawers();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Operation History");
        }
        navigationView = findViewById(R.id.nvView);
        // Entries are hidden only when the prefix equals pub ignoring case and both auto-sync and
        // offline mode are off; otherwise the menu keeps its inflated items.
        if(App.getInstance().getApiPrefix().equalsIgnoreCase("pub")
                && !App.getInstance().isAutoSync()
                && !App.getInstance().isOfflineMode()){
            hideUnusedMenuItems();
        }
        // navigationView must be found before this call and before hideUnusedMenuItems, since both
        // dereference it.
        setupNavigationListener();

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = createDrawerToggle();
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        pager = findViewById(R.id.pager_history);
        setupViewPager();

        tabLayout = findViewById(R.id.layout_tab_history);
        tabLayout.setupWithViewPager(pager);
        // Bound last; only the logout drawer action reads them, and drawer selections are handled
        // only after onCreate returns.
        progressBar = findViewById(R.id.progress_history);
        historyForm = findViewById(R.id.history_form);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The home button closes this screen. Every item, matched or not, is reported as consumed.
        if (id == android.R.id.home){
            finish();
        }

        return true;
    }

    @Override
    public void onResume(){
        super.onResume();
    }
}
