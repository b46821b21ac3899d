package com.ixnotia.android.unity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotia.admediation.DGAdConfig;
import com.ixnotia.admediation.extent.DGS3Devices;
import com.lanvavo.diguogameshow.AppConfig;
import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.lanvavo.diguogameshow.MeltenoSta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start (README's start command): launches the game host under Robolectric through create,
 * start and resume, lets the main looper and the background work run, and so prints what reached
 * the game. The maker's servers are not here: their settings point at a closed port on this
 * machine, so every query answers nothing and the bundled data is used.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Port 1 on this machine has no server, so every query fails quickly.
     */
    static final String NOWHERE = "http://127.0.0.1:1/";

    /**
     * The URLs must be set before the activity is built, because its creation starts the queries.
     */
    static UnityPlayerActivity launch() {
        DGAdConfig.setURL(NOWHERE + "adconfig.json");
        DGS3Devices.setURL(NOWHERE + "devices.json");
        AppConfig.setURL(NOWHERE + "appconfig.json");
        MeltenoGameShow.setURL(NOWHERE + "catalogue.json");
        MeltenoSta.setURL(NOWHERE);
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** Runs the main looper and lets background threads work, for about ms of clock time. */
    static void run(long ms) throws InterruptedException {
        // Each step sleeps 30 ms for background threads and advances the looper 100 ms. For
        // example, run(5000) is 50 steps: 5 s of looper time in about 1.5 s of real time.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void start() throws Exception {
        launch();
        run(5000);
    }
}
