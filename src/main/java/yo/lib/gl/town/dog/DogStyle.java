package yo.lib.gl.town.dog;

/**
 * A dog's coat: the colour its joints are lit with.
 */
public class DogStyle {
    public final int color;

    public DogStyle(int color) {
        this.color = color;
    }
}
