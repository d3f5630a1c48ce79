/*
 * Turns a plist property dictionary into a scrollable list, reading table and group settings for
 * row heights, styles, actions, selection mode and database query fields. The constructor creates
 * a vertical container and a RecordListener whose callbacks go to the private tap handlers. Each
 * handler works out the tapped group and row, copies the row's data into the current page and
 * sends the row's action through ActionMgr. The protected applyTableProperties, which ends by
 * calling applyGroupProperties, and applyProperties set the shared fields that row layout reads.
 * showAccordian builds an expandable list instead, from the groups or from multimap data.
 */
package com.beldevio.android.appexe.UIParts.ListFactory;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;
import com.dd.plist.NSNumber;
import com.dd.plist.NSDictionary;
import com.google.common.collect.Multimap;
import c.d.a.a_2;

import com.beldevio.android.appexe.UIParts.BaseProperties;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.listandtableview.RouteInfo;
import com.beldevio.android.appexe.UIParts.listeners.RecordListener;
import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends ScrollView, which takes one direct child; listContainer fills that place in both the
 * plain and the accordion modes.
 */
public class ListBaseView extends ScrollView{

	/**
	 * The first group's "flexibleHeight" of the last table laid out; "true" lets the rows of a DB
	 * list wrap their content.
	 */
	public static String fullWidth;

	/**
	 * Static, and every constructor overwrites it, so it holds the props of the most recently
	 * built list for every instance.
	 */
	public static NSDictionary viewProps = new NSDictionary();
	protected LinearLayout listContainer;
	/**
	 * Row data keyed by the decimal string of a row index; the accessory click handler reads it by
	 * the button's rowIndex, or by key "0" for page types 3 and 5.
	 */
	protected a_2 rowDataMap;
	/**
	 * The accessory click handler drops the first existing key before it stores the clicked row,
	 * so entries added only through that handler never number more than one.
	 */
	protected a_2 selectedData;
	/**
	 * Forwards row events to the private handlers; onRowIndexChanged only updates selectedRow.
	 */
	protected RecordListener rowListener;

	/** extra properties */

	protected int rowHeight = 30;
	/**
	 * applyTableProperties scales this value for orientation and bars even when its key is absent,
	 * so the default 30 is also scaled; the same holds for the footer height.
	 */
	protected int sectionHeaderHeight = 30; //height of header section
	protected int sectionFooterHeight = 30; //height of footer section

	/**
	 * applyProperties replaces this from "CellStyle"; an unknown style name resets it to
	 * rowdefault, and an absent key keeps the current value.
	 */
	protected int rowLayoutId = R.layout.rowdefault;
	/**
	 * Stays -1 until applyProperties sets it from ViewAttributes.getBackgroundColor, which also
	 * receives -1 as its fallback argument.
	 */
	protected int defaultRowColor = -1;

	/**
	 * These four start as empty arrays and keep that value unless applyProperties finds the
	 * matching key, compared case-sensitively, under "actions".
	 */
	protected NSArray accessoryTappedAction = new NSArray();
	protected NSArray didSelectAction = new NSArray();
	protected NSArray flickLRAction = new NSArray();
	protected NSArray flickRLAction = new NSArray();

	/**
	 * applyGroupProperties appends one entry per group that defines "RecordCellDef" or "rowarray";
	 * nothing in this class clears either list, so each call appends again.
	 */
	protected ArrayList<NSDictionary> records = new ArrayList<NSDictionary>();
	protected ArrayList<NSArray> rowArrays = new ArrayList<NSArray>();

	/**
	 * 0 for "plain", 1 for "grouped" and -1 for any other name; stays 0 when "TableStyle" is never
	 * given. getListLayoutParam and createRowLayoutParams branch on it.
	 */
	protected int tableStyle;

	/**
	 * When true, applyProperties loads the four alternating-row dictionaries below; otherwise they
	 * stay empty.
	 */
	protected boolean alternateRows;

	protected boolean tileBackground;

	/**
	 * Loaded from "alternatingRowColors1"; oddRowFallback comes from "alternatingRowColors2".
	 */
	NSDictionary evenRowFallback = new NSDictionary();

	NSDictionary oddRowFallback = new NSDictionary();

	/**
	 * Loaded from "alternatingRowImages1"; oddRowProps comes from "alternatingRowImages2".
	 */
	NSDictionary evenRowProps = new NSDictionary();

	NSDictionary oddRowProps = new NSDictionary();

	protected boolean loaded;

	/** The table's frame from its definition, scaled for the page; set by the subclass. */
	protected BaseProperties baseProperties;

	protected String title;
	protected String footer;
	/**
	 * Set from the groups: 0 when only singleSelect is true, 1 when only multiSelect is true, 2
	 * when neither is; if both are true it keeps its previous value.
	 */
	protected int selectMode;
	/**
	 * The array stored under the "Group" key, read through findGroupArray; it is null when no such
	 * array exists.
	 */
	protected NSObject[] groups;
	/**
	 * Both indexes are recomputed from the container on every tap; onRowIndexChanged can also
	 * overwrite selectedRow.
	 */
	protected int selectedGroup;
	protected int selectedRow;
	/**
	 * The pageData of the most recently tapped row.
	 */
	protected NSDictionary currentPage;

