import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless host and drives it as a player would: keys
 * through the display, list selections through the list's command. Private game state is read
 * and set by reflection.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, SOFT_LEFT = -6, POUND = '#';

    final RR midlet;
    final RaceCanvas race;

    private Phone(RR midlet) {
        this.midlet = midlet;
        this.race = (RaceCanvas) midlet.canvas;
    }

    /** Starts the MIDlet and waits for its main menu. */
    static Phone start() {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "RR" });
        Phone phone = new Phone((RR) MIDletBridge.getCurrentMIDlet());
        phone.waitForMenu();
        return phone;
    }

    /** Starts the MIDlet again in the same host, as the phone does after an exit. */
    Phone restart() {
        try {
            Field instance = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
            instance.setAccessible(true);
            Object common = instance.get(null);
            common.getClass().getMethod("initMIDlet", new Class[] { boolean.class }).invoke(common, new Object[] { Boolean.TRUE });
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
        Phone phone = new Phone((RR) MIDletBridge.getCurrentMIDlet());
        phone.waitForMenu();
        return phone;
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits for the main menu, with the race thread, if any, ended. */
    void waitForMenu() {
        waitUntil("the main menu", new Condition() {
            public boolean met() {
                Thread thread = (Thread) value("gameThread");
                return current() instanceof List && ((List) current()).size() == 4 && race.appState == 0
                        && (thread == null || !thread.isAlive());
            }
        });
    }

    /** Waits until the game shows gameState state; a text screen also has to be drawn once. */
    void waitForGame(final int state) {
        waitUntil("game state " + state, new Condition() {
            public boolean met() {
                return current() == race && race.appState == 2 && intValue("gameState") == state
                        && (state == 3 || state == 4 || state == 5 || !flag("resetLayout"));
            }
        });
    }

    void select(int index) {
        final List list = (List) current();
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            flush();
        }
    }

    /** Presses and releases a key, and waits until the canvas has handled it. */
    void key(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    void press(int keyCode) {
        display().keyPressed(keyCode);
        flush();
    }

    void release(int keyCode) {
        display().keyReleased(keyCode);
        flush();
    }

    /** Stops the race thread, as the phone does when the canvas is hidden, to step it by hand. */
    void holdRace() {
        race.hideNotify();
        waitForRaceThreadToEnd();
    }

    void waitForRaceThreadToEnd() {
        final Thread thread = (Thread) value("gameThread");
        waitUntil("the race thread to stop", new Condition() {
            public boolean met() {
                return !thread.isAlive();
            }
        });
    }

    /** Runs updates of frameMillis each, as the race thread does. */
    void step(int frames, int frameMillis) {
        for (int i = 0; i < frames; i++) {
            set("frameDelta", (frameMillis << 10) / 1000);
            call("tick", null);
        }
    }

    /** Draws one frame through the canvas's own paint, as the phone does on a repaint. */
    Image paint() {
        Image screen = Image.createImage(race.getWidth(), race.getHeight());
        race.paint(screen.getGraphics());
        return screen;
    }

    /** Starts a new game and waits for the race after the countdown. */
    void startRace() {
        select(0);
        waitForGame(1);
        key('5');
        waitForGame(4);
    }

    /** Starts a race, stops its thread to step it by hand, and holds the accelerator. */
    void startRaceByHand() {
        startRace();
        holdRace();
        press(UP);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the events queued so far, such as a new screen, have been handled. */
    void flush() {
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        waitUntil("the key to be handled", new Condition() {
            public boolean met() {
                return done[0];
            }
        });
    }

    Object value(String name) {
        try {
            return field(name).get(race);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    int intValue(String name) {
        return ((Integer) value(name)).intValue();
    }

    boolean flag(String name) {
        return ((Boolean) value(name)).booleanValue();
    }

    void set(String name, Object value) {
        try {
            field(name).set(race, value);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    void set(String name, int value) {
        set(name, Integer.valueOf(value));
    }

    Object call(String name, Object argument) {
        try {
            Method[] methods = RaceCanvas.class.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name)) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(race, methods[i].getParameterTypes().length == 0 ? new Object[0] : new Object[] { argument });
                }
            }
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = RaceCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    interface Condition {
        boolean met();
    }

    static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 15000L;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }
}
