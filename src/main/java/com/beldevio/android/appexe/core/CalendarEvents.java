/*
 * Reads event settings from a page's property dictionary and page data, then inserts, updates,
 * deletes or lists events in the device calendar through a ContentResolver. The constructor
 * resolves the settings into an EventValues and then picks a target calendar with CalendarInfo.
 * insertEvent, updateEvent and deleteEvent each check that calendar's availability first.
 * filterEvents queries events between two dates and copies each row into the local table
 * appexe_tmp_events, which insertEvent also appends to. Each public operation returns 1 on success
 * and -1 on failure; date text is read by parseDateToMillis and written back by formatDate.
 */
package com.beldevio.android.appexe.core;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import com.dd.plist.NSNumber;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class CalendarEvents {

	/**
	 * Chooses the calendar content URIs for the running API level and picks the calendar that
	 * events are written to. available turns false on any setup failure, and callers must check it
	 * before using the URIs or the id.
	 */
	class CalendarInfo {
		/**
		 * Stays -1 when no calendar row is found, which together with a null name marks the
		 * calendar unavailable.
		 */
		private int calendarId = -1;
		private String calendarName = null;
		private Uri calendarUri = null;
		private Uri eventsUri;
		private Uri remindersUri;
		private boolean available = true;
		
		/**
		 * Prefers the calendar whose owner account equals ownerAccount, ignoring case. With a null
		 * ownerAccount or no match, it falls back to the first row's id and name.
		 */
		public CalendarInfo(String ownerAccount){
			
			
			String cal_projection[] = null;
			ContentResolver cr = AppMgr.getInstance().getContext().getContentResolver();
			// get Calendar Uris depending on the API level
			if ((Build.VERSION.SDK_INT >= 9) && (Build.VERSION.SDK_INT < 14)){
				// Levels 9 to 13 use literal provider URIs and column names, and level 14 and
				// later take them from CalendarContract. Below level 9 the URIs stay null, so the
				// calendar is marked unavailable.
				calendarUri = Uri.parse("content://com.android.calendar/calendars");
				eventsUri = Uri.parse("content://com.android.calendar/events");
				remindersUri = Uri.parse("content://com.android.calendar/reminders");
				cal_projection = new String[] {
					"_id",
					"name",
					"ownerAccount",
				};
			}else if (Build.VERSION.SDK_INT >= 14){
				calendarUri = calendarsUri();
				eventsUri = eventsUri();
				remindersUri = remindersUri();
				cal_projection = calendarProjection();
			}
			
			// if on unsupported platform
			if ((calendarUri == null) || (eventsUri == null)){
				available = false;
				return;
			}
			
			try {
	            Cursor cursor = cr.query(calendarUri, cal_projection, null, null, null);

	            if (cursor != null){
		            if (cursor.moveToFirst()){
		            	// Walks the rows with an index bounded by getCount and advances by hand. A
		            	// match stores the account text as the name, and a null ownerAccount stops
		            	// at the first row so the fallback below takes it.
		            	for (int i=0; i<cursor.getCount(); i++){
			            	String acc =  cursor.getString(2);
			            	if (ownerAccount != null){
				            	if (acc.equalsIgnoreCase(ownerAccount)){
				            		calendarId = cursor.getInt(0);
				            		calendarName = acc;
				            		break;
				            	}
			            	}else{
			            		break;
			            	}
		            		cursor.moveToNext();
		            	}
		            }
		            // Reached when nothing matched or no owner was given; an empty cursor leaves
		            // both fields unset.
		            if (calendarName == null){
			            if (cursor.moveToFirst()) {
		            		calendarId = cursor.getInt(0);
		            		calendarName = cursor.getString(1);
			            }
		            }
					cursor.close();
	            }else{
	            	available = false;
	            }
			}catch(Exception e){
				available = false;
			}
			
			if ((calendarId < 0) && (calendarName == null)){
				available = false;
			}

		}
		
		public int getCalendarId(){ return calendarId; }
		public Uri getEventsUri(){ return eventsUri; }
		/**
		 * Appends the id as the last path segment, which addresses a single event row for update
		 * and delete.
		 */
		public Uri getEventUri(int eventId){ return ContentUris.withAppendedId(eventsUri, eventId); }
		public Uri getRemindersUri(){ return remindersUri; }
		public boolean isAvailable(){ return available; }
		
	}

	/**
	 * Converts the from and to date text into epoch milliseconds. title and description here hold
	 * those two texts, and the two dictionaries are not read.
	 */
	class DateRange {
		private String title = null;
		private String description = null;
		private long startMillis = 0;
		private long endMillis = 0;
		private boolean valid = true;

		public DateRange(String fromDateText, String toDateText, NSDictionary eventProperties, NSDictionary pageData){
			title = fromDateText;
			description = toDateText;
			valid = true;
					
			if ((title != null) && (description != null)){
				if ((title.length() > 0) && (description.length() > 0)){
					startMillis = parseDateToMillis(title);
					endMillis = parseDateToMillis(description);
					
					// parseDateToMillis returns 0 on a parse failure, so a zero in either bound
					// marks the range invalid. insertEvent and updateEvent refuse to write an
					// invalid range.
					if ((startMillis == 0) || (endMillis == 0))
						valid = false;
				}else{
					valid = false;
				}
			}else{
				valid = false;
			}
		}
		
		public long getStartMillis(){
			return startMillis;
		}

		public long getEndMillis(){
			return endMillis;
		}

		public boolean isValid(){
			return valid;
		}
	}
	
	/**
	 * Resolves every event property once at construction and builds the ContentValues row used for
	 * both insert and update.
	 */
	class EventValues {
		private String fromDateText = null;
		private String toDateText = null;
		
		private String titleText = null;
		private String descriptionText = null;
		private String placeText = null;
		private String ownerEmailText = null;
		private String hasAlarmText = null;
		
		private String matchField = null;
		private String matchValue = null;

		public DateRange dateRange = null;
		public ContentValues values = null;

		/**
		 * Each text property is taken only when non-empty. Placeholders in it are resolved against
		 * pageData only while a current page exists; otherwise the raw text is kept.
		 */
		EventValues(NSDictionary eventProperties, NSDictionary pageData){
			String value = "";

			// from date
			if (eventProperties.containsKey("fromDate")) {
				value = PageUtils.getStringValue(eventProperties, "fromDate");
				if (value != null) {
					if (value.length() > 0) {
						if (PageUtils.containsPlaceholder(value) && (PageUtils.getCurrentPage() != null))
							value = PageUtils.resolveExpression(pageData, value, null);
						fromDateText = value;
					}
				}
			}
			
			// to date
			if (eventProperties.containsKey("toDate")){
				value = PageUtils.getStringValue(eventProperties, "toDate");
				if (value != null) {
					if (value.length() > 0) {
						if (PageUtils.containsPlaceholder(value) && (PageUtils.getCurrentPage() != null))
							value = PageUtils.resolveExpression(pageData, value, null);
						toDateText = value;
					}
				}
			}
			
			// title
			if (eventProperties.containsKey("title")) {
				value = PageUtils.getStringValue(eventProperties, "title");
				if (value != null) {
					if (value.length() > 0) {
						if (PageUtils.containsPlaceholder(value) && (PageUtils.getCurrentPage() != null))
							value = PageUtils.resolveExpression(pageData, value, null);
						titleText = value;
					}
				}
			}

			// description
			if (eventProperties.containsKey("description")) {
				value = PageUtils.getStringValue(eventProperties, "description");
				if (value != null) {
					if (value.length() > 0) {
						if (PageUtils.containsPlaceholder(value) && (PageUtils.getCurrentPage() != null))
							value = PageUtils.resolveExpression(pageData, value, null);
						descriptionText = value;
					}
				}
			}
			
			// place
			if (eventProperties.containsKey("place")) {
				value = PageUtils.getStringValue(eventProperties, "place");
				if (value != null) {
					if (value.length() > 0) {
						if (PageUtils.containsPlaceholder(value) && (PageUtils.getCurrentPage() != null))
							value = PageUtils.resolveExpression(pageData, value, null);
						placeText = value;
					}
				}
			}
			
			// ownerEmail
			if (eventProperties.containsKey("ownerEmail")) {
				value = PageUtils.getStringValue(eventProperties, "ownerEmail");
				if (value != null) {
					if (value.length() > 0) {
						if (PageUtils.containsPlaceholder(value) && (PageUtils.getCurrentPage() != null))
							value = PageUtils.resolveExpression(pageData, value, null);
						ownerEmailText = value;
					}
				}
			}
			

			// Dates missing from the properties fall back to the page data keys fromdate and
			// todate. These may also be null, which then makes the range invalid.
			if ((fromDateText == null) || (fromDateText.length() <= 0)){
				fromDateText = PageUtils.getStringValue(pageData, "fromdate"); 
			}

			if ((toDateText == null) || (toDateText.length() <= 0)){
				toDateText = PageUtils.getStringValue(pageData, "todate"); 
			}
			
			// hasAlarm must hold a NSString for this cast to succeed.
			if (eventProperties.containsKey("hasAlarm"))
				hasAlarmText = ((NSString) eventProperties.get("hasAlarm")).toString();

		
			value = resolveParam("filterFromDate", eventProperties, pageData);
			value = resolveParam("filterToDate", eventProperties, pageData);
			
			matchField = resolveParam("matchField", eventProperties, pageData);
			matchValue = resolveParam("matchValue", eventProperties, pageData);
			if (matchField != null && matchValue != null && matchValue.length() > 0){
				String pageVal = PageUtils.getStringValue(pageData, matchField); 
				if (pageVal != null) {
					if (pageVal.length() > 0) {
						matchValue.equalsIgnoreCase(pageVal);
					}
				}
			}
			
			dateRange = new DateRange(fromDateText, toDateText, eventProperties, pageData);
			
			values = new ContentValues();
			// A key that is given but empty is written as an empty string, so an update clears
			// that column. An absent key is left out, and the provider then leaves that column as
			// it was.
			if ((titleText != null) && (titleText.length() > 0)){
				values.put("title", titleText);
			}else if ((eventProperties.containsKey("title"))){
				values.put("title", "");
			}
			if ((descriptionText != null) && (descriptionText.length() > 0)){
				values.put("description", descriptionText);
			}else if ((eventProperties.containsKey("description"))){
				values.put("description", "");
			}
			if ((placeText != null) && (placeText.length() > 0)){
				values.put("eventLocation", placeText);
			}else if ((eventProperties.containsKey("place"))){
				values.put("eventLocation", "");
			}
			// Both times are always put, even as 0 for an invalid range, because callers check
			// dateRange.isValid before writing.
			values.put("dtstart", dateRange.getStartMillis());
			values.put("dtend", dateRange.getEndMillis());
			values.put("hasAlarm", isAlarmSet());
			// The device's default zone ID is stored because SimpleDateFormat parsed the times in
			// that same default zone.
			values.put("eventTimezone", TimeZone.getDefault().getID());
		}

		/**
		 * Boolean.valueOf is true only for the text true in any letter case; a missing hasAlarm
		 * gives false.
		 */
		public boolean isAlarmSet(){
			return Boolean.valueOf(hasAlarmText);
		}
			
		/**
		 * True when the match field names eventid in any letter case; the match value is not
		 * consulted.
		 */
		public boolean matchesEventId(){
			if (matchField != null && matchField.equalsIgnoreCase("eventid"))
				return true;
			return false;
		}
		
		/**
		 * Must run before the values are inserted so that the new event lands in the chosen
		 * calendar.
		 */
		public void setCalendarId(int calendarId){
			values.put("calendar_id", calendarId);
		}
	}
	
	
	/**
	 * Page data captured once at construction; deleteEvent and updateEvent read the event id from
	 * it.
	 */
	private NSDictionary pageData;
	private EventValues eventValues;
	private CalendarInfo calendarInfo;

	/**
	 * Filter bounds resolved by filterEvents; they stay on the instance between calls.
	 */
	private String fromDate, toDate;
	private long fromMillis = 0;
	private long toMillis = 0;
	
	/**
	 * Requires a current page, since its page data is read immediately. EventValues is built first
	 * because CalendarInfo needs the resolved owner email.
	 */
	public CalendarEvents(NSDictionary eventValues){
		pageData = PageUtils.getCurrentPage().getPageData();
		
		this.eventValues = new EventValues(eventValues, pageData);
		calendarInfo = new CalendarInfo(this.eventValues.ownerEmailText);
	}
	
	/**
	 * Flattens one cursor row into the string map stored in appexe_tmp_events. Null or empty text
	 * becomes an empty string, the id is copied under both id and eventid, and the millisecond
	 * times become yyyy-MM-dd HH:mm text.
	 */
	private NSDictionary toEventMap( NSDictionary rowProps ){
		NSDictionary eventProperties = new NSDictionary();
		
		String s = PageUtils.getStringValue(rowProps, "_id");
		String s1 = PageUtils.getStringValue(rowProps, "title");
		String s2 = PageUtils.getStringValue(rowProps, "description");
		
		String startDate = "";
		if (rowProps.containsKey("dtstart")) {
			// The time arrives as text in the row, so it is parsed back to a long. A non-numeric
			// value throws, and filterEvents catches it and abandons the whole copy.
			startDate = formatDate(Long.parseLong( rowProps.get("dtstart").toString() ));
		}
				
		String endDate = "";
		if (rowProps.containsKey("dtend")) {
			endDate = formatDate(Long.parseLong( rowProps.get("dtend").toString() ));
		}
		
		String s5 = PageUtils.getStringValue(rowProps, "eventLocation");
		String s6 = PageUtils.getStringValue(rowProps, "hasalarm");
		
		if (s != null && s.length() > 0) {
			eventProperties.put("id", new NSString(s));
		} else {
			eventProperties.put("id", new NSString(""));
		}
		if (s != null && s.length() > 0) {
			eventProperties.put("eventid", new NSString(s));
		} else {
			eventProperties.put("eventid", new NSString(""));
		}
		
		if (s1 != null && s1.length() > 0) {
			eventProperties.put("title", new NSString(s1));
		} else {
			eventProperties.put("title", new NSString(""));
		}
		if (s2 != null && s2.length() > 0) {
			eventProperties.put("description", new NSString(s2));
		} else {
			eventProperties.put("description", new NSString(""));
		}
		eventProperties.put("fromdate", new NSString(startDate));
		eventProperties.put("todate", new NSString(endDate));
		if (s5 != null && s5.length() > 0) {
			eventProperties.put("place", new NSString(s5));
		} else {
			eventProperties.put("place", new NSString(""));
		}
		if (s5 != null && s5.length() > 0) {
			eventProperties.put("place", new NSString(s5));
		} else {
			eventProperties.put("place", new NSString(""));
		}
		// hasalarm is added only when present, and as a number rather than a string.
		if (s6 != null && s6.length() > 0) {
			eventProperties.put("hasalarm", new NSNumber(s6));
		}
		
		return eventProperties;
	}
	
	/**
	 * Tries month-first text first and re-reads the text year-first when that parse yields a time
	 * before the epoch. Year-first text read leniently as month-first turns its year into a huge
	 * month count and its day into the year, so it lands far before the epoch and triggers the
	 * retry. A ParseException from either attempt is logged and gives 0, the invalid marker.
	 */
	private long parseDateToMillis(String text){
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm", AppMgr.getInstance().getLocale());
		TimeZone tz = formatter.getTimeZone();

		try {
			long y = formatter.parse(text).getTime();
			if (y < 0){
				formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", AppMgr.getInstance().getLocale());
				tz = formatter.getTimeZone();
				y = formatter.parse(text).getTime();
			}
			return y;
		}catch(ParseException e){
			Logger.error(e);
			return 0;
		}
	}
	
	/**
	 * Renders epoch milliseconds as yyyy-MM-dd HH:mm in the default zone and locale, the
	 * year-first form that parseDateToMillis accepts on its retry. Any formatting failure yields
	 * the four-letter text null rather than a null reference.
	 */
	private String formatDate(long date) {
		try{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", AppMgr.getInstance().getLocale());
			formatter.setLenient(true);
			TimeZone tz = formatter.getTimeZone();
			return formatter.format(date);
		}catch(Exception e){
			return "null";
		}
	}

	/**
	 * Returns null when the key is absent or its value is null or empty. A placeholder value is
	 * used as a page data key after every square bracket is stripped, so [room] reads the page
	 * value under room, and that lookup may itself return null.
	 */
	private String resolveParam(String param, NSDictionary eventProperties, NSDictionary pageData){
		String value = null;

		if (eventProperties.containsKey(param)) {
			value = PageUtils.getStringValue(eventProperties, param);
			if (value == null)
				return null;
			if (value.length() > 0) {
				if (PageUtils.containsPlaceholder(value)){
					String s = value.replace("[", "").replace("]", "");
					value = PageUtils.getStringValue(pageData, s);
				}
			}else{
				return null;
			}
		}
		
		return value;
	}

	/**
	 * These helpers keep CalendarContract references inside methods annotated for API 14, and
	 * CalendarInfo calls them only on level 14 or later.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private String [] calendarProjection(){
		return new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME, CalendarContract.Calendars.OWNER_ACCOUNT };
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private Uri eventsUri(){
		return CalendarContract.Events.CONTENT_URI;
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private Uri calendarsUri(){
		return CalendarContract.Calendars.CONTENT_URI;
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private Uri remindersUri(){
		return CalendarContract.Reminders.CONTENT_URI;
	}
	
	/**
	 * Builds a 10-minute reminder with literal column names for levels below 14;
	 * reminderValuesApi14 builds the same row with CalendarContract constants.
	 */
	private ContentValues reminderValues(int eventId){
    	ContentValues values = new ContentValues();
		
    	values.put("minutes", 10);
		values.put("event_id", eventId);
		values.put("method", 1);
		
		return values;
	}
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private ContentValues reminderValuesApi14(int eventId){
    	ContentValues values = new ContentValues();
		
    	values.put(CalendarContract.Reminders.MINUTES, 10);
		values.put(CalendarContract.Reminders.EVENT_ID, eventId);
		values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
		
		return values;
	}
	
	/**
	 * Replaces the contents of appexe_tmp_events with every calendar event that starts at or after
	 * the filter start and ends at or before the filter end. Returns -1 when either filter date is
	 * missing or does not resolve, when the query fails, when no row is saved, or when copying
	 * throws. Once the table has been cleared, any of these failures leaves it empty.
	 */
	public int filterEvents(NSDictionary eventProperties){
    	String value = null;
    	
		if (eventProperties.containsKey("filterFromDate")) {
			value = PageUtils.getStringValue(eventProperties, "filterFromDate");
		}
		if ((value == null) || (value.length() <= 0)){
			return -1;
		}
		// only placeholder values are resolved into the filter date
		if (PageUtils.containsPlaceholder(value) && (PageUtils.getCurrentPage() != null)){
			// A literal value without a placeholder is used as given. The same holds for toDate
			// below.
			fromDate = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), value, null);
		}else if (!PageUtils.containsPlaceholder(value)){
			fromDate = value;
		}
		
		// An expression that resolves to empty text ends the filter before any query is made.
		if ((fromDate == null) || (fromDate.length() <= 0)){
			return -1;
		}
		
		if (eventProperties.containsKey("filterToDate")) {
			value = PageUtils.getStringValue(eventProperties, "filterToDate");
		}
		if ((value == null) || (value.length() <= 0)){
			return -1;
		}
		if (PageUtils.containsPlaceholder(value) && (PageUtils.getCurrentPage() != null)){
			toDate = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), value, null);
		}else if (!PageUtils.containsPlaceholder(value)){
			toDate = value;
		}
		
		if ((toDate == null) || (toDate.length() <= 0)){
			return -1;
		}
		
		// Unparseable dates become 0. An unparseable start then matches from the epoch onward, and
		// an unparseable end matches only events ending at or before the epoch.
		fromMillis = parseDateToMillis(fromDate);
		toMillis = parseDateToMillis(toDate);

		// Bounds are inlined as numbers: a range from 1000 to 5000 gives dtstart >= 1000 AND dtend
		// <= 5000. An event that only partly overlaps the range is therefore excluded.
		String strWhere = CalendarContract.Events.DTSTART + " >= " + fromMillis + " AND " + CalendarContract.Events.DTEND + " <= " + toMillis;

		Cursor eventsCur = AppMgr.getInstance().getContext().getContentResolver()
				.query(calendarInfo.getEventsUri(), new String[] { "_id", "title", "description", 
					"dtstart", "dtend", "eventLocation", "hasAlarm" }, strWhere, null, null);
		if (eventsCur == null)
			return -1;
		
		// set up temp DB, clear anything old
		if (!LocalDbManager
				.getInstance().isOpen())
			LocalDbManager
					.getInstance().open(
							AppMgr.getInstance().getContext());
		// The table is cleared so rows from an earlier filter never mix with these results; the
		// database is opened first if needed.
		LocalDbManager
				.getInstance().clearTable(
						"appexe_tmp_events");

		// Passed to readCursorRow with the type of each projected column; hasAlarm is the only
		// column typed BOOLEAN.
		NSDictionary rowFieldsWithType = new NSDictionary();
		rowFieldsWithType.put(
				"_id",
				new NSString("TEXT"));
		rowFieldsWithType.put(
				"title",
				new NSString("TEXT"));
		rowFieldsWithType.put(
				"description",
				new NSString("TEXT"));
		rowFieldsWithType.put(
				"dtstart",
				new NSString("TEXT"));
		rowFieldsWithType.put(
				"dtend",
				new NSString("TEXT"));
		rowFieldsWithType.put(
				"eventLocation",
				new NSString("TEXT"));
		rowFieldsWithType.put(
				"hasAlarm",
				new NSString("BOOLEAN"));

		// Each insert overwrites this flag, so it reports the outcome of the last row copied; an
		// empty result keeps it false.
		boolean hasSaved = false;

		if (eventsCur.moveToFirst()) {
			try {
				do {
					NSDictionary rowProps = MobListUtils.readCursorRow(
							eventsCur, rowFieldsWithType, "_id");
					// Copied under the lowercase key that toEventMap reads. This requires
					// readCursorRow to produce a NSNumber for a BOOLEAN column.
					rowProps.put("hasalarm",
							(NSNumber) rowProps.get("hasAlarm"));
					NSDictionary eprops = toEventMap(rowProps);
					hasSaved = LocalDbManager
							.getInstance().insert(
									"appexe_tmp_events", eprops);
				} while (eventsCur.moveToNext());
			} catch (Exception se) {
				LocalDbManager
						.getInstance().clearTable(
								"appexe_tmp_events");
				Logger.error(se);
				eventsCur.close();
				return -1;
			}
		}

		eventsCur.close();

		if (!hasSaved)
			LocalDbManager
					.getInstance().clearTable("appexe_tmp_events");
		
		return hasSaved ? 1 : -1;
	}
	
	/**
	 * Writes the resolved event into the chosen calendar and mirrors it into appexe_tmp_events
	 * under the keys toEventMap uses. Returns 1 once the provider insert has not thrown, and the
	 * results of the mirror insert and the reminder insert are not checked.
	 */
	public int insertEvent( ){
		// if the calendar is not available, return error
		if (!calendarInfo.isAvailable()){ return -1; }

		// if the date values are not valid, return error
		if (!eventValues.dateRange.isValid()){ return -1; }
    	
    	eventValues.setCalendarId(calendarInfo.getCalendarId());
    	Uri url = null;
    	try {
			url = AppMgr.getInstance().getContext().getContentResolver().insert(calendarInfo.getEventsUri(), eventValues.values);
    	}catch(Exception e){
    		Logger.error(e);
    		return -1;
    	}
    	
    	
    	int eventID = -1;
		NSDictionary eventProperties = new NSDictionary();
		
		// The provider returns the new row's URI, whose last segment is the event id; a null URI
		// stores an empty id.
		eventProperties.put(
				"eventid",
				new NSString(url != null ? url.getLastPathSegment() : ""));
		eventProperties.put("title",
				new NSString(eventValues.values.getAsString("title")));
		eventProperties.put("description",
				new NSString(eventValues.values.getAsString("description")));
		eventProperties
				.put("fromdate",
						new NSString(formatDate(
								eventValues.values
										.getAsLong("dtstart"))));
		eventProperties
				.put("todate",
						new NSString(formatDate(
								eventValues.values
										.getAsLong("dtend"))));
		// Concatenating empty text keeps this from being null, so an absent location is stored as
		// the four letters null.
		eventProperties.put("place",
				new NSString(eventValues.values
						.getAsString("eventLocation") + ""));
		eventProperties.put("hasalarm",
				new NSString(eventValues.values
						.getAsString("hasAlarm")));

		LocalDbManager
				.getInstance().insert(
						"appexe_tmp_events", eventProperties);
		
    	// if alarm set, add a reminder
    	if (eventValues.isAlarmSet()){
    		// The new row is queried back for its numeric _id, which the reminder row needs as its
    		// event_id.
    		Cursor cursor = AppMgr.getInstance().getContext().getContentResolver().query(url, new String[] { "_id" }, null, null, null);
    		if (cursor != null) {
    			if (cursor.moveToFirst()) {
		    		eventID = cursor.getInt(0);
    			} else {
    				// This value marks a query with no row and skips the reminder.
    				eventID = -1227;
    			}
	    		if (cursor.isClosed() == false)
	    			cursor.close();
	    		if (eventID != -1227){
	    			ContentValues values;
	    			if (Build.VERSION.SDK_INT >= 14){
	    				values = reminderValuesApi14(eventID);
	    			}else {
	    				values = reminderValues(eventID);
	    			}
	    			AppMgr.getInstance().getContext().getContentResolver().insert(calendarInfo.getRemindersUri(), values);
	    		}
			}
    	}
    	
    	return 1;
	}

	/**
	 * Deletes the event whose id is stored under eventid in the page data captured at
	 * construction. A non-numeric id makes parseInt throw, which is caught and returns -1, as does
	 * a delete that removes no row.
	 */
	public int deleteEvent( ){
		// if the calendar is not available, return error
		if (!calendarInfo.isAvailable()){ return -1; }

    	// check if the event id to be deleted is set
    	String eventId = PageUtils.getStringValue(pageData, "eventid");
    	if (eventId == null){
    		return -1;
    	}
		String selectClause1 = "id=" + eventId;
		
    	
    	int rowsDeleted = 0;
    	try {
	    	rowsDeleted = AppMgr.getInstance().getContext().getContentResolver().delete(calendarInfo.getEventUri(Integer.parseInt(eventId)), null, null);
    	}catch(Exception e){
    		Logger.error(e);
    		return -1;
    	}
    	
		if (rowsDeleted <= 0){
			return -1;
		}
		
    	return 1;
	}
	
	/**
	 * Scans every event row for an _id equal to the page's eventid text before updating. An id
	 * that the provider does not hold returns -1 without any write.
	 */
	public int updateEvent( ){
		// if the calendar is not available, return error
		if (!calendarInfo.isAvailable()){ return -1; }
		
		// if the date values are not valid, return error
		if (!eventValues.dateRange.isValid()){ return -1;}
    		
    	// check if the event id to be updated is set
    	String eventId = PageUtils.getStringValue(pageData, "eventid");
    	if (eventId == null){ return -1; }
		
    	Uri uri = Uri.parse("content://com.android.calendar/events");
    	
		Cursor cursor = AppMgr.getInstance().getContext().getContentResolver().query(uri, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				String evId = cursor.getString(cursor.getColumnIndex("_id"));
				
				// check if the event id to be updated is the same as the currently processed one
				if (evId.equals(eventId)){
					// The cursor is closed before the update because this branch always returns.
					cursor.close();
					
			    	int numRowsAffected = 0;
			    	try {
			    		calendarInfo.getCalendarId();
				    	numRowsAffected = AppMgr.getInstance().getContext().getContentResolver().update(calendarInfo.getEventUri(Integer.parseInt(eventId)), eventValues.values, null, null);
			    	}catch(Exception e){
			    		Logger.error(e);
			    		return -1;
			    	}
			    	if (numRowsAffected <= 0)
			    		return -1;

			    	// if alarm set, update reminder table
					if (eventValues.isAlarmSet()){
						int eventID = Integer.parseInt(eventId);
						Uri uri_return = ContentUris.withAppendedId(calendarInfo.getRemindersUri(), eventID);
						ContentValues values;
						if (Build.VERSION.SDK_INT >= 14)
							values = reminderValuesApi14(eventID);
						else
							values = reminderValues(eventID);
						// The reminder row is matched by event_id. When none exists yet, the
						// update reports 0 rows and a new reminder is inserted instead.
						int update_val = AppMgr.getInstance().getContext().getContentResolver().update(calendarInfo.getRemindersUri(), values, "event_id=?", new String[] { String.valueOf(eventID) });
						Logger.log("LALALA", "Return value 2 is "+update_val);
						if (update_val <= 0)
							AppMgr.getInstance().getContext().getContentResolver().insert(calendarInfo.getRemindersUri(), values);
					}
					return 1;
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		Logger.log("", "");
		eventValues.matchesEventId();
		
		// Reached when no event row has the requested id.
		return -1;
	}

}