	/**
	 * Filled from "mainText"; valueTemplate comes from "detailText" and detailTemplate from the
	 * "filename" of "mainImage".
	 */
	protected String labelTemplate;
	protected String valueTemplate;

	protected String detailTemplate;
	protected NSDictionary currentField;
	protected String editingAccessoryType;
	/**
	 * Types 2 and 4 take database settings from each group and use the row's own data on accessory
	 * taps; types 3 and 5 take them from the table and use row "0".
	 */
	protected int pageType;

	/**
	 * Set from "isAccordian"; when true the constructor leaves listContainer unattached, and
	 * showAccordian attaches it.
	 */
	protected boolean grouped;

	/**
	 * Built by showAccordian, which sizes it from the section lists that prepareData fills.
	 */
	ExpandableListView expandableListView;
	// array of sections title
	List<String> sectionTitles;
	/**
	 * Only non-empty footer strings are added, so its size can differ from the number of sections.
	 */
	List<String> sectionFooters;
	// map to contain section titles keys and respective rows as values
	Map<String, List<Object>> rowsBySection;
	/**
	 * Replaced on each showAccordian call, with the section lists that call has just built.
	 */
	ExpandableListAdapter adapter;


	/**
	 * Builds the container and listener and reads the accordion flag; table properties are applied
	 * later through the protected methods.
	 */
	public ListBaseView(Context context, NSDictionary props,int pageType) {
		super(context);
		this.pageType=pageType;
		// The ScrollView fills its FrameLayout parent.
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		listContainer = new LinearLayout(context);
		// tableStyle is still 0 here, so the container gets MATCH_PARENT for both width and
		// height.
		listContainer.setLayoutParams(getListLayoutParam());
		listContainer.setOrientation(LinearLayout.VERTICAL);
		// Overwrites the shared static, affecting every other instance.
		viewProps = props;
		rowDataMap = new a_2();
		selectedData = new a_2();

		// Each callback forwards to the matching private handler below, so rows only need this
		// listener to reach the page and action logic.
		rowListener = new RecordListener() {

			@Override
			public void onRowClick(int rowPosition, Object rowObject) {
				onRowClicked(rowPosition, rowObject);
			}

			@Override
			public void onRowSelect(int rowPosition, Object selectedObject, boolean actionType) {
				onRowSelected(rowPosition, selectedObject, actionType);
			}

			@Override
			public void onAccessoryClick(int rowPosition, Object rowObject) {
				onRowAccessoryClicked(rowPosition, rowObject);
			}

			@Override
			public void onRowIndexChanged(int sectionIndex) {
				// The parameter is stored as the row index, not as the group index.
				selectedRow = sectionIndex;
			}
		};

		// The value must be an NSNumber, or the cast throws.
		if(props.containsKey("isAccordian"))
			grouped = ((NSNumber)props.objectForKey("isAccordian")).boolValue();
			
		// In plain mode the container is attached now and given id 31; in accordion mode
		// showAccordian attaches it.
		if(!grouped){	
			addView(listContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			this.setId(31);
		}

	}

	/**
	 * Handles a plain row tap: resolves group and row, loads the row's data into the current page
	 * and sends launchedAction with code 2.
	 */
	private void onRowClicked(int position, Object rowObject) {
		RouteInfo tag = (RouteInfo)rowObject;
		//re-evalute these feild to set it correctly
		this.selectedGroup = MobListUtils.getGroupIndex(position,getListView());
		// The row index is relative to the group found on the previous line, so the order of these
		// two calls matters.
		this.selectedRow = MobListUtils.getRowIndex(tag.rowIndex,this.selectedGroup, getListView());
		if(tag.pageData != null){
			currentPage = tag.pageData;
			// An empty map is skipped, since reading keys[0] needs at least one key.
			if(currentPage != null && currentPage.count() > 0){
				String[] keys = currentPage.allKeys();
				// If the first key holds a nested NSDictionary, that map becomes the page data.
				// Otherwise the whole row map is used. "First" follows the order returned by
				// allKeys.
				if(currentPage.objectForKey(keys[0]) !=null && currentPage.objectForKey(keys[0]).getClass().equals(NSDictionary.class)){
					NSDictionary pData1 = (NSDictionary)currentPage.objectForKey(keys[0]);
					PageUtils.getCurrentPage().setPageData(pData1);
				}else{
					PageUtils.getCurrentPage().setPageData(currentPage);
				}
			}
		}

		// Accessory type 2 is the checkmark style set by configureAccessoryButton.
		if(tag.accessoryType==2){
			checkRowSelected();
		}

		// Sent whenever it is non-null, with no count check; the accessory path requires a
		// non-empty array.
		if(tag.launchedAction != null){
			ActionMgr.getInstance().sendActionMessage(tag.launchedAction,2);
		}

	}	

	/**
	 * Unchecks the checkmark icon of every row except the tapped one, so single-selection lists
	 * keep at most the tapped row checked.
	 */
	private void clearOtherChecks(RouteInfo tag, int cellStyle) {

		int viewId = tag.rowIndex;
		// go through other listContainer children and mark them unchecked
		int childCount = listContainer.getChildCount();
		int rowId = 0;
		for (int i = 0; i < childCount; i++) {
			// Children that are plain ImageViews are passed over; every other child must carry a
			// RouteInfo tag and contain R.id.row_id.
			if (!listContainer.getChildAt(i).getClass().equals(ImageView.class)) {
				rowId = ((RouteInfo) listContainer.getChildAt(i).getTag()).rowIndex;
				// The tapped row is skipped so the toggle just made in the click handler stands.
				if (viewId != rowId) {
					RelativeLayout row = (RelativeLayout) (listContainer.getChildAt(i)).findViewById(R.id.row_id);

					ImageButton indicatorBtn = null;
					// In the right-aligned layout the icon sits inside the R.id.right
					// LinearLayout; in the other layouts it is a direct descendant of the row.
					if (cellStyle == R.layout.rowrightaligned)
						indicatorBtn = (ImageButton) ((LinearLayout) row.findViewById(R.id.right)).findViewById(R.id.rowAccIcon);
					else
						indicatorBtn = (ImageButton) row.findViewById(R.id.rowAccIcon);
					RouteInfo rInfo = ((RouteInfo) indicatorBtn.getTag());

					// Only icons that are currently checked are redrawn and re-tagged.
					if (rInfo.checked) {
						rInfo.checked = false;
						indicatorBtn.setBackgroundResource(R.drawable.checkbox_off);
						indicatorBtn.setTag(rInfo);
					}

				}
			}
		}

	}

	/**
	 * Like onRowClicked, but it also copies every key of the chosen map into the page's database
	 * data through putDbData.
	 */
	private void onRowAccessoryClicked(int index, Object viewTag) {
		RouteInfo tag = (RouteInfo) viewTag;
		this.selectedGroup = MobListUtils.getGroupIndex(index,getListView());
		this.selectedRow = MobListUtils.getRowIndex(tag.rowIndex,this.selectedGroup,  getListView());
		if(tag.pageData != null){
			currentPage = tag.pageData;
			String[] keys = currentPage.allKeys();
			// The first key returned by allKeys decides: a nested NSDictionary there becomes the
			// page data, otherwise the whole row map does.
			if(currentPage.objectForKey(keys[0]) !=null && currentPage.objectForKey(keys[0]).getClass().equals(NSDictionary.class)){
				NSDictionary pData = (NSDictionary)currentPage.objectForKey(keys[0]);
				PageUtils.getCurrentPage().setPageData(pData);
				String[] pDataKeys = pData.allKeys();
				for (String string : pDataKeys) {
					PageUtils.getCurrentPage().putDbData(string, pData.objectForKey(string));
				}
			}else{
				PageUtils.getCurrentPage().setPageData(currentPage);
				String[] pDataKeys = currentPage.allKeys();
				for (String string : pDataKeys) {
					PageUtils.getCurrentPage().putDbData(string, currentPage.objectForKey(string));
				}
			}
		}

		// Unlike onRowClicked, an empty launchedAction is not sent.
		if(tag.launchedAction != null && tag.launchedAction.count() > 0){
			ActionMgr.getInstance().sendActionMessage(tag.launchedAction,2);
		}
	}

	/**
	 * The boolean picks alternateAction over selectAction. For example, with the flag true, an
	 * empty alternateAction and a one-entry selectAction, selectAction is sent.
	 */
	private void onRowSelected(int index, Object viewTag, boolean cellStyle) {
		RouteInfo tag = (RouteInfo) viewTag;
		this.selectedGroup = MobListUtils.getGroupIndex(index,getListView());
		this.selectedRow = MobListUtils.getRowIndex(tag.rowIndex,this.selectedGroup,  getListView());
		if(tag.pageData != null){
			currentPage = tag.pageData;
			String[] keys = currentPage.allKeys();
			// Same first-key rule as the accessory handler, including the putDbData copy of every
			// key.
			if(currentPage.objectForKey(keys[0]).getClass().equals(NSDictionary.class)){
				NSDictionary pData = (NSDictionary)currentPage.objectForKey(keys[0]);
				PageUtils.getCurrentPage().setPageData(pData);
				String[] pDataKeys = pData.allKeys();
				for (String string : pDataKeys) {
					PageUtils.getCurrentPage().putDbData(string, pData.objectForKey(string));
				}
			}else{
				PageUtils.getCurrentPage().setPageData(currentPage);
				String[] pDataKeys = currentPage.allKeys();
				for (String string : pDataKeys) {
					PageUtils.getCurrentPage().putDbData(string, currentPage.objectForKey(string));
				}
			}

		}    
		// Either action is sent only when it is non-null and has at least one entry.
		if (cellStyle && tag.alternateAction != null && tag.alternateAction.count()>0) {
			ActionMgr.getInstance().sendActionMessage(tag.alternateAction,2);
		} else if (tag.selectAction!=null && tag.selectAction.count()>0) {
			ActionMgr.getInstance().sendActionMessage(tag.selectAction,2);
		}
	}

	/**
	 * Only values whose class is exactly NSArray qualify. The key match ignores case, and the
	 * loop continues after a hit, so the last match wins. Returns null when nothing matches.
	 */
	private NSObject[] findGroupArray(NSObject props,String value){
		// The props must be an NSDictionary, or the cast throws.
		NSDictionary p1 = (NSDictionary)props;
		String[] keys = p1.allKeys();
		NSObject[] list=null;
		for (String string : keys) {
			NSObject def = p1.objectForKey(string);
			if(def.getClass().equals(NSArray.class)){
				if(string.equalsIgnoreCase(value.toString())){
					list = ((NSArray)p1.objectForKey(string)).getArray();
				}
			}
		}
		return list;
	}

	/**
	 * Expects listContainer to hold one LinearLayout per group whose children are RelativeLayout
	 * rows, indexed by selectedGroup and selectedRow.
	 */
	private void checkRowSelected() {
		LinearLayout linear = (LinearLayout) listContainer.getChildAt(selectedGroup);
		RelativeLayout rel = (RelativeLayout) linear.getChildAt(selectedRow);
		ImageButton btn = (ImageButton) rel.findViewById(R.id.rowAccIcon);
		RouteInfo tag = (RouteInfo) btn.getTag();
		boolean check = tag.checked;
	}

	/**
	 * The goal of this is to paint and use the properties from the groups array
	 * @param layout
	 */
	private DataPageLayout applyGroupProperties(DataPageLayout layout) {
		NSDictionary pData = null;
		// Each group that defines singleSelect or multiSelect overwrites the flag, so the last
		// group that defines it decides; title and footer end as the last group's values in the
		// same way.
		boolean singleSelection = false;
		boolean multipleSelection = false;
		for(NSObject d : this.groups){
			pData = (NSDictionary)d;
			if(pData.containsKey("Title")){
				title = PageUtils.getStringValue(pData, "Title");
			}
			if(pData.containsKey("Footer")){
				footer = PageUtils.getStringValue(pData, "Footer");
			}
			if(pData.containsKey("singleSelect")){
				singleSelection = PageUtils.getStringValue(pData, "singleSelect").equalsIgnoreCase("true");
			}
			if(pData.containsKey("multiSelect")){
				multipleSelection = PageUtils.getStringValue(pData, "multiSelect").equalsIgnoreCase("true");
			}
            // only apply the read from db properties if we are getting the layout in the prepare layout state
            if(layout != null && layout.getDatabaseProperty() !=null){
            	// Only page types 2 and 4 read database settings per group, and each group
            	// overwrites what the previous one set.
            	if(this.pageType==2||this.pageType==4){
                   	if (pData.containsKey("tablename")) {
                		layout.setTablename(PageUtils.getStringValue(pData, "tablename"));
                	}
                	if (pData.containsKey("ServiceName")) {
                		layout.setServiceName(PageUtils.getStringValue(pData, "ServiceName"));
                	}
                    if (pData.containsKey("where")) {
                    	layout.setWhere(PageUtils.getStringValue(pData, "where"));
                    }
                    if (pData.containsKey("sort")) {
                    	String str = PageUtils.getStringValue(pData, "sort");
                    	
                    	// The sort string first has its placeholders resolved against the page
                    	// data; if it is still dynamic, TemplateResolver resolves it too,
                    	// otherwise it is used as is.
                    	if(PageUtils.containsPlaceholder(str)){
                    		str= PageUtils.resolveExpression(layout.getPageData(),str,null);
                    	}
                   	if (!TemplateResolver.isDynamic(str))
            		{
                		layout.setOrder(str);
            		} else {
            		layout.setOrder(TemplateResolver.resolve(str, layout.getPageData()));
            		}
                   }
                 	
            	}
            }

			// The cast needs RecordCellDef to be an NSDictionary and rowarray to be an NSArray.
			if(pData.containsKey("RecordCellDef")){
				this.records.add((NSDictionary)pData.objectForKey("RecordCellDef"));
			}
			if(pData.containsKey("rowarray")){
				this.rowArrays.add((NSArray)pData.objectForKey("rowarray"));
			}
		}
		// Example: singleSelect true and multiSelect false gives 0; both false gives 2; both true
		// matches no branch.
		if(singleSelection && !multipleSelection){
			selectMode = 0;
		}
		if(!singleSelection && multipleSelection){
			selectMode = 1;
		}
		if(!singleSelection && !multipleSelection){
			selectMode = 2;
		}
		return layout;
	}

	/**
	 * Fills sectionTitles, sectionFooters and rowsBySection, either from the group definitions or
	 * from the given multimap.
	 */
	private void prepareData(Multimap<String, Object> data) {

		sectionTitles = new ArrayList<String>();
		sectionFooters = new ArrayList<String>();
		rowsBySection = new HashMap<String, List<Object>>();
		// without data the sections are built from the group definitions
		try{
			// With data, the key set is added to the titles and the rows are taken from the map as
			// they are.
			NSDictionary pData=null;
			// The loop runs once per group. With data, the key set is added to sectionTitles on
			// the first pass only, and rows are taken as-is from the map.
			for(NSObject d : this.groups){
				pData = (NSDictionary)d;
				// Without data, only groups that have "Title" produce a section; each must have a
				// rowarray whose rows all carry "name".
				if(pData.containsKey("Title") && data ==null){
					title = PageUtils.getStringValue(pData, "Title");
					footer = PageUtils.getStringValue(pData, "Footer");			
					NSArray rArray = (NSArray)pData.objectForKey("rowarray");

					// An empty title is not added to sectionTitles, but its rows are still stored
					// under that title, so the two collections can differ in size.
					if(title!=null && title.length() > 0){
						sectionTitles.add(title);
					}

					if(footer !=null && footer.length() > 0){
						sectionFooters.add(footer);
					}

					List<Object> rowsList = new ArrayList<Object>();
					NSObject[] rows = rArray.getArray();

					for(int x=0; x < rArray.count();x++){
						NSDictionary map = (NSDictionary)rows[x];
						String name = map.objectForKey("name").toString();
						rowsList.add(name);

					}
					// Groups with equal titles share one key, so a later group's rows replace an
					// earlier one's.
					rowsBySection.put(title, rowsList);
				}else if(data !=null){
					Set<String> set = data.keySet();
					sectionTitles.addAll(set);
					for(String s : set){
						rowsBySection.put(s, (List<Object>) data.get(s));
					}
					break;
				}
			}
		}catch(Exception ex){
			// Any exception, such as a null groups array or a missing rowarray, is logged, and the
			// sections built so far remain.
			Logger.error( "Accordian View prepare Data ",ex.getMessage());
		}
	}	

	/**
	 * Can be called repeatedly as it attaches all views again to the hierarchy
	 * @param context
	 * @param compProperties
	 * @param layout
	 * @param objectData
	 */
	@SuppressLint("NewApi")
	public void showAccordian(Context context,NSDictionary compProperties,DataPageLayout layout,Multimap<String, Object> objectData,int viewHeight) {

		// Rebuilt on every call, so repeated calls replace the previous accordion.
		LinearLayout accordianLayout = new LinearLayout(context);
		accordianLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		accordianLayout.setOrientation(LinearLayout.VERTICAL);
		// A zero argument falls back to layout.backgroundColor, and the result then colors
		// accordianLayout.
		viewHeight =viewHeight==0?layout.backgroundColor:viewHeight;
		accordianLayout.setBackgroundColor(viewHeight);
		//pick the property of the accordian

		if(compProperties.containsKey("Group")){
			// groups keeps its previous value when compProperties has no "Group".
			this.groups = findGroupArray(compProperties, "Group");
		}

		new ArrayList<HashMap>();

		prepareData(objectData);
		// Counts rows over every section before the height formula below.
		int totalHeight = 0;
		for (Map.Entry<String, List<Object>> entry : rowsBySection.entrySet())
		{
			List<Object> rows = entry.getValue();
			totalHeight += rows.size();
		}
		// Example with 2 sections, 5 rows and all heights at 30: 30*2*2 + 30*5 + 30*2*2 + 20 =
		// 410, before scaling to the frame. Footers are counted per rowsBySection entry.
		totalHeight = sectionHeaderHeight*2 *sectionTitles.size() + rowHeight*totalHeight + sectionFooterHeight*2 *rowsBySection.size() + 20;
		// now scaling this to the screen for this device
		totalHeight = ScreenMetrics.getInstance().scaleHeightWithFrameBars(totalHeight, layout.getFrame());
		// Its height is the scaled total, so the accordion shows every row at full height inside
		// the ScrollView.
		expandableListView = new ExpandableListView(context);
		expandableListView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,totalHeight));
		// Read before getListLayoutParam runs below, so a TableStyle given here already affects
		// the container's layout params.
		if(compProperties.containsKey("TableStyle"))
		{
			if(PageUtils.getStringValue(compProperties, "TableStyle").equalsIgnoreCase("plain"))
				tableStyle=0;
			else if(PageUtils.getStringValue(compProperties, "TableStyle").equalsIgnoreCase("grouped"))
				tableStyle=1;
			else
				tableStyle=-1;
		}
		// The container's old children are then removed, and accordianLayout becomes its only
		// child.
		accordianLayout.addView(expandableListView);
		//the listContainer has to get deleted
		//then we have to re-add this layout
		getListView().removeAllViewsInLayout();
		//allow us to add any number of linear layouts to the table view's list container in the vertical position
		getListView().addView(accordianLayout, getListLayoutParam());

