/*
 * Turns epoch milliseconds into calendar fields and derives a fractional Modified Julian Date from
 * them. The result is cached until the time changes or invalidateCache runs. setDayOfMonth plus
 * invalidateCache let a caller move the date without supplying new milliseconds. The companion's
 * siderealTime is shared by EquatorialPosition and RiseSetEvent.
 */
package rs.lib.l.astro;

import kotlin.jvm.internal.DefaultConstructorMarker;
import rs.lib.time.Time;

public final class JulianClock {
	public static final JulianClockCompanion companion = new JulianClockCompanion((DefaultConstructorMarker) null);
	private int epochMinute;
	private int epochDay;
	private double year;
	private double month;
	private double dayOfMonth;
	private double hour;
	private double minute;
	private double second;
	private double cachedJulianDate;

	public static final class JulianClockCompanion {
		private JulianClockCompanion() {
		}

		public JulianClockCompanion(DefaultConstructorMarker marker) {
			this();
		}

		public final double siderealTime(double jd) {
			double d0 = Math.floor(jd);
			double t = (jd - 51544.5d) / 36525.0d;
			double t1 = (d0 - 51544.5d) / 36525.0d;
			// Adds a day-start term, the elapsed part of the day multiplied by 1.0027379093, and a
			// small polynomial in t. It then wraps the sum to 86400 and scales it, so 86400 maps
			// to about 6.2832, a result in radians.
			return 7.27220521664304E-5d * modulo((24110.54841d + (t1 * 8640184.812866d)) + (86400.0d * (jd - d0) * 1.0027379093d) + ((0.093104d - (6.2E-6d * t)) * t * t), 86400.0d);
		}

		private final double modulo(double value, double divisor) {
			// truncate rounds toward zero, so a negative value keeps a negative remainder:
			// modulo(-10, 86400) is -10.
			return divisor * ((value / divisor) - truncate(value / divisor));
		}

		public final double truncate(double x) {
			return x < 0 ? Math.ceil(x) : Math.floor(x);
		}
	}

	public JulianClock(long gmt) {
		if (gmt != 0) {
			setTime(gmt);
		}
	}

	public final void setTime(long gmt) {
		// Nothing is recomputed while gmt stays in the same minute, and the date fields refresh
		// only when the day changes as well. For gmt 90061000 this gives minute 1501 and day 1,
		// then hour 1 and minute 1; the extra second is dropped.
		if (this.epochMinute != ((int) (gmt / 60000))) {
			this.epochMinute = (int) (gmt / 60000);
			if (this.epochDay != ((int) (gmt / 86400000L))) {
				this.epochDay = (int) (gmt / 86400000L);
				this.year = Time.yearOf(gmt);
				this.month = Time.monthOf(gmt);
				// month is stored one above Time.monthOf's value, which is the numbering that
				// getJulianDate's a <= 2 test uses.
				this.month++;
				this.dayOfMonth = Time.dayOfMonthOf(gmt);
			}
			long deltaMilliseconds = gmt % 86400000L;
			this.hour = deltaMilliseconds / 3600000;
			this.minute = (long) (((double) deltaMilliseconds) - (this.hour * ((double) 3600000))) / 60000;
			this.second = 0.0d;
			this.cachedJulianDate = Double.NaN;
		}
	}

	// Modified Julian Date of the stored calendar time
	public final double getJulianDate() {
		if (!Double.isNaN(this.cachedJulianDate)) {
			return this.cachedJulianDate;
		}
		double y = this.year;
		double a = this.month;
		// The first two months count as months 13 and 14 of the previous year. For a shifted y of
		// 1999, leapDays is 4 - 19 + 499 = 484.
		if (a <= 2) {
			a += 12.0d;
			y += -1.0d;
		}
		double leapDays = (companion.truncate(y / ((double) 400)) - companion.truncate(y / ((double) 100))) + companion.truncate(y / ((double) 4));
		double day = ((double) 365) * y - ((double) 679004) + leapDays + companion.truncate((((double) 306001) * (a + 1.0d)) / 10000.0d) + this.dayOfMonth;
		double day2 = day + (this.hour + this.minute / 60.0d) / 24.0d;
		this.cachedJulianDate = day2;
		return day2;
	}

	public final void invalidateCache() {
		this.cachedJulianDate = Double.NaN;
	}

	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(this.year);
		result.append("-");
		result.append(this.month);
		result.append("-");
		result.append(this.dayOfMonth);
		result.append(" ");
		result.append(this.hour);
		result.append(" ");
		if (this.minute < 10) {
			result.append("0");
		}
		result.append(this.minute);
		return result.toString();
	}

	public final int getEpochDay() {
		return this.epochDay;
	}

	/**
	 * dayOfMonth is added linearly, so values past the end of the month still give the later date.
	 * This setter leaves the cache alone, so callers must invalidate it.
	 */
	public final void setDayOfMonth(double value) {
		this.dayOfMonth = value;
	}

	public final double getDayOfMonth() {
		return this.dayOfMonth;
	}
}
