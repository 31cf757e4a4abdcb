/*
 * Sets the share entry's string-resource label, icon and click callback, which reaches the menu
 * state through section.
 */
package com.norbelix.vplayer.ui

import com.norbelix.vplayer.R
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder.ItemHolder

internal class ShareItem(val section: MainSection): (ItemHolder) -> Unit {
    override fun invoke(item: ItemHolder) {
        item.label = section.menu.videos.getString(R.string.share)
        item.icon = R.drawable.ic_share
        item.callback = ShareAction(this)
    }
}
