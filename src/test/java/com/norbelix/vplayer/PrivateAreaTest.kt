/*
 * Exercises the private-video area under Robolectric: setting the security question from the home
 * drawer, the pattern screen, the PrivateVideos list with its menus and popups, and the pattern
 * check on home's resume button. Helpers write the question, answer and pattern JSON under the
 * same preference keys the app reads. Then lock starts PatternLockActivity with an operation
 * extra: the tests use 1 to draw or check a pattern and 2 to verify the old one before changing
 * it. Files placed under the ".nonmedia/Private videos" folder in files are what the list shows.
 * assertOpened pops the next started intent from an activity's shadow, so successive navigations
 * are checked in order.
 */
package com.norbelix.vplayer

import android.app.Activity
import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Canvas
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.itsxtt.patternlock.PatternLockView
import com.norbelix.vplayer.model.DataListPlay
import com.norbelix.vplayer.ui.MainActivity
import com.norbelix.vplayer.ui.PatternLockActivity
import com.norbelix.vplayer.ui.PrivateVideos
import com.norbelix.vplayer.ui.settings.helper.SettingsHelper
import com.norbelix.vplayer.ui.videoPlayer.VideoPlayer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Tests start each screen by hand, because Robolectric only records started intents and never
 * launches them.
 */
class PrivateAreaTest : AppTest() {
    /**
     * The preference file holding the security question, answer, pattern flags and the play list.
     */
    private val prefs get() = app.getSharedPreferences("2131755061_universal_prefs", Context.MODE_PRIVATE)
    /**
     * Passes the path relative to storage so the video lands inside the app's hidden private
     * folder.
     */
    private fun privateVideo(name: String) = video(File(files, ".nonmedia/Private videos/$name").relativeTo(storage).path)

    /** Question "Pet?", answer "Rex" and pattern [cells], as the app stores them. */
    private fun savePattern(vararg cells: Int) = prefs.edit().putBoolean("2131755061_security_question_set", true)
        .putString("2131755061_security_question", "Pet?").putString("2131755061_security_question_answer", "Rex")
        .putString("2131755061_pattern_array", Gson().toJson(cells.toList())).putBoolean("2131755061_pattern_set", true).commit()

    /**
     * Yields null whenever the pattern flag is unset, so one value tells whether a pattern counts
     * as saved.
     */
    private fun savedPattern() = if (prefs.getBoolean("2131755061_pattern_set", false)) prefs.getString("2131755061_pattern_array", null) else null

    /**
     * The operation extra selects which flow the pattern screen runs; the started activity is
     * returned.
     */
    private fun lock(operation: Int) = start(PatternLockActivity::class.java, Intent(app, PatternLockActivity::class.java).putExtra("2131755061_operation_pattern", operation)).get()

    private fun draw(a: Activity, vararg cells: Int) = drawPattern(a.findViewById(R.id.patternLockView), *cells)
    private fun message(a: Activity) = a.findViewById<TextView>(R.id.resultTextView).text.toString()
    private fun str(id: Int) = app.getString(id)

    /**
     * Reading nextStartedActivity consumes it, so consecutive calls check consecutive starts; the
     * intent is returned for further extras.
     */
    private fun assertOpened(a: Activity, type: Class<*>, operation: Int? = null): Intent {
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        if (operation != null) assertEquals(operation, intent.getIntExtra("2131755061_operation_pattern", 0))
        return intent
    }

