/*
 * Checks the contact actions of the act_contacts app from the outside: a create or update shows up
 * as a batch of provider operations on the contacts authority, a delete as a deleted URI, and a
 * pick as a started pick intent. The pick test then supplies the chosen row through a cursor and
 * an activity result, and reads the values back from page data.
 */
package com.beldevio.android.appexe.Actions;

import static com.beldevio.android.appexe.Actions.ActionJobs.click;
import static com.beldevio.android.appexe.Actions.ActionJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.core.AppExeMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;
import java.util.List;

/**
 * Contacts. Robolectric has no contacts provider: its content resolver records the
 * operations sent to an authority, and a query answers only with a cursor the test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionContactsJobsTest {

	@Test
	public void createUpdateAndDeleteWriteToTheContactsProvider() {
		AppExeMain activity = AppHarness.start("act_contacts");
		// An account with automatic contacts sync turned on is registered before any tap, so every
		// action runs with that account on the device.
		Account google = new Account("me@example.com", "com.google");
		Shadows.shadowOf(AccountManager.get(activity)).addAccount(google);
		ContentResolver.setSyncAutomatically(google, ContactsContract.AUTHORITY, true);
		ShadowContentResolver resolver = Shadows.shadowOf(activity.getContentResolver());

		click(activity, "btnCreate");
		// This is the batch sent to ContactsContract.AUTHORITY; create sends seven operations, and
		// the first inserts into RawContacts.
		List<ContentProviderOperation> ops = resolver.getContentProviderOperations(ContactsContract.AUTHORITY);
		assertEquals(7, ops.size());
		assertEquals(ContactsContract.RawContacts.CONTENT_URI, ops.get(0).getUri());
		// The data rows point back to operation 0. Resolving them against a result whose URI ends
		// in id 5 should fill RAW_CONTACT_ID with 5, which shows that both the name row (operation
		// 1) and the phone row (operation 6) belong to the new raw contact.
		ContentProviderResult[] rawContact = {new ContentProviderResult(
				ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, 5))};
		ContentValues name = ops.get(1).resolveValueBackReferences(rawContact, 1);
		assertEquals(Long.valueOf(5), name.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
		// The name is only checked to contain both parts, so the way the name is split into
		// columns is not tested.
		assertTrue(name.toString(), name.toString().contains("Alan") && name.toString().contains("Lee"));
		assertEquals("5550100", ops.get(6).resolveValueBackReferences(rawContact, 6)
				.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));

		click(activity, "btnUpdate");
		// The operation list is read again after btnUpdate; the update batch has six operations
		// and starts with an update, not an insert.
		ops = resolver.getContentProviderOperations(ContactsContract.AUTHORITY);
		assertEquals(6, ops.size());
		assertTrue(ops.get(0).isUpdate());

		click(activity, "btnDelete");
		// The last URI in the deleted list must be the contact with id 42.
		assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 42),
				resolver.getDeletedUris().get(resolver.getDeletedUris().size() - 1));
		assertEquals("deleted", text(activity, "lblC"));
	}

	@Test
	public void pickedContactGoesIntoThePageData() {
		AppExeMain activity = AppHarness.start("act_contacts");
		click(activity, "btnPick");
		// The pick intent is read from the activity's started intents before any result is
		// delivered.
		Intent pick = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());

		// The row the contacts app hands back for the picked phone entry.
		Uri picked = ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 3);
		RoboCursor row = new RoboCursor();
		row.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.Contacts.DISPLAY_NAME));
		row.setResults(new Object[][]{{"5550100", "Alan Lee"}});
		// The cursor is registered on the same URI that the result intent carries, so the app's
		// query of that URI returns this one row.
		Shadows.shadowOf(activity.getContentResolver()).setCursor(picked, row);
		Shadows.shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// Lets the result handling and the query run on the main looper before page data is read.
		AppHarness.idle(300);

		// The phone number is stored under mobileNumber and the display name under firtstName.
		assertEquals("5550100", AppHarness.pageValue("mobileNumber"));
		assertEquals("Alan Lee", AppHarness.pageValue("firtstName"));
	}
}
