/*
 * Builds a slider view from a plist property dictionary by wrapping an inflated SeekBar in a
 * RelativeLayout. The constructor applies base and view properties, then applyProperties fills the
 * colors, range and actions that the constructor uses to draw a layered track and an oval thumb.
 * Raw progress is offset by minValue: each change stores progress plus minValue, capped at
 * maxValue, as a value under the view's name and may send the valueChanged actions. bindVariable
 * registers placeholder text so that a resolved integer string can move the bar through
 * setProgress.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.variables.StringCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.tsl.tfpdev.R;

/**
 * Represents a Seek bar
 * 
 * @see BaseProperties
 */
public class MobSeekBar extends RelativeLayout {

    private DataPageLayout page;
    private BaseProperties baseProperties;
    private NSArray actions;
    /**
     * Defaults to gray when the properties give none; it colors both the track base layer and this
     * layout's background.
     */
    private int backgroundColor;
    public SeekBar seekBar;
    private String name;
    /**
     * Read from the properties in applyProperties; only getSetProgress returns it, and the bar
     * itself is never set from it here.
     */
    private int setProgress;
    private TemplateResolver variable;
    /**
     * The color fields stay 0 (fully transparent) when their plist key is absent.
     */
    private int trackColor1;
    private int trackColor2;
    private int thumbColor1;
    /**
     * A real plist number is scaled by 100 before storing, so 0.5 becomes 50.
     */
    private int minValue;
    private int maxValue;

