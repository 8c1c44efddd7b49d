/*
 * Shared constants for goods vans: colour values, load names ("sand", "empty", "coal"), company
 * name "well", fixed points and van type codes. TYPE_RANDOM, TYPE_OPEN_CONTAINER and TYPE_TANK
 * hold the distinct values 0, 1 and 2.
 */
package yo.lib.gl.town.train;

import rs.lib.display.Point2;

public final class GoodsVanKt {
  public static final int COLOR_WELL = 0xFFDC6B;
  public static final int COLOR_BROWN = 0x61403B;
  public static final int COLOR_BLACK = 0x46413A;
  public static final int COLOR_COAL = 0x222222;

  public static final int COLOR_SAND = 0xCDB055;

  public static final String LOAD_SAND = "sand";
  public static final String LOAD_EMPTY = "empty";
  /**
   * The points are package-private, so only code in this package reads them.
   */
  static final Point2 COAL_POINT = new Point2(23.75f, -99.9f);

  static final Point2 SAND_POINT = new Point2(23.7f, -97.55f);

  static final Point2 CONTAINER_POINT = new Point2(10.55f, -86.05f);
  static final Point2 TANK_POINT = new Point2(11.65f, -116.25f);
  static final Point2 TANK_CENTER_POINT = new Point2(116, 39);
  public static final int TYPE_OPEN_CONTAINER = 1;
  public static final int TYPE_TANK = 2;
  public static final String LOAD_COAL = "coal";
  public static final int TYPE_RANDOM = 0;
  public static final String COMPANY_WELL = "well";
}
