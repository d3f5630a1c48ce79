/*
 * Builds a horizontal search bar from a plist property dictionary: an EditText inside a rounded,
 * themed LinearLayout. The field's colors, font, border, placeholder and starting text come from
 * that dictionary and from per-element overrides in MobGadget's static lists. The constructor runs
 * in a fixed order: it parses properties into fields, creates the field, builds styles and icons
 * from those fields, and only then attaches the text watcher. Edits flow through the watcher into
 * the page's value store under the element id and out as ActionMgr messages, while touches and the
 * keyboard search key fire their own actions. Other code sets the text through setTextValue or the
 * BaseProperties value listener.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.variables.StringCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.tsl.tfpdev.R;

import java.util.HashMap;

public class MobSearchBar extends LinearLayout {

	private String placeHolder;
	private String titleText;
	private String barStyle;
	private String fontName;
	/**
	 * Kept as the strings "true" or "false" so the constructor can map the pair to a Typeface
	 * style; any other value matches no branch there and no typeface is set.
	 */
	private String fontWeight = "false";
	private String fontStyle = "false";
	private UIAttributes.Font font;

	private int tintColor;
	private int backgroundColor;

	private int borderColor;
	/**
	 * Only used as a gate: the border layers are built only when this and borderWeight are both
	 * above zero.
	 */
	private float borderAlpha;
	private int borderWeight;
	private int hintColor;

	private Drawable searchIcon;
	private Drawable clearIcon;

	private BaseProperties baseProperties;
	private DataPageLayout page;
	private NSDictionary properties;
	/**
	 * Maps an event name such as "SearchClicked" to the action array sent to ActionMgr; filled by
	 * setActionProperties.
	 */
	private HashMap<String, NSArray> actions;

	private String pageId;
	private String elementId;

	private EditText searchField;

	private TemplateResolver textBinding;

	public MobSearchBar(Context context, NSDictionary properties,
			DataPageLayout page) {
		super(context);
		actions = new HashMap<String, NSArray>();
		baseProperties = new BaseProperties(page);
		this.properties = properties;
		this.page = page;

		setOrientation(HORIZONTAL);

		this.elementId = ViewAttributes.getName(properties);
		setId(PageUtils.getViewId(elementId));
		this.pageId = page.getPageID();

		searchIcon = null;
		tintColor = Color.BLACK;
		backgroundColor = Color.WHITE;
		placeHolder = new String("");
		titleText = new String("");

		// The frame from applyBaseProperties must exist before applyStyles and setFontSize read
		// its height.
		MobUIProperty.applyBaseProperties(baseProperties, this.properties, 1);
		// The first pass fills font, barStyle, colors, border and text fields so initEditText and
		// applyStyles can use them; setActionProperties uses put, so the second pass below
		// overwrites the same keys instead of adding duplicates.
		setProperties(this.properties);

		initEditText(page);

		initTextBinding(properties, page);
		setProperties(properties);

		MobUIProperty.applyViewProperties(this, properties, page);
		// Runs before the typeface is chosen below, so setTypeFace later overrides only the style
		// and family.
		applyTextStyle();
		fontName = "system";
		if (properties.containsKey("font") && ((NSDictionary) properties.objectForKey("font")).containsKey("fontName")) {
			fontName = PageUtils.getStringValue((NSDictionary) properties.objectForKey("font"), "fontName");
		}
		if (properties.containsKey("font") && ((NSDictionary) properties.objectForKey("font")).containsKey("fontWeight")) {
			fontWeight = PageUtils.getStringValue((NSDictionary) properties.objectForKey("font"), "fontWeight");
		}
		if (properties.containsKey("font") && ((NSDictionary) properties.objectForKey("font")).containsKey("fontStyle")) {
			fontStyle = PageUtils.getStringValue((NSDictionary) properties.objectForKey("font"), "fontStyle");
		}
		// Example: fontWeight "true" and fontStyle "true" selects BOLD_ITALIC, while fontWeight
		// "bold" matches no branch and leaves the typeface untouched.
		if (fontWeight.equalsIgnoreCase("true") && fontStyle.equalsIgnoreCase("false")) {
			setTypeFace(Typeface.BOLD);
		} else if (fontWeight.equalsIgnoreCase("false") && fontStyle.equalsIgnoreCase("true")) {
			setTypeFace(Typeface.ITALIC);
		} else if (fontWeight.equalsIgnoreCase("true") && fontStyle.equalsIgnoreCase("true")) {
			setTypeFace(Typeface.BOLD_ITALIC);
		} else if (fontWeight.equalsIgnoreCase("false") && fontStyle.equalsIgnoreCase("false")) {
			setTypeFace(Typeface.NORMAL);
		}

		// Needs barStyle, colors, border settings and the frame height, which all come from the
		// calls above.
		applyStyles();
		setupMainValueListener();
		addView(searchField);

		// Sets the starting text before the watcher exists, so this initial value fires no
		// textDidChanged or gadget actions; setTextValue writes the page value itself.
		applyPlaceholderAndText(properties, page);
		addTextListener();

		setupListeners();
		baseProperties.applyHiddenState(this, properties);
	}

	private TextWatcher createTextWatcher() {
		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the clear icon whenever the field holds any character; emptying it leaves
				// only the search icon.
				if (s.length() > 0) {
					MobSearchBar.this.setClearButtonVisible(true,
							baseProperties.getFrame().height);
				} else {
					MobSearchBar.this.setClearButtonVisible(false,
							baseProperties.getFrame().height);
				}

				// Mirrors every edit into the page found by pageId, so other elements can read the
				// current query by this element's id.
				if (elementId != null && elementId.length() > 0) {
					PageUtils.putPageValue(PageUtils.getPageByKey(pageId),
							elementId, new NSString(s.toString()));
				}

				// All three editing actions fire on every text change, not on focus changes.
				if (actions != null && actions.containsKey("textDidChanged")) {
					ActionMgr.getInstance().sendActionMessage(
							actions.get("textDidChanged"), 1);
				}
				if (actions != null && actions.containsKey("textBeginEditing")) {
					ActionMgr.getInstance().sendActionMessage(
							actions.get("textBeginEditing"), 1);
				}
				if (actions != null && actions.containsKey("texEndEditing")) {
					ActionMgr.getInstance().sendActionMessage(
							actions.get("texEndEditing"), 1);
				}

				// Gadget event keys have the form "elementId$eventName"; for example
				// "search1$textDidChanged" splits into "search1" and "textDidChanged" and matches
				// elementId "search1" case-insensitively. A key without "$" throws on eventKey[1],
				// and the catch ends the whole loop silently.
				try{
					for(String key : MobGadget.gadgetEvents.keySet()){
						String[] eventKey = key.split("\\$");
						if(elementId.equalsIgnoreCase(eventKey[0])){
							for(NSArray eventActions : MobGadget.gadgetEvents.get(key)){
								if(eventKey[1].equalsIgnoreCase("textDidChanged") || eventKey[1].equalsIgnoreCase("textBeginEditing") || eventKey[1].equalsIgnoreCase("texEndEditing")){
									ActionMgr.getInstance().sendActionMessage(eventActions, 1);
								}
							}
						}
					}
				}
				catch(Exception e){}
			}
		};
	}

	// --- Initialization ---
	private void initEditText(DataPageLayout page) {
		// These params size the bar itself to fill its parent, and are set before
		// applyViewProperties runs later in the constructor.
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(ll);
		setFocusable(true);
		setClickable(true);
		setPadding(5, 5, 5, 5);

		searchField = new EditText(AppMgr.getInstance().getContext());
		searchField
				.setLayoutParams(new LinearLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.MATCH_PARENT,
						android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		// The cursor stays hidden until the first touch, when the touch listener turns it on.
		searchField.setCursorVisible(false);
		searchField.setPadding(5, 5, 5, 5);
		// Makes the keyboard show a search key, whose press reaches onEditorAction as
		// IME_ACTION_SEARCH.
		searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

	private void initTextBinding(NSDictionary properties, DataPageLayout page) {
		// A binding is made only when the text holds a placeholder; plain text is applied later
		// through titleText.
		String textValue = PageUtils.getStringValue(properties, "text");
		if (textValue != null && PageUtils.containsPlaceholder(textValue)) {
			page.putParam(PageUtils.getStringValue(properties, "name"),
					textValue);
			StringCallback callback = new StringCallback() {
				@Override
				public void onResult(String data) {
					// Null or empty results are ignored, so the field keeps its previous text
					// rather than being cleared.
					if (data != null && data.length() > 0) {
						searchField.setText(data);
						baseProperties.setValue(data);

						page.putPageData(elementId, new NSString(data));
					}
				}
			};
			textBinding = new TemplateResolver(textValue, callback);
		}
	}

	private void applyStyles() {
		// --- SearchField Background ---
		GradientDrawable searchFieldBg = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						backgroundColor, backgroundColor });
		// Alpha 255 is used for the Black and Blue styles; other styles lower it to 125 for the
		// main gradient.
		int a = 0xff;
		searchFieldBg.setAlpha(a);
		searchFieldBg.setCornerRadius(30);
		ImageLoader.setViewBackground(searchField, searchFieldBg);

		// --- Decide color theme based on barStyle ---
		if (barStyle == null)
			barStyle = "";
		// These branches replace any tintColor read from the properties; hintColor here is the
		// gradient's second color, not the hint text color.
		if (barStyle.equalsIgnoreCase("Black")) {
			tintColor = Color.BLACK;
			hintColor = Color.BLACK;
		} else if (barStyle.equalsIgnoreCase("Blue")) {
			tintColor = 0xFF8F9BC4;
			hintColor = 0xFF5566A1;
		} else {
			tintColor = barStyle.equalsIgnoreCase("White") ? Color.WHITE : Color.GRAY;
			hintColor = Color.LTGRAY;
			a = 125;
		}
		int[] gradColors = { tintColor, hintColor };
		GradientDrawable main = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, gradColors);
		main.setAlpha(a);
		main.setCornerRadius(30);

		// --- Search Icon ---
		int h = baseProperties.getFrame().height - 10;
		searchIcon = PageUtils.scaleDrawable(AppMgr.getInstance().getContext()
				.getResources().getDrawable(R.drawable.ico_search00), h, h);
		// Width is used for both bounds dimensions, keeping the hit rectangle square from (0,0).
		searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(),
				searchIcon.getIntrinsicWidth());

		// --- Clear/Cancel Icon ---
		clearIcon = PageUtils.scaleDrawable(AppMgr.getInstance().getContext()
				.getResources()
				.getDrawable(android.R.drawable.ic_notification_clear_all), h,
				h);
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(),
				clearIcon.getIntrinsicWidth());

		// --- Border and Inset Setup ---
		Drawable finalBackground = main;
		// Layers are stacked bottom to top: a full border-colored shape, the background inset by
		// borderWeight on every side so a ring of that width shows, and a transparent top layer.
		// With borderWeight 2 the ring is 2px wide.
		if (borderAlpha > 0 && borderWeight > 0) {
			int[] bgColors = { backgroundColor, backgroundColor,
					backgroundColor };
			int[] borColors = { borderColor, borderColor, borderColor };
			int[] outColors = { 0x00000000, 0x00000000, 0x00000000 };

			GradientDrawable a_bg = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, bgColors);
			GradientDrawable a_border = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, borColors);
			GradientDrawable a_outline = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, outColors);

			a_bg.setCornerRadius(30);
			a_border.setCornerRadius(30);
			a_border.setSize(borderWeight, borderWeight);
			Drawable bg = new InsetDrawable(a_bg, borderWeight, borderWeight,
					borderWeight, borderWeight);
			Drawable bd = a_border;
			Drawable ol = a_outline;
			Drawable[] ds = new Drawable[] { bd, bg, ol };
			// Padding the bar by the border width keeps the EditText inside the ring instead of
			// covering it.
			setPadding(borderWeight, borderWeight, borderWeight, borderWeight);
			finalBackground = new LayerDrawable(ds);
		}

		// Without a border the bar shows the barStyle gradient; with one it shows the layered ring
		// and the gradient is unused.
		ImageLoader.setViewBackground(this, finalBackground);
	}

	private void setClearButtonVisible(boolean visible, int height) {
		if (visible) {
			// The search icon stays on the left in both states; only the right-side clear icon
			// toggles.
			searchField.setCompoundDrawables(searchIcon, null, clearIcon, null);
		} else {
			searchField.setCompoundDrawables(searchIcon, null, null, null);
		}
	}

	private void setupListeners() {

		searchField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				searchField.setCursorVisible(true);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int touchX = (int) event.getX();
					int touchY = (int) event.getY();
					// The search hit test compares view coordinates with the icon bounds, that is,
					// the top-left square of the icon's size.
					if (searchIcon != null
							&& searchIcon.getBounds().contains(touchX, touchY)) {
						if (actions != null
								&& actions.containsKey("SearchClicked")) {
							ActionMgr.getInstance().sendActionMessage(
									actions.get("SearchClicked"), 2);
						}
					}
					if (clearIcon != null) {
						Rect b = clearIcon.getBounds();
						// touchX is compared against getWidth(), which is the field's right edge
						// in view coordinates, minus the icon width.
						if (touchX >= (v.getWidth() - b.width())
								&& touchX <= (v.getWidth() - v.getPaddingRight())
								&& touchY >= v.getPaddingTop()
								&& touchY <= (v.getHeight() - v
										.getPaddingBottom())) {
							if (actions != null
									&& actions.containsKey("CancelClicked")) {
								ActionMgr.getInstance().sendActionMessage(
										actions.get("CancelClicked"), 2);
							}
						}
					}
				}
				// Returning false lets the EditText still take focus and place the cursor.
				return false;
			}
		});

		searchField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up of the hardware search key fires, so a single press sends the
				// action once.
				if (keyCode == KeyEvent.KEYCODE_SEARCH && actions != null
						&& event.getAction() == KeyEvent.ACTION_UP
						&& actions.containsKey("SearchClicked")) {
					ActionMgr.getInstance().sendActionMessage(
							actions.get("SearchClicked"), 2);
				}
				return false;
			}
		});

		searchField
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
												  KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								&& actions != null
								&& actions.containsKey("SearchClicked")) {
							ActionMgr.getInstance().sendActionMessage(
									actions.get("SearchClicked"), 2);
						}
						// Returning false keeps the default editor-action handling running after
						// the action is sent.
						return false;
					}
				});
	}

	private void applyTextStyle() {
		searchField.setSingleLine(true);
		// The font is applied to the whole bar, scaled by the frame height and current text.
		PageUtils.applyFontToView(this, font, baseProperties.getFrame().height,
				searchField.getText().toString());
		applyGravity();
	}

	private void addTextListener() {
		searchField.addTextChangedListener(createTextWatcher());
	}

	private void applyGravity() {
		// font must already be set by setProperties, which always assigns it.
		searchField.setGravity(font.alignment);
	}

	private void applyPlaceholderAndText(NSDictionary properties,
										 DataPageLayout page) {
		setPlaceHolderText(placeHolder);
		boolean populated = false;
		// An empty titleText leaves the field empty with only the placeholder hint and no clear
		// icon.
		if (titleText.length() > 0) {
			setTextValue(titleText, page);
			populated = true;
		}
		setClearButtonVisible(populated, baseProperties.getFrame().height);
	}

	private void setActionProperties(NSDictionary properties) {
		// Only these five event names are kept; other keys in the actions dictionary are ignored.
		// Each value is cast to NSArray.
		for (String key : properties.allKeys()) {
			if (key.contentEquals("textBeginEditing")
					|| key.contentEquals("texEndEditing")
					|| key.contentEquals("textDidChanged")
					|| key.contentEquals("SearchClicked")
					|| key.contentEquals("CancelClicked")) {
				actions.put(key, (NSArray) properties.objectForKey(key));
			}
		}
	}

	private void setProperties(NSDictionary properties) {
		if (properties.containsKey("actions")) {
			setActionProperties((NSDictionary) properties.objectForKey("actions"));
		}

		if (properties.containsKey("font")) {
			font = PageUtils.parseFont((NSDictionary) properties.objectForKey("font"));
			if (properties.containsKey("verticalAlignment")) {
				// The vertical alignment string is combined with the font family to yield one
				// gravity value.
				font.alignment = PageUtils.parseCombinedGravity(
						PageUtils.getStringValue(properties, "verticalAlignment"),
						font.family);
			} else {
				font.alignment = Gravity.LEFT;
			}
		} else {
			// Default font when the dictionary has none: size 12 and left-aligned.
			font = new UIAttributes.Font();
			font.size = 12.0f;
			font.family = "center";
			font.alignment = Gravity.LEFT;
			font.weight = Color.BLACK;
		}

		if (properties.containsKey("barStyle"))
			barStyle = PageUtils.getStringValue(properties, "barStyle");

		if (properties.containsKey("placeHolder"))
			placeHolder = ViewAttributes.readString(properties, "placeHolder");

		if (properties.containsKey("Title") || properties.containsKey("title")) {
			titleText = ViewAttributes.getTitle(properties);
		}

		// Read after the title, so "text" wins when both keys are present.
		if (properties.containsKey("text")) {
			titleText = ViewAttributes.getText(properties);
		}

		if (properties.containsKey("tintColor"))
			tintColor = ViewAttributes.getTintColor(properties, Color.BLACK);
		if (properties.containsKey("backgroundColor")) {
			backgroundColor = ViewAttributes.getBackgroundColor(properties,
					Color.WHITE);
		}
		if (properties.containsKey("borderWeight"))
			borderWeight = ViewAttributes.readInt(properties, "borderWeight");
		if (properties.containsKey("borderColor")) {
			// Alpha is read from the "alpha" entry of the borderColor dictionary, separately from
			// the color itself.
			borderAlpha = Float.parseFloat(ViewAttributes.readString(
					(NSDictionary) properties.objectForKey("borderColor"), "alpha"));
			borderColor = ViewAttributes.getBorderColor(properties, 0);

		}

		// Overrides live in three parallel lists indexed alike: objectNames, propertyNames and
		// propertyValues. Entries whose resolved name matches this element overwrite dictionary
		// values, and later entries win over earlier ones.
		if (MobGadget.objectNames != null) {
			for (int i = 0; i < MobGadget.objectNames.size(); i++) {
				String name = MobGadget.objectNames.get(i);
				// Object names may be placeholders, resolved against the current page data before
				// comparing.
				if (PageUtils.containsPlaceholder(name)) {
					name = PageUtils.resolveExpression(page.getPageData(), name, null);
				}
				if (elementId.equalsIgnoreCase(name)) {
					if ("barStyle".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
						barStyle = MobGadget.propertyValues.get(i);
					}
					if ("placeHolder".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
						placeHolder = MobGadget.propertyValues.get(i);
					}
					if ("Title".equalsIgnoreCase(MobGadget.propertyNames.get(i))
							|| "title".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
						titleText = MobGadget.propertyValues.get(i);
					}
					if ("text".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
						titleText = MobGadget.propertyValues.get(i);
					}

					if ("borderWeight".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
						// An unparsable number keeps the earlier borderWeight, and the same holds
						// for alpha below.
						try{
							borderWeight = Integer.parseInt(MobGadget.propertyValues.get(i));
						}
						catch(Exception e){}
					}
					if ("borderColor.alpha".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
						try{
							borderAlpha = Float.parseFloat(MobGadget.propertyValues.get(i));
						}
						catch(Exception e){}
					}
				}
			}
		}
	}

	private void setupMainValueListener() {
		this.baseProperties
				.setValueListener(new BaseProperties.mainValueListener() {
					@Override
					public int resolve(DataPageLayout parentPage, Object value) {
						// Returns -1 for null or non-String values, where the cast fails and is
						// caught, and 1 after the text is applied.
						if (value == null) {
							return -1;
						} else {
							String inputStr = null;
							try {
								inputStr = (String) value;
							} catch (Exception e) {
								return -1;
							}
							setTextValue(inputStr, parentPage);
						}
						return 1;
					}
				});
	}

	// --- Public API ---

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	public TemplateResolver getVariable() {
		return textBinding;
	}

	public void setTextValue(String data, DataPageLayout parentPage) {
		// Template expressions are resolved against this view's properties first; only
		// non-template placeholders are resolved from page data.
		if (data != null && TemplateResolver.isDynamic(data)) {
			data = TemplateResolver.resolve(data, properties);
		} else if (data != null && PageUtils.containsPlaceholder(data)) {
			data = PageUtils.resolveExpression(parentPage.getPageData(), data, null);
		}
		// Once the watcher is attached this also updates the clear icon, writes the page value and
		// fires the change actions.
		searchField.setText(data);
		baseProperties.setValue(data);

		// Null and empty text are both stored as an empty NSString. A failure while storing, such
		// as a null page, is swallowed after the field is already updated.
		try {
			if (data != null && !data.equalsIgnoreCase("")) {
				parentPage.putPageData(elementId, new NSString(data));
			} else {
				parentPage.putPageData(elementId, new NSString(""));
			}
		} catch (Exception e) {}

	}

	public void setFontColor(int color) {
		searchField.setTextColor(color);
	}

	public void setFontSize(float size) {
		// Sizes of 20 or more are applied as given. Smaller sizes act only on short frames: a
		// height from 16 to 20 gives text size 10, and a height of 15 or less is raised to 15 and
		// also gets size 10. Heights from 21 to 25 return unchanged, and taller frames are left as
		// they are. Example: size 14 with height 12 sets height 15 and text size 10.
		if (size < 20) {
			if (baseProperties.getFrame().height <= 25) {
				if (baseProperties.getFrame().height <= 20
						&& baseProperties.getFrame().height > 15) {
				} else if (baseProperties.getFrame().height <= 15) {
					baseProperties.getFrame().height = 15;
				} else {
					return;
				}
				searchField.setTextSize(10);
			}
		} else {
			searchField.setTextSize(size);
		}
	}

	public void setPlaceHolderText(String text) {
		this.placeHolder = text;
		searchField.setHint(text);
	}

	public void setTypeFace(int style) {
		PageUtils pageUtils = new PageUtils();
		// fontName defaults to "system" unless the font dictionary names one; style is one of the
		// Typeface constants.
		Typeface typeface = pageUtils.loadTypeface(fontName, style);
		searchField.setTypeface(typeface, style);
	}
}
