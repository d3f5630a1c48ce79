/*
 * Builds a page's top navigation bar as a RelativeLayout from the plist dictionary that
 * DataPageLayout.getNavBarInfo returns. The two-argument constructor writes the bar height into
 * the page's pageMargin field, which is taller when a prompt is set. It then paints the background
 * from barStyle and tintColor, adds optional left and right buttons, and adds a centred prompt and
 * title block last. buildButton decides whether a button is made and where its title comes from,
 * buildItem picks a text or system-icon button and stores size ratios on BarButton, and sizeButton
 * turns those ratios into pixels before the button is added. Item text, prompt and title may hold
 * bracketed placeholders that are filled from the page's data.
 */
package com.beldevio.android.appexe.core.pages;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.BaseViewListener;
import com.beldevio.android.appexe.core.PageManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.util.Scanner;

public class NavigationBar extends RelativeLayout
{
  /**
   * Builds a fixed bar with no plist input: it is 40 units high scaled by the screen density, uses
   * the default bar drawable, and shows a bold white "More" label centred over the full bar
   * (gravity 17 is Gravity.CENTER, colour -1 is opaque white).
   */
  public NavigationBar(Context context)
  {
    super(context);
    RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(-1, (int)(PageUtils.floatToInt(40F) * AppMgr.getInstance().getDensity()));
    setLayoutParams(layoutparams);
    setBackgroundResource(R.drawable.navbar_default);
    TextView textview = new TextView(AppMgr.getInstance().getContext());
    textview.setText("More");
    textview.setTypeface(Typeface.SANS_SERIF, 1);
    textview.setTextColor(-1);
    textview.setTextSize(16F);
    textview.setGravity(17);
    layoutparams = new RelativeLayout.LayoutParams(-1, -1);
    textview.setGravity(17);
    addView(textview, layoutparams);
  }

  public NavigationBar(Context context, DataPageLayout datapagelayout)
  {
    super(context);
    // A page without nav bar info returns here, before the id, layout params or background are
    // set, so the bar stays empty.
    Object obj = datapagelayout.getNavBarInfo();
    if (obj == null)
    {
        return;
    }
    int navbardef_id=1;
    setId(navbardef_id);
    String s = PageUtils.getStringValue(((NSDictionary) (obj)), "prompt");
    // With a non-empty prompt the height is scaled from 74 instead of 44, which leaves room for
    // the prompt line above the title. The value goes into the page's pageMargin, so the page and
    // this bar share the same height.
    if (s!=null && s.length() > 0) {
    	
        datapagelayout.pageMargin = ScreenMetrics.getInstance().scaleHeightWithFrameBars(74, datapagelayout.getFrame());
    } else {
        datapagelayout.pageMargin = ScreenMetrics.getInstance().scaleHeightWithFrameBars(44, datapagelayout.getFrame());
        Logger.debug("devuser", (new StringBuilder()).append("navigation bar height frompage ").append(datapagelayout.getPageName()).append(" : ").append(datapagelayout.pageMargin).toString());
    }
    RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(-1, datapagelayout.pageMargin);
    setLayoutParams(layoutparams);
    s = PageUtils.getStringValue(((NSDictionary) (obj)), "barStyle");
    NSDictionary obj1=null;
    // tintColor is only read when the key is present; otherwise applyBarStyle gets null, and the
    // Custom style then falls back to a transparent gradient.
    if(((NSDictionary) (obj)).containsKey("tintColor")){
    	obj1=(NSDictionary) (((NSDictionary) (obj)).objectForKey("tintColor"));
    }
    applyBarStyle(s, obj1);
  
    NSDictionary propertymap_leftBarButton=null;
    if(((NSDictionary) (obj)).containsKey("leftBarButton")){
    	propertymap_leftBarButton =(NSDictionary) ((NSDictionary) (obj)).objectForKey("leftBarButton") ;
      }

    layoutparams = new RelativeLayout.LayoutParams(-2, -2);
    // These starting sizes are 20% of the display width and 80% of the bar height, for example
    // (int)(88 * 0.8) = 70 px. They only apply until sizeButton replaces them with the button's
    // own ratios.
    layoutparams.width = (int)((double)context.getResources().getDisplayMetrics().widthPixels * 0.20000000000000001D);
    layoutparams.height = (int)((double)datapagelayout.pageMargin *0.80000000000000004D);
    // Returns null when there is no usable button definition, and then nothing is added for the
    // left slot.
    BarButton bar_leftBtn = buildButton(propertymap_leftBarButton, layoutparams, context, s, datapagelayout);
    if (bar_leftBtn != null) {
        bar_leftBtn.setPadding(5, 2, 5, 2);
        layoutparams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutparams.leftMargin = 5;
        layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // sizeButton overwrites the width and height but keeps the rules and margin set just
        // above.
        layoutparams=sizeButton(layoutparams, datapagelayout.pageMargin, bar_leftBtn);
        addView(bar_leftBtn, layoutparams);
   }
    
 
   // The same variable is reused, now holding the rightBarButton dictionary, or null when the key
   // is absent.
   propertymap_leftBarButton = null;
    if ( ((NSDictionary) (obj)).containsKey("rightBarButton"))
    	propertymap_leftBarButton = (NSDictionary)((NSDictionary) (obj)).objectForKey("rightBarButton");
    // A fresh LayoutParams is needed because the left button's instance now belongs to that child
    // view.
    layoutparams = new RelativeLayout.LayoutParams(-2, -2);
    layoutparams.width = (int)((double)context.getResources().getDisplayMetrics().widthPixels * 0.20000000000000001D);
    layoutparams.height = (int)((double)datapagelayout.pageMargin * 0.80000000000000004D);
    bar_leftBtn = buildButton(propertymap_leftBarButton, layoutparams, context, s, datapagelayout);
    if (bar_leftBtn != null) 
    {
        bar_leftBtn.setPadding(5, 2, 5, 2);
        layoutparams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutparams.rightMargin = 5;
        layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutparams=sizeButton(layoutparams, datapagelayout.pageMargin, bar_leftBtn);
        addView(bar_leftBtn, layoutparams);
    }
    
 
  
    // The title block is added last and fills the whole bar, so its text is centred across the
    // full width whatever buttons exist.
    buildTitleLayout((NSDictionary) (obj), context, datapagelayout);
  }


