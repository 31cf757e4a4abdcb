/*
 * Exercises the favourites screen on rows added straight to the favourites database. fav writes a
 * small video under Movies and records it with a fixed duration and size text, so each test starts
 * the screen with known rows. Row names are read from whichever layout is in use, because the
 * screen's view flag picks the list or grid ids. The toolbar menu is driven through
 * onOptionsItemSelected and the row popup through its more button. The tests cover the view
 * choice, playing, details, removal, selection mode and the database handler's add, read and
 * delete.
 */
package com.norbelix.vplayer

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.norbelix.vplayer.helper.DataListFavouriteListAdapter
import com.norbelix.vplayer.helper.DatabaseHandler
import com.norbelix.vplayer.model.DataListInternal
import com.norbelix.vplayer.model.DataListPlay
import com.norbelix.vplayer.ui.FavouriteVideos
import com.norbelix.vplayer.ui.videoPlayer.VideoPlayer
import org.junit.Assert.*
import org.junit.Test

class FavouritesTest : AppTest() {
    private val db get() = DatabaseHandler(app)
    private fun fav(name: String) = video("Movies/$name").also { db.addVideo(DataListInternal(it.path, "00:01:01", name, "2KB", false)) }
    private fun screen() = start(FavouriteVideos::class.java).get()
    private fun list(a: FavouriteVideos) = a.findViewById<RecyclerView>(R.id.favourites_recyclerView)
    /**
     * When the view flag is true the screen uses the list layout, whose name view has a different
     * id from the grid's.
     */
    private fun names(a: FavouriteVideos) = rows(list(a)).map { text(it, if (a.view) R.id.name_of_file_list else R.id.name_of_file) }
    private fun menu(a: FavouriteVideos, id: Int) { a.onOptionsItemSelected(a.findViewById<Toolbar>(R.id.favourites_toolbar).menu.findItem(id)); idle() }
    private fun popup(a: FavouriteVideos, item: String) { click(rows(list(a))[0].findViewById(R.id.video_more_button)); tapPopupItem(item) }

    @Test
    fun rowsSortedByNameInGridOrListKept() {
        // With no favourites the empty-screen message is shown; it is hidden once rows exist.
        assertEquals(View.VISIBLE, screen().findViewById<View>(R.id.option_message_fav).visibility)
        fav("b.mp4"); fav("a.mp4")
        val a = screen()
        assertEquals(View.GONE, a.findViewById<View>(R.id.option_message_fav).visibility)
        assertEquals(listOf("a.mp4", "b.mp4"), names(a))
        assertEquals("00:01:01", text(rows(list(a))[0], R.id.grid_duration))
        menu(a, R.id.internals_toolbar_menu_changeView_favourites)
        // The view choice is a bottom sheet; picking its list entry swaps in the list adapter, and
        // the fresh screen below shows that the choice is kept.
        click(latestDialog().findViewById(R.id.bottom_sheet_listView))
        assertTrue(list(a).adapter is DataListFavouriteListAdapter)
        val again = screen()
        assertEquals(listOf("a.mp4", "b.mp4"), names(again))
        // The list row joins duration and size as "00:01:01 | 2KB", while the grid row shows only
        // the duration.
        assertEquals("00:01:01 | 2KB", text(rows(list(again))[1], R.id.duration_of_file_list))
    }

    @Test
    fun tapPlaysAllFavouritesFromThatOne() {
        val paths = listOf(fav("a.mp4").path, fav("b.mp4").path)
        val a = screen()
        click(rows(list(a))[1])
        val player = started(a)
        assertEquals(VideoPlayer::class.java.name, player.component!!.className)
        // Tapping the second row passes index 1 and stores every favourite, in screen order, as a
        // JSON play list in shared preferences, which the test decodes with Gson.
        assertEquals(1, player.getIntExtra("index", -1))
        val json = app.getSharedPreferences("2131755061_universal_prefs", 0).getString("2131755061_play_list", null)
        assertEquals(paths, Gson().fromJson(json, Array<DataListPlay>::class.java).map { it.path })
    }

    @Test
    fun detailsThenUnfavouriteFromPopupAndBySelection() {
        fav("a.mp4"); fav("b.mp4")
        val a = screen()
        popup(a, "Details")
        val d = latestDialog().window!!.decorView
        assertEquals(listOf("a.mp4", "2KB", "00:01:01"), listOf(R.id.title_textView_file, R.id.dialog_file_size, R.id.dialog_file_duration).map { text(d, it) })
        click(d.findViewById(R.id.dismiss_dialog_button_file))

        popup(a, "Remove from favourites")
        assertEquals(listOf("b.mp4"), names(a))
        assertEquals(listOf("b.mp4"), db.getVideos().map { it.nameOfFile })

        // A long click starts selection with that row ticked; the contextual unfavourite then
        // removes the selected rows from both the screen and the database, and selection mode
        // ends.
        longClick(rows(list(a))[0])
        assertEquals("1 item selected", text(a.window.decorView, R.id.toolbar_textView))
        menu(a, R.id.favourite_videos_contextual_unfavourite)
        waitUntil("selection removed") { !a.isInActionMode }
        assertEquals(0, rows(list(a)).size)
        assertTrue(db.getVideos().isEmpty())
    }

    @Test
    fun selectionCountsTapsAndBackLeavesIt() {
        fav("a.mp4"); fav("b.mp4"); fav("c.mp4")
        val a = screen()
        longClick(rows(list(a))[0])
        click(rows(list(a))[2])
        assertEquals("2 item selected", text(a.window.decorView, R.id.toolbar_textView))
        assertEquals(View.VISIBLE, rows(list(a))[2].findViewById<View>(R.id.checkbox_file_grid).visibility)
        // The first back press leaves selection and clears every checked flag without finishing
        // the screen; only the second back press finishes it.
        a.onBackPressed(); idle()
        assertFalse(a.isInActionMode || a.isFinishing || a.listFavourites!!.any { it.checked })
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun databaseHandlerAddsReadsAndDeletesById() {
        val path = fav("a.mp4").path; fav("b.mp4")
        val rows = db.getVideos()
        assertEquals(listOf(path, "00:01:01", "a.mp4", "2KB", false), rows[0].let { listOf(it.path, it.duration, it.nameOfFile, it.fileSize, it.checked) })
        db.deleteVideo(rows[0].id)
        assertEquals(listOf(rows[1]), db.getVideos())
        // Deleting an id that is already gone leaves the remaining row in place.
        db.deleteVideo(rows[0].id)
        assertEquals(1, db.getVideos().size)
    }
}
