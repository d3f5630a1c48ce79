/*
 * Loads list rows from a remote table in pages through CommMgr, with answers coming back through
 * the registered remote callback. loadMoreRecords first validates the cached table schema and
 * builds the field list, then fetchRecords resolves the where clause and asks for a page starting
 * at pageOffset. setRecords stores each returned record in rowDataMap and advances pageOffset. It
 * then either renders the list or, when showMore set refreshPending, appends the new rows to the
 * existing list.
 */
package com.beldevio.android.appexe.UIParts.ListFactory;

import android.content.Context;
import android.os.SystemClock;
import android.widget.LinearLayout;

import com.dd.plist.NSObject;
import com.dd.plist.NSNumber;
import com.dd.plist.NSDictionary;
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
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteDBListView extends DBListView {

  private String keyField;

  private int pageSize2;

  private boolean refreshPending;

  private Multimap<String, Object> recordMap;

  private RemoteDBCallBackListener remoteCallback;

  private long lastLoadTime;

  private void showAlert(String title, String message) {

    MobAlertDialog alert = new MobAlertDialog(AppMgr.getInstance().getContext(), title, message);
    alert.show();

  }

  /**
   * The where clause is resolved in the same way as in fetchRecords. The "beldevio" service (any
   * case) uses getNumberOfRecords with the page order; any other service uses the plugin variant.
   * A where of "null=0" sends no request after the callback has been registered.
   */
  private void getNumberofRecords() {

    int token = 10;
    String callBackId = CommMgr.getInstance().getCallbacks().generateRequestKey(token);

    CommMgr.getInstance().getCallbacks().registerDbCallback(remoteCallback, callBackId);

    String where = "";
    if (PageUtils.containsPlaceholder(pageInfo.getWhere())) {
      where = PageUtils.resolveExpression(pageInfo.getPageData(), pageInfo.getWhere(), null);
    } else
      where = pageInfo.getWhere();
    if (TemplateResolver.isDynamic(where))
      where = TemplateResolver.resolve(where, null);
    if (!where.equalsIgnoreCase("null=0")) {
      if (pageInfo.getServiceName().equalsIgnoreCase("beldevio"))
        CommMgr.getInstance()
            .getNumberOfRecords(pageInfo.getServiceName(), pageInfo.getTablename(),
                where,
                callBackId, pageInfo.getOrder(), 3);
      else
        CommMgr.getInstance().getNumberOfRecordsPlugin(pageInfo.getServiceName(), pageInfo.getTablename(), where,
            callBackId, 3);
    }
  }

  protected RemoteDBListView() {
    super(null, null, null, 0);
  }
  public void onRecordCount(int maxCount) {

  }
  /**
   * The result comes only from AppMgr's refreshConnection; the hasMore flag set by setRecords is
   * not consulted.
   */
  @Override
  public boolean hasMoreRecords() {
    if (AppMgr.getInstance().refreshConnection()) {
      return true;
    }
    return false;
  }

  /**
   * A null or empty response reports a count of 0, and more than 1000 records reports 1000.
   * pageOffset grows by one for each stored record, so the next fetch continues after the last row
   * kept.
   */
  public void setRecords(Context context, NSDictionary lb, DataPageLayout page, JSONArray response) {
    if (response != null) {
      int totalRecords = response.length();
      if (totalRecords <= 0)
        onRecordCount(0);
      if (totalRecords > 1000)
        onRecordCount(1000);
      this.pageSize = response.length();
      if (grouped) {
        try {
          // Grouped records are converted twice: once into rowDataMap and once into recordMap
          // under their keyField value. A failing record stops the loop, but showAccordian still
          // runs with what was collected.
          for (int index = 0; index < pageSize; index++) {
            rowDataMap.put(Integer.toString(rowIndex + index), CommMgrUtil.jsonToMap((JSONObject) response.get(index)));
            NSDictionary p = CommMgrUtil.jsonToMap((JSONObject) response.get(index));
            recordMap.put(p.objectForKey(keyField).toString(), p);
            pageOffset++;
          }
        } catch (Exception e) {
          Logger.e(e);
          onRecordCount(-1);
        }
        showAccordian(context, lb, page, recordMap, 0);
      } else {
        // One extra record beyond the page size signals that more are available
        if (response.length() > 25) {
          // For example, a 26-record response keeps 25 rows and sets hasMore, while a 10-record
          // response keeps all 10 and clears it.
          pageSize--;
          hasMore = true;
        } else
          hasMore = false;
        try {
          for (int index = 0; index < pageSize; index++) {
            rowDataMap.put(Integer.toString(rowIndex + index), CommMgrUtil.jsonToMap((JSONObject) response.get(index)));
            pageOffset++;
          }
        } catch (Exception e) {
          Logger.e(e);
          onRecordCount(-1);
        }
        // refreshPending set by showMore makes these rows append to the current list instead of
        // rebuilding it.
        if (refreshPending) {
          refreshPending = false;
          appendRows(getListView());
        } else {
          renderList();
        }
      }
    } else {
      onRecordCount(0);
    }
  }

  /**
   * Returns false after an alert when the table has no cached definition. Otherwise it walks every
   * schema entry, building the comma-separated field list stored in pageInfo. The entry whose
   * primary flag is true becomes primaryKey, and each other entry adds to columnTitles. A missing
   * primary flag makes the NSNumber unboxing throw.
   */
  public boolean loadTableSchema() {
    if (LocalDbManager.getInstance().getCachedTable(pageInfo.getTablename()) == null) {
      showAlert("Table Name " + pageInfo.getTablename() + " Error", "Re-check the tablename : " + pageInfo.getTablename() + " and compare it with page editor. ");
      return false;
    }

    NSObject[] schemaFields = LocalDbManager.getInstance().getCachedTable(pageInfo.getTablename()).getArray();
    if (schemaFields == null) {
      showAlert("Internal Error", "Re-check the tablename : " + pageInfo.getTablename() + " table definitions might be empty ");
      return false;
    }
    StringBuilder fields = new StringBuilder();
    for (NSObject fieldDef : schemaFields) {
      NSDictionary currentField = (NSDictionary) fieldDef;
      a_2 field = new a_2(currentField);
      columnNames.add(field.r("fieldname"));
      fields.append(field.r("fieldname"));
      fields.append(",");
      variables.t(field.r("fieldname"), field.r("dbType"));
      if (((NSNumber) field.objectForKey("primary")).boolValue()) {
        primaryKey = field.r("fieldname");
      } else
        columnTitles.add(field.r("dbType"));
    }
    try {
      // With no schema entries the builder is empty, so deleteCharAt throws; the exception is
      // ignored and the field list stays empty.
      fields.deleteCharAt(fields.length() - 1);
    } catch (Exception e) {
    }

    pageInfo.setFields(fields.toString());
    return true;
  }

  public void loadPage(int pageSize) {
    if (pageSize > 0)
      pageSize2 = pageSize;
    fetchRecords();
  }

  public void fetchRecords() {
    // Ignore requests made within a second of the previous one
    long now = SystemClock.elapsedRealtime();
    // For example, with lastLoadTime 5000 and a call at 5600, the gap of 600 ms is under 1000 and
    // nothing is sent.
    if (now - this.lastLoadTime < 1000) {
      return;
    }
    lastLoadTime = SystemClock.elapsedRealtime();
    ContDBAction.lastRequest = null;
    int token = 10;
    String callBackId = CommMgr.getInstance().getCallbacks().generateRequestKey(token);

    CommMgr.getInstance().getCallbacks().registerDbCallback(remoteCallback, callBackId);
    String where = "";
    if (PageUtils.containsPlaceholder(pageInfo.getWhere())) {
      where = PageUtils.resolveExpression(pageInfo.getPageData(), pageInfo.getWhere(), null);
    } else
      where = pageInfo.getWhere();
    if (TemplateResolver.isDynamic(where))
      where = TemplateResolver.resolve(where, null);

    if (!where.equalsIgnoreCase("null=0")) {
      // Grouped lists are ordered ascending by keyField so that records with the same key arrive
      // together; other lists use the page's order.
      if (grouped) {
        CommMgr.getInstance()
            .remoteSelectPaged(pageInfo.getServiceName(), pageInfo.getTablename(), where, keyField + " ASC",
                pageInfo.getFields(), callBackId, 10, 26, pageOffset);
      } else
        CommMgr.getInstance()
            .remoteSelectPaged(pageInfo.getServiceName(), pageInfo.getTablename(), where, pageInfo.getOrder(),
                pageInfo.getFields(), callBackId, 10, 26, pageOffset);
    }
  }

  @Override
  protected boolean loadMoreRecords() {
    if (loadTableSchema()) {
      fetchRecords();
    } else {
      getListView().removeAllViews();
      getListView()
          .addView(MobListUtils.createRowContainer(R.layout.blanklist),
              new LinearLayout.LayoutParams(-1, -2));
    }
    // Always returns false, whether the schema loaded or the list was replaced by a blank row
    // container.
    return false;
  }

  @Override
  public void showMore() {
    if (hasMoreRecords()) {
      MobButton refreshButton = (MobButton) getListView().findViewById(65535);
      if (refreshButton != null) {
        getListView().removeView(refreshButton);
      }
      int rowIndex = pageOffset + 25;
      int pageSize = pageSize2;
      // The flag is set before fetchRecords. If that call falls inside the one-second window, no
      // request is sent and the flag stays set for the next response.
      refreshPending = true;
      fetchRecords();
    }
  }

}
