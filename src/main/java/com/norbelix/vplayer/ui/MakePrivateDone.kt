/*
 * Closes one make-private run on the UI thread the way MakePrivateAllDone does: it dismisses the
 * dialog, flags the change and refreshes the adapter getView() selects, but it does not leave
 * action mode.
 */
package com.norbelix.vplayer.ui

internal class MakePrivateDone(private val makePrivate: MakePrivateAsync): (Internals) -> Unit {

    override fun invoke(it: Internals) {
        makePrivate.internals.progressDialog?.dismiss()
        makePrivate.internals.fileStatusChanged = true

        if(makePrivate.internals.getView())
            makePrivate.internals.mListAdapter?.notifyDataSetChanged()
        else
            makePrivate.internals.mGridAdapter?.notifyDataSetChanged()
    }

}
