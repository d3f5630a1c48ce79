/*
 * Stand-in for the Matisse image picker's entry class com.zhihu.matisse.Matisse (the library is
 * not served by any reachable registry). Written from the app's caller: only obtainPathResult,
 * which reads the chosen file paths from the result intent of a picker activity. The paths are
 * read from the string-list extra "extra_result_selection_path".
 */
package com.zhihu.matisse;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the result of an image-picking activity.
 */
public final class Matisse {

	/** Extra of the result intent that holds the chosen paths as a string list. */
	private static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";

	private Matisse() {
	}

	/**
	 * The file paths chosen in the picker, in the order they were chosen; an empty list when the
	 * intent carries none.
	 */
	public static List<String> obtainPathResult(Intent data) {
		ArrayList<String> paths = data != null ? data.getStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH) : null;
		return paths != null ? paths : new ArrayList<String>();
	}
}
