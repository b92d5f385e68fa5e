/*
 * Checks race physics on a race stepped by hand: acceleration and gear changes, steering, an
 * opponent's lane change, and speed lost on collisions. Each test sets raw fields of the race by
 * reflection and then runs a few 50 ms frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {

    @Test
    public void acceleratingMovesTheCarAlongAndShiftsUpAndSteeringMovesItSideways() {
        Phone phone = Phone.start();
        phone.startRaceByHand();
        // 60 frames of 50 ms is three seconds with the accelerator held.
        phone.step(60, 50);
        assertTrue("segment " + phone.intValue("segmentIndex"), phone.intValue("segmentIndex") > 2);
        assertTrue("gear " + phone.intValue("gear"), phone.intValue("gear") > 1);
        int x = phone.intValue("playerX");
        phone.press(Phone.LEFT);
        phone.step(5, 50);
        assertTrue(phone.intValue("playerX") < x);
    }

    @Test
    public void anOpponentChangingLanesStopsOnItsTarget() {
        Phone phone = Phone.start();
        phone.startRaceByHand();
        int[] car = ((int[][]) phone.value("opponents"))[0];
        // Index 0 is set as the position and index 7 as the target, with index 8 at 100; after two
        // frames the position must be exactly 3.
        car[0] = 0;
        car[7] = 3;
        car[8] = 100;
        phone.step(2, 50);
        assertEquals(3, car[0]);
    }

    @Test
    public void hittingAnOpponentOrASolidTreeCostsSpeed() {
        Phone phone = Phone.start();
        phone.startRaceByHand();
        phone.step(100, 50);
        int[] car = ((int[][]) phone.value("opponents"))[0];
        // Puts the first opponent at the player's x, in the player's segment, with index 1 at 60.
        car[0] = phone.intValue("playerX");
        car[1] = 60;
        car[2] = phone.intValue("segmentIndex");
        phone.set("segmentFraction", 40);
        int speed = phone.intValue("speed");
        phone.step(2, 50);
        assertTrue("speed " + phone.intValue("speed") + " was " + speed, phone.intValue("speed") < speed);

        speed = phone.intValue("speed");
        int edge = -phone.intValue("roadHalfWidth");
        ((int[][]) phone.value("visibleSegments"))[1][2] = 2;
        phone.set("playerX", edge);
        phone.set("segmentFraction", 70);
        phone.step(2, 50);
        // The second hit must cost more than half of the remaining speed.
        assertTrue("speed " + phone.intValue("speed") + " was " + speed, phone.intValue("speed") < speed / 2);
    }
}
