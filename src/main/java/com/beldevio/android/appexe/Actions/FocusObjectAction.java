/*
 * Moves input focus to a widget on the current page that is named by the "objectname" entry of an
 * action's data. Both public methods look the widget up the same way: placeholders are filled from
 * the current page's data, the view is found in the page, and its exact runtime class name goes
 * into the shared fields targetView and targetClassName, which each later call overwrites.
 * focusTarget then applies a focus step chosen by that class name, while validateTarget clears
 * focus on an edit field.
 */
package com.beldevio.android.appexe.Actions;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dd.plist.NSDictionary;

import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.MobCheckboxButton;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobPicker;
import com.beldevio.android.appexe.UIParts.MobProgressBar;
import com.beldevio.android.appexe.UIParts.MobSeekBar;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;

public class FocusObjectAction 
{
	NSDictionary pageData;
	View targetView;
	String targetClassName;

	/**
	 * Focus is applied at once, and the 1, 0 or -1 result of focusTarget is dropped.
	 */
	public FocusObjectAction(Context context, NSDictionary pgData) {
		pageData = pgData;
		focusTarget();
	}
	
	public int focusTarget(){
		if(pageData.containsKey("objectname")){
			String objName = PageUtils.getStringValue(pageData, "objectname");
			// Placeholders are resolved only when a current page exists; otherwise the name is
			// searched for exactly as written.
			if(PageUtils.containsPlaceholder(objName) && PageUtils.getCurrentPage() != null){
				NSDictionary data = PageUtils.getCurrentPage().getPageData();
				objName = PageUtils.resolveExpression(data, objName, null);
			}
			// A name that resolves to null ends the call with -1 before any view lookup.
			if(objName == null)
				return -1;
			targetView = PageUtils.findViewInPage(objName, null);
			if(targetView != null)
				targetClassName = targetView.getClass().getSimpleName();
		}
		// Matching uses getSimpleName, so a subclass of any listed widget has a different name,
		// reaches the final else and returns 0.
		if(targetClassName != null){
			if(targetClassName.equals("MobLabelView")){
				((MobLabelView)targetView).textView.setHighlightColor(Color.BLUE);
				((MobLabelView)targetView).textView.requestFocusFromTouch();
			} else if(targetClassName.equals("MobEditText")){
				((MobEditText)targetView).requestFocusFromTouch();
				((MobEditText)targetView).requestFocus();
				// After focusing the edit field, the soft keyboard is forced open through the
				// input method service.
				InputMethodManager imm = (InputMethodManager) AppMgr.getInstance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
			} else if(targetClassName.equals("MobButton")){
				((MobButton)targetView).setHighlightColor(Color.BLUE);
				((MobButton)targetView).requestFocusFromTouch();
			} else if(targetClassName.equals("MobProgressBar")) {
				((MobProgressBar)targetView).setFocusable(true);
				((MobProgressBar)targetView).requestFocusFromTouch();
			} else if(targetClassName.equals("MobCheckboxButton")) {
				((MobCheckboxButton)targetView).setFocusable(true);
				((MobCheckboxButton)targetView).requestFocusFromTouch();
			} else if(targetClassName.equals("MobPicker")) {
				((MobPicker)targetView).setFocusable(true);
				((MobPicker)targetView).requestFocusFromTouch();
			} else if(targetClassName.equals("MobSeekBar")) {
				((MobSeekBar)targetView).setFocusable(true);
				((MobSeekBar)targetView).requestFocusFromTouch();
			} else {
				// Widget types without a case here are left untouched and report 0.
				return 0;
			}
			return 1;
		}
		return 0;
	}

	public int validateTarget() {
		if(pageData.containsKey("objectname")){
			String objName = PageUtils.getStringValue(pageData, "objectname");
			if(PageUtils.containsPlaceholder(objName) && PageUtils.getCurrentPage() != null){
				NSDictionary data = PageUtils.getCurrentPage().getPageData();
				objName = PageUtils.resolveExpression(data, objName, null);
			}
			if(objName == null)
				return -1;
			targetView = PageUtils.findViewInPage(objName, null);
			if(targetView != null)
				targetClassName = targetView.getClass().getSimpleName();
		}
		// Only an edit field is passed to its own clearFocusOn, and that result is returned; any
		// other type, or no view, gives -1.
		if(targetView != null && "MobEditText".equals(targetClassName)){
			    return ((MobEditText)targetView).clearFocusOn((MobEditText)targetView);
		}
		return -1;
	}
}
