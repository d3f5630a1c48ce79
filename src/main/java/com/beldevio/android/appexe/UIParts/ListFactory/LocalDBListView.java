/*
 * Shows the rows of a local database table as a list, either flat in pages of 25 or as an
 * accordion grouped by one column. The constructor builds the query and reads the group column
 * from the action's first "Group" entry. loadTableSchema then fills the column names, types and
 * primary key, and loadRows queries with those columns, filling rowDataMap and, when grouped,
 * rowCache. hasMoreRecords reads later pages from pageOffset and appends them, while
 * loadLocalRecords and applyLocalFilter replace the where and order before a refresh. Both read
 * paths resolve placeholders in the where text first, then dynamic templates, and fall back to a
 * blank layout when nothing loads.
 */
package com.beldevio.android.appexe.UIParts.ListFactory;

import android.content.Context;
import android.database.Cursor;
import android.widget.LinearLayout;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;
import com.dd.plist.NSNumber;
import com.dd.plist.NSDictionary;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import c.d.a.a_2;

import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;

public class LocalDBListView extends DBListView {
    /**
     * Group column with its square brackets stripped, or null when the action has no usable
     * "Group" entry; it is used both as the ascending sort column and as the key looked up in each
     * row.
     */
    private String groupBy = null;
    /**
     * Rows keyed by the value of their group column; the multimap keeps several rows per key in
     * insertion order, and this is what showAccordian renders.
     */
    private Multimap<String, Object> rowCache = ArrayListMultimap.create();

