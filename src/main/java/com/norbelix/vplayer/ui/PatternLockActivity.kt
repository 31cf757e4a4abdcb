/*
 * Gates access to PrivateVideos behind a drawn pattern, with the mode taken from an int extra in
 * the launching intent. Mode 1 checks a draw against the stored pattern, or, when no pattern is
 * flagged as set, enrolls one with a draw and a matching confirmation. Mode 2 checks the current
 * pattern, then relaunches this activity in mode 1 with the set flag cleared, which starts
 * enrollment again. The pattern (as Gson JSON), the set flag and the security question and answer
 * share one SharedPreferences file. first and passwordList carry the enrollment draw over to the
 * confirming draw.
 */
package com.norbelix.vplayer.ui

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.norbelix.vplayer.R
import com.norbelix.vplayer.helper.T
import com.norbelix.vplayer.ui.settings.helper.SettingsHelper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.itsxtt.patternlock.PatternLockView
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

class PatternLockActivity : AppCompatActivity() {
  /**
   * Stays true until a first enrollment draw of at least three dots is accepted; after that, each
   * draw is compared with passwordList.
   */
  private var first = true
  private var passwordList = ArrayList<Int>()
  /**
   * Each of these getters calls findViewById again on every access instead of caching the view.
   */
  private val patternLockView get() = findViewById<PatternLockView>(R.id.patternLockView)
  private val forgetPatternButton get() = findViewById<View>(R.id.forgetPatternButton)
  private val resultTextView get() = findViewById<TextView>(R.id.resultTextView)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_pattern_lock)

    // 1 = unlock or set a new pattern, 2 = verify the old pattern before changing it
    val operation = intent.getIntExtra("2131755061_operation_pattern", 0)

    // The preference defaults to true, so secure mode stays off unless the user has turned
    // visibility off in settings.
    if(patternVisibility){
      patternLockView?.disableSecureMode()
    }else {
      patternLockView?.enableSecureMode()
    }
    // If the extra is missing, operation is 0: neither branch runs, the prompt is not set, and
    // every draw falls through to the else branch below.
    when (operation) {
      1 -> {
        if(patternGetIsOkay()){
          reset()
        } else {
          resetForNewPattern()
        }
      }
      2 -> {
        resetForChange()
      }
    }
    findViewById<PatternLockView>(R.id.patternLockView).setOnPatternListener(object :PatternLockView.OnPatternListener{
      override fun onComplete(ids: ArrayList<Int>) : Boolean {
        return when (operation) {
          1 -> {
            if(patternGetIsOkay()){
              // ArrayList equality compares elements in order, so a stored [0, 1, 2] matches only
              // that exact sequence, and [2, 1, 0] fails.
              if(ids == pattern){
                startActivity<PrivateVideos>()
                finish()
                true
              } else {
                errorResult(getString(R.string.wrong_pattern))
                false
              }
            } else {
              if(first){
                // A two-dot draw is rejected here and first stays true, so the next draw is again
                // treated as the first.
                if(ids.size < 3){
                  errorResult(getString(R.string.match_at_least))
                  false
                } else {
                  reEnterPassword()
                  // This is the only place passwordList is filled; the reset helpers clear it.
                  passwordList.addAll(ids)
                  first = false
                  true
                }
              } else {
                if(passwordList == ids){
                  // The pattern is saved before the set flag, so the flag is not raised without a
                  // stored pattern.
                  pattern = passwordList
                  startActivity<PrivateVideos>()
                  finish()
                  patternSetOkay(true)
                  T(applicationContext).toast(T.SUCCESS, getString(R.string.password_set_successful),Toast.LENGTH_SHORT,true)
                  true
                } else {
                  // first stays false, so every retry is checked against the same first draw;
                  // nothing here restarts enrollment.
                  errorResult(getString(R.string.password_did_nt_matched))
                  false
                }
              }
            }
          }
          2 -> {
            if(ids == pattern){
              // apply() updates the in-memory preferences at once, so the new instance's onCreate
              // reads the cleared flag and enters enrollment. The old pattern JSON remains stored
              // until it is overwritten.
              startActivity<PatternLockActivity>("2131755061_operation_pattern" to 1)
              finish()
              patternSetOkay(false)
              true
            } else {
              errorResult(getString(R.string.wrong_pattern))
              false
            }
          }
          else -> {
            errorResult(getString(R.string.wrong_pattern))
            false
          }
        }
      }
    })
    forgetPatternButton.onClick {
      val dialogView = layoutInflater.inflate(R.layout.reset_password_dialog,null,false)
      val securityQuestion = dialogView.findViewById<TextView>(R.id.reset_password_question)
      val securityQuestionTextLayout = dialogView.findViewById<TextInputLayout>(R.id.reset_password_question_answer_layout)
      // Shows an empty question when none was ever saved.
      securityQuestion.text = this@PatternLockActivity.securityQuestion
      val dialog = MaterialAlertDialogBuilder(this@PatternLockActivity)
          .setView(dialogView)
          .setCancelable(false)
          .setTitle(getString(R.string.reset_pattern_))
          .setPositiveButton(getString(R.string.reset)) { dialogInterface, _ ->
            val answerEditText = securityQuestionTextLayout.editText?.text.toString()
            // Plain string equality, so case and surrounding spaces must match exactly.
            if(answerEditText == (securityAnswer)){
              startActivity<PatternLockActivity>("2131755061_operation_pattern" to 1)
              finish()
              patternSetOkay(false)
            } else {
              T(applicationContext).toast(T.ERROR,getString(R.string.incorrect_answer),Toast.LENGTH_SHORT,true)
            }
            // The dialog closes on either outcome, so after a wrong answer the user must tap
            // forget again.
            dialogInterface.dismiss()
          }
          .setNegativeButton(getString(R.string.cancel)) { dialogInterface, _ ->
            dialogInterface.dismiss()
          }
          .create()
      dialog.show()
    }
  }

  /**
   * Only the message and its colour change; first and passwordList keep their values, so the
   * enrollment step in progress continues.
   */
  private fun errorResult(error: String){
    resultTextView.text = error
    resultTextView.setTextColor(Color.parseColor("#F44366"))
  }

  private fun resetForChange(){
    resultTextView.text = getString(R.string.draw_previous_pattern)
    resultTextView.setTextColor(Color.parseColor("#FFFFFF"))
    passwordList.clear()
  }

  private fun resetForNewPattern(){
    resultTextView.text = getString(R.string.draw_new_pattern)
    resultTextView.setTextColor(Color.parseColor("#FFFFFF"))
    // Hidden during enrollment, since there is no existing pattern to recover.
    forgetPatternButton.visibility = View.INVISIBLE
    passwordList.clear()
  }

  private fun reset(){
    resultTextView.text = getString(R.string.draw_pattern)
    resultTextView.setTextColor(Color.parseColor("#FFFFFF"))
    passwordList.clear()
  }

  private fun reEnterPassword(){
    resultTextView.text = getString(R.string.draw_pattern_again)
    resultTextView.setTextColor(Color.parseColor("#FFFFFF"))
  }

  /**
   * Both accessors use the pattern key in the shared prefs file. The TypeToken keeps the generic
   * type, so Gson parses the stored JSON back into a list of Int. The getter is reached only when
   * the set flag is true or in mode 2.
   */
  private var pattern
    get() : ArrayList<Int>{
      val prefs = this@PatternLockActivity.getSharedPreferences("2131755061_universal_prefs", Context.MODE_PRIVATE)
      val gson = Gson()
      val json = prefs.getString("2131755061_pattern_array",null)
      val type = object : TypeToken<ArrayList<Int>>(){}.type
      val list: ArrayList<Int> = gson.fromJson(json,type)
      return list ?: ArrayList()
    }
    set(codeList) {
      val prefs = this@PatternLockActivity.getSharedPreferences("2131755061_universal_prefs", Context.MODE_PRIVATE)
      val gson = Gson()
      val json = gson.toJson(codeList)
      prefs.edit().putString("2131755061_pattern_array", json).apply()
    }

  /**
   * This flag is what decides, in mode 1, between unlocking and enrolling.
   */
  internal fun patternSetOkay(res: Boolean){
    val prefs = this@PatternLockActivity.getSharedPreferences("2131755061_universal_prefs", Context.MODE_PRIVATE)
    prefs.edit().putBoolean("2131755061_pattern_set", res).apply()
  }
  private fun patternGetIsOkay() : Boolean{
    val prefs = this@PatternLockActivity.getSharedPreferences("2131755061_universal_prefs", Context.MODE_PRIVATE)
    return prefs.getBoolean("2131755061_pattern_set", false)
  }
  internal val securityQuestion get() : String?{
    val prefs = this@PatternLockActivity.getSharedPreferences("2131755061_universal_prefs", Context.MODE_PRIVATE)
    return prefs.getString("2131755061_security_question","")
  }
  internal val securityAnswer get() : String?{
    val prefs = this@PatternLockActivity.getSharedPreferences("2131755061_universal_prefs", Context.MODE_PRIVATE)
    return prefs.getString("2131755061_security_question_answer","")
  }

  /**
   * Read from the settings file, which is separate from the file holding the pattern.
   */
  private val patternVisibility : Boolean get() {
    val prefs = this@PatternLockActivity.getSharedPreferences(SettingsHelper.SETTINGS, Context.MODE_PRIVATE)
    return prefs.getBoolean(SettingsHelper.PATTERN_VISIBILITY,true)
  }

}
