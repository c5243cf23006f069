/*
 * Captures a ListView scroll position, the first visible item and its pixel offset, so it can be
 * restored after the list is rebuilt.
 */
package hu.welralio.utils;

import android.view.View;
import android.widget.ListView;

public class ListViewPosition {

	public final int index;
	public final int top;

	public ListViewPosition(ListView list) {
		index = list.getFirstVisiblePosition();
		View firstChild = list.getChildAt(0);
		// An empty list has no child, so the offset is 0.
		top = firstChild != null ? firstChild.getTop() : 0;
	}

	/**
	 * Returns false instead of throwing when the list rejects the stored position.
	 */
	public boolean restore(ListView list) {
		try {
			list.setSelectionFromTop(index, top);
			return true;
		} catch (Exception e) { return false; }
	}

}
