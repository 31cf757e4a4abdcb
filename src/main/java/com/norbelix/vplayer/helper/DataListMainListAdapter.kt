/*
 * Shows each DataListMain entry as a list row with the same data and the same three callbacks as
 * the grid adapter, but uses its own row layout and view ids. Binding reads the entry at the given
 * position and wires row taps, long presses and more-button taps to the registered listeners. Any
 * listener left unset throws on its first event, because the fields are lateinit.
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

class DataListMainListAdapter(private var dataListMain: ArrayList<DataListMain>) :
    RecyclerView.Adapter<DataListMainListAdapter.FolderListViewHolder>() {
    private lateinit var clickListener: OnClick
    private lateinit var itemClickListener: OnItemClick
    /**
     * Filled only by setOnLongClickListener; nothing here gives it a default.
     */
    private lateinit var longClickListener: OnLongClick

    interface OnLongClick {
        fun onLongClick(position: Int)
    }

    interface OnItemClick {
        fun onItemClicked(position: Int, anchorView: View)
    }

    interface OnClick {
        fun onClicked(position: Int)
    }

    fun setOnLongClickListener(listener: OnLongClick) {
        longClickListener = listener
    }

    fun setOnClickListener(mListener: OnClick) {
        clickListener = mListener
    }

    fun setOnItemClickListener(mListener: OnItemClick) {
        itemClickListener = mListener
    }

    /**
     * Each view is found once, when the row is inflated, and the lookups are reused every time the
     * holder is rebound.
     */
    class FolderListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val title: TextView = itemView.findViewById(R.id.title_textView)
        val itemCount: TextView = itemView.findViewById(R.id.itemsCountTextView)
        var popupAnchor: View = itemView.findViewById(R.id.popupMenuAnchorView)
        var moreButton: ImageButton = itemView.findViewById(R.id.more_button)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderListViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.folder_list_layout, parent, false)
        return FolderListViewHolder(itemView = view)
    }

    override fun getItemCount(): Int {
        return dataListMain.size
    }

    override fun onBindViewHolder(holder: FolderListViewHolder, position: Int) {
        // This local shadows the constructor list of the same name, so later lines in this method
        // see only the single entry.
        val dataListMain = dataListMain[position]
        // Keeps the text after the final slash, e.g. "/sdcard/Videos/Clips" gives "Clips"; a null
        // path sets null text.
        holder.title.text = dataListMain.path?.substringAfterLast("/")
        holder.itemCount.text = dataListMain.totalItems
        holder.moreButton.onClick {
            itemClickListener.onItemClicked(position, holder.popupAnchor)
        }
        holder.itemView.onClick {
            clickListener.onClicked(position)
        }
        // Reports the position captured at this bind.
        holder.itemView.onLongClick { longClickListener.onLongClick(position) }
    }
}
