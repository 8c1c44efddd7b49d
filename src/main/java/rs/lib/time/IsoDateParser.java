/*
 * Parses ISO-style date and date-time strings into a DateCalendar supplied by the caller, and
 * formats a DateCalendar back as yyyy-MM-dd or yyyy-MM-ddTHH:mm:ss. Both parse methods reject an
 * empty string with IllegalStateException. Non-matching input is reported to ErrorReporter before
 * an IllegalArgumentException is thrown. Otherwise the parsed fields are written into the given
 * calendar, in that calendar's own zone, and the same calendar is returned for the caller to read
 * millis from.
 */
package rs.lib.time;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

import java.util.Calendar;

import rs.lib.core.Environment;
import rs.lib.core.ErrorReporter;
import rs.lib.util.StringUtil;

public final class IsoDateParser {
   public static final IsoDateParser INSTANCE;
   /**
    * Group 1 is a four-digit year, groups 2 and 3 are a one- or two-digit month and day, then 5 is
    * the hour, 6 the minute and 8 the second. The T part, the seconds and a Z or +hh:mm suffix are
    * all optional. The parser reads its fields only from groups 1, 2, 3, 5, 6 and 8.
    */
   private static final Regex dateTimePattern;
   /**
    * Accepts only yyyy-M-d with one- or two-digit month and day; matchEntire makes any trailing
    * text, a time included, fail the match.
    */
   private static final Regex datePattern;

   private IsoDateParser() {
   }

   public final DateCalendar parseDateInto(DateCalendar calendar, String input) {
      kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(calendar, "calendar");
      kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(input, "input");
      // An empty string fails a Kotlin check() and throws IllegalStateException, not the
      // IllegalArgumentException used for malformed text.
      if(kotlin.jvm.internal.Intrinsics.areEqual(input, "")) {
         throw new IllegalStateException("Check failed.");
      } else {
         MatchResult match = datePattern.matchEntire(input);
         if(match == null) {
            ErrorReporter.reporter.report("input", input);
            throw new IllegalArgumentException("unexpected input");
         } else {
            int year = Integer.parseInt(match.getGroupValues().get(1));
            // Calendar months are zero-based, so a month group of 3 is stored as 2.
            int month = Integer.parseInt(match.getGroupValues().get(2)) - 1;
            int day = Integer.parseInt(match.getGroupValues().get(3));
            // Clearing first leaves hour, minute, second and millisecond at zero, so the result is
            // midnight of that day in the calendar's zone.
            calendar.clear();
            calendar.setField(Calendar.YEAR, year);
            calendar.setField(Calendar.MONTH, month);
            calendar.setField(Calendar.DAY_OF_MONTH, day);
            return calendar;
         }
      }
   }

   public final DateCalendar parseDateTimeInto(DateCalendar calendar, String input) {
      kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(calendar, "calendar");
      kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(input, "input");
      if(kotlin.jvm.internal.Intrinsics.areEqual(input, "")) {
         throw new IllegalStateException("Check failed.");
      } else {
         MatchResult match = dateTimePattern.matchEntire(input);
         if(match == null) {
            ErrorReporter.reporter.report("input", input);
            throw new IllegalArgumentException("unexpected input");
         } else {
            int year = Integer.parseInt(match.getGroupValues().get(1));
            int month = Integer.parseInt(match.getGroupValues().get(2)) - 1;
            int day = Integer.parseInt(match.getGroupValues().get(3));
            // the time part is optional, missing groups come back empty
            String group = match.getGroupValues().get(5);
            boolean present;
            if(group.length() > 0) {
               present = true;
            } else {
               present = false;
            }

            int hour;
            // For text ending in T9:05, groups 5 and 6 hold 9 and 05 and group 8 is empty, giving
            // hour 9, minute 5 and second 0.
            if(present) {
               hour = Integer.parseInt(group);
            } else {
               hour = 0;
            }

            group = match.getGroupValues().get(6);
            if(group.length() > 0) {
               present = true;
            } else {
               present = false;
            }

            int minute;
            if(present) {
               minute = Integer.parseInt(group);
            } else {
               minute = 0;
            }

            group = match.getGroupValues().get(8);
            if(group.length() > 0) {
               present = true;
            } else {
               present = false;
            }

            int second;
            if(present) {
               second = Integer.parseInt(group);
            } else {
               second = 0;
            }

            calendar.setField(Calendar.YEAR, year);
            calendar.setField(Calendar.MONTH, month);
            calendar.setField(Calendar.DAY_OF_MONTH, day);
            calendar.setField(Calendar.HOUR_OF_DAY, hour);
            calendar.setField(Calendar.MINUTE, minute);
            calendar.setField(Calendar.SECOND, second);
            calendar.setField(Calendar.MILLISECOND, 0);
            return calendar;
         }
      }
   }

   public final String formatDateTime(DateCalendar calendar) {
      String result;
      // A null calendar gives null rather than an exception.
      if(calendar == null) {
         result = null;
      } else {
         StringBuilder builder = new StringBuilder();
         result = this.formatDate(calendar);
         // Appends hour of day, minute and second to formatDate's result, each padded to two
         // digits: hour 9, minute 5 and second 0 become T09:05:00.
         result = builder.append(result).append("T").append(StringUtil.twoDigits(calendar.getField(Calendar.HOUR_OF_DAY))).append(":").append(StringUtil.twoDigits(calendar.getField(Calendar.MINUTE))).append(":").append(StringUtil.twoDigits(calendar.getField(Calendar.SECOND))).toString();
      }

      return result;
   }

   public final String formatDate(DateCalendar calendar) {
      String result;
      if(calendar == null) {
         result = null;
      } else {
         // The year is written as a raw number without padding; the month is shifted back to
         // one-based, so Calendar month 2 prints as 03.
         result = calendar.getField(Calendar.YEAR) + "-" + StringUtil.twoDigits(calendar.getField(Calendar.MONTH) + 1) + "-" + StringUtil.twoDigits(calendar.getField(Calendar.DAY_OF_MONTH));
      }

      return result;
   }

   /**
    * Hands out the environment's local-zone calendar, the kind Time passes to these parse and
    * format methods.
    */
   public static final DateCalendar getCalendar() {
      return Environment.localCalendar();
   }

   static {
      INSTANCE = new IsoDateParser();
      dateTimePattern = new Regex("(\\d{4})-(\\d\\d?)-(\\d\\d?)(T(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?)?(Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?", RegexOption.IGNORE_CASE);
      datePattern = new Regex("(\\d{4})-(\\d\\d?)-(\\d\\d?)", RegexOption.IGNORE_CASE);
   }
}