  /**
   * Only chosenOption "Default" or "Normal" produces a button; a missing type or chosenOption, or
   * any other option, returns null. s is the bar style and is passed on to choose icon and
   * background variants.
   */
  private BarButton buildButton(NSDictionary propertymap, android.widget.RelativeLayout.LayoutParams layoutparams, Context context, String s, DataPageLayout datapagelayout)
  {
    BarButton barbutton;
    String s1;
    String itemType;
    barbutton = null;
    s1 = PageUtils.getStringValue(propertymap,"chosenOption");
    itemType = PageUtils.getStringValue(propertymap,"type");
    
    if (itemType == null || s1 == null)
      return null;
    if (s1.equalsIgnoreCase("Default") || s1.equalsIgnoreCase("Normal"))
    {
      // The item's own title is the fallback if the parent-page lookup below throws.
      String s2 = PageUtils.getStringValue(propertymap,"title");
      // On the root page no inherited title exists, so null is passed and buildItem uses the
      // item's own title.
      if (PageManager.getInstance().getCurrentPageNode().getName().equalsIgnoreCase(PageManager.getInstance().getRootPageNode().getName()))
        {
          barbutton = buildItem(context, propertymap, s, null, datapagelayout);
        } else
        {
          // A parent named "TopPage" means the previous page is the tab host's current view;
          // otherwise the parent is looked up by name in PageManager's views map.
          boolean flag = PageManager.getInstance().getCurrentPageNode().getParent().getName().equalsIgnoreCase("TopPage");
          NSDictionary propertymap1;
          try
          {
            if (flag)
            {

               // The parent's nav bar title is preferred, and its page title is used when it has
               // no nav bar info.
               propertymap1 = ((DataPageLayout)PageManager.getInstance().getTabHost().getCurrentView()).getNavBarInfo();
                if (propertymap1 == null)
                  s2 = ((DataPageLayout)PageManager.getInstance().getTabHost().getCurrentView()).getPageTitle();
                else
                  s2 = PageUtils.getStringValue(propertymap1,"title");
            } else
            {
                propertymap1=((DataPageLayout)PageManager.getInstance().getViews().get(PageManager.getInstance().getCurrentPageNode().getParent().getName())).getNavBarInfo();
                if (propertymap1 == null)
                  s2 = ((DataPageLayout)PageManager.getInstance().getViews().get(PageManager.getInstance().getCurrentPageNode().getParent().getName())).getPageTitle();
                else
                  s2 = PageUtils.getStringValue(propertymap1,"title");
            }
          }
          catch(Exception e)
          {
          }
          // Any exception above is swallowed and leaves s2 at the item's own title.
          barbutton = buildItem(context, propertymap, s, s2, datapagelayout);
        }
    }
    return barbutton;
  }

