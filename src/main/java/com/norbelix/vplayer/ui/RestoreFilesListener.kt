/*
 * Restores the checked trash entries into the folder chosen in a file picker. On a background
 * thread it copies each checked file into that folder, under the name that codes gives for its
 * path. It then deletes the source and records the entry. Afterwards, on the UI thread, it removes
 * the recorded entries from the list, shows a toast on failure, dismisses the progress dialog and
 * refreshes the screen.
 */
package com.norbelix.vplayer.ui

import android.util.Log
import com.norbelix.vplayer.model.DataListInternal
import com.developer.filepicker.controller.DialogSelectionListener
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread
import java.io.File

internal class RestoreFilesListener(private val deleted: RecentlyDeleted) : DialogSelectionListener {
    override fun onSelectedFilePaths(files: Array<out String>?) {
        // Only the first selected path is used as the destination folder.
        val desPath = files?.get(0).toString()

        deleted.progressDialog?.show()
        val restored = ArrayList<DataListInternal>()
        var failed = false
        deleted.doAsync {
            try {
                // Iterate over a copy; restored entries leave listRecentlyDeleted on the UI thread,
                // where the adapters read it.
                val entries = ArrayList<DataListInternal>()
                entries.addAll(deleted.listRecentlyDeleted!!)
                // Copy each checked file back under its original name, then drop it from the trash
                for (item in entries) {
                    if (item.checked) {
                        val fileDestination = File(desPath, deleted.codes?.getName(item.path)!!)
                        Log.d("", "restoreFiles: $item")

                        val file = File(item.path!!)
                        // With overwrite set to true, a same-named file in the destination is
                        // replaced; the source is deleted only after the copy returns.
                        file.copyTo(fileDestination, true)
                        file.delete()
                        restored.add(item)
                    }
                }
            } catch (e: Exception) {
                Log.d("File move", e.message.toString())
                // One failure ends the loop, so the entries before it are still removed from the
                // list and the later ones stay in the trash.
                failed = true
            } finally {
                uiThread {
                    deleted.listRecentlyDeleted?.removeAll(restored)
                    if (failed) deleted.toast("Error moving files")
                    deleted.progressDialog?.dismiss()
                    deleted.fileStatusChanged = true
                    deleted.exitActionMode()
                    deleted.notifyDataSetChanged()
                }

            }
        }
    }

}
