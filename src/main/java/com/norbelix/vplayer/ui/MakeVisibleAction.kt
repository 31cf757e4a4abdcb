/*
 * Make-visible click callback: passes the selected entry's path and its position to
 * videos.makeVisible.
 */
package com.norbelix.vplayer.ui

internal class MakeVisibleAction(val item: MakeVisibleItem): () -> Unit {
    override fun invoke() {
        item.section.menu.videos.makeVisible(item.section.menu.filesList[item.section.menu.position].path, item.section.menu.position)
    }
}
