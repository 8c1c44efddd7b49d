/*
 * Loads the assets the station scene needs as one composite task: a sprite tree from the
 * "train_collection" texture subfolder and an armature factory collection for "steamer_engine".
 * Both child tasks are created and added in doInit. When the composite finishes successfully,
 * doFinish sets the texture filtering on the sprite tree and hands the tree to the factories. The
 * two getters read lateinit fields, so they throw if they are used before doInit has run.
 */
package yo.lib.gl.houses

import com.crashlytics.android.Crashlytics

import rs.lib.gl.dragonBones.ArmatureFactoryCollection
import rs.lib.gl.dragonBones.ArmatureFactoryCollectionLoadTask
import rs.lib.gl.sprite.SpriteTree
import rs.lib.gl.sprite.SpriteTreeLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

import yo.lib.gl.stage.landscape.Landscape

class StationAssetsLoadTask(private val landscape: Landscape): CompositeTask() {
    private lateinit var mySpriteTreeLoadTask: SpriteTreeLoadTask
    private lateinit var myArmatureFactoryCollectionLoadTask: ArmatureFactoryCollectionLoadTask

    /**
     * Returns the armature task's result after the load; doFinish uses it to link the sprite tree.
     */
    val armatureFactories: ArmatureFactoryCollection
        get() {
            val task = myArmatureFactoryCollectionLoadTask
            return task.result
        }

    val spriteTree: SpriteTree
        get() {
            val t = mySpriteTreeLoadTask.spriteTree
            return t
        }

    override fun doInit() {
        val texturesDir = landscape.assetsTextureDir + "/train_collection"
        val loadTask = SpriteTreeLoadTask(landscape.yoStage.renderer, texturesDir, true)
        add(loadTask)
        mySpriteTreeLoadTask = loadTask

        val dir = landscape.assetsTextureDir
        val actorLoadTask = ArmatureFactoryCollectionLoadTask(dir)
        // Registers the single armature name; the scale uses the same 1.0666667 factor that
        // StationLandscape passes to setVectorScale.
        actorLoadTask.add(arrayOf("steamer_engine"), 1f * 1.0666667f)

        add(actorLoadTask)
        // If the task was not cancelled but produced no result, a non-fatal exception is logged
        // and the child task stays attached. Otherwise the child is removed from this composite.
        actorLoadTask.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(e: TaskEvent) {
                val task = e.task as ArmatureFactoryCollectionLoadTask
                if (!task.isCancelled && task.result == null) {
                    val error = IllegalStateException("Americana actors load failed")
                    Crashlytics.logException(error as Throwable)
                    return
                }
                this@StationAssetsLoadTask.removeChild(myArmatureFactoryCollectionLoadTask)
            }
        }
        myArmatureFactoryCollectionLoadTask = actorLoadTask
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // The sprite tree and the factories are only configured after success.
        if (!isSuccess) return

        val spriteTree = mySpriteTreeLoadTask.spriteTree
        // Filtering mode 2 is set on the whole tree's texture before the factories start drawing
        // from it.
        spriteTree.texture.setFiltering(2)

        armatureFactories.setSpriteTree(spriteTree)
    }
}
