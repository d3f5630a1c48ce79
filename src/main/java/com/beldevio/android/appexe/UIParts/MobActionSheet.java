/*
 * Builds a modal sheet of stacked wide buttons from a plist dictionary: an optional red
 * destructive button, one button per entry of "otherBtnTitles", and an optional black cancel
 * button, inside a scrolling white vertical layout. The constructor calls loadConfig first to fill
 * the title, entries, cancel and destructive titles and style, then adds the buttons in that order
 * and finally applies a background gradient chosen by style. Clicks send the button's action list
 * through ActionMgr and then cancel the dialog. The noCancelButton flag and nextButtonId counter
 * carry state between the constructor and createButton.
 */
package com.beldevio.android.appexe.UIParts;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.pages.DataPageLayout;

import java.util.ArrayList;

public class MobActionSheet extends Dialog {
	private String title;
	private ArrayList<String> otherTitles = new ArrayList<String>();
	private ArrayList<NSDictionary> otherButtons = new ArrayList<NSDictionary>();
	private Button cancelButton;
	private String cancelTitle;
	private ArrayList<NSArray> actions = new ArrayList<NSArray>();
	private String destructiveTitle;
	private Button destructiveButton;
	private String style;
	/**
	 * Counts buttons as they are added: the destructive button takes 0, and each other button
	 * takes the next value, which createButton folds into its view id.
	 */
	private int nextButtonId = 0;
	/**
	 * Starts true and becomes false once a destructive or other button is added; it then selects
	 * the bottom-margin-only params for the buttons that follow.
	 */
	private boolean noCancelButton = true;

