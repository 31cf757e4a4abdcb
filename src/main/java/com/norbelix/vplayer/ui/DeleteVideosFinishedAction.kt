package com.norbelix.vplayer.ui

internal class DeleteVideosFinishedAction(private val internals: Internals) : (Internals) -> Unit {
    /**
     * Must run on the UI thread, since it dismisses a dialog and notifies the adapter.
     */
    override fun invoke(it: Internals) {
        // dismiss progress when done
        internals.progressDialog?.dismiss()
        //set bool to true, fileStatus changed
        internals.fileStatusChanged = true
        //exit the action mode
        internals.exitActionMode()
        //and notify adapter
        internals.notifyDataSetChanged()
    }
}
