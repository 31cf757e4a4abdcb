package com.norbelix.vplayer.ui

import android.widget.Toast
import com.developer.filepicker.controller.DialogSelectionListener
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

internal class CopyFileListener(private val internals: Internals, private val srcPath: String?) : DialogSelectionListener {
    override fun onSelectedFilePaths(files: Array<out String>?) {
        // Only the first selected folder is used; with none picked nothing is copied.
        val path = files?.getOrNull(0) ?: return

        internals.doAsync {
            val newPath = File(path + "/" + internals.codes.getName(srcPath))
            // Overwrites any same-named file in the chosen folder, but never the video itself (its
            // own folder picked); the toast and status flag are set on the UI thread only after the
            // copy returns, and a failed copy shows the error toast.
            if(newPath.canonicalFile != File(srcPath).canonicalFile) {
                val copied = try { File(srcPath).copyTo(newPath,true).exists() } catch (e: Exception) { false }
                uiThread {
                    if (copied){
                        internals.toast("File copied")
                        internals.fileStatusChanged = true
                    }
                    else
                        internals.toast("Error copying files")
                }
            }
        }

    }
}
