/*
 * Assembles the row of seven first-line houses as children of one landscape part, each with its
 * own id and the same scale line of 225. It keeps a public reference to each house so other code
 * can reach its doors and rooms.
 */
package yo.lib.gl.firstline;

import yo.lib.gl.stage.landscape.LandscapePart;

public class FirstLineHouses extends LandscapePart {

	public ShopHouse shopHouse;
	public LivingHouse livingHouse;
	public BalconyHouse balconyHouse;
	public SmokeHouse smokeHouse;
	public SmallSmokeHouse smallSmokeHouse;
	public TwinRoomHouse twinRoomHouse;
	public SmallHouse smallHouse;

	public FirstLineHouses() {
		shopHouse = new ShopHouse("first_line_house_1", 225);
		add(shopHouse);
		
		livingHouse = new LivingHouse("first_line_house_2", 225);
		add(livingHouse);
		
		balconyHouse = new BalconyHouse("first_line_house_3", 225);
		add(balconyHouse);

		smokeHouse = new SmokeHouse("first_line_house_4", 225);
		add(smokeHouse);

		smallSmokeHouse = new SmallSmokeHouse("first_line_house_5", 225);
		add(smallSmokeHouse);

		twinRoomHouse = new TwinRoomHouse("first_line_house_6", 225);
		add(twinRoomHouse);

		smallHouse = new SmallHouse("first_line_house_7", 225);
		add(smallHouse);
	}

}
