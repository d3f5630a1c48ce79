/*
 * Shows a remote table either as a paged RecyclerView list or, when the definition sets
 * isAccordian, as an expandable list grouped by the Groupby field. The constructor parses the
 * definition, top-level keys first and then each Group entry, into table, service, where, sort,
 * header and cell settings. It then loads the local schema for the table and starts the first
 * fetch. fetchRows posts a remoteselect request for one page of 30 rows at a time, queuing pages
 * asked for meanwhile, and scrolling onto the trailing null placeholder row asks for the next
 * page. Servers older than 4.0 get fetchRowsLegacy instead, a single unpaged GET, and every
 * response refills rows and displayedRows before rebuilding the adapter or the accordion.
 */
package com.beldevio.android.appexe.UIParts.RecyclerView;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import c.d.a.a_2;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.Actions.ActionRunner;
import com.beldevio.android.appexe.UIParts.ListFactory.ExpandableRowAdapter;
import com.beldevio.android.appexe.UIParts.BaseProperties;
import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.UIParts.MobUIProperty;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.TableDefCache;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.crypto.CryptoUtils;
import com.beldevio.android.appexe.utils.CertTrustManager;
import com.beldevio.android.appexe.utils.EncodedBlobs;
import com.beldevio.android.appexe.utils.Logger;

