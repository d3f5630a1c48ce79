/*
 * Shows a custom alert from the alertdialog layout with a title, a message, an OK button and an
 * optional cancel button, all set from a plist dictionary. The constructor makes the dialog, finds
 * the text views, runs bindContent to read actions and texts, and then wires the buttons.
 * bindContent must run after the text views are found and before the cancel button is labeled,
 * since it feeds both. A click stores 1 or 0 in result, dispatchResult sends the matching
 * "onTapOk" or "onTapCancel" list with mode 2, and only then is the dialog dismissed.
 */
package com.beldevio.android.appexe.UIParts;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

public class MobAlertDialogV2 {

	private TextView txt_title;
	private TextView txt_message;
	private Button btn_ok;
	private Button btn_cancel;

	private int result;

	private NSArray positiveAction = null;
	private DataPageLayout pageContext;
	private String cancel_button_title;
	private Dialog dialog;
	private NSArray negativeAction = null;

	public MobAlertDialogV2(Context context, NSDictionary props,
			DataPageLayout dataPageLayout) {

		pageContext = dataPageLayout;
		cancel_button_title = "Cancel";
		// Created on the AppExeMain instance with the DialogStyle theme and a transparent window
		// background, so only the layout's own drawing shows.
		dialog = new Dialog(AppExeMain.getInstance(),R.style.DialogStyle);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.alertdialog);
        dialog.setCancelable(false);//disable outside or back button dismiss dialog.
		
		txt_title = (TextView) dialog
				.findViewById(R.id.txt_tit);
		txt_message = (TextView) dialog
				.findViewById(R.id.txt_msg);

		bindContent(props);
		btn_ok = (Button) dialog.findViewById(R.id.btn_yes);
		btn_cancel = (Button) dialog.findViewById(R.id.btn_no);

		btn_ok.setText("OK");
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				result = 1;
				dispatchResult();
				dialog.dismiss();

			}
		});

		// cancel isn't always there
		if (props.containsKey("cancelTitle")) {
			btn_cancel.setText(cancel_button_title);
			btn_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					result = 0;
					dispatchResult();
					dialog.dismiss();
				}
			});
		} else btn_cancel.setVisibility(View.GONE);
	}

	private void dispatchResult() {
		if (result == 1) {
			if (positiveAction == null)
				return;
			ActionMgr.getInstance().sendActionMessage(positiveAction, 2);

		} else {
			if (negativeAction == null)
				return;
			ActionMgr.getInstance().sendActionMessage(negativeAction, 2);
		}
	}

	private void bindContent(NSDictionary props) {

		// actions

		try {
			this.positiveAction = ViewAttributes.getAction(props,
					"onTapOk");
			this.negativeAction = ViewAttributes.getAction(props,
					"onTapCancel");
		} catch (NullPointerException e) {
			Logger.error(e);
		}

		String cancelTitle;
		String message;
		String title;
		NSDictionary pageData = null;
		if (pageContext != null)
			pageData = pageContext.getPageData();

		cancelTitle = ViewAttributes.getCancelTitle(props);
		if (PageUtils.containsPlaceholder(cancelTitle) && (pageData != null))
			cancelTitle = PageUtils.resolveExpression(pageData, cancelTitle,
					null);
		cancelTitle = (cancelTitle == null ? "Cancel" : cancelTitle);
		this.cancel_button_title = cancelTitle;

		message = ViewAttributes.getMessage(props);
		// Resolved in stages: against row-click data first when row clicks are enabled; if that
		// leaves an empty quoted value ('') in the text, the original message is resolved against
		// page data instead, and any placeholder still left is resolved against page data. With no
		// placeholder or no page data, a dynamic message goes through TemplateResolver with the
		// dictionary.
		if (PageUtils.containsPlaceholder(message) && (pageData != null)) {
			String nmessage = message;
			if (ActionMgr.getInstance().isRowClickEnabled()) {
				nmessage = PageUtils.resolveExpression(
						pageContext.getRowClickPageData(), nmessage, null);
			}
			if (nmessage.contains("''")) {
				nmessage = PageUtils
						.resolveExpression(pageData, message, null);
			}
			if (PageUtils.containsPlaceholder(nmessage) && (pageData != null))
				nmessage = PageUtils.resolveExpression(pageData, nmessage, null);
			message = nmessage;
		}
		else
			if (TemplateResolver.isDynamic(message))
				message = TemplateResolver.resolve(message, props);

		if (message == null)
			message = "";
		txt_message.setText(message);
		
		//title
		title = ViewAttributes.getTitle(props);
		// Same rule as the message, without the row-click stage; a null result shows as an empty
		// string.
		if ((PageUtils.containsPlaceholder(title)) && (pageData != null))
			title = PageUtils.resolveExpression(pageData, title, null);
		else
			if (TemplateResolver.isDynamic(title))
				title = TemplateResolver.resolve(title, props);

		txt_title.setText((title == null ? "" : title));
		
	}

	/**
	 * Shows the dialog only when it is not already on screen, so a second call has no extra
	 * effect.
	 */
	public void show() {
		
		{
			if(!dialog.isShowing()){
            dialog.show();
			}
		}
	}

}
