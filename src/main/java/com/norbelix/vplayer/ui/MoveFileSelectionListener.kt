package com.norbelix.vplayer.ui

import com.developer.filepicker.controller.DialogSelectionListener
import org.jetbrains.anko.doAsync
import java.io.File

internal class MoveFileSelectionListener(val internals: Internals, val path: String?, val position: Int) : DialogSelectionListener {

    override fun onSelectedFilePaths(files: Array<out String>?) {
        // Only the first picked path is used; with no selection, or the video's own folder, nothing
        // is moved.
        val desPath = files?.getOrNull(0) ?: return
        if (File(desPath, internals.codes.getName(path)).canonicalFile == File(path!!).canonicalFile) return
        internals.progressDialog?.show()

        internals.doAsync(task = MoveFileTask(this, desPath))
    }
}
