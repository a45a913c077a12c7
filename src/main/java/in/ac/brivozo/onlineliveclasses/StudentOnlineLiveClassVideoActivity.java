/*
 * Plays a class video from an HLS playlist whose address is built from intent extras, and shows
 * its name, batch and date above an ExoPlayer view. onCreate reads the extras and calls Play,
 * which builds the player, registers this activity as its listener and prepares the stream,
 * clipped when a start or end second is given. Player state changes show or hide a placeholder
 * image. The first load error re-prepares the same player against a backup base address, and a
 * second error shows a dialog. The player is released at pause or stop, depending on API level,
 * and rebuilt in onResume; fullscreen switching, from the player's button or an orientation
 * change, hides the text rows, resizes the player container and applies immersive window flags.
 */
package in.ac.brivozo.onlineliveclasses;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import in.ac.brivozo.R;
import in.ac.brivozo.core.AppUtility;
import in.ac.brivozo.core.SqLite;

/**
 * Acts as its own Player.EventListener; only onPlayerStateChanged and onPlayerError do work, and
 * the other callbacks are empty.
 */
public class StudentOnlineLiveClassVideoActivity extends AppCompatActivity implements Player.EventListener  {
    private SqLite sqLite;
    LinearLayout linearLayoutName, linearLayoutBatch,linearLayoutdate,linearLayoutplayer, linearLayoutBackImage ;
    TextView textViewName, textViewBatchName, textViewPublishon;
    String VideoName, batchName, videodate, liveclassurl, videourl;
    /**
     * FullPath is the primary playlist address. FullPathBackup stays empty until the first player
     * error and holds the backup address after it, so a non-empty value means the backup has
     * already been tried.
     */
    String FullPath = "", FullPathBackup = "" ;
    Button imageButtonback;
    /**
     * Tracks which layout is showing so the fullscreen button knows which way to switch;
     * onConfigurationChanged updates it too, keeping the two in step.
     */
    boolean fullscreen = false;
    SimpleExoPlayer player;

