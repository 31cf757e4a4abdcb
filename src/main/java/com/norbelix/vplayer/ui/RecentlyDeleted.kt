/*
 * Shows the videos in the app's recycle-bin folder under Constants.rootPath as a list or a grid,
 * and lets the user restore, move or permanently delete them. onCreate builds the shared
 * listRecentlyDeleted once, and both adapters wrap that same list. The handlers change that list
 * and then rebuild or notify whichever adapter getView() selects. A long press enters an action
 * mode in which taps toggle each entry's checked flag, and the contextual delete and restore
 * actions work on all checked entries; outside that mode a tap opens a per-item popup. Batch file
 * work runs in doAsync blocks that hand list edits back to the UI thread, and fileStatusChanged
 * makes back navigation relaunch MainActivity once the bin's contents have changed.
 */
package com.norbelix.vplayer.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norbelix.vplayer.R
import com.norbelix.vplayer.constants.Constants
import com.norbelix.vplayer.helper.AutoFitGridLayoutManager
import com.norbelix.vplayer.helper.DataListRecentlyDeletedGridAdapter
import com.norbelix.vplayer.helper.DataListRecentlyDeletedListAdapter
import com.norbelix.vplayer.helper.HiddenCodes
import com.norbelix.vplayer.helper.ProgressDialogManager
import com.norbelix.vplayer.model.DataListInternal
import com.norbelix.vplayer.ui.settings.helper.SettingsHelper
import com.bumptech.glide.Glide
import com.developer.filepicker.controller.DialogSelectionListener
import com.developer.filepicker.model.DialogConfigs
import com.developer.filepicker.model.DialogProperties
import com.developer.filepicker.view.FilePickerDialog
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File

import net.igenius.customcheckbox.CustomCheckBox

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.error
import org.jetbrains.anko.find
import org.jetbrains.anko.info
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * Implementing AnkoLogger is what lets the bare error() and info() calls below write to the log
 * under this class's tag.
 */
class RecentlyDeleted : AppCompatActivity(), AnkoLogger {

    /**
     * Holds the single list that both adapters and all handlers share. It is only edited in place
     * after onCreate and never reassigned, so the adapters built there keep seeing the current
     * contents. Each entry's checked flag is the selection state used in action mode.
     */
    internal var listRecentlyDeleted: MutableList<DataListInternal>? = null
    private var mListAdapter: DataListRecentlyDeletedListAdapter? = null
    private var mGridAdapter: DataListRecentlyDeletedGridAdapter? = null
    /**
     * While true, the contextual menu is showing, taps toggle selection instead of opening the
     * popup, and onBackPressed leaves action mode instead of navigating.
     */
    var isInActionMode = false
    private var toolbar: Toolbar? = null
    internal var codes: HiddenCodes? = null
    internal var progressDialog: ProgressDialogManager? = null
    private lateinit var adContainer: FrameLayout
    /**
     * Set to true whenever a file leaves the bin folder and never reset to false. Once it is set,
     * onBackPressed starts MainActivity instead of doing normal back navigation.
     */
    internal var fileStatusChanged = false


