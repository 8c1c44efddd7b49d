/*
 * Bench on a street that hands seated men back to street routing. Callers reserve a seat through
 * randomizeEntranceLocation to get a location to walk to. The exit handler set in the constructor
 * starts a route from the bench to a finish chosen by the men controller once a bench script ends.
 */
package yo.lib.gl.town.bench;

import java.util.ArrayList;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

public final class StreetBenchPart extends BenchPart {
	private final StreetLife streetLife;
	private final Street street;

	public StreetBenchPart(StreetLife streetLife, Street street, String path, float xOffset, int seatCount) {
		super(path, xOffset, seatCount);

		this.streetLife = streetLife;
		this.street = street;

		exitHandler = new ExitHandler() {
			@Override
			public void onExit(BenchSeat seat, Man man) {
				exit(seat, man);
			}
		};
	}

	/**
	 * Returns null when reserveSeat finds no free seat or the seat count is unsupported.
	 */
	public final BenchLocation randomizeEntranceLocation(Man man) {
		BenchSeat seat = reserveSeat(man);
		if (seat != null) {
			return new BenchLocation(street, seat);
		} else {
			return null;
		}
	}

	private final void exit(BenchSeat seat, Man man) {

		MenController menController = streetLife.getMenController();

		// Drops the man back to ground level before routing.
		man.setWorldY(0);
		BenchLocation benchLocation = new BenchLocation(street, seat);
		StreetLocation finish = menController.randomiseRouteFinish(man, benchLocation);
		// The route leg starts on the street at the man's current x and a random street z.
		StreetLocation streetStart = new StreetLocation();
		streetStart.road = (Road) street;
		streetStart.x = man.getX();
		streetStart.z = this.street.randomiseZ();
		ArrayList route = menController.getRouter().buildRoute(streetStart, finish);

		// the route starts from the bench
		route.add(0, benchLocation);

		man.runScript(new ManRouteScript(man, route));
	}
}
