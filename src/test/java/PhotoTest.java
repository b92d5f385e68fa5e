/*
 * Checks the photo stop on track 0: photo() steps a race by hand to the marker, stops beside it
 * off the road, places the photo frame relative to the roadside figure and accelerates. The tests
 * then read the score that placement earns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhotoTest {

    /**
     * Drives track 0 to its photo stop on the left, stops off the road there and accelerates
     * with the frame's centre moved by shift pixels from the roadside figure's left edge.
     */
    private static Phone photo(int shift) {
        Phone phone = Phone.start();
        phone.startRaceByHand();
        // Runs at most 400 frames of 50 ms while waiting for the warning.
        for (int i = 0; i < 400 && !phone.flag("leftWarning"); i++) {
            phone.step(1, 50);
        }
        assertTrue("the photo stop is announced", phone.flag("leftWarning"));
        phone.press(Phone.DOWN);
        // Ten units further out than the road edge plus the car's half width, so the car is off
        // the road on the left.
        phone.set("playerX", -phone.intValue("roadHalfWidth") - phone.intValue("playerHalfWidth") - 10);
        for (int i = 0; i < 200 && !phone.flag("photoPrompt"); i++) {
            phone.step(1, 50);
        }
        assertTrue("stopping at the marker starts the photo", phone.flag("photoPrompt"));
        phone.release(Phone.DOWN);
        phone.set("movingRight", Boolean.TRUE);
        // The scroll offset is shifted right by 10 to get whole pixels, and 120 * 51 >> 10 is 6120
        // >> 10, which is 5.
        phone.set("photoFrameX", 30 + (phone.intValue("scrollOffset") >> 10) + shift - 18 - (120 * 51 >> 10));
        phone.press(Phone.UP);
        phone.step(1, 50);
        return phone;
    }

    @Test
    public void stoppingAtTheMarkerAndAcceleratingTakesThePhoto() {
        // A shift of 1 earns the full 1000 points.
        Phone phone = photo(1);
        assertEquals(1000, phone.race.score);
        assertTrue(phone.flag("showingPhoto"));
        phone.paint();
        assertNotNull(phone.value("snapshotImage"));
        phone.key(Phone.FIRE);
        phone.step(1, 50);
        assertTrue("the photo result closes", !phone.flag("showingPhoto"));
    }

    @Test
    public void aFrameBesideTheFigureScoresHalf() {
        // Two pixels to the other side earns half, 500.
        Phone phone = photo(-2);
        assertEquals(500, phone.race.score);
    }
}
