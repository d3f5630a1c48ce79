/*
 * Builds a checkbox made of a toggle button and a text label inflated from a layout and configured
 * from a plist property dictionary. Every state change goes through setValue, which maps textual
 * truth words onto the toggle and stores "1" or "0" under the view's name in the page data. When
 * asked, setValue also fires the configured on, off and clicked actions. User taps reach setValue
 * through checkedChangeListener, which also dispatches matching events from the shared MobGadget
 * event map. Programmatic updates come from the constructor, from applyProperties and from a
 * TemplateResolver callback. applyProperties runs before updateBackground and the title handling,
 * because it sets the drawables, font and title those steps read.
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.variables.StringCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.tsl.tfpdev.R;

import java.util.HashMap;

public class MobCheckboxButton extends LinearLayout {

	/**
	 * Holds only the keys "on", "off", "clicked" and "onValueChanged", as filled by
	 * setActionProperties; fireCheckedActions reads the first three.
	 */
	private HashMap<String, NSArray> actions = new HashMap<String, NSArray>();
	private BaseProperties baseProperties;
	private Drawable uncheckedDrawable;
	private Drawable checkedDrawable;
	private ToggleButton toggleButton;
	public TextView label;
	private UIAttributes.Font font;
	private String title;
	/**
	 * Base margin that is scaled by the page frame and then subtracted from the frame height to
	 * size the square toggle box.
	 */
	private int iconMargin = 10;
	public LinearLayout container;
	private int borderWidth;
	private TemplateResolver variable;
	private String name;
	private float rotation;
	private DataPageLayout page;
	/**
	 * fontWeight and fontStyle hold "true"/"false" strings from normalFont; together they pick the
	 * typeface style at the end of the constructor.
	 */
	private String fontWeight="false";
	private String fontStyle="false";

	/**
	 * Constructor for MobCheckboxButton.
	 */
	public MobCheckboxButton(Context context, NSDictionary checkboxProperties, DataPageLayout page) {
		super(context);
		baseProperties = new BaseProperties(page);
		name = ViewAttributes.getName(checkboxProperties);
		this.page = page;
		setId(PageUtils.getViewId(name));
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.checkbox_uipart, this);

		toggleButton = (ToggleButton) findViewById(R.id.cboxIcon);
		toggleButton.setTextOn("");
		toggleButton.setTextOff("");
		MobUIProperty.applyBaseProperties(baseProperties, checkboxProperties, 1);

		// Example: a frame height of 60 and a scaled margin of 10 give a 50×50 toggle with a left
		// margin of 5.
		int iconSize = ScreenMetrics.getInstance().scaleHeightWithFrameBars(iconMargin, page.getFrame());
		int boxSize = baseProperties.getFrame().height - iconSize;
		LinearLayout.LayoutParams imgparams = new LinearLayout.LayoutParams(boxSize, boxSize);
		imgparams.setMargins(iconSize / 2, 0, 0, 0);
		toggleButton.setLayoutParams(imgparams);

		label = (TextView) findViewById(R.id.cboxLabel);
		label.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		label.setPadding(0, 0, 0, 0);
		container = (LinearLayout) findViewById(R.id.cboxContainer);

		MobUIProperty.applyViewProperties(this, checkboxProperties, page);

		baseProperties.applyHiddenState(this, checkboxProperties);
		bindVariable(checkboxProperties, page);
         // fontName has to be set before any setTypeFace call; it stays "system" unless normalFont
         // supplies a fontName.
         fontName="system";
		 if(((NSDictionary)checkboxProperties.objectForKey("normalFont")).containsKey("fontName")){
	       	 fontName= PageUtils.getStringValue((NSDictionary)checkboxProperties.objectForKey("normalFont"), "fontName");
			}
		applyProperties(checkboxProperties,page); 
			
		// A placeholder in "text" is resolved against page data and applied as the checked state
		// without firing actions; a result that is not a recognised truth word leaves the state as
		// it was.
		String tempTitle = PageUtils.getStringValue(checkboxProperties, "text"); 
		if (PageUtils.containsPlaceholder(tempTitle)) { 
		String transaltePageName = PageUtils.resolveExpression(page.getPageData(), tempTitle, null); 
		setValue(transaltePageName,false);
		}

		// Runs after applyProperties so that configured normal and selected images replace the
		// bundled defaults.
		updateBackground();
		// A non-empty title is localized and gets a font sized from the frame height plus the
		// label padding; a null or empty title removes the label from layout.
		if (title != null && title.length() > 0) {
			title = AppMgr.getInstance().localize(title);
			label.setText(title);
			PageUtils.applyFontToView(this, font, baseProperties.getFrame().height, label.getText().toString());
			setpadding(checkboxProperties);
		} else {
			label.setVisibility(View.GONE);
		}
		   if(((NSDictionary)checkboxProperties.objectForKey("normalFont")).containsKey("fontWeight")){
					    fontWeight = PageUtils.getStringValue((NSDictionary)checkboxProperties.objectForKey("normalFont"), "fontWeight");
					}
					if(((NSDictionary)checkboxProperties.objectForKey("normalFont")).containsKey("fontStyle")){
					fontStyle = PageUtils.getStringValue((NSDictionary)checkboxProperties.objectForKey("normalFont"), "fontStyle");
					}
					// Styles 0 to 3 match the Android Typeface constants: bold alone gives 1,
					// italic alone 2, both 3 and neither 0; any other strings leave the typeface
					// untouched.
					if(fontWeight.equalsIgnoreCase("true") && fontStyle.equalsIgnoreCase("false")){
						setTypeFace(1);
					}
					else if(fontWeight.equalsIgnoreCase("false") && fontStyle.equalsIgnoreCase("true")){
						setTypeFace(2);
					}
					else if(fontWeight.equalsIgnoreCase("true") && fontStyle.equalsIgnoreCase("true")){
						setTypeFace(3);
					}
					else if(fontWeight.equalsIgnoreCase("false") && fontStyle.equalsIgnoreCase("false")){
						setTypeFace(0);
					}
		toggleButton.setOnCheckedChangeListener(checkedChangeListener);
		setRotation(rotation);
	}

	/**
	 * Handles a user toggle by calling setValue with "on" or "off" and firing actions. It then
	 * scans MobGadget.gadgetEvents keys of the form "name$state", for example "agree$on". When the
	 * part before $ matches this view's name case-insensitively and the part after matches the new
	 * state, each NSArray listed under that key is sent with mode 2.
	 */
	public CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				//  on/off - 1,0
				setValue("on", true);
			} else {
				setValue("off", true);
			}
			if (null != MobGadget.gadgetEvents) {
				for (String key : MobGadget.gadgetEvents.keySet()) {
					// The dollar sign is escaped because String.split takes a regular expression.
					String[] splits = key.split("\\$");
					if (name.equalsIgnoreCase(splits[0])) {
						for (NSArray eventList : MobGadget.gadgetEvents.get(key)) {
							if (splits[1].equalsIgnoreCase(isChecked ? "on" : "off")) {
								ActionMgr.getInstance().sendActionMessage(eventList, 2);
							}

						}
					}
				}
			}

		}
	};

	/**
	 * Sends the "on" or "off" list depending on the new state, then the "clicked" list in either
	 * case. On and off use mode 2 unless the lowercased project name contains a fixed marker, in
	 * which case they use mode 0; "clicked" always uses mode 2.
	 */
	private void fireCheckedActions(boolean isChecked) {
		if (isChecked) {
			if (actions != null && actions.containsKey("on")) {
				if(!AppMgr.getInstance().getProjectName().toLowerCase().contains("spolice")){
				   ActionMgr.getInstance().sendActionMessage(actions.get("on"), 2);
				 }
				 else{
				   ActionMgr.getInstance().sendActionMessage(actions.get("on"), 0);
				 }
			}
		} else {
			if (actions != null && actions.containsKey("off")) {
				if(!AppMgr.getInstance().getProjectName().toLowerCase().contains("spolice")){
				     ActionMgr.getInstance().sendActionMessage(actions.get("off"), 2);
			    }
			    else{
				      ActionMgr.getInstance().sendActionMessage(actions.get("off"), 0);
		    	}
			}
		}
		if (actions != null && actions.containsKey("clicked")) {
			ActionMgr.getInstance().sendActionMessage(actions.get("clicked"), 2);
		}
	}

	/**
	 * Uses "text" in preference to "fieldname" and binds only when the template holds a
	 * placeholder. The page records the template under the value of the "name" key, and a
	 * TemplateResolver is kept whose callback passes each resolved string to setValue without
	 * firing actions.
	 */
	private void bindVariable(NSDictionary checkboxProperties, DataPageLayout page) {
		String template = null;
		if (checkboxProperties.containsKey("text")) {
			template = PageUtils.getStringValue(checkboxProperties, "text");
		} else if (checkboxProperties.containsKey("fieldname")) {
			template = PageUtils.getStringValue(checkboxProperties, "fieldname");
		}
		if (template != null && PageUtils.containsPlaceholder(template)) {
			String type = PageUtils.getStringValue(checkboxProperties, "name");
			page.putParam(type, template);
			StringCallback callback = new StringCallback() {

				@Override
				public void onResult(String result) {

					setValue(result, false);
				}
			};
			variable = new TemplateResolver(template, callback);
		}
	}

	/**
	 * Both states require state_enabled, and unchecked is matched through the negated
	 * state_checked attribute; the bundled checkbox_off and checkbox_on drawables fill in for
	 * missing configured images.
	 */
	private void updateBackground() {
		StateListDrawable states = new StateListDrawable();
		// use the configured images, falling back to the bundled ones
		if (uncheckedDrawable != null) {
			states.addState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_checked }, uncheckedDrawable);
		} else {
			states.addState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_checked }, AppMgr.getInstance().getContext().getResources().getDrawable(R.drawable.checkbox_off));
		}

		if (checkedDrawable != null) {
			states.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_checked }, checkedDrawable);
		} else {
			states.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_checked }, AppMgr.getInstance().getContext().getResources().getDrawable(R.drawable.checkbox_on));
		}
		toggleButton.setBackgroundDrawable(states);
	}

	/**
	 * Draws a stroke with a transparent fill around the whole layout; the API level split exists
	 * because setBackground is only available from API 16.
	 */
	private void setBorder(int color, int width) {

		GradientDrawable border = new GradientDrawable();
		border.setColor(0x00000000); // transparent fill
		border.setStroke(width, color);
		if (android.os.Build.VERSION.SDK_INT < 16) {
			setBackgroundDrawable(border);
		} else {
			setBGforJbean(border);
		}
	}

	/**
	 * Applies, in order: actions, the normal image and font, the initial state from "on" and then
	 * "fieldname" (the later one wins), the border, the title, colours and text decorations. It
	 * then applies the MobGadget overrides and finally the frame rotation. None of these setValue
	 * calls fire actions.
	 */
	private void applyProperties(NSDictionary checkboxProperties, DataPageLayout page) {
		if (checkboxProperties.containsKey("actions")) {
			setActionProperties((NSDictionary) checkboxProperties.objectForKey("actions"));
		}
		uncheckedDrawable = ViewAttributes.getNormalImage(checkboxProperties, null);
		font = ViewAttributes.getNormalFont(checkboxProperties);
		if (checkboxProperties.containsKey("verticalAlignment")) {
			label.setGravity(PageUtils.parseCombinedGravity(PageUtils.getStringValue(checkboxProperties, "verticalAlignment"), font.family));
		}
		if (checkboxProperties.containsKey("on")) {
			boolean res = ViewAttributes.isOn(checkboxProperties);
			String checked = Boolean.toString(res);
			setValue(checked, false);
		}
		if (checkboxProperties.containsKey("fieldname")) {
			String keyName = PageUtils.getStringValue(checkboxProperties, "fieldname");
			String val = PageUtils.resolveExpression(page.getPageData(), keyName, checkboxProperties);
			// An empty resolved field value leaves whatever state "on" set.
			if (!val.equalsIgnoreCase("")) {
				setValue(val, false);
			}
		}
		if (checkboxProperties.containsKey("borderWeight")) {
			borderWidth = ViewAttributes.readInt(checkboxProperties, "borderWeight");
			if (borderWidth > 0) {
				setBorder(ViewAttributes.getBorderColor(checkboxProperties, Color.TRANSPARENT), borderWidth);
			}
		}
		title = ViewAttributes.getTitle(checkboxProperties);  // label/text
		// Dynamic titles are resolved against the property dictionary; other placeholders are
		// resolved against page data.
		if (title != null && TemplateResolver.isDynamic(title)) {
			title = TemplateResolver.resolve(title, checkboxProperties);
		}else if(title != null && PageUtils.containsPlaceholder(title) ){
			title = PageUtils.resolveExpression(page.getPageData(), title, null);
		}

		if (checkboxProperties.containsKey("backgroundColor")) {
			label.setBackgroundColor(ViewAttributes.getBackgroundColor(checkboxProperties, Color.TRANSPARENT));
			container.setBackgroundColor(ViewAttributes.getBackgroundColor(checkboxProperties, Color.TRANSPARENT));
		}
		checkedDrawable = ViewAttributes.getSelectedImage(checkboxProperties, null);
		String underline = PageUtils.getStringValue(checkboxProperties, "underline");
		if (checkboxProperties.containsKey("underline") && underline.equalsIgnoreCase("true")) {
			label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		String strikeout = PageUtils.getStringValue(checkboxProperties, "strikeout");
		if (checkboxProperties.containsKey("strikeout") && strikeout.equalsIgnoreCase("true")) {
			label.setPaintFlags(label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		if (MobGadget.objectNames != null) {
			for (int i = 0; i < MobGadget.objectNames.size(); i++) {
				String name = MobGadget.objectNames.get(i);
				if (PageUtils.containsPlaceholder(name)) {
					name = PageUtils.resolveExpression(page.getPageData(), name, (NSDictionary) null);
				}
				if (this.name.equalsIgnoreCase(name)) {
					// A gadget "on" override can only check the box; a false value is ignored
					// rather than unchecking it.
					if ("on".equalsIgnoreCase(MobGadget.propertyNames.get(i)) && (boolean) Boolean.parseBoolean(MobGadget.propertyValues.get(i))) {
						setValue("on", false);
					}
					if ("title".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
						title = MobGadget.propertyValues.get(i);
					}
				}
			}
		}
		
		if (checkboxProperties.containsKey("frame")) {
			NSDictionary propertyFrame = (NSDictionary) checkboxProperties.objectForKey("frame");
			if (propertyFrame.containsKey("rotation")) {
				// Only stored here; the constructor applies it through setRotation as its last
				// step.
				rotation = (float) ((NSNumber) propertyFrame.objectForKey("rotation")).doubleValue();
			}
		}
	}

	/**
	 * contentEquals makes the match exact and case-sensitive, so keys other than the four listed
	 * are dropped.
	 */
	private void setActionProperties(NSDictionary actionProperties) {
		for (String key : actionProperties.allKeys()) {
			if (key.contentEquals("on")) {
				actions.put(key, (NSArray) actionProperties.objectForKey(key));
			}
			if (key.contentEquals("off")) {
				actions.put(key, (NSArray) actionProperties.objectForKey(key));
			}
			if (key.contentEquals("clicked")) {
				actions.put(key, (NSArray) actionProperties.objectForKey(key));
			}
			if (key.contentEquals("onValueChanged")) {
				actions.put(key, (NSArray) actionProperties.objectForKey(key));
			}
		}
	}

	/**
	 * Method to support jelly bean as it has different way of setting background.
	 */
	@TargetApi(16)
	private void setBGforJbean(Drawable drawable) {
		setBackground(drawable);
	}

	public int setBackgroundColorValue(int backgroundColor) {
		setBackgroundColor(backgroundColor);
		return 1;
	}

	/**
	 * Accepts on/yes/true/1 and off/no/false/0 case-insensitively and returns -1 without any
	 * change for anything else. Otherwise it stores "1" or "0" from the toggle's actual state in
	 * both the updated data and the page values, fires actions when asked, and returns 1 if it
	 * fired or -2 if not. Example: setValue("Yes", false) checks the box, stores "1" and returns
	 * -2.
	 */
	public int setValue(String value, boolean shouldFireActions) {

		boolean selected = false;
		if (value.equalsIgnoreCase("on") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1")) {
			// The listener is detached around setChecked so that a programmatic change does not
			// re-enter onCheckedChanged and dispatch events again; it is reattached afterwards.
			toggleButton.setOnCheckedChangeListener(null);
			toggleButton.setChecked(true);
			toggleButton.setOnCheckedChangeListener(checkedChangeListener);
			selected = true;

		} else if (value.equalsIgnoreCase("off") || value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("0")) {
			toggleButton.setOnCheckedChangeListener(null);
			toggleButton.setChecked(false);
			selected = false;
			toggleButton.setOnCheckedChangeListener(checkedChangeListener);
		} else {
			return -1;
		}
		String checked = "1";
		// The stored value is read back from the toggle rather than taken from the input string.
		if (!Boolean.toString(toggleButton.isChecked()).equalsIgnoreCase("true")) {
			checked = "0";
		}
		page.putUpdatedData(name, new NSString(checked));
		PageUtils.putPageValue(page, name, new NSString(checked));
		if (shouldFireActions) {
			fireCheckedActions(selected);
		}

		return shouldFireActions ? 1 : -2;
	}

	/**
	 * @return : HashMap of {@link NSArray}
	 */
	public HashMap<String, NSArray> getActions() {
		return actions;
	}

	/**
	 * @return : {@link BaseProperties}
	 */
	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	/**
	 * @return : {@link TemplateResolver}
	 */
	public TemplateResolver getVariable() {
		return variable;
	}

	/**
	 * Acts on the widget passed in, not necessarily this one; returns -2 when the toggle is
	 * already in the requested clickable state and 1 after changing it.
	 */
	public int setClickableState(MobCheckboxButton widget, boolean isClickable) {
		if (widget.toggleButton.isClickable() && isClickable || !widget.toggleButton.isClickable() && !isClickable) {
			// intended = desired state
			return -2;
		} else if (widget.toggleButton.isClickable() && !isClickable) {
			widget.toggleButton.setClickable(isClickable);
		} else if (!widget.toggleButton.isClickable() && isClickable) {
			widget.toggleButton.setClickable(isClickable);
		}
		return 1;
	}

	public void setFontColor(int fontColor) {
		label.setTextColor(fontColor);
	}

	public void setFontSize(float fontSize) {
		label.setTextSize(fontSize);// label is TextView object
	}
	
	   private String fontName;
		/**
		 * Loads the typeface for fontName in the requested style and also passes the style to
		 * setTypeface, so the label gets that style applied; invalidate forces a redraw.
		 */
		public void setTypeFace(int AttributeType){
			PageUtils pageUtils = new PageUtils();
		label.setTypeface(pageUtils.loadTypeface(fontName, AttributeType), AttributeType);
		label.invalidate();
		}
	
		/**
		 * Scales like the chart's padding, except that a width of 1000 to 1200 with a height above
		 * 1700 uses a factor of 1 instead of 3, and the result goes on the label only. Example:
		 * top "5" stays 5 on 1080×1920 but becomes 15 on 1440×2560. A height of exactly 1700 still
		 * takes the factor of 3.
		 */
		public void setpadding(NSDictionary properties) {
			String padR = "";
			String padL = "";
			String padT = "";
			String padB = "";
			if (properties.containsKey("padding")) {

				NSDictionary paddingProper = (NSDictionary) properties
						.objectForKey("padding");
				padR = PageUtils.getStringValue(paddingProper, "right");
				padL = PageUtils.getStringValue(paddingProper, "left");
				padT = PageUtils.getStringValue(paddingProper, "top");
				padB = PageUtils.getStringValue(paddingProper, "bottom");
				int padr = 0, padl = 0, padt = 0, padb = 0;

				int reswidth = ScreenMetrics.getInstance()
						.getCurrentWidth();

				int resheight = ScreenMetrics.getInstance()
						.getCurrentHeight();
				if(reswidth >= 1000 && resheight >= 1700){
					if(reswidth<=1200 && resheight>1700){
						padr = Integer.parseInt(padR) * 1;
						padl = Integer.parseInt(padL) * 1;
						padt = Integer.parseInt(padT) * 1;
						padb = Integer.parseInt(padB) * 1;
					}
					else{
						padr = Integer.parseInt(padR) * 3;
						padl = Integer.parseInt(padL) * 3;
						padt = Integer.parseInt(padT) * 3;
						padb = Integer.parseInt(padB) * 3;
					}
				}
				else 
					if ((reswidth >= 600) && (resheight >= 1000)) {
						padr = Integer.parseInt(padR) * 2;
						padl = Integer.parseInt(padL) * 2;
						padt = Integer.parseInt(padT) * 2;
						padb = Integer.parseInt(padB) * 2;
					} else {
						padr = Integer.parseInt(padR);
						padl = Integer.parseInt(padL);
						padt = Integer.parseInt(padT);
						padb = Integer.parseInt(padB);
				}
				label.setPadding(padl, padt, padr, padb);
			}
		}

}
