/*
 * Removes every favourites record whose path matches the item, as a task nested in
 * MakePrivateAllAsync's async context. The !! throws if dbHandler or its video list is null.
 */
package com.norbelix.vplayer.ui

import com.norbelix.vplayer.model.DataListInternal
import org.jetbrains.anko.AnkoAsyncContext

internal class MakePrivateAllDeleteFavourites(private val makePrivateAll: MakePrivateAllAsync, private val item: DataListInternal): (AnkoAsyncContext<AnkoAsyncContext<Internals>>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<AnkoAsyncContext<Internals>>) {
        //Delete videos data from favourites if present
        val videos = makePrivateAll.internals.dbHandler?.getVideos()!!

        for (video in videos) {
            if(video.path == item.path){
                makePrivateAll.internals.dbHandler?.deleteVideo(video.id)
            }
        }
    }

}
