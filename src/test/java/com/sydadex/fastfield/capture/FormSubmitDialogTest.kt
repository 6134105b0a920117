package com.sydadex.fastfield.capture

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.BundleCompat
import com.sydadex.fastfield.R
import com.sydadex.fastfield.dialog.FormSubmitDialog
import com.sydadex.fastfield.model.TaskStatus
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.TasksUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** J31: the submit dialog lists the form's task statuses; the picked one is posted to its host on Submit. */
@RunWith(RobolectricTestRunner::class)
class FormSubmitDialogTest {

    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer.start()
        logIn(server)
        online()
    }

    @After
    fun stop() = server.stop()

    private fun View.withText(text: String): View? = if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

    @Test
    fun pickedStatusIsPostedOnSubmit() {
        openForm("""{"fieldType":"SwitchPicker","fieldKey":"leak_found","fieldName":"Leak found"}""")
        assertTrue(TasksUtils.retrieveAndStoreRemoteTaskStatuses())
        val host = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light) }.setup().get()
        var posted: TaskStatus? = null
        host.supportFragmentManager.setFragmentResultListener("taskStatusSelectResult", host) { _, b ->
            posted = BundleCompat.getParcelable(b, "taskStatusSelectResult", TaskStatus::class.java)
        }
        val dialog = FormSubmitDialog(2)
        dialog.show(host.supportFragmentManager, FormSubmitDialog.TAG)
        ShadowLooper.idleMainLooper()
        val root = dialog.requireView()
        root.withText("In Progress")!!.performClick()
        ShadowLooper.idleMainLooper()
        val header = root.findViewById<TextView>(R.id.txtTaskCountForSubmission)
        assertEquals(View.VISIBLE, header.visibility)
        assertTrue(header.text.toString(), header.text.startsWith("2 "))
        root.findViewById<View>(R.id.btnSubmitFormTask).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("In Progress", posted!!.name)
        assertTrue(dialog.isRemoving || !dialog.isAdded)
    }
}
