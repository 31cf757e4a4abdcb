/*
 * Binds a list of DataListInternal entries to rows with a name, a Glide thumbnail loaded from the
 * entry's path, and a combined duration and size label. Each bind reads the PrivateVideos
 * activity's isInActionMode flag to show either a checkbox or a more button. Taps, long presses
 * and more-button presses are forwarded with the row position to three listeners held by the
 * adapter.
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

class DataListPrivateVideosListAdapter(private val listOfInternalFiles:List<DataListInternal>, private val privateVideos:PrivateVideos):
    RecyclerView.Adapter<DataListPrivateVideosListAdapter.CustomViewHolder>(){

    /**
     * These stay uninitialized until their setters run, so a press on a row before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onClickListener:DataListPrivateVideosListAdapter.OnClick
    private lateinit var onItemClickListener:DataListPrivateVideosListAdapter.OnItemClick
    private lateinit var onLongClick:OnLongClick
    fun setOnLongClickListener(listener:OnLongClick){
        onLongClick = listener
    }
    fun setOnClickListener(mListener:DataListPrivateVideosListAdapter.OnClick){
        onClickListener = mListener
    }
    fun setOnItemClickListener(mListener: DataListPrivateVideosListAdapter.OnItemClick){
        onItemClickListener = mListener
    }

    /**
     * Holds the two views whose visibility flips with action mode; both lookups fail at creation
     * if the layout lacks them.
     */
    class CustomViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        val moreButton: ImageButton = itemView.find<ImageButton>(R.id.video_more_button_list)
        val checkBox: CustomCheckBox = itemView.findViewById<CustomCheckBox>(R.id.checkbox_file_list)!!
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val layoutItem = LayoutInflater.from(parent.context).inflate(R.layout.internal_file_list_layout,parent,false)
        return CustomViewHolder(layoutItem)
    }

    override fun getItemCount(): Int {
        return listOfInternalFiles.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val currentObject = listOfInternalFiles[position]
        // The entry's path must be non-null, or binding throws NullPointerException.
        val file = File(currentObject.path!!)
        holder.itemView.findViewById<TextView>(R.id.name_of_file_list).text = currentObject.nameOfFile
        // Glide ties the load to the activity's lifecycle.
        Glide.with(privateVideos)
            .asBitmap()
            .thumbnail()
            .centerCrop()
            .load(file.absolutePath)
            .error(R.drawable.image_broken)
            .into(holder.itemView.findViewById<ImageView>(R.id.list_thumbnail))
        // The mode is read only at bind time, so rows must be rebound to reflect a mode change.
        if(privateVideos.isInActionMode){
            holder.moreButton.visibility = View.GONE
            holder.checkBox.visibility = View.VISIBLE
        } else {
            holder.moreButton.visibility = View.VISIBLE
            holder.checkBox.visibility = View.GONE
            holder.checkBox.isChecked = false
        }
        // For duration "03:12" and size "4 MB" the label reads "03:12 | 4 MB".
        holder.itemView.findViewById<TextView>(R.id.duration_of_file_list).text = currentObject.duration+" | "+currentObject.fileSize
        // The checkbox state is restored from the entry, so a recycled view shows that entry's
        // selection.
        holder.checkBox.isChecked = currentObject.checked
        holder.moreButton.onClick {
            // The anchor is looked up on each press and passed with the position captured when
            // this row was bound.
            val anchor = holder.itemView.find<View>(R.id.file_anchorView_list)
            onItemClickListener.onItemClick(position, anchor)
        }
        holder.itemView.onClick {
            onClickListener.onClick(position)

        }
        holder.itemView.onLongClick {
            onLongClick.onLongClick(position)
        }
    }
    interface OnClick {
        fun onClick(position: Int)
    }
    interface OnItemClick {
        fun onItemClick(position: Int,anchorView: View)
    }
    interface OnLongClick {
        fun onLongClick(position: Int)
    }
}
