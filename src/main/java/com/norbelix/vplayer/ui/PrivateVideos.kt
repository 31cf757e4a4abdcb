/*
 * Shows the videos kept in a hidden folder under Constants.rootPath as either a list or a grid,
 * and lets the user play, share, delete, reveal and inspect them. onCreate makes sure the folder
 * exists and hands it to LoadVideosTask on a background thread, while a progress dialog is
 * showing. The privateVideos list is shared by both adapters' listeners, and each entry's checked
 * flag holds the selection while action mode is on. The saved layout choice from getView decides
 * which adapter gets refreshed, so the matching adapter must exist before its setter attaches it.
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
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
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
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norbelix.vplayer.R
import com.norbelix.vplayer.constants.Constants
import com.norbelix.vplayer.helper.AutoFitGridLayoutManager
import com.norbelix.vplayer.helper.DataListPrivateVideosGridAdapter
import com.norbelix.vplayer.helper.DataListPrivateVideosListAdapter
import com.norbelix.vplayer.helper.HiddenCodes
import com.norbelix.vplayer.helper.ProgressDialogManager
import com.norbelix.vplayer.model.DataListInternal
import com.norbelix.vplayer.model.DataListPlay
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
 * Silences warnings for deprecated calls used below, such as windowManager.defaultDisplay,
 * Display.getMetrics, Environment.getExternalStorageDirectory and the AdView.adSize setter.
 */
@Suppress("DEPRECATION")
class PrivateVideos : AppCompatActivity(), AnkoLogger {

    /**
     * Nullable because it is only found in onCreate. Its menu is swapped between the normal and
     * contextual menus as action mode starts and ends.
     */
    private var toolbar: Toolbar? = null
    /**
     * Must be assigned before loadBanner runs, because loadBanner adds the ad view to it.
     */
    private lateinit var adContainer: FrameLayout

    /**
     * Shown before the background load in onCreate and again before a bulk delete.
     */
    internal var progressDialog: ProgressDialogManager? = null

    /**
     * Starts empty in onCreate. The click listeners index it by adapter position, so it must stay
     * in the same order as the data the adapters display.
     */
    internal var privateVideos: MutableList<DataListInternal>? = null
    /**
     * While true, a tap toggles selection, popup menus and long presses are ignored, and Back
     * leaves the mode instead of leaving the screen.
     */
    var isInActionMode = false

    /**
     * Stores and reads the list-or-grid choice used by getView and setView.
     */
    internal lateinit var codes: HiddenCodes

    /**
     * Only one adapter is attached at a time; getView decides which one notifyDataSetChanged
     * refreshes.
     */
    internal var mListAdapter: DataListPrivateVideosListAdapter? = null
    internal var mGridAdapter: DataListPrivateVideosGridAdapter? = null

    /**
     * When true, Back starts MainActivity and finishes this screen instead of doing a plain back.
     */
    internal var fileStatusChanged = false

    /**
     * Runs at construction, before onCreate, so codes is ready before any layout choice is read.
     */
    init {
        codes = HiddenCodes()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_videos)

        toolbar = findViewById(R.id.privateVideosToolbar)
        adContainer = findViewById(R.id.privateVideosAdContainer)

        setSupportActionBar(toolbar)
        setUpToolbar(supportActionBar)

        progressDialog = ProgressDialogManager(this)
        // Shown before the load starts so the screen is not blank while the folder is scanned.
        progressDialog?.show()

        privateVideos = mutableListOf()

        loadBanner()

        // File(parent, child) joins the parts and drops the extra separator. With rootPath R, the
        // folder becomes R/.nonmedia/Private videos.
        val privateVideosPath = File(Constants.rootPath + "/.nonmedia/","Private videos")

        // mkdirs also creates missing parents such as .nonmedia. Its result is not checked.
        if(!privateVideosPath.exists()){
            privateVideosPath.mkdirs()
        }

