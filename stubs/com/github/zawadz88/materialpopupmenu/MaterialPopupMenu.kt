// Stand-in for the material popup menu library's popupMenu DSL (com.github.zawadz88.materialpopupmenu),
// which no registry serves: written for this project from its callers, not the library's code.
// show() hands the built sections to the framework's android.widget.PopupMenu at the anchor: each
// section is a menu group (a section title is a disabled item at the top of its group), each item
// gets its label and icon (tinted with iconColor when one is set), a tapped item runs its callback,
// and a non-zero style is applied as a theme through a ContextThemeWrapper.
package com.github.zawadz88.materialpopupmenu

import android.content.Context
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.View
import android.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/** Builds a menu with [init]; call show on the result to display it. */
fun popupMenu(init: MaterialPopupMenuBuilder.() -> Unit): MaterialPopupMenu {
    val builder = MaterialPopupMenuBuilder()
    builder.init()
    return MaterialPopupMenu(builder.style, builder.sections.toList())
}

class MaterialPopupMenuBuilder {
    /** A style resource applied as the menu's theme; 0 keeps the context's own theme. */
    var style: Int = 0

    internal val sections = ArrayList<SectionHolder>()

    fun section(init: SectionHolder.() -> Unit) {
        sections.add(SectionHolder().apply(init))
    }

    class SectionHolder {
        var title: CharSequence? = null

        internal val items = ArrayList<ItemHolder>()

        fun item(init: ItemHolder.() -> Unit) {
            items.add(ItemHolder().apply(init))
        }
    }

    class ItemHolder {
        var label: CharSequence? = null
        /** Drawable resource id; 0 for no icon. */
        var icon: Int = 0
        /** Tint for the icon; 0 leaves the drawable's own colours. */
        var iconColor: Int = 0
        var callback: () -> Unit = {}
    }
}

class MaterialPopupMenu internal constructor(
    private val style: Int,
    private val sections: List<MaterialPopupMenuBuilder.SectionHolder>
) {
    fun show(context: Context, anchor: View) {
        val themed = if (style != 0) ContextThemeWrapper(context, style) else context
        val popup = PopupMenu(themed, anchor)
        val callbacks = HashMap<Int, () -> Unit>()
        var nextId = 1
        sections.forEachIndexed { index, section ->
            val group = index + 1
            section.title?.let { popup.menu.add(group, nextId++, Menu.NONE, it).isEnabled = false }
            for (item in section.items) {
                val id = nextId++
                val menuItem = popup.menu.add(group, id, Menu.NONE, item.label)
                if (item.icon != 0) {
                    val drawable = ContextCompat.getDrawable(themed, item.icon)?.mutate()
                    if (drawable != null && item.iconColor != 0) DrawableCompat.setTint(drawable, item.iconColor)
                    menuItem.icon = drawable
                }
                callbacks[id] = item.callback
            }
        }
        if (Build.VERSION.SDK_INT >= 28) popup.menu.setGroupDividerEnabled(true)
        if (Build.VERSION.SDK_INT >= 29) popup.setForceShowIcon(true)
        popup.setOnMenuItemClickListener { menuItem ->
            val callback = callbacks[menuItem.itemId] ?: return@setOnMenuItemClickListener false
            callback()
            true
        }
        popup.show()
    }
}
