/*
 * Shows the user's sites as markers on a map and lets the user narrow them by name through the
 * toolbar search. Once the map is ready and the server is reachable, loadSites requests the site
 * list for the current user. parseSites fills allSites, points visibleSites at the same list, and
 * fitMapToSites draws the markers. Search text goes through getFilter, which swaps visibleSites
 * for a matching subset and redraws through refreshMarkers. markerSiteMap is rebuilt on every
 * redraw and maps each drawn marker back to its Site, which onMarkerClick uses to open the access
 * and detail bottom sheets.
 */
package com.belderen.wmsenshub_enterprise.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.accesslocks.AccessActivity;
import com.belderen.wmsenshub_enterprise.services.AppUtils;
import com.belderen.wmsenshub_enterprise.services.ServerRequestTask;

import model.Site;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteActivity extends SessionActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, SearchView.OnQueryTextListener, Filterable {

    private static final String LOG_TAG = SiteActivity.class.getSimpleName();

    private GoogleMap map;
    private ProgressBar progressBar;
    private LinearLayout siteForm;
    /**
     * Recreated on every draw, so it holds only the markers of the latest draw. Sites whose
     * coordinates fail to parse have no entry.
     */
    private Map<Marker, Site> markerSiteMap;
    /**
     * visibleSites is either the same list object as allSites or a filtered copy. Filtering builds
     * new lists and never changes allSites.
     */
    private List<Site> allSites = new ArrayList<>(), visibleSites = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Sites");
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapview);
        // Site loading starts from onMapReady, so map is set before any marker is drawn.
        mapFragment.getMapAsync(this);

        progressBar = findViewById(R.id.site_progressbar);
        siteForm = findViewById(R.id.site_form);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        try {
            map = googleMap;
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // Without the location permission the map has no location layer; the sites still load.
            try {
                map.setMyLocationEnabled(true);
            } catch (SecurityException e) {}

            map.setOnMarkerClickListener(this);

            // When isServerReachable is false, a no-network alert is shown and sites are never
            // requested.
            if(!App.getInstance().isServerReachable()) {
                AppUtils.showAlertDialog(this, getString(R.string.nonetworktitle), false, false);
                return;
            }
            loadSites();
        } catch (SecurityException e) {

        }
    }

    private void loadSites() {
        // Fresh lists on each load keep a previous load's sites from being merged in. Because
        // visibleSites points at the same list, a search made before the data arrives filters an
        // empty list.
        allSites = new ArrayList<>();
        visibleSites = allSites;
        // Shows the progress bar in place of the site form while the request runs.
        AppUtils.toggleProgressWithLayout(this, true, progressBar, siteForm);
        ServerRequestTask serverRequestTask = new ServerRequestTask(new ServerRequestTask.ResultCallback() {
            @Override
            public void onFailure() {
                // Posted with runOnUiThread so that the view changes and the dialog run on the
                // main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.toggleProgressWithLayout(SiteActivity.this, false, progressBar, siteForm);
                        AppUtils.showAlertDialog(SiteActivity.this, getString(R.string.nonetworktitle), false, false);
                    }
                });
            }

            @Override
            public void onSuccess(final String result) {
                AppUtils.toggleProgressWithLayout(SiteActivity.this, false, progressBar, siteForm);
                // isBlankOrEmptyList decides whether the response holds any sites. An empty result
                // reports "No Sites Found" and hides the form.
                if (!AppUtils.isBlankOrEmptyList(result)) {
                    parseSites(result);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showAlertDialog(SiteActivity.this, "No Sites Found", false, false);
                            siteForm.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
        // The request name and the current user id are passed to ServerRequestTask as positional
        // arguments.
        serverRequestTask.execute("fetch_sites", App.getInstance().getCurrentUserId());
    }

    private void parseSites(String data) {
        try {
            // Expects a JSON array of objects. A malformed body or a missing key makes parsing
            // throw JSONException, which stops the loop: the sites already added stay in allSites,
            // but the map is not fitted.
            JSONArray locArray = new JSONArray(data);
            for(int i = 0; i < locArray.length(); i++) {
                JSONObject obj = locArray.getJSONObject(i);
                Site site = new Site();
                // Empty fields fall back to defaults: id "0", coordinates "0.0", and an empty name
                // or region. A site with blank coordinates therefore gets a marker at 0,0.
                site.setSiteId(!TextUtils.isEmpty(obj.getString("site_id")) ? obj.getString("site_id") : "0");
                site.setName(!TextUtils.isEmpty(obj.getString("name")) ? obj.getString("name") : "");
                site.setLatitude(!TextUtils.isEmpty(obj.getString("geo_lat")) ? obj.getString("geo_lat") : "0.0");
                site.setLongitude(!TextUtils.isEmpty(obj.getString("geo_lng")) ? obj.getString("geo_lng") : "0.0");
                site.setRegion(!TextUtils.isEmpty(obj.getString("rn")) ? obj.getString("rn") : "");
                allSites.add(site);
            }
            visibleSites = allSites;
            if(!visibleSites.isEmpty())
                fitMapToSites();
        } catch(JSONException e) {

        }
    }

    private void refreshMarkers(List<Site> sites) {
        // Clearing the map removes every marker, so the map and markerSiteMap are reset together
        // to stay in step.
        map.clear();
        markerSiteMap = new HashMap<>();
        try {
            if (!sites.isEmpty()) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Site thisSite : sites) {
                    // A site whose latitude or longitude is not numeric is skipped and gets no
                    // marker.
                    try {
                        Marker mapMarker = map.addMarker(new MarkerOptions()
                                .title(String.format("Site Name: %s", thisSite.getName()))
                                .snippet(String.format("Region: %s", thisSite.getRegion()))
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                                .position(new LatLng(Double.parseDouble(thisSite.getLatitude()), Double.parseDouble(thisSite.getLongitude()))));
                        markerSiteMap.put(mapMarker, thisSite);
                        builder.include(mapMarker.getPosition());
                    } catch (NumberFormatException e) {}
                }
                LatLngBounds bounds = builder.build();
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                // For example, a 1080 px wide screen gives 108 px of padding. The bounds are
                // fitted to the full screen size in pixels.
                int padding = (int) (width * 0.10); // offset from edges of the map 10% of screen
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                map.animateCamera(cameraUpdate);
            } else {
                // No matching sites leaves an empty map, and the camera keeps its position.
                map.clear();
            }
        }catch(Exception e) {
            Log.e(LOG_TAG, "Exception on refreshMarkers: " + e);
        }
    }

    /**
     * Same drawing as refreshMarkers, used after the initial load. If every site has unparseable
     * coordinates, no marker is drawn and the camera stays where it is.
     */
    private void fitMapToSites() {
        map.clear();
        markerSiteMap = new HashMap<>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Site thisSite : visibleSites) {
            try {
                Marker mapMarker = map.addMarker(new MarkerOptions()
                        .title(String.format("Site Name: %s", thisSite.getName()))
                        .snippet(String.format("Region: %s", thisSite.getRegion()))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                        .position(new LatLng(Double.parseDouble(thisSite.getLatitude()), Double.parseDouble(thisSite.getLongitude()))));
                markerSiteMap.put(mapMarker, thisSite);
                builder.include(mapMarker.getPosition());
            } catch (NumberFormatException e) {}
        }
        if (markerSiteMap.isEmpty()) return;
        LatLngBounds bounds = builder.build();
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        int padding = (int) (width * 0.10); // offset from edges of the map 10% of screen
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
        map.animateCamera(cameraUpdate);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only markers from the last draw exist, so the lookup finds the Site for any marker now
        // on the map.
        final Site thisSite = markerSiteMap.get(marker);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated against the activity's root view to get layout params, without attaching it.
        View view = inflater.inflate(R.layout.bottom_site_sheet1, (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), false);

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(view);

        View accessBtn = view.findViewById(R.id.site_access_btn);
        accessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                Intent intent = new Intent(SiteActivity.this, AccessActivity.class);
                // AccessActivity reads the chosen site through the SITE_ID extra.
                intent.putExtra("SITE_ID", thisSite.getSiteId());
                startActivity(intent);
            }
        });

        View detailsBtn = view.findViewById(R.id.site_site_btn);
        detailsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                // The action sheet closes before the detail sheet opens, so only one sheet is
                // visible.
                showSiteDetailSheet(thisSite);
            }
        });

        boolean shouldShow = false;
        // Each tap toggles the marker. A tap on a marker whose info window is closed opens the
        // window and shows the sheet. A tap on a marker whose window is open hides the window and
        // shows no sheet.
        if(!marker.isInfoWindowShown()) {
            shouldShow = true;
            marker.showInfoWindow();
        } else {
            marker.hideInfoWindow();
        }

        if(shouldShow)
            bottomSheetDialog.show();
        else
            bottomSheetDialog.dismiss();

        // Returning true consumes the click, so the map does not run its default marker handling
        // of moving the camera and opening the info window. The window is managed above instead.
        return true;
    }

    private void showSiteDetailSheet(final Site siteData) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View siteSheetView = inflater.inflate(R.layout.bottom_site_sheet_detail1, (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), false);
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(siteSheetView);

        TextView nameText = siteSheetView.findViewById(R.id.site_sheet_name);
        TextView regionText = siteSheetView.findViewById(R.id.site_sheet_region);
        TextView gpsText = siteSheetView.findViewById(R.id.site_sheet_gps);

        nameText.setText(String.format("Site Name: %s", siteData.getName()));
        regionText.setText(String.format("In region: %s", siteData.getRegion()));
        // Coordinates show as their stored strings, including the "0.0" fallbacks.
        gpsText.setText(String.format("GPS Co-Ord: %s, %s", siteData.getLatitude(), siteData.getLongitude()));

        bottomSheetDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.site_toolbar, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Without a SearchManager no query listener is set, so typing does not filter the map.
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(this);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // The same filtering runs on submit and on every text change.
        getFilter().filter(s);
        // Returning false leaves the SearchView to carry out its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        getFilter().filter(s);
        return false;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made on each call. Per the Android Filter contract, performFiltering
        // runs on a worker thread and publishResults runs on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // An empty query restores the full list.
                if (TextUtils.isEmpty(charSequence.toString())) {
                    visibleSites = allSites;
                } else {
                    List<Site> searchedSites = new ArrayList<>();
                    for(Site thisSite : allSites) {
                        // A case-insensitive substring match on the site name only; region is not
                        // searched. For example, the query "nor" matches "North Yard".
                        if(thisSite.getName().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            searchedSites.add(thisSite);
                        }
                    }
                    visibleSites = searchedSites;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = visibleSites;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                visibleSites = (List<Site>) filterResults.values;
                // Redraws the markers for the filtered list, and the camera re-fits to them.
                refreshMarkers(visibleSites);
            }
        };
    }
}
