/*
 * Checks and requests runtime permission sets described by a FeaturePermission, reporting the
 * outcome through a single ResultCallback call. request first short-circuits when isGranted
 * already holds. Otherwise it may show a rationale dialog and then hand off to launch. launch
 * registers a uniquely keyed launcher and unregisters it once the result arrives. It then
 * re-checks with isGranted and, on denial, onDenied shows either a toast or a settings dialog
 * before reporting false. The only mutable state is the key counter.
 */
package com.sydadex.fastfield.utility

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.sydadex.fastfield.R

/**
 * Handles runtime permission requests across Activities.
 *
 * On [ComponentActivity], registers a one-off launcher with the activity result
 * registry and reports the result through [ResultCallback].
 * On any other [Activity], falls back to [ActivityCompat.requestPermissions] with
 * no result callback.
 */
object PermissionRequester {

    private const val TAG = "PermissionRequester"
    /**
     * Used only on the fallback path; nothing in this object reads results back by this code.
     */
    private const val FALLBACK_REQUEST_CODE = 3900
    /**
     * Bumped on every launch so registry keys stay distinct even when the same feature is
     * requested repeatedly.
     */
    private var registryKeySequence = 0

    @JvmStatic
    fun isGranted(context: Context, feature: FeaturePermission): Boolean {
        val perms = feature.permissions
        // An empty permission set counts as granted, so request reports true without showing any
        // UI.
        if (perms.isEmpty()) return true
        // With two permissions of which only one is granted, requireAll true yields false and
        // requireAll false yields true.
        return if (feature.requireAll) {
            perms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        } else {
            perms.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun request(
        activity: Activity,
        feature: FeaturePermission,
        callback: ResultCallback = ResultCallback {}
    ) {
        // Already granted: the callback fires synchronously with true and nothing is shown.
        if (isGranted(activity, feature)) {
            callback.onResult(true)
            return
        }

        val perms = feature.permissions
        val compatActivity = activity as? ComponentActivity

        // Any result would arrive through the activity's own permission-result handler, not here,
        // so the callback is told false at once even if the user grants later.
        if (compatActivity == null) {
            Utilities.logError(TAG, "${activity.javaClass.simpleName} is not a ComponentActivity; " +
                "requesting $feature without a result callback")
            ActivityCompat.requestPermissions(activity, perms, FALLBACK_REQUEST_CODE)
            callback.onResult(false)
            return
        }

        // Show rationale dialog if any permission in the set was denied and should show rationale
        val shouldShowRationale = perms.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        // The rationale dialog's continue button proceeds to launch, while "not now", cancel or a
        // finishing activity report false.
        if (shouldShowRationale) {
            showDialog(
                activity,
                activity.getString(feature.rationaleRes),
                R.string.continue_uc,
                { launch(compatActivity, feature, perms, callback) },
                { callback.onResult(false) }
            )
            return
        }

        // No rationale is shown on a first request or after a permanent denial, so the system
        // prompt appears directly.
        launch(compatActivity, feature, perms, callback)
    }

    @JvmStatic
    fun openAppSettings(context: Context) {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null))
            // NEW_TASK lets a non-Activity context start the settings screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // Failures are logged and swallowed, and the caller gets no signal.
            Utilities.logError(TAG, "Could not open app settings: ${e.message}")
        }
    }

    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    private fun launch(
        activity: ComponentActivity,
        feature: FeaturePermission,
        perms: Array<String>,
        callback: ResultCallback
    ) {
        // For a feature named X with the counter at 4, the key is fastfield_permission_X_4 and the
        // counter becomes 5.
        val key = "fastfield_permission_${feature.name}_${registryKeySequence++}"
        // Declared before registering so the result lambda can unregister its own launcher, which
        // this lifecycle-free register overload does not do automatically.
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register(
            key, ActivityResultContracts.RequestMultiplePermissions()
        ) { _ ->
            launcher?.unregister()
            // The result map is ignored; re-checking through isGranted applies the same requireAll
            // rule as request.
            if (isGranted(activity, feature)) callback.onResult(true)
            else onDenied(activity, feature, perms, callback)
        }
        launcher.launch(perms)
    }

    private fun onDenied(
        activity: Activity, feature: FeaturePermission, perms: Array<String>, callback: ResultCallback
    ) {
        // User denied. Show a toast if we can still ask, or an "Enable in Settings" dialog if the denial is permanent.
        val canStillAsk = perms.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        
        // If the rationale can still be shown, the denial was not permanent, so a toast is enough;
        // otherwise the user is pointed to app settings.
        if (canStillAsk) {
            Toast.makeText(activity, feature.deniedRes, Toast.LENGTH_LONG).show()
        } else {
            showDialog(
                activity,
                activity.getString(feature.rationaleRes) + "\n\n" + activity.getString(R.string.enable_in_settings_msg),
                R.string.open_settings_uc,
                { openAppSettings(activity) },
                null
            )
        }
        // Reported immediately, regardless of the dialog choice; returning from settings does not
        // call back again.
        callback.onResult(false)
    }

    private fun showDialog(
        activity: Activity,
        message: String,
        positiveRes: Int,
        onPositive: () -> Unit,
        onNegative: (() -> Unit)?
    ) {
        // A finishing or destroyed activity cannot host a dialog, so the choice is treated as
        // negative.
        if (activity.isFinishing || activity.isDestroyed) {
            onNegative?.invoke()
            return
        }
        // "Not now" and cancelling by back or outside touch both run onNegative, so each rationale
        // dialog ends in exactly one callback path.
        AlertDialog.Builder(activity)
            .setTitle(R.string.permission_needed)
            .setMessage(message)
            .setPositiveButton(positiveRes) { _, _ -> onPositive() }
            .setNegativeButton(R.string.not_now_uc) { _, _ -> onNegative?.invoke() }
            .setOnCancelListener { onNegative?.invoke() }
            .show()
    }

    /**
     * As a fun interface, it accepts Kotlin and Java lambdas; request defaults it to a no-op.
     */
    fun interface ResultCallback {
        fun onResult(granted: Boolean)
    }
}
