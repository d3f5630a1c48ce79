/*
 * Wraps a page's nested content in a two-way scrolling container with pinch zoom. The constructor
 * reads the first entry of the config's "Children" and sizes a RelativeLayout from its frame
 * scaled to the screen. It fills the layout with views built by ViewFactory and nests it in a
 * ScrollView inside a HorizontalScrollView inside this layout. On scrollable pages the viewport
 * height is the parent page's frame height minus its visible bars. Every touch goes to the
 * children and then to a scale detector that zooms the content layout by animation.
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.dd.plist.NSArray;
import com.dd.plist.NSNumber;
import com.dd.plist.NSDictionary;

import com.beldevio.android.appexe.core.PageManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.ViewFactory;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.tsl.tfpdev.R;

import java.util.List;

@SuppressLint("NewApi")
public class MobScrollView extends LinearLayout implements GestureDetector.OnGestureListener {
	public ScrollView verticalScroll;
	private HorizontalScrollView horizontalScroll;
	private RelativeLayout contentLayout;
	private UIAttributes.Frame frame;

	private ScaleGestureDetector scaleDetector;
	private int backgroundResId = R.drawable.framebg;
	/**
	 * Inverse of the shown magnification, kept within 0.1 to 1.0: 1.0 is unzoomed and 0.1 draws
	 * content ten times larger.
	 */
	private float zoomScale = 1.0f;
	/**
	 * Zoom stays on unless the config gives "false", in any case.
	 */
	private String zoomEnabled = "true";
	private boolean navBarHidden;
	private boolean tabBarHidden;
	/**
	 * Stays 0 except on scrollable pages; a positive value fixes the scroll views' height,
	 * otherwise they match the parent.
	 */
	private int availableHeight = 0;

	@SuppressLint("NewApi")
	public MobScrollView(Context context, NSDictionary config,
			DataPageLayout page) {
		super(context);
		verticalScroll = new ScrollView(context);
		horizontalScroll = new HorizontalScrollView(context);
		if (page.isScrollablePage()) {
			// Get toolbar top info
			NSDictionary toolbarTop = ((DataPageLayout) PageManager.getInstance().getViews().get(page.getParentPageName())).getToolBarTopInfo();
			int toolbarTopHeight;
			// "hidden" must be a NSNumber, and the frame height must print as integer text.
			if (((NSNumber)toolbarTop.get("hidden")).boolValue()){
				toolbarTopHeight = 0;
			}else {
				NSDictionary frameMap = (NSDictionary)toolbarTop.get("frame");
				toolbarTopHeight = Integer.parseInt(String.valueOf(frameMap.get("height")));
			}

			// Get toolbar bottom info
			NSDictionary toolbarbottom = ((DataPageLayout) PageManager.getInstance().getViews().get(page.getParentPageName())).getToolBarBottomInfo();
			int toolbarBottomHeight = 0;

			if (((NSNumber)toolbarbottom.get("hidden")).boolValue()){
				toolbarBottomHeight = 0;
			} else {
				NSDictionary frameMap = (NSDictionary) toolbarbottom.get("frame");
				toolbarBottomHeight = Integer.parseInt(String.valueOf(frameMap.get("height")));
			}

			// Check navigation bar
			boolean navBarVisible = ((DataPageLayout) PageManager.getInstance().getViews().get(page.getParentPageName())).getNavBarVisibility();
			int navBarHeight = navBarVisible ? 44 : 0;

			// Check tab bar
			boolean tabBarVisible = ((DataPageLayout) PageManager.getInstance().getViews().get(page.getParentPageName())).getTabBarVisibility();
			int tabBarHeight = tabBarVisible ? 49 : 0;

			// E.g. frame height 568, top toolbar hidden, bottom toolbar 44, nav bar shown, tab bar
			// hidden: 568 - (0 + 44 + 44 + 0 + 20) = 460. A result of 0 or less falls back to
			// match-parent scroll views.
			availableHeight = page.getFrame().height - (toolbarTopHeight + toolbarBottomHeight + navBarHeight + tabBarHeight + 20);
		}
		contentLayout = new RelativeLayout(context);
		frame = new UIAttributes.Frame();

		if (config.containsKey("zoomEnabled"))
			zoomEnabled = PageUtils.getStringValue(config, "zoomEnabled");
		
		// Both keys must be present as NSNumber, or asBoolean fails.
		navBarHidden = ((NSNumber)config.get("NavigationBarHidden")).boolValue();
		tabBarHidden = ((NSNumber)config.get("TabBarHidden")).boolValue();
		
		NSArray childrenInfo = (NSArray) config.get("Children");
		// Only the first child entry is used; its backgroundColor, frame and own Children define
		// the scrolled content.
		NSDictionary childrenActual = (NSDictionary) childrenInfo.getArray()[0];

		NSDictionary propertyMap = (NSDictionary) childrenActual
				.get("backgroundColor");
		int bgColor = PageUtils.parseColor(propertyMap, Color.WHITE);

		verticalScroll.setBackgroundColor(bgColor);
		horizontalScroll.setBackgroundColor(bgColor);

		frame.applyAttributes((NSDictionary) childrenActual.get("frame"));
		// visible and enabled carry the nav and tab bar flags here. They are passed to
		// scaleHeightWithBars in the same places as the later call for the scroll height.
		frame.visible = !navBarHidden;
		frame.enabled = !tabBarHidden;

		int screenWidth = ScreenMetrics.getInstance().getCurrentWidth();
		int screenHeight = ScreenMetrics.getInstance().getCurrentHeight();
		UIAttributes.Frame containerFrame = frame;
		int fixedImageHeight = containerFrame.height;
		int fixedImageWidth = containerFrame.width;

		// Database pages scale the frame relative to the page frame; other pages scale by page
		// orientation and the bar flags.
		if (page.isDataBasePage()) {
			fixedImageHeight = ScreenMetrics.getInstance()
					.scaleHeightWithFrameBars(fixedImageHeight,
							page.getFrame());
			fixedImageWidth = ScreenMetrics.getInstance().scaleWidthToFrame(
					fixedImageWidth, page.getFrame());
		} else {

			fixedImageHeight = ScreenMetrics.getInstance().scaleHeightWithBars(
					fixedImageHeight, page.getPageOrientation(), frame.visible,
					frame.enabled);
			fixedImageWidth = ScreenMetrics.getInstance().scaleWidth(
					fixedImageWidth, page.getPageOrientation());
		}

		// The frame's x and y become the left and top margins of both scroll views.
		int marginLeft = frame.x;
		int marginTop = frame.y;

		LayoutParams svParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		this.setBackgroundResource(backgroundResId);
		this.setLayoutParams(svParams);

		// Content smaller than the screen fills the viewport, so only larger content scrolls. E.g.
		// on a 1080-wide screen a scaled width of 900 matches the parent, while 1500 stays 1500
		// and scrolls sideways.
		int widthLimit = fixedImageWidth < screenWidth ? LayoutParams.MATCH_PARENT
				: fixedImageWidth;
		int heightLimit = fixedImageHeight < screenHeight ? LayoutParams.MATCH_PARENT
				: fixedImageHeight;
		LayoutParams layParams = new LayoutParams(widthLimit, heightLimit);
		contentLayout.setLayoutParams(layParams);
		
		if(availableHeight > 0){
			int finalscrollHeight = ScreenMetrics.getInstance().scaleHeightWithBars(availableHeight,
					page.getPageOrientation(), !navBarHidden, !tabBarHidden);
			
			svParams = new LayoutParams(LayoutParams.MATCH_PARENT,
					finalscrollHeight);
			svParams.leftMargin = marginLeft;
			svParams.topMargin = marginTop;
			verticalScroll.setLayoutParams(svParams);
			horizontalScroll.setLayoutParams(svParams);
		}else{
			svParams = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			svParams.leftMargin = marginLeft;
			svParams.topMargin = marginTop;
			verticalScroll.setLayoutParams(svParams);
			horizontalScroll.setLayoutParams(svParams);
		}

		LayoutParams rlNew = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Child views are built with the same nav and tab bar flags, then all placed in
		// contentLayout.
		List<Object> viewList = ViewFactory.buildViewsDefault(context,
				((NSArray) childrenActual.get("Children")).getArray(), !navBarHidden, !tabBarHidden, page);
		PageUtils.addViewsToLayout(viewList, contentLayout);
		// contentLayout scrolls vertically inside verticalScroll, which scrolls sideways inside
		// horizontalScroll, the only child added to this view.
		verticalScroll.addView(contentLayout);
		horizontalScroll.addView(verticalScroll);
		addView(horizontalScroll);

		// add onScaleGestureListener to MobScrollView
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// Each scale step moves zoomScale by 1 minus the factor, so spreading
						// fingers lowers it and pinching raises it. E.g. from 1.0 a factor of 1.2
						// gives 0.8 and the content is drawn 1.25 times its size; a factor of 0.8
						// would give 1.2, clamped back to 1.0.
						if (!zoomEnabled.equalsIgnoreCase("false")) {
							float multiFacScalChange = 1 - detector
									.getScaleFactor();
							float currentZScale = zoomScale;
							float newZoomScale = zoomScale
									+ multiFacScalChange;

							zoomScale = newZoomScale;

							if (zoomScale < 0.1f) {
								zoomScale = 0.1f;
							}
							if (zoomScale > 1.0f) {
								zoomScale = 1.0f;
							}

							// Scales from the previous to the new magnification around the gesture
							// focus. Zero duration with fill-after leaves the content drawn at
							// that size until the next step. As a view animation it changes only
							// drawing, not layout size.
							ScaleAnimation anim = new ScaleAnimation(
									1.0f / currentZScale, 1.0f / zoomScale,
									1.0f / currentZScale, 1.0f / zoomScale,
									detector.getFocusX(), detector.getFocusY());
							anim.setDuration(0);
							anim.setFillAfter(true);

							contentLayout.startAnimation(anim);
						}
						// True tells the detector the step was consumed, so each factor is
						// measured from the last step.
						return true;
					}
				});

	}

	public boolean onDown(MotionEvent arg0) {
		return true;
	}

	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	public void onLongPress(MotionEvent arg0) {
	}

	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return true;
	}

	public void onShowPress(MotionEvent arg0) {
	}

	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	/**
	 * Children get the event first, then the scale detector sees every event. Returning true
	 * always keeps the whole gesture coming to this view, whether or not a child handled it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		super.dispatchTouchEvent(event);
		scaleDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Both getters return contentLayout, the layout holding the scrolled views.
	 */
	public RelativeLayout getLayout() {
		return contentLayout;
	}

	public RelativeLayout getScrollLayout() {
		return contentLayout;
	}
}
