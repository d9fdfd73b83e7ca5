/*
 * Plays one stream URL, passed with a user agent in the launching intent, in an ExoPlayer view
 * that starts in landscape with the video filling the screen. initializePlayer builds the player
 * from the mediaUrl, userAgent, currentWindow and playbackPosition fields. releasePlayer writes
 * the position back into those fields before freeing the player, and onNewIntent replaces the URL
 * and zeroes the position. A shared listener shows or hides the loading views and closes the
 * activity on error. The fullscreen button and onConfigurationChanged keep the fullscreen flag,
 * the icon and the resize mode in step, and back either enters picture-in-picture or finishes,
 * depending on a saved preference.
 */
package com.brarolia.indic;

import android.annotation.SuppressLint;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Rational;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Log;
import com.swipper.library.Swipper;

/**
 * Full-screen player for a single URL. The player is created in onStart, or in onResume after
 * onPause released it, which it does only on SDK 23 and below; it is always released in onDestroy.
 * Newer devices keep it through onPause so playback can continue in picture-in-picture.
 */
public class VideoPlayerActivity extends Swipper {

    /**
     * Extra key for the media URL. The user agent travels under the literal key userAgent, which
     * onCreate and onNewIntent read back.
     */
    private static String URL = "url";
    private PlayerView videoView;
    private ExoPlayer exoPlayer;
    private TextView textView;
    private ProgressBar loading;
    private ImageView full_screen;
    private FrameLayout main_media_frame;
    /**
     * Starts true to match the fill resize mode and landscape orientation that onCreate applies.
     */
    private boolean fullscreen = true;
    /**
     * Resume point used by the seek in initializePlayer. releasePlayer writes it, and onNewIntent
     * resets it to 0.
     */
    private int currentWindow = 0;
    private long playbackPosition = 0;
    /**
     * Read each time a player is built, so a change only takes effect at the next
     * initializePlayer.
     */
    String mediaUrl = "";
    MediaSource mediaSource;
    String userAgent= "";

