package yo.lib.gl.town.creature;

import rs.lib.gl.dragonBones.ArmatureFactoryCollection;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Where a creature lives: its street life (projector, view and armatures), or a view of its own,
 * and a weather to use instead of the stage's.
 */
public class CreatureContext {
    public StreetLife streetLife;
    public LandscapeView landscapeView;
    public MomentWeather weather;

    public CreatureContext(StreetLife streetLife) {
        this.streetLife = streetLife;
    }

    public ArmatureFactoryCollection getArmatureFactoryCollection() {
        return streetLife.getArmatureFactoryCollection();
    }
}
