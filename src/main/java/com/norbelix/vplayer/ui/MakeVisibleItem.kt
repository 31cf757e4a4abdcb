/*
 * Sets the make-visible entry's label, icon and callback; the callback indexes filesList at
 * position, so position must be in range.
 */
package com.norbelix.vplayer.ui

import com.norbelix.vplayer.R
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder.ItemHolder

internal class MakeVisibleItem(val section: MainSection): (ItemHolder) -> Unit {
    override fun invoke(item: ItemHolder) {
        item.label = section.menu.videos.getString(R.string.make_visible)
        item.icon = R.drawable.ic_privater_visible
        item.callback = MakeVisibleAction(this)
    }
}
