/*
 * Records one audio clip for a form field, plays it back and deletes it, using a single
 * MediaRecorder, a single MediaPlayer and the field's file in the form's media directory. onCreate
 * resolves the field from intent extras and the shared form, picks the file name (saved state
 * first, then the field value, then a new name), wires the views, and lets setButtonState draw the
 * record, play and delete buttons from whether the file exists on disk. The flags isRecording,
 * isPlaying and isPaused choose what each button click does, and two main-thread handlers refresh
 * the timer and seek bar every 100 ms. Leaving through Up or Done puts the file name, not the
 * path, into the returned intent.
 */
package com.sydadex.fastfield;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.AudioUtils;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

/**
 * Each UI transition first updates the state flags and then redraws all three buttons through
 * setPlayingState, setPausedState or setButtonState, so any new state has to be drawn in the same
 * way.
 */
public class AudioCaptureViewActivity extends AppCompatActivity {

    private static final String TAG = "AudioCaptureViewActivit";

    /**
     * Static, so this reference belongs to the class rather than to one activity object; it is
     * non-null only between a successful construction in startRecording and stopRecording or the
     * failure path.
     */
    private static MediaRecorder mediaRecorder;
    /**
     * Static like the recorder; it is null whenever no playback session is open, and the seek
     * listener, pause and resume all check it before use.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Looked up in onCreate by key, or by parent and key for a sub-form field; its enabled flag
     * gates recording and deleting, and its max length caps recording time.
     */
    private Field mField;

    /**
     * Bare file name returned to the caller; null after a confirmed delete until startRecording
     * makes a new one.
     */
    private String mAudioFile;
    /**
     * Full path built as media directory, a slash, then mAudioFile; the file at this path existing
     * on disk is what the UI treats as "audio exists".
     */
    private String mAudioFilePath;

    /**
     * Set only after mediaRecorder.start succeeds, so a failed prepare never leaves the activity
     * thinking it is recording.
     */
    private boolean isRecording = false;
    /**
     * isPlaying and isPaused are never both true; every place that sets one also sets the other.
     */
    private boolean isPlaying = false;
    private boolean isPaused = false;
    
    // Timer variables for recording
    private TextView timerText;
    /**
     * Labels under the three buttons, recoloured and retitled together with their buttons.
     */
    private TextView recordLabel;
    private TextView playLabel;
    private TextView deleteLabel;
    /**
     * Both handlers are bound to the main looper, so their runnables may touch views directly.
     */
    private Handler timerHandler;
    /**
     * Null when no count-up is running; stopTimer relies on this to make repeat calls harmless.
     */
    private Runnable timerRunnable;
    /**
     * Wall-clock milliseconds at record start; the timer shows the time elapsed since then.
     */
    private long recordingStartTime = 0;
    
    // Seek bar variables for playback
    private SeekBar audioSeekBar;
    /**
     * Holds the seek bar and both time labels; shown when audio exists and hidden while recording
     * or when there is no file.
     */
    private LinearLayout playbackProgressContainer;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * playbackRunnable is replaced on each start of progress updates, so removeCallbacks only
     * cancels the latest one.
     */
    private Handler playbackHandler;
    private Runnable playbackRunnable;
    /**
     * Read from a MediaPlayer in setButtonState or playClicked; while it is zero, a drag on the
     * bar with no open player changes no labels.
     */
    private int audioDuration = 0; // in milliseconds

    private ImageButton recordButton;
    private ImageButton playButton;
    private ImageButton deleteButton;