    /**
     * The order of steps matters here. The list must exist before filesAdder receives it and
     * before the adapters are built. Both adapters must exist before the list or grid setter runs,
     * because the setters force-unwrap them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recently_deleted)

        // findView with id.
        toolbar = find(R.id.recentlyDeletedToolbar)
        adContainer = findViewById(R.id.recentlyDeletedAdContainer)

        setSupportActionBar(toolbar)
        setUpToolbar(supportActionBar)

        // create variable of classes.
        codes = HiddenCodes()
        listRecentlyDeleted = mutableListOf()

        loadBanner()

        progressDialog = ProgressDialogManager(this)

        val rootPath = Constants.rootPath
        // The bin is a fixed subfolder of Constants.rootPath. mkdirs creates it, and any missing
        // parents, on first launch so that filesAdder has a directory to read.
        val path = File(rootPath, "Recently deleted")
        if (!path.exists()) path.mkdirs()

        // get all the paths of all videos in "Recycle Bin".
        codes?.filesAdder(path.absolutePath, listRecentlyDeleted, this)
        // Logs each entry's name at error level for debugging. It changes no state.
        for (item in listRecentlyDeleted!!) {
            error("Path: ${item.nameOfFile}")
        }

        // Show message if no files in "Recycle Bin"
        if (listRecentlyDeleted == null || listRecentlyDeleted!!.isEmpty()) {
            // When the bin is empty, the message depends on the preference. If moving to the bin
            // is turned off, the layout's own text is shown in the error colour. If it is on, the
            // text is replaced with the hint that deleted items will appear here.
            if (!shouldMoveToRecycleBin()!!) {
                find<TextView>(R.id.option_message_recycle_bin).visibility = VISIBLE
                find<TextView>(R.id.option_message_recycle_bin).textColor = ContextCompat.getColor(this@RecentlyDeleted, R.color.color_error_toast)
            } else {
                find<TextView>(R.id.option_message_recycle_bin).visibility = VISIBLE
                find<TextView>(R.id.option_message_recycle_bin).text = getString(R.string.delete_items_will_shown_here)
            }
        }

        // initialize variable of adapters.
        mGridAdapter = DataListRecentlyDeletedGridAdapter(listRecentlyDeleted!!, this)
        // Both adapters are created up front over the same list, so switching layouts later needs
        // no reload. Only the adapter that getView() picks is attached.
        mListAdapter = DataListRecentlyDeletedListAdapter(listRecentlyDeleted!!, this)

        // Show list layout if selected, else load grid layout.
        if (getView()) listRecyclerViewSetter() else gridRecyclerViewSetter()
    }

    //Check if user has selected false for the pref named "Move to recycle bin"
    private fun shouldMoveToRecycleBin(): Boolean? {
        val mPrefs = getSharedPreferences(SettingsHelper.SETTINGS, Context.MODE_PRIVATE)
        return mPrefs.getBoolean(SettingsHelper.MOVE_TO_RB, true)
    }

    //Setup toolbar.
    private fun setUpToolbar(action: ActionBar?) {
        action?.title = getString(R.string.recycler_bin)
        action?.setHomeAsUpIndicator(R.drawable.ic_back)
        action?.setDisplayHomeAsUpEnabled(true)
        action?.setHomeButtonEnabled(true)

    }

    //Recycler view setup for list.
    private fun listRecyclerViewSetter() {
        find<RecyclerView>(R.id.recentlyDeleted_recyclerView).apply {
            layoutManager = LinearLayoutManager(this@RecentlyDeleted)
            setHasFixedSize(true)
            adapter = mListAdapter!!
        }
        // In action mode, a tap flips that entry's checked flag and recounts the checked entries
        // across the whole list to update the toolbar counter. For example, with entries 0 and 2
        // checked, tapping entry 1 sets the text to "3" followed by item_selected. Outside action
        // mode this tap does nothing.
        mListAdapter?.setOnClickListener(object : DataListRecentlyDeletedListAdapter.OnClick {
            override fun onClick(position: Int) {
                if (isInActionMode) {
                    listRecentlyDeleted?.get(position)?.checked = !(listRecentlyDeleted?.get(position)?.checked!!)
                    notifyDataSetChanged()
                    var selectedItems = 0
                    listRecentlyDeleted!!.forEach {
                        if (it.checked) selectedItems += 1
                    }
                    find<TextView>(R.id.toolbar_textView).text = "$selectedItems ${getString(R.string.item_selected)}"
                }
            }
        })
        // Opens the per-item popup, anchored to the tapped view, only when not selecting. Move and
        // delete from that popup therefore act on one position.
        mListAdapter?.setOnItemClickListener(object : DataListRecentlyDeletedListAdapter.OnItemClick {
            override fun onItemClick(position: Int, anchorView: View) {
                if (!isInActionMode) showPopupMenu(anchorView, listRecentlyDeleted!!, position)
            }

        })
        // Checks the pressed entry before calling enterActionMode, so that entry starts as the
        // first selection. This matches the "1" that exitActionMode pre-sets in the counter text.
        mListAdapter?.setOnLongClickListener(object : DataListRecentlyDeletedListAdapter.OnLongClick {
            override fun onLongClick(position: Int) {
                if (!isInActionMode) {
                    listRecentlyDeleted?.get(position)?.checked = true
                    enterActionMode()
                }
            }

        })

    }

    //Recycler view setup for grid.
    private fun gridRecyclerViewSetter() {
        // Mirrors listRecyclerViewSetter step by step, using the grid adapter, its listener
        // interfaces and AutoFitGridLayoutManager.
        find<RecyclerView>(R.id.recentlyDeleted_recyclerView).apply {
            layoutManager = AutoFitGridLayoutManager(this@RecentlyDeleted, 150)
            setHasFixedSize(true)
            adapter = mGridAdapter!!
        }
        // Uses the same toggle-and-recount as the list setter. Because the count is recomputed
        // from the full list on every tap, it stays correct after entries are removed.
        mGridAdapter?.setOnClickListener(object : DataListRecentlyDeletedGridAdapter.OnClick {
            override fun onClick(position: Int) {
                if (isInActionMode) {
                    listRecentlyDeleted?.get(position)?.checked = !(listRecentlyDeleted?.get(position)?.checked!!)
                    notifyDataSetChanged()
                    var selectedItems = 0
                    listRecentlyDeleted!!.forEach {
                        if (it.checked) selectedItems += 1
                    }
                    find<TextView>(R.id.toolbar_textView).text = "$selectedItems ${getString(R.string.item_selected)}"
                }
            }

        })
        mGridAdapter?.setOnItemClickListener(object : DataListRecentlyDeletedGridAdapter.OnItemClick {
            override fun onItemClick(position: Int, anchorView: View) {
                if (!isInActionMode) showPopupMenu(anchorView, listRecentlyDeleted!!, position)
            }

        })
        // The grid adapter's long-press callback also passes the CustomCheckBox, which is not used
        // here.
        mGridAdapter?.setOnLongClickListener(object : DataListRecentlyDeletedGridAdapter.OnLongClick {
            override fun onLongClick(position: Int, checkBox: CustomCheckBox) {
                if (!isInActionMode) {
                    listRecentlyDeleted?.get(position)?.checked = true
                    enterActionMode()
                }
            }

        })
    }


    /**
     * Checks three cases in priority order. If in action mode, it leaves that mode, clears every
     * checked flag and stays on this screen. Otherwise, if files changed, it starts MainActivity
     * and finishes this activity. Only when nothing changed does normal back navigation run.
     */
    override fun onBackPressed() {
        if (isInActionMode) {
            exitActionMode()
            notifyDataSetChanged()
        } else if (fileStatusChanged){
            startActivity<MainActivity>()
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Swaps the toolbar menu for the contextual one and shows the selection-counter bar. It then
     * notifies the active adapter so rows are rebound after isInActionMode changes.
     */
    private fun enterActionMode() {
        toolbar?.menu?.clear()
        toolbar?.inflateMenu(R.menu.recently_deleted_contextual_menu)
        find<RelativeLayout>(R.id.toolbar_relative_layout).visibility = VISIBLE
        isInActionMode = true
        notifyDataSetChanged()
    }

    /**
     * Reverses enterActionMode and clears every checked flag, but does not notify the adapter
     * itself; onBackPressed calls notifyDataSetChanged right after it. The counter text is reset
     * to "1" for the next long press, which always starts with one entry checked.
     */
    fun exitActionMode() {
        toolbar?.menu?.clear()
        toolbar?.inflateMenu(R.menu.recently_deleted_activity_toolbar)
        isInActionMode = false
        listRecentlyDeleted!!.forEach {
            it.checked = false
        }
        find<TextView>(R.id.toolbar_textView).text = "1 ${getString(R.string.item_selected)}"
        find<RelativeLayout>(R.id.toolbar_relative_layout).visibility = GONE
    }


    /**
     * Inflates the normal toolbar menu. enterActionMode and exitActionMode later swap the
     * toolbar's menu contents directly.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.recently_deleted_activity_toolbar, menu)
        return true
    }

    /**
     * Returns false only for ids it does not handle. The change-view and clear-bin items refuse to
     * act on an empty list and show a toast instead. The contextual delete asks for confirmation
     * first, while restore goes straight to the folder picker.
     */
    @SuppressLint("NonConstantResourceId")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.internals_toolbar_menu_changeView_recently_deleted -> if (listRecentlyDeleted == null || listRecentlyDeleted!!.isEmpty()) {
                Toast.makeText(this, "No files to show", Toast.LENGTH_SHORT).show()
            } else {
                showBottomSheet()
            }
            R.id.internals_toolbar_menu_clearRecycleBin_recently_deleted -> {
                if (listRecentlyDeleted == null || listRecentlyDeleted!!.isEmpty()) {
                    Toast.makeText(this, "No files to delete", Toast.LENGTH_SHORT).show()
                } else {
                    MaterialAlertDialogBuilder(this).apply {
                        setTitle(getString(R.string.empty_recycle_bin))
                        setMessage(getString(R.string.are_you_sure_))
                        setIcon(R.drawable.ic_delete)
                        setCancelable(false)
                        // DeleteAllListener works on every entry, checked or not. The dialog is
                        // not cancelable, so only Yes or No closes it.
                        setPositiveButton(getString(R.string.yes), DeleteAllListener())
                        setNegativeButton(getString(R.string.no)) { dialogInterface, _ -> dialogInterface.dismiss() }
                    }.create().show()
                }
            }
            R.id.recently_deleted_contextual_delete -> {
                MaterialAlertDialogBuilder(this).apply {
                    setTitle(getString(R.string.delete_items_))
                    setMessage(getString(R.string.this_i_irreversible))
                    setIcon(R.drawable.ic_delete)
                    setCancelable(false)
                    // A confirmed delete removes all checked entries through deleteVideos.
                    setPositiveButton(getString(R.string.yes)) { _, _ ->
                        deleteVideos()
                    }
                    setNegativeButton(getString(R.string.no)) { dialogInterface, _ -> dialogInterface.dismiss() }
                }.create().show()
            }
            R.id.recently_deleted_contextual_restore -> {
                restoreFiles()
            }
            else -> return false
        }
        return true

    }

