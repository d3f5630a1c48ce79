/*
 * Connects page actions, described by plist dictionaries, to the Android contacts provider. It can
 * look up a contact by number or display name and copy its fields into the local table
 * appexe_tmp_contact, create or update a contact through a batch of provider operations, delete a
 * contact by the id in page data, and open the dialer. Before use, action values are resolved
 * against the current page's data through resolveValue or PageUtils placeholder handling. The
 * single shared instance keeps the operation batch and the loaded contact fields in instance
 * fields, so createContact and updateContact each build a new batch before it is applied. Results
 * follow the action protocol: actionType or 1 on success, -1 on failure, and 3 when dialPhone
 * hands off.
 */
package com.beldevio.android.appexe.Actions;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.TableDefCache;
import com.beldevio.android.appexe.utils.Logger;

import java.security.SecureRandom;
import java.util.ArrayList;

public class ContactSyncer {

	/**
	 * Created eagerly and returned by getInstance; because all state lives in instance fields,
	 * every caller shares the same batch and loaded values.
	 */
	private static final ContactSyncer instance = new ContactSyncer();

	/**
	 * Batch filled by createContact or updateContact; each call replaces it with a new list before
	 * applying it.
	 */
	private ArrayList<ContentProviderOperation> operations;
	/**
	 * Written by loadContact as it reads data rows; for kinds read in a loop, the value left here
	 * is the last non-null row.
	 */
	private String contactIdString, firstName, familyName, nickName, phoneNumber,
			email, company, address;
	/**
	 * Result of findContactIdByPhone, kept across calls; loadContact turns it into contactIdString
	 * for its Data queries.
	 */
	private int contactId;
	/**
	 * Passed to addToGroup by createContact after its batch succeeds.
	 */
	private long groupId, rawContactId;
	/**
	 * Rebuilt on each loadContact call, filled with the contact's fields, and inserted as one row
	 * into appexe_tmp_contact.
	 */
	private NSDictionary pageValues;

	/*
	 * This is a private constructor to restrict others from accessing and
	 * creating instances of this class directly.
	 */
	private ContactSyncer() {
	}

	public static ContactSyncer getInstance() {
		return instance;
	}

