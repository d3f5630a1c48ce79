/*
 * Stand-in for the android-wheel library's OnWheelChangedListener (kankan.wheel.widget; the
 * library is not served by any reachable registry). Written from the app's callers.
 */
package kankan.wheel.widget;

/**
 * Told each time the current item of a WheelView changes.
 */
public interface OnWheelChangedListener {

	/**
	 * Called after the current item changed from oldValue to newValue (item indexes).
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
