/*
 * Fills a popup menu with one section for the entry at position in filesList. The section has two
 * items: Details opens the details dialog with the list and position, and Share passes that
 * entry's path to shareVideo.
 */
package com.norbelix.vplayer.ui

import com.norbelix.vplayer.R
import com.norbelix.vplayer.model.DataListInternal
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

class PopupMenuBuilderAction(private val internals: Internals, private val filesList: MutableList<DataListInternal>, private val position: Int) :
    (MaterialPopupMenuBuilder) -> Unit {
    override fun invoke(builder: MaterialPopupMenuBuilder) {
        builder.apply {
            section {
                item {
                    label = internals.getString(R.string.details)
                    icon = R.drawable.ic_details
                    callback = {
                        internals.showDetailsDialog(filesList, position)
                    }
                }
                item {
                    label = internals.getString(R.string.share)
                    icon = R.drawable.ic_share
                    // filesList[position] is read when Share is tapped, not when the menu is
                    // built, so position must still be in range at that time.
                    callback = {
                        internals.shareVideo(filesList[position].path)
                    }
                }
            }
        }
    }

}
