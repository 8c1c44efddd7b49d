package yo.lib.gl.town.street;

/**
 * Brings motorbikes to a street life's roads.
 */
public class MotorbikesController {
}
