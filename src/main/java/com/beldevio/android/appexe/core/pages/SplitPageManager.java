/*
 * Loads the child pages listed in a "pages" array and places each in its own scroll view inside a
 * shared container, scaled to a frame within the parent page. All state is static, so each new
 * instance clears and refills the maps that later showSplitPage calls read. The constructor
 * registers each page's definition and layout and runs its start actions, then places every page,
 * and finally hands the maps and container to the parent layout even when loading failed.
 */
package com.beldevio.android.appexe.core.pages;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import com.beldevio.android.appexe.Actions.ActionRunner;
import com.beldevio.android.appexe.UIParts.UIAttributes;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.TableDefCache;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.Logger;

import java.util.HashMap;

public class SplitPageManager {

    /**
     * Static and shared: showSplitPage adds panes into whichever container the latest constructor
     * stored.
     */
    public static RelativeLayout container;
    /**
     * Both maps are keyed by each entry's "id", so an entry with a duplicate id replaces the
     * earlier one.
     */
    public static HashMap<String, DataPageLayout> pageViews = new HashMap<String, DataPageLayout>();
    public static HashMap<String, NSDictionary> pageDefs = new HashMap<String, NSDictionary>();
    public static String currentPageId = null;
    public static String currentPageName = null;
    /**
     * The kind of transition that places a page into a pane: "TransitToSiblingView" puts it under
     * currentPageId, "View" replaces the pane of the page it comes from, and any other value
     * replaces that pane and redraws every pane.
     */
    public static String transitionType = null;

    public SplitPageManager(NSDictionary propertymap, RelativeLayout relativelayout, DataPageLayout dp_layout) {
        container = relativelayout;
        try{
        // Cleared so panes from an earlier split page do not appear in this one.
        pageViews.clear();
        pageDefs.clear();
        NSArray arrayvalue = (NSArray) propertymap.objectForKey("pages");
        NSObject afielddef[] = arrayvalue.getArray();
        PageManager pmgr = PageManager.getInstance();
        DataPageLayout page_layout;
        int i = 0;
        for (int j = afielddef.length; i < j; i++) {
            NSDictionary propertymap1 = (NSDictionary) afielddef[i];
            pageDefs.put(PageUtils.getStringValue(propertymap1, "id"), propertymap1);
            page_layout = new DataPageLayout(container.getContext());
            page_layout.setSplitPageChild(true);
            pmgr.loadPageContentOnly((NSDictionary) propertymap1.objectForKey("pagedef"), page_layout, dp_layout.getPageName());
            NSDictionary propertymap2 = (NSDictionary) propertymap1.objectForKey("pagedef");
            pageViews.put(PageUtils.getStringValue(propertymap1, "id"), page_layout);
            // Also registered under the pagedef's filename so PageManager lookups by page name
            // find the child layout.
            pmgr.getViews().put(PageUtils.getStringValue(propertymap2, "filename"), page_layout);
            // Each child overwrites the parent's page data in turn, so after the loop the parent
            // holds the last child's data.
            dp_layout.setPageData(page_layout.getPageData());

            NSArray onstart = TableDefCache.getInstance().getStartActions(page_layout.getPageName());
            if ((onstart == null) || (onstart.count() <= 0))
                continue;
            // Start-action failures are ignored so the remaining pages still load.
            try {
                new ActionRunner(onstart).runWithoutChecks();
            } catch (Exception exception1) {
            }
        }
        // HashMap iteration order is unspecified, so panes are added, and stacked, in no
        // guaranteed relation to the array order.
        for (String s : pageDefs.keySet()) {
            DataPageLayout datapagelayout = pageViews.get(s);
            showSplitPage(s, dp_layout);
        }

        } catch(Exception exception) {
        	Logger.error(exception);
            // Any failure stops loading the remaining pages and paints the container opaque white;
            // the maps keep whatever was loaded before the failure.
            container.setBackgroundColor(0xffffffff);
        }
        dp_layout.setSplitDef(pageDefs);
        dp_layout.setSplitBasePageLayout(container);
        dp_layout.setSplitpages(pageViews);
    }

    /**
     * s must be a key of both maps. The child's frame is scaled into the parent's frame and placed
     * by margins inside a scroll view; a child still inside an earlier scroll view is moved.
     */
    public static void showSplitPage(String s, DataPageLayout dp_layout) {

        DataPageLayout splitPage = pageViews.get(s);
        NSDictionary propertymap = (NSDictionary) pageDefs.get(s).objectForKey("frame");
        UIAttributes.Frame frame = new UIAttributes.Frame();
        frame.applyAttributes(propertymap);
        // The pane's visible and enabled flags come from the parent's nav bar and tab bar
        // visibility, not from the pane definition.
        frame.visible = dp_layout.navBarVisibility;
        frame.enabled = dp_layout.tabBarVisibility;
        frame.tag = dp_layout.getFrame().tag;
        ScreenMetrics.getInstance().scaleFrameTo(frame, dp_layout.getFrame());
        ScrollView scrollView = new ScrollView(AppExeMain.getInstance());
        // These params are replaced when the scroll view is added to the container with
        // layoutparams.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(frame.width, frame.height);
        layoutparams.leftMargin = PageUtils.floatToInt(frame.x);
        layoutparams.topMargin = PageUtils.floatToInt(frame.y);
        // An Android view can have only one parent, so re-showing a pane first detaches it from
        // its previous scroll view; otherwise addView would throw IllegalStateException.
        if (splitPage.getParent() != null) {
            ((ViewGroup) splitPage.getParent()).removeView(splitPage);
        }
        scrollView.addView(splitPage);
        container.addView(scrollView, layoutparams);
    }

    public RelativeLayout getContainer() {
        return container;
    }

}
