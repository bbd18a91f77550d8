/*
 * Handles the skip button of the warning dialog built by ShowWarningDialogTask. It dismisses the
 * dialog, then stores an error code, a log entry and a message on the activity; the task's
 * checkout flag picks which set is used. It then ends the operation through finishOperation(true).
 */
package com.belderen.wmsenshub_enterprise.activity.LockOperation;

import android.view.View;

class CancelCheckoutClickListener implements View.OnClickListener {
    final ShowWarningDialogTask task;

    CancelCheckoutClickListener(ShowWarningDialogTask task) {
        this.task = task;
    }
    public void onClick(View view) {
        task.activity.warningDialog.dismiss();
        if (task.checkout) {
            task.activity.errorCode = "2006";
            ControlActivity.addLogEntry(task.activity, "User decided to not lock after the warning");
            task.activity.errorMessage = "Please check out before leaving the site";
        } else {
            task.activity.errorCode = "2003";
            ControlActivity.addLogEntry(task.activity, "User cancelled check out operation");
            task.activity.errorMessage = "Please Lock the lock before leaving the site";
        }
        task.activity.finishOperation(true);
    }
}
