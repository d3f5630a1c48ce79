/*
 * Builds a date, time or combined picker from a plist view spec, and rebuilds it whenever the
 * title template or the bound value changes. The constructor reads the spec and settles the mode:
 * it defaults to Date, and setProperties may replace it from MobGadget's static lists. It then
 * creates one shared PickerModel and change listener and adds the matching child picker. Later
 * updates arrive by two routes, the TemplateResolver callback set up in initTitle and the value
 * listener registered on BaseProperties. Both resolve the text, store it under the view's name in
 * the page data, and replace the child picker with a new one seeded with that text.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.datepicker.DateTimePicker;
import com.beldevio.android.appexe.UIParts.datepicker.DatePickerView;
import com.beldevio.android.appexe.UIParts.datepicker.OnChangedListener;
import com.beldevio.android.appexe.UIParts.datepicker.PickerModel;
import com.beldevio.android.appexe.UIParts.datepicker.TimePickerView;
import com.beldevio.android.appexe.UIParts.variables.StringCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.util.HashMap;

/**
 * View for picking a date, a time or both.
 * 
 */
public class MobDateTimePicker extends LinearLayout {

	/**
	 * Created first because applyBaseProperties fills it and the PickerModel is built from it.
	 */
	private BaseProperties baseProperties;
	/**
	 * Only a valueChanged entry is ever stored here; setActionProperties copies it from the spec's
	 * actions dictionary.
	 */
	private HashMap<String, NSArray> actionHandlers = new HashMap<String, NSArray>();
	/**
	 * The current child picker, which both update routes swap out. It stays null when the mode
	 * matches none of Date, Time or DateAndTime.
	 */
	private View pickerView = null;
	public PickerModel pickerModel;
	private OnChangedListener changeListener;
	/**
	 * Kept so that every rebuilt picker gets the same spec the first one got.
	 */
	private NSDictionary properties = null;
	private DataPageLayout page;
	/**
	 * mode is always compared ignoring case, so "time" and "TIME" both select the time picker.
	 */
	private String timeFormat, mode, viewName;
	/**
	 * Assigned only when the title holds a placeholder or dynamic template; getVariable returns
	 * it.
	 */
	private TemplateResolver variable;

	public MobDateTimePicker(Context context, NSDictionary viewSpec, DataPageLayout page) {
		super(context);
		baseProperties = new BaseProperties(page);
		this.properties = viewSpec;
		this.page = page;
		viewName = ViewAttributes.getName(viewSpec);
		setId(PageUtils.getViewId(viewName));
		MobUIProperty.applyBaseProperties(baseProperties, viewSpec, 1);
		MobUIProperty.applyViewProperties(MobDateTimePicker.this, viewSpec, page);
		mode = PageUtils.getStringValue(viewSpec, "mode");
		timeFormat = PageUtils.getStringValue(viewSpec, "timeFormat");

		// A placeholder in currentDate is resolved against the page data once, here, and the
		// result seeds only the first picker.
		String currentDate = PageUtils.getStringValue(viewSpec, "currentDate");
		if (currentDate != null && !currentDate.equalsIgnoreCase("") && PageUtils.containsPlaceholder(currentDate)) {
			currentDate = PageUtils.resolveExpression(page.getPageData(), currentDate, null);
		}

		// Defaulted before setProperties runs, so a gadget override in that method can still
		// replace it.
		if (mode == null) {
			mode = "Date";
		}

		// Needs this.page already set, because gadget object names are resolved against the page
		// data.
		setProperties(viewSpec);
		initTitle(viewSpec, page);
		pickerModel = new PickerModel(baseProperties);
		// One listener is shared by every picker this view creates, so valueChanged actions keep
		// firing after rebuilds.
		changeListener = new OnChangedListener() {
			@Override
			public void onChanged() {
				if (actionHandlers != null && actionHandlers.containsKey("valueChanged")) {
					ActionMgr.getInstance().sendActionMessage(actionHandlers.get("valueChanged"), 2);
				}
			}
		};

		// Any other mode value creates no picker, and the layout shows only its background.
		if (mode.equalsIgnoreCase("Date")) {
			pickerView = new DatePickerView(context, pickerModel, changeListener, page, viewSpec, currentDate);
		} else if (mode.equalsIgnoreCase("Time")) {
			pickerView = new TimePickerView(context, pickerModel, changeListener, timeFormat, page, viewSpec, currentDate);
		} else if (mode.equalsIgnoreCase("DateAndTime")) {
			pickerView = new DateTimePicker(context, pickerModel, changeListener, timeFormat, page, viewSpec, currentDate);
		}

		setGravity(Gravity.CENTER);
		setBackgroundResource(R.drawable.navbar_black_opaque);
		if (pickerView != null) {
			addView(pickerView);
		}

		// Hidden state is applied last, once the child picker is in place.
		baseProperties.applyHiddenState(this, viewSpec);
		registerValueListener();
	}

