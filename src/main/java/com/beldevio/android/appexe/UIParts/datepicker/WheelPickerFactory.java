/*
 * Builds scrollable wheel pickers for a date, year, month, day, hour, minute, AM/PM choice or list
 * of labels, each set to a starting value. Date strings are split on "/" if present, otherwise on
 * "-", and read as year, month and day. Time strings are split on ":". A null, empty or "__NOW__"
 * value selects the current date or time instead. The constructor fixes one text size that every
 * adapter made here uses. The year, month and day pickers also keep their adapters in public
 * fields that the getters at the end return.
 */
package com.beldevio.android.appexe.UIParts.datepicker;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.tsl.tfpdev.R;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One instance keeps only the most recent year, month and day adapters, so creating a second
 * picker of the same kind replaces the stored one.
 */
public class WheelPickerFactory {

	private Context context = null;
	/**
	 * Filled by createMonthPicker, createYearPicker and createDayPicker; each stays null until its
	 * method has run.
	 */
	public TextAdapter monthWheel;
	public NumericWheelAdapter yearWheel;
	public NumericWheelAdapter dayWheel;
	/**
	 * The constructor always overwrites this default with its argument, reduced by five on small
	 * screens.
	 */
	private int textSize = 13;

	public WheelPickerFactory(Context context, int textSize) {

		this.textSize = textSize;

		// These are pixel sizes; dividing them by densityDpi below turns them into inches.
		int width = ScreenMetrics.getInstance().getCurrentWidth();
		int height = ScreenMetrics.getInstance().getCurrentHeight();

		// Density is read from the context held by AppMgr, not from the context argument.
		DisplayMetrics displaymetrics = AppMgr.getInstance().getContext().getResources().getDisplayMetrics();
		double dpi = displaymetrics.densityDpi;

		double xinch = width / dpi;
		double yinch = height / dpi;

		// Diagonal length in inches, for example 1080 x 1920 pixels at 480 dpi gives 2.25 and 4
		// inches, a diagonal of about 4.59, so the text shrinks.
		double inches = Math.sqrt(Math.pow(xinch, 2) + Math.pow(yinch, 2));

		// Smaller text on screens under six inches diagonally
		if ((new Double(inches)).intValue() < 6) {
			// intValue truncates, so 5.9 inches counts as 5 and shrinks the text, while anything
			// from 6.0 up keeps the requested size.
			this.textSize = this.textSize - 5;
		}

		this.context = context;
	}

	/**
	 * Returns a cyclic wheel of 367 day rows centred on today, with the selected row taken from
	 * dateValue when one is given.
	 */
	public WheelView createDatePicker(String monthdayFormat, String weekdayFormat, String todayText, String dateValue) {

		WheelView wheel = new WheelView(context);

		Calendar cal = Calendar.getInstance();
		DateAdapter datePickerAdapter = new DateAdapter(context, cal, monthdayFormat, textSize, weekdayFormat, todayText, dateValue);
		wheel.setViewAdapter(datePickerAdapter);

		// dateValue must hold year, month and day as its first three fields, for example
		// "2024-03-05" or "2024/03/05"; fewer fields or non-numbers throw.
		if (dateValue != null && !dateValue.equalsIgnoreCase("") && !dateValue.equalsIgnoreCase("__NOW__")) {

			Calendar selectedCal = new GregorianCalendar(TimeZone.getDefault());
			String delimiter = (!dateValue.contains("/")) ? "-" : "/";
			String[] days = dateValue.split(delimiter);
			// Calendar months are zero-based, hence the minus one.
			selectedCal.set(new Integer(days[0]), new Integer(days[1]) - 1, new Integer(days[2]));

			int maxdayofYear = selectedCal.getActualMaximum(Calendar.DAY_OF_YEAR);
			int currentDayOfYear = selectedCal.get(Calendar.DAY_OF_YEAR);
			int todayDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
			// Both branches give 183 plus the selected day-of-year minus today's day-of-year. For
			// example, with today at day 100 and the selection at day 110 in a 365-day year, num
			// is 182, x is -82 and the value is 110 + 82 + 1 = 193, ten rows past today.
			if (maxdayofYear == 365) {
				int num = (maxdayofYear / 2);

				int x = todayDayOfYear - num;

				int value = currentDayOfYear - x;
				value = value + 1;
				wheel.setCurrentItem(value);

			} else {
				int x = currentDayOfYear - (todayDayOfYear - (maxdayofYear / 2));
				wheel.setCurrentItem(x);
			}

		} else {
			// Row 183 is today's row in DateAdapter.
			wheel.setCurrentItem(183);
		}

		// Cyclic lets scrolling past either end wrap around to the other end.
		wheel.setCyclic(true);
		return wheel;
	}

