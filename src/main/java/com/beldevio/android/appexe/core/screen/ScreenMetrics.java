/*
 * Converts design-space sizes from plist screen records into pixels for the current window. The
 * singleton starts with raw display pixels for both orientations; measureWindow later replaces
 * them with the content view size, swapped for the other orientation. loadAvailableScreens chooses
 * a design size from "availableScreens", picking the record whose aspect scale is closest to 1
 * among those whose area fits the device, and stores it as portraitDefault and landscapeDefault
 * along with the orientation. The scale methods multiply a value by an actual-over-default or
 * actual-over-parent ratio. Bar-aware variants first take status, nav and tab bar heights off both
 * sides. loadAvailableScreens must run before any default-based method, because the defaults are
 * null until then.
 */
package com.beldevio.android.appexe.core.screen;

import android.content.res.Configuration;
import android.view.View;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import com.beldevio.android.appexe.UIParts.UIAttributes;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.Logger;

import java.util.ArrayList;

/**
 * Scales values based on screen size, density and orientation.
 */
public class ScreenMetrics {
    /**
     * Created when the class loads, so the AppMgr context must already exist, since the
     * constructor reads resources.
     */
    private static final ScreenMetrics instance = new ScreenMetrics();

    /**
     * Both sizes start as the same unswapped display dimensions; only measureWindow swaps them per
     * orientation.
     */
    public ScreenMetrics() {
        int width = AppMgr.getInstance().getContext().getResources().getDisplayMetrics().widthPixels;
        int height = AppMgr.getInstance().getContext().getResources().getDisplayMetrics().heightPixels;

        int orientation = AppMgr.getInstance().getContext().getResources().getConfiguration().orientation;
        portraitSize = new ScreenSize(width, height);
        landscapeSize = new ScreenSize(width, height);
    }

    public static ScreenMetrics getInstance() {
        return instance;
    }

    private ScreenSize landscapeDefault;
    public ScreenSize portraitDefault;
    private String orientationName;
    /**
     * loadStatus is set here only to 0 (a record loaded) or -1 (the chosen record failed to
     * parse); PageRegistry adds it as a filename suffix only when it is positive.
     */
    private int orientation, screenCount, loadStatus;
    /**
     * referenceArea is the device area in pixels; frameArea is the area of the last record
     * computeScale read.
     */
    private float referenceArea, frameArea;
    /**
     * validScales and areas get only records whose area fits within referenceArea; allScales gets
     * every record that parses, in order, so an index into it points back to the record.
     */
    private ArrayList<Float> validScales = new ArrayList<Float>();
    private ArrayList<Float> allScales = new ArrayList<Float>();
    private ArrayList<Float> areas = new ArrayList<Float>();
    public ScreenSize portraitSize, landscapeSize;
    public static int bestScaleIndex;

    public class ScreenSize {
        public int width, height;

        public ScreenSize(int w, int h) {
            width = w;
            height = h;
        }
    }

    /**
     * Landscape records have width and height read swapped, so every ratio is width over height in
     * portrait terms. For example, a 320x480 record gives 0.667, a 720x1280 portrait device gives
     * 0.5625, and the scale is 0.667/0.5625 ≈ 1.185. A missing or non-numeric field returns -1 and
     * adds nothing to the lists.
     */
    private float computeScale(NSDictionary rec) {
        try {
            String ori = PageUtils.getStringValue(rec, "orientation");
            String wk, hk;
            if (ori.equalsIgnoreCase("Landscape")) {
                wk = PageUtils.getStringValue(rec, "height");
                hk = PageUtils.getStringValue(rec, "width");
            } else {
                wk = PageUtils.getStringValue(rec, "width");
                hk = PageUtils.getStringValue(rec, "height");

            }
            float areaSize = Float.valueOf(wk) / Float.valueOf(hk);
            frameArea = Float.valueOf(wk) * Float.valueOf(hk);
            float width, height;
            if (AppExeMain.landscape) {
                width = (float) landscapeSize.width;
                height = (float) landscapeSize.height;
            } else {
                width = (float) portraitSize.width;
                height = (float) portraitSize.height;
            }

            float actualValue = width / height;
            float scale = areaSize / actualValue;

            allScales.add(scale);

            // A record is a candidate only when its area is no larger than the device area.
            if (referenceArea >= frameArea) {
                areas.add(frameArea);
                validScales.add(scale);
            }

            return scale;
        }

        catch (Exception e) {
            return -1;
        }
    }

