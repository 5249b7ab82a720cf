package net.dalsaro.intellox.ui.activities

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity

/**
 * Clears the views that the InputMethodManager still holds for a destroyed activity,
 * so that the activity does not leak.
 */
@Suppress("PrivateApi", "SoonBlockedPrivateApi")
open class LeakPreventingActivity : AppCompatActivity() {
	override fun onDestroy() {
		// Views are released before super.onDestroy runs.
		releaseInputMethodViews(this)
		super.onDestroy()
	}

	companion object {
		fun releaseInputMethodViews(context: Context?) {
			if (context == null) return
			val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			// A field absent on a given platform throws, which is logged, and the loop moves on to
			// the next name.
			val arrayOfStrings = arrayOf("mCurRootView", "mServedView", "mNextServedView")
			for (data in arrayOfStrings) {
				try {
					val declaredField = inputMethodManager.javaClass.getDeclaredField(data)
					if (!declaredField.isAccessible) {
						declaredField.isAccessible = true
					}
					// Fields that are null or not a View are skipped.
					val view = declaredField[inputMethodManager] as? View ?: continue
					// Stop at a view that belongs to another context
					if (view.context !== context) {
						// Returning here also skips any remaining fields.
						return
					}
					declaredField[inputMethodManager] = null
				} catch (throwable: Throwable) {
					throwable.printStackTrace()
				}
			}
		}
	}
}
