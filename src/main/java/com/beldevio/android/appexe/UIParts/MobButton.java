/*
 * Builds a button view from a property-list dictionary and its data page, then routes clicks and
 * horizontal flings to action lists through the shared ActionMgr. The main constructor runs its
 * steps in a fixed order. setProperties first fills the fields for actions, images, font, border,
 * formats, MobGadget overrides and rotation. applyFont, the formatters, applyStyle and
 * setTextValue then read those fields. setTextValue resolves the text against page data, formats
 * and localizes it, shows it, and writes it back into the page data under the element name. Clicks
 * share a 500 ms debounce with the page's lastTimestamp, and tile buttons use the row record
 * handed in through setCurrentTileListRecord.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.format.DateFormatter;
import com.beldevio.android.appexe.UIParts.format.ValueFormatter;
import com.beldevio.android.appexe.UIParts.variables.StringCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.Logger;

import java.util.ArrayList;
import java.util.Set;

/**
 * Most of the state is filled once in the main constructor; the public setters afterwards change
 * single aspects such as text, font, border or tile record without rebuilding the rest.
 */
public class MobButton extends Button {
    private NSArray clickActions = null;
    private NSDictionary currentTileRecord;
    private NSArray flickLRActions = null;
    private NSArray flickRLActions = null;
    private UIAttributes.Font font;
    /**
     * The three number-format fields start as the literal "FormatNotSet" and are replaced in
     * setProperties from the properties or from a matching MobGadget override; initNumberFormatter
     * reads them, so it must run after setProperties to see the final values.
     */
    private String numberFormat = "FormatNotSet";
    private String numberDataType = "FormatNotSet";
    private String numDisplayFormat = "FormatNotSet";
    /**
     * Handed to DateFormatter together with the fixed type "date" in initDateFormatter.
     */
    private String dateFormat = "FormatNotSet";
    /**
     * Time in SystemClock.elapsedRealtime milliseconds of the last click this button accepted;
     * clickListener compares new clicks against it.
     */
    private long lastClickTime = 0;
    /**
     * String flags read from normalFont.fontWeight and normalFont.fontStyle; the default "false"
     * means a missing key counts as not bold or not italic when applyFont picks the Typeface
     * style.
     */
    private String fontWeight = "false";
    private String fontStyle = "false";
    //NumberFormatter
    private ValueFormatter numberFormatter;
    //Date Formatter
    private DateFormatter dateFormatter;
    /**
     * Border width from the borderWeight property, 0 when absent; applyImageBackground overwrites
     * it with the value scaled for the page frame, so later drawing code in this class reads
     * scaled pixels after an image background was built.
     */
    private int borderWeight;
    private int borderColor;
    /**
     * Read in applyFont, which the constructor calls before applyStyle, so the image background
     * sees the configured radius; stays 0 when the property is absent.
     */
    private int cornerRadius = 0;
    /**
     * Assigned only from a MobGadget override in setProperties; when present and not empty,
     * applyGravity lets it replace font.alignment.
     */
    private String textAlignment;

    //variable being used
    private TemplateResolver variable;
    private String dynamicVariables;

    //for image
    private Drawable normalBackgroundDrawable;
    private Drawable pressedBackgroundDrawable;
    /**
     * Null, empty or "Round" (any case) selects the gradient background in applyStyle and lets
     * setRoundBackgroundColor act; any other value selects the image path.
     */
    public String buttonType;

    /**
     * Degrees read from frame.rotation in setProperties and applied with setRotation near the end
     * of the constructor; 0 when absent.
     */
    public float rotation;

    private NSDictionary properties;
    private BaseProperties baseProperties;

    /**
     * Page that owns the button: its page data resolves placeholders, it receives the text under
     * elementName, and its lastTimestamp takes part in the click debounce.
     */
    private DataPageLayout page;
    private Context context;
    private String fontFamily;
    /**
     * Read from the properties before setProperties runs; it is the source of the view id, the
     * page-data key for the text, and the match key for MobGadget overrides and events.
     */
    private String elementName;

    /**
     * Row record from a containing list; when set, setProperties resolves the normal background
     * image file name against it instead of the page data.
     */
    private NSDictionary parentRecord = null;
    SwipeGestureListener swipeListener;

