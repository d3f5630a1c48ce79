package com.beldevio.android.appexe.UIParts.styles;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import com.beldevio.android.appexe.core.PageUtils;

/**
 * Style values read from page and list definitions.
 */
public final class StyleUtils {

	private StyleUtils() {
	}

	/**
	 * Reads the "backgroundColor" colour dict of pageInfo. A missing map, a missing key or a value
	 * that is not a colour dict gives defaultColor.
	 */
	public static int getBackgroundColor(NSDictionary pageInfo, int defaultColor) {
		if (pageInfo == null || !pageInfo.containsKey("backgroundColor")) {
			return defaultColor;
		}
		NSObject value = pageInfo.objectForKey("backgroundColor");
		if (!(value instanceof NSDictionary)) {
			return defaultColor;
		}
		return PageUtils.parseColor((NSDictionary) value, defaultColor);
	}
}
