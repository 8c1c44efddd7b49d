/*
 * Kotlin zero-argument function singleton that returns a new Rectangle per call; LayoutContainer
 * passes it to LazyKt.lazy for its reusable clip rectangle.
 */
package rs.lib.gl.box;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import rs.lib.display.Rectangle;

final class ClipRectangleFactory extends Lambda implements Function0 {
    public static final ClipRectangleFactory INSTANCE = new ClipRectangleFactory();

    @Override
    public Object invoke() {
        return this.createRectangle();
    }

    public final Rectangle createRectangle() {
        return new Rectangle();
    }

    ClipRectangleFactory() {
        super(0);
    }
}
