/* Replacement for the kankan wheel widget library (not served by any registry), written from this app's calls. */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows each item as a line of text. */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
	protected final Context context;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	protected abstract CharSequence getItemText(int index);

	/** Lets a subclass style the text view of an item. */
	protected void configureTextView(TextView view, int index) {
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(18);
		view.setPadding(0, 8, 0, 8);
		view.setText(getItemText(index));
		configureTextView(view, index);
		return view;
	}
}
