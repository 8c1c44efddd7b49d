package rs.lib.display;

/**
 * An animated clip of an atlas, as ClipVectorSource shares, disposes and checks it.
 */
public class MovieClip extends DisplayObjectContainer {
}
