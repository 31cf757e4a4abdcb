/*
 * Builds a dark-styled popup menu with one section holding a single item that switches the given
 * VideoPlayer to audio.
 */
package com.norbelix.vplayer.ui.videoPlayer

import androidx.core.content.ContextCompat
import com.norbelix.vplayer.R
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

class PopupMenuSetup(private val player: VideoPlayer): (MaterialPopupMenuBuilder) -> Unit {
    override fun invoke(builder: MaterialPopupMenuBuilder) {
        builder.style = R.style.Widget_MPM_Menu_Dark
        builder.section {
            item {
                label = player.getString(R.string.switch_to_audio)
                icon = R.drawable.ic_audio
                // The player also acts as the Context that resolves the color resource.
                iconColor = ContextCompat.getColor(player, R.color.color_white)
                // Runs when the item is selected, handing control back to the player.
                callback = {
                    player.switchToAudio()
                }
            }
        }
    }
}
