/*
 * Shows and edits four user settings kept in the SETTINGS shared-preferences file: gesture set,
 * pattern visibility, move-to-recycle-bin and auto-play mode. onCreate first reads each value
 * through a private getter and sets the matching switch or label. It then attaches listeners and
 * selector dialogs that write changes back through setters and refresh the description text. Every
 * getter and setter opens the same file by name, so the getters' defaults decide what a fresh
 * install shows.
 */
package com.norbelix.vplayer.ui.settings.ui

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.norbelix.vplayer.R
import com.norbelix.vplayer.ui.settings.helper.SettingsHelper
import com.norbelix.vplayer.ui.settings.helper.SettingsHelper.AUTO_PLAY_ALWAYS_ASK
import com.norbelix.vplayer.ui.settings.helper.SettingsHelper.AUTO_PLAY_PLAY_FROM_START
import com.norbelix.vplayer.ui.settings.helper.SettingsHelper.AUTO_PLAY_RESUME
import com.norbelix.vplayer.ui.settings.helper.SettingsHelper.AUTO_PLAY_STATUS
import com.norbelix.vplayer.ui.settings.helper.SettingsHelper.GESTURE_SET
import com.norbelix.vplayer.ui.settings.helper.SettingsHelper.MOVE_TO_RB
import com.norbelix.vplayer.ui.settings.helper.SettingsHelper.PATTERN_VISIBILITY
import com.norbelix.vplayer.ui.settings.helper.SettingsHelper.SETTINGS
import com.google.android.material.switchmaterial.SwitchMaterial
import org.jetbrains.anko.selector
import org.jetbrains.anko.sdk27.coroutines.onClick

