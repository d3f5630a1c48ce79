package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.google.common.collect.Multimap;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.tsl.tfpdev.R;

/**
 * Represents an image button that simulates an on/off switch
 * 
 * @see BaseProperties
 */
public class MobSwitchView extends ImageButton {

    private BaseProperties baseProperties;
    private DataPageLayout page;
    private boolean switchState;
    private NSArray offAction = null;
    private NSArray onAction = null;
    private NSArray valueChangedAction = null;
    private Drawable onDrawable;
    private Drawable offDrawable;
    private String name;
    private String elementName;

    /**
     * Starts off. initActions may change the state, but it never fires actions while the view is
     * being built.
     */
    public MobSwitchView(Context context, NSDictionary properties, DataPageLayout page) {
        super(context);
        this.baseProperties = new BaseProperties(page);
        elementName = PageUtils.getStringValue(properties, "name");
        this.page = page;
        switchState = false;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        MobUIProperty.applyBaseProperties(this.baseProperties, properties, 1);
        MobUIProperty.applyViewProperties(this, properties, page);

        bindText(properties, page);
        // Runs before the drawables load, so any state it applies is drawn again below.
        initActions(properties, page);

        onDrawable = getResources().getDrawable(R.drawable.on_44);
        offDrawable = getResources().getDrawable(R.drawable.off_44);

        OnClickListener onClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (switchState) {
                    applyState(false, true);
                }
                else {
                    applyState(true, true);
                }
            }
        };

        setOnClickListener(onClickListener);
        // Draws the current state once the drawables exist, covering any state initActions set
        // earlier.
        ImageLoader.setViewBackground(this, switchState ? onDrawable : offDrawable);

        this.baseProperties.applyHiddenState(this, properties);
    }

    /**
     * Applies the given state to this on/off switch
     * 
     * @param newState
     * @param fireAction
     * @return An integer code indicating the result of the operation
     */
    private int applyState(boolean newState, boolean fireAction) {
        if (!newState) {
            baseProperties.setValue("false");
            ImageLoader.setViewBackground(this, offDrawable);
            switchState = newState;
        }
        else if (newState) {
            switchState = newState;
            baseProperties.setValue("true");
            ImageLoader.setViewBackground(this, onDrawable);
        }

        String result;
        if (Boolean.toString(switchState).equalsIgnoreCase("true")) {
            result = "1";
        }
        else {
            result = "0";
        }
        // Gadget event keys take the form name$event. Only "on" and "off" events replace this
        // switch's actions, and when one key holds several arrays the last one wins.
        Multimap<String, NSArray> gadgetEvents = MobGadget.gadgetEvents;
        if (gadgetEvents != null) {
            for (String name : gadgetEvents.keySet()) {
                String[] toks = name.split("\\$");
                if (elementName.equalsIgnoreCase(toks[0])) {
                    for (NSArray array : MobGadget.gadgetEvents.get(name)) {
                        if (toks[1].equalsIgnoreCase("on")) {
                            this.onAction = array;
                        }
                        else {
                            if (toks[1].equalsIgnoreCase("off")) {
                                this.offAction = array;
                            }
                        }
                    }
                }
            }
        }
        // The state is stored as "1" when on and "0" when off, both as updated data and as a page
        // value.
        this.page.putUpdatedData(elementName, new NSString(result));
        PageUtils.putPageValue(this.page, elementName, new NSString(result));

        if (fireAction) {
            return fireActions();
        }

        // Returns -2 when no actions are requested, and 1 when they are.
        return -2;
    }

    /**
     * Runs the on or off actions for the current state, then the valueChanged actions of this switch view
     */
    private int fireActions() {
        // The on or off actions run first, then valueChanged. They run immediately through
        // runActionsNow.
        if (switchState) {
            if (onAction != null) {
                ActionMgr.getInstance().sendActionMessage(onAction, 2);
            }
        }
        else {
            if (offAction != null) {
                ActionMgr.getInstance().sendActionMessage(offAction, 2);
            }
        }

        if (valueChangedAction != null) {
            ActionMgr.getInstance().sendActionMessage(valueChangedAction, 2);
        }

        return 1;
    }

    /**
     * Binds text value, if required, to this switch button. In case the text or fieldname property contains a placeholder, registers it
     * with the page.
     * 
     * @param properties
     * @param page
     */
    private void bindText(NSDictionary properties, DataPageLayout page) {
        // "text" takes precedence over "fieldname".
        String text = null;
        if (properties.containsKey("text")) {
            text = PageUtils.getStringValue(properties, "text");
        }
        else if (properties.containsKey("fieldname")) {
            text = PageUtils.getStringValue(properties, "fieldname");
        }
        if (text != null && PageUtils.containsPlaceholder(text)) {
            page.putParam(PageUtils.getStringValue(properties, "name"), text);
            Object r = TemplateResolver.lastResult;
        }
    }

    /**
     * Initializes actions and sets up on/off state for this switch view
     * 
     * @param properties
     * @param page
     */
    private void initActions(NSDictionary properties, DataPageLayout page) {
        // Later sources override earlier ones: the "on" property, then fieldname, then valueField,
        // then gadget overrides. Empty resolved values are skipped, and unrecognised strings
        // return -1 from setState without changing the state.
        valueChangedAction = ViewAttributes.getAction(properties, "ValueChanged");
        onAction = ViewAttributes.getAction(properties, "on");
        offAction = ViewAttributes.getAction(properties, "off");

        if (properties.containsKey("on")) {
            String string = Boolean.toString(ViewAttributes.isOn(properties));
            setState(string, false);
        }

        String state = "";

        if (properties.containsKey("fieldname")) {
            String text = PageUtils.getStringValue(properties, "fieldname");
            state = PageUtils.resolveExpression(page.getPageData(), text, properties);

            if (!state.equalsIgnoreCase("")) {
                setState(state, false);
            }
        }

        if (properties.containsKey("valueField")) {
            String text = PageUtils.getStringValue(properties, "valueField");
            state = PageUtils.resolveExpression(page.getPageData(), text, properties);
            if (!state.equalsIgnoreCase("")) {
                setState(state, false);
            }
        }

        if (MobGadget.objectNames != null) {
            for (int i = 0; i < MobGadget.objectNames.size(); i++) {
                String objectName = MobGadget.objectNames.get(i);
                if (PageUtils.containsPlaceholder(objectName)) {
                    objectName = PageUtils.resolveExpression(this.page.getPageData(), objectName, null);
                }
                // A gadget override can only switch this view on; a false value leaves the state
                // unchanged.
                if (elementName.equalsIgnoreCase(objectName)) {
                    if ("on".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                        if (Boolean.parseBoolean(MobGadget.propertyValues.get(i))) {
                            setState("on", false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the state of this on/off switch button to the given state. In case the provided state is invalid, this method returns -1. Following values of state are valid:
     * <ul>
     * <li>on</li>
     * <li>yes</li>
     * <li>true</li>
     * <li>off</li>
     * <li>no</li>
     * <li>false</li>
     * <li>0</li>
     * <li>1</li>
     * </ul>
     * 
     * @param state The state to apply to this switch button
     * @param fireAction A boolean value indicating if the valueChanged action for this button should fire
     * @return An integer value indicating the code of the operation; -1 in case of an invalid input state text, value returned by the changeState method otherwise
     */
    public int setState(String state, boolean fireAction) {
        boolean newState;
        // Matching ignores case. Both "1" and "0" are accepted alongside the word forms.
        if (state.equalsIgnoreCase("on") || state.equalsIgnoreCase("yes") || state.equalsIgnoreCase("true") || state.equalsIgnoreCase("1")) {
            newState = true;
        }
        else if (state.equalsIgnoreCase("off") || state.equalsIgnoreCase("no") || state.equalsIgnoreCase("false") || state.equalsIgnoreCase("0")) {
            newState = false;
        }
        else {
            return -1;
        }
        return changeState(newState, fireAction);
    }

    /**
     * Returns base properties of this on/off switch button
     * 
     * @return A {@link BaseProperties} object representing base properties of this switch button
     */
    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    /**
     * Returns name of this on/off switch button
     * 
     * @return Name of this on/off switch button
     */
    public String getName() {
        return elementName;
    }

    /**
     * Returns state of this on/off switch button
     * 
     * @return A boolean value indicating state of this switch button
     */
    public boolean getSwitchState() {
        return switchState;
    }

    /**
     * Changes state of this on/off switch button
     * 
     * @param newState A boolean value representing the new state of the switch button
     * @param fireAction A boolean value indicating if the valueChanged action for this button should fire
     * @return An integer value which indicates the code of the action.
     */
    public int changeState(boolean newState, boolean fireAction) {
        return applyState(newState, fireAction);
    }
}
