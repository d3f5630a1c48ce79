/*
 * Turns a plist attribute dictionary into a bar container, usually the page's top toolbar. The
 * dictionary is wrapped, base properties are applied, a background color is set, child views are
 * built from "Children", and visibility is set from "hidden". A "Top" or "Bottom" barPosition then
 * sizes the bar to its scaled frame height and the full screen width. A top bar is also moved down
 * by the PageManager page count when tab index is 0 and the nav bar is off, or moved to 0 on tab
 * index 1.
 */
package com.beldevio.android.appexe.core.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import c.d.a.a_2;

import com.beldevio.android.appexe.UIParts.BaseProperties;
import com.beldevio.android.appexe.UIParts.MobUIProperty;
import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.core.PageManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.ViewFactory;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;

import java.util.ArrayList;

/**
 * This class is used to add layouts to the Page
 */
@SuppressLint("NewApi")
public class PageLayout extends RelativeLayout {

    /**
     * Last value given to setUIVisibility; true means the layout is INVISIBLE.
     */
    private boolean uiVisibility;

    /**
     * Only "Top" or "Bottom", ignoring case, lead to any sizing or positioning.
     */
    private String barPosition;

    private boolean hidden;

    /**
     * Built from the data object before any attribute is read, so applyBaseProperties always has a
     * target.
     */
    private BaseProperties baseProperties;

    // initialize Page Layout.
    public PageLayout(Context context, NSDictionary attribute, DataPageLayout dataObj) {
        super(context);
        baseProperties = new BaseProperties(dataObj);
        a_2 oPlistDict = new a_2(attribute);
        applyAttributes(context, oPlistDict, dataObj);
    }

    // initialize page layout with data object
    public PageLayout(Context context, DataPageLayout dataObj) {
        super(context);
        baseProperties = new BaseProperties(dataObj);

        // Without a separate attribute dictionary, the data object's top toolbar info supplies the
        // attributes.
        NSDictionary attribute = dataObj.getToolBarTopInfo();
        a_2 oPlistDict = new a_2(attribute);
        applyAttributes(context, oPlistDict, dataObj);
    }

    /**
     * Adds nothing when the dictionary has no "Children" key; when present, the value is cast to
     * NSArray. The nav and tab bar flags from the data object go to the factory, which decides
     * each child's layout.
     */
    private void loadChildren(Context context, a_2 oPlistDict, DataPageLayout dataObj) {
        NSObject[] layoutItems = null;
        if (oPlistDict.containsKey("Children")) {
            layoutItems = ((NSArray) oPlistDict.objectForKey("Children")).getArray();
        }

        if (layoutItems == null) {
            return;
        }

        ArrayList<Object> viewList = ViewFactory.buildViewsDefault(context, layoutItems, dataObj.navBarVisibility, dataObj.tabBarVisibility, dataObj);

        if (viewList.size() > 0) {
            PageUtils.addViewsToLayout(viewList, this);
        }
    }

    private void applyAttributes(Context context, a_2 oPlistDict, DataPageLayout dataObj) {
        MobUIProperty.applyBaseProperties(baseProperties, oPlistDict, 0);
        setBackgroundColor(oPlistDict);
        loadChildren(context, oPlistDict, dataObj);
        // Boolean.parseBoolean gives false for anything but "true" in any case, including null, so
        // a missing key leaves the bar visible.
        hidden = Boolean.parseBoolean(PageUtils.getStringValue(oPlistDict, "hidden"));
        setUIVisibility(hidden);
        barPosition = PageUtils.getStringValue(oPlistDict, "barPosition");
        if (barPosition.equalsIgnoreCase("Top")) {
            // The frame must be a dictionary with a numeric "height"; it is scaled against the
            // data object's frame using that frame's bar flags.
            NSDictionary frame = (NSDictionary) oPlistDict.objectForKey("frame");
            int height = ((NSNumber) frame.objectForKey("height")).intValue();

            int actualHeight = ScreenMetrics.getInstance().scaleHeightWithFrameBars(height, dataObj.getFrame());
            // The PageManager page count is used directly as a pixel offset for the top bar.
            int totalHeight = PageManager.getInstance().pageCount;
            setMinimumHeight(actualHeight);
            setMinimumWidth(ScreenMetrics.getInstance().getCurrentWidth());

            if (PageManager.getInstance().tabIndex == 0 && !dataObj.navBarVisibility) {
                // setY exists only from API 11, so on API 10 the offset is applied as a top margin
                // with fill-parent layout params.
                if (Build.VERSION.SDK_INT == 10) {
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.FILL_PARENT, android.widget.RelativeLayout.LayoutParams.FILL_PARENT);
                    params.leftMargin = 0;
                    params.topMargin = totalHeight;
                    setLayoutParams(params);
                } else {
                    setY(totalHeight);
                }
            } else if (PageManager.getInstance().tabIndex == 1) {
                setY(0);
            }

        }
        // A bottom bar is only sized, never moved.
        if (barPosition.equalsIgnoreCase("Bottom")) {
            NSDictionary frame = (NSDictionary) oPlistDict.objectForKey("frame");
            int height = ((NSNumber) frame.objectForKey("height")).intValue();
            int actualHeight = ScreenMetrics.getInstance().scaleHeightWithFrameBars(height, dataObj.getFrame());
            int totalHeight = PageManager.getInstance().pageCount;
            setMinimumHeight(actualHeight);
            setMinimumWidth(ScreenMetrics.getInstance().getCurrentWidth());
        }
    }

    private void setBackgroundColor(a_2 oPlistDict) {
        // White is used when the attributes give no background color.
        int color = ViewAttributes.getBackgroundColor(oPlistDict, Color.WHITE);
        setBackgroundColor(color);
    }

    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    public boolean getUIVisibility() {
        return this.uiVisibility;
    }

    /**
     * true sets INVISIBLE, which keeps the bar's space in the layout; false sets VISIBLE.
     */
    public void setUIVisibility(boolean uiVisibility) {
        this.uiVisibility = uiVisibility;
        int visibility = View.VISIBLE;
        if (uiVisibility) {
            visibility = View.INVISIBLE;
        }
        setVisibility(visibility);
    }

}
