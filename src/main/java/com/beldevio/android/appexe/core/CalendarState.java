/*
 * Holds one public static integer, state, with no logic of its own.
 */
package com.beldevio.android.appexe.core;

public class CalendarState {

	public static int state;
}
