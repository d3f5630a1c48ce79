package com.beldevio.android.appexe;

import android.app.Activity;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.PageManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.dd.plist.NSObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the app the way the launcher does, with an app definition from
 * src/test/resources/apps/&lt;name&gt; laid over the shipped assets, and reads what it shows.
 */
public final class AppHarness {

	private static ActivityController<AppExeMain> controller;

	private AppHarness() {
	}

	/**
	 * Starts AppExeMain with the shipped assets (app null) or the named test app, and waits for its
	 * first page. Each test has a new data directory while the app's singletons outlive it: the
	 * local database the previous start opened is let go first, and so are a split-pane transition
	 * mode the page manager kept and the screen scales of the previous app, as after a process start.
	 */
	public static AppExeMain start(String app) {
		for (String field : new String[] {"database", "dbHelper", "context"}) {
			ReflectionHelpers.setField(LocalDbManager.getInstance(), field, null);
		}
		ReflectionHelpers.setField(PageManager.getInstance(), "transitMode", null);
		if (AppMgr.getInstance().getContext() != null) {
			for (String scales : new String[] {"validScales", "allScales", "areas"}) {
				((List<?>) ReflectionHelpers.getField(ScreenMetrics.getInstance(), scales)).clear();
			}
		}
		if (app != null) {
			addAssets(app);
		}
		controller = Robolectric.buildActivity(AppExeMain.class).setup();
		idle(1500);
		return controller.get();
	}

	/** The running activity's controller, for pause, resume and destroy. */
	public static ActivityController<AppExeMain> controller() {
		return controller;
	}

	/** Lays the files of src/test/resources/apps/&lt;app&gt; over the application's assets. */
	public static void addAssets(String app) {
		try {
			File zip = new File("target/test-apps/" + app + ".zip");
			zip.getParentFile().mkdirs();
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
				for (File f : new File("src/test/resources/apps/" + app).listFiles()) {
					out.putNextEntry(new ZipEntry("assets/" + f.getName()));
					out.write(Files.readAllBytes(f.toPath()));
					out.closeEntry();
				}
			}
			AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
			assets.getClass().getMethod("addAssetPath", String.class).invoke(assets, zip.getAbsolutePath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper for the given time, letting background threads post their results. */
	public static void idle(long millis) {
		for (long t = 0; t < millis; t += 50) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			sleep(5);
		}
	}

	/** Idles until the condition holds; false if it does not within the time. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		for (long t = 0; t < millis; t += 50) {
			if (condition.getAsBoolean()) {
				return true;
			}
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			sleep(20);
		}
		return condition.getAsBoolean();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The page on screen. */
	public static DataPageLayout page() {
		return PageUtils.getCurrentPage();
	}

	/** The control of that name on the activity's screen. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T view(Activity activity, String name) {
		return (T) activity.getWindow().getDecorView().findViewById(PageUtils.getViewId(name));
	}

	/** The page-data value of that key on the current page, as text, or null. */
	public static String pageValue(String key) {
		NSObject value = page().getPageData().objectForKey(key);
		return value == null ? null : value.toString();
	}

	/** The first view of that class under root, or null. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The rows of a query on the app's local database file, each row's columns joined by blanks. */
	public static List<String> localRows(String sql) {
		File dbFile = RuntimeEnvironment.getApplication().getDatabasePath("genappdb.db");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		List<String> rows = new ArrayList<>();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++) {
					row.append(i > 0 ? " " : "").append(c.getString(i));
				}
				rows.add(row.toString());
			}
		} finally {
			db.close();
		}
		return rows;
	}

	/** The view tree as text: one line a view with its class, its control name and its text. */
	public static String describe(View view) {
		StringBuilder out = new StringBuilder();
		describe(view, "", out);
		return out.toString();
	}

	private static void describe(View view, String indent, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		out.append(indent).append(view.getClass().getSimpleName());
		String name = controlName(view.getId());
		if (name != null) {
			out.append(" name=").append(name);
		}
		if (view instanceof TextView) {
			out.append(" text=\"").append(((TextView) view).getText()).append('"');
		}
		out.append('\n');
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), indent + "  ", out);
			}
		}
	}

	/** The control name that PageUtils.getViewId gave this id, or null. */
	private static String controlName(int id) {
		try {
			java.lang.reflect.Field field = PageUtils.class.getDeclaredField("viewIds");
			field.setAccessible(true);
			for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) field.get(null)).entrySet()) {
				if (e.getValue().equals(id)) {
					return (String) e.getKey();
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return null;
	}

	/** Draws the view into a PNG file. */
	public static void writePng(View view, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
