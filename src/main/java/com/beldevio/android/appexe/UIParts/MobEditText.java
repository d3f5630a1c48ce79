package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.keyboard.KeypadDialog;
import com.beldevio.android.appexe.UIParts.listandtableview.RecordHolder;
import com.beldevio.android.appexe.UIParts.variables.StringCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.Logger;

import java.util.HashMap;
import java.util.List;

/**
 * The text field, text view and numeric field of a page: a LinearLayout wrapping an EditText.
 * Every change of the text is published to the page data under the element name (for a field of
 * a list row, into the row's record under its field name) and runs the "textDidChanged" actions.
 * Gaining focus runs "textBeginEditing" and losing it runs "texEndEditing" (also accepted as
 * "textEndEditing").
 *
 * <p>Keys read: name, viewType (TextView gives several lines, NumericField a number keyboard),
 * text (a "[key]" or "__TOKEN__" binding), placeHolder (or placeholder), secure, keyboardType,
 * editable, font, backgroundColor, borderColor, borderWeight, cornerRadius, actions, plus the
 * MobGadget overrides of text, placeHolder, keyboardType and secure.
 *
 * <p>When the page sets AppExeMain.counter to 1 (a "kbd_default" label of 1), a field that is not
 * secure opens the handwriting keyboard (KeypadDialog) instead of the system keyboard.
 */
public class MobEditText extends LinearLayout {

	private static final String BEGIN_EDITING = "textBeginEditing";
	private static final String DID_CHANGE = "textDidChanged";
	private static final String END_EDITING = "texEndEditing";
	private static final String END_EDITING_ALT = "textEndEditing";

	/**
	 * The text entry itself. Setting its text directly also publishes the value and runs the
	 * change actions.
	 */
	public EditText editText;

	private BaseProperties baseProperties;
	private DataPageLayout page;
	private NSDictionary properties;
	private String elementName;
	private String viewType = "TextField";
	private TemplateResolver variable;
	private final HashMap<String, NSArray> actions = new HashMap<String, NSArray>();

	private UIAttributes.Font font;
	private String fontWeight = "false";
	private String fontStyle = "false";
	private int backgroundColor = Color.WHITE;
	private int borderColor = Color.LTGRAY;
	private int borderWeight = 1;
	private int cornerRadius = 0;

	private String placeHolder = "";
	private String initialText = "";
	private String keyboardType = "Default";
	private boolean secure = false;
	private boolean editable = true;
	private boolean multiLine = false;

	/** 1 for a field of a page, whose value goes to the page data; 0 for a field of a list row. */
	private final int pageField;
	/** While true, text changes are published but run no actions. */
	private boolean silent = false;
	/** Set when the user switched from the handwriting keyboard to the system one. */
	private boolean softKeyboardChosen = false;

	private boolean partOfList = false;
	private NSDictionary listRecord;
	private List<NSDictionary> listData;
	private int positionInList;

	/**
	 * @param pageField 1 for a field of a page, 0 for a field of a list row
	 * @param positionInList the row position of a list field; setPositionInList replaces it
	 */
	public MobEditText(Context context, NSDictionary properties, DataPageLayout page,
			int pageField, int positionInList) {
		super(context);
		this.properties = properties;
		this.page = page;
		this.pageField = pageField;
		this.positionInList = positionInList;

		baseProperties = new BaseProperties(page);
		MobUIProperty.applyBaseProperties(baseProperties, properties, 1);

		elementName = ViewAttributes.getName(properties);
		setId(PageUtils.getViewId(elementName));
		if (properties.containsKey("viewType")) {
			viewType = PageUtils.getStringValue(properties, "viewType");
		}
		multiLine = "TextView".equalsIgnoreCase(viewType);
		if ("NumericField".equalsIgnoreCase(viewType)) {
			keyboardType = "NumberPad";
		}

		setProperties(properties);
		initEditText(context);
		bindText(properties, page);
		applyFont();
		applyBackground();
		applyInputType();
		registerValueListener();
		addView(editText);

		// The initial text and placeholder are set before the listeners are added, so filling in
		// the field runs no actions. The initial value is still published.
		editText.setHint(placeHolder);
		setInitialText(page);
		addListeners();

		if (!editable) {
			applyEditable(false);
		}
		baseProperties.applyHiddenState(this, properties);
	}

