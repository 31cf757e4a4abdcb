/*
 * Shows a list of DataListInternal entries as RecyclerView rows. Each row has a name, a
 * Glide-loaded thumbnail taken from the file path, and a "duration | size" line. Row taps, long
 * presses and overflow-button taps are passed on by position to three listener interfaces that the
 * host sets. The host Internals also gives Glide its context and supplies the action-mode flag
 * that decides whether a row shows its checkbox or its overflow button.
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
import net.igenius.customcheckbox.CustomCheckBox
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onLongClick
import java.io.File

class DataListInternalListAdapter(private val listOfInternalFiles: List<DataListInternal>, private val internals: Internals) :
    RecyclerView.Adapter<DataListInternalListAdapter.CustomViewHolder>() {

    /**
     * These are lateinit, so each setter must run before the first matching tap, or the handler
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var onClickListener: OnClick
    private lateinit var longClickListener: OnLongClick
    private lateinit var onItemClickListener: OnItemClick

    interface OnClick {
        fun onClick(position: Int)
    }

    interface OnLongClick {
        fun onLongClick(position: Int)
    }

    interface OnItemClick {
        fun onItemClick(position: Int, anchorView: View)
    }

    fun setOnLongClickListener(listener: OnLongClick) {
        longClickListener = listener
    }

    fun setOnClickListener(mListener: OnClick) {
        this.onClickListener = mListener
    }

    fun setOnItemClickListener(mListener : OnItemClick) {
        this.onItemClickListener = mListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val cellForRow = LayoutInflater.from(parent.context)
            .inflate(R.layout.internal_file_list_layout, parent, false)
        return CustomViewHolder(cellForRow)
    }

    /**
     * Only the checkbox and overflow button are cached here; the other row views are looked up
     * again on every bind.
     */
    class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBox: CustomCheckBox = itemView.findViewById(R.id.checkbox_file_list)
        val moreButton: ImageButton = itemView.findViewById(R.id.video_more_button_list)
    }

    override fun getItemCount(): Int {
        return listOfInternalFiles.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val model = listOfInternalFiles[position]
        // The path must be non-null, since a null path throws NullPointerException while binding.
        val file = File(model.path!!)

        holder.itemView.findViewById<TextView>(R.id.name_of_file_list).text = model.nameOfFile
        // Loads an image from the file path as a center-cropped bitmap, and shows image_broken if
        // the load fails.
        Glide.with(internals)
            .asBitmap()
            .thumbnail()
            .centerCrop()
            .load(file.absolutePath)
            .error(R.drawable.image_broken)
            .into(holder.itemView.findViewById<ImageView>(R.id.list_thumbnail))
        // For example, a duration of "3:20" and a fileSize of "12 MB" display as "3:20 | 12 MB".
        holder.itemView.findViewById<TextView>(R.id.duration_of_file_list).text =
            "${model.duration} | ${model.fileSize}"

        // In action mode the checkbox replaces the overflow button
        if (internals.isInActionMode) {
            holder.moreButton.visibility = View.GONE
            holder.checkBox.visibility = View.VISIBLE
        } else {
            holder.moreButton.visibility = View.VISIBLE
            holder.checkBox.visibility = View.GONE
            holder.checkBox.isChecked = false
        }
        // This runs in both modes, so the shown check state always ends up matching model.checked.
        holder.checkBox.isChecked = model.checked

        // Each bind replaces the row's handlers, which capture this bind's position; the overflow
        // tap also passes the row's anchor view.
        holder.moreButton.onClick {
            onItemClickListener.onItemClick(position, holder.itemView.findViewById(R.id.file_anchorView_list))
        }
        holder.itemView.onClick {
            onClickListener.onClick(position)
        }
        holder.itemView.onLongClick {
            longClickListener.onLongClick(position)
        }
    }
}
