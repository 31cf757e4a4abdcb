/*
 * Binds a list of favourite video records to RecyclerView rows, filling in each row's name,
 * "duration | size" text and a Glide thumbnail loaded from the record's file path. The owning
 * FavouriteVideos screen serves as the Glide context, and its isInActionMode flag decides on every
 * bind whether a row shows its checkbox or its more button. Tap, long-press and more-button events
 * are forwarded by adapter position to three listeners, which must be set through their setters
 * before any row is touched.
 */
package com.norbelix.vplayer.helper

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norbelix.vplayer.R
import com.norbelix.vplayer.model.DataListFavourite
import com.norbelix.vplayer.ui.FavouriteVideos
import com.bumptech.glide.Glide

import java.io.File

import net.igenius.customcheckbox.CustomCheckBox

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onLongClick

class DataListFavouriteListAdapter(
        private val listOfFavourites: List<DataListFavourite>,
        private val favouriteVideos: com.norbelix.vplayer.ui.FavouriteVideos
): RecyclerView.Adapter<DataListFavouriteListAdapter.CustomViewHolder>() {

    /**
     * These lateinit listeners are read only inside the click handlers, so one left unset throws
     * UninitializedPropertyAccessException when its event first fires, not when rows are bound.
     */
    private lateinit var onItemClickListener: OnItemClick
    private lateinit var onClickListener: OnClick
    private lateinit var onLongClick: OnLongClick

    fun setOnLongClickListener(listener: OnLongClick) {
        onLongClick = listener
    }

    fun setOnClickListener(mListener: OnClick) {
        onClickListener = mListener
    }

    fun setOnItemClickListener(mListener: OnItemClick) {
        onItemClickListener = mListener
    }

    class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBox: CustomCheckBox = itemView.findViewById<CustomCheckBox>(R.id.checkbox_file_list)!!
        val moreButton: ImageButton = itemView.findViewById(R.id.video_more_button_list)
    }

    interface OnClick {
        fun onClick(position: Int)
    }

    interface OnItemClick {
        fun onItemClick(position: Int, anchorView: View)
    }

    interface OnLongClick {
        fun onLongClick(position : Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view:View = LayoutInflater.from(parent.context).inflate(R.layout.internal_file_list_layout,parent,false)
        return CustomViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listOfFavourites.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val currentItem = listOfFavourites[position]
        // A record whose path is null throws here, so every record must carry a path before it is
        // bound.
        val videoFile: File = File(currentItem.path!!)
        holder.itemView.findViewById<TextView>(R.id.name_of_file_list).text = currentItem.nameOfFile
        Glide.with(favouriteVideos)
                .asBitmap()
                .thumbnail()
                .centerCrop()
                .load(videoFile.absolutePath)
                .error(R.drawable.image_broken)
                .into(holder.itemView.findViewById<ImageView>(R.id.list_thumbnail))
        // The mode is read on every bind, so the screen must rebind the visible rows after
        // switching modes for them to change.
        if(favouriteVideos.isInActionMode == true){
            holder.moreButton.visibility = View.GONE
            holder.checkBox.visibility = View.VISIBLE
        }
        else{
            holder.moreButton.visibility = View.VISIBLE
            holder.checkBox.visibility = View.GONE
            holder.checkBox.isChecked = false
        }
        holder.itemView.findViewById<TextView>(R.id.duration_of_file_list).text = currentItem.duration + " | " + currentItem.fileSize
        // The checkbox state comes from the record on every bind, so a selection stays with its
        // record when a recycled holder is reused for another position.
        holder.checkBox.isChecked = currentItem.checked

        // The handlers capture the position from this bind, so they report that position until the
        // row is bound again.
        holder.moreButton.onClick {
            onItemClickListener.onItemClick(position,holder.itemView.findViewById(R.id.file_anchorView_list))
        }

        holder.itemView.onClick {
            onClickListener.onClick(position)
        }

        holder.itemView.onLongClick {
            onLongClick.onLongClick(position)
        }
    }
}
