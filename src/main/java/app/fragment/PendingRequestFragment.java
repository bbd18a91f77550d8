/*
 * Shows pending work order requests in a searchable list. The list comes from the constructor or,
 * when the system recreates the fragment, from the hosting RequestManagementActivity, and the
 * adapter is built only for a non-empty list. The search view in the options menu passes queries
 * to the adapter's filter, and a tapped request opens PendingRequestDetails with the order
 * serialized as JSON.
 */
package app.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.PendingRequestAdapter;
import app.model.WorkOrder;

import com.google.gson.Gson;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.PendingRequestDetails;
import com.belderen.wmsenshub_enterprise.activity.RequestManagementActivity;

import java.util.List;

public class PendingRequestFragment extends Fragment implements PendingRequestAdapter.PendingRequestListener, SearchView.OnQueryTextListener {

    /**
     * Stays null when neither the constructor nor the activity supplies a list, and the empty
     * message then shows.
     */
    private List<WorkOrder> requests;
    private PendingRequestAdapter adapter;
    private TextView emptyText;

    public PendingRequestFragment() {}

    /**
     * The activity builds the fragment through this constructor. The no argument form, which the
     * system uses when it recreates the fragment (after a rotation, say), takes the activity's
     * list in onCreateView.
     */
    public PendingRequestFragment(List<WorkOrder> requests) {
        this.requests = requests;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home closes the hosting activity; returning false leaves the event unconsumed for
            // other handlers.
            getActivity().finish();
        }
        super.onOptionsItemSelected(item);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestClick(WorkOrder request) {
        Intent i = new Intent(getContext(), PendingRequestDetails.class);
        // The whole work order travels as a Gson JSON string under the request.details.approve
        // extra.
        i.putExtra("request.details.approve", new Gson().toJson(request));
        startActivity(i);

    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Every change is passed on, so clearing the search restores the full list.
        if (query != null) {
            // adapter is null when the list was empty, so typing then does nothing.
            if (adapter != null) {
                adapter.getFilter().filter(query);
            }
        }
        // Returning false lets the SearchView carry out its default behaviour as well.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // An empty submit is ignored; clearing the search is handled by onQueryTextChange.
        if (!TextUtils.isEmpty(query)) {
            if (adapter != null) {
                adapter.getFilter().filter(query);
            }
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the menu callbacks below are never invoked and no search view appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Uses the activity's inflater rather than the one passed in; both inflate the same menu
        // resource.
        getActivity().getMenuInflater().inflate(R.menu.request_management, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.request_management_search).getActionView();
        // Without a SearchManager no listener is attached, so the search field filters nothing.
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(this);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_pending_request, container, false);
        RecyclerView recyclerView = fragmentView.findViewById(R.id.recycler_pending_request);
        emptyText = fragmentView.findViewById(R.id.text_no_request);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Only a RequestManagementActivity host can refill the list; any other host leaves it
        // null.
        if (requests == null && getActivity() instanceof RequestManagementActivity) {
            requests = ((RequestManagementActivity) getActivity()).getPendingRequests();
        }
        if (requests != null && requests.size() > 0) {
            adapter = new PendingRequestAdapter(getContext(), requests, this);
            recyclerView.setAdapter(adapter);
            emptyText.setVisibility(View.GONE);
        }
        else {
            emptyText.setVisibility(View.VISIBLE);
        }
        return fragmentView;
    }

}
