/*
 * Shows the videos of one folder, named by the "path" extra, in a list or grid RecyclerView, and
 * lets the user play, share, copy, move, hide, delete or favourite them. onCreate hands the folder
 * path to a background task, and the adapters' tap, menu-button and long-press callbacks then
 * route through the methods here. A long press checks one entry and swaps the toolbar to a
 * contextual menu; while that mode lasts, taps toggle checked flags and the menu actions work on
 * the checked entries of listInternals. File work runs in background tasks or file-picker
 * listeners that are given this activity, so they can reach its internal fields such as
 * progressDialog, listInternals and fileStatusChanged. Playback stores the chosen queue as JSON in
 * shared preferences before VideoPlayer starts with only a start index.
 */
package com.norbelix.vplayer.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norbelix.vplayer.R
import com.norbelix.vplayer.constants.Constants
import com.norbelix.vplayer.helper.AutoFitGridLayoutManager
import com.norbelix.vplayer.helper.DataListInternalGridAdapter
import com.norbelix.vplayer.helper.DataListInternalListAdapter
import com.norbelix.vplayer.helper.DatabaseHandler
import com.norbelix.vplayer.helper.HiddenCodes
import com.norbelix.vplayer.helper.ProgressDialogManager
import com.norbelix.vplayer.helper.T
import com.norbelix.vplayer.model.DataListFavourite
import com.norbelix.vplayer.model.DataListInternal
import com.norbelix.vplayer.model.DataListPlay
import com.norbelix.vplayer.ui.settings.helper.SettingsHelper
import com.norbelix.vplayer.ui.videoPlayer.VideoPlayer
import com.bumptech.glide.Glide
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
import com.google.gson.Gson

import java.io.File
import java.util.ArrayList

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

/**
 * Both view setters read the same listInternals, so an adapter position is used directly as an
 * index into it; the stored view choice decides which adapter notifyDataSetChanged refreshes.
 */
class Internals : AppCompatActivity(), AnkoLogger {

    companion object {
        private const val TAG = "Internals"
    }

