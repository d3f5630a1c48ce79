/*
 * Stand-in for the Matisse image picker's entry class com.zhihu.matisse.Matisse (the library is
 * not served by any reachable registry). Written from the app's caller: only obtainPathResult,
 * which reads the chosen file paths from the result intent of the picker the app starts, the
 * system's content picker with multiple selection.
 */
package com.zhihu.matisse;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.beldevio.android.appexe.core.PageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the result of an image-picking activity.
 */
public final class Matisse {

	private Matisse() {
	}

	/**
	 * The file paths chosen in the picker, in the order they were chosen: the items of the
	 * intent's clip data, or else its data URI, each turned into a file path by
	 * PageUtils.getPath. An empty list when the intent carries none.
	 */
	public static List<String> obtainPathResult(Intent data) {
		ArrayList<String> paths = new ArrayList<String>();
		ClipData clip = data != null ? data.getClipData() : null;
		for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
			addPath(paths, clip.getItemAt(i).getUri());
		}
		if (clip == null && data != null) {
			addPath(paths, data.getData());
		}
		return paths;
	}

	private static void addPath(List<String> paths, Uri uri) {
		String path = PageUtils.getPath(uri, false);
		if (path != null) {
			paths.add(path);
		}
	}
}
