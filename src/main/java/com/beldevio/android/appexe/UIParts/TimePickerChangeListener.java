/*
 * Sends the owning picker's valueChanged actions through ActionMgr on each change notification,
 * when present; picker must be assigned before onChanged runs.
 */
package com.beldevio.android.appexe.UIParts;

import com.beldevio.android.appexe.UIParts.datepicker.OnChangedListener;
import com.beldevio.android.appexe.core.ActionMgr;

class TimePickerChangeListener implements OnChangedListener{

	MobTimePicker picker;
	@Override
	public void onChanged() {
		if(picker.actions != null && picker.actions.containsKey("valueChanged"))  ActionMgr.getInstance().sendActionMessage( picker.actions.get("valueChanged"), 2);
	}
}
