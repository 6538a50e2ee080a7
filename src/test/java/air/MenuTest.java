/*
 * Walks the main menu by item number, as Phone.choose counts right presses from the first item,
 * and checks the message screens, exit and the bounds of the two options.
 */
package air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void helpAndCreditsReadTheirFilesAndFireReturnsToTheMenu() throws Exception {
        Phone.mainMenu();
        Phone.choose(3, "showMessage");
        // The first message has at least 13 lines; right then moves to the next item, whose
        // message has one line.
        assertTrue(Phone.waitUntil(() -> Phone.game.lineCount >= 13, 2000));
        Phone.press(Phone.game.keyFire);
        Phone.waitFor("showMenu");
        Phone.press(Phone.game.keyRight);
        Phone.press(Phone.game.keyFire);
        Phone.waitFor("showMessage");
        assertTrue(Phone.waitUntil(() -> Phone.game.lineCount == 1, 2000));
        Phone.press(Phone.game.keyFire);
        Phone.waitFor("showMenu");
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.mainMenu();
        Phone.choose(5, "ended");
        // Exit leaves no thread in Main.run and the emulator no longer holds this MIDlet.
        assertNotSame(Phone.main, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void volumeStaysWithin0And100AndDifficultyWithin1And3() throws Exception {
        Phone.mainMenu();
        GameCanvas game = Phone.game;
        Phone.choose(2, "showOptions");
        // Eleven presses reach each cap from any start, as volume moves in steps of 10 and
        // difficulty in steps of 1.
        Phone.press(game.keyUp, 11);
        assertEquals(100, game.volume);
        Phone.press(game.keyDown, 11);
        assertEquals(0, game.volume);
        Phone.press(game.keyRight);
        Phone.press(game.keyUp, 3);
        assertEquals(3, game.difficulty);
        Phone.press(game.keyDown, 3);
        assertEquals(1, game.difficulty);
        Phone.press(game.keyRight);
        Phone.press(game.keyFire);
        Phone.waitFor("showMenu");
    }
}
