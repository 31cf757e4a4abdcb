/*
 * Background task that passes the root folder's absolute path and the video list to
 * codes.filesAdder, then replaces privateVideos with codes.sortInternals' result. On the UI thread
 * it then builds grid and list adapters over that list, installs the chosen layout and dismisses
 * the progress dialog.
 */
package com.norbelix.vplayer.ui

import android.view.View
import android.widget.TextView
import com.norbelix.vplayer.R
import com.norbelix.vplayer.helper.DataListPrivateVideosGridAdapter
import com.norbelix.vplayer.helper.DataListPrivateVideosListAdapter
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.io.File

class LoadVideosTask(
    private var videos: PrivateVideos,
    private var root: File): (AnkoAsyncContext<PrivateVideos>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<PrivateVideos>) {
        videos.codes.filesAdder(root.absolutePath, videos.privateVideos, videos)
        videos.privateVideos = videos.codes.sortInternals(videos.privateVideos)
        ctx.uiThread {
            // A null or empty list shows the message view, but the adapters and layout are still
            // set up below.
            if(videos.privateVideos==null || videos.privateVideos?.isEmpty()!!){
                videos.findViewById<TextView>(R.id.option_message_private).visibility = View.VISIBLE
            }
            videos.mGridAdapter = DataListPrivateVideosGridAdapter(videos.privateVideos!!, it)
            videos.mListAdapter = DataListPrivateVideosListAdapter(videos.privateVideos!!, it)
            // True from getView() selects the list layout; false selects the grid.
            if (videos.getView())
                videos.listRecyclerViewSetter()
            else
                videos.gridRecyclerViewSetter()
            videos.progressDialog?.dismiss()
        }
    }
}
