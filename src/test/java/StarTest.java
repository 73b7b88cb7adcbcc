/*
 * Tests Star's menus, forms and highscore entry in the running MIDlet. The class setup waits for
 * the title, and before each test the canvas's Menu command is pressed and the menu list awaited,
 * so every test begins on the menu. The tests check the menu items and images, the title's texts
 * and blinking, the instructions and about forms, and the game over path that names, stores and
 * lists a new highscore or drops it with Back.
 */
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StarTest {

    @BeforeClass
    public static void start() {
        Host.start();
        Host.title();
    }

    @Before
    public void menu() {
        Host.press(Host.canvas, "cmdMenu");
        Host.shows(Star.menuList);
    }

    @Test
    public void startsToTheTitleScreenWithTextsAndSprites() throws Exception {
        assertEquals(3, Star.menuList.size());
        for (int i = 0; i < 3; i++) {
            // Element 0 of frmMenu is skipped, and elements 1 to 3 are the item labels.
            assertEquals(Host.strings("frmMenu")[i + 1], Star.menuList.getString(i));
            assertNotNull(Star.menuList.getImage(i));
        }
        Host.press(Star.menuList, "cmdBack");
        Host.shows(Host.canvas);
        int blink = Host.canvas.rgbOffset;
        // A change in rgbOffset shows that the host's own painting is still animating the title.
        Host.until(() -> Host.canvas.rgbOffset != blink);

        // Only after hold can frame paint the title for this test.
        Host.hold();
        List<String> texts = Host.frame();
        assertTrue(texts.toString(), texts.contains("HISCORE " + GameCanvas.hiScore));
        assertTrue(texts.toString(), texts.contains("Push key to start!"));
    }

    @Test
    public void instructionsShowTheBundleLinesAndBackReturnsToTheMenu() {
        Host.select(1);
        Form form = Host.form("frmInstructions");
        String[] strs = Host.strings("frmInstructions");
        assertEquals(Arrays.asList(strs).subList(1, strs.length), Host.texts(form));
        Host.press(form, "cmdBack");
        Host.shows(Star.menuList);
    }

    @Test
    public void aboutFillsTheMIDletPropertiesAndTheLocale() {
        Host.select(2);
        Form form = Host.form("frmAbout");
        assertEquals(Arrays.asList("Star 1.0\n", "Star developers\n", "Language: " + Star.instance.locale + "\n"), Host.texts(form));
        Host.press(form, "cmdBack");
        Host.shows(Star.menuList);
    }

    @Test
    public void aNewHighscoreIsNamedStoredAndListed() throws Exception {
        GameCanvas.score = 300;
        Star.instance.showGameOver();
        Form form = Host.form("frmEnterHighscores");
        Host.press(form, "cmdOK");
        Thread.sleep(300);
        // OK with the name left empty keeps the form on screen; the 300 ms gives the host time to
        // switch if it were going to.
        assertSame(form, Host.current());

        ((TextField) form.get(1)).setString("Ann");
        Host.press(form, "cmdOK");
        assertEquals(Arrays.asList("1. Ann 300\n"), Host.texts(Host.form("frmHighscores")));
        assertEquals(300, GameCanvas.hiScore);
        // A new table reads the store, which shows that Ann was saved and not only listed.
        assertEquals("Ann", new HighscoreTable().entries[0].name);

        GameCanvas.score = 100;
        Star.instance.showGameOver();
        Host.press(Host.form("frmEnterHighscores"), "cmdBack");
        Host.shows(Star.menuList);
        // Back on the second game over stores nothing, so place 1 stays empty.
        assertNull(Star.instance.highscores.entries[1]);
    }
}
