package yo.lib.gl.town.street;

import java.util.ArrayList;
import java.util.List;

import dragonBones.ArmatureFactory;
import rs.lib.Range;
import rs.lib.mp.task.TaskEvent;
import rs.lib.script.Script;
import rs.lib.script.TimerScript;
import rs.lib.util.RandomUtil;
import yo.lib.gl.town.bench.BenchLocation;
import yo.lib.gl.town.bench.BenchSeat;
import yo.lib.gl.town.bench.StreetBenchPart;
import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.waitarea.WaitArea;
import yo.lib.gl.town.waitarea.WaitAreaLocation;

/**
 * The people of a street life. Started, it fills the wait areas and, by their chance, the bench
 * seats, then, while the landscape plays and SPAWN_MEN is on, sends a man out of a gate every
 * SPAWN_DELAY_RANGE ms while fewer than MAX_MEN are about. Each goes to a door, a bench, a wait
 * area or off the street.
 */
public class MenController {
    public static final int MAX_MEN = 12;
    private static final String[] VARIANTS = {"new_man", "woman", "boy", "girl"};
    private static final Range SPAWN_DELAY_RANGE = new Range(3000, 15000);
    private static final Range SPEED_RANGE = new Range(0.04f, 0.06f);

    private final StreetLife myStreetLife;
    private final Router myRouter = new Router();
    private TimerScript mySpawnTimer;

    public MenController(StreetLife streetLife) {
        myStreetLife = streetLife;
    }

    public Router getRouter() {
        return myRouter;
    }

    /**
     * A new man of a random kind, not yet in the street. Every kind here can walk, stand and sit,
     * so kind does not narrow the choice.
     */
    public Man randomise(int kind) {
        String variant = RandomUtil.randomString(VARIANTS);
        ArmatureFactory factory = myStreetLife.getArmatureFactoryCollection().getFactory(variant);
        Man man = new Man(new CreatureContext(myStreetLife), factory);
        man.autoDisposeOnExit = true;
        man.setSpeed(RandomUtil.randomInRange(SPEED_RANGE) * myStreetLife.getVectorScale());
        return man;
    }

    /**
     * Where a man starting at start goes: a door, a vacant bench seat in good weather, a place in
     * a wait area, or off the street at its far end. The place is reserved for him.
     */
    public StreetLocation randomiseRouteFinish(Man man, StreetLocation start) {
        int choice = RandomUtil.randomIntInclusive(0, 3);
        if (choice == 0) {
            ArrayList<StreetLocation> doors = new ArrayList<>(myStreetLife.entranceLocations);
            doors.remove(start);
            if (!doors.isEmpty()) {
                return doors.get((int) (Math.random() * doors.size()));
            }
        }
        if (choice == 1) {
            ArrayList<StreetBenchPart> benches = new ArrayList<>();
            for (StreetBenchPart bench : myStreetLife.streetBenches) {
                if (bench.isGoodCondition() && bench.haveVacantSeat()) benches.add(bench);
            }
            if (!benches.isEmpty()) {
                BenchLocation location = benches.get((int) (Math.random() * benches.size())).randomizeEntranceLocation(man);
                if (location != null) return location;
            }
        }
        if (choice == 2 && !myStreetLife.waitAreas.isEmpty()) {
            WaitArea area = myStreetLife.waitAreas.get((int) (Math.random() * myStreetLife.waitAreas.size()));
            WaitAreaLocation location = area.randomizeEntranceLocation();
            location.z = RandomUtil.randomBetween(area.getZ1(), area.getZ2());
            location.reserve();
            return location;
        }
        Street street = myStreetLife.streets.get(0);
        StreetLocation exit = new StreetLocation();
        exit.road = street;
        float margin = 100 * myStreetLife.getVectorScale();
        exit.x = start.x < (street.x1 + street.x2) / 2 ? street.x2 + margin : street.x1 - margin;
        exit.z = street.randomiseZ();
        return exit;
    }

    /**
     * Each wait area gets as many men as its saturation allows, standing at their places.
     */
    public void saturateWaitAreas() {
        for (WaitArea area : myStreetLife.waitAreas) {
            for (int i = 0; i < (int) area.maxSaturation; i++) {
                Man man = randomise(0);
                WaitAreaLocation location = area.randomizeSpawnLocation();
                place(man, location.x, location.z);
                man.runScript((Script) location.createEnterScript(man));
            }
        }
    }

    void start() {
        saturateWaitAreas();
        saturateBenches();
        mySpawnTimer = new TimerScript();
        mySpawnTimer.setTicker(myStreetLife.getStageModel().ticker);
        mySpawnTimer.onFinishCallback = this::onSpawnTimerFinish;
        scheduleSpawn();
    }

    void stop() {
        if (mySpawnTimer == null) return;
        mySpawnTimer.onFinishCallback = null;
        mySpawnTimer.cancel();
        mySpawnTimer.setTicker(null);
        mySpawnTimer = null;
    }

    void setPlay(boolean value) {
        if (mySpawnTimer != null) mySpawnTimer.setPlay(value);
    }

    private void saturateBenches() {
        for (StreetBenchPart bench : myStreetLife.streetBenches) {
            for (BenchSeat seat : bench.seats) {
                if (seat.isReserved() || Math.random() >= bench.seatSaturateMaxChance || !bench.isGoodCondition()) continue;
                Man man = randomise(0);
                bench.reserveSeatForIndex(man, bench.seats.indexOf(seat));
                place(man, seat.getX(), bench.z);
                bench.enter(seat);
            }
        }
    }

    private void scheduleSpawn() {
        mySpawnTimer.setDelay((long) RandomUtil.randomInRange(SPAWN_DELAY_RANGE));
        mySpawnTimer.setPlay(myStreetLife.isPlay());
        mySpawnTimer.start();
    }

    private void onSpawnTimerFinish(TaskEvent e) {
        if (e.task.isCancelled()) return;
        if (StreetLife.SPAWN_MEN) spawn();
        scheduleSpawn();
    }

    private void spawn() {
        List<GateLocation> gates = myStreetLife.gateLocations;
        if (gates.isEmpty() || myStreetLife.getMen().size() >= MAX_MEN) return;
        GateLocation gate = gates.get((int) (Math.random() * gates.size()));
        if (gate instanceof StreetDoorLocation && ((StreetDoorLocation) gate).door.isBusy()) return;
        Man man = randomise(0);
        StreetLocation finish = randomiseRouteFinish(man, gate);
        man.runScript(new ManRouteScript(man, myRouter.buildRoute(gate, finish)));
    }

    private void place(Man man, float x, float z) {
        man.setWorldZ(z);
        man.setWorldX(x);
        myStreetLife.addActor(man);
    }
}
