/*
 * Lists Address records in a RecyclerView with the card_history layout, passing five address
 * fields to a holder that shows them as lock name, status, timestamp, duration and battery. The
 * status text picks the tint of the status button and decides whether the duration row appears. An
 * empty battery value hides the battery label and value. setItems replaces the list and redraws
 * every row.
 */
package app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belderen.wmsenshub_enterprise.R;

import java.util.List;

import app.model.Address;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
    private Context context;
    private List<Address> items;

    public HistoryAdapter(Context context, List<Address> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int i) {
        // bind takes name, status, timestamp, duration and battery in that order, so the street is
        // shown as the name, the city as the status, the state as the timestamp, the zip code as
        // the duration and the country as the battery text.
        holder.bind(items.get(i).getStreet(),items.get(i).getCity(), items.get(i).getState(),items.get(i).getZipCode(), items.get(i).getCountry());
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new HistoryViewHolder(LayoutInflater.from(context).inflate(R.layout.card_history,viewGroup, false));
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {
        private TextView lockNameView, timestampView, batteryLabel, batteryView, durationLabel, durationView;
        private Button statusButton;

        HistoryViewHolder(View view) {
            super(view);

            lockNameView = view.findViewById(R.id.text_history_lock_name);
            timestampView = view.findViewById(R.id.text_history_timestamp);
            batteryLabel = view.findViewById(R.id.label_history_battery);
            batteryView = view.findViewById(R.id.text_history_battery);
            durationLabel = view.findViewById(R.id.label_history_duration);
            durationView = view.findViewById(R.id.text_history_duartion);
            statusButton = view.findViewById(R.id.button_history_status);
        }

        /**
         * Called for recycled holders too, so each branch sets visibility both ways rather than
         * only hiding.
         */
        private void bind(String name, String status, String timestamp, String duration, String battery) {
            lockNameView.setText(name);
            timestampView.setText(timestamp);
            durationView.setText(duration);

            // TextUtils.isEmpty treats null and "" alike: battery "85" shows "85%" with its label,
            // while null or "" hides both.
            if (TextUtils.isEmpty(battery)){
                batteryView.setVisibility(View.GONE);
                batteryLabel.setVisibility(View.GONE);
            } else {
                batteryView.setVisibility(View.VISIBLE);
                batteryLabel.setVisibility(View.VISIBLE);
                batteryView.setText(battery + "%");
            }

            // Matching ignores case: "Locked" or "CHECKED OUT" give green, "unlocked" or "checked
            // in" give red, and any other text gives grey. A null status throws here.
            if (status.equalsIgnoreCase("locked") || status.equalsIgnoreCase("checked out")) {
                statusButton.setBackgroundTintList(context.getResources().getColorStateList(R.color.status_color_green));
                // The duration row can appear only in the green case, and only when the duration
                // is non-empty.
                if (!TextUtils.isEmpty(duration)) {
                    durationLabel.setVisibility(View.VISIBLE);
                    durationView.setVisibility(View.VISIBLE);
                } else {
                    durationLabel.setVisibility(View.GONE);
                    durationView.setVisibility(View.GONE);
                }
            } else if (status.equalsIgnoreCase("unlocked") || status.equalsIgnoreCase("checked in")) {
                statusButton.setBackgroundTintList(context.getResources().getColorStateList(R.color.status_color_red));
                durationLabel.setVisibility(View.GONE);
                durationView.setVisibility(View.GONE);
            } else {
                statusButton.setBackgroundTintList(context.getResources().getColorStateList(R.color.status_color_grey));
                durationLabel.setVisibility(View.GONE);
                durationView.setVisibility(View.GONE);
            }
            // The button shows the status upper-cased, so "checked in" becomes "CHECKED IN".
            statusButton.setText(status.toUpperCase());
        }
    }

    public void setItems(List<Address> items){
        this.items = items;
        notifyDataSetChanged();
    }
}
