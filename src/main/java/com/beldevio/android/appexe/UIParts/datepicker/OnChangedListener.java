/*
 * Callback that the picker views invoke after they write a new page value.
 */
package com.beldevio.android.appexe.UIParts.datepicker;

public interface OnChangedListener {
	public void onChanged();
}