    /**
     * Width and x use the width ratio; x goes through scaleHeight, which also computes a width
     * ratio. Height and y use the bar-adjusted height ratio. The two height calls take their flags
     * in opposite order, so in both, visible selects the nav bar and enabled selects the tab bar.
     */
    public UIAttributes.Frame scaleFrame(UIAttributes.Frame frame) {
        frame.width = scaleWidth(frame.width, AppExeMain.orientationName);
        frame.height = scaleHeightWithBars(frame.height, AppExeMain.orientationName, frame.visible, frame.enabled);
        frame.x = scaleHeight(frame.x, AppExeMain.orientationName);
        frame.y = scaleHeightWithBarsAlt(frame.y, AppExeMain.orientationName, frame.enabled, frame.visible);

        return frame;
    }

    /**
     * Width, x and y are scaled by actual size over the parent frame's size, but height uses the
     * bar-adjusted default ratio with the parent's bar flags.
     */
    public UIAttributes.Frame scaleFrameTo(UIAttributes.Frame frame, UIAttributes.Frame parent) {
        frame.width = scaleWidthToFrame(frame.width, parent);
        frame.height = scaleHeightWithFrameBars(frame.height, parent);

        frame.x = scaleWidthToFrameOrientation(frame.x, parent);

        frame.y = scaleHeightToFrame(frame.y, parent);
        return frame;
    }

    /**
     * Ratio = (actual height − bars in pixels) / (default height − the same bars in points), and
     * the status bar is always counted. For example, at density 2 with a 1280 px portrait height,
     * a 480 default and the nav bar on: (1280−40−88)/(480−20−44) = 1152/416 ≈ 2.77, so 100 becomes
     * 276. The orientation comes from AppExeMain.orientationName, not from the orientation
     * argument.
     */
    public int scaleHeightWithBars(int height, String orientation, boolean statusBar, boolean tabBar) {
        float retHeight = -1;

        int statusBarHeight = (int) (AppMgr.getInstance().getDensity() * 20.0F);
        int navBarHeight = statusBar ? (int) (AppMgr.getInstance().getDensity() * 44.0F) : 0;
        int tabBarHeight = tabBar ? (int) (AppMgr.getInstance().getDensity() * 49.0F) : 0;

        int height1 = AppMgr.getInstance().getContext().getResources().getDisplayMetrics().heightPixels;

        String orientationName = AppExeMain.orientationName;
        if (orientationName != null) {
            if (orientationName.equalsIgnoreCase("landscape")) {
                retHeight = (float) (this.landscapeSize.height - (statusBarHeight + navBarHeight + tabBarHeight)) / (this.landscapeDefault.height - ((navBarHeight > 0 ? 44 : 0) + 20 + (tabBarHeight > 0 ? 49 : 0)));
            } else {
                retHeight = (float) (portraitSize.height - (statusBarHeight + navBarHeight + tabBarHeight)) / (this.portraitDefault.height - ((navBarHeight > 0 ? 44 : 0) + 20 + (tabBarHeight > 0 ? 49 : 0)));
            }

        }

        // An unset (null orientation) or negative ratio falls back to 1, leaving the value
        // unscaled; the int cast truncates.
        retHeight = (retHeight < 0) ? 1 : retHeight;

        int retH = (int) (retHeight * height);

        return retH;

    }

