/*
 * A TabLayout built from a Context alone, adding no behaviour of its own.
 */
package com.beldevio.android.appexe.UIParts.view;

import android.content.Context;

import com.google.android.material.tabs.TabLayout;

public class ContextView extends TabLayout {

	public ContextView(Context context) {
		super(context);
	}
}
