/*
 * Drives the game in headless MicroEmulator through Phone, from launch past the logos and the
 * sound question to the main menu, and checks the loop's state numbers, screen fields and the
 * strings that one paint draws. Each test calls Phone.start, which stops the game loop of the test
 * before, so tests share no running loop. Most steps go through press, which waits out loop frames
 * so the game sees each key down for at least one frame. toMenu answers the sound question with
 * the right soft key, so tests that start from it begin with sound off and volume 0.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** The logos, the sound question, the opening and the main menu. */
public class MenuTest {

    @Test
    public void logosThenSoundQuestion() throws Exception {
        Phone phone = Phone.start();
        // Before the first await the loop is still in state 0, and await(1) reaches the sound
        // question.
        assertEquals(0, phone.screen.state);
        phone.await(1);
        assertNotNull(phone.screen.view.otherImages[1]);
        assertTrue(phone.text().contains("Bạn muốn bật âm thanh không?"));
    }

    @Test
    public void yesTurnsSoundOnAndTheOpeningEndsInTheMenu() throws Exception {
        // The left soft key answers yes, and the opening then runs in state 11 before it moves on
        // to the menu in state 60 by itself.
        Phone phone = Phone.start().await(1).press(Phone.SOFT_LEFT);
        assertTrue(phone.screen.soundOn);
        phone.await(11);
        assertNotNull(phone.screen.images[0]);
        assertTrue(phone.text().contains("Nhấn 0 để bỏ qua"));
        phone.await(60);
        assertTrue(phone.text().contains("Tiếp tục"));
    }

    @Test
    public void noTurnsSoundOffAndKey0SkipsTheOpening() throws Exception {
        Phone phone = Phone.start().await(1).press(Phone.SOFT_RIGHT);
        assertFalse(phone.screen.soundOn);
        assertEquals(0, phone.screen.volume);
        // Key 0 pressed during the opening jumps straight to state 60 without waiting it out.
        phone.await(11).press(Phone.KEY_0);
        assertEquals(60, phone.screen.state);
    }

    @Test
    public void upAndDownMoveThroughTwoRowsAtATime() throws Exception {
        Phone phone = Phone.start().toMenu();
        // Six steps down from row 0 stop at 5, so DOWN does not wrap past the last of the six
        // rows.
        for (int i = 0; i < 6; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(5, phone.screen.view.selectedIndex);
        // Two rows show at a time, so the window starts at 4 and shows rows 4 and 5 but not row 3,
        // the help entry.
        assertEquals(4, phone.screen.view.firstVisible);
        String text = phone.text();
        assertTrue(text.contains("Thông tin\n") && text.contains("Thoát\n") && !text.contains("Trợ giúp"));
        // Going up from 5 to 2 leaves the window at 4 until the selection leaves it, then it
        // starts at the selected row.
        phone.press(Phone.UP).press(Phone.UP).press(Phone.UP);
        assertEquals(2, phone.screen.view.selectedIndex);
        assertEquals(2, phone.screen.view.firstVisible);
    }

    @Test
    public void aHeldKeyRepeats() throws Exception {
        Phone phone = Phone.start().toMenu();
        // The display is used directly so the key stays down for a whole second instead of the
        // single frame that press gives.
        phone.display().keyPressed(Phone.DOWN);
        Thread.sleep(1000);
        phone.display().keyReleased(Phone.DOWN);
        // Steps at frames 0, 6, 11, 15 and then faster: several within a second.
        assertTrue(phone.screen.view.selectedIndex >= 3);
    }

    @Test
    public void soundStepsTheVolumeAndPlaysTheMenuMusic() throws Exception {
        // Row 2 is the sound entry, and volume starts at 0 because toMenu said no to sound.
        Phone phone = Phone.start().toMenu().press(Phone.DOWN).press(Phone.DOWN);
        // Each KEY_5 adds 30 and wraps from 90 to 0, and soundOn follows whether the volume is
        // above zero.
        int[] volumes = {30, 60, 90, 0, 30};
        for (int i = 0; i < volumes.length; i++) {
            phone.press(Phone.KEY_5);
            assertEquals(volumes[i], phone.screen.volume);
            assertEquals(volumes[i] > 0, phone.screen.soundOn);
        }
        assertEquals(Player.STARTED, phone.screen.sound.player.getState());
        assertEquals(30, phone.screen.sound.volume);
        // Three more steps go 60, 90, 0, and at 0 the player is released.
        phone.press(Phone.KEY_5).press(Phone.KEY_5).press(Phone.KEY_5);
        assertNull(phone.screen.sound.player);
    }

    @Test
    public void helpShowsAboutInPages() throws Exception {
        Phone phone = Phone.start().toMenu();
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        // Row 3 is help, whose text is split into two pages that DOWN and UP turn, with the page
        // number shown as 1/2 or 2/2.
        String first = phone.press(Phone.KEY_5).text();
        assertTrue(first.contains("Phím mềm trái") && first.contains("1/2"));
        String second = phone.press(Phone.DOWN).text();
        assertTrue(second.contains("2/2") && !second.contains("Phím mềm trái"));
        assertTrue(phone.press(Phone.UP).text().contains("1/2"));
        // The right soft key leaves help and returns to the menu with help still selected.
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.text().contains("Trợ giúp"));
    }

    @Test
    public void creditsAndBack() throws Exception {
        Phone phone = Phone.start().toMenu();
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        // Row 4 opens the credits, and the right soft key returns to the menu.
        assertTrue(phone.press(Phone.KEY_5).text().contains("Example Studio"));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.text().contains("Thông tin"));
    }

    @Test
    public void exitEndsTheMIDlet() throws Exception {
        Phone phone = Phone.start().toMenu();
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.DOWN);
        }
        // Row 5 exits, so the key is only pressed, not released through press, because no loop
        // frame follows once the MIDlet is gone.
        phone.display().keyPressed(Phone.KEY_5);
        Thread.sleep(300);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(phone.midlet));
    }

    @Test
    public void hiddenAndShownAgainPausesUntilKey0() throws Exception {
        Phone phone = Phone.start().toMenu();
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(phone.midlet);
        // Showing a Form hides the game canvas, as an incoming call would.
        display.setCurrent(new javax.microedition.lcdui.Form("Cuộc gọi"));
        Thread.sleep(300);
        display.setCurrent(phone.screen);
        // Shown again, the game does not go back to the menu but waits in state 70 until key 0 is
        // pressed, which returns it to 60.
        phone.await(70);
        String text = phone.text();
        assertTrue(text.contains("Trò chơi bị gián đoạn") && text.contains("Nhấn 0 để tiếp tục"));
        phone.press(Phone.KEY_0).await(60);
    }
}
