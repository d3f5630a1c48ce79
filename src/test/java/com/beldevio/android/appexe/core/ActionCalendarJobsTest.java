/*
 * Runs the calendar actions of the act_calendar app against Robolectric's content resolver shadow.
 * Cursors are set in advance for the Calendars and Events URIs, and after each button click the
 * recorded inserts, updates, deletes or query selection are checked. The actions also copy events
 * into the local table appexe_tmp_events, which tmpEvents counts by title and localRows reads.
 */
package com.beldevio.android.appexe.core;

import com.beldevio.android.appexe.AppHarness;
import static com.beldevio.android.appexe.Actions.ActionJobs.click;
import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract;

import com.beldevio.android.appexe.Actions.ActionJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Calendar. Robolectric has no calendar provider: its content resolver records the
 * inserts, updates and deletes sent to it, answers them as done, and answers a query with a cursor
 * the test sets. The device here has one calendar holding event 7. The app defines no AUTOINCREMENT
 * table of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionCalendarJobsTest {

	/**
	 * Each row array gives its values in the same order as the column names.
	 */
	private static RoboCursor cursor(List<String> columns, Object[]... rows) {
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(columns);
		cursor.setResults(rows);
		return cursor;
	}

	/**
	 * Parses in the default locale and time zone, so "01-15-2025 10:00" gives the epoch millis of
	 * that local time.
	 */
	private static long millis(String text) throws Exception {
		return new SimpleDateFormat("MM-dd-yyyy HH:mm", Locale.getDefault()).parse(text).getTime();
	}

	/** The device's one calendar, "Home" (id 1), holding event 7; returns the events cursor. */
	private static RoboCursor homeCalendarWithEvent7(ShadowContentResolver resolver) throws Exception {
		// This cursor answers the app's calendar lookup with id 1, which the insert then uses as
		// CALENDAR_ID.
		resolver.setCursor(CalendarContract.Calendars.CONTENT_URI,
				cursor(Arrays.asList("_id", "name", "ownerAccount"), new Object[]{1, "Home", "me@example.com"}));
		// Event 7 runs from 10:00 to 11:00 on 01-20, inside the January filter range, so a filter
		// copies "Review" into the local table.
		RoboCursor events = cursor(Arrays.asList("_id", "title", "description", "dtstart", "dtend", "eventLocation", "hasAlarm"),
				new Object[]{"7", "Review", "Plan", millis("01-20-2025 10:00"), millis("01-20-2025 11:00"), "Room 2", 0});
		resolver.setCursor(CalendarContract.Events.CONTENT_URI, events);
		return events;
	}

	// Read on a connection of its own: the app closes its connection when it clears a table.
	private static long tmpEvents(AppExeMain activity, String title) {
		// A separate read-only connection, closed by try-with-resources.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("genappdb.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY)) {
			return DatabaseUtils.queryNumEntries(db, "appexe_tmp_events", "title = ?", new String[]{title});
		}
	}

	@Test
	public void insertUpdateDeleteAndFilterEvents() throws Exception {
		AppExeMain activity = AppHarness.start("act_calendar");
		ShadowContentResolver resolver = Shadows.shadowOf(activity.getContentResolver());
		RoboCursor events = homeCalendarWithEvent7(resolver);

		click(activity, "btnInsert");
		ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
		assertEquals(CalendarContract.Events.CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
		assertEquals("Meet", inserted.getAsString(CalendarContract.Events.TITLE));
		// The calendar id 1 comes from the Calendars cursor.
		assertEquals(Integer.valueOf(1), inserted.getAsInteger(CalendarContract.Events.CALENDAR_ID));
		assertEquals(Long.valueOf(millis("01-15-2025 10:00")), inserted.getAsLong(CalendarContract.Events.DTSTART));
		assertEquals(1, tmpEvents(activity, "Meet"));

		click(activity, "btnUpdate");
		ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
		// The update and the delete both target event 7, the id in the Events cursor, appended to
		// the events URI.
		assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, 7), update.getUri());
		assertEquals("Moved", update.getContentValues().getAsString(CalendarContract.Events.TITLE));

		click(activity, "btnDelete");
		assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, 7), resolver.getDeletedUris().get(0));

		click(activity, "btnFilter");
		// The range 01-01 00:00 to 01-31 23:59 turns into a millis selection, which RoboCursor
		// keeps from the query.
		assertEquals("dtstart >= " + millis("01-01-2025 00:00") + " AND dtend <= " + millis("01-31-2025 23:59"),
				events.selection);
		// After the filter the table holds only the range's events: "Meet", inserted earlier, is
		// gone and "Review" has been copied in.
		assertEquals(0, tmpEvents(activity, "Meet"));
		assertEquals(1, tmpEvents(activity, "Review"));
	}

	@Test
	public void filterWithLiteralDatesCopiesTheEventsOfTheRange() throws Exception {
		AppExeMain activity = AppHarness.start("act_calendar");
		ShadowContentResolver resolver = Shadows.shadowOf(activity.getContentResolver());
		RoboCursor events = homeCalendarWithEvent7(resolver);

		click(activity, "btnFilterLiteral");
		assertEquals("dtstart >= " + millis("01-01-2025 00:00") + " AND dtend <= " + millis("01-31-2025 23:59"),
				events.selection);
		assertEquals(1, tmpEvents(activity, "Review"));
	}

	@Test
	public void insertedEventIsListedWithItsOwnIdAndDates() throws Exception {
		AppExeMain activity = AppHarness.start("act_calendar");
		ShadowContentResolver resolver = Shadows.shadowOf(activity.getContentResolver());
		// Only a "Work" calendar with id 2 is set up. No Events cursor is needed for an insert.
		resolver.setCursor(CalendarContract.Calendars.CONTENT_URI,
				cursor(Arrays.asList("_id", "name", "ownerAccount"), new Object[]{2, "Work", "me@example.com"}));

		// The stored row keeps the resolver's event id and both dates in yyyy-MM-dd HH:mm.
		click(activity, "btnInsert");
		// The resolver answers the first insert with the event URI ending in 1.
		assertEquals("[1 2025-01-15 10:00 2025-01-15 11:00]",
				AppHarness.localRows("SELECT eventid, fromdate, todate FROM appexe_tmp_events WHERE title = 'Meet'").toString());
	}
}
