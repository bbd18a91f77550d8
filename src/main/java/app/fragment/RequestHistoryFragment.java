/*
 * Shows approved and rejected work orders as the groups of an expandable, searchable list. The two
 * lists come from the constructor or, after the system recreates the fragment, from the hosting
 * RequestManagementActivity. loadGroups turns each non-empty list into a group titled from a
 * string resource, builds the adapter and expands the first group; search text from the options
 * menu goes to the adapter's filterChildren.
 */
package app.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.adapters.ExpandableLockAdapter2;
import app.model.WorkOrder;

import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.RequestManagementActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RequestHistoryFragment extends Fragment implements SearchView.OnQueryTextListener {

    ExpandableListView expandableList;
    ExpandableLockAdapter2 adapter;
    /**
     * Maps each group title to its orders; groupTitles holds the same titles in display order,
     * since the map keeps no order.
     */
    HashMap<String, List<WorkOrder>> groupedItems = new HashMap<>();
    List<String> groupTitles;
    TextView emptyText;
    LinearLayout formLayout;
    List<WorkOrder> approvedList;
    List<WorkOrder> rejectedList;

    /**
     * The form the system uses when it recreates the fragment (after a rotation, say); the lists
     * then come from the activity in onCreateView.
     */
    public RequestHistoryFragment() {
    }

    /**
     * Either list may be null or empty, and such a list gives no group.
     */
    public RequestHistoryFragment(List<WorkOrder> approvedList, List<WorkOrder> rejectedList) {
        this.approvedList = approvedList;
        this.rejectedList = rejectedList;
    }

    private void loadGroups() {
        groupedItems = new HashMap<>();
        groupTitles = new ArrayList<>();
        // Approved is added first, so it is group 0 whenever it has orders; with no approved and
        // three rejected orders, only the rejected group exists and it is the one expanded.
        if (approvedList != null && approvedList.size() > 0) {
            groupedItems.put(getString(R.string.approved_history), approvedList);
            groupTitles.add(getString(R.string.approved_history));
        }
        if (rejectedList != null && rejectedList.size() > 0) {
            groupedItems.put(getString(R.string.rejected_history), rejectedList);
            groupTitles.add(getString(R.string.rejected_history));
        }

        // Null and empty lists alike give no group.
        if (groupTitles.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            // Returning here means no adapter is built, so search calls do nothing.
            return;
        }
        emptyText.setVisibility(View.GONE);
        adapter = new ExpandableLockAdapter2(getContext(), groupTitles, groupedItems);
        expandableList.setAdapter(adapter);
        // Group 0 always exists here, because the check above returned when there were no titles.
        expandableList.expandGroup(0);
        // Hands the adapter the same titles and map it was constructed with.
        refreshAdapter();
    }

    private void refreshAdapter() {
        adapter.setData(groupTitles, groupedItems);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }
        super.onOptionsItemSelected(item);
        // Returns true in every case, marking the item as handled even when it is not home.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter != null) {
            // Every change, including an empty string, goes to filterChildren.
            adapter.filterChildren(newText);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (adapter != null) {
            adapter.filterChildren(query);
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu runs and adds the search view.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.request_management, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.request_management_search).getActionView();
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(this);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_request_history, container, false);
        emptyText = fragmentView.findViewById(R.id.text_no_request_history);
        formLayout = fragmentView.findViewById(R.id.request_history_form);
        expandableList = fragmentView.findViewById(R.id.expandable_list_request_history);
        // Only approvedList is tested; when it is null both lists are taken from the activity,
        // replacing any rejected list given to the constructor.
        if (approvedList == null && getActivity() instanceof RequestManagementActivity) {
            approvedList = ((RequestManagementActivity) getActivity()).getApprovedRequests();
            rejectedList = ((RequestManagementActivity) getActivity()).getRejectedRequests();
        }
        // The views must be found before loadGroups runs, since it sets the empty message and
        // attaches the adapter.
        loadGroups();
        return fragmentView;
    }

}
