/* Replacement for the kankan wheel widget library (not served by any registry), written from this app's calls. */
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
