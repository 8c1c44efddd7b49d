/*
 * Runs street life for the station scene: one straight street, no intersections, lanterns, four
 * benches, two wait areas and eight door locations. doCreatePreloadTask must run before doStart,
 * because doStart reads the actors' sprite tree and armature factories from the preload task it
 * stored. doStart also reads the wind model and the house line from the owning StationLandscape,
 * so it casts the landscape to that type. doSpecialEvent maps two event names to debug actions:
 * one refills the wait areas, the other sends a man from a gate to a bench.
 */
package yo.lib.gl.houses

import android.widget.Toast

import rs.lib.Projector
import rs.lib.Range
import rs.lib.RsSystemContext
import rs.lib.mp.task.Task

import yo.lib.gl.town.bench.StreetBenchPart
import yo.lib.gl.town.lantern.Lanterns
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask
import yo.lib.gl.town.street.Intersection
import yo.lib.gl.town.street.MotorbikesController
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetDoorLocation
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.waitarea.WaitArea

class StationStreetLife(path: String): StreetLife(path) {
    private lateinit var myClassicTownActorsPreloadTask: ClassicTownActorsPreloadTask
    /**
     * Public, and filled at construction, because StationLandscape hands its first element to
     * StreetHousesPart before doStart runs.
     */
    val defaultRoads = arrayOf<Road>(Street(0f, 1200f, 780f, 790f))
    private val defaultIntersections = arrayOf<Intersection>()

    /**
     * The task is stored because doStart reads its sprite tree and armature factories.
     */
    override fun doCreatePreloadTask(): Task {
        myClassicTownActorsPreloadTask = ClassicTownActorsPreloadTask(yostage)
        return myClassicTownActorsPreloadTask
    }

    override fun doStart() {
        myActorsSpriteTree = myClassicTownActorsPreloadTask.spriteTree
        myArmatureFactoryCollection = myClassicTownActorsPreloadTask.armatureFactoryCollection

        // toMutableList copies each array, so changes to roads or intersections leave the default
        // arrays untouched.
        roads = defaultRoads.toMutableList()
        intersections = defaultIntersections.toMutableList()

        initMap(defaultRoads, defaultIntersections)

        val projector = Projector().apply {
            setCamera(1163f * vectorScale, 790f * vectorScale, 1172f * vectorScale, 778f * vectorScale)
            lookAtY = 760f * vectorScale
            isOrtho = false
        }
        this.projector = projector

        val windModel = (landscape as StationLandscape).windModel
        // Creates four lanterns. The position argument is a projected value divided by
        // view.pixelsPerMeter (≈7.7176 in StationLandscape).
        add(Lanterns(4, projector.project(1165f * view.vectorScale) / view.pixelsPerMeter, windModel))

        val street = roads[0] as Street
        // Uses the street's far z bound (z2) as the identity volume depth.
        identityVolumeZ = street.z2

        // Every bench shares this z and seat screen Y; the benches differ only in name and screen
        // X range.
        val z0 = 791 * vectorScale
        val screen0 = 1150 * vectorScale
        run {
            // Each bench is added both as a display child and, through addBench, to streetBenches.
            // sendManToBench relies on streetBenches.
            val bench1 = StreetBenchPart(this, street, "bench1", 170f, 2)
            bench1.z = z0
            setPseudoZ(bench1.z)
            bench1.seatSaturateMaxChance = 0.25f
            bench1.seatScreenY = screen0
            bench1.screenXRange = Range(320 * vectorScale, 340 * vectorScale)
            add(bench1)
            addBench(bench1)
        }

        run {
            val bench2 = StreetBenchPart(this, street, "bench2", 170f, 2)
            bench2.z = z0
            setPseudoZ(bench2.z)
            bench2.seatSaturateMaxChance = 0.25f
            bench2.seatScreenY = screen0
            bench2.screenXRange = Range(489 * vectorScale, 512 * vectorScale)
            add(bench2)
            addBench(bench2)
        }

        run {
            val bench3 = StreetBenchPart(this, street, "bench3", 170f, 2)
            bench3.z = z0
            setPseudoZ(bench3.z)
            bench3.seatSaturateMaxChance = 0.25f
            bench3.seatScreenY = screen0
            bench3.screenXRange = Range(592 * vectorScale, 612 * vectorScale)
            add(bench3)
            addBench(bench3)
        }

        run {
            val bench4 = StreetBenchPart(this, street, "bench4", 170f, 2)
            bench4.z = z0
            setPseudoZ(bench4.z)
            bench4.seatSaturateMaxChance = 0.25f
            bench4.seatScreenY = screen0

            // The screen X ranges run left to right: 320–340, 489–512, 592–612 and 874–905, each
            // times vectorScale.
            bench4.screenXRange = Range(874 * vectorScale, 905 * vectorScale)
            add(bench4)
            addBench(bench4)
        }

        // Both wait areas span the street's full depth, from z1 to z2. Their X spans are 400–500
        // and 660–754, times vectorScale.
        waitAreas.add(WaitArea(this, street, 400 * vectorScale, street.z1, 500 * vectorScale, street.z2))
        waitAreas.add(WaitArea(this, street, 660 * vectorScale, street.z1, 754 * vectorScale, street.z2))

        // Door locations come last because they need the house line, which StationLandscape built
        // in its doInit.
        addHouseDoorLocations()
    }

