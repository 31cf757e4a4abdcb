package com.norbelix.vplayer.ui

import android.util.Log
import com.norbelix.vplayer.model.DataListInternal
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.io.File

/**
 * Runs off the UI thread: deletes each checked entry's file and duration record, then drops it
 * from privateVideos on the UI thread.
 */
class DeleteVideosTask(private val videos: PrivateVideos) : (AnkoAsyncContext<PrivateVideos>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<PrivateVideos>) {
        val deleted = mutableListOf<DataListInternal>()
        try {
            // Iterate over a copy; deleted entries leave the original list on the UI thread
            val temp:MutableList<DataListInternal> = mutableListOf()
            temp.addAll(videos.privateVideos!!)
            for (dataListShow in temp) {
                if (dataListShow.checked) {
                    File(dataListShow.path!!).delete()
                    videos.deleteDurationIfExists(dataListShow.path)
                    deleted.add(dataListShow)
                }
            }
        } catch (e: Exception) {
            Log.d("File move", e.message.toString())
        } finally {
            // Inside finally, so the dialog closes and the list refreshes even after a failed
            // deletion.
            ctx.uiThread {
                videos.privateVideos?.removeAll(deleted)
                videos.progressDialog?.dismiss()
                videos.exitActionMode()
                videos.notifyDataSetChanged()
            }
        }
    }
}