    /**
     * The first-run flag is committed false before home starts.
     */
    private fun home() = prefs.edit().putBoolean("mainActivityFirstTime", false).commit().let { start(MainActivity::class.java).get() }
    /**
     * Waits until the list has an adapter, which the screen sets once it has loaded the folder.
     */
    private fun privateVideos() = start(PrivateVideos::class.java).get().also { waitUntil("private videos") { list(it).adapter != null } }

    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.privateVideosRecyclerView)
    private fun names(a: Activity) = rows(list(a)).map { text(it, R.id.name_of_file) }
    /**
     * performIdentifierAction returns true only when the item was handled; idle then runs whatever
     * the action posted.
     */
    private fun menu(a: Activity, id: Int) = assertTrue(a.findViewById<Toolbar>(R.id.privateVideosToolbar).menu.performIdentifierAction(id, 0)).also { idle() }
    private fun field(id: Int) = latestDialog().findViewById<TextInputLayout>(id)
    /**
     * Selects the drawer item by calling the listener directly rather than opening the drawer.
     */
    private fun drawer(main: MainActivity) = main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.navigation_view).menu.findItem(R.id.menuPrivateVideos)).also { idle() }

    /** Drawer "Private videos" with no question saved: "Set", fill the fields, "Okay". */
    private fun setQuestion(main: MainActivity, question: String, answer: String): List<TextInputLayout> {
        // With no question saved, the drawer shows a prompt whose positive button leads to the
        // question dialog.
        drawer(main)
        clickButton(BUTTON_POSITIVE)
        val fields = listOf(R.id.securityQuestionTextLayout, R.id.securityQuestionAnswerTextLayout).map(::field)
        fields[0].editText!!.setText(question)
        fields[1].editText!!.setText(answer)
        // Pressing Okay validates the fields; the fields are returned so callers can read their
        // errors.
        clickButton(BUTTON_POSITIVE)
        return fields
    }

    @Test
    fun drawerPrivateVideosAsksForSecurityQuestionThenOpensPatternScreen() {
        val main = home()
        setQuestion(main, "Pet?", "Rex")
        // Question and answer are stored exactly as typed.
        assertEquals(listOf("Pet?", "Rex"), listOf("2131755061_security_question", "2131755061_security_question_answer").map { prefs.getString(it, null) })
        // Saving the question goes straight on to the pattern screen in operation 1.
        assertOpened(main, PatternLockActivity::class.java, 1)
        // Once saved, the drawer opens the pattern screen at once.
        drawer(main)
        // The second drawer selection skips the question dialog.
        assertOpened(main, PatternLockActivity::class.java, 1)
    }

    @Test
    fun emptyQuestionOrAnswerIsRefusedWithTheFieldError() {
        val main = home()
        // The answer is a single space, showing that a blank answer counts as empty.
        for ((question, answer) in listOf("" to "Rex", "Pet?" to " ")) {
            // Exactly one field carries an error: the question's when it is empty, otherwise the
            // answer's.
            val errors = setQuestion(main, question, answer).mapNotNull { it.error?.toString() }
            assertEquals(listOf(str(if (question.isEmpty()) R.string.please_add_question else R.string.please_add_answer)), errors)
            assertFalse(prefs.contains("2131755061_security_question"))
            // A refused entry neither saves anything nor leaves the home screen.
            assertNull(shadowOf(main).nextStartedActivity)
        }
    }

    @Test
    fun newPatternIsDrawnTwiceThenOpensPrivateVideos() {
        val a = lock(1)
        assertEquals(str(R.string.draw_new_pattern), message(a))
        // The first drawing is only held; the screen then asks for it once more.
        draw(a, 0, 1, 2, 5)
        assertEquals(str(R.string.draw_pattern_again), message(a))
        draw(a, 0, 1, 2, 5)
        // The confirmed pattern is saved as a JSON array of cell indices in drawing order.
        assertEquals("[0,1,2,5]", savedPattern())
        assertOpened(a, PrivateVideos::class.java)
        assertTrue(a.isFinishing)
    }

    @Test
    fun newPatternRefusesFewerThanThreeCellsAndAMismatchedConfirmation() {
        val a = lock(1)
        // Two cells are fewer than the minimum of three and are refused at once.
        draw(a, 0, 1)
        assertEquals(str(R.string.match_at_least), message(a))
        // A valid three-cell first drawing followed by a different confirmation is rejected as a
        // mismatch.
        draw(a, 0, 1, 2)
        draw(a, 0, 3, 6)
        assertEquals(str(R.string.password_did_nt_matched), message(a))
        // Neither the pattern nor the set flag is saved, and no screen opens.
        assertNull(savedPattern())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun savedPatternUnlocksPrivateVideosAndAWrongOneShowsTheError() {
        savePattern(6, 4, 2)
        val a = lock(1)
        assertEquals(str(R.string.draw_pattern), message(a))
        // The same cells drawn in reverse order count as wrong: order is part of the pattern.
        draw(a, 2, 4, 6)
        assertTrue(message(a) == str(R.string.wrong_pattern) && shadowOf(a).nextStartedActivity == null)
        draw(a, 6, 4, 2)
        assertOpened(a, PrivateVideos::class.java)
    }

    @Test
    fun forgotPatternNeedsTheSavedAnswer() {
        savePattern(6, 4, 2)
        val a = lock(1)
        // The wrong answer goes first, then the right one, each in a fresh dialog from the forgot
        // button.
        for (answer in listOf("Max", "Rex")) {
            click(a.findViewById(R.id.forgetPatternButton))
            assertEquals("Pet?", latestDialog().findViewById<TextView>(R.id.reset_password_question).text.toString())
            field(R.id.reset_password_question_answer_layout).editText!!.setText(answer)
            clickButton(BUTTON_POSITIVE)
        }
        // The wrong answer showed the error toast; the right one cleared the pattern.
        assertEquals(str(R.string.incorrect_answer), ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_message).text.toString())
        // The right answer clears the saved pattern.
        assertNull(savedPattern())
        assertOpened(a, PatternLockActivity::class.java, 1)
        // A fresh pattern screen asks for a new pattern, since none is saved any more.
        assertEquals(str(R.string.draw_new_pattern), message(lock(1)))
    }

    /** Draws a path through cells 0 and 1 without lifting the finger, and tells whether a line is drawn. */
    private fun pathShows(view: PatternLockView): Boolean {
        // Measuring and laying out at 300 px gives the cells real positions before any touch.
        val spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY)
        view.measure(spec, spec)
        view.layout(0, 0, 300, 300)
        // Down at (50, 50) and a move to (150, 50) stay on the top row without lifting, so a line
        // would join cells 0 and 1.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 150f, 50f, 0))
        val canvas = Canvas()
        view.draw(canvas)
        // The shadow canvas counts drawLine calls; any line means the path was drawn visibly.
        return shadowOf(canvas).linePaintHistoryCount > 0
    }

    @Test
    fun patternVisibilitySettingDecidesWhetherThePathShows() {
        savePattern(0, 1, 2)
        // A play list starting with a private video makes home's resume button ask for the pattern
        // in a dialog.
        prefs.edit().putString("2131755061_play_list", Gson().toJson(listOf(DataListPlay(privateVideo("p.mp4").path, "p.mp4")))).commit()
        for (visible in listOf(true, false)) {
            // Both the lock screen and the resume dialog must follow the same visibility setting.
            app.getSharedPreferences(SettingsHelper.SETTINGS, Context.MODE_PRIVATE).edit().putBoolean(SettingsHelper.PATTERN_VISIBILITY, visible).commit()
            assertEquals(visible, pathShows(lock(1).findViewById(R.id.patternLockView)))
            val main = home()
            click(main.findViewById(R.id.resume_fab))
            assertEquals(visible, pathShows(latestDialog().findViewById(R.id.dialog_pattern_lock_view)))
        }
    }

    @Test
    fun privateVideosListsTheFolderAndPlaysTheTappedOne() {
        val a = privateVideo("a.mp4")
        val b = privateVideo("b.mp4")
        // A video outside the private folder must not appear in the list.
        video("Movies/c.mp4")
        val screen = privateVideos()
        assertEquals(listOf("a.mp4", "b.mp4"), names(screen))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.option_message_private).visibility)
        // Tapping the second row opens the player at index 1.
        click(rows(list(screen))[1])
        assertEquals(1, assertOpened(screen, VideoPlayer::class.java).getIntExtra("index", -1))
        // The whole folder is stored as the play list, in list order, before the player opens.
        assertEquals(Gson().toJson(listOf(DataListPlay(a.path, "a.mp4"), DataListPlay(b.path, "b.mp4"))), prefs.getString("2131755061_play_list", null))
    }

    @Test
    fun changeViewSwitchesBetweenGridAndListWhenThereAreVideos() {
        val empty = privateVideos()
        // With no videos the empty message shows and the style menu only answers with a toast.
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.option_message_private).visibility)
        menu(empty, R.id.pv_changeStyle)
        assertEquals("No files to show", ShadowToast.getTextOfLatestToast())
        privateVideo("a.mp4")
        val screen = privateVideos()
        // A non-empty list starts as a grid.
        assertTrue(list(screen).layoutManager is GridLayoutManager)
        menu(screen, R.id.pv_changeStyle)
        // Choosing list in the bottom sheet swaps the layout manager in place.
        click(latestDialog().findViewById(R.id.bottom_sheet_listView))
        assertFalse(list(screen).layoutManager is GridLayoutManager)
        // List rows show the name in a different TextView than grid rows.
        assertEquals("a.mp4", text(rows(list(screen))[0], R.id.name_of_file_list))
        click(rows(list(screen))[0])
        assertOpened(screen, VideoPlayer::class.java)
        // The choice is kept for the next start, and the grid can be picked back.
        val again = privateVideos()
        assertFalse(list(again).layoutManager is GridLayoutManager)
        menu(again, R.id.pv_changeStyle)
        click(latestDialog().findViewById(R.id.bottom_sheet_gridView))
        assertTrue(list(again).layoutManager is GridLayoutManager)
    }

    /**
     * Opens a row's more menu and taps the item whose text is the given string resource.
     */
    private fun popup(screen: PrivateVideos, row: Int, item: Int) {
        click(rows(list(screen))[row].findViewById(R.id.video_more_button))
        tapPopupItem(str(item))
    }

    @Test
    fun popupShowsDetailsAndShares() {
        privateVideo("a.mp4")
        // An extra byte makes b's content differ from a's, so the share check proves which file
        // was sent.
        val b = privateVideo("b.mp4").apply { appendText("b") }
        val screen = privateVideos()
        popup(screen, 1, R.string.details)
        // The details dialog shows the file name and its duration.
        assertEquals("b.mp4 00:01:01", listOf(R.id.title_textView_file, R.id.dialog_file_duration).joinToString(" ") { text(latestDialog().window!!.decorView, it) })
        popup(screen, 1, R.string.share)
        // Share starts a chooser wrapping a send intent.
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        // The stream is a content URI, and reading it through the resolver returns b's bytes.
        assertArrayEquals(b.readBytes(), app.contentResolver.openInputStream(stream)!!.use { it.readBytes() })
    }

    @Test
    fun popupMakeVisibleMovesTheVideoToThePickedFolder() {
        val a = privateVideo("a.mp4")
        privateVideo("b.mp4")
        val movies = File(storage, "Movies").apply { mkdirs() }
        val screen = privateVideos()
        popup(screen, 0, R.string.make_visible)
        // pickFolder chooses Movies as the target folder.
        pickFolder(movies)
        // The move runs asynchronously, so the test polls for the file and the shrunken list
        // together.
        waitUntil("moved") { File(movies, "a.mp4").exists() && names(screen) == listOf("b.mp4") }
        assertFalse(a.exists())
        // A copy that fails (a folder of that name in the way) keeps the video and closes the dialog.
        File(movies, "b.mp4/x").mkdirs()
        popup(screen, 0, R.string.make_visible)
        pickFolder(movies)
        // The failure is reported with a toast instead of losing the file.
        waitUntil("move refused") { ShadowToast.getTextOfLatestToast() == "Error moving files" }
        // No dialog is left showing after the failed move.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        assertEquals(listOf("b.mp4"), names(screen))
        // Home lists the folder again once the user goes back.
        screen.onBackPressed()
        assertOpened(screen, MainActivity::class.java)
    }

    @Test
    fun popupDeleteAsksThenRemovesTheFileAndRow() {
        val a = privateVideo("a.mp4")
        privateVideo("b.mp4")
        val screen = privateVideos()
        popup(screen, 0, R.string.delete)
        // The negative button cancels, leaving the file in place.
        clickButton(BUTTON_NEGATIVE)
        assertTrue(a.exists())
        popup(screen, 0, R.string.delete)
        clickButton(BUTTON_POSITIVE)
        // Deletion is asynchronous; both the file and its row must be gone.
        waitUntil("deleted") { !a.exists() && names(screen) == listOf("b.mp4") }
    }

    @Test
    fun selectionMakesVisibleAndDeletesTheSelectedVideos() {
        val a = privateVideo("a.mp4")
        val b = privateVideo("b.mp4")
        val c = privateVideo("c.mp4")
        val movies = File(storage, "Movies").apply { mkdirs() }
        val screen = privateVideos()
        // A long click starts selection on row 0 and a plain click then adds row 1.
        longClick(rows(list(screen))[0])
        click(rows(list(screen))[1])
        // The toolbar shows the count of selected items.
        assertEquals("2 ${str(R.string.item_selected)}", screen.findViewById<TextView>(R.id.toolbar_textView).text.toString())
        menu(screen, R.id.pv_contextual_make_visible)
        pickFolder(movies)
        waitUntil("moved") { names(screen) == listOf("c.mp4") }
        // Exactly the two selected videos arrive in Movies.
        assertEquals(listOf("a.mp4", "b.mp4"), movies.list()!!.sorted())
        // After the move the originals are gone and selection mode has ended.
        assertFalse(a.exists() || b.exists() || screen.isInActionMode)
        longClick(rows(list(screen))[0])
        menu(screen, R.id.pv_contextual_delete)
        clickButton(BUTTON_POSITIVE)
        waitUntil("deleted") { names(screen).isEmpty() }
        assertFalse(c.exists())
    }

    @Test
    fun changePatternAsksForTheOldPatternFirst() {
        savePattern(6, 4, 2)
        val screen = privateVideos()
        menu(screen, R.id.pv_changePattern)
        // Change pattern opens the pattern screen in operation 2.
        assertOpened(screen, PatternLockActivity::class.java, 2)
        // The intent is only recorded, so the operation-2 screen is started here by hand.
        val old = lock(2)
        assertEquals(str(R.string.draw_previous_pattern), message(old))
        draw(old, 0, 4, 8)
        // A wrong old pattern shows the error and opens nothing.
        assertTrue(message(old) == str(R.string.wrong_pattern) && shadowOf(old).nextStartedActivity == null)
        draw(old, 6, 4, 2)
        // The right old pattern moves on to drawing a new one in operation 1.
        assertOpened(old, PatternLockActivity::class.java, 1)
        assertEquals(str(R.string.draw_new_pattern), message(lock(1)))
    }

    @Test
    fun resumeAsksForThePatternOnlyWhenThePlayListStartsWithAPrivateVideo() {
        savePattern(6, 4, 2)
        // With no play list stored, the resume button stays hidden.
        assertEquals(View.GONE, home().findViewById<View>(R.id.resume_fab).visibility)
        val private = DataListPlay(privateVideo("p.mp4").path, "p.mp4")
        val public = DataListPlay(video("Movies/a.mp4").path, "a.mp4")
        // The same two videos are tried in both orders; only the first entry decides whether a
        // pattern is asked.
        for (list in listOf(listOf(private, public), listOf(public, private))) {
            prefs.edit().putString("2131755061_play_list", Gson().toJson(list)).commit()
            val main = home()
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.resume_fab).visibility)
            click(main.findViewById(R.id.resume_fab))
            // The pattern dialog appears only when the list starts with the private video.
            if (list[0] == private) {
                val dialog = latestDialog()
                val view = dialog.findViewById<PatternLockView>(R.id.dialog_pattern_lock_view)
                drawPattern(view, 2, 4, 6)
                // A wrong pattern keeps the dialog open and starts nothing.
                assertTrue(dialog.isShowing && shadowOf(main).nextStartedActivity == null)
                drawPattern(view, 6, 4, 2)
                assertFalse(dialog.isShowing)
            }
            // Either way the player opens once the resume button has done its checks.
            assertOpened(main, VideoPlayer::class.java)
        }
    }
}
