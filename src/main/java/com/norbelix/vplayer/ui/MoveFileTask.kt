package com.norbelix.vplayer.ui

import android.widget.Toast
import java.io.File
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class MoveFileTask(private val moveFile: MoveFileSelectionListener, private val desPath: String?): (AnkoAsyncContext<Internals>) -> Unit {

    override fun invoke(p1: AnkoAsyncContext<Internals>) {
        // The target is desPath, a slash, then the name from codes, e.g. "/sdcard/Movies" gives
        // "/sdcard/Movies/" followed by that name.
        val file = File(desPath + "/" + moveFile.internals.codes.getName(moveFile.path))
        val file1 = File(moveFile.path!!)
        file1.copyTo(target = file, overwrite = true)
        val deleted = file1.delete()

        // The entry at position is removed even if the original could not be deleted.
        moveFile.internals.listInternals?.removeAt(moveFile.position)

        // The toast and dialog dismissal happen only when the source was deleted.
        if (deleted) {
            p1.uiThread {
                // Checking the target confirms that the copy actually landed.
                if (file.exists()) {
                    Toast.makeText(moveFile.internals, "File moved", Toast.LENGTH_SHORT).show()
                    moveFile.internals.fileStatusChanged = true

                }else
                    Toast.makeText(moveFile.internals, "Error moving files", Toast.LENGTH_SHORT).show()


                moveFile.internals.progressDialog?.dismiss()
                moveFile.internals.notifyDataSetChanged()
            }
        }
    }

}
