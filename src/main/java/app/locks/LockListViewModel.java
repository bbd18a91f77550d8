/*
 * Loads the user's locks from a server request, or from an encrypted preference cache when the
 * request fails, turns each JSON row into a DetailInfo and publishes two groups through LiveData:
 * locks inside their start–expiry window, then locks not yet started. Parsing also builds one BLE
 * scan filter per lock. During a scan, each device whose address equals a lock's publisher value
 * marks that lock free and moves it to the top, until a 30-second timer stops the scan and clears
 * the marks. Site rows feed findSiteId. refreshLocks or loadLocksFromCache must run first, since
 * they create the lists the scan callbacks read.
 */
package app.locks;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.accesslocks.AccessActivity;
import com.belderen.wmsenshub_enterprise.services.AppUtils;
import com.belderen.wmsenshub_enterprise.services.ServerRequestTask;

import app.model.DetailInfo;
import app.model.JobTotals;

import app.comms.LocationUtils;
import app.comms.NfcReader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.scan.CompatScanCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockListViewModel extends ViewModel {

    private static final String TAG = AccessActivity.class.getSimpleName();

    private Context context;

    /**
     * After a non-empty load this holds exactly two entries: index 0 is locks and index 1 is
     * expiredLocks. Every path that changes either list clears it and refills it in that order
     * before posting.
     */
    List<List<DetailInfo>> lockGroups;
    /**
     * Current lock list; filterLocksBySite and splitExpiredLocks assign new lists to this field
     * rather than editing it in place.
     */
    private List<DetailInfo> locks;
    /**
     * Locks whose start time still lies in the future, filled by splitExpiredLocks.
     */
    private List<DetailInfo> expiredLocks;
    /**
     * Sites parsed from a PUB response or read from the cache; findSiteId walks them.
     */
    private List<JobTotals> sites;
    /**
     * Framework filters are used when isGattClientEnabled is false and the Nordic list below
     * otherwise; each lock adds to whichever list the flag selects at the moment it is parsed.
     */
    private List<ScanFilter> scanFilters;
    private List<no.nordicsemi.android.support.v18.scanner.ScanFilter> leScanFilters;
    private MutableLiveData<List<List<DetailInfo>>> lockGroupsLiveData;
    private MutableLiveData<String> messageLiveData;
    private BottomSheetDialog nfcDialog;
    /**
     * Stops startScan from starting a second concurrent scan, and tells stopScan whether there is
     * a scan to stop.
     */
    private boolean scanning = false;
    private NfcReader nfcReader;

    /**
     * Addresses already handled in the current scan, so each device moves its lock at most once;
     * null until the first startScan.
     */
    private List<String> scannedAddresses;
    /**
     * Site that filterLocksBySite narrows the list to; an empty value matches locks whose site_id
     * is empty.
     */
    private String siteId ="";

    /**
     * Framework scan callback. The first result for an address looks for the lock whose publisher
     * equals that address exactly (case-sensitive), marks it free, moves it to index 0 and reposts
     * both groups. The batch and failure callbacks do nothing.
     */
    @SuppressLint("MissingPermission")
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String name = result.getDevice().getName();
            if (!scannedAddresses.contains(result.getDevice().getAddress())) {
                scannedAddresses.add(result.getDevice().getAddress());
                for (int i = 0; i < locks.size(); i++) {
                    if (locks.get(i).getPublisher().equals(result.getDevice().getAddress())) {
                        locks.get(i).setFree(true);
                        DetailInfo itemToMove = locks.get(i);
                        // The list is changed while the index loop runs, which is why the loop
                        // breaks right after the move. Example: a match at index 3 becomes index
                        // 0, and the former entries 0..2 shift to 1..3.
                        locks.remove(locks.get(i));
                        locks.add(0, itemToMove);
                        lockGroups.clear();
                        lockGroups.add(locks);
                        lockGroups.add(expiredLocks);

                        // setValue dispatches even though the same lockGroups object is posted
                        // again with its contents changed in place.
                        lockGroupsLiveData.setValue(lockGroups);
                        break;
                    }
                }
            }

            super.onScanResult(callbackType, result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {

        }

        @Override
        public void onScanFailed(int errorCode) {

        }
    };

    /**
     * Same handling as scanCallback, for the Nordic compat scanner used when isGattClientEnabled
     * is true; batch and failure results only go to the superclass.
     */
    private CompatScanCallback compatScanCallback = new CompatScanCallback() {
        @Override
        public void onBatchScanResults(List<no.nordicsemi.android.support.v18.scanner.ScanResult> list) {
            super.onBatchScanResults(list);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, no.nordicsemi.android.support.v18.scanner.ScanResult result) {

            if (!scannedAddresses.contains(result.getDevice().getAddress())) {
                scannedAddresses.add(result.getDevice().getAddress());

                for (int i = 0; i < locks.size(); i++) {
                    if (locks.get(i).getPublisher().equals(result.getDevice().getAddress())) {
                        locks.get(i).setFree(true);
                        DetailInfo itemToMove = locks.get(i);
                        locks.remove(locks.get(i));
                        locks.add(0, itemToMove);
                        lockGroups.clear();
                        lockGroups.add(locks);
                        lockGroups.add(expiredLocks);

                        lockGroupsLiveData.setValue(lockGroups);
                        break;
                    }
                }

            }

            super.onScanResult(callbackType, result);
        }
    };

    /**
     * Of the lists, only the filter lists are created here; locks, expiredLocks, sites and
     * lockGroups stay null until refreshLocks or loadLocksFromCache runs.
     */
    public LockListViewModel(Context context, String siteId) {
        this.context = context;
        this.siteId = siteId;

        scanFilters = new ArrayList<>();
        leScanFilters = new ArrayList<>();

        lockGroupsLiveData = new MutableLiveData<>();
        messageLiveData = new MutableLiveData<>();
    }

    /**
     * Concatenates the type of every whitelist row whose MAC matches, ignoring case: rows (AA:01,
     * x) and (aa:01, y) give xy for AA:01. The result is an empty string when no table is loaded
     * or nothing matches.
     */
    private String typeForMac(String sMAC) {
        String retVal = "";

        String[][] wl = AppUtils.getHistoryRows();
        if (wl != null) {

            for (int y = 0; y < wl.length; y++) {
                if (sMAC.equalsIgnoreCase(wl[y][0])) {
                    retVal += wl[y][1];
                }
            }
        }

        return retVal;
    }

    /**
     * Undoes the free marks of the current scan. Each scanned address sets free to false on the
     * first lock whose publisher matches it, ignoring case. The groups are then rebuilt and
     * posted, and the address list is emptied for the next scan.
     */
    private void clearScannedFlags()
    {
        List<List<DetailInfo>> newGroups = new ArrayList<>();
        // nl is the same list object as locks, not a copy, so the marks change in place and the
        // later assignment back to locks leaves the field pointing at the same list.
        List<DetailInfo> nl = locks;

        if (scannedAddresses != null && scannedAddresses.size() > 0) {
            for (String item : scannedAddresses) {

                for (int i = 0; i < locks.size(); i++) {
                    if (locks.get(i).getPublisher().equalsIgnoreCase(item)) {
                        nl.get(i).setFree(false);
                        break;
                    }
                }

            }

            locks = nl;

            // When no load has built lockGroups, nothing is posted and scannedAddresses keeps its
            // entries.
            if (lockGroups != null) {
                lockGroups.clear();
                lockGroups.add(nl);
                lockGroups.add(expiredLocks);

                scannedAddresses.clear();
                lockGroupsLiveData.setValue(lockGroups);
            }
        }

    }

    /**
     * Decides whether a device position lies inside a site. The site centre is read from weight
     * and volume and the radius from cost, which parseLockResponse filled from geo_lat, geo_lng
     * and radius. A device coordinate of exactly 0 on either axis gives false.
     */
    private boolean isWithinSite(double dLat, double dLng, JobTotals jobTotal)
    {
        boolean retVal = false;
        double sLat = 0.0;
        double sLng = 0.0;
        double siteRadius = 0.0;

        if (dLat != 0 && dLng != 0) {
            sLat = jobTotal.getWeight();
            sLng = jobTotal.getVolume();
            siteRadius = jobTotal.getCost();

            // An exact match counts as inside even when the site has no radius.
            if (dLat == sLat && dLng == sLng) {
                retVal = true;
            }
            else {
                if (dLat != 0 && dLng != 0 && siteRadius != 0 && sLat != 0 && sLng != 0) {
                    float[] distanceTo = new float[1];

                    // distanceBetween yields metres, so cost is compared as a radius in metres:
                    // with a radius of 150, a device 120 m from the centre is inside and one 180 m
                    // away is not. A zero radius or a zero site coordinate skips this test and
                    // leaves false.
                    Location.distanceBetween(sLat, sLng, dLat, dLng, distanceTo);
                    if (distanceTo[0] <= siteRadius) {
                        retVal = true;
                    }
                }

            }

        }

        return retVal;
    }

    /**
     * Compares the device's current location with a lock's stored coordinates, which arrive as
     * strings. The result is true when they are equal, or when they differ by less than 0.001
     * degrees on both latitude and longitude. Empty strings, or location reported as disabled,
     * give false.
     */
    private boolean isNearLocation(String latDest, String lngDest) {

        boolean retVal = false;
        double dLat = 0.0;
        double dLng = 0.0;
        double sLat = 0.0;
        double sLng = 0.0;
        double siteRadius = 0.0;

        if (TextUtils.isEmpty(latDest) == false && TextUtils.isEmpty(lngDest) == false) {
            if (LocationUtils.isLocationDisabled() == false) {
                double retLat = 0.0;
                double retLng = 0.0;

                // A missing location or a 0.0 reading leaves the coordinate at 0, which fails the
                // non-zero test in the tolerance branch.
                if (App.getInstance().getCurrentLocation() != null) {
                    if (App.getInstance().getCurrentLocation().getLatitude() != 0.0) {
                        retLat = App.getInstance().getCurrentLocation().getLatitude();
                    }
                }

                if (App.getInstance().getCurrentLocation() != null) {
                    if (App.getInstance().getCurrentLocation().getLongitude() != 0.0) {
                        retLng = App.getInstance().getCurrentLocation().getLongitude();
                    }
                }

                sLat = retLat;
                sLng = retLng;
                // siteRadius only has to be non-zero for the tolerance test to run; its value
                // never enters the comparison.
                siteRadius = 0.001;

                try
                {
                    dLat = Double.parseDouble(latDest);
                    dLng = Double.parseDouble(lngDest);

                    siteRadius = 0.001;

                }
                catch (Exception e)
                {
                    // Unparseable coordinates become 0, so the tolerance branch below cannot pass
                    // for them.
                    dLat = 0;
                    dLng = 0;
                }

                if (sLat == dLat && sLng == dLng) {
                    retVal = true;
                }
                else {
                    double dDiff1 = 0.001;
                    double dDiff2 = 0.001;

                    if (sLat != 0 && sLng != 0 && siteRadius != 0 && dLat != 0 && dLng != 0)
                    {
                        dDiff1 = Math.abs(sLat - dLat);
                        dDiff2 = Math.abs(sLng - dLng);

                        // Example: current 51.5004, 4.2000 and stored 51.5010, 4.2003 differ by
                        // 0.0006 and 0.0003, both under 0.001, so the lock counts as near; a
                        // latitude gap of 0.0012 would not.
                        if (dDiff1 < 0.001 && dDiff2 < 0.001)
                        {
                            retVal = true;
                        }
                    }

                }

            }

        }

        return retVal;
    }

    /**
     * Turns a server response into locks, and into sites for PUB, then caches, filters, splits and
     * posts them. It reads lockGroups, expiredLocks, sites and the filter lists as refreshLocks,
     * its only caller, creates them just before the request. A missing required key in any row
     * aborts the whole parse into the JSONException branch.
     */
    private void parseLockResponse(String result) {
        if (locks != null) {
            locks.clear();
        }

        if (scannedAddresses != null) {
            scannedAddresses.clear();
        }

        try {

            JSONArray jArrayLocks = null;
            JSONArray jArraySites = null;

            JSONArray jArray = new JSONArray(result);

            // PUB responses come as ["locks_sites", locks, sites]
            if (App.getInstance().getApiPrefix().equals("PUB") && jArray.getString(0).equals("locks_sites")) {
                jArrayLocks = jArray.getJSONArray(1);
                jArraySites = jArray.getJSONArray(2);

            }
            else {
                // Other prefixes, or a PUB array whose first element is not the tag, treat the
                // whole array as lock rows and leave sites empty.
                jArrayLocks = jArray;
            }

            for (int i = 0; i < jArrayLocks.length(); i++) {
                JSONObject row = jArrayLocks.getJSONObject(i);

                DetailInfo detailInfo = new DetailInfo();
                // Keys read outside a try (lock_id, name, serial, mac, status and the others) are
                // required, since org.json getString throws JSONException for a missing key. An
                // empty value is replaced by the default before the colon; for example, an empty
                // status becomes Locked.
                detailInfo.setTitle(TextUtils.isEmpty(row.getString("lock_id")) == true ? "0" : row.getString("lock_id"));
                detailInfo.setSubtitle(TextUtils.isEmpty(row.getString("name")) == true ? "" : row.getString("name"));
                detailInfo.setAuthor(TextUtils.isEmpty(row.getString("serial")) == true ? "" : row.getString("serial"));
                String mac = TextUtils.isEmpty(row.getString("mac")) == true ? "00:00:00:00:00" : row.getString("mac");
                detailInfo.setMacAddress(mac);
                detailInfo.setIsbn(TextUtils.isEmpty(row.getString("status")) == true ? "Locked" : row.getString("status"));
                detailInfo.setCoverUrl(TextUtils.isEmpty(row.getString("action")) == true ? "Checked Out" : row.getString("action"));
                detailInfo.setThumbUrl(TextUtils.isEmpty(row.getString("battery")) == true ? "100" : row.getString("battery"));
                detailInfo.setDescription(TextUtils.isEmpty(row.getString("geo_lat")) == true ? "0.0" : row.getString("geo_lat"));
                detailInfo.setCategory(TextUtils.isEmpty(row.getString("geo_lng")) == true ? "0.0" : row.getString("geo_lng"));
                detailInfo.setUserKey(TextUtils.isEmpty(row.getString("userkey")) == true ? "" : row.getString("userkey"));
                // The publisher value, taken from user_password, is what the scan filters and scan
                // results are matched against, not the mac field.
                detailInfo.setPublisher(TextUtils.isEmpty(row.getString("user_password")) == true ? "" : row.getString("user_password"));
                detailInfo.setBusy(false);
                detailInfo.setPending(false);
                // typeForMac reads the whitelist table at this moment, so locks parsed before
                // loadWhitelist has stored it get an empty type.
                detailInfo.setWhitelistType(typeForMac(mac));

                // If any one of these four keys is missing, all four fall back to empty strings,
                // including those already set.
                try {
                    detailInfo.setLanguage(TextUtils.isEmpty(row.getString("site_id")) == true ? "" : row.getString("site_id"));
                    detailInfo.setPhone(TextUtils.isEmpty(row.getString("site_lat")) == true ? "" : row.getString("site_lat"));
                    detailInfo.setEmail(TextUtils.isEmpty(row.getString("site_lng")) == true ? "" : row.getString("site_lng"));
                    detailInfo.setWebsite(TextUtils.isEmpty(row.getString("site_rad")) == true ? "" : row.getString("site_rad"));
                }
                catch (Exception e)
                {
                    detailInfo.setLanguage("");
                    detailInfo.setPhone("");
                    detailInfo.setEmail("");
                    detailInfo.setWebsite("");
                }

                try {
                    detailInfo.setTagline(TextUtils.isEmpty(row.getString("lock_vehicle_type")) == true ? "" : row.getString("lock_vehicle_type"));
                }
                catch (Exception e)
                {
                    detailInfo.setTagline("");
                }

                try {
                    // Remark gets the same site_id value as Language, with its own fallback.
                    detailInfo.setRemark(TextUtils.isEmpty(row.getString("site_id")) == true ? "" : row.getString("site_id"));
                }
                catch (Exception e)
                {
                    detailInfo.setRemark("");
                }

                detailInfo.setCurrency(TextUtils.isEmpty(row.getString("start_timezone")) == true ? "" : row.getString("start_timezone"));
                detailInfo.setShopName(TextUtils.isEmpty(row.getString("start")) == true ? "" : row.getString("start"));
                detailInfo.setShopAddress(TextUtils.isEmpty(row.getString("expiry")) == true ? "" : row.getString("expiry"));
                detailInfo.setStartDate(TextUtils.isEmpty(row.getString("hardware_version")) == true ? "" : row.getString("hardware_version"));
                detailInfo.setSummary(TextUtils.isEmpty(row.getString("software_version")) == true ? "" : row.getString("software_version"));
                detailInfo.setDeadline(TextUtils.isEmpty(row.getString("protocol_version")) == true ? "" : row.getString("protocol_version"));
                detailInfo.setPrice(TextUtils.isEmpty(row.getString("lock_type_id")) == true ? "" : row.getString("lock_type_id"));

                try {
                    detailInfo.setRegion(TextUtils.isEmpty(row.getString("request_id")) == true ? "" : row.getString("request_id"));
                }
                catch (Exception e)
                {
                    detailInfo.setRegion("");
                }

                try {
                    detailInfo.setNote(TextUtils.isEmpty(row.getString("task_id")) == true ? "" : row.getString("task_id"));
                }
                catch (Exception e)
                {
                    detailInfo.setNote("");
                }

                try {
                    detailInfo.setWorkflowType(TextUtils.isEmpty(row.getString("workflow_type")) == true ? "" : row.getString("workflow_type"));
                }
                catch (Exception e)
                {
                    detailInfo.setWorkflowType("");
                }

                try {
                    // Only the string 1 sets the flag; any other value gives false, and a missing
                    // key also gives false through the catch.
                    if (row.getString("duplicate_operation") != null) {
                        detailInfo.setArchived(row.getString("duplicate_operation").equals("1") == true ? true : false);
                    }
                }
                catch (Exception e)
                {
                    detailInfo.setArchived(false);
                }

                try {
                    if (row.getString("firmware_update") != null) {
                        detailInfo.setSelected(row.getString("firmware_update").equals("1") == true ? true : false);
                    }
                }
                catch (Exception e)
                {
                    detailInfo.setSelected(false);
                }


                locks.add(detailInfo);

                detailInfo.setNewArrival(isNearLocation(detailInfo.getDescription(), detailInfo.getCategory()));

                // Each lock gets a filter keyed on its publisher value. Index i points at this
                // lock because locks was cleared on entry and the lock was appended just above. A
                // value the builder rejects as a device address throws IllegalArgumentException,
                // and that lock simply gets no filter.
                try {
                    if (App.getInstance().isGattClientEnabled() == true) {
                        leScanFilters.add(new no.nordicsemi.android.support.v18.scanner.ScanFilter.Builder().setDeviceAddress(locks.get(i).getPublisher()).build());
                    }
                    else {
                        scanFilters.add(new ScanFilter.Builder().setDeviceAddress(locks.get(i).getPublisher()).build());
                    }

                }
                catch (IllegalArgumentException e) {

                }

            }

            // The cache is written before the site and date filtering, so it holds every
            // parsed lock.
            saveLocks(locks);

            // Filtering and splitting can empty both lists, so the inner check picks the loaded or
            // empty message from the results rather than the raw row count.
            if (locks.isEmpty() == false) {
                filterLocksBySite();
                splitExpiredLocks();

                lockGroups.add(locks);
                lockGroups.add(expiredLocks);

                if (locks.isEmpty() == false || expiredLocks.isEmpty() == false) {
                    lockGroupsLiveData.setValue(lockGroups);

                    messageLiveData.setValue(context.getString(R.string.locks_loaded));
                }
                else {
                    lockGroupsLiveData.setValue(lockGroups);

                    messageLiveData.setValue(context.getString(R.string.empty_lock_list));
                }

            }
            else {
                // With no rows at all, lockGroups stays the empty list created by refreshLocks.
                lockGroupsLiveData.setValue(lockGroups);

                messageLiveData.setValue(context.getString(R.string.empty_lock_list));
            }

            // Sites are parsed after the lock groups have been posted, so an active observer
            // reacting to that post still sees sites empty.
            if (jArraySites != null) {
                for (int i = 0; i < jArraySites.length(); i++) {
                    JSONObject row = jArraySites.getJSONObject(i);

                    JobTotals jobTotals = new JobTotals();
                    jobTotals.setTitle(TextUtils.isEmpty(row.getString("site_id")) == true ? "0" : row.getString("site_id"));
                    jobTotals.setSubtitle(TextUtils.isEmpty(row.getString("name")) == true ? "" : row.getString("name"));
                    // The emptiness test uses the string form; a non-numeric value still makes
                    // getDouble throw JSONException.
                    jobTotals.setWeight(TextUtils.isEmpty(row.getString("geo_lat")) == true ? 0.0 : row.getDouble("geo_lat"));
                    jobTotals.setVolume(TextUtils.isEmpty(row.getString("geo_lng")) == true ? 0.0 : row.getDouble("geo_lng"));
                    jobTotals.setCost(TextUtils.isEmpty(row.getString("radius")) == true ? 0.0 : row.getDouble("radius"));
                    // Missing task_ids or site_code become -1, which findSiteId treats as an
                    // ordinary value.
                    jobTotals.setOwner(TextUtils.isEmpty(row.getString("task_ids")) == true ? "-1" : row.getString("task_ids"));
                    jobTotals.setReference(TextUtils.isEmpty(row.getString("site_code")) == true ? "-1" : row.getString("site_code"));

                    sites.add(jobTotals);
                }
            }

            // Runs even without a site array; sites is then empty, and saveSites removes any
            // cached site list.
            saveSites();

        } catch (JSONException e) {
            // A JSON error posts lockGroups as built so far, together with the empty-list message.
            lockGroupsLiveData.setValue(lockGroups);

            messageLiveData.setValue(context.getString(R.string.empty_lock_list));
        }

    }

    /**
     * Expects an array of objects with mac and type and stores them as an n-by-2 table, MAC in
     * column 0 and type in column 1, for typeForMac. A parse error leaves the stored table
     * unchanged.
     */
    private static void saveWhitelist(String result) {
        try {
            JSONArray jArray = new JSONArray(result);
            String[][] wl = new String[jArray.length()][2];

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject row = jArray.getJSONObject(i);

                wl[i][0] = TextUtils.isEmpty(row.getString("mac")) == true ? "" : row.getString("mac");
                wl[i][1] = TextUtils.isEmpty(row.getString("type")) == true ? "" : row.getString("type");

            }

            AppUtils.setHistoryRows(wl);
        } catch (JSONException e) {
        }

    }


    /**
     * Writes the same encrypted JSON to both the lock and the app preference stores, removing the
     * old entry first so that an empty list leaves no old cache behind. The emptiness test reads
     * the field, while the JSON comes from d; parseLockResponse passes the field itself.
     */
    private void saveLocks(List<DetailInfo> d)
    {
        if (App.getInstance().getLockPrefs().contains(AppUtils.aesGcmEncrypt("lockarray")))
        {
            App.getInstance().getLockPrefs().edit().remove(AppUtils.aesGcmEncrypt("lockarray")).apply();
        }

        if (locks != null && locks.size() > 0) {
            String locksString = new Gson().toJson(d);
            App.getInstance().getLockPrefs().edit().putString(AppUtils.aesGcmEncrypt("lockarray"), AppUtils.aesGcmEncrypt(locksString)).apply();
        }

        if (App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("lockarray")))
        {
            App.getInstance().getAppPrefs().edit().remove(AppUtils.aesGcmEncrypt("lockarray")).apply();
        }

        if (locks != null && locks.size() > 0) {
            String locksString = new Gson().toJson(d);
            App.getInstance().getAppPrefs().edit().putString(AppUtils.aesGcmEncrypt("lockarray"), AppUtils.aesGcmEncrypt(locksString)).apply();
        }

    }

    /**
     * Same remove-then-write pattern as saveLocks, applied to the sites list under its own key.
     */
    private void saveSites()
    {
        if (App.getInstance().getLockPrefs().contains(AppUtils.aesGcmEncrypt("com.belderen.wmsensehub.sitearray")))
        {
            App.getInstance().getLockPrefs().edit().remove(AppUtils.aesGcmEncrypt("com.belderen.wmsensehub.sitearray")).apply();
        }

        if (sites != null && sites.size() > 0) {
            String sitesString = new Gson().toJson(sites);
            App.getInstance().getLockPrefs().edit().putString(AppUtils.aesGcmEncrypt("com.belderen.wmsensehub.sitearray"), AppUtils.aesGcmEncrypt(sitesString)).apply();
        }

        if (App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("com.belderen.wmsensehub.sitearray")))
        {
            App.getInstance().getAppPrefs().edit().remove(AppUtils.aesGcmEncrypt("com.belderen.wmsensehub.sitearray")).apply();
        }

        if (sites != null && sites.size() > 0) {
            String sitesString = new Gson().toJson(sites);
            App.getInstance().getAppPrefs().edit().putString(AppUtils.aesGcmEncrypt("com.belderen.wmsensehub.sitearray"), AppUtils.aesGcmEncrypt(sitesString)).apply();
        }

    }

    /**
     * Start and expiry are Unix seconds, multiplied by 1000 to compare with currentTimeMillis. A
     * lock whose start is ahead of now goes to expiredLocks, and one with now between start and
     * expiry inclusive stays. A lock past expiry, or with a non-numeric start or expiry, ends up
     * in neither list. Example: start 100 and expiry 200 keep a lock when now is 150000 ms.
     */
    private void splitExpiredLocks()
    {
        List<DetailInfo> retVal = new ArrayList<>();
        expiredLocks.clear();

        long start;
        long end;
        long current;

        current = System.currentTimeMillis();

        for (DetailInfo detailInfo : locks) {
            try {
                start = Long.parseLong(detailInfo.getShopName()) * 1000;
                end = Long.parseLong(detailInfo.getShopAddress()) * 1000;

                if (current < start) {
                    expiredLocks.add(detailInfo);
                }
                else {
                    if (current <= end) {
                        retVal.add(detailInfo);
                    }
                }

            } catch (Exception e) {

            }

        }

        locks = retVal;
    }

    /**
     * Keeps only the locks whose site_id value equals siteId. If none match, or siteId is empty
     * and no site_id is empty, all locks are kept.
     */
    private void filterLocksBySite()
    {
        List<DetailInfo> retVal = new ArrayList<>();

        for (DetailInfo detailInfo : locks) {
            if (detailInfo.getLanguage().equals(siteId)) {
                retVal.add(detailInfo);
            }
        }

        // Example: siteId 7 with locks for sites 7, 7 and 9 keeps two of them; siteId 5 with no
        // match keeps all three.
        if (retVal.size() > 0) {
            locks = retVal;
        }

    }

    /**
     * Same flow as a server load, but it reads from the lock preference store only; the scan
     * filters are rebuilt from the publisher values, as there.
     */
    public void loadLocksFromCache()
    {
        // Fresh lists replace the old ones, so any LiveData value posted earlier keeps referring
        // to the previous lists.
        locks = new ArrayList<>();
        expiredLocks = new ArrayList<>();

        sites = new ArrayList<>();
        lockGroups = new ArrayList<>();

        messageLiveData.setValue(context.getString(R.string.locks_loading));

        // Only the lock preference store is read, although saveLocks also writes the app store; a
        // missing entry leaves the empty lists created above.
        if (App.getInstance().getLockPrefs() != null && App.getInstance().getLockPrefs().contains(AppUtils.aesGcmEncrypt("lockarray"))) {
            Gson jsonHelper = new Gson();
            locks = jsonHelper.fromJson(AppUtils.aesGcmDecrypt(App.getInstance().getLockPrefs().getString(AppUtils.aesGcmEncrypt("lockarray"), "")), new TypeToken<List<DetailInfo>>() {}.getType());
        }

        if (App.getInstance().getLockPrefs() != null && App.getInstance().getLockPrefs().contains(AppUtils.aesGcmEncrypt("com.belderen.wmsensehub.sitearray"))) {
            Gson jsonHelper = new Gson();
            sites = jsonHelper.fromJson(AppUtils.aesGcmDecrypt(App.getInstance().getLockPrefs().getString(AppUtils.aesGcmEncrypt("com.belderen.wmsensehub.sitearray"), "")), new TypeToken<List<JobTotals>>() {}.getType());
        }

        // Filters are cleared here, whereas parseLockResponse relies on refreshLocks to clear
        // them.
        scanFilters.clear();
        leScanFilters.clear();

        if (scannedAddresses != null)
        {
            scannedAddresses.clear();
        }

        for (int i = 0; i < locks.size(); i++) {

            // Each lock's near flag is recomputed from the current location, overwriting whatever
            // the cached JSON held.
            locks.get(i).setNewArrival(isNearLocation(locks.get(i).getDescription(), locks.get(i).getCategory()));

            try {
                if (App.getInstance().isGattClientEnabled() == true) {
                    leScanFilters.add(new no.nordicsemi.android.support.v18.scanner.ScanFilter.Builder().setDeviceAddress(locks.get(i).getPublisher()).build());
                }
                else {
                    scanFilters.add(new ScanFilter.Builder().setDeviceAddress(locks.get(i).getPublisher()).build());
                }

            }
            catch (IllegalArgumentException e) {

            }

        }

        // Same posting rules as parseLockResponse: filter by site, split by time, then choose the
        // message from what is left.
        if (locks.isEmpty() == false) {
            filterLocksBySite();
            splitExpiredLocks();

            lockGroups.add(locks);
            lockGroups.add(expiredLocks);

            if (locks.isEmpty() == false || expiredLocks.isEmpty() == false) {
                lockGroupsLiveData.setValue(lockGroups);

                messageLiveData.setValue(context.getString(R.string.locks_loaded));
            }
            else {
                lockGroupsLiveData.setValue(lockGroups);

                messageLiveData.setValue(context.getString(R.string.empty_lock_list));
            }

        }
        else {
            lockGroupsLiveData.setValue(lockGroups);

            messageLiveData.setValue(context.getString(R.string.empty_lock_list));
        }

    }

    /**
     * With an empty siteId, later loads keep only the locks whose site_id is empty, or all of them
     * when none is empty.
     */
    public void clearSiteId()
    {
        siteId = "";
    }

    /**
     * Starts or stops the BLE scan that moves the locks it sees to the top of the list. Stopping
     * keeps the free marks of the scan, since the lock being opened relies on them.
     */
    public void setAutoRefresh(boolean autoRefresh)
    {
        if (autoRefresh) {
            startScan();
        }
        else {
            stopScan(false);
        }
    }

    /**
     * Does nothing when Bluetooth is off or a scan is already running. Each start creates a new
     * scannedAddresses list and posts a stop after 30000 ms that also clears the free marks.
     */
    @SuppressLint("MissingPermission")
    public void startScan() {
        if (App.getInstance().isBluetoothEnabled() == true && scanning == false) {

            scannedAddresses = new ArrayList<>();
            scanning = true;

            // The no-argument Handler binds to the calling thread's Looper, so startScan has to be
            // called from a thread that has one, such as the main thread.
            Handler mHandler = new Handler();
            Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    stopScan(true);
                }
            };

            mHandler.postDelayed(mRunnable, 30000);

            // The scanner and the filter list both follow isGattClientEnabled; if the flag has
            // changed since the load, the chosen filter list is empty.
            if (App.getInstance().isGattClientEnabled() == true) {
                App.getInstance().getBleScanner().startScan(leScanFilters, compatScanCallback);
            }
            else {
                // Kick off a new scan.
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                App.getInstance().getLeScanner().startScan(scanFilters, settings, scanCallback);
            }

        }

    }

    /**
     * Builds the dialog on the first call and reuses it afterwards; its cancel button only
     * dismisses it.
     */
    public void showNfcDialog() {
        if (nfcDialog == null) {
            nfcDialog = new BottomSheetDialog(context,
                    R.style.BottomSheetDialog);
            nfcDialog.setContentView(R.layout.dialog_nfc_scan);


            Button button1 = nfcDialog.findViewById(R.id.button_nfc_cancel);
            button1.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            nfcDialog.dismiss();
                        }
                    });

        }

        if (!nfcDialog.isShowing()) {
            nfcDialog.show();
        }
    }

    /**
     * With clearScans true, the free marks are undone even when no scan is running. The scanner is
     * stopped only when Bluetooth is on and a scan is active, using the callback that matches
     * isGattClientEnabled.
     */
    @SuppressLint("MissingPermission")
    public void stopScan(boolean clearScans) {
        if (clearScans) {
            clearScannedFlags();

        }

        if (App.getInstance().isBluetoothEnabled() == true && scanning == true) {
            scanning = false;

            if (App.getInstance().isGattClientEnabled() == true) {
                App.getInstance().getBleScanner().stopScan(compatScanCallback);
            }
            else {
                App.getInstance().getLeScanner().stopScan(scanCallback);
            }

        }

    }

    /**
     * Empties the list of handled addresses, so devices already seen can move their locks again in
     * the running scan.
     */
    public void clearScannedAddresses() {
        if (scannedAddresses != null)
        {
            scannedAddresses.clear();

        }
    }

    /**
     * Has no effect before startNfc has created the reader.
     */
    public void stopNfc() {
        if (nfcReader != null) {
            nfcReader.stop();
        }

    }

    public void dismissNfcDialog()
    {
        if (nfcDialog != null)
        {
            nfcDialog.dismiss();

        }
    }

    /**
     * Creates the reader once with the held Context, and starts it when it is not already running.
     */
    public void startNfc()
    {
        if (nfcReader == null) {
            nfcReader = new NfcReader(context);
        }

        if (nfcReader.isStarted() == false) {
            nfcReader.start();
        }

    }

    /**
     * Returns the site_id of the first site whose task list contains TaskID, whose tag check
     * passes and whose area contains the given position. Returns null when no site qualifies or no
     * sites are loaded.
     */
    public String findSiteId(double dLat, double dLng, String TaskID, String OTTag)
    {
        String retVal = null;

        for (JobTotals jobTotals : sites) {
            // task_ids is split on commas without trimming: 12,15 matches TaskID 15, but 12, 15
            // yields " 15" and does not.
            List<String> siteTaskIDs = Arrays.asList(jobTotals.getOwner().split(","));
            for(String taskId: siteTaskIDs){
                if (TaskID.equals(taskId) == true) {
                    // The tag check is skipped while isScanningActive is false. Otherwise OTTag
                    // BOTH, in any case, matches every site, and any other tag must equal
                    // site_code exactly.
                    if (App.getInstance().isScanningActive() == false || OTTag.equalsIgnoreCase("BOTH") == true || jobTotals.getReference().equals(OTTag)) {
                        if (isWithinSite(dLat, dLng, jobTotals)) {
                            return jobTotals.getTitle();
                        }
                    }

                }
            }

        }

        return retVal;
    }

    /**
     * Observers receive null after a blank or failed server reply, and the two-group list
     * otherwise.
     */
    public MutableLiveData<List<List<DetailInfo>>> getLockGroups() {
        return lockGroupsLiveData;
    }

    /**
     * Resets all lock state and both filter lists and posts the loading message, then asks the
     * server for this user's locks; parsing and posting happen in the callback.
     */
    public void refreshLocks() {
        messageLiveData.setValue(context.getString(R.string.locks_loading));

        locks = new ArrayList<>();
        expiredLocks = new ArrayList<>();

        sites = new ArrayList<>();
        lockGroups = new ArrayList<>();

        scanFilters.clear();
        leScanFilters.clear();

        new ServerRequestTask(new ServerRequestTask.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                // A blank reply, or the literal failed in any case, counts as no data.
                if (AppUtils.isBlankOrEmptyList(result) == false && result.equalsIgnoreCase("failed") == false) {
                    parseLockResponse(result);
                }
                else {
                    // Posts null instead of an empty list, so observers have to handle null.
                    lockGroupsLiveData.setValue(null);

                    messageLiveData.setValue(context.getString(R.string.empty_lock_list));
                }

            }

            @Override
            public void onFailure() {
                // A request failure falls back to the cached list.
                loadLocksFromCache();
            }
        }).execute("fetch_locks", App.getInstance().getCurrentUserId());

    }

    /**
     * Returns null until startNfc has created a reader.
     */
    public String readNfcTag(Intent intent) {
        if (nfcReader != null) {
            return nfcReader.readTag(intent);
        }

        return null;
    }

    /**
     * Carries the loading, loaded and empty-list status texts.
     */
    public MutableLiveData<String> getMessages() {
        return messageLiveData;
    }

    /**
     * Fetches the whitelist only when no table is held; a failed request leaves it unloaded, so a
     * later call tries again.
     */
    public void loadWhitelist() {
        if (AppUtils.getHistoryRows() == null) {
            new ServerRequestTask(new ServerRequestTask.ResultCallback() {
                @Override
                public void onSuccess(String result) {
                    if (result != null) {
                        saveWhitelist(result);
                    }
                }

                @Override
                public void onFailure() {

                }
            }).execute("whitelist");

        }

    }

}
