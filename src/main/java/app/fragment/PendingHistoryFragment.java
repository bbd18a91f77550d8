/*
 * Lists the pending history entries kept on the device for the current server and user.
 * loadPendingHistory reads an encrypted JSON list from the app preferences, decrypts it, turns it
 * into Product objects with Gson, keeps the matching ones and sets the empty message. It runs in
 * onCreateView before the adapter is built, and again on each swipe, after which the new list goes
 * to the adapter.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.PendingHistoryAdapter;
import app.model.Product;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.services.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class PendingHistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Null when nothing is stored; otherwise holds only the entries that passed the server and
     * user filter.
     */
    private List<Product> pendingList;
    private PendingHistoryAdapter adapter;
    private ProgressBar progressBar;
    private LinearLayout formLayout;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyText;


    public PendingHistoryFragment() {}

    private void loadPendingHistory(){
        AppUtils.toggleProgressWithLayout(this.getActivity(), true, progressBar, formLayout);

        List<Product> temp = new ArrayList<>();
        // The preference key is stored in encrypted form, so the lookup encrypts "historyarray"
        // and matches only if that yields the same string that was used when writing.
        if (App.getInstance().getAppPrefs() != null && App.getInstance().getAppPrefs().contains(AppUtils.aesGcmEncrypt("historyarray"))) {
            // The empty default is reached only if the key disappears between contains and
            // getString.
            pendingList = new Gson().fromJson(AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("historyarray"), "")), new TypeToken<List<Product>>() {}.getType());

            // Only keep the items that belong to the current server and serial number.
            for (Product p : pendingList) {
                // An entry is dropped when its label or color is empty, or when the server URL or
                // user id is empty; the label must equal the server URL and the color must equal
                // the user id.
                if(!TextUtils.isEmpty(p.getLabel()) && !TextUtils.isEmpty(App.getInstance().getServerUrl()) && !TextUtils.isEmpty(p.getColor()) && !TextUtils.isEmpty(App.getInstance().getCurrentUserId())){
                    if ((p.getLabel().equals(App.getInstance().getServerUrl())) && (p.getColor().equals(App.getInstance().getCurrentUserId()))){
                        temp.add(p);
                    }
                }
            }

        }
        else {
            // No stored list gives null rather than an empty list, and the adapter then receives
            // null.
            temp = null;
        }
        pendingList = temp;

        if (pendingList != null && pendingList.size() > 0) {
            emptyText.setVisibility(View.GONE);
        }
        else {
            emptyText.setVisibility(View.VISIBLE);
        }
        AppUtils.toggleProgressWithLayout(this.getActivity(), false, progressBar, formLayout);
    }

    @Override
    public void onRefresh() {
        // Reload the pending list and hand it to the adapter
        loadPendingHistory();
        swipeRefresh.setRefreshing(false);
        // The adapter is updated after the reload, so it gets the freshly filtered list.
        adapter.setItems(pendingList);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_pending_history, container, false);
        // The views must be found before loadPendingHistory runs, since it toggles the progress
        // views and sets the empty message.
        progressBar = fragmentView.findViewById(R.id.pending_progressbar);
        formLayout = fragmentView.findViewById(R.id.pending_form);
        emptyText = fragmentView.findViewById(R.id.text_no_pending);
        swipeRefresh = fragmentView.findViewById(R.id.pending_srl);
        swipeRefresh.setOnRefreshListener(this);
        // Load the pending list stored in shared preferences
        loadPendingHistory();
        RecyclerView recycler_view = fragmentView.findViewById(R.id.recycler_pending_history);
        recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new PendingHistoryAdapter(getContext(), pendingList);
        recycler_view.setAdapter(adapter);
        return fragmentView;
    }
}
