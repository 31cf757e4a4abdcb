/*
 * Drives the VideoPlayer activity under Robolectric on a stored two-clip playlist and checks
 * playback, saved state, control buttons and touch gestures. The store helper commits the playlist
 * and settings to shared preferences. Then open starts the activity with an optional index and,
 * when auto-play is nonzero, waits until the player is ready. The @After method tears down
 * whichever controller was started last. Touch helpers build MotionEvents from one down time,
 * dispatch them to the PlayerView and advance the main looper so gesture timers fire. Assertions
 * read the player, the message and panel TextViews, button drawables and the same preference files
 * the activity writes.
 */
package com.norbelix.vplayer

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import com.norbelix.vplayer.model.DataListPlay
import com.norbelix.vplayer.ui.settings.helper.SettingsHelper
import com.norbelix.vplayer.ui.videoPlayer.VideoPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The player on a stored list of two real 12 s clips (src/test/resources/clip.mp4), driven through its buttons and touch. */
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // a 1080 x 1920 px phone
class PlayerTest : AppTest() {
    /**
     * Replaced by every start, so the getters below always reach the activity, view and player of
     * the most recent launch.
     */
    private lateinit var c: ActivityController<VideoPlayer>
    private val a get() = c.get()
    private val pv get() = a.findViewById<PlayerView>(R.id.player_view)
    /**
     * Throws if the PlayerView has no player attached yet; tests only read it after open or a
     * ready wait.
     */
    private val p get() = pv.player!!
    private val settings get() = app.getSharedPreferences(SettingsHelper.SETTINGS, Context.MODE_PRIVATE)
    /**
     * Holds the stored playlist and the current index that the activity writes back.
     */
    private val universal get() = app.getSharedPreferences("2131755061_universal_prefs", Context.MODE_PRIVATE)
    /**
     * Saved playback positions in milliseconds, keyed by each clip's absolute path.
     */
    private val positions get() = app.getSharedPreferences("vplayer_devuser_video_duration", Context.MODE_PRIVATE)
    private val audio get() = app.getSystemService(AudioManager::class.java)

    /**
     * Copies the same 12 s resource clip to Movies/a.mp4 and Movies/b.mp4, creating Movies first;
     * calling it again rewrites the same two paths.
     */
    private fun clips() = listOf("a.mp4", "b.mp4").map { name ->
        File(storage, "Movies/$name").also { it.parentFile!!.mkdirs(); it.writeBytes(javaClass.getResourceAsStream("/clip.mp4")!!.readBytes()) }
    }

    /**
     * Commits synchronously so the values are on disk before the activity is created; autoPlay 0
     * makes the player ask with a dialog, and the tests show 2 meaning resume.
     */
    private fun store(files: List<File>, autoPlay: Int = 1, gestures: Int = 1) {
        universal.edit().putString("2131755061_play_list", Gson().toJson(ArrayList(files.map { DataListPlay(it.absolutePath, it.name) }))).commit()
        settings.edit().putInt(SettingsHelper.AUTO_PLAY_STATUS, autoPlay).putInt(SettingsHelper.GESTURE_SET, gestures).commit()
    }

    /**
     * A null index leaves the extra out entirely, which is how the resume path opens the player.
     */
    private fun open(index: Int? = 0) {
        c = start(VideoPlayer::class.java, Intent(app, VideoPlayer::class.java).apply { if (index != null) putExtra("index", index) })
        // With auto-play 0 the dialog holds playback, so waiting for ready here would never end;
        // that test waits itself after choosing.
        if (settings.getInt(SettingsHelper.AUTO_PLAY_STATUS, 0) != 0) waitUntil("ready") { p.playbackState == Player.STATE_READY }
    }

    /**
     * The guard lets a test that failed before any start still finish cleanly.
     */
    @After
    fun close() { if (::c.isInitialized) c.pause().stop().destroy() }

