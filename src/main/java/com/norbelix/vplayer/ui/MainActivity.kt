/*
 * Shows the video folders found on device storage as a list or a grid, picked by a stored
 * preference, with a navigation drawer for the other screens and an adaptive banner ad. onCreate
 * checks the storage permission and calls loadFiles. loadFiles scans two storage roots on a
 * background thread into foldersList, sorts it, and on the UI thread binds it through
 * loadListRecyclerView or loadGridRecyclerView. Adapter positions index into that shared list,
 * which deleteFolder also shrinks. Most saved state lives in one private SharedPreferences file:
 * view style, first-launch flag, security question, saved play list and unlock pattern. The resume
 * button replays the saved play list and asks for the stored pattern first when the first entry
 * sits in the private videos folder.
 */
package com.norbelix.vplayer.ui

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norbelix.vplayer.R
import com.norbelix.vplayer.constants.Constants
import com.norbelix.vplayer.helper.AutoFitGridLayoutManager
import com.norbelix.vplayer.helper.DataListMainGridAdapter
import com.norbelix.vplayer.helper.DataListMainListAdapter
import com.norbelix.vplayer.helper.HiddenCodes
import com.norbelix.vplayer.helper.ProgressDialogManager
import com.norbelix.vplayer.model.DataListMain
import com.norbelix.vplayer.model.DataListPlay
import com.norbelix.vplayer.ui.settings.helper.SettingsHelper
import com.norbelix.vplayer.ui.settings.ui.SettingsActivity
import com.norbelix.vplayer.ui.videoPlayer.VideoPlayer
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.itsxtt.patternlock.PatternLockView

import java.io.File

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.sdk27.coroutines.onClick

