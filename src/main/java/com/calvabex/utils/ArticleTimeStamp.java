/*
 * Builds display strings and colors for article times, choosing the style from a boolean resource.
 * getTimeStamp measures the article's age against the current clock. With the flag set it shows
 * minutes-ago text under an hour, a clock time under 12 hours and a short date after that; without
 * it, it shows a clock time under 12 hours and a date after that. getTimeStampColor returns red
 * only for articles at most 30 minutes old, and only when the flag is set. convertToLocalTime
 * reads a timestamp's wall-clock text as belonging to a given zone offset.
 */
package com.calvabex.utils;

import android.content.Context;

import com.calvabex.mflib_common.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class ArticleTimeStamp {

	/**
	 * Formats the given time with the given pattern in the US locale.
	 * */
  private static String formatTimeStamp(Timestamp date, String format) {
    // Locale.US keeps weekday and month names and AM/PM in English whatever the device locale;
    // zone names come from the device's default zone.
    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return sdf.format(cal.getTime());
  }

  /**
   * Fractional seconds are stripped and baseTimeZone, which must parse as an RFC 822 offset such
   * as -0500, is appended before parsing; any failure returns the input unchanged.
   */
  public static Timestamp convertToLocalTime(Timestamp dateTime, String baseTimeZone) {
    Timestamp res = dateTime;
    try {
    	String timeStamp = dateTime.toString();
    	Pattern p = Pattern.compile("\\.\\d+$");
      timeStamp = timeStamp.replaceFirst(p.pattern(), "");
      timeStamp = timeStamp + " " + baseTimeZone;
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ", Locale.US);
      TimeZone tz = TimeZone.getDefault();
      sdf.setTimeZone(tz);
      Date d = sdf.parse(timeStamp);
      res = new Timestamp(d.getTime());
    } catch(Exception e) {
      res = dateTime;
    }
    
    return res;
  }

  public static String getTimeStamp(Context context, Timestamp articleTime, boolean detailView) {
    String stamp = "";
    if (articleTime == null) {
    	return stamp;
    }
    boolean jcDateFormat = context.getResources().getBoolean(R.bool.scrippsDateFormat);
		
		Timestamp now = new Timestamp(Calendar.getInstance().getTime().getTime());
    
		// Age in seconds; a future article gives a negative value, which falls into the minutes
		// branch and shows "1 min ago".
		long timeDiff = (now.getTime() - articleTime.getTime()) / 1000;
		long timeDiffMin = timeDiff / 60;
		long timeAgoHours = timeDiffMin / 60;
		if (jcDateFormat) {
			boolean allCaps = false;
			if (timeDiffMin < 60) {
				// Show in mins
				if (timeDiff < 2 * 60) {
					stamp = ("1 min ago");
				} else {
					stamp = (timeDiffMin + " mins ago");
				}
				allCaps = detailView;
			} else {
        if (timeAgoHours < 12)
          stamp = formatTimeStamp(articleTime, "h:mm a zzz");
        else
          stamp = formatTimeStamp(articleTime, "EEE, MMM dd");
			}
      // Only minutes-ago text is upper-cased, and before the prefix, so a detail view reads
      // "Updated 5 MINS AGO".
      if (allCaps) {
        stamp = stamp.toUpperCase(Locale.US);
      }
      if (detailView) {
        stamp = "Updated " + stamp;
      }
      return stamp;
		} else {
      String format = "EEE, MMM dd";

      // Under 12 hours both views use the clock time; older list items get the short date, while
      // the detail view adds year and time.
      if (timeAgoHours < 12) {
        format = "h:mm a zzz";
      } else {
        if (detailView)
          format = "EEE MMM dd, yyyy h:mm a zzz";
      }

      stamp = formatTimeStamp(articleTime, format);
      if (detailView) {
        stamp = "Published " + stamp;
      }
				return stamp;
		}

  }

  public static String getTimeStampColor(Context context, Timestamp articleTime) {
    boolean jcDateFormat = context.getResources().getBoolean(R.bool.scrippsDateFormat);
    if (!jcDateFormat)
      return "#808080";

    if (articleTime == null)
      return "#808080";

    Timestamp now = new Timestamp(Calendar.getInstance().getTime().getTime());
    // Integer division truncates, so 30 min 59 s still counts as 30 and is red, while 31 minutes
    // is gray.
    long timeDiffMin = ((now.getTime() - articleTime.getTime()) ) / (60 * 1000);
    if (timeDiffMin <= 30) {
    	return "#ff0000";
    }
    return "#808080";
  }
}
