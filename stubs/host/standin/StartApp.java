/*
 * The start command's program (README): starts the company-server stand-in on loopback, then the
 * app in Robolectric from its launcher, SplashActivity, on a phone that grants what it asks for,
 * follows it to the screen that it reaches, prints that screen's visible texts and writes its
 * screenshot to target/start-screen.png. Run only on request (-Dtest=StartApp).
 */
package standin;

import android.app.Activity;

import com.belderen.wmsenshub_enterprise.activity.LoginActivity;
import com.belderen.wmsenshub_enterprise.activity.SplashActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StandInServer;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer();
        int port = server.start(Integer.getInteger("port", 8080), StandInServer.DEFAULT_SEED);
        try {
            System.out.println("Server stand-in on http://127.0.0.1:" + port + "/");
            Host.device(true);
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Activity screen = Host.next(splash, LoginActivity.class);
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            for (String text : Host.visibleTexts(screen)) {
                System.out.println("  " + text);
            }
            File shot = Host.screenshot(screen, new File("target/start-screen.png"));
            System.out.println("Screenshot: " + shot.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
