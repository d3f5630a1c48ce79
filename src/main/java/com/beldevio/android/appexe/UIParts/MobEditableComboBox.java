/*
 * An editable combo box widget for data pages: a RelativeLayout that inflates an
 * AutoCompleteTextView and an arrow button, configured from a plist dictionary of properties.
 * loadItems picks the item source from the "type" property: a fixed "dataarray", a local database
 * table, a "remoteselect" server call, or a fixed list mixed with either of the last two. valueMap
 * links each stored field value to its display text. When a value is picked, typed or bound,
 * setValue or updatePageValue finds the display text in valueMap and writes its key into the page
 * data under the widget's name, or "" when nothing matches. Remote loads finish asynchronously and
 * replace the adapter and selection; reloadItems reruns loading with an outside where clause and
 * sort.
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import c.d.a.a_2;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.variables.StringCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.crypto.CryptoUtils;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.CertTrustManager;
import com.beldevio.android.appexe.utils.EncodedBlobs;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class serves as ComboBox view in gadgets
 * 
 */
public class MobEditableComboBox extends RelativeLayout {
	/**
	 * Assigned only by MyAdapterOLD when it builds rows; setTypeFace styles whatever view it
	 * currently holds.
	 */
	TextView textView;

	/**
	 * Editable text field and dropdown, inflated from spinner_editable; all text, hint, padding
	 * and selection changes go through it.
	 */
	AutoCompleteTextView autoCompleteView;

	/**
	 * Plist configuration kept for later reads by loadItems, loadFixedItems, setValue and
	 * setPlaceHolderText.
	 */
	private NSDictionary properties;

	private String name;

	/**
	 * Display strings in dropdown order; selectedIndex values are positions in this list. Load
	 * paths either replace it with a new list or clear and refill it.
	 */
	ArrayList<String> items;

	private String fontName;

	private UIAttributes.Font font;

	/**
	 * Holds the frame used for font sizing and keyboard shifting, the hidden state and the binding
	 * value listener.
	 */
	private BaseProperties baseProperties;

	private DataPageLayout page;

	/**
	 * Rebuilt after every load, because MyAutoCompleteAdapter filters a copy of the list taken
	 * when it is constructed.
	 */
	ArrayAdapter<String> adapter;

	/**
	 * setProperties and applyValueAndBackground both fill this; a weight of 0 selects the
	 * background-only branch.
	 */
	private int borderWeight;

	private int borderColor;

	/**
	 * Alpha values only decide whether a border or background is drawn; a value above 0 counts as
	 * visible.
	 */
	private int borderAlpha;

	private int backgroundColor;

	private int backgroundAlpha;

	private int cornerRadius;

	/**
	 * Set only by the legacy remote path, which builds a GET URL from the request parameters.
	 */
	private URL requestUrl;

	private ImageView arrowButton;

	/**
	 * Created only when the "text" property contains a placeholder; otherwise getVariable returns
	 * null.
	 */
	private TemplateResolver variable;

	/**
	 * Set by reloadItems. While true, loadItems uses whereClause as given, with no placeholder
	 * resolution and no fallback to the "where" property.
	 */
	private boolean useExternalWhere;

	private String whereClause;

