/*
 * SeasonMap parses "MM.DD id" entries separated by "/" and returns the season in effect on a given
 * month and day.
 */
package yo.lib.model.location.climate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SeasonMapTest {
    @Test
    public void theSeasonIsTheLatestThatBeganAndTheYearsLastOneBeforeTheFirst() {
        SeasonMap map = new SeasonMap("03.10 spring/06.01 summer/10.01 autumn/11.05 winter");
        assertEquals("winter", map.findSeasonId(1, 15));
        // March 9 is one day before spring begins, so the season is still the year's last, winter.
        assertEquals("winter", map.findSeasonId(3, 9));
        assertEquals("spring", map.findSeasonId(3, 10));
        assertEquals("summer", map.findSeasonId(9, 30));
        assertEquals("winter", map.findSeasonId(12, 31));
    }
}
