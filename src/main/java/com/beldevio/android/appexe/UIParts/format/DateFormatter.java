package com.beldevio.android.appexe.UIParts.format;

import com.beldevio.android.appexe.core.AppMgr;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats date and time text for display. A formatter is built from a pattern and a mode:
 * "date" takes a dateFormat value, which is either a style name (short, medium, long, full) or a
 * pattern, and "custom" takes a pattern. In a pattern, "Y" and "D" are read as "y" and "d", so
 * "YYYY/MM/DD" means year/month/day. A null or empty pattern, or the marker "FormatNotSet", leaves
 * the formatter without a format.
 *
 * <p>Input text is read in the forms "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" (each
 * also with "/" and with a "T" between date and time), "dd-MM-yyyy", "dd/MM/yyyy", "yyyyMMdd",
 * "HH:mm:ss", "HH:mm" and the formatter's own pattern. Text that is none of these gives
 * "DATEFORMATERROR".
 */
public class DateFormatter {

	/** Result of a format call whose input is not a date. */
	private static final String FORMAT_ERROR = "DATEFORMATERROR";

	/** Pattern of the text that stands for the current date and time. */
	private static final String NOW_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private static final String NOT_SET = "FormatNotSet";

	private static final String[] DATE_TIME_INPUTS = {
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm",
			"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "dd-MM-yyyy HH:mm:ss", "dd-MM-yyyy HH:mm",
			"dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm"};
	private static final String[] DATE_INPUTS = {
			"yyyy-MM-dd", "yyyy/MM/dd", "dd-MM-yyyy", "dd/MM/yyyy", "yyyyMMdd"};
	private static final String[] TIME_INPUTS = {"HH:mm:ss", "HH:mm"};

	/**
	 * The display format built from the constructor's pattern, or null when no format is set.
	 */
	public SimpleDateFormat formatter;

	private final String mode;

	/**
	 * @param pattern a style name or a date pattern
	 * @param mode "date" or "custom"; any other value is read as "custom"
	 */
	public DateFormatter(String pattern, String mode) {
		this.mode = mode == null ? "custom" : mode;
		this.formatter = buildFormatter(pattern, null);
	}

	/**
	 * True when the constructor's pattern gave a format.
	 */
	public boolean isFormatSet() {
		return formatter != null;
	}

	/**
	 * Reads value as a date and returns it in this formatter's format. Returns "DATEFORMATERROR"
	 * when value is not a date or no format is set. For example, with "YYYY/MM/DD",
	 * "2024-03-05 10:20:00" gives "2024/03/05".
	 */
	public String formatDate(String value) {
		return formatWith(formatter, value, null);
	}

	/**
	 * Reads value as a date and returns it in the given pattern, read in this formatter's mode. A
	 * null or empty pattern uses this formatter's own format. dataType "date" or "time" limits the
	 * accepted input to dates or to times; null or any other value accepts all input forms.
	 * Returns "DATEFORMATERROR" when value cannot be read or no format applies.
	 */
	public String formatValue(String value, String pattern, String dataType) {
		SimpleDateFormat target = formatter;
		if (pattern != null && pattern.trim().length() > 0) {
			target = buildFormatter(pattern, dataType);
		}
		return formatWith(target, value, dataType);
	}

	/**
	 * The current date and time as "yyyy-MM-dd HH:mm:ss", the form the format methods read.
	 */
	public static String getNowValue() {
		return new SimpleDateFormat(NOW_PATTERN, Locale.US).format(new Date());
	}

	/**
	 * Parses value into a date, trying the input forms allowed by dataType and then the
	 * formatter's own pattern. Returns null when none reads the whole text.
	 */
	private Date parse(String value, String dataType) {
		if (value == null) {
			return null;
		}
		String text = value.trim();
		if (text.length() == 0) {
			return null;
		}
		boolean dates = dataType == null || !dataType.equalsIgnoreCase("time");
		boolean times = dataType == null || !dataType.equalsIgnoreCase("date");
		Date date = null;
		if (dates && times) {
			date = parseWithAny(text, DATE_TIME_INPUTS);
		}
		if (date == null && dates) {
			date = parseWithAny(text, DATE_INPUTS);
		}
		if (date == null && times) {
			date = parseWithAny(text, TIME_INPUTS);
		}
		if (date == null && formatter != null) {
			date = parseWhole(text, (SimpleDateFormat) formatter.clone());
		}
		return date;
	}

	private String formatWith(SimpleDateFormat target, String value, String dataType) {
		if (target == null) {
			return FORMAT_ERROR;
		}
		Date date = parse(value, dataType);
		if (date == null) {
			return FORMAT_ERROR;
		}
		synchronized (target) {
			return target.format(date);
		}
	}

	/**
	 * Builds the display format of pattern in this formatter's mode, or returns null when the
	 * pattern is empty, the marker, or not a valid pattern. In "date" mode a style name picks the
	 * locale's date format of that length, or its time or date-and-time format when dataType is
	 * "time" or "datetime".
	 */
	private SimpleDateFormat buildFormatter(String pattern, String dataType) {
		if (pattern == null) {
			return null;
		}
		String p = pattern.trim();
		if (p.length() == 0 || p.equalsIgnoreCase(NOT_SET)) {
			return null;
		}
		Locale locale = displayLocale();
		if (mode.equalsIgnoreCase("date")) {
			int style = styleOf(p);
			if (style >= 0) {
				DateFormat df;
				if (dataType != null && dataType.equalsIgnoreCase("time")) {
					df = DateFormat.getTimeInstance(style, locale);
				} else if (dataType != null && dataType.equalsIgnoreCase("datetime")) {
					df = DateFormat.getDateTimeInstance(style, style, locale);
				} else {
					df = DateFormat.getDateInstance(style, locale);
				}
				if (df instanceof SimpleDateFormat) {
					return (SimpleDateFormat) df;
				}
				return null;
			}
		}
		try {
			return new SimpleDateFormat(p.replace('Y', 'y').replace('D', 'd'), locale);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * DateFormat style for a style name such as "short" or "MediumStyle", or -1.
	 */
	private static int styleOf(String name) {
		String n = name.toLowerCase(Locale.US);
		if (n.equals("short") || n.equals("shortstyle")) {
			return DateFormat.SHORT;
		}
		if (n.equals("medium") || n.equals("mediumstyle")) {
			return DateFormat.MEDIUM;
		}
		if (n.equals("long") || n.equals("longstyle")) {
			return DateFormat.LONG;
		}
		if (n.equals("full") || n.equals("fullstyle")) {
			return DateFormat.FULL;
		}
		return -1;
	}

	private static Date parseWithAny(String text, String[] patterns) {
		for (String pattern : patterns) {
			Date date = parseWhole(text, new SimpleDateFormat(pattern, Locale.US));
			if (date != null) {
				return date;
			}
		}
		return null;
	}

	/**
	 * Parses strictly and only accepts a result that used every character of text.
	 */
	private static Date parseWhole(String text, SimpleDateFormat format) {
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = format.parse(text, position);
		if (date == null || position.getIndex() != text.length()) {
			return null;
		}
		return date;
	}

	private static Locale displayLocale() {
		AppMgr appMgr = AppMgr.getInstance();
		Locale locale = appMgr != null ? appMgr.getLocale() : null;
		return locale != null ? locale : Locale.getDefault();
	}
}
