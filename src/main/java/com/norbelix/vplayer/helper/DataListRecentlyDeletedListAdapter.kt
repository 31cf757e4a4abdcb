/*
 * Binds a list of DataListInternal entries to rows of internal_file_list_layout. Each row shows
 * the entry's name, its duration and size, and a Glide thumbnail loaded from the entry's path.
 * Taps, long presses and the more button are passed to three listeners that the host sets. The
 * RecentlyDeleted screen's isInActionMode flag decides whether each row shows a checkbox or the
 * more button. All three setters must run before the user can touch a row.
 */
package com.norbelix.vplayer.helper

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norbelix.vplayer.R
import com.norbelix.vplayer.model.DataListInternal
import com.norbelix.vplayer.ui.RecentlyDeleted
import com.bumptech.glide.Glide

import java.io.File

import net.igenius.customcheckbox.CustomCheckBox

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onLongClick

class DataListRecentlyDeletedListAdapter(private val listOfInternalFiles: List<DataListInternal>,private val recentlyDeleted: RecentlyDeleted): RecyclerView.Adapter<DataListRecentlyDeletedListAdapter.CustomViewHolder>() {

    /**
     * Each of these stays unset until its setter runs; a click that reaches an unset one throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onClickListener: OnClick
    private lateinit var onItemClickListener: OnItemClick
    private lateinit var onLongClick: OnLongClick
    class CustomViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){

        /**
         * The !! makes view-holder creation fail at once with a NullPointerException if the
         * inflated layout has no checkbox_file_list view.
         */
        val checkBox: CustomCheckBox = itemView.findViewById<CustomCheckBox>(R.id.checkbox_file_list)!!
        val moreButton: ImageButton = itemView.findViewById(R.id.video_more_button_list)

    }

    interface OnClick{
        fun onClick(position: Int)
    }
    interface OnLongClick{
        fun onLongClick(position: Int)
    }
    interface OnItemClick{
        /**
         * anchorView receives the row's file_anchorView_list view, not the more button that was
         * pressed.
         */
        fun onItemClick(position: Int, anchorView: View)
    }

    fun setOnLongClickListener(listener: OnLongClick){
        onLongClick = listener
    }
    fun setOnClickListener(mListener: OnClick){
        onClickListener = mListener
    }
    fun setOnItemClickListener(mListener: OnItemClick){
        onItemClickListener = mListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        return CustomViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.internal_file_list_layout,parent,false))
    }

    override fun getItemCount(): Int {
        return listOfInternalFiles.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val newFile = listOfInternalFiles[position]
        // A null path throws a NullPointerException here, so every entry shown must have a path.
        val fileToDisplay = File(newFile.path!!)
        holder.itemView.findViewById<TextView>(R.id.name_of_file_list).text = newFile.nameOfFile
        // Glide.with on the RecentlyDeleted instance ties the load to that component's lifecycle,
        // and any load failure shows image_broken in place of the thumbnail.
        Glide.with(recentlyDeleted).asBitmap().thumbnail().centerCrop().load(fileToDisplay.absolutePath).error(R.drawable.image_broken).into(holder.itemView.findViewById(R.id.list_thumbnail))
        // Rows are recycled, so both branches set both visibilities; otherwise a reused row could
        // keep the layout of the previous mode.
        if(recentlyDeleted.isInActionMode){
            holder.moreButton.visibility = View.GONE
            holder.checkBox.visibility = View.VISIBLE
        }else{
            holder.moreButton.visibility = View.VISIBLE
            holder.checkBox.visibility = View.GONE
            holder.checkBox.isChecked = false
        }
        holder.itemView.findViewById<TextView>(R.id.duration_of_file_list).text = "${newFile.duration} | ${newFile.fileSize}"
        // The checkbox state comes from the entry's checked flag, so a selection survives
        // recycling as long as the model is updated.
        holder.checkBox.isChecked = newFile.checked
        // Each listener gets the position captured when this row was bound.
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
