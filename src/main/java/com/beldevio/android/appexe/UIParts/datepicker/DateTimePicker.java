/*
 * Builds a row of wheel pickers for date, hour and minute, plus AM/PM in "12 Hour" display, and
 * keeps the combined choice in the page data under the control's "name" property. The constructor
 * reads the system date format to order the date fields, builds the date wheel's patterns, splits
 * defaultValue into date, time and AM/PM parts, and creates each wheel through WheelPickerFactory.
 * It seeds the PickerModel and the zero-padded text fields, and writes an initial page value only
 * when the page holds none. It then attaches listeners; each one updates the model, rebuilds
 * selectedValue from the text fields, writes it to the page and calls the OnChangedListener.
 */
package com.beldevio.android.appexe.UIParts.datepicker;

import android.content.ContentResolver;
import android.content.Context;
import android.widget.LinearLayout;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimePicker extends LinearLayout {
	private PickerModel model;
	/**
	 * Static, so all instances share one value and the latest write from any picker wins.
	 */
	private static String selectedValue;
	/**
	 * Text parts joined into selectedValue; hour and minute are kept two digits wide.
	 */
	private String dateText, hourText, minuteText, amPmText;
	private NSDictionary properties;
	private DataPageLayout page;

	public DateTimePicker(final Context context, PickerModel model, final OnChangedListener listener,
			final String display, final DataPageLayout parentPage, final NSDictionary properties, String defaultValue) {
		super(context);

		this.model = model;
		this.page = parentPage;
		this.properties = properties;
		model.setMode(2);
		int width = model.pickerWidth();
		int textSize;
		// Font size depends on picker width: 180 gives 12, 300 gives 15 and 600 gives 13.
		if (width <= 200) {
			textSize = 12;
		} else if (width <= 550) {
			textSize = 15;
		} else {
			textSize = 13;
		}

		ContentResolver cv = context.getContentResolver();
		String strDateFormat = android.provider.Settings.System.getString(cv, android.provider.Settings.System.DATE_FORMAT);
		// When the system setting is null or empty, the default SimpleDateFormat's localized
		// pattern is used instead. The result is lowercased before DateOrderParser reads the field
		// order.
		if (strDateFormat == null || strDateFormat.length() <= 0) {
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
			strDateFormat = sdf.toLocalizedPattern();
		}
		if (strDateFormat != null && strDateFormat.length() > 0) {
			strDateFormat = strDateFormat.toLowerCase(Locale.getDefault());
		}
		String[] orderFormate = DateOrderParser.parseFieldOrder(strDateFormat);

		StringBuilder sb_orderFormate = new StringBuilder();

		// Builds the model's date pattern from the field order. For example, order d, m, y gives
		// "d/M/yyyy/", and the line after the loop removes the trailing slash.
		for (int i = 0; i < orderFormate.length; i++) {
			if (orderFormate[i] == "d") {
				sb_orderFormate.append("d/");
			} else if (orderFormate[i] == "m") {
				sb_orderFormate.append("M/");
			} else if (orderFormate[i] == "y") {
				sb_orderFormate.append("yyyy/");
			}
		}

		sb_orderFormate.deleteCharAt(sb_orderFormate.length() - 1);
		model.setDatePattern(sb_orderFormate.toString());

		// The wheel text pattern leaves out the year and marks the ends of the day and month with
		// # and $. For example, order d, m, y gives "d#MMM$".
		StringBuilder sb_textFormate = new StringBuilder();
		for (int i = 0; i < orderFormate.length; i++) {
			if (orderFormate[i] == "d") {
				sb_textFormate.append("d#");
			} else if (orderFormate[i] == "m") {
				sb_textFormate.append("MMM$");
			} else if (orderFormate[i] == "y") {
				continue;
			}
		}
		String toady;

		// For CJK locales the markers become "日" and a space, giving "d日MMM "; otherwise both
		// become spaces, giving "d MMM ". The today label is chosen the same way.
		if (PageUtils.isCjkLocale()) {
			sb_textFormate.replace(sb_textFormate.indexOf("#"), sb_textFormate.indexOf("#") + 1, "日");
			sb_textFormate.replace(sb_textFormate.indexOf("$"), sb_textFormate.indexOf("$") + 1, " ");
			toady = "今日";
		} else {
			sb_textFormate.replace(sb_textFormate.indexOf("#"), sb_textFormate.indexOf("#") + 1, " ");
			sb_textFormate.replace(sb_textFormate.indexOf("$"), sb_textFormate.indexOf("$") + 1, " ");
			toady = "Today";
		}

		// setting text pattern based on width

		String textPattern;
		// Full weekday names need at least 430 of the 57% date share. Width 800 gives 456 and the
		// long pattern; width 700 gives 399 and "EEE".
		int calenderWidth = (int) (model.pickerWidth() * 0.57f);
		if (calenderWidth >= 430) {
			textPattern = "EEEEEEEEE";
		} else {
			textPattern = "EEE";
		}

		int datePickerWidth = (int) (model.pickerWidth() * 0.57f);

		model.setFieldOrder(orderFormate);

		WheelPickerFactory factory = new WheelPickerFactory(getContext(), textSize);
		String[] parts;
		// defaultValue is split on spaces into date, time and optional AM/PM. With one part, the
		// time becomes "__NOW__". If "__NOW__" appears anywhere, the time part is forced to it. A
		// null defaultValue throws, and all three parts become "__NOW__".
		try {
			parts = defaultValue.split(" ");
			if (parts.length < 2) {
				parts = new String[] { parts[0], "__NOW__" };
			}
			if (defaultValue.contains("__NOW__")) {
				parts[1] = "__NOW__";
			}
		} catch (Exception ex) {
			parts = new String[] { "__NOW__", "__NOW__", "__NOW__" };
		}
		// default date
		WheelView datePicker = factory.createDatePicker(sb_textFormate.toString(), textPattern, toady, parts[0]);

		LayoutParams layoutParams = new LayoutParams(datePickerWidth, model.pickerHeight());

		Calendar cal = (Calendar) Calendar.getInstance().clone();
		cal.roll(Calendar.DAY_OF_YEAR, true);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		datePicker.setLayoutParams(layoutParams);
		// The date text fields start from the current date in yyyy-MM-dd form, the same form the
		// date listener writes.
		model.setDateText(format.format(new Date()));
		dateText = String.valueOf(format.format(new Date()));
		addView(datePicker);

		// Hour
		layoutParams = new LayoutParams((int) (model.pickerWidth() * 0.18f), model.pickerHeight());

		WheelView hourPicker = factory.createHourPicker(display, parts[1]);

		hourPicker.setLayoutParams(layoutParams);
		// Hour and minute text start from each wheel's current index; the padding below turns 7
		// into "07".
		model.setHour(hourPicker.getCurrentItem());
		hourText = String.valueOf(hourPicker.getCurrentItem());
		addView(hourPicker);

		// Minute
		layoutParams = new LayoutParams((int) (model.pickerWidth() * 0.18f), model.pickerHeight());
		WheelView minutePicker = factory.createMinutePicker(parts[1]);

		minutePicker.setLayoutParams(layoutParams);
		model.setMinute(minutePicker.getCurrentItem());
		minuteText = String.valueOf(minutePicker.getCurrentItem());
		addView(minutePicker);
		if (hourText.length() == 1) {
			hourText = "0" + hourText;
		}
		if (minuteText.length() == 1) {
			minuteText = "0" + minuteText;
		}
		// AM or PM
		WheelView ampmPicker = null;
		// The AM/PM default comes from the hour of the time part: "14:05" gives PM and "09:05"
		// gives AM. An explicit third part overrides it, and an unparsable time such as "__NOW__"
		// leaves it empty.
		if (display.equalsIgnoreCase("12 Hour")) {
			String ampm = "";
			try {
				String[] temp = parts[1].split(":");
				if (Integer.parseInt(temp[0]) >= 12) {
					ampm = "PM";
				} else {
					ampm = Integer.parseInt(temp[0]) < 12 ? "AM" : "";
				}
				try {
					ampm = parts[2];
				} catch (Exception ex) {
					// no explicit AM/PM part: keep the value derived from the hour
				}
			} catch (Exception ex) {
				ampm = "";
			}
			try {
				ampmPicker = factory.createAmPmPicker(ampm);
				layoutParams = new LayoutParams((int) (model.pickerWidth() * 0.18f), model.pickerHeight());
				ampmPicker.setLayoutParams(layoutParams);
				model.refresh(ampmPicker.getCurrentItem());
				amPmText = String.valueOf(ampmPicker.getCurrentItem());
				// Item 0 is AM and any other item is PM, matching the AM/PM listener below.
				if (ampmPicker.getCurrentItem() == 0) {
					amPmText = "AM";
				} else {
					amPmText = "PM";
				}
				addView(ampmPicker);
			} catch (Exception ex) {

			}

			// For example, hour "09", minute "05" and AM join to dateText + " 09:05 AM"; 24-hour
			// mode drops the last part.
			selectedValue = dateText + " " + hourText + ":" + minuteText + " " + amPmText;
		} else {
			selectedValue = dateText + " " + hourText + ":" + minuteText;
		}

		// An existing non-empty page value is kept. Only a missing or empty value is replaced with
		// the freshly built selection, so seeding does not overwrite stored data.
		String get_selectedDate = PageUtils.getStringValue(page.getPageData(),
				PageUtils.getStringValue(properties, "name"));

		if (get_selectedDate == null) {
			PageUtils.putPageValue(page, PageUtils.getStringValue(properties, "name"), new NSString(
					String.valueOf(selectedValue)));
		} else if (get_selectedDate != null && get_selectedDate.equalsIgnoreCase("")) {
			PageUtils.putPageValue(page, PageUtils.getStringValue(properties, "name"), new NSString(
					String.valueOf(selectedValue)));

		}

		OnWheelChangedListener dateListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView picker, int oldVal, int newVal) {
				Calendar cal = (Calendar) Calendar.getInstance().clone();
				// Index 183 is today, so 185 means two days ahead. roll on DAY_OF_YEAR wraps
				// within the current year and never changes the year, so add is used.
				cal.add(Calendar.DAY_OF_YEAR, newVal - 183);
				// Formats the shifted day as yyyy-MM-dd, rebuilds the value with the current time
				// parts, stores it and notifies the listener.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				model.setDateText(format.format(cal.getTime()));
				dateText = format.format(cal.getTime());
				if (display.equalsIgnoreCase("12 Hour")) {
					selectedValue = dateText + " " + hourText + ":" + minuteText + " " + amPmText;
				} else {
					selectedValue = dateText + " " + hourText + ":" + minuteText;
				}

				PageUtils.putPageValue(page, PageUtils.getStringValue(properties, "name"),
						new NSString(String.valueOf(selectedValue)));
				listener.onChanged();
			}
		};

		OnWheelChangedListener hourListner = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView picker, int oldVal, int newVal) {
				// The wheel index is used directly as the hour, padded so 7 becomes "07".
				model.setHour(newVal);
				hourText = newVal < 10 ? "0" + String.valueOf(newVal) : String.valueOf(newVal);
				if (display.equalsIgnoreCase("12 Hour")) {
					selectedValue = dateText + " " + hourText + ":" + minuteText + " " + amPmText;
				} else {
					selectedValue = dateText + " " + hourText + ":" + minuteText;
				}
				PageUtils.putPageValue(page, PageUtils.getStringValue(properties, "name"),
						new NSString(String.valueOf(selectedValue)));
				listener.onChanged();
			}
		};

		OnWheelChangedListener minuteListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView picker, int oldVal, int newVal) {
				model.setMinute(newVal);
				// Uses the same padding as hours, so 5 becomes "05".
				minuteText = newVal < 10 ? "0" + String.valueOf(newVal) : String.valueOf(newVal);
				if (display.equalsIgnoreCase("12 Hour")) {
					selectedValue = dateText + " " + hourText + ":" + minuteText + " " + amPmText;
				} else {
					selectedValue = dateText + " " + hourText + ":" + minuteText;
				}
				PageUtils.putPageValue(page, PageUtils.getStringValue(properties, "name"),
						new NSString(String.valueOf(selectedValue)));
				listener.onChanged();
			}
		};

		OnWheelChangedListener ampmListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView picker, int oldVal, int newVal) {
				model.refresh(newVal);
				// Always appends amPmText, since this listener is only attached in "12 Hour" mode.
				amPmText = newVal == 0 ? "AM" : "PM";
				selectedValue = dateText + " " + hourText + ":" + minuteText + " " + amPmText;
				PageUtils.putPageValue(page, PageUtils.getStringValue(properties, "name"),
						new NSString(String.valueOf(selectedValue)));
				listener.onChanged();
			}
		};
		// Listeners are added only after seeding and the initial page write, so setting up the
		// wheels does not run them.
		try {
			datePicker.addChangingListener(dateListener);
			hourPicker.addChangingListener(hourListner);
			minutePicker.addChangingListener(minuteListener);
			if (display.equalsIgnoreCase("12 Hour")) {
				ampmPicker.addChangingListener(ampmListener);
			}
		} catch (Exception ex) {
			
		}

	}
}
