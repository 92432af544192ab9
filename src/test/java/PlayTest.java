/*
 * Plays from the main menu into the game and checks a new game, continue, the loading screen,
 * walking between fields, saving, and stopping while hidden. Results are read from GameContext and
 * GameData fields, from painted text, from a back-buffer pixel, and from records of the "rpg"
 * store that Phone.record opens. Record 12 holds one byte for each party member's
 * partyStats[i][0], record 13 holds the slot and the money, and record 14 holds partyFlags. Each
 * test calls Phone.start, which begins with an empty record store, except the test that uses
 * restart to keep it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** New game, continue, the loading screen, play and saving. */
public class PlayTest {

    /**
     * Reads one pixel at (100, 100) of the shared back buffer and drops the alpha byte, so each
     * field can be told apart by its ground color.
     */
    private static int fieldColor() {
        int[] rgb = new int[1];
        GameScreen.backBuffer.getRGB(rgb, 0, 1, 100, 100, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void newGameAsksFirstAndMarksNoProgress() throws Exception {
        // Row 1 of the menu is a new game, which first asks whether to overwrite the save, and the
        // right soft key backs out to the menu.
        Phone phone = Phone.start().toMenu().press(Phone.DOWN).press(Phone.KEY_5);
        assertTrue(phone.text().contains("Chơi mới sẽ mất hết dữ liệu"));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.text().contains("Chơi mới\n"));
        // Nothing is written while the question is declined; after a yes, record 13 starts with
        // -1, which marks no progress.
        assertNull(Phone.record(13));
        phone.press(Phone.KEY_5).press(Phone.SOFT_LEFT);
        assertEquals(-1, Phone.record(13)[0]);
        GameContext view = phone.await(30).screen.view;
        assertEquals(0, view.data.selectedSlot);
        assertEquals(1, view.partyFlags[2]);
        assertEquals(1, view.partyStats[0][0]);
        assertEquals(0, view.money);
    }

    @Test
    public void withoutTheDialogPictureNewGameSaysEmptyAndWritesNothing() throws Exception {
        Phone phone = Phone.start().toMenu();
        // A one-element array of null images replaces the dialog picture, so the new game cannot
        // start: the menu stays in state 60 and says it is empty.
        phone.screen.view.data.dialogs = new Image[1];
        phone.press(Phone.DOWN).press(Phone.KEY_5).press(Phone.SOFT_LEFT);
        assertEquals(60, phone.screen.state);
        assertTrue(phone.text().contains("Trống !"));
        assertNull(Phone.record(13));
    }

    @Test
    public void theLoadingScreenShowsAHintAndFillsItsGauge() throws Exception {
        Phone phone = Phone.start().toMenu().press(Phone.DOWN).press(Phone.KEY_5).press(Phone.SOFT_LEFT);
        // Right after the yes, the loop is in state 20, the loading screen, whose first painted
        // line is the hint heading.
        assertEquals(20, phone.screen.state);
        String text = phone.text();
        assertTrue(text.startsWith("Mẹo\n"));
        // The caption shown must be text from the hint file, read through the game's own
        // loadBytes.
        assertTrue(new String(phone.screen.view.loadBytes("data/other/hint.t", -1), "UTF-8").contains(phone.screen.view.caption));
        phone.await(30);
        // Play starts with countdown above 50.
        assertTrue(phone.screen.countdown > 50);
    }

    @Test
    public void theHeroWalksATileAKeyAndTheEdgesLeadOnOrHoldHim() throws Exception {
        Phone phone = Phone.start().toMenu().newGame();
        GameData data = phone.screen.view.data;
        // Slot 0 field ground.
        assertEquals(0x4a7a30, fieldColor());
        phone.press(Phone.RIGHT).press(Phone.UP).press(50);
        assertEquals(8, data.column);
        assertEquals(8, data.row);
        String text = phone.text();
        // The bar shows the place name and the money, 0 on a new game.
        assertTrue(text.contains("Làng Rồng") && text.contains("\n0\n"));
        // Column 14 is the east edge of slot 0, and one step right enters slot 1 at column 0.
        data.setColumn(14);
        phone.press(Phone.RIGHT);
        assertEquals(1, data.selectedSlot);
        assertEquals(0, data.column);
        // Waits so the new field is drawn into the back buffer before its color is read.
        Thread.sleep(200);
        assertEquals(0x2f5a2f, fieldColor());
        assertTrue(phone.text().contains("Rừng Trúc"));
        // Key code 52 is key 4, which steps left here and brings the hero back over the edge to
        // column 14 of slot 0.
        phone.press(52);
        assertEquals(0, data.selectedSlot);
        assertEquals(14, data.column);

        // Edges with nothing beyond hold the hero.
        data.setColumn(0);
        data.setRow(0);
        phone.press(Phone.LEFT).press(Phone.UP);
        assertEquals(0, data.selectedSlot);
        assertEquals(0, data.column);
        assertEquals(0, data.row);
        // Slot 3 at column 14 and row 19 is a corner with no field beyond, so RIGHT and DOWN leave
        // everything unchanged.
        data.selectedSlot = 3;
        data.setColumn(14);
        data.setRow(19);
        phone.press(Phone.RIGHT).press(Phone.DOWN);
        assertEquals(3, data.selectedSlot);
        assertEquals(14, data.column);
        assertEquals(19, data.row);
    }

    @Test
    public void saveShowsItsScreenAndWritesTheRecords() throws Exception {
        Phone phone = Phone.start().toMenu().newGame();
        GameContext view = phone.screen.view;
        view.money = 80000;
        view.data.selectedSlot = 2;
        view.partyFlags[2] = 5;
        view.partyStats[2][0] = 7;
        // The left soft key opens the in-game menu, whose first row is save.
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.text().contains("Lưu\n"));
        phone.press(Phone.KEY_5);
        String text = phone.text();
        // The save screen shows the place of slot 2, the level of the member whose
        // partyStats[2][0] is 7, and the money.
        assertTrue(text.contains("Lưu tiến trình") && text.contains("Địa điểm: Núi Đá") && text.contains("7Lv") && text.contains("80000"));
        // saved waits until the save bar has run out, and only then are the records complete.
        phone.saved();
        // 80000 is 0x013880, little-endian after the location.
        assertArrayEquals(new byte[] {2, (byte) 0x80, 0x38, 0x01, 0}, Phone.record(13));
        // Levels of the three members in order: 1 and 1 from the new game, and 7 set above.
        assertArrayEquals(new byte[] {1, 1, 7}, Phone.record(12));
        // partyFlags[2] set to 5 above is stored at byte 2 of record 14.
        assertEquals(5, Phone.record(14)[2]);
        assertTrue(phone.text().contains("Đã lưu"));
    }

