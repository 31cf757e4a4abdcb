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
     * Deletes the file and the list entry off the UI thread; the adapter refresh is posted back to
     * the UI thread.
     */
    override fun onClick(di: DialogInterface?, i: Int) {
        videos.doAsync {
            val status = File(path!!).delete()
            videos.privateVideos?.removeAt(position)
            uiThread {
                videos.notifyDataSetChanged()
                if (status)
                    videos.info("Video deleted")
            }
        }
        // Runs at once, before the background deletion has finished.
        di?.dismiss()
    }
}
