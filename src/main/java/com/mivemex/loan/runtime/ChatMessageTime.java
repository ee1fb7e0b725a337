/*
 * Turns a server timestamp in strict ISO-8601 form into a local display pair: an HH:mm clock
 * string and a year-month-day date string. parse matches the whole text against the pattern and
 * builds the instant in a non-lenient, fully Gregorian UTC calendar. It then subtracts the stated
 * offset and re-reads the fields in the device's default zone. Text that does not match, has year
 * zero, or carries out-of-range fields or offsets yields null rather than an exception.
 */
package com.mivemex.loan.runtime;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatMessageTime {
  /**
   * Groups are year, month, day, hour, minute, second, optional fraction digits, then Z or a sign
   * with two hour digits and optional minutes, the colon being optional; \A and \z force the whole
   * string to match.
   */
  private static final Pattern ISO = Pattern.compile("\\A([0-9]{4})-([0-9]{2})-([0-9]{2})[Tt]([0-9]{2}):([0-9]{2}):([0-9]{2})(?:\\.([0-9]+))?([Zz]|[+-][0-9]{2}(?::?[0-9]{2})?)\\z");

  public static final class Display {
    public final String time;
    public final String date;

    private Display(String time, String date) {
      this.time = time;
      this.date = date;
    }
  }

  private ChatMessageTime() {
  }

  private static GregorianCalendar calendar(TimeZone zone) {
    GregorianCalendar calendar = new GregorianCalendar(zone, Locale.ROOT);
    // Moving the Julian cutover to the earliest instant makes every date follow Gregorian rules,
    // so early years are not shifted.
    calendar.setGregorianChange(new Date(Long.MIN_VALUE));
    // Non-lenient mode makes fields such as month 13 or second 60 throw when the time is computed,
    // instead of rolling over.
    calendar.setLenient(false);
    // Clears every field, milliseconds included, so no part of the current time leaks into the
    // result.
    calendar.clear();
    return calendar;
  }

  public static Display parse(String rawServerTime) {
    if (rawServerTime == null) return null;
    Matcher match = ISO.matcher(rawServerTime);
    if (!match.matches()) return null;
    try {
      int year = Integer.parseInt(match.group(1));
      // Year 0000 has no AD counterpart in this calendar, so it is refused up front.
      if (year == 0) return null;
      GregorianCalendar utc = calendar(TimeZone.getTimeZone("UTC"));
      utc.set(year, Integer.parseInt(match.group(2)) - 1, Integer.parseInt(match.group(3)),
          Integer.parseInt(match.group(4)), Integer.parseInt(match.group(5)),
          Integer.parseInt(match.group(6)));
      String fraction = match.group(7);
      if (fraction != null) {
        // The fraction is padded, then cut to three digits: .5 becomes 500 ms and .123456 becomes
        // 123 ms.
        utc.set(Calendar.MILLISECOND, Integer.parseInt((fraction + "000").substring(0, 3)));
      }
      String offset = match.group(8);
      int offsetMinutes = 0;
      if (!"Z".equalsIgnoreCase(offset)) {
        String digits = offset.substring(1).replace(":", "");
        int hours = Integer.parseInt(digits.substring(0, 2));
        int minutes = digits.length() == 2 ? 0 : Integer.parseInt(digits.substring(2));
        // The regex only limits the digit count, so this bounds the values: +24:00 or +05:60 gives
        // null.
        if (hours > 23 || minutes > 59) return null;
        offsetMinutes = (hours * 60 + minutes) * (offset.charAt(0) == '-' ? -1 : 1);
      }
      // The wall time minus the offset gives UTC; e.g. 10:00+08:00 gives 10:00 minus 480 minutes,
      // which is 02:00 UTC.
      long absolute = utc.getTimeInMillis() - offsetMinutes * 60_000L;
      GregorianCalendar local = calendar(TimeZone.getDefault());
      local.setTimeInMillis(absolute);
      String time = String.format(Locale.ROOT, "%02d:%02d",
          local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE));
      String date = String.format(Locale.ROOT, "%04d年%d月%d日",
          local.get(Calendar.YEAR), local.get(Calendar.MONTH) + 1,
          local.get(Calendar.DAY_OF_MONTH));
      return new Display(time, date);
    } catch (IllegalArgumentException invalid) {
      // Range errors from the non-lenient calendar, such as February 30, end here as null.
      return null;
    }
  }
}
