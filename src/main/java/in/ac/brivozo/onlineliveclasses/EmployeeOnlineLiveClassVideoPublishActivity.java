/*
 * Plays a recorded class video from an HLS playlist and lets the user mark a start and end second
 * on a two-thumb slider, name the selection and post it to the server. onCreate reads the intent
 * extras, builds the playlist address, wires the slider and buttons, fills the labels and then
 * calls Play. When the player first reports ready, the slider's range becomes the video length in
 * seconds. A playback error switches once to a backup base address, and a second error shows a
 * dialog. The player is released on pause or stop and rebuilt on resume, while the fullscreen
 * button and orientation changes switch between a 300dp portrait player and a full-window
 * landscape one.
 */
package in.ac.brivozo.onlineliveclasses;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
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
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.RangeSlider;

import in.ac.brivozo.R;
import in.ac.brivozo.core.AppUtility;
import in.ac.brivozo.core.AsyncRequest;
import in.ac.brivozo.core.SqLite;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The activity is its own player listener, registered in Play, so the ready and error callbacks
 * below drive the slider setup and the backup retry.
 */
public class EmployeeOnlineLiveClassVideoPublishActivity extends AppCompatActivity implements Player.EventListener {
    /**
     * Created in Play and set to null by releasePlayer; onResume treats null as the sign that a
     * new player must be built.
     */
    SimpleExoPlayer player;
    private static final int SECONDS_IN_A_MINUTE = 60;
    private static final int MINUTES_IN_AN_HOUR = 60;
    /**
     * Set in Play and reused by onPlayerError to build the backup source, so Play must have run
     * before any error arrives.
     */
    DataSource.Factory dataSourceFactory;

    /**
     * FullPath is the primary playlist address; FullPathBackup stays empty until the backup has
     * been tried, which is how onPlayerError tells a first error from a second one.
     */
    String FullPath = "",VideoName, batchName,FullPathBackup = "";
    String videodate;
    String LiveClassID;
    /**
     * Null means a new selection is being published; a value means an existing one is edited, so
     * the intent's StartFrom and EndTo are shown and placed on the slider.
     */
    String VideoPublishID = null;
    String videourl;
    String liveclassurl;
    /**
     * Static, so the backup base address read from the "liveclassurlbackup" extra is shared by
     * every instance of this activity.
     */
    public static String alternatevideourl;

    Button btnClose, btnSave,imageButtonback,btnUpdate;
    TextView textviewstarttimeValue,textViewBatchName,textViewPublishon;
    TextView textviewendtimeValue,textViewTotalDuration;
    ImageView fullscreenButton;

    EditText editTextVideoDetail;

    RangeSlider rangeSlider;
    private PlayerView playerView;
    /**
     * True while the full-window landscape layout is shown; the ready callback only sets up the
     * slider when this is false.
     */
    boolean fullscreen = false;
    /**
     * Video length in whole seconds; it stays 0 until the first ready state, so the slider bounds
     * are set only once per activity.
     */
    long sec = 0;
    private SqLite sqLite;

    LinearLayout linearLayoutdate,linearLayoutBackImage,linearLayoutplayer,linearLayoutLiveClassSave,linearLayoutPublish;

