/*
 * Checks that options saved in the record store outlive an exit, since a restart in the same run
 * keeps the folder Phone chose for user.home.
 */
package air;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void optionsSavedOnExitAreReadBackByTheNextStart() throws Exception {
        Phone.mainMenu();
        GameCanvas game = Phone.game;
        assertEquals(50, game.volume);
        assertEquals(2, game.difficulty);
        Phone.choose(2, "showOptions");
        // Two steps up and one down from 50 give 60, so volume moves by 10.
        Phone.press(game.keyUp, 2);
        Phone.press(game.keyDown);
        assertEquals(60, game.volume);
        Phone.press(game.keyRight, 2);
        Phone.press(game.keyFire);
        Phone.waitFor("showMenu");
        // A second visit in the same session: its save must win over the first.
        Phone.press(game.keyFire);
        Phone.waitFor("showOptions");
        Phone.press(game.keyRight);
        // Down lowers difficulty from 2 to 1.
        Phone.press(game.keyDown);
        Phone.press(game.keyRight);
        Phone.press(game.keyFire);
        Phone.mainMenu();
        Phone.choose(5, "ended");
        Phone.mainMenu();
        assertEquals(60, Phone.game.volume);
        assertEquals(1, Phone.game.difficulty);
    }
}
