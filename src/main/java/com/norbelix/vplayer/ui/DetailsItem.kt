/*
 * Sets the details entry's label, icon and click callback; the callback reads the menu's list and
 * position through section.
 */
package com.norbelix.vplayer.ui

import com.norbelix.vplayer.R
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder.ItemHolder

internal class DetailsItem(val section: MainSection): (ItemHolder) -> Unit {
    override fun invoke(item: ItemHolder) {
        item.label = section.menu.videos.getString(R.string.details)
        item.icon = R.drawable.ic_details
        item.callback = DetailsAction(this)
    }
}
