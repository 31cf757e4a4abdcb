// Stand-in for com.developer.filepicker's FilePickerDialog (a copy of angads25's folder picker, not
// served by any registry): written for this project, not the library's code. It is angads25's served
// FilePickerDialog, which lists the folders and does the picking; the only addition is
// setDialogSelectionListener for com.developer's listener type, forwarded to angads25's listener.
package com.developer.filepicker.view

import android.content.Context
import com.developer.filepicker.controller.DialogSelectionListener
import com.developer.filepicker.model.DialogProperties

class FilePickerDialog(context: Context, properties: DialogProperties) :
    com.github.angads25.filepicker.view.FilePickerDialog(context, properties) {

    fun setDialogSelectionListener(listener: DialogSelectionListener?) {
        setDialogSelectionListener(
            com.github.angads25.filepicker.controller.DialogSelectionListener { files ->
                listener?.onSelectedFilePaths(files)
            })
    }
}
