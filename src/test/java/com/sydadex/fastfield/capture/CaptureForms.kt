package com.sydadex.fastfield.capture

import android.app.Activity
import androidx.test.core.app.ActivityScenario
import com.sydadex.fastfield.fieldmodels.Form
import com.sydadex.fastfield.utility.GlobalState
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.UUID

/** The form being filled in (fields enabled unless they say otherwise, as the designer sends them), as FormActivity leaves it in GlobalState before a field starts its capture screen. */
fun openForm(vararg fields: String): Form {
    val json = JSONObject()
        .put("formId", 2001).put("formName", "Site Inspection").put("version", 1)
        .put("submissionId", UUID.randomUUID().toString())
        .put("page", JSONArray().put(JSONObject().put("pageName", "Site").put("section",
            JSONArray().put(JSONObject().put("sectionKey", "sec").put("sectionHeader", "Site")
                .put("field", JSONArray(fields.map { JSONObject(it).apply { if (!has("enabled")) put("enabled", true) } }))))))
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
