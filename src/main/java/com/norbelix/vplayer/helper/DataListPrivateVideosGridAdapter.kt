/*
 * Shows a list of DataListInternal entries as grid cells, drawing each as a video with a Glide
 * thumbnail and duration, or as a folder icon, based on what its path points to. The host
 * PrivateVideos screen supplies the Glide context and the isInActionMode flag that switches video
 * cells between a more button and a selection checkbox. Taps, long presses and more-button presses
 * are passed by position to three listener interfaces, so the host must register all three before
 * a cell is touched.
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
import com.norbelix.vplayer.ui.PrivateVideos
import com.bumptech.glide.Glide
import java.io.File
import net.igenius.customcheckbox.CustomCheckBox
import org.jetbrains.anko.find
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onLongClick

class DataListPrivateVideosGridAdapter(
    private val listOfInternalFiles: List<DataListInternal>,
    private val privateVideos: PrivateVideos
):
    RecyclerView.Adapter<DataListPrivateVideosGridAdapter.CustomViewHolder>(){

    private val codes = HiddenCodes()
    /**
     * These are not set in the constructor, so calling a handler before its setter has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onClickListener: OnClick
    private lateinit var onItemClickListener: OnItemClick
    private lateinit var onLongClick: OnLongClick

    interface OnClick {
        fun onClick(position: Int)
    }

    interface OnItemClick {
        fun onItemClick(position: Int, anchorView: View)
    }

    interface OnLongClick {
        fun onLongClick(position: Int)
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

    /**
     * Only the checkbox and the more button are cached here; the other views are found again with
     * findViewById on each bind.
     */
    class CustomViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val checkBox: CustomCheckBox = itemView.findViewById(R.id.checkbox_file_grid)
        val moreButton: ImageButton = itemView.find(R.id.video_more_button)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val cellForRow = layoutInflater.inflate(R.layout.internal_file_grid_layout, parent, false)
        return CustomViewHolder(cellForRow)
    }

    override fun getItemCount(): Int {
        return listOfInternalFiles.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val currentItem = listOfInternalFiles[position]
        // Each entry needs a non-null path; a null path throws here during binding.
        val file = File(currentItem.path!!)
        // The file is tested as a video first, then as a directory. An entry that is neither keeps
        // the title, thumbnail and buttons a recycled holder last showed, and gets only its
        // checkbox state and listeners below.
        if (codes.isVideoFile(file)){
            val title = holder.itemView.findViewById<TextView>(R.id.name_of_file)
            title.text = currentItem.nameOfFile
            Glide.with(privateVideos)
                .asBitmap()
                .thumbnail()
                .centerCrop()
                .load(file.absolutePath)
                .error(R.drawable.image_broken)
                .into(holder.itemView.findViewById<ImageView>(R.id.grid_thumbnail))

            val time = holder.itemView.findViewById<TextView>(R.id.grid_duration)
            time.text = currentItem.duration

            // In action mode the checkbox takes the more button's place for selection; outside it
            // the checkbox is hidden.
            if (privateVideos.isInActionMode){
                holder.moreButton.visibility = View.GONE
                holder.checkBox.visibility = View.VISIBLE

            } else {
                holder.moreButton.visibility = View.VISIBLE
                holder.checkBox.visibility = View.GONE
                holder.checkBox.isChecked = false
            }
        } else if (codes.isValidDirectory(file)){
            val title = holder.itemView.findViewById<TextView>(R.id.name_of_file)
            title.text = currentItem.nameOfFile

            holder.itemView.findViewById<ImageView>(R.id.grid_thumbnail).setImageResource(R.drawable.ic_folder_primary)
            // A folder has no duration and no per-video controls; reset what a recycled
            // holder showed.
            holder.itemView.findViewById<TextView>(R.id.grid_duration).text = ""
            holder.moreButton.visibility = View.GONE
            holder.checkBox.visibility = View.GONE
        }

        // The entry's own checked flag sets the final checkbox state after either branch above.
        holder.checkBox.isChecked = currentItem.checked

        // Listeners are attached again on every bind, so each one reports the position this holder
        // was last bound to, and the more button also passes the cell's anchor view.
        holder.moreButton.onClick{
            onItemClickListener.onItemClick(position, holder.itemView.find<View>(R.id.file_anchorView))
        }

        holder.itemView.onClick{
            onClickListener.onClick(position)
        }

        holder.itemView.onLongClick {
            onLongClick.onLongClick(position)
        }
    }
}
