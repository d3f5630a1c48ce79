/*
 * Stand-in for the android-wheel library's AbstractWheelTextAdapter (kankan.wheel.widget.adapters;
 * the library is not served by any reachable registry). Written from the app's callers: rows are
 * plain centred TextViews, or views inflated from an item layout set with setItemResource; the
 * text of each row comes from getItemText.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base for wheel adapters whose rows show text.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	/** Item resource value meaning "a plain TextView made in code". */
	private static final int TEXT_VIEW_ITEM_RESOURCE = -1;
	private static final int DEFAULT_TEXT_COLOR = 0xFF101010;
	/** Default text size, in sp. */
	private static final int DEFAULT_TEXT_SIZE = 24;
	/** Space above and below the text of a plain row, in dp. */
	private static final int ROW_PADDING_DP = 6;

	protected Context context;

	private final LayoutInflater inflater;
	private int textSize = DEFAULT_TEXT_SIZE;
	private int itemResourceId = TEXT_VIEW_ITEM_RESOURCE;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * The text shown for the item at index.
	 */
	protected abstract CharSequence getItemText(int index);

	/**
	 * Rows are inflated from this layout instead of being plain TextViews. A row that is itself a
	 * TextView still gets the item text; other rows are filled by the subclass.
	 */
	public void setItemResource(int itemResourceId) {
		this.itemResourceId = itemResourceId;
	}

	/**
	 * Text size of plain rows, in sp.
	 */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		View view = convertView;
		if (view == null) {
			if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
				view = new TextView(context);
			} else {
				view = inflater.inflate(itemResourceId, parent, false);
			}
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			CharSequence text = getItemText(index);
			textView.setText(text != null ? text : "");
			if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
				configureTextView(textView);
			}
		}
		return view;
	}

	/**
	 * Styles a plain row: one centred line in the adapter's text size.
	 */
	protected void configureTextView(TextView view) {
		view.setTextColor(DEFAULT_TEXT_COLOR);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		view.setMaxLines(1);
		view.setEllipsize(TextUtils.TruncateAt.END);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ROW_PADDING_DP,
				context.getResources().getDisplayMetrics());
		view.setPadding(0, padding, 0, padding);
	}
}
