/*
 * Static helpers for instants held as epoch milliseconds. now() returns either a fixed time or the
 * environment clock shifted by a minute offset, and setFixedTime announces changes through the
 * observable signal. Day, hour and minute numbers come from integer division on UTC milliseconds.
 * Calendar fields such as year, month and weekday are read through a local-zone DateCalendar.
 * Formatting and parsing go through IsoDateParser with that local calendar, and a zero input gives
 * 0, null or NaN, or throws IllegalStateException.
 */
package rs.lib.time;

import kotlin.jvm.internal.Intrinsics;

import java.util.Calendar;

import rs.lib.Log;
import rs.lib.core.Environment;
import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;
import rs.lib.util.StringUtil;

// a time of 0 stands for "not set" throughout
public final class Time {
   public static final Time INSTANCE;
   /**
    * When nonzero, now() returns this value unchanged and ignores both the clock and the offset.
    */
   private static long fixedTime;
   /**
    * Minutes that now() adds to the environment clock; getOffset reports 0 instead while
    * offsetOverridden is set.
    */
   private static int offset;
   private static boolean offsetOverridden;
   /**
    * Dispatched with a null payload by setFixedTime, so listeners hear whenever the fixed time is
    * set or cleared.
    */
   public static Signal<Event> observable;

   private Time() {
   }

   public static final long now() {
      // An offset of 30 adds 30 * 60000 = 1,800,000 ms to the environment time.
      return fixedTime == 0L ? Environment.nowMillis() + getOffset() * 60000L : fixedTime;
   }

   public static final void setFixedTime(long time) {
      fixedTime = time;
      observable.dispatch(null);
   }

   private final DateCalendar getLocalCalendar() {
      return Environment.localCalendar();
   }

   private final DateCalendar getUtcCalendar() {
      return Environment.utcCalendar();
   }

   /**
    * Returns -1, 0 or 1; compareDates uses it on each field in turn.
    */
   private static final int compareInts(int first, int second) {
      byte result;
      if(first < second) {
         result = -1;
      } else if(first > second) {
         result = 1;
      } else {
         result = 0;
      }

      return result;
   }

   public static final int getOffset() {
      int result;
      if(offsetOverridden) {
         // An override forces the offset to 0, so now() then reports the plain environment time.
         result = 0;
      } else {
         result = offset;
      }

      return result;
   }

   public static final void setOffset(int value) {
      if(offset != value) {
         offset = value;
      }
   }

   public static final long nowPlusHours(float hours) {
      return plusHours(now(), hours);
   }

   public static final long localNow() {
      DateCalendar calendar = INSTANCE.getUtcCalendar();
      // Zone plus DST offset in ms becomes hours: 3,600,000 gives 1.0, so the result is now()
      // shifted one hour ahead.
      return nowPlusHours((long)(calendar.getField(Calendar.ZONE_OFFSET) + calendar.getField(Calendar.DST_OFFSET)) / 1000.0F / 60.0F / 60.0F);
   }

   public static final long plusHours(long gmt, float hours) {
      if(gmt == 0L) {
         throw new IllegalStateException("gmt is NaN");
      }

      // NaN hours selects the zone-plus-DST offset of the calendar from Environment.utcCalendar()
      // instead of a fixed shift.
      if(Float.isNaN(hours)) {
         DateCalendar calendar = INSTANCE.getUtcCalendar();
         return gmt + (long)(calendar.getField(Calendar.ZONE_OFFSET) + calendar.getField(Calendar.DST_OFFSET));
      }

      long result = gmt + (long)(hours * 3600000L);
      // A result below one day (86,400,000 ms) is only logged, not rejected.
      if(result < 86400000L) {
         Log.warn("time < day");
      }

      return result;
   }

   public static final long minusHours(long localTime, float hours) {
      if(localTime == 0L) {
         throw new IllegalStateException("localTime is NaN");
      }

      long shift;
      // Mirrors plusHours: NaN subtracts that calendar's zone-plus-DST offset, otherwise hours *
      // 3,600,000 ms is subtracted.
      if(Float.isNaN(hours)) {
         DateCalendar calendar = INSTANCE.getUtcCalendar();
         shift = (long)(calendar.getField(Calendar.ZONE_OFFSET) + calendar.getField(Calendar.DST_OFFSET));
      } else {
         shift = (long)(hours * 3600000L);
      }

      return localTime - shift;
   }

   public static final long addHoursToDayStart(long date, float hours) {
      if(date == 0L) {
         throw new IllegalStateException("date is NaN");
      }

      long dayStart = truncateToDay(date);
      // Hours 6.5 adds 23,400,000 ms to the start of the UTC day.
      return dayStart + (long)(3600000L * hours);
   }

   public static final float hoursOfDay(long time) {
      if(time == 0L) {
         return Float.NaN;
      }

      // Milliseconds are dropped first, then the remainder within the UTC day becomes hours:
      // 5,400,500 becomes 5,400,000, which is 1.5.
      return (float)(time / 1000L * 1000L % 86400000L) / 3600000L;
   }

