/*
 * Runs the Star MIDlet in MicroEmulator's headless host and gives tests ways to act on it and wait
 * for it. Because the host works on its own threads, most helpers poll with until, which fails the
 * test after 30 seconds. A command is pressed by finding, through Displayable's non-public
 * methods, the one whose label matches the bundle string for an id. Game frames are stepped by
 * painting the canvas into an off-screen image through a Screen that records every string drawn,
 * and GameCanvas's static fields are read and written by name.
 */
import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

/**
 * Starts Star in MicroEmulator's headless host, once a test JVM, acts as a user on its screens,
 * and steps the game's frames where a test must see each one.
 */
class Host {

    static GameCanvas canvas;

    /** The host creates and starts the MIDlet; this waits for its start to end. */
    static void start() {
        // Loads Star with the system class loader, so the test and the MIDlet see the same classes
        // and static fields, and takes the MIDlet properties from the project's JAD.
        Headless.main(new String[] {"--appclassloader", "system", "Star", "--propertiesjad", "src/main/jad/Star.jad"});
        // Star.instance.canvas is read only once started is set.
        until(() -> Star.started);
        canvas = Star.instance.canvas;
    }

    /** Waits until the sprites are loaded and the game shows its title. */
    static void title() {
        // Loading is done when loadCnt reaches imageNum.
        until(() -> canvas.loadCnt == canvas.imageNum && get("mode") == 1);
    }

    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // Polls every 5 ms.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Displayable current() {
        return Display.getDisplay(Star.instance).getCurrent();
    }

    static String[] strings(String id) {
        return Star.strings.getStrings(id);
    }

    /** Presses the command that the screen carries under the bundle's label, as its soft key does. */
    static void press(Displayable screen, String id) {
        try {
            // getCommands and getCommandListener are not public, so they are looked up and made
            // accessible.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
            commands.setAccessible(true);
            listener.setAccessible(true);
            for (Object command : (Vector) commands.invoke(screen)) {
                // Element 0 of the bundle's strings for the id is the label; the first command
                // with that label is sent to the listener on the test's thread.
                if (((Command) command).getLabel().equals(strings(id)[0])) {
                    ((CommandListener) listener.invoke(screen)).commandAction((Command) command, screen);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // Reached only when no command on the screen matched.
        fail("no " + id + " on " + screen);
    }

    /** Selects a menu item as the list's select key does. */
    static void select(int index) {
        Star.menuList.setSelectedIndex(index, true);
        // Sets the selection and sends SELECT_COMMAND straight to Star's listener, so the index
        // picks the menu item.
        Star.instance.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, Star.menuList);
    }

    /** Waits until the display shows the screen: the host sets it on its own thread. */
    static void shows(Displayable screen) {
        until(() -> current() == screen);
    }

    /** Waits until the display shows a form titled with the bundle's id, and returns it. */
    static Form form(String id) {
        until(() -> current() instanceof Form && strings(id)[0].equals(current().getTitle()));
        return (Form) current();
    }

    static List<String> texts(Form form) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < form.size(); i++) {
            // Every item is cast to StringItem, so only forms made of StringItems can be read.
            texts.add(((StringItem) form.get(i)).getText());
        }
        return texts;
    }

    /** Shows a blank screen: the host stops painting the canvas, and frame() steps the game. */
    static void hold() throws InterruptedException {
        Display.getDisplay(Star.instance).setCurrent(new Form(""));
        // Gives the host time to switch screens and stop painting before any frames are stepped.
        Thread.sleep(300);
    }

    /**
     * Paints the frame that the game thread waits for, without its 125 ms pause, then waits until
     * the thread has run up to its next frame, and returns the texts drawn.
     */
    static List<String> frame() {
        until(() -> GameCanvas.nowScrnNum != -1);
        // With preTime at Long.MAX_VALUE, the frame skips its 125 ms wait.
        GameCanvas.preTime = Long.MAX_VALUE;
        return paint();
    }

    /** Paints the frame that the game thread waits for, with its pause, and waits for the next. */
    static List<String> paint() {
        until(() -> GameCanvas.nowScrnNum != -1);
        // Each frame gets a fresh image of the canvas's size, so each list holds one frame's
        // texts.
        Screen screen = new Screen(new J2SEMutableImage(canvas.getWidth(), canvas.getHeight()));
        canvas.paint(screen);
        // The paint releases the game thread, and this waits until nowScrnNum is no longer -1 so
        // the caller sees that frame's results.
        until(() -> GameCanvas.nowScrnNum != -1);
        return screen.texts;
    }

    /** Steps frames until the condition holds, at most max of them, and returns the texts of the last. */
    static List<String> frames(BooleanSupplier condition, int max) {
        List<String> texts = frame();
        // The first frame counts as 1, so max caps the frames painted, and the condition is
        // checked after each one.
        for (int i = 1; !condition.getAsBoolean(); i++) {
            if (i == max) {
                fail("not reached in " + max + " frames; mode " + get("mode") + ", frame " + GameCanvas.frameCnt + ": " + texts);
            }
            texts = frame();
        }
        return texts;
    }

    static int get(String field) {
        // The field must hold an Integer.
        return ((Integer) field(field)).intValue();
    }

    static Object field(String field) {
        try {
            Field f = GameCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            // get(null) reads a static field only; instance fields of GameCanvas cannot be reached
            // this way.
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String field, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Draws as the host's screen does, and keeps each text drawn. */
    static class Screen extends J2SEDisplayGraphics {
        final List<String> texts = new ArrayList<String>();

        Screen(J2SEMutableImage image) {
            super((Graphics2D) image.getImage().getGraphics(), image);
        }

        public void drawString(String str, int x, int y, int anchor) {
            // Records each text before drawing it, so tests see the texts in drawing order.
            texts.add(str);
            super.drawString(str, x, y, anchor);
        }
    }
}
