/*
 * Draws a linear, bar or circular progress indicator from a plist dictionary and mirrors its
 * value, as a number, into page data under the element name. The constructor first builds the
 * styled ProgressBar in applyStyle, because everything after it, including the initial page value,
 * reads the bar. Values then arrive through a template callback for a placeholder "text", through
 * the value listener, or through setProgressValue. These take a fraction (0.42 means 42) and
 * animate the bar to it.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.variables.StringCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.tsl.tfpdev.R;

public class MobProgressBar extends RelativeLayout {

	private ProgressBar bar;
	/**
	 * Initial progress from the "progress" property or a gadget override, scaled to 0–100;
	 * setProgressValue does not change it.
	 */
	private int progress;
	private Context context;
	private NSDictionary properties;
	private int backgroundColor, borderColor, fillColor;
	private TemplateResolver variable;
	private TextView percentLabel;
	/**
	 * Last value set through setProgressValue, in percent; the next animation starts from it.
	 */
	private float currentPercent;
	private BaseProperties baseProperties;
	private DataPageLayout pageContext;
	private String elementName;
	
	
	public MobProgressBar(final Context context, final NSDictionary properties, DataPageLayout pageInContext) {
		super(context, null, android.R.attr.progressBarStyleHorizontal);
		this.context = context;
		this.properties = properties;
		this.pageContext = pageInContext;
		baseProperties = new BaseProperties(pageInContext);
		
		this.elementName = ViewAttributes.getName(properties);
		setId(PageUtils.getViewId(elementName));
		progress = 0;
		MobUIProperty.applyBaseProperties(baseProperties, properties, 1);
		
		this.applyStyle(properties, pageInContext);
		// A circle's frame height is twice "arcRadius", scaled for the page's bars; the radius
		// must parse as an integer.
		if (properties.containsKey("style") && ((NSString)properties.objectForKey("style")).toString().equalsIgnoreCase("Circle")) {
			String circleRadius = PageUtils.getStringValue(properties, "arcRadius");
			baseProperties.getFrame().height = ScreenMetrics.getInstance().scaleHeightWithBars(Integer.parseInt(circleRadius) * 2, 
					pageInContext.getFrame().tag,
					pageInContext.navBarVisibility,
					pageInContext.tabBarVisibility);
		}
		
		// The frame height is kept at 8 or more.
		if (baseProperties.getFrame().height < 8) {
			baseProperties.getFrame().height = 8;
		}
		
		MobUIProperty.applyViewProperties(this, properties, pageInContext);
		
		PageUtils.putPageValue(pageInContext, elementName, new NSNumber(bar.getProgress()));
		
		//Setting isHidden property
		baseProperties.applyHiddenState(this, properties);		
		
		setupVariable(properties, pageInContext);		
		
		registerValueListener();
	}

	/**
	 * When "text" holds a placeholder, it is registered under the element name and a
	 * TemplateResolver is attached. Resolved results are parsed as whole percentages, so "35" sets
	 * 35, and results that are not numbers are ignored.
	 */
	private void setupVariable(NSDictionary properties, DataPageLayout pageInContext) {
		String keyValue = PageUtils.getStringValue(properties, "text");
		if (keyValue != null && PageUtils.containsPlaceholder(keyValue)) {
			pageInContext.putParam(PageUtils.getStringValue(properties, "name"), keyValue);
			StringCallback callback = new StringCallback() {

				@Override
				public void onResult(String result) {
					try {
						int progressValue = Integer.parseInt(result);
						if(percentLabel != null)
							percentLabel.setText(progressValue + "%");
						bar.setProgress(progressValue);
					} catch (Exception e) {

					}
				}
			};
			variable = new TemplateResolver(keyValue, callback);
		}
	}

	private void applyStyle(final NSDictionary properties, DataPageLayout pageInContext) {
		NSNumber borderWeight = new NSNumber(0);
		NSNumber cornerRadius = new NSNumber(0);
		
		if (properties.containsKey("progress")) {
			NSNumber number = (NSNumber) properties.objectForKey("progress");
			double percent = number
					.doubleValue();
			// The property is a fraction: 0.37 becomes 37.
			progress = (int) Math.round(percent * 100);
		}

		if (properties.containsKey("backgroundColor")) {
			NSDictionary styles = (NSDictionary) properties.objectForKey("backgroundColor");
			NSNumber alphaValue = (NSNumber) styles.objectForKey("alpha");
			double alph = alphaValue.intValue();
			backgroundColor = ViewAttributes.getBackgroundColor(properties, 0);
		}

		if (properties.containsKey("fillColor")) {
			NSDictionary styles = (NSDictionary) properties.objectForKey("fillColor");
			NSNumber alphaValue = (NSNumber) styles.objectForKey("alpha");
			double alph = alphaValue.intValue();
			fillColor = ViewAttributes.getFillColor(properties, 0);

		}

		if (properties.containsKey("borderColor")) {
			NSDictionary styles = (NSDictionary) properties.objectForKey("borderColor");
			NSNumber alphaValue = (NSNumber) styles.objectForKey("alpha");
			double alph = alphaValue.intValue();
			borderColor = ViewAttributes.getBorderColor(properties, 0);
		}

		// Border weight and corner radius are scaled with frame-based metrics on data-base pages
		// and with the bar visibility flags on other pages.
		if (properties.containsKey("borderWeight")) {
			borderWeight = (NSNumber) properties.objectForKey("borderWeight");
			if(borderWeight != null)
				if(pageInContext.isDataBasePage())
					borderWeight = new NSNumber(ScreenMetrics.getInstance().scaleHeightWithFrameBars(
						borderWeight.intValue(), pageInContext.getFrame()));
				else
					borderWeight = new NSNumber(ScreenMetrics.getInstance().scaleHeightWithBars(borderWeight.intValue(), 
							pageInContext.getFrame().tag, 
							pageInContext.navBarVisibility,
							pageInContext.tabBarVisibility));
						
		}

		if (properties.containsKey("cornerRadius")) {
			cornerRadius = (NSNumber) properties.objectForKey("cornerRadius");
			if(cornerRadius != null)
				if(pageInContext.isDataBasePage())
					cornerRadius = new NSNumber(ScreenMetrics.getInstance().scaleHeightWithFrameBars(cornerRadius.intValue(), pageInContext.getFrame()));
				else
					cornerRadius = new NSNumber(ScreenMetrics.getInstance().scaleHeightWithBars(cornerRadius.intValue(), 
							pageInContext.getFrame().tag, 
							pageInContext.navBarVisibility,
							pageInContext.tabBarVisibility));
		}

		if (properties.containsKey("style")) {
			// This branch is also taken for any style when no fillColor is given, so a "bar" or
			// "Circle" style needs fillColor to take effect.
			if (((NSString) properties.objectForKey("style")).toString().equalsIgnoreCase("default") || !properties.containsKey("fillColor")) {
				// The plain style uses the linear bar too, with the default drawable.
				View inflatedView = LayoutInflater.from(context).inflate(R.layout.progress_bar_linear, null);
				bar = (ProgressBar) inflatedView.findViewById(R.id.progressBar);
				this.addView(inflatedView);
				Drawable drawable = getContext().getResources().getDrawable(R.drawable.default_progress);				
				bar.setProgressDrawable(drawable);
			}else if (((NSString) properties.objectForKey("style")).toString().equalsIgnoreCase("bar")) {
				
				LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View inflatedView = inflater.inflate(R.layout.progress_bar_linear, null);
				bar = (ProgressBar)inflatedView.findViewById(R.id.progressBar);
				this.addView(inflatedView);
					
					GradientDrawable orig_background = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM, new int[] { backgroundColor, backgroundColor });
					orig_background.setStroke(borderWeight.intValue(), borderColor);
					orig_background.setCornerRadius(cornerRadius.intValue());
					GradientDrawable orig_foreground = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM, new int[] { fillColor, fillColor });
					orig_foreground.setCornerRadius(cornerRadius.intValue());
					// Only the fill layer is clipped horizontally by the progress level; the
					// background layer with its border always shows in full.
					ClipDrawable bar_foreground = new ClipDrawable(orig_foreground,
							2, ClipDrawable.HORIZONTAL);
					LayerDrawable progresslayer = (LayerDrawable) bar.getProgressDrawable();
					progresslayer.findDrawableByLayerId(android.R.id.progress);
					progresslayer.setDrawableByLayerId(android.R.id.progress,
							bar_foreground);
					progresslayer.findDrawableByLayerId(android.R.id.background);
					progresslayer.setDrawableByLayerId(android.R.id.background, orig_background);
					bar.setProgressDrawable(progresslayer);
				
			}else if(((NSString) properties.objectForKey("style")).toString().equalsIgnoreCase("Circle")){
				LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View inflatedView = inflater.inflate(R.layout.custom_progressbar, null);
				percentLabel = (TextView) inflatedView.findViewById(R.id.txtProgress);
				bar = (ProgressBar)inflatedView.findViewById(R.id.progressBar);
				this.addView(inflatedView);
				percentLabel.setTextColor(fillColor);
				bar.setProgressTintList(ColorStateList.valueOf(fillColor));
				
			}
		}
		
		// Falls back to the default linear bar when there is no "style" or it is unrecognised.
		if (bar == null) {
			View inflatedView = LayoutInflater.from(context).inflate(R.layout.progress_bar_linear, null);
			bar = (ProgressBar) inflatedView.findViewById(R.id.progressBar);
			this.addView(inflatedView);
			bar.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.default_progress));
		}
		
		
		
		if (progress > 0) {
			// Converted back to a fraction because setProgressValue multiplies by 100: 37 goes in
			// as "0.37".
			setProgressValue(String.valueOf(progress / 100d), pageInContext);
		}
		
		// DefaultValue runs after "progress", so it decides the starting value when both are set.
		if(properties.containsKey("DefaultValue")){
			String value = PageUtils.getStringValue(properties, "DefaultValue");			
			setProgressValue(value, pageInContext);
		}
		
		
		
		// Gadget overrides addressed to this element by name, whose name may be a placeholder
		// expression, can replace the progress field or the drawable. "default" picks the default
		// drawable and any other style value picks the bar drawable.
		if (MobGadget.objectNames != null) {
			for (int j = 0; j < MobGadget.objectNames.size(); j++) {
				String render_obj = MobGadget.objectNames.get(j);
				if(PageUtils.containsPlaceholder(render_obj))
					render_obj = PageUtils.resolveExpression(pageContext.getPageData(), render_obj, null);
				if (this.elementName.equalsIgnoreCase(render_obj)) {
					if("progress".equalsIgnoreCase(MobGadget.propertyNames.get(j))){
						progress = (int) Math.round(Double.parseDouble(MobGadget.propertyValues.get(j)) * 100);
					}
					if("style".equalsIgnoreCase(MobGadget.propertyNames.get(j))){
						Drawable drawable = null;
						if(MobGadget.propertyValues.get(j).equalsIgnoreCase("default")){
							drawable = getContext().getResources().getDrawable(R.drawable.default_progress);				
							
						}else{
							drawable = getContext().getResources().getDrawable(R.drawable.bar_progress);
						}
						bar.setProgressDrawable(drawable);
					}
				}
			}
		}

	}

	/**
	 * The raw value is first stored as a localized string through applyValue, then resolved and
	 * passed to setProgressValue. The method returns -1 for null or non-string data, otherwise 1.
	 */
	private void registerValueListener() {
		baseProperties.setValueListener(new BaseProperties.mainValueListener() {

			@Override
			public int resolve(DataPageLayout dataBasePage, Object data) {
				if (data == null)
					return -1;

				String value = null;
				try {
					value = (String) data;
				} catch (Exception e) {
					return -1;
				}
				
				applyValue(value, dataBasePage);
				
				if (TemplateResolver.isDynamic(value)) {
					value = TemplateResolver.resolve(value, properties);
				} else if (PageUtils.containsPlaceholder(value)) {
					value = PageUtils.resolveExpression(dataBasePage.getPageData(), value, null);
				}
				setProgressValue(value, dataBasePage);
				return 1;
			}
		});
	}
	
	/**
	 * Parses the text as a fraction and rounds it to a percentage, so "0.425" gives 43. Values
	 * below 0 or above the bar's maximum are rejected with -1 and change nothing. Accepted values
	 * are stored in page data, animated over 1000 ms from the previous percentage, and shown on
	 * the circle label if there is one.
	 */
	public int setProgressValue(String progress, DataPageLayout dataBasePage) {
		if (progress == null) {
			return -1;
		}
		int progressValue = -1;
		try {
			// Any numeric string goes through this fraction path, so "1" means 100, not 1.
			progressValue = (int) Math.round(Double.parseDouble(progress) * 100);
		} catch (Exception e) {
			try{
				progressValue = (int) Integer.parseInt(progress);
			} catch (Exception ex) {
				progressValue = -1;
				return -1;
			}
		}
		if (progressValue < 0)
			return -1;
		if (progressValue > bar.getMax())
			return -1;
		
		
		PageUtils.putPageValue(dataBasePage, elementName, new NSNumber(
				progressValue));
		ProgressBarAnimation anim = new ProgressBarAnimation(bar, currentPercent, Float.parseFloat(progress)*100);
		anim.setDuration(1000);
		bar.startAnimation(anim);
		bar.setProgress(progressValue);
		currentPercent = Float.parseFloat(progress) * 100;
		if(percentLabel != null)
			percentLabel.setText(progressValue + "%");
		return 1;
	}
	
	
	/**
	 * Dynamic templates resolve against this view's property dictionary, other placeholders
	 * against page data. The result is localized before it is stored.
	 */
	public void applyValue(String value, DataPageLayout dataBasePage) {

		String templateValue = null;

			templateValue = value;
		
		if (templateValue != null && TemplateResolver.isDynamic(templateValue)) {
			templateValue = TemplateResolver.resolve(templateValue, properties);
		}else if(templateValue != null && PageUtils.containsPlaceholder(templateValue)){
			templateValue = PageUtils.resolveExpression(dataBasePage.getPageData(), templateValue, null);
		}

		String localizedValue = AppMgr.getInstance().localize(templateValue);

		baseProperties.setValue(localizedValue);
		dataBasePage.putPageData(elementName, new NSString(localizedValue));
	}

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}
	
	
	
	public int getSetProgress() {
		
		return progress;
	}
	
	public TemplateResolver getVariable() {
		return variable;
	}
	/**
	 * Moves the bar linearly between two percentages. From 20 to 60, halfway through the animation
	 * it shows 40.
	 */
	class ProgressBarAnimation extends Animation {
	    private ProgressBar bar;
	    private float from;
	    private float  to;

	    public ProgressBarAnimation(ProgressBar bar, float from, float to) {
	        super();
	        this.bar = bar;
	        this.from = from;
	        this.to = to;
	        
	    }

	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t) {
	        super.applyTransformation(interpolatedTime, t);
	        float value = from + (to - from) * interpolatedTime;
	        bar.setProgress((int) value);
	    }

	}
	
}
