package rs.lib;

/**
 * Directions of an actor as a number: 1 left, 2 right, 3 away from the viewer, 4 towards the
 * viewer.
 */
public final class Direction {
    private Direction() {
    }

    /**
     * The opposite direction: left and right, away and towards swap; any other value is kept.
     */
    public static int flip(int direction) {
        switch (direction) {
            case 1: return 2;
            case 2: return 1;
            case 3: return 4;
            case 4: return 3;
            default: return direction;
        }
    }
}
