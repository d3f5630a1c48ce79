/*
 * Applies property dictionaries parsed from property lists to the app's custom widget views.
 * UIProperty turns each dictionary key into a fixed constant. getViewProperties finds a widget's
 * BaseProperties from the simple name of its runtime class. applyBaseProperties copies the label,
 * frame, tag, value and display order onto a BaseProperties. applyProperty sends a single-key
 * dictionary to the setter of the matching widget class and returns a status: 1 when applied, -1
 * when the key or widget does not apply or the input fails, or whatever the widget's own method
 * returns. Widget checks use exact class equality, so a subclass of a listed widget counts as not
 * applicable.
 */
package com.beldevio.android.appexe.UIParts;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MobUIProperty {

	/**
	 * Each constant holds the key spelling used in the property dictionaries, and fromName matches
	 * it without regard to case, so "CellStyle" and "cellstyle" both resolve to CELLSTYLE.
	 */
	public static enum UIProperty {
		ACTIONDEFS("actionDefs"), ACTIONS("actions"), ACCESSORY("accessory"), ACCESSORYVIEW(
				"accessoryView"), ACCESSORYTYPE("accessoryType"),ADDRESS("address"), ATTACHMENTDATA(
				"attachmentData"), ATTACHMENTFILE("attachmentFile"), ATTACHMENTMIMETYPE(
				"attachmentMimeType"), BACKGROUNDCOLOR("backgroundColor"), BARSTYLE(
				"barStyle"), BCCRECIPIENTS("bccRecipients"), BORDERWIDTH(
				"borderWidth"), BUTTONTYPE("buttonType"), CANCELTITLE(
				"cancelTitle"), CCRECIPIENTS("ccRecipients"), CELLSTYLE(
				"CellStyle"), CELLTYPE("cellType"), CHILDREN("Children"), CONTINUEAFTERDONE(
				"continueAfterDone"), CURRENTPOSITION("currentPosition"), CURRENTVALUE(
				"currentValue"), DEFAULTVALUE("DefaultValue"), DESTRUCTIVEBTNTITLE(
				"destructiveButtonTitle"), DETAILTEXT("detailText"), EDITABLE(
				"editable"), EDITINGACCESSORYTYPE("editingAccessoryType"), EDITINGACCESSORYVIEW(
				"editingAccessoryView"), EDITINGSTYLE("editingStyle"), EMAIL(
				"email"), EXTERNALEVENT("externalEvent"), FIELDS("Fields"), FILENAME(
				"filename"), FIRSTNAME("firstName"), FIRSTNAMEPHONETIC("firstNamePhonetic"), FONT(
				"font"), FRAME("frame"), GPS("GPS"), GROUP("Group"), HEIGHT(
				"height"), HIDESWHENSTOPPED("hideWhenStopped"), HIDDEN("hidden"), HIGHLIGHTEDIMAGE(
				"highlightedImage"), HTMLBODY("htmlBody"), IMAGE("image"), IMAGEDIC(
				"ImageDic"), INITIALPOSITION("initialPosition"), INSTANTMESSAGE(
				"instantMessage"), LASTNAME("lastName"), LASTNAMEPHONETIC("lastNamePhonetic"), LIBRARY(
				"library"), LONGPRESSEVENT("longPressEvent"), MESSAGE("message"), MAINIMAGE(
				"mainImage"), MAINPARTNAME("mainPartName"), MAINTEXT("mainText"), MARKERDEFS(
				"MarkerDefs"), MAXIMUMVALUE("maximumValue"), MEDIA("media"), MESSAGEBODY(
				"messageBody"), MIDDLENAME("middleName"), MIDDLENAMEPHONETIC("middleNamePhonetic"), MINIMUMVALUE(
				"minimumValue"), NAME("name"), NICKNAME("nickName"), NORMALBACKGROUNDIMAGE(
				"normalBackgroundImage"), NORMALFONT("normalFont"), NUMERIC(
				"numeric"), NORMALIMAGE("normalImage"), NORMALTITLE(
				"normalTitle"), ON("on"), ONTEXT("ontext"), OFFTEXT("offtext"), OTHERBTNTITLES(
				"otherBtnTitles"), PANEVENT("panEvent"), PHONE("phone"), PINCHEVENT(
				"pinchEvent"), PLACEHOLDER("placeHolder"), PREFIX("prefix"), PROGRESS(
				"progress"), ROTATEEVENT("rotateEvent"), ROWHEIGHT("rowHeight"), SCALE(
				"Scale"), SCALESPAGETOFIT("scalesPageToFit"), SECURE("secure"), SECTIONFOOTERHEIGHT(
				"sectionFooterHeight"), SECTIONHEADERHEIGHT("sectionHeaderHeight"), SEGMENTITEMS(
				"segmentItems"), SEGMENTEDCONTROLSTYLE("segmentedControlStyle"), SELECTED(
				"selected"), SELECTEDBACKGROUNDIMAGE("selectedBackgroundImage"), SELECTEDIMAGE(
				"selectedImage"), SELECTEDSEGMENTINDEX("selectedSegmentIndex"), SELECTEDTITLE(
				"selectedTitle"), STARTINDICATOR("StartIndicator"), STOPINDICATOR(
				"StopIndicator"), SERVICENAME("ServiceName"), STATE("State"), STYLE(
				"Style"), SUBJECT("subject"), SUFFIX("suffix"), SYSTEMITEM(
				"systemItem"), TABLEFOOTERVIEW("tableFooterView"), TABLEHEADERVIEW(
				"tableHeaderView"), TABLENAME("tablename"), TABLESTYLE(
				"TableStyle"), TAPEVENT("tapEvent"), TEXT("text"), TINTCOLOR(
				"tintColor"), TITLE("title"), TOOLBARITEMS("toolBarItems"), TORECIPIENTS(
				"toRecipients"), TRANSLUCENT("translucent"), TYPE("type"), URL("url"), USERINTERACTIONENABLED(
				"userInteractionEnabled"), VALUE("value"), VIEWTYPE("viewType"), VISIBILITY(
				"visibility"), WEB("web"), WHERE("where"), ZOOM("zoom"),ENABLE("enable"), LOADCHART(
				"loadchart"),KEYBOARDTYPE("keyboardType"),
		MINRANGE("minRange"),MAXRANGE("maxRange"),JPYEARS("jpYears"),
		/**
		 * This is the sentinel for null or unknown keys, so every switch on the result gets a real
		 * constant and never needs a null check.
		 */
		_notsupported("not supported");

		private String lookupKey;

		UIProperty(String key) {
			this.lookupKey = key;

		}

		/**
		 * Scans values() in declaration order, trims the key and compares it ignoring case, so "
		 * Frame " gives FRAME; null or unmatched keys give _notsupported.
		 */
		public static UIProperty fromName(String key) {
			if (key != null) {
				for (UIProperty uiProp : UIProperty.values()) {
					if (key.trim().equalsIgnoreCase(uiProp.lookupKey)) {
						return uiProp;
					}
				}
			}
			return UIProperty._notsupported;
		}
	}

	/**
	 * Picks the widget type from the simple name of the view's runtime class and returns that
	 * widget's BaseProperties, or null when the type has no case below; the view must be non-null
	 * because getClass is called on it.
	 */
	public static BaseProperties getViewProperties(Object view) {
		BaseProperties bp = null;
		PageUtils.ViewType viewType = PageUtils.ViewType.fromLabel(view.getClass().getSimpleName());
		switch (viewType) {
		case MOBAUDIOBOX:
			MobAudioBox audioBox = (MobAudioBox) view;
			bp = audioBox.getBaseProperties();
			break;
		case MOBBUTTON:
			MobButton button = (MobButton) view;
			bp = button.getBaseProperties();
			break;
		case MOBCAMERA:
			MobCamera camera = (MobCamera) view;
			bp = camera.getBaseProperties();
			break;
		case MOBCHECKBOXBUTTON:
			MobCheckboxButton checkBox = (MobCheckboxButton) view;
			bp = checkBox.getBaseProperties();
			break;
		case MOBSEGMENT:
			MobSegment segment = (MobSegment) view;
			bp = segment.getBaseProperties();
			break;
		case MOBDATETIMEPICKER:
			MobDateTimePicker dateTimePicker = (MobDateTimePicker) view;
			bp = dateTimePicker.getBaseProperties();
			break;
		case MOBTIMEPICKER:
			MobTimePicker timePicker = (MobTimePicker) view;
			bp = timePicker.getBaseProperties();
			break;
		case MOBEDITTEXT:
		// Both MOBEDITTEXT and MOBTEXTVIEW cast to MobEditText, so any view whose label maps to
		// MOBTEXTVIEW must be a MobEditText instance or the cast throws ClassCastException.
		case MOBTEXTVIEW:
			MobEditText textView = (MobEditText) view;
			bp = textView.getBaseProperties();
			break;
		case MOBINDICATOR:
			MobIndicator indicatorView = (MobIndicator) view;
			bp = indicatorView.getBaseProperties();
			break;
		case MOBIMAGEBUTTON:
			MobImageButton imageButton = (MobImageButton) view;
			bp = imageButton.getBaseProperties();
			break;
		case MOBIMAGEVIEW:
			MobImageView imageView = (MobImageView) view;
			bp = imageView.getBaseProperties();
			break;
		case MOBLABELVIEW:
			MobLabelView labelView = (MobLabelView) view;
			bp = labelView.getBaseProperties();
			break;
		case MOBMAPVIEW:			
			MobMap2 mapView = (MobMap2) view;
			bp = mapView.getBaseProperties();
			break;
		case MOBPICKER:
			MobPicker pickerView = (MobPicker) view;
			bp = pickerView.getBaseProperties();
			break;
		case MOBPROGRESSBAR:
			MobProgressBar progressBar = (MobProgressBar) view;
			bp = progressBar.getBaseProperties();
			break;
		case MOBSEEKBAR:
			MobSeekBar seekBar = (MobSeekBar) view;
			bp = seekBar.getBaseProperties();
			break;
		case MOBSWITCHVIEW:
			MobSwitchView switchView = (MobSwitchView) view;
			bp = switchView.getBaseProperties();
			break;
		case MOBSYSTEMBUTTON:
			MobSystemButton systemButton = (MobSystemButton) view;
			bp = systemButton.getBaseProperties();
			break;
		case MOBTOGGLEBUTTON:
			MobToggleButton toggleButton = (MobToggleButton) view;
			bp = toggleButton.getBaseProperties();
			break;
		case MOBVIDEOBOX:
			MobVideoBox videoBox = (MobVideoBox) view;
			bp = videoBox.getBaseProperties();
			break;
		case MOBWEBVIEW:
			MobWebView webView = (MobWebView) view;
			bp = webView.getBaseProperties();
			break;
		case MOBCOMBOBOX:
			MobComboBox comboBox = (MobComboBox)view;
			bp = comboBox.getBaseProperties();
			break;
		case MOBEDITABLECOMBOBOX:
			MobEditableComboBox editableCombo = (MobEditableComboBox)view;
			bp = editableCombo.getBaseProperties();
			break;
		case MOBTITLELIST:
			MobTileList tileList = (MobTileList)view;
			bp = tileList.getBaseProperties();
			break;
		case MOBCALENDARPICKER:
			MobCalendarPicker calendar = (MobCalendarPicker)view;
			bp = calendar.getBaseProperties();
			break;
		case MOBTABS:
			MobTabs tabs = (MobTabs)view;
			bp = tabs.getBaseProperties();
			break;
		default:
		}
		return bp;
	}

	/**
	 * Walks every key, but only DEFAULTVALUE, FRAME, VIEWTYPE and VALUE change anything; all other
	 * keys are passed over.
	 */
	public static void applyBaseProperties(BaseProperties baseProperties,
			NSDictionary props, int displayOrderIndex) {
		for (String name : props.allKeys()) {
			UIProperty prop = MobUIProperty.UIProperty.fromName(name);
			switch (prop) {
			case DEFAULTVALUE:
				// The value must be an NSString, because it is cast before toString is called.
				baseProperties.setLabel(((NSString) props.objectForKey(name)).toString());
				break;
			case FRAME:
				// The whole dictionary goes to applyFrameData, not only the frame entry.
				baseProperties.applyFrameData(props);
				break;
			case VIEWTYPE:
				baseProperties.setTag(((NSString) props.objectForKey(name)).toString());
				break;
			case VALUE:
				String valueCheck = props.objectForKey(name).toString();
				// The value is stored only when it holds nothing but ASCII letters, digits and
				// spaces: "Item 42" is stored, while "a-b" or "café" is skipped and the previous
				// value stays.
				String pattern = "[^a-z0-9 ]";
				Pattern pa = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
				Matcher match = pa.matcher(valueCheck);
				boolean foundSpcl = match.find();
				if(!foundSpcl){
					// The check runs on the toString of any object, but the store casts to
					// NSString, so a value that passes the check must be a string.
					baseProperties.setValue(((NSString) props.objectForKey(name)).toString());
				}
				break;
			}
		} 
		 
		// Display order is applied once, after the loop, so it does not depend on the order in
		// which the keys were visited.
		baseProperties.applyDisplayOrder(props);
	}

	/**
	 * Reacts only to NAME, INITIALPOSITION, SCALE and STARTINDICATOR, applying each of them that
	 * is present, and returns no status; dl is read only to resolve placeholders.
	 */
	@Deprecated
	public static void applyViewProperties(View view, NSDictionary props,
			DataPageLayout dl) {
		for (String name : props.allKeys()) {
			UIProperty prop = MobUIProperty.UIProperty.fromName(name);

			switch (prop) {
			case NAME:
				// Turns the string name into a numeric view id through PageUtils.getViewId.
				view.setId(PageUtils.getViewId(PageUtils
						.getStringValue(props, name)));
				break;
			case INITIALPOSITION:
				if (view.getClass().equals(MobMap2.class)) {
					String value = PageUtils.getStringValue(props, name);
					// Placeholders in the position are resolved against the page data of dl before
					// the map refreshes, so dl must be non-null when the value holds one.
					if(PageUtils.containsPlaceholder(value)){
						value = PageUtils.resolveExpression(dl.getPageData(), value, null);
					}
					((MobMap2) view).refreshLocation(value);
				}
				break;
			case SCALE:
				if (view.getClass().equals(MobMap2.class)) {
					String value = PageUtils.getStringValue(props, name);
					if (value == null)
						break;
					// A scale that does not parse is ignored without notice: "12" sets zoom 12,
					// but "12.5" leaves the map as it was.
					try {
						int zoom = Integer.parseInt(value);
						((MobMap2) view).setScale(zoom);
					} catch (NumberFormatException nfe) {
					}
				}
				break;
			case STARTINDICATOR:
				if (view.getClass().equals(MobIndicator.class)) {
					// Accepts an NSNumber read as a boolean, or a string where only "true" (any
					// case) starts the indicator and any other text stops it; values of other
					// types do nothing.
					if (props.objectForKey(name).getClass()
							.equals(NSNumber.class)) {
						if (((NSNumber) props.objectForKey(name)).boolValue())
							((MobIndicator) view).start();
						else
							((MobIndicator) view).stop();
					} else if (props.objectForKey(name).getClass()
							.equals(NSString.class)) {
						if (PageUtils.getStringValue(props, name)
								.equalsIgnoreCase("true"))
							((MobIndicator) view).start();
						else
							((MobIndicator) view).stop();
					}
				}
				break;
			}
		}
	}

	/**
	 * For properties that does not fall under the BaseProperties
	 * 
	 * @param view
	 * @param props
	 */
	public static int applyProperty(View view, NSDictionary props,
			DataPageLayout dl, String function) {
		// Only the first key returned by allKeys is read, so each dictionary is expected to hold a
		// single property; an empty dictionary falls through to the final -1.
		String[] nts = props.allKeys();
		if (nts.length > 0) { // get the first name only, hoping that there
								// wouldn't be more names
			String name = nts[0];
			UIProperty prop = MobUIProperty.UIProperty.fromName(name);
			switch (prop) {
			case DEFAULTVALUE:
				// The progress bar's own setProgressValue result is returned as the status.
				if (view.getClass().equals(MobProgressBar.class)) {
					String option = PageUtils.getStringValue(props, name);
					return ((MobProgressBar) view)
							.setProgressValue(option, dl);
				} else
					return -1;
			case VALUE:
				if (view.getClass().equals(MobProgressBar.class)) {
					String option = PageUtils.getStringValue(props, name);
					return ((MobProgressBar) view)
							.setProgressValue(option, dl);
				} else if (view.getClass().equals(MobIndicator.class)) {
					boolean value = ViewAttributes.readBoolean(props, name);
					return ((MobIndicator) view).toggle(value);
				} else if (view.getClass().equals(MobMap2.class)) {
					return ((MobMap2) view).refreshLocation(PageUtils.getStringValue(props, name));
				} else if (view.getClass().equals(MobPicker.class)) {
					// A picker is recognised here but left unchanged and reported as not applied.
					return -1;
				} else if (view.getClass().equals(MobAudioBox.class)) {
					String audioSource = PageUtils.getStringValue(props, name);
					// A null source returns -1; otherwise 1 is returned whatever setSoundPath does
					// with the path.
					if (audioSource == null)
						return -1;
					((MobAudioBox) view).setSoundPath(dl, audioSource);
					return 1;
				} else if (view.getClass().equals(MobVideoBox.class)) {
					String videoSource = PageUtils.getStringValue(props, name);
					if (videoSource == null)
						return -1;
					((MobVideoBox) view).setSource(dl, videoSource);
					return 1;
				}
				return -1;
			case SCALE:
				if (view.getClass().equals(MobMap2.class)) {
					String scaleValue = PageUtils.getStringValue(props, name);
					if (scaleValue == null)
						return -1;
					// Catching Exception also covers NumberFormatException, so "abc" returns -1
					// instead of throwing.
					try {
						int zoom = Integer.parseInt(scaleValue);
						((MobMap2) view).setScale(zoom);
						return 1;
					} catch (Exception e) {
						return -1;
					}

				} else
					return -1;
			case STARTINDICATOR:
				if (view.getClass().equals(MobIndicator.class)) {
					boolean start = ViewAttributes.readBoolean(props, name);
					return ((MobIndicator) view).toggle(start);
				}
				return -1;
			case CURRENTPOSITION:
				if (view.getClass().equals(MobMap2.class)) {
					String position = PageUtils.getStringValue(props, name);
					// A value without a comma is passed whole to refreshLocation; a value such as
					// "35.68,139.76" is split into latitude 35.68 and longitude 139.76 for a
					// marker.
					if (!position.contains(",")) {
						return ((MobMap2) view).refreshLocation(position);
					} else {
						try {
							// Only the first two tokens are read, so "1,2,3" uses 1 and 2; "12,"
							// yields a single token, so the second nextToken throws, and that
							// error is logged before -1 is returned.
							StringTokenizer st = new StringTokenizer(position, ",");
							String latStr = st.nextToken();
							String lngStr = st.nextToken();
							double lat = Double.parseDouble(latStr);
							double lng = Double.parseDouble(lngStr);
							return ((MobMap2) view).addCurrentMarker(lat, lng);
						} catch (Exception e) {
							Logger.e(e);
							return -1;
						}
					}
				} else
					return -1;
			case EDITABLE:
				if (view.getClass().equals(MobEditText.class)) {
					boolean enableTextView = ViewAttributes.readBoolean(props,
							name);
					return ((MobEditText) view).setEnabledState(
							(MobEditText) view, enableTextView);
				} else
					return -1;
			// HIDDEN and VISIBILITY share one branch and read the flag the same way: true leaves
			// the view INVISIBLE and false leaves it VISIBLE, and each path returns 1.
			case HIDDEN:
			case VISIBILITY:
				boolean visibility = ViewAttributes.readBoolean(props, name);
				// When the view is already INVISIBLE and the flag is true, nothing changes.
				if (view.getVisibility() == View.INVISIBLE && visibility)
					return 1;
				else if (view.getVisibility() == View.VISIBLE && !visibility) {
					// For MobEditText, descendant focus is blocked while visibility changes and
					// then set to FOCUS_BEFORE_DESCENDANTS, not back to its earlier value; the
					// cast needs MobEditText to be a ViewGroup.
					if (view instanceof MobEditText) {
						ViewGroup vg = (ViewGroup) view;
						vg.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
						view.setVisibility(View.VISIBLE);
						vg.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
						return 1;
					} else {
						view.setVisibility(View.VISIBLE);
						return 1;
					}
				} else {
				    // Covers GONE and every other mismatch: GONE with true becomes INVISIBLE, and
				    // GONE with false becomes VISIBLE.
				    if(visibility)
				       view.setVisibility(View.INVISIBLE);
				    else {
                        if (view instanceof MobEditText) {
                            ViewGroup vg = (ViewGroup) view;
                            vg.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                            view.setVisibility(View.VISIBLE);
                            vg.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                        } else {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
					return 1;
				}
			// Checkbox, toggle, segment and radio widgets decide clickability through their own
			// methods; any other view returns -2 when it already has the requested state, so a
			// clickable view asked for true returns -2, and a clickable view asked for false is
			// made unclickable and returns 1.
			case ENABLE:
				boolean selected = ViewAttributes.readBoolean(props, name);
				if (view.getClass().equals(MobCheckboxButton.class))
					return ((MobCheckboxButton) view).setClickableState(
							(MobCheckboxButton) view, selected);
				else if (view.getClass().equals(MobToggleButton.class))
					return ((MobToggleButton) view).setClickableState(
							(MobToggleButton) view, selected);
				else if (view.getClass().equals(MobSegment.class))
					return ((MobSegment) view).setClickableState(
							(MobSegment) view, selected);
				else if (view.getClass().equals(MobRadioButton.class))
					return ((MobRadioButton) view).setClickableAll((MobRadioButton)view, selected);
				else if ((view.isClickable() && selected)
						|| (!view.isClickable() && !selected))
					return -2;
				else if ((view.isClickable() && !selected)
						|| (!view.isClickable() && selected))
					view.setClickable(selected);
				return 1;
			case HIDESWHENSTOPPED:
				if (view.getClass().equals(MobIndicator.class)) {
					boolean value = ViewAttributes.readBoolean(props, name);
					((MobIndicator) view).hideIfInactive(value);
					return 1;
				}
				return -1;
			case IMAGE:
				// The drawable is loaded from assets before the widget type is checked, so a
				// missing asset returns -1 even for an image view or image button.
				String imageName = PageUtils.getStringValue(props, name);
				Drawable drawable = ImageLoader.getInstance()
						.loadAssetDrawable(imageName);
				if (drawable == null)
					return -1;
				if (view.getClass().equals(MobImageView.class)) {
					((MobImageView) view).applyLoadedDrawable(imageName, drawable,
							dl);
				} else if (view.getClass().equals(MobImageButton.class))
					((MobImageButton) view).setImage(imageName, drawable, dl);
				else
					return -1;
				return 1;
			case ONTEXT:
				if (view.getClass().equals(MobToggleButton.class)) {
					// The second argument chooses which state gets the text: true for the on state
					// here, false for the off state in OFFTEXT.
					String onText = PageUtils.getStringValue(props, name);
					((MobToggleButton) view).setTextForState(onText, true);
				} else
					return -1;
				return 1;
			case OFFTEXT:
				if (view.getClass().equals(MobToggleButton.class)) {
					String offText = PageUtils.getStringValue(props, name);
					((MobToggleButton) view).setTextForState(offText, false);
				} else
					return -1;
				return 1;
			// MobEditText returns its own result; the search bar and both combo boxes always
			// report 1.
			case PLACEHOLDER:
				if (view.getClass().equals(MobEditText.class)) {
					String phValue = PageUtils.getStringValue(props, name);
					return ((MobEditText) view).setPlaceholderValue(phValue);
				}
				else if(view.getClass().equals(MobSearchBar.class)){
					String searchHint = PageUtils.getStringValue(props, name);
					((MobSearchBar) view).setPlaceHolderText(searchHint);
					return 1;
				}
				else if(view.getClass().equals(MobEditableComboBox.class)){
					String searchHint = PageUtils.getStringValue(props, name);
					((MobEditableComboBox) view).setPlaceHolderText(searchHint);
					return 1;
				}
				else if(view.getClass().equals(MobComboBox.class)){
					String searchHint = PageUtils.getStringValue(props, name);
					((MobComboBox) view).setPlaceholderText(searchHint);
					return 1;
				}				
				else
					return -1;
			case STATE:
				if (view.getClass().equals(MobIndicator.class)) {
					// Boolean.parseBoolean counts only "true" (any case) as true, so a null or any
					// other text turns the indicator off.
					boolean state = Boolean.parseBoolean(PageUtils.getStringValue(props, name));
					return ((MobIndicator) view).toggle(state);
				} else if (view.getClass().equals(MobSegment.class)) {
					// A segment reports 1 only when applyStateProperty returns true, and -1
					// otherwise.
					if (((MobSegment) view).applyStateProperty(props, name))
						return 1;
				}
				return -1;
			case ON:
			case SELECTED:
				// ON and SELECTED share the same setters, each called with true as the second
				// argument.
				String stateValue = PageUtils.getStringValue(props, name);
				if (view.getClass().equals(MobSwitchView.class))
					return ((MobSwitchView) view).setState(stateValue,true);
				else if (view.getClass().equals(MobToggleButton.class))
					return ((MobToggleButton) view).toggleState(stateValue, true);
				else if (view.getClass().equals(MobCheckboxButton.class)) {
					return ((MobCheckboxButton) view).setValue(stateValue, true);
				}
				return -1;
			case STOPINDICATOR:
				if (view.getClass().equals(MobIndicator.class)) {
					boolean stop = ViewAttributes.readBoolean(props, name);
					// The flag is inverted: stop true calls toggle(false).
					return ((MobIndicator) view).toggle(!stop);
				} else
					return -1;
			case STYLE:
				if (view.getClass().equals(MobSystemButton.class)) {
					// The style is read from the whole dictionary by ViewAttributes.getStyle; a
					// null style returns -1 before anything is set.
					String style = ViewAttributes.getStyle(props);
					if (style == null)
						return -1;
					((MobSystemButton) view).setButtonStyle(style);
				} else
					return -1;
				// falls through: the value is then applied as text
			case TEXT:
			case TITLE:
				String value = PageUtils.getStringValue(props, name);
				if (view.getClass().equals(MobEditText.class)){
					// Only the function name "clearStringV1", in any case, sends the text through
					// setTextSilently; a null or any other function name uses setTextValue.
					if((function != null) && function.equalsIgnoreCase("clearStringV1"))
						((MobEditText) view).setTextSilently(value,dl);
					else
						((MobEditText) view).setTextValue(value, dl);
				}
				else if (view.getClass().equals(MobLabelView.class))
					((MobLabelView) view).updateText(value, dl);
				else if (view.getClass().equals(MobSearchBar.class))
    				((MobSearchBar) view).setTextValue(value, dl);
				else if (view.getClass().equals(MobButton.class))
					((MobButton) view).setTextValue(value, dl);
				else if(view.getClass().equals(MobCalendarPicker.class)){
					((MobCalendarPicker)view).setValue(value, dl);
				}
				else
					return -1;
				return 1;
			case PROGRESS:
				if (view.getClass().equals(MobProgressBar.class)) {
					String option = PageUtils.getStringValue(props, name);
					return ((MobProgressBar) view)
							.setProgressValue(option, dl);
				} else
					return -1;
			case WEB:
				if (view.getClass().equals(MobWebView.class)) {
					return ((MobWebView) view).loadSource(PageUtils.getStringValue(props, name), dl);
				} else
					return -1;
			case BORDERWIDTH:
				// Replaces the whole background with a new drawable that has a black stroke of the
				// parsed width in pixels, so "2" gives a 2-pixel border and the old background is
				// lost.
				GradientDrawable drawableBg = new GradientDrawable();
				int width;
				try {
					// Integer.parseInt throws NumberFormatException on null as well as on text
					// like "2px", so both cases return -1 without touching the view.
					width = Integer.parseInt(PageUtils
							.getStringValue(props, name));
				} catch (NumberFormatException nfe) {
					return -1;
				}
				drawableBg.setStroke(width, Color.BLACK);
				view.setBackgroundDrawable(drawableBg);
				return 1;
			case LOADCHART:
				if (view.getClass().equals(MobWebView.class)) {
					String htmlBodyData = PageUtils.getStringValue(props, name);
					WebView webView = ((MobWebView) view);
					// Overview mode and a wide viewport make the page scale to the view's width;
					// the HTML is then loaded inline as UTF-8 text/html with an empty base URL and
					// no history URL.
					webView.getSettings().setLoadWithOverviewMode(true);
					webView.getSettings().setUseWideViewPort(true);
					webView.loadDataWithBaseURL("", htmlBodyData, "text/html", "UTF-8",
							null);
					return 1;
				} else
					return -1;
			case KEYBOARDTYPE:
				String keyboardType = PageUtils.getStringValue(props, name);
    			if(view.getClass().equals(MobEditText.class)){
    				((MobEditText) view).setKeyBoardType(keyboardType);
    				return 1;
    			}else
    				return -1;
			// MINRANGE and MAXRANGE both call updateRangeProperty with the key name, so the
			// calendar tells minimum from maximum by that name.
			case MINRANGE:
				if(view.getClass().equals(MobCalendarPicker.class)){
				  if(((MobCalendarPicker) view).updateRangeProperty(props, name))
				      return 1;  				
				}
			  return -1;
			 case MAXRANGE:
	             if(view.getClass().equals(MobCalendarPicker.class)){
	              if(((MobCalendarPicker) view).updateRangeProperty(props, name))
	                  return 1;                 
	            }
	          return -1;  
				
			 case JPYEARS:
	              if(view.getClass().equals(MobCalendarPicker.class)){
	                  // Each calendar update reports 1 only when the picker's method returns true;
	                  // a different widget or a false result gives -1.
	                  if(((MobCalendarPicker) view).updateJpYearsProperty(props, name))
	                      return 1;				
				 }
	              return -1;
			 case TYPE:
				 if(view.getClass().equals(MobCalendarPicker.class)){
					 if(((MobCalendarPicker) view).updateTypeProperty(props, name))
						 return 1;
				 }
				 return -1;
			case SECURE:
				if (view.getClass().equals(MobEditText.class)) {
					// The secure flag is read as a boolean and passed to setSecureKey, and the
					// status is always 1 for MobEditText.
					boolean isSecure = ViewAttributes.readBoolean(props, name);
					((MobEditText) view).setSecureKey(isSecure);
					return 1;
				} else
					return -1;
			// Any key without a case here, including _notsupported and the keys used only by base
			// properties, is reported as not applied.
			default:
				return -1;
			}
		}
		// Reached only when the dictionary has no keys.
		return -1;
	}
}
