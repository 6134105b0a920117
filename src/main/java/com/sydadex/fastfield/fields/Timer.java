/*
 * Shows one form field as a stopwatch or countdown with Start/Pause/Resume and Reset buttons,
 * storing the total elapsed seconds as the field's value and each start/stop run as a TimeSpan in
 * the section's field metadata. The constructor inflates the layout, wires the buttons and
 * restores saved TimeSpans, resuming the clock if the last span has a start time but no end time.
 * startTimer, pauseTimer and resetTimer change the shared state (mIsRunning, mCurrentTimeSpan,
 * mPreviousTimeSpansTotalSeconds, mCurrentTimeSpanStartMillis) and report every value change to
 * the hosting Activity through FieldListener. Android 7.0 and later count down with Chronometer,
 * while older versions use a CountDownTimer driving a separate TextView.
 */
package com.sydadex.fastfield.fields;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.FieldMetaData;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.TimeSpan;
import com.sydadex.fastfield.fieldmodels.TimerMeta;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

/**
 * The field value is always the previous spans' whole seconds plus the whole seconds since
 * mCurrentTimeSpanStartMillis, recomputed on every tick and when a span starts or finishes.
 */
public class Timer extends LinearLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {
    private static final String TAG = "Timer";
    private FieldListener mListener;
    private final Activity mActivity;
    private final Section mContainingSection;
    private final Field mField;
    private TextView mName;
    private MaterialButton mBtnStartPause;
    private MaterialButton mBtnReset;
    private Chronometer mChronometer;
    /**
     * The span being timed. It is either created by startNewTimeSpan or taken from the saved
     * metadata when a running span is restored.
     */
    private TimeSpan mCurrentTimeSpan;
    /**
     * UTC timestamps are written with this pattern at whole-second precision, so milliseconds are
     * lost when a start time is saved and parsed back on restore.
     */
    private final DateTimeFormatter mDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX");
    private TimerMeta mTimerMetaData;
    private FieldMetaData mFieldMetaData;
    /**
     * Whole seconds of all finished spans. It excludes the running span, whose time comes from
     * mCurrentTimeSpanStartMillis instead.
     */
    private long mPreviousTimeSpansTotalSeconds;
    /**
     * Wall-clock epoch millis at which the current span started. A value of 0 means no span has
     * started, and then currentElapsedMillis returns 0.
     */
    private long mCurrentTimeSpanStartMillis;
    private boolean mIsRunning;
    /**
     * Set when a running span was restored at init, so the next startTimer continues that span
     * instead of adding a new one. startTimer clears it.
     */
    private boolean mIsRunningTimerAtInit;
    private ObjectAnimator mBlinkAnimator;
    /**
     * Formats long second counts as plain integers with no grouping or decimals.
     */
    private final DecimalFormat decimalFormat;
    private final boolean mUseCountdownTimer;
    /**
     * True only for countdowns on Android versions below N, where Chronometer.setCountDown is not
     * available.
     */
    private final boolean mUseLegacyCountdownTimer;
    /**
     * Countdown length in seconds from the field. It is 0 when the field gives none.
     */
    private long mCountdownInitialSeconds;
    private CountDownTimer mCountDownTimer;
    /**
     * Milliseconds left on the legacy countdown. initLegacyCountdownTimer, each onTick and reset
     * set it, and it is the starting duration for the next CountDownTimer.
     */
    private long mLegacyCountdownRemainingMillis;
    private TextView mTxtViewCountdownTimer;

    /**
     * Builds a fully working timer. The countdown flags and initial seconds are assigned before
     * initialize() because initialize, initTimerDisplay and the blink target all branch on them.
     */
    public Timer(Activity activity, Section section, Field field) {
        super(activity);

        mActivity = activity;
        mField = field;
        mContainingSection = section;

        // format decimal values of Timer:
        //    - format -> only integers, no decimal places
        //    - rounding mode -> "half up rounds" values .5 and higher up
        decimalFormat = new DecimalFormat("#");
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

        // initialize counter config flags and values:
        mUseCountdownTimer = field.getUseCountDown() != null && field.getUseCountDown();
        // Example: a countdown field on API 23 gives legacy true, while the same field on API 24
        // gives false and uses the Chronometer.
        mUseLegacyCountdownTimer = mUseCountdownTimer && Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
        mCountdownInitialSeconds = field.getCountDownTimeInSeconds() != null ? field.getCountDownTimeInSeconds() : 0;

        // initialize() binds the views that render() then styles, so render must run after it.
        initialize();
        render(field);
    }

