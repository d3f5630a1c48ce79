package com.beldevio.android.appexe.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.beldevio.android.appexe.UIParts.BaseProperties;
import com.beldevio.android.appexe.UIParts.ListFactory.ListBaseView;
import com.beldevio.android.appexe.UIParts.MobCalendarPicker;
import com.beldevio.android.appexe.UIParts.MobChartView;
import com.beldevio.android.appexe.UIParts.MobCheckboxButton;
import com.beldevio.android.appexe.UIParts.MobComboBox;
import com.beldevio.android.appexe.UIParts.MobEditableComboBox;
import com.beldevio.android.appexe.UIParts.MobGadget;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobPageScrollView;
import com.beldevio.android.appexe.UIParts.MobRadioButton;
import com.beldevio.android.appexe.UIParts.MobRadioButtonGroup;
import com.beldevio.android.appexe.UIParts.MobSearchBar;
import com.beldevio.android.appexe.UIParts.MobUIProperty;
import com.beldevio.android.appexe.UIParts.MobVideoView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MObDBRecyclerView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MobRecycleView;
import com.beldevio.android.appexe.UIParts.UIAttributes;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.pages.PageLayout;
import com.beldevio.android.appexe.core.pages.PageNode;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by pages, controls and actions: page lookup, page data values and their [key]
 * placeholders, the @@ text and date functions, colours and fonts, placing built views, and the
 * app definition's files.
 * <p/>
 * Everything is static except the @@ text and date functions and loadTypeface, which are called
 * on an instance.
 */
public class PageUtils {

    private static final String TAG = "PageUtils";

