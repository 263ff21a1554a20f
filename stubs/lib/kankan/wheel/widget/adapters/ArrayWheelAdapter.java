// A plain stand-in for the kankan wheel widget library (ArrayWheelAdapter), not the real one: it
// holds the items and their text size (sp) for WheelView.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> {

	private final T[] items;
	private int textSize = 24;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public CharSequence getItemText(int index) {
		if (index < 0 || index >= items.length) return null;
		T item = items[index];
		if (item instanceof CharSequence) return (CharSequence) item;
		return item.toString();
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public int getTextSize() {
		return textSize;
	}
}
