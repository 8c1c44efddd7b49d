/*
 * Holds start and end times in epoch milliseconds and tests whether a time falls on a day between
 * them, both ends included. The constructor only logs warnings for zero or reversed bounds and
 * stores them anyway.
 */
package rs.lib.time;

import rs.lib.Log;

public final class DateRange {
   public long end;
   public long start;

   /**
    * Compares whole day numbers from Time.diffDays, so time of day is ignored: with start on day
    * 10 and end on day 12, any time on day 12 gives a difference of 0 and counts as inside.
    */
   public final boolean contains(long date) {
      boolean beforeStart;
      if(Time.diffDays(date, this.start) < 0L) {
         beforeStart = true;
      } else {
         beforeStart = false;
      }

      boolean result;
      if(beforeStart) {
         result = false;
      } else if(Time.diffDays(date, this.end) > 0L) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public String toString() {
      return Time.formatDateTime(this.start) + " - " + Time.formatDateTime(this.end);
   }

   public DateRange(long start, long end) {
      boolean startMissing;
      if(start != 0L) {
         startMissing = false;
      } else {
         startMissing = true;
      }

      boolean flagged;
      if(startMissing) {
         flagged = true;
      } else if(end == 0L) {
         flagged = true;
      } else {
         flagged = false;
      }

      if(flagged) {
         Log.warn("DateRange(), parameters are missing");
      }

      flagged = false;
      if(start > end) {
         flagged = true;
      }

      if(flagged) {
         Log.warn("DateRange(), \"start\" is more than \"end\"");
      }

      this.start = start;
      this.end = end;
   }
}