	private void initEditText(Context context) {
		setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setOrientation(VERTICAL);
		// The layout itself never takes focus, so a focus request on it reaches the EditText
		// whatever its descendant focusability.
		setFocusable(false);

		editText = new EditText(context);
		editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		editText.setPadding(5, 5, 5, 5);
		editText.setBackgroundColor(Color.TRANSPARENT);
		editText.setSingleLine(!multiLine);
		if (multiLine) {
			editText.setHorizontallyScrolling(false);
		}
	}

	/**
	 * Text with a "[key]" or "__TOKEN__" part is bound: the raw text is registered with the page
	 * and the resolver fills the field when the bound value arrives. Other text is shown as given.
	 */
	private void bindText(NSDictionary props, DataPageLayout page) {
		String text = initialText;
		if (text != null && (PageUtils.containsPlaceholder(text) || TemplateResolver.isDynamic(text))) {
			if (pageField == 1 && page != null && elementName != null) {
				page.putParam(elementName, text);
			}
			variable = new TemplateResolver(text, new StringCallback() {
				@Override
				public void onResult(String value) {
					if (value != null) {
						setTextValue(value, MobEditText.this.page);
					}
				}
			});
		}
	}

	/**
	 * Shows the resolved initial text. A field of a page publishes it, even when empty, so the
	 * page data holds the field from the start.
	 */
	private void setInitialText(DataPageLayout page) {
		String text = resolveText(initialText, page);
		editText.setText(text);
		baseProperties.setValue(text);
		if (pageField == 1) {
			publishValue(text);
		}
	}

