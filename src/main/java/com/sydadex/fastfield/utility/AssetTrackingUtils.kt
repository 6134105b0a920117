package com.sydadex.fastfield.utility

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.sydadex.fastfield.R
import com.sydadex.fastfield.model.assettracker.AssetEvent
import com.sydadex.fastfield.model.assettracker.AssetEventType
import com.sydadex.fastfield.model.assettracker.AssetLocation
import com.sydadex.fastfield.model.assettracker.AssetTrackingRequest
import com.sydadex.fastfield.model.assettracker.AssetType
import com.sydadex.fastfield.model.assettracker.DeviceInformation
import com.sydadex.fastfield.model.assettracker.FormActionType
import com.sydadex.fastfield.model.assettracker.FormInformation
import com.sydadex.fastfield.workmanager.AssetEventWorker

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle as JavaTextStyle
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlin.jvm.JvmStatic

/**
 * This class helps with Asset Tracking events
 */
object AssetTrackingUtils {

        /**
         * This function will return an AssetEvent object, or null if a condition isn't met, including:
         * - User ID or Account ID is blank
         * If eventType is CHECK_OUT, a correlationId must be passed in, representing the corresponding/original CHECK_IN ID
         * But if no correlationId or CHECK_IN event is passed in, a new correlationId will be created, but you should not do that!
         */
        @JvmStatic
        fun createAssetEvent(
            eventType: AssetEventType,
            assetType: AssetType,
            assetLocation: AssetLocation,
            formInformation: FormInformation? = null,
            correlatingEvent : AssetEvent? = null,
            correlationId : UUID? = null
        ): AssetEvent? {
            // Returns null when either ID is null or blank. The caller then logs the failure and
            // drops the event.
            val globalState = GlobalState.getInstance()
            val accountId = globalState.currentAccountUniqueId
            val userId = globalState.currentUserUniqueId
            if (accountId.isNullOrBlank() || userId.isNullOrBlank()) {
                Utilities.logInfo(TAG, "createAssetEvent - User or account ID is blank, cannot create event")
                return null
            }

            val newId = UUID.randomUUID()
            // Follow-up events inherit the CHECK_IN's correlation ID when that event is passed.
            // Otherwise they use the given correlationId, and failing that their own new ID, which
            // ties them to nothing else.
            val newCorrelationId = when(eventType) {
                AssetEventType.CHECK_OUT,
                AssetEventType.BREAK_START,
                AssetEventType.BREAK_END -> {
                    if (correlatingEvent?.eventType == AssetEventType.CHECK_IN) {
                        correlatingEvent.eventCorrelationId
                    } else {
                        correlationId ?: newId
                    }
                }
                // A FORM_ACTION joins a chain only through a FORM_ACTION whose action is STARTED.
                // Any other correlating event is ignored here.
                AssetEventType.FORM_ACTION -> {
                    val correlateToFormStartedEvent = (correlatingEvent?.eventType == AssetEventType.FORM_ACTION &&
                            correlatingEvent.formInformation?.action == FormActionType.STARTED)
                    if (correlateToFormStartedEvent) {
                        correlatingEvent.eventCorrelationId
                    } else {
                        correlationId ?: newId
                    }
                }
                else -> {
                    Utilities.logInfo(TAG, "createAssetEvent - " +
                            "Event type '$eventType' not handled, will generate new correlation ID")
                    newId
                }
            }
            // UUID.fromString throws if either stored ID is non-blank but not UUID text. userGuid
            // is the user ID, and updatedAt is the creation time, not the request time.
            return AssetEvent(
                eventGuid = newId,
                eventCorrelationId = newCorrelationId,
                accountGuid = UUID.fromString(globalState.currentAccountUniqueId),
                eventType = eventType,
                assetType = assetType,
                updatedAt = Instant.now(),
                userGuid = UUID.fromString(globalState.currentUserUniqueId),
                location = assetLocation,
                deviceInformation = getDeviceInformation(),
                formInformation = formInformation
            )
        }

        @JvmStatic
        fun getDeviceInformation(): DeviceInformation {
            val globalState = GlobalState.getInstance()
            val applicationContext = globalState.applicationContext
            val osVersion = Build.VERSION.SDK_INT.toString()
            // Formatted as the version name followed by the version code in parentheses.
            val appVersion = "${Utilities.getVersionName(applicationContext)} " +
                    "(${Utilities.getVersionCode(applicationContext)})"
            val appName = globalState.resources.getString(R.string.app_name)
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            val networkType = Utilities.getNetworkType()
            // An IANA zone ID such as "Europe/London", not an offset.
            val localTimeZone = TimeZone.getDefault().id
            return DeviceInformation(
                platform = "Android",
                    osVersion = osVersion,
                    appVersion = appVersion,
                    appName = appName,
                    manufacturer = manufacturer,
                    model = model,
                    networkType = networkType,
                    timezone = localTimeZone
            )
        }

