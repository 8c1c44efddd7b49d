package rs.lib.node;

import rs.lib.display.DisplayObjectContainer;

/**
 * A container that counts as content even when it has no children yet, so a landscape part bound
 * to it is not taken for an empty placeholder.
 */
public class OpaqueContainer extends DisplayObjectContainer {
}
