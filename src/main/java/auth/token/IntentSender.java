/*
 * Contract for sending an intent, with completion reported through a value-less task.
 */
package auth.token;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public interface IntentSender {
    Task<Void> sendIntent(Intent intent);
}
