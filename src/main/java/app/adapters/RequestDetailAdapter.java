/*
 * Shows ChecklistItem records as check boxes that a search on the description can narrow, and
 * writes each tick straight back into the item objects. The full list items and the shown list
 * filteredItems start as the same object. The filter builds a new list from items that holds the
 * same ChecklistItem instances, so a box ticked while filtered stays ticked in the full list. Each
 * change is also reported to DetailListener with the row's position in the shown list.
 */
package app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belderen.wmsenshub_enterprise.R;

import java.util.ArrayList;
import java.util.List;

import app.model.ChecklistItem;

public class RequestDetailAdapter
        extends RecyclerView.Adapter<RequestDetailAdapter.DetailViewHolder>
        implements Filterable {

    private Context context;
    private List<ChecklistItem> items, filteredItems;
    private DetailListener listener;

    public RequestDetailAdapter(Context context, List<ChecklistItem> items, DetailListener listener) {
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
            protected FilterResults performFiltering(CharSequence charSequence) {
                // This local hides the field; the field itself is replaced only in publishResults,
                // on the UI thread.
                List<ChecklistItem> filteredItems;

                // An empty query returns items itself, bringing back every box with its current
                // state.
                if (TextUtils.isEmpty(charSequence.toString())) {
                    filteredItems = items;
                } else {
                    filteredItems = new ArrayList<>();
                    for (ChecklistItem item : items) {
                        // Case-insensitive substring search on the description only, so "pump"
                        // keeps "Check Pump Pressure".
                        if (item.getDescription().toLowerCase().contains(charSequence.toString().toLowerCase()))
                            filteredItems.add(item);
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredItems;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // This assignment targets the field, the list read by counting, binding and the
                // check listener.
                filteredItems = (List<ChecklistItem>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(@NonNull DetailViewHolder holder, int i) {
        holder.bind(i);
    }

    @NonNull
    @Override
    public DetailViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new DetailViewHolder(LayoutInflater.from(context).inflate(R.layout.card_request_detail, viewGroup, false));
    }

    class DetailViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;

        DetailViewHolder(@NonNull View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.check_request_detail_title);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The item is updated before the listener is told. The reported position
                    // indexes the shown list: with a filter leaving 2 of 10 items, ticking the
                    // second box reports 1.
                    filteredItems.get(getAdapterPosition()).setCompleted(isChecked);
                    listener.onDetailChecked(getAdapterPosition());
                }
            });
        }

        void bind(int position) {
            checkBox.setText(filteredItems.get(position).getDescription());
            // setChecked fires the OnCheckedChangeListener when it changes the state, so binding a
            // recycled box whose state differs also runs the handler above.
            checkBox.setChecked(filteredItems.get(position).isCompleted());
        }
    }

    public interface DetailListener {
        void onDetailChecked(int checkedPosition);
    }

    /**
     * Both lists point at the new list, clearing any active filter.
     */
    public void setItems(List<ChecklistItem> items) {
        this.items = items;
        this.filteredItems = items;

        notifyDataSetChanged();
    }
}
