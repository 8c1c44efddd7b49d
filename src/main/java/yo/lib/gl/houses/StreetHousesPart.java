/*
 * Assembles a row of street buildings as child landscape parts, all at distance 170: a barrel,
 * seven houses of several kinds, a terminal and a tower. The constructor adds each child as soon
 * as it is created and makes every building visible. Typed fields keep handles to the buildings so
 * callers can reach particular ones through getters. The street life and the street passed in are
 * kept in fields.
 */
package yo.lib.gl.houses;

import kotlin.jvm.internal.DefaultConstructorMarker;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;

public final class StreetHousesPart extends LandscapePart {
	/**
	 * The companion has no fields or methods other than its constructors.
	 */
	public static final Companion companion = new Companion(null);
    private StreetLife streetLife;
	private Street street;
	private SmallHousePart house1;
	private FarmHousePart house2;
	private ScissorsHousePart house3;
	private TerminalPart terminal;
	private ChimneyHousePart house4;
	private FactoryHousePart house5;
	private EmptyHousePart house6;
	private TowerPart tower;
	private EmptyTwoRoomHousePart house7;

    public StreetHousesPart(StreetLife streetLife, Street street) {
		// both constructor arguments take their default values
		super();
        this.streetLife = streetLife;
        this.street = street;
        // The barrel is plain static scenery and lives only in the children list, with no typed
        // field.
        add((LandscapePart) new StaticObjectPart("barrel", 170.0F));
        this.house1 = new SmallHousePart("house1", 170.0F);
        add((LandscapePart) this.house1);
        // Each building is made visible right after it is added.
        this.house1.setVisible(true);
        this.house2 = new FarmHousePart("house2", 170.0F);
        add((LandscapePart) this.house2);
        this.house2.setVisible(true);
        this.house3 = new ScissorsHousePart("house3", 170.0F);
        add((LandscapePart) this.house3);
        this.house3.setVisible(true);
        this.terminal = new TerminalPart("terminal", 170.0F);
        add((LandscapePart) this.terminal);
        this.terminal.setVisible(true);
        this.house4 = new ChimneyHousePart("house4", 170.0F);
        add((LandscapePart) this.house4);
        this.house4.setVisible(true);
        this.house5 = new FactoryHousePart("house5", 170.0F);
        add((LandscapePart) this.house5);
        this.house5.setVisible(true);
        this.house6 = new EmptyHousePart("house6", 170.0F);
        add((LandscapePart) this.house6);
        this.house6.setVisible(true);
        this.tower = new TowerPart("tower", 170.0F);
        add((LandscapePart) this.tower);
        this.tower.setVisible(true);
        this.house7 = new EmptyTwoRoomHousePart("house7", 170.0F);
        add((LandscapePart) this.house7);
        this.house7.setVisible(true);
	}

	/**
	 * Getters exist only for house1 through house5 and the terminal; house6, house7 and the tower
	 * have no getter in this class.
	 */
	public final SmallHousePart getHouse1() {
		return this.house1;
	}

	public final FarmHousePart getHouse2() {
		return this.house2;
	}

	public final ScissorsHousePart getHouse3() {
		return this.house3;
	}

	public final TerminalPart getTerminal() {
		return this.terminal;
	}

	public final ChimneyHousePart getHouse4() {
		return this.house4;
	}

	public final FactoryHousePart getHouse5() {
		return this.house5;
	}

	/**
	 * Attach and start add nothing beyond what the base class does.
	 */
	@Override
	protected void doAttach() {
		super.doAttach();
	}


	@Override
	protected void doStart() {
		super.doStart();
	}

	public static final class Companion {
		private Companion() {
		}

		/**
		 * The public constructor ignores its marker argument and delegates to the private
		 * no-argument one.
		 */
		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