	/**
	 * The order of steps matters: the layout must be inflated before the views are looked up, and
	 * valueMap must exist before loadItems fills it.
	 */
	@SuppressLint("NewApi")
	public MobEditableComboBox(Context context, NSDictionary properties,
			DataPageLayout page) {
		super(context);

		new a_2();
		new String();
		actions = new HashMap<String, NSArray>();
		ready = false;

		this.properties = properties;
		this.page = page;
		baseProperties = new BaseProperties(page);
		// Fills baseProperties, including the frame that is read later for font sizing and
		// keyboard shifting.
		MobUIProperty.applyBaseProperties(baseProperties, properties, 1);
		ready = true;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates spinner_editable into this layout; the findViewById calls below depend on it.
		inflater.inflate(R.layout.spinner_editable, this);
		((NSNumber) properties.objectForKey("editable")).boolValue();

		autoCompleteView = (AutoCompleteTextView) findViewById(R.id.searchAutoComplete);

		arrowButton = (ImageView) findViewById(R.id.imageView1);

		name = ViewAttributes.getName(properties);
		// The view id comes from the widget name, so the same name always maps to the same id.
		int id = PageUtils.getViewId(name);
		setId(id);

		items = new ArrayList<String>();
		// Must exist before loadItems, because loadFixedItems and queryLocalItems clear and fill
		// it.
		valueMap = ArrayListMultimap.create();
		// Runs after autoCompleteView is found, since it may set the hint; it also sets the
		// border, background and font values that later steps read.
		setProperties(properties);

		setUpVariable(properties, page);

		MobUIProperty.applyViewProperties(this, properties, page);
		// Must follow setProperties because it reads the border and background fields that method
		// fills. It also replaces initialValue with its resolved form.
		applyValueAndBackground(properties, page);

		baseProperties.applyHiddenState(this, properties);
		// These font strings default to "system", "false" and "false" when the font dictionary
		// lacks the key. MyAdapterOLD compares them to choose a typeface.
		fontName = "system";
		if (properties.containsKey("font") && ((NSDictionary) properties.objectForKey("font")).containsKey("fontName")) {
			fontName = PageUtils.getStringValue(
					(NSDictionary) properties.objectForKey("font"), "fontName");
		}
		fontBold = "false";
		if (properties.containsKey("font") && ((NSDictionary) properties.objectForKey("font")).containsKey("fontWeight")) {
			fontBold = PageUtils.getStringValue(
					(NSDictionary) properties.objectForKey("font"), "fontWeight");
		}
		fontItalic = "false";
		if (properties.containsKey("font") && ((NSDictionary) properties.objectForKey("font")).containsKey("fontStyle")) {
			fontItalic = PageUtils.getStringValue(
					(NSDictionary) properties.objectForKey("font"), "fontStyle");
		}

		registerValueListener();

		// A null sort argument means only the "sort" property orders database rows. A null result
		// comes from a remote-only source: items stays empty until the response arrives.
		ArrayList<String> tmp = loadItems(null);
		if (tmp != null) {
			items = tmp;
		}
		// Removes null entries, such as those a cursor returns for SQL NULL display columns.
		items.removeAll(Collections.singleton(null));
		adapter = new MyAutoCompleteAdapter(context,
				R.layout.spinner_editable_dropdown,
				R.id.textAutoComplete, items);
		autoCompleteView.setAdapter(adapter);

		// Exact match. For example, items ["Red", "Blue"] with initialValue "Blue" give
		// selectedIndex "1" and selectedText "Blue".
		if (initialValue != null) {

			for (int i = 0; i < items.size(); i++) {

				if (initialValue.equals(items.get(i))) {

					selectedIndex = i + "";
					selectedText = initialValue;

					break;
				}
			}
		}
		// Tapping the arrow focuses the field and opens the dropdown 100 ms later. The focus
		// listener below also posts a showDropDown, so one tap can request the popup twice.
		arrowButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				autoCompleteView.requestFocus();
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						autoCompleteView.showDropDown();
					}
				}, 100);

			}
		});
		// Gaining focus shifts the page for the keyboard and opens the dropdown. Losing focus
		// hides the popups or keyboard and puts the page back.
		autoCompleteView.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					MobEditableComboBox.this.setKeyboardFocus(true);
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							autoCompleteView.showDropDown();
						}
					}, 100);

				} else {

					MobEditableComboBox.this.setKeyboardFocus(false);
				}

			}
		});
		// When the dropdown closes, the typed text is written to page data after 500 ms. Text that
		// matches an item's display text, ignoring case and surrounding spaces, stores that item's
		// key; anything else stores "".
		autoCompleteView.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {

			@Override
			public void onDismiss() {
				try {
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Logger.debug("autoCompleteTextView", "DISMISS");

							if (autoCompleteView.getText() != null) {
								updatePageValue(autoCompleteView.getText()
										.toString());
							}

						}
					}, 500);

				} catch (Exception e) {
					Logger.debug("MobEditableComboBox", e.getMessage());
				}
			}
		});
		// Picking a row selects it, writes its key to page data, fires OnSelect and the gadget
		// events named after this widget, then runs setValue.
		autoCompleteView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						String value = parent.getItemAtPosition(position)
								.toString();
						autoCompleteView.setText(value);
						autoCompleteView.setSelection(value.length());
						int idx = items.indexOf(value);
						selectedIndex = String.valueOf(idx);
						selectedText = value;
						if (idx < items.size())
						{
							updatePageValue(new NSString(items.get(idx))
									.toString());

							fireOnSelect();

							if (MobGadget.gadgetEvents != null) {

								for (String key : MobGadget.gadgetEvents.keySet()) {

									// Event keys are split at "$". For example, "combo1$change"
									// belongs to a widget named "combo1", matched without regard
									// to case.
									String[] keyarr = key.split("\\$");
									if (name.equalsIgnoreCase(keyarr[0])) {

										for (NSArray curAction : MobGadget.gadgetEvents
												.get(key)) {
											ActionMgr.getInstance()
													.sendActionMessage(
															curAction, 2);
										}
									}
								}
							}

							// Writes the page data again through setValue. That call also
							// resolves, localizes and resets the field text.
							setValue(items.get(idx), page);

						}
						setKeyboardFocus(false);

					}

				});
		setParentFocusChangeListener(autoCompleteView);

		// Font size is derived against the frame height that applyBaseProperties filled.
		PageUtils.applyFontToView(this, font, baseProperties.getFrame().height, "");
		// Seeds page data with the display text. getText falls back to the first item when the
		// field is empty.
		page.putPageData(name, new NSString(getText()));
		setTextPadding(properties);

		if (!selectedText.equalsIgnoreCase(""))
			autoCompleteView.setText(selectedText, false);

		// Text color comes from font.weight, which setProperties sets to Color.BLACK when there is
		// no font dictionary.
		autoCompleteView.setTextColor(font.weight);

	}

	private void applyValueAndBackground(NSDictionary properties,
			DataPageLayout page2) {

		// Only the OnSelect action is kept; setActionProperties ignores other keys.
		if (properties.containsKey("actions")) {
			setActionProperties((NSDictionary) properties.objectForKey("actions"));
		}

		// fieldname
		if (properties.containsKey("fieldname")) {
			String fieldValue = PageUtils.getStringValue(properties, "fieldname");
			PageUtils.resolveExpression(page2.getPageData(),
					fieldValue, properties);
		}

		// A placeholder expression is resolved against page data first; a dynamic template is
		// resolved only when there is no placeholder.
		if (properties.containsKey("initialValue")) {
			initialValue = PageUtils.getStringValue(properties, "initialValue");
			if (PageUtils.containsPlaceholder(initialValue)) {
				initialValue = PageUtils.resolveExpression(page2.getPageData(),
						initialValue, properties);
			} else if (TemplateResolver.isDynamic(initialValue)) {
				initialValue = TemplateResolver.resolve(initialValue, null);
			}
		}
		if (properties.containsKey("borderWeight")) {
			borderWeight = ViewAttributes.readInt(properties, "borderWeight");
		}

		// The corner radius is scaled to the screen, so a cornerRadius of 0 normally gives no
		// rounding.
		float radius = ScreenMetrics.getInstance().scaleHeightWithFrameBars(
				cornerRadius, page2.getFrame());
		Drawable back = null;

		// There are three cases. A visible border with a weight gets a layered border, an inset
		// fill and a shade layer. A visible background with a weight gets the same layering. A
		// visible background with weight 0 gets a plain or rounded fill. Otherwise no background
		// is set. For example, borderWeight 2 insets the fill and pads the view by 2 px on each
		// side.
		if (this.borderAlpha > 0 && this.borderWeight > 0) {

			int[] fillGradient = { backgroundColor, backgroundColor,
					backgroundColor };
			// Color 0 is fully transparent, so in this case only the border layer's stroke shows
			// around the fill.
			int[] borderGradient = { 0, 0, 0 };
			int[] shadeGradient = { 0, 0, 0 };
			GradientDrawable fillShape = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, fillGradient);
			GradientDrawable borderShape = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, borderGradient);
			GradientDrawable shadeShape = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, shadeGradient);
			fillShape.setCornerRadius(radius);
			borderShape.setCornerRadius(radius);
			borderShape.setSize(borderWeight, borderWeight);
			borderShape.setStroke(borderWeight, borderColor);
			Drawable[] drawables = {
					borderShape,
					new InsetDrawable(fillShape, borderWeight, borderWeight,
							borderWeight, borderWeight), shadeShape };
			setPadding(borderWeight, borderWeight, borderWeight, borderWeight);

			back = new LayerDrawable(drawables);
			ImageLoader.setViewBackground(this, back);

		} else if (this.backgroundAlpha > 0 && this.borderWeight > 0) {
			int[] fillGradient = { backgroundColor, backgroundColor,
					backgroundColor };
			// Here the border layer is also filled with borderColor; the inset fill covers it
			// everywhere except the band of borderWeight pixels.
			int[] borderGradient = { borderColor, borderColor, borderColor };
			int[] shadeGradient = { 0, 0, 0 };
			GradientDrawable fillShape = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, fillGradient);
			GradientDrawable borderShape = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, borderGradient);
			GradientDrawable shadeShape = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, shadeGradient);
			fillShape.setCornerRadius(radius);
			borderShape.setCornerRadius(radius);
			borderShape.setSize(borderWeight, borderWeight);
			borderShape.setStroke(borderWeight, borderColor);
			Drawable[] drawables = {
					borderShape,
					new InsetDrawable(fillShape, borderWeight, borderWeight,
							borderWeight, borderWeight), shadeShape };
			setPadding(borderWeight, borderWeight, borderWeight, borderWeight);

			back = new LayerDrawable(drawables);
			ImageLoader.setViewBackground(this, back);
		} else if (this.backgroundAlpha > 0 && this.borderWeight == 0) {
			// With no rounding, a plain background color is used instead of a drawable.
			if (!(radius > 0)) {
				setBackgroundColor(backgroundColor);
			}
			else {
				int[] gradientFill = { backgroundColor, backgroundColor,
						backgroundColor };
				GradientDrawable gradientDrawable = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, gradientFill);
				gradientDrawable.setCornerRadius(radius);
				back = gradientDrawable;

				ImageLoader.setViewBackground(this, back);
			}
		}

		// The property is stored as a string, the same form the selection code uses.
		if (properties.containsKey("SelectedIndex")) {
			selectedIndex = PageUtils.getStringValue(properties,
					"SelectedIndex");
		}
	}

	/**
	 * Register listener to update value from binding variables
	 */
	private void registerValueListener() {
		// The binding listener maps a bound value to a selection and to page data. It returns -1
		// when the value is null or not a String, and 1 otherwise.
		baseProperties.setValueListener(new BaseProperties.mainValueListener() {
			@Override
			public int resolve(DataPageLayout dataPageLayout,
							   Object currentValue) {
				if (currentValue == null)
					return -1;
				String strVal = null;
				try {
					// A non-String value makes the cast throw, and the listener then returns -1.
					strVal = (String) currentValue;
				} catch (Exception e) {
					return -1;
				}
				if (strVal == null)
					return -1;

				try {
					// key counts valueMap entries in iteration order and is then used as an index
					// into items. For example, a match on the second entry selects items.get(1).
					int key = 0;
					Iterator entries = ((ArrayListMultimap) valueMap).entries().iterator();
					while (entries.hasNext()) {
						Map.Entry entry = (Map.Entry) entries.next();
						System.out.println(entry.getKey() + " = "
								+ entry.getValue());

						if(entry.getValue() != null) {
							if (entry.getValue().toString().trim().equalsIgnoreCase(strVal)) {
								selectedIndex = key + "";
								selectedText = items.get(key);
								Logger.debug("Match Found", items.get(key));
								break;
							}
						}

						key++;
					}
					// Stored even when there is no match, so a remote response that arrives later
					// can still select this value.
					initialValue = strVal;
				} catch (Exception e) {
					Logger.logException(e);
				}

				if (!selectedText.equalsIgnoreCase(""))
					autoCompleteView.setText(selectedText, false);

				// setValue writes the matching key into page data, or "" when nothing matches.
				setValue(strVal, dataPageLayout);
				return 1;

			}
		});
	}

	/**
	 * Holds only the OnSelect action array, filled by setActionProperties.
	 */
	private HashMap<String, NSArray> actions = new HashMap<String, NSArray>();
	/**
	 * fireOnSelect skips one call while this is false; the constructor sets it to true after
	 * applying the base properties.
	 */
	boolean ready = false;

	/**
	 * Kept as a decimal string, for example "0" for the first item; MyAdapterOLD parses it back to
	 * an int.
	 */
	String selectedIndex = "0";
	/**
	 * An empty string means nothing is selected; the selection code writes text into the field
	 * only when this is non-empty.
	 */
	String selectedText = "";

	String initialValue;

	private String fontBold = "false";
	private String fontItalic = "false";

	/**
	 * Text size used for dropdown rows; setFontSize changes it.
	 */
	float fontSize = 12;
	/**
	 * Sends the OnSelect actions with code 2 when ready. Otherwise it only sets ready, so that one
	 * call is skipped.
	 */
	private void fireOnSelect() {
		if (ready) {
			if (actions != null && actions.containsKey("OnSelect"))
				ActionMgr.getInstance().sendActionMessage(
						actions.get("OnSelect"), 2);
		} else
			ready = true; // skips the first onSelect
	}

	private void setActionProperties(NSDictionary properties) {
		for (String key : properties.allKeys()) {
			if (key.contentEquals("OnSelect"))
				actions.put(key, (NSArray) properties.objectForKey(key));

		}

	}

	/**
	 * Reads the display configuration. The hint, background, font, border and corner settings each
	 * apply only when their key is present.
	 */
	private void setProperties(NSDictionary properties) {
		String value = "";
		boolean hasInitialValue = false;
		if (properties.containsKey("initialValue")) {

			value = PageUtils.getStringValue(properties, "initialValue");
			initialValue = value;
			// A blank or whitespace-only initial value counts as absent, so the placeholder hint
			// is still shown.
			if (!(value == null || value.trim().equalsIgnoreCase("")))
				hasInitialValue = true;
		}
		if (properties.containsKey("placeholder") && !hasInitialValue) {
			String strValue = null;
			try {
				strValue = ((NSString) properties.objectForKey("placeholder"))
						.toString();
				if (strValue != null)
					autoCompleteView.setHint(strValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (properties.containsKey("backgroundColor")) {
			NSDictionary bgColor = (NSDictionary) properties
					.objectForKey("backgroundColor");
			// Alpha is rounded up, so a fractional alpha such as 0.2 becomes 1 and counts as a
			// visible background.
			this.backgroundAlpha = (int) Math.ceil(((NSNumber) bgColor.objectForKey("alpha")).doubleValue());
			this.backgroundColor = ViewAttributes.getBackgroundColor(
					properties, 0);
		}

		if (properties.containsKey("font")) {
			font = PageUtils
					.parseFont((NSDictionary) properties.objectForKey("font"));
			if (properties.containsKey("verticalAlignment")) {

				String valignment = PageUtils.getStringValue(
						properties, "verticalAlignment");
				// The vertical alignment string and font.family together produce the combined
				// gravity.
				this.font.alignment = PageUtils
						.parseCombinedGravity(valignment, font.family);
			} else {
				font.alignment = Gravity.LEFT;
			}
		} else {
			// Defaults used without a font dictionary: size 12, left alignment and black text,
			// stored in weight.
			font = new UIAttributes.Font();
			font.size = 12;
			font.family = "center";
			font.alignment = Gravity.LEFT;
			font.weight = Color.BLACK;

		}

		if (properties.containsKey("borderWeight")) {
			borderWeight = ViewAttributes.readInt(properties, "borderWeight");
		}

		if (properties.containsKey("borderColor")) {
			NSDictionary colors = (NSDictionary) properties.objectForKey("borderColor");
			this.borderAlpha = ViewAttributes.readInt(colors, "alpha");
			this.borderColor = ViewAttributes.getBorderColor(properties, 0);
		}

		if (properties.containsKey("cornerRadius")) {
			cornerRadius = ViewAttributes.readInt(properties, "cornerRadius");
		}

	}

	/**
	 * Keys are stored field values and values are display texts. A key can hold several display
	 * texts, and lookups search by display text.
	 */
	Multimap<String, String> valueMap;
	/**
	 * True while the page view is shifted up for the keyboard, so a second focus event does not
	 * shift it again.
	 */
	private boolean movedForKeyboard = false;

	/**
	 * Returns the items for the "type" property. "Fixed" returns the fixed list. "DB" returns
	 * local rows, or null when a ServiceName makes the load remote. "Mixed" returns the fixed
	 * items plus local rows, or only the fixed items while remote rows are appended later. Any
	 * other type returns an empty list.
	 */
	private ArrayList<String> loadItems(final String order) {

		ArrayList<String> gadgetItems = new ArrayList<String>();
		// String concatenation turns a missing "type" into "null", which matches none of the
		// branches.
		String strValue = "" + (NSString) properties.objectForKey("type");
		if (strValue.equalsIgnoreCase("Fixed")
				|| strValue.equalsIgnoreCase("Mixed")) {
			gadgetItems = loadFixedItems(properties);

		}

		boolean isMixed = strValue.equalsIgnoreCase("Mixed");

		if (strValue.equalsIgnoreCase("DB") || isMixed) {
			String dbName = "";
			if (properties.containsKey("tablename"))
				dbName = ((NSString) properties.objectForKey("tablename")).toString();
			String disjPlaceHold = "";
			if (properties.containsKey("displayText"))
				disjPlaceHold = ((NSString) properties.objectForKey("displayText"))
						.toString();
			String valPlaceHold = "";
			if (properties.containsKey("fieldname"))
				valPlaceHold = ((NSString) properties.objectForKey("fieldname"))
						.toString();

			String where = null;
			// Without an outside where, the order of precedence is: a non-empty whereClause, then
			// the "where" property (placeholders resolved against page data where present), then
			// none. An empty result becomes null, which means no filter.
			if (!useExternalWhere) {
				if (whereClause != null && !whereClause.equalsIgnoreCase("")) {
					where = whereClause;

					if (PageUtils.containsPlaceholder(where)
							&& page.getPageData() != null) {
						where = PageUtils.resolveExpression(
								page.getPageData(), where, null);
					}

				} else if (properties.containsKey("where")) {
					where = ((NSString) properties.objectForKey("where")).toString();

					if (PageUtils.containsPlaceholder(where)
							&& page.getPageData() != null) {
						where = PageUtils.resolveExpression(
								page.getPageData(), where, null);
					}

				} else {

					where = "";
				}

				if (where.equalsIgnoreCase(""))
					where = null;
			} else
				where = whereClause;

			// "sort" may be text or a number. A number makes the NSString cast throw, and the
			// catch reads it as NSNumber, so sort 1 becomes "1".
			String order_string = "";
			try {
				if (properties.containsKey("sort")) {
					order_string = ((NSString) properties.objectForKey("sort"))
							.toString();
					if (PageUtils.containsPlaceholder(order_string)
							&& page.getPageData() != null) {
						order_string = PageUtils.resolveExpression(
								page.getPageData(), order_string, null);
					}
					if (order_string.equalsIgnoreCase(""))
						order_string = null;

				}
			} catch (Exception e) {
				order_string = ((NSNumber) properties.objectForKey("sort")).toString();
				if (PageUtils.containsPlaceholder(order_string)
						&& page.getPageData() != null) {
					order_string = PageUtils.resolveExpression(
							page.getPageData(), order_string, null);
				}
				if (order_string.equalsIgnoreCase(""))
					order_string = null;
			}

			String ord = "";

			// An explicit order argument wins over "sort". If it resolves to "", the "sort" value,
			// or null, is used instead.
			if (order != null && !order.equalsIgnoreCase("")) {

				try {

					ord = order;
					if (ord != null
							&& PageUtils.containsPlaceholder(ord)
							&& page.getPageData() != null) {
						ord = PageUtils.resolveExpression(page.getPageData(),
								ord, null);
					}
					if (ord.equalsIgnoreCase("")) {
						if (order_string == null)
							ord = null;
						else
							ord = order_string;
					}

				} catch (Exception e) {

					if (ord != null
							&& PageUtils.containsPlaceholder(ord)
							&& page.getPageData() != null) {
						ord = PageUtils.resolveExpression(page.getPageData(),
								ord, null);
					}
					if (ord.equalsIgnoreCase("")) {
						if (order_string == null)
							ord = null;
						else
							ord = order_string;
					}
				}

			} else {
				ord = order_string;
			}
			// The where value "null=0" skips the database entirely and returns only the fixed
			// items.
			if (where != null && where.equalsIgnoreCase("null=0"))
				return gadgetItems;

			if (properties.containsKey("ServiceName")) {
				String SName = ((NSString) properties.objectForKey("ServiceName"))
						.toString();

				// Servers at release 4.0 or later get the encrypted POST request; older ones get
				// the GET query-string request.
				if (CommMgr.compareVersion(CommMgr.releaseVersion, "4.0") >= 0)
					loadRemoteSelect(SName, dbName, where, ord, disjPlaceHold,
							valPlaceHold, isMixed);
				else
					loadRemoteSelectLegacy(SName, dbName, where, ord,
							disjPlaceHold, valPlaceHold);

				// A null return tells the constructor and reloadItems to keep the current items
				// until the response replaces them.
				if (!isMixed)
					gadgetItems = null;
			} else {
				if (isMixed) {
					gadgetItems.addAll(queryLocalItems(dbName, where,
							disjPlaceHold, valPlaceHold, ord, true));
				} else {
					gadgetItems = queryLocalItems(dbName, where, disjPlaceHold,
							valPlaceHold, ord, false);
				}
			}

		}
		return gadgetItems;
	}

	/**
	 * Query local database and retreive items
	 *
	 * @param dbName
	 * @param where
	 * @param disjPlaceHold
	 * @param valPlaceHold
	 * @param isMixed
	 */
	private ArrayList<String> queryLocalItems(String dbName, String where,
			String disjPlaceHold, String valPlaceHold, String order, boolean isMixed) {

		// Runs the query with the resolved where and order; every column is selected.
		ArrayList<String> temp = new ArrayList<String>();
		Cursor result = null;
		try {

			result = LocalDbManager.getInstance().query(
					dbName, null, where, null, null, null, order);
		} catch (IllegalStateException e) {
			try {
				LocalDbManager.getInstance().open(AppMgr.getInstance().getContext());
				result = LocalDbManager.getInstance().query(
						dbName, null, where, null, null, null, order);
			} catch (Exception e1) {
				Logger.debug("localdb",
						"localDatabaseSelect SELECT * FROM " + dbName
								+ " WHERE " + where + " ' result CRASHED");

				Logger.logException(e1);
			}
		}
		// Mixed loads keep the fixed entries already in valueMap; other loads start from an empty
		// map.
		if (!isMixed) {
			temp.clear();
			valueMap.clear();
		}

		if (!(result == null)) {
			if (result.getCount() > 0) {
				result.moveToFirst();
				do {
					try {
						String displayTxt = disjPlaceHold;
						String fieldTxt = valPlaceHold;

						// The display template is split at "[". "[name]" gives two parts, so the
						// single column "name" is read. "[first] [last]" gives three parts, so
						// columns first and last are read and joined with a space, for example
						// "Ann Lee".
						String[] splits = displayTxt.split("\\[");
						if (splits.length == 2) {

							temp.add(result
									.getString(result
											.getColumnIndex(displayTxt.replace(
													"[", "").replace("]", ""))));
							// The value column is read with its brackets removed, and its text
							// becomes the valueMap key for this row's display text.
							valueMap
									.put(result.getString(result
											.getColumnIndex(fieldTxt.replace(
													"[", "").replace("]", ""))),
											result.getString(result
											.getColumnIndex(displayTxt.replace(
													"[", "").replace("]", ""))));
						} else {
							ArrayList<String> dataArray = new ArrayList<String>();
							dataArray.clear();
							for (int i = 1; i < splits.length; i++) {
								dataArray
										.add(result
												.getString(result
														.getColumnIndex(splits[i]
																.trim().replace(
																		"]",
																		""))));
							}
							String joined = TextUtils.join(" ", dataArray);
							temp.add(joined);
							valueMap
									.put(result.getString(result
											.getColumnIndex(fieldTxt.replace(
													"[", "").replace("]", ""))),
											joined);
						}

					} catch (Exception e) {
						// A row that fails, for example because a named column does not exist, is
						// logged and skipped; the loop moves on to the next row.
						Logger.logException(e);
					}
				} while (result.moveToNext());
			}
			// A null cursor skips this block, so a failed query returns an empty list.
			result.close();
		}
		return temp;
	}

	/**
	 * Load items from fixed source
	 */
	private ArrayList<String> loadFixedItems(NSDictionary properties) {

		// Clears valueMap, so fixed items always start a fresh map; mixed loads then add database
		// rows to it.
		ArrayList<String> temp = new ArrayList<String>();
		temp.clear();
		valueMap.clear();

		NSArray arr = (NSArray) properties.objectForKey("dataarray");
		for (int i = 0; i < arr.count(); i++) {
			try {
				NSDictionary test = (NSDictionary) arr.objectAtIndex(i);

				String oneItem = "";

				if (test != null && test.containsKey("text"))
					oneItem = test.objectForKey("text").toString();

				// Each "text" is resolved as a dynamic template first, otherwise as a placeholder
				// expression against page data. A missing "text" gives "".
				if (oneItem != null && TemplateResolver.isDynamic(oneItem))
					oneItem = TemplateResolver.resolve(oneItem, properties);
				else if (oneItem != null
						&& PageUtils.containsPlaceholder(oneItem))
					oneItem = PageUtils.resolveExpression(
							page.getPageData(), oneItem, null);

				// Entries without a "fieldvalue" are left out of both the item list and valueMap.
				if (test.objectForKey("fieldvalue") != null) {
					temp.add(oneItem);
					valueMap.put(
							test.objectForKey("fieldvalue") + "", oneItem);
				}
			} catch (Exception e) {

			}
		}

		return temp;
	}

	/**
	 * Sets up {@link #variable} to handle the binding of the
	 * editable combo box to the datapage.
	 *
	 * @param properties
	 * @param page
	 */
	private void setUpVariable(NSDictionary properties, DataPageLayout page) {
		// Only a "text" property that contains a placeholder creates a binding. The page records
		// the widget name with its template, and each resolved result is passed to setValue.
		String curProp = PageUtils.getStringValue(properties, "text");
		if (curProp != null && PageUtils.containsPlaceholder(curProp)) {
			page.putParam(PageUtils.getStringValue(properties, "name"),
					curProp);
			StringCallback listener = new StringCallback() {
				@Override
				public void onResult(String text) {
					setValue(text, MobEditableComboBox.this.page);
				}
			};
			variable = new TemplateResolver(curProp, listener);
		}
	}

	/**
	 * Sends a "remoteselect" request to the POST endpoint. The dataset holds the service,
	 * database, table and optional order and where. The response rebuilds the items, valueMap,
	 * adapter and selection.
	 */
	private void loadRemoteSelect(final String SName, String dbName,
			String where, String order, final String disjPlaceHold,
			final String valPlaceHold, final boolean isMixed) {

		final NSDictionary messageParam = new NSDictionary();
		// The value column with brackets removed, used to test each row for a stored value.
		final String valueplace = valPlaceHold.replace("[", "")
				.replace("]", "");
		messageParam.put("command", new NSString("remoteselect"));
		final CommMgrUtil commMgrUtil = CommMgrUtil.getInstance();
		commMgrUtil.setContext(AppExeMain.getInstance());
		final NSDictionary loginRequest = new NSDictionary();

		loginRequest.put("servicename", new NSString(SName));
		loginRequest.put("database", new NSString(commMgrUtil.getDbName()));
		loginRequest.put("table", new NSString(dbName));
		if (order != null)
			loginRequest.put("order", new NSString(order));
		// A where of "NOT_USED", or a blank one, is left out of the dataset.
		if (where != null && !where.equalsIgnoreCase("NOT_USED")
				&& !where.trim().equalsIgnoreCase(""))
			loginRequest
					.put("where", new NSString(where));

		try {
			// Builds a TLSv1.2 socket factory whose trust checks come from CertTrustManager. If
			// setup throws, the exception is logged and sf stays null.
			SSLSocketFactory sf = null;
			try {
				TrustManager[] trustManagers = {new CertTrustManager(EncodedBlobs.encodedBlobs)};
				SSLContext context = SSLContext.getInstance("TLSv1.2");
				context.init(null, trustManagers, null);
				sf = context.getSocketFactory();
			} catch (NoSuchAlgorithmException | KeyManagementException e) {
				Logger.logException(e);
			}

			// A new queue is created for each call; both callbacks stop it once the single request
			// finishes.
			RequestQueue queue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext(),
                    new HurlStack(null, sf));

			final Request<String> request = new StringRequest(
					Request.Method.POST, CommMgr.getInstance().llcommUrl + "post",
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {

							queue.stop();
							Logger.debug("Answer Of Combo RemoteSelect",
									response);

							// Mixed loads append remote rows after the fixed items; other loads
							// replace the old items.
							if (!isMixed) {
								items.clear();
								valueMap.clear();
							}
							ArrayList<String> fieldValues = new ArrayList<String>();
							ArrayList<String> temp = new ArrayList<String>();
							try {
								JSONObject ansObj = new JSONObject(response);
								String result = ansObj.getString("ret");
								JSONObject retDic = ansObj
										.getJSONObject("retdic");
								// The raw text is checked for "rows" before retdic.rows is read.
								if (response.contains("rows")) {
									JSONArray arrayRows = retDic
											.getJSONArray("rows");
									Logger.debug("RemoteCombo",
											"" + arrayRows);
									for (int i = 0; i < arrayRows.length(); i++) {
										try {
											String strValue;

											JSONObject rowObject = arrayRows
													.getJSONObject(i);
											// formatRow builds each display text from the
											// template, for example "[code] [name]" gives "A1
											// Alpha".
											strValue = formatRow(disjPlaceHold,
													rowObject);

											// The row's value column, with brackets removed,
											// becomes the key for this display text.
											valueMap
													.put(rowObject.getString(valPlaceHold.replace(
															"[", "").replace(
															"]", "")),
															strValue);

											items.add(strValue);
											if (rowObject.has(valueplace)) {
												fieldValues.add(rowObject
														.getString(valueplace));
											}
											temp.add(strValue);
										} catch (JSONException e) {
											Logger.logException(e);
										}
									}

									adapter = new MyAutoCompleteAdapter(
											AppExeMain.getInstance(),
											com.tsl.tfpdev.R.layout.spinner_editable_dropdown,
											com.tsl.tfpdev.R.id.textAutoComplete, items);
									autoCompleteView.setTextColor(font.weight);
									autoCompleteView.setAdapter(adapter);
									// The initial value is matched against this response's rows
									// without regard to case. The index i counts positions among
									// those rows only.
									if (initialValue != null) {

										selectedText = "";
										for (int i = 0; i < temp.size(); i++) {

											if (initialValue
													.equalsIgnoreCase(temp
															.get(i))) {

												selectedIndex = i + "";
												selectedText = initialValue;

												break;
											}
										}
									}

									// When nothing matches, the field is emptied and setValue("")
									// stores "" in page data.
									if (!selectedText.equalsIgnoreCase(""))
										autoCompleteView.setText(selectedText, false);
									else {
										autoCompleteView.setText("", false);
										setValue("", page);
									}

								}

							} catch (Exception e) {
								Logger.logException(e);
							}

						}
					}, new Response.ErrorListener() {

				// The failure message comes from the error type when there is no HTTP response,
				// otherwise from the status code and the body's "message". It is only logged.
				@Override
				public void onErrorResponse(VolleyError error) {

					queue.stop();
					String message = "Unknown error";
					if (error.networkResponse == null) {
						if (error.getClass().equals(TimeoutError.class)) {
							message = "Request timeout";
						} else if (error.getClass().equals(
								NoConnectionError.class)) {
							message = "Failed to connect server";
						}
					} else {
						String result = new String(
								error.networkResponse.data);
						try {
							JSONObject response = new JSONObject(
									result);
							String status = response.getString("status");
							String resp_msg = response
									.getString("message");

							if (error.networkResponse.statusCode == 404) {
								message = "Resource not found";
							} else if (error.networkResponse.statusCode == 401) {
								message = resp_msg + " Please login again";
							} else if (error.networkResponse.statusCode == 400) {
								message = resp_msg + " Check your inputs";
							} else if (error.networkResponse.statusCode == 500) {
								message = resp_msg
										+ " Something is getting wrong";
							}

						} catch (JSONException e) {
							Logger.logException(e);

						}

					}
					Logger.error("Volley Error", message);
					Logger.logException(error);

					// On a mixed load, the adapter is rebuilt over the items already loaded, so
					// the fixed entries stay selectable after a failed request.
					if (isMixed) {
						if (items != null && !items.isEmpty()) {
							adapter = new MyAutoCompleteAdapter(
									AppExeMain.getInstance(),
									com.tsl.tfpdev.R.layout.spinner_editable_dropdown,
									com.tsl.tfpdev.R.id.textAutoComplete, items);
							autoCompleteView.setTextColor(font.weight);
							autoCompleteView.setAdapter(adapter);
						}
					}
				}
			}) {

				@Override
				public String getBodyContentType() {
					// The parameters are sent form-encoded in the request body.
					return "application/x-www-form-urlencoded";
				}

				// Parameters are assembled when the request is sent: settings come from the
				// "CommSettings" preferences, and the dataset is the JSON form of the request
				// dictionary. The whole map is then passed through CryptoUtils.encryptParams.
				@Override protected Map<String, String> getParams() {

					Map<String, String> map = new HashMap<String, String>();
					map.put("llcommand", "sndmsg");
					map.put("ak", AppExeMain.getInstance().getSharedPreferences(
							"CommSettings", 0).getString("ak", ""));
					map.put("command",
							((NSString) (messageParam.objectForKey("command")))
									.toString());
					map.put(
							"version",
							AppExeMain
									.getInstance()
									.getSharedPreferences(
											"CommSettings",
											0)
									.getString(
											"versionApp",
											""));
					map.put("os", "android");
					try {
						map.put("dataset", commMgrUtil.toJson(loginRequest)
								.toString());
					} catch (
							JSONException e)

					{
						Logger.logException(e);
					}
					map.put(
							"project_id",
							AppExeMain
									.getInstance()
									.getSharedPreferences(
											"CommSettings",
											0)
									.getString(
											"projectid",
											""));


					CryptoUtils cryptoUtils = CryptoUtils.getInstance();
					Map<String, String> finalMap = cryptoUtils.encryptParams(map);

					// the payload carries the access key, so only its keys are logged
					Logger.debug("Remote select payload", "" + finalMap.keySet());

					return finalMap;
				}
			};
			request.setShouldCache(false);
			// 55000 ms timeout with 0 retries.
			request.setRetryPolicy(new DefaultRetryPolicy(55000, 0, 1.0F));
			queue.add(request);

		} catch (Exception e)

		{
			Logger.logException(e);
		}
	}

	/**
	 * Older-server variant: the parameters go unencrypted in a GET query string. Display text
	 * comes from a single display column instead of formatRow, and each response replaces all
	 * items.
	 */
	private void loadRemoteSelectLegacy(final String SName, String dbName,
			String where, String order, final String disjPlaceHold,
			final String valPlaceHold) {
		final NSDictionary messageParam = new NSDictionary();
		messageParam.put("command", new NSString("remoteselect"));
		CommMgrUtil commMgrUtil = CommMgrUtil.getInstance();
		commMgrUtil.setContext(AppExeMain.getInstance());
		NSDictionary loginRequest = new NSDictionary();

		loginRequest.put("servicename", new NSString(SName));
		loginRequest.put("database", new NSString(commMgrUtil.getDbName()));
		loginRequest.put("table", new NSString(dbName));
		if (order != null)
			loginRequest.put("order", new NSString(order));
		if (where != null && !where.equalsIgnoreCase("NOT_USED")
				&& !where.trim().equalsIgnoreCase(""))
			loginRequest
					.put("where", new NSString(where));

		ContentValues request = new ContentValues();
		request.put("llcommand", "sndmsg");
		request.put("ak", AppExeMain.getInstance().getSharedPreferences(
				"CommSettings", 0).getString("ak", ""));
		request.put("command",
				((NSString) (messageParam.objectForKey("command"))).toString());

		try {
			request.put("dataset", commMgrUtil.toJson(loginRequest).toString());
		} catch (JSONException e) {
			Logger.logException(e);
		}

		// Every pair is URL-encoded and prefixed with "&"; substring(1) then drops the leading
		// "&", so "&a=1&b=2" becomes "a=1&b=2".
		String p = "";
		for (Object key : request.keySet()) {
			try {
				p += "&"
						+ URLEncoder.encode(key.toString(), "UTF-8")
						+ "="
						+ URLEncoder.encode(request.get(key.toString())
								.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		try {
			requestUrl = new URL(
					CommMgr.getInstance().llcommUrl + "?"
							+ p.substring(1, p.length()));

		} catch (MalformedURLException e) {
			Logger.logException(e);

		}

		RequestQueue queue = Volley.newRequestQueue(AppExeMain.getInstance()
				.getApplicationContext());
		Request<String> remoteRequest = new StringRequest(Request.Method.GET,
				requestUrl.toString(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				queue.stop();
				Logger.debug("Answer Of Combo RemoteSelect",
						response);
				// Old items and values are dropped even when the response has no rows.
				items.clear();
				valueMap.clear();
				try {
					JSONObject ansObj = new JSONObject(response);
					String result = ansObj.getString("ret");
					JSONObject retDic = ansObj.getJSONObject("retdic");
					if (response.contains("rows")) {
						JSONArray arrayRows = retDic
								.getJSONArray("rows");
						Logger.debug("RemoteCombo",
								"" + arrayRows);
						for (int i = 0; i < arrayRows.length(); i++) {
							try {
								JSONObject rowObject = arrayRows
										.getJSONObject(i);

								valueMap
										.put(rowObject.getString(valPlaceHold
												.replace("[", "").replace(
												"]", "")),
												rowObject.getString(disjPlaceHold
												.replace("[", "")
												.replace("]", "")));
								items.add(rowObject.getString(disjPlaceHold
										.replace("[", "").replace("]", "")));

							} catch (JSONException e) {
								Logger.logException(e);
							}
						}

						adapter = new MyAutoCompleteAdapter(
								AppExeMain.getInstance(),
								com.tsl.tfpdev.R.layout.spinner_editable_dropdown,
								com.tsl.tfpdev.R.id.textAutoComplete, items);
						autoCompleteView.setAdapter(adapter);
						if (initialValue != null) {

							for (int i = 0; i < items.size(); i++) {

								// The match is exact and case-sensitive, unlike the
								// case-insensitive match on the newer path.
								if (initialValue.equals(items.get(i))) {

									selectedIndex = i + "";
									selectedText = initialValue;
									break;
								}
							}
						}

						if (!selectedText.equalsIgnoreCase(""))
							autoCompleteView.setText(selectedText, false);

					}

				} catch (Exception e) {
					Logger.logException(e);
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				queue.stop();
				String message = "Unknown error";
				if (error.networkResponse == null) {
					if (error.getClass().equals(TimeoutError.class)) {
						message = "Request timeout";
					} else if (error.getClass().equals(
							NoConnectionError.class)) {
						message = "Failed to connect server";
					}
				} else {
					String result = new String(
							error.networkResponse.data);
					try {
						JSONObject response = new JSONObject(
								result);
						String status = response.getString("status");
						String resp_msg = response
								.getString("message");

						if (error.networkResponse.statusCode == 404) {
							message = "Resource not found";
						} else if (error.networkResponse.statusCode == 401) {
							message = resp_msg + " Please login again";
						} else if (error.networkResponse.statusCode == 400) {
							message = resp_msg + " Check your inputs";
						} else if (error.networkResponse.statusCode == 500) {
							message = resp_msg
									+ " Something is getting wrong";
						}

					} catch (JSONException e) {
						Logger.logException(e);

					}

				}
				Logger.error("Volley Error", message);
				Logger.logException(error);
			}
		});
		// Allows one retry, with a 55000 ms timeout.
		remoteRequest.setRetryPolicy(new DefaultRetryPolicy(55000, 1, 1.0F));
		queue.add(remoteRequest);
	}

	/**
	 * Sets the field and the page data from a display value. The value is trimmed and resolved as
	 * a template or placeholder, then localized. The page receives the valueMap key whose display
	 * text equals it, ignoring case. For example, valueMap {"3" to "Blue"} and setValue("blue")
	 * store "3" under the widget name; with no match, or a blank value, "" is stored. Always
	 * returns 1.
	 */
	public int setValue(String currentValue, DataPageLayout dataPageLayout) {
		String strVal = currentValue.trim();
		if (strVal != null && TemplateResolver.isDynamic(strVal))
			strVal = TemplateResolver.resolve(strVal, properties);
		else if (strVal != null && PageUtils.containsPlaceholder(strVal))
			strVal = PageUtils.resolveExpression(dataPageLayout.getPageData(), strVal,
					null);
		String localisedStr = AppMgr.getInstance().localize(strVal);
		baseProperties.setValue(localisedStr);
		// Replaces the field text with the localized value itself, not with the stored display
		// text of the match.
		autoCompleteView.setText(localisedStr);

		if (dataPageLayout != null) {
			boolean found = false;
			for (Map.Entry<String, String> entry : valueMap.entries()) {
				try {
					if (entry.getValue() != null
							&& entry.getValue().toString()
									.equalsIgnoreCase(localisedStr)
							&& localisedStr != null
							&& !localisedStr.equalsIgnoreCase("")) {

						dataPageLayout.removeUpdatedKey(name);
						dataPageLayout.putPageData(name, new NSString(
								entry.getKey().toString()));
						found = true;
						break;
					}

				} catch (Exception e) {

				}
			}
			if (!found) {
				Logger.debug("dataOfItem", valueMap.size() + "");
				dataPageLayout.putPageData(name, new NSString(""));
			}

		}

		return 1;
	}


	/**
	 * Keeps its own list for display and a copy made at construction for filtering, so changes to
	 * the outer list afterwards are not seen by the filter.
	 */
	public class MyAutoCompleteAdapter extends ArrayAdapter<String> implements
			Filterable {
		private ArrayList<String> items;
		private ArrayList<String> originalItems;
		private ArrayFilter filter;

		public MyAutoCompleteAdapter(Context context, int resource,
				int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
			// The cast needs an ArrayList; the same list also backs the ArrayAdapter.
			this.items = (ArrayList<String>) objects;
			this.originalItems = new ArrayList<String>(items);
		}

		@Override
		public String getItem(int position) {
			// getItem and getCount read the filtered list, so the dropdown shows only matching
			// rows.
			return items.get(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Filter getFilter() {
			// The filter is created on first use and reused afterwards.
			if (filter == null) {
				filter = new ArrayFilter();
			}
			return filter;
		}

		private class ArrayFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				if (originalItems == null) {
					originalItems = new ArrayList<String>(items);
				}

				if (constraint == null || constraint.length() == 0) {
					// No filter, just use original array
					ArrayList<String> list = new ArrayList<String>(
							originalItems);
					results.values = list;
					results.count = list.size();
				} else {
					// Filtering is a case-insensitive substring match; for example, "bl" keeps
					// "Blue" and "Black" but not "Red".
					String query = constraint.toString().toLowerCase();
					ArrayList<String> data = originalItems;
					int count = data.size();
					ArrayList<String> filtered = new ArrayList<String>(count);

					for (int i = 0; i < count; i++) {
						String item = data.get(i);
						if (item.toLowerCase().contains(query)) {
							filtered.add(item);
						}
					}
					results.values = filtered;
					results.count = filtered.size();
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
										  FilterResults results) {
				if (results.values != null) {
					// A null result leaves an empty list, and the dropdown shows no rows.
					items = (ArrayList<String>) results.values;
				} else {
					items = new ArrayList<String>();
				}
				int count = results.count;
				notifyDataSetChanged();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is restyled with the widget's fontSize, font.weight as text color and
			// font.alignment as gravity.
			View view = super.getView(position, convertView, parent);
			TextView listText = ((TextView) view);

			// this is listview text adjustments
			listText.setTextSize(fontSize);
			listText.setTextColor(font.weight);
			listText.setGravity(font.alignment);
			return view;
		}
	}

	/**
	 * Inflates a new spinner_row for every call and reads all its data from comboBox, which must
	 * be set before rows are built.
	 */
	public class MyAdapterOLD extends ArrayAdapter<String> {
		MobEditableComboBox comboBox;

		protected MyAdapterOLD() {

			super(null, 0);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {

			return buildRowView(position, convertView, parent, true);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return buildRowView(position, convertView, parent, false);
		}

		public View buildRowView(int position, View mView, ViewGroup parent_,
				boolean isDropView) {
			LayoutInflater mInflater = (LayoutInflater) AppExeMain
					.getInstance().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			View rowView = mInflater.inflate(R.layout.spinner_row, parent_, false);
			try {
				comboBox.textView = (TextView) rowView.findViewById(R.id.textView1);
				comboBox.textView.setText(comboBox.items.get(position));

				// this is listview text adjustments
				comboBox.textView.setTextSize(comboBox.fontSize);
				comboBox.textView.setTextColor(comboBox.font.weight);
				comboBox.textView.setGravity(comboBox.font.alignment);

				// If isDropView is true, then its dropdown view ,
				// else its for gadget
				if (isDropView
						&& Integer.valueOf(comboBox.selectedIndex).intValue() == position) {
					rowView.setBackgroundColor(Color.GRAY);
				} else {
					rowView.setBackgroundColor(Color.TRANSPARENT);
				}

				// The four true/false combinations of fontBold and fontItalic give BOLD, ITALIC,
				// BOLD_ITALIC and NORMAL. Any other string, such as "bold", leaves the typeface as
				// it is.
				if (comboBox.fontBold.equalsIgnoreCase("true")
						&& comboBox.fontItalic.equalsIgnoreCase("false"))
					comboBox.setTypeFace(Typeface.BOLD);
				else if (comboBox.fontBold.equalsIgnoreCase("false")
						&& comboBox.fontItalic.equalsIgnoreCase("true"))
					comboBox.setTypeFace(Typeface.ITALIC);
				else if (comboBox.fontBold.equalsIgnoreCase("true")
						&& comboBox.fontItalic.equalsIgnoreCase("true"))
					comboBox.setTypeFace(Typeface.BOLD_ITALIC);
				else if (comboBox.fontBold.equalsIgnoreCase("false")
						&& comboBox.fontItalic.equalsIgnoreCase("false"))
					comboBox.setTypeFace(Typeface.NORMAL);

			} catch (Exception e) {
				Logger.debug("MobEditableComboBox error", e.getMessage());
			}
			return rowView;
		}
	}

	/**
	 * Maps a display value to its key in page data without touching the field text. Stored display
	 * texts are trimmed before comparing, ignoring case, and the stored key is trimmed. A blank or
	 * unmatched value stores "".
	 */
	void updatePageValue(String value) {
		if (page != null) {

			boolean found = false;
			for (Map.Entry<String, String> entry : valueMap.entries()) {
				try {
					if (entry.getValue() != null
							&& entry.getValue().toString().trim()
									.equalsIgnoreCase(value)
							&& value != null
							&& !value.equalsIgnoreCase("")) {

						page.removeUpdatedKey(name);
						page.putPageData(name, new NSString(entry.getKey()
								.toString().trim()));
						found = true;
						break;
					}

				} catch (Exception e) {
				}
			}
			if (!found) {
				Logger.debug("dataOfItem", valueMap.size() + "");
				page.putPageData(name, new NSString(""));
			}

		}

	}

	/**
	 * Builds the display text of a remote row by replacing each
	 * [column] placeholder of the template with the row's value.
	 */
	String formatRow(String template, JSONObject rowObject) {
		// Replaces each [column] with the row's value and keeps any literal text that follows it.
		// For example, "[code] - [name]" with code "A1" and name "Alpha" splits into "", "code] -
		// " and "name]", giving "A1 - Alpha". A column the row lacks drops its whole part,
		// including that literal text.
		String[] parts = template.split("\\[");
		String result = "";
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].indexOf("]") > -1) {
				String column = parts[i].substring(0, parts[i].indexOf("]"));
				try {
					if (rowObject.has(column)) {
						result = result + rowObject.getString(column)
								+ parts[i].substring(parts[i].indexOf("]") + 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				result = result + parts[i];
			}
		}
		return result.trim();
	}

	public void setFontColor(int newColor) {
	}

	// sets the font size
	public void setFontSize(float newSize) {

		// Stored for dropdown rows as well as applied to the field.
		this.fontSize = newSize;
		autoCompleteView.setTextSize(newSize);

	}

	// sets font style acc to value passed
	public void setTypeFace(int fontFamily) {
		PageUtils pageUtils = new PageUtils();

		Typeface mycustomfont = pageUtils.loadTypeface(fontName, fontFamily);

		// Styles textView, the row view last built by MyAdapterOLD, not the editable field.
		textView.setTypeface(mycustomfont, fontFamily);

	}
	

	public BaseProperties getBaseProperties() {
		return baseProperties;

	}

	public String getText() {
		// An empty field falls back to the first item. For example, with items ["Red"] it returns
		// "Red"; with no items it returns "".
		String text = autoCompleteView.getText().toString() + "";
		if(text==null || (text.equalsIgnoreCase("") && items.size()>0))
			text = items.get(0);
		return text;
	}

	public TemplateResolver getVariable() {
		return variable;
	}

	void setParentFocusChangeListener(AutoCompleteTextView view) {
	}

	/**
	 * Gaining focus shifts the current page up so that a widget lower than 200 px sits 200 px from
	 * the top; for example, y 500 gives setY(-300). It then shows the keyboard. Losing focus
	 * dismisses app popups when the dropdown is closed, otherwise hides the keyboard. It then
	 * resets the page offset and clears focus.
	 */
	void setKeyboardFocus(boolean hasFocus) {

		int widgetX = baseProperties.getFrame().x;
		int widgetY = baseProperties.getFrame().y;

		if (hasFocus) {

			// movedForKeyboard stops a second focus event from shifting the page again before it
			// is reset.
			if (autoCompleteView != null && !movedForKeyboard && widgetY > 200) {

				movedForKeyboard = true;
				PageUtils.getCurrentPage().getPageView()
						.setY(hasFocus ? (-1 * widgetY) + 200 : 0);
			}

			try {
				if (autoCompleteView != null) {
					InputMethodManager keyboard = (InputMethodManager) AppExeMain
							.getInstance().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					keyboard.showSoftInput(autoCompleteView,
							InputMethodManager.SHOW_IMPLICIT);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (autoCompleteView != null && !autoCompleteView.isPopupShowing()) {
				AppMgr.getInstance().dismissPopups();
			} else {
				if (autoCompleteView == null) {
					return;
				}

				try {
					InputMethodManager imm = (InputMethodManager) AppExeMain
							.getInstance().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							autoCompleteView.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			movedForKeyboard = false;

			PageUtils.getCurrentPage().getPageView().setY(0);

			autoCompleteView.clearFocus();

		}

	}

	// sets the placeholder text
	public void setPlaceHolderText(String hint) {
		// Reads initialValue again, unresolved, from the properties. The hint is applied only when
		// that value is blank or absent.
		boolean hasInitialValue = false;
		if (properties.containsKey("initialValue")) {

			String value = PageUtils.getStringValue(properties, "initialValue");
			initialValue = value;
			if (!(value == null || value.trim().equalsIgnoreCase("")))
				hasInitialValue = true;
		}
		if (hint != null && !hasInitialValue)
			autoCompleteView.setHint(hint);

	}

	public void setTextPadding(NSDictionary properties) {
		// Padding is read as four integer strings and may be overridden per side by MobGadget
		// entries for this widget's name. It is then scaled by screen size: ×3 at width ≥ 1000 and
		// height ≥ 1700, ×2 at width ≥ 600 and height ≥ 1000, otherwise ×1. For example, left "4"
		// on 1080×1920 gives 12.
		if (properties.containsKey("padding")) {

			String strLeft, strRight;
			String strTop, strBottom;

			NSDictionary padding = (NSDictionary) properties.objectForKey("padding");

			strRight = PageUtils.getStringValue(padding, "right");
			strLeft = PageUtils.getStringValue(padding, "left");
			strTop = PageUtils.getStringValue(padding, "top");
			strBottom = PageUtils.getStringValue(padding, "bottom");

			int currentWidth = ScreenMetrics.getInstance().getCurrentWidth();
			int currentHeight = ScreenMetrics.getInstance().getCurrentHeight();

			String tempObjectName = null;

			// The three MobGadget lists are read in parallel by index: an object name (resolved if
			// it holds a placeholder), a property name such as "padding.top", and its value.
			if (MobGadget.objectNames != null) {
				for (int i = 0; i < MobGadget.objectNames.size(); i++) {
					tempObjectName = MobGadget.objectNames.get(i);

					if (PageUtils.containsPlaceholder(tempObjectName)) {
						tempObjectName = PageUtils.resolveExpression(
								page.getPageData(), tempObjectName, null);
					}

					if (name.equalsIgnoreCase(tempObjectName)) {
						if ("padding.top".equalsIgnoreCase(MobGadget.propertyNames
								.get(i))) {
							strTop = MobGadget.propertyValues.get(i);
						}
						if ("padding.left".equalsIgnoreCase(MobGadget.propertyNames
								.get(i))) {
							strLeft = MobGadget.propertyValues.get(i);
						}
						if ("padding.right"
								.equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
							strRight = MobGadget.propertyValues.get(i);
						}
						if ("padding.bottom"
								.equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
							strBottom = MobGadget.propertyValues.get(i);
						}
					}
				}
			}

			int curLeft;
			int curRight;
			int curTop;
			int curBottom;

			if (currentWidth >= 1000 && currentHeight >= 1700) {

				// Integer.parseInt throws NumberFormatException on a missing or non-integer side,
				// for example "4.5".
				curLeft = Integer.parseInt(strLeft) * 3;
				curRight = Integer.parseInt(strRight) * 3;
				curTop = Integer.parseInt(strTop) * 3;
				curBottom = Integer.parseInt(strBottom) * 3;

			} else if (currentWidth >= 600 && currentHeight >= 1000) {
				curLeft = Integer.parseInt(strLeft) * 2;
				curRight = Integer.parseInt(strRight) * 2;
				curTop = Integer.parseInt(strTop) * 2;
				curBottom = Integer.parseInt(strBottom) * 2;

			} else {
				curLeft = Integer.parseInt(strLeft);
				curRight = Integer.parseInt(strRight);
				curTop = Integer.parseInt(strTop);
				curBottom = Integer.parseInt(strBottom);

			}

			autoCompleteView.setPadding(curLeft, curTop, curRight,
					curBottom);

		}

	}

	/**
	 * Reloads with an outside where clause used as given and a sort that overrides the "sort"
	 * property. A null result from a remote load keeps the current items until the response
	 * replaces them. A non-empty new list stores "" under the widget name on the current page.
	 * Always returns 1.
	 */
	public int reloadItems(String wer, String sort) {

		whereClause = wer;
		useExternalWhere = true;
		final ArrayList<String> tmp = loadItems(sort);
		if (tmp != null) {
			items = tmp;
			items.removeAll(Collections.singleton(null));
			if(items.size() >0)
			{
				PageUtils.getCurrentPage().putPageData(name, new NSString(""));
			}

			adapter = new MyAutoCompleteAdapter(AppExeMain.getInstance(),
					R.layout.spinner_editable_dropdown, R.id.textAutoComplete,
					items);

			autoCompleteView.setAdapter(adapter);
		}
		// Runs for the current adapter, whether it was just rebuilt or kept.
		adapter.notifyDataSetChanged();
		return 1;
	}

}
