/*
 * Shows a grid of tiles inside a FrameLayout, set up from a plist node, and fills one shared items
 * list from either a local database table or a remote "remoteselect" service request sent through
 * Volley. The constructor reads the grid size, the where clause and the sort order first. It then
 * builds a RecyclerView whose GridLayoutManager runs vertically or horizontally, and loads data at
 * once. loadItems and the remote responses then either notify the current adapter, when refreshing
 * is set, or install a new TextRecyclerAdapter; loadMoreRemote instead appends a further block and
 * updates gridView. The horizontal grid snaps one page per fling through pager and tracks
 * currentPage for the page dots, and in circular mode it pads the last page and keeps duplicating
 * one cycle of items at either end.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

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
import c.d.a.a_2;
import com.dd.plist.NSArray;
import com.dd.plist.NSObject;
import com.dd.plist.NSNumber;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.crypto.CryptoUtils;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.PageManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.TableDefCache;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.CertTrustManager;
import com.beldevio.android.appexe.utils.EncodedBlobs;
import com.beldevio.android.appexe.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * When paging is on, the dot row is added as a second child on top of the grid. The grid's touch
 * listener asks this layout's parent not to intercept gestures on it.
 */
public class MobTileList extends FrameLayout {
    private NSDictionary node;
    /**
     * Written by GridScrollListener. loadMoreRemote's response reads it to choose between
     * notifying gridView's adapter and installing a new one.
     */
    boolean scrolling;
    private BaseProperties baseProperties;
    /**
     * The where clause last passed to loadItems; refreshLocal reuses it, so a refresh keeps the
     * current filter.
     */
    String filterWhere;
    private String direction;
    private RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    TextRecyclerAdapter adapter;
    private LinearLayout dotLayout;
    private TextView[] dotViews;
    /**
     * The same list object is passed to every adapter built in this class, and the loaders clear
     * and refill it in place before notifying. In circular mode it can also hold placeholder rows
     * marked extra, plus repeated references added by the scroll listener.
     */
    public List<NSDictionary> items;
    private DataPageLayout page;
    private Context context;
    private String name;
    /**
     * Filter for local and remote loads. A ChangeRemoteCondition page definition sets it first,
     * the node's where entry then replaces it, and the remote loaders may rewrite it with the
     * Profile userid substitution.
     */
    private String whereClause;
    private String tableName;
    /**
     * Order passed to the vertical local query, loadItems and every remote payload; it stays null
     * when the node has no sort entry.
     */
    private String sortOrder;
    private String serviceName;
    /**
     * Row offset used by loadMoreRemote. It grows by the number of rows each of that method's
     * responses returns, and loadRemoteWithWhere resets it to 0.
     */
    int offset = 0;
    private URL url;
    /**
     * True only while refreshLocal runs, so that loadItems hands the list to the existing adapter
     * through setItems before notifying it.
     */
    boolean useCustomUpdate;
    /**
     * bindRecyclerView and refreshLocal set this to true and nothing here clears it. From then on
     * the loaders notify the adapter already on recyclerView instead of creating a new one, so an
     * adapter must already be there.
     */
    private boolean refreshing = false;
    private int columns;
    /**
     * circular takes effect only for a horizontal direction. paging turns on the dot row below the
     * grid.
     */
    Boolean circular = false, paging = false;
    /**
     * Lets only one loadMoreRemote request run at a time. It is cleared when a request starts and
     * set again in both of that request's listeners.
     */
    public boolean canLoadMore = true;
    /**
     * loadMoreRemote's response updates this grid rather than recyclerView, so it must be set
     * before that method is used.
     */
    public GridView gridView;

    /**
     * Tiles per page, columns × rows from the node's dataarray; for example, 2 rows and 3 columns
     * give 6. Padding, page dots and snap steps all depend on it, and several places take
     * items.size() modulo it, so it must not be zero.
     */
    int itemsPerPage;
    /**
     * Filled in by showPageDots. The snap helper reads it to wrap or cap currentPage.
     */
    int pageCount;
    /**
     * Starts at -2 and becomes 1 after each successful loadItems run. loadRemoteWithWhere returns
     * whatever value it holds when called.
     */
    int lastResult = -2;

