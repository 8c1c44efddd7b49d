/*
 * Immutable latitude and longitude in degrees, which EquatorialPosition and RiseSetEvent convert
 * to radians. copy returns a new instance with the same values.
 */
package rs.lib.l.astro;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class GeoPoint {
	public static final GeoPointCompanion companion = new GeoPointCompanion((DefaultConstructorMarker) null);
	private final double latitude;
	private final double longitude;

	public static final class GeoPointCompanion {
		private GeoPointCompanion() {
		}

		public GeoPointCompanion(DefaultConstructorMarker marker) {
			this();
		}
	}

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public final double getLatitude() {
		return this.latitude;
	}

	public final double getLongitude() {
		return this.longitude;
	}

	public final GeoPoint copy() {
		return new GeoPoint(this.latitude, this.longitude);
	}

	public String toString() {
		// Both values must be numbers to get the coordinate text. If either one is NaN, the result
		// is "Missing".
		if (!Double.isNaN(this.latitude) && !Double.isNaN(this.longitude)) {
			return "(lat=" + this.latitude + ", lon=" + this.longitude + ")";
		}
		return "Missing";
	}
}
