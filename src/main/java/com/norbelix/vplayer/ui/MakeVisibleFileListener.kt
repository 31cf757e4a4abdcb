package com.norbelix.vplayer.ui

import android.widget.Toast
import com.developer.filepicker.controller.DialogSelectionListener
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File

class MakeVisibleFileListener(
    private val videos: PrivateVideos,
    private val path: String?,
    private val position: Int) : DialogSelectionListener{
    override fun onSelectedFilePaths(files: Array<out String>?) {
        // Only the first selected path is used, as the destination directory.
        val destination = files?.get(0)
        videos.progressDialog?.show()
        videos.doAsync {
            // The copy keeps the name returned by codes.getName for the source path.
            val destFile = File(destination + "/" + videos.codes.getName(path))
            val srcFile = File(path!!)
            // An existing file of the same name is overwritten; the source is deleted only after
            // the copy returns. A failed copy or delete leaves the video and its entry in place.
            val deleteStatus = try { srcFile.copyTo(destFile, true); srcFile.delete() } catch (e: Exception) { false }
            uiThread {
                if (deleteStatus && destFile.exists()) {
                    videos.privateVideos?.removeAt(position)
                    Toast.makeText(videos, "File is visible", Toast.LENGTH_SHORT).show()
                    videos.fileStatusChanged = true
                }
                else{
                    Toast.makeText(videos, "Error moving files", Toast.LENGTH_SHORT).show()
                }
                videos.progressDialog?.dismiss()
                videos.notifyDataSetChanged()
            }
        }
    }

}
