/*
 * Handles the confirm button of the permanent-delete dialog. In the background, each checked item
 * of placeHolderList has its database rows removed, its file deleted and its stored duration
 * dropped. The list, progress dialog and action mode are then updated on the UI thread.
 * placeHolderList is the list that is scanned, while internals.listInternals is the one trimmed.
 */
package com.norbelix.vplayer.ui

import android.content.DialogInterface
import android.util.Log
import com.norbelix.vplayer.model.DataListInternal
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

internal class DeletePermanentlyClickListener(private val internals: Internals, private val placeHolderList: List<DataListInternal>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        //delete videos permanently
        internals.progressDialog?.show()

        // Filled on the background thread and read only in the uiThread block queued after the
        // loop.
        val deleted = arrayListOf<DataListInternal>()
        internals.doAsync {
            try {
                for (item in placeHolderList) {

                    if (item.checked) {
                        try {
                            // The database cleanup runs as its own async task, so exceptions from
                            // getVideos or deleteVideo are not caught by this try. The file may be
                            // gone before its rows are removed.
                            doAsync {
                                internals.dbHandler?.getVideos()!!.forEach {
                                    if (it.path == item.path) {
                                        internals.dbHandler?.deleteVideo(it.id)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Log.d("Private Videos", e.message.toString())
                        } finally {
                            // The file, its stored duration and its list entry are removed even if
                            // the database cleanup failed; the entry on the UI thread.
                            File(item.path!!).delete()
                            internals.deleteDurationIfExists(item.path)
                            deleted.add(item)
                        }
                    }
                }
            } catch (e: Exception) {
                // An exception here, such as a null path, stops the loop, and items handled before
                // it stay deleted.
                Log.d("File delete", e.message.toString())
            } finally {
                uiThread {
                    // Drops the entries equal to the items collected in deleted.
                    internals.listInternals?.removeAll(deleted)
                    internals.progressDialog?.dismiss()
                    internals.fileStatusChanged = true
                    internals.exitActionMode()
                    internals.notifyDataSetChanged()
                }
            }
        }
        // The dialog closes at once while the deletion still runs.
        dialog?.dismiss()
    }
}