    //Dialog for changing the view profile from list to grid and avice versa.
    private fun showBottomSheet() {
        val mDialog = BottomSheetDialog(this, R.style.BottomSheetDialog)
        val inflater = LayoutInflater.from(applicationContext)
        val view = inflater.inflate(R.layout.activity_internals_bottom_sheet,
                findViewById<ViewGroup>(R.id.bottom_sheet_container)
        )
        mDialog.setContentView(view)
        mDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Shows the tick next to the layout currently in use. INVISIBLE keeps the hidden tick's
        // space in the layout.
        if (getView()) {
            view.findViewById<ImageView>(R.id.bottom_listImageView).visibility = VISIBLE
            view.findViewById<ImageView>(R.id.bottom_gridImageView).visibility = INVISIBLE
        } else {
            view.findViewById<ImageView>(R.id.bottom_listImageView).visibility = INVISIBLE
            view.findViewById<ImageView>(R.id.bottom_gridImageView).visibility = VISIBLE
        }

        // Picking the layout already in use just closes the sheet. Picking the other layout saves
        // the choice with setView before the setter runs, because later notifyDataSetChanged calls
        // read getView() to decide which adapter to notify.
        view.findViewById<View>(R.id.bottom_sheet_listView).onClick {
            if (getView()) mDialog.dismiss() else {
                mDialog.dismiss()
                setView(true)
                listRecyclerViewSetter()
            }
        }
        view.findViewById<View>(R.id.bottom_sheet_gridView).onClick {
            if (getView()) {
                mDialog.dismiss()
                setView(false)
                gridRecyclerViewSetter()
            } else mDialog.dismiss()
        }
        // view.parent is the container that BottomSheetDialog.setContentView wrapped around the
        // inflated layout, and the sheet behaviour is taken from it.
        val bottomSheetBehavior = BottomSheetBehavior.from(view.parent as View)
        // Show the whole sheet once it is laid out.
        mDialog.setOnShowListener {
            bottomSheetBehavior.peekHeight = view.height
        }
        mDialog.show()
    }

