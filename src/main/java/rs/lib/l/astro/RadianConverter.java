package rs.lib.l.astro;

public final class RadianConverter {
	public static final RadianConverter INSTANCE = new RadianConverter();

	private RadianConverter() {
	}

	/**
	 * Same conversion as AngleUtil.toRadians: 90 gives π/2.
	 */
	public static final double toRadians(double angle) {
		return (angle * 3.141592653589793d) / ((double) 180);
	}
}
