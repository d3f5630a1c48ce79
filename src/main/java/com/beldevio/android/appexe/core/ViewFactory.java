/*
 * Turns an array of plist dictionaries, each describing one UI element, into Android view objects
 * for a page. buildViews and buildViewsDefault both forward to buildViewsFull with the last flag
 * set to false; buildViewsDefault also sets the combo-box flag to false. For each element,
 * buildViewsFull unwraps an optional uiParts wrapper and writes the page's nav and tab flags into
 * the dictionary. It then reads viewType and builds the matching view class from the context, the
 * dictionary and the page layout. Some cases also touch shared state: several clear
 * PageManager.tabsEnabled, and the camera case calls ActionMgr's waitForLock before building.
 */
package com.beldevio.android.appexe.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;

import com.beldevio.android.appexe.UIParts.ListFactory.CellListView;
import com.beldevio.android.appexe.UIParts.ListFactory.LocalDBListView;
import com.beldevio.android.appexe.UIParts.ListFactory.MobRemoteDBTableViewV2;
import com.beldevio.android.appexe.UIParts.MobAudioBox;
import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.MobCalendarPicker;
import com.beldevio.android.appexe.UIParts.MobCamera;
import com.beldevio.android.appexe.UIParts.MobChartView;
import com.beldevio.android.appexe.UIParts.MobCheckboxButton;
import com.beldevio.android.appexe.UIParts.MobComboBox;
import com.beldevio.android.appexe.UIParts.MobDateTimePicker;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobEditableComboBox;
import com.beldevio.android.appexe.UIParts.MobGadget;
import com.beldevio.android.appexe.UIParts.MobImageButton;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.MobIndicator;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobMap2;
import com.beldevio.android.appexe.UIParts.MobPicker;
import com.beldevio.android.appexe.UIParts.MobProgressBar;
import com.beldevio.android.appexe.UIParts.MobRadioButton;
import com.beldevio.android.appexe.UIParts.MobRadioButtonGroup;
import com.beldevio.android.appexe.UIParts.MobSearchBar;
import com.beldevio.android.appexe.UIParts.MobSeekBar;
import com.beldevio.android.appexe.UIParts.MobSegment;
import com.beldevio.android.appexe.UIParts.MobSwitchView;
import com.beldevio.android.appexe.UIParts.MobSystemButton;
import com.beldevio.android.appexe.UIParts.MobTabs;
import com.beldevio.android.appexe.UIParts.MobTileList;
import com.beldevio.android.appexe.UIParts.MobTimePicker;
import com.beldevio.android.appexe.UIParts.MobToggleButton;
import com.beldevio.android.appexe.UIParts.MobVideoView;
import com.beldevio.android.appexe.UIParts.MobWebView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MObDBRecyclerView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MobRecycleView;
import com.beldevio.android.appexe.core.images.MediaManager;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.pages.PageLayout;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.util.ArrayList;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;
import com.dd.plist.NSNumber;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

public final class ViewFactory {

    /**
     * Created when the class loads. The private constructor makes getInstance the only way to
     * reach it, although the builder methods are static and need no instance.
     */
    private static final ViewFactory instance = new ViewFactory();

    private ViewFactory() {
    }

    public static ViewFactory getInstance() {
            return instance;
    }

    /**
     * The body is empty, so calling init has no effect on the static builders below.
     */
    public void init(Context context) {

    }

    /**
     * Same as buildViewsFull with isSpecialEmptyLabelInPickerWillAdded set to false.
     */
    public static ArrayList<Object> buildViews(Context context, NSObject[] uiObjectsArray, boolean pageNav, boolean pageTab, DataPageLayout pageLayout, boolean comboBoxStoredOnce) {
        return buildViewsFull(context, uiObjectsArray, pageNav, pageTab, pageLayout, comboBoxStoredOnce, false);
    }

    /**
     * Same as buildViews with comboBoxStoredOnce also false, so non-editable combo boxes are built
     * with false.
     */
    public static ArrayList<Object> buildViewsDefault(Context context, NSObject[] uiObjectsArray, boolean pageNav, boolean pageTab, DataPageLayout pageLayout) {
        return buildViewsFull(context, uiObjectsArray, pageNav, pageTab, pageLayout, false, false);
    }

