/*
 * Shows an activity indicator as a frame animation set as the view's background. The constructor
 * picks the gray or white animation from the "Style" property, reads the start and hide flags, and
 * starts animating when the base value is "true". Gadget entries matching this view's name can
 * then change the style, start or stop it, or set hide-on-stop. The running flag records the
 * requested state, while the visibility and window callbacks only pause and resume frames, so
 * start and stop stay idempotent.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.tsl.tfpdev.R;

public class MobIndicator extends ImageView {

    private BaseProperties baseProperties;
    private AnimationDrawable animation;

    private String id = null;
    private DataPageLayout pageData;
    private boolean hidesWhenStopped;
    private boolean running ;
    private boolean hidden;
    private int styleRes;

    /**
     * Starting is posted to the view's queue rather than called directly; stop removes any pending
     * post, so a start queued before stop cannot restart the animation.
     */
    private Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            animation.start();
        }
    };

    public MobIndicator(Context context, NSDictionary properties, DataPageLayout pageData) {
        super(context);
        baseProperties = new BaseProperties(pageData);
        hidesWhenStopped = false;
        this.pageData = pageData;
        id = ViewAttributes.getName(properties);
        this.setId(PageUtils.getViewId(id));
        MobUIProperty.applyBaseProperties(baseProperties, properties, 1);
        MobUIProperty.applyViewProperties(this, properties, pageData);
        applyStyle(context, PageUtils.getStringValue(properties, "Style"));
        setProperties(properties);
        // The layout resource chosen by applyStyle must yield an AnimationDrawable background,
        // otherwise the cast below throws ClassCastException.
        setBackgroundResource(styleRes);
        animation = (AnimationDrawable) this.getBackground();
        // setProperties sets the value to "true" or "false" only when StartIndicator is present;
        // otherwise it is whatever applyBaseProperties left.
        if (baseProperties.getValue().equals("true")) {
            start();
        }
        applyGadgetProperties();
        // Hiding comes after any start, so the view ends up invisible even when started. Because
        // running stays true, onVisibilityChanged then stops the frames until the view is shown
        // again.
        if (hidden || hidesWhenStopped)
            this.setVisibility(View.INVISIBLE);
    }
    
    /**
     * The three gadget lists are parallel: entry i gives an object name, a property name and a
     * value. Names with placeholders are resolved against the page data before the
     * case-insensitive match with this view's name.
     */
    private void applyGadgetProperties() {
        if(MobGadget.objectNames != null) {
            for(int i = 0 ; i < MobGadget.objectNames.size(); i++) {
                String name = MobGadget.objectNames.get(i);
                if (PageUtils.containsPlaceholder(name))
                    name = PageUtils.resolveExpression(pageData.getPageData(), name, null);
                if(id.equalsIgnoreCase(name)) {
                    if("Style".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                        // Any style value other than "gray" selects white.
                        if(MobGadget.propertyValues.get(i).equalsIgnoreCase("gray")) {
                            styleRes = R.layout.indicator_gray;
                        }
                        else {
                            styleRes = R.layout.indicator_white;
                        }
                        setBackgroundResource(styleRes);
                        animation = (AnimationDrawable) this.getBackground();
                    }
                    if("StartIndicator".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                        if(Boolean.parseBoolean(MobGadget.propertyValues.get(i))) {
                            this.start();
                        }
                    }
                    if("StopIndicator".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                        if(Boolean.parseBoolean(MobGadget.propertyValues.get(i))) {
                            this.stop();
                        }
                    }
                    if("StarthidesWhenStopped".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                        hidesWhenStopped = Boolean.parseBoolean(MobGadget.propertyValues.get(i));
                    }
                }
            }
        }
    }

    /**
     * Defaults to the white animation, including when the Style key is absent.
     */
    private void applyStyle(Context context, String value){
        styleRes = R.layout.indicator_white;
        if (value == null)
            return;


        if (value.equalsIgnoreCase("gray"))
            styleRes = R.layout.indicator_gray;
        else
            styleRes = R.layout.indicator_white;
    }

    /**
     * StartIndicator, StarthidesWhenStopped and hidden must hold NSNumber values; any other type
     * throws ClassCastException.
     */
    private void setProperties(NSDictionary properties){
        if (properties.containsKey("StartIndicator")) {
            if (((NSNumber) properties.objectForKey("StartIndicator")).boolValue()){
                baseProperties.setValue("true");
            } else {
                baseProperties.setValue("false");
            }
        }
        if (properties.containsKey("StarthidesWhenStopped"))
            hidesWhenStopped = ((NSNumber) properties.objectForKey("StarthidesWhenStopped")).boolValue();
        if (properties.containsKey("hidden"))
            hidden = ((NSNumber) (properties.objectForKey("hidden"))).boolValue();
    }

    public void hideIfInactive(boolean hide)
    {
        if (!running && hide)
            this.setVisibility(View.INVISIBLE);
    }

    public void start()
    {
        this.setVisibility(View.VISIBLE);
        if (!running) {
            this.post(startRunnable);
            running = true;
        }
    }

    /**
     * Returns -1 when the indicator is already in the requested state, for example toggle(true)
     * while running, and 1 after starting or stopping it.
     */
    public int toggle(boolean start)
    {
        if (running && start)
        	return -1;
        else if (!running && !start)
        	return -1;
        else if (!running && start) {
            start();
            return 1;
        }
        else {
            stop();
            return 1;
        }
    }

    public void stop()
    {
        if (running) {
            if (hidesWhenStopped)
                this.setVisibility(View.INVISIBLE);
            // The pending start is removed before the animation stops, so a queued start cannot
            // undo this stop.
            removeCallbacks(startRunnable);
            animation.stop();
            running = false;
        }
    }

    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * While running, the view becoming visible reposts the start and any other visibility stops
     * the frames; running itself never changes here.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (running) {
            if (visibility == View.VISIBLE)
                this.post(startRunnable);
            else
                animation.stop();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Losing window focus pauses the frames and regaining it restarts them, again without
        // touching running.
        if (running) {
            if (hasWindowFocus)
                this.post(startRunnable);
            else
                animation.stop();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (running) {
            if (visibility == View.VISIBLE)
                this.post(startRunnable);
            else
                animation.stop();
        }
    }
}
