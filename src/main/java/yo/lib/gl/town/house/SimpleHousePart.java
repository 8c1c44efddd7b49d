package yo.lib.gl.town.house;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A house of a landscape, shown at a distance by the display object at its path, with rooms that
 * a subclass adds (doAddRooms) once the part is in its landscape. Their windows and doors are
 * attached with the part and follow the stage's light and time.
 */
public abstract class SimpleHousePart extends StaticObjectPart {
    protected House myHouse;

    public SimpleHousePart(String path, float distance) {
        super(path, distance);
    }

    public House getHouse() {
        return myHouse;
    }

    @Override
    protected void doInit() {
        myHouse = new House(this);
        doAddRooms();
    }

    protected abstract void doAddRooms();

    @Override
    protected void doAttach() {
        super.doAttach();
        myHouse.attach();
    }

    @Override
    protected void doDetach() {
        myHouse.detach();
        super.doDetach();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        super.doStageModelChange(delta);
        if (delta.all || delta.light || delta.momentModelDelta != null) {
            myHouse.update();
        }
    }

    @Override
    protected void doPlay(boolean value) {
        myHouse.setPlay(value);
    }

    @Override
    protected void doDispose() {
        myHouse.dispose();
    }
}
