/*
 * Runs the MIDlet side of the game: start-up and pause, the main and settings lists, the load
 * actions behind the loading screen, the glyph images text is drawn with, and the record stores.
 * Navigation works through three fields: commandAction or the canvas sets menuScreen,
 * menuSelection and menuPrevious and then calls openMenu. openMenu shows a List for screens 0 and
 * 1 and otherwise hands the display to the canvas. On screen 7 the canvas's loader thread calls
 * runLoad and then opens menuPrevious. Load action 0 builds the texts, glyphs and backCommand that
 * the lists and later actions use.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Base of the MIDlet: start-up, the menus, the loading screen and its load actions, and the
 * record stores. Screens (menuScreen): 0 main menu, 1 settings, 7 loading screen running load
 * action menuSelection before it opens menuPrevious, 9 the game.
 */
public abstract class BaseCanvas extends MIDlet implements CommandListener {

    /**
     * Passed as the type of every List this class builds, and shared by all instances as a static.
     */
    static int listType;

    /**
     * The constructor links this canvas back to the MIDlet through its app and listener fields, so
     * the canvas can call runLoad and openMenu.
     */
    public GameCanvasBase canvas;
    public Font textFont;
    public int textColor;
    /**
     * startApp queues load action 0 only while this is below zero, so at its initial -1 the first
     * start always loads.
     */
    public int loadStage = -1;
    /**
     * Set by load action 0 when the resource /digits.bsi exists; the stream itself is not read.
     */
    public boolean useDigitSheet;
    /**
     * Indexed by character code; entries below 32 stay null, so text must first pass through
     * remapText, which turns characters outside glyphSet into '?'.
     */
    public Image[] glyphs;
    /**
     * The characters 32 to 126 in order, 95 in all, one for each glyph.
     */
    public String glyphSet;
    public int fontHeight;
    /**
     * Width of the widest glyph, never below 1.
     */
    public int charWidth;
    /**
     * Takes the values 0, 1 and 2; the settings list cycles through them.
     */
    public int difficulty;
    public Image[] arrowImages;
    public String timeSeparator = ": ";

    public int menuScreen;
    public int menuSelection;
    public int menuPrevious;

    boolean sound;
    boolean vibration;
    /**
     * Index 0 colours the arrows; index 1 is the background that transparent() removes.
     */
    private int[] colors;
    /**
     * Null until load action 0 creates it, so the settings list can only be built after that load.
     */
    private Command backCommand;

    public BaseCanvas(GameCanvasBase canvas, boolean sound, boolean vibration, int[] colors) {
        this.canvas = canvas;
        this.sound = sound;
        this.vibration = vibration;
        this.colors = colors;
        canvas.app = this;
        canvas.listener = this;
    }

    public abstract void drawProgress(Graphics graphics, int percent);

    public abstract void scaleToWidth(Gauge gauge);

    /**
     * Also runs on resume, and then openMenu shows the screen that menuScreen already holds.
     */
    public final void startApp() {
        if (loadStage < 0) {
            menuScreen = 7;
            menuSelection = 0;
            menuPrevious = 0;
        }
        openMenu();
    }