    /**
     * Created in onCreate; addToFavourite reads existing favourites and adds new ones through it.
     */
    internal var dbHandler: DatabaseHandler? = null
    /**
     * Shown before file work starts; addToFavourite dismisses it itself, while background tasks
     * reach it through this internal field.
     */
    internal var progressDialog: ProgressDialogManager? = null
    internal var mListAdapter: DataListInternalListAdapter? = null
    internal var mGridAdapter: DataListInternalGridAdapter? = null
    /**
     * Entries of the folder; click handlers index it with adapter positions, so its order must
     * match what the adapters display.
     */
    internal var listInternals: MutableList<DataListInternal>? = null
    /**
     * Read by onBackPressed: when true, leaving the screen relaunches MainActivity instead of just
     * finishing.
     */
    internal var fileStatusChanged = false
    private var selectionList: List<DataListInternal>? = null
    private var toolbar: Toolbar? = null
    /**
     * True while the contextual menu is shown; it turns taps into selection toggles and blocks the
     * popup menu and further long presses.
     */
    var isInActionMode = false
    /**
     * lateinit, so it must be found in onCreate before loadBanner adds the ad view to it.
     */
    private lateinit var adContainer: FrameLayout
    /**
     * Supplies display names from paths and stores the list/grid choice used by getView and
     * setView.
     */
    internal val codes = HiddenCodes()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_internals)
        progressDialog = ProgressDialogManager(this)

        toolbar = findViewById(R.id.internals_toolbar)
        // Must come before loadBanner, which touches adContainer; reading a lateinit field earlier
        // throws.
        adContainer = findViewById(R.id.internalsAdContainer)
        loadBanner()

        // The !! throws if the activity is started without a "path" string extra.
        val path = intent.getStringExtra("path")!!
        setSupportActionBar(toolbar)
        // The toolbar title is the folder name that codes.getName derives from the path.
        toolbarSetter(supportActionBar, codes.getName(path))
        // Start with empty lists so handlers have non-null data before the background load runs.
        listInternals = ArrayList()
        selectionList = ArrayList()
        dbHandler = DatabaseHandler(this)

        // Load the videos of the folder in the background, then show them in the chosen view
        doAsync(task = OnCreateTask(this@Internals, path))
    }

    /**
     * Each setting is skipped when there is no support action bar; a tap on the back arrow arrives
     * as android.R.id.home in onOptionsItemSelected.
     */
    private fun toolbarSetter(actionBar: ActionBar?, name: String) {
        if (actionBar != null) actionBar.setHomeButtonEnabled(true)
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true)
        if (actionBar != null) actionBar.setHomeAsUpIndicator(R.drawable.ic_back)
        if (actionBar != null) actionBar.title = name
    }

    /**
     * Puts mListAdapter in a vertical linear layout and wires its three callbacks; showBottomSheet
     * calls it when switching to list view. mListAdapter must already exist, since the !! throws
     * otherwise.
     */
    internal fun listRecyclerViewSetter() {
        val recyclerView = findViewById<RecyclerView>(R.id.internals_RecyclerView)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mListAdapter!!
        if (mListAdapter != null) {
            mListAdapter!!.setOnClickListener(object : DataListInternalListAdapter.OnClick {
                override fun onClick(position: Int) {
                    // In action mode a tap flips the entry's checked flag and recounts all checked
                    // entries; e.g. with positions 0 and 3 checked, tapping 3 unchecks it and the
                    // toolbar shows "1 " followed by the item_selected text.
                    if (isInActionMode) {
                        if (listInternals != null) {
                            val data = listInternals!![position]
                            data!!.checked = !listInternals?.get(position)?.checked!!
                        }
                        // Redraw so the changed check state shows before the count is updated.
                        notifyDataSetChanged()
                        var counter = 0
                        for (it in listInternals!!) {
                            if (it.checked) counter++
                        }
                        val textView = findViewById<TextView>(R.id.toolbar_textView)
                        textView.text = "$counter ${getString(R.string.item_selected)}"
                    } else {
                        // Outside action mode the whole folder becomes the play queue and the
                        // tapped position the start index; e.g. tapping the third of five videos
                        // queues all five and starts at index 2.
                        val list = ArrayList<DataListPlay>()

                        listInternals!!.forEach {
                            list.add(DataListPlay(it.path, it.nameOfFile))
                        }

                        passPathAndIndex(list, position)
                    }
                }
            })
        }
        if (mListAdapter != null) {
            mListAdapter!!.setOnItemClickListener(object : DataListInternalListAdapter.OnItemClick {
                override fun onItemClick(position: Int, anchorView: View) {
                    // The per-item popup menu is only offered outside action mode.
                    if (!isInActionMode) {
                        showPopupMenu(anchorView, listInternals!!, position)
                    }
                }
            })
        }
        if (mListAdapter != null) {
            mListAdapter!!.setOnLongClickListener(object : DataListInternalListAdapter.OnLongClick {
                override fun onLongClick(position: Int) {
                    // The long-pressed entry is checked before the mode starts, so the selection
                    // begins with exactly one item.
                    if (!isInActionMode) {
                        listInternals?.get(position)?.checked = true
                        enterActionMode()
                    }
                }
            })
        }
    }

    /**
     * Same wiring as listRecyclerViewSetter but for mGridAdapter in an AutoFitGridLayoutManager;
     * the handlers are duplicated, so a change to one setter's handlers needs the same change in
     * the other to keep both views alike.
     */
    internal fun gridRecyclerViewSetter() {
        val recyclerView = findViewById<RecyclerView>(R.id.internals_RecyclerView)
        val layoutManager = AutoFitGridLayoutManager(this, 180)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mGridAdapter!!

        if (mGridAdapter != null) {
            mGridAdapter!!.setOnClickListener(object : DataListInternalGridAdapter.OnClick {
                override fun onClick(position: Int) {
                    if (isInActionMode) {
                        if (listInternals != null) {
                            val data = listInternals!![position]
                            // Flips the entry's checked flag, exactly as in the list view.
                            data!!.checked = !listInternals?.get(position)?.checked!!
                        }
                        notifyDataSetChanged()
                        var counter = 0
                        for (it in listInternals!!) {
                            if (it.checked) counter++
                        }
                        val textView = findViewById<TextView>(R.id.toolbar_textView)
                        textView.text = "$counter ${getString(R.string.item_selected)}"
                    } else {
                        val list = ArrayList<DataListPlay>()

                        listInternals!!.forEach {
                            list.add(DataListPlay(it.path, it.nameOfFile))
                        }

                        passPathAndIndex(list, position)
                    }
                }
            })
        }
        if (mGridAdapter != null) {
            mGridAdapter!!.setOnItemClickListener(object : DataListInternalGridAdapter.OnItemClick {
                override fun onItemClick(position: Int, anchorView: View) {
                    if (!isInActionMode) {
                        showPopupMenu(anchorView, listInternals!!, position)
                    }
                }
            })
        }
        if (mGridAdapter != null) {
            mGridAdapter!!.setOnLongClickListener(object : DataListInternalGridAdapter.OnLongClick {
                override fun onLongClick(position: Int) {
                    if (!isInActionMode) {
                        listInternals?.get(position)?.checked = true
                        enterActionMode()
                    }
                }
            })
        }
    }

    /**
     * Inflates the normal toolbar menu; enterActionMode and exitActionMode later swap menus on the
     * toolbar directly.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.internal_activity_toolbar, menu)
        return true
    }

    /**
     * Contextual items act on checked entries of listInternals; unknown IDs return false and every
     * handled one returns true. The result of the super call is not used.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.internals_contextual_add_to_favourite -> {
                addToFavourite()
            }
            R.id.internals_toolbar_menu_changeView -> {
                // The view switch is only offered when entries exist; the action-mode flag is
                // cleared before the sheet opens.
                if (!listInternals.isNullOrEmpty()) {
                    isInActionMode = false

                    showBottomSheet()
                } else {
                    Toast.makeText(this, "No files to show", Toast.LENGTH_SHORT).show()
                }
            }
            R.id.internals_contextual_copy_files -> {
                copyFiles()
            }
            R.id.internals_contextual_move_files -> {
                moveFiles()
            }
            R.id.internals_contextual_make_private -> {
                // Hiding files needs a pattern to have been set first, as recorded in shared
                // preferences.
                if (patternGetIsOkay()) {
                    makePrivate()
                } else {
                    T(this).toast(
                        T.ERROR,
                        getString(R.string.set_s_p_first),
                        T.LENGTH_LONG,
                        true
                    )
                }
            }
            R.id.internals_contextual_delete -> {
                // The MOVE_TO_RB setting, true by default, chooses between moving to the recycle
                // folder and permanent deletion.
                if (shouldMoveToRecycleBin()) {
                    deleteVideos()
                } else {
                    deletePermanently()
                }
            }
            R.id.internals_contextual_play_selected -> {
                playFiles()
            }
            else -> return false
        }
        return true
    }

    /**
     * With no favourites stored, every checked entry is added. Otherwise each checked entry is
     * compared by nameOfFile with the stored favourites and skipped on a match; e.g. with a.mp4
     * and b.mp4 checked and a.mp4 already a favourite, only b.mp4 is added and the
     * some_already_in_favourite toast shows. Exceptions are only logged, and finally still
     * dismisses the dialog, leaves action mode and redraws.
     */
    private fun addToFavourite() {
        var listSent = false
        var someSent = false
        try {
            progressDialog?.show()

            if (dbHandler?.getVideos().isNullOrEmpty()) {
                listInternals!!.forEach {
                    if (it.checked) {
                        dbHandler?.addVideo(it)
                    }
                }

            } else {

                val listdatafavourite: MutableList<DataListFavourite> = mutableListOf()
                // Favourites are read once into a local list before the loop.
                listdatafavourite.addAll(dbHandler?.getVideos()!!)

                // Only add checked videos that are not already among the favourites
                listInternals!!.forEach {
                    if (it.checked) {
                        for (dlf in listdatafavourite) {
                            if (it.nameOfFile == dlf.nameOfFile) {
                                listSent = true
                                someSent = true
                                break
                            }
                            // Reset for each non-matching favourite; a match breaks out with
                            // listSent true, so after the loop it tells whether this entry's name
                            // was found.
                            listSent = false
                        }
                        if (!listSent) {
                            dbHandler?.addVideo(it)
                        }
                    }
                }
            }

        } catch (e: Exception) {
            Log.d("addToFavourite", "${e.message}")
        } finally {
            // someSent stays true once any checked entry matched, so one duplicate switches the
            // message for the whole batch.
            if (someSent) {
                Toast.makeText(this, getString(R.string.some_already_in_favourite), Toast.LENGTH_SHORT).show()
            } else {

                Toast.makeText(this, getString(R.string.vids_add_t_fav), Toast.LENGTH_SHORT).show()
            }
            progressDialog?.dismiss()
            exitActionMode()
            notifyDataSetChanged()
        }
    }

    /**
     * Restores the normal menu, clears every checked flag and hides the selection bar, but does
     * not redraw; callers refresh the adapter themselves.
     */
    internal fun exitActionMode() {
        toolbar?.menu?.clear()
        toolbar?.inflateMenu(R.menu.internal_activity_toolbar)
        isInActionMode = false
        listInternals!!.forEach { it.checked = false }
        val textView = findViewById<TextView>(R.id.toolbar_textView)
        // The counter text is reset to one item because the next long press enters action mode
        // with exactly one entry checked.
        textView.text = "1 ${getString(R.string.item_selected)}"
        findViewById<RelativeLayout>(R.id.toolbar_relative_layout).visibility = View.GONE
    }

    /**
     * Redraws so the adapters show selection state for the newly checked entry.
     */
    private fun enterActionMode() {
        toolbar?.menu?.clear()
        toolbar?.inflateMenu(R.menu.inernal_contextual_menu)
        findViewById<RelativeLayout>(R.id.toolbar_relative_layout).visibility = View.VISIBLE
        isInActionMode = true
        notifyDataSetChanged()
    }

    /**
     * getView true means list view; the check marks show the current choice. Tapping the current
     * view only dismisses, while tapping the other stores the choice and rebuilds the RecyclerView
     * with the matching adapter.
     */
    private fun showBottomSheet() {
        val dialog = BottomSheetDialog(this@Internals, R.style.BottomSheetDialog)


        val bottomSheetView = LayoutInflater.from(applicationContext)
            .inflate(R.layout.activity_internals_bottom_sheet, findViewById(R.id.bottom_sheet_container))

        dialog.setContentView(bottomSheetView)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        if (getView()) {
            bottomSheetView.findViewById<ImageView>(R.id.bottom_listImageView).visibility = View.VISIBLE
            bottomSheetView.findViewById<ImageView>(R.id.bottom_gridImageView).visibility = View.INVISIBLE
        } else {
            bottomSheetView.findViewById<ImageView>(R.id.bottom_listImageView).visibility = View.INVISIBLE
            bottomSheetView.findViewById<ImageView>(R.id.bottom_gridImageView).visibility = View.VISIBLE
        }

        bottomSheetView.findViewById<View>(R.id.bottom_sheet_listView).onClick {
            if (!getView()) {
                dialog.dismiss()
                setView(true)
                listRecyclerViewSetter()
            } else {
                dialog.dismiss()
            }
        }

        bottomSheetView.findViewById<View>(R.id.bottom_sheet_gridView).onClick {
            if (getView()) {
                dialog.dismiss()
                setView(false)
                gridRecyclerViewSetter()
            } else {
                dialog.dismiss()
            }
        }

        // The behavior belongs to the dialog's container around the inflated view, hence the
        // parent lookup.
        val behavior = BottomSheetBehavior.from(bottomSheetView.parent as View)
        dialog.setOnShowListener {
            // Once shown, the peek height equals the sheet's measured height, so the whole sheet
            // is visible on opening.
            behavior.peekHeight = bottomSheetView.height
        }

        dialog.show()
    }

    /**
     * Every callback indexes filesList with the position captured when the menu was opened.
     */
    private fun showPopupMenu(anchorView: View, filesList: List<DataListInternal>, position: Int) {
        popupMenu {
            section {
                item {
                    label = "Share"
                    callback = { shareVideo(filesList[position].path) }
                }
                item {
                    label = "Details"
                    callback = { showDetailsDialog(filesList, position) }
                }
                item {
                    label = "Copy"
                    callback = { copyFile(filesList[position].path) }
                }
                item {
                    label = "Move"
                    callback = { moveFile(filesList[position].path, position) }
                }
                item {
                    label = "Make private"
                    callback = {
                        if (patternGetIsOkay()) {
                            makePrivate(filesList[position].path, position)
                        } else {
                            T(this@Internals).toast(T.ERROR, getString(R.string.set_s_p_first), T.LENGTH_LONG, true)
                        }
                    }
                }
                item {
                    label = "Delete"
                    callback = { deleteVideo(filesList[position].path, position) }
                }
            }
        }.show(this, anchorView)
    }

    /**
     * The target is "Private videos" under rootPath/.nonmedia, keeping the file's name; the folder
     * is created on first use. The move itself runs in MakePrivateAsync, which also gets the
     * position.
     */
    private fun makePrivate(path: String?, position: Int) {
        val root = Constants.rootPath
        val extDir = File("$root/.nonmedia/")
        val dir = File(extDir, "Private videos")
        if (!dir.exists()) dir.mkdirs()

        val parent = dir.absolutePath
        val name = codes.getName(path)
        val destination = File(parent, name)
        val source = File(path)

        progressDialog?.show()

        doAsync(task = MakePrivateAsync(this@Internals, path, source, destination, position))

    }

    /**
     * MakePrivateAllAsync moves every checked item, then resets the selection and hides the
     * progress dialog.
     */
    private fun makePrivate() {
        // Same target folder as the single-file overload.
        val root = File(Constants.rootPath, "/.nonmedia/")
        val dir = File(root, "Private videos")
        if (!dir.exists()) dir.mkdirs()

        progressDialog?.show()
        doAsync(task = MakePrivateAllAsync(this@Internals, dir))

    }

    /**
     * Checked entries, in list order, form the queue, starting at index 0; finally starts playback
     * even when building the queue throws.
     */
    private fun playFiles() {
        val list = ArrayList<DataListPlay>()

        try {
            listInternals!!.forEach {
                if (it.checked) {
                    list.add(DataListPlay(it.path, it.nameOfFile))
                }
            }
        } catch (ex: Exception) {
            throw RuntimeException(ex)
        } finally {
            passPathAndIndex(list, 0)
        }

    }

    /**
     * Lets the user pick one folder under external storage, with hidden folders not listed;
     * MoveFilesSelectionListener handles the chosen folder for the checked entries.
     */
    private fun moveFiles() {
        val properties = DialogProperties()
        properties.selection_mode = DialogConfigs.SINGLE_MODE
        properties.selection_type = DialogConfigs.DIR_SELECT
        properties.offset = File(Environment.getExternalStorageDirectory().absolutePath)
        properties.root = File(Environment.getExternalStorageDirectory().absolutePath)
        properties.error_dir = File(Environment.getExternalStorageDirectory().absolutePath)
        properties.extensions = null
        properties.show_hidden_files = false
        var dialog = FilePickerDialog(this@Internals, properties)
        dialog.setTitle("Choose folder to move files")
        dialog.show()
        dialog.setDialogSelectionListener(MoveFilesSelectionListener(this@Internals))

    }

    /**
     * The queue is saved before VideoPlayer starts with only the "index" extra, so the player must
     * read the queue from preferences. finally starts the player even if saving throws.
     */
    private fun passPathAndIndex(arrayList: ArrayList<DataListPlay>, index: Int) {
        try {
            setPathList(arrayList)
        } finally {
            startActivity<VideoPlayer>("index" to index)
        }
    }

    /**
     * Same picker as moveFiles; the listener receives the single path and its position.
     */
    private fun moveFile(path: String?, position: Int) {
        val properties = DialogProperties()
        properties.selection_mode = DialogConfigs.SINGLE_MODE
        properties.selection_type = DialogConfigs.DIR_SELECT
        properties.offset = File(Environment.getExternalStorageDirectory().absolutePath)
        properties.root = File(Environment.getExternalStorageDirectory().absolutePath)
        properties.error_dir = File(Environment.getExternalStorageDirectory().absolutePath)
        properties.extensions = null
        properties.show_hidden_files = false
        var dialog = FilePickerDialog(this@Internals, properties)
        dialog.setTitle("Choose folder to move file")
        dialog.show()
        dialog.setDialogSelectionListener(MoveFileSelectionListener(this@Internals, path, position))


    }

    /**
     * Same picker setup; CopyFilesListener handles copying into the chosen folder.
     */
    private fun copyFiles() {
        val properties = DialogProperties()
        properties.selection_mode = DialogConfigs.SINGLE_MODE
        properties.selection_type = DialogConfigs.DIR_SELECT
        properties.offset = File(Environment.getExternalStorageDirectory().absolutePath)
        properties.root = File(Environment.getExternalStorageDirectory().absolutePath)
        properties.error_dir = File(Environment.getExternalStorageDirectory().absolutePath)
        properties.extensions = null
        properties.show_hidden_files = false
        val dialog = FilePickerDialog(this@Internals, properties)
        dialog.setTitle("Choose folder to place in.")
        dialog.show()
        dialog.setDialogSelectionListener(CopyFilesListener(this@Internals))


    }

    /**
     * Same picker setup for one file; CopyFileListener gets its source path.
     */
    private fun copyFile(srcPath: String?) {
        val properties = DialogProperties()
        properties.selection_mode = DialogConfigs.SINGLE_MODE
        properties.selection_type = DialogConfigs.DIR_SELECT
        properties.offset = File(Environment.getExternalStorageDirectory().absolutePath)
        properties.root = File(Environment.getExternalStorageDirectory().absolutePath)
        properties.error_dir = File(Environment.getExternalStorageDirectory().absolutePath)
        properties.extensions = null
        properties.show_hidden_files = false
        var dialog = FilePickerDialog(this@Internals, properties)
        dialog.setTitle("Choose folder to copy file")
        dialog.show()
        dialog.setDialogSelectionListener(CopyFileListener(this@Internals, srcPath))


    }

    override fun onBackPressed() {

        // The first back press only leaves action mode and redraws the current view.
        if (isInActionMode) {
            exitActionMode()
            if (getView()) {
                mListAdapter?.notifyDataSetChanged()
            } else {
                mGridAdapter?.notifyDataSetChanged()
            }

        } else {
            // After a file change MainActivity is started again and this screen finishes, instead
            // of the default back behavior.
            if (fileStatusChanged) {
                startActivity<MainActivity>()
                finish()
            } else {
                super.onBackPressed()
            }
        }

    }

    /**
     * Builds a separate list holding the same entries for the confirmation listener; nothing is
     * deleted unless the positive button is pressed.
     */
    private fun deletePermanently() {
        val list: MutableList<DataListInternal> = mutableListOf()
        listInternals!!.forEach { list.add(it) }

        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.delete_))
            .setIcon(R.drawable.ic_delete)
            .setMessage(getString(R.string.this_i_irreversible))
            .setPositiveButton(getString(R.string.yes_delete), DeletePermanentlyClickListener(this, list))
            .setNegativeButton(getString(R.string.no)) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * "Recently deleted" under rootPath is created if missing before the background move starts.
     */
    private fun deleteVideos() {
        val root = Constants.rootPath
        val extDir = File(root)
        val dir = File(extDir, "Recently deleted")
        if (!dir.exists()) dir.mkdirs()
        progressDialog?.show()

        // Each checked file keeps its name in "Recently deleted". A file with the same name already
        // there is replaced.
        doAsync(task = DeleteVideosAsync(this@Internals, dir))
    }

    /**
     * Single-file version; DeleteVideoAction gets the path, the recycle folder and the position.
     */
    private fun deleteVideo(path: String?, position: Int) {
        val root = Constants.rootPath
        val extDir = File(root)
        val dir = File(extDir, "Recently deleted")
        if (!dir.exists()) dir.mkdirs()
        progressDialog?.show()

        doAsync(task = DeleteVideoAction(this@Internals, path, dir, position))


    }

    /**
     * Only the adapter of the active view is refreshed; the other one is redrawn when a view
     * setter attaches it again.
     */
    internal fun notifyDataSetChanged() {
        if (getView()) {
            mListAdapter?.notifyDataSetChanged()
        } else {
            mGridAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * The file is shared as a content URI from the FileProvider whose authority is the package
     * name plus ".provider"; the read-grant flag lets the receiving app open it. A null path
     * throws at the !!.
     */
    internal fun shareVideo(path: String?) {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "video/*"
        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "$packageName.provider", File(path!!)))
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_video_using_)))
    }

    /**
     * The dialog cannot be cancelled by tapping outside or by back; only the dismiss button closes
     * it. Glide draws a frame from the video path and falls back to image_broken on failure.
     */
    internal fun showDetailsDialog(filesList: List<DataListInternal>, position: Int) {
        val dialogView = layoutInflater.inflate(R.layout.file_details_dialog, null, false)
        val builder = AlertDialog.Builder(this)
            .setCancelable(false)
            .setView(dialogView)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val imageButton = dialogView.findViewById<ImageButton>(R.id.dismiss_dialog_button_file)
        val title = dialogView.findViewById<TextView>(R.id.title_textView_file)
        val dialog_thumbnail = dialogView.findViewById<ImageView>(R.id.dialog_file_thumbnail)
        val location = dialogView.findViewById<TextView>(R.id.dialog_file_address)
        val size = dialogView.findViewById<TextView>(R.id.dialog_file_size)
        val duration = dialogView.findViewById<TextView>(R.id.dialog_file_duration)
        duration.text = filesList[position].duration

        Glide.with(this)
            .asBitmap()
            .thumbnail()
            .centerCrop()
            .load(filesList[position].path)
            .error(R.drawable.image_broken)
            .into(dialog_thumbnail)

        imageButton.onClick { dialog.dismiss() }

        location.text = filesList[position].path
        title.text = filesList[position].nameOfFile
        size.text = filesList[position].fileSize


        dialog.show()
    }

    /**
     * Defaults to true, so a missing setting means files go to the recycle folder.
     */
    private fun shouldMoveToRecycleBin(): Boolean {
        return getSharedPreferences(
            SettingsHelper.SETTINGS, Context.MODE_PRIVATE
        ).getBoolean(SettingsHelper.MOVE_TO_RB, true)
    }

    /**
     * true stores list view, false grid view.
     */
    private fun setView(value: Boolean) {
        codes.setVideoView(value, this@Internals)
    }

    internal fun getView(): Boolean {
        return codes.getVideoView(this@Internals)
    }

    /**
     * Defaults to false, so without a stored flag the private actions show an error toast instead.
     */
    private fun patternGetIsOkay(): Boolean {
        return getSharedPreferences(
            "2131755061_universal_prefs",
            Context.MODE_PRIVATE
        ).getBoolean("2131755061_pattern_set", false)
    }

    /**
     * Drops the stored duration under the given name; removing a missing key does nothing.
     */
    internal fun deleteDurationIfExists(name: String?) {
        getSharedPreferences("vplayer_devuser_video_duration", Context.MODE_PRIVATE).edit().remove(name).apply()
    }

    /**
     * The queue is saved as one JSON array under a single key; apply updates the in-memory
     * preferences at once, so VideoPlayer in the same process can read it right away.
     */
    private fun setPathList(list: ArrayList<DataListPlay>) {
        val sharedPreferences = getSharedPreferences("2131755061_universal_prefs", Context.MODE_PRIVATE)
        val gson = Gson()
        val json = gson.toJson(list)
        sharedPreferences.edit().putString("2131755061_play_list", json).apply()
    }

    /**
     * The banner size is computed before loading; the AdView is added to the container first and
     * then sized and loaded.
     */
    private fun loadBanner() {
        val adView = AdView(this)
        adView.adUnitId = getString(R.string.activity_internals_banner_ad_unit_id)
        val adSize = getAdSize()
        val adRequest = AdRequest.Builder().build()

        adContainer.addView(adView)
        adView.adSize = adSize
        adView.loadAd(adRequest)
    }

    /**
     * The anchored adaptive banner takes its width in dp, computed as pixels divided by density
     * and truncated; e.g. 1080 px at density 2.75 gives 392.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density
        val adWidthPixels = outMetrics.widthPixels.toFloat()

        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }
}
