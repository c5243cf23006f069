package hu.welralio.utils;

import android.view.View;
import android.widget.ListView;

/**
 * Scroll snapshot: first visible item index and that row's top offset, reapplied with
 * setSelectionFromTop.
 */
public class ListViewPosition {

	public final int index;
	public final int top;

	public ListViewPosition(ListView list) {
		int k1;
		View v1;
		k1 = list.getFirstVisiblePosition();
		v1 = list.getChildAt(0);
		index = k1;
		// An empty list has no child, so the offset is 0.
		top = v1 != null ? v1.getTop() : 0;
	}

	public boolean restore(ListView list) {
		try {
			list.setSelectionFromTop(index, top);
			return true;
		} catch (Exception e) { return false; }
	}

}
