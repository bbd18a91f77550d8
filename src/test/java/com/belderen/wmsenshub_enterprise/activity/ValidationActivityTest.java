/*
 * Checks the code-validation step that follows sign-in for an account that needs it. An empty code
 * gives a field error, a wrong code brings an alert, and the right code opens the main screen.
 */
package com.belderen.wmsenshub_enterprise.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.belderen.wmsenshub_enterprise.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.HostRunner;
import standin.Session;
import standin.server.StandInServer;

@RunWith(HostRunner.class)
public class ValidationActivityTest {
    private final StandInServer server = new StandInServer();

    @Before
    public void startServer() throws Exception {
        server.start(0, StandInServer.DEFAULT_SEED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theTelkomselPrefixAsksForTheCodeThatOpensMain() {
        // signIn returns whatever screen the login led to. For this account that must be the
        // validation screen rather than the main one, which the next line checks.
        Activity validation = Session.signIn(server, "eka@example.com", "eka-pass-5");
        assertEquals(ValidationActivity.class, validation.getClass());
        TextView code = validation.findViewById(R.id.text_validation_code);

        validation.findViewById(R.id.button_validate).performClick();
        assertEquals("This field is required", code.getError().toString());
        code.setText("000000");
        validation.findViewById(R.id.button_validate).performClick();
        assertEquals("Invalid Validation Code", Session.awaitAlert());
        code.setText("482913");
        validation.findViewById(R.id.button_validate).performClick();

        assertEquals(MainActivity.class, Session.classOf(Session.awaitStart(validation)));
    }
}
