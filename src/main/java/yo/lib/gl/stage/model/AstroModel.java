package yo.lib.gl.stage.model;

import rs.lib.l.astro.SunMoonState;

/**
 * The sky of a stage model's place at its moment.
 */
public class AstroModel {
    public final SunMoonState sunMoonState = new SunMoonState();
}
