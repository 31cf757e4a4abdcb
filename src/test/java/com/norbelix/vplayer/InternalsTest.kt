/*
 * Runs the folder screen on Movies, which holds a.mp4 (01:02:05, 3 KB), b.mp4 and c.mkv (61 s, 2
 * KB each) plus notes.txt, with an empty sibling folder Other as a copy or move target. open()
 * writes these files, starts the screen with the folder path as its path extra and waits until all
 * three videos are listed. Row actions go through the more button's popup. Selection actions go
 * through the toolbar menu, after a long click on the first row and taps on the others. Results
 * are checked on screen, on disk, in the favourites database and in shared preferences, and
 * background work is awaited with waitUntil.
 */
package com.norbelix.vplayer

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norbelix.vplayer.helper.DatabaseHandler
import com.norbelix.vplayer.model.DataListInternal
import com.norbelix.vplayer.ui.Internals
import com.norbelix.vplayer.ui.MainActivity
import com.norbelix.vplayer.ui.settings.helper.SettingsHelper
import com.norbelix.vplayer.ui.videoPlayer.VideoPlayer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The folder screen on a folder of three videos (a, b, c), as a user runs it. */
class InternalsTest : AppTest() {
    private val movies get() = File(storage, "Movies")
    private val other get() = File(storage, "Other")
    private val prefs get() = app.getSharedPreferences("2131755061_universal_prefs", Context.MODE_PRIVATE)
    private val db get() = DatabaseHandler(app)

    private fun open(): Internals {
        // The videos are written in b, a, c order, so the sorted list shows the screen doing the
        // sorting. a gets its own duration and 3 KB size; the others take video()'s 61000 ms and
        // 2048 bytes.
        video("Movies/b.mp4"); video("Movies/a.mp4", 3725000, 3 * 1024); video("Movies/c.mkv")
        // A non-video file in the folder checks that only videos are listed and that move, delete
        // and make-private leave it behind.
        File(movies, "notes.txt").writeText("not a video")
        other.mkdirs()
        val intent = Intent(app, Internals::class.java).putExtra("path", movies.absolutePath)
        val activity = start(Internals::class.java, intent).get()
        // The videos are loaded in the background, so the test waits until the adapter reports all
        // three.
        waitUntil("videos loaded") { list(activity).adapter?.itemCount == 3 }
        return activity
    }

    private fun list(a: Internals) = a.findViewById<RecyclerView>(R.id.internals_RecyclerView)!!
    /**
     * Rows are found by the grid layout's name view, so these helpers work only while the grid
     * view is shown.
     */
    private fun row(a: Internals, name: String) = rows(list(a)).first { text(it, R.id.name_of_file) == name }
    private fun names(a: Internals) = rows(list(a)).map { text(it, R.id.name_of_file) }
    private fun onDisk(dir: File) = dir.list()!!.sorted()

    private fun popup(a: Internals, name: String, item: String) {
        click(row(a, name).findViewById(R.id.video_more_button)!!)
        tapPopupItem(item)
    }

    private fun menu(a: Internals, id: Int) {
        a.onOptionsItemSelected(a.findViewById<Toolbar>(R.id.internals_toolbar)!!.menu.findItem(id))
        idle()
    }

    /**
     * The long click enters selection with the first name ticked; each further click ticks one
     * more row.
     */
    private fun select(a: Internals, vararg names: String) {
        longClick(row(a, names.first()))
        names.drop(1).forEach { click(row(a, it)) }
    }

    /**
     * Selection mode shows its own toolbar layout, and the tests take that layout's visibility as
     * the sign of selection mode.
     */
    private fun inSelection(a: Internals) = a.findViewById<View>(R.id.toolbar_relative_layout)!!.visibility == View.VISIBLE

    /**
     * Every dialog shown so far must be closed, not only the latest one.
     */
    private fun noDialogShowing() = ShadowDialog.getShownDialogs().none { it.isShowing }

    private fun favourite(name: String) = db.addVideo(DataListInternal(File(movies, name).absolutePath, "00:01:01", name, "2KB", false))

    /**
     * Checks that a custom-view toast was shown whose toast_message view holds this message.
     */
    private fun customToast(message: String) = ShadowToast.showedCustomToast(message, R.id.toast_message)

