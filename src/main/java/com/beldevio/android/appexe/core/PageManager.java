/*
 * Builds app pages from property-list definitions, caches them as views and moves the Activity
 * between them. loadPageContent, loadPageContentOnly and bindPageView read a definition from a
 * bundle or local file, or download it through PageLoadTask, then hand it to setupPage, which
 * fills a DataPageLayout with bars, side pane, overlays and content. Built pages are kept in
 * viewsByName under their filename, and "TopPage" holds the tab host made by buildTabs. Navigation
 * is tracked two ways: a chain of PageNode objects from rootPage to currentPage, and one Stack of
 * layouts per tab in pageStacks. openPage, navigateTo, goBack, closePage and selectTab keep both
 * in step and call setContentView. init must run first, because it sets the context and creates
 * pageStacks, which buildTabs and showPage use.
 */
package com.beldevio.android.appexe.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.beldevio.android.appexe.Actions.ActionRunner;
import com.beldevio.android.appexe.Actions.ContDBAction;
import com.beldevio.android.appexe.UIParts.ListFactory.CellListView;
import com.beldevio.android.appexe.UIParts.ListFactory.LocalDBListView;
import com.beldevio.android.appexe.UIParts.ListFactory.MobRemoteDBTableViewV2;
import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.UIParts.MobPageOverlay;
import com.beldevio.android.appexe.UIParts.MobPageScrollView;
import com.beldevio.android.appexe.UIParts.MobRadioButton;
import com.beldevio.android.appexe.UIParts.MobScrollView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MObDBRecyclerView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MobRecycleView;
import com.beldevio.android.appexe.UIParts.UIAttributes;
import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.listandtableview.TabListPage;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.images.MediaManager;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.pages.NavigationBar;
import com.beldevio.android.appexe.core.pages.PageLayout;
import com.beldevio.android.appexe.core.pages.PageNode;
import com.beldevio.android.appexe.core.pages.PageRegistry;
import com.beldevio.android.appexe.core.pages.SplitPageManager;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

/**
 * Process-wide singleton reached through getInstance. Navigation state lives in instance fields,
 * while the static fields (pageDefs, radioButtons, loadedFiles, the tab flags) are shared with
 * other classes that read them directly.
 */
public final class PageManager {

    /**
     * Created eagerly when the class loads; the constructor is private, so this is the only
     * instance.
     */
    private static final PageManager INSTANCE = new PageManager();
    /**
     * Each successful bindPageView appends the filename it built. Rebuilding the same page adds it
     * again, so a name can appear more than once.
     */
    public static ArrayList<String> loadedFiles = new ArrayList<String>();
    /**
     * Maps a page filename to its built view. "TopPage" holds the TabHost and "more" holds the
     * overflow tab list. Every navigation method finds views here by PageNode name.
     */
    private HashMap<String, ViewGroup> viewsByName;
    /**
     * Filled by bindPageView, which keeps the first layout bound for each filename. The tab-change
     * listener treats a filename missing from this map as a tab page not yet built.
     */
    private HashMap<String, ViewGroup> viewsByFile;
    /**
     * Root of the PageNode chain. For tabbed apps it is the "TopPage" node; otherwise it is the
     * first page openPage receives.
     */
    private PageNode rootPage;
    /**
     * Tip of the PageNode chain, the page on screen. Its name keys viewsByName, and transfer
     * lookups read its parent.
     */
    private PageNode currentPage;
    /**
     * Target node built by navigateTo; the pop loop stops when a node carries this name.
     */
    private PageNode pendingPage;
    private Context context;
    private TabHost tabHost;
    public String title;
    /**
     * Tab entries from the tab definition array, indexed by tab position. buildTabs sets them, and
     * createPagesFrom and the tab-change listener read them.
     */
    public static NSObject[] pageDefs;
    public int tabIndex;
    /**
     * True while a page definition is being loaded and built. It is set back to false only on
     * paths that complete.
     */
    private boolean loading;
    /**
     * Navigation mode from the last showPage call. closePage branches on whether it is 0, and
     * startPage passes it on again.
     */
    private int navMode;
    public int pageCount;
    /**
     * Animation type recorded by startPage. "transitView" keeps the Activity content as it is, and
     * setupPage places the page into the split container instead.
     */
    private String transitMode;
    /**
     * Key recorded by startPage. In transitView mode setupPage finds the pane to replace by
     * looking up this key in viewsByName.
     */
    private String pageKey;
    /**
     * Page filename to a flag saying whether the page takes its data from its parent page when it
     * opens. A missing name counts as false.
     */
    private HashMap<String, Boolean> transferFlags;
    /**
     * Filenames of the tab root pages, kept without duplicates. showPage and closePage show the
     * whole "TopPage" tab host for these names rather than the page alone.
     */
    private ArrayList<String> topPageNames;
    /**
     * Kept in step with tabTitles: addTab appends one entry to each per tab, and the More tab
     * drops the first four of each.
     */
    private ArrayList<Drawable> tabIcons;
    private ArrayList<String> tabTitles;
    /**
     * Set only by startPage. Until then openPage does not replace the content view, and showPage
     * with mode 0 builds the tab host instead of opening a page.
     */
    private boolean launched = false;
    /**
     * Last SplitView page built by setupPage. Later transitView pages are shown into its split
     * container through SplitPageManager.showSplitPage.
     */
    private DataPageLayout splitPage;

    /**
     * Radio buttons grouped by page filename. setupPage empties a page's group before rebuilding
     * that page.
     */
    public static Multimap<String, MobRadioButton> radioButtons = ArrayListMultimap.create();
    public ArrayList<RadioButton> radioList = new ArrayList<RadioButton>();
    /**
     * One stack per tab, where index i belongs to tab i. The bottom element is the tab's root
     * layout, and pages opened in that tab are pushed on top.
     */
    public ArrayList<Stack> pageStacks;
    /**
     * Scratch reference reassigned for each tab by buildTabs and createPagesFrom before it is
     * added to pageStacks.
     */
    private Stack pageStack;

    public static boolean tabsEnabled = false;
    public static boolean tabsInitialized = false;
    /**
     * Tab index to the PageNode that was current when selectTab recorded it. selectTab reads it
     * back to resume a tab's deeper page.
     */
    public HashMap<Integer, PageNode> pageByTab = new HashMap<Integer, PageNode>();

    /**
     * Filename to whether the page-creation actions of a tab page have run. Entries start false in
     * buildTabs and createPagesFrom and become true after the first run.
     */
    private HashMap<String, Boolean> createdFlags = new HashMap<String, Boolean>();
    /**
     * Filename to whether the delayed after-view actions of a tab page have been scheduled. Each
     * tab page gets them once.
     */
    private HashMap<String, Boolean> shownFlags = new HashMap<String, Boolean>();

    /**
     * Filename to a layout whose page data a transferred page loads once in setupPage; the entry
     * is removed right after use.
     */
    private HashMap<String, DataPageLayout> pageOverrides;

    /**
     * Tab page shown after the last tab change. Its media is paused when the next tab change
     * starts.
     */
    public DataPageLayout activePage = null;
    /**
     * Page restored by goBack or selectTab when returning to the root; it receives the background
     * colour and media cleanup.
     */
    DataPageLayout restoredPage = null;

    /**
     * Creates the lookup maps. pageStacks and tabIcons stay null here; init and buildTabs create
     * them.
     */
    private PageManager() {

        viewsByName = new HashMap<String, ViewGroup>();
        viewsByFile = new HashMap<String, ViewGroup>();
        transferFlags = new HashMap<String, Boolean>();
        topPageNames = new ArrayList<String>();
        tabTitles = new ArrayList<String>();
        pageOverrides = new HashMap<String, DataPageLayout>();

    }

    /**
     * Linear search over the map that returns the first key whose value equals the object, or null
     * when no value matches. For example, if pane "right" holds page P, searching for P returns
     * "right".
     */
    private Object findKeyByValue(HashMap<String, DataPageLayout> pageOverrides2, Object object) {

        for (Object key : pageOverrides2.keySet()) {
            if (pageOverrides2.get(key).equals(object))
                return key;
        }
        return null;
    }

    /**
     * Always returns the same eagerly created instance.
     */
    public static PageManager getInstance() {

        return INSTANCE;
    }

    /**
     * Opens an app-private file by name and decodes it as a drawable. A null or empty name returns
     * null without touching storage, which is how the More tab gets no icon.
     */
    private Drawable loadDrawable(String fileName) {

        FileInputStream inputStream = null;
        if (fileName != null && fileName.length() > 0) {
            try {
                inputStream = context.openFileInput(fileName);
            } catch (FileNotFoundException e) {
                inputStream = null;
            }
            return Drawable.createFromStream(inputStream, "src");
        } else
            return null;
    }

    /**
     * Builds the bar layout from its own dictionary plus the page; setupPage uses it for the
     * bottom toolbar.
     */
    private RelativeLayout createOverlayLayout(String fileName, NSDictionary overlayDetails, DataPageLayout page) {

        PageLayout layout = new PageLayout(AppMgr.getInstance().getContext(), overlayDetails, page);

        return layout;
    }

    /**
     * Builds the bar layout from the page alone; setupPage uses it for the top toolbar.
     */
    private RelativeLayout createToolBarLayout(String fileName, DataPageLayout page) {

        PageLayout layout = new PageLayout(AppMgr.getInstance().getContext(), page);

        return layout;
    }

