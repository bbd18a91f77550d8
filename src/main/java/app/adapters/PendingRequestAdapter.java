/*
 * Shows WorkOrder records as pending request cards that a text search can narrow, and reports a
 * tap on a card through PendingRequestListener. The adapter keeps two lists: items, the full data
 * from the constructor, and filteredItems, what is displayed. Both are the same list until a
 * filter runs. The filter matches on date and location. Counting, binding and click handling all
 * read filteredItems, so positions agree with what is on screen.
 */
package app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.services.AppUtils;

import java.util.ArrayList;
import java.util.List;

import app.model.WorkOrder;

public class PendingRequestAdapter
        extends RecyclerView.Adapter<PendingRequestAdapter.PendingRequestViewHolder>
        implements Filterable {

    private Context context;
    /**
     * filteredItems starts as the very same list object as items and is replaced only in
     * publishResults.
     */
    private List<WorkOrder> items, filteredItems;
    private PendingRequestListener listener;

    public PendingRequestAdapter(Context context, List<WorkOrder> items,
                                 PendingRequestListener listener) {
        this.context = context;
        this.items = items;
        this.filteredItems = items;
        this.listener = listener;
    }

    public interface PendingRequestListener {
        void onRequestClick(WorkOrder request);
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call; android.widget.Filter runs performFiltering on a
        // worker thread and publishResults on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                List<WorkOrder> filtereds;

                // An empty query returns the full list itself, not a copy, so every item comes
                // back.
                if (TextUtils.isEmpty(charSequence.toString())) {
                    filtereds = items;
                } else {
                    filtereds = new ArrayList<>();
                    for (WorkOrder request : items) {
                        // Case-insensitive substring match on date or location, so query "north"
                        // keeps an order whose location is "North Gate". A null date or location
                        // throws here.
                        if (request.getDate().toLowerCase().contains(charSequence.toString().toLowerCase()) ||
                                request.getLocation().toLowerCase().contains(charSequence.toString().toLowerCase())
                        )
                            filtereds.add(request);
                    }
                }

                // The shown list is replaced only in publishResults, on the UI thread, together
                // with the notification.
                FilterResults filterResults = new FilterResults();
                filterResults.values = filtereds;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                filteredItems = (List<WorkOrder>) filterResults.values;

                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(@NonNull PendingRequestViewHolder holder, int i) {
        // By bind's parameter order, the name view shows the date, the requester view shows the
        // location, the date view shows the contact name, and the reviewed marker follows
        // isUrgent.
        holder.bind(
                filteredItems.get(i).getDate(),
                filteredItems.get(i).getLocation(),
                filteredItems.get(i).getContactName(),
                filteredItems.get(i).isUrgent()
        );
    }

    @NonNull
    @Override
    public PendingRequestViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new PendingRequestViewHolder(LayoutInflater.from(context).inflate(R.layout.card_pending_request, viewGroup, false));
    }

    public class PendingRequestViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView, requesterView ,dateView, reviewedView;
        private ImageView approveImage;
        private ConstraintLayout layout;

        public PendingRequestViewHolder(@NonNull View itemView) {
            super(itemView);
            
            nameView = itemView.findViewById(R.id.text_prequest_name);
            requesterView = itemView.findViewById(R.id.text_prequest_by);
            approveImage = itemView.findViewById(R.id.image_prequest_approve);
            dateView = itemView.findViewById(R.id.text_request_date);
            reviewedView = itemView.findViewById(R.id.text_prequest_reviewed);
            layout = itemView.findViewById(R.id.layout_prequest);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position indexes filteredItems, so after filtering a tap reports the
                    // order on screen, not the one at the same index in the full list.
                    listener.onRequestClick(filteredItems.get(getAdapterPosition()));
                }
            });
        }

        public void bind(String name, String requester, String date, boolean reviewed) {
            nameView.setText(name);
            requesterView.setText(requester);
            // The date string goes through AppUtils.formatDateWithZone before display.
            dateView.setText(AppUtils.formatDateWithZone(date));
            // Set both ways so a recycled card does not keep another row's marker.
            reviewedView.setVisibility(reviewed ? View.VISIBLE : View.GONE);
        }
    }
}
