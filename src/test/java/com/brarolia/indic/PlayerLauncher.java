package com.brarolia.indic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: opens the player on -Durl with -DuserAgent under Robolectric, the way the app does,
 * runs it for -Dseconds of simulated time (10 by default) and prints what the screen shows each
 * time it changes. Run it with `mvn test -Dtest=PlayerLauncher -Durl=... -DuserAgent=...`.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {

    @Test
    public void play() {
        // setup() runs create, start, resume and visible. The user agent falls back to "Indic"
        // when -DuserAgent is not given.
        VideoPlayerActivity player = open(System.getProperty("url"), System.getProperty("userAgent", "Indic")).setup().get();
        // Simulated uptime only moves through run's idleFor, so with the default 10 the loop ends
        // after 10,000 ms of simulated time, about 200 steps.
        long end = SystemClock.uptimeMillis() + 1000 * Long.getLong("seconds", 10);
        String shown = "";
        while (SystemClock.uptimeMillis() < end) {
            String now = screen(player);
            if (!now.equals(shown)) {
                System.out.println(String.format("%6.2f s  %s", SystemClock.uptimeMillis() / 1000.0, now));
                shown = now;
            }
            // The supplier is never true, so each pass moves exactly one 50 ms step and the screen
            // is sampled every 50 ms of simulated time.
            run(() -> false, 50);
        }
    }

    /** Starts the player through VideoPlayerActivity.startActivity from an activity, as the app's callers do. */
    static ActivityController<VideoPlayerActivity> open(String url, String userAgent) {
        // A created caller is needed because its shadow records the intent that startActivity
        // builds.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayerActivity.startActivity(caller, url, userAgent);
        // Only builds the controller around that intent. No lifecycle step has run yet, so callers
        // choose how far to drive it.
        return Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(caller).getNextStartedActivity());
    }

    /**
     * Moves the main looper and the clock in 50 ms steps, with a short real pause for ExoPlayer's
     * threads, until done or for at most the given simulated time. Returns done.
     */
    static boolean run(BooleanSupplier done, long millis) {
        // done is checked before every step. For example, 20_000 ms allows up to 400 steps, and 50
        // ms allows exactly one.
        for (long t = 0; t < millis && !done.getAsBoolean(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller; the loop itself goes on stepping.
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }

    static String screen(VideoPlayerActivity player) {
        TextView text = player.findViewById(R.id.textView);
        return "spinner " + shownOrGone(player.findViewById(R.id.loading))
                + ", text \"" + text.getText() + "\" " + shownOrGone(text)
                + (ShadowToast.getTextOfLatestToast() == null ? "" : ", toast \"" + ShadowToast.getTextOfLatestToast() + "\"")
                + (player.isFinishing() ? ", finishing" : "");
    }

    private static String shownOrGone(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "gone";
    }
}
