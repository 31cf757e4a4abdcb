/*
 * Drives the app through a first and a second start under Robolectric and prints what the screens
 * show instead of asserting anything. It points external storage at the folder named by the
 * storage system property (or target/storage) and grants the storage permissions. It then runs the
 * splash screen for 800 ms of looper time, starts the home screen from the intent the splash
 * started, and prints and dismisses the help dialog. A fresh home screen follows: the run waits
 * for its recycler to get an adapter, then prints each row's visible texts, or the no-video
 * message when nothing is listed.
 */
package com.norbelix.vplayer

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norbelix.vplayer.ui.EverytimeSplashActivity
import com.norbelix.vplayer.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

/**
 * Starts the app the way Android would, with Robolectric as the host:
 * `mvn -B -q test -Dtest=AppStart -Dstorage=/path/to/external/storage`.
 * Not a test (Surefire runs it only when named): it prints what the user sees.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val storage = File(System.getProperty("storage") ?: "target/storage").absoluteFile
        storage.mkdirs()
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        println("External storage: $storage")

        // The launcher, then the home screen that it opens after 800 ms.
        val splash = Robolectric.buildActivity(EverytimeSplashActivity::class.java).setup().get()
        // idleFor moves the paused main looper's clock forward, so posts delayed by up to 800 ms
        // run now; without it the splash would not yet have started the home screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        // nextStartedActivity is the intent the splash passed to startActivity, so the home screen
        // is built with whatever extras a real launch would carry.
        val home = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        val dialog = ShadowDialog.getLatestDialog()
        println("First start shows the help dialog: " +
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text + " - " +
            dialog.findViewById<TextView>(android.R.id.message).text)
        dialog.dismiss()
        home.pause().stop().destroy()

        // The user opens the app again: the home screen scans the storage in the background.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView_main)
        val deadline = System.currentTimeMillis() + 20000
        // The storage scan delivers its result through the main looper, so the loop alternates a
        // short sleep with idling the looper; after 20000 ms it stops waiting and falls through
        // with a null adapter.
        while (list.adapter == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        list.measure(0, 0)
        // Measuring with 0 (UNSPECIFIED) specs and laying out at 1080 by 4000 pixels gives the
        // recycler a real size before its rows are read.
        list.layout(0, 0, 1080, 4000)
        val adapter = list.adapter
        if (adapter == null || adapter.itemCount == 0 ||
            main.findViewById<View>(R.id.no_video_found).visibility == View.VISIBLE) {
            println("Home: " + main.findViewById<TextView>(R.id.no_video_found).text)
            return
        }
        println("Home lists ${adapter.itemCount} folder(s):")
        for (i in 0 until adapter.itemCount) {
            // Each row is created and bound straight through the adapter instead of being read
            // from laid-out children, so every item is printed, even one that would fall below the
            // 4000-pixel layout.
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
            @Suppress("UNCHECKED_CAST")
            (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, i)
            val texts = ArrayList<String>()
            collectTexts(holder.itemView, texts)
            println("  " + texts.joinToString("  "))
        }
    }

    private fun collectTexts(view: View, into: MutableList<String>) {
        // Walks the view tree depth first, so texts come out in layout order; hidden or empty
        // TextViews are left out.
        if (view is TextView && view.visibility == View.VISIBLE && view.text.isNotEmpty()) into.add(view.text.toString())
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), into)
    }
}
