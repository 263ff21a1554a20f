// A plain stand-in for the kankan wheel widget library (WheelView), not the real one: a small
// vertical picker that shows the current item with its neighbours; dragging moves the current
// item and reports the start and end of the drag to the scrolling listeners.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;

	private ArrayWheelAdapter<?> adapter;
	private int currentItem = 0;
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int touchSlop;
	private float lastY, dragged, offset;
	private boolean scrolling;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		setCurrentItem(currentItem);
		requestLayout();
	}

	/**
	 * An index out of range is clamped to the first or last item in this stub, unlike the library,
	 * which ignores it when the wheel is not cyclic; no changing listeners are notified.
	 */
	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		currentItem = Math.max(0, Math.min(index, count - 1));
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private float textSize() {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, adapter == null ? 24 : adapter.getTextSize(), getResources().getDisplayMetrics());
	}

	private int itemHeight() {
		return (int) (textSize() * 2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int minWidth = (int) (textSize() * 5);
		setMeasuredDimension(resolveSize(minWidth, widthMeasureSpec), resolveSize(itemHeight() * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null) return;
		int h = itemHeight();
		float center = getHeight() / 2f;
		paint.setColor(0xFFCCCCCC);
		canvas.drawLine(0, center - h / 2f, getWidth(), center - h / 2f, paint);
		canvas.drawLine(0, center + h / 2f, getWidth(), center + h / 2f, paint);
		paint.setTextSize(textSize());
		float baseline = -(paint.ascent() + paint.descent()) / 2;
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			CharSequence text = adapter.getItemText(currentItem + i);
			if (text == null) continue;
			paint.setColor(i == 0 ? 0xFF000000 : 0xFF888888);
			canvas.drawText(text.toString(), getWidth() / 2f, center + i * h + offset + baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || !isEnabled()) return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			dragged = 0;
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - lastY;
			lastY = event.getY();
			dragged += dy;
			if (!scrolling && Math.abs(dragged) > touchSlop) {
				scrolling = true;
				for (OnWheelScrollListener l : scrollingListeners) l.onScrollingStarted(this);
			}
			if (scrolling) {
				int h = itemHeight();
				offset += dy;
				while (offset > h / 2f && currentItem > 0) {
					currentItem--;
					offset -= h;
				}
				while (offset < -h / 2f && currentItem < adapter.getItemsCount() - 1) {
					currentItem++;
					offset += h;
				}
				offset = Math.max(-h / 2f, Math.min(h / 2f, offset));
				invalidate();
			}
			return true;
		// Release drops the partial offset at once and reports the end of scrolling right away,
		// whereas the library flings and animates to the nearest item before reporting it.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			offset = 0;
			invalidate();
			if (scrolling) {
				scrolling = false;
				for (OnWheelScrollListener l : scrollingListeners) l.onScrollingFinished(this);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
