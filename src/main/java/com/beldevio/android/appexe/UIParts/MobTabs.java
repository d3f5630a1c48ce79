/*
 * Builds a tab strip control from a plist dictionary and keeps the page data in step with the
 * chosen tab. setProperties reads the items, colors, item width, initial value and rotation.
 * addTabs then creates one tab per item through createTab, which styles it with a border-and-fill
 * layer from createTabBackground, and attaches a selection listener that recolors tabs and may
 * send each item's clicked actions. The selected title reaches page data through storeSelection,
 * both from taps and from the value listener, which selects the tab whose title matches an
 * incoming string. The ignoreSelection and initialSelectionPending flags decide which selection
 * events send actions.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.view.ContextView;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.util.ArrayList;

@SuppressWarnings({"deprecation", "rawtypes", "unchecked", "unused"})
public class MobTabs extends LinearLayout {
	// Chooses the fill inset in createTabBackground: 0 uses borderWidth, any other value uses
	// insetSize.
	private int insetMode = 0;
	private NSArray tabItems;
	private  int tintColor;
	private int textColor;
	private int borderColor;
	private int itemWidth = 0;
	ContextView tabLayout;
	private float rotation;
	private String initialValue = "";
	// Pixel width for each tab's title view, derived from itemWidth scaled to the page frame; 0
	// leaves the layout's own width.
	private int  tabWidth=0;
	private int selectedTextColor;
	// Position of the item whose title matched initialValue in createTab, or -1 when none did;
	// addTabs selects that tab after all tabs are added.
	private int selectedIndex = -1;
	// Stays false until the first selection or reselection event is handled; afterwards
	// onTabSelected sends clicked actions and onTabReselected returns at once.
	private boolean ignoreSelection = false;
	// Set by addTabs when no tab matched initialValue, so that the first reselection can still
	// send its clicked actions; the first selection clears it.
	private boolean initialSelectionPending = false;
    private String name;
    private DataPageLayout page;
	private GradientDrawable fillDrawable;
	private GradientDrawable borderDrawable;
	private GradientDrawable accentDrawable;
	// Parallel to tabViews: entry i holds the resolved title of tab i, which the value listener
	// matches against incoming values.
	private ArrayList<String> tabTitles;
    private boolean scrollable = false;
    private Context context;
    private BaseProperties baseProperties;
    private ArrayList<com.google.android.material.tabs.TabLayout.Tab> tabViews;
    // Shared across items: a fontSize read for one item carries over to every later item whose
    // font gives none of its own.
    private int fontSize = 18;
    private  int insetSize = 4;
    private int borderWidth = 1;
	// Records the type string of each item that declares one, keyed by the item's index written as
	// text.
	private NSDictionary itemProperties;
	// setProperties must run before addTabs, which reads tabItems, colors and initialValue, and
	// addTabs before updateBackground, which paints tabLayout when the strip is not scrollable.
	public MobTabs(Context context, NSDictionary properties, DataPageLayout page) {

		super(context);
		this.page=page;
		baseProperties = new BaseProperties(page);
		name = ViewAttributes.getName(properties);
		setId(PageUtils.getViewId(name));
		tabTitles = new ArrayList<String>();
		tabViews = new ArrayList<com.google.android.material.tabs.TabLayout.Tab>();
        this.context = context;
        itemProperties = new NSDictionary();
		setProperties(properties);
		MobUIProperty.applyBaseProperties(baseProperties, properties, 1);
		addTabs();
		updateBackground();
		registerValueListener();
		// rotation comes from frame.rotation in setProperties and stays 0 when absent.
		setRotation(rotation);
		baseProperties.applyHiddenState(this, properties);

	}




	// Stacks a solid border-colored layer under the given fill, inset so that the border shows as
	// an edge around the fill.
	private LayerDrawable createTabBackground(GradientDrawable fillDrawable,
			int borderColor) {
        GradientDrawable borderDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {borderColor, borderColor });
        InsetDrawable fillInsetDrawable = null;
		// With insetMode at 0 the fill is inset by borderWidth (1) on the left, top and bottom and
		// by 0 on the right, so the border line shows on three sides only.
		fillInsetDrawable = new InsetDrawable(fillDrawable,insetMode == 0?
                 borderWidth: insetSize,insetMode == 0?
                 borderWidth: insetSize, 0,insetMode == 0?
                 borderWidth: insetSize);
        Drawable[] background = new Drawable[]{
                               borderDrawable,
                               fillInsetDrawable
                        };
        LayerDrawable DrawableList = new LayerDrawable(background);
        return DrawableList;
    }

    // Builds one tab from an item dictionary using the custom_tab_view layout, resolves and
    // localizes its title, applies font and colors, and marks it selected when its title matches
    // initialValue. Any exception is logged and the tab, possibly half-configured, is still
    // recorded and returned.
    private com.google.android.material.tabs.TabLayout.Tab createTab(ContextView tabs, final int index, NSDictionary itemProperties) {
		com.google.android.material.tabs.TabLayout.Tab tab = null;
        try {
            int tapTintColor = 0;
            tabItems.count();
            tab = tabs.newTab();
            tab.setCustomView(R.layout.custom_tab_view);
            String title;
            TextView tabTextTitleView = (TextView) tab.getCustomView().findViewById(R.id.tabTextTitle);
            // A positive tabWidth fixes the title width; otherwise the text view keeps the width
            // its layout gives it.
            if(tabWidth >0) {

                tabTextTitleView.setWidth(tabWidth);

            }

            RelativeLayout viewContainer = (RelativeLayout) tab.getCustomView().findViewById(R.id.container);
            if (itemProperties.containsKey("onTapTintColor")) {
                tapTintColor = PageUtils.parseColor((NSDictionary) itemProperties.objectForKey("onTapTintColor"), 0);
            }
            // selectedTextColor is a field, so an onTapTextColor set on one item also colors a
            // later matching item that gives none.
            if (itemProperties.containsKey("onTapTextColor")) {
                selectedTextColor = PageUtils.parseColor((NSDictionary) itemProperties.objectForKey("onTapTextColor"), 0);
            }

            // Unselected tabs are filled with the strip's tintColor; the listeners repaint a
            // tagged tab with its onTapTintColor when selected and with tintColor again when
            // unselected.
            GradientDrawable fillDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] { tintColor, tintColor });
            fillDrawable.setCornerRadius(0);

            viewContainer.setBackgroundDrawable(
                    createTabBackground(
                            fillDrawable,
                            borderColor
                    )
            );
            // The tab id is the item's position in tabItems.
            tab.setId(index);

            String type = "TextItem";
            if (itemProperties.containsKey("type")) {
                type = PageUtils.getStringValue(itemProperties, "type");
                // Only items that declare a type are recorded; for the rest the local type keeps
                // the TextItem default.
                this.itemProperties.put(new String(Integer.toString(index)), new NSString(type));
            }
            if (itemProperties.containsKey("text")) {
                title = PageUtils.getStringValue(itemProperties, "text");
                // Dynamic templates resolve against the item dictionary itself, while placeholder
                // expressions resolve against the page data; the result is localized in either
                // case.
                if (null != title && TemplateResolver.isDynamic(title)) {
                    title = TemplateResolver.resolve(title, itemProperties);
                } else if (null != title && PageUtils.containsPlaceholder(title)) {
                    title = PageUtils.resolveExpression(page.getPageData(), title, null);
                }
                title = AppMgr.getInstance().localize(title);
                // tabTitles gets one entry per item, null for items that have no text.
                tabTitles.add(title);
            }
            else {
                title = null;
                tabTitles.add(null);
            }
            if (itemProperties.containsKey("font")) {
                PageUtils.applyFontToView(
                        tabTextTitleView,
                        PageUtils.parseFont((NSDictionary) itemProperties.objectForKey("font")),
                        baseProperties.getFrame().height,
                        title
                );

                if (((NSDictionary) itemProperties.objectForKey("font")).containsKey("fontName")) {
                    PageUtils.getStringValue((NSDictionary) itemProperties.objectForKey("font"), "fontName");
                }
                if (((NSDictionary) itemProperties.objectForKey("font")).containsKey("fontWeight")) {
                    PageUtils.getStringValue((NSDictionary) itemProperties.objectForKey("font"), "fontWeight");
                }
                if (((NSDictionary) itemProperties.objectForKey("font")).containsKey("fontStyle")) {
                    PageUtils.getStringValue((NSDictionary) itemProperties.objectForKey("font"), "fontStyle");
                }
                if (((NSDictionary) itemProperties.objectForKey("font")).containsKey("fontSize")) {
                    try {
                        // Fractional sizes are rounded, so "14.6" becomes 15; an unparsable value
                        // is logged and the previous fontSize is kept.
                        fontSize = (int) Math.round(Double.parseDouble(PageUtils.getStringValue((NSDictionary) itemProperties.objectForKey("font"), "fontSize").trim()));
                    } catch (NumberFormatException nfe) {
                        Logger.e(nfe);
                    }
                }
            }
            // Text is set only for TextItem items, the default type, that have a title.
            if (type.equalsIgnoreCase("TextItem")) {
                if (title != null) {
                    tabTextTitleView.setText(title);
                    tabTextTitleView.setTextSize(fontSize);
                }
            }
            // Only items with actions get their dictionary as tag, and the selection listeners
            // restyle and fire actions only for tagged tabs.
            if(itemProperties.containsKey("actions")) {
                tab.setTag(itemProperties);
            }
            // The empty check keeps an unset initialValue from matching an item whose text is
            // empty; matching ignores case, so initialValue "week" selects an item titled "Week"
            // and stores "Week" in page data.
            if (!this.initialValue.equalsIgnoreCase("") && this.initialValue.equalsIgnoreCase(title)) {
                selectedIndex = index;
                tabTextTitleView.setTextColor(selectedTextColor);
                storeSelection(title);
            }
            else {
                tabTextTitleView.setTextColor(textColor);
            }
        }
        catch(Exception ex) {
            Logger.e(ex);
        }

		// Added outside the try so that tabViews gets an entry for each item, even one whose setup
		// threw, keeping its positions aligned with the index used by addTab and the value
		// listener.
		tabViews.add(tab);
		return tab;
	}

	// Rebuilds the tab strip from tabItems: clears titles and views, creates a themed tab layout,
	// adds one tab per item in order, attaches the selection listener, applies the initial
	// selection and adds the layout to this view.
	private void addTabs() {
		tabTitles.clear();
		// tabItems must already be set by setProperties; each entry is cast to NSDictionary.
		NSObject[] tabs = tabItems.getArray();
		tabViews.clear();

		tabLayout = new  ContextView(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_NoActionBar));


		tabLayout.setTabGravity(1);

		tabLayout.setTabMode(0);

		int i = 0;
		for (NSObject t : tabs) {
			// The index passed to createTab equals the insertion position, so tab ids, tabTitles
			// and tabViews all share positions.
			com.google.android.material.tabs.TabLayout.Tab tabInstance = this.createTab(tabLayout, i, (NSDictionary) t);
			tabLayout.addTab(tabInstance,i);
			i++;
		}
		tabLayout.addOnTabSelectedListener(new com.google.android.material.tabs.TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(com.google.android.material.tabs.TabLayout.Tab tab) {
				// Once any selection has been handled, reselecting a tab does nothing at all.
				if(ignoreSelection)
					return;
				TextView tabTextTitleView = (TextView)tab.getCustomView().findViewById(R.id.tabTextTitle);
				RelativeLayout viewContainer = (RelativeLayout) tab.getCustomView().findViewById(R.id.container);
				String selectedTabTitle = tabTextTitleView.getText().toString();
				storeSelection(selectedTabTitle);
				// get the tag property map
				if(tab.getTag() != null)
				{
					NSDictionary tabPropertyMap = (NSDictionary) tab.getTag();
					int tapTintColor = 0;
					if (tabPropertyMap.containsKey("onTapTintColor")) {
						tapTintColor = PageUtils.parseColor((NSDictionary) tabPropertyMap.objectForKey("onTapTintColor"), 0);
	                }
                    int onTapTextColor = 0;

                    if (tabPropertyMap.containsKey("onTapTextColor")) {
                        onTapTextColor = PageUtils.parseColor((NSDictionary) tabPropertyMap.objectForKey("onTapTextColor"), 0);
                    }
					GradientDrawable fillDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] { tapTintColor, tapTintColor });
					fillDrawable.setCornerRadius(0);
					viewContainer.setBackgroundDrawable(
						createTabBackground(
							fillDrawable,
							borderColor
						)
					);

                    tabTextTitleView.setTextColor(onTapTextColor);

                    NSArray actionSet = (NSArray) ((NSDictionary) tabPropertyMap.objectForKey("actions")).objectForKey("clicked");
                    // Sends the clicked actions only while no tab matched initialValue and no
                    // selection has been handled yet.
                    if (initialSelectionPending && actionSet != null) {
                        ActionMgr.getInstance().sendActionMessage(actionSet, 2);
                        initialSelectionPending = false;
                    }
				}
				ignoreSelection = true;
            }

			@Override
			public void onTabUnselected(com.google.android.material.tabs.TabLayout.Tab tab) {
				TextView tabTextTitleView = (TextView)tab.getCustomView().findViewById(R.id.tabTextTitle);
				RelativeLayout viewContainer = (RelativeLayout) tab.getCustomView().findViewById(R.id.container);
				// Unselecting always restores the plain text color; the fill is reset only for
				// tagged tabs, since only those were repainted on selection.
				tabTextTitleView.setTextColor(textColor);
				// get the tag property map
				if(tab.getTag() != null)
				{
					NSDictionary tabPropertyMap = (NSDictionary) tab.getTag();
					GradientDrawable fillDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] { tintColor, tintColor });
					fillDrawable.setCornerRadius(0);
					viewContainer.setBackgroundDrawable(
						createTabBackground(
							fillDrawable,
							borderColor
						)
					);


				}
			}

			@Override
			public void onTabSelected(com.google.android.material.tabs.TabLayout.Tab tab) {
				TextView tabTextTitleView = (TextView)tab.getCustomView().findViewById(R.id.tabTextTitle);
				RelativeLayout viewContainer = (RelativeLayout) tab.getCustomView().findViewById(R.id.container);
				String selectedTabTitle = tabTextTitleView.getText().toString();
				// The title is read back from the text view, so page data receives the text as
				// shown, after localization.
				storeSelection(selectedTabTitle);
				// get the tag property map
				if(tab.getTag() != null)
				{
					NSDictionary tabPropertyMap = (NSDictionary) tab.getTag();
					int tapTintColor = 0;
					if (tabPropertyMap.containsKey("onTapTintColor")) {
						tapTintColor = PageUtils.parseColor((NSDictionary) tabPropertyMap.objectForKey("onTapTintColor"), 0);
					}
					int onTapTextColor = 0;
                    if (tabPropertyMap.containsKey("onTapTextColor")) {
                        onTapTextColor = PageUtils.parseColor((NSDictionary) tabPropertyMap.objectForKey("onTapTextColor"), 0);
                    }
					GradientDrawable fillDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] { tapTintColor, tapTintColor });
					fillDrawable.setCornerRadius(0);
					viewContainer.setBackgroundDrawable(
							createTabBackground(
									fillDrawable,
									borderColor
							)
					);
					tabTextTitleView.setTextColor(onTapTextColor);

                    NSArray actionSet = (NSArray) ((NSDictionary) tabPropertyMap.objectForKey("actions")).objectForKey("clicked");
                    // The first selection event, including the one addTabs triggers for an
                    // initialValue match, sees ignoreSelection still false and sends no actions;
                    // later selections send the item's clicked actions.
                    if (ignoreSelection && actionSet != null) {
                        ActionMgr.getInstance().sendActionMessage(actionSet, 2);
                    }
				}
				ignoreSelection = true;
				initialSelectionPending = false;
            }
		});
		// Tab views get zero padding so the custom view's background fills each tab.
		for ( i = 0; i < tabLayout.getTabCount(); i++) {
			tabLayout.getTabAt(i).view.setPadding(0, 0, 0, 0);
		}
		// ignoreSelection is set after select() so that the listener treats this programmatic
		// selection as the first one and sends no clicked actions.
		if (selectedIndex > -1) {
			tabViews.get(selectedIndex).select();
			ignoreSelection = true;
		}else initialSelectionPending = true;
		addView(tabLayout);
	}
	// For a black tint the border is white and the fill is inset 1 on every side; otherwise the
	// border uses borderColor and the fill is inset 1 horizontally and 2 vertically.
	private void updateBackground() {
		if (tintColor == Color.BLACK) {
			fillDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] { Color.BLACK, Color.BLACK }
			);
			borderDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] { Color.WHITE, Color.WHITE });
			accentDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[] { Color.parseColor("#FF5797c7"), Color.parseColor("#FF5797c7") });
			fillDrawable.setCornerRadius(2);
			borderDrawable.setCornerRadius(5);
			accentDrawable.setCornerRadius(2);
			borderDrawable.setSize(3, 3);
			Drawable background[] = new Drawable[] {
					borderDrawable,
					new InsetDrawable(fillDrawable, 1, 1, 1, 1)
			};
			LayerDrawable DrawableList = new LayerDrawable(background);
			// A scrollable strip gets the background on this container; otherwise it goes on the
			// tab layout itself.
			if (this.scrollable)
				this.setBackgroundDrawable(DrawableList);
			else
				tabLayout.setBackgroundDrawable(DrawableList);
		} else {
			fillDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] { tintColor, tintColor }
			);
			borderDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] { borderColor, borderColor });
			accentDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[] { Color.parseColor("#FF5797c7"), Color.parseColor("#FF5797c7") });
			fillDrawable.setCornerRadius(0);
			borderDrawable.setCornerRadius(5);
			accentDrawable.setCornerRadius(0);
			borderDrawable.setSize(3, 3);
			Drawable background[] = new Drawable[] {
					borderDrawable,
					new InsetDrawable(fillDrawable, 1, 2, 1, 2)
			};
			LayerDrawable DrawableList = new LayerDrawable(background);
			if (this.scrollable)
				this.setBackgroundDrawable(DrawableList);
			else
				tabLayout.setBackgroundDrawable(DrawableList);
		}
	}

	// Turns an incoming string into a tab selection. Null or non-String values return -1;
	// otherwise the first tab whose title matches ignoring case is selected, e.g. "week" selects
	// "Week", and the value is stored even when nothing matched, returning 1.
	private void registerValueListener() {
		baseProperties.setValueListener(new BaseProperties.mainValueListener() {

			@Override
			public int resolve(DataPageLayout dataPage, Object value) {
				if (value == null)
					return -1;
				String valueString;
				try {
					valueString = (String) value;
				} catch (Exception e) {
					return -1;
				}
				try {
					int position = 0;
					for (String title : tabTitles)
					{
						if (valueString.equalsIgnoreCase(title))
						{
							// Selecting can run the listener, which stores the tab's own title;
							// the storeSelection below then overwrites it with the incoming value
							// as given.
							tabViews.get(position).select();
							break;
						}
						position++;
					}
				} catch (Exception e) {

				}
				storeSelection(valueString);
				return 1;
			}
		});
	}

	// Absent keys keep the field defaults: tintColor and borderColor 0, scrollable false,
	// itemWidth 0, initialValue empty.
	private void setProperties(NSDictionary properties) {
		if (properties.containsKey("tabItems")) {
			tabItems = (NSArray) properties.objectForKey("tabItems");
		}
		if (properties.containsKey("tintColor")) {
			tintColor = PageUtils.parseColor((NSDictionary) properties.objectForKey("tintColor"),0);
		}
		
		if (properties.containsKey("scrollable")) {
			scrollable = ((NSNumber) properties.objectForKey("scrollable")).boolValue();
		}

		// The text color comes only from the first item's font and applies to every tab; it falls
		// back to black when that item has no font or no textColor.
		if (tabItems != null && tabItems.count() > 0 && ((NSDictionary) tabItems.objectAtIndex(0)).containsKey("font") )
        {
            NSDictionary fontProperty = ((NSDictionary)(((NSDictionary) tabItems.objectAtIndex(0)).objectForKey("font")));

            if (fontProperty != null && fontProperty.containsKey("textColor")) {
                textColor = PageUtils.parseColor((NSDictionary) fontProperty.objectForKey("textColor"), Color.BLACK);
            }
            else textColor = Color.BLACK;
        }
        else textColor = Color.BLACK;


		if (properties.containsKey("borderColor")) {
			borderColor = PageUtils.parseColor((NSDictionary) properties.objectForKey("borderColor"), Color.BLACK);
		}
		if (properties.containsKey("itemWidth")) {
			itemWidth = ((NSNumber) properties.objectForKey("itemWidth")).intValue();
		}
		// itemWidth is scaled to pixels against the page frame; a zero or negative width leaves
		// tabWidth at 0.
		if(itemWidth > 0)
		{
			tabWidth = ScreenMetrics.getInstance().scaleWidthToFrame((int)itemWidth, this.page.getFrame());

		}
		if (properties.containsKey("initialValue")) {
			initialValue = PageUtils.getStringValue(properties, "initialValue");
		}

		// Placeholders in initialValue resolve against page data here, before createTab compares
		// it to titles.
		if (null != initialValue && PageUtils.containsPlaceholder(initialValue)) {
			initialValue = PageUtils.resolveExpression(this.page.getPageData(), initialValue, null);
		}
		// frame properties
		if (properties.containsKey("frame")) {
			NSDictionary frameProperties = (NSDictionary) properties.objectForKey("frame");
			if (frameProperties.containsKey("rotation")) {
				rotation = (float) ((NSNumber) frameProperties.objectForKey("rotation")).doubleValue();
			}
		}
	}
	public BaseProperties getBaseProperties() {
		return baseProperties;
	}
	// Returns the page data under this control's name as text, or an empty string when the page
	// has no entry.
	String getValue() {
		if(page.getPageData().containsKey(name)) {
			return page.getPageData().objectForKey(name).toString();
		}
		return "";
	}
    // Writes the value under the control's name into the page data, which getValue reads back, and
    // into the page's updated data.
    void storeSelection(String value) { //method used to store selected Tab value
		page.putPageData(name, new NSString(value));
		page.putUpdatedData(name, new NSString(value));
	}
}
