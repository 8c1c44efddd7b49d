/*
 * Computes the sun's and moon's horizontal positions, plus the moon's illuminated fraction, waxing
 * state and bright-limb angle, for one observer at the time last passed to setTime. getMoonPhase
 * chains Ephemeris, toEquatorial and toHorizontal through three reused scratch objects. It writes
 * into one shared MoonPhaseInfo and returns that same object on every call. The waxing state and
 * limb angle are computed once per epoch day and cleared when setTime moves to another day.
 */
package rs.lib.l.astro;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.core.ErrorReporter;

public final class MoonPhaseCalculator {
	public static final MoonPhaseCompanion companion = new MoonPhaseCompanion((DefaultConstructorMarker) null);
	/**
	 * Built with 0, so no time is set; setTime must run before getMoonPhase or getSunHorizontal.
	 */
	private final JulianClock clock = new JulianClock(0);
	public MoonPhaseInfo info = new MoonPhaseInfo();
	private int cachedEpochDay;
	private boolean waxingComputed;
	private boolean isWaxing;
	private double brightLimbAngle;
	private final EclipticPosition eclipticScratch = new EclipticPosition(0.0d, 0.0d);
	private final EquatorialPosition equatorialScratch = new EquatorialPosition(0.0d, 0.0d);
	private final HorizontalPosition horizontalScratch = new HorizontalPosition(0.0d, 0.0d);

	public static final class MoonPhaseCompanion {
		private MoonPhaseCompanion() {
		}

		public MoonPhaseCompanion(DefaultConstructorMarker marker) {
			this();
		}
	}

	public final void setTime(long gmt) {
		// A zero gmt is reported and ignored, and the clock keeps its previous time.
		if (gmt == 0) {
			ErrorReporter.INSTANCE.report(new IllegalStateException("gmt is NaN, skipped"));
			return;
		}
		this.clock.setTime(gmt);
		if (this.cachedEpochDay != this.clock.getEpochDay()) {
			this.cachedEpochDay = this.clock.getEpochDay();
			this.waxingComputed = false;
			this.brightLimbAngle = Double.NaN;
		}
	}

	public final HorizontalPosition getSunHorizontal(GeoPoint earth) {
		double jd = this.clock.getJulianDate();
		// Allocates its own position objects, so the scratch fields and info are left untouched. A
		// null earth throws NullPointerException.
		EclipticPosition eclipticPosition = new EclipticPosition(0.0d, 0.0d);
		Ephemeris.computeSunPosition(jd, eclipticPosition);
		EquatorialPosition equatorialPosition = new EquatorialPosition(0.0d, 0.0d);
		eclipticPosition.toEquatorial(equatorialPosition);
		HorizontalPosition horizontalPosition = new HorizontalPosition(0.0d, 0.0d);
		if (earth == null) {
			Intrinsics.throwNpe();
		}
		equatorialPosition.toHorizontal(earth, jd, horizontalPosition);
		return horizontalPosition;
	}

	public final MoonPhaseInfo getMoonPhase(GeoPoint earthPosition) {
		Intrinsics.checkParameterIsNotNull(earthPosition, "earthPosition");
		double jd = this.clock.getJulianDate();
		Ephemeris.computeSunPosition(jd, this.eclipticScratch);
		double sunEclLon = this.eclipticScratch.latitude;
		this.eclipticScratch.toEquatorial(this.equatorialScratch);
		this.equatorialScratch.toHorizontal(earthPosition, jd, this.horizontalScratch);
		HorizontalPosition horizontalPosition = this.info.sunPosition;
		horizontalPosition.azimuth = this.horizontalScratch.azimuth;
		horizontalPosition.elevation = this.horizontalScratch.elevation;
		// The sun's equatorial angles must be read here, before the moon computation overwrites
		// the shared scratch objects.
		double sunRa = this.equatorialScratch.rightAscension;
		double sunDec = this.equatorialScratch.declination;
		double moonEclLon;
		Ephemeris.computeMoonPosition(jd, this.eclipticScratch);
		moonEclLon = this.eclipticScratch.latitude;
		this.eclipticScratch.toEquatorial(this.equatorialScratch);
		this.equatorialScratch.toHorizontal(earthPosition, jd, this.horizontalScratch);
		horizontalPosition = this.info.moonPosition;
		horizontalPosition.azimuth = this.horizontalScratch.azimuth;
		horizontalPosition.elevation = this.horizontalScratch.elevation;
		double moonRa = this.equatorialScratch.rightAscension;
		double moonDec = this.equatorialScratch.declination;
		// Equal longitudes give (1 + cos π) / 2 = 0, and longitudes half a turn apart give (1 +
		// cos 0) / 2 = 1.
		double illuminatedFraction = (1.0d + Math.cos(Math.PI - (sunEclLon - moonEclLon))) / 2.0d;
		if (!this.waxingComputed) {
			this.waxingComputed = true;
			// The moon counts as waxing when the fraction one day later is larger.
			this.isWaxing = illuminationNextDay() > illuminatedFraction;
		}
		if (Double.isNaN(this.brightLimbAngle)) {
			double by = Math.cos(sunDec) * Math.sin(sunRa - moonRa);
			double bx = (Math.sin(sunDec) * Math.cos(moonDec)) - ((Math.cos(sunDec) * Math.sin(moonDec)) * Math.cos(moonRa - sunRa));
			// The atan2 result is converted to degrees, which puts it in [-180, 180].
			this.brightLimbAngle = (Math.atan2(by, bx) / Math.PI) * ((double) 180);
		}
		MoonPhaseInfo moonPhaseInfo = this.info;
		moonPhaseInfo.illuminatedFraction = illuminatedFraction;
		moonPhaseInfo.isWaxing = this.isWaxing;
		moonPhaseInfo.brightLimbAngle = this.brightLimbAngle;
		return moonPhaseInfo;
	}

	private final double illuminationNextDay() {
		// The cache is invalidated on both sides of the shift, because otherwise getJulianDate
		// would return the stored date. Without the restore below, every later result would be one
		// day ahead.
		this.clock.invalidateCache();
		this.clock.setDayOfMonth(this.clock.getDayOfMonth() + 1.0d);
		double jd = this.clock.getJulianDate();
		EclipticPosition eclipticPosition = new EclipticPosition(0.0d, 0.0d);
		Ephemeris.computeSunPosition(jd, eclipticPosition);
		EclipticPosition moonPosition = new EclipticPosition(0.0d, 0.0d);
		Ephemeris.computeMoonPosition(jd, moonPosition);
		// Only the angles in the latitude fields are compared, so no equatorial conversion is
		// needed here.
		double angle = eclipticPosition.latitude - moonPosition.latitude;
		this.clock.setDayOfMonth(this.clock.getDayOfMonth() + -1.0d);
		this.clock.invalidateCache();
		return (1.0d + Math.cos(Math.PI - angle)) / 2.0d;
	}
}
