/*
 * Starts the game and checks that the first language, index 1, loaded the English menu and hint
 * texts.
 */
package air;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firePassesSplashAndLanguageMenuToMainMenu() throws Exception {
        Phone.start();
        assertEquals("Play", Phone.game.strings[1]);
        assertEquals("Exit", Phone.game.strings[5]);
        assertEquals("Steer so that the targets end under your ship.", Phone.game.strings[33]);
        assertEquals(1, Phone.game.selectedLanguage);
    }
}
