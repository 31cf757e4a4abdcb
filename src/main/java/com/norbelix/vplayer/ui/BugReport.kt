/*
 * Collects a name and a suggestion, validates them, and writes them as a Report under a fresh push
 * key in the "users" node of the Firebase Realtime Database. Both the submit button and Enter
 * pressed anywhere in the window go through submitReport. The write is asynchronous: the finally
 * block clears the fields and shows a thank-you dialog at once, without waiting for the completion
 * listener. That listener only dismisses the progress dialog or shows a failure toast.
 * progressDialog is created in onCreate, so submitReport relies on onCreate having run.
 */
package com.norbelix.vplayer.ui

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.norbelix.vplayer.R
import com.norbelix.vplayer.helper.ProgressDialogManager
import com.norbelix.vplayer.model.Report
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.database.FirebaseDatabase
import org.jetbrains.anko.sdk27.coroutines.onClick

class BugReport : AppCompatActivity() {
    private var toolbar: Toolbar? = null
    private var progressDialog: ProgressDialogManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bug_report)
        toolbar = findViewById(R.id.bug_report_toolbar)
        progressDialog = ProgressDialogManager(this)

        setSupportActionBar(toolbar)
        toolbarSetter(supportActionBar)
        findViewById<Button>(R.id.btn_submit_report).onClick {
            submitReport()
        }
    }

    /**
     * This is resolved when the activity object is constructed, before onCreate runs.
     */
    private val firebaseInstance = FirebaseDatabase.getInstance()

    private fun submitReport() {
        if (verifyFields()) {

            val name: String = findViewById<TextInputEditText>(R.id.name_input_editText).text.toString()
            val suggestion: String = findViewById<TextInputEditText>(R.id.suggestion_input_editText).text.toString()
            // The finally block below calls dismiss as soon as the write is queued, without
            // waiting for the result.
            progressDialog?.show()
            try {
                try {
                    val usersTable = firebaseInstance.getReference("users")

                    //Storing data
                    val user = Report(name, suggestion)
                    // push() creates a child with a new client-generated, time-ordered key, so
                    // each report gets its own entry and earlier reports are never overwritten.
                    val key = usersTable.push().key!!
                    usersTable.child(key).setValue(user).addOnCompleteListener(object :
                        OnCompleteListener<Void?> {
                        override fun onComplete(task: Task<Void?>) {
                            if (task.isSuccessful) {
                                progressDialog?.dismiss()
                            } else {
                                progressDialog?.dismiss()
                                Toast.makeText(
                                    this@BugReport, "Failed to enter data",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    })
                } catch (e: Exception) {
                    // Exceptions thrown while queuing the write are only logged. The finally block
                    // still clears the form and thanks the user.
                    Log.e("buffa ", e.message.toString())
                }


            } finally {
                progressDialog?.dismiss()
                resetFields()
                // substringBefore(" ") keeps the first word, so "Ana Lee" gives "Hi! Ana". A name
                // with no space is used whole.
                MaterialAlertDialogBuilder(this)
                    .setTitle("Hi! " + name.substringBefore(" "))
                    .setCancelable(false)
                    .setMessage("Thank you for helping us. In our next planned update, we'll try to work on your advice.")
                    .setPositiveButton(
                        "Thanks",
                        ReportDismissListener
                    )
                    .show()
            }

        } else {
            Toast.makeText(this, "Not a valid report", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Enter submits from any field: it is taken here, before the focused field would use it to
     * move focus or add a line.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_DOWN is matched, so one key press submits once rather than again on
        // ACTION_UP.
        if (event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
            submitReport()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * This is called from finally, so the fields are cleared even when the write failed or threw,
     * and the typed text is lost.
     */
    private fun resetFields() {
        findViewById<TextInputEditText>(R.id.name_input_editText).setText(null)
        findViewById<TextInputEditText>(R.id.suggestion_input_editText).setText(null)
    }

    /**
     * Turns the home button into a back arrow. A press on it arrives as android.R.id.home in
     * onOptionsItemSelected.
     */
    private fun toolbarSetter(actionBar: ActionBar?) {
        actionBar?.setHomeButtonEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        actionBar?.title = getString(R.string.thank_you)
    }

    private fun verifyFields(): Boolean {
        val nameL = findViewById<TextInputLayout>(R.id.name_input_layout)
        val suggestionL = findViewById<TextInputLayout>(R.id.suggestion_input_layout)
        // A report is valid only if the name is not blank and the suggestion has at least 5
        // characters, whitespace included. "ok  " fails with length 4 and "great" passes with
        // length 5. The !! throws if the suggestion layout has no EditText.
        return !nameL.editText?.text.isNullOrBlank()
                && suggestionL.editText?.text?.length!! > 4
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        // Only the home item is handled here. Returning false for any other item leaves it to
        // other handlers.
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> false
        }
    }
}
