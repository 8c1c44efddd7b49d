package yo.lib.gl.town.street;

/**
 * A way through the town that people or vehicles move along.
 */
public class Road {
}
