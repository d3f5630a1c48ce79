/*
 * Builds a sectioned list of rows from a plist description and places the sections in the list
 * view. When the list is not grouped, the constructor applies table properties and calls
 * buildRows. buildRows asks createSection for each group's container of rows and frames it with an
 * optional title and footer. createSection resets the per-row templates and actions, lets
 * applyProperties fill them from the row's dictionary, and then inflates and fills the row layout.
 * bindTouchListener tags each row with a RouteInfo and stores it in selectedTag on every touch, so
 * SwipeGestureListener can report taps and flings for that row to rowListener.
 */
package com.beldevio.android.appexe.UIParts.ListFactory;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;
import com.dd.plist.NSDictionary;

import com.beldevio.android.appexe.Actions.ElementAction;
import com.beldevio.android.appexe.UIParts.BaseProperties;
import com.beldevio.android.appexe.UIParts.MobUIProperty;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.listandtableview.RouteInfo;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.ViewFactory;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.util.ArrayList;

public class CellListView extends ListBaseView {

  private DataPageLayout pageConfig;

  private NSArray fieldList;

  /** Data the page binds against; it is registered as the page's data when the list is built. */
  private NSDictionary pageData;

  /**
   * When grouped is true, the rows are shown through showAccordian with no record map and
   * buildRows is not called. rowHeight is set to 30 here, but createSection resets it to 40 for
   * every section.
   */
  public CellListView(Context context, NSDictionary lb, DataPageLayout page, int lbType) {
    super(context, lb, 0);
    fieldList = new NSArray();
    pageConfig = page;
    baseProperties = new BaseProperties(page);
    MobUIProperty.applyBaseProperties(baseProperties, lb, 0);
    pageConfig.setPageData(pageData);
    setId(31);
    setBackgroundColor(parseColor_backgroundColor = PageUtils.parseColor((NSDictionary) lb.objectForKey("backgroundColor"), Color.WHITE));

    selectedRow = -1;
    rowHeight = 30;
    pageData = new NSDictionary();
    if (grouped) {
      showAccordian(context, lb, page, null, lbType);
    } else {
      applyTableProperties(lb, page);
      pageConfig = page;
      buildRows();
    }
  }
  /**
   * Turns the current fieldList into views with ViewFactory, passing the page's nav bar and tab
   * bar visibility, and adds them to the row. It must run after createSection has filled fieldList
   * for a blanklist row, because it reads only that shared field.
   */
  private void fillLayout(RelativeLayout rowContents) {
    Context context = getContext();
    NSObject[] fd = fieldList.getArray();
    DataPageLayout dataPageLayout = pageConfig;
    boolean navStatus = dataPageLayout.navBarVisibility;
    boolean tabStatus = dataPageLayout.tabBarVisibility;
    ArrayList<Object> views = ViewFactory.buildViewsFull(context, fd, navStatus, tabStatus, dataPageLayout, false, true);
    PageUtils.addViewsToLayout(views, rowContents);
  }
  int parseColor_backgroundColor;
  RouteInfo selectedTag;
  /**
   * Builds one section per item. title is a field that is never cleared here, so a section with
   * no "Title" key keeps the previous section's title; a section with no "Footer" has none.
   */
  protected void buildRows() {
    try {

      // createSection reads rowArrays.get(sectionIndex), so rowArrays needs at least as many
      // entries as groups.
      for (int sectionIndex = 0; sectionIndex < groups.length; sectionIndex++) {
        LinearLayout layoutContainer = createSection(sectionIndex);
        // If a group entry is not an NSDictionary, the cast fails and the exception is ignored, so
        // that section keeps the previous title and footer.
        try {
          NSDictionary section = (NSDictionary) groups[sectionIndex];
          if (section.containsKey("Title")) title = PageUtils.getStringValue(section, "Title");
          footer = PageUtils.getStringValue(section, "Footer");
        } catch (Exception ignored) {
        }
        if (layoutContainer == null) {
          getListView().removeAllViews();
          getListView()
              .addView(MobListUtils.createRowContainer(R.layout.blanklist),
                  new LinearLayout.LayoutParams(-1, -2));
        } else {
          layoutContainer.setId(160);
          if ((title != null) && (title.length() > 0)) {
            getListView().addView(
                MobListUtils.createBoldLabelView(title),
                createRowLayoutParams(0, false));
          }

          // tableStyle 1 draws a rounded frame from three layers: a black 5 px stroke, a white
          // rounded layer inset by 5, and the list background colour inset by 10. The 5 px padding
          // keeps the rows inside the stroke.
          if (tableStyle == 1) {

            GradientDrawable border = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0, 0, 0 });
            GradientDrawable drawable1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0, 0, 0 });
            GradientDrawable drawable2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0, 0, 0 });

            Drawable[] layers = new Drawable[3];
            float[] radii = new float[8];
            radii[0] = 25.0f;
            radii[1] = 25.0f;
            radii[2] = 25.0f;
            radii[3] = 25.0f;
            radii[4] = 25.0f;
            radii[5] = 25.0f;
            radii[6] = 25.0f;
            radii[7] = 25.0f;

            drawable1.setCornerRadius(25);
            border.setCornerRadius(25);
            border.setSize(5, 5);
            border.setStroke(5, Color.BLACK);

            drawable1.setColor(parseColor_backgroundColor);
            drawable2.setColor(Color.WHITE);
            drawable2.setCornerRadii(radii);

            layers[0] = border;
            layers[1] = new InsetDrawable(drawable2, 5, 5, 5, 5);
            layers[2] = new InsetDrawable(drawable1, 10, 10, 10, 10);

            LayerDrawable layerdrawable = new LayerDrawable(layers);

            layoutContainer.setPadding(5, 5, 5, 5);
            ImageLoader.setViewBackground(layoutContainer, layerdrawable);
            getListView().addView(layoutContainer,
                getListLayoutParam());
          } else {
            getListView().addView(layoutContainer,
                getListLayoutParam());
          }
          if ((footer != null) && (footer.length() > 0)) {
            getListView().addView(
                MobListUtils.createLabelView(footer),
                createRowLayoutParams(1, false));
          }
        }
      }
    } catch (Exception e) {
      // Any exception stops the remaining sections from being built; the sections already added
      // stay in place.
      Logger.e(e);
    }
  }

  /**
   * Reports gestures for the row in selectedTag, which the touch listener in bindTouchListener
   * sets before each event reaches the detector.
   */
  class SwipeGestureListener
      extends GestureDetector.SimpleOnGestureListener {
    /**
     * Flings act only when the row has a select or alternate action. A horizontal fling needs at
     * least 200 px/s of X velocity and more than 120 px of travel. For example, a fling from x=400
     * to x=200 at -800 px/s calls onRowSelect with false, and the reverse direction passes true. A
     * vertical travel above 250 returns false when the X travel is also above 250 or the Y speed
     * is under 200.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
        float velocityX, float velocityY) {
      if ((selectedTag.selectAction.count() > 0) || (selectedTag.alternateAction.count() > 0)) {
        if (Math.abs(e1.getY() - e2.getY()) > 250.0F) {
          if ((Math.abs(e1.getX() - e2.getX()) > 250.0F) ||
              (Math.abs(velocityY) < 200.0F)) return false;
          // Vertical swipes are recognised but not acted on
          if (e1.getY() - e2.getY() > 120.0F) {
          }
          if (e2.getY() - e1.getY() > 120.0F) {
          }
        } else {
          if (Math.abs(velocityX) < 200.0F) return false;
          if (e1.getX() - e2.getX() > 120.0F)
            rowListener.onRowSelect(0, selectedTag, false);
          else if (e2.getX() - e1.getX() > 120.0F) {
            rowListener.onRowSelect(0, selectedTag, true);
          }
        }
      }
      return super.onFling(e1, e2, velocityX, velocityY);
    }

    /**
     * Consumes the tap and reports a click for the touched row; the row index passed is always 0,
     * and the row is identified only through the RouteInfo.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {

      rowListener.onRowClick(0, selectedTag);

      return true;
    }
  }

  /**
   * The RouteInfo stores rowId in zoomLevel and the accessory result in lineWidth. Only non-null
   * action arrays are copied into it. Each row gets its own GestureDetector, and the touch handler
   * returns whatever the detector returns for the event.
   */
  private void bindTouchListener(View backView, int rowId, int images, int lineWidth) {
    backView.setClickable(true);
    RouteInfo ti = new RouteInfo();
    ti.zoomLevel = rowId;
    ti.lineWidth = lineWidth;
    if (didSelectAction != null) ti.launchedAction = didSelectAction;
    if (flickRLAction != null) ti.selectAction = flickRLAction;
    if (flickLRAction != null) ti.alternateAction = flickLRAction;
    backView.setTag(ti);
    final GestureDetector detector = new GestureDetector(AppExeMain.getInstance(), new SwipeGestureListener());
    backView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        RouteInfo tag = (RouteInfo) v.getTag();
        v.setTag(tag);
        selectedTag = tag;
        return detector.onTouchEvent(event);

      }
    });
  }

  /**
   * When srcLocation is "remote" or "url" (any case), strDetail is used as the image source, and
   * the icon is hidden if strDetail is empty. Otherwise a local image from ImageLoader is shown at
   * rowheight x rowheight; if there is none, the icon's visibility is left as it is.
   */
  public static void bindRowContent(RelativeLayout rowContents, String strLabel, String strDetail, NSDictionary currentField, int rowheight) {
    ImageView imageView = (ImageView) rowContents.findViewById(R.id.rowIcon);
    if (currentField.containsKey("srcLocation")
        && ((currentField.objectForKey("srcLocation").toString().equalsIgnoreCase("remote")) ||
        (currentField.objectForKey("srcLocation").toString().equalsIgnoreCase("url")))) {
      if ((strDetail != null) && (strDetail.length() > 0)) {
        MobListUtils.loadRowImage(imageView, strDetail, rowheight, null);
      } else {
        imageView.setVisibility(View.GONE);
      }
    } else {
      Drawable res = ImageLoader.getInstance().getImage(currentField);
      if (res != null) {
        ImageLoader.setViewBackground(imageView, res);
        RelativeLayout.LayoutParams paramsImg = new RelativeLayout.LayoutParams(rowheight, rowheight);
        paramsImg.leftMargin = 10;
        paramsImg.addRule(9); //RelativeLayout.ALIGN_PARENT_LEFT
        imageView.setLayoutParams(paramsImg);
        imageView.setVisibility(View.VISIBLE);
      }
    }

    TextView label = (TextView) rowContents.findViewById(R.id.row_default_label);
    if ((strLabel != null) && (strLabel.length() > 0) && (label != null)) {
      // The density checks below cover every case, so this size is always replaced. For rowheight
      // 40, the size is 12 at medium density, 6 above it and 16 below it.
      label.setTextSize(rowheight * 0.3f);
      // Using device's display metrics

      DisplayMetrics dm = AppMgr.getInstance().getContext().getResources()
          .getDisplayMetrics();
      if (dm.densityDpi > DisplayMetrics.DENSITY_MEDIUM) {
        label.setTextSize(rowheight * 0.3f / 2);
      } else if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
        label.setTextSize(rowheight * 0.3f);
      } else if (dm.densityDpi < DisplayMetrics.DENSITY_MEDIUM) {
        label.setTextSize(rowheight * 0.4f);
      }
      label.setEllipsize(TextUtils.TruncateAt.END);
      label.setSingleLine();
      label.setTextColor(Color.BLACK);
      RelativeLayout.LayoutParams paramsLabel = new RelativeLayout.LayoutParams(-2, -2);
      paramsLabel.leftMargin = PageUtils.floatToInt(5.0F);
      // 15 is CENTER_VERTICAL and 1 is RIGHT_OF, so the label is centred vertically and placed
      // just right of the icon.
      paramsLabel.addRule(15);
      paramsLabel.addRule(1, R.id.rowIcon);
      label.setLayoutParams(paramsLabel);
      label.setText(strLabel);
    }
  }

  /**
   * A single vertical container holds every row of the section.
   */
  public LinearLayout createSection(int sectionIndex) {
    LinearLayout sectionLayout = new LinearLayout(getContext());
    sectionLayout.setOrientation(1);
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
    String key = "";
    // Every section starts again from a 40 row height before applyProperties runs for each row.
    rowHeight = 40;
    NSObject[] fields = rowArrays.get(sectionIndex).getArray();

    // If ElementAction.lastValue carries a cellId, the list is cleared when section 0 is built.
    // The cellId is then used to replace the main or detail text of the matching cell in each
    // section. A cellId that is not numeric makes Integer.parseInt throw, and buildRows catches
    // that.
    if ((ElementAction.lastValue != null) && (ElementAction.lastValue.containsKey("cellId"))) {
      if (sectionIndex == 0) getListView().removeAllViews();
      key = PageUtils.getStringValue(ElementAction.lastValue, "cellId");
    }
    for (int cellID = 0; cellID < fields.length; cellID++) {
      // The templates and actions are reset for each row, so values set by applyProperties for the
      // previous row do not carry into this one.
      labelTemplate = "";
      valueTemplate = "";
      currentField = null;
      detailTemplate = "";
      accessoryTappedAction = new NSArray();
      didSelectAction = new NSArray();
      flickLRAction = new NSArray();
      flickRLAction = new NSArray();
      NSDictionary fld = (NSDictionary) fields[cellID];
      applyProperties(fld, pageConfig);
      if ((ElementAction.lastValue != null) && (key.length() > 0)) {
        if ("mainText".equalsIgnoreCase(PageUtils.getStringValue(ElementAction.lastValue, "textName"))) {
          if (cellID == Integer.parseInt(key))
            labelTemplate = PageUtils.getStringValue(ElementAction.lastValue, "text");
        }
        if ("detailText".equalsIgnoreCase(PageUtils.getStringValue(ElementAction.lastValue, "textName"))) {
          if (cellID == Integer.parseInt(key))
            valueTemplate = PageUtils.getStringValue(ElementAction.lastValue, "text");

        }
      }

      View rowView = inflater.inflate(rowLayoutId, null);
      RelativeLayout rowContainer = (RelativeLayout) rowView.findViewById(R.id.row_id);
      RelativeLayout rowContents = (RelativeLayout) rowContainer.findViewById(R.id.rowContents);
      rowView.setBackgroundResource(R.drawable.listbgcolor_transblue);
      // Blanklist rows take the raw rowHeight in FrameLayout params. Other rows use at least 40,
      // converted by floatToInt; for example, a rowHeight of 30 gives floatToInt(40.0F) and 60
      // gives floatToInt(60).
      rowView.setLayoutParams(rowLayoutId == R.layout.blanklist ? new FrameLayout.LayoutParams(-1, rowHeight)
          : (rowHeight < 40) ? new LinearLayout.LayoutParams(-1, PageUtils.floatToInt(40.0F)) : new LinearLayout.LayoutParams(-1, PageUtils.floatToInt(rowHeight)));
      ImageButton button = (ImageButton) rowView.findViewById(R.id.rowEditIcon);
      button.setVisibility(View.GONE);
      // The accessory result is stored with the row's RouteInfo as lineWidth.
      int barImg = configureAccessoryButton(rowContainer, accessoryTappedAction, cellID, rowLayoutId, rowHeight, editingAccessoryType);
      bindTouchListener(rowView, cellID, -1, barImg);
      rowView.setBackgroundColor(defaultRowColor);
      // rowContents shares the RouteInfo object of its row view, so either view leads to the same
      // route.
      rowContents.setTag(rowView.getTag());
      if (rowLayoutId == R.layout.rowdefault) {
        bindRowContent(rowContents, labelTemplate, detailTemplate, currentField, rowHeight);
        ImageView imageView = (ImageView) rowContents.findViewById(R.id.rowIcon);
        // An icon hidden by bindRowContent, such as a remote source with an empty detail, falls
        // back to the local image when one exists.
        if (imageView.getVisibility() == View.GONE) {
          Drawable res = ImageLoader.getInstance().getImage(currentField);
          if (res != null) {
            ImageLoader.setViewBackground(imageView, res);
            RelativeLayout.LayoutParams paramsImg = new RelativeLayout.LayoutParams(rowHeight, rowHeight);
            paramsImg.leftMargin = 10;
            paramsImg.addRule(9); //RelativeLayout.ALIGN_PARENT_LEFT
            imageView.setLayoutParams(paramsImg);
            imageView.setVisibility(View.VISIBLE);
          }
        }
      } else if (rowLayoutId == R.layout.rowrightaligned) {
        MobListUtils.setRightAlignedLabels((RelativeLayout) rowView, labelTemplate, valueTemplate, rowHeight);
      } else if (rowLayoutId == R.layout.rowsubtitle) {
        MobListUtils.setSubtitleLabels(rowContents, labelTemplate, valueTemplate, detailTemplate, rowHeight);
        ImageView imageView = (ImageView) rowContents.findViewById(R.id.rowIcon);
        // In subtitle rows, the icon appears only when a local image is found and is hidden
        // otherwise.
        Drawable res = ImageLoader.getInstance().getImage(currentField);
        if (res != null) {
          ImageLoader.setViewBackground(imageView, res);
          RelativeLayout.LayoutParams paramsImg = new RelativeLayout.LayoutParams(rowHeight, rowHeight);
          paramsImg.leftMargin = 10;
          paramsImg.addRule(9); //RelativeLayout.ALIGN_PARENT_LEFT
          imageView.setLayoutParams(paramsImg);
          imageView.setVisibility(View.VISIBLE);
        } else {
          imageView.setVisibility(View.GONE);
        }
      } else if (rowLayoutId == R.layout.rowcontactform) {
        MobListUtils.setContactFormLabels(rowContents, labelTemplate, valueTemplate, rowHeight);
      } else if (rowLayoutId == R.layout.blanklist) {
        NSDictionary f = (NSDictionary) fields[cellID];
        NSArray fieldlist = (NSArray) f.objectForKey("Fields");
        NSObject[] fd = fieldlist.getArray();
        // fieldList is rebuilt for each blanklist row from that row's "Fields" array.
        // ArrayUtils.add returns a new array, so a new NSArray is made for each field before
        // fillLayout reads it.
        fieldList = new NSArray();
        for (NSObject field : fd) {
          fieldList = new NSArray(org.apache.commons.lang3.ArrayUtils.add(fieldList.getArray(), field));
        }
        fillLayout(rowContents);
      }
      sectionLayout.addView(rowView);
      // Separator only between rows, not after the last one
      if (cellID + 1 != fields.length) {
        sectionLayout.addView(MobListUtils.createSeparatorView());
      }
    }
    return sectionLayout;
  }
}
