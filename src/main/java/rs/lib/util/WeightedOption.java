package rs.lib.util;

/**
 * One option of RandomUtil.weightedChoice: the larger its weight, the likelier its action runs.
 */
public class WeightedOption {
    public float weight;
    public Action action;

    public WeightedOption(float weight, Action action) {
        this.weight = weight;
        this.action = action;
    }

    public interface Action {
        Object run();
    }
}
