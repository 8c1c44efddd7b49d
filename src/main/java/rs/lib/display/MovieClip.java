package rs.lib.display;

/**
 * An animated clip of an atlas. Its users so far only share, dispose and check it
 * (ClipVectorSource).
 */
public class MovieClip extends DisplayObjectContainer {
}
