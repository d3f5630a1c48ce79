package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.google.common.collect.Multimap;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.tsl.tfpdev.R;

/**
 * Represents a button with a system style
 * 
 * @see BaseProperties
 */
public class MobSystemButton extends Button {

    /** Property map */
    private NSDictionary properties;
    /** Base Properties */
    private BaseProperties baseProperties;
    /** identifier */
    private String identifier;
    /** Action array */
    private NSArray clickAction;
    /** OnClickListener instance. Implements onClick method to handle click events of MobSystemButton instances. */
    public OnClickListener onClickListener = new OnClickListener() {

        // The clicked action is sent first. After that, every gadget event whose key starts with
        // this button's identifier is sent, whatever the event part after "$" is.
        public void onClick(View v) {
            if (clickAction != null) {
                ActionMgr.getInstance().sendActionMessage(clickAction, 2);
            }
            Multimap<String, NSArray> gadgetEvents = MobGadget.gadgetEvents;
            if (gadgetEvents != null) {
                for (String name : gadgetEvents.keySet()) {
                    String[] toks = name.split("\\$");
                    if (identifier.equalsIgnoreCase(toks[0])) {
                        for (NSArray array : MobGadget.gadgetEvents.get(name)) {
                            ActionMgr.getInstance().sendActionMessage(array, 2);
                        }
                    }
                }
            }
        }
    };
    private DataPageLayout page;

    public MobSystemButton(Context context, NSDictionary properties, DataPageLayout page) {
        super(context);
        this.properties = properties;
        baseProperties = new BaseProperties(page);
        // The identifier must be set before any click, because the listener compares gadget keys
        // against it.
        identifier = ViewAttributes.getName(properties);
        // page must be assigned before setProperties, which resolves gadget object names against
        // the page data.
        this.page = page;
        setId(PageUtils.getViewId(identifier));
        clickAction = null;

        MobUIProperty.applyBaseProperties(baseProperties, properties, 1);
        MobUIProperty.applyViewProperties(this, properties, page);
        setProperties(properties);
        // Registers an empty string value under this button's name on the page.
        PageUtils.putPageValue(page, PageUtils.getStringValue(properties, "name"), new NSString(""));
        setOnClickListener(onClickListener);

        baseProperties.applyHiddenState(this, properties);
    }

    /**
     * Process MobSystemButton specific properties
     * 
     * @param properties property map of this MobSystemButton instance
     */
    private void setProperties(NSDictionary properties) {
        String str;
        if (properties.containsKey("actions")) {
            NSDictionary dictionary = (NSDictionary) properties.objectForKey("actions");
            clickAction = (NSArray) (dictionary.objectForKey("clicked"));
        }

        // buttonType takes precedence over Style. Gadget overrides run afterwards, so they win
        // over both.
        if (properties.containsKey("buttonType")) {
            str = ViewAttributes.getButtonType(properties);
            setButtonStyle(str);
        }
        else if (properties.containsKey("Style")) {
            str = ViewAttributes.getStyle(properties);
            setButtonStyle(str);
        }

        if (MobGadget.objectNames != null) {
            for (int i = 0; i < MobGadget.objectNames.size(); i++) {
                String objectName = MobGadget.objectNames.get(i);
                if (PageUtils.containsPlaceholder(objectName)) {
                    objectName = PageUtils.resolveExpression(page.getPageData(), objectName, null);
                }
                if (identifier.equalsIgnoreCase(objectName)) {
                    if ("buttonType".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                        setButtonStyle(MobGadget.propertyValues.get(i));
                    }
                    if ("Style".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                        setButtonStyle(MobGadget.propertyValues.get(i));
                    }
                }
            }
        }
    }

    /**
     * Applies text or image to this button
     */
    public void applyTextOrImage() {
        boolean didSetImage = false;
        NSString title = null;
        NSDictionary imageSet = null;

        // Each read has its own try, so a failed cast on "text" does not leave the image unread.
        try {
            title = (NSString) properties.objectForKey("text");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            imageSet = (NSDictionary) properties.objectForKey("image");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (title != null) {
            setText(title.toString());
            didSetImage = true;
        }

        // Once text has been set, the image is not applied.
        if (imageSet != null && !didSetImage) {
            setBackground(ImageLoader.getInstance().getImage(imageSet));
        }
    }

    /**
     * Applies specified style to this button. Available styles are:
     * <ul>
     * <li>Add</li>
     * <li>Detail</li>
     * <li>Info Light</li>
     * <li>Info Dark</li>
     * <li>Back</li>
     * </ul>
     * 
     * @param buttonStyle
     * @return 1 in case the style has been successfully applied, -1 otherwise
     */
    public int setButtonStyle(String buttonStyle) {
        // Names are matched ignoring case, and "info Light" and "infoLight" are treated the same.
        // "Back" applies text or image instead of a resource and returns -1. Unknown styles also
        // return -1 and leave the background unchanged.
        int resourceId = 0;
        if (buttonStyle.equalsIgnoreCase("detail")) {
            resourceId = R.drawable.detail_disclosure00;
        }
        else if (buttonStyle.equalsIgnoreCase("add")) {
            resourceId = R.drawable.contact_add_00;
        }
        else if (buttonStyle.equalsIgnoreCase("info Light") || buttonStyle.equalsIgnoreCase("infoLight")) {
            resourceId = R.drawable.info_light00;
        }
        else if (buttonStyle.equalsIgnoreCase("info Dark") || buttonStyle.equalsIgnoreCase("infoDark")) {
            resourceId = R.drawable.info_dark00;
        }
        else if (buttonStyle.equalsIgnoreCase("Back")) {
            applyTextOrImage();
            return -1;
        }
        else {
            return -1;
        }
        setBackgroundResource(resourceId);
        return 1;
    }

    /**
     * Returns actions array for this button
     * 
     * @return the actions array of this view
     */
    public NSArray getActions() {
        return clickAction;
    }

    /**
     * Returns the base properties of this view in a {@link BaseProperties} wrapper
     * 
     * @return {@link BaseProperties} representing various properties of this view
     */
    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    /**
     * Returns the on click listener
     * 
     * @return {@link OnClickListener} instance associated with this button
     */
    public OnClickListener getOnClickListener() {
        return onClickListener;
    }
}
