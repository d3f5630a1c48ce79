/*
 * Builds a spinner-based combo box for a data page from a plist dictionary and fills it with one
 * of four entry sources: fixed entries, rows from the local database, rows from a remote select
 * service, or fixed entries followed by database rows. Each display text is kept in items and is
 * also stored in valueMap under its value. Choosing an entry writes the matching value into the
 * page data under the combo's name and runs its OnSelect and gadget actions. Remote loads finish
 * in Volley callbacks, which rebuild the adapter, select initialValue and then replay one queued
 * refresh from pendingRequests; held actions run once no refresh is busy. The ignoreSelection flag
 * lets code change the selection without going through the user-selection path.
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.beldevio.android.appexe.Actions.ActionRunner;
import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.variables.StringCallback;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.crypto.CryptoUtils;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.TableDefCache;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.CertTrustManager;
import com.beldevio.android.appexe.utils.EncodedBlobs;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobComboBox extends LinearLayout {
    /**
     * Text view of the row most recently inflated by MyAdapter. setTypeFace styles this view, so
     * it must be called right after the row is built.
     */
    TextView itemTextView;
    /**
     * Font settings from setProperties. The adapter uses font.weight as the row text color and
     * font.alignment as the row gravity.
     */
    private UIAttributes.Font font;
    Spinner spinner;
    /**
     * Prompt shown at position 0 when it is set. It is inserted into items after each load and is
     * removed by selectIndex once a real entry is chosen.
     */
    String placeholder;
    /**
     * Value (a valueMap key) to preselect. It comes from the properties and is replaced by values
     * pushed through the main value listener.
     */
    String initialValue;
    /**
     * Source type read from the type property: Fixed, DB or Mixed.
     */
    private String comboName;
    /**
     * True while a remote select is in flight. While it is true, refreshItems queues its calls
     * into pendingRequests instead of reloading; the response or error callback clears it.
     */
    private boolean remotePending;
    /**
     * Maps each value to its display text. Because it is a multimap, one key can hold several
     * texts. Lookups from text back to value go through findKeyForValue or saveSelectedValue.
     */
    Multimap<String, String> valueMap;
    private int borderWeight;
    private int borderAlpha;
    private int borderColor;
    private int backgroundAlpha;
    private int backgroundColor;
    /**
     * Selected position kept as a decimal string. It is parsed with Integer.parseInt wherever it
     * is used, so it must stay numeric.
     */
    String selectedIndex = "0";
    ArrayAdapter<String> adapter;
    /**
     * Display texts backing the adapter, with the placeholder at index 0 when there is one.
     * Several methods change this list in place and then rebuild or notify the adapter.
     */
    ArrayList<String> items;
    private boolean dialogEnabled;
    /**
     * Holds the character last stored by lastMatchChar and starts as "-". The SQL ordering is
     * passed separately, as sort.
     */
    String sortOrder = "-";
    /**
     * Compared with "true" and "false" in the adapter. Any other text leaves the row typeface
     * unchanged.
     */
    private String boldFont = "false";
    private String italicFont = "false";
    float fontSize = 12;
    private String fontName;
    /**
     * FIFO of refreshItems calls that arrived while a remote load was pending. Each map holds
     * where, remoteOrder, originalAction and isRemoteCall, and processPendingRequest replays one
     * of them per finished response.
     */
    private Queue<HashMap<String, Object>> pendingRequests;
    /**
     * Set while a remote refresh requested by an action is running. While it is true, values
     * pushed to the main value listener are only stored in the page data, and held actions are not
     * run.
     */
    private boolean actionBusy;
    private NSDictionary properties;
    private int cornerRadius = 0;
    private DataPageLayout pageContext;
    private BaseProperties baseProperties;
    private String whereClause;// own where string
    private boolean useStoredWhere = false;  // when true, whereClause is used as given
    private URL remoteUrl;
    private ProgressDialog progressDialog;
    /**
     * Set by selectIndex on the first selection when the combo is registered as a dialog combo;
     * read through isDialogUiSettled.
     */
    private boolean dialogUiSettled = false;
    private boolean remoteLoaded;
    private boolean remoteOk;
    /**
     * Set when refreshItems shows the progress dialog for a remote refresh with success actions.
     * It is cleared when the response handles a missing initialValue, or when the error path
     * restores the entries of a mixed combo.
     */
    private boolean dialogPending = false;
    private boolean mainValueSet;
    private TemplateResolver variable;
    private FrameLayout spinnerContainer;
    private String comboName2;
    /**
     * One-shot flag: the next onItemSelected call only clears it. This way, selections caused by
     * setAdapter or setSelection do not run selectIndex and its actions.
     */
    private boolean ignoreSelection;

    /**
     * The constructor runs in a fixed order: styles and initialValue first, then loadItems, then
     * resolveInitialValue (so the placeholder is chosen against the loaded entries), and the
     * adapter last. DB or Mixed combos that have a ServiceName skip the adapter here, because the
     * remote response builds it.
     */
    @SuppressLint("NewApi")
    public MobComboBox(Context context, NSDictionary combo, DataPageLayout pageContext, boolean dialogEnabled) {
        super(context);
        this.dialogEnabled = dialogEnabled;
        pendingRequests = new LinkedList<>();
        properties = combo;
        this.pageContext = pageContext;
        this.baseProperties = new BaseProperties(pageContext);
        MobUIProperty.applyBaseProperties(baseProperties, properties, 1);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.spinner, this);
        spinner = findViewById(R.id.spinner1);
        spinnerContainer = findViewById(R.id.spinnerContainer);
        // The combo name is the source of the view id and also the key for page data, held actions
        // and gadget events.
        comboName2 = ViewAttributes.getName(combo);
        setId(PageUtils.getViewId(comboName2));
        try {
            // Clears the held-action entry keyed pageName-comboName, which is the same key
            // executeHeldActions reads.
            TableDefCache.getInstance().remove(this.pageContext.getPageName() + "-" + comboName2);//clearing the old smv actions here
        } catch (Exception e) {
            Logger.log("SMV-Clear", e.getMessage());
        }
        Logger.log("COMBO-CREATE-START", "" + comboName2);
        // items and valueMap must exist before loadItems runs, because loadFixedItems clears
        // valueMap and the remote path appends to items.
        items = new ArrayList<>();
        valueMap = ArrayListMultimap.create();
        setProperties(combo);
        setupVariable(combo, pageContext);
        MobUIProperty.applyViewProperties(this, combo, pageContext);
        // applyStyles reads the OnSelect actions and initialValue and builds the border
        // background. It fills the actions map, which as a field initializer already exists before
        // this constructor body runs.
        applyStyles(combo, pageContext);
        baseProperties.applyHiddenState(this, combo);
        // applyBackground paints a plain color only when there is a background and no border. A
        // rounded background had borderWeight raised to 1 by applyStyles, so it keeps its
        // drawable.
        applyBackground();
        this.fontName = "system";
        // Font name, weight and style default to system, false and false. Each is replaced only
        // when the font dictionary has the matching key.
        if (combo.containsKey("font") && ((NSDictionary) combo.objectForKey("font")).containsKey("fontName"))
            this.fontName = PageUtils.getStringValue((NSDictionary) combo.objectForKey("font"), "fontName");
        if (combo.containsKey("font") && ((NSDictionary) combo.objectForKey("font")).containsKey("fontWeight"))
            boldFont = PageUtils.getStringValue((NSDictionary) combo.objectForKey("font"), "fontWeight");
        if (combo.containsKey("font") && ((NSDictionary) combo.objectForKey("font")).containsKey("fontStyle"))
            italicFont = PageUtils.getStringValue((NSDictionary) combo.objectForKey("font"), "fontStyle");
        if (comboName2.equalsIgnoreCase("ComboBox_house_area")) {
            System.out.println("MobComboBox.MobComboBox");
        }
        registerMainValueListener();
        PageUtils.applyFontToView(this, font, baseProperties.getFrame().height, "");
        // loadItems returns null after starting a remote select. In that case items keeps what the
        // remote path appended, which is the fixed entries of a Mixed combo.
        ArrayList<String> aa = loadItems(null);
        if (aa != null) {
            items = aa;
        }
        // Null display texts, such as those from NULL database columns, are removed before the
        // adapter sees them.
        items.removeAll(Collections.singleton(null));
        // This step decides whether the placeholder is used: it is kept only when initialValue
        // matches no loaded entry's value.
        resolveInitialValue();
        // Remote DB and Mixed combos leave the adapter to postRemoteSelect or getRemoteSelect; the
        // other combos get their adapter here.
        if (combo.containsKey("ServiceName") && (comboName.equalsIgnoreCase("DB") || comboName.equalsIgnoreCase("Mixed"))) {
        } else {
            if (items != null && placeholder != null) {
                // Index 0 becomes the placeholder, so every entry index shifts up by one.
                items.add(0, placeholder);
            }
            // Set before setAdapter because the spinner reports its first selection through the
            // listener, and that call must not run selectIndex.
            ignoreSelection = true;
            spinner.setOnItemSelectedListener(itemSelectedListener);
            adapter = new MyAdapter(AppExeMain.getInstance(), R.layout.spinner_row,
                    R.id.textView1, items);
            spinner.setAdapter(adapter);
            if (initialValue != null) {
                // Finds the position whose display text maps back to initialValue. Example:
                // valueMap {"2":"Blue"}, items ["Pick","Red","Blue"] and initialValue "2" give
                // selectedIndex "2". The placeholder normally has no value, so it is passed over.
                for (int i = 0; i < items.size(); i++) {
                    String item = items.get(i);
                    String key = findKeyForValue(item);
                    if (key != null && initialValue.equals(key)) {
                        selectedIndex = "" + i;
                        break;
                    }
                }
            }
            // A non-zero index, from SelectedIndex or from the lookup above, is applied quietly.
            // Index 0 only writes the current text's value into the page data.
            if (!selectedIndex.equalsIgnoreCase("0")) {
                if (comboName2.equalsIgnoreCase("ComboBox_house_area")) {
                    System.out.println("MobComboBox.MobComboBox");
                }
                setSelectionIndex(selectedIndex, false);
            } else {
                setItemValue(getText(), pageContext);
            }
            // Tapping anywhere in the container opens the dropdown unless the spinner is
            // activated.
            spinnerContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (spinner != null && !spinner.isActivated()) {
                        spinner.performClick();
                    }
                }
            });
        }
        // Dialog combos register themselves with the page under their name.
        if (dialogEnabled) PageUtils.registerDialogCombo(pageContext, comboName2, this);
        Logger.log("COMBO-CREATE-END", "" + comboName2);
    }

    /**
     * Sends the OnSelect array kept by setActionProperties, with the same second argument 2 that
     * selectIndex uses for gadget events.
     */
    private void runOnSelectAction() {
        // Run OnSelect action from combo itself
        if (actions != null && actions.containsKey("OnSelect")) {
            ActionMgr.getInstance().sendActionMessage(actions.get("OnSelect"), 2);
        }
    }

    /**
     * Builds the entry list for the configured type and returns it. After starting a remote select
     * it returns null instead, and the response fills items later. A remoteOrder that resolves to
     * text overrides the configured sort. The method also sets comboName and clears remotePending;
     * the remote branch sets remotePending again.
     */
    private ArrayList<String> loadItems(String remoteOrder) {
        remotePending = false;
        ArrayList<String> combiList = new ArrayList<String>();
        // Concatenating with "" turns a missing type into the text "null". That text matches no
        // type, so the result is an empty list.
        comboName = "" + (NSString) properties.objectForKey("type");
        boolean mixed = comboName.equalsIgnoreCase("Mixed");
        // Mixed combos load their fixed entries first, so database or remote rows are appended
        // after them.
        if (comboName.equalsIgnoreCase("Fixed") || comboName.equalsIgnoreCase("Mixed")) {
            combiList = loadFixedItems(properties);
        }
        if (comboName.equalsIgnoreCase("DB") || comboName.equalsIgnoreCase("Mixed")) {
            String tableName;
            if (properties.containsKey("tablename"))
                tableName = ((NSString) properties.objectForKey("tablename")).toString();
            else tableName = "";
            String displayField;
            if (properties.containsKey("displayText"))
                displayField = ((NSString) properties.objectForKey("displayText")).toString();
            else displayField = "";
            String valueField;
            if (properties.containsKey("fieldname"))
                valueField = ((NSString) properties.objectForKey("fieldname")).toString();
            else valueField = "";
            // Choosing the where clause: with useStoredWhere (set by refreshItems), the given
            // clause is used verbatim, even when it is null. Otherwise whereClause is used, then
            // the where property, each with page placeholders resolved. An empty result becomes
            // null, so the query has no filter.
            String where = "";
            if (!useStoredWhere) {
                if (whereClause != null && !whereClause.equalsIgnoreCase("")) {
                    where = whereClause;
                    if (PageUtils.containsPlaceholder(where) && pageContext.getPageData() != null) {
                        where = PageUtils.resolveExpression(pageContext.getPageData(), where, null);
                    }
                } else if (properties.containsKey("where")) {
                    where = ((NSString) properties.objectForKey("where")).toString();
                    if (PageUtils.containsPlaceholder(where) && pageContext.getPageData() != null) {
                        where = PageUtils.resolveExpression(pageContext.getPageData(), where, null);
                    }
                } else {
                    where = "";
                }
                if (where.equalsIgnoreCase(""))
                    where = null;
            } else {
                where = whereClause;
            }

            // The sort property may be a string or a number. A failed NSString cast falls into the
            // catch, which reads it as NSNumber. Empty text becomes null; a missing property
            // leaves "".
            String sort = "";
            if (properties.containsKey("sort")) {
                try {
                    sort = ((NSString) properties.objectForKey("sort")).toString();
                    if (PageUtils.containsPlaceholder(sort) && pageContext.getPageData() != null) {
                        sort = PageUtils.resolveExpression(pageContext.getPageData(), sort, null);
                    }
                    if (sort.equalsIgnoreCase(""))
                        sort = null;
                } catch (Exception e) {
                    sort = ((NSNumber) properties.objectForKey("sort")).toString();
                    if (PageUtils.containsPlaceholder(sort) && pageContext.getPageData() != null) {
                        sort = PageUtils.resolveExpression(pageContext.getPageData(), sort, null);
                    }
                    if (sort.equalsIgnoreCase(""))
                        sort = null;
                }
            } else {
                sort = "";
            }
            // remoteOrder processing: an empty remote order falls back to the configured sort
            if (remoteOrder == null || remoteOrder.equalsIgnoreCase("")) {
                remoteOrder = sort;
            } else {
                // A non-empty remoteOrder is resolved against the page data and, when the result
                // is text, replaces sort. Example: with sort "name" and remoteOrder "code DESC",
                // the query uses "code DESC"; a remoteOrder that resolves to "" keeps "name".
                try {
                    String resolvedOrder;
                    if (PageUtils.containsPlaceholder(remoteOrder) && pageContext.getPageData() != null) {
                        resolvedOrder = PageUtils.resolveExpression(pageContext.getPageData(), remoteOrder, null);
                    } else {
                        resolvedOrder = remoteOrder;
                    }
                    if (resolvedOrder.equalsIgnoreCase("")) {
                        if (sort == null)
                            sort = null;
                    } else {
                        sort = resolvedOrder;
                    }
                    remoteOrder = sort;
                } catch (Exception e) {
                    if (PageUtils.containsPlaceholder(remoteOrder) && pageContext.getPageData() != null) {
                        remoteOrder = PageUtils.resolveExpression(pageContext.getPageData(), remoteOrder, null);
                    }
                    if (remoteOrder.equalsIgnoreCase("")) {
                        if (sort == null)
                            remoteOrder = null;
                        else
                            remoteOrder = sort;
                    }
                }
            }

            // The literal clause null=0 skips both the local and the remote query. A DB combo then
            // gets no rows, and a Mixed combo keeps only its fixed entries.
            if (where != null && where.equalsIgnoreCase("null=0")) {
                //where like false in sql
            } else {
                if (properties.containsKey("ServiceName")) {
                    //Build and Fire a remote request for select here
                    String serviceName = ((NSString) properties.objectForKey("ServiceName")).toString();
                    // The fixed entries of a Mixed combo go into items now. The response keeps
                    // them, because mixed is passed on as keepExisting.
                    items.addAll(combiList);
                    remotePending = true;
                    // Servers at release 4.0 or later get the POST request, whose form parameters
                    // go through CryptoUtils.encryptParams. Older servers get the GET request with
                    // URL parameters.
                    if (CommMgr.compareVersion(CommMgr.releaseVersion, "4.0") >= 0) {
                        this.postRemoteSelect(serviceName, tableName, where, remoteOrder, displayField, valueField, mixed);
                    } else {
                        this.getRemoteSelect(serviceName, tableName, where, remoteOrder, displayField, valueField);
                    }
                    return null;// the items are filled when the remote response arrives
                } else {
                    if (this.comboName.equalsIgnoreCase("Mixed")) {
                        ArrayList<String> combiList2;
                        // Mixed appends rows to the fixed list. pushFirstDb true stops
                        // queryLocalDb from clearing valueMap, which already holds the fixed
                        // entries.
                        combiList2 = this.queryLocalDb(tableName, where, displayField, valueField, remoteOrder, true);
                        combiList.addAll(combiList2);
                    } else {
                        // A plain DB combo replaces the list; pushFirstDb false makes queryLocalDb
                        // clear items and valueMap first.
                        combiList = queryLocalDb(tableName, where, displayField, valueField, remoteOrder, false);
                    }
                }
            }
        }
        return combiList;
    }

    /**
     * Runs a local query on tableName and turns each row into a display text, storing that text
     * under the row's value column in valueMap. It returns an empty list when the query fails or
     * finds no rows. The cursor is closed on both the empty path and the filled path.
     */
    private ArrayList<String> queryLocalDb(String tableName, String where, String displayField, String valueField, String sort, boolean pushFirstDb) {
        ArrayList<String> dbItems = new ArrayList<String>();
        Cursor rset = null;
        try {
            rset = LocalDbManager.getInstance().query(tableName, null, where, null,
                    null, null, sort);
        } catch (IllegalStateException e) {
            try {
                LocalDbManager.getInstance().open(AppMgr.getInstance().getContext());
                rset = LocalDbManager.getInstance().query(tableName, null, where, null,
                        null, null, sort);
            } catch (Exception e1) {
                Logger.log("localdb", "localDatabaseSelect SELECT * FROM " + tableName + " WHERE " + where + " ' result " + "CRASHED");
                Logger.logException(e1);
            }
        }
        // For a plain DB load, the previous entries and values are dropped only after the query
        // has run.
        if (!pushFirstDb) {
            //if flow reached here, clear the old data
            dbItems.clear();
            valueMap.clear();
            items.clear();
        }
        if (rset != null && rset.getCount() == 0) {
            rset.close();
            return dbItems;
        }
        if (rset != null && rset.getCount() > 0) {
            rset.moveToFirst();
        } else
            return dbItems;
        do {
            try {
                String DisplayText[] = displayField.split("\\[");
                displayField.split(sortOrder = lastMatchChar(displayField, "\\[[\\]]"));
                // A pattern with a single bracketed column, such as "[name]", splits into exactly
                // two parts, and that column is read directly with the brackets removed.
                if (DisplayText.length == 2) {
                    dbItems.add(rset.getString(rset.getColumnIndex(displayField.replace("[", "").replace("]", ""))));
                    valueMap.put(rset.getString(rset.getColumnIndex(valueField.replace("[", "").replace("]", ""))), rset.getString(rset.getColumnIndex(displayField.replace("[", "").replace("]", ""))));
                } else {
                    // replace every [column] of the display text with the column's value
                    String f1 = "";
                    // Worked example: "[first] [last]" splits on "[" into "", "first] " and
                    // "last]". The empty part has no column and is appended as it is in the catch.
                    // The other parts replace the column name with its value and keep their
                    // trailing text, giving "John Smith". A pattern without brackets, such as
                    // "name", is a single part read as a column.
                    for (int m = 0; m < DisplayText.length; m++) {
                        try {
                            String[] str = DisplayText[m].split("\\]");
                            str[0] = rset.getString(rset.getColumnIndex(str[0]));

                            for (int j = 0; j < str.length; j++) {
                                f1 = f1.concat(str[j]);
                            }


                        } catch (Exception e) {
                            // A part whose column cannot be read is appended unchanged, closing
                            // bracket included.
                            f1 = f1.concat(DisplayText[m]);

                            e.printStackTrace();
                        }

                    }
                    dbItems.add(f1);
                    // The value column is read with its brackets removed, the same way as the
                    // display column.
                    valueMap.put(rset.getString(rset.getColumnIndex(valueField.replace("[", "").replace("]", ""))), f1);
                }
            } catch (Exception e1) {
                // A failing row is logged, and the loop goes on to the next row.
                Logger.logException(e1);
            }
        }while (rset.moveToNext());
        rset.close();
        return dbItems;
    }

    /**
     * Reads the dataarray entries, resolves dynamic or placeholder text, and keeps only entries
     * that have a fieldvalue. valueMap is cleared first, so this must run before any rows are
     * appended. An entry that throws, such as one that is not a dictionary, is skipped silently.
     */
    private ArrayList<String> loadFixedItems(NSDictionary combo) {
        ArrayList<String> combiList = new ArrayList<String>();
        combiList.clear();
        valueMap.clear();
        NSArray data = (NSArray) combo.objectForKey("dataarray");
        for (int i = 0; i < data.count(); i++) {
            try {
                NSDictionary item = (NSDictionary) data.objectAtIndex(i);
                String text = "";
                if (item != null && item.containsKey("text"))
                    text = item.objectForKey("text").toString();
                if (text != null && TemplateResolver.isDynamic(text)) {
                    text = TemplateResolver.resolve(text, combo);
                } else if (text != null && PageUtils.containsPlaceholder(text)) {
                    text = PageUtils.resolveExpression(pageContext.getPageData(), text, null);
                }
                // Example: {text:"Yes", fieldvalue:1} adds "Yes" and maps "1" to it. An entry
                // without fieldvalue is not shown.
                if (item.objectForKey("fieldvalue") != null) {
                    combiList.add(text);
                    valueMap.put("" + item.objectForKey("fieldvalue"), text);
                }
            } catch (Exception e) {
            }
        }
        return combiList;
    }

    /**
     * When the text property holds a page placeholder, it is registered as a page param under the
     * name property. A TemplateResolver is then created whose result goes through setItemValue,
     * which writes the matching value to the page.
     */
    private void setupVariable(NSDictionary props, DataPageLayout pageContext) {
        String var = PageUtils.getStringValue(props, "text");
        if (var != null && PageUtils.containsPlaceholder(var)) {
            pageContext.putParam(PageUtils.getStringValue(props, "name"), var);
            StringCallback strCallback = new StringCallback() {
                @Override
                public void onResult(String value) {
                    MobComboBox.this.setItemValue(value, MobComboBox.this.pageContext);
                }
            };
            this.variable = new TemplateResolver(var, strCallback);
        }
    }

    /**
     * Sends a remoteselect command as a form-encoded POST to llcommUrl plus "post", on a new
     * Volley queue with a TLSv1.2 socket factory built from CertTrustManager. The response either
     * replaces items and valueMap or, for a mixed combo, extends them; it then rebuilds the
     * adapter and selects initialValue. Both the response and the error callback stop the queue,
     * dismiss the progress dialog, clear actionBusy and remotePending, and replay the next queued
     * refresh.
     */
    private void postRemoteSelect(String serviceName, String tableName, String where, String sort, final String displayField, final String valueField, boolean mixed) {
        NSDictionary command = new NSDictionary();
        command.put("command", new NSString("remoteselect"));
        CommMgrUtil commMgrUtil = CommMgrUtil.getInstance();
        commMgrUtil.setContext(AppExeMain.getInstance());
        final boolean keepExisting = mixed;
        NSDictionary dataset = new NSDictionary();
        dataset.put("servicename", new NSString(serviceName));
        dataset.put("database", new NSString(commMgrUtil.getDbName()));
        dataset.put("table", new NSString(tableName));
        if (sort != null)
            dataset.put("order", new NSString(sort));
        // NOT_USED and blank where clauses are left out of the dataset, so the service receives no
        // filter.
        if (where != null && !where.equalsIgnoreCase("NOT_USED") && !where.trim().equalsIgnoreCase(""))
            dataset.put("where", new NSString(where));
        try {
            // If the TLS context cannot be created, the exception is logged and the factory passed
            // to HurlStack stays null.
            TrustManager[] trustAllCerts = new TrustManager[]{new CertTrustManager(EncodedBlobs.encodedBlobs)};
            SSLSocketFactory NoSSLv3Factory = null;
            try {
                SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
                sslcontext.init(null, trustAllCerts, null);
                NoSSLv3Factory = sslcontext.getSocketFactory();
            } catch (NoSuchAlgorithmException e) {
                Logger.logException(e);
            } catch (KeyManagementException e) {
                Logger.logException(e);
            }
            final NSDictionary finalCommand = command;
            final NSDictionary finalDataset = dataset;
            final String finalWhere = where;
            if(this.comboName2.equalsIgnoreCase("ComboBox_house_area")){
                System.out.println("MobComboBox.makePostRemoteParams");
            }
            // A new queue is created for each request, and each callback calls queue.stop() when
            // it is done.
            RequestQueue queue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext(),new HurlStack(null,NoSSLv3Factory));
            String url1 = CommMgr.getInstance().llcommUrl + "post";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url1,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String responseStr) {
                            // Set first, so the selection made when the new adapter is attached
                            // does not run selectIndex.
                            ignoreSelection = true;
                            remoteOk = true;
                            Logger.log("Answer-Of-Combo:" + comboName2, responseStr);
                            if (!keepExisting) {//not a mixed combo: clear both the display items and the value mapping
                                if (items != null)
                                    items.clear();
                                if (valueMap != null)
                                    valueMap.clear();
                            }
                            // allValues lines up with items by position. It first holds the
                            // entries already present (the fixed display texts of a Mixed combo),
                            // then each row's value. This lets the initialValue search find a
                            // position before the placeholder shift is applied.
                            ArrayList<String> allValues = new ArrayList<>();
                            if (items != null && !items.isEmpty()) {//first add the previous exist items into the value array to move the select index
                                allValues.addAll(items);
                            }
                            try {
                                JSONObject result = new JSONObject(responseStr);
                                // getString and getJSONObject throw when ret or retdic is missing,
                                // which sends the response to the catch without rebuilding the
                                // adapter.
                                result.getString("ret");
                                JSONObject response = result.getJSONObject("retdic");
                                // The check is made on the raw response text; without "rows" in
                                // it, no adapter is rebuilt.
                                if (responseStr.contains("rows")) {
                                    JSONArray rows = response.getJSONArray("rows");
                                    for (int i = 0; i < rows.length(); i++) {
                                        try {
                                            JSONObject fields = rows.getJSONObject(i);
                                            // A row without the value field throws at getString
                                            // and is skipped completely, so items and allValues
                                            // stay in step.
                                            String displayFieldVal = MobComboBox.this.formatRow(displayField, fields);
                                            MobComboBox.this.valueMap.put(fields.getString(valueField.replace("[", "").replace("]", "")), displayFieldVal);
                                            MobComboBox.this.items.add(displayFieldVal);
                                            if (fields.has(valueField.replace("[", "").replace("]", ""))) {
                                                allValues.add(fields.getString(valueField.replace("[", "").replace("]", "")));
                                            }
                                        } catch (JSONException e) {
                                            Logger.logException(e);
                                        }
                                    }
                                    // Example: allValues ["10","20"], initialValue "20" and a
                                    // placeholder give selectedIndex "2", which matches items
                                    // [placeholder, text of 10, text of 20]. When nothing matches,
                                    // the index is "0".
                                    boolean placeholderAdded = false;
                                    if (items != null && placeholder != null) {
                                        items.add(0, placeholder);
                                        placeholderAdded = true;
                                    }
                                    adapter = new MyAdapter(AppExeMain.getInstance(), R.layout.spinner_row,
                                            R.id.textView1, items);
                                    spinner.setAdapter(adapter);
                                    remoteLoaded = true;
                                    spinner.setOnItemSelectedListener(MobComboBox.this.itemSelectedListener);
                                    if (initialValue != null) {
                                        for (int i = 0; i < allValues.size(); i++) {
                                            String item = allValues.get(i);
                                            if (initialValue.equalsIgnoreCase(item)) {
                                                if (placeholderAdded) {
                                                    selectedIndex = "" + (i + 1);
                                                } else {
                                                    selectedIndex = "" + i;
                                                }
                                                break;
                                            } else {
                                                if (i == allValues.size() - 1) {
                                                    selectedIndex = "0";
                                                }
                                            }
                                        }
                                    } else {
                                        selectedIndex = "0";
                                    }
                                    if(comboName2.equalsIgnoreCase("ComboBox_house_area")){
                                        System.out.println("MobComboBox.MobComboBox");
                                    }
                                    // Applied quietly: the value is written to the page, but
                                    // OnSelect and gadget events do not run.
                                    setSelectionIndex(selectedIndex, false);
                                    dismissProgress();
                                    // Without an initialValue, selectedIndex is "0" here, so this
                                    // block writes to the page only when there is no placeholder.
                                    // It writes the first collected value, or the first text when
                                    // no values were collected.
                                    if (initialValue == null) {
                                        try {
                                            if (placeholder == null || !selectedIndex.equalsIgnoreCase("0")) {
                                                try {
                                                    if (allValues.size() > 0) {
                                                        PageUtils.putPageValue(PageUtils.getCurrentPage(), comboName2, new NSString(allValues.get(0)));
                                                    } else if (items.size() > 0) {
                                                        PageUtils.putPageValue(PageUtils.getCurrentPage(), comboName2, new NSString(items.get(0)));
                                                    }
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }
                                            }
                                        } catch (Exception e) {
                                            Logger.log("MObComboBox", e.getMessage());
                                        }
                                        dialogPending = false;
                                    }
                                }
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                            // The queue is stopped and the flags cleared before
                            // processPendingRequest runs, because refreshItems would queue the
                            // replayed call again while remotePending is still true.
                            queue.stop();
                            dismissProgress();
                            actionBusy = false;
                            remotePending = false;
                            processPendingRequest();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            remoteOk = false;
                            // The error text is only logged. For a response body, status and
                            // message are read; a body without them, or another status code,
                            // leaves "Unknown error".
                            NetworkResponse response = error.networkResponse;
                            String errorMsg = "Unknown error";
                            if (response == null) {
                                if (error.getClass().equals(TimeoutError.class)) {
                                    errorMsg = "Request timeout";
                                } else if (error.getClass().equals(NoConnectionError.class)) {
                                    errorMsg = "Failed to connect server";
                                }
                            } else {
                                String result = new String(response.data);
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    jsonObject.getString("status");
                                    String message = jsonObject.getString("message");
                                    if (response.statusCode == 404) {
                                        errorMsg = "Resource not found";
                                    } else if (response.statusCode == 401) {
                                        errorMsg = message + " Please login again";
                                    } else if (response.statusCode == 400) {
                                        errorMsg = message + " Check your inputs";
                                    } else if (response.statusCode == 500) {
                                        errorMsg = message + " Something is getting wrong";
                                    }
                                } catch (JSONException e) {
                                    Logger.logException(e);
                                }
                            }
                            Logger.logWarning("Volley Error", errorMsg);
                            Logger.logException(error);
                            // On failure, a Mixed combo keeps its fixed entries: the placeholder
                            // and an adapter are restored over them.
                            if (keepExisting && items != null && !items.isEmpty()) {
                                if (items != null && placeholder != null) {
                                    items.add(0, placeholder);
                                }
                                adapter = new MyAdapter(
                                        AppExeMain.getInstance(),
                                        R.layout.spinner_row,
                                        R.id.textView1,
                                        items);
                                spinner.setAdapter(adapter);
                                if (dialogPending) {
                                    dismissProgress();
                                    dialogPending = false;
                                }
                            }
                            queue.stop();
                            dismissProgress();
                            actionBusy = false;
                            remotePending = false;
                            processPendingRequest();
                        }
                    }) {
                @Override
                public String getBodyContentType() {
                    // The parameters are sent as form fields.
                    return "application/x-www-form-urlencoded";
                }
                @Override
                protected Map<String, String> getParams() {
                    // ak, versionApp and projectid come from the CommSettings preferences and
                    // default to empty strings. dataset carries the table, order and where as
                    // JSON. The whole map is replaced by the result of CryptoUtils.encryptParams
                    // before it is sent.
                    Map<String, String> params = new HashMap<>();
                    params.put("llcommand", "sndmsg");
                    params.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("ak", ""));
                    params.put("command", ((NSString) finalCommand.objectForKey("command")).toString());
                    params.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("versionApp", ""));
                    params.put("os", "android");
                    try {
                        params.put("dataset", commMgrUtil.toJson(finalDataset).toString());
                    } catch (JSONException e) {
                        Logger.logException(e);
                    }
                    params.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("projectid", ""));
                    Map<String, String> encParams = CryptoUtils.getInstance().encryptParams(params);
                    Logger.log("Remote-select-payload:"+comboName2+",WHRE"+ finalWhere,"" + encParams);
                    return encParams;
                }
            };
            postRequest.setShouldCache(false);
            // 55-second timeout with no retries, so a slow server reaches the error path after one
            // attempt.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(55000, 0, 1.0f));
            queue.add(postRequest);
        }
        catch (Exception e1) {
            Logger.logException(e1);
        }
    }

    //remote selection
    private void getRemoteSelect(String serviceName, String tableName, String where, String sort, final String displayField, final String valueField) {
        // Path for servers older than release 4.0: the same remoteselect dataset is sent as
        // URL-encoded GET parameters. The response always clears items but not valueMap, reads the
        // display and value columns directly without formatRow, and matches initialValue against
        // valueMap keys.
        NSDictionary command = new NSDictionary();
        command.put("command", new NSString("remoteselect"));
        CommMgrUtil commMgrUtil = CommMgrUtil.getInstance();
        commMgrUtil.setContext(AppExeMain.getInstance());

        NSDictionary dataset = new NSDictionary();
        dataset.put("servicename", new NSString(serviceName));
        dataset.put("database", new NSString(commMgrUtil.getDbName()));
        dataset.put("table", new NSString(tableName));
        if (sort != null)
            dataset.put("order", new NSString(sort));
        // parameters collects "&key=value" pairs, and substring(1) later drops the leading
        // ampersand. For example, "&llcommand=sndmsg&ak=x" becomes "llcommand=sndmsg&ak=x".
        String parameters = "";
        if (where != null && !where.equalsIgnoreCase("NOT_USED") && !where.trim().equalsIgnoreCase(""))
            dataset.put("where", new NSString(where));

        ContentValues urlCon = new ContentValues();
        urlCon.put("llcommand", "sndmsg");
        urlCon.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", ""));
        urlCon.put("command", ((NSString) command.objectForKey("command")).toString());
        try {
            urlCon.put("dataset", commMgrUtil.toJson(dataset).toString());
        } catch (JSONException e) {
            Logger.logException(e);
        }

        for (Object key : urlCon.keySet()) {
            try {
                parameters += "&" +
                        URLEncoder.encode(key.toString(), "UTF-8") + "=" +
                        URLEncoder.encode(urlCon.get(key.toString()).toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        try {
            remoteUrl = new URL(CommMgr.getInstance().llcommUrl + "?" + parameters.substring(1, parameters.length()));
        } catch (MalformedURLException e) {
            Logger.logException(e);
        }
        // Uses the default Volley stack, without the socket factory built in postRemoteSelect.
        RequestQueue queue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, remoteUrl.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseStr) {
                        Logger.log("Answer-Of-Combo-RemoteSelect", responseStr);
                        items.clear();
                        try {
                            JSONObject result = new JSONObject(responseStr);
                            result.getString("ret");
                            JSONObject response = result.getJSONObject("retdic");
                            if (responseStr.contains("rows")) {
                                JSONArray rows = response.getJSONArray("rows");
                                Logger.log("RemoteCombo", "" + rows);
                                for (int i = 0; i < rows.length(); i++) {
                                    JSONObject fields;
                                    try {
                                        fields = rows.getJSONObject(i);
                                        // The display and value columns are read with their
                                        // brackets removed; a row missing either column is logged
                                        // and skipped.
                                        valueMap.put(fields.getString(valueField.replace("[", "").replace("]", "")), fields.getString(displayField.replace("[", "").replace("]", "")));
                                        items.add(fields.getString(displayField.replace("[", "").replace("]", "")));
                                    } catch (JSONException e) {
                                        Logger.logException(e);
                                    }
                                }
                                if (items != null && placeholder != null) {
                                    items.add(0, placeholder);
                                }
                                adapter = new MyAdapter(AppExeMain.getInstance(), R.layout.spinner_row,
                                        R.id.textView1, items);
                                spinner.setAdapter(adapter);
                                // As for a posted request: the selection the adapter makes is skipped,
                                // the user's choices publish the value and run OnSelect.
                                ignoreSelection = true;
                                spinner.setOnItemSelectedListener(itemSelectedListener);
                                if (initialValue != null) {
                                    for (int i = 0; i < items.size(); i++) {
                                        String item = items.get(i);
                                        String key = findKeyForValue(item);
                                        if (key != null && initialValue.equals(key)) {
                                            selectedIndex = "" + i;
                                            break;
                                        }
                                    }
                                }
                                // When initialValue is not found, selectedIndex keeps its earlier
                                // value.
                                spinner.setSelection(Integer.parseInt(selectedIndex));
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                        queue.stop();
                        dismissProgress();
                        actionBusy = false;
                        remotePending = false;
                        processPendingRequest();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse response = error.networkResponse;
                        String errorMsg = "Unknown error";
                        if (response == null) {
                            if (error.getClass().equals(TimeoutError.class)) {
                                errorMsg = "Request timeout";
                            } else if (error.getClass().equals(NoConnectionError.class)) {
                                errorMsg = "Failed to connect server";
                            }
                        } else {
                            String result = new String(response.data);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                jsonObject.getString("status");
                                String message = jsonObject.getString("message");
                                if (response.statusCode == 404) {
                                    errorMsg = "Resource not found";
                                } else if (response.statusCode == 401) {
                                    errorMsg = message + " Please login again";
                                } else if (response.statusCode == 400) {
                                    errorMsg = message + " Check your inputs";
                                } else if (response.statusCode == 500) {
                                    errorMsg = message + " Something is getting wrong";
                                }
                            } catch (JSONException e) {
                                Logger.logException(e);
                            }
                        }
                        Logger.logWarning("Volley Error", errorMsg);
                        Logger.logException(error);
                        queue.stop();
                        dismissProgress();
                        actionBusy = false;
                        remotePending = false;
                        processPendingRequest();
                    }
                });
        // 55-second timeout with one retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(55000, 1, (float) 1.0));
        queue.add(stringRequest);
    }

    /**
     * Adapter that inflates its own rows so they use the combo's font size, color, alignment and
     * bold/italic flags. Creating it enables the spinner only for a non-empty list, so each reload
     * that builds a new adapter also updates the enabled state.
     */
    public class MyAdapter extends ArrayAdapter<String> {
        public MyAdapter(Context context, int resource,
                         int textViewResourceId, ArrayList<String> objects) {
            super(context, resource, textViewResourceId, objects);
            if (objects != null) {
                if (objects.size() >= 1) {
                    spinner.setEnabled(true);
                } else spinner.setEnabled(false);
            } else spinner.setEnabled(false);

        }

        /**
         * Inflates a fresh row every time, ignoring convertView. The text is read by position from
         * the outer items list, which is the list each adapter in this file is built over.
         */
        public View getItemView(int position, View convertView, ViewGroup parent, boolean dropDown) {
            LayoutInflater inflater = (LayoutInflater) AppExeMain.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.spinner_row, parent, false);
            try {
                itemTextView = (TextView) row.findViewById(R.id.textView1);
                itemTextView.setText(items.get(position));
                itemTextView.setTextSize(fontSize);
                itemTextView.setTextColor(font.weight);
                itemTextView.setGravity(font.alignment);
                // Dropdown rows may wrap, and the row at selectedIndex gets a gray background. The
                // closed view is a single line on a transparent background.
                if (dropDown) {
                    itemTextView.setSingleLine(false);
                    if (Integer.valueOf(selectedIndex).intValue() == position) {
                        // highlight the selected row
                        row.setBackgroundColor(Color.GRAY);
                    } else {
                        row.setBackgroundColor(Color.TRANSPARENT);
                    }
                } else {
                    itemTextView.setSingleLine(true);
                    row.setBackgroundColor(Color.TRANSPARENT);
                }
                // setTypeFace styles itemTextView, which was assigned above, so it affects this
                // row only.
                if (boldFont.equalsIgnoreCase("true") && italicFont.equalsIgnoreCase("false")) {
                    setTypeFace(Typeface.BOLD);
                } else if (boldFont.equalsIgnoreCase("false") && italicFont.equalsIgnoreCase("true")) {
                    setTypeFace(Typeface.ITALIC);
                } else if (boldFont.equalsIgnoreCase("true") && italicFont.equalsIgnoreCase("true")) {
                    setTypeFace(Typeface.BOLD_ITALIC);
                } else if (boldFont.equalsIgnoreCase("false") && italicFont.equalsIgnoreCase("false")) {
                    setTypeFace(Typeface.NORMAL);
                }
            } catch (Exception e) {
                Logger.log("MobComboBox error", e.getMessage());
            }
            return row;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, convertView, parent, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, convertView, parent, false);
        }

    }

    public void setFontSize(float size) {
        fontSize = size;
    }

    /**
     * Styles itemTextView with the typeface that loadTypeface returns for fontName and the given
     * style.
     */
    public void setTypeFace(int style) {
        PageUtils pageUtils = new PageUtils();
        itemTextView.setTypeface(pageUtils.loadTypeface(fontName, style), style);
    }

    public void setFontColor(int color) {
    }

    /**
     * Re-reads initialValue from the properties. The placeholder is set only when no non-blank
     * initialValue is configured. When the spinner shows position 0, items[0] is overwritten with
     * the text and the adapter is refreshed. With an initialValue configured, only initialValue is
     * updated.
     */
    public void setPlaceholderText(String text) {
        boolean initialValueExists = false;
        if (properties.containsKey("initialValue")) {
            initialValue = PageUtils.getStringValue(properties, "initialValue");
            if (initialValue != null && !initialValue.trim().equalsIgnoreCase(""))
                initialValueExists = true;
        }
        if (text != null && !initialValueExists) {
            this.placeholder = text;
        }
        if (spinner != null && spinner.getSelectedItemPosition() == 0 && !initialValueExists) {
            if (items != null) {
                items.set(0, text);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads the entries with a new where clause and an optional order. Returns 1 after a local
     * reload or after starting a remote load without success actions. Returns 3 after starting a
     * remote load with success actions, with the progress dialog shown. Returns -2 when a remote
     * load was already pending and the call was queued for processPendingRequest.
     */
    public int refreshItems(String where, String remoteOrder, NSDictionary action, boolean isRemote) {
        if (this.comboName2.equalsIgnoreCase("ComboBox_house_area")) {
            System.out.println("MobComboBox.MobComboBox");
        }

        // Marks an action-driven remote refresh. It is cleared by the response or error callback,
        // or by processPendingRequest when nothing is queued.
        if (isRemote)
            actionBusy = true;
        if (!remotePending) {
            // The where clause is stored with useStoredWhere, so loadItems uses it verbatim, even
            // when null, instead of the where property. This also holds for later refreshes.
            this.whereClause = where;
            this.useStoredWhere = true;
            if (this.items != null)
                this.items.clear();
            if (this.valueMap != null)
                this.valueMap.clear();
            ArrayList<String> remoteItems = loadItems(remoteOrder);
            if (remoteItems != null) {
                items = remoteItems;
                items.removeAll(Collections.singleton(null));
                if (items.size() > 0) {
                    // The first entry's value is written before the placeholder is inserted, so
                    // the page holds a real value even while the placeholder is shown.
                    saveSelectedValue(pageContext, items.get(0).toString());
                }
                if (items != null && placeholder != null) {
                    items.add(0, placeholder);
                }
                ignoreSelection = true;
                adapter = new MyAdapter(AppExeMain.getInstance(), R.layout.spinner_row,
                        R.id.textView1, items);
                spinner.setAdapter(adapter);
                // Refreshes the adapter once more after the current message, when the spinner
                // already holds the new adapter.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();

                    }
                }, 0);

                return 1;
            } else {
                try {
                    // A null result means a remote select was started. When the action has a
                    // non-empty actions.success array, the progress dialog is shown and this
                    // thread sleeps one second before returning 3; the response callback dismisses
                    // the dialog.
                    if (isRemote) {
                        if (action != null && action.containsKey("actions") && action.objectForKey("actions") != null && ((NSDictionary) (action.objectForKey("actions"))).containsKey("success")
                                && ((NSDictionary) (action.objectForKey("actions"))).objectForKey("success") != null && ((NSArray) (((NSDictionary) (action.objectForKey("actions"))).objectForKey("success"))).count() > 0) {
                            dialogPending = true;
                            showProgress();
                            Thread.currentThread();
                            Thread.sleep(1000);
                            return 3;
                        }
                    }
                } catch (Exception e) {
                    Logger.log("MobComboBox", e.getMessage());
                }
                return 1;
            }
        } else {
            // a remote load is still running: queue this request
            HashMap<String, Object> request = new HashMap<String, Object>();
            request.put("where", where);
            request.put("remoteOrder", remoteOrder);
            request.put("originalAction", action);
            request.put("isRemoteCall", isRemote);
            // The queued call is replayed by processPendingRequest after the running response or
            // error callback finishes.
            pendingRequests.add(request);
            return -2;
        }
    }

    /**
     * Dismisses and drops the dialog only while it is showing; any exception is logged.
     */
    void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            Logger.log("MOBComboBOx", e.getMessage());
        }
    }

    /**
     * Resolves initialValue and chooses the placeholder. Example: with placeholder "Choose",
     * valueMap {"1":"Yes"} and items ["Yes"], initialValue "1" matches, so the placeholder stays
     * null; initialValue "3" matches nothing, so "Choose" is used. In the constructor this runs on
     * the entries just loaded, before the placeholder is inserted.
     */
    void resolveInitialValue() {
        if (properties.containsKey("initialValue")) {
            initialValue = PageUtils.getStringValue(properties, "initialValue");
            if (PageUtils.containsPlaceholder(initialValue)) {
                initialValue = PageUtils.resolveExpression(pageContext.getPageData(), initialValue, properties);
            } else if (TemplateResolver.isDynamic(initialValue)) {
                initialValue = TemplateResolver.resolve(initialValue, null);//single item..pass NULL
            }
        }

        boolean initialValueExists = false;
        if (initialValue != null) {
            for (int i = 0; i < items.size(); i++) {
                String item = items.get(i);
                String key = findKeyForValue(item);
                if (key != null && initialValue.equals(key)) {
                    initialValueExists = true;
                    break;
                }
            }
        }
        if (properties.containsKey("placeholder") && !initialValueExists) {
            try {
                placeholder = ((NSString) properties.objectForKey("placeholder")).toString();
                if (placeholder == null)
                    placeholder = null;
            } catch (Exception e) {
                e.printStackTrace();
                placeholder = null;
            }
        }
    }

    /**
     * Reverse lookup from display text to value, ignoring case. It returns the key of the first
     * matching entry met while iterating the multimap, or null when nothing matches, as for the
     * placeholder.
     */
    String findKeyForValue(String value) {
        for (Map.Entry entry : valueMap.entries()) {
            try {
                if (entry.getValue() != null && entry.getValue().toString().equalsIgnoreCase(value)) {
                    return entry.getKey().toString();
                }
            }  catch (Exception e) {
            }
        }
        return null;
    }

    public boolean isDialogUiSettled() {
        return this.dialogUiSettled;
    }

    public void setDialogUiSettled(boolean dialogUiSettled) {
        this.dialogUiSettled = dialogUiSettled;
    }

    void showProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(AppExeMain.getInstance());
            progressDialog.setTitle("wait..");
            progressDialog.setCancelable(false);

            progressDialog.show();
            progressDialog.setContentView(R.layout.customizeprogressdialog);

            ImageView img = (ImageView) progressDialog.findViewById(R.id.main_progress);
            img.setBackgroundResource((R.drawable.indicator_gray));
            TextView tv = (TextView) progressDialog.findViewById(R.id.textView111);
            tv.setText("");
            AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
            frameAnimation.start();
        } catch (Exception e) {
            Logger.log("MOBComboBOx", e.getMessage());
        }
    }

    /**
     * Handles a user or dynamic selection. It removes the placeholder once a real entry is picked,
     * writes that entry's value to the current page and marks a dialog combo as settled. For a
     * valid index it also runs OnSelect and every gadget event whose key starts with this combo's
     * name before a $.
     */
    public void selectIndex(String index) {

        selectedIndex = index;
        // If a placeholder is defined, the first item and index 0 are the placeholder.
        // If the placeholder is selected, nothing is done beyond saving the index.
        // If another item is selected, the placeholder is removed and the index becomes index-1.

        if (placeholder != null && items.get(0).equalsIgnoreCase(placeholder)) {
            // Example: with items ["Pick","A","B"] and index "2", the placeholder is removed,
            // leaving ["A","B"], and the index becomes "1", which still points at "B". The spinner
            // is moved quietly to match. The placeholder comes back only with the next reload.
            if (Integer.parseInt(index) != 0) {
                if(comboName2.equalsIgnoreCase("ComboBox_house_area")){
                    System.out.println("MobComboBox.MobComboBox");
                }
                items.remove(0);
                ignoreSelection = true;
                // The notify is posted so that it runs after this listener call returns.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();

                    }
                }, 0);
                index = String.valueOf(Integer.parseInt(index) - 1);
                ignoreSelection = true;
                spinner.setSelection(Integer.parseInt(index));
            }
        }

        try {
            if(items.size()-1 >= Integer.parseInt(index)){//only for a valid index
                // With a valueMap, the entry's value is saved; otherwise the display text itself
                // is written to the page under the combo name.
                if (valueMap != null && valueMap.size() > 0) {//To save the value in data structure
                    saveSelectedValue(PageUtils.getCurrentPage(), items.get(Integer.parseInt(index)).toString());
                } else if (items != null) {//To save the value in data structure
                    PageUtils.putPageValue(PageUtils.getCurrentPage(), comboName2, new NSString(items.get(Integer.parseInt(index))));
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        if (dialogEnabled && !isDialogUiSettled())
            this.setDialogUiSettled(true);

        if(items.size()-1 >= Integer.parseInt(index)) {//only for a valid index
            runOnSelectAction();
            Multimap<String, NSArray> gadgetEvents = MobGadget.gadgetEvents;
            if (gadgetEvents != null) {
                for (String key : gadgetEvents.keySet()) {
                    // Gadget event keys are split on $, and only the part before it is compared,
                    // ignoring case, with the combo name.
                    String keyuiname[] = key.split("\\$");
                    if (this.comboName2.equalsIgnoreCase(keyuiname[0])) {
                        for (NSArray actionArray : MobGadget.gadgetEvents.get(key)) {
                            ActionMgr.getInstance().sendActionMessage(actionArray, 2);
                        }
                    }
                }
            }
        }
        // Stores the index after the placeholder shift, which matches the spinner position the
        // dropdown highlights.
        selectedIndex = String.valueOf(index);
    }

    /**
     * Returns the selected display text. With nothing selected it returns the first item, or ""
     * when items is empty.
     */
    public String getText() {
        String text = spinner.getSelectedItem() + "";
        if (spinner.getSelectedItem() == null)
            text = items.isEmpty() ? "" : null;
        if (text == null)
            return items.get(0);
        else return text;
    }

    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    public TemplateResolver getVariable() {
        return variable;
    }

    // replaces every [field] of the display pattern with the field's value
    String formatRow(String dp, JSONObject fields) {
        // Example: pattern "[code] - [name]" with {code:"7", name:"Red"} splits into "", "code] -
        // " and "name]" and yields "7 - Red". A field missing from the row drops both its value
        // and the text that follows its bracket.
        String disply[] = dp.split("\\[");
        String ard = "";
        for (int m = 0; m < disply.length; m++) {
            if (disply[m].indexOf("]") > -1) {
                String field = disply[m].substring(0, disply[m].indexOf("]"));
                try {
                    if (fields.has(field)) {
                        ard += fields.getString(field) + disply[m].substring(disply[m].indexOf("]") + 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ard += disply[m];
            }
        }
        return ard;
    }

    /**
     * Resolves dynamic or placeholder text, localizes it, sets it as the base value and saves its
     * value to the page. It also receives the TemplateResolver results from setupVariable, and
     * always returns 1.
     */
    public int setItemValue(String textValue, DataPageLayout pageContext) {
        if (textValue != null && TemplateResolver.isDynamic(textValue)) {
            textValue = TemplateResolver.resolve(textValue, properties);
        } else if (textValue != null && PageUtils.containsPlaceholder(textValue)) {
            textValue = PageUtils.resolveExpression(pageContext.getPageData(), textValue, null);
        }
        textValue = AppMgr.getInstance().localize(textValue);
        baseProperties.setValue(textValue);
        saveSelectedValue(pageContext, textValue);
        return 1;
    }

    /**
     * Looks up the value whose display text equals textValue, ignoring case, calls
     * removeUpdatedKey for the combo name and writes that value under it. Text with no entry, such
     * as the placeholder, writes nothing, so the page keeps its previous value.
     */
    void saveSelectedValue(DataPageLayout pageContext, String textValue) {
        if (pageContext == null) {
            return;
        }
        for (Map.Entry entry : valueMap.entries()) {
            try {
                if (entry.getValue() != null && entry.getValue().toString().equalsIgnoreCase(textValue)) {
                    pageContext.removeUpdatedKey(comboName2);
                    pageContext.putPageData(comboName2, new NSString(entry.getKey().toString()));
                    return;
                }
            } catch ( Exception e) {
            }
        }
    }

    /**
     * Moves the spinner without running the listener and writes the selected entry's value to the
     * page. With isDynamicVar false it stops there; with true it also calls selectIndex, which
     * removes the placeholder and runs OnSelect and the gadget events.
     */
    public void setSelectionIndex(String index, boolean isDynamicVar) {
        if(comboName2.equalsIgnoreCase("ComboBox_house_area")){
            System.out.println("MobComboBox.MobComboBox");
        }
        if (Integer.parseInt(index) != spinner.getSelectedItemPosition()) {
            // ignoreSelection is set only on this branch, where the position changes and the
            // listener would otherwise call selectIndex.
            ignoreSelection = true;
            spinner.setSelection(Integer.parseInt(index));
            setItemValue(getText(), pageContext);//to set the value in the datastructure
            if (!isDynamicVar) {
                return;
            }
        } else {
            setItemValue(getText(), pageContext);//to set the value in the datastructure
            if (!isDynamicVar) {
                return;
            }
        }
        selectIndex(index);
    }

    //SET MAIN VALUE FOR COMBO dynamic controls
    private void registerMainValueListener() {
        // Lets page code set the combo by value. It returns -1 for null or non-string values.
        // While actionBusy is set, it only stores the value in the page data and returns 444.
        // Otherwise it selects the matching entry through the dynamic path and returns 1.
        baseProperties.setValueListener(new BaseProperties.mainValueListener() {
            @Override
            public int resolve(DataPageLayout page, Object value) {
                try {
                    Logger.log("MobComboBox-setMainValue", "-uinamre-" + comboName2 + " Before null" + value);
                    if (value == null)
                        return -1;
                    String selectedValue;
                    try {
                        selectedValue = (String) value;
                        Logger.log("MobComboBox-setMainValue", "-uinamre-" + comboName2 + " Before text null" + selectedValue);
                    } catch (Exception e) {
                        Logger.log("MobComboBox-setMainValue", "exception" + e.getMessage());
                        return -1;
                    }
                    if (selectedValue == null)
                        return -1;
                    if (actionBusy) {
                        MobComboBox.this.pageContext.putPageData(comboName2, new NSString(selectedValue));
                        return 444;//444 to do not take action
                    }
                    int count = 0;// fail safe ..like if this combo is remote and selectedValue is not available.
                    try {

                        for (int i = 0; i < items.size(); i++) {
                            String item = items.get(i);
                            // valueMap.get returns a list, so its text is bracketed. For example,
                            // key "7" with display "Red" gives "[Red]", which is stripped to "Red"
                            // and compared with each item. A key with several display texts does
                            // not match, and when nothing matches position 0 is selected.
                            if (item.trim().equalsIgnoreCase(("" + valueMap.get(selectedValue)).trim().replaceAll("\\[", "").replaceAll("\\]", ""))) {
                                count = i;
                                break;
                            }
                            count = 0;
                        }
                        // Kept as initialValue so that a later remote response preselects this
                        // value.
                        initialValue = selectedValue;
                    } catch (Exception e) {
                    }
                    if (selectedValue != null) {
                        mainValueSet = true;
                        remoteOk = false;
                    }
                    Logger.log("MobComboBox-setMainValue", "-uinamre-" + comboName2 + " count " + count);
                    if(comboName2.equalsIgnoreCase("ComboBox_house_area")){
                        System.out.println("MobComboBox.MobComboBox");
                    }
                    // Uses the dynamic path, so OnSelect and the gadget events run for the new
                    // selection.
                    setSelectionIndex(String.valueOf(count), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 1;
            }
        });
    }


    /**
     * Reads the background, font, border and corner settings. backgroundAlpha is the alpha number
     * rounded up, so any positive alpha counts as visible. Without a font dictionary, the font
     * defaults to size 12, left alignment and font.weight set to Color.BLACK, which the adapter
     * uses as the text color.
     */
    private void setProperties(NSDictionary property) {
        if (property.containsKey("backgroundColor")) {
            backgroundAlpha = (int) Math.ceil(((NSNumber) (((NSDictionary) property.objectForKey("backgroundColor")).objectForKey("alpha"))).doubleValue());
            backgroundColor = ViewAttributes.getBackgroundColor(property, 0);
        }
        if (property.containsKey("font")) {
            font = PageUtils.parseFont((NSDictionary) property.objectForKey("font"));
            if (property.containsKey("verticalAlignment")) {
                String stylesStr = PageUtils.getStringValue(property, "verticalAlignment");
                // The vertical alignment is combined with font.family into a single gravity value.
                font.alignment = PageUtils.parseCombinedGravity(stylesStr, font.family);
            } else {
                font.alignment = Gravity.LEFT;
            }
        } else {
            font = new UIAttributes.Font();
            font.size = 12;
            font.family = "center";
            font.alignment = Gravity.LEFT;
            font.weight = Color.BLACK;
        }
        if (property.containsKey("borderWeight")) {
            borderWeight = ViewAttributes.readInt(property, "borderWeight");
        }
        if (property.containsKey("borderColor")) {
            borderAlpha = ViewAttributes.readInt((NSDictionary) property.objectForKey("borderColor"), "alpha");
            borderColor = ViewAttributes.getBorderColor(property, 0);
        }
        if (property.containsKey("cornerRadius")) {
            cornerRadius = ViewAttributes.readInt(property, "cornerRadius");
        }
    }

    /**
     * Keeps only the OnSelect array from the actions dictionary; other action keys are not stored
     * here.
     */
    private void setActionProperties(NSDictionary actions) {
        for (String key : actions.allKeys()) {
            if (key.contentEquals("OnSelect")) {
                this.actions.put(key, (NSArray) actions.objectForKey(key));
            }
        }
    }

    /**
     * Besides reading the actions and initialValue, this builds the background. With a visible
     * border it uses three layers (border stroke, background inset by borderWeight, empty top
     * layer) plus equal padding. With only a background, it uses an inset rounded fill when the
     * corner radius is positive and a plain color otherwise.
     */
    private void applyStyles(NSDictionary map, DataPageLayout pageContext) {
        if (map.containsKey("actions")) {
            setActionProperties((NSDictionary) map.objectForKey("actions"));
        }
        if (map.containsKey("fieldname")) {
            String fieldName = PageUtils.getStringValue(map, "fieldname");
            PageUtils.resolveExpression(pageContext.getPageData(), fieldName, map);
        }
        if (map.containsKey("initialValue")) {
            initialValue = PageUtils.getStringValue(map, "initialValue");
            if (PageUtils.containsPlaceholder(initialValue)) {
                String key = PageUtils.resolveExpression(pageContext.getPageData(), initialValue, map);
                initialValue = key;
            } else if (TemplateResolver.isDynamic(initialValue)) {
                String key = TemplateResolver.resolve(initialValue, null);//single item..pass NULL
                initialValue = key;
            }
        }
        if (map.containsKey("borderWeight"))
            this.borderWeight = ViewAttributes.readInt(map, "borderWeight");
        // The corner radius is scaled to the page frame before use.
        float round = ScreenMetrics.getInstance().scaleHeightWithFrameBars(cornerRadius,
                pageContext.getFrame());
        if (this.borderAlpha > 0
                && this.borderWeight > 0) {

            int[] colors = new int[]{backgroundColor, backgroundColor,
                    backgroundColor};
            int[] colors1 = new int[]{0, 0,
                    0};
            GradientDrawable mGradientDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, colors);
            GradientDrawable mGradientDrawable1 = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, colors1);
            GradientDrawable mGradientDrawable2 = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0,
                    0});
            mGradientDrawable.setCornerRadius(round);
            mGradientDrawable1.setCornerRadius(round);
            mGradientDrawable1.setSize(this.borderWeight, this.borderWeight);
            mGradientDrawable1.setStroke(this.borderWeight, this.borderColor);
            Drawable[] drawables = new Drawable[]{mGradientDrawable1,
                    new InsetDrawable(mGradientDrawable,
                            this.borderWeight, this.borderWeight,
                            this.borderWeight, this.borderWeight) , mGradientDrawable2};


            this.setPadding(this.borderWeight, this.borderWeight,
                    this.borderWeight, this.borderWeight);
            LayerDrawable drawable = new LayerDrawable(drawables);
            ImageLoader.setViewBackground(this, drawable);

        } else if (this.backgroundAlpha > 0 && this.borderWeight > 0) {
            // Background with a border weight but no border alpha: the same three layers, with the
            // border layer filled and stroked in borderColor.
            GradientDrawable mGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{backgroundColor, backgroundColor, backgroundColor});
            GradientDrawable mGradientDrawable1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{this.borderColor, this.borderColor, this.borderColor});
            GradientDrawable mGradientDrawable2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0, 0});
            mGradientDrawable.setCornerRadius(round);
            mGradientDrawable1.setCornerRadius(round);
            mGradientDrawable1.setSize(borderWeight,
                    borderWeight);
            mGradientDrawable1.setStroke(this.borderWeight, this.borderColor);
            Drawable[] drawables = new Drawable[]{mGradientDrawable1, new InsetDrawable(mGradientDrawable, this.borderWeight, this.borderWeight, this.borderWeight, this.borderWeight) , mGradientDrawable2};
            this.setPadding(borderWeight, borderWeight, borderWeight, borderWeight);
            LayerDrawable drawable = new LayerDrawable(drawables);
            ImageLoader.setViewBackground(this, drawable);
        } else if (this.backgroundAlpha > 0 && this.borderWeight == 0) {
            if (round > 0) {
                // A rounded fill gets a one-pixel inset. Setting borderWeight to 1 also stops
                // applyBackground from painting a plain color over the rounded drawable.
                this.borderWeight = 1;

                GradientDrawable mGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{backgroundColor, backgroundColor, backgroundColor});
                GradientDrawable mGradientDrawable2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0, 0});
                mGradientDrawable.setCornerRadius(round);
                Drawable[] drawables = new Drawable[]{new InsetDrawable(mGradientDrawable, borderWeight, borderWeight, borderWeight, borderWeight) , mGradientDrawable2};
                this.setPadding(borderWeight, borderWeight, borderWeight, borderWeight);
                LayerDrawable drawable = new LayerDrawable(drawables);
                ImageLoader.setViewBackground(this, drawable);
            } else {
                this.setBackgroundColor(backgroundColor);
            }
        }

        // SelectedIndex, when given, becomes the starting selection that the constructor applies.
        if (map.containsKey("SelectedIndex")) {
            selectedIndex = PageUtils.getStringValue(map, "SelectedIndex");
        }
    }

    private void applyBackground() {
        if (this.backgroundAlpha > 0 && borderWeight == 0)
            this.setBackgroundColor(backgroundColor);
    }

    // stores and returns the first character of the last match of pwCount in pw
    public String lastMatchChar(String pw, String pwCount)
    {
        Pattern ptr = Pattern.compile(pwCount);
        Matcher matcher = ptr.matcher(pw);
        // Each match overwrites sortOrder, so the last match wins; with no match, the earlier
        // sortOrder is returned unchanged. Example: the pattern \[[\]] on "a[]b[]" matches at 1
        // and 4 and returns "[".
        while (matcher.find()) {
            System.out.print("Start index: " + matcher.start());
            System.out.print(" End index: " + matcher.end());
            sortOrder = Character.toString(pw.charAt(matcher.start()));
        }
        return sortOrder;
    }

    //Action Implementation
    private HashMap<String, NSArray> actions = new HashMap<String, NSArray>();

    /**
     * Runs the action array held in TableDefCache under pageName-comboName, the key the
     * constructor clears. It is called from processPendingRequest once no remote refresh is busy.
     * Both exceptions and errors are logged.
     */
    void executeHeldActions() {
        try {
            NSArray actionMsg = TableDefCache.getInstance().get(pageContext.getPageName() + "-" + comboName2);
            if (actionMsg != null && actionMsg.count() > 0) {
                new ActionRunner(actionMsg).runAll();
            }
        } catch (Exception e) {
            Logger.log("Excep-executeHoldedSMVaction", e.getMessage());
        } catch (Error e) {
            Logger.log("Error-executeHoldedSMVaction", e.getMessage());
        }
    }

    /**
     * Replays the oldest queued refreshItems call with its stored arguments, or clears actionBusy
     * when the queue is empty. Held actions run only if actionBusy is still false afterwards; a
     * replayed remote refresh sets it again, which holds them back.
     */
    private void processPendingRequest() {
        if (!pendingRequests.isEmpty()) {
            HashMap<String, Object> request = pendingRequests.poll();
            refreshItems((String) request.get("where"), (String) request.get("remoteOrder"),
                    (NSDictionary) request.get("originalAction"),
                    (Boolean) request.get("isRemoteCall"));
        } else {
            actionBusy = false;
        }
        if (!actionBusy) {
            this.executeHeldActions();
        }
    }

    /**
     * Listener shared by every adapter. A set ignoreSelection consumes one call; any other call
     * passes the position to selectIndex.
     */
    public AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(comboName2.equalsIgnoreCase("ComboBox_house_area")){
                System.out.println("MobComboBox.MobComboBox");
            }
            if (ignoreSelection) {
                ignoreSelection = false;
            } else {
                selectIndex(String.valueOf(position));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

}
