package rs.lib.gl.ui;

/**
 * A skin that shows whether its component is pressed.
 */
public interface IPressable {
    void setPressed(boolean value);
}
