/*
 * Builds an email intent from a plist spec and starts a mail app with it. The constructor works in
 * a fixed order. readProperties copies recipients, body, subject and the HTML flag into fields.
 * The resolve methods replace placeholders using the current page's data. The results are then
 * attached as intent extras. launch puts the subject and body into a mailto URI as the intent's
 * data and starts the activity from the app's context.
 */
package com.beldevio.android.appexe.UIParts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;

import java.util.ArrayList;

/**
 * Class to create an application-independent email view
 * 
 */
public class MobEmailView {

	/**
	 * Each recipient array stays null when the spec has no such list or the list is empty, and
	 * then no extra is added for it.
	 */
	private String[] toRecipients;
	private String[] ccRecipients;
	private String[] bccRecipients;
	private String messageBody;
	private String mimeType;
	private boolean isHtml = false;
	private Intent intent = null;
	private String subject;

	public MobEmailView(Context context, NSDictionary viewSpec) {

		// ACTION_VIEW combined with the mailto data set in launch is what lets mail apps receive
		// this intent.
		intent = new Intent(android.content.Intent.ACTION_VIEW);
		if (viewSpec != null && viewSpec.count() > 0)
			readProperties(viewSpec);
		if (messageBody != null)
			resolveMessageBody(viewSpec);
		if (subject != null)
			resolveSubject(viewSpec);
		// Runs even without a spec, since it only touches arrays that are non-null.
		resolveRecipients(viewSpec);

		// Add recipients, subject and body
		if (null != toRecipients)
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, toRecipients);
		if (null != subject)
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		if (null != messageBody)
			intent.putExtra(android.content.Intent.EXTRA_TEXT, messageBody);
		if (null != bccRecipients)
			intent.putExtra(android.content.Intent.EXTRA_BCC, bccRecipients);
		if (null != ccRecipients)
			intent.putExtra(android.content.Intent.EXTRA_CC, ccRecipients);
		if (null != mimeType)
			intent.setType(mimeType);
		// The final type depends only on htmlBody: true gives "html/text", otherwise "plain/text".
		intent.setType(isHtml ? "html/text" : "plain/text");
	}

	/**
	 * For each kind, the plain key takes precedence over its List variant. The number passed to
	 * fillRecipients picks the field: 0 for to, 1 for cc, 2 for bcc.
	 */
	private void readProperties(NSDictionary viewSpec) {
		if (viewSpec.containsKey("toRecipients")) {
			fillRecipients(0, ((NSArray) viewSpec.objectForKey("toRecipients")).getArray());
		} else if (viewSpec.containsKey("toRecipientsList"))
			fillRecipients(0, ((NSArray) viewSpec.objectForKey("toRecipientsList")).getArray());

		if (viewSpec.containsKey("bccRecipients")) {
			fillRecipients(2, ((NSArray) viewSpec.objectForKey("bccRecipients")).getArray());
		} else if (viewSpec.containsKey("bccRecipientsList"))
			fillRecipients(2, ((NSArray) viewSpec.objectForKey("bccRecipientsList")).getArray());

		if (viewSpec.containsKey("ccRecipients")) {
			fillRecipients(1, ((NSArray) viewSpec.objectForKey("ccRecipients")).getArray());
		} else if (viewSpec.containsKey("ccRecipientsList"))
			fillRecipients(1, ((NSArray) viewSpec.objectForKey("ccRecipientsList")).getArray());

		if (viewSpec.containsKey("htmlBody"))
			isHtml = ((NSNumber) viewSpec.objectForKey("htmlBody")).boolValue();
		if (viewSpec.containsKey("messageBody"))
			messageBody = PageUtils.getStringValue(viewSpec, "messageBody");
		if (viewSpec.containsKey("subject"))
			subject = PageUtils.getStringValue(viewSpec, "subject");
	}

	/**
	 * An entry may be a dictionary with an EmailRecipient string, or a bare NSString. For a bare
	 * string the dictionary cast throws, and the catch adds its text instead. An entry that fits
	 * neither form is dropped. An empty array leaves the target field untouched.
	 */
	private void fillRecipients(int type, NSObject[] recipients) {
		String email;
		if (recipients.length > 0) {
			ArrayList<String> recipientList = new ArrayList<String>();
			for (NSObject recipient : recipients) {
				try {
					email = PageUtils.getStringValue((NSDictionary) recipient, "EmailRecipient") != null ? PageUtils.getStringValue(
							(NSDictionary) recipient, "EmailRecipient") : ((NSString) recipient).toString();
					recipientList.add(email);
				} catch (Exception e) {
					try {
						if (((NSString) recipient).toString() != null)
							recipientList.add(((NSString) recipient).toString());
					} catch (Exception e1) {

					}
				}
			}
			// Any other type code discards the collected list.
			switch (type) {
			case 0:
				toRecipients = new String[recipientList.size()];
				recipientList.toArray(toRecipients);
				break;
			case 1:
				ccRecipients = new String[recipientList.size()];
				recipientList.toArray(ccRecipients);
				break;
			case 2:
				bccRecipients = new String[recipientList.size()];
				recipientList.toArray(bccRecipients);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Resolves only when the body holds a placeholder and a page is current; otherwise the raw
	 * text is sent.
	 */
	private void resolveMessageBody(NSDictionary viewSpec) {
		NSDictionary data;
		if (PageUtils.containsPlaceholder(messageBody) && PageUtils.getCurrentPage() != null) {
			data = PageUtils.getCurrentPage().getPageData();
			messageBody = PageUtils.resolveExpression(data, messageBody, null);
		}
	}

	/**
	 * Replaces placeholders in place. A value that resolves to null becomes "", so array length
	 * and positions are kept. Without a current page they are kept as they are.
	 */
	private void resolveRecipients(NSDictionary viewSpec) {
		if (PageUtils.getCurrentPage() == null)
			return;
		NSDictionary data = PageUtils.getCurrentPage().getPageData();
		if (data != null)
			data.count();
		// index tracks which slot the for-each item came from, so each resolved value is written
		// back to the same position. It is reset before each array.
		int index = 0;
		if (toRecipients != null && toRecipients.length > 0) {
			for (String item : toRecipients) {
				if (PageUtils.containsPlaceholder(item)) {
					String currentVal = PageUtils.resolveExpression(data, item, null);
					if (currentVal != null)
						toRecipients[index] = currentVal;
					else
						toRecipients[index] = "";
				} else
					toRecipients[index] = item;
				index++;
			}
		}
		index = 0;
		if (bccRecipients != null && bccRecipients.length > 0) {
			for (String item : bccRecipients) {
				if (PageUtils.containsPlaceholder(item)) {
					String currentVal = PageUtils.resolveExpression(data, item, null);
					if (currentVal != null)
						bccRecipients[index] = currentVal;
					else
						bccRecipients[index] = "";
				} else
					bccRecipients[index] = item;
				index++;
			}
		}
		index = 0;
		if (ccRecipients != null && ccRecipients.length > 0) {
			for (String item : ccRecipients) {
				if (PageUtils.containsPlaceholder(item)) {
					String currentVal = PageUtils.resolveExpression(data, item, null);
					if (currentVal != null)
						ccRecipients[index] = currentVal;
					else
						ccRecipients[index] = "";
				} else
					ccRecipients[index] = item;
				index++;
			}
		}
	}

	/**
	 * Follows the same rule as the body: with no current page or no placeholder, the subject is
	 * left unchanged.
	 */
	private void resolveSubject(NSDictionary viewSpec) {
		NSDictionary data;
		if (PageUtils.containsPlaceholder(subject) && PageUtils.getCurrentPage() != null) {
			data = PageUtils.getCurrentPage().getPageData();
			subject = PageUtils.resolveExpression(data, subject, null);
		}
	}

	/**
	 * Launches the native Android email activity.
	 */
	public void launch() {

		String recipient;
		try {
			// Subject and body are percent-encoded into the URI. For example, subject "Hi there"
			// and body "See you" give mailto:?subject=Hi%20there&body=See%20you.
			if (null != subject) {
				recipient = "mailto:?subject=" + Uri.encode(subject) + "&body=";
			} else {
				// A null subject or body is replaced with "" in the field itself, so later reads
				// of the field see an empty string.
				subject = "";
				recipient = "mailto:?subject=" + subject + "&body=";
			}
			if (null == messageBody)
				messageBody = "";
			recipient += Uri.encode(messageBody);
			Uri mailUri = Uri.parse(recipient);
			intent.setData(mailUri);
			// startActivityForResult needs an Activity, so the app context is cast to one. Request
			// code 0 is not used elsewhere here.
			Activity activity = (Activity) AppMgr.getInstance().getContext();
			activity.startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException ex) {
			// Shown when no installed app accepts the intent.
			Toast.makeText(AppMgr.getInstance().getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}
}