        // Anko's doAsync runs the task off the UI thread. The task receives this activity and the
        // folder.
        doAsync(task = LoadVideosTask(this@PrivateVideos,privateVideosPath))
    }

    private fun setUpToolbar(actionBar: ActionBar?){
        actionBar?.title = getString(R.string.private_videos)
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returns true so the menu inflated below is displayed.
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.private_videos_toolbar_menu, menu)
        return true
    }

    /**
     * Returns true for every id it handles and false for any other id, so the framework can keep
     * looking for a handler.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.pv_changePattern -> {
                // Opens the pattern screen with the extra value 2 and finishes this one. The user
                // comes back only through a fresh launch.
                startActivity<PatternLockActivity>("2131755061_operation_pattern" to 2)
                finish()
            }
            R.id.pv_changeStyle -> {
                // The layout sheet opens only when there is at least one video; otherwise a toast
                // is shown and the item still counts as handled.
                if (privateVideos != null && privateVideos!!.isNotEmpty()) {
                    showBottomSheet()
                } else {
                    Toast.makeText(this,"No files to show",Toast.LENGTH_SHORT).show()
                    return true
                }

            }
            R.id.pv_contextual_delete ->{
                // Asks for confirmation before deleteVideos runs for the checked entries. "No"
                // closes the dialog through OptionsDismissListener.
                MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.delete_items_))
                    .setIcon(R.drawable.ic_delete)
                    .setMessage(getString(R.string.this_i_irreversible))
                    .setPositiveButton(getString(R.string.yes_delete)) { dialog, _ ->
                        deleteVideos()
                        dialog.dismiss()
                    }
                    .setNegativeButton(getString(R.string.no), OptionsDismissListener)
                    .show()
            }
            // Calls the no-argument overload, which works on the current selection rather than on
            // one path.
            R.id.pv_contextual_make_visible ->{
                makeVisible()
            }
            else -> return false
        }
        return true
    }
    /**
     * Attaches the list layout. mListAdapter must already be set, or the !! throws before any
     * listener is wired.
     */
    internal fun listRecyclerViewSetter(){
        val mPrivateVideosRecyclerView = findViewById<RecyclerView>(R.id.privateVideosRecyclerView)

        mPrivateVideosRecyclerView.layoutManager = LinearLayoutManager(this)
        mPrivateVideosRecyclerView.adapter = mListAdapter!!

        mListAdapter?.setOnClickListener(object : DataListPrivateVideosListAdapter.OnClick{
            override fun onClick(position: Int) {
                if (isInActionMode) {
                    // Flips the tapped entry's selection, then refreshes so the row shows its new
                    // checked state.
                    privateVideos?.get(position)?.checked = !privateVideos?.get(position)?.checked!!
                    notifyDataSetChanged()
                    // Recounts the whole list after each toggle. For example, with 5 videos and 2
                    // checked, the toolbar reads "2" followed by the item_selected text.
                    var selectedItems = 0
                    privateVideos!!.forEach {
                        if (it.checked)
                            selectedItems++
                    }
                    val title = findViewById<TextView>(R.id.toolbar_textView)
                    title.text = "$selectedItems ${getString(R.string.item_selected)}"
                }else {
                    // Passes every video in list order, not just the tapped one, so the player
                    // receives the whole folder and starts at position.
                    val arrayList = ArrayList<DataListPlay>()

                    for (item in privateVideos!!)
                        arrayList.add(DataListPlay(item.path, item.nameOfFile))

                    passPathAndIndex(arrayList,position)
                }
            }
        })
        // The per-item menu opens anchored to the tapped view, and only outside action mode.
        mListAdapter?.setOnItemClickListener(object : DataListPrivateVideosListAdapter.OnItemClick{
            override fun onItemClick(position: Int, itemView: View) {
                if (!isInActionMode){
                    showPopupMenu(itemView,privateVideos!!,position)
                }
            }
        })
        // A long press checks the pressed item and starts action mode. Once in the mode, further
        // long presses do nothing.
        mListAdapter?.setOnLongClickListener(object : DataListPrivateVideosListAdapter.OnLongClick{
            override fun onLongClick(position: Int) {
                if (!isInActionMode) {
                    privateVideos?.get(position)?.checked = true
                    enterActionMode()
                }
            }
        })
    }

    /**
     * Grid counterpart of listRecyclerViewSetter, with the same listener rules. mGridAdapter must
     * already be set before this is called.
     */
    internal fun gridRecyclerViewSetter(){
        val mPrivateVideosRecyclerView = findViewById<RecyclerView>(R.id.privateVideosRecyclerView)

        val glm = AutoFitGridLayoutManager(this, 180)
        mPrivateVideosRecyclerView.layoutManager = glm
        mPrivateVideosRecyclerView.adapter = mGridAdapter!!

        mGridAdapter?.setOnClickListener(object : DataListPrivateVideosGridAdapter.OnClick{
            override fun onClick(position: Int) {
                if (isInActionMode){
                    privateVideos?.get(position)?.checked = !privateVideos?.get(position)?.checked!!
                    notifyDataSetChanged()
                    var selectedItems = 0
                    privateVideos!!.forEach {
                        if (it.checked)
                            selectedItems++
                    }
                    val title:TextView = findViewById(R.id.toolbar_textView)
                    title.text = "$selectedItems ${getString(R.string.item_selected)}"
                }else {
                    val arrayList = ArrayList<DataListPlay>()

                    for (item in privateVideos!!)
                        arrayList.add(DataListPlay(item.path,item.nameOfFile))

                    passPathAndIndex(arrayList,position)
                }
            }
        })

        mGridAdapter?.setOnItemClickListener(object : DataListPrivateVideosGridAdapter.OnItemClick{
            override fun onItemClick(position: Int, itemView: View) {
                if (!isInActionMode){
                    showPopupMenu(itemView,privateVideos!!,position)
                }
            }
        })

        mGridAdapter?.setOnLongClickListener(object : DataListPrivateVideosGridAdapter.OnLongClick{
            override fun onLongClick(position: Int) {
                if (!isInActionMode) {
                    privateVideos?.get(position)?.checked = true
                    enterActionMode()
                }
            }
        })
    }

    /**
     * The finally block starts VideoPlayer even if storing the list throws. The exception still
     * propagates after the activity is started.
     */
    private fun passPathAndIndex(arrayList: ArrayList<DataListPlay>, index: Int){

        try {
            setPathList(arrayList)
        }finally {
            startActivity<VideoPlayer>("index" to index)
        }
    }

    /**
     * VideoPlayer receives only the index as an extra, so the list is saved first as Gson JSON in
     * shared preferences. apply() writes in the background.
     */
    private fun setPathList(list: ArrayList<DataListPlay>){
        val pref = getSharedPreferences("2131755061_universal_prefs", Context.MODE_PRIVATE)
        val gson = Gson()
        val json = gson.toJson(list)
        pref.edit().putString("2131755061_play_list",json).apply()
    }

    /**
     * Swaps in the contextual menu, shows the selection bar and refreshes, so the entry checked by
     * the long press appears selected.
     */
    private fun enterActionMode(){
        toolbar?.menu?.clear()
        toolbar?.inflateMenu(R.menu.private_videos_contextual_menu)
        val actionModeLayout:RelativeLayout = findViewById(R.id.toolbar_relative_layout)
        actionModeLayout.visibility = View.VISIBLE
        isInActionMode = true
        notifyDataSetChanged()
    }

    /**
     * Refreshes whichever adapter matches the saved layout; the other adapter, if any, is left
     * untouched.
     */
    internal fun notifyDataSetChanged(){
        if (getView())
            mListAdapter?.notifyDataSetChanged()
        else
            mGridAdapter?.notifyDataSetChanged()
    }

    /**
     * Clears every checked flag and restores the normal menu. It does not refresh the adapter
     * itself, so the caller must do that, as onBackPressed does.
     */
    internal fun exitActionMode(){
        toolbar?.menu?.clear()
        toolbar?.inflateMenu(R.menu.private_videos_toolbar_menu)
        isInActionMode = false
        privateVideos!!.forEach { it.checked = false }
        val title = findViewById<TextView>(R.id.toolbar_textView)
        // Preset to 1 because the only way back into action mode is a long press, which checks
        // exactly one item, and enterActionMode does not set the title.
        title.text = "1 ${getString(R.string.item_selected)}"
        val actionModeLayout = findViewById<RelativeLayout>(R.id.toolbar_relative_layout)
        actionModeLayout.visibility = View.GONE
    }

    /**
     * Bottom sheet for choosing the layout. The marker image shows the current choice: the list
     * image when getView is true, the grid image otherwise.
     */
    private fun showBottomSheet(){
        val bottomSheetDialog = BottomSheetDialog(this@PrivateVideos,R.style.BottomSheetDialog)
        val bsView = LayoutInflater.from(applicationContext).inflate(R.layout.activity_internals_bottom_sheet,
            findViewById<ViewGroup>(R.id.bottom_sheet_container))
        bottomSheetDialog.setContentView(bsView)
        bottomSheetDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        if (getView()){
            bsView.findViewById<ImageView>(R.id.bottom_listImageView).visibility = View.VISIBLE
            bsView.findViewById<ImageView>(R.id.bottom_gridImageView).visibility = View.INVISIBLE
        }else {
            bsView.findViewById<ImageView>(R.id.bottom_listImageView).visibility = View.INVISIBLE
            bsView.findViewById<ImageView>(R.id.bottom_gridImageView).visibility = View.VISIBLE
        }

        val listView = bsView.findViewById<View>(R.id.bottom_sheet_listView)
        // If the list is already the layout, the sheet just closes. Otherwise the choice is saved
        // and the list adapter is attached.
        listView.onClick {
            if (getView()){
                bottomSheetDialog.dismiss()
            }else {
                bottomSheetDialog.dismiss()
                setView(true)
                listRecyclerViewSetter()
            }
        }

        val gridView = bsView.findViewById<View>(R.id.bottom_sheet_gridView)
        // Switching to the grid saves the choice and attaches the grid adapter. Tapping grid while
        // it is already shown does the same again.
        gridView.onClick {
            if (getView()){
                bottomSheetDialog.dismiss()
                setView(false)
                gridRecyclerViewSetter()
            }else {
                setView(false)
                gridRecyclerViewSetter()
                bottomSheetDialog.dismiss()
            }
        }

        // The behavior comes from the sheet's parent container and is handed to
        // BottomSheetShowListener, which runs when the dialog is shown.
        val behavior = BottomSheetBehavior.from(bsView.parent as View)
        bottomSheetDialog.setOnShowListener (BottomSheetShowListener(behavior, bsView))
        bottomSheetDialog.show()
    }

    private fun showPopupMenu(anchorView: View, filesList:MutableList<DataListInternal>, position: Int) {
        // Builds the popup from PrivateVideosMenu for this entry and anchors it to the tapped
        // view.
        popupMenu(PrivateVideosMenu(this,filesList,position)).show(this,anchorView)
    }

    /**
     * Order matters: leaving action mode comes first, then returning to MainActivity if files
     * changed, and only then the default back.
     */
    override fun onBackPressed() {
        when {
            isInActionMode -> {
                exitActionMode()
                notifyDataSetChanged()
            }
            fileStatusChanged -> {
                startActivity<MainActivity>()
                finish()
            }
            else -> super.onBackPressed()
        }
    }

    internal fun deleteVideo(path: String?, position: Int){
        // Not cancelable, so only Yes or No closes it. Yes hands the path and position to
        // DeleteVideoClickListener.
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.delete_video_))
            .setMessage(getString(R.string.are_you_sure_))
            .setIcon(R.drawable.ic_delete)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.yes_delete), DeleteVideoClickListener(this,path,position))
            .setNegativeButton(getString(R.string.no), DeleteVideoDismissListener)
            .create().show()
    }

    internal fun shareVideo(path: String?){
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "video/*"
        // The authority "$packageName.provider" must match a FileProvider declared for this app.
        // path!! throws if the path is null.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "$packageName.provider", File(path!!)))
        // Lets the receiving app read the content URI without storage permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(
            Intent.createChooser(
                shareIntent,
                getString(R.string.share_video_using_)
            )
        )
    }

    /**
     * Single-folder picker rooted at external storage. The chosen folder, this path and position
     * go to MakeVisibleFileListener.
     */
    internal fun makeVisible(path: String?, position: Int){
        val properties = DialogProperties()
        properties.selection_mode = DialogConfigs.SINGLE_MODE
        properties.selection_type = DialogConfigs.DIR_SELECT
        properties.offset = File(Environment.getExternalStorageDirectory().absolutePath+"/")
        properties.root = File(Environment.getExternalStorageDirectory().absolutePath)
        properties.error_dir = File(Environment.getExternalStorageDirectory().absolutePath)
        properties.extensions = null
        // Hidden folders are not offered, so a dot-prefixed folder cannot be picked as the
        // destination.
        properties.show_hidden_files = false

        val fileDialog = FilePickerDialog(this,properties)
        fileDialog.setTitle("Choose folder to place in")
        fileDialog.show()

        fileDialog.setDialogSelectionListener(MakeVisibleFileListener(this,path,position))
    }

    /**
     * Same picker as above, but the selection goes to MakeVisibleFolderListener, which gets only
     * the activity.
     */
    private fun makeVisible(){
        val properties = DialogProperties()
        properties.selection_mode = DialogConfigs.SINGLE_MODE
        properties.selection_type = DialogConfigs.DIR_SELECT
        properties.offset = File(Environment.getExternalStorageDirectory().absolutePath+"/")
        properties.root = File(Environment.getExternalStorageDirectory().absolutePath)
        properties.error_dir = File(Environment.getExternalStorageDirectory().absolutePath)
        properties.extensions = null
        properties.show_hidden_files = false

        val fileDialog = FilePickerDialog(this,properties)
        fileDialog.setTitle("Choose folder to place in")
        fileDialog.show()

        fileDialog.setDialogSelectionListener(MakeVisibleFolderListener(this))
    }

    /**
     * File deletes run off the UI thread in DeleteVideosTask; the list refreshes on the UI thread.
     */
    private fun deleteVideos(){
        progressDialog?.show()
        doAsync(task = DeleteVideosTask(this))
    }

    /**
     * Reads every field from filesList[position], so position must be valid for that list.
     */
    internal fun showDetailsDialog(filesList: List<DataListInternal>, position: Int){
        val dialogView = layoutInflater.inflate(R.layout.file_details_dialog,null,false)
        val alertDialog = AlertDialog.Builder(this)
            .setCancelable(false)
            .setView(dialogView)
            .create()

        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val dismiss:ImageButton = dialogView.findViewById(R.id.dismiss_dialog_button_file)
        val title:TextView = dialogView.findViewById(R.id.title_textView_file)
        val thumbnail:ImageView = dialogView.findViewById(R.id.dialog_file_thumbnail)
        val address:TextView = dialogView.findViewById(R.id.dialog_file_address)
        val fileSize:TextView = dialogView.findViewById(R.id.dialog_file_size)
        val duration:TextView = dialogView.findViewById(R.id.dialog_file_duration)

        duration.text = filesList[position].duration

        // Glide decodes a frame from the video path as a bitmap, and shows image_broken if
        // decoding fails.
        Glide.with(this).asBitmap().thumbnail().centerCrop()
            .load(filesList[position].path)
            .error(R.drawable.image_broken)
            .into(thumbnail)

        dismiss.onClick { alertDialog.dismiss() }

        // Shows the section name instead of the real path of the hidden file.
        address.text = getString(R.string.private_videos)
        title.text = filesList[position].nameOfFile
        fileSize.text = filesList[position].fileSize

        alertDialog.show()
    }

    /**
     * Persists the layout choice through codes. Callers then attach the matching adapter
     * themselves.
     */
    private fun setView(value: Boolean) {
        codes.setVideoView(value,this@PrivateVideos)
    }
    // true when the list layout is selected, false for the grid layout
    internal fun getView() : Boolean{
        return codes.getVideoView(this@PrivateVideos)
    }
    internal fun deleteDurationIfExists(name:String?){
        // Removes the stored duration under the file name. Removing a key that is not there leaves
        // the preferences unchanged.
        val pref = getSharedPreferences("vplayer_devuser_video_duration", Context.MODE_PRIVATE)
        pref.edit().remove(name).apply()
    }

    /**
     * The unit id and size are set before loadAd, which the ads SDK requires before a request.
     */
    private fun loadBanner() {
        val adView = AdView(this)
        adView.adUnitId = getString(R.string.activity_private_videos_banner_ad_unit_id)
        val adSize = getAdSize()
        val adRequest = AdRequest.Builder().build()
        adContainer.addView(adView)
        adView.adSize = adSize
        adView.loadAd(adRequest)
    }
    /**
     * Converts the screen width from pixels to dp. For example, 1080 px at density 2.75 is 392.7,
     * truncated to 392 dp, for the anchored adaptive banner.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        val adWidth = (outMetrics.widthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }
}
