/*
 * Starts the db_local app, which installs the local genappdb.db, then checks tables with
 * AppHarness.localRows after clicking page buttons. click waits 700 ms so the actions can finish.
 * One test plants an older database and an earlier app timestamp so that the start queues the
 * migration service, which it then runs by hand. spinner and items read what a combo lists.
 */
package com.beldevio.android.appexe.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.UIParts.MobEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The local-database jobs, run from the page actions of the test app db_local: its TableDefs
 * define "items" (filled from items.csv) and "seen"; its buttons run the local actions.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseJobsTest {

	@Test
	public void installCreatesTheDefinedTablesAndLoadsTheirCsv() {
		AppHarness.start("db_local");

		// items.csv fills items with ids 1 to 3, and spotdetail is created empty.
		assertEquals("[1 apple 3, 2 banana 8, 3 cherry 12]", AppHarness.localRows("SELECT id, name, qty FROM items ORDER BY id").toString());
		assertEquals("[0]", AppHarness.localRows("SELECT count(*) FROM spotdetail").toString());
	}

	@Test
	public void updateKeepsTheRowsOfThePreviousDatabase() throws Exception {
		// Builds the previous database with an items row of id 9, an empty genappdb.db in the
		// files directory, and lastmodifiedApp set to 1. With these in place the start queues
		// DBPreviousToNewIntentService.
		Context context = RuntimeEnvironment.getApplication();
		File dbFile = context.getDatabasePath("genappdb.db");
		dbFile.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		old.execSQL("CREATE TABLE items (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, qty INTEGER)");
		old.execSQL("INSERT INTO items (id, name, qty) VALUES (9, 'kept', 1)");
		old.close();
		// Mode 0 is MODE_PRIVATE. Opening and closing the stream leaves an empty file.
		context.openFileOutput("genappdb.db", 0).close();
		context.getSharedPreferences(AppExeMain.class.getName(), 0).edit().putLong("lastmodifiedApp", 1).commit();

		AppHarness.start("db_local");
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DBPreviousToNewIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run started services, so the test builds the service and calls
		// onHandleIntent itself.
		Robolectric.buildIntentService(DBPreviousToNewIntentService.class, started).create().get().onHandleIntent(started);

		// The CSV rows 1 to 3 and the old row 9 end up together, and the is_previous_db_synch flag
		// ends false.
		assertEquals("[1 apple, 2 banana, 3 cherry, 9 kept]", AppHarness.localRows("SELECT id, name FROM items ORDER BY id").toString());
		assertEquals(false, context.getSharedPreferences("CommSettings", 0).getBoolean("is_previous_db_synch", true));
	}

	@Test
	public void selectLocalPutsTheRowsIntoPageDataAndRunsDetectRecordsPerRow() {
		AppExeMain activity = AppHarness.start("db_local");
		// Leaving the app closes the local database; the select opens it again.
		AppHarness.controller().pause().resume();
		AppHarness.idle(300);

		click(activity, "btnSelect");

		// Two rows are selected. Page data keeps the last one, cherry with qty 12, and seen gets
		// one row per selected record.
		assertEquals("cherry", AppHarness.pageValue("name"));
		assertEquals("12", AppHarness.pageValue("qty"));
		assertEquals("[banana, cherry]", AppHarness.localRows("SELECT name FROM seen ORDER BY rowid").toString());
	}

	@Test
	public void countRecordsSetsNumRec() {
		AppExeMain activity = AppHarness.start("db_local");

		click(activity, "btnCount");

		// The count is kept both as page value __NUMREC__ and in CommSettings. The -1 default
		// would show a missing value.
		assertEquals("2", AppHarness.pageValue("__NUMREC__"));
		assertEquals(2, activity.getSharedPreferences("CommSettings", 0).getInt("numrecord", -1));
	}

	@Test
	public void insertUpdateDeleteAndClearChangeTheTable() {
		AppExeMain activity = AppHarness.start("db_local");
		MobEditText name = AppHarness.view(activity, "txtName");

		name.editText.setText("pear");
		click(activity, "btnInsert");
		name.editText.setText("apple");
		click(activity, "btnUpdate");
		name.editText.setText("banana");
		click(activity, "btnDelete");
		// The insert gives pear id 4 with qty 7. The update matched by name sets apple's qty to
		// 99. The delete removes banana, id 2.
		assertEquals("[1 apple 99, 3 cherry 12, 4 pear 7]", AppHarness.localRows("SELECT id, name, qty FROM items ORDER BY id").toString());
		// "note" has no dbType in the definition; its value is stored as given.
		assertEquals("[fresh]", AppHarness.localRows("SELECT note FROM items WHERE id = 4").toString());
		// The update sets the untyped "note" too, as text.
		assertEquals("[ripe]", AppHarness.localRows("SELECT note FROM items WHERE id = 1").toString());

		click(activity, "btnClear");
		assertEquals("[0]", AppHarness.localRows("SELECT count(*) FROM items").toString());
		// Clearing also drops the items entry from sqlite_sequence, so AUTOINCREMENT ids start
		// again from 1.
		assertEquals("[]", AppHarness.localRows("SELECT seq FROM sqlite_sequence WHERE name = 'items'").toString());
	}

	@Test
	public void fillViewReloadsTheComboWithTheNewWhereAndOrder() {
		AppExeMain activity = AppHarness.start("db_local");
		// Before the fill the combo lists every name by id. After the fill, with the new where and
		// order, it lists cherry then banana. The spinner is looked up again after the fill.
		Spinner spinner = spinner(AppHarness.view(activity, "cmbItems"));
		assertEquals("[apple, banana, cherry]", items(spinner).toString());

		click(activity, "btnFill");

		assertEquals("[cherry, banana]", items(spinner(AppHarness.view(activity, "cmbItems"))).toString());
	}

	// --- helpers ---

	static void click(AppExeMain activity, String name) {
		// The 700 ms idle gives the button's page actions time to complete before the caller
		// asserts.
		View button = AppHarness.view(activity, name);
		button.performClick();
		AppHarness.idle(700);
	}


	/**
	 * Searches depth-first, starting with the view itself, and returns the first Spinner found, or
	 * null if there is none.
	 */
	private static Spinner spinner(View view) {
		if (view instanceof Spinner) {
			return (Spinner) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Spinner found = spinner(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static List<String> items(Spinner spinner) {
		// Fails the test when no spinner or no adapter was found.
		assertTrue(spinner != null && spinner.getAdapter() != null);
		List<String> items = new ArrayList<>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			// Each adapter item is taken as its String.valueOf text.
			items.add(String.valueOf(spinner.getAdapter().getItem(i)));
		}
		return items;
	}
}
