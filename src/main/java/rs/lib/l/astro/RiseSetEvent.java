/*
 * Finds the rise and set times of the sun or the moon for the local day that contains an instant,
 * as hours after local midnight. The constructor samples the altitude term once per hour, minus
 * the TwilightAngles threshold for the event. It fits a parabola through each three consecutive
 * samples to locate zero crossings. The getters turn the hours into calendar milliseconds or text,
 * returning 0 or "none" when an event was not found.
 */
package rs.lib.l.astro;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import java.util.Calendar;
import rs.lib.time.DateCalendar;
import rs.lib.time.IsoDateParser;

public final class RiseSetEvent {
	public static final RiseSetCompanion companion = new RiseSetCompanion((DefaultConstructorMarker) null);
	private double riseHours;
	private double setHours;
	private boolean hasRise;
	private boolean hasSet;

	public static final class RiseSetCompanion {
		private RiseSetCompanion() {
		}

		public RiseSetCompanion(DefaultConstructorMarker marker) {
			this();
		}

		private final long hoursToMillis(double h) {
			// Rounds to the nearest minute and adds 1e-5 so that float error cannot push a whole
			// value down. For example, 6.4958 becomes 390 minutes, which gives hours 6 and minutes
			// 30.
			int hours = (int) Math.abs(((Math.floor((h * ((double) 60)) + 0.5d)) / ((double) 60)) + 1.0E-5d);
			double minute = (double) 60;
			int minutes = (int) ((Math.abs(((Math.floor((h * minute) + 0.5d)) / minute) + 1.0E-5d) - ((double) hours)) * minute);
			DateCalendar calendar = IsoDateParser.getCalendar();
			// Clearing leaves only the hour and minute fields to contribute to the millisecond
			// value.
			calendar.clear();
			calendar.setField(Calendar.HOUR, hours);
			calendar.setField(Calendar.MINUTE, minutes);
			return calendar.getMillis();
		}

		private final String formatHourMinute(double h) {
			// Uses the same rounding as hoursToMillis and prints zero-padded hours, a space, then
			// minutes, so 6.4958 gives "06 30".
			int hours = (int) Math.abs(((Math.floor((h * ((double) 60)) + 0.5d)) / ((double) 60)) + 1.0E-5d);
			double minute = (double) 60;
			int minutes = (int) ((Math.abs(((Math.floor((h * minute) + 0.5d)) / minute) + 1.0E-5d) - ((double) hours)) * minute);
			StringBuilder sb = new StringBuilder();
			StringBuilder stringBuilder2 = new StringBuilder();
			stringBuilder2.append(hours < 10 ? "0" : "");
			stringBuilder2.append(hours);
			stringBuilder2 = sb.append(stringBuilder2.toString());
			stringBuilder2.append(" ");
			sb = stringBuilder2;
			stringBuilder2 = new StringBuilder();
			stringBuilder2.append(minutes < 10 ? "0" : "");
			stringBuilder2.append(minutes);
			sb.append(stringBuilder2.toString());
			return sb.toString();
		}
	}

