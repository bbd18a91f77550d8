/*
 * Shows Product records as pending history cards in a RecyclerView. Product fields map onto the
 * card: model as the lock name, size as a server timestamp, barcode as battery, material as status
 * and tags as the image flag. A null list counts as zero rows, and setItems swaps the list and
 * redraws all rows. Each bind reformats the timestamp with a GMT offset, labels the photo type and
 * tints the status button by the status text.
 */
package app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.services.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.model.Product;

public class PendingHistoryAdapter extends RecyclerView.Adapter<PendingHistoryAdapter.PendingHistoryViewHolder> {
    private Context context;
    private List<Product> items;

    public PendingHistoryAdapter(Context context, List<Product> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list gives a count of zero, so the RecyclerView never calls onBindViewHolder and
        // items.get is not reached.
        if (items != null)
            return items.size();

        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull PendingHistoryViewHolder holder, int i) {
        holder.bind(items.get(i));
    }

    @NonNull
    @Override
    public PendingHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new PendingHistoryViewHolder(LayoutInflater.from(context).inflate(R.layout.card_pending_history, viewGroup, false));
    }

    public void setItems(List<Product> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public class PendingHistoryViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView, timestampView, batteryView, imageLabelView;
        private ImageView imageView;
        private Button statusButton;

        public PendingHistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.text_lock_name_pending);
            timestampView = itemView.findViewById(R.id.text_timestamp_pending);
            batteryView = itemView.findViewById(R.id.text_battery_pending);
            imageLabelView = itemView.findViewById(R.id.text_penging_image);
            statusButton = itemView.findViewById(R.id.button_status_pending);
            imageView = itemView.findViewById(R.id.image_only_pending);
        }

        private void bind(Product product) {
            String siteName;
            try {
                // An empty lock name (model) shows "-"; any exception while reading it falls back
                // to "#" plus the brand.
                if (TextUtils.isEmpty(product.getModel()))
                    siteName = "-";
                else
                    siteName = product.getModel();
            } catch (Exception ex) {
                siteName = "#" + product.getBrand();
            }
            nameView.setText(siteName);

            String formattedTime = "";

            try {
                // getSize holds the server timestamp string that is parsed here.
                Date generalDate = AppUtils.createServerDateFormat().parse(product.getSize());

                // Two-digit day, month and year, 12-hour time with AM or PM, then a literal GMT
                // and the offset of the device's default time zone, such as +05:30, or Z for UTC.
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy h:mm a 'GMT' XXX");

                formattedTime = format.format(generalDate);
            } catch (ParseException ex) {
                // an unparsable timestamp is shown as empty text
            }

            timestampView.setText(formattedTime);
            // isInStock is checked first, so a product both in stock and on sale is labelled "Pre
            // Operation Photo"; when both are false it is labelled "Nil".
            imageLabelView.setText(product.isInStock() ? "Pre Operation Photo" : product.isOnSale() ? "Post Operation Photo": "Nil");
            // "%" is always appended, so a null barcode shows as "null%" and "70" as "70%".
            batteryView.setText(product.getBarcode()+"%");
            // Same colour rules as HistoryAdapter, on the action (material); a null action throws here.
            if (product.getMaterial().equalsIgnoreCase("locked") || product.getMaterial().equalsIgnoreCase("checked out")) {
                statusButton.setBackgroundTintList(context.getResources().getColorStateList(R.color.status_color_green));
            } else if (product.getMaterial().equalsIgnoreCase("unlocked") || product.getMaterial().equalsIgnoreCase("checked in")) {
                statusButton.setBackgroundTintList(context.getResources().getColorStateList(R.color.status_color_red));
            } else {
                statusButton.setBackgroundTintList(context.getResources().getColorStateList(R.color.status_color_grey));
            }
            statusButton.setText(product.getMaterial().toUpperCase());

            // The photo icon shows only when tags is non-empty; null or "" hides it, and setting
            // both states keeps recycled cards right.
            imageView.setVisibility(
                    TextUtils.isEmpty(product.getTags()) ? View.GONE : View.VISIBLE
            );

        }
    }
}