    @Test
    fun loadsVideosSortedWithDurationAndSizeAndKeepsTheChosenView() {
        val a = open()
        // The loading text carries the video count, and the progress view is hidden once loading
        // has finished.
        assertEquals("Loading 3 videos", text(a.window.decorView, R.id.activity_main_loading))
        assertEquals(View.GONE, a.findViewById<View>(R.id.progress_internal)!!.visibility)
        assertTrue(list(a).layoutManager is GridLayoutManager)
        assertEquals(listOf("a.mp4", "b.mp4", "c.mkv"), names(a))
        // 3725000 ms is shown in the grid as 01:02:05.
        assertEquals("01:02:05", text(row(a, "a.mp4"), R.id.grid_duration))

        menu(a, R.id.internals_toolbar_menu_changeView)
        click(latestDialog().findViewById(R.id.bottom_sheet_listView)!!)
        assertFalse(list(a).layoutManager is GridLayoutManager)
        val first = rows(list(a)).first()
        assertEquals("a.mp4", text(first, R.id.name_of_file_list))
        assertEquals("01:02:05 | 3KB", text(first, R.id.duration_of_file_list))
        click(first)
        // a.mp4 sorts first, so tapping it starts the player at index 0.
        assertEquals(0, shadowOf(a).nextStartedActivity.getIntExtra("index", -1))

        val again = start(Internals::class.java, Intent(app, Internals::class.java).putExtra("path", movies.absolutePath)).get()
        waitUntil("reloaded") { list(again).adapter?.itemCount == 3 }
        // A new instance for the same folder opens in list view, so the choice was stored.
        assertFalse(list(again).layoutManager is GridLayoutManager)
    }

    @Test
    fun tapStoresThePlayListAndOpensThePlayerAtThatVideo() {
        val a = open()
        click(row(a, "b.mp4"))
        val started = shadowOf(a).nextStartedActivity
        assertEquals(VideoPlayer::class.java.name, started.component!!.className)
        // The index is the row's place in the sorted list; b.mp4 is second.
        assertEquals(1, started.getIntExtra("index", -1))
        val stored = prefs.getString("2131755061_play_list", "")!!
        // The whole folder is stored as the play list in sorted order, not only the tapped video.
        assertTrue(stored, listOf("a.mp4", "b.mp4", "c.mkv").map { File(movies, it).absolutePath }.all { stored.contains(it) })
        assertTrue(stored.indexOf("a.mp4") < stored.indexOf("b.mp4"))
    }

    @Test
    fun popupSharesAndShowsDetails() {
        val a = open()
        popup(a, "a.mp4", "Share")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        assertEquals(Intent.ACTION_SEND, send.action)
        // The send intent grants read permission on its URI, so the receiving app may open it.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // A receiving app opens the content:// stream through its ContentResolver.
        assertEquals("content", stream!!.scheme)
        // The shared content URI opens through the app's content resolver and returns the file's
        // exact bytes.
        assertArrayEquals(File(movies, "a.mp4").readBytes(), app.contentResolver.openInputStream(stream)!!.use { it.readBytes() })

        popup(a, "a.mp4", "Details")
        val details = latestDialog()
        assertEquals("a.mp4", text(details.window!!.decorView, R.id.title_textView_file))
        assertEquals(File(movies, "a.mp4").absolutePath, text(details.window!!.decorView, R.id.dialog_file_address))
        assertEquals("3KB", text(details.window!!.decorView, R.id.dialog_file_size))
        assertEquals("01:02:05", text(details.window!!.decorView, R.id.dialog_file_duration))
    }

