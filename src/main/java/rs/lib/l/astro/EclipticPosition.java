/*
 * Holds two ecliptic angles in radians and rotates them into right ascension and declination,
 * which go into a caller-supplied EquatorialPosition. Ephemeris puts the body's ecliptic longitude
 * in the latitude field and the other angle in longitude, and toEquatorial reads the fields that
 * way.
 */
package rs.lib.l.astro;

import kotlin.jvm.internal.Intrinsics;

public final class EclipticPosition {
	public double longitude;
	public double latitude;

	public EclipticPosition(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public final EquatorialPosition toEquatorial(EquatorialPosition ep) {
		Intrinsics.checkParameterIsNotNull(ep, "ep");
		double ra;
		double dec;
		double cosB;
		double sinB;
		double d;
		// When the angle in longitude is zero, the general rotation reduces to this shortcut with
		// the same result; the sun always takes this branch.
		if (this.longitude == 0.0d) {
			cosB = Math.cos(this.latitude);
			sinB = Math.sin(this.latitude);
			d = sinB * 0.917482062d;
			ra = Math.atan2(d, cosB);
			// atan2 returns (-π, π], so adding 2π keeps right ascension in [0, 2π).
			if (ra < 0.0d) {
				ra += 6.283185307179586d;
			}
			dec = Math.atan2(sinB * 0.3977771559d, Math.sqrt((cosB * cosB) + (d * d)));
			ep.rightAscension = ra;
			ep.declination = dec;
			return ep;
		}
		double cosL = Math.cos(this.longitude);
		double rx = Math.cos(this.latitude) * cosL;
		double ry = cosL * Math.sin(this.latitude);
		double sl = Math.sin(this.longitude);
		double rz = (ry * 0.917482062d) - (sl * 0.3977771559d);
		ra = Math.atan2(rz, rx);
		if (ra < 0.0d) {
			ra += 6.283185307179586d;
		}
		dec = Math.atan2((ry * 0.3977771559d) + (sl * 0.917482062d), Math.sqrt((rx * rx) + (rz * rz)));
		ep.rightAscension = ra;
		ep.declination = dec;
		return ep;
	}
}