   public static final float minutesOfHour(long time) {
      if(time == 0L) {
         return Float.NaN;
      }

      // Works the same way within the UTC hour: 90,000 ms into the hour gives 1.5 minutes.
      return (float)(time / 1000L * 1000L % 3600000L) / 60000L;
   }

   public static final float secondsOfMinute(long time) {
      if(time == 0L) {
         return Float.NaN;
      }

      // Milliseconds are kept as a fraction: 61,500 ms into the minute gives 1.5 seconds.
      return time % 3600000L % 60000L / 1000.0F;
   }

   public static final long truncateToDay(long time) {
      return time == 0L ? time : floorToDay(time);
   }

   public static final long truncateToMinute(long time) {
      long result;
      if(time == 0L) {
         result = time;
      } else {
         // 125,000 ms is minute 2 and truncates to 120,000.
         result = minuteNumber(time) * 60000L;
      }

      return result;
   }

   public static final long floorToDay(long time) {
      if(time == 0L) {
         return time;
      } else {
         // Integer division has already rounded toward zero, so a positive time maps to the start
         // of its UTC day: 90,000,000 gives 86,400,000. A result of 0, from any time in the first
         // day after the epoch, is logged because 0 also means unset.
         long result = (long)(Math.floor((double)(time / 86400000L)) * 86400000.0);
         if(result == 0L) {
            Log.warn("l is 0");
         }

         return result;
      }
   }

   public static final long diffDays(long first, long second) {
      // Uses UTC day numbers, so two times on the same local day can differ by one when the zone
      // offset puts them on opposite sides of UTC midnight.
      return dayNumber(first) - dayNumber(second);
   }

   public static final int compareDates(long first, long second, boolean withYear) {
      int result;
      // When either time is zero, equal inputs compare as 0 and any other pair compares as 1,
      // whatever the order.
      if(first != 0L && second != 0L) {
         // Without the year, only month and then day of month are compared, both in local time.
         if(withYear) {
            result = compareInts(yearOf(first), yearOf(second));
            if(result != 0) {
               return result;
            }
         }

         result = compareInts(monthOf(first), monthOf(second));
         if(result != 0) {
            return result;
         } else {
            result = compareInts(dayOfMonthOf(first), dayOfMonthOf(second));
            if(result != 0) {
               return result;
            } else {
               result = 0;
               return result;
            }
         }
      } else if(first == second) {
         result = 0;
         return result;
      } else {
         result = 1;
         return result;
      }
   }

   public static final long dayNumber(long time) {
      long result;
      // Zero maps to day 0, the same day number as any time in the first UTC day.
      if(time == 0L) {
         result = 0L;
      } else {
         result = (long)Math.floor((double)(time / 86400000L));
      }

      return result;
   }

   public static final long hourNumber(long time) {
      if(time == 0L) {
         throw new IllegalStateException("ldate is NaN");
      }

      return (long)Math.floor((double)(time / 3600000L));
   }

   public static final long minuteNumber(long time) {
      if(time == 0L) {
         throw new IllegalStateException("ldate is NaN");
      }

      return (long)Math.floor((double)(time / 60000L));
   }

   public static final int yearOf(long time) {
      if(time == 0L) {
         throw new IllegalStateException("ldate is NaN");
      }

      // Each field getter sets the local calendar to the time and reads one field, so results
      // follow the environment's local zone.
      DateCalendar calendar = INSTANCE.getLocalCalendar();
      calendar.setMillis(time);
      return calendar.getField(Calendar.YEAR);
   }

   public static final int monthOf(long time) {
      if(time == 0L) {
         throw new IllegalStateException("ldate is NaN");
      }

      DateCalendar calendar = INSTANCE.getLocalCalendar();
      calendar.setMillis(time);
      return calendar.getField(Calendar.MONTH);
   }

   public static final int dayOfMonthOf(long time) {
      if(time == 0L) {
         throw new IllegalStateException("ldate is NaN");
      }

      DateCalendar calendar = INSTANCE.getLocalCalendar();
      calendar.setMillis(time);
      return calendar.getField(Calendar.DAY_OF_MONTH);
   }

   public static final int dayOfWeekOf(long time) {
      if(time == 0L) {
         throw new IllegalStateException("ldate is NaN");
      }

      DateCalendar calendar = INSTANCE.getLocalCalendar();
      calendar.setMillis(time);
      return calendar.getField(Calendar.DAY_OF_WEEK);
   }

   public static final int hourOf(long time) {
      if(time == 0L) {
         throw new IllegalStateException("ldate is NaN");
      }

      DateCalendar calendar = INSTANCE.getLocalCalendar();
      calendar.setMillis(time);
      return calendar.getField(Calendar.HOUR_OF_DAY);
   }

