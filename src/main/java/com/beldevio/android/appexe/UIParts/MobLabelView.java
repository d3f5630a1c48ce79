/*
 * Shows one text value from a plist-dictionary model as an Android label: a LinearLayout with a
 * single TextView inside. The constructor must run in a set order. It reads the model in
 * setProperties and applies overrides from the static MobGadget lists. It then builds the number
 * and date formatters, the background, the typeface, the listeners and the padding. Text reaches
 * the view through updateText, whether from the model, the bound TemplateResolver callback, the
 * BaseProperties value listener or appendText. updateText resolves templates and placeholders,
 * formats the value as a date or number, evaluates the "@@" functions and localizes the result. It
 * then shows the text and writes it to BaseProperties and the page's updated, page and db data.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.google.common.collect.Multimap;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.format.DateFormatter;
import com.beldevio.android.appexe.UIParts.format.ValueFormatter;
import com.beldevio.android.appexe.UIParts.variables.StringCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.Logger;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
     * MobLabel is LinearLayout wrapping a TextView
     */
    public class MobLabelView extends LinearLayout {

        /**
         * Stroke colour for the border layer; set from "borderColor" in setProperties and replaced
         * by updateBorderColor.
         */
        private int borderColor;
        /**
         * Taken from the model key "borderWeight". It serves as the stroke width, the inset of the
         * fill and the outer padding in applyBackground. A value above 0, together with a
         * borderAlpha above 0, selects the layered border background.
         */
        private int borderWidth;
        /**
         * Raw corner radius from the model; applyBackground scales it through ScreenMetrics with
         * the page frame, and 0 gives square or flat backgrounds.
         */
        private int cornerRadius = 0;
        /**
         * Alpha read from the "borderColor" dictionary; only its sign matters here, as a gate for
         * drawing the border.
         */
        private double borderAlpha;
        private int backgroundColor;
        /**
         * Ceiling of the model's background alpha, so 0.3 becomes 1 and only an alpha of exactly 0
         * stays 0.
         */
        private int backgroundAlpha;

        /**
         * Horizontal alignment word from font.textAlignment or a gadget override;
         * applyTextSettings recognises RIGHT, LEFT, CENTER/middle and BOTTOM, case-insensitively.
         */
        private String textAlignment;
        /**
         * Degrees from frame.rotation, passed to View.setRotation at the end of the constructor.
         */
        private float rotation;

        /**
         * Per-view holder created with the page; it keeps the current value, frame, hidden state,
         * rotate settings and the value listener registered below.
         */
        private BaseProperties baseProperties;
        /**
         * Set only when the model text contains a placeholder or a dynamic template, so
         * getVariable returns null for plain labels.
         */
        private TemplateResolver boundVariable;

        private DateFormatter dateFormatter;
        private ValueFormatter numberFormatter;

        /**
         * These four format strings keep the "FormatNotSet" sentinel unless the model or a gadget
         * override supplies a value; setProperties compares dateFormat against it
         * case-insensitively.
         */
        private String numberFormat = "FormatNotSet";
        private String numberDataType = "FormatNotSet";
        private String numDisplayFormat = "FormatNotSet";
        private String dateFormat = "FormatNotSet";
        /**
         * "LinkLabel" (any case) turns on link handling, clickability and multi-line text; any
         * other value gives a plain single-line label.
         */
        private String viewType = "Label";
        /**
         * Target opened by linkClickListener; it is read from the model and resolved only for
         * LinkLabel views.
         */
        private String link = "";
        /**
         * When non-null at initDateFormatter time, the date formatter is built in "custom" mode
         * instead of "date" mode.
         */
        private String customDateFormat = null;
        private String dateDataType;
        /**
         * The strings "true"/"false" from the font dictionary; their pair picks BOLD, ITALIC,
         * BOLD_ITALIC or NORMAL in the constructor.
         */
        private String fontWeight = "false";
        private String fontStyle = "false";
        private DataPageLayout page;
        /**
         * Public copy of elementName, assigned once in the constructor.
         */
        public String elementKey;
        /**
         * Never null after setProperties. alignment holds the gravity applied last by
         * applyVerticalAlignment. weight is given a colour int (Color.BLACK by default) and is
         * used as the shadow colour.
         */
        private UIAttributes.Font font;
        /**
         * The model dictionary, kept so updateText and the listeners can resolve templates against
         * it and read keys such as trim, underline and dateFormat.
         */
        private NSDictionary elementData;
        /**
         * When tabs are enabled, the bound-variable callback applies a value only while this is
         * true, and resets it after one update.
         */
        public boolean skipNextUpdate = false;
        /**
         * Typeface name for setTypeFace; it defaults to "system" and must be set before
         * setTypeFace is called.
         */
        private String fontName;
        private String elementName;

        /**
         * When false, initTextView attaches an empty click listener to the outer layout.
         */
        private boolean interactive = false;

        /**
         * Opens the link and runs the actions bound to this label
         */
        View.OnClickListener linkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!link.startsWith("http://") && !link.startsWith("https://")) {
                    link = "http://" + link;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                AppExeMain.getInstance().startActivity(intent);
                // gadgetEvents keys have the form name$event. Only the part before the first "$"
                // is compared, case-insensitively, with elementName, so the key "title$tap" fires
                // for a label named "Title". Every NSArray under a matching key is sent with code
                // 2.
                Multimap<String, NSArray> actions = MobGadget.gadgetEvents;
                if (actions != null) {
                    for (String key : actions.keySet()) {
                        String[] keyParts = key.split("\\$");
                        if (elementName.equalsIgnoreCase(keyParts[0])) {
                            for (NSArray action : MobGadget.gadgetEvents.get(key)) {
                                ActionMgr.getInstance().sendActionMessage(action, 2);
                            }
                        }
                    }
                }
            }
        };

        /**
         * Builds the label from its model dictionary. The steps depend on each other's fields, so
         * reordering them changes the result; the notes below give the reasons.
         */
        public MobLabelView(Context context, NSDictionary model, DataPageLayout page, boolean interactive) {
            super(context);
            this.interactive = interactive;
            this.elementData = model;
            this.page = page;

            // The parameter is replaced by the view's own context.
            context = getContext();
            baseProperties = new BaseProperties(page);              // create base properties
            // Base properties are filled before anything reads the frame, for example
            // applyTextSettings uses its height.
            MobUIProperty.applyBaseProperties(this.baseProperties, model, 1); // init base properties
            elementName = ViewAttributes.getName(model);
            elementKey = elementName;
            setId(PageUtils.getViewId(elementName));
            // viewType has to be known before initTextView, which installs LinkMovementMethod only
            // for LinkLabel views.
            if(model.containsKey("viewType")){
                viewType = PageUtils.getStringValue(model, "viewType");
            }

            // Raw "dateFormat" string from the model, read before setProperties. The
            // customDateFormat check there requires it to be non-null, and updateText uses it to
            // pick its date mode.
            this.dateMode2 = PageUtils.getStringValue(model,"dateFormat");
            initTextView(page);
            // Sets up the template binding from the raw "text" key, before any formatting settings
            // exist.
            bindTextValue(model,page);
            setProperties(model);
            // Both formatters are built after setProperties so they see model values and gadget
            // overrides.
            initNumberFormatter();
            initDateFormatter();
            // Uses border, alpha, colour and radius fields filled by setProperties, and the page
            // frame for scaling.
            applyBackground();
            // Reset to "system" before the optional font dictionary lookup, so a model without
            // fontName loads the default face.
            fontName = "system";
            if(model.containsKey("font") && ((NSDictionary)model.objectForKey("font")).containsKey("fontWeight")) {
                fontWeight = PageUtils.getStringValue((NSDictionary)model.objectForKey("font"),"fontWeight");
            }
            if(model.containsKey("font") && ((NSDictionary)model.objectForKey("font")).containsKey("fontStyle")) {
                fontStyle = PageUtils.getStringValue((NSDictionary)model.objectForKey("font"),"fontStyle");
            }
            if(model.containsKey("font") && ((NSDictionary)model.objectForKey("font")).containsKey("fontName")) {
                fontName = PageUtils.getStringValue((NSDictionary)model.objectForKey("font"),"fontName");
            }

            // Only exact true/false combinations (any case) change the typeface; a value such as
            // "bold" leaves the TextView's default face.
            if(fontWeight.equalsIgnoreCase("true") && fontStyle.equalsIgnoreCase("false")){
                setTypeFace(Typeface.BOLD);
            } else if(fontWeight.equalsIgnoreCase("false") && fontStyle.equalsIgnoreCase("true")){
                setTypeFace(Typeface.ITALIC);
            } else if (fontWeight.equalsIgnoreCase("true") && fontStyle.equalsIgnoreCase("true")){
                setTypeFace(Typeface.BOLD_ITALIC);
            } else if (fontWeight.equalsIgnoreCase("false") && fontStyle.equalsIgnoreCase("false")){
                setTypeFace(Typeface.NORMAL);
            }
            // Runs after the typeface so font settings and gravity are applied to the final face.
            applyTextSettings();
            registerValueListener();
            // The TextView is attached only after its settings are complete.
            addView(textView);
            // With tabs enabled the initial text is not set here; text then arrives through the
            // bound-variable callback when skipNextUpdate allows it, or through the value
            // listener.
            if(!PageManager.tabsEnabled){
                applyInitialText(model, page);
            }
            baseProperties.applyHiddenState(this,model);
            // Padding goes on the inner TextView; applyBackground may already have padded the
            // outer layout by the border width.
            setpadding(model);
            // Only text that already spans more than one line gets a scrolling movement method.
            if(textView.getLineCount()>1){
                textView.setMovementMethod(new ScrollingMovementMethod());
            }

            // Link labels become focusable and clickable on both the layout and the TextView,
            // undoing the defaults from initTextView.
            if (viewType.equalsIgnoreCase("LinkLabel")) {
                setFocusable(true);
                setClickable(true);
                textView.setClickable(true);
                textView.setFocusable(true);
                if(model.containsKey("link")) {
                    link = PageUtils.getStringValue(model,"link");
                }
                // Dynamic templates are resolved against the model; otherwise placeholders are
                // resolved against the page data, which needs page to be non-null.
                if(link != null && TemplateResolver.isDynamic(link)) {
                    link =  TemplateResolver.resolve(link,model);
                } else if(link != null && PageUtils.containsPlaceholder(link)) {
                    link =  PageUtils.resolveExpression(page.getPageData(),link,null);
                }
                textView.setOnClickListener(linkClickListener);
            }
            String underline = PageUtils.getStringValue(model, "underline");
            // Paint flags are OR-ed, so underline and strike-through can both be on.
            if(model.containsKey("underline")&& underline.equalsIgnoreCase("true")){
                textView.setPaintFlags(textView.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);
            }
            String strikeout = PageUtils.getStringValue(model, "strikeout");
            if(model.containsKey("strikeout")&& strikeout.equalsIgnoreCase("true")){
                textView.setPaintFlags(textView.getPaintFlags() |Paint.STRIKE_THRU_TEXT_FLAG);
            }
            setRotation(rotation);

            // Shadow sizes scale with densityDpi/160: at 480 dpi the factor is 3, giving radius 12
            // and offsets of 9 px. Any exception is only logged, so construction continues.
            try{
                if(model.containsKey("textShadow")&& PageUtils.getStringValue(model, "textShadow").equalsIgnoreCase("true")){
                    displayMetrics = AppExeMain.getInstance().getResources().getDisplayMetrics();
                    float d = displayMetrics.densityDpi;
                    textView.setShadowLayer(d/160f * 4,d/160f * 3, d/160f * 3,this.font.weight);
                }
            }catch (Exception e){
                Logger.e(e);
            }
        }
        /**
         * Filled only when a text shadow is requested.
         */
        DisplayMetrics displayMetrics;

        /**
         * Makes the layout fill its parent and creates the TextView, non-clickable and
         * non-focusable by default; the constructor later re-enables this for link labels.
         */
        private void initTextView(final DataPageLayout page) {
            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setFocusable(false);
            setClickable(false);
            if (!interactive) {
                // Android's setOnClickListener makes the layout clickable again, so taps on a
                // non-interactive label end here with no action.
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
            }
            // The TextView is created with the app context from AppMgr, not the context passed to
            // the constructor.
            textView = new TextView(AppMgr.getInstance().getContext());
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            textView.setClickable(false);
            textView.setFocusable(false);
            textView.setEnabled(true);
            // Transparent so the outer layout's background, border and corners show through.
            textView.setBackgroundColor(Color.TRANSPARENT);
            if (viewType.equalsIgnoreCase("LinkLabel")) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        /**
         * SetText Binds Values to the Dynamic Text
         * @param props
         * @param page
         */

        private void bindTextValue(NSDictionary props, DataPageLayout page) {
            String tmpData = PageUtils.getStringValue(props,"text");
            if (tmpData != null && (PageUtils.containsPlaceholder(tmpData) || TemplateResolver.isDynamic(tmpData))) {
                page.putParam(elementName,tmpData);
                StringCallback valueListener = new StringCallback() {
                    @Override
                    public void onResult(String val) {
                        // Null results are ignored. Without tabs every value is shown; with tabs
                        // only the value that arrives while skipNextUpdate is true is shown.
                        if(val != null) {
                            if (!PageManager.tabsEnabled || skipNextUpdate) {
                                updateText(val, MobLabelView.this.page);
                                baseProperties.setValue(val);
                                skipNextUpdate = false;
                            }
                        }
                    }
                };

                boundVariable = new TemplateResolver(tmpData, valueListener);
            }

        }

        /**
         * Chooses among three backgrounds. A bordered layer stack is used when borderWidth and
         * borderAlpha are both above 0. Otherwise a rounded solid shape is used when the scaled
         * radius is above 0, and a flat colour when it is not. The flat-colour cases return early
         * and skip ImageLoader.
         */
        private void applyBackground() {
            Drawable d;
            float rounding = ScreenMetrics.getInstance().scaleHeightWithFrameBars(this.cornerRadius,this.page.getFrame());
            GradientDrawable gdBackGround;
            if ((this.borderWidth > 0) && (this.borderAlpha > 0)) {
                // A three-stop gradient of one colour gives a solid fill that can take a corner
                // radius.
                gdBackGround = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {this.backgroundColor,
                                this.backgroundColor, this.backgroundColor});
                GradientDrawable gdBorder = new GradientDrawable();
                GradientDrawable gradientDrawable = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {0,0,0});

                gdBackGround.setCornerRadius(rounding);
                gdBorder.setCornerRadius(rounding);
                gdBorder.setSize(this.borderWidth,this.borderWidth);
                // The border is drawn as a stroke on the bottom layer; the middle layer insets the
                // fill by the same width on every side, so with width 2 the fill starts 2 px in.
                gdBorder.setStroke(this.borderWidth, this.borderColor);

                Drawable[] drawables = new Drawable[] {
                        gdBorder,
                        new InsetDrawable(gdBackGround,this.borderWidth,this.borderWidth,this.borderWidth,this.borderWidth),
                        gradientDrawable};

                LayerDrawable ld = new LayerDrawable(drawables);
                // Outer padding equals the border width so the TextView does not cover the stroke.
                this.setPadding(this.borderWidth,this.borderWidth,this.borderWidth,this.borderWidth);

                d = ld;
            } else if ((this.backgroundAlpha > 0) && (this.borderWidth==0)) {
                if (rounding > 0) {
                    gdBackGround = new GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[] {this.backgroundColor,
                                    this.backgroundColor, this.backgroundColor});
                    gdBackGround.setCornerRadius(rounding);
                    d = gdBackGround;
                } else {
                    setBackgroundColor(this.backgroundColor); // handle backgroundColor
                    return;
                }
            } else {
                if (rounding > 0) {
                    gdBackGround = new GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[] {this.backgroundColor,
                                    this.backgroundColor, this.backgroundColor});
                    gdBackGround.setCornerRadius(rounding);
                    d = gdBackGround;
                } else {
                    setBackgroundColor(this.backgroundColor); // handle backgroundColor
                    return;
                }
            }
            // Only the drawables built above reach this line; the flat-colour paths have already
            // returned.
            ImageLoader.setViewBackground(this,d);
        }


        /**
         * A custom pattern, from the model or a gadget override, takes precedence; otherwise
         * dateFormat, possibly still the sentinel, is used in "date" mode.
         */
        private void initDateFormatter()
        {
            this.dateFormatter = (this.customDateFormat != null) ?
                    new DateFormatter(this.customDateFormat, "custom") :
                    new DateFormatter(this.dateFormat, "date");

        }

        /**
         * Non-link labels are forced to a single line. The font is then applied using the frame
         * height and the text already in the TextView, before alignment.
         */
        private void applyTextSettings()
        {

            if (!viewType.equalsIgnoreCase("LinkLabel")) {
                textView.setSingleLine(true);
            }
            String text = textView.getText().toString();
            PageUtils.applyFontToView(this, this.font, this.baseProperties.getFrame().height, text);

            // Alignment from textAlignment is set only when one was given.
            // applyVerticalAlignment runs last, so font.alignment decides the final gravity.
            if (this.textAlignment != null) {
                // Strings outside these five leave the gravity unchanged.
                if (this.textAlignment.equalsIgnoreCase("RIGHT")) {
                    textView.setGravity(Gravity.RIGHT);
                }
                else if (this.textAlignment.equalsIgnoreCase("LEFT")) {
                    textView.setGravity(Gravity.LEFT);
                }
                else if (this.textAlignment.equalsIgnoreCase("CENTER") || this.textAlignment.equalsIgnoreCase("middle")) {
                    textView.setGravity(Gravity.CENTER);
                }
                else if (this.textAlignment.equalsIgnoreCase("BOTTOM")) {
                    textView.setGravity(Gravity.BOTTOM);
                }
            }


            applyVerticalAlignment();
        }

        /**
         * Built from the three number settings, each either the sentinel or a model or gadget
         * value.
         */
        private void initNumberFormatter()
        {
            this.numberFormatter = new ValueFormatter(this.numberFormat, this.numberDataType, this.numDisplayFormat);
        }



        /**
         * Apply vertical alignment from the font settings
         */

        private void applyVerticalAlignment() {
            // font.alignment is always set by setProperties: the parsed "verticalAlignment" or
            // Gravity.LEFT.
            textView.setGravity(this.font.alignment);
        }


        /**
         * Apply initial text from props
         * @param props
         * @param page
         */
        private void applyInitialText(NSDictionary props, DataPageLayout page) {
            String text =  new String();
            text = ViewAttributes.getText(props);

            if (text != null && text.length()>0) {
                updateText(text, page);
            }
        }

        /**
         * Listen to change of value
         */
        private void registerValueListener() {

            baseProperties.setValueListener(new BaseProperties.mainValueListener() {
                @Override
                public int resolve(DataPageLayout page, Object vals) {
                    if (vals == null) {
                        return -1;
                    }
                    String value;
                    try {
                        // A non-String value throws ClassCastException here, which is caught and
                        // reported as -1.
                        value = (String) vals;
                    } catch(Exception e) {
                        return -1;
                    }
                    if (TemplateResolver.isDynamic(value)) {
                        value = TemplateResolver.resolve(value,elementData);
                    }
                    if(value==null){
                        return -1;
                    }
                    // For text that contains both "JSON" and "{", only the part from the first "{"
                    // to the next "}" is kept. So "JSON data {a:1} end" becomes "{a:1}".
                    if(value.contains("JSON") && value.contains("{"))
                    {
                        String output = value.split("\\{")[1];   // part after the first opening brace
                        output = output.split("\\}")[0];   // part before the first closing brace
                        output = "{"+output+"}";
                        value = output;
                        updateText(value, page);
                    }
                    updateText(value, page);
                    return 1;
                }
            });
        }

        /**
         * Created in initTextView; every method that touches it assumes the constructor has run
         * that far.
         */
        public TextView textView;


        /**
         * Read relevant properties
         * @param props
         */
        private void setProperties(NSDictionary props) {

            if(props.containsKey("backgroundColor"))
            {
                // Expects "backgroundColor" to be a dictionary with a numeric "alpha"; another
                // shape throws ClassCastException out of the constructor.
                this.backgroundAlpha = (int) Math.ceil(((NSNumber)((NSDictionary) props.objectForKey("backgroundColor")).objectForKey("alpha")).doubleValue());
                this.backgroundColor = ViewAttributes.getBackgroundColor(props,0);
            }

            if(props.containsKey("font"))
            {
                UIAttributes.Font tmpFont = PageUtils.parseFont((NSDictionary) props.objectForKey("font"));
                this.font = tmpFont;
                if(props.containsKey("verticalAlignment"))
                {
                    // The combined gravity is parsed from "verticalAlignment" together with the
                    // font family string.
                    this.font.alignment = PageUtils.parseCombinedGravity(PageUtils.getStringValue(props, "verticalAlignment"),this.font.family);
                }
                else
                {
                    this.font.alignment = Gravity.LEFT;
                }
            }
            else
            {
                // Without a font dictionary a default font is used: size 12, family "center", left
                // gravity and black as the weight/shadow colour.
                UIAttributes.Font font = new UIAttributes.Font();
                this.font = font;
                font.size = 12f;
                font.family = "center";
                font.alignment = Gravity.LEFT;
                font.weight = Color.BLACK;
            }

            if(props.containsKey("borderWeight"))
            {
                this.borderWidth = ViewAttributes.readInt(props,"borderWeight");
            }

            if(props.containsKey("borderColor"))
            {
                this.borderAlpha = ViewAttributes.readDouble((NSDictionary)props.objectForKey("borderColor"),"alpha");
                this.borderColor = ViewAttributes.getBorderColor(props,0);
            }


            if(props.containsKey("cornerRadius"))
            {
                this.cornerRadius = ViewAttributes.readInt(props,"cornerRadius");
            }

            // The font dictionary is fetched again here only to read its textAlignment.
            NSDictionary tmpFont = null;
            if(props.containsKey("font"))
            {
                tmpFont = (NSDictionary) props.objectForKey("font");
            }

            if(tmpFont != null && tmpFont.containsKey("textAlignment"))
            {
                this.textAlignment = PageUtils.getStringValue(tmpFont, "textAlignment");
            }



            if(props.containsKey("numberFormat")) {
                this.numberFormat = ViewAttributes.getNumberFormat(props);
            }

            if(props.containsKey("numberDataType")) {
                this.numberDataType = ViewAttributes.getNumberDataType(props);
            }


            if(props.containsKey("numDisplayFormat")) {
                this.numDisplayFormat = ViewAttributes.getNumDisplayFormat(props);
            }

            if(props.containsKey("dateFormat")) {
                this.dateFormat = ViewAttributes.getDateFormat(props);

            }

            // customDateFormat is read only when the model has a raw dateFormat and the parsed
            // dateFormat is not the sentinel. A model with customDateFormat but no dateFormat
            // therefore keeps the "date" formatter mode.
            if(props.containsKey("customDateFormat") && dateMode2 != null && !dateFormat.equalsIgnoreCase("formatnotset"))
            {
                this.customDateFormat = ViewAttributes.getCustomDateFormat(props);
                this.dateDataType = PageUtils.getStringValue(props,"dateDataType");
            }

            // MobGadget.objectNames, propertyNames and propertyValues are parallel lists read by
            // index. Names may hold placeholders resolved from page data. Matches against
            // elementName ignore case. Later entries overwrite earlier ones, and all of them win
            // over model values because they run after.
            if (MobGadget.objectNames != null) {
                for (int k = 0; k < MobGadget.objectNames.size(); k++) {
                    String objectName = MobGadget.objectNames.get(k);
                    if(PageUtils.containsPlaceholder(objectName)){
                        objectName = PageUtils.resolveExpression(page.getPageData(),objectName,null);
                    }
                    if (elementName.equalsIgnoreCase(objectName)) {
                        if ("numberFormat".equalsIgnoreCase(MobGadget.propertyNames.get(k))) {
                            numberFormat = MobGadget.propertyValues.get(k);

                        }
                        if ("numberDataType".equalsIgnoreCase(MobGadget.propertyNames.get(k))) {
                            numberDataType = MobGadget.propertyValues.get(k);
                        }
                        if ("numDisplayFormat".equalsIgnoreCase(MobGadget.propertyNames.get(k))) {
                            numDisplayFormat = MobGadget.propertyValues.get(k);
                        }
                        if ("dateFormat".equalsIgnoreCase(MobGadget.propertyNames.get(k))) {
                            dateFormat = MobGadget.propertyValues.get(k);
                        }
                        if ("customDateFormat".equalsIgnoreCase(MobGadget.propertyNames.get(k))) {
                            customDateFormat = MobGadget.propertyValues.get(k);
                        }
                        // Both "verticalAlignment" and "font.textAlignment" overrides land in
                        // textAlignment, not in font.alignment.
                        if ("verticalAlignment".equalsIgnoreCase(MobGadget.propertyNames.get(k))) {
                            textAlignment = MobGadget.propertyValues.get(k);
                        }
                        if ("font.textAlignment".equalsIgnoreCase(MobGadget.propertyNames.get(k))) {
                            textAlignment = MobGadget.propertyValues.get(k);
                        }

                    }
                }
            }
            // Rotation is read only when the frame dictionary has a "rotation" number.
            if(props.containsKey("frame"))
            {
                NSDictionary tmpModel = (NSDictionary) props.objectForKey("frame");
                if(tmpModel.containsKey("rotation"))
                {
                    this.rotation = (float) ((NSNumber)tmpModel.objectForKey("rotation")).doubleValue();
                }
            }
        }

        /**
         * Resolves and formats the text, shows it and stores it in the page data
         */
         public int updateText(String text, DataPageLayout page) {

            try{
                // Numbers in exponent form pass through BigDecimal, so "1.5E-3" becomes "0.0015".
                // Text that is not a number, or null text, throws; the error is logged and the
                // text is left as it was.
                if(text.contains(".") && text.contains("E"))
                {
                    BigDecimal big1 = new BigDecimal(text);
                    String decount = String.valueOf(big1);
                    text = decount;
                }
            }catch(Exception e){
                Logger.log("Label Exception",e.getMessage());
            }

            // Instance used for the "@@" evaluators below.
            PageUtils pageUtils = new PageUtils();
            int result = 1;
            // returnCode stays -1 unless the strikeout step completes, and then it copies result;
            // result drops to -1 when any later step throws.
            int returnCode = -1;
            String val = null;
            // set when resolving failed and the text has to be resolved again below
            boolean fallback = false;

            try{
                if (text != null) {
                    // Texts containing @@REGEXP_LIKE are not resolved here; the later REGEXP_LIKE
                    // step handles them.
                    if (PageUtils.containsPlaceholder(text) && !text.contains("@@REGEXP_LIKE")) {
                        text = PageUtils.resolveExpression(page.getPageData(),text,null);
                    }
                }
            } catch(Exception e) {
                fallback = true;
            }

            if (!fallback) {
                // Three modes come from the raw model dateFormat: "custom" (any case), any other
                // non-null value, or null for the general path.
                if((this.dateMode2!=null)&&this.dateMode2.equalsIgnoreCase("custom")) {
                    try {
                        // An exact "__NOW__" becomes the current date through the formatter's own
                        // formatter object.
                        if(text.equalsIgnoreCase("__NOW__")){
                            val = this.dateFormatter.formatter.format(new Date());
                        }else{
                            try{
                                // Previous-day and next-day markers are expanded before the date
                                // check, so the formatter sees the resulting date text.
                                if(text.contains("@@PREV_DATE")){
                                    text = pageUtils.evaluatePreviousDay(text);
                                }
                            }catch(Exception e){
                                result = -1;
                            }
                            try{
                                if(text.contains("@@NEXT_DATE")) {
                                    text = pageUtils.evaluateNextDay(text);
                                }
                            }catch(Exception e){
                                result = -1;
                            }

                            // Only text containing "-", "/" or ":" is treated as a date, resolved
                            // again and formatted with customDateFormat and dateDataType. An
                            // embedded "__NOW__" in other text is replaced with the raw now value,
                            // and val stays null.
                            if (text.contains("-")||text.contains("/")||text.contains(":")) {
                                if (TemplateResolver.isDynamic(text)) {
                                    text = TemplateResolver.resolve(text, null);
                                }
                                if (text != null && PageUtils.containsPlaceholder(text)) {
                                    text = PageUtils.resolveExpression(page.getPageData(), text, null);
                                }
                                val = this.dateFormatter.formatValue(text, this.customDateFormat, this.dateDataType);
                            }  else if(text.contains("__NOW__")){
                                text = text.replace("__NOW__", DateFormatter.getNowValue());
                            }
                        }
                    } catch(Exception e) {
                        val = null;
                        fallback = true;
                    }
                }else if(this.dateMode2!=null) {
                    try {
                        if (TemplateResolver.isDynamic(text)) {
                            text = TemplateResolver.resolve(text, null);
                        }
                        if (text != null && PageUtils.containsPlaceholder(text)) {
                            text = PageUtils.resolveExpression(page.getPageData(), text, null);
                        }
                        val = this.dateFormatter.formatValue(text, this.dateMode2, this.dateDataType);
                    } catch(Exception e) {
                        val = null;
                    }
                }else{
                    try {
                        if (text != null && TemplateResolver.isDynamic(text)) {
                            text = TemplateResolver.resolve(text,elementData);
                        }else  if (text != null && PageUtils.containsPlaceholder(text) && !text.contains("@@REGEXP_LIKE")) {
                            try {
                                text = PageUtils.resolveExpression(page.getPageData(), text, null);
                            } catch (Exception e) {
                            }
                        }
                        baseProperties.setValue(text);

                        // When no number format is set, or the text is empty, date handling is
                        // attempted instead. It covers only texts with "-", "/", ":" or "__NOW__".
                        if (!this.numberFormatter.isFormatSet() || text.equalsIgnoreCase("")) {
                            if (text.contains("-") || text.contains("/") || text.contains(":") || text.contains("__NOW__")) {
                                if (this.dateFormatter.isFormatSet() && text.contains("__NOW__")) {
                                    String now;
                                    if (elementData.containsKey("dateFormat")) {
                                        String format = PageUtils.getStringValue(elementData, "dateFormat");
                                        // A model dateFormat with "-" or "/" becomes a
                                        // SimpleDateFormat pattern with Y→y and D→d, so
                                        // "DD/MM/YYYY" turns into "dd/MM/yyyy". It uses the AppMgr
                                        // locale.
                                        if (format != null && (format.contains("-") || format.contains("/"))) {
                                            String pattern = format.contains("Y") || format.contains("D")
                                                    ? format.replace("Y", "y").replace("D", "d")
                                                    : format;
                                            now = new SimpleDateFormat(pattern, AppMgr.getInstance().getLocale()).format(new Date());
                                        } else {
                                            now = this.dateFormatter.formatDate(DateFormatter.getNowValue());
                                        }
                                    } else {
                                        now = this.dateFormatter.formatDate(DateFormatter.getNowValue());
                                    }
                                    text = text.replace("__NOW__", now);
                                } else if (this.dateFormatter.isFormatSet() && !text.contains("__NOW__") && !text.contains("@@")) {
                                    val = this.dateFormatter.formatValue(text, this.customDateFormat, this.dateDataType);
                                    if (text.contentEquals("DATEFORMATERROR")) {
                                        result = -1;
                                    }
                                } else if (!this.dateFormatter.isFormatSet() && text.contains("__NOW__") && !text.contains("@@")) {
                                    text = text.replace("__NOW__", DateFormatter.getNowValue());
                                }
                            }
                        } else {
                            try {
                                // A "FormatError" result, in any case, returns -1 at once: nothing
                                // is shown or stored. An exception leaves val null and marks the
                                // result as failed.
                                val = this.numberFormatter.format2(text);
                                if (val.equalsIgnoreCase("FormatError")) {
                                    return -1;
                                }
                            } catch (Exception e) {
                                Logger.e(e);
                                result = -1;
                            }
                        }
                    } catch(Exception e) {
                        val = null;
                        fallback = true;
                    }
                }
            }

            // After a failure earlier the text is resolved once more, in the same order as the
            // general path, and the value is stored.
            if (fallback) {
                if (text != null && TemplateResolver.isDynamic(text)) {
                    text = TemplateResolver.resolve(text,elementData);
                }else if (text != null && PageUtils.containsPlaceholder(text) && !text.contains("@@REGEXP_LIKE")) {
                    try {
                        text = PageUtils.resolveExpression(page.getPageData(), text, null);
                    } catch (Exception ex) {

                    }
                }
                baseProperties.setValue(text);
            }

            try{
                // Whitespace is trimmed only when the model's "trim" is "true"; null text throws
                // here and marks the result as failed.
                if (elementData.containsKey("trim") && PageUtils.getStringValue(elementData, "trim").equalsIgnoreCase("true")) {
                    text = text.trim();
                }
            }catch(Exception e){
                result = -1;
            }

            try{
                if (elementData.containsKey("autocapitalizationType")) {
                    // The model's autocapitalizationType is passed to PageUtils.setCurrentPageId
                    // before formatValueForView runs; any failure is ignored.
                    PageUtils.setCurrentPageId(PageUtils.getStringValue(elementData, "autocapitalizationType"));
                    text = PageUtils.formatValueForView(MobLabelView.class,text, page);
                }
            }catch(Exception e){}

            // Each "@@" function marker is evaluated in this fixed order, each in its own try. A
            // failing step sets result to -1 but leaves the text for the next step, and a step
            // sees the output of all earlier steps.
            try{
                if(text.contains("@@REGEXP_LIKE") )
                {
                    text = pageUtils.evaluateRegexLike(text) +"";
                }
            }catch(Exception e){
                result = -1;
            }

            try{
                if(text.contains("@@LOWER") )
                {
                    text = pageUtils.evaluateLower(text);
                }
            }catch(Exception e){
                result = -1;
            }

            try{
                if(text.contains("@@UPPER") )
                {
                    text = pageUtils.evaluateUpper(text);
                }
            }catch(Exception e){
                result = -1;
            }

            try{
                if(text.contains("@@STRINGLENGTH"))
                {
                    text = pageUtils.evaluateStringLength(text);
                }

            }catch(Exception e){
                result = -1;
            }
            try{
                if(text.contains("@@CHARINDEX"))
                {
                    text = pageUtils.evaluateCharIndex(text)+"";
                }
            }catch(Exception e){
                result = -1;
            }

            try{
                if(text.contains("@@CHR"))
                {
                    text = pageUtils.evaluateChar(text);
                }
            }catch(Exception e){
                result = -1;
            }

            try{
                if(text.contains("@@ASCII")){
                    text = pageUtils.evaluateAscii(text);
                }
            }catch(Exception e){
                result = -1;
            }

            try{
                if(text.contains("@@REPLACE")){
                    text = pageUtils.evaluateReplace(text);
                }
            }catch(Exception e){
                result = -1;
            }

            try{
                if(text.contains("@@SUBSTR")){
                    text = pageUtils.evaluateSubstring(text);
                }
            }catch(Exception e){
                result = -1;
            }

            try{
                if(text.contains("@@RPAD")){
                    text = pageUtils.evaluatePadding(text);
                }
            }catch(Exception e){
                result = -1;
            }

            try{
                if(text.contains("@@CONCAT")){
                    text = pageUtils.evaluateConcat(text);
                }
            }catch(Exception e){
                result = -1;
            }

            try{
                // Date-part markers are matched in upper and lower case; the evaluator's result is
                // converted with toString.
                if(text.contains("@@YEAR") || text.contains("@@year")|| text.contains("@@MONTH") || text.contains("@@month")
                        || text.contains("@@DAY")|| text.contains("@@day")|| text.contains("@@HOUR")|| text.contains("@@hour")
                        || text.contains("@@MINUTE")|| text.contains("@@minute")|| text.contains("@@SECOND")|| text.contains("@@second"))  {
                    text = pageUtils.evaluateDateParts(text).toString();
                }

            }catch(Exception e){
                result = -1;
            }

            try{
                // Previous-day and next-day markers are also handled here for text that did not go
                // through the custom date path.
                if(text.contains("@@PREV_DATE")){
                    text = pageUtils.evaluatePreviousDay(text);
                }
            }catch(Exception e){
                result = -1;
            }

            try{
                if(text.contains("@@NEXT_DATE")) {
                    text = pageUtils.evaluateNextDay(text);
                }

            }catch(Exception e){
                result = -1;
            }

            try{
                if(text.contains("@@DATEDIFF")){
                    // DATEDIFF is the only step in this chain that also receives the page data.
                    text = pageUtils.evaluateDateDiff(text,page.getPageData())+"";
                }
            }catch(Exception e){
                result = -1;
            }

            try{
                if(text.contains("@@WEEK")){
                    text = pageUtils.evaluateWeekNumber(text)+"";
                }
            }catch(Exception e){
                result = -1;
            }

            try{
                if(text.contains("@@DOW")){
                    text = pageUtils.evaluateDayOfWeek(text);
                }
            }catch(Exception e){
                result = -1;
            }

            try{
                if(text.contains("@@WOM")){
                    text = pageUtils.evaluateWeekOfMonth(text);
                }
            }catch(Exception e){
                result = -1;
            }

            try{
                if(text.contains("@@DOM")){
                    text = pageUtils.evaluateDayName(text);
                }
            }catch(Exception e){
                result = -1;
            }

            try{
                if(text.contains("@@MOD")){
                    text = pageUtils.evaluateModulo(text);
                }
            }catch(Exception e){
                result = -1;
            }

            try{
                if(text.contains("@@FLOOR")){
                    text = pageUtils.evaluateFloor(text);
                }
            }catch(Exception e){
                result = -1;
            }

            try{
                if(text.contains("@@ENDOFMONTH")){
                    text = pageUtils.evaluateEndOfMonth(text);
                }
            }catch (Exception e){
                result = -1;
            }

            try {
                // Underline and strike-through are re-applied from the model on every update.
                String underline = PageUtils.getStringValue(elementData, "underline");
                if (elementData.containsKey("underline") && underline.equalsIgnoreCase("true")) {
                    textView.setPaintFlags(textView.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);
                }
            }
            catch(Exception e) {
                result = -1;
            }

            try {
                String strikeout = PageUtils.getStringValue(elementData, "strikeout");
                if (elementData.containsKey("strikeout") && strikeout.equalsIgnoreCase("true")) {
                    textView.setPaintFlags(textView.getPaintFlags() |Paint.STRIKE_THRU_TEXT_FLAG);
                }
                returnCode = result;
            }
            catch(Exception e) {
            }

            // A final resolution pass: dynamic templates against the model, then remaining
            // placeholders evaluated with page data and the model; evaluation errors are ignored.
            if (TemplateResolver.isDynamic(text)) {
                text = TemplateResolver.resolve(text,elementData);

            }
            if (PageUtils.containsPlaceholder(text)) {
                try{
                    text = PageUtils.evaluateExpression(page.getPageData(), text, elementData, false);
                }catch(Exception e){}

            }

                // When a formatted val equals the text, the localized text is shown. A different
                // val is localized and shown instead. With no val, the localized text is shown
                // only if it is no longer a dynamic template, and it is stored in every case.
                if (val != null) {
                    if (val.equals(text)) {
                        text = AppMgr.getInstance().localize(text);

                        textView.setText(text);

                            baseProperties.setValue(text);
                            // For the element "kbd_timer" the text is read as seconds and stored
                            // as milliseconds, so "2.5" gives a delayMillis of 2500. Parse errors
                            // are printed and skipped.
                            if (elementName.equalsIgnoreCase("kbd_timer") && !text.equalsIgnoreCase("")) {
                                try {
                                    int delay = (int) (Float.parseFloat(text) * 1000);
                                    AppExeMain.getInstance().delayMillis = delay;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // For the element "kbd_default" the text must parse as an int to set
                            // AppExeMain's counter; "3" sets 3 and "3.0" is skipped.
                            if (elementName.equalsIgnoreCase("kbd_default") && !text.equalsIgnoreCase("")) {
                                try {
                                    AppExeMain.getInstance().counter = Integer.parseInt(text);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                    } else{
                        // The formatted value is what the user sees and what baseProperties holds;
                        // the timer and counter below still parse the text.
                        String shown = AppMgr.getInstance().localize(val);
                        textView.setText(shown);

                            baseProperties.setValue(shown);
                            if(elementName.equalsIgnoreCase("kbd_timer") && !shown.equalsIgnoreCase("")){
                                try {
                                    int delay = (int) (Float.parseFloat(text) * 1000);
                                    AppExeMain.getInstance().delayMillis = delay;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if(elementName.equalsIgnoreCase("kbd_default") && !shown.equalsIgnoreCase("")){
                                try {
                                    AppExeMain.getInstance().counter = Integer.parseInt(text);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                    }
                } else {
                    text = AppMgr.getInstance().localize(text);


                    if(!TemplateResolver.isDynamic(text)) {

                        textView.setText(text);

                    }

                        baseProperties.setValue(text);
                        if(elementName.equalsIgnoreCase("kbd_timer") && !text.equalsIgnoreCase("")){
                            try {
                                int delay = (int) (Float.parseFloat(text) * 1000);
                                AppExeMain.getInstance().delayMillis = delay;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if(elementName.equalsIgnoreCase("kbd_default") && !text.equalsIgnoreCase("")){
                            try {
                                AppExeMain.getInstance().counter = Integer.parseInt(text);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                }
            // Both branches write the same NSString to the page's updated, page and db data under
            // elementName. They use the page argument, or the current page when it is null, and
            // any exception is ignored.
            try {
                if (page != null) {
                    if (elementData.objectForKey("text") != null && TemplateResolver.isDynamic(elementData.objectForKey("text").toString())){
                        page.putUpdatedData(elementName,new NSString(text));

                        page.putPageData(elementName, new NSString(text));
                        page.putDbData(elementName, new NSString(text));
                    }else{
                        page.putUpdatedData(elementName, new NSString(text));
                        page.putPageData(elementName, new NSString(text));
                        page.putDbData(elementName, new NSString(text));
                    }


                }else{
                    if (TemplateResolver.isDynamic(elementData.objectForKey("text").toString())) {
                        PageUtils.getCurrentPage().putUpdatedData(elementName,new NSString(text));
                        PageUtils.getCurrentPage().putPageData(elementName, new NSString(text));
                        PageUtils.getCurrentPage().putDbData(elementName, new NSString(text));
                    } else{
                        PageUtils.getCurrentPage().putUpdatedData(elementName,new NSString(text));

                        PageUtils.getCurrentPage().putPageData(elementName, new NSString(text));
                        PageUtils.getCurrentPage().putDbData(elementName, new NSString(text));
                    }

                }
            } catch(Exception e) {
            }
            return returnCode;

        }

      /**
       * Appends to the text currently shown and runs the whole updateText pipeline on the joined
       * string, so the old part is formatted again. It returns 1 whatever updateText returns.
       */
      public  int appendText(String text, DataPageLayout page){
            String temp = textView.getText().toString();
            if (temp == null) {
                return -1;
            } else {
                updateText(temp.concat(text), page);
                return 1;
            }
        }

        public BaseProperties getBaseProperties(){
            return baseProperties;
        }


        public String getName(){
            return elementName;
        }

        /**
         * Null when the model text had no placeholder or template.
         */
        public TemplateResolver getVariable() {
            return boundVariable;
        }

        /**
         * Replaces the whole background with a flat colour, dropping any border or corner
         * drawable; the stored colour is used if applyBackground runs again.
         */
        public int updateBackgroundColor(int color){
            this.backgroundColor = color;
            setBackgroundColor(color);
            return 1;
        }

        /**
         * Rebuilds a square-cornered background. The bottom layer is a solid fill in the border
         * colour, not a stroke, and the background fill is inset by borderWidth, so a width of 3
         * shows a 3 px rim. Padding and cornerRadius are not touched.
         */
        public int updateBorderColor(int color) {
            this.borderColor = color;
            GradientDrawable gdBackGround = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {this.backgroundColor,
                            this.backgroundColor});
            GradientDrawable gdBorder = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {this.borderColor,
                            this.borderColor});
            GradientDrawable gradientDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {0,0});
            gdBackGround.setCornerRadius(0);
            gdBorder.setCornerRadius(0);
            gdBorder.setSize(this.borderWidth,this.borderWidth);

            Drawable[] drawables = new Drawable[] {
                    gdBorder,
                    new InsetDrawable(gdBackGround,this.borderWidth,this.borderWidth,this.borderWidth,this.borderWidth),
                    gradientDrawable};

            LayerDrawable ld = new LayerDrawable(drawables);

            ImageLoader.setViewBackground(this,ld);
            return 1;
        }

        /**
         * Rotates the canvas by the angle and pivot from the base properties' rotate settings
         * before the layout draws.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.rotate(getBaseProperties().getRotateSettings().angle,
                    getBaseProperties().getRotateSettings().pivotX,
                    getBaseProperties().getRotateSettings().pivotY);
            super.onDraw(canvas);
        }

        /**
         * Raw "dateFormat" value from the model: "custom" selects the custom date path in
         * updateText, null selects the general path.
         */
        String dateMode2;

        /**
         * Re-runs applyBackground, which can switch background branch and, for a bordered
         * background, reset the outer padding.
         */
        public void setBorderWidth(int borderWidth) {
            this.borderWidth = borderWidth;
            this.applyBackground();
        }

        public void setEllipsize(TextUtils.TruncateAt truncateAt) {
            this.textView.setEllipsize(truncateAt);
        }

        public void setFontColor(int color) {
            this.textView.setTextColor(color);
        }

        public void setFontSize(float size) {
            // TextView.setTextSize treats the value as scaled pixels (sp).
            this.textView.setTextSize(size);
        }

        /**
         * Loads the face for the current fontName with the given style through PageUtils and
         * applies both to the TextView.
         */
        public void setTypeFace(int tf) {

                PageUtils page = new PageUtils();
                Typeface fway = page.loadTypeface(fontName, tf);
                textView.setTypeface(fway, tf);
                textView.invalidate();
            }


        /**
         * Applies padding to the TextView only when the model has a "padding" dictionary; gadget
         * entries named padding.top, padding.left, padding.right or padding.bottom replace single
         * sides.
         */
        public void setpadding(NSDictionary props){
        if(props.containsKey("padding")) {
            NSDictionary tempPadding = (NSDictionary)props.objectForKey("padding");
            String right = PageUtils.getStringValue(tempPadding, "right");
            String left = PageUtils.getStringValue(tempPadding, "left");
            String top = PageUtils.getStringValue(tempPadding, "top");
            String bottom = PageUtils.getStringValue(tempPadding, "bottom");

            int x = ScreenMetrics.getInstance().getCurrentWidth();
            int y = ScreenMetrics.getInstance().getCurrentHeight();

            if (MobGadget.objectNames != null) {
                for (int i = 0; i < MobGadget.objectNames.size(); i++) {
                    String objectName = MobGadget.objectNames.get(i);
                    if(PageUtils.containsPlaceholder(objectName)){
                        objectName = PageUtils.resolveExpression(page.getPageData(),objectName,null);
                    }
                    if (elementName.equalsIgnoreCase(objectName)) {
                        if ("padding.top".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                            top = MobGadget.propertyValues.get(i);
                        }
                        if ("padding.left".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                            left = MobGadget.propertyValues.get(i);
                        }
                        if ("padding.right".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                            right = MobGadget.propertyValues.get(i);
                        }
                        if ("padding.bottom".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                            bottom = MobGadget.propertyValues.get(i);
                        }
                    }
                }
            }

            int rt = 0;
            int lt = 0;
            int tt = 0;
            int bt = 0;
            // The scale factor depends on screen size: 3 when width ≥ 1000 and height ≥ 1700, 2
            // when width ≥ 600 and height ≥ 1000, otherwise 1. On 1080×1920, left "5" becomes 15
            // px. A side that is missing or not an integer, such as "4.5", throws
            // NumberFormatException.
            if (x >= 1000 && y >= 1700) {
                rt = Integer.parseInt(right) * 3;
                lt = Integer.parseInt(left) * 3;
                tt = Integer.parseInt(top) * 3;
                bt = Integer.parseInt(bottom) * 3;
            } else if (x >= 600 && y >= 1000) {
                rt = Integer.parseInt(right) * 2;
                lt = Integer.parseInt(left) * 2;
                tt = Integer.parseInt(top) * 2;
                bt = Integer.parseInt(bottom) * 2;
            } else {
                rt = Integer.parseInt(right);
                lt = Integer.parseInt(left);
                tt = Integer.parseInt(top);
                bt = Integer.parseInt(bottom);
            }
            textView.setPadding(lt, tt, rt, bt);
        }
        }
    }
