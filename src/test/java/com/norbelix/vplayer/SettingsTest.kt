/*
 * Robolectric tests that each control on SettingsActivity changes behaviour on other screens: the
 * delete switch decides between the bin and deleting for good, the pattern switch sets the lock
 * views' secure mode, the auto-play choice sets where the player starts, and the gesture set
 * decides what a horizontal drag does. Each test flips a control on one settings screen, opens a
 * fresh settings screen to check that the choice persisted, then starts the affected activity to
 * see its effect. Player tests first store a play list in shared preferences and start VideoPlayer
 * with an index extra.
 */
package com.norbelix.vplayer

import android.content.Context
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.gson.Gson
import com.itsxtt.patternlock.PatternLockView
import com.norbelix.vplayer.model.DataListPlay
import com.norbelix.vplayer.ui.Internals
import com.norbelix.vplayer.ui.MainActivity
import com.norbelix.vplayer.ui.PatternLockActivity
import com.norbelix.vplayer.ui.RecentlyDeleted
import com.norbelix.vplayer.ui.settings.ui.SettingsActivity
import com.norbelix.vplayer.ui.videoPlayer.VideoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class SettingsTest : AppTest() {
    private fun settings() = start(SettingsActivity::class.java).get()
    private fun SettingsActivity.switch(id: Int) = findViewById<SwitchMaterial>(id)
    private fun SettingsActivity.shown(id: Int) = text(window.decorView, id)

    /** Taps the selector [id] and picks [label] in its list dialog. */
    private fun SettingsActivity.choose(id: Int, label: String) {
        click(findViewById(id))
        val list = (latestDialog() as AlertDialog).listView
        // Finds the position whose adapter item text equals label; first throws if no entry
        // matches, which fails the test.
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }, 0)
        idle()
    }

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Writes the videos as Gson JSON of DataListPlay path and name pairs and clears
     * mainActivityFirstTime; commit writes synchronously, so activities started next see it.
     */
    private fun storePlayList(vararg videos: File) = prefs("2131755061_universal_prefs").edit()
        .putString("2131755061_play_list", Gson().toJson(videos.map { DataListPlay(it.absolutePath, it.name) }))
        .putBoolean("mainActivityFirstTime", false).commit()

    private fun player(index: Int = 0) =
        start(VideoPlayer::class.java, Intent(app, VideoPlayer::class.java).putExtra("index", index)).get()

    /**
     * The !! fails the test if the view has no player attached.
     */
    private fun VideoPlayer.exo(): Player = findViewById<PlayerView>(R.id.player_view).player!!

    /** Opens the folder of a new video [path], selects the video and taps delete; returns the video. */
    private fun deleteInFolder(path: String): File {
        val file = video(path)
        // The folder holds only this new video, so the test waits for exactly one row before
        // selecting it.
        val folder = start(Internals::class.java, Intent(app, Internals::class.java).putExtra("path", file.parent)).get()
        val list = folder.findViewById<RecyclerView>(R.id.internals_RecyclerView)
        waitUntil("folder list") { list.adapter?.itemCount == 1 }
        longClick(rows(list)[0])
        // Only taps delete; the caller clicks the confirm button only in the case that shows one.
        folder.findViewById<Toolbar>(R.id.internals_toolbar).menu.performIdentifierAction(R.id.internals_contextual_delete, 0)
        idle()
        return file
    }

    private fun binMessage() = start(RecentlyDeleted::class.java).get().findViewById<TextView>(R.id.option_message_recycle_bin)

    private fun secure(view: PatternLockView) =
        PatternLockView::class.java.getDeclaredField("secureMode").apply { isAccessible = true }.getBoolean(view)

    private fun patternScreenSecure() = secure(start(PatternLockActivity::class.java,
        Intent(app, PatternLockActivity::class.java).putExtra("2131755061_operation_pattern", 1)).get().findViewById(R.id.patternLockView))

    private fun resumeDialogSecure(): Boolean {
        // Tapping the resume button opens a dialog with a pattern view, the second place the
        // switch must reach.
        click(start(MainActivity::class.java).get().findViewById(R.id.resume_fab))
        return secure(latestDialog().findViewById(R.id.dialog_pattern_lock_view))
    }

    @Test
    fun recycleBinSwitchChoosesBinOrDeleteForGood() {
        val screen = settings()
        assertTrue(screen.switch(R.id.delete_setting_switch).isChecked)
        assertEquals("Deleted items will be moved to the recycle bin", screen.shown(R.id.delete_setting_description))
        val bin = File(files, "Recently deleted")

        click(screen.switch(R.id.delete_setting_switch))
        assertEquals("Deleted items will be removed for good", screen.shown(R.id.delete_setting_description))
        assertFalse(settings().switch(R.id.delete_setting_switch).isChecked)
        // With the switch off, delete asks for confirmation, and the video then vanishes without
        // landing in the bin.
        val gone = deleteInFolder("Movies/a.mp4")
        clickButton(BUTTON_POSITIVE)
        waitUntil("deleted for good") { !gone.exists() }
        assertFalse(File(bin, "a.mp4").exists())
        // With the switch off, the bin screen shows a message in the error colour instead of the
        // usual empty text.
        val off = binMessage()
        assertEquals(View.VISIBLE, off.visibility)
        assertEquals(app.getColor(R.color.color_error_toast), off.currentTextColor)
        assertNotEquals("Deleted items will be shown here", off.text.toString())

        click(screen.switch(R.id.delete_setting_switch))
        assertEquals("Deleted items will be shown here", binMessage().text.toString())
        // With the switch back on, no button is clicked: the video leaves Movies and appears in
        // the bin.
        val moved = deleteInFolder("Movies/b.mp4")
        waitUntil("moved to the bin") { !moved.exists() && File(bin, "b.mp4").exists() }
    }

    @Test
    fun patternVisibilitySwitchSetsSecureMode() {
        storePlayList(video("Android/data/com.norbelix.vplayer/files/.nonmedia/Private videos/p.mp4"))
        val screen = settings()
        assertTrue(screen.switch(R.id.pattern_visibility_switch).isChecked)
        assertEquals("Pattern is shown while drawing", screen.shown(R.id.pattern_visibility_description))
        // Both lock views start non-secure and must both become secure after the switch.
        assertFalse(patternScreenSecure() || resumeDialogSecure())

        click(screen.switch(R.id.pattern_visibility_switch))
        assertEquals("Pattern is hidden while drawing", screen.shown(R.id.pattern_visibility_description))
        assertFalse(settings().switch(R.id.pattern_visibility_switch).isChecked)
        assertTrue(patternScreenSecure() && resumeDialogSecure())
    }

    @Test
    fun autoPlayChoiceSetsPlayerStart() {
        val clip = video("Movies/a.mp4", 120000)
        storePlayList(clip)
        // Stores a saved position of 30000 ms for the 120000 ms clip, keyed by its absolute path,
        // so resuming can be told apart from starting at 0.
        prefs("vplayer_devuser_video_duration").edit().putLong(clip.absolutePath, 30000).commit()
        val screen = settings()
        assertEquals("Always ask", screen.shown(R.id.auto_play_setting_selector))
        player()
        // With Always ask, the player shows a dialog whose positive button reads Resume.
        assertEquals("Resume", (latestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).text.toString())

        screen.choose(R.id.auto_play_setting_selector, "Play from start")
        assertEquals("Play from start", settings().shown(R.id.auto_play_setting_selector))
        assertEquals(0L, player().exo().currentPosition)

        screen.choose(R.id.auto_play_setting_selector, "Resume")
        assertEquals("Resume", settings().shown(R.id.auto_play_setting_selector))
        // Resume starts the player at the stored 30000 ms.
        assertEquals(30000L, player().exo().currentPosition)
    }

    @Test
    fun gestureSetDecidesHorizontalDrag() {
        storePlayList(video("Movies/a.mp4", 120000), video("Movies/b.mp4", 120000))
        val screen = settings()
        // Play from start skips the resume dialog and puts each player at 0, so any later position
        // must come from the drag.
        screen.choose(R.id.auto_play_setting_selector, "Play from start")
        assertEquals("Set 1 (swipe seeks 5 s)", screen.shown(R.id.text_gesture_set_selector))

        fun dragRight(): Player {
            val activity = player(1)
            val view = activity.findViewById<View>(R.id.player_view)
            val t = SystemClock.uptimeMillis()
            // Each step moves 60 px right and 10 ms later, so x goes 200, 260 up to 500: a 300 px
            // drag in 50 ms at constant y 500.
            fun send(action: Int, step: Int) = view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10L, action, 200f + step * 60, 500f, 0))
            send(MotionEvent.ACTION_DOWN, 0)
            for (step in 1..5) send(MotionEvent.ACTION_MOVE, step)
            send(MotionEvent.ACTION_UP, 5)
            idle()
            return activity.exo()
        }

        val seeking = dragRight()
        assertEquals(1, seeking.currentWindowIndex)
        // Set 1 keeps video index 1 and seeks forward at least 5000 ms from 0.
        assertTrue(seeking.currentPosition >= 5000)

        screen.choose(R.id.text_gesture_set_selector, "Set 2 (swipe changes video)")
        assertEquals("Set 2 (swipe changes video)", settings().shown(R.id.text_gesture_set_selector))
        val swiping = dragRight()
        // Set 2 changes video: a rightward drag from index 1 lands on index 0, at position 0.
        assertEquals(0, swiping.currentWindowIndex)
        assertEquals(0L, swiping.currentPosition)
    }
}
