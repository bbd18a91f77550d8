/*
 * Receives Firebase data messages and shows a local notification through NotificationHelper. The
 * keys for title, body and type come from string resources. A type of "STREAM", in any letter
 * case, shows a call-style notification. Any other type shows an access notification, but only
 * when both title and body are present.
 */
package com.belderen.wmsenshub_enterprise.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belderen.wmsenshub_enterprise.R;

import app.comms.NotificationHelper;

import java.util.Map;

public class NotificationService extends FirebaseMessagingService {

    private static final String TAG = NotificationService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> messageData = remoteMessage.getData();
        NotificationHelper notificationHelper = new NotificationHelper(NotificationService.this);
        String title = messageData.get(getString(R.string.notification_title));
        String body = messageData.get(getString(R.string.notification_body));
        String notificationType = messageData.get(getString(R.string.notification_type));

        // A "STREAM" message is shown even when its title or body is null.
        if(notificationType != null && notificationType.equalsIgnoreCase("STREAM")) {
            showStreamNotification(title, body);
        } else {
            if (title != null && body != null) {
                notificationHelper.showAccessNotification(notificationType, title, body);
            }
        }
    }

    /**
     * Builds its own NotificationHelper rather than reusing the one created in onMessageReceived.
     */
    private void showStreamNotification(String title, String body) {
        NotificationHelper notificationHelper = new NotificationHelper(this);
        notificationHelper.showCallNotification(title, body);
    }

}