  /**
   * Chooses the button kind from the item's "type" (case-insensitive "TextItem" or "systemItem")
   * and records size ratios for sizeButton. widthRatio is a fraction of the screen width and
   * heightRatio a fraction of the bar height. Any other type returns null.
   */
  private BarButton buildItem(Context context, NSDictionary propertymap, String s, String s1, DataPageLayout datapagelayout)
  {
    BarButton barbutton = null;
    String s2 = s1;
    if (s1 == null)
    {

        s2 = ViewAttributes.getTitle(propertymap);
    }
    String s3 = PageUtils.getStringValue(propertymap,"type");
    if (s3 != null)
    {
        if (s3.equalsIgnoreCase("TextItem"))
        {
           String s4 = ViewAttributes.getText(propertymap);
           // Placeholder text is replaced by the page-data value whose key is the text without its
           // square brackets.
           if (PageUtils.containsPlaceholder(s4))
           {
                // The page-data key is s4 with square brackets removed, e.g. "[userName]" →
                // "userName". A missing key leaves the text unchanged.
                String s5 = PageUtils.getStringValue(datapagelayout.getPageData(), s4.replace("[", "").replace("]", ""));
                if (s5 != null)
                    s4 = s5;
            }
            // No button is built when the text is null or equals the marker that
            // buildSystemItemButton writes for an unknown icon.
            if (s4 != null && !s4.equalsIgnoreCase("invalid_itemType"))
            {
                barbutton = buildTextButton(propertymap, s4, context);
                // For example, with a 720 px screen and an 88 px bar, sizeButton gives (int)(720 *
                // 0.2) = 144 by (int)(88 * 0.6) = 52.
                barbutton.widthRatio = 0.2F;
                barbutton.heightRatio = 0.6F;
                ImageLoader.setViewBackground(barbutton,getTextBackground(s, context));
 
            }
        } else
        if (s3.equalsIgnoreCase("systemItem"))
        {
            barbutton = buildSystemItemButton(propertymap, s, context);
            if (barbutton != null)
            {
                String s6 = PageUtils.getStringValue(propertymap,"systemItem");
                // These word-style items get 20% of the screen width, Back gets 15%, and every
                // other system item becomes a square icon.
                if (s6.equals("Save") || s6.equals("Undo") || s6.equals("Done") || s6.equals("Redo") || s6.equals("Cancel") || s6.equals("Add") || s6.equals("Edit") || s6.equals("Item"))
                {
                    barbutton.widthRatio = 0.2F;
                } else
                if (!s6.equalsIgnoreCase("Back"))
                {
                    // square icon button
                    barbutton.widthRatio = 0.7F;
                    // Returns early so the 0.6 height below does not override 0.7. The 0.7 width
                    // also marks the square case for sizeButton, giving (int)(88 * 0.7) = 61 px
                    // per side on an 88 px bar.
                    barbutton.heightRatio = 0.7F;
                    return barbutton;
                } else
                {
                    barbutton.widthRatio = 0.15F;
                }
                barbutton.heightRatio = 0.6F;
            }
        }
    }
    
    return barbutton;
  }

