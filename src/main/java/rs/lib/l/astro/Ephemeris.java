/*
 * Evaluates short periodic series for the sun's and moon's ecliptic position at a Modified Julian
 * Date and writes radians into a caller-supplied EclipticPosition. Both methods count time from
 * 51544.5 in units of 36525 days and wrap angles with AngleUtil.fractionalPart. The angle that
 * toEquatorial and MoonPhaseCalculator treat as ecliptic longitude goes into the latitude field.
 */
package rs.lib.l.astro;

import kotlin.jvm.internal.Intrinsics;

public final class Ephemeris {
	public static final Ephemeris INSTANCE = new Ephemeris();

	private Ephemeris() {
	}

	// Low-precision series for the ecliptic longitude of the sun, in radians
	private final double sunLongitude(double t) {
		// After rebasing, t is zero at 51544.5. M and the final sum are whole turns before the 2π
		// scaling.
		t = (t - 51544.5d) / 36525.0d;
		double M = 6.283185307179586d * AngleUtil.INSTANCE.fractionalPart(0.993133d + (99.997361d * t));
		return 6.283185307179586d * AngleUtil.INSTANCE.fractionalPart(M / 6.283185307179586d + 0.7859453d + (6893.0d * Math.sin(M) + 72.0d * Math.sin(2.0d * M) + t * 6191.2d) / 1296000.0d);
	}

	public static final EclipticPosition computeSunPosition(double jd, EclipticPosition ep) {
		Intrinsics.checkParameterIsNotNull(ep, "ep");
		// The zero in longitude sends toEquatorial into its shortcut branch. The sun's longitude
		// goes into latitude, where MoonPhaseCalculator reads it.
		ep.longitude = 0.0d;
		ep.latitude = INSTANCE.sunLongitude(jd);
		return ep;
	}

	// Low-precision series for the moon; perturbation terms are in arc seconds
	public static final EclipticPosition computeMoonPosition(double jd, EclipticPosition ep) {
		Intrinsics.checkParameterIsNotNull(ep, "ep");
		double T = (jd - 51544.5d) / 36525.0d;
		// lc stays in turns so that the arc-second sum can be added before the wrap. The other
		// arguments are scaled to radians.
		double lc = AngleUtil.INSTANCE.fractionalPart(1336.855225d * T + 0.606433d);
		double M1 = AngleUtil.INSTANCE.fractionalPart(1325.55241d * T + 0.374897d) * 6.283185307179586d;
		// M0 uses the same series as M in sunLongitude.
		double M0 = AngleUtil.INSTANCE.fractionalPart(99.997361d * T + 0.993133d) * 6.283185307179586d;
		double D = AngleUtil.INSTANCE.fractionalPart(1236.853086d * T + 0.827361d) * 6.283185307179586d;
		double F = AngleUtil.INSTANCE.fractionalPart(T * 1342.227825d + 0.259086d) * 6.283185307179586d;
		double sl = 22640.0d * Math.sin(M1) - 4586.0d * Math.sin(M1 - 2.0d * D) + 2370.0d * Math.sin(2.0d * D)
				+ 769.0d * Math.sin(2.0d * M1) - 668.0d * Math.sin(M0) - 412.0d * Math.sin(2.0d * F)
				- 212.0d * Math.sin(2.0d * M1 - 2.0d * D) - 206.0d * Math.sin(M1 + M0 - 2.0d * D)
				+ 192.0d * Math.sin(M1 + 2.0d * D) - 165.0d * Math.sin(M0 - 2.0d * D) - 125.0d * Math.sin(D)
				- 110.0d * Math.sin(M1 + M0) + 148.0d * Math.sin(M1 - M0) - 55.0d * Math.sin(2.0d * F - 2.0d * D);
		double fd = F - 2.0d * D;
		double l = F + (412.0d * Math.sin(2.0d * F) + sl + 541.0d * Math.sin(M0)) / 206264.8062d;
		// ls, the moon's longitude in radians, goes into the latitude field. The series below,
		// divided by 206264.8062, goes into longitude.
		double ls = AngleUtil.INSTANCE.fractionalPart(lc + sl / 1296000.0d) * 6.283185307179586d;
		ep.longitude = (18520.0d * Math.sin(l)
				+ (-526.0d * Math.sin(fd) + 44.0d * Math.sin(M1 + fd) - 31.0d * Math.sin(fd - M1) - 23.0d * Math.sin(M0 + fd)
						+ 11.0d * Math.sin(fd - M0) - 25.0d * Math.sin(F - 2.0d * M1) + 21.0d * Math.sin(F - M1)))
				/ 206264.8062d;
		ep.latitude = ls;
		return ep;
	}
}
