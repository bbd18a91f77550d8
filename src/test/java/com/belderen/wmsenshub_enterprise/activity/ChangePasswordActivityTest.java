/*
 * Checks the forced password change against the seeded test server. A seeded user lands on the
 * settings screen at sign-in, opens the change screen and tries a weak password, a wrong old
 * password and then a valid change, before signing in with the new password.
 */
package com.belderen.wmsenshub_enterprise.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.belderen.wmsenshub_enterprise.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Host;
import standin.HostRunner;
import standin.Session;
import standin.server.StandInServer;

@RunWith(HostRunner.class)
public class ChangePasswordActivityTest {
    private final StandInServer server = new StandInServer();

    @Before
    public void startServer() throws Exception {
        server.start(0, StandInServer.DEFAULT_SEED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Fills the old password and both new-password fields, then taps the button that submits them.
     */
    private static void change(Activity screen, String old, String new1, String new2) {
        ((EditText) screen.findViewById(R.id.old_pwd)).setText(old);
        ((EditText) screen.findViewById(R.id.new_pwd1)).setText(new1);
        ((EditText) screen.findViewById(R.id.new_pwd2)).setText(new2);
        screen.findViewById(R.id.setting_btn).performClick();
    }

    @Test
    public void aUserWhoMustChangeItSetsANewPasswordAndLogsInWithIt() {
        Activity settings = Session.signIn(server, "citra@example.com", "citra-pass-3");
        assertEquals(SettingsActivity.class, settings.getClass());
        settings.findViewById(R.id.button_change_password).performClick();
        ChangePasswordActivity screen = Host.next(settings, ChangePasswordActivity.class);

        change(screen, "citra-pass-3", "weakpass", "weakpass");
        // weakpass breaks the password rule, so the error is set on the first new-password field.
        assertEquals(screen.getString(R.string.error_invalid_password), ((EditText) screen.findViewById(R.id.new_pwd1)).getError().toString());
        change(screen, "not-her-password", "New-pass-33", "New-pass-33");
        assertEquals("Invalid Password", Session.awaitAlert());
        change(screen, "citra-pass-3", "New-pass-33", "New-pass-33");
        assertEquals("Password Successfully Reset.\nPlease login again", Session.awaitAlert());
        // A successful change returns the user to the splash screen, and the server holds exactly
        // one change, so neither rejected try was stored.
        assertEquals(SplashActivity.class, Session.classOf(Session.awaitStart(screen)));
        assertEquals(1, server.passwordChanges().size());

        assertEquals(MainActivity.class, Session.signIn(server, "citra@example.com", "New-pass-33").getClass());
    }
}
