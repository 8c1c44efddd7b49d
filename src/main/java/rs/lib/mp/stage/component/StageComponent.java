package rs.lib.mp.stage.component;

import rs.lib.display.Stage;

/**
 * A helper that a stage owns and disposes with itself.
 */
public abstract class StageComponent {
    private final Stage stage;

    public StageComponent(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }

    public void dispose() {
    }
}