    // i picks the drawable variant: 0 default, 1 black styles, 2 custom
    private static int resolveIconResource(String s, String s1) {
        int i = 0;
        int icon = 0;
        if (s1 != null) {
            if (s1.equalsIgnoreCase("BlackOpaque") || s1.equalsIgnoreCase("BlackTrans")) {
                i = 1;
            }
            if (s1.equalsIgnoreCase("Custom")) {
                i = 2;
            }
        }

        if (s.equalsIgnoreCase("Done")) {
        	 
            if (i == 0) {
                icon =R.drawable.btn_done00;
            } else if (i == 1) {
                icon =R.drawable.btn_done11;
            } else  
                icon =R.drawable.btn_done;

        } else if (s.equalsIgnoreCase("Cancel")) {
            if (i == 0) {
                icon =R.drawable.btn_cancel00;
            } else if (i == 1) {
                icon =R.drawable.btn_cancel11;
            } else  
                icon =R.drawable.btn_cancel;
        } else if (s.equalsIgnoreCase("Edit")) {
            if (i == 0) {
                icon=R.drawable.btn_edit00;

            } else if (i == 1) {
                icon=R.drawable.btn_edit11;
            } else {
                icon=R.drawable.btn_edit;
            }

        } else if (s.equalsIgnoreCase("Save")) {
            if (i == 0) {
                icon=R.drawable.btn_save00;
            } else if (i == 1) {
                icon=R.drawable.btn_save11;

            } else {
                icon=R.drawable.btn_save;
            }
        } else if (s.equalsIgnoreCase("Add")) {
            if (i == 0) {

                icon=R.drawable.btn_add00;
            } else if (i == 1) {
                icon=R.drawable.btn_add11;
            } else  {
                icon=R.drawable.btn_add;
            }
        } else if (s.equalsIgnoreCase("Compose")) {
            if (i == 0) {
                icon=R.drawable.btn_compose00;
            } else if (i == 1) {
                icon=R.drawable.btn_compose11;
            } else {
                icon=R.drawable.btn_compose;
            }
        } else if (s.equalsIgnoreCase("Reply")) {
            if (i == 0) {
                icon=R.drawable.btn_reply00;

            } else if (i == 1) {
                icon=R.drawable.btn_reply11;
            } else {
                icon=R.drawable.btn_reply;
            }
        } else if (s.equalsIgnoreCase("Action")) {
            if (i == 0) {

                icon=R.drawable.btn_action00;
            } else if (i == 1) {
                icon=R.drawable.btn_action11;
            } else  {
                icon=R.drawable.btn_action;
            }
        } else if (s.equalsIgnoreCase("Organize")) {
            if (i == 0) {
                icon=R.drawable.btn_organize00;
            } else if (i == 1) {
                icon=R.drawable.btn_organize11;
            } else {
                icon=R.drawable.btn_organize;
            }
        } else if (s.equalsIgnoreCase("Bookmarks") || s.equalsIgnoreCase("Bookmark")) {
            if (i == 0) {
                icon=R.drawable.btn_bookmarks00;
            } else if (i == 1) {
                icon=R.drawable.btn_bookmarks11;
            } else {
                icon=R.drawable.btn_bookmarks;
            }
        } else if (s.equalsIgnoreCase("Search")) {
            if (i == 0) {
                icon=R.drawable.btn_search00;
            } else if (i == 1) {
                icon=R.drawable.btn_search11;
            } else {
                icon=R.drawable.btn_search;
            }
        } else if (s.equalsIgnoreCase("Refresh")) {

            if (i == 0) {
                icon=R.drawable.btn_refresh00;
            } else if (i == 1) {
                icon=R.drawable.btn_refresh11;
            } else  {
                icon=R.drawable.btn_refresh;
            }
        } else if (s.equalsIgnoreCase("Stop")) {
            if (i == 0) {
                icon=R.drawable.btn_stop00;
            } else if (i == 1) {
                icon=R.drawable.btn_stop11;
            }

        } else if (s.equalsIgnoreCase("camera")) {
            if (i == 0) {
                icon=R.drawable.btn_camera00;
            } else if (i == 1) {
                icon=R.drawable.btn_camera11;
            } else  {
                icon=R.drawable.btn_camera;
            }
        } else if (s.equalsIgnoreCase("Play")) {
            if (i == 0) {
                icon=R.drawable.btn_play00;

            } else if (i == 1) {
                icon=R.drawable.btn_play11;
            } else  {
                icon=R.drawable.btn_play;

            }
        } else if (s.equalsIgnoreCase("Pause")) {
            if (i == 0) {
                icon=R.drawable.btn_pause00;

            } else if (i == 1) {
                icon=R.drawable.btn_pause11;
            } else  {
                icon=R.drawable.btn_pause;
            }
        }else if (s.equalsIgnoreCase("Rewind")) {
            if (i == 0) {
                icon=R.drawable.btn_rewind00;
            } else if (i == 1) {
                icon=R.drawable.btn_rewind11;
            } else {
                icon=R.drawable.btn_rewind;
            }
        } else if (s.equalsIgnoreCase("FastForward") || s.equalsIgnoreCase("fast-forward")) {
            if (i == 0) {
                icon=R.drawable.btn_fastforward00;
            } else if (i == 1) {
                icon=R.drawable.btn_fastforward11;
            } else  {
                icon=R.drawable.btn_fastforward;
            }
        } else if (s.equalsIgnoreCase("Undo")) {
            if (i == 0) {
                icon=R.drawable.btn_undo00;
            } else if (i == 1) {
                icon=R.drawable.btn_undo11;
            } else  {
                icon=R.drawable.btn_undo;
            }
        } else if (s.equalsIgnoreCase("Redo")) {
            if (i == 0) {
                icon=R.drawable.btn_redo00;

            } else if (i == 1) {
                icon=R.drawable.btn_redo11;
            } else  {
                icon=R.drawable.btn_redo;
            }
        } else if (s.equalsIgnoreCase("PageCurl") || s.contains("page-curl")) {
            if (i == 0) {
                icon=R.drawable.btn_pagecurl00;
            } else if (i == 1) {
                icon=R.drawable.btn_pagecurl11;
            } else  {
                icon=R.drawable.btn_pagecurl;
            }
        } else if (s.equalsIgnoreCase("Setting") || s.equalsIgnoreCase("Settings")) {
            if (i == 0) {
                icon=R.drawable.btn_setting00;
            } else if (i == 1) {
                icon=R.drawable.btn_setting11;
            } else  {
                icon=R.drawable.btn_setting;
            }
        } else if (s.equalsIgnoreCase("Trash")) {
            if (i == 0) {
                icon=R.drawable.btn_trash00;
            } else if (i == 1) {
                icon=R.drawable.btn_trash11;
            } else  {
                icon=R.drawable.btn_trash;
            }
        } else if (s.equalsIgnoreCase("back")) {
            if (i == 0) {
                icon=R.drawable.btn_back00;
            } else if (i == 1) {
                icon=R.drawable.btn_back11;
            } else   {
                icon=R.drawable.btn_back;
            }
        } 

        return icon;

    }
    
