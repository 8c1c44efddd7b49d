package yo.lib.gl.effects.eggHunt;

/**
 * An egg hidden in a landscape during the egg hunt.
 */
public class Egg {
}
