/*
 * Delete click callback: hands the selected entry's path and its position to videos.deleteVideo.
 */
package com.norbelix.vplayer.ui

internal class DeleteAction(val item: DeleteItem): () -> Unit {
    override fun invoke() {
        item.section.menu.videos.deleteVideo(item.section.menu.filesList[item.section.menu.position].path, item.section.menu.position)
    }
}
