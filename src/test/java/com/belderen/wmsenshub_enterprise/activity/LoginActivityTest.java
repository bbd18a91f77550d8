/*
 * Tests sign-in through LoginActivity against a server that is started before each test and
 * stopped after it. Each test checks both what the screen did and what the server recorded.
 * loginResults turns every login the server saw into an "email result" string, in the order the
 * logins arrived. The cases cover online, refused, offline, biometric and rooted-phone logins,
 * plus password reset.
 */
package com.belderen.wmsenshub_enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.services.AppUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import standin.HostRunner;
import standin.Session;
import standin.server.StandInServer;

@RunWith(HostRunner.class)
public class LoginActivityTest {
    private final StandInServer server = new StandInServer();

    @Before
    public void startServer() throws Exception {
        server.start(0, StandInServer.DEFAULT_SEED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private List<String> loginResults() {
        List<String> results = new ArrayList<>();
        // Logins come back in arrival order, which the list comparisons below depend on.
        for (JsonObject login : server.logins()) {
            results.add(login.get("email").getAsString() + " " + login.get("result").getAsString());
        }
        return results;
    }

    @Test
    public void correctCredentialsGoThroughSettingsSyncToMain() {
        Activity home = Session.signIn(server, "ana@example.com", "ana-pass-1");

        assertEquals(MainActivity.class, home.getClass());
        // The single login shows that sign-in reached the main screen after exactly one login
        // request.
        assertEquals(1, server.logins().size());
    }

    @Test
    public void refusedLoginsGetTheirAlertsAndAnEmptyFieldItsError() {
        LoginActivity login = Session.openLogin();

        // The empty e-mail is caught on the screen. It never reaches the server, so the four
        // attempts leave only three login results.
        Session.typeAndLogin(login, server.url(), "", "ana-pass-1");
        assertEquals("This field is required", ((EditText) login.findViewById(R.id.email)).getError().toString());
        Session.typeAndLogin(login, server.url(), "ana@example.com", "not-her-password");
        assertEquals("Invalid e-mail or password", Session.awaitAlert());
        Session.typeAndLogin(login, server.url(), "dewi@example.com", "dewi-pass-4");
        assertEquals("Please use the previous device or request to reset device", Session.awaitAlert());
        // From here on the server refuses this app's version, so even correct credentials get the
        // upgrade alert.
        server.requireAppVersion("2.0");
        Session.typeAndLogin(login, server.url(), "ana@example.com", "ana-pass-1");
        assertEquals("Please upgrade the app to latest version.", Session.awaitAlert());

        assertEquals(List.of("ana@example.com wrong", "dewi@example.com wrong_device", "ana@example.com wrong_version"),
                loginResults());
        // No attempt in this test leaves the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void offlineLoginUsesWhatTheLastOnlineLoginSavedAndIsRefusedWithoutIt() {
        LoginActivity fresh = Session.openLogin();
        Host.network(false);
        // A phone that has never signed in online has nothing saved, so an offline login is
        // refused.
        Session.typeAndLogin(fresh, server.url(), "ana@example.com", "ana-pass-1");
        assertEquals("You are offline. Please go online to login into different server.", Session.awaitAlert());

        Host.network(true);
        // This online sign-in saves what a later offline login uses, and it is the only login the
        // server sees.
        Session.signIn(server, "ana@example.com", "ana-pass-1");
        Host.network(false);
        App.getInstance().setAutoSync(false); // the app restarts: its in-memory flags are gone
        App.getInstance().setOfflineMode(false);
        LoginActivity login = Session.openLogin();
        Session.typeAndLogin(login, server.url(), "ana@example.com", "ana-pass-1");

        // Offline, the login goes through from the saved data and turns both flags back on.
        assertEquals(MainActivity.class, Session.classOf(Session.awaitStart(login)));
        assertTrue(App.getInstance().isAutoSync());
        assertTrue(App.getInstance().isOfflineMode());
        assertEquals(List.of("ana@example.com correct"), loginResults());
    }

    @Test
    public void biometricLoginSignsInWithTheSavedCredentials() {
        // An online sign-in first, so that credentials are saved for the biometric login.
        Session.signIn(server, "fajar@example.com", "fajar-pass-6");
        ((ShadowBiometricManager) Shadow.extract(Host.app().getSystemService(BiometricManager.class))).setCanAuthenticate(true);

        LoginActivity login = Session.openLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.textUseBiometric).getVisibility());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();

        assertEquals(MainActivity.class, Session.classOf(Session.awaitStart(login)));
        // Two correct logins show that the biometric path signs in to the server with the saved
        // credentials.
        assertEquals(List.of("fajar@example.com correct", "fajar@example.com correct"), loginResults());
        // The saved hash equals AppUtils.md5Hex of the password.
        assertEquals(AppUtils.md5Hex("fajar-pass-6"), App.getInstance().getPasswordHash());
    }

    @Test
    public void onARootedPhoneTheLoginScreenOnlyRefusesAndStartsNoBiometricPrompt() {
        Session.signIn(server, "fajar@example.com", "fajar-pass-6");
        ((ShadowBiometricManager) Shadow.extract(Host.app().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // The test-keys tag marks the build as rooted.
        ShadowBuild.setTags("release-keys,test-keys");

        // The phone is started from the splash screen, as the app starts.
        LoginActivity login = Host.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginActivity.class);
        assertEquals("Sorry, can't use this app.\nYour device has been jailbroken/rooted.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_message)).getText().toString());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        // With the refusal shown, the login screen has no login button and no biometric prompt.
        assertNull(login.findViewById(R.id.login_btn));
    }

    @Test
    public void forgotPasswordAsksTheServerForAReset() {
        LoginActivity login = Session.openLogin();
        ((EditText) login.findViewById(R.id.server)).setText(server.url());
        ((EditText) login.findViewById(R.id.email)).setText("budi@example.com");
        login.findViewById(R.id.text_forgot_password).performClick();

        assertEquals(login.getString(R.string.reset_password_msg), Session.awaitAlert());
        // The reset is sent for the user whose e-mail was typed, who has id 102.
        assertEquals("102", server.passwordResets().get(0).get("user_id").getAsString());
    }
}
