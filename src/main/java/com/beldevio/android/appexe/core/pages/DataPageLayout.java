/*
 * Builds one app page as a view and keeps the data shown on it. The constructor inflates a drawer
 * layout and prepares four relative layouts with fixed ids. addCenteredPage, addTopBar,
 * setPageView and addBottomBar then place the navigation bar, top toolbar, body and bottom toolbar
 * in the content frame, and each bar takes its height from the body. Page values live in one plist
 * dictionary, pageData, whose reserved nested entries hold database, updated and transferred
 * values that loadPageData moves from one to the next. refreshPageData copies those values into
 * the bound Mob views through fillPageData and setViewValue. With layout type 4 the page is a
 * container whose data getters merge the data of its split pages.
 */
package com.beldevio.android.appexe.core.pages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.MobCheckboxButton;
import com.beldevio.android.appexe.UIParts.MobComboBox;
import com.beldevio.android.appexe.UIParts.MobDateTimePicker;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobEditableComboBox;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobPageOverlay;
import com.beldevio.android.appexe.UIParts.MobPageScrollView;
import com.beldevio.android.appexe.UIParts.MobRadioButton;
import com.beldevio.android.appexe.UIParts.MobTimePicker;
import com.beldevio.android.appexe.UIParts.MobWebView;
import com.beldevio.android.appexe.UIParts.UIAttributes;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.images.MediaManager;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.EncodedBlobs;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class DataPageLayout extends LinearLayout {

    /**
     * Root returned by inflating the drawer layout into this view; getInflatedView hands it out
     * only once a body has been added.
     */
    private View inflatedView;
    public DrawerLayout drawerLayout;
    /**
     * Container inside the drawer layout that receives the header, top toolbar, body and bottom
     * holders; setPageView and addTopBar test it for the header and toolbar ids to choose their
     * positioning rules.
     */
    private RelativeLayout contentFrame;
    public android.widget.ScrollView leftPane;
    /**
     * Read by addBottomBar, which takes extra height off the body when it is true;
     * setTabBarVisibility stores false on a scrollable page.
     */
    public boolean tabBarVisibility;
    public boolean statusBarVisibility;
    public boolean navBarVisibility;
    public int tabBarColor;
    /**
     * Applied only when applyBackgroundColor is called; setting the field alone changes nothing on
     * screen.
     */
    public int backgroundColor;
    public int pageMargin;
    public RelativeLayout wrapperLayout;
    public RelativeLayout scrollLayout;
    private String parentPageName;
    private String pageName;
    public String pageType;
    private String pageTitle;
    private String iconTitle;
    private String pageID;
    private String pageOrientation;
    private NSDictionary iconImgDict;
    private NSArray pageChildrenInfo;
    private NSArray pageActions;
    private RelativeLayout splitBasePageLayout;
    /**
     * Shared layout parameters of the body. The height starts at the screen height, each bar that
     * is added subtracts its own height, and setPageView adds the vertical rule, so this one
     * object carries every adjustment.
     */
    private RelativeLayout.LayoutParams pageParams;
    private RelativeLayout.LayoutParams headerParams;
    private RelativeLayout.LayoutParams footerParams;
    private RelativeLayout.LayoutParams bottomParams;
    private RelativeLayout pageLayout;
    private RelativeLayout headerLayout;
    private RelativeLayout footerLayout;
    private RelativeLayout bottomLayout;
    private NSDictionary navBarInfo;
    private NSDictionary toolBarTopInfo;
    private NSDictionary toolBarLeftInfo;
    private NSDictionary toolBarBottomInfo;
    /** Holder of the left side pane's content, added to leftPane. */
    public RelativeLayout leftContainer;
    /** The left side pane's content layout, holding leftViews. */
    public RelativeLayout leftContent;
    /** The views built for the left side pane. */
    public ArrayList<Object> leftViews;
    public ArrayList<Object> pageObjects;
    public HashMap<String, MobPageOverlay> pageOverlays;

    /**
     * Passed to ScreenMetrics.scaleHeightWithFrameBars when a toolbar height is scaled; setFrame
     * replaces it, so it should be set before addTopBar or addBottomBar.
     */
    private UIAttributes.Frame frame;
    private boolean dataBasePage;

    protected DatabaseProperty databaseProperty;
    /**
     * The page's value store: plain values keyed by field name, the two error entries, and
     * reserved nested dictionaries whose contents loadPageData moves from one step to the next.
     */
    private NSDictionary pageData;
    /**
     * Starts as the same map as the __System__Database__ entry. transferSystemDbData puts a new
     * map in that entry while this field keeps the old one, which is why putDbData re-reads the
     * entry before writing.
     */
    private NSDictionary dbPageData;
    /**
     * Starts as the same map as the __Updated__Data__ entry. flushUpdatedData replaces that entry,
     * so putUpdatedData and removeUpdatedKey re-read it before writing.
     */
    private NSDictionary updatedPageData;
    /**
     * Filled by setRowClickPageData and replaced with an empty map by clearRowClickData, which
     * recycle calls.
     */
    private NSDictionary rowClickPageData;
    public NSDictionary transferredDBData;
    private NSDictionary transferredPageData;
    /**
     * Maps a bound field name to its data key, with square brackets removed by putParam;
     * fillPageData walks it to fill views. Example: putParam("total", "[order_total]") stores
     * total -> order_total.
     */
    private HashMap<String, String> bindings = new HashMap<String, String>();
    private HashMap<String, NSDictionary> splitDef;
    /**
     * Media name to type string, filtered case-insensitively by getAudioPlayers and
     * getVideoPlayers.
     */
    private HashMap<String, String> mediaTypes = new HashMap<String, String>();
    /**
     * A multimap, so one title can collect several property maps; adding any title marks the page
     * data as set.
     */
    private Multimap<String, NSDictionary> titleList = ArrayListMultimap.create();
    private boolean splitPageChild = false;
    /**
     * Value 4 marks a split page. refreshPageData, getPageData, getUpdatedPageData and
     * clearSplitPages then work through splitPages, which must have been set.
     */
    private int pageLayoutType;
    /**
     * When true, the status, navigation and tab bar visibility setters store false, so it has to
     * be set before they are called.
     */
    private boolean pageScrollView = false;
    /**
     * Split child pages by key; setSplitpages also registers each one in PageManager's view map,
     * and clearSplitPages removes them again.
     */
    private HashMap<String, DataPageLayout> splitPages;
    private HashMap<String, MobComboBox> pageDialogCombo = new HashMap<String, MobComboBox>();

    private int numRec = 0;
    /**
     * Set only by putDbData; cleared by resetDataChanged and recycle.
     */
    private boolean dataChanged;
    public long lastTimestamp = 0;
    /**
     * Becomes true only through addTitle; nothing here sets it back to false.
     */
    private boolean pageDataSet = false;

    public boolean isPageDataSet() {
        return pageDataSet;
    }

    public DataPageLayout(Context context) {
        super(context);

        // The page takes the pixel size of the screen metrics at the moment it is built; later
        // changes to the metrics do not resize it.
        setLayoutParams(new LinearLayout.LayoutParams(ScreenMetrics.getInstance().getCurrentWidth(), ScreenMetrics.getInstance().getCurrentHeight()));
        setBackgroundColor(Color.WHITE);
        // Inflate the Layout from resource id passed.
        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Passing this view as root attaches the drawer layout as its child, and inflate then
        // returns this page itself, whose tree the following lookups search.
        this.inflatedView = layoutInflater.inflate(R.layout.drawer, this);
        this.contentFrame = (RelativeLayout) inflatedView.findViewById(R.id.content_frame);
        this.drawerLayout = (DrawerLayout) inflatedView.findViewById(R.id.drawer_layout);
        LinearLayout.LayoutParams stackLayoutParams = new LinearLayout.LayoutParams
                (ScreenMetrics.getInstance().getCurrentWidth(), ScreenMetrics.getInstance().getCurrentHeight());
        this.drawerLayout.setLayoutParams(stackLayoutParams);
        this.leftPane = (ScrollView) inflatedView.findViewById(R.id.drawer_list);
        // Default frame until setFrame replaces it.
        frame = new UIAttributes.Frame();

        // Fixed ids let the body, header, top toolbar and bottom bar be positioned relative to each other
        pageLayout = new RelativeLayout(context);
        // The ids are repeated as literals elsewhere. 703710 is used in applyBackgroundColor and
        // in the bottom bar's BELOW rule. 2748 and 43981 are used in setPageView and addTopBar.
        // All of them must change together.
        pageLayout.setId(703710);
        // The height is set to the screen height in pixels instead of staying MATCH_PARENT, so the
        // bar methods have a number to subtract from.
        pageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        pageParams.height = ScreenMetrics.getInstance().getCurrentHeight();

        headerLayout = new RelativeLayout(context);
        headerLayout.setId(2748);
        headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        footerLayout = new RelativeLayout(context);
        footerLayout.setId(43981);
        footerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        bottomLayout = new RelativeLayout(context);
        bottomLayout.setId(4095);
        // Its MATCH_PARENT height is replaced with the scaled bar height in addBottomBar; the
        // BELOW rule keeps the bottom bar under the body.
        bottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        bottomParams.addRule(RelativeLayout.BELOW, 703710);
        bottomLayout.setGravity(Gravity.BOTTOM);

        databaseProperty = new DatabaseProperty();

        pageData = new NSDictionary();
        rowClickPageData = new NSDictionary();
        dbPageData = new NSDictionary();
        updatedPageData = new NSDictionary();
        transferredPageData = new NSDictionary();
        transferredDBData = new NSDictionary();

        // The reserved nested entries are created here. The same maps are also held in the
        // fields, until later transfers replace the entries.
        pageData.put("__System__Database__", dbPageData);
        pageData.put("__Updated__Data__", updatedPageData);
        pageData.put("__Transferred__DBData__", transferredDBData);
        pageData.put("__Transferred__PageData__", transferredPageData);
        pageData.put("__ERR_CODE__", new NSString("none"));
        pageData.put("__ERR_MSG__", new NSString("none"));
        // Starts with an empty actions array; setPageActions appends to it.
        initPageActions();
    }

    /**
     * Colors the body holder, found by its id, and this page. The holder is only in the tree after
     * setPageView has added it to the content frame; before that, only the page itself is colored.
     */
    public void applyBackgroundColor() {
        RelativeLayout pageScrollLayout = (RelativeLayout)findViewById(703710);
        if(pageScrollLayout != null){
            pageScrollLayout.setBackgroundColor(backgroundColor);
        }
        DataPageLayout.this.setBackgroundColor(backgroundColor);
        this.invalidate();
    }

    /**
     * Places the body below the lowest bar already in the content frame: below the top toolbar if
     * present, otherwise below the navigation header, otherwise at the top. The bars therefore
     * have to be added before this call. Call it once, because the body holder is given its parent
     * here.
     */
    public void setPageView(RelativeLayout pageScrollLayout){
        if (contentFrame.findViewById(2748) != null) {
            if (contentFrame.findViewById(43981) == null) {
                pageParams.addRule(RelativeLayout.BELOW, 2748);
            } else {
                pageParams.addRule(RelativeLayout.BELOW, 43981);
            }
        } else {
            if (contentFrame.findViewById(43981) == null) {
                // No bar is present, so the body takes the top position.
                pageParams.addRule(RelativeLayout.ALIGN_TOP);
            } else {
                pageParams.addRule(RelativeLayout.BELOW, 43981);
            }
        }
        // getPageView later returns this first child as the page body.
        pageLayout.addView(pageScrollLayout);
        pageLayout.setLayoutParams(pageParams);
        contentFrame.addView(pageLayout);
    }
    /**
     * Reads the frame entry of the top toolbar info, so setToolBarTopInfo must have run first. The
     * scaled bar height is taken off the body and given to the toolbar holder. The holder goes
     * below the navigation header if that was added earlier. Example: a body of 1920 and a scaled
     * bar of 120 leave the body at 1800.
     */
    public void addTopBar(RelativeLayout topBar){
        NSDictionary toolBarDict = (NSDictionary)getToolBarTopInfo().objectForKey("frame");
        UIAttributes.Frame barFrame = new UIAttributes.Frame();
        barFrame.applyAttributes(toolBarDict);
        int bottomBarHeight = ScreenMetrics.getInstance().scaleHeightWithFrameBars(barFrame.height, frame);
        pageParams.height -= bottomBarHeight;
        pageLayout.setLayoutParams(pageParams);
        footerParams.height = bottomBarHeight;
        if (contentFrame.findViewById(2748) != null) {
            footerParams.addRule(RelativeLayout.BELOW, 2748);
        } else {
            footerParams.addRule(RelativeLayout.ALIGN_TOP);
        }
        footerLayout.setLayoutParams(footerParams);
        footerLayout.addView(topBar);
        contentFrame.addView(footerLayout);
    }
    /**
     * Subtracts the scaled bottom bar height from the body height. When the tab bar is visible it
     * also subtracts 49 times the display density. Example: body 1800, bar 150 and density 3.0
     * with the tab bar shown give 1800 - 150 - 147 = 1503. The bar holder is placed below the body
     * by the rule set in the constructor.
     */
    public void addBottomBar(RelativeLayout bottomBar){
        NSDictionary toolBarDict = (NSDictionary)getToolBarBottomInfo().objectForKey("frame");
        UIAttributes.Frame barFrame = new UIAttributes.Frame();
        barFrame.applyAttributes(toolBarDict);
        int bottomBarHeight = ScreenMetrics.getInstance().scaleHeightWithFrameBars(barFrame.height, frame);
        pageParams.height -= bottomBarHeight;
        if (tabBarVisibility) {
            pageParams.height -= (int) (AppMgr.getInstance().getDensity() * 49.0F);
        }
        pageLayout.setLayoutParams(pageParams);
        ScreenMetrics.getInstance().getCurrentWidth();
        bottomParams.height = bottomBarHeight;
        bottomLayout.setLayoutParams(bottomParams);
        bottomLayout.addView(bottomBar);
        contentFrame.addView(bottomLayout);
    }

    /**
     * Puts the navigation bar in the header holder and takes 44 times the density off the body,
     * for instance 88 pixels at density 2.0. The header has no vertical rule, so it sits at the
     * top, and addTopBar and setPageView find it afterwards.
     */
    public void addCenteredPage(NavigationBar navBar) {
        pageParams.height -= (int) (AppMgr.getInstance().getDensity() * 44.0F);
        headerLayout.addView(navBar);
        headerLayout.setLayoutParams(headerParams);
        pageLayout.setLayoutParams(pageParams);
        contentFrame.addView(headerLayout);
    }

    /**
     * A page whose type contains Table, matched case-sensitively, is refreshed through
     * PageManager. Every other split page is filled by this page's fillPageData with the split
     * key, so this page's bindings are applied to the views found under that key.
     */
    private void loadSplitPages() {
        for (String str : splitPages.keySet()) {
            DataPageLayout dataPage = splitPages.get(str);
            if (dataPage.getPageType().contains("Table")) {
                PageManager.getInstance().refreshTableView(dataPage);
            } else {
                fillPageData(str, false);
            }
        }
    }

    /**
     * For each binding, finds the view with the bound name's id in the page registered under
     * pageKey, using PageManager's view-by-file map when it holds the key and
     * PageUtils.getPageByKey otherwise. A lookup that throws leaves the view null. Values are read
     * from PageUtils.getCurrentPage(), which need not be this page. A found view goes to
     * setViewValue; a name with no view is matched against radio buttons.
     */
    private void fillPageData(String pageKey, boolean skipPartOfList) {
        // The keys are copied to an array first, so the loop walks a fixed snapshot of the
        // bindings.
        String[] strArr = (String[]) this.bindings.keySet().toArray(new String[this.bindings.size()]);

        for (String constant : strArr) {
            ArrayList arrayList = null;
            View findViewById = null;
            try {
                if (PageManager.getInstance().getViewsByFile().containsKey(pageKey)) {
                    findViewById = ((ViewGroup) PageManager.getInstance().getViewsByFile().get(pageKey)).findViewById(PageUtils.getViewId(constant));
                } else {
                    findViewById = PageUtils.getPageByKey(pageKey).findViewById(PageUtils.getViewId(constant));
                }
            } catch (Exception e) {
            }
            String str2 = "";
            String str;
            if (findViewById != null) {
                // A dynamic binding is looked up under the bound name itself, in database, then
                // updated, then plain page data. An empty string found there falls back to the
                // database value under the binding text. Unlike the static branch, a null result
                // here is still passed on to setViewValue.
                if (TemplateResolver.isDynamic(bindings.get(constant))) {
                    str = PageUtils.getStringValue(PageUtils.getCurrentPage().getDBPageData(), constant);
                    if (str == null) {
                        str = PageUtils.getStringValue(PageUtils.getCurrentPage().getUpdatedPageData(), constant);
                    }
                    if (str == null) {
                        str = PageUtils.getStringValue(PageUtils.getCurrentPage().getPageData(), constant);
                    }
                    if (str != null && str.equalsIgnoreCase("")) {
                        str = PageUtils.getStringValue(PageUtils.getCurrentPage().getDBPageData(), bindings.get(constant));
                    }
                    // On a page-scroller page, the child page the pager currently shows is
                    // searched, with the same order of sources.
                    if (str == null && PageUtils.getCurrentPage().getPageType().equalsIgnoreCase("PageScrollView")) {
                        MobPageScrollView mobPageScroller = (MobPageScrollView) PageUtils.getCurrentPage().getPageView().getChildAt(0);
                        if (mobPageScroller != null) {
                            int currentItem = mobPageScroller.pager.getCurrentItem();
                            DataPageLayout dataPage = MobPageScrollView.pagesByFile.get(mobPageScroller.getPageName(currentItem));
                            if (dataPage != null) {
                                if (TemplateResolver.isDynamic(bindings.get(constant))) {
                                    str = PageUtils.getStringValue(dataPage.getDBPageData(), constant);
                                    if (str == null) {
                                        str = PageUtils.getStringValue(dataPage.getUpdatedPageData(), constant);
                                    }
                                    if (str == null) {
                                        str = PageUtils.getStringValue(dataPage.getPageData(), constant);
                                    }
                                    if (str != null && str.equalsIgnoreCase("")) {
                                        str = PageUtils.getStringValue(dataPage.getDBPageData(), bindings.get(constant));
                                    }
                                } else {
                                    // A static binding in the child page is looked up by its data
                                    // key in database, updated and page data, then by the bound
                                    // name in page data; if nothing is found, the binding is
                                    // skipped.
                                    str = PageUtils.getStringValue(dataPage.getDBPageData(), bindings.get(constant));
                                    if (str == null) {
                                        str = PageUtils.getStringValue(dataPage.getUpdatedPageData(), bindings.get(constant));
                                    }
                                    if (str == null) {
                                        str = PageUtils.getStringValue(dataPage.getPageData(), bindings.get(constant));
                                    }
                                    if (str == null) {
                                        str = PageUtils.getStringValue(dataPage.getPageData(), constant);
                                    }
                                    if (str == null) {
                                        continue;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Static binding: the data key in database, updated and page data, then the
                    // bound name in page data. Example: total bound to order_total, with
                    // order_total = 42 present only in updated data, gives 42.
                    str = PageUtils.getStringValue(PageUtils.getCurrentPage().getDBPageData(), bindings.get(constant));
                    if (str == null) {
                        str = PageUtils.getStringValue(PageUtils.getCurrentPage().getUpdatedPageData(), bindings.get(constant));
                    }
                    if (str == null) {
                        str = PageUtils.getStringValue(PageUtils.getCurrentPage().getPageData(), bindings.get(constant));
                    }
                    if (str == null) {
                        str = PageUtils.getStringValue(PageUtils.getCurrentPage().getPageData(), constant);
                    }
                    // Only for a project whose name contains a fixed substring, an empty result is
                    // looked up again in plain page data under the data key.
                    if (str != null && AppMgr.getInstance().getProjectName().toLowerCase().contains("spolice") && str.equalsIgnoreCase("")) {
                        str = PageUtils.getStringValue(PageUtils.getCurrentPage().getPageData(), bindings.get(constant));
                    }
                    if (str == null && PageUtils.getCurrentPage().getPageType().equalsIgnoreCase("PageScrollView")) {
                        MobPageScrollView mobPageScroller = (MobPageScrollView) PageUtils.getCurrentPage().getPageView().getChildAt(0);
                        if (mobPageScroller != null) {
                            int currentItem = mobPageScroller.pager.getCurrentItem();
                            DataPageLayout dataPage = MobPageScrollView.pagesByFile.get(mobPageScroller.getPageName(currentItem));
                            if (dataPage != null) {
                                if (TemplateResolver.isDynamic(bindings.get(constant))) {
                                    str = PageUtils.getStringValue(dataPage.getDBPageData(), constant);
                                    if (str == null) {
                                        str = PageUtils.getStringValue(dataPage.getUpdatedPageData(), constant);
                                    }
                                    if (str == null) {
                                        str = PageUtils.getStringValue(dataPage.getPageData(), constant);
                                    }
                                    if (str != null && str.equalsIgnoreCase("")) {
                                        str = PageUtils.getStringValue(dataPage.getDBPageData(), bindings.get(constant));
                                    }
                                } else {
                                    str = PageUtils.getStringValue(dataPage.getDBPageData(), bindings.get(constant));
                                    if (str == null) {
                                        str = PageUtils.getStringValue(dataPage.getUpdatedPageData(), bindings.get(constant));
                                    }
                                    if (str == null) {
                                        str = PageUtils.getStringValue(dataPage.getPageData(), bindings.get(constant));
                                    }
                                    if (str == null) {
                                        str = PageUtils.getStringValue(dataPage.getPageData(), constant);
                                    }
                                    if (str == null) {
                                        continue;
                                    }
                                }
                            }
                        }
                    } else if (str == null) {
                        // Not a page-scroller page and no value found, so the view keeps its
                        // current content.
                        continue;
                    }
                }
                // setViewValue decides from the view's class name whether the value is applied and
                // how.
                setViewValue(findViewById, str, skipPartOfList);
            } else {
                // No view with the bound name's id. A dynamic binding is resolved through
                // TemplateResolver without a context, and a static one through the same sources as
                // above.
                if (TemplateResolver.isDynamic(bindings.get(constant))) {
                    str = TemplateResolver.resolve(bindings.get(constant), null);
                } else {
                    str = PageUtils.getStringValue(PageUtils.getCurrentPage().getDBPageData(), bindings.get(constant));
                    if (str == null) {
                        str = PageUtils.getStringValue(PageUtils.getCurrentPage().getUpdatedPageData(), bindings.get(constant));
                    }
                    if (str == null) {
                        str = PageUtils.getStringValue(PageUtils.getCurrentPage().getPageData(), bindings.get(constant));
                    }
                    if (str == null) {
                        str = PageUtils.getStringValue(PageUtils.getCurrentPage().getPageData(), constant);
                    }
                    // A value was found, or there is no pager to fall back to; without a value the
                    // binding is skipped.
                    if (str != null || !PageUtils.getCurrentPage().getPageType().equalsIgnoreCase("PageScrollView")) {
                        if (str == null) {
                            continue;
                        }
                    } else {
                        MobPageScrollView mobPageScroller = (MobPageScrollView) PageUtils.getCurrentPage().getPageView().getChildAt(0);
                        if (mobPageScroller != null) {
                            int currentItem = mobPageScroller.pager.getCurrentItem();
                            DataPageLayout dataPage = MobPageScrollView.pagesByFile.get(mobPageScroller.getPageName(currentItem));
                            if (dataPage != null) {
                                if (TemplateResolver.isDynamic(bindings.get(constant))) {
                                    str = PageUtils.getStringValue(dataPage.getDBPageData(), constant);
                                    if (str == null) {
                                        str = PageUtils.getStringValue(dataPage.getUpdatedPageData(), constant);
                                    }
                                    if (str == null) {
                                        str = PageUtils.getStringValue(dataPage.getPageData(), constant);
                                    }
                                    if (str != null && str.equalsIgnoreCase("")) {
                                        str = PageUtils.getStringValue(dataPage.getDBPageData(), bindings.get(constant));
                                    }
                                } else {
                                    str = PageUtils.getStringValue(dataPage.getDBPageData(), bindings.get(constant));
                                    if (str == null) {
                                        str = PageUtils.getStringValue(dataPage.getUpdatedPageData(), bindings.get(constant));
                                    }
                                    if (str == null) {
                                        str = PageUtils.getStringValue(dataPage.getPageData(), bindings.get(constant));
                                    }
                                    if (str == null) {
                                        str = PageUtils.getStringValue(dataPage.getPageData(), constant);
                                    }
                                    if (str == null) {
                                        continue;
                                    }
                                }
                            }
                        }
                    }
                }
                // Radio buttons are not found by id; match them through the current page's radio groups
                Multimap<String, MobRadioButton> objectMap = PageManager.radioButtons;
                if (objectMap != null) {
                    // Each pass replaces the list, so it ends up holding the radio buttons
                    // registered under the current page's name, matched case-insensitively. If no
                    // key matches, no button is changed.
                    for (String key : objectMap.keySet()) {
                        arrayList = new ArrayList();
                        if (key.equalsIgnoreCase(PageUtils.getCurrentPage().getPageName())) {
                            arrayList.addAll(PageManager.radioButtons.get(key));
                            break;
                        }
                    }
                }
                try {
                    for (int i = 0; i < arrayList.size(); i++) {
                        // Buttons whose fieldName equals the value name the group. Every button of
                        // that group is then set on or off, so only the matching buttons end up
                        // on. Example: value b in a group with buttons a, b and c turns b on and
                        // turns a and c off.
                        if (((MobRadioButton) arrayList.get(i)).fieldName.equals(str)) {
                            str2 = ((MobRadioButton) arrayList.get(i)).getGroupName();
                            break;
                        }
                    }
                    for (int i = 0; i < arrayList.size(); i++) {
                        if (((MobRadioButton) arrayList.get(i)).getGroupName().equalsIgnoreCase(str2)) {
                            MobRadioButton mobRadioButton;
                            String state;
                            if (!((MobRadioButton) arrayList.get(i)).fieldName.equals(str)) {
                                mobRadioButton = (MobRadioButton) arrayList.get(i);
                                state = "off";
                            } else {
                                mobRadioButton = (MobRadioButton) arrayList.get(i);
                                state = "on";
                            }
                            mobRadioButton.setCheckedState(state, false);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }
    /**
     * Chooses the handling by the view's simple class name, so a subclass with another name
     * reaches the final branch and is left unchanged. Labels take the value directly, after
     * skipNextUpdate is set. The listed image button, map, bar, switch, toggle and media types are
     * ignored. The other known types take the value through their TemplateResolver.
     */
    private void setViewValue(View ele, String eleContent, boolean skipPartOfList) {
        TemplateResolver resolver;
        if (ele.getClass().getSimpleName().equalsIgnoreCase("MobLabelView")) {
            try {
                MobLabelView mobLabelView = (MobLabelView) ele;
                mobLabelView.skipNextUpdate = true;
                mobLabelView.getVariable().setValue(eleContent);
            } catch (Exception e) {
            }
            return;
        } else if (ele.getClass().getSimpleName().equalsIgnoreCase("MobButton")) {
            MobButton btn = ((MobButton) ele);
            resolver =  btn.getVariable();
        } else if (ele.getClass().getSimpleName().equalsIgnoreCase("MobCheckboxButton")) {
            MobCheckboxButton btn = ((MobCheckboxButton) ele);
            resolver =  btn.getVariable();
        } else if (ele.getClass().getSimpleName().equalsIgnoreCase("MobEditText")) {
            // With skipPartOfList, an edit text that belongs to a list is left unchanged.
            if (skipPartOfList && ((MobEditText) ele).isPartOfList()) {
                return;
            }
            MobEditText edt = ((MobEditText) ele);
            resolver = edt.getVariable();
        } else if (ele.getClass().getSimpleName().equalsIgnoreCase("MobImageButton")) {
            return;
        } else if (ele.getClass().getSimpleName().equalsIgnoreCase("MobImageView")) {
            // Image views ignore a null value; the other resolver types receive null as given.
            if (eleContent == null) return;
            MobImageView imgView = (MobImageView)ele;
            resolver = imgView.getVariable();
        } else if (ele.getClass().getSimpleName().equalsIgnoreCase("MobMapView")) {
            return;
        } else if (ele.getClass().getSimpleName().equalsIgnoreCase("MobProgressBar")) {
            return;
        } else if (ele.getClass().getSimpleName().equalsIgnoreCase("MobSearchBar")) {
            return;
        } else if (ele.getClass().getSimpleName().equalsIgnoreCase("MobSeekBar")) {
            return;
        } else if (ele.getClass().getSimpleName().equalsIgnoreCase("MobSwitchView")) {
            return;
        } else if (ele.getClass().getSimpleName().equalsIgnoreCase("MobToggleView")) {
            return;
        } else if (ele.getClass().getSimpleName().equalsIgnoreCase("MobVideoBox")) {
            return;
        } else if (ele.getClass().getSimpleName().equalsIgnoreCase("MobAudioBox")) {
            return;
        } else if (ele.getClass().getSimpleName().equalsIgnoreCase("MobWebView")) {
            MobWebView mobWebView = (MobWebView) ele;
            resolver =  mobWebView .getVariable();
        }else if (ele.getClass().getSimpleName().equalsIgnoreCase("MobComboBox")) {
            MobComboBox mobCombo = (MobComboBox) ele;
            resolver =  mobCombo .getVariable();
        }else if (ele.getClass().getSimpleName().equalsIgnoreCase("MobEditableComboBox")) {
            MobEditableComboBox mobCombo = (MobEditableComboBox) ele;
            resolver =  mobCombo .getVariable();
        }else if (ele.getClass().getSimpleName().equalsIgnoreCase("MobDateTimePicker")) {
            MobDateTimePicker mobDate = (MobDateTimePicker) ele;
            resolver =  mobDate.getVariable();
        }else if (ele.getClass().getSimpleName().equalsIgnoreCase("MobTimePicker")) {
            MobTimePicker mobTime = (MobTimePicker) ele;
            resolver =  mobTime.getVariable();
        } else {
            return;
        }
        resolver.setValue(eleContent);
    }

    /**
     * Moves the current database values into __Transferred__DBData__ and leaves an empty
     * __System__Database__. The copy is shallow, so the value objects are shared between the two
     * maps. The dbPageData field still refers to the old map until putDbData re-reads the entry.
     */
    private void transferSystemDbData() {
        NSDictionary pageDbMap = (NSDictionary) this.pageData.objectForKey("__System__Database__");
        NSDictionary pageDataCopy = new NSDictionary();
        for (String str : pageDbMap.allKeys()) {
            pageDataCopy.put(str, pageDbMap.objectForKey(str));
        }
        this.pageData.remove("__System__Database__");
        this.pageData.put("__System__Database__", new NSDictionary());
        this.pageData.put("__Transferred__DBData__", pageDataCopy);
    }

    /**
     * Reads __Updated__Data__ from the map passed in, not from this page. A key is copied only if
     * its current value on this page is not a nested NSDictionary and a view with that id exists in the
     * page body. Any exception ends the whole loop quietly, and the keys after it are left
     * unapplied.
     */
    private void applyUpdatedData(NSDictionary pageData) {
        // The passed map must hold an __Updated__Data__ dictionary, because allKeys is called
        // before the try and a missing entry throws to the caller.
        NSDictionary map = (NSDictionary) pageData.objectForKey("__Updated__Data__");
        String[] keys = map.allKeys();
        try {
            for (String str : keys) {
                // Before setPageView has run, getPageView is null, so the first key throws and
                // nothing is applied.
                if ((this.pageData.objectForKey(str) == null || !this.pageData.objectForKey(str).getClass().equals(NSDictionary.class)) && getPageView().findViewById(PageUtils.getViewId(str)) != null) {
                    this.pageData.put(str, map.objectForKey(str));
                }
            }
        } catch (Exception unused) { }
    }

    /**
     * Nested NSDictionary entries are never copied across. When overwrite is true, every other entry is
     * taken whatever the existence check gives. __Transferred__DBData__ is then replaced with an
     * empty map, so each transfer happens once.
     */
    private void transferDbData(boolean overwrite) {
        NSDictionary pageDbMap = (NSDictionary) this.pageData.objectForKey("__Transferred__DBData__");
        // Example: transferred {city, list} with list a nested dictionary and city absent from
        // pageData copies city only. If city is already present, it is copied only when overwrite
        // is true.
        for (String str : pageDbMap.allKeys()) {
            if (!pageDbMap.objectForKey(str).getClass().equals(NSDictionary.class) && (!this.pageData.containsKey(str) || overwrite)) {
                this.pageData.put(str, pageDbMap.objectForKey(str));
            }
        }
        this.pageData.remove("__Transferred__DBData__");
        this.pageData.put("__Transferred__DBData__", new NSDictionary());
    }

    /**
     * Merges this page's own updated values into the plain values, skipping keys whose current
     * value is a nested dictionary, and then empties __Updated__Data__. Unlike applyUpdatedData,
     * it does not need the body view to exist.
     */
    private void flushUpdatedData() {
        NSDictionary map = (NSDictionary) this.pageData.objectForKey("__Updated__Data__");
        String[] keys = map.allKeys();

        try {
            for (String str : keys) {
                if (this.pageData.objectForKey(str) == null || !this.pageData.objectForKey(str).getClass().equals(NSDictionary.class)) {
                    this.pageData.put(str, map.objectForKey(str));
                }
            }
        } catch (Exception unused) {
        }

        this.pageData.remove("__Updated__Data__");
        this.pageData.put("__Updated__Data__", new NSDictionary());
    }

    public void addTitle(NSDictionary propertyMap, String title) {
        pageDataSet = true;
        titleList.put(title, propertyMap);
    }

    /**
     * Clears only the flag; the values that putDbData stored stay in place.
     */
    public void resetDataChanged() {
        this.dataChanged = false;
    }

    /**
     * Like the constructor, this recreates the __System__Database__, __Updated__Data__ and
     * transferred entries inside pageData, storing the fresh field maps in it.
     */
    public void resetPageData() {
        // Every plain value is dropped, while rowClickPageData, bindings and titleList are kept.
        this.pageData = new NSDictionary();
        this.pageData.put("__ERR_CODE__", new NSString("none"));
        this.pageData.put("__ERR_MSG__", new NSString("none"));
        this.dbPageData = new NSDictionary();
        this.updatedPageData = new NSDictionary();
        this.transferredPageData = new NSDictionary();
        this.transferredDBData = new NSDictionary();
        this.pageData.put("__System__Database__", this.dbPageData);
        this.pageData.put("__Updated__Data__", this.updatedPageData);
        this.pageData.put("__Transferred__DBData__", this.transferredDBData);
        this.pageData.put("__Transferred__PageData__", this.transferredPageData);
    }

    public void putMediaType(String name, String type) {
        mediaTypes.put(name, type);
    }

    public boolean isDataBasePage() {
        return dataBasePage;
    }

    public void setFrame(UIAttributes.Frame frame) {
        this.frame = frame;
    }

    public void setDataBasePageFlag(boolean set) {
        dataBasePage = set;
    }

    /**
     * A null key or null data is ignored. The entry is re-read from pageData, so the value lands
     * in the map that currently holds database values even after transferSystemDbData replaced it;
     * the field is updated to match.
     */
    public void putDbData(String key, NSObject data) {
        if (key != null) {
            if (data != null) {
                dbPageData = (NSDictionary) pageData.objectForKey("__System__Database__");
                dbPageData.put(key, data);
                pageData.put("__System__Database__", dbPageData);
                dataChanged = true;
            }
        }
    }

    /**
     * A null key or null data is only logged; the put still runs.
     */
    public void putPageData(String key, NSObject data) {
        if (key == null) {
            Logger.debug("devlog", "key is null");
        }
        if (data == null) {
            Logger.debug("devlog", "data is null");
        }
        pageData.put(key, data);
    }

    /**
     * Re-reads the entry as putDbData does, so values go into the current __Updated__Data__ map
     * after flushUpdatedData has replaced it. Any exception, for example when the entry is not an
     * NSDictionary, is swallowed and the value is dropped.
     */
    public void putUpdatedData(String key, NSObject data) {
        if (key == null) {
            Logger.debug("devlog", "key is null");
        }
        if (data == null) {
            Logger.debug("devlog", "data is null");
        }

        try {
            if (this.updatedPageData != null) {
                this.updatedPageData = (NSDictionary) this.pageData.objectForKey("__Updated__Data__");
                this.updatedPageData.put(key, data);
                this.pageData.put("__Updated__Data__", this.updatedPageData);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns a new map of the media names whose type is audio, in any case, each mapped to
     * lowercase audio. Example: clip1 -> Audio and clip2 -> video give {clip1: audio}. A name
     * stored with a null type makes the loop throw.
     */
    public HashMap<String, String> getAudioPlayers() {
        Set<String> keySet = mediaTypes.keySet();
        HashMap<String, String> hashMap = new HashMap<String, String>();
        if (mediaTypes.size() <= 0) {
            return hashMap;
        }

        for (String str : keySet) {
            if (mediaTypes.get(str).equalsIgnoreCase("audio")) {
                hashMap.put(str, "audio");
            }
        }

        return hashMap;
    }

    public NSDictionary getDBPageData() {
        return dbPageData;
    }

    public DatabaseProperty getDatabaseProperty() {
        return databaseProperty;
    }

    public int getDatabaseType() {
        return databaseProperty.getType();
    }

    /**
     * Returns DatabaseProperty.tableName, which is a different field from the one getTablename
     * returns.
     */
    public String getFields() {
        return databaseProperty.tableName;
    }

    public UIAttributes.Frame getFrame() {
        return frame;
    }

    public NSDictionary getIconImgDict() {
        return iconImgDict;
    }

    public String getIconTitle() {
        return iconTitle;
    }

    public int getMediaCount() {
        return mediaTypes.size();
    }

    public NSDictionary getNavBarInfo() {
        return navBarInfo;
    }

    public boolean getNavBarVisibility() {
        return navBarVisibility;
    }

    public int getNumRec() {
        return numRec;
    }

    public String getOrder() {
        return databaseProperty.getOrder2();
    }

    public NSArray getPageActions() {
        return pageActions;
    }

    public NSArray getPageChildrenInfo() {
        return pageChildrenInfo;
    }

    /**
     * For a split page (type 4), the field is replaced on every call by a new map merged from the
     * split pages' data. Values put directly on this page, including its reserved entries, are
     * therefore not in the result. When two split pages share a key, the one visited later in
     * HashMap order wins. An exception, such as unset splitPages, leaves the partial merge in
     * place.
     */
    public NSDictionary getPageData() {
        Iterator<String> it;
        // Split layout: the page data is collected from every split page
        if (pageLayoutType == 4) {
            pageData = new NSDictionary();
            try {
                it = splitPages.keySet().iterator();
                while (it.hasNext()) {
                    NSDictionary pageData = splitPages.get(it.next()).getPageData();
                    if (pageData != null && pageData.count() > 0) {
                        for (String str : pageData.allKeys()) {
                            this.pageData.put(str, pageData.objectForKey(str));
                        }
                    }
                }
            } catch (Exception e) {}
        }

        return pageData;

    }

    public HashMap<String, MobComboBox> getPageDialogCombo() {
        return pageDialogCombo;
    }

    public String getPageID() {
        return pageID;
    }

    public int getPageLayoutType() {
        return pageLayoutType;
    }

    public String getPageName() {
        return pageName;
    }

    public String getPageOrientation() {
        return pageOrientation;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public String getPageType() {
        return pageType;
    }

    /**
     * The body is the first child added by setPageView. This returns null until setPageView has
     * run.
     */
    public RelativeLayout getPageView() {
        if (pageLayout.getChildCount() > 0) {
            return (RelativeLayout) pageLayout.getChildAt(0);
        }
        return null;
    }

    public String getParentPageName() {
        return parentPageName;
    }

    public NSDictionary getRowClickPageData() {
        return rowClickPageData;
    }

    public boolean getSatusBarVisibility() {
        return statusBarVisibility;
    }

    public String getServiceName() {
        return databaseProperty.getServiceName2();
    }

    public RelativeLayout getSplitBasePageLayout() {
        return splitBasePageLayout;
    }

    public HashMap<String, NSDictionary> getSplitDef() {
        return splitDef;
    }

    public HashMap<String, DataPageLayout> getSplitpages() {
        return splitPages;
    }

    public int getTabBarColor() {
        return tabBarColor;
    }
    public boolean getTabBarVisibility() {
        return tabBarVisibility;
    }

    public String getTablename() {
        return databaseProperty.getTablename2();
    }

    public Multimap<String, NSDictionary> getTitleList() {
        return titleList;
    }

    public NSDictionary getToolBarBottomInfo() {
        return toolBarBottomInfo;
    }

    public NSDictionary getToolBarLeftInfo() {
        return toolBarLeftInfo;
    }

    public NSDictionary getToolBarTopInfo() {
        return toolBarTopInfo;
    }

    /**
     * Same merge as getPageData for split pages, over their updated data, but without a catch, so
     * an exception reaches the caller.
     */
    public NSDictionary getUpdatedPageData() {
        Iterator<String> it;
        // Split layout: the updated data is collected from every split page
        if (pageLayoutType == 4) {
            updatedPageData = new NSDictionary();
            it = splitPages.keySet().iterator();
            while (it.hasNext()) {
                NSDictionary updatedPageData = splitPages.get(it.next()).getUpdatedPageData();
                if (updatedPageData != null && updatedPageData.count() > 0) {
                    for (String str : updatedPageData.allKeys()) {
                        this.updatedPageData.put(str, updatedPageData.objectForKey(str));
                    }
                }
            }
        }
        return updatedPageData;
    }

    /**
     * Same filtering as getAudioPlayers, for the type video.
     */
    public HashMap<String, String> getVideoPlayers() {
        Set<String> keySet = mediaTypes.keySet();
        HashMap<String, String> hashMap = new HashMap<String, String>();
        if (mediaTypes.size() <= 0) {
            return hashMap;
        }

        for (String str : keySet) {
            if (mediaTypes.get(str).equalsIgnoreCase("video")) {
                hashMap.put(str, "video");
            }
        }
        return hashMap;
    }

    public String getWhere() {
        return databaseProperty.getWhere2();
    }

    public void initPageActions() {
        pageActions = new NSArray();
    }

    public void setDataBasePage(boolean set) {
    }

    public void setDatabaseType(int type) {
        databaseProperty.setType(type);
    }

    public void setFields(String fields) {
        databaseProperty.tableName = fields;
    }

    public void setIconImgDict(NSDictionary iconImgMap) {
        iconImgDict = iconImgMap;
    }

    public void setIconTitle(String iconTitle) {
        this.iconTitle = iconTitle;
    }

    public void setNavBarInfo(NSDictionary propertyMap) {
        navBarInfo = propertyMap;
    }

    public void setNavBarVisibility(boolean navBarVisibility) {
        this.navBarVisibility = isScrollablePage() ? false : navBarVisibility;
    }

    public void setNumRec(int num) {
        numRec = num;
    }

    public void setOrder(String order) {
        databaseProperty.setOrder2(order);
    }

    /**
     * ArrayUtils.add appends values as a single element, so each call nests the given array: two
     * calls leave pageActions with two elements, each one an NSArray.
     */
    public void setPageActions(NSArray values) {
        if (pageActions == null) {
            initPageActions();
        }

        pageActions = new NSArray(org.apache.commons.lang3.ArrayUtils.add(pageActions.getArray(), values));
    }

    public void setPageChidrenInfo(NSArray values) {
        pageChildrenInfo = values;
    }

    /**
     * Adds or overwrites entries key by key. Existing keys missing from map are kept, and a null
     * or empty map changes nothing.
     */
    public void setPageData(NSDictionary map) {
        if (map != null && map.count() > 0) {
            for (String str : map.allKeys()) {
                pageData.put(str, map.objectForKey(str));
            }
        }
    }

    /**
     * Copies every entry except __Updated__Data__. The previous page's reserved nested entries,
     * such as its database map, replace this page's, while the updated data stays this page's own.
     */
    public void setPageDataFromPreviousPage(NSDictionary map) {
        if (map != null && map.count() > 0) {
            for (String str : map.allKeys()) {
                if (!str.equalsIgnoreCase("__Updated__Data__")) {
                    pageData.put(str, map.objectForKey(str));
                }
            }
        }
    }

    public void setPageID(String pageID) {
        this.pageID = pageID;
    }

    public void setPageLayoutType(int type) {
        pageLayoutType = type;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setPageOrientation(String pageOrientation) {
        this.pageOrientation = pageOrientation;
    }

    public void setPageScrollView(boolean pageScrollView) {
        this.pageScrollView = pageScrollView;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public void setParentPageName(String parentPageName) {
        this.parentPageName = parentPageName;
    }

    public void setRowClickPageData(NSDictionary map) {
        if (map != null && map.count() > 0) {
            for (String str : map.allKeys()) {
                rowClickPageData.put(str, map.objectForKey(str));
            }
        }
    }

    public void setServiceName(String serviceName) {
        databaseProperty.setServiceName2(serviceName);
    }

    public void setSplitBasePageLayout(RelativeLayout relativeLayout) {
        splitBasePageLayout = relativeLayout;
    }

    public void setSplitDef(HashMap<String, NSDictionary> map) {
        splitDef = map;
    }

    public void setSplitPageChild(boolean splitPageChild) {
        this.splitPageChild = splitPageChild;
    }

    /**
     * The same keys are used for the PageManager registration, and clearSplitPages removes those
     * entries again.
     */
    public void setSplitpages(HashMap<String, DataPageLayout> map) {
        splitPages = map;
        for (String str : map.keySet()) {
            PageManager.getInstance().getViews().put(str, map.get(str));
        }
    }

    public void setStatusBarVisibility(boolean statusBarVisibility) {
        this.statusBarVisibility = isScrollablePage() ? false : statusBarVisibility;
    }

    public void setTabBarColor(int color) {
        tabBarColor = color;
    }
    public void setTabBarVisibility(boolean tabBarVisibility) {
        this.tabBarVisibility = isScrollablePage() ? false : tabBarVisibility;
    }

    public void setTablename(String tableName) {
        databaseProperty.setTablename2(tableName);
    }

    public void setToolBarBottomInfo(NSDictionary toolBarBottomInfo) {
        this.toolBarBottomInfo = toolBarBottomInfo;
    }

    public void setToolBarLeftInfo(NSDictionary toolBarLeftInfo) {
        this.toolBarLeftInfo = toolBarLeftInfo;
    }

    public void setToolBarTopInfo(NSDictionary toolBarTopInfo) {
        this.toolBarTopInfo = toolBarTopInfo;
    }

    public void setWhere(String where) {
        databaseProperty.setWhere2(where);
    }

    /**
     * Acts only for layout type 4. The splitPages map itself is kept; only the PageManager entries
     * are removed.
     */
    public void clearSplitPages() {
        if (pageLayoutType == 4) {
            for (String str : splitPages.keySet()) {
                PageManager.getInstance().getViews().remove(str);
            }
        }
    }

    /**
     * Removes every square bracket, not only the outer ones: [a] gives a and x[1] gives x1. A null
     * value throws.
     */
    public void putParam(String key, String value) {
        value = value.replace("[", "").replace("]", "");
        bindings.put(key, value);
    }

    /**
     * Returns null until setPageView has given the body holder a child.
     */
    public View getInflatedView() {
        if (this.pageLayout.getChildCount() > 0) {
            return inflatedView;
        }
        return null;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    public boolean isScrollablePage() {
        return pageScrollView;
    }

    public boolean isSplitChild() {
        return splitPageChild;
    }

    /**
     * Order matters. Updated values are applied first, from the given map or from this page's own
     * when it is null. Then values transferred earlier become plain page data, and only then are
     * the current database values moved to the transfer slot. A database value therefore reaches
     * plain page data on the second call: after putDbData(x, 5), one loadPageData moves x to the
     * transfer slot and the next copies x = 5 into pageData.
     */
    public void loadPageData(boolean overwrite, NSDictionary pageData) {
        if (pageData != null) {
            applyUpdatedData(pageData);
        } else {
            flushUpdatedData();
        }
        transferDbData(overwrite);
        transferSystemDbData();
    }

    /**
     * Does nothing unless EncodedBlobs.enabled is set. The three nested maps are logged as XML,
     * then every other top-level value except the database and updated maps; a missing nested
     * entry throws and ends the logging quietly.
     */
    public void logPageData(String str) {
        if (!EncodedBlobs.enabled) {
            return;
        }

        NSDictionary pageData = this.pageData.clone();
        if (this.pageData == null) {
            Logger.debug(str, " page Data ---- null");
        } else {
            Logger.debug(str, " page Data ---- size " + this.pageData.count());
        }

        try {
            Logger.verbose(str, "Updated page Data ---- " + ((NSDictionary) this.pageData.objectForKey("__Updated__Data__")).toXMLPropertyList());
            Logger.warn(str, "Database page Data ---- " + ((NSDictionary) this.pageData.objectForKey("__System__Database__")).toXMLPropertyList());
            Logger.info(str, "DBTRANSFER page Data ---- " + ((NSDictionary) this.pageData.objectForKey("__Transferred__DBData__")).toXMLPropertyList());
            String[] keys = this.pageData.allKeys();
            Logger.debug(str, "PageData start ---- ");
            for (String keyIter : keys) {
                if (!keyIter.equalsIgnoreCase("__System__Database__") && !keyIter.equalsIgnoreCase("__Updated__Data__")) {
                    Logger.debug(str, keyIter + " == " + PageUtils.getStringValue(pageData, keyIter));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Re-reads the current __Updated__Data__ map as putUpdatedData does. A null key is logged and
     * still passed to remove, and any exception is swallowed.
     */
    public void removeUpdatedKey(String str) {
        if (str == null) {
            Logger.debug("devlog", "key is null");
        }

        try {
            if (this.updatedPageData != null) {
                this.updatedPageData = (NSDictionary) this.pageData.objectForKey("__Updated__Data__");
                this.updatedPageData.remove(str);
                this.pageData.put("__Updated__Data__", this.updatedPageData);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the map instead of clearing it, so a map a caller got earlier from
     * getRowClickPageData keeps its entries.
     */
    public void clearRowClickData() {
        rowClickPageData = new NSDictionary();
    }

    /**
     * Refills this page's bound views from its data, as refreshPageData does for the page's own
     * name.
     */
    public void refresh() {
        refreshPageData(getPageName(), false);
    }

    /**
     * Called when the page leaves the screen while staying cached: its videos are paused, and the
     * row-click data and the data-changed flag are cleared, so a later showing starts clean. The
     * views and page data are kept.
     */
    public void recycle() {
        MediaManager.getInstance().pausePage(this);
        clearRowClickData();
        resetDataChanged();
    }

    /**
     * Split pages are filled first. Then any entry whose value is the text __NUMREC__ marks a view
     * that receives the record count stored under __NUMREC__, taken from pageData or else from the
     * database map. Example: {__NUMREC__: 12, countLabel: __NUMREC__} sets countLabel's text to
     * 12. Bindings are filled next and audio boxes paused; the result is always 1.
     */
    public int refreshPageData(String pageKey, boolean skipPartOfList) {
        if (pageLayoutType == 4) {
            loadSplitPages();
        }
        try {
            View findViewById;
            if (this.pageData.containsKey("__NUMREC__")) {
                String stringValue = PageUtils.getStringValue(this.pageData, "__NUMREC__");
                for (String key : this.pageData.allKeys()) {
                    if (this.pageData.objectForKey(key) != null && this.pageData.objectForKey(key).toString().equalsIgnoreCase("__NUMREC__")) {
                        // The view is searched in this page's whole tree; a key without a view
                        // throws, is logged, and stops the remaining count updates.
                        findViewById = findViewById(PageUtils.getViewId(key));

                        if (findViewById.getClass().getSimpleName().equalsIgnoreCase("MobEditText")) {
                            ((MobEditText) findViewById).editText.setText(stringValue);
                        }

                        if (findViewById.getClass().getSimpleName().equalsIgnoreCase("MobLabelView")) {
                            ((MobLabelView) findViewById).textView.setText(stringValue);
                        }
                    }
                }
            } else if (this.dbPageData.containsKey("__NUMREC__")) {
                String stringValue2 = PageUtils.getStringValue(this.dbPageData, "__NUMREC__");
                for (String key2 : this.dbPageData.allKeys()) {
                    if (this.dbPageData.objectForKey(key2) != null && this.dbPageData.objectForKey(key2).toString().equalsIgnoreCase("__NUMREC__")) {
                        findViewById = findViewById(PageUtils.getViewId(key2));

                        if (findViewById.getClass().getSimpleName().equalsIgnoreCase("MobEditText")) {
                            ((MobEditText) findViewById).editText.setText(stringValue2);
                        }
                        if (findViewById.getClass().getSimpleName().equalsIgnoreCase("MobLabelView")) {
                            ((MobLabelView) findViewById).textView.setText(stringValue2);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        // Only for a project whose name contains a fixed substring, the main activity's
        // handleViewIntent runs before the bindings are filled.
        if (AppMgr.getInstance().getProjectName().toLowerCase().contains("spolice")) {
            AppExeMain.getInstance().handleViewIntent();
        }
        fillPageData(pageKey, skipPartOfList);
        MediaManager.getInstance().pauseAudioBoxes();
        return 1;
    }

    /**
     * Holds the query settings of a database page behind the outer class's getters and setters.
     * tableName and tablename are separate fields: getFields and setFields use the first,
     * getTablename and setTablename the second. The type starts at 0, tableName starts null, and
     * the other strings start empty.
     */
    public class DatabaseProperty {
        private int databaseType = 0;
        private String orderClause = new String();
        private String serviceName = new String();
        private String tablename = new String();
        private String tableName;
        private String whereClause = new String();

        protected int getType() {
            return databaseType;
        }

        protected String getOrder2() {
            return orderClause;
        }

        protected String getServiceName2() {
            return serviceName;
        }

        protected String getTablename2() {
            return tablename;
        }

        protected String getWhere2() {
            return whereClause;
        }

        protected void setType(int type) {
            databaseType = type;
        }

        protected void setOrder2(String order) {
            orderClause = order;
        }

        protected void setServiceName2(String serviceName) {
            this.serviceName = serviceName;
        }

        protected void setTablename2(String tableName) {
            tablename = tableName;
        }

        protected void setWhere2(String where) {
            whereClause = where;
        }
    }

}