    /**
     * Order matters here: views are bound before the file is chosen, and the file is chosen before
     * initUIElements, because setButtonState reads both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws content behind the system bars; the insets listener below moves the toolbar clear
        // of them again.
        WindowCompat.enableEdgeToEdge(getWindow());
        setContentView(R.layout.activity_audio_capture_view);

        // Separate handlers let recording and playback callbacks be cancelled independently.
        timerHandler = new Handler(Looper.getMainLooper());
        playbackHandler = new Handler(Looper.getMainLooper());

        // The toolbar becomes the action bar, so Up and the Done menu item arrive in
        // onOptionsItemSelected.
        Toolbar toolbar = findViewById(R.id.audio_capture_activity_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            //noinspection DataFlowIssue
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle(R.string.audio_capture);
            toolbar.setTitleTextColor(Color.WHITE);
        }
        
        // Apply Edge-to-Edge padding with Window Insets
        ViewCompat.setOnApplyWindowInsetsListener(toolbar,
                (v, insets) -> {
                    // Pads the toolbar left, top and right by the system-bar insets and keeps its
                    // own bottom padding; returning the insets unconsumed leaves them for other
                    // views.
                    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(systemBars.left, systemBars.top,
                        systemBars.right, v.getPaddingBottom());
                    return insets;
                });
        
        // Enable edge-to-edge for navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the navigation bar is transparent and the light-bar flag asks for dark
            // icons; older versions get a plain black bar.
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // Extras carry fieldKey and, for a sub-form field, parentFieldKey.
        Bundle extras = getIntent().getExtras();
        GlobalState globalState = GlobalState.getInstance();

        // With no current form, the helper gets a chance to recover; if it finishes the activity,
        // setup stops, otherwise the code goes on to use currentForm.
        if (globalState.currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            // Returning here keeps the code below from dereferencing a form that is still missing.
            if (isFinishing()) return;
        }

        // Without extras there is no field key, so the activity ends with the invalid-state result
        // instead of running with no field.
        if (null == extras) {
            Utilities.logError(TAG, "Intent Extras Null in onCreate");
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
            finish();
            return;
        }

        // parentFieldKey decides the lookup: non-null means a field inside a sub-form, null means
        // a top-level field.
        String fieldKey = extras.getString("fieldKey");
        String parentFieldKey = extras.getString("parentFieldKey");
        if (parentFieldKey != null) {
            mField = GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, fieldKey);
        } else {
            mField = GlobalState.getInstance().currentForm.getField(fieldKey);
        }

        // Must run before initUIElements, which redraws these views.
        bindUIElements();

        // A name saved by onSaveInstanceState wins over the field value, so a re-recording made
        // before a rotation is not replaced by the older stored value.
        if (savedInstanceState != null && savedInstanceState.getString("fieldValueString") != null) {
            mAudioFile = savedInstanceState.getString("fieldValueString");
            mAudioFilePath = String.format("%s/%s", globalState.currentForm.mediaDirectory(), mAudioFile);
        } else if (mField.getValue() != null) {
            mAudioFile = String.valueOf(mField.getValue());
            mAudioFilePath = String.format("%s/%s", globalState.currentForm.mediaDirectory(), mAudioFile);
        } else {
            // Initialize file path but don't create the file yet
            initNewRecordingFile();
        }

        // Draws the initial button state from whether the chosen file is on disk; a field value
        // whose file is missing ends up in the no-audio state.
        initUIElements();
        
        // Scale up timer text for landscape orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Scale timer text to 64sp for landscape
            timerText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 64);
            
            // Reduce margin to 4dp
            ConstraintLayout.LayoutParams timerParams = (ConstraintLayout.LayoutParams) timerText.getLayoutParams();
            // Converts 4 dp to pixels; at density 2.0 this is 8 px, at 3.0 it is 12 px.
            timerParams.bottomMargin = (int) (4 * getResources().getDisplayMetrics().density);
            
            // Increase seekbar width to 88% and adjust margin
            ConstraintLayout.LayoutParams seekbarParams = (ConstraintLayout.LayoutParams) playbackProgressContainer.getLayoutParams();
            seekbarParams.bottomMargin = (int) (4 * getResources().getDisplayMetrics().density);
            // Percent width applies to the container's constrained width: 0.88 gives 88% of it.
            seekbarParams.matchConstraintPercentWidth = 0.88f;
        }
    }
    
    /**
     * Only sets the name and path; the file itself is created later by MediaRecorder on start.
     */
    private void initNewRecordingFile() {
        // A fresh unique identifier plus the .3gp extension, matching the THREE_GPP output format
        // set in startRecording.
        mAudioFile = String.format("%s.3gp", Utilities.createUniqueIdentifier());
        mAudioFilePath = String.format("%s/%s", GlobalState.getInstance().currentForm.mediaDirectory(), mAudioFile);
    }

