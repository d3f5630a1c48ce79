/*
 * Holds the layout state that one widget takes from its page definition: a frame, rotation
 * settings, a value, a tag and a hidden flag. The constructor copies the page's flags and frame,
 * and applyFrameData later uses them to fill in and scale the widget frame. applyHiddenState reads
 * the definition to hide the widget, and setMainValue hands value resolution to a registered
 * listener.
 */
package com.beldevio.android.appexe.UIParts;

import android.view.View;

import com.dd.plist.NSDictionary;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;

public class BaseProperties {
    /**
     * Starts as a new frame, and because setFrame ignores null it never becomes null; getFrame
     * returns this same object, so callers edit it in place.
     */
    private UIAttributes.Frame frame = new UIAttributes.Frame();
    private UIAttributes.RotateSettings rotateSettings = new UIAttributes.RotateSettings();
    mainValueListener valueListener;

    private boolean hidden = false;
    private String value;
    private String tag;

    private boolean pageLandscape;
    private boolean pageFullscreen;
    private UIAttributes.Frame pageFrame;
    private boolean keepRotation;

    /**
     * The page's boolean flags are copied here, so later changes to them on the page are not seen
     * by this object.
     */
    public BaseProperties(DataPageLayout page) {
        this.pageLandscape = page.tabBarVisibility;
        this.pageFullscreen = page.navBarVisibility;
        page.getPageOrientation();
        this.keepRotation = page.isDataBasePage();
        this.pageFrame = page.getFrame();
    }

    private void applyVisibility(View widget, int visibility) {
        if (widget == null) {
            return;
        }
        widget.setVisibility(visibility);
        // VISIBLE clears the flag; INVISIBLE and GONE both set it.
        hidden = (visibility == View.INVISIBLE || visibility == View.GONE);
    }

    public void setLabel(String text) {
        // no-op
    }

    public UIAttributes.Frame getFrame() {
        return frame;
    }

    public UIAttributes.RotateSettings getRotateSettings() {
        return rotateSettings;
    }

    public String getValue() {
        return value;
    }

    public void setFrame(UIAttributes.Frame frame) {
        if (frame != null) {
            this.frame = frame;
        }
    }

    public String getTag() {
        return tag;
    }

    public void applyFrameData(NSDictionary map) {

        NSDictionary frameMap = (NSDictionary) map.objectForKey("frame");
        frame.applyAttributes(frameMap);
        // The page flags copied in the constructor overwrite whatever the frame map gave for
        // visible and enabled.
        frame.visible= pageFullscreen;
        frame.enabled= pageLandscape;
        frame.tag= ScreenMetrics.getInstance().getOrientationName();
        // Data base pages scale relative to the page frame, others to the screen
        if(keepRotation) {
            ScreenMetrics.getInstance().scaleFrameTo(frame, pageFrame);
        } else {
            ScreenMetrics.getInstance().scaleFrame(frame);
        }
    }

    public void setValueListener(mainValueListener listener) {
        valueListener = listener;
    }

    public interface mainValueListener {
        int resolve(DataPageLayout page, Object prop);

    }

    public int setMainValue(DataPageLayout page, Object prop) {
        // setValueListener must be called first; with no listener this call throws
        // NullPointerException.
        return valueListener.resolve(page, prop);
    }

    public void applyDisplayOrder(NSDictionary map) {
        if (map.containsKey("displayOrderOnScreen")) {
            ViewAttributes.getDisplayOrderOnScreen(map);
        }
    }

    public void setValue(String text) {
        this.value = text;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void applyHiddenState(View widget, NSDictionary map) {
        // With builder mode 0 the definition's visibility keys are ignored.
        if (AppMgr.getInstance().getBuilderMode() == 0) {
            return;
        }
        // "hidden" takes precedence over "visibility". Only hiding is applied: a false value
        // stores hidden = false but leaves the widget's current visibility unchanged.
        if (map.containsKey("hidden")) {
            hidden = ViewAttributes.isHidden(map);
            if (hidden) applyVisibility(widget, View.INVISIBLE);
        } else if (map.containsKey("visibility")) {
            // The boolean stored under "visibility" becomes the hidden flag, so a true value hides
            // the widget.
            hidden = ViewAttributes.readBoolean(map, "visibility");
            if (hidden) applyVisibility(widget, View.INVISIBLE);
        }
    }
}