    public LocalDBListView(Context context, NSDictionary action, DataPageLayout page) {

        super(context, action, page, 3);
        buildQuery();
        if (action.containsKey("Group")) {
            NSArray groups = (NSArray) action.get("Group");
            // Only the first entry of the Group array is consulted.
            NSDictionary groupBy = (NSDictionary) groups.objectAtIndex(0);
            if (groupBy.containsKey("Groupby")) {
                this.groupBy = groupBy.get("Groupby").toString();
                // A value such as "[Status]" becomes "Status", so it can be used in the ORDER BY
                // text and to look up the column in each row map.
                this.groupBy = this.groupBy.replace("[", "");
                this.groupBy = this.groupBy.replace("]", "");
            }
        }
        // The schema must load first because loadRows queries with the columnNames it fills; the
        // && short-circuit skips the query when the schema fails.
        if (this.loadTableSchema() && this.loadRows()) {
            if (this.grouped) {
                showAccordian(context, action, page, rowCache, 0);
            } else {
                this.renderList();
            }
        } else {
            // Failure path: the list is cleared and a single blank-list row is shown instead.
            this.getListView().removeAllViews();
            getListView().addView(MobListUtils.createRowContainer(com.tsl.tfpdev.R.layout.blanklist), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

    }

    @Override
    public boolean hasMoreRecords() {
        String[] ary = new String[columnNames.size()];
        columnNames.toArray(ary);
        String[] selectionValues = null;
        Cursor cursor;
        String query = (PageUtils.containsPlaceholder(this.pageInfo.getWhere()))
                ? PageUtils.resolveExpression(this.pageInfo.getPageData(), this.pageInfo.getWhere(), null)
                : this.pageInfo.getWhere();
        // Placeholders are resolved against the page data first, then any dynamic template in the
        // result is resolved.
        query = (TemplateResolver.isDynamic(query)) ? TemplateResolver.resolve(query, null) : query;
        try {
            cursor = LocalDbManager.getInstance().query(
                    this.pageInfo.getTablename(),
                    ary,
                    query,
                    selectionValues,
                    null,
                    null,
                    this.pageInfo.getOrder());
        } catch (IllegalStateException e) {
            // An IllegalStateException from the query leads to reopening the database with the app
            // context and retrying once; a second failure is not caught here.
            LocalDbManager.getInstance().open(AppMgr.getInstance().getContext());
            cursor = LocalDbManager.getInstance().query(
                    this.pageInfo.getTablename(),
                    ary,
                    query,
                    selectionValues,
                    null,
                    null,
                    this.pageInfo.getOrder());
        }
        if (cursor == null) {
            return false;
        }
        // The cursor holds every matching row; this page is the next 25 from pageOffset on, and
        // its rows are stored under their list index.
        int start = this.pageOffset;
        // Example: with 60 matching rows and pageOffset 50 this gives min(10, 25) = 10 rows; at
        // pageOffset 60 it gives 0, so the cursor is closed and false returned.
        int columnCount = cursor.getCount();
        columnCount = Math.min(columnCount - start, 25);
        if (columnCount <= 0) {
            cursor.close();
            return false;
        }
        // hasMore is set only when a full 25 fit; when exactly 25 remain, the next call finds 0
        // rows and returns false.
        if (columnCount >= 25) {
            this.hasMore = true;
        } else {
            this.hasMore = false;
        }
        if (columnCount < this.pageSize) {
            for (int i = start; i < start + columnCount; i++) {
                cursor.moveToPosition(i);
                NSDictionary line = MobListUtils.readCursorRow(cursor, this.variables, this.primaryKey);
                // Rows are keyed by their absolute cursor position, so an appended page adds new
                // keys rather than overwriting earlier ones; pageOffset advances by one per row
                // read.
                this.rowDataMap.put(Integer.toString(i), line);
                this.pageOffset++;
            }
        } else {
            for (int i = start; i < start + 25; i++) {
                cursor.moveToPosition(i);
                NSDictionary line = MobListUtils.readCursorRow(cursor, this.variables, this.primaryKey);
                this.rowDataMap.put(Integer.toString(i), line);
                this.pageOffset++;
            }
        }
        cursor.close();
        // The new rows are appended to the existing list view instead of re-rendering the whole
        // list.
        appendRows(getListView());
        return true;
    }

    @Override
    protected boolean loadMoreRecords() {
        this.buildQuery();

        // With no where clause and rows already counted, the current rows are rendered without
        // querying again; otherwise the schema and first page are reloaded. The method returns
        // false in both cases.
        if ((this.pageInfo.getWhere() == null && this.pageSize > 0) || (this.loadTableSchema() && this.loadRows())) {
            this.renderList();
        } else {
            this.getListView().removeAllViews();
            getListView().addView(MobListUtils.createRowContainer(com.tsl.tfpdev.R.layout.blanklist), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return false;
    }

    public boolean loadTableSchema() {
        // Cleared so that a repeated schema load does not add duplicate column names.
        this.columnNames.clear();
        if (!LocalDbManager.getInstance().ready) {
            return false;
        }
        if (LocalDbManager.getInstance().getTableDef(this.pageInfo.getTablename()) == null) {
            return false;
        }
        // Each field definition supplies a "fieldname", a "dbType" and a "primary" flag.
        NSObject[] fieldDefs = LocalDbManager.getInstance().getTableDef(this.pageInfo.getTablename()).getArray();
        if (fieldDefs == null) {
            return false;
        }
        a_2 fieldDef;
        for (NSObject fd : fieldDefs) {
            fieldDef = new a_2((NSDictionary) fd);
            columnNames.add(fieldDef.r("fieldname"));
            this.variables.put(fieldDef.r("fieldname"), fieldDef.r("dbType"));
            // The primary field becomes primaryKey and gets no column title, while every other
            // field adds its dbType to columnTitles; if several fields are primary, the last one
            // wins.
            if ((((NSNumber) fieldDef.get("primary"))).boolValue()) {
                this.primaryKey = fieldDef.r("fieldname");
            } else {
                this.columnTitles.add(fieldDef.r("dbType"));
            }
        }
        // SQLite's implicit rowid column is appended so it is read with each row, under its own
        // name.
        this.columnNames.add("rowid");
        this.variables.put("rowid", "rowid");
        return true;
    }

    public boolean loadRows() {
        String[] ary = new String[columnNames.size()];
        columnNames.toArray(ary);
        String[] selectionValues = null;
        Cursor cursor;
        String query = (PageUtils.containsPlaceholder(this.pageInfo.getWhere()))
                ? PageUtils.resolveExpression(this.pageInfo.getPageData(), this.pageInfo.getWhere(), null)
                : this.pageInfo.getWhere();
        query = (TemplateResolver.isDynamic(query)) ? TemplateResolver.resolve(query, null) : query;

        try {
            // This logs the where clause as configured, before placeholder and template
            // resolution.
            Logger.log("dbdebug", "dbtableviewlist : SELECT FROM " + this.pageInfo.getTablename() + " WHERE " + this.pageInfo.getWhere());
            // Grouped lists sort by the group column ascending, so rows sharing a group value come
            // out together; the page's own order is not used then.
            if (this.grouped) {
                cursor = LocalDbManager.getInstance().query(
                        this.pageInfo.getTablename(),
                        ary,
                        query,
                        selectionValues,
                        null,
                        null,
                        this.groupBy + " ASC");
            } else {
                cursor = LocalDbManager.getInstance().query(
                        this.pageInfo.getTablename(),
                        ary,
                        query,
                        selectionValues,
                        null,
                        null,
                        this.pageInfo.getOrder());
            }
        } catch (IllegalStateException e) {
            LocalDbManager.getInstance().open(AppMgr.getInstance().getContext());
            if (this.grouped) {   //sort by group
                cursor = LocalDbManager.getInstance().query(
                        this.pageInfo.getTablename(),
                        ary,
                        query,
                        selectionValues,
                        null,
                        null,
                        this.groupBy + " ASC");
            } else {
                cursor = LocalDbManager.getInstance().query(
                        this.pageInfo.getTablename(),
                        ary,
                        query,
                        selectionValues,
                        null,
                        null,
                        this.pageInfo.getOrder());
            }
        }

        if (cursor == null) {
            return false;
        }
        // pageSize is reused to hold the total number of matching rows.
        pageSize = cursor.getCount();
        int countPerPage;
        if (this.grouped) {
            countPerPage = this.pageSize;
            // Grouped lists read every row with no 25-row limit, and an empty result still returns
            // true.
            for (int i = 0; i < countPerPage; i++) {
                cursor.moveToPosition(i);
                NSDictionary line = MobListUtils.readCursorRow(cursor, this.variables, this.primaryKey);
                this.rowDataMap.put(Integer.toString(this.rowIndex + i), line);
                // Each row is read twice, so rowDataMap (keyed from rowIndex) and rowCache (keyed
                // by group value) hold separate dictionaries.
                NSDictionary newLine = MobListUtils.readCursorRow(cursor, this.variables, this.primaryKey);
                rowCache.put(newLine.get(this.groupBy).toString(), newLine);
                this.pageOffset++;

            }

        } else {

            // No rows in the flat case returns false, which makes the caller show the blank list.
            if (pageSize <= 0) {
                cursor.close();
                return false;
            }
            // Example: 30 rows set hasMore, and the first 25 are read here with pageOffset ending
            // at 25; hasMoreRecords later reads the remaining 5.
            if (cursor.getCount() > 25) {
                this.hasMore = true;
            } else {
                this.hasMore = false;
            }
            //read at most 25 rows for the first page

            if (this.pageSize < 25) {
                for (int i = 0; i < this.pageSize; i++) {
                    cursor.moveToPosition(i);
                    NSDictionary line = MobListUtils.readCursorRow(cursor, this.variables, this.primaryKey);
                    this.rowDataMap.put(Integer.toString(i), line);
                    this.pageOffset++;
                }

            } else {
                for (int i = 0; i < 25; i++) {
                    cursor.moveToPosition(i);
                    NSDictionary line = MobListUtils.readCursorRow(cursor, this.variables, this.primaryKey);
                    this.rowDataMap.put(Integer.toString(i), line);
                    this.pageOffset++;
                }

            }
        }
        cursor.close();
        return true;
    }


    /**
     * Applies the action's "localwhere" and "order" and loads the list again with them. Returns
     * -1 without loading when the action gives neither.
     */
    public int loadLocalRecords(NSDictionary action) {
        // The list is refreshed only when the filter actually changed something.
        int result = applyLocalFilter(action);
        if (result > 0) {
            refresh();
        }
        return result;
    }


    /**
     * Replaces only the parts the action gives: "localwhere" replaces the where clause and "order"
     * the sort, and a missing value keeps the current one. It rebuilds the query and returns 1, or
     * returns -1 when neither is given, without loading rows either way.
     */
    public int applyLocalFilter(NSDictionary action) {
        a_2 filterParams = new a_2(action);
        String whereClause = filterParams.r("localwhere");
        String orderByClause = filterParams.r("order");
        if (whereClause == null && orderByClause == null) {
            return -1;
        }
        if (whereClause != null) {
            this.pageInfo.setWhere(whereClause);
        }
        if (orderByClause != null) {
            this.pageInfo.setOrder(orderByClause);
        }
        buildQuery();
        return 1;
    }


}
