/*
 * Tests the flow after a race: finishing, the tally and time screens, a game over when time runs
 * out, and the end screen after the last track. Each test starts its own phone and drives it with
 * key presses and direct field writes. Each waitForGame call blocks until the game reaches the
 * given state, so the steps of a test must follow the game's own order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultTest {

    @Test
    public void finishingRunsTheResultTallyAndTimeScreensThenTheNextIntro() {
        Phone phone = Phone.start();
        phone.startRaceByHand();
        // Keeps moving the player to x 0 and stepping until a car is passed, giving up after 2000
        // steps.
        for (int i = 0; i < 2000 && phone.intValue("overtakenCount") == 0; i++) {
            phone.set("playerX", 0);
            phone.step(1, 50);
        }
        assertTrue("a car is overtaken", phone.intValue("overtakenCount") > 0);
        phone.release(Phone.UP);
        // A minute raced with 90 s on the clock: ending the race counts the minute once.
        phone.set("startTime", Long.valueOf(System.currentTimeMillis() - 60000L));
        phone.set("timeLeft", 9000);
        phone.step(1, 50);
        phone.key(Phone.POUND);
        phone.race.showNotify();
        phone.waitForGame(5);
        phone.waitForGame(12);
        phone.key('5');
        phone.waitForGame(6);
        // Frames still racing after the count above may pass another car; the tally counts them all.
        final int overtaken = phone.intValue("overtakenCount");
        phone.key('5');
        phone.waitForGame(7);
        // Each overtaken car is worth 100 points, so three cars give 300.
        assertEquals(overtaken * 100, phone.race.score);

        int time = phone.intValue("timeLeft");
        phone.press(Phone.LEFT);
        // Holding LEFT trades remaining time for points, and this polls until the score rises
        // above the car tally.
        Phone.waitUntil("time traded for points", new Phone.Condition() {
            public boolean met() {
                return phone.race.score > overtaken * 100;
            }
        });
        // Both timeLeft and the score are read after the release, so no further trade can slip in
        // between the two readings.
        phone.release(Phone.LEFT);
        // Every 100 units of time traded earn 5 points, so a drop from 9000 to 8000 gives 10
        // trades and 50 points.
        int traded = (time - phone.intValue("timeLeft")) / 100;
        assertEquals(overtaken * 100 + traded * 5, phone.race.score);

        phone.key('5');
        phone.waitForGame(1);
        // The next intro belongs to the second track.
        assertEquals(1, phone.intValue("trackIndex"));
    }

    @Test
    public void runningOutOfTimeShowsTheGameOverScoreAndAKeyReturnsToTheMenu() {
        Phone phone = Phone.start();
        phone.startRace();
        phone.set("timeLeft", 10);
        phone.waitForGame(5);
        // The game over screen is held for 5000 before it moves on.
        assertEquals(5000, phone.intValue("resultDelay"));
        phone.waitForGame(13);
        phone.set("resultDelay", 0);
        phone.key('5');
        phone.waitForMenu();
        phone.startRace();
        // A new game starts with three opponents again.
        assertEquals("opponents in the next game", 3, ((int[][]) phone.value("opponents")).length);
    }

    @Test
    public void afterTheLastTrackTheEndScreenShowsAndAKeyReturnsToTheMenu() {
        Phone phone = Phone.start();
        phone.select(0);
        // The game has five tracks, and each pass checks that the intro shows the expected track
        // index.
        for (int track = 0; track < 5; track++) {
            phone.waitForGame(1);
            assertEquals(track, phone.intValue("trackIndex"));
            phone.key('5');
            phone.waitForGame(4);
            phone.key(Phone.POUND);
            phone.waitForGame(12);
            phone.key('5');
            phone.waitForGame(6);
            phone.key('5');
            phone.waitForGame(7);
            phone.key('5');
        }
        phone.waitForGame(9);
        phone.key('5');
        phone.waitForMenu();
    }
}
