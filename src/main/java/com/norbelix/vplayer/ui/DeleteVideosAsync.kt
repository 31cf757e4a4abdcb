/*
 * Moves every checked video into the recently deleted folder on a background thread, then updates
 * the shared list on the UI thread. For each checked entry it schedules a separate favourites
 * cleanup, copies the file under the name codes.getName returns, deletes the original and its
 * stored duration, and records the entry. Recorded entries leave listInternals, and
 * DeleteVideosFinishedAction runs once the loop ends or fails.
 */
package com.norbelix.vplayer.ui

import android.util.Log
import com.norbelix.vplayer.model.DataListInternal
import java.io.File
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

//move the checked videos to the recently deleted folder
internal class DeleteVideosAsync(private val internals: Internals, private val recentlyDeleted: File) : (AnkoAsyncContext<Internals>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<Internals>) {
        val moved = ArrayList<DataListInternal>()
        try {
            // Iterate over a copy; moved entries leave listInternals on the UI thread, where the
            // adapters read it.
            val data =  ArrayList<DataListInternal>()

            data.addAll(internals.listInternals!!)

            for(videoData in data){

                if(videoData.checked) {
                    try{
                        // The favourites cleanup runs as its own task, alongside the file move
                        // below.
                        receiver.doAsync(task = DeleteVideosFavouriteAction(internals, videoData))

                    }catch (e: Exception){
                        Log.d("Private Videos", e.message.toString())
                    }finally {
                        //Move file
                        val privateVideo = File(recentlyDeleted.absolutePath,
                                internals.codes.getName(videoData.path))

                        Log.d("Internals", "makePrivate: $videoData")
                        val source = File(videoData.path!!)

                        // A throw here ends the whole loop. With three checked videos and a
                        // failure on the second, only the first leaves the list.
                        source.copyTo(target = privateVideo, overwrite = true)
                        source.delete()


                        //delete duration if exists
                        internals.deleteDurationIfExists(videoData.path)
                        moved.add(videoData)


                    }
                }
            }


        }catch (e: Exception){
            Log.d("File move", e.message.toString())
        }finally {
            receiver.uiThread { internals.listInternals?.removeAll(moved); DeleteVideosFinishedAction(internals)(it) }
        }
    }


}
