/*
 * Shows one category of locks as cards in a RecyclerView and lets the user filter them by name.
 * Each card shows the lock's battery, status, name, start and expiry time, and has icons for check
 * in/out, lock, unlock and firmware update. Taps and long presses are resolved through
 * getAdapterPosition() to a row of filteredItems and passed to an AccessListener, which does the
 * real work. The firmware path is a two-step flow: the holder saves the tapped lock, shows a
 * confirm dialog, and routes that dialog's buttons back into its own onClick.
 */
package app.adapters;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.accesslocks.AccessActivity;
import com.belderen.wmsenshub_enterprise.services.AppUtils;

import app.model.DetailInfo;
import firmware.update.FirmwareUpdateFragment;

import java.util.ArrayList;
import java.util.List;

public class AccessAdapter extends RecyclerView.Adapter<AccessAdapter.AccessViewHolder> implements Filterable {
    /**
     * The full list of rows passed in by the caller. Filtering only reads it.
     */
    private List<DetailInfo> items;
    /**
     * The rows currently shown. Every bind and every click index into this list, not into items,
     * so positions always match what is on screen.
     */
    private List<DetailInfo> filteredItems;
    private Context context;
    private AccessListener listener;
    /**
     * The group name. It is compared with the active_keys string to decide whether the controls
     * stay enabled and whether the checked-out marker is shown.
     */
    private String category;

    public AccessAdapter(Context context, List<DetailInfo> items, String category, AccessListener listener) {
        this.context = context;
        this.items= items;
        // Both fields start as the same list object, so the adapter shows every row until a filter
        // is published.
        filteredItems =items;
        this.listener=listener;
        this.category = category;
    }

