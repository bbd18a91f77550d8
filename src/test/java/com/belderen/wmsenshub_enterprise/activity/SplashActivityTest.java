/*
 * Checks the two paths the splash screen takes at start-up under Robolectric. With every
 * permission granted, it finishes and hands over to the login form. Without the permissions, it
 * stays open and asks for the whole permission set.
 */
package com.belderen.wmsenshub_enterprise.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import standin.Host;
import standin.HostRunner;

@RunWith(HostRunner.class)
public class SplashActivityTest {

    @Test
    public void withEverythingGrantedReachesTheLoginForm() {
        // The device state is set before the activity is built, because setup() runs the whole
        // start-up sequence and the assertions right after it expect the splash to have already
        // chosen its path.
        Host.device(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        LoginActivity login = Host.next(splash, LoginActivity.class);

        assertTrue(splash.isFinishing());
        assertTrue(Host.visibleTexts(login).contains("Login"));
        assertTrue(Host.visibleTexts(login).contains("[Email]"));
    }

    @Test
    public void withoutThePermissionsAsksForThem() {
        Host.device(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The request must carry code 153 and exactly the array in Host.PERMISSIONS. The
        // isFinishing check below shows the splash waits for the answer instead of moving on.
        assertEquals(153, request.requestCode);
        assertArrayEquals(Host.PERMISSIONS, request.requestedPermissions);
        assertFalse(splash.isFinishing());
    }
}