    /**
     * Same formula as scaleHeightWithBars, with the parent's visible flag choosing the nav bar and
     * its enabled flag choosing the tab bar.
     */
    public int scaleHeightWithFrameBars(int height, UIAttributes.Frame parent) {
        float retHeight = -1;

        int statusBarHeight = (int) (AppMgr.getInstance().getDensity() * 20.0F);
        int navBarHeight = parent.visible ? (int) (AppMgr.getInstance().getDensity() * 44.0F) : 0;
        int tabBarHeight = parent.enabled ? (int) (AppMgr.getInstance().getDensity() * 49.0F) : 0;

        int height1 = AppMgr.getInstance().getContext().getResources().getDisplayMetrics().heightPixels;

        String orientationName = AppExeMain.orientationName;
        if (orientationName != null) {
            if (orientationName.equalsIgnoreCase("landscape")) {
                retHeight = (float) (this.landscapeSize.height - (statusBarHeight + navBarHeight + tabBarHeight)) / (this.landscapeDefault.height - ((navBarHeight > 0 ? 44 : 0) + 20 + (tabBarHeight > 0 ? 49 : 0)));
            } else {
                retHeight = (float) (portraitSize.height - (statusBarHeight + navBarHeight + tabBarHeight)) / (this.portraitDefault.height - ((navBarHeight > 0 ? 44 : 0) + 20 + (tabBarHeight > 0 ? 49 : 0)));
            }

        }

        retHeight = (retHeight < 0) ? 1 : retHeight;

        int retH = (int) (retHeight * height);

        return retH;

    }

    /**
     * Uses the orientation argument. For example, 720/320 = 2.25 turns 100 into 225.
     */
    public int scaleWidth(int width, String orientation) {
        float retWidth = -1;
        if (orientation != null) {
            if (orientation.equalsIgnoreCase("landscape")) {
                retWidth = (float) this.landscapeSize.width / this.landscapeDefault.width;
            } else {
                retWidth = (float) portraitSize.width / this.portraitDefault.width;
            }
        }

        retWidth = (retWidth < 0) ? 1 : retWidth;

        int retW = (int) (retWidth * width);

        return retW;
    }

    /**
     * AppExeMain.orientationName must be non-null here; the ratio is actual width over the parent
     * frame's width.
     */
    public int scaleWidthToFrame(int width, UIAttributes.Frame parent) {
        float retWidth = -1;
        String orientation = AppExeMain.orientationName;
        ScreenSize actualSize;
        if (orientation.equalsIgnoreCase("landscape"))
            actualSize = this.landscapeSize;
        else
            actualSize = portraitSize;
        retWidth = (float) actualSize.width / parent.width;
        retWidth = (retWidth < 0) ? 1 : retWidth;

        int retW = (int) (retWidth * width);

        return retW;
    }

    /**
     * Scales by the width ratio, actual width over default width, chosen by
     * AppExeMain.orientationName; the orientation argument is not read.
     */
    public int scaleHeight(int height, String orientation) {
        float retHeight = -1;
        String orientationName = AppExeMain.orientationName;
        if (orientationName != null) {
            if (orientationName.equalsIgnoreCase("landscape")) {
                retHeight = (float) this.landscapeSize.width / this.landscapeDefault.width;
            } else {
                retHeight = (float) portraitSize.width / this.portraitDefault.width;
            }

        }

        retHeight = (retHeight < 0) ? 1 : retHeight;

        int retH = (int) (retHeight * height);

        return retH;

    }

    /**
     * Gives the same result as scaleWidthToFrame; scaleFrameTo uses it for x.
     */
    public int scaleWidthToFrameOrientation(int width, UIAttributes.Frame parent) {
        float retWidth = -1;
        String orientation = AppExeMain.orientationName;
        ScreenSize actualSize;
        if (orientation.equalsIgnoreCase("landscape"))
            actualSize = this.landscapeSize;
        else
            actualSize = portraitSize;

        retWidth = (float) actualSize.width / parent.width;

        retWidth = (retWidth < 0) ? 1 : retWidth;

        int retW = (int) (retWidth * width);

        return retW;
    }