    @Test
    fun popupCopiesAndMovesToAPickedFolderAndHarmsNothingOnItsOwnFolderOrNoPick() {
        val a = open()
        popup(a, "a.mp4", "Copy")
        pickFolder(other)
        // Copy adds one file to Other and leaves the source at its 3 KB.
        waitUntil("copied") { ShadowToast.getTextOfLatestToast() == "File copied" }
        assertEquals(listOf("a.mp4"), onDisk(other))
        assertEquals(3 * 1024L, File(movies, "a.mp4").length())

        popup(a, "b.mp4", "Move")
        pickFolder(other)
        // Move removes both the row and the source file, while notes.txt stays in Movies.
        waitUntil("moved") { names(a) == listOf("a.mp4", "c.mkv") }
        assertEquals(listOf("a.mp4", "b.mp4"), onDisk(other))
        assertEquals(listOf("a.mp4", "c.mkv", "notes.txt"), onDisk(movies))
        assertTrue(noDialogShowing())

        // A copy that fails (a folder of that name in the way) leaves the video and closes the dialog.
        File(other, "c.mkv/x").mkdirs()
        popup(a, "c.mkv", "Move")
        pickFolder(other)
        waitUntil("move refused") { ShadowToast.getTextOfLatestToast() == "Error moving files" }
        assertTrue(noDialogShowing())
        assertEquals(listOf("a.mp4", "c.mkv", "notes.txt"), onDisk(movies))

        // The folder the video is already in, then the picker's select with no folder ticked.
        for (item in listOf("Copy", "Move")) {
            popup(a, "c.mkv", item)
            // Picking Movies, the folder the video is already in, is expected to change nothing.
            pickFolder(movies)
            popup(a, "c.mkv", item)
            // Select with nothing ticked closes the picker without copying or moving.
            click(latestDialog().findViewById(com.github.angads25.filepicker.R.id.select)!!)
        }
        // These tries give no result to wait on, so a short sleep and an idle let any background
        // work finish before c.mkv's 2048 bytes and row are checked.
        Thread.sleep(200); idle()
        assertEquals(2048L, File(movies, "c.mkv").length())
        assertEquals(listOf("a.mp4", "c.mkv"), names(a))
        assertTrue(noDialogShowing())
    }

    @Test
    fun makePrivateIsRefusedUntilAPatternIsSetThenMovesTheVideo() {
        val a = open()
        // Private videos go under the app's files folder, in .nonmedia/Private videos.
        val private = File(files, ".nonmedia/Private videos")
        popup(a, "a.mp4", "Make private")
        // With no pattern set, both the popup path and the selection path refuse with a custom
        // toast and move nothing.
        assertTrue(customToast(a.getString(R.string.set_s_p_first)))
        // reset clears the recorded toasts, so the next check sees only the toast from the
        // selection path.
        ShadowToast.reset()
        select(a, "b.mp4")
        menu(a, R.id.internals_contextual_make_private)
        assertTrue(customToast(a.getString(R.string.set_s_p_first)))
        assertEquals(listOf("a.mp4", "b.mp4", "c.mkv", "notes.txt"), onDisk(movies))
        assertFalse(File(files, ".nonmedia/Private videos").exists())

        // Storing the pattern flag in preferences is enough for make-private to go ahead; the back
        // press first leaves the selection.
        prefs.edit().putBoolean("2131755061_pattern_set", true).commit()
        a.onBackPressed(); idle()
        favourite("a.mp4")
        popup(a, "a.mp4", "Make private")
        waitUntil("private") { names(a) == listOf("b.mp4", "c.mkv") }
        assertEquals(listOf("a.mp4"), onDisk(private))
        // Making a favourite private also drops it from the favourites database, and this happens
        // in the background.
        waitUntil("favourite gone") { db.getVideos().isEmpty() }

        select(a, "b.mp4", "c.mkv")
        menu(a, R.id.internals_contextual_make_private)
        waitUntil("all private") { names(a).isEmpty() }
        assertEquals(listOf("a.mp4", "b.mp4", "c.mkv"), onDisk(private))
        assertEquals(listOf("notes.txt"), onDisk(movies))
        assertTrue(noDialogShowing())
    }

    @Test
    fun deleteMovesToTheRecycleBinAndDropsTheFavouriteOrDeletesForGoodWhenTheSettingIsOff() {
        val a = open()
        // While the recycle-bin setting is on, delete moves videos into Recently deleted under the
        // app's files folder and drops their favourites.
        val bin = File(files, "Recently deleted")
        favourite("a.mp4"); favourite("b.mp4")
        popup(a, "a.mp4", "Delete")
        waitUntil("deleted") { names(a) == listOf("b.mp4", "c.mkv") }
        assertEquals(listOf("a.mp4"), onDisk(bin))
        waitUntil("favourite a gone") { db.getVideos().map { it.nameOfFile } == listOf("b.mp4") }

        select(a, "b.mp4")
        menu(a, R.id.internals_contextual_delete)
        waitUntil("selected deleted") { names(a) == listOf("c.mkv") }
        assertEquals(listOf("a.mp4", "b.mp4"), onDisk(bin))
        waitUntil("favourite b gone") { db.getVideos().isEmpty() }

        // With the recycle-bin setting off, delete asks first and then removes the file for good,
        // and the bin keeps only a and b.
        app.getSharedPreferences(SettingsHelper.SETTINGS, Context.MODE_PRIVATE).edit().putBoolean(SettingsHelper.MOVE_TO_RB, false).commit()
        select(a, "c.mkv")
        menu(a, R.id.internals_contextual_delete)
        clickButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil("deleted for good") { names(a).isEmpty() }
        assertEquals(listOf("notes.txt"), onDisk(movies))
        assertEquals(listOf("a.mp4", "b.mp4"), onDisk(bin))
        assertTrue(noDialogShowing())
    }

