package yo.lib.gl.town.house;

import java.util.ArrayList;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.mp.color.ColorTransforms;
import rs.lib.time.Time;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModel;

/**
 * A house of a landscape: its rooms with their windows and doors, shown in the display of its
 * house part (mc), at the part's distance.
 */
public class House {
    private final SimpleHousePart myPart;
    private final RoomFactory myRoomFactory = new RoomFactory(this);
    private final ArrayList<Room> myRooms = new ArrayList<>();
    private final float[] myCt = ColorTransforms.create();

    public House(SimpleHousePart part) {
        myPart = part;
    }

    void addRoom(Room room) {
        myRooms.add(room);
    }

    public RoomFactory getRoomFactory() {
        return myRoomFactory;
    }

    public DisplayObjectContainer getMc() {
        return myPart.getContentContainer();
    }

    public SimpleHousePart getLandscapePart() {
        return myPart;
    }

    public LandscapeView getLandscapeView() {
        return myPart.getView();
    }

    /**
     * How bright the house is in the stage's light, 0 (black) to 1 (full day light).
     */
    public float getLuminance() {
        myPart.getStageModel().findColorTransform(myCt, myPart.getDistance());
        return 0.299f * (myCt[0] + myCt[4]) + 0.587f * (myCt[1] + myCt[5]) + 0.114f * (myCt[2] + myCt[6]);
    }

    void findColorTransforms(float[] ct, float[] airCt) {
        YoStageModel model = myPart.getStageModel();
        model.findColorTransform(ct, myPart.getDistance());
        model.findColorTransform(airCt, myPart.getDistance(), "light");
    }

    void attach() {
        for (Room room : myRooms) {
            for (RoomChild child : room.getChildren()) {
                findColorTransforms(child.myCt, child.myAirCt);
                child.attach();
                child.setPlay(myPart.isPlay());
            }
        }
        update();
    }

    void detach() {
        for (Room room : myRooms) {
            for (RoomChild child : room.getChildren()) {
                child.detach();
            }
        }
    }

    void setPlay(boolean value) {
        for (Room room : myRooms) {
            for (RoomChild child : room.getChildren()) {
                child.setPlay(value);
            }
        }
    }

    /**
     * Lights the rooms by the local time and the dark, and their windows and doors by the stage's
     * light.
     */
    void update() {
        YoStageModel model = myPart.getStageModel();
        float hour = Time.hoursOfDay(model.moment.getLocalTime());
        boolean dark = model.light.isDarkForHuman();
        for (Room room : myRooms) {
            for (RoomChild child : room.getChildren()) {
                child.updateLight();
            }
            room.update(hour, dark);
        }
    }

    void dispose() {
        for (Room room : myRooms) {
            for (RoomChild child : room.getChildren()) {
                child.dispose();
            }
        }
    }
}
