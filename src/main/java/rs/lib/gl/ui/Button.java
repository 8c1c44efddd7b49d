/*
 * Builds a pressable control from a lazily made label and a swappable icon. The layout setters
 * store a value and invalidate, so the next doLayout measures both parts, lays them in a row
 * centred vertically, optionally resizes the button and widens its hit rectangle. Pointer events
 * from the motion signal drive the pressed flag and fire onAction.
 */
package rs.lib.gl.ui;

import rs.lib.Config;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.core.event.Signal;
import rs.lib.display.DisplayObject;
import rs.lib.display.Point2;
import rs.lib.display.PointerEvent;
import rs.lib.display.Rectangle;
import rs.lib.gl.box.BoxBounds;
import rs.lib.gl.display.font.FontStyle;
import rs.lib.ui.text.TextField;

/**
 * A label and an optional icon beside it (iconAlign ALIGN_LEFT or ALIGN_RIGHT, gap apart). With
 * sizeToContent the button takes their size, at least minHeight high; its hit area is at least
 * minTouchWidth by minTouchHeight around its middle. While interactive, a press released on it
 * dispatches onAction. The press and hover effects name how a skin shows those states.
 */
public class Button extends GlComponent {
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 2;

    /**
     * Dispatched with a null payload, at most once per release, since every up clears pressed.
     */
    public final Signal<Event> onAction = new Signal<>();
    public boolean sizeToContent;
    public float minTouchWidth;
    public float minTouchHeight;

    private TextField label;
    private DisplayObject icon;
    private int iconAlign = ALIGN_LEFT;
    private float gap = 4 * Config.scale;
    private float minHeight;
    private String pressEffect;
    private String hoverEffect;
    private boolean pressed;
    private final Point2 size = new Point2();

    /**
     * Any down arms the press. An up fires only when armed and not yet consumed, and it marks the
     * event consumed so other handlers checking the flag can skip it. Every up disarms.
     */
    private final EventListener<Event> onPointer = e -> {
        PointerEvent event = (PointerEvent) e;
        if (event.isDown()) {
            pressed = true;
        } else if (event.isUp()) {
            if (pressed && !event.consumed) {
                event.consumed = true;
                onAction.dispatch(null);
            }
            pressed = false;
        }
    };

    public Button() {
        super(null);
        setInteractive(true);
        getOnMotion().add(onPointer);
    }

    /**
     * The first call makes the label with the regular font at 16 times Config.scale and adds it as
     * a child. Later calls return that same label, so getLabel also creates it.
     */
    public TextField requestLabel() {
        if (label == null) {
            label = new TextField(new FontStyle("regular", 16 * Config.scale));
            addChild(label);
        }
        return label;
    }

    public TextField getLabel() {
        return requestLabel();
    }

    public void setIcon(DisplayObject value) {
        // Passing the current icon returns early, so it is not removed and re-added and no layout
        // is requested.
        if (icon == value) {
            return;
        }
        if (icon != null) {
            removeChild(icon);
        }
        icon = value;
        if (value != null) {
            addChild(value);
        }
        invalidate();
    }

    public void setIconAlign(int value) {
        iconAlign = value;
        invalidate();
    }

    public void setGap(float value) {
        gap = value;
        invalidate();
    }

    public void setMinHeight(float value) {
        minHeight = value;
        invalidate();
    }

    public void setPressEffect(String value) {
        pressEffect = value;
    }

    public void setHoverEffect(String value) {
        hoverEffect = value;
    }

    @Override
    protected void doLayout() {
        super.doLayout();
        // Empty text counts as zero width, so no gap is added, but the label's text height still
        // counts toward the row height.
        float labelWidth = label == null || label.getText().isEmpty() ? 0 : label.getTextWidth();
        float labelHeight = label == null ? 0 : label.getTextHeight();
        float iconWidth = 0;
        float iconHeight = 0;
        if (icon != null) {
            BoxBounds.measurer.measure(icon, size);
            iconWidth = size.getX();
            iconHeight = size.getY();
        }
        // The gap applies only when both parts have width. A label 50 wide, an icon 20 wide and a
        // gap of 4 give a width of 74.
        float between = labelWidth > 0 && iconWidth > 0 ? gap : 0;
        float width = labelWidth + between + iconWidth;
        float height = Math.max(minHeight, Math.max(labelHeight, iconHeight));
        // ALIGN_LEFT puts the icon at 0 and the label after it. Any other value puts the label at
        // 0 and the icon after it. With the numbers above, the label sits at x 24, or the icon at
        // x 54.
        float labelX = icon != null && iconAlign == ALIGN_LEFT ? iconWidth + between : 0;
        if (label != null) {
            label.setX(labelX);
            label.setY((height - labelHeight) / 2);
        }
        if (icon != null) {
            icon.setX(iconAlign == ALIGN_LEFT ? 0 : labelWidth + between);
            icon.setY((height - iconHeight) / 2);
        }
        if (sizeToContent) {
            setSize(width, height);
        }
        // The hit rectangle is centred on the content and never smaller than it. A width of 74
        // with a minTouchWidth of 100 gives x -13 and width 100.
        float hitWidth = Math.max(width, minTouchWidth);
        float hitHeight = Math.max(height, minTouchHeight);
        setHitRect(new Rectangle((width - hitWidth) / 2, (height - hitHeight) / 2, hitWidth, hitHeight));
    }
}
