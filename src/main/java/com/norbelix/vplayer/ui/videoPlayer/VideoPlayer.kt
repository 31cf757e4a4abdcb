/*
 * Plays a playlist of local video files in a full-screen ExoPlayer activity, with gesture controls
 * for seeking, brightness, volume and moving between videos. onCreate reads the playlist JSON and
 * the saved index from shared preferences, then picks a start position from the auto-play setting,
 * asking first through a dialog when needed, and playVideo builds a single player over one
 * concatenated source whose window order matches videoList. Losing window focus goes through
 * releasePlayer, which saves the position, index and brightness and pauses the player. In audio
 * mode the player is left running and is driven from a media notification. onDestroy is where the
 * player is actually released.
 */
package com.norbelix.vplayer.ui.videoPlayer

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.MediaStore
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.Nullable
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import com.norbelix.vplayer.R
import com.norbelix.vplayer.helper.HiddenCodes
import com.norbelix.vplayer.helper.OnSwipeTouchListener
import com.norbelix.vplayer.helper.T
import com.norbelix.vplayer.model.DataListPlay
import com.norbelix.vplayer.ui.settings.helper.SettingsHelper
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.TimeBar
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import net.igenius.customcheckbox.CustomCheckBox
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * The public swipe, scroll and tap methods, and the internal switchToAudio, are not called inside
 * this class; they are entry points for other code that holds a reference to this activity, such
 * as the touch listener attached in onCreate.
 */
class VideoPlayer : AppCompatActivity(), AnkoLogger {
    companion object {
        /**
         * Name of the preferences file holding one Long per video, keyed by the file path, with
         * the last saved playback position in milliseconds.
         */
        private const val VIDEO_SETTINGS = "vplayer_devuser_video_duration"
        /**
         * cancelNotification removes the posted notification by this id, so it must match the id
         * given to the notification manager.
         */
        private const val PLAYBACK_CHANNEL_ID = "v_player_notification"
        private const val PLAYBACK_NOTIFICATION_ID = 1001
    }

    //Variables
    private var inAudioMode = false
    /**
     * Mirrors the player's repeat mode so the button knows the next step; it starts at OFF to
     * match a newly built player.
     */
    private var repeatMode = Player.REPEAT_MODE_OFF
    private var shuffleOn = false
    /**
     * While true, back presses and most gestures only show a "locked" message, and the top and
     * bottom control bars stay hidden.
     */
    private var layoutLocked = false
    /**
     * 0 means fit, 1 fill and 2 zoom; onFullscreenClick moves through them in that order and wraps
     * back to 0.
     */
    private var resizeMode = 0
    /**
     * Position in milliseconds used as the seek target within currentWindow, and saved per path by
     * releasePlayer.
     */
    private var playerSeekPosition: Long = 0
    /**
     * Index i in this list is window i of the concatenated source, because buildMediaSource adds
     * the items in list order; every lookup by window index relies on this.
     */
    private var videoList: MutableList<DataListPlay>? = null
    private var currentWindow = 0
    /**
     * Last requested play/pause intent, copied back onto the player when focus returns and when a
     * new track starts.
     */
    private var playWhenReady = true
    /**
     * Total seek offset from the scroll gestures since the last touch down, shown in brackets;
     * onActionDown resets it to 0.
     */
    private var scrollerPosition: Long = 0
    /**
     * Window brightness in the range 0.0 to 1.0, changed in steps of 0.05.
     */
    private var brightness = 0f
    /**
     * Music stream volume in device units, changed in half steps; setStreamVolume receives it
     * truncated, so 7.5 is applied as 7 and two gesture steps make one real step.
     */
    private var volume = 0f
    private lateinit var audioManager: AudioManager
    /**
     * Each timer is restarted with cancel then start, so its hide action runs a fixed time after
     * the most recent event rather than after the first one.
     */
    private lateinit var controllerTimer: CountDownTimer
    private lateinit var pannelTimer: CountDownTimer
    private lateinit var messageTimer: CountDownTimer
    private var codes: HiddenCodes? = null
    /**
     * Auto-play mode for this session. The dialog sets it even when its checkbox is unchecked, so
     * the saved setting changes only when the box is ticked.
     */
    private var temporaryAutoPlayStatus = 0


    /**
     * Makes the first onTracksChanged after preparing a no-op, because playVideo has already
     * sought to the chosen start position.
     */
    private var playedFirstTime = true


