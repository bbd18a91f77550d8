/*
 * Shows the details of one access request and lets the user submit it. On every resume and on
 * every pull-to-refresh it fetches the task for the request name passed in the intent. It splits
 * the JSON reply into the task window, the work description choices and a lock checklist, then
 * binds the form. Each parse step writes into shared fields (taskId, startDate, endDate,
 * descriptions, locks) that validation and submission read later. The submit button runs
 * validateAndSubmit, which checks its rules in a fixed order and, if all pass, sends everything
 * through submitRequest. The toolbar menu offers select all, unselect all and a search box that
 * filters the lock list.
 */
package com.belderen.wmsenshub_enterprise.activity;

import app.adapters.RequestDetailAdapter;
import dialogs.SingleChoiceDialog;
import app.model.ChecklistItem;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.services.AppUtils;
import com.belderen.wmsenshub_enterprise.services.ServerRequestTask;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestDetailsActivity extends SessionActivity implements RequestDetailAdapter.DetailListener, SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener {
    private final static String TAG = RequestDetailsActivity.class.getSimpleName();
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private RequestDetailAdapter adapter;
    /**
     * allSelected picks which of the select-all and unselect-all menu items is visible. destroyed
     * is set in onDestroy so the fetch callbacks can skip showing messages on a finished activity.
     */
    private boolean allSelected, destroyed;
    /**
     * Filled from the last "task_id" entry of the fetched details and sent as the first argument
     * of the task request.
     */
    private String taskId = "";
    private LinearLayout formLayout, requestLayout;
    private String requestName = "";
    /**
     * The current lock checklist. parseLocks replaces it on every fetch. Its items' completed
     * flags hold the user's selection.
     */
    private List<ChecklistItem> locks = new ArrayList<>();
    /**
     * Display-format copies of the window bounds, used only in the date error messages.
     */
    private String availableAfterText = "";
    /**
     * The window the server allows for this task, parsed from "available_after" and "expiry".
     * Typed start and end times are checked against these bounds.
     */
    private Date startDate, endDate;
    private String expiryText = "", workDescription = "";
    /**
     * Choices for the work description dialog, rebuilt on every fetch.
     */
    private List<String> descriptions = new ArrayList<>();
    /**
     * Counter that getSelectedLockIds adds to. Validation compares it with the queue limit.
     */
    private int selectedCount = 0;
    private TextView titleView;

    /**
     * Opens a date picker and then a time picker, and writes the combined value into viewText in
     * the alert date format. Both pickers start at the current date and time, and the time picker
     * uses a 12-hour clock. The errors on both layouts are cleared first, so an old error on the
     * other date field goes away as soon as either field is edited.
     */
    private void showDateTimePicker(final TextInputEditText viewText, TextInputLayout startLayout, final  TextInputLayout endLayout) {
        startLayout.setError(null);
        endLayout.setError(null);
        Calendar date = Calendar.getInstance();

        // Shared by both listeners: the date listener sets the day, then the time listener sets
        // hour and minute on the same Calendar before formatting it.
        final Calendar selectedDate = Calendar.getInstance();
        TimePickerDialog timePickerDialog = new TimePickerDialog(RequestDetailsActivity.this, AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                selectedDate.set(Calendar.HOUR_OF_DAY, hour);
                selectedDate.set(Calendar.MINUTE, minute);
                viewText.setText(AppUtils.createAlertDateFormat().format(selectedDate.getTime()));
            }
        }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), false);

        DatePickerDialog datePickerDialog = new DatePickerDialog(RequestDetailsActivity.this, AlertDialog.THEME_HOLO_LIGHT,   new  DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                selectedDate.set(year, month, dayOfMonth);
                // The time picker is shown only after a date is chosen. Cancelling the date picker
                // leaves the field unchanged.
                timePickerDialog.show();
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    /**
     * Joins the codes of the checked locks with commas and adds one to selectedCount for each of
     * them. For example, with codes 3, 7 and 9 where 3 and 9 are checked, it builds "3,9,", trims
     * it to "3,9" and adds 2 to the count. With nothing checked it returns an empty string.
     */
    private String getSelectedLockIds() {
        StringBuilder ids = new StringBuilder();
        for (ChecklistItem c : locks) {
            if (c.isCompleted()) {
                selectedCount++;
                ids.append(c.getCode()).append(",");
            }
        }

        if (ids.length() > 1) {
            ids.deleteCharAt(ids.length() - 1);
        }
        return ids.toString();
    }

    /**
     * Shows the progress bar over the form, then requests "fetch_task_details" for requestName. On
     * a non-blank reply it parses the reply and rebinds the views. On failure it hides the
     * progress bar and shows the HTTP error on the UI thread.
     */
    private void fetchTaskDetails() {
        AppUtils.toggleProgressWithLayout(this, true, progressBar, formLayout);
        new ServerRequestTask(new ServerRequestTask.ResultCallback() {
            @Override
            public void onFailure() {
                if (!destroyed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.toggleProgressWithLayout(RequestDetailsActivity.this, false, progressBar, formLayout);
                            AppUtils.showAlertDialog(RequestDetailsActivity.this, getString(R.string.error_http), true, true);
                        }
                    });
                }
            }

            @Override
            public void onSuccess(String result) {
                AppUtils.toggleProgressWithLayout(RequestDetailsActivity.this, false, progressBar, formLayout);
                if (!AppUtils.isBlankOrEmptyList(result)) {
                    // The reply is parsed before initViews runs, so the description dialog and the
                    // validation read the freshly parsed descriptions and dates.
                    parseTaskDetails(result);
                    initViews();
                } else if (!destroyed) {
                    AppUtils.showAlertDialog(RequestDetailsActivity.this, "Invalid Task", true, false);
                }
            }
        }).execute("fetch_task_details", requestName);
    }

    /**
     * Wires the form after each successful fetch. Every setOn...Listener call replaces the
     * previous listener, so calling this again does not stack handlers. The description field
     * opens a single-choice dialog both on focus and on click, and the chosen text is stored in
     * workDescription, which is the value validation reads.
     */
    private void initViews() {
        final TextView descriptionView = findViewById(R.id.text_work_description);

        descriptionView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    SingleChoiceDialog dialog = new SingleChoiceDialog(RequestDetailsActivity.this, descriptions);
                    dialog.setChoiceListener(new SingleChoiceDialog.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(String choice) {
                            descriptionView.setText(choice);
                            workDescription = choice;
                        }
                    });
                    dialog.show();
                }
            }
        });

        descriptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleChoiceDialog dialog = new SingleChoiceDialog(RequestDetailsActivity.this, descriptions);
                dialog.setChoiceListener(new SingleChoiceDialog.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(String choice) {
                        descriptionView.setText(choice);
                        workDescription = choice;
                    }
                });
                dialog.show();
            }
        });

        final TextInputLayout startLayout = findViewById(R.id.request_start_t);
        final TextInputLayout endLayout = findViewById(R.id.request_end_t);
        final TextInputEditText startDate = findViewById(R.id.request_start);
        final TextView sessionTokenView = findViewById(R.id.label_additional_info);
        final TextView tokenView = findViewById(R.id.text_additional_info);
        final TextView firmwareLabel = findViewById(R.id.label_extra_field1);
        final TextView firmwareText = findViewById(R.id.text_extra_field1);
        // When the app holds a session token, the token is shown as the label and as the hint of
        // the additional info field.
        if (!TextUtils.isEmpty(App.getInstance().getSessionToken())) {
            sessionTokenView.setText(App.getInstance().getSessionToken());
            tokenView.setHint(App.getInstance().getSessionToken());
        }

        // The window resizes for the keyboard only while this field has focus. Otherwise it goes
        // back to the ADJUST_NOTHING mode set in onCreate.
        firmwareText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                getWindow().setSoftInputMode(!hasFocus ?
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING :
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });

        tokenView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                getWindow().setSoftInputMode(!hasFocus ?
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING :
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });

        // The extra field is shown only when the tag is synced and a firmware version label
        // exists. validateAndSubmit checks its pattern under the same tag-synced condition.
        if (App.getInstance().isTagSynced() && !TextUtils.isEmpty(App.getInstance().getFirmwareVersion())) {
            firmwareLabel.setText(App.getInstance().getFirmwareVersion());
            firmwareLabel.setVisibility(View.VISIBLE);
            firmwareText.setVisibility(View.VISIBLE);
        }
        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker(startDate, startLayout, endLayout);
            }
        });

        final TextInputEditText endDate = findViewById(R.id.request_end);
        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker(endDate, startLayout, endLayout);
            }
        });


        final View submitButton = findViewById(R.id.work_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission is allowed only when isServerReachable is true. Otherwise the no-network
                // message is shown. validateAndSubmit checks the same flag again before sending.
                if (App.getInstance().isServerReachable()) {
                    validateAndSubmit(workDescription, startDate, endDate, startLayout, endLayout,tokenView, firmwareText);
                } else {
                    AppUtils.showAlertDialog(RequestDetailsActivity.this, getString(R.string.nonetworktitle), false, true);
                }
            }
        });
    }

    /**
     * Checks whether a lock with this code is checked in the current list. parseLocks calls it
     * before replacing the list, so a lock keeps its checked state across a refresh when its code
     * is unchanged.
     */
    private boolean isLockSelected(String id) {
        for (ChecklistItem c : locks) {
            if (c.getCode().equals(id) && c.isCompleted()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Parses the typed end time in the alert format and accepts it when it is at or before the
     * server expiry. Text that cannot be parsed counts as out of range. A reply without a
     * readable expiry sets no end bound, so any end time passes here.
     */
    private boolean isBeforeEndDate(String date) {
        try {
            Date end = AppUtils.createAlertDateFormat().parse(date);
            if (endDate == null || end.compareTo(endDate) <= 0 ) {
                return true;
            }
        } catch (ParseException ex) {}
        return false;
    }

    /**
     * Parses the typed start time and accepts it when it is at or after the server
     * "available_after" time. Parse failures return false. A reply without a readable
     * "available_after" sets no start bound, so any start time passes here.
     */
    private boolean isAfterStartDate(String date) {
        try {
            Date start = AppUtils.createAlertDateFormat().parse(date);
            if (startDate == null || start.compareTo(startDate) >= 0 ) {
                return true;
            }
        } catch (ParseException ex) {}
        return false;
    }

    /**
     * Every entry overwrites taskId and the window fields, so the last entry wins. Each entry is
     * parsed in the server date-time format and reformatted for display. If parsing fails partway,
     * the fields set before the failure keep their new values and the rest keep their old ones.
     */
    private void parseTaskDates(JSONArray dates) {
        try {
            for (int i = 0; i < dates.length(); i++) {
                JSONObject object = dates.getJSONObject(i);
                taskId = object.getString("task_id");
                String startText = object.getString("available_after");
                String endText = object.getString("expiry");
                try {
                    startDate = AppUtils.createDateTimeFormat().parse(startText);
                    availableAfterText = AppUtils.createAlertDateFormat().format(startDate);
                    endDate = AppUtils.createDateTimeFormat().parse(endText);
                    expiryText = AppUtils.createAlertDateFormat().format(endDate);
                } catch (ParseException e) { }
            }
        } catch (JSONException e) {}
    }

    /**
     * Collects every "description" string, then drops the first entry. This is called only with a
     * non-empty array, so the removal always has an element. When nothing is left, the single
     * choice "None" is used. A missing key aborts the loop, and the list keeps what was added so
     * far.
     */
    private void parseDescriptions(JSONArray descriptions) {
        this.descriptions = new ArrayList<>();
        try {
            for (int i = 0; i < descriptions.length(); i++) {
                JSONObject object = descriptions.getJSONObject(i);
                this.descriptions.add(object.getString("description"));
            }

            this.descriptions.remove(0);
            if (this.descriptions.size() == 0) {
                this.descriptions.add("None");
            }
        } catch (JSONException e) {}
    }

    /**
     * Sorts the reply's objects by key into three buckets. An object with several of the keys goes
     * into each matching bucket. A bucket's parser runs only if that bucket is not empty, so a
     * reply without locks keeps the previous lock list and the previous adapter items.
     */
    private void parseTaskDetails(String details) {
        try {
            JSONArray all = new JSONArray(details);
            JSONArray dates = new JSONArray(), descriptions = new JSONArray(), locks = new JSONArray() ;
            for (int i = 0; i < all.length(); i++) {
                JSONObject curr = all.getJSONObject(i);
                if (curr.has("task_id")) {
                    dates.put(curr);
                }

                if (curr.has("description")) {
                    descriptions.put(curr);
                }

                if (curr.has("lock_id")) {
                    locks.put(curr);
                }
            }

            if (dates.length() > 0) {
                parseTaskDates(dates);
            }

            if (descriptions.length() > 0) {
                parseDescriptions(descriptions);
            }

            if (locks.length() > 0) {
                parseLocks(locks);
            }
        } catch (JSONException e) {}
    }

    /**
     * Builds a new checklist item per lock. An empty lock_id becomes "0". name becomes the
     * description and timezone becomes the title. The list and the adapter are swapped only after
     * every entry parses; a missing key throws and leaves the old list in place.
     */
    private void parseLocks(JSONArray locks) {
        List<ChecklistItem> items = new ArrayList<>();
        try {
            for (int i = 0; i < locks.length(); i++) {
                JSONObject curr = locks.getJSONObject(i);
                ChecklistItem item = new ChecklistItem();
                String id = TextUtils.isEmpty(curr.getString("lock_id")) ? "0": curr.getString("lock_id");
                String name = !TextUtils.isEmpty(curr.getString("name")) ? curr.getString("name") : "";
                String tz = !TextUtils.isEmpty(curr.getString("timezone")) ? curr.getString("timezone") : "";

                item.setCode(id);
                item.setDescription(name);
                item.setTitle(tz);
                // The selection is copied from the old this.locks before the assignment below
                // replaces it.
                item.setCompleted(isLockSelected(id));
                items.add(item);
            }
            this.locks = items;
            adapter.setItems(items);
        } catch (JSONException e) {}
    }

    @Override
    public void onDetailChecked(int position) {

    }

    /**
     * Sends "task_request" with the task id, the comma-joined lock ids, the description, the two
     * dates in the server format, the session token, the API token and the extra field value, in
     * that order. A reply counts as success only if it is non-blank and contains the text
     * "success" somewhere.
     */
    private void submitRequest(final String lockIds, String workDescription, final String startDate, final String endDate, final String sessionToken, final String firmwareVersion) {
        AppUtils.toggleProgressWithLayout(RequestDetailsActivity.this, true, progressBar, formLayout);
        new ServerRequestTask(new ServerRequestTask.ResultCallback() {
            @Override
            public void onFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.toggleProgressWithLayout(RequestDetailsActivity.this, false, progressBar, formLayout);
                        AppUtils.showAlertDialog(RequestDetailsActivity.this, getString(R.string.error_http), true, true);
                    }
                });
            }

            @Override
            public void onSuccess(String result) {
                AppUtils.toggleProgressWithLayout(RequestDetailsActivity.this, false, progressBar, formLayout);
                if (AppUtils.isBlankOrEmptyList(result) || !result.contains("success")) {
                    AppUtils.showAlertDialog(RequestDetailsActivity.this, "Request Access Failed.", true, true);
                } else {
                    AppUtils.showAlertDialog(RequestDetailsActivity.this, "Request Successfully Submitted.", true, false);
                }
            }
        }).execute("task_request", taskId, lockIds, workDescription, startDate, endDate, sessionToken, App.getInstance().getApiToken(), firmwareVersion);
    }

    /**
     * Runs the checks in a fixed order and stops at the first one that fails: lock selected, queue
     * limit, description, start filled, end filled, session token, window start, window end, start
     * before end, then the extra field pattern. focusView starts at startLayout, so a failure that
     * does not pick a field focuses the start field. The description failure sets it to null, so
     * nothing is focused.
     */
    private void validateAndSubmit(String workDescription, TextInputEditText startDate,
                                   TextInputEditText endDate, TextInputLayout startLayout, TextInputLayout endLayout,
                                   TextView sessionTokenView, TextView firmwareToken){
        boolean cancel = false;
        // Errors without a field of their own focus the start field.
        View focusView = startLayout;

        startDate.setError(null);
        endDate.setError(null);
        startLayout.setError(null);
        endLayout.setError(null);

        // This call also adds the number of checked locks to selectedCount, and the next branch
        // compares that count with the queue limit.
        if (TextUtils.isEmpty(getSelectedLockIds())) {
            AppUtils.showAlertDialog(this, getString(R.string.error_select_lock), false, true);
            cancel = true;
        } else if(selectedCount > App.getInstance().getQueueLimit()) {
            AppUtils.showAlertDialog(this, "Maximum number of locks selection is limited to " + App.getInstance().getQueueLimit(), false, true);
            cancel = true;
        } else if (TextUtils.isEmpty(workDescription)) {
            AppUtils.showAlertDialog(this, getString(R.string.error_work_description), false, true);
            focusView = null;
            cancel = true;
        } else if (TextUtils.isEmpty(startDate.getText().toString())) {
            startLayout.setError(getResources().getString(R.string.error_field_required));
            focusView = startLayout;
            cancel = true;
        }  else if (TextUtils.isEmpty(endDate.getText().toString())) {
            endLayout.setError(getResources().getString(R.string.error_field_required));
            focusView = endLayout;
            cancel = true;
        }  else if (!TextUtils.isEmpty(App.getInstance().getSessionToken())
                && TextUtils.isEmpty(sessionTokenView.getText())) {
            sessionTokenView.setError(getResources().getString(R.string.error_field_required));
            focusView = sessionTokenView;
            cancel = true;
        } else if (!isAfterStartDate(startDate.getText().toString())) {
            String errorMsg = getResources().getString(R.string.error_start_date) + " than " + availableAfterText;
            AppUtils.showAlertDialog(this, errorMsg, false, false);
            cancel = true;
        } else if (!isBeforeEndDate(endDate.getText().toString())) {
            String errorMsg = getResources().getString(R.string.error_end_date) + " than " + expiryText;
            AppUtils.showAlertDialog(this, errorMsg, false, false);
            cancel = true; focusView = endLayout;
        } else if (!(TextUtils.isEmpty(startDate.getText().toString()) || TextUtils.isEmpty(endDate.getText().toString())
                || AppUtils.isBeforeTime(startDate.getText().toString(), endDate.getText().toString()))) {
            String errorMsg = getResources().getString(R.string.error_compare_date);
            AppUtils.showAlertDialog(this, errorMsg, false, false);
            cancel = true; focusView = endLayout;
        } else if (App.getInstance().isTagSynced() && !TextUtils.isEmpty(App.getInstance().getExtraFieldPattern()) &&
                       !TextUtils.isEmpty(firmwareToken.getText().toString())) {
            Pattern p = Pattern.compile(App.getInstance().getExtraFieldPattern(), Pattern.CASE_INSENSITIVE);

            // find() accepts a match anywhere in the text and the match ignores case. For example,
            // a pattern "^v\d" accepts "V2.1".
            if (!p.matcher(firmwareToken.getText()).find()) {
                cancel = true;
                AppUtils.showAlertDialog(this, "Invalid " + App.getInstance().getFirmwareVersion(), false, false);
                focusView = firmwareToken;
            }
        }

        // selectedCount grows only inside getSelectedLockIds, so it is cleared here after the
        // limit check has used it.
        selectedCount = 0;
        if (cancel) {
            // There was an error; focus the form field with the error.
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else {
            if (App.getInstance().isServerReachable()) {
                String startText = null, endText = null;
                try {
                    // The fields hold the alert display format, so they are parsed back and
                    // reformatted into the server date-time format before sending.
                    Date start = AppUtils.createAlertDateFormat().parse(startDate.getText().toString());
                    Date end = AppUtils.createAlertDateFormat().parse(endDate.getText().toString());
                    startText = AppUtils.createDateTimeFormat().format(start);
                    endText = AppUtils.createDateTimeFormat().format(end);
                } catch (ParseException e) {}

                String token = sessionTokenView.getText().toString();
                String firmVersion = firmwareToken.getText().toString();
                // The lock ids are rebuilt from the current checked items rather than reused from
                // the validation call.
                submitRequest(getSelectedLockIds(), workDescription, startText, endText, token, firmVersion);
                // That call counted the checked locks again, so the counter is cleared once more.
                selectedCount = 0;
            } else {
                AppUtils.showAlertDialog(this, getString(R.string.nonetworktitle), false, true);
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Both query callbacks pass the text to the adapter's filter. Returning false leaves the
        // SearchView's default handling in place.
        adapter.getFilter().filter(query);
        return false;
    }

    /**
     * Marks every lock as checked, including any hidden by the current search filter, then pushes
     * the list back to the adapter. allSelected decides which menu item shows after the menu is
     * invalidated.
     */
    private void selectAll() {
        for (ChecklistItem c : locks) {
            c.setCompleted(true);
        }

        allSelected = true;
        adapter.setItems(locks);
    }

    private void unselectAll() {
        for (ChecklistItem c : locks) {
            c.setCompleted(false);
        }
        allSelected = false;
        adapter.setItems(locks);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.getFilter().filter(newText);
        return false;
    }

    /**
     * Runs after every resume, so returning to this screen always reloads the task details and
     * rebinds the form.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (App.getInstance().isServerReachable()) {
            fetchTaskDetails();
        } else {
            AppUtils.showAlertDialog(this, getString(R.string.nonetworktitle), false, true);
        }
    }

    @Override
    public void onRefresh() {
        if (App.getInstance().isServerReachable()) {
            fetchTaskDetails();
        } else {
            AppUtils.showAlertDialog(this, getString(R.string.nonetworktitle), false, true);
        }
        // The spinner is stopped at once because fetchTaskDetails shows its own progress bar over
        // the form.
        refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Starts in ADJUST_NOTHING. The focus listeners in initViews switch to resize only while
        // the two text fields are focused.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Request Details");
        }
        formLayout = findViewById(R.id.request_detail_form);
        requestLayout = findViewById(R.id.linear_layout_request);
        progressBar = findViewById(R.id.request_detail_progressbar);
        titleView = findViewById(R.id.text_title);

        refreshLayout = findViewById(R.id.request_detail_srl);
        refreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = findViewById(R.id.request_detail_rc);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is created with the still-empty locks list. parseLocks later gives it the
        // parsed items.
        recyclerView.setAdapter(adapter = new RequestDetailAdapter(this, locks, this));

        // The request name from the intent is both the fetch key and the title.
        requestName = getIntent() != null ? getIntent().getStringExtra("REQUEST_NAME") : "";
        titleView.setText(requestName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.request_detail_toolbar, menu);
        // Shows exactly one of select all and unselect all, based on allSelected.
        // invalidateOptionsMenu after either action re-runs this method so the other item appears.
        if (!allSelected) {
            menu.findItem(R.id.item_select_all).setVisible(true);
            menu.findItem(R.id.item_unselect_all).setVisible(false);
        } else {
            menu.findItem(R.id.item_select_all).setVisible(false);
            menu.findItem(R.id.item_unselect_all).setVisible(true);
        }

        SearchManager manager = (SearchManager)  this.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search_locks).getActionView();
        // The query listener is attached only when the search service is available. Without it,
        // typing in the search box does not filter the list.
        if (manager != null) {
            searchView.setSearchableInfo(manager.getSearchableInfo(this.getComponentName()));
            searchView.setOnQueryTextListener(this);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow closes the activity.
            case android.R.id.home:
                finish();
                break;
            case R.id.item_select_all:
                selectAll();
                invalidateOptionsMenu();
                break;
            case R.id.item_unselect_all:
                unselectAll();
                invalidateOptionsMenu();
                return true;
            default:
                return true;
        }
        return true;
    }
}