    /**
     * Leaves every field null and calls neither initialize nor render, so no views are bound and
     * only getFieldKey (which returns null here) is usable.
     */
    public Timer(Context context) {
        super(context);
        mActivity = null;
        mField = null;
        mContainingSection = null;
        decimalFormat = null;
        mUseCountdownTimer = false;
        mUseLegacyCountdownTimer = false;
    }

    /**
     * Runs once from the constructor: inflate, bind and re-id the views, set constraints per timer
     * mode, attach listeners, load the metadata, set the display base, then restore a running or
     * paused state.
     */
    private void initialize() {
        Log.i(TAG, "initialize: Timer initialize() start");
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_timer, this);

        try {
            // The host Activity must implement FieldListener. The rethrown exception names the
            // activity in its message.
            mListener = (FieldListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement FieldListener", mActivity));
        }

        mName = findViewById(R.id.txt_field_description);
        mBtnStartPause = findViewById(R.id.btn_timer_start_pause);
        mBtnReset = findViewById(R.id.btn_timer_reset);
        mChronometer = findViewById(R.id.chrono_timer);
        mTxtViewCountdownTimer = findViewById(R.id.txt_countdown_timer);
        final MaterialButton btnTaskLaunch = findViewById(R.id.btn_task_launch);

        // generate IDs for all interactive elements and held values as they will need to be persisted position and value
        mName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_field_description"));
        // Each new id is derived from the section guid, the field key and the view name.
        mBtnStartPause.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_timer_start_pause"));
        mBtnReset.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_timer_reset"));
        mChronometer.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "chrono_timer"));
        mTxtViewCountdownTimer.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_countdown_timer"));
        btnTaskLaunch.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));
        btnTaskLaunch.setTag("taskButton");

        // chronometer constraints
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mChronometer, mName);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mChronometer);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mChronometer);

        // countdown timer text view constraints (only applies if supported)
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mTxtViewCountdownTimer, mName);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mTxtViewCountdownTimer);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mTxtViewCountdownTimer);

        // start/pause button constraints
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mBtnStartPause, btnTaskLaunch);
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mBtnStartPause, mBtnReset);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mBtnStartPause);

        // reset button constraints
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mBtnReset, btnTaskLaunch);
        FieldUtils.constrainStartOfSourceViewToEndOfTargetView(mBtnReset, mBtnStartPause);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mBtnReset);

        // manage differences for legacy CountdownTimers (these use an additional textView and have different constraints for buttons)
        if (mUseLegacyCountdownTimer) {

            // for legacy countdown timers we use the new textView, hide chronometer, and update constraints of buttons:
            mChronometer.setVisibility(INVISIBLE);
            mTxtViewCountdownTimer.setVisibility(VISIBLE);

            // place the buttons below the countdown text view
            FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mBtnStartPause, mTxtViewCountdownTimer);
            FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mBtnReset, mTxtViewCountdownTimer);
        } else {
            FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mBtnStartPause, mChronometer);
            FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mBtnReset, mChronometer);
        }

        // A single button toggles between start and pause based on mIsRunning. Its label is
        // switched by the show*Button helpers.
        mBtnStartPause.setOnClickListener(view -> {
            if (!mIsRunning) {
                startTimer();
            } else {
                pauseTimer();
            }
        });

        // Reset works whether the timer is running, paused or finished.
        mBtnReset.setOnClickListener(view -> resetTimer());

        // chronometer tick listener is only used when the legacy countdown timer is not
        if (!mUseLegacyCountdownTimer) {
            // Each Chronometer tick updates the running span's elapsed seconds and the field
            // value, but does not call the listener; only start, pause, reset and finish notify
            // it.
            mChronometer.setOnChronometerTickListener(chronometer -> {
                if (mIsRunning) {
                    if (mCurrentTimeSpan != null) {
                        mCurrentTimeSpan.setElapsedTime(currentElapsedSeconds());
                    }
                    String updatedValue = totalSecondsForField();
                    mField.setValue(updatedValue);
                    Log.i(TAG, String.format("TickListener: \ncurrentElapsedMillis: %s; \ncurrentElapsedSeconds: %s; \ntotalSecondsForField: %s", currentElapsedMillis(), currentElapsedSeconds(), updatedValue));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // if it is a counterTimer, check to see if timer is finished, and if so, update state and notify fieldListener,
                        // otherwise continue updating counter as usual
                        if (chronometer.isCountDown() && chronometer.getBase() <= SystemClock.elapsedRealtime()) {
                            // The countdown has reached zero: base at or before elapsedRealtime
                            // means no time left. Setting mIsRunning to false stops later ticks
                            // from updating anything, the text turns red, and hiding Start/Pause
                            // leaves only Reset. The span is then closed and the final total
                            // reported.
                            chronometer.stop();
                            mIsRunning = false;
                            mChronometer.setTextColor(getResources().getColor(R.color.buttonRed, null));
                            mBtnStartPause.setVisibility(GONE);
                            finishCurrentTimeSpan();
                            mListener.onValueChanged(mField.getFieldKey(), mField.getValue());
                        }
                    }
                }
            });
        }

        // The animator targets whichever view is visible for this timer mode.
        initializeBlinkAnimator();

        // timer field meta data: load existing time spans for this field, if any
        mFieldMetaData = mContainingSection.getFieldMetaData(mField.getFieldKey());
        // Without saved timer metadata, mTimerMetaData stays null and the previous total stays 0
        // until the first start creates them.
        if (mFieldMetaData != null && mFieldMetaData.getTimerMeta() != null) {
            mTimerMetaData = mFieldMetaData.getTimerMeta();
            if (mTimerMetaData != null) {
                // This total still includes the last span. The restore step below subtracts it
                // again if that span is still running.
                mPreviousTimeSpansTotalSeconds = mTimerMetaData.getTotalElapsedTime();
            }
        }

        // now we know if any previous time spans exist for the field, so we can init the display with the correct previous time span numbers
        initTimerDisplay();

        // restore the state: if the last time span has a start time but no end time the timer was still running,
        // so it is resumed; otherwise, if time was recorded before, the resume button is shown
        TimerMeta timerMetaData = mTimerMetaData;
        // Must run after initTimerDisplay and the metadata load, because startTimer rebuilds the
        // display from mPreviousTimeSpansTotalSeconds and mCurrentTimeSpanStartMillis.
        if (timerMetaData != null) {
            List<TimeSpan> timeSpans = timerMetaData.getTimeSpans();
            for (TimeSpan timeSpan : timeSpans) {
                Log.i(TAG, String.format("render: timespan getElapsedTime seconds: %s", timeSpan.getElapsedTime()));
            }
            if (!timeSpans.isEmpty()) {
                TimeSpan lastTimeSpan = timeSpans.get(timeSpans.size() - 1);
                // if running, the last timeSpan should NOT have an endTime:
                if (!Utilities.stringIsBlank(lastTimeSpan.getStartTime()) && Utilities.stringIsBlank(lastTimeSpan.getEndTime())) {
                    String lastStartTimeString = lastTimeSpan.getStartTime();
                    // The saved start time is parsed back to epoch millis so that
                    // currentElapsedMillis measures the running span from its real start,
                    // including time the screen was closed.
                    ZonedDateTime lastStartTime = ZonedDateTime.parse(lastStartTimeString, mDateFormatter);
                    long lastStartTimeMillis = lastStartTime.toInstant().toEpochMilli();
                    ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Z"));
                    long secondsSinceLastStart = ChronoUnit.SECONDS.between(lastStartTime, now);
                    Log.i(TAG, String.format("=========> render() Times: lastStartTimeString:  %s; lastStartTime: %s; now: %s; lastStartTimeMillis: %s; currentSystemMillis: %s", lastStartTimeString, lastStartTime, now.toString(), lastStartTimeMillis, System.currentTimeMillis()));

                    // continue the last time span as the current one
                    mCurrentTimeSpan = lastTimeSpan;

                    // Removes the running span's seconds from the previous total, because they are
                    // counted again from mCurrentTimeSpanStartMillis. Example: total 100 with the
                    // last span holding 20 gives a previous total of 80, plus the live seconds
                    // since the start.
                    mPreviousTimeSpansTotalSeconds = mTimerMetaData.getTotalElapsedTime() - lastTimeSpan.getElapsedSeconds();
                    mCurrentTimeSpanStartMillis = lastStartTimeMillis;
                    Log.i(TAG, String.format("==================> render() RunningTimer - lastStartTimeString: %s; secondsSinceLastStart: %s; updated mPreviousTimeSpansTotalSeconds: %s; timeSpansSize: %s; MetaTotalElapsedSeconds: %s", lastStartTimeString, secondsSinceLastStart, mPreviousTimeSpansTotalSeconds, timeSpans.size(), mTimerMetaData.getTotalElapsedTime()));

                    // Must be set before startTimer so that it keeps the restored span instead of
                    // adding a new one.
                    mIsRunningTimerAtInit = true;
                    if (!mIsRunning) {
                        startTimer();
                        showPauseButton();
                    }
                } else if (mPreviousTimeSpansTotalSeconds > 0) { // TimeSpans exist but not running currently
                    // Some time is recorded but nothing is running, so the button offers Resume.
                    showResumeButton();
                }
            }
        }
        Log.i(TAG, "initialize: Timer initialize() complete");
    }

    /**
     * Does nothing. Clearing a timer is done only through resetTimer.
     */
    @Override
    public void clearValue() {
    }

    /**
     * Only styles the label, background and text colors. It reads mField rather than the argument.
     */
    @Override
    public void render(Field field) {
        // Text View Title
        if (mField.getRequired()) {
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        } else {
            mName.setText(mField.getFieldName());
        }

        // When the label is hidden, INVISIBLE keeps its space if tasks are enabled, while GONE
        // removes it.
        if (mField.getLabelHidden()) {
            if (!GlobalState.getInstance().isTasksEnabled()) {
                mName.setVisibility(GONE);
            } else {
                mName.setVisibility(INVISIBLE);
            }
        }

        // Background Color
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        // Font Color
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mChronometer.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mChronometer.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    /**
     * Points the display at the timer's current total. It is called at init and again on every
     * start, so both previous spans and the live span are shown.
     */
    private void initTimerDisplay() {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long currentElapsedMillis = currentElapsedMillis();

        if (mUseCountdownTimer) {
            // round the base up to the next whole second so the countdown starts from its full remaining value
            long wholeElapsedRtSeconds = (long) Math.ceil(((double) (SystemClock.elapsedRealtime() - currentElapsedMillis) / 1000));
            // Example for a 60 s countdown with 20 s used and no live span: elapsedRealtime
            // 100,400 rounds up to 101 s, so the base is 101,000 + 40,000 = 141,000 and the
            // Chronometer shows 40 s left. Rounding up keeps the first displayed second from being
            // cut short.
            long newBase = wholeElapsedRtSeconds * 1000 + (mCountdownInitialSeconds - mPreviousTimeSpansTotalSeconds) * 1000;

            // When SDK is below N and this is a countdown, mUseLegacyCountdownTimer is always
            // true, so the else branch covers every older device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mChronometer.setBase(newBase);
                mChronometer.setCountDown(true);
            } else if (mUseLegacyCountdownTimer) {
                initLegacyCountdownTimer();
            }
        }

        if (!mUseCountdownTimer) {
            // Moves the base back by all elapsed time so the count-up shows the total. Example:
            // realtime 500,000 with 30 s previous and 5,000 ms live gives a base of 465,000, shown
            // as 35 s.
            mChronometer.setBase(elapsedRealtime - mPreviousTimeSpansTotalSeconds * 1000 - currentElapsedMillis);
        }

        Log.i(TAG, String.format("initChronometerBase: \nuseCountdownTimer: %s; \nelapsedRealtime: %s; \ncountDownStartingSeconds: %s; \ncurrentElapsedMillis: %s; \nmPreviousTimeSpansTotalSeconds %s; \nnewChronometerBase: %s",
                mUseCountdownTimer, elapsedRealtime, mCountdownInitialSeconds, currentElapsedMillis,
                mPreviousTimeSpansTotalSeconds, mChronometer.getBase()));
    }

    /**
     * Uses wall-clock millis, because the start millis may come from a saved timestamp that
     * predates this process's elapsedRealtime.
     */
    private long currentElapsedMillis() {
        long currentElapsedMillis = 0;
        if (mCurrentTimeSpanStartMillis != 0) {
            currentElapsedMillis = System.currentTimeMillis() - mCurrentTimeSpanStartMillis;
        }
        return currentElapsedMillis;
    }

    /**
     * @return elapsed seconds of the current time span without any subsecond (millisecond) data
     */
    private String currentElapsedSeconds() {
        // Integer division drops the sub-second part before formatting. Example: 5,999 ms becomes
        // "5".
        return decimalFormat.format(currentElapsedMillis() / 1000);
    }

    /**
     * True only when the field already has a value and there is no open span (none exists, or the
     * current one has an end time). A never-started or freshly reset timer has a blank value, so
     * it is not paused.
     */
    private boolean isPaused() {
        boolean isPaused = !Utilities.stringIsBlank(mField.getValue())
                && (mCurrentTimeSpan == null || !Utilities.stringIsBlank(mCurrentTimeSpan.getEndTime()));
        Log.i(TAG, String.format("isPaused: %s; currentTimeSpan null?: %s", isPaused, mCurrentTimeSpan == null));
        return isPaused;
    }

    /**
     * Note: this value can be displayed- only seconds value, no subseconds (milliseconds)
     *
     * @return total elapsed seconds for field
     */
    private String totalSecondsForField() {
        // Example: previous 30 s and live 5,999 ms give 30 + 5 = "35".
        long currentElapsedMillis = currentElapsedMillis();
        long totalPrevious = mPreviousTimeSpansTotalSeconds;
        String totalSeconds = decimalFormat.format(totalPrevious + (currentElapsedMillis / 1000));
        Log.i(TAG, String.format("totalSecondsForField() \nmCurrentTimeSpanStartMillis: %s; \npreviousTimeSpansTotalSeconds: %s; \ncurrentElapsedMillis: %s; \ntotalSecondsForField: %s", mCurrentTimeSpanStartMillis, totalPrevious, currentElapsedMillis, totalSeconds));
        return totalSeconds;
    }

    /**
     * Opens or continues a span, rebuilds the display, starts the clock, and then sets and reports
     * the value.
     */
    private void startTimer() {
        List<TimeSpan> timeSpans = null;

        if (mTimerMetaData != null) {
            timeSpans = mTimerMetaData.getTimeSpans();
        }

        // Must be read before startNewTimeSpan, because that replaces mCurrentTimeSpan with an
        // open span.
        boolean isPaused = isPaused();
        Log.i(TAG, String.format("=============>  startTimer() \nisPaused: %s; \ntimeSpanCount: %s; \npreviousTimeSpansTotalSeconds: %s;", isPaused, timeSpans != null ? timeSpans.size() : 0, mPreviousTimeSpansTotalSeconds));

        // A new span is added unless this start continues a span that was restored at init while
        // it was still running.
        if (isPaused) {
            startNewTimeSpan();
        } else if (!mIsRunningTimerAtInit) {
            // if the timer is still running, we don't need to start a new time span (there is already an existing active one)
            startNewTimeSpan();
        }

        // Runs after the span start is known, so the base or legacy remaining time includes the
        // current span's elapsed millis.
        initTimerDisplay();

        if (!mUseLegacyCountdownTimer) {
            mChronometer.start();
        } else {
            startLegacyCountdownTimer();
        }

        // Set after the clock starts so that ticks and later button clicks see the timer as
        // running.
        mIsRunning = true;

        // the running time span restored at init has now been resumed
        mIsRunningTimerAtInit = false;

        showPauseButton();

        // The reported value at start already includes the saved totals and any restored live
        // time.
        mField.setValue(totalSecondsForField());

        mListener.onValueChanged(mField.getFieldKey(), mField.getValue());
    }


    /**
     * Does nothing when the timer is not running, so a repeated pause cannot close a span twice.
     */
    private void pauseTimer() {
        if (mIsRunning) {
            Log.i(TAG, "============>   pauseTimer");
            if (!mUseLegacyCountdownTimer) {
                mChronometer.stop();
            } else {
                mCountDownTimer.cancel();
            }
            mIsRunning = false;
            // Must follow mIsRunning = false. It folds the live seconds into the previous total
            // before the listener hears the final value.
            finishCurrentTimeSpan();
            mListener.onValueChanged(mField.getFieldKey(), mField.getValue());
            showResumeButton();
        }
    }

    /**
     * Stops and closes any running span, restores the full countdown or zero display, clears the
     * value and timer metadata, then blinks the display and shows only Start.
     */
    private void resetTimer() {
        if (mBlinkAnimator == null) {
            initializeBlinkAnimator();
        }

        // The running span is closed before the metadata is cleared, so its end time is set on the
        // old span object.
        if (mIsRunning) {
            if (!mUseLegacyCountdownTimer) {
                mChronometer.stop();
            } else {
                mCountDownTimer.cancel();
            }
            mIsRunning = false;
            finishCurrentTimeSpan();
        }

        // for countDown timers we behave similarly to starting a new timer
        if (mUseCountdownTimer) {
            // Recolors the text, because a finished countdown was turned red. Example: realtime
            // 100,400 rounds up to 101,000, and a 60 s countdown then gets base 161,000, showing
            // the full 60 s.
            if (!mUseLegacyCountdownTimer) {
                if (!Utilities.stringIsBlank(mField.getFontColor())) {
                    mChronometer.setTextColor(Color.parseColor(mField.getFontColor()));
                } else {
                    mChronometer.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                }
                long wholeElapsedRtSeconds = (long) (Math.ceil(SystemClock.elapsedRealtime() / 1000d));
                mChronometer.setBase(wholeElapsedRtSeconds * 1000 + mCountdownInitialSeconds * 1000);
            } else {
                if (!Utilities.stringIsBlank(mField.getFontColor())) {
                    mTxtViewCountdownTimer.setTextColor(Color.parseColor(mField.getFontColor()));
                } else {
                    mTxtViewCountdownTimer.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                }
                // The stored remaining time sets the next CountDownTimer's duration, so reset
                // restores the full countdown. Example: 60 s gives 60,000 ms.
                mLegacyCountdownRemainingMillis = mCountdownInitialSeconds * 1000;
                updateLegacyCountdownText();
            }
        } else {
            mChronometer.setBase(SystemClock.elapsedRealtime());
        }

        // A null value makes isPaused false afterwards, so the next start opens a fresh span in
        // new metadata.
        mField.setValue(null);
        mFieldMetaData.setTimerMeta(null);
        mPreviousTimeSpansTotalSeconds = 0;

        mListener.onValueChanged(mField.getFieldKey(), mField.getValue());

        // The animator repeats twice after the first run, so it blinks three times in all.
        mBlinkAnimator.start();

        showStartButton();
    }

    /**
     * starts a new time span (records a new startTime to the meta data as a new TimeSpan).
     */
    private void startNewTimeSpan() {
        // Makes sure mTimerMetaData exists before a span is added to it.
        initMetaData();
        TimeSpan timeSpan = new TimeSpan();
        // The same millis become both the saved start time string and mCurrentTimeSpanStartMillis,
        // so live elapsed time matches the recorded start. Example output: "2000-01-01T00:00:00Z".
        String startTime = Instant.ofEpochMilli(mCurrentTimeSpanStartMillis = System.currentTimeMillis()).atZone(ZoneId.of("Z")).format(mDateFormatter);
        timeSpan.setStartTime(startTime);
        // An open span carries the auto-stopped flag, and finishCurrentTimeSpan sets it to null.
        timeSpan.setAutoStopped(true); // stays set until the time span is finished

        mTimerMetaData.addTimeSpan(timeSpan);
        mCurrentTimeSpan = timeSpan;

        Log.i(TAG, String.format("=====> startNewTimeSpan: startTime: %s; currentElapsedMillis: %s; currentElapsedSeconds: %s", startTime, currentElapsedMillis(), currentElapsedSeconds()));
    }

    /**
     * Precondition: mCurrentTimeSpan is not null. Every caller runs it only after a span was
     * started or restored.
     */
    private void finishCurrentTimeSpan() {
        String endTime = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.of("Z")).format(mDateFormatter);
        // Writing an end time is what makes isPaused treat this span as closed.
        mCurrentTimeSpan.setEndTime(endTime);
        mCurrentTimeSpan.setElapsedTime(currentElapsedSeconds());
        mCurrentTimeSpan.setAutoStopped(null); // the finished time span no longer carries the auto-stopped flag

        // The value must be computed before the previous total grows. Otherwise the live seconds
        // would be counted twice.
        mField.setValue(totalSecondsForField());
        // Example: previous 30 with 12,400 ms live gives 42 s, matching the value just set.
        mPreviousTimeSpansTotalSeconds += (currentElapsedMillis() / 1000);

        Log.i(TAG, String.format("====> finishCurrentTimeSpan() \nstartTime: %s, \nendTime: %s, \ncurrentElapsedSeconds: %s", mCurrentTimeSpan.getStartTime(), endTime, currentElapsedSeconds()));
    }

    /**
     * initialize the time span meta data (if it doesn't exist yet)
     */
    private void initMetaData() {
        // The metadata is created lazily and registered with the section under this field's key.
        if (mFieldMetaData == null) {
            mFieldMetaData = new FieldMetaData(mField.getFieldKey());
            mContainingSection.addFieldMetadata(mField.getFieldKey(), mFieldMetaData);
        }
        // A new TimerMeta is created when the metadata has none, including after reset cleared it.
        if (mFieldMetaData.getTimerMeta() == null) {
            mTimerMetaData = new TimerMeta();
            mFieldMetaData.setTimerMeta(mTimerMetaData);
        }
    }

    /**
     * Shown after reset. Reset is hidden because there is nothing to clear, and Start/Pause is
     * made visible again after a finished countdown hid it.
     */
    private void showStartButton() {
        mBtnReset.setVisibility(GONE);
        mBtnStartPause.setVisibility(VISIBLE);
        mBtnStartPause.setBackgroundColor(MaterialColors.getColor(mActivity, R.attr.colorPrimary, getResources().getColor(R.color.navigation_bar) /* optional; returned if attribute not found */));
        mBtnStartPause.setText(getResources().getString(R.string.start));
    }

    private void showPauseButton() {
        mBtnReset.setVisibility(VISIBLE);
        // Red with the Pause label while running. The Reset button stays available.
        mBtnStartPause.setBackgroundColor(getResources().getColor(R.color.buttonRed));
        mBtnStartPause.setText(getResources().getString(R.string.pause));
    }

    private void showResumeButton() {
        mBtnReset.setVisibility(VISIBLE);
        mBtnStartPause.setBackgroundColor(MaterialColors.getColor(mActivity, R.attr.colorPrimary, getResources().getColor(R.color.navigation_bar) /* optional; returned if attribute not found */));
        mBtnStartPause.setText(getResources().getString(R.string.resume));
    }

    /**
     * Loads the blink animator from resources. resetTimer rebuilds it if it is missing.
     */
    private void initializeBlinkAnimator() {
        mBlinkAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(mActivity, R.animator.blink);
        mBlinkAnimator.setRepeatCount(2); // blinking 3 times when reset is tapped
        if (!mUseLegacyCountdownTimer) {
            mBlinkAnimator.setTarget(mChronometer);
        } else {
            mBlinkAnimator.setTarget(mTxtViewCountdownTimer);
        }
    }

    /**
     * Enables or disables the label, clock and both buttons together. The Chronometer text turns
     * gray while disabled and gets the field or default font color back when enabled.
     */
    @Override
    public void setEnabled(Boolean condition) {
        mName.setEnabled(condition);
        mChronometer.setEnabled(condition);
        mBtnStartPause.setEnabled(condition);
        mBtnReset.setEnabled(condition);
        if (condition) {
            if (!Utilities.stringIsBlank(mField.getFontColor())) {
                mChronometer.setTextColor(Color.parseColor(mField.getFontColor()));
            } else {
                mChronometer.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }
        } else {
            mChronometer.setTextColor(mActivity.getResources().getColor(R.color.disabledGray));
        }
    }

    /**
     * Returns null for a Timer made with the Context-only constructor, which has no field.
     */
    @Override
    public String getFieldKey() {
        String fieldKey = null;
        if (mField != null) {
            fieldKey = mField.getFieldKey();
        }
        return fieldKey;
    }

    @Override
    public Section getContainingSection() {
        return mContainingSection;
    }

    /**
     * Example: 60 s countdown, 20 s previous and 5,000 ms live gives (60 - 20) × 1000 - 5,000 =
     * 35,000 ms remaining.
     */
    private void initLegacyCountdownTimer() {
        // calculate remaining time based on the current elapsed millis and the initial remaining (from total init countdown value)
        mLegacyCountdownRemainingMillis = (mCountdownInitialSeconds - mPreviousTimeSpansTotalSeconds) * 1000 - currentElapsedMillis();
        updateLegacyCountdownText();
    }

    private void startLegacyCountdownTimer() {

        // The legacy timer runs from the stored remaining millis with a 500 ms tick. pauseTimer
        // and resetTimer cancel it, and the next start creates a new one.
        mCountDownTimer = new CountDownTimer(mLegacyCountdownRemainingMillis, 500L) {

            @Override
            public void onTick(long millisUntilFinished) {
                Log.i(TAG, String.format("onTick: millisUntilFinished %s", millisUntilFinished));

                // The remaining time is kept on every tick so that a pause or a rebuilt display
                // continues from the right point.
                mLegacyCountdownRemainingMillis = millisUntilFinished;
                updateLegacyCountdownText();

                if (mIsRunning) {
                    if (mCurrentTimeSpan != null) {
                        mCurrentTimeSpan.setElapsedTime(currentElapsedSeconds());
                    }
                    String updatedValue = totalSecondsForField();
                    if (mField != null) {
                        mField.setValue(updatedValue);
                    }
                    Log.i(TAG, String.format("TickListener: \ncurrentElapsedMillis: %s; \ncurrentElapsedSeconds: %s; \ntotalSecondsForField: %s", currentElapsedMillis(), currentElapsedSeconds(), updatedValue));

                    // Cancels the CountDownTimer when the Activity is finishing or destroyed, so
                    // it does not keep ticking once the Activity is going away.
                    if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
                        Log.i(TAG, "onTick: Activity leaving scope - cancelling countDownTimer");
                        mCountDownTimer.cancel();
                    }
                }
            }

            @Override
            public void onFinish() {
                Log.i(TAG, String.format("onFinish: countdownRemaining millis: %s", mLegacyCountdownRemainingMillis));

                // Cleared before finishCurrentTimeSpan, just as a pause does. The remaining time
                // is then set to zero so the display shows 0.
                mIsRunning = false;
                mLegacyCountdownRemainingMillis = 0;

                updateLegacyCountdownText();

                // only color the text while the activity is still in scope
                if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                    mTxtViewCountdownTimer.setTextColor(ContextCompat.getColor(mActivity, R.color.buttonRed));
                }

                // Hiding Start/Pause leaves only Reset, just like the Chronometer finish path.
                mBtnStartPause.setVisibility(GONE);
                finishCurrentTimeSpan();

                if (mField != null) {
                    mListener.onValueChanged(mField.getFieldKey(), mField.getValue());
                }
            }

        }.start();
    }

    /**
     * Shows whole remaining seconds, dropping the sub-second part. Example: 35,999 ms shows 35 s
     * in hours, minutes and seconds.
     */
    private void updateLegacyCountdownText() {
        long displaySeconds = mLegacyCountdownRemainingMillis / 1000;
        mTxtViewCountdownTimer.setText(Utilities.secondsToHoursMinutesSeconds(displaySeconds));
    }

}
