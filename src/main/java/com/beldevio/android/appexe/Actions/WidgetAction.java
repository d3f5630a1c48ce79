/*
 * Carries out one scripted action against a single on-screen widget, driven by a property-list
 * dictionary whose "name" key names the target and whose "value" key (or
 * "fromName"/"refTargetObject") supplies the data. The constructor resolves the target view once
 * by searching the given page, the current page, the gadget dialog, the page's radio buttons and
 * the page overlays in turn, and records whether that search succeeded. Each public action method
 * then reads or resolves the value through PageUtils, writes it into the view and often into the
 * page's updated and database data, and returns a status code. Almost every exit path runs reset,
 * so an instance serves a single action call.
 */
package com.beldevio.android.appexe.Actions;

import android.view.View;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobGadget;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobPageOverlay;
import com.beldevio.android.appexe.UIParts.MobRadioButton;
import com.beldevio.android.appexe.UIParts.MobUIProperty;
import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.ConditionChecker;
import com.beldevio.android.appexe.core.PageManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.pages.PageNode;
import com.beldevio.android.appexe.utils.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps one action dictionary to one widget; most methods return 1 on success and -1 on failure,
 * and otherwise pass through the status of the UI call they delegate to.
 */
public class WidgetAction {
    /**
     * Action dictionary read by every method; package-private and cleared by reset after the
     * action runs.
     */
    NSDictionary actionData;
    /**
     * False when the view lookup threw or ended without a view or action data; most action methods
     * check it first and return -1.
     */
    private boolean valid = true;
    /**
     * Page whose data is used to resolve placeholders; when the caller passes null, the
     * constructor falls back to the current page.
     */
    private DataPageLayout page;
    /**
     * Target widget found by the constructor; methods dispatch on its simple class name, so a view
     * of any other class is rejected with -1.
     */
    private View view;
    /**
     * Radio buttons copied from PageManager for the group keyed by this page's name; used only as
     * a fallback during lookup.
     */
    private ArrayList<MobRadioButton> radioButtons;

