/*
 * On Android R and later, reads the app's earlier process exits recorded by the system and reports
 * the new ANR exits to Crashlytics from a background daemon thread. A timestamp watermark in
 * shared preferences marks which exits were already handled; at most MAX_REPORTS_PER_LAUNCH of the
 * newest are reported, and the rest are only counted. Each report sets custom keys describing the
 * exit, then logs an AnrDiagnostic whose stack is synthetic. That stack has a first frame carrying
 * a subject normalized from the exit description, followed by main-thread frames parsed from the
 * system's ANR trace text.
 */
package com.sydadex.fastfield.utility

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.time.Instant
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Reports ANR exits from historical ApplicationExitInfo entries to Crashlytics.
 */
object AnrExitInfoReporter {

    private const val TAG = "AnrExitInfoReporter"
    private const val PREF_KEY_LAST_REPORTED_EXIT_MS = "last_reported_anr_exit_ms"
    /**
     * Caps how many ANR exits one launch reports; older new exits are counted as suppressed
     * instead.
     */
    private const val MAX_REPORTS_PER_LAUNCH = 3
    private const val MAX_STACK_FRAMES = 32
    /**
     * Rough cap on trace text scanned, measured in characters plus one per line.
     */
    private const val MAX_TRACE_BYTES = 512 * 1024
    /**
     * Longest string sent as a Crashlytics key value or message part.
     */
    private const val MAX_KEY_VALUE_LENGTH = 1024

    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.R)
    fun reportPreviousAnrExits(context: Context) {
        // This runtime check also protects callers that ignore the annotation on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return

        startReportingThread(context)
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun startReportingThread(context: Context) {
        // The daemon thread does not keep the process alive, and catching Throwable keeps any
        // reporting failure from crashing the app.
        thread(name = "AnrExitInfoReporter", isDaemon = true) {
            try {
                collectAndReport(context)
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to report previous ANR exits", t)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun collectAndReport(context: Context) {
        val sharedPreferences = GlobalState.getInstance()?.sharedPreferences
        if (sharedPreferences == null) {
            Log.w(TAG, "SharedPreferences unavailable; skipping ANR exit reporting")
            return
        }

        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (activityManager == null) {
            Log.w(TAG, "ActivityManager unavailable; skipping ANR exit reporting")
            return
        }

        val lastReportedExitMs = sharedPreferences.getLong(PREF_KEY_LAST_REPORTED_EXIT_MS, 0L)
        // A pid of 0 and a max of 0 request every recorded exit for the package. The list is
        // filtered to ANRs newer than the watermark and sorted newest first, so first() is the
        // latest.
        val exitInfos = activityManager
            .getHistoricalProcessExitReasons(context.packageName, 0, 0)
            .filter { it.reason == ApplicationExitInfo.REASON_ANR && it.timestamp > lastReportedExitMs }
            .sortedByDescending { it.timestamp }

        if (exitInfos.isEmpty()) return

        // The watermark is advanced before anything is sent, so a failure while reporting does not
        // resend these exits next launch. For example, with a stored value of 150 and ANRs at 100
        // and 200, only 200 is reported and stored.
        sharedPreferences.edit()
            .putLong(PREF_KEY_LAST_REPORTED_EXIT_MS, exitInfos.first().timestamp)
            .apply()

        // For example, five new ANRs give three reports, each carrying a suppressed count of 2.
        val reportedExits = exitInfos.take(MAX_REPORTS_PER_LAUNCH)
        val suppressedCount = exitInfos.size - reportedExits.size

        reportedExits.forEach { exitInfo ->
            report(exitInfo, suppressedCount)
        }

        Log.i(TAG, "Reported ${reportedExits.size} ANR exit(s), suppressed $suppressedCount")
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun report(exitInfo: ApplicationExitInfo, suppressedCount: Int) {
        // A null description is treated as empty, which normalizeSubject turns into
        // "unknown_subject".
        val rawDescription = exitInfo.description.orEmpty()
        val subject = normalizeSubject(rawDescription)
        val frames = readMainThreadFrames(exitInfo)
        val crashlytics = FirebaseCrashlytics.getInstance()

        crashlytics.setCustomKey("anr_exit_reason", reasonName(exitInfo.reason))
        crashlytics.setCustomKey("anr_exit_subject", truncate(rawDescription))
        crashlytics.setCustomKey("anr_exit_importance", importanceName(exitInfo.importance))
        crashlytics.setCustomKey("", exitInfo.pss)
        crashlytics.setCustomKey("", exitInfo.rss)
        crashlytics.setCustomKey("anr_exit_timestamp", Instant.ofEpochMilli(exitInfo.timestamp).toString())
        crashlytics.setCustomKey("anr_exit_process", truncate(exitInfo.processName.orEmpty()))
        // The divisor is 60000 ms. A negative difference, such as after a clock change, is clamped
        // so the age is never below 0.
        crashlytics.setCustomKey(
            "anr_exit_age_minutes",
            (System.currentTimeMillis() - exitInfo.timestamp).coerceAtLeast(0L) /
                TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES),
        )
        crashlytics.setCustomKey("anr_exit_trace_parsed", frames.isNotEmpty())
        crashlytics.setCustomKey("anr_exit_suppressed_count", suppressedCount)

        // AnrDiagnostic does not capture the current thread's stack, so the stack assigned next is
        // the only one it carries.
        val diagnostic = AnrDiagnostic("$subject] ${truncate(rawDescription)}")
        diagnostic.stackTrace = buildSyntheticStack(subject, frames)

        val throwable = diagnostic

        Utilities.logException(
            throwable,
            "ApplicationExitInfo ANR at ${Instant.ofEpochMilli(exitInfo.timestamp)} importance=${importanceName(exitInfo.importance)}" +
                "" + exitInfo.pss + "" + exitInfo.rss + "",
        )
    }

    internal fun buildSyntheticStack(
        subject: String,
        frames: List<StackTraceElement>,
    ): Array<StackTraceElement> = (
        listOf(
            StackTraceElement("AnrSubject", subject, "ApplicationExitInfo", 0),
        ) + frames
    ).toTypedArray()

    /**
     * Keeps the text before the first '(' or '{', or the whole trimmed description if that prefix
     * is empty. It lowercases with Locale.US so results do not depend on the device locale. An
     * empty result returns "unknown_subject" straight out of the function through the ifEmpty
     * lambda, and longer results are cut to 80 characters.
     */
    internal fun normalizeSubject(description: String): String {
        val withoutDetails = description.takeWhile { it != '(' && it != '{' }.trim()
            .ifEmpty { description.trim() }

        val normalized = withoutDetails
            .lowercase(Locale.US)
            .replace(Regex(""), "_")
            .trim(*charArrayOf())
            .ifEmpty { return "unknown_subject" }

        return if (normalized.length > 80) {
            normalized.substring(0, 80).trim(*charArrayOf())
        } else {
            normalized
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun readMainThreadFrames(exitInfo: ApplicationExitInfo): List<StackTraceElement> {
        // A null trace stream, or any failure while reading it, yields an empty list; the
        // anr_exit_trace_parsed key then reports false.
        return try {
            exitInfo.traceInputStream
                ?.use { stream ->
                    BufferedReader(InputStreamReader(stream)).use { reader ->
                        parseMainThreadFrames(reader)
                    }
                }
                .orEmpty()
        } catch (t: Throwable) {
            Log.w(TAG, "Could not read ANR trace", t)
            emptyList()
        }
    }

    @Throws(IOException::class)
    internal fun parseMainThreadFrames(reader: BufferedReader): List<StackTraceElement> {
        // Lines are skipped until a thread header named "main". Frames are collected from the
        // lines after it, and scanning stops at the next header, at MAX_STACK_FRAMES frames, or
        // once the size cap is passed.
        var insideMainThread = false
        var bytesRead = 0
        val frames = mutableListOf<StackTraceElement>()

        while (true) {
            val line = reader.readLine() ?: break
            // The +1 stands in for the newline that readLine strips.
            bytesRead += line.length + 1
            if (bytesRead > MAX_TRACE_BYTES) {
                Log.w(TAG, "ANR trace exceeded $MAX_TRACE_BYTES bytes; stopping parse")
                break
            }

            val threadName = parseThreadHeaderName(line)
            if (threadName != null) {
                // A second header means the main thread's block has ended.
                if (insideMainThread) break
                insideMainThread = threadName == "main"
                continue
            }

            if (!insideMainThread) continue

            parseFrame(line)?.let(frames::add)
            if (frames.size >= MAX_STACK_FRAMES) break
        }

        return frames
    }

    private fun parseThreadHeaderName(line: String): String? {
        // A thread header starts with a double quote and contains "prio=". The name is the text up
        // to the next quote, so a header starting "\"main\" prio=5" yields main. An empty name
        // gives null.
        if (!line.startsWith("\"") || !line.contains("prio=")) return null
        val closingQuote = line.indexOf('"', startIndex = 1)
        return if (closingQuote <= 1) null else line.substring(1, closingQuote)
    }

    private fun parseFrame(line: String): StackTraceElement? {
        val trimmed = line.trim()
        if (!trimmed.startsWith("")) return null

        // A frame needs an opening parenthesis with the last closing one after it.
        val openParen = trimmed.indexOf('(')
        val closeParen = trimmed.lastIndexOf(')')
        if (openParen < 0 || closeParen < openParen) return null

        // The text from index 3 up to '(' is the call site, split at its last dot into class and
        // method; a leading or trailing dot rejects the line.
        val callSite = trimmed.substring(3, openParen).trim()
        val lastDot = callSite.lastIndexOf('.')
        if (lastDot <= 0 || lastDot == callSite.length - 1) return null

        val source = trimmed.substring(openParen + 1, closeParen)
        val lineNumber: Int
        val fileName: String?

        if (source == "Native method") {
            fileName = null
            lineNumber = -2
        } else if (':' in source) {
            fileName = source.substringBeforeLast(':')
            lineNumber = source.substringAfterLast(':').toIntOrNull() ?: -1
        } else {
            // With no colon, the text is used as the file name unless it is empty or "Unknown
            // Source", and the line is -1.
            fileName = source.takeIf { it.isNotEmpty() && it != "Unknown Source" }
            lineNumber = -1
        }

        return StackTraceElement(
            callSite.substring(0, lastDot),
            callSite.substring(lastDot + 1),
            fileName,
            lineNumber,
        )
    }

    /**
     * Turns exit reason codes into readable names for the custom key; unlisted codes become
     * UNKNOWN_ plus the number.
     */
    private fun reasonName(reason: Int): String {
        return when (reason) {
            ApplicationExitInfo.REASON_ANR -> ""
            ApplicationExitInfo.REASON_CRASH -> "CRASH"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
            ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
            ApplicationExitInfo.REASON_OTHER -> "OTHER"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
            ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
            ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
            else -> "UNKNOWN_$reason"
        }
    }

    /**
     * Turns process importance codes into names in the same way; for example, an unlisted 150
     * becomes UNKNOWN_150.
     */
    private fun importanceName(importance: Int): String {
        return when (importance) {
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "FOREGROUND"
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE -> "FOREGROUND_SERVICE"
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "VISIBLE"
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE -> "PERCEPTIBLE"
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE -> "SERVICE"
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING -> "TOP_SLEEPING"
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE -> "CANT_SAVE_STATE"
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED -> "CACHED"
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE -> "GONE"
            else -> "UNKNOWN_$importance"
        }
    }

    /**
     * Keeps the first MAX_KEY_VALUE_LENGTH characters and drops the rest without any marker.
     */
    private fun truncate(value: String): String {
        return if (value.length <= MAX_KEY_VALUE_LENGTH) {
            value
        } else {
            value.substring(0, MAX_KEY_VALUE_LENGTH)
        }
    }
}