    /**
     * The three black styles share one drawable, and "Default", "Custom" and any unknown style
     * each map to a fixed drawable. Unknown styles get the same one as "Default".
     */
    private Drawable getTextBackground(String s, Context context) {
        if (s.equalsIgnoreCase("Default"))
            return context.getResources().getDrawable(R.drawable.btn_text_bg);
        if (s.equalsIgnoreCase("Custom"))
            return context.getResources().getDrawable(R.drawable.custom_img);

        if (s.equalsIgnoreCase("BlackOpaque"))
            return context.getResources().getDrawable(R.drawable.btn_text_black_trans);
        if (s.equalsIgnoreCase("BlackTrans"))
            return context.getResources().getDrawable(R.drawable.btn_text_black_trans);
        if (s.equalsIgnoreCase("BlackTranslucent"))
            return context.getResources().getDrawable(R.drawable.btn_text_black_trans);
        return context.getResources().getDrawable(R.drawable.btn_text_bg);
    }

   /**
    * A null or unknown style returns without changing the background, so the view keeps whatever
    * background it had.
    */
   private void applyBarStyle(String s, NSDictionary propertymap)
  {
    if (s == null)
        return;
    if (s.equalsIgnoreCase("Default"))
    {
        GradientDrawable gradientdrawable = new GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                Color.parseColor("#ff8f9bc4"), Color.parseColor("#ff5566a1")
            });
        setBGImage(gradientdrawable);
    } else
    if (s.equalsIgnoreCase("BlackOpaque"))
    {
       
        GradientDrawable gradientdrawable1 = new GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                Color.parseColor("#696969"), Color.parseColor("#000000")
            });
        setBGImage(gradientdrawable1);
    } else
    if (s.equalsIgnoreCase("BlackTranslucent"))
    {
        GradientDrawable gradientdrawable2 = new GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                Color.parseColor("#696969"), Color.parseColor("#000000")
            });
        // The translucent variants set alpha 240 of 255, so the page behind shows through
        // slightly.
        gradientdrawable2.setAlpha(240);
        setBGImage(gradientdrawable2);
    } else
    if (s.equalsIgnoreCase("BlackTrans"))
    {
        GradientDrawable gradientdrawable3 = new GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                Color.parseColor("#696969"), Color.parseColor("#000000")
            });
        gradientdrawable3.setAlpha(240);
        setBGImage(gradientdrawable3);
    } else
    if (s.equalsIgnoreCase("Custom"))
    {
        int parsedColor=0;
       
        if (propertymap!= null)
        {
          // 0 is the default passed to parseColor and is also treated as "no colour", so a tint
          // that parses to fully transparent black counts as unset.
          parsedColor = PageUtils.parseColor(propertymap, 0);
        }
        if (parsedColor != 0)
        {
            setBackgroundColor(parsedColor);
            GradientDrawable gradientdrawable4 = new GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                    parsedColor, parsedColor
                });
            setBGImage(gradientdrawable4);
        } else
        {
            // With no usable tint the bar gets a fully transparent gradient, since ARGB 0 is
            // transparent.
            GradientDrawable gradientdrawable5 = new GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                    0, 0
                });
            setBGImage(gradientdrawable5);
        }
    }
  }

  /**
   * Text size is 16 unless PageUtils.containsJapaneseText reports Japanese text longer than 3
   * characters, which drops it to 11 so the label fits on the single line. Click behaviour comes
   * from the "clicked" array under the item's "actions" dictionary, if present.
   */
  private BarButton buildTextButton( NSDictionary propertymap, String s, Context context)
  {
    final BarButton button = new BarButton(context);
    button.setText(s);
    int i = 16;
    if (PageUtils.containsJapaneseText(s))
    {
        float f1;
        if (s.length() <= 3)
        {
            f1 = 16F;
        } else
        {
            f1 = 11F;
        }
        i = (int)f1;
    }
    button.setTextSize(i);
    button.setSingleLine();
    button.setTypeface(Typeface.SANS_SERIF, 1);
    button.setTextColor(-1);
    RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(-2, -2);
    button.setLayoutParams(layoutparams);
    // A missing "actions" dictionary or "clicked" array leaves the button with no click handler.
    NSDictionary nodemap=(NSDictionary)propertymap.objectForKey("actions");
    NSArray actions = nodemap == null ? null : (NSArray)nodemap.objectForKey("clicked");
    if (actions != null)
    {
        BaseViewListener baseviewlistener = new BaseViewListener(context,  button);
        baseviewlistener.bindActions(actions);
    }
    return button;
  }

  /**
   * Returns null only when the item has no "systemItem" name. An icon id of 0 or any exception
   * while setting the resource shows the "invalid_itemType" text instead of an icon.
   */
  private BarButton buildSystemItemButton( NSDictionary propertymap, String s, Context context)
  {
    BarButton barbutton = new BarButton(context);
    String s1 = PageUtils.getStringValue(propertymap,"systemItem");
    if (s1 == null)
        return null;
    try
    {
        if (resolveIconResource(s1, s) != 0)
        {
            barbutton.setBackgroundResource(resolveIconResource(s1, s));
         } else
        {
            barbutton.setText("invalid_itemType");
        }
    }
    catch(Exception exception)
    {
        barbutton.setText("invalid_itemType");
    }
    NSDictionary nodemap = (NSDictionary)propertymap.objectForKey("actions");
    
    	final NSArray actions = nodemap == null ? null : (NSArray)nodemap.objectForKey("clicked");
       
    // Configured click actions take precedence; only a Back item without actions gets the built-in
    // handler that closes the current page through PageManager.
    if (actions != null)
    {
       
    	final BaseViewListener baseviewlistener = new BaseViewListener(context,barbutton);
    	baseviewlistener.bindActions(actions);
    }
    else if (s1.equalsIgnoreCase("Back"))
    {
        barbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PageManager.getInstance().closePage();
            }
        });
    }
    
   
    return barbutton;
  }

  /**
   * True for anything Double.parseDouble accepts, for example "3.5", "1e3" or "NaN". Combined with
   * Scanner.hasNextDouble below, it requires the whole title to be a number, so "12 apples" stays
   * text.
   */
  private static boolean isNumber(String s)
  {
    try
    {
        Double.parseDouble(s);
        return true;
    }
    catch(NumberFormatException e)
    {
        return false;
    }
  }

  // a width ratio of 0.7 marks a square icon button sized from the bar height
  private RelativeLayout.LayoutParams sizeButton(RelativeLayout.LayoutParams layoutparams, int i, BarButton barbutton)
  {
    if (barbutton.widthRatio != 0.7F)
    {
        layoutparams.width = (int)(ScreenMetrics.getInstance().getCurrentWidth() * barbutton.widthRatio);
        layoutparams.height = (int)((float)i * barbutton.heightRatio);
    } else
    {
        layoutparams.width = (int)((float)i * barbutton.heightRatio);
        layoutparams.height = (int)((float)i * barbutton.heightRatio);
    }
    return layoutparams;
  }

  /**
   * A vertical LinearLayout holds the prompt above the title and is centred over the whole bar.
   */
  private void buildTitleLayout(NSDictionary propertymap, Context context, DataPageLayout datapagelayout)
  {
    LinearLayout linearlayout = new LinearLayout(context);
    linearlayout.setOrientation(LinearLayout.VERTICAL);
try{
    TextView textview = new TextView(context);
    String s = PageUtils.getStringValue(propertymap,"prompt");
    if (s != null && s.length() > 0) {
    	 if (PageUtils.containsPlaceholder(s))
         {
            String s2 = PageUtils.getStringValue(datapagelayout.getPageData(), s.replace("[", "").replace("]", ""));
            if (s2 != null)
            {
                s = s2;
            }
        }
        // A numeric prompt is shown as its integer part, so "12.7" becomes "12". Scanner only
        // checks the first token, so a prompt like "5 items" makes parseDouble throw; the catch
        // below logs it and no prompt is added.
        Scanner scanner = new Scanner(s);
        String s1 = null;
        if (scanner.hasNextDouble()) {
            Double double1 = Double.parseDouble(s);
            int i = (int)double1.doubleValue();
            s1 = Integer.toString(i);
        } else {
            s1 = s;
        }
        textview.setText(s1);
        textview.setTextSize(10F);
        textview.setGravity(17);
        linearlayout.addView(textview);
    } else {
    	// Without a prompt the bar's params are replaced by wrap-content width and a 44-unit
    	// height scaled by density, overriding the pageMargin-based params set in the constructor.
    	RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(-2, (int)(PageUtils.floatToInt(44F) * AppMgr.getInstance().getDensity()));
        setLayoutParams(layoutparams);
    }
    
    }
catch(Exception e) {
	Logger.error(e);
}
TextView textview = new TextView(context);
    String s3 = PageUtils.getStringValue(propertymap,"title");
    Scanner scanner;
    String s1 = null;
    // A missing title becomes an empty string so the placeholder check, the localisation and the
    // length tests below get non-null text.
    if (s3 == null)
    	s3="";
    if (PageUtils.containsPlaceholder(s3))
    {
       String s2 = PageUtils.getStringValue(datapagelayout.getPageData(), s3.replace("[", "").replace("]", ""));
        if (s2 != null)
        {
            s3 = s2;
        }
    }
   // Localisation runs after placeholder substitution, so data values pass through AppMgr.localize
   // too.
   s1=AppMgr.getInstance().localize(s3);
   
          scanner=new Scanner(s1);
          if (scanner.hasNextDouble() && isNumber(s1)) {
            Double double1 = Double.parseDouble(s1);
            int i2 = (int)double1.doubleValue();
            s1 = Integer.toString(i2);
        } else
        if(s1.length() > 20)
        {
           s1 = s1.substring(0, 15) + "...";
        }
    textview.setText(s1);
    textview.setTypeface(Typeface.SANS_SERIF, 1);
    textview.setTextColor(-1);
    textview.setTextSize(16F);
    textview.setGravity(17);
          RelativeLayout.LayoutParams layoutparams1 = new RelativeLayout.LayoutParams(-2, -2);
        linearlayout.addView(textview, layoutparams1);
        RelativeLayout.LayoutParams layoutparams2 = new RelativeLayout.LayoutParams(-1, -1);
    linearlayout.setGravity(17);
    addView(linearlayout, layoutparams2);
  }

  @TargetApi(16)
private void setBackgroundForJellyBean(Drawable paramDrawable)
  {
    setBackground(paramDrawable);
  }

  public void setBGImage(Drawable paramDrawable)
  {
    // Below API 16 the older setBackgroundDrawable is used.
    if (Build.VERSION.SDK_INT < 16)
    {
      setBackgroundDrawable(paramDrawable);
      return ;
    }
    setBackgroundForJellyBean(paramDrawable);
  }
  /**
   * A Button that carries the size ratios buildItem sets and sizeButton reads; both are 0 until
   * assigned.
   */
  class BarButton extends Button{
	 public float heightRatio;
	 public float widthRatio;
	  public BarButton(Context c) {
		  super(c);
	  }
  }
}
