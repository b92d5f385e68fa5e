import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the game screen: the loading screen with its progress bar, key handling shared by all
 * states, text drawn with glyph images, sprite decoding and the phone's sound and vibration.
 * appState is 0 while a menu shows, 1 on the loading screen and 2 in the game.
 */
public abstract class GameCanvasBase extends Canvas implements Runnable {

    public BaseCanvas app;
    public CommandListener listener;
    public Command menuCommand = new Command("", Command.SCREEN, 0);
    public Command exitCommand = new Command("", Command.EXIT, 0);

    public String[] texts;
    public int[] points;
    public int score;
    public int appState;
    public boolean paused;
    public int lastKey;

    private Gauge loadGauge = new Gauge(null, false, 100, 0);
    private boolean loading;
    private Random random = new Random();

    public abstract void loadSounds(Gauge progressGauge);

    public abstract void startTrack(int trackSelection, Gauge progressGauge);

    public abstract void startLoad(Gauge progressGauge);

    public abstract void advanceTrack(Gauge progressGauge);

    public abstract byte[] saveState(Gauge progressGauge);

    public abstract void loadState(byte[] savedData, Gauge progressGauge);

    public abstract boolean isRunningRace();

    public void paint(Graphics g) {
        if (appState == 1) {
            app.drawProgress(g, loadGauge.getValue());
        }
    }

    public void showNotify() {
        if (appState == 1 && !loading) {
            loading = true;
            new Thread(this).start();
        }
    }

    /**
     * Public so that the MIDlet can stop a race it pauses; RaceCanvas stops its thread here.
     */
    public void hideNotify() {
    }

    /**
     * The loader: runs the app's load action while a timer repaints the bar, then opens the
     * screen the load leads to.
     */
    public void run() {
        Timer repainter = new Timer();
        repainter.schedule(new TimerTask() {
            public void run() {
                repaint();
            }
        }, 0L, 40L);
        loadGauge.setValue(0);
        app.runLoad(loadGauge);
        repainter.cancel();
        loading = false;
        app.menuScreen = app.menuPrevious;
        app.openMenu();
    }

    /**
     * Any key resumes a paused race. During a running race a soft key stops it and saves it.
     */
    public void keyPressed(int keyCode) {
        lastKey = keyCode;
        if (appState != 2) {
            return;
        }
        if (paused) {
            paused = false;
            showNotify();
        } else if ((keyCode == -6 || keyCode == -7) && isRunningRace()) {
            hideNotify();
            app.menuScreen = 7;
            app.menuSelection = 5;
            app.menuPrevious = 0;
            app.openMenu();
        }
    }

    public final int toCommandKey(int keyCode) {
        if (keyCode == KEY_POUND) {
            return 0;
        }
        return -1;
    }

    public final byte[] readBytes(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Decodes a .bsi sprite: bytes 0-1 the offset of the first pixel byte less 2, 2-3 the width,
     * 4-5 the height, 7 the palette size, RGB triples from byte 8, then one palette index a
     * pixel. Palette entry 0 is transparent.
     */
    public final Image toImage(byte[] data) {
        int pixelStart = ((data[0] & 255) << 8 | data[1] & 255) + 2;
        int width = (data[2] & 255) << 8 | data[3] & 255;
        int height = (data[4] & 255) << 8 | data[5] & 255;
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++) {
            int index = data[pixelStart + i] & 255;
            if (index != 0) {
                int p = 8 + index * 3;
                rgb[i] = 0xFF000000 | (data[p] & 255) << 16 | (data[p + 1] & 255) << 8 | data[p + 2] & 255;
            }
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    public final String remapText(String text, String glyphSet) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            out.append(c == '\n' || glyphSet.indexOf(c) >= 0 ? c : '?');
        }
        return out.toString();
    }

    /**
     * Draws the text line by line with one glyph image a character. Anchor 17 centres each line
     * on x, 20 starts it at x and 24 ends it at x.
     */
    public final void drawText(Graphics g, String text, Image[] glyphs, int x, int y, int anchor) {
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int lineX = x;
            if (anchor == 17) {
                lineX -= textWidth(text, start, end) / 2;
            } else if (anchor == 24) {
                lineX -= textWidth(text, start, end);
            }
            for (int i = start; i < end; i++) {
                Image glyph = glyphs[text.charAt(i)];
                g.drawImage(glyph, lineX, y, Graphics.TOP | Graphics.LEFT);
                lineX += glyph.getWidth();
            }
            y += app.fontHeight;
            start = end + 1;
        }
    }

    /**
     * Breaks the text at spaces so that no line is wider than width pixels of glyphs. A word
     * wider than that keeps a line of its own.
     */
    public final String wrapText(String text, int width) {
        StringBuffer out = new StringBuffer();
        int lineWidth = 0;
        int start = 0;
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            int wordWidth = textWidth(text, start, end);
            if (start > 0 && text.charAt(start - 1) == ' ') {
                int spaceWidth = app.glyphs[' '].getWidth();
                if (lineWidth > 0 && lineWidth + spaceWidth + wordWidth > width) {
                    out.append('\n');
                    lineWidth = 0;
                } else {
                    out.append(' ');
                    lineWidth += spaceWidth;
                }
            } else if (start > 0) {
                out.append('\n');
                lineWidth = 0;
            }
            out.append(text.substring(start, end));
            lineWidth += wordWidth;
            start = end + 1;
        }
        return out.toString();
    }

    private final int textWidth(String text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += app.glyphs[text.charAt(i)].getWidth();
        }
        return width;
    }

    public final int textHeight(String text) {
        int lines = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            lines++;
        }
        return lines * app.fontHeight;
    }

    /**
     * Scales a length from the 126-pixel text width of the 128-pixel design screen to width.
     */
    public final int scalePoint(int value, int width) {
        return value * width / 126;
    }

    public final int randomInt(int n) {
        return random.nextInt(n);
    }

    public final void playSound(Object sound) {
        if (app.sound && sound != null) {
            ((Sound) sound).play(1);
        }
    }

    public final void rumble(int strength, int millis) {
        if (app.vibration) {
            Display.getDisplay(app).vibrate(millis);
        }
    }

    public final void preloadAsset(String name) {
        readBytes(getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
    }
}
