/*
 * Removes from the database each stored video whose path equals the item's path, ignoring the
 * receiver. It throws if dbHandler or its video list is null.
 */
package com.norbelix.vplayer.ui

import com.norbelix.vplayer.model.DataListInternal
import org.jetbrains.anko.AnkoAsyncContext

internal class DeleteVideosFavouriteAction(private val internals: Internals, private val item: DataListInternal) : (AnkoAsyncContext<AnkoAsyncContext<Internals>>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<AnkoAsyncContext<Internals>>) {
        internals.dbHandler?.getVideos()!!.forEach {
            if (it.path == item.path) {
                internals.dbHandler?.deleteVideo(it.id)
            }
        }
    }

}