    private fun msg() = a.findViewById<TextView>(R.id.message).text.toString()
    private fun panel() = a.findViewById<TextView>(R.id.pannel_text).text.toString()
    private fun name() = a.findViewById<TextView>(R.id.tv_name_player).text.toString()
    private fun button(id: Int) = a.findViewById<ImageButton>(id)
    /**
     * Gives the resource id the drawable was inflated from, so icons compare directly with
     * R.drawable ids.
     */
    private fun icon(id: Int) = shadowOf(button(id).drawable).createdFromResId
    /**
     * Returns the on-screen message after the click so each press can be paired with the text it
     * shows.
     */
    private fun press(id: Int): String { click(button(id)); return msg() }
    /**
     * Moves the Robolectric main-looper clock forward, running every task posted for that span.
     */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** One finger on the player view: down at the first point, through the others [stepMs] apart, up at the last. */
    private fun touch(vararg points: Pair<Float, Float>, stepMs: Long = 50, holdMs: Long = 0) {
        // Event times are derived from this one down time: with three points and stepMs 50 the
        // moves land at +50 and +100 ms, and the up reuses the last point's time.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, i: Int) = pv.dispatchTouchEvent(MotionEvent.obtain(down, down + holdMs + i * stepMs, action, points[i].first, points[i].second, 0))
        send(MotionEvent.ACTION_DOWN, 0)
        // Advancing the looper between down and the first move lets a pending long-press callback
        // fire before the finger moves or lifts.
        if (holdMs > 0) pass(holdMs)
        for (i in 1 until points.size) send(MotionEvent.ACTION_MOVE, i)
        // The up reuses the last point's index, so a single-point touch is a down and an up at the
        // same place.
        send(MotionEvent.ACTION_UP, points.size - 1)
        idle()
    }
    /**
     * The 400 ms wait runs past the platform's double-tap timeout, so the single tap is confirmed
     * before the next step.
     */
    private fun tap() { touch(540f to 960f); pass(400) }
    private fun doubleTap() {
        val t = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).withIndex())
            // The second pair gets its own down time, t + 100, so it is a new gesture arriving 50
            // ms after the first up, inside the double-tap window.
            pv.dispatchTouchEvent(MotionEvent.obtain(if (i < 2) t else t + 100, t + i * 50, action, 540f, 960f, 0))
        pass(400)
    }
    /** A drag of 21 steps of 20 px: vertical ones act on the steps past 200 px of travel. */
    private fun dragVertical(x: Float, up: Boolean) = touch(*(0..21).map { x to (if (up) 1200f - it * 20 else 780f + it * 20) }.toTypedArray())
    /** A horizontal drag that scrolls [steps] times (30 px each, past the touch slop). */
    private fun dragHorizontal(steps: Int, right: Boolean) = touch(*(0..steps + 1).map { (if (right) 400f + it * 30 else 700f - it * 30) to 600f }.toTypedArray())

    @Test
    fun playsStoredListFromIndexAndKeepsStateWhenFocusLeaves() {
        // Only its path is used here; the next line writes both clips again at the same paths.
        val b = clips()[1]
        store(clips())
        open(1)
        assertEquals("b.mp4", name())
        assertEquals(1, p.currentWindowIndex)
        assertTrue(p.isPlaying)
        // x = 800 lies right of centre on the 1080 px view, so this drag raises brightness, later
        // asserted above 0.5.
        dragVertical(800f, up = true)
        pass(3000)
        // The clip must pass 3 s so that the saved position below is meaningful.
        waitUntil("3 s played") { pass(100); p.currentPosition >= 3000 }
        // Losing focus is what saves the position, index and brightness and pauses the player, as
        // the following asserts check.
        c.windowFocusChanged(false)
        val saved = positions.getLong(b.absolutePath, -1)
        assertTrue("saved $saved", saved >= 3000)
        assertEquals(1, universal.getInt("playList_current_index", -1))
        val brightness = settings.getFloat("2131755061_player_brightness", -1f)
        assertEquals(a.window.attributes.screenBrightness, brightness)
        assertTrue(brightness > 0.5f)
        assertFalse(p.playWhenReady)
        c.windowFocusChanged(true)
        assertTrue(p.playWhenReady)
        // The first activity is torn down before the second launch so the stored state is all the
        // new one can resume from.
        c.pause().stop().destroy()

        // Opened again without an index (home's resume button) with auto-play set to resume.
        settings.edit().putInt(SettingsHelper.AUTO_PLAY_STATUS, 2).commit()
        // No index plus auto-play 2 must pick up index 1 and its saved position from preferences.
        open(null)
        assertEquals(1, p.currentWindowIndex)
        assertEquals("b.mp4", name())
        // Resume lands within 500 ms after the saved position, allowing for playback that starts
        // before the assert.
        assertTrue("at ${p.currentPosition}", p.currentPosition in saved..saved + 500)
        assertEquals(brightness, a.window.attributes.screenBrightness)
    }

    @Test
    fun autoPlayDialogResumesOrStartsOverAndRemembersOnlyWhenTicked() {
        val files = clips()
        store(files, autoPlay = 0)
        // Seeds 4 s for a.mp4 so the auto-play dialog has a position to offer.
        positions.edit().putLong(files[0].absolutePath, 4000).commit()
        open(0)
        assertEquals("a.mp4", (latestDialog() as AlertDialog).findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The negative button starts over from 0; with the box unticked the auto-play setting
        // stays 0.
        clickButton(DialogInterface.BUTTON_NEGATIVE)
        waitUntil("ready") { p.playbackState == Player.STATE_READY }
        assertTrue(p.currentPosition < 500)
        assertEquals(0, settings.getInt(SettingsHelper.AUTO_PLAY_STATUS, -1))
        c.pause().stop().destroy()

        open(0)
        // Ticking the dialog's checkbox before resuming makes the choice stick, stored as
        // auto-play 2.
        click(latestDialog().findViewById<View>(R.id.resume_dialog_checkBox))
        clickButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil("ready") { p.playbackState == Player.STATE_READY }
        assertTrue("at ${p.currentPosition}", p.currentPosition in 4000..4500)
        assertEquals(2, settings.getInt(SettingsHelper.AUTO_PLAY_STATUS, -1))
    }

    @Test
    fun controlButtonsCycleTheirModesAndBackCloses() {
        store(clips())
        open(0)
        assertEquals("Paused", press(R.id.btn_play_pause_player))
        assertFalse(p.playWhenReady)
        assertEquals(R.drawable.ic_play_player, icon(R.id.btn_play_pause_player))
        assertEquals("Playing", press(R.id.btn_play_pause_player))
        assertTrue(p.playWhenReady)
        assertEquals(R.drawable.ic_pause_player, icon(R.id.btn_play_pause_player))

        val repeat = listOf("Playlist repeat" to Player.REPEAT_MODE_ALL, "Song repeat" to Player.REPEAT_MODE_ONE, "Repeat off" to Player.REPEAT_MODE_OFF)
        // Three presses walk the repeat button through all three modes, pairing each message with
        // the mode the player then reports.
        assertEquals(repeat, repeat.map { press(R.id.btn_repeat_player) to p.repeatMode })
        val shuffle = listOf("Shuffle On" to true, "Shuffle Off" to false)
        assertEquals(shuffle, shuffle.map { press(R.id.btn_shuffle_player) to p.shuffleModeEnabled })
        val resize = listOf("Stretch to screen" to AspectRatioFrameLayout.RESIZE_MODE_FILL, "Crop" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM, "Default ratio" to AspectRatioFrameLayout.RESIZE_MODE_FIT)
        // The resize button cycles fill, zoom and fit on the PlayerView itself.
        assertEquals(resize, resize.map { press(R.id.btn_fullscreen_player) to pv.resizeMode })

        // The back button finishes the activity and, like losing focus, stores the index and the
        // clip's position.
        click(button(R.id.btn_back_player))
        assertTrue(a.isFinishing)
        assertEquals(0, universal.getInt("playList_current_index", -1))
        assertTrue(positions.contains(File(storage, "Movies/a.mp4").absolutePath))
    }

    @Test
    fun theEndOfTheListPausesAtTheStartOfTheFirstVideoUntilPlayIsPressed() {
        store(clips())
        open(1)
        // Seeking to 11 s of the 12 s second clip makes the end of the list arrive about a second
        // later.
        p.seekTo(1, 11000)
        pass(2000)
        // After the last clip the player goes back to the first window rather than stopping at the
        // end.
        waitUntil("rewound") { pass(100); p.currentWindowIndex == 0 && p.playbackState == Player.STATE_READY }
        pass(3000)
        idle()
        // It stays paused at exactly 0 even after 3 more seconds until play is pressed.
        assertEquals(false to 0L, p.playWhenReady to p.currentPosition)
        assertEquals(R.drawable.ic_play_player, icon(R.id.btn_play_pause_player))
        assertEquals("Playing", press(R.id.btn_play_pause_player))
        pass(3000)
        waitUntil("playing the first video") { pass(100); p.currentPosition >= 3000 }
        assertEquals("a.mp4", name())
    }

    @Test
    fun lockHidesBarsAndRefusesBackAndGesturesUntilUnlocked() {
        store(clips())
        open(0)
        // Recorded so the locked volume drag below can be shown to change nothing.
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        assertEquals("Locked", press(R.id.btn_lock_player))
        assertEquals(View.GONE, a.findViewById<View>(R.id.top_view).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.bottom_view).visibility)
        // Back is refused while locked; the activity keeps running and shows the locked message.
        a.onBackPressed()
        assertFalse(a.isFinishing)
        assertEquals(a.getString(R.string.screen_locked), msg())
        // x = 300 is the volume side; the drag only reports the lock.
        dragVertical(300f, up = true)
        assertEquals("Screen locked", msg())
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // A one-second hold, which restarts playback when unlocked, is refused as well.
        touch(540f to 960f, holdMs = 1000)
        assertEquals(a.getString(R.string.screen_locked), msg())

        // The controller and the lock button stay reachable while locked so the user can unlock.
        assertTrue(pv.isControllerVisible)
        assertTrue(button(R.id.btn_lock_player).isShown)
        assertEquals("Unlocked", press(R.id.btn_lock_player))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.bottom_view).visibility)
    }

    @Test
    fun switchToAudioKeepsPlayingInTheBackgroundWithANotification() {
        store(clips())
        open(0)
        click(button(R.id.btn_more_player))
        // Chooses the audio mode from the popup that the more button opens.
        tapPopupItem("Switch to audio")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification is posted asynchronously, so the test polls for it.
        waitUntil("notification") { notifications.allNotifications.isNotEmpty() }
        assertEquals("a.mp4", notifications.allNotifications[0].extras.getString(android.app.Notification.EXTRA_TITLE))
        c.windowFocusChanged(false) // the task has gone to the back
        // In audio mode losing focus does not pause playback.
        assertTrue(p.playWhenReady)
        c.windowFocusChanged(true)
        // Coming back to the window removes the audio notification.
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun tapTogglesControllerDoubleTapPausesLongPressRestarts() {
        store(clips())
        open(0)
        assertTrue(pv.isControllerVisible)
        // A confirmed single tap toggles the controller each time.
        tap()
        assertFalse(pv.isControllerVisible)
        tap()
        assertTrue(pv.isControllerVisible)
        // Left untouched for 2.6 s, the controller hides by itself.
        pass(2600)
        assertFalse(pv.isControllerVisible)
        doubleTap()
        assertEquals(false to "Paused", p.playWhenReady to msg())
        doubleTap()
        assertEquals(true to "Playing", p.playWhenReady to msg())
        pass(3000)
        waitUntil("3 s played") { pass(100); p.currentPosition >= 3000 }
        // A one-second hold seeks to the start and reports it.
        touch(540f to 960f, holdMs = 1000)
        assertEquals("Playing from start", msg())
        assertTrue("at ${p.currentPosition}", p.currentPosition < 1500)
    }

    @Test
    fun verticalDragsSetVolumeOnTheLeftAndBrightnessOnTheRightWithinLimits() {
        store(clips())
        open(0)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val start = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // x = 300 is the volume side; one upward drag raises the stream by 5.
        dragVertical(300f, up = true)
        assertEquals(start + 5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // The panel shows (volume + 0.5) / max as a truncated percent, e.g. start 5 and max 15
        // give 10.5 / 15 = 70 and "70%".
        assertEquals("${((start + 5.5f) / max * 100).toInt()}%", panel())
        // Three more drags would add 15 more; volume is clamped at the stream maximum.
        repeat(3) { dragVertical(300f, up = true) }
        assertEquals(max to "100%", audio.getStreamVolume(AudioManager.STREAM_MUSIC) to panel())
        // Four downward drags, 20 steps in all, bottom out at 0 whatever the maximum.
        repeat(4) { dragVertical(300f, up = false) }
        assertEquals(0 to "0%", audio.getStreamVolume(AudioManager.STREAM_MUSIC) to panel())

        dragVertical(800f, up = true) // 11 steps of 0.05 from 0.5
        assertEquals(1f to "100 %", a.window.attributes.screenBrightness to panel())
        // Two downward drags, 22 steps of 0.05, would go past zero from 1, so brightness is
        // clamped at 0.
        repeat(2) { dragVertical(800f, up = false) }
        assertEquals(0f to "0 %", a.window.attributes.screenBrightness to panel())
        // The brightness and volume panel stays visible right after the last drag.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.bri_vol_layout).visibility)
    }

    @Test
    fun horizontalDragsSeekFiveSecondsClampedAtBothEnds() {
        store(clips())
        open(0)
        // Pausing keeps the position from moving between the drags and the message checks.
        press(R.id.btn_play_pause_player)
        // Each scroll moves 5 s: two from 0 give 10 s, shown as position over duration with the
        // signed change below.
        dragHorizontal(2, right = true)
        assertEquals("00:00:10/00:00:12\n+ [00:00:10]", msg())
        // Three scrolls back from 10 s would reach -5 s, so the seek is clamped at 0.
        dragHorizontal(3, right = false)
        assertEquals("00:00:00/00:00:12\n- [00:00:10]", msg())
        // Three scrolls forward from 0 are clamped at the 12 s duration.
        dragHorizontal(3, right = true)
        assertEquals("00:00:12/00:00:12\n+ [00:00:10]", msg())
    }

    @Test
    fun swipesChangeVideoInGestureSetTwo() {
        // Gesture set 2 turns horizontal drags into video changes instead of seeks.
        store(clips(), gestures = 2)
        open(0)
        // A rightward drag asks for the previous video; on the first one only a toast appears.
        dragHorizontal(4, right = true)
        assertEquals(a.getString(R.string.first_video), ShadowToast.getTextOfLatestToast())
        // A leftward drag moves to the next video and says so.
        dragHorizontal(4, right = false)
        assertEquals("Playing next video", msg())
        waitUntil("next video") { name() == "b.mp4" }
        assertEquals(1, p.currentWindowIndex)
        dragHorizontal(4, right = false)
        // On the last video a further leftward drag only shows the toast.
        assertEquals(a.getString(R.string.last_video), ShadowToast.getTextOfLatestToast())
        dragHorizontal(4, right = true)
        waitUntil("previous video") { name() == "a.mp4" }
        assertEquals(0, p.currentWindowIndex)

        doubleTap() // a double-tap pause holds on the next video
        dragHorizontal(4, right = false)
        waitUntil("next video") { name() == "b.mp4" }
        pass(1000)
        idle()
        // The paused state carries over: the new video waits with the play icon shown.
        assertEquals(false to R.drawable.ic_play_player, p.playWhenReady to icon(R.id.btn_play_pause_player))
        // A second double-tap resumes, so the next switch comes up playing.
        doubleTap()
        dragHorizontal(4, right = true)
        waitUntil("previous video") { name() == "a.mp4" }
        pass(1000)
        idle()
        assertEquals(true to R.drawable.ic_pause_player, p.playWhenReady to icon(R.id.btn_play_pause_player))
    }

    @Test
    fun scrubbingTheTimeBarShowsPositionOverDuration() {
        store(clips())
        open(0)
        val bar = a.findViewById<View>(R.id.exo_progress)
        // Touches go through the middle of the time bar's height.
        val y = bar.height / 2f
        // Down at 20 % and a move to 50 % of the width scrub to about 6 s of 12 s; the regex
        // accepts 4 to 7 s.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.width * 0.2f, y, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, bar.width * 0.5f, y, 0))
        assertTrue(msg(), Regex("00:00:0[4-7]/00:00:12").matches(msg()))
    }

    @Test
    fun aMissingFileShowsTheErrorAndClosesThePlayer() {
        val files = clips()
        store(files)
        // Only a.mp4 is removed, and it is the clip the player is asked to open.
        files[0].delete()
        // Started directly rather than through open, since waiting for a ready player would never
        // succeed here.
        c = start(VideoPlayer::class.java, Intent(app, VideoPlayer::class.java).putExtra("index", 0))
        // Polls in one-second steps until the player closes itself.
        waitUntil("closed") { pass(1000); a.isFinishing }
        // The toast uses a custom view, so its text is read from the toast_message TextView.
        assertEquals(a.getString(R.string.file_moved_deleted), ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_message).text.toString())
    }
}
