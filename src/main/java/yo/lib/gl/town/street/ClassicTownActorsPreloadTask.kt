/*
 * Loads the shared actors sprite tree and a collection of armature factories for people and
 * animals as one composite task, then links them. doInit adds both subtasks. The armature task
 * gets four character variants and the dog at one scale, and the cat at another. When the armature
 * subtask finishes, an uncancelled load with no result is logged to Crashlytics; otherwise the
 * subtask is removed from the children. After the whole task succeeds, the sprite tree's texture
 * filtering is set and the tree is handed to the armature collection.
 */
package yo.lib.gl.town.street

import com.crashlytics.android.Crashlytics
import rs.lib.gl.dragonBones.ArmatureFactoryCollection
import rs.lib.gl.dragonBones.ArmatureFactoryCollectionLoadTask
import rs.lib.gl.sprite.SpriteTree
import rs.lib.gl.sprite.SpriteTreeLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.gl.stage.YoStage

class ClassicTownActorsPreloadTask(private val myYoStage: YoStage) : CompositeTask() {

    private lateinit var myArmatureFactoryCollectionLoadTask: ArmatureFactoryCollectionLoadTask
    private lateinit var mySpriteTreeLoadTask: SpriteTreeLoadTask

    /**
     * Valid only after doInit has run, since both backing tasks are lateinit.
     */
    val armatureFactoryCollection: ArmatureFactoryCollection
        get() = myArmatureFactoryCollectionLoadTask.result

    val spriteTree: SpriteTree
        get() = mySpriteTreeLoadTask.spriteTree

    override fun doInit() {
        val spriteTreeLoadTask = SpriteTreeLoadTask(myYoStage.renderer, "landscape/share/actors", true)
        add(spriteTreeLoadTask)
        mySpriteTreeLoadTask = spriteTreeLoadTask

        var stageModel = myYoStage.stageModel
        var manDir = stageModel.clipDir + "/stage/man"
        var task = ArmatureFactoryCollectionLoadTask(manDir)
        var manVariants = arrayOf("new_man", "woman", "boy", "girl")
        // Shared by the four character variants and the dog, while the cat gets 0.53333336.
        var scaleY = 0.37333333f
        task.add(manVariants, scaleY)
        var animalDir = stageModel.clipDir + "/stage/animals"
        task.add(arrayOf(animalDir + "/cat"), 0.53333336f)
        task.add(arrayOf(animalDir + "/dog"), scaleY)
        add(task)
        // A cancelled task, or one with a result, reaches removeChild; an uncancelled task with a
        // null result is logged and kept.
        task.onFinishCallback = object : Task.FinishCallback {
            public override fun onFinish(e: TaskEvent) {
                var task = e.task as ArmatureFactoryCollectionLoadTask
                if (!task.isCancelled() && task.result == null) {
                    Crashlytics.logException(IllegalStateException("Americana actors load failed"))
                    return
                }
                removeChild(myArmatureFactoryCollectionLoadTask)
            }
        }
        myArmatureFactoryCollectionLoadTask = task
    }

    protected override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // When the task did not succeed, the sprite tree is neither configured nor linked.
        if (!isSuccess) {
            return
        }
        val spriteTree = mySpriteTreeLoadTask.spriteTree
        spriteTree.texture.setFiltering(2)
        armatureFactoryCollection.setSpriteTree(spriteTree)
    }

}
