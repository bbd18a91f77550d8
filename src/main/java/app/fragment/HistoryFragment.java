/*
 * Fetches history entries from the server and shows them in a pull-to-refresh list. A load starts
 * when the page becomes user-visible, when it resumes while shown, or on a swipe, and only if the
 * app reports the server reachable. loadHistory shows the progress bar and sends a fetch_history
 * request. On success parseHistory maps each JSON object onto an Address and hands the new list to
 * the adapter; a failure or a blank response shows a message instead.
 */
package app.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.HistoryAdapter;
import app.model.Address;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.services.AppUtils;
import com.belderen.wmsenshub_enterprise.services.ServerRequestTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = HistoryFragment.class.getSimpleName();
    /**
     * Sent as the second request argument; stays empty without arguments, and becomes null if the
     * arguments lack an id key.
     */
    private String historyId="";
    /**
     * Replaced by a fresh list at the start of each load, so a new load never appends to the rows
     * of an earlier one.
     */
    private List<Address> historyList = new ArrayList<>();
    private HistoryAdapter adapter;
    private ProgressBar progressBar;
    private LinearLayout formLayout;
    private SwipeRefreshLayout swipeRefresh;
    private TextView noHistoryText;

    public HistoryFragment() {}

    private void loadHistory(){
        historyList = new ArrayList<>();
        if (getActivity() != null) {
            AppUtils.toggleProgressWithLayout(getActivity(), true, progressBar, formLayout);

            // The execute arguments are the request name, historyId and the current user id; the
            // callback gets back either the raw response string or a failure.
            new ServerRequestTask(new ServerRequestTask.ResultCallback() {
                @Override
                public void onSuccess(String response) {
                    if (getActivity() != null) {
                        AppUtils.toggleProgressWithLayout(getActivity(), false, progressBar, formLayout);
                    }
                    // A blank or empty-list response leaves the adapter untouched; only the
                    // message is shown.
                    if (!AppUtils.isBlankOrEmptyList(response)) {
                        noHistoryText.setVisibility(View.GONE);
                        parseHistory(response);
                    }
                    else {
                        noHistoryText.setText("No History to Display");
                        noHistoryText.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure() {
                    if (getActivity() != null) {
                        // Wrapped in runOnUiThread so the view changes run on the main thread,
                        // whichever thread reports the failure.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.toggleProgressWithLayout(getActivity(), false, progressBar, formLayout);
                                noHistoryText.setText("Network Not Detected");
                                noHistoryText.setVisibility(View.VISIBLE);
                            }
                        });

                    }
                }
            }).execute("fetch_history", historyId, App.getInstance().getCurrentUserId());
        }
    }

    private void parseHistory(String response) {
        try {
            JSONArray list = new JSONArray(response);
            JSONObject obj;
            // Each element must carry lock_name, action, timestamp and duration: getString throws
            // for a missing key, which ends the whole parse before setItems. Only battery is
            // optional and falls back to an empty string.
            for (int i = 0; i < list.length(); i++) {
                obj = list.getJSONObject(i);
                Address model = new Address();
                // Keys map onto setters as lock_name to street, action to city, battery to
                // country, timestamp to state and duration to zip code. For example lock_name
                // "Gate", action "open" and an empty battery and timestamp give street Gate, city
                // open, and an empty country and state; the formatters run only on non-empty
                // values.
                model.setStreet((!TextUtils.isEmpty(obj.getString("lock_name"))) ? obj.getString("lock_name") : "");
                model.setCity((!TextUtils.isEmpty(obj.getString("action"))) ? obj.getString("action") : "");
                try {
                    model.setCountry((!TextUtils.isEmpty(obj.getString("battery"))) ? obj.getString("battery") : "");
                } catch (Exception e) {
                    model.setCountry("");
                }
                model.setState((!TextUtils.isEmpty(obj.getString("timestamp"))) ? AppUtils.formatTimestampForDisplay(obj.getString("timestamp")) : "");
                model.setZipCode((!TextUtils.isEmpty(obj.getString("duration"))) ? AppUtils.formatDuration(obj.getString("duration")) : "");
                historyList.add(model);
            }
            // The adapter receives the new list only after every element has parsed.
            adapter.setItems(historyList);
        } catch (JSONException e) {
            // A malformed response leaves the adapter unchanged
        }
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            // Hides the progress bar so the view is not left in its loading state when the
            // fragment goes away.
            AppUtils.toggleProgressWithLayout(getActivity(), false, progressBar, formLayout);
        }
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            if(App.getInstance().isServerReachable()){
                loadHistory();
            }
        }

    }
    @Override
    public void onResume() {
        super.onResume();
        // Loads only while the fragment is attached, shown and resumed, so resuming a hidden page
        // sends no request.
        if (isAdded() && isVisible() && isResumed()) {
            if(App.getInstance().isServerReachable()){
                loadHistory();
            }
        }
    }
    @Override
    public void onRefresh() {
        // A swipe while offline, or while the fragment is hidden, shows the network message
        // instead of loading.
        if (isAdded() && isVisible() && isResumed() && App.getInstance().isServerReachable()) {
            loadHistory();
        }
        else{
            noHistoryText.setText("Network Not Detected");
            noHistoryText.setVisibility(View.VISIBLE);
        }
        // The swipe spinner is cleared at once; progressBar shows the progress of any load just
        // started.
        swipeRefresh.setRefreshing(false);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_history, container, false);
        if (getArguments() != null) {
            historyId = getArguments().getString("id");
        }
        progressBar = fragmentView.findViewById(R.id.history_progressbar);
        formLayout = fragmentView.findViewById(R.id.history_form);
        noHistoryText = fragmentView.findViewById(R.id.text_no_history);
        swipeRefresh = fragmentView.findViewById(R.id.history_srl);
        swipeRefresh.setOnRefreshListener(this);
        RecyclerView recycler_view = fragmentView.findViewById(R.id.history_rc);
        recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new HistoryAdapter(getContext(), historyList);
        recycler_view.setAdapter(adapter);

        if(App.getInstance().isServerReachable()){
            noHistoryText.setVisibility(View.GONE);
        }
        else{
            noHistoryText.setText("Network Not Detected");
            noHistoryText.setVisibility(View.VISIBLE);
        }
        return fragmentView;
    }

}
