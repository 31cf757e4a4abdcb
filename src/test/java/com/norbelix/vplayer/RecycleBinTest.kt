/*
 * Robolectric tests of the recently-deleted screen. Each test seeds the bin folder under the app's
 * files with fake videos, opens RecentlyDeleted, and checks both the rows it lists and the files
 * left on disk. Private extension helpers read the rows, names and selection counter, and drive
 * the toolbar menu and each row's popup, so the tests read as user steps. Every restore picks the
 * Movies folder, which bin creates, so the folder picker has a target. Tests that end on an open
 * screen check that back starts MainActivity and finishes the bin screen.
 */
package com.norbelix.vplayer

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.norbelix.vplayer.ui.MainActivity
import com.norbelix.vplayer.ui.RecentlyDeleted
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class RecycleBinTest : AppTest() {
    /**
     * A getter re-reads files on each use instead of capturing it when the test object is built.
     */
    private val binDir get() = File(files, "Recently deleted")
    private val movies get() = File(storage, "Movies")

    /** Puts [names] in the bin, and makes the Movies folder a restore can pick. */
    private fun bin(vararg names: String) {
        // Each video gets 61000 and 4096, which the screen shows as 00:01:01 (61 s is 1 min 1 s)
        // and 4KB (4096 bytes), and which the restored file keeps as its length.
        names.forEach { video("Android/data/com.norbelix.vplayer/files/Recently deleted/$it", 61000, 4096) }
        movies.mkdirs()
    }
    private fun binScreen() = start(RecentlyDeleted::class.java).get()
    private fun RecentlyDeleted.rows() = rows(findViewById<RecyclerView>(R.id.recentlyDeleted_recyclerView))
    private fun RecentlyDeleted.names() = rows().map { text(it, R.id.name_of_file) }
    private fun RecentlyDeleted.menu(id: Int) { findViewById<Toolbar>(R.id.recentlyDeletedToolbar).menu.performIdentifierAction(id, 0); idle() }
    private fun RecentlyDeleted.popup(row: Int, item: String) { click(rows()[row].findViewById(R.id.video_more_button)); tapPopupItem(item) }
    /**
     * Pairs the counter bar's visibility with its text, so one assert checks that selection shows
     * the count and that leaving selection hides the bar.
     */
    private fun RecentlyDeleted.counter() = findViewById<View>(R.id.toolbar_relative_layout).visibility to text(window.decorView, R.id.toolbar_textView)
    /**
     * Sorted because File.list gives no order; the !! fails the test outright if the folder is
     * missing.
     */
    private fun onDisk(dir: File) = dir.list()!!.sorted()
    private fun assertBackOpensHome(screen: RecentlyDeleted) {
        screen.onBackPressed()
        // Back must start MainActivity, not merely close, so the next started component is checked
        // as well as finishing.
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun listsFilesInGridOrKeptListWithMessageWhenEmpty() {
        // Opened before bin is called, so the folder is empty and only the message shows.
        val empty = binScreen()
        assertEquals("Deleted items will be shown here", text(empty.window.decorView, R.id.option_message_recycle_bin))

        // Created as b then a, yet the screen lists a first.
        bin("b.mp4", "a.mp4")
        val screen = binScreen()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.option_message_recycle_bin).visibility)
        assertEquals(listOf("a.mp4", "b.mp4"), screen.names())
        assertEquals("00:01:01", text(screen.rows()[0], R.id.grid_duration))

        screen.menu(R.id.internals_toolbar_menu_changeView_recently_deleted)
        // The change-view menu opens a bottom sheet; tapping its list entry switches the open
        // screen, and the loop also opens a fresh screen to show the choice is kept.
        click(latestDialog().findViewById(R.id.bottom_sheet_listView))
        for (list in listOf(screen, binScreen())) {
            assertEquals(listOf("a.mp4", "b.mp4"), list.rows().map { text(it, R.id.name_of_file_list) })
            // List rows join duration and size: 61000 ms gives 00:01:01 and 4096 bytes gives 4KB.
            assertEquals("00:01:01 | 4KB", text(list.rows()[1], R.id.duration_of_file_list))
        }
    }

    @Test
    fun popupRestoresShowsDetailsAndDeletesOne() {
        bin("a.mp4", "b.mp4", "c.mp4")
        // A folder named b.mp4 in Movies blocks the restore of b.mp4, giving the failure case
        // below.
        File(movies, "b.mp4").mkdirs()
        val screen = binScreen()

        // a file of that name (here a folder) in the picked folder: the move fails, the file stays
        screen.popup(1, "Move to")
        pickFolder(movies)
        assertEquals("Failed", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("a.mp4", "b.mp4", "c.mp4"), onDisk(binDir))
        assertEquals(3, screen.rows().size)

        screen.popup(0, "Move to")
        pickFolder(movies)
        assertEquals(listOf("b.mp4", "c.mp4"), onDisk(binDir))
        assertEquals(4096L, File(movies, "a.mp4").length())
        assertEquals(listOf("b.mp4", "c.mp4"), screen.names())

        screen.popup(1, "Show details")
        val details = latestDialog()
        // The details dialog shows the name, size and duration, and a location of Recycle bin
        // instead of a path.
        assertEquals(listOf("c.mp4", "4KB", "00:01:01", "Recycle bin"), listOf(R.id.title_textView_file, R.id.dialog_file_size, R.id.dialog_file_duration, R.id.dialog_file_address).map { text(details.window!!.decorView, it) })

        screen.popup(1, "Delete from recycle bin")
        // Deleting from the bin needs the confirm dialog's positive button; afterwards both the
        // folder and the list hold only b.mp4.
        clickButton(BUTTON_POSITIVE)
        assertEquals(listOf("b.mp4"), onDisk(binDir))
        assertEquals(listOf("b.mp4"), screen.names())
        assertBackOpensHome(screen)
    }

    @Test
    fun selectedFilesAreRestoredOrDeleted() {
        bin("a.mp4", "b.mp4", "c.mp4", "d.mp4")
        val screen = binScreen()
        // A long click starts selection and a plain click then adds a row, so two rows are
        // selected.
        longClick(screen.rows()[0])
        click(screen.rows()[1])
        assertEquals(View.VISIBLE to "2 item selected", screen.counter())
        screen.menu(R.id.recently_deleted_contextual_restore)
        pickFolder(movies)
        // The restore of a selection finishes later, so the test polls the list before it checks
        // disk.
        waitUntil("restore") { screen.names() == listOf("c.mp4", "d.mp4") }
        assertEquals(listOf("a.mp4", "b.mp4"), onDisk(movies))
        assertEquals(listOf("c.mp4", "d.mp4"), onDisk(binDir))
        assertEquals(View.GONE, screen.counter().first)

        // back leaves the selection, not the screen
        longClick(screen.rows()[0])
        screen.onBackPressed()
        assertFalse(screen.isFinishing || screen.isInActionMode)

        longClick(screen.rows()[1])
        assertEquals(View.VISIBLE to "1 item selected", screen.counter())
        screen.menu(R.id.recently_deleted_contextual_delete)
        clickButton(BUTTON_POSITIVE)
        waitUntil("delete") { screen.names() == listOf("c.mp4") }
        assertEquals(listOf("c.mp4"), onDisk(binDir))
        assertBackOpensHome(screen)
    }

    @Test
    fun emptyRecycleBinDeletesEveryFile() {
        val none = binScreen()
        // With no files, the clear action only shows a toast, so no confirm button is clicked.
        none.menu(R.id.internals_toolbar_menu_clearRecycleBin_recently_deleted)
        assertEquals("No files to delete", ShadowToast.getTextOfLatestToast())

        bin("a.mp4", "b.mp4", "c.mp4")
        val screen = binScreen()
        screen.menu(R.id.internals_toolbar_menu_clearRecycleBin_recently_deleted)
        clickButton(BUTTON_POSITIVE)
        // Emptying the bin finishes later, so the test waits for the rows to go before it checks
        // the folder and the toast.
        waitUntil("empty") { screen.rows().isEmpty() }
        assertEquals(emptyList<String>(), onDisk(binDir))
        assertEquals("Files deleted successfully", ShadowToast.getTextOfLatestToast())
        assertBackOpensHome(screen)
    }
}