	public RiseSetEvent(GeoPoint earth, long epochTime, double timeZoneHours, String eventId) {
		double alt1;
		Intrinsics.checkParameterIsNotNull(earth, "earth");
		Intrinsics.checkParameterIsNotNull(eventId, "eventId");
		double startJd = new JulianClock(epochTime).getJulianDate();
		double lat = AngleUtil.toRadians(earth.getLatitude());
		double lngRad = AngleUtil.toRadians(earth.getLongitude());
		double cosLat = Math.cos(lat);
		double sinLat = Math.sin(lat);
		double delta = timeZoneHours / 24.0d;
		// Start of the local day in the clock's day count: with timeZoneHours 2 and startJd
		// 60000.95, delta is about 0.0833 and day is about 60000.9167.
		double day = Math.floor(startJd + delta) - delta;
		double alt0 = altitudeAt(eventId, day, 0, lngRad, cosLat, sinLat) - TwilightAngles.getSineValue(eventId);
		this.hasRise = false;
		this.hasSet = false;
		double z1 = 0.0d;
		double z2 = 0.0d;
		// m is the middle hour of each window and takes the values 1, 3, 5, ..., 23.
		int m = 1;
		// Quadratic interpolation through three hourly samples, two hours per step
		while (true) {
			double alt0n = alt0;
			alt0 = altitudeAt(eventId, day, m, lngRad, cosLat, sinLat) - TwilightAngles.getSineValue(eventId);
			alt1 = altitudeAt(eventId, day, m + 1, lngRad, cosLat, sinLat) - TwilightAngles.getSineValue(eventId);
			// Fits y = a2·x² + b·x + alt0, with x = -1, 0, 1 at hours m-1, m and m+1. xe and ye
			// are the vertex.
			double a = (alt1 + alt0n) * 0.5d;
			double a2 = a - alt0;
			double b = (alt1 - alt0n) * 0.5d;
			double xe = (-b) / (2.0d * a2);
			double ye = ((a2 * xe) + b) * xe + alt0;
			double d = (b * b) - ((4.0d * a2) * alt0);
			double nroots;
			if (d >= 0.0d) {
				double dx = (Math.sqrt(d) * 0.5d) / Math.abs(a2);
				z1 = xe - dx;
				z2 = xe + dx;
				// Only roots with |x| <= 1 fall inside this window and count.
				nroots = Math.abs(z1) <= 1.0d ? 1.0d : 0.0d;
				if (Math.abs(z2) <= 1.0d) {
					nroots += 1.0d;
				}
				// If the lower root lies before the window, z1 takes the upper root, so the
				// single-root case below reads the root inside the window.
				if (z1 < -1.0d) {
					z1 = z2;
				}
			} else {
				nroots = 0.0d;
			}
			if (nroots == 1.0d) {
				// A negative sample at the start of the window means the curve crosses upward,
				// which is a rise; otherwise it is a set.
				if (alt0n < 0.0d) {
					this.riseHours = ((double) m) + z1;
					this.hasRise = true;
				} else {
					this.setHours = ((double) m) + z1;
					this.hasSet = true;
				}
			}
			if (nroots == 2.0d) {
				// A vertex below zero means the curve dips, so the first crossing is a set and the
				// second a rise.
				if (ye < 0.0d) {
					this.riseHours = ((double) m) + z2;
					this.setHours = ((double) m) + z1;
				} else {
					this.riseHours = ((double) m) + z1;
					this.setHours = ((double) m) + z2;
				}
				this.hasRise = true;
				this.hasSet = true;
			}
			m += 2;
			// Stops after the window centred on hour 23, or once both events are known. Otherwise
			// the last sample becomes the next window's first, so each hour is computed once.
			if (!(m == 25 || (this.hasRise && this.hasSet))) {
				alt0 = alt1;
			} else {
				return;
			}
		}
	}

	public final double getRiseHours() {
		return this.riseHours;
	}

	public final double getSetHours() {
		return this.setHours;
	}

	public final long getRiseMillis() {
		if (this.hasRise) {
			return companion.hoursToMillis(this.riseHours);
		}
		return 0;
	}

	public final long getSetMillis() {
		if (this.hasSet) {
			return companion.hoursToMillis(this.setHours);
		}
		return 0;
	}

	private final String formatRise() {
		if (this.hasRise) {
			return companion.formatHourMinute(this.riseHours);
		}
		return "none";
	}

	public final String formatSet() {
		if (this.hasSet) {
			return companion.formatHourMinute(this.setHours);
		}
		return "none";
	}

	// Sine of the body's altitude at the given hour of the day
	private final double altitudeAt(String eventId, double day, int hourOffset, double lngRad, double cosLat, double sinLat) {
		// day is fractional, so hourOffset / 24 moves the sample forward by whole hours.
		double h = day + (((double) hourOffset) / 24.0d);
		EclipticPosition ep = new EclipticPosition(0.0d, 0.0d);
		// "moonRiseSet" selects the moon; any other eventId uses the sun.
		if (Intrinsics.areEqual("moonRiseSet", eventId)) {
			Ephemeris.computeMoonPosition(h, ep);
		} else {
			Ephemeris.computeSunPosition(h, ep);
		}
		EquatorialPosition eq = new EquatorialPosition(0.0d, 0.0d);
		ep.toEquatorial(eq);
		// The hour angle is taken the same way as in EquatorialPosition.toHorizontal, from
		// sidereal time plus the observer's longitude.
		double t = (JulianClock.companion.siderealTime(h) + lngRad) - eq.rightAscension;
		return (sinLat * Math.sin(eq.declination)) + (cosLat * Math.cos(eq.declination) * Math.cos(t));
	}

	public String toString() {
		return "rise  " + formatRise() + "\nset  " + formatSet();
	}
}