		// The adapter shares the lists prepareData just built; the last argument is passed as
		// null.
		adapter = new ExpandableRowAdapter(context, sectionTitles, sectionFooters, rowsBySection,layout,compProperties,null);
		expandableListView.setAdapter(adapter);
		expandableListView.setGroupIndicator(null);
		// Expands every group, indexes 0 through count-1, so all sections start open.
		int count = sectionTitles.size();
		for(int x =1; x<=count;x++){
			expandableListView.expandGroup(x-1);
		}
		// Returning false leaves the tap to ExpandableListView, so groups still expand and
		// collapse.
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
				return false;
			}
		});

		expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
			}
		});

		expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
			}
		});

		// Returning false leaves child taps unconsumed; no row action is sent from here.
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View clickedView,
					int groupPosition, int childPosition, long id) {
				return false;
			}
		});

		// Attached only when it has no parent, which happens in accordion mode, where the
		// constructor skipped it.
		if(listContainer.getParent() == null)
			addView(listContainer);
	}

	/**
	 * Public form of the row-select path: sets the page data without copying it into the database
	 * data, then sends alternateAction or selectAction.
	 */
	public void onRowAction(int index, Object viewTag,boolean isSubtitle) {
		RouteInfo tag = (RouteInfo) viewTag;
		//re-evalute these feild to set it correctly
		this.selectedGroup = MobListUtils.getGroupIndex(index,getListView());
		this.selectedRow = MobListUtils.getRowIndex(tag.rowIndex,this.selectedGroup, getListView());
		if(tag.pageData != null){
			currentPage = tag.pageData;
			String[] keys = currentPage.allKeys();
			// Same first-key rule as the private handlers.
			if(currentPage.objectForKey(keys[0]).getClass().equals(NSDictionary.class)){
				NSDictionary pData1 = (NSDictionary)currentPage.objectForKey(keys[0]);
				PageUtils.getCurrentPage().setPageData(pData1);
			}else{
				PageUtils.getCurrentPage().setPageData(currentPage);
			}

		}
		// Example: with isSubtitle false, selectAction is sent when it is non-empty, whatever
		// alternateAction holds.
		if (isSubtitle && tag.alternateAction != null && tag.alternateAction.count()>0) {
			ActionMgr.getInstance().sendActionMessage(tag.alternateAction,2);
		} else if (tag.selectAction!=null && tag.selectAction.count()>0) {
			ActionMgr.getInstance().sendActionMessage(tag.selectAction,2);
		}
	}
	/**
	 * @return the contents of the currently selected row or null
	 */
	public RelativeLayout getCurrentSelectedRow(){
		// Looks for the view with id 160 inside the container; null comes back when it is absent
		// or no tagged child has rowIndex equal to selectedRow.
		LinearLayout l = (LinearLayout) this.listContainer.findViewById(160);
		if(l!=null){
			for(int k=0; k < l.getChildCount();k++){
				if(l.getChildAt(k).getTag()!=null && ((RouteInfo)l.getChildAt(k).getTag()).rowIndex == this.selectedRow){
					RelativeLayout r = (RelativeLayout)l.getChildAt(k);
					// Returns the R.id.rowContents part of the matching row, not the row itself.
					return (RelativeLayout) r.findViewById(R.id.rowContents);
				}
			}
		}

		return null;
	}

	/**
	 * Plain style fills the parent's height; every other style, grouped and unknown included,
	 * wraps its content.
	 */
	protected LinearLayout.LayoutParams getListLayoutParam() {
		if(tableStyle==0)
			return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		else
			return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	protected LinearLayout getListView()
	{
		return listContainer;
	}

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	/**
	 * Type 0 takes the header height and any other type the footer height.
	 */
	protected LinearLayout.LayoutParams createRowLayoutParams(int type,boolean check) {
		int rowHeight = ((type==0) ? sectionHeaderHeight : sectionFooterHeight);
		if(tableStyle==1)//if group table width is 80% of screen width else full width
		{
			// Example on a 1080-pixel-wide screen: width 864, margin (1080*0.2)/2 = 108, applied
			// as leftMargin only when check is true.
			float width=AppMgr.getInstance().getContext().getResources().getDisplayMetrics().widthPixels*0.8f;
			float margin=(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().widthPixels*0.2f)/2;
			LinearLayout.LayoutParams layoutPar=new LinearLayout.LayoutParams((int)width, rowHeight);
			if(check)
				layoutPar.leftMargin=(int)margin;
			return layoutPar;
		}
		else
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
	}

	/**
	 * putting the set check mark layout into this func as its on a lot of views already
	 *
	 * @param rowLayoutR
	 * @param cellSubLaunchedAction
	 * @return the accessory type of the row
	 */
	protected int configureAccessoryButton(View rowLayoutR,NSArray cellSubLaunchedAction,int rowIndex,int cellStyle, int viewWidth,String cellAccType)
	{
		// The row layout must contain R.id.rowAccIcon.
		ImageButton rowAccBtn = (ImageButton) rowLayoutR.findViewById(R.id.rowAccIcon);

		ViewGroup.MarginLayoutParams params = null;
		// 15 percent of the view width, forced down to 20 when below 40. Example: viewWidth 200
		// gives 30, so 20; viewWidth 400 gives 60.
		int btnWidth = (int) (viewWidth * 0.15);
		if(btnWidth <40)
			btnWidth = 20;
		// The right-aligned layout holds the button in a LinearLayout and gets new params; other
		// layouts change the button's existing params, which must be RelativeLayout params.
		if (cellStyle==R.layout.rowrightaligned) {
			params = new LinearLayout.LayoutParams(btnWidth, btnWidth);
			((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER_VERTICAL;
		}

		else {
			RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) rowAccBtn.getLayoutParams();
			relParams.width=btnWidth;
			relParams.height=btnWidth;
			relParams.addRule(RelativeLayout.CENTER_VERTICAL);
			params = relParams;
		}
		rowAccBtn.setLayoutParams(params);

		RouteInfo rowInfo = new RouteInfo();
		// associate the cell's index, row array and launched controller to the button for later use
		rowInfo.rowIndex = rowIndex;

		if(cellSubLaunchedAction !=null){
			rowInfo.launchedAction = cellSubLaunchedAction;
		}

		// "Indicator" maps to 0, "button" to 1 and "checkmark" to 2 (starting unchecked); anything
		// else, null included, maps to -1 and hides the button.
		if(cellAccType !=null && cellAccType.equalsIgnoreCase("Indicator")){
			rowAccBtn.setBackgroundResource(R.drawable.disclosure00);
			rowAccBtn.setVisibility(View.VISIBLE);
			rowInfo.accessoryType = 0;
		}else 	if(cellAccType !=null && cellAccType.equalsIgnoreCase("button")){
			rowAccBtn.setBackgroundResource(R.drawable.detail_disclosure00);
			rowAccBtn.setVisibility(View.VISIBLE);
			rowInfo.accessoryType = 1;
		}else{
			if(cellAccType !=null && cellAccType.equalsIgnoreCase("checkmark")){
				rowAccBtn.setBackgroundResource(R.drawable.checkbox_off);
				rowAccBtn.setVisibility(View.VISIBLE);
				rowInfo.accessoryType = 2;
				rowInfo.checked = false;
			}else{
				rowInfo.accessoryType = -1;
				rowAccBtn.setVisibility(View.GONE);
			}	
		}

		// The click handler below and clearOtherChecks both read this tag.
		rowAccBtn.setTag(rowInfo);

		// picked by button
		rowAccBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RouteInfo info = (RouteInfo) v.getTag();
				// Drops one earlier selection so the clicked row replaces it.
				if (selectedData.count() > 0 ) {
					String[] label11 = selectedData.allKeys();
					selectedData.remove(label11[0]);
				}
				selectedData.put(Integer.toString(info.rowIndex), (NSDictionary) rowDataMap.objectForKey(Integer.toString(info.rowIndex)));
				// Types 2 and 4 keep the clicked row's data; types 3 and 5 store row "0"'s data
				// under the clicked index; other types keep the put just above.
				switch (pageType) {
				case 2:
				case 4:
					selectedData.put(Integer.toString(info.rowIndex), (NSDictionary) rowDataMap.objectForKey(Integer.toString(info.rowIndex)));
					break;

				case 3:
				case 5:
					selectedData.put(Integer.toString(info.rowIndex), (NSDictionary) rowDataMap.objectForKey(Integer.toString(0)));
					break;
				}
				// The tag refers to the shared selectedData map, not to a copy.
				info.pageData = selectedData;
				// Checkmark buttons flip between checkbox_on and checkbox_off on each tap.
				if (info.accessoryType == 2) {//if checkbox type cell style
					if (info.checked) {
						v.setBackgroundResource(R.drawable.checkbox_off);
						info.checked = false;
					} else {
						v.setBackgroundResource(R.drawable.checkbox_on);
						info.checked = true;
					}
					// With single selection, every other row's checkmark is cleared.
					if (selectMode == 0) { // Single Selection
						clearOtherChecks(info, cellStyle); // uncheck any other
						// items in the
						// table

					}
				}
				v.setTag(info);
				// Goes through the listener to onRowClicked with position 0, which sets the page
				// data and may send launchedAction.
				rowListener.onRowClick(0, info);
			}
		});
		return rowInfo.accessoryType;
	}

	/**
	 * Reads row-level properties: actions, alternating styles, cell layout, colour, text
	 * templates, row height and main image.
	 */
	protected void applyProperties(NSDictionary properties,DataPageLayout layout) {

		a_2 dict = new a_2(properties);
		NSDictionary actions = new NSDictionary();
		if(dict.containsKey("actions")){
			actions = (NSDictionary)dict.objectForKey("actions");
			String[] keys = actions.allKeys();

			// Keys are matched exactly, case included; any other key is ignored.
			for(String key : keys){
				if(key.contentEquals("accessoryButtonTappedForRowWithIndexPath"))
					accessoryTappedAction = (NSArray)actions.objectForKey("accessoryButtonTappedForRowWithIndexPath");
				else
				if(key.contentEquals("didSelectRowAtIndexPath"))
					didSelectAction = (NSArray)actions.objectForKey("didSelectRowAtIndexPath");
				else
				if(key.contentEquals("flickLR"))
					flickLRAction = (NSArray)actions.objectForKey("flickLR");
				else
				if(key.contentEquals("flickRL"))
					flickRLAction = (NSArray)actions.objectForKey("flickRL");


			}
		}

		editingAccessoryType = dict.r("editingAccessoryType");

		// These flags must be NSNumber values, or the casts throw.
		if(dict.containsKey("alternatingRowStyle"))
			alternateRows = ((NSNumber)dict.objectForKey("alternatingRowStyle")).boolValue();

		if(dict.containsKey("rowBGImageRepeat"))
			tileBackground = ((NSNumber)dict.objectForKey("rowBGImageRepeat")).boolValue();



		if(alternateRows)
		{
			evenRowFallback = dict.q("alternatingRowColors1");
			oddRowFallback = dict.q("alternatingRowColors2");

			evenRowProps = dict.q("alternatingRowImages1");
			oddRowProps = dict.q("alternatingRowImages2");
		}



		// Example: "subtitle" selects rowsubtitle, "custom" selects blanklist, "Subtitle" resets
		// to rowdefault, since the comparison is case-sensitive.
		String cellCheckStyle = dict.r("CellStyle");
		if(cellCheckStyle!=null){
			if(cellCheckStyle.contentEquals("default")){
				rowLayoutId = R.layout.rowdefault;
			}else{
				if(cellCheckStyle.contentEquals("subtitle")){
					rowLayoutId = R.layout.rowsubtitle;
				}else{
					if(cellCheckStyle.contentEquals("right-aligned")){
						rowLayoutId =R.layout.rowrightaligned;
					}else{
						if(cellCheckStyle.contentEquals("contact-form")){
							rowLayoutId = R.layout.rowcontactform;
						}else{
							if(cellCheckStyle.contentEquals("custom")){
								rowLayoutId = R.layout.blanklist;
							}else{
								rowLayoutId = R.layout.rowdefault;
							}
						}
					}
				}
			}
		}

		int typeId = ViewAttributes.getBackgroundColor(dict,-1) ;
		defaultRowColor = typeId;

		valueTemplate = dict.r("detailText");
		labelTemplate = dict.r("mainText");
		
		// Scaled to the layout frame; the table-level rowHeight read in applyTableProperties is
		// stored unscaled.
		if(dict.containsKey("height"))
		{
			rowHeight = ((NSNumber)dict.objectForKey("height")).intValue();
			rowHeight = ScreenMetrics.getInstance().scaleHeightWithFrameBars(rowHeight, layout.getFrame());			
		}
		
		// mainImage must be an NSDictionary; its "filename" becomes detailTemplate.
		if(dict.containsKey("mainImage")){
			currentField = (NSDictionary)dict.objectForKey("mainImage");
			detailTemplate=PageUtils.getStringValue(currentField, "filename");
		}
	}

	/**
	 * Reads the table level properties and then the group properties
	 * @param properties
	 * @param layout
	 */
	protected DataPageLayout applyTableProperties(NSDictionary properties,DataPageLayout layout) {

		/* Group section */
		if(properties.containsKey("Group")){
			// groups keeps its previous value when "Group" is absent.
			this.groups = findGroupArray(properties, "Group");
		}
		 // Needs groups to be non-null with an NSDictionary first element; fullWidth keeps its
		 // previous value when the key is missing.
		 if( ((NSDictionary)groups[0]).containsKey("flexibleHeight"))
		 {
			 fullWidth = PageUtils.getStringValue((NSDictionary)groups[0], "flexibleHeight");
		 }
		// Stored without scaling, unlike the "height" value read by applyProperties.
		if(properties.containsKey("rowHeight"))
			rowHeight = ((NSNumber)properties.objectForKey("rowHeight")).intValue();


		//since we are going to be reusing all the calcuation we are going to make this part of the table and use these values
		if(properties.containsKey("sectionFooterHeight"))
			sectionFooterHeight = ((NSNumber)properties.objectForKey("sectionFooterHeight")).intValue();

		// These three layout values drive the scaling of both section heights below.
		String layoutOrientation = layout.getPageOrientation();
		boolean navVisibility = layout.navBarVisibility;
		boolean tabBarVisibility =layout.tabBarVisibility;
		sectionFooterHeight =  ScreenMetrics.getInstance().scaleHeightWithBars(sectionFooterHeight, layoutOrientation, navVisibility, tabBarVisibility);

		if(properties.containsKey("sectionHeaderHeight"))
			sectionHeaderHeight = ((NSNumber)properties.objectForKey("sectionHeaderHeight")).intValue();
		sectionHeaderHeight =  ScreenMetrics.getInstance().scaleHeightWithBars(sectionHeaderHeight, layoutOrientation, navVisibility, tabBarVisibility);

		// Same mapping as in showAccordian: plain 0, grouped 1, any other name -1.
		if(properties.containsKey("TableStyle")) {
			if(PageUtils.getStringValue(properties, "TableStyle").equalsIgnoreCase("plain"))
				tableStyle = 0;
			else
				if(PageUtils.getStringValue(properties, "TableStyle").equalsIgnoreCase("grouped"))
					tableStyle = 1;
				else
					tableStyle = -1;
		}
//		For Databasebind view
		 if(layout != null && layout.getDatabaseProperty() != null && (this.pageType == 3 || this.pageType == 5)){
					// Page types 3 and 5 take database settings from the table properties; types 2
					// and 4 take them per group in applyGroupProperties.
					if (layout != null && layout.getDatabaseProperty() != null) {
						if (properties.containsKey("tablename")) {
							layout.setTablename(PageUtils.getStringValue(properties, "tablename"));
			        	}
			        	if (properties.containsKey("ServiceName")) {
			        		layout.setServiceName(PageUtils.getStringValue(properties, "ServiceName"));
			        	}
			            if (properties.containsKey("where")) {
	                        layout.setWhere(PageUtils.getStringValue(properties, "where"));
	                    }
						// Same two-step sort resolution as in applyGroupProperties.
						if (properties.containsKey("sort")) {
							
							String str = PageUtils.getStringValue(properties, "sort");
							//return string can template value
							if(PageUtils.containsPlaceholder(str)){
								str= PageUtils.resolveExpression(layout.getPageData(),str,null);
							}
							if (!TemplateResolver.isDynamic(str))
			        		{
			        			layout.setOrder(str);
			        		} else {
			        			layout.setOrder(TemplateResolver.resolve(str, layout.getPageData()));
			        		}
						}
					  
					}
		 } 
		 
		 // Runs last, so group titles, selection mode, records and row arrays are set after the
		 // table-level values.
		 applyGroupProperties(layout);
		return layout;
	}
}
