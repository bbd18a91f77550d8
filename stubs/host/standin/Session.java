/*
 * The host's side of signing in: a person who types the server address, e-mail and password into
 * the app's real LoginActivity (reached from SplashActivity) and taps Login, with the server
 * stand-in answering. Shared by the tests of every job that a signed-in user does.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.LoginActivity;
import com.belderen.wmsenshub_enterprise.activity.SplashActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

public final class Session {

    private Session() {
    }

    /** Starts the app from its launcher on a phone that grants everything: the login form. */
    public static LoginActivity openLogin() {
        Host.device(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        LoginActivity login = Host.next(splash, LoginActivity.class);
        // A person starts typing once the form is there with its server suggestions (read from the
        // database off the main thread); login reads them when it succeeds.
        await(() -> ((AutoCompleteTextView) login.findViewById(R.id.server)).getAdapter() != null);
        return login;
    }

    /** Types the three fields and taps Login; the reply is awaited by {@link #await}. */
    public static void typeAndLogin(LoginActivity login, String server, String email, String password) {
        ((EditText) login.findViewById(R.id.server)).setText(server);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.pwd)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /** Signs in through the login screen and returns the screen that login opened. */
    public static Activity signIn(StandInServer server, String email, String password) {
        LoginActivity login = openLogin();
        typeAndLogin(login, server.url(), email, password);
        Intent next = awaitStart(login);
        return Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    /** Runs the main looper until the activity starts another one (server replies take a moment). */
    public static Intent awaitStart(Activity from) {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the main looper, and lets background work finish, until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app's alert box (custom_alert_box), reads its message and taps its OK, as a person would. */
    public static String awaitAlert() {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.text_message)).getText().toString();
        dialog.findViewById(R.id.button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }
}
