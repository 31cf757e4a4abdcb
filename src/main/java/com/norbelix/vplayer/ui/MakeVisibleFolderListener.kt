/*
 * Handles a folder picked in the file picker by moving checked videos into it. Off the UI thread,
 * each checked entry's file is copied there, overwriting any same-named file, then the source and
 * its duration record are deleted. On the UI thread the moved entries are then dropped from
 * privateVideos, fileStatusChanged is set, action mode ends and the view refreshes. The progress
 * dialog is shown before the work starts and is dismissed in the finally block whether or not the
 * work succeeded.
 */
package com.norbelix.vplayer.ui

import android.util.Log
import com.norbelix.vplayer.model.DataListInternal
import com.developer.filepicker.controller.DialogSelectionListener
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File

class MakeVisibleFolderListener(private val videos: PrivateVideos) : DialogSelectionListener{
    override fun onSelectedFilePaths(files: Array<out String>?) {
        // Only the first selected path is used; a null array yields the text "null".
        val destDir = files?.get(0).toString()
        videos.progressDialog?.show()
        val moved: MutableList<DataListInternal> = mutableListOf()
        videos.doAsync {
            // The first exception stops the loop, so entries moved before it are removed and later
            // ones stay.
            try {
                // Iterate over a copy; moved entries leave privateVideos on the UI thread.
                val temp:MutableList<DataListInternal> = mutableListOf()
                temp.addAll(videos.privateVideos!!)
                for (dataListShow in temp) {
                    if (dataListShow.checked) {
                        val destFile = File(destDir, videos.codes.getName(dataListShow.path))
                        Log.d("Err", "makePrivate: " + dataListShow)
                        val srcFile = File(dataListShow.path!!)
                        srcFile.copyTo(destFile, true)
                        srcFile.delete()
                        videos.deleteDurationIfExists(dataListShow.path)
                        moved.add(dataListShow)
                    }
                }
            } catch (e: Exception) {
                Log.d("File move", e.message.toString())
            } finally {
                uiThread {
                    videos.privateVideos?.removeAll(moved)
                    videos.progressDialog?.dismiss()
                    videos.fileStatusChanged = true
                    videos.exitActionMode()
                    videos.notifyDataSetChanged()
                }
            }
        }
    }
}
