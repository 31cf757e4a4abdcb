/*
 * Shows a list of DataListInternal entries as grid cells. A video cell gets its name, a Glide
 * thumbnail, its duration, and either a more button or a checkbox depending on the host's action
 * mode; a folder cell gets its name and a folder icon. HiddenCodes checks on the File built from
 * each entry's path decide which kind of cell is drawn. Taps, long presses and more-button presses
 * are passed with the cell's position to three listeners, which the host must set before the first
 * such event.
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
import com.norbelix.vplayer.ui.Internals
import com.bumptech.glide.Glide

import java.io.File

import net.igenius.customcheckbox.CustomCheckBox

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onLongClick

class DataListInternalGridAdapter(private val listOfInternalFiles: List<DataListInternal>, private val internal: Internals) : RecyclerView.Adapter<DataListInternalGridAdapter.CustomViewHolder>() {

    private val codes = HiddenCodes()
    /**
     * Set by setOnLongClickListener; reading it before then throws
     * UninitializedPropertyAccessException, which here happens on the first long press.
     */
    private lateinit var onLongClick: OnLongClick
    private lateinit var onClickListener: OnClick
    private lateinit var onItemClickListener: OnItemClick


    interface OnLongClick{
        fun onLongClick(position: Int)
    }

    interface OnClick{
        fun onClick(position: Int)
    }

    interface OnItemClick{
        fun onItemClick(position :Int, anchorView: View)
    }

    fun setOnLongClickListener(listener: OnLongClick){
        this.onLongClick = listener
    }

    fun setOnClickListener(mListener: OnClick){
        this.onClickListener  = mListener
    }


    fun setOnItemClickListener(mListener: OnItemClick){
        this.onItemClickListener = mListener
    }

    class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBox: CustomCheckBox = itemView.findViewById(R.id.checkbox_file_grid)
        val moreButton: ImageButton = itemView.findViewById(R.id.video_more_button)
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.internal_file_grid_layout, parent, false)
        return CustomViewHolder(view)
    }


    override fun getItemCount(): Int {
        return listOfInternalFiles.size
    }



    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {

        val currentItem = listOfInternalFiles[position]

        // The entry's path must be non-null, or binding throws NullPointerException.
        val file = File(currentItem.path!!)

        // An entry that is neither a video nor a valid directory skips both branches, so its name,
        // thumbnail and duration views keep what the recycled holder last showed.
        if (codes.isVideoFile(file)) {

            holder.itemView.findViewById<TextView>(R.id.name_of_file).text = currentItem.nameOfFile

            Glide.with(internal).asBitmap()
                .thumbnail().centerCrop().load(file.absolutePath)
                .error(R.drawable.image_broken)
                .into(holder.itemView.findViewById(R.id.grid_thumbnail))

            holder.itemView.findViewById<TextView>(R.id.grid_duration).text = currentItem.duration

            // The checkbox takes the more button's place while the host is in action mode.
            if (this.internal.isInActionMode) {
                holder.moreButton.visibility = View.GONE
                holder.checkBox.visibility = View.VISIBLE
            } else {
                holder.moreButton.visibility = View.VISIBLE
                holder.checkBox.visibility = View.GONE
                holder.checkBox.isChecked = false
            }

        } else if (codes.isValidDirectory(file)) {
            holder.itemView.findViewById<TextView>(R.id.name_of_file).text = currentItem.nameOfFile
            holder.itemView.findViewById<ImageView>(R.id.grid_thumbnail).setImageResource(R.drawable.ic_folder_primary)
            // A folder has no duration and no per-video controls; reset what a recycled
            // holder showed.
            holder.itemView.findViewById<TextView>(R.id.grid_duration).text = ""
            holder.moreButton.visibility = View.GONE
            holder.checkBox.visibility = View.GONE
        }

        // Runs after either branch, so the entry's stored checked flag is what finally shows, even
        // over the reset to false above.
        holder.checkBox.isChecked = currentItem.checked

        // These lambdas capture the position given at bind time and report that index until the
        // holder is bound again.
        holder.moreButton.onClick {
           onItemClickListener.onItemClick(position, holder.itemView.findViewById<View>(R.id.file_anchorView))
        }

        holder.itemView.onClick {
            onClickListener.onClick(position)
        }

        holder.itemView.onLongClick {
            onLongClick.onLongClick(position)
        }
    }

}
