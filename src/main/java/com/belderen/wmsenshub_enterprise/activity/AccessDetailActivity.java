/*
 * Shows one lock's details as two swipeable tabs, a map and a history list. onCreate builds the
 * pager from the lock's id, name and coordinates passed in the launching intent. It then ties the
 * tab strip to the pager and replaces each tab's label with an inflated icon-and-text view. The
 * tab views have to be installed after setupWithViewPager, because that call creates the tabs that
 * setupTabIcons fetches by index.
 */
package com.belderen.wmsenshub_enterprise.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.adapters.TabPagerAdapter;
import app.fragment.HistoryFragment;
import fragments.LockMapFragment;

import com.google.android.material.tabs.TabLayout;
import com.belderen.wmsenshub_enterprise.R;

public class AccessDetailActivity extends SessionActivity {

    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Access Details");
        }
        
        ViewPager viewPager = findViewById(R.id.access_detail_pager);
        setupViewPager(viewPager);

        tabLayout = findViewById(R.id.access_detail_layout);
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();

    }
    
    /**
     * Assumes exactly two tabs exist, at indices 0 and 1, in the order the fragments were added to
     * the adapter; getTabAt returns null for an index with no tab.
     */
    private void setupTabIcons() {
        TextView mapTab = (TextView) LayoutInflater.from(this).inflate(R.layout.tablayout, null);
        mapTab.setText(R.string.map);
        mapTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_map_black_24dp, 0, 0);
        tabLayout.getTabAt(0).setCustomView(mapTab);

        TextView logTab = (TextView) LayoutInflater.from(this).inflate(R.layout.tablayout, null);
        logTab.setText(R.string.history);
        logTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_history_black_24dp, 0, 0);
        tabLayout.getTabAt(1).setCustomView(logTab);
        
    }
    
    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        Bundle args = new Bundle();
        // Both fragments share this one Bundle. The LOCK_* extras are copied under shorter keys,
        // and a missing extra is stored as null.
        args.putString("id", getIntent().getStringExtra("LOCK_ID"));
        args.putString("name", getIntent().getStringExtra("LOCK_NAME"));
        args.putString("lat", getIntent().getStringExtra("LOCK_LAT"));
        args.putString("lng", getIntent().getStringExtra("LOCK_LNG"));
        
        Fragment mapFragment = new LockMapFragment();
        mapFragment.setArguments(args);
        
        Fragment historyFragment = new HistoryFragment();
        historyFragment.setArguments(args);
        
        adapter.addFragment(mapFragment, "Map");
        adapter.addFragment(historyFragment, "History");
        viewPager.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so no selection reaches the superclass; the Up arrow simply
        // closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