    /**
     * Deletes the files of all checked entries on a background thread, skips paths that no longer
     * exist, and edits the list only on the UI thread. deleteStatus becomes true if at least one
     * delete succeeds. In that case every checked entry is removed, including ones whose delete
     * failed or whose file was missing: with checked A deleted and checked B missing, both leave
     * the list. If no delete succeeds, the list is kept, and exitActionMode then clears all
     * checks.
     */
    fun deleteVideos() {
        progressDialog?.show()
        doAsync {
            var deleteStatus = false
            listRecentlyDeleted?.forEach { item ->
                if (item.checked) {
                    val file = File(item.path)
                    if (file.exists()) {
                        // deleteRecursively also removes a directory's contents. It returns false
                        // if anything could not be deleted, which can happen after part of the
                        // tree is already gone.
                        val deleted = file.deleteRecursively()
                        if (!deleted) {
                            error("File delete failed.")
                        } else {
                            error("File deleted successfully.")
                            deleteStatus = true
                        }
                    }
                }
            }
            this@RecentlyDeleted.runOnUiThread {
                if (deleteStatus) {
                    fileStatusChanged = true
                    listRecentlyDeleted?.removeAll { it.checked }
                    if (getView()) listRecyclerViewSetter() else gridRecyclerViewSetter()
                }
                progressDialog?.dismiss()
                exitActionMode()
                toolbar?.title = getString(R.string.recycler_bin)
            }
        }
    }

