/*
 * Share click callback: passes only the selected entry's path to videos.shareVideo.
 */
package com.norbelix.vplayer.ui

internal class ShareAction(val item: ShareItem): () -> Unit {
    override fun invoke() {
        item.section.menu.videos.shareVideo(item.section.menu.filesList[item.section.menu.position].path)
    }
}
