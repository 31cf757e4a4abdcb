/*
 * Holds the preference file name, the keys stored in it, and the integer codes for auto-play and
 * repeat modes.
 */
package com.norbelix.vplayer.ui.settings.helper

// Singleton holding the keys and values used for settings
object SettingsHelper {

    const val PATTERN_VISIBILITY = "lock_pattern_visibility"
    const val MOVE_TO_RB = "com_devuser_vplayer_move_to_recycle_bin"
    const val AUTO_PLAY_STATUS = "com_devuser_vplayer_auto_play_status"
    const val GESTURE_SET = "com_devuser_vplayer_video_player_gesture_set"
    const val SETTINGS = "com_devuser_vplayer_app_settings"
    /**
     * The auto-play codes are stored as plain ints and compared directly with values read back
     * from preferences.
     */
    const val AUTO_PLAY_ALWAYS_ASK = 0
    const val AUTO_PLAY_PLAY_FROM_START = 1
    const val AUTO_PLAY_RESUME = 2
    const val NO_REPEAT = 0
    const val REPEAT_ONE = 1
    const val REPEAT_ALL = 2
}