    @Test
    fun selectionCountsTogglesAndAddsFavouritesWithoutDuplicates() {
        val a = open()
        val counter = a.findViewById<android.widget.TextView>(R.id.toolbar_textView)!!
        select(a, "a.mp4", "b.mp4")
        assertTrue(inSelection(a))
        assertEquals("2 item selected", counter.text.toString())
        click(row(a, "b.mp4"))
        // Clicking a row that is already ticked in selection mode unticks it.
        assertEquals("1 item selected", counter.text.toString())
        menu(a, R.id.internals_contextual_add_to_favourite)
        assertEquals(a.getString(R.string.vids_add_t_fav), ShadowToast.getTextOfLatestToast())

        // a is already a favourite: only c is added, and the toast says some were already there.
        select(a, "a.mp4", "c.mkv")
        // a is already a favourite from the earlier add, so only c is stored, the toast changes to
        // the some-already message, and the action ends selection.
        menu(a, R.id.internals_contextual_add_to_favourite)
        assertEquals(listOf("a.mp4", "c.mkv"), db.getVideos().mapNotNull { it.nameOfFile }.sorted())
        assertEquals(a.getString(R.string.some_already_in_favourite), ShadowToast.getTextOfLatestToast())
        assertFalse(inSelection(a))
    }

    @Test
    fun selectionPlaysCopiesMovesAndBackLeavesSelectionThenReopensHome() {
        val a = open()
        select(a, "b.mp4", "c.mkv")
        menu(a, R.id.internals_contextual_play_selected)
        val player = shadowOf(a).nextStartedActivity
        assertEquals(VideoPlayer::class.java.name, player.component!!.className)
        // The play list holds only the selected videos, in sorted order, and the player starts at
        // index 0.
        assertEquals(0, player.getIntExtra("index", -1))
        val stored = prefs.getString("2131755061_play_list", "")!!
        assertFalse(stored.contains("a.mp4"))
        assertTrue(stored.indexOf("b.mp4") in 0 until stored.indexOf("c.mkv"))

        // In selection mode, back only leaves the selection and the screen stays open.
        a.onBackPressed(); idle()
        assertFalse(inSelection(a))
        assertFalse(a.isFinishing)

        // Copy and move to the folder they are in, or with no folder ticked, change nothing.
        for (id in listOf(R.id.internals_contextual_copy_files, R.id.internals_contextual_move_files)) {
            // Picking the folder the videos are in ends the selection. The second round uses
            // select with nothing ticked, and back then leaves the selection.
            select(a, "a.mp4", "b.mp4"); menu(a, id); pickFolder(movies)
            waitUntil("selection left") { !inSelection(a) }
            select(a, "a.mp4", "b.mp4"); menu(a, id)
            click(latestDialog().findViewById(com.github.angads25.filepicker.R.id.select)!!)
            a.onBackPressed(); idle()
        }
        assertEquals(listOf("a.mp4", "b.mp4", "c.mkv", "notes.txt"), onDisk(movies))
        // The unchanged lengths show that nothing was overwritten or truncated.
        assertEquals(listOf(3 * 1024L, 2048L), listOf("a.mp4", "b.mp4").map { File(movies, it).length() })
        assertEquals(listOf("a.mp4", "b.mp4", "c.mkv"), names(a))
        assertTrue(noDialogShowing())

        select(a, "a.mp4", "b.mp4"); menu(a, R.id.internals_contextual_copy_files); pickFolder(other)
        waitUntil("copied") { !inSelection(a) }
        select(a, "b.mp4", "c.mkv"); menu(a, R.id.internals_contextual_move_files); pickFolder(other)
        // b is already in Other from the copy, and the move still completes, so a same-named file
        // in the target does not stop a move.
        waitUntil("moved") { names(a) == listOf("a.mp4") }
        assertEquals(listOf("a.mp4", "b.mp4", "c.mkv"), onDisk(other))
        assertEquals(listOf("a.mp4", "notes.txt"), onDisk(movies))
        assertTrue(noDialogShowing())

        a.onBackPressed(); idle()
        // Outside selection mode, back starts the home screen and finishes this one.
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }
}
