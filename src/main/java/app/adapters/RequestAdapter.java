/*
 * Lists Measurement records as title and info cards, with a search filter and a tap callback
 * through RequestListener. items holds the full list and filteredItems the shown one. setItems
 * points both at the new list, which drops any active filter. The Filter rebuilds filteredItems
 * from items by matching the value text. Counting, binding and click lookups all use
 * filteredItems.
 */
package app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belderen.wmsenshub_enterprise.R;

import java.util.ArrayList;
import java.util.List;

import app.model.Measurement;

public class RequestAdapter
        extends RecyclerView.Adapter<RequestAdapter.RequestViewHolder>
        implements Filterable {

    private Context context;
    private List<Measurement> items, filteredItems;
    private RequestListener listener;

    public RequestAdapter(Context context, List<Measurement> items, RequestListener listener) {
        this.context = context;
        this.items = items;
        this.filteredItems = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Measurement> filtereds;

                // An empty query returns items itself, so clearing the search shows every
                // measurement again.
                if (TextUtils.isEmpty(constraint.toString())) {
                    filtereds = items;
                } else {
                    filtereds = new ArrayList<>();
                    for (Measurement request : items) {
                        // Only the value is searched, ignoring case: query "12" keeps a value
                        // "12.5", but not an item whose unit alone contains "12".
                        if (request.getValue().toLowerCase().contains(constraint.toString().toLowerCase()))
                            filtereds.add(request);
                    }
                }

                // The shown list is replaced only in publishResults, on the UI thread.
                FilterResults filterResults = new FilterResults();
                filterResults.values = filtereds;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filteredItems = (List<Measurement>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RequestViewHolder holder, int position) {
        // The title shows the value and the info line shows the unit.
        holder.bind(filteredItems.get(position).getValue(), filteredItems.get(position).getUnit());
    }

    @NonNull
    @Override
    public RequestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RequestViewHolder(LayoutInflater.from(context).inflate(R.layout.card_request, parent, false));
    }

    /**
     * A filter active before this call is not reapplied; all new items show until the filter is
     * run again.
     */
    public void setItems(List<Measurement> items) {
        this.items = items;
        this.filteredItems = items;

        notifyDataSetChanged();
    }

    class RequestViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView, infoView;

        RequestViewHolder(View view) {
            super(view);

            titleView = view.findViewById(R.id.request_title);
            infoView = view.findViewById(R.id.request_info);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is attached once per holder and reads the position at tap time,
                    // so it stays right after the holder is rebound to another row.
                    listener.onRequestClick(filteredItems.get(getAdapterPosition()));
                }
            });
        }

        private void bind(String title, String info) {
            titleView.setText(title);
            infoView.setText(info);
        }
    }

    public interface RequestListener {
        void onRequestClick(Measurement request);
    }
}
