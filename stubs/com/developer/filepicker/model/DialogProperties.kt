// Stand-in for com.developer.filepicker's DialogProperties (a copy of angads25's folder picker, not
// served by any registry): written for this project, not the library's code. It is angads25's
// served DialogProperties (selection_mode, selection_type, root, error_dir, offset, extensions) plus
// the show_hidden_files field the copy added. angads25 1.1.1 has no such option: its dialog lists
// every readable folder, so the field is kept for the callers but has no effect.
package com.developer.filepicker.model

class DialogProperties : com.github.angads25.filepicker.model.DialogProperties() {
    @JvmField
    var show_hidden_files: Boolean = false
}
