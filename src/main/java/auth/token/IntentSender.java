package auth.token;

import android.content.Intent;

/**
 * Sends an intent and returns a task that completes when sending finishes.
 */
public interface IntentSender {
    c3.l_2<Void> sendIntent(Intent intent);
}