    /**
     * Fills a page from its definition in a fixed order: it registers and runs view actions,
     * applies transferred data, sets bar visibility and the frame, adds the navigation bar,
     * toolbars, side pane and overlays, then builds content. asScrollView picks the content: 0
     * places children in a plain layout (or into the split container in transitView), 1 and 2 wrap
     * the definition in a scroll view, and 4 builds a split view. itemDef supplies the filename,
     * which becomes the page name and ID. Returns the same page it was given.
     */
    private DataPageLayout setupPage(NSDictionary itemDef, NSDictionary pageDef, int asScrollView, DataPageLayout page, String pageFileName) {

        // Before-view actions are copied into the registry only when none are registered for this
        // filename yet, so rebuilding a page does not duplicate them. A definition with no
        // "actions" entry throws inside this block and is skipped.
        try {
            NSArray ontap = (NSArray) ((NSDictionary) pageDef.objectForKey("actions")).objectForKey("beforeViewPage");
            NSArray alreadyDefined = PageActionRegistry.getInstance().getBeforeViewActions("" + (NSString) itemDef.objectForKey("filename"));
            if (alreadyDefined == null || alreadyDefined.count() <= 0) {
                if (ontap != null) {
                    for (int i = 0; i < ontap.count(); i++) {
                        NSDictionary action = (NSDictionary) ontap.objectAtIndex(i);
                        PageActionRegistry.getInstance().addBeforeViewAction("" + (NSString) itemDef.objectForKey("filename"), action);
                    }

                }
            }
        } catch (Exception exx) {
        }
        // Registers after-view actions under the same once-per-filename rule; they run later from
        // openPage or from runDelayedActions.
        try {
            NSArray ontap = (NSArray) ((NSDictionary) pageDef.objectForKey("actions")).objectForKey("afterViewPage");
            NSArray alreadyDefined = PageActionRegistry.getInstance().getAfterViewActions("" + (NSString) itemDef.objectForKey("filename"));
            if (alreadyDefined == null || alreadyDefined.count() <= 0) {

                if (ontap != null) {
                    for (int i = 0; i < ontap.count(); i++) {
                        NSDictionary action = (NSDictionary) ontap.objectAtIndex(i);
                        PageActionRegistry.getInstance().addAfterViewAction("" + (NSString) itemDef.objectForKey("filename"), action);
                    }

                }
            }

        } catch (Exception ex) {
        }

        try {

            if (pageDef.containsKey("actions")) {
                NSDictionary actions = (NSDictionary) pageDef.objectForKey("actions");
                // Before-view actions run on each build, except while a tab host exists and a tab
                // selection is under way. buildTabs and showPage set selectingTab; loadPageContent
                // and loadPageContentOnly clear it.
                if (tabHost == null || !ActionMgr.selectingTab) {
                    if (actions.containsKey("beforeViewPage")) {
                        NSArray ontap = (NSArray) actions.objectForKey("beforeViewPage");
                        ActionRunner actionRunner = new ActionRunner(ontap);
                        actionRunner.runAll();
                    }
                }
            }
        } catch (Exception e) {

            Logger.error(e);
        }
        // The name is set before the transfer lookup below, which keys on it.
        page.setPageName(((NSString) itemDef.objectForKey("filename")).toString());

        // Clears this page's radio group so that the rebuilt buttons are the only ones registered
        // for it.
        radioButtons.removeAll(((NSString) itemDef.objectForKey("filename")).toString());
        // Data is transferred only when both this page and the current node are flagged. The
        // parent's page data is loaded first and marked unchanged, then the parent's row-click
        // data replaces it without loading. An override registered for this page then wins, is
        // loaded, and is dropped so that it applies once.
        boolean isTransfer = transferFlags.containsKey(page.getPageName()) ? transferFlags.get(page.getPageName()) :
                false;
        if (isTransfer && isTransferFlagged(currentPage.getName())) {

            page.setPageData(PageUtils.getPageByKey(currentPage.getParent().getName()).getPageData());

            page.loadPageData(false, null);
            page.resetDataChanged();
            page.setPageData(PageUtils.getPageByKey(currentPage.getParent().getName()).getRowClickPageData());
            Logger.debug("pagedata", "transfer page true : " + currentPage.getName());
            if (pageOverrides.containsKey(page.getPageName())) { // for transfer pagedata
                page.setPageData(pageOverrides.get(page.getPageName()).getPageData());
                page.loadPageData(false, null);
                page.resetDataChanged();
                pageOverrides.remove(page.getPageName());
            }
        }
        else {
            Logger.debug("pagedata", "transfer page false : " + currentPage.getName());
        }
        // Defaults to Portrait. Inside the frame block the local value is recomputed from the
        // frame shape, but only the value set here reaches the page.
        String orientation = pageDef.containsKey("PageOrientation") ? PageUtils.getStringValue(pageDef, "PageOrientation") : "Portrait";
        page.setPageOrientation(orientation);
        // Each Hidden flag is inverted into a visibility flag. A key that is absent means the bar
        // is visible.
        if (pageDef.containsKey("NavigationBarHidden"))
            page.setNavBarVisibility(!((NSNumber) pageDef.objectForKey("NavigationBarHidden")).boolValue());
        else
            page.setNavBarVisibility(true);
        if (pageDef.containsKey("TabBarHidden")) {
            page.setTabBarVisibility(!((NSNumber) pageDef.objectForKey("TabBarHidden")).boolValue());
            ((NSNumber) pageDef.objectForKey("TabBarHidden")).boolValue();
        } else
            page.setTabBarVisibility(true);
        if (pageDef.containsKey("StatusBarHidden"))
            page.setStatusBarVisibility(!((NSNumber) pageDef.objectForKey("StatusBarHidden")).boolValue());
        else
            page.setStatusBarVisibility(true);
        try {
            // Starts a fresh view index map for the views built below; it is stored under the page
            // ID at the end.
            AppExeMain.getInstance().viewIndexMap = new HashMap<>();
        } catch (Exception e) {
        }
        // The frame's visible and enabled fields carry the navigation bar and tab bar visibility
        // into the frame object.
        if (pageDef.containsKey("frame")) {
            NSDictionary frameDef = (NSDictionary) pageDef.objectForKey("frame");
            UIAttributes.Frame frame = new UIAttributes.Frame();
            frame.applyAttributes(frameDef);
            frame.visible = page.navBarVisibility;
            frame.enabled = page.tabBarVisibility;
            frame.tag = ScreenMetrics.getInstance().getOrientationName();

            // A zero width or height falls back to 320 by 480 before orientation is judged. A 0 by
            // 0 design becomes 320 by 480 and counts as portrait.
            if (frame.width == 0) {
                frame.width = 320;
            }
            if (frame.height == 0) {
                frame.height = 480;
            }
            // Portrait only when strictly taller than wide, so a square frame takes the landscape
            // defaults.
            boolean isPortait = frame.height > frame.width;

            UIAttributes.Frame screenDefault = new UIAttributes.Frame();
            if (isPortait) {
                screenDefault.width = ScreenMetrics.getInstance().getPortraitDefault().width;
                screenDefault.height = ScreenMetrics.getInstance().getPortraitDefault().height;
                orientation = "Portrait";
            } else {
                screenDefault.width = ScreenMetrics.getInstance().getLandscapeDefault().width;
                screenDefault.height = ScreenMetrics.getInstance().getLandscapeDefault().height;
                orientation = "Landscape";
            }
            frame.tag = orientation;
            // The database page flag is raised whenever the designed size differs from the screen
            // default for that orientation. For example, a 320 by 480 design against a 360 by 640
            // default sets it. A matching size clears the flag, except on split children, which
            // keep theirs.
            if (frame.width != screenDefault.width || frame.height != screenDefault.height) {
                page.setDataBasePageFlag(true);
            } else {
                if (!page.isSplitChild()) {
                    page.setDataBasePageFlag(false);
                }
            }
            // After that comparison the frame always takes the screen default size, whatever the
            // designed size was.
            frame.width = screenDefault.width;
            frame.height = screenDefault.height;

            // leave room for the status bar
            if (page.statusBarVisibility) {
                // With a default height of 640 and a visible status bar, the page frame ends up
                // 620 high.
                frame.height = frame.height - 20;
            }
            page.setFrame(frame);
        }
        page.setOrientation(LinearLayout.VERTICAL);
        if (pageFileName != null)
            page.setParentPageName(pageFileName);
        // The page type is stored only when the definition names one. Otherwise the page keeps its
        // existing type, while the local type stays BaseView.
        String type = "BaseView";
        if (pageDef.containsKey("viewType")) {
            type = ((NSString) pageDef.objectForKey("viewType")).toString();
            page.setPageType(type);
        } else
            type = "BaseView";
        NSString str = (NSString) itemDef.objectForKey("filename");
        // Icon and bar dictionaries are stored as they are and may be null when the definition
        // lacks the key.
        page.setIconTitle(PageUtils.getStringValue(pageDef, "IconTitle"));
        page.setIconImgDict((NSDictionary) pageDef.objectForKey("Icon"));
        page.setNavBarInfo((NSDictionary) pageDef.objectForKey("navigationBar"));
        page.setToolBarTopInfo((NSDictionary) pageDef.objectForKey("toolBarTop"));
        page.setToolBarBottomInfo((NSDictionary) pageDef.objectForKey("toolBarBottom"));
        page.setToolBarLeftInfo((NSDictionary) pageDef.objectForKey("toolBarLeft"));

        page.setPageTitle(PageUtils.getStringValue(pageDef, "Title"));
        page.setPageID(str.toString());
        // Stays null when there is no Children entry, and the content builders below then skip
        // building children.
        NSObject[] children = null;

        if (pageDef.containsKey("Children"))
            children = ((NSArray) pageDef.objectForKey("Children")).getArray();

        RelativeLayout layout = new RelativeLayout(context);

        layout.setId(3111);
        if (pageDef.containsKey("Children")) {
            page.setPageChidrenInfo((NSArray) pageDef.objectForKey("Children"));
        }

        layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        // Filenames containing "page_" start with a white background and all others with a
        // transparent one. The same test is repeated below once the definition's colour is known.
        layout.setBackgroundColor(str.toString().contains("page_") ? Color.WHITE : Color.TRANSPARENT);

        // navigation bar
        if (page.navBarVisibility) {
            Context currentContext = AppMgr.getInstance().getContext();
            page.addCenteredPage(new NavigationBar(currentContext, page));
        }

        // ToolbarTop
        if (pageDef.containsKey("toolBarTop")) {
            // When present, the toolbar dictionary must carry a numeric "hidden" entry, which is
            // read unconditionally. A bar marked hidden is not built.
            NSDictionary toolbar = (NSDictionary) pageDef.objectForKey("toolBarTop");
            if (toolbar != null && !((NSNumber) toolbar.objectForKey("hidden")).boolValue()) {
                RelativeLayout toolbarLayout = createToolBarLayout(str.toString(), page);
                toolbarLayout.setId(1);
                page.addTopBar(toolbarLayout);
            }
        }

        // ToolbarBottom
        if (pageDef.containsKey("toolBarBottom")) {

            NSDictionary toolbar = (NSDictionary) pageDef.objectForKey("toolBarBottom");
            if (toolbar != null && !((NSNumber) toolbar.objectForKey("hidden")).boolValue()) {
                RelativeLayout toolbarLayout = createOverlayLayout(str.toString(), toolbar, page);
                toolbarLayout.setId(2);
                page.addBottomBar(toolbarLayout);
            }
        }

        // Left side pane; the drawer stays locked closed when the pane has nothing to show
        try {
            // Width and height are read as strings and parsed as integers. A missing or
            // non-numeric value throws, and the catch skips the rest of the side pane setup.
            if (pageDef.containsKey("toolBarLeft")) {
                NSDictionary toolbar = (NSDictionary) pageDef.objectForKey("toolBarLeft");
                NSDictionary frame = (NSDictionary) toolbar.objectForKey("frame");
                String width = PageUtils.getStringValue(frame, "width");
                String height = PageUtils.getStringValue(frame, "height");
                String hidden = PageUtils.getStringValue(toolbar, "hidden");

                // The raw hidden string is stored in the page data so that later actions can read
                // it under this key.
                page.putPageData("transitSidebarHide", new NSString(hidden));

                // The height is scaled after adding 200 to the designed value; a designed height
                // of 400 is scaled as 600.
                int widthInt = ScreenMetrics.getInstance().scaleWidthToFrame(Integer.parseInt(width), page.getFrame());
                int heightInt = ScreenMetrics.getInstance().scaleHeightWithFrameBars(Integer.parseInt(height) + 200, page.getFrame());
                int backgroundColor = PageUtils.parseColor((NSDictionary) toolbar.objectForKey("backgroundColor"), Color.WHITE);
                page.leftPane.setBackgroundColor(backgroundColor);
                page.leftPane.getLayoutParams().width = widthInt;
                // Any hidden value other than "true", ignoring case, builds the pane contents.
                if (toolbar != null && !hidden.equalsIgnoreCase("true")) {
                    page.leftContainer = new RelativeLayout(context);
                    page.leftContent = new RelativeLayout(context);
                    String toolType = toolbar.objectForKey("view").toString();

                    // The content width reuses the already scaled pane width rather than the
                    // designed one.
                    width = "" + page.leftPane.getLayoutParams().width;
                    page.leftContent.setLayoutParams(new RelativeLayout.LayoutParams(Integer.parseInt(width),
                            RelativeLayout.LayoutParams.MATCH_PARENT));
                    // A TableView pane uses only the first tableData entry and builds one list
                    // view from it.
                    if (toolType.equalsIgnoreCase("TableView")) {

                        NSArray tableData = (NSArray) toolbar.objectForKey("tableData");
                        CellListView listView = new CellListView(context, (NSDictionary) tableData.objectAtIndex(0), page,
                                backgroundColor);
                        ArrayList<Object> list = new ArrayList<Object>();
                        list.add(listView);
                        page.leftViews = list;
                        PageUtils.addViewsToLayout(list, page.leftContent);
                        page.leftContainer.addView(page.leftContent);
                        page.leftPane.addView(page.leftContainer);
                    } else if (toolType.equalsIgnoreCase("FreeScroll")) {
                        NSObject[] toolBarDefaultDef = null;
                        if (toolbar.containsKey("Children"))
                            toolBarDefaultDef = ((NSArray) toolbar.objectForKey("Children")).getArray();
                        ArrayList<Object> list = ViewFactory.buildViewsDefault(context, toolBarDefaultDef, false, false, page);

                        RelativeLayout.LayoutParams scrollviewLayoutNew = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, heightInt);
                        page.leftContent.setLayoutParams(scrollviewLayoutNew);

                        if (list.size() > 0) {
                            page.leftViews = list;
                            PageUtils.addViewsToLayout(list, page.leftContent);
                        } else {
                            page.drawerLayout.setDrawerLockMode(1, page.leftPane);
                        }
                        page.leftContainer.addView(page.leftContent);
                        page.leftPane.addView(page.leftContainer);

                    } else if (toolType.equalsIgnoreCase("FreeLayout")) {

                        NSObject[] toolBarDefaultDef = null;
                        if (toolbar.containsKey("Children"))
                            toolBarDefaultDef = ((NSArray) toolbar.objectForKey("Children")).getArray();
                        ArrayList<Object> list = ViewFactory.buildViewsDefault(context, toolBarDefaultDef, false, false, page);

                        if (list.size() > 0) {
                            page.leftViews = list;
                            PageUtils.addViewsToLayout(list, page.leftContent);
                            page.leftContainer.addView(page.leftContent);
                            page.leftPane.addView(page.leftContainer);

                        } else {
                            page.drawerLayout.setDrawerLockMode(1, page.leftPane);
                        }

                    }
                } else {
                    page.drawerLayout.setDrawerLockMode(1, page.leftPane);
                }
            } else {
                page.drawerLayout.setDrawerLockMode(1, page.leftPane);
            }
        } catch (Exception ex) {

        }