    private PlayerView playerView;
    ImageView fullscreenButton;
    DataSource.Factory dataSourceFactory;
    /**
     * Clip bounds in seconds, read from the intent; 0 means no bound on that side, and negatives
     * are raised to 0 before use.
     */
    long StartFrom = 0, EndTo = 0;
    static boolean hasFocuss = true;
    /**
     * Set from the "liveclassurlbackup" extra. Being static, it outlives this instance, so a
     * launch without that extra keeps the value from an earlier launch.
     */
    public static String alternatevideourl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_online_live_video);

        sqLite = new SqLite(this);

        linearLayoutName = findViewById(R.id.linearLayoutName);
        linearLayoutBatch = findViewById(R.id.linearLayoutBatch);
        textViewBatchName = findViewById(R.id.textViewBatchName);
        textViewPublishon = findViewById(R.id.textViewPublishon);
        linearLayoutdate = findViewById(R.id.linearLayoutdate);
        linearLayoutplayer = findViewById(R.id.linearLayoutplayer);
        imageButtonback = findViewById(R.id.imageButtonback);
        textViewName = findViewById(R.id.textViewName);

        if (getIntent().hasExtra("VideoName")) {
            VideoName = getIntent().getStringExtra("VideoName");
        }

        if (getIntent().hasExtra("StartFrom")) {
            // getIntExtra returns an int, which is widened into the long field; without the extra
            // the field keeps its initial 0.
            StartFrom = getIntent().getIntExtra("StartFrom", 0);
        }

        if (getIntent().hasExtra("EndTo")) {
            EndTo = getIntent().getIntExtra("EndTo", 0);
        }

        if (getIntent().hasExtra("videodate")) {
            videodate = getIntent().getStringExtra("videodate");
        }

        if (getIntent().hasExtra("batchName")) {
            batchName = getIntent().getStringExtra("batchName");
        }

        if (getIntent().hasExtra("liveclassurl")) {
            liveclassurl = getIntent().getStringExtra("liveclassurl");
        }

        if (getIntent().hasExtra("videourl")) {
            videourl = getIntent().getStringExtra("videourl");
        }

        if (getIntent().hasExtra("liveclassurlbackup")) {
            alternatevideourl = getIntent().getStringExtra("liveclassurlbackup");
        }

        playerView = findViewById(R.id.videoplayer);
        linearLayoutBackImage =  findViewById(R.id.linearLayoutBackImage);

        imageButtonback.setOnClickListener(v -> {
            // Play runs in onCreate, so player is set when this button can be pressed; release
            // also nulls the field, so onBackPressed's own release is skipped.
            player.stop();
            releasePlayer();
            onBackPressed();
        });

        // Plain concatenation with no separator added: liveclassurl "base/" and videourl "v1" give
        // "base/v1/playlist.m3u8", so the base must already end with the separator.
        FullPath = liveclassurl + videourl + "/playlist.m3u8";

        // Expects videodate in the input pattern's date-time form and shows it with day, short
        // month name, year and 12-hour time.
        String newstring = AppUtility.convertDate(videodate, "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy hh:mm aa");
        linearLayoutdate.setVisibility(View.VISIBLE);
        textViewPublishon.setText(String.format(": %s", newstring));

        textViewBatchName.setText(String.format(": %s", batchName));
        textViewName.setText(String.format(": %s", VideoName));

        Play();
    }

    private void Play(){
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        LoadControl loadControl = new DefaultLoadControl();
        // Each call builds a fresh player with adaptive track selection; onResume calls Play again
        // after the player was released.
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        playerView.setPlayer(player);
        // Kept in a field because onPlayerError reuses it to build the backup media source.
        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "ExoPlayer"));
        HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(FullPath));
        if (StartFrom < 0) {
            StartFrom = 0;
        }

        if (EndTo < 0) {
            EndTo = 0;
        }

        // The listener is attached before prepare, so the placeholder follows the player's state
        // and a load failure reaches onPlayerError.
        player.addListener(this);
        // With both bounds 0 the whole stream plays unclipped. Otherwise StartFrom 90 with EndTo
        // 120 plays from 90,000,000 µs to 120,000,000 µs.
        if ((StartFrom == 0) && (EndTo == 0)) {
            player.prepare(mediaSource);
            // Seeks window 0 to its default position, since C.TIME_UNSET as the position means no
            // explicit offset.
            player.seekTo(0, C.TIME_UNSET);
        } else {
            // ClippingMediaSource takes microseconds, so seconds are scaled by 1,000,000:
            // StartFrom 90 becomes 90,000,000 µs. EndTo 0 with StartFrom > 0 plays to the end.
            long startTime = StartFrom * 1000000;
            long endTime = EndTo == 0 ? C.TIME_END_OF_SOURCE : EndTo * 1000000;
            ClippingMediaSource selClippingMediaSource = new ClippingMediaSource(mediaSource, startTime, endTime);
            player.prepare(selClippingMediaSource);
            player.seekTo(0, C.TIME_UNSET);
        }
        playerView.requestFocus();
        // Playback starts on its own once enough is buffered; onPlayerStateChanged then hides the
        // placeholder when the player reaches READY.
        player.setPlayWhenReady(true);

        fullscreenButton = playerView.findViewById(R.id.exo_fullscreen_icon);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // true means the player is fullscreen, so this branch restores portrait: system
                // bars, action bar, text rows and a fixed-height player container.
                if (fullscreen) {
                    fullscreenButton.setImageDrawable(ContextCompat.getDrawable(StudentOnlineLiveClassVideoActivity.this, R.drawable.exo_controls_fullscreen_enter));
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    linearLayoutBatch.setVisibility(View.VISIBLE);
                    linearLayoutName.setVisibility(View.VISIBLE);
                    linearLayoutdate.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayoutplayer.getLayoutParams();
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    // 300 dp converted to pixels by the screen density: at density 2.0 this is 600
                    // px.
                    params.height = (int) (300 * getApplicationContext().getResources().getDisplayMetrics().density);
                    linearLayoutplayer.setLayoutParams(params);

                    fullscreen = false;
                } else {
                    fullscreenButton.setImageDrawable(ContextCompat.getDrawable(StudentOnlineLiveClassVideoActivity.this, R.drawable.exo_controls_fullscreen_exit));
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }

                    // Sets the back button to the same stop, release and back behaviour that
                    // onCreate gave it.
                    imageButtonback.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            player.stop();
                            releasePlayer();
                            onBackPressed();
                        }
                    });

                    // Locks landscape; the text rows are hidden and the container fills the screen
                    // so only the player shows.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    linearLayoutdate.setVisibility(View.GONE);
                    linearLayoutBatch.setVisibility(View.GONE);
                    linearLayoutName.setVisibility(View.GONE);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayoutplayer.getLayoutParams();
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    linearLayoutplayer.setLayoutParams(params);
                    fullscreen = true;
                    // Applies the full immersive flag set on top of the visibility flags set a few
                    // lines above.
                    hideSystemUI(StudentOnlineLiveClassVideoActivity.this, true);
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the immersive flags whenever the window gains focus again, for example after
        // a dialog or the system bars have been shown.
        if (hasFocus) {
            hideSystemUI(StudentOnlineLiveClassVideoActivity.this, true);
        }
    }

    /**
     * When keepScreenOn is true, also keeps the screen on and turns it on while this window is
     * shown. The keyguard and show-when-locked flags are added every time.
     */
    public static void hideSystemUI(Activity activity, boolean keepScreenOn) {

        Window window = activity.getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // system UI visibility flags go to the decor view, not to the window flags
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // setSystemUiVisibility replaces rather than adds, so this single value is what stays on
        // the decor view, in place of the flags set just above.
        activity.getWindow().getDecorView().setSystemUiVisibility(67112727);

        // hasFocuss is a static field that starts true, so these flags are cleared only when it
        // has been set false.
        if (!hasFocuss) {
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Mirrors the two branches of the fullscreen button so that rotating gives the same
        // layout, and keeps the fullscreen field in step so the next button press switches the
        // right way.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullscreenButton.setImageDrawable(ContextCompat.getDrawable(StudentOnlineLiveClassVideoActivity.this, R.drawable.exo_controls_fullscreen_exit));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            if (getSupportActionBar() != null){
                getSupportActionBar().hide();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            linearLayoutBatch.setVisibility(View.GONE);
            linearLayoutName.setVisibility(View.GONE);
            linearLayoutdate.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayoutplayer.getLayoutParams();
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            linearLayoutplayer.setLayoutParams(params);
            fullscreen = true;
            hideSystemUI(this, true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            fullscreenButton.setImageDrawable(ContextCompat.getDrawable(StudentOnlineLiveClassVideoActivity.this, R.drawable.exo_controls_fullscreen_enter));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            linearLayoutBatch.setVisibility(View.VISIBLE);
            linearLayoutName.setVisibility(View.VISIBLE);
            linearLayoutdate.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayoutplayer.getLayoutParams();
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = (int) (300 * getApplicationContext().getResources().getDisplayMetrics().density);
            linearLayoutplayer.setLayoutParams(params);
            fullscreen = false;

            // Compares against the text "null". For any other value the date row is filled with a
            // date-only format, replacing the date and time text set in onCreate.
            if (!videodate.equals("null")) {
                String  newstring = AppUtility.convertDate(videodate, "yyyy-MM-dd", "dd-MMM-yyyy");
                linearLayoutdate.setVisibility(View.VISIBLE);
                textViewPublishon.setText(String.format(": %s", newstring));
            } else {
                linearLayoutdate.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // onResume has built the player again if onPause or onStop released it.
        player.stop();
        releasePlayer();
        onBackPressed();
        // By this point the player is already released and null, so the release in onBackPressed
        // is skipped.
        return super.onSupportNavigateUp();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity; the release that follows runs only when
        // nothing released the player first, as on the system back key.
        super.onBackPressed();
        if (player != null) {
            player.stop();
            releasePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Below API 24 the window can lose visibility at pause, so the player is released there.
        // From API 24 on it is released at stop. onResume builds it again.
        if (Util.SDK_INT < Build.VERSION_CODES.N) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // From API 24 on, release waits until the activity is no longer visible.
        if (Util.SDK_INT >= Build.VERSION_CODES.N) {
            releasePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The player released in onPause or onStop is built again on return, from the primary
        // address.
        if (player == null) {
            // Clears the backup marker so a failure in the new player may try the backup address
            // once more.
            FullPathBackup = "";
            Play();
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Ready hides the placeholder image; buffering and idle show it. Ended leaves it as it is.
        if (playbackState == Player.STATE_READY) {
            // READY means enough media is buffered to play, so the video replaces the placeholder
            // image.
            linearLayoutBackImage.setVisibility(View.GONE);
        } else if (playbackState == Player.STATE_BUFFERING) {
            linearLayoutBackImage.setVisibility(View.VISIBLE);
        } else if (playbackState == Player.STATE_IDLE) {
            linearLayoutBackImage.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The remaining listener callbacks are empty and have no effect on playback.
     */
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
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // retry the same video from the backup server, once; when the backup fails too, the user
        // is told that the video can't be played
        if (!FullPathBackup.equals("")) {
            // A second error arrives only after the backup was prepared, so playback is given up
            // and the dialog shown.
            alert();
            return;
        }
     // Same concatenation rule as FullPath, with the backup base in place of liveclassurl and the
     // same video id and playlist name.
     FullPathBackup =  alternatevideourl + videourl + "/playlist.m3u8";
     HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(FullPathBackup));

        // The bounds are normalised again so the backup stream plays exactly the range that Play
        // chose for the primary one.
        if (StartFrom < 0) {
            StartFrom = 0;
        }

        if (EndTo < 0) {
            EndTo = 0;
        }

        if ((StartFrom == 0) && (EndTo == 0)) {
            // Re-prepares the existing player, whose listener is still this activity, so an error
            // here comes back to this method with FullPathBackup set.
            player.prepare(mediaSource);
            player.seekTo(0, C.TIME_UNSET);
        } else {
            long startTime = StartFrom * 1000000;
            // EndTo 0 maps to the end of the source; EndTo 150 becomes 150,000,000 µs.
            long endTime = EndTo == 0 ? C.TIME_END_OF_SOURCE : EndTo * 1000000;
            ClippingMediaSource selClippingMediaSource = new ClippingMediaSource(mediaSource, startTime, endTime);
            player.prepare(selClippingMediaSource);
            player.seekTo(0, C.TIME_UNSET);
        }
        playerView.requestFocus();
        // Starts playback of the backup source as soon as it is ready, as Play does for the
        // primary.
        player.setPlayWhenReady(true);


    }
    /**
     * The dialog can't be dismissed by back or outside touch, only by OK; the activity and the
     * failed player stay as they are after it closes.
     */
    private void alert() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_brivozo_logo);
        builder.setMessage("Can't Play this Lecture Video.");
        builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());

        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }
}
