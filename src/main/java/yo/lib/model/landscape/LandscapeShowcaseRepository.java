package yo.lib.model.landscape;

/**
 * The showcase of photo landscapes on the server.
 */
public final class LandscapeShowcaseRepository {
    /**
     * The organizer shows the showcase.
     */
    public static boolean sIsEnabled = true;

    private LandscapeShowcaseRepository() {
    }
}