        /**
         * Today gives the short time only. The six previous calendar days give "weekday, time".
         * Anything older gives a medium date plus short time. Days are compared in the system
         * zone, so a check-in at 23:50 shown at 00:10 counts as the previous day.
         */
        @JvmStatic
        fun getCheckInTimeForDisplay(
            checkInInstant: Instant,
            now: Instant = Instant.now()
        ): String {
            // Get the default locale for formatting
            val locale = Locale.getDefault()

            val zoneId = ZoneId.systemDefault()

            // Convert the instants to ZonedDateTime in the system's default time zone
            val nowZoned = ZonedDateTime.from(now.atZone(zoneId))
            val checkInZoned = checkInInstant.atZone(zoneId)

            // Get the local dates and times
            val nowDate = nowZoned.toLocalDate()
            val checkInDate = checkInZoned.toLocalDate()

            // Determine if check-in is today
            val isCheckInToday = nowDate == checkInDate

            // Determine if check-in is within the last week
            val isCheckInInLastWeek = !isCheckInToday && checkInDate.isAfter(nowDate.minusDays(7))

            return when {
                isCheckInToday -> {
                    checkInZoned.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale))
                }
                isCheckInInLastWeek -> {
                    val dayOfWeek = checkInZoned.dayOfWeek
                        .getDisplayName(JavaTextStyle.SHORT, locale)
                    val time = checkInZoned.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale))
                    "$dayOfWeek, $time"
                }
                else -> {
                    checkInZoned.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(locale))
                }
            }
        }

        /**
         * Gives Java callers a one-argument form, because Kotlin default parameters are not
         * visible from Java.
         */
        @JvmStatic
        fun getCheckInTimeForDisplay(checkInInstant: Instant): String {
            return getCheckInTimeForDisplay(checkInInstant, Instant.now())
        }

        /**
         * This function will create the AssetEvent object and queue it for processing
         * If eventType is CHECK_OUT, a correlationId must be passed in, representing the corresponding/original CHECK_IN ID
         * Otherwise, if no correlationId or CHECK_IN event is passed in, a new correlationId will be created, but you should not do this!
         */
        @JvmStatic
        fun sendAssetTrackingEvent(
            request: AssetTrackingRequest,
            correlatingEvent: AssetEvent? = null,
            correlationId: UUID? = null
        ) {
            val eventType = request.eventType
            // Only FormAction requests carry form information. Every other request type sends
            // null.
            val formInfo = if (request is AssetTrackingRequest.FormAction) request.formInformation else null

            Log.i(TAG, "sendAssetTrackingEvent - eventType: $eventType")

            // We can't report events if we can't get the user's location permission
            val globalState = GlobalState.getInstance()
            val applicationContext = globalState.applicationContext
            val permissionGranted = ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            // Without fine location permission nothing is queued and nothing is logged.
            if (!permissionGranted) {
                return
            }

            val moshi = globalState.moshi
            val assetEventAdapter = moshi.adapter(AssetEvent::class.java)

            // Use LocationLiveData so we can auto-shut it off after getting the location
            val handler = Handler(Looper.getMainLooper())
            // LiveData's observeForever and removeObserver must run on the main thread. The
            // timeout runnable also runs there, so it never races the observer.
            handler.post {
                // Set up the LiveData observer
                val locationLiveData = LocationLiveData(applicationContext)
                var observer: Observer<Location>? = null // Declared first so the timeout and the observer itself can remove it
                val runnable = Runnable {
                    Utilities.logInfo(TAG, "sendAssetTrackingEvent - Location request timed out. Removing observer.")
                    observer?.let { locationLiveData.removeObserver(it) }
                }
                // The first delivery cancels the timeout and unsubscribes. Each call therefore
                // produces at most one event, even if more locations arrive.
                observer = Observer<Location> { location ->
                    handler.removeCallbacks(runnable)
                    observer?.let { locationLiveData.removeObserver(it) }
                    // A null location ends the attempt, and nothing is retried.
                    if (location == null) {
                        Utilities.logInfo(TAG, "sendAssetTrackingEvent - location is null, cannot complete event.")
                        return@Observer
                    }

                    // Map the location data to your AssetEvent parameters
                    val assetLocation = AssetLocation.Companion.fromAndroidLocation(location)
                    val assetEvent = AssetTrackingUtils.createAssetEvent(
                        eventType = eventType,
                        assetType = AssetType.USER,
                        assetLocation = assetLocation,
                        formInformation = formInfo,
                        correlatingEvent = correlatingEvent,
                        correlationId = correlationId
                    )
                    if (assetEvent == null) {
                        Utilities.logInfo(
                            TAG,
                            "sendAssetTrackingEvent - event creation failed, cannot complete event."
                        )
                        return@Observer
                    }
                    // WorkManager Data holds only simple types and is capped at 10,240 bytes. The
                    // event therefore goes across as a single JSON string under "assetEventJson".
                    val assetEventJson = assetEventAdapter.toJson(assetEvent)

                    // Enqueue work request
                    val inputData = Data.Builder()
                        .putString("assetEventJson", assetEventJson)
                        .build()
                    val workRequest = OneTimeWorkRequest.Builder(AssetEventWorker::class.java)
                        .setInputData(inputData)
                        .build()
                    // Enqueued work is persisted by WorkManager, so the send can outlive this
                    // process.
                    WorkManager.getInstance(applicationContext).enqueue(workRequest)
                }
                // Timeout for getting location
                handler.postDelayed(runnable, 30000) // 30 seconds

                // Registered after the 30-second timeout is posted. A value delivered during this
                // call still cancels that timeout.
                locationLiveData.observeForever(observer)
            }
        }

        /**
         * Java overload with no correlation data, so a new correlation ID is used where one is
         * needed.
         */
        @JvmStatic
        fun sendAssetTrackingEvent(
            request: AssetTrackingRequest
        ) {
            sendAssetTrackingEvent(request, null, null)
        }

        @JvmStatic
        fun sendAssetTrackingEvent(
            request: AssetTrackingRequest,
            correlatingEvent: AssetEvent?
        ) {
            sendAssetTrackingEvent(request, correlatingEvent, null)
        }

}
