/*
 * Closes a make-private-all run on the UI thread: it dismisses the progress dialog, flags the file
 * change and leaves action mode. It then refreshes the list adapter if getView() is true,
 * otherwise the grid adapter.
 */
package com.norbelix.vplayer.ui

internal class MakePrivateAllDone(private val makePrivateAll: MakePrivateAllAsync): (Internals) -> Unit {

    override fun invoke(it: Internals) {
        makePrivateAll.internals.progressDialog?.dismiss()
        makePrivateAll.internals.fileStatusChanged = true
        makePrivateAll.internals.exitActionMode()

        if(makePrivateAll.internals.getView())
            makePrivateAll.internals.mListAdapter?.notifyDataSetChanged()
        else
            makePrivateAll.internals.mGridAdapter?.notifyDataSetChanged()
    }
}
