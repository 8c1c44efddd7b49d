package yo.lib.gl.town.house.window;

import rs.lib.display.DisplayObjectContainer;

/**
 * What shows inside a lit window, over its back: the window gives it its place and size, shows it
 * while its room's light is on, and asks it first about a tap.
 */
public class WindowBox extends DisplayObjectContainer {
    protected final Window myWindow;
    protected float myWidth;
    protected float myHeight;
    protected boolean myIsPlay;

    public WindowBox(Window window) {
        myWindow = window;
        window.setBox(this);
    }

    public void setSize(float width, float height) {
        myWidth = width;
        myHeight = height;
    }

    public void setPlay(boolean value) {
        myIsPlay = value;
    }

    public void attach() {
    }

    public void detach() {
    }

    /**
     * True when the box takes the tap, and the light is not switched.
     */
    public boolean handleWindowTap(boolean on) {
        return false;
    }
}
