/*
 * An auto-complete field that fills in the selected item's "description" entry and changes how
 * Back works while the suggestion dropdown is open.
 */
package net.dalsaro.intellox.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

class CustomAutoCompleteTextView(context: Context?, attrs: AttributeSet?) : AppCompatAutoCompleteTextView(context!!, attrs) {
    /**
     * Each adapter item must be a HashMap with a non-null "description" value; otherwise the cast
     * or !! throws.
     */
    override fun convertSelectionToString(selectedItem: Any): CharSequence = (selectedItem as HashMap<String, CharSequence>)["description"]!!


    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Back with the dropdown open: hide the keyboard first, otherwise drop focus on key up.
        if (keyCode == KeyEvent.KEYCODE_BACK && isPopupShowing) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // If the keyboard was actually hidden, this Back press is consumed and goes no
            // further.
            if (imm.hideSoftInputFromWindow(findFocus().windowToken, InputMethodManager.HIDE_NOT_ALWAYS))
                return true

            if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                clearFocus()
                dispatchKeyEvent(event)
                return false
            }
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
