package rs.lib.color;

/**
 * A colour as hue, saturation and lightness, a creature's scratch value.
 */
public class Hsl {
}
