/*
 * Checks sprite decoding and text layout against one phone shared by every test in the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

    /**
     * Shared by all tests here, so no test may rely on state that another test leaves behind.
     */
    private static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.start();
    }

    @Test
    public void spritesDecodeTheirPaletteWithEntryZeroTransparent() {
        byte[] sprite = { 0, 15, 0, 3, 0, 2, 0, 3, 1, 2, 3, (byte) 255, 0, 0, 0, 0, (byte) 255, 0, 1, 2, 2, 1, 0 };
        // The decoded sprite must be 3 by 2, and palette entry zero must come out fully
        // transparent (alpha 0).
        Image image = phone.race.toImage(sprite);
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        int[] rgb = new int[6];
        // With a scan length of 3, the two rows land in rgb one after the other.
        image.getRGB(rgb, 0, 3, 0, 0, 3, 2);
        assertEquals(0, rgb[0] >>> 24);
        assertEquals(0xFFFF0000, rgb[1]);
        assertEquals(0xFF0000FF, rgb[2]);
        assertEquals(0xFF0000FF, rgb[3]);
        assertEquals(0, rgb[5] >>> 24);
    }

    @Test
    public void wrappingBreaksAtSpacesWithinTheWidthAndKeepsLineBreaks() {
        // The limit is the width of "tall tree", so that first line fits exactly.
        int width = lineWidth("tall tree");
        String wrapped = phone.race.wrapText("tall tree on the bend\nroad", width);
        String[] lines = split(wrapped);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], lineWidth(lines[i]) <= width);
        }
        assertEquals("tall tree", lines[0]);
        assertEquals("road", lines[lines.length - 1]);
        // A limit as wide as "by" forces a break at the only space.
        assertEquals("overtaken\nby", phone.race.wrapText("overtaken by", lineWidth("by")));
        assertEquals(3 * phone.midlet.fontHeight, phone.race.textHeight("a\nb\nc"));
        // A character missing from the glyph set becomes '?', while the line break is kept.
        assertEquals("?\nA", phone.race.remapText("\u00e9\nA", phone.midlet.glyphSet));
    }

    private static int lineWidth(String line) {
        int width = 0;
        for (int i = 0; i < line.length(); i++) {
            // Glyphs are indexed by character code.
            width += phone.midlet.glyphs[line.charAt(i)].getWidth();
        }
        return width;
    }

    private static String[] split(String text) {
        java.util.List<String> lines = new java.util.ArrayList<String>();
        int start = 0;
        // Unlike String.split, this keeps a trailing empty line, so "a\n" yields "a" and "".
        for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            lines.add(text.substring(start, end));
        }
        lines.add(text.substring(start));
        return lines.toArray(new String[0]);
    }
}
