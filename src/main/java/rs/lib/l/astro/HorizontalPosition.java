/*
 * Mutable azimuth and elevation in degrees, filled in place by EquatorialPosition.toHorizontal and
 * held by MoonPhaseInfo.
 */
package rs.lib.l.astro;


public final class HorizontalPosition {
	public double azimuth;
	public double elevation;

	public HorizontalPosition(double azimuth, double elevation) {
		this.azimuth = azimuth;
		this.elevation = elevation;
	}

	public String toString() {
		return "azimuth  " + this.azimuth + "\nelevation  " + this.elevation;
	}
}