    /**
     * Builds the whole view from node and loads data right away. node must contain tablename and a
     * dataarray whose first entry has rows and columns values that parse as integers.
     */
    public MobTileList(Context context, NSDictionary node, DataPageLayout page) {
        super(context);
        this.node = node;
        this.context = context;
        refreshing = false;
        PageManager.tabsEnabled = true;
        baseProperties = new BaseProperties(page);
        MobUIProperty.applyBaseProperties(baseProperties, node, 2);
        this.name = ViewAttributes.getName(node);
        this.page = page;
        int resId = PageUtils.getViewId(this.name);
        this.setId(resId);
        MobUIProperty.applyViewProperties(this, node, page);

        baseProperties.applyHiddenState(this, node);
        // setpadding reads name and page, so it must run after both fields are assigned above.
        setpadding(node);

        page.addTitle(node, page.getPageName());


        items = new ArrayList<NSDictionary>();
        // tablename is required: a missing entry makes toString fail here.
        tableName = node.get("tablename").toString();

        NSArray values = null;

        if (node.containsKey("dataarray")) {
            values = (NSArray) node.get("dataarray");
        }

        // Only the first dataarray entry is read. It supplies the grid's rows and columns; rows is
        // kept only as a local value for the horizontal span count.
        NSDictionary data = (NSDictionary) values.getArray()[0];
        // get the columns and rows as they are used for setting grid values

        String colStr = (data.get("rows")).toString();
        int rows = Integer.parseInt(colStr);
        String colStr2 = (data.get("columns")).toString();
        columns = Integer.parseInt(colStr2);

        // Example: rows 2 and columns 3 give 6 tiles per page.
        itemsPerPage=columns*rows;
        NSArray pagdeDef = null;
        // Page-level definitions cached for this page name may hold ChangeRemoteCondition entries
        // whose remotewhere becomes whereClause. If several entries match, the last one read wins.
        pagdeDef = TableDefCache.getInstance().getDefinitions(page.getPageName());

        if (pagdeDef != null && pagdeDef.count() > 0) {
            for (int i = 0; i < pagdeDef.count(); i++) {
                NSDictionary datatableRoot1 = ((NSDictionary) pagdeDef.objectAtIndex(i)).clone();
                if (datatableRoot1.get("method").toString().equalsIgnoreCase("ChangeRemoteCondition")) {
                    // params must be a dictionary; only its remotewhere entry is used.
                    NSDictionary params = (NSDictionary) datatableRoot1.get("params");

                    if (params.containsKey("remotewhere")) {
                        whereClause = params.get("remotewhere").toString();
                    }
                }
            }
        }

        // Without a direction entry, direction stays null and the horizontal layout is built
        // below.
        if (node.containsKey("direction")) {
            this.direction = (node.get("direction").toString());
            setDirection(this.direction);
        }

        // circular is read only when direction is horizontal, ignoring case. For any other
        // direction it stays false, which also turns off padding of the last page.
        if (node.containsKey("circular")) {
            if (this.direction != null && this.direction.equalsIgnoreCase("horizontal")) {
                this.circular = ViewAttributes.readBoolean(node, "circular");
            }
        }

        if (node.containsKey("paging")) {
            this.paging = ViewAttributes.readBoolean(node, "paging");
        }

        if (node.containsKey("sort")) {
            sortOrder = node.get("sort").toString();

            // Placeholders are resolved against the page data once, here; later changes to the
            // page data do not reach sortOrder.
            if (PageUtils.containsPlaceholder(sortOrder)) {
                sortOrder = PageUtils.resolveExpression(page.getPageData(), sortOrder, null);
            }


        }

        // A node-level where replaces any remotewhere taken from the page definitions above,
        // because it is read afterwards.
        if (node.containsKey("where")) {
            whereClause = node.get("where").toString();

            if (PageUtils.containsPlaceholder(whereClause)) {
                // As with sort, the resolved text is fixed at construction time.
                whereClause = PageUtils.resolveExpression(page.getPageData(), whereClause, null);
            }
        }

        if (node.containsKey("backgroundColor")) {
            int bgColor = ViewAttributes.getBackgroundColor(node, 0);
            this.setBackgroundColor(bgColor);
        }

        // Only a direction equal to Vertical, ignoring case, builds the vertical grid; a missing
        // or any other value falls to the horizontal branch, including one that is null.
        if (direction != null && direction.equalsIgnoreCase("Vertical")) {


            recyclerView = new RecyclerView(this.context);
            RecyclerView.LayoutParams itemParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
            recyclerView.setLayoutParams(itemParams);
            RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
            recyclerView.setRecycledViewPool(viewPool);
            // The vertical grid fills its parent both ways and keeps nested scrolling on, unlike
            // the horizontal one.
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(true);
            recyclerView.setOnTouchListener(new MyGestureDetector());

            // In a vertical grid the span count is the column count, so each row holds that many
            // tiles.
            layoutManager = new GridLayoutManager(this.context, columns, GridLayoutManager.VERTICAL, false);
            this.addView(recyclerView);
            // A ServiceName makes the data remote. When CommMgr.compareVersion puts releaseVersion
            // at or above 4.0, the encrypted POST loader is used; otherwise the GET loader is
            // used. Either way, the adapter is installed only when the response arrives.
            if (node.containsKey("ServiceName")) {
                serviceName = node.get("ServiceName").toString();
                if (CommMgr.compareVersion(CommMgr.releaseVersion, "4.0") >= 0) {
                    this.loadRemotePost();
                } else {
                    this.loadRemoteGet();
                }
            } else {
                // Local path: rows come from the table named by tableName, filtered by whereClause
                // and ordered by sortOrder.
                items.clear();

                NSArray localDef = null;
                a_2 fDict = null;
                // Without a local table definition, items stay empty and fDict stays null, and an
                // adapter is still installed below with that null fDict.
                if (LocalDbManager.getInstance().getTableDef(tableName) != null) {
                    localDef = LocalDbManager.getInstance().getTableDef(tableName);
                    // there should be only one way to do this instead of doing two ways
                    NSObject[] fields = localDef.getArray();

                    fDict = new a_2();
                    String primaryKey = "";
                    // Every field definition feeds fDict from its fieldname and dbType. A field
                    // whose primary entry is true becomes primaryKey: the last such field wins,
                    // and none leaves it empty. The primary entry must be an NSNumber or the cast
                    // throws.
                    for (NSObject f : fields) {
                        a_2 fDic = new a_2((NSDictionary) f);
                        fDict.t(fDic.r("fieldname"), fDic.r("dbType"));
                        if (((NSNumber) fDic.get("primary")).boolValue()) {
                            primaryKey = fDic.r("fieldname");
                        }
                    }
                    // rowid is passed to fDict after the table's own fields, before any row is
                    // read.
                    fDict.t("rowid", "rowid");

                    Cursor cursor = null;
                    try {
                        // Query failures are swallowed. The cursor then stays null, the list is
                        // left empty, and only a debug line is logged.
                        cursor = LocalDbManager.getInstance().query(tableName, null, whereClause, null, null, null, sortOrder);

                    } catch (IllegalStateException ignored) {

                    } catch (SQLException ignored) {

                    }
                    // moveToFirst is safe to follow with do-while here because getCount above is
                    // positive, so at least one row is read.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            NSDictionary item = new NSDictionary();
                            item = MobListUtils.readCursorRow(cursor, fDict, primaryKey);
                            items.add(item);
                        } while (cursor.moveToNext());
                        // pad the last page with placeholder items when circular
                        int itemCount = items.size() % itemsPerPage;
                        // Example with 6 tiles per page and 14 rows: 14 % 6 = 2, so 4 placeholder
                        // rows marked extra are appended, giving 18 items in three full pages.
                        // Nothing is added when circular is off or the count is already a
                        // multiple.
                        if (itemCount > 0 && circular) {
                            int extraItems = itemsPerPage - itemCount;
                            for (int i = 0; i < extraItems; i++) {
                                NSDictionary item = new NSDictionary();
                                item.put("extra", new NSString("true"));
                                items.add(item);
                            }
                        }
                    } else {
                        Logger.debug("localdb", "localDatabase in tileList Select " + "SELECT * FROM " + tableName + " HERE  cursor is null");
                    }
                    // The cursor is closed on every path where one was obtained; a failure while
                    // closing is only logged.
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                }

                // The adapter receives the shared items list, the node, fDict (possibly null) and
                // the circular flag.
                adapter = new TextRecyclerAdapter(items, node, page, context, fDict,circular);
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.invalidate();

                // Dots appear only with paging and at least one item, which keeps showPageDots
                // from highlighting a dot that does not exist.
                if (paging && items.size() > 0) {
                    showPageDots(0);
                }
            }
        } else {

            recyclerView = new RecyclerView(this.context);

            // Only the horizontal grid gets the pager snap helper, which turns each fling into a
            // jump of one page of itemsPerPage positions.
            pager.attachToRecyclerView(recyclerView);

            // Width wraps content here while height fills the parent, unlike the vertical grid.
            RecyclerView.LayoutParams itemParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.MATCH_PARENT);
            recyclerView.setLayoutParams(itemParams);
            RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
            recyclerView.setRecycledViewPool(viewPool);
            recyclerView.setHasFixedSize(true);
            // Nested scrolling is off for the horizontal grid; the touch listener still asks the
            // parent not to intercept.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setOnTouchListener(new MyGestureDetector());

            // In a horizontal grid the span count is the row count, so each column holds that many
            // tiles and pages run sideways.
            layoutManager = new GridLayoutManager(this.context, rows, GridLayoutManager.HORIZONTAL, false);
            // This listener grows the list endlessly in circular mode; with circular off it does
            // nothing.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                MobTileList tileList = MobTileList.this;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // These counts come from the shared layoutManager, not from the recyclerView
                    // argument's own manager.
                    final int visibleItemCount = tileList.layoutManager.getChildCount();
                    final int totalItemCount = tileList.layoutManager.getItemCount();
                    final int firstVisibleItemPosition = tileList.layoutManager.findFirstVisibleItemPosition();

                    // in circular mode, duplicate the items once either end of the list is reached
                    // (one cycle of them, not the whole grown list)
                    if (tileList.circular) {
                        // At the first position, one cycle is prepended: cycleLength references
                        // from the head are inserted at index 0. For example, with A B C the list
                        // becomes A B C A B C, and the adapter is told that 3 items were inserted
                        // at 0.
                        if (firstVisibleItemPosition == 0) {


                            int size = tileList.items.size();
                            // The sublist is copied into a new list before items grows, so the
                            // inserted block is a snapshot of the head.
                            tileList.items.addAll(0, new ArrayList<NSDictionary>(tileList.items.subList(0, tileList.cycleLength())));
                            tileList.adapter.notifyItemRangeInserted(0, tileList.items.size() - size);
                        } else if (firstVisibleItemPosition + visibleItemCount >= totalItemCount) {
                            // When the last visible position reaches the item count, another cycle
                            // taken from the head is appended. Notification starts at the old size
                            // and covers as many items as were added.
                            int size = tileList.items.size();
                            tileList.items.addAll(tileList.items.size(), new ArrayList<NSDictionary>(tileList.items.subList(0, tileList.cycleLength())));
                            tileList.adapter.notifyItemRangeInserted(size, tileList.items.size() - size);

                        }
                    }
                }
            });
            this.addView(recyclerView);
            if (node.containsKey("ServiceName")) {
                serviceName = node.get("ServiceName").toString();
                if (CommMgr.compareVersion(CommMgr.releaseVersion, "4.0") >= 0) {
                    this.loadRemotePost();
                } else {
                    this.loadRemoteGet();
                }
            } else {
                items.clear();
                NSArray localDef = null;
                a_2 fDict = null;
                if (LocalDbManager.getInstance().getTableDef(tableName) != null) {
                    localDef = LocalDbManager.getInstance().getTableDef(tableName);
                    // there should be only one way to do this instead of doing two ways
                    NSObject[] fields = localDef.getArray();
                    fDict = new a_2();
                    String primaryKey = "";
                    for (NSObject f : fields) {
                        a_2 fDic = new a_2((NSDictionary) f);
                        fDict.t(fDic.r("fieldname"), fDic.r("dbType"));
                        if (((NSNumber) fDic.get("primary")).boolValue()) {
                            primaryKey = fDic.r("fieldname");
                        }
                    }
                    fDict.t("rowid", "rowid");

                    Cursor cursor = null;
                    try {
                        // Unlike the vertical branch, the horizontal local query passes no sort
                        // order, so rows come in the database's own order.
                        cursor = LocalDbManager.getInstance().query(tableName, null, whereClause, null, null, null, null);

                    } catch (IllegalStateException ignored) {

                    } catch (SQLException ignored) {

                    }
                    if (cursor != null && cursor.getCount() > 0) {

                        cursor.moveToFirst();
                        do {
                            NSDictionary item = new NSDictionary();
                            item = MobListUtils.readCursorRow(cursor, fDict, primaryKey);
                            items.add(item);
                        } while (cursor.moveToNext());
                        // The same padding rule as above: circular lists are topped up to a whole
                        // number of pages.
                        int itemCount = items.size() % itemsPerPage;
                        if (itemCount > 0 && circular) {
                            int extraItems = itemsPerPage - itemCount;
                            for (int i = 0; i < extraItems; i++) {
                                NSDictionary item = new NSDictionary();
                                item.put("extra", new NSString("true"));
                                items.add(item);
                            }
                        }
                    } else {
                        Logger.debug("localdb", "localDatabase in tileList Select " + "SELECT * FROM " + tableName + " HERE  cursor is null");
                    }
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                }

                // The layout manager is set after the adapter, matching the vertical branch.
                adapter = new TextRecyclerAdapter(items, node, page, context, fDict,circular);
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(layoutManager);
                // The value 1 equals RecyclerView.TOUCH_SLOP_PAGING, the touch slop meant for
                // paged scrolling.
                recyclerView.setScrollingTouchSlop(1);

                if (paging && items.size() > 0) {
                    showPageDots(0);
                }

            }
        }
    }

    /**
     * Rebuilds the dot row. pageCount is the item count divided by itemsPerPage, rounded up: for
     * example, 14 items at 6 per page give 2 full pages plus 1 for the remaining 2, so 3 dots. The
     * dot at index is grey and the others are black, and index must be below pageCount.
     */
    private void showPageDots(int index) {
        int pages = items.size() / itemsPerPage;
        int extraItems = items.size() % itemsPerPage;
        if (extraItems > 0) {
            pageCount = pages + 1;
        } else {
            pageCount = pages;
        }
        dotViews = new TextView[pageCount];
        // The dot row is created and added only once, 70 px tall and aligned to the bottom; later
        // calls only replace its child dots.
        if (dotLayout == null) {
            dotLayout = new LinearLayout(context);
            FrameLayout.LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT, (int) (70));
            params.gravity = Gravity.BOTTOM;
            params.topMargin = (int) (70);
            dotLayout.setLayoutParams(params);
            dotLayout.setBackgroundColor(Color.TRANSPARENT);
            dotLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            this.addView(dotLayout);
        }
        // Old dots are removed first, so the row always holds exactly pageCount dots.
        dotLayout.removeAllViews();
        for (int i = 0; i < pageCount; i++) {
            dotViews[i] = new TextView(context);
            dotViews[i].setText(Html.fromHtml("&#8226;"));
            // Screen size is read for every dot, although it does not change within the loop.
            int width = ScreenMetrics.getInstance().getCurrentWidth();
            int height = ScreenMetrics.getInstance().getCurrentHeight();

            // Width at most 720 with height above 1100 gives size 35; otherwise, width at most
            // 1080 with height above 1700 gives 25; any other screen keeps the default. For
            // example, 720×1280 gets 35 and 1080×1920 gets 25.
            if (width <= 720 && height > 1100) {
                dotViews[i].setTextSize(35);
            } else if (width <= 1080 && height > 1700) {
                dotViews[i].setTextSize(25);
            }
            dotViews[i].setTextColor(Color.BLACK);
            dotLayout.addView(dotViews[i]);
        }
        // pageCount is 0 only for an empty list, and every caller here checks items.size() > 0
        // first.
        if (dotViews.length > 0) {
            dotViews[index].setTextColor(Color.GRAY);
        }
    }

    /**
     * Snap helper for the horizontal grid. It ignores fling distance and moves its own position
     * counter by exactly one page per fling, updating currentPage and the dots. position and
     * currentPage live here and are never read back from the layout manager.
     */
    LinearSnapHelper pager = new LinearSnapHelper() {
        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
            // No snap view means nothing is laid out yet, so the fling gets no target position.
            if (findSnapView(layoutManager) == null) {
                return RecyclerView.NO_POSITION;
            }

            // Only horizontal managers adjust position and currentPage; for any other manager the
            // current position is returned unchanged.
            if (layoutManager.canScrollHorizontally()) {
                // A negative horizontal velocity steps back one page, clamped at 0; for example,
                // at 6 per page, position 12 becomes 6, and 4 becomes 0.
                if (velocityX < 0) {
                    position -= itemsPerPage;
                    if (position < 0) {
                        position = 0;
                    }
                    // In circular mode, going back from page 0 wraps currentPage to the last page,
                    // unless position is already 0, in which case it stays at 0.
                    if (circular) {
                        if (currentPage > 0) {
                            currentPage--;
                        } else {
                            if (position != 0)
                                currentPage = pageCount - 1;
                            else {
                                currentPage = 0;
                            }

                        }
                    } else {
                        // Without circular, currentPage simply stops at 0.
                        if (currentPage > 0) {
                            currentPage--;
                        }
                    }

                } else {
                    // Any other velocity, zero included, steps forward one page.
                    position += itemsPerPage;


                    if (circular) {
                        // In circular mode the page wraps to 0 once the next page would start past
                        // the last index. With 18 items at 6 per page, page 2 gives 3 × 6 = 18 >
                        // 17, so currentPage becomes 0; from page 1, 12 ≤ 17, so it moves to 2.
                        if (((currentPage + 1) * itemsPerPage) > items.size() - 1) {
                            currentPage = 0;
                        } else {
                            if (currentPage < pageCount - 1) {
                                currentPage++;
                            }
                        }
                    } else {
                        if (currentPage < pageCount - 1) {
                            currentPage++;
                        }
                    }
                }
                // Dots are redrawn on each horizontal fling so the highlighted dot follows
                // currentPage.
                if (paging && items.size() > 0) {
                    showPageDots(currentPage);
                }

            }
            layoutManager.getItemCount();
            // Without circular, a target past the last index is pulled back one page. With 14
            // items, a forward fling from 12 gives 18, which is above 13, so the target returns to
            // 12.
            if (!circular) {
                if (position > items.size() - 1) {
                    position -= itemsPerPage;
                }
            }
            return position;
        }
    };
    /**
     * Snap target kept by pager. Field initializers run in textual order before the constructor
     * body, so it is 0 when the constructor attaches the helper.
     */
    int position = 0;

    /**
     * Page index behind the highlighted dot; only pager changes it.
     */
    private int currentPage = 0;

    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    public String getDirection() {
        return this.direction;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Length of one cycle of items: the first later index holding the very same object as
     * items[0], compared by reference. The scroll listener copies references, so after A B C
     * becomes A B C A B C this returns 3. With no repeat it returns the whole size, and it returns
     * 0 for an empty list.
     */
    private int cycleLength() {
        if (items.isEmpty()) {
            return 0;
        }
        NSDictionary first = items.get(0);
        for (int i = 1; i < items.size(); i++) {
            if (items.get(i) == first) {
                return i;
            }
        }
        return items.size();
    }

    /**
     * Reloads items from the local table with where as the filter and the stored sortOrder.
     * Returns 1 on success, or -1 when the query fails even after the database is reopened.
     * Without a table definition, items stay as they were and the adapter step still runs.
     */
    public int loadItems(String where) {
        this.filterWhere = where;
        NSArray localDef = null;
        a_2 fDict = null;
        if (LocalDbManager.getInstance().getTableDef(tableName) != null) {
            localDef = LocalDbManager.getInstance().getTableDef(tableName);
            // there should be only one way to do this instead of doing two ways
            NSObject[] fields = localDef.getArray();
            fDict = new a_2();
            String primaryKey = "";
            for (NSObject f : fields) {
                a_2 fDic = new a_2((NSDictionary) f);
                fDict.t(fDic.r("fieldname"), fDic.r("dbType"));
                if (((NSNumber) fDic.get("primary")).boolValue()) {
                    primaryKey = fDic.r("fieldname");
                }
            }

            Cursor cursor = null;

            fDict.t("rowid", "rowid");
            // An IllegalStateException from the first query reopens the database with the app
            // context and retries once. An SQLException is not caught here and reaches the caller.
            try {
                cursor = LocalDbManager.getInstance().query(tableName, null, filterWhere, null, null, null, sortOrder);

            } catch (IllegalStateException ignored) {
                try {
                    LocalDbManager.getInstance().open(AppMgr.getInstance().getContext());
                    cursor = LocalDbManager.getInstance().query(tableName, null, filterWhere, null, null, null, sortOrder);
                } catch (Exception e1) {
                    return -1;
                }
            }
            // items is cleared only once a cursor exists, so the -1 return above leaves the old
            // rows in place.
            items.clear();
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        // Rows here are read with the column types LocalDbManager reports for the
                        // table, not with fDict.
                        NSDictionary item = MobListUtils.readCursorRow(cursor, LocalDbManager.getInstance().getColumnTypes(tableName), primaryKey);
                        items.add(item);
                    } while (cursor.moveToNext());
                }
                // The same circular padding to whole pages as in the constructor.
                int itemCount = items.size() % itemsPerPage;
                if (itemCount > 0 && circular) {
                    int extraItems = itemsPerPage - itemCount;
                    for (int i = 0; i < extraItems; i++) {
                        NSDictionary item = new NSDictionary();
                        item.put("extra", new NSString("true"));
                        items.add(item);
                    }
                }
            }
            cursor.close();
        }
        // refreshing picks the update path. With useCustomUpdate, set by refreshLocal, the adapter
        // on recyclerView receives the list through setItems before it is notified; otherwise it
        // is only notified and the view invalidated. Both paths need an adapter already on
        // recyclerView.
        if (refreshing) {

            if (useCustomUpdate) {
                // custom update
                ((TextRecyclerAdapter) recyclerView.getAdapter()).setItems(items);
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                recyclerView.getAdapter().notifyDataSetChanged();
                recyclerView.invalidate();
            }
        } else {
            // First-time path: a new adapter built with fDict replaces whatever was on
            // recyclerView.
            adapter = new TextRecyclerAdapter(items, node, page, context, fDict,circular);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setScrollingTouchSlop(1);
        }
        // lastResult records this success, and loadRemoteWithWhere later returns it.
        lastResult = 1;
        return lastResult;
    }

    /**
     * Loads data into a RecyclerView supplied by the caller and sets refreshing, so later loads
     * notify instead of replacing adapters. Only tablename and ServiceName come from the node
     * argument; the adapter is built from this object's own node, page and context fields.
     */
    public void bindRecyclerView(RecyclerView list, NSDictionary node, DataPageLayout page, Context context) {
        this.refreshing = true;
        tableName = node.get("tablename").toString();

        // For a remote service the given list becomes recyclerView before the request. Because
        // refreshing is already true, the response only notifies that list's adapter, so the list
        // must already have one.
        if (node.containsKey("ServiceName")) {
            serviceName = node.get("ServiceName").toString();
            this.recyclerView = list;
            if (CommMgr.compareVersion(CommMgr.releaseVersion, "4.0") >= 0) {
                this.loadRemotePost();
            } else {
                this.loadRemoteGet();
            }
        } else {
            // The local path fills the list without replacing the recyclerView field.
            items.clear();
            NSArray databaseDef = LocalDbManager.getInstance().getTableDef(tableName);
            Cursor cursor = null;
            NSArray localDef = null;
            a_2 fDict = null;
            if (databaseDef != null) {
                localDef = LocalDbManager.getInstance().getTableDef(tableName);
                // there should be only one way to do this instead of doing two ways
                NSObject[] fields = localDef.getArray();
                fDict = new a_2();
                String primaryKey = "";
                for (NSObject f : fields) {
                    a_2 fDic = new a_2((NSDictionary) f);
                    fDict.t(fDic.r("fieldname"), fDic.r("dbType"));
                    if (((NSNumber) fDic.get("primary")).boolValue()) {
                        primaryKey = fDic.r("fieldname");
                    }
                }

                fDict.t("rowid", "rowid");
                try {
                    // Like the horizontal branch, this query passes no sort order.
                    cursor = LocalDbManager.getInstance().query(tableName, null, whereClause, null, null, null, null);

                } catch (IllegalStateException ignored) {

                } catch (SQLException ignored) {

                }
                if (cursor != null && cursor.getCount() > 0) {

                    cursor.moveToFirst();
                    do {
                        NSDictionary item = new NSDictionary();
                        item = MobListUtils.readCursorRow(cursor, fDict, primaryKey);
                        items.add(item);
                    } while (cursor.moveToNext());
                    // Circular padding, as elsewhere, tops the list up to whole pages.
                    int itemCount = items.size() % itemsPerPage;
                    if (itemCount > 0 && circular) {
                        int extraItems = itemsPerPage - itemCount;
                        for (int i = 0; i < extraItems; i++) {
                            NSDictionary item = new NSDictionary();
                            item.put("extra", new NSString("true"));
                            items.add(item);
                        }
                    }
                } else {
                    Logger.debug("localdb", "localDatabase in tileList Select " + "SELECT * FROM " + tableName + " WHERE  cursor is null");
                }

                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            }
            // Dots are built before the adapter is attached, from the freshly loaded item count.
            if (paging && items.size() > 0) {
                showPageDots(0);
            }
            // The shared layoutManager from the constructor is attached to the supplied list.
            list.setAdapter(new TextRecyclerAdapter(items, this.node, this.page, this.context, fDict,circular));
            list.setLayoutManager(layoutManager);
            list.setScrollingTouchSlop(1);
            list.invalidate();
        }


    }

    /**
     * Loader for releases below 4.0. It clears items and sends the remoteselect command as URL
     * query parameters of a plain GET request; rows from the response are appended to the list
     * cleared here.
     */
    void loadRemoteGet() {
        items.clear();
        NSDictionary commInfo = new NSDictionary();
        commInfo.put("command", new NSString("remoteselect"));

        CommMgrUtil commUtil = CommMgrUtil.getInstance();
        commUtil.setContext(AppExeMain.getInstance());
        NSDictionary dataPayload = new NSDictionary();
        dataPayload.put("servicename", new NSString(serviceName));
        dataPayload.put("database", new NSString(commUtil.getDbName()));
        // The GET payload asks for up to 35 rows from offset 0, along with the service, database
        // and table names.
        dataPayload.put("offset", new NSString(Integer.toString(0)));
        dataPayload.put("table", new NSString(tableName));
        dataPayload.put("limit", new NSNumber(35));
        if (sortOrder != null) {
            dataPayload.put("order", new NSString(sortOrder));
        }
        if (whereClause != null) {
            dataPayload.put("where", new NSString(whereClause));
        }

        // ContentValues serves only as a key–value bag for building the query string.
        final ContentValues values = new ContentValues();
        values.put("llcommand", "sndmsg");
        // The ak, versionApp and projectid values come from the CommSettings preferences and
        // default to empty strings.
        SharedPreferences sharedPref = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
        values.put("ak", sharedPref.getString("ak", ""));
        String command = ((NSString) commInfo.get("command")).toString();

        values.put("command", command);
        String appVersion = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).
                getString("versionApp", "");
        values.put("version", appVersion);
        String os = "android";
        values.put("os", os);

        String dataSet = "";
        try {


            // The payload is turned into JSON through CommMgrUtil; if that fails, the dataset
            // parameter is left out and the error logged.
            dataSet = commUtil.toJson(dataPayload).toString();

            values.put("dataset", dataSet);
        } catch (
                JSONException e) {
            Logger.logException(e);
        }

        String projectID = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).
                getString("projectid", "");
        values.put("project_id", projectID);

        String strUrl = "";
        // add parameters

        for (Object key : values.keySet()) {
            // Each key and value is URL-encoded as UTF-8 and prefixed with &. The first & is
            // dropped when the URL is built, so &a=1&b=2 becomes a=1&b=2.
            try {
                strUrl += "&" + URLEncoder.encode(key.toString(), "UTF-8") + "=" + URLEncoder.encode(values.get(key.toString()).toString(),
                        "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }

        try {
            // A malformed URL is only logged, and url keeps its earlier value.
            url = new URL(CommMgr.getInstance().llcommUrl + '?' + strUrl.substring(1, strUrl.length()));
        } catch (
                MalformedURLException ex) {
            Logger.logException(ex);
        }

        // A new request queue is created for each call and stopped in whichever listener runs, so
        // each queue serves a single request.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        StringRequest postRequest = new StringRequest(Request.Method.GET, url.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        requestQueue.stop();
                        Logger.debug("Answer Of RemoteSelect", response);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            String ret = jObj.getString("ret");
                            JSONObject dataArray = jObj.getJSONObject("retdic");
                            // The raw response text is searched for rows before the rows array is
                            // read, so that array is required only when the text occurs somewhere
                            // in the reply.
                            if (response.contains("rows")) {
                                JSONArray rows = dataArray.getJSONArray("rows");
                                int rowLength = rows.length();
                                for (int i = 0; i < rowLength; i++) {
                                    JSONObject row = (JSONObject) rows.get(i);
                                    NSDictionary item = CommMgrUtil.jsonToMap(row);
                                    items.add(item);

                                }
                                // Padding is computed on the whole list after the append.
                                int itemCount = items.size() % itemsPerPage;
                                if (itemCount > 0 && circular) {
                                    int extraItems = itemsPerPage - itemCount;
                                    for (int i = 0; i < extraItems; i++) {
                                        NSDictionary item = new NSDictionary();
                                        item.put("extra", new NSString("true"));
                                        items.add(item);
                                    }
                                }
                            }
                            // On ACK, fDict is rebuilt from the table definition but used only
                            // when a new adapter is installed; with refreshing, the existing
                            // adapter is just notified and the dots reset to the first page.
                            if (ret.equalsIgnoreCase("ACK")) {

                                a_2 fDict = null;
                                NSArray localDef = null;
                                if (LocalDbManager.getInstance().getTableDef(tableName) != null) {
                                    localDef = LocalDbManager.getInstance().getTableDef(tableName);
                                    // there should be only one way to do this instead of doing two ways
                                    NSObject[] fields = localDef.getArray();
                                    fDict = new a_2();
                                    String primaryKey = "";
                                    for (NSObject f : fields) {
                                        a_2 fDic = new a_2((NSDictionary) f);
                                        fDict.t(fDic.r("fieldname"), fDic.r("dbType"));
                                        if (((NSNumber) fDic.get("primary")).boolValue()) {
                                            primaryKey = fDic.r("fieldname");
                                        }

                                    }
                                    fDict.t("rowid", "rowid");
                                }
                                if (refreshing) {
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    if (paging && items.size() > 0) {
                                        showPageDots(0);
                                    }
                                    recyclerView.invalidate();

                                } else {
                                    adapter = new TextRecyclerAdapter(items, node, page, context, fDict,circular);
                                    recyclerView.setAdapter(adapter);
                                    recyclerView.setLayoutManager(layoutManager);
                                    recyclerView.setScrollingTouchSlop(1);
                                    if (paging && items.size() > 0) {
                                        showPageDots(0);
                                    }
                                }

                            } else if (ret.equalsIgnoreCase("NACK")) {
                                // A NACK with code DOWNTIME_ERROR shows msg in an alert. Any other
                                // NACK carrying error_message, with or without a code, stores it
                                // in TemplateResolver.lastResult.
                                if (dataArray.has("code")) {
                                    if ((dataArray.getString("code")).equalsIgnoreCase("DOWNTIME_ERROR")) {
                                        String message = dataArray.getString("msg");
                                        MobAlertDialog alertDialog = new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", message);
                                        alertDialog.show();
                                    } else if (dataArray.has("error_message")) {
                                        TemplateResolver.lastResult = dataArray.getString("error_message");
                                    }
                                } else if (dataArray.has("error_message")) {
                                    TemplateResolver.lastResult = dataArray.getString("error_message");
                                }
                            }

                        } catch (Exception e) {
                            // Any parse error, including a missing ret or retdic, is logged, and
                            // the list keeps whatever rows were added before it.
                            Logger.logException(e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                        // The error is turned into a message that is only logged. No response
                        // means a timeout or a connection failure, matched by exact class, so
                        // subclasses fall through to Unknown error.
                        NetworkResponse response = error.networkResponse;

                        String errorMsg = "Unknown error";
                        if (response == null) {
                            if (error.getClass().equals(TimeoutError.class)) {
                                errorMsg = "Request timeout";
                            } else if (error.getClass().equals(NoConnectionError.class)) {
                                errorMsg = "Failed to connect server";
                            }
                        } else {
                            // With a response, the body must be JSON with status and message
                            // fields; 401, 400 and 500 prefix the server message, and 404 uses
                            // fixed text. A body that fails to parse leaves Unknown error.
                            String result = new String(response.data);
                            try {
                                JSONObject jObj = new JSONObject(result);

                                String status = jObj.getString("status");
                                String message = jObj.getString("message");

                                if (response.statusCode == 404) {
                                    errorMsg = "Resource not found";
                                } else if (response.statusCode == 401) {
                                    errorMsg = message + " Please login again";
                                } else if (response.statusCode == 400) {
                                    errorMsg = message + " Check your inputs";
                                } else if (response.statusCode == 500) {
                                    errorMsg = message + " Something is getting wrong";
                                }
                            } catch (JSONException e) {
                                Logger.logException(e);
                            }
                        }
                        Logger.error("Volley Error", errorMsg);
                        error.printStackTrace();
                    }
                });
        // Responses are never cached, so every call reaches the server.
        postRequest.setShouldCache(false);
        // A 55 000 ms timeout with zero retries: a slow request fails once instead of being sent
        // again.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(55 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(postRequest);
    }


    /**
     * Loader for 4.0 and later. It posts the remoteselect command as encrypted form fields over a
     * TLSv1.2 connection, and on ACK it refreshes or installs the adapter. Unlike loadRemoteGet,
     * it sends no offset and clears items only when the response carries rows.
     */
    public void loadRemotePost() {
        NSDictionary commInfo = new NSDictionary();
        commInfo.put("command", new NSString("remoteselect"));

        CommMgrUtil commUtil = CommMgrUtil.getInstance();
        commUtil.setContext(AppExeMain.getInstance());


        NSDictionary dataPayload = new NSDictionary();
        dataPayload.put("servicename", new NSString(serviceName));
        dataPayload.put("database", new NSString(commUtil.getDbName()));
        dataPayload.put("table", new NSString(tableName));
        dataPayload.put("limit", new NSNumber(35));
        if (sortOrder != null) {
            dataPayload.put("order", new NSString(sortOrder));
        }
        if (whereClause != null) {
            dataPayload.put("where", new NSString(whereClause));
        }
        try {
            // On a page titled Profile, a where of userid=null becomes userid= followed by the
            // page data's userid, both in whereClause and in the payload. A null whereClause or
            // page makes this check throw, and the exception is swallowed, so the payload keeps
            // its earlier where.
            if (PageUtils.getCurrentPage().getPageTitle().equalsIgnoreCase("Profile") && whereClause.equalsIgnoreCase("userid=null")) {
                String value = java.lang.String.valueOf(PageUtils.getStringValue(PageUtils.getCurrentPage().getPageData(), "userid"));
                whereClause = "userid=" + value;
                dataPayload.put("where", new NSString(whereClause));
            }
        } catch (Exception e) {

        }


        // The SSLContext's only trust manager is a CertTrustManager built from EncodedBlobs. If
        // the context cannot be created, the error is logged and sf stays null.
        TrustManager[] trustManagers = new TrustManager[]{new CertTrustManager(EncodedBlobs.encodedBlobs)};
        javax.net.ssl.SSLSocketFactory sf = null;
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
            sslcontext.init(null,
                    trustManagers,
                    null);
            sf = sslcontext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Logger.logException(e);
        }

        // The queue is backed by the application context, and HurlStack receives sf for its HTTPS
        // connections.
        RequestQueue requestQueue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext(), new HurlStack(null, sf));
        // The form is posted to llcommUrl with post appended.
        StringRequest postRequest = new StringRequest(Request.Method.POST, CommMgr.getInstance().llcommUrl + "post",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        requestQueue.stop();
                        Logger.debug("Answer Of RemoteSelect", response);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            String ret = jObj.getString("ret");
                            JSONObject dataArray = jObj.getJSONObject("retdic");
                            // Unlike the GET loader, items is cleared here only when rows came
                            // back, so a reply without rows keeps the old list.
                            if (response.contains("rows")) {
                                JSONArray rows = dataArray.getJSONArray("rows");
                                int rowLength = rows.length();
                                items.clear();
                                for (int i = 0; i < rowLength; i++) {
                                    JSONObject row = (JSONObject) rows.get(i);
                                    NSDictionary item = CommMgrUtil.jsonToMap(row);
                                    items.add(item);

                                }
                                int itemCount = items.size() % itemsPerPage;
                                if (itemCount > 0 && circular) {
                                    int extraItems = itemsPerPage - itemCount;
                                    for (int i = 0; i < extraItems; i++) {
                                        NSDictionary item = new NSDictionary();
                                        item.put("extra", new NSString("true"));
                                        items.add(item);
                                    }
                                }


                            }
                            // On ACK, fDict comes from the local table definition or, failing
                            // that, from the cached table definition.
                            if (ret.equalsIgnoreCase("ACK")) {

                                a_2 fDict = null;
                                NSArray localDef = null;
                                if (LocalDbManager.getInstance().getTableDef(tableName) != null) {
                                    localDef = LocalDbManager.getInstance().getTableDef(tableName);
                                    // there should be only one way to do this instead of doing two ways
                                    NSObject[] fields = localDef.getArray();
                                    fDict = new a_2();
                                    String primaryKey = "";
                                    for (NSObject f : fields) {
                                        a_2 fDic = new a_2((NSDictionary) f);
                                        fDict.t(fDic.r("fieldname"), fDic.r("dbType"));
                                        if (((NSNumber) fDic.get("primary")).boolValue()) {
                                            primaryKey = fDic.r("fieldname");
                                        }

                                    }
                                    fDict.t("rowid", "rowid");
                                } else if (LocalDbManager.getInstance().getCachedTable(tableName) != null) {
                                    // The cached table definition is read the same way as the
                                    // local one, including the rowid entry.
                                    localDef = LocalDbManager.getInstance().getCachedTable(tableName);
                                    // there should be only one way to do this instead of doing two ways
                                    NSObject[] fields = localDef.getArray();
                                    fDict = new a_2();
                                    String primaryKey = "";
                                    for (NSObject f : fields) {
                                        a_2 fDic = new a_2((NSDictionary) f);
                                        fDict.t(fDic.r("fieldname"), fDic.r("dbType"));
                                        if (((NSNumber) fDic.get("primary")).boolValue()) {
                                            primaryKey = fDic.r("fieldname");
                                        }

                                    }
                                    fDict.t("rowid", "rowid");
                                }

                                // With refreshing, only the existing adapter is notified and the
                                // dots reset to the first page.
                                if (refreshing) {
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    if (paging && items.size() > 0) {
                                        showPageDots(0);
                                    }
                                    recyclerView.invalidate();

                                } else {
                                    adapter = new TextRecyclerAdapter(items, node, page, context, fDict,circular);
                                    recyclerView.setAdapter(adapter);
                                    recyclerView.setLayoutManager(layoutManager);
                                    recyclerView.setScrollingTouchSlop(1);
                                    if (paging && items.size() > 0) {
                                        showPageDots(0);
                                    }
                                }

                            } else if (ret.equalsIgnoreCase("NACK")) {
                                // NACK handling matches the GET loader: downtime shows an alert,
                                // and other errors land in TemplateResolver.lastResult.
                                if (dataArray.has("code")) {
                                    if ((dataArray.getString("code")).equalsIgnoreCase("DOWNTIME_ERROR")) {
                                        String message = dataArray.getString("msg");
                                        MobAlertDialog alertDialog = new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", message);
                                        alertDialog.show();
                                    } else if (dataArray.has("error_message")) {
                                        TemplateResolver.lastResult = dataArray.getString("error_message");
                                    }
                                } else if (dataArray.has("error_message")) {
                                    TemplateResolver.lastResult = dataArray.getString("error_message");
                                }
                            }
                        } catch (Exception e) {

                            Logger.logException(e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                        NetworkResponse response = error.networkResponse;

                        String errorMsg = "Unknown error";
                        if (response == null) {
                            if (error.getClass().equals(TimeoutError.class)) {
                                errorMsg = "Request timeout";
                            } else if (error.getClass().equals(NoConnectionError.class)) {
                                errorMsg = "Failed to connect server";
                            }
                        } else {
                            String result = new String(response.data);
                            try {
                                JSONObject jObj = new JSONObject(result);

                                String status = jObj.getString("status");
                                String message = jObj.getString("message");

                                if (response.statusCode == 404) {
                                    errorMsg = "Resource not found";
                                } else if (response.statusCode == 401) {
                                    errorMsg = message + " Please login again";
                                } else if (response.statusCode == 400) {
                                    errorMsg = message + " Check your inputs";
                                } else if (response.statusCode == 500) {
                                    errorMsg = message + " Something is getting wrong";
                                }
                            } catch (JSONException e) {
                                Logger.logException(e);
                            }
                        }
                        Logger.error("Volley Error", errorMsg);
                        error.printStackTrace();
                    }
                }) {
            @Override
            public String getBodyContentType() {
                // The body is sent as form fields, matching the map getParams returns.
                return "application/x-www-form-urlencoded";
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the body, so preferences and dataPayload
                // are read at send time, not when the request is created.
                Map<String, String> params = new HashMap<String, String>();
                params.put("llcommand", "sndmsg");
                params.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).
                        getString("ak", ""));
                params.put("command", ((NSString) commInfo.get("command")).toString());
                String appVersion = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).
                        getString("versionApp", "");
                params.put("version", appVersion);
                String os = "android";
                params.put("os", os);

                String dataSet = null;
                try {
                    dataSet = commUtil.toJson(dataPayload).toString();
                    params.put("dataset", dataSet);
                } catch (
                        JSONException e) {
                    Logger.logException(e);
                }

                String projectID = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).
                        getString("projectid", "");
                params.put("project_id", projectID);

                // The flat field map passes through CryptoUtils.encryptParams, and the result is
                // what is actually sent.
                Map<String, String> payloadEnc = CryptoUtils.getInstance().encryptParams(params);
                Logger.debug("Remote select payload", "" + payloadEnc);

                return payloadEnc;
            }
        };
        postRequest.setShouldCache(false);
        // The same 55-second timeout with no retries as the GET loader.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(55 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(postRequest);
    }

    public void setDirection(String direction) {
        // Only stores the value; the grid built in the constructor keeps its orientation.
        this.direction = direction;
    }

    public void setpadding(NSDictionary node) {
        // Padding applies only when the node has a padding dictionary; otherwise the view keeps
        // its current padding.
        if (node.containsKey("padding")) {

            NSDictionary padding = (NSDictionary) node.get("padding");

            String right = PageUtils.getStringValue(padding, "right");
            String left = PageUtils.getStringValue(padding, "left");
            String top = PageUtils.getStringValue(padding, "top");
            String bottom = PageUtils.getStringValue(padding, "bottom");

            int width = ScreenMetrics.getInstance().getCurrentWidth();
            int height = ScreenMetrics.getInstance().getCurrentHeight();

            int resetPaddingRight = 0;
            int resetPaddingLeft = 0;
            int resetPaddingTop = 0;

            int resetPaddingBottom = 0;

            // MobGadget's objectNames, propertyNames and propertyValues are read as parallel
            // lists, matched at the same index.
            if (MobGadget.objectNames != null) {
                for (int i = 0; i < MobGadget.objectNames.size(); i++) {

                    String obName = MobGadget.objectNames.get(i);

                    if (PageUtils.containsPlaceholder(obName)) {
                        obName = PageUtils.resolveExpression(page.getPageData(), obName, null);
                    }

                    // An entry whose object name, after placeholder resolution, matches this
                    // view's name ignoring case replaces that side's node value; later entries
                    // win.
                    if (name.equalsIgnoreCase(obName)) {
                        if (("padding.top".equalsIgnoreCase(MobGadget.propertyNames.get(i)))) {
                            top = MobGadget.propertyValues.get(i);
                        }
                        if (("padding.left".equalsIgnoreCase(MobGadget.propertyNames.get(i)))) {
                            left = MobGadget.propertyValues.get(i);
                        }
                        if (("padding.right".equalsIgnoreCase(MobGadget.propertyNames.get(i)))) {
                            right = MobGadget.propertyValues.get(i);
                        }
                        if (("padding.bottom".equalsIgnoreCase(MobGadget.propertyNames.get(i)))) {
                            bottom = MobGadget.propertyValues.get(i);
                        }
                    }
                }
            }

            // All four values must parse as integers. They are scaled by screen size: at least
            // 1000×1700 triples them, at least 600×1000 doubles them, and smaller screens use them
            // as given. For example, left 5 becomes 15 on 1080×1920 and 10 on 720×1280.
            if (width >= 1000 && height >= 1700) {
                resetPaddingRight = (Integer.parseInt(right)) * 3;
                resetPaddingLeft = (Integer.parseInt(left)) * 3;
                resetPaddingTop = (Integer.parseInt(top)) * 3;
                resetPaddingBottom = (Integer.parseInt(bottom)) * 3;
            } else if (width >= 600 && height >= 1000) {
                resetPaddingRight = (Integer.parseInt(right)) * 2;
                resetPaddingLeft = (Integer.parseInt(left)) * 2;
                resetPaddingTop = (Integer.parseInt(top)) * 2;
                resetPaddingBottom = (Integer.parseInt(bottom)) * 2;
            } else {
                resetPaddingRight = (Integer.parseInt(right));
                resetPaddingLeft = (Integer.parseInt(left));
                resetPaddingTop = (Integer.parseInt(top));
                resetPaddingBottom = (Integer.parseInt(bottom));
            }


            // setPadding takes left, top, right, bottom, in pixels.
            setPadding(resetPaddingLeft, resetPaddingTop, resetPaddingRight, resetPaddingBottom);
        }
    }

    /**
     * The same POST request as loadRemotePost, but filtered by where instead of whereClause, and
     * offset is reset to 0; whereClause itself is not changed by where. It returns lastResult
     * immediately, before any response, so the value reflects earlier loads, starting at -2, not
     * this request.
     */
    public int loadRemoteWithWhere(String where) {
        offset = 0;
        NSDictionary commInfo = new NSDictionary();
        commInfo.put("command", new NSString("remoteselect"));

        CommMgrUtil commUtil = CommMgrUtil.getInstance();
        commUtil.setContext(AppExeMain.getInstance());


        NSDictionary dataPayload = new NSDictionary();
        dataPayload.put("servicename", new NSString(serviceName));
        dataPayload.put("database", new NSString(commUtil.getDbName()));
        dataPayload.put("table", new NSString(tableName));
        dataPayload.put("limit", new NSNumber(35));
        if (sortOrder != null) {
            dataPayload.put("order", new NSString(sortOrder));
        }
        // A null where sends no filter at all, even when whereClause is set.
        if (where != null) {
            dataPayload.put("where", new NSString(where));
        }
        try {
            // The Profile check still tests whereClause, not where, and when it matches, the
            // userid clause replaces where in the payload.
            if (PageUtils.getCurrentPage().getPageTitle().equalsIgnoreCase("Profile") && whereClause.equalsIgnoreCase("userid=null")) {

                String value = java.lang.String.valueOf(PageUtils.getStringValue(PageUtils.getCurrentPage().getPageData(), "userid"));
                whereClause = "userid=" + value;
                dataPayload.put("where", new NSString(whereClause));
            }
        } catch (Exception e) {

        }


        TrustManager[] trustManagers = new TrustManager[]{new CertTrustManager(EncodedBlobs.encodedBlobs)};
        javax.net.ssl.SSLSocketFactory sf = null;
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
            sslcontext.init(null,
                    trustManagers,
                    null);
            sf = sslcontext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Logger.logException(e);
        }

        RequestQueue requestQueue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext(), new HurlStack(null, sf));
        StringRequest postRequest = new StringRequest(Request.Method.POST, CommMgr.getInstance().llcommUrl + "post",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        requestQueue.stop();
                        Logger.debug("Answer Of RemoteSelect", response);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            String ret = jObj.getString("ret");
                            JSONObject dataArray = jObj.getJSONObject("retdic");
                            if (response.contains("rows")) {
                                JSONArray rows = dataArray.getJSONArray("rows");
                                int rowLength = rows.length();
                                // As in loadRemotePost, the list is cleared only when the reply
                                // contains rows.
                                items.clear();
                                for (int i = 0; i < rowLength; i++) {
                                    JSONObject row = (JSONObject) rows.get(i);
                                    NSDictionary item = CommMgrUtil.jsonToMap(row);
                                    items.add(item);

                                }
                                int itemCount = items.size() % itemsPerPage;
                                if (itemCount > 0 && circular) {
                                    int extraItems = itemsPerPage - itemCount;
                                    for (int i = 0; i < extraItems; i++) {
                                        NSDictionary item = new NSDictionary();
                                        item.put("extra", new NSString("true"));
                                        items.add(item);
                                    }
                                }
                            }
                            if (ret.equalsIgnoreCase("ACK")) {
                                // primaryKey is collected here but only fDict reaches the adapter.
                                String primaryKey = "";
                                a_2 fDict = null;
                                NSArray localDef = null;
                                if (LocalDbManager.getInstance().getTableDef(tableName) != null) {
                                    localDef = LocalDbManager.getInstance().getTableDef(tableName);
                                    // there should be only one way to do this instead of doing two ways
                                    NSObject[] fields = localDef.getArray();
                                    fDict = new a_2();

                                    for (NSObject f : fields) {
                                        a_2 fDic = new a_2((NSDictionary) f);
                                        fDict.t(fDic.r("fieldname"), fDic.r("dbType"));
                                        if (((NSNumber) fDic.get("primary")).boolValue()) {
                                            primaryKey = fDic.r("fieldname");
                                        }
                                    }
                                    fDict.t("rowid", "rowid");
                                }
                                // With refreshing, only the current adapter is notified; otherwise
                                // a new one is built, as in loadRemotePost.
                                if (refreshing) {
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    if (paging && items.size() > 0) {
                                        showPageDots(0);
                                    }
                                    recyclerView.invalidate();

                                } else {
                                    adapter = new TextRecyclerAdapter(items, node, page, context, fDict,circular);
                                    recyclerView.setAdapter(adapter);
                                    recyclerView.setLayoutManager(layoutManager);
                                    recyclerView.setScrollingTouchSlop(1);
                                    if (paging && items.size() > 0) {
                                        showPageDots(0);
                                    }
                                }

                            } else if (ret.equalsIgnoreCase("NACK")) {
                                if (dataArray.has("code")) {
                                    if ((dataArray.getString("code")).equalsIgnoreCase("DOWNTIME_ERROR")) {
                                        String message = dataArray.getString("msg");
                                        MobAlertDialog alertDialog = new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", message);
                                        alertDialog.show();
                                    } else if (dataArray.has("error_message")) {
                                        TemplateResolver.lastResult = dataArray.getString("error_message");

                                    }
                                } else if (dataArray.has("error_message")) {
                                    TemplateResolver.lastResult = dataArray.getString("error_message");
                                }
                            }
                        } catch (Exception e) {

                            Logger.logException(e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                        NetworkResponse response = error.networkResponse;

                        String errorMsg = "Unknown error";
                        if (response == null) {
                            if (error.getClass().equals(TimeoutError.class)) {
                                errorMsg = "Request timeout";
                            } else if (error.getClass().equals(NoConnectionError.class)) {
                                errorMsg = "Failed to connect server";
                            }
                        } else {
                            String result = new String(response.data);
                            try {
                                JSONObject jObj = new JSONObject(result);

                                String status = jObj.getString("status");
                                String message = jObj.getString("message");

                                if (response.statusCode == 404) {
                                    errorMsg = "Resource not found";
                                } else if (response.statusCode == 401) {
                                    errorMsg = message + " Please login again";
                                } else if (response.statusCode == 400) {
                                    errorMsg = message + " Check your inputs";
                                } else if (response.statusCode == 500) {
                                    errorMsg = message + " Something is getting wrong";
                                }
                            } catch (JSONException e) {
                                Logger.logException(e);
                            }
                        }
                        Logger.error("Volley Error", errorMsg);
                        error.printStackTrace();
                    }
                }) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("llcommand", "sndmsg");
                params.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).
                        getString("ak", ""));
                params.put("command", ((NSString) commInfo.get("command")).toString());
                String appVersion = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).
                        getString("versionApp", "");
                params.put("version", appVersion);
                String os = "android";
                params.put("os", os);

                String dataSet = null;
                try {
                    dataSet = commUtil.toJson(dataPayload).toString();
                    params.put("dataset", dataSet);
                } catch (
                        JSONException e) {
                    Logger.logException(e);
                }

                String projectID = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).
                        getString("projectid", "");
                params.put("project_id", projectID);

                Map<String, String> payloadEnc = CryptoUtils.getInstance().encryptParams(params);
                Logger.debug("Remote select payload", "" + payloadEnc);

                return payloadEnc;
            }
        };
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(55 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(postRequest);
        // This is the stored value from earlier calls; the request above has not answered yet.
        return lastResult;
    }

    /**
     * Paging for a grid view: loads the next page from offset when the grid is scrolled to its end.
     */
    class GridScrollListener implements AbsListView.OnScrollListener {
        /**
         * The listener reads and writes the enclosing list's scrolling, offset and canLoadMore
         * directly through this reference.
         */
        MobTileList tileList = MobTileList.this;

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // The next block is requested only when the last visible item reaches totalItemCount,
            // scrolling is set, and offset is at least 30. scrolling is cleared when a load is
            // triggered, and any onScroll call that does not trigger sets it again.
            if (tileList.scrolling && (firstVisibleItem + visibleItemCount) == totalItemCount && tileList.offset >= 30) {
                tileList.scrolling = false;
                if (tileList.canLoadMore)
                    tileList.loadMoreRemote(tileList.offset);
            } else {
                tileList.scrolling = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // A touch-driven scroll also sets scrolling, so the end-of-list check can fire.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                tileList.scrolling = true;
            }

        }
    }

    /**
     * Used as a touch listener. onTouch asks the tile list's own parent, not v's, to stop
     * intercepting the gesture, and returns false so the RecyclerView still handles the event
     * itself.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    }

    public void loadMoreRemote(final int offset) {
        // Fetches the next block of up to 35 rows starting at offset, appends them to items, and
        // updates gridView rather than recyclerView. Calls made while a request is running do
        // nothing.
        if (canLoadMore) {
            canLoadMore = false;
            NSDictionary commInfo = new NSDictionary();
            commInfo.put("command", new NSString("remoteselect"));

            CommMgrUtil commUtil = CommMgrUtil.getInstance();
            commUtil.setContext(AppExeMain.getInstance());
            NSDictionary dataPayload = new NSDictionary();
            dataPayload.put("servicename", new NSString(serviceName));
            dataPayload.put("database", new NSString(commUtil.getDbName()));
            // The payload uses the offset argument; the response advances the field of the same
            // name.
            dataPayload.put("offset", new NSString(Integer.toString(offset)));
            dataPayload.put("table", new NSString(tableName));
            dataPayload.put("limit", new NSNumber(35));
            if (sortOrder != null) {
                dataPayload.put("order", new NSString(sortOrder));
            }
            if (whereClause != null) {
                dataPayload.put("where", new NSString(whereClause));
            }
            try {
                // The same Profile userid substitution as in the other POST loaders.
                if (PageUtils.getCurrentPage().getPageTitle().equalsIgnoreCase("Profile") && whereClause.equalsIgnoreCase("userid=null")) {
                    String value = java.lang.String.valueOf(PageUtils.getStringValue(PageUtils.getCurrentPage().getPageData(), "userid"));
                    whereClause = "userid=" + value;
                    dataPayload.put("where", new NSString(whereClause));
                }
            } catch (Exception e) {

            }

            TrustManager[] trustManagers = new TrustManager[]{new CertTrustManager(EncodedBlobs.encodedBlobs)};
            javax.net.ssl.SSLSocketFactory sf = null;
            try {
                SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
                sslcontext.init(null,
                        trustManagers,
                        null);
                sf = sslcontext.getSocketFactory();
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                Logger.logException(e);
            }

            RequestQueue requestQueue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext(), new HurlStack(null, sf));
            StringRequest postRequest = new StringRequest(Request.Method.POST, CommMgr.getInstance().llcommUrl + "post",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            requestQueue.stop();
                            Logger.debug("Answer Of RemoteSelect", response);
                            try {
                                JSONObject jObj = new JSONObject(response);
                                String ret = jObj.getString("ret");
                                JSONObject dataArray = jObj.getJSONObject("retdic");
                                // rowLength stays 0 when the reply has no rows, which skips all
                                // handling below.
                                int rowLength = 0;
                                if (response.contains("rows")) {
                                    JSONArray rows = dataArray.getJSONArray("rows");
                                    rowLength = rows.length();
                                    // The field offset advances by the rows received; for example,
                                    // 35 plus 35 gives 70, so the next call asks for the block
                                    // after them.
                                    MobTileList.this.offset = MobTileList.this.offset + rowLength;
                                    Logger.debug("Offset images.....", "" + MobTileList.this.offset);
                                    for (int i = 0; i < rowLength; i++) {
                                        JSONObject row = (JSONObject) rows.get(i);
                                        NSDictionary item = CommMgrUtil.jsonToMap(row);
                                        items.add(item);
                                    }
                                    int itemCount = items.size() % itemsPerPage;
                                    if (itemCount > 0 && circular) {
                                        int extraItems = itemsPerPage - itemCount;
                                        for (int i = 0; i < extraItems; i++) {
                                            NSDictionary item = new NSDictionary();
                                            item.put("extra", new NSString("true"));
                                            items.add(item);
                                        }
                                    }
                                }
                                // Empty responses change nothing. ACK and NACK are handled only
                                // when rows arrived.
                                if (rowLength != 0) {
                                    if (ret.equalsIgnoreCase("ACK")) {
                                        // When scrolling is false, the grid's adapter is notified.
                                        // When it is true, only an offset of exactly 35, as after
                                        // a first full block from offset 0, installs a new
                                        // GridAdapter sized by columns; other offsets leave the
                                        // grid as it is.
                                        if (!scrolling) {
                                            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
                                            gridView.invalidate();
                                        } else {
                                            if (MobTileList.this.offset == 35) {
                                                gridView.setAdapter(new GridAdapter(items, node, page, context, columns));
                                            }
                                        }

                                    } else if (ret.equalsIgnoreCase("NACK")) {
                                        if (dataArray.has("code")) {
                                            if ((dataArray.getString("code")).equalsIgnoreCase("DOWNTIME_ERROR")) {
                                                String message = dataArray.getString("msg");
                                                MobAlertDialog alertDialog = new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", message);
                                                alertDialog.show();
                                            } else if (dataArray.has("error_message")) {
                                                TemplateResolver.lastResult = dataArray.getString("error_message");

                                            }
                                        } else if (dataArray.has("error_message")) {
                                            TemplateResolver.lastResult = dataArray.getString("error_message");
                                        }
                                    }
                                }


                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                            // canLoadMore is restored after the try block, so a parse error does
                            // not block later loads.
                            canLoadMore = true;
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            requestQueue.stop();
                            NetworkResponse response = error.networkResponse;

                            String errorMsg = "Unknown error";
                            if (response == null) {
                                if (error.getClass().equals(TimeoutError.class)) {
                                    errorMsg = "Request timeout";
                                } else if (error.getClass().equals(NoConnectionError.class)) {
                                    errorMsg = "Failed to connect server";
                                }
                            } else {
                                String result = new String(response.data);
                                try {
                                    JSONObject jObj = new JSONObject(result);

                                    String status = jObj.getString("status");
                                    String message = jObj.getString("message");

                                    if (response.statusCode == 404) {
                                        errorMsg = "Resource not found";
                                    } else if (response.statusCode == 401) {
                                        errorMsg = message + " Please login again";
                                    } else if (response.statusCode == 400) {
                                        errorMsg = message + " Check your inputs";
                                    } else if (response.statusCode == 500) {
                                        errorMsg = message + " Something is getting wrong";
                                    }
                                } catch (JSONException e) {
                                    Logger.logException(e);
                                }
                            }
                            Logger.error("Volley Error", errorMsg);
                            error.printStackTrace();
                            // Failed requests also restore canLoadMore, so the next scroll to the
                            // end can retry.
                            canLoadMore = true;
                        }
                    }) {
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("llcommand", "sndmsg");
                    params.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).
                            getString("ak", ""));
                    params.put("command", ((NSString) commInfo.get("command")).toString());
                    String appVersion = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).
                            getString("versionApp", "");
                    params.put("version", appVersion);
                    String os = "android";
                    params.put("os", os);

                    String dataSet = null;
                    try {
                        dataSet = commUtil.toJson(dataPayload).toString();
                        params.put("dataset", dataSet);
                    } catch (
                            JSONException e) {
                        Logger.logException(e);
                    }

                    String projectID = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).
                            getString("projectid", "");
                    params.put("project_id", projectID);

                    // The same encrypted form fields as the other POST loaders, plus the offset in
                    // the dataset.
                    Map<String, String> payloadEnc = CryptoUtils.getInstance().encryptParams(params);
                    Logger.debug("Remote select payload", "" + payloadEnc);

                    return payloadEnc;
                }
            };
            postRequest.setShouldCache(false);
            postRequest.setRetryPolicy(new DefaultRetryPolicy(55 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(postRequest);
        }
    }


    /**
     * Re-runs loadItems with the last filterWhere and pushes the list to the existing adapter
     * through setItems. refreshing stays true afterwards, so later loads also update the current
     * adapter.
     */
    public void refreshLocal() {
        this.refreshing = true;
        this.useCustomUpdate = true;
        // The return value of loadItems, 1 or -1, is not used here.
        loadItems(filterWhere);
        this.useCustomUpdate = false;

    }}
