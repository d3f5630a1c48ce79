/*
 * Shows a list of plist dictionaries as transparent, flat card cells in a RecyclerView, all sized
 * and built from one shared layout dictionary holding "dataarray", "padding", "frame" and
 * "direction". onCreateViewHolder wraps a new CardView in a TextViewHolder, whose constructor sets
 * the card's size and prepares either field definitions in fieldItems (when an action handler is
 * given) or prebuilt views in rowData. onBindViewHolder fills each holder's RelativeLayout once,
 * through MobListUtils.addRowViews, with either rowData or views that buildRows creates from
 * fieldItems. In infinite mode the adapter reports Integer.MAX_VALUE items and maps each position
 * back onto the real list by modulo.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import c.d.a.a_2;

import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.listandtableview.RecordHolder;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.ViewFactory;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;

import java.util.ArrayList;
import java.util.List;

public class TextRecyclerAdapter extends RecyclerView.Adapter<TextRecyclerAdapter.TextViewHolder> {
    private List<NSDictionary> items;
    private Context context;
    private NSDictionary layoutConfig;
    private a_2 actionHandler;
    private DataPageLayout page;
    private ArrayList<Object> rowData;
    private RelativeLayout container;
    protected ArrayList<NSDictionary> fieldItems;

    /**
     * Taken from the list size in the constructor; setItems does not change it, so the modulo in
     * onBindViewHolder keeps using the size the adapter was created with.
     */
    private int itemCount = 0;
    /**
     * When true, getItemCount returns Integer.MAX_VALUE and bound positions wrap around the item
     * list.
     */
    boolean infinite = false;
    /**
     * Reads layoutConfig, page, context and actionHandler from the enclosing adapter, so every
     * card gets the same size and field set.
     */
    public class TextViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout container;

        public TextViewHolder(View root) {
            super(root);
            CardView cv = (CardView) root;
            boolean hasdataarray = layoutConfig.containsKey("dataarray");
            NSObject[] array = null;

            // Only the first entry of "dataarray" is used, for gap, columns and Fields alike.
            if (hasdataarray) array = ((NSArray)layoutConfig.get("dataarray")).getArray();
            NSDictionary dataarray = (NSDictionary) array[0];
            // Parsed as a double and then truncated, so a gap of "8.5" becomes 8 before scaling.
            int gap = (int) Double.parseDouble(dataarray.get("gap").toString());
            int gapinPixels = 0;
            int column = Integer.parseInt(dataarray.get("columns").toString());
            NSDictionary Padding = (NSDictionary)layoutConfig.get("padding");
            int pRight = (int) Double.parseDouble(Padding.get("right").toString());
            int pLeft = (int) Double.parseDouble(Padding.get("left").toString());
            NSDictionary framewidth = (NSDictionary)layoutConfig.get("frame");
            int itemwidth = (int) Double.parseDouble(framewidth.get("width").toString());
            int newrevisedHalfScreenWidth = itemwidth;

            float itemQuarterWidth1=0;
            // The frame width, gap and paddings are design units, scaled to pixels for the page
            // orientation before any arithmetic.
            newrevisedHalfScreenWidth = ScreenMetrics.getInstance().scaleWidth(newrevisedHalfScreenWidth, page.getPageOrientation());
            gapinPixels = ScreenMetrics.getInstance().scaleWidth(gap, page.getPageOrientation());
            pRight = ScreenMetrics.getInstance().scaleWidth(pRight, page.getPageOrientation());
            pLeft = ScreenMetrics.getInstance().scaleWidth(pLeft, page.getPageOrientation());
            // Per-card width: scaled frame width minus both paddings and the gaps between columns,
            // divided by the column count. Example: width 1000, left 20, right 20, gap 10, 3
            // columns gives (1000 - (40 + 20)) / 3 = 313.33, used as 313 px.
            itemQuarterWidth1 = (float) (newrevisedHalfScreenWidth - (pLeft + pRight + ((column - 1) * gapinPixels))) / column;


            int currentHeight = ScreenMetrics.getInstance().getCurrentHeight();
            int currentWidth = ScreenMetrics.getInstance().getCurrentWidth();

            FrameLayout.LayoutParams lp = null;
            // A "Vertical" direction makes each card fill the parent's width and wrap its height;
            // any other direction uses the computed width at full height.
            if (layoutConfig.get("direction").toString() != null && layoutConfig.get("direction").toString().equalsIgnoreCase("Vertical")) {
                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            } else if (currentHeight <= 1080 && currentWidth > 1700) {
                lp = new FrameLayout.LayoutParams((int) itemQuarterWidth1, FrameLayout.LayoutParams.MATCH_PARENT);
                // Half the gap on each side, so two neighbouring cards are one full gap apart;
                // both horizontal branches set the same size and margins.
                lp.setMargins(gapinPixels / 2, 0, gapinPixels / 2, 0);
            } else {
                lp = new FrameLayout.LayoutParams((int) (itemQuarterWidth1), FrameLayout.LayoutParams.MATCH_PARENT);
                lp.setMargins(gapinPixels / 2, 0, gapinPixels / 2, 0);
            }

            root.setLayoutParams(lp);
            //CardView
            cv.setCardBackgroundColor(Color.TRANSPARENT);
            cv.setCardElevation(0);
            NSObject[] defs = null;
            // Without "Fields", defs stays null and no field definitions are available.
            if (dataarray.containsKey("Fields")) {
                defs = ((NSArray) dataarray.get("Fields")).getArray();
            }

            // With an action handler, only field definitions are kept and views are built at bind
            // time in buildRows. Without one, a single rowData list is built here. rowData and
            // container are set per holder; rowData is an adapter field, so each holder replaces it.
            if (actionHandler != null) {
                collectUiParts(defs);
            } else {
                rowData = ViewFactory.buildViewsDefault(context, defs, false, false, page);
            }
            // The holder's own container, which onBindViewHolder fills; it is placed inside the
            // card.
            container = new RelativeLayout(context);
            RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(linearParams);
            cv.addView(container);
        }
    }

    public TextRecyclerAdapter(List<NSDictionary> items, NSDictionary layout, DataPageLayout page, Context context, a_2 handler, boolean infinite) {
        this.items = items;
        // items must be non-null, as its size is read here.
        this.itemCount = items.size();
        this.layoutConfig = layout;
        this.page = page;
        this.context = context;
        fieldItems = new ArrayList<NSDictionary>();
        this.actionHandler = handler;
        this.infinite = infinite;
    }

    /**
     * Collects one definition per field: the first element of its "uiParts" array when that key is
     * present, otherwise the field itself; an empty "uiParts" array adds nothing. The list is
     * cleared first, so building a new holder does not duplicate entries. Any exception, such as a
     * null defs or a failed cast, is printed and leaves whatever was added before it.
     */
    private void collectUiParts(NSObject[] defs) {
        fieldItems.clear();
        try {
            int i = 0;
            int ns = defs.length;
            NSDictionary item = null;
            for (i = 0; i < ns; i += 1) {
                item = (NSDictionary) defs[i];
                if (item.containsKey("uiParts")) {
                    NSArray arrayValue = (NSArray) item.get("uiParts");
                    if (arrayValue.count() > 0) {
                        item = (NSDictionary) arrayValue.getArray()[0];
                        fieldItems.add(item);
                    }
                } else {
                    fieldItems.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CardView cardView = new CardView(parent.getContext());
        cardView.setCardBackgroundColor(Color.TRANSPARENT);
        cardView.setMaxCardElevation(0);
        cardView.setCardElevation(0);
        // Compat padding with zero elevation keeps the card's inset spacing while showing no
        // shadow.
        cardView.setUseCompatPadding(true);
        cardView.setPreventCornerOverlap(true);
        TextViewHolder holder = new TextViewHolder(cardView);
        return holder;
    }

    private void fillLayout(RelativeLayout container, Context context, NSDictionary dataArray) {
        ArrayList<Object> uiList = buildRows(context, dataArray);
        if (uiList != null) {
            // Row views are added with the page's current data dictionary alongside this item's
            // data.
            MobListUtils.addRowViews(container, uiList, dataArray, page.getPageData(), page, true);
        }
    }

    @Override
    public void onBindViewHolder(final TextViewHolder holder, int i) {
        NSDictionary dataarray = null;
        int position;
        // In endless mode the adapter position wraps around the real item list
        if (infinite && itemCount > 0) {
            // Example: with 5 items, adapter position 12 maps to 12 % 5 = 2.
            position = i % itemCount;
        } else {
            position = i;
        }
        // A holder that is never recycled keeps its position, so a container that already has
        // children is known to be filled and is skipped below.
        holder.setIsRecyclable(false);
        RelativeLayout container = holder.container;
        boolean isextra = false;
        if (container.getChildCount() == 0) {
            // Positions past the end of the list leave the card empty.
            if (items.size() > position) {
                dataarray = items.get(position);
                // An item with "extra" set to "true" gets field views built with no item data.
                if (dataarray.containsKey("extra") && dataarray.get("extra").toString().equalsIgnoreCase("true")) {
                    isextra = true;
                }
                if (isextra) {
                    fillLayout(container, context, null);
                } else if (rowData != null && rowData.size() > 0) {

                    // The value is stored into the page data before addRowViews, which receives
                    // that same page data.
                    if (dataarray.containsKey("imagebutton")) {
                        page.putPageData("imagebutton", new NSString(PageUtils.getStringValue(dataarray, "imagebutton")));
                    }
                    MobListUtils.addRowViews(container, rowData, dataarray, page.getPageData(), page, true);
                } else {
                    // Path used when an action handler was given or no default views were built:
                    // views come from fieldItems and this item's data.
                    fillLayout(container, context, dataarray);
                }
            }
        }
    }

    public void setItems(List<NSDictionary> items) {
        this.items = items;
    }


    @Override
    public int getItemCount() {
        if (!infinite) {
            return items.size();
        } else {
            // Integer.MAX_VALUE lets the list scroll endlessly; the real item comes from the
            // modulo in onBindViewHolder.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Builds one view per field definition, each with a fresh RecordHolder, the action handler,
     * the page and this item's data; fields for which createFieldView returns null are left out,
     * so the result may be shorter than fieldItems but is never null.
     */
    private ArrayList<Object> buildRows(Context context, NSDictionary dataarray) {

        ArrayList<Object> uiList = new ArrayList<Object>();

        int i;
        for (i = 0; i < fieldItems.size(); i++) {
            RecordHolder holder = new RecordHolder();
            Object o = MobListUtils.createFieldView(fieldItems.get(i), holder, actionHandler, null, page, dataarray, null, -1, 1);
            if (o != null) {
                uiList.add(o);
            }
        }
        return uiList;
    }

}
