package com.beldevio.android.appexe.UIParts;

import com.beldevio.android.appexe.UIParts.variables.StringCallback;

class MobToggleButton$1 implements StringCallback {
		MobToggleButton toggleButton;
		@Override
		public void onResult(String newValue) {
			// Applies the value as a non-user change, so no actions fire. Unrecognised values are
			// ignored.
			toggleButton.toggleState(newValue,false);
		}
	}
