/*
 * Stand-in for the android-wheel library's ArrayWheelAdapter (kankan.wheel.widget.adapters; the
 * library is not served by any reachable registry). Written from the app's callers.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Wheel adapter over an array; each row shows its item's text.
 *
 * @param <T> the item type
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		this.items = items;
	}

	@Override
	protected CharSequence getItemText(int index) {
		if (index < 0 || index >= items.length || items[index] == null) {
			return null;
		}
		T item = items[index];
		if (item instanceof CharSequence) {
			return (CharSequence) item;
		}
		return item.toString();
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}
}