	/**
	 * Rows run from year 1 to the calendar's maximum year, so a row index is always the year minus
	 * one.
	 */
	public WheelView createYearPicker(String yearName, Calendar calendar) {

		WheelView wheel = new WheelView(context);

		NumericWheelAdapter yearPickerAdapter = new NumericWheelAdapter(context, 1, calendar.getMaximum(Calendar.YEAR));

		yearPickerAdapter.setTextSize(textSize);
		wheel.setViewAdapter(yearPickerAdapter);
		yearWheel = yearPickerAdapter;

		if (yearName != null && !yearName.equalsIgnoreCase("") && !yearName.equalsIgnoreCase("__NOW__")) {

			String delimiter = (!yearName.contains("/")) ? "-" : "/";
			String currentYear = yearName.split(delimiter)[0];
			// "2024-03-05" selects row 2023, which shows 2024.
			wheel.setCurrentItem(new Integer(currentYear) - 1);

		} else {

			wheel.setCurrentItem(calendar.get(Calendar.YEAR) - 1);

		}

		return wheel;
	}

	/**
	 * Month names come from the default locale, and the row index is the zero-based month.
	 */
	public WheelView createMonthPicker(String monthName, Calendar calendar) {

		WheelView wheel = new WheelView(context);

		DateFormatSymbols dfs = new DateFormatSymbols();
		// getMonths can end with an empty entry for calendars with twelve months; the loop below
		// drops empty names.
		ArrayList<String> months = new ArrayList<String>(Arrays.asList(dfs.getMonths()));

		for (int i = 0; i < months.size(); i++) {
			if (months.get(i).length() <= 0) {
				months.remove(i);
			}
		}

		// The current month passed here is only accepted by TextAdapter's constructor and does not
		// set the selection.
		TextAdapter textAdapter = new TextAdapter(context, months.toArray(new String[months.size() - 1]), calendar.get(Calendar.MONTH));
		textAdapter.setTextSize(textSize);
		wheel.setViewAdapter(textAdapter);
		monthWheel = textAdapter;

		if (monthName != null && !monthName.equalsIgnoreCase("") && !monthName.equalsIgnoreCase("__NOW__")) {

			String delimiter = (!monthName.contains("/")) ? "-" : "/";
			// The month is the second field, so "2024-03-05" selects row 2, March.
			String currentMonth = monthName.split(delimiter)[1];
			wheel.setCurrentItem(new Integer(currentMonth) - 1);

		} else {

			wheel.setCurrentItem(calendar.get(Calendar.MONTH));

		}

		wheel.setCyclic(true);
		return wheel;
	}

	/**
	 * Rows are always 1 to 31 whatever the month, and the index is the day minus one.
	 */
	public WheelView createDayPicker(String dayName, Calendar calendar) {
		WheelView wheel = new WheelView(context);

		NumericWheelAdapter dayPickerAdapter = new NumericWheelAdapter(context, calendar.getMinimum(Calendar.DATE), 31);

		dayPickerAdapter.setTextSize(textSize);
		wheel.setViewAdapter(dayPickerAdapter);
		dayWheel = dayPickerAdapter;

		if (dayName != null && !dayName.equalsIgnoreCase("") && !dayName.equalsIgnoreCase("__NOW__")) {

			// A string with "/" is split on "/", else on "-", and any time after the day is cut at
			// the first space.
			String delimiter = (!dayName.contains("/")) ? "-" : "/";
			String currentDay = dayName.split(delimiter)[2];
			currentDay = currentDay.split(" ")[0];
			wheel.setCurrentItem(new Integer(currentDay) - 1);

		} else {
			int curentDayOfMonth = calendar.get(Calendar.DATE);
			wheel.setCurrentItem(curentDayOfMonth - 1);
		}

		wheel.setCyclic(true);

		return wheel;
	}

