/*
 * Drives the game canvas frame by frame from JUnit. The class setup starts the MIDlet, waits for
 * the title, then hides the canvas so only the test paints it. Before each test the game goes back
 * to the title and its Random is reseeded. Tests tap keys, put enemies straight into the static
 * arrays, and step frames with Host until a mode, score or field reaches the expected value,
 * reading the texts each frame draws. They cover movement, shots and lock-on, the boss, lost lives
 * and continue, pause, frame pacing and the error screen.
 */
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GameCanvasTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Host.title();
        // With the canvas off screen the host stops painting it, so frames advance only when
        // Host.frame or Host.paint paints one.
        Host.hold();
        canvas = Host.canvas;
    }

    @Before
    public void title() {
        // Clears any keys a previous test may have left held.
        GameCanvas.keyState = 0;
        if (Host.get("mode") != 1) {
            // A test that ended in play or on another screen is sent back with Back, which must
            // reach the title within five frames.
            Host.press(canvas, "cmdBack");
            Host.frames(() -> Host.get("mode") == 1, 5);
        }
        ((Random) Host.field("rnd")).setSeed(2);
    }

    /** Any key on the title: STAGE n START while the ship rises, then play. */
    private static List<String> startStage() {
        key(Canvas.KEY_NUM5);
        // Returns the texts of a frame once frameCnt passes 6 in mode 999, where the STAGE n START
        // banner is drawn; play in mode 0 must follow within 30 frames.
        List<String> texts = Host.frames(() -> Host.get("mode") == 999 && GameCanvas.frameCnt > 6, 10);
        Host.frames(() -> Host.get("mode") == 0, 30);
        return texts;
    }

    private static void key(int keyCode) {
        // Pressing and releasing at once gives a single tap, unlike lockAndFire, which holds the
        // key across frames.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** Holds 0 until a lock-on marker is ready, then releases it to fire. */
    private static void lockAndFire() {
        canvas.keyPressed(Canvas.KEY_NUM0);
        // Waits up to five frames for any laserState slot to reach 22 before the release fires.
        Host.frames(() -> Arrays.stream(GameCanvas.laserState).anyMatch(s -> s == 22), 5);
        canvas.keyReleased(Canvas.KEY_NUM0);
    }

    /** Puts an enemy that stays where it is into a free slot. */
    private static void place(int slot, int x, int y) {
        // Only the kind and position are written, so the caller must pick a slot that nothing else
        // is using.
        GameCanvas.eCh[slot] = 6;
        GameCanvas.eX[slot] = x;
        GameCanvas.eY[slot] = y;
    }

    @Test
    public void playsAStageFromItsMap() {
        assertEquals(Arrays.asList("STAGE", "1", "START"), startStage().subList(0, 3));
        Host.frames(() -> Arrays.stream(GameCanvas.eCh).anyMatch(c -> c > 0), 80);
        // rows 0 to 11 of the map spawn nothing: the test's own targets stay alone
        GameCanvas.scrollY = 300;
        // Clears whatever has spawned so that only the enemies the test places can be hit.
        Arrays.fill(GameCanvas.eCh, 0);

        int x = GameCanvas.pX;
        canvas.keyPressed(Canvas.KEY_NUM2);
        Host.frame();
        canvas.keyReleased(Canvas.KEY_NUM2);
        // One frame with 2 held moves the ship 4 along pX.
        assertEquals(x + 4, GameCanvas.pX);

        place(0, GameCanvas.pX, 40);
        // A single shot from # at an enemy straight ahead scores 10 and leaves that slot's kind
        // negative.
        key(Canvas.KEY_POUND);
        Host.frames(() -> GameCanvas.score == 10, 15);
        assertTrue(GameCanvas.eCh[0] < 0);

        place(1, GameCanvas.pX + 10, 40);
        // The lock-on shot on a second enemy raises the score from 10 to 30, and the texts drawn
        // on the way include 30 and 2.
        lockAndFire();
        List<String> texts = Host.frames(() -> GameCanvas.score == 30, 20);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("30", "2")));
    }

    @Test
    public void theBossComesWhenTheMapRunsOutAndBeatenLeadsToTheNextStage() {
        startStage();
        // Setting scrollY past the map's end brings the boss on the next frame: kind 100 in slot 0
        // with 30 hit points in boss.
        GameCanvas.scrollY = -28;
        Host.frame();
        assertEquals(100, GameCanvas.eCh[0]);
        assertEquals(30, GameCanvas.boss);
        Host.frames(() -> GameCanvas.ePhase[0] > 0, 30);

        key(Canvas.KEY_POUND);
        // A shot takes one hit point and a lock-on shot takes two, from 29 to 27.
        Host.frames(() -> GameCanvas.boss == 29, 15);
        lockAndFire();
        Host.frames(() -> GameCanvas.boss == 27, 20);

        // With two points left, one lock-on ends the fight, after which the score stands at 100.
        GameCanvas.boss = 2;
        lockAndFire();
        List<String> texts = Host.frames(() -> Host.get("mode") == 4 && GameCanvas.frameCnt > 20, 40);
        assertEquals(100, GameCanvas.score);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("STAGE", "CLEAR")));
        texts = Host.frames(() -> Host.get("mode") == 999 && GameCanvas.frameCnt > 6, 60);
        assertEquals(Arrays.asList("STAGE", "2", "START"), texts.subList(0, 3));
    }

    @Test
    public void aMissTakesALifeAndTheLastOneEndsTheGameWithContinue() {
        startStage();
        // The restart point is 16 per mapDeco byte, less 32.
        int mapStart = ((byte[]) Host.field("mapDeco")).length * 16 - 32;
        // An enemy at the ship's x and at y 104 hits the ship and costs one life.
        place(0, GameCanvas.pX, 104);
        Host.frames(() -> Host.get("mode") == 999, 60);
        assertEquals(1, GameCanvas.gotLife);
        assertEquals(mapStart, GameCanvas.scrollY);

        // a miss while the boss is out restarts inside the boss fight, with its full hit points
        Host.frames(() -> Host.get("mode") == 0, 30);
        GameCanvas.scrollY = -28;
        Host.frame();
        GameCanvas.boss = 5;
        place(1, GameCanvas.pX, 104);
        Host.frames(() -> Host.get("mode") == 999, 60);
        assertEquals(0, GameCanvas.gotLife);
        // A miss during the boss fight restarts at scrollY 160, and the boss comes back with 30
        // points, not the 5 set before the miss.
        assertEquals(160, GameCanvas.scrollY);
        Host.frames(() -> GameCanvas.eCh[0] == 100, 80);
        assertEquals(30, GameCanvas.boss);

        place(1, GameCanvas.pX, 104);
        // With no lives left, the miss leads to GAME OVER in mode 3 and then to the continue
        // prompt in mode 5.
        List<String> texts = Host.frames(() -> Host.get("mode") == 3 && GameCanvas.frameCnt > 20, 30);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("GAME", "OVER")));
        Host.frames(() -> Host.get("mode") == 5, 40);
        texts = Host.frame();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("CONTINUE", "1.YES", "9.NO")));
        GameCanvas.score = 50;
        key(Canvas.KEY_NUM1);
        Host.frames(() -> Host.get("mode") == 999, 5);
        // Continuing with 1 clears the score, gives two lives and sets stage back to 0.
        assertEquals(0, GameCanvas.score);
        assertEquals(2, GameCanvas.gotLife);
        assertEquals(0, Host.get("stage"));

        // Zero lives makes the next miss end the game again.
        GameCanvas.gotLife = 0;
        Host.frames(() -> Host.get("mode") == 0, 30);
        place(1, GameCanvas.pX, 104);
        Host.frames(() -> Host.get("mode") == 5, 60);
        key(Canvas.KEY_NUM9);
        // Declining with 9 returns to the title and then opens the highscore form, which Host.form
        // waits for.
        Host.frames(() -> Host.get("mode") == 1, 5);
        Host.form("frmHighscores");
    }

    @Test
    public void pauseHoldsTheGameAndBackReturnsToTheTitle() {
        startStage();
        Host.press(canvas, "cmdPause");
        Host.frame();
        int scrollY = GameCanvas.scrollY;
        assertEquals(Arrays.asList("PAUSE"), Host.frame());
        assertEquals(scrollY, GameCanvas.scrollY);

        Host.press(canvas, "cmdContinue");
        Host.frame();
        assertFalse(Host.frame().contains("PAUSE"));
        assertEquals(scrollY - 4, GameCanvas.scrollY);

        Host.press(canvas, "cmdBack");
        Host.frames(() -> Host.get("mode") == 1, 5);
        assertTrue(Host.frame().contains("Push key to start!"));
    }

    @Test
    public void eachFrameTakes125MsFromTheEndOfTheLast() {
        Host.frame();
        long start = System.currentTimeMillis();
        for (int i = 0; i < 8; i++) {
            Host.paint();
        }
        // Host.paint keeps the game's pause, so eight frames hold at least seven 125 ms gaps, 875
        // ms in all.
        assertTrue(System.currentTimeMillis() - start >= 7 * 125);
    }

    @Test
    public void aMapThatCannotBeReadAtTheFirstStageShowsTheErrorScreen() {
        key(Canvas.KEY_NUM5);
        Host.frame();
        // the title has read the key and set up nothing yet: its map is one that does not exist
        Host.set("stage", Integer.valueOf(-1));
        Host.set("mapDeco", null);
        Host.frames(() -> GameCanvas.nowScrnNum == 4, 5);
        assertEquals(Arrays.asList("Internal Error"), Host.frame());
    }
}