    public final void pauseApp() {
        if (canvas.appState == 2 && canvas.isRunningRace()) {
            canvas.paused = true;
            // The canvas stops the race here; repaint then draws the paused frame.
            canvas.hideNotify();
            canvas.repaint();
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public final void openMenu() {
        Display display = Display.getDisplay(this);
        if (menuScreen == 0 || menuScreen == 1) {
            // With appState 0, the canvas ignores keys and paints no progress bar.
            canvas.appState = 0;
            String[] t = canvas.texts;
            List list;
            if (menuScreen == 0) {
                // The item order matches the indices in commandAction: 0 starts a game, 1
                // continues, 2 opens settings and 3 exits.
                list = new List("", listType, new String[] { t[11], t[12], t[16], t[17] }, null);
            } else {
                String level = difficulty == 0 ? t[28] : difficulty == 1 ? t[32] : t[33];
                // One item made of label, separator and level; for example, difficulty 2 gives
                // t[24] + ": " + t[33].
                list = new List("", listType, new String[] { new StringBuffer().append(t[24]).append(timeSeparator).append(level).toString() }, null);
                list.addCommand(backCommand);
            }
            list.setCommandListener(this);
            display.setCurrent(list);
            return;
        }
        // Screen 7 makes appState 1, which shows the loading screen; any other screen, such as 9,
        // makes appState 2, the game.
        canvas.appState = menuScreen == 7 ? 1 : 2;
        // When the canvas is already shown, showNotify is called directly, so a new load starts or
        // the game resumes without changing the display.
        if (display.getCurrent() == canvas) {
            canvas.showNotify();
        } else {
            display.setCurrent(canvas);
        }
    }

    /**
     * Runs load action menuSelection; called by the canvas on its loading thread.
     */
    final void runLoad(Gauge gauge) {
        // Load action 0 comes from startApp, 1 from New game, 2 from Continue, 3 from the canvas's
        // menu command and 5 from the soft key during a race.
        switch (menuSelection) {
        case 0:
            loadTexts();
            makeGlyphs();
            useDigitSheet = getClass().getResourceAsStream("/digits.bsi") != null;
            canvas.loadSounds(gauge);
            scaleToWidth(gauge);
            // This runs after makeGlyphs because wrapText measures the glyph images; entries whose
            // width is 0 or less stay unwrapped.
            for (int i = 0; i < canvas.texts.length; i++) {
                if (canvas.points[i] > 0) {
                    canvas.texts[i] = canvas.wrapText(canvas.texts[i], canvas.points[i]);
                }
            }
            backCommand = new Command(canvas.texts[25], Command.BACK, 1);
            break;
        case 1:
            canvas.startTrack(0, gauge);
            break;
        case 2:
            // commandAction checks that this record exists before it chooses action 2.
            canvas.loadState(readRecord("game"), gauge);
            break;
        case 3:
            canvas.advanceTrack(gauge);
            break;
        case 4:
            canvas.startLoad(gauge);
            break;
        case 5:
            // The soft key sets menuPrevious to 0, so after this save the main menu opens.
            writeRecord("game", canvas.saveState(gauge));
            break;
        default:
            break;
        }
    }

    /**
     * Reads /texts.txt: one entry a line, its wrap width, a tab and the text.
     */
    private final void loadTexts() {
        // Each line holds a wrap width, a tab and the text, so "60\tHello\n" gives width 60 and
        // text "Hello".
        String all;
        try {
            all = new String(canvas.readBytes(getClass().getResourceAsStream("/texts.txt")), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return;
        }
        int count = 0;
        // Counts newline characters, so any text after the last newline is not read.
        for (int i = all.indexOf('\n'); i >= 0; i = all.indexOf('\n', i + 1)) {
            count++;
        }
        canvas.texts = new String[count];
        canvas.points = new int[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = all.indexOf('\n', start);
            // The tab is searched from the start of the line, so each line needs a tab before its
            // newline.
            int tab = all.indexOf('\t', start);
            canvas.points[i] = Integer.parseInt(all.substring(start, tab));
            canvas.texts[i] = all.substring(tab + 1, end);
            start = end + 1;
        }
    }

    /**
     * Draws one image a printable ASCII character with textFont in colour textColor,
     * and the four arrows (up, down, left, right) in colors[0].
     */
    private final void makeGlyphs() {
        StringBuffer set = new StringBuffer();
        glyphs = new Image[127];
        fontHeight = textFont.getHeight();
        for (char c = ' '; c < 127; c++) {
            set.append(c);
            // Math.max keeps the width at least 1, because createImage rejects a zero width.
            Image glyph = Image.createImage(Math.max(1, textFont.charWidth(c)), fontHeight);
            Graphics g = glyph.getGraphics();
            g.setColor(colors[1]);
            // The background is filled with colors[1] so that transparent() can clear it and leave
            // only the character.
            g.fillRect(0, 0, glyph.getWidth(), fontHeight);
            g.setColor(textColor);
            g.setFont(textFont);
            g.drawChar(c, 0, 0, Graphics.TOP | Graphics.LEFT);
            glyphs[c] = transparent(glyph);
            charWidth = Math.max(charWidth, glyph.getWidth());
        }
        glyphSet = set.toString();
        // The remap runs before the wrapping in runLoad, so wrapText and drawText never meet a
        // character without a glyph.
        for (int i = 0; i < canvas.texts.length; i++) {
            canvas.texts[i] = canvas.remapText(canvas.texts[i], glyphSet);
        }
        arrowImages = new Image[4];
        // Rounded down to an even size so that half is exact; for example, a fontHeight of 13
        // gives size 12 and half 6.
        int size = fontHeight / 2 * 2;
        int half = size / 2;
        // Each row holds three corners with the apex last: apex at top for up, at bottom for down,
        // at (0, half) for left and at (size, half) for right.
        int[][] corners = { { 0, size, size, size, half, 0 }, { 0, 0, size, 0, half, size },
                { size, 0, size, size, 0, half }, { 0, 0, 0, size, size, half } };
        for (int i = 0; i < 4; i++) {
            Image arrow = Image.createImage(size, size);
            Graphics g = arrow.getGraphics();
            g.setColor(colors[1]);
            g.fillRect(0, 0, size, size);
            g.setColor(colors[0]);
            g.fillTriangle(corners[i][0], corners[i][1], corners[i][2], corners[i][3], corners[i][4], corners[i][5]);
            arrowImages[i] = transparent(arrow);
        }
    }

    /**
     * A copy of the image with every pixel of the background colour colors[1] transparent.
     */
    private final Image transparent(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgb = new int[width * height];
        // getRGB returns ARGB values, so the alpha is masked off before the compare; pixels that
        // match become 0, which is fully transparent.
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == colors[1]) {
                rgb[i] = 0;
            }
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    public void commandAction(Command command, Displayable displayable) {
        // The menu command runs load action 3 and then returns to the game, screen 9.
        if (command == canvas.menuCommand) {
            menuScreen = 7;
            menuSelection = 3;
            menuPrevious = 9;
        } else if (command == canvas.exitCommand) {
            menuScreen = 0;
        } else if (menuScreen == 1) {
            if (command == List.SELECT_COMMAND) {
                difficulty = (difficulty + 1) % 3;
            } else {
                menuScreen = 0;
            }
        } else {
            switch (((List) displayable).getSelectedIndex()) {
            case 0:
                menuScreen = 7;
                menuSelection = 1;
                menuPrevious = 9;
                break;
            case 1:
                // Without a saved game, Continue returns before openMenu, so the same list stays
                // shown.
                if (readRecord("game") == null) {
                    return;
                }
                menuScreen = 7;
                menuSelection = 2;
                menuPrevious = 9;
                break;
            case 2:
                menuScreen = 1;
                break;
            default:
                // Index 3, Exit.
                destroyApp(true);
                notifyDestroyed();
                return;
            }
        }
        openMenu();
    }

    /**
     * Keeps data as the only record of the store name.
     */
    public final void writeRecord(String name, byte[] data) {
        try {
            try {
                // The store is deleted first so that the new data becomes record 1, the one
                // readRecord reads; a store that is absent throws here and is ignored.
                RecordStore.deleteRecordStore(name);
            } catch (Exception absent) {
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * The record of the store name, or null when there is none.
     */
    public final byte[] readRecord(String name) {
        try {
            // With createIfNecessary false, a missing store throws and the method returns null; an
            // existing store with no records also gives null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }
}
