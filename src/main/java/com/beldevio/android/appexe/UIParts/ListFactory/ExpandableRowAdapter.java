/*
 * Adapts an expandable list so that each group shows a styled header and each child is drawn from
 * a row template held in the header dictionary. The constructor gathers one template array per
 * group from the Group entries. getChildView copies the child's dictionary into page data.
 * createChildRow then has parseRowAttributes load the chosen template into shared fields (layout,
 * texts, height, actions) before it inflates the row and tags it through setupAccessory and
 * setupRowTouch. The tags keep each row's actions, since the next row drawn overwrites the shared
 * fields, and RowGestureListener reads the last touched row's tag to hand flick or tap actions to
 * ActionMgr.
 */
package com.beldevio.android.appexe.UIParts.ListFactory;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;
import com.dd.plist.NSNumber;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import c.d.a.a_2;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.listandtableview.RecordHolder;
import com.beldevio.android.appexe.UIParts.listandtableview.RouteInfo;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.ViewFactory;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class ExpandableRowAdapter extends BaseExpandableListAdapter {

	private Context context;
	private List<String> groupNames;
	/**
	 * One footer text per group position; when null or empty, no footer row is added.
	 */
	private List<String> footerTitles;
	/**
	 * Child rows keyed by group name; getChild, getChildrenCount and getChildView look a group up
	 * by the name at its position in groupNames, so every name needs an entry here.
	 */
	private Map<String, List<Object>> childrenByGroup;
	protected DataPageLayout page;
	protected String mainText;
	protected String detailText;
	protected String imageName;
	protected NSDictionary mainImageDict;
	protected String accessoryType;
	/**
	 * Row dictionary last handed to performRowAction.
	 */
	protected NSDictionary currentRow;
	/**
	 * Height of the row being drawn; createChildRow resets it to 40, and parseRowAttributes
	 * replaces it with the template's scaled height or 50.
	 */
	protected int rowHeight = 30;
	/**
	 * Row template arrays gathered from the header's Group entries; createChildRow indexes them by
	 * group position, or uses the first for every group when there is exactly one.
	 */
	protected ArrayList<NSArray> rowGroups = new ArrayList<NSArray>();
	/**
	 * Layout picked by the last parsed template's CellStyle; createChildRow inflates it and
	 * branches on it.
	 */
	protected int layoutId = R.layout.rowdefault;
	/**
	 * Action arrays from the last parsed template. All rows share them, so setupRowTouch copies
	 * them into each row's tag, and the touch listener copies the flick pair back before a gesture
	 * is handled.
	 */
	protected NSArray accessoryAction = new NSArray();
	protected NSArray didSelectAction = new NSArray();
	protected NSArray flickLRAction = new NSArray();
	protected NSArray flickRLAction = new NSArray();	
	/**
	 * Rebuilt from the touched row's dictionary on every touch; a fling removes its first key and
	 * passes the rest on as the action's row data.
	 */
	protected a_2 rowActionDict;
	/**
	 * Child position of the last touched row.
	 */
	protected int selectedRow;
	/**
	 * Tag of the row last touched; both gesture callbacks act on it, so a gesture always applies
	 * to that row. It stays null until the first touch.
	 */
	private RouteInfo currentTag;
	/**
	 * Row background color from the template; 0 leaves the row transparent.
	 */
	private int backgroundColor;
	/**
	 * When set, custom rows are built as form fields bound to it instead of through ViewFactory.
	 */
	private a_2 groupActionDict = null;
	private NSDictionary headerDict;

	/**
	 * headerDic must be non-null, and its Group entry is expected to be an array of dictionaries,
	 * each normally holding a rowarray of row templates.
	 */
	public ExpandableRowAdapter(Context context, List<String> groupNames, List<String> footerTitles, Map<String, List<Object>> childrenByGroup, DataPageLayout page, NSDictionary headerDic, a_2 listGroupDict) {
		headerDict = headerDic;
		// The key test is exact, while getArrayFromDict then matches Group case-insensitively and
		// returns the last matching array.
		if(headerDic.containsKey("Group")){
			NSObject groups[] = getArrayFromDict(headerDic, "Group");
			for (int i = 0, l = groups.length; i < l; ++i){
				NSDictionary dict = (NSDictionary)groups[i];
				if (dict.containsKey("rowarray")) {
					rowGroups.add((NSArray)dict.get("rowarray"));
				}else{
					// A group without a rowarray discards every template gathered so far; later
					// groups add to the fresh list, so template indexes then count only from that
					// group onward.
					rowGroups = new ArrayList<NSArray>();
				}
			}
		}
		
		LinearLayout layout = new LinearLayout(context);

		// The lists and map are held by reference, so the adapter sees later changes made to them.
		this.context = context;
		this.groupNames = groupNames;
		this.childrenByGroup = childrenByGroup;
		this.footerTitles = footerTitles;
		this.page = page;
		this.groupActionDict = listGroupDict;
		// No row has been touched yet; the gesture callbacks rely on a touch setting this first.
		currentTag = null;
	}


	// private members helper
	private ArrayList<Object> buildRows(NSDictionary groupFormDict, ArrayList<NSDictionary> formDictArray)
	{
		// Turns each form dictionary into a field view via MobListUtils.createFieldView, giving
		// each its own RecordHolder and binding it to groupActionDict and the page. A dictionary
		// that yields no view is skipped, so the result can be shorter than the input, and it is
		// empty for empty input.
		ArrayList<Object> rows = new ArrayList<Object>();
		for (int i = 0, l = formDictArray.size(); i < l; ++i) {

			RecordHolder rh =  new RecordHolder();			

			Object obj = MobListUtils.createFieldView(formDictArray
					.get(i), rh, groupActionDict, null, page, groupFormDict,
					null, -1, 0);

			if (obj != null) {
				rows.add(obj);
			}
		}

		return rows;
	}
	
	/**
	 * Casts each plist object to a dictionary. A non-dictionary item throws inside the loop and
	 * ends it, so the list returned then holds only the items before it.
	 */
	private ArrayList<NSDictionary> toDictList(NSObject[] forms)
	{
		ArrayList<NSDictionary> formArray = new ArrayList<NSDictionary>();

		try {
			for (NSObject f : forms) {
				formArray.add((NSDictionary) f);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return formArray;
	}
	
	/**
	 * Builds form-field rows for the dictionaries and lays them into the panel with the page's
	 * current data.
	 */
	private void fillRowLayout(RelativeLayout layout, NSDictionary groupFormDict, ArrayList<NSDictionary> formDictArray) {
		ArrayList<Object> rows = buildRows(groupFormDict, formDictArray);

		if (rows != null) {
			MobListUtils.addRowViews(layout, rows, groupFormDict, page.getPageData(),
					page, false);
			
		}
	}
	
	/**
	 * Publishes a row's data to the current page, then fires the action. rowData must be a
	 * RouteInfo whose startStep holds the row, and lineColor is not read. If the first key from
	 * allKeys maps to a dictionary, that nested dictionary becomes the page data and its entries
	 * are copied one by one; otherwise the row itself is used. For example, {item: {id: 7}}
	 * publishes id = 7, and so does {id: 7}.
	 */
	private void performRowAction(int lineColor, Object rowData, NSArray action){

		NSDictionary rowDict = ((RouteInfo) rowData).startStep;
		if (rowDict != null) {
			currentRow = rowDict;
			String[] strRows = rowDict.allKeys();
			if(strRows.length > 0 && currentRow.get(strRows[0]).getClass().equals(NSDictionary.class)){

				NSDictionary rowSubDict = (NSDictionary)currentRow.get(strRows[0]);
				PageUtils.getCurrentPage().setPageData(rowSubDict);
				String[] strRow = rowSubDict.allKeys();
				for (int i = 0, count = strRow.length; i < count; i++){
					String name = strRow[i];
					PageUtils.getCurrentPage().putDbData(name,rowSubDict.get(name));
				}

				
				
			}else {
				
				PageUtils.getCurrentPage().setPageData(rowDict);
				
				String[] strRow = rowDict.allKeys();
				for (int i = 0, count = strRow.length; i < count; i++){
					String name = strRow[i];
					PageUtils.getCurrentPage().putDbData(name,rowDict.get(name));
				}
				
			}
			
		}

		// A null or empty action only publishes the data; otherwise it goes to ActionMgr with code
		// 2, which flings use, while taps use 0.
		if (action != null && action.count() > 0) {
			ActionMgr.getInstance().sendActionMessage(action, 2);
		}

	}

	/**
	 * Returns the items of the NSArray whose key matches case-insensitively, the last one if
	 * several match. Returns null when none matches.
	 */
	private NSObject[] getArrayFromDict(NSObject dic, String key) {
		NSDictionary dict = (NSDictionary) dic;
		NSObject[] formFields = null;
		String[] strRow = dict.allKeys();

		for (int i = 0, count = strRow.length; i < count; i++) {
			String keyNames = strRow[i];

			if (dict.get(keyNames).getClass().equals(NSArray.class)) {
				if (keyNames.equalsIgnoreCase(key.toString())) {
					formFields = ((NSArray) dict.get(keyNames)).getArray();
				}
			}
		}
		return formFields;
	}
	/**
	 * Accepts null and swallows close failures, so the finally blocks in getGroupView cannot throw
	 * from it.
	 */
	private void closeStream(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Fills a custom row's panel from its field dictionaries: as form fields bound to
	 * groupActionDict when that is set, otherwise as plain views built for the page's nav and tab
	 * bar visibility.
	 */
	private void addRowContent(RelativeLayout panel, NSArray rowGroups, NSDictionary rowGroupDic)
	{
		if (groupActionDict != null) {
			fillRowLayout(panel, rowGroupDic,  toDictList(rowGroups.getArray()));
			
		} else {
			// Convert the rowArray to View items and add them to panel
			ArrayList<Object> views =  ViewFactory.buildViewsFull(AppMgr.getInstance().getContext(), rowGroups.getArray(), page.navBarVisibility,page.tabBarVisibility,page,false,true);
			PageUtils.addViewsToLayout(views, panel);
			
		}
	}
	/**
	 * Tags the row with a RouteInfo snapshot of the current template state, because
	 * parseRowAttributes overwrites the adapter's action fields for the next row. zoomLevel holds
	 * the child position passed as rowcolor, lineWidth the accessory code, endStep the row
	 * dictionary, and selectAction and alternateAction the right-to-left and left-to-right flick
	 * actions. numberOfLines is not read.
	 */
	private void setupRowTouch(View row,int rowcolor, int numberOfLines, int accessoryType, NSDictionary rowDict){
		row.setClickable(true);
		row.setFocusable(true);
		RouteInfo rowInfo = new RouteInfo();
		rowInfo.zoomLevel =  rowcolor;
		rowInfo.lineWidth=accessoryType;
		rowInfo.endStep = rowDict;
		rowInfo.selectAction = flickRLAction;
		rowInfo.alternateAction = flickLRAction;
		
		// The tap action is didSelectAction when set, else the accessory action; origin is what
		// onSingleTapConfirmed sends.
		if (didSelectAction != null) {
			rowInfo.origin = didSelectAction;
		}else if(accessoryAction != null){
			rowInfo.origin = accessoryAction;
		}else{
			rowInfo.origin = null;
		}
		
		row.setTag(rowInfo);
		/***********code to get the ontouch event**********/
		final GestureDetector detector = new GestureDetector(AppExeMain.getInstance(), new RowGestureListener());        
		row.setOnTouchListener(new View.OnTouchListener(){


			@Override		
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch event, not only the first, refreshes adapter state from the tag, so
				// currentTag, rowActionDict and selectedRow describe the row under the finger when
				// RowGestureListener runs.
				RouteInfo rowClickTag = (RouteInfo) v.getTag();
				currentTag = rowClickTag;
				// A fling runs the touched row's own flick actions.
				flickRLAction = rowClickTag.selectAction;
				flickLRAction = rowClickTag.alternateAction;
				// lineColor mirrors the child position stored in zoomLevel.
				rowClickTag.lineColor = rowClickTag.zoomLevel;
				v.setTag(rowClickTag);
				if (rowClickTag.endStep != null) {
					// Rebuilt from the row dictionary on each touch; onFling removes a key from it
					// before running an action.
					rowActionDict = new a_2(rowClickTag.endStep);

					selectedRow = rowClickTag.zoomLevel;

				} else {
					Logger.error("rowClickTag.rowDict", "NULL");
				}

				// The detector's result decides whether the touch is consumed:
				// onSingleTapConfirmed returns true, while onFling often returns false.
				return detector.onTouchEvent(event);
			}

		});		

		/* code to get ontouch event for swipe actions ends here*/

	}
	
	/**
	 * Builds one child row inside a vertical wrapper that can also hold the group footer, making
	 * new views on each call; convertView is not reused. parseRowAttributes must run before the
	 * layout is inflated, since it sets layoutId, rowHeight, the texts and the actions that the
	 * rest of the method reads.
	 */
	public LinearLayout createChildRow(int groupPosition, int childPosition, NSDictionary row, View convertView) {
		LinearLayout rView = new LinearLayout(AppMgr.getInstance().getContext());
		rView.setOrientation(LinearLayout.VERTICAL);

		LayoutInflater inflater = (LayoutInflater) AppMgr.getInstance().getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		rowHeight = 40;

		int templateGroup = groupPosition;
		int templateChild = childPosition;
		// With exactly one template array, every child of every group uses its first template.
		// Otherwise group and child positions index the templates directly, so each group needs an
		// array with an entry for every child position.
		if (rowGroups.size() == 1) { 
			templateGroup = 0;
			templateChild = 0;
		}
		
		NSObject[] fields = rowGroups.get(templateGroup).getArray();
		Logger.debug(" ","" + fields.length);

		mainText = "";
		imageName = "";
		mainImageDict = null;
		detailText = "";

		{
			{
				NSDictionary rowDict = ((NSDictionary) fields[templateChild]);
				parseRowAttributes(rowDict, page);
			}

			View view = inflater.inflate(layoutId, null);
			RelativeLayout row_layout = (RelativeLayout) view
					.findViewById(R.id.row_id);
			RelativeLayout panel = (RelativeLayout) row_layout
					.findViewById(R.id.rowContents);
			
			// The drawable set here is always replaced by the color set below: the template's
			// color, or fully transparent when that is 0.
			view.setBackgroundResource(R.drawable.listbgcolor_transblue);
			if (backgroundColor != 0x00000000) {
				view.setBackgroundColor(backgroundColor);
			} else {
				view.setBackgroundColor(0x00000000);
			}

			LinearLayout.LayoutParams params;

			// Custom rows use rowHeight as it stands. Other styles get at least 40 before
			// PageUtils.floatToInt, so a rowHeight of 30 becomes floatToInt(40) and 60 becomes
			// floatToInt(60).
			if (layoutId == R.layout.blanklist) {
				params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						rowHeight);
			} 
			else if (rowHeight < 40) {
				params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, PageUtils.floatToInt(40));
			}
			else {
				params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, PageUtils.floatToInt(rowHeight));
			}

			view.setLayoutParams(params);

			ImageButton rowEditIcon = (ImageButton) view
					.findViewById(R.id.rowEditIcon);
			rowEditIcon.setVisibility(View.GONE);

			// The accessory's tag uses the child position, and the returned code goes into the row
			// tag through setupRowTouch.
			int axl = setupAccessory((View) row_layout, accessoryAction,
					childPosition, layoutId, rowHeight, accessoryType, row);
			

			setupRowTouch(view, childPosition, (int) -1, axl, row);

			panel.setTag(view.getTag()); 
			// getChildView has already copied this child's keys into page data, so placeholders in
			// the texts resolve against this row's values.
			mainText = PageUtils.containsPlaceholder(mainText) ? PageUtils.resolveExpression(page.getPageData(), mainText, null) :mainText;
			detailText = PageUtils.containsPlaceholder(detailText) ? PageUtils.resolveExpression(page.getPageData(), detailText, null):detailText;
			if (layoutId == R.layout.rowdefault) {
				MobListUtils.setDefaultRowLabel(panel, mainText, imageName,
						rowHeight);
				ImageView icon = (ImageView) panel.findViewById(R.id.rowIcon);

				// The template image is loaded only when setDefaultRowLabel left the icon hidden;
				// it is then sized as a rowHeight square, 10 in from the left.
				if (icon.getVisibility() == View.GONE) {

					Drawable image;

					image = ImageLoader.getInstance().getImage(mainImageDict);
					if (image != null) {
						ImageLoader.setViewBackground(icon, image);
						RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
								rowHeight, rowHeight);
						imageParams.leftMargin = 10;
						imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						icon.setLayoutParams(imageParams);
						icon.setVisibility(View.VISIBLE);
					}else {
						ImageLoader.setViewBackground(icon, null);
					}
				}
			} else if (layoutId == R.layout.rowrightaligned) {
				MobListUtils.setRightAlignedLabels(
						(RelativeLayout) view, mainText,
						detailText, rowHeight);
			} else if (layoutId == R.layout.rowsubtitle) {

				MobListUtils.setSubtitleLabels(panel, mainText,
						detailText, imageName, rowHeight);
				
				ImageView icon = (ImageView) panel
						.findViewById(R.id.rowIcon);
				Drawable image = ImageLoader.getInstance()
						.getImage(mainImageDict);

				// Unlike the default style, the subtitle icon is always taken from mainImageDict
				// and hidden when none loads.
				if (image != null) {
					ImageLoader.setViewBackground(icon, image);
					icon.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
							rowHeight, rowHeight);
					imageParams.leftMargin = 10;
					imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					icon.setLayoutParams(imageParams);
				} else {
					icon.setVisibility(View.GONE);
				}

			} else if (layoutId == R.layout.rowcontactform) {
				MobListUtils.setContactFormLabels(panel, mainText, detailText,
						rowHeight);
			} else if (layoutId == R.layout.blanklist) {
				// Custom rows copy the template's Fields array into a new NSArray, one
				// ArrayUtils.add per element, and build the panel from that copy; the local
				// rowGroups hides the field of the same name.
				NSArray itemArray = ((NSArray) ((NSDictionary) fields[templateChild])
				.get("Fields"));
				NSObject[] formArray = itemArray.getArray();
				NSArray rowGroups = new NSArray();
				for (NSObject dictionary : formArray) {
					rowGroups = new NSArray(org.apache.commons.lang3.ArrayUtils.add(rowGroups.getArray(), dictionary));
				}
				panel.invalidate();
				addRowContent(panel, rowGroups, row);
			}
			view.invalidate();
			    rView.addView(view);
			try {
				// The footer is added when childPosition is the last index of the template array
				// in use, e.g. position 2 for three templates. A failure while building it is
				// ignored, and the row is returned without a footer.
				if (childPosition == (fields.length - 1) && footerTitles != null && !footerTitles.isEmpty()) {
					rView.addView(createFooterView(groupPosition, true));
				}else{
					Logger.debug("Accordian","none");
				}
			} catch (Exception e) {
			}
			 
		}
		return rView;
	}
	
	// override methods of BaseExpandableListAdapter  
	public Object getChild(int groupPosition, int childPosition) {
		return childrenByGroup.get(groupNames.get(groupPosition)).get(childPosition);
	}

	/**
	 * Ids are plain positions, and hasStableIds reports false to match.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Copies every key of the child dictionary into page data before the row is built, so the
	 * row's placeholders and actions see this child's values. A child that is not a dictionary
	 * leaves row null and page data untouched, and the row is then built with a null dictionary in
	 * its tags.
	 */
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		NSDictionary row = null;
		try {
			row = (NSDictionary) childrenByGroup.get(
					groupNames.get(groupPosition)).get(childPosition);
			for (String k : row.allKeys()) {
				page.putPageData(k,row.get(k));
			}
		} catch (ClassCastException e) {

		}
		LinearLayout convertView1 = createChildRow(groupPosition, childPosition, row, convertView);
		return convertView1;

	}

 

	public int getChildrenCount(int groupPosition) {
		return childrenByGroup.get(groupNames.get(groupPosition)).size();
	}

	public Object getGroup(int groupPosition) {
		return groupNames.get(groupPosition);
	}

	public int getGroupCount() {
		return groupNames.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Reuses the header view the list passes back or inflates list_header, then restyles it fully
	 * from headerDict on every call: height, background, expand icon and label. Icon files are
	 * read again on each call.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String groupTitle = (String) getGroup(groupPosition);
		int childrenCount = getChildrenCount(groupPosition);

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


			convertView = infalInflater.inflate(R.layout.list_header, null);


		}
		if (headerDict.containsKey("accHeaderHeight")) {
			String tempHeaderHeight = PageUtils.getStringValue(headerDict, "accHeaderHeight");

			// accHeaderHeight is read as a string and parsed with Integer.parseInt, then scaled
			// for orientation and bar visibility; a non-numeric value throws here.
			int headerHeight = ScreenMetrics.getInstance().scaleHeightWithBars(Integer.parseInt(tempHeaderHeight),
					page.getPageOrientation(),page.navBarVisibility,page.tabBarVisibility);

			LayoutParams params = null;
			try{
				// Width follows the wrapper layout when the page has one; any failure there falls
				// back to full width.
				params = (page.wrapperLayout != null) ?
						new LinearLayout.LayoutParams(page.wrapperLayout.getWidth(), headerHeight) : 
	   		        	new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, headerHeight);
			}catch(Exception e){
				params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, headerHeight);
			}
			

			convertView.setLayoutParams(params);

		}
		String iconPosition = null;
		if (headerDict.containsKey("accHeaderIconPosition")) {
			iconPosition = PageUtils.getStringValue(headerDict, "accHeaderIconPosition");			   
		}
		// The color is applied only when its alpha is above 0; an alpha of 0 or a missing key
		// gives a transparent header.
		if (headerDict.containsKey("accHeaderBGColor")) {
			NSDictionary colorDict = (NSDictionary)headerDict.get("accHeaderBGColor");
			double alpha = ViewAttributes.readDouble(colorDict, "alpha");
			int backColor = ViewAttributes.readColor(headerDict , "accHeaderBGColor", 0);
			if (alpha > 0.0) {
				convertView.setBackgroundColor(backColor);
			}else {
				convertView.setBackgroundColor(0x00000000);
			}
		}else {
			convertView.setBackgroundColor(0x00000000);
		}
		ImageView iconLeft = null;
		ImageView iconRight = null;
		// iconLeft ends up as whichever indicator is shown. With position right it is
		// explist_indicator_right and the left indicator is hidden; in every other case the right
		// one is hidden.
		if (iconPosition != null && iconPosition.equalsIgnoreCase("right")) {
			iconLeft = (ImageView) convertView.findViewById(R.id.explist_indicator_right);
			iconRight = (ImageView) convertView.findViewById(R.id.explist_indicator);
			iconRight.setVisibility(View.GONE);			
		} else {
			iconRight = (ImageView) convertView.findViewById(R.id.explist_indicator_right);
			iconLeft = (ImageView) convertView.findViewById(R.id.explist_indicator);
			iconRight.setVisibility(View.GONE);
		}
		Drawable dBackIconOpen = null;
		if (headerDict.containsKey("accHeaderIconOpen")) {
			NSDictionary accHeaderIconOpenDict = (NSDictionary) headerDict.get("accHeaderIconOpen");
			String OpenIconPath = PageUtils.getStringValue(accHeaderIconOpenDict, "filename")+"."+
					PageUtils.getStringValue(accHeaderIconOpenDict, "fileext");
			// A null filename or extension concatenates as the text null, which this check
			// rejects, as it does any name containing that text; such icons fall back to the
			// built-in expander drawables.
			if(!(OpenIconPath.contains("null"))){
				NSDictionary dict = new NSDictionary();
				dict.put("filename", new NSString(PageUtils.getStringValue(accHeaderIconOpenDict, "filename")));
				dict.put("fileext", new NSString(PageUtils.getStringValue(accHeaderIconOpenDict, "fileext")));
				// The stream is closed in finally whether decoding succeeds or not, and any
				// failure leaves the drawable null.
				InputStream openStream = null;
				try {					
					openStream = PageUtils.openImageStream(AppMgr.getInstance().getContext(),dict,false,OpenIconPath);
					dBackIconOpen = Drawable.createFromStream(openStream,"bundle");
				} catch (Exception e) {
					dBackIconOpen = null;
				} finally {
					closeStream(openStream);
				}
			}else{
				dBackIconOpen = null;
			}
			
		}
		Drawable dBackIconClose = null;
		if (headerDict.containsKey("accHeaderIconClose")) {
			NSDictionary accHeaderIconCloseDict = (NSDictionary) headerDict.get("accHeaderIconClose");
			String CloseIconPath = PageUtils.getStringValue(accHeaderIconCloseDict, "filename")+"."+
					PageUtils.getStringValue(accHeaderIconCloseDict, "fileext");
			if(!(CloseIconPath.contains("null"))){
				NSDictionary dict = new NSDictionary();
				dict.put("filename", new NSString(PageUtils.getStringValue(accHeaderIconCloseDict, "filename")));
				dict.put("fileext", new NSString(PageUtils.getStringValue(accHeaderIconCloseDict, "fileext")));
				InputStream closeStream = null;
				try {
					closeStream = PageUtils.openImageStream(AppMgr.getInstance().getContext(),dict,false,CloseIconPath);
					dBackIconClose =  Drawable.createFromStream(closeStream,"bundle");
				} catch (Exception e) {
					dBackIconClose = null;
				} finally {
					closeStream(closeStream);
				}
				
			}else{
				dBackIconClose = null;
			}
		}
		
		// Open and close icons from headerDict win; expander_maximized and expander_minimized are
		// used otherwise.
		if (isExpanded) {
			if (dBackIconOpen != null) {
				iconLeft.setImageDrawable(dBackIconOpen);	
			}else{
				iconLeft.setImageResource(R.drawable.expander_maximized);	
			}				
		} else {
			if (dBackIconClose != null) {
				iconLeft.setImageDrawable(dBackIconClose);
			}else{
				iconLeft.setImageResource(R.drawable.expander_minimized);
			}
		}
		TextView headerLabel = (TextView) convertView.findViewById(R.id.lblListHeader);
		headerLabel.setTypeface(null, Typeface.BOLD);
		// The title carries the child count, e.g. Orders (3).
		headerLabel.setText(groupTitle + " (" + childrenCount + ")");
		// Without accHeaderTextColor, or with its alpha at 0, the label text is drawn as
		// 0x00000000, which is fully transparent.
		if (headerDict.containsKey("accHeaderTextColor")) {
			NSDictionary colorDict = (NSDictionary)headerDict.get("accHeaderTextColor");
			double alpha = ViewAttributes.readDouble(colorDict, "alpha");
			int totextColor = ViewAttributes.readColor(headerDict , "accHeaderTextColor", 0);
			if (alpha > 0.0) {
				headerLabel.setTextColor(totextColor);
			}else {
				headerLabel.setTextColor(0x00000000);
			}
		}else {
			headerLabel.setTextColor(0x00000000);
		}
		
		
		
		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}



	/**
	 * Footer text for a group position, or null when no footer list was given; the position must
	 * be within footerTitles.
	 */
	public Object getFooterText(int groupPosition) {

		if(footerTitles != null){
			return footerTitles.get(groupPosition);
		}
		return null;
	}

	/**
	 * Inflates a fresh acc_footer view each time; isLastChild is not read.
	 */
	public View createFooterView(int groupPosition, boolean isLastChild) {
		String groupTitle = (String) getFooterText(groupPosition);
		LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View convertView = infalInflater.inflate(R.layout.acc_footer, null);

		TextView headerLabel = (TextView) convertView .findViewById(R.id.lblListFooter);
		headerLabel.setTypeface(null, Typeface.BOLD);
		headerLabel.setText(groupTitle);

		return convertView;
	}

	/**
	 * Returns the accessory code: 0 for Indicator, 1 for Button, 2 for checkmark, and -1 for
	 * anything else, including a null accType, which hides the icon. The icon's tag carries the
	 * row index, the accessory action and the row dictionary.
	 */
	protected int setupAccessory(View row, NSArray accessoryAction, int rowColor, int cellLayout, int rHeight, String accType, NSDictionary rowDic){
		int thisAccType = -1;
		int w_h = 0;
		ImageButton accessoryIcon = (ImageButton)row.findViewById(R.id.rowAccIcon);

		LayoutParams params = null;
		if (cellLayout == R.layout.rowrightaligned) {
			// The icon side is 15% of the row height, but any result under 40 becomes 20: a height
			// of 200 gives 30 and so 20, while 300 gives 45. Heights up to 266 therefore always
			// give 20.
			w_h = (int) (rHeight * 0.15);
			if (w_h < 40) {
				w_h = 20;
			}
			LinearLayout.LayoutParams tparams;
			tparams = new LinearLayout.LayoutParams(w_h, w_h );
			tparams.gravity = Gravity.CENTER_VERTICAL;
			params = tparams;
		} else {
			w_h = (int) (rHeight * 0.15);
			if (w_h < 40) {
				w_h = 20;
			}

			// Other layouts edit the icon's existing RelativeLayout parameters in place and center
			// it vertically.
			RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams)accessoryIcon.getLayoutParams();
			rparams.width = w_h;
			rparams.height = w_h;
			rparams.addRule(RelativeLayout.CENTER_VERTICAL);
			params = rparams;
		}

		accessoryIcon.setLayoutParams(params);

		RouteInfo rowInfo = new RouteInfo();
		rowInfo.zoomLevel = rowColor;

		if (accessoryAction != null) {			
			rowInfo.origin = accessoryAction;   //set the action when accessory is pressed 

		} else {
			rowInfo.origin = null;	
		}

		if (rowDic != null) {
			rowInfo.endStep = rowDic;

		} else {
			rowInfo.endStep = null;
		}

		if (accType == null)
			accType = "";
		if(accType.equalsIgnoreCase("Indicator")){
			accessoryIcon.setBackgroundResource(R.drawable.disclosure00);
			thisAccType = 0;
			accessoryIcon.setVisibility(View.VISIBLE);
			rowInfo.lineWidth = thisAccType;
		}
		else if (accType.equalsIgnoreCase("Button")) {
			accessoryIcon.setBackgroundResource(R.drawable.detail_disclosure00);
			thisAccType = 1;
			accessoryIcon.setVisibility(View.VISIBLE);
			rowInfo.lineWidth = thisAccType;
		}else if (accType.equalsIgnoreCase("checkmark")) {
			accessoryIcon.setBackgroundResource(R.drawable.checkbox_off);
			thisAccType = 2;
			accessoryIcon.setVisibility(View.VISIBLE);
			rowInfo.lineWidth = thisAccType;
		}else {
			accessoryIcon.setBackgroundResource(R.drawable.disclosure00);
			thisAccType = -1;
			rowInfo.lineWidth = thisAccType;
			accessoryIcon.setVisibility(View.GONE);
		}

		rowInfo.visible = false;
		accessoryIcon.setTag(rowInfo);

		return thisAccType;
	}
	/**
	 * Loads one row template into the adapter's shared fields: actions, accessory type, layout,
	 * texts, height, image and background color. Callers read those fields right afterwards, so it
	 * must run once per row before that row is inflated.
	 */
	protected void parseRowAttributes(NSDictionary rowDict, DataPageLayout pageDraw) {

		// This local hides the field of the same name, which only the touch listener sets.
		a_2 rowActionDict = new a_2(rowDict);
		NSDictionary actionsDic = new NSDictionary();
		// Each row template brings its own flick actions, or none.
		flickRLAction = new NSArray();
		flickLRAction = new NSArray();
		// Only the four named action keys are read. accessoryAction is overwritten but never
		// cleared, so a template without it keeps the previous template's action. didSelectAction
		// is kept the same way when actions exists without it, and becomes null only when the
		// template has no actions at all.
		if (rowActionDict.containsKey("actions")) {
			actionsDic = (NSDictionary) rowActionDict.get("actions");

			for (String action : actionsDic.allKeys()) {

				// action Listner for row
				if (action.contentEquals("accessoryButtonTappedForRowWithIndexPath")) {
					accessoryAction = (NSArray) actionsDic.get("accessoryButtonTappedForRowWithIndexPath");
				}
				else if (action.contentEquals("didSelectRowAtIndexPath")) {
					didSelectAction = (NSArray) actionsDic.get("didSelectRowAtIndexPath");
				}
				else if (action.contentEquals("flickRL")) {
					flickRLAction = (NSArray) actionsDic.get("flickRL");
				}
				else if(action.contentEquals("flickLR")) {
					flickLRAction = (NSArray) actionsDic.get("flickLR");
				}
			}
		} else {
			actionsDic = new NSDictionary();
			didSelectAction = null;
		}

		accessoryType = rowActionDict.r("accessoryType");

		String cellStyle = rowActionDict.r("CellStyle");

		// A missing, default or unknown CellStyle falls back to rowdefault; custom selects the
		// blank layout whose panel is filled from the template's Fields.
		if (!(cellStyle == null) && !(cellStyle.contentEquals("default"))) {
			if (cellStyle.contentEquals("subtitle")) {
				layoutId = R.layout.rowsubtitle;
			} else if (cellStyle.contentEquals("right-aligned")) {
				layoutId = R.layout.rowrightaligned;
			} else if (cellStyle.contentEquals("contact-form")) {
				layoutId = R.layout.rowcontactform;
			} else if (cellStyle.contentEquals("custom")) {
				layoutId = R.layout.blanklist;
			} else {
				layoutId = R.layout.rowdefault;
			}
		} else {
			layoutId = R.layout.rowdefault;
		}

		detailText =  rowActionDict.r("detailText");
		mainText = rowActionDict.r("mainText");

		// height must be an NSNumber and is scaled to the page frame; without it rows are 50.
		if(rowActionDict.containsKey("height")){
			rowHeight = ((NSNumber) rowActionDict.get("height")).intValue();
			rowHeight = ScreenMetrics.getInstance().scaleHeightWithFrameBars(rowHeight, pageDraw.getFrame());
		}else {
			rowHeight = 50;
		}

		// mainImageDict keeps the whole image entry for ImageLoader, but imageName survives only
		// when the filename holds a placeholder, which is resolved against page data; a literal
		// filename leaves imageName null.
		if(rowActionDict.containsKey("mainImage")){

			mainImageDict = (NSDictionary)rowActionDict.get("mainImage");
			imageName = PageUtils.getStringValue((NSDictionary)rowActionDict.get("mainImage"), "filename");
			if((imageName != null) && (PageUtils.containsPlaceholder(imageName))){
				imageName = PageUtils.resolveExpression(page.getPageData(),
						imageName, null);
			}else {
				imageName = null;
			}
		} else {
			mainImageDict = null;
			imageName = null;
		}
		// The color is read from the template itself; 0 when absent makes createChildRow keep the
		// row transparent.
		if(rowActionDict.containsKey("backgroundColor")){
			NSDictionary colorDict = (NSDictionary)rowActionDict.get("backgroundColor");
			backgroundColor = ViewAttributes.getBackgroundColor(rowActionDict, 0);
		}else {
			backgroundColor = 0;
		}
	}

	/**
	 * Receives gestures for whichever row was last touched, because the touch listener sets
	 * currentTag, rowActionDict and the flick fields just before handing the event over.
	 */
	class RowGestureListener extends GestureDetector.SimpleOnGestureListener {

		

		/**
		 * Nothing happens unless the touched row has a flick action in either direction.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// where 1st touch is required left of 2nd touch for positive
			// velocityX value
			// and top of 1st touch is above top of 2nd touch for positive
			// velocityY value

			if ((flickLRAction.count() > 0) || (flickRLAction.count() > 0)){

				// A move of over 250 px vertically never runs a flick action; it returns false, or
				// the default result when the move is fast and stays within 250 px horizontally.
				if (Math.abs(e1.getY() - e2.getY()) > 250) {
					if (Math.abs(e1.getX() - e2.getX()) > 250
							|| Math.abs(velocityY) < 200)
						return false;
					if (e1.getY() - e2.getY() > 120) {
					}
					if (e2.getY() - e1.getY() > 120) {
					}
				} else {

					// A horizontal fling slower than 200 in either direction is ignored.
					if (Math.abs(velocityX) < 200)
						return false;

					// Start x minus end x above 120 means right to left, e.g. 400 to 250 gives
					// 150. The first key of rowActionDict is removed, and the rest becomes the
					// tag's startStep for performRowAction.
					if (e1.getX() - e2.getX() > 120) {
						Toast.makeText(context, "swipe RightToLeft  ", Toast.LENGTH_SHORT).show();

						if (rowActionDict.count() > 0) {
							String[] strRow = rowActionDict.allKeys();

							rowActionDict.remove(strRow[0]);
						} 
						currentTag.startStep =  rowActionDict;
						performRowAction(0, currentTag, flickRLAction);
						return false;
					}

					// Mirror case for left to right, e.g. 250 to 400; unlike the branch above, it
					// falls through to the default fling result.
					if (e2.getX() - e1.getX() > 120) {
						Toast.makeText(context, "swipe LeftToRight  ", Toast.LENGTH_SHORT).show();
						if (rowActionDict.count() > 0) {
							String[] strRow = rowActionDict.allKeys();

							rowActionDict.remove(strRow[0]);
						} 
						currentTag.startStep =  rowActionDict;
						performRowAction(0, currentTag, flickLRAction);
					}
				}
			};
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		/**
		 * Runs the tap action stored in the last touched row's tag after copying that row's
		 * dictionary into page data. The test reads the adapter's didSelectAction from the last
		 * parsed template, while the action sent is the tag's origin.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			if (didSelectAction != null && didSelectAction.count() > 0) {
				RouteInfo rowClickTag = currentTag;

				try {
					NSDictionary rowDict = rowClickTag.endStep;
					if (rowDict == null)
						rowDict = new NSDictionary();

					String[] strRow = rowDict.allKeys();
					for (int i = 0, count = strRow.length; i < count; i++){
						String name = strRow[i];
						page.putPageData(name,rowDict.get(name));
					}

				} catch (ClassCastException ex) {

				}

				ActionMgr.getInstance().sendActionMessage(
						rowClickTag.origin, 0);
			}

			// The tap is always consumed, even when no action runs.
			return true;
		}

	}

}
