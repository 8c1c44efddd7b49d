/*
 * Wraps a java.util.Calendar so callers set and read fields by Calendar constants and convert to
 * and from epoch milliseconds. Every method delegates to the wrapped calendar, whose time zone
 * decides the field values.
 */
package rs.lib.time;

import kotlin.jvm.internal.Intrinsics;

import java.util.Calendar;

public final class DateCalendar {
   private final Calendar calendar;

   public final void setMillis(long millis) {
      this.calendar.setTimeInMillis(millis);
   }

   public final long getMillis() {
      return this.calendar.getTimeInMillis();
   }

   public final int getField(int field) {
      return this.calendar.get(field);
   }

   public final void setField(int field, int value) {
      this.calendar.set(field, value);
   }

   public final void clear() {
      this.calendar.clear();
   }

   public DateCalendar(Calendar nativeCalendar) {
      Intrinsics.checkParameterIsNotNull(nativeCalendar, "nativeCalendar");
      this.calendar = nativeCalendar;
   }
}
