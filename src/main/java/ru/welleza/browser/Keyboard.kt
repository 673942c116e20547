/*
 * Makes an EditText open a keyboard only on a tap or a remote OK press, and submit on Enter or an
 * editor action. attach installs click, editor-action and key listeners, and each of them ends in
 * show or in hide followed by go. show picks the app's own keyboard or the system one from Prefs,
 * and hide closes both.
 */
package ru.welleza.browser

import android.app.Activity
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object Keyboard {
	
	fun attach(field: EditText, onOk: (() -> Unit)? = null,
						 suggest: ((String) -> List<Link>)? = null, go: () -> Unit) {

		// Focus alone no longer raises the system keyboard; only show does.
		field.showSoftInputOnFocus = false
		
		field.isClickable = true
		field.setOnClickListener { onOk?.invoke(); show(field, go, suggest) }

		field.setOnEditorActionListener { _, actionId, event ->
				val enter = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
		
				// Action id UNSPECIFIED (0) also submits, and the keyboard is hidden before go
				// runs.
				if (actionId == EditorInfo.IME_ACTION_GO
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED
						|| enter) {
		
						hide(field)
						go()
						true
				} else false
		}

		field.setOnKeyListener { _, code, event ->

			// Центр пульта, Enter и Enter цифрового блока - «ок» для пульта
			
				if (code != KeyEvent.KEYCODE_DPAD_CENTER
						&& code != KeyEvent.KEYCODE_ENTER
						&& code != KeyEvent.KEYCODE_NUMPAD_ENTER) {
						// Other keys get normal handling.
						return@setOnKeyListener false
				}
				when (event.action) {
						// Repeats are consumed without effect.
						KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) field.isPressed = true
						KeyEvent.ACTION_UP -> {
								field.isPressed = false
						// A canceled or long-press release clears the pressed state but does not
						// open the keyboard.
						if (!event.isCanceled && event.flags and KeyEvent.FLAG_LONG_PRESS == 0) {
								onOk?.invoke(); show(field, go, suggest)
						}
						}
						else -> return@setOnKeyListener false
				}
				true
		}
	}		// <-attach()	end

	fun show(field: EditText, go: () -> Unit, suggest: ((String) -> List<Link>)?) {
		field.requestFocus()

		// Своя клавиатура, если включена в настройках, иначе системная

		val activity = field.context as? Activity
		// Prefs is read on every show, and a context that is not an Activity always gets the
		// system keyboard.
		if (activity != null && Prefs(activity).ownKeyboard) {
				DragonKeyboard.show(activity, field, go, suggest ?: { emptyList() })
		} else {
				imm(field).showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
		}
	}
	
	fun hide(field: EditText) {
		(field.context as? Activity)?.let(DragonKeyboard::hide)
		imm(field).hideSoftInputFromWindow(field.windowToken, 0)
	}
	
	private fun imm(f: EditText): InputMethodManager =
			f.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
}