    /**
     * Same computation as scaleHeightWithBars, but its flags come in (tabBar, statusBar) order.
     */
    public int scaleHeightWithBarsAlt(int height, String orientation, boolean tabBar, boolean statusBar) {
        float retHeight = -1;

        int statusBarHeight = (int) (AppMgr.getInstance().getDensity() * 20.0F);
        int navBarHeight = statusBar ? (int) (AppMgr.getInstance().getDensity() * 44.0F) : 0;
        int tabBarHeight = tabBar ? (int) (AppMgr.getInstance().getDensity() * 49.0F) : 0;

        int height1 = AppMgr.getInstance().getContext().getResources().getDisplayMetrics().heightPixels;

        String orientationName = AppExeMain.orientationName;
        if (orientationName != null) {
            if (orientationName.equalsIgnoreCase("landscape")) {
                retHeight = (float) (this.landscapeSize.height - (statusBarHeight + navBarHeight + tabBarHeight)) / (this.landscapeDefault.height - ((navBarHeight > 0 ? 44 : 0) + 20 + (tabBarHeight > 0 ? 49 : 0)));
            } else {
                retHeight = (float) (portraitSize.height - (statusBarHeight + navBarHeight + tabBarHeight)) / (this.portraitDefault.height - ((navBarHeight > 0 ? 44 : 0) + 20 + (tabBarHeight > 0 ? 49 : 0)));
            }

        }

        retHeight = (retHeight < 0) ? 1 : retHeight;

        int retH = (int) (retHeight * height);

        return retH;

    }

    /**
     * Ratio is actual height over the parent frame's height; AppExeMain.orientationName must be
     * set.
     */
    public int scaleHeightToFrame(int height, UIAttributes.Frame parent) {
        float retHeight = -1;
        String orientation = AppExeMain.orientationName;
        ScreenSize actualSize;
        if (orientation.equalsIgnoreCase("landscape"))
            actualSize = this.landscapeSize;
        else
            actualSize = portraitSize;

        retHeight = (float) actualSize.height / parent.height;

        retHeight = (retHeight < 0) ? 1 : retHeight;

        int retH = (int) (retHeight * height);

        return retH;
    }

    public ScreenSize getLandscapeDefault() {
        return landscapeDefault;
    }

    public ScreenSize getPortraitDefault() {
        return portraitDefault;
    }

