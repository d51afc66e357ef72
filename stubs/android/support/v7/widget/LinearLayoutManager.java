/*
 * Stand-in for the support library's LinearLayoutManager (served only as an AAR): it scrolls and
 * reads the position of the ListView of the RecyclerView it is set on.
 */
package android.support.v7.widget;

import android.content.Context;
import android.widget.ListView;

public class LinearLayoutManager {
	ListView list;

	public LinearLayoutManager(Context context) {
	}

	public void scrollToPosition(int position) {
		if (list != null) {
			list.setSelection(position);
		}
	}

	/**
	 * -1 when no row shows whole.
	 */
	public int findFirstCompletelyVisibleItemPosition() {
		if (list == null || list.getChildCount() == 0) {
			return -1;
		}
		int first = list.getFirstVisiblePosition();
		// A first row clipped at the top gives the next position without checking that row, where
		// the library tests each row for full visibility.
		return list.getChildAt(0).getTop() < 0 ? first + 1 : first;
	}
}
