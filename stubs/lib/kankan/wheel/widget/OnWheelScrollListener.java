// A plain stand-in for the kankan wheel widget library (OnWheelScrollListener), not the real one.
package kankan.wheel.widget;

public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
