/*
 * Builds an hour and minute wheel picker, plus an AM/PM wheel when timeFormat equals 12 Hour in
 * any letter case, and writes the chosen time as text to a page field. The constructor turns each
 * wheel's starting index into zero-padded text, stores hour and minute in the model, and writes
 * the first value. Changing listeners then rebuild the text from the shared hour, minute and amPm
 * fields on each wheel change and notify the OnChangedListener.
 */
package com.beldevio.android.appexe.UIParts.datepicker;

import android.content.Context;
import android.widget.LinearLayout;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;

public class TimePickerView extends LinearLayout {

	/**
	 * Static, so every TimePickerView instance shares the last text built.
	 */
	private static String displayText;
	private String hour;
	private String minute;
	private String amPm;
	private PickerModel model;
	private NSDictionary formField;
	private DataPageLayout page;

	public TimePickerView(Context context, final PickerModel model,
			final OnChangedListener listener, final String timeFormat,

			DataPageLayout page, NSDictionary formField, String tag) {
		super(context);

		this.formField = formField;
		this.page = page;
		this.model = model;
		this.model.setMode(PickerModel.MODE_TIME);

		int textSize = 13;

		if (model.pickerWidth() <= 200) {
			textSize = 12;
		} else if (model.pickerWidth() <= 550) {
			textSize = 15;
		}
		
		WheelPickerFactory factory = new WheelPickerFactory(context, textSize);
		kankan.wheel.widget.WheelView hourWheel = factory.createHourPicker(timeFormat, tag);
		hourWheel.setLayoutParams(new LayoutParams((int) (this.model.pickerWidth() * 0.18f),this.model.pickerHeight()));
		// In 12-hour mode wheel index 0 is hour 1, so 1 is added; in 24-hour mode the index is the
		// hour.
		this.model.setHour(timeFormat.equalsIgnoreCase("12 Hour") ? hourWheel.getCurrentItem() + 1 : hourWheel.getCurrentItem());
		hour = String.valueOf(timeFormat.equalsIgnoreCase("12 Hour") ? hourWheel.getCurrentItem() + 1: hourWheel.getCurrentItem());
		
		addView(hourWheel);

		kankan.wheel.widget.WheelView minuteWheel = factory.createMinutePicker(tag);
		minuteWheel.setLayoutParams(new LayoutParams((int) (this.model.pickerWidth() * 0.18f),this.model.pickerHeight()));
		this.model.setMinute(minuteWheel.getCurrentItem());
		minute = String.valueOf(minuteWheel.getCurrentItem());
		addView(minuteWheel);

		// Padding runs after the model has received the plain numbers, so hour 9 and minute 5 give
		// 09:05.
		if (hour.length() == 1) {
			hour = "0" + hour;
		}
		if (minute.length() == 1) {
			minute = "0" + minute;
		}

		kankan.wheel.widget.WheelView timeWheel = null;
		if (timeFormat.equalsIgnoreCase("12 Hour")) {
			timeWheel = factory.createAmPmPicker(tag);
			timeWheel.setLayoutParams(new LayoutParams((int) (this.model.pickerWidth() * 0.18f),this.model.pickerHeight()));
			this.model.setMinute(minuteWheel.getCurrentItem());
			amPm = String.valueOf(timeWheel.getCurrentItem());
			// Index 0 is AM and any other index is PM; in 24-hour mode amPm stays unset and is
			// left out of the text.
			amPm = amPm.equalsIgnoreCase("0") ? "AM" : "PM";
			addView(timeWheel);

			displayText = hour + ":" + minute + " " + amPm;
		} else {
			displayText = hour + ":" + minute;
		}

		PageUtils.putPageValue(page, PageUtils.getStringValue(formField, "name"), new NSString(String.valueOf(displayText)));

		 // Debug widths: a picker width of 360 gives 64 for each 0.18 wheel and 205 for 0.57.
		 Logger.debug("devlog","dmy width : "+ (int) (this.model.pickerWidth()* 0.57f));
		 Logger.debug("devlog","hour width : "+(int) (this.model.pickerWidth() * 0.18f));
		 Logger.debug("devlog","minutes width : "+ (int) (this.model.pickerWidth() * 0.18f));
		 Logger.debug("devlog","picker width : "+ this.model.pickerWidth());

		kankan.wheel.widget.OnWheelChangedListener hourChangedListener = new kankan.wheel.widget.OnWheelChangedListener() {


			@Override
			public void onChanged(final kankan.wheel.widget.WheelView wheel, final int oldValue,
					final int newValue) {
				
				int new_value = newValue;
				if (timeFormat.equalsIgnoreCase("12 Hour")) {
					
					// Shifts 12-hour indexes the same way as at construction, so index 11 becomes
					// 12; the model gets this value without AM or PM.
					new_value = newValue + 1;
				}

				model.setHour(new_value);
				hour = new_value < 10 ? "0" + String.valueOf(new_value) : String.valueOf(new_value);
				
				displayText = (timeFormat.equalsIgnoreCase("12 Hour")) ? hour
						+ ":" + minute + " " + amPm : hour + ":"
						+ minute;
				PageUtils.putPageValue(page, PageUtils.getStringValue(formField, "name"), new NSString(String.valueOf(displayText)));
				listener.onChanged();
			}
		};


		kankan.wheel.widget.OnWheelChangedListener minuteChangedListener = new kankan.wheel.widget.OnWheelChangedListener() {

			@Override
			public void onChanged(final kankan.wheel.widget.WheelView wheel, final int oldValue,
					final int newValue) {
				model.setMinute(newValue);
				// The minute index is the minute itself, padded, so 5 gives 05.
				minute = newValue < 10 ? "0" + String.valueOf(newValue) : String.valueOf(newValue);

				displayText = (timeFormat.equalsIgnoreCase("12 Hour")) ? hour
						+ ":" + minute + " " + amPm : hour + ":"
						+ minute;
				PageUtils.putPageValue(page, PageUtils.getStringValue(formField, "name"), new NSString(String.valueOf(displayText)));

				listener.onChanged();
			}
		};

		kankan.wheel.widget.OnWheelChangedListener amPmChangedListener = new kankan.wheel.widget.OnWheelChangedListener() {

			@Override
			public void onChanged(final kankan.wheel.widget.WheelView wheel, final int oldValue,
					final int newValue) {

				// The model holds no AM/PM value, so only its current text is pushed again.
				model.refresh(newValue);
				amPm = newValue == 0 ? "AM" : "PM";

				displayText = hour + ":" + minute + " " + amPm;

				PageUtils.putPageValue(page, PageUtils.getStringValue(formField, "name"), new NSString(String.valueOf(displayText)));

				listener.onChanged();
			}
		};

		// Unlike the scroll listeners in DatePickerView, these react to every index change, not
		// only when scrolling ends.
		hourWheel.addChangingListener(hourChangedListener);
		minuteWheel.addChangingListener(minuteChangedListener);
		// timeWheel is only created under this same condition, so it is non-null here.
		if (timeFormat.equalsIgnoreCase("12 Hour"))
			timeWheel.addChangingListener(amPmChangedListener);
		
	}

}
