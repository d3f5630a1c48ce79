/*
 * Shows an Android TimePicker, inflated from a layout, as a page control configured from a plist
 * dictionary. The constructor reads mode, timeFormat and a placeholder-resolved currentDate,
 * collects valueChanged actions, then seeds the picker through setUpTimePicker. That method
 * installs a listener that formats each picked time, writes it to page data under the control's
 * name and sends the valueChanged actions. The title binding and the value listener both pass
 * resolved, localized strings back through setUpTimePicker, so page updates move the picker.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.datepicker.PickerModel;
import com.beldevio.android.appexe.UIParts.variables.StringCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.util.Calendar;
import java.util.HashMap;

public class MobTimePicker extends LinearLayout {

	/**
	 * Holds the TemplateResolver that bindTitle creates for a dynamic title; null otherwise.
	 */
	private TemplateResolver variable;
	 private String name;
	private DataPageLayout page;
	/**
	 * valueChanged action list gathered from the ACTIONS property; onTimeChanged and
	 * TimePickerChangeListener both send it.
	 */
	HashMap<String, NSArray> actions = new HashMap<String, NSArray>();
	private View view = null;
	private String mode;
	private String timeFormat;
	private String currentDate;
	private NSDictionary settings = null;
	private TimePicker timePicker = null;
	private BaseProperties baseProperties;
	public MobTimePicker(Context context, NSDictionary properties, DataPageLayout page) {
		super(context);
		try {
			// An existing frame height is replaced with 400 in the caller's own dictionary before
			// applyBaseProperties reads it; a frame without height is left as is, and errors are
			// ignored.
			if(properties.containsKey("frame")) {
				NSDictionary frame = (NSDictionary)properties.objectForKey("frame");
				if(frame.containsKey("height")) {
					frame.put("height", new NSNumber("400"));
					properties.put("frame",frame);
				}
			}
		} catch(Exception e) {

		}
		baseProperties = new BaseProperties(page);
		settings = properties;
		this.page = page;
		// Get name
        name = ViewAttributes.getName(properties);
        setId(PageUtils.getViewId(name));
		MobUIProperty.applyBaseProperties(baseProperties, properties, 1);


		MobUIProperty.applyViewProperties(this, properties, page);
		mode = PageUtils.getStringValue(properties, "mode");
		timeFormat = PageUtils.getStringValue(properties, "timeFormat");
		currentDate = PageUtils.getStringValue(properties, "currentDate");

        // Placeholders in currentDate resolve against page data; the result seeds the picker
        // below.
        if (null != currentDate && !currentDate.equalsIgnoreCase("")) {
            if (PageUtils.containsPlaceholder(currentDate)) {
                currentDate = PageUtils.resolveExpression(this.page.getPageData(), currentDate, null);
            }
        }
        // mode defaults to "Date" when absent; setProperties may then override it.
        if (mode == null)
			mode = "Date";
		setProperties(properties);
		bindTitle(properties, this.page);

		new PickerModel(this.baseProperties);
		

		this.setGravity(Gravity.CENTER);

		try {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.timepicker_layout, null);
			timePicker = (TimePicker) view.findViewById(R.id.timePicker1);
			setUpTimePicker(currentDate);
			if (view != null)
				this.addView(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
		baseProperties.applyHiddenState(this,properties);
		registerValueListener();
	}

	/**
	 * Binds only a title holding a placeholder or dynamic template: the raw title is stored as a
	 * page param under the name key, and the resolver's callback resolves and localizes each new
	 * value, writes it as updated data and reseeds the picker.
	 */
	private void bindTitle(NSDictionary properties, final DataPageLayout page) {
		String title = PageUtils.getStringValue(properties, "title");
		if (null != title && (PageUtils.containsPlaceholder(title) || TemplateResolver.isDynamic(title))) {
			String key = PageUtils.getStringValue(properties, "name");
			page.putParam(key, title);
			StringCallback cb = new StringCallback() {
				@Override
				public void onResult(String value) {
					String title = value;
					if (TemplateResolver.isDynamic(title)) {
						title = TemplateResolver.resolve(title, page.getPageData());
					}
					if (PageUtils.containsPlaceholder(title)) {
						title = PageUtils.evaluateExpression(page.getPageData(), title, null, false);
					}
					String titleTranslated = AppMgr.getInstance().localize(title);
					page.putUpdatedData(name, new NSString(titleTranslated));

					try {
						setUpTimePicker(titleTranslated);
					}catch (Exception e) {
						Logger.e(e);
					}
				}
			};
			variable = new TemplateResolver(title, cb);
		}
	}

	/**
	 * Returns -1 for null, non-String values or values that localize to null; otherwise resolves
	 * templates and placeholders against page data, records the localized text as updated data,
	 * reseeds the picker and returns 1.
	 */
	private void registerValueListener() {
		baseProperties.setValueListener(new BaseProperties.mainValueListener() {

			@Override
			public int resolve(DataPageLayout dataPage, Object value) {
				if (value == null)
					return -1;
				String resultValue;
				try {
					resultValue = (String) value;
				} catch (Exception e) {
					return -1;
				}
				if (TemplateResolver.isDynamic(resultValue)) {
					resultValue = TemplateResolver.resolve(resultValue, dataPage.getPageData());
				}
				resultValue = PageUtils.containsPlaceholder(resultValue) ? PageUtils.evaluateExpression(dataPage.getPageData(), resultValue, null, false) : resultValue;

				String resultValueTranslated = AppMgr.getInstance().localize(resultValue);
				if (resultValueTranslated == null)
					return -1;
				dataPage.putUpdatedData(name, new NSString(resultValueTranslated));
				try {
					setUpTimePicker(resultValueTranslated);
				}catch (Exception e) {
					Logger.e(e);
				}
				return 1;
			}
		});
	}

	private void setActionProperties(NSDictionary properties) {
		if (properties.containsKey("valueChanged")) {
            actions.put("valueChanged", (NSArray) properties.objectForKey("valueChanged"));
		}
	}
	/**
	 * After collecting actions, lets a MobGadget entry override mode when its object name, after
	 * placeholder resolution, matches this control's name ignoring case and its property name is
	 * "mode"; the three MobGadget lists are read in parallel by index.
	 */
	private void setProperties(NSDictionary settings) {
		String[] keys = settings.allKeys();
		for (String key : keys) {
			MobUIProperty.UIProperty property = MobUIProperty.UIProperty.fromName(key);
			switch (property) {
				case ACTIONS:
					setActionProperties((NSDictionary) settings.objectForKey(key));
					break;
				default:
					break;
			}
		}

		if(null != MobGadget.objectNames) {
			for (int i = 0; i < MobGadget.objectNames.size(); i++) {
				String objectName  = MobGadget.objectNames.get(i);
				if (PageUtils.containsPlaceholder(objectName)) objectName = PageUtils.resolveExpression(page.getPageData(), objectName, null);
				if (((NSString) settings.objectForKey("name")).toString().equalsIgnoreCase(objectName) && "mode".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
					mode = MobGadget.propertyValues.get(i);
				}
			}
		}
	}

	/**
	 * After 200 ms on the calling thread's looper, grays the button found at fixed child positions
	 * in the picker's view tree; if the tree is shaped differently the lookup throws and the
	 * exception is swallowed.
	 */
	void tintPickerButton() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try{
					LinearLayout outerLayout = (LinearLayout) timePicker.getChildAt(0);

					LinearLayout top_layout = (LinearLayout) outerLayout.getChildAt(4);
					ImageButton button = (ImageButton)top_layout.getChildAt(0);
					button.setBackgroundColor(Color.GRAY);
				} catch (Exception ex) {
				}
			}
		}, 200);
	}

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	public TemplateResolver getVariable() {
		return variable;
	}

	/**
	 * Seeds from "H:mm" text, defaulting to the current time: "9:05" gives 9 and 5, while "9:05
	 * PM" parses hour 9 but fails on "05 PM", so the minute stays the current one.
	 */
	void setUpTimePicker(String initValue) {
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);

		if(null != initValue && !initValue.equalsIgnoreCase("")) {
			try {
				String[] arr = initValue.split(":");
				hour = Integer.parseInt(arr[0].trim());
				minute = Integer.parseInt(arr[1].trim());
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		// The change listener is removed while seeding so that setting hour and minute neither
		// writes page data nor fires valueChanged.
		timePicker.setOnTimeChangedListener(null);
		timePicker.setIs24HourView(false);
		// setHour and setMinute exist from API 23; older versions use setCurrentHour and
		// setCurrentMinute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// use android setHour() API
			timePicker.setHour(hour);
			timePicker.setMinute(minute);

		} else {
			// use android setCurrentHour() API
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
		}
			
		// TimePicker.OnTimeChangedListener() is added on the timePicker to get its selected time.
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// With timeFormat "12 Hour", 15:07 becomes "03:07 PM", 0:30 "00:30 AM" and 12:00
				// "12:00 PM"; with "24 Hour", 15:07 stays "15:07"; any other or missing format
				// still converts 15:07 to "03:07" but adds no suffix.
				int displayHour = hourOfDay;
				String hours;
				String minutes = minute + "";
				String val = "";
				String amPM = "PM";
				switch (hourOfDay){
					case 0:
						amPM = "AM";
						break;
					case 12:
						break;
					default:if(hourOfDay > 12) {
							if (!"24 Hour".equalsIgnoreCase(timeFormat)) {
								displayHour = hourOfDay - 12;
							}
							else
								amPM = "";
					} else {
							amPM = "AM";
					}
				}
				hours = displayHour + "";
				if (displayHour < 10)
					hours = "0" + hours;
				if (minute < 10)
					minutes = "0" + minute;
				val = hours + ":" + minutes;
				if (timeFormat != null && timeFormat.equalsIgnoreCase("12 Hour"))
					val = val  + " " + amPM;
				PageUtils.putPageValue(page, PageUtils.getStringValue(settings, "name"),new NSString(val));

				if(actions != null && actions.containsKey("valueChanged"))  ActionMgr.getInstance().sendActionMessage( actions.get("valueChanged"), 2);
			}
		});
		// The button tint is scheduled again on every reseed.
		tintPickerButton();
	}
}
