/*
 * Shows each DataListMain entry as a grid cell with its folder name and item count. Taps on the
 * cell, long presses, and taps on its more button go to three listener interfaces. All three must
 * be registered through the setters before any of these events fires, because the fields are
 * lateinit and reading an unset one throws.
 */
package com.norbelix.vplayer.helper

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norbelix.vplayer.R
import com.norbelix.vplayer.model.DataListMain

import java.util.ArrayList

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onLongClick

class DataListMainGridAdapter(private val list: ArrayList<DataListMain>) :
    RecyclerView.Adapter<DataListMainGridAdapter.DataListMainGridViewHolder>() {
    private lateinit var clickListener: OnClick
    private lateinit var itemClickListener: OnItemClick
    private lateinit var onLongClick: OnLongClick

    interface OnLongClick {
        fun onLongClick(position: Int)
    }

    interface OnItemClick {
        /**
         * anchorView is the holder's popup anchor, not the tapped button, so a popup can be placed
         * against it.
         */
        fun onItemClicked(position: Int, anchorView: View)
    }

    interface OnClick {
        fun onClicked(position: Int)
    }

    fun setOnLongClickListener(listener: OnLongClick) {
        onLongClick = listener
    }

    fun setOnClickListener(mListener: OnClick) {
        clickListener = mListener
    }

    fun setOnItemClickListener(mListener: OnItemClick) {
        itemClickListener = mListener
    }

    class DataListMainGridViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.grid_folder_title)
        val itemCount: TextView = itemView.findViewById(R.id.grid_folder_totalItems)
        val moreButton: ImageButton = itemView.findViewById(R.id.grid_folder_moreButton)
        val popupAnchor: View = itemView.findViewById(R.id.grid_popup_anchor)

    }

    /**
     * attachToRoot is false because the RecyclerView attaches the cell itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataListMainGridViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.folder_grid_layout, parent, false)
        return DataListMainGridViewHolder(itemView = view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: DataListMainGridViewHolder, position: Int) {
        val dataListMain = list[position]
        // Shows only the last path segment: "/storage/Movies" gives "Movies", a path with no slash
        // is shown whole, and a null path leaves the text null.
        holder.title.text = dataListMain.path?.substringAfterLast("/")
        holder.itemCount.text = dataListMain.totalItems
        // Every bind sets new handlers, replacing those from the item this recycled holder showed
        // before, so each handler reports the current position.
        holder.moreButton.onClick {
            itemClickListener.onItemClicked(position, holder.popupAnchor)
        }
        holder.itemView.onClick {
            clickListener.onClicked(position)
        }
        holder.itemView.onLongClick {
            onLongClick.onLongClick(position)
        }
    }
}