class MainActivity : AppCompatActivity(), AnkoLogger,
    NavigationView.OnNavigationItemSelectedListener {
    /**
     * This class never sets it. While true, the list view's item-click handler skips the options
     * popup; the grid handler does not check it.
     */
    var inActionMode: Boolean = false
    private var toolbar: Toolbar? = null
    /**
     * Must be assigned before loadBanner adds the ad view to it, which onCreate does by finding it
     * just before calling loadBanner.
     */
    private lateinit var adContainer: FrameLayout
    private var actionBar: ActionBar? = null
    private var navDrawerLayout: DrawerLayout? = null
    internal var navigationView: NavigationView? = null
    /**
     * Created empty in onCreate, filled and then replaced by its sorted form in loadFiles, handed
     * to whichever adapter is built, and shortened by deleteFolder. Click positions from the
     * adapters are looked up in this list.
     */
    internal var foldersList: ArrayList<DataListMain>? = null
    private var resumeFab: ExtendedFloatingActionButton? = null
    /**
     * Set at the start of onCreate; several methods, including onResume, dereference it with !!,
     * so they rely on onCreate having run first.
     */
    internal var codes: HiddenCodes? = null
    internal var mListAdapter: DataListMainListAdapter? = null
    internal var mGridAdapter: DataListMainGridAdapter? = null
    internal var progressDialog: ProgressDialogManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.nav_drawer_activity)

        // The helper must exist before the permission check below and before loadFiles, which both
        // use it.
        codes = HiddenCodes()
        resumeFab = findViewById(R.id.resume_fab)
        adContainer = findViewById(R.id.adContainer)
        // Without permission a request is started here. Its answer arrives in
        // onRequestPermissionsResult, which reloads the folders on grant; meanwhile loadFiles
        // below takes its no-permission branch.
        if (!codes!!.checkPermissions(this)) {
            codes?.grantPermissions(this)
        }
        loadBanner()
        foldersList = ArrayList()
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        actionBar = supportActionBar
        // supportActionBar only exists after setSupportActionBar, so the toolbar is configured
        // after that call.
        toolbarSetter(actionBar)
        //Nav Drawer Code
        navDrawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.navigation_view)
        // Created before loadFiles, which shows it while the background scan runs.
        progressDialog = ProgressDialogManager(this)
        loadFiles()
        // On the first launch the help dialog is shown too, over the folder list.
        if (activityCreatedFirstTime()) {
            // The flag is cleared before the dialog is shown, so the dialog appears only once even
            // if the user leaves without pressing the button.
            setActivityNotCreatedFirstTime()
            MaterialAlertDialogBuilder(this).setTitle(getString(R.string.help_us_))
                .setMessage(
                    getString(
                        R.string.help_us_desc
                    )
                ).setPositiveButton(
                    getString(R.string.i_ll_try)
                ) { dialog, _ ->
                    Toast.makeText(
                        this@MainActivity,
                        getString(R.string.thank_you_so_much),
                        Toast.LENGTH_SHORT
                    ).show()
                    dialog.dismiss()
                }.show()
        }
        // Links the drawer to the toolbar's home button; syncState draws the indicator to match
        // the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this,
            navDrawerLayout,
            toolbar,
            R.string.nav_drawer_open,
            R.string.nav_drawer_close
        )
        navDrawerLayout?.addDrawerListener(toggle)
        toggle.syncState()

        navigationView?.setNavigationItemSelectedListener(this)


    }

    /**
     * Takes one of two branches on the storage permission. With it, it wires the resume button,
     * shows the progress dialog, scans the roots in the background and binds the list or the grid
     * on the UI thread. Without it, it shows the permission view with buttons for app settings and
     * a relaunch, and hides the resume button.
     */
    private fun loadFiles() {
        // Internal storage and the usual SD card mount point
        val paths = listOf(
            File(Environment.getExternalStorageDirectory().absolutePath),
            File("/storage/sdcard1")
        )

        if (codes!!.checkPermissions(this)) {
            // The resume click handler is only installed when the permission is held.
            resumeFab?.onClick {
                // The play list is read again at tap time, so the check uses whatever was saved
                // most recently.
                if (getPlayList().isEmpty()) {
                    Toast.makeText(this@MainActivity, "No video is played", Toast.LENGTH_SHORT)
                        .show()
                } else {

                    val privateFolderName = "Private videos"

                    // The first entry's parent folder is compared by absolute path with rootPath +
                    // "/.nonmedia/Private videos". For example, ".../.nonmedia/Private
                    // videos/a.mp4" matches and asks for the pattern. A file one folder deeper
                    // does not match and plays at once.
                    val file = File(Constants.rootPath + "/.nonmedia/", privateFolderName)
                    // The !! throws if the first saved entry has a null path.
                    if (File(getPlayList()[0].path!!).parentFile?.absolutePath == file.absolutePath) {
                        showPatternDialog()
                    } else {
                        startActivity<VideoPlayer>()
                    }
                }
            }
            // Shown on the UI thread before the scan starts; it is dismissed after binding below.
            progressDialog?.show()
            doAsync {
                // A root that does not exist, such as a missing SD card, is skipped with only an
                // error log line.
                paths.forEach { file ->
                    if (file.exists()) {
                        codes?.folderAdder(file, foldersList)
                    } else {
                        if (Log.isLoggable(loggerTag, Log.ERROR)) {
                            Log.e(loggerTag, "Directory does not exists")
                        }
                    }
                }
                // The sorted result replaces the shared list before any adapter is built from it.
                foldersList = codes?.sortFolders(foldersList)
                // When nothing is found, the "no video" text is shown. The uiThread block below
                // still runs afterwards, so an empty adapter is bound as well.
                if (foldersList.isNullOrEmpty()) {
                    runOnUiThread {
                        val noVideosFound = findViewById<TextView>(R.id.no_video_found)
                        noVideosFound.visibility = View.VISIBLE
                        progressDialog?.dismiss()
                    }
                }
                uiThread {
                    // getView defaults to true, meaning list layout; the checked drawer item is
                    // set to match the stored style.
                    if (getView()) {
                        loadListRecyclerView()
                        navigationView?.setCheckedItem(R.id.menuListView)
                    } else {
                        loadGridRecyclerView()
                        navigationView?.setCheckedItem(R.id.menuGridView)
                    }
                    progressDialog?.dismiss()
                }

            }
        } else {
            val permissionLayout = findViewById<LinearLayout>(R.id.permission_view)
            permissionLayout.visibility = View.VISIBLE
            val openSettings = findViewById<Button>(R.id.open_settings)
            // Opens the system details page for this app, where the permission can be granted by
            // hand; the toast tells the user what to do there.
            openSettings.onClick {
                openApplicationSettings()
                Toast.makeText(
                    this@MainActivity,
                    getString(R.string.grant_permission),
                    Toast.LENGTH_SHORT
                ).show()

            }
            resumeFab?.visibility = View.GONE
            val reload = findViewById<Button>(R.id.reload)
            // Starts a fresh copy of this activity and finishes the current one, so onCreate runs
            // again and re-checks the permission.
            reload.onClick {
                startActivity<MainActivity>()
                finish()
            }
        }
    }

    /**
     * Only request code 1000 is handled, and only the first result entry decides the outcome.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1000) {
            // grantResults can be empty when the request is interrupted, hence the size check
            // before reading index 0.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val permissionLayout = findViewById<LinearLayout>(R.id.permission_view)
                permissionLayout.visibility = View.GONE
                // On grant, the permission view is hidden and the folders are loaded again, this
                // time through the with-permission branch.
                loadFiles()
            } else {
                val permissionLayout = findViewById<LinearLayout>(R.id.permission_view)
                permissionLayout.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shows the pattern lock in a dialog with a transparent window background. A drawn pattern
     * equal to the stored one dismisses the dialog and opens VideoPlayer. Any other pattern
     * returns false and leaves the dialog open for another try.
     */
    private fun showPatternDialog() {
        val root = layoutInflater.inflate(R.layout.pattern_dialog, null, false)
        val dialogPatternLockView = root.findViewById<PatternLockView>(R.id.dialog_pattern_lock_view)
        val builder = MaterialAlertDialogBuilder(this, R.style.PatternDialog)
            .setView(root).setCancelable(true)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.show()
        // The visibility setting defaults to true; when it is off, secure mode is enabled on the
        // lock view instead.
        if (getPatternVisibility()) {
            dialogPatternLockView.disableSecureMode()
        } else {
            dialogPatternLockView.enableSecureMode()
        }
        dialogPatternLockView.setOnPatternListener(object : PatternLockView.OnPatternListener {

            override fun onComplete(ids: ArrayList<Int>): Boolean {
                // ArrayList equality compares elements in order, so the same dots drawn in another
                // order fail: stored [1, 2, 3] does not match drawn [1, 3, 2].
                if (ids == getPattern()) {
                    dialog.dismiss()
                    startActivity<VideoPlayer>()
                    return true
                }
                return false
            }
        })

    }

    private fun openApplicationSettings() {
        val appSettingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // ACTION_APPLICATION_DETAILS_SETTINGS picks the app from a "package" URI built from this
        // app's package name.
        appSettingsIntent.data = Uri.fromParts(
            "package",
            packageName, null
        )
        startActivity(appSettingsIntent)
    }

    /**
     * Only sets the title and the drawer icon on the home button; the opening and closing itself
     * is handled by the ActionBarDrawerToggle from onCreate.
     */
    private fun toolbarSetter(actionBar: ActionBar?) {
        actionBar?.title = getString(R.string.app_name)
        actionBar?.setHomeButtonEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_nav)
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Defaults to true when the setting has never been saved.
     */
    private fun getPatternVisibility(): Boolean {
        return getSharedPreferences(
            SettingsHelper.SETTINGS,
            Context.MODE_PRIVATE
        ).getBoolean(SettingsHelper.PATTERN_VISIBILITY, true)
    }

    /**
     * Back closes an open drawer first; only a back press with the drawer closed leaves the
     * activity.
     */
    override fun onBackPressed() {
        if (navDrawerLayout!!.isDrawerOpen(GravityCompat.START)) {
            navDrawerLayout?.closeDrawer(GravityCompat.START)
        } else super.onBackPressed()
    }

    /**
     * Every branch falls through to closing the drawer and returning true, which marks the tapped
     * item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuPrivateVideos -> {
                // Private videos require a security question first. Once it is saved, the pattern
                // screen opens directly with the operation extra set to 1.
                if (securityQuestionGetIsOkay()) {
                    startActivity<PatternLockActivity>("2131755061_operation_pattern" to 1)
                } else {
                    // If no question has been saved yet, an explanation dialog comes first; its
                    // positive button opens a second dialog holding the question form.
                    MaterialAlertDialogBuilder(this)
                        .setTitle(getString(R.string.set_SQ))
                        .setMessage(getString(R.string.need_to_set_SQ))
                        .setPositiveButton(getString(R.string.set)) { dialog, _ ->

                            val root =
                                layoutInflater.inflate(R.layout.security_question, null, false)
                            val securityQuestion =
                                root.findViewById<TextInputLayout>(R.id.securityQuestionTextLayout)
                            val securityQuestionAnswer =
                                root.findViewById<TextInputLayout>(R.id.securityQuestionAnswerTextLayout)
                            var builder = MaterialAlertDialogBuilder(this)
                                .setView(root)
                                .setTitle(getString(R.string.security_question))
                                .setPositiveButton(
                                    getString(R.string.okay)

                                ) { dialogInterface, _ ->
                                    if (verifyFields(securityQuestion, securityQuestionAnswer)) {
                                        // Only when both fields are non-blank are the question and
                                        // answer saved, the flag set and the pattern screen
                                        // opened.
                                        saveSecurityQuestion(
                                            securityQuestion.editText?.text.toString(),
                                            securityQuestionAnswer.editText?.text.toString()
                                        )
                                        securityQuestionSetOkay()
                                        startActivity<PatternLockActivity>("2131755061_operation_pattern" to 1)
                                    }
                                    dialogInterface.dismiss()
                                }
                                .setNegativeButton(
                                    getString(R.string.cancel)
                                ) { dialogInterface, _ ->
                                    dialogInterface.dismiss()
                                }
                            builder.create().show()
                            // The explanation dialog is dismissed only after the form dialog has
                            // been shown.
                            dialog.dismiss()
                        }.setNegativeButton(
                            getString(R.string.no_thanks)
                        ) { dialog, _ ->
                            dialog.dismiss()
                        }.create().show()

                }
            }
            // The remaining items just open their screens, apart from rateApp.
            R.id.menuOthersRecentlyDeleted -> startActivity<RecentlyDeleted>()
            R.id.menuFavouriteVideos -> startActivity<FavouriteVideos>()
            R.id.menuOthersSettings -> startActivity<SettingsActivity>()
            R.id.menuRateApp -> rateApp()
            R.id.menuAboutDeveloper -> startActivity<About>()
            // The list and grid items rebuild the view only when the style actually changes, then
            // store the new style.
            R.id.menuListView -> {
                if (!getView()) {
                    loadListRecyclerView()
                    setView(true)
                }
            }
            R.id.menuGridView -> {
                if (getView()) {
                    loadGridRecyclerView()
                    setView(false)
                }
            }
            R.id.menuBugReport -> startActivity<BugReport>()
        }
        navDrawerLayout?.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Tries the store app through a market: URI first. If no activity can handle that, the catch
     * opens the store's web page for the same package instead.
     */
    private fun rateApp() {
        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + applicationContext.packageName)
            )
            // NO_HISTORY keeps the store page out of the back stack; NEW_DOCUMENT together with
            // MULTIPLE_TASK opens it in a separate task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + applicationContext.packageName)
                )
            )
        }
    }

    /**
     * Checks the trimmed question first and returns at the first empty field, so when the question
     * is blank the answer's error is left as it was. A passing field has its error cleared. For
     * example, a question of "  " sets the question error and returns false.
     */
    internal fun verifyFields(question: TextInputLayout, answer: TextInputLayout): Boolean {
        if (question.editText?.text?.trim().toString().isEmpty()) {
            question.error = getString(R.string.please_add_question)
            return false
        } else {
            question.error = null
        }
        if (answer.editText?.text?.trim().toString().isEmpty()) {
            answer.error = getString(R.string.please_add_answer)
            return false
        } else {
            answer.error = null
        }
        return true
    }

    @SuppressLint("DefaultLocale")
    internal fun loadGridRecyclerView() {
        mGridAdapter = DataListMainGridAdapter(foldersList!!)
        val gridLayoutManager = AutoFitGridLayoutManager(this, 180)
        findViewById<RecyclerView>(R.id.recyclerView_main)?.apply {
            layoutManager = gridLayoutManager
            adapter = mGridAdapter
            setHasFixedSize(true)
        }

        mGridAdapter?.setOnClickListener(object : DataListMainGridAdapter.OnClick {
            override fun onClicked(position: Int) {
                val path = foldersList?.get(position)?.path
                val videos = foldersList?.get(position)?.totalItems
                // The folder's path and its totalItems value are passed as the "path" and "videos"
                // extras.
                startActivity<Internals>("path" to path, "videos" to videos)
            }
        })

        mGridAdapter?.setOnItemClickListener(object : DataListMainGridAdapter.OnItemClick {
            override fun onItemClicked(position: Int, anchorView: View) {
                showPopupMenu(anchorView, foldersList!!, position)
            }
        })
        mGridAdapter?.setOnLongClickListener(object : DataListMainGridAdapter.OnLongClick {
            override fun onLongClick(position: Int) {

            }
        })
    }

    @SuppressLint("DefaultLocale")
    internal fun loadListRecyclerView() {
        // Uses the same RecyclerView id as the grid, so switching styles swaps the layout manager
        // and adapter in place.
        mListAdapter = DataListMainListAdapter(foldersList!!)
        findViewById<RecyclerView>(R.id.recyclerView_main)?.apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = mListAdapter
            setHasFixedSize(true)
        }

        mListAdapter?.setOnClickListener(object : DataListMainListAdapter.OnClick {
            override fun onClicked(position: Int) {
                val path = foldersList?.get(position)?.path
                val videos = foldersList?.get(position)?.totalItems
                startActivity<Internals>("path" to path, "videos" to videos)
            }
        })

        mListAdapter?.setOnItemClickListener(object : DataListMainListAdapter.OnItemClick {
            override fun onItemClicked(position: Int, anchorView: View) {
                // While inActionMode is true, the options popup is not shown for list items.
                if (!inActionMode) {
                    showPopupMenu(anchorView, foldersList!!, position)
                }
            }
        })
        mListAdapter?.setOnLongClickListener(object : DataListMainListAdapter.OnLongClick {
            override fun onLongClick(position: Int) {

            }

        })
    }

    @SuppressLint("DefaultLocale")
    private fun showPopupMenu(anchorView: View, filesList: ArrayList<DataListMain>, position: Int) {
        popupMenu {
            section {
                title = getString(R.string.options)
                item {
                    label = getString(R.string.details)
                    icon = R.drawable.ic_details
                    callback = {
                        showDetailsDialog(filesList, position)
                    }
                }
                item {
                    label = getString(R.string.delete)
                    icon = R.drawable.ic_delete
                    callback = MaterialAlertDialogBuilder(this@MainActivity)
                        .setTitle(getString(R.string.delete_))
                        .setMessage(getString(R.string.are_you_sure_))
                        .setIcon(R.drawable.ic_delete)
                        .setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                            dialog.dismiss()
                            // On confirmation, the folder at this position is deleted and its
                            // entry removed from the list.
                            deleteFolder(foldersList?.get(position)?.path, position)
                        }
                        .setNegativeButton(getString(R.string.no)) { dialog, _ ->
                            dialog.dismiss()
                        }.create()::show
                }
            }
        }.show(this, anchorView)
    }

    /**
     * Deletes the folder on a background thread through codes. Then, on the UI thread, it removes
     * the entry at position and refreshes the adapter that matches the stored view style.
     */
    internal fun deleteFolder(path: String?, position: Int) {

        doAsync {
            codes?.deleteFolder(path)
            uiThread {
                foldersList?.removeAt(position)
                if (getView()) {
                    mListAdapter?.notifyDataSetChanged()
                } else {
                    mGridAdapter?.notifyDataSetChanged()
                }
            }
        }

    }

    /**
     * Computes the folder size with codes and formats it with arrangeSize before the dialog is
     * shown, then fills in the name, path, size and item count. Because the dialog is not
     * cancelable, only its dismiss button closes it.
     */
    internal fun showDetailsDialog(filesList: ArrayList<DataListMain>, position: Int) {
        val folderAddress = filesList[position].path
        val file = File(folderAddress!!)
        val folderSize = codes!!.getFolderSize(file)
        val finalSize = codes!!.arrangeSize(folderSize!!)
        val view = layoutInflater.inflate(R.layout.folder_details_dialog, null, false)
        val alertDialogBuilder =
            android.app.AlertDialog.Builder(this).setCancelable(false).setView(view)
        val alertDialog = alertDialogBuilder.create()
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val dismissButton = view.findViewById<ImageButton>(R.id.dismiss_dialog_button)
        val titleText = view.findViewById<TextView>(R.id.dialog_folder_title)
        val addressText = view.findViewById<TextView>(R.id.dialog_folder_address)
        val sizeText = view.findViewById<TextView>(R.id.dialog_folder_size)
        val insideItemText = view.findViewById<TextView>(R.id.dialog_folder_insideItems)
        insideItemText.text = filesList[position].totalItems
        dismissButton.onClick {
            alertDialog.dismiss()
        }
        titleText.text = codes?.getName(filesList[position].path)
        addressText.text = filesList[position].path
        sizeText.text = finalSize
        alertDialog.show()
    }

    /**
     * true stores list style and false stores grid style; getView reads the same key.
     */
    private fun setView(value: Boolean) {
        getSharedPreferences(
            "2131755061_universal_prefs", Context.MODE_PRIVATE
        ).edit()
            .putBoolean(
                "2131755061_folder_view_style", value
            )
            .apply()
    }

    /**
     * Defaults to true, so the list layout is used until the grid is chosen once.
     */
    internal fun getView(): Boolean {
        return getSharedPreferences(
            "2131755061_universal_prefs",
            Context.MODE_PRIVATE
        ).getBoolean("2131755061_folder_view_style", true)
    }

    /**
     * Marks the security question as set, which lets the private videos item open the pattern
     * screen directly.
     */
    internal fun securityQuestionSetOkay() {
        val sharedPreferences = getSharedPreferences(
            "2131755061_universal_prefs",
            Context.MODE_PRIVATE
        )
        sharedPreferences.edit()
            .putBoolean("2131755061_security_question_set", true).apply()
    }

    /**
     * Defaults to false, so the question form is required on first use.
     */
    private fun securityQuestionGetIsOkay(): Boolean {
        val sharedPreferences = getSharedPreferences(
            "2131755061_universal_prefs",
            Context.MODE_PRIVATE
        )
        return sharedPreferences.getBoolean(
            "2131755061_security_question_set",
            false
        )
    }

    /**
     * The question and answer are stored as plain strings under two keys, each with its own apply
     * call.
     */
    internal fun saveSecurityQuestion(
        originalSecurityQuestion: String,
        originalSecurityQuestionAnswer: String
    ) {
        val sharedPreferences = getSharedPreferences(
            "2131755061_universal_prefs",
            Context.MODE_PRIVATE
        )
        sharedPreferences.edit().putString(
            "2131755061_security_question",
            originalSecurityQuestion
        ).apply()
        sharedPreferences.edit().putString(
            "2131755061_security_question_answer",
            originalSecurityQuestionAnswer
        )
            .apply()
    }

    /**
     * Parses the play list saved as JSON. A missing key gives null JSON, Gson returns null, and
     * the check replaces it with an empty list. Malformed JSON throws, is caught, and the empty
     * list from the first line is returned.
     */
    private fun getPlayList(): ArrayList<DataListPlay> {
        var playList: ArrayList<DataListPlay> = ArrayList()
        try {
            val preferences = getSharedPreferences(
                "2131755061_universal_prefs",
                Context.MODE_PRIVATE
            )
            val gson = Gson()
            val json = preferences.getString("2131755061_play_list", null)
            val type = object : TypeToken<ArrayList<DataListPlay?>?>() {}.type
            playList = gson.fromJson<ArrayList<DataListPlay>>(json, type)
            if (playList == null) {
                playList = ArrayList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return playList
    }

    /**
     * Reads the unlock pattern saved as a JSON array of dot ids in drawing order. Unlike
     * getPlayList, parse errors are not caught here.
     */
    private fun getPattern(): ArrayList<Int> {

        val preferences = getSharedPreferences(
            "2131755061_universal_prefs",
            Context.MODE_PRIVATE
        )
        val gson = Gson()
        val json = preferences.getString("2131755061_pattern_array", null)
        val type = object : TypeToken<ArrayList<Int?>?>() {}.type
        var patternArray: ArrayList<Int> = gson.fromJson<ArrayList<Int>>(json, type)
        if (patternArray == null) {
            patternArray = ArrayList()
        }
        return patternArray
    }

    /**
     * Defaults to true until setActivityNotCreatedFirstTime writes false.
     */
    private fun activityCreatedFirstTime(): Boolean {
        return getSharedPreferences(
            "2131755061_universal_prefs",
            Context.MODE_PRIVATE
        ).getBoolean("mainActivityFirstTime", true)
    }

    private fun setActivityNotCreatedFirstTime() {
        getSharedPreferences(
            "2131755061_universal_prefs",
            Context.MODE_PRIVATE
        ).edit()
            .putBoolean("mainActivityFirstTime", false).apply()
    }

    override fun onResume() {
        super.onResume()
        // The play list is re-read on every resume so the button reflects playback that happened
        // since the last visit; without the storage permission the button stays hidden.
        if (getPlayList().isEmpty() || !codes!!.checkPermissions(this)) {
            resumeFab?.visibility = View.GONE
        } else {
            resumeFab?.visibility = View.VISIBLE
        }
    }

    /**
     * Creates the banner in code and adds it to adContainer. The ad size is set before loadAd,
     * which needs a size to request an ad.
     */
    private fun loadBanner() {
        val adView = AdView(this)
        adView.adUnitId = getString(R.string.activity_main_banner_ad_unit_id)
        val adSize = getAdSize()
        val adRequest = AdRequest.Builder().build()
        adContainer.addView(adView)
        adView.adSize = adSize
        adView.loadAd(adRequest)
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner. For example, 1080 px at
     * density 2.625 gives 411 dp, and the anchored banner is sized for 411 dp in the current
     * orientation.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density
        val adWidth = (widthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

}
