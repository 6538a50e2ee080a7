/*
 * Calls Main and GameCanvas methods directly on the running game or on a fresh GameCanvas to check
 * single rules: spawn timing and slots, draw order, clipping, reading files and the sky gradient.
 */
package air;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class RulesTest {
    @Test
    public void anEnemySpawnsOnlyAfterItsDelayAndIntoAFreeSlot() throws Exception {
        Phone.mainMenu();
        Main main = Phone.main;
        // (speed >> 5) + 1 then beats every randomScale(100), so only the delay and the slots decide.
        main.speed = 3200;
        // Slot 7 is left as the only free one.
        for (int i = 0; i < main.maxEnemies; i++) {
            main.active[i] = i != 7;
        }
        // A spawn stamped just now blocks a 1000 ms delay; a stamp of 0 lets the next call pass.
        main.lastSpawnTime = System.currentTimeMillis();
        assertFalse(main.trySpawn(1000, 1));
        main.lastSpawnTime = 0;
        assertTrue(main.trySpawn(1000, 1));
        assertTrue(main.active[7]);
        assertEquals(main.lifeSpan, main.enemyLife[7]);
        long spawned = main.lastSpawnTime;
        main.lastSpawnTime = 0;
        // With every slot now taken the call fails even with no delay, and leaves lastSpawnTime at
        // 0.
        assertFalse(main.trySpawn(0, 1));
        assertEquals(0, main.lastSpawnTime);
        assertTrue(spawned > 0);
    }

    @Test
    public void enemiesAreDrawnFromMostRemainingLifeToLeast() throws Exception {
        Phone.mainMenu();
        Main main = Phone.main;
        int[] lives = {10, 80, 0, 45, 44, 3, 70, 20, 60, 1};
        System.arraycopy(lives, 0, main.enemyLife, 0, lives.length);
        main.sortEnemies();
        // Lives sorted high to low: 80 at slot 1, 70 at 6, 60 at 8, down to 0 at slot 2 last.
        assertArrayEquals(new int[] {1, 6, 8, 3, 4, 7, 0, 5, 9, 2}, main.drawOrder);
        // A life that stepped from 1 to -1 after a speed change still takes a place of its own.
        main.enemyLife[2] = -1;
        // Filling drawOrder with 1 makes sure a stale order cannot pass.
        Arrays.fill(main.drawOrder, 1);
        main.sortEnemies();
        assertArrayEquals(new int[] {1, 6, 8, 3, 4, 7, 0, 5, 9, 2}, main.drawOrder);
    }

    @Test
    public void aSpritePastTheRightEdgeLeavesTheClipWhole() throws Exception {
        Phone.mainMenu();
        GameCanvas canvas = new GameCanvas();
        canvas.init(176, 220);
        canvas.resetTimer();
        canvas.loadSprites(11, "/pics/robot", 10);
        // 300 lies past the 176-pixel width; the clip must come back as the whole canvas.
        canvas.drawSpriteFrame(11, 10, 300, 50, 0, 0);
        assertEquals(176, canvas.graphics.getClipWidth());
        assertEquals(220, canvas.graphics.getClipHeight());
    }

    @Test
    public void aFileReadsWholeWhenItsStreamDeliversShortBlocks() throws Exception {
        Phone.mainMenu();
        GameCanvas canvas = new GameCanvas();
        assertTrue(canvas.openFile("/dat/h1.txt"));
        // The wrapper's read(byte[]) delivers at most 100 bytes per call, so readByte must keep
        // reading until the file is done and then return -1.
        canvas.inputStream = new FilterInputStream(canvas.inputStream) {
            public int read(byte[] b) throws IOException {
                return read(b, 0, 100);
            }
        };
        for (byte expected : Files.readAllBytes(Paths.get("src/main/resources/dat/h1.txt"))) {
            assertEquals(expected, canvas.readByte());
        }
        assertEquals(-1, canvas.readByte());
    }

    @Test
    public void skyGradientRunsFromTheFirstColourToTheSecondAndOnTowardsTheThird() throws Exception {
        Phone.mainMenu();
        Main main = Phone.main;
        GameCanvas game = Phone.game;
        main.buildGradient(game.packRgb(28, 51, 73), game.packRgb(255, 255, 255), game.packRgb(63, 157, 246), 10, 30);
        assertEquals(0x1c3349, main.gradientColors[0]);
        // Entry 5 is halfway from the first colour to the second: red goes from 28 to 255, so (28
        // + 255) / 2 = 141.
        game.decodeColor(main.gradientColors[5]);
        assertEquals(141, game.red);
        assertEquals(0xffffff, main.gradientColors[10]);
        int[] end = {63, 157, 246};
        // Entries 11 to 39 move each channel down or keep it, never below the third colour, and
        // entry 39 ends within a few units of it.
        for (int i = 11; i < 40; i++) {
            game.decodeColor(main.gradientColors[i - 1]);
            int[] before = {game.red, game.green, game.blue};
            game.decodeColor(main.gradientColors[i]);
            int[] now = {game.red, game.green, game.blue};
            for (int c = 0; c < 3; c++) {
                assertTrue(now[c] <= before[c] && now[c] >= end[c]);
            }
        }
        game.decodeColor(main.gradientColors[39]);
        assertEquals(63, game.red, 7);
        assertEquals(157, game.green, 4);
        assertEquals(246, game.blue, 1);
    }
}
