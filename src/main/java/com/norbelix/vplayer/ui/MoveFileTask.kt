package com.norbelix.vplayer.ui

import android.widget.Toast
import java.io.File
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class MoveFileTask(private val moveFile: MoveFileSelectionListener, private val desPath: String?): (AnkoAsyncContext<Internals>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<Internals>) {
        // The target is desPath, a slash, then the name from codes, e.g. "/sdcard/Movies" gives
        // "/sdcard/Movies/" followed by that name.
        val target = File(desPath + "/" + moveFile.internals.codes.getName(moveFile.path))
        val source = File(moveFile.path!!)
        // A failed copy or delete counts as not moved: the original and its entry stay.
        val deleted = try { source.copyTo(target = target, overwrite = true); source.delete() } catch (e: Exception) { false }

        // The dialog is dismissed and the list refreshed whether or not the move worked.
        receiver.uiThread {
            // Checking the target confirms that the copy actually landed.
            if (deleted && target.exists()) {
                // The entry is removed on the UI thread, where the adapter reads the list.
                moveFile.internals.listInternals?.removeAt(moveFile.position)
                Toast.makeText(moveFile.internals, "File moved", Toast.LENGTH_SHORT).show()
                moveFile.internals.fileStatusChanged = true

            }else
                Toast.makeText(moveFile.internals, "Error moving files", Toast.LENGTH_SHORT).show()


            moveFile.internals.progressDialog?.dismiss()
            moveFile.internals.notifyDataSetChanged()
        }
    }

}
