/*
 * Shows a list of alert entries as cards with a time and a message. Each card is tinted by the
 * entry's type, and setAlerts swaps in a new list and redraws.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belderen.wmsenshub_enterprise.R;

import app.model.Setting;

import java.util.List;

public class AlertAdapter extends RecyclerView.Adapter<AlertAdapter.AlertViewHolder> {
    /**
     * Replaced as a whole by setAlerts. It is never edited in place.
     */
    private List<Setting> alerts;
    private Context context;

    public AlertAdapter(Context context, List<Setting> alerts) {
        this.context = context;
        this.alerts = alerts;
    }

    @Override
    public int getItemCount() {

        return alerts.size();
    }

    @Override
    public void onBindViewHolder(@NonNull AlertViewHolder holder, int position) {
        // The time and message are shown as given, with no formatting.
        holder.bind(alerts.get(position).getTime(),alerts.get(position).getMessage());
        // The type is matched after lower-casing, so "Warning" and "WARNING" both give orange. Any
        // type not listed, such as "info", falls to the default lock colour.
        switch (alerts.get(position).getType().toLowerCase()){
            case "success":
                holder.setCardColor(context.getResources().getColor(R.color.darkgreen));
                break;
            case "warning":
                holder.setCardColor(context.getResources().getColor(R.color.orange));
                break;
            case "danger":
                holder.setCardColor(context.getResources().getColor(R.color.red));
                break;
            case "metal":
                holder.setCardColor(context.getResources().getColor(R.color.blue));
                break;
            default:
                holder.setCardColor(context.getResources().getColor(R.color.lock_color));
                break;
        }

    }

    @NonNull
    @Override
    public AlertViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent for layout params but does not attach the card, because
        // RecyclerView does that itself.
        return new AlertViewHolder(LayoutInflater.from(context).inflate(R.layout.card_alert, parent, false));
    }

    class AlertViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private TextView timeText, messageText;

        AlertViewHolder(View view) {
            super(view);
            timeText = view.findViewById(R.id.alert_time);
            messageText = view.findViewById(R.id.alert_message);
            cardView = view.findViewById(R.id.alert_layout);
        }

        private void bind(String timeText, String messageText) {
            this.timeText.setText(timeText);
            this.messageText.setText(messageText);
        }

        private void setCardColor(int cardColor) {
            cardView.setCardBackgroundColor(cardColor);
        }


    }


    /**
     * Redraws every card. There is no item-level diff, so any scroll-driven animation for single
     * rows is lost.
     */
    public void setAlerts(List<Setting> alerts) {
        this.alerts = alerts;
        notifyDataSetChanged();
    }


}
