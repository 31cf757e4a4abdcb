/*
 * Builds one non-cancelable dialog around the progress layout at construction and reuses it for
 * every show and dismiss, so a single instance can serve repeated loads. show removes the window
 * background and dimming, so only the inflated view appears over the screen.
 */
package com.norbelix.vplayer.helper

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.norbelix.vplayer.R

class ProgressDialogManager(context: Context) {
    private val progressDialogBuilder: AlertDialog.Builder
    private val progressDialog: AlertDialog
    private val customView: View

    init {
        // Inflate custom view from XML layout
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with a null root drops the layout root's own layout parameters, so the dialog
        // decides the view's size.
        customView = layoutInflater.inflate(R.layout.progress_dialog_layout, null, false)

        // Create and set up AlertDialog.Builder
        progressDialogBuilder = AlertDialog.Builder(context)
            .setView(customView)
            .setCancelable(false)

        // Create AlertDialog instance
        progressDialog = progressDialogBuilder.create()
    }

    fun show() {
        // Make AlertDialog background transparent
        progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // A dim amount of zero leaves the screen behind the dialog at full brightness.
        progressDialog.window?.setDimAmount(0f)
        progressDialog.show()
    }

    fun dismiss() {
        progressDialog.dismiss()
    }
}
