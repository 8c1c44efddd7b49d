/*
 * Models a terminal building with three enterable doors and several decorations: a clock, flowers,
 * a name board showing the location name, and three boards, all added as children at distance 170.
 * When the house asks for rooms, doAddRooms creates living rooms from the house's room factory and
 * puts one door in three of them. For each door it sets the open and close sounds, a screen entry
 * point, an enter radius and the maximum angle of its controllers. The door fields stay null until
 * doAddRooms has run.
 */
package yo.lib.gl.houses;

import rs.lib.display.Point2;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.clock.ClockPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomChild;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.SlidingDoor;

public final class TerminalPart extends SimpleHousePart {
    public Door leftDoor;
    public Door rightDoor;
    public Door middleDoor;

    public TerminalPart(String fileName, float distance) {
        super(fileName, distance);
        this.add((LandscapePart)(new ClockPart("clock", 170.0F)));
        this.add((LandscapePart)(new StaticObjectPart("flowers_center", 170.0F)));
        this.add((LandscapePart)(new NameBoardPart("name_board", 170.0F)));
        // The three boards reuse one local variable, and each gets the light material before it is
        // added.
        StaticObjectPart board = new StaticObjectPart("board1", 170.0F);
        board.setMaterial("light");
        this.add((LandscapePart)board);
        board = new StaticObjectPart("board2", 170.0F);
        board.setMaterial("light");
        this.add((LandscapePart)board);
        board = new StaticObjectPart("board3", 170.0F);
        board.setMaterial("light");
        this.add((LandscapePart)board);
    }

    public final Door getLeftDoor() {
        return this.leftDoor;
    }

    public final Door getMiddleDoor() {
        return this.middleDoor;
    }

    public final Door getRightDoor() {
        return this.rightDoor;
    }

    @Override
    protected void doAddRooms() {
        RoomFactory rf = this.myHouse.getRoomFactory();
        Room room = rf.livingClassic("w1");
        this.leftDoor = new Door(room, "door1");
        this.leftDoor.openSoundName = "door_open-01";
        this.leftDoor.closeSoundName = "door_close-01";
        // Entry points scale design coordinates by the vector scale; at scale 1 the left door's
        // point is (453, 1156), and all three doors share y 1156.
        this.leftDoor.setEnterScreenPoint(new Point2(this.getVectorScale() * 453.0F, this.getVectorScale() * 1156.0F));
        this.leftDoor.enterRadius = 8;
        this.leftDoor.getController().setMaxAngle(120.0F);
        // The left and right doors pivot on opposite sides, and each has a maximum angle of 120.
        this.leftDoor.getController().setPivotAxis(SlidingDoor.LEFT);
        room.addChild((RoomChild)this.leftDoor);

        room = rf.livingClassic("w2");
        room = rf.livingClassic("w3");
        // The right door is named door3 and the middle door door2, so the door names do not follow
        // the order of creation.
        this.rightDoor = new Door(room, "door3");
        this.rightDoor.openSoundName = "door_open-01";
        this.rightDoor.closeSoundName = "door_close-01";
        this.rightDoor.setEnterScreenPoint(new Point2(this.getVectorScale() * 753.0F, this.getVectorScale() * 1156.0F));
        this.rightDoor.enterRadius = 8;
        this.rightDoor.getController().setMaxAngle(120.0F);
        this.rightDoor.getController().setPivotAxis(SlidingDoor.RIGHT);
        room.addChild((RoomChild)this.rightDoor);

        room = rf.livingClassic("w4");
        this.middleDoor = new Door(room, "door2");
        this.middleDoor.openSoundName = "door_open-02";
        this.middleDoor.closeSoundName = "door_close-02";
        this.middleDoor.setEnterScreenPoint(new Point2(this.getVectorScale() * 660.0F, this.getVectorScale() * 1156.0F));
        // The middle door has a larger enter radius, 20 instead of 8, sets a maximum angle of 100
        // on both its left and main controllers, and pivots on the right.
        this.middleDoor.enterRadius = 20;
        this.middleDoor.getLeftController().setMaxAngle(100.0F);
        this.middleDoor.getController().setMaxAngle(100.0F);
        this.middleDoor.getController().setPivotAxis(SlidingDoor.RIGHT);
        room.addChild((RoomChild)this.middleDoor);
    }
}
