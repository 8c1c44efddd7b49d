/*
 * Static helpers with no state of their own: lenient parsing that maps bad input to NaN or zero,
 * stack trace formatting, stream reading, a great-circle distance, and check methods whose
 * throwing depends on BuildFlags. The thread check and processWorkerTasks go through the main
 * thread controller held by RsSystemContext.
 */
package rs.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import rs.lib.ParameterMap;
import rs.lib.RsSystemContext;
import rs.lib.core.BuildFlags;

public class GeneralUtil {

    /**
     * Provides hex code of the current time in milliseconds since 1970
     */
    public static String currentTimeHex () {
        return Long.toHexString(System.currentTimeMillis());
    }

    /**
     * True when both are null, false when only one is, otherwise the result of a.equals(b).
     */
    public static boolean equalsNullSafe (Object a, Object b) {
        if (a == null) {
            return (a == b) ? true : false;
        } else if (b == null) {
            return false;
        }
        return a.equals(b);
    }

    /**
     * Returns NaN for null or for text that Float.parseFloat rejects, so callers test the result
     * with Float.isNaN.
     */
    public static float parseFloatOrNaN (String s) {
        if (s == null) return Float.NaN;

        try {
            float x = Float.parseFloat(s);
            return x;
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /**
     * Returns 0 for null, empty, non-numeric or out-of-range text such as "3000000000", so a real
     * 0 and a failure look the same.
     */
    public static int parseIntOrZero (String s) {
        if (s == null || s.equals("")) return 0;

        try {
            int x = Integer.parseInt(s);
            return x;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

	/**
	 * The new Exception records the stack where it is created, so the trace starts at this method.
	 */
	public static String currentStackTrace () {
		return stackTraceString(new Exception());
	}

	public static String stackTraceString (Throwable e) {
		return stackTraceWithCause(e, false);
	}

    /**
     * Prints the trace of e, then, when asked, recurses into each cause in turn, joining the parts
     * with ", cause..."; the recursion stops at the first null cause.
     */
    public static String stackTraceWithCause (Throwable e, boolean isIncludeCause) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		String s = writer.toString();

		if (isIncludeCause && e.getCause() != null) {
			s += ", cause...\n" + stackTraceWithCause(e.getCause(), isIncludeCause);
		}

		return s;
	}

    /**
     * Reads to end of stream in 4096-byte chunks and decodes the bytes as UTF-8; on an I/O error
     * it prints the trace and returns null. The stream is not closed here, so the caller must
     * close it.
     */
    public static String readUtf8 (InputStream inputStream) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Great-circle distance in meters on a sphere of radius 6371 km, with inputs in degrees.
     * Example: (0,0) to (1,0) gives c of about 0.017453 rad, which is about 111.19 km, or about
     * 111195 m.
     */
    public static double haversineDistance (double lat1, double lon1, double lat2, double lon2) {
        double R = 6371; // km
        double dLat = Math.toRadians(lat2-lat1);
        double dLon = Math.toRadians(lon2-lon1);
        double a =
                Math.sin(dLat/2) * Math.sin(dLat/2)+
                        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                                Math.sin(dLon/2) * Math.sin(dLon/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = R * c;
        return d*1000; // meters
    }

	/**
	 * Largest power of two not above x, found through log2. Example: 100 gives log2 6.64, floored
	 * to 6, so the result is 64; zero or negative input returns 1.
	 */
	public static int floorPowerOfTwo (int x) {
		if (x <= 0) return 1;
		return (int) Math.pow(2, Math.floor(Math.log(x)/Math.log(2)));
	}

	/**
	 * requireNull, requireNotNull, requireTrue and assertEquals throw only when
	 * BuildFlags.strictAsserts is set; otherwise a failed check returns silently.
	 */
	public static void requireNull(Object a, String reason) {
		if(a != null) {
			if(BuildFlags.strictAsserts) {
				throw new RuntimeException(reason);
			}
		}
	}

	public static void requireNotNull(Object a, String reason) {
		if(a == null) {
			if(BuildFlags.strictAsserts) {
				throw new RuntimeException(reason);
			}
		}
	}

	public static void requireTrue(boolean expected, String reason) {
		if(expected != true) {
			if(BuildFlags.strictAsserts) {
				throw new RuntimeException(reason);
			}
		}
	}

    /**
     * Throws only when BuildFlags.debug is set.
     */
    public static void requireFalse(boolean expected, String reason) {
        if(expected != false) {
            if(BuildFlags.debug) {
                throw new RuntimeException(reason);
            }
        }
    }

    public static void assertEquals(int a, int b) {
        if(a != b && BuildFlags.strictAsserts) {
			throw new RuntimeException(String.format("Excepted %d but was %d", a, b));
		}
    }

	/**
	 * Throws whenever the caller is on the main thread, in every build.
	 */
	public static void assertNotWorkerThread () {
		final boolean isMainThread = RsSystemContext.geti().mainThreadController.isMainThread();
		if(isMainThread) throw new RuntimeException("Not worker thread");

	}

	public static void processWorkerTasks () {
		RsSystemContext.geti().mainThreadController.flush();
	}

	/**
	 * Elements must be non-null, since equals is called on each one; a null value matches nothing.
	 */
	public static boolean containsString (String[] array, String value) {
		if (array.length == 0) return false;

		for (String e : array) {
			if (e.equals(value)) return true;
		}

		return false;
	}

	public static String stackTraceToString (StackTraceElement[] stackTraceElements) {
		if (stackTraceElements == null) return "";
		final StringBuilder sb = new StringBuilder();
		for(int i = 0; i < stackTraceElements.length; i++) {
			sb.append(stackTraceElements[i]).append("\n");
		}
		return sb.toString();
	}

	public static ParameterMap copyMap (ParameterMap source) {
		ParameterMap map = new ParameterMap();
		for(int i = 0; i < source.size(); i ++) {
			final Object key = source.getKeys().get(i);
			map.put(key, source.get(key));
		}
		return map;
	}

    /**
     * Every comparison with NaN is false, so NaN compares as equal (0) to any value.
     */
    public static int compareFloats(float a, float b) {
        return a < b ? -1 : a > b ? 1 : 0;
    }
}
