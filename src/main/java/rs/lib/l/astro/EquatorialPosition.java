/*
 * Holds right ascension and declination in radians and converts them into azimuth and elevation in
 * degrees for an observer at a date. The hour angle comes from JulianClock's sidereal time plus
 * the observer's longitude. It is then rotated by the observer's latitude, and the result goes
 * into the caller's HorizontalPosition.
 */
package rs.lib.l.astro;

import kotlin.jvm.internal.Intrinsics;

public final class EquatorialPosition {
	public double rightAscension;
	public double declination;

	public EquatorialPosition(double rightAscension, double declination) {
		this.rightAscension = rightAscension;
		this.declination = declination;
	}

	public final HorizontalPosition toHorizontal(GeoPoint earth, double jd, HorizontalPosition hp) {
		Intrinsics.checkParameterIsNotNull(earth, "earth");
		Intrinsics.checkParameterIsNotNull(hp, "hp");
		double gst = JulianClock.companion.siderealTime(jd);
		// GeoPoint holds degrees, while the stored angles and the sidereal time are in radians.
		double lat = AngleUtil.toRadians(earth.getLatitude());
		double lng = AngleUtil.toRadians(earth.getLongitude());
		double cosPhi = Math.cos(lat);
		double sinPhi = Math.sin(lat);
		double t = (gst + lng) - this.rightAscension;
		double cosDec = Math.cos(this.declination);
		double cosH = Math.cos(t);
		double sinH = Math.sin(t);
		double x = cosH * cosDec;
		double y = sinH * cosDec;
		double sinDec = Math.sin(this.declination);
		double a = (x * sinPhi) - (sinDec * cosPhi);
		double b = y;
		double c = (x * cosPhi) + (sinDec * sinPhi);
		double alpha = Math.atan2(b, a);
		// atan2 gives (-π, π], and adding π puts the azimuth in [0, 360] degrees, the range that
		// AngleUtil.isAzimuthEast splits at 180.
		double az = alpha > Math.PI ? alpha - Math.PI : alpha + Math.PI;
		double h2 = Math.atan2(c, Math.sqrt((a * a) + (b * b)));
		hp.azimuth = AngleUtil.toDegrees(az);
		hp.elevation = AngleUtil.toDegrees(h2);
		return hp;
	}
}