    /**
     * Resolves the target view from the "name" entry, trying each source in order and stopping at
     * the first hit; an exception anywhere in the search is logged and marks the action invalid.
     */
    public WidgetAction(NSDictionary actionData, DataPageLayout page) {

        this.actionData = actionData;
        this.page = page;
        try {
            // The name may be a placeholder expression; it is resolved against the page data
            // before being turned into a view id.
            String parentid = PageUtils.getStringValue(actionData, "name");

            if (this.page == null) {
                this.page = PageUtils.getCurrentPage();
            }
            if (PageUtils.containsPlaceholder(parentid)) {
                parentid =
                        PageUtils.resolveExpression(this.page.getPageData(), parentid, null);
            }
            // Every lookup step below uses the same id, so a name that resolves to an unknown id
            // leaves the view null and the action invalid.
            int id = PageUtils.getViewId(parentid);
            view = this.page.findViewById(id);

            // The current page can differ from this.page, for example when the caller passed
            // another page.
            if (view == null) {
                view = PageUtils.getCurrentPage().findViewById(id);
            }
            // A gadget dialog hosts its own view hierarchy, so it is searched separately when one
            // is open.
            if (view == null && MobGadget.gadgetDialog != null) {
                view = MobGadget.gadgetDialog.findViewById(id);
            }

            // fall back to the radio buttons registered for this page, matched by group name
            if (view == null && PageManager.radioButtons != null) {
                // The list is recreated on every key, so it ends up filled only if some key equals
                // the page name; otherwise it is the empty list from the last key. If the map has
                // no keys it stays null, and the exception from size() below is absorbed by the
                // empty catch.
                Iterator<String> it = PageManager.radioButtons.keySet().iterator();

                while (it.hasNext()) {
                    String groupName = it.next();

                    radioButtons = new ArrayList<MobRadioButton>();

                    // Keys of PageManager.radioButtons are compared with the page name, ignoring
                    // case.
                    if (groupName.equalsIgnoreCase(this.page.getPageName())) {
                        radioButtons.addAll(PageManager.radioButtons.get(groupName));

                        break;
                    }

                }

                try {
                    for (int i = 0; i < radioButtons.size(); i++) {
                        // Group names are compared with the raw "name" value, not the
                        // placeholder-resolved parentid.
                        String getId = actionData.objectForKey("name").toString();

                        if (radioButtons.get(i).getGroupName().equalsIgnoreCase(getId)) {
                            // The matching button's id is looked up again in this.page, so a
                            // button that is not attached there still leaves the view null.
                            view = this.page.findViewById(radioButtons.get(i).getId());
                            break;
                        }
                    }
                } catch (Exception e) {
                }

            }
            // Overlays are tried last; a failure in one overlay is printed and the loop moves on
            // to the next.
            if (view == null && this.page.pageOverlays != null) {
                Iterator<Map.Entry<String, MobPageOverlay>> iterator =
                        this.page.pageOverlays.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, MobPageOverlay> entry = iterator.next();
                    try {
                        view =
                                entry.getValue().getContentLayout()
                                        .findViewById(PageUtils.getViewId(parentid));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (view != null) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e);
            valid = false;
        }
        // The two null checks run only when no exception occurred, since a caught exception has
        // already set valid to false.
        if (valid) {
            if (view == null)
                valid = false;
            if (this.actionData == null)
                valid = false;
        }
    }

    /**
     * Encodes each byte of the string in the platform default charset as two lowercase hex digits,
     * high nibble first; for example "Hi" gives bytes 0x48 0x69 and returns "4869".
     */
    private String toHex(String arg) {
        final char[] hexArray = "0123456789abcdef".toCharArray();

        byte[] bytes = arg.getBytes();

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative Java byte into 0..255, so both nibble lookups
            // stay inside the 16-entry table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Decodes pairs of hex digits into one char each; "4869" gives 4*16+8=72 ('H') and 6*16+9=105
     * ('i'), so "Hi". A trailing unpaired digit is dropped, and because each byte becomes one char
     * this reverses toHex only for single-byte characters.
     */
    public static String fromHex(String hex) {
        StringBuilder str = new StringBuilder();
        char[] chars = hex.toCharArray();
        for (int j = 0; j < chars.length - 1; j += 2) {
            str.append((char) (Character.digit(chars[j], 16) * 16 + Character.digit(chars[j + 1], 16)));
        }
        return str.toString();
    }

    /**
     * Drops references to the action data, page and view so the instance cannot act again, then
     * passes the status through; call sites use it as return reset(code).
     */
    private int reset(int returnMessage) {
        this.actionData = null;
        this.page = null;
        this.view = null;
        return returnMessage;
    }

    /**
     * Appends the resolved "value" to a button, label or edit text through that widget's
     * appendText and returns its status.
     */
    public int applyValue() {
        if (!valid) {
            return reset(-1);
        }
        // The value is resolved against the current page's data rather than this.page, which
        // matters when the action targets a view on another page.
        String value =
                PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(),
                        PageUtils.getStringValue(
                                this.actionData, "value"),
                        null);
        if (value == null)
            return reset(-1);

        int result = -1;

        // Dispatch compares simple class names, so only these three exact classes are accepted;
        // any other view class returns -1.
        String viewType = view.getClass().getSimpleName();
        if (viewType.equalsIgnoreCase("MobButton")) {
            result = ((MobButton) view).appendText(value, this.page);
        } else if (viewType.equalsIgnoreCase("MobLabelView")) {
            result = ((MobLabelView) view).appendText(value, this.page);
        } else if (viewType.equalsIgnoreCase("MobEditText")) {
            result = ((MobEditText) view).appendText(value, this.page);
        } else {
            return reset(-1);
        }
        return reset(result);
    }

    /**
     * Empties one of five accepted widget types by applying an empty string through the shared
     * property path under the "clearStringV1" tag.
     */
    public int clearValue() {
        if (!valid) {
            return reset(-1);
        }
        String type = view.getClass().getSimpleName();
        if (!(type.equalsIgnoreCase("MobButton")
                || type.equalsIgnoreCase("MobEditText")
                || type.equalsIgnoreCase("MobLabelView")
                || type.equalsIgnoreCase("MobSearchBar") || type
                    .equalsIgnoreCase("MobCalendarPicker"))) {
            return reset(-1);
        }
        // getViewValue builds the property dictionary the widget expects, here carrying an empty
        // NSString as the new value.
        NSDictionary viewValues = PageUtils.getViewValue(view, new NSString(""));
        int returnValue =
                MobUIProperty.applyProperty(view, viewValues, page, "clearStringV1");
        return reset(returnValue);
    }

    /**
     * Backspace behaviour: reads the widget's text, trims it, removes the last character and
     * writes it back under "removeCharacterV1". For example "abc " trims to "abc" and is saved as
     * "ab", so trailing spaces vanish along with one character.
     */
    public int removeLastCharacter() {
        if (!valid) {
            return reset(-1);
        }
        String type = view.getClass().getSimpleName();
        String text = null;
        NSDictionary viewValues;
        int returnValue;
        if (type.equalsIgnoreCase("MobButton")) {
            text = ((TextView) view).getText().toString().trim();
            if (text == null) {
                return reset(-1);
            }
            // An empty button returns -1 straight away without reset, so this instance keeps its
            // fields, unlike the edit text and label branches.
            if (text.length() <= 0) {
                return -1;
            }
            text = text.substring(0, text.length() - 1);
            viewValues = PageUtils.getViewValue(view, new NSString(text));
            returnValue =
                    MobUIProperty.applyProperty(view, viewValues,
                            page, "removeCharacterV1");
        } else if (type.equalsIgnoreCase("MobEditText")) {
            text = ((MobEditText) view).getText().toString().trim();
            if (text == null) {
                return reset(-1);
            }
            // An empty edit text counts as success (1) and nothing is written.
            if (text.length() <= 0) {
                return reset(1);
            }
            text = text.substring(0, text.length() - 1);
            viewValues = PageUtils.getViewValue(view, new NSString(text));
            returnValue =
                    MobUIProperty.applyProperty(view, viewValues,
                            page, "removeCharacterV1");
        } else if (type.equalsIgnoreCase("MobLabelView")) {
            // For labels the text is read from the inner textView field rather than the label
            // itself.
            text = ((MobLabelView) view).textView.getText().toString().trim();
            if (text == null) {
                return reset(-1);
            }
            if (text.length() <= 0) {
                return reset(1);
            }
            text = text.substring(0, text.length() - 1);
            viewValues = PageUtils.getViewValue(view, new NSString(text));
            returnValue =
                    MobUIProperty.applyProperty(view, viewValues,
                            page, "removeCharacterV1");
        } else {
            return reset(-1);
        }

        return reset(returnValue);
    }

    /**
     * Returns the "value" entry resolved against this.page's data, or null when there is no page;
     * it clears the fields directly instead of calling reset.
     */
    public String takeValue() {
        String result = null;
        if (page != null) {
            result =
                    PageUtils.resolveExpression(page.getPageData(),
                            PageUtils.getStringValue(
                                    this.actionData, "value"),
                            null);
        }
        page = null;
        actionData = null;
        view = null;
        return result;
    }

    /**
     * Returns the "value" entry, resolving placeholders only when it contains them; text without
     * placeholders comes back unchanged.
     */
    public String resolveValue(boolean rowClickEnabled) {
        String value =
                PageUtils.getStringValue(
                        this.actionData, "value");
        NSDictionary value_page = null;
        if (PageUtils.containsPlaceholder(value)) {
            // With row clicks enabled and row-click data present on the current page, that row's
            // data is used for resolution; otherwise this.page's data is used.
            if (value != null && rowClickEnabled
                    && PageUtils.getCurrentPage().getRowClickPageData() != null) {
                value_page = PageUtils.getCurrentPage().getRowClickPageData();
            } else {
                value_page = page.getPageData();
                value =
                        PageUtils.getStringValue(
                                this.actionData, "value");
            }
            value = PageUtils.resolveExpression(value_page, value, null);
        }

        page = null;
        actionData = null;
        view = null;
        return value;
    }

    /**
     * Hex-decodes the resolved "value" and shows it in an edit text or label; for example a stored
     * "4869" is displayed as "Hi". It checks the view for null instead of the valid flag.
     */
    public int setTextFromValue() {
        int status = -1;
        if (view == null) {
            return reset(-1);
        }
        String type = view.getClass().getSimpleName();
        String value = "";
        String data = null;
        if (type.equalsIgnoreCase("MobEditText")) {
            data =
                    PageUtils.getStringValue(
                            actionData, "value");
            // Placeholders are resolved against this.page before decoding, so the page data must
            // hold the hex string.
            if (PageUtils.containsPlaceholder(data)) {
                value = PageUtils.resolveExpression(page.getPageData(), data, null);
            } else {
                value = data;
            }
            value = fromHex(value);
            if (value == null) {
                return reset(-1);
            }
            // An empty decoded value counts as success (1) and leaves the widget untouched.
            if (value.length() <= 0) {
                status = 1;
            } else {
                status = ViewAttributes.setMainProperty(view, value, page);
            }
        } else if (type.equalsIgnoreCase("MobLabelView")) {
            data =
                    PageUtils.getStringValue(
                            actionData, "value");
            if (PageUtils.containsPlaceholder(data)) {
                value = PageUtils.resolveExpression(page.getPageData(), data, null);
            } else {
                value = data;
            }
            value = fromHex(value);
            if (value == null) {
                return reset(-1);
            }
            if (value.length() <= 0) {
                status = 1;
            } else {
                status = ViewAttributes.setMainProperty(view, value, page);
            }
        } else {
            return reset(-1);
        }
        return reset(status);
    }

    /**
     * Mirror of setTextFromValue that hex-encodes instead of decoding: a resolved value "Hi" is
     * shown as "4869".
     */
    public int setHexValue() {
        int status = -1;
        if (view == null) {
            return reset(-1);
        }
        String type = view.getClass().getSimpleName();
        String value = "";
        String data = null;
        if (type.equalsIgnoreCase("MobEditText")) {
            data =
                    PageUtils.getStringValue(
                            actionData, "value");
            if (PageUtils.containsPlaceholder(data)) {
                value = PageUtils.resolveExpression(page.getPageData(), data, null);
            } else {
                value = data;
            }
            value = toHex(value);
            if (value == null) {
                return reset(-1);
            }
            // Only an empty input produces an empty encoding; that case returns 1 without touching
            // the view.
            if (value.length() <= 0) {
                status = 1;
            } else {
                status = ViewAttributes.setMainProperty(view, value, page);
            }
        } else if (type.equalsIgnoreCase("MobLabelView")) {
            data =
                    PageUtils.getStringValue(
                            actionData, "value");
            if (PageUtils.containsPlaceholder(data)) {
                value = PageUtils.resolveExpression(page.getPageData(), data, null);
            } else {
                value = data;
            }
            value = toHex(value);
            if (value == null) {
                return reset(-1);
            }
            if (value.length() <= 0) {
                status = 1;
            } else {
                status = ViewAttributes.setMainProperty(view, value, page);
            }
        } else {
            return reset(-1);
        }
        return reset(status);
    }

    /**
     * Evaluates the resolved "value" as an arithmetic formula, writes the formatted result to the
     * widget and stores it under the "name" key in the page's updated and database data.
     */
    public int calculate() {
        if (!valid) {
            return reset(-1);
        }
        Logger.log("calculate", "start : " + page.getPageID() + "."
                + PageUtils.getStringValue(this.actionData, "name") + " using raw formula : "
                + PageUtils.getStringValue(this.actionData, "value"));
        String result = null;
        String value =
                PageUtils.resolveExpression(page.getPageData(), PageUtils.getStringValue(
                        this.actionData, "value"), null);
        // This early return skips reset, so the fields are kept.
        if (value == null)
            return -1;
        Logger.log("calculate", "start : "
                + page.getPageID()
                + "."
                + PageUtils.getStringValue(this.actionData,
                        "name") + " using new formula : " + value);

        // a formula ending with an operator is treated as zero
        if (value.length() > 0 && (value.charAt(value.length() - 1) == '-' || value.charAt(value.length() - 1) == '+'
                || value.charAt(value.length() - 1) == '*' || value.charAt(value.length() - 1) == '/')) {

            // For example a formula resolved to "5+" becomes "0" before evaluation.
            value = "0";
        }

        if (PageUtils.containsPlaceholder(value)) {
            // A second pass resolves any placeholders left after the page-data pass against the
            // action dictionary itself, or expands template variables with it.
            value = PageUtils.resolveExpression(this.actionData, value, null);
        } else if (TemplateResolver.containsVariable(value)) {
            value = TemplateResolver.resolve(value, this.actionData);
        }

        // ConditionChecker parses and evaluates the formula; success decides between the numeric
        // path and the fallback that shows the raw text.
        ConditionChecker cc = new ConditionChecker(value);
        if (cc.success) {
            // Only formulas containing "/" go through the scientific-notation handling; a plain
            // result like 10/4 stays as Double.toString gives it, "2.5".
            if (value.contains("/")) {
                // round results that are printed in scientific notation
                try {
                    result = Double.toString(cc.getResult());
                    if (Double.toString(cc.getResult()).contains("E")) {
                        String[] spt = result.split("E", 2);
                        // The exponent after "E" controls rounding: 1/30000 prints as
                        // 3.3333333333333335E-5, exponent -5, so it is rounded up to five decimal
                        // places; an exponent of -4, such as 2.0E-4, uses four places. Positive
                        // exponents fail both tests and keep the "E" form.
                        int i = Integer.parseInt(spt[1]);
                        if (i * -1 > 4) {
                            BigDecimal bd = BigDecimal.valueOf(cc.getResult());
                            DecimalFormat df = new DecimalFormat("#.#####");
                            df.setRoundingMode(RoundingMode.CEILING);
                            result = df.format(bd);
                            result = df.format(bd);
                        } else if (i * -1 == 4) {
                            BigDecimal bd = BigDecimal.valueOf(cc.getResult());
                            DecimalFormat df = new DecimalFormat("#.####");
                            df.setRoundingMode(RoundingMode.CEILING);
                            result = df.format(bd);
                            result = df.format(bd);
                        }

                    }
                } catch (Exception e) {
                }
            } else {

                Double d = new Double(cc.getResult());
                // Whole finite results are printed as a long, so 6.0 becomes "6"; fractional,
                // infinite or NaN results keep the Double text.
                if (d == Math.floor(d) && !Double.isInfinite(d)) {

                    if ((d % 1 == 0)) {
                        result = Long.toString(new Double(d).longValue());
                    } else {
                        result = d + "";
                    }

                } else {
                    result = d + "";
                }
            }

            // A NaN result, for example from 0/0, is shown and stored as "0.0".
            if (result.equalsIgnoreCase("NaN")) {
                result = "0.0";
            }
            // The widget is updated only when it has registered view properties; the page data is
            // written either way when a page is set.
            if (MobUIProperty.getViewProperties(view) != null) {
                MobUIProperty.getViewProperties(view).setMainValue(page, result);
            }
            Logger.log("calculate", "calculate update success : " + page.getPageID() + "."
                    + PageUtils.getStringValue(this.actionData, "name") + " using value : "
                    + value + " result : " + result);
            if (page != null) {
                page.putUpdatedData(PageUtils.getStringValue(
                        this.actionData, "name"), new NSString(result));
                page.putDbData(PageUtils.getStringValue(
                        this.actionData, "name"), new NSString(result));
            }
        } else {
            // When evaluation fails, a blank formula is an error, while any other text is shown as
            // it is and stored in updated data only, not database data.
            if (value.trim().equalsIgnoreCase("")) {
                Logger.log("calculate", "calculate update failed : " + page.getPageID() + "."
                        + PageUtils.getStringValue(this.actionData, "name")
                        + " using value : " + value);
                return reset(-1);
            } else {
                if (MobUIProperty.getViewProperties(view) != null) {
                    MobUIProperty.getViewProperties(view).setMainValue(page, value);
                }
                if (page != null) {
                    page.putUpdatedData(PageUtils.getStringValue(
                            this.actionData, "name"), new NSString(value));
                }
            }
        }
        return reset(1);
    }

    /**
     * Copies a value into a view on the parent page of the current page node, choosing the source
     * from "fromName", then "value", then "refTargetObject", and applies it with the
     * "setParentDataV1" tag. It does not consult the valid flag.
     */
    public int setParentData() {
        String viewName;
        String parentDataKey = null;
        // Without a parent node there is no page to write to, so the action fails.
        if (PageManager.getInstance().getCurrentPageNode().getParent() != null) {
            PageNode pageNode = PageManager.getInstance().getCurrentPageNode().getParent();
            if (!this.actionData.containsKey("name")) {
                return reset(-1);
            }
            parentDataKey = PageUtils.getStringValue(this.actionData, "name");
            View parentView;
            DataPageLayout parentPage = PageUtils.getPageByKey(pageNode.getName());
            if (parentPage == null) {
                return reset(-1);
            }
            // The parent view is looked up by the "name" key inside the parent page, not in the
            // page this action was built for.
            parentView = PageUtils.findViewInPage(parentDataKey, parentPage);
            if (parentView == null) {
                return reset(-1);
            }
            NSDictionary viewValues;
            // With "fromName", the named view is looked up with a null page argument and its own
            // values are applied to the parent view.
            if (this.actionData.containsKey("fromName")) {
                viewName = PageUtils.getStringValue(this.actionData, "fromName");

                View view = PageUtils.findViewInPage(viewName, null);
                if (view == null) {
                    return reset(-1);
                }
                viewValues = PageUtils.getViewValue(view, null);

            } else if (this.actionData.containsKey("value")) {

                String value =
                        PageUtils
                                .getStringValue(this.actionData, "value");

                if (value == null)
                    return reset(-1);
                viewName = value;

                // A placeholder value is first tried as the name of a view; only if no such view
                // exists is it resolved as an expression over the current page's data.
                if (PageUtils.containsPlaceholder(viewName)) {
                    View data_view = PageUtils.findViewInPage(viewName, null);
                    if (data_view != null) {
                        viewValues = PageUtils.getViewValue(data_view, null);
                    } else {
                        NSDictionary page2 = PageUtils.getCurrentPage().getPageData();
                        String page2Type = PageUtils.getCurrentPage().getPageType();
                        if (page2 == null)
                            return reset(-1);
                        else if ((page2Type.equalsIgnoreCase("DbTableViewList")
                                || page2Type.equalsIgnoreCase("DbTableView")
                                || page2Type
                                        .equalsIgnoreCase("RemoteTableViewList")
                                || page2Type
                                        .equalsIgnoreCase("RemoteTableView")
                                || page2Type
                                        .equalsIgnoreCase("RemoteTableViewList") || page2Type
                                    .equalsIgnoreCase("RemoteTableView"))) {
                            if (page2 != null) {
                                // On table-type pages the lookup descends into the entry of the
                                // first key returned by allKeys when that entry is itself a
                                // dictionary, so resolution runs against one record.
                                String[] removeKeysArray = page2.allKeys();
                                // On table pages, when the first key returned by getKeys holds a
                                // NSDictionary, the lookup descends into that entry.
                                if (page2.objectForKey(removeKeysArray[0]).getClass()
                                        .equals(NSDictionary.class)) {
                                    page2 = (NSDictionary) page2.objectForKey(removeKeysArray[0]);
                                }
                            }
                        }
                        String returnParentValue =
                                PageUtils.resolveExpression(page2, PageUtils
                                        .getStringValue(this.actionData,
                                                "value"), null);
                        if (returnParentValue == null)
                            return reset(-1);
                        NSString value_prop = new NSString(returnParentValue);
                        viewValues = PageUtils.getViewValue(parentView, value_prop);
                    }
                } else {
                    // A value without placeholders is passed to the parent view as literal text.
                    String value_data =
                            PageUtils.getStringValue(this.actionData,
                                    "value");
                    String returnParentValue = value_data;

                    NSString value_prop = new NSString(returnParentValue);
                    viewValues = PageUtils.getViewValue(parentView, value_prop);
                }

            } else if (this.actionData.containsKey("refTargetObject")) {

                String value =
                        PageUtils.getStringValue(this.actionData,
                                "refTargetObject");

                if (value == null)
                    return reset(-1);

                viewName = value;
                // Same search as the "value" branch, except that the resolved value is read
                // directly by key and also stored in the parent page's data.
                if (PageUtils.containsPlaceholder(viewName)) {

                    View data_view = PageUtils.findViewInPage(viewName, null);
                    if (data_view != null) {
                        viewValues = PageUtils.getViewValue(data_view, null);
                    } else {
                        NSDictionary page2 = PageUtils.getCurrentPage().getPageData();
                        String page2Type = PageUtils.getCurrentPage().getPageType();
                        if (page2 == null)
                            return reset(-1);
                        else if ((page2Type.equalsIgnoreCase("DbTableViewList")
                                || page2Type.equalsIgnoreCase("DbTableView")
                                || page2Type
                                        .equalsIgnoreCase("RemoteTableViewList")
                                || page2Type
                                        .equalsIgnoreCase("RemoteTableView")
                                || page2Type
                                        .equalsIgnoreCase("RemoteTableViewList") || page2Type
                                    .equalsIgnoreCase("RemoteTableView"))) {
                            if (page2 != null) {
                                String[] removeKeysArray = page2.allKeys();
                                if (page2.objectForKey(removeKeysArray[0]).getClass()
                                        .equals(NSDictionary.class)) {
                                    page2 = (NSDictionary) page2.objectForKey(removeKeysArray[0]);
                                }
                            }
                        }
                        // Brackets are removed to get a plain key, so "[total]" reads the "total"
                        // entry of the page data.
                        String returnParentValue =
                                PageUtils.getStringValue(page2, (String) viewName.replace("[", "")
                                        .replace("]", ""));
                        NSString value_prop = new NSString(returnParentValue);
                        parentPage.putPageData(parentDataKey, value_prop);
                        viewValues = PageUtils.getViewValue(parentView, value_prop);
                    }

                } else {
                    String value_data =
                            PageUtils.getStringValue(this.actionData,
                                    "refTargetObject");
                    String returnParentValue = value_data;
                    NSString value_prop = new NSString(returnParentValue);
                    viewValues = PageUtils.getViewValue(parentView, value_prop);
                }

            } else {
                return reset(-1);
            }
            // Page is passed as null here, so the apply call receives no page context.
            return reset(MobUIProperty.applyProperty(parentView, viewValues, null,
                    "setParentDataV1"));
        } else {
            return reset(-1);
        }
    }

    /**
     * Resolves the "value" entry through row-click data, page data, gadget context, regex-like
     * evaluation and template variables, then stores it under "name" in the updated and database
     * data and sets it as the widget's main value.
     */
    public int setMainValue() {
        PageUtils page_utils = new PageUtils();
        if (!valid) {
            return reset(-1);
        }

        int returnValue = -1;
        String data = "";
        // A missing value or one containing "@@REGEXP_LIKE" skips expression resolution; a missing
        // value leaves data as the empty string, which is still written to the widget.
        if (PageUtils.getStringValue(this.actionData, "value") == null
                || PageUtils.getStringValue(this.actionData, "value")
                        .contains("@@REGEXP_LIKE")) {
            if (PageUtils.getStringValue(this.actionData, "value") != null) {
                data =
                        "" + page_utils
                                .evaluateRegexLike(PageUtils.getStringValue(this.actionData,
                                        "value"));
            }
        } else {
            String value = "";
            data = PageUtils.getStringValue(this.actionData, "value");
            // Row-click data is used only when row clicks are enabled globally and this page holds
            // a non-empty row-click dictionary; otherwise the raw text goes on to page-data
            // resolution.
            if (!ActionMgr.getInstance().isRowClickEnabled()
                    || page.getRowClickPageData() == null
                    || page.getRowClickPageData().count() <= 0) {
                value = data;
            } else {
                value = PageUtils.resolveExpression(page.getRowClickPageData(), data, null);
            }

            // If row-click resolution leaves an empty quoted pair, the original text is resolved
            // against page data instead.
            if (value.contains("''")) {
                value =
                        PageUtils.resolveExpression(page.getPageData(), data,
                                null);
            }
            // Resolving against page data runs in every case, filling in placeholders left over
            // from the row-click pass.
            data =
                    PageUtils.resolveExpression(page.getPageData(), value,
                            null);

            // For a gadget page that is not the current page, the raw value is re-resolved against
            // the current page's data; any error there keeps the earlier result.
            if (!page.equals(PageUtils.getCurrentPage())) {
                if (page.getPageName().contains("gadget")) {
                    try {
                        data =
                                PageUtils.resolveExpression(
                                        PageUtils.getCurrentPage().getPageData(),
                                        PageUtils
                                                .getStringValue(
                                                        this.actionData,
                                                        "value"), null);
                    } catch (Exception e) {

                    }
                }
            }
        }
        if (data == null) {
            return reset(-1);
        }
        // Regex-like expressions can also appear after resolution, so they are evaluated again
        // here on the trimmed text.
        if (data.contains("@@REGEXP_LIKE")) {
            data = "" + page_utils.evaluateRegexLike(data.trim());

        }

        if (TemplateResolver.containsVariable(data)) {
            data = TemplateResolver.resolve(data, this.actionData);
        }
        if (data == null) {
            return reset(-1);
        }
        Logger.log(
                "setmainvalue3",
                "Start UI :" + page.getPageID() + "."
                        + PageUtils.getStringValue(this.actionData, "name") + " new value : "
                        + data);
        // The value is stored in both updated and database data before the widget is changed, so
        // the stored data holds the new value even if setMainProperty fails.
        page.putUpdatedData(PageUtils.getStringValue(this.actionData,
                "name"), new NSString(data));
        page.putDbData(PageUtils.getStringValue(this.actionData,
                "name"), new NSString(data));
        returnValue = ViewAttributes.setMainProperty(view, data, page);
        return reset(returnValue);
    }
}
