/*
 * Runs the game's MIDlet. startApp builds the room screen, the menu screen and the canvas once and
 * keeps them in static fields, so the canvas, the rooms and the tests all reach the same objects
 * through the class. The static mode picks which screen a frame belongs to: showScreen fills the
 * menu screen for a screen number and always ends in mode 2, while selectItem and commandAction
 * turn choices into further showScreen calls or hand control back to the canvas. After the splash
 * a background thread repaints the canvas until destroyApp clears looping. handleMessage rebuilds
 * a game from a saved byte layout, and finishGame resets the shared counters and tables first.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet the host loads by name. It owns the three screens and switches between them by mode:
 * 0 a room (LevelScreen), 1 the canvas's own screens, 2 menus and texts (MenuScreen).
 */
public class IM extends MIDlet implements CommandListener, Runnable {

    // the one running MIDlet
    protected static IM instance;
    protected static MissionCanvas canvas;
    protected static LevelScreen levelScreen;
    protected static MenuScreen menuScreen;
    /**
     * Starts at 1, so the canvas owns the frames before showScreen has ever filled a menu.
     */
    protected static int mode = 1;
    // screen numbers: 4 main menu, 5 name entry, 6 saved games, 7 pause, 8 settings, 9 help
    protected static byte currentScreen, nextScreen = 4;
    /**
     * 6 is 4 plus 2, so sound and vibration both start on; signal tests each bit on its own.
     */
    protected static byte settings = 6; // bit value 4 sound, 2 vibration
    /**
     * Filled from the OK command's label on name entry, or from the first 8 bytes of a save.
     */
    protected static String playerName = "";
    /**
     * Read from save byte 24; finishGame leaves it unchanged.
     */
    protected static byte skillLevel = 0;
    /**
     * Entries are used by position, so inserting one shifts every later index; for example
     * showScreen(5) passes texts[1], texts[15] and texts[7], which are "New game", "OK" and
     * "Back".
     */
    protected String[] texts = {
        "MAIN MENU", "New game", "Continue", "Settings", "Help", "Exit", "Select", "Back",
        "Sound", "Vibration", "PAUSED", "Main menu", "SAVED GAMES", "HELP",
        "SHAFT;4/6 walk to the doors;2/8 ride the lift;5 puzzle screen;;ROOMS;4/6 walk, 5 jump;"
            + "2 search, use terminal;2/8 on a lift: ride;0 aim, 0 again: shoot;1/3/7/9 look around;;"
            + "GOAL;Find the 36 pieces in;the rooms, then leave;through the exit door;before six hours pass.;"
            + "The right soft key;pauses the game.;",
        "OK", "", "", "Your name:", "", "", "", "",
        "Loading...", "Saved", "You got out!", "Well done.", "Score: ", "TIME IS UP", "Terminal ",
        "Terminal", "Done", "None left", "Lifts to start", "Freeze robots", "Log off",
        "Time left", "All pieces", "are found: go", "to the exit!", "Into the", "exit door", "",
        "On", "Off", "", "", "", "", "", "", "", "Delete"
    };
    /**
     * The mode that the pause menu returns to; it is saved only when screen 7 opens from the game
     * (mode 0 or 1), never from another menu.
     */
    private int pausedMode;
    /**
     * Set once by onSplashFinished, so a second call starts no second thread; cleared by
     * destroyApp to end run's loop.
     */
    private boolean looping;

    /**
     * Gives img when it is already loaded, else the image resource, or null when it is missing.
     */
    protected static Image loadImage(Image img, String name) {
        // Lets a caller cache an image in a field: passing the field back means the resource is
        // read only on the first call.
        if (img != null)
            return img;
        // Any failure, such as a missing resource, gives null, so callers must check the result
        // before drawing with it.
        try {
            return Image.createImage(name);
        } catch (Exception ex) {
            return null;
        }
    }

