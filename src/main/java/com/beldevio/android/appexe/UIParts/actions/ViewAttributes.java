/*
 * Reads typed control settings from a plist NSDictionary of properties and pushes a main value
 * into a page control. Each getter names one key and hands it to a shared reader: readString for
 * text, readBoolean for flags, readInt for numbers, readColor for colors, and loadDrawable or
 * loadDrawableWithState for images. Only readBooleanStrict lets exceptions out; every other reader
 * turns a missing or malformed entry into null, false, -1999 or the caller's default.
 * setMainProperty works separately: it matches a view's exact class and routes a string value to
 * that control's setter, returning the setter's result, 1 or -1.
 */
package com.beldevio.android.appexe.UIParts.actions;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import com.beldevio.android.appexe.UIParts.MobAudioBox;
import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.MobCalendarPicker;
import com.beldevio.android.appexe.UIParts.MobCamera;
import com.beldevio.android.appexe.UIParts.MobCheckboxButton;
import com.beldevio.android.appexe.UIParts.MobComboBox;
import com.beldevio.android.appexe.UIParts.MobDateTimePicker;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobEditableComboBox;
import com.beldevio.android.appexe.UIParts.MobEmailView;
import com.beldevio.android.appexe.UIParts.MobImageButton;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.MobIndicator;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobMap2;
import com.beldevio.android.appexe.UIParts.MobPicker;
import com.beldevio.android.appexe.UIParts.MobProgressBar;
import com.beldevio.android.appexe.UIParts.MobRadioButton;
import com.beldevio.android.appexe.UIParts.MobSearchBar;
import com.beldevio.android.appexe.UIParts.MobSeekBar;
import com.beldevio.android.appexe.UIParts.MobSegment;
import com.beldevio.android.appexe.UIParts.MobSwitchView;
import com.beldevio.android.appexe.UIParts.MobSystemButton;
import com.beldevio.android.appexe.UIParts.MobTimePicker;
import com.beldevio.android.appexe.UIParts.MobToggleButton;
import com.beldevio.android.appexe.UIParts.MobVideoBox;
import com.beldevio.android.appexe.UIParts.MobVideoView;
import com.beldevio.android.appexe.UIParts.MobWebView;
import com.beldevio.android.appexe.UIParts.UIAttributes;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;

import c.d.a.a_2;

/**
 * All members are static and the class holds no state, so calls need no particular order.
 */
public class ViewAttributes {
	/**
	 * Goes through readBoolean, so a missing "on" key reads as off.
	 */
	public static boolean isOn(final NSDictionary properties) {
		return readBoolean(properties, "on");
	}	
	
	public static String getButtonType(final NSDictionary properties) {
		return readString(properties, "buttonType");
	}
	
	public static String getNumberFormat(final NSDictionary properties) {
		return readString(properties, "numberFormat");
	}

	public static String getStyle(final NSDictionary properties) {
		return readString(properties, "Style");
	}

	public static String getCustomDateFormat(final NSDictionary properties) {
		return readString(properties, "customDateFormat");
	}

	/**
	 * Looks up the named entry inside the nested "actions" dictionary. If "actions" is absent, or
	 * either value has another type, the dereference or cast throws and null is returned.
	 */
	public static NSArray getAction(final NSDictionary properties, final String name) {
		try {
			return (NSArray) ((NSDictionary) properties.objectForKey("actions")).objectForKey(name);
		} catch (Exception ex) {
			return null;
		}
	}

	public static String getName(final NSDictionary properties) {
		return readString(properties, "name");
	}

	public static int getFillColor(final NSDictionary properties, final int defaultColor) {
		return readColor(properties, "fillColor", defaultColor);
	}

	public static String getDisplayFormat(final NSDictionary properties) {
		return readString(properties, "displayFormat");
	}

	public static String getDateDisplay(final NSDictionary properties) {
		return readString(properties, "dateDisplay");
	}

	public static String getDateFormat(final NSDictionary properties) {
		return readString(properties, "dateFormat");
	}