    /**
     * Click handling runs in this order: debounce, store the tile row as page data, send
     * clickActions, then send every MobGadget event list registered under this element's name.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // ignore second click
            if (SystemClock.elapsedRealtime() - lastClickTime < 500 ||
                    SystemClock.elapsedRealtime() - page.lastTimestamp < 500) {
                Logger.log("click", "ignored");
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            page.lastTimestamp = SystemClock.elapsedRealtime();

            // For a tile inside a list, the row record becomes the page data before any action
            // runs, so the actions read that row's values.
            if (getCurrentTileListRecord() != null) {
                page.setRowClickPageData(getCurrentTileListRecord());
            }

            // A button without "clicked" actions still updates the debounce stamps and still fires
            // matching gadget events.
            if (clickActions != null) {

                //In case of listview+tile the button of a tile uses the corresponding row data as page data for the actions
                if (getCurrentTileListRecord() != null) {
                    //onClick of button under listview+Tile.
                    ActionMgr.getInstance().sendActionMessage(clickActions, 2, 1);

                } else {
                    ActionMgr.getInstance().sendActionMessage(clickActions, 2);
                }
            }

            // gadgetEvents keys are compared with elementName ignoring case, and the whole key
            // must match here, unlike the fling handler, which compares only the part before a
            // '$'. The lists of every matching key are sent in list order.
            if ( MobGadget.gadgetEvents != null ) {
                Set<String> events =  MobGadget.gadgetEvents.keySet();
                ArrayList<NSArray> actionns = null;
                for (String k: events) {
                    if(elementName.equalsIgnoreCase(k)) {
                        // Unchecked cast through the raw ArrayList type; the stored value is
                        // treated as a list of NSArray action lists.
                        actionns = (ArrayList<NSArray>) (ArrayList) MobGadget.gadgetEvents.get(k);
                        for (NSArray aa:  actionns) {
                            ActionMgr.getInstance().sendActionMessage(aa, 2);
                        }
                    }


                }

            }
        }
    };
    /**
     * Builds only a background: a gray shape stroked with borderWeight and borderColor, the fill
     * inset by borderWeight on every side, and a transparent top layer, all with corner radius 20,
     * registered for the enabled, not pressed state.
     */
    public MobButton(Context context, boolean isCircleBtn) {
        super(context);

        GradientDrawable clrdrawable1;
        // Uses the backgroundColor property when the properties hold one, otherwise white.
        if (properties != null && properties.containsKey("backgroundColor")) {
            int bgColor = ViewAttributes.getBackgroundColor(properties, 0);
            clrdrawable1 =  new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {bgColor, bgColor});
        } else {
            clrdrawable1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.WHITE, Color.WHITE});
        }

        GradientDrawable clrdrawable2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.GRAY, Color.GRAY});
        GradientDrawable clrdrawable3 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.TRANSPARENT, Color.TRANSPARENT});

        clrdrawable1.setCornerRadius(20);
        clrdrawable2.setCornerRadius(20);
        clrdrawable2.setSize(borderWeight, borderWeight);
        clrdrawable2.setStroke(borderWeight, borderColor);

        Drawable[] drawables = {
                clrdrawable2,
                new InsetDrawable(clrdrawable1, borderWeight, borderWeight, borderWeight, borderWeight),
                clrdrawable3};

        LayerDrawable normalStateDrawable = new LayerDrawable(drawables);

        GradientDrawable clrdrawable4 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#ff8f9bc4"), Color.parseColor("#ff5566a1"),Color.parseColor("#ff8f9bc4")});
        clrdrawable4.setCornerRadius(30);

        new LayerDrawable(new Drawable[]{clrdrawable2,
                new InsetDrawable(clrdrawable4, borderWeight, borderWeight, borderWeight, borderWeight),
                clrdrawable3});

        // only the normal state is registered here
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed}, normalStateDrawable);
        ImageLoader.setViewBackground(this, stateListDrawable);
    }

    /**
     * Order matters here: page and parentRecord must be set before setProperties resolves image
     * names, setProperties must fill font, formats and images before applyFont, the formatters and
     * applyStyle run, and applyFont must read cornerRadius before applyStyle draws with it.
     */
    public MobButton(Context context, NSDictionary buttonProperties,
                     DataPageLayout pg, NSDictionary parentRecord) {
        super(context);
        //set gadget properties and context
        properties = buttonProperties;

        // A null parentRecord leaves the field null, so setProperties resolves image names against
        // page data only.
        if(parentRecord != null) {
            this.parentRecord = parentRecord;
        }

        this.context = context;
        page = pg;

        // baseProperties must exist before applyFont reads its frame width and before setTextValue
        // stores values in it.
        baseProperties = new BaseProperties(pg);
        MobUIProperty.applyBaseProperties(baseProperties,buttonProperties, 1);

        elementName = ViewAttributes.getName(buttonProperties);
        // The id comes from elementName, so the name must be read before this call.
        setId(PageUtils.getViewId(elementName));

        //check if variable is used and define it
        initVariable(buttonProperties, pg);

        // Reads page and parentRecord, so it cannot run before they are assigned above.
        setProperties(buttonProperties);

        MobUIProperty.applyViewProperties(this, buttonProperties, pg);

        // The number formatter is built only now, after setProperties and its MobGadget overrides
        // have settled the three format strings.
        initNumberFormatter();

        initDateFormatter();

        // Defaults to "system" unless normalFont.fontName is present; it must be set before
        // applyFont, because setTypeFace loads the typeface from this field.
        fontFamily = "system";
        if(properties.containsKey("normalFont") && ((NSDictionary) properties.objectForKey("normalFont")).containsKey("fontName"))
            fontFamily =                PageUtils.getStringValue(((NSDictionary) properties.objectForKey("normalFont")), "fontName");
        applyFont();

        applyStyle();

        registerValueListener();

        // bindTitle resolves the title against page data and passes it through setTextValue; the
        // raw title is then passed through setTextValue again below, and that later call decides
        // the shown text and page value.
        bindTitle(buttonProperties, pg);

        // The click listener and the touch listener are both attached; touch events go to the
        // gesture detector for fling detection.
        setOnClickListener(clickListener);

        swipeListener = new SwipeGestureListener(this.context);

        setOnTouchListener(swipeListener);

        baseProperties.applyHiddenState(this, buttonProperties);
        String title = PageUtils.getStringValue(buttonProperties, "title");
        if (title != null) {
            setTextValue(title, pg);
        }

        // Padding is applied after the text is set, using the same MobGadget override lists as
        // setProperties.
        setpadding(buttonProperties);
        setRotation(rotation);

        // font.color holds a line-break mode string here: "TailTruncation" keeps single-line text
        // unless the text already contains a newline, and "WordWrap" allows several lines.
        // setTextValue switches it to "WordWrap" when it converts an escaped newline, so this
        // check must follow the setTextValue calls.
        if (font.color.equalsIgnoreCase("TailTruncation")) {
            boolean checkPlaceoldedAdded = getText().toString().contains("\n");//check whether the text spans several lines
            if(!checkPlaceoldedAdded) {
                setSingleLine(true);
            } else {
                setSingleLine(false);
            }
        }else if(font.color.equalsIgnoreCase("WordWrap")){
            setSingleLine(false);
        }
    }

    /**
     * Applies the common font attributes with the frame width and current text, then the bold or
     * italic style, then gravity, and finally reads cornerRadius for applyStyle.
     */
    private void applyFont() {
        // 1. apply default common font attributes
        PageUtils.applyFontToView(this, font, baseProperties.getFrame().width, getText().toString());

        if(properties.containsKey("normalFont") && ((NSDictionary) properties.objectForKey("normalFont")).containsKey("fontWeight"))
            fontWeight = PageUtils.getStringValue(((NSDictionary) properties.objectForKey("normalFont")), "fontWeight");
        if(properties.containsKey("normalFont") && ((NSDictionary) properties.objectForKey("normalFont")).containsKey("fontStyle"))
            fontStyle = PageUtils.getStringValue(((NSDictionary) properties.objectForKey("normalFont")), "fontStyle");

        // Example: fontWeight "true" with fontStyle "false" gives BOLD, and both "true" give
        // BOLD_ITALIC. A value other than "true" or "false" in either flag matches no branch and
        // leaves the typeface as applyFontToView set it.
        if(fontWeight.equalsIgnoreCase("true") && fontStyle.equalsIgnoreCase("false")){
            setTypeFace(Typeface.BOLD);
        }else if(fontWeight.equalsIgnoreCase("false") && fontStyle.equalsIgnoreCase("true")){
            setTypeFace(Typeface.ITALIC);
        }else if(fontWeight.equalsIgnoreCase("true") && fontStyle.equalsIgnoreCase("true")){
            setTypeFace(Typeface.BOLD_ITALIC);
        }else if(fontWeight.equalsIgnoreCase("false") && fontStyle.equalsIgnoreCase("false")){
            setTypeFace(Typeface.NORMAL);
        }
        applyGravity();
        // Read here rather than in setProperties, but still before applyStyle uses it.
        if(properties.containsKey("cornerRadius")){
            cornerRadius = ViewAttributes.readInt(properties, "cornerRadius");
        }
    }

    /**
     * Only a title containing a placeholder or a dynamic template gets a TemplateResolver. The raw
     * title is also stored as a page parameter under the button's name. The resolver callback
     * writes values straight to the text, bypassing the formatting and page-data write-back that
     * setTextValue performs.
     */
    private void initVariable(NSDictionary buttonProperties, DataPageLayout pg) {
        String buttonTitle = PageUtils.getStringValue(buttonProperties, "title");
        // No title means no variable, so getVariable returns null.
        if (buttonTitle == null) return;
        if (PageUtils.containsPlaceholder(buttonTitle) || TemplateResolver.isDynamic(buttonTitle)) {
            pg.putParam(PageUtils.getStringValue(buttonProperties, "name"), (String) buttonTitle);
            StringCallback cb = new StringCallback() {
                @Override
                public void onResult(String value) {
                    setText(value);
                }
            };

            variable = new TemplateResolver(buttonTitle, cb);
        }
    }

    private void initNumberFormatter() {
        // Receives the final format strings; any that stayed "FormatNotSet" are handed over as
        // that literal.
        numberFormatter = new ValueFormatter(numberFormat, numberDataType, numDisplayFormat);
    }

    private void initDateFormatter() {
        // Always uses the "date" type with the dateFormat field.
        dateFormatter = new DateFormatter(dateFormat, "date");
    }

    private void applyStyle() {
        // Example: buttonType "Image" takes applyImageBackground, while null, "" or "round" take
        // applyDefaultBackground.
        if (buttonType != null && buttonType.length() > 0 && !buttonType.equalsIgnoreCase("Round")) {
            applyImageBackground();
        }else {
            applyDefaultBackground();
        }
    }

    /**
     * Builds a StateListDrawable with at most one enabled, not pressed entry and one enabled,
     * pressed entry. Each state uses its configured image when present and a gray-stroked gradient
     * layer list otherwise. Radius and border width are first scaled to the page frame.
     */
    private void applyImageBackground() {

        float radius = ScreenMetrics.getInstance().scaleHeightWithFrameBars(cornerRadius, page.getFrame());
        // Writes the scaled width back into borderWeight, so every later reader in this class sees
        // the scaled value.
        borderWeight = ScreenMetrics.getInstance().scaleHeightWithFrameBars(borderWeight, page.getFrame());
        //           1. normal state drawable
        GradientDrawable clrDrawable5 =  new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#EBE7E6"), Color.parseColor("#C0C0C0"),Color.parseColor("#C0C0C0"),Color.parseColor("#EBE7E6")});
        GradientDrawable innerBorderDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.GRAY, Color.GRAY});
        GradientDrawable transparentDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.TRANSPARENT, Color.TRANSPARENT});

        clrDrawable5.setCornerRadius(radius);
        innerBorderDrawable.setCornerRadius(radius);
        innerBorderDrawable.setSize(borderWeight, borderWeight);
        innerBorderDrawable.setStroke(borderWeight, borderColor);

        Drawable[] drawables = {
                innerBorderDrawable, // Inner border layer
                new InsetDrawable(clrDrawable5, borderWeight, borderWeight, borderWeight, borderWeight), // Outer border layer with inset
                transparentDrawable}; // Transparent layer

        LayerDrawable normalStateDrawable = new LayerDrawable(drawables);

