/*
 * Drives the home screen: the permission view, the first-start help dialog, the folder list in
 * list and grid form, the folder popup and the navigation drawer. home() stores the first-start
 * flag as false before starting, so only the first-start test sees the help dialog. loaded waits
 * until the background scan has set an adapter and then lays out the rows. The top-level started
 * and installHandler helpers are also used by the other test classes.
 */
package com.norbelix.vplayer

import android.Manifest
import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.norbelix.vplayer.ui.*
import com.norbelix.vplayer.ui.settings.ui.SettingsActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The next intent [a] started; an app that handles [uri] (store, browser, chooser) being installed. */
fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity
/**
 * Registers an installed handler for an intent with this action and data (no data when uri is
 * empty); once checkActivities(true) is on, only intents registered this way can be started.
 */
fun AppTest.installHandler(uri: String, action: String = Intent.ACTION_VIEW) = shadowOf(app.packageManager).addResolveInfoForIntent(
    Intent(action, if (uri.isEmpty()) null else Uri.parse(uri)), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "x"; name = "X" } })

class HomeTest : AppTest() {
    private val prefs get() = app.getSharedPreferences("2131755061_universal_prefs", 0)

    private fun home(): MainActivity {
        // commit writes synchronously, so the flag is stored before the activity reads it.
        prefs.edit().putBoolean("mainActivityFirstTime", false).commit()
        return start(MainActivity::class.java).get()
    }
    private fun list(a: MainActivity) = a.findViewById<RecyclerView>(R.id.recyclerView_main)
    private fun loaded(a: MainActivity): List<View> { waitUntil("folder list") { list(a).adapter != null }; return rows(list(a)) }
    private fun nav(a: MainActivity) = a.findViewById<NavigationView>(R.id.navigation_view).menu
    private fun drawer(a: MainActivity, id: Int) { nav(a).performIdentifierAction(id, 0); idle() }
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility

    @Test
    fun withoutPermissionShowsPermissionViewUntilGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        prefs.edit().putString("2131755061_play_list", "[{\"path\":\"${video("Movies/a.mp4")}\"}]").commit()
        val a = home()
        // With the permissions denied, the permission view is shown and the resume button stays
        // hidden even though a play list is stored.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(shown(a, R.id.permission_view), shown(a, R.id.resume_fab)))
        click(a.findViewById(R.id.open_settings))
        assertEquals(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.norbelix.vplayer")).toUri(0), started(a).toUri(0))
        click(a.findViewById(R.id.reload))
        // Reload restarts the home screen by starting a new instance and finishing this one.
        assertTrue(started(a).component!!.className == MainActivity::class.java.name && a.isFinishing)

        val request = shadowOf(a).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // IntArray(2) is two zeros, that is PERMISSION_GRANTED for both requested permissions;
        // replaying the result after granting hides the permission view and loads the list.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2))
        assertEquals(View.GONE, shown(a, R.id.permission_view))
        assertEquals(listOf("Movies"), loaded(a).map { text(it, R.id.title_textView) })
    }

    @Test
    fun firstStartShowsHelpOnceThenLaterStartsLoad() {
        video("Movies/a.mp4")
        val splash = start(EverytimeSplashActivity::class.java).get()
        // 800 ms of looper time lets the splash's delayed post run; that post starts the home
        // screen and finishes the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertTrue(splash.isFinishing)
        val first = start(MainActivity::class.java, started(splash)).get()
        assertEquals(first.getString(R.string.help_us_desc), text(latestDialog().window!!.decorView, android.R.id.message))
        clickButton(BUTTON_POSITIVE)
        assertEquals(first.getString(R.string.thank_you_so_much), ShadowToast.getTextOfLatestToast())
        assertEquals(1, loaded(first).size)
        // A later start shows no dialog and loads the list directly.
        assertEquals(1, loaded(start(MainActivity::class.java).get()).size)
    }

