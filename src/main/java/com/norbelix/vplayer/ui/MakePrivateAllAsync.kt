/*
 * Moves every checked video into the private folder on a background thread, then updates the
 * shared list on the UI thread. For each checked entry it schedules a
 * MakePrivateAllDeleteFavourites task, copies the file under the name codes.getName returns,
 * deletes the original and its stored duration, and records the entry. On the UI thread, recorded
 * entries leave listInternals, a toast reports a failure and MakePrivateAllDone finishes the
 * action.
 */
package com.norbelix.vplayer.ui

import android.util.Log
import com.norbelix.vplayer.model.DataListInternal
import java.io.File
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

internal class MakePrivateAllAsync(val internals: Internals, private val privateVideos: File): (AnkoAsyncContext<Internals>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<Internals>) {
        val moved = ArrayList<DataListInternal>()
        var failed = false
        try {
            val data =  ArrayList<DataListInternal>()

            // Iterate over a copy; moved entries leave listInternals on the UI thread.
            data.addAll(internals.listInternals!!)

            for(videoData in data){

                if(videoData.checked) {
                    try{
                        // The task is given this object rather than internals, and reaches
                        // internals through it.
                        receiver.doAsync(task = MakePrivateAllDeleteFavourites(this, videoData))

                    }catch (e: Exception){
                        Log.d("Private Videos", e.message.toString())
                    }finally {
                        //Move file
                        val destFile = File(privateVideos.absolutePath,
                                internals.codes.getName(videoData.path))

                        Log.d("Internals", "makePrivate: $videoData")
                        val sourceFile = File(videoData.path!!)
                        sourceFile.copyTo(target = destFile, overwrite = true)
                        sourceFile.delete()

                        //delete duration if exists
                        internals.deleteDurationIfExists(videoData.path.toString())
                        moved.add(videoData)


                    }
                }
            }


        }catch (e: Exception){
            Log.d("File move", e.message.toString())
            // Only an exception that escapes the loop sets this, and that exception also stops the
            // loop; entries moved before it are still removed.
            failed = true
        }finally {
            receiver.uiThread {
                internals.listInternals?.removeAll(moved)
                if (failed) internals.toast("Error moving files")
                MakePrivateAllDone(this)(it)
            }
        }
    }


}
