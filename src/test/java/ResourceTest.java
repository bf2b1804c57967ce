import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ResourceTest extends GameDriver {
    @Test
    public void everyResourceIsThere() {
        // Ranges are inclusive. IDs between the ranges are not checked.
        int[][] used = { { 65536, 65597 }, { 65600, 65607 }, { 65614, 65785 } };
        for (int[] range : used) {
            for (int id = range[0]; id <= range[1]; ++id) {
                assertNotNull("resource " + id, PuzzleGame.loadResource(id));
            }
        }
        assertTrue(PuzzleGame.texts.length >= 298);
    }

    @Test
    public void puzzlesHaveTheirPacksSizeAndAPicture() {
        // Each entry holds the first ID, the last ID and the side length of the puzzles in that
        // range.
        int[][] ranges = { { 65619, 65638, 10 }, { 65639, 65738, 15 }, { 65739, 65748, 5 }, { 65749, 65784, 15 } };
        for (int[] range : ranges) {
            for (int id = range[0]; id <= range[1]; ++id) {
                int[] rows = rows(id);
                assertEquals("size of " + id, range[2], rows.length);
                int filled = 0;
                for (int row : rows) {
                    // OR-ing the rows is zero only when the picture has no filled cell.
                    filled |= row;
                }
                assertTrue("picture of " + id, filled != 0);
            }
        }
        assertArrayEquals(new int[] { 4, 14, 31, 4, 14 }, rows(65785));
    }

    @Test
    public void fontsHoldEveryCharacterOfTheTexts() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(PuzzleGame.loadResource(65614)));
        // Skips a five-byte header before the glyph list. A space is accepted as well.
        in.skipBytes(5);
        String glyphs = in.readUTF() + " ";
        for (int i = 0; i < PuzzleGame.texts.length; ++i) {
            // Only upper-case forms are checked against the font.
            String text = PuzzleGame.texts[i].toUpperCase();
            for (int j = 0; j < text.length(); ++j) {
                assertTrue("text " + i + " needs " + text.charAt(j), glyphs.indexOf(text.charAt(j)) >= 0);
            }
        }
    }
}
