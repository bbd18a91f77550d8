/*
 * Handles the warning dialog's OK button: it dismisses the activity's warningDialog, then moves
 * the ControlActivity to its "site_list" step.
 */
package com.belderen.wmsenshub_enterprise.activity.LockOperation;

import android.view.View;

class SiteListClickListener implements View.OnClickListener {
    final ShowWarningDialogTask task;

    SiteListClickListener(ShowWarningDialogTask task) {
        this.task = task;
    }
    public void onClick(View view) {
        task.activity.warningDialog.dismiss();
        task.activity.navigateStep("site_list");
    }
}
