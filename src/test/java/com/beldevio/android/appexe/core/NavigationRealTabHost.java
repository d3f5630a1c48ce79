package com.beldevio.android.appexe.core;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own code under Robolectric: the default shadows keep
 * tab specs in a list, never build the tab widget's children and look the widget up in the
 * activity's content view, so a tab host built before it is shown has no widget.
 */
@Implements(TabHost.class)
public class NavigationRealTabHost extends ShadowViewGroup {

	/** Lets TabHost.TabSpec run its own code. */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
