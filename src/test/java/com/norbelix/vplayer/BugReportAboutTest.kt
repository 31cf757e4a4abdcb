/*
 * Checks the report form and the about screen. Reports are written to the Firebase database under
 * the users reference, which is cleared before each test, and stored() reads back every child's
 * value. The form tests fill in the two fields, submit with the button or with Enter, and then
 * check the stored reports, the toast and the thank-you dialog. The about test taps each contact
 * button and checks the intent it started, unwrapping choosers where one is used.
 */
package com.norbelix.vplayer

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.KeyEvent
import android.widget.EditText
import com.google.firebase.database.FirebaseDatabase
import com.norbelix.vplayer.model.Report
import com.norbelix.vplayer.ui.About
import com.norbelix.vplayer.ui.BugReport
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class BugReportAboutTest : AppTest() {
    private val users get() = FirebaseDatabase.getInstance().getReference("users")
    /**
     * Reads Task.result at once without waiting, so the stored reports must already be available
     * when get() returns.
     */
    private fun stored() = users.get().result.children.map { it.value }

    @Before
    fun clearReports() { users.setValue(null) }

    private fun field(a: BugReport, id: Int) = a.findViewById<EditText>(id)
    private fun submit(a: BugReport, name: String, suggestion: String) {
        field(a, R.id.name_input_editText).setText(name)
        field(a, R.id.suggestion_input_editText).setText(suggestion)
        click(a.findViewById(R.id.btn_submit_report))
    }

    @Test
    fun validReportsAreStoredUnderNewKeysAndThanked() {
        val a = start(BugReport::class.java).get()
        submit(a, "Ann Lee", "Add subtitles")
        // A valid report is stored exactly as typed, both fields are cleared afterwards, and the
        // dialog title greets only the first word of the name.
        assertEquals(listOf(Report("Ann Lee", "Add subtitles")), stored())
        assertEquals("", field(a, R.id.name_input_editText).text.toString() + field(a, R.id.suggestion_input_editText).text)
        assertEquals("Hi! Ann", text(latestDialog().window!!.decorView, androidx.appcompat.R.id.alertTitle))
        clickButton(BUTTON_POSITIVE)
        assertFalse(latestDialog().isShowing)

        field(a, R.id.name_input_editText).setText("Bo")
        field(a, R.id.suggestion_input_editText).apply { setText("Faster scan"); requestFocus() }
        // Enter pressed while the suggestion field has focus submits the same way the button does,
        // adding a second report after the first.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)); idle()
        assertEquals(listOf(Report("Ann Lee", "Add subtitles"), Report("Bo", "Faster scan")), stored())

        // The toolbar's home item finishes the screen.
        shadowOf(a).clickMenuItem(android.R.id.home)
        assertTrue(a.isFinishing)
    }

    @Test
    fun invalidReportsAreRefused() {
        val a = start(BugReport::class.java).get()
        // Each of these pairs is refused with the same toast: a blank name, a four-character
        // suggestion, and both fields empty; after a refusal the name field still holds what was
        // typed.
        for ((name, suggestion) in listOf("   " to "Add subtitles", "Ann" to "abcd", "" to "")) {
            submit(a, name, suggestion)
            assertEquals("Not a valid report", ShadowToast.getTextOfLatestToast())
            assertEquals(name, field(a, R.id.name_input_editText).text.toString())
        }
        assertTrue(stored().isEmpty())
        // A five-character suggestion is accepted where four characters were not, so the length
        // limit lies between the two.
        submit(a, "Ann", "abcde")
        assertEquals(1, stored().size)
    }

    @Test
    fun aboutButtonsStartTheirIntents() {
        val a = start(About::class.java).get()
        fun tap(id: Int): Intent { click(a.findViewById(id)); return started(a) }
        // Most buttons wrap their target in a chooser; the inner intent under EXTRA_INTENT is the
        // one that carries the address.
        fun chosen(id: Int): Intent = tap(id).also { assertEquals(Intent.ACTION_CHOOSER, it.action) }.getParcelableExtra(Intent.EXTRA_INTENT)!!

        assertEquals("https://m.me/sample.contact", chosen(R.id.messengerSendMessage).dataString)
        val mail = chosen(R.id.send_mail)
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:contact@example.com", "For Hire"), listOf(mail.action, mail.dataString, mail.getStringExtra(Intent.EXTRA_SUBJECT)))
        assertEquals("https://www.fiverr.com/sample_seller", chosen(R.id.visitFiverr).dataString)

        // With checkActivities(true), startActivity fails for any intent no registered app
        // resolves. While only a chooser handler is installed, the developer button falls back to
        // a web page inside a chooser. Once the store scheme resolves, the button starts that
        // intent directly.
        shadowOf(app).checkActivities(true)
        installHandler("", Intent.ACTION_CHOOSER)
        assertEquals("https://play.google.com/store/apps/developer?id=Sample+Studio", chosen(R.id.moreFromDeveloper).dataString)
        installHandler("market://developer?id=Sample+Studio")
        assertEquals("market://developer?id=Sample+Studio", tap(R.id.moreFromDeveloper).dataString)

        click(a.findViewById(R.id.aboutBackButton))
        assertTrue(a.isFinishing)
    }
}