    /**
     * Views come back in definition order, but an entry adds no view when its viewType falls to
     * default, a button has no known type, or a map fails to build. So list indices need not match
     * uiObjectsArray indices. Every element must be a NSDictionary with a viewType key, or the cast
     * or lookup throws.
     */
    public static ArrayList<Object> buildViewsFull(Context context, NSObject[] uiObjectsArray,
                                                   boolean pageNavBar, boolean pageTabBar, DataPageLayout pageLayout, boolean comboBoxStoredOnce, boolean isSpecialEmptyLabelInPickerWillAdded){
        // uiObjectsArray must not be null, since its length is read. A zero-length array returns
        // this list empty.
        ArrayList<Object> views = new ArrayList<Object>();

        // Shared across iterations. Every case that adds a view assigns it first, so a case that
        // adds nothing never re-adds the previous element's view.
        View uiObject;
        for (int i = 0; i < uiObjectsArray.length; i++) {
            //build the view based on view type
            NSDictionary uiObjectMap = (NSDictionary) uiObjectsArray[i];

            // When a uiParts key is present, the first dictionary in that array replaces the outer
            // map. Any exception there, such as a value that is not an NSArray, is swallowed and
            // the outer map stays in use.
            try{
                if(uiObjectMap.containsKey("uiParts")){
                    uiObjectMap = (NSDictionary) ((NSArray)uiObjectMap.get("uiParts")).objectAtIndex(0);
                }
            }catch(Exception e){
            }

            // The flags are written into the dictionary itself, so the view constructors can read
            // them from the map. The caller's plist objects are changed in place, and any existing
            // pageTab or pageNav entry is overwritten.
            uiObjectMap.put("pageTab", new NSNumber(pageTabBar));
            uiObjectMap.put("pageNav", new NSNumber(pageNavBar));

            // A missing viewType key makes get return null, and toString then throws. A type whose
            // enum value has no case below falls to default and adds nothing.
            PageUtils.ViewType viewType = PageUtils.ViewType.fromLabel(uiObjectMap.get("viewType").toString());

            switch(viewType){
                case SOUNDBOX:
                    uiObject = new MobAudioBox(context, uiObjectMap, pageLayout);
                    views.add(uiObject);
                    break;
                case BUTTON:
                    // Only a "type" key holding a NSString picks the class, compared
                    // case-insensitively; an unknown type value adds no view.
                    for (String array : uiObjectMap.allKeys()) {
                        // The value's class is checked before the key name. Any spelling of the
                        // key, such as "TYPE", is accepted, and a value of any other class under
                        // that key adds nothing.
                        if (uiObjectMap.get(array).getClass().equals(NSString.class) && array.equalsIgnoreCase("type")) {
                            if (uiObjectMap.get(array).toString().equalsIgnoreCase("text")) {
                                uiObject = new MobButton(context, uiObjectMap, pageLayout,null);
                                views.add(uiObject);
                            } else if (uiObjectMap.get(array).toString().equalsIgnoreCase("image")) {
                                // Only image buttons among the BUTTON kinds get a click listener
                                // attached here, taken from the clickListener field the view
                                // exposes.
                                uiObject = new MobImageButton(context, uiObjectMap, pageLayout,null);
                                views.add(uiObject);
                                ((MobImageButton) uiObject).setOnClickListener(((MobImageButton) uiObject).clickListener);
                            } else if (uiObjectMap.get(array).toString().equalsIgnoreCase("toggle")) {
                                uiObject = new MobToggleButton(context, uiObjectMap, pageLayout);
                                views.add(uiObject);
                            } else if (uiObjectMap.get(array).toString().equalsIgnoreCase("checkbox")) {
                                uiObject = new MobCheckboxButton(context, uiObjectMap, pageLayout);
                                views.add(uiObject);
                            } else if (uiObjectMap.get(array).toString().equalsIgnoreCase("system")) {
                                uiObject = new MobSystemButton(context, uiObjectMap, pageLayout);
                                views.add(uiObject);
                            }
                            else if(uiObjectMap.get(array).toString().equalsIgnoreCase("Radio")) {
                                uiObject = new MobRadioButton(context, uiObjectMap, pageLayout);
                                views.add(uiObject);
                            }
                        }
                    }
                    break;
                case INDICATOR:
                    uiObject = new MobIndicator(context, uiObjectMap, pageLayout);
                    views.add(uiObject);
                    break;
                case TABLEVIEW:
                case TABLEVIEWLIST:
                    // TABLEVIEW and TABLEVIEWLIST build the same CellListView with identical
                    // arguments.
                    uiObject = new CellListView(context, uiObjectMap, pageLayout, 0);
                    views.add(uiObject);
                    break;
                case PICKER:
                    uiObject = new MobPicker(context, uiObjectMap, pageLayout);
                    views.add(uiObject);
                    break;
                case WEBVIEW:
                    uiObject = new MobWebView(context, uiObjectMap, pageLayout);
                    views.add(uiObject);
                    break;
                case LABEL:
                    // This static flag is shared beyond this view. This method never sets it back
                    // to true, so it stays false for the later elements too.
                    PageManager.tabsEnabled = false;
                    uiObject = new MobLabelView(context, uiObjectMap, pageLayout, isSpecialEmptyLabelInPickerWillAdded);
                    // Logs only when the label's name is "header" in any case; the view is added
                    // either way.
                    if(((MobLabelView) uiObject).getName().equalsIgnoreCase("header")){
                        Logger.debug("labelview", "objectmgr : label : " + ((MobLabelView) uiObject).getName());
                    }
                    views.add(uiObject);
                    break;
                case IMAGE:
                    PageManager.tabsEnabled = false;
                    uiObject = new MobImageView(context, uiObjectMap, pageLayout);
                    views.add(uiObject);
                    break;
                case CAMERA:
                    // Called before either branch runs, so both the warning label and the real
                    // camera wait on ActionMgr's lock.
                    ActionMgr.getInstance().waitForLock(1);
                    if(MediaManager.isEnabled()){
                        // When MediaManager reports enabled, no camera is built. A bold, red,
                        // centred, multi-line label with the camera drawable as background shows
                        // the one-camera warning instead.
                        uiObject = new MobLabelView(context, uiObjectMap, pageLayout, false);
                        ((MobLabelView) uiObject).textView.setBackgroundResource(R.drawable.btn_camera00);
                        ((MobLabelView) uiObject).textView.setSingleLine(false);
                        ((MobLabelView) uiObject).textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
                        ((MobLabelView) uiObject).textView.setTextColor(Color.RED);
                        ((MobLabelView) uiObject).textView.setText("Warning: You can only use ONE Camera UI per application");
                        ((MobLabelView) uiObject).textView.setGravity(Gravity.CENTER);
                    }
                    else{
                        try {
                            uiObject = new MobCamera(context, uiObjectMap, pageLayout);
                        } catch (RuntimeException e) {
                            // A RuntimeException from the camera constructor becomes the same
                            // styled label with an incompatibility message, so that failure still
                            // adds one view rather than aborting the page.
                            uiObject = new MobLabelView(context, uiObjectMap, pageLayout, false);
                            ((MobLabelView) uiObject).textView.setBackgroundResource(R.drawable.btn_camera00);
                            ((MobLabelView) uiObject).textView.setSingleLine(false);
                            ((MobLabelView) uiObject).textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
                            ((MobLabelView) uiObject).textView.setTextColor(Color.RED);
                            ((MobLabelView) uiObject).textView.setText("Device Camera is not compatible with AppExe Runtime Camera module");
                            ((MobLabelView) uiObject).textView.setGravity(Gravity.CENTER);
                        }
                    }
                    // Finally add the UI to the views list
                    views.add(uiObject);
                    // All three camera outcomes reach the add above, so a camera entry adds
                    // exactly one view unless a non-runtime throwable escapes.
                    break;
                case LINKLABEL:
                    PageManager.tabsEnabled = false;
                    // Built and handled exactly like LABEL, including clearing tabsEnabled and the
                    // header log.
                    uiObject = new MobLabelView(context, uiObjectMap, pageLayout, isSpecialEmptyLabelInPickerWillAdded);
                    if(((MobLabelView) uiObject).getName().equalsIgnoreCase("header")){
                        Logger.debug("labelview", "objectmgr : label : " + ((MobLabelView) uiObject).getName());
                    }
                    views.add(uiObject);
                    break;
                case REMOTETABLEVIEW:
                    uiObject = new MobRemoteDBTableViewV2(context, uiObjectMap, pageLayout);
                    // reloadFromServer is called right after the view is added, during this build
                    // pass, not when the page is later shown.
                    views.add(uiObject);
                    ((MobRemoteDBTableViewV2)uiObject).reloadFromServer();
                    break;
                case SLIDER:
                    uiObject = new MobSeekBar(context, uiObjectMap, pageLayout);
                    views.add(uiObject);
                    break;
                case PROGRESSBAR:
                    uiObject = new MobProgressBar(context, uiObjectMap, pageLayout);
                    views.add(uiObject);
                    break;
                case REMOTELISTVIEW:
                    uiObject = new MobRecycleView(context, uiObjectMap, pageLayout);
                    // Reads pageLayout.backgroundColor, so pageLayout must not be null when a
                    // remote list view is present; most other cases only pass it on.
                    uiObject.setBackgroundColor(pageLayout.backgroundColor);
                    views.add(uiObject);

                    break;
                case SEARCHBAR:
                    uiObject = new MobSearchBar(context, uiObjectMap, pageLayout);
                    views.add(uiObject);

                    break;
                case SYSTEM:
                    // Receives null in place of pageLayout. A BUTTON whose type is "system" builds
                    // the same class but with the page layout.
                    uiObject = new MobSystemButton(context, uiObjectMap, null);
                    // As with image buttons, the view's own onClickListener field is attached as
                    // its click listener.
                    views.add(uiObject);
                    ((MobSystemButton) uiObject).setOnClickListener(((MobSystemButton) uiObject).onClickListener);
                    break;
                case TEXTFIELD:
                    PageManager.tabsEnabled = false;
                    // TEXTFIELD, NUMERICFIELD and TEXTVIEW all build MobEditText with the same
                    // extra arguments 1 and 0. Only TEXTFIELD and TEXTVIEW clear tabsEnabled;
                    // NUMERICFIELD leaves it unchanged.
                    uiObject = new MobEditText(context, uiObjectMap, pageLayout, 1, 0);
                    views.add(uiObject);
                    break;
                case NUMERICFIELD:
                    uiObject = new MobEditText(context, uiObjectMap,pageLayout, 1, 0);
                    views.add(uiObject);

                    break;
                case TOOLBAR:
                    // A toolbar is itself a PageLayout, built from its own dictionary and given
                    // the current page layout.
                    uiObject = new PageLayout(context, uiObjectMap, pageLayout);
                    views.add(uiObject);
                    break;
                case TEXTVIEW:
                    PageManager.tabsEnabled = false;
                    uiObject = new MobEditText(context, uiObjectMap, pageLayout, 1, 0);
                    views.add(uiObject);
                    break;
                case TABS:
                    uiObject = new MobTabs(context,uiObjectMap,pageLayout);
                    views.add(uiObject);
                    break;
                case VIDEOBOX:
                    uiObject = new MobVideoView(context, uiObjectMap, pageLayout);
                    views.add(uiObject);
                    break;
                case DBTABLEVIEW:
                    uiObject = new LocalDBListView(context, uiObjectMap, pageLayout);
                    views.add(uiObject);
                    break;
                case DBTABLEVIEWLIST:
                    uiObject = new MObDBRecyclerView(context, uiObjectMap,pageLayout);
                    views.add(uiObject);
                    break;
                case GOOGLEMAP:
                    try
                    {
                        // Any exception from the map constructor is logged and the entry is
                        // skipped, so the remaining elements are still built.
                        uiObject = new MobMap2(context, uiObjectMap, pageLayout);
                        views.add(uiObject);
                    }
                    catch(Exception e)
                    {
                        Logger.logException(e);
                        Logger.debug("mapview", "error happened map not added... ");
                    }
                    break;
                case COMBOBOX:
                    // "editable" must be a NSNumber or the cast throws; comboBoxStoredOnce only
                    // reaches the non-editable box.
                    if(uiObjectMap.containsKey("editable") && ((NSNumber)uiObjectMap.get("editable")).boolValue() == true){
                        uiObject = new MobEditableComboBox(context,uiObjectMap, pageLayout);
                    }else{
                        uiObject = new MobComboBox(context, uiObjectMap, pageLayout, comboBoxStoredOnce);
                    }
                    views.add(uiObject);
                    break;
                case MOBGADGET:
                    uiObject = new MobGadget(context, uiObjectMap, pageLayout);
                    views.add(uiObject);
                    break;
                case RADIOGROUP:
                    //add radio group
                    uiObject = new MobRadioButtonGroup(context, uiObjectMap, pageLayout);
                    views.add(uiObject);
                    break;
                case SWITCH:
                    uiObject = new MobSwitchView(context, uiObjectMap, pageLayout);
                    views.add(uiObject);
                    break;
                case SEGMENT:
                    uiObject = new MobSegment(context, uiObjectMap, pageLayout);
                    views.add(uiObject);
                    break;
                case CHART:
                    uiObject = new MobChartView(context, uiObjectMap, pageLayout);
                    views.add(uiObject);
                    break;
                case TITLELIST:
                    uiObject = new MobTileList(context, uiObjectMap, pageLayout);
                    views.add(uiObject);
                    break;
                case DATEPICKER:
                    // A mode of "Time" in any case gives the time-only picker. A missing key or
                    // any other mode, such as "Date", gives MobDateTimePicker.
                    if(uiObjectMap.containsKey("mode") && uiObjectMap.get("mode").toString().equalsIgnoreCase("Time")){
                        uiObject = new MobTimePicker(context, uiObjectMap, pageLayout);
                    }else{
                        uiObject = new MobDateTimePicker(context, uiObjectMap, pageLayout);
                    }
                    views.add(uiObject);
                    break;
                case CALENDAR:
                    uiObject = new MobCalendarPicker(context, uiObjectMap, pageLayout);
                    views.add(uiObject);
                    break;
                // Unmatched types add nothing and log nothing, so the only sign of a skipped entry
                // is a shorter list.
                default:
                    break;
            }
        }
        // May be shorter than uiObjectsArray. Example: three entries where the second is a BUTTON
        // with type "link" give a list of two, so the third view sits at index 1.
        return views;
    }
}
