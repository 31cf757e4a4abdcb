/*
 * Builds the titled edit section of the popup, holding only the delete entry, which reaches the
 * shared menu state via this.
 */
package com.norbelix.vplayer.ui

import com.norbelix.vplayer.R
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder.SectionHolder

internal class EditSection(val menu: PrivateVideosMenu): (SectionHolder) -> Unit {
    override fun invoke(section: SectionHolder) {
        section.title = menu.videos.getString(R.string.edit)
        section.item(DeleteItem(this))
    }
}
