package rs.lib.l.astro;

/**
 * Where the sun is in the sky of a place at a moment (azimuth and elevation in degrees); NaN
 * while unknown.
 */
public final class SunMoonState {
    public final HorizontalPosition sun = new HorizontalPosition(Double.NaN, Double.NaN);
}
