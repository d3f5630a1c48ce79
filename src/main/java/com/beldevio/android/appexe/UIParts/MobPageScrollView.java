package com.beldevio.android.appexe.UIParts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.p;
import androidx.viewpager.widget.ViewPager;

import c.b.a.c_2;
import c.b.a.f_2;
import c.b.a.g_2;
import c.b.a.h_2;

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

/**
 * Horizontal pager over the child pages of a page-scroll part. It sizes itself from the page frame
 * minus the bars, and runs flick actions when a drag begins.
 */
@SuppressLint("NewApi")
public class MobPageScrollView extends LinearLayout {
    private UIAttributes.Frame frame;
    private RelativeLayout pageContainer;
    /**
     * These maps are static and keyed by filename, so every instance shares them, and the same
     * filename from two pagers overwrites the earlier entry.
     */
    public static HashMap<String,DataPageLayout> pagesByFile = new HashMap<String,DataPageLayout>();
    public static HashMap<String,Integer> pageIndexes = new HashMap<String,Integer>();
    public ViewPager pager;
    private String scrollTag;
    public int currentPage = 0;
    private boolean navigationBarHidden;
    private boolean tabBarHidden;
    private c_2 flickLeftToRightAction = null;
    private c_2 flickRightToLeftAction = null;
    /**
     * Linear scan returning the first key whose value equals value, in HashMap iteration order, or
     * null when none matches.
     */
    public static <T, E> T findKey(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
    public String getPageName(int index) {
        String name = findKey(pageIndexes, index);
        return name;
    }

    /**
     * Moves to the page named by filename and, when the current index has a registered name, hands
     * the leaving page's data to the target and reloads it first.
     */
    public void transferPageData(f_2 filePath) {
        String filename = filePath.h("filename").toString();

        int leavingIndex = pager.getCurrentItem();
        // Unboxing throws if the filename was never registered by the adapter's v(i).
        int displayIndex = pageIndexes.get(filename);
        String sourceViewId=getPageName(leavingIndex);
        String targeViewId=getPageName(displayIndex);
        if(sourceViewId!=null){
            DataPageLayout mLeavingPage = pagesByFile
                    .get(sourceViewId);
            DataPageLayout mDisplayPage = pagesByFile.get(targeViewId);
            mDisplayPage.setPageData(mLeavingPage.getPageData());
            mDisplayPage.loadPageData(true, null);
            mDisplayPage.refreshViews();
            Logger.log("pagedata", "transfer page true : "+sourceViewId);
        }

        // The page switch happens even when no data was transferred.
        adapter.setCurrentPage(displayIndex);
    }
    private MyPagerAdapter adapter;

    @SuppressLint("NewApi")
    public MobPageScrollView(Context context, f_2 property, DataPageLayout page) {
        super(context);

        pageContainer = new RelativeLayout(context);
        pager = new ViewPager(context);
        scrollTag = "PAGESCROLL";
        // NavigationBarHidden and TabBarHidden must be present, since their values are read
        // without a presence check.
        navigationBarHidden= ((g_2)property.h("NavigationBarHidden")).d();
        tabBarHidden=  ((g_2)property.h("TabBarHidden")).d();
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        pager.setId(PageUtils.getViewId(scrollTag + "_" + "VIEWPAGER"));
        f_2 toolBarTopFrame = (f_2)page.getToolBarTopInfo().h("frame");
        f_2 toolBarBottomFrame = (f_2)page.getToolBarBottomInfo().h("frame");

        boolean hidden1 = ((g_2) page.getToolBarTopInfo().h("hidden")).d();
        boolean hidden2 = ((g_2) page.getToolBarBottomInfo().h("hidden")).d();
        // A toolbar's height counts only when it is not hidden. The text must parse as an integer
        // or a NumberFormatException is thrown.
        int topheight = !hidden1?Integer.parseInt((String) toolBarTopFrame.h("height").toString()):0;
        int bottomheight = !hidden2?Integer.parseInt((String) toolBarBottomFrame.h("height").toString()):0;
        int toolBarHeight=0;
        if (this.navigationBarHidden) {
            toolBarHeight=0;
        }
        else {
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

        // Example: a frame height of 600 with top 44, bottom 0, toolbar 44 and tab bar 49 leaves
        // 463 before scaling.
        int finalScrollViewHeight = page.getFrame().height - ( topheight + bottomheight + toolBarHeight + tabBarHeight);

        finalScrollViewHeight = ScreenMetrics.getInstance().scaleHeight(finalScrollViewHeight , page.getPageOrientation(), navigationBarHidden==false, tabBarHidden==false);
        int finalScrollViewWidth = ScreenMetrics.getInstance().scaleWidth(page.getFrame().width, page.getPageOrientation());
        RelativeLayout.LayoutParams pageContainerParams = new RelativeLayout.LayoutParams(finalScrollViewWidth, finalScrollViewHeight);
        // The same LayoutParams object is given to both this view and the pager.
        setLayoutParams(pageContainerParams);
        pager.setLayoutParams(pageContainerParams);

        c_2 pagestack = (c_2) property.h("Children");
        // Pages come from the pages list of the first entry in Children.
        h_2[] pages = ((c_2)((f_2)pagestack.f()[0]).h("pages")).f();
        param.leftMargin = PageUtils.floatToInt(frame.x);
        param.topMargin = PageUtils.floatToInt(frame.y);

        int length = pages.length;
        // A limit equal to the page count keeps every page alive, so v(i) has run for each page
        // and pageIndexes covers them all.
        pager.setOffscreenPageLimit(length);
        adapter = new MyPagerAdapter(AppExeMain.getInstance().getSupportFragmentManager(), pages, page);
        pager.setAdapter(adapter);

        // A drag start arms pendingFlick. The next positive offset consumes it and runs exactly
        // one flick action, chosen by whether the offset is below 0.5.
        pager.c(new ViewPager.j_2() {
            private boolean wasDragging;
            private boolean pendingFlick;
            @Override
            public void f(int position, float positionOffset, int positionOffsetPixels) {
                if (pendingFlick && positionOffset > 0 )
                {
                    if (0.5 > positionOffset)
                    {
                        // flickRL is not run when already on the last page.
                        if (currentPage < pager.getAdapter().e() - 1) {
                            Logger.log("MobPageScrollView", "going left");
                            if (flickRightToLeftAction != null) {
                                ActionMgr.getInstance().executeActions(flickRightToLeftAction,
                                        2);
                            }
                        }
                    }
                    else if (currentPage > -1)
                    {
                        Logger.log("MobPageScrollView", "going right");
                        if (flickLeftToRightAction != null) {
                            ActionMgr.getInstance().executeActions(flickLeftToRightAction,
                                    2);
                        }
                    }
                    pendingFlick=false;
                }
            }
            @Override
            public void g(int state) {
                // State 1 while not already dragging arms one flick report. Any other state clears
                // wasDragging so the next drag can arm again.
                if (! wasDragging && state == 1)
                {
                    wasDragging=true;
                    pendingFlick = true;
                }
                else{
                    wasDragging=false;
                }
            }

            @Override
            public void n(int currentpage) {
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
    void setProperties(f_2 property) {
        flickLeftToRightAction = ViewAttributes.getAction(property, "flickLR");

        flickRightToLeftAction = ViewAttributes.getAction(property, "flickRL");
    }

    /**
     * Fragment adapter with one fragment per page entry. Creating a fragment also records that
     * page's filename-to-index mapping.
     */
    public class MyPagerAdapter extends p {
        h_2[] pages;
        DataPageLayout pageData;
        public MyPagerAdapter(FragmentManager fm,
                              h_2[] pages, DataPageLayout pageData) {
            super(fm);
            this.pages = pages;
            this.pageData = pageData;
        }

        @Override
        public int e()
        {
            return pages.length;
        }
        private Fragment currentFragment ;
        @Override
        public void q(ViewGroup container, int position, Object object) {

            // Remembers the fragment most recently passed to q, which getCurrentFragment returns.
            if(getCurrentFragment()!=object){
                currentFragment =(Fragment) object;
            }

            super.q(container, position, object);
        }

        @Override
        public Fragment v(int i)
        {
            f_2 filePath = (f_2) pages[i];
            // Registration happens as a side effect of fragment creation. A repeated filename maps
            // to the last index created.
            pageIndexes.put(filePath.h("filename").toString(), i);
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