    /**
     * A placeholder is a page data key in square brackets, for example [txtName].
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\[([^\\[\\]]+)\\]");

    /**
     * Date texts the @@ date functions accept, tried in this order. A result keeps the pattern of
     * the date it was computed from.
     */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd",
            "dd-MM-yyyy", "dd/MM/yyyy", "HH:mm:ss", "HH:mm" };

    /**
     * Text returned by buildFileUrl when a bundle file does not exist.
     */
    private static final String FILE_NOT_FOUND = "file not found!";

    /**
     * Frame height (modeFlag) and width (retryCount) of the image view or image button built
     * last. List rows scale their image button icons to this size.
     */
    public static int modeFlag;
    public static int retryCount;

    private static final HashMap<String, Integer> viewIds = new HashMap<String, Integer>();
    /**
     * Generated ids start far above the fixed ids some views set (31, 160, 255, 0xFFFF) and stay
     * below the resource id range.
     */
    private static int nextViewId = 0x00100000;

    /**
     * The autocapitalization type formatValueForView applies, set by setCurrentPageId.
     */
    private static String capitalization;

    /**
     * Control types. A page definition names a type with its "viewType" label, which is the
     * constant's name in any case ("Label", "TextField", "DbTableView"). The MOB… constants are
     * the controls' class simple names; MobMap2 and MobTileList are named differently from their
     * constants and are listed as extra labels. The remote list also takes the label of the list
     * page that holds it, "RemoteTableViewList", as the other list controls do.
     */
    public enum ViewType {
        BUTTON, CALENDAR, CAMERA, CHART, COMBOBOX, DATEPICKER, DBTABLEVIEW, DBTABLEVIEWLIST,
        GOOGLEMAP, IMAGE, INDICATOR, LABEL, LINKLABEL, MOBGADGET, NUMERICFIELD, PICKER,
        PROGRESSBAR, RADIOGROUP, REMOTELISTVIEW("RemoteTableViewList"), REMOTETABLEVIEW, SEARCHBAR, SEGMENT, SLIDER,
        SOUNDBOX, SWITCH, SYSTEM, TABLEVIEW, TABLEVIEWLIST, TABS, TEXTFIELD, TEXTVIEW, TITLELIST,
        TOOLBAR, VIDEOBOX, WEBVIEW,
        MOBAUDIOBOX, MOBBUTTON, MOBCALENDARPICKER, MOBCAMERA, MOBCHECKBOXBUTTON, MOBCOMBOBOX,
        MOBDATETIMEPICKER, MOBEDITABLECOMBOBOX, MOBEDITTEXT, MOBIMAGEBUTTON, MOBIMAGEVIEW,
        MOBINDICATOR, MOBLABELVIEW, MOBMAPVIEW("MobMap2"), MOBPICKER, MOBPROGRESSBAR, MOBSEEKBAR,
        MOBSEGMENT, MOBSWITCHVIEW, MOBSYSTEMBUTTON, MOBTABS, MOBTEXTVIEW, MOBTIMEPICKER,
        MOBTITLELIST("MobTileList"), MOBTOGGLEBUTTON, MOBVIDEOBOX, MOBWEBVIEW,
        /**
         * Any label that names no other constant, including null.
         */
        UNKNOWN;

        private final String[] extraLabels;

        ViewType(String... extraLabels) {
            this.extraLabels = extraLabels;
        }

        /**
         * Surrounding blanks are ignored and case does not matter. Never returns null.
         */
        public static ViewType fromLabel(String label) {
            if (label == null) {
                return UNKNOWN;
            }
            String name = label.trim();
            for (ViewType type : values()) {
                if (type == UNKNOWN) {
                    continue;
                }
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
                for (String extra : type.extraLabels) {
                    if (extra.equalsIgnoreCase(name)) {
                        return type;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Pages and views
    // ---------------------------------------------------------------------------------------

    /**
     * The page of PageManager's current navigation node, or null before any page is shown. When
     * the node is the tab host, the page of the selected tab is returned.
     */
    public static DataPageLayout getCurrentPage() {
        PageNode node = PageManager.getInstance().getCurrentPageNode();
        if (node == null) {
            return null;
        }
        return getPageByKey(node.getName());
    }

    /**
     * Looks a page up by its file name: first among the pages PageManager shows (a tab host
     * stands for its selected tab's page), then among the bound tab pages, then among the pages
     * of a page scroller. Returns null when none has that name.
     */
    public static DataPageLayout getPageByKey(String key) {
        if (key == null) {
            return null;
        }
        PageManager pageManager = PageManager.getInstance();
        ViewGroup view = pageManager.getViews().get(key);
        if (view == null) {
            view = pageManager.getViewsByFile().get(key);
        }
        if (view instanceof TabHost) {
            View tabPage = ((TabHost) view).getCurrentView();
            return (tabPage instanceof DataPageLayout) ? (DataPageLayout) tabPage : null;
        }
        if (view instanceof DataPageLayout) {
            return (DataPageLayout) view;
        }
        return MobPageScrollView.pagesByFile.get(key);
    }

    /**
     * The same name always gives the same id, so a control set up with getViewId(name) is found
     * again with findViewById(getViewId(name)). A null name gives View.NO_ID.
     */
    public static synchronized int getViewId(String name) {
        if (name == null) {
            return View.NO_ID;
        }
        Integer id = viewIds.get(name);
        if (id == null) {
            id = nextViewId++;
            viewIds.put(name, id);
        }
        return id;
    }

    /**
     * Finds the control with the given name in the page, or in the current page when page is
     * null. Square brackets around the name are ignored, so "[txtName]" finds txtName.
     */
    public static View findViewInPage(String name, DataPageLayout page) {
        if (name == null) {
            return null;
        }
        if (page == null) {
            page = getCurrentPage();
            if (page == null) {
                return null;
            }
        }
        String key = name.replace("[", "").replace("]", "").trim();
        return page.findViewById(getViewId(key));
    }

    /**
     * Builds the one-entry dictionary MobUIProperty.applyProperty takes to set a control's main
     * value: the key is the property that carries the value for the control's type ("text" for
     * text controls, "image", "progress", "on", "web", "State", else "value"). A null value takes the
     * control's own current value.
     */
    public static NSDictionary getViewValue(View view, NSString value) {
        String property;
        switch (view.getClass().getSimpleName()) {
            case "MobEditText":
            case "MobLabelView":
            case "MobSearchBar":
            case "MobButton":
            case "MobCalendarPicker":
                property = "text";
                break;
            case "MobImageView":
            case "MobImageButton":
                property = "image";
                break;
            case "MobProgressBar":
                property = "progress";
                break;
            case "MobSwitchView":
            case "MobToggleButton":
            case "MobCheckboxButton":
                property = "on";
                break;
            case "MobWebView":
                property = "web";
                break;
            case "MobSegment":
                property = "State";
                break;
            default:
                property = "value";
                break;
        }
        NSObject data = value;
        if (data == null) {
            String current = null;
            BaseProperties properties = MobUIProperty.getViewProperties(view);
            if (properties != null) {
                current = properties.getValue();
            }
            if (current == null && view instanceof TextView) {
                current = ((TextView) view).getText().toString();
            }
            data = new NSString(current != null ? current : "");
        }
        NSDictionary result = new NSDictionary();
        result.put(property, data);
        return result;
    }

    /**
     * Registers a combo box that opens as a dialog with its page, under the combo's name.
     */
    public static void registerDialogCombo(DataPageLayout page, String name, MobComboBox comboBox) {
        if (page != null && name != null) {
            page.getPageDialogCombo().put(name, comboBox);
        }
    }

    /**
     * Marks the dialog of every dialog combo registered with the page as settled.
     */
    public static void settleDialogCombos(DataPageLayout page) {
        if (page == null) {
            return;
        }
        for (MobComboBox comboBox : page.getPageDialogCombo().values()) {
            if (comboBox != null) {
                comboBox.setDialogUiSettled(true);
            }
        }
    }

    /**
     * Puts each of the fresh video boxes in the place of the page's box with the same id, keeping
     * that box's position among its siblings and its layout parameters. Boxes with no
     * counterpart in the page are left out.
     */
    public static void removeVideoBoxes(ArrayList<Object> freshBoxes, DataPageLayout page) {
        if (freshBoxes == null || page == null) {
            return;
        }
        for (Object item : freshBoxes) {
            if (!(item instanceof View)) {
                continue;
            }
            View fresh = (View) item;
            View old = page.findViewById(fresh.getId());
            if (old == null || old == fresh || !(old.getParent() instanceof ViewGroup)) {
                continue;
            }
            ViewGroup parent = (ViewGroup) old.getParent();
            int index = parent.indexOfChild(old);
            ViewGroup.LayoutParams params = old.getLayoutParams();
            parent.removeViewAt(index);
            if (fresh.getParent() instanceof ViewGroup) {
                ((ViewGroup) fresh.getParent()).removeView(fresh);
            }
            if (params != null) {
                parent.addView(fresh, index, params);
            } else {
                parent.addView(fresh, index);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Page data values and placeholders
    // ---------------------------------------------------------------------------------------

    /**
     * The value under key as text: a string's content, a number's or boolean's text ("12",
     * "1.5", "true"), or any other value's text form. Null when dict is null or has no such key.
     */
    public static String getStringValue(NSDictionary dict, String key) {
        if (dict == null || key == null) {
            return null;
        }
        NSObject value = dict.objectForKey(key);
        if (value == null) {
            return null;
        }
        if (value instanceof NSString) {
            return ((NSString) value).getContent();
        }
        return value.toString();
    }

    /**
     * Writes value in the type of record's entry under key: an integer, real or boolean entry
     * turns value into that kind of number text ("7", "7.0", "true"); any other entry, or a value
     * that does not read as that kind, leaves value as it is. A null value gives the entry's own
     * text. Null when record has no entry under key.
     */
    public static String getTypedValue(NSDictionary record, String key, String value) {
        if (record == null || key == null) {
            return null;
        }
        NSObject typed = record.objectForKey(key);
        if (typed == null) {
            return null;
        }
        if (value == null) {
            return getStringValue(record, key);
        }
        if (typed instanceof NSNumber) {
            NSNumber number = (NSNumber) typed;
            try {
                if (number.isBoolean()) {
                    String text = value.trim();
                    return String.valueOf(text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes")
                            || text.equals("1"));
                }
                if (number.isInteger()) {
                    return String.valueOf(Long.parseLong(value.trim()));
                }
                return String.valueOf(Double.parseDouble(value.trim()));
            } catch (NumberFormatException e) {
                return value;
            }
        }
        return value;
    }

    /**
     * Publishes a control's value: it is stored in the page data under key and recorded as an
     * updated value of the page. A null page is ignored.
     */
    public static void putPageValue(DataPageLayout page, String key, NSObject value) {
        if (page == null) {
            return;
        }
        page.putPageData(key, value);
        page.putUpdatedData(key, value);
    }

    /**
     * True when text holds at least one [key] placeholder.
     */
    public static boolean containsPlaceholder(String text) {
        return text != null && PLACEHOLDER.matcher(text).find();
    }

    /**
     * Replaces every [key] placeholder in text with the value under key in data. A key that data
     * lacks but that is one of TemplateResolver's __TOKEN__ names ([__NOW__], [__BASEURL__], …)
     * or app variables is resolved by TemplateResolver, with properties passed on to it; any
     * other missing key becomes an empty string. Null text gives null.
     */
    public static String resolveExpression(NSDictionary data, String text, NSDictionary properties) {
        return evaluateExpression(data, text, properties, false);
    }

    /**
     * The same replacement as resolveExpression. With sqlQuoted set, each single quote in a
     * substituted value is doubled, so a value can stand inside a quoted SQL literal of the text,
     * for example name = '[txtName]'.
     */
    public static String evaluateExpression(NSDictionary data, String text, NSDictionary properties,
            boolean sqlQuoted) {
        if (text == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = placeholderValue(data, matcher.group(1), properties);
            if (sqlQuoted) {
                value = value.replace("'", "''");
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String placeholderValue(NSDictionary data, String key, NSDictionary properties) {
        String value = getStringValue(data, key);
        if (value == null && !key.equals(key.trim())) {
            value = getStringValue(data, key.trim());
        }
        String token = key.trim();
        boolean systemToken = token.startsWith("__") && token.endsWith("__") && TemplateResolver.isDynamic(token);
        if (value == null && (systemToken || TemplateResolver.variables.containsKey(token))) {
            value = TemplateResolver.resolve(token, properties);
        }
        return value != null ? value : "";
    }

    /**
     * True when the text holds a Japanese character: hiragana, katakana (full or half width) or
     * a CJK ideograph.
     */
    public static boolean containsJapaneseText(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
            if (block == Character.UnicodeBlock.HIRAGANA
                    || block == Character.UnicodeBlock.KATAKANA
                    || block == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS
                    || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }

    /**
     * True when the app's language is Japanese or Chinese, whose dates are written with 日.
     */
    public static boolean isCjkLocale() {
        Locale locale = AppMgr.getInstance().getLocale();
        if (locale == null) {
            locale = Locale.getDefault();
        }
        String language = locale.getLanguage();
        return language.equals("ja") || language.equals("zh");
    }

    // ---------------------------------------------------------------------------------------
    // @@ text and date functions
    // ---------------------------------------------------------------------------------------
    //
    // A function is written @@NAME(argument, argument, ...) inside a text. Arguments are trimmed;
    // an argument in single quotes keeps its blanks, commas and parentheses, and '' inside it
    // stands for one quote. A function that gives text replaces each of its calls in the text and
    // leaves the rest of the text as it is. A function that gives a number evaluates the first of
    // its calls; the caller then uses the number in place of the whole text. A call that cannot
    // be evaluated throws IllegalArgumentException or NumberFormatException.
    //
    // Dates are read in one of DATE_PATTERNS, or as __NOW__ for the current time, and written in
    // the pattern they were read in (yyyy-MM-dd for __NOW__).

    /**
     * Evaluates @@UPPER(text): the text in upper case.
     */
    public String evaluateUpper(String text) {
        return replaceCalls(text, "UPPER", args -> arg(args, 0).toUpperCase(Locale.getDefault()));
    }

    /**
     * Evaluates @@LOWER(text): the text in lower case.
     */
    public String evaluateLower(String text) {
        return replaceCalls(text, "LOWER", args -> arg(args, 0).toLowerCase(Locale.getDefault()));
    }

    /**
     * Evaluates @@STRINGLENGTH(text): the number of characters of the text.
     */
    public String evaluateStringLength(String text) {
        return replaceCalls(text, "STRINGLENGTH", args -> String.valueOf(arg(args, 0).length()));
    }

    /**
     * Evaluates @@CHARINDEX(find, text[, start]): the 1-based position of find in text,
     * searching from position start (default 1); 0 when it does not occur.
     */
    public int evaluateCharIndex(String text) {
        List<String> args = firstCall(text, "CHARINDEX");
        String find = arg(args, 0);
        String search = arg(args, 1);
        int start = args.size() > 2 ? Integer.parseInt(arg(args, 2)) : 1;
        return search.indexOf(find, Math.max(start - 1, 0)) + 1;
    }

    /**
     * Evaluates @@CHR(code): the character with the given character code.
     */
    public String evaluateChar(String text) {
        return replaceCalls(text, "CHR", args -> new String(Character.toChars(Integer.parseInt(arg(args, 0)))));
    }

    /**
     * Evaluates @@ASCII(text): the character code of the first character, or an empty text for
     * an empty argument.
     */
    public String evaluateAscii(String text) {
        return replaceCalls(text, "ASCII", args -> {
            String value = arg(args, 0);
            return value.isEmpty() ? "" : String.valueOf(value.codePointAt(0));
        });
    }

    /**
     * Evaluates @@REPLACE(text, search[, replacement]): the text with every occurrence of search
     * replaced; without a replacement the occurrences are removed.
     */
    public String evaluateReplace(String text) {
        return replaceCalls(text, "REPLACE", args -> {
            String value = arg(args, 0);
            String search = arg(args, 1);
            String replacement = args.size() > 2 ? arg(args, 2) : "";
            return search.isEmpty() ? value : value.replace(search, replacement);
        });
    }

    /**
     * Evaluates @@SUBSTR(text, start[, length]): the part of the text from the 1-based position
     * start (0 counts as 1, a negative start counts from the end), up to length characters or to
     * the end.
     */
    public String evaluateSubstring(String text) {
        return replaceCalls(text, "SUBSTR", args -> {
            String value = arg(args, 0);
            int start = Integer.parseInt(arg(args, 1));
            int begin = start > 0 ? start - 1 : (start == 0 ? 0 : value.length() + start);
            if (begin < 0 || begin >= value.length()) {
                return "";
            }
            int end = value.length();
            if (args.size() > 2) {
                int length = Integer.parseInt(arg(args, 2));
                if (length < 1) {
                    return "";
                }
                end = Math.min(end, begin + length);
            }
            return value.substring(begin, end);
        });
    }

    /**
     * Evaluates @@RPAD(text, length[, pad]): the text cut or padded on the right to length
     * characters, with the pad text (default one blank) repeated.
     */
    public String evaluatePadding(String text) {
        return replaceCalls(text, "RPAD", args -> {
            String value = arg(args, 0);
            int length = Integer.parseInt(arg(args, 1));
            String pad = args.size() > 2 && !arg(args, 2).isEmpty() ? arg(args, 2) : " ";
            if (length <= 0) {
                return "";
            }
            if (value.length() >= length) {
                return value.substring(0, length);
            }
            StringBuilder padded = new StringBuilder(value);
            while (padded.length() < length) {
                padded.append(pad);
            }
            return padded.substring(0, length);
        });
    }

    /**
     * Evaluates @@CONCAT(text, text, ...): the arguments joined.
     */
    public String evaluateConcat(String text) {
        return replaceCalls(text, "CONCAT", args -> {
            StringBuilder joined = new StringBuilder();
            for (String value : args) {
                joined.append(value);
            }
            return joined.toString();
        });
    }

    /**
     * Evaluates @@MOD(number, divisor): the remainder of the division, with the sign of number;
     * the number itself when divisor is 0.
     */
    public String evaluateModulo(String text) {
        return replaceCalls(text, "MOD", args -> {
            double number = Double.parseDouble(arg(args, 0));
            double divisor = Double.parseDouble(arg(args, 1));
            return plainNumber(divisor == 0 ? number : number % divisor);
        });
    }

    /**
     * Evaluates @@FLOOR(number): the largest whole number not above number.
     */
    public String evaluateFloor(String text) {
        return replaceCalls(text, "FLOOR",
                args -> String.valueOf((long) Math.floor(Double.parseDouble(arg(args, 0)))));
    }

    /**
     * Evaluates @@REGEXP_LIKE(text, pattern[, 'i']): 1 when the regular expression pattern matches
     * somewhere in text (ignoring case with 'i'), else 0. Placeholders in text are resolved
     * against the current page's data first; the pattern is used as written, so its [..]
     * character classes stay intact.
     */
    public int evaluateRegexLike(String text) {
        List<String> args = firstCall(text, "REGEXP_LIKE");
        String value = arg(args, 0);
        if (containsPlaceholder(value)) {
            DataPageLayout page = getCurrentPage();
            value = resolveExpression(page != null ? page.getPageData() : null, value, null);
        }
        int flags = args.size() > 2 && arg(args, 2).contains("i") ? Pattern.CASE_INSENSITIVE : 0;
        return Pattern.compile(arg(args, 1), flags).matcher(value).find() ? 1 : 0;
    }

    /**
     * Evaluates @@PREV_DATE(date[, days]): the date days (default 1) days earlier.
     */
    public String evaluatePreviousDay(String text) {
        return replaceCalls(text, "PREV_DATE", args -> shiftDate(args, -1));
    }

    /**
     * Evaluates @@NEXT_DATE(date[, days]): the date days (default 1) days later.
     */
    public String evaluateNextDay(String text) {
        return replaceCalls(text, "NEXT_DATE", args -> shiftDate(args, 1));
    }

    private static String shiftDate(List<String> args, int direction) {
        ParsedDate date = parseDate(arg(args, 0));
        int days = args.size() > 1 ? Integer.parseInt(arg(args, 1)) : 1;
        date.calendar.add(Calendar.DAY_OF_MONTH, direction * days);
        return date.format();
    }

    /**
     * Evaluates @@ENDOFMONTH(date): the last day of the date's month.
     */
    public String evaluateEndOfMonth(String text) {
        return replaceCalls(text, "ENDOFMONTH", args -> {
            ParsedDate date = parseDate(arg(args, 0));
            date.calendar.set(Calendar.DAY_OF_MONTH, date.calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            return date.format();
        });
    }

    /**
     * Evaluates @@WEEK(date): the week of the year.
     */
    public int evaluateWeekNumber(String text) {
        return parseDate(arg(firstCall(text, "WEEK"), 0)).calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Evaluates @@DOW(date): the day of the week, 1 for Sunday to 7 for Saturday.
     */
    public String evaluateDayOfWeek(String text) {
        return replaceCalls(text, "DOW", args -> datePart(args, Calendar.DAY_OF_WEEK));
    }

    /**
     * Evaluates @@WOM(date): the week of the month.
     */
    public String evaluateWeekOfMonth(String text) {
        return replaceCalls(text, "WOM", args -> datePart(args, Calendar.WEEK_OF_MONTH));
    }

    /**
     * Evaluates @@DOM(date): the day of the month.
     */
    public String evaluateDayName(String text) {
        return replaceCalls(text, "DOM", args -> datePart(args, Calendar.DAY_OF_MONTH));
    }

    private static String datePart(List<String> args, int field) {
        return String.valueOf(parseDate(arg(args, 0)).calendar.get(field));
    }

    /**
     * Evaluates the date part functions @@YEAR(date), @@MONTH(date) (1 to 12), @@DAY(date),
     * the hour @@HOUR(date), the minute @@MINUTE(date) or the second @@SECOND(date), written in
     * upper or lower case: that part of the date, for the call that comes first in the text.
     */
    public Long evaluateDateParts(String text) {
        String[] parts = { "YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND" };
        int[] fields = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
                Calendar.MINUTE, Calendar.SECOND };
        Call first = null;
        int field = -1;
        for (int i = 0; i < parts.length; i++) {
            Call call = findCall(text, parts[i], 0);
            if (call != null && (first == null || call.start < first.start)) {
                first = call;
                field = fields[i];
            }
        }
        if (first == null) {
            throw new IllegalArgumentException("No date part function in " + text);
        }
        int value = parseDate(arg(first.args, 0)).calendar.get(field);
        return (long) (field == Calendar.MONTH ? value + 1 : value);
    }

    /**
     * Evaluates @@DATEDIFF([unit,] start, end): end minus start in whole units, where unit is
     * year (yy), month (mm), week (wk), day (dd, the default), hour (hh), minute (mi) or second
     * (ss). Years, months and days count the boundaries crossed, so 2020-12-31 to 2021-01-01 is
     * one year. Placeholders in the arguments are resolved against data.
     */
    public long evaluateDateDiff(String text, NSDictionary data) {
        List<String> args = firstCall(text, "DATEDIFF");
        List<String> values = new ArrayList<String>();
        for (String value : args) {
            values.add(containsPlaceholder(value) ? resolveExpression(data, value, null).trim() : value);
        }
        String unit = "day";
        if (values.size() > 2) {
            unit = values.remove(0).toLowerCase(Locale.US);
        }
        Calendar start = parseDate(arg(values, 0)).calendar;
        Calendar end = parseDate(arg(values, 1)).calendar;
        if (unit.equals("year") || unit.equals("yy") || unit.equals("yyyy")) {
            return end.get(Calendar.YEAR) - start.get(Calendar.YEAR);
        }
        if (unit.equals("month") || unit.equals("mm") || unit.equals("m")) {
            return (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12L
                    + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
        }
        long millis = end.getTimeInMillis() - start.getTimeInMillis();
        if (unit.equals("hour") || unit.equals("hh")) {
            return millis / 3600000L;
        }
        if (unit.equals("minute") || unit.equals("mi") || unit.equals("n")) {
            return millis / 60000L;
        }
        if (unit.equals("second") || unit.equals("ss") || unit.equals("s")) {
            return millis / 1000L;
        }
        long days = Math.round((startOfDay(end) - startOfDay(start)) / 86400000.0);
        if (unit.equals("week") || unit.equals("wk") || unit.equals("ww")) {
            return days / 7;
        }
        if (unit.equals("day") || unit.equals("dd") || unit.equals("d")) {
            return days;
        }
        throw new IllegalArgumentException("Unknown date unit " + unit);
    }

    private static long startOfDay(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /**
     * A date read from a function argument, with the pattern it was read in.
     */
    private static final class ParsedDate {
        final Calendar calendar = Calendar.getInstance();
        final String pattern;

        ParsedDate(Date date, String pattern) {
            calendar.setTime(date);
            this.pattern = pattern;
        }

        String format() {
            return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
        }
    }

    private static ParsedDate parseDate(String value) {
        String text = value.trim();
        if (text.equalsIgnoreCase("__NOW__") || text.equalsIgnoreCase("[__NOW__]")) {
            return new ParsedDate(new Date(), "yyyy-MM-dd");
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return new ParsedDate(date, pattern);
            }
        }
        throw new IllegalArgumentException("Not a date: " + value);
    }

    /**
     * One @@NAME(...) call in a text: where it starts and ends, and its arguments.
     */
    private static final class Call {
        int start;
        int end;
        final List<String> args = new ArrayList<String>();
    }

    private interface CallFunction {
        String apply(List<String> args);
    }

    private static String replaceCalls(String text, String name, CallFunction function) {
        StringBuilder result = new StringBuilder();
        int from = 0;
        Call call;
        while ((call = findCall(text, name, from)) != null) {
            result.append(text, from, call.start).append(function.apply(call.args));
            from = call.end;
        }
        result.append(text.substring(from));
        return result.toString();
    }

    private static List<String> firstCall(String text, String name) {
        Call call = findCall(text, name, 0);
        if (call == null) {
            throw new IllegalArgumentException("No @@" + name + "(...) in " + text);
        }
        return call.args;
    }

    /**
     * Finds the first call of @@NAME( at or after from, matching the name in any case, and
     * splits its arguments at the commas outside quotes and nested parentheses.
     */
    private static Call findCall(String text, String name, int from) {
        String marker = "@@" + name + "(";
        int start = -1;
        for (int i = from; i + marker.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, marker, 0, marker.length())) {
                start = i;
                break;
            }
        }
        if (start < 0) {
            return null;
        }
        Call call = new Call();
        call.start = start;
        int depth = 1;
        boolean quoted = false;
        int argStart = start + marker.length();
        int i = argStart;
        for (; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '\'') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                        i++;
                    } else {
                        quoted = false;
                    }
                }
            } else if (c == '\'' && text.substring(argStart, i).trim().isEmpty()) {
                quoted = true;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    break;
                }
            } else if (c == ',' && depth == 1) {
                call.args.add(unquote(text.substring(argStart, i)));
                argStart = i + 1;
            }
        }
        if (depth != 0) {
            throw new IllegalArgumentException("@@" + name + "( is not closed in " + text);
        }
        call.args.add(unquote(text.substring(argStart, i)));
        call.end = i + 1;
        return call;
    }

    private static String unquote(String argument) {
        String value = argument.trim();
        if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1).replace("''", "'");
        }
        return value;
    }

    private static String arg(List<String> args, int index) {
        if (index >= args.size()) {
            throw new IllegalArgumentException("Missing argument " + (index + 1));
        }
        return args.get(index);
    }

    private static String plainNumber(double value) {
        if (value == Math.rint(value) && !Double.isInfinite(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    /**
     * Loads a typeface by name for the given style (Typeface.NORMAL, BOLD, ITALIC or
     * BOLD_ITALIC). "system" or no name gives the default typeface; a name with a .ttf or .otf
     * file among the bundle files loads that file; any other name is looked up as a font family
     * of the device, which falls back to the default typeface.
     */
    public Typeface loadTypeface(String fontName, int style) {
        if (fontName == null || fontName.trim().isEmpty() || fontName.equalsIgnoreCase("system")) {
            return Typeface.defaultFromStyle(style);
        }
        Context context = AppMgr.getInstance().getContext();
        if (context != null) {
            for (String extension : new String[] { ".ttf", ".otf" }) {
                String fileName = fontName + extension;
                if (assetExists(context, fileName)) {
                    return Typeface.create(Typeface.createFromAsset(context.getAssets(), fileName), style);
                }
            }
        }
        return Typeface.create(fontName, style);
    }

    // ---------------------------------------------------------------------------------------
    // Formatting
    // ---------------------------------------------------------------------------------------

    /**
     * Sets the autocapitalization type ("None", "Words", "Sentences" or "AllCharacters") that
     * formatValueForView applies from now on.
     */
    public static void setCurrentPageId(String autocapitalizationType) {
        capitalization = autocapitalizationType;
    }

    /**
     * Applies the autocapitalization type set last with setCurrentPageId to a value a control is
     * about to show: AllCharacters upper-cases it, Words capitalizes each word and Sentences the
     * first letter of each sentence; any other type leaves it as it is. The type names may carry
     * a prefix, as in UITextAutocapitalizationTypeWords.
     */
    public static String formatValueForView(Class<?> viewClass, String value, DataPageLayout page) {
        if (value == null || capitalization == null) {
            return value;
        }
        String type = capitalization.toLowerCase(Locale.US);
        if (type.endsWith("allcharacters")) {
            return value.toUpperCase(Locale.getDefault());
        }
        boolean words = type.endsWith("words");
        if (!words && !type.endsWith("sentences")) {
            return value;
        }
        StringBuilder result = new StringBuilder(value.length());
        boolean capitalizeNext = true;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (capitalizeNext && Character.isLetter(c)) {
                result.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                result.append(c);
            }
            if (words ? Character.isWhitespace(c) : (c == '.' || c == '!' || c == '?')) {
                capitalizeNext = true;
            }
        }
        return result.toString();
    }

    /**
     * Writes a date text in another pattern. The value is read in one of the patterns the @@
     * date functions accept; Y and D in the pattern are read as y and d, so "YYYY/MM/DD" is year,
     * month and day. Null when the value cannot be read or the pattern is invalid.
     */
    public static String formatDate(String value, String pattern) {
        if (value == null || pattern == null) {
            return null;
        }
        try {
            Date date = parseDate(value).calendar.getTime();
            return new SimpleDateFormat(pattern.replace("Y", "y").replace("D", "d"), appLocale()).format(date);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Writes a number text with a DecimalFormat pattern, where 9 stands for an optional digit as
     * in the number formats of controls. Null when the value is not a number or the pattern is
     * invalid.
     */
    public static String formatNumber(String value, String pattern) {
        if (value == null || pattern == null) {
            return null;
        }
        try {
            return new DecimalFormat(pattern.replace("9", "#")).format(Double.parseDouble(value.trim()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Locale appLocale() {
        Locale locale = AppMgr.getInstance().getLocale();
        return locale != null ? locale : Locale.getDefault();
    }

    // ---------------------------------------------------------------------------------------
    // Sizes, colours and fonts
    // ---------------------------------------------------------------------------------------

    /**
     * Rounds to the nearest whole pixel.
     */
    public static int floatToInt(float value) {
        return Math.round(value);
    }

    /**
     * Converts density-independent pixels to pixels of the screen.
     */
    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Reads a colour dictionary {red, green, blue, alpha}. Each component is a number from 0 to
     * 255; a real number from 0 to 1 (0.5) is read as that fraction of 255. A missing colour
     * component is 0 and a missing alpha is opaque. A null dictionary, or one with none of the
     * four keys, gives defaultColor.
     */
    public static int parseColor(NSDictionary color, int defaultColor) {
        if (color == null) {
            return defaultColor;
        }
        if (!color.containsKey("red") && !color.containsKey("green") && !color.containsKey("blue")
                && !color.containsKey("alpha")) {
            return defaultColor;
        }
        return Color.argb(colorComponent(color, "alpha", 255), colorComponent(color, "red", 0),
                colorComponent(color, "green", 0), colorComponent(color, "blue", 0));
    }

    private static int colorComponent(NSDictionary color, String key, int missing) {
        NSObject value = color.objectForKey(key);
        if (value == null) {
            return missing;
        }
        double number;
        boolean real;
        if (value instanceof NSNumber) {
            number = ((NSNumber) value).doubleValue();
            real = ((NSNumber) value).isReal();
        } else {
            String text = value.toString().trim();
            number = Double.parseDouble(text);
            real = text.contains(".");
        }
        if (real && number >= 0 && number <= 1) {
            number = number * 255;
        }
        return (int) Math.round(Math.max(0, Math.min(255, number)));
    }

    /**
     * Reads a font dictionary into a Font: size from "fontSize" (sp, default 12), family from
     * "textAlignment" (left, center or right; default left), alignment the matching gravity,
     * weight the text colour from the "textColor" colour (default black), and color the line
     * break mode from "lineBreakMode" (default TailTruncation). A null dictionary gives those
     * defaults.
     */
    public static UIAttributes.Font parseFont(NSDictionary font) {
        UIAttributes.Font result = new UIAttributes.Font();
        result.size = 12f;
        result.family = "left";
        result.weight = Color.BLACK;
        result.color = "TailTruncation";
        if (font != null) {
            String size = getStringValue(font, "fontSize");
            if (size != null) {
                try {
                    result.size = Float.parseFloat(size.trim());
                } catch (NumberFormatException e) {
                    Log.w(TAG, "fontSize is not a number: " + size);
                }
            }
            String alignment = getStringValue(font, "textAlignment");
            if (alignment != null && !alignment.trim().isEmpty()) {
                result.family = alignment.trim();
            }
            NSObject textColor = font.objectForKey("textColor");
            if (textColor instanceof NSDictionary) {
                result.weight = parseColor((NSDictionary) textColor, Color.BLACK);
            }
            String lineBreakMode = getStringValue(font, "lineBreakMode");
            if (lineBreakMode != null && !lineBreakMode.trim().isEmpty()) {
                result.color = lineBreakMode.trim();
            }
        }
        result.alignment = parseTextAlignment(result.family);
        return result;
    }

    /**
     * The gravity of a horizontal text alignment (left, center or middle, right; anything else
     * is left), centred vertically.
     */
    public static int parseTextAlignment(String alignment) {
        return horizontalGravity(alignment) | Gravity.CENTER_VERTICAL;
    }

    /**
     * The gravity of a vertical alignment (top, bottom, center or middle; anything else is
     * centred) combined with a horizontal text alignment as parseTextAlignment reads it.
     */
    public static int parseCombinedGravity(String verticalAlignment, String horizontalAlignment) {
        int vertical = Gravity.CENTER_VERTICAL;
        if (verticalAlignment != null) {
            String value = verticalAlignment.trim();
            if (value.equalsIgnoreCase("top")) {
                vertical = Gravity.TOP;
            } else if (value.equalsIgnoreCase("bottom")) {
                vertical = Gravity.BOTTOM;
            }
        }
        return vertical | horizontalGravity(horizontalAlignment);
    }

    private static int horizontalGravity(String alignment) {
        if (alignment != null) {
            String value = alignment.trim();
            if (value.equalsIgnoreCase("center") || value.equalsIgnoreCase("middle")) {
                return Gravity.CENTER_HORIZONTAL;
            }
            if (value.equalsIgnoreCase("right")) {
                return Gravity.RIGHT;
            }
        }
        return Gravity.LEFT;
    }

    /**
     * Applies a font's size (sp) and text colour (font.weight) to a control, through the
     * control's own setFontSize and setFontColor where it has them (labels, search bars,
     * calendar pickers, combo boxes, radio buttons and check boxes), else to the view itself
     * when it is a TextView, else to the first TextView inside it. The size is reduced when the
     * lines of text would not fit in extent pixels, the frame size the caller passes.
     */
    public static void applyFontToView(View view, UIAttributes.Font font, int extent, String text) {
        if (view == null || font == null) {
            return;
        }
        float size = font.size;
        int lines = (text == null || text.isEmpty()) ? 1 : text.split("\n", -1).length;
        float pixelsPerSp = view.getResources().getDisplayMetrics().scaledDensity;
        if (extent > 0 && pixelsPerSp > 0 && size * pixelsPerSp * lines > extent) {
            size = extent / (pixelsPerSp * lines);
        }
        int color = font.weight;
        if (view instanceof MobLabelView) {
            ((MobLabelView) view).setFontSize(size);
            ((MobLabelView) view).setFontColor(color);
        } else if (view instanceof MobSearchBar) {
            ((MobSearchBar) view).setFontSize(size);
            ((MobSearchBar) view).setFontColor(color);
        } else if (view instanceof MobCalendarPicker) {
            ((MobCalendarPicker) view).setFontSize(size);
            ((MobCalendarPicker) view).setFontColor(color);
        } else if (view instanceof MobComboBox) {
            ((MobComboBox) view).setFontSize(size);
            ((MobComboBox) view).setFontColor(color);
        } else if (view instanceof MobEditableComboBox) {
            ((MobEditableComboBox) view).setFontSize(size);
            ((MobEditableComboBox) view).setFontColor(color);
        } else if (view instanceof MobRadioButton) {
            ((MobRadioButton) view).setFontSize(size);
            ((MobRadioButton) view).setFontColor(color);
        } else if (view instanceof MobCheckboxButton) {
            ((MobCheckboxButton) view).setFontSize(size);
            ((MobCheckboxButton) view).setFontColor(color);
        } else {
            TextView target = findTextView(view);
            if (target != null) {
                target.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                target.setTextColor(color);
            }
        }
    }

    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Draws the drawable at width by height pixels into a new bitmap drawable. A size that is
     * not positive returns the drawable unchanged.
     */
    public static Drawable scaleDrawable(Drawable drawable, int width, int height) {
        if (drawable == null || width <= 0 || height <= 0) {
            return drawable;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        Context context = AppMgr.getInstance().getContext();
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return new BitmapDrawable(resources, bitmap);
    }

    /**
     * Decodes a bundle image by file name ("icon.png"): the copy in the app's files dir when
     * there is one, else the bundled asset, else the name read as a file path. Null when none
     * can be decoded.
     */
    public static Bitmap loadBitmap(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        Context context = AppMgr.getInstance().getContext();
        if (context != null) {
            File copy = fileName.contains("/") ? null : context.getFileStreamPath(fileName);
            if (copy != null && copy.isFile()) {
                Bitmap bitmap = BitmapFactory.decodeFile(copy.getAbsolutePath());
                if (bitmap != null) {
                    return bitmap;
                }
            }
            try {
                InputStream in = context.getAssets().open(fileName);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        return bitmap;
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // not a bundled asset
            }
        }
        File file = new File(fileName);
        return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    // ---------------------------------------------------------------------------------------
    // Layout
    // ---------------------------------------------------------------------------------------

    /**
     * Adds built views to a layout, each placed at its frame: a control's scaled frame gives its
     * size and its left and top margins. Views without a frame keep their own layout parameters.
     * Items that are not views are skipped, and a view that already has a parent is moved.
     */
    public static void addViewsToLayout(Collection<?> views, ViewGroup layout) {
        if (views == null || layout == null) {
            return;
        }
        for (Object item : views) {
            if (!(item instanceof View)) {
                continue;
            }
            View view = (View) item;
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            BaseProperties properties = MobUIProperty.getViewProperties(view);
            if (view instanceof MobRadioButton) {
                properties = ((MobRadioButton) view).getBaseProperties();
            } else if (view instanceof MobRadioButtonGroup) {
                properties = ((MobRadioButtonGroup) view).getBaseProperties();
            } else if (view instanceof MobSearchBar) {
                properties = ((MobSearchBar) view).getBaseProperties();
            } else if (view instanceof ListBaseView) {
                properties = ((ListBaseView) view).getBaseProperties();
            } else if (view instanceof MobRecycleView) {
                properties = ((MobRecycleView) view).getBaseProperties();
            } else if (view instanceof MObDBRecyclerView) {
                properties = ((MObDBRecyclerView) view).getBaseProperties();
            } else if (view instanceof PageLayout) {
                properties = ((PageLayout) view).getBaseProperties();
            } else if (view instanceof MobVideoView) {
                properties = ((MobVideoView) view).getBaseProperties();
            } else if (view instanceof MobGadget) {
                properties = ((MobGadget) view).getBaseProperties();
            } else if (view instanceof MobChartView) {
                properties = ((MobChartView) view).getBaseProperties();
            }
            UIAttributes.Frame frame = properties != null ? properties.getFrame() : null;
            if (frame != null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(frame.width, frame.height);
                params.leftMargin = frame.x;
                params.topMargin = frame.y;
                layout.addView(view, params);
            } else {
                layout.addView(view);
            }
        }
    }

    /**
     * Same as addViewsToLayout for a collection.
     */
    public static void addViewsToLayout(View[] views, ViewGroup layout) {
        if (views != null) {
            addViewsToLayout(Arrays.asList(views), layout);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Files
    // ---------------------------------------------------------------------------------------
    //
    // A file dictionary holds "filename", optionally "fileext" and "srcLocation", and for remote
    // files "url". srcLocation "bundle" (the default) names an asset of the app definition, which
    // is copied into the app's files dir and read from there. "local" names a file already on the
    // device. "remoteFile" and "url" name a file on the server: it is fetched from url followed by
    // the file name, or, without an http url, from <BaseURL>/images/<file name>.

    /**
     * Copies source over target.
     */
    public static void copyFile(File source, File target, Context context) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * The file name of a file dictionary: filename, with "." and fileext appended when filename
     * has no extension of its own; defaultExtension stands in for a missing fileext.
     */
    private static String fileName(NSDictionary file, String defaultExtension) {
        String name = getStringValue(file, "filename");
        if (name == null) {
            return null;
        }
        String extension = getStringValue(file, "fileext");
        if (extension == null || extension.isEmpty()) {
            extension = defaultExtension;
        }
        if (extension != null && !extension.isEmpty() && !name.contains(".")) {
            name = name + "." + extension;
        }
        return name;
    }

    /**
     * The files-dir copy of a bundle file, made from the asset when there is none yet or when
     * reload is set. A page file without fileext is a .plist. When the asset cannot be copied,
     * the existing copy is kept; the returned file may then not exist.
     */
    public static File getBundleFile(Context context, NSDictionary file, boolean reload) {
        return bundleFile(context, fileName(file, "plist"), reload);
    }

    private static File bundleFile(Context context, String name, boolean reload) {
        File copy = context.getFileStreamPath(name);
        if (reload || !copy.isFile()) {
            try {
                InputStream in = context.getAssets().open(name);
                try {
                    OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                    try {
                        copyStream(in, out);
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "bundle file " + name + " not copied: " + e.getMessage());
            }
        }
        return copy;
    }

    /**
     * A file kept on the device: a page saved under <dataDir>/pages/, else a file of that name in
     * the app's files dir. When neither exists, bundleFallback gives the bundle copy instead;
     * without it the returned file does not exist.
     */
    public static File getLocalFile(Context context, NSDictionary file, boolean bundleFallback) {
        String name = fileName(file, "plist");
        File saved = new File(context.getApplicationInfo().dataDir + "/pages/", name);
        if (saved.isFile()) {
            return saved;
        }
        File stored = context.getFileStreamPath(name);
        if (stored.isFile()) {
            return stored;
        }
        return bundleFallback ? bundleFile(context, name, false) : saved;
    }

    /**
     * Fetches a remote file into the app's files dir and returns it. A page file without fileext
     * is a .plist. Any failure to fetch it is reported as FileNotFoundException.
     */
    public static File downloadFile(Context context, NSDictionary file) throws FileNotFoundException {
        String name = fileName(file, "plist");
        if (name == null) {
            throw new FileNotFoundException("no filename");
        }
        return fetch(context, remoteAddress(context, file, name), name.replace(" ", "%20"));
    }

    private static File fetch(Context context, String address, String localName) throws FileNotFoundException {
        File target = context.getFileStreamPath(localName);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address.replace(" ", "%20")).openConnection();
            try {
                InputStream in = connection.getInputStream();
                try {
                    OutputStream out = new FileOutputStream(target);
                    try {
                        copyStream(in, out);
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            target.delete();
            throw new FileNotFoundException(address + ": " + e.getMessage());
        }
        return target;
    }

    private static String remoteAddress(Context context, NSDictionary file, String name) {
        String url = getStringValue(file, "url");
        if (url != null && url.trim().startsWith("http")) {
            url = url.trim();
            return url.endsWith("/") ? url + name : url + "/" + name;
        }
        String baseUrl = context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "");
        return baseUrl + "/images/" + name;
    }

    /**
     * The address a media player or video view is given for a file dictionary: for "url" sources
     * the first of soundURL, url, videoName and filename that is an http address; for
     * "remoteFile" the server address of the file; for "local" the path of the file in the
     * app's files dir; for "bundle" the asset's file name, or "file not found!" when the app
     * definition has no such file. A name holding a placeholder or template token is returned
     * unchecked for the caller to resolve.
     */
    public static String buildFileUrl(Context context, NSDictionary file) {
        String source = getStringValue(file, "srcLocation");
        source = source != null ? source : "bundle";
        String name = fileName(file, null);
        if (source.contains("url")) {
            for (String key : new String[] { "soundURL", "url", "videoName", "filename" }) {
                String value = getStringValue(file, key);
                if (value != null && value.trim().startsWith("http")) {
                    return value.trim();
                }
            }
            return name;
        }
        if (name == null) {
            return FILE_NOT_FOUND;
        }
        if (source.contains("remoteFile")) {
            return remoteAddress(context, file, name);
        }
        if (containsPlaceholder(name) || TemplateResolver.isDynamic(name)) {
            return name;
        }
        if (source.contains("local")) {
            return context.getFileStreamPath(name).getAbsolutePath();
        }
        return assetExists(context, name) ? name : FILE_NOT_FOUND;
    }

    private static boolean assetExists(Context context, String name) {
        try {
            context.getAssets().open(name).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens a bundle file by its file name, through its files-dir copy.
     */
    public static InputStream openFileInputStream(Context context, String fileName, boolean reload)
            throws FileNotFoundException {
        return new FileInputStream(bundleFile(context, fileName, reload));
    }

    /**
     * Opens the image a file dictionary names, by its srcLocation: bundle through its files-dir
     * copy (made again when reload is set), local from its path or the files dir, remoteFile or
     * url fetched from the server.
     */
    public static InputStream openImageStream(Context context, NSDictionary image, boolean reload)
            throws FileNotFoundException {
        return openImageStream(context, image, reload, null);
    }

    /**
     * Same as openImageStream(context, image, reload), with fileName, when not null, used in
     * place of the dictionary's file name.
     */
    public static InputStream openImageStream(Context context, NSDictionary image, boolean reload, String fileName)
            throws FileNotFoundException {
        if (image == null) {
            throw new FileNotFoundException("no image");
        }
        String name = fileName != null ? fileName : fileName(image, null);
        if (name == null) {
            throw new FileNotFoundException("no filename");
        }
        String source = getStringValue(image, "srcLocation");
        source = source != null ? source : "bundle";
        if (source.contains("remoteFile") || source.contains("url")) {
            String address = name.startsWith("http") ? name : remoteAddress(context, image, name);
            String localName = getFileNameFromPath(name).replace(" ", "%20");
            return new FileInputStream(fetch(context, address, localName));
        }
        if (source.contains("local") || source.equalsIgnoreCase("gallery") || source.equalsIgnoreCase("library")) {
            File file = new File(name);
            return new FileInputStream(file.isFile() ? file : context.getFileStreamPath(name));
        }
        return openFileInputStream(context, name, reload);
    }

    /**
     * Fetches the file a dictionary names from the server and opens it.
     */
    public static InputStream openDownloadedFile(Context context, NSDictionary file) throws FileNotFoundException {
        String name = fileName(file, null);
        if (name == null) {
            throw new FileNotFoundException("no filename");
        }
        return new FileInputStream(fetch(context, remoteAddress(context, file, name), name.replace(" ", "%20")));
    }

    /**
     * Loads the image a file dictionary names, as openImageStream opens it. Placeholders in its
     * filename and url are first resolved against the page's data, or the current page's when
     * page is null. Null when the data does not decode as an image.
     */
    public static Drawable loadImageDrawable(Context context, NSDictionary image, boolean reload, DataPageLayout page)
            throws FileNotFoundException {
        NSDictionary resolved = image;
        if (image != null && (containsPlaceholder(getStringValue(image, "filename"))
                || containsPlaceholder(getStringValue(image, "url")))) {
            if (page == null) {
                page = getCurrentPage();
            }
            NSDictionary data = page != null ? page.getPageData() : null;
            resolved = new NSDictionary();
            for (String key : image.allKeys()) {
                resolved.put(key, image.objectForKey(key));
            }
            for (String key : new String[] { "filename", "url" }) {
                String value = getStringValue(image, key);
                if (containsPlaceholder(value)) {
                    resolved.put(key, new NSString(resolveExpression(data, value, image)));
                }
            }
        }
        InputStream in = openImageStream(context, resolved, reload);
        try {
            return Drawable.createFromStream(in, "src");
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                Log.w(TAG, "image stream not closed: " + e.getMessage());
            }
        }
    }

    /**
     * The display name of a picked file, or the last segment of its address when the provider
     * names none.
     */
    public static String getFileName(Activity activity, Uri uri) {
        if (uri == null) {
            return null;
        }
        String name = queryColumn(activity, uri, OpenableColumns.DISPLAY_NAME);
        return name != null ? name : uri.getLastPathSegment();
    }

    /**
     * The size in bytes of a picked file, or 0 when it cannot be told.
     */
    public static long getFileSize(Uri uri) {
        if (uri == null) {
            return 0;
        }
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath()).length();
        }
        String size = queryColumn(AppMgr.getInstance().getContext(), uri, OpenableColumns.SIZE);
        try {
            return size != null ? Long.parseLong(size) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A file path for a picked file. A file address gives its own path. For a content address
     * the provider's file path is used when it has one; otherwise, or always when forceCopy is
     * set, the content is copied into the app's cache dir and that copy's path is returned. Null
     * when the content cannot be read.
     */
    public static String getPath(Uri uri, boolean forceCopy) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Context context = AppMgr.getInstance().getContext();
        if (!forceCopy) {
            String path = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
            if (path != null && new File(path).isFile()) {
                return path;
            }
        }
        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null) {
            name = "picked_" + System.currentTimeMillis();
        }
        File copy = new File(context.getCacheDir(), getFileNameFromPath(name));
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                OutputStream out = new FileOutputStream(copy);
                try {
                    copyStream(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "picked file not readable: " + e.getMessage());
            return null;
        }
        return copy.getAbsolutePath();
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        if (context == null) {
            return null;
        }
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                int index = cursor.getColumnIndex(column);
                return (index >= 0 && cursor.moveToFirst()) ? cursor.getString(index) : null;
            } finally {
                cursor.close();
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The part of a path or address after its last "/".
     */
    public static String getFileNameFromPath(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The part of a file name after its last ".", or an empty text when it has none.
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 ? fileName.substring(dot + 1) : "";
    }
}
