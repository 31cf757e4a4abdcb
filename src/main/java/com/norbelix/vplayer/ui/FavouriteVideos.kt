/*
 * Shows the user's favourite videos, loaded through DatabaseHandler and sorted by codes, in one
 * RecyclerView that uses either a list adapter or an auto-fitting grid adapter, as the persisted
 * view flag chooses. Both adapters wrap the same listFavourites instance, so each removal changes
 * that list and then notifies whichever adapter is showing. A tap writes the whole list as JSON to
 * shared preferences and starts VideoPlayer with the tapped index. A long press enters an action
 * mode in which taps toggle a checked flag and the toolbar offers a bulk un-favourite. Per-item
 * popups, a view-switching bottom sheet and an adaptive banner ad complete the screen.
 */
package com.norbelix.vplayer.ui

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norbelix.vplayer.R
import com.norbelix.vplayer.helper.AutoFitGridLayoutManager
import com.norbelix.vplayer.helper.DataListFavouriteGridAdapter
import com.norbelix.vplayer.helper.DataListFavouriteListAdapter
import com.norbelix.vplayer.helper.DatabaseHandler
import com.norbelix.vplayer.helper.HiddenCodes
import com.norbelix.vplayer.helper.ProgressDialogManager
import com.norbelix.vplayer.model.DataListFavourite
import com.norbelix.vplayer.model.DataListPlay
import com.norbelix.vplayer.ui.videoPlayer.VideoPlayer
import com.bumptech.glide.Glide
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

class FavouriteVideos : AppCompatActivity() {
    private var toolbar: Toolbar? = null
    private lateinit var adContainer: FrameLayout

    /**
     * Used for the first load, the single un-favourite from the popup and the bulk delete in
     * action mode.
     */
    var dbHandler: DatabaseHandler? = null

    private val codes = HiddenCodes()

    /**
     * Both adapters are built on this one list, so it must be changed in place rather than
     * replaced once they exist; replacing it would leave them showing the old list.
     */
    var listFavourites: MutableList<DataListFavourite>? = null
    var mListAdapter: DataListFavouriteListAdapter? = null
    var mGridAdapter: DataListFavouriteGridAdapter? = null