    /**
     * Moves all checked entries into one folder that the user picks in a single-directory picker
     * rooted at external storage; only the first selected path is used. Each move uses renameTo.
     * The list removal below is keyed on checked, not on whether the move succeeded, so an entry
     * whose rename failed also leaves the list.
     */
    private fun restoreFiles() {
        val properties = DialogProperties().apply {
            selection_mode = DialogConfigs.SINGLE_MODE
            selection_type = DialogConfigs.DIR_SELECT
            offset = File(Environment.getExternalStorageDirectory().absolutePath)
            root = File(Environment.getExternalStorageDirectory().absolutePath)
            error_dir = File(Environment.getExternalStorageDirectory().absolutePath)
            extensions = null
            show_hidden_files = false
        }
        val dialog = FilePickerDialog(this, properties)
        dialog.setTitle("Choose folder to save restored files.")
        dialog.show()
        // The listener can be attached after show() because it only fires on a later user
        // confirmation.
        dialog.setDialogSelectionListener(object : DialogSelectionListener {
            override fun onSelectedFilePaths(files: Array<out String>?) {
                progressDialog?.show()
                doAsync {
                    listRecentlyDeleted?.forEach { item ->
                        if (item.checked) {
                            // The target path is the chosen folder plus the entry's nameOfFile;
                            // for example, a folder Movies and a file clip.mp4 give
                            // Movies/clip.mp4. If files is null, the text "null" becomes the
                            // folder part.
                            val destination = File("${files?.get(0)}/${item.nameOfFile}")
                            val moved = File(item.path).renameTo(destination)
                            if (moved) {
                                error("File Moving Successful.")
                                fileStatusChanged = true
                            } else error("File Moving Failed.")
                        }
                    }
                    // List edits and the media rescan run on the UI thread after all renames
                    // finish. The scan covers the whole external storage root, limited to the two
                    // video MIME types.
                    this@RecentlyDeleted.runOnUiThread {
                        //Update the mediaStore to prevent ghost items.
                        MediaScannerConnection.scanFile(
                            this@RecentlyDeleted,
                            arrayOf(Environment.getExternalStorageDirectory().absolutePath),
                            arrayOf("video/mp4", "video/m4v")
                        ) { path, uri ->
                            error("Path: $path\nURi: $uri")
                        }
                        listRecentlyDeleted?.removeAll { it.checked }
                        if (getView()) listRecyclerViewSetter() else gridRecyclerViewSetter()
                        progressDialog?.dismiss()
                        exitActionMode()
                        toolbar?.title = getString(R.string.recycler_bin)
                    }
                }

            }

        })
    }

