package com.norbelix.vplayer.ui

import android.util.Log
import com.developer.filepicker.controller.DialogSelectionListener
import com.norbelix.vplayer.model.DataListInternal
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File

class MoveFilesSelectionListener(private val internals: Internals) : DialogSelectionListener {
    override fun onSelectedFilePaths(files: Array<out String>?) {
        // Only the first selected path is used, as the destination folder; with none picked
        // nothing is moved.
        val path = files?.getOrNull(0) ?: return
        internals.progressDialog?.show()
        val moved = arrayListOf<DataListInternal>()
        internals.doAsync {
            try {
                try {
                    // Loop over a copy; moved items leave listInternals on the UI thread, where the
                    // adapters read it.
                    val copyList = arrayListOf<DataListInternal>()
                    copyList.addAll(internals.listInternals!!)
                    for (item in copyList) {
                        if (item.checked) {
                            val file = File(path, internals.codes.getName(item.path))
                            // A video already in the picked folder stays where it is.
                            if (file.canonicalFile == File(item.path!!).canonicalFile) continue
                            Log.d("Internals", "makePrivate: $item")
                            // Copy into the destination folder, then remove the original
                            File(item.path!!).copyTo(file, overwrite = true)
                            // The original is deleted only after copyTo returns, so a failed copy
                            // leaves the source file in place.
                            File(item.path!!).delete()
                            internals.deleteDurationIfExists(item.path)
                            moved.add(item)
                        }
                    }
                } catch (e: Exception) {
                    // One failure stops the loop; items moved before it stay moved and removed
                    // from the list.
                    Log.d("File move", e.message.toString())
                }
            } finally {
                // Runs in finally, on the main thread, so the dialog closes and the list refreshes
                // even after an error.
                uiThread {
                    internals.listInternals?.removeAll(moved)
                    internals.progressDialog?.dismiss()
                    internals.fileStatusChanged = true
                    internals.exitActionMode()
                    internals.notifyDataSetChanged()
                }
            }
        }
    }

}
