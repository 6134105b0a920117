package com.sydadex.fastfield.capture

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowApplication
import androidx.startup.InitializationProvider
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import androidx.test.core.app.ActivityScenario
import com.sydadex.fastfield.fieldmodels.Form
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.LibraryUtils
import com.sydadex.fastfield.utility.GlobalState
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The form being filled in (fields enabled unless they say otherwise, as the designer sends them), as FormActivity leaves it in GlobalState before a field starts its capture screen. */
fun openForm(vararg fields: String): Form = openForm(JSONObject()
        .put("formId", 2001).put("formName", "Site Inspection").put("version", 1)
        .put("page", JSONArray().put(JSONObject().put("pageName", "Site").put("section",
            JSONArray().put(JSONObject().put("sectionKey", "sec").put("sectionHeader", "Site")
                .put("field", JSONArray(fields.map { JSONObject(it).apply { if (!has("enabled")) put("enabled", true) } })))))))

/** The shipped seed form stubs/server/seed/forms/[name].json, opened as [openForm] opens one. */
fun openSeedForm(name: String): Form = openForm(JSONObject(File("stubs/server/seed/forms/$name.json").readText()))

private fun openForm(json: JSONObject): Form {
    json.put("submissionId", UUID.randomUUID().toString())
    // FileProvider keeps its roots from the first test's data folder; each test has its own.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    val form = Form(json)
    File(form.mediaDirectory()).mkdirs()
    GlobalState.getInstance().currentForm = form
    return form
}

/** Lets background tasks finish and their results reach the main thread, for up to 10 s. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    ShadowLooper.idleMainLooper()
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        ShadowLooper.idleMainLooper()
    }
}

/** A tap on an options-menu or toolbar item. */
fun <A : Activity> ActivityScenario<A>.menu(id: Int) = onActivity { it.onOptionsItemSelected(RoboMenuItem(id)) }

/** An app on the device that answers [action] (a camera, a document picker, a maps app), as the package manager lists it. */
fun installHandler(action: String, vararg categories: String, type: String? = null, scheme: String? = null) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    val component = ComponentName("device.apps", "device.apps.Handler${action.hashCode()}")
    shadowOf(app.packageManager).addActivityIfNotPresent(component)
    shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(action).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        categories.forEach { addCategory(it) }
        type?.let { addDataType(it) }
        scheme?.let { addDataScheme(it) }
    })
}

/** The app's process started as a device starts it (Robolectric names no process and starts no provider): the default process, named after the package, whose startup provider sets up WorkManager and the process lifecycle. */
fun startAppProcess() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    app.applicationInfo.processName = app.packageName
    ShadowApplication.setProcessName(app.packageName)
    Robolectric.setupContentProvider(InitializationProvider::class.java)
}

/** The device's GPS reports this fix now, with the app allowed to read it. */
fun hostLocation(latitude: Double, longitude: Double) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; accuracy = 5f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
}

/** A finger on [view] at ([x], [y]) lifted at once (a tap), or held for a long press, moved to [to] and lifted. */
fun touch(view: View, x: Float, y: Float, to: PointF? = null) {
    val down = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
    val end = to ?: PointF(x, y)
    if (to != null) {
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100L, TimeUnit.MILLISECONDS)
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, end.x, end.y, 0))
    }
    view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, end.x, end.y, 0))
    ShadowLooper.idleMainLooper()
}

/** What a camera app does with ACTION_IMAGE_CAPTURE: a JPEG written where EXTRA_OUTPUT points, [exifOrientation] in its EXIF. */
fun takePhoto(request: Intent, dir: String, width: Int, height: Int, exifOrientation: Int = ExifInterface.ORIENTATION_NORMAL): File {
    val out = IntentCompat.getParcelableExtra(request, MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    val file = File(dir, out.lastPathSegment!!)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 120, 200)) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    ExifInterface(file.absolutePath).apply { setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation.toString()); saveAttributes() }
    return file
}

/** The device is on a network with internet access (Robolectric's default network reports no capabilities). */
fun online() {
    val cm = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Signs the seeded user in against the stand-in server, as the login screen does (client, then the session applied). */
fun logIn(server: StubServer) {
    GlobalState.getInstance().setProdUrl(server.baseUrl())
    val result = GatekeeperApiClient.getInstance().authenticate(StubServer.SEED_USER, StubServer.SEED_PASSWORD, null, false)
    result.userName = StubServer.SEED_USER
    LibraryUtils.applyCurrentSessionFromAuthResult(result, StubServer.SEED_PASSWORD)
}
