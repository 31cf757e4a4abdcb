// Stand-in for the custom check box library's CustomCheckBox (net.igenius.customcheckbox), which no
// registry serves: written for this project from its callers, not the library's code. It is
// AppCompat's check box under the library's name, so layouts can use it and isChecked works.
package net.igenius.customcheckbox

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox

class CustomCheckBox @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatCheckBox(context, attrs)