   public static final int minuteOf(long time) {
      if(time == 0L) {
         throw new IllegalStateException("ldate is NaN");
      }

      DateCalendar calendar = INSTANCE.getLocalCalendar();
      calendar.setMillis(time);
      return calendar.getField(Calendar.MINUTE);
   }

   public static final int secondOf(long time) {
      if(time == 0L) {
         throw new IllegalStateException("ldate is NaN");
      }

      DateCalendar calendar = INSTANCE.getLocalCalendar();
      calendar.setMillis(time);
      return calendar.getField(Calendar.SECOND);
   }

   public static final long dayCount(long time) {
      long result;
      if(time == 0L) {
         result = 0L;
      } else {
         // Plain integer division, which matches dayNumber for non-negative times.
         result = time / 86400000L;
      }

      return result;
   }

   public static long makeTime$default(int year, int month, int day, int hour, int minute, int second, int mask, Object marker) {
      int hourValue = hour;
      // Bits 8, 16 and 32 of the mask replace hour, minute and second with 0.
      if((mask & 8) != 0) {
         hourValue = 0;
      }

      int minuteValue = minute;
      if((mask & 16) != 0) {
         minuteValue = 0;
      }

      int secondValue = second;
      if((mask & 32) != 0) {
         secondValue = 0;
      }

      return makeTime(year, month, day, hourValue, minuteValue, secondValue);
   }

   public static final long makeTime(int year, int month, int day, int hour, int minute, int second) {
      DateCalendar calendar = INSTANCE.getLocalCalendar();
      calendar.setField(Calendar.YEAR, year);
      // Converts the one-based month to Calendar's zero-based one, so month 3 is stored as 2;
      // setting milliseconds to 0 keeps the result on a whole second.
      calendar.setField(Calendar.MONTH, month - 1);
      calendar.setField(Calendar.DAY_OF_MONTH, day);
      calendar.setField(Calendar.HOUR_OF_DAY, hour);
      calendar.setField(Calendar.MINUTE, minute);
      calendar.setField(Calendar.SECOND, second);
      calendar.setField(Calendar.MILLISECOND, 0);
      return calendar.getMillis();
   }

   public static final long makeDate(int year, int month, int day) {
      // Mask 56 is 8 + 16 + 32, so hour, minute and second all become 0 and the result is local
      // midnight.
      return makeTime$default(year, month, day, 0, 0, 0, 56, null);
   }

   public static final boolean isZero(long time) {
      boolean result;
      if(time == 0L) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public static final boolean isNonEmptyFormat(TimeFormat timeFormat, long time) {
      Intrinsics.checkParameterIsNotNull(timeFormat, "timeFormat");
      // True when the format gives any non-empty text for this time.
      return !Intrinsics.areEqual("", timeFormat.format(time));
   }

   public static final String formatDefault(long time) {
      return formatDateTime(time);
   }

   public static final String formatDateTime(long time) {
      String result;
      if(time == 0L) {
         result = null;
      } else {
         DateCalendar calendar = INSTANCE.getLocalCalendar();
         calendar.setMillis(time);
         result = IsoDateParser.INSTANCE.formatDateTime(calendar);
      }

      return result;
   }

   public static final String formatDate(long time) {
      String result;
      if(time == 0L) {
         result = null;
      } else {
         DateCalendar calendar = INSTANCE.getLocalCalendar();
         calendar.setMillis(time);
         result = IsoDateParser.INSTANCE.formatDate(calendar);
      }

      return result;
   }

   public static final String formatTime(long time) {
      String result;
      if(time == 0L) {
         result = null;
      } else {
         StringBuilder builder = new StringBuilder();
         // Hour, minute and second are read in local time and each padded to two digits, so
         // 9:05:00 prints as 09:05:00.
         result = StringUtil.twoDigits(hourOf(time));
         result = builder.append(result).append(":").append(StringUtil.twoDigits(minuteOf(time))).append(":").append(StringUtil.twoDigits(secondOf(time))).toString();
      }

      return result;
   }

   public static final long parseDate(String text) {
      long result;
      // Null or empty text gives 0 without reaching the parser, which would throw on an empty
      // string.
      if(!Intrinsics.areEqual(text, "") && text != null) {
         DateCalendar calendar = INSTANCE.getLocalCalendar();
         result = IsoDateParser.INSTANCE.parseDateInto(calendar, text).getMillis();
      } else {
         result = 0L;
      }

      return result;
   }

   public static final long parseDateTime(String text) {
      long result;
      if(!Intrinsics.areEqual(text, "") && text != null) {
         DateCalendar calendar = INSTANCE.getLocalCalendar();
         // Date-only text also matches here because the time part is optional, and it yields local
         // midnight of that day.
         result = IsoDateParser.INSTANCE.parseDateTimeInto(calendar, text).getMillis();
      } else {
         result = 0L;
      }

      return result;
   }

   static {
      INSTANCE = new Time();
      observable = new Signal<>();
   }
}
