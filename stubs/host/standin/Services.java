/*
 * Stand-in for the system's part in binding to one of the app's own services, which Robolectric
 * leaves out (a bound connection gets no binder there and the service is never created): the
 * service is created as the system creates it for its client, and a bind to it hands the
 * connection the binder that its onBind returns.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Services {

    private Services() {
    }

    /** Makes the app's service bindable; returns the service that its clients will reach. */
    public static <T extends Service> T bindable(Class<T> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service);
        T created = Robolectric.buildService(service, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service), created.onBind(intent));
        return created;
    }
}
