package rs.lib.core.display;

/**
 * What draws a display tree; its textures belong to it.
 */
public abstract class Renderer {
}
