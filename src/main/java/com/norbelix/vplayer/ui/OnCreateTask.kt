/*
 * Loads a folder's videos into the list screen from within an Anko async context. A nested
 * background task counts the videos and puts the count into the loading label. Meanwhile this
 * thread fills listInternals, sorts it, and then, on the UI thread, builds both adapters, applies
 * the chosen layout and hides the progress view.
 */
package com.norbelix.vplayer.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.norbelix.vplayer.R
import com.norbelix.vplayer.helper.DataListInternalGridAdapter
import com.norbelix.vplayer.helper.DataListInternalListAdapter
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File

class OnCreateTask(private val internals: Internals, private val path: String) :
    (AnkoAsyncContext<Internals>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<Internals>) {
        receiver.doAsync {
            val insideVideoCounter = internals.codes.insideVideoCounter(File(path, "/"))
            uiThread {
                val loading = internals.findViewById<TextView>(R.id.activity_main_loading)
                loading.text =
                    internals.getString(R.string.loading) + " " + insideVideoCounter + " " + internals.getString(
                        R.string.videos
                    )
            }
        }
        // The count task runs alongside this call, so the loading label may change before or after
        // the list is filled.
        internals.codes.filesAdder(path, internals.listInternals, internals)

        // This replaces listInternals with the sorted result, so the adapters below have to be
        // built after this line to hold the sorted list.
        internals.listInternals = internals.codes.sortInternals(internals.listInternals)

        receiver.uiThread {
            internals.mGridAdapter = DataListInternalGridAdapter(internals.listInternals!!, internals)
            internals.mListAdapter = DataListInternalListAdapter(internals.listInternals!!, internals)
            // If getView() is true, the list layout is used; otherwise the grid layout is used.
            if (internals.getView())
                internals.listRecyclerViewSetter()
            else internals.gridRecyclerViewSetter()
            val progress = internals.findViewById<LinearLayout>(R.id.progress_internal)
            progress.visibility = View.GONE
        }
    }

}
