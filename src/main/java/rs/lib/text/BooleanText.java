/*
 * Turns a boolean into display text through the shared TextFormat instance.
 */
package rs.lib.text;

import rs.lib.util.TextFormat;

public class BooleanText {

    public static String toDisplayText (boolean x) {
        return TextFormat.INSTANCE.formatBoolean(x);
    }

}