	/**
	 * Static titles are ignored. A title with a placeholder or dynamic template is stored as a
	 * page param under the spec name and watched by a TemplateResolver. Each result it delivers is
	 * resolved, localized, saved under viewName and used as the initial text of a new picker.
	 */
	private void initTitle(NSDictionary viewSpec, final DataPageLayout page) {
		String text = PageUtils.getStringValue(viewSpec, "title");
		if (text != null) {
			if (PageUtils.containsPlaceholder(text) || TemplateResolver.isDynamic(text)) {
				page.putParam(PageUtils.getStringValue(viewSpec, "name"), text);
				StringCallback callback = new StringCallback() {
					@Override
					public void onResult(String result) {
						if (TemplateResolver.isDynamic(result))
							result = TemplateResolver.resolve(result, page.getPageData());
						if (PageUtils.containsPlaceholder(result)) {
							result = PageUtils.evaluateExpression(page.getPageData(), result, null, false);
						}
						result = AppMgr.getInstance().localize(result);
						page.putUpdatedData(viewName, new NSString(result));
						// Exceptions while swapping pickers are logged and swallowed, so the page
						// keeps running with whatever child is attached.
						try {
							removeView(pickerView);
							if (mode.equalsIgnoreCase("Date")) {
								pickerView = new DatePickerView(AppExeMain.getInstance(), pickerModel, changeListener, page, properties, result);
							} else if (mode.equalsIgnoreCase("Time")) {
								pickerView = new TimePickerView(AppExeMain.getInstance(), pickerModel, changeListener, timeFormat, page, properties, result);
							} else if (mode.equalsIgnoreCase("DateAndTime")) {
								pickerView = new DateTimePicker(AppExeMain.getInstance(), pickerModel, changeListener, timeFormat, page, properties, result);
							}
							addView(pickerView);
						} catch (Exception e) {
							Logger.e(e);
						}
					}
				};
				variable = new TemplateResolver(text, callback);
			}
		}
	}

	/**
	 * resolve returns -1 for null input, non-String input, or text that localizes to null, and
	 * returns 1 after a rebuild. A String with a placeholder is evaluated against the page data,
	 * localized, stored under viewName, and then passed as the new picker's initial value.
	 */
	private void registerValueListener() {
		baseProperties.setValueListener(new BaseProperties.mainValueListener() {
			@Override
			public int resolve(DataPageLayout page, Object result) {
				if (result == null)
					return -1;
				String txtResult;
				try {
					// Any non-String value throws ClassCastException here and gives -1.
					txtResult = (String) result;
				} catch (Exception e) {
					return -1;
				}
				if (TemplateResolver.isDynamic(txtResult))
					txtResult = TemplateResolver.resolve(txtResult, page.getPageData());
				if (PageUtils.containsPlaceholder(txtResult)) {
					txtResult = PageUtils.evaluateExpression(page.getPageData(), txtResult, null, false);
				}
				String finalResult = AppMgr.getInstance().localize(txtResult);
				if (finalResult == null)
					return -1;
				page.putUpdatedData(viewName, new NSString(finalResult));
				try {
					removeView(pickerView);
					if (mode.equalsIgnoreCase("Date")) {
						pickerView = new DatePickerView(AppExeMain.getInstance(), pickerModel, changeListener, page, properties, finalResult);
					} else if (mode.equalsIgnoreCase("Time")) {
						pickerView = new TimePickerView(AppExeMain.getInstance(), pickerModel, changeListener, timeFormat, page, properties, finalResult);
					} else if (mode.equalsIgnoreCase("DateAndTime")) {
						pickerView = new DateTimePicker(AppExeMain.getInstance(), pickerModel, changeListener, timeFormat, page, properties, finalResult);
					}
					addView(pickerView);
				} catch (Exception e) {
					Logger.e(e);
				}
				return 1;
			}
		});
	}

	/**
	 * Other action names in the dictionary are ignored.
	 */
	private void setActionProperties(NSDictionary action) {
		if (action.containsKey("valueChanged")) {
			actionHandlers.put("valueChanged", (NSArray) action.objectForKey("valueChanged"));
		}
	}

	/**
	 * Scans every spec key for the ACTIONS property, then applies gadget overrides. MobGadget's
	 * three static lists are parallel by index. Entry j applies when its object name, resolved if
	 * it holds a placeholder, equals this view's name ignoring case and its property is "mode".
	 */
	private void setProperties(NSDictionary viewSpec) {
		String[] keys = viewSpec.allKeys();
		for (String key : keys) {
			MobUIProperty.UIProperty prop = MobUIProperty.UIProperty.fromName(key);
			switch (prop) {
			case ACTIONS:
				setActionProperties((NSDictionary) viewSpec.objectForKey(key));
				break;
			default:
				break;
			}
		}
		if (MobGadget.objectNames != null) {
			for (int j = 0; j < MobGadget.objectNames.size(); j++) {
				String object = MobGadget.objectNames.get(j);
				if (PageUtils.containsPlaceholder(object)) {
					object = PageUtils.resolveExpression(page.getPageData(), object, null);
				}
				// The spec must carry an NSString name. The loop does not stop at a match, so the
				// last matching mode entry wins.
				if (((NSString) viewSpec.objectForKey("name")).toString().equalsIgnoreCase(object)) {
					String property = MobGadget.propertyNames.get(j);
					if ("mode".equalsIgnoreCase(property))
						mode = MobGadget.propertyValues.get(j);
				}
			}
		}
	}

	/**
	 * Null unless initTitle found a placeholder or dynamic title.
	 */
	public TemplateResolver getVariable() {
		return variable;
	}

	/**
	 * @return the baseProperties
	 */
	public BaseProperties getBaseProperties() {
		return baseProperties;
	}
}
