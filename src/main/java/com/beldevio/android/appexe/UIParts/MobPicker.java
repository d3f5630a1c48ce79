/*
 * Shows a row of scrolling wheels, one per column dictionary under "dataarray", and keeps the page
 * data entry under the picker's name in step with what is selected. The constructor reads the
 * columns, builds the wheels, picks each wheel's starting row, writes the first selection to the
 * page, and then registers a value listener. That order matters because createWheels needs
 * dataArray and the PickerModel, and updateSelection reads the wheels it built. Afterwards,
 * scrolling a wheel rewrites the page value and fires any "didSelectRow" action, while values
 * pushed in through the listener move the wheels.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.datepicker.PickerModel;
import com.beldevio.android.appexe.UIParts.datepicker.WheelPickerFactory;
import com.beldevio.android.appexe.UIParts.datepicker.WheelPickerFactory.LabelAdapter;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

import java.util.ArrayList;
import java.util.HashMap;

public class MobPicker extends LinearLayout {

	private DataPageLayout page;
	private Context context;
	private WheelView wheel;
	private String name;
	private PickerModel layout;
	private WheelPickerFactory wheelBuilder;
	private LinearLayout container;
	/**
	 * The column dictionaries from "dataarray", or null when the key is absent; each one carries
	 * an "itemarray" of row dictionaries.
	 */
	private NSObject[] dataArray;
	private int itemWidth;
	public ArrayList<String> labels;
	/**
	 * One adapter per wheel, in column order, so a wheel's id (its column index) is also its
	 * position here.
	 */
	private ArrayList<LabelAdapter> viewAdapters = new ArrayList<LabelAdapter>();
	/**
	 * Holds only the "didSelectRow" action array, if one is configured.
	 */
	private HashMap<String, NSArray> actions = new HashMap<String, NSArray>();
	private BaseProperties baseProperties;
	/**
	 * Row texts of all columns in one flat list, column after column, with the field names at the
	 * same positions in fieldNames; selectCombinedIndex maps a flat position back to a column and
	 * row.
	 */
	public ArrayList<String> values = new ArrayList<String>();
	public ArrayList<String> fieldNames = new ArrayList<String>();

	public MobPicker(Context context, NSDictionary properties, DataPageLayout dataBasePage) {
		super(context);
		baseProperties = new BaseProperties(dataBasePage);
		this.context = context;

		this.page = dataBasePage;
		this.name = ViewAttributes.getName(properties);
		setId(PageUtils.getViewId(name));
		MobUIProperty.applyBaseProperties(baseProperties, properties, 1);
		setProperties(properties);
		this.setGravity(Gravity.CENTER);
		setBackgroundColor(Color.GRAY);
		layout = new PickerModel(baseProperties);
		layout.setMode(4);
		addView(createWheels(properties));
		updateSelection(properties, dataBasePage);
		setupValueListener();
		setBackgroundResource(R.drawable.navbar_black_opaque);

		baseProperties.applyHiddenState(this, properties);

	}

	/**
	 * Builds the comma-separated list of the selected field names, one per wheel whose adapter has
	 * field names, and stores it as the page's initial value for this picker. With no columns it
	 * stores an empty string.
	 */
	private void updateSelection(NSDictionary properties, DataPageLayout dataBasePage) {
		String selectedValues = "";
		if (dataArray != null) {
			ArrayList<String> rowValue = new ArrayList<String>();
			for (int i = 0; i < dataArray.length; i++) {
				WheelView mWheel = (WheelView) container.getChildAt(i);
				if (i < dataArray.length) {
					if (viewAdapters.get(mWheel.getId()).fieldNames.size() > 0)
						rowValue.add(viewAdapters.get(mWheel.getId()).fieldNames.get(mWheel.getCurrentItem()));
				}
			}

			selectedValues = rowValue.toString();
			if (rowValue.size() > 0) {
				// strip the surrounding brackets of the list's string form
				StringBuilder stringBuilder = new StringBuilder(rowValue.toString());
				stringBuilder.deleteCharAt(0);
				stringBuilder.deleteCharAt(stringBuilder.length() - 1);
				selectedValues = stringBuilder.toString();
			}
		}

		if(PageUtils.containsPlaceholder(selectedValues)){
			selectedValues = PageUtils.resolveExpression(dataBasePage.getPageData(), selectedValues, null);
		}
		
		dataBasePage.putPageData(name, new NSString(selectedValues));

	}

	/**
	 * External values are resolved through templates and then placeholder expressions, stored as
	 * updated page data, and used to move a wheel. The method returns -1 for null, non-string or
	 * unresolved input, otherwise 1.
	 */
	private void setupValueListener() {

		baseProperties.setValueListener(new BaseProperties.mainValueListener() {

			@SuppressWarnings("unused")
			@Override
			public int resolve(DataPageLayout dataBasePage, Object data) {
				if (data == null)
					return -1;

				String templateValue = null;
				try {
					templateValue = (String) data;
				} catch (Exception e) {
					return -1;
				}

				if (TemplateResolver.isDynamic(templateValue)) {
					templateValue = TemplateResolver.resolve((String) templateValue, dataBasePage.getPageData());
				}
				
				if (PageUtils.containsPlaceholder(templateValue))
					templateValue = PageUtils.evaluateExpression(dataBasePage.getPageData(), templateValue, null, false);

				

				if (templateValue == null)
					return -1;

				dataBasePage.putUpdatedData(name, new NSString(templateValue));

				// contains is case-sensitive, so the scan runs only when an exact match exists,
				// and it then selects the first case-insensitive match in the flat list.
				if (values.contains(templateValue)) {
					for (int i = 0; i < values.size(); i++) {
						if (templateValue.equalsIgnoreCase(values.get(i))) {
							selectCombinedIndex(i);
							break;
						}
					}
				}

				return 1;
			}

		});

	}

	/**
	 * Walks the columns and subtracts each column's row count until the index falls inside one.
	 * For example, with columns of 4 and 3 rows, index 5 selects row 1 of the second wheel.
	 */
	private void selectCombinedIndex(int index) {
		int offset = 0;
		for (int c = 0; c < container.getChildCount(); c++) {
			int count = ((NSArray) ((NSDictionary) dataArray[c]).objectForKey("itemarray")).getArray().length;
			if (index < offset + count) {
				((WheelView) container.getChildAt(c)).setCurrentItem(index - offset);
				return;
			}
			offset += count;
		}
	}

	private void setActionProperties(NSDictionary property) {
		for (String key : property.allKeys()) {
			if (key.contentEquals("didSelectRow")) {

				NSArray v = (NSArray) property.objectForKey(key);
				actions.put(key, v);

			}
		}
	}

	/**
	 * Must run before createWheels, which sizes and fills the wheels from dataArray.
	 */
	private void setProperties(NSDictionary properties) {
		this.dataArray = null;
		NSObject[] listDetails = null;

		if (properties.containsKey("dataarray")) {
			listDetails = ((NSArray) properties.objectForKey("dataarray")).getArray();
		}

		this.dataArray = listDetails;

		if (properties.containsKey("actions")) {
			NSDictionary actionClass = (NSDictionary) properties.objectForKey("actions");
			setActionProperties(actionClass);
		}
	}

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	/**
	 * Splits the picker width evenly across the columns, using one share when there are none, and
	 * builds one label wheel per column. Each wheel gets the listener and an id equal to its
	 * column index, so the adapter lookups by getId line up with viewAdapters.
	 */
	public LinearLayout createWheels(NSDictionary pickerProperties) {
 		container = new LinearLayout(context);
		int size = this.dataArray == null || this.dataArray.length == 0 ? 1 : this.dataArray.length;
		itemWidth = layout.pickerWidth() / size;

		int textSize;
		// Font size is chosen by column width: 300 px over 3 columns gives 100 px, which gets size
		// 14. Widths of 40 or less get 8, and anything wider than 110 gets 13.
		if (itemWidth <= 40) {
			textSize = 8;
		} else if (itemWidth <= 110) {
			textSize = 14;
		} else {
			textSize = 13;
		}

		wheelBuilder = new WheelPickerFactory(context, textSize);

		if (dataArray != null) {

			for (int i = 0; i < dataArray.length; i++) {
				NSObject field = dataArray[i];
				labels = new ArrayList<String>();

				NSDictionary column = (NSDictionary) field;
				NSObject[] rowArray = ((NSArray) column.objectForKey("itemarray")).getArray();

				for (int j = 0; j < rowArray.length; j++) {
					NSDictionary label = (NSDictionary) rowArray[j];

					String labelName = PageUtils.getStringValue(label, "text");
					String fieldName = PageUtils.getStringValue(label, "fieldname");					

					// A missing text becomes the literal "null", so that values, labels and
					// fieldNames stay the same length.
					if (labelName == null) {
						labelName = "null";
					}
					values.add(labelName);
					labels.add(labelName);
					fieldNames.add(fieldName);
				}

				// Start of this column in the flat lists. With a first column of 4 rows and a
				// second of 3, the second column's offset is 7 - 3 = 4. Later columns are not
				// added yet, so the scans below match only this column.
				int offset = values.size() - rowArray.length;
				wheel = wheelBuilder.createLabelPicker("label", itemWidth, rowArray);

				LabelAdapter labelAdapter = (LabelAdapter) wheel.getViewAdapter();
				viewAdapters.add(labelAdapter);

				// a stored page value takes precedence over the configured index
				if (PageUtils.getStringValue(this.page.getPageData(), this.name) != null && !PageUtils.getStringValue(this.page.getPageData(), this.name).equalsIgnoreCase("")) {
					
					if (values.contains(PageUtils.getStringValue(this.page.getPageData(), this.name))) {
						for (int j = offset; j < values.size(); j++) {
							if (PageUtils.getStringValue(this.page.getPageData(), this.name).equalsIgnoreCase(values.get(j))) {
								wheel.setCurrentItem(j - offset);
								break;
							}
						}
					}
					
				} else if (column.containsKey("currentIndex")) {
					// currentIndex is treated as 1-based: 3 selects row 2, and any negative value
					// selects row 0.
					int currentpos = ((com.dd.plist.NSNumber) column.objectForKey("currentIndex")).intValue();
					if (currentpos < 0) {
						wheel.setCurrentItem(0);
					} else {
						currentpos--;
						wheel.setCurrentItem(currentpos);
					}
				}
				
				
				// fieldValue is applied after the stored value and currentIndex, so a matching
				// field name wins over both.
				if (column.containsKey("fieldValue")) {
					try {
						String fieldvalue = ((NSDictionary) field).objectForKey("fieldValue").toString();
						
						if(PageUtils.containsPlaceholder(fieldvalue))
							fieldvalue = PageUtils.resolveExpression(this.page.getPageData(), fieldvalue, null);					
						
						try {
							if (this.fieldNames.contains(fieldvalue)) {
								for (int j = offset; j < this.fieldNames.size(); j++) {
									
									if (fieldvalue.equalsIgnoreCase(this.fieldNames.get(j))) {
										this.wheel.setCurrentItem(j - offset);
										break;
									}
								}
							}
						} catch (Exception e) {
						}
					}catch (Exception e) {
						Logger.e(e);
					}				
				}

				wheel.addScrollingListener(selectionListener);
				wheel.setLayoutParams(new LayoutParams(itemWidth, layout.pickerHeight()));
				wheel.setId(i);
				container.addView(wheel);
			}
		}

		return container;
	}

	/**
	 * When a wheel stops, the selected field names of all wheels are collected again in column
	 * order. They are stored under the picker's name, and the "didSelectRow" action is sent if it
	 * is configured.
	 */
	private OnWheelScrollListener selectionListener = new OnWheelScrollListener() {

		@Override
		public void onScrollingFinished(WheelView wheel) {
			ArrayList<String> rowValue = null;
			String selectedValues = "";

			if (dataArray != null) {
				rowValue = new ArrayList<String>();
				for (int i = 0; i < dataArray.length; i++) {
					WheelView mWheel = (WheelView) container.getChildAt(i);
					if (i < dataArray.length) {
						if (viewAdapters.get(mWheel.getId()).fieldNames.size() > 0)
							rowValue.add(viewAdapters.get(mWheel.getId()).fieldNames.get(mWheel.getCurrentItem()));
					}
					baseProperties.setValue(rowValue.toString());
				}
				if (rowValue.size() > 0) {
					// strip the surrounding brackets of the list's string form
					StringBuilder stringBuilder = new StringBuilder(rowValue.toString());
					stringBuilder.deleteCharAt(0);
					stringBuilder.deleteCharAt(stringBuilder.length() - 1);
					selectedValues = stringBuilder.toString();
				}
			}
			
			if(PageUtils.containsPlaceholder(selectedValues)){
				selectedValues = PageUtils.resolveExpression(page.getPageData(), selectedValues, null);
			}
			
			// Stored as updated data here and, like the initial value, through
			// putPageData.
			page.putUpdatedData(name, new NSString(selectedValues));
			page.putPageData(name, new NSString(selectedValues));

			if (actions != null) {
				if (actions.containsKey("didSelectRow")) {
					ActionMgr.getInstance().sendActionMessage(actions.get("didSelectRow"), 2);

				}
			}

		}

		@Override
		public void onScrollingStarted(WheelView wheel) {

		}
	};

}