    /**
     * Saves the form submission id and the current file name; onCreate reads "fieldValueString"
     * back before it looks at the field value.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        GlobalState globalState = GlobalState.getInstance();
        if (globalState.currentForm != null) {
            outState.putString("currentFormInstanceId", globalState.currentForm.getSubmissionId());
        }
        // May store null after a delete; onCreate then falls through to the field value, which the
        // delete also cleared, and so to a new name.
        outState.putString("fieldValueString", mAudioFile);
        super.onSaveInstanceState(outState);
    }

    /**
     * Looks up every view and attaches the click and seek listeners; the listeners read the state
     * flags at click time, not at binding time.
     */
    private void bindUIElements() {
        timerText = findViewById(R.id.timerText);
        recordLabel = findViewById(R.id.recordLabel);
        playLabel = findViewById(R.id.playLabel);
        deleteLabel = findViewById(R.id.deleteLabel);
        playbackProgressContainer = findViewById(R.id.playbackProgressContainer);
        audioSeekBar = findViewById(R.id.audioSeekBar);
        currentTimeText = findViewById(R.id.currentTimeText);
        totalTimeText = findViewById(R.id.totalTimeText);
        
        // When the field is disabled, clicks on the record button do nothing at all.
        recordButton = findViewById(R.id.recordButton);
        // One button toggles: while recording it stops, otherwise recordClicked decides between
        // recording straight away and confirming the overwrite of an existing file.
        recordButton.setOnClickListener(view -> {
            if (mField.getEnabled()) {
                if (isRecording) {
                    stopRecording();
                }
                else {
                    recordClicked(view);
                }
            }
        });
        
        // Playback is not gated by the field's enabled flag, so a read-only field can still be
        // listened to.
        playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener(this::playClicked);
        
        deleteButton = findViewById(R.id.deleteButton);
        // Delete, like record, is ignored for a disabled field.
        deleteButton.setOnClickListener(view -> {
            if (mField.getEnabled()) {
                deleteClicked(view);
            }
        });
        
        // Setup seek bar
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; progress set by the playback runnable arrives with
                // fromUser false and is ignored, which prevents a seek-update loop.
                if (fromUser) {
                    if (mediaPlayer != null) {
                        // With an open player, a drag seeks it at once, so a later resume
                        // continues from the dragged spot.
                        int seekPosition = AudioUtils.calculateSeekPosition(progress, mediaPlayer.getDuration());
                        mediaPlayer.seekTo(seekPosition);
                        currentTimeText.setText(AudioUtils.formatTimeMMSS(seekPosition));
                        // Also update timer when seeking
                        timerText.setText(AudioUtils.formatTimeMMSS(seekPosition));
                    } else if (audioDuration > 0) {
                        // Update times even when player is not active
                        int seekPosition = AudioUtils.calculateSeekPosition(progress, audioDuration);
                        // With no player, only the labels move; playClicked later reads the bar's
                        // progress as its start position.
                        currentTimeText.setText(AudioUtils.formatTimeMMSS(seekPosition));
                        // Also update timer when seeking
                        timerText.setText(AudioUtils.formatTimeMMSS(seekPosition));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // No action needed
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // No action needed
            }
        });
    }


    /**
     * Three cases in order: playing pauses, paused with a live player resumes, and anything else
     * opens a new player at the seek bar's position.
     */
    public void playClicked(View view) {
        Utilities.logInfo(TAG, "playClicked");
        
        // Checked first so a second tap during playback always pauses rather than restarting.
        if (isPlaying) {
            // Currently playing, so pause it (toggle pause)
            playButton.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
            animateButtonPress(playButton);
            pausePlayback();
            return;
        }
        
        // Needs a live player as well as the flag; if the player is gone, the code falls through
        // to a fresh start.
        if (isPaused && mediaPlayer != null) {
            // Currently paused, so resume from current position
            playButton.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
            animateButtonPress(playButton);
            resumePlayback();
            return;
        }
        
        // Not playing and not paused, so start fresh playback
        playButton.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
        // The press feedback runs before the player is built, so it appears even when opening the
        // file fails.
        animateButtonPress(playButton);

        try {
            // Replaces the static reference; earlier paths through pause, completion or reset
            // release or keep the old player as they need.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(mAudioFilePath);
            // Synchronous prepare, so the duration below is known before the seek bar is shown.
            mediaPlayer.prepare();
            audioDuration = mediaPlayer.getDuration();
            
            // Update total time display and show progress container
            totalTimeText.setText(AudioUtils.formatTimeMMSS(audioDuration));
            playbackProgressContainer.setVisibility(View.VISIBLE);
            
            // Start from current seek bar position
            int startPosition = AudioUtils.calculateSeekPosition(audioSeekBar.getProgress(), audioDuration);
            // Resumes from where the user left the bar: after a drag to a later point while
            // stopped, playback starts there, not at zero.
            mediaPlayer.seekTo(startPosition);
            currentTimeText.setText(AudioUtils.formatTimeMMSS(startPosition));
            
            // Set the playing state
            setPlayingState();
            
            // Start realtime progress updates
            startPlaybackProgressUpdates();
            
            // Registered before start so the end of the clip always leads to onPlaybackCompleted.
            mediaPlayer.setOnCompletionListener(mp -> {
                onPlaybackCompleted();
            });
            
            // Started last, after the flags are set and updates are posted; the update runnable
            // only reposts while isPlaying is true.
            mediaPlayer.start();

        } catch (Exception e) {
            // Any failure, such as a missing or unreadable file, ends in resetPlayback, which
            // releases the player and redraws the audio-exists state.
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("playClicked%s", e.getMessage()));
            // resetPlayback also clears both flags, so the next tap tries a fresh start.
            resetPlayback();
        }
    }

    /**
     * Record and delete are disabled while playing, so the file cannot be replaced or removed
     * under the open player.
     */
    private void setPlayingState() {
        isPlaying = true;
        isPaused = false;
        
        // Change play icon to pause icon
        playButton.setImageResource(R.drawable.ic_audio_pause);
        playButton.setColorFilter(ContextCompat.getColor(this, R.color.darkRed));
        playButton.setBackground(ContextCompat.getDrawable(this, R.drawable.audio_button_background_stop));
        playLabel.setText(R.string.pause);
        playLabel.setTextColor(ContextCompat.getColor(this, R.color.darkRed));
        
        // Set record button back to refresh, disabled during playback
        recordButton.setEnabled(false);
        // The record icon shows re-record even while disabled, since a file exists during
        // playback.
        recordButton.setImageResource(R.drawable.ic_audio_refresh);
        recordButton.setColorFilter(ContextCompat.getColor(this, R.color.disabledGray));
        
        // Set delete button to disabled State
        deleteButton.setEnabled(false);
        deleteButton.setImageResource(R.drawable.ic_audio_delete);
        deleteButton.setColorFilter(ContextCompat.getColor(this, R.color.disabledGray));
    }
    
    /**
     * Unlike playing, a pause re-enables record and delete; tapping either goes through
     * showDeleteConfirmation, which ends playback before anything is removed.
     */
    private void setPausedState() {
        isPlaying = false;
        isPaused = true;
        
        // Change pause icon back to play icon (ic_audio_play)
        playButton.setImageResource(R.drawable.ic_audio_play);
        playButton.setColorFilter(ContextCompat.getColor(this, R.color.mediumGreen));
        playButton.setBackground(ContextCompat.getDrawable(this, R.drawable.audio_button_background));
        playLabel.setText(R.string.play);
        playLabel.setTextColor(ContextCompat.getColor(this, R.color.darkGray));
        
        // Re-enable record button and change to refresh
        recordButton.setEnabled(true);
        // Record keeps the re-record look because a file exists whenever playback is possible.
        recordButton.setImageResource(R.drawable.ic_audio_refresh);
        recordButton.setColorFilter(ContextCompat.getColor(this, R.color.mediumGreen));
        recordButton.setBackground(ContextCompat.getDrawable(this, R.drawable.audio_button_background_record));
        
        // Re-enable delete button during pause
        deleteButton.setEnabled(true);
        deleteButton.setImageResource(R.drawable.ic_audio_delete);
        deleteButton.setColorFilter(ContextCompat.getColor(this, R.color.darkGray));
    }
    
    /**
     * Posts the runnable at once and then every 100 ms, moving the bar and both time labels to the
     * player's current position.
     */
    private void startPlaybackProgressUpdates() {
        playbackRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop stops itself when the player is released or isPlaying goes false, even
                // if removeCallbacks missed this instance.
                if (mediaPlayer != null && isPlaying) {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    int progress = AudioUtils.calculateProgressPercentage(currentPosition, audioDuration);
                    audioSeekBar.setProgress(progress);
                    currentTimeText.setText(AudioUtils.formatTimeMMSS(currentPosition));
                    // Sync the countup timer with playback position
                    timerText.setText(AudioUtils.formatTimeMMSS(currentPosition));
                    
                    // 100 ms gives ten label updates per second; a 3-second clip gets about 30
                    // updates.
                    playbackHandler.postDelayed(this, 100); // Update every 100ms
                }
            }
        };
        // post rather than a direct call, so the first update runs on the next main-loop turn
        // after start.
        playbackHandler.post(playbackRunnable);
    }
    
    /**
     * Stops the updates first so the bar freezes at the paused spot, then pauses the player only
     * if it is really playing.
     */
    private void pausePlayback() {
        Utilities.logInfo(TAG, "pausePlayback");
        
        // A null check, since pause can in theory come before any updates were started.
        if (playbackRunnable != null) {
            playbackHandler.removeCallbacks(playbackRunnable);
        }
        
        try {
            // isPlaying() guards against pausing a player that has already finished.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Exception e) {
            Utilities.logError(TAG, String.format("pausePlayback, error: %s", e.getMessage()));
        }
        
        // The paused UI is shown even if pause threw, so the buttons never stay in the playing
        // look.
        setPausedState();
    }
    
    /**
     * Continues from the player's current position, which includes any bar drag made during the
     * pause.
     */
    private void resumePlayback() {
        Utilities.logInfo(TAG, "resumePlayback");
        
        try {
            // Returns quietly when the player is gone; playClicked only calls here when it is
            // present.
            if (mediaPlayer != null) {
                // The flags are set before updates start because the update runnable checks
                // isPlaying.
                setPlayingState();
                startPlaybackProgressUpdates();
                // A failed start falls back to resetPlayback, the same recovery a fresh play uses.
                mediaPlayer.start();
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("resumePlayback, error: %s", e.getMessage()));
            resetPlayback();
        }
    }
    
    /**
     * Runs from the player's completion callback; it leaves the player released and the flags
     * cleared, so the next tap opens a new player from the start.
     */
    private void onPlaybackCompleted() {
        Utilities.logInfo(TAG, "onPlaybackCompleted");
        
        // Stop progress updates first
        if (playbackRunnable != null) {
            playbackHandler.removeCallbacks(playbackRunnable);
        }
        
        // Reset UI
        audioSeekBar.setProgress(0);
        // The bar goes back to zero while the big timer shows the whole clip length, matching the
        // idle audio-exists look.
        currentTimeText.setText(AudioUtils.formatTimeMMSS(0));
        // Reset timer to full duration when playback completes
        timerText.setText(AudioUtils.formatTimeMMSS(audioDuration));
        
        // Releasing here means a new play tap always prepares a fresh player.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            Utilities.logError(TAG, String.format("onPlaybackCompleted, error: %s", e.getMessage()));
        }
        
        isPlaying = false;
        isPaused = false;
        // Redraws the audio-exists state, which also reads the duration again with a temporary
        // player.
        setButtonState(true);
    }

    /**
     * An existing file on disk means recording would overwrite it, so the user must confirm its
     * deletion first.
     */
    public void recordClicked(View view) {
        Utilities.logInfo(TAG, "recordClicked");

        // Checks the disk, not the field value, so a name whose file is missing records without
        // asking.
        if (mAudioFilePath != null && new File(mAudioFilePath).exists()) {
            showDeleteConfirmation(true);
        } else {
            startRecording();
        }
    }
    
    /**
     * Sets the stop-recording UI and starts the count-up before the recorder exists; on failure
     * both are rolled back and an error dialog is shown.
     */
    private void startRecording() {
        // If mAudioFile is blank (after being cleared by delete), create a new unique identifier
        if (Utilities.stringIsBlank(mAudioFile)) {
            initNewRecordingFile();
        }
        
        // The record button turns into a stop button, and play and delete are disabled for the
        // whole recording.
        recordButton.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
        animateButtonPress(recordButton);
        recordButton.setImageResource(R.drawable.ic_audio_stop);
        recordButton.setColorFilter(ContextCompat.getColor(this, R.color.darkRed));
        recordButton.setBackground(ContextCompat.getDrawable(this, R.drawable.audio_button_background_stop));
        recordLabel.setText(R.string.stop_recording);
        recordLabel.setTextColor(ContextCompat.getColor(this, R.color.darkRed));
        playButton.setEnabled(false);
        playButton.setImageResource(R.drawable.ic_audio_play);
        playButton.setColorFilter(ContextCompat.getColor(this, R.color.disabledGray));
        deleteButton.setEnabled(false);
        deleteButton.setImageResource(R.drawable.ic_audio_delete);
        deleteButton.setColorFilter(ContextCompat.getColor(this, R.color.disabledGray));
        
        // Hide seek bar during recording
        playbackProgressContainer.setVisibility(View.GONE);

        // Wall clock at start; the timer shows the difference on each tick.
        recordingStartTime = System.currentTimeMillis();
        // Change timer text color to red during recording
        timerText.setTextColor(ContextCompat.getColor(this, R.color.darkRed));
        
        // Reposts itself every 100 ms until stopTimer removes it.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // Elapsed milliseconds are cast to int, which holds up to about 24.8 days
                // (2,147,483,647 ms).
                long millis = System.currentTimeMillis() - recordingStartTime;
                // Only the display changes; the recorder's own limit, not this timer, ends a
                // capped recording.
                timerText.setText(AudioUtils.formatTimeMMSS((int)millis));
                timerHandler.postDelayed(this, 100); // Update every 100ms for smooth countup
            }
        };
        // The first tick runs on the next main-loop turn, so the timer starts counting before the
        // recorder is prepared.
        timerHandler.post(timerRunnable);

        try {
            // MediaRecorder needs this order: audio source, then output format, then output file
            // and encoder, then prepare and start.
            mediaRecorder = new MediaRecorder();
            // Microphone input, 3GPP container and AMR narrow-band encoding, which fits the .3gp
            // name chosen in initNewRecordingFile.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setOutputFile(mAudioFilePath);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            
            // Limit the recording to the field's max length, if one is set
            if (mField.getMaxLength() > 0) {
                // The field's max length is in seconds: a value of 30 gives a cap of 30 × 1000 =
                // 30,000 ms.
                int maxDuration = mField.getMaxLength() * 1000; // Convert seconds to milliseconds
                mediaRecorder.setMaxDuration(maxDuration);
                
                // When the cap is reached, stopRecording runs exactly as if the user had tapped
                // stop, so the UI moves to the audio-exists state.
                mediaRecorder.setOnInfoListener((mr, what, extra) -> {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecording();
                    }
                });
            }
            
            // prepare and start can throw, for example when the microphone cannot be opened; both
            // then land in the catch block.
            mediaRecorder.prepare();
            if (mediaRecorder != null) {
                mediaRecorder.start();
            }
            // Set only after start, so the record button keeps calling recordClicked if start
            // never happened.
            isRecording = true;

        } catch (Exception e) {
            // The failure is logged twice, as an exception and as an error line under this TAG.
            Utilities.logException(e, String.format("recordClicked: %s", e.getMessage()));
            Utilities.logError(TAG, String.format("recordClicked: %s", e.getMessage()));
            // Frees a half-set-up recorder so a retry can make a new one.
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            // The timer that was already running is removed, and the UI is redrawn in the no-audio
            // state.
            stopTimer();
            setButtonState(false);
            
            // The dialog is shown only while the activity is live, since showing one on a
            // finishing or destroyed activity can fail.
            if (!isFinishing() && !isDestroyed()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_picker_error_recording)
                        .setIcon(R.drawable.outline_warning)
                        .setMessage(R.string.audio_picker_error_recording_msg)
                        .setPositiveButton(R.string.ok, (dialog, which) -> { })
                        .show();
            }
        }
    }
    
    /**
     * Called from the stop tap, the max-duration callback and onPause; each path ends with
     * isRecording cleared and a full redraw of the buttons.
     */
    private void stopRecording() {
        Utilities.logInfo(TAG, "stopRecording");
        // The count-up stops first, so the timer freezes at the recorded length until
        // setButtonState shows the real duration.
        stopTimer();
        
        recordButton.performHapticFeedback(HapticFeedbackConstants.CONFIRM);
        animateButtonPress(recordButton);

        try {
            // A null check covers a stop with no live recorder; the flags and UI are still reset.
            if (mediaRecorder != null) {
                // MediaRecorder.stop throws a RuntimeException when no valid data was captured,
                // for example on a stop right after start; the catch below handles that.
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
            }
            // On success the file is treated as present, and setButtonState reads its duration
            // from disk.
            isRecording = false;
            setButtonState(true);

        } catch (Exception e) {
            // On failure the recorder is still released and the UI falls back to the no-audio
            // state.
            Utilities.logError(TAG, String.format("stopRecording, error: %s", e.getMessage()));
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            isRecording = false;
            setButtonState(false);
        }
    }
    
    /**
     * Shared recovery and stop path: it cancels updates, releases the player, clears both flags
     * and redraws the audio-exists state.
     */
    private void resetPlayback() {
        Utilities.logInfo(TAG, "resetPlayback");
        
        // Updates are cancelled before release so no tick reads a released player.
        if (playbackRunnable != null) {
            playbackHandler.removeCallbacks(playbackRunnable);
        }
        
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            Utilities.logError(TAG, String.format("resetPlayback, error: %s", e.getMessage()));
        }
        
        // Both flags are cleared together, so the next play tap opens a fresh player.
        isPlaying = false;
        isPaused = false;
        setButtonState(true);
    }
    
    /**
     * Clearing timerRunnable makes later calls no-ops, so onDestroy may call this after
     * stopRecording has.
     */
    private void stopTimer() {
        if (timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerRunnable = null;
        }
    }
    
    /**
     * Scales the button to 92% over 50 ms, then back to 100% over 150 ms with an overshoot of
     * tension 2, so it briefly grows past full size before settling; 200 ms in total.
     */
    private void animateButtonPress(View button) {
        // Create a more pronounced press effect with bounce
        ObjectAnimator scaleXDown = ObjectAnimator.ofFloat(button, "scaleX", 1.0f, 0.92f);
        ObjectAnimator scaleYDown = ObjectAnimator.ofFloat(button, "scaleY", 1.0f, 0.92f);
        // The down step is short so the press feels immediate; the up step carries the bounce.
        scaleXDown.setDuration(50);
        scaleYDown.setDuration(50);
        
        ObjectAnimator scaleXUp = ObjectAnimator.ofFloat(button, "scaleX", 0.92f, 1.0f);
        ObjectAnimator scaleYUp = ObjectAnimator.ofFloat(button, "scaleY", 0.92f, 1.0f);
        scaleXUp.setDuration(150);
        scaleYUp.setDuration(150);
        scaleXUp.setInterpolator(new OvershootInterpolator(2.0f));
        scaleYUp.setInterpolator(new OvershootInterpolator(2.0f));
        
        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.playTogether(scaleXDown, scaleYDown);
        
        AnimatorSet scaleUp = new AnimatorSet();
        scaleUp.playTogether(scaleXUp, scaleYUp);
        
        // playSequentially runs the shrink set to its end before the grow set starts.
        AnimatorSet fullAnimation = new AnimatorSet();
        fullAnimation.playSequentially(scaleDown, scaleUp);
        fullAnimation.start();
    }

    /**
     * A delete without recording afterwards; the file is removed only if the user confirms.
     */
    public void deleteClicked(View view) {
        Utilities.logInfo(TAG, "deleteClicked");
        showDeleteConfirmation(false);
    }

    /**
     * Used for a plain delete and for a re-record; performRecord decides whether recording starts
     * right after a confirmed delete.
     */
    private void showDeleteConfirmation(boolean performRecord) {
        // Stop any playback before showing confirmation
        if (isPlaying || isPaused) {
            // Playback is stopped before the dialog, so cancelling leaves the idle audio-exists
            // state rather than resuming.
            resetPlayback();
        }
        // Also releases a player that is still held when neither flag is set, unless a recording
        // is running.
        if (!isRecording && mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // The negative button has no handler, so cancel only closes the dialog and leaves the file
        // and field as they were.
        AlertDialog.Builder confirm = new AlertDialog.Builder(this);
        confirm.setTitle(R.string.audio_delete);
        confirm.setMessage(R.string.audio_delete_confirm);
        confirm.setNegativeButton(R.string.cancel_uc, null);
        // A confirmed delete removes the file and clears every place the name lives: the intent
        // extra, both fields and the form field value.
        confirm.setPositiveButton(R.string.delete_uc, (dialogInterface, i) -> {
            // A blank path means nothing to delete; that case is only logged and the UI is left
            // alone.
            if (!Utilities.stringIsBlank(mAudioFilePath)) {
                File file = new File(mAudioFilePath);
                // The return value is not checked; the code goes on as if the file were gone.
                file.delete();
                // Removing the extra keeps a stale name from going back to the caller in the
                // result intent.
                getIntent().removeExtra("fieldValueString");
                mAudioFile = null;
                mAudioFilePath = null;
                mField.setValue(null);
                
                if (performRecord) {
                    // mAudioFile is cleared, so startRecording will create a new one
                    startRecording();
                } else {
                    // A plain delete ends in the no-audio state with only record available.
                    setButtonState(false);
                }
            } else {
                // Logs both the name and the path to help trace how the path became blank.
                Utilities.logError(TAG, String.format("deleteClicked: Audio File Path null or empty: audioFile: %s; path: '%s'",
                        mAudioFile, mAudioFilePath));
            }
        });
        // The dialog is only shown while the activity is live, for the same reason as in
        // startRecording.
        if (!isFinishing() && !isDestroyed()) {
            confirm.show();
        }
    }

    /**
     * Leaving the foreground ends any recording, keeping what was captured, and closes any
     * playback session, so no device resource stays held.
     */
    @Override
    protected void onPause() {
        Utilities.logInfo(TAG, "onPause");
        super.onPause();
        // Goes through stopRecording so the recorder is stopped and released and the UI is
        // consistent on return.
        if (isRecording) {
            stopRecording();
        }
        // A paused session is closed too, since it still holds an open player.
        if (isPlaying || isPaused) {
            resetPlayback();
        }
    }

    /**
     * Removes pending timer and playback callbacks so no runnable touches views of a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After stopRecording in onPause this finds nothing to cancel and returns.
        stopTimer();
        if (playbackRunnable != null) {
            playbackHandler.removeCallbacks(playbackRunnable);
        }
    }

    /**
     * Redraws every button, label and the seek bar from two inputs: whether audio exists and
     * whether the field is enabled; it ends by refreshing the menu so Done follows the file.
     */
    private void setButtonState(Boolean audioExists) {
        // Reset timer text color when not recording
        timerText.setTextColor(ContextCompat.getColor(this, R.color.mediumGreen));
        
        // With audio, play is always enabled; record (as re-record) and delete depend on the field
        // being enabled.
        if (audioExists) {
            playButton.setEnabled(true);
            playButton.setImageResource(R.drawable.ic_audio_play);
            playButton.setColorFilter(ContextCompat.getColor(this, R.color.mediumGreen));
            playButton.setBackground(ContextCompat.getDrawable(this, R.drawable.audio_button_background));
            playLabel.setText(R.string.play);
            playLabel.setTextColor(ContextCompat.getColor(this, R.color.darkGray));
            
            // An enabled field offers re-record and delete beside play.
            if (mField.getEnabled()) {
                recordButton.setEnabled(true);
                recordButton.setImageResource(R.drawable.ic_audio_refresh);
                recordButton.setColorFilter(ContextCompat.getColor(this, R.color.mediumGreen));
                recordButton.setBackground(ContextCompat.getDrawable(this, R.drawable.audio_button_background_record));
                recordLabel.setText(R.string.re_record);
                recordLabel.setTextColor(ContextCompat.getColor(this, R.color.mediumGreen));
                deleteButton.setEnabled(true);
                deleteButton.setImageResource(R.drawable.ic_audio_delete);
                deleteButton.setColorFilter(ContextCompat.getColor(this, R.color.darkGray));
                deleteLabel.setTextColor(ContextCompat.getColor(this, R.color.darkGray));
            } else {
                // A disabled field can only play its existing clip.
                recordButton.setEnabled(false);
                recordButton.setImageResource(R.drawable.ic_audio_mic);
                recordButton.setColorFilter(ContextCompat.getColor(this, R.color.disabledGray));
                recordButton.setBackground(ContextCompat.getDrawable(this, R.drawable.audio_button_background));
                recordLabel.setText(R.string.record);
                recordLabel.setTextColor(ContextCompat.getColor(this, R.color.disabledGray));
                deleteButton.setEnabled(false);
                deleteButton.setImageResource(R.drawable.ic_audio_delete);
                deleteButton.setColorFilter(ContextCompat.getColor(this, R.color.disabledGray));
                deleteLabel.setTextColor(ContextCompat.getColor(this, R.color.disabledGray));
            }
            
            // Show and initialize seek bar
            playbackProgressContainer.setVisibility(View.VISIBLE);
            // Every redraw puts the bar back at the start; a new play tap starts from this
            // position.
            audioSeekBar.setProgress(0);
            
            // Get duration and set timer to show full duration
            // A separate player only reads the duration, so the playback player and its flags
            // are untouched; on any failure all times show zero.
            MediaPlayer tempPlayer = new MediaPlayer();
            // A file that cannot be opened still gets the audio-exists buttons, but every time
            // label shows zero.
            try {
                tempPlayer.setDataSource(mAudioFilePath);
                tempPlayer.prepare();
                audioDuration = tempPlayer.getDuration();
                timerText.setText(AudioUtils.formatTimeMMSS(audioDuration));
                totalTimeText.setText(AudioUtils.formatTimeMMSS(audioDuration));
                currentTimeText.setText(AudioUtils.formatTimeMMSS(0));
                tempPlayer.release();
            } catch (Exception e) {
                // Released on the failure path as well, so no temporary player is left open.
                tempPlayer.release();
                timerText.setText(AudioUtils.formatTimeMMSS(0));
                totalTimeText.setText(AudioUtils.formatTimeMMSS(0));
                currentTimeText.setText(AudioUtils.formatTimeMMSS(0));
            }

        } else {
            // Without audio, play and delete are disabled whatever the field state; only record
            // can be available.
            playButton.setEnabled(false);
            playButton.setImageResource(R.drawable.ic_audio_play);
            playButton.setColorFilter(ContextCompat.getColor(this, R.color.disabledGray));
            playButton.setBackground(ContextCompat.getDrawable(this, R.drawable.audio_button_background));
            playLabel.setTextColor(ContextCompat.getColor(this, R.color.disabledGray));
            
            deleteButton.setEnabled(false);
            deleteButton.setImageResource(R.drawable.ic_audio_delete);
            deleteButton.setColorFilter(ContextCompat.getColor(this, R.color.disabledGray));
            deleteLabel.setTextColor(ContextCompat.getColor(this, R.color.disabledGray));
            
            // Record is available only for an enabled field.
            if (mField.getEnabled()) {
                recordButton.setEnabled(true);
                recordButton.setImageResource(R.drawable.ic_audio_mic);
                recordButton.setColorFilter(ContextCompat.getColor(this, R.color.mediumGreen));
                recordButton.setBackground(ContextCompat.getDrawable(this, R.drawable.audio_button_background_record));
                recordLabel.setText(R.string.record);
                recordLabel.setTextColor(ContextCompat.getColor(this, R.color.mediumGreen));
            } else {
                recordButton.setEnabled(false);
                recordButton.setImageResource(R.drawable.ic_audio_mic);
                recordButton.setColorFilter(ContextCompat.getColor(this, R.color.disabledGray));
                recordButton.setBackground(ContextCompat.getDrawable(this, R.drawable.audio_button_background));
                recordLabel.setText(R.string.record);
                recordLabel.setTextColor(ContextCompat.getColor(this, R.color.disabledGray));
            }
            
            // Hide seek bar when no audio
            playbackProgressContainer.setVisibility(View.GONE);
            // Set directly rather than formatted, since there is no duration to show.
            timerText.setText("00:00");
        }
        
        // Update menu visibility
        invalidateOptionsMenu();
    }

    /**
     * Audio exists only when a path is set and its file is on disk.
     */
    private void initUIElements() {
        // Evaluated once at creation; later changes go through setButtonState directly.
        setButtonState(mAudioFilePath != null && new File(mAudioFilePath).exists());
    }

    /**
     * Up and Done both end the screen through finishWithResult, so leaving by either returns the
     * same result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the toolbar's Up arrow, turned on in onCreate.
        if (id == android.R.id.home) {
            finishWithResult();
            return true;
        }
        // The Done item is visible only when the file exists, as decided in onPrepareOptionsMenu.
        if (id == R.id.menu_audio_action_done) {
            finishWithResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the file name into the launching intent and sets it back as the result.
     */
    private void finishWithResult() {
        // Only the file name is returned, never the full path; it is null after a delete or when
        // nothing was recorded for an empty field.
        getIntent().putExtra("fieldValueString",
                (mField.getValue() == null && (mAudioFilePath == null || !new File(mAudioFilePath).exists())) ? null : mAudioFile);
        // The launching intent is reused as the result data, so its other extras go back to the
        // caller too.
        setResult(1, getIntent());
        finish();
    }

    /**
     * Runs again after each invalidateOptionsMenu from setButtonState, so Done appears and
     * disappears with the file on disk.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update menu item visibility based on whether audio file exists
        MenuItem doneItem = menu.findItem(R.id.menu_audio_action_done);
        if (doneItem != null) {
            // Checks the disk, so Done stays hidden after a failed recording even when a name has
            // been chosen.
            doneItem.setVisible(mAudioFilePath != null && new File(mAudioFilePath).exists());
        }
        // Returning true keeps the menu displayed.
        return true;
    }

    /**
     * The menu layout supplies the Done item that onPrepareOptionsMenu shows or hides.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated once; later visibility changes happen in onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.audio_capture_view, menu);
        return true;
    }
}
