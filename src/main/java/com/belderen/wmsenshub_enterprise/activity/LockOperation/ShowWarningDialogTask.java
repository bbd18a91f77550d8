/*
 * When run, builds and shows a warning dialog on the ControlActivity and stores it in
 * activity.warningDialog, so that both click listeners can dismiss it. The OK button always goes
 * to SiteListClickListener. The skip button is hidden in single-button mode, or else wired to
 * CancelCheckoutClickListener, which reads this task's checkout flag.
 */
package com.belderen.wmsenshub_enterprise.activity.LockOperation;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belderen.wmsenshub_enterprise.R;

class ShowWarningDialogTask implements Runnable {
    final boolean checkout;
    final ControlActivity activity;
    final String message;
    final boolean singleButton;
    final boolean okLabel;

    ShowWarningDialogTask(ControlActivity activity, String message, boolean singleButton, boolean okLabel, boolean checkout) {
        this.activity = activity;
        this.message = message;
        this.singleButton = singleButton;
        this.okLabel = okLabel;
        this.checkout = checkout;
    }
    public void run() {
        activity.warningDialog = new Dialog(activity);
        activity.warningDialog.setContentView(R.layout.custom_alert_box);
        // Not cancelable, so back presses and outside taps cannot close it; only the button
        // listeners dismiss it.
        activity.warningDialog.setCancelable(false);
        ((TextView) activity.warningDialog.findViewById(R.id.text_message)).setText(message);
        Button button = activity.warningDialog.findViewById(R.id.button_ok);
        // With two buttons, okLabel picks the OK text, "Ok" or "Yes"; in single-button mode the
        // layout's own label stays.
        if (!singleButton) {
            button.setText(okLabel ? "Ok" : "Yes");
        }
        Button button2 = activity.warningDialog.findViewById(R.id.button_skip);
        button.setOnClickListener(new SiteListClickListener(this));
        if (singleButton) {
            button2.setVisibility(View.GONE);
        } else {
            button2.setOnClickListener(new CancelCheckoutClickListener(this));
        }
        activity.warningDialog.show();
    }
}
