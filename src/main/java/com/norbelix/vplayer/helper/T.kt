/*
 * Shows custom toasts built from inflated layouts. Each toast is styled either by one of five type
 * codes or by drawable ids the caller passes in. Each call inflates a fresh view, with or without
 * an icon slot, and sets the background, message and optionally the icon. It then wraps that view
 * in a new Toast and shows it at once. Only the constructor's Context is kept between calls, so
 * the calls need no set order. All four methods share one duration rule.
 */
package com.norbelix.vplayer.helper

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.norbelix.vplayer.R

/**
 * Holds only the Context used for inflating and for creating Toasts. Each view is inflated with no
 * parent, so no two toasts share a view.
 */
class T(private val context: Context){

    /**
     * Type codes 1 to 5 pick the background and icon in both toast overloads. Any other number
     * matches no branch.
     */
    companion object {
        const val NORMAL = 1
        const val SUCCESS = 2
        const val WARNING = 3
        const val ERROR = 4
        const val INFO = 5

        /**
         * Toast.duration takes only the platform's codes: LENGTH_LONG and above show as
         * Toast.LENGTH_LONG, any other value is passed on as it is.
         */
        const val LENGTH_SHORT = 1000
        /**
         * Example: LENGTH_MEDIUM, 2500, is below 5000, so it reaches Toast.duration unchanged as
         * 2500.
         */
        const val LENGTH_MEDIUM = 2500
        const val LENGTH_LONG = 5000
    }

    /**
     * Uses the icon-less layout. For a type outside 1 to 5, neither the background nor the message
     * is set, so the layout's own defaults show.
     */
    fun toast(type: Int, message: String?, duration: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.toast_layout_without_icon, null, false)
        val layout = view.findViewById<ConstraintLayout>(R.id.toast_layout_WI)
        val text = view.findViewById<TextView>(R.id.toast_message_WI)

        when(type) {
            NORMAL -> {
                layout.setBackgroundResource(R.drawable.toast_normal_bg)
                text.text = message
            }
            SUCCESS -> {
                layout.setBackgroundResource(R.drawable.toast_success_bg)
                text.text = message
            }
            WARNING -> {
                layout.setBackgroundResource(R.drawable.toast_warning_bg)
                text.text = message
            }
            ERROR -> {
                layout.setBackgroundResource(R.drawable.toast_error_bg)
                text.text = message
            }
            INFO -> {
                layout.setBackgroundResource(R.drawable.toast_info_bg)
                text.text = message
            }
        }
        val toast = Toast(context)
        toast.view = view
        // Example: 7000 and 5000 both become Toast.LENGTH_LONG, while 4999 passes through as 4999.
        toast.duration = if (duration >= LENGTH_LONG) Toast.LENGTH_LONG else duration
        toast.show()
    }

    /**
     * Maps type codes the same way as the three-argument overload, but on the layout that has an
     * icon view. An unknown type leaves the background, icon and message at the layout defaults,
     * with the icon visible.
     */
    fun toast(type: Int, message: String?, duration: Int, showIcon: Boolean) {
        val view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null, false)
        val layout = view.findViewById<ConstraintLayout>(R.id.toast_layout)
        val text = view.findViewById<TextView>(R.id.toast_message)
        val icon = view.findViewById<ImageView>(R.id.toast_icon)

        when(type) {
            NORMAL -> {
                layout.setBackgroundResource(R.drawable.toast_normal_bg)
                text.text = message
                // NORMAL reuses the success icon, so it differs from SUCCESS only in its
                // background.
                icon.setImageResource(R.drawable.ic_success)
                // GONE, unlike INVISIBLE, frees the icon's space in the layout. With showIcon
                // true, the visibility stays as inflated.
                if (!showIcon) {
                    icon.visibility = View.GONE
                }
            }
            SUCCESS -> {
                layout.setBackgroundResource(R.drawable.toast_success_bg)
                icon.setImageResource(R.drawable.ic_success)
                text.text = message
                if (!showIcon) {
                    icon.visibility = View.GONE
                }
            }
            WARNING -> {
                layout.setBackgroundResource(R.drawable.toast_warning_bg)
                icon.setImageResource(R.drawable.ic_warning)
                text.text = message
                if (!showIcon) {
                    icon.visibility = View.GONE
                }
            }
            ERROR -> {
                layout.setBackgroundResource(R.drawable.toast_error_bg)
                icon.setImageResource(R.drawable.ic_error)
                text.text = message
                if (!showIcon) {
                    icon.visibility = View.GONE
                }
            }
            INFO -> {
                layout.setBackgroundResource(R.drawable.toast_info_bg)
                icon.setImageResource(R.drawable.ic_info)
                text.text = message
                if (!showIcon) {
                    icon.visibility = View.GONE
                }
            }
        }
        val toast = Toast(context)
        toast.view = view
        toast.duration = if (duration >= LENGTH_LONG) Toast.LENGTH_LONG else duration
        toast.show()
    }

    /**
     * Takes drawable resource ids straight from the caller instead of a type code, so any
     * background and icon pair can be shown.
     */
    fun customToast(message: String, backgroundResource: Int, duration: Int, icon: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null, false)
        val layout = view.findViewById<ConstraintLayout>(R.id.toast_layout)
        val text = view.findViewById<TextView>(R.id.toast_message)
        val icon_img = view.findViewById<ImageView>(R.id.toast_icon)

        layout.setBackgroundResource(backgroundResource)
        icon_img.setImageResource(icon)
        text.text = message

        val toast = Toast(context)
        toast.view = view
        toast.duration = if (duration >= LENGTH_LONG) Toast.LENGTH_LONG else duration
        toast.show()

    }

    /**
     * Icon-less form of customToast, using the same layout and view ids as the three-argument
     * toast.
     */
    fun customToast(message: String, backgroundResource: Int, duration: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.toast_layout_without_icon, null, false)
        val layout = view.findViewById<ConstraintLayout>(R.id.toast_layout_WI)
        val text = view.findViewById<TextView>(R.id.toast_message_WI)
        layout.setBackgroundResource(backgroundResource)
        text.text = message
        val toast = Toast(context)
        toast.view = view
        toast.duration = if (duration >= LENGTH_LONG) Toast.LENGTH_LONG else duration
        toast.show()
    }
}
