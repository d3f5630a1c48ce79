package com.beldevio.android.appexe.UIParts.listandtableview;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

/**
 * Tag of a list row and of its accessory button: the row's position, its accessory state, the
 * actions its tap and flings run and the data a tap puts into the page.
 */
public class RouteInfo {
	/** Index of the row whose accessory button carries the tag; also the id a row child is found by. */
	public int rowIndex;
	/** Index of the row a table row's touch listener reports. */
	public int zoomLevel;
	/** Accessory type returned when the row's accessory button was set up. */
	public int lineWidth;
	/** Row index copied from zoomLevel when the row is touched. */
	public int lineColor;
	/** Accessory of the row: 0 indicator, 1 detail button, 2 checkbox, -1 none. */
	public int accessoryType;
	/** Whether the row's checkbox is checked. */
	public boolean checked;
	/** Whether the row is shown. */
	public boolean visible;
	/** Actions run on a tap on an accordion row. */
	public NSArray origin;
	/** Actions run on a tap on the row or its accessory button. */
	public NSArray launchedAction;
	/** Actions a fling with the flag set runs when it holds any; see selectAction. */
	public NSArray alternateAction;
	/** Actions a fling runs when alternateAction does not apply. */
	public NSArray selectAction;
	/** Action data of an accordion row. */
	public NSDictionary startStep;
	/** Record of an accordion row. */
	public NSDictionary endStep;
	/** Data a tap or fling puts into the page: the row's record under its row index. */
	public NSDictionary pageData;
}
