package com.norbelix.vplayer.helper

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A grid whose span count follows the recycler's width: as many columns of columnWidth dp as fit,
 * at least one. The count is worked out again whenever the width changes.
 */
class AutoFitGridLayoutManager(context: Context, columnWidth: Int) : GridLayoutManager(context, 1) {

    private val columnWidthPx = (columnWidth * context.resources.displayMetrics.density).toInt()
    private var lastWidth = 0

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        val usable = width - paddingLeft - paddingRight
        if (usable > 0 && usable != lastWidth) {
            lastWidth = usable
            spanCount = maxOf(1, usable / columnWidthPx)
        }
        super.onLayoutChildren(recycler, state)
    }
}