    protected void startApp() {
        // Only the first start builds the screens; a start after pauseApp keeps all static state
        // and just shows the canvas again.
        if (canvas == null) {
            instance = this;
            levelScreen = new LevelScreen();
            menuScreen = new MenuScreen();
            mode = 1;
            canvas = new MissionCanvas(0);
            // the canvas's showNotify repaints, which the host allows only once a screen is shown
            Display.getDisplay(this).setCurrent(new Form(""));
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        // The room screen is the only part told of the pause.
        levelScreen.onPause();
    }

    protected void destroyApp(boolean unconditional) {
        // The repaint thread stops only after its current sleep; the screens and static state stay
        // as they are.
        looping = false;
    }

    // repaints the canvas about every 80 ms; paint drives the game
    public void run() {
        while (looping) {
            canvas.repaint();
            // serviceRepaints waits until paint returns, so frames never overlap and each pass is
            // one frame plus 80 ms.
            canvas.serviceRepaints();
            try {
                Thread.sleep(80L);
            } catch (InterruptedException ex) {
            }
        }
    }

    protected void onBannerDone() {
    }

    protected void onSplashFinished() {
        // The menu is filled before the thread starts; the looping check keeps a repeated splash
        // end from starting a second thread.
        showScreen((byte) 4);
        if (!looping) {
            looping = true;
            new Thread(this).start();
        }
    }

    protected void onCopyrightShown() {
        // looping is cleared first, so the repaint thread winds down before the host learns that
        // the MIDlet is gone.
        destroyApp(true);
        notifyDestroyed();
    }

    protected void showScreen(byte screen) {
        // When pause opens from a menu (mode 2), the value saved earlier is kept, so resume still
        // goes back to the game.
        if (screen == 7 && mode != 2)
            pausedMode = mode;
        currentScreen = screen;
        nextScreen = 4;
        switch (screen) {
            case 4:
                menuScreen.initList(texts[0], new String[] { texts[1], texts[2], texts[3], texts[4], texts[5] },
                        texts[6], "", 0);
                break;
            case 5:
                menuScreen.initInput(texts[1], texts[15], texts[7]);
                break;
            case 6:
                String[] names = savedNames();
                menuScreen.initList(texts[12], names, names.length > 0 ? texts[6] : "", texts[7], 0);
                break;
            case 7:
                menuScreen.initList(texts[10], new String[] { texts[2], texts[11] }, texts[6], "", 0);
                break;
            case 8:
                menuScreen.initList(texts[3], new String[] { texts[8], texts[9] }, texts[6], texts[7], 1);
                break;
            case 9:
                menuScreen.initScroll(texts[13], texts[14], "", texts[7]);
                break;
        }
        // A number outside 4 to 9 leaves the menu screen as it was but still switches to mode 2.
        mode = 2;
    }

    public void commandAction(Command c, Displayable d) {
        // Only OK on name entry starts a game, with the label taken as the typed name; an empty
        // label is ignored, so the entry stays open.
        if (c.getCommandType() == Command.OK && currentScreen == 5) {
            if (c.getLabel().length() == 0)
                return;
            playerName = c.getLabel();
            // The previous game's state is cleared before the canvas starts level 0 in mode 1.
            finishGame();
            mode = 1;
            canvas.startLevel(0);
        } else {
            // Back and any other command go to nextScreen, which showScreen has set to the main
            // menu.
            showScreen(nextScreen);
        }
    }

    protected void selectItem(int index) {
        // Items 0 to 3 open name entry, saved games, settings and help; for example index 2 maps
        // to screen 8. Item 4, Exit, hands state 111 to the canvas instead.
        if (currentScreen == 4) {
            if (index == 4) {
                mode = 1;
                canvas.setState((byte) 111);
            } else {
                showScreen((byte) (index == 0 ? 5 : index == 1 ? 6 : index == 2 ? 8 : 9));
            }
        } else if (currentScreen == 6) {
            mode = 1;
            // A save is named by its slot store, "IM" plus the 1-based list index; for example the
            // first name gives "IM1".
            canvas.setMessage(true, "IM" + (index + 1));
        } else if (currentScreen == 7) {
            // Continue (index 0) goes back through the canvas's showNotify; Main menu shows screen
            // 4.
            if (index == 0)
                canvas.showNotify();
            else
                showScreen((byte) 4);
        }
    }

    // back to the shaft or room that the pause menu left
    protected void resume() {
        canvas.paused = false;
        mode = pausedMode;
    }

    // names of the saved players: records 1, 3, 5 and 7 of the index store
    private String[] savedNames() {
        try {
            RecordStore store = RecordStore.openRecordStore("IMM", true);
            // Records come in pairs per player, so an odd count drops the last, unpaired record;
            // for example 5 records give 2 names, read from records 1 and 3.
            String[] names = new String[store.getNumRecords() / 2];
            for (int k = 0; k < names.length; k++)
                names[k] = new String(store.getRecord(1 + k * 2));
            store.closeRecordStore();
            return names;
        } catch (Exception ex) {
            // Any store error gives an empty list, which showScreen(6) shows with no Select label,
            // only Back.
            return new String[0];
        }
    }

    protected void saveProgress() {
        canvas.saveGame();
    }

    // loads the save in the given slot store, then shows the shaft
    protected void handleMessage(String slot) {
        try {
            // Byte layout of record 1: name 0 to 7, longs at 8 and 16, skill at 24, piece order 25
            // to 152, piece count at 153, six 17-byte tile rows from 154 to 255, ints at 256 and
            // 262, then room tables from 266.
            RecordStore store = RecordStore.openRecordStore(slot, false);
            byte[] sav = store.getRecord(1);
            store.closeRecordStore();
            // The reset runs before anything is read back, so rooms that the save leaves out keep
            // empty tables.
            finishGame();
            // trim drops the padding around names shorter than 8 bytes, since it removes spaces
            // and zero bytes.
            playerName = new String(sav, 0, 8).trim();
            long saveTime = MissionCanvas.readLong(sav, 8);
            long savedStart = MissionCanvas.readLong(sav, 16);
            skillLevel = sav[24];
            MissionCanvas.solution = new byte[128];
            System.arraycopy(sav, 25, MissionCanvas.solution, 0, 128);
            MissionCanvas.puzzleCount = sav[153];
            for (int row = 0; row < 6; row++)
                System.arraycopy(sav, 154 + row * 17, MissionCanvas.tileState[row], 0, 17);
            LevelScreen.coinCount = (short) MissionCanvas.readInt(sav, 256);
            LevelScreen.speedBoosts = sav[260];
            LevelScreen.shieldBoosts = sav[261];
            LevelScreen.score = MissionCanvas.readInt(sav, 262);
            // per room: index, the three lengths, then widths, slots and kinds
            for (int i = 266; i + 4 <= sav.length;) {
                int room = sav[i];
                byte[][] rows = { new byte[sav[i + 1]], new byte[sav[i + 2]], new byte[sav[i + 3]] };
                // Each entry takes 4 header bytes plus its three lengths; for example lengths 2, 2
                // and 1 move i on by 9. The loop stops once fewer than 4 bytes remain.
                i += 4;
                for (int r = 0; r < 3; r++) {
                    System.arraycopy(sav, i, rows[r], 0, rows[r].length);
                    i += rows[r].length;
                }
                // A room whose three lengths are all 0 keeps the null tables that finishGame set.
                if (rows[0].length + rows[1].length + rows[2].length > 0) {
                    MissionCanvas.levelWidths[room] = rows[0];
                    MissionCanvas.levelSlots[room] = rows[1];
                    MissionCanvas.levelKinds[room] = rows[2];
                }
            }
            // Shifts the clock so that the time played before the save carries on from now; for
            // example 30 minutes played sets the start 30 minutes before the current time.
            MissionCanvas.startTime = System.currentTimeMillis() - (saveTime - savedStart);
            MissionCanvas.firstRun = false;
            canvas.startLevel(0);
        } catch (Exception ex) {
        }
        // Runs after a successful load and after a failed one alike.
        canvas.setMessage(false, "");
    }

    // resets the game state for a new game
    protected void finishGame() {
        MissionCanvas.solution = null;
        MissionCanvas.puzzleCount = 0;
        // Thirty empty room slots; handleMessage fills only the rooms that the save lists.
        MissionCanvas.levelSlots = new byte[30][];
        MissionCanvas.levelWidths = new byte[30][];
        MissionCanvas.levelKinds = new byte[30][];
        MissionCanvas.tileState = new byte[6][17];
        MissionCanvas.roomIndex = 0;
        MissionCanvas.currentRoom = 0;
        MissionCanvas.offsets[1] = 0;
        MissionCanvas.startTime = 0;
        MissionCanvas.firstRun = true;
        // When the player's sprite already exists, it goes back to the starting spot and facing.
        if (MissionCanvas.board != null) {
            MissionCanvas.board.setPosition(73, 31);
            MissionCanvas.board.setFlipped(false);
            MissionCanvas.board.setFrameSets(MissionCanvas.routes[0]);
        }
        LevelScreen.score = 0;
        LevelScreen.coinCount = 24;
        LevelScreen.speedBoosts = 0;
        LevelScreen.shieldBoosts = 0;
        LevelScreen.roundSize = 3;
        LevelScreen.maxRoundReached = false;
        LevelScreen.bonusAwarded1 = LevelScreen.bonusAwarded2 = LevelScreen.bonusAwarded3 = LevelScreen.bonusAwarded4 = false;
    }

    protected void restartGame() {
        showScreen((byte) 4);
    }

    // shaft -> room; side 0 is the room left of the shaft, 1 the right one
    protected void enterRoom(int room, int side) {
        // roomIndex is the shaft column, and entering a right-hand room moves it on by one; for
        // example side 1 from column 0 gives 1.
        MissionCanvas.roomIndex += side;
        mode = 0;
        levelScreen.loadLevel(room);
    }

    // room -> shaft; dir -1 left by the room's left door, 0 by its right one
    protected void changeRoom(int dir, int startCol, int endCol) {
        // Leaving by the left door puts the player at x 126, the right side of the shaft to the
        // left; leaving by the right door puts them at x 18.
        MissionCanvas.board.setPosition(dir < 0 ? 126 : 18, 31);
        // the bands of the door come in and the door gone out by
        int entry = dir < 0 ? endCol : startCol, exit = dir < 0 ? startCol : endCol;
        // Door columns pair into bands by halving, with 96 px of shaft per band; for example entry
        // 0 and exit 2 add (0 - 1) * 96 = -96.
        MissionCanvas.offsets[1] += (entry / 2 - exit / 2) * 96;
        mode = 1;
        canvas.startLevel(dir);
    }

    protected void onCoinSpent() {
        // Note 60 is middle C in playTone's numbering.
        signal(60);
    }

    protected void onItemCollected() {
        // Note 72 is an octave above the coin tone.
        signal(72);
    }

    // a short tone and/or vibration, as the settings say
    private void signal(int note) {
        // Bit 4 gates a 100 ms tone at volume 80, and bit 2 a 100 ms vibration; a tone that fails
        // is ignored, so the vibration still runs.
        if ((settings & 4) != 0) {
            try {
                Manager.playTone(note, 100, 80);
            } catch (Exception ex) {
            }
        }
        if ((settings & 2) != 0)
            Display.getDisplay(this).vibrate(100);
    }
}
