/*
 * Builds a three-wheel date picker whose wheels are laid out in the order of the device's date
 * pattern, and keeps a page field filled with the chosen date as a year-month-day string. The
 * constructor reads each wheel's starting index, turns it into one-based, zero-padded text, and
 * writes the first value. After that, three scroll listeners rewrite the shared year, monthText
 * and dayText fields and the page value when a scroll ends, then notify the OnChangedListener. The
 * model receives only the starting indexes; scrolling does not update it.
 */
package com.beldevio.android.appexe.UIParts.datepicker;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerView extends LinearLayout {

	private kankan.wheel.widget.WheelView yearWheel, monthWheel, dayWheel;
	private kankan.wheel.widget.adapters.NumericWheelAdapter yearAdapter, dayAdapter;
	private WheelPickerFactory.TextAdapter monthAdapter;

	private WheelPickerFactory factory;
    private String monthText;
    private String dayText;
    private String year;
    
    private NSDictionary formField;
    private PickerModel model;
    private Calendar calendar;
    private int month;
    private DataPageLayout page;

    /**
     * Static, so every DatePickerView instance writes to and shares this one value.
     */
    private static String selectedDate;
    
    private String [] fieldOrder;
    
	public DatePickerView(Context context, final PickerModel model, final OnChangedListener listener,
			DataPageLayout page, NSDictionary formField,String tag) {
		super(context);

		this.page = page;
		this.formField = formField;
        this.model=model;
        
        model.setMode(PickerModel.MODE_DATA);
    
        int textSize=13; //default

        // Width bands: up to 200 gives size 12, up to 550 gives 15, and wider keeps 13; for
        // example, a picker width of 360 gives 15.
        if(model.pickerWidth() <= 200 ){
        	textSize = 12;
        }
        else if(model.pickerWidth() <= 550 ){
        	textSize = 15;
        }
        
        String datePattern = android.provider.Settings.System.getString(context.getContentResolver(),
                android.provider.Settings.System.DATE_FORMAT);
        
        // An unset or empty system setting falls back to the localized pattern of the default
        // SimpleDateFormat.
        if (datePattern == null || (datePattern!= null && datePattern.length()<=0)){
        	SimpleDateFormat dateFormat=(SimpleDateFormat) SimpleDateFormat.getInstance();
        	datePattern=dateFormat.toLocalizedPattern();
        }

        // Lowercasing lets the parser find the month letters; for example, dd/MM/yyyy becomes
        // dd/mm/yyyy with d at 0, m at 3 and y at 6, so the order is d, m, y.
        if (datePattern != null && datePattern.length()>0)
        	fieldOrder = DateOrderParser.parseFieldOrder(datePattern.toLowerCase(Locale.getDefault()));
        else
        	fieldOrder = DateOrderParser.parseFieldOrder(datePattern);
        
        model.setFieldOrder(fieldOrder);
    	factory = new WheelPickerFactory(context, textSize);

    	calendar = Calendar.getInstance();
        yearWheel = factory.createYearPicker(tag,calendar);
        yearAdapter = factory.getYearAdapter();
		yearWheel.setLayoutParams(new LayoutParams((int) (model.pickerWidth() * 0.3f),model.pickerHeight()));
		// Wheel index i stands for year i+1 here; setYear adds the same one, and the calendar gets
		// that year before the month wheel is built.
		model.setYear(yearWheel.getCurrentItem());
		year = String.valueOf(yearWheel.getCurrentItem()+1);
		
	    calendar.set(Calendar.YEAR, yearWheel.getCurrentItem()+1);
	    monthWheel = factory.createMonthPicker(tag,calendar);
	    monthAdapter = factory.getMonthAdapter();
	    
	    monthWheel.setLayoutParams(new LayoutParams((int) (model.pickerWidth() * 0.5f),model.pickerHeight()));
	
	    model.setMonth(monthWheel.getCurrentItem());
	    // The month is made one-based and padded, so index 2 gives 3 and then 03.
	    monthText = String.valueOf(monthWheel.getCurrentItem()+1);

	    if(Integer.parseInt(monthText)<10) {
	    	monthText = "0" + monthText;
	    }
	    
	    calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());

		// The day picker is built from the calendar after its year and month have been set.
		dayWheel = factory.createDayPicker(tag,calendar);
		dayAdapter = factory.getDayAdapter();

		dayWheel.setLayoutParams(new LayoutParams((int) (model.pickerWidth() * 0.18f),model.pickerHeight()));
		
		
		model.setDay(dayWheel.getCurrentItem());
		
		String day_str = String.valueOf(dayWheel.getCurrentItem()+1);
		if(Integer.parseInt(day_str) < 10)
			dayText = "0"+day_str;
		else
			dayText = day_str;
		
		// This is written once during construction, so the page holds a value before any scroll.
		selectedDate = year.concat("-").concat(monthText).concat("-").concat(dayText);
		PageUtils.putPageValue(this.page, PageUtils.getStringValue(formField, "name"), new NSString(selectedDate));
        
		kankan.wheel.widget.OnWheelScrollListener dayChangedListener = new kankan.wheel.widget.OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(final kankan.wheel.widget.WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(final kankan.wheel.widget.WheelView wheel) {
				
				// Reads the label of the item at the wheel's current index; a label of 7 is padded
				// to 07.
				final View view = dayAdapter.getItem(wheel.getCurrentItem(), null, null);
				if (view instanceof TextView) {
					TextView tv = (TextView) view;
					dayText = (String) tv.getText();
				}
				
				if(Integer.parseInt(dayText) < 10) {
			    	dayText = "0" + dayText;
			    }
				
				selectedDate = year.concat("-").concat(monthText).concat("-").concat(dayText);
				PageUtils.putPageValue(DatePickerView.this.page, PageUtils.getStringValue(formField, "name"), new NSString(selectedDate));
				listener.onChanged();
			}
		};

		kankan.wheel.widget.OnWheelScrollListener monthChangedListener = new kankan.wheel.widget.OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(final kankan.wheel.widget.WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(final kankan.wheel.widget.WheelView wheel) {
				
				// The month label is parsed with pattern MMM in the default locale; on a parse
				// error the error is logged and the calendar keeps its earlier time, so the month
				// is taken from that time.
				final View view = monthAdapter.getItem(wheel.getCurrentItem(), null, null);
				if (view instanceof TextView) {
					TextView tv = (TextView) view;
					monthText = (String) tv.getText();
				}

				try {
				    SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
				    Date d = monthFormat.parse(monthText);
				    calendar.setTime(d);
				} catch (ParseException e) {
					Logger.error(e);
				}

			    // Calendar months start at 0, so 1 is added: a parsed March gives 2, then 3, then
			    // 03.
			    month = calendar.get(Calendar.MONTH);
			    if(month==0){
			    	month++;
			    } else{
			    	month = month + 1;
			    }
			    monthText = String.valueOf(month);

			    if(Integer.parseInt(monthText) < 10) {
			    	monthText = "0" + monthText;
			    }
				
				selectedDate = year.concat("-").concat(monthText).concat("-").concat(dayText);
				PageUtils.putPageValue(DatePickerView.this.page, PageUtils.getStringValue(formField, "name"), new NSString(selectedDate));
				listener.onChanged();
			}
		};
		
		kankan.wheel.widget.OnWheelScrollListener yearChangedListener = new kankan.wheel.widget.OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(final kankan.wheel.widget.WheelView wheel) {
				
			}

			@Override
			public void onScrollingFinished(final kankan.wheel.widget.WheelView wheel) {
				
				final View view = yearAdapter.getItem(wheel.getCurrentItem(), null, null);
				if (view instanceof TextView) {
					TextView tv = (TextView) view;
					// The year label is used as shown, without padding.
					year = (String) tv.getText();
				}

				selectedDate = year.concat("-").concat(monthText).concat("-").concat(dayText);
				PageUtils.putPageValue(DatePickerView.this.page, PageUtils.getStringValue(formField, "name"), new NSString(selectedDate));
				listener.onChanged();
			}
		};

		yearWheel.addScrollingListener(yearChangedListener);
		monthWheel.addScrollingListener(monthChangedListener);
		dayWheel.addScrollingListener(dayChangedListener);

		// Comparing with == works because the parser returns these same interned string literals.
		for(int i = 0; i < fieldOrder.length; i++){
        	if(fieldOrder[i] =="d")
        		addView(dayWheel);
        	if(fieldOrder[i] =="m")
        		addView(monthWheel);
        	if(fieldOrder[i] =="y")
        		addView(yearWheel);
		}
	}
		
	public void setupMainValueListener(String value){
	}

}
