package com.norbelix.vplayer.ui

import java.io.File
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

internal class DeleteVideoAction(
    private val internals: Internals,
    private val path: String?, private val file: File, private val position: Int
) : (AnkoAsyncContext<Internals>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<Internals>) {
        var moved = false
        try {
            try {
                internals.dbHandler?.getVideos()!!.forEach {
                    if (it.path == path) {
                        internals.dbHandler?.deleteVideo(it.id)
                    }
                }
            } finally {
                // move the file into the recently deleted folder
                val oldFile = File(path.toString())
                // Copy then delete rather than rename; a same-named file already in the folder is
                // replaced.
                oldFile.copyTo(File(file.absolutePath, internals.codes.getName(path)), true)
                // The entry at position is removed, on the UI thread, only when the original was
                // deleted; position must still point at that item.
                moved = oldFile.delete()
            }
        } catch (e: Exception) {
            // the list is refreshed anyway; a failed move shows the error toast below
        } finally {
            // The UI refresh runs whether the move succeeded or not.
            receiver.uiThread {
                if (moved) internals.listInternals?.removeAt(position) else internals.toast("Error moving files")
                internals.progressDialog?.dismiss()
                internals.notifyDataSetChanged()
                internals.fileStatusChanged = true
            }
        }
    }
}
