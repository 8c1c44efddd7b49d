/*
 * Result object that MoonPhaseCalculator reuses. Until the first getMoonPhase it reports half
 * illumination, waxing.
 */
package rs.lib.l.astro;

public final class MoonPhaseInfo {
	public HorizontalPosition sunPosition = new HorizontalPosition(0.0d, 0.0d);
	public HorizontalPosition moonPosition = new HorizontalPosition(0.0d, 0.0d);
	public double illuminatedFraction = 0.5d;
	public boolean isWaxing = true;
	public double brightLimbAngle;
}