    private fun addHouseDoorLocations() {
        val street = streets[0]
        val houseLine = (landscape as StationLandscape).houseLine
        // Eight locations: five houses and the terminal's three doors. This array order is the
        // order in which they are registered.
        val doorLocations = arrayOf<StreetDoorLocation>(
            StreetDoorLocation(this, houseLine.house1.door, "house1", street, null),
            StreetDoorLocation(this, houseLine.house2.door, "house2", street, null),
            StreetDoorLocation(this, houseLine.house3.door, "house3", street, null),
            StreetDoorLocation(this, houseLine.terminal.leftDoor, "terminal1", street, null),
            StreetDoorLocation(this, houseLine.terminal.middleDoor, "terminal2", street, null),
            StreetDoorLocation(this, houseLine.terminal.rightDoor, "terminal3", street, null),
            StreetDoorLocation(this, houseLine.house4.door, "house4", street, null),
            StreetDoorLocation(this, houseLine.house5.door, "house5", street, null)
        )
        for(location in doorLocations) {
            // Each door is registered both as a gate and as an entrance.
            addGateLocation(location)
            addEntranceLocation(location)
        }
    }

    /**
     * Returns true only for the two handled names. Any other name, or null, returns false.
     */
    override fun doSpecialEvent(name: String?): Boolean {
        when (name) {
            "w" -> {
                resetAndSaturate()
                return true
            }
            "e" -> {
                triggerSitRoute()
                return true
            }
            else -> {
                return false
            }
        }
    }

    private fun resetAndSaturate() {
        // Clears the street, then fills the wait areas again through the men controller.
        clear()
        menController.saturateWaitAreas()
    }

    private fun triggerSitRoute() {
        sendManToBench()
    }

    private fun sendManToBench() {
        // The Toast is posted to the main thread, because Android shows toasts only from the UI
        // thread. The method then returns without creating a route.
        if (streetBenches.size == 0) {
            RsSystemContext.geti().mainThreadController.post {
                val context = RsSystemContext.geti()
                Toast.makeText(context.context, "No street benches", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // a man able to sit
        val man = menController.randomise(6)
        val start = gateLocations[3] as StreetDoorLocation
        // Picks an entrance location on the second bench for this man. A null result means the
        // bench has no free seat, so a toast is shown and no route is built.
        val target = streetBenches[1].randomizeEntranceLocation(man)
        if (target == null) {
            RsSystemContext.geti().mainThreadController.post {
                val context = RsSystemContext.geti()
                Toast.makeText(context.context, "Bench - no vacant seats", Toast.LENGTH_SHORT).show()
            }
            return
        }

        val menController = menController
        // The router builds a route from the gate to the bench entrance, and the man follows it
        // through a route script.
        val route = menController.router.buildRoute(start, target)
        man.runScript(ManRouteScript(man, route))
    }

    /**
     * Returning null leaves this scene without a motorbikes controller.
     */
    override fun doCreateMotorbikesController(): MotorbikesController? {
        return null
    }
}
