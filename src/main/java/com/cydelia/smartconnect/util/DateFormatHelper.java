/*
 * Converts 12-digit timestamps of the form MMddyyHHmmss, read as UTC, into three display strings
 * through formatters shared statically by all callers.
 */
package com.cydelia.smartconnect.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatHelper {
	public static DateFormat dfFromDataLogger;
	public static DateFormat dfToDisplay;
	public static SimpleDateFormat dateForListView, dateListViewHeader;

	static {
		dfFromDataLogger = new SimpleDateFormat("MMddyyHHmmss");
		// K is the 0-11 hour, so noon displays as 0:00:00 PM here, whereas hh in the list format
		// gives 12:00:00 PM.
		dfToDisplay = new SimpleDateFormat("K:mm:ss a | MMMM dd,yyyy", Locale.US);
		dateForListView = new SimpleDateFormat("hh:mm:ss a", Locale.US);
		dateListViewHeader = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
	}

	public static String getDateForListView(String dateStr) throws ParseException {
		// The parser is reset to UTC before each parse while the output formatters keep the device
		// zone, so 14:30:05 UTC shows as 02:30:05 PM in a UTC zone and 04:30:05 PM in a UTC+2
		// zone; a malformed string throws ParseException to the caller.
		dfFromDataLogger.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		Date d = dfFromDataLogger.parse(dateStr);
		return dateForListView.format(d);
	}

	public static String getDateFromDatalogger(String dateStr) throws ParseException {
		dfFromDataLogger.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		Date d = dfFromDataLogger.parse(dateStr);
		return dfToDisplay.format(d);
	}

	public static String getDateHeaderForTimeLine(String dateStr) throws ParseException {
		dfFromDataLogger.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		Date d = dfFromDataLogger.parse(dateStr);
		return dateListViewHeader.format(d);
	}

}