	/**
	 * readInt returns -1999 when the value is missing or not an integer, so callers must test for
	 * -1999 rather than for zero.
	 */
	public static int getCurrentValue(final NSDictionary properties) {
		return readInt(properties, "currentValue");
	}

	public static String getPlaceholder(final NSDictionary properties) {
		return readString(properties, "placeholder");
	}

	public static boolean isEditable(final NSDictionary properties) {
		return readBoolean(properties, "editable");
	}
	public static String getText(final NSDictionary properties) {
		return readString(properties, "text");
	}

	public static int getTintColor(final NSDictionary properties, final int defaultColor) {
		return readColor(properties, "tintColor", defaultColor);
	}

	public static String getTitle(final NSDictionary properties) {
		// The capitalised "Title" key wins. Lowercase "title" is read only when the first lookup
		// gives null, so a dictionary holding only "title" returns that value.
		String result = readString(properties, "Title");
		if(result == null) {
			result = readString(properties, "title");
		}
		return result;
	}

	public static boolean isSecure(final NSDictionary properties) {
		return readBoolean(properties, "secure");
	}

	public static boolean isHidden(final NSDictionary properties) {
		return readBoolean(properties, "hidden");
	}

	public static String getNumDisplayFormat(final NSDictionary properties) {
		return readString(properties, "numDisplayFormat");
	}
	
	/**
	 * Uses the same -1999 fallback as getCurrentValue when the key is absent or not numeric.
	 */
	public static int getDisplayOrderOnScreen(final NSDictionary properties) {
		return readInt(properties, "displayOrderOnScreen");
	}

	public static String getNumberDataType(final NSDictionary properties) {
		return readString(properties, "numberDataType");
	}
	public static String getMessage(final NSDictionary properties) {
		return readString(properties, "message");
	}
	public static String getCancelTitle(final NSDictionary properties) {
		return readString(properties, "cancelTitle");
	}
	public static String getDestructiveButtonTitle(final NSDictionary properties) {
		return readString(properties, "destructiveButtonTitle");
	}

	public static int getBackgroundColor(final NSDictionary properties, final int defaultColor) {
		return readColor(properties, "backgroundColor", defaultColor);
	}
	public static int getBorderColor(final NSDictionary properties, final int defaultColor) {
		return readColor(properties, "borderColor", defaultColor);
	}

	/**
	 * With a button frame, the image is resolved against that frame through loadDrawableWithState.
	 * Without one, loadDrawable uses the properties' own "frame" entry.
	 */
	public static Drawable getNormalImage(final NSDictionary properties, final NSDictionary buttonFrame) {
		if (buttonFrame != null) {
			return loadDrawableWithState(properties, "normalImage", buttonFrame);
		} else {
			return loadDrawable(properties, "normalImage");
		}
	}

	public static Drawable getSelectedImage(final NSDictionary properties, final NSDictionary buttonFrame) {
		if (buttonFrame != null) {
			return loadDrawableWithState(properties, "selectedImage", buttonFrame);
		} else {
			return loadDrawable(properties, "selectedImage");
		}
	}

	/**
	 * This getter takes no button frame parameter, so it always resolves against the properties'
	 * own frame.
	 */
	public static Drawable getSelectedBackgroundImage(final NSDictionary properties) {
		return loadDrawable(properties, "selectedBackgroundImage");
	}