        try {
            // Only a first child of type Dialog produces overlays, keyed by name. With uiParts,
            // each part becomes its own overlay; without them, the child itself is the only
            // overlay. The overlay map is created anew on each build.
            if (pageDef.containsKey("pageOverlay")) {
                NSDictionary toolbar = (NSDictionary) pageDef.objectForKey("pageOverlay");
                NSArray pageOverlay = (NSArray) toolbar.objectForKey("Children");
                if (pageOverlay != null && pageOverlay.count() > 0) {
                    NSDictionary overlay = (NSDictionary) pageOverlay.objectAtIndex(0); // only the first child is used
                    if (overlay.containsKey("viewType") && overlay.objectForKey("viewType").toString().equalsIgnoreCase("Dialog")) {
                        if (overlay.containsKey("uiParts")) {
                            NSArray uiParts = (NSArray) overlay.objectForKey("uiParts");
                            page.pageOverlays = new HashMap<String, MobPageOverlay>();
                            for (int i = 0; i < uiParts.count(); i++) {
                                NSDictionary uiPart = (NSDictionary) uiParts.objectAtIndex(i);
                                String name = ViewAttributes.getName(uiPart);
                                Context currentContext = AppMgr.getInstance().getContext();
                                MobPageOverlay pageOverlay1 = new MobPageOverlay(currentContext, R.style.OverLayDialogStyle, uiPart, page);
                                page.pageOverlays.put(name, pageOverlay1);
                            }
                        } else {
                            page.pageOverlays = new HashMap<String, MobPageOverlay>();
                            String name = ViewAttributes.getName(overlay);
                            Context currentContext = AppMgr.getInstance().getContext();
                            MobPageOverlay pageOverlay1 = new MobPageOverlay(currentContext, R.style.OverLayDialogStyle, overlay, page);
                            page.pageOverlays.put(name, pageOverlay1);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // For "page_" files the definition's backgroundColor, or white when absent, is applied to
        // the layout and also saved on the page for later applyBackgroundColor calls.
        if (str.toString().contains("page_")) {
            if (pageDef.containsKey("backgroundColor")) {
                layout.setBackgroundColor(ViewAttributes.getBackgroundColor(pageDef, Color.WHITE));
                page.backgroundColor = ViewAttributes.getBackgroundColor(pageDef, Color.WHITE);
            } else {
                page.backgroundColor = Color.WHITE;
                layout.setBackgroundColor(Color.WHITE);
            }
        } else
            layout.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout scrollContainer = null;
        // Mode 0 wraps the content layout in an extra container, and that container becomes the
        // page view.
        if (asScrollView == 0) {
            Context currentContext = context;
            scrollContainer = new RelativeLayout(currentContext);

            if (children != null && children.length > 0) {
                ArrayList<Object> views = ViewFactory.buildViewsDefault(context, children, page.navBarVisibility,
                        page.tabBarVisibility, page);
                PageUtils.addViewsToLayout(views, layout);
            }

            scrollContainer.addView(layout);
            page.setPageView(scrollContainer);
            // In transitView mode the page becomes a split pane of layout type 4 and is shown
            // inside splitPage's container rather than as a full screen.
            if (transitMode != null && transitMode.equalsIgnoreCase("transitView")) {
                page.setPageType("SplitView");
                page.setIconImgDict((NSDictionary) pageDef.objectForKey("Icon"));
                page.setNavBarInfo((NSDictionary) pageDef.objectForKey("navigationBar"));
                page.setPageTitle(PageUtils.getStringValue(pageDef, "Title"));
                page.setPageID(str.toString());
                page.setPageLayoutType(4);
                // TransitToSiblingView stores the page under the selected key. "View" replaces the
                // pane holding the page registered under pageKey and redraws that pane. Any other
                // type replaces it, clears the container and redraws every pane. The last two need
                // the page under pageKey to be a value in pageViews.
                if (SplitPageManager.transitionType != null
                        && SplitPageManager.transitionType.equalsIgnoreCase("TransitToSiblingView")) {
                    SplitPageManager.pageViews.put(SplitPageManager.currentPageId, page);
                    SplitPageManager.showSplitPage(SplitPageManager.currentPageId, splitPage);
                } else if (SplitPageManager.transitionType != null
                        && SplitPageManager.transitionType.equalsIgnoreCase("View")) {
                    DataPageLayout oldViewPage = (DataPageLayout) viewsByName.get(pageKey);

                    String key = findKeyByValue(SplitPageManager.pageViews, oldViewPage).toString();

                    SplitPageManager.pageViews.put(key, page);
                    SplitPageManager.showSplitPage(key, splitPage);
                } else {
                    DataPageLayout oldViewPage = (DataPageLayout) viewsByName.get(pageKey);
                    String key = findKeyByValue(SplitPageManager.pageViews, oldViewPage).toString();
                    SplitPageManager.pageViews.put(key, page);
                    SplitPageManager.container.removeAllViews();
                    for (String keyss : SplitPageManager.pageDefs.keySet()) {
                        SplitPageManager.showSplitPage(keyss, splitPage);
                    }
                }
            }

        } else {

            // Mode 1 does not build children here: the scroll view receives the whole definition
            // and the page it belongs to, and is placed in the content layout.
            if (asScrollView == 1) {
                page.setPageType(type);
                page.setIconImgDict((NSDictionary) pageDef.objectForKey("Icon"));
                page.setNavBarInfo((NSDictionary) pageDef.objectForKey("navigationBar"));
                page.setPageTitle(PageUtils.getStringValue(pageDef, "Title"));
                page.setPageID(str.toString());
                page.setPageLayoutType(1);
                MobScrollView pageScrollView1 = new MobScrollView(context, pageDef, page);
                pageScrollView1.setId(241);
                layout.addView(pageScrollView1);

                page.setPageView(layout);

            } else if (asScrollView == 2) {

                page.setPageType(type);
                page.setIconImgDict((NSDictionary) pageDef.objectForKey("Icon"));
                page.setNavBarInfo((NSDictionary) pageDef.objectForKey("navigationBar"));
                page.setPageTitle(PageUtils.getStringValue(pageDef, "Title"));
                page.setPageID(str.toString());
                page.setPageLayoutType(2);
                MobPageScrollView pageScrollView1 = new MobPageScrollView(context, pageDef, page);
                pageScrollView1.setId(242);
                layout.addView(pageScrollView1);

                page.setPageView(layout);

            } else if (asScrollView == 4) {
                if (children != null && children.length > 0) {
                    ArrayList<Object> views = ViewFactory.buildViewsDefault(context, children, page.navBarVisibility,
                            page.tabBarVisibility, page);
                    PageUtils.addViewsToLayout(views, layout);
                }
                page.setPageType("SplitView");
                page.setIconImgDict((NSDictionary) pageDef.objectForKey("Icon"));
                page.setNavBarInfo((NSDictionary) pageDef.objectForKey("navigationBar"));
                page.setPageTitle(PageUtils.getStringValue(pageDef, "Title"));
                page.setPageID(str.toString());

                SplitPageManager splitManager = new SplitPageManager(pageDef, layout, page);
                page.setPageLayoutType(4);
                page.setPageView(splitManager.getContainer());
                splitPage = page;
            }
        }
        try {
            // The view index map collected during the build is filed under the page ID, which
            // equals the filename.
            if (AppExeMain.getInstance().viewIndexMap != null) {
                AppExeMain.getInstance().viewsByName.put(page.getPageID(), AppExeMain.getInstance().viewIndexMap);
            }
        } catch (Exception e) {

        }
        return page;
    }

    /**
     * Creates a TabHost with the tab strip at the bottom and the content frame above it, then adds
     * one tab per definition entry. Each tab gets an empty DataPageLayout and its own stack. Only
     * the first tab's page is built right away; the tab-change listener builds the others through
     * bindPageView when first selected. selectingTab is set so that before-view actions do not run
     * while tabs are being created.
     */
    private TabHost buildTabs(NSArray tabPageDefs) {

        ActionMgr.selectingTab = true;

        TabHost host = new TabHost(context, null);

        RelativeLayout tabLayout = new RelativeLayout(context);

        host.addView(tabLayout);

        TabWidget widget = new TabWidget(context);

        // TabHost.setup looks up its tab widget and content frame by these platform IDs, so both
        // must be attached before setup is called.
        widget.setId(android.R.id.tabs);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        tabLayout.addView(widget, params);

        FrameLayout frameLayout = new FrameLayout(context);

        frameLayout.setId(android.R.id.tabcontent);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        params.addRule(RelativeLayout.ABOVE, widget.getId());

        tabLayout.addView(frameLayout, params);

        host.setup();

        // Kept in the static field so that the tab-change listener and createPagesFrom can map tab
        // positions back to definitions.
        pageDefs = tabPageDefs.getArray();
        tabIcons = new ArrayList<Drawable>();

        for (int i = 0; i < pageDefs.length; i++) {
            pageStack = new Stack<DataPageLayout>();

            NSDictionary deffile = (NSDictionary) ((NSDictionary) pageDefs[i]).objectForKey("deffile");
            // In builder mode 1 each tab's definition is registered with the page registry before
            // it is used.
            if (AppMgr.getInstance().getBuilderMode() == 1) {
                PageRegistry.getInstance().register(deffile);
            }

            NSString str = (NSString) deffile.objectForKey("filename");

            // Flags start false for every tab page, so its creation and after-view actions run on
            // its first selection.
            shownFlags.put(str.toString(), false);
            createdFlags.put(str.toString(), false);

            if (!topPageNames.contains(str.toString()))
                topPageNames.add(str.toString());

            DataPageLayout page = new DataPageLayout(context);
            // Only tab 0 is bound now. The others stay empty placeholders registered under their
            // filename until selected.
            if (i == 0) {
                bindPageView(deffile, page);
            }
            // The placeholder is both the bottom of the tab's stack and the view the tab's content
            // factory returns, so later bindPageView calls fill the same object.
            pageStack.push(page);
            pageStacks.add(pageStack);
            viewsByName.put(str.toString(), page);
            addTab(page, i, deffile, host);
        }
        // While tabsInitialized is false, the tab-change listener maps tab positions to
        // definitions through this list. It is set true right below on the first build.
        AppExeMain.getInstance().pendingRequestCodes.add(0);
        if (!tabsInitialized) {
            tabsInitialized = true;
        }
        int maxTabsIconsEnabled = 5;
        int tabCount = host.getTabWidget().getChildCount();
        int index = 0;
        // tabs beyond the fourth are hidden and listed on a "More" tab
        if (tabCount > maxTabsIconsEnabled) {
            for (index = maxTabsIconsEnabled - 1; index < tabCount; index++) {
                host.getTabWidget().getChildAt(index).setVisibility(View.GONE);
            }

            TabHost.TabSpec moreTab = host.newTabSpec("more");
            moreTab.setIndicator("More", loadDrawable(null));
            // When TabHost asks for the More content, the first four titles and icons are dropped
            // so that the list shows only the hidden tabs. The list is then registered under
            // "more" for the tab-change listener.
            moreTab.setContent(new TabHost.TabContentFactory() {
                @Override
                public View createTabContent(String tag) {
                    for (int i = 0; i < maxTabsIconsEnabled - 1; i++) {
                        tabTitles.remove(0);
                        tabIcons.remove(0);
                    }
                    TabListPage listPage = new TabListPage(context, tabTitles, tabIcons);
                    viewsByName.put("more", listPage);
                    return listPage;
                }
            });
            host.addTab(moreTab);
        }

        return host;
    }

    /**
     * Tab 0 runs its creation actions and schedules its after-view actions at most once, guarded
     * by the flags set in buildTabs. A filename with no flag throws on unboxing and is skipped by
     * the catch. Every tab gets an empty indicator and the default icon, and its content is looked
     * up by the tab tag, which is the filename.
     */
    private void addTab(final DataPageLayout page, int i, NSDictionary pageDef, TabHost host) {

        try {

            if (i == 0) {
                if (createdFlags.get(page.getPageID()) == false) {
                    runPageActions(page);
                    createdFlags.put(page.getPageID(), true);
                }
            }

        } catch (Exception ex) {
        }

        TabHost.TabSpec tabSpec = host.newTabSpec(((NSString) pageDef.objectForKey("filename")).toString());

        tabTitles.add("");
        tabIcons.add(context.getResources().getDrawable(R.drawable.ic_tab));

        tabSpec.setIndicator("", null);

        if (i == 0) {
            try {
                if (shownFlags.get(page.getPageID()) == false) {
                    runDelayedActions(page);
                    shownFlags.put(page.getPageID(), true);
                }
            } catch (Exception ex) {
            }
        }
        // The content is resolved from viewsByName at request time, so it returns whatever layout
        // is registered under the filename when TabHost builds the tab.
        tabSpec.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return viewsByName.get(tag);
            }

        });
        host.addTab(tabSpec);
    }

    /**
     * Runs the page's after-view actions 500 ms later on the handler of the calling thread. The
     * actions are read from the registry when the delay ends, so registrations made in the
     * meantime are included.
     */
    private void runDelayedActions(final DataPageLayout page) {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NSArray onshow = PageActionRegistry.getInstance().getAfterViewActions(page.getPageName());
                if (onshow != null && onshow.count() > 0) {
                    ActionRunner actionRunner = new ActionRunner(onshow);
                    actionRunner.runAll();
                }
            }
        }, 500);

    }

    /**
     * Prefers the tab host's current page over the one passed in. Queued page actions are sent and
     * then reset with initPageActions. Registry before-view actions run only when the current
     * node's view is a TabHost, that is, while at the top level.
     */
    private void runPageActions(DataPageLayout page) {

        DataPageLayout tmpView = (DataPageLayout) tabHost.getCurrentView();
        if (tmpView != null)
            page = tmpView;
        NSArray onBeforeShow = page.getPageActions();
        NSArray onshow;
        if (onBeforeShow.count() > 0) {
            AppMgr actionMgr = AppMgr.getInstance();
            actionMgr.sendTapActions(onBeforeShow);
            page.initPageActions();
        }
        if (viewsByName.get(currentPage.getName()).getClass().equals(TabHost.class)) {
            onshow = PageActionRegistry.getInstance().getBeforeViewActions(page.getPageName());
            if (onshow != null && onshow.count() > 0) {
                ActionRunner actionRunner = new ActionRunner(onshow);
                actionRunner.runAll();
            }
        }
    }

    public PageNode getCurrentPageNode() {

        return currentPage;
    }

    /**
     * Returns the live map, so callers such as the tab-change listener see and change the same
     * entries.
     */
    public HashMap<String, ViewGroup> getViews() {

        return viewsByName;
    }

    public HashMap<String, ViewGroup> getViewsByFile() {

        return viewsByFile;
    }

    public PageNode getRootPageNode() {

        return rootPage;
    }

    public TabHost getTabHost() {

        return tabHost;
    }

    public ArrayList<String> getTopPageNames() {

        return topPageNames;
    }

    /**
     * Clears navigation state and replaces the name map, stacks and tab lists for a new context.
     * The created and shown flags, viewsByFile, pageOverrides and tabIcons carry over, and
     * startPage must run again before pages replace the content view.
     */
    public void init(Context context) {

        rootPage = null;
        pendingPage = null;
        this.context = context;
        new NSDictionary();

        launched = false;

        viewsByName = new HashMap<String, ViewGroup>();
        pageByTab = new HashMap<Integer, PageNode>();
        transferFlags = new HashMap<String, Boolean>();
        topPageNames = new ArrayList<String>();
        tabTitles = new ArrayList<String>();
        pageStacks = new ArrayList<Stack>();
    }

    public boolean isLoading() {

        return loading;
    }

    /**
     * Gives false for names never flagged, and otherwise whatever flag was last set.
     */
    public boolean isTransferFlagged(String pageName) {

        if (!transferFlags.isEmpty() && transferFlags.containsKey(pageName))
            return transferFlags.get(pageName);

        return false;
    }

    /**
     * Returns the cached view when the filename was built before and builds it otherwise, keeping
     * the PageNode chain in step. Reopening the root resets the chain to the root. Other pages get
     * a new child node unless they are scrollable. A failed build steps back to the parent node
     * and returns null. After launch, the page's view becomes the content view unless in
     * transitView, and then on-show and after-view actions run.
     */
    public DataPageLayout openPage(NSObject pageDef, boolean asScrollView, String pageFileName) {

        DataPageLayout page = new DataPageLayout(context);
        page.setPageScrollView(asScrollView);
        NSDictionary pageProperty = (NSDictionary) pageDef;
        String pageName = PageUtils.getStringValue(pageProperty, "filename");
        if (pageName == null) {
            return null;
        }

        // The first page ever opened becomes the root node as well as the current node.
        if (rootPage == null) {
            rootPage = new PageNode(pageName);
            currentPage = rootPage;

        }
        if (viewsByName.containsKey(pageName)) {
            if (pageName.equalsIgnoreCase(rootPage.getName())) {
                currentPage = rootPage;
                currentPage.clearChild();
            } else {
                if (!page.isScrollablePage()) {
                    PageNode page1 = new PageNode(pageName);
                    currentPage.addChild(page1);
                    currentPage = page1;
                }
            }
            page = (DataPageLayout) viewsByName.get(currentPage.getName());
            // A flagged page reloads its parent's data on each reopen and is marked unchanged, so
            // reopening does not count as an edit.
            if (isTransferFlagged(currentPage.getName())) {
                page.setPageData(PageUtils.getPageByKey(currentPage.getParent().getName()).getPageData());
                page.loadPageData(false, null);
                page.resetDataChanged();
            }

        } else {

            if (!currentPage.getName().equalsIgnoreCase(pageName)) {
                if (!page.isScrollablePage()) {
                    PageNode page1 = new PageNode(pageName);
                    currentPage.addChild(page1);
                    currentPage = page1;
                }
            }
            boolean status = loadPageContent(pageProperty, page, pageFileName);
            // The node just added is dropped by moving back to its parent and clearing its child.
            // A root without a parent is left as it is.
            if (status == false) {
                if (currentPage.getParent() == null)
                    return null;
                currentPage = currentPage.getParent();
                currentPage.clearChild();
                return null;
            }
            viewsByName.put(pageName, page);
        }

        if (launched) {
            if (!(transitMode != null && transitMode.equalsIgnoreCase("transitView"))) {
                ((Activity) context).setContentView((View) viewsByName.get(currentPage.getName()));
            }
        }
        Logger.debug("rowan", "page " + page.getPageName() + " : " + page.getPageTitle());

        try {

            // Only plain pages run these actions; the tab host top page does not. After-view
            // actions are held back during tab selection, because the tab-change listener
            // schedules them.
            if (viewsByName.get(currentPage.getName()).getClass().equals(DataPageLayout.class)) {
                NSArray onshow = PageActionRegistry.getInstance().getOnShowActions(
                        ((DataPageLayout) viewsByName.get(currentPage.getName())).getPageName());
                if (onshow != null && onshow.count() > 0) {
                    ActionRunner actionRunner = new ActionRunner(onshow);
                    actionRunner.runAll();
                }

                if (tabHost == null || !ActionMgr.selectingTab) {
                    onshow = PageActionRegistry.getInstance().getAfterViewActions(
                            ((DataPageLayout) viewsByName.get(currentPage.getName())).getPageName());
                    if (onshow != null && onshow.count() > 0) {
                        ActionRunner actionRunner = new ActionRunner(onshow);
                        actionRunner.runAll();
                    }
                }
            }

        } catch (Exception ex) {
        }
        return page;
    }

    /**
     * Refreshes the list view stored under ID 255 in the page view, picking the list class by page
     * type. Returns true only for page types that are neither one of these four nor TableView or
     * TableViewList; those two and a null page return false without a refresh.
     */
    public boolean refreshTableView(DataPageLayout pageToPop) {

        boolean noReload = false;
        if (pageToPop != null) {
            if (pageToPop.getPageType().equalsIgnoreCase("DbTableViewList")) {
                RelativeLayout strPageView;
                strPageView = (RelativeLayout) pageToPop.getPageView();
                if (strPageView != null) {
                    MObDBRecyclerView recyclerView = (MObDBRecyclerView) strPageView.findViewById(255);
                    if (recyclerView != null) {
                        recyclerView.refresh(pageToPop);
                    }

                }
            } else if (pageToPop.getPageType().equalsIgnoreCase("DbTableView")) {
                RelativeLayout strPageView;
                strPageView = (RelativeLayout) pageToPop.getPageView();
                if (strPageView != null) {
                    LocalDBListView strLeftView = null;
                    strLeftView = (LocalDBListView) strPageView.findViewById(255);
                    if (strLeftView != null) {
                        strLeftView.refresh();
                    }

                }
            } else if (pageToPop.getPageType().equalsIgnoreCase("RemoteTableView")) {
                RelativeLayout strPageView;
                strPageView = (RelativeLayout) pageToPop.getPageView();
                if (strPageView != null) {
                    MobRemoteDBTableViewV2 strLeftView = null;
                    strLeftView = (MobRemoteDBTableViewV2) strPageView.findViewById(255);
                    if (strLeftView != null) {
                        strLeftView.refresh();
                    }
                }
            } else if (pageToPop.getPageType().equalsIgnoreCase("RemoteTableViewList")) {
                RelativeLayout strPageView;
                strPageView = (RelativeLayout) pageToPop.getPageView();
                if (strPageView != null) {
                    MobRecycleView strLeftView = null;
                    strLeftView = (MobRecycleView) strPageView.findViewById(255);
                    if (strLeftView != null) {
                        strLeftView.refresh(pageToPop);
                    }
                }
            }

            else if (!pageToPop.getPageType().equalsIgnoreCase("TableViewList")
                    && !pageToPop.getPageType().equalsIgnoreCase("TableView")) {
                noReload = true;
            }
        }

        return noReload;
    }

    /**
     * Pops the node chain back to the node named by pageName, or to the TopPage or root node,
     * recycling and uncaching each popped view. It then trims the current tab's stack to the
     * layout with that page ID and shows the new current page. Returns -1 when there is no
     * pageName or the current page has no parent; otherwise 1.
     */
    public int navigateTo(NSDictionary toPage) {

        String strPageName = PageUtils.getStringValue(toPage, "pageName");
        if (strPageName == null) {
            return -1;
        }

        pendingPage = null;

        boolean labelSet = false;
        if (!labelSet) {
            pendingPage = new PageNode(strPageName);
        }

        if ((currentPage == null) || (currentPage.getParent() == null)) {
            return -1;
        }

        PageNode strPage = currentPage;

        // The node walk compares names with case; the stack trim below compares page IDs without
        // case.
        while (!strPage.getName().contentEquals(pendingPage.getName())
                && !strPage.getName().equalsIgnoreCase("TopPage")) {
            if (strPage.getParent() == null)
                break;
            strPage.clearChild();
            DataPageLayout popupPage;
            ViewGroup tabViewGroup = viewsByName.get(strPage.getName());
            TabHost tempTabHost;
            // Under a tab host the page to recycle is the current tab's page, not the host itself.
            if (tabViewGroup.getClass().equals(TabHost.class)) {
                tempTabHost = (TabHost) tabViewGroup;
                popupPage = (DataPageLayout) tempTabHost.getCurrentView();
            } else {

                popupPage = (DataPageLayout) viewsByName.get(strPage.getName());
            }

            popupPage.recycle();
            viewsByName.remove(strPage.getName());

            strPage = strPage.getParent();

            currentPage = strPage;
        }
        try {
            if (pageStacks != null) {
                Stack pageStack;
                // Pops layouts until one whose page ID matches is on top, or until the stack is
                // empty. Any failure here, such as no tab host, leaves the stack as it was.
                pageStack = pageStacks.get(tabHost.getCurrentTab());
                if (!pageStack.isEmpty()) {
                    Iterator iterator = pageStack.iterator();
                    while (iterator.hasNext()) {
                        DataPageLayout layout = (DataPageLayout) pageStack.peek();
                        if (layout.getPageID()
                                .equalsIgnoreCase(strPageName))
                            break;
                        else
                            pageStack.pop();
                    }
                }
            }
        } catch (Exception ex) {
        }

        ViewGroup tabViewGroup = getViews().get(currentPage.getName());

        DataPageLayout pageLayout;
        if (tabViewGroup.getClass().equals(TabHost.class)) {
            pageLayout = (DataPageLayout) ((TabHost) tabViewGroup).getCurrentView();
        } else {
            pageLayout = (DataPageLayout) tabViewGroup;
        }
        // Only non-table pages that hold media release their video players and reset playback
        // before they are shown again.
        pageLayout.applyBackgroundColor();
        boolean istable = false;
        {
            istable = pageLayout.getPageType().contains("Table");
            if (!istable) {
                if (pageLayout.getMediaCount() > 0) {
                    if (pageLayout.getVideoPlayers().size() > 0) {
                        MediaManager.getInstance().releaseVideos(pageLayout);
                    }
                    MediaManager.getInstance().resetPlayback();
                }
            }
        }
        ((Activity) context).setContentView(viewsByName.get(currentPage.getName()));

        return 1;
    }

    /**
     * When a parent exists, every node up to the root is recycled (and uncached when isComplete),
     * and the root page is restored. The screen then shows the root view, the stack top, or the
     * restored page when popToRoot is set. At the root itself, a stack deeper than one resumes its
     * top layout with a new node, a single-entry stack restores the root, and an empty stack
     * returns -1.
     */
    public int goBack(boolean isComplete) {

        if (currentPage != null && currentPage.getParent() != null) {
            // The loop stops at the first node whose name equals the root's name; the root itself
            // is never recycled here.
            for (PageNode page = currentPage; !page.getName().contentEquals(rootPage.getName()); page = page.getParent()) {
                page.clearChild();
                DataPageLayout popupPage = (DataPageLayout) viewsByName.get(page.getName());
                popupPage.recycle();
                if (isComplete) {
                    viewsByName.remove(page.getName());
                }
            }
            try {
                Stack pageStack = pageStacks.get(tabHost.getCurrentTab());
                currentPage = rootPage;
                ViewGroup tabViewGroup = getViews().get(currentPage.getName());
                if (tabViewGroup.getClass().equals(TabHost.class)) {
                    restoredPage = (DataPageLayout) ((TabHost) tabViewGroup).getCurrentView();
                } else {
                    restoredPage = (DataPageLayout) tabViewGroup;
                }
                restoredPage.applyBackgroundColor();
                if (!restoredPage.getPageType().contains("Table") && restoredPage.getMediaCount() > 0) {
                    if (restoredPage.getVideoPlayers().size() > 0) {
                        MediaManager.getInstance().releaseVideos(restoredPage);
                    }
                    MediaManager.getInstance().resetPlayback();
                }

                if (isComplete) {
                    // A complete return trims the tab stack to its root layout, so the size check
                    // below always picks the root view.
                    while (pageStack.size() > 1) {
                        pageStack.pop();
                    }
                }

                if (pageStack.size() == 1) {
                    ((Activity) context).setContentView((View) viewsByName.get(currentPage.getName()));
                } else if (pageStack.size() > 1) {
                    if (ActionMgr.getInstance().popToRoot) {
                        ((Activity) context).setContentView((View) restoredPage);
                    } else {
                        DataPageLayout layout = (DataPageLayout) pageStack.peek();
                        ((Activity) context).setContentView((View) layout);
                    }
                }
            } catch (Exception ex) {
                // Any failure in the normal path still resets to the root and shows its view, so
                // the user always lands on the root page.
                currentPage = rootPage;
                ViewGroup tabViewGroup = getViews().get(currentPage.getName());
                if (tabViewGroup.getClass().equals(TabHost.class)) {
                    restoredPage = (DataPageLayout) ((TabHost) tabViewGroup).getCurrentView();
                } else {
                    restoredPage = (DataPageLayout) tabViewGroup;
                }
                restoredPage.applyBackgroundColor();
                if (!restoredPage.getPageType().contains("Table") && restoredPage.getMediaCount() > 0) {
                    if (restoredPage.getVideoPlayers().size() > 0) {
                        MediaManager.getInstance().releaseVideos(restoredPage);
                    }
                    MediaManager.getInstance().resetPlayback();
                }

                ((Activity) context).setContentView((View) viewsByName.get(currentPage.getName()));
            }
            return 1;
        }

        Stack pageStack = pageStacks.get(tabHost.getCurrentTab());
        // Returning from the root with deeper pages on the tab stack re-adds a node for the top
        // layout and shows that layout directly.
        if (pageStack.size() > 1) {
            DataPageLayout topLayout = (DataPageLayout) pageStack.peek();
            PageNode page = new PageNode(topLayout.getPageName());
            currentPage.addChild(page);
            currentPage = page;

            ViewGroup tabViewGroup = viewsByName.get(page.getName());

            if (tabViewGroup == null) {
                tabViewGroup = viewsByName.get("TopPage");
            }

            View topPageView = topLayout;
            ((Activity) context).setContentView((View) topPageView);

            return 1;
        }
        if (pageStack.size() == 1) {
            currentPage = rootPage;
            ViewGroup tabViewGroup = getViews().get(currentPage.getName());
            if (tabViewGroup.getClass().equals(TabHost.class)) {
                restoredPage = (DataPageLayout) ((TabHost) tabViewGroup).getCurrentView();
            } else {
                restoredPage = (DataPageLayout) tabViewGroup;
            }
            restoredPage.applyBackgroundColor();
            boolean notTable;
            try {
                notTable = !restoredPage.getPageType().contains("Table");
            } catch (Exception ex) {
                Logger.info("MSPOPView Control ", ex.getMessage());
                notTable = true;
            }
            if (notTable && restoredPage.getMediaCount() > 0) {
                if (restoredPage.getVideoPlayers().size() > 0) {
                    MediaManager.getInstance().releaseVideos(restoredPage);
                }
                MediaManager.getInstance().resetPlayback();
            }

            if (pageStack.size() == 1) {
                ((Activity) context).setContentView((View) viewsByName.get(currentPage.getName()));
            } else if (pageStack.size() > 1) {
                DataPageLayout topLayout = (DataPageLayout) pageStack.peek();
                ((Activity) context).setContentView((View) topLayout);
            }
            return 1;
        }
        return -1;
    }

    /**
     * Removes the current page: its data is reset, its child views are removed, and it is dropped
     * from the cache and from the tab stack when that holds more than the root. The parent then
     * becomes the current node. What is shown next depends on navMode: mode 0 shows the whole tab
     * host for tab root pages and the parent view otherwise, while other modes reset the parent's
     * changed state and show it. Returns -1 at the root and 1 otherwise.
     */
    public int closePage() {

        PageNode page;

        if (currentPage.getParent() == null) {
            return -1;
        }

        NSDictionary prevPageData = new NSDictionary();
        // The root page is never torn down; closing at the root only reshows it.
        if (!currentPage.getName().contentEquals(rootPage.getName())) {
            ViewGroup tabViewGroup = getViews().get(currentPage.getName());

            DataPageLayout popupPage;
            try {
                if (tabViewGroup.getClass().equals(TabHost.class)) {
                    popupPage = (DataPageLayout) ((TabHost) tabViewGroup).getCurrentView();
                } else {
                    popupPage = (DataPageLayout) tabViewGroup;
                }
            } catch (Exception ex) {
                popupPage = (DataPageLayout) tabViewGroup;
            }

            NSDictionary prevPageValues = popupPage.getPageData();

            for (String key : prevPageValues.allKeys()) {
                prevPageData.put(key, prevPageValues.objectForKey(key));
            }

            try {
                Stack pageStack;
                pageStack = pageStacks.get(tabHost.getCurrentTab());
                // The root layout at the bottom of the stack is kept, so a stack of one is left as
                // it is.
                if (pageStack.size() > 1)
                    pageStack.pop();
            } catch (Exception ex) {
            }

            popupPage.resetPageData();

            popupPage.removeAllViews();

            viewsByName.remove(currentPage.getName());

            page = currentPage;
            page = page.getParent();
            page.clearChild();

            currentPage = page;
        }

        if (navMode == 0) {
            ViewGroup tabViewGroup = getViews().get(currentPage.getName());
            DataPageLayout pageToPop = null;
            try {
                if (tabViewGroup.getClass().equals(TabHost.class)) {
                    pageToPop = (DataPageLayout) ((TabHost) tabViewGroup)
                            .getCurrentView();
                } else {
                    pageToPop = (DataPageLayout) tabViewGroup;
                }
            } catch (Exception ex) {
                pageToPop = (DataPageLayout) tabViewGroup;
            }
            // When the parent is a tab root, the tab host is shown so that the tab strip stays
            // visible.
            if (topPageNames.contains(currentPage.getName())) {
                boolean istable = false;
                {
                    istable = pageToPop.getPageType().contains("Table");
                    if (!istable) {
                        if (pageToPop.getMediaCount() > 0) {
                            if (pageToPop.getVideoPlayers().size() > 0) {
                                MediaManager.getInstance().releaseVideos(pageToPop);
                            }
                            MediaManager.getInstance().resetPlayback();
                        }
                    }
                }
                ((Activity) context).setContentView((View) viewsByName.get("TopPage"));
            } else {
                boolean istable = false;
                {
                    istable = pageToPop.getPageType().contains("Table");
                    if (!istable) {
                        if (pageToPop.getMediaCount() > 0) {
                            if (pageToPop.getVideoPlayers().size() > 0) {
                                MediaManager.getInstance().releaseVideos(pageToPop);
                            }
                            MediaManager.getInstance().resetPlayback();
                        }
                    }
                }
                ViewGroup curentView = getViews().get(currentPage.getName());
                DataPageLayout currentPageView = null;
                try {

                    if (curentView.getClass().equals(TabHost.class)) {
                        currentPageView = (DataPageLayout) ((TabHost) curentView).getCurrentView();
                    } else {
                        currentPageView = (DataPageLayout) curentView;
                    }

                } catch (Exception ex) {
                    currentPageView = (DataPageLayout) tabViewGroup;
                }
                currentPageView.applyBackgroundColor();
                // setContentView throws when the view is still attached to another parent. The
                // catch detaches it and tries once more.
                try {
                    ((Activity) context).setContentView((View) viewsByName.get(currentPage.getName()));
                    return 1;
                } catch (IllegalStateException ex) {
                    // the view is still attached elsewhere; detach it before showing it again
                    if (viewsByName.get(currentPage.getName()).getParent() != null) {
                        ViewGroup parent = (ViewGroup) viewsByName.get(currentPage.getName()).getParent();
                        parent.removeView(viewsByName.get(currentPage.getName()));
                    }
                }
                ((Activity) context).setContentView((View) viewsByName.get(currentPage.getName()));
            }

        }

        else {
            ViewGroup tabViewGroup = getViews().get(currentPage.getName());
            DataPageLayout pageToPop = null;
            try {
                if (tabViewGroup.getClass().equals(TabHost.class)) {
                    pageToPop = (DataPageLayout) ((TabHost) tabViewGroup)
                            .getCurrentView();
                } else {
                    pageToPop = (DataPageLayout) tabViewGroup;
                    // A scrollable page sits inside a ViewPager, so the adapter's current fragment
                    // view is used as the page to reset. Any failure falls back to the cached
                    // view.
                    if (pageToPop.isScrollablePage()) {
                        View currentView = ((MobPageScrollView.MyPagerAdapter) ((ViewPager) pageToPop.getParent())
                                .getAdapter()).getCurrentFragment().getView();
                        pageToPop = (DataPageLayout) currentView;
                    }
                }
            } catch (Exception ex) {
                pageToPop = (DataPageLayout) tabViewGroup;
            }
            pageToPop.resetDataChanged();
            boolean istable = false;
            {
                istable = pageToPop.getPageType().contains("Table");
                if (!istable) {
                    if (pageToPop.getMediaCount() > 0) {
                        if (pageToPop.getVideoPlayers().size() > 0) {
                            MediaManager.getInstance().releaseVideos(pageToPop);
                        }
                        MediaManager.getInstance().resetPlayback();
                    }
                }
            }
            ((Activity) context).setContentView((View) viewsByName.get(currentPage.getName()));
        }

        return 1;
    }

    /**
     * Records the current node under idView, then restores the state of the tab now selected. A
     * tab with pages above its root shows its stack top and resumes the recorded node, or adds a
     * new node when none was recorded. A tab with only its root restores the root page. An empty
     * stack returns -1.
     */
    public int selectTab(int idView) {

        pageByTab.put(idView, currentPage);
        int currentTab = tabHost.getCurrentTab();

        Stack pageStack = pageStacks.get(currentTab);

        if (pageStack.size() > 1) {
            if (pageByTab.containsKey(currentTab) && pageByTab.get(currentTab) != null) {
                DataPageLayout topLayout = (DataPageLayout) pageStack.peek();
                PageNode prevPage = pageByTab.get(currentTab);
                currentPage = prevPage;
                if (currentPage.getChild().getName() != currentPage.getName()) {
                    currentPage.linkChild(prevPage);
                } else
                    prevPage = currentPage.getChild();

                currentPage = prevPage;
                ViewGroup tabViewGroup = viewsByName.get(currentPage.getName());

                if (tabViewGroup == null) {
                    tabViewGroup = viewsByName.get("TopPage");
                }

                // In both branches the layout shown is the stack top; the view looked up above is
                // not what gets shown.
                View topPageView = topLayout;
                ((Activity) context).setContentView((View) topPageView);

                return 1;
            } else {
                DataPageLayout topLayout = (DataPageLayout) pageStack.peek();
                PageNode page1 = new PageNode(topLayout.getPageName());
                currentPage.addChild(page1);
                currentPage = page1;

                ViewGroup tabViewGroup = viewsByName.get(page1.getName());

                if (tabViewGroup == null) {
                    tabViewGroup = viewsByName.get("TopPage");
                }

                View topPageView = topLayout;
                ((Activity) context).setContentView((View) topPageView);

                return 1;
            }
        } else if (pageStack.size() == 1) {
            currentPage = rootPage;
            ViewGroup tabViewGroup = getViews().get(currentPage.getName());
            if (tabViewGroup.getClass().equals(TabHost.class)) {
                restoredPage = (DataPageLayout) ((TabHost) tabViewGroup).getCurrentView();
            } else {
                restoredPage = (DataPageLayout) tabViewGroup;
            }
            restoredPage.applyBackgroundColor();
            boolean notTable;
            try {
                notTable = !restoredPage.getPageType().contains("Table");
            } catch (Exception ex) {
                Logger.info("MSSelectTabView Control ", ex.getMessage());
                notTable = true;
            }
            if (notTable && restoredPage.getMediaCount() > 0) {
                if (restoredPage.getVideoPlayers().size() > 0) {
                    MediaManager.getInstance().releaseVideos(restoredPage);
                }
                MediaManager.getInstance().resetPlayback();
            }

            if (pageStack.size() == 1) {
                ((Activity) context).setContentView((View) viewsByName.get(currentPage.getName()));
            } else if (pageStack.size() > 1) {
                DataPageLayout topLayout = (DataPageLayout) pageStack.peek();
                ((Activity) context).setContentView((View) topLayout);
            }
            return 1;
        } else {
            return -1;
        }

    }

    public void setTransferFlag(String pgName, boolean bFlag) {

        transferFlags.put(pgName, bFlag);
    }

    /**
     * The stored layout's data is loaded into the named page the next time setupPage builds it
     * with transfer enabled, and the entry is then removed.
     */
    public void setPageOverride(String pageName, DataPageLayout dataPageLayout) {

        pageOverrides.put(pageName, dataPageLayout);

    }

    /**
     * Dispatches by mode. -99 goes straight to opening the page. Mode 0 before launch builds the
     * tab host from a definition array and returns it. Mode 0 after launch either reshows the tab
     * host for tab root pages or opens the page and pushes it on the current tab stack, showing an
     * error dialog when the page cannot be shown. Modes 1 and 2 open the page, registering it
     * first when bScene is true, and any other mode returns null.
     */
    public ViewGroup showPage(NSObject pageDef, int eNavMode, boolean bScene, boolean asScrollview, String pageFileName) {

        navMode = eNavMode;
        if (eNavMode != -99) {
            if (eNavMode == 0) {
                if (launched) {
                    NSDictionary pageDefMap = (NSDictionary) pageDef;

                    String fileName = ((NSString) pageDefMap.objectForKey("filename")).toString();

                    MobAlertDialog dialog;
                    // A tab root page is not opened on its own; the existing tab host is shown
                    // instead, and a missing host leads to the error dialog.
                    if (topPageNames.contains(fileName)) {
                        ViewGroup topPage = viewsByName.get("TopPage");
                        if (topPage != null) {
                            if (!(transitMode != null && transitMode.equalsIgnoreCase("transitView")))
                                ((Activity) context).setContentView((View) topPage);
                            return null;
                        }
                        dialog = new MobAlertDialog(AppMgr.getInstance().getContext(),
                                "System Error", "Page not found");
                    } else {
                        DataPageLayout loadedPage = openPage(pageDef, asScrollview, pageFileName);
                        if (loadedPage != null) {
                            // Pushes only when tab stacks exist, so apps without tabs skip stack
                            // tracking.
                            if (pageStacks.size() >= 1) {
                                pageStacks.get(tabHost.getCurrentTab()).push(loadedPage);
                            }
                            loadedPage.resetDataChanged();
                            if (!(transitMode != null && transitMode.equalsIgnoreCase("transitView"))) {
                                ((Activity) context).setContentView((View) loadedPage);
                            }
                            // While the app is not yet initialized, actions queued before the page
                            // existed are sent now and the page's action list is reset.
                            if (!AppMgr.getInstance().initialized) {

                                AppMgr.getInstance().sendTapActions(ActionMgr.getInstance().getQueuedActions());
                                loadedPage.initPageActions();

                            }
                            return null;
                        }
                        dialog = new MobAlertDialog(AppMgr.getInstance().getContext(),
                                "System Error", "Page not found");
                    }
                    dialog.show();
                    return null;
                }
                ActionMgr.selectingTab = true;

                // A placeholder host is registered under TopPage before buildTabs runs, so that
                // code running during tab creation (runPageActions reads tabHost and the TopPage
                // view) finds a TabHost. The built host then replaces both.
                currentPage = rootPage = new PageNode("TopPage");
                tabHost = new TabHost(context);
                viewsByName.put("TopPage", tabHost);
                tabHost = buildTabs((NSArray) pageDef);
                viewsByName.put("TopPage", tabHost);

                int tabCount = tabHost.getTabWidget().getChildCount();
                if (tabCount <= 0) {
                    return null;
                }
                // Tabs are 56 density-independent units high; at a density of 2.0 that is 112
                // pixels.
                int tabHeight = (int) (AppMgr.getInstance().getDensity() * 56.0F);

                for (int i = 0; i < tabCount; i++) {
                    View v = tabHost.getTabWidget().getChildAt(i);
                    v.getLayoutParams().height = tabHeight;
                    // Each tab background stacks a light-to-black gradient under a light-to-tint
                    // gradient inset by 2 pixels, which leaves a dark edge. The tint comes from
                    // the current tab page's tab bar colour, which defaults to light grey when the
                    // definition sets none.
                    int selectedTintColor = ((DataPageLayout) tabHost.getCurrentView()).getTabBarColor();
                    GradientDrawable gradientSelected = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[] { Color.parseColor("#EBE7E6"), selectedTintColor });
                    GradientDrawable gradientunselected = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[] { Color.parseColor("#EBE7E6"), Color.BLACK });
                    Drawable[] dd1 = new Drawable[2];
                    dd1[0] = gradientunselected;
                    InsetDrawable in1 = new InsetDrawable(gradientSelected, 2, 2, 2, 2);
                    dd1[1] = in1;
                    LayerDrawable mBG = new LayerDrawable(dd1);
                    ImageLoader.setViewBackground(v, mBG);
                    TextView title = (TextView) v.findViewById(android.R.id.title);
                    title.setTextColor(Color.WHITE);

                }
                // highlight the selected tab
                GradientDrawable gradientSelected = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                        Color.parseColor("#EBE7E6"), Color.parseColor("#ff8f9bc4"),
                        Color.parseColor("#ff5566a1") });
                View v = tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab());
                ImageLoader.setViewBackground(v, gradientSelected);

                // On each change, media of the previous tab page is paused. A tab page not yet in
                // viewsByFile is built into its placeholder, creation actions run once, on-show
                // actions run on every visit, backgrounds are repainted and after-view actions are
                // scheduled once. The tab strip is then shown or hidden to match the page's tab
                // bar flag.
                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tabId) {

                        try {
                            if (activePage != null) {
                                MediaManager.getInstance().pausePage(activePage);
                            }
                        } catch (Exception ex) {
                        }

                        DataPageLayout pageLayout = null;
                        if (tabId.equalsIgnoreCase("more")) {
                            pageLayout = (DataPageLayout) viewsByName.get("more");
                        } else {
                            NSDictionary new_itemDef = null;
                            // Once tabsInitialized is set, the tab position indexes pageDefs
                            // directly; before that it goes through pendingRequestCodes.
                            if (tabsInitialized)
                                new_itemDef = (NSDictionary) pageDefs[tabHost.getCurrentTab()];
                            else
                                new_itemDef = (NSDictionary) pageDefs[AppExeMain.getInstance().pendingRequestCodes
                                        .get(tabHost.getCurrentTab())];

                            NSDictionary deffile = (NSDictionary) new_itemDef.objectForKey("deffile");

                            // Only the first visit to a tab binds its page; later visits reuse the
                            // layout already built.
                            if (!PageManager.getInstance().getViewsByFile()
                                    .containsKey(tabId.toString().trim())) {
                                DataPageLayout pageloadedLayout = (DataPageLayout) PageManager.getInstance()
                                        .getViews().get(tabId.toString().trim());
                                PageManager.getInstance().bindPageView(deffile, pageloadedLayout);
                            }

                            pageLayout = ((DataPageLayout) tabHost.getCurrentView());
                            activePage = (DataPageLayout) tabHost.getCurrentView();

                            try {

                                if (createdFlags.get(pageLayout.getPageID()) == false) {
                                    runPageActions(pageLayout);
                                    createdFlags.put(pageLayout.getPageID(), true);
                                }
                            } catch (Exception ex) {
                            }

                            NSArray onshow = PageActionRegistry.getInstance().getOnShowActions(
                                    pageLayout.getPageName());
                            if (onshow != null && onshow.count() > 0) {
                                try {
                                    ActionRunner actionRunner = new ActionRunner(onshow);
                                    actionRunner.runAll();
                                } catch (Exception ex) {

                                }
                            }

                            int tabCount = tabHost.getTabWidget().getChildCount();
                            for (int i = 0; i < tabCount; i++) {

                                int selectedTintColor = ((DataPageLayout) tabHost.getCurrentView()).getTabBarColor();
                                GradientDrawable gradientSelected = new GradientDrawable(
                                        GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.parseColor("#EBE7E6"),
                                                selectedTintColor });
                                GradientDrawable gradientunselected = new GradientDrawable(
                                        GradientDrawable.Orientation.TOP_BOTTOM,
                                        new int[] { Color.parseColor("#EBE7E6"), Color.BLACK });
                                Drawable[] dd1 = new Drawable[2];
                                dd1[0] = gradientunselected;
                                InsetDrawable in1 = new InsetDrawable(gradientSelected, 2, 2, 2, 2);
                                dd1[1] = in1;
                                LayerDrawable mBG = new LayerDrawable(dd1);
                                View view = tabHost.getTabWidget().getChildAt(i);
                                ImageLoader.setViewBackground(view, mBG);

                            }
                            GradientDrawable gradientSelected = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                    new int[] { Color.parseColor("#EBE7E6"), Color.parseColor("#ff8f9bc4"),
                                            Color.parseColor("#ff5566a1") });
                            View v = tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab());
                            ImageLoader.setViewBackground(v, gradientSelected);

                            try {

                                if (shownFlags.get(pageLayout.getPageID()) == false) {
                                    runDelayedActions(pageLayout);
                                    shownFlags.put(pageLayout.getPageID(), true);
                                }
                            } catch (Exception ex) {
                            }
                        }
                        if (pageLayout.getTabBarVisibility()) {
                            tabHost.getTabWidget().setVisibility(View.VISIBLE);
                        } else {
                            tabHost.getTabWidget().setVisibility(View.GONE);
                        }
                    }
                });

                // Applies the first tab's tab bar flag at startup, since the listener only runs on
                // later changes.
                if (((DataPageLayout) tabHost.getCurrentView()).getTabBarVisibility()) {

                    tabHost.getTabWidget().setVisibility(View.VISIBLE);
                } else {

                    tabHost.getTabWidget().setVisibility(View.GONE);
                }

                return tabHost;
            }
            if (eNavMode != 1 && eNavMode != 2) {
                return null;
            }
        }
        // With bScene the definition is registered with the page registry first and then opened
        // like any other page.
        if (bScene) {
            PageRegistry registry = PageRegistry.getInstance();
            NSDictionary newpageDefs = (NSDictionary) pageDef;
            registry.register(newpageDefs);
            return openPage(newpageDefs, asScrollview, pageFileName);
        }
        return openPage(pageDef, asScrollview, pageFileName);
    }

    /**
     * Marks the app launched, so later pages replace the content view, records the transition mode
     * and pane key, and replays showPage with the last navigation mode. The last database request
     * is cleared before the page is shown.
     */
    public void startPage(NSObject startPageDef, String animationType, String fId) {

        launched = true;
        transitMode = animationType;
        pageKey = fId;
        ContDBAction.lastRequest = null;

        showPage(startPageDef, navMode, false, false, null);
    }

    /**
     * Loads a definition from the bundle when srcLocation is "bundle" or there is no connection;
     * otherwise it downloads it and waits on the calling thread. The view type maps to a content
     * mode, and setupPage builds the page. Returns false only for a missing filename or a bundle
     * file that fails to parse; a download that never arrives still returns true, with the page
     * left unbuilt.
     */
    public boolean loadPageContent(NSDictionary pgDef, DataPageLayout page, String pageFileName) {

        ActionMgr.selectingTab = false;
        loading = true;
        ActionMgr.getInstance().resetQueuedActions();
        if (PageUtils.getStringValue(pgDef, "filename") == null) {
            return false;
        }

        boolean bundle = pgDef.containsKey("srcLocation") ?
                (PageUtils.getStringValue(pgDef, "srcLocation").equalsIgnoreCase("bundle")) : false;
        // srcLocation "remote" with no connection still reads the bundle copy, so offline use
        // falls back to packaged pages.
        bundle = (bundle || !AppMgr.getInstance().refreshConnection()) ? true : bundle;

        NSDictionary pageDefinition = null;
        if (bundle) {
            try {
                pageDefinition = (NSDictionary) PropertyListParser.parse(PageUtils.getBundleFile(context, pgDef, true));
            } catch (Exception ex) {
                return false;
            }
        } else {
            if (AppMgr.getInstance().refreshConnection()) {
                PageLoadTask loadTask = new PageLoadTask();
                loadTask.setDefinition(pgDef);
                if (Build.VERSION.SDK_INT >= 11)
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    loadTask.execute();
                // Polls every 500 ms for at most 10 rounds, about five seconds, then cancels the
                // task and continues with whatever result holds.
                int cycleCount = 0;
                int iSystemWaitTime = 500;

                // wait for the page definition, giving up after ten tries
                do {
                    if (cycleCount >= 10) {
                        loadTask.cancel(true);
                        break;
                    }
                    try {
                        Thread.sleep(iSystemWaitTime);
                    } catch (InterruptedException e) {

                    }
                    cycleCount++;
                } while (loadTask.result == null);

                pageDefinition = loadTask.result;

            }

        }

        if (pageDefinition != null) {

            String pageType = "BaseView";
            if (pageDefinition.containsKey("viewType")) {
                pageType = ((NSString) pageDefinition.objectForKey("viewType")).toString();
            }

            // ScrollView maps to 1, PageScrollView to 2, DbPageScrollView to 3, SplitView to 4,
            // and every other type, including the table types, to 0.
            int eViewType = 0;
            if (pageType != null && pageType.contentEquals("ScrollView")) {
                eViewType = 1;
            } else if (pageType != null && pageType.contentEquals("PageScrollView")) {
                eViewType = 2;
            } else if (pageType != null && pageType.contentEquals("DbPageScrollView")) {
                eViewType = 3;
            } else {
                if ((pageType != null && pageType.contentEquals("RemoteTableView")) || (pageType != null && pageType
                        .contentEquals("DbTableView"))) {
                    eViewType = 0;
                } else if (pageType != null && pageType.contentEquals("SplitView")) {
                    eViewType = 4;
                } else
                    eViewType = 0;
            }
            page.setPageLayoutType(eViewType);
            setupPage(pgDef, pageDefinition, eViewType, page, pageFileName);
            {
                // The tab tint defaults to light grey when the definition has no TabTintColor
                // entry.
                int tabBarColor = PageUtils.parseColor((NSDictionary) pageDefinition.objectForKey("TabTintColor"), Color.LTGRAY);
                page.setTabBarColor(tabBarColor);
            }

            Logger.info("rowan", "page : getPageTitle " + page.getPageTitle() + " is created");
            Logger.info("rowan", "page : filename " + PageUtils.getStringValue(pgDef, "filename") + " is created");
        }

        loading = false;

        return true;
    }
    /**
     * Runs the same load, type mapping and build steps as loadPageContent, with the same results
     * for each case.
     */
    public boolean loadPageContentOnly(NSDictionary pgDef, DataPageLayout page, String pageFileName) {

        ActionMgr.selectingTab = false;
        loading = true;
        ActionMgr.getInstance().resetQueuedActions();
        if (PageUtils.getStringValue(pgDef, "filename") == null) {
            return false;
        }

        boolean bundle = pgDef.containsKey("srcLocation") ?
                (PageUtils.getStringValue(pgDef, "srcLocation").equalsIgnoreCase("bundle")) : false;
        bundle = (bundle || !AppMgr.getInstance().refreshConnection()) ? true : bundle;

        NSDictionary pageDefinition = null;
        if (bundle) {
            try {
                pageDefinition = (NSDictionary) PropertyListParser.parse(PageUtils.getBundleFile(context, pgDef, true));
            } catch (Exception ex) {
                return false;
            }
        } else {
            if (AppMgr.getInstance().refreshConnection()) {
                PageLoadTask loadTask = new PageLoadTask();
                loadTask.setDefinition(pgDef);
                if (Build.VERSION.SDK_INT >= 11)
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    loadTask.execute();
                int cycleCount = 0;
                int iSystemWaitTime = 500;

                // wait for the page definition, giving up after ten tries
                do {
                    if (cycleCount >= 10) {
                        loadTask.cancel(true);
                        break;
                    }
                    try {
                        Thread.sleep(iSystemWaitTime);
                    } catch (InterruptedException e) {

                    }
                    cycleCount++;
                } while (loadTask.result == null);

                pageDefinition = loadTask.result;

            }

        }

        if (pageDefinition != null) {

            String pageType = "BaseView";
            if (pageDefinition.containsKey("viewType")) {
                pageType = ((NSString) pageDefinition.objectForKey("viewType")).toString();
            }

            int eViewType = 0;
            if (pageType != null && pageType.contentEquals("ScrollView")) {
                eViewType = 1;
            } else if (pageType != null && pageType.contentEquals("PageScrollView")) {
                eViewType = 2;
            } else if (pageType != null && pageType.contentEquals("DbPageScrollView")) {
                eViewType = 3;
            } else {
                if ((pageType != null && pageType.contentEquals("RemoteTableView")) || (pageType != null && pageType
                        .contentEquals("DbTableView"))) {
                    eViewType = 0;
                } else if (pageType != null && pageType.contentEquals("SplitView")) {
                    eViewType = 4;
                } else
                    eViewType = 0;
            }
            page.setPageLayoutType(eViewType);
            setupPage(pgDef, pageDefinition, eViewType, page, pageFileName);
            {
                int tabBarColor = PageUtils.parseColor((NSDictionary) pageDefinition.objectForKey("TabTintColor"), Color.LTGRAY);
                page.setTabBarColor(tabBarColor);
            }

            Logger.info("rowan", "page : getPageTitle " + page.getPageTitle() + " is created");
            Logger.info("rowan", "page : filename " + PageUtils.getStringValue(pgDef, "filename") + " is created");
        }

        loading = false;

        return true;
    }

    /**
     * Builds a tab page into the given layout from its local or bundle file. If reading or parsing
     * fails, it retries with the bundle copy. The layout is recorded in viewsByFile the first time
     * and always replaces the viewsByName entry. Returns false for a missing filename, a missing
     * file or a failed retry, and true otherwise, even when nothing was built. A missing
     * srcLocation makes the first attempt throw, so the bundle retry handles it.
     */
    public boolean bindPageView(NSDictionary pgDef, DataPageLayout tempPageToPop) {

        loading = true;
        ActionMgr.getInstance().resetQueuedActions();
        String pageName = PageUtils.getStringValue(pgDef, "filename");
        String location = PageUtils.getStringValue(pgDef, "srcLocation");
        if (pageName == null) {
            return false;
        }

        if (!viewsByFile.containsKey(pageName.toString())) {
            viewsByFile.put(pageName.toString(), tempPageToPop);
        }

        NSDictionary tempPageDef = null;
        try {
            File fileDef = null;
            if (!location.equalsIgnoreCase("bundle")) {
                fileDef = PageUtils.getLocalFile(context, pgDef, false);
            } else {
                fileDef = PageUtils.getBundleFile(context, pgDef, false);
            }

            // A null file returns false at once, without trying the bundle copy.
            if (fileDef == null) {
                return false;
            }

            tempPageDef = (NSDictionary) PropertyListParser.parse(fileDef);

        } catch (Exception ex) {
            Logger.error(ex);
            try {
                tempPageDef = (NSDictionary) PropertyListParser.parse(PageUtils.getBundleFile(context, pgDef, true));
            } catch (FileNotFoundException e) {
                Logger.warn(e);
                return false;
            } catch (Exception e) {
                Logger.error(e);
                return false;
            }
        }

        if (tempPageDef != null) {
            String strType = "BaseView";
            if (tempPageDef.containsKey("viewType")) {
                strType = ((NSString) tempPageDef.objectForKey("viewType")).toString();
            }

            // Same mapping as loadPageContent: types not listed fall back to 0.
            int eViewType = 0;
            if (strType.contentEquals("ScrollView")) {
                eViewType = 1;
            } else if (strType.contentEquals("PageScrollView")) {
                eViewType = 2;
            } else if (strType.contentEquals("DbPageScrollView")) {
                eViewType = 3;
            } else if (strType.contentEquals("SplitView")) {
                eViewType = 4;
            } else {
                eViewType = 0;
            }
            setupPage(pgDef, tempPageDef, eViewType, tempPageToPop, null);

            int tabBarColor = PageUtils.parseColor((NSDictionary) tempPageDef.objectForKey("TabTintColor"), Color.LTGRAY);
            tempPageToPop.setTabBarColor(tabBarColor);
            loadedFiles.add(PageUtils.getStringValue(pgDef, "filename"));

            // Replaces any earlier view under this filename, so navigation finds the layout just
            // built.
            if (viewsByName.containsKey(pageName.toString())) {
                viewsByName.remove(pageName.toString());
            }
            viewsByName.put(pageName.toString(), tempPageToPop);
            Logger.info("rowan", "page : " + tempPageToPop.getPageTitle() + " is created");

            Logger.info("rowan", "page : " + PageUtils.getStringValue(pgDef, "filename") + " is created");
        } else {
            Logger.info("rowan", "page is not created");
        }

        loading = false;

        return true;
    }

    /**
     * Adds a placeholder layout, a stack and fresh flags for each tab definition from startIndex
     * on, but adds a TabHost tab only for startIndex itself. The stacks are appended, so they line
     * up with tab positions only when pageStacks already holds startIndex entries; for example,
     * with two stacks, startIndex 2 adds stacks at positions 2 and up.
     */
    public void createPagesFrom(int startIndex) {

        for (int i = startIndex; i < pageDefs.length; i++) {
            pageStack = new Stack<DataPageLayout>();

            NSDictionary deffile = (NSDictionary) ((NSDictionary) pageDefs[i]).objectForKey("deffile");
            if (AppMgr.getInstance().getBuilderMode() == 1) {
                PageRegistry.getInstance().register(deffile);
            }

            NSString str = (NSString) deffile.objectForKey("filename");

            shownFlags.put(str.toString(), false);
            createdFlags.put(str.toString(), false);

            if (!topPageNames.contains(str.toString()))
                topPageNames.add(str.toString());

            DataPageLayout page = new DataPageLayout(context);
            pageStack.push(page);
            pageStacks.add(pageStack);
            viewsByName.put(str.toString(), page);
            if (i == startIndex) {
                addTab(page, i, deffile, tabHost);
            }
        }
    }

    /**
     * Downloads and parses one page definition off the main thread. loadPageContent polls result
     * until it is non-null or the wait runs out.
     */
    public class PageLoadTask extends AsyncTask<Void, Void, Void> {

        public NSDictionary result;
        private NSDictionary source;

        @Override
        protected void onPreExecute() {
            // The definition moves out of result, so the poller waits for the download.
            source = result;
            result = null;
        }

        @Override
        protected Void doInBackground(Void... unused) {

            try {
                // A failed download or parse leaves result null, so the poller waits out its full
                // time limit.
                NSDictionary pageDef = (NSDictionary) PropertyListParser.parse(PageUtils.downloadFile(AppMgr.getInstance().getContext(), source));
                if (pageDef != null) {
                    result = pageDef;
                }
            } catch (Exception ex) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
        }

        /**
         * Must be called before execute: it passes the request definition in through result, which
         * onPreExecute then moves to source.
         */
        public void setDefinition(NSDictionary result) {
            this.result = result;
        }
    }
}
