/*
 * Plays whole flights through Phone, which presses keys on the shared GameCanvas and names the
 * screen by the method the Main game thread is in. The tests share one running MIDlet held in
 * Phone's static fields, so each starts from the main menu and most return there before ending.
 * Assertions read public fields that the game thread changes while the test sleeps or holds keys.
 */
package air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlightTest {
    @Test
    public void singleMissionSpawnsItsTargetsAfterFiveSecondsAndEndsFiveSecondsAfterTheLast() throws Exception {
        Phone.mainMenu();
        Phone.game.difficulty = 1;
        Phone.fly(true);
        long start = System.currentTimeMillis();
        Main main = Phone.main;
        Phone.hold('1', 3000);
        assertEquals(100, main.speed);
        int spawns = 0;
        long lastSpawn = main.lastSpawnTime;
        while (Phone.screen().equals("playLevel")) {
            if (main.lastSpawnTime != lastSpawn) {
                lastSpawn = main.lastSpawnTime;
                if (spawns++ == 0) {
                    // start is read only after fly has seen playLevel, a little after the flight
                    // began, so 100 ms is allowed below five seconds.
                    assertTrue(lastSpawn - start >= 4900);
                }
            }
            Phone.sleep(20);
        }
        long end = System.currentTimeMillis();
        assertEquals(30, spawns);
        assertTrue(end - lastSpawn >= 5000 && end - lastSpawn < 7000);
        // A single mission returns to the game-mode menu rather than to the main menu.
        Phone.leaveModeMenu();
    }

    @Test
    public void campaignFailsBackToTheMenuAndPassesThroughSixMissionsToTheWinScreen() throws Exception {
        Phone.mainMenu();
        // At the hardest level mission 6 needs 100 %, exactly what a full count gives.
        Phone.game.difficulty = 3;
        Phone.fly(false);
        Phone.abort(true);
        Phone.leaveResult();

        int[] skies = {0x1c3349, 0xffd363, 0x616e37, 0xd6e3f7, 0x1e1e1e, 0xaaaaaa};
        Phone.fly(false);
        for (int mission = 1; mission <= 6; mission++) {
            assertEquals(skies[mission - 1], Phone.main.gradientColors[0]);
            // autoMode is on only for missions 5 and 6.
            assertEquals(mission >= 5, Phone.main.autoMode);
            // The fifteenth abort of a flight counts every enemy as destroyed.
            for (int i = 1; i < 15; i++) {
                // Answering no keeps the flight going while each abort still counts.
                Phone.abort(false);
            }
            Phone.abort(true);
            Phone.waitFor("showResult");
            Phone.press(Phone.game.keyFire);
            // Missions 1 to 5 show a briefing after the result; after the sixth the win screen
            // follows instead.
            if (mission < 6) {
                Phone.waitFor("showText");
                Phone.press(Phone.game.keyFire);
                Phone.waitFor("playLevel");
            }
        }
        Phone.waitFor("showWin");
        Phone.press(Phone.game.keyFire);
        Phone.waitFor("showMenu");
    }

    @Test
    public void abortDialogSwitchesWithEveryArrowAndEndsTheFlightOnYes() throws Exception {
        Phone.fly(true);
        GameCanvas game = Phone.game;
        Phone.press('#');
        Phone.waitFor("confirmAbort");
        // Down then up switches the answer twice, back to no, so fire resumes the flight.
        Phone.press(game.keyDown);
        Phone.press(game.keyUp);
        Phone.press(game.keyFire);
        Phone.waitFor("playLevel");
        Phone.press('#');
        Phone.waitFor("confirmAbort");
        // Left, right and up switch three times, ending on yes, so fire ends this single mission.
        Phone.press(game.keyLeft);
        Phone.press(game.keyRight);
        Phone.press(game.keyUp);
        Phone.press(game.keyFire);
        Phone.leaveModeMenu();
    }

    @Test
    public void damageIsCappedAt100AndThenTheShipFallsAndTheMissionIsLost() throws Exception {
        Phone.fly(false);
        Main main = Phone.main;
        // Damage starts 5 below the cap and a shot is planted at the screen centre two steps short
        // of shotDuration; whatever that hit adds, damage must stop at 100.
        main.damage = 95;
        main.shotX[0] = Phone.game.centerX;
        main.shotY[0] = Phone.game.centerY;
        main.shotTimer[0] = main.shotDuration - 2;
        main.shooting[0] = true;
        assertTrue(Phone.waitUntil(() -> main.playerDead, 2000));
        assertEquals(100, main.damage);
        Phone.leaveResult();
    }

    @Test
    public void weaponsCycleByModeGuidedShotsUseAmmunitionAndTheBombNeedsAFullCharge() throws Exception {
        Phone.mainMenu();
        Phone.game.difficulty = 2;
        Phone.fly(false);
        Main main = Phone.main;
        GameCanvas game = Phone.game;
        assertEquals(1, main.currentWeapon);
        Phone.press('0');
        assertEquals(2, main.currentWeapon);
        Phone.hold(game.keyFire, 300);
        assertEquals(14, main.ammo[2]);
        assertTrue(main.lockOn);
        Phone.press('0');
        assertEquals(1, main.currentWeapon);
        Phone.press('9');
        assertEquals(1, main.viewMode);
        // '7' turns autoMode on, which resets viewMode to 0 and selects weapon 3; in that mode '9'
        // no longer changes the view and '0' switches between weapons 3 and 4.
        Phone.press('7');
        assertTrue(main.autoMode);
        assertEquals(0, main.viewMode);
        assertEquals(3, main.currentWeapon);
        Phone.press('9');
        assertEquals(0, main.viewMode);
        Phone.press('0');
        assertEquals(4, main.currentWeapon);
        assertTrue(Phone.waitUntil(() -> livingEnemies(main).length() > 0, 30000));
        String onScreen = livingEnemies(main);
        // Firing weapon 4 spends its charge below the full 360 and must destroy every enemy in the
        // snapshot.
        Phone.hold(game.keyFire, 200);
        assertTrue(main.ammo[4] < 360);
        for (char i : onScreen.toCharArray()) {
            assertTrue(main.destroyed[i - '0']);
        }
        int charge = main.ammo[4];
        // With the charge not full, holding fire again must raise ammo[4] rather than spend it.
        Phone.hold(game.keyFire, 200);
        assertTrue(main.ammo[4] > charge);
        Phone.press('0');
        assertEquals(3, main.currentWeapon);
        Phone.press('7');
        assertFalse(main.autoMode);
        assertEquals(1, main.currentWeapon);
        Phone.abort(true);
        Phone.leaveResult();
    }

    @Test
    public void steeringAndSpeedStayWithinTheirBounds() throws Exception {
        Phone.fly(true);
        Main main = Phone.main;
        GameCanvas game = Phone.game;
        // '2' moves steerY up to half of centerY; for a centerY of 110 the bound is -55, with a
        // tolerance of 1.
        Phone.hold('2', 3500);
        assertEquals(-(game.centerY >> 1), main.steerY, 1);
        Phone.hold(game.keyDown, 6000);
        assertEquals(game.centerY >> 1, main.steerY, 1);
        Phone.hold(game.keyLeft, 2000);
        assertEquals(-(game.centerX >> 2), main.steerX, 1);
        Phone.hold('6', 3000);
        assertEquals(game.centerX >> 2, main.steerX, 1);
        Phone.hold('1', 3000);
        assertEquals(100, main.speed);
        Phone.hold('3', 6000);
        assertEquals(10, main.speed);
        Phone.abort(true);
        Phone.leaveModeMenu();
    }

    /** The slots of the enemies alive on screen that will not reach the player within a second. */
    static String livingEnemies(Main main) {
        String slots = "";
        for (int i = 0; i < main.maxEnemies; i++) {
            // An empty string means no such enemy, which the caller's length check waits on.
            if (main.active[i] && !main.destroyed[i] && main.enemyLife[i] > 30) {
                slots += i;
            }
        }
        return slots;
    }
}