    var progressDialog: ProgressDialogManager? = null
    /**
     * Chooses what a tap does: false plays the video, true toggles that item's checked flag;
     * popups and long presses are ignored while it is true.
     */
    var isInActionMode: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favourite_videos)

        toolbar = findViewById<Toolbar>(R.id.favourites_toolbar)
        // adContainer is lateinit and loadBanner adds to it, so this lookup must happen before
        // loadBanner is called.
        adContainer = findViewById(R.id.favouritesAdContainer)

        this.setSupportActionBar(toolbar)
        this.toolbarSetter(supportActionBar)

        // If getVideos throws before assigning, this empty list stays in place, so the screen
        // shows the empty message instead of crashing.
        listFavourites = ArrayList()

        loadBanner()

        progressDialog = ProgressDialogManager(this)

        dbHandler = DatabaseHandler(this)
        try {
            listFavourites = dbHandler?.getVideos()
        } catch (e: Exception) {
            Log.e("Err_fv", e.message.toString())
        } finally {
            // Sorting in finally runs whether the query succeeded or not, so both adapters always
            // receive the list after codes has processed it.
            codes.sortFavourites(listFavourites)
        }
        if (listFavourites.isNullOrEmpty()) {
            val message = findViewById<TextView>(R.id.option_message_fav)
            message.visibility = View.VISIBLE
        }
        mGridAdapter = DataListFavouriteGridAdapter(listFavourites!!, this)
        mListAdapter = DataListFavouriteListAdapter(listFavourites!!, this)

        // The choice is read through codes, so the list or grid layout chosen on a previous visit
        // is restored here.
        if (view) {
            this.listRecyclerViewSetter()
        } else {
            this.gridRecyclerViewSetter()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        this.menuInflater.inflate(R.menu.favourites_activity_toolbar, menu)
        return true
    }

    /**
     * Unhandled ids return false so the framework can try other handlers; every handled id returns
     * true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        when (item.itemId) {
            R.id.internals_toolbar_menu_changeView_favourites -> {
                if (listFavourites.isNullOrEmpty()) {
                    Toast.makeText(this, "No files to show", Toast.LENGTH_SHORT).show()
                } else {
                    showBottomSheet()
                }
            }
            // This id exists only in the contextual menu that enterActionMode inflates, so it can
            // only fire during action mode.
            R.id.favourite_videos_contextual_unfavourite -> {
                removeFromFavourite()
            }
            android.R.id.home -> {
                onBackPressed()
            }
            else -> {
                return false
            }
        }
        return true
    }

    /**
     * While selecting, back leaves action mode and clears the selection instead of closing the
     * screen.
     */
    override fun onBackPressed() {
        if (isInActionMode) {
            exitActionMode()
            notifyDataSetChanged()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Rebinds the shared RecyclerView with a linear layout and the list adapter; it runs again
     * whenever the bottom sheet switches to list, and each call installs fresh listeners.
     */
    private fun listRecyclerViewSetter() {
        val recyclerView = findViewById<RecyclerView>(R.id.favourites_recyclerView)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = mListAdapter!!
        mListAdapter?.setOnClickListener(object : DataListFavouriteListAdapter.OnClick {
            override fun onClick(position: Int) {
                var counter = 0
                if (isInActionMode) {
                    // Flips the flag; a null checked state counts as not true, so it becomes true.
                    listFavourites?.get(position)?.checked = listFavourites?.get(position)?.checked != true
                    notifyDataSetChanged()
                    // Recounts every checked item and writes the total into the toolbar counter,
                    // e.g. three favourites with two checked show "2 " followed by the
                    // item_selected string.
                    doAsync {
                        for (item in listFavourites!!) {
                            if (item.checked) counter += 1
                        }
                        uiThread {
                            val title = findViewById<TextView>(R.id.toolbar_textView)
                            title.text = "$counter "+getString(R.string.item_selected)
                        }
                    }
                } else {
                    // Builds the play queue from every favourite in displayed order, so the tapped
                    // position is also the index into the queue.
                    val listToPlay = ArrayList<DataListPlay>()
                    for (item in listFavourites!!) {
                        listToPlay.add(DataListPlay(item.path, item.nameOfFile))
                    }
                    passPathAndIndex(listToPlay, position)
                }
            }

        })
        mListAdapter?.setOnItemClickListener(object : DataListFavouriteListAdapter.OnItemClick {
            override fun onItemClick(position: Int, view: View) {
                if (!isInActionMode) {
                    showPopupMenu(view, listFavourites!!, position)
                }
            }

        })
        // A long press checks exactly that item before entering action mode, which is why
        // exitActionMode can reset the counter to one for the next time.
        mListAdapter?.setOnLongClickListener(object : DataListFavouriteListAdapter.OnLongClick {
            override fun onLongClick(position: Int) {
                if (!isInActionMode) {
                    listFavourites?.get(position)?.checked = true
                    enterActionMode()
                }
            }

        })
    }

    private fun gridRecyclerViewSetter() {
        val recyclerViewGrid = findViewById<RecyclerView>(R.id.favourites_recyclerView)
        // Same flow as the list setter, but with the auto-fitting grid manager and the grid
        // adapter.
        val layoutManagerGrid = AutoFitGridLayoutManager(this, 150)
        recyclerViewGrid.layoutManager = layoutManagerGrid
        recyclerViewGrid.setHasFixedSize(true)
        recyclerViewGrid.adapter = mGridAdapter!!
        mGridAdapter?.setOnClickListener(object : DataListFavouriteGridAdapter.OnClick {
            override fun onClick(position: Int) {
                // Same toggle and recount as in the list view, done here directly on the UI
                // thread.
                if (isInActionMode) {
                    listFavourites?.get(position)?.checked = listFavourites?.get(position)?.checked != true
                    notifyDataSetChanged()
                    var counter = 0
                    for (item in listFavourites!!) {
                        if (item.checked) counter += 1
                    }
                    val title = findViewById<TextView>(R.id.toolbar_textView)
                    title.text = "$counter "+getString(R.string.item_selected)
                } else {
                    val listToPlay = ArrayList<DataListPlay>()
                    for (item in listFavourites!!) {
                        listToPlay.add(DataListPlay(item.path, item.nameOfFile))
                    }
                    passPathAndIndex(listToPlay, position)
                }
            }

        })
        mGridAdapter?.setOnItemClickListener(object : DataListFavouriteGridAdapter.OnItemClick {
            override fun onItemClick(position: Int, view: View) {
                if (!isInActionMode) {
                    showPopupMenu(view, listFavourites!!, position)
                }
            }

        })
        mGridAdapter?.setOnLongClickListener(object : DataListFavouriteGridAdapter.OnLongClick {
            override fun onLongClick(position: Int) {
                if (!isInActionMode) {
                    listFavourites?.get(position)?.checked = true
                    enterActionMode()
                }
            }

        })
    }

    /**
     * Does nothing if there is no action bar; otherwise shows the custom back icon, which
     * onOptionsItemSelected handles as android.R.id.home.
     */
    private fun toolbarSetter(actionBar: ActionBar?) {
        actionBar?.let {
            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_back)
            it.title = getString(R.string.favourites)
        }
    }

    /**
     * Builds a two-item popup anchored on the tapped view: details opens the dialog, and
     * un-favourite deletes that row and removes it from the shared list.
     */
    private fun showPopupMenu(anchorView: View, filesList: List<DataListFavourite>, position: Int) {
        popupMenu {
            section {
                item {
                    label = getString(R.string.details)
                    icon = R.drawable.ic_details
                    callback = {
                        showDetailsDialog(filesList, position)
                    }
                }
                item {
                    label = getString(R.string.un_favourite)
                    icon = R.drawable.ic_favorite_border_
                    // The row is deleted from the database first, then removed from the list, then
                    // only the adapter that is showing is told to redraw.
                    callback = {
                        dbHandler?.deleteVideo(listFavourites?.get(position)?.id!!)
                        listFavourites?.removeAt(position)
                        if (view) {
                            mListAdapter?.notifyDataSetChanged()
                        } else {
                            mGridAdapter?.notifyDataSetChanged()
                        }
                    }
                }
            }
        }.show(this, anchorView)
    }

    /**
     * Fills a custom dialog from the item at position: Glide loads a centre-cropped bitmap
     * thumbnail from the file path and shows image_broken if loading fails.
     */
    private fun showDetailsDialog(filesList: List<DataListFavourite>, position: Int) {
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.file_details_dialog, null, false)
        // The dialog is not cancelable, so the close button is the only way to dismiss it.
        val builder =
            AlertDialog.Builder(this)
                .setCancelable(false)
                .setView(view)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) //transparent background
        val close_icon = view.findViewById<ImageButton>(R.id.dismiss_dialog_button_file)
        val title = view.findViewById<TextView>(R.id.title_textView_file)
        val icon_thumbnail = view.findViewById<ImageView>(R.id.dialog_file_thumbnail)
        val video_path = view.findViewById<TextView>(R.id.dialog_file_address)
        val file_size = view.findViewById<TextView>(R.id.dialog_file_size)

        val video_duration = view.findViewById<TextView>(R.id.dialog_file_duration)

        video_duration.text = (filesList[position].duration)

        Glide.with(this)
            .asBitmap()
            .thumbnail()
            .centerCrop()
            .load(filesList[position].path)
            .error(R.drawable.image_broken)
            .into(icon_thumbnail)

        close_icon.onClick {
            dialog.dismiss()
        }

        video_path.text = getString(R.string.favourite_videos)
        title.text = (filesList[position].nameOfFile)
        file_size.text = (filesList[position].fileSize)

        dialog.show()
    }

    /**
     * Marks the current mode in the sheet with a visible icon; choosing the current mode only
     * dismisses, while the other mode flips view and rebinds the RecyclerView.
     */
    private fun showBottomSheet() {
        val dialog = BottomSheetDialog(this, R.style.BottomSheetDialog)
        val bottomSheetView = LayoutInflater.from(applicationContext).inflate(
            R.layout.activity_internals_bottom_sheet,
            findViewById<ViewGroup>(R.id.bottom_sheet_container)
        )

        dialog.setContentView(bottomSheetView)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (view) {
            (bottomSheetView.findViewById<ImageView>(R.id.bottom_listImageView)).visibility = View.VISIBLE
            (bottomSheetView.findViewById<ImageView>(R.id.bottom_gridImageView)).visibility = View.INVISIBLE
        } else {
            (bottomSheetView.findViewById<ImageView>(R.id.bottom_listImageView)).visibility = View.INVISIBLE
            (bottomSheetView.findViewById<ImageView>(R.id.bottom_gridImageView)).visibility = View.VISIBLE
        }

        val listView = bottomSheetView.findViewById<View>(R.id.bottom_sheet_listView)
        listView.onClick {
            if (view) {
                dialog.dismiss()
            } else {
                dialog.dismiss()
                // The setter saves the flag through codes before the rebind, so later
                // notifyDataSetChanged calls reach the new adapter.
                view = true
                listRecyclerViewSetter()
            }
        }

        val gridView = bottomSheetView.findViewById<View>(R.id.bottom_sheet_gridView)
        gridView.onClick {
            if (view) {
                dialog.dismiss()
                view = false
                gridRecyclerViewSetter()
            } else {
                dialog.dismiss()
            }
        }

        // The sheet's height is known only after layout, so the peek height is set in the show
        // listener, letting the whole sheet appear at once.
        val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView.parent as View)
        dialog.setOnShowListener { bottomSheetBehavior.peekHeight = bottomSheetView.height }

        dialog.show()
    }

    /**
     * Swaps the toolbar to the contextual menu, shows the selection counter layout and redraws so
     * the adapters can show the checked state.
     */
    private fun enterActionMode() {
        toolbar?.menu?.clear()
        toolbar?.inflateMenu(R.menu.favourite_videos_contextual_menu)
        val relativeLayout = findViewById<RelativeLayout>(R.id.toolbar_relative_layout)
        relativeLayout.visibility = View.VISIBLE
        isInActionMode = true
        notifyDataSetChanged()
    }

    /**
     * Restores the normal menu, clears every checked flag and hides the counter; callers notify
     * the adapter themselves so the cleared flags are drawn.
     */
    private fun exitActionMode() {
        toolbar?.menu?.clear()
        toolbar?.inflateMenu(R.menu.favourites_activity_toolbar)
        isInActionMode = false
        for (item in listFavourites!!) {
            item.checked = false
        }
        val toolbarTitle = findViewById<TextView>(R.id.toolbar_textView)
        // Reset ahead of the next action mode, which always starts with one item checked by a long
        // press.
        toolbarTitle.text = "1 " + getString(R.string.item_selected)
        val relativeLayout = findViewById<RelativeLayout>(R.id.toolbar_relative_layout)
        relativeLayout.visibility = View.GONE
    }

    /**
     * Only the adapter attached for the current view mode is notified; the other one is rebuilt
     * when the mode switches.
     */
    private fun notifyDataSetChanged() {
        if (view) {
            mListAdapter?.notifyDataSetChanged()
        } else {
            mGridAdapter?.notifyDataSetChanged()
        }
    }

    private fun removeFromFavourite() {
        // Rows are deleted off the UI thread from a copy; the deleted items leave listFavourites
        // on the UI thread, where the adapters read it.
        progressDialog?.show()
        // Iterating a copy lets the background loop run while the UI thread still reads
        // listFavourites.
        val temp: ArrayList<DataListFavourite> = arrayListOf()
        temp.addAll(listFavourites!!)
        // Only items whose delete call returned are added here, so if a delete throws, the items
        // already deleted are still removed from the screen.
        val removed: ArrayList<DataListFavourite> = arrayListOf()
        doAsync {
            try {
                for (item in temp) {
                    if (item.checked) {
                        dbHandler?.deleteVideo(item.id)
                        removed.add(item)
                    }
                }
            } catch (e: Exception) {
                Log.d("Unfavourite", e.message.toString())
            } finally {
                // Running in finally restores the UI, closes the progress dialog and leaves action
                // mode even when a delete fails partway.
                uiThread {
                    listFavourites?.removeAll(removed)
                    progressDialog?.dismiss()
                    notifyDataSetChanged()
                    exitActionMode()
                }
            }
        }
    }

    /**
     * Has no backing field: each read and write goes through codes, so the value outlives the
     * activity; only this class can change it.
     */
    var view: Boolean
        get() = codes.getVideoView(this)
        private set(value) {
            codes.setVideoView(value, this)
        }

    /**
     * The try/finally starts VideoPlayer even if writing the queue throws, though that exception
     * still propagates afterwards.
     */
    private fun passPathAndIndex(listToPlay: ArrayList<DataListPlay>, position: Int) {
        try {
            setPathList(listToPlay)
        } finally {
            startActivity<VideoPlayer>(
                "index" to position
            )
        }
    }

    /**
     * Serialises the queue with Gson into one JSON string under a fixed key in private shared
     * preferences; only the index travels in the intent.
     */
    private fun setPathList(list: ArrayList<DataListPlay>) {
        val sharedPrefs: SharedPreferences =
            getSharedPreferences("2131755061_universal_prefs", Context.MODE_PRIVATE)
        val gson = Gson()
        val json: String = gson.toJson(list)
        sharedPrefs.edit().putString("2131755061_play_list", json).apply()
    }

    /**
     * Builds the banner in code, sized by adSize for the current screen width, and starts loading
     * it once it is inside adContainer.
     */
    private fun loadBanner() {
        // Create a new ad view
        val adView = AdView(this)
        adView.adUnitId = getString(R.string.activity_favourites_banner_ad_unit_id)
        val bannerSize = adSize

        //Create an ad request
        val adRequest = AdRequest.Builder().build()

        // Add the ad view to the ad container
        adContainer.addView(adView)

        // Set the ad view size to the adaptive banner size
        adView.adSize = bannerSize

        //Start loading the banner ad
        adView.loadAd(adRequest)
    }

    /**
     * Computed again on each read from the current display metrics, so it follows the width at the
     * moment loadBanner runs.
     */
    private val adSize: AdSize
        get() {
            //Determine the screen width
            val display: Display = this.windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density: Float = outMetrics.density

            val adWidthPixels = outMetrics.widthPixels

            // Converts pixels to density-independent width, e.g. 1080 px at density 2.75 gives
            // 392.7, truncated to 392.
            val adWidth = (adWidthPixels / density).toInt()

            //Get adaptive banner for given orientation and width
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }
}
