/*
 * Stand-in for Firebase Cloud Messaging's delivery to the phone: a data message sent to the app
 * is handed, as Firebase hands it, to the service that the app's manifest registers for
 * com.google.firebase.MESSAGING_EVENT, started with the message data as string extras.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Push {

    private Push() {
    }

    @SuppressWarnings("unchecked")
    public static void deliver(Map<String, String> data) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo receiver = app.getPackageManager().resolveService(intent, 0);
        if (receiver == null) {
            throw new AssertionError("No service of the app receives push messages");
        }
        intent.setClassName(app, receiver.serviceInfo.name);
        data.forEach(intent::putExtra);
        Class<? extends Service> service;
        try {
            service = (Class<? extends Service>) Class.forName(receiver.serviceInfo.name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Robolectric.buildService(service, intent).create().startCommand(0, 1).destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
