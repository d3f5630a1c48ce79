/*
 * Builds a radio-button group from a plist config and keeps the page value named after the group
 * in step with the checked button. The constructor applies shared view properties, then actions,
 * border and background. It then adds one button per "radioItems" entry, and each entry's position
 * serves as the button id and as the index into parallel value and label lists. Checking a button,
 * by touch or through the value listener, runs the group listener. The listener stores that
 * button's value under the group's name, then sends the stored selection actions and any matching
 * on/off gadget events through ActionMgr.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.variables.StringCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.core.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MobRadioButtonGroup extends LinearLayout {
	private String name;

	private RadioGroup radioGroup;
	private DataPageLayout page;
	/**
	 * Parallel to labels: entry i holds the "fieldvalue" of the button whose id and child position
	 * are both i, and is what gets written to the page.
	 */
	private List<String> values;
	/**
	 * Button texts in the same order as values; the value listener matches incoming strings
	 * against these, not against values.
	 */
	private List<String> labels;
	public int borderColor;
	private int borderWidth;
	private NSDictionary config;
	private TemplateResolver variable;
	private BaseProperties baseProperties;
	private GradientDrawable borderDrawable;
	/**
	 * Filled only by setActionProperties; fireSelectionActions reads the clicked, onValueChanged
	 * and Selected entries.
	 */
	private HashMap<String, NSArray> actionMap = new HashMap<String, NSArray>();
	/**
	 * Stays false while addRadioButtons adds the buttons, so the check events raised during setup
	 * store the value but send no selection actions.
	 */
	boolean initialized = false;
	RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup arg0, int arg1) {
			// Button ids equal their positions, so the checked id indexes straight into values.
			int selected = arg0.getCheckedRadioButtonId();

			PageUtils.putPageValue(page, name,
					new NSString(values.get(selected)));

			// Actions are sent only once setup has set the initialized flag, so from the first
			// change on.
			fireSelectionActions();

			try {
				// Gadget event keys are split on '$': only keys whose first part matches this
				// group's name and whose second part is on or off, both ignoring case, send their
				// actions, and this part does not wait for the initialized flag. Any exception,
				// such as a key with no '$', ends the whole loop silently.
				Set<String> gadgetEventKeys = MobGadget.gadgetEvents.keySet();
				String[] splitArray;

				for (String key : gadgetEventKeys) {
					splitArray = key.split("\\$");
					if (name.equalsIgnoreCase(splitArray[0])) {
						for (NSArray action : MobGadget.gadgetEvents.get(key)) {
							if (splitArray[1].equalsIgnoreCase("on")
									|| splitArray[1].equalsIgnoreCase("off")) {
								ActionMgr.getInstance().sendActionMessage(
										action, 2);
							}
						}
					}
				}
			} catch (Exception e) {

			}
		}
	};

	public MobRadioButtonGroup(Context context, NSDictionary config,
			DataPageLayout page) {
		super(context);
		this.config = config;
		baseProperties = new BaseProperties(page);
		name = ViewAttributes.getName(config);
		this.page = page;
		values = new ArrayList<String>();
		labels = new ArrayList<String>();
		setId(PageUtils.getViewId(name));

		MobUIProperty.applyViewProperties(this, config, page);
		baseProperties.applyHiddenState(this, config);
		MobUIProperty.applyBaseProperties(baseProperties, config, 1);

		// Besides filling actionMap, this may set border padding, which setpadding replaces at the
		// end when "padding" exists.
		applyAttributes(config, page);

		// Each entry is read as a dictionary with text, fieldvalue and on keys.
		NSArray items = (NSArray) config.get("radioItems");
		radioGroup = new RadioGroup(context);
		String groupStyle = "";
		if(config.containsKey("groupStyle"))
			groupStyle = PageUtils.getStringValue(config, "groupStyle");
		// Only "Horizontal", in any case, lays the buttons out in a row; a missing or other style
		// gives a column.
		if (!groupStyle.equalsIgnoreCase("")
				&& groupStyle.equalsIgnoreCase("Horizontal"))
			radioGroup.setOrientation(LinearLayout.HORIZONTAL);
		else
			radioGroup.setOrientation(LinearLayout.VERTICAL);

		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, and as tall as the buttons.
		addView(radioGroup, new LinearLayout.LayoutParams(-1, -2));

		// The listener is attached before the buttons are added. RadioGroup reports a checked
		// button as it is added, so setup may fire it; selection actions wait for the
		// initialized flag.
		radioGroup.setOnCheckedChangeListener(checkedChangeListener);
		addRadioButtons(items);
		// Set only after every button exists, so each later check change also sends the selection
		// actions.
		initialized = true;
		setupVariable(config, page);
		registerValueListener();

		// Runs last so configured padding overrides the border padding from applyAttributes.
		setpadding(config);
	}

	/**
	 * Every item is checked unless its "on" is "false"; RadioGroup keeps a single checked button,
	 * so the last such item wins. E.g. three items with no "on" key leave id 2 checked and store
	 * the third value. If all say "false", no button is checked (id -1) and the first value is
	 * still stored; id 0 falls to the same default.
	 */
	private void addRadioButtons(NSArray items) {
		// Default the selected item to the first one
		int selected = 0;

		for (int ii = 0; ii < items.count(); ii++) {
			NSDictionary property = (NSDictionary) items.objectAtIndex(ii);

			// Underline and strikeout come from the group config, so they apply to every button
			// alike.
			String textUnderline = PageUtils.getStringValue(config, "underline");
			String textStrikeOut = PageUtils.getStringValue(config,
					"strikeout");
			String label = PageUtils.getStringValue(property, "text");
			String value = PageUtils.getStringValue(property, "fieldvalue");
			String on = PageUtils.getStringValue(property, "on");

			RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			RadioButton radioButton = new RadioButton(AppMgr.getInstance().getContext());
			// The id doubles as the index into values and labels and as the child position in
			// radioGroup.
			radioButton.setId(ii);

			if (config.containsKey("underline")) {
				if (textUnderline.equalsIgnoreCase("true"))
					radioButton.setPaintFlags(radioButton.getPaintFlags()
							| Paint.UNDERLINE_TEXT_FLAG);
			}

			if (config.containsKey("strikeout")) {
				if (textStrikeOut.equalsIgnoreCase("true"))
					radioButton.setPaintFlags(radioButton.getPaintFlags()
							| Paint.STRIKE_THRU_TEXT_FLAG);
			}
			radioButton.setText(label);
			radioButton.setTextColor(Color.BLACK);

			if ("false".equalsIgnoreCase(on))
				radioButton.setChecked(false);
			else
				radioButton.setChecked(true);

			// Added before addView because adding a checked button fires the group listener, which
			// reads values at this index.
			values.add(value);
			labels.add(label);

			radioGroup.addView(radioButton, layoutParams);
		}

		int id = radioGroup.getCheckedRadioButtonId();

		if (id > 0)
			selected = id;

		PageUtils.putPageValue(page, name, new NSString(values.get(selected)));
	}

	/**
	 * Sends the clicked, onValueChanged and Selected action lists, in that order and each with 2,
	 * for whichever of them the config defined.
	 */
	private void fireSelectionActions() {

		if (initialized) {
			if (actionMap != null && actionMap.containsKey("clicked")) {
				ActionMgr.getInstance().sendActionMessage(
						actionMap.get("clicked"), 2);
			}

			if (actionMap != null && actionMap.containsKey("onValueChanged")) {
				ActionMgr.getInstance().sendActionMessage(
						actionMap.get("onValueChanged"),
						2);
			}
			if (actionMap != null && actionMap.containsKey("Selected")) {
				ActionMgr.getInstance().sendActionMessage(
						actionMap.get("Selected"), 2);
			}

		}
	}

	/**
	 * Only a group "text" containing a placeholder creates a resolver. The raw template is stored
	 * on the page under the config's "name" and handed to a TemplateResolver whose callback does
	 * nothing; otherwise getVariable returns null.
	 */
	private void setupVariable(NSDictionary property, DataPageLayout page) {
		String variable_str = PageUtils.getStringValue(property, "text");

		if (variable_str != null && PageUtils.containsPlaceholder(variable_str)) {

			String name = PageUtils.getStringValue(property, "name");
			page.putParam(name, variable_str);

			StringCallback cb = new StringCallback() {
				@Override
				public void onResult(String value) {
				}
			};
			variable = new TemplateResolver(variable_str, cb);
		}
	}

	/**
	 * Border: a stroke in the border colour over a transparent fill. Equal padding on all
	 * sides leaves it showing as a frame, e.g. borderWeight 3 gives a 3 px frame.
	 */
	private void applyAttributes(NSDictionary property, DataPageLayout page) {
		if (config.containsKey("actions"))
			setActionProperties((NSDictionary) config.get("actions"));

		if (config.containsKey("borderWeight")) {
			borderWidth = ViewAttributes.readInt(property, "borderWeight");

			if (borderWidth > 0) {
				borderColor = ViewAttributes.getBorderColor(property, 0);
				// The two gradient colours are overridden by the transparent fill set next, so
				// only the stroke draws.
				borderDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] { borderColor, borderColor });
				borderDrawable.setColor(Color.TRANSPARENT);
				borderDrawable.setStroke(borderWidth, borderColor);
				setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
				ImageLoader.setViewBackground(this, borderDrawable);
			}
		}
		// Runs after the border step. setBackgroundColor swaps a non-colour background for a plain
		// colour, so with both keys the colour replaces the border while the border padding stays.
		if (config.containsKey("backgroundColor")) {
			int color = ViewAttributes.getBackgroundColor(property, 0);
			setBackgroundColor(color);
		}
	}

	/**
	 * Lets a page attribute select a button by its label. Returns -1 for null or non-string input
	 * and 1 otherwise, even when no label matches and nothing changes.
	 */
	private void registerValueListener() {
		baseProperties.setValueListener(new BaseProperties.mainValueListener() {
			@Override
			public int resolve(DataPageLayout page,Object attrValue) {
				if (attrValue == null)
					return -1;

				String newValue;
				try {
					newValue = (String) attrValue;
				} catch (Exception e) {
					return -1;
				}

				if (newValue == null)
					return -1;

				// contains needs an exact match, but the loop takes the first label equal ignoring
				// case, e.g. labels [yes, Yes] with "Yes" selects index 0.
				if (labels.contains(newValue)) {
					int selected = 0;
					for (int ii = 0; ii < labels.size(); ii++) {
						if (newValue.equalsIgnoreCase(labels.get(ii))) {
							selected = ii;
							break;
						}
					}
					((RadioButton) radioGroup.getChildAt(selected))
							.setChecked(true);

					// Checking the button already runs the group listener, which stores this value
					// and sends the actions; checking an already checked button raises no event,
					// so this write sets the value either way.
					PageUtils.putPageValue(MobRadioButtonGroup.this.page, name,
							new NSString(values.get(selected)));

					return 1;
				}
				return 1;
			}
		});
	}

	/**
	 * Copies only the keys on, off, clicked, Selected and onValueChanged, matched
	 * case-sensitively; any other key is ignored, and each copied value must be an array.
	 */
	private void setActionProperties(NSDictionary actionsMain) {
		for (String strKey : actionsMain.allKeys()) {

			if (strKey.contentEquals("on")) {
				actionMap.put("on", (NSArray) actionsMain.get(strKey));
			}
			if (strKey.contentEquals("off")) {
				actionMap.put("off", (NSArray) actionsMain.get(strKey));
			}
			if (strKey.contentEquals("clicked")) {
				actionMap.put("clicked", (NSArray) actionsMain.get(strKey));
			}
			if (strKey.contentEquals("Selected")) {
				actionMap.put("Selected", (NSArray) actionsMain.get(strKey));
			}

			if (strKey.contentEquals("onValueChanged")) {
				actionMap.put("onValueChanged",
						(NSArray) actionsMain.get(strKey));
			}

		}
	}

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	public TemplateResolver getVariable() {
		return variable;
	}

	/**
	 * When "padding" is present, all four sides must be integer strings or parseInt throws.
	 * Screens at least 720 wide and 1280 high double every side, e.g. left "5" gives 10 on
	 * 1080x1920 and 5 on 480x800.
	 */
	public void setpadding(NSDictionary property) {
		int right = 0;
		int left = 0;
		int bottom = 0;
		int top = 0;
		if (property.containsKey("padding")) {
			NSDictionary padding = (NSDictionary) property.get("padding");
			String strRight = PageUtils.getStringValue(padding, "right");
			String strLeft = PageUtils.getStringValue(padding, "left");
			String strTop = PageUtils.getStringValue(padding, "top");
			String strBottom = PageUtils.getStringValue(padding, "bottom");
			int fixedImageWidth = ScreenMetrics.getInstance()
					.getCurrentWidth();
			int fixedImageHeight = ScreenMetrics.getInstance()
					.getCurrentHeight();
			
			if(fixedImageWidth>=720 && fixedImageHeight>=1280) {
				right = 2*(Integer.parseInt(strRight));
				left = 2*(Integer.parseInt(strLeft));
				top = 2*(Integer.parseInt(strTop));
				bottom = 2*(Integer.parseInt(strBottom));	
			}else {
				right = (Integer.parseInt(strRight));
				left = (Integer.parseInt(strLeft));
				top = (Integer.parseInt(strTop));
				bottom = (Integer.parseInt(strBottom));
			}

			// Replaces all four sides, including any border padding set earlier.
			setPadding(left, top, right, bottom);
		}
	}
}