class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned at the start of onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        toolbar = findViewById(R.id.settingsToolbar)
        setSupportActionBar(toolbar)
        // The !! holds because setSupportActionBar has just installed the toolbar as the action
        // bar; moving this call above that line would make supportActionBar null and throw.
        setToolbar(supportActionBar!!)

        // Any stored value other than 1, such as 2 or an out-of-range 3, shows the Set 2 label.
        if (getGestureSet() == 1) {
            // The safe calls skip silently if the layout lacks these views, while the recycle-bin
            // and auto-play views below are accessed directly and would throw if absent.
            findViewById<TextView>(R.id.text_gesture_set_selector)?.text = getString(R.string.set_1)
        } else {
            findViewById<TextView>(R.id.text_gesture_set_selector)?.text = getString(R.string.set_2)
        }

        if (getPatternVisibility()) {
            findViewById<SwitchMaterial>(R.id.pattern_visibility_switch)?.isChecked = true
            findViewById<TextView>(R.id.pattern_visibility_description)?.text =
                getString(R.string.pattern_will_be_visible)
        } else {
            findViewById<SwitchMaterial>(R.id.pattern_visibility_switch)?.isChecked = false
            findViewById<TextView>(R.id.pattern_visibility_description)?.text =
                getString(R.string.pattern_will_be_invisible)
        }

        // Set all views in the UI according to corresponding settings
        // Check if should move to recycle bin
        if (shouldMoveToRecycleBin()) {
            findViewById<SwitchMaterial>(R.id.delete_setting_switch).isChecked = true
            findViewById<TextView>(R.id.delete_setting_description).text =
                getString(R.string.item_s_will_be_moved_to_recycler_bin)
        } else {
            findViewById<SwitchMaterial>(R.id.delete_setting_switch).isChecked = false
            findViewById<TextView>(R.id.delete_setting_description).text =
                getString(R.string.item_s_will_not_be_moved_to_recycler_bin)
        }

        // Set auto-play selector
        when (getAutoPlayStatus()) {
            // There is no else branch, so a stored value outside 0..2 leaves the label at whatever
            // text the layout gives it.
            AUTO_PLAY_ALWAYS_ASK -> findViewById<TextView>(R.id.auto_play_setting_selector).text =
                getString(R.string.always_ask)
            AUTO_PLAY_PLAY_FROM_START -> findViewById<TextView>(R.id.auto_play_setting_selector).text =
                getString(R.string.play_from_start)
            AUTO_PLAY_RESUME -> findViewById<TextView>(R.id.auto_play_setting_selector).text =
                getString(R.string.resume)
        }

        // Listeners are attached only after the initial isChecked assignments above, so restoring
        // the saved state does not fire them and rewrite the stored value.
        findViewById<SwitchMaterial>(R.id.delete_setting_switch).setOnCheckedChangeListener { _, b ->
            setShouldMoveToRecycleBin(b)
            if (b) {
                findViewById<TextView>(R.id.delete_setting_description).text =
                    getString(R.string.item_s_will_be_moved_to_recycler_bin)
            } else
                findViewById<TextView>(R.id.delete_setting_description).text =
                    getString(R.string.item_s_will_not_be_moved_to_recycler_bin)
        }

        // Mirrors the recycle-bin switch: it persists the new state first, then swaps the
        // description between visible and invisible text.
        findViewById<SwitchMaterial>(R.id.pattern_visibility_switch)?.setOnCheckedChangeListener { _, b ->
            setPatternVisibility(b)
            if (b) findViewById<TextView>(R.id.pattern_visibility_description)?.text =
                getString(R.string.pattern_will_be_visible)
            else
                findViewById<TextView>(R.id.pattern_visibility_description)?.text =
                    getString(R.string.pattern_will_be_invisible)
        }

        // Handle auto-play selector
        findViewById<TextView>(R.id.auto_play_setting_selector).onClick {
            val items = listOf(
                getString(R.string.always_ask),
                getString(R.string.play_from_start),
                getString(R.string.resume)
            )
            // The chosen index is mapped back by comparing items[i] with freshly fetched strings;
            // for example, tapping the second row gives i = 1, which matches play_from_start and
            // stores 1. If two of these strings were translated identically, the first matching
            // branch would win.
            selector(getString(R.string.choose_option_auto_play), items) { _, i ->
                when (items[i]) {
                    getString(R.string.always_ask) -> {
                        setAutoPlayStatus(AUTO_PLAY_ALWAYS_ASK)
                        findViewById<TextView>(R.id.auto_play_setting_selector).text =
                            getString(R.string.always_ask)
                    }
                    getString(R.string.play_from_start) -> {
                        // The value is stored before the label changes; apply() updates the
                        // in-memory preferences at once, so a later getAutoPlayStatus call already
                        // sees it.
                        setAutoPlayStatus(AUTO_PLAY_PLAY_FROM_START)
                        findViewById<TextView>(R.id.auto_play_setting_selector).text =
                            getString(R.string.play_from_start)
                    }
                    getString(R.string.resume) -> {
                        setAutoPlayStatus(AUTO_PLAY_RESUME)
                        findViewById<TextView>(R.id.auto_play_setting_selector).text =
                            getString(R.string.resume)
                    }
                }
            }
        }

        // Handle gesture selector
        findViewById<TextView>(R.id.text_gesture_set_selector)?.onClick {
            val items = listOf(
                getString(R.string.set_1),
                getString(R.string.set_2)
            )
            // Row 0 maps to gesture set 1 and row 1 to set 2; these are the only two values this
            // screen ever writes.
            selector(getString(R.string.choose_gesture), items) { _, i ->
                when (items[i]) {
                    getString(R.string.set_1) -> {
                        findViewById<TextView>(R.id.text_gesture_set_selector)?.text =
                            getString(R.string.set_1)
                        setGestureSet(1)
                    }
                    getString(R.string.set_2) -> {
                        findViewById<TextView>(R.id.text_gesture_set_selector)?.text =
                            getString(R.string.set_2)
                        setGestureSet(2)
                    }
                }
            }
        }
    }

    // Function to get status of video auto play
    private fun getAutoPlayStatus(): Int {
        // Returns AUTO_PLAY_ALWAYS_ASK (0) when the key has never been written.
        return getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getInt(
            AUTO_PLAY_STATUS,
            SettingsHelper.AUTO_PLAY_ALWAYS_ASK
        )
    }

    /**
     * Function to set status of video auto play
     * @param status -> should be one of the following values [0, 1, 2]
     *  [0, 1, 2] -> [always ask, play from start, resume]
     */
    internal fun setAutoPlayStatus(status: Int) {
        // Internal rather than private, so other code in the module can call it. The status is
        // stored unchecked, so a value outside 0..2 is kept as is and later shows no label.
        getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit()
            .putInt(AUTO_PLAY_STATUS, status).apply()
    }

    // Function to set should move to recycle bin
    private fun setShouldMoveToRecycleBin(boolean: Boolean) {
        // apply() commits to memory immediately and writes to disk asynchronously, so the UI
        // thread does not block on the write.
        getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit()
            .putBoolean(MOVE_TO_RB, boolean).apply()
    }

    // Function to get should move to recycle bin
    private fun shouldMoveToRecycleBin(): Boolean {
        // Defaults to true, so until the user changes it, deleted items are treated as moved to
        // the recycle bin.
        return getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getBoolean(
            MOVE_TO_RB,
            true
        )
    }

    // Function to customize and setup toolbar
    private fun setToolbar(supportActionBar: ActionBar) {
        supportActionBar.setHomeAsUpIndicator(R.drawable.ic_back) // Setting custom home button
        supportActionBar.setDisplayShowHomeEnabled(true) // Showing home button
        supportActionBar.setDisplayHomeAsUpEnabled(true) // Showing home button as an action
        supportActionBar.title = getString(R.string.settings)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The superclass result is discarded. The home/up arrow is consumed here by returning true
        // after going back, and any other item reports false as unhandled.
        super.onOptionsItemSelected(item)
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> false
        }
    }

    /**
     * This function sets gesture set according to user selection
     * @param set 1 for gesture set 1, 2 for gesture set 2
     */
    internal fun setGestureSet(set: Int) {
        // Any int is accepted and stored; onCreate later shows anything other than 1 as Set 2.
        getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit()
            .putInt(GESTURE_SET, set).apply()
    }

    // This function returns gesture set according to user selection (default is 1)
    private fun getGestureSet(): Int {
        // Returns 1 when no gesture set has been saved.
        return getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getInt(
            GESTURE_SET,
            1
        )
    }

    private fun getPatternVisibility(): Boolean {
        // Defaults to true, so the pattern is shown until the user turns the switch off.
        return getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getBoolean(
            PATTERN_VISIBILITY,
            true
        )
    }

    /**
     * Called from the pattern switch listener with the switch's new checked state.
     */
    private fun setPatternVisibility(visible: Boolean) {
        getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit()
            .putBoolean(PATTERN_VISIBILITY, visible).apply()
    }
}
