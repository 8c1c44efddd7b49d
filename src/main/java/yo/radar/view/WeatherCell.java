/*
 * Icon for one timeline cell; an icon id of 0 marks the cell as empty.
 */
package yo.radar.view;

public class WeatherCell {
    public int iconResId;
    public boolean selected;
    public boolean isEmpty() {
        return iconResId == 0;
    }
}
