/*
 * Builds a steam train pulling six goods vans from assets loaded by a StationAssetsLoadTask, and
 * places it on the land at a stage edge. The loader gets that task from doCreatePreloadTask.
 * addTrain and createGoodsVan read its armature factories and sprite tree, so the task must be
 * created before either runs. Opening the part adds the first train, and the special event "q"
 * adds another.
 */
package yo.lib.gl.houses

import rs.lib.display.DisplayObjectContainer
import rs.lib.display.Point2
import rs.lib.mp.task.Task
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.town.train.GoodsVan
import yo.lib.gl.town.train.GoodsVanKt.TYPE_OPEN_CONTAINER
import yo.lib.gl.town.train.GoodsVanKt.TYPE_TANK
import yo.lib.gl.town.train.SteamerTrain

public class TrainPart() : LandscapePart(null, null, null) {
    /**
     * Set only in doCreatePreloadTask, and reading it earlier throws because it is lateinit.
     */
    private lateinit var trainCollectionPreloadTask:StationAssetsLoadTask
    private val rails = LandscapePart("track", "rails")

    init {
        add(rails)
    }

    override fun doCreatePreloadTask(): Task? {
        trainCollectionPreloadTask = StationAssetsLoadTask(landscape)
        return trainCollectionPreloadTask
    }

    override fun doOpened() {
        addTrain()
    }

    override fun doSpecialEvent(name:String?):Boolean {
        // Any other event name is left unhandled and reported with false.
        if (name == "q") {
            refresh()
            return true
        }
        return false
    }

    private fun refresh() {
        addTrain()
    }

    /**
     * Each call adds a new engine with its vans to contentContainer, and trains added earlier
     * stay.
     */
    private fun addTrain() {
        var factory = trainCollectionPreloadTask.armatureFactories.getFactory("steamer_engine")
        factory.includePivot = true

        var engineArmature = factory.buildArmature("Engine")
        var steamer = trainCollectionPreloadTask.spriteTree.buildDobForKey("Steamer2") as DisplayObjectContainer
        var train = SteamerTrain(view, steamer, engineArmature)
        train.direction = 1
        train.isFlipX = true
        train.xSpeed = .08f

        // Vans follow the order of the attachVan calls: two coal containers, two tanks (one with
        // company "well"), sand, then an empty container.
        var van = createGoodsVan()
        van.type = TYPE_OPEN_CONTAINER
        van.openContainerLoad = "coal"
        van.randomise()
        train.attachVan(van)

        var van2 = createGoodsVan()
        van2.type = TYPE_OPEN_CONTAINER
        van2.openContainerLoad = "coal"
        van2.randomise()
        train.attachVan(van2)

        var van3 = createGoodsVan()
        van3.type = TYPE_TANK
        van3.company = "well"
        van3.randomise()
        train.attachVan(van3)

        var van4 = createGoodsVan()
        van4.type = TYPE_TANK
        van4.randomise()
        train.attachVan(van4)

        var van5 = createGoodsVan()
        van5.type = TYPE_OPEN_CONTAINER
        van5.openContainerLoad = "sand"
        van5.randomise()
        train.attachVan(van5)

        var van6 = createGoodsVan()
        van6.type = TYPE_OPEN_CONTAINER
        van6.openContainerLoad = "empty"
        van6.randomise()
        train.attachVan(van6)

        // Start position is the stage edge the train comes from, in land coordinates
        var bx:Float;
        // Direction 1 takes x = stage width. The point goes from stage to global to the land
        // content container, so the train starts there whatever the land's offset or scale.
        if(train.direction == 1){
            bx = yostage.width
            var globalPos = Point2(bx, 0f)
            yostage.localToGlobal(globalPos, globalPos)
            landscape.land.contentContainer.globalToLocal(globalPos, globalPos);
            bx = globalPos.x

        } else{
            bx = 0f
            var globalPos = Point2(bx, 0f)
            landscape.yoStage.localToGlobal(globalPos, globalPos)
            landscape.land.contentContainer.globalToLocal(globalPos, globalPos);
            bx = globalPos.x
        }

        // The vertical position scales with vectorScale, so a scale of 2 gives y = 2384.
        var by = vectorScale*1192f
        train.x = bx
        train.y = by
        contentContainer.addChild(train)
    }

    private fun createGoodsVan(): GoodsVan {
        var spriteTree = trainCollectionPreloadTask.spriteTree
        var vanDob = spriteTree.buildDobForKey("GoodsVan") as DisplayObjectContainer
        var goodsVan = GoodsVan(spriteTree, view, vanDob)
        return goodsVan
    }
}
