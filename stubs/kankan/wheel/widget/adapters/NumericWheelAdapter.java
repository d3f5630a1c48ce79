/*
 * Stand-in for the android-wheel library's NumericWheelAdapter (kankan.wheel.widget.adapters; the
 * library is not served by any reachable registry). Written from the app's callers.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Wheel adapter over the whole numbers from minValue to maxValue, both included; item 0 is
 * minValue and each row shows its number in decimal.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private final int minValue;
	private final int maxValue;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	protected CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		return Integer.toString(minValue + index);
	}

	@Override
	public int getItemsCount() {
		return Math.max(0, maxValue - minValue + 1);
	}
}