	public MobActionSheet(Context context, NSDictionary props,
			DataPageLayout dataPageLayout) {
		super(context);
		final Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		ScrollView actionView = new ScrollView(context);
		ViewGroup.LayoutParams actionViewParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		actionView.setLayoutParams(actionViewParams);

		final LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		ll.setMinimumWidth(display.getWidth()); // Added to set minimum width
		ll.setBackgroundColor(Color.WHITE);
		ll.setGravity(Gravity.CENTER);

		// Each button is the screen width minus 50 pixels wide, e.g. 1030 on a 1080-pixel screen;
		// these first params add a 10-unit top and bottom margin, so the first button added has
		// space above it.
		LinearLayout.LayoutParams paramsll = new LinearLayout.LayoutParams(
				context.getResources().getDisplayMetrics().widthPixels - 50,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsll.setMargins(0, PageUtils.floatToInt(10), 0,
				PageUtils.floatToInt(10));

		actionView.addView(ll);
		// Must run before any button is built, because the code below reads destructiveTitle,
		// otherButtons, cancelTitle and style from the fields it fills.
		loadConfig(props); // e.g. title, otherBtnTitles, cancelTitle,
							// destructiveTitle, style

		Button destroyButton = null;
		
		if (destructiveTitle != null && destructiveTitle.length() > 0) {
			// A MobButton built from the whole sheet dictionary; its listener is attached only if
			// it reports itself clickable, and a click sends its own actions with mode 2 before
			// closing the sheet.
			destroyButton = destructiveButton = new MobButton(context, props,
					dataPageLayout, null);
			destroyButton.setId(nextButtonId);
			destroyButton.setText(destructiveTitle);
			destroyButton.setBackgroundColor(Color.RED);
			destroyButton.setTextColor(Color.WHITE);

			ll.addView(destroyButton, paramsll);
			if (destroyButton.isClickable()) {
				destroyButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						NSArray clickActions = ((MobButton) arg0).getActions();
						if (clickActions != null)
							ActionMgr.getInstance().sendActionMessage(clickActions, 2);
						cancel();
					}
				});
			}
			nextButtonId++;
			noCancelButton = false;
		}

		// Set up the layout parameters for the other buttons
			
			if (!noCancelButton)
			{
				// After a destructive button, the remaining buttons get fresh params with only a
				// bottom margin, so only the first button keeps the top margin.
				paramsll = new LinearLayout.LayoutParams(context
						.getResources().getDisplayMetrics().widthPixels - 50,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				paramsll.setMargins(0, 0, 0, PageUtils.floatToInt(10));
			}

		// Every mode builds each entry through createButton, which also sets a listener.
		if (AppMgr.getInstance().getBuilderMode() == 0) {
			for (int i = 0; i < otherButtons.size(); i++) {
				noCancelButton = false;
				Button button = createButton(otherButtons.get(i), dataPageLayout);
				ll.addView(button, paramsll);
				nextButtonId++;
			}
		} else {
			// In any builder mode other than 0, buttons are added the same way, and then
			// otherButtons is rebuilt from "otherBtnTitles".
			for (int i = 0; i < otherButtons.size(); i++) {
				ll.addView(createButton(otherButtons.get(i), dataPageLayout),
						paramsll);
				nextButtonId++;
			}
			otherButtons = new ArrayList<NSDictionary>();
			
			if (props.containsKey("otherBtnTitles")) {
				NSArray btnTitles = (NSArray) props
						.objectForKey("otherBtnTitles");
				NSObject[] entries = btnTitles.getArray();
				for (NSObject fieldDef : entries) {
					otherButtons.add((NSDictionary) fieldDef);
				}

			}
		}

		// When any button came before it, the cancel button gets bottom-only margins; otherwise it
		// keeps the first params with top and bottom margin.
		if (!noCancelButton)
		{
			paramsll = new LinearLayout.LayoutParams(context
					.getResources().getDisplayMetrics().widthPixels - 50,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsll.setMargins(0, 0, 0, PageUtils.floatToInt(10));
		}
		
		
		// Resolved against the given page's data, whereas loadConfig resolves the sheet title
		// against the current page; the fixed id 10 does not depend on nextButtonId.
		if (cancelTitle != null && cancelTitle.length() > 0) {
			if (PageUtils.containsPlaceholder(cancelTitle)) {

				cancelTitle = PageUtils.resolveExpression(
						dataPageLayout.getPageData(), cancelTitle, null);
			}

			cancelButton = new Button(context);
			cancelButton.setId(10);
			cancelButton.setText(cancelTitle);
			cancelButton.setBackgroundColor(Color.BLACK);
			cancelButton.setTextColor(Color.WHITE);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					cancel();
				}
			});

			ll.addView(cancelButton, paramsll);

		}

		// Now take care of styling
		GradientDrawable gradient = null;

		// Names match case-insensitively: Default or Automatic give a white-to-grey gradient at
		// alpha 180 of 255, BlackOpaque a grey-to-black gradient left opaque, and BlackTranslucent
		// grey-to-black at alpha 60; any other or missing style keeps the white background.
		if (style != null) {
			if (style.equalsIgnoreCase("Default")
					|| style.equalsIgnoreCase("Automatic") == true) {

				gradient = new GradientDrawable(

				GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] { Color.parseColor("#FFFFFF"),
								Color.parseColor("#606060") });

				gradient.setAlpha(180);
			} else if (style.equalsIgnoreCase("BlackOpaque") == true) {
				gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] { Color.parseColor("#696969"),
								Color.parseColor("#000000"),
								Color.parseColor("#000000"), });
			}

			else if (style.equalsIgnoreCase("BlackTranslucent") == true) {
				gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] { Color.parseColor("#696969"),
								Color.parseColor("#000000"), });

				gradient.setAlpha(60);
			}
		}

		if (gradient != null) {
			ImageLoader.setViewBackground(ll, gradient);
		}

		setContentView(actionView);

	}

	/**
	 * The id uses the raw title plus nextButtonId before placeholder resolution, e.g. "Save" with
	 * counter 1 gives getViewId("Save1"), and the shown title changes only when resolution is
	 * non-null. Without a "clicked" list no listener is set, so the button leaves the sheet open;
	 * with one, a click sends a non-empty list with mode 1 and always cancels.
	 */
	private Button createButton(NSDictionary props,
			DataPageLayout dataPageLayout) {
		noCancelButton = false;
		Button button = new Button(AppMgr.getInstance().getContext());
		NSArray clickActions = ViewAttributes
				.getAction(props, "clicked");
		String title = PageUtils.getStringValue(props,
				"title");

		button.setId(PageUtils.getViewId(title + nextButtonId));
		if (PageUtils.containsPlaceholder(title)) {
			String titlevalue = PageUtils.resolveExpression(
					dataPageLayout.getPageData(), title, null);
			if (titlevalue != null)
				title = titlevalue;
		}
		button.setText(title);

		final NSArray clickActions2 = clickActions;
		if (clickActions != null)
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (clickActions2.count() > 0)
						ActionMgr.getInstance().sendActionMessage(
								clickActions2, 1);
					cancel();
				}
			});
		return button;
	}

	/**
	 * Every list under "actions" is appended to the actions field; the title is resolved against
	 * the current page only when it has placeholders and a current page exists. Builder mode 0
	 * appends "otherBtnTitles" entries to otherButtons, while other modes replace the list first.
	 */
	private void loadConfig(NSDictionary props) {
		// Collect every action list found under "actions".
		if (props.containsKey("actions")) {
			NSDictionary actions = (NSDictionary) props
					.objectForKey("actions");
			for (String key : actions.allKeys()) {
				this.actions.add((NSArray) actions.objectForKey(key));
			}
		}

		// The title is shown as the dialog title.
		if ((title = ViewAttributes.getTitle(props)) != null) {
			if (PageUtils.containsPlaceholder(title)) {
				if (PageUtils.getCurrentPage() != null)
					title = PageUtils.resolveExpression(
							PageUtils.getCurrentPage().getPageData(), title, null);
			}
			if (title != null)
				setTitle(title);
		}

		cancelTitle = ViewAttributes.getCancelTitle(props);
		destructiveTitle = ViewAttributes
				.getDestructiveButtonTitle(props);

		// Each entry of otherBtnTitles becomes a button.
		if (AppMgr.getInstance().getBuilderMode() == 0) {
			if (props.containsKey("otherBtnTitles")) {
				NSArray btnTitles = (NSArray) props
						.objectForKey("otherBtnTitles");
				NSObject[] entries = btnTitles.getArray();
				for (NSObject fieldDef : entries) {
					otherButtons.add((NSDictionary) fieldDef);
				}

			}
		} else {

			otherButtons = new ArrayList<NSDictionary>();

			if (props.containsKey("otherBtnTitles")) {
				NSArray btnTitles = (NSArray) props
						.objectForKey("otherBtnTitles");
				NSObject[] entries = btnTitles.getArray();
				for (NSObject fieldDef : entries) {
					otherButtons.add((NSDictionary) fieldDef);
				}

			}

		}
		style = ViewAttributes.getStyle(props);

	}

	/**
	 * Null unless a cancel title was configured, since only then is the button created.
	 */
	public Button getCancelButton() {
		return cancelButton;
	}
}
