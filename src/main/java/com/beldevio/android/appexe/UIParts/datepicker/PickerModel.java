/*
 * Holds picker values and, on each setter call, rebuilds a display string for the current mode and
 * pushes it to the BaseProperties value. It also sizes pickers from the properties frame.
 */
package com.beldevio.android.appexe.UIParts.datepicker;

import com.beldevio.android.appexe.UIParts.BaseProperties;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class PickerModel {

	final static int MODE_DATA = 1;
	final static int MODE_DATETIME = 2;
	final static int MODE_TIME = 3;


	private BaseProperties properties;

	private int hour;
	private int day;
	private int minute;
	private int month;
	private int year;

	private String dateText;
	private String displayText;

	int mode;

	public PickerModel(BaseProperties properties) {
		new ArrayList<String>();
		this.properties = properties;
	}

	/**
	 * Before setMode is called the mode is 0, so no branch runs, and the previous displayText,
	 * null at first, is still pushed.
	 */
	private void updateText() {
		if (mode == MODE_DATA) {
			displayText = "";
			displayText += year + "-" + month + "-" + day;
			}
		else if (mode == MODE_TIME) {
			displayText = "";
			displayText += hour + ":" + minute;
		}
		else if (mode == MODE_DATETIME) {
			// dateText holds year/month/day separated by '/'
			try {
				String first ="";
				String date = "";
				String last = "";
				// Three slash-separated integers become year, month and day; any failure is
				// swallowed, which keeps the values already parsed and leaves the rest unchanged.
				StringTokenizer st = new StringTokenizer(dateText, "/");
				first = st.nextToken();
				date = st.nextToken();
				last = st.nextToken();
				
				year = Integer.parseInt(first);
				month = Integer.parseInt(date);
				day = Integer.parseInt(last);
			} catch (Exception et) {
				
			}
			displayText = "";
			displayText += year + "-" + month + "-" + day + " " + hour + ":"+ minute ;
		}
		properties.setValue(displayText);
	}

	public int pickerWidth() {
		// Ninety percent of the frame width, truncated, so 400 gives 360; the height below keeps
		// eighty percent.
		return (int) (properties.getFrame().width - (properties.getFrame().width * 0.1));
	}

	public int pickerHeight() {
		return (int) (properties.getFrame().height - (properties.getFrame().height * 0.2));
	}

	public void setHour(int hour) {
		this.hour = hour;
		updateText();
	}

	public void setMinute(int minute) {
		this.minute = minute;
		updateText();
	}
	
	public void setDay(int day) {
		// The day, month and year setters take zero-based wheel indexes and store them one-based.
		this.day = day + 1;

		updateText();
	}

	public void setMonth(int month) {
		this.month = month + 1;

		updateText();
	}
	
	public void setYear(int year) {
		this.year = year + 1;

		updateText();
	}

	public void setDatePattern(String pattern) {
	}

	public void setFieldOrder(String[] fieldOrder2) {
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setDateText(String _dateText) {

		dateText = _dateText;
		
		updateText();
	}

	/**
	 * The index is ignored; this only pushes the current text again.
	 */
	public void refresh(int index) {

		updateText();
	}

}
