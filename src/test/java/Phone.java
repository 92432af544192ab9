import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** The game in headless MicroEmulator, played through the phone's keys. */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_0 = 48, KEY_5 = 53;

    private static Phone last;
    RPGMIDlet midlet;
    GameScreen screen;

    /** Starts the MIDlet on a new 240x320 phone with the suite's properties and an empty record store. */
    static Phone start() throws Exception {
        if (last != null) {
            // The game loop of the phone before would go on painting on the shared display.
            Field exiting = GameScreen.class.getDeclaredField("exiting");
            exiting.setAccessible(true);
            exiting.setBoolean(last.screen, true);
        }
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
                "--device", "org/microemu/device/large/device.xml", "RPGMIDlet"});
        return last = new Phone().attach();
    }

    /** Starts the MIDlet again on the same phone, whose record store stays. */
    Phone restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return attach();
    }

    private Phone attach() throws Exception {
        RPGMIDlet old = midlet;
        for (int i = 0; i < 100; i++) {
            midlet = (RPGMIDlet) MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != old && midlet.screen != null) {
                break;
            }
            Thread.sleep(50);
        }
        screen = midlet.screen;
        return this;
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Taps a key for one frame of the game loop, which acts on a key on every frame that it stays
     * down.
     */
    Phone press(int key) throws Exception {
        nextFrame();
        display().keyPressed(key);
        nextFrame();
        display().keyReleased(key);
        nextFrame();
        return this;
    }

    /** Waits until the loop's next frame has begun and handled the keys; the one before has ended. */
    private void nextFrame() throws Exception {
        Field frameStart = GameScreen.class.getDeclaredField("frameStartTime");
        frameStart.setAccessible(true);
        long start = frameStart.getLong(screen);
        for (int i = 0; i < 500 && frameStart.getLong(screen) == start; i++) {
            Thread.sleep(2);
        }
        Thread.sleep(30);
    }

    /** Waits until the main loop is in state. */
    Phone await(int state) throws Exception {
        for (int i = 0; i < 300 && screen.state != state; i++) {
            Thread.sleep(50);
        }
        if (screen.state != state) {
            throw new AssertionError("state " + screen.state + ", not " + state);
        }
        return this;
    }

    /** From the start to the main menu: the logos, sound off, the opening skipped with 0. */
    Phone toMenu() throws Exception {
        await(1).press(SOFT_RIGHT).await(11).press(KEY_0);
        return await(60);
    }

    /** From the main menu through "Chơi mới" and its question into play. */
    Phone newGame() throws Exception {
        return press(DOWN).press(KEY_5).press(SOFT_LEFT).await(30);
    }

    /** Waits until the save bar of play has run out. */
    Phone saved() throws Exception {
        for (int i = 0; i < 100 && screen.view.loadingProgress > 0; i++) {
            Thread.sleep(50);
        }
        return this;
    }

    /** A record of the game's record store, null when there is none. */
    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("rpg", true);
        try {
            return id < store.getNextRecordID() && store.getRecordSize(id) > 0 ? store.getRecord(id) : null;
        } finally {
            store.closeRecordStore();
        }
    }

    /** The text that one paint of the screen draws, a line for each string. */
    String text() throws Exception {
        final StringBuffer text = new StringBuffer();
        // MIDP's Graphics draws nothing of its own: this one keeps the strings and skips the rest.
        final Graphics g = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }
            public void drawImage(Image img, int x, int y, int anchor) {
            }
            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
            }
            public void fillRect(int x, int y, int w, int h) {
            }
            public void drawRect(int x, int y, int w, int h) {
            }
            public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
            }
            public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
            }
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
            }
            public void setColor(int rgb) {
            }
            public void setFont(Font font) {
            }
            public void setClip(int x, int y, int w, int h) {
            }
        };
        synchronized (text) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    screen.paint(g);
                    synchronized (text) {
                        text.notify();
                    }
                }
            });
            text.wait(5000);
        }
        return text.toString();
    }
}
