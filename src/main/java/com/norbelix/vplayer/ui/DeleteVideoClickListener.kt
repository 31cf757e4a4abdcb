package com.norbelix.vplayer.ui

import android.content.DialogInterface
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.info
import org.jetbrains.anko.uiThread
import java.io.File

class DeleteVideoClickListener(
    private val videos: PrivateVideos,
    private val path: String?,
    private val position: Int) : DialogInterface.OnClickListener{
    /**
     * Deletes the file off the UI thread; the list entry, only when the file went, and the adapter
     * refresh are posted back to the UI thread.
     */
    override fun onClick(di: DialogInterface?, i: Int) {
        videos.doAsync {
            val status = File(path!!).delete()
            uiThread {
                if (status) videos.privateVideos?.removeAt(position)
                videos.notifyDataSetChanged()
                if (status)
                    videos.info("Video deleted")
            }
        }
        // Runs at once, before the background deletion has finished.
        di?.dismiss()
    }
}
