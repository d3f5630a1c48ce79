/*
 * Stand-in for the android-wheel library's WheelViewAdapter (kankan.wheel.widget.adapters; the
 * library is not served by any reachable registry). Written from the app's callers.
 */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the rows of a WheelView.
 */
public interface WheelViewAdapter {

	/**
	 * Number of items on the wheel.
	 */
	int getItemsCount();

	/**
	 * The row view for the item at index, or null when index is out of range. convertView may be
	 * an earlier row to fill again, or null.
	 */
	View getItem(int index, View convertView, ViewGroup parent);
}
