/*
 * Tests the highscore table and the form that shows it. Each test deletes the highscores record
 * store first, so every table starts empty and any stored record comes from that test. The tests
 * check best-first order, the rule that a full table refuses a score no higher than its last, that
 * a new table reads back what an earlier one stored, and that the form lists the bundle's lines
 * while empty and one numbered line per entry after.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HighscoresTest {

    @BeforeClass
    public static void start() {
        Host.start();
    }

    @Before
    public void emptyStore() throws Exception {
        try {
            // The empty catch lets the test go on when the store does not exist yet.
            RecordStore.deleteRecordStore("highscores");
        } catch (RecordStoreNotFoundException e) {
        }
    }

    @Test
    public void ranksBestFirstAndRefusesAScoreThatDoesNotRankOnceFull() {
        HighscoreTable table = new HighscoreTable();
        short[] scores = {20, 50, 10, 40, 30};
        for (int i = 0; i < scores.length; i++) {
            assertTrue(table.isHighscore(scores[i]));
            table.addScore("p" + scores[i], scores[i]);
        }
        assertEquals("p50 p40 p30 p20 p10", names(table));
        // The table is full with 10 last, so an equal 10 is refused and 11 ranks.
        assertFalse(table.isHighscore((short) 10));
        assertTrue(table.isHighscore((short) 11));
        // 60 goes to the top and p10 drops off the end.
        table.addScore("p60", (short) 60);
        assertEquals("p60 p50 p40 p30 p20", names(table));
    }

    @Test
    public void aNewTableReadsBackWhatAnEarlierOneStored() {
        new HighscoreTable().addScore("Ann", (short) 70);
        HighscoreTable table = new HighscoreTable();
        assertEquals("Ann", table.entries[0].name);
        assertEquals(70, table.entries[0].score);
        // Only one entry was written, so place 1 reads back as null.
        assertNull(table.entries[1]);
    }

    @Test
    public void highscoresShowsTheBundleLinesWhileEmptyThenOneLineAnEntry() {
        Host.select(0);
        Form form = Host.form("frmHighscores");
        String[] strs = Host.strings("frmHighscores");
        // Element 0 of the bundle is the form's title, so the items match elements 1 onward.
        assertEquals(Arrays.asList(strs).subList(1, strs.length), Host.texts(form));
        Host.press(form, "cmdBack");
        Host.shows(Star.menuList);

        // These scores go into the table the MIDlet's own form reads, not a new one.
        Star.instance.highscores.addScore("Bo", (short) 20);
        Star.instance.highscores.addScore("Cy", (short) 90);
        Host.select(0);
        assertEquals(Arrays.asList("1. Cy 90\n", "2. Bo 20\n"), Host.texts(Host.form("frmHighscores")));
    }

    /**
     * Reads every place and fails on a null one, so the test calls it only on a full table.
     */
    private static String names(HighscoreTable table) {
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < table.entries.length; i++) {
            names.append(i > 0 ? " " : "").append(table.entries[i].name);
        }
        return names.toString();
    }
}
