/*
 * Drives the real MIDlet through Phone to check the main menu, saving and continuing a race, the
 * difficulty setting, pausing and resuming, and settings kept across an exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class MenuTest {

    @Test
    public void theOptionsKeySavesTheRaceAndContinueRestoresIt() {
        Phone phone = Phone.start();
        List menu = (List) phone.current();
        // With no "game" record, Continue does nothing.
        phone.select(1);
        assertSame("Continue without a save stays on the menu", menu, phone.current());
        assertEquals(0, phone.race.appState);

        phone.startRace();
        phone.press(Phone.UP);
        Phone.waitUntil("the car to move on", new Phone.Condition() {
            public boolean met() {
                return phone.intValue("segmentIndex") > 3;
            }
        });
        phone.release(Phone.UP);
        phone.race.score = 700;
        // The soft key during a running race runs load action 5, which writes the "game" record,
        // and then opens the main menu.
        phone.key(Phone.SOFT_LEFT);
        phone.waitForMenu();
        int segment = phone.intValue("segmentIndex");
        assertNotNull(phone.midlet.readRecord("game"));

        // Changes the live state so that the values after Continue must come from the record.
        phone.set("segmentIndex", 0);
        phone.race.score = 0;
        phone.set("trackIndex", 3);
        phone.select(1);
        // State 4 is the running race, the same state that startRace waits for.
        phone.waitForGame(4);
        assertEquals(0, phone.intValue("trackIndex"));
        assertEquals(segment, phone.intValue("segmentIndex"));
        assertEquals(700, phone.race.score);
    }

    @Test
    public void theDifficultySettingNarrowsTheNextRoad() throws Exception {
        Phone phone = Phone.start();
        // Settings, then two selects step the difficulty from 0 to 2.
        phone.select(2);
        phone.select(0);
        phone.select(0);
        assertEquals("Difficulty: Hard", ((List) phone.current()).getString(0));
        // backCommand is private, so it is read by reflection and sent as the settings list's
        // command.
        Field back = BaseCanvas.class.getDeclaredField("backCommand");
        back.setAccessible(true);
        phone.midlet.commandAction((Command) back.get(phone.midlet), phone.current());
        phone.flush();
        phone.waitForMenu();
        phone.startRace();
        // At difficulty 2 the road's half width is four times the car's.
        assertEquals(phone.intValue("playerHalfWidth") * 4, phone.intValue("roadHalfWidth"));
    }

    @Test
    public void pausingTheMidletPausesTheRaceAndAKeyResumesIt() {
        Phone phone = Phone.start();
        phone.startRace();
        phone.press(Phone.UP);
        phone.midlet.pauseApp();
        assertTrue(phone.race.paused);
        phone.waitForRaceThreadToEnd();
        // Any key clears paused and calls showNotify, which starts a new race thread.
        phone.key(Phone.FIRE);
        assertFalse(phone.race.paused);
        assertTrue(((Thread) phone.value("gameThread")).isAlive());
    }

    @Test
    public void exitWritesTheSettingsAndTheNextStartReadsThemBack() {
        Phone phone = Phone.start();
        phone.race.showHud = false;
        // Index 3 exits, and the "RRS" store is expected to exist afterwards.
        phone.select(3);
        assertNotNull(phone.midlet.readRecord("RRS"));
        Phone next = phone.restart();
        assertFalse(next.race.showHud);
    }
}