    @Test
    fun listsVideoFoldersSortedInListOrGridKeptAcrossStarts() {
        video("Movies/x.mp4", size = 1048576); video("Movies/y.MKV", size = 1048576)
        video("Camera/2024/clip.avi"); File(storage, "Camera/notes.txt").writeText("-")
        video(".hidden/h.mp4"); video("Android/media/m.mp4"); video("fb.video.downloader/f.mp4")
        val a = home()
        // Only folders that directly hold videos are listed, each under its last segment. Camera
        // holds only a text file and a subfolder, so its subfolder 2024 is listed instead.
        // .hidden, Android and fb.video.downloader are skipped along with everything inside them.
        // Two 1048576-byte videos add up to 2MB, while one 2048-byte video reads "1 Video | 2KB".
        assertEquals(listOf("2024 1 Video | 2KB", "Movies 2 Videos | 2MB"),
            loaded(a).map { text(it, R.id.title_textView) + " " + text(it, R.id.itemsCountTextView) })
        assertTrue(nav(a).findItem(R.id.menuListView).isChecked)

        drawer(a, R.id.menuGridView)
        assertTrue(list(a).layoutManager is GridLayoutManager)
        val again = home()
        // The grid choice is kept: a new instance shows the grid titles and ticks the grid item.
        assertEquals(listOf("2024", "Movies"), loaded(again).map { text(it, R.id.grid_folder_title) })
        assertTrue(nav(again).findItem(R.id.menuGridView).isChecked)
        click(rows(list(again))[1])
        val opened = started(again)
        assertEquals(listOf(Internals::class.java.name, File(storage, "Movies").path), listOf(opened.component!!.className, opened.getStringExtra("path")))
        drawer(again, R.id.menuListView)
        // After list view is chosen again, the stored view-style flag reads true.
        assertTrue(prefs.getBoolean("2131755061_folder_view_style", false))
    }

    @Test
    fun emptyStorageShowsNoVideoMessage() {
        val a = home()
        assertEquals(0, loaded(a).size)
        assertEquals(View.VISIBLE, shown(a, R.id.no_video_found))
    }

    @Test
    fun folderPopupShowsDetailsAndDeletesAfterYes() {
        video("A/a.mp4", size = 3072); File(storage, "A/a.srt").writeText("1"); File(storage, "A/keep.txt").writeText("k")
        video("B/b.mp4"); video("B/sub/s.mp4")
        val a = home()
        fun popup(item: String) { click(loaded(a)[0].findViewById(R.id.more_button)); tapPopupItem(item) }
        popup("Details")
        val d = latestDialog().window!!.decorView
        // The details count only the video, even though A also holds a.srt and keep.txt: 3072
        // bytes shows as 3KB and one video.
        assertEquals(listOf("A", File(storage, "A").absolutePath, "3KB", "1 Video | 3KB"),
            listOf(R.id.dialog_folder_title, R.id.dialog_folder_address, R.id.dialog_folder_size, R.id.dialog_folder_insideItems).map { text(d, it) })
        click(d.findViewById(R.id.dismiss_dialog_button))

        // No leaves the files and the three rows (A, B, sub) alone. Yes removes A's row along with
        // its video and subtitle file, but keep.txt stays.
        popup("Delete"); clickButton(BUTTON_NEGATIVE)
        assertTrue(File(storage, "A/a.mp4").exists()); assertEquals(3, rows(list(a)).size)
        popup("Delete"); clickButton(BUTTON_POSITIVE)
        waitUntil("row removed") { rows(list(a)).size == 2 }
        assertEquals("B", text(rows(list(a))[0], R.id.title_textView))
        assertEquals(listOf("keep.txt"), File(storage, "A").list()!!.toList())
        // A folder with a subfolder of videos goes whole.
        popup("Delete"); clickButton(BUTTON_POSITIVE)
        // Deleting B also removes its subfolder of videos, so the folder itself is gone.
        waitUntil("B deleted") { !File(storage, "B").exists() }
    }

    @Test
    fun drawerOpensEachScreenAndRateFallsBackToWeb() {
        val a = home()
        mapOf(R.id.menuFavouriteVideos to FavouriteVideos::class, R.id.menuOthersRecentlyDeleted to RecentlyDeleted::class,
            R.id.menuOthersSettings to SettingsActivity::class, R.id.menuAboutDeveloper to About::class, R.id.menuBugReport to BugReport::class)
            .forEach { (id, screen) -> drawer(a, id); assertEquals(screen.java.name, started(a).component!!.className) }
        val web = "http://play.google.com/store/apps/details?id=com.norbelix.vplayer"
        installHandler(web)
        // With only the web page registered and checkActivities(true) on, the rate item falls back
        // to the web address; once the store scheme resolves, that intent is used instead.
        shadowOf(app).checkActivities(true)
        drawer(a, R.id.menuRateApp)
        assertEquals(web, started(a).dataString)
        installHandler("market://details?id=com.norbelix.vplayer")
        drawer(a, R.id.menuRateApp)
        assertEquals("market://details?id=com.norbelix.vplayer", started(a).dataString)
    }
}