//           2. pressed state drawable

        GradientDrawable clrdrawable4 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#ff8f9bc4"), Color.parseColor("#ff5566a1"),Color.parseColor("#ff8f9bc4")});
        clrdrawable4.setCornerRadius(radius);
        // The same innerBorderDrawable instance sits under both the normal and pressed layer
        // lists, so any change made to it shows in both states.
        innerBorderDrawable.setCornerRadius(radius);
        clrdrawable4.setStroke(borderWeight, borderColor); // set stroke width and stroke color
        Drawable pressedStateDrawable2 = new LayerDrawable(new Drawable[]{innerBorderDrawable,
                new InsetDrawable(clrdrawable4, borderWeight, borderWeight, borderWeight, borderWeight),
                transparentDrawable});

//           3. create another state list drawable to hold all the states and drawables
        StateListDrawable stateListDrawable = new StateListDrawable();

        if(normalBackgroundDrawable != null){
            // Bitmap images are wrapped in a RoundedBitmapDrawable so they get the scaled corner
            // radius. A BitmapDrawable whose bitmap is null adds no normal-state entry at all.
            if(normalBackgroundDrawable instanceof BitmapDrawable){
                Bitmap bitmap = ((BitmapDrawable)normalBackgroundDrawable).getBitmap();
                if(bitmap!=null){
                    RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(AppExeMain.getInstance().getResources(), bitmap);
                    roundDrawable.setCornerRadius(radius);
                    roundDrawable.setAntiAlias(true);
                    // From API 23 (M), LayerDrawable.addLayer is available, so the rounded image
                    // is inset by the border width above a transparent shape whose stroke draws
                    // the border. Older versions add the rounded image alone, without a border.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        GradientDrawable clrDrawable6 =  new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.TRANSPARENT, Color.TRANSPARENT});
                        // For a project name containing the literal checked here and a configured
                        // radius of 8, the border shape's radius is 1.15 times the scaled radius,
                        // e.g. 10 px becomes 11.5 px. Otherwise it equals the scaled radius.
                        if (AppMgr.getInstance().getProjectName().toLowerCase().contains("sampleproject") && cornerRadius == 8)
                            clrDrawable6.setCornerRadius((float) (radius * 1.15));
                        else
                            clrDrawable6.setCornerRadius(radius * 1L);

                        clrDrawable6.setStroke(borderWeight, borderColor); // set stroke width and stroke color
                        InsetDrawable insetDrawable= new InsetDrawable(roundDrawable, borderWeight, borderWeight,borderWeight, borderWeight); // Create an InsetDrawable with padding

                        Drawable[] layers = {clrDrawable6};
                        LayerDrawable layerDrawable = new LayerDrawable(layers);

                        layerDrawable.addLayer(insetDrawable);
                        stateListDrawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed}, layerDrawable);

                    }else{
                        stateListDrawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed}, roundDrawable);
                    }

                }
            }else {
                // Images that are not BitmapDrawable are used as they are, with no rounding or
                // border layer.
                stateListDrawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed}, normalBackgroundDrawable);
            }
        }
        else{
            // Without a normal image, the gradient layer list built above is used.
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed}, normalStateDrawable);
        }
        if(pressedBackgroundDrawable != null){
            if(pressedBackgroundDrawable instanceof BitmapDrawable){
                Bitmap bitmap = ((BitmapDrawable)pressedBackgroundDrawable).getBitmap();
                if(bitmap!=null){
                    RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(AppExeMain.getInstance().getResources(),bitmap);
                    roundDrawable.setCornerRadius(radius);
                    roundDrawable.setAntiAlias(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        GradientDrawable clrDrawable7 =  new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.TRANSPARENT, Color.TRANSPARENT});
                        // Same border-radius rule as for the normal image.
                        if (AppMgr.getInstance().getProjectName().toLowerCase().contains("sampleproject") && cornerRadius == 8)
                            clrDrawable7.setCornerRadius((float) (radius * 1.15));
                        else
                            clrDrawable7.setCornerRadius(radius * 1);
                        clrDrawable7.setStroke(borderWeight, borderColor); // set stroke width and stroke color
                        InsetDrawable insetDrawable= new InsetDrawable(roundDrawable, borderWeight, borderWeight,borderWeight, borderWeight); // Create an InsetDrawable with padding

                        Drawable[] layers = {clrDrawable7};
                        LayerDrawable layerDrawable = new LayerDrawable(layers);

                        layerDrawable.addLayer(insetDrawable);
                        stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, layerDrawable);
                    }else{
                        // Before API 23 the pressed state uses the original image rather than the
                        // rounded copy, unlike the normal state.
                        stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, pressedBackgroundDrawable);

                    }

                }
            }else {
                // Non-bitmap pressed images are used unchanged.
                stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, pressedBackgroundDrawable);
            }
        }
        else{
            // Without a pressed image, the gradient pressed layers are used.
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, pressedStateDrawable2);
        }
        // Replaces any earlier background, including one set by the constructor's
        // applyDefaultBackground path.
        ImageLoader.setViewBackground(this, stateListDrawable);
    }

    /**
     * Apply default background for button.
     */
    private void applyDefaultBackground() {
        //set background for button
        GradientDrawable clrdrawable1;
        // Used for Round and untyped buttons: the fill is the backgroundColor property, read with
        // a default of 0, or white when the key is missing.
        if (properties != null && properties.containsKey("backgroundColor")) {
            int bgColor = ViewAttributes.getBackgroundColor(properties, 0);
            clrdrawable1 =  new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {bgColor, bgColor});
        } else {
            clrdrawable1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.WHITE, Color.WHITE});
        }

