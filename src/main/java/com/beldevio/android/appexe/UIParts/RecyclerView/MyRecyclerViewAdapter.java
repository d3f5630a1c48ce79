/*
 * Adapts a list of plist row dictionaries to a RecyclerView, turning each non-null entry into a
 * styled row and each null entry into a loading row. The constructor reads the first page-details
 * dictionary once to choose the row layout, colors, height, text templates and the action arrays
 * for accessory taps, row selection and horizontal flicks. onBindViewHolder then paints the row
 * background, sizes the row, sets up the accessory button and fills the content for the chosen
 * layout, and it runs the page's after-view actions on every bind. A touch on a row stores its
 * adapter position in the shared selectedPosition field. The gesture listener and the accessory
 * handler read that field to copy the row's data into the current page before they send actions.
 */
package com.beldevio.android.appexe.UIParts.RecyclerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import c.d.a.a_2;

import com.beldevio.android.appexe.Actions.ActionRunner;
import com.beldevio.android.appexe.UIParts.listandtableview.RecordHolder;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.styles.StyleUtils;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.PageActionRegistry;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set from CellStyle in parsePageInfo, and compared against these layout ids in bindRow and
     * setupAccessoryView to pick the content setup and the accessory params.
     */
    private int rowLayoutId = R.layout.rowdefault;
    private LayoutInflater inflater;
    private List<NSDictionary> rowData;
    private ArrayList<NSDictionary> pageDetails;
    private Context context;
    private RecyclerView recyclerView;
    /**
     * Adapter position of the row touched last. The row touch listener and the accessory click
     * handler write it, and getSelectedRow and the gesture callbacks read it.
     */
    private int selectedPosition;
    /**
     * Holds the dictionaries of the Fields array of the first page-details entry and is filled
     * only for the custom layout. createCustomViews builds one view per entry for each row.
     */
    private ArrayList<NSDictionary> customFields = new ArrayList();
    /**
     * These arrays start empty, so a page with no actions dictionary still has non-null arrays to
     * send.
     */
    private NSArray accessoryTappedActions = new NSArray();
    private NSArray rowSelectedActions = new NSArray();
    private NSArray flickLeftToRightActions = new NSArray();
    private NSArray flickRightToLeftActions = new NSArray();
    private String accessoryType;
    /**
     * Read only when alternatingRowStyle is true. For its parity, an image dictionary that has a
     * filename key is used instead of the color.
     */
    private NSDictionary alternatingRowColor1 = new NSDictionary();
    private NSDictionary alternatingRowColor2 = new NSDictionary();
    private NSDictionary alternatingRowImage1 = new NSDictionary();
    private NSDictionary alternatingRowImage2 = new NSDictionary();
    private boolean alternatingRowStyle;
    private boolean repeatRowBackground;
    private int rowBackgroundColor;
    /**
     * Starts at -1, which as an ARGB int is opaque white, and is passed to
     * StyleUtils.getBackgroundColor as the fallback.
     */
    private int backgroundColor = -1;
    private String mainText;
    private String detailText;
    private NSDictionary mainImage;
    /**
     * Height before any per-page value. parsePageInfo replaces it with the scaled height key when
     * present, and bindRow can overwrite it on every bind, so it is shared across rows.
     */
    private int rowHeight = 70;
    private a_2 listPage;
    // blocks repeated row taps until the delayed reset runs
    private boolean clickLocked = false;

    /**
     * pageDetails must hold at least one dictionary, because the constructor and every bind read
     * index 0. parsePageInfo runs first because it sets rowLayoutId, and rowLayoutId decides
     * whether Fields is read. For the custom layout that key must hold an array of dictionaries,
     * or the casts throw.
     */
    public MyRecyclerViewAdapter(List<NSDictionary> data, ArrayList<NSDictionary> pageDetails, Context context, RecyclerView recycler, String inputType, DataPageLayout page, a_2 mobListPage) {
        this.inflater = LayoutInflater.from(context);
        this.rowData = data;
        this.pageDetails = pageDetails;
        this.context = context;
        this.recyclerView = recycler;
        this.listPage = mobListPage;
        this.clickLocked = false;
        parsePageInfo(this.pageDetails.get(0), page);

        if (this.rowLayoutId == R.layout.blanklist) {
            NSObject[] rowInHeight = ((NSArray) this.pageDetails.get(0).objectForKey("Fields")).getArray();
            // The list is cleared first so that it holds exactly the entries of Fields.
            this.customFields.clear();
            for (NSObject hi : rowInHeight) {
                this.customFields.add((NSDictionary) hi);
            }
        }

    }

    /**
     * Returns the attached row view at adapter position selectedPosition, or null. The cast
     * requires that child to be a RelativeLayout.
     */
    public RelativeLayout getSelectedRow() {
        RecyclerView.ViewHolder selectedHolder = this.recyclerView.findViewHolderForAdapterPosition(this.selectedPosition);
        return selectedHolder == null ? null : (RelativeLayout) selectedHolder.itemView;
    }

    /**
     * Returns the adapter's own list, so a change made by the caller reaches later binds.
     */
    public ArrayList<NSDictionary> getFieldDefs() {
        return this.customFields;
    }

    /**
     * Replaces the list without notifying the RecyclerView, so the caller must start a refresh for
     * the change to show.
     */
    public void setData(List<NSDictionary> data) {
        this.rowData = data;
    }

    /**
     * Swaps in the new list and reports every entry past endPosition as inserted. Example: with
     * endPosition 20 and a new list of 30, ten items are reported inserted at position 20.
     */
    public void updateRows(List<NSDictionary> rowCustomHeight, int startPosition, int endPosition) {
        this.rowData = rowCustomHeight;
        notifyItemRangeInserted(endPosition, this.rowData.size() - endPosition);
    }

    @Override
    public int getItemCount() {
        // The count includes null entries, which are shown as loading rows.
        return this.rowData.size();
    }

    // a null entry stands for the loading row
    @Override
    public int getItemViewType(int position) {
        return this.rowData.get(position) == null ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            // Regular rows stay out of the recycling pool unless the lowercased project name
            // contains the marker checked here.
            if (AppMgr.getInstance().getProjectName().toLowerCase().contains("exampleclient")){
                holder.setIsRecyclable(true);
            }else{
                holder.setIsRecyclable(false);
            }
            // The first page-details entry styles every row, and a new wrapper around the row
            // dictionary is built on each bind.
            bindRow(this.pageDetails.get(0), position, new a_2(this.rowData.get(position)), this.context, holder);
            // The after-view actions run after each row bind, so they fire once per bound row and
            // not once per page.
            runPageActions();
        } else if (holder instanceof LoadingViewHolder) {
            bindLoadingRow((LoadingViewHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 comes from a non-null row in getItemViewType and gets the configured row layout.
        // Any other type gets the loading layout.
        if (viewType == 0) {
            return new ViewHolder(this.inflater.inflate(this.rowLayoutId, parent, false));
        }
        View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
        return new LoadingViewHolder(view2);
    }

    private void bindLoadingRow(LoadingViewHolder loadingViewHolder, int position) {
    }

    /**
     * Styles one row in a fixed order: background, layout params, accessory button, then content
     * by layout id. The row layout must contain row_id with rowContents inside it, plus
     * rowEditIcon and rowAccIcon, because each is cast without a null check.
     */
    private void bindRow(NSDictionary pageInfo, int row, a_2 mobListPage, Context context, RecyclerView.ViewHolder holder) {
        View v = holder.itemView;
        RelativeLayout rlRow = (RelativeLayout) v.findViewById(R.id.row_id);
        RelativeLayout rlRowContent = (RelativeLayout) rlRow.findViewById(R.id.rowContents);
        ((ImageButton) v.findViewById(R.id.rowEditIcon)).setVisibility(8);

        if (this.alternatingRowStyle) {
            // Even positions use the first color or image and odd positions the second. Position 0
            // takes set 1, position 1 takes set 2, and position 2 takes set 1 again.
            if (row % 2 == 0) {
                NSDictionary alternatingRow1 = null;
                int colorCode3;
                if (!this.alternatingRowImage1.containsKey("filename")) {
                    alternatingRow1 = this.alternatingRowColor1;
                    colorCode3 = PageUtils.parseColor(alternatingRow1, 1);
                    this.rowBackgroundColor = colorCode3;
                    v.setBackgroundColor(colorCode3);
                } else {
                    String imagePath1 = PageUtils.getStringValue(this.alternatingRowImage1, "filename");
                    String imageExt1 = PageUtils.getStringValue(this.alternatingRowImage1, "fileext");

                    try {
                        // The asset path is filename, a dot, then fileext. A missing asset raises
                        // IOException, which is logged, and the view keeps whatever background it
                        // already had.
                        InputStream assetManager = AppExeMain.getInstance().getAssets().open(imagePath1 + "." + imageExt1);
                        // Drawable.createFromStream decodes the stream, and the cast to
                        // BitmapDrawable expects a bitmap image.
                        Bitmap bMap = ((BitmapDrawable) Drawable.createFromStream(assetManager, (String) null)).getBitmap();
                        assetManager.close();
                        BitmapDrawable bDrawable = new BitmapDrawable(context.getResources(), bMap);
                        // With rowBGImageRepeat set, the bitmap tiles in both directions instead
                        // of stretching across the row.
                        if (this.repeatRowBackground) {
                            bDrawable.setTileModeXY(android.graphics.Shader.TileMode.REPEAT, android.graphics.Shader.TileMode.REPEAT);
                        }
                        v.setBackground(bDrawable);
                    } catch (IOException e) {
                        Logger.e(e);
                    }
                }
            } else {
                int colorCode2;
                if (!this.alternatingRowImage2.containsKey("filename")) {
                    NSDictionary alternatingRow2 = alternatingRowColor2;
                    colorCode2 = PageUtils.parseColor(alternatingRow2, 1);
                    this.rowBackgroundColor = colorCode2;
                    v.setBackgroundColor(colorCode2);
                } else {
                    String imagePath2 = PageUtils.getStringValue(this.alternatingRowImage2, "filename");
                    String imageExt2 = PageUtils.getStringValue(this.alternatingRowImage2, "fileext");

                    try {
                        InputStream assetManager = AppExeMain.getInstance().getAssets().open(imagePath2 + "." + imageExt2);
                        Bitmap bMap = ((BitmapDrawable) Drawable.createFromStream(assetManager, (String) null)).getBitmap();
                        assetManager.close();
                        BitmapDrawable bDrawable = new BitmapDrawable(context.getResources(), bMap);
                        if (this.repeatRowBackground) {
                            bDrawable.setTileModeXY(android.graphics.Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        }
                        v.setBackground(bDrawable);
                    } catch (IOException e) {
                        Logger.e(e);
                    }
                }
            }
        } else {
            // Without alternating style, every row gets the single page background color.
            int var25 = this.backgroundColor;
            v.setBackgroundColor(var25);
        }

        Object parms;
        // A flexibleHeight of "true", in any case, makes rows wrap their content. Otherwise the
        // custom layout uses rowHeight as raw pixels, and the other layouts pass it through
        // PageUtils.dpToPx with a floor of 40.
        if (MobListUtils.flexibleHeight.equalsIgnoreCase("true")) {
            // -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height.
            parms = new FrameLayout.LayoutParams(-1, -2);
        } else {
            if (this.rowLayoutId == R.layout.blanklist) {
                parms = new FrameLayout.LayoutParams(-1, this.rowHeight);
            } else if (this.rowHeight < 40) {
                this.rowHeight = 40;
                parms = new LinearLayout.LayoutParams(-1, PageUtils.dpToPx(40.0F));
            } else {
                parms = new LinearLayout.LayoutParams(-1, PageUtils.dpToPx((float) this.rowHeight));
            }
        }

        v.setLayoutParams((ViewGroup.LayoutParams) parms);
        // The accessory is sized from rowHeight as it stands before the page height is read again
        // below.
        this.setupAccessoryView(rlRow, this.accessoryTappedActions, row, this.rowLayoutId, this.rowHeight, this.accessoryType);
        rlRowContent.setTag(v.getTag());
        // Re-reads the text templates, height and main image from the page dictionary on each
        // bind. These overwrite the shared fields, and the height is scaled here against the frame
        // of whichever page is current, so the next bind sizes its accessory from this value.
        a_2 rowMobListPage = new a_2(pageInfo);
        this.detailText = rowMobListPage.r("detailText");
        this.mainText = rowMobListPage.r("mainText");
        if (rowMobListPage.containsKey("height")) {
            this.rowHeight = ((NSNumber) rowMobListPage.objectForKey("height")).intValue();
            this.rowHeight = ScreenMetrics.getInstance().scaleHeightToFrame(this.rowHeight, PageUtils.getCurrentPage().getFrame());
        }

        if (rowMobListPage.containsKey("mainImage")) {
            this.mainImage = (NSDictionary) rowMobListPage.objectForKey("mainImage");
            String imagePath = PageUtils.getStringValue(this.mainImage, "filename");
        }

        // Dispatches on the layout id. Each setup method resolves its templates against the
        // row-data wrapper, not against the page dictionary.
        if (this.rowLayoutId == R.layout.rowdefault) {
            this.setupDefaultRow(rlRowContent, mobListPage, this.mainImage, this.mainText, this.rowHeight);
        } else if (this.rowLayoutId == R.layout.rowsubtitle) {
            this.setupSubtitleRow(rlRowContent, mobListPage, this.mainImage, this.mainText, this.rowHeight);
        } else if (this.rowLayoutId == R.layout.rowrightaligned) {
            this.setupRightAlignedRow(rlRowContent, mobListPage, this.mainText, this.rowHeight);
        } else if (this.rowLayoutId == R.layout.rowcontactform) {
            this.setupContactFormRow(rlRowContent, mobListPage, this.mainText, this.rowHeight);
        } else if (this.rowLayoutId == R.layout.blanklist) {
            this.setupCustomRow(rlRowContent, v.getContext(), mobListPage, row);
        }

    }

    /**
     * A template with a placeholder is expanded against the row data by
     * PageUtils.resolveExpression, other text is used as it is, and a null template leaves its
     * label text null.
     */
    private void setupContactFormRow(RelativeLayout row, NSDictionary mobListPage, String title, int height) {
        String tag1 = null;
        String tag2 = null;
        if (title != null) {
            if (PageUtils.containsPlaceholder(title)) {
                tag1 = PageUtils.resolveExpression(mobListPage, title, (NSDictionary) null);
            } else {
                tag1 = title;
            }
        }

        if (this.detailText != null) {
            if (PageUtils.containsPlaceholder(this.detailText)) {
                tag2 = PageUtils.resolveExpression(mobListPage, this.detailText, (NSDictionary) null);
            } else {
                tag2 = this.detailText;
            }
        }

        MobListUtils.setContactFormLabels(row, tag1, tag2, height);
    }

    /**
     * Builds one view per custom field definition and passes the views to MobListUtils.addRowViews
     * together with the current page and its page data.
     */
    private void setupCustomRow(RelativeLayout row, Context context, NSDictionary mobListPage, int rowId) {

        ArrayList<Object> objArray = createCustomViews(context, mobListPage, rowId);

        if (objArray != null) {
            MobListUtils.addRowViews(row, objArray, mobListPage, PageUtils.getCurrentPage().getPageData(), PageUtils.getCurrentPage(), false);
        }

    }

    /**
     * Resolves an optional image name and the main text template, then passes both to
     * MobListUtils.setDefaultRowLabel. An empty or missing filename gives a null image name.
     */
    private void setupDefaultRow(RelativeLayout row, NSDictionary mobListPage, NSDictionary imageObject, String title, int height) {
        String imageName = PageUtils.getStringValue(imageObject, "filename");
        String tag = null;
        if (imageName != null && imageName.length() > 0) {
            // a name in brackets refers to a field of the row data
            String tag1 = imageName.replace("[", "").replace("]", "");
            // Example: a filename of "[photo]" is stripped to "photo". If the row has a photo key,
            // that key's string value becomes the image name; otherwise the name stays "[photo]"
            // with its brackets.
            if (mobListPage.containsKey(tag1)) {
                imageName = PageUtils.getStringValue(mobListPage, tag1);
            }
        } else {
            imageName = null;
        }

        if (title != null) {
            if (PageUtils.containsPlaceholder(title)) {
                tag = PageUtils.resolveExpression(mobListPage, title, (NSDictionary) null);
            } else {
                tag = title;
            }
        }

        MobListUtils.setDefaultRowLabel(row, tag, imageName, height);
    }

    /**
     * Resolves the main and detail templates against the row data, the same way the contact-form
     * row does, for MobListUtils.setRightAlignedLabels.
     */
    private void setupRightAlignedRow(RelativeLayout row, NSDictionary mobListPage, String title, int height) {
        String tag = null;
        String tag2 = null;
        if (title != null) {
            if (PageUtils.containsPlaceholder(title)) {
                tag = PageUtils.resolveExpression(mobListPage, title, (NSDictionary) null);
            } else {
                tag = title;
            }
        }

        if (this.detailText != null) {
            if (PageUtils.containsPlaceholder(this.detailText)) {
                tag2 = PageUtils.resolveExpression(mobListPage, this.detailText, (NSDictionary) null);
            } else {
                tag2 = this.detailText;
            }
        }

        MobListUtils.setRightAlignedLabels(row, tag, tag2, height);
    }

    /**
     * Combines the bracketed image lookup of the default row with the detail template resolution
     * of the other layouts.
     */
    private void setupSubtitleRow(RelativeLayout row, NSDictionary mobListPage, NSDictionary imageObject, String title, int height) {
        String imageName = PageUtils.getStringValue(imageObject, "filename");
        String tag = null;
        String tag2 = null;
        if (imageName != null && imageName.length() > 0) {
            // a name in brackets refers to a field of the row data
            String tag1 = imageName.replace("[", "").replace("]", "");
            if (mobListPage.containsKey(tag1)) {
                imageName = PageUtils.getStringValue(mobListPage, tag1);
            }
        } else {
            imageName = null;
        }

        if (title != null) {
            if (PageUtils.containsPlaceholder(title)) {
                tag = PageUtils.resolveExpression(mobListPage, title, (NSDictionary) null);
            } else {
                tag = title;
            }
        }

        if (this.detailText != null) {
            if (PageUtils.containsPlaceholder(this.detailText)) {
                tag2 = PageUtils.resolveExpression(mobListPage, this.detailText, (NSDictionary) null);
            } else {
                tag2 = this.detailText;
            }
        }

        MobListUtils.setSubtitleLabels(row, tag, tag2, imageName, height);
    }

    /**
     * Sizes, styles and wires the accessory button. accessoryType is matched without regard to
     * case: Indicator, button and checkmark each show their own drawable, and any other value,
     * including null, hides the button. The click listener is attached in every case.
     */
    private void setupAccessoryView(View v, final NSArray callbackAccessoryTapped, int row, int custom, int rowheight, String accessoryType) {
        ImageButton accessoryView = (ImageButton) v.findViewById(R.id.rowAccIcon);
        // the accessory takes 15% of the row height, or 20 when that is below 40
        int size = (int) (rowheight * 0.15);
        // Example: a row height of 70 gives 10, so 20 is used. A height of 300 gives 45, which is
        // kept.
        if (size < 40) {
            size = 20;
        }
        ViewGroup.LayoutParams parms;
        // The right-aligned layout holds the button in a LinearLayout, so new LinearLayout params
        // are built. The other layouts reuse the button's existing params, which must be
        // RelativeLayout params.
        if (custom == R.layout.rowrightaligned) {
            parms = new LinearLayout.LayoutParams(size, size);
            ((LinearLayout.LayoutParams) parms).gravity = Gravity.CENTER_VERTICAL;
        } else {
            // Rule 0x000F is RelativeLayout.CENTER_VERTICAL, so the button is centered vertically
            // in the row.
            parms = (RelativeLayout.LayoutParams) accessoryView.getLayoutParams();
            parms.width = size;
            parms.height = size;
            ((RelativeLayout.LayoutParams) parms).addRule(0x000F);
        }
        accessoryView.setLayoutParams(parms);

        if (accessoryType != null && accessoryType.equalsIgnoreCase("Indicator")) {
            accessoryView.setBackgroundResource(R.drawable.disclosure00);
            accessoryView.setVisibility(View.VISIBLE);
        } else if (accessoryType != null && accessoryType.equalsIgnoreCase("button")) {
            accessoryView.setBackgroundResource(R.drawable.detail_disclosure00);
            accessoryView.setVisibility(View.VISIBLE);
        } else if (accessoryType != null && accessoryType.equalsIgnoreCase("checkmark")) {
            accessoryView.setBackgroundResource(R.drawable.checkbox_off);
            accessoryView.setVisibility(View.VISIBLE);
        } else {
            accessoryView.setVisibility(View.GONE);
        }

        accessoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finds the row that contains the tapped button and records its position. It then
                // copies that row into the current page, as the gesture listener does, before
                // sending the accessory actions with the argument 0x0002.
                MyRecyclerViewAdapter.this.selectedPosition = recyclerView.getChildAdapterPosition(recyclerView.findContainingItemView(view));
                // The first key returned by allKeys decides the branch below. A row with no keys
                // throws at this index.
                String DEF_KEY = rowData.get(selectedPosition).allKeys()[0];
                NSDictionary currentPageDeatils1;
                // getClass().equals matches NSDictionary exactly. Only then is the first key's value used
                // as page data instead of the whole row, and each of its keys also copied into the
                // page values.
                if (rowData.get(selectedPosition).objectForKey(DEF_KEY) != null && rowData.get(selectedPosition).objectForKey(DEF_KEY).getClass().equals(NSDictionary.class)) {
                    currentPageDeatils1 = (NSDictionary) rowData.get(selectedPosition).objectForKey(DEF_KEY);
                    PageUtils.getCurrentPage().setPageData(currentPageDeatils1);
                    for (String tagName : currentPageDeatils1.allKeys()) {
                        PageUtils.getCurrentPage().putDbData(tagName, currentPageDeatils1.objectForKey(tagName));
                    }
                } else {
                    PageUtils.getCurrentPage().setPageData(rowData.get(selectedPosition));
                    for (String tagName : rowData.get(selectedPosition).allKeys()) {
                        PageUtils.getCurrentPage().putDbData(tagName, rowData.get(selectedPosition).objectForKey(tagName));
                    }
                }

                if (MyRecyclerViewAdapter.this.accessoryTappedActions != null) {
                    ActionMgr.getInstance().sendActionMessage(MyRecyclerViewAdapter.this.accessoryTappedActions, 0x0002);
                }

            }
        });
    }

    /**
     * Runs once, at construction. Action keys are matched exactly and with case to four names,
     * other keys are ignored, and each matched value must be an NSArray.
     */
    private void parsePageInfo(NSDictionary pageData, DataPageLayout page) {
        a_2 pageInfo = new a_2(pageData);
        new NSDictionary();
        if (pageInfo.containsKey("actions")) {
            NSDictionary actions = (NSDictionary) pageInfo.objectForKey("actions");

            for (String action : actions.allKeys()) {
                if (action.contentEquals("accessoryButtonTappedForRowWithIndexPath")) {
                    this.accessoryTappedActions = (NSArray) actions.objectForKey(action);
                } else if (action.contentEquals("didSelectRowAtIndexPath")) {
                    this.rowSelectedActions = (NSArray) actions.objectForKey(action);
                } else if (action.contentEquals("flickLR")) {
                    this.flickLeftToRightActions = (NSArray) actions.objectForKey(action);
                } else if (action.contentEquals("flickRL")) {
                    this.flickRightToLeftActions = (NSArray) actions.objectForKey(action);
                }
            }
        }

        this.accessoryType = pageInfo.r("editingAccessoryType");
        if (pageInfo.containsKey("alternatingRowStyle")) {
            this.alternatingRowStyle = ((NSNumber) pageInfo.objectForKey("alternatingRowStyle")).boolValue();
        }

        if (pageInfo.containsKey("rowBGImageRepeat")) {
            this.repeatRowBackground = ((NSNumber) pageInfo.objectForKey("rowBGImageRepeat")).boolValue();
        }

        // The alternating colors and images are read only when alternatingRowStyle is set.
        // Otherwise these fields keep their empty dictionaries.
        if (this.alternatingRowStyle) {
            this.alternatingRowColor1 = pageInfo.q("alternatingRowColors1");
            this.alternatingRowColor2 = pageInfo.q("alternatingRowColors2");
            this.alternatingRowImage1 = pageInfo.q("alternatingRowImages1");
            this.alternatingRowImage2 = pageInfo.q("alternatingRowImages2");
        }

        // CellStyle is matched exactly. An unknown value maps to the default layout, and a missing
        // CellStyle keeps the field's initial default layout.
        String rowStyle = pageInfo.r("CellStyle");
        if (rowStyle != null) {
            if (rowStyle.contentEquals("default")) {
                this.rowLayoutId = R.layout.rowdefault;
            } else if (rowStyle.contentEquals("subtitle")) {
                this.rowLayoutId = R.layout.rowsubtitle;
            } else if (rowStyle.contentEquals("right-aligned")) {
                this.rowLayoutId = R.layout.rowrightaligned;
            } else if (rowStyle.contentEquals("contact-form")) {
                this.rowLayoutId = R.layout.rowcontactform;
            } else if (rowStyle.contentEquals("custom")) {
                this.rowLayoutId = R.layout.blanklist;
            } else {
                this.rowLayoutId = R.layout.rowdefault;
            }
        }


        this.backgroundColor = StyleUtils.getBackgroundColor(pageInfo, this.backgroundColor);
        this.detailText = pageInfo.r("detailText");
        this.mainText = pageInfo.r("mainText");
        // Here the height is scaled against this page's frame. bindRow scales against whichever
        // page is current at bind time.
        if (pageInfo.containsKey("height")) {
            this.rowHeight = ((NSNumber) pageInfo.objectForKey("height")).intValue();
            this.rowHeight = ScreenMetrics.getInstance().scaleHeightToFrame(this.rowHeight, page.getFrame());
        }

        if (pageInfo.containsKey("mainImage")) {
            this.mainImage = (NSDictionary) pageInfo.objectForKey("mainImage");
            String imagePath = PageUtils.getStringValue(this.mainImage, "filename");
        }

    }

    /**
     * Looks up the after-view actions by the current page's name and runs all of them when there
     * is at least one.
     */
    private void runPageActions() {
        NSArray pageActivity = PageActionRegistry.getInstance().getAfterViewActions(PageUtils.getCurrentPage().getPageName());
        if (pageActivity != null && pageActivity.count() > 0) {
            new ActionRunner(pageActivity).runAll();
        }

    }

    /**
     * Passes a clone of each field definition to MobListUtils.createFieldView, with a new
     * RecordHolder for each field. Null results are skipped, so the list can be shorter than
     * customFields.
     */
    private ArrayList<Object> createCustomViews(Context context, NSDictionary mobListPage, int row) {
        ArrayList<Object> onjArray = new ArrayList();
        Object obj;
        for (int i = 0; i < this.customFields.size(); ++i) {

            RecordHolder mobPage = new RecordHolder();
            obj = MobListUtils.createFieldView(customFields.get(i).clone(), mobPage, listPage, null, PageUtils.getCurrentPage(), mobListPage, this.rowData, row, 0);
            if (obj != null) {
                onjArray.add(obj);
            }
        }
        return onjArray;


    }

    /**
     * Turns gestures on a row into page data and actions. It relies on the row's touch listener
     * having set selectedPosition before the GestureDetector receives the event.
     */
    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // When vertical travel exceeds 250 px, false is returned only if horizontal travel
            // also exceeds 250 or vertical speed is under 200. Otherwise control falls through to
            // the superclass without copying data or sending flick actions. Shorter vertical
            // travel is handled as a horizontal flick.
            if (Math.abs(e1.getY() - e2.getY()) > 250) {
                if (Math.abs(e1.getX() - e2.getX()) > 250 || Math.abs(velocityY) < 200) {
                    return false;
                }
            } else {
                // The row is copied into the page before the speed check, so a slow horizontal
                // fling still updates the page data but sends no actions.
                String DEF_KEY = rowData.get(selectedPosition).allKeys()[0];
                NSDictionary currentPageDeatils1;
                if (rowData.get(selectedPosition).objectForKey(DEF_KEY) != null && rowData.get(selectedPosition).objectForKey(DEF_KEY).getClass().equals(NSDictionary.class)) {
                    currentPageDeatils1 = (NSDictionary) rowData.get(selectedPosition).objectForKey(DEF_KEY);
                    PageUtils.getCurrentPage().setPageData(currentPageDeatils1);
                    for (String tagName : currentPageDeatils1.allKeys()) {
                        PageUtils.getCurrentPage().putDbData(tagName, currentPageDeatils1.objectForKey(tagName));
                    }
                } else {
                    PageUtils.getCurrentPage().setPageData(rowData.get(selectedPosition));
                    for (String tagName : rowData.get(selectedPosition).allKeys()) {
                        PageUtils.getCurrentPage().putDbData(tagName, rowData.get(selectedPosition).objectForKey(tagName));
                    }
                }

                if (Math.abs(velocityX) < 200) {
                    return false;
                }

                // Example: a start at x 400 and an end at x 250 with velocityX -900 is a
                // right-to-left flick, because 400 - 250 = 150 exceeds 120. A move of only 100 px
                // sends nothing.
                if (e1.getX() - e2.getX() > 120) {
                    if (flickRightToLeftActions != null) {
                        ActionMgr.getInstance().sendActionMessage(MyRecyclerViewAdapter.this.flickRightToLeftActions, 2);
                    }
                } else if (e2.getX() - e1.getX() > 120) {
                    if (flickLeftToRightActions != null) {
                        ActionMgr.getInstance().sendActionMessage(MyRecyclerViewAdapter.this.flickLeftToRightActions, 2);
                    }
                }
            }

            // The base SimpleOnGestureListener implementation returns false.
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Any exception on this path is logged, and the tap is still reported as handled.
            try {
                String DEF_KEY = rowData.get(selectedPosition).allKeys()[0];
                NSDictionary currentPageDeatils;
                if (rowData.get(selectedPosition).objectForKey(DEF_KEY) != null && rowData.get(selectedPosition).objectForKey(DEF_KEY).getClass().equals(NSDictionary.class)) {
                    currentPageDeatils = (NSDictionary) rowData.get(selectedPosition).objectForKey(DEF_KEY);
                    // For projects whose name contains the marker, the row goes only to
                    // setRowClickPageData. Other projects set the page data and copy each key into
                    // the page values.
                    if (AppMgr.getInstance().getProjectName().toLowerCase().contains("exampleclient")) {
                        PageUtils.getCurrentPage().setRowClickPageData(currentPageDeatils);
                    }else {
                        PageUtils.getCurrentPage().setPageData(currentPageDeatils);
                        for (String tagName : currentPageDeatils.allKeys()) {
                            PageUtils.getCurrentPage().putDbData(tagName, currentPageDeatils.objectForKey(tagName));
                        }
                    }
                } else {
                    if (AppMgr.getInstance().getProjectName().toLowerCase().contains("exampleclient")){
                        PageUtils.getCurrentPage().setRowClickPageData(rowData.get(selectedPosition));
                    }else {
                        PageUtils.getCurrentPage().setPageData(rowData.get(selectedPosition));
                        for (String tagName : rowData.get(selectedPosition).allKeys()) {
                            PageUtils.getCurrentPage().putDbData(tagName, rowData.get(selectedPosition).objectForKey(tagName));
                        }
                    }
                }

                if (rowSelectedActions != null) {
                    // The page data above is updated even on a locked tap, and only the actions
                    // are held back. A Handler posts the unlock 2000 ms later, so a double tap
                    // sends the actions once. A Handler built with no arguments uses the current
                    // thread's Looper.
                    if (!clickLocked) {
                        clickLocked = true;
                        if (AppMgr.getInstance().getProjectName().toLowerCase().contains("exampleclient")){
                            // For marker projects the action message carries a third argument, 1.
                            ActionMgr.getInstance().sendActionMessage(rowSelectedActions, 2, 1);
                        }else {
                            ActionMgr.getInstance().sendActionMessage(rowSelectedActions, 2);
                        }
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                clickLocked = false;
                            }
                        };
                        handler.postDelayed(runnable, 2000);
                    }
                }
            } catch (Exception e1) {
                Logger.e(e1);
            }
            return true;

        }
    }

    /**
     * Each row view gets its own GestureDetector. The touch listener records the row's adapter
     * position before passing on the event, and returning true consumes every touch so the
     * detector sees the whole gesture.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v) {
            super(v);
            final GestureDetector b = new GestureDetector(AppExeMain.getInstance(), new MyRecyclerViewAdapter.SwipeGestureListener());
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    selectedPosition = recyclerView.getChildAdapterPosition(view);
                    b.onTouchEvent(event);
                    return true;
                }
            });
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        /**
         * Binding adds nothing to this holder, so the loading row shows item_loading exactly as
         * inflated.
         */
        public LoadingViewHolder(View v) {
            super(v);
            ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }
}
