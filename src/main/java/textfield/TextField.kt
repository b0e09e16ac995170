/*
 * Keeps a text field's end icon in step with its text. Each delegate builds a TextWatcher through
 * afterChange that reacts only after the text has changed. The clear icon hides on empty text, and
 * the password toggle follows whether the field masks its text. The dropdown delegate posts a
 * check onto the field's message queue.
 */
package textfield

import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CompoundButton
import android.widget.EditText
import app.tasks.DispatchTask

/** Holds a text field's icon delegate. */
class DelegateHolder(@JvmField val delegate: Any)

/** Shows the clear icon while the field has text. */
class ClearTextIconDelegate(clearIcon: View) {
    @JvmField val textWatcher = afterChange { clearIcon.visibility = if (it.isNullOrEmpty()) View.GONE else View.VISIBLE }
}

/** Keeps the toggle checked while the field shows its text plainly. */
class PasswordIconDelegate(field: EditText, toggle: CompoundButton) {
    @JvmField val textWatcher = afterChange { toggle.isChecked = field.transformationMethod !is PasswordTransformationMethod }
}

/** Turns the arrow with the field's popup, checked after each change (DispatchTask kind 27). */
class DropdownIconDelegate(field: AutoCompleteTextView, private val arrow: View) {
    @JvmField var popupShowing = false
    /**
     * Posting runs the check later on the view's thread, after the current change has been
     * handled.
     */
    @JvmField val textWatcher = afterChange { field.post(DispatchTask(27, field, DelegateHolder(this))) }

    fun onPopupStateChanged(showing: Boolean) {
        // With popupShowing false, a showing popup turns the arrow to 180 degrees; a state equal
        // to popupShowing leaves the arrow alone.
        if (showing != popupShowing) arrow.rotation = if (showing) 180f else 0f
    }
}

private fun afterChange(action: (Editable?) -> Unit): TextWatcher = object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) = action(s)
}
