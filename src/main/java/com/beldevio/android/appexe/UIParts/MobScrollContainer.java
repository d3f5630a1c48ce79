/*
 * Declares no members; its static initializer only builds and discards an empty HashMap.
 */
package com.beldevio.android.appexe.UIParts;

import java.util.HashMap;

public class MobScrollContainer {
	static {
		new HashMap<>();
	}
}
