/*
 * Checks that loading ends at the main menu and that choosing a new game goes through the intro
 * and the countdown into the race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadingLeadsToTheMainMenuWithTextsAndGlyphs() {
        Phone phone = Phone.start();
        List menu = (List) phone.current();
        assertEquals("New game", menu.getString(0));
        assertEquals("Exit", menu.getString(3));
        assertNotNull(phone.midlet.glyphs['A']);
        // A load stage of 0 is expected once loading is done.
        assertEquals(0, phone.midlet.loadStage);
        // Without a splash image, drawing the progress bar at 50 must still complete.
        phone.race.splashImage = null;
        phone.midlet.drawProgress(Image.createImage(phone.race.getWidth(), phone.race.getHeight()).getGraphics(), 50);
    }

    @Test
    public void newGameShowsTheIntroAndAKeyLoadsTheRaceThroughTheCountdown() {
        Phone phone = Phone.start();
        phone.select(0);
        phone.waitForGame(1);
        phone.key('5');
        phone.waitForGame(3);
        phone.waitForGame(4);
    }
}