    public MobSeekBar(Context context, NSDictionary properties, DataPageLayout page) {
        super(context);
        baseProperties = new BaseProperties(page);
        // This must be assigned before applyProperties runs, because the gadget loop there
        // resolves placeholders against this page's data.
        this.page = page;
        MobUIProperty.applyBaseProperties(baseProperties, properties, 1);

        LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // The view is inflated with no root and attached later by addView, so it is only shown
        // once the constructor finishes.
        View seekBarView = inflater.inflate(R.layout.seekbar, null);

        seekBar = (SeekBar) seekBarView.findViewById(R.id.seekBar1);

        MobUIProperty.applyViewProperties(seekBar, properties, page);
        // This must run before the drawables and the range are built, since they read the colors,
        // minValue and maxValue it sets.
        applyProperties(properties, seekBar);
        seekBar.setId(65535);

        setId(PageUtils.getViewId(PageUtils.getStringValue(properties, "name")));

        // Three equal color stops make each gradient a solid fill.
        GradientDrawable back = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
            backgroundColor,
            backgroundColor,
            backgroundColor
        });

        back.setCornerRadius(0F);

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
            trackColor1,
            trackColor1,
            trackColor1
        });

        GradientDrawable gradientDrawableForRestOfBar = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
            trackColor2,
            trackColor2,
            trackColor2
        });
        gd.setCornerRadius(0);
        gd.setBounds(5, 5, 5, 5);
        gradientDrawableForRestOfBar.setCornerRadius(0);
        gradientDrawableForRestOfBar.setBounds(5, 5, 5, 5);

        ShapeDrawable sh = new ShapeDrawable(new OvalShape());
        sh.getPaint().setColor(android.graphics.Color.TRANSPARENT);
        sh.setAlpha(255);

        Drawable[] arrayDrawable = new Drawable[2];
        arrayDrawable[0] = sh;
        arrayDrawable[1] = gd;
        LayerDrawable layer = new LayerDrawable(arrayDrawable);
        // ProgressBar sets the clip level from the progress, so only the filled share of the first
        // track color shows from the left.
        Drawable progress = new ClipDrawable(layer, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        // Layers are drawn in array order: the background, then the second track color, then the
        // clipped progress on top.
        Drawable[] drawableArrays = {
            back,
            gradientDrawableForRestOfBar,
            progress
        };
        LayerDrawable layerDrawable = new LayerDrawable(drawableArrays);
        seekBar.setProgressDrawable(layerDrawable);

        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        // The thumb diameter is the frame height minus 30% minus 5; for example, a height of 50
        // gives 50 - 15 - 5 = 30.
        circle.setIntrinsicHeight(baseProperties.getFrame().height - (int) (baseProperties.getFrame().height * 0.3) - 5);
        circle.setIntrinsicWidth(baseProperties.getFrame().height - (int) (baseProperties.getFrame().height * 0.3) - 5);
        int x = 50, y = 50;
        int rad = 50;
        // Both gradient colors are thumbColor1, so the thumb is a solid circle whatever the center
        // (37.5, 12.5) and radius are.
        RadialGradient gradient = new RadialGradient(x - 12.5F, y - 37.5F, rad, thumbColor1, thumbColor1, Shader.TileMode.CLAMP);
        circle.getPaint().setShader(gradient);

        Object val = circle;

        name = PageUtils.getStringValue(properties, "name");
        // The first stored value is taken before the range is reset at the setMax call below, and
        // it is offset by minValue like later changes.
        PageUtils.putPageValue(page, name, new NSNumber(seekBar.getProgress() + minValue));

        UIAttributes.Frame f = this.baseProperties.getFrame();
        // The height is the frame height minus 31% truncated; for example, 100 gives 100 - 31 =
        // 69.
        RelativeLayout.LayoutParams frame = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, f.height - (int) (f.height * 0.31));

        this.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        this.setBackgroundColor(backgroundColor);
        seekBar.setThumb((Drawable) val);
        seekBar.setThumbOffset(0);
        // This replaces the max set in applyProperties. Raw progress runs from 0 to maxValue - minValue,
        // e.g. min 10 and max 30 give 0..20.
        seekBar.setMax(maxValue - minValue);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This maps raw progress back into the user range; with min 10 and max 30, raw 5
                // gives 15, and the cap keeps the result at or below maxValue.
                progress = progress + minValue;
                progress = progress >= maxValue ? maxValue : progress;

                // The value is kept as a string in the base properties and as a number in the
                // current page.
                baseProperties.setValue(progress + "");
                int i = progress;
                saveProgress(i);
                // Actions are sent only while a page is present. For app types other than 0 the view list must
                // be non-empty; for type 0 (tabs) the top page names must be non-empty.
                if (AppMgr.getInstance().getAppType() != 0) {
                    if (!PageManager.getInstance().getViews().isEmpty()) {
                        if (actions != null) {
                            ActionMgr.getInstance().sendActionMessage(actions, 2);
                        }
                    }
                }
                else if (!PageManager.getInstance().getTopPageNames().isEmpty()) {
                    if (actions != null) {
                        ActionMgr.getInstance().sendActionMessage(actions, 2);
                    }
                }
            }
        });

        addView(seekBarView);
        this.baseProperties.applyHiddenState(this, properties);

        bindVariable(properties, page);
    }

    /**
     * Binds variable if required to resolve placeholders
     * 
     * @param properties property map of this component
     * @param page the page this component belongs to
     */
    private void bindVariable(NSDictionary properties, DataPageLayout page) {
        String text = PageUtils.getStringValue(properties, "text");
        // Only text that contains a placeholder is bound; otherwise variable stays null.
        if (text != null && PageUtils.containsPlaceholder(text)) {
            page.putParam(PageUtils.getStringValue(properties, "name"), text);
            StringCallback callback = new StringCallback() {

                @Override
                public void onResult(String resolvedString) {
                    try {
                        // A resolved string that is not an integer is ignored and the bar keeps
                        // its position. The value goes in as raw progress, so with min 10, "15" is
                        // stored as 25.
                        int value = Integer.parseInt(resolvedString);
                        setProgress(value);
                    }
                    catch (Exception ignore) {
                    }
                }
            };

            variable = new TemplateResolver(text, callback);
        }
    }

    /**
     * Applies certain properties of this view
     * 
     * @param properties
     * @param seekBar
     */
    private void applyProperties(NSDictionary properties, SeekBar seekBar) {
        // This may be null; the change listener checks it before sending.
        actions = ViewAttributes.getAction(properties, "valueChanged");
        backgroundColor = ViewAttributes.getBackgroundColor(properties, Color.GRAY);
        setProgress = ViewAttributes.getCurrentValue(properties);

        NSDictionary dictionary;
        NSArray array;

        if (properties.containsKey("trackGradientColor1")) {
            // The dictionary is wrapped in a one-element array and read back at index 0, so the
            // same dictionary is parsed, with black as the fallback.
            dictionary = (NSDictionary) properties.objectForKey("trackGradientColor1");
            array = new NSArray();
            array = new NSArray(org.apache.commons.lang3.ArrayUtils.add(array.getArray(), dictionary));
            trackColor1 = PageUtils.parseColor((NSDictionary) array.getArray()[0], Color.BLACK);
        }

        if (properties.containsKey("trackGradientColor2")) {
            dictionary = (NSDictionary) properties.objectForKey("trackGradientColor2");
            array = new NSArray();
            array = new NSArray(org.apache.commons.lang3.ArrayUtils.add(array.getArray(), dictionary));
            trackColor2 = PageUtils.parseColor((NSDictionary) array.getArray()[0], Color.BLACK);
        }

        if (properties.containsKey("thumbGradientColor1")) {
            dictionary = (NSDictionary) properties.objectForKey("thumbGradientColor1");
            array = new NSArray();
            array = new NSArray(org.apache.commons.lang3.ArrayUtils.add(array.getArray(), dictionary));
            thumbColor1 = PageUtils.parseColor((NSDictionary) array.getArray()[0], Color.BLACK);
        }

        if (properties.containsKey("maximumValue")) {
            // In dd-plist, NSNumber type 0 is an integer and type 1 is a real. Reals are
            // multiplied by 100 and truncated, so 0.755 gives 75, and other types leave the value
            // unchanged.
            if (((NSNumber) properties.objectForKey("maximumValue")).type() == 0) {
                maxValue = ((NSNumber) properties.objectForKey("maximumValue")).intValue();
            }
            else if (((NSNumber) properties.objectForKey("maximumValue")).type() == 1) {
                maxValue = (int) (((NSNumber) properties.objectForKey("maximumValue")).doubleValue() * 100.0);
            }
        }
        if (properties.containsKey("minimumValue")) {
            if (((NSNumber) properties.objectForKey("minimumValue")).type() == 0) {
                minValue = ((NSNumber) properties.objectForKey("minimumValue")).intValue();
            }
            else if (((NSNumber) properties.objectForKey("minimumValue")).type() == 1) {
                minValue = (int) (((NSNumber) properties.objectForKey("minimumValue")).doubleValue() * 100.0);
            }
        }

        // Gadget entries override the plist range for this view: the object name is resolved if it
        // has a placeholder and matched ignoring case, and later matches win. A non-integer value
        // makes parseInt throw and stops construction.
        if (MobGadget.objectNames != null) {
            for (int i = 0; i < MobGadget.objectNames.size(); i++) {
                String objectName = MobGadget.objectNames.get(i);
                if (PageUtils.containsPlaceholder(objectName)) {
                    objectName = PageUtils.resolveExpression(page.getPageData(), objectName, null);
                }
                if ((PageUtils.getStringValue(properties, "name")).equalsIgnoreCase(objectName)) {
                    if ("maximumValue".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                        maxValue = Integer.parseInt(MobGadget.propertyValues.get(i));
                    }

                    if ("minimumValue".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                        minValue = Integer.parseInt(MobGadget.propertyValues.get(i));
                    }
                }
            }
        }

        // The constructor replaces this later with the width of the range.
        seekBar.setMax(maxValue);
    }

    /**
     * Saves the progress or the value chosen by the user in the current page
     * 
     * @param progress
     */
    private void saveProgress(int progress) {
        // When there is no current page, the change is not saved.
        if (PageUtils.getCurrentPage() != null) {
            PageUtils.putPageValue(PageUtils.getCurrentPage(), name, new NSNumber(progress));
        }
    }

    /**
     * Changes the background color of the seek bar
     * 
     * @param argb
     * @return Returns an integer value which indicates the code of the action.
     */
    public int changeBackgroundColor(int argb) {
        // Storing the color as well keeps the field in step with what the view shows; 1 is the
        // returned action code.
        backgroundColor = argb;
        setBackgroundColor(argb);

        return 1;
    }

    /**
     * Returns actions array for sliding
     * 
     * @return the actions array of this view
     */
    public NSArray getActions() {
        return actions;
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
     * Returns the value to which the progress has been set
     * 
     * @return
     */
    public int getSetProgress() {
        return setProgress;
    }

    /**
     * Returns the variable bound for this seek bar, if any
     * 
     * @return An {@link TemplateResolver} in case a variable has been bound, null otherwise
     */
    public TemplateResolver getVariable() {
        return variable;
    }

    /**
     * Sets the progress of this seek bar
     * 
     * @param value
     */
    public void setProgress(int value) {
        // The value is raw progress from 0 to maxValue - minValue, and SeekBar clamps anything
        // outside that range.
        seekBar.setProgress(value);
    }
}
