package hu.welralio.utils;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Runs the runnable when Enter is pressed or the soft keyboard's action (Search, Done, Go...) is
 * chosen in a text field.
 */
public class EnterListener implements TextView.OnEditorActionListener
{
	
	private final Runnable runnable;
	
	public EnterListener(Runnable runnable) {
		this.runnable = runnable;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if(event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
			// A key press arrives twice, as down and as up; it runs once, on the down, and both
			// are consumed so no newline is inserted.
			if(event.getAction() == KeyEvent.ACTION_DOWN) runnable.run();
			return true;
		}
		if(actionId != EditorInfo.IME_NULL) {
			if(event == null || event.getAction() == KeyEvent.ACTION_DOWN) runnable.run();
			return true;
		}
		return false;
	}
	
}