    //Popup menu for a single item.
    private fun showPopupMenu(anchorView: View, filesList: MutableList<DataListInternal>, position: Int) {
        // Each callback captures position when the menu opens. moveFile and deleteVideo later
        // remove the list entry by that index.
        popupMenu {
            section {
                item {
                    label = "Move to"
                    icon = R.drawable.ic_folder
                    callback = {
                        moveFile(filesList[position].path, position)
                    }
                }
                item {
                    label = "Show details"
                    icon = R.drawable.ic_detail
                    callback = {
                        showDetailsDialog(filesList, position)
                    }
                }
                item {
                    label = getString(R.string.delete_from_recycle_bin)
                    icon = R.drawable.ic_delete
                    callback = {
                        deleteVideo(filesList[position].path, position)
                    }
                }
            }
        }.show(this, anchorView)
    }

    /**
     * Moves one file to a picked folder with renameTo and keeps its on-disk name, taken from path
     * rather than nameOfFile. On success it rescans storage, removes the entry at position and
     * rebuilds the layout; position must still point to the same entry. On failure it shows a
     * toast and leaves the list unchanged.
     */
    fun moveFile(path: String?, position: Int) {
        val properties = DialogProperties().apply {
            selection_mode = DialogConfigs.SINGLE_MODE
            selection_type = DialogConfigs.DIR_SELECT
            offset = File(Environment.getExternalStorageDirectory().absolutePath)
            root = File(Environment.getExternalStorageDirectory().absolutePath)
            error_dir = File(Environment.getExternalStorageDirectory().absolutePath)
            extensions = null
            show_hidden_files = false
        }
        val dialog = FilePickerDialog(this, properties)
        dialog.setTitle("Choose folder to store file in")
        dialog.show()
        dialog.setDialogSelectionListener(object : DialogSelectionListener {
            override fun onSelectedFilePaths(files: Array<out String>?) {
                val file = File(path)
                val destination = "${files?.get(0)}/${File(path).name}"
                val destinationFile = File(destination)
                val move = file.renameTo(destinationFile)
                if (move) {
                    fileStatusChanged = true
                    error("File Successfully Moved")
                    MediaScannerConnection.scanFile(
                        this@RecentlyDeleted,
                        arrayOf(Environment.getExternalStorageDirectory().absolutePath),
                        arrayOf("video/mp4", "video/m4v")
                    ) { newPath, uri ->
                        error("Path: $newPath\nURi: $uri")
                    }
                    listRecentlyDeleted?.removeAt(position)
                    if (getView()) listRecyclerViewSetter() else gridRecyclerViewSetter()
                    notifyDataSetChanged()
                } else {
                    Toast.makeText(this@RecentlyDeleted, "Failed", Toast.LENGTH_SHORT).show()
                    error("File move fail")
                }
                error("path new: $destination")
            }

        })
    }

    /**
     * Fills a custom dialog from the entry at position. The dialog is not cancelable, so only its
     * close button dismisses it. The location line always shows the bin's name, not the file's
     * path.
     */
    fun showDetailsDialog(filesList: MutableList<DataListInternal>, position: Int) {
        val mDialogView = layoutInflater.inflate(R.layout.file_details_dialog, null, false)

        val builder = AlertDialog.Builder(this).apply {
            setCancelable(false)
            setView(mDialogView)
        }
        val mAlertDialog = builder.create()
        mAlertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val dismissDialog: ImageButton = mDialogView.findViewById(R.id.dismiss_dialog_button_file)
        val thumbnail: ImageView = mDialogView.findViewById(R.id.dialog_file_thumbnail)
        val address: TextView = mDialogView.findViewById(R.id.dialog_file_address)
        val size: TextView = mDialogView.findViewById(R.id.dialog_file_size)
        val duration: TextView = mDialogView.findViewById(R.id.dialog_file_duration)

        duration.text = filesList[position].duration

        // Glide decodes a bitmap from the file path for the preview and falls back to image_broken
        // if loading fails.
        Glide.with(this).asBitmap().thumbnail().centerCrop().load(filesList[position].path).error(R.drawable.image_broken).into(thumbnail)


        dismissDialog.onClick {
            mAlertDialog.dismiss()
        }

        address.text = getString(R.string.recycler_bin)
        mDialogView.findViewById<TextView>(R.id.title_textView_file).text = filesList[position].nameOfFile
        size.text = filesList[position].fileSize
        mAlertDialog.show()
    }


