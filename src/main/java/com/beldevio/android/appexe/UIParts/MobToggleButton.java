/*
 * Builds a toggle button from a plist dictionary describing one element of a data page. init reads
 * the dictionary once: base and view properties, a placeholder binding, actions, images, initial
 * state, titles and font. It then builds the state background and text and attaches the
 * checked-change listener. Every state change goes through toggleState, which writes "1" or "0"
 * under the element name into the page and, for user presses only, calls notifyToggled to send
 * actions from actionMap and MobGadget.gadgetEvents. Inside a list row, the row data is pushed to
 * the page before actions are sent, and the enclosing list is refreshed 500 ms later.
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.RecyclerView.CustomRecyclerview;
import com.beldevio.android.appexe.UIParts.RecyclerView.MObDBRecyclerView;
import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.variables.StringCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.tsl.tfpdev.R;

import java.util.HashMap;

@SuppressLint("UseValueOf")
public class MobToggleButton extends ToggleButton {

	private String normalTitle;
	private String selectedTitle;
	private UIAttributes.Font font;
	private Context context;
	private BaseProperties baseProperties;
	private TemplateResolver variable;
	private DataPageLayout page;
	/**
	 * Filled only by setActionProperties, so its keys are limited to "on", "off" and "clicked";
	 * each value is an NSArray of action messages passed to ActionMgr.
	 */
	private HashMap<String, NSArray> actionMap = new HashMap<String, NSArray>();// ---Stores
																						// action
																						// messages
																						// ---//
	private Drawable onDrawable;
	private Drawable offDrawable;
	private boolean inRow = false;
	/**
	 * Row-specific dispatch (the three-argument sendActionMessage plus a list refresh) needs both
	 * inRow true and this non-null; both are set together by setRowClick.
	 */
	private NSDictionary rowClickData = null;
	/**
	 * Only the four-argument constructor sets this; applyAttributes uses it to pick the images and
	 * to resolve valueField.
	 */
	private NSDictionary parentData= null;
	private String elementName;
	private String fontName;
	/**
	 * With no normalFont entry both flags stay "false", so init picks typeface style 0.
	 */
	private String fontStyle = "false";
	private String fontWeight = "false";

	public MobToggleButton(Context context, NSDictionary map, DataPageLayout j) {
		super(context);
		init(context, map, j);
	}
	
	public MobToggleButton(Context context, NSDictionary map, DataPageLayout j,NSDictionary data) {
		super(context);
		// Must be assigned before init, because applyAttributes reads parentData while building
		// the images and state.
		this.parentData=data;
		init(context, map, j);
	}
	
	/**
	 * Runs only from toggleState when fromUser is true. It sends, in order, the "on" or "off"
	 * actions, then "clicked", then matching gadget events. Example: switching on in a row with
	 * data, with both "on" and "clicked" present, sends two messages with the extra argument 1 and
	 * schedules two list refreshes.
	 */
	private void notifyToggled(boolean state){
		
		if (isInRow()) {
			if (this.rowClickData != null) {
				// Row data goes to the page first so the actions sent below can read the clicked
				// row.
				this.page.setRowClickPageData(rowClickData);
			}
		}
		if (state) {
			if ((actionMap != null) && actionMap.containsKey("on")) {
				if (isInRow() && this.rowClickData != null) {
					ActionMgr.getInstance().sendActionMessage(actionMap.get("on"),
							2, 1);
					this.refreshParentList();
				} else {
					ActionMgr.getInstance().sendActionMessage(actionMap.get("on"),
							2);
				}
			}
		} else {
			if ((actionMap != null) && actionMap.containsKey("off")) {
				if (isInRow() && this.rowClickData != null) {
					ActionMgr.getInstance().sendActionMessage(actionMap.get("off"),
							2, 1);
					this.refreshParentList();
				} else {
					ActionMgr.getInstance().sendActionMessage(actionMap.get("off"),
							2);
				}
			}
		}
		if ((actionMap != null) && actionMap.containsKey("clicked")) {
			if (isInRow() && this.rowClickData != null) {
				ActionMgr.getInstance().sendActionMessage(actionMap.get("clicked"),
						2, 1);
				this.refreshParentList();
			} else {
				ActionMgr.getInstance().sendActionMessage(actionMap.get("clicked"),
						2);
			}
		}
		try{
		// Keys have the form name$event. Actions under "on" are sent when the new state is on, and
		// those under "off" when it is off. A key with no "$" throws on keys[1], and the catch then skips all
		// remaining keys.
		for(String key:MobGadget.gadgetEvents.keySet()){
			String[] keys = key.split("\\$");
			// The part before "$" is compared with the element name ignoring case, so "Switch1$on"
			// matches an element named "switch1".
			if (this.elementName.equalsIgnoreCase((keys[0])))
				for (NSArray action : MobGadget.gadgetEvents.get(key)) {
					if ((state && keys[1].equalsIgnoreCase("on")) ||
							(!state && keys[1].equalsIgnoreCase("off"))) {
						ActionMgr.getInstance().sendActionMessage(action,
								2);
					}
				}
		}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * "text" takes precedence over "fieldname". The binding is made only when the string holds a
	 * placeholder: it is registered on the page under the element name, and each resolved value is
	 * passed to toggleState with fromUser false, so data updates move the state without sending
	 * actions.
	 */
	private void bindFieldName(NSDictionary map,DataPageLayout dpp){
		String str = null;
		if(map.containsKey("text")){
			str = PageUtils.getStringValue(map, "text");
		}else if(map.containsKey("fieldname")){
			str = PageUtils.getStringValue(map, "fieldname");
		}
		if(str!=null && PageUtils.containsPlaceholder(str)){
			dpp.putParam(PageUtils.getStringValue(map, "name"), str);
			variable = new TemplateResolver(str, new StringCallback() {
				@Override
				public void onResult(String newValue) {
					toggleState(newValue,false);
				}
			});
			if(com.beldevio.android.appexe.UIParts.variables.TemplateResolver.lastResult!=null){
				
			}
		}
	}

	/**
	 * The selected image is used when checked and the normal image when unchecked, with built-in
	 * drawables as fallbacks. Both entries require state_enabled, so a disabled button matches
	 * neither.
	 */
	private void applyBackground() {
		StateListDrawable stateListDrawable = new StateListDrawable();
		if (onDrawable != null) {
			stateListDrawable.addState(new int[] {
					android.R.attr.state_enabled, android.R.attr.state_checked },
					onDrawable);
		} else {
			stateListDrawable.addState(new int[] {
					android.R.attr.state_enabled, android.R.attr.state_checked },
					context.getResources().getDrawable(R.drawable.toggle_on));
		}

		if (offDrawable != null) {
			stateListDrawable.addState(new int[] {
					android.R.attr.state_enabled,
					-android.R.attr.state_checked
			}, offDrawable);
		} else {
			stateListDrawable.addState(new int[] {
					android.R.attr.state_enabled,
					-android.R.attr.state_checked
			}, context.getResources().getDrawable(R.drawable.toggle_off));
		}
		this.setBackgroundDrawable(stateListDrawable);
	}

	/*
	 * setText is equal to setTextOff or setTextOn programmatically only
	 */
	private void applyText() {
		// Must run after applyAttributes, since the initial checked state and the resolved titles
		// are both set there.
		setTextOn((selectedTitle.length() > 0) ? selectedTitle : "");
		setTextOff((normalTitle.length() > 0) ? normalTitle : "");
		setText(isChecked() ? (selectedTitle.length() > 0) ? selectedTitle : ""
				: (normalTitle.length() > 0) ? normalTitle : "");
	}

	private void attachListener() {
		this.setOnCheckedChangeListener(checkedChangeListener);
	}

	/**
	 * This fires for programmatic changes as well as touches; isPressed separates a touch, so only
	 * a touch causes actions to be sent.
	 */
	public CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				toggleState("on",buttonView.isPressed());
			} else {
				toggleState("off",buttonView.isPressed());
			}

		}
	};

	/**
	 * Several steps can set the state: "on", then "fieldname"/"value", then "valueField", then
	 * MobGadget overrides, and the last recognised value wins. Each call uses fromUser false, so
	 * no actions are sent, but each one writes the page value.
	 */
	private void applyAttributes(NSDictionary map, DataPageLayout dpp) {
		if (map.containsKey("actions")) {

			setActionProperties((NSDictionary) map.get("actions"));
		}
		offDrawable = ViewAttributes.getNormalImage(map,parentData);
		onDrawable = ViewAttributes.getSelectedImage(map,parentData);

		if (map.containsKey("on")) {
			String on=Boolean.toString(ViewAttributes.isOn(map));
			toggleState(on,false);
		}

		// "fieldname" takes precedence over "value". An empty result leaves the state alone, and
		// an unrecognised word makes toggleState return -1 without changes.
		if (map.containsKey("fieldname") || map.containsKey("value")) {
			String val= PageUtils.getStringValue(
							map, map.containsKey("fieldname") ? "fieldname" : "value");
			String value = PageUtils.resolveExpression(
					dpp.getPageData(),val,map);
			if(!value.equalsIgnoreCase("")){
				toggleState(value,false);
			}

		} if (map.containsKey("valueField")) {
			String valueField = PageUtils.getStringValue(map, "valueField");
			String value = "";
			// Two-step lookup: valueField is first resolved against the row's parentData. A
			// non-empty result replaces the expression, which is then resolved against page data.
			// This lets a row field hold an expression.
			if (parentData != null) {
				value = PageUtils.resolveExpression(parentData, valueField,map);
				if (!value.equalsIgnoreCase("")) {
					valueField = value;
				}
			}
			value = PageUtils.resolveExpression(
					dpp.getPageData(), valueField,map);
			if(!value.equalsIgnoreCase("")){
				toggleState(value,false);
			}
		}
		
		if (map.containsKey("normalFont")) {
			font = ViewAttributes.getNormalFont(map);
			setGravity(PageUtils.parseTextAlignment(font.family));
		}
		
		if (map.containsKey("verticalAlignment")) {
			// Runs after the normalFont step and overwrites the gravity set there, combining it
			// with the font family when one was read.
			setGravity(PageUtils.parseCombinedGravity(PageUtils.getStringValue(map, "verticalAlignment"),font == null ? null : font.family));
		}
		
		if (map.containsKey("normalTitle")) {
			normalTitle = PageUtils.getStringValue(map, "normalTitle");
		}
		// The TemplateResolver variable syntax is checked first; page-data placeholder resolution
		// is tried only when it does not apply.
		if (normalTitle!=null && com.beldevio.android.appexe.UIParts.variables.TemplateResolver.containsVariable(normalTitle)) {
			normalTitle = com.beldevio.android.appexe.UIParts.variables.TemplateResolver.resolve(normalTitle, map);
		} else if (normalTitle!=null && PageUtils.containsPlaceholder(normalTitle)) {
			normalTitle = PageUtils.resolveExpression(
					dpp.getPageData(), normalTitle,null);

		}
		if (map.containsKey("selectedTitle")) {
			selectedTitle = PageUtils.getStringValue(map, "selectedTitle");
		}
		if (selectedTitle!=null && com.beldevio.android.appexe.UIParts.variables.TemplateResolver.containsVariable(selectedTitle)) {
			selectedTitle = com.beldevio.android.appexe.UIParts.variables.TemplateResolver.resolve(selectedTitle, map);
		} else if (selectedTitle!=null && PageUtils.containsPlaceholder(selectedTitle)) {
			selectedTitle = PageUtils.resolveExpression(
					dpp.getPageData(), selectedTitle,null);

		}
		
		String underLine = PageUtils.getStringValue(map, "underline");
		if (map.containsKey("underline") && underLine.equalsIgnoreCase("true")) {
			// OR-ing keeps the existing paint flags, so underline and strikeout can both apply.
			this.setPaintFlags(this.getPaintFlags()
					| Paint.UNDERLINE_TEXT_FLAG);
		}

		String strikeoutValue = PageUtils.getStringValue(map, "strikeout");
		if (map.containsKey("strikeout") && strikeoutValue.equalsIgnoreCase("true")) {
			this.setPaintFlags(this.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		// objectNames, propertyNames and propertyValues are read as parallel lists by index.
		// Matching entries can turn the button on (never off) and replace either title; these
		// values are used as given, without placeholder resolution.
		if (MobGadget.objectNames != null) {
			for (int j = 0; j < MobGadget.objectNames.size(); j++) {
				String objectName = MobGadget.objectNames.get(j);
				if (PageUtils
						.containsPlaceholder(objectName)) {
					objectName = PageUtils.resolveExpression(page.getPageData(), objectName,null);
				}
				if (this.elementName
						.equalsIgnoreCase(objectName)) {
					if ("on".equalsIgnoreCase(MobGadget.propertyNames.get(j))) {
						if (Boolean.parseBoolean(MobGadget.propertyValues.get(j))) {
							toggleState("on",false);
						}
					}
					if ("normalTitle".equalsIgnoreCase(MobGadget.propertyNames.get(j))) {
						normalTitle  = MobGadget.propertyValues.get(j);
					}
					if ("selectedTitle".equalsIgnoreCase(MobGadget.propertyNames.get(j))) {
						selectedTitle = MobGadget.propertyValues.get(j);
					}
					
				}
			}
		}
	}

	/**
	 * Order matters: page and elementName are set before any toggleState call, because toggleState
	 * writes the page under elementName. The titles start empty for applyText.
	 * checkedChangeListener is a field initializer, so it is already non-null here.
	 */
	private void init(Context context, NSDictionary map, DataPageLayout j) {
		baseProperties = new BaseProperties(j);
		elementName=ViewAttributes.getName(map);
		page=j;
		setId(PageUtils
				.getViewId(elementName));
		selectedTitle = new String();
		normalTitle = new String();
		map.objectForKey("title");
		this.context = context;
		MobUIProperty.applyBaseProperties(this.baseProperties, map, 1);
		MobUIProperty.applyViewProperties(this, map, j);
		bindFieldName(map, j);
		applyAttributes(map, j);
		applyBackground();
		applyText();
		// fontName must be set before setTypeFace, which loads the typeface by this name.
		this.fontName = "system";
		if(map.get("normalFont") != null && ((NSDictionary) map.get("normalFont")).containsKey("fontName")) {
			this.fontName = PageUtils.getStringValue(
					(NSDictionary) map.get("normalFont"), "fontName");
		}
		
		if(map.get("normalFont") != null && ((NSDictionary) map.get("normalFont")).containsKey("fontWeight")) {
			this.fontWeight = PageUtils.getStringValue(
					(NSDictionary) map.get("normalFont"), "fontWeight");
		}
		
		if(map.get("normalFont") != null && ((NSDictionary) map.get("normalFont")).containsKey("fontStyle")) {
			this.fontStyle = PageUtils.getStringValue(
					(NSDictionary) map.get("normalFont"), "fontStyle");
		}
		   // Codes follow Typeface constants: 0 normal, 1 bold, 2 italic, 3 bold italic. A value
		   // such as "bold" matches no branch and leaves the typeface unchanged.
		   if(fontWeight.equalsIgnoreCase("true") && fontStyle.equalsIgnoreCase("false")) {
		       	setTypeFace(1);
		     } else if(fontWeight.equalsIgnoreCase("false") && fontStyle.equalsIgnoreCase("true")) { 
		       	setTypeFace(2);
		     } else if(fontWeight.equalsIgnoreCase("true") && fontStyle.equalsIgnoreCase("true")) { 
		        setTypeFace(3);
		     } else if(fontWeight.equalsIgnoreCase("false") && fontStyle.equalsIgnoreCase("false")) {
		       	setTypeFace(0);
		     }
		if (this.font != null) {
			// Applied after applyText so the font is sized against the current text and the frame
			// height.
			PageUtils.applyFontToView(this,
					this.font, this.baseProperties.getFrame().height,this.getText().toString());
		}
		attachListener();
		this.setPadding(5, 5, 5, 5);
		this.baseProperties.applyHiddenState(this, map);
	}

	private void setActionProperties(NSDictionary prop) {
		// contentEquals is case-sensitive here, unlike the ignore-case comparisons elsewhere; keys
		// other than the three action names are dropped.
		for (String key : prop.allKeys()) {
			if (key.contentEquals("on")) {
				if ((NSArray) prop.get(key) != null) {
					actionMap.put(key, (NSArray) prop.get(key));
				}

			}
			if (key.contentEquals("off")) {
				if ((NSArray) prop.get(key) != null) {
					actionMap.put(key, (NSArray) prop.get(key));
				}
			}
			if (key.contentEquals("clicked")) {
				if ((NSArray) prop.get(key) != null) {
					actionMap.put(key, (NSArray) prop.get(key));
				}

			}
		}
	}
	
	public boolean isInRow() {
		return inRow;
	}

	void refreshParentList() {
		// Posted with a 500 ms delay on the current thread's looper. The ancestor walk expects a
		// MobTileList four levels up, or a CustomRecyclerview three levels up with a
		// MObDBRecyclerView four levels above that. A detached view has a null parent, so the walk
		// throws and only a stack trace is printed.
		final MobToggleButton toggle=this;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try{
				if (toggle.getParent().getParent().getParent()
						.getParent() instanceof MobTileList) {
					((MobTileList) toggle.getParent().getParent()
							.getParent().getParent()).refreshLocal();
				} else if (toggle.getParent().getParent().getParent() instanceof CustomRecyclerview) {
					CustomRecyclerview parent =   (CustomRecyclerview) toggle.getParent().getParent().getParent();
					if (parent.getParent().getParent().getParent().getParent() instanceof MObDBRecyclerView)
						((MObDBRecyclerView) parent.getParent().getParent()
								.getParent().getParent()).reload();
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 500);
	}
	
	public BaseProperties getBaseProperties() {
		return this.baseProperties;
	}

	public void setRowClick(boolean inRow, NSDictionary rowClickData) {
		this.inRow=inRow;
		this.rowClickData=new NSDictionary();
		this.rowClickData=rowClickData;
	}
	
	
	/*
	 * Setter methods start
	 */

	public void setTextForState(String text, boolean state) {
		if (state) {
			this.setTextOn(text);
		} else {
			this.setTextOff(text);
		}

	}

	/*
	 * Returns -1 for an unrecognised value, 1 when the actions were fired, -2 otherwise.
	 */
	public int toggleState(String val, boolean fromUser) {
		boolean state;
		// Words are matched ignoring case: "Yes" or "1" turn it on, "No" or "0" turn it off.
		// Anything else, such as "2", returns -1 before any page write.
		if (val.equalsIgnoreCase("on") || val.equalsIgnoreCase("yes") || val.equalsIgnoreCase("true") || val.equalsIgnoreCase("1")) {
			if(!isChecked()) {
				// The listener is detached around setChecked so the change does not call back into
				// toggleState and send actions a second time.
				this.setOnCheckedChangeListener(null);
				this.setChecked(true);
				setOnCheckedChangeListener(checkedChangeListener);
			}
			state = true;
			
			
		} else if (val.equalsIgnoreCase("off") || val.equalsIgnoreCase("no") || val.equalsIgnoreCase("false") || val.equalsIgnoreCase("0")) {
			if(isChecked()){
				this.setOnCheckedChangeListener(null);
				this.setChecked(false);
				setOnCheckedChangeListener(checkedChangeListener);
			}
			state = false;
		} else {
			return -1;
		}
		// The page value is written even when the state did not change, so repeated calls keep the
		// page in step with the button.
		String boolText = Boolean.toString(isChecked());
		page.putUpdatedData(elementName, new NSString(boolText.equalsIgnoreCase("true") ? "1" : "0"));
		PageUtils.putPageValue(page, elementName, new NSString(boolText.equalsIgnoreCase("true") ? "1" : "0"));
		if(fromUser){
			notifyToggled(state);
		}
		
		return fromUser?1:-2;
	}

	public int setClickableState(MobToggleButton toggle, boolean state) {
		// Acts on the given toggle, not on this one. It returns -2 when clickability already
		// matches state; otherwise it sets it and returns 1.
		if((toggle.isClickable() && state) || (!toggle.isClickable() && !state)) {
			return -2;
		}else if((toggle.isClickable() && !state) || (!toggle.isClickable() && state)) {
			toggle.setClickable(state);
		}
		return 1;
	}

	public void setFontColor(int color) {
		this.setTextColor(color);
	}

	public void setTypeFace(int style) {
		// The same style code is passed to loadTypeface and setTypeface, so the loaded face and
		// the synthetic style agree.
		PageUtils pageUtils = new PageUtils();
		Typeface fontType = pageUtils.loadTypeface(fontName, style);
		this.setTypeface(fontType, style);
		this.invalidate();
	}
}