    /**
     * start video play activity *
     */
    public static void startActivity(Context context, String url , String userAgent) {
        // onCreate reads both extras through getExtras, so this is the expected way to launch the
        // activity.
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(URL, url);
        intent.putExtra("userAgent", userAgent);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {

        // With the preference off, back always finishes. With it on, enterPiP may still finish, on
        // televisions or below API 26.
        if (Util.getPipEnabled(this)) {

            enterPiP();

        } else {
            finish();
        }
        Log.e("app state", "on back");
    }


    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        // With immersive sticky, a swipe shows the bars only for a moment. onResume calls this, so
        // the flags are applied again each time the activity returns to the foreground.
        videoView.setSystemUiVisibility(PlayerView.SYSTEM_UI_FLAG_LOW_PROFILE
                | PlayerView.SYSTEM_UI_FLAG_FULLSCREEN
                | PlayerView.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | PlayerView.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | PlayerView.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | PlayerView.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras returns null for an intent with no extras, and this line then throws;
        // startActivity always adds both extras.
        mediaUrl = getIntent().getExtras().getString(URL);
        userAgent = getIntent().getExtras().getString("userAgent");
        Log.d("url_1" , mediaUrl);
        Log.d("userAgent" , "Got Uagent : " + userAgent);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_attachment_video);

        Log.d("app state", "oncreate");

        videoView = findViewById(R.id.ep_video_view);
        // Fill plus landscape is the starting state that the initial true value of fullscreen
        // describes.
        videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        loading = findViewById(R.id.loading);
        textView = findViewById(R.id.textView);


        main_media_frame = findViewById(R.id.main_media_frame);

        full_screen = findViewById(R.id.exo_fullscreen_icon);

        full_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                   // Each tap flips between two states. True gives fill, landscape and the shrink
                   // icon; false gives fit, portrait and the expand icon.
                   if(fullscreen) {
                        fullscreen = false;
                        full_screen.setImageResource(R.drawable.ic_fullscreen_expand);
                        videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                       setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        fullscreen = true;
                        full_screen.setImageResource(R.drawable.ic_fullscreen_skrink);
                        videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                       setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
             }
        });


    }


    private void initializePlayer() {

        // The adaptive factory lets the track selector switch between variant bitrates, as an HLS
        // stream offers.
        AdaptiveTrackSelection.Factory factory = new AdaptiveTrackSelection.Factory();
        LoadControl loadcontrol = new DefaultLoadControl();

          // A fresh track selector is built on each call, because the player is rebuilt after
          // release.
          this.exoPlayer = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setTrackSelector(new DefaultTrackSelector(this, factory)).setLoadControl(loadcontrol).build();

        this.videoView.setPlayer(this.exoPlayer);

        Log.d("userAgent", "Applying UserAgent : " + userAgent);
        // Requests made through this data source factory carry the user-agent string built from
        // the stored userAgent.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, com.google.android.exoplayer2.util.Util.getUserAgent(this, userAgent));

        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        Uri uri = Uri.parse(mediaUrl);
        // Any URL that contains m3u8 anywhere, even in a query string, is treated as HLS. Any
        // other URL, for example one ending in .mp4, goes through the progressive extractors.
        if(mediaUrl.contains("m3u8")) {
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(uri);
        }
       // Playback starts by itself as soon as prepare has buffered enough.
       this.exoPlayer.setPlayWhenReady(true);
         this.exoPlayer.addListener(playerEventListener);
        // The seek is applied before prepare, so playback starts at the window and position that
        // releasePlayer saved, or at 0 for the first or a new URL.
        this.exoPlayer.seekTo(currentWindow, playbackPosition);

        this.exoPlayer.prepare(this.mediaSource);

        Brightness(Orientation.VERTICAL);
        set(this);
    }

    /**
     * Both helpers dereference exoPlayer without a null check, so they need a live player.
     */
    private void startPlayer() {
        this.exoPlayer.setPlayWhenReady(true);
        this.exoPlayer.getPlaybackState();
    }

    private void pausePlayer() {
        this.exoPlayer.setPlayWhenReady(false);
        this.exoPlayer.getPlaybackState();
    }

    /**
     * Does nothing when the player is already null. For example, on API 23 and below, onPause
     * releases the player and the later call from onDestroy then skips the block.
     */
    private void releasePlayer() {
        if (this.exoPlayer != null) {
            // The position is saved first, since stop(true) resets the player's position and state
            // before release. The field is then nulled so the null checks in onStart and onResume
            // recreate the player.
            this.currentWindow = this.exoPlayer.getCurrentWindowIndex();
            this.playbackPosition = this.exoPlayer.getCurrentPosition();
            this.exoPlayer.stop(true);
            this.exoPlayer.setPlayWhenReady(false);
            this.exoPlayer.removeListener(this.playerEventListener);
            this.exoPlayer.release();
            this.exoPlayer = null;
        }
    }

    /**
     * initializePlayer attaches this one instance and releasePlayer removes it. Only state changes
     * and errors act; the other callbacks are empty.
     */
    Player.EventListener playerEventListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // READY hides the spinner and its text, and BUFFERING shows them. IDLE and ENDED leave
            // both views as they were.
            switch (playbackState) {
                case Player.STATE_READY: {
                    loading.setVisibility(View.GONE);
                    textView.setVisibility(View.GONE);
                    break;
                }
                case Player.STATE_BUFFERING: {
                    loading.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // finish runs after onBackPressed, so the activity closes whichever branch back took,
            // including after entering picture-in-picture.
            Toast.makeText(VideoPlayerActivity.this, "can't play this video", Toast.LENGTH_SHORT).show();
            onBackPressed();
            finish();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onSeekProcessed() {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // This guard stops a second player from being created when the player survived onStop.
        // onStop stopped that player, so it is prepared again to resume where it was.
        if (this.exoPlayer == null) {
            initializePlayer();
        } else {
            this.exoPlayer.prepare();
        }
        Log.d("app state", "onstart");
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemUi();
        // On API 23 and below onPause released the player, and a resume without onStart must
        // create it again.
        if (this.exoPlayer == null) {
            initializePlayer();
        }
        Log.d("app state", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("app state", "onPause");

        // ExoPlayer's SDK_INT gives the device API level. On API 23 the player is released here,
        // and on API 24 or later it keeps running past onPause.
        if (com.google.android.exoplayer2.util.Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("app state", "on stop");



        // stop() keeps the player instance, so onStart prepares it again instead of re-initialising
        // it. The catch covers the case where releasePlayer already set it to null.
        try {
            Log.d("onStop", "exoPlayer stopped");
            exoPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released after super.onDestroy. If onPause or enterPiP already released
        // it, this call does nothing.
        releasePlayer();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d("app state", "new intent");

        // The new URL and user agent are kept even after release, and play from the start when the
        // next onStart or onResume creates the player. An existing player is replaced at once.
        this.mediaUrl = intent.getExtras().getString(URL);
        this.userAgent = intent.getExtras().getString("userAgent");
        this.currentWindow = 0;
        this.playbackPosition = 0;
        // Calls release directly rather than releasePlayer, which would overwrite the zeroed
        // position with the position in the old stream.
        if (this.exoPlayer != null) {
            this.exoPlayer.release();
            this.exoPlayer = null;
            initializePlayer();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode ,
                                              Configuration configuration ) {
    }

    @Override
    public void onConfigurationChanged(Configuration config){
        super.onConfigurationChanged(config);
        // Reads the configuration now applied to the resources, not the parameter. Landscape
        // restores fill and the shrink icon, and any other orientation gives fit and the expand
        // icon, which are the same two states as the fullscreen button.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullscreen = true;
            Log.e("app state", "pip config change to landscape");
            full_screen.setImageResource(R.drawable.ic_fullscreen_skrink);
            videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        }
        else {
            fullscreen = false;
            Log.e("app state", "pip config change to portrait");
            full_screen.setImageResource(R.drawable.ic_fullscreen_expand);
            videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }
    }

    public void enterPiP() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Picture-in-picture needs API 26, and televisions are excluded. In those cases the player
        // is released and the activity closes.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            releasePlayer();
            finish();
            return;

        } else {
            try {
                // The aspect ratio comes from the view's current size in pixels, so a 1920 by 1080
                // view gives 16:9. An IllegalStateException, which is thrown for example when the
                // activity does not support picture-in-picture, is only logged and the activity
                // stays open.
                Rational rational = new Rational(this.videoView.getWidth(), this.videoView.getHeight());
                PictureInPictureParams params = new PictureInPictureParams.Builder().setAspectRatio(rational).build();
                enterPictureInPictureMode(params);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sets the toolbar title only and does nothing else with the toolbar.
     */
    private void setupActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("tv app");
    }
}