    /**
     * Permanently deletes one entry after confirmation, synchronously in the Yes callback. If the
     * file is already gone, nothing happens and the entry stays. If deletion fails, only a log
     * line is written. On success, the entry at position is removed and the layout is rebuilt.
     */
    fun deleteVideo(path: String?, position: Int) {
        MaterialAlertDialogBuilder(this).apply {
            setTitle(getString(R.string.delete_video_))
            setMessage(getString(R.string.are_you_sure_))
            setIcon(R.drawable.ic_delete)
            setCancelable(false)
            setPositiveButton(getString(R.string.yes_delete)) { _, _ ->
                val file = File(path)
                if (file.exists()) {
                    val deleted = file.deleteRecursively()
                    if (!deleted) {
                        error("File deletion failed.")
                    } else {
                        fileStatusChanged = true
                        error("File deleted successfully.")
                        listRecentlyDeleted?.removeAt(position)
                        if (getView()) listRecyclerViewSetter() else gridRecyclerViewSetter()
                        notifyDataSetChanged()
                    }
                }
            }
            setNegativeButton(getString(R.string.no)) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
        }.create().show()
    }

    /**
     * Notifies only the adapter for the current layout. The other adapter is rebound when its
     * setter re-attaches it to the RecyclerView.
     */
    fun notifyDataSetChanged() {
        if (getView()) mListAdapter?.notifyDataSetChanged() else mGridAdapter?.notifyDataSetChanged()
    }

    // Save the user's layout choice (true for list layout).
    private fun setView(value: Boolean) {
        codes?.setVideoView(value, this)
    }

    // Check the pref if user has selected list layout.
    fun getView(): Boolean {
        // Force-unwraps codes, so this must not run before onCreate assigns codes. Every layout
        // decision in this class goes through this method.
        return codes?.getVideoView(this)!!
    }

