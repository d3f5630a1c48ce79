/*
 * Builds a page's list of database records as nested Android views. The constructor applies the
 * page's properties, registers an empty dictionary as the page data and resolves the page's where
 * clause. renderList then walks the records: page types 2 and 4 go through buildAllRows, and types
 * 3 and 5 go through createRowLayout. Each row is inflated from rowLayoutId, given a background, a
 * height and touch handling, and filled by one of the bind methods or by fillBlankList. The field
 * rowIndex is a cursor shared by buildAllRows and appendRows, and refresh resets it. The progress
 * dialog, the "Show more" button and pageDataCache are static, so every instance shares them.
 */
package com.beldevio.android.appexe.UIParts.ListFactory;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import c.d.a.a_2;

import com.beldevio.android.appexe.Actions.ActionRunner;
import com.beldevio.android.appexe.UIParts.BaseProperties;
import com.beldevio.android.appexe.UIParts.MobUIProperty;
import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.listandtableview.RecordHolder;
import com.beldevio.android.appexe.UIParts.listandtableview.RouteInfo;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.TableDefCache;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class DBListView extends ListBaseView {

	/**
	 * RouteInfo of the row touched most recently. The row's touch listener sets it before handing
	 * the event to the gesture detector, and SwipeGestureListener reads it to decide which record
	 * is selected.
	 */
	private RouteInfo selectedRow;

	protected ArrayList<String> columnNames = new ArrayList<String>();
	protected ArrayList<String> columnTitles = new ArrayList<String>();
	/**
	 * Field definitions for the blanklist layout. They are refilled from a record's or group's
	 * "Fields" array before a blank-list row is built, and buildRecordList turns each one into a
	 * view.
	 */
	protected ArrayList<NSDictionary> fieldList = new ArrayList<NSDictionary>();
	
	/**
	 * Passed to MobListUtils.resolveBoundValue and createFieldView whenever placeholders are
	 * resolved or field views are built.
	 */
	protected a_2 variables = new a_2();
	/**
	 * Holds the last fallback color parsed for an alternating row. It is overwritten for each row
	 * that has no image background.
	 */
	private int rowColor;
	
	/**
	 * Reset to 0 by refresh along with rowIndex.
	 */
	protected int pageOffset = 0;
	protected int pageSize = 0;	// page size
	/**
	 * Also serves as the string key into rowDataMap, so row n reads the record stored under "n".
	 */
	protected int rowIndex = 0;	// total rows generated in list
	protected String filterText = "";
	
	protected DataPageLayout pageInfo;
	
	/**
	 * The static dialog, animation, button and cache are shared by all list instances, so only one
	 * of each is current at a time.
	 */
	public static ProgressDialog waitDialog = null;
	public static AnimationDrawable 	  waitAnimation = null;
	public static boolean 			   busy = false;
	LinearLayout footerLayout;
	/**
	 * Holds the most recently created "Show more" button. appendRows hides it before it appends
	 * new rows.
	 */
	public static MobButton showMoreButton = null;
	/**
	 * Keyed by page ID. fillBlankList stores the whole rowDataMap here each time it builds a
	 * blank-list row.
	 */
	public static HashMap<String,NSDictionary> pageDataCache = new HashMap<String, NSDictionary>();
	/** Data the page binds against; it is registered as the page's data when the list is built. */
	protected NSDictionary currentData;
	/** Width of a row view. */
	protected int rowWidth;
	/** Name of the table's primary key field. */
	protected String primaryKey;
	/** Whether the table holds more records than the rows loaded so far. */
	protected boolean hasMore;
	

	/**
	 * Order matters here. baseProperties must exist before applyBaseProperties fills it, and
	 * currentData is registered as the page data before buildQuery runs, so the fallback lookup in
	 * buildQuery finds a non-null dictionary. Row height starts at 30, and applyTableProperties is
	 * called only after these defaults are set.
	 */
	public DBListView(Context context, NSDictionary trigger,
			DataPageLayout pageInfo, int defaultRowCount) {
		super(context, trigger, defaultRowCount);
		baseProperties = new BaseProperties(pageInfo);
		this.pageInfo = pageInfo;
		MobUIProperty.applyBaseProperties(baseProperties, trigger, 0);
		currentData = new NSDictionary();
		this.pageInfo.setPageData(currentData);
		this.pageInfo.setDataBasePage(true);
		this.setId(255);
		this.setBackgroundColor(Color.WHITE);
		this.rowWidth = ViewGroup.LayoutParams.MATCH_PARENT;
		this.rowHeight = 30;
		applyTableProperties(trigger, pageInfo);
		this.pageInfo = pageInfo;

		this.buildQuery();
	}
	
	
	
	
	/**
	 * Builds one row view for each field group of the record at the given index.
	 */
	private LinearLayout createRowLayout(int i) {
		LinearLayout parent = new LinearLayout(this.getContext());
		
		parent.setOrientation(LinearLayout.VERTICAL);
		
		LayoutInflater mInflater = (LayoutInflater) this.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);

		// Resets the height to 40 for each record. applyProperties may then change it for each
		// field group.
		rowHeight = 40;
		// Each element of this record's array is the definition dictionary for one group, and each
		// group produces one inflated row view.
		NSObject[] fieldDefs = this.rowArrays.get(i).getArray();
		for (int k=0; k< fieldDefs.length; k++) {
			// Clears the templates so that a group without its own label, detail or value does not
			// inherit the previous group's text.
			labelTemplate = "";
			detailTemplate = "";
			valueTemplate = "";
			applyProperties((NSDictionary) fieldDefs[k], pageInfo);
			View   v = mInflater.inflate(rowLayoutId, null);
		    RelativeLayout row = (RelativeLayout) v.findViewById(R.id.row_id);
			RelativeLayout contents = (RelativeLayout) row.findViewById(R.id.rowContents);

		    v.setBackgroundResource(R.drawable.listbgcolor_transblue);
		    // Blank-list rows use the raw rowHeight. Other layouts are held to at least 40, so a
		    // height of 25 becomes floatToInt(40) and a height of 60 becomes floatToInt(60).
		    if (rowLayoutId==R.layout.blanklist) {
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
				v.setLayoutParams(lp);
			} else if (rowHeight < 40) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, PageUtils.floatToInt(40));
				v.setLayoutParams(lp);				
			} else {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, PageUtils.floatToInt(rowHeight));
				v.setLayoutParams(lp);
			}
		 
			ImageButton editBtn = (ImageButton) v.findViewById(R.id.rowEditIcon);
			editBtn.setVisibility(View.GONE);
			
		    // Passes the group index k, not rowIndex, as the route index. A tap on the third group
		    // therefore selects the rowDataMap entry "2". The value returned by
		    // configureAccessoryButton becomes the RouteInfo lineWidth.
		    this.setupRowTouch(v, k, -1, configureAccessoryButton(row, accessoryTappedAction, rowIndex, rowLayoutId, rowHeight, editingAccessoryType));
			// Gives the contents view the same RouteInfo tag as the row, so code reading either
			// view finds the same route.
			contents.setTag(v.getTag());

			if (rowLayoutId == R.layout.rowdefault) {
			    // Every group is bound with index 0, so all groups of this record read the
			    // rowDataMap entry "0".
			    bindDefaultRow(contents, 0);
			
			} else if (rowLayoutId == R.layout.rowrightaligned) {
				bindRightAlignedRow(row, 0);
			
			} else if (rowLayoutId == R.layout.rowsubtitle) {
				bindSubtitleRow(contents, 0);

			} else if (rowLayoutId == R.layout.rowcontactform) {
				bindContactFormRow(contents, 0);

			} else if (rowLayoutId == R.layout.blanklist) {
				// For blank lists, each group carries its own "Fields" array, which replaces
				// fieldList before fillBlankList builds the views.
				NSObject[] fields = ((NSArray) ((NSDictionary) fieldDefs[k]).objectForKey("Fields")).getArray();
				fieldList.clear();
				for (NSObject f: fields) {
					fieldList.add((NSDictionary) f);
				}
				this.fillBlankList(contents, getContext());
			}

			parent.addView(v);
		}
		return parent;
	}
	
	
	/**
	 * Fills the label and value of a contact-form row. When rowDataMap has no entry for rowIndex,
	 * rowMap stays null and resolveBoundValue receives null. A null template leaves its text null.
	 */
	private void bindContactFormRow(RelativeLayout contents, int rowIndex) {
		NSDictionary rowMap = null;
		boolean exist = rowDataMap.containsKey(Integer.toString(rowIndex));
		if (exist){
			rowMap = (NSDictionary) rowDataMap.objectForKey(Integer.toString(rowIndex));
		}
		
		String labelVal  = null;
		String valueVal = null;

		if(labelTemplate != null){
			if(PageUtils.containsPlaceholder(labelTemplate)){
				// All brackets are removed, not just the outer pair. "[Name]" becomes the key
				// "Name", and "[First] [Last]" becomes the single key "First Last".
				String simple = labelTemplate.replace("[", "");
			  	simple = simple.replace("]", "");
				String value = MobListUtils.resolveBoundValue(rowMap, variables, simple);  
				labelVal = value;			  	
			}else{
				labelVal = labelTemplate;
			}
		}
		

		if(valueTemplate != null){
			if(PageUtils.containsPlaceholder(valueTemplate)){
				String simple = valueTemplate.replace("[", "");
			  	simple = simple.replace("]", "");
				String value = MobListUtils.resolveBoundValue(rowMap, variables, simple);  
				valueVal = value;			  	
			}else{
				valueVal = valueTemplate;
			}
		}

		MobListUtils.setContactFormLabels(contents, labelVal, valueVal, rowHeight);
	}
	
	/**
	 * Posts the work to the UI thread, so it can be called from a background loader. It hides the
	 * current "Show more" button and schedules the dialog to close.
	 */
	public static void hideProgressOnUiThread() {
	    AppExeMain.getInstance().runOnUiThread(new Runnable() {
	           public void run() {
	        	   dismissProgressDialog();
	        	   if(showMoreButton != null){
	        		   showMoreButton.setVisibility(View.GONE);
	        	   }
	        	   
	           }
	       });
	}	
	/**
	 * Creates a new dialog on every call and replaces the static reference. Any exception is
	 * swallowed, so a failure here shows no dialog and raises no error.
	 */
	public static void showProgressDialog() {
		 try {
			    waitDialog = new ProgressDialog(AppExeMain.getInstance());
				waitDialog.setTitle("wait..");
				waitDialog.setCancelable(false);
				waitDialog.show();
				// Called after show() because ProgressDialog sets up its own content on first
				// show; setting the custom layout afterwards replaces that content.
				waitDialog.setContentView(R.layout.customizeprogressdialog);
				ImageView spinner=(ImageView)waitDialog.findViewById(R.id.main_progress);
				spinner.setBackgroundResource(R.drawable.indicator_gray);
				TextView textView = (TextView)waitDialog.findViewById(R.id.textView111);
				textView.setText("Please wait...");
		         // The cast works only if indicator_gray is an animation drawable. A
		         // ClassCastException is absorbed by the catch below.
		         waitAnimation=(AnimationDrawable) spinner.getBackground();
			     waitAnimation.start();
		    } catch (Exception e) {
		    }
	}
	
	/**
	 * Reads the field rowIndex, not a parameter, so the record bound is whichever one the build
	 * loop is currently on. If there is no entry for it, an empty dictionary is used.
	 */
	private void fillBlankList(RelativeLayout contents, Context context){
		ArrayList<Object> record1 = buildRecordList(context);
		NSDictionary rowMap = new NSDictionary();
		if(rowDataMap.containsKey(Integer.toString(rowIndex))){
			rowMap = (NSDictionary) rowDataMap.objectForKey(Integer.toString(rowIndex));
		}
		pageDataCache.put(pageInfo.getPageID(), rowDataMap);
		
		// buildRecordList never returns null, so an empty fieldList just adds no views.
		if(record1 != null)
			MobListUtils.addRowViews(contents, record1, rowMap, pageInfo.getPageData(), pageInfo, false);
	}
	
	/**
	 * Binds a default row. The detail template is used as a literal key, without stripping
	 * brackets as bindSubtitleRow does, so if the key is missing the detail stays null. The label
	 * goes through resolveExpression on the whole template, so literal text mixed with
	 * placeholders is kept.
	 */
	private void bindDefaultRow(RelativeLayout contents, int rowIndex) {
		
		NSDictionary rowMap = null;
		boolean exist = rowDataMap.containsKey(Integer.toString(rowIndex));
		if (exist){
			rowMap = (NSDictionary) rowDataMap.objectForKey(Integer.toString(rowIndex));
		}
		
		String labelValue = null;
		String detailValue = null;
		
		// lookup detailval from where var for row
		if (detailTemplate != null && detailTemplate.length() > 0) {
			if (rowMap != null && rowMap.containsKey(detailTemplate)){//is it present in rec
			 detailValue = PageUtils.getStringValue(rowMap, detailTemplate);
			}		
		}

		// lookup labelval from where var for row		
		if (labelTemplate != null) {
			if (PageUtils.containsPlaceholder(labelTemplate)){
			    labelValue = PageUtils.resolveExpression(rowMap, labelTemplate, null);				
      	     }else{
      	    	labelValue = labelTemplate;
             }
		}
		
		MobListUtils.setDefaultRowLabel(contents, labelValue, detailValue, rowHeight);
		
	}
	
	/**
	 * Works the same way as bindContactFormRow, except that it writes to the outer row view rather
	 * than its contents, because the right-aligned setter needs the outer row.
	 */
	private void bindRightAlignedRow(RelativeLayout row, int rowIndex) {
		NSDictionary rowMap = null;
		boolean exist = rowDataMap.containsKey(Integer.toString(rowIndex));
		if (exist){
			rowMap = (NSDictionary) rowDataMap.objectForKey(Integer.toString(rowIndex));
		}
		
		String labelVal    = null;
		String valueVal    = null;
		
		// evaluate expressions or text for label, value
		if(labelTemplate != null){
			if(PageUtils.containsPlaceholder(labelTemplate)){
				String simple = labelTemplate.replace("[", "");
			  	simple = simple.replace("]", "");
				String value = MobListUtils.resolveBoundValue(rowMap, variables, simple);  
				labelVal = value;			  	
			}else{
				labelVal = labelTemplate;
			}
		}
		
		if(valueTemplate != null){
			if(PageUtils.containsPlaceholder(valueTemplate)){
				String simple = valueTemplate.replace("[", "");
			  	simple = simple.replace("]", "");
			  	
				String value = MobListUtils.resolveBoundValue(rowMap, variables, simple);  
				valueVal = value;			  	
			}else{
				valueVal = valueTemplate;
			}
		}
		
		MobListUtils.setRightAlignedLabels(row, labelVal, valueVal, rowHeight);
		
	}
	
	/**
	 * Binds a subtitle row. The detail key has its brackets removed before lookup. If the record
	 * lacks that key, the raw template, brackets included, is shown, so "[Note]" appears as
	 * "[Note]". An empty detail template leaves the detail null.
	 */
	private void bindSubtitleRow(RelativeLayout contents, int rowIndex) {
		
		NSDictionary rowMap = null;
		boolean exist = rowDataMap.containsKey(Integer.toString(rowIndex));
		if (exist){
			rowMap = (NSDictionary) rowDataMap.objectForKey(Integer.toString(rowIndex));
		}
		
		String detailVal =  null;
		String labelVal  = null;
		String valueVal = null;
		
		if (detailTemplate != null) {
			if (detailTemplate.length() > 0){
				String simple = detailTemplate.replace("[", "");
				simple = simple.replace("]", "");
				if (rowMap != null && rowMap.containsKey(simple)){//is it present in rec
				  detailVal = PageUtils.getStringValue(rowMap, simple);
				}else{
					detailVal = detailTemplate;
				}
			}		
		}
		
		if(labelTemplate != null){
			if(PageUtils.containsPlaceholder(labelTemplate)){
				String simple = labelTemplate.replace("[", "");
			  	simple = simple.replace("]", "");
				String value = MobListUtils.resolveBoundValue(rowMap, variables, simple);  
				labelVal = value;			  	
			}else{
				labelVal = labelTemplate;
			}
		}
		

		if(valueTemplate != null){
			if(PageUtils.containsPlaceholder(valueTemplate)){
				String simple = valueTemplate.replace("[", "");
			  	simple = simple.replace("]", "");
				String value = MobListUtils.resolveBoundValue(rowMap, variables, simple);  
				valueVal = value;
			}else{
				valueVal = valueTemplate;
			}
		}
		
		MobListUtils.setSubtitleLabels(contents, labelVal, valueVal, detailVal, rowHeight);
		
	}	
	
	
	/**
	 * Resolves text in two passes: first any bracketed placeholders against source, then
	 * TemplateResolver on the result if it is still dynamic. Text with neither passes through
	 * unchanged.
	 */
	private String resolveText(String exp, NSDictionary source) {
		String result = exp;
		
		if (PageUtils.containsPlaceholder(exp)) {
			result = PageUtils.resolveExpression(source, exp, null);
		} 
		
		if (TemplateResolver.isDynamic(result)) {
			result = TemplateResolver.resolve(result, null);
		}
		return result;
		
	}
	
	/**
	 * Stores the row index in the RouteInfo's zoomLevel and the accessory result in its lineWidth.
	 * Each action is copied only when it is non-null, so otherwise the RouteInfo keeps its own
	 * default.
	 */
	private void setupRowTouch(View row, final int idx, int startStep, int lineWidth) {
		row.setClickable(true);
		row.setFocusable(true);
		
		final RouteInfo ri = new RouteInfo();
		ri.zoomLevel = idx;
		ri.lineWidth = lineWidth;
		
		if(didSelectAction != null) {
			ri.launchedAction = didSelectAction;
		}
		
		if(flickLRAction != null) {
			ri.selectAction = flickLRAction;
		}
		
		if(flickRLAction != null) {
			ri.alternateAction = flickRLAction;
		}
		
		this.pageInfo.getTablename();
		
		row.setTag(ri);

		// Each row gets its own GestureDetector, but all of them feed the same inner listener,
		// which works on the outer selectedRow.
		GestureDetector gd = new GestureDetector(AppExeMain.getInstance(), new SwipeGestureListener());
		row.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent me) {
				// On every touch event, the touched row's RouteInfo becomes selectedRow, so that a
				// fling or tap the detector recognises applies to this row.
				RouteInfo temp = (RouteInfo) v.getTag();
				selectedRow = temp;
				//handle swipe/flick for this row only
				temp.lineColor = temp.zoomLevel;
				v.setTag(temp);
				return gd.onTouchEvent(me);
			}
		});
		
	}
	
	/**
	 * Closes the dialog after a 500 ms delay. The posted task reads the static waitDialog when it
	 * runs, so it closes whichever dialog is current at that moment. The no-argument Handler
	 * constructor throws on a thread without a Looper; in that case the catch closes the dialog at
	 * once.
	 */
	public static void dismissProgressDialog(){		
		try {
			if (waitDialog != null) {
				{
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(waitDialog.isShowing()){
								waitDialog.dismiss();
							}
						}
					},500L);
				}
			}
		} catch (Exception e) {
			if (waitDialog != null){
				waitDialog.dismiss();
			}
		}
	}
	
	
	/**
	 * Runs the actions defined for this page, if there are any.
	 */
	private void runPageActions() {
		NSArray actions = TableDefCache.getInstance().getPageActions(pageInfo.getPageName());
		// Does nothing when the page has no action array or the array is empty.
		if ((actions != null) && (actions.count() > 0)) {
			ActionRunner runner = new ActionRunner(actions);
			runner.runWithoutChecks();
		}
	}

	
	/**
	 * Builds one view per field definition, each with its own RecordHolder. Nulls returned by
	 * createFieldView are dropped, so the list may be shorter than fieldList.
	 */
	private ArrayList<Object> buildRecordList(Context context) {
		ArrayList<Object> result = new ArrayList<Object>();
		for(int i=0; i<fieldList.size(); i++) {
			RecordHolder rh = new RecordHolder();
			Object fld = MobListUtils.createFieldView(fieldList.get(i), rh, variables, rowListener, pageInfo, null, null, -1, 0);
			if (fld != null) {
				result.add(fld);
			}
		}
		return result;
	}	
	
	
	/**
	 * Replaces each bracketed key with its value from source, for example "id=[ID]" with ID 7
	 * becomes "id=7". Each "[" must have a later "]", since the span is taken from the first "["
	 * to the first "]".
	 */
	public static String resolveWhere(String expression, NSDictionary source) {
		
		String originalTemplate = expression;
		StringBuilder strBuilder = new StringBuilder(originalTemplate);

		// Templates currently only support placeholders, not expressions.

		while (originalTemplate.contains("[")) {
			// isolate placeholder expression, including delims
			int begin = originalTemplate.indexOf("[");
			int end = originalTemplate.indexOf("]") + 1;
			char[] dest = new char[end - begin];
			originalTemplate.getChars(begin, end, dest, 0);
			String tempVar = new String(dest);
			
			// remove placeholder from string
			strBuilder.delete(begin, end);
			// add string representation of resolved expression
			
			tempVar = tempVar.replace("[", "");
			tempVar = tempVar.replace("]", "");
			
			String s = PageUtils.getStringValue(source, tempVar);
			
			if (s == null) {
				 s = "test";
			}
			strBuilder.insert(begin, s);

			// loop again until no standard placeholder expressions are present
			originalTemplate = strBuilder.toString();
		}

		return originalTemplate;
		
	}
	
	/**
	 * Applies this record's properties, loads its blank-list fields if needed, and then builds
	 * every row in rowDataMap from the current rowIndex onwards. The container is tagged with the
	 * record index.
	 */
	private LinearLayout createSingleRecordLayout(int i) {
		applyProperties(this.records.get(i), pageInfo);

		if(rowLayoutId == R.layout.blanklist){
			NSObject[] fieldDefs = ((NSArray) records.get(i).objectForKey("Fields")).getArray();
			fieldList.clear();
			for (NSObject f: fieldDefs) {
				fieldList.add((NSDictionary) f);
			}				
		}

		LinearLayout temp = this.buildAllRows();		
		temp.setTag(i);
		return temp;		
	}

	/**
	 * Only the blank-list field load is shared with the single-record path. createRowLayout
	 * reloads fieldList for each group anyway.
	 */
	private LinearLayout createMultiRecordLayout(int i) {

		if(rowLayoutId == R.layout.blanklist){
			NSObject[] fieldDefs = ((NSArray) records.get(i).objectForKey("Fields")).getArray();
			fieldList.clear();
			for (NSObject f: fieldDefs) {
				fieldList.add((NSDictionary) f);
			}				
		}

		LinearLayout temp = this.createRowLayout(i);		
		temp.setTag(i);
		return temp;		
	}	
	
	/**
	 * Implemented by subclasses. showMore checks it before removing the "Show more" button.
	 */
	protected abstract boolean hasMoreRecords();
    
	/**
	 * Implemented by subclasses. refresh calls it after clearing all list state.
	 */
	protected abstract boolean loadMoreRecords();	
	
	/**
	 * Appends views only for rowDataMap entries from rowIndex up to the current count, so rows
	 * built earlier are left alone. It needs footerLayout and showMoreButton set by an earlier
	 * build, because it hides them first. It then puts a fresh button and footer after the new
	 * rows.
	 */
	protected LinearLayout appendRows(LinearLayout result){
		LayoutInflater mInflater = (LayoutInflater) AppMgr.getInstance().getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);		
		footerLayout.setVisibility(View.GONE);
		showMoreButton.setVisibility(View.GONE);
		
		while(rowIndex < rowDataMap.count()){
			
			View   v = mInflater.inflate(rowLayoutId, null);
		    RelativeLayout row = (RelativeLayout) v.findViewById(R.id.row_id);
			RelativeLayout contents = (RelativeLayout) row.findViewById(R.id.rowContents);
			ImageButton editBtn = (ImageButton) v.findViewById(R.id.rowEditIcon);
			editBtn.setVisibility(View.GONE);
			
			

			// Row background color
			if (alternateRows) {
				// The row's parity picks the even or odd style. An image named by "filename" plus
				// "fileext" takes precedence over the fallback color.
				if (rowIndex%2 == 0) { // Show even rows
					 if(evenRowProps.containsKey("filename")){
						 
					     String resourceName = PageUtils.getStringValue(evenRowProps, "filename");
					     String fileExt = PageUtils.getStringValue(evenRowProps, "fileext");

				         AssetManager assMan = AppExeMain.getInstance().getAssets();

				         InputStream ims;
				         BitmapDrawable bd;
						try {
							ims = assMan.open(resourceName + "." +fileExt);
							// The stream is closed once the drawable is decoded. An IOException is
							// logged and leaves the row without a background.
							bd = (BitmapDrawable) Drawable.createFromStream(ims, null);
							ims.close();
					         Bitmap bm = bd.getBitmap();
					         BitmapDrawable myImage = new BitmapDrawable(this.getResources(), bm);
					         if(tileBackground){
					          myImage.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					         }									         
							v.setBackground(myImage);
						} catch (IOException e) {
							Logger.e(e);
						}

					 }
					 else{
						 rowColor = PageUtils.parseColor(evenRowFallback, 1) ;
					     v.setBackgroundColor(rowColor);
					}
				} else { // Show odd rows
					 if(oddRowProps.containsKey("filename")){
						 
						 String resourceName = PageUtils.getStringValue(oddRowProps, "filename");
					     String fileExt = PageUtils.getStringValue(oddRowProps, "fileext");

				         AssetManager assMan = AppExeMain.getInstance().getAssets();

				         InputStream ims;
				         BitmapDrawable bd;
						try {
							ims = assMan.open(resourceName + "." +fileExt);
							bd = (BitmapDrawable) Drawable.createFromStream(ims, null);
							ims.close();
					         Bitmap bm = bd.getBitmap();
					         BitmapDrawable myImage = new BitmapDrawable(this.getResources(), bm);
					         if(tileBackground){
					          myImage.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					         }
							v.setBackground(myImage);
						} catch (IOException e) {
							Logger.e(e);
						}

					 }
					 else{
						 rowColor = PageUtils.parseColor(oddRowFallback, 1) ;
					    v.setBackgroundColor(rowColor);
					}
				}
			} else {
				v.setBackgroundColor(defaultRowColor);
			}
			
			// The shared fullWidth flag makes rows wrap their content. Otherwise blank lists use
			// the raw height and other layouts use at least 40.
			if (fullWidth.equalsIgnoreCase("true")) {
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				v.setLayoutParams(lp);
			} else if(rowLayoutId == R.layout.blanklist){
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);  
				v.setLayoutParams(lp);
			} else if (rowHeight < 40) {
				// Writing 40 back into rowHeight means the bind methods and all later rows also
				// see 40.
				rowHeight = 40;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, PageUtils.floatToInt(40));  
				v.setLayoutParams(lp);								
			} else {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, PageUtils.floatToInt(rowHeight));
				v.setLayoutParams(lp);
			}

			// The accessory configuration's return value travels into the row's RouteInfo as its
			// lineWidth.
			int lineColor = configureAccessoryButton(row, accessoryTappedAction, rowIndex, rowLayoutId, rowHeight, editingAccessoryType);
			this.setupRowTouch(v, rowIndex, -1, lineColor);	
			contents.setTag(v.getTag());
			
			if (rowLayoutId == R.layout.rowdefault) {
			    bindDefaultRow(contents, rowIndex);
			} else if (rowLayoutId == R.layout.rowsubtitle) {
				bindSubtitleRow(contents, rowIndex);
			} else if (rowLayoutId == R.layout.rowrightaligned) {
				bindRightAlignedRow(row, rowIndex);
			} else if (rowLayoutId == R.layout.rowcontactform) {
				bindContactFormRow(contents, rowIndex);
			} else if (rowLayoutId == R.layout.blanklist) {
				fillBlankList(contents, v.getContext());
			}
			
			result.addView(v);

			result.addView(MobListUtils.createSeparatorView());

			rowIndex++;
		}
		
		// The button appears only when paging is on (pageSize is not 0) and hasMore is set. Its
		// fixed id 0xFFFF lets showMore find it again.
		if(pageSize != 0 && hasMore){
			showMoreButton = new MobButton(AppMgr.getInstance().getContext(),true);
			showMoreButton.setText("Show more");
			showMoreButton.setId(0xFFFF); 
			showMoreButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showProgressDialog();
					showMore();					
				}
			});
			showMoreButton.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));		
			result.addView(showMoreButton);
		}
		
		footerLayout  = new LinearLayout(AppMgr.getInstance().getContext());
		footerLayout.setOrientation(LinearLayout.VERTICAL);	

		if (ListBaseView.fullWidth.equalsIgnoreCase("true")) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 0, 0, 100);
			footerLayout.setLayoutParams(lp);
		} else {
			// Footer height depends on screen size, checked in order. For example, 720x1280
			// matches the second rule and gets 70, while 1080x2000 fails the first two rules and
			// gets 135.
			int deviceFootersize = 0;
			int deviceHeight =    AppMgr.getInstance().getContext().getResources().getDisplayMetrics().heightPixels;
			int deviceWidth  =    AppMgr.getInstance().getContext().getResources().getDisplayMetrics().widthPixels;

			if(deviceWidth <= 480 && deviceHeight > 750){
				deviceFootersize = 80;
			}
			else if((deviceWidth <= 540 && deviceHeight > 800) || (deviceWidth <= 720 && deviceHeight > 1100)){
					deviceFootersize = 70;
			}
			else if((deviceWidth <= 1080 && deviceHeight > 1700)){
				deviceFootersize = 135;
			}
			else if((deviceWidth <=1440 && deviceHeight > 2050)){
				deviceFootersize = 145;
			}
			else {
				deviceFootersize = 0;
			}
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, deviceFootersize);
			footerLayout.setLayoutParams(lp);
		}

		result.addView(footerLayout);		
		// Closes any wait dialog opened by the "Show more" click once the new rows are in place.
		dismissProgressDialog();
		return result;
	}
	
	/**
	 * Does nothing unless hasMoreRecords reports more data. It finds the button by its fixed id
	 * and removes it from the list view.
	 */
	public void showMore() { 	
		if (this.hasMoreRecords()) {				
			MobButton btn = (MobButton) this.getListView().findViewById(0xFFFF);

			if(btn != null){
				this.getListView().removeView(btn);
			}
			int pOffset = pageOffset;
			int numOfExistingRecords = pageSize;
		}
	}
	

	/**
	 * Clears all row views, resets both cursors, replaces the row and selection maps with empty
	 * ones, and then asks the subclass to load data again from the start.
	 */
	public void refresh() {
		
		this.getListView().removeAllViews();
	    this.rowIndex = 0;
		this.pageOffset = 0;
		this.rowDataMap = new a_2();
		this.selectedData = new a_2();		
	    this.loadMoreRecords();
	}

	
	
	/**
	 * Turns flings and confirmed taps on a row into selections. The touched record is put in
	 * selectedData and handed to rowListener along with selectedRow.
	 */
	class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
	    

	    
	    @Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
			// Flings are handled only when at least one flick action has entries, so both flick
			// actions must be non-null.
			if (flickLRAction.count() > 0 || flickRLAction.count() > 0) {

		    	// With a vertical travel over 250, the fling is rejected if it also moved more
		    	// than 250 horizontally or its vertical speed is under 200. Otherwise it falls
		    	// through to the superclass result without selecting.
		    	if(Math.abs(e1.getY() - e2.getY()) > 250){
		    		if(Math.abs(e1.getX() - e2.getX()) > 250 || Math.abs(velocityY)<200){
		    			return false;
		    		}
		    		// vertical flings trigger no action
		    	} else {
		    		if(Math.abs(velocityX)<200){
		    			return false;
		    		}

		    		// A right-to-left move of more than 120 selects with true, and a left-to-right
		    		// move selects with false. Any move of 120 or less selects nothing.
		    		if (e1.getX() - e2.getX() > 120) {
						if(selectedData.count() > 0){
							// Only the first key is removed before the new entry is put, so a
							// selection map holding one entry is left holding just the touched
							// row.
							String[] keyset = selectedData.allKeys();
							String key = keyset[0];     
					    	selectedData.remove(key);
						}
						
				    	selectedData.put(Integer.toString(selectedRow.zoomLevel), (NSDictionary) rowDataMap.objectForKey(Integer.toString(selectedRow.zoomLevel)));
				    	
				    	// The switch writes to the same key as the line above. For types 3 and 5
				    	// the row index maps to record "0", so a swipe on row 4 stores key "4"
				    	// with the first record.
				    	switch(pageType){
				    		case 2:
				    		case 4:
					    		selectedData.put(Integer.toString(selectedRow.zoomLevel), (NSDictionary) rowDataMap.objectForKey(Integer.toString(selectedRow.zoomLevel)));
				    			break;
				    		case 3:
				    		case 5:
				    			selectedData.put(Integer.toString(selectedRow.zoomLevel), (NSDictionary) rowDataMap.objectForKey("0"));
				    			break;
				    		default:
				    			Logger.warn("listdev", "currentRecords currentSelectedRecord : is not set...");
				    			break;
				    	}
				    	
				    	selectedRow.pageData = selectedData;
			    		
						rowListener.onRowSelect(0, selectedRow, true);
					        	            
			        } else if (e2.getX() - e1.getX() > 120) {
						if(selectedData.count() > 0){
							String[] keyset = selectedData.allKeys();
							String key = keyset[0];     
					    	selectedData.remove(key);
						}
						
				    	// Unlike the left swipe, nothing is stored before this switch, so a page
				    	// type outside 2 to 5 leaves selectedData without the touched row.
				    	switch(pageType){
				    		case 2:
				    		case 4:
					    		selectedData.put(Integer.toString(selectedRow.zoomLevel), (NSDictionary) rowDataMap.objectForKey(Integer.toString(selectedRow.zoomLevel)));
				    			break;
				    		case 3:
				    		case 5:
				    			selectedData.put(Integer.toString(selectedRow.zoomLevel), (NSDictionary) rowDataMap.objectForKey("0"));
				    			break;
				    		default:
				    			Logger.warn("listdev", "currentRecords currentSelectedRecord : is not set...");
				    			break;
				    	}
				    	
				    	selectedRow.pageData = selectedData;
						rowListener.onRowSelect(0, selectedRow, false);
			        }
		    	}
			}
	        return super.onFling(e1,e2,velocityX, velocityY);
	    }  
	    
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			
			// Requires didSelectAction to be non-null. When it has entries, the tap selects the
			// row the same way a left swipe does and reports it through onRowClick. The method
			// returns true either way.
			if(didSelectAction.count() > 0){	    	
			
		    	if(selectedData.count() > 0){
					String[] keyset = selectedData.allKeys();
					String key = keyset[0];     
			    	selectedData.remove(key);
				}
	    		
		    	selectedData.put(Integer.toString(selectedRow.zoomLevel), (NSDictionary) rowDataMap.objectForKey(Integer.toString(selectedRow.zoomLevel)));
		    	
	    	  	switch(pageType){
		    		case 2:
		    		case 4:
			    		selectedData.put(Integer.toString(selectedRow.zoomLevel), (NSDictionary) rowDataMap.objectForKey(Integer.toString(selectedRow.zoomLevel)));
		    			break;
		    		case 3:
		    		case 5:
		    			selectedData.put(Integer.toString(selectedRow.zoomLevel), (NSDictionary) rowDataMap.objectForKey("0"));
		    			break;
		    		default:
		    			Logger.warn("listdev", "currentRecords currentSelectedRecord : is not set...");
		    			break;
		    	}
	    	  	
		    	selectedRow.pageData = selectedData;
				rowListener.onRowClick(0, selectedRow);
			}

			return true;
		}
	
	}
	
	
	
	
	/**
	 * Resolves the page's where clause against the current page's data. If getCurrentPage throws,
	 * the exception is swallowed; if it fails or its data is null, this page's own data is used
	 * instead. If no data is found, the raw clause is returned.
	 */
	protected String buildQuery(){
		
		String temp = pageInfo.getWhere();
		
		String res = "";
		NSDictionary pageData = null;
		try
		{
	     pageData = PageUtils.getCurrentPage().getPageData();
		}
		catch(Exception ex)
		{
		}
	     if(pageData == null)
	     {
	    	 pageData = pageInfo.getPageData();
	     }

		if(pageData != null){
			res = this.resolveText(temp, pageData);
		}
		else{
			res = temp;		
		}
		return res;
	}
	
	
	/**
	 * Returns the dictionary the constructor registered as this page's data.
	 */
	public NSDictionary getCurrentData() {
		return currentData;
	}



	/**
	 * Builds one layout per record. Page types 2 and 4 render a single record, and types 3 and 5
	 * render several. Any other type replaces the list with an empty blank-list container. An
	 * exception is logged and stops the loop, but the page actions still run afterwards.
	 */
	protected void renderList() {
		
		int recordCount = records.size();
		for (int i = 0; i < recordCount; i++) {
			try {
					LinearLayout list = null;
					if (pageType == 2 || pageType == 4) {
						list = createSingleRecordLayout(i);
					} else if (pageType == 3 || pageType == 5){
						list = createMultiRecordLayout(i);						
					}
					if(list == null){
						this.getListView().removeAllViews();
						this.getListView().addView(MobListUtils.createRowContainer(R.layout.blanklist), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					}
				else{
					list.setId(160);
					// Unless tableStyle is 1, the list view is cleared for each record, so only
					// the last record's title, rows and footer remain. Style 1 stacks them all,
					// each with a gray-white-gray gradient with rounded corners.
					if (tableStyle != 1) {
						this.getListView().removeAllViews();
					}
					if (title != null && title.length()>0) {
						this.getListView().addView(MobListUtils.createBoldLabelView(title), this.createRowLayoutParams(0, true));
					}
					
					if (tableStyle == 1) {
						GradientDrawable shape = new GradientDrawable(
								GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
										Color.GRAY, Color.WHITE, Color.GRAY });
						shape.setAlpha(255);
						shape.setCornerRadius(10);

						ImageLoader.setViewBackground(list, shape);
						this.getListView().addView(list, this.getListLayoutParam());
					} else {
						Logger.debug("listdev", "createDBTableList list is added plain");
						this.getListView().addView(list, this.getListLayoutParam());
						Logger.debug("listdev", "createDBTableList list.getChildCount() : " + list.getChildCount());
						Logger.debug("listdev", "createDBTableList getListView().getChildCount() : " + this.getListView().getChildCount());
					}
					
					if (footer != null && footer.length() > 0) {
						this.getListView().addView(MobListUtils.createLabelView(footer), this.createRowLayoutParams(1, true));
					}
			  }		
			} catch (Exception ex) {
				Logger.e(ex);
				break;
			}
		}
		
		runPageActions();		
	}


	
	
	
	/**
	 * Builds rows into a new vertical container, starting at rowIndex and moving it to the end of
	 * rowDataMap. A second call with no new data therefore produces only the footer. Unlike
	 * appendRows, it neither hides an earlier footer or button nor closes the dialog.
	 */
	protected LinearLayout buildAllRows() {

		LinearLayout parent = new LinearLayout(getContext());
		
		parent.setOrientation(LinearLayout.VERTICAL);

		parent.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		LayoutInflater mInflater = (LayoutInflater) AppMgr.getInstance().getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		
		while(rowIndex < rowDataMap.count()){
			
			View   v = mInflater.inflate(rowLayoutId, null);
		    RelativeLayout row = (RelativeLayout) v.findViewById(R.id.row_id);
			RelativeLayout contents = (RelativeLayout) row.findViewById(R.id.rowContents);
			ImageButton editBtn = (ImageButton) v.findViewById(R.id.rowEditIcon);
			editBtn.setVisibility(View.GONE);
			

			// Row background color
			if (alternateRows) {
				if (rowIndex%2 == 0) { // Show even rows
					 if(evenRowProps.containsKey("filename")){
					     String resourceName = PageUtils.getStringValue(evenRowProps, "filename");
					     String fileExt = PageUtils.getStringValue(evenRowProps, "fileext");

				         AssetManager assMan = AppExeMain.getInstance().getAssets();
				         InputStream ims;
				         BitmapDrawable bd;
						try {
							ims = assMan.open(resourceName + "." +fileExt);
					         bd = (BitmapDrawable) Drawable.createFromStream(ims, null);
					         ims.close();
					         Bitmap bm = bd.getBitmap();
					         BitmapDrawable myImage = new BitmapDrawable(this.getResources(), bm);
					         if(tileBackground){
					          myImage.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					         }
								v.setBackground(myImage);
						} catch (IOException e) {
							Logger.e(e);
						}
					 }
					 else{
						 rowColor = PageUtils.parseColor(evenRowFallback, 1) ;
					  	v.setBackgroundColor(rowColor);					 
					}
				} else { // Show odd rows
					 if(oddRowProps.containsKey("filename")){
						 String resourceName = PageUtils.getStringValue(oddRowProps, "filename");
					     String fileExt = PageUtils.getStringValue(oddRowProps, "fileext");

				         AssetManager assMan = AppExeMain.getInstance().getAssets();

				         InputStream ims;
				         BitmapDrawable bd;
						try {
							ims = assMan.open(resourceName + "." +fileExt);
				         bd = (BitmapDrawable) Drawable.createFromStream(ims, null);
				         ims.close();
				         Bitmap bm = bd.getBitmap();
				         BitmapDrawable myImage = new BitmapDrawable(this.getResources(), bm);
				         if(tileBackground){
				          myImage.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				         }
								v.setBackground(myImage);
						} catch (IOException e) {
							Logger.e(e);
						}


					 }
					 else{
						 rowColor = PageUtils.parseColor(oddRowFallback, 1) ;
				     v.setBackgroundColor(rowColor);				 
					}
				}
			} else {
				v.setBackgroundColor(defaultRowColor);
			}
			
			if (fullWidth.equalsIgnoreCase("true")) {
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				v.setLayoutParams(lp);
			} else if(rowLayoutId == R.layout.blanklist){
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);  
				v.setLayoutParams(lp);
			} else if (rowHeight < 40) {
				// As in appendRows, the minimum height of 40 is written back into rowHeight and
				// carries over to the following rows.
				rowHeight = 40;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, PageUtils.floatToInt(40));  
				v.setLayoutParams(lp);								
			} else {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, PageUtils.floatToInt(rowHeight));
				v.setLayoutParams(lp);
			}

			int lineColor = configureAccessoryButton(row, accessoryTappedAction, rowIndex, rowLayoutId, rowHeight, editingAccessoryType);
			this.setupRowTouch(v, rowIndex, -1, lineColor);	
			contents.setTag(v.getTag());
			
			if (rowLayoutId == R.layout.rowdefault) {
			    bindDefaultRow(contents, rowIndex);
			} else if (rowLayoutId == R.layout.rowsubtitle) {
				bindSubtitleRow(contents, rowIndex);
			} else if (rowLayoutId == R.layout.rowrightaligned) {
				bindRightAlignedRow(row, rowIndex);
			} else if (rowLayoutId == R.layout.rowcontactform) {
				bindContactFormRow(contents, rowIndex);
			} else if (rowLayoutId == R.layout.blanklist) {
				fillBlankList(contents, v.getContext());
			}

			parent.addView(v);
			parent.addView(MobListUtils.createSeparatorView());
			rowIndex++;
		}
		
		// Added after all rows, so the "Show more" button sits at the bottom of this container and
		// above the footer spacer.
		if(pageSize != 0 && hasMore){
			showMoreButton = new MobButton(AppMgr.getInstance().getContext(),true);
			showMoreButton.setText("Show more");
			showMoreButton.setId(0xFFFF); 
			showMoreButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showProgressDialog();				
					showMore();					
					
				}
			});
			showMoreButton.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));			
			parent.addView(showMoreButton);
		}
		
		footerLayout  = new LinearLayout(AppMgr.getInstance().getContext());
		footerLayout.setOrientation(LinearLayout.VERTICAL);		  

		if (ListBaseView.fullWidth.equalsIgnoreCase("true")) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 0, 0, 100);
			footerLayout.setLayoutParams(lp);
		} else {
			int deviceFootersize = 0;
			int deviceHeight =    AppMgr.getInstance().getContext().getResources().getDisplayMetrics().heightPixels;
			int deviceWidth  =    AppMgr.getInstance().getContext().getResources().getDisplayMetrics().widthPixels;

			if(deviceWidth <= 480 && deviceHeight > 750){
				deviceFootersize = 80;
			}
			else if((deviceWidth <= 540 && deviceHeight > 800) || (deviceWidth <= 720 && deviceHeight > 1100)){
					deviceFootersize = 70;
			}
			else if((deviceWidth <= 1080 && deviceHeight > 1700)){
				deviceFootersize = 135;
			}
			else if((deviceWidth <=1440 && deviceHeight > 2050)){
				deviceFootersize = 145;
			}
			else {
				deviceFootersize = 0;
			}
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, deviceFootersize);
			footerLayout.setLayoutParams(lp);
		}

		parent.addView(footerLayout);
		
		return parent;

	}
	
	

}
