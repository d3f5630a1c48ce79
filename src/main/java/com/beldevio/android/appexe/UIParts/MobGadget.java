/*
 * Embeds a gadget, a separately defined plist page of child views, either inline or in a
 * non-cancelable dialog. The constructor loads the gadget_<name>.plist definition, from the bundle
 * or, when refreshConnection returns true, through a PageLoadTask that it polls. It then builds
 * the gadget's children into a DataPageLayout, which it registers in the static pages map. Most
 * state is static and overwritten by each new gadget: the layout, dialog, category, event map, and
 * the parallel override lists that MobDateTimePicker reads. The static visibility methods
 * therefore act on the most recently built gadget.
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import c.d.a.a_2;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.ViewFactory;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.pages.PageRegistry;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * setBackground, used for the border drawable, requires API 16, which is why NewApi lint is
 * suppressed.
 */
@SuppressLint("NewApi")
public class MobGadget extends RelativeLayout {

	private RelativeLayout childLayout;
	/**
	 * Static, so setUIVisibility and setBackgroundColor use the layout of the last gadget built.
	 */
	public static RelativeLayout gadgetLayout;
	/**
	 * Assigned only when the category is "2"; otherwise it keeps whatever an earlier gadget left.
	 */
	public static Dialog gadgetDialog;
	private View inflatedView;
	/**
	 * Keyed "gadget_" + name. This class adds entries and never removes them.
	 */
	private static HashMap<String, ViewGroup> pages = new HashMap<String, ViewGroup>();
	/**
	 * A category of "2" selects the dialog form; null or any other value embeds the gadget inline.
	 */
	public static String gadgetId, gadgetCategory = null;
	private BaseProperties baseProperties;
	/**
	 * Keyed objectName + "$" + objectEvent, for example "btnSave$click". Being a multimap, a
	 * repeated pair keeps every action array in insertion order.
	 */
	public static Multimap<String, NSArray> gadgetEvents;
	public static String mainObjectName = "";
	private int backgroundColor, backgroundAlpha, borderWeight, borderColor;
	private double borderAlpha;
	private boolean visible, hidden;
	/**
	 * Index i across all three lists describes one override from the definition's dataArray. All
	 * three are null when the definition has no dataArray.
	 */
	public static ArrayList<String> objectNames, propertyNames, propertyValues;

