/*
 * Displays a list of plist item dictionaries as a grid of square images, one per item, loaded from
 * each item's "mainimage" value through Glide with full disk caching. Each getView call also
 * builds the cell's field views from the first entry of the holder's "dataarray" through
 * ViewFactory. It keeps the action list of the last MobButton among those views in a field shared
 * by all cells. Tapping a cell, when that list exists, copies every key of the tapped item into
 * the page's updated data and then sends the actions with mode 2.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import com.bumptech.glide.request.RequestOptions;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.ViewFactory;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.GlideHelper;

import java.util.ArrayList;
import java.util.List;

class GridAdapter extends BaseAdapter {
	private ArrayList<Object> components;
	private List<NSDictionary> items;
	private NSDictionary dataHolder;
	private DataPageLayout pageContext;
	private Context context;
	private int columns;
	/**
	 * Static, and set to true by every constructor call, so it reports whether any GridAdapter has
	 * been built.
	 */
	public static boolean initialized = false;
	private NSArray actions;
	
	public GridAdapter(List<NSDictionary> items, NSDictionary dataHolder,
			DataPageLayout pageContext, Context context,int columns) {
		this.items = items;
		this.dataHolder = dataHolder;
		this.pageContext = pageContext;
		this.context = context;
		this.columns = columns;
		NSDictionary row = new NSDictionary();		
		initialized = true;
	}

	// ListAdapter methods
	@Override
	public NSDictionary getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled view is reused as is, so its size and padding come from when it was first
		// made. A new cell is a square of screen width divided by columns, e.g. 1080 / 3 = 360
		// pixels per side, with 10 pixels of right padding.
		if (rowView == null) {
			final ImageView img = new ImageView(context);

			img.setLayoutParams(new ViewGroup.LayoutParams(ScreenMetrics
					.getInstance().getCurrentWidth() / columns, ScreenMetrics
					.getInstance().getCurrentWidth() / columns));
			img.setPadding(0, 0, 10, 0);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			rowView = (View) img;
		}

		NSDictionary row;
		NSObject[] fields = null;
		NSDictionary map = dataHolder;
		NSObject[] child = null;

		if (map.containsKey("dataarray")) {
			NSArray children = (NSArray) map.objectForKey("dataarray");

			child = children.getArray();
		}
		// The first entry of dataarray describes the cell's fields
		row = (NSDictionary) child[0];
		if (row.containsKey("Fields")) {
			NSArray fieldVal = (NSArray) row.objectForKey("Fields");

			fields = fieldVal.getArray();
		}
		components = ViewFactory.buildViewsDefault(context, fields, false,
				false, pageContext);
		if (components.size() > 0) {
			for (Object object : components) {
				// Compares exact classes, so subclasses of MobButton do not match; when several
				// buttons match, the last one's actions are kept.
				if (object.getClass().equals(MobButton.class)) {
					actions = ((MobButton) object).getActions();
				}
			}
		}
		// Set up the image view
		final ImageView img = (ImageView) rowView;
		String src = items.get(position).objectForKey("mainimage").toString();

		GlideHelper
				.withActivity(AppExeMain.getInstance())
				.load(src)
				.apply(RequestOptions
						.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
				.into(img);

		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Reads the shared actions field at tap time, so it sees the value left by the
				// most recent getView call; the item's keys are written before sending, so the
				// page data holds the tapped item's values when the actions go out.
				if (actions != null) {
					for (String key : items.get(position).allKeys()) {
						pageContext.putUpdatedData(key, items
								.get(position).objectForKey(key));

					}

					ActionMgr.getInstance().sendActionMessage(actions, 2);
				}
			}
		});

		return rowView;
	}
}
