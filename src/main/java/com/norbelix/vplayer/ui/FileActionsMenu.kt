/*
 * Builds the popup menu for one entry of the recently deleted list. It has a details item, then an
 * edit section with delete and restore items. Each callback hands the list or the entry's path,
 * together with the position, to the RecentlyDeleted screen. The class is itself the builder
 * lambda, so invoke fills the builder when the menu is created.
 */
package com.norbelix.vplayer.ui

import com.norbelix.vplayer.R
import com.norbelix.vplayer.model.DataListInternal
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

/**
 * The position is a fixed Int, while the list is shared, so a tap acts on whatever entry sits at
 * that index by then.
 */
internal class FileActionsMenu(
    val deleted: RecentlyDeleted,
    val filesList: MutableList<DataListInternal>,
    val position: Int
)
    :
    (MaterialPopupMenuBuilder) -> Unit {
    override fun invoke(builder: MaterialPopupMenuBuilder) {
        builder.section {
            this.item {
                label = deleted.getString(R.string.details)
                icon = R.drawable.ic_details
                callback = {
                    deleted.showDetailsDialog(filesList, position)
                }
            }
        }
        builder.section {
            title = deleted.getString(R.string.edit)
            this.item {
                label = deleted.getString(R.string.delete)
                icon = R.drawable.ic_delete
                // filesList[position] is read when the item is tapped, not when the menu is built.
                callback = {
                    deleted.deleteVideo(filesList[position].path, position)
                }
            }

            this.item {
                label = deleted.getString(R.string.restore)
                icon = R.drawable.ic_restore_from_trash_black
                callback = {
                    deleted.moveFile(filesList[position].path!!, position)
                }
            }
        }
    }

}