	private void setProperties(NSDictionary props) {
		if (props.containsKey("actions") && props.objectForKey("actions") instanceof NSDictionary) {
			NSDictionary actionMap = (NSDictionary) props.objectForKey("actions");
			for (String key : actionMap.allKeys()) {
				NSObject value = actionMap.objectForKey(key);
				if (value instanceof NSArray) {
					actions.put(key, (NSArray) value);
				}
			}
		}
		if (props.containsKey("text")) {
			initialText = ViewAttributes.getText(props);
		}
		if (props.containsKey("placeHolder")) {
			placeHolder = ViewAttributes.readString(props, "placeHolder");
		} else if (props.containsKey("placeholder")) {
			placeHolder = ViewAttributes.readString(props, "placeholder");
		}
		if (props.containsKey("keyboardType")) {
			keyboardType = PageUtils.getStringValue(props, "keyboardType");
		}
		if (props.containsKey("secure")) {
			secure = ViewAttributes.readBoolean(props, "secure");
		}
		if (props.containsKey("editable")) {
			editable = ViewAttributes.readBoolean(props, "editable");
		}

		if (props.containsKey("font") && props.objectForKey("font") instanceof NSDictionary) {
			NSDictionary fontMap = (NSDictionary) props.objectForKey("font");
			font = PageUtils.parseFont(fontMap);
			if (fontMap.containsKey("fontWeight")) {
				fontWeight = PageUtils.getStringValue(fontMap, "fontWeight");
			}
			if (fontMap.containsKey("fontStyle")) {
				fontStyle = PageUtils.getStringValue(fontMap, "fontStyle");
			}
		}
		if (font == null) {
			// Without a font map the text is 12 units, black and left aligned.
			font = new UIAttributes.Font();
			font.size = 12.0f;
			font.family = "left";
			font.alignment = Gravity.LEFT;
			font.weight = Color.BLACK;
		}
		if (multiLine) {
			font.alignment = (font.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP;
		} else if ((font.alignment & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
			font.alignment = font.alignment | Gravity.CENTER_VERTICAL;
		}

		if (props.containsKey("backgroundColor")) {
			backgroundColor = ViewAttributes.getBackgroundColor(props, Color.WHITE);
		}
		if (props.containsKey("borderColor")) {
			borderColor = ViewAttributes.getBorderColor(props, Color.LTGRAY);
		}
		if (props.containsKey("borderWeight")) {
			int weight = ViewAttributes.readInt(props, "borderWeight");
			if (weight >= 0) {
				borderWeight = weight;
			}
		}
		if (props.containsKey("cornerRadius")) {
			int radius = ViewAttributes.readInt(props, "cornerRadius");
			if (radius >= 0) {
				cornerRadius = radius;
			}
		}

		applyGadgetOverrides();
	}

	/**
	 * MobGadget overrides for this element win over the properties map. A name holding a
	 * placeholder is resolved against the page data before it is compared.
	 */
	private void applyGadgetOverrides() {
		if (MobGadget.objectNames == null || elementName == null) {
			return;
		}
		for (int i = 0; i < MobGadget.objectNames.size(); i++) {
			String name = MobGadget.objectNames.get(i);
			if (name != null && PageUtils.containsPlaceholder(name) && page != null) {
				name = PageUtils.resolveExpression(page.getPageData(), name, null);
			}
			if (!elementName.equalsIgnoreCase(name)) {
				continue;
			}
			String property = MobGadget.propertyNames.get(i);
			String value = MobGadget.propertyValues.get(i);
			if ("text".equalsIgnoreCase(property)) {
				initialText = value;
			} else if ("placeHolder".equalsIgnoreCase(property)) {
				placeHolder = value;
			} else if ("keyboardType".equalsIgnoreCase(property)) {
				keyboardType = value;
			} else if ("secure".equalsIgnoreCase(property)) {
				secure = "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)
						|| "1".equals(value);
			}
		}
	}

	private void applyFont() {
		PageUtils.applyFontToView(editText, font, baseProperties.getFrame().height,
				editText.getText().toString());
		int style = Typeface.NORMAL;
		if (fontWeight.equalsIgnoreCase("true")) {
			style |= Typeface.BOLD;
		}
		if (fontStyle.equalsIgnoreCase("true")) {
			style |= Typeface.ITALIC;
		}
		editText.setTypeface(editText.getTypeface(), style);
		editText.setGravity(font.alignment);
	}

	/**
	 * A rounded rectangle in the background colour, with a border of borderWeight pixels when the
	 * weight is above 0. The corner radius is scaled like the frame.
	 */
	private void applyBackground() {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(backgroundColor);
		if (cornerRadius > 0) {
			float radius = cornerRadius;
			if (page != null && page.getFrame() != null) {
				radius = ScreenMetrics.getInstance().scaleHeightWithFrameBars(cornerRadius,
						page.getFrame());
			}
			drawable.setCornerRadius(radius);
		}
		if (borderWeight > 0) {
			drawable.setStroke(borderWeight, borderColor);
			setPadding(borderWeight, borderWeight, borderWeight, borderWeight);
		} else {
			setPadding(0, 0, 0, 0);
		}
		setBackground(drawable);
	}

	/**
	 * Sets the EditText's input type from keyboardType, the view type and the secure flag. The
	 * keyboard type names are those of the page definition: NumberPad, DecimalPad,
	 * NumbersAndPunctuation, PhonePad, NamePhonePad, EmailAddress, URL, WebSearch; any other name
	 * gives plain text.
	 */
	private void applyInputType() {
		String type = keyboardType == null ? "" : keyboardType.trim();
		int inputType;
		if (type.equalsIgnoreCase("NumberPad")) {
			inputType = InputType.TYPE_CLASS_NUMBER;
		} else if (type.equalsIgnoreCase("DecimalPad")) {
			inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		} else if (type.equalsIgnoreCase("NumbersAndPunctuation")) {
			inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
					| InputType.TYPE_NUMBER_FLAG_SIGNED;
		} else if (type.equalsIgnoreCase("PhonePad") || type.equalsIgnoreCase("NamePhonePad")) {
			inputType = InputType.TYPE_CLASS_PHONE;
		} else if (type.equalsIgnoreCase("EmailAddress")) {
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		} else if (type.equalsIgnoreCase("URL") || type.equalsIgnoreCase("WebSearch")) {
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
		} else {
			inputType = InputType.TYPE_CLASS_TEXT;
		}

		int inputClass = inputType & InputType.TYPE_MASK_CLASS;
		if (secure) {
			if (inputClass == InputType.TYPE_CLASS_NUMBER) {
				inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			} else {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			}
		} else if (multiLine && inputClass == InputType.TYPE_CLASS_TEXT) {
			inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}

		// setInputType also switches the masking and the single-line mode, and gives password
		// input a monospace typeface, so the page font is put back afterwards.
		Typeface typeface = editText.getTypeface();
		editText.setInputType(inputType);
		editText.setTypeface(typeface);
	}

	private void registerValueListener() {
		baseProperties.setValueListener(new BaseProperties.mainValueListener() {
			@Override
			public int resolve(DataPageLayout parentPage, Object value) {
				if (!(value instanceof String)) {
					return -1;
				}
				setTextValue((String) value, parentPage);
				return 1;
			}
		});
	}

	private void addListeners() {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				baseProperties.setValue(text);
				publishValue(text);
				if (!silent) {
					runActions(DID_CHANGE);
				}
			}
		});

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					runActions(BEGIN_EDITING);
					if (usesHandwriting()) {
						showHandwritingKeyboard();
					}
				} else {
					softKeyboardChosen = false;
					runActions(END_EDITING);
					runActions(END_EDITING_ALT);
				}
			}
		});

		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (usesHandwriting()) {
					showHandwritingKeyboard();
				}
			}
		});
	}

	/**
	 * Writes text into the page data under the element name or, for a field of a list row, into
	 * the row record under the field name of the row tag. Failures are logged and ignored.
	 */
	private void publishValue(String text) {
		try {
			if (partOfList || pageField == 0) {
				String field = null;
				if (getTag() instanceof RecordHolder) {
					field = ((RecordHolder) getTag()).fieldName;
				}
				if (field == null || field.length() == 0) {
					field = elementName;
				}
				if (field == null) {
					return;
				}
				if (listRecord != null) {
					listRecord.put(field, new NSString(text));
				}
				if (listData != null && positionInList >= 0 && positionInList < listData.size()
						&& listData.get(positionInList) != null
						&& listData.get(positionInList) != listRecord) {
					listData.get(positionInList).put(field, new NSString(text));
				}
			} else if (page != null && elementName != null) {
				PageUtils.putPageValue(page, elementName, new NSString(text));
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Runs the actions of one event, first those of the actions map, then the MobGadget events
	 * whose key is "elementName$event".
	 */
	private void runActions(String event) {
		NSArray list = actions.get(event);
		if (list != null) {
			ActionMgr.getInstance().sendActionMessage(list, 2);
		}
		if (MobGadget.gadgetEvents == null || elementName == null) {
			return;
		}
		try {
			for (String key : MobGadget.gadgetEvents.keySet()) {
				String[] eventKey = key.split("\\$");
				if (eventKey.length > 1 && elementName.equalsIgnoreCase(eventKey[0])
						&& event.equalsIgnoreCase(eventKey[1])) {
					for (NSArray eventActions : MobGadget.gadgetEvents.get(key)) {
						ActionMgr.getInstance().sendActionMessage(eventActions, 2);
					}
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	private boolean usesHandwriting() {
		AppExeMain main = AppExeMain.getInstance();
		return main != null && main.counter == 1 && !secure && editable && !softKeyboardChosen;
	}

	/**
	 * Opens the handwriting keyboard for this field, creating the app's KeypadDialog on first use,
	 * and keeps the system keyboard closed.
	 */
	private void showHandwritingKeyboard() {
		AppExeMain main = AppExeMain.getInstance();
		if (main == null) {
			return;
		}
		editText.setShowSoftInputOnFocus(false);
		hideSoftKeyboard();
		try {
			if (main.keyboardHelper == null) {
				main.keyboardHelper = new KeypadDialog(main);
			}
			main.keyboardHelper.showFor(this);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	private void dismissHandwritingKeyboard() {
		AppExeMain main = AppExeMain.getInstance();
		if (main != null && main.keyboardHelper != null && main.keyboardHelper.isShowing()
				&& main.keyboardHelper.getTarget() == this) {
			main.keyboardHelper.dismiss();
		}
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	private void applyEditable(boolean enabled) {
		editable = enabled;
		editText.setFocusable(enabled);
		editText.setFocusableInTouchMode(enabled);
		editText.setCursorVisible(enabled);
		editText.setLongClickable(enabled);
		if (!enabled) {
			editText.clearFocus();
		}
	}

	/**
	 * Resolves a dynamic template against the element properties, or placeholders against the
	 * page data of parentPage. Null gives "".
	 */
	private String resolveText(String data, DataPageLayout parentPage) {
		if (data == null) {
			return "";
		}
		String result = data;
		if (TemplateResolver.isDynamic(result)) {
			result = TemplateResolver.resolve(result, properties);
		} else if (PageUtils.containsPlaceholder(result) && parentPage != null) {
			result = PageUtils.resolveExpression(parentPage.getPageData(), result, null);
		}
		return result == null ? "" : result;
	}

	// --- Public API ---

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	public TemplateResolver getVariable() {
		return variable;
	}

	/**
	 * The current text, never null.
	 */
	public String getText() {
		return editText.getText().toString();
	}

	/**
	 * Shows data, after resolving templates and placeholders, publishes it and runs the change
	 * actions.
	 */
	public void setTextValue(String data, DataPageLayout parentPage) {
		String text = resolveText(data, parentPage);
		baseProperties.setValue(text);
		if (text.equals(getText())) {
			publishValue(text);
			return;
		}
		editText.setText(text);
		if (editText.hasFocus()) {
			editText.setSelection(editText.getText().length());
		}
	}

	/**
	 * Like setTextValue, but runs no actions.
	 */
	public void setTextSilently(String data, DataPageLayout parentPage) {
		silent = true;
		try {
			setTextValue(data, parentPage);
		} finally {
			silent = false;
		}
	}

	/**
	 * Adds value at the end of the text. Returns 1, or -1 for a null value.
	 */
	public int appendText(String value, DataPageLayout parentPage) {
		if (value == null) {
			return -1;
		}
		setTextValue(getText() + value, parentPage);
		return 1;
	}

	/**
	 * Sets the placeholder, resolving placeholders against the page data. Returns 1, or -1 for
	 * null.
	 */
	public int setPlaceholderValue(String value) {
		if (value == null) {
			return -1;
		}
		placeHolder = resolveText(value, page);
		editText.setHint(placeHolder);
		return 1;
	}

	/**
	 * Sets the keyboard by its page definition name; see applyInputType.
	 */
	public void setKeyBoardType(String type) {
		keyboardType = type;
		applyInputType();
	}

	/**
	 * true hides the characters as they are typed.
	 */
	public void setSecureKey(boolean isSecure) {
		secure = isSecure;
		applyInputType();
	}

	/**
	 * Makes view editable or read-only. Returns 1.
	 */
	public int setEnabledState(MobEditText view, boolean enabled) {
		view.applyEditable(enabled);
		return 1;
	}

	/**
	 * Ends editing of view: removes its focus, which runs its end-editing actions, and closes the
	 * keyboards. Returns 1 when the field holds text, -1 when it is empty.
	 */
	public int clearFocusOn(MobEditText view) {
		view.editText.clearFocus();
		view.hideSoftKeyboard();
		view.dismissHandwritingKeyboard();
		return view.getText().trim().length() > 0 ? 1 : -1;
	}

	public void setFontColor(int color) {
		font.weight = color;
		editText.setTextColor(color);
	}

	public void setBackgroundColorInt(int color) {
		backgroundColor = color;
		applyBackground();
	}

	/**
	 * Sets the border colour; a field without a border gets one of 1 pixel.
	 */
	public void setBorderColor(int color) {
		borderColor = color;
		if (borderWeight <= 0) {
			borderWeight = 1;
		}
		applyBackground();
	}

	/**
	 * Applies the background, border and font again, after the field was placed in a list row.
	 */
	public void refreshStyle() {
		applyBackground();
		applyFont();
	}

	/**
	 * Lets the field grow with its text: the EditText wraps lines at width pixels and is at least
	 * as high as the frame.
	 */
	public void applyFlexibleHeight(int width) {
		editText.setSingleLine(false);
		editText.setHorizontallyScrolling(false);
		editText.setMinHeight(Math.max(0, baseProperties.getFrame().height));
		if (width > 0) {
			editText.setMaxWidth(width);
		}
		editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null) {
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			setLayoutParams(params);
		}
		requestLayout();
	}

	public boolean isPartOfList() {
		return partOfList;
	}

	public void setIsPartOfList(boolean partOfList) {
		this.partOfList = partOfList;
	}

	/**
	 * The record of the row the field belongs to; edits are written into it.
	 */
	public void setRecordsIfPartOfList(NSDictionary record) {
		this.listRecord = record;
	}

	/**
	 * The records of the whole list; edits are also written into the entry at the field's
	 * position.
	 */
	public void setDataIfPartOfList(List<NSDictionary> data) {
		this.listData = data;
	}

	public void setPositionInList(int position) {
		this.positionInList = position;
	}

	/**
	 * The new-line key of the handwriting keyboard: lets the field hold several lines and puts a
	 * line break at the cursor. A secure field is left unchanged.
	 */
	public void setKeyboardInputType() {
		if (secure) {
			return;
		}
		if (!multiLine) {
			multiLine = true;
			applyInputType();
			editText.setHorizontallyScrolling(false);
		}
		int start = Math.max(editText.getSelectionStart(), 0);
		int end = Math.max(editText.getSelectionEnd(), 0);
		editText.getText().replace(Math.min(start, end), Math.max(start, end), "\n");
	}

	/**
	 * Switches from the handwriting keyboard to the system keyboard for this field until it loses
	 * focus.
	 */
	public void showSoftKeyboard() {
		softKeyboardChosen = true;
		dismissHandwritingKeyboard();
		editText.setShowSoftInputOnFocus(true);
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
