/*
 * Collects the string keys and the storage root path shared across the app, so code that reads and
 * writes preferences agrees on the same names.
 */
package com.norbelix.vplayer.constants

import android.os.Environment

object Constants {

    const val URL = "urlOrLink"
    /**
     * Computed once, when the object is first accessed, by appending the app's files directory to
     * the external storage root; it needs a runtime call, so it cannot be const.
     */
    val rootPath = Environment.getExternalStorageDirectory().toString() + "/Android/data/com.norbelix.vplayer/files"
    const val PREF_NAME = "2131755061_universal_prefs"

    //Keys for media Files video, folder, playlist
    const val PLAYLIST = "2131755061_play_list"
    const val FOLDER_VIEW_MODE = "2131755061_folder_view_style"
    const val VIDEO_VIEW_MODE = "2131755061_video_view_style"
    //brightness
    const val BRIGHTNESS ="2131755061_player_brightness"
    //keys for playlist
    const val INDEX = "playList_current_index"

    //Settings
    const val OPERATION = "2131755061_operation_pattern"

    const val SECURITY_QUESTION = "2131755061_security_question"
    const val SECURITY_QUESTION_SET = "2131755061_security_question_set"
    const val SECURITY_QUESTION_ANSWER = "2131755061_security_question_answer"
    const val PATTERN_SET = "2131755061_pattern_set"
    const val PATTERN_ARRAY = "2131755061_pattern_array"
}
