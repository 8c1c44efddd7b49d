/*
 * Builds the station scene in doInit. It sets up the view's scale and parallax, a sky, and a land
 * part holding one season book. Every scene part goes into that book: street life with its house
 * line, birds, airplanes, balloons, tunnel, asphalt and rails, the train, wind turbines, hills,
 * river and the station. A shared wind model is created first. doContentPlay keeps its play state
 * in step with the landscape, and doDispose releases it.
 */
package yo.lib.gl.houses

import rs.lib.Range

import yo.lib.gl.stage.landscape.LandPart
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.parts.BirdsPart
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart
import yo.lib.gl.stage.sky.ClassicSkyPart
import yo.lib.gl.stage.util.DynamicWindModel
import yo.lib.gl.landscape.town.TownLandscape
import yo.lib.gl.town.street.Street
import yo.lib.model.location.climate.SeasonMap

class StationLandscape : TownLandscape() {
    override lateinit var streetLife: StationStreetLife
    lateinit var houseLine: StreetHousesPart
    lateinit var balloonsPart: BalloonsPart
    lateinit var windModel: DynamicWindModel

    override fun doInit() {
        // The wind model must exist before street life starts, because StationStreetLife.doStart
        // reads it to create the lanterns. It copies the stage model and the current play state.
        windModel = DynamicWindModel().apply {
            stageModel = this@StationLandscape.stageModel
            isPlay = this@StationLandscape.isPlay
        }

        val view = LandscapeView(this)
        view.setVectorScale(1.0666667f)
        view.setLandParallaxRadiusVector(0f, 0f)
        view.setParallaxFocalLength(1f)
        view.setParallaxDistanceToLand(700f)
        // Derived from the vector scale: 1.0666667 × 7.2352943 ≈ 7.7176 pixels per meter.
        // StationStreetLife divides by this value when it places the lanterns.
        view.pixelsPerMeter = view.vectorScale * 7.2352943f
        setView(view)

        view.addSkyPart(ClassicSkyPart("sky"))

        val land = LandPart("land")
        view.addLandPart(land)

        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        //debug only
        seasonBook.debugSeasonId = SeasonMap.SEASON_SUMMER
        land.add(seasonBook)

        streetLife = StationStreetLife("streetLife")
        // Street life is built first because the house line needs its first default road, which is
        // a Street. The house line is then added as a child of street life.
        houseLine = StreetHousesPart(streetLife, streetLife.defaultRoads[0] as Street)
        streetLife.add(houseLine)
        // Matches the view's parallax distance to land (700), as do the tunnel, asphalt and rails
        // parts below.
        streetLife.parallaxDistance = 700f

        seasonBook.add(streetLife)

        run {
            val part = BirdsPart(300f, "birds", "streetLife")
            part.parallaxDistance = Float.MAX_VALUE
            part.birdType = "crow"
            seasonBook.add(part)
            part.vectorHeight = 150f
        }

        val airplanesPart = AirplanesPart()
        airplanesPart.yRange = Range(500f, 980f)
        airplanesPart.distanceRange = Range(500f, 2500f)
        seasonBook.add(airplanesPart)

        val balloons = BalloonsPart("balloons", "streetLife")
        balloons.zRange = Range(350f, 1200f)
        // Ground level scales with the view: 1.0666667 × 990 ≈ 1056.
        balloons.groundLevel = view.vectorScale * 990
        seasonBook.add(balloons)
        // Kept in a public field so that code outside doInit can reach the balloons.
        balloonsPart = balloons

        run {
            // A single var is reused for the four static parts, and each one shares the street's
            // 700 parallax distance.
            var part: LandscapePart = StaticObjectPart("tunnelFront", 10f)
            part.parallaxDistance = 700f
            seasonBook.add(part)

            part = StaticObjectPart("asphalt", 170f)
            part.parallaxDistance = 700f
            seasonBook.add(part)

            part = StaticObjectPart("rails", 10f)
            part.parallaxDistance = 700f
            seasonBook.add(part)

            part = StaticObjectPart("tunnelBack", 10f)
            part.parallaxDistance = 700f
            seasonBook.add(part)
        }

        seasonBook.add(TrainPart())

        run {
            // The two turbines sit at parallax distance 1000, with the same var reused for both.
            var part = WheelPart("windTurbineBig", 1500f)
            part.parallaxDistance = 1000f
            seasonBook.add(part)

            part = WheelPart("windTurbineSmall", 2000f)
            part.parallaxDistance = 1000f
            seasonBook.add(part)

            var part1 = StaticObjectPart("hillLeft", 1000f)
            part1.parallaxDistance = 1000f
            // Only the hills and the river get snow in winter; the parts at 700 do not.
            part1.snowInWinter = true
            seasonBook.add(part1)

            part1 = StaticObjectPart("hillRight", 1000f)
            part1.parallaxDistance = 1000f
            part1.snowInWinter = true
            seasonBook.add(part1)

            val base = StaticObjectPart("hillFar", 2000f)
            base.parallaxDistance = 2000f
            base.snowInWinter = true
            seasonBook.add(base)

            part1 = StaticObjectPart("river", 2000f)
            part1.parallaxDistance = 2000f
            part1.snowInWinter = true
            seasonBook.add(part1)
        }

        // The station part is added last, after everything else in the season book.
        seasonBook.add(StationPart())
    }

    override fun doDispose() {
        // The wind model is owned by this landscape, so it is disposed here before the base class
        // disposal.
        windModel.dispose()
        super.doDispose()
    }

    override fun doContentPlay(value: Boolean) {
        super.doContentPlay(value)
        // Pauses or resumes the wind model together with the landscape content.
        windModel.isPlay = value
    }
}