//           1. normal state drawable

        GradientDrawable clrdrawable2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.GRAY, Color.GRAY});
        GradientDrawable clrdrawable3 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.TRANSPARENT, Color.TRANSPARENT});

        clrdrawable1.setCornerRadius(20);
        clrdrawable2.setCornerRadius(20);
        // setSize only sets the intrinsic size; the drawn size follows the view bounds, while the
        // stroke uses borderWeight and borderColor.
        clrdrawable2.setSize(borderWeight, borderWeight);
        clrdrawable2.setStroke(borderWeight, borderColor);

        Drawable[] drawables = {
                clrdrawable2, // Inner border layer
                new InsetDrawable(clrdrawable1, borderWeight, borderWeight, borderWeight, borderWeight), // Outer border layer with inset
                clrdrawable3}; // Transparent layer

        LayerDrawable normalStateDrawable = new LayerDrawable(drawables);

//           2. pressed state drawable

        GradientDrawable clrdrawable4 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#ff8f9bc4"), Color.parseColor("#ff5566a1"),Color.parseColor("#ff8f9bc4")});
        // The pressed fill uses radius 30 while the normal fill uses 20, and neither depends on
        // cornerRadius.
        clrdrawable4.setCornerRadius(30);

        Drawable pressedStateDrawable2 = new LayerDrawable(new Drawable[]{clrdrawable2,
                new InsetDrawable(clrdrawable4, borderWeight, borderWeight, borderWeight, borderWeight),
                clrdrawable3});

        StateListDrawable stateListDrawable = new StateListDrawable();
        // The two entries differ only in the pressed state, so a disabled button matches neither
        // and shows no background from this list.
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed}, normalStateDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, pressedStateDrawable2);
        ImageLoader.setViewBackground(this, stateListDrawable);
    }

    /**
     * font.alignment is applied first, and a textAlignment override replaces it entirely. For
     * example, "RIGHT" yields plain Gravity.RIGHT with no vertical part, "middle" is treated like
     * "CENTER", and any other value keeps font.alignment.
     */
    private void applyGravity() {
        setGravity(font.alignment);
        if(textAlignment != null && !textAlignment.equalsIgnoreCase("")){
            if(textAlignment.equalsIgnoreCase("RIGHT")){
                setGravity(Gravity.RIGHT);
            }
            else if(textAlignment.equalsIgnoreCase("LEFT")){
                setGravity(Gravity.LEFT);

            }else if(textAlignment.equalsIgnoreCase("CENTER") || textAlignment.equalsIgnoreCase("middle")){
                setGravity(Gravity.CENTER);

            }else if(textAlignment.equalsIgnoreCase("BOTTOM")){
                setGravity(Gravity.BOTTOM);

            }
        }
    }

    /**
     * Binds the title text resolved against the page data.
     */
    private void bindTitle(NSDictionary buttonProperties, DataPageLayout pg) {

        // A missing or empty title returns without touching the text.
        String strTitle = new String();
        String title = ViewAttributes.getTitle(buttonProperties);
        if (null == title || title.length() <= 0) {
            return;
        }
        // The resolved title then goes through setTextValue, which may resolve again, then
        // formats, localizes and stores it.
        strTitle = PageUtils.resolveExpression(pg.getPageData(), title,
                buttonProperties);

        setTextValue(strTitle, pg);
    }

    /**
     * Fills the fields that the constructor's later steps read: action lists, button type, image
     * drawables, font, border, number formats, MobGadget overrides and rotation.
     */
    private void setProperties(NSDictionary buttonProperties) {
        clickActions = ViewAttributes.getAction(buttonProperties, "clicked");
        ViewAttributes.getAction(buttonProperties, "flick");

        // flickLRActions fire on a left-to-right fling and flickRLActions on a right-to-left
        // fling; either list may be null.
        flickLRActions = ViewAttributes.getAction(buttonProperties, "flickLR");
        flickRLActions = ViewAttributes.getAction(buttonProperties, "flickRL");

        buttonType = ViewAttributes.getButtonType(buttonProperties);

        //image background
        NSDictionary normalImageRec = (NSDictionary) buttonProperties.objectForKey("normalBackgroundImage");

        // A normal image file name containing a placeholder is resolved against page data. When
        // that gives a non-null value and a parent record exists, the parent record result
        // replaces it.
        if(normalImageRec != null){
            if (normalImageRec.containsKey("filename")){
                String imageName = PageUtils.getStringValue(normalImageRec, "filename");
                if(PageUtils.containsPlaceholder(imageName)){
                    String pageData = PageUtils.resolveExpression(page.getPageData(), imageName, null);
                    if (pageData != null) {
                        if (parentRecord != null) {
                            pageData = PageUtils.resolveExpression(parentRecord, imageName, null);
                        }
                    }
                    imageName = pageData;
                }
                // Writes the resolved name back into the properties dictionary the caller passed
                // in, so later reads of normalBackgroundImage see the resolved name.
                normalImageRec.put("filename", new NSString(imageName));
            }
            normalBackgroundDrawable = ImageLoader.getInstance().getImage(normalImageRec);
        }
        // The pressed image is loaded by ViewAttributes without the placeholder resolution used
        // for the normal image.
        pressedBackgroundDrawable = ViewAttributes.getSelectedBackgroundImage(buttonProperties);


        //set font properties
        if (buttonProperties.containsKey("normalFont")) {
            // With normalFont present, alignment starts as LEFT, and verticalAlignment, combined
            // with font.family, replaces it when present.
            font = ViewAttributes.getNormalFont(buttonProperties);
            font.alignment = Gravity.LEFT;
            if(buttonProperties.containsKey("verticalAlignment")){
                font.alignment = PageUtils.parseCombinedGravity(PageUtils.getStringValue(buttonProperties, "verticalAlignment"), font.family);
            }

        } else {
            // Defaults when normalFont is absent: size 12 and left alignment. font.color carries
            // "TailTruncation", which the constructor later checks to choose single-line text.
            font = new UIAttributes.Font();
            font.size = 12;
            font.family = "center";
            font.color = "TailTruncation";
            font.alignment = Gravity.LEFT;
            font.weight = Color.BLACK;
        }
//                Set border weight
        if(buttonProperties.containsKey("borderWeight")){
            // Must be read before applyStyle, since both background builders use borderWeight for
            // the stroke and the insets.
            borderWeight = ViewAttributes.readInt(buttonProperties, "borderWeight");
        }

        //set border color
        boolean hasBorderColor = buttonProperties.containsKey("borderColor");
        if (hasBorderColor) {
            NSDictionary colorRec = (NSDictionary) buttonProperties.objectForKey("borderColor");
            ViewAttributes.readDouble(colorRec, "alpha");
            // Without a borderColor key the field stays 0, which as an Android color int is fully
            // transparent.
            borderColor = ViewAttributes.getBorderColor(buttonProperties, 0);
        }

        if(buttonProperties.containsKey("numberFormat")){
            numberFormat = ViewAttributes.getNumberFormat(buttonProperties);
        }

        if(buttonProperties.containsKey("numberDataType")){
            numberDataType = ViewAttributes.getNumberDataType(buttonProperties);
        }

        if(buttonProperties.containsKey("numDisplayFormat")){
            numDisplayFormat = ViewAttributes.getNumDisplayFormat(buttonProperties);
        }

                // MobGadget.objectNames, propertyNames and propertyValues are read as parallel
                // lists indexed by j. An entry whose object name, resolved against page data if it
                // holds a placeholder, equals this element's name ignoring case overrides the
                // number formats or textAlignment. A later matching entry wins over an earlier
                // one.
                if (MobGadget.objectNames != null) {
                    for (int j = 0; j < MobGadget.objectNames.size(); j++) {
                        String str = MobGadget.objectNames.get(j);
                        if (PageUtils.containsPlaceholder(str)) {
                            str = PageUtils.resolveExpression(page.getPageData(), str, null);
                        }
                        if (elementName.equalsIgnoreCase(str)) {
                            if ("numberFormat".equalsIgnoreCase(MobGadget.propertyNames.get(j))) {
                                numberFormat = MobGadget.propertyValues.get(j);
                            }
                            if ("numberDataType".equalsIgnoreCase(MobGadget.propertyNames.get(j))) {
                                numberDataType = MobGadget.propertyValues.get(j);
                            }
                            if ("numDisplayFormat".equalsIgnoreCase(MobGadget.propertyNames.get(j))) {
                                numDisplayFormat = MobGadget.propertyValues.get(j);
                            }

                            if("verticalAlignment".equalsIgnoreCase(MobGadget.propertyNames.get(j)) || "normalFont.textAlignment".equalsIgnoreCase(MobGadget.propertyNames.get(j))){
                                textAlignment = MobGadget.propertyValues.get(j);
                            }
                        }
                    }
                }

        // rotation must be an NSNumber; it is narrowed from double to float degrees.
        if(buttonProperties.containsKey("frame")) {
            NSDictionary frameProps= (NSDictionary) buttonProperties.objectForKey("frame");
            if(frameProps.containsKey("rotation")){
                NSNumber rotationval = (NSNumber) frameProps.objectForKey("rotation");
                rotation = (float)rotationval.doubleValue();
            }
        }
    }

    /**
     * Lets BaseProperties push new values. Null or non-String values return -1; Strings go through
     * setTextValue and return 1 whatever status that call reports.
     */
    private void registerValueListener() {
        baseProperties.setValueListener(new BaseProperties.mainValueListener() {
            @Override
            public int resolve(DataPageLayout ptag, Object value) {
                // check for string property type title
                if (value == null)
                    return -1;

                String stringValue = null;
                try {
                    // A non-String value makes the cast throw ClassCastException, which is caught
                    // and reported as -1.
                    stringValue = (String) value;
                } catch (Exception e) {
                    return -1;
                }

                setTextValue(stringValue, ptag);
                return 1;
            }
        });
    }


    /**
     * Returns the click actions assigned to the button.
     */
    public NSArray getActions() {
        return clickActions;
    }


    //returns button basic properties
    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    public String getButtonType() {
        return buttonType;
    }

    public NSDictionary getCurrentTileListRecord(){
        return currentTileRecord;
    }

    public String getDynamicVariables() {
        return dynamicVariables;
    }

    /**
     * Returns the variable used in the button title, if any.
     */
    public TemplateResolver getVariable() {
        return variable;
    }

    /**
     * Appends text to the button caption and stores it in the page data.
     */
    public int appendText(String text, DataPageLayout page) {
        // The appended text is not resolved, formatted or localized; the combined caption is
        // stored under elementName through PageUtils.putPageValue rather than putPageData.
        String cap = (String) getText().toString();
        if (cap == null) {
            return -1;
        }
        cap = cap.concat(text);
        setText(cap);

        PageUtils.putPageValue(page, elementName,
                new NSString(getText().toString()));
        return 1;
    }

    /**
     * Only "Round" buttons take a plain background colour. Any other type returns -1 and keeps its
     * background.
     * An empty or unset type counts as "Round", as it does in applyStyle.
     */
    public int setRoundBackgroundColor(int color){
        if(buttonType == null || buttonType.length() == 0 || buttonType.equalsIgnoreCase("Round")){
            setBackgroundColor(color);
        }else {
            return -1;
        }
        return 1;
    }

    /**
     * Sets the button text after resolving variables and applying formats.
     */
    public int setTextValue(String text, DataPageLayout page) {

        // status starts at 1 and becomes -1 on a number-format exception, a date validation
        // failure or a text-decoration exception. A number result of "FormatError" returns -1 at
        // once and leaves the text unchanged.
        int status = 1;
        //variable update
        if (text != null  && TemplateResolver.isDynamic(text)) {
            text = TemplateResolver.resolve((String) text,
                    page.getPageData());
        } else if (text != null && PageUtils.containsPlaceholder(text)) {
            String commonParent = null;
            commonParent =  page.getParentPageName();

            if (commonParent != null) {
                text = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), text, null);
            }else {
                text = PageUtils.resolveExpression(page.getPageData(), text, null);
            }
        }

        // Formatting runs only when both formatters exist and the text is not null. A set number
        // format takes priority, and the date checks run only when no number format is set.
        if(numberFormatter != null && dateFormatter != null && text != null){
            if(numberFormatter.isFormatSet()){
                try {
                    // An exception from the number formatter keeps the unformatted text and only
                    // sets status to -1.
                    String format2 = numberFormatter.format2(text);
                    if(format2.equalsIgnoreCase("FormatError")){
                        return -1;
                    }else {
                        text = format2;
                    }
                }
                catch (Exception e) {
                    status = -1;
                }
            }else{
                //Check if current date checked and date format is given
                if(dateFormatter.isFormatSet() && text.contains("__NOW__"))
                {
                    // __NOW__ anywhere in the text replaces the whole text with the current date,
                    // formatted when a date format is set.
                    text = dateFormatter.formatDate(DateFormatter.getNowValue());
                }

                //If current date is checked and date format is not given
                else if(!dateFormatter.isFormatSet() && text.contains("__NOW__"))
                {
                    text = DateFormatter.getNowValue();
                }

                else if(dateFormatter.isFormatSet() && !text.contains("__NOW__"))
                {
                    // With a set date format and no __NOW__, formatDate is used only for
                    // validation: the text stays unformatted and a "DATEFORMATERROR" result only
                    // sets status to -1.
                    if(dateFormatter.formatDate(text).contentEquals("DATEFORMATERROR")){
                        status = -1;
                    }
                }

                else if(!dateFormatter.isFormatSet() && !text.contains("__NOW__"))
                {


                }

            }
        }

        //set underline and strikeout on given text.
        try {
            // Underline and strikeout are OR-ed into the paint flags and never cleared here, so a
            // later call cannot remove them. Any exception while reading these properties only
            // sets status to -1.
            String underLineField = PageUtils.getStringValue(properties, "underline");
            if (properties.containsKey("underline") && underLineField.equalsIgnoreCase("true")) {
                    setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        }catch(Exception e){
            status = -1;
        }

        try {
            String strikeOutField = PageUtils.getStringValue(properties, "strikeout");
            if (properties.containsKey("strikeout") && strikeOutField.equalsIgnoreCase("true")) {
                    setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }catch(Exception e){
            status = -1;
        }

        // An escaped newline in the data, a backslash followed by n, becomes a real line break and
        // switches font.color to "WordWrap". The constructor's later check then allows several
        // lines.
        if(text != null && text.contains("\\n")) {
            text = text.replace("\\n", "\n");
            font.color = "WordWrap";
        }

        if (text != null) {
            // Localization runs after formatting, so the shown text, the baseProperties value and
            // the page data all hold the localized text.
            text =     AppMgr.getInstance().localize(text);
            setText(text);
            baseProperties.setValue(text);
        }

        // A null page skips the write-back while the text is still shown; otherwise the text is
        // stored under elementName and removeUpdatedKey is called for the same key.
        if (page != null && text != null) {
            page.putPageData(elementName, new NSString(text));
            page.removeUpdatedKey(elementName);
        }

        return status;
    }

    // change the font size of the button
    public void setFontSize(float size) {
        this.setTextSize(size);

    }

    /**
     * Changes the typeface of the button.
     */
    public void setTypeFace(int typeface) {
        // Loads the typeface for fontFamily with the given style, so fontFamily must already be
        // assigned, as the constructor does before applyFont.
        this.setTypeface(new PageUtils().loadTypeface(fontFamily, typeface), typeface);
    }

    //change the text color of the button
    public void setFontColor(int color) {
        this.setTextColor(color);

    }

    /**
     * Changes how the text is ellipsized.
     */
    public void setEllipsizeBtn(TextUtils.TruncateAt truncateAt) {
        setEllipsize(truncateAt);
    }

    /**
     * Replaces the whole background, including any state list or image, with one rectangle: the
     * backgroundColor fill or white, stroked in the given color at the current borderWeight. The
     * pressed state and corner radius are not kept.
     */
    public void setBorderColor(int color) {
        //set background for button
        int borWidth = borderWeight;
        GradientDrawable clrdrawable1;
        if (properties != null && properties.containsKey("backgroundColor")) {
            int bgColor = ViewAttributes.getBackgroundColor(properties, 0);
            clrdrawable1 =  new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {bgColor, bgColor});
        } else {
            clrdrawable1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.WHITE, Color.WHITE});
        }
        clrdrawable1.setShape(GradientDrawable.RECTANGLE); // rectangle shape for button
        clrdrawable1.setStroke(borWidth, color);
        setBackground(clrdrawable1);
    }

    /**
     * Keeps the reference handed in. Null clears the tile record, so later clicks take the
     * non-tile path.
     */
    public void setCurrentTileListRecord(NSDictionary selectedRecord){
        currentTileRecord = new NSDictionary();
        currentTileRecord = selectedRecord;
    }


    public void setDynamicVariables(String str){
        dynamicVariables = str;
    }

    /**
     * Padding comes as strings that MobGadget entries named padding.top, padding.left,
     * padding.right and padding.bottom may override. All four sides must then parse as integers,
     * or parseInt throws.
     */
    public void setpadding(NSDictionary buttonProperties){
        if(buttonProperties.containsKey("padding")) {
            NSDictionary paddings= (NSDictionary) buttonProperties.objectForKey("padding");
            String pRight = PageUtils.getStringValue(paddings,"right");
            String pLeft = PageUtils.getStringValue(paddings, "left");
            String pTop = PageUtils.getStringValue(paddings,"top");
            String pBottom = PageUtils.getStringValue(paddings,"bottom");

            if(MobGadget.objectNames != null) {
                for (int i = 0; i < MobGadget.objectNames.size(); i++) {
                    String str = MobGadget.objectNames.get(i);
                    if (PageUtils.containsPlaceholder(str)) {
                        str = PageUtils.resolveExpression(page.getPageData(), str, null);
                    }
                    if (elementName.equalsIgnoreCase(str)) {
                        if ("padding.top".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                            pTop = MobGadget.propertyValues.get(i);
                        }
                        if ("padding.left".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                            pLeft = MobGadget.propertyValues.get(i);
                        }
                        if ("padding.right".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                            pRight = MobGadget.propertyValues.get(i);
                        }
                        if ("padding.bottom".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                            pBottom = MobGadget.propertyValues.get(i);
                        }
                    }
                }
            }

            int dispwidth = ScreenMetrics.getInstance().getCurrentWidth();
            int dispheight = ScreenMetrics.getInstance().getCurrentHeight();
            // Padding is multiplied by 3 on screens of at least 1000x1700 and by 2 on screens of
            // at least 600x1000; e.g. left "5" becomes 15 or 10, and smaller screens keep 5.
            if(dispwidth >= 1000 && dispheight >= 1700){

                pRight = String.valueOf(3 * Integer.parseInt(pRight));
                pLeft = String.valueOf(3 * Integer.parseInt(pLeft));
                pTop = String.valueOf(3 * Integer.parseInt(pTop));
                pBottom = String.valueOf(3 * Integer.parseInt(pBottom));

            } else if (dispwidth >= 600 && dispheight >= 1000) {
                pRight = String.valueOf(2 * Integer.parseInt(pRight));
                pLeft = String.valueOf(2 * Integer.parseInt(pLeft));
                pTop = String.valueOf(2 * Integer.parseInt(pTop));
                pBottom = String.valueOf(2 * Integer.parseInt(pBottom));

            }
            this.setPadding(Integer.parseInt(pLeft), Integer.parseInt(pTop), Integer.parseInt(pRight), Integer.parseInt(pBottom));
        }
    }
    /**
     * Same effect as setCurrentTileListRecord.
     */
    public void updateTileRecord(NSDictionary propertyMap) {
        setCurrentTileListRecord(propertyMap);
    }

    /**
     * Inner class so it can read the button's flick actions and elementName. Each touch event goes
     * to its GestureDetector, and the detector's result is returned as the touch result.
     */
    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        GestureDetector gestureDetector;

        public SwipeGestureListener(Context context) {
            this(context, null);
        }

        /**
         * A null detector is replaced with one that reports back to this listener.
         */
        public SwipeGestureListener(Context c, GestureDetector gd) {

            //gesture handler
            if (gd == null)
                gd = new GestureDetector(c, this);

            gestureDetector = gd;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {

            // A vertical travel over 250 px takes the vertical branch, which returns false for a
            // diagonal move (horizontal travel also over 250) or a slow one (|velocityY| < 200)
            // and otherwise sends no actions.
            if (Math.abs(e1.getY() - e2.getY()) > 250){

                if(Math.abs(e1.getX() - e2.getX()) > 250)
                    return false;

                //Check for the swipe speed limit.
                if(Math.abs(velocityY) < 200)
                    return false;

                if (e1.getY() - e2.getY() > 120) {	        	//FlingUp
                }else if (e1.getY() - e2.getY() == 120) {	//Straight
                } else if (e2.getY() - e1.getY() > 120) { 	//FlingDown
                }else if (e2.getY() - e1.getY() == 120) {	//Straight
                }

            }else{

                //Check for the swipe speed limit.
                if(Math.abs(velocityX) < 200)
                    return false;

                //FlingLeft
                if (e1.getX() - e2.getX() > 120) {

                    //handle my actions here
                    if(flickRLActions != null)
                        ActionMgr.getInstance().sendActionMessage(flickRLActions, 2);

                    // Reached for a right-to-left fling with |velocityX| of at least 200 and more
                    // than 120 px of travel, e.g. x 400 to 200 at -900 px/s. Gadget-event keys are
                    // matched only on the part before the first '$', so matching lists fire for
                    // either direction.
                    if ( MobGadget.gadgetEvents != null ) {
                        Set<String> events =  MobGadget.gadgetEvents.keySet();
                        ArrayList<NSArray> actionns = null;
                        for (String k: events) {
                            String[] elem = k.split("\\$");
                            if(elementName.equalsIgnoreCase(elem[0])) {
                                actionns = (ArrayList<NSArray>) (ArrayList) MobGadget.gadgetEvents.get(k);
                                for (NSArray aa:  actionns) {
                                    ActionMgr.getInstance().sendActionMessage(aa, 2);
                                }
                            }
                        }

                    }
                    //FlingRight
                } else if (e2.getX() - e1.getX() > 120) {


                    //handle my actions here
                    if (flickLRActions != null)
                        ActionMgr.getInstance().sendActionMessage(flickLRActions, 2);

                    // Same gadget-event dispatch as the right-to-left branch, run after
                    // flickLRActions.
                    if ( MobGadget.gadgetEvents != null ) {
                        Set<String> events =  MobGadget.gadgetEvents.keySet();
                        ArrayList<NSArray> actionns = null;
                        for (String k: events) {
                            String[] elem = k.split("\\$");
                            if(elementName.equalsIgnoreCase(elem[0])) {
                                actionns = (ArrayList<NSArray>) (ArrayList) MobGadget.gadgetEvents.get(k);
                                for (NSArray aa:  actionns) {
                                    ActionMgr.getInstance().sendActionMessage(aa, 2);
                                }
                            }
                        }

                    }
                }
            }
            // After any actions were sent, the result comes from SimpleOnGestureListener.onFling,
            // which returns false.
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every touch on the button passes through the detector; the button's click handling
            // works alongside it.
            return gestureDetector.onTouchEvent(event);
        }

    }
}