	/**
	 * Any exception from building the wrapper or from the lookup is swallowed and becomes null, so
	 * callers cannot tell a missing key from a failed read.
	 */
	public static String readString(final NSDictionary properties, final String name) {
		final a_2 dict = new a_2(properties);
		try {
			return dict.r(name);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Matches "true", "yes" or "1" without regard to case; any other text, such as "no" or "on",
	 * gives false. The value is fetched again for each comparison.
	 */
	public static boolean readBoolean(final NSDictionary properties, final String name) {
		final a_2 dict = new a_2(properties);
		try {
			if (dict.r(name).equalsIgnoreCase("true")) {
				return true;
			} else if (dict.r(name).equalsIgnoreCase("yes")) {
				return true;
			} else if (dict.r(name).equalsIgnoreCase("1")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			// Any exception lands here and gives false, including one from calling
			// equalsIgnoreCase on a null result.
			return false;
		}
	}

	/**
	 * Accepts the same spellings as readBoolean, but any exception from the lookup or comparison
	 * reaches the caller. This lets the caller tell an absent or unreadable flag from a false one.
	 */
	public static boolean readBooleanStrict(final NSDictionary properties, final String name) {
		final a_2 dict = new a_2(properties);
		try {
			if (dict.r(name).equalsIgnoreCase("true")) {
				return true;
			} else if (dict.r(name).equalsIgnoreCase("yes")) {
				return true;
			} else if (dict.r(name).equalsIgnoreCase("1")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * The entry is cast to a dictionary and handed to PageUtils.parseColor. A value of another
	 * type fails the cast, is logged and yields defaultColor.
	 */
	public static int readColor(final NSDictionary properties, final String name, final int defaultColor) {
		try {
			return PageUtils.parseColor((NSDictionary) properties.objectForKey(name), defaultColor);
		} catch (Exception ex) {
			Logger.e(ex);
			return defaultColor;
		}
	}

	public static int readInt(final NSDictionary properties, final String name) {
		try {
			// A null from readString, or text such as "12.5" or "", makes Integer.parseInt throw,
			// giving -1999; "42" gives 42.
			int result = Integer.parseInt(readString(properties, name));
			return result;
		} catch (Exception ex) {
			return -1999;
		}
	}

	public static double readDouble(final NSDictionary properties, final String name) {
		try {
			// Uses the same -1999 fallback as readInt, widened to double; "12.5" parses to 12.5.
			double result = Double.parseDouble(readString(properties, name));
			return result;
		} catch (Exception ex) {
			return -1999;
		}
	}
	
	/**
	 * Load a resource image
	 * 
	 * @param dict
	 *            Dictionary with resource
	 * @param key
	 *            Key name to resource
	 * @return Loaded drawable
	 */
	public static Drawable loadDrawable(final NSDictionary dict, final String key) {
		try {
			// The image is resolved against the same dictionary's "frame" entry. Both casts must
			// succeed, or null is returned.
			NSDictionary frame = (NSDictionary) dict.objectForKey("frame");
			NSDictionary reference = (NSDictionary) dict.objectForKey(key);
			return ImageLoader.getInstance().getPropertyImage(frame, reference);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Load a resource image for the given frame
	 * 
	 * @param dict
	 *            Dictionary with resource
	 * @param key
	 *            Key name to resource
	 * @return Loaded drawable
	 */
	public static Drawable loadDrawableWithState(final NSDictionary dict, final String key,
			final NSDictionary buttonFrame) {
		try {
			// Unlike loadDrawable, this ignores the dictionary's own frame and passes the caller's
			// buttonFrame to the loader as the parent.
			NSDictionary reference = (NSDictionary) dict.objectForKey(key);
			return ImageLoader.getInstance().loadImageWithParent(reference, buttonFrame);
		} catch (Exception ex) {
			return null;
		}
	}

	public static UIAttributes.Font getNormalFont(final NSDictionary properties) {
		try {
			// Returns null if the cast or PageUtils.parseFont throws, for example when
			// "normalFont" holds a value that is not a dictionary.
			return PageUtils.parseFont((NSDictionary) properties.objectForKey("normalFont"));
		} catch (Exception e) {
			return null;
		}
	}

	public static int setMainProperty(final View view, final String value, final DataPageLayout page) {
		Logger.log("dev ", "setMainProperty : " + view.getClass().getSimpleName() + "value : " + value);
		// Dispatch compares exact classes with equals, so a subclass of any listed control matches
		// no branch and gets -1.
		if (view.getClass().equals(MobEditText.class)) {
			return ((MobEditText) view).getBaseProperties().setMainValue(page, value);
		} else if (view.getClass().equals(MobLabelView.class)) {
			return ((MobLabelView) view).getBaseProperties().setMainValue(page, value);

		} else if (view.getClass().equals(MobButton.class)) {
			return ((MobButton) view).getBaseProperties().setMainValue(page, value);
		} else if (view.getClass().equals(MobSearchBar.class)) {
			return ((MobSearchBar) view).getBaseProperties().setMainValue(page, value);
		} else if (view.getClass().equals(MobComboBox.class)) {
			return ((MobComboBox) view).getBaseProperties().setMainValue(page, value);
		} else if (view.getClass().equals(MobEditableComboBox.class)) {
			return ((MobEditableComboBox) view).getBaseProperties().setMainValue(page, value);
		} else if (view.getClass().equals(MobProgressBar.class)) {
			return ((MobProgressBar) view).getBaseProperties().setMainValue(page, value);
		} else if (view.getClass().equals(MobSeekBar.class)) {
			// Seek bars and indicators take no main value here and report -1.
			return -1;
		} else if (view.getClass().equals(MobSegment.class)) {
			return ((MobSegment) view).getBaseProperties().setMainValue(page, value);
		} else if (view.getClass().equals(MobIndicator.class)) {
			return -1;
		} else if (view.getClass().equals(MobToggleButton.class)) {
			// Toggle, checkbox and switch controls use their own setters, passing true as the
			// second argument, instead of setMainValue. Each returns its setter's result.
			return ((MobToggleButton) view).toggleState(value, true);
		} else if (view.getClass().equals(MobCheckboxButton.class)) {
			return ((MobCheckboxButton) view).setValue(value, true);
		} else if (view.getClass().equals(MobSwitchView.class)) {
			return ((MobSwitchView) view).setState(value, true);
		} else if (view.getClass().equals(MobImageView.class)) {
			return ((MobImageView) view).getBaseProperties().setMainValue(page, value);
		} else if (view.getClass().equals(MobImageButton.class)) {
			return ((MobImageButton) view).getBaseProperties().setMainValue(page, value);
		} else if (view.getClass().equals(MobRadioButton.class)) {
			((MobRadioButton) view).getBaseProperties().setMainValue(page, value);
			// The result of setMainValue is discarded and 1 is reported.
			return 1;
		} else if (view.getClass().equals(MobAudioBox.class)) {
			((MobAudioBox) view).setSoundPath(page, value);
			// Audio, camera and video controls have no setMainValue path here; each sets its
			// source from the value and reports 1.
			return 1;
		} else if (view.getClass().equals(MobCamera.class)) {
			((MobCamera) view).setImageFilename(value);
			return 1;
		} else if (view.getClass().equals(MobVideoBox.class)) {
			((MobVideoBox) view).setSource(page, value);
			return 1;
		} else if (view.getClass().equals(MobVideoView.class)) {
			((MobVideoView) view).videoView.setVideoURI(Uri.parse(value));
			((MobVideoView) view).setFileName(value);
			((MobVideoView) view).videoView.start();
			// The URI is set before start() so playback begins on the new source; the file name is
			// stored alongside it.
			return 1;
		} else if (view.getClass().equals(MobDateTimePicker.class)) {
			return ((MobDateTimePicker) view).getBaseProperties().setMainValue(page, value);
		} else if (view.getClass().equals(MobTimePicker.class)) {
			return ((MobTimePicker) view).getBaseProperties().setMainValue(page, value);
		} else if (view.getClass().equals(MobEmailView.class)) {
			
		} else if (view.getClass().equals(MobMap2.class)) {
			return ((MobMap2) view).getBaseProperties().setMainValue(page, value);
		} else if (view.getClass().equals(MobPicker.class)) {
			return ((MobPicker) view).getBaseProperties().setMainValue(page, value);
		} else if (view.getClass().equals(MobSystemButton.class)) {
			
		} else if (view.getClass().equals(MobWebView.class)) {
			return ((MobWebView) view).getBaseProperties().setMainValue(page, value);
		} else if (view.getClass().equals(MobCalendarPicker.class)) {
			return ((MobCalendarPicker) view).getBaseProperties().setMainValue(page, value);
		}  
		// Reached when no branch returned a value, including for views of any class not listed
		// above.
		return -1;
	}

}
