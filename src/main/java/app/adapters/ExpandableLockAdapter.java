/*
 * Builds a two-level list in which each group is a lock category and has exactly one child row.
 * That row hosts a RecyclerView with its own AccessAdapter over the category's locks. It
 * implements AccessListener, so taps inside the nested lists come back here. Lock, unlock and
 * check actions must first pass a fixed chain of checks, then start ControlActivity with the lock
 * serialized to JSON. filterAdapters keeps the latest nested adapter for each category so one
 * keyword can filter them all. The view model callback is told to stop auto-refresh before any
 * other screen is opened.
 */
package app.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.AccessDetailActivity;
import com.belderen.wmsenshub_enterprise.activity.LockOperation.ControlActivity;
import com.belderen.wmsenshub_enterprise.activity.accesslocks.AccessActivity;
import com.belderen.wmsenshub_enterprise.services.AppUtils;

import app.comms.LocationUtils;
import com.google.gson.Gson;
import app.locks.LockListViewModel;
import app.model.DetailInfo;

import java.util.HashMap;
import java.util.List;

public class ExpandableLockAdapter extends BaseExpandableListAdapter implements AccessAdapter.AccessListener{
    private Context context;
    private LockListViewModel callback;

    /**
     * The category names, in display order. Each one is a key into childrenByGroup.
     */
    private List<String> groups;
    private HashMap<String, List<DetailInfo>> childrenByGroup;
    /**
     * Filled by getChildView. It holds only the categories whose child row has been built, and a
     * rebuild replaces the entry for that category.
     */
    private HashMap<String, AccessAdapter> filterAdapters = new HashMap<>();

    public ExpandableLockAdapter(Context context, LockListViewModel callback, List<String> groups, HashMap<String, List<DetailInfo>> childrenByGroup) {
        this.context = context;
        this.callback = callback;
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;
    }

    /**
     * The real number of locks in a group, shown in the group header. It differs from
     * getChildrenCount, which is always 1.
     */
    private int childCount(int group) {
        return childrenByGroup.get(groups.get(group)).size();
    }

    /**
     * Looks only in the active-keys group. It returns "" when no lock has that id, so the warning
     * message then shows no name.
     */
    private String findLockName(String lockId) {
        for (DetailInfo item : childrenByGroup.get(context.getString(R.string.active_keys))) {
            if (item.getLockId().equals(lockId)) {
                return item.getName();
            }
        }

        return "";
    }




