/*
 * Builds a full-width dialog from a plist property dictionary, with an optional header, a
 * scrolling area of field views and an optional footer of action buttons. The constructor
 * configures the window, inflates overlay_dialog and finds its parts, paints the border and
 * background, then fills the header, the content and the footer in that order. The footer is built
 * last because it is positioned below the content layout. The header's close button dismisses the
 * dialog, and action buttons send their "clicked" actions and then cancel it. While a text field
 * has focus, a touch outside it hides the soft keyboard.
 */
package com.beldevio.android.appexe.UIParts;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.ViewFactory;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.tsl.tfpdev.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MobPageOverlay extends Dialog {
    /**
     * Tint colour dictionary for footer buttons, or null when the property has no
     * "actionButtonsTintColor" key.
     */
    private NSDictionary actionButtonsTintColor;
    private RelativeLayout overlayLayout, headerLayout,footerLayout,contentLayout;
    private TextView titleView;
    private int backgroundColor;
    private int borderColor;
    private int borderAlpha;
    private int backgroundAlpha;
    private int borderWeight;
    private Context context;
    private ImageView closeButton;
    private UIAttributes.Font headerFont;
    private DataPageLayout page;
    private ArrayList<NSDictionary> actionButtons;
    private NSDictionary actionButtonsColor;
    /**
     * Maps each button's position in the footer to its generated view id, so the next button can
     * be placed to its right.
     */
    private HashMap<Integer, Integer> buttonIds;
    /**
     * Position of the next footer button. It counts up across the whole footer build and is never
     * reset, which relies on setupFooter running only once.
     */
    private int actionButtonIndex=0;

    public MobPageOverlay(Context context, int screenid, NSDictionary property, DataPageLayout page) {
        super(context, screenid);
        this.context = context;
        this.page=page;
        android.view.Window window = this.getWindow();
        // A transparent window background lets the overlay layout's own rounded and bordered
        // background show as the dialog's outline.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height=WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.overlay_dialog);

        overlayLayout = findViewById(R.id.overlay);
        headerLayout=findViewById(R.id.header);
        titleView=findViewById(R.id.title);
        closeButton=findViewById(R.id.close);
        footerLayout=findViewById(R.id.footer);
        contentLayout=findViewById(R.id.content_area);
        // Touching outside does not close the dialog; it closes only through the close button or
        // an action button.
        setCanceledOnTouchOutside(false);

        // The border and background must be in place before the header and footer set the
        // overlay's padding and children.
        applyBorderAndBackground(property,page);
        ScrollView scrollView = new ScrollView(this.context);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(-1,-1));
        RelativeLayout viewContainer=new RelativeLayout(this.context);
        viewContainer.setBackgroundColor(0);
        viewContainer.setGravity(17);
        LinearLayout.LayoutParams paramsOverlay= new LinearLayout.LayoutParams
                (context.getResources().getDisplayMetrics().widthPixels-50, LinearLayout.LayoutParams.WRAP_CONTENT);

        paramsOverlay.setMargins(0,PageUtils.floatToInt(10.0F),0,PageUtils.floatToInt(10.0F));


        scrollView.addView(viewContainer);
        setupHeader(property);
        addFieldViews(property,viewContainer);
        contentLayout.addView(scrollView);
        setupFooter(property);
    }
    /**
     * Creates one footer button from an action button dictionary. It depends on buttonIds having
     * been created by setupFooter.
     */
    private Button createActionButton(NSDictionary field, DataPageLayout page) {
        Button button=new Button(AppMgr.getInstance().getContext());
        final NSArray actionTrigger;
        actionTrigger=ViewAttributes.getAction(field, "clicked");
        String actionTitle=PageUtils.getStringValue(field, "title");
        // The id comes from the title plus the position, so two buttons with the same title still
        // get different ids, for example "OK0" and "OK1".
        int id= PageUtils.getViewId(actionTitle+actionButtonIndex);
        buttonIds.put(actionButtonIndex, id);
        button.setId(id);
        // A title holding a placeholder is resolved against the page's data; if resolution returns
        // null, the raw title is kept.
        if(PageUtils.containsPlaceholder(actionTitle)){
            String result=PageUtils.resolveExpression(page.getPageData(), actionTitle, null);
            if(result!=null){
                actionTitle=result;
            }
        }
        button.setText(actionTitle);
        if(actionButtonsColor!=null){
            button.setBackgroundColor(PageUtils.parseColor(actionButtonsColor, Color.GRAY));
        }
        if(actionButtonsTintColor!=null){
            // The colour from actionButtonsColor, or gray, is the fallback when the tint
            // dictionary cannot be parsed.
            int color=PageUtils.parseColor(actionButtonsColor, Color.GRAY);
            button.setBackgroundTintList(ColorStateList.valueOf
                    (PageUtils.parseColor(actionButtonsTintColor, color)));
        }

        // Without a "clicked" action no listener is attached, so the button does nothing when
        // pressed.
        if (actionTrigger != null){
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty action array sends nothing, but the dialog is still cancelled.
                    if (actionTrigger.count() > 0)
                        ActionMgr.getInstance().sendActionMessage(actionTrigger, 1);
                    cancel();
                }
            });
        }
        return button;
    }
    /**
     * Reads the footer's button list and colours. The two colour fields are cleared when their
     * keys are absent, but actionButtons keeps its old value.
     */
    private void loadActionButtons(NSDictionary property) {
        //action btn
        if (property.containsKey("actionButtons")) {
            actionButtons = new ArrayList<>();
            for (NSObject field : ((NSArray)property.objectForKey("actionButtons")).getArray()) {
                actionButtons.add((NSDictionary)field);
            }
        }
        if(property.containsKey("actionButtonsColor")){
            actionButtonsColor= (NSDictionary) property.objectForKey("actionButtonsColor");
        }else {
            actionButtonsColor=null;
        }

        if(property.containsKey("actionButtonsTintColor")){
            actionButtonsTintColor= (NSDictionary) property.objectForKey("actionButtonsTintColor");
        }else {
            actionButtonsTintColor=null;
        }

    }
    /**
     * Chooses one of three backgrounds for the overlay layout. If none of the conditions holds,
     * the layout keeps the background from the inflated XML.
     */
    private void applyBorderAndBackground(NSDictionary property, DataPageLayout page) {
        if (property.containsKey("borderWeight")) {
            borderWeight = ViewAttributes.readInt(property,"borderWeight");
        }

        if (property.containsKey("backgroundColor")) {

            NSDictionary bg = (NSDictionary) property.objectForKey("backgroundColor");

            // Rounding up means any nonzero alpha counts as visible; for example, 0.3 becomes 1.
            this.backgroundAlpha = (int) Math.ceil(((NSNumber)bg.objectForKey("alpha")).doubleValue());
            this.backgroundColor = ViewAttributes.getBackgroundColor(property, Color.TRANSPARENT);

        }
        if (property.containsKey("borderColor")) {
            borderAlpha = ViewAttributes.readInt((NSDictionary) property.objectForKey("borderColor"), "alpha");
            this.borderColor = ViewAttributes.getBorderColor(property, Color.TRANSPARENT);
        }
        // The corner radius is the scaled height of 0 for this page's frame, and it is shared by
        // all branches.
        float radius = ScreenMetrics.getInstance().scaleHeightWithFrameBars(0, page.getFrame());
        // Visible border: the outer layer is a transparent shape stroked in borderColor, and the
        // fill is inset by borderWeight so it sits inside the stroke.
        if(borderAlpha > 0 && borderWeight > 0){
            GradientDrawable backgroundShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{backgroundColor, backgroundColor, backgroundColor});
            GradientDrawable borderShape =  new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT});
            GradientDrawable middleBorderShape =  new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT});
            backgroundShape.setCornerRadius(radius);
            borderShape.setCornerRadius(radius);
            borderShape.setSize(borderWeight,borderWeight);
            borderShape.setStroke(borderWeight, borderColor);
            Drawable[] layers = new Drawable[3];
            layers[0] = borderShape;
            // With borderWeight 3, the fill is inset 3 px on each side, and the matching padding
            // keeps children off the stroke.
            layers[1] = new InsetDrawable(backgroundShape, borderWeight,borderWeight, borderWeight,borderWeight);
            layers[2] = middleBorderShape;

            this.overlayLayout.setPadding(borderWeight,borderWeight,borderWeight,borderWeight);
            ImageLoader.setViewBackground(this.overlayLayout, new LayerDrawable(layers));
        }
        else if(backgroundAlpha > 0 && borderWeight > 0){

            GradientDrawable backgroundShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{backgroundColor, backgroundColor, backgroundColor});
            GradientDrawable borderShape =  new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{borderColor, borderColor, borderColor});
            GradientDrawable middleBorderShape =  new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT});
            backgroundShape.setCornerRadius(radius);
            borderShape.setCornerRadius(radius);
            borderShape.setSize(borderWeight,borderWeight);
            borderShape.setStroke(borderWeight, borderColor);
            Drawable[] layers = new Drawable[3];
            layers[0] = borderShape;
            layers[1] = new InsetDrawable(backgroundShape, borderWeight,borderWeight, borderWeight,borderWeight);
            layers[2] = middleBorderShape;

            this.overlayLayout.setPadding(borderWeight,borderWeight,borderWeight,borderWeight);
            ImageLoader.setViewBackground(this.overlayLayout, new LayerDrawable(layers));
        }

        else if(backgroundAlpha > 0 && borderWeight == 0){
            if(radius > 0){

                GradientDrawable backgroundShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{backgroundColor, backgroundColor, backgroundColor});
                backgroundShape.setCornerRadius(radius);
                ImageLoader.setViewBackground(this.overlayLayout, backgroundShape);
            }else{
                this.overlayLayout.setBackgroundColor(backgroundColor);

            }
        }
    }

    public RelativeLayout getContentLayout() {
        return contentLayout;
    }
    /**
     * Hides the soft keyboard using the token of the dialog window's decor view.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindow().getDecorView()
                .getWindowToken(), 0);
    }
    /**
     * Builds the views of the first "dataarray" entry into the scrolling container and gives the
     * content area that entry's scaled height, below the header.
     */
    void addFieldViews(NSDictionary property, RelativeLayout layout) {
        if (property.containsKey("dataarray")){
            // Only index 0 is used; any further entries are ignored. The local name shadows the
            // page field, so this.page is used below for orientation.
            NSDictionary page = (NSDictionary)((NSArray) property.objectForKey("dataarray"))
                    .objectAtIndex(0);
            int height = ((NSNumber)page.objectForKey("height")).intValue();
            height = ScreenMetrics.getInstance().scaleHeightWithBars(height, this.page.getPageOrientation(),false,false);
            ArrayList<Object> viewlist = new ArrayList<>();
            NSObject[] fields = null;
            if (page.containsKey("Fields"))
                fields = ((NSArray)page.objectForKey("Fields")).getArray();
            // With no "Fields" key, the content area keeps its inflated layout parameters and
            // receives no views.
            if (fields != null) {
                viewlist = ViewFactory.buildViews(context, fields, false, false,this.page,true);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                params1.addRule(RelativeLayout.BELOW, headerLayout.getId());
                contentLayout.setLayoutParams(params1);
                PageUtils.addViewsToLayout(viewlist,layout);
            }
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Tapping or dragging outside a focused text field, except a webkit one, hides the
        // keyboard and clears focus before normal dispatch.
        View view = getCurrentFocus();
        if (view != null) {
            try{
                // hide keyboard
                if ((event.getAction() == MotionEvent.ACTION_UP || event
                        .getAction() == MotionEvent.ACTION_MOVE)
                        && view instanceof EditText
                        && !view.getClass().getName().startsWith("android.webkit.")) {
                    int[] scrcoords = new int[2];
                    view.getLocationOnScreen(scrcoords);
                    // This converts screen coordinates into the view's parent coordinates. For
                    // example, with rawX 100, left 20 and screen x 120, x is 0, which is left of
                    // 20, so the touch is outside.
                    float x = event.getRawX() + view.getLeft() - scrcoords[0];
                    float y = event.getRawY() + view.getTop() - scrcoords[1];

                    if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom())
                    {
                        this.hideKeyboard();
                        view.clearFocus();

                    }
                }
            }catch(Exception ex){}
        }
        return super.dispatchTouchEvent( event );
    }
    void setupFooter(NSDictionary property) {
        //action button
        loadActionButtons(property);
        if (property.containsKey("showfooter") && ((NSNumber) property.objectForKey("showfooter")).boolValue() ){
            footerLayout.setVisibility(View.VISIBLE);
        }
        else {
            footerLayout.setVisibility(View.GONE);
            return;
        }
        // The footer's height is 30 units, scaled for the page's orientation, and it is placed
        // directly below the content area.
        int footerheight = ScreenMetrics.getInstance().scaleHeightWithBars(30,page.getPageOrientation(),false,false);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, footerheight);
        params1.addRule(RelativeLayout.BELOW, contentLayout.getId());
        footerLayout.setLayoutParams(params1);
        if (actionButtons!=null) {
            buttonIds=new HashMap<>();
            for(NSDictionary btnField : actionButtons){
                Button btn=createActionButton(btnField,page);
                RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                btnParams.setMargins(PageUtils.dpToPx(5.0F), 0, 0, 0);
                // place each button to the right of the previous one
                int previousIndex = actionButtonIndex - 1;
                // The first button has no rule and sits at the left edge; each later one goes
                // RIGHT_OF the id recorded for the one before it, with a 5 dp left margin.
                if (actionButtonIndex>0 && buttonIds.containsKey(previousIndex) && buttonIds.get(previousIndex)!=null) {
                    btnParams.addRule(RelativeLayout.RIGHT_OF, buttonIds.get(previousIndex));
                }
                footerLayout.addView(btn, btnParams);
                actionButtonIndex++;
            }
        }

    }
    void setupHeader(NSDictionary property) {
        // A hidden header returns early, so the title, font and close button are left as inflated.
        if (property.containsKey("showheader") && ((NSNumber) property.objectForKey("showheader")).boolValue() ){
            headerLayout.setVisibility(View.VISIBLE);
        }
        else {
            headerLayout.setVisibility(View.GONE);
            return;
        }
        int headerheight = ScreenMetrics.getInstance().scaleHeightWithBars(30,page.getPageOrientation(),false,false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, headerheight);

        headerLayout.setLayoutParams(params);

        if (property.containsKey("heading")){

            titleView.setText(property.objectForKey("heading").toString());
        }
            // Without "headerfont", a default 16-size font with alignment 3 is used; with it,
            // "verticalAlignment" is combined with the font's family to form the gravity.
            if (property.containsKey("headerfont")) {
                headerFont = PageUtils.parseFont((NSDictionary) property.objectForKey("headerfont"));

                if (property.containsKey("verticalAlignment")) {
                    String vertAlign = PageUtils.getStringValue(property, "verticalAlignment");
                    headerFont.alignment = PageUtils.parseCombinedGravity(vertAlign, headerFont.family);
                } else {
                    headerFont.alignment = 3;
                }
            } else {
                headerFont = new UIAttributes.Font();
                headerFont.size = 16.0F;
                headerFont.family = "center";
                headerFont.alignment = 3;
                headerFont.weight = Color.BLACK;
            }

            PageUtils.applyFontToView(this.titleView, headerFont, this.titleView.getHeight(), this.titleView.getText().toString());

        // The close button dismisses the dialog rather than cancelling it as action buttons do.
        if (property.containsKey("showclose") && ((NSNumber) property.objectForKey("showclose")).boolValue() ){

            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            if(property.containsKey("closeIcon")){
                NSDictionary closeIcon = (NSDictionary) property.objectForKey("closeIcon");

            }
        }
        else {
            closeButton.setVisibility(View.GONE);
        }

    }
}
