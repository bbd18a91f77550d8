/*
 * Shows one work order passed in as JSON under the intent extra "request.details.approve". It lays
 * out the order's fields and lock list, plots its locks on a map and lets the user act on the
 * order. onCreate binds the views, starts loading the map and, if the JSON parses, fills the
 * screen through populateDetails; onMapReady then calls fitMapToLocks, so the map is fitted only
 * when both the map and the request exist. The two buttons open an ActionDialog chosen from the
 * order's getPhone value and the app's sync settings. Its confirmation sends the action to the
 * server through ServerRequestTask, and the outcome is reported with a toast.
 */
package com.belderen.wmsenshub_enterprise.activity;

import app.adapters.RequestLocksAdapter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.services.AppUtils;
import com.belderen.wmsenshub_enterprise.services.ServerRequestTask;

import dialogs.ActionDialog;

import app.model.WorkOrder;
import app.model.SiteEntry;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PendingRequestDetails extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback, ActionDialog.Listener
{
    private static final String TAG = PendingRequestDetails.class.getSimpleName();
    /**
     * The work order decoded from the intent. It stays null when the extra is absent or is not
     * valid JSON; populateDetails runs only when it is set, and onClick and onMapReady skip their
     * work while it is null.
     */
    private WorkOrder request;
    /**
     * The dialog opened last by onClick. onConfirmed reads the comment typed into it and sends it
     * to the server as the last argument, and both dialog callbacks dismiss it.
     */
    private ActionDialog dialog;

    private TextView titleText, requestorText, dateText, descriptionText, additionalInfoText,
            extra1Text, startTime, endTime, rejectionCommentText, updatedByText, updatedOnText;

    private Button approveButton, rejectButton;

    private MapView mapView;
    private GoogleMap googleMap;
    private ListView locksList;
    private TextView additionalInfoLabel, extra1Label, rejectionCommentLabel, updatedByLabel, updatedOnLabel;
    private LinearLayout formLayout;
    private ProgressBar progressBar;

    /**
     * Called once the map loads. Without a request (a missing or unparsable extra) there are no
     * locks to plot, so the map is left as it is.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onMapReady(GoogleMap googleMap)
    {
        this.googleMap = googleMap;
        googleMap.setMyLocationEnabled(true);
        if (request != null)
            fitMapToLocks();
    }

    /**
     * Clears the map and adds one red marker per lock of the request, titled with the lock name
     * and snippeted with its site code, then animates the camera so all of them fit. A lock that
     * throws while its marker is built or added (for example a null entry) is skipped, and the
     * remaining locks are still drawn.
     */
    private void fitMapToLocks()
    {
        googleMap.clear();
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boolean included = false;
        for (SiteEntry lock : request.getItems())
        {
            try
            {
                MarkerOptions marker = new MarkerOptions()
                        .title(String.format("Lock : %s",lock.getName()))
                        .snippet(String.format("Site : %s",lock.getCode()))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                        .position(new LatLng(lock.getLatitude(), lock.getLongitude()));
                // The bounds grow only from markers that were actually added, so a skipped lock
                // does not widen the view.
                boundsBuilder.include(googleMap.addMarker(marker).getPosition());
                included = true;
            }
            catch (Exception e)
            {
            }
        }
        // build() throws if no marker was included, for instance when the lock list is empty or
        // every lock failed, so the camera is then left where it is.
        if (!included)
            return;
        LatLngBounds bounds = boundsBuilder.build();
        // The padding is a tenth of the screen width, for example 108 px on a 1080 px wide screen,
        // and is kept clear on each side of the markers.
        int padding = (int) (getResources().getDisplayMetrics().widthPixels * 0.10);
        // This overload takes an explicit width and height, here the full display size, so it can
        // be used before the map view has been measured.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
                bounds,
                getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels,
                padding);
        googleMap.animateCamera(cu);
    }


    @Override
    public void onClick(View view)
    {
        // A screen opened without a request has nothing to act on.
        if (request == null)
            return;
        // The approve button's dialog depends on the order's getPhone value. With "pending" it
        // approves when auto sync is on and reviews otherwise, with "approved" it revokes, and
        // with any other value nothing opens.
        switch (view.getId())
        {
            case R.id.button_request_details_approve:
                if (request.getPhone().equals("pending"))
                {
                    if (App.getInstance().isAutoSync())
                    {
                        dialog = new ActionDialog(this, "APPROVE", "approve", null, this);
                    }
                    else
                    {
                        {
                            dialog = new ActionDialog(this, "REVIEW", "review", null, this);
                        }
                    }
                }
                else if (request.getPhone().equals("approved"))
                {
                        dialog = new ActionDialog(this, "REVOKE", "revoke", null, this);
                }
                else
                {
                    return;
                }
                dialog.show();
                break;

            case R.id.button_request_details_reject:
                if (request.getPhone().equals("pending"))
                {
                    // Rejecting a pending order offers the app's reject reasons in the dialog. For
                    // an approved order the reject button, which populateDetails relabels CANCEL,
                    // just closes the screen.
                    dialog = new ActionDialog(this, "REJECT", "reject", App.getInstance().getRejectReasons(), this);
                    dialog.show();
                }
                else if (request.getPhone().equals("approved"))
                {
                    finish();
                }
                else
                {
                    return;
                }
                break;
        }
    }

    /**
     * Decides which action buttons show and what they say, then copies the order's fields into the
     * text views and the lock list. It reads every bound view, so it may only run at the end of
     * onCreate and only with a non-null request.
     */
    private void populateDetails()
    {
        // With auto sync on, a pending order keeps both buttons only when wifi-only mode is set or
        // the order is closed or urgent; otherwise both buttons are hidden.
        if(App.getInstance().isAutoSync())
        {
            if (request.getPhone().equalsIgnoreCase("pending"))
            {
                if(App.getInstance().isWifiOnly() || request.isClosed() || request.isUrgent() || request.isClosed())
                {
                    approveButton.setVisibility(View.VISIBLE);
                    rejectButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    approveButton.setVisibility(View.GONE);
                    rejectButton.setVisibility(View.GONE);
                }
            }
            else
            {
                // For a non-pending order, getStatus is parsed as a server date. If parsing fails,
                // afterTime stays -1, which is before any current time, so the buttons are hidden.
                // An approved order whose time is still ahead keeps both buttons, relabelled
                // REVOKE and CANCEL.
                long afterTime = -1;
                try
                {
                    afterTime = AppUtils.createServerDateFormat().parse(request.getStatus()).getTime();
                }
                catch (ParseException e)
                {
                }
                if (request.getPhone().equals("approved") && afterTime > System.currentTimeMillis())
                { //Approved and alive, time > now
                    approveButton.setText("REVOKE");
                    rejectButton.setText("CANCEL");
                }
                else
                {
                    approveButton.setVisibility(View.GONE);
                    rejectButton.setVisibility(View.GONE);
                }
            }
        }
       else if(App.getInstance().isOfflineMode())
        {
            // This branch is reached only when auto sync is off. The buttons read REVIEW and
            // REJECT and stay visible only for a pending, non-urgent order with wifi-only mode
            // off. When neither mode is set, onCreate has already hidden them.
            approveButton.setText("REVIEW");
            rejectButton.setText("REJECT");
            if(!request.getPhone().equalsIgnoreCase("pending") || App.getInstance().isWifiOnly() || request.isUrgent())
            {
                approveButton.setVisibility(View.GONE);
                rejectButton.setVisibility(View.GONE);
            }
        }

        // TextUtils.isEmpty treats null and "" alike, so either one hides the remark row.
        if (!TextUtils.isEmpty(request.getRemarks()))
        {
            rejectionCommentLabel.setVisibility(View.VISIBLE);
            rejectionCommentText.setVisibility(View.VISIBLE);
            rejectionCommentText.setText(request.getRemarks());
        }
        else
        {
            rejectionCommentLabel.setVisibility(View.GONE);
            rejectionCommentText.setVisibility(View.GONE);
        }

        // The updated-by and updated-on rows show only for orders that are no longer pending.
        // updatedByText is made INVISIBLE rather than GONE, so it still takes up its space.
        if(request.getPhone().equalsIgnoreCase("pending"))
        {
            updatedOnLabel.setVisibility(View.GONE);
            updatedOnText.setVisibility(View.GONE);
            updatedByLabel.setVisibility(View.GONE);
            updatedByText.setVisibility(View.INVISIBLE);
        }
        else
        {
            updatedOnLabel.setVisibility(View.VISIBLE);
            updatedOnText.setVisibility(View.VISIBLE);
            updatedByLabel.setVisibility(View.VISIBLE);
            updatedByText.setVisibility(View.VISIBLE);
            updatedByText.setText(request.getReference());
            updatedOnText.setText(AppUtils.formatDateWithZone(request.getSummary()));
        }

        titleText.setText(request.getDate());
        requestorText.setText(request.getLocation());
        dateText.setText(AppUtils.formatDateWithZone(request.getContactName()));
        descriptionText.setText(request.getEmail());
        additionalInfoText.setText(request.getClient());
        String start = "", end = "";
        // Start and end times are shown in the first lock's time zone. An empty lock list leaves
        // them blank.
        if(request.getItems() != null && !request.getItems().isEmpty() && request.getItems().get(0) != null)
        {
            start = formatDateTime(request.getCategory(), request.getItems().get(0).getNote());
            // The end time comes from getStatus, the same value that decides above whether an
            // approved order is still active.
            end = formatDateTime(request.getStatus(), request.getItems().get(0).getNote());
        }
        startTime.setText(start);
        endTime.setText(end);
        // extra1Text is filled, with "-" for empty notes, under the same condition that made it
        // visible in onCreate.
        if(App.getInstance().isExtraFieldEnabled() && !TextUtils.isEmpty(App.getInstance().getExtraFieldLabel()))
        extra1Text.setText(!TextUtils.isEmpty(request.getNotes())? request.getNotes() : "-");
        // The lock list is built from the same items that fitMapToLocks plots.
        locksList.setAdapter(new RequestLocksAdapter(this, request.getItems()));

    }

    /**
     * Reads dbDate as "yyyy-MM-dd HH:mm:ss" in the zone named by dbZone and writes it back in that
     * same zone, as day/month/two-digit year with a 12-hour clock, so 14:30:00 comes out as 2:30
     * PM. TimeZone falls back to GMT for an unknown id. If anything throws, for example on null or
     * unparsable input, the input string is returned unchanged.
     */
    private String formatDateTime(String dbDate, String dbZone)
    {
        String output = dbDate;
        try
        {
            TimeZone tz = TimeZone.getTimeZone(dbZone);
            SimpleDateFormat webDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            webDateFormat.setTimeZone(tz);
            Date date = webDateFormat.parse(dbDate);

            SimpleDateFormat outputDateFormat;
            // SimpleDateFormat accepts the XXX offset pattern only from API 24, so older devices
            // get the time without the offset.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            {
                outputDateFormat = new SimpleDateFormat("dd/MM/yy h:mm a 'GMT' XXX");
            }
            else
            {
                outputDateFormat = new SimpleDateFormat("dd/MM/yy h:mm a");
            }
            outputDateFormat.setTimeZone(tz);
            output = outputDateFormat.format(date);
        }
        catch (Exception e)
        {
        }
        return output;
    }

    /**
     * The toolbar's up arrow closes the screen, and every item is reported as handled by returning
     * true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                this.finish();
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_request_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Request Details");
        }

        formLayout = findViewById(R.id.request_detail_form);
        progressBar = findViewById(R.id.progress_request_details);

        titleText = findViewById(R.id.text_request_details_title);
        requestorText = findViewById(R.id.text_request_details_requestor);
        dateText = findViewById(R.id.text_request_details_date);
        descriptionText = findViewById(R.id.text_request_details_description);
        additionalInfoLabel = findViewById(R.id.label_rd_Additional_info);
        // The additional-info label takes the upper-cased getSessionToken value when that is
        // non-empty; otherwise it keeps the text set in the layout.
        if(!TextUtils.isEmpty(App.getInstance().getSessionToken()))
            additionalInfoLabel.setText(App.getInstance().getSessionToken().toUpperCase());
        additionalInfoText = findViewById(R.id.text_request_details_additionalinfo);

        extra1Label = findViewById(R.id.label_extra1);
        extra1Text = findViewById(R.id.text_extra1);
        if(App.getInstance().isExtraFieldEnabled() && !TextUtils.isEmpty(App.getInstance().getExtraFieldLabel()))
        {
            extra1Label.setText(App.getInstance().getExtraFieldLabel().toUpperCase());
            extra1Label.setVisibility(View.VISIBLE);
            extra1Text.setVisibility(View.VISIBLE);
        }
        else
        {
            extra1Label.setVisibility(View.GONE);
            extra1Text.setVisibility(View.GONE);
        }
        startTime = findViewById(R.id.text_request_details_start);
        endTime = findViewById(R.id.text_request_details_end);
        rejectionCommentLabel = findViewById(R.id.label_rejection_comment);
        rejectionCommentText = findViewById(R.id.text_rejection_comment);
        updatedByLabel = findViewById(R.id.label_updated_by);
        updatedByText = findViewById(R.id.text_updated_by);
        updatedOnLabel = findViewById(R.id.label_updated_on);
        updatedOnText = findViewById(R.id.text_updated_on);
        locksList = findViewById(R.id.list_request_details_locks);
        mapView = findViewById(R.id.map_request_details_lock);
        // MapView must receive onCreate with the saved state before any other call, including
        // getMapAsync.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        approveButton = findViewById(R.id.button_request_details_approve);
        rejectButton = findViewById(R.id.button_request_details_reject);
        // Click listeners are attached only in auto sync or offline mode. In any other mode the
        // buttons are hidden and never respond.
        if (App.getInstance().isAutoSync() || App.getInstance().isOfflineMode())
        {
            approveButton.setOnClickListener(this);
            rejectButton.setOnClickListener(this);
        }
        else
        {
            approveButton.setVisibility(View.GONE);
            rejectButton.setVisibility(View.GONE);
        }
        try
        {
            // Gson returns null for a null string, so a missing extra leaves request null.
            // Malformed JSON throws JsonSyntaxException, which is caught, leaving request null and
            // the screen unfilled.
            request =
                    getIntent() != null ? new Gson().fromJson(getIntent().getStringExtra("request.details.approve"), WorkOrder.class) : null;
        }
        catch (JsonSyntaxException e)
        {
        }
        if (request != null)
            populateDetails();
    }

    @Override
    protected void onDestroy()
    {
            // Each lifecycle callback is forwarded to the MapView by hand, as the Maps library
            // requires for a MapView used directly in an activity. Resume is forwarded from
            // onPostResume.
            mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
            mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onPostResume()
    {
            mapView.onResume();
        super.onPostResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
            mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
            mapView.onLowMemory();
    }

    @Override
    public void onCancelled()
    {
        // Closes the dialog that onClick opened, with no server call.
        dialog.dismiss();
    }

    @Override
    public void onConfirmed(final String action)
    {
        // The form is covered before the dialog is dismissed and the task starts. onSuccess and
        // onFailure reveal it again.
        AppUtils.toggleProgressWithLayout(this, true, progressBar, formLayout);
        String pin = "";
        if(dialog != null)
        {
            pin = dialog.getComment();
            dialog.dismiss();
        }

        // The server receives the order number, a code and the dialog comment. The code is "1" for
        // approve, "3" for review and "0" for anything else, so reject and revoke both send "0".
        new ServerRequestTask(new ServerRequestTask.ResultCallback()
        {
            @Override
            public void onFailure()
            {
                AppUtils.toggleProgressWithLayout(PendingRequestDetails.this, false, progressBar, formLayout);
                if (action.equals("approve"))
                {
                    AppUtils.showToast(PendingRequestDetails.this, "Failed to approve request");
                }
                else if (action.equals("reject"))
                {
                    AppUtils.showToast(PendingRequestDetails.this, "Failed to reject request");
                }
                else if (action.equals("revoke"))
                {
                    AppUtils.showToast(PendingRequestDetails.this, "Failed to revoke request");
                }
                else if (action.equalsIgnoreCase("review"))
                {
                    AppUtils.showToast(PendingRequestDetails.this, "Failed to review request");
                }
            }

            @Override
            public void onSuccess(String result)
            {
                AppUtils.toggleProgressWithLayout(PendingRequestDetails.this, false, progressBar, formLayout);
                // Only the exact reply "status updated" counts as success and closes the screen.
                // Any other reply shows the same failure toast as onFailure and leaves the screen
                // open for another try.
                if (result.equals("status updated"))
                {
                    if (action.equals("approve"))
                    {
                        AppUtils.showToast(PendingRequestDetails.this, "Request Approved");
                    }
                    else if (action.equals("reject"))
                    {
                        AppUtils.showToast(PendingRequestDetails.this, "Request Rejected");
                    }
                    else if (action.equals("revoke"))
                    {
                        AppUtils.showToast(PendingRequestDetails.this, "Access Revoked");
                    }
                    else if (action.equalsIgnoreCase("review"))
                    {
                        AppUtils.showToast(PendingRequestDetails.this, "Request Reviewed");
                    }
                    finish();
                }
                else
                {
                    if (action.equals("approve"))
                    {
                        AppUtils.showToast(PendingRequestDetails.this, "Failed to approve request");
                    }
                    else if (action.equals("reject"))
                    {
                        AppUtils.showToast(PendingRequestDetails.this, "Failed to reject request");
                    }
                    else if (action.equals("revoke"))
                    {
                        AppUtils.showToast(PendingRequestDetails.this, "Failed to revoke request");
                    }
                    else if (action.equalsIgnoreCase("review"))
                    {
                        AppUtils.showToast(PendingRequestDetails.this, "Failed to review request");
                    }
                }
            }
        }).execute("update_task_status", Integer.toString(request.getOrderNumber()),
                action.equalsIgnoreCase("approve") ? "1" : action.equalsIgnoreCase("review") ? "3" : "0", pin);
    }
}
