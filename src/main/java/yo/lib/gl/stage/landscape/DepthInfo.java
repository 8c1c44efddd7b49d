/*
 * Holds depth settings for a landscape: near and far distances in meters, horizon distance,
 * horizon start depth and a horizontal horizon graph shift. Each instance starts from the static
 * defaults. readJson replaces every value and falls back to the same default for any key the JSON
 * lacks, so a later read keeps nothing from an earlier one.
 */
package yo.lib.gl.stage.landscape;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class DepthInfo {

    /**
     * Never assigned, so it keeps the Java default of 0 and horizon start depth defaults to zero.
     */
    private static float HORIZON_START_DEPTH;

    /**
     * NaN means the horizon distance stays unset unless the JSON supplies "horizonMeters".
     */
    private static float HORIZON_METERS = Float.NaN;

    private static float NEAR_METERS = 300;

    private static float FAR_METERS = 1500;

    private static float HORIZON_GRAPH_SHIFT_X = 5000;

    private float myNearMeters = NEAR_METERS;

    private float myFarMeters = FAR_METERS;

    private float myHorizonStartDepth = HORIZON_START_DEPTH;

    private float myHorizonMeters = HORIZON_METERS;

    private float myHorizonGraphShiftX = HORIZON_GRAPH_SHIFT_X;

    public float getNearMeters() {
        return myNearMeters;
    }

    public float getFarMeters() {
        return myFarMeters;
    }

    public float getHorizonStartDepth() {
        return myHorizonStartDepth;
    }

    public float getHorizonMeters() {
        return myHorizonMeters;
    }

    public float getHorizonGraphShiftX() {
        return myHorizonGraphShiftX;
    }

    public void readJson(JSONObject json) {
        myNearMeters = JsonUtil.getFloat(json, "nearMeters", NEAR_METERS);
        myFarMeters = JsonUtil.getFloat(json, "farMeters", FAR_METERS);
        myHorizonMeters = JsonUtil.getFloat(json, "horizonMeters", HORIZON_METERS);
        myHorizonStartDepth = JsonUtil.getFloat(json, "horizonStartDepth", HORIZON_START_DEPTH);
        myHorizonGraphShiftX = JsonUtil.getFloat(json, "horizonGraphShiftX", HORIZON_GRAPH_SHIFT_X);
    }
}