    @Test
    public void helpFromPlayReturnsToPlayWithNothingLost() throws Exception {
        Phone phone = Phone.start().toMenu().newGame();
        GameContext view = phone.screen.view;
        view.money = 1234;
        // In the in-game menu, two rows down is help.
        phone.press(Phone.SOFT_LEFT).press(Phone.DOWN).press(Phone.DOWN).press(Phone.KEY_5);
        assertTrue(phone.text().contains("Phím mềm trái"));
        // Leaving help returns to play with the hero, pause flag, scene and money as they were.
        phone.press(Phone.SOFT_RIGHT).await(30);
        Thread.sleep(200);
        assertEquals(1, view.data.column);
        assertEquals(17, view.data.row);
        assertFalse(view.data.paused);
        assertEquals(-1, view.nextScene);
        assertEquals(1234, view.money);
        assertTrue(phone.text().contains("1234"));
    }

    @Test
    public void continueWithoutProgressIsANewGame() throws Exception {
        // KEY_5 on row 0, continue, with no progress writes the same -1 marker as a new game and
        // goes straight to play.
        Phone phone = Phone.start().toMenu().press(Phone.KEY_5);
        assertEquals(-1, Phone.record(13)[0]);
        phone.await(30);
    }

    @Test
    public void continueAfterARestartResumesTheSave() throws Exception {
        Phone phone = Phone.start().toMenu().newGame();
        GameContext view = phone.screen.view;
        view.money = 70000;
        view.partyFlags[2] = 3;
        view.partyStats[1][0] = 4;
        // One step right, then column 14 and one more step right, ends in slot 1, the field that
        // the restored game must show.
        phone.press(Phone.RIGHT);
        view.data.setColumn(14);
        phone.press(Phone.RIGHT);
        phone.press(Phone.SOFT_LEFT).press(Phone.KEY_5).saved();
        // Back to the menu, "Thoát", and the MIDlet again.
        phone.press(Phone.SOFT_LEFT).press(Phone.DOWN).press(Phone.DOWN).press(Phone.DOWN).press(Phone.KEY_5);
        // Five rows down from row 0 is exit; the key is only pressed, since the MIDlet ends before
        // any release frame.
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.DOWN);
        }
        phone.display().keyPressed(Phone.KEY_5);
        // restart keeps the record store, so continue now shows a summary of the save; the right
        // soft key declines it and two KEY_5 presses accept it.
        phone = phone.restart().toMenu().press(Phone.KEY_5);
        String text = phone.text();
        assertTrue(text.contains("Tiến trình") && text.contains("Địa điểm: Rừng Trúc") && text.contains("4Lv") && text.contains("70000"));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.text().contains("Tiếp tục\n"));
        view = phone.press(Phone.KEY_5).press(Phone.KEY_5).await(30).screen.view;
        assertEquals(1, view.data.selectedSlot);
        assertEquals(70000, view.money);
        // partyFlags[2] was saved as 3, and the game comes back with two members.
        assertEquals(2, view.partyCount);
        assertEquals(0x2f5a2f, fieldColor());
    }

    @Test
    public void playStopsWhileHidden() throws Exception {
        Phone phone = Phone.start().toMenu().newGame();
        // Starts a save and then hides the canvas while the save bar is still running.
        phone.press(Phone.SOFT_LEFT).press(Phone.KEY_5);
        Display display = Display.getDisplay(phone.midlet);
        display.setCurrent(new Form("Cuộc gọi"));
        Thread.sleep(200);
        // While hidden the loop is in state 100 and the save progress does not move.
        assertEquals(100, phone.screen.state);
        int progress = phone.screen.view.loadingProgress;
        Thread.sleep(300);
        assertEquals(progress, phone.screen.view.loadingProgress);
        display.setCurrent(phone.screen);
        // Once shown again, play resumes and the save completes.
        phone.await(30).saved();
        assertNotNull(Phone.record(13));
    }
}
