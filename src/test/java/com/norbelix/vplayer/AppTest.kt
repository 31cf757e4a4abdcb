package com.norbelix.vplayer

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.angads25.filepicker.controller.adapters.FileListAdapter
import com.itsxtt.patternlock.PatternLockView
import com.norbelix.vplayer.constants.Constants
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/**
 * Base of the app's tests: one external storage folder for the whole run (Constants.rootPath is
 * read once), emptied before each test, with the storage permissions granted as a user would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val storage: File = STORAGE
    /** `<external>/Android/data/com.norbelix.vplayer/files` */
    val files get() = File(Constants.rootPath)

    @Before
    fun setUpStorage() {
        STORAGE.deleteRecursively()
        STORAGE.mkdirs()
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath())
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** A video file of [size] bytes whose duration the media retriever reports as [durationMs]. */
    fun video(path: String, durationMs: Long = 61000, size: Int = 2048): File {
        val file = File(storage, path)
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(size))
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
        return file
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper until [condition] holds (background tasks post their results to it). The
     * condition is looked at only while no doAsync task runs, since those change the lists that the
     * screens' adapters show before they notify them.
     */
    fun waitUntil(what: String = "condition", condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (true) {
            val quiet = backgroundIdle()
            idle()
            Thread.sleep(2)
            if (quiet && backgroundIdle() && condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    /** True when every thread of the doAsync stand-in's pool is waiting for a task. */
    private fun backgroundIdle() = Thread.getAllStackTraces().filterKeys { it.name.startsWith("doAsync") }
        .values.all { trace -> trace.any { it.methodName == "getTask" } }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { idle() }

    fun click(view: View) { view.performClick(); idle() }

    fun longClick(view: View) { view.performLongClick(); idle() }

    /** Lays the recycler out and returns the row views, in adapter order. */
    fun rows(list: RecyclerView): List<View> {
        waitUntil("background work") { true }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Clicks the latest alert dialog's button (DialogInterface.BUTTON_POSITIVE / NEGATIVE). */
    fun clickButton(which: Int) {
        val dialog = latestDialog()
        val button = if (dialog is androidx.appcompat.app.AlertDialog) dialog.getButton(which) else (dialog as android.app.AlertDialog).getButton(which)
        click(button)
    }

    /** Taps the item titled [title] in the popup menu shown last. */
    fun tapPopupItem(title: String) {
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        val menu = popup.menu
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title.toString() == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        idle()
    }

    /** In the folder picker shown last, ticks [folder] (a direct child of its start folder) and selects it. */
    fun pickFolder(folder: File) {
        val dialog = latestDialog()
        val list = dialog.findViewById<ListView>(com.github.angads25.filepicker.R.id.fileList)
        val adapter = list.adapter as FileListAdapter
        val index = (0 until adapter.count).first { adapter.getItem(it).location == folder.absolutePath }
        adapter.getView(index, null, list).findViewById<View>(com.github.angads25.filepicker.R.id.file_mark).performClick()
        click(dialog.findViewById(com.github.angads25.filepicker.R.id.select))
    }

    /** Draws [cells] (0..8, row by row) on the pattern view with one touch stroke. */
    fun drawPattern(view: PatternLockView, vararg cells: Int) {
        if (view.width == 0) { view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY)); view.layout(0, 0, 300, 300) }
        fun point(cell: Int) = Pair((cell % 3 + 0.5f) * view.width / 3, (cell / 3 + 0.5f) * view.height / 3)
        var time = 0L
        fun send(action: Int, cell: Int) {
            val (x, y) = point(cell)
            view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0))
            time += 20
        }
        send(MotionEvent.ACTION_DOWN, cells.first())
        for (cell in cells.drop(1)) send(MotionEvent.ACTION_MOVE, cell)
        send(MotionEvent.ACTION_UP, cells.last())
        idle()
    }

    companion object {
        val STORAGE: File = File(System.getProperty("java.io.tmpdir"), "vplayer-test-storage-" + ProcessHandle.current().pid())
    }
}
