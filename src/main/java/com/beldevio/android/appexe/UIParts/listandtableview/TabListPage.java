package com.beldevio.android.appexe.UIParts.listandtableview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.beldevio.android.appexe.core.PageManager;
import com.beldevio.android.appexe.core.pages.DataPageLayout;

import java.util.ArrayList;

/**
 * Content of the "More" tab: a page with one row per tab that does not fit on the tab bar, each
 * with the tab's icon and title. Tapping a row selects that tab. The hidden tabs are the last ones
 * before the "More" tab, in the order of the lists given. The tab bar stays visible on this page.
 */
public class TabListPage extends DataPageLayout {

	private final ArrayList<String> titles;
	private final ArrayList<Drawable> icons;
	private final ListView listView;

	/**
	 * The lists are copied, so later changes to the caller's lists do not reach this page.
	 * Missing icons or titles leave the row's image or text empty.
	 */
	public TabListPage(Context context, ArrayList<String> titles, ArrayList<Drawable> icons) {
		super(context);
		this.titles = titles != null ? new ArrayList<String>(titles) : new ArrayList<String>();
		this.icons = icons != null ? new ArrayList<Drawable>(icons) : new ArrayList<Drawable>();
		tabBarVisibility = true;

		RelativeLayout body = new RelativeLayout(context);
		body.setBackgroundColor(Color.WHITE);
		listView = new ListView(context);
		listView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setAdapter(new RowAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectTab(position);
			}
		});
		body.addView(listView);
		setPageView(body);
	}

	/**
	 * Selects the tab of row position. The tab index is counted back from the "More" tab, which
	 * is the last tab of the host. Nothing happens without a tab host.
	 */
	private void selectTab(int position) {
		TabHost host = PageManager.getInstance().getTabHost();
		if (host == null || host.getTabWidget() == null) {
			return;
		}
		int firstHidden = host.getTabWidget().getChildCount() - 1 - titles.size();
		int tabIndex = firstHidden + position;
		if (tabIndex >= 0 && tabIndex < host.getTabWidget().getChildCount() - 1) {
			host.setCurrentTab(tabIndex);
		}
	}

	private class RowAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return Math.max(titles.size(), icons.size());
		}

		@Override
		public Object getItem(int position) {
			return position < titles.size() ? titles.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
					context.getResources().getDisplayMetrics());
			int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
					context.getResources().getDisplayMetrics());

			LinearLayout row = new LinearLayout(context);
			row.setOrientation(HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(padding, padding, padding, padding);

			ImageView icon = new ImageView(context);
			icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
			if (position < icons.size() && icons.get(position) != null) {
				icon.setImageDrawable(icons.get(position));
			}
			row.addView(icon);

			TextView title = new TextView(context);
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			titleParams.leftMargin = padding;
			title.setLayoutParams(titleParams);
			title.setTextColor(Color.BLACK);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			if (position < titles.size() && titles.get(position) != null) {
				title.setText(titles.get(position));
			}
			row.addView(title);
			return row;
		}
	}
}
