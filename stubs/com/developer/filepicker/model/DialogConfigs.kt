// Stand-in for com.developer.filepicker's DialogConfigs (a copy of angads25's folder picker, not
// served by any registry): written for this project, not the library's code. The constants the app
// uses, equal to angads25's served DialogConfigs, which its dialog reads.
package com.developer.filepicker.model

object DialogConfigs {
    const val SINGLE_MODE = com.github.angads25.filepicker.model.DialogConfigs.SINGLE_MODE
    const val DIR_SELECT = com.github.angads25.filepicker.model.DialogConfigs.DIR_SELECT
}