    @Override
    public int getItemCount() {

        // Counts only the filtered rows, so the RecyclerView shrinks and grows with the search.
        return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
             protected FilterResults performFiltering(CharSequence keyword) {
                List<DetailInfo> found;
                // An empty keyword hands back the original items list itself, which undoes any
                // earlier filter.
                if (TextUtils.isEmpty(keyword.toString())) {
                    // performFiltering runs on a worker thread, so it only returns the list;
                    // publishResults sets filteredItems on the UI thread and redraws.
                    found = items;
                } else {
                    found = new ArrayList<>();
                    for (DetailInfo row : items) {
                        // Match is a case-insensitive substring test on the name, so the keyword
                        // "gate" keeps "North Gate" and "Gatehouse". Rows keep their original
                        // order.
                        if (row.getName().toLowerCase().contains(keyword.toString().toLowerCase())) {
                            found.add(row);

                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                return results;

             }

            @Override
              protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the shown list as a whole and redraws every card. Holders therefore
                // must not keep positions across a filter.
                filteredItems = (List<DetailInfo>) filterResults.values;
                notifyDataSetChanged();

            }
        };
    }

    @Override
    public void onBindViewHolder (@NonNull AccessViewHolder holder,int position){

        // setBattery parses the value as an int unless it is "factory". Any other non-numeric
        // value throws here.
        holder.setBattery(filteredItems.get(position).getBattery());


        holder.setName(filteredItems.get(position).getName(), filteredItems.get(position).isKey(), filteredItems.get(position).isCheckedOut());
        holder.setStatus(filteredItems.get(position).getStatus());
        holder.setCheckIcon(filteredItems.get(position).getAccessState(),filteredItems.get(position).isImmobiliser());

        // The start and expiry times are stored as numeric strings. Long.parseLong throws
        // NumberFormatException if either is empty or not a number, which stops the bind.
        holder.setExpiry(AppUtils.formatEpoch(Long.parseLong(filteredItems.get(position).getExpiryTime()),"dd/MM/yyyy hh:mm a"));
        holder.setStart(AppUtils.formatEpoch(Long.parseLong(filteredItems.get(position).getStartTime()),"dd/MM/yyyy hh:mm a"));
        // Runs after the setters, so a card outside the active-keys group ends up with its control
        // icons disabled and dimmed.
        holder.updateControlsEnabled();



    }

    /**
     * Shown on a long press of the lock or unlock icon. ResId is the id of the pressed view, and
     * it selects both the question text and the operation that the OK button sends.
     */
    private void showConfirmDialog(int position,int ResId)
    {
        String confirmtext="";
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.custom_alert_box);
        TextView messageText = dialog.findViewById(R.id.text_message);
        switch(ResId)
        {
            case R.id.access_lock:
                confirmtext="Do you want to proceed force locking operation?";
                break;
            case R.id.access_unlock:
                confirmtext="Do you want to proceed force unlocking operation?";
                break;
            // Any other view id leaves the method before the dialog is shown.
            default:
                return;
        }

        messageText.setText(confirmtext);
        // The row is read now, while the dialog opens. OK then acts on this lock even if the list
        // is filtered again while the dialog is open.
        DetailInfo lock = filteredItems.get(position);
        Button positive = dialog.findViewById(R.id.button_ok);
        Button negative = dialog.findViewById(R.id.button_skip);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                switch(ResId)
                {
                    case R.id.access_lock:
                        // A confirmed long press sends the force_lock or force_unlock string
                        // resource as the operation. A plain tap sends "locked" or "unlocked"
                        // instead.
                        listener.onOperationRequested(lock, context.getString(R.string.arg_force_lock));
                        break;
                    case R.id.access_unlock:
                        listener.onOperationRequested(lock, context.getString(R.string.arg_force_unlock));
                        break;
                }
            }
        });
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }




    @NonNull
    @Override
     public AccessAdapter.AccessViewHolder onCreateViewHolder (@NonNull ViewGroup parent,int viewType){
        // Passing false with the parent lets RecyclerView attach the card itself while the layout
        // params still come from the parent.
        return new AccessViewHolder(LayoutInflater.from(context).inflate(R.layout.card_access,parent,false));
     }



     /**
      * getAdapterPosition() is the index used to look up the clicked row in filteredItems.
      */
     class AccessViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView nameText, batteryText,startText;
        private Button statusButton;
        private TextView expiryText;
        private ImageView checkIcon, lockIcon, unlockIcon, batteryIcon, firmwareIcon;
         /**
          * The lock whose firmware icon was tapped; the firmware update path opens that lock.
          */
         private DetailInfo lock;
        AccessViewHolder(View view){
            super(view);

            // A tap anywhere else on the card opens the lock's details through the listener.
            view
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick ( View view){
                                    listener.onDetailsClicked(filteredItems.get(getAdapterPosition()));
                                }
                            }
                    );


            nameText = view.findViewById(R.id.access_name);
            statusButton = view.findViewById(R.id.button_access_status);
            batteryIcon = view.findViewById(R.id.access_batt_image);
            batteryText = view.findViewById(R.id.access_batt_text);


            lockIcon = view.findViewById(R.id.access_lock);
            // The lock and unlock icons take both tap and long press. The long press goes through
            // the confirm dialog in showConfirmDialog.
            lockIcon.setOnClickListener(this);
            lockIcon.setOnLongClickListener(this);

            unlockIcon = view.findViewById(R.id.access_unlock);
            unlockIcon.setOnClickListener(this);
            unlockIcon.setOnLongClickListener(this);
            checkIcon = view.findViewById(R.id.access_check);
            // The check icon reacts only to a plain tap. It has no long-press path.
            checkIcon.setOnClickListener(this);


            startText = view.findViewById(R.id.text_access_start);

            expiryText = view.findViewById(R.id.text_access_expiry);

            firmwareIcon = view.findViewById(R.id.image_firmware_update);
            firmwareIcon.setOnClickListener(this);

        }

        /**
         * Only ever disables. For any category other than active keys, the check, lock and unlock
         * icons are turned off.
         */
        private void updateControlsEnabled() {
            if (!category.equals(context.getString(R.string.active_keys))) {
                checkIcon.setEnabled(false);
                // An alpha of 63 out of 255 draws the icon at about 25% opacity, so it looks
                // greyed out.
                checkIcon.setImageAlpha(63);
                lockIcon.setEnabled(false);
                lockIcon.setImageAlpha(63);
                unlockIcon.setEnabled(false);
                unlockIcon.setImageAlpha(63);
            }

        }
        private void setExpiry(String expiryText)
        {
            this.expiryText.setText(expiryText);
        }

        private void setStart(String startText)
        {
            this.startText.setText(startText);
        }


        /**
         * Chooses a battery icon and label from a string that is either "factory" or an integer
         * level.
         */
        private void setBattery(String battery){

            // The check ignores case, so "FACTORY" works too. It shows the full icon with the
            // label "Factory" and does no parsing.
            if(battery.equalsIgnoreCase("factory"))
            {
                this.batteryIcon.setImageResource(R.drawable.batt3);
                this.batteryText.setText(String.format("%s","Factory"));

            }
            else
            {
                int iBatt=Integer.parseInt(battery);
                // Levels map to icons in steps of 25: 20 gives batt0, 40 gives batt1, 70 gives
                // batt2 and 90 gives batt3. A value from 101 to 254 matches no step, so the icon
                // is left unchanged.
                if((iBatt)<= 25) this.batteryIcon.setImageResource(R.drawable.batt0);
                else if((iBatt)<= 50) this.batteryIcon.setImageResource(R.drawable.batt1);
                else if((iBatt)<= 75) this.batteryIcon .setImageResource(R.drawable.batt2);
                else if((iBatt)<= 100) this.batteryIcon.setImageResource(R.drawable.batt3);
                //if we receive BATT value of 255 then we'll show the Image
                if(iBatt==255)
                {
                    // The reading 255 gets the full icon and a fixed symbol instead of a
                    // percentage.
                    this.batteryIcon.setImageResource(R.drawable.batt3);
                    this.batteryText.setText("\uD83D\uDD0C");
                }
                else
                {
                    // Any other level is shown as a percentage, for example 42 becomes "42%".
                    this.batteryText.setText(String.format("%s%%", iBatt));
                }
            }
        }

        /**
         * The icon shows the operation a tap will start. It uses the same test as onCheckClicked
         * in ExpandableLockAdapter. A state that contains "in", such as "Checked In", gets the
         * check-out icon. So does "unlocked" when the lock is not an immobiliser. Every other
         * state gets the check-in icon.
         */
        private void setCheckIcon(String item, boolean isImmobiliser){
            if(item.toLowerCase().contains("in") || (item.toLowerCase().contains("unlock")  && !isImmobiliser))
            {
                checkIcon.setImageResource(R.drawable.lock_check_out);
            }
            else
            {
                checkIcon.setImageResource(R.drawable.lock_check_in);
            }
        }

         /**
          * Key rows get one marker in front of the name. Checked-out rows get a different marker,
          * but only in the active-keys group. A key that is also checked out shows only the key
          * marker, because the first branch wins.
          */
         private void setName(String name,boolean isKey, boolean isCheckedOut){
            if (isKey) {
                name = "\uD83D\uDD35 " + name;
            }else if(isCheckedOut && category.equals(context.getString(R.string.active_keys))){
                name="\uD83D\uDD34 " + name;
            }
             this.nameText.setText(name);
         }

        private void setStatus(String status) {
            // Case-insensitive: "locked" gives green and "unlocked" gives red. Any other status,
            // including an empty one, gives grey.
            if (status.equalsIgnoreCase("locked")) {
                this.statusButton.setBackgroundTintList(context.getResources().getColorStateList(R.color.status_color_green));
            } else if (status.equalsIgnoreCase("unlocked")) {
                this.statusButton.setBackgroundTintList(context.getResources().getColorStateList(R.color.status_color_red));
            } else {
                this.statusButton.setBackgroundTintList(context.getResources().getColorStateList(R.color.status_color_grey));
            }
            // The status is shown upper-cased, for example "locked" becomes "LOCKED".
            this.statusButton.setText(status.toUpperCase());
        }



        /**
         * The dialog currently open for this holder, if any. Its skip and update buttons are wired
         * to this holder's onClick, which dismisses it.
         */
        private Dialog firmwareDialog;

        private void showFirmwareDialog() {
            firmwareDialog = new Dialog(context);
            firmwareDialog.setContentView(R.layout.dialog_firmware_update);
            // The dialog cannot be cancelled, so it closes only through skip or update.
            firmwareDialog.setCancelable(false);
            final Button update = firmwareDialog.findViewById(R.id.button_update);
            final Button skip = firmwareDialog.findViewById(R.id.button_skip);
            // The dialog's buttons use this holder as their listener, so onClick must handle their
            // ids next to the card's own ids.
            skip.setOnClickListener(this);
            update.setOnClickListener(this);
            firmwareDialog.show();
        }


        /**
         * Casts context to AccessActivity to reach its fragment manager. The adapter must
         * therefore be created with that activity as its context.
         */
        void openFirmwareUpdate(DetailInfo lock) {
            FirmwareUpdateFragment firmwareUpdateFragment = new FirmwareUpdateFragment(lock);
            firmwareUpdateFragment.setCancelable(true);
            firmwareUpdateFragment.show(((AccessActivity)context).getSupportFragmentManager(), FirmwareUpdateFragment.TAG);
        }

        @Override
        public void onClick(View v) {
            // Sends each tap by view id. Card icons are resolved to a row through
            // getAdapterPosition(). Dialog buttons use the saved lock field.
            switch (v.getId()) {
                case R.id.button_skip:
                    if (firmwareDialog != null) {
                        firmwareDialog.dismiss();
                    }
                    break;
                case R.id.button_update:
                    // Opens the update for the lock saved when the firmware icon was tapped, then
                    // closes the confirm dialog.
                    openFirmwareUpdate(lock);
                    if (firmwareDialog != null) {
                        firmwareDialog.dismiss();
                    }
                    break;
                case R.id.image_firmware_update:
                    // The row must be saved before the dialog opens, because the update button
                    // runs later and reads only this field.
                    lock = filteredItems.get(getAdapterPosition());
                    showFirmwareDialog();
                    break;
                case R.id.access_check:
                    listener.onCheckClicked(filteredItems.get(getAdapterPosition()));
                    break;
                case R.id.access_lock:
                    // A plain tap asks for an ordinary lock with the operation "locked". The
                    // listener still runs its own checks before anything happens.
                    listener.onOperationRequested(filteredItems.get(getAdapterPosition()), "locked");
                    break;
                case R.id.access_unlock:
                    listener.onOperationRequested(filteredItems.get(getAdapterPosition()), "unlocked");
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so the same press does not also fire the
            // plain-tap lock or unlock.
            showConfirmDialog(getAdapterPosition(),v.getId());
            return true;

        }
    }




    /**
     * Callbacks for card actions. onCheckClicked comes from the check icon, onDetailsClicked from
     * a tap on the card, and onOperationRequested from the lock and unlock icons or their confirm
     * dialog.
     */
    public interface AccessListener{
         void onCheckClicked(DetailInfo item);
         void onDetailsClicked(DetailInfo item);
         void onOperationRequested(DetailInfo item, String operation);
 }

}
