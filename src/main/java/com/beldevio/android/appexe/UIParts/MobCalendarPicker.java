/*
 * Renders a date field as a horizontal layout holding a text view and, optionally, a calendar
 * icon, configured from a property list dictionary. Tapping the container opens a dialog with a
 * CustomCalendarView, limited by the parsed minimum and maximum ranges and by the optional
 * Japanese era mode. When the dialog closes with a selection, the date goes through setValue as
 * year-month-day text and the "valueChanged" actions are sent. setValue is also reached from the
 * initial "selectedDate", from the TemplateResolver callback and from the BaseProperties value
 * listener. It resolves, formats and displays the value, then writes it into the page's updated,
 * page and database data under the component name.
 */
package com.beldevio.android.appexe.UIParts;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.format.DateFormatter;
import com.beldevio.android.appexe.UIParts.variables.StringCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class MobCalendarPicker extends LinearLayout {
    private NSDictionary properties;
    private BaseProperties baseProperties;
    private DataPageLayout pageContext;
    private String componentName;
    /**
     * customDateFormat, when set, takes priority over displayFormat in setValue. After range
     * parsing, minRangeValue and maxRangeValue hold a bare count, the marker "-2" or "-3", or the
     * raw property string.
     */
    private String customDateFormat = null, maxRangeValue, minRangeValue, placeholder, displayFormat;
    /**
     * These flags are handed to the calendar view's range setters with the values above. The
     * "absolute" flags are false only for the relative "before"/"after" forms, and the "in months"
     * flags choose months over days for those forms.
     */
    private boolean minAbsolute = false, maxAbsolute = false, minInMonths = false, maxInMonths = false;
    private String type;
    private String showIcon;
    private String japaneseEra;
    private TemplateResolver variable;
    private DateFormatter dateFormatter;
    /**
     * setActionProperties fills this map with only the "valueChanged" entry, and the dialog's
     * dismiss listener sends that entry after a date is picked.
     */
    private HashMap<String, NSArray> actionMap = new HashMap<>();
    public Context context;
    public RelativeLayout container;
    public TextView textView;
    public ImageView iconView;
    private CustomCalendarView calendarView;
    /**
     * When PageManager.tabsEnabled is set, the template callback applies a result only while this
     * flag is true, and then resets it to false, so each external set allows one update.
     */
    public boolean forceUpdate = false;
    /**
     * These fields are assigned only by updateRangeProperty, and only when the range text parses
     * as yyyy-MM-dd; they are passed to the calendar view together with the "-3" marker.
     */
    private String minRangeDate = null, maxRangeDate;


    /**
     * fontW and fontStyl hold the "fontWeight" and "fontStyle" strings from the font map;
     * applyFontStyle maps "true"/"false" pairs of them onto a typeface style.
     */
    private String fontW = "false";
    private String fontStyl = "false";
    /**
     * Corner radius in unscaled units, as read by setProperties; updateBackground scales it to the
     * frame before use.
     */
    private int cornerRadius = 0;
    /**
     * Filled with the ceiling of the background alpha. For example, an alpha of 0.2 becomes 1 and
     * an alpha of 0 stays 0, so any non-zero alpha counts as visible in updateBackground.
     */
    private int backgroundAlpha;
    private int backgroundColor;
    private int borderWidth;
    private double borderAlpha;
    private int borderColor;
    private UIAttributes.Font font;
    private String fontName;
    /**
     * The last value setValue stored, localized but not reformatted for display;
     * showCalendarDialog parses it to preselect a day.
     */
    private String calendarValue;
    String initialDate = null;

    /**
     * The constructor steps depend on one another. type and showIcon are read before initViews,
     * which branches on both. setProperties fills the font and background fields that
     * updateBackground and applyFontStyle use. createDateFormatter runs before applyInitialValue,
     * because setValue formats through dateFormatter.
     */
    public MobCalendarPicker(Context context, NSDictionary properties, DataPageLayout pageContext) {
        super(context);
        this.properties = properties;
        this.pageContext = pageContext;
        this.context = getContext();
        this.baseProperties = new BaseProperties(pageContext);
        MobUIProperty.applyBaseProperties(baseProperties, properties, 1);
        componentName = ViewAttributes.getName(properties);
        // The view id comes from the component name through PageUtils, so two pickers with the
        // same name get the same id.
        int viewID = PageUtils.getViewId(componentName);
        setId(viewID);
        if (properties.containsKey("viewType")) {
            String viewtyp = PageUtils.getStringValue(properties, "viewType");
        }
        displayFormat = PageUtils.getStringValue(properties, "displayFormat");
        placeholder = PageUtils.getStringValue(properties, "placeholder");
        // Ranges are parsed once here from "minRange"/"maxRange"; later changes go through
        // updateRangeProperty.
        parseRangeProperties();
        showIcon = PageUtils.getStringValue(properties, "showIcon");
        type = PageUtils.getStringValue(properties, "type");
        String selectedDate = PageUtils.getStringValue(properties, "selectedDate");
        if (properties.containsKey("actions")) {
            // The cast assumes "actions" holds a dictionary; only its "valueChanged" list is kept.
            setActionProperties((NSDictionary) properties.objectForKey("actions"));
        }
        setProperties(properties);
        initViews();
        // The placeholder is shown as the text view's hint, so it appears only while no text is
        // set.
        if (placeholder != null && !placeholder.equalsIgnoreCase("")) {
            setPlaceHolderText(placeholder);
        }
        initVariable(properties, pageContext);
        createDateFormatter();
        updateBackground();
        registerValueListener();
        // The container is attached only after initViews built it; the background, by contrast, is
        // applied to this outer layout.
        addView(container);
        // applyInitialValue may call setValue, which writes to textView, baseProperties and the
        // page data, so it must run after all of those exist.
        applyInitialValue(properties, pageContext);
        baseProperties.applyHiddenState(this, properties);
        // fontName is reset to "system" so that setTypeFace has a name to load even when the font
        // map has no "fontName"; applyFontStyle may then replace it.
        fontName = "system";
        applyFontStyle();
        // Padding is applied last; setTextPadding parses each side with Integer.parseInt.
        setTextPadding(properties);
    }

    /**
     * Builds the view tree: this layout holds one RelativeLayout container, and the container
     * holds the text view plus, when showIcon is "true", a right-aligned icon box.
     */
    private void initViews() {
        LayoutParams mainLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(mainLayout);
        setOrientation(HORIZONTAL);
        setFocusable(false);
        setClickable(false);
        container = new RelativeLayout(AppMgr.getInstance().getContext());
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        containerParams.setMargins(0, 0, 0, 0);
        container.setLayoutParams(containerParams);
        // Main Text Container
        textView = new TextView(AppMgr.getInstance().getContext());
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (showIcon != null && showIcon.equalsIgnoreCase("true")) {
            LinearLayout iconContainer = new LinearLayout(AppMgr.getInstance().getContext());
            // The icon box is 40 units wide, scaled to the page frame's width.
            int iconSize = ScreenMetrics.getInstance().scaleWidthToFrame(40, pageContext.getFrame());
            int height = ((NSNumber) ((NSDictionary) properties.objectForKey("frame")).objectForKey("height")).intValue();
            // The padding depends on the raw frame height. Below 30 the icon gets none, above 60
            // it gets 8 scaled units, and from 30 to 60 it gets 4 (for example, a height of 45
            // gives 4). The cast chain requires "frame" with a numeric "height".
            int iconPadding = height < 30 ? 0 : height > 60 ? ScreenMetrics.getInstance().scaleHeightWithFrameBars(8, pageContext.getFrame()) : ScreenMetrics.getInstance().scaleHeightWithFrameBars(4, pageContext.getFrame());
            // The right margin equals the icon width, so the text never runs under the
            // right-aligned icon box.
            textViewParams.setMargins(0, 0, iconSize, 0);
            textView.setLayoutParams(textViewParams);
            // A non-clickable child does not consume touches, so taps on the text fall through to
            // the container's click listener.
            textView.setClickable(false);
            textView.setFocusable(false);
            textView.setEnabled(true);
            container.addView(textView);

            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, LayoutParams.MATCH_PARENT);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            iconContainer.setLayoutParams(iconParams);
            iconView = new ImageView(AppMgr.getInstance().getContext());
            LinearLayout.LayoutParams iconImageViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            iconView.setLayoutParams(iconImageViewParams);
            iconView.setImageResource(R.drawable.icon_appexe_cal);
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            iconContainer.addView(iconView);
            container.addView(iconContainer);
        } else {
            textView.setLayoutParams(textViewParams);
            textView.setClickable(false);
            textView.setFocusable(false);
            textView.setEnabled(true);
            container.addView(textView);
        }

        //Special Condition for Japanese Year
        if ((type != null) && type.equalsIgnoreCase("Japanese")) {
            readJapaneseYears();
        }

        // The listener sits on the container, which covers both the text and the icon, so a tap
        // anywhere in the field opens the dialog.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalendarDialog();
            }
        });
    }

    /**
     * Converts a Gregorian year into an era label by taking the year modulo the era's listed base
     * year and adding 1. For example, a year of 2023 in the Reiwa era gives 2023 % 2019 = 4, then
     * 5, so "令和5". Romanized names match case-insensitively, and any other era value yields the
     * plain year digits.
     */
    private String formatEraYear(int year) {
        String calendarDisplayedyear = "";
        if (japaneseEra.equalsIgnoreCase("令和") || japaneseEra.equalsIgnoreCase("Reiwa")) {
            year = year % 2019;
            year = year + 1;
            calendarDisplayedyear = "令和" + year;
        } else if (japaneseEra.equalsIgnoreCase("平成") || japaneseEra.equalsIgnoreCase("HEISEI")) {
            year = year % 1989;
            year = year + 1;
            calendarDisplayedyear = "平成" + year;
        } else if (japaneseEra.equalsIgnoreCase("昭和") || japaneseEra.equalsIgnoreCase("SHOWA")) {
            year = year % 1926;
            year = year + 1;
            calendarDisplayedyear = "昭和" + year;
        } else if (japaneseEra.equalsIgnoreCase("大正") || japaneseEra.equalsIgnoreCase("TAISHO")) {
            year = year % 1912;
            year = year + 1;
            calendarDisplayedyear = "大正" + year;
        } else if (japaneseEra.equalsIgnoreCase("明治") || japaneseEra.equalsIgnoreCase("Meiji")) {
            year = year % 1868;
            year = year + 1;
            calendarDisplayedyear = "明治" + year;
        } else {
            calendarDisplayedyear = "" + year;
        }
        return calendarDisplayedyear;
    }

    /**
     * A resolver is created only when "selectedDate" is dynamic or holds a placeholder; plain
     * dates are applied once by applyInitialValue. The raw template is also recorded as a page
     * parameter under the component name.
     */
    private void initVariable(NSDictionary properties, DataPageLayout pageContext) {
        String selectedDateProperty = PageUtils.getStringValue(properties, "selectedDate");
        if (selectedDateProperty != null && (PageUtils.containsPlaceholder(selectedDateProperty) || TemplateResolver.isDynamic(selectedDateProperty))) {
            pageContext.putParam(componentName, selectedDateProperty);
            StringCallback variableCallback = new StringCallback() {
                @Override
                public void onResult(String result) {
                    // Null results are dropped, so the displayed value stays as it was.
                    if (result == null) return;
                    if (PageManager.tabsEnabled && !forceUpdate) {
                    } else {
                        // setValue stores its processed value, and the next line then overwrites
                        // the BaseProperties value with the raw callback result.
                        setValue(result, MobCalendarPicker.this.pageContext);
                        baseProperties.setValue(result);
                        forceUpdate = false;
                    }
                }
            };
            variable = new TemplateResolver(selectedDateProperty, variableCallback);
        }
    }

    /**
     * Picks one of four background cases. A border with visible alpha draws a stroked outline
     * under an inset fill. A visible background with a border but zero border alpha uses a
     * border-colored base under the inset fill. A visible background without a border is a plain
     * or rounded fill. Anything else leaves the background untouched.
     */
    private void updateBackground() {
        // This local shadows the field and holds the scaled radius used for every drawable built
        // below.
        float cornerRadius = ScreenMetrics.getInstance().scaleHeightWithFrameBars(this.cornerRadius, pageContext.getFrame());
        Drawable drawable;
        // This case wins whenever the border is visible, whatever backgroundAlpha is. For example,
        // a borderWeight of 2 with a border alpha of 0.5 lands here even with no background color.
        if (borderWidth > 0 && borderAlpha > 0) {
            GradientDrawable backgroundGradient = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{backgroundColor, backgroundColor, backgroundColor});

            GradientDrawable solidColorDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0, 0, 0});
            GradientDrawable strokeWidth = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0, 0, 0});

            backgroundGradient.setCornerRadius(cornerRadius);
            solidColorDrawable.setCornerRadius(cornerRadius);
            solidColorDrawable.setSize(borderWidth, borderWidth);
            solidColorDrawable.setStroke(borderWidth, borderColor);
            // The fill is inset by the border width on every side, so the stroked layer underneath
            // shows around it as the border.
            Drawable backgroundDrawable = new InsetDrawable(backgroundGradient, borderWidth, borderWidth, borderWidth, borderWidth);
            Drawable[] layers = new Drawable[3];
            layers[0] = solidColorDrawable;
            layers[1] = backgroundDrawable;
            layers[2] = strokeWidth;
            // Padding equal to the border width keeps the container's content inside the drawn
            // border.
            int pad = borderWidth;
            setPadding(pad, pad, pad, pad);
            drawable = new LayerDrawable(layers);
        } else if (backgroundAlpha > 0 && borderWidth > 0) {
            GradientDrawable backgroundGradient = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{backgroundColor, backgroundColor, backgroundColor});

            GradientDrawable solidColorDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{borderColor, borderColor, borderColor});
            GradientDrawable strokeWidth = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0, 0, 0});
            backgroundGradient.setCornerRadius(cornerRadius);
            solidColorDrawable.setCornerRadius(cornerRadius);
            solidColorDrawable.setSize(borderWidth, borderWidth);
            solidColorDrawable.setStroke(borderWidth, borderColor);
            Drawable backgroundDrawable = new InsetDrawable(backgroundGradient, borderWidth, borderWidth, borderWidth, borderWidth);
            Drawable[] layers = new Drawable[3];
            layers[0] = solidColorDrawable;
            layers[1] = backgroundDrawable;
            layers[2] = strokeWidth;
            int pad = borderWidth;
            setPadding(pad, pad, pad, pad);
            drawable = new LayerDrawable(layers);

        } else if (backgroundAlpha > 0 && borderWidth == 0) {
            if (cornerRadius > 0) {
                GradientDrawable backgroundGradient = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{backgroundColor, backgroundColor, backgroundColor});
                backgroundGradient.setCornerRadius(cornerRadius);
                drawable = backgroundGradient;
            } else {
                // A square, borderless background needs no drawable, so the method returns before
                // the ImageLoader call below.
                setBackgroundColor(backgroundColor);
                return;
            }
        } else return;
        ImageLoader.setViewBackground(this, drawable);
    }

    /**
     * With no "displayFormat" the formatter stays null, and setValue's last branch then checks it
     * for null before using it on "__NOW__" values.
     */
    private void createDateFormatter() {
        if (displayFormat != null)
            dateFormatter = new DateFormatter(displayFormat, "custom");
    }

    /**
     * When date is null, displayDate is split on "/" or "-". A first part longer than two
     * characters is read as year, month, day; otherwise the order is day, month, year, with month
     * 03 becoming index 2. The result is formatted as an era date in Japanese mode and as
     * dd-MM-yyyy otherwise. Any exception returns displayDate unchanged; this includes text
     * without a separator, where date stays null.
     */
    private String formatDisplayDate(Date date, String displayDate) {
        try {
            Calendar calendar = Calendar.getInstance();
            String separator = "";
            if (date == null && displayDate != null && displayDate.contains("/")) separator = "/";
            else if (date == null && displayDate != null && displayDate.contains("-")) separator = "-";
            if (!separator.equalsIgnoreCase("")) {
                String[] dateParts = displayDate.trim().split(separator);
                if (dateParts.length > 1) {
                    int year, month, day;
                    // The length of the first part decides the order, so a four-digit first part
                    // such as a year selects year-first parsing, and a one- or two-digit day
                    // selects day-first.
                    if (dateParts[0].length() > 2) {
                        year = Integer.parseInt(dateParts[0]);
                        month = Integer.parseInt(dateParts[1]) - 1;
                        day = Integer.parseInt(dateParts[2]);
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                    } else {
                        year = Integer.parseInt(dateParts[2]);
                        month = Integer.parseInt(dateParts[1]) - 1;
                        day = Integer.parseInt(dateParts[0]);
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                    }
                    // Only year, month and day were set, so the other fields keep the current
                    // time's values; the output below uses only the date fields.
                    date = calendar.getTime();
                }
            }
            // The era list here also accepts "西暦" and "Custom", which formatEraYear prints as
            // plain year digits followed by the Japanese year, month and day suffixes.
            if (type != null && type.equalsIgnoreCase("Japanese") && (japaneseEra != null && (japaneseEra.equalsIgnoreCase("令和") || japaneseEra.equalsIgnoreCase("Reiwa")
                    || japaneseEra.equalsIgnoreCase("平成") || japaneseEra.equalsIgnoreCase("HEISEI") || japaneseEra.equalsIgnoreCase("昭和")
                    || japaneseEra.equalsIgnoreCase("SHOWA") || japaneseEra.equalsIgnoreCase("大正") || japaneseEra.equalsIgnoreCase("TAISHO")
                    || japaneseEra.equalsIgnoreCase("明治") || japaneseEra.equalsIgnoreCase("Meiji") || japaneseEra.equalsIgnoreCase("西暦") || japaneseEra.equalsIgnoreCase("Custom")))) {
                // A Gregorian calendar gives the Western YEAR that formatEraYear turns into the era
                // year; the LONG month name below comes from the Japanese locale.
                Locale jpLocale = new Locale("ja", "JP", "JP");
                Calendar cal = new GregorianCalendar(jpLocale);
                cal.setTime(date);
                int year = cal.get(Calendar.YEAR);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // With the Japanese locale the LONG month name already ends in the month
                // character, so the result reads era-year, then month, then day, for example
                // "令和5年3月7日".
                String monthName = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, jpLocale);
                return formatEraYear(year) + "年" + monthName + day + "日";

            } else {
                // Date.getMonth is zero-based, so 1 is added and single digits are zero-padded, as
                // the day is below. For example, day 7 of month index 2 gives "07-03-" followed by
                // the year.
                String monthString = String.valueOf(date.getMonth() + 1);
                if (monthString.length() < 2) monthString = "0" + monthString;
                calendar.setTime(date);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                String dayOfMonth = String.valueOf(day);
                if (dayOfMonth.length() < 2) dayOfMonth = "0" + dayOfMonth;
                int year = calendar.get(Calendar.YEAR);
                return dayOfMonth + "-" + monthString + "-" + year;
            }

        } catch (Exception ignored) {
            return displayDate;
        }
    }

    /**
     * The "font" map is optional here. Weight and style default to "false", and only
     * combinations of "true" and "false" (any case) change the typeface. Other values leave the
     * face as applyFontToView set it.
     */
    private void applyFontStyle() {
        // Each key in the font map is optional, and a missing key keeps the earlier default
        // ("system" for the name, "false" for weight and style).
        if (properties.containsKey("font")) {
            if (((NSDictionary) properties.objectForKey("font")).containsKey("fontName"))
                fontName = PageUtils.getStringValue((NSDictionary) properties.objectForKey("font"), "fontName");
            if (((NSDictionary) properties.objectForKey("font")).containsKey("fontWeight"))
                fontW = PageUtils.getStringValue((NSDictionary) properties.objectForKey("font"), "fontWeight");
            if (((NSDictionary) properties.objectForKey("font")).containsKey("fontStyle"))
                fontStyl = PageUtils.getStringValue((NSDictionary) properties.objectForKey("font"), "fontStyle");
        }

        // The base font from setProperties is applied first, and the typeface calls below then
        // override only the style, so this order must be kept.
        PageUtils.applyFontToView(this, font, baseProperties.getFrame().width, textView.getText().toString());
        if (fontW.equalsIgnoreCase("true") && fontStyl.equalsIgnoreCase("false")) {
            setTypeFace(Typeface.BOLD);
        } else if (fontW.equalsIgnoreCase("false") && fontStyl.equalsIgnoreCase("true")) {
            setTypeFace(Typeface.ITALIC);
        } else if (fontW.equalsIgnoreCase("true") && fontStyl.equalsIgnoreCase("true")) {
            setTypeFace(Typeface.BOLD_ITALIC);
        } else if (fontW.equalsIgnoreCase("false") && fontStyl.equalsIgnoreCase("false")) {
            setTypeFace(Typeface.NORMAL);
        }
        // Gravity is reapplied after the font work, using the alignment setProperties worked out.
        applyGravity();
    }

    /**
     * Keys are compared exactly and case-sensitively, so only an entry named "valueChanged" is
     * stored; any other action key is ignored.
     */
    private void setActionProperties(NSDictionary actionProperties) {
        for (String key : actionProperties.allKeys()) {
            if (key.contentEquals("valueChanged")) {
                actionMap.put(key, (NSArray) actionProperties.objectForKey(key));
            }
        }
    }

    private void setProperties(NSDictionary properties) {
        if (properties.containsKey("backgroundColor")) {
            // The "backgroundColor" dictionary must contain a numeric "alpha"; the ceiling turns
            // any fraction above 0 into at least 1.
            backgroundAlpha = (int) Math.ceil(((NSNumber) ((NSDictionary) properties.objectForKey("backgroundColor")).objectForKey("alpha")).doubleValue());
            backgroundColor = ViewAttributes.getBackgroundColor(properties, 0);
        }
        if (properties.containsKey("font")) {
            font = PageUtils.parseFont((NSDictionary) properties.objectForKey("font"));

            // The alignment combines "verticalAlignment" with the font family through PageUtils;
            // without that key the text is left-aligned.
            if (properties.containsKey("verticalAlignment"))
                font.alignment = PageUtils.parseCombinedGravity(PageUtils.getStringValue(properties, "verticalAlignment"), font.family);
            else
                font.alignment = Gravity.LEFT;
        } else {
            // Without a "font" map a default font object is built, with size 12 and left
            // alignment, so applyFontStyle and applyGravity never see a null font.
            font = new UIAttributes.Font();
            font.size = 12;
            font.family = "center";
            font.alignment = Gravity.LEFT;
            font.weight = Color.BLACK;
        }
        if (properties.containsKey("borderWeight")) {
            borderWidth = ViewAttributes.readInt(properties, "borderWeight");
        }
        if (properties.containsKey("borderColor")) {
            // Only whether borderAlpha is above zero matters to updateBackground; its exact value
            // is not used in drawing.
            borderAlpha = ViewAttributes.readDouble((NSDictionary) properties.objectForKey("borderColor"), "alpha");
            borderColor = ViewAttributes.getBorderColor(properties, 0);
        }

        NSDictionary fontProperglst = properties.containsKey("font") ? (NSDictionary) properties.objectForKey("font") : null;
        if (fontProperglst != null && fontProperglst.containsKey("textAlignment")) {
            String textAlig = PageUtils.getStringValue(fontProperglst, "textAlignment");
        }

        if (properties.containsKey("dateFormat")) {
            String dateFormatProperty = ViewAttributes.getDateFormat(properties);
        }

        if (properties.containsKey("customDateFormat")) {
            customDateFormat = ViewAttributes.getCustomDateFormat(properties);
        }
        // MobGadget keeps three parallel lists read at the same index i, so they must stay the
        // same length. Object names may hold placeholders, which are resolved against the page
        // data before the case-insensitive match with componentName.
        if (MobGadget.objectNames != null) {
            for (int i = 0; i < MobGadget.objectNames.size(); i++) {
                String objectName = MobGadget.objectNames.get(i);
                if (PageUtils.containsPlaceholder(objectName)) {
                    objectName = PageUtils.resolveExpression(pageContext.getPageData(), objectName, null);
                }
                if (componentName.equalsIgnoreCase(objectName)) {
                    if ("dateFormat".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                        String val = MobGadget.propertyValues.get(i);
                    }
                    if ("customDateFormat".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                        // A matching override replaces the "customDateFormat" property, because it
                        // runs after the property was read.
                        customDateFormat = MobGadget.propertyValues.get(i);
                    }
                    if ("verticalAlignment".equalsIgnoreCase(MobGadget.propertyNames.get(i)) || "font.textAlignment".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                        String val = MobGadget.propertyValues.get(i);
                    }
                }
            }
        }
        if (properties.containsKey("frame")) {
            NSDictionary frame = (NSDictionary) properties.objectForKey("frame");
            if (frame.containsKey("rotation")) {
                NSNumber nv = (NSNumber) frame.objectForKey("rotation");
            }
        }
        // Only the raw value is stored; updateBackground scales it.
        if (properties.containsKey("cornerRadius")) {
            cornerRadius = ViewAttributes.readInt(properties, "cornerRadius");
        }
    }

    private void applyGravity() {
        // font.alignment is set on every path through setProperties, so this must run after it.
        textView.setGravity(font.alignment);
    }

    /**
     * Only a non-empty "selectedDate" is pushed through setValue; a missing or empty one leaves
     * the text blank so the hint shows.
     */
    private void applyInitialValue(NSDictionary properties, DataPageLayout pageContext) {
        String value = new String();
        String selectedDateProperty = PageUtils.getStringValue(properties, "selectedDate");
        if (selectedDateProperty != null && selectedDateProperty.length() > 0) {
            setValue(selectedDateProperty, pageContext);
        } else if (selectedDateProperty != null && selectedDateProperty.length() <= 0) {
        }
    }

    /**
     * Registers the listener that applies values pushed to this picker.
     * The listener returns -1 when the value cannot be used and 1 otherwise.
     */
    private void registerValueListener() {
        baseProperties.setValueListener(new BaseProperties.mainValueListener() {
            @Override
            public int resolve(DataPageLayout pageData, Object data) {
                if (data == null) return -1;
                String value = "";
                try {
                    // A non-String argument makes the cast throw, which is reported as -1, as is a
                    // null argument or a null resolution result.
                    value = (String) data;
                } catch (Exception n) {
                    return -1;
                }
                if (TemplateResolver.isDynamic(value)) {
                    value = TemplateResolver.resolve(value, properties);
                }
                if (value == null) return -1;
                // For text containing "JSON", only the part between the first "{" and the next "}"
                // is kept and re-wrapped. For example, "JSON{a:1}" becomes "{a:1}". setValue then
                // runs with it here and again below with the same string.
                if (value.contains("JSON")) {
                    String valObj = value.split("\\{")[1];
                    valObj = valObj.split("\\}")[0];
                    value = "{" + valObj + "}";
                    setValue(value, pageData);
                }
                setValue(value, pageData);
                return 1;
            }
        });
    }

    /**
     * Opens the picker dialog. The base calendar for the range limits starts at today and the
     * initial selection starts at today; the selection is moved to calendarValue when that parses.
     * On dismissal, a selected date becomes year-month-day text for setValue, and the
     * "valueChanged" actions follow.
     */
    void showCalendarDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.calendar_container);

        calendarView = (CustomCalendarView) dialog.findViewById(R.id.customCalendarView);
        Calendar calendar = Calendar.getInstance(); // Current date

        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        // The separator for this split is taken from calendarValue, so this block assumes both
        // strings use the same separator.
        if (initialDate != null && (initialDate.contains("/") || initialDate.contains("-"))) {
            String[] dateParts = (initialDate.trim().split(getCalendarValue().contains("/") ? "/" : getCalendarValue().contains("-") ? "-" : ""));

            if (dateParts.length > 1) {
                int year, month, day;
                if (dateParts[0].length() > 2) {
                    year = Integer.parseInt(dateParts[0]);
                    month = Integer.parseInt(dateParts[1]) - 1;
                    day = Integer.parseInt(dateParts[2]);
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                } else {
                    year = Integer.parseInt(dateParts[2]);
                    month = Integer.parseInt(dateParts[1]) - 1;
                    day = Integer.parseInt(dateParts[0]);
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                }
            }
        }
        // The calendar built above is passed as the base of both range computations, together with
        // the flags, the count or marker and the literal date set by range parsing.
        calendarView.setMinRange(minRangeValue, minAbsolute, minInMonths, calendar, minRangeDate);
        calendarView.setMaxRange(minRangeValue, maxRangeValue, maxAbsolute, maxInMonths, calendar, maxRangeDate);

        // Era mode is set before populateMonthSpinner and setJapaneseEra so the spinner is filled
        // in the matching style.
        calendarView.setUseJapaneseEra((type != null) && type.equalsIgnoreCase("Japanese"));
        if ((type != null) && type.equalsIgnoreCase("Japanese")) {
            calendarView.populateMonthSpinner(true);
            calendarView.setJapaneseEra(japaneseEra);
        } else {
            calendarView.populateMonthSpinner(false);
        }

        Calendar cal = Calendar.getInstance(); // Current date
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // An empty value, or one without "/" or "-", keeps the selection on today.
        if (getCalendarValue() == null || getCalendarValue() == null || getCalendarValue().equalsIgnoreCase("") || (!getCalendarValue().contains("/") && !getCalendarValue().contains("-"))) {
        } else {
            // Parsing follows formatDisplayDate's rule: a first part longer than two characters
            // means year first, otherwise day first, and month 03 becomes index 2.
            String initialDate = getCalendarValue().trim();
            String[] dateParts = initialDate.split(getCalendarValue().contains("/") ? "/" : getCalendarValue().contains("-") ? "-" : "");
            if (dateParts.length > 1) {
                try {
                    if (dateParts[0].length() > 2) {
                        year = Integer.parseInt(dateParts[0]);
                        month = Integer.parseInt(dateParts[1]) - 1;
                        day = Integer.parseInt(dateParts[2]);
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                    } else {
                        year = Integer.parseInt(dateParts[2]);
                        month = Integer.parseInt(dateParts[1]) - 1;
                        day = Integer.parseInt(dateParts[0]);
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                    }
                } catch (RuntimeException e) {
                    year = cal.get(Calendar.YEAR);
                    month = cal.get(Calendar.MONTH);
                    day = cal.get(Calendar.DAY_OF_MONTH);
                }
            }
        }
        // The month passed here is zero-based, as the Calendar fields are.
        calendarView.setupCalendar(null, dialog, year, month, day);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String selectDate = "";
                // With no selected date, dismissal leaves the value and the page data unchanged
                // and sends no actions.
                Date dateSelected = calendarView.getSelectedDate();
                if (dateSelected != null) {
                    String monthString = String.valueOf(dateSelected.getMonth() + 1);
                    if (monthString.length() < 2)
                        monthString = "0" + monthString;
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dateSelected);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    String dayOfMonth = String.valueOf(day);
                    if (day < 10)
                        dayOfMonth = "0" + dayOfMonth;
                    // The picked date is always stored year-first with zero padding. For example,
                    // day 7 of month index 2 becomes the year followed by "-03-07", which
                    // setValue's date paths and the dialog's own parser both accept.
                    selectDate = calendar.get(Calendar.YEAR) + "-" + monthString + "-" + dayOfMonth;
                    // setValue runs first, so the new value is already in the page data by the
                    // time the "valueChanged" actions are sent.
                    setValue(selectDate, pageContext);
                    if (actionMap != null && actionMap.containsKey("valueChanged")) {
                        NSArray actionList = actionMap.get("valueChanged");
                        ActionMgr.getInstance().sendActionMessage(actionList, 2);
                    }
                }
            }
        });
        // Tapping outside cancels the dialog, and a cancel also dismisses it, so the dismiss
        // listener runs and commits any selected date.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    /**
     * Returns the stored value, not the text shown, which may have been reformatted into
     * dd-MM-yyyy or era form.
     */
    public String getCalendarValue() {
        return calendarValue;
    }

    public String getName() {
        return componentName;
    }

    public TemplateResolver getVariable() {
        return variable;
    }

    /**
     * The era is read only when "jpYears" exists and its string form is not empty; otherwise
     * japaneseEra keeps its earlier value.
     */
    void readJapaneseYears() {
        if (properties.containsKey("jpYears") && !properties.objectForKey("jpYears").toString().equalsIgnoreCase("")) {
            japaneseEra = PageUtils.getStringValue(properties, "jpYears");
            PageUtils.getStringValue(properties, "minRange");
            PageUtils.getStringValue(properties, "maxRange");
        }
    }

    /**
     * Only the first space-separated token is kept from the relative forms. For example, "3 months
     * before" gives "3" with relative months, and "10 days before" gives "10" with relative days.
     * "__NOW__" or "today" gives the marker "-2" with absolute set. Anything else, including null
     * or a literal date, is kept as-is and marked absolute, and minRangeDate stays null. The max
     * side mirrors this with "after".
     */
    void parseRangeProperties() {
        minRangeValue = PageUtils.getStringValue(properties, "minRange");
        if (minRangeValue != null && minRangeValue.contains(" months before")) {
            minRangeValue = minRangeValue.split(" ")[0];
            minAbsolute = false;
            minInMonths = true;
        } else if (minRangeValue != null && minRangeValue.contains(" days before")) {
            minRangeValue = minRangeValue.split(" ")[0];
            minAbsolute = false;
            minInMonths = false;
        } else if (minRangeValue != null && (minRangeValue.equalsIgnoreCase("__NOW__") || minRangeValue.equalsIgnoreCase("today"))) {
            minRangeValue = "-2";
            minAbsolute = true;
            minInMonths = false;
        } else {
            minAbsolute = true;
            minInMonths = false;
        }

        maxRangeValue = PageUtils.getStringValue(properties, "maxRange");
        if (maxRangeValue != null && maxRangeValue.contains(" months after")) {
            maxRangeValue = maxRangeValue.split(" ")[0];
            maxAbsolute = false;
            maxInMonths = true;
        } else if (maxRangeValue != null && maxRangeValue.contains(" days after")) {
            maxRangeValue = maxRangeValue.split(" ")[0];
            maxAbsolute = false;
            maxInMonths = false;
        } else if (maxRangeValue != null && (maxRangeValue.equalsIgnoreCase("__NOW__") || maxRangeValue.equalsIgnoreCase("today"))) {
            maxRangeValue = "-2";
            maxAbsolute = true;
            maxInMonths = false;
        } else {
            maxAbsolute = true;
            maxInMonths = false;
        }
    }

    /**
     * Returns true only for "type". The icon and layout built by initViews are not rebuilt, but
     * showCalendarDialog and formatDisplayDate read the new type on their next run.
     */
    boolean updateTypeProperty(NSDictionary properties, String propertyName) {
        if (propertyName.equalsIgnoreCase("type")) {
            type = PageUtils.getStringValue(properties, "type");
            return true;
        } else return false;
    }

    /**
     * Draws the view rotated by its rotation settings.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The canvas is rotated before super draws, so everything drawn after this call is rotated
        // by the angle around the pivot from BaseProperties.
        canvas.rotate(baseProperties.getRotateSettings().angle, baseProperties.getRotateSettings().pivotX, baseProperties.getRotateSettings().pivotY);
        super.onDraw(canvas);
    }

    /**
     * Returns true only for "jpYears"; the new era is used from the next dialog opening or display
     * formatting.
     */
    boolean updateJpYearsProperty(NSDictionary properties, String propertyName) {
        if (propertyName.equalsIgnoreCase("jpYears")) {
            japaneseEra = PageUtils.getStringValue(properties, "jpYears");
            return true;
        } else
            return false;
    }

    /**
     * Handles the same forms as parseRangeProperties, plus two more. Text containing today's
     * yyyy-MM-dd date also counts as "now" ("-2"). Other text that parses as yyyy-MM-dd becomes
     * "-3" with the text kept in the min/max date field. Text that does not parse is logged and
     * stored raw. Returns false for any other property name.
     */
    boolean updateRangeProperty(NSDictionary properties, String propertyName) {
        boolean check = true;
        String value = PageUtils.getStringValue(properties, propertyName);
        String defaultFormat = "yyyy-MM-dd";
        SimpleDateFormat df = new SimpleDateFormat(defaultFormat);
        String todaysDate = df.format(new Date());
        if (propertyName.equalsIgnoreCase("minRange")) {
            if (value.contains(" months before")) {
                minRangeValue = value.split(" ")[0];
                minAbsolute = false;
                minInMonths = true;
            } else if (value.contains(" days before")) {
                minRangeValue = value.split(" ")[0];
                minAbsolute = false;
                minInMonths = false;
            } else if (value.equalsIgnoreCase("__NOW__") || value.equalsIgnoreCase("today") || (value.contains(todaysDate))) {
                minRangeValue = "-2";
                minAbsolute = true;
                minInMonths = false;
            } else {
                if (value != null) {
                    try {
                        // Only whether parsing succeeds matters here; the parsed Date is discarded
                        // and the original text is stored.
                        df.parse(value);
                        minRangeValue = "-3";
                        minRangeDate = value;
                        minAbsolute = true;
                        minInMonths = false;
                    } catch (Exception e) {
                        Logger.log("setRangeProperty", e.getMessage());
                        minRangeValue = value;
                        minAbsolute = true;
                        minInMonths = false;
                    }
                } else {
                    minRangeValue = value;
                    minAbsolute = true;
                    minInMonths = false;
                }
            }
        } else if (propertyName.equalsIgnoreCase("maxRange")) {
            if (value.contains(" months after")) {
                maxRangeValue = value.split(" ")[0];
                maxAbsolute = false;
                maxInMonths = true;
            } else if (value.contains(" days after")) {
                maxRangeValue = value.split(" ")[0];
                maxAbsolute = false;
                maxInMonths = false;
            } else if (value.equalsIgnoreCase("__NOW__") || value.equalsIgnoreCase("today") || (value.contains(todaysDate))) {
                maxRangeValue = "-2";
                maxAbsolute = true;
                maxInMonths = false;
            } else {
                if (value != null) {
                    try {
                        df.parse(value);
                        maxRangeValue = "-3";
                        maxRangeDate = value;
                        maxAbsolute = true;
                        maxInMonths = false;
                    } catch (Exception e) {
                        Logger.log("setRangeProperty", e.getMessage());
                        maxRangeValue = value;
                        maxAbsolute = true;
                        maxInMonths = false;
                    }
                } else {
                    maxRangeValue = value;
                    maxAbsolute = true;
                    maxInMonths = false;
                }
            }
        } else check = false;
        return check;
    }

    /**
     * The value passes through formatting, chosen by whether displayFormat is non-empty, empty or
     * null, then a fixed chain of "@@" string and date functions, then a final resolution. The
     * result is displayed and stored in calendarValue, BaseProperties and the page data. Returns 1
     * when every step succeeded and -1 when any step failed.
     */
    public int setValue(String value, DataPageLayout pageContext) {
        PageUtils pageUtils = new PageUtils();
        String displayString = value;
        String formattedValue = null;
        int status = 1;
        int colorForError = -1;
        // set when formatting failed and the raw value still has to be resolved and stored
        boolean resolveRaw = false;

        //Date Format Logic
        if (displayFormat != null && !displayFormat.equalsIgnoreCase("")) {
            try {
                // Only the exact text "__NOW__" takes this path; displayString stays "__NOW__", so
                // the formatted current date differs from it and is what gets displayed.
                if (value.equalsIgnoreCase("__NOW__")) {
                    formattedValue = dateFormatter.formatter.format(new Date());
                } else {
                    try {
                        // Previous/next-day expressions are expanded before the separator test, so
                        // their results decide whether the text is treated as a date.
                        if (value.contains("@@PREV_DATE")) {
                            displayString = pageUtils.evaluatePreviousDay(value);
                        }
                    } catch (Exception e) {
                        status = -1;
                    }
                    try {
                        if (displayString.contains("@@NEXT_DATE")) {
                            displayString = pageUtils.evaluateNextDay(displayString);
                        }
                    } catch (Exception e) {
                        status = -1;
                    }
                    // Text with none of "-", "/", ":" or "_" is not treated as a date. An embedded
                    // "__NOW__" is replaced with the current value; otherwise, without a
                    // placeholder, the text becomes "Error".
                    if (!displayString.contains("-") && !displayString.contains("/") && !displayString.contains(":") && !displayString.contains("_")) {
                        if (displayString.contains("__NOW__")) {
                            displayString = displayString.replace("__NOW__", DateFormatter.getNowValue());
                        } else if (placeholder == null || placeholder.equalsIgnoreCase("")) {
                            displayString = "Error";
                        }
                    } else {
                        boolean resolved = true;
                        if (TemplateResolver.isDynamic(displayString)) {
                            try {
                                displayString = TemplateResolver.resolve(displayString, null);
                            } catch (Exception e) {
                                resolved = false;
                                resolveRaw = true;
                            }
                        }
                        if (resolved) {
                            try {
                                if (displayString != null && PageUtils.containsPlaceholder(displayString)) {
                                    displayString = PageUtils.resolveExpression(pageContext.getPageData(), displayString, null);
                                }
                                // A custom date format wins over displayFormat when both are
                                // present.
                                if (customDateFormat != null) {
                                    formattedValue = this.dateFormatter.formatValue(displayString, this.customDateFormat, null);
                                } else if (displayFormat == null) {
                                    formattedValue = displayString;
                                } else {
                                    formattedValue = this.dateFormatter.formatValue(displayString, this.displayFormat, null);
                                }
                            } catch (Exception e) {
                                // A formatting failure clears the formatted value and sets
                                // resolveRaw, so the raw text is resolved and stored after these
                                // branches.
                                formattedValue = null;
                                resolveRaw = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                formattedValue = null;
                resolveRaw = true;
            }
        } else if (displayFormat != null) {
            try {
                if (TemplateResolver.isDynamic(value))
                    displayString = TemplateResolver.resolve(value, null);
                if (displayString != null && PageUtils.containsPlaceholder(displayString))
                    displayString = PageUtils.resolveExpression(pageContext.getPageData(), displayString, null);
                formattedValue = this.dateFormatter.formatValue(displayString, this.displayFormat, null);
            } catch (Exception e) {
                formattedValue = null;
            }
        } else {
            // With no displayFormat, the resolved text is stored in BaseProperties before any
            // "__NOW__" substitution or formatting.
            try {
                if (value != null && TemplateResolver.isDynamic(value)) {
                    displayString = TemplateResolver.resolve(value, this.properties);
                } else if (value != null && PageUtils.containsPlaceholder(value) && !value.contains("@@REGEXP_LIKE")) {
                    try {
                        displayString = PageUtils.resolveExpression(pageContext.getPageData(), value, null);
                    } catch (Exception ex) {
                    }
                }
                baseProperties.setValue(displayString);
                if (displayString.contains("-") || displayString.contains("/") || displayString.contains(":") || displayString.contains("__NOW__")) {
                    if (this.dateFormatter != null && this.dateFormatter.isFormatSet() && displayString.contains("__NOW__")) {
                        String dateForm;
                        if (this.properties.containsKey("dateFormat")) {
                            String dfg = PageUtils.getStringValue(this.properties, "dateFormat");
                            // Only "dateFormat" patterns with "-" or "/" are used directly.
                            // Uppercase Y and D are lowered for SimpleDateFormat, so "DD/MM/YYYY"
                            // becomes "dd/MM/yyyy", while MM stays the month.
                            if (dfg != null && (dfg.contains("-") || dfg.contains("/"))) {
                                if (dfg.contains("Y") || dfg.contains("D")) {
                                    dfg = dfg.replace("Y", "y");
                                    dfg = dfg.replace("D", "d");
                                }
                                SimpleDateFormat sdfg = new SimpleDateFormat(dfg, AppMgr.getInstance().getLocale());
                                dateForm = sdfg.format(new Date());
                            } else {
                                dateForm = this.dateFormatter.formatDate(DateFormatter.getNowValue());
                            }
                        } else {
                            dateForm = this.dateFormatter.formatDate(DateFormatter.getNowValue());
                        }
                        displayString = displayString.replace("__NOW__", dateForm);
                    } else if ((this.dateFormatter == null || !this.dateFormatter.isFormatSet()) && displayString.contains("__NOW__") && !displayString.contains("@@")) {
                        String dateForm = DateFormatter.getNowValue();
                        displayString = displayString.replace("__NOW__", dateForm);
                    } else if (this.dateFormatter.isFormatSet() && !displayString.contains("__NOW__") && !displayString.contains("@@")) {
                        formattedValue = this.dateFormatter.formatValue(displayString, this.customDateFormat, null);
                        // The marker text "DATEFORMATERROR" marks the value as failed through
                        // status.
                        if (displayString.contentEquals("DATEFORMATERROR")) status = -1;
                    }
                }
            } catch (Exception e) {
                formattedValue = null;
                resolveRaw = true;
            }
        }
        // After a formatting failure, the raw text is still resolved here, so BaseProperties never
        // keeps an unresolved template from that path.
        if (resolveRaw) {
            if (displayString != null && TemplateResolver.isDynamic(displayString)) {
                displayString = TemplateResolver.resolve(displayString, this.properties);
            } else if (displayString != null && PageUtils.containsPlaceholder(displayString) && !displayString.contains("@@REGEXP_LIKE")) {
                try {
                    displayString = PageUtils.resolveExpression(pageContext.getPageData(), displayString, null);
                } catch (Exception ex) {
                }
            }
            baseProperties.setValue(displayString);
        }
        //Date Format Logic
        //trim
        try {
            // Trimming applies only when "trim" is "true"; an exception here, such as a null
            // displayString, marks the value as failed.
            if (properties.containsKey("trim") && PageUtils.getStringValue(this.properties, "trim").equalsIgnoreCase("true")) {
                displayString = displayString.trim();
            }
        } catch (Exception e) {
            status = -1;
        }
        //autocapitalizationType
        try {
            // Errors from the auto-capitalization step are swallowed without changing status.
            if (properties.containsKey("autocapitalizationType")) {
                String valType = PageUtils.getStringValue(properties, "autocapitalizationType");
                PageUtils.setCurrentPageId(valType);
                displayString = PageUtils.formatValueForView(MobCalendarPicker.class, displayString, pageContext);
            }
        } catch (Exception e) {
        }
        // String Functions Execution
        try {
            // The functions run in this fixed order, each on the previous step's output, and each
            // only while its marker is still in the text. A failing step sets status to -1 but
            // keeps the last good string and lets the next steps run.
            if (displayString.contains("@@REGEXP_LIKE")) {
                displayString = "" + pageUtils.evaluateRegexLike(displayString);
            }
        } catch (Exception e) {
            status = -1;
        }
        try {
            if (displayString.contains("@@LOWER")) {
                displayString = pageUtils.evaluateLower(displayString);
            }
        } catch (Exception e) {
            status = -1;
        }
        try {
            if (displayString.contains("@@UPPER")) {
                displayString = pageUtils.evaluateUpper(displayString);
            }
        } catch (Exception e) {
            status = -1;
        }
        try {
            if (displayString.contains("@@STRINGLENGTH")) {
                displayString = pageUtils.evaluateStringLength(displayString);
            }
        } catch (Exception e) {
            status = -1;
        }
        try {
            if (displayString.contains("@@CHARINDEX")) {
                displayString = "" + pageUtils.evaluateCharIndex(displayString);
            }
        } catch (Exception e) {
            status = -1;
        }
        try {
            if (displayString.contains("@@CHR")) {
                displayString = pageUtils.evaluateChar(displayString);
            }
        } catch (Exception e) {
            status = -1;
        }
        try {
            if (displayString.contains("@@ASCII")) {
                displayString = pageUtils.evaluateAscii(displayString);
            }
        } catch (Exception e) {
            status = -1;
        }
        try {
            if (displayString.contains("@@REPLACE")) {
                displayString = pageUtils.evaluateReplace(displayString);
            }
        } catch (Exception e) {
            status = -1;
        }
        try {
            if (displayString.contains("@@SUBSTR")) {
                displayString = pageUtils.evaluateSubstring(displayString);
            }
        } catch (Exception e) {
            status = -1;
        }
        try {
            if (displayString.contains("@@RPAD")) {
                displayString = pageUtils.evaluatePadding(displayString);
            }
        } catch (Exception e) {
            status = -1;
        }
        try {
            if (displayString.contains("@@CONCAT")) {
                displayString = pageUtils.evaluateConcat(displayString);
            }
        } catch (Exception e) {
            status = -1;
        }
        try {
            // Both uppercase and lowercase markers are accepted for the date-part functions, and
            // their result is turned into a string.
            if (displayString.contains("@@YEAR") || displayString.contains("@@year") || displayString.contains("@@MONTH") || displayString.contains("@@month") || displayString.contains("@@DAY") || displayString.contains("@@day")
                    || displayString.contains("@@HOUR") || displayString.contains("@@hour") || displayString.contains("@@MINUTE") || displayString.contains("@@minute") || displayString.contains("@@SECOND") || displayString.contains("@@second")) {
                displayString = pageUtils.evaluateDateParts(displayString).toString();
            }
        } catch (Exception e) {
            status = -1;
        }
        try {
            // Previous/next-day expressions are evaluated again here, which covers the empty and
            // null displayFormat branches that skipped the earlier pass.
            if (displayString.contains("@@PREV_DATE")) {
                displayString = pageUtils.evaluatePreviousDay(displayString);
            }
        } catch (Exception e) {
            status = -1;
        }

        try {
            if (displayString.contains("@@NEXT_DATE")) {
                displayString = pageUtils.evaluateNextDay(displayString);
            }
        } catch (Exception e) {
            status = -1;
        }
        try {
            if (displayString.contains("@@DATEDIFF")) {
                displayString = "" + pageUtils.evaluateDateDiff(displayString, pageContext.getPageData());
            }
        } catch (Exception e) {

            status = -1;
        }
        try {
            if (displayString.contains("@@WEEK")) {
                displayString = "" + pageUtils.evaluateWeekNumber(displayString);
            }
        } catch (Exception e) {
            status = -1;
        }
        try {
            if (displayString.contains("@@DOW")) {
                displayString = pageUtils.evaluateDayOfWeek(displayString);
            }
        } catch (Exception e) {
            status = -1;
        }
        try {
            if (displayString.contains("@@WOM")) {
                displayString = pageUtils.evaluateWeekOfMonth(displayString);
            }
        } catch (Exception e) {
            status = -1;
        }
        try {
            if (displayString.contains("@@DOM")) {
                displayString = pageUtils.evaluateDayName(displayString);
            }
        } catch (Exception e) {
            status = -1;
        }
        try {
            if (displayString.contains("@@MOD")) {
                displayString = pageUtils.evaluateModulo(displayString);
            }
        } catch (Exception e) {
            status = -1;
        }
        try {
            if (displayString.contains("@@FLOOR")) {
                displayString = pageUtils.evaluateFloor(displayString);
            }
        } catch (Exception e) {
            status = -1;
        }

        //underline
        try {
            String underline = PageUtils.getStringValue(this.properties, "underline");
            if (properties.containsKey("underline") && underline.equalsIgnoreCase("true")) {
                // The paint flag is OR-ed onto the existing flags, so any other text flags stay in
                // place.
                textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        } catch (Exception e) {
            status = -1;
        }

        //strikeout
        try {
            String strikeout = PageUtils.getStringValue(this.properties, "strikeout");
            if (properties.containsKey("strikeout") && strikeout.equalsIgnoreCase("true")) {
                textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            // colorForError takes status only here, after every step that can set -1; if this
            // block throws first, the method returns the initial -1.
            colorForError = status;
        } catch (Exception e) {
        }

        // A last resolution pass catches templates and placeholders produced by the "@@"
        // functions; placeholder evaluation errors are ignored and leave the text as it was.
        if (TemplateResolver.isDynamic(displayString)) {
            displayString = TemplateResolver.resolve(displayString, properties);
        }
        if (PageUtils.containsPlaceholder(displayString)) {
            try {
                displayString = PageUtils.evaluateExpression(pageContext.getPageData(), displayString, this.properties, false);
            } catch (Exception n) {
            }
        }

        if (formattedValue != null) {
            // When formatting produced a different string, the formatted value is what is shown
            // and stored. formatDisplayDate then re-parses it with a null date into dd-MM-yyyy or
            // era form for the text view only.
            if (!formattedValue.equals(displayString)) {
                String value1 = AppMgr.getInstance().localize(formattedValue);
                String captVal = formatDisplayDate(null, value1);
                textView.setText(captVal);
                setCalendarValue(value1);
                baseProperties.setValue(value1);
            } else {
                displayString = AppMgr.getInstance().localize(displayString);
                String captVal = formatDisplayDate(null, displayString);
                textView.setText(captVal);
                setCalendarValue(displayString);
                baseProperties.setValue(displayString);
            }
        } else {
            displayString = AppMgr.getInstance().localize(displayString);
            // A value that is still dynamic after resolution is not shown, so the text view keeps
            // its previous text, but BaseProperties still receives it.
            if (!TemplateResolver.isDynamic(displayString)) {
                String captVal = formatDisplayDate(null, displayString);
                textView.setText(captVal);
                setCalendarValue(displayString);
            }
            baseProperties.setValue(displayString);
        }
        if (initialDate == null && getCalendarValue() != null && getCalendarValue() != null) {
            getCalendarValue().equalsIgnoreCase("");
        }

        try {
            if (pageContext != null) {
                // When the "text" property is dynamic, the page data stores that template instead
                // of the displayed value. Without a page context, the data goes to the current
                // page. Failures are swallowed.
                if (!(properties.objectForKey("text") == null) && TemplateResolver.isDynamic(properties.objectForKey("text").toString())) {
                    pageContext.putUpdatedData(componentName, new NSString(this.properties.objectForKey("text").toString()));
                    pageContext.putPageData(componentName, new NSString(this.properties.objectForKey("text").toString()));
                    pageContext.putDbData(componentName, new NSString(this.properties.objectForKey("text").toString()));
                } else {
                    pageContext.putUpdatedData(componentName, new NSString(displayString));
                    pageContext.putPageData(componentName, new NSString(displayString));
                    pageContext.putDbData(componentName, new NSString(displayString));
                }
            } else {
                if (TemplateResolver.isDynamic(properties.objectForKey("text").toString())) {
                    PageUtils.getCurrentPage().putUpdatedData(componentName, new NSString(this.properties.objectForKey("text").toString()));
                    PageUtils.getCurrentPage().putPageData(componentName, new NSString(this.properties.objectForKey("text").toString()));
                    PageUtils.getCurrentPage().putDbData(componentName, new NSString(this.properties.objectForKey("text").toString()));
                } else {
                    PageUtils.getCurrentPage().putUpdatedData(componentName, new NSString(displayString));
                    PageUtils.getCurrentPage().putPageData(componentName, new NSString(displayString));
                    PageUtils.getCurrentPage().putDbData(componentName, new NSString(displayString));
                }
            }
        } catch (Exception e) {
        }
        return colorForError;
    }

    /**
     * Re-running updateBackground also resets this view's padding in the two border cases.
     */
    public void setBorderWidth(int margin) {
        borderWidth = margin;
        updateBackground();
    }

    public void setCalendarValue(String value) {
        calendarValue = value;
    }

    public void setEllipsize(TextUtils.TruncateAt ellipsizeAt) {
        textView.setEllipsize(ellipsizeAt);
    }

    public void setFontColor(int color) {
        textView.setTextColor(color);
    }

    public void setFontSize(float size) {
        textView.setTextSize(size);
    }

    public void setPlaceHolderText(String text) {
        textView.setHint(text);
    }

    /**
     * All four padding keys must hold integer strings, after any MobGadget overrides, or
     * Integer.parseInt throws. The values are scaled by screen size. At least 1000 by 1700 pixels
     * multiplies by 3, so a left of 4 becomes 12. At least 600 by 1000 multiplies by 2, and
     * anything smaller uses the raw values.
     */
    public void setTextPadding(NSDictionary properties) {
        if (properties.containsKey("padding")) {
            NSDictionary padding = (NSDictionary) properties.objectForKey("padding");
            String right = PageUtils.getStringValue(padding, "right");
            String left = PageUtils.getStringValue(padding, "left");
            String top = PageUtils.getStringValue(padding, "top");
            String bottom = PageUtils.getStringValue(padding, "bottom");
            int pixelWidth = ScreenMetrics.getInstance().getCurrentWidth();
            int pixelHeight = ScreenMetrics.getInstance().getCurrentHeight();
            if (MobGadget.objectNames != null) {
                for (int i = 0; i < MobGadget.objectNames.size(); i++) {
                    String objectName = MobGadget.objectNames.get(i);
                    if (PageUtils.containsPlaceholder(objectName)) {
                        objectName = PageUtils.resolveExpression(pageContext.getPageData(), objectName, null);
                    }
                    if (componentName.equalsIgnoreCase(objectName)) {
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
            int paddingRight;
            int paddingLeft;
            int paddingTop;
            int paddingBottom;
            if (pixelWidth >= 1000 && pixelHeight >= 1700) {
                paddingRight = Integer.parseInt(right) * 3;
                paddingLeft = Integer.parseInt(left) * 3;
                paddingTop = Integer.parseInt(top) * 3;
                paddingBottom = Integer.parseInt(bottom) * 3;
            } else if (pixelWidth >= 600 && pixelHeight >= 1000) {
                paddingRight = Integer.parseInt(right) * 2;
                paddingLeft = Integer.parseInt(left) * 2;
                paddingTop = Integer.parseInt(top) * 2;
                paddingBottom = Integer.parseInt(bottom) * 2;
            } else {
                paddingRight = Integer.parseInt(right);
                paddingLeft = Integer.parseInt(left);
                paddingTop = Integer.parseInt(top);
                paddingBottom = Integer.parseInt(bottom);
            }
            textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    /**
     * Loads the face for the current fontName in the requested style and passes the style again to
     * setTypeface; fontName must be set first, which the constructor does before applyFontStyle.
     */
    public void setTypeFace(int typeface1) {
        PageUtils pageUtils = new PageUtils();
        Typeface font = pageUtils.loadTypeface(fontName, typeface1);
        textView.setTypeface(font, typeface1);
        textView.invalidate();
    }
}
