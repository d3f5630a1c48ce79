/*
 * Builds an image button from a plist property dictionary. The constructor resolves image file
 * names against page values, loads the normal, selected and background drawables, and combines
 * them into pressed and unpressed state lists, one of which becomes the view background. If the
 * "draggable" property is "true", touches drag the view; otherwise a gesture listener turns
 * horizontal flings into flick action messages. The public clickListener and onFling share one
 * lastActionTime timestamp, so a fling blocks clicks for one second and a click blocks flings for
 * 1.5 seconds. A value listener registered on BaseProperties later swaps the normal image and
 * writes the new name back into the page data under the view's id.
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.tsl.tfpdev.R;

/**
 * The lint suppression covers the touch listeners installed below, which return their own result
 * for touch events without calling performClick.
 */
@SuppressLint("ClickableViewAccessibility") public class MobImageButton extends ImageButton {

    private BaseProperties baseProperties;
    private String id = null;
    private String value;
    private String defaultValue;
    private String imageName;
    private String viewType;
    /**
     * These are action arrays sent through ActionMgr: clicked comes from the "clicked" entry of
     * the "actions" dictionary, and the flick arrays come from ViewAttributes.getAction. Each
     * stays null when absent, and every sender checks for null first.
     */
    private NSArray clickedActions = null, flickActions = null, flickLRActions = null, flickRLActions = null;

    /**
     * loadImages fills this foreground pair and may substitute a background or the default1
     * resource, so that createStateDrawable has a drawable to put in each state.
     */
    private Drawable normalDrawable;
    private Drawable selectedDrawable;

    private Drawable normalBackgroundDrawable;
    private Drawable selectedBackgroundDrawable;
    /**
     * Kept after loadImages so the value listener can rewrite its "filename" and reload the normal
     * image; it stays null when properties has no "normalImage".
     */
    NSDictionary normalImageProps;

    SwipeGestureListener swipeListener;
    /**
     * Rotation in degrees, read from frame.rotation; it stays 0 when the key is absent.
     */
    private float rotation;

    /**
     * Offset between the view's position and the finger's screen position at ACTION_DOWN, added
     * back on each move so the view keeps its grab point instead of jumping under the finger.
     */
    float dragOffsetX ;
    float dragOffsetY ;

