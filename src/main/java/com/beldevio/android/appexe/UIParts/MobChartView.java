/*
 * Builds a chart view that reads name/value pairs from a local database table into two parallel
 * arrays and hosts a WebView showing a bundled HTML page. The page reads the arrays, the title and
 * the column names through a JavaScript bridge registered as "Android". The constructor applies
 * the plist-driven base and view properties and loads the data before it creates the WebView. It
 * then applies the hidden state and a padding that can be overridden by the shared MobGadget lists
 * and is scaled by screen size.
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.dd.plist.NSDictionary;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.Logger;

@SuppressLint("SetJavaScriptEnabled")
public class MobChartView extends RelativeLayout {
	private String			name;
	private BaseProperties	baseProperties;
	private String			chartNameField;
	private String			chartValueField;
	private String			chartTitle;
	/**
	 * names and values are filled together by loadChartData, so index i of one pairs with index i
	 * of the other; both stay null while no rows have been loaded.
	 */
	private String[]		names;
	private int[]			values;
	private DataPageLayout	page;

	public MobChartView(final Context context, final NSDictionary properties, final DataPageLayout page) {
		super(context);
		baseProperties = new BaseProperties(page);
		this.page = page;
		name = ViewAttributes.getName(properties);
		int viewId = PageUtils.getViewId(name);
		setId(viewId);
		MobUIProperty.applyBaseProperties(baseProperties, properties, 1);
		MobUIProperty.applyViewProperties(this, properties, page);
		chartTitle = PageUtils.getStringValue(properties, "chartTitle");
		// Any exception here leaves names and values unset, so the bridge's getLength reports 0 to
		// the page.
		try {
			loadChartData(properties);
		} catch (Exception e) {
			// on failure the chart is shown without data
		}

		// full webview setup
		WebView hybridWbView = new WebView(AppExeMain.getInstance());

		// The bridge is exposed to page script under the global name "Android", and only methods
		// annotated with @JavascriptInterface can be called from JavaScript.
		hybridWbView.addJavascriptInterface(new JavaScriptInterface(AppExeMain.getInstance()), "Android");
		hybridWbView.getSettings().setJavaScriptEnabled(true);
		hybridWbView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		hybridWbView.loadUrl("file:///android_asset/pigraph.html");
		addView(hybridWbView);

		baseProperties.applyHiddenState(this, properties);
		setpadding(properties);
	}

	/**
	 * This is an inner, non-static class, so each call reads the enclosing view's fields as they
	 * are at call time; the Context argument is not kept.
	 */
	public class JavaScriptInterface {

		JavaScriptInterface(Context c) {
		}

		/**
		 * getNames and getValues index straight into the arrays, so the page must keep i between 0
		 * and getLength() - 1.
		 */
		@JavascriptInterface
		public String getNames(int i) {
			return names[i];
		}

		@JavascriptInterface
		public int getLength() {
			if (names == null) {
				return 0;
			}
			return names.length;
		}

		@JavascriptInterface
		public int getValues(int i) {
			return values[i];
		}

		@JavascriptInterface
		public String getChartTitle() {
			return chartTitle;
		}

		@JavascriptInterface
		public String getChartNameV() {
			return chartNameField;
		}

		@JavascriptInterface
		public String getChartValueV() {
			return chartValueField;
		}

		@JavascriptInterface
		public void showChartLog(String message) {
			Logger.log("Char", message);
		}

	}

	/**
	 * Strips square brackets from the configured field names (for example "[city]" becomes "city")
	 * and keeps them for the bridge, then queries both columns from the table with no filter or
	 * ordering. Returns -1 when the database is closed or the query fails, and 1 otherwise, even
	 * when no rows come back.
	 */
	private int loadChartData(NSDictionary properties) {
		String localtable = PageUtils.getStringValue(properties, "tablename");
		String nameField = PageUtils.getStringValue(properties, "itemField");
		String valueField = PageUtils.getStringValue(properties, "valueField");
		String replace = nameField.replace("[", "");
		chartNameField = replace.replace("]", "");
		valueField = valueField.replace("[", "");
		chartValueField = valueField.replace("]", "");
		String[] columns = new String[] { chartNameField, chartValueField };
		if (!LocalDbManager.getInstance().isOpen())
			return -1;
		Cursor localDBData = null;
		try {
			// An IllegalStateException triggers a single reopen of the database with the app
			// context and one retry; if the retry also throws, the failure is logged and -1 is
			// returned.
			localDBData = LocalDbManager.getInstance().query(localtable, columns, null, null, null, null, null);
		} catch (IllegalStateException e) {
			try {
				LocalDbManager.getInstance().open(AppMgr.getInstance().getContext());
				localDBData = LocalDbManager.getInstance().query(localtable, columns, null, null, null, null, null);
			} catch (Exception e1) {
				Logger.log("localdb", "localDatabaseSelect SELECT * FROM " + localtable + " WHERE " + null + " ' result CRASHED");
				Logger.logException(e1);
				return -1;
			}
		} catch (SQLException e) {
			return -1;
		}
		// The arrays are sized from the row count and filled with a do-while, because moveToFirst
		// already stands on the first row; with zero rows the arrays keep their previous contents.
		if (localDBData != null && localDBData.getCount() > 0) {
			localDBData.moveToFirst();
			names = new String[localDBData.getCount()];
			values = new int[localDBData.getCount()];
			int i = 0;
			do {
				names[i] = localDBData.getString(localDBData.getColumnIndex(columns[0]));
				values[i] = localDBData.getInt(localDBData.getColumnIndex(columns[1]));
				i++;
			} while (localDBData.moveToNext());
		}
		if (localDBData != null)
			localDBData.close();
		return 1;
	}

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	/**
	 * Reads the four sides as strings from the "padding" dictionary and lets MobGadget entries
	 * named "padding.top", "padding.left" and so on override them. Then scales them by 3 when
	 * width ≥ 1000 and height ≥ 1700, by 2 when width ≥ 600 and height ≥ 1000, and by 1 otherwise.
	 * Example: top "5" on a 1080×1920 screen gives 15. Without a "padding" key nothing changes.
	 */
	public void setpadding(NSDictionary properties) {
		String padR = "";
		String padL = "";
		String padT = "";
		String padB = "";
		if (properties.containsKey("padding")) {
			NSDictionary paddingProper = (NSDictionary) properties.objectForKey("padding");
			padR = PageUtils.getStringValue(paddingProper, "right");
			padL = PageUtils.getStringValue(paddingProper, "left");
			padT = PageUtils.getStringValue(paddingProper, "top");
			padB = PageUtils.getStringValue(paddingProper, "bottom");
			int padr = 0;
			int padl = 0;
			int padt = 0;
			int padb = 0;
			int reswidth = ScreenMetrics.getInstance().getCurrentWidth();
			int resheight = ScreenMetrics.getInstance().getCurrentHeight();
			// objectNames, propertyNames and propertyValues are read as parallel lists by the same
			// index; an object name holding a placeholder is resolved against page data before it
			// is compared case-insensitively with this view's name.
			if (MobGadget.objectNames != null) {
				for (int i = 0; i < MobGadget.objectNames.size(); i++) {
					String name = MobGadget.objectNames.get(i);
					if (PageUtils.containsPlaceholder(name)) {
						name = PageUtils.resolveExpression(page.getPageData(), name, (NSDictionary) null);
					}
					if (this.name.equalsIgnoreCase(name)) {
						if ("padding.top".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
							padT = MobGadget.propertyValues.get(i);
						}
						if ("padding.left".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
							padL = MobGadget.propertyValues.get(i);
						}
						if ("padding.right".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
							padR = MobGadget.propertyValues.get(i);
						}
						if ("padding.bottom".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
							padB = MobGadget.propertyValues.get(i);
						}
					}
				}
			}
			if (reswidth >= 1000 && (resheight >= 1700)) {
				padr = Integer.parseInt(padR) * 3;
				padl = Integer.parseInt(padL) * 3;
				padt = Integer.parseInt(padT) * 3;
				padb = Integer.parseInt(padB) * 3;
			} else if ((reswidth >= 600) && (resheight >= 1000)) {
				padr = Integer.parseInt(padR) * 2;
				padl = Integer.parseInt(padL) * 2;
				padt = Integer.parseInt(padT) * 2;
				padb = Integer.parseInt(padB) * 2;
			} else {
				padr = Integer.parseInt(padR);
				padl = Integer.parseInt(padL);
				padt = Integer.parseInt(padT);
				padb = Integer.parseInt(padB);
			}
			// setPadding takes its arguments in left, top, right, bottom order.
			setPadding(padl, padt, padr, padb);
		}
	}
}
