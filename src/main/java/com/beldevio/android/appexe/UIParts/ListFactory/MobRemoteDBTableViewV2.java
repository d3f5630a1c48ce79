/*
 * Shows rows fetched from a remote data service as a list, either flat or grouped into an
 * accordion, and loads them asynchronously. reloadFromServer reads the field definitions from the
 * locally cached table to set the selected fields, then sendQuery registers callBackListener under
 * a fresh request key and asks CommMgr for a page. The listener passes the returned JSON rows to
 * onRowsReceived, which fills rowDataMap (and rowCache when grouped) and renders them; errors and
 * empty results go to showQueryError, which alerts and blanks the list. pageOffset carries the
 * paging position from one request to the next, and applyRemoteFilter swaps the where and order
 * before a refresh.
 */
package com.beldevio.android.appexe.UIParts.ListFactory;

import android.content.Context;
import android.widget.LinearLayout;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;
import com.dd.plist.NSNumber;
import com.dd.plist.NSDictionary;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import c.d.a.a_2;

import com.beldevio.android.appexe.Actions.ContDBAction;
import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.listeners.RemoteDBCallBackListener;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.EncodedBlobs;
import com.beldevio.android.appexe.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobRemoteDBTableViewV2 extends DBListView {

    private String groupBy = null;
    int rowOffset = 0;
    /**
     * Rows keyed by the value of their group column, with several rows per key kept in arrival
     * order; this is what showAccordian renders.
     */
    private Multimap<String, Object> rowCache = ArrayListMultimap.create();
    private RemoteDBCallBackListener callBackListener;

    public MobRemoteDBTableViewV2(final Context context, final NSDictionary action, final DataPageLayout page) {
        super(context, action, page, 5);
        if(action.containsKey("Group")){
            NSArray groups = (NSArray) action.get("Group");
            NSDictionary groupBy = (NSDictionary) groups.objectAtIndex(0);
            // Only the first Group entry is read, and the brackets are stripped so the name
            // matches the row keys and the sort text.
            if(groupBy.containsKey("Groupby")){
                this.groupBy = groupBy.get("Groupby").toString();
                this.groupBy = this.groupBy.replace("[", "");
                this.groupBy = this.groupBy.replace("]", "");
            }
        }
        // Routes the server's replies to this view: errors go to showQueryError and row results go
        // to onRowsReceived, while onSuccess does nothing.
        this.callBackListener = new RemoteDBCallBackListener() {
            @Override

            public void OnErrorCallback(CommServerHandler.CommResult response)
            {
                // the service name check has no effect; the error is always reported
                pageInfo.getServiceName().equalsIgnoreCase("beldevio");
                showQueryError();
            }


            @Override
            public void onRowsResult(JSONArray rows) {
                // The constructor's context, action and page are captured here because a grouped
                // display needs them to build the accordion.
                onRowsReceived(context, action, page, rows);
            }

            @Override
            public void onSuccess(int number) {

            }
        };
    }

    private void showAlert(String title, String message) {
        new MobAlertDialog(AppMgr.getInstance().getContext(), title, message).show();
    }

    @Override
    public boolean hasMoreRecords() {
        // The answer reflects only whether the connection could be refreshed, not whether the
        // server has further rows.
        if (!AppMgr.getInstance().refreshConnection()) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean loadMoreRecords() {
        // The request is asynchronous, so rows arrive later through the callback and the method
        // returns false at once.
        reloadFromServer();
        return false;
    }

    /**
     * Removes the "more" button and requests the next page from the server.
     */
    @Override
    public void showMore() {
        if (this.hasMoreRecords()) {
            // The "more" button is found by its fixed view id and removed, if present, before the
            // next page is requested.
            MobButton moreButton = (MobButton) getListView().findViewById(65535);
            if (moreButton != null) {
                getListView().removeView(moreButton);
            }
            int rowsStart = this.pageOffset + 25;
            int rowsToReturn = this.rowOffset;
            // pageOffset has already been advanced by the previous onRowsReceived, so the request
            // continues after the rows already shown.
            sendQuery(buildQuery());
        }
    }


    public void onRowsReceived(Context context, NSDictionary action, DataPageLayout page, JSONArray response) {
        // A null or empty response shows the query error and a blank list.
        if (response != null && response.length() > 0) {
            this.pageSize = response.length();
            if (this.grouped) {
                try {
                    for (int i = 0; i < this.pageSize; i++) {
                        // Each JSON row is converted twice: one copy goes into rowDataMap keyed
                        // from rowIndex, the other into rowCache under its group value.
                        this.rowDataMap.put(Integer.toString(this.rowIndex + i), CommMgrUtil.jsonToMap((JSONObject) response.get(i)));
                        NSDictionary line = CommMgrUtil.jsonToMap((JSONObject) response.get(i));
                        rowCache.put(line.get(this.groupBy).toString(), line);
                        this.pageOffset++;
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                    showQueryError();
                }
                // This runs after the catch, so a failing row stops the loop but the accordion is
                // still built from the rows cached up to that point.
                showAccordian(context, action, page, rowCache, 0);

            } else {
                // When more than 25 rows arrive, one is dropped: 26 rows give pageSize 25, so keys
                // 0 to 24 are stored and pageOffset grows by 25.
                if (this.pageSize > 25) {
                    this.pageSize--;
                }
                try {
                    for (int i = 0; i < this.pageSize; i++) {
                        // Keys restart at 0 for every response, so a new page replaces the earlier
                        // entries that share those keys.
                        this.rowDataMap.put(Integer.toString(i), CommMgrUtil.jsonToMap((JSONObject) response.get(i)));
                    }
                    this.pageOffset += this.pageSize;

                } catch (Exception e) {
                    Logger.logError(e);
                    // The detailed message appears only when EncodedBlobs.enabled is set, but
                    // showQueryError runs either way, and the return skips renderList.
                    if (EncodedBlobs.enabled) {
                        new MobAlertDialog(AppMgr.getInstance().getContext(),
                        "Query Error on " + pageInfo.getServiceName(),
                        "Select from " + pageInfo.getTablename() + "(table) where " + pageInfo.getWhere() + " returns invalid results. This auto message is for testing instanceand is not available on production instance."
                        ).show();
                    }
                    showQueryError();
                    return;
                }
                this.renderList();
            }
        } else {
            if (EncodedBlobs.enabled) {
                new MobAlertDialog(AppMgr.getInstance().getContext(),
                        "Query Error on " + pageInfo.getServiceName(),
                        "Select from " + pageInfo.getTablename() + "(table) where " + pageInfo.getWhere() + " returns zero result. This auto message is for testing instanceand is not available on production instance."
                ).show();
            }
            this.showQueryError();
        }
    }

    public boolean loadTableFields() {
        // A table missing from the local cache is reported as a table-name error and nothing is
        // sent.
        if (LocalDbManager.getInstance().getCachedTable(this.pageInfo.getTablename()) == null) {
            showAlert("Table Name " + this.pageInfo.getTablename() + " Error",
                    "Re-check the tablename : " + this.pageInfo.getTablename() + " and compare it with page editor. ");
            return false;
        }
        NSObject[] fieldDefs = LocalDbManager.getInstance().getCachedTable(this.pageInfo.getTablename()).getArray();
        if (fieldDefs == null) {
            showAlert("Internal Error",
                    "Re-check the tablename : " + this.pageInfo.getTablename() + " table definitions might be empty ");
            return false;
        }
        a_2 fieldDef;
        StringBuilder sbFields = new StringBuilder();
        // Example: fields id, name and qty produce "id,name,qty", which setFields stores as the
        // list of selected fields sent with the request.
        for (NSObject fd : fieldDefs) {
            fieldDef = new a_2((NSDictionary) fd);
            this.columnNames.add(fieldDef.r("fieldname"));
            sbFields.append(fieldDef.r("fieldname")).append(",");
            this.variables.put(fieldDef.r("fieldname"), fieldDef.r("dbType"));
            if ((((NSNumber) fieldDef.get("primary"))).boolValue()) {
                this.primaryKey = fieldDef.r("fieldname");
            } else {
                this.columnTitles.add(fieldDef.r("dbType"));
            }
        }
        // The trailing comma is removed; an empty definition list leaves an empty string.
        if (sbFields.length() > 0) {
            sbFields.deleteCharAt(sbFields.length() - 1);//remove last ","
        }
        this.pageInfo.setFields(sbFields.toString());
        return true;

    }

    /**
     * report this query error
     */
    public void showQueryError() {
        showAlert("Query Error",
                "Error on " + pageInfo.getServiceName() + " Select from " + pageInfo.getTablename() + "(table) where " + pageInfo.getWhere() + " returns invalid results."
        );
        // After the alert, the list is replaced with a single blank-list row.
        getListView().removeAllViews();
        getListView().addView(MobListUtils.createRowContainer(com.tsl.tfpdev.R.layout.blanklist), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void reloadFromServer() {
        // The filter is built before the fields load, but it is sent only when loadTableFields
        // succeeds.
        String query = this.buildQuery();
        boolean loaded = false;

        if (this.loadTableFields()) {
            //Get selected fields and save what is for primary key
            loaded = true;
            this.sendQuery(query);
        } else {
            loaded = false;
        }
        if (!loaded) {
            this.getListView().removeAllViews();
            getListView().addView(MobListUtils.createRowContainer(com.tsl.tfpdev.R.layout.blanklist), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }


    public void sendQuery(String filter) {

        ContDBAction.lastRequest = null;
        String query = (TemplateResolver.isDynamic(filter)) ? TemplateResolver.resolve(filter, null) : filter;
        // Every request registers the same listener under a new key, and that key is what links
        // the reply back to this view.
        String callbackKey = CommMgr.getInstance().getCallbacks().generateRequestKey(10);
        CommMgr.getInstance().getCallbacks().registerDbCallback(this.callBackListener, callbackKey);
        // Grouped lists sort by the group column ascending, otherwise by the page's order; both
        // requests pass pageOffset as the starting position.
        if (this.grouped) {
            CommMgr.getInstance().remoteSelectPaged(this.pageInfo.getServiceName(),
                    this.pageInfo.getTablename(),
                    query,
                    this.groupBy + " ASC",
                    this.pageInfo.getFields(),
                    callbackKey,
                    10,
                    26, this.pageOffset);
        } else {
            CommMgr.getInstance().remoteSelectPaged(this.pageInfo.getServiceName(),
                    this.pageInfo.getTablename(),
                    query,
                    this.pageInfo.getOrder(),
                    this.pageInfo.getFields(),
                    callbackKey,
                    10,
                    26, this.pageOffset);
        }
    }


    /**
     * Applies the action's "remotewhere" and "order" and requests the list again from the server.
     * Returns -1 without a request when the action gives neither.
     */
    public int loadRemoteRecords(NSDictionary action) {
        int result = applyRemoteFilter(action);
        if (result > 0) {
            refresh();
        }
        return result;
    }


    /**
     * Replaces only what the action gives: "remotewhere" replaces the where clause and "order" the
     * sort, and a missing value keeps the current one. It rebuilds the query and returns 1, or
     * returns -1 when neither is present, and sends nothing itself.
     */
    public int applyRemoteFilter(NSDictionary action) {
        a_2 filterParams = new a_2(action);
        String remoteWhereClause = filterParams.r("remotewhere");
        String orderByClause = filterParams.r("order");
        if (remoteWhereClause == null && orderByClause == null) {
            return -1;
        }
        if (remoteWhereClause != null) {
            this.pageInfo.setWhere(remoteWhereClause);
        }
        if (orderByClause != null) {
            this.pageInfo.setOrder(orderByClause);
        }
        buildQuery();
        return 1;


    }


}