    public MobImageButton(Context context, NSDictionary properties, DataPageLayout pageData, NSDictionary pageValues) {
        super(context);
        baseProperties = new BaseProperties(pageData);
        id = ViewAttributes.getName(properties);
        this.setId(PageUtils.getViewId(id));

        // The title is removed from the caller's own dictionary before the generic property
        // application, so applyViewProperties never sees it.
        if (properties.containsKey("title")) {
            properties.remove("title");
        }
        // When getStringValue returns null, imageName falls back to the literal text "null", so
        // the contains checks below never see a null.
        this.imageName = (PageUtils.getStringValue(((NSDictionary) properties.objectForKey("normalImage")), "filename") != null ? PageUtils.getStringValue(((NSDictionary) properties.objectForKey("normalImage")), "filename") : "null");
        // A bracketed name is resolved first against pageValues; any placeholder still left is
        // then resolved against the page's data dictionary.
        if (pageValues != null && this.imageName.contains("[") && this.imageName.contains("]"))
            this.imageName = PageUtils.resolveExpression(pageValues, imageName, null);
        if (PageUtils.containsPlaceholder(this.imageName))
            this.imageName = PageUtils.resolveExpression(pageData.getPageData(), this.imageName, null);
        MobUIProperty.applyBaseProperties(baseProperties, properties, 2);
        MobUIProperty.applyViewProperties(this, properties, pageData);
        // The frame's height and width are stored in static PageUtils fields, replacing whatever
        // an earlier view left there.
        PageUtils.modeFlag = baseProperties.getFrame().height;
        PageUtils.retryCount = baseProperties.getFrame().width;
        // If loading with the page data dictionary throws, loading is retried with null in its
        // place, so only the bracket substitution from pageValues runs the second time. A second
        // exception propagates out of the constructor.
        try
        {
            if (pageData.getPageData() != null)
                loadImages(properties, pageData.getPageData(), pageValues);
            else
                loadImages(properties, null, pageValues);

        }
        catch(Exception ex)
        {
            loadImages(properties,null, pageValues);
        }

        baseProperties.applyHiddenState(this, properties);

        // Both state lists are built, but applyBackground uses only one of them, chosen by which
        // drawables were loaded.
        StateListDrawable backgroundDrawable = createStateDrawable(normalBackgroundDrawable,
                selectedBackgroundDrawable);
        StateListDrawable imageDrawable = createStateDrawable(normalDrawable, selectedDrawable);
        applyBackground(imageDrawable,backgroundDrawable);
        setpadding(properties);
        registerValueListener();

        // The rotation entry must be an NSNumber; any other type makes the cast throw
        // ClassCastException.
        if (properties.containsKey("frame")) {
            NSDictionary frame = (NSDictionary) properties.objectForKey("frame");
            if (frame.containsKey("rotation"))
                rotation=(float) ((NSNumber)frame.objectForKey("rotation")).doubleValue();
        }
        this.setRotation(rotation);

        // Only the string "true" (in any case) enables dragging. Any other value, or no key at
        // all, installs the swipe listener instead, so a draggable button never fires flick
        // actions.
        if(properties.containsKey("draggable")) {
            if(PageUtils.getStringValue(properties, "draggable").equalsIgnoreCase("true")) {
                this.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                dragOffsetX = v.getX() - event.getRawX();
                                dragOffsetY = v.getY() - event.getRawY();
                                break;
                            // A zero-duration animation moves the view at once, setting its
                            // translation so that its x and y follow the finger plus the offset.
                            case MotionEvent.ACTION_MOVE:
                                v.animate()
                                        .x(event.getRawX() + dragOffsetX)
                                        .y(event.getRawY() + dragOffsetY)
                                        .setDuration(0)
                                        .start();
                                break;
                            // Other actions, including ACTION_UP, return false so the event is not
                            // consumed.
                            default:
                                return false;
                        }
                        return true;
                    }
                });
            }
            else {
                swipeListener = new SwipeGestureListener(context);
                setOnTouchListener(swipeListener);
            }
        }
        else {
            swipeListener = new SwipeGestureListener(context);
            setOnTouchListener(swipeListener);
        }
    }

    /**
     * Builds a state list for enabled views, where the minus sign on state_pressed means not
     * pressed. The unpressed entry takes normal, or default1 when both are null; the pressed entry
     * takes selected, then normal, then default1. For example, normal=N and selected=null gives N
     * for both states, so pressing shows no change.
     */
    private StateListDrawable createStateDrawable(Drawable normalDrawable, Drawable selectedDrawable) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        Drawable noImage = AppMgr.getInstance().getContext().getResources().getDrawable(R.drawable.default1);

        if (normalDrawable != null) {

            stateListDrawable.addState(new int[] {android.R.attr.state_enabled,-android.R.attr.state_pressed}, normalDrawable);
        }
        else if(selectedDrawable != null) {

            stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, selectedDrawable);
        }
        else {
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled,-android.R.attr.state_pressed}, noImage);
        }
        if (selectedDrawable != null) {

            stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, selectedDrawable);
        }
        else if(normalDrawable != null) {

            stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, normalDrawable);
        }
        else
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, noImage);
        return stateListDrawable;
    }


    /**
     * Chooses the view background from the fields, not from the parameters. The image list is used
     * whenever any foreground drawable exists, the background list when only background drawables
     * exist, and a bare default1 drawable when neither exists.
     */
    private void applyBackground(StateListDrawable normalDrawable, StateListDrawable backgroundDrawable) {

        boolean hasBackground = (normalBackgroundDrawable != null || selectedBackgroundDrawable != null);
        boolean hasImage = (this.normalDrawable != null || selectedDrawable != null);
        Drawable drawable = normalDrawable;

        if(hasBackground && hasImage) {
            drawable = normalDrawable;
        }
        else if((!hasBackground) && (hasImage)) {
            drawable = normalDrawable;
        }
        else if(hasBackground && (!hasImage)) {
            drawable = backgroundDrawable;
        }
        else if((!hasBackground) && (!hasImage)){
            drawable = AppMgr.getInstance().getContext().getResources().getDrawable(R.drawable.default1);
        }
        ImageLoader.setViewBackground(this, drawable);
    }

    /**
     * The parameter names are shifted relative to the callers: pageValues here receives the page's
     * data dictionary, and context receives the constructor's pageValues. For each of the four
     * image keys, a filename containing both "[" and "]" is resolved against context, then any
     * remaining placeholder against pageValues, and the result is written into the property
     * dictionary before ImageLoader reads it.
     */
    private void loadImages(NSDictionary properties, NSDictionary pageValues, NSDictionary context) {
        setScaleType(ScaleType.FIT_XY);

        Drawable noImage = AppMgr.getInstance().getContext().getResources().getDrawable(R.drawable.default1);

        if (properties.containsKey("actions")) {
            clickedActions = (NSArray) ((NSDictionary) properties.objectForKey("actions")).objectForKey("clicked");
        }
        // Actions for flick gestures
        flickActions = ViewAttributes.getAction(properties, "flick");

        flickLRActions = ViewAttributes.getAction(properties, "flickLR");

        flickRLActions = ViewAttributes.getAction(properties, "flickRL");

        if (properties.containsKey("normalImage"))
        {
            // This is the dictionary stored inside properties, so writing the resolved filename
            // also changes the caller's property data.
            normalImageProps = (NSDictionary) properties.objectForKey("normalImage");
            String filename = PageUtils.getStringValue(normalImageProps, "filename");
            if(context != null && filename != null && filename.contains("[") && filename.contains("]"))
            {
                filename = PageUtils.resolveExpression(context, filename, null);
                if(filename != null)
                    normalImageProps.put("filename", new NSString(filename));
            }
            if(PageUtils.containsPlaceholder(filename) && pageValues != null)
            {
                filename = PageUtils.resolveExpression(pageValues, filename, null);
                if(filename != null)
                    normalImageProps.put("filename", new NSString(filename));
            }
            this.normalDrawable = ImageLoader.getInstance().getImage(normalImageProps);
        }

        if (properties.containsKey("normalBackgroundImage")) {
            NSDictionary normalBackgroundImageProps = (NSDictionary) properties.objectForKey("normalBackgroundImage");
            String imageName = PageUtils.getStringValue(normalBackgroundImageProps, "filename");
            if(context != null && imageName != null && imageName.contains("[") && imageName.contains("]"))
            {
                imageName = PageUtils.resolveExpression(context, imageName, null);
                if(imageName != null)
                    normalBackgroundImageProps.put("filename", new NSString(imageName));
            }
            if(imageName != null && PageUtils.containsPlaceholder(imageName) && pageValues != null)
            {
                imageName = PageUtils.resolveExpression(pageValues, imageName, null);
                if(imageName != null)
                    normalBackgroundImageProps.put("filename", new NSString(imageName));
            }
            this.normalBackgroundDrawable = ImageLoader.getInstance().getImage(normalBackgroundImageProps);
        }

        if (properties.containsKey("selectedBackgroundImage")) {
            NSDictionary selectedBackgroundImageProps = (NSDictionary) properties.objectForKey("selectedBackgroundImage");
            String imageName = PageUtils.getStringValue(selectedBackgroundImageProps, "filename");
            if(context != null && imageName != null && imageName.contains("[") && imageName.contains("]"))
            {
                imageName = PageUtils.resolveExpression(context, imageName, null);
                if(imageName != null)
                    selectedBackgroundImageProps.put("filename", new NSString(imageName));
            }
            if(imageName != null && PageUtils.containsPlaceholder(imageName) && pageValues != null)
            {
                imageName = PageUtils.resolveExpression(pageValues, imageName, null);
                if(imageName != null)
                    selectedBackgroundImageProps.put("filename", new NSString(imageName));
            }
            this.selectedBackgroundDrawable = ImageLoader.getInstance().getImage(selectedBackgroundImageProps);
        }

        if (properties.containsKey("selectedImage")) {
            NSDictionary selectedImageProps = (NSDictionary) properties.objectForKey("selectedImage");
            String filename = PageUtils.getStringValue(selectedImageProps, "filename");
            if(context != null && filename != null && filename.contains("[") && filename.contains("]"))
            {
                filename = PageUtils.resolveExpression(context, filename, null);
                if(filename != null)
                    selectedImageProps.put("filename", new NSString(filename));
            }
            if(filename != null && PageUtils.containsPlaceholder(filename) && pageValues != null)
            {
                filename = PageUtils.resolveExpression(pageValues, filename, null);
                if(filename != null)
                    selectedImageProps.put("filename", new NSString(filename));
            }
            this.selectedDrawable = ImageLoader.getInstance().getImage(selectedImageProps);
        }

        // The fallbacks run in order, and each one sees the fields as the previous one left them.
        // With only normalBackgroundImage B, normalDrawable becomes B and nothing else applies.
        // With nothing given, normalBackgroundDrawable becomes default1 and applyBackground later
        // picks the background list. With only selectedImage S, normalDrawable becomes default1,
        // and then the rule below also sets normalBackgroundDrawable to default1.
        if ((this.normalDrawable == null) && (this.normalBackgroundDrawable != null)) {
            this.normalDrawable = this.normalBackgroundDrawable;
        }
        if (this.normalDrawable == null && this.selectedDrawable != null)
        {
            this.normalDrawable = noImage;
        }
        if(this.normalDrawable == null && this.selectedDrawable == null && this.normalBackgroundDrawable == null)
        {
            this.normalBackgroundDrawable = noImage;
        }
        if (this.normalDrawable != null && this.selectedDrawable != null) {
            this.normalBackgroundDrawable = noImage;
        }
        // When a selected background exists alongside any normal drawable, it replaces the
        // selected image, so pressing shows the selected background. Both operands are plain null
        // checks, so the non-short-circuit & gives the same result as &&.
        if ((this.normalDrawable != null) & (this.selectedBackgroundDrawable != null)) {
            this.selectedDrawable = this.selectedBackgroundDrawable;
        }
    }

    /**
     * Returns -1 for a null or non-String value and 1 otherwise. Only a value containing a
     * placeholder changes the stored filename; any other value reloads the current
     * normalImageProps and changes only the recorded name, which is localized and passed with the
     * drawable to setImage.
     */
    private void registerValueListener() {
        this.baseProperties.setValueListener(new BaseProperties.mainValueListener() {

            @Override
            public int resolve(DataPageLayout pageData, Object value) {
                if (value == null)
                    return -1;

                String val = null;
                try {
                    // A non-String value makes this cast throw ClassCastException, which is caught
                    // and reported as -1.
                    val = (String) value;
                } catch (Exception ex) {
                    return -1;
                }

                if(PageUtils.containsPlaceholder(val) && pageData.getPageData() != null)
                {
                    val = PageUtils.resolveExpression(pageData.getPageData(), val, null);
                    if(val != null)
                        normalImageProps.put("filename", new NSString(val));
                }
                String localizedString = AppMgr.getInstance().localize(val);
                normalDrawable = ImageLoader.getInstance().getImage(normalImageProps);
                setImage(localizedString, normalDrawable, pageData);
                return 1;
            }

        });
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getValue() {
        return value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getViewtype() {
        return viewType;
    }

    public NSArray getActions() {
        return clickedActions;
    }

    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    /**
     * Returns the resolved name, the text "null" when none was given, or the latest name set by
     * setImage or loadRemoteImage.
     */
    public String getimagename() {
        return imageName;
    }

    /**
     * Loads a remote image as both the normal and the selected drawable, records the name in the
     * page data under this view's id, and shows it. It always returns 1, whether or not loading
     * produced a drawable.
     */
    public int loadRemoteImage(String imagName, DataPageLayout pageData) {
        imageName = imagName;
        NSDictionary imageProperties = new NSDictionary();
        imageProperties.put("srcLocation", new NSString("remoteFile"));
        if (imagName != null) {
            imageProperties.put("filename", new NSString(imagName));
        }
        normalDrawable = selectedDrawable = ImageLoader.getInstance().getImage(imageProperties);
        PageUtils.putPageValue(pageData,id, new NSString(imageName));
        StateListDrawable backgroundDrawable = createStateDrawable(normalDrawable, selectedDrawable);
        // applyBackground picks this image list whenever a foreground drawable is set. The null
        // background list is used only if getImage returned null and an earlier background
        // drawable exists.
        applyBackground(backgroundDrawable, null);
        return 1;
    }

    /**
     * Replaces only the normal image, while the selected image and backgrounds keep what
     * loadImages set. Both state lists are rebuilt so that applyBackground can pick one.
     */
    public void setImage(String imagName, Drawable normal, DataPageLayout pageData) {
        imageName = imagName;
        this.normalDrawable = normal;
        PageUtils.putPageValue(pageData,id, new NSString(imageName));

        StateListDrawable backgroundDrawable = createStateDrawable(normalBackgroundDrawable, selectedBackgroundDrawable);
        StateListDrawable imageDrawable = createStateDrawable(normalDrawable, selectedDrawable);
        applyBackground(imageDrawable,backgroundDrawable);
    }

    /**
     * Feeds every touch event to a GestureDetector whose callbacks are this same object, so
     * onFling sees the whole gesture from down to up.
     */
    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener implements OnTouchListener {

        GestureDetector gestureDetector;


        public SwipeGestureListener(Context context) {
            this(context, null);
        }

        /**
         * A null detector is replaced by one bound to this listener; a caller may supply a
         * detector of its own.
         */
        public SwipeGestureListener(Context c, GestureDetector gd) {

            if (gd == null)
                gd = new GestureDetector(c, this);
            gestureDetector = gd;
        }

        @Override
        public boolean onFling(MotionEvent start, MotionEvent finish, float velocityX, float velocityY) {
            final int SWIPE_MIN_DISTANCE = 250;
            final float SWIPE_THRESHOLD_VELOCITY = 200;

            if (Math.abs(start.getY() - finish.getY()) > SWIPE_MIN_DISTANCE){
                if (Math.abs(start.getX() - finish.getX()) > SWIPE_MIN_DISTANCE) {
                    return false;
                }

                if(Math.abs(velocityY) < SWIPE_THRESHOLD_VELOCITY){
                    return false;
                }
                if(start.getY() - finish.getY() > 120){
                }
                else if(finish.getY() - start.getY() > 120){
                }
            }
            else{
                if(Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY)
                    return false;

                if(start.getX() - finish.getX() > 120) {
                    // This shares lastActionTime with the click listener, so a fling within 1.5 s
                    // of the previous click or fling is dropped and returns false.
                    if (SystemClock.elapsedRealtime() - lastActionTime < 1500)
                        return false;
                    lastActionTime = SystemClock.elapsedRealtime();
                    // Right-to-left order: the flickRL actions go first, then the generic flick
                    // actions, then the matching gadget events.
                    if(flickRLActions != null)
                        ActionMgr.getInstance().sendActionMessage(flickRLActions, 2);
                    if(flickActions != null)
                        ActionMgr.getInstance().sendActionMessage(flickActions, 2);

                    // Gadget event keys are split on "$" and the part before it is compared
                    // case-insensitively with this view's name; every matching key's action arrays
                    // are sent. A key without "$" is compared whole.
                    if(MobGadget.gadgetEvents != null) {
                        for(String key : MobGadget.gadgetEvents.keySet()) {
                            String s[] = key.split("\\$");
                            String name = s[0];

                            if(id.equalsIgnoreCase(name)) {
                                for(NSArray action : MobGadget.gadgetEvents.get(key)) {
                                    ActionMgr.getInstance().sendActionMessage(action, 2);
                                }
                            }
                        }
                    }
                }
                else if(finish.getX() - start.getX() > 120) {
                    if (SystemClock.elapsedRealtime() - lastActionTime < 1500)
                        return false;
                    lastActionTime = SystemClock.elapsedRealtime();
                    // This mirrors the branch above for left to right, sending the flickLR actions
                    // before the generic flick ones.
                    if(flickLRActions != null)
                        ActionMgr.getInstance().sendActionMessage(flickLRActions, 2);
                    if(flickActions != null)
                        ActionMgr.getInstance().sendActionMessage(flickActions, 2);

                    if(MobGadget.gadgetEvents != null) {
                        for(String key : MobGadget.gadgetEvents.keySet()) {
                            String s[] = key.split("\\$");
                            String name = s[0];

                            if(id.equalsIgnoreCase(name)) {
                                for(NSArray action : MobGadget.gadgetEvents.get(key)) {
                                    ActionMgr.getInstance().sendActionMessage(action, 2);
                                }
                            }
                        }
                    }
                }
            }
            // Every path that reaches this line returns the superclass result, which
            // SimpleOnGestureListener gives as false.
            return super.onFling(start, finish, velocityX, velocityY);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // When the detector does not handle an event, returning false lets the view's own
            // touch handling, such as clicks, still run.
            return gestureDetector.onTouchEvent(event);
        }
    }

    /**
     * Elapsed-realtime milliseconds of the last accepted click or fling; it starts at 0, so the
     * first action is never throttled.
     */
    private long lastActionTime = 0;

    /**
     * Sends the clicked actions first, then every gadget event whose key starts with this view's
     * name.
     */
    public OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // ignore clicks within one second of the previous action
            if (SystemClock.elapsedRealtime() - lastActionTime < 1000)
                return;

            lastActionTime = SystemClock.elapsedRealtime();

            if (clickedActions != null) {

                ActionMgr.getInstance().sendActionMessage(clickedActions, 2);
            }
            if(MobGadget.gadgetEvents != null) {
                // gadget event keys start with the view name followed by '$'
                for(String key : MobGadget.gadgetEvents.keySet()) {
                    String s[] = key.split("\\$");
                    String name = s[0];

                    if(id.equalsIgnoreCase(name)) {
                        for(NSArray action : MobGadget.gadgetEvents.get(key)) {
                            ActionMgr.getInstance().sendActionMessage(action, 2);
                        }
                    }
                }
            }
        }

    };
    /**
     * All four padding keys must be present and numeric, because Integer.parseInt throws
     * NumberFormatException on null or non-numeric text. On a screen at least 600 wide and 1000
     * high, as reported by ScreenMetrics, each value is doubled, so a left of "8" becomes 16
     * before setPadding.
     */
    public void setpadding(NSDictionary properties)
    {
        if(properties.containsKey("padding")) {
            NSDictionary padding = (NSDictionary) properties.objectForKey("padding");
            String pright = PageUtils.getStringValue(padding, "right");
            String pleft = PageUtils.getStringValue(padding, "left");
            String ptop = PageUtils.getStringValue(padding, "top");
            String pbottom = PageUtils.getStringValue(padding, "bottom");
            int height = ScreenMetrics.getInstance().getCurrentHeight();
            int width = ScreenMetrics.getInstance().getCurrentWidth();
            if(width>=1000 && height>=1700)
            {
                int right = Integer.parseInt(pright);
                int left = Integer.parseInt(pleft);
                int top = Integer.parseInt(ptop);
                int bottom = Integer.parseInt(pbottom);
            }
            // larger screens use doubled padding
            if (width>=600 && height>=1000)
            {
                 pright = String.valueOf((int)(Integer.parseInt(pright)*2));
                 pleft = String.valueOf((int)(Integer.parseInt(pleft)*2));
                 ptop = String.valueOf((int)(Integer.parseInt(ptop)*2));
                 pbottom = String.valueOf((int)(Integer.parseInt(pbottom)*2));
            }
            
              setPadding(Integer.parseInt(pleft),Integer.parseInt(ptop),Integer.parseInt(pright),Integer.parseInt(pbottom));
        }

    }
}
