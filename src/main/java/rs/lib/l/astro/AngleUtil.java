/*
 * Static angle helpers: conversion between degrees and radians, a test for the eastern half of the
 * azimuth, and the fractional part that Ephemeris uses to wrap series values.
 */
package rs.lib.l.astro;

import kotlin.jvm.internal.Intrinsics;

public final class AngleUtil {
	public static final AngleUtil INSTANCE = new AngleUtil();

	private AngleUtil() {
	}

	public static final boolean isAzimuthEast(HorizontalPosition pos) {
		Intrinsics.checkParameterIsNotNull(pos, "pos");
		return pos.azimuth < 180;
	}

	public static final double toRadians(double degrees) {
		return degrees * Math.PI / ((double) 180);
	}

	public static final double toDegrees(double radians) {
		return (radians * ((double) 180)) / Math.PI;
	}

	/**
	 * The int cast truncates toward zero, so the sign follows x: 2.75 gives 0.75 and -1.25 gives
	 * -0.25.
	 */
	public final double fractionalPart(double x) {
		return x - ((double) ((int) x));
	}
}