	/**
	 * Any format other than "12 Hour" (matched ignoring case) gives a 24-hour wheel. hourString is
	 * expected as "HH:mm", with the hour read in 24-hour form.
	 */
	public WheelView createHourPicker(String format, String hourString) {

		WheelView wheel = new WheelView(context);

		Calendar calendar = Calendar.getInstance(Locale.getDefault());

		if (format.equalsIgnoreCase("12 Hour")) {
			String hour12[] = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };
			ArrayWheelAdapter<String> textAdapter = new ArrayWheelAdapter<String>(context, hour12);
			textAdapter.setTextSize(textSize);
			// Maps 0 to 12 and 13 to 23 down by twelve, so h always lands in 1 to 12 and row h -
			// 1.
			int h = calendar.get(Calendar.HOUR_OF_DAY);
			if (h > 12) {
				h = h - 12;
			} else if (h == 0) {
				h = 12;
			}

			wheel.setViewAdapter(textAdapter);

			if (hourString != null && !hourString.equalsIgnoreCase("") && !hourString.equalsIgnoreCase("__NOW__")) {
				// "15:30" gives 3 and selects row 2 ("03"); "00:10" gives 12 and selects row 11.
				String bar[] = hourString.split(":");
				if (Integer.parseInt(bar[0]) > 12) {
					h = Integer.parseInt(bar[0]) - 12;
				} else if (Integer.parseInt(bar[0]) == 0) {
					h = 12;
				} else {
					h = Integer.parseInt(bar[0]);
				}
			}

			wheel.setCurrentItem(h - 1);

		} else {
			// Rows run from 0 to 23, so the row index equals the hour.
			NumericWheelAdapter hourPickerAdapter = new NumericWheelAdapter(context, calendar.getMinimum(Calendar.HOUR_OF_DAY), calendar.getMaximum(Calendar.HOUR_OF_DAY));

			hourPickerAdapter.setTextSize(textSize);
			wheel.setViewAdapter(hourPickerAdapter);

			int currentHour;
			if (hourString != null && !hourString.equalsIgnoreCase("") && !hourString.equalsIgnoreCase("__NOW__")) {
				String hoursArr[] = hourString.split(":");
				currentHour = new Integer(hoursArr[0]);
			} else {
				currentHour = calendar.get(Calendar.HOUR_OF_DAY);
			}
			wheel.setCurrentItem(currentHour);
		}
		wheel.setCyclic(true);

