/*
 * Lists WorkOrder records as history cards with a search filter. Tapping a card turns the shown
 * work order into JSON with Gson and opens PendingRequestDetails with it. ExpandableLockAdapter2
 * creates one of these per group and drives its filter through filterChildren. items is the full
 * list and filteredItems the shown one, and every count, bind and click reads filteredItems.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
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
import com.belderen.wmsenshub_enterprise.activity.PendingRequestDetails;
import com.belderen.wmsenshub_enterprise.services.AppUtils;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import app.model.WorkOrder;

public class RequestHistoryAdapter extends RecyclerView.Adapter<RequestHistoryAdapter.RequestHistoryViewHolder> implements Filterable {

    private Context context;
    private List<WorkOrder> items, filteredItems;

    public RequestHistoryAdapter(Context context, List<WorkOrder> items) {
        this.context = context;
        this.items = items;
        this.filteredItems = items;
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                List<WorkOrder> filtereds;

                // An empty query hands back the full list object, restoring every order.
                if (TextUtils.isEmpty(charSequence.toString())) {
                    filtereds = items;
                } else {
                    filtereds = new ArrayList<>();
                    for (WorkOrder request : items) {
                        // Case-insensitive match on date or location, as in PendingRequestAdapter,
                        // so query "dock" keeps an order located at "Dock 4". A null date or
                        // location throws here.
                        if (request.getDate().toLowerCase().contains(charSequence.toString().toLowerCase()) ||
                                request.getLocation().toLowerCase().contains(charSequence.toString().toLowerCase())
                        )
                            filtereds.add(request);
                    }
                }

                // The shown list is replaced only in publishResults, on the UI thread.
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
    public void onBindViewHolder(@NonNull RequestHistoryViewHolder holder, int position) {
        WorkOrder request = filteredItems.get(position);
        // By bind's parameter order, task shows the date, requester shows the location, status
        // shows the phone, and updated shows the summary.
        holder.bind(
                request.getDate(),
                request.getLocation(),
                request.getPhone(),
                request.getSummary()
        );
    }

    @NonNull
    @Override
    public RequestHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RequestHistoryViewHolder(LayoutInflater.from(context).inflate(R.layout.card_request_history, parent, false));
    }

    public class RequestHistoryViewHolder extends RecyclerView.ViewHolder {

        TextView taskNameView, requesterView, statusView, updatedView;
        View layoutView;

        public RequestHistoryViewHolder(@NonNull View itemView) {
            super(itemView);

            taskNameView = itemView.findViewById(R.id.text_task_name);
            requesterView = itemView.findViewById(R.id.text_requester);
            statusView = itemView.findViewById(R.id.text_status);
            updatedView = itemView.findViewById(R.id.text_updated_date);
            layoutView = itemView.findViewById(R.id.layout_request_history);


            // The click handler reads the position at tap time, so it follows rebinding of the
            // holder.
            layoutView.setOnClickListener((v)-> openDetails(v));
        }

        private void openDetails(View v) {
            Intent intent = new Intent(context, PendingRequestDetails.class);
            // The order at the tapped position in the shown list is sent as a JSON string under
            // the key "request.details.approve".
            intent.putExtra("request.details.approve", new Gson().toJson(filteredItems.get(getAdapterPosition())));
            context.startActivity(intent);
        }

        public void bind(String task, String requester, String status , String updated) {
            taskNameView.setText(task);
            requesterView.setText(requester);
            // The status is shown upper-cased but compared below in its original case, so only
            // exactly "approved" gets lock_color, while "Approved" gets red. A null status throws
            // at toUpperCase.
            statusView.setText(status.toUpperCase());

            if (status.equals("approved")){
                statusView.setTextColor(context.getResources().getColor(R.color.lock_color));
            }else {
                statusView.setTextColor(context.getResources().getColor(R.color.status_color_red));
            }

            // The updated value is formatted by AppUtils.formatDateWithZone.
            updatedView.setText(AppUtils.formatDateWithZone(updated));
        }
    }
}