    public String getOrientationName() {
        return orientationName;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Returns the larger of the design width and the measured width for the loaded orientation;
     * orientationName must be set first.
     */
    public int getMaxWidth() {

        if (orientationName.equalsIgnoreCase("Landscape")) {
            int width1 = landscapeDefault.width;
            int width2 = landscapeSize.width;
            return width1 < width2 ? width2 : width1;
        } else {
            int width1 = portraitDefault.width;
            int width2 = portraitSize.width;
            return width1 < width2 ? width2 : width1;
        }

    }

    /**
     * Returns 0 until loadAvailableScreens has set orientationName.
     */
    public int getCurrentHeight() {
        int height = 0;
        if (orientationName != null) {
            ScreenSize size = orientationName.equalsIgnoreCase("Landscape") ? landscapeSize : portraitSize;
            height = size.height;
        }
        return height;
    }

    public int getCurrentWidth() {
        int width = 0;
        if (orientationName != null) {
            ScreenSize size = orientationName.equalsIgnoreCase("Landscape") ? landscapeSize : portraitSize;
            width = size.width;
        }
        return width;
    }

    public int getScreenCount() {
        return screenCount;
    }

    public int getLoadStatus() {
        return loadStatus;
    }

    public void loadAvailableScreens(NSDictionary aDict) {

        // The 320x480 defaults are reset on every call and stay in place when no record is chosen
        // or parsed.
        landscapeDefault = new ScreenSize(480, 320);
        portraitDefault = new ScreenSize(320, 480);
        if (aDict.containsKey("availableScreens")) {

            NSArray arr = (NSArray) (aDict.objectForKey("availableScreens"));
            NSObject[] recs = arr.getArray();

            // Taken from landscapeSize, whose area is the same as portraitSize's after
            // measureWindow swaps them.
            referenceArea = Float.valueOf(landscapeSize.width) * Float.valueOf(landscapeSize.height);

            for (int k = 0; k < recs.length; k++) {
                float scale = computeScale((NSDictionary) recs[k]);
                int r = (scale < 0) ? -1 : (scale == 0) ? 0 : 1;
            }

            // pick the valid scale closest to 1
            if (validScales.size() > 1) {
                // Picks the candidate nearest 1. For example, candidates 1.185 and 0.889 are 0.185
                // and 0.111 away, so 0.889 wins. With fewer than two candidates, record 0 is used.
                float low = Math.abs(validScales.get(0) - 1);
                int lowIndex = 0;
                for (int k = 1; k < validScales.size(); ++k) {
                    float current = Math.abs(validScales.get(k) - 1);
                    if (current < low) {
                        low = current;
                        lowIndex = k;

                    }
                }
                float lowEntry = validScales.get(lowIndex);
                // now get index from allScales
                bestScaleIndex = allScales.indexOf(lowEntry);
            } else
                bestScaleIndex = 0;

            screenCount = recs.length;
            loadStatus = 0;

            int scale = bestScaleIndex;
            // An index of -1 (no match) or one past the records falls through to the built-in
            // portrait defaults.
            if (scale >= 0 && scale < recs.length)

            {
                try {
                    NSDictionary rec = (NSDictionary) recs[scale];

                    String wk = PageUtils.getStringValue(rec, "width"), hk = PageUtils.getStringValue(rec, "height");
                    String ori = PageUtils.getStringValue(rec, "orientation");

                    // "Landscape" sets orientation 0; any other value, or no value, means Portrait
                    // with orientation 1.
                    if (ori != null && ori.equalsIgnoreCase("Landscape")) {
                        orientationName = "Landscape";
                        orientation = 0;
                    } else {
                        orientationName = "Portrait";
                        orientation = 1;
                    }

                    int width = Integer.parseInt(wk);
                    int height = Integer.parseInt(hk);

                    // The record's width and height become the portrait default, and the landscape
                    // default is the same pair swapped. For example, 320x568 gives portrait
                    // 320x568 and landscape 568x320.
                    landscapeDefault.width = height;
                    landscapeDefault.height = width;
                    portraitDefault.width = width;
                    portraitDefault.height = height;
                }

                catch (Exception e) {
                    // Both parses come before any assignment, so a failure leaves the defaults at
                    // 320x480 but keeps the orientation already set, and marks status and count as
                    // -1.
                    Logger.error(e);
                    loadStatus = -1;
                    screenCount = -1;
                }

            }

            else {
                landscapeDefault.width = 480;
                landscapeDefault.height = 320;
                portraitDefault.width = 320;
                portraitDefault.height = 480;
                orientation = 1;
                orientationName = "Portrait";

            }

        } else {
            // Without "availableScreens", the screen count is -1 and the built-in portrait
            // defaults apply.
            screenCount = -1;
            landscapeDefault.width = 480;
            landscapeDefault.height = 320;
            portraitDefault.width = 320;
            portraitDefault.height = 480;
            orientation = 1;
            orientationName = "Portrait";
        }

    }

    /**
     * Reads the content view's laid-out size, so it gives zeros if called before layout.
     * portraitSize always holds the portrait-facing pair and landscapeSize the swapped one,
     * whichever orientation the device is in.
     */
    public void measureWindow() {
        View v = AppExeMain.getInstance().getWindow().findViewById(android.R.id.content);
        int width = v.getWidth();
        int height = v.getHeight();

        if (AppMgr.getInstance().getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitSize = new ScreenSize(width, height);
            landscapeSize = new ScreenSize(height, width);
        } else {
            portraitSize = new ScreenSize(height, width);
            landscapeSize = new ScreenSize(width, height);
        }

    }

}
