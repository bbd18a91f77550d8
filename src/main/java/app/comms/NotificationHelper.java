/*
 * Shows incoming-call and access notifications, or opens the call screen directly when the app is
 * in front. showCallNotification parses the call payload and picks a stream screen when a user and
 * session token are present, or the login screen otherwise. It then either posts a high-priority
 * notification with Accept and Decline actions or starts that screen at once.
 * showAccessNotification routes by its what string to the login, access or request screen. Each
 * show method first creates its channel, and the fixed IDs 0 and 1 make a new notification of each
 * kind replace the previous one.
 */
package app.comms;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.LoginActivity;
import com.belderen.wmsenshub_enterprise.activity.PeerCallerActivity;
import com.belderen.wmsenshub_enterprise.activity.RequestManagementActivity;
import com.belderen.wmsenshub_enterprise.activity.WebRtcStream;
import com.belderen.wmsenshub_enterprise.activity.accesslocks.AccessActivity;

import java.util.List;

import app.model.NotificationPayload;

public class NotificationHelper {
    Context context;
    /**
     * Access notifications use the default-importance channel; calls use the high-importance
     * channel with ringtone sound.
     */
    private final String CHANNEL_ID = "notification";
    private final String CALL_CHANNEL_ID = "notification_high";
    private static final int ACCESS_NOTIFICATION_ID = 0;
    private static final int CALL_NOTIFICATION_ID = 1;

    public NotificationHelper(Context context){

        this.context = context;
    }

    /**
     * Looks only at the first entry of the running-process list. It returns true when that entry
     * is this package at foreground importance.
     */
    @SuppressWarnings("deprecation")
    private boolean isAppForeground()
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = activityManager.getRunningAppProcesses();

        return  (appProcessInfos.get(0).processName.equalsIgnoreCase(context.getPackageName()) && appProcessInfos.get(0).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

   /**
    * Channels exist only from API 26 on; below that the builder's priority and defaults apply.
    * Creating a channel whose ID already exists does not add a second one, so this can run before
    * every notification.
    */
   private void createHighPriorityChannel(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            String name = context.getString(R.string.channel_name_high);
            String channelDescription = context.getString(R.string.channel_description_high);
            NotificationChannel channel  = new NotificationChannel(CALL_CHANNEL_ID,name,NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(channelDescription);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(ringtoneUri,Notification.AUDIO_ATTRIBUTES_DEFAULT);
            NotificationManager notificationManager =  context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void createDefaultChannel(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String name = context.getString(R.string.channel_name);
            String channelDescription = context.getString(R.string.channel_description);
            NotificationChannel channel  = new NotificationChannel(CHANNEL_ID,name,NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);
            NotificationManager notificationManager =  context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Colours the whole label. Below API 25 the span is skipped and the label stays plain.
     */
    private Spannable buildColoredText(String text, int color){

            Spannable spannable = new SpannableString(text);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), 0);
            }

    return spannable;
    }


    public void showCallNotification(String what, String data){

        createHighPriorityChannel();
        Intent callIntent;
        // When parse returns null, nothing is shown or started.
        NotificationPayload payload = NotificationPayload.parse(data);

        if(payload != null){

            App.getInstance().setVibrateOnScan(true);

            // A non-empty user ID and a non-empty session token are both needed to go straight to
            // a stream screen. Otherwise the login screen receives the stream ID and site name
            // along with a STREAM marker.
            if(!TextUtils.isEmpty(App.getInstance().getCurrentUserId()) && !TextUtils.isEmpty(App.getInstance().getSessionToken())){

                 callIntent = App.getInstance().isStreamPlayerEnabled() ? new Intent(context.getApplicationContext(), WebRtcStream.class) :
                        new Intent(context.getApplicationContext(), PeerCallerActivity.class);
                        // NEW_TASK is required because the activity is started from the
                        // application context, not from an activity.
                        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("STREAM_ID",payload.getStreamId()).putExtra("SITE_NAME",payload.getSiteName());

            }else {

                callIntent = new Intent(context, LoginActivity.class);
                callIntent.putExtra("wmsensehub.notification.extra", "STREAM").putExtra("STREAM_ID",payload.getStreamId()).putExtra("SITE_NAME",payload.getSiteName());
                // NEW_TASK together with CLEAR_TASK discards any existing task, so the login
                // screen starts on its own.
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            // In the background case a notification is posted. When the app is in front, the else
            // branch starts the call screen directly with no notification.
            if(!isAppForeground() && App.getInstance().isVibrateOnScan()){

                // Request code 1 with UPDATE_CURRENT makes a later call reuse this slot and
                // replace its extras, so both Accept and a tap on the notification open the newest
                // call.
                PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), CALL_NOTIFICATION_ID,
                        callIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Decline only broadcasts to DeclineReceiver and carries no call data.
                PendingIntent declineIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                        new Intent(context, DeclineReceiver.class), PendingIntent.FLAG_IMMUTABLE);

                    NotificationCompat.Action declineAction = new NotificationCompat.Action(android.R.drawable.ic_menu_call, buildColoredText("Decline", context.getResources().getColor(R.color.red)), declineIntent);
                    NotificationCompat.Action acceptAction = new NotificationCompat.Action(android.R.drawable.ic_menu_call, buildColoredText("Accept", context.getResources().getColor(R.color.green)), contentIntent);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CALL_CHANNEL_ID)
                    .setSmallIcon(R.drawable.appicon)
                    .setContentTitle(what)
                    .setContentText(payload.getSiteName())
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                    .setCategory(Notification.CATEGORY_CALL)
                    .addAction(declineAction)
                    .addAction(acceptAction);

                // The fixed ID 1 replaces any earlier call notification that is still showing.
                NotificationManagerCompat.from(context).notify(CALL_NOTIFICATION_ID, builder.build());

            }else {

                context.startActivity(callIntent);
            }
        }
    }

    public void showAccessNotification(String what, String content, String message){

        createDefaultChannel();
        Intent intent;

        // With no signed-in user, every kind goes to login with what passed as an extra. Only
        // after this check is what compared, so it must be non-null whenever a user is set.
        if(TextUtils.isEmpty(App.getInstance().getCurrentUserId())){

            intent = new Intent(context, LoginActivity.class);
            intent.putExtra("wmsensehub.notification.extra", what);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        }else  if(what.equals("ACCESS")){

            intent = new Intent(context, AccessActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        }else if(what.contains("REQUEST")){

            // Any what containing REQUEST opens the request screen and passes what as the tab to
            // select. ACCESS must match exactly.
            intent = new Intent(context, RequestManagementActivity.class);
            intent.putExtra("com.wm.active.tab", what);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        }else{

            // Unrecognised kinds post nothing.
            intent = null;
        }

        if(intent != null){

            // Request code 0 with UPDATE_CURRENT, together with the fixed notification ID 0, makes
            // each access notification replace the previous one and its target.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, ACCESS_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.appicon)
                    .setContentTitle("Wmsensehub Access Request")
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            NotificationManagerCompat.from(context).notify(ACCESS_NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Decline on the call notification: the call screen is not opened and the notification goes.
     */
    public static class DeclineReceiver extends BroadcastReceiver {
        /**
         * Cancels by the shared call ID 1, so it dismisses whichever call notification is
         * currently shown; no activity is started.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManagerCompat.from(context).cancel(CALL_NOTIFICATION_ID);
        }
    }
}
