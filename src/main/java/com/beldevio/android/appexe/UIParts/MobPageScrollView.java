/*
 * Shows a horizontal pager of plist-described pages inside a page area sized to the host page
 * minus its toolbars and bars. An adapter creates one fragment per page dictionary and records
 * each page's filename and position in a static map. transferPageData uses that map, together with
 * the static map of page layouts by filename, to copy data from the current page into a target
 * page and move the pager to it. A page change listener turns the first scroll movement of each
 * drag into a "flickRL" or "flickLR" action.
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@SuppressLint("NewApi")
public class MobPageScrollView extends LinearLayout {
    private UIAttributes.Frame frame;
    private RelativeLayout pageContainer;
    /**
     * Page layouts keyed by filename; transferPageData reads it to find the source and target
     * pages.
     */
    public static HashMap<String,DataPageLayout> pagesByFile = new HashMap<String,DataPageLayout>();
    /**
     * Filename to pager position, filled by the adapter each time it creates a page's fragment.
     */
    public static HashMap<String,Integer> pageIndexes = new HashMap<String,Integer>();
    public ViewPager pager;
    private String scrollTag;
    public int currentPage = 0;
    private boolean navigationBarHidden;
    private boolean tabBarHidden;
    private NSArray flickLeftToRightAction = null;
    private NSArray flickRightToLeftAction = null;
    /**
     * Reverse lookup that returns the first key, in map iteration order, whose value equals the
     * given value, or null if none does.
     */
    public static <T, E> T findKey(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
    /**
     * Returns the filename at this pager position, but only once the adapter has registered it in
     * pageIndexes; otherwise it returns null.
     */
    public String getPageName(int index) {
        String name = ((NSDictionary) adapter.pages[index]).objectForKey("filename").toString();
        return pageIndexes.containsKey(name) ? name : null;
    }

    /**
     * The target filename must already be in pageIndexes, because its position is unboxed from the
     * map. If the current page has a registered name, its data is copied into the target, which
     * reloads and refreshes; the pager then switches in either case.
     */
    public void transferPageData(NSDictionary filePath) {
        String filename = filePath.objectForKey("filename").toString();

        int leavingIndex = pager.getCurrentItem();
        int displayIndex = pageIndexes.get(filename);
        String sourceViewId=getPageName(leavingIndex);
        String targeViewId=getPageName(displayIndex);
        if(sourceViewId!=null){
            DataPageLayout mLeavingPage = pagesByFile
                    .get(sourceViewId);
            DataPageLayout mDisplayPage = pagesByFile.get(targeViewId);
            mDisplayPage.setPageData(mLeavingPage.getPageData());
            mDisplayPage.loadPageData(true, null);
            mDisplayPage.refresh();
            Logger.log("pagedata", "transfer page true : "+sourceViewId);
        }

        adapter.setCurrentPage(displayIndex);
    }
    private MyPagerAdapter adapter;

    @SuppressLint("NewApi")
    public MobPageScrollView(Context context, NSDictionary property, DataPageLayout page) {
        super(context);

        pageContainer = new RelativeLayout(context);
        pager = new ViewPager(context);
        scrollTag = "PAGESCROLL";
        navigationBarHidden= ((NSNumber)property.objectForKey("NavigationBarHidden")).boolValue();
        tabBarHidden=  ((NSNumber)property.objectForKey("TabBarHidden")).boolValue();
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        pager.setId(PageUtils.getViewId(scrollTag + "_" + "VIEWPAGER"));
        NSDictionary toolBarTopFrame = (NSDictionary)page.getToolBarTopInfo().objectForKey("frame");
        NSDictionary toolBarBottomFrame = (NSDictionary)page.getToolBarBottomInfo().objectForKey("frame");

        boolean hidden1 = ((NSNumber) page.getToolBarTopInfo().objectForKey("hidden")).boolValue();
        boolean hidden2 = ((NSNumber) page.getToolBarBottomInfo().objectForKey("hidden")).boolValue();
        // A toolbar's height is subtracted only when it is not hidden.
        int topheight = !hidden1?Integer.parseInt(toolBarTopFrame.objectForKey("height").toString()):0;
        int bottomheight = !hidden2?Integer.parseInt(toolBarBottomFrame.objectForKey("height").toString()):0;
        int toolBarHeight=0;
        if (this.navigationBarHidden) {
            toolBarHeight=0;
        }
        else {
            // Fixed unscaled bar heights: 44 for the navigation bar and 49 for the tab bar.
            toolBarHeight=44;
        }

        int tabBarHeight=0;
        if (this.tabBarHidden) {
            tabBarHeight=0;
        }
        else {
            tabBarHeight=49;
        }
        frame = new UIAttributes.Frame();

        // For example, a frame height of 667 with a visible 44 top toolbar, hidden bottom,
        // navigation shown and tab bar hidden gives 667 - (44 + 0 + 44 + 0) = 579 before scaling.
        int finalScrollViewHeight = page.getFrame().height - ( topheight + bottomheight + toolBarHeight + tabBarHeight);

        finalScrollViewHeight = ScreenMetrics.getInstance().scaleHeightWithBars(finalScrollViewHeight , page.getPageOrientation(), navigationBarHidden==false, tabBarHidden==false);
        int finalScrollViewWidth = ScreenMetrics.getInstance().scaleWidth(page.getFrame().width, page.getPageOrientation());
        RelativeLayout.LayoutParams pageContainerParams = new RelativeLayout.LayoutParams(finalScrollViewWidth, finalScrollViewHeight);
        setLayoutParams(pageContainerParams);
        pager.setLayoutParams(pageContainerParams);

        NSArray pagestack = (NSArray) property.objectForKey("Children");
        // Only the first child's "pages" array feeds the pager.
        NSObject[] pages = ((NSArray)((NSDictionary)pagestack.getArray()[0]).objectForKey("pages")).getArray();
        param.leftMargin = PageUtils.floatToInt(frame.x);
        param.topMargin = PageUtils.floatToInt(frame.y);

        int length = pages.length;
        // The offscreen limit equals the page count, so every page's fragment is kept created and
        // registered in pageIndexes once built.
        pager.setOffscreenPageLimit(length);
        adapter = new MyPagerAdapter(AppExeMain.getInstance().getSupportFragmentManager(), pages, page);
        pager.setAdapter(adapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private boolean wasDragging;
            private boolean pendingFlick;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Only the first scroll step with a positive offset after a drag starts fires an
                // action. An offset below 0.5 is treated as going left, and clearing pendingFlick
                // stops repeats within the same drag.
                if (pendingFlick && positionOffset > 0 )
                {
                    if (0.5 > positionOffset)
                    {
                        // No right-to-left action fires on the last page.
                        if (currentPage < pager.getAdapter().getCount() - 1) {
                            Logger.log("MobPageScrollView", "going left");
                            if (flickRightToLeftAction != null) {
                                ActionMgr.getInstance().sendActionMessage(flickRightToLeftAction,
                                        2);
                            }
                        }
                    }
                    else if (currentPage > -1)
                    {
                        Logger.log("MobPageScrollView", "going right");
                        if (flickLeftToRightAction != null) {
                            ActionMgr.getInstance().sendActionMessage(flickLeftToRightAction,
                                    2);
                        }
                    }
                    pendingFlick=false;
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                // State 1 is dragging. A new drag arms the flick, and any later state change
                // disarms the dragging flag; idle also cancels a flick that never scrolled.
                if (! wasDragging && state == 1)
                {
                    wasDragging=true;
                    pendingFlick = true;
                }
                else{
                    wasDragging=false;
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        pendingFlick = false;
                    }
                }
            }

            @Override
            public void onPageSelected(int currentpage) {
                currentPage = currentpage;
            }
        });

        pageContainer.addView(pager);
        pageContainer.setLayoutParams(param);

        setProperties(property);
        addView(pageContainer);

    }
    public RelativeLayout getLayout() {
        return pageContainer;
    }
    /**
     * Reads the flick actions; each stays null when the property has no such action.
     */
    void setProperties(NSDictionary property) {
        flickLeftToRightAction = ViewAttributes.getAction(property, "flickLR");

        flickRightToLeftAction = ViewAttributes.getAction(property, "flickRL");
    }

    /**
     * Creates a fragment for each page dictionary and tracks the fragment the pager currently
     * shows.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        NSObject[] pages;
        DataPageLayout pageData;
        public MyPagerAdapter(FragmentManager fm,
                              NSObject[] pages, DataPageLayout pageData) {
            super(fm);
            this.pages = pages;
            this.pageData = pageData;
        }

        @Override
        public int getCount()
        {
            return pages.length;
        }
        private Fragment currentFragment ;
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

            // Remembers the fragment the pager reports as primary, so getCurrentFragment returns
            // the visible page.
            if(getCurrentFragment()!=object){
                currentFragment =(Fragment) object;
            }

            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Fragment getItem(int i)
        {
            NSDictionary filePath = (NSDictionary) pages[i];
            // Registering the filename here is what makes getPageName and transferPageData able to
            // find this page.
            pageIndexes.put(filePath.objectForKey("filename").toString(), i);
            return FragmentViewPager.newInstance(filePath, pageData);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        public void setCurrentPage(int pageNumber) {
            pager.setCurrentItem(pageNumber);
        }

    }
}
