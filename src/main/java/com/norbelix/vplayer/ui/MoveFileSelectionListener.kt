package com.norbelix.vplayer.ui

import com.developer.filepicker.controller.DialogSelectionListener
import org.jetbrains.anko.doAsync

internal class MoveFileSelectionListener(val internals: Internals, val path: String?, val position: Int) : DialogSelectionListener {

    override fun onSelectedFilePaths(p0: Array<out String>?) {
        // Only the first picked path is used; with no selection desPath is null.
        val desPath = if(p0 != null) p0[0] else null
        internals.progressDialog?.show()

        internals.doAsync(task = MoveFileTask(this, desPath))
    }
}