	// falls back to a random id when no contact matches the number
	private int findContactIdByPhone(String number, Context context) {
		// Stays the default when the lookup returns no rows, so the caller gets a random id rather
		// than an error value.
		int id = new SecureRandom().nextInt();
		// Encodes the number as a single path segment, so characters such as '+' or spaces reach
		// the lookup filter intact.
		String encodedNumber = Uri.encode(number);
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				encodedNumber);
		Cursor phones = context.getContentResolver().query(
				uri,
				new String[] { PhoneLookup.DISPLAY_NAME,
						PhoneLookup._ID }, null, null, null);
		// Each row overwrites id, so with several matching contacts the _ID of the last row is
		// returned.
		while (phones.moveToNext()) {
			id = phones
					.getInt(phones.getColumnIndexOrThrow(PhoneLookup._ID));
		}
		phones.close();
		return id;
	}

	/**
	 * Sends the prepared batch in one applyBatch call and wraps any checked provider exception in
	 * IllegalStateException, so createContact has one type to catch; operations must already be
	 * built.
	 */
	private void applyOperations(Context context) {
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
					operations);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Inserts one GroupMembership data row linking the raw contact to the group, and returns the
	 * URI of the new row given by the resolver.
	 */
	public Uri addToGroup(long contactId, long groupId, Context context) {

		ContentValues values = new ContentValues();
		values.put(GroupMembership.RAW_CONTACT_ID, contactId);
		values.put(GroupMembership.GROUP_ROW_ID, groupId);
		values.put(ContactsContract.Data.MIMETYPE,
				GroupMembership.CONTENT_ITEM_TYPE);
		return context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
				values);
	}

	/**
	 * Decides whether a keyword is a number or a name: null, "" and "+1 555-0100" give true, while
	 * "Anna" gives false.
	 */
	public boolean hasNoLetters(String str) {
		if (str != null) {
			for (char c : str.toCharArray()) {
				if (Character.isLetter(c)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Resolves the "keyword" action value to a contact id, clears appexe_tmp_contact, and stores
	 * the contact's fields there for the page to read. It returns -1 when the keyword is missing,
	 * empty or of an unsupported type, or when no contact matches.
	 */
	public int loadContact(NSDictionary action, int actionType, Context context) {

		pageValues = new NSDictionary();
		if (action.get("keyword") != null) {
			if (action.get("keyword").getClass().equals(NSString.class)) {
				String nameOrNumber = PageUtils.getStringValue(action, "keyword");
				if (nameOrNumber != null) {
					// Placeholders are expanded from the current page's data; without a
					// placeholder or a page, the raw keyword is used.
					if (PageUtils.containsPlaceholder(nameOrNumber)
							&& PageUtils.getCurrentPage() != null) {
						nameOrNumber = PageUtils.resolveExpression(PageUtils.getCurrentPage()
								.getPageData(), nameOrNumber, null);
					} else {
						nameOrNumber = PageUtils.getStringValue(action, "keyword");
					}
					if (nameOrNumber.contentEquals("")) {
						return -1;
					} else if (!hasNoLetters(nameOrNumber)) {
						nameOrNumber = findNumberByName(nameOrNumber,
								context);
						if (nameOrNumber
								.equalsIgnoreCase("contactError") || nameOrNumber.equals("")) {
							return -1;
						}
					}
					// With no match, the random fallback id normally finds no contact in the query
					// below, which leads to -1.
					contactId = findContactIdByPhone(nameOrNumber, context);

				} else {
					// contactId keeps its value from the previous call here, so the lookup below
					// still runs, but the method returns -1 at the end.
					actionType = -1;
				}

			} else if (action.get("keyword")
					.getClass().equals(NSNumber.class)) {
				// The number passes through a long, so a leading zero or "+" cannot survive: 0123
				// becomes "123".
				long contactNo = ((NSNumber) action.get(
						"keyword")).longValue();
				// Example: a keyword of 5550100 becomes the string "5550100" for the lookup.
				String phone = new String("" + contactNo);
				contactId = findContactIdByPhone(phone, context);
			} else {
				return -1;
			}
			// Opens the local database on demand with the application context before the table is
			// touched.
			if (!LocalDbManager.getInstance().isOpen()) {
				LocalDbManager.getInstance().open(AppMgr.getInstance().getContext());
			}
			// Clearing first means the table only ever holds this lookup's result; it stays empty
			// when the lookup then fails.
			LocalDbManager.getInstance().clearTable("appexe_tmp_contact");

			// Any provider or database exception below is printed, and the method still returns
			// actionType.
			try {
				// getting contact id from contact details table
				Cursor contactUnderId = context.getContentResolver().query(
						ContactsContract.Contacts.CONTENT_URI,
						null,
						ContactsContract.Contacts._ID + " like '" + this.contactId
								+ "'", null, null);

				// No aggregate contact with that id: the cursor is closed and -1 is returned.
				if (contactUnderId.getCount() > 0) {
					while (contactUnderId.moveToNext()) {

						// Every Data query below uses this string as its first selection argument,
						// together with a MIME type as the second.
						this.contactIdString = new String("" + this.contactId);
						pageValues.put(
								"contactid",
								new NSNumber(this.contactIdString));
						// first name of contact
						String columns[] = {
								this.contactIdString,
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };

						// Only the first StructuredName row is read; its DATA2 column holds the
						// given name.
						Cursor cur1 = context.getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								null,
								ContactsContract.Data.CONTACT_ID
										+ " = ? AND "
										+ ContactsContract.Data.MIMETYPE
										+ " = ?", columns, null);
						if (cur1.moveToFirst()) {
							firstName = cur1
									.getString(cur1
											.getColumnIndex(ContactsContract.Data.DATA2));
							if (firstName != null) {
								pageValues.put("firstname",
										new NSString(firstName));
							}
						}

						cur1.close();

						// family name of contact
						String columns1[] = {
								this.contactIdString,
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };

						// Runs the same StructuredName query again, this time reading DATA3, the
						// family name.
						Cursor cur2 = context.getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								null,
								ContactsContract.Data.CONTACT_ID
										+ " = ? AND "
										+ ContactsContract.Data.MIMETYPE
										+ " = ?", columns1, null);
						if (cur2.moveToFirst()) {
							familyName = cur2
									.getString(cur2
											.getColumnIndex(ContactsContract.Data.DATA3));
							if (familyName != null) {
								pageValues.put("familyname",
										new NSString(familyName));
							}
						}
						cur2.close();

						// nick name of contact
						String columns2[] = {
								this.contactIdString,
								ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE };
						// DATA1 of the first Nickname row holds the nickname.
						Cursor cur3 = context.getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								null,
								ContactsContract.Data.CONTACT_ID
										+ " = ? AND "
										+ ContactsContract.Data.MIMETYPE
										+ " = ?", columns2, null);
						if (cur3.moveToFirst()) {
							nickName = cur3
									.getString(cur3
											.getColumnIndex(ContactsContract.Data.DATA1));
							if (nickName != null) {
								pageValues.put("nickname",
										new NSString(nickName));
							}
						}
						cur3.close();

						// email of contact
						Cursor cur4 = context
								.getContentResolver()
								.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Email.CONTACT_ID
												+ " = ?",
										new String[] { this.contactIdString },
										null);
						// Each email row overwrites the "Email" key, so for a contact with two
						// addresses only the second one is kept.
						while (cur4.moveToNext()) {
							this.email = cur4
									.getString(cur4
											.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
							if (this.email == null) {
								continue;
							}
							pageValues.put("Email",
									new NSString(this.email));
						}
						cur4.close();

						// phone number of contact
						Cursor cur5 = context
								.getContentResolver()
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID
												+ " = ?",
										new String[] { this.contactIdString },
										null);
						// Phone rows overwrite "phonenumber" in the same way, so the last non-null
						// number is the one stored.
						while (cur5.moveToNext()) {
							this.phoneNumber = cur5
									.getString(cur5
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
							if (this.phoneNumber == null) {
								continue;
							}
							pageValues.put("phonenumber",
									new NSString(this.phoneNumber));
						}
						cur5.close();

						// company of contact
						String columns3[] = {
								this.contactIdString,
								ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
						Cursor cur6 = context.getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								null,
								ContactsContract.Data.CONTACT_ID
										+ " = ? AND "
										+ ContactsContract.Data.MIMETYPE
										+ " = ?", columns3, null);
						// DATA1 of the first Organization row holds the company name.
						if (cur6.moveToFirst()) {
							this.company = cur6
									.getString(cur6
											.getColumnIndex(ContactsContract.Data.DATA1));
							if (this.company != null) {
								pageValues.put("company",
										new NSString(this.company));
							}
						}
						cur6.close();

						// address of contact
						String columns4[] = {
								this.contactIdString,
								ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };
						Cursor cur7 = context.getContentResolver()	.query(
								ContactsContract.Data.CONTENT_URI,
								null,
								ContactsContract.Data.CONTACT_ID
										+ " = ? AND "
										+ ContactsContract.Data.MIMETYPE
										+ " = ?", columns4, null);
						// DATA1 of a StructuredPostal row is the formatted address; the last
						// non-null row wins.
						while (cur7.moveToNext()) {
							this.address = cur7
									.getString(cur7
											.getColumnIndex(ContactsContract.Data.DATA1));
							if (this.address == null) {
								continue;
							}
							pageValues.put("address",
									new NSString(this.address));
						}
						cur7.close();
						// Inserts one row per matching aggregate contact; fields the contact lacks
						// are simply missing from the row.
						LocalDbManager.getInstance().insert("appexe_tmp_contact", pageValues);
					}
				} else {
					contactUnderId.close();
					return -1;
				}
				contactUnderId.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns actionType, which is -1 when the keyword string was null.
			return actionType;
		}

		return -1;

	}

	/**
	 * Casts the float id to long, dropping any fraction: 42.9 gives the URI ending in /42.
	 */
	public Uri withId(float id, Uri uri) {
		return ContentUris.withAppendedId(uri, (long) id);
	}

	/**
	 * Scans every phone row and compares display names exactly, ignoring case, so "anna smith"
	 * matches "Anna Smith". It returns the number of the first matching row, or "" when nothing
	 * matches or the scan throws.
	 */
	public String findNumberByName(String findName, Context context) {

		Uri callsUri = Phone.CONTENT_URI;
		String[] columns = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, };
		Cursor callCursor = context.getContentResolver().query(callsUri,
				columns, null, null, null);
		callCursor.getColumnNames();
		int nameCol = callCursor.getColumnIndex(Phone.DISPLAY_NAME);
		int numberCol = callCursor.getColumnIndex(Phone.NUMBER);

		if (callCursor.moveToFirst()) {
			try {
				do {
					String contactName = callCursor.getString(nameCol);
					String callNumber = callCursor.getString(numberCol);
					// Inside a do-while, continue jumps to moveToNext, so a row without a name is
					// skipped and the scan goes on.
					if (contactName == null) {
						continue;
					}
					if (contactName.equalsIgnoreCase(findName)) {
						// The cursor is closed before the early return, because the close after
						// the loop is not reached on this path.
						callCursor.close();
						return callNumber;
					}
				} while (callCursor.moveToNext());

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		callCursor.close();
		return "";
	}

	/**
	 * Builds a raw contact and its data rows in one batch, using values from the action with the
	 * current page's data as fallback. Nothing is written unless automatic contact sync is on for
	 * a Google account.
	 */
	public int createContact(NSDictionary action, int actionType, Context context) {

		// Needs a current page; a null page throws here, before any validation.
		NSDictionary pageData = PageUtils.getCurrentPage().getPageData();
		String firstName = resolveValue("firstName", action, pageData);
		String fPhonticName = resolveValue("phoneticfname", action, pageData);
		String lPhonticName = resolveValue("phoneticlname", action, pageData);
		String familyName = resolveValue("familyName", action, pageData);
		String phoneNumber = resolveValue("phoneNumber", action, pageData);
		// A missing phone number becomes "", so the phone row is always written with a string
		// value.
		phoneNumber = (phoneNumber == null || phoneNumber.equalsIgnoreCase("") ? ""
				: phoneNumber);
		if (action.get("phoneNumber") != null && action.get("phoneNumber").getClass()
				.equals(NSNumber.class)) {
			((NSNumber) action.get("phoneNumber")).intValue();
		}
		String nickName = resolveValue("nickName", action, pageData);
		String address = resolveValue("address", action, pageData);
		String email = resolveValue("email", action, pageData);
		String company = resolveValue("companyName", action, pageData);

		// Only these four fields are required; email, company and the phonetic names may be null
		// and are written as null values.
		if (familyName != null && firstName != null && nickName != null
				&& address != null) {

			String accountName = null;

			AccountManager manager = (AccountManager) context
					.getSystemService(Context.ACCOUNT_SERVICE);
			// The first account of type com.google supplies the account name for the new raw
			// contact.
			Account[] list = manager.getAccounts();
			for (Account account : list) {
				if (account.type.equalsIgnoreCase("com.google")) {
					accountName = account.name;
					break;
				}
			}
			// The && short-circuit means getAccountsByType(...)[0] is reached only after a Google
			// account was found, so the array is not empty there.
			boolean contactSyncFlag = accountName != null && ContentResolver.getSyncAutomatically(
					AccountManager.get(context).getAccountsByType(
							"com.google")[0], ContactsContract.AUTHORITY);
			// The raw-contact insert must stay first: every later insert takes its RAW_CONTACT_ID
			// from result 0 through a back reference.
			operations = new ArrayList<ContentProviderOperation>();

			// Creating a new raw contact
			operations
					.add(ContentProviderOperation
							.newInsert(ContactsContract.RawContacts.CONTENT_URI)
							.withValue(RawContacts.ACCOUNT_TYPE, "com.google")
							.withValue(RawContacts.ACCOUNT_NAME, accountName)
							.build());

			// storing firstname, family name and phonetic names in database;
			// the first name goes to the family-name column and the family
			// name to the given-name column
			operations
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									StructuredName.RAW_CONTACT_ID, 0)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									StructuredName.CONTENT_ITEM_TYPE)
							.withValue(StructuredName.FAMILY_NAME,
									firstName)
							.withValue(StructuredName.GIVEN_NAME,
									familyName)
							.withValue(
									StructuredName.PHONETIC_FAMILY_NAME,
									lPhonticName)
							.withValue(
									StructuredName.PHONETIC_GIVEN_NAME,
									fPhonticName).build());

			// storing nick name in database
			operations
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(Nickname.RAW_CONTACT_ID, 0)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									Nickname.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Nickname.NAME,
									nickName).build());

			// storing email in database
			operations
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(Nickname.RAW_CONTACT_ID, 0)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.Email.DATA,
									email).build());

			// storing company name in database
			operations
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(Nickname.RAW_CONTACT_ID, 0)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									Organization.CONTENT_ITEM_TYPE)
							.withValue(
									Organization.COMPANY,
									company).build());

			// storing address in database
			operations
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(Nickname.RAW_CONTACT_ID, 0)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									StructuredPostal.CONTENT_ITEM_TYPE)
							.withValue(
									StructuredPostal.TYPE,
									StructuredPostal.TYPE_CUSTOM)
							.withValue(
									StructuredPostal.FORMATTED_ADDRESS,
									address).build());

			// storing mobile phone no in database
			operations
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
									ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
							.withValue(
									ContactsContract.CommonDataKinds.Phone.DATA,
									phoneNumber).build());
			// With sync off, the user is only shown a dialog, no contact is written, and
			// actionType is still returned.
			if (contactSyncFlag) {
				try {
					applyOperations(context);
				} catch (IllegalStateException e) {
					Logger.e(e);
					return -1;
				}

				// Runs only after the batch succeeds, using the rawContactId and groupId fields.
				addToGroup(this.rawContactId, this.groupId, context);

			} else {

				new MobAlertDialog(AppMgr.getInstance().getContext(), "Contacts Sync",
						"Please enable 'sync conatcts' option in phone settings.").show();

			}
			return actionType;
		}

		return -1;

	}

	/**
	 * Reads "contactid" from the current page's data and deletes the aggregate contact with that
	 * id. It returns 1 when the provider reports at least one deleted row, and -1 otherwise or on
	 * an exception.
	 */
	public int deleteContact(NSDictionary action, int actionType, Context context) {
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		NSDictionary pageData = PageUtils.getCurrentPage().getPageData();
		String contactId = PageUtils
				.getStringValue(pageData, "contactid");
		if (contactId == null) {
			return -1;
		} else {
			float id = Float.parseFloat(contactId);
			try {
				int rows = AppMgr.getInstance().getContext().getContentResolver()
						.delete(withId(id, uri), null, null);
				if (rows > 0) {
					return 1;
				}
			} catch (Exception e) {
				Logger.e(e);
			}
		}
		return -1;
	}

	/**
	 * Opens the dialer for the resolved "phonenumber" value when telephony is present. The number
	 * is filled in but no call is placed.
	 */
	public int dialPhone(NSDictionary action, Context context) {

		if (!AppMgr.getInstance().hasTelephony()) {
			return -1;
		}
		String phoneNum = PageUtils
				.getStringValue(action, "phonenumber");
		if (phoneNum == null) {
			return -1;
		}
		if (PageUtils.containsPlaceholder(phoneNum)
				&& PageUtils.getCurrentPage() != null) {
			phoneNum = PageUtils.resolveExpression(PageUtils.getCurrentPage()
					.getPageData(), phoneNum, null);
			if (phoneNum == null) {
				return -1;
			}
		} else if (phoneNum == null) {
			return -1;
		}

		// Lock 5 decides the path: if it is acquired, the dialer starts now; if not, the number is
		// saved for later.
		boolean lockFlag = ActionMgr
				.getInstance().tryAcquireLock(5);

		if (lockFlag) {
			try {
				Intent i = new Intent(Intent.ACTION_DIAL);
				i.setData(Uri.parse("tel:" + phoneNum));
				// NEW_TASK lets the dialer start from the AppMgr context even when that context is
				// not an Activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppMgr.getInstance().getContext().startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			return 1;
		} else {
			// the number is handed over and the dial is left to the pending action
			NSDictionary parms = new NSDictionary();
			parms.put(
					"phoneNumber",
					new NSString(phoneNum));
			// Stores the number under the key "1141" in TableDefCache, releases lock 5, and
			// returns 3 to mark the hand-off.
			TableDefCache
					.getInstance()
					.put(String.valueOf(1141),
							parms);
			ActionMgr
					.getInstance()
					.releaseLock(5);
			return 3;
		}
	}

	/**
	 * Updates the data rows of any contact whose display name equals familyName + " " + firstName.
	 * For example, firstName "Anna" and familyName "Smith" match only the display name "Smith
	 * Anna".
	 */
	public int updateContact(NSDictionary action, int actionType, Context context) {

		NSDictionary pageData = PageUtils.getCurrentPage().getPageData();
		String firstName = resolveValue("firstName", action, pageData);
		String fPhonticName = resolveValue("phoneticfname", action, pageData);
		String lPhonticName = resolveValue("phoneticlname", action, pageData);
		String familyName = resolveValue("familyName", action, pageData);
		String phoneNumber = resolveValue("phoneNumber", action, pageData);
		phoneNumber = (phoneNumber == null || phoneNumber.equalsIgnoreCase("") ? ""
				: phoneNumber);
		if (action.get("phoneNumber") != null && action.get("phoneNumber").getClass()
				.equals(NSNumber.class)) {
			((NSNumber) action.get("phoneNumber")).intValue();
		}
		String nickName = resolveValue("nickName", action, pageData);
		String address = resolveValue("address", action, pageData);
		String email = resolveValue("email", action, pageData);
		String company = resolveValue("companyName", action, pageData);
		String name = familyName + " " + firstName;
		String where = PhoneLookup.DISPLAY_NAME + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		String[] params = new String[] { name,
				Phone.CONTENT_ITEM_TYPE };
		String where_name = PhoneLookup.DISPLAY_NAME + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		String[] params_fname = new String[] { name,
				StructuredName.CONTENT_ITEM_TYPE };
		String where_address = PhoneLookup.DISPLAY_NAME + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		String[] params_address = new String[] { name,
				StructuredPostal.CONTENT_ITEM_TYPE };
		String where_nickName = PhoneLookup.DISPLAY_NAME + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";

		String[] params_nickName = new String[] { name,
				Nickname.CONTENT_ITEM_TYPE };

		String where_email = PhoneLookup.DISPLAY_NAME + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		String[] params_email = new String[] { name,
				Email.CONTENT_ITEM_TYPE };

		String where_company = PhoneLookup.DISPLAY_NAME + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		String[] params_company = new String[] { name,
				Organization.CONTENT_ITEM_TYPE };

		// None of the six updates uses back references, so their order does not matter. An update
		// whose selection matches no row changes nothing and raises no error.
		operations = new ArrayList<ContentProviderOperation>();
		// the first name goes to the family-name column and the family name
		// to the given-name column
		operations
				.add(ContentProviderOperation
						.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(
								where_name,
								params_fname)
						.withValue(StructuredName.FAMILY_NAME,
								firstName)
						.withValue(StructuredName.GIVEN_NAME,
								familyName)
						.withValue(
								StructuredName.PHONETIC_FAMILY_NAME,
								lPhonticName)
						.withValue(
								StructuredName.PHONETIC_GIVEN_NAME,
								fPhonticName).build());
		operations
				.add(ContentProviderOperation
						.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(where_nickName,
								params_nickName)
						.withValue(ContactsContract.CommonDataKinds.Nickname.NAME,
								nickName).build());

		operations
				.add(ContentProviderOperation
						.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(where_address,
								params_address)
						.withValue(
								StructuredPostal.TYPE,
								StructuredPostal.TYPE_CUSTOM)
						.withValue(
								StructuredPostal.FORMATTED_ADDRESS,
								address).build());

		// Setting MIMETYPE to the value already required by the selection leaves the row's kind
		// unchanged.
		operations
				.add(ContentProviderOperation
						.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(where_email,
								params_email)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Email.DATA,
								email).build());
		operations.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(where_company,
						params_company)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						Organization.CONTENT_ITEM_TYPE)
				.withValue(Organization.COMPANY, company).build());
		// The phone type is written as TYPE_HOME here, while createContact writes TYPE_MOBILE.
		operations
				.add(ContentProviderOperation
						.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(where,
								params)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.TYPE,
								ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.DATA,
								phoneNumber).build());
		// A failed batch is only logged; the caller still receives actionType.
		try {
			context.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, operations);
		} catch (Exception e) {
			Logger.e(e);
		}
		return actionType;
	}

	/**
	 * Reads key from the action dictionary if present, otherwise from pageData, then expands
	 * placeholders against pageData. A key present in the action hides the page value, even when
	 * that value resolves to null.
	 */
	public static String resolveValue(String key, NSDictionary text, NSDictionary pageData) {
		String msg = null;
		if (text.containsKey(key)) {
			msg = PageUtils.getStringValue(text, key);
		} else {
			msg = PageUtils.getStringValue(pageData, key);
		}
		if (msg != null) {
			if (PageUtils.containsPlaceholder(msg)) {
				msg = PageUtils.resolveExpression(pageData, msg, null);
			}
		}
		return msg;
	}
}
