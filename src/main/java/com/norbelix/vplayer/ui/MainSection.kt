/*
 * Adds this untitled section's three entries in display order: details, then share, then make
 * visible.
 */
package com.norbelix.vplayer.ui

import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder.SectionHolder

internal class MainSection(val menu: PrivateVideosMenu): (SectionHolder) -> Unit {
    override fun invoke(section: SectionHolder) {
        section.item(DetailsItem(this))
        section.item(ShareItem(this))
        section.item(MakeVisibleItem(this))
    }
}
