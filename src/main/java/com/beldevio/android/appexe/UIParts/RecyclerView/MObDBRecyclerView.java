/*
 * Shows the rows of a local database table either as a paged flat list or as an accordion grouped
 * by one field, as the page definition's isAccordian flag chooses. The constructor keeps a fixed
 * order: applyPageStyle reads the Group entries for table name, where, sort, title and footer;
 * initTableFields reads the table's columns; loadData queries the table into records. The flat
 * list shows loadedRecords, a prefix of records that grows 25 rows at a time as the user reaches
 * the end. The accordion groups every record and sizes its ExpandableListView from row and header
 * heights.
 */
package com.beldevio.android.appexe.UIParts.RecyclerView;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.content.ContextCompat;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import c.d.a.a_2;

import com.beldevio.android.appexe.Actions.ActionRunner;
import com.beldevio.android.appexe.UIParts.BaseProperties;
import com.beldevio.android.appexe.UIParts.ListFactory.ExpandableRowAdapter;
import com.beldevio.android.appexe.UIParts.MobUIProperty;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.TableDefCache;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MObDBRecyclerView extends LinearLayout {
    protected ArrayList<String> fieldNames;
    protected ArrayList<String> dbTypes;

    private TextView headerView;
    private TextView footerView;
    public CustomRecyclerview recyclerView;
    public TextView emptyView;

    private String tableName;
    private String serviceName;
    private String whereClause;
    private String sortOrder;
    private String title;
    private String footer;
    private int tableStyle;

    boolean isAccordion;
    private NSDictionary pageDef;
    /** The list's frame from its definition, scaled for the page. */
    private BaseProperties baseProperties;
    private int sectionHeaderHeight;
    private int sectionFooterHeight;

    /**
     * Every row from the last query, in query order.
     */
    public List<NSDictionary> records;
    /**
     * Holds the first 25 * pageNumber rows of records, or all of them when there are fewer, and
     * grows by up to 25 rows per loadNextPage; while a page is pending it ends with a null entry.
     */
    private List<NSDictionary> loadedRecords;
    /**
     * Collected from every Group entry that has one; cellDefs go to the flat-list adapter, and
     * updateListHeight reads only the first rowarray.
     */
    private ArrayList<NSDictionary> cellDefs;
    private ArrayList<NSArray> rowArrays;

    /**
     * Filled by initTableFields and passed to readCursorRow for each queried row.
     */
    private a_2 fieldTypeMap;
    /**
     * Set when a next-page load is scheduled and cleared when it completes, so more scroll events
     * at the bottom schedule nothing meanwhile.
     */
    private boolean loadingMore;
    /**
     * Set after the first adapter attach so the divider is added once; RecyclerView keeps
     * decorations across setAdapter calls, so adding it each time would stack dividers.
     */
    private boolean adapterAttached;
    DataPageLayout pageInfo;
    /**
     * Accordion rows keyed by the string value of groupByField in each record.
     */
    public Multimap<String, Object> groupedRecords;

    /**
     * Name of the column flagged primary; stays empty when none is.
     */
    private String primaryKey;
    private Context context;
    private Cursor cursor;
    /**
     * Count of 25-row pages the flat list shows; loadData resets it to 1 unless called from a
     * scroll reload.
     */
    private int pageNumber;

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Updated on each scroll; while above 0, loadData refreshes the existing adapter instead of
     * creating one, so the scroll position is kept.
     */
    int firstVisiblePosition;
    private MyRecyclerViewAdapter recordAdapter;



    //Accordian variables
    private LinearLayout accordionContainer;
    /**
     * Field whose value groups accordion rows, taken from the first Group entry's Groupby with
     * square brackets removed.
     */
    private String groupByField;
    private List<String> groupKeys;
    private Map<String, List<Object>> groupData;
    /**
     * Indices of groups the user has collapsed; their records are left out of the accordion
     * height.
     */
    private List<Integer> collapsedGroups;
    private ExpandableListView expandableListView;
    private ExpandableListAdapter accordionAdapter;
    /**
     * applyPageStyle reads entry 0 of this array, so the definition must hold a non-empty Group
     * array.
     */
    private NSObject[] groupDefs;
    /**
     * Last computed accordion height in pixels; it keeps its previous value when the definition
     * has no rowHeight.
     */
    private int listHeight;

    /**
     * Builds the layout for the chosen mode and loads data at once when the table is ready.
     */
    public MObDBRecyclerView(Context context, NSDictionary pageDef, DataPageLayout pageInfo) {
        super(context);
        fieldNames = new ArrayList<>();
        dbTypes = new ArrayList<>();
        this.isAccordion = false;

        // Defaults that applyPageStyle may override and then scales for the page.
        this.sectionHeaderHeight = 30;
        this.sectionFooterHeight = 30;
        this.cellDefs = new ArrayList<>();
        this.rowArrays = new ArrayList<>();
        fieldTypeMap = new a_2();
        loadingMore = false;
        adapterAttached = false;
        this.primaryKey = "";
        this.cursor = null;
        this.pageNumber = 1;
        firstVisiblePosition = 0;

        this.context = context;
        this.pageDef = pageDef;
        this.pageInfo = pageInfo;
        baseProperties = new BaseProperties(pageInfo);
        MobUIProperty.applyBaseProperties(baseProperties, pageDef, 0);
        this.records = new ArrayList<>();
        this.loadedRecords = new ArrayList<>();

        setId(255);
        setBackgroundColor(Color.WHITE);

        // Without the key the view is a flat list.
        if (pageDef.containsKey("isAccordian")) this.isAccordion = ((NSNumber) pageDef.objectForKey("isAccordian")).boolValue();

        // Only the flat-list layout creates recyclerView, the header, footer, empty view and swipe
        // refresh; in accordion mode they stay null and accordionContainer holds the content.
        if (!this.isAccordion) {
            LayoutInflater layoutInflater =
                    (LayoutInflater) AppMgr.getInstance().getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View listLayout = layoutInflater.inflate(R.layout.recycler_view, this);

            swipeRefresh = listLayout.findViewById(R.id.simpleSwipeRefreshLayout);
            recyclerView = listLayout.findViewById(R.id.recyclerviewlist);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);

            headerView = listLayout.findViewById(R.id.header);
            footerView = listLayout.findViewById(R.id.footer);
            emptyView = listLayout.findViewById(R.id.empty_view_content);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    // A page is loaded only when none is pending, more rows exist than are shown,
                    // and the last shown row is visible. Example: with 60 records and 25 loaded,
                    // seeing position 24 schedules rows 25 to 49.
                    if (!loadingMore) {
                        if (linearLayoutManager != null && records.size() > loadedRecords.size() && linearLayoutManager.findLastVisibleItemPosition() == loadedRecords.size() - 1) {
                            //bottom of list!
                            if (loadedRecords.size() > 0) {
                                // The check above skips paging an empty list; loadingMore is set
                                // right after scheduling and cleared by the delayed task.
                                loadNextPage();
                                loadingMore = true;
                            }
                        }
                    }
                    // Recorded on every scroll so loadData can tell whether the user has left the
                    // top of the list.
                    firstVisiblePosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                }

            });
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // loadData runs synchronously here, so the indicator goes off as soon as the
                    // query and rebuild finish.
                    swipeRefresh.setRefreshing(true);
                    loadData(pageInfo, false);
                    swipeRefresh.setRefreshing(false);

                }
            });
        } else {
            LayoutInflater layoutInflater =
                    (LayoutInflater) AppMgr.getInstance().getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View listLayout = layoutInflater.inflate(R.layout.accordianlist, this);
            accordionContainer = listLayout.findViewById(R.id.accordianlist);
        }

        // Order matters: applyPageStyle sets tableName and the where and sort on pageInfo that
        // initTableFields and loadData need; when the database is not ready or the table is
        // unknown, nothing is loaded.
        applyPageStyle(pageDef, pageInfo);
        if (initTableFields()) {
            loadData(pageInfo, false);
        }

        // emptyView is set only in flat-list mode, which also means recyclerView exists.
        if (emptyView != null) {
            recyclerView.setEmptyView(emptyView);
        }
    }

    /**
     * Returns the array stored under the key matching strGroup, ignoring case, and only when that
     * value is a NSArray. The last match wins; null when none matches.
     */
    private NSObject[] findGroupArray(NSObject strct, String strGroup) {
        NSDictionary structValue = (NSDictionary) strct;
        NSObject[] groupArray = null;
        for (String key : structValue.allKeys()) {
            // The value's class must be exactly NSArray; a key matching by name but holding
            // another type is skipped.
            if (structValue.objectForKey(key).getClass().equals(NSArray.class)) {
                if (key.equalsIgnoreCase(strGroup.toString())) {
                    groupArray = ((NSArray) structValue.objectForKey(key)).getArray();
                }
            }
        }
        return groupArray;
    }

    /**
     * Appends a null entry, then after 500 ms on the current thread's looper removes it and
     * appends the next up-to-25 rows. With 60 records, page 2 adds rows 25 to 49, and page 3
     * starts at 50 with its end capped at 60, adding 10 rows.
     */
    private void loadNextPage() {
        loadedRecords.add(null);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadedRecords != null && loadedRecords.size() > 0) {

                    pageNumber = pageNumber + 1;
                    // Removing the null entry first makes loadedRecords.size() the index of the
                    // first unshown record.
                    loadedRecords.remove(loadedRecords.size() - 1);
                    int startPosition = loadedRecords.size();
                    recordAdapter.notifyItemRemoved(startPosition);
                    int endPosition = startPosition + 25; //Custom 25 records
                    if (endPosition > records.size()) {
                        endPosition = records.size();
                    }
                    if (loadedRecords.size() < records.size()) {
                        List<NSDictionary> newLoadedRecord = records.subList(startPosition, endPosition);
                        loadedRecords.addAll(newLoadedRecord);
                    }

                }
                // Runs even when no rows were added, and clears loadingMore so the next bottom
                // scroll can page again.
                recordAdapter.notifyDataSetChanged();
                loadingMore = false;
            }
        }, 500);
    }

    /**
     * Reads every Group entry in turn, so a later entry overrides title, footer, tableName,
     * serviceName, where and sort from an earlier one, while cellDefs and rowArrays accumulate.
     * Each string is first resolved against the page data when it holds a placeholder, then
     * through TemplateResolver when still dynamic.
     */
    private DataPageLayout applyPageFields(DataPageLayout pageInfo) {
        for (NSObject groupDef : groupDefs) {
            NSDictionary groupDefValue = (NSDictionary) groupDef;
            if (groupDefValue.containsKey("Title")) {
                title = PageUtils.getStringValue(groupDefValue, "Title");
            }
            if (PageUtils.containsPlaceholder(title)) {
                title = PageUtils.resolveExpression(pageInfo.getPageData(), title, null);
            }
            if (groupDefValue.containsKey("Footer")) {
                footer = PageUtils.getStringValue(groupDefValue, "Footer");
            }
            if (PageUtils.containsPlaceholder(footer)) {
                footer = PageUtils.resolveExpression(pageInfo.getPageData(), footer, null);
            }
            if (groupDefValue.containsKey("singleSelect")) {
                boolean singleSelect = PageUtils.getStringValue(groupDefValue, "singleSelect").equalsIgnoreCase("true");
            }
            if (groupDefValue.containsKey("multiSelect")) {
                boolean multiSelect = PageUtils.getStringValue(groupDefValue, "multiSelect").equalsIgnoreCase("true");
            }
            // Table, service, where and sort are read only when the page has an ID; where and sort
            // are also stored on pageInfo, which is where loadData reads them.
            if (pageInfo != null && pageInfo.getPageID() != null) {
                if (groupDefValue.containsKey("tablename")) {
                    tableName = PageUtils.getStringValue(groupDefValue, "tablename");
                    if (PageUtils.containsPlaceholder(tableName)) {
                        tableName = PageUtils.resolveExpression(pageInfo.getPageData(), tableName, null);
                    }
                    if (TemplateResolver.isDynamic(tableName)) {
                        tableName = TemplateResolver.resolve(tableName, pageInfo.getPageData());
                    }
                }
                if (groupDefValue.containsKey("ServiceName")) {
                    serviceName = PageUtils.getStringValue(groupDefValue, "ServiceName");
                    if (PageUtils.containsPlaceholder(serviceName)) {
                        serviceName = PageUtils.resolveExpression(pageInfo.getPageData(), serviceName, null);
                    }

                    if (TemplateResolver.isDynamic(serviceName)) {
                        serviceName = TemplateResolver.resolve(serviceName, pageInfo.getPageData());
                    }
                }

                if (groupDefValue.containsKey("where")) {
                    whereClause = PageUtils.getStringValue(groupDefValue, "where");
                    if (PageUtils.containsPlaceholder(whereClause)) {
                        whereClause = PageUtils.resolveExpression(pageInfo.getPageData(), whereClause, null);
                    }
                    if (TemplateResolver.isDynamic(whereClause)) {
                        whereClause = TemplateResolver.resolve(whereClause, pageInfo.getPageData());
                    }
                    pageInfo.setWhere(whereClause);
                }
                if (groupDefValue.containsKey("sort")) {
                    sortOrder = PageUtils.getStringValue(groupDefValue, "sort");
                    if (PageUtils.containsPlaceholder(sortOrder)) {
                        sortOrder = PageUtils.resolveExpression(pageInfo.getPageData(), sortOrder, null);
                    }
                    if (TemplateResolver.isDynamic(sortOrder)) {
                        sortOrder = TemplateResolver.resolve(sortOrder, pageInfo.getPageData());
                    }
                    pageInfo.setOrder(sortOrder);
                }
            }

            if (groupDefValue.containsKey("RecordCellDef")) {
                cellDefs.add((NSDictionary) groupDefValue.objectForKey("RecordCellDef"));
            }

            if (groupDefValue.containsKey("rowarray")) {
                rowArrays.add((NSArray) groupDefValue.objectForKey("rowarray"));
            }
        }
        return pageInfo;
    }

    /**
     * Copies the multimap's keys into groupKeys and each key's values into groupData, in the same
     * key order; with null data both stay empty. An exception is logged and keeps whatever was
     * copied so far.
     */
    private void prepareAccordionData(Multimap<String, Object> data) {
        groupKeys = new ArrayList<>();
        groupData = new HashMap<>();
        try {
            if(data != null){
                Set<String> keys = data.keySet();

                groupKeys.addAll(keys);
                for (String s : keys) {
                    // The cast holds because a list multimap returns a List for each key.
                    groupData.put(s, (List) data.get(s));
                }
            }
        } catch (Exception ex) {
            Logger.error("Accordian View prepare Data ", ex.getMessage());
        }
    }

    /**
     * Looks up the page's cached actions by page name and runs them without checks; nothing
     * happens when there are none.
     */
    private void runPageActions(DataPageLayout pageInfo) {
        NSArray pageActions = TableDefCache.getInstance().getPageActions(pageInfo.getPageName());
        if (pageActions != null && pageActions.count() > 0) {
            ActionRunner actionRunner = new ActionRunner(pageActions);
            actionRunner.runWithoutChecks();
        }
    }

    /**
     * Replaces accordionContainer's content with a new ExpandableListView over the grouped data,
     * expands every group, and recomputes the height each time a group expands or collapses.
     * updateListHeight needs groupKeys, groupData and collapsedGroups, which are prepared just
     * before it is first called.
     */
    public  void buildAccordion(Context context,NSDictionary attributesDef,DataPageLayout pageInfo,  Multimap<String, Object> data,       a_2 fieldTypeMap){
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.WHITE);
        // A rebuild starts with no collapsed groups, matching the expand-all loop below.
        collapsedGroups = new ArrayList<>();
        prepareAccordionData(data);

        expandableListView = new ExpandableListView(context);
        updateListHeight(attributesDef,pageInfo,data);
        if (attributesDef.containsKey("TableStyle")) {
            if (PageUtils.getStringValue(attributesDef, "TableStyle").equalsIgnoreCase("plain")) {
                tableStyle = 0;
            } else if (PageUtils.getStringValue(attributesDef, "TableStyle").equalsIgnoreCase("grouped")) {
                tableStyle = 1;
            } else {
                tableStyle = -1;
            }
        }

        mainLayout.addView(expandableListView);
        // removeAllViewsInLayout clears the previous build without requesting a layout; the
        // addView right after requests one.
        accordionContainer.removeAllViewsInLayout();
        LinearLayout.LayoutParams paramss = getListLayoutParam();
        accordionContainer.addView(mainLayout, paramss);
        if (attributesDef.containsKey("Group")) {
            groupDefs = findGroupArray(attributesDef,"Group");
        }

        accordionAdapter = new ExpandableRowAdapter(context, groupKeys, null, groupData, pageInfo, attributesDef, fieldTypeMap);
        expandableListView.setAdapter(accordionAdapter);
        expandableListView.setGroupIndicator(null);
        int count = groupKeys.size();
        // Expands groups 0 to count - 1; position runs from 1, so the index is position - 1.
        for (int position = 1; position <= count; position++) expandableListView.expandGroup(position - 1);

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false leaves expand and collapse to the list's default click handling,
                // which fires the listeners below.
                return false;
            }
        });

        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // remove gets the list index from indexOf, since remove with an int removes by
                // position, not by value.
                if (collapsedGroups.contains(groupPosition)) {
                    int index = collapsedGroups.indexOf(groupPosition);
                    collapsedGroups.remove(index);
                }
                updateListHeight(attributesDef, pageInfo,data);
            }
        });

        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                if (!collapsedGroups.contains(groupPosition)) collapsedGroups.add(groupPosition);
                updateListHeight(attributesDef, pageInfo,data);
            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return false;
            }
        });

        }

    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    /**
     * Plain style fills the parent's height; grouped or any other style wraps its content.
     * tableStyle stays 0, so plain, when the definition has no TableStyle.
     */
    protected LinearLayout.LayoutParams getListLayoutParam() {
        LinearLayout.LayoutParams lllp;
        if (tableStyle == 0) {
            lllp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } else {
            lllp = new LayoutParams(
                    (LayoutParams.MATCH_PARENT),
                    LayoutParams.WRAP_CONTENT);
        }
        return lllp;
    }

    /**
     * Rebuilds fieldNames and dbTypes from tableName's definition and returns false, leaving both
     * empty, when the database is not ready or the table is unknown. Every column goes into
     * fieldNames, but the primary column stays out of dbTypes and is recorded in primaryKey; rowid
     * is then appended. Example: columns id (primary), name, age give fieldNames id, name, age,
     * rowid and dbTypes for name and age only.
     */
    public boolean initTableFields() {
        fieldNames.clear();
        dbTypes.clear();
        if (!LocalDbManager.getInstance().ready) return false;

        if ((tableName == null) || (LocalDbManager.getInstance().getTableDef(tableName) == null))
            return false;
        NSObject[] columns = LocalDbManager.getInstance().getTableDef(tableName).getArray();

        if (columns != null) {
            StringBuilder projectionStr = new StringBuilder();

            for (NSObject column : columns) {

                NSDictionary map = (NSDictionary) column;
                a_2 columnMap = new a_2(map);

                fieldNames.add(columnMap.r("fieldname"));
                projectionStr.append(columnMap.r("fieldname")).append(",");
                fieldTypeMap.t(columnMap.r("fieldname"), columnMap.r("dbType"));
                // Each column entry must carry its primary flag as a number for this cast.
                boolean isPrimaryKey = ((NSNumber) columnMap.objectForKey("primary")).boolValue();

                if (isPrimaryKey) {
                    primaryKey = columnMap.r("fieldname");
                } else {
                    dbTypes.add(columnMap.r("dbType"));
                }
            }

            fieldNames.add("rowid");
            fieldTypeMap.t("rowid", "rowid");
        }

        return true;
    }


    /**
     * Clears records and loadedRecords, queries tableName with the where and order stored on
     * pageInfo, and reads each cursor row into records. The flat list then shows the first 25 *
     * pageNumber rows, handing them to the existing adapter when scrolled or paging and building a
     * new adapter otherwise; the accordion groups all records and rebuilds. Header, footer and
     * page actions refresh only on the rebuild path.
     */
    public void loadData(DataPageLayout pageInfo, boolean fromScroll) {
        if (this.firstVisiblePosition > 0) {
            Logger.error("View", "" + this.firstVisiblePosition);
        }
        // A fresh load goes back to one page; reload keeps pageNumber so as many pages stay shown.
        if (!fromScroll) pageNumber = 1;
        // This local map, rebuilt below from the table definition, is what the adapter or
        // accordion receives; readCursorRow uses the field of the same name.
        a_2 fieldTypeMap = null;

        this.loadedRecords.clear();
        this.records.clear();
        if (isAccordion) sortOrder = pageInfo.getOrder() + " ASC";

        try {
            if (isAccordion) {
                cursor = LocalDbManager.getInstance().query(tableName, null, pageInfo.getWhere(), null, null, null, pageInfo.getOrder());
            } else {
                cursor = LocalDbManager.getInstance().query(tableName, null, pageInfo.getWhere(), null, null, null, pageInfo.getOrder());
            }
            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    // primaryKey comes from initTableFields, which must have succeeded before this
                    // load.
                    NSDictionary rec = MobListUtils.readCursorRow(cursor, this.fieldTypeMap, primaryKey);
                    this.records.add(rec);
                }
            }
        } catch (IllegalStateException ex){
            // An IllegalStateException is handled by reopening the database and running the query
            // once more; an exception on this second try propagates after the cursor is closed.
            LocalDbManager.getInstance().open(AppMgr.getInstance().getContext());
            if (isAccordion) {
                cursor = LocalDbManager.getInstance().query(tableName, null, pageInfo.getWhere(), null, null, null, pageInfo.getOrder());
            } else {
                cursor = LocalDbManager.getInstance().query(tableName, null, pageInfo.getWhere(), null, null, null, pageInfo.getOrder());
            }
            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    NSDictionary rec = MobListUtils.readCursorRow(cursor, this.fieldTypeMap, primaryKey);
                    this.records.add(rec);
                }
            }
        }finally {
            // Closes whichever cursor was assigned last, on the normal and the retry path alike.
            if (cursor != null) {
                cursor.close();
            }
        }

        if (LocalDbManager.getInstance().getTableDef(tableName) != null) {
            NSObject[] columns = LocalDbManager.getInstance().getTableDef(tableName).getArray();
            fieldTypeMap = new a_2();
            for (NSObject column : columns) {
                NSDictionary map = (NSDictionary) column;
                a_2 columnMap = new a_2(map);
                fieldTypeMap.t(columnMap.r("fieldname"), columnMap.r("dbType"));
                boolean isPrimaryKey = ((NSNumber) columnMap.objectForKey("primary")).boolValue();

                if (isPrimaryKey) {
                    String primaryKey = columnMap.r("fieldname");
                }
            }
            fieldTypeMap.t("rowid", "rowid");
        }

        // Example: with 60 records, page 1 shows rows 0 to 24, while page 3 would need 75, so all
        // 60 are shown.
        if (this.records.size() >= 25 * pageNumber) {
            this.loadedRecords.addAll(this.records.subList(0, 25 * pageNumber));
        } else {
            this.loadedRecords.addAll(this.records);
        }
        // Keeping the adapter when the user has scrolled or is paging keeps the scroll position;
        // this path needs recordAdapter from an earlier rebuild.
        if (!isAccordion && (fromScroll || firstVisiblePosition > 0)) {
            recordAdapter.setData(this.loadedRecords);
            recordAdapter.notifyDataSetChanged();

        } else {
            if(isAccordion){
                groupedRecords = ArrayListMultimap.create();

                for (int i = 0; i < records.size(); i++) {
                    // Each record needs a value under groupByField; its string form becomes the
                    // group key.
                    groupedRecords.put(records.get(i).objectForKey(groupByField).toString(), records.get(i));
                }

                buildAccordion(context, pageDef,pageInfo,groupedRecords ,fieldTypeMap);
            }else {
                // The new adapter gets loadedRecords, the cell definitions from the Group entries
                // and the footer text.
                recordAdapter = new MyRecyclerViewAdapter(loadedRecords, cellDefs, context, recyclerView, footer, pageInfo, fieldTypeMap);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);

                recyclerView.setLayoutManager(linearLayoutManager);
                androidx.recyclerview.widget.DividerItemDecoration dividerItemDecoration = new androidx.recyclerview.widget.DividerItemDecoration(recyclerView.getContext(),
                        1);
                dividerItemDecoration.setDrawable(ContextCompat.getDrawable(recyclerView.getContext(),
                        R.drawable.horizontal_divider));
                if (!this.adapterAttached) {
                    recyclerView.addItemDecoration(dividerItemDecoration);
                }
                recyclerView.setAdapter(recordAdapter);
                this.adapterAttached = true;
            }

            // The header is shown only for a non-empty title; otherwise its visibility stays as
            // the layout set it.
            if (headerView != null) {
                if (this.title != null && this.title.length() > 0) {
                    headerView.setVisibility(VISIBLE);
                    headerView.setHeight(sectionHeaderHeight);
                    headerView.setText(this.title);
                }
            }
            if (footerView != null) {
                if (this.footer != null && this.footer.length() > 0) {
                    // The swipe container gets 120 px of bottom padding whenever a footer is
                    // shown.
                    swipeRefresh.setPaddingRelative(0, 0, 0, 120);
                    footerView.setVisibility(VISIBLE);
                    footerView.setHeight(sectionFooterHeight);
                    footerView.setBackgroundColor(Color.TRANSPARENT);
                    footerView.setText(this.footer);
                }
            }
            // Actions run for the page PageUtils reports as current, not for pageInfo; any
            // exception is ignored so the list still shows.
            try {
                DataPageLayout page = PageUtils.getCurrentPage();
                runPageActions(page);
            } catch (Exception e) {


            }
        }

    }

    /**
     * fromScroll true keeps pageNumber and, for the flat list, the current adapter, so the shown
     * rows and scroll position carry over.
     */
    public void reload() {
        loadData(pageInfo, true);
    }

    /**
     * Sets a fixed pixel height for the accordion when flexibleHeight is "false", and lets it wrap
     * its content otherwise. A height in the first rowarray's first row overrides rowHeight.
     * Example: rowHeight 44, accHeaderHeight 30 and 10 records in 3 groups with one collapsed
     * group of 4 give 44 × 6 + 30 × 3 = 354, which is scaled for the frame and then gets 6 added
     * for the visible rows.
     */
    void updateListHeight(NSDictionary attributesDef, DataPageLayout pageInfo,Multimap<String, Object> data) {
        int headerHeight = 0;
        if (rowArrays != null && !rowArrays.isEmpty()) {
            NSObject[] rowArray = rowArrays.get(0).getArray();
            Logger.debug(" ", "" + rowArray.length);
            if (rowArray != null) {
                NSDictionary rowMap = new a_2((NSDictionary) rowArray[0]);
                if (rowMap.containsKey("height")) headerHeight = ((NSNumber) rowMap.objectForKey("height")).intValue();
            }
        }
        // Records of collapsed groups are subtracted, since only their headers remain.
        int collapsedRecordsCount = 0;
        if (collapsedGroups.size() > 0) {
            for (Integer groupIndex : collapsedGroups) {
                String key = groupKeys.get(groupIndex);
                List<Object> objs = groupData.get(key);
                collapsedRecordsCount = collapsedRecordsCount + objs.size();
            }
        }

        // flexibleHeight is a class-wide value on MobListUtils set by applyPageStyle, so the last
        // list styled decides it.
        if (MobListUtils.flexibleHeight.equalsIgnoreCase("false")) {
            if (attributesDef.containsKey("rowHeight")) {
                String rowHeight = attributesDef.objectForKey("rowHeight").toString();
                String sectionHeaderHeight = attributesDef.objectForKey("accHeaderHeight").toString();
                int rowHeightValue;
                if (headerHeight > 0) {
                    rowHeightValue = headerHeight;
                } else {
                    rowHeightValue = Integer.parseInt(rowHeight);
                }
                int headerHeightValue = Integer.parseInt(sectionHeaderHeight);
                if (groupData != null && groupKeys != null) {
                    // data.size() counts every record across all groups.
                    listHeight = (rowHeightValue * (data.size() - collapsedRecordsCount)) + (headerHeightValue * groupKeys.size());
                    listHeight = ScreenMetrics.getInstance().scaleHeightWithFrameBars(listHeight, pageInfo.getFrame());
                    listHeight = listHeight + (data.size() - collapsedRecordsCount);
                } else {
                    listHeight = (rowHeightValue + headerHeightValue) * data.size();
                }

            }
            expandableListView.setLayoutParams(new LinearLayout.LayoutParams(ScreenMetrics.getInstance().getMaxWidth(), listHeight));
        } else {
            expandableListView.setLayoutParams(new LinearLayout.LayoutParams(ScreenMetrics.getInstance().getMaxWidth(), LayoutParams.WRAP_CONTENT));
        }
        expandableListView.invalidate();
        accordionContainer.invalidate();
    }

    /**
     * Reads list-wide settings: the Groupby field and flexibleHeight from the first Group entry,
     * both section heights scaled for orientation and bar visibility, and the table style; it then
     * applies the per-group fields. Both heights are scaled even when the definition leaves them
     * at 30.
     */
    protected DataPageLayout applyPageStyle(NSDictionary attributesDef, DataPageLayout pageInfo) {

        int cellHeight = 0;

        if (attributesDef.containsKey("Group")) {
            groupDefs  = findGroupArray(attributesDef, "Group");
        }
        NSDictionary groupValue = (NSDictionary) groupDefs[0];
        if (groupValue.containsKey("Groupby")) {
            groupByField = groupValue.objectForKey("Groupby").toString();
            // Square brackets are stripped, so "[category]" becomes "category".
            groupByField = groupByField.replace("[", "");
            groupByField = groupByField.replace("]", "");
        }
        if (((NSDictionary) groupDefs[0]).containsKey("flexibleHeight")) {
            MobListUtils.flexibleHeight = PageUtils.getStringValue(((NSDictionary) groupDefs[0]), "flexibleHeight");
        }

        if (attributesDef.containsKey("rowHeight")) {
            cellHeight = ((NSNumber) attributesDef.objectForKey("rowHeight")).intValue();
        }

        if (attributesDef.containsKey("sectionFooterHeight")) {
            this.sectionFooterHeight = ((NSNumber) attributesDef.objectForKey("sectionFooterHeight")).intValue();
        }
        this.sectionFooterHeight = ScreenMetrics.getInstance().scaleHeightWithBars(this.sectionFooterHeight, pageInfo.getPageOrientation(), pageInfo.navBarVisibility, pageInfo.tabBarVisibility);

        if (attributesDef.containsKey("sectionHeaderHeight")) {
            this.sectionHeaderHeight = ((NSNumber) attributesDef.objectForKey("sectionHeaderHeight")).intValue();
        }
        this.sectionHeaderHeight = ScreenMetrics.getInstance().scaleHeightWithBars(this.sectionHeaderHeight, pageInfo.getPageOrientation(), pageInfo.navBarVisibility, pageInfo.tabBarVisibility);

        if (attributesDef.containsKey("TableStyle")) {
            // plain maps to 0, grouped to 1 and anything else to -1; getListLayoutParam only tells
            // 0 apart from the rest.
            if (PageUtils.getStringValue(attributesDef, "TableStyle").equalsIgnoreCase("plain")) {
                tableStyle = 0;
            } else if (PageUtils.getStringValue(attributesDef, "TableStyle").equalsIgnoreCase("grouped")) {
                tableStyle = 1;
            } else {
                tableStyle = -1;
            }
        }

        applyPageFields(pageInfo);
        return pageInfo;
    }

    /**
     * Replaces the where and order stored on pageInfo with the group's localwhere and order after
     * the same placeholder resolution, though template resolution here gets no page data. A
     * missing key clears that part, so the next load queries without a filter or without an order.
     * Always returns 1.
     */
    public int applyLocalQuery(NSDictionary group, DataPageLayout pageInfo) {
        a_2 groupMap = new a_2(group);

        String localwhere = groupMap.r("localwhere");
        String order = groupMap.r("order");

        if (localwhere != null) {
            if (PageUtils.containsPlaceholder(localwhere)) {
                localwhere = PageUtils.resolveExpression(pageInfo.getPageData(), localwhere, null);
            }

            if (TemplateResolver.isDynamic(localwhere)) {
                localwhere = TemplateResolver.resolve(localwhere, null);
            }
            pageInfo.setWhere(localwhere);

        } else {
            pageInfo.setWhere(null);
        }

        if (order != null) {
            if (PageUtils.containsPlaceholder(order)) {
                order = PageUtils.resolveExpression(pageInfo.getPageData(), order, null);
            }
            if (TemplateResolver.isDynamic(order)) {
                order = TemplateResolver.resolve(order, null);
            }
            pageInfo.setOrder(order);
        } else {
            pageInfo.setOrder(null);
        }

        return 1;

    }

    /**
     * Applies the action's "localwhere" and "order" to the page and loads the list again with
     * them. Returns 1.
     */
    public int loadLocalRecords(NSDictionary params, DataPageLayout pageInfo) {
        int result = applyLocalQuery(params, pageInfo);
        refresh(pageInfo);
        return result;
    }

    /**
     * Does nothing when initTableFields fails. Otherwise, while the flat list is at its top, it
     * detaches the adapter so loadData builds and attaches a fresh one; when scrolled, loadData
     * updates the current adapter in place. pageNumber returns to 1 either way.
     */
    public void refresh(DataPageLayout pageInfo) {
        if (initTableFields()) {
            if (recyclerView != null && this.firstVisiblePosition < 1)
                this.recyclerView.setAdapter(null);
            loadData(pageInfo, false);
        }
    }
}