	public MobGadget(Context context, NSDictionary viewSpec, final DataPageLayout page) {
		super(context);
		gadgetId = ViewAttributes.getName(viewSpec);
		setId(PageUtils.getViewId(gadgetId));
		// Replaced on each construction, so the events of a previously built gadget are discarded.
		gadgetEvents = ArrayListMultimap.create();

		NSDictionary data = null;
		try {
			NSDictionary fileEntry = PageRegistry.getInstance().createFileEntry("gadget_" + gadgetId + ".plist");
			boolean isBundle = false;
			if (fileEntry.containsKey("srcLocation") && PageUtils.getStringValue(fileEntry, "srcLocation").equalsIgnoreCase("bundle")) {
				isBundle = true;
			}
			// The bundle copy is used when the entry says so or when refreshConnection returns
			// false.
			if (isBundle || !AppMgr.getInstance().refreshConnection()) {
				data = (NSDictionary) PropertyListParser.parse(PageUtils.getBundleFile(context, fileEntry, true));
			} else if (AppMgr.getInstance().refreshConnection()) {
				PageManager obj = PageManager.getInstance();
				PageManager.PageLoadTask loader = obj.new PageLoadTask();
				loader.setDefinition(fileEntry);
				loader.execute();
				// wait up to ten times half a second for the loaded definition
				int timeouts = 0;
				// The constructor's thread blocks here. After ten 500 ms sleeps, about five
				// seconds, without a result, the task is cancelled and data takes the still-null
				// loader.result.
				do {
					if (timeouts >= 10) {
						loader.cancel(true);
						break;
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException ie) {

					}
					timeouts++;
				} while (loader.result == null);
				data = loader.result;
			}
		} catch (Exception e) {
			Logger.e(e);
			data = null;
		}
		// The category comes from the loaded definition, not from the view spec.
		String randomGadgetType = PageUtils.getStringValue(data, "gadgetCategory");
		gadgetCategory = randomGadgetType;
		// Category "2" takes both layouts from a title-less dialog. Otherwise gadgetlayout is
		// inflated without a parent and attached later through the gadget page.
		if (randomGadgetType != null && randomGadgetType.equalsIgnoreCase("2")) {
			gadgetDialog = new Dialog(context, R.style.DialogStyle);
			gadgetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			gadgetDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			gadgetDialog.setContentView(R.layout.gadgetlayout);
			gadgetDialog.setCancelable(false);
			gadgetLayout = (RelativeLayout) gadgetDialog.findViewById(R.id.gadgetlayout);
			childLayout = (RelativeLayout) gadgetDialog.findViewById(R.id.child);
		} else {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
			inflatedView = inflater.inflate(R.layout.gadgetlayout, null);
			gadgetLayout = (RelativeLayout) inflatedView.findViewById(R.id.gadgetlayout);
			childLayout = (RelativeLayout) inflatedView.findViewById(R.id.child);
		}

		a_2 actionDictionary = new a_2(viewSpec);

		// Must run after gadgetCategory and the layouts are set. setUIVisibility, called inside
		// it, chooses between dialog and layout and may show the dialog at once.
		applyGadgetProperties(context, actionDictionary, page);

		// Seeds an empty string under the gadget's name in the host page's data.
		PageUtils.putPageValue(page, gadgetId, new NSString(""));
		baseProperties = new BaseProperties(page);
		MobUIProperty.applyBaseProperties(baseProperties, viewSpec, 0);

		FrameLayout.LayoutParams params = null;
		// The width comes from the frame set by applyBaseProperties just above; the height wraps
		// the children.
		params = new FrameLayout.LayoutParams(baseProperties.getFrame().width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		gadgetLayout.setLayoutParams(params);
		try {
			if (data.containsKey("mainObjectName"))
				mainObjectName = PageUtils.getStringValue(data, "mainObjectName");

			if (data.containsKey("dataArray")) {
				NSArray array = (NSArray) data.objectForKey("dataArray");
				objectNames = new ArrayList<String>();
				propertyNames = new ArrayList<String>();
				propertyValues = new ArrayList<String>();
				for (int i = 0; i < array.count(); i++) {
					// Each dataArray item must be a dictionary. Its objectname, property and value
					// go to the same index of the three lists.
					NSDictionary innerData = (NSDictionary) array.objectAtIndex(i);
					objectNames.add(PageUtils.getStringValue(innerData, "objectname"));
					propertyNames.add(PageUtils.getStringValue(innerData, "property"));
					propertyValues.add(PageUtils.getStringValue(innerData, "value"));
				}
			} else {
				objectNames = null;
				propertyNames = null;
				propertyValues = null;
			}

			NSObject[] gadgetViews = null;
			if (data.containsKey("Children"))
				gadgetViews = ((NSArray) data.objectForKey("Children")).getArray();

			// Children are built into their own page, named gadget_<name>, which shares the host
			// page's frame.
			DataPageLayout gadgetPage = new DataPageLayout(context);

			gadgetPage.setPageID("gadget_" + gadgetId);
			gadgetPage.setPageName("gadget_" + gadgetId);
			gadgetPage.setFrame(page.getFrame());

			if (gadgetViews != null && gadgetViews.length > 0) {
				ArrayList<Object> gadgetViewsList = ViewFactory.buildViewsDefault(context, gadgetViews, false, false, gadgetPage);
				PageUtils.addViewsToLayout(gadgetViewsList, childLayout);
			}
			pages.put("gadget_" + gadgetId, gadgetPage);
			// Inline categories give gadgetLayout to the page as its view and add the page's
			// inflated view to this layout. Dialog gadgets add nothing here.
			if (gadgetCategory == null) {
				if (childLayout != null) {
					gadgetPage.setPageView(gadgetLayout);
				}
				addView(gadgetPage.getInflatedView());
			} else if (gadgetCategory.equalsIgnoreCase("2")) {
				// dialog gadgets are shown through gadgetDialog
			} else {
				if (childLayout != null) {
					gadgetPage.setPageView(gadgetLayout);
				}
				addView(gadgetPage.getInflatedView());
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * The flag passed on is the inverse of the action name: ShowGadget passes hidden=false.
	 * Unknown names change nothing, and 1 is returned in every case.
	 */
	public static int handleVisibilityAction(NSString property) {
		if (property.toString().equalsIgnoreCase("ShowGadget")) {
			setUIVisibility(false);
		} else if (property.toString().equalsIgnoreCase("HideGadget")) {
			setUIVisibility(true);
		}

		return 1;
	}

	private void applyGadgetProperties(Context context, a_2 viewSpec, final DataPageLayout page) {
		try {
			// A malformed gadgetEvents entry throws here. That silently skips the
			// background, border and hidden handling below.
			NSArray events = (NSArray) viewSpec.objectForKey("gadgetEvents");
			// Each event element needs actions, objectName and objectEvent entries, and the loop
			// reads them from the spec's gadgetEvents array.
			for (int i = 0; events != null && i < events.count(); i++) {
				NSArray array = (NSArray) ((NSDictionary) ((NSArray) viewSpec.objectForKey("gadgetEvents")).objectAtIndex(i)).objectForKey("actions");
				String objectName = ((NSString) ((NSDictionary) ((NSArray) viewSpec.objectForKey("gadgetEvents")).objectAtIndex(i)).objectForKey("objectName")).toString();
				String objectEvent = ((NSString) ((NSDictionary) ((NSArray) viewSpec.objectForKey("gadgetEvents")).objectAtIndex(i)).objectForKey("objectEvent")).toString();
				gadgetEvents.put(objectName + "$" + objectEvent, array);
			}
			setBackgroundColor(viewSpec);
			setBorderColor(viewSpec);
			// parseBoolean gives false for a missing value or anything but "true", so a gadget is
			// shown unless hidden is true. For category "2", this shows the dialog during
			// construction.
			boolean value = Boolean.parseBoolean(PageUtils.getStringValue(viewSpec, "hidden"));
			this.hidden = value;
			this.visible = !value;
			setUIVisibility(value);

		} catch (Exception e) {

		}
	}

	/**
	 * Lets other code find a gadget page by "gadget_" + name.
	 */
	public static HashMap<String, ViewGroup> getPages() {
		return pages;
	}

	private void setBackgroundColor(a_2 viewSpec) {
		try {
			if (viewSpec.containsKey("backgroundColor")) {
				// Alpha is rounded up, so a fraction such as 0.2 becomes 1 and the color is
				// applied. Alpha 0, or no backgroundColor key, falls through to -1, which is
				// opaque white.
				backgroundAlpha = (int) Math.ceil(((NSNumber) ((NSDictionary) viewSpec.objectForKey("backgroundColor")).objectForKey("alpha")).doubleValue());
				backgroundColor = ViewAttributes.getBackgroundColor(viewSpec, 0);
			}
			if (gadgetLayout != null && backgroundAlpha > 0) {
				gadgetLayout.setBackgroundColor(backgroundColor);
			} else {
				gadgetLayout.setBackgroundColor(-1);
			}
		} catch (Exception e) {

		}
	}

	private void setBorderColor(a_2 viewSpec) {
		try {
			if (viewSpec.containsKey("borderWeight")) {
				borderWeight = ViewAttributes.readInt(viewSpec, "borderWeight");
			}
			if (viewSpec.containsKey("borderColor")) {
				borderAlpha = ViewAttributes.readDouble((NSDictionary) viewSpec.objectForKey("borderColor"), "alpha");
				borderColor = ViewAttributes.getBorderColor(viewSpec, 0);
			}

			// A border is drawn only when both weight and alpha are positive. It is a stroke-only
			// ShapeDrawable set on childLayout, not on gadgetLayout.
			if (borderWeight > 0 && borderAlpha > 0) {
				ShapeDrawable background = new ShapeDrawable();
				Paint mPaint = background.getPaint();
				mPaint.setColor(borderColor);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(borderWeight);
				childLayout.setBackground(background);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * The parameter means hidden: false shows and true hides. Dialog gadgets show or dismiss the
	 * dialog; the others toggle gadgetLayout between VISIBLE and GONE.
	 */
	public static void setUIVisibility(boolean hidden) {
		if (!hidden) {
			if ("2".equalsIgnoreCase(gadgetCategory)) {
				gadgetDialog.show();
			} else {
				gadgetLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if ("2".equalsIgnoreCase(gadgetCategory)) {
				gadgetDialog.dismiss();
			} else {
				gadgetLayout.setVisibility(View.GONE);
			}
		}
	}

	public BaseProperties getBaseProperties() {
		return this.baseProperties;
	}

	/**
	 * Reflects the spec's hidden value at construction; the static visibility methods do not
	 * update it.
	 */
	public boolean getUIVisibility() {
		return visible;
	}
}
