/*
 * Binds a mutable list of favourite entries to grid cells. Each bind turns the entry's path into a
 * File. Videos get a Glide-loaded thumbnail, a name and a duration, and show either the more
 * button or the selection checkbox depending on whether the host FavouriteVideos is in action
 * mode. Valid directories get a folder icon and hidden controls. Taps, long presses and
 * more-button presses are passed by position to three listeners, and each must be set through its
 * setter before the first interaction.
 */
package com.norbelix.vplayer.helper

import android.annotation.SuppressLint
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

class DataListFavouriteGridAdapter(private val listOfFavourites : MutableList<DataListFavourite>, private val favouriteVideos: FavouriteVideos) : RecyclerView.Adapter<DataListFavouriteGridAdapter.CustomViewHolder>(){

    interface OnItemClick {
        fun onItemClick(position: Int, anchorView : View)
    }

    interface OnClick{
        fun onClick(position: Int)
    }

    interface OnLongClick{
        fun onLongClick(position: Int)
    }


    /**
     * These lateinit listeners throw UninitializedPropertyAccessException if a cell is tapped
     * before the matching setter has run.
     */
    private lateinit var onLongClick: OnLongClick
    private lateinit var onClickListener: OnClick
    private lateinit var onItemClickListener: OnItemClick
    private val codes = HiddenCodes()


    fun setOnLongClickListener(listener: OnLongClick) {
        onLongClick = listener
    }

    fun setOnClickListener(mListener : OnClick){
        onClickListener = mListener
    }

    fun setOnItemClickListener(mListener : OnItemClick){
        onItemClickListener = mListener
    }

    /**
     * Only the checkbox and the more button are cached; the text and image views are looked up
     * with findViewById on every bind.
     */
    class CustomViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val checkBox : CustomCheckBox = itemView.findViewById(R.id.checkbox_file_grid)
        val moreButton : ImageButton = itemView.findViewById(R.id.video_more_button)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.internal_file_grid_layout, parent, false)
        return CustomViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listOfFavourites.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val data = listOfFavourites[position]
        // The path must be non-null, because the !! throws NullPointerException otherwise.
        val file = File(data.path!!)
        // The video test comes first; a path that is neither a video nor a valid directory skips
        // both branches, so only the checkbox state and the listeners are bound for it.
        if(codes.isVideoFile(file)){
            holder.itemView.findViewById<TextView>(R.id.name_of_file).text = data.nameOfFile
            // Glide loads the image from the absolute path into the thumbnail view and falls back
            // to the broken-image drawable if loading fails.
            Glide.with(favouriteVideos)
                .asBitmap()
                .thumbnail()
                .centerCrop()
                .load(file.absolutePath)
                .error(R.drawable.image_broken)
                .into(holder.itemView.findViewById<ImageView>(R.id.grid_thumbnail))
            holder.itemView.findViewById<TextView>(R.id.grid_duration).text = data.duration
            // In action mode the cell becomes selectable, so the checkbox takes the place of the
            // more button.
            if(favouriteVideos.isInActionMode){
                holder.moreButton.visibility = View.GONE
                holder.checkBox.visibility = View.VISIBLE
            }
            else{
                holder.moreButton.visibility = View.VISIBLE
                holder.checkBox.visibility = View.GONE
                holder.checkBox.isChecked = false
            }
        }
        else if (codes.isValidDirectory(file)){
            holder.itemView.findViewById<TextView>(R.id.name_of_file).text = data.nameOfFile
            holder.itemView.findViewById<ImageView>(R.id.grid_thumbnail).setImageResource(R.drawable.ic_folder_primary)
            // A folder has no duration and no per-video controls; reset what a recycled
            // holder showed.
            holder.itemView.findViewById<TextView>(R.id.grid_duration).text = ""
            holder.moreButton.visibility = View.GONE
            holder.checkBox.visibility = View.GONE
        }

        // This runs on every bind, after either branch, so a recycled holder shows this entry's
        // checked flag rather than the previous entry's.
        holder.checkBox.isChecked = data.checked

        // The listeners are replaced on each bind and capture the position given to this bind; the
        // more button also passes the cell's anchor view.
        holder.moreButton.onClick {
            onItemClickListener.onItemClick(position,holder.itemView.findViewById(R.id.file_anchorView))
        }

        holder.itemView.onClick {
            onClickListener.onClick(position)
        }
        holder.itemView.onLongClick {
            onLongClick.onLongClick(position)
        }
    }
}
