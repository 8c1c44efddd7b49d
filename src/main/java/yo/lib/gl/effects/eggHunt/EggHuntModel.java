package yo.lib.gl.effects.eggHunt;

/**
 * Whether the egg hunt runs: its eggs show in the landscape while it is enabled.
 */
public class EggHuntModel {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }
}
