/*
 * Popup root: stores videos, filesList and position for every nested section, item and action to
 * read, then adds the main section above the edit section.
 */
package com.norbelix.vplayer.ui

import com.norbelix.vplayer.model.DataListInternal
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

internal class PrivateVideosMenu(val videos: PrivateVideos, val filesList: List<DataListInternal>, val position: Int): (MaterialPopupMenuBuilder) -> Unit {
    override fun invoke(menu: MaterialPopupMenuBuilder) {
        menu.section(MainSection(this))
        menu.section(EditSection(this))
    }
}