    @Override
    public void onCheckClicked(DetailInfo detailInfo) {

        // From API 31 (S), both Bluetooth scan and connect permission are needed. If either is
        // missing, permission is requested and this tap does nothing, so the user has to tap again
        // after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                App.getInstance().requestBluetoothPermissions();
                return;
            }
        }

        // The checks run in a fixed order: Bluetooth on, location on, no mock location, a current
        // fix, server reachable or offline mode allowed, a valid MAC address, and no other active
        // lock. The first one that fails shows an alert and stops.
        if (!App.getInstance().isBluetoothEnabled()) {
            AppUtils.showAlertDialog((Activity) context, "Bluetooth Not Enabled", false, false);
            return;
        }

        if (!LocationUtils.isLocationEnabled()) {
            AppUtils.showAlertDialog((Activity) context, "Location Not Enabled / Permission not granted", false, false);
            return;
        }

        if (App.getInstance().isMockLocation()) {
            AppUtils.showAlertDialog((Activity) context, context.getString(R.string.errormocklocation), false, false);
            return;
        }

        if (App.getInstance().getCurrentLocation() == null) {
            AppUtils.showAlertDialog((Activity) context, context.getResources().getString(R.string.nolocation), false, false);
            return;
        }

        if (!App.getInstance().isServerReachable() && !App.getInstance().isOfflineMode()) {
            AppUtils.showAlertDialog((Activity) context, context.getString(R.string.offline_disabled), false, false);
            return;
        }

        if (!AppUtils.isMacAddress(detailInfo.getMacAddress())) {
            AppUtils.showAlertDialog((Activity) context, "Invalid MAC Address", false, false);
            return;
        }

        if (App.getInstance().hasActiveLock()) {
            // Only one lock may be in use at a time. If a lock is active and its id is not this
            // one, the user must finish that lock first. An empty last-locked id lets the tap
            // through.
            if (!TextUtils.isEmpty(App.getInstance().getLastLockedDevice()) && !App.getInstance().getLastLockedDevice().equals(detailInfo.getLockId())) {
                String lockName = findLockName(App.getInstance().getLastLockedDevice());
                AppUtils.showAlertDialog((Activity) context, "Please Checkout/Lock the lock " + lockName + " before performing another lock operation", false, false);
                return;
            }
        }

        // Picks the next step from the current state. "Checked In" contains "in", so it becomes
        // "Checked Out". "unlocked" on a non-immobiliser also becomes "Checked Out". "locked"
        // becomes "Checked In". AccessAdapter uses the same test for the check icon.
        String operation = detailInfo.getAccessState().toLowerCase().contains("in") || (detailInfo.getAccessState().toLowerCase().contains("unlock") && !detailInfo.isImmobiliser()) ? "Checked Out" : "Checked In";

        if (callback != null) {

            // Get phone location
            double latitude = App.getInstance().getCurrentLocation() != null && App.getInstance().getCurrentLocation().getLatitude() != 0.0 ? App.getInstance().getCurrentLocation().getLatitude() : 0.0;
            double longitude = App.getInstance().getCurrentLocation() != null && App.getInstance().getCurrentLocation().getLongitude() != 0.0 ? App.getInstance().getCurrentLocation().getLongitude() : 0.0;
            // The phone's position is written into the lock before it is serialized below, so
            // ControlActivity receives it in the LOCK_DB JSON. A zero coordinate is passed on as
            // 0.0.
            detailInfo.setPhoneLatitude(String.valueOf(latitude));
            detailInfo.setPhoneLongitude(String.valueOf(longitude));

            // Location resolution happens only for "PUB" accounts that also have resolve enabled,
            // as in onOperationRequested.
            if (App.getInstance().getApiPrefix().equals("PUB") && App.getInstance().isLocationResolveEnabled()) {
                String jsonString = callback.findSiteId(latitude, longitude, detailInfo.getZoneId(), detailInfo.getZoneName());
                detailInfo.setResolvedLocation(jsonString);
                // The resolved flag is true exactly when findSiteId returned a non-null string.
                // The string itself is stored either way.
                detailInfo.setLocationResolved(jsonString != null);
            }

            // Auto-refresh is turned off before leaving this screen. None of this code turns it
            // back on.
            callback.setAutoRefresh(false);
        }

        Intent controlIntent = new Intent(context, ControlActivity.class);
        // The whole lock, with the phone position and resolved location set above, is sent as Gson
        // JSON. The operation is sent as its own extra.
        controlIntent.putExtra("LOCK_DB", new Gson().toJson(detailInfo));
        controlIntent.putExtra("OPERATION", operation);
        context.startActivity(controlIntent);
    }

    @Override
    public void onDetailsClicked(DetailInfo detailInfo) {

        // Details need the server. Unlike the lock operations, offline mode does not allow this.
        if (!App.getInstance().isServerReachable()) {
            AppUtils.showSnackbar((Activity) context, "You're In Offline Mode");
            return;
        }

        String lat = detailInfo.getLatitude();
        String lng = detailInfo.getLongitude();

        // Check if last lock location is available
        if (lat.equals("0.0") || lng.equals("0.0")) {
            AppUtils.showSnackbar((Activity) context, "Error Getting Last Lock Location");
            return;
        }

        if (callback != null) {
            callback.setAutoRefresh(false);
        }

        Intent detailIntent = new Intent(context, AccessDetailActivity.class);
        // The detail screen gets the id, name and last coordinates as separate string extras, not
        // the JSON form.
        detailIntent.putExtra("LOCK_ID", detailInfo.getLockId());
        detailIntent.putExtra("LOCK_NAME", detailInfo.getName());
        detailIntent.putExtra("LOCK_LAT", lat);
        detailIntent.putExtra("LOCK_LNG", lng);
        context.startActivity(detailIntent);

    }

    @Override
    public void onOperationRequested(DetailInfo detailInfo, String operation) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                App.getInstance().requestBluetoothPermissions();
                return;
            }
        }

        if (!App.getInstance().isBluetoothEnabled()) {
            AppUtils.showAlertDialog((Activity) context, "Bluetooth Not Enabled", false, false);
            return;
        }

        if (!LocationUtils.isLocationEnabled()) {
            AppUtils.showAlertDialog((Activity) context, "Location Not Enabled / Permission not granted", false, false);
            return;
        }

        if (App.getInstance().isMockLocation()) {
            AppUtils.showAlertDialog((Activity) context, context.getString(R.string.errormocklocation), false, false);
            return;
        }

        if (App.getInstance().getCurrentLocation() == null) {
            AppUtils.showAlertDialog((Activity) context, context.getResources().getString(R.string.nolocation), false, false);
            return;
        }

        if (!App.getInstance().isServerReachable() && !App.getInstance().isOfflineMode()) {
            AppUtils.showAlertDialog((Activity) context, context.getString(R.string.offline_disabled), false, false);
            return;
        }

        if (!AppUtils.isMacAddress(detailInfo.getMacAddress())) {
            AppUtils.showAlertDialog((Activity) context, "Invalid MAC Address", false, false);
            return;
        }

        if (App.getInstance().hasActiveLock()) {
            if (!TextUtils.isEmpty(App.getInstance().getLastLockedDevice()) && !App.getInstance().getLastLockedDevice().equals(detailInfo.getLockId())) {
                String lockName = findLockName(App.getInstance().getLastLockedDevice());
                AppUtils.showAlertDialog((Activity) context, "Please Checkout/Lock the lock " + lockName + " before performing another lock operation", false, false);
                return;
            }
        }

        if (callback != null) {

            // Get phone location
            double latitude = App.getInstance().getCurrentLocation() != null && App.getInstance().getCurrentLocation().getLatitude() != 0.0 ? App.getInstance().getCurrentLocation().getLatitude() : 0.0;
            double longitude = App.getInstance().getCurrentLocation() != null && App.getInstance().getCurrentLocation().getLongitude() != 0.0 ? App.getInstance().getCurrentLocation().getLongitude() : 0.0;
            detailInfo.setPhoneLatitude(String.valueOf(latitude));
            detailInfo.setPhoneLongitude(String.valueOf(longitude));

            if (App.getInstance().getApiPrefix().equals("PUB") && App.getInstance().isLocationResolveEnabled()) {
                String jsonString = callback.findSiteId(latitude, longitude, detailInfo.getZoneId(), detailInfo.getZoneName());
                detailInfo.setResolvedLocation(jsonString);
                detailInfo.setLocationResolved(jsonString != null);
            }

            callback.setAutoRefresh(false);
        }

        Intent controlIntent = new Intent(context, ControlActivity.class);
        controlIntent.putExtra("LOCK_DB", new Gson().toJson(detailInfo));
        controlIntent.putExtra("OPERATION", operation);
        context.startActivity(controlIntent);
    }

    /**
     * Filtering runs on each nested adapter in turn. Categories whose child row has not been built
     * yet are not in the map and are not filtered.
     */
    public void filterAll(String keyword) {
        for (AccessAdapter adapter : filterAdapters.values()) {
            adapter.getFilter().filter(keyword);
        }
    }

    /**
     * Redrawing makes getChildView build new nested adapters, which start with their full lists. A
     * keyword applied earlier is not applied to them again.
     */
    public void updateData(List<String> groups, HashMap<String, List<DetailInfo>> childrenByGroup) {
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;
        notifyDataSetChanged();
    }


    @Override
    public Object getChild(int group, int position) {
        // Returns the whole list of the group whatever the position is. This fits because each
        // group has a single child, the nested list.
        return this.childrenByGroup.get(groups.get(group));
    }

    @Override
    public long getChildId(int group, int position) {
        // Ids are positions, and hasStableIds returns false to match.
        return position;
    }

    @Override
    public View getChildView(int group, int position, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_expand_item, null);
        }

        ((AccessActivity)context).invalidateOptionsMenu();
        RecyclerView recyclerView = convertView.findViewById(R.id.access_rc);
        // A new layout manager and a new AccessAdapter are created on every call, even when the
        // row view is reused, so each redraw starts with an unfiltered list.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        List<DetailInfo> items = (List<DetailInfo>) getChild(group, position);
        String categoryName = (String) getGroup(group);
        AccessAdapter adapter = new AccessAdapter(context, items, categoryName, this);
        recyclerView.setAdapter(adapter);
        // Registers the adapter just built so filterAll can reach it. Any older adapter for the
        // same category is replaced.
        filterAdapters.put(categoryName,adapter);
        return convertView;
    }

    @Override
    public int getChildrenCount(int group) {
        // Always one child per group: the row that holds the nested RecyclerView.
        return 1;
    }

    @Override
    public Object getGroup(int group) {
        return this.groups.get(group);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int group) {
        return group;
    }

    @Override
    public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {
        String groupName = (String) getGroup(group);

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_group_item, null);
        }

        TextView groupTitle = convertView.findViewById(R.id.text_list_title);
        TextView groupCount = convertView.findViewById(R.id.text_list_count);
        // The header count is the full size of the group's list. It does not change when the
        // nested list is filtered.
        groupCount.setText(String.valueOf(childCount(group)));
        groupTitle.setTypeface(null, Typeface.BOLD);
        groupTitle.setText(groupName);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int group, int position) {
        return true;
    }
}
