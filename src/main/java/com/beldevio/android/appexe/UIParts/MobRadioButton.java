/*
 * Builds a radio button for a page from a plist property dictionary: it inflates a layout holding
 * a RadioButton, reads borders, background, fonts, images, actions and a group name, and applies
 * them. The button registers itself in a shared PageManager map under its page name. Construction,
 * clicks and the page value listener each rebuild this page's member list from that map, keep the
 * members whose group name matches, check one and uncheck the rest. The chosen value is written
 * into the page data under the group name. State changes that notify fire this component's "on",
 * "off", "clicked" and "Selected" actions and any matching gadget events.
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.dd.plist.NSArray;
import com.dd.plist.NSNumber;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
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

import java.util.ArrayList;
import java.util.HashMap;

public class MobRadioButton extends LinearLayout {

    /**
     * Value written into the page under the group name when this button becomes the selected one;
     * placeholders in it are resolved in the constructor.
     */
    public String fieldName;
    /**
     * Raw "on" property; only the string "true" (any case) makes the button start checked during
     * the group sync in the constructor.
     */
    private String onValue;

    private String groupName;
    public String title;

    private String fontFamily;
    private Drawable checkedDrawable;
    private Drawable normalDrawable;

    /**
     * Resolver built from the group name in setupVariable; its results are applied as checked
     * states.
     */
    private TemplateResolver variable;

    /**
     * Parsed from borderColor.alpha; a value above 0 selects the first background branch in
     * applyBackground.
     */
    private float borderAlpha;
    private int borderWeight;
    public int borderColor;
    /**
     * backgroundAlpha holds the ceiling of the plist alpha, so any fraction above 0 counts as
     * visible.
     */
    private int backgroundAlpha, backgroundColor;
    /**
     * Filled only by setActionProperties, which keeps five exact keys and ignores all others.
     */
    private HashMap<String, NSArray> actions = new HashMap<String, NSArray>();

    private float rotation;

    private UIAttributes.Font font;
    /**
     * Kept even when "font" is parsed instead, because its textAlignment feeds the gravity in
     * loadProperties.
     */
    NSDictionary normalFont;

    /**
     * Rebuilt from PageManager.radioButtons before each group walk, so it reflects the buttons
     * registered at that moment.
     */
    private ArrayList<MobRadioButton> groupMembers;
    private RadioButton radioButton;

    private DataPageLayout page;
    private NSDictionary properties;

    private BaseProperties baseProperties;
    private String componentName;


    /**
     * The order of steps matters: loadProperties fills font, colours and drawables, and the font,
     * background and drawable calls that follow read them. Registration in PageManager comes
     * before the group sync so that this button is among its own members. p must hold a normalFont
     * dictionary, because it is cast and queried with no null check.
     */
    public MobRadioButton(Context context, NSDictionary p, DataPageLayout o) {
        super(context);
        this.properties = p;

        baseProperties = new BaseProperties(o);
        componentName = ViewAttributes.getName(p);
        page = o;

        // The view id comes from the component name, so code that looks the view up by name gets
        // this outer layout.
        setId(PageUtils.getViewId(componentName));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a root argument, inflate attaches the layout to this view. The click listener
        // relies on the inner RadioButton lying exactly two parents below this object.
        inflater.inflate(R.layout.radiobutton_uipart, this);
        radioButton = (RadioButton) findViewById(R.id.radioIcon);

        MobUIProperty.applyBaseProperties(baseProperties, p, 1);
        PageManager.getInstance().radioList.add(radioButton);
        // The page name is the key later code uses to collect the members of a group.
        PageManager.radioButtons.put(o.getPageName(), this);

        // The inner button takes the frame size from the base properties applied just above.
        radioButton.setHeight(getBaseProperties().getFrame().height);
        radioButton.setWidth(getBaseProperties().getFrame().width);
        MobUIProperty.applyViewProperties(this, p, o);

        baseProperties.applyHiddenState(this, p);
        loadProperties(p, o);

        fontFamily = "system";
        // The typeface family defaults to "system"; setTypeFace reads fontFamily, so it must be
        // set before the calls further down.
        if (((NSDictionary) p.objectForKey("normalFont")).containsKey("fontName")) {
            fontFamily = PageUtils.getStringValue((NSDictionary) p.objectForKey("normalFont"), "fontName");
        }

        setFontColor(font.weight);
        setFontSize(font.size);

        // Both calls read fields that loadProperties filled.
        applyBackground();
        registerValueListener();

        setpadding(p);
        applyButtonDrawable();

        // A title with placeholders is resolved against the page data before it is localized and
        // shown.
        if (title != null && title.length() > 0) {
            if (PageUtils.containsPlaceholder(title)) {
                title = PageUtils.resolveExpression(page.getPageData(), title, null);
            }
            setCheckBoxlabel(title);
        }
        // Runs after the label is set, so the current text is passed along with the font and frame
        // height.
        PageUtils.applyFontToView(this, font, baseProperties.getFrame().height, radioButton.getText().toString());
        if (((NSDictionary) p.objectForKey("normalFont")).containsKey("fontWeight")) {
            fontWeight = PageUtils.getStringValue((NSDictionary) p.objectForKey("normalFont"), "fontWeight");
        }

        if (((NSDictionary) p.objectForKey("normalFont")).containsKey("fontStyle")) {
            fontStyle = PageUtils.getStringValue((NSDictionary) p.objectForKey("normalFont"), "fontStyle");
        }

        // Maps the two flag strings to a style, for example weight "true" and style "false" gives
        // BOLD. A value other than "true" or "false" in either one leaves the typeface unset.
        if (fontWeight.equalsIgnoreCase("true") && fontStyle.equalsIgnoreCase("false")) {
            setTypeFace(Typeface.BOLD);
        } else {
            if (fontWeight.equalsIgnoreCase("false") && fontStyle.equalsIgnoreCase("true")) {
                setTypeFace(Typeface.ITALIC);
            } else if (fontWeight.equalsIgnoreCase("true") && fontStyle.equalsIgnoreCase("true")) {
                setTypeFace(Typeface.BOLD_ITALIC);
            } else if (fontWeight.equalsIgnoreCase("false") && fontStyle.equalsIgnoreCase("false")) {
                setTypeFace(Typeface.NORMAL);
            }
        }

        // Needs groupName, which loadProperties set through setGroupTag.
        setupVariable(p, o);
        radioButton.setOnClickListener(clickListener);

        String underlineString = PageUtils.getStringValue(p, "underline");
        // The flag is added only when the key is present and its value is "true"; the strikeout
        // below works the same way.
        if (p.containsKey("underline") && underlineString.equalsIgnoreCase("true")) {
            radioButton.setPaintFlags(radioButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        String strikeoutString = PageUtils.getStringValue(p, "strikeout");
        if (p.containsKey("strikeout") && strikeoutString.equalsIgnoreCase("true")) {
            radioButton.setPaintFlags(radioButton.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        NSDictionary pageData = o.getPageData();
        try {
            // The group sync and the rotation below run only when a non-empty fieldname is set.
            fieldName = PageUtils.getStringValue(p, "fieldname");
            if (fieldName != null && !fieldName.equalsIgnoreCase("")) {
                if (PageUtils.containsPlaceholder(fieldName)) {
                    fieldName = PageUtils.resolveExpression(pageData, fieldName, null);
                }

                // Collect the radio buttons registered for this page; the list is reset for every key checked
                if (PageManager.radioButtons != null) {
                    for (String key : PageManager.radioButtons.keySet()) {
                        groupMembers = new ArrayList<>();
                        if (key.equalsIgnoreCase(page.getPageName())) {
                            groupMembers.addAll(PageManager.radioButtons.get(key));
                            break;
                        }
                    }
                }

                // Each member of the same group is set from its own "on" value without firing
                // actions, so a page that has just loaded does not trigger handlers.
                for (int i = 0; i < groupMembers.size(); i++) {
                    if (groupMembers.get(i).getGroupName().equalsIgnoreCase(getGroupName())) {
                        if ("true".equalsIgnoreCase(groupMembers.get(i).onValue)) {
                            groupMembers.get(i).setCheckedState("on", false);
                        } else
                            groupMembers.get(i).setCheckedState("off", false);
                        // The match uses this button's raw fieldname property, not the resolved
                        // one, and it is then stored as the group's page value.
                        if ("true".equalsIgnoreCase(groupMembers.get(i).onValue) &&
                                groupMembers.get(i).fieldName.equalsIgnoreCase(PageUtils.getStringValue(p, "fieldname"))) {
                            PageUtils.putPageValue(page, getGroupName(), new NSString(PageUtils.getStringValue(p, "fieldname")));
                            page.putUpdatedData(getGroupName(), new NSString(PageUtils.getStringValue(p, "fieldname")));
                        }
                    }
                }

                // Rotation read from the frame is applied only on this branch, that is, when a
                // fieldname exists.
                setRotation(rotation);
            }

        } catch (Exception e) {
            // A failure during the group sync is logged and leaves the view as it stands, without
            // stopping construction.
            Logger.e(e);
        }
    }

    /**
     * A click checks the clicked button and unchecks the other members of its group, with
     * notification, so each member fires its own on or off actions.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (PageManager.radioButtons != null) {
                for (String key : PageManager.radioButtons.keySet()) {
                    groupMembers = new ArrayList<>();
                    if (key.equalsIgnoreCase(page.getPageName())) {
                        groupMembers.addAll(PageManager.radioButtons.get(key));
                        break;
                    }
                }
            }

            for (int i = 0; i < groupMembers.size(); i++) {
                if (groupMembers.get(i).getGroupName().equalsIgnoreCase(getGroupName())) {

                    try {
                        // v is the inner RadioButton, and its grandparent is the owning
                        // MobRadioButton, whose component name identifies the clicked member. A
                        // member whose comparison throws is skipped silently.
                        if (groupMembers.get(i).componentName.equalsIgnoreCase(((MobRadioButton) v.getParent().getParent()).componentName)) {
                            groupMembers.get(i).setCheckedState("on", true);
                        } else
                            groupMembers.get(i).setCheckedState("off", true);
                    } catch (Exception e) {
                    }
                }
            }

            // The group's page value becomes this button's fieldName, as resolved at construction.
            PageUtils.putPageValue(page, getGroupName(), new NSString(fieldName));
            page.putUpdatedData(getGroupName(), new NSString(fieldName));
        }
    };
    /**
     * Field initializers run before the constructor body, so these defaults hold unless normalFont
     * supplies fontWeight or fontStyle. With neither key present, both stay "false" and the style
     * is NORMAL.
     */
    private String fontWeight = "false";
    private String fontStyle = "false";

    /**
     * Sends "on" or "off" by the new state, then always "clicked". Gadget event keys have the form
     * "component$event". For this component, the "on" or the "off" gadget actions fire, as the new
     * state is. A key without "$" throws into the catch, which ends the remaining keys.
     */
    private void notifyActions(boolean value) {

        if (value) {
            if (actions != null && actions.containsKey("on"))
                ActionMgr.getInstance().sendActionMessage(actions.get("on"), 2);
        } else {
            if (actions != null && actions.containsKey("off"))
                ActionMgr.getInstance().sendActionMessage(actions.get("off"), 2);
        }

        if (actions != null && actions.containsKey("clicked")) {
            ActionMgr.getInstance().sendActionMessage(actions.get("clicked"), 2);
        }

        String str = Boolean.toString(value);
        boolean flag = str.equalsIgnoreCase("true");
        try {
            // Every action array stored under a matching key is sent, not only the first.
            for (String key : MobGadget.gadgetEvents.keySet()) {
                String[] buffer = key.split("\\$");
                if (componentName.equalsIgnoreCase(buffer[0])) {
                    for (NSArray action : MobGadget.gadgetEvents.get(key)) {
                        if ((buffer[1].equalsIgnoreCase("on") && flag) || (buffer[1].equalsIgnoreCase("off") && !flag)) {
                            ActionMgr.getInstance().sendActionMessage(action, 2);
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * The group name serves as the resolver's template, and each resolved string is applied as a
     * checked state with notification. putParam maps the group name to itself on the page.
     */
    private void setupVariable(NSDictionary properties, DataPageLayout page) {
        String resolver = PageUtils.getStringValue(properties, "groupname");

        if (resolver != null) {
            page.putParam(PageUtils.getStringValue(properties, "groupname"), resolver);
            StringCallback callback = new StringCallback() {
                @Override
                public void onResult(String result) {
                    // Results that setCheckedState does not recognise return -1 there and change
                    // nothing.
                    setCheckedState(result, true);
                }
            };

            variable = new TemplateResolver(resolver, callback);
        }

    }

    /**
     * Three cases, tried in order. If the border is visible and has weight, a stroked transparent
     * layer sits under the background fill, which is inset by borderWeight on every side. If the
     * border alpha is 0 but the background is visible, the bottom layer is filled with borderColor
     * instead. A background with no border weight is a plain colour. Otherwise nothing is set.
     */
    private void applyBackground() {
        Drawable drawable;
        if (borderAlpha > 0 && borderWeight > 0) {
            GradientDrawable topDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{backgroundColor, backgroundColor, backgroundColor});
            GradientDrawable drawable1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0, 0});
            GradientDrawable bottomDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0, 0});
            topDrawable.setCornerRadius((float) 0.0);
            drawable1.setCornerRadius((float) 0.0);
            drawable1.setSize(borderWeight, borderWeight);
            drawable1.setStroke(borderWeight, borderColor);
            InsetDrawable insetDrawable = new InsetDrawable(topDrawable, borderWeight,
                    borderWeight, borderWeight, borderWeight);

            Drawable[] layers = new Drawable[3];
            layers[0] = drawable1;
            layers[1] = insetDrawable;
            layers[2] = bottomDrawable;

            LayerDrawable layerDrawable = new LayerDrawable(layers);

            // Padding equal to the border weight keeps the child inside the border; for example, a
            // weight of 2 leaves a 2-pixel frame.
            setPadding(borderWeight, borderWeight, borderWeight, borderWeight);
            drawable = layerDrawable;

            ImageLoader.setViewBackground(this, drawable);


        } else if (backgroundAlpha > 0 && borderWeight > 0) {

            GradientDrawable topDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{backgroundColor, backgroundColor, backgroundColor});
            GradientDrawable drawable1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{borderColor, borderColor, borderColor});
            GradientDrawable bottomDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0, 0});
            topDrawable.setCornerRadius((float) 0.0);
            drawable1.setCornerRadius((float) 0.0);
            drawable1.setSize(borderWeight, borderWeight);
            drawable1.setStroke(borderWeight, borderColor);
            InsetDrawable insetDrawable = new InsetDrawable(topDrawable, borderWeight,
                    borderWeight, borderWeight, borderWeight);

            Drawable[] layers = new Drawable[3];
            layers[0] = drawable1;
            layers[1] = insetDrawable;
            layers[2] = bottomDrawable;

            LayerDrawable layerDrawable = new LayerDrawable(layers);

            setPadding(borderWeight, borderWeight, borderWeight, borderWeight);
            drawable = layerDrawable;

            ImageLoader.setViewBackground(this, drawable);


        } else if (backgroundAlpha > 0 && borderWeight == 0) {
            // Used only when there is no border weight; a nonzero weight was handled by one of the
            // branches above.
            this.setBackgroundColor(backgroundColor);
        }

    }

    /**
     * Configured images are used for the unchecked and checked states, with the bundled
     * radio_unchecked and radio_checked drawables as fallbacks. Both entries require the enabled
     * state.
     */
    private void applyButtonDrawable() {

        StateListDrawable selectedDrawable = new StateListDrawable();

        if (normalDrawable != null) {
            selectedDrawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, normalDrawable);
        } else {
            selectedDrawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, AppMgr.getInstance().getContext().getResources().getDrawable(R.drawable.radio_unchecked));
        }

        if (checkedDrawable != null) {
            selectedDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, checkedDrawable);
        } else {
            selectedDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, AppMgr.getInstance().getContext().getResources().getDrawable(R.drawable.radio_checked));
        }

        radioButton.setButtonDrawable(selectedDrawable);

    }

    /**
     * The group name is kept both as a field and as the inner button's tag.
     */
    private void setGroupTag(NSDictionary properties, RadioButton radioButton) {
        groupName = PageUtils.getStringValue(properties, "groupname");
        radioButton.setTag(groupName);
    }

    /**
     * Reads every field that later construction steps use, so it must run before applyBackground,
     * applyButtonDrawable and the font calls.
     */
    private void loadProperties(NSDictionary properties, DataPageLayout page) {
        if (properties.containsKey("actions")) {
            setActionProperties((NSDictionary) properties.objectForKey("actions"));
        }

        normalDrawable = ViewAttributes.getNormalImage(properties, null);
        if (properties.containsKey("borderWeight")) {
            borderWeight = ViewAttributes.readInt(properties, "borderWeight");
        }
        if (properties.containsKey("borderColor")) {
            // A non-numeric alpha makes parseFloat throw, and nothing here catches it.
            borderAlpha = Float.parseFloat(PageUtils.getStringValue((NSDictionary) properties.objectForKey("borderColor"), "alpha"));
            borderColor = ViewAttributes.getBorderColor(properties, Color.TRANSPARENT);
        }

        if (properties.containsKey("on")) {
            onValue = PageUtils.getStringValue(properties, "on");
        }
        try {
            // "font" takes precedence over "normalFont" for parsing the font. A parse failure is
            // logged and leaves font unchanged.
            if (properties.containsKey("font")) {
                normalFont = (NSDictionary) properties.objectForKey("normalFont");
                font = PageUtils.parseFont((NSDictionary) properties.objectForKey("font"));
            } else {
                if (properties.containsKey("normalFont")) {
                    normalFont = (NSDictionary) properties.objectForKey("normalFont");
                    font = PageUtils.parseFont((NSDictionary) properties.objectForKey("normalFont"));
                }
            }
        } catch (Exception e) {
            Logger.e(e);
        }

        // Vertical alignment is combined with normalFont's textAlignment into one gravity. Without
        // it, font.alignment is set to LEFT, which requires font to have been parsed.
        if (properties.containsKey("verticalAlignment")) {
            radioButton.setGravity(PageUtils.parseCombinedGravity(PageUtils.getStringValue(properties, "verticalAlignment"), PageUtils.getStringValue(normalFont, "textAlignment")));
        } else {
            font.alignment = Gravity.LEFT;
        }
        title = PageUtils.getStringValue(properties, "title");

        setGroupTag(properties, radioButton);
        if (properties.containsKey("backgroundColor")) {
            NSDictionary backgroundColor = (NSDictionary) properties.objectForKey("backgroundColor");
            this.backgroundColor = ViewAttributes.getBackgroundColor(properties, Color.TRANSPARENT);
            // The ceiling turns an alpha of 0.3 into 1 and leaves 0 as 0, and applyBackground only
            // tests whether the value is above 0.
            this.backgroundAlpha = (int) Math.ceil(((NSNumber) backgroundColor.objectForKey("alpha")).doubleValue());
            radioButton.setBackgroundColor(ViewAttributes.getBackgroundColor(properties, Color.TRANSPARENT));
        }

        if (properties.containsKey("frame")) {
            NSDictionary frame = (NSDictionary) properties.objectForKey("frame");
            if (frame.containsKey("rotation"))
                rotation = ((float) ((NSNumber) frame.objectForKey("rotation")).doubleValue());
        }

        // The selected image becomes the checked-state drawable in applyButtonDrawable.
        checkedDrawable = ViewAttributes.getSelectedImage(properties, null);
    }

    /**
     * Applies a value pushed into the page: a null or non-String value returns -1. Otherwise the
     * trimmed text checks the member whose fieldName equals it exactly, case included, unchecks
     * the other group members without firing actions, stores the text under the group name and
     * returns 1. For example, " Male " checks the member whose fieldName is "Male".
     */
    private void registerValueListener() {
        baseProperties.setValueListener(new BaseProperties.mainValueListener() {
            @Override
            public int resolve(DataPageLayout d, Object value) {
                if (value == null)
                    return -1;

                String stringVal;
                try {
                    stringVal = (String) value;

                    if (stringVal == null)
                        return -1;
                } catch (Exception e) {
                    return -1;
                }
                stringVal = stringVal.trim();

                // If no registered key matches the page name, the list left is the empty one made
                // for the last key, and the loop below changes nothing.
                if (PageManager.radioButtons != null) {
                    for (String key : PageManager.radioButtons.keySet()) {
                        groupMembers = new ArrayList<>();
                        if (key.equalsIgnoreCase(page.getPageName())) {
                            groupMembers.addAll(PageManager.radioButtons.get(key));
                            break;
                        }
                    }
                }

                Logger.debug("GROUPNAME", (componentName + "::" + getGroupName()));
                for (int i = 0; i < groupMembers.size(); i++) {
                    if (groupMembers.get(i).getGroupName().equalsIgnoreCase(getGroupName())) {

                        if (!stringVal.equals(groupMembers.get(i).fieldName)) {
                            groupMembers.get(i).setCheckedState("off", false);

                        } else
                            groupMembers.get(i).setCheckedState("on", false);
                    }
                }

                if (stringVal != null) {
                    PageUtils.putPageValue(page, getGroupName(), new NSString(stringVal));
                    page.putUpdatedData(getGroupName(), new NSString(stringVal));
                }

                return 1;
            }
        });
    }

    /**
     * contentEquals compares exactly, so "selected" in lower case is dropped while "Selected" is
     * kept.
     */
    private void setActionProperties(NSDictionary actions) {
        for (String key : actions.allKeys()) {
            if (key.contentEquals("on"))
                this.actions.put(key, (NSArray) actions.objectForKey(key));
            if (key.contentEquals("off"))
                this.actions.put(key, (NSArray) actions.objectForKey(key));
            if (key.contentEquals("clicked"))
                this.actions.put(key, (NSArray) actions.objectForKey(key));
            if (key.contentEquals("onValueChanged"))
                this.actions.put(key, (NSArray) actions.objectForKey(key));
            if (key.contentEquals("Selected"))
                this.actions.put(key, (NSArray) actions.objectForKey(key));
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBGforJbean(Drawable background) {
        this.setBackground(background);
    }

    public HashMap<String, NSArray> getActions() {
        return actions;
    }


    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    /**
     * Returns the displayed text, which is the localized form of the title.
     */
    public String getCheckBoxlabel() {

        String buttonLabel = radioButton.getText().toString();
        return buttonLabel;

    }

    public boolean getCheckState() {
        boolean checkState = radioButton.isChecked();
        return checkState;
    }

    public String getGroupName() {
        return groupName;
    }

    public TemplateResolver getVariable() {
        return variable;
    }

    /**
     * "on", "yes", "true" or "1" (any case) check the button, and "off", "no", "false" or "0"
     * uncheck it. Any other string returns -1 and changes nothing. When b is true, checking first
     * sends the "Selected" actions, then notifyActions fires on or off and clicked for the new
     * state. Example: "YES" with b true checks the button and sends the Selected, on and clicked
     * actions.
     */
    public int setCheckedState(String onOrOff, boolean b) {
        if (onOrOff.equalsIgnoreCase("on") || onOrOff.equalsIgnoreCase("yes") || onOrOff.equalsIgnoreCase("true") || onOrOff.equalsIgnoreCase("1")) {
            radioButton.setChecked(true);
            if (b) {
                ActionMgr.getInstance().sendActionMessage(actions.get("Selected"), 2);
            }
        } else if (onOrOff.equalsIgnoreCase("off") || onOrOff.equalsIgnoreCase("no") || onOrOff.equalsIgnoreCase("false") || onOrOff.equalsIgnoreCase("0")) {
            radioButton.setChecked(false);
        } else {
            return -1;
        }

        String str = Boolean.toString(radioButton.isChecked());
        boolean selected = str.equalsIgnoreCase("true");
        if (b)
            notifyActions(radioButton.isChecked());
        return 1;
    }

    /**
     * Walks the buttons registered for the page that belong to the given button's group (all of
     * them when it is null). Members not yet in the requested state are changed; it returns -2 when
     * any member was already in that state.
     */
    public int setClickableAll(MobRadioButton groupName, boolean value) {

        if (PageManager.radioButtons != null) {
            for (String key : PageManager.radioButtons.keySet()) {
                groupMembers = new ArrayList<>();
                if (key.equalsIgnoreCase(page.getPageName())) {
                    groupMembers.addAll(PageManager.radioButtons.get(key));
                    break;
                }
            }
        }

        int result = 1;
        for (int i = 0; i < groupMembers.size(); i++) {
            if (groupName != null && !groupMembers.get(i).getGroupName().equalsIgnoreCase(groupName.getGroupName())) {
                continue;
            }
            // && binds tighter than ||, so this reads (clickable && value) || (!clickable &&
            // !value), meaning the member is already in the requested state. The else-if is its
            // complement, so every member in scope is either counted or changed.
            if (groupMembers.get(i).radioButton.isClickable() && value || !groupMembers.get(i).radioButton.isClickable() && !value) {
                result = -2;
            } else if (groupMembers.get(i).radioButton.isClickable() && !value || !groupMembers.get(i).radioButton.isClickable() && value) {
                groupMembers.get(i).radioButton.setClickable(value);
            }

        }

        return result;
    }

    /**
     * The text is localized through AppMgr before it is shown.
     */
    public void setCheckBoxlabel(String newText) {

        String newBarcodeContent = AppMgr.getInstance().localize(newText);

        radioButton.setText(newBarcodeContent);
    }


    public void setFontColor(int fontColor) {
        radioButton.setTextColor(fontColor);
    }

    public void setFontSize(float fontSize) {
        radioButton.setTextSize(fontSize);
    }

    /**
     * Passing the style as well lets Android fake bold or italic when the loaded typeface lacks
     * that style.
     */
    public void setTypeFace(int typeface) {
        PageUtils utils = new PageUtils();
        Typeface font = utils.loadTypeface(fontFamily, typeface);
        radioButton.setTypeface(font, typeface);
    }

    /**
     * Does nothing unless a "padding" dictionary exists. Each side can be overridden by MobGadget
     * entries whose object name, after placeholder resolution, equals this component's name;
     * objectNames, propertyNames and propertyValues are parallel lists read at the same index. A
     * later matching entry overrides an earlier one.
     */
    public void setpadding(NSDictionary properties) {

        String rightPadding, leftPadding, topPadding, bottomPadding;
        if (properties.containsKey("padding")) {

            NSDictionary padding = (NSDictionary) properties.objectForKey("padding");
            rightPadding = PageUtils.getStringValue(padding, "right");
            leftPadding = PageUtils.getStringValue(padding, "left");
            topPadding = PageUtils.getStringValue(padding, "top");
            bottomPadding = PageUtils.getStringValue(padding, "bottom");

            ScreenMetrics.getInstance().getCurrentWidth();
            ScreenMetrics.getInstance().getCurrentHeight();


            String objectname;

            if (MobGadget.objectNames != null) {
                for (int j = 0; j < MobGadget.objectNames.size(); j++) {
                    objectname = MobGadget.objectNames.get(j);
                    if (PageUtils.containsPlaceholder(objectname)) {
                        objectname = PageUtils.resolveExpression(page.getPageData(), objectname, null);
                    }

                    if (componentName.equalsIgnoreCase(objectname)) {
                        if ("padding.top".equalsIgnoreCase(MobGadget.propertyNames.get(j))) {
                            topPadding = MobGadget.propertyValues.get(j);
                        }
                        if ("padding.left".equalsIgnoreCase(MobGadget.propertyNames.get(j))) {
                            leftPadding = MobGadget.propertyValues.get(j);
                        }
                        if ("padding.right".equalsIgnoreCase(MobGadget.propertyNames.get(j))) {
                            rightPadding = MobGadget.propertyValues.get(j);
                        }
                        if ("padding.bottom".equalsIgnoreCase(MobGadget.propertyNames.get(j))) {
                            bottomPadding = MobGadget.propertyValues.get(j);
                        }
                    }
                }
            }
            // Each side is read as a number and truncated, a missing or non-numeric one as 0. The result is passed to
            // setPadding as pixels.
            int right = parsePadding(rightPadding);
            int left = parsePadding(leftPadding);
            int top = parsePadding(topPadding);
            int bottom = parsePadding(bottomPadding);
            radioButton.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Truncates toward zero, for example "12.7" gives 12 and "-3.9" gives -3; a null value throws
     * inside the try and also yields 0.
     */
    private static int parsePadding(String value) {
        try {
            return (int) Float.parseFloat(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
