package com.beldevio.android.appexe.UIParts.listeners;

/**
 * Receives the row events of a list (click, selection, accessory click, index change) and the
 * value changes of a segment control. The row object is the row's tag, a RouteInfo.
 */
public interface RecordListener {

	void onRowClick(int rowPosition, Object rowObject);

	void onRowSelect(int rowPosition, Object selectedObject, boolean actionType);

	void onAccessoryClick(int rowPosition, Object rowObject);

	void onRowIndexChanged(int sectionIndex);

	/** Called by a segment control when the item with the given id changes. Does nothing unless overridden. */
	default void onValueChanged(int itemId) {
	}
}
