package com.beldevio.android.appexe.UIParts.view;

import android.content.Context;

import c.c.a.c.e0.d_2;

/**
 * Adds only a Context constructor over the superclass.
 */
public class ContextView extends d_2 {

	public ContextView(Context context) {
		super(context);
	}
}
