/*
 * Stand-in for the android-wheel library's OnWheelScrollListener (kankan.wheel.widget; the
 * library is not served by any reachable registry). Written from the app's callers.
 */
package kankan.wheel.widget;

/**
 * Told when a WheelView starts moving and when it has settled on an item again.
 */
public interface OnWheelScrollListener {

	/**
	 * Called when the wheel starts moving, by a drag or by an animated setCurrentItem.
	 */
	void onScrollingStarted(WheelView wheel);

	/**
	 * Called when the wheel has come to rest on its current item.
	 */
	void onScrollingFinished(WheelView wheel);
}