		return wheel;

	}

	/**
	 * Rows 0 to 59 mean the index equals the minute. A given minuteString must contain ":", since
	 * the minutes are its second field.
	 */
	public WheelView createMinutePicker(String minuteString) {
		WheelView wheel = new WheelView(context);

		Calendar calendar = Calendar.getInstance();

		NumericWheelAdapter minutesPickerAdapter = new NumericWheelAdapter(context, calendar.getMinimum(Calendar.MINUTE), calendar.getMaximum(Calendar.MINUTE));
		minutesPickerAdapter.setTextSize(textSize);
		wheel.setViewAdapter(minutesPickerAdapter);

		int minutesValue;
		if (minuteString != null && !minuteString.equalsIgnoreCase("") && !minuteString.equalsIgnoreCase("__NOW__")) {
			String minutes[] = minuteString.split(":");
			minutesValue = new Integer(minutes[1]);
		} else {
			minutesValue = calendar.get(Calendar.MINUTE);
		}
		wheel.setCurrentItem(minutesValue);

		wheel.setCyclic(true);

		return wheel;

	}

	/**
	 * Row 0 is AM and row 1 is PM. A value other than AM, PM, empty or "__NOW__" falls back to the
	 * current half of the day.
	 */
	public WheelView createAmPmPicker(String selectedAmPm) {
		WheelView view = new WheelView(context);

		int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int currentAM = 0;
		if (h < 12) {
			currentAM = 0;
		} else {
			currentAM = 1;
		}
		String amPMArr[] = { "AM", "PM" };
		ArrayWheelAdapter<String> amPmPickerAdapter = new ArrayWheelAdapter<String>(context, amPMArr);
		amPmPickerAdapter.setTextSize(textSize);
		view.setViewAdapter(amPmPickerAdapter);

		int selectedAmPmValue = currentAM;
		if (selectedAmPm != null && !selectedAmPm.equalsIgnoreCase("") && !selectedAmPm.equalsIgnoreCase("__NOW__")) {
			if (selectedAmPm.equalsIgnoreCase("PM")) {
				selectedAmPmValue = 1;
			} else if (selectedAmPm.equalsIgnoreCase("AM")) {
				selectedAmPmValue = 0;
			} else {
				selectedAmPmValue = currentAM;
			}
		}

		// Unlike the other time wheels, this one is not set cyclic.
		view.setCurrentItem(selectedAmPmValue);

		return view;

	}

	/**
	 * Builds a non-cyclic wheel whose rows come from LabelAdapter.
	 */
	public WheelView createLabelPicker(String type, int height, NSObject[] items) {
		WheelView wheel = new WheelView(context);

		wheel.setViewAdapter(new LabelAdapter(context, type, height, items, textSize));
		wheel.setCyclic(false);

		return wheel;
	}

	/**
	 * Supplies one row per day around the calendar given at construction; each row's layout holds
	 * a weekday and a month-day text view.
	 */
	private class DateAdapter extends AbstractWheelTextAdapter {

		private Calendar baseCalendar;
		private String weekdayFormat;
		private String monthFormat;
		private int textSize;
		private String todayLabel;

		protected DateAdapter(Context context, Calendar calendar, String monthFormat, int textSize, String weekdayFormat, String todayText, String dateValue) {
			super(context);
			baseCalendar = calendar;
			this.monthFormat = monthFormat;
			this.weekdayFormat = weekdayFormat;
			this.textSize = textSize;
			this.todayLabel = todayText;
			setItemResource(R.layout.datetimepicker_optimized);

		}

		@Override
		protected CharSequence getItemText(int index) {
			// Rows are built in getItem, so no plain text is supplied.
			return "";
		}

		@Override
		public int getItemsCount() {
			// Indices 0 to 366 cover 183 days before today, today at 183, and 183 days after.
			return 367;
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Item 183 is today; others are offset from it in days
			int value = index - 183;

			// Works on a clone so the shared base calendar stays at today; roll on DAY_OF_YEAR
			// would wrap within the base year, so add is used to cross into the next or last year.
			Calendar currentCalendar = (Calendar) baseCalendar.clone();
			currentCalendar.add(Calendar.DAY_OF_YEAR, value);

			SimpleDateFormat sdf;
			// Inflates the datetimepicker_optimized item layout or reuses cachedView.
			View view = super.getItem(index, cachedView, parent);

			TextView weekday = (TextView) view.findViewById(R.id.weekday);
			weekday.setTextSize(textSize);
			if (value == 0) {
				weekday.setText("");
			} else {
				sdf = new SimpleDateFormat(weekdayFormat, Locale.getDefault());
				weekday.setText(sdf.format(currentCalendar.getTime()));
			}

			TextView monthday = (TextView) view.findViewById(R.id.monthday);
			monthday.setTextSize(textSize);
			if (value == 0) {
				monthday.setText(todayLabel);
				// Text color is set in both branches because a reused view may still carry the
				// color from its previous row.
				monthday.setTextColor(0xFF0000F0);
			} else {
				sdf = new SimpleDateFormat(monthFormat, Locale.getDefault());
				monthday.setText(sdf.format(currentCalendar.getTime()));
				monthday.setTextColor(0xFF111111);
			}

			return view;
		}
	}

	/**
	 * Passes the month names straight to ArrayWheelAdapter; the overrides only call the base
	 * class.
	 */
	public class TextAdapter extends ArrayWheelAdapter<String> {

		public TextAdapter(Context context, String[] items, int dateValue) {

			super(context, items);

		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);

		}
	}

	/**
	 * For type "label", each item must be an NSDictionary, otherwise the cast below throws. The
	 * constructor works out every row's text, field name and color once, and getItem reads them
	 * back by index.
	 */
	public class LabelAdapter extends ArrayWheelAdapter<NSObject> {

		private String type;
		private NSObject[] items;
		private DataPageLayout pageHelper;
		/**
		 * These three lists run in parallel: entry i of each belongs to items[i].
		 */
		public ArrayList<String> labels = new ArrayList<String>();
		public ArrayList<String> fieldNames = new ArrayList<String>();
		public ArrayList<Integer> colors = new ArrayList<Integer>();
		private int textSize;

		public LabelAdapter(Context context, String type, int height, NSObject[] items, int textSize) {

			super(context, items);
			this.type = type;
			this.textSize = textSize;
			this.items = items;
			pageHelper = new DataPageLayout(context);

			if (this.type.equalsIgnoreCase("label")) {
				for (int i = 0; i < this.items.length; i++) {
					NSDictionary labelDef = (NSDictionary) this.items[i];
					String labelText = PageUtils.getStringValue(labelDef, "text");

					// A dynamic template is resolved against the label's own dictionary. Otherwise
					// placeholders are resolved against the page data, and the result is then
					// localized.
					if ((labelText != null) && TemplateResolver.isDynamic(labelText)) {
						labelText = TemplateResolver.resolve(labelText, labelDef);
					} else if ((labelText != null) && PageUtils.containsPlaceholder(labelText)) {
						labelText = PageUtils.resolveExpression(pageHelper.getPageData(), labelText, null);
					}


					labelText = AppMgr.getInstance().localize(labelText);


					// A missing text or field name is stored as the string "null" so the lists
					// keep one entry per item.
					if (labelText == null) {
						labelText = "null";
					}
					labels.add(labelText);
					String fieldname = PageUtils.getStringValue(labelDef, "fieldname");
					if (fieldname == null) {
						fieldname = "null";
					}
					fieldNames.add(fieldname);

					NSDictionary fontDef = (NSDictionary) labelDef.objectForKey("font");
					NSDictionary textcolor = (fontDef != null) ? (NSDictionary) fontDef.objectForKey("textColor") : null;
					// Color comes from the nested font.textColor dictionary, or the fallback given
					// here when either level is absent.
					int textcolorcode = PageUtils.parseColor(textcolor, 0xFFFF00FF);
					colors.add(textcolorcode);
				}
			}

		}

		@Override
		public int getItemsCount() {
			return items.length;
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {

			// The view from super.getItem is discarded, and a new single-line, end-ellipsized,
			// centered TextView is built on every call.
			super.getItem(index, cachedView, parent);
			if (type.equalsIgnoreCase("label")) {
				TextView textView = new TextView(context);

				for (int i = 0; i < items.length; i++) {
					if (index == i) {
						textView.setTextSize(textSize);
						textView.setTextColor(colors.get(i));
						textView.setMaxLines(1);
						textView.setText(labels.get(i));
						textView.setEllipsize(TextUtils.TruncateAt.END);
						textView.setGravity(Gravity.CENTER);

					}

				}
				return textView;
			}

			else {
				// Any type other than "label" returns no view for every row.
				return null;
			}
		}
	}

	/**
	 * These getters return null until the matching create method has been called on this instance.
	 */
	public NumericWheelAdapter getYearAdapter() {
		return yearWheel;
	}

	public NumericWheelAdapter getDayAdapter() {
		return dayWheel;
	}

	public TextAdapter getMonthAdapter() {
		return monthWheel;
	}

}