    //Views
    private var player: SimpleExoPlayer? = null
    /**
     * Created only when switching to audio mode; it stays null until then.
     */
    private var playerNotificationManager: PlayerNotificationManager? = null
    private var playerView: PlayerView? = null
    private var tvVideoName: TextView? = null
    private var exoTimeBar: DefaultTimeBar? = null
    private var shuffleButton: ImageButton? = null
    private var repeatButton: ImageButton? = null
    private var playPauseButton: ImageButton? = null
    private var fullscreenButton: ImageButton? = null
    private var backButton: ImageButton? = null
    private var playerMoreButton: ImageButton? = null
    private var lockButton: ImageButton? = null
    /**
     * Anchor for the options popup; onCreate dereferences it with !!, so the layout must contain
     * it.
     */
    private var anchorView: View? = null

    //LifeCycle Callbacks
    //Main callback where views are made,data is intialized etc
    //Also sets up other callbacks for player
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        initViews()
        // initViews has already assigned an empty list; this replaces it with a fresh copy of the
        // stored playlist.
        videoList = ArrayList()
        for (item in getPlayList())
            videoList?.add(item)
        // An "index" extra in the launching intent takes priority; without one, the index saved by
        // the last release is used, or 0 if none was saved.
        currentWindow = intent.getIntExtra("index", getIndex())
        temporaryAutoPlayStatus = getAutoPlayStatus()
        // In ALWAYS_ASK mode no player exists until a dialog button is pressed. Any unknown status
        // plays immediately from playerSeekPosition's initial 0.
        when (temporaryAutoPlayStatus) {
            SettingsHelper.AUTO_PLAY_ALWAYS_ASK -> showDialog()
            SettingsHelper.AUTO_PLAY_PLAY_FROM_START -> {
                playerSeekPosition = 0

                playVideo()
            }
            SettingsHelper.AUTO_PLAY_RESUME -> {
                // Reads the saved position for this path; a path that was never saved gives 0, so
                // this behaves like starting over.
                playerSeekPosition = retrieveDuration(videoList?.get(currentWindow)?.path!!)

                playVideo()
            }
            else -> {
                playVideo()
            }
        }


        backButton?.onClick { onBackPressed() }
        fullscreenButton?.onClick { onFullscreenClick() }
        repeatButton?.onClick { onRepeatButtonClick() }
        shuffleButton?.onClick { onShuffleButtonClick() }
        playPauseButton?.onClick { onPlayPauseButtonClick() }
        lockButton?.onClick { onLockButtonClicked() }
        // The popup anchors on a dedicated view rather than on the button that was pressed.
        playerMoreButton?.onClick { showOptionMenu(anchorView!!) }