    /**
     * The ad size is set before loadAd because an AdView needs a size before it can load. The view
     * is added to adContainer first.
     */
    private fun loadBanner() {
        //Load bottom banner
        val adView = AdView(this)
        adView.adUnitId = getString(R.string.activity_recently_deleted_banner_ad_unit_id)
        val adSize = getAdSize()
        val adRequest = AdRequest.Builder().build()
        adContainer.addView(adView)
        adView.adSize = adSize
        adView.loadAd(adRequest)

    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner. For example, 1080 px at
     * density 2.75 gives 392.7, which truncates to 392 dp.
     */
    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val adWidthPixels = outMetrics.widthPixels
        val density = outMetrics.density
        val adWidth = (adWidthPixels / density).toInt()
        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            this,
            adWidth
        )
    }


    //<editor-fold desc="Doasync">

    private inner class DeleteVideosTask : (AnkoAsyncContext<RecentlyDeleted>) -> Unit {
        /**
         * Runs as a doAsync body with the activity as context. It deletes the file of each checked
         * entry with File.delete, which does not remove non-empty folders. Every checked entry is
         * added to deleted whether or not delete returned true. The finally block removes those
         * entries, leaves action mode and notifies the adapter on the UI thread, even if an
         * exception stopped the loop partway.
         */
        override fun invoke(task: AnkoAsyncContext<RecentlyDeleted>) {
            val deleted = ArrayList<DataListInternal>()
            try {
                // iterate over a copy; checked items leave the original list on the UI thread
                val listTemp = ArrayList<DataListInternal>()
                listTemp.addAll(listRecentlyDeleted!!)
                for (content in listTemp) {
                    if (content.checked) {
                        val fileDel = File(content.path!!)
                        fileDel.delete()

                        deleted.add(content)
                    }

                }
            } catch (e: Exception) {
                Log.d("File move", e.message.toString())
            } finally {
                task.uiThread {
                    listRecentlyDeleted?.removeAll(deleted)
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
        /**
         * Deletes one file off the UI thread and removes the list entry only when delete returned
         * true. The dialog is dismissed right away, before the background delete finishes.
         */
        override fun onClick(di: DialogInterface, i: Int) {
            this@RecentlyDeleted.doAsync {
                val fileDel = File(path!!)
                val success = fileDel.delete()

                uiThread {
                    // Removes by the index captured when the dialog was built, not by path, on
                    // the UI thread where the adapter reads the list.
                    if (success) it.listRecentlyDeleted?.removeAt(position)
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
     * A dialog listener whose only action is to close the dialog. It holds no state, so one object
     * serves every dialog.
     */
    private object DismissDeleteVideoListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    /**
     * Restores one file into the picked folder by copying it and then deleting the source. The
     * target name comes from codes.getName(path). The entry at position is removed and
     * fileStatusChanged is set only when delete returned true and the copy exists. Otherwise an
     * error toast is shown. The progress dialog is dismissed in both cases.
     */
    inner class MoveFileListener (private val path: String?, private val position: Int) : DialogSelectionListener {
        override fun onSelectedFilePaths(files: Array<String>?) {

            val mPath = files?.get(0)
            progressDialog?.show()

            this@RecentlyDeleted.doAsync {
                // If mPath or the name is null, the text "null" appears in the built path.
                val newPath = File("$mPath/" + codes?.getName(path))
                val oldPath = File(path!!)

                // Passing true lets the copy replace a file of the same name at the destination.
                // The source is deleted only after copyTo returns; a failed copy or delete leaves
                // the file and its entry in the bin.
                val fileDeleted = try { oldPath.copyTo(newPath, true); oldPath.delete() } catch (e: Exception) { false }
                uiThread {
                    if (fileDeleted && newPath.exists()) {
                        it.listRecentlyDeleted?.removeAt(position)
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

    inner class DeleteAllListener :DialogInterface.OnClickListener{
        /**
         * Tries to delete the file of every entry in the list, not only the checked ones. It sets
         * fileStatusChanged even if no file was actually removed. The progress dialog is shown
         * first, and the confirmation dialog is dismissed at once while the work continues in the
         * background.
         */
        override fun onClick(di: DialogInterface?, i: Int) {

            progressDialog?.show()
            this@RecentlyDeleted.doAsync{
                try {
                    // If a delete throws, the remaining files are skipped; finally keeps in the
                    // list only the files still on disk.
                    for (content in listRecentlyDeleted!!){
                        val fileDel = File(content.path!!)
                        fileDel.delete()
                    }
                }catch (e:Exception){
                    Log.d("File delete",e.message!!)
                }finally {
                    uiThread {
                        // An entry leaves the list only when its file is gone from disk. For
                        // example, with three entries where the second could not be deleted, the
                        // first and third are removed, the second stays, and the toast reports an
                        // error because the list is not empty.
                        it.listRecentlyDeleted?.removeAll { content -> !File(content.path!!).exists() }
                        it.fileStatusChanged = true
                        it.progressDialog?.dismiss()
                        if (it.getView()) {
                            it.mListAdapter?.notifyDataSetChanged()
                        }else{
                            it.mGridAdapter?.notifyDataSetChanged()
                        }
                        Toast.makeText(it,if (it.listRecentlyDeleted.isNullOrEmpty()) "Files deleted successfully" else "Error deleting files",Toast.LENGTH_SHORT).show()
                    }
                }
            }

            di!!.dismiss()

        }
    }

    /**
     * Same dismiss-only behaviour as DismissDeleteVideoListener.
     */
    private object DismissOptionsListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    inner class DeleteSelectedListener :DialogInterface.OnClickListener{
        /**
         * Delegates to deleteVideos, which shows the progress dialog, starts its own background
         * task and returns immediately. This block then dismisses the dialog, notifies the adapter
         * and shows a fixed success message on the UI thread.
         */
        override fun onClick(di: DialogInterface?, i: Int) {

            progressDialog?.show()
            this@RecentlyDeleted.doAsync{
                try {
                    deleteVideos()
                }catch (e:Exception){
                    Log.d("File delete",e.message!!)
                }finally {
                    uiThread {
                        // deleteVideos removes the deleted entries itself.
                        it.progressDialog?.dismiss()
                        it.notifyDataSetChanged()

                        Toast.makeText(it,"selected files deleted successfully",Toast.LENGTH_SHORT).show()
                    }
                }
            }
            di!!.dismiss()
        }
    }

    /**
     * Same dismiss-only behaviour as DismissDeleteVideoListener.
     */
    private object DismissOptionsListenerAlt : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    //</editor-fold>
}
