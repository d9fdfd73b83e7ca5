/*
 * Drives VideoPlayerActivity through Robolectric lifecycle controllers against a local HttpServer.
 * The server serves files from stubs/streams and records each request's path and User-Agent. Each
 * test opens the player with PlayerLauncher.open and steps the main looper with PlayerLauncher.run
 * until ExoPlayer reaches a state or the activity finishes. It then checks the loading views,
 * window brightness, requested orientation, resize mode, picture-in-picture or the recorded
 * requests. RecordingPip captures the picture-in-picture parameters, and exoPlayerSdk changes the
 * SDK level that ExoPlayer's Util reports for one test.
 */
package com.brarolia.indic;

import static com.brarolia.indic.PlayerLauncher.open;
import static com.brarolia.indic.PlayerLauncher.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import sun.misc.Unsafe;

/** The player's jobs, through the real activity, against stubs/streams served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoPlayerActivityTest.RecordingPip.class)
public class VideoPlayerActivityTest {

    /**
     * Shared by every test in the class; it is started once before them and stopped once after
     * them.
     */
    private static HttpServer server;
    /**
     * Written by the server's handler thread while the test thread reads it, hence the
     * copy-on-write list.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void serveStreams() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each entry is "path agent", for example "/clip.mp4 IndicTest/5.5 (Linux;Android ...)
            // ...".
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            // The request path is joined under stubs/streams relative to the working directory, so
            // "/clip.mp4" reads stubs/streams/clip.mp4.
            Path file = Paths.get("stubs/streams", exchange.getRequestURI().getPath());
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing or empty file gets 404 with length -1, meaning no body; this is how
            // missing.mp4 makes playback fail.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void forgetRequests() {
        // Clearing before each test lets assertions index requests from 0 for that test alone.
        requests.clear();
    }

    private static String url(String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }

    private static Player player(VideoPlayerActivity activity) {
        // The player can be null, which the check at 407 allows for.
        return ((PlayerView) activity.findViewById(R.id.ep_video_view)).getPlayer();
    }

    private static int state(VideoPlayerActivity activity) {
        return player(activity).getPlaybackState();
    }

    /** Whether the spinner and the loading text both have the given visibility. */
    private static boolean loading(VideoPlayerActivity activity, int visibility) {
        // Both views must match, so a spinner shown without its text does not count as loading.
        return activity.findViewById(R.id.loading).getVisibility() == visibility
                && activity.findViewById(R.id.textView).getVisibility() == visibility;
    }

    @Test
    public void playsHlsWithTheUserAgentAndShowsLoadingWhileBuffering() {
        // Only create() runs here, so the loading views can be hidden before start. Seeing them
        // visible later then proves the activity showed them while buffering.
        ActivityController<VideoPlayerActivity> controller = open(url("stream.m3u8"), "IndicTest").create();
        VideoPlayerActivity activity = controller.get();
        activity.findViewById(R.id.loading).setVisibility(View.GONE);
        activity.findViewById(R.id.textView).setVisibility(View.GONE);
        controller.start().postCreate(null).resume().visible();

        boolean[] shownWhileBuffering = {false};
        // The supplier is sampled at every 50 ms step, so buffering is recorded if it is seen at
        // any step before the player becomes ready, within 20 s of simulated time.
        assertTrue(run(() -> {
            shownWhileBuffering[0] |= state(activity) == Player.STATE_BUFFERING && loading(activity, View.VISIBLE);
            return state(activity) == Player.STATE_READY;
        }, 20_000));
        assertTrue(shownWhileBuffering[0]);
        assertTrue(loading(activity, View.GONE));
        // Exactly two requests, the playlist and then its first segment. The agent sent is the
        // given name followed by "/5.5 (Linux;Android ...) ExoPlayerLib/2.14.2".
        assertEquals(2, requests.size());
        assertTrue(requests.get(0), requests.get(0).matches(
                "/stream\\.m3u8 IndicTest/5\\.5 \\(Linux;Android .+\\) ExoPlayerLib/2\\.14\\.2"));
        assertTrue(requests.get(1), requests.get(1).startsWith("/segment0.ts IndicTest/5.5 "));
    }

    @Test
    public void playsAProgressiveFile() {
        VideoPlayerActivity activity = open(url("clip.mp4"), "IndicTest").setup().get();

        assertTrue(run(() -> state(activity) == Player.STATE_READY, 20_000));
        assertTrue(loading(activity, View.GONE));
        assertTrue(requests.get(0), requests.get(0).startsWith("/clip.mp4 IndicTest/5.5 "));
    }

    @Test
    public void aStreamThatCannotPlayShowsAToastAndFinishes() {
        VideoPlayerActivity activity = open(url("missing.mp4"), "IndicTest").setup().get();

        // The server answers 404 for missing.mp4, so the player's error path must show the toast
        // and finish the activity.
        assertTrue(run(activity::isFinishing, 20_000));
        assertEquals("can't play this video", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVerticalDragRaisesAndLowersTheBrightness() {
        VideoPlayerActivity activity = open(url("clip.mp4"), "IndicTest").setup().get();
        // Read from the window attributes, where -1 means the window does not override the screen
        // brightness.
        float before = brightness(activity);

        // An upward drag from y 400 to 200 must raise the brightness, and the drag down from 200
        // to 500 must lower it again.
        drag(activity, 400, 200);
        float raised = brightness(activity);
        drag(activity, 200, 500);

        assertTrue(raised + " after a drag up from " + before, raised > before);
        assertTrue(brightness(activity) < raised);
    }

    @Test
    public void theFullscreenIconSwitchesBetweenPortraitFitAndLandscapeFill() {
        VideoPlayerActivity activity = open(url("clip.mp4"), "IndicTest").setup().get();
        View icon = activity.findViewById(R.id.exo_fullscreen_icon);

        // The first tap from the opening state gives portrait with fit, and the second gives
        // landscape with fill, so each tap toggles between the two.
        icon.performClick();
        assertScreen(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, AspectRatioFrameLayout.RESIZE_MODE_FIT, R.drawable.ic_fullscreen_expand);
        icon.performClick();
        assertScreen(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, AspectRatioFrameLayout.RESIZE_MODE_FILL, R.drawable.ic_fullscreen_skrink);
    }

    @Test
    public void aRotationSetsTheResizeModeIconAndTheNextTap() {
        ActivityController<VideoPlayerActivity> controller = open(url("clip.mp4"), "IndicTest").setup();
        VideoPlayerActivity activity = controller.get();

        // Switching the qualifiers and calling configurationChange delivers a rotation without
        // recreating the activity the controller holds.
        RuntimeEnvironment.setQualifiers("port");
        controller.configurationChange();
        assertScreen(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, AspectRatioFrameLayout.RESIZE_MODE_FIT, R.drawable.ic_fullscreen_expand);
        activity.findViewById(R.id.exo_fullscreen_icon).performClick();
        assertScreen(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, AspectRatioFrameLayout.RESIZE_MODE_FILL, R.drawable.ic_fullscreen_skrink);

        // This tap comes before the rotation to landscape, which then must leave portrait, fill
        // and the shrink icon.
        activity.findViewById(R.id.exo_fullscreen_icon).performClick();
        RuntimeEnvironment.setQualifiers("land");
        controller.configurationChange();
        assertScreen(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, AspectRatioFrameLayout.RESIZE_MODE_FILL, R.drawable.ic_fullscreen_skrink);
    }

    private static void assertScreen(VideoPlayerActivity activity, int orientation, int resizeMode, int icon) {
        assertEquals(orientation, activity.getRequestedOrientation());
        assertEquals(resizeMode, ((PlayerView) activity.findViewById(R.id.ep_video_view)).getResizeMode());
        ImageView view = activity.findViewById(R.id.exo_fullscreen_icon);
        // The shadow records which drawable resource the icon was created from, which is how the
        // icon is compared.
        assertEquals(icon, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backFinishesWithPipOffAndEntersPipWithTheViewsAspectRatioWithPipOn() {
        VideoPlayerActivity closed = open(url("clip.mp4"), "IndicTest").setup().get();
        // Picture-in-picture is off by default, so back finishes the activity.
        closed.onBackPressed();
        assertTrue(closed.isFinishing());

        // Saved before the second activity is opened, so that activity sees the setting on.
        Util.savePipEnabled(RuntimeEnvironment.getApplication(), true);
        VideoPlayerActivity activity = open(url("clip.mp4"), "IndicTest").setup().get();
        View view = activity.findViewById(R.id.ep_video_view);
        activity.onBackPressed();
        assertTrue(activity.isInPictureInPictureMode());
        assertFalse(activity.isFinishing());
        // The aspect ratio the activity passed is taken from RecordingPip and must equal the video
        // view's width over its height.
        assertEquals(new Rational(view.getWidth(), view.getHeight()), RecordingPip.params.getAspectRatio());
    }

    @Test
    public void backOnATelevisionReleasesThePlayerAndFinishesWithPipOn() throws Exception {
        Util.savePipEnabled(RuntimeEnvironment.getApplication(), true);
        VideoPlayerActivity activity = open(url("clip.mp4"), "IndicTest").setup().get();
        // The shadow makes the UI mode report a television.
        shadowOf(activity.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);

        activity.onBackPressed();
        // exoPlayer is private, so it is read by reflection; null after back shows the player was
        // released.
        Field player = VideoPlayerActivity.class.getDeclaredField("exoPlayer");
        player.setAccessible(true);
        assertNull(player.get(activity));
        assertTrue(activity.isFinishing());
        assertFalse(activity.isInPictureInPictureMode());
    }

    @Test
    public void aNewIntentPlaysTheNextStream() {
        ActivityController<VideoPlayerActivity> controller = open(url("clip.mp4"), "IndicTest").setup();
        VideoPlayerActivity activity = controller.get();
        assertTrue(run(() -> state(activity) == Player.STATE_READY, 20_000));
        Player first = player(activity);

        // startActivity records the intent on the activity's shadow, and newIntent delivers that
        // intent to the running activity.
        VideoPlayerActivity.startActivity(activity, url("stream.m3u8"), "IndicTest");
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        assertTrue(run(() -> state(activity) == Player.STATE_READY, 20_000));
        // A different Player instance shows the activity built a new player for the new stream.
        assertNotSame(first, player(activity));
        // The last request being an HLS segment shows the new stream, not the old clip, was
        // loaded.
        assertTrue(requests.toString(), requests.get(requests.size() - 1).startsWith("/segment0.ts "));
    }

    @Test
    public void playsAgainAfterStopAndAfterAnApi23PauseWithANewIntentsStream() throws Exception {
        ActivityController<VideoPlayerActivity> controller = open(url("clip.mp4"), "IndicTest").setup();
        VideoPlayerActivity activity = controller.get();
        // A full pause, stop, restart and resume cycle must end with the player ready again.
        controller.pause().stop().restart().resume();
        assertTrue(run(() -> state(activity) == Player.STATE_READY, 20_000));

        // The level is set to 23 only around the pause, newIntent and resume, so the activity's
        // checks of ExoPlayer's level take the API 23 branch there.
        exoPlayerSdk(23);
        try {
            VideoPlayerActivity.startActivity(activity, url("stream.m3u8"), "IndicTest");
            controller.pause().newIntent(shadowOf(activity).getNextStartedActivity()).resume();
        } finally {
            // Restored in finally so later tests see the real level even if a step above throws.
            exoPlayerSdk(Build.VERSION.SDK_INT);
        }
        // The player is checked for null first, since it may be absent at a step before the
        // activity builds it again.
        assertTrue(run(() -> player(activity) != null && state(activity) == Player.STATE_READY, 20_000));
        assertTrue(requests.toString(), requests.get(requests.size() - 1).startsWith("/segment0.ts "));
    }

    /** Sets the SDK level that ExoPlayer's Util reports, and so the player screen reads. */
    private static void exoPlayerSdk(int level) throws Exception {
        // The Unsafe singleton is reached through its private theUnsafe field.
        Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Unsafe unsafe = (Unsafe) unsafeField.get(null);
        Field sdk = com.google.android.exoplayer2.util.Util.class.getField("SDK_INT");
        // SDK_INT is static final, so Field.set cannot change it; the int is written directly at
        // the field's static base and offset.
        unsafe.putInt(unsafe.staticFieldBase(sdk), unsafe.staticFieldOffset(sdk), level);
    }

    /** Records the parameters that the activity enters picture-in-picture with. */
    @Implements(Activity.class)
    public static class RecordingPip extends ShadowActivity {
        /**
         * Holds the parameters of the most recent enterPictureInPictureMode call in the process.
         */
        static PictureInPictureParams params;

        @Implementation
        @Override
        protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
            RecordingPip.params = params;
            // Delegating after recording keeps the shadow's own handling, which
            // isInPictureInPictureMode then reports.
            return super.enterPictureInPictureMode(params);
        }
    }

    private static float brightness(VideoPlayerActivity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    private static void drag(VideoPlayerActivity activity, float fromY, float toY) {
        // All four events share this down time and are 50 ms apart, as one gesture.
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        // The middle move lands halfway, so a drag from 400 to 200 moves through 300 in two equal
        // steps of 100.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 100, toY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, 100, toY, 0));
    }
}
