package yo.lib.gl.landscape.town

import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.town.street.StreetLife

/**
 * A landscape with a street life: its parts find the town's people through it.
 */
abstract class TownLandscape : Landscape() {
    abstract val streetLife: StreetLife
}
