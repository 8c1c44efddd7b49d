package yo.lib.gl.town.street;

/**
 * Where roads of a street life's map meet.
 */
public class Intersection {
}
