package com.norbelix.vplayer.ui

import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.norbelix.vplayer.helper.DataListRecentlyDeletedGridAdapter
import com.norbelix.vplayer.helper.DataListRecentlyDeletedListAdapter
import com.norbelix.vplayer.helper.HiddenCodes
import com.norbelix.vplayer.helper.ProgressDialogManager
import com.norbelix.vplayer.model.DataListInternal
import com.developer.filepicker.controller.DialogSelectionListener
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.info
import org.jetbrains.anko.uiThread
import java.io.File

class RecentlyDeleted : AppCompatActivity(), View.OnCreateContextMenuListener, AnkoLogger {

    //<editor-fold desc="fields">
    private var codes: HiddenCodes? = null
    private var mGridAdapter: DataListRecentlyDeletedGridAdapter? = null
    private var mListAdapter: DataListRecentlyDeletedListAdapter? = null
    private var progressDialog: ProgressDialogManager? = null
    private var listRecentlyDeleted: ArrayList<DataListInternal>? = null
    /**
     * Set to true only after a restore leaves the file at its new location.
     */
    private var fileStatusChanged: Boolean = false


    //</editor-fold>

    //<editor-fold desc="Doasync">

    private inner class DeleteVideosTask : (AnkoAsyncContext<RecentlyDeleted>) -> Unit {
        override fun invoke(task: AnkoAsyncContext<RecentlyDeleted>) {
            try {
                // iterate over a copy so checked items can be removed from the original list
                val listTemp = ArrayList<DataListInternal>()
                listTemp.addAll(listRecentlyDeleted!!)
                for (content in listTemp) {
                    if (content.checked) {
                        val mPath = content.path
                        val fileDel = File(mPath!!)
                        // The result of delete() is ignored, so a checked entry leaves the list
                        // whether or not its file was removed.
                        fileDel.delete()

                        listRecentlyDeleted?.remove(content)
                    }

                }
            } catch (e: Exception) {
                Log.d("File move", e.message.toString())
            } finally {
                // The finally block dismisses the progress dialog, leaves action mode and
                // refreshes the views even if a delete or the path check throws partway through.
                task.uiThread {
                    progressDialog?.dismiss()
                    exitActionMode()
                    notifyDataSetChanged()
                }
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="DialogListener">

    private inner class DeleteVideoListener (private val path: String?, private val position: Int) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            // Deletion runs off the main thread, and the dialog is dismissed at once without
            // waiting for it.
            this@RecentlyDeleted.doAsync {
                val fileDel = File(path!!)
                val success = fileDel.delete()
                // Removes by the index captured when the dialog was built, not by path.
                listRecentlyDeleted?.removeAt(position)

                uiThread {
                    it.notifyDataSetChanged()

                    if (success) {
                        it.info("Video deleted")
                    }
                }
            }
            di.dismiss()
        }
    }

    /**
     * These listeners hold no state, so one shared object serves every dialog.
     */
    private object DismissDeleteVideoListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    inner class MoveFileListener (private val path: String?, private val position: Int) : DialogSelectionListener {
        override fun onSelectedFilePaths(files: Array<String>?) {

            // Only the first selected path is used as the target directory.
            val mPath = files?.get(0)
            progressDialog?.show()

            this@RecentlyDeleted.doAsync {
                // The restored file gets the name codes.getName(path) gives inside the chosen
                // directory.
                val newPath = File("$mPath/" + codes?.getName(path))
                val oldPath = File(path!!)

                // Passing true lets the copy replace a file of the same name at the destination.
                oldPath.copyTo(newPath, true)
                // The source is deleted only after copyTo returns; if the copy throws, this line
                // is not reached.
                val fileDeleted = oldPath.delete()
                listRecentlyDeleted?.removeAt(position)
                if (fileDeleted){
                    uiThread {
                        if (newPath.exists()) {
                            Toast.makeText(it, "File restored", Toast.LENGTH_SHORT).show()
                            it.fileStatusChanged=true
                        }else{
                            Toast.makeText(it, "Error moving files", Toast.LENGTH_SHORT).show()
                        }
                        it.progressDialog?.dismiss()
                        it.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    inner class DeleteAllListener :DialogInterface.OnClickListener{
        override fun onClick(di: DialogInterface?, i: Int) {

            progressDialog?.show()
            this@RecentlyDeleted.doAsync{
                try {
                    // If a delete throws, the remaining files are skipped, but finally still
                    // clears the whole list.
                    for (content in listRecentlyDeleted!!){
                        val fileDel = File(content.path!!)
                        fileDel.delete()
                    }
                }catch (e:Exception){
                    Log.d("File delete",e.message!!)
                }finally {
                    uiThread {
                        it.listRecentlyDeleted?.clear()
                        it.progressDialog?.dismiss()
                        // getView() decides which of the two adapters is refreshed.
                        if (it.getView()) {
                            it.mListAdapter?.notifyDataSetChanged()
                        }else{
                            it.mGridAdapter?.notifyDataSetChanged()
                        }
                        Toast.makeText(it,"Files deleted successfully",Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // The dialog closes straight away while deletion continues in the background.
            di!!.dismiss()

        }
    }

    private object DismissOptionsListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    inner class DeleteSelectedListener :DialogInterface.OnClickListener{
        override fun onClick(di: DialogInterface?, i: Int) {

            progressDialog?.show()
            this@RecentlyDeleted.doAsync{
                try {
                    deleteVideos()
                }catch (e:Exception){
                    Log.d("File delete",e.message!!)
                }finally {
                    uiThread {
                        it.listRecentlyDeleted?.clear()
                        it.progressDialog?.dismiss()
                        it.notifyDataSetChanged()

                        Toast.makeText(it,"selected files deleted successfully",Toast.LENGTH_SHORT).show()
                    }
                }
            }
            di!!.dismiss()
        }
    }

    private object DismissOptionsListenerAlt : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    //</editor-fold>



}
