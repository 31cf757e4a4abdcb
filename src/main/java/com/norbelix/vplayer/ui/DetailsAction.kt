/*
 * Details click callback: passes the whole files list and the selected position to
 * videos.showDetailsDialog.
 */
package com.norbelix.vplayer.ui

internal class DetailsAction(val item: DetailsItem): () -> Unit {
    override fun invoke() {
        item.section.menu.videos.showDetailsDialog(item.section.menu.filesList, item.section.menu.position)
    }
}