    ProgressDialog progressDialog;
    /**
     * Read by hideSystemUI; while it is true, the step that clears the no-limits and dim-behind
     * window flags is skipped.
     */
    static boolean hasFocuss = true;
    /**
     * Selection bounds in seconds, with Total = EndTo - StartFrom; they come from the intent, from
     * the slider, and are clamped at 0 in onPlayerError.
     */
    int StartFrom = 0, EndTo = 0, Total = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_online_live_video);


        sqLite = new SqLite(this);

        textViewTotalDuration = findViewById(R.id.textViewTotalDuration);
        linearLayoutLiveClassSave = findViewById(R.id.linearLayoutLiveClassSave);
        linearLayoutPublish = findViewById(R.id.linearLayoutPublish);
        textViewBatchName = findViewById(R.id.textViewBatchName);
        textViewPublishon = findViewById(R.id.textViewPublishon);
        linearLayoutdate = findViewById(R.id.linearLayoutdate);
        linearLayoutplayer = findViewById(R.id.linearLayoutplayer);

        imageButtonback = findViewById(R.id.imageButtonback);

        // Each extra is read only when present, so a missing one leaves the field default: null
        // for the strings and 0 for the ints. Although braces and the next if share a line, these
        // are independent checks, not else-ifs.
        if (getIntent().hasExtra("VideoName")) {
            VideoName = getIntent().getStringExtra("VideoName");
        } if (getIntent().hasExtra("StartFrom")) {
            StartFrom = getIntent().getIntExtra("StartFrom",0);
        }if (getIntent().hasExtra("EndTo")) {
            EndTo = getIntent().getIntExtra("EndTo",0);
        }if (getIntent().hasExtra("LiveClassID")) {
            LiveClassID = getIntent().getStringExtra("LiveClassID");
        }if (getIntent().hasExtra("VideoPublishID")) {
            VideoPublishID = getIntent().getStringExtra("VideoPublishID");
        }if (getIntent().hasExtra("videodate")) {
            videodate = getIntent().getStringExtra("videodate");
        }if (getIntent().hasExtra("batchName")) {
            batchName = getIntent().getStringExtra("batchName");
        }if (getIntent().hasExtra("liveclassurl")) {
            liveclassurl = getIntent().getStringExtra("liveclassurl");
        }if (getIntent().hasExtra("videourl")) {
            videourl = getIntent().getStringExtra("videourl");
        }
        if (getIntent().hasExtra("liveclassurlbackup")) {
            alternatevideourl = getIntent().getStringExtra("liveclassurlbackup");
        }

        playerView = findViewById(R.id.videoplayer);
        linearLayoutBackImage = findViewById(R.id.linearLayoutBackImage);

        // Stops and releases the player before leaving, so playback does not outlive the screen.
        imageButtonback.setOnClickListener(view -> {
            player.stop();
            releasePlayer();
            onBackPressed();
        });
        // Primary address is base plus video path plus the playlist name; for example, base "B/"
        // and path "v1" give "B/v1/playlist.m3u8".
        FullPath = liveclassurl+ videourl+"/playlist.m3u8";
        textviewstarttimeValue = findViewById(R.id.textviewstarttimeValue);
        textviewendtimeValue = findViewById(R.id.textviewendtimeValue);

        editTextVideoDetail = findViewById(R.id.editTextVideoDetail);


        rangeSlider = findViewById(R.id.RangeTimeSlider);
        rangeSlider.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onValueChange(@NonNull RangeSlider slider, float value, boolean fromUser) {

                // Each move rounds both thumbs to whole seconds and recomputes Total; for example,
                // 12.4 and 95.6 give StartFrom 12, EndTo 96 and Total 84, shown as " 1 min 24
                // sec".
                List<Float> values = slider.getValues();

                Float min = values.get(0);
                Float max = values.get(1);

                StartFrom = Math.round(min);
                EndTo = Math.round(max);

                Total = EndTo - StartFrom;

                textViewTotalDuration.setText(timeConversion(Total));

                textviewstarttimeValue.setText(timeConversion(Math.round(min)));
                textviewendtimeValue.setText(timeConversion(Math.round(max)));


            }
        });

        btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InsertLiveClassVideo();
            }
        });

        // In edit mode the labels and the name field are pre-filled from the intent; the save
        // button is made visible in both branches.
        if (VideoPublishID != null) {
            Total = EndTo - StartFrom;
            textViewTotalDuration.setText(timeConversion(Total));
            textviewstarttimeValue.setText(timeConversion(StartFrom));
            textviewendtimeValue.setText(timeConversion(EndTo));
            editTextVideoDetail.setText(VideoName);
            btnSave.setVisibility(View.VISIBLE);

        } else {
            btnSave.setVisibility(View.VISIBLE);
        }

        // Turns the incoming date-time text into day-month-year with 12-hour time for the
        // "published on" row.
        String PublishDate = AppUtility.convertDate(videodate,"yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy hh:mm aa");
        linearLayoutdate.setVisibility(View.VISIBLE);
        textViewPublishon.setText(String.format(": %s", PublishDate));

        textViewBatchName.setText(String.format(": %s", batchName));

        // Play runs last so that every view it touches, and the listeners above, already exist; it
        // also binds the fullscreen icon.
        Play();

    }

    /**
     * Does nothing but show a toast when the name is empty. Otherwise it posts LiveClassID, the
     * name, the duration label and the bounds in seconds, then finishes the activity when the
     * reply's status is true.
     */
    private void InsertLiveClassVideo() {

        JSONObject jsonPost = new JSONObject();
        if (!editTextVideoDetail.getText().toString().equals("")) {
            try {
                jsonPost.accumulate("LiveClassID", LiveClassID);
                jsonPost.accumulate("Name", editTextVideoDetail.getText().toString());
                // Sends the formatted label text that timeConversion last wrote, such as " 1 min
                // 24 sec", not a number.
                jsonPost.accumulate("VideoDuration", textViewTotalDuration.getText());
                jsonPost.accumulate("StartFrom", StartFrom);
                jsonPost.accumulate("EndTo", EndTo);


                // The reply is parsed as JSON; a status of false shows nothing. If parsing or
                // reading "status" throws, the catch inspects the raw reply text to choose a
                // message. The request is a "Post" with the JSON body, a "Please wait" message and
                // request code 2.
                AsyncRequest asyncRequest = new AsyncRequest((result, requestCode) -> {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean status = jsonObject.getBoolean("status");

                        if (status) {
                            Toast toast =  Toast.makeText(EmployeeOnlineLiveClassVideoPublishActivity.this, "Live Class Video Published Successfully", Toast.LENGTH_LONG);
                            // getView can return null for text toasts on newer Android, so the
                            // styling is applied only when a view exists, and its first child is
                            // taken as the text view.
                            if (toast.getView() != null) {
                                toast.getView().setBackgroundResource (R.drawable.toast_blur_box_green);
                                LinearLayout toastLayout = (LinearLayout) toast.getView();
                                TextView toastTV = (TextView) toastLayout.getChildAt(0);
                                toastTV.setPadding(30, 10, 10, 10);
                                toastTV.setTypeface(Typeface.DEFAULT_BOLD);
                            }
                            toast.setGravity(Gravity.BOTTOM,10,10);
                            toast.show();
                            finish();
                        }
                    } catch (Exception e) {
                        // A reply carrying the server's "Data not found" message body is matched
                        // as plain text, because it is not the expected JSON.
                        if (result.contains("{\"Message\":\"Data not found !\"}")) {
                            Toast toast =  Toast.makeText(EmployeeOnlineLiveClassVideoPublishActivity.this, "Data not found", Toast.LENGTH_LONG);
                            if (toast.getView() != null) {
                                toast.getView().setBackgroundResource (R.drawable.toast_blur_box_red);
                                LinearLayout toastLayout = (LinearLayout) toast.getView();
                                TextView toastTV = (TextView) toastLayout.getChildAt(0);
                                toastTV.setPadding(30, 10, 10, 10);
                                toastTV.setTypeface(Typeface.DEFAULT_BOLD);
                            }
                            toast.setGravity(Gravity.BOTTOM,10,10);
                            toast.show();
                        }
                        else if (result.contains(getString(R.string.api))) {
                            // A reply containing the api string resource is treated as a lost
                            // connection; any other failure shows the exception message.
                            Toast toast =   Toast.makeText(EmployeeOnlineLiveClassVideoPublishActivity.this, "Server Connection Lost.Please try again", Toast.LENGTH_LONG);
                            if (toast.getView() != null) {
                                toast.getView().setBackgroundResource (R.drawable.toast_blur_box_red);
                                LinearLayout toastLayout = (LinearLayout) toast.getView();
                                TextView toastTV = (TextView) toastLayout.getChildAt(0);
                                toastTV.setPadding(30, 10, 10, 10);
                                toastTV.setTypeface(Typeface.DEFAULT_BOLD);
                            }
                            toast.setGravity(Gravity.BOTTOM,10,10);
                            toast.show();

                        }
                        else {
                            Toast.makeText(EmployeeOnlineLiveClassVideoPublishActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }

                }, EmployeeOnlineLiveClassVideoPublishActivity.this, "Post",jsonPost.toString(),"Please wait", 2);
                asyncRequest.execute("onlineclass/liveclasspublish");

            } catch (JSONException e) {
                Toast.makeText(EmployeeOnlineLiveClassVideoPublishActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }

        } else { Toast toast = Toast.makeText(EmployeeOnlineLiveClassVideoPublishActivity.this, "Please Enter Detail", Toast.LENGTH_LONG);
            if (toast.getView() != null) {
                toast.getView().setBackgroundResource (R.drawable.toast_blur_box_blue);
                LinearLayout toastLayout = (LinearLayout) toast.getView();
                TextView toastTV = (TextView) toastLayout.getChildAt(0);
                toastTV.setPadding(30, 10, 10, 10);
                toastTV.setTypeface(Typeface.DEFAULT_BOLD);
            }
            toast.setGravity(Gravity.BOTTOM,10,10);
            toast.show();
        }
    }

    /**
     * Each call builds a fresh player with adaptive track selection and attaches it to the view.
     * It prepares the primary playlist, starts playback from the default position, and rebinds the
     * fullscreen icon.
     */
    private void Play() {

        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl()).build();
        playerView.setPlayer(player);

        // Kept in a field so the backup source in onPlayerError is built with the same data source
        // setup.
        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "ExoPlayer"));
        HlsMediaSource bMediaSource = new HlsMediaSource.Factory(dataSourceFactory).
                createMediaSource(Uri.parse(FullPath));
        player.addListener(this);
        player.prepare(bMediaSource);
        // Seeks within window 0 with C.TIME_UNSET, which means the window's default start
        // position.
        player.seekTo(0, C.TIME_UNSET);
        playerView.requestFocus();
        player.setPlayWhenReady(true);

        // The fullscreen icon belongs to the player's controller layout, so it is looked up inside
        // playerView and not in the activity layout.
        fullscreenButton = playerView.findViewById(R.id.exo_fullscreen_icon);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag decides the direction: when fullscreen, return to portrait with the
                // info rows shown; otherwise go to landscape with them hidden.
                if (fullscreen) {
                    fullscreenButton.setImageDrawable(ContextCompat.getDrawable(EmployeeOnlineLiveClassVideoPublishActivity.this, R.drawable.exo_controls_fullscreen_enter));
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    linearLayoutdate.setVisibility(View.VISIBLE);
                    linearLayoutPublish.setVisibility(View.VISIBLE);

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayoutplayer.getLayoutParams();
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    // 300 dp converted to pixels with the screen density; for example, a density
                    // of 2.75 gives 825 px.
                    params.height = (int) (300 * getApplicationContext().getResources().getDisplayMetrics().density);
                    linearLayoutplayer.setLayoutParams(params);
                    fullscreen = false;
                } else {
                    fullscreenButton.setImageDrawable(ContextCompat.getDrawable(EmployeeOnlineLiveClassVideoPublishActivity.this, R.drawable.exo_controls_fullscreen_exit));

                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }
                    // Rebinds the back button with the same stop, release and back steps that
                    // onCreate set.
                    imageButtonback.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            player.stop();
                            releasePlayer();
                            onBackPressed();
                        }
                    });
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    linearLayoutdate.setVisibility(View.GONE);
                    linearLayoutPublish.setVisibility(View.GONE);

                    LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) linearLayoutplayer.getLayoutParams();
                    mParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    mParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    linearLayoutplayer.setLayoutParams(mParams);

                    fullscreen = true;
                    // Adds the window-level fullscreen, lock-screen and keep-screen-on flags on
                    // top of the decor flags set above.
                    hideSystemUI(EmployeeOnlineLiveClassVideoPublishActivity.this, true);
                }
            }
        });
    }

    /**
     * Whenever the window regains focus, in either layout, the fullscreen and keep-screen-on flags
     * are applied again, since the system can restore its bars when focus returns.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI(this, true);
        }
    }

    /**
     * Keeps the window over the lock screen and fullscreen. When keepScreenOn is true, it also
     * turns the screen on and keeps it on during playback.
     */
    public static void hideSystemUI(Activity activity, boolean keepScreenOn) {
        Window w = activity.getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (keepScreenOn) {
            w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // system UI flag values go to the decor view, not to the window flags
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        activity.getWindow().getDecorView().setSystemUiVisibility(67112727);

        // Uses the shared static flag, not the caller's focus state.
        if (!hasFocuss) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Repeats the fullscreen button's two layouts, chosen by the new orientation instead of the
     * flag, so rotating the device and pressing the icon end in the same state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //hide the action bar at this step
            fullscreenButton.setImageDrawable(ContextCompat.getDrawable(EmployeeOnlineLiveClassVideoPublishActivity.this, R.drawable.exo_controls_fullscreen_exit));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            linearLayoutdate.setVisibility(View.GONE);
            linearLayoutPublish.setVisibility(View.GONE);

            LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) linearLayoutplayer.getLayoutParams();
            mParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            mParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            linearLayoutplayer.setLayoutParams(mParams);

            fullscreen = true;

            hideSystemUI(EmployeeOnlineLiveClassVideoPublishActivity.this, true);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            fullscreenButton.setImageDrawable(ContextCompat.getDrawable(EmployeeOnlineLiveClassVideoPublishActivity.this, R.drawable.exo_controls_fullscreen_enter));

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            linearLayoutdate.setVisibility(View.VISIBLE);
            linearLayoutPublish.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayoutplayer.getLayoutParams();
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = (int) (300 * getApplicationContext().getResources().getDisplayMetrics().density);
            linearLayoutplayer.setLayoutParams(params);
            fullscreen = false;

            // The literal text "null" hides the date row; otherwise the portrait row shows the
            // date alone, without the time that onCreate added.
            if (!videodate.equals("null")) {
                String actualDate = AppUtility.convertDate(videodate, "yyyy-MM-dd", "dd-MMM-yyyy");
                linearLayoutdate.setVisibility(View.VISIBLE);
                textViewPublishon.setText(String.format(": %s", actualDate));
            }
            else {
                linearLayoutdate.setVisibility(View.GONE);
            }
        }
    }


    private static String timeConversion(int value) {
        // The value is in seconds. Hours are taken off before minutes and seconds are derived, and
        // the text leads with the hours only when there are any. So 3725 gives hrs 1, mins 2,
        // secs 5, and the text " 1 hr 2 min 5 sec"; 125 gives " 2 min 5 sec".
        int hrs = (value / MINUTES_IN_AN_HOUR) / SECONDS_IN_A_MINUTE;
        int mins = (value - hoursToSeconds(hrs)) / SECONDS_IN_A_MINUTE;
        int secs = value - (hoursToSeconds(hrs) + minutesToSeconds(mins));

        return " " + (hrs > 0 ? hrs + " hr " : "") + mins + " min " + secs + " sec";
    }

    /**
     * Stops and releases the player before navigating back, then lets the superclass handle the up
     * action.
     */
    @Override
    public boolean onSupportNavigateUp() {
        player.stop();
        releasePlayer();
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Safe to call more than once because of the null check; setting the field to null is what
     * makes onResume build a new player.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Releases the player, if one is still held, after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (player != null) {
            player.stop();
            releasePlayer();
        }
    }

    /**
     * Before Android N the player is released on pause; from N onward, onStop does it instead,
     * because in multi-window mode a paused activity can still be visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT < Build.VERSION_CODES.N) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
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
            FullPathBackup = "";
            Play();
        }
    }

    /**
     * Whole hours to seconds in int arithmetic; for example, 2 gives 7200.
     */
    private static int hoursToSeconds(int hrs) {
        return hrs * SECONDS_IN_A_MINUTE * MINUTES_IN_AN_HOUR;
    }

    private static int minutesToSeconds(int mins) {
        return mins * SECONDS_IN_A_MINUTE;
    }
    
    
    
    

    // ---------------------------------- EXO PLAYER METHOD --------------------------------------

    @Override
    public void onTimelineChanged(@NonNull Timeline timeline, @Nullable Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * On the ready state outside fullscreen, the save panel is shown. Only the first time, while
     * sec is 0, the slider spans 0 to the length in seconds; for example, a duration of 125400 ms
     * gives 125.4, which rounds to 125.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        if (playbackState == Player.STATE_READY && !fullscreen) {
            linearLayoutLiveClassSave.setVisibility(View.VISIBLE);
            if (sec == 0) {
                sec = Math.round(player.getDuration() / 1000.0);
                rangeSlider.setValueFrom(0F);
                rangeSlider.setValueTo((float) sec);
                rangeSlider.setLabelBehavior(LabelFormatter.LABEL_GONE);

                textViewTotalDuration.setText(timeConversion(Math.round(sec)));

                // In edit mode the thumbs start at the intent's bounds; a new selection starts
                // with the whole video selected.
                if (VideoPublishID != null) { // setting start min & end max value
                    rangeSlider.setValues((float) StartFrom, (float) EndTo);
                } else {
                    rangeSlider.setValues(0f, (float) sec);
                }
            }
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

        // Playback failed, so the same video path is retried once against the backup base URL
        // from the "liveclassurlbackup" extra, again as an HLS playlist; when the backup fails
        // too, the user is told that the video can't be played.
        if (!FullPathBackup.equals("")) {
            alert();
            return;
        }
        // The backup address joins the static backup base with the same video path and playlist
        // name; once it is set, the next error goes to the dialog.
        FullPathBackup = alternatevideourl+ videourl +"/playlist.m3u8";
        HlsMediaSource bMediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(FullPathBackup));

        // Negative bounds are clamped to 0 before they are used for clipping.
        if (StartFrom < 0) {
            StartFrom = 0;
        }
        if (EndTo < 0) {
            EndTo = 0;
        }

        // When both bounds are 0, the whole backup video plays; otherwise only the selected span
        // is clipped and played.
        if (StartFrom == 0 && EndTo == 0) {
            player.prepare(bMediaSource);
            player.seekTo(0, C.TIME_UNSET);
        }
        else {
            // ClippingMediaSource takes microseconds, so seconds are multiplied by a million. The
            // value is widened to long first so that large bounds cannot overflow an int; for
            // example, 3600 s becomes 3,600,000,000 µs, which is above the int range.
            long start = StartFrom;
            start = start * 1000 * 1000;

            long end = EndTo;
            end = end * 1000 * 1000;
            ClippingMediaSource clippingMediaSource = new ClippingMediaSource(bMediaSource, start, end);
            player.prepare(clippingMediaSource);
            player.seekTo(0, C.TIME_UNSET);
        }
        playerView.requestFocus();
        player.setPlayWhenReady(true);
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




    /**
     * A dialog that cannot be cancelled and whose OK button only dismisses it; the activity stays
     * open with the failed player.
     */
    private void alert() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setIcon(R.drawable.aks_logo);
        alertBuilder.setMessage("Can't Play this Lecture Video.");
        alertBuilder.setPositiveButton("OK", (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });

        alertBuilder.setCancelable(false);
        alertBuilder.show();

    }
}