import com.tsl.tfpdev.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobRecycleView extends LinearLayout
{

    /**
     * One RecordCellDef dictionary per Group entry that has one, in Group order; the list is
     * passed to each MyRecyclerViewAdapter built here.
     */
    private ArrayList<NSDictionary> recordCellDefs = new ArrayList<>();
    private LinearLayout accordionContainer;
    /**
     * Positions of accordion sections the user collapsed; updateListLayout subtracts their rows
     * from the computed height. setupAccordion starts it empty each time.
     */
    private List<Integer> collapsedGroups;
    /**
     * Fixed accordion height from updateListLayout. When flexibleHeight is false but the
     * definition has no rowHeight it is not recomputed and keeps its previous value, 0 before any
     * calculation.
     */
    private int totalHeight;

    /**
     * Maps each group value to its rows, built by prepareAccordionData; sectionNames holds the
     * same keys in the multimap's keySet order and gives each section its position.
     */
    private Map<String, List<Object>> sectionMap;
    private List<String> sectionNames;
    private ExpandableListAdapter listAdapter;
    private ExpandableListView expandableListView;
    /**
     * 0 for plain, 1 for grouped, -1 for any other TableStyle. It stays 0 when TableStyle is
     * absent, and getListLayoutParam fills the height only for 0.
     */
    private  int tableStyle;
    private  String headerText;
    private  String footerText;
    private  TextView headerView;
    private  TextView footerView;
    private  int sectionHeaderHeight = 30; /* default */
    private  int sectionFooterHeight = 30; /* default */
    /**
     * Elements of the definition's Group array; parseListDefinition reads the first entry for
     * Groupby and flexibleHeight, and applyPageDefinition walks all of them.
     */
    private  NSObject groupItems[];
    private  String tableName;
    private  String serviceName;
    /**
     * Row field whose value picks a row's accordion section, with square brackets removed; in
     * accordion mode it is also the sort column.
     */
    private String groupBy;

    private NSDictionary definition;
    private DataPageLayout page;
    /** The list's frame from its definition, scaled for the page. */
    private BaseProperties baseProperties;
    public TextView emptyView;
    private Context context;
    public Multimap<String, Object> sectionData;

    /**
     * rowarray values collected from the Group entries; updateListLayout reads the height of the
     * first cell of the first one.
     */
    private ArrayList<NSArray> rowArrays = new ArrayList<>();
    private String whereClause;

    protected ArrayList<String> fieldNames = new ArrayList<>();
    /**
     * Passed to each adapter; the constructor fills it from the cached table definition, handing
     * over each field's fieldname and dbType.
     */
    private a_2 tableSchema = new a_2();
  /**
   * Sent as the request's order. It comes from the definition or setSortOrder, and accordion mode
   * overwrites it with groupBy ASC, which then stays for later fetches.
   */
  private String sortOrder;
    /**
     * Every row received since the last first-page load. displayedRows is what the adapter shows:
     * in paged mode the same rows plus a trailing null placeholder, in legacy mode at most the
     * first 25.
     */
    public List<NSDictionary> rows;
    private List<NSDictionary> displayedRows;
    /**
     * Read once from isAccordian in the constructor; it picks the inflated layout, whether limit
     * and offset are sent, and how responses are rendered.
     */
    boolean accordionMode = false;
    private ProgressDialog progressDialog;
    /**
     * Row count of the last fetchRows response; a value equal to PAGE_SIZE tells the scroll
     * listener another page may exist.
     */
    private int rowCount;
    private MyRecyclerViewAdapter recyclerAdapter;
    /**
     * True while a fetchRows request is in flight; fetchRows calls made meanwhile only queue their
     * page in pendingPages.
     */
    private boolean isLoading;
    /**
     * Keeps the scroll listener from acting twice. It is set when the listener acts and cleared by
     * refresh, swipe refresh, an error with nothing queued, and any response other than a
     * non-empty first page.
     */
    private boolean loadingMore = false;
    /**
     * Set after the first adapter build so later offset-0 loads, which build a new adapter each
     * time, do not add the divider decoration again.
     */
    private boolean dividerAdded = false;
    RequestQueue requestQueue;
    public CustomRecyclerview recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * FIFO of pages whose fetch was asked for while a request was running; the response and error
     * listeners take them out one at a time.
     */
    private Queue<DataPageLayout> pendingPages;
    /**
     * pageSize is the row count per request (30); pageOffset is the offset of the latest requested
     * page, advanced by loadNextPage and rolled back when that page fails.
     */
    private int pageSize;
    private int pageOffset;

    /**
     * Returns the elements of the NSArray stored under key, matched ignoring case, or null when no
     * array value has that key. Values that are not arrays are skipped, and if several keys match,
     * the last one in allKeys order wins.
     */
    private NSObject[] getGroupItems(NSObject object, String key) {
        NSObject groupItems[] = null;
        NSDictionary json = (NSDictionary) object;

        String dKeys[]=json.allKeys();

        for (String k :dKeys){
            if(json.objectForKey(k).getClass().equals(NSArray.class)){
                if(k.equalsIgnoreCase(key.toString())){
                    groupItems=((NSArray)json.objectForKey(k)).getArray();
                }
            }
        }

        return groupItems;
    }

    /**
     * Advances pageOffset before fetching, e.g. from 30 to 60 with pageSize 30, so the request
     * asks for rows 60 to 89. If that request fails, the error listener undoes the step.
     */
    private void loadNextPage() {
        pageOffset += pageSize;
        fetchRows(page, pageSize, pageOffset);
    }

  /**
   * Requests limit rows from offset for page. The dataset carries servicename, database, table,
   * the page's where when not blank, order, and outside accordion mode limit and offset, so
   * accordion mode always asks for the whole table sorted by groupBy. Only offset 0 detaches the
   * adapter and shows the blocking progress dialog; later pages append without it.
   */
  public void fetchRows(final DataPageLayout page, final int limit, final int offset) {
    if (!isLoading) {
      isLoading = true;

      // A first page replaces the list, so the old adapter is detached now and the non-cancelable
      // dialog stays until the response or error arrives.
      if (offset == 0) {
        if (recyclerView != null) {
          recyclerView.setAdapter(null);
        }

        // close any dialog that is still showing before opening a new one
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
          progressDialog = null;
        }

        progressDialog = new ProgressDialog(AppExeMain.getInstance());
        progressDialog.setTitle("wait..");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The custom layout is set after show() and replaces the dialog's default content;
        // indicator_gray must be an animation-list drawable for the AnimationDrawable cast below.
        progressDialog.setContentView(R.layout.customizeprogressdialog);
        ImageView imageView = (ImageView)progressDialog.findViewById(R.id.main_progress);
        imageView.setBackgroundResource(R.drawable.indicator_gray);
        TextView text = (TextView)progressDialog.findViewById(R.id.textView111);
        text.setText("");
        AnimationDrawable animationDrawable = (AnimationDrawable)imageView.getBackground();
        animationDrawable.start();
      }

      final NSDictionary commandData = new NSDictionary();
      commandData.put("command", new NSString("remoteselect"));
      final CommMgrUtil commmmgrutil = CommMgrUtil.getInstance();
      commmmgrutil.setContext(AppExeMain.getInstance());
      final NSDictionary dataSet = new NSDictionary();
      dataSet.put("servicename", new NSString(serviceName));
      dataSet.put("database", new NSString(commmmgrutil.getDbName()));
      dataSet.put("table", new NSString(tableName));

      // A blank or null where leaves the key out of the dataset, which then selects without a
      // filter.
      if (page.getWhere() != null) {
        if (!page.getWhere().trim().equalsIgnoreCase("")) {
          dataSet.put("where", new NSString(page.getWhere()));
        } else {
          dataSet.remove("where");
        }
      }

      // Accordion sections need rows ordered by their group value, so sortOrder is overwritten
      // here for this and every later fetch.
      if (accordionMode) {
        sortOrder = groupBy + " ASC";
      }

      if (sortOrder != null) {
        dataSet.put("order", new NSString(sortOrder));
      }

      if (!accordionMode) {
        dataSet.put("limit", new NSNumber(limit));
        dataSet.put("offset", new NSNumber(offset));
      }


      // The request goes to the llcomm URL plus post; the parameters travel in the form body built
      // by getParams.
      final String url = CommMgr.getInstance().llcommUrl + "post";

      StringRequest req = new StringRequest(Request.Method.POST, url,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            // Cleared first so that a queued fetch started just below is sent instead of being
            // queued again.
            isLoading = false;
            // While pages are queued, this response is dropped unparsed. The oldest queued page is
            // fetched with this call's limit and offset, and the progress dialog stays up. Only a
            // response that finds the queue empty is rendered. E.g. with two reloads during one
            // request, the first two responses are dropped and the third is shown.
            // The offset is the current pageOffset instead, so a refresh queued meanwhile starts at 0.
            if (!pendingPages.isEmpty()) {
              if (recyclerView != null) {
                recyclerView.setAdapter(null);
              }
              fetchRows(pendingPages.poll(), limit, pageOffset);
            } else {
              if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
              }

              Logger.debug("Answer Of RemoteSelect", response);
              try {

                JSONObject jobj = new JSONObject(response);
                String ret = jobj.getString("ret");
                JSONObject retdic = jobj.getJSONObject("retdic");
                // A substring test on the raw text; a response without that text leaves both lists
                // as they are.
                if (response.contains("rows")) {
                  JSONArray rowDataArray = retdic.getJSONArray("rows");
                  rowCount = rowDataArray.length();


                  // A non-empty first page just clears both lists. Otherwise a first page clears
                  // them when something is shown, a later page drops the trailing null placeholder
                  // before appending, and accordion mode clears them. E.g. offset 30 with 12 rows:
                  // the placeholder goes, 12 rows are appended and a new placeholder is added
                  // below.
                  if (rowCount > 0 && offset == 0) {
                    displayedRows.clear();
                    rows.clear();
                  } else {
                    if (displayedRows != null && !displayedRows.isEmpty() && !accordionMode) {
                      if (offset == 0) {
                        displayedRows.clear();
                        rows.clear();
                      } else {
                        // Remove the trailing null placeholder row
                        displayedRows.remove(displayedRows.size() - 1);
                        recyclerAdapter.notifyItemRemoved(displayedRows.size());
                      }

                      recyclerAdapter.notifyDataSetChanged();
                    } else if (accordionMode) {
                      displayedRows.clear();
                      rows.clear();
                    }
                    // Only this branch resets loadingMore; a non-empty first page follows refresh,
                    // swipe refresh or construction, which leave it false.
                    loadingMore = false;
                  }

                  for (int i = 0; i < rowDataArray.length(); i++) {
                    NSDictionary jobject = CommMgrUtil.jsonToMap((JSONObject) rowDataArray.get(i));
                    rows.add(jobject);
                    displayedRows.add(jobject);
                  }
                }

                if (ret.equalsIgnoreCase("ACK")) {


                  // The grouping is rebuilt from all rows on each response, keyed by the string
                  // value of the groupBy field; ArrayListMultimap keeps rows of one section in
                  // arrival order.
                  if (accordionMode) {
                    sectionData = ArrayListMultimap.create();
                    for (int i = 0; i < rows.size(); i++) {

                      sectionData.put(rows.get(i).objectForKey(groupBy).toString(), rows.get(i));
                    }
                    setupAccordion(context, definition, PageUtils.getCurrentPage(), sectionData);
                  } else {
                    // null entry acts as a trailing placeholder row
                    displayedRows.add(null);
                    // A first page builds a new adapter, layout manager and divider; later pages
                    // give the whole displayedRows list to updateRows together with this call's
                    // limit and offset.
                    if (offset == 0) {
                      recyclerAdapter = new MyRecyclerViewAdapter(displayedRows, recordCellDefs, context, recyclerView, footerText, page, tableSchema);
                      recyclerView.setLayoutManager(new LinearLayoutManager(context));
                      DividerItemDecoration horizontalDecoration = new DividerItemDecoration(recyclerView.getContext(),
                        DividerItemDecoration.VERTICAL);
                      Drawable horizontalDivider = ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.horizontal_divider);
                      horizontalDecoration.setDrawable(horizontalDivider);
                      if (!dividerAdded) {
                        recyclerView.addItemDecoration(horizontalDecoration);
                      }
                      recyclerView.setAdapter(recyclerAdapter);
                      dividerAdded = true;
                    } else {
                      recyclerAdapter.updateRows(displayedRows, limit, offset);
                    }
                  }

                  // Header and footer are only ever made visible in this class, so once shown they
                  // stay shown across later loads.
                  if (!accordionMode && headerText != null && headerText.length() > 0) {
                    headerView.setVisibility(VISIBLE);
                    headerView.setHeight(sectionHeaderHeight);
                    headerView.setText(headerText);
                  }

                  if (!accordionMode && footerText != null && footerText.length() > 0) {
                    swipeRefreshLayout.setPaddingRelative(0, 0, 0, 120);
                    footerView.setVisibility(VISIBLE);
                    footerView.setHeight(sectionFooterHeight);
                    footerView.setBackgroundColor(Color.TRANSPARENT);
                    footerView.setText(footerText);
                  }


                  // Post actions run for the page that is current when the response arrives, which
                  // can differ from the page this fetch was for.
                  runPostActions(PageUtils.getCurrentPage());
                } else if (ret.equalsIgnoreCase("NACK")) {
                  // A DOWNTIME_ERROR code shows msg in an alert and stops; any other NACK stores
                  // error_message in TemplateResolver.lastResult when present and is otherwise
                  // ignored.
                  if (retdic.has("code")) {
                    if (retdic.getString("code").equalsIgnoreCase("DOWNTIME_ERROR")) {
                      // downtime: show the server message in an alert

                      String msg = retdic.getString("msg");

                            new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", msg)
                                .show();

                      return;
                    } else {
                      if (!retdic.has("error_message")) {
                        return;
                      }
                    }
                  } else if (!retdic.has("error_message")) {
                    return;
                  }

                  TemplateResolver.lastResult = retdic.getString("error_message");
                }
              } catch (Exception e) {
                Logger.logException(e);
              }
            }
          }
        }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          isLoading = false;
          // A failure still hands over to the next queued page, with this call's limit and the
          // current pageOffset.
          if (!pendingPages.isEmpty()) {
            if (recyclerView != null) {
              recyclerView.setAdapter(null);
            }
            fetchRows(pendingPages.poll(), limit, pageOffset);
          } else {
            if (progressDialog != null && progressDialog.isShowing()) {
              progressDialog.dismiss();
              progressDialog = null;
            }
            // Rolls back loadNextPage's step only when the failed request is still the latest
            // page, so the next scroll to the end asks for the same offset again. E.g. pageOffset
            // 60 fails: it returns to 30, and the next loadNextPage requests 60 again.
            if (offset > 0 && offset == pageOffset) {
              pageOffset -= limit;
            }
            loadingMore = false;
            String errorMessage = "Unknown error";
            NetworkResponse networkResponse = error.networkResponse;

            // Without a server response only timeouts and connection failures get their own text.
            // With one, the body must be JSON holding status and message, or the text stays
            // Unknown error; either way it is only logged.
            if (networkResponse == null) {
              if (error.getClass().equals(TimeoutError.class)) {
                errorMessage = "Request timeout";
              } else if (error.getClass().equals(NoConnectionError.class)) {
                errorMessage = "Failed to connect server";
              }
            } else {
              String result = new String(networkResponse.data);
              try {
                JSONObject response = new JSONObject(result);
                String status = response.getString("status");
                String message = response.getString("message");
                if (networkResponse.statusCode == 404) {
                  errorMessage = "Resource not found";
                } else if (networkResponse.statusCode == 401) {
                  errorMessage = message + " Please login again";
                } else if (networkResponse.statusCode == 400) {
                  errorMessage = message + " Check your inputs";
                } else if (networkResponse.statusCode == 500) {
                  errorMessage = message + " Something is getting wrong";
                }
              } catch (JSONException e) {
                Logger.logException(e);
              }
            }
            Logger.error("Volley Error", errorMessage);
            error.printStackTrace();
          }
        }
      }) {
        @Override
        public String getBodyContentType() {
          return "application/x-www-form-urlencoded";
        }

        @Override
        protected Map<String, String> getParams() {
          // Builds the form fields, including the dataset serialised to JSON and the ak, version
          // and project id read from the CommSettings preferences. The map returned by
          // CryptoUtils.encryptParams is what is sent. If serialising the dataset fails, the
          // dataset field is left out.
          Map<String, String> params = new HashMap<>();
          params.put("llcommand", "sndmsg");
          params.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("ak", ""));
          params.put("command", ((NSString) commandData.objectForKey("command")).toString());
          params.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("versionApp", ""));
          params.put("os", "android");
          try {
            params.put("dataset", commmmgrutil.toJson(dataSet).toString());
          } catch (JSONException e) {
            Logger.logException(e);
          }

          params.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("projectid", ""));

          Map<String, String> header = CryptoUtils.getInstance().encryptParams(params);

          Logger.debug("Remote select payload", "" + header);
          return header;
        }
      };
      // Caching is off so each select reaches the server.
      req.setShouldCache(false);
      // 55 second timeout, no retries, backoff multiplier 1, so a slow select fails once instead
      // of being sent again.
      req.setRetryPolicy(new DefaultRetryPolicy(55000, 0, 1));
      requestQueue.add(req);


    } else {
      // Only the page is queued, not its limit and offset. When its turn comes it is fetched with
      // those of the request that was running.
      // The offset is taken from pageOffset at that time instead.
      pendingPages.add(page);
    }
  }

    /**
     * Walks every Group entry in order. Title and Footer set the header and footer texts, resolved
     * against the page data when they hold placeholders, and later entries override earlier ones.
     * For a page with an ID, tablename, ServiceName, where and sort are resolved first by
     * PageUtils.resolveExpression and then by TemplateResolver if still dynamic, and where and
     * sort are also stored on the page. RecordCellDef and rowarray values accumulate. groupItems
     * must not be null.
     */
    private DataPageLayout applyPageDefinition(DataPageLayout page){


        for (NSObject grouData: groupItems) {
            NSDictionary grpdatajson= (NSDictionary) grouData;
            ///<------get header title for recyclerview table------->
            if (grpdatajson.containsKey("Title")) {
                headerText= PageUtils.getStringValue(grpdatajson, "Title");
            }
            if(PageUtils.containsPlaceholder(headerText)){
                headerText =PageUtils.resolveExpression(page.getPageData(),headerText,null) ;
            }
            ///<------get footer title for recyclerview table------->
            if (grpdatajson.containsKey("Footer")) {
                footerText= PageUtils.getStringValue(grpdatajson, "Footer");
            }
            if(PageUtils.containsPlaceholder(footerText)){
                footerText =PageUtils.resolveExpression(page.getPageData(),footerText,null) ;
            }

            // <-----get here singleSelect property for table View
            if (grpdatajson.containsKey("singleSelect")) {
                PageUtils.getStringValue(grpdatajson, "singleSelect").equalsIgnoreCase("true");
            }

            // <-----get here multiSelect property for table View
            if (grpdatajson.containsKey("multiSelect")) {
                PageUtils.getStringValue(grpdatajson, "multiSelect").equalsIgnoreCase("true");
            }

            if (page != null && page.getPageID() != null) {

                // <-----resolve tablename----->
                if (grpdatajson.containsKey("tablename")) {
                    tableName = PageUtils.getStringValue(grpdatajson, "tablename");
                    if (PageUtils.containsPlaceholder(tableName)) {
                        tableName = PageUtils.resolveExpression(page.getPageData(), tableName, null);
                    }

                    if (TemplateResolver.isDynamic(tableName)) {
                        tableName = TemplateResolver.resolve(tableName, page.getPageData());
                    }
                }

                // <-----resolve ServiceName----->
                if (grpdatajson.containsKey("ServiceName")) {
                    serviceName = PageUtils.getStringValue(grpdatajson, "ServiceName");

                    if (PageUtils.containsPlaceholder(serviceName)) {
                        serviceName = PageUtils.resolveExpression(page.getPageData(), serviceName, null);
                    }

                    if (TemplateResolver.isDynamic(serviceName)) {
                        serviceName = TemplateResolver.resolve(serviceName, page.getPageData());
                    }
                }

                // <-----resolve where----->
                if (grpdatajson.containsKey("where")) {
                    whereClause = PageUtils.getStringValue(grpdatajson, "where");

                    if (PageUtils.containsPlaceholder(whereClause)) {
                        whereClause = PageUtils.resolveExpression(page.getPageData(), whereClause, null);
                    }

                    if (TemplateResolver.isDynamic(whereClause)) {
                        whereClause = TemplateResolver.resolve(whereClause, page.getPageData());
                    }
                    page.setWhere(whereClause);
                }
                // <-----resolve sort----->
                if (grpdatajson.containsKey("sort")) {
                    sortOrder = PageUtils.getStringValue(grpdatajson, "sort");

                    if (PageUtils.containsPlaceholder(sortOrder)) {
                        sortOrder =PageUtils.resolveExpression(page.getPageData(),sortOrder,null) ;
                    }

                    if (TemplateResolver.isDynamic(sortOrder)) {
                        sortOrder = TemplateResolver.resolve(sortOrder, page.getPageData());
                    }

                    page.setOrder(sortOrder);
                }

            }

            //<-----get CellDef data for tableView---->
            if(grpdatajson.containsKey("RecordCellDef")){
                recordCellDefs.add((NSDictionary) grpdatajson.objectForKey("RecordCellDef"));
            }


            //get row array value
            if(grpdatajson.containsKey("rowarray")){
                rowArrays.add((NSArray) grpdatajson.objectForKey("rowarray"));
            }
        }

        return page;
    }

    /**
     * Copies the multimap into sectionNames, in keySet order, and sectionMap. The cast works
     * because an ArrayListMultimap returns a List from get. A null multimap leaves both empty; an
     * exception is logged and can leave them partly filled.
     */
    private void prepareAccordionData(Multimap<String, Object> dataList){

        sectionNames = new ArrayList<>();
        sectionMap = new HashMap<String, List<Object>>();

        if(dataList!= null){
            try {
                Set<String> sectionKeys = dataList.keySet();
                sectionNames.addAll(sectionKeys);

                for (String k : sectionKeys) {
                    sectionMap.put(k, (List) dataList.get(k));
                }
            }catch(Exception ex){
                Logger.debug("Accordian View prepare Data ",ex.getMessage());
            }
        }
    }

  /**
   * Looks up the actions stored for the page's name in TableDefCache and runs them through
   * ActionRunner.runWithoutChecks when there is at least one.
   */
  private void runPostActions(DataPageLayout page) {
    NSArray postActions = TableDefCache.getInstance().getPageActions(page.getPageName());
    if (postActions != null) {
      if (postActions.count() > 0) {
        new ActionRunner(postActions).runWithoutChecks();
      }
    }
  }
    /**
     * Sizes the accordion's ExpandableListView. With flexibleHeight false and a rowHeight key: row
     * height times visible rows plus accHeaderHeight times sections, scaled for the page frame,
     * plus one per visible row; otherwise it wraps content. Row height comes from the first
     * rowarray cell's height, else rowHeight. E.g. height 44, 10 rows, one collapsed section of 3,
     * header 30, 3 sections: 44*7+30*3 = 398 before scaling, then +7. Needs a rowarray, and
     * accHeaderHeight whenever rowHeight is set.
     */
    void updateListLayout(NSDictionary json, DataPageLayout page,Multimap<String, Object> dataList) {

        int childHeight = 0, removeHeight = 0;

      if (rowArrays != null) {
            NSObject rowCells[] = rowArrays.get(0).getArray();
            Logger.verbose(" ", "" + rowCells.length);
            if (rowCells != null) {
                NSDictionary rowCell = new a_2((NSDictionary) rowCells[0]);

                if (rowCell.containsKey("height")) {
                    childHeight = ((NSNumber) rowCell.objectForKey("height")).intValue();
                }
            }
        }

        // Collapsed sections lose their rows from the count but keep their header height in the
        // total.
        if (collapsedGroups.size() > 0) {
            for (int pos : collapsedGroups) {
                String key = sectionNames.get(pos);
                List<Object> lst = sectionMap.get(key);
                removeHeight += lst.size();
            }
        }

        LinearLayout.LayoutParams listLayout;

        // flexibleHeight is a static field, so the value from the most recently parsed definition
        // applies to every accordion.
        if (MobListUtils.flexibleHeight.equalsIgnoreCase("false")) {
            if (json.containsKey("rowHeight")) {
                String rh = json.objectForKey("rowHeight").toString();
                String ah = json.objectForKey("accHeaderHeight").toString();

                if (childHeight <= 0) {
                    childHeight = Integer.parseInt(rh);
                }
                int ptr = Integer.parseInt(ah);

                if (sectionMap != null && sectionNames != null) {
                    totalHeight = ((childHeight * (dataList.size() - removeHeight)) + (ptr *
                            sectionNames.size()));
                    totalHeight = ScreenMetrics.getInstance().scaleHeightWithFrameBars(totalHeight, page.getFrame());

                    totalHeight = totalHeight + (dataList.size() - removeHeight);
                } else {
                    totalHeight = (childHeight + ptr) * dataList.size();
                }

            }


            listLayout = new LinearLayout.LayoutParams(ScreenMetrics.getInstance().getMaxWidth(), totalHeight);
        } else {
            listLayout = new LinearLayout.LayoutParams(ScreenMetrics.getInstance().getMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        expandableListView.setLayoutParams(listLayout);
        expandableListView.invalidate();
        accordionContainer.invalidate();
    }

    /**
     * Reads the top-level keys, then calls applyPageDefinition, which runs last so Group values
     * for tablename, ServiceName, where and sort override the top-level ones. A Group array with
     * at least one dictionary is required, since its first entry supplies Groupby and
     * flexibleHeight. Section heights are always scaled for the page's orientation and bar
     * visibility, the 30 defaults included. A top-level sort sets only sortOrder, not the page's
     * order.
     */
    protected DataPageLayout parseListDefinition(NSDictionary json, DataPageLayout page) {

        ////<--- read here group Item properties---->
        if (json.containsKey("Group")) {
            groupItems = getGroupItems(json, "Group");
        }

        NSDictionary grpdatajson= (NSDictionary) groupItems[0];

        ///<------get groupby propity for recyclerview table------->
        if (grpdatajson.containsKey("Groupby")) {
            groupBy= grpdatajson.objectForKey("Groupby").toString();
            // Strips square brackets, e.g. [city] becomes city, so the value can serve as a row
            // key and in the order parameter.
            groupBy= groupBy.replace("[","").replace("]","");
        }

        if(((NSDictionary) groupItems[0]).containsKey("flexibleHeight")){
            // Writes the static field shared by all lists; a definition without flexibleHeight
            // leaves the value set by an earlier one.
            MobListUtils.flexibleHeight = PageUtils.getStringValue((NSDictionary) groupItems[0], "flexibleHeight");
        }


        if (json.containsKey("rowHeight")) {
            ((NSNumber) (json.objectForKey("rowHeight"))).intValue();
        }

        //<==section footer height, default 30====>
        if (json.containsKey("sectionFooterHeight")) {
            sectionFooterHeight = ((NSNumber)(json.objectForKey("sectionFooterHeight"))).intValue();
        }

        sectionFooterHeight = ScreenMetrics.getInstance().scaleHeightWithBars(sectionFooterHeight, page.getPageOrientation(), page.navBarVisibility, page.tabBarVisibility) ;

        if (json.containsKey("sectionHeaderHeight")) {
            sectionHeaderHeight = ((NSNumber) (json.objectForKey("sectionHeaderHeight"))).intValue();
        }

        sectionHeaderHeight = ScreenMetrics.getInstance().scaleHeightWithBars(sectionHeaderHeight, page.getPageOrientation(), page.navBarVisibility, page.tabBarVisibility) ;


        //<---handler table style: plain 0, grouped 1, other -1---->
        if (json.containsKey("TableStyle")) {
            if (PageUtils.getStringValue(json, "TableStyle").equalsIgnoreCase("plain")) {
                tableStyle = 0;
            } else if (PageUtils.getStringValue(json, "TableStyle").equalsIgnoreCase("grouped")) {
                tableStyle = 1;
            } else {
                tableStyle = -1;
            }

        }


        // Names are resolved only for a page with an ID; otherwise tableName, serviceName,
        // whereClause and sortOrder keep their earlier values, null on first use.
        if (page != null && page.getPageID() != null) {

            // <-----resolve tablename----->
            if (json.containsKey("tablename")) {
                tableName = PageUtils.getStringValue(json, "tablename");
                if (PageUtils.containsPlaceholder(tableName)) {
                    tableName = PageUtils.resolveExpression(page.getPageData(), tableName, null);
                }

                if (TemplateResolver.isDynamic(tableName)) {
                    tableName = TemplateResolver.resolve(tableName, page.getPageData());
                }
            }

            // <-----resolve ServiceName----->
            if (json.containsKey("ServiceName")) {
                serviceName = PageUtils.getStringValue(json, "ServiceName");

                if (PageUtils.containsPlaceholder(serviceName)) {
                    serviceName = PageUtils.resolveExpression(page.getPageData(), serviceName, null);
                }

                if (TemplateResolver.isDynamic(serviceName)) {
                    serviceName = TemplateResolver.resolve(serviceName, page.getPageData());
                }
            }

            // <-----resolve where----->
            if (json.containsKey("where")) {
                whereClause = PageUtils.getStringValue(json, "where");

                if (PageUtils.containsPlaceholder(whereClause)) {
                    whereClause = PageUtils.resolveExpression(page.getPageData(), whereClause, null);
                }

                if (TemplateResolver.isDynamic(whereClause)) {
                    whereClause = TemplateResolver.resolve(whereClause, page.getPageData());
                }
                page.setWhere(whereClause);
            }
            // <-----resolve sort----->
            if (json.containsKey("sort")) {
                sortOrder = PageUtils.getStringValue(json, "sort");

                if (PageUtils.containsPlaceholder(sortOrder)) {
                    sortOrder =PageUtils.resolveExpression(page.getPageData(),sortOrder,null) ;
                }

                if (TemplateResolver.isDynamic(sortOrder)) {
                    sortOrder = TemplateResolver.resolve(sortOrder, page.getPageData());
                }

            }
        }

        //<--- read here group Item properties---->
       applyPageDefinition(page);

        return page;

    }

  /**
   * Stores the order on the page and in sortOrder; fetchRows sends sortOrder, whereas the filter
   * is read from page.getWhere at fetch time.
   */
  public void setSortOrder(String order, DataPageLayout page) {
    page.setOrder(order);
    sortOrder = order;
  }

  /**
   * Starts over from the first page: pageOffset goes to 0 and loadingMore is cleared so scrolling
   * can page again. On servers 4.0 or newer fetchRows is used, which only queues the page if a
   * request is running; older servers get the unpaged legacy GET.
   */
  public void refresh(DataPageLayout page) {
    loadingMore = false;
    pageOffset = 0;
    if (CommMgr.compareVersion(CommMgr.releaseVersion, "4.0") >= 0) {
      fetchRows(page, pageSize, pageOffset);
    } else {
      fetchRowsLegacy(page);
    }
  }

  /**
   * Only stores the filter and fetches nothing. A null or empty order keeps the current sort.
   * Always returns 1.
   */
  public int setFilter(String where, String order, DataPageLayout page) {
    page.setWhere(where);
    if ((order != null) && (!order.equalsIgnoreCase(""))) {
      setSortOrder(order, page);
    }
    return 1;
  }

  /**
   * Stores the filter on the page and fetches the list again from offset 0. Returns 1.
   */
  public int loadRemoteRecords(String where, String order, DataPageLayout page) {
    int result = setFilter(where, order, page);
    refresh(page);
    return result;
  }

    /**
     * Builds the view for the definition and starts the first fetch. The layout is inflated before
     * parseListDefinition, so the header, footer and list views exist by the time a response
     * renders. parseListDefinition must run before the schema lookup, because it sets tableName.
     * The definition must contain a Group array and, if present, an NSNumber isAccordian.
     */
    public MobRecycleView(final Context context, NSDictionary definition, DataPageLayout dataPage) {
        super(context);

        this.page=dataPage;
        this.context=context;
        this.definition=definition;
        baseProperties = new BaseProperties(dataPage);
        MobUIProperty.applyBaseProperties(baseProperties, definition, 0);
        rows = new ArrayList<>();
        displayedRows = new ArrayList<>();

        setId(255);
        setBackgroundColor(Color.WHITE);
        pendingPages = new LinkedList<>();

        // Set up the Volley RequestQueue using the custom SSLSocketFactory
        TrustManager[] trustManagers = {new CertTrustManager(EncodedBlobs.encodedBlobs)};
        SSLSocketFactory sslSocketFactory = null;
        try {
            // A TLSv1.2 context whose only trust manager is a CertTrustManager built from
            // EncodedBlobs.encodedBlobs; if setup throws, the exception is logged and a null
            // factory is passed to HurlStack.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagers, null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Logger.logException(e);
        }
        // This view's own queue, used by both fetchRows and fetchRowsLegacy.
        requestQueue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext(), new HurlStack(null, sslSocketFactory));

        // PAGE_SIZE is also read by the scroll listener below, which compares it with rowCount to
        // decide whether more rows may exist.
        int PAGE_SIZE = 30;
        pageSize = PAGE_SIZE;
        pageOffset = 0;
        // Its boolean value picks the accordion layout and rendering for the lifetime of the view.
        if(definition.containsKey("isAccordian")){
            accordionMode = ((NSNumber)definition.objectForKey("isAccordian")).boolValue();
        }
        LayoutInflater inflater = (LayoutInflater) AppMgr.getInstance().getContext().getSystemService
            (Context.LAYOUT_INFLATER_SERVICE);
      if(!accordionMode) {
        View recycleView = inflater.inflate(R.layout.recycler_view, this);
        swipeRefreshLayout = recycleView.findViewById(R.id.simpleSwipeRefreshLayout);
        recyclerView = recycleView.findViewById(R.id.recyclerviewlist);
        headerView = recycleView.findViewById(R.id.header);
        footerView = recycleView.findViewById(R.id.footer);
        emptyView = recycleView.findViewById(R.id.empty_view_content);
        // With nested scrolling off the list scrolls on its own, and a fixed size means it is not
        // re-measured when items change.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(25);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // Paging is driven by scrolling: when the last visible position is the last entry of
        // displayedRows, the null placeholder in paged mode, a full last page loads the next one.
        // A shorter last page means the end was reached, so the placeholder is removed instead.
        // E.g. 30 rows plus placeholder: reaching position 30 requests offset 30; if 12 rows come
        // back, reaching the new placeholder removes it.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

          @Override
          public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);


          }

          @Override
          public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (!loadingMore) {
              if (layoutManager != null && layoutManager.findLastVisibleItemPosition() == displayedRows.size() -
                  1) {
                // a full page means more rows may follow
                if (rowCount == PAGE_SIZE) {
                  loadNextPage();
                } else {
                  // These early returns leave loadingMore false, so the check runs again on the
                  // next scroll event.
                  if (displayedRows == null || displayedRows.isEmpty()) {
                    return;
                  }
                  if (displayedRows.get(displayedRows.size() - 1) != null) {
                    return;
                  }

                  // Remove the trailing null placeholder row
                  displayedRows.remove(displayedRows.size() - 1);

                  // The removal notice is posted because RecyclerView rejects adapter
                  // notifications while it is computing a layout or scrolling.
                  recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                      recyclerAdapter.notifyItemRemoved(displayedRows.size());
                    }
                  });


                }

                // After the placeholder is removed this stays set until refresh or swipe refresh,
                // so the end of the list is handled only once.
                loadingMore = true;
              }
            }
          }

        });


        // The spinner is turned off right after the asynchronous fetch starts; the first-page
        // progress dialog shows the wait instead. It always reloads the page given to the
        // constructor.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
          @Override
          public void onRefresh() {
            swipeRefreshLayout.setRefreshing(true);
            if (CommMgr.compareVersion(CommMgr.releaseVersion, "4.0") >= 0) {
              loadingMore = false;
              pageOffset = 0;
              fetchRows(page, pageSize, pageOffset);
            } else {
              fetchRowsLegacy(page);
            }
            swipeRefreshLayout.setRefreshing(false);
          }
        });
      }else{
        // Accordion mode inflates only the container and the empty view; setupAccordion fills the
        // container when rows arrive.
        View cView = inflater.inflate(R.layout.accordianlist, this);
        accordionContainer = cView.findViewById(R.id.accordianlist) ;
        emptyView=cView.findViewById(R.id.empty_view_content);

      }

        // parse the list definition
        parseListDefinition(definition,page);

        // The cached table definition for tableName gives each field's fieldname and dbType,
        // collected into fieldNames and passed to tableSchema.
        NSObject[] schema = (LocalDbManager.getInstance().getCachedTable(tableName)).getArray();
        if (schema != null) {
            StringBuilder sb = new StringBuilder();
            for (NSObject f : schema) {
                a_2 fi = new a_2((NSDictionary) f);

                fieldNames.add(fi.r("fieldname"));
                sb.append(fi.r("fieldname"));
                sb.append(",");

                tableSchema.t(fi.r("fieldname"), fi.r("dbType"));
            }

        }

        // The server's release version decides between the paged POST and the legacy GET, as in
        // refresh and swipe refresh.
        if (CommMgr.compareVersion(CommMgr.releaseVersion, "4.0") >= 0) {
            fetchRows(page, pageSize, pageOffset);
        } else {
            fetchRowsLegacy(page);
        }

      // Only the RecyclerView has an empty view; setupAccordion toggles the accordion's empty view
      // itself.
      if(!accordionMode){
            if (emptyView != null) {
                recyclerView.setEmptyView(emptyView);
            }
        }
    }

  /**
   * GET request for servers older than 4.0. Unlike fetchRows, it ignores isLoading and
   * pendingPages, though it shares the same RequestQueue. It also sends no where, limit or offset,
   * and always replaces the whole list.
   */
  public void fetchRowsLegacy(final DataPageLayout page) {
    if (recyclerView != null) {
      recyclerView.setAdapter(null);
    }


    // close any dialog that is still showing before opening a new one
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog = null;
    }

    progressDialog = new ProgressDialog(AppExeMain.getInstance());
    progressDialog.setTitle("wait..");
    progressDialog.setCancelable(false);
    progressDialog.show();

    progressDialog.setContentView(R.layout.customizeprogressdialog);
    ImageView imageView = (ImageView)progressDialog.findViewById(R.id.main_progress);
    imageView.setBackgroundResource(R.drawable.indicator_gray);
    TextView text = (TextView)progressDialog.findViewById(R.id.textView111);
    text.setText("");
    AnimationDrawable animationDrawable = (AnimationDrawable)imageView.getBackground();
    animationDrawable.start();



    final CommMgrUtil commmmgrutil = CommMgrUtil.getInstance();
    commmmgrutil.setContext(AppExeMain.getInstance());
    final NSDictionary dataSet = new NSDictionary();
    dataSet.put("servicename", new NSString(serviceName));
    dataSet.put("database", new NSString(commmmgrutil.getDbName()));
    dataSet.put("table", new NSString(tableName));

    if(accordionMode){
      sortOrder = groupBy+" ASC";
    }

    if (sortOrder != null) {
      dataSet.put("order", new NSString(sortOrder));
    }

    // The dataset JSON is URL-encoded because it travels in the query string; if serialising
    // fails, an empty dataset is sent.
    String  data = "";
    try {
      data = commmmgrutil.toJson(dataSet).toString();
      data = URLEncoder.encode(data, "UTF-8");
    } catch (JSONException | UnsupportedEncodingException e) {
      Logger.logException(e);
    }

    SharedPreferences commOption;
    commOption = AppExeMain.getInstance().getSharedPreferences("CommSettings", 0);

    // The ak, project id and version values are appended as read from the preferences, without URL
    // encoding.
    final String url = CommMgr.getInstance().getLlcommUrl()
        .concat("?llcommand=sndmsg" + "&command=" + new NSString("remoteselect")).concat("&ak=" + AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("ak", ""))
        .concat("&dataset=" + data )
        .concat("&project_id=" + commOption.getString("projectid", "")+ "&version=" + AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("versionApp", "")+ "&os=android" );

    Logger.debug("Remote select payload", ""+url);

    RequestQueue requestQueue = this.requestQueue;
    StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
      new Response.Listener<String>() {
        @Override
        public void onResponse(final String response) {

          if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
          }

          Logger.debug("Answer Of RemoteSelect", response);
          try {

            org.json.JSONObject jobj = new org.json.JSONObject(response);
            String ret = jobj.getString("ret");
            org.json.JSONObject retdic = jobj.getJSONObject("retdic");
            if (response.contains("rows")) {
              org.json.JSONArray rowDataArray = retdic.getJSONArray("rows");
              // A local rowCount, so the field the scroll listener reads keeps its value from the
              // last fetchRows response.
              int rowCount = rowDataArray.length();


              // Each legacy response that mentions rows replaces both lists with the full result.
              displayedRows.clear();
              rows.clear();
              for (int i = 0; i < rowCount; i++) {
                NSDictionary jobject = CommMgrUtil.jsonToMap((JSONObject) rowDataArray.get(i));
                rows.add(jobject);
              }

            }

            if (ret.equalsIgnoreCase("ACK")) {
              // only the first 25 rows are shown
              if(rows.size()>=25){
                displayedRows.addAll(rows.subList(0,25));
              }else{
                displayedRows.addAll(rows);
              }

              // No null placeholder is added here, so the scroll listener's end check returns
              // early on a legacy list.
              if(accordionMode){
                sectionData = ArrayListMultimap.create();
                for (int i = 0; i < rows.size(); i++) {
                  sectionData.put(rows.get(i).objectForKey(groupBy).toString(), rows.get(i));
                }
                setupAccordion(context, definition, PageUtils.getCurrentPage(), sectionData);
              }else {
                recyclerAdapter = new MyRecyclerViewAdapter(displayedRows, recordCellDefs, context, recyclerView, footerText, page, tableSchema);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                DividerItemDecoration horizontalDecoration = new DividerItemDecoration(recyclerView.getContext(),
                  DividerItemDecoration.VERTICAL);
                Drawable horizontalDivider = ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.horizontal_divider);
                horizontalDecoration.setDrawable(horizontalDivider);
                if (!dividerAdded) {
                  recyclerView.addItemDecoration(horizontalDecoration);
                }
                recyclerView.setAdapter(recyclerAdapter);
                dividerAdded = true;
              }

              if (!accordionMode && headerText != null && headerText.length() > 0) {
                headerView.setVisibility(VISIBLE);
                headerView.setHeight(sectionHeaderHeight);
                headerView.setText(headerText);
              }

              if (!accordionMode && footerText != null && footerText.length() > 0) {
                swipeRefreshLayout.setPaddingRelative(0, 0, 0, 120);
                footerView.setVisibility(VISIBLE);
                footerView.setHeight(sectionFooterHeight);
                footerView.setBackgroundColor(Color.TRANSPARENT);
                footerView.setText(footerText);
              }

              runPostActions(PageUtils.getCurrentPage());

            } else if (ret.equalsIgnoreCase("NACK")) {
              if (retdic.has("code")) {
                if (retdic.getString("code").equalsIgnoreCase("DOWNTIME_ERROR")) {
                  // downtime: show the server message in an alert

                  String msg = retdic.getString("msg");

                        new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", msg)
                            .show();

                  return;
                } else {
                  if (!retdic.has("error_message")) {
                    return;
                  }
                }
              } else if (!retdic.has("error_message")) {
                return;
              }
              TemplateResolver.lastResult = retdic.getString("error_message");
            }

          } catch (Exception e) {
            Logger.logException(e);
          }


        }
      }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
          progressDialog = null;
        }
        // Handle error
        String errorMessage = "Unknown error";
        NetworkResponse networkResponse = error.networkResponse;

        if (networkResponse == null) {
          if (error.getClass().equals(TimeoutError.class)) {
            errorMessage = "Request timeout";
          } else if (error.getClass().equals(NoConnectionError.class)) {
            errorMessage = "Failed to connect server";
          }
        } else {
          String result = new String(networkResponse.data);
          try {
            org.json.JSONObject response = new org.json.JSONObject(result);
            String status = response.getString("status");
            String message = response.getString("message");

            if (networkResponse.statusCode == 404) {
              errorMessage = "Resource not found";
            } else if (networkResponse.statusCode == 401) {
              errorMessage = message + " Please login again";
            } else if (networkResponse.statusCode == 400) {
              errorMessage = message + " Check your inputs";
            } else if (networkResponse.statusCode == 500) {
              errorMessage = message + " Something is getting wrong";
            }
          } catch (org.json.JSONException e) {
            Logger.logException(e);
          }
        }
        Logger.error("Volley Error", errorMessage);
        error.printStackTrace();
      }
    }) {

      @Override
      public String getBodyContentType() {
        return "application/x-www-form-urlencoded";
      }

      // A GET request carries no body, so this empty map has no effect; all parameters are in the
      // URL.
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();

        return params;
      }
    };

    stringRequest.setShouldCache(false);
    stringRequest.setRetryPolicy(new DefaultRetryPolicy(55000, 0, 1));
    // Add the request to the RequestQueue.
    requestQueue.add(stringRequest);


  }

    /**
     * Rebuilds the accordion from grouped rows: prepareAccordionData fills the section lists,
     * updateListLayout sizes a new ExpandableListView, and the container's previous content is
     * replaced. Every section starts expanded and collapsedGroups restarts empty, so expand state
     * is not kept across reloads. The container is shown when dataList has at least one row,
     * otherwise the empty view is shown.
     */
    public void setupAccordion(final Context context, final NSDictionary definition, final DataPageLayout dataPal, Multimap<String, Object> dataList){



        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout
          .setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.WHITE);

        collapsedGroups = new ArrayList<>();


        // prepare section data
        prepareAccordionData(dataList);


        expandableListView = new ExpandableListView(context);
        updateListLayout(definition,dataPal,dataList);


        if (definition.containsKey("TableStyle")) {
            if (PageUtils.getStringValue(definition, "TableStyle").equalsIgnoreCase("plain")) {
                tableStyle = 0;
            } else if (PageUtils.getStringValue(definition, "TableStyle").equalsIgnoreCase("grouped")) {
                tableStyle = 1;
            } else {
                tableStyle = -1;
            }

        }

        mainLayout.addView(expandableListView);

        // removeAllViewsInLayout drops the old list without asking for a layout pass; the addView
        // that follows asks for one.
        accordionContainer.removeAllViewsInLayout();
        accordionContainer.addView(mainLayout, getListLayoutParam());

        if (definition.containsKey("Group")) {
            groupItems = getGroupItems(definition, "Group");
        }

        listAdapter = new ExpandableRowAdapter(context, sectionNames, null,
            sectionMap,dataPal, definition, null);
        expandableListView.setAdapter((ExpandableRowAdapter) listAdapter);
        expandableListView.setGroupIndicator(null);

        // Expands every section, positions 0 to size - 1, which also triggers the expand listener
        // below once the listeners are set on later toggles.
        for (int i = 1; i <= sectionNames.size(); i++) {
            expandableListView.expandGroup(i - 1);
        }


        // Returning false leaves the click unhandled, so ExpandableListView still toggles the
        // group itself and the expand and collapse listeners fire.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return false;
            }
        });


        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

                // groupPosition is an int, so remove(groupPosition) would remove by index; indexOf
                // turns the position value into its index in the list first.
                if (collapsedGroups.contains(groupPosition)) {
                    int index = collapsedGroups.indexOf(groupPosition);
                    collapsedGroups.remove(index);
                }
                // The height is recomputed on every toggle, because the fixed height counts only
                // rows of expanded sections.
                updateListLayout(definition, dataPal,dataList);
            }
        });

        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {

                if (!collapsedGroups.contains(groupPosition)) {
                    collapsedGroups.add(groupPosition);
                }

                updateListLayout(definition, dataPal,dataList);
            }
        });


        // child click listener
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                return false;
            }


        });

        if((dataList!= null) && dataList.size()>0) {
            accordionContainer.setVisibility(VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        else{
            accordionContainer.setVisibility(View.GONE);
            emptyView.setVisibility(VISIBLE);
        }
    }

    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    /**
     * Width always fills the parent; height fills it only for plain style, tableStyle 0, which is
     * also the value when no TableStyle was given, and wraps content otherwise.
     */
    protected LinearLayout.LayoutParams getListLayoutParam() {


        if (tableStyle == 0)
            return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        else
            return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

}
