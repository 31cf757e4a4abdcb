/*
 * Fills the popup's delete entry with a string-resource label and an icon, then wires a
 * DeleteAction that reaches the menu state through section.
 */
package com.norbelix.vplayer.ui

import com.norbelix.vplayer.R
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder.ItemHolder

internal class DeleteItem(val section: EditSection): (ItemHolder) -> Unit {
    override fun invoke(item: ItemHolder) {
        item.label = section.menu.videos.getString(R.string.delete)
        item.icon = R.drawable.ic_delete
        item.callback = DeleteAction(this)
    }
}
