/*
 * Shows deleted entries in a grid for the RecentlyDeleted screen, binding each DataListInternal
 * item to a recycled cell. A video gets a Glide thumbnail, a name and a duration. A directory gets
 * a folder icon. The screen's isInActionMode flag decides whether a video cell shows its more
 * button or its selection checkbox. Taps, long presses and more-button presses pass the bound
 * position to three listeners, which the host must register through the setters before any cell is
 * touched, because the fields are lateinit.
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
import com.norbelix.vplayer.model.DataListInternal
import com.norbelix.vplayer.ui.RecentlyDeleted
import com.bumptech.glide.Glide

import java.io.File

import net.igenius.customcheckbox.CustomCheckBox

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onLongClick

class DataListRecentlyDeletedGridAdapter(private val listOfInternalFiles : List<DataListInternal>, private val recentlyDeleted: RecentlyDeleted) : RecyclerView.Adapter<DataListRecentlyDeletedGridAdapter.CustomViewHolder>(){
    /**
     * Used here only to sort each item's path into video or directory.
     */
    private val codes = HiddenCodes()
    private lateinit var onClickListener : OnClick
    private lateinit var onLongClick: OnLongClick
    private lateinit var onItemClickListener : OnItemClick

    interface OnClick {
        fun onClick(position: Int)
    }
    interface OnLongClick{
        fun onLongClick(position: Int, checkBox: CustomCheckBox)
    }

    interface OnItemClick{
        fun onItemClick(position: Int, anchorView : View)
    }
    /**
     * Looks up the checkbox and the more button once per inflated cell, so later binds reuse them.
     */
    class CustomViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView){
        val checkBox : CustomCheckBox = itemView.findViewById<CustomCheckBox>(R.id.checkbox_file_grid)!!
        val moreButton : ImageButton = itemView.findViewById(R.id.video_more_button)
    }

    fun setOnLongClickListener(listener: OnLongClick){
        this.onLongClick = listener
    }

    fun setOnClickListener(mListener: OnClick){
        this.onClickListener = mListener
    }

    fun setOnItemClickListener(mListener: OnItemClick){
        this.onItemClickListener = mListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        return CustomViewHolder(LayoutInflater.from(parent.context).
                                    inflate(R.layout.internal_file_grid_layout, parent, false))
    }

    override fun getItemCount(): Int {
        return listOfInternalFiles.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val listOfInternalFile = listOfInternalFiles[position]
        // The item's path must be non-null; the File serves only for classification and as the
        // Glide source.
        val file = File(listOfInternalFile.path!!)

        if(codes.isVideoFile(file)){
            holder.itemView.findViewById<TextView>(R.id.name_of_file).text = listOfInternalFile.nameOfFile
            // Loads through the RecentlyDeleted screen's Glide request manager; if the load fails,
            // the cell shows the broken-image drawable.
            Glide.with(recentlyDeleted)
                    .asBitmap()
                    .thumbnail()
                    .centerCrop()
                    .load(file.absolutePath)
                    .error(R.drawable.image_broken)
                    .into(holder.itemView.findViewById(R.id.grid_thumbnail))
            holder.itemView.findViewById<TextView>(R.id.grid_duration)
                .text = listOfInternalFile.duration

            // In action mode the checkbox takes the place of the more button; outside it the box
            // is hidden and cleared.
            if(recentlyDeleted.isInActionMode){
                holder.moreButton.visibility = View.GONE
                holder.checkBox.visibility = View.VISIBLE
            }else{
                holder.moreButton.visibility = View.VISIBLE
                holder.checkBox.visibility = View.GONE
                holder.checkBox.isChecked = false
            }
        }
        else if(codes.isValidDirectory(file)){
            holder.itemView.findViewById<TextView>(R.id.name_of_file)
                .text = listOfInternalFile.nameOfFile
            holder.itemView.findViewById<ImageView>(R.id.grid_thumbnail)
                .setImageResource(R.drawable.ic_folder_primary)
            // A folder has no duration and no per-video controls; reset what a recycled
            // holder showed.
            holder.itemView.findViewById<TextView>(R.id.grid_duration).text = ""
            holder.moreButton.visibility = View.GONE
            holder.checkBox.visibility = View.GONE
        }
        // This runs after either branch, so the item's checked flag overrides the clear above; for
        // example, an item with checked=true shows ticked whenever its box is visible.
        holder.checkBox.isChecked = listOfInternalFile.checked
        holder.moreButton.onClick {
            // Passes this cell's anchor view along with the position, so the host can place
            // something relative to this cell.
            onItemClickListener.onItemClick(position, holder.itemView.findViewById(R.id.file_anchorView))
        }
        holder.itemView.onClick {
            onClickListener.onClick(position)
        }
        holder.itemView.onLongClick {
            // Passes this cell's checkbox together with the position.
            onLongClick.onLongClick(position, holder.checkBox)
        }
    }
}
