/*
 * Copies every checked entry of internals.listInternals into the folder picked in a file picker
 * dialog. The copying runs on a background thread. The progress dialog is shown first, and the
 * finally block always hands the UI thread the work of dismissing it, exiting action mode and
 * notifying the adapter.
 */
package com.norbelix.vplayer.ui

import android.util.Log
import com.developer.filepicker.controller.DialogSelectionListener
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

internal class CopyFilesListener(private val internals: Internals) : DialogSelectionListener {

    override fun onSelectedFilePaths(files: Array<out String>?) {
        // Only the first selected folder is used as the destination for every checked item; with
        // none picked nothing is copied.
        val path = files?.getOrNull(0) ?: return
        internals.progressDialog?.show()
        // Set on the background thread and read only in the uiThread block, which is queued after
        // the loop ends.
        var failed = false
        internals.doAsync {
            try {
                // A null list throws here and is reported as a failure.
                for (item in internals.listInternals!!) {
                    if (item.checked) {
                        val newPath = File(path, internals.codes.getName(item.path))
                        Log.d("Internals", "copyFiles: $item")
                        val oldFile = File(item.path!!)
                        // Files that already exist at the destination are skipped, not
                        // overwritten.
                        if (!newPath.exists()) {
                            oldFile.copyTo(newPath, true)
                        }
                    }
                }
            } catch (e: Exception) {
                // The first exception stops the loop, and items copied before it stay copied.
                Log.d("File copy", e.message.toString())
                failed = true
            } finally {
                uiThread {
                    if (failed) internals.toast("Error copying files")
                    internals.progressDialog?.dismiss()
                    // Set even after a failure.
                    internals.fileStatusChanged = true
                    internals.exitActionMode()
                    internals.notifyDataSetChanged()
                }
            }
        }

    }
}
