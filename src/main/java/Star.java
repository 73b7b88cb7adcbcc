/*
 * Runs the game as a MIDlet: on first start it loads a locale string bundle, builds the game
 * canvas, high-score table and a localized menu, then shows the canvas and starts its thread. When
 * a game ends, showGameOver either asks for a name or jumps straight to the high-score list. A
 * confirmed name is saved on a separate thread through run. commandAction is the single listener
 * for the menu and every form, routing on the command label and the current screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class Star extends MIDlet implements Runnable, CommandListener {
    
    public static Star instance;
    
    /**
     * Static so that a second startApp call, as after a resume, skips the whole setup.
     */
    public static boolean started = false;
    
    public GameCanvas canvas;
    
    public static StringBundle strings;
    
    public static List menuList;
    
    public String locale;
    
    public Form highscoreForm;
    
    public HighscoreTable highscores;
    /**
     * Set from the name form and the game score before run is started on a new thread, which reads
     * them.
     */
    public String playerName;
    public int score;

    public void startApp() {
        if (!started) {
            instance = this;
            strings = new StringBundle();
            try {
                locale = System.getProperty("microedition.locale");
                // Keeps only the lowercased language part, so "de-DE" becomes "de"; a missing or
                // one-character property gives "en".
                locale = (locale == null || locale.length() < 2 ? "en" : locale.substring(0, 2).toLowerCase());
                // Falls back to the English bundle when no resource exists for the language; an
                // IOException while reading is only printed.
                if (!strings.loadBundle(this, "/text/" + locale + ".bin")) {
                    locale = "en";
                    strings.loadBundle(this, "/text/" + locale + ".bin");
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            canvas = new GameCanvas();
            highscores = new HighscoreTable();
            // An empty table has no first entry, so the canvas keeps its own initial hiScore.
            if (highscores.entries[0] != null) {
                canvas.hiScore = highscores.entries[0].score;
            }
            // The first string is the list title; each later string i becomes item i-1 with icon
            // /images/icon_i.png, so menu indexes 0, 1 and 2 match the cases in commandAction.
            String[] strs = strings.getStrings("frmMenu");
            menuList = new List(strs[0], List.IMPLICIT);
            try {
                for (int i = 1; i < strs.length; i++) {
                    // An icon that fails to load ends the loop and leaves the remaining items out.
                    menuList.append(strs[i], Image.createImage("/images/icon_" + i + ".png"));
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            menuList.addCommand(new Command(strings.getStrings("cmdBack")[0], Command.BACK, 2));
            menuList.addCommand(new Command(strings.getStrings("cmdExit")[0], Command.EXIT, 3));
            menuList.setCommandListener(this);
            
            Display.getDisplay(this).setCurrent(canvas);
            // The canvas runs on its own thread; started is set last so the setup runs once.
            new Thread(canvas).start();
            started = true;
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
    
    public void showGameOver() {
        // Zero scores never reach the name form; the score is narrowed to short for the table.
        if (canvas.score > 0 && highscores.isHighscore((short) canvas.score)) {
            score = canvas.score;
            String strs[] = strings.getStrings("frmEnterHighscores");
            Form enterHiForm = new Form(strs[0]);
            for (int i = 1; i < strs.length; i++) {
                // strs[1] becomes form item 0 and the text field for strs[2] becomes item 1, the
                // index commandAction reads the name from; names are limited to 12 characters.
                if (i == 2) {
                    enterHiForm.append(new TextField(strs[i], "", 12, TextField.ANY));
                } else {
                    enterHiForm.append(strs[i]);
                }
            }
            
            enterHiForm.addCommand(new Command(strings.getStrings("cmdOK")[0], Command.OK, 1));
            enterHiForm.addCommand(new Command(strings.getStrings("cmdBack")[0], Command.BACK, 2));
            enterHiForm.setCommandListener(this);
            
            Display.getDisplay(this).setCurrent(enterHiForm);
        } else {
            // Selecting the first menu entry and simulating a select shows the high-score screen
            // without user input.
            menuList.setSelectedIndex(0, true);
            commandAction(List.SELECT_COMMAND, menuList);
        }
    }
    
    /**
     * Runs on the thread started from commandAction once a non-empty name is confirmed, so the
     * save happens off the thread delivering commands; afterwards the canvas record and the
     * high-score screen are refreshed.
     */
    public void run() {
        highscores.addScore(playerName, (short)score);
        canvas.hiScore = highscores.entries[0].score;
        menuList.setSelectedIndex(0, true);
        commandAction(List.SELECT_COMMAND, menuList);
    }
    
    public void commandAction(Command comm, Displayable disp) {
        int i;
        String label = comm.getLabel();
        // A menu selection and an OK pressed on the menu both open the chosen menu entry; every
        // other command is dispatched by comparing its label with the localized texts.
        if (comm != List.SELECT_COMMAND && !(label.equals(strings.getStrings("cmdOK")[0]) && disp == menuList)) {
            if (label.equals(strings.getStrings("cmdOK")[0])) {
                // OK is only added to the name form, whose item 1 is the text field.
                playerName = ((TextField)((Form)disp).get(1)).getString().trim();
                // An empty or whitespace-only name leaves the form open and saves nothing.
                if (!playerName.equals("")) {
                    String strs[] = strings.getStrings("frmSaving");
                    Form saveForm = new Form(strs[0]);
                    for (i = 1; i < strs.length; i++) {
                        saveForm.append(strs[i]);
                    }
                    Display.getDisplay(this).setCurrent(saveForm);
                    new Thread(this).start();
                }
            } else if (label.equals(strings.getStrings("cmdBack")[0])) {
                // Back from the menu returns to the game canvas; Back from any form returns to the
                // menu.
                if (disp == menuList) {
                    Display.getDisplay(this).setCurrent(canvas);
                } else {
                    Display.getDisplay(this).setCurrent(menuList);
                }
            } else if (label.equals(strings.getStrings("cmdExit")[0])) {
                notifyDestroyed();
            }
        } else {
            i = menuList.getSelectedIndex();
            String strs[] = null;
            Form instrcForm = null;
            Form aboutForm = null;
            switch (i) {
                case 0:
                    strs = strings.getStrings("frmHighscores");
                    highscoreForm = new Form(strs[0]);
                    Highscore[] entries = highscores.entries;
                    for (i = 0; i < entries.length; i++) {
                        if (entries[i] != null) {
                            highscoreForm.append((i+1) + ". " + entries[i].name + " " + entries[i].score + "\n");
                        }
                    }
                    // With no stored scores the form stays empty, so the bundle's remaining
                    // strings are shown instead.
                    if (highscoreForm.size() == 0) {
                        for (i = 1; i < strs.length; i++) {
                            highscoreForm.append(strs[i]);
                        }
                    }
                    highscoreForm.addCommand(new Command(strings.getStrings("cmdBack")[0], Command.BACK, 2));
                    highscoreForm.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(highscoreForm);
                    break;
                case 1:
                    strs = strings.getStrings("frmInstructions");
                    instrcForm = new Form(strs[0]);
                    for (i = 1; i < strs.length; i++) {
                        instrcForm.append(strs[i]);
                    }
                    instrcForm.addCommand(new Command(strings.getStrings("cmdBack")[0], Command.BACK, 1));
                    instrcForm.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(instrcForm);
                    break;
                case 2:
                    // Each ${app.locale} in the about texts is replaced by the active language
                    // code.
                    strs = strings.getFormattedStrings("frmAbout", new String[] { "app.locale" }, new String[] { locale });
                    aboutForm = new Form(strs[0]);
                    for (i = 1; i < strs.length; i++) {
                        aboutForm.append(strs[i] + "\n");
                    }
                    aboutForm.addCommand(new Command(strings.getStrings("cmdBack")[0], Command.BACK, 1));
                    aboutForm.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(aboutForm);
                    break;
            }
        }
    }
}