        // While the user drags the time bar, the position under the finger and the total duration
        // are shown in the message view.
        exoTimeBar?.addListener(object : TimeBar.OnScrubListener {
            override fun onScrubMove(timeBar: TimeBar, position: Long) {
                val current = codes?.giveDuration(position)
                if (findViewById<TextView>(R.id.message).visibility == View.GONE) {
                    findViewById<TextView>(R.id.message).visibility = View.VISIBLE
                }

                findViewById<TextView>(R.id.message).text = "$current/${codes?.giveDuration(player?.duration)}"

            }

            override fun onScrubStart(timeBar: TimeBar, position: Long) {
                // Stops the controller from hiding in the middle of a drag.
                controllerTimer.cancel()
            }

            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                // Restarts both hide timers, so the message and then the controller go away
                // shortly after the finger lifts.
                hideHandler()
                controllerTimer.start()
            }

        })

        playerView?.setOnTouchListener(OnSwipeTouchListener(this@VideoPlayer))

    }

    //Switching to audio mode related methods
    private fun allowModifySystemSettings() {
        // Opens the system screen for granting this package permission to modify system settings,
        // addressed through a "package" scheme Uri built from packageName.
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
        intent.data = Uri.fromParts("package", packageName, null)
        startActivity(intent)
    }

    private fun initNotification() {
        // Creates the notification channel together with the manager. The listener cancels a
        // notification posted as ongoing once the player has been set to null in onDestroy.
        playerNotificationManager = PlayerNotificationManager.createWithNotificationChannel(
            this, PLAYBACK_CHANNEL_ID, R.string.app_name, R.string.channel_description, PLAYBACK_NOTIFICATION_ID,
            DescriptionManager(), object : PlayerNotificationManager.NotificationListener {
                override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
                    super.onNotificationPosted(notificationId, notification, ongoing)
                    if (ongoing)
                        if (player == null) {
                            cancelNotification()
                        }
                }
            })


        // Navigation actions show previous and next buttons, in the compact view as well, so the
        // playlist can be stepped through from the notification.
        playerNotificationManager?.setUseNavigationActions(true)
        playerNotificationManager?.setUseNavigationActionsInCompactView(true)
        playerNotificationManager?.setSmallIcon(R.drawable.ic_audio)
        playerNotificationManager?.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        // Requires that playVideo has already built the player.
        playerNotificationManager?.setPlayer(player!!)
    }

    private fun cancelNotification() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(PLAYBACK_NOTIFICATION_ID)
        // Detaching the player stops the manager from posting the notification again on the next
        // state change.
        playerNotificationManager?.setPlayer(null)
    }

    //Auto Play related methods
    private fun showDialog() {
        // Inflated without a parent because the dialog builder attaches the view itself.
        val dialogView = layoutInflater.inflate(R.layout.resume_video_dialog, null, false)


        val dialog = MaterialAlertDialogBuilder(this)
            .setView(dialogView)
            .setTitle(codes?.getName(videoList?.get(currentWindow)?.path!!))
            .setCancelable(false)
        val checkBox = dialogView.findViewById<CustomCheckBox>(R.id.resume_dialog_checkBox)
        dialog.setPositiveButton(getString(R.string.resume), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                // A ticked checkbox makes this choice the saved default, so later launches skip
                // the dialog.
                if (checkBox.isChecked)
                    setAutoPlayStatus(SettingsHelper.AUTO_PLAY_RESUME)

                // Same lookup as the RESUME branch in onCreate, so the position saved for this
                // path is used, or 0 if none.
                playerSeekPosition = retrieveDuration(videoList?.get(currentWindow)?.path!!)
                temporaryAutoPlayStatus = SettingsHelper.AUTO_PLAY_RESUME
                playVideo()
                di.dismiss()
            }
        })

        dialog.setNegativeButton(getString(R.string.play_from_start), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                if (checkBox.isChecked)
                    setAutoPlayStatus(SettingsHelper.AUTO_PLAY_PLAY_FROM_START)
                playerSeekPosition = 0
                temporaryAutoPlayStatus = SettingsHelper.AUTO_PLAY_PLAY_FROM_START
                playVideo()
                di.dismiss()
            }
        })
        val alertDialog = dialog.create()
        alertDialog.show()
    }


    //Player's Callbacks
    override fun onBackPressed() {
        if (layoutLocked) {
            showMessage(getString(R.string.screen_locked))
        } else {
            super.onBackPressed()
            releasePlayer()
        }
    }

    /**
     * The message view and the brightness/volume panel share the same area, so the panel is hidden
     * before any text is shown, and the message disappears 1.5 s after the latest call.
     */
    private fun showMessage(msg: String) {
        findViewById<TextView>(R.id.message).bringToFront()

        findViewById<TextView>(R.id.message).visibility = View.VISIBLE

        if (findViewById<LinearLayout>(R.id.bri_vol_layout).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.bri_vol_layout).visibility = View.GONE
        }
        findViewById<TextView>(R.id.message).text = msg
        hideHandler()
    }

    /**
     * Locking hides both control bars and pins the orientation; unlocking restores both. The
     * message is shown in both cases so the change is visible while the bars are hidden.
     */
    private fun onLockButtonClicked() {
        if (layoutLocked) {
            findViewById<ConstraintLayout>(R.id.bottom_view).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.top_view).visibility = View.VISIBLE
            lockButton?.setImageResource(R.drawable.lock_open)
            layoutLocked = false
            lockRotation(false)
            showMessage(getString(R.string.layout_unlocked))
        } else {
            findViewById<ConstraintLayout>(R.id.bottom_view).visibility = View.GONE
            findViewById<LinearLayout>(R.id.top_view).visibility = View.GONE
            lockButton?.setImageResource(R.drawable.lock_closed)
            layoutLocked = true
            lockRotation(true)
            showMessage(getString(R.string.layout_locked))
        }
    }

    private fun lockRotation(lock: Boolean) {
        // The sensor variants keep the current orientation family but still let the device turn
        // 180 degrees; for example, a landscape screen can flip to reverse landscape but not to
        // portrait.
        val orientation = if (lock) {
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        } else {
            // Unlocking also clears FLAG_NOT_TOUCHABLE on the window, then hands orientation back
            // to the user's rotation setting.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        }
        requestedOrientation = orientation
    }

    private fun onPlayPauseButtonClick() {
        // isPlaying is false while buffering or paused, so a press in either state asks the player
        // to play.
        if (player?.isPlaying!!) {
            playWhenReady = false
            player?.playWhenReady = false
            playPauseButton?.setImageResource(R.drawable.ic_play_player)
            showMessage("Paused")
        } else {
            playWhenReady = true
            player?.playWhenReady = true
            playPauseButton?.setImageResource(R.drawable.ic_pause_player)
            showMessage("Playing")
        }
    }



    private fun onShuffleButtonClick() {
        if (shuffleOn) {
            shuffleButton?.setImageResource(R.drawable.shuffle_off)
            player?.shuffleModeEnabled = false
            shuffleOn = false
            showMessage("Shuffle Off")
        } else {
            shuffleButton?.setImageResource(R.drawable.shuffle_on)
            player?.shuffleModeEnabled = true
            shuffleOn = true
            showMessage("Shuffle On")
        }
    }

    private fun onRepeatButtonClick() {
        // Cycles OFF to ALL to ONE and back to OFF, keeping the field, the player and the icon in
        // step.
        when (repeatMode) {
            Player.REPEAT_MODE_OFF -> {
                repeatButton?.setImageResource(R.drawable.repeat_all)
                player?.repeatMode = Player.REPEAT_MODE_ALL
                repeatMode = Player.REPEAT_MODE_ALL
                showMessage("Playlist repeat")
            }
            Player.REPEAT_MODE_ALL -> {
                repeatButton?.setImageResource(R.drawable.repeat_one)
                player?.repeatMode = Player.REPEAT_MODE_ONE
                repeatMode = Player.REPEAT_MODE_ONE
                showMessage("Song repeat")
            }
            Player.REPEAT_MODE_ONE -> {
                repeatButton?.setImageResource(R.drawable.no_repeat)
                player?.repeatMode = Player.REPEAT_MODE_OFF
                repeatMode = Player.REPEAT_MODE_OFF
                showMessage("Repeat off")
            }
        }
    }

    private fun onFullscreenClick() {
        // For example, from 0 (fit) a press applies FILL and stores 1; the next press applies ZOOM
        // and stores 2; the one after that returns to FIT and 0.
        when (resizeMode) {
            0 -> {
                fullscreenButton?.setImageResource(R.drawable.ic_enter_fullscreen_player)
                playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                resizeMode = 1
                showMessage("Stretch to screen")
            }
            1 -> {
                fullscreenButton?.setImageResource(R.drawable.ic_exit_fullscreen_player)
                playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                resizeMode = 2
                showMessage("Crop")
            }
            2 -> {
                fullscreenButton?.setImageResource(R.drawable.ic_stretch_screen_player)
                playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                resizeMode = 0
                showMessage("Default ratio")
            }
        }
    }

    private fun showOptionMenu(anchorView: View) {
        // Builds the popup with the library's popupMenu builder from a PopupMenuSetup made with
        // this activity, then shows it against the anchor.
        val menu = popupMenu(PopupMenuSetup(this))
        menu.show(this, anchorView)

    }

    internal fun switchToAudio() {
        // The flag has to be set before the task goes to the background, because the resulting
        // loss of focus calls releasePlayer, which pauses the player unless inAudioMode is true.
        inAudioMode = true
        moveTaskToBack(true)
        player?.playWhenReady = true
        initNotification()
    }

    //Main Video Player code
    private fun initViews() {
        // Runs before the playlist is loaded, so it sets up only views, timers and the audio and
        // brightness state.
        codes = HiddenCodes()
        videoList = ArrayList()
        playerView = this.findViewById(R.id.player_view)
        tvVideoName = findViewById(R.id.tv_name_player)
        tvVideoName?.isSelected = true
        exoTimeBar = findViewById(R.id.exo_progress)
        findViewById<LinearLayout>(R.id.bri_vol_layout).bringToFront()
        backButton = findViewById(R.id.btn_back_player)
        fullscreenButton = findViewById(R.id.btn_fullscreen_player)
        repeatButton = findViewById(R.id.btn_repeat_player)
        shuffleButton = findViewById(R.id.btn_shuffle_player)
        playPauseButton = findViewById(R.id.btn_play_pause_player)
        lockButton = findViewById(R.id.btn_lock_player)
        playerMoreButton = findViewById(R.id.btn_more_player)
        anchorView = findViewById(R.id.anchor_view)
        audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // The saved brightness, 0.5 by default, is applied to this window only, so the system
        // brightness setting is unchanged.
        brightness = retrieveBrightness()
        setBrightness(brightness)
        setBrightness(brightness)
        // Volume starts from the current music stream level, so gesture steps are relative to what
        // the user had.
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()



        findViewById<TextView>(R.id.message).bringToFront()
        // Shows for 1.5 s; onTick does nothing, and the timers are used only for their delayed
        // onFinish.
        messageTimer = object : CountDownTimer(1500, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                findViewById<TextView>(R.id.message).visibility = View.GONE
            }
        }

        controllerTimer = object : CountDownTimer(2500, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                playerView?.hideController()

            }

        }
        pannelTimer = object : CountDownTimer(1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                findViewById<LinearLayout>(R.id.bri_vol_layout).visibility = View.GONE
            }
        }

    }

    /**
     * Does not build anything; it only reapplies the cached play intent to an existing player and
     * does nothing while the player is null.
     */
    private fun initializePlayer() {
        player?.playWhenReady = playWhenReady
    }

    private fun briVolLayoutHandler() {
        pannelTimer.cancel()
        pannelTimer.start()
    }

    /**
     * Immersive flags are applied again on every focus change. Gaining focus resumes playback and
     * removes the audio notification. Losing focus saves the position and pauses, unless the
     * player was switched to audio.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hideSystemUI()
        if (hasFocus) {
            inAudioMode = false
            // While the auto-play dialog is open the player is still null, so the focus changes
            // caused by the dialog itself change nothing here.
            initializePlayer()
            cancelNotification()
        } else
            releasePlayer()
    }

    private fun hideSystemUI() {
        // Sticky immersive mode brings the bars back on a swipe from the edge and hides them again
        // on its own; onWindowFocusChanged reapplies the flags each time.
        playerView?.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LOW_PROFILE
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    private fun buildMediaSource(): MediaSource {
        // The string is the user agent passed to the default data source factory, which reads the
        // local paths parsed below.
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(
            this, "exoplayer-" + getString(R.string.app_name)
        )
        val mediaSource = ConcatenatingMediaSource()
        val mediaSourceList = ArrayList<MediaSource>()
        // Each path becomes one progressive source, so a playlist of three files gives windows 0,
        // 1 and 2 in the same order as videoList.
        for (item in videoList!!) {
            val videoSource =
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(item.path))

            mediaSourceList.add(videoSource)
        }

        mediaSource.addMediaSources(mediaSourceList)
        return mediaSource
    }

    private fun playVideo() {
        // A player is built only once. Later calls do nothing, so the dialog buttons and onCreate
        // cannot create a second player.
        if (player == null) {
            player = SimpleExoPlayer.Builder(this).build()
            playerView?.player = player
            player?.addListener(PlayerEventListener())
            player?.prepare(buildMediaSource())
            // The seek runs right after prepare, so playback starts at the chosen window and
            // millisecond offset instead of the start of window 0.
            player?.seekTo(currentWindow, playerSeekPosition)
            tvVideoName?.text =
                videoList?.get(currentWindow)?.nameOfFile.toString()


            player?.playWhenReady = playWhenReady
            initializePlayer()
        }
    }

    /**
     * Saves state but does not free the player; onDestroy is the only place that calls release.
     */
    private fun releasePlayer() {
        if (player != null) {
            player?.playWhenReady?.let {
                playWhenReady = it
            }
            // Reads the window and position from the player rather than the fields, because
            // automatic advances and shuffle can move it to another video.
            playerSeekPosition = player?.currentPosition!!
            currentWindow = player?.currentWindowIndex!!
            val path = videoList?.get(currentWindow)?.path!!
            // The key is the file path, so the same file at another index in a later playlist
            // still resumes from this position.
            saveDuration(path, playerSeekPosition)
            saveIndex(currentWindow)
            addBrightness(brightness)
            // In audio mode the player keeps playing in the background after the activity loses
            // focus.
            if (!inAudioMode) player?.playWhenReady = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is set to null before the notification is cancelled, so any later
        // onNotificationPosted call sees no player and cancels again.
        player?.release()
        player = null
        cancelNotification()
    }

    //SharedPreferences handlers
    private fun getAutoPlayStatus(): Int {
        val pref = getSharedPreferences("com_devuser_vplayer_app_settings", Context.MODE_PRIVATE)
        // With nothing saved, the dialog is shown every time.
        return pref.getInt("com_devuser_vplayer_auto_play_status", SettingsHelper.AUTO_PLAY_ALWAYS_ASK)
    }

    private fun setAutoPlayStatus(status: Int) {
        val pref = getSharedPreferences("com_devuser_vplayer_app_settings", Context.MODE_PRIVATE)
        pref.edit().putInt("com_devuser_vplayer_auto_play_status", status).apply()
    }

    /**
     * The name parameter is a file path, used as the preference key; it returns 0 when nothing is
     * stored.
     */
    private fun retrieveDuration(name: String): Long {
        val pref = getSharedPreferences(VIDEO_SETTINGS, Context.MODE_PRIVATE)
        return pref.getLong(name, 0L)
    }

    private fun saveDuration(name: String, duration: Long) {
        val pref = getSharedPreferences(VIDEO_SETTINGS, Context.MODE_PRIVATE)
        try {
            // apply() writes asynchronously; the catch only covers exceptions thrown while the
            // edit is set up, and shows their message as a toast.
            pref.edit().putLong(name, duration).apply()
        } catch (e: Exception) {
            Toast.makeText(this, e.message.toString(), Toast.LENGTH_SHORT).show()

        }
    }

    /**
     * The playlist is stored as one JSON array string, and Gson decodes it into DataListPlay
     * objects through the TypeToken's generic type.
     */
    private fun getPlayList(): ArrayList<DataListPlay> {
        val pref = getSharedPreferences("2131755061_universal_prefs", Context.MODE_PRIVATE)
        val gson = Gson()
        val json = pref.getString("2131755061_play_list", null)
        val type = object : TypeToken<ArrayList<DataListPlay?>?>() {}.type
        val list: ArrayList<DataListPlay> = gson.fromJson(json, type)
        return list ?: ArrayList()
    }

    /**
     * Index saved by releasePlayer, or 0 with nothing saved; onCreate uses it only when the intent
     * has no index extra.
     */
    private fun getIndex(): Int {
        val pref = getSharedPreferences("2131755061_universal_prefs", Context.MODE_PRIVATE)
        return pref.getInt("playList_current_index", 0)
    }

    private fun saveIndex(index: Int) {
        getSharedPreferences("2131755061_universal_prefs", Context.MODE_PRIVATE).edit()
            .putInt("playList_current_index", index).apply()
    }


    //Gestures functions
    fun swipeDown() {

    }

    fun swipeUp() {

    }

    /**
     * Active only with gesture set 2. It moves to the previous window and chooses the position the
     * same way onTracksChanged does, so with any other session status the last playerSeekPosition
     * is reused.
     */
    fun swipeRight() {
        if (getGestureSet() == 2) {
            if (layoutLocked) {
                showMessage("Screen locked")
            } else {
                if (player?.hasPrevious()!!) {
                    currentWindow = player?.previousWindowIndex!!

                    when (temporaryAutoPlayStatus) {
                        SettingsHelper.AUTO_PLAY_PLAY_FROM_START -> playerSeekPosition = 0
                        SettingsHelper.AUTO_PLAY_RESUME -> playerSeekPosition =
                            retrieveDuration(videoList?.get(currentWindow)?.path!!)
                    }

                    player?.seekTo(currentWindow, playerSeekPosition)

                    showMessage(getString(R.string.playing_prev))
                } else {
                    Toast.makeText(this, getString(R.string.first_video), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Restarting the timer keeps the message on screen for 1.5 s after the most recent update.
     */
    fun hideHandler() {
        messageTimer.cancel()
        messageTimer.start()
    }

    /**
     * Showing the controller also schedules it to hide after 2.5 s; the true result marks the tap
     * as handled.
     */
    fun onSingleTap(): Boolean {
        if (playerView?.isControllerVisible!!) {
            playerView?.hideController()
        } else {
            playerView?.showController()

            controllerShowHide()

        }
        return true
    }

    private fun controllerShowHide() {
        controllerTimer.cancel()
        controllerTimer.start()
    }

    /**
     * Unlike the play/pause button, this reads playWhenReady instead of isPlaying, so a double tap
     * while buffering pauses.
     */
    fun onDoubleTap() {
        if (layoutLocked) {
            showMessage(getString(R.string.screen_locked))
        } else if (player?.playWhenReady!!) {
            playPauseButton?.setImageResource(R.drawable.ic_play_player)
            playWhenReady = false
            player?.playWhenReady = false
            showMessage(getString(R.string.paused))

        } else {
            playPauseButton?.setImageResource(R.drawable.ic_pause_player)
            playWhenReady = true
            player?.playWhenReady = true
            showMessage(getString(R.string.playing))
        }
    }

    /**
     * Restarts from 0 in currentWindow, which is updated on swipes, track changes and
     * releasePlayer, not on every automatic advance.
     */
    fun onLongPress() {
        if (!layoutLocked) {
            player?.seekTo(currentWindow, 0)
            showMessage(getString(R.string.playing_from_start))
        } else {
            showMessage(getString(R.string.screen_locked))
        }
    }

    /**
     * Each new touch starts a fresh offset total for the scroll messages.
     */
    fun onActionDown() {
        scrollerPosition = 0
        hideHandler()
    }

    /**
     * Mirror of swipeRight for the next window; with any other gesture set it only clears the
     * scroll offset.
     */
    fun swipeLeft() {
        if (getGestureSet() == 2) {
            if (layoutLocked) {
                showMessage("Screen locked")
            } else {
                if (player?.hasNext()!!) {
                    currentWindow = player?.nextWindowIndex!!

                    when (temporaryAutoPlayStatus) {
                        SettingsHelper.AUTO_PLAY_PLAY_FROM_START -> playerSeekPosition = 0
                        SettingsHelper.AUTO_PLAY_RESUME -> playerSeekPosition =
                            retrieveDuration(videoList?.get(currentWindow)?.path!!)
                    }

                    player?.seekTo(currentWindow, playerSeekPosition)

                    showMessage(getString(R.string.playing_next))
                } else {
                    Toast.makeText(this, getString(R.string.last_video), Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            scrollerPosition = 0
        }
    }

    /**
     * Active only with gesture set 1. For example, at 12000 ms it seeks to 7000 ms and adds 5000
     * to the offset; at 3000 ms it seeks to 0 and the offset stays the same.
     */
    fun scrollLeft() {
        if (getGestureSet() == 1) {
            if (layoutLocked) {
                showMessage("Screen locked")
            } else {
                if (player?.currentPosition!! >= 5000) {
                    player?.seekTo(player?.currentPosition!!.minus(5000))
                    scrollerPosition = scrollerPosition.plus(5000)
                } else {
                    player?.seekTo(0)
                }
                showMessage("${codes?.giveDuration(player?.currentPosition)}" +
                        "/${codes?.giveDuration(player?.contentDuration)}" +
                        "\n- [${codes?.giveDuration(scrollerPosition)}]")
            }


        } else
            scrollerPosition = 0

    }

    /**
     * Width in physical pixels of the default display in its current orientation.
     */
    fun getScreenWidth(): Int {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

    /**
     * For example, with a 60000 ms duration a scroll at 55000 ms seeks to 60000 ms and adds 5000,
     * while one at 56000 ms jumps to the content end without adding to the offset.
     */
    fun scrollRight() {
        if (getGestureSet() == 1) {
            if (layoutLocked) {
                showMessage("Screen locked")
            } else {
                if (player?.currentPosition!! <= player?.duration!!.minus(5000)) {
                    player?.seekTo((player?.currentPosition!!.plus(5000)))
                    scrollerPosition = scrollerPosition.plus(5000)
                } else {
                    player?.seekTo(player?.contentDuration!!)
                }
                showMessage(
                    "${codes?.giveDuration(player?.currentPosition)}/${codes?.giveDuration(player?.contentDuration)}" +
                            "\n+ [${codes?.giveDuration(scrollerPosition)}]"
                )
            }
        }

    }

    /**
     * Each step adds 0.05, shown as a truncated percentage; once the value reaches 1.0 it is held
     * at 1.0.
     */
    fun scrollBrightnessUp() {
        if (layoutLocked) {
            showMessage("Screen locked")
        } else {
            if (brightness < 1.0f) {
                brightness += 0.05f
            } else {
                brightness = 1.0f
            }
            findViewById<LinearLayout>(R.id.bri_vol_layout).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.pannel_image).setImageResource(R.drawable.ic_bright)
            // The panel and the message share space, so a visible message is hidden before the
            // panel is shown.
            if (findViewById<TextView>(R.id.message).visibility == View.VISIBLE) {
                findViewById<TextView>(R.id.message).visibility = View.GONE
            }

            findViewById<TextView>(R.id.pannel_text).text = "${(brightness * 100).toInt()}" + " %"
            briVolLayoutHandler()
            setBrightness(brightness)
        }
    }

    fun scrollBrightnessDown() {
        if (layoutLocked) {
            showMessage("Screen locked")
        } else {
            // Values at or below 0.05 go straight to 0.0, so brightness never drops below zero.
            if (brightness > 0.05f) {
                brightness -= 0.05f
            } else {
                brightness = 0.0f
            }
            findViewById<LinearLayout>(R.id.bri_vol_layout).visibility = View.VISIBLE
            if (findViewById<TextView>(R.id.message).visibility == View.VISIBLE) {
                findViewById<TextView>(R.id.message).visibility = View.GONE
            }
            findViewById<ImageView>(R.id.pannel_image).setImageResource(R.drawable.ic_bright)

            findViewById<TextView>(R.id.pannel_text).text = "${(brightness * 100).toInt()}" + " %"
            briVolLayoutHandler()
            setBrightness(brightness)
        }

    }


    /**
     * Sets the window's own brightness override; it affects only this window and does not change
     * the system setting.
     */
    private fun setBrightness(brightness: Float) {
        val lp = window.attributes
        lp.screenBrightness = brightness
        window.attributes = lp
    }

    fun scrollVolumeDown() {
        if (layoutLocked) {
            showMessage("Screen locked")
        } else {
            // For example, with a maximum of 15 and a volume of 3.0, a step gives 2.5, the stream
            // is set to 2 and the panel shows 16 % (2.5 / 15 * 100 truncated).
            if (volume > 0.5f) {
                volume -= 0.5f
            } else
                volume = 0.0f
            findViewById<LinearLayout>(R.id.bri_vol_layout).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.pannel_image).setImageResource(R.drawable.ic_volume)

            if (findViewById<TextView>(R.id.message).visibility == View.VISIBLE) {
                findViewById<TextView>(R.id.message).visibility = View.GONE
            }

            findViewById<TextView>(R.id.pannel_text).text = "${((volume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) * 100).toInt()}" + '%'
            briVolLayoutHandler()
            // Flag 0 changes the volume without showing the system volume panel, so only this
            // activity's panel is displayed.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume.toInt(), 0)
        }
    }

    fun scrollVolumeUp() {
        if (layoutLocked) {
            showMessage("Screen locked")
        } else {
            // For example, with a maximum of 15, a value of 14.5 is not below 14.5, so the volume
            // is set straight to 15.
            if (volume < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 0.5f) {
                volume += 0.5f
            } else {
                volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
            }


            findViewById<LinearLayout>(R.id.bri_vol_layout).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.pannel_image).setImageResource(R.drawable.ic_volume)

            if (findViewById<TextView>(R.id.message).visibility == View.VISIBLE) {
                findViewById<TextView>(R.id.message).visibility = View.GONE
            }

            findViewById<TextView>(R.id.pannel_text).text = "${((volume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) * 100).toInt()}" + '%'
            briVolLayoutHandler()
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume.toInt(), 0)
        }
    }


    /**
     * 1, the default, enables horizontal scroll seeking; 2 enables swipe navigation between
     * videos. Brightness and volume scrolling do not check this value.
     */
    private fun getGestureSet(): Int {
        val settings = getSharedPreferences("com_devuser_vplayer_app_settings", Context.MODE_PRIVATE)
        return settings.getInt("com_devuser_vplayer_video_player_gesture_set", 1)
    }

    /**
     * Called from releasePlayer, so the last gesture brightness is restored on the next launch.
     */
    private fun addBrightness(brightness: Float) {
        getSharedPreferences("com_devuser_vplayer_app_settings", Context.MODE_PRIVATE).edit()
            .putFloat("2131755061_player_brightness", brightness).apply()
    }

    private fun retrieveBrightness(): Float {
        val settings = getSharedPreferences("com_devuser_vplayer_app_settings", Context.MODE_PRIVATE)
        return settings.getFloat("2131755061_player_brightness", 0.5f)
    }

    /**
     * Receives every player event; it ends the activity on missing files and keeps the title and
     * start position in line with automatic track changes.
     */
    private inner class PlayerEventListener : Player.EventListener {

        override fun onPlayerError(error: ExoPlaybackException) {
            super.onPlayerError(error)
            // Only source errors close the player, such as a file that can no longer be opened;
            // other error types leave the activity open.
            if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                T(this@VideoPlayer).toast(
                    T.ERROR,
                    getString(R.string.file_moved_deleted),
                    T.LENGTH_LONG,
                    true
                )
                this@VideoPlayer.finish()
            }
        }


        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            super.onPlayerStateChanged(playWhenReady, playbackState)
            // With repeat ALL or ONE the player does not reach STATE_ENDED, so the rewind below
            // applies only when repeat is off.
            if (playbackState == Player.STATE_ENDED) {
                // Playlist finished: stop and rewind to the first video
                if (!player?.hasNext()!!) {
                    this@VideoPlayer.playWhenReady = false
                    player?.playWhenReady = false
                    findViewById<ImageButton>(R.id.btn_play_pause_player).setImageResource(R.drawable.ic_play_player)
                    player?.seekTo(0, 0)
                }
            }
        }


        /**
         * Runs when a new video's tracks load, for example after an automatic advance, a swipe or
         * a shuffle step. It seeks to the position chosen by the session auto-play status, updates
         * the title and reapplies the play intent.
         */
        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            super.onTracksChanged(trackGroups, trackSelections)

            if (playedFirstTime) {
                playedFirstTime = false
            } else {
                currentWindow = player?.currentWindowIndex!!
                when (temporaryAutoPlayStatus) {
                    SettingsHelper.AUTO_PLAY_PLAY_FROM_START -> playerSeekPosition = 0
                    SettingsHelper.AUTO_PLAY_RESUME -> playerSeekPosition =
                        retrieveDuration(videoList?.get(currentWindow)?.path!!)
                }
                player?.seekTo(currentWindow, playerSeekPosition)
                tvVideoName?.text =
                    videoList?.get(currentWindow)?.nameOfFile.toString()
                player?.playWhenReady = playWhenReady
            }

        }

    }

    /**
     * Supplies the notification's title and artwork from videoList.
     */
    private inner class DescriptionManager : PlayerNotificationManager.MediaDescriptionAdapter {
        override fun getCurrentContentTitle(player: Player): String {
            // The title uses the window index of the player passed in, which stays correct after
            // automatic advances.
            return videoList?.get(player.currentWindowIndex)?.nameOfFile!!
        }

        @Nullable
        override fun getCurrentContentText(player: Player): String? {
            return null
        }

        @Nullable
        override fun getCurrentLargeIcon(
            player: Player,
            callback: PlayerNotificationManager.BitmapCallback
        ): Bitmap? {
            // The thumbnail is made on the calling thread from the file at currentWindow and
            // returned directly, so the BitmapCallback is not used.
            return ThumbnailUtils.createVideoThumbnail(
                videoList?.get(currentWindow)?.path!!,
                MediaStore.Images.Thumbnails.MINI_KIND
            )
        }

        @Nullable
        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            // Without a content intent, tapping the notification body starts nothing from here.
            return null
        }

    }
}
