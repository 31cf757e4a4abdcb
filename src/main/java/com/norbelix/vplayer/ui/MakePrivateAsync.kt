/*
 * Moves one video into the private folder on a background thread. It deletes matching favourites
 * records, copies the file over destFile and deletes the original. Then, on the UI thread, it
 * removes the entry at position if that delete succeeded and runs MakePrivateDone.
 */
package com.norbelix.vplayer.ui

import android.util.Log
import java.io.File
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class MakePrivateAsync(val internals: Internals, private val path: String?, private val sourceFile: File,
                                private val destFile: File,
                                private val position: Int): (AnkoAsyncContext<Internals>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<Internals>) {
        var moved = false
        try {
            // The finally runs the file move even when the favourites lookup throws. That
            // exception still reaches the outer catch, and the entry is still removed if the
            // delete succeeded.
            try{
                //Delete videos data from favourites if present
                val videos = internals.dbHandler?.getVideos()!!

                for (video in videos) {
                    if(video.path == path){
                        internals.dbHandler?.deleteVideo(video.id)
                    }
                }
            }finally {
                //Move file

                sourceFile.copyTo(target = destFile, overwrite = true)

                // The list entry is dropped, on the UI thread, only when the original is actually
                // deleted.
                moved = sourceFile.delete()

            }
        }catch (e: Exception){
            Log.d("File move", e.message.toString())
        }finally {
            receiver.uiThread { if (moved) internals.listInternals?.removeAt(position); MakePrivateDone(this)(it) }
        }
    }


}
