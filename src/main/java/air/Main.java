/*
 * Runs a first-person air combat game on a MIDP device. startApp puts a GameCanvas on screen and
 * starts a thread whose run calls runGame; runGame loads images, plays the splash, reads saved
 * options and then stays in the main menu loop until Exit, after which the MIDlet is destroyed.
 * Every screen is a loop that draws through the canvas, flushes the frame, throttles, and then
 * polls the canvas key state, so all of the game logic runs on that one worker thread. playLevel
 * drives a mission frame by frame, sharing the instance fields below with helpers that spawn,
 * order, aim, move and draw enemies held in per-slot arrays of length maxEnemies. It returns a
 * percentage of targets destroyed or -1, and showCampaign compares that value against a rising
 * pass mark to chain six missions.
 */
package air;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/* Application's main class */
public class Main extends MIDlet implements Runnable {
    public GameCanvas game;
    public Display display;

    // Sky gradient colors built by buildGradient
    int[] gradientColors;
    /**
     * Number of load steps that drawLoading divides the progress bar by; loadImages sets it before
     * loading and resets loadedCount to 0.
     */
    int loadTotal;
    /**
     * Incremented by drawLoading after each frame it draws.
     */
    int loadedCount;
    /**
     * Red channel of the menu backdrop, recomputed by drawBackdrop each frame from a cosine of the
     * clock.
     */
    int red;
    // Selected weapon slot (1-4)
    int currentWeapon;
    /**
     * Per slot, set when a weapon or the bomb kills the enemy and cleared on spawn; the slot keeps
     * counting its life down and is drawn as a blast instead of the enemy until that life reaches
     * 0.
     */
    boolean[] destroyed;
    /**
     * Per-slot life, set to lifeSpan at spawn and lowered every frame. It doubles as distance: a
     * high value means a far enemy, drawEnemy gets half of it as the distance that shrinks the
     * sprite, and the slot is freed once the life reaches 0 or below.
     */
    int[] enemyLife;
    /**
     * Per-slot flag for an enemy shot in flight; updateTrail clears it once shotTimer has reached
     * shotDuration, and a hit on the player clears it too.
     */
    boolean[] shooting;
    /**
     * Per-slot history of trailLength shot positions as x,y pairs, oldest at index 0 and newest at
     * the end, shifted one place per frame by updateTrail.
     */
    int[][][] shotTrails;
    int[] enemyState;
    /**
     * Per-slot enemy kind taken from spawnTypes; drawEnemy picks images by it, and only kinds 1, 4
     * and 6 open fire in playLevel.
     */
    int[] enemyType;
    /**
     * Slot-in-use flag; freeSlot hands out the lowest index that is false, and the other per-slot
     * arrays only describe a live enemy while it is true.
     */
    boolean[] active;
    // Damage taken, the player is destroyed at 100
    int damage;
    /**
     * Set when damage reaches 100 or an abort is confirmed; it stops input and makes playLevel
     * return -1.
     */
    boolean playerDead;
    /**
     * Frames since damage reached 100; it shrinks the player's blast image and ends the mission
     * once it passes lifeSpan.
     */
    int explosionTimer;
    /**
     * Set for the next pass when the action key is read with weapon 1 or 3, cleared after every
     * flush, and read by the laser hit test and drawAim.
     */
    boolean firing;
    /**
     * True while a guided shot from weapon 2 is in flight. A hit on the target, or drawShotTrail
     * running out of laserTimer, clears it, and no new guided shot can be fired while it is set.
     */
    boolean lockOn;
    /**
     * Positions of the guided shot, laid out like one slot of shotTrails.
     */
    int[][] laserTrail;
    /**
     * Flight speed from 10 to 100, starting at 50; it sets how fast enemies approach, how often
     * they spawn and how fast particles move.
     */
    int speed;
    /**
     * Auto mode uses weapons 3 and 4 and the transforming sprite; manual mode uses weapons 1 and
     * 2.
     */
    boolean autoMode;
    // View mode, toggled with key 9
    int viewMode;
    // Ammunition
    int[] ammo;
    /**
     * Smallest Manhattan distance found so far while choosing the guided shot's target.
     */
    int nearestDistance;
    /**
     * Per-slot frame, 0 or 1, flipped on every aimAt call for type 4 enemies so that their two
     * images alternate each frame.
     */
    int[] animFrame;
    /**
     * Four enemy types for the mission; trySpawn indexes it with randomScale(4), and a type may
     * appear more than once.
     */
    int[] spawnTypes;
    /**
     * Offset into the robot sprite frames drawn by drawTransform. Entering auto mode stops at 9,
     * and in manual mode a value of 0 or less lets playLevel draw the plain ship again.
     */
    int transformFrame;
    /**
     * Time of the last successful spawn; trySpawn refuses to spawn until its delay has passed from
     * this moment.
     */
    long lastSpawnTime;
    /**
     * Highest weapon number reached when cycling in auto mode, after which the weapon wraps back
     * to 3.
     */
    int maxWeapon;
    /**
     * Starting life of each enemy, and also the frame count after which a dead player's mission
     * ends.
     */
    int lifeSpan;
    /**
     * Number of points kept for each shot trail; the trail arrays are sized from it in the
     * constructor.
     */
    int trailLength;
    /**
     * Frames an enemy shot flies; it can only hit the player once its timer has reached two less
     * than this.
     */
    int shotDuration;
    /**
     * Size of every per-slot array; those arrays are allocated in the constructor, so changing
     * this later would not resize them.
     */
    int maxEnemies = 10;
    /**
     * Slot index chosen for the guided shot, or -1 when no living enemy was in range.
     */
    int target;
    /**
     * Count of '#' presses in the current mission; playLevel resets it at the start and checks it
     * when an abort is confirmed.
     */
    int hashPresses;
    /**
     * Number of particles. The particle arrays are twice this long because each particle uses an
     * even index for its point and the next odd index for the far end of a streak.
     */
    int particleCount;
    // Enemy indices sorted by remaining life
    int[] drawOrder;
    /**
     * Milliseconds per transform animation frame in drawTransform.
     */
    int timerRate;
    /**
     * Time of the last mode switch with key 7, used as the clock origin for drawTransform.
     */
    long modeSwitchTime;
    /**
     * Per-slot frames since the enemy fired, from 0 up to shotDuration; it also spreads the two
     * dots of each trail point apart.
     */
    int[] shotTimer;
    /**
     * Frames of ship shake left after a hit. While it is above 0 a passing enemy cannot deal
     * collision damage again, although shots still can.
     */
    int shakeTimer;
    /**
     * Frames the guided shot has left, 30 when fired; it also sets how far apart its trail dots
     * and lines are drawn.
     */
    int laserTimer;
    /**
     * Per-slot facing, set by aimAt to the opposite of the player's heading: -2, 0 or 2
     * horizontally and -1, 0 or 1 vertically.
     */
    int[] enemyDirX;
    int[] enemyDirY;
    /**
     * Per-slot screen position, recomputed each frame from the screen center and the offsets
     * below.
     */
    int[] enemyX;
    int[] enemyY;
    /**
     * Per-slot position relative to the screen center. X grows to the right and Y grows upwards,
     * and steering shifts both each frame.
     */
    int[] enemyOffsetX;
    int[] enemyOffsetY;
    /**
     * Per-slot head of the enemy shot, in screen pixels.
     */
    int[] shotX;
    int[] shotY;
    /**
     * Steering offsets. Keys move them by 2 per frame, within about ±centerX/4 and ±centerY/2, and
     * a dead ship lowers steerY by 1 per frame. cursorX is centerX + steerX and cursorY is centerY
     * - steerY.
     */
    int steerX;
    int steerY;
    /**
     * Cursor offset from the screen center, stored by aimAt when it updates the player's heading.
     */
    int aimDeltaX;
    int aimDeltaY;
    /**
     * Direction keys seen in the current pass: hDir is -2 or 2, and vDir is 1 for up and -1 for
     * down. Both are reset to 0 after every flush.
     */
    int hDir;
    int vDir;
    /**
     * Player sprite heading from aimAt: -2, 0 or 2 horizontally and -1, 0 or 1 vertically.
     */
    int headingX;
    int headingY;
    /**
     * Aim square position, eased a quarter of the way towards its goal each frame in playLevel.
     */
    int aimX;
    int aimY;
    /**
     * Head of the guided shot, in screen pixels.
     */
    int laserX;
    int laserY;
    /**
     * Screen position of the player's ship, including any shake.
     */
    int cursorX;
    int cursorY;
    /**
     * Particle positions in world units, projected each frame by game.projectPoint into
     * particleScreenX and particleScreenY.
     */
    int[] particleX;
    int[] particleY;
    int[] particleZ;
    int[] particleScreenX;
    int[] particleScreenY;
    /**
     * Per-frame particle motion. drawParticles rewrites X and Y while walking the particles, so
     * each particle moves by the values the previous one left behind.
     */
    int particleDX;
    int particleDY;
    int particleDZ;
    /**
     * Horizon height under the current particle, used to keep ground details below it.
     */
    int horizonY;
    /**
     * Horizontal position of the sky image, wrapped by drawScene into the range from 0 up to
     * screenWidth plus the image width.
     */
    int skyX;
    /**
     * Vertical shift of the sky image that follows the tilted horizon at skyX.
     */
    int skyOffsetY;

    /**
     * Field initializers such as maxEnemies = 10 run before this body, so every per-slot array
     * below gets 10 entries.
     */
    public Main() {
        this.ammo = new int[5];
        this.headingX = 0;
        this.headingY = 0;
        this.trailLength = 8;
        this.maxWeapon = 4;
        this.timerRate = 120;
        // trailLength is assigned above first, so laserTrail here and shotTrails below get 8
        // points each.
        this.laserTrail = new int[this.trailLength][2];
        this.hashPresses = 0;
        this.lifeSpan = 80;
        this.drawOrder = new int[this.maxEnemies];
        this.animFrame = new int[this.maxEnemies];
        this.enemyOffsetX = new int[this.maxEnemies];
        this.enemyOffsetY = new int[this.maxEnemies];
        this.enemyType = new int[this.maxEnemies];
        this.enemyState = new int[this.maxEnemies];
        this.enemyLife = new int[this.maxEnemies];
        this.enemyX = new int[this.maxEnemies];
        this.enemyY = new int[this.maxEnemies];
        this.enemyDirX = new int[this.maxEnemies];
        this.enemyDirY = new int[this.maxEnemies];
        this.shotTimer = new int[this.maxEnemies];
        this.shotX = new int[this.maxEnemies];
        this.shotY = new int[this.maxEnemies];
        this.shotTrails = new int[this.maxEnemies][this.trailLength][2];
        this.destroyed = new boolean[this.maxEnemies];
        this.active = new boolean[this.maxEnemies];
        this.shooting = new boolean[this.maxEnemies];
        this.loadTotal = 0;
        this.loadedCount = 0;
        this.particleCount = 20;
        this.particleDX = 0;
        this.particleDY = 0;
        this.particleDZ = 0;
        this.horizonY = 0;
        // 20 particles double to 40 entries per array: even indices hold points and odd ones hold
        // streak ends.
        this.particleX = new int[this.particleCount << 1];
        this.particleY = new int[this.particleCount << 1];
        this.particleZ = new int[this.particleCount << 1];
        this.particleScreenX = new int[this.particleCount << 1];
        this.particleScreenY = new int[this.particleCount << 1];
        this.spawnTypes = new int[4];
        // 40 entries match the 10 + 30 steps that playLevel passes to buildGradient, and drawScene
        // reads all 40 of them.
        this.gradientColors = new int[40];
        this.skyX = 88;
        this.skyOffsetY = 0;
        this.shotDuration = 30;
    }

    /**
     * Reads the volume from record 1 and the difficulty from record 2 of the "Options" store into
     * the canvas, the same order saveOptions writes them. If the first record reads as "null", the
     * canvas values stay as they were. The store is closed on both paths.
     */
    void loadOptions() {
        // Read additional options
        this.game.openRecordStore("Options");
        if (this.game.readRecord(1) == "null") {
            this.game.closeRecordStore();
            return;
        }
        this.game.volume = Integer.parseInt(this.game.readRecord(1));
        this.game.difficulty = Integer.parseInt(this.game.readRecord(2));
        this.game.closeRecordStore();
    }

    /**
     * Runs on the worker thread from start to exit. It sets up the canvas at its current size,
     * loads the shared images, shows the splash, loads the menu assets, lets loadOptions override
     * the canvas volume and difficulty before any menu shows them, then runs the main menu; when
     * showMenu returns, the MIDlet is destroyed.
     */
    public void runGame() {
        this.game.init(this.game.getWidth(), this.game.getHeight());
        this.game.resetTimer();
        // Slots 1 and 2 hold the text box and the title, used by the splash, every menu and most
        // message screens, so they load before anything is drawn.
        this.game.loadImage(1, "/pics/box");
        this.game.loadImage(2, "/pics/title");
        // Show splash
        this.game.showSplash("/pics/mf", 4000);
        this.showSplash();
        // Load menu
        this.game.loadImage(0, "/pics/menu");
        this.game.selectLanguage(1, true);
        // Read additional options
        this.loadOptions();
        // Show main menu
        this.showMenu();
        this.destroyApp(true);
    }

    /**
     * Loads all game images once behind the loading screen, then loops one frame at a time over
     * five items whose labels are strings[1] to strings[5]. Left and right move the selection
     * within 1 to 5, and the action key runs the chosen screen and comes back here afterwards.
     * Only Exit ends the loop and returns to runGame.
     */
    void showMenu() {
        // Main menu cycle
        boolean quit = false;

        // Total number of menu items
        int itemCount = 5;

        // Current selection number
        int selected = 1;

        this.loadImages();
        // Draw all frames until Exit item is selected
        while (!quit) {
            // Requested every frame, so after a sub-screen stops track 0 the menu asks for it
            // again on the next pass.
            this.game.setSoundPlaying(0, true);
            // Draw background of all screens
            this.drawBackdrop();

            // Title
            this.game.drawImageAnchored(2, this.game.centerX, 4, 17);

            // Box
            this.game.drawImageAnchored(1, this.game.centerX, this.game.screenHeight - 22, 3);
            // The label below uses anchor 33, BOTTOM|HCENTER in MIDP Graphics terms, and its y
            // adds half the font height so the text sits centered on the box at screenHeight - 22.
            this.game.graphics.setColor(255, 255, 255);

            // Menu item
            this.game.queueDrawString(1, this.game.centerX, this.game.screenHeight - 22 + (this.game.font.getHeight() >> 1),
                    this.game.strings[selected], 33);

            // Draw left navigation arrow
            if (selected > 1) {
                // Each arrow is shown only when a further item exists in that direction.
                this.game.drawHorizontalArrow(10, this.game.screenHeight - 22, true);
            }

            // Draw right navigation arrow
            if (selected < itemCount) {
                this.game.drawHorizontalArrow(this.game.screenWidth - 10, this.game.screenHeight - 22, false);
            }

            // Render
            this.game.flushFrame();
            this.game.throttleFrame(this.game.menuFrameDelay);

            // Keys are tested after the frame is shown, so the action applies to the label the
            // player just saw.
            if (this.game.isActionKeyHeld()) {
                // Clearing the action keys stops the same press from also counting in the first
                // frame of the screen opened next.
                this.game.clearActionKeys();
                // Stop the music track
                this.game.stopSound(0);
                this.game.wipeOffset = this.game.screenWidth;
                // Start game
                if (selected == 1) {
                    this.showLevelSelect();
                } // Options
                else if (selected == 2) {
                    this.showOptions();
                } // Help
                else if (selected == 3) {
                    // The help and credits files are picked by language, as "/dat/h" or "/dat/a"
                    // followed by the language number and textSuffix.
                    this.game.showMessage(new StringBuffer().append("/dat/h").append(this.game.selectedLanguage).append(this.game.textSuffix).toString(), 1);
                } // Credits
                else if (selected == 4) {
                    this.game.showMessage(new StringBuffer().append("/dat/a").append(this.game.selectedLanguage).append(this.game.textSuffix).toString(), 0);
                } // Exit
                else if (selected == 5) {
                    quit = true;
                }
                // wipeOffset is set to the full width again after the sub-screen returns, just as
                // it was before entering it.
                this.game.wipeOffset = this.game.screenWidth;
            }

            // When left navigation key pressed
            if (this.game.isKeyHeld(this.game.keyLeft)) {
                // Clearing the key makes each press move exactly one item, even if the key is
                // still held on the next frame.
                this.game.clearKey(this.game.keyLeft);
                if (selected > 1) {
                    --selected;
                }
            }

            // When right navigation key pressed
            if (this.game.isKeyHeld(this.game.keyRight)) {
                this.game.clearKey(this.game.keyRight);
                if (selected < itemCount) {
                    ++selected;
                }
            }
        }
    }

    /**
     * Second-level menu with Campaign, Single mission and Back. Single mission comes back here
     * afterwards, while Campaign and Back both leave to showMenu.
     */
    void showLevelSelect() {
        // Game mode selection menu cycle
        boolean quit = false;

        // Total number of menu items
        int itemsCount = 3;

        // Current selection number
        int selectedItem = 1;
        // Draw all frames until Back item is selected
        while (!quit) {
            this.game.setSoundPlaying(0, true);
            // Draw background of all screens
            this.drawBackdrop();

            // Title
            this.game.drawImageAnchored(2, this.game.centerX, 4, 17);

            // Box
            this.game.drawImageAnchored(1, this.game.centerX, this.game.screenHeight - 22, 3);
            this.game.graphics.setColor(255, 255, 255);

            // Menu items
            if (selectedItem == 3) {
                // Back reuses strings[14], the same label the options screen uses for Exit; items
                // 1 and 2 show strings[7] and strings[8].
                this.game.queueDrawString(1, this.game.centerX, this.game.screenHeight - 22 + (this.game.font.getHeight() >> 1),
                        this.game.strings[14], 33);
            } else {
                this.game.queueDrawString(1, this.game.centerX, this.game.screenHeight - 22 + (this.game.font.getHeight() >> 1),
                        this.game.strings[6 + selectedItem], 33);
            }

            // Draw left navigation arrow
            if (selectedItem > 1) {
                this.game.drawHorizontalArrow(10, this.game.screenHeight - 22, true);
            }

            // Draw right navigation arrow
            if (selectedItem < itemsCount) {
                this.game.drawHorizontalArrow(this.game.screenWidth - 10, this.game.screenHeight - 22, false);
            }

            // Render
            this.game.flushFrame();
            this.game.throttleFrame(this.game.menuFrameDelay);

            if (this.game.isActionKeyHeld()) {
                this.game.clearActionKeys();
                // Stop the music track
                this.game.stopSound(0);
                this.game.wipeOffset = this.game.screenWidth;
                // Campaign
                if (selectedItem == 1) {
                    // quit is set before the campaign starts, so when showCampaign returns, after
                    // a failure or after the win screen, control goes straight back to the main
                    // menu.
                    quit = true;
                    this.showCampaign();
                } // Single mission
                else if (selectedItem == 2) {
                    // Passing mission 0 makes showText title the briefing with strings[8] instead
                    // of a mission number.
                    this.showText(this.game.strings[33], 0);
                    // The returned percentage is discarded here.
                    this.playLevel(0);
                    this.game.wipeOffset = this.game.screenWidth;
                } // Back
                else if (selectedItem == 3) {
                    quit = true;
                }
            }

            // When left navigation key pressed
            if (this.game.isKeyHeld(this.game.keyLeft)) {
                this.game.clearKey(this.game.keyLeft);
                if (selectedItem > 1) {
                    --selectedItem;
                }
            }

            // When right navigation key pressed
            if (this.game.isKeyHeld(this.game.keyRight)) {
                this.game.clearKey(this.game.keyRight);
                if (selectedItem < itemsCount) {
                    ++selectedItem;
                }
            }
        }
    }

    /**
     * Recreates the store so that the two saveRecord calls land in an empty store in the order
     * loadOptions reads them: volume as record 1 and difficulty as record 2.
     */
    void saveOptions() {
        // Delete additional options
        this.game.deleteRecordStore("Options");
        // Save additional options
        this.game.openRecordStore("Options");
        this.game.saveRecord(Integer.toString(this.game.volume));
        this.game.saveRecord(Integer.toString(this.game.difficulty));
        this.game.closeRecordStore();
    }

    /**
     * Plays the splash on image slot 0 in three phases: an arc that closes over 91 frames, a hold
     * of up to 4 seconds, and an arc that sweeps out again. It then blanks the screen for a second
     * and frees the image.
     */
    void showSplash() {
        this.game.loadImage(0, "/pics/splash");
        int mult = 0;
        // mult runs 0, 4, ..., 360, so this loop draws 91 frames of 40 ms each while the arc's
        // sweep argument falls from 360 to 0.
        while (mult <= 360) {
            if (this.game.isActionKeyHeld()) {
                this.game.clearActionKeys();
                // Skip to the end of the animation
                mult = 360;
                // After a skip, this pass draws the arc with sweep 0, then mult becomes 364 and
                // the loop ends. Main's own draw helpers return early while drawEnabled is false,
                // so it is forced on here.
                this.game.drawEnabled = true;
            }

            this.game.drawImageAnchored(0, this.game.centerX, this.game.centerY, 3);
            this.game.drawImageAnchored(2, this.game.centerX, this.game.screenHeight - 26, 3);
            // Draw progress circle
            this.game.drawArc(true, this.game.centerX, this.game.centerY, 300, 300, 90, 360 - mult);
            this.game.flushFrame();
            this.game.throttleFrame(40);
            mult += 4;
        }

        this.game.drawEnabled = true;
        this.game.drawImageAnchored(0, this.game.centerX, this.game.centerY, 3);
        this.game.drawImageAnchored(2, this.game.centerX, this.game.screenHeight - 26, 3);
        this.game.flushFrame();
        // The loop below spins on the clock and the key state; the non-short-circuit & evaluates
        // both operands on every pass.
        long startupTimer = System.currentTimeMillis();
        // Wait up to 4 seconds or until a key is pressed
        while ((System.currentTimeMillis() - startupTimer) < 4000L & !this.game.isActionKeyHeld()) {
        }

        // Clears the key that may have ended the wait, so the closing animation and the menu do
        // not see it; the closing loop itself cannot be skipped.
        this.game.clearActionKeys();
        mult = 0;
        while (mult <= 360) {
            // Splash screen
            this.game.drawImageAnchored(0, this.game.centerX, this.game.centerY, 3);
            this.game.drawImageAnchored(2, this.game.centerX, this.game.screenHeight - 26, 3);
            // Draw progress circle
            this.game.drawArc(true, this.game.centerX, this.game.centerY, 300, 300, 90, -mult);
            this.game.flushFrame();
            this.game.throttleFrame(40);
            mult += 4;
        }

        this.game.drawEnabled = true;
        this.game.clearScreen();
        this.game.flushFrame();
        this.game.delay(1000);
        // Dropping slot 0 and hinting the collector releases the splash before runGame loads the
        // menu picture into the same slot.
        this.game.images[0] = null;
        System.gc();
    }

    public static void noop() {
    }

    /**
     * Loads every game asset into fixed canvas slots and redraws the loading bar after each one.
     * The slot numbers are used directly elsewhere: 12 to 21 and 37 to 42 are enemy images for
     * drawEnemy, 22 is the blast, 23 the cockpit and 24 the weapon strip for drawCockpit, 25 the
     * trail dot, 26, 27 and 31 are sky pictures for drawScene, and 28 to 30 and 33 are ground
     * pictures for drawParticles.
     */
    void loadImages() {
        this.loadTotal = 35;
        this.loadedCount = 0;

        this.game.loadImage(8, "/pics/laser1");
        this.drawLoading();
        this.game.loadImage(9, "/pics/laser2");
        this.drawLoading();

        // Player's ship
        this.game.loadSprites(10, "/pics/air", 1);
        this.drawLoading();

        // Slot 10 above holds the player's ship frames 1 to 9, which drawEnemy picks by heading;
        // slot 11 holds the robot frames that drawTransform draws as 9 plus transformFrame.
        this.game.loadSprites(11, "/pics/robot", 10);
        this.drawLoading();

        // Enemies
        this.game.loadImage(12, "/pics/h1");
        this.drawLoading();
        this.game.loadImage(13, "/pics/h2");
        this.drawLoading();
        this.game.loadImage(14, "/pics/b1");
        this.drawLoading();
        this.game.loadImage(15, "/pics/b2");
        this.drawLoading();
        this.game.loadImage(16, "/pics/b3");
        this.drawLoading();
        this.game.loadImage(17, "/pics/s1");
        this.drawLoading();
        this.game.loadImage(18, "/pics/s2");
        this.drawLoading();
        this.game.loadImage(19, "/pics/a1");
        this.drawLoading();
        this.game.loadImage(20, "/pics/a2");
        this.drawLoading();
        this.game.loadImage(21, "/pics/a3");
        this.drawLoading();

        // Explosion
        this.game.loadImage(22, "/pics/explo");
        this.drawLoading();

        // Cockpit
        this.game.loadImage(23, "/pics/cockpit");
        this.drawLoading();

        // Weapon slots
        this.game.loadImage(24, "/pics/arm");
        this.drawLoading();

        // Shadow
        this.game.loadImage(25, "/pics/shadow");
        this.drawLoading();

        // Sky
        this.game.loadImage(26, "/pics/weather");
        this.drawLoading();

        // Levels
        this.game.loadImage(27, "/pics/moon");
        this.drawLoading();
        // drawParticles draws ground details from slot 28 + level - 1, so missions 1, 2, 3 and 6
        // use slots 28, 29, 30 and 33.
        this.game.loadImage(28, "/pics/sea");
        this.drawLoading();
        this.game.loadImage(29, "/pics/desert");
        this.drawLoading();
        this.game.loadImage(30, "/pics/savana");
        this.drawLoading();
        this.game.loadImage(31, "/pics/earth");
        this.drawLoading();
        this.game.loadImage(33, "/pics/crater");
        this.drawLoading();

        // Slots 37 to 39 are the three facings of enemy type 1; slots 40 to 42 are the single
        // images of types 6 to 8.
        this.game.loadImage(37, "/pics/c1");
        this.drawLoading();
        this.game.loadImage(38, "/pics/c2");
        this.drawLoading();
        this.game.loadImage(39, "/pics/c3");
        this.drawLoading();
        this.game.loadImage(40, "/pics/alien");
        this.drawLoading();
        this.game.loadImage(41, "/pics/cross");
        this.drawLoading();
        this.game.loadImage(42, "/pics/spacenemy");
        this.drawLoading();

        // Menu music
        this.game.loadSound(0, "/dat/menu.mid", "audio/midi");
        this.drawLoading();
    }

    /**
     * Puts the canvas on screen and starts the worker thread that runs the whole game, so this
     * lifecycle call can return.
     */
    public void startApp() {
        this.display = Display.getDisplay(this);
        this.game = new GameCanvas();
        // Any exception from setCurrent is swallowed, and startup continues.
        try {
            this.display.setCurrent(this.game);
        } catch (Exception ex) {
        }
        Thread loadThread = new Thread(this);
        this.game.setFullScreenMode(true);
        // Ten 100 ms sleeps give the display about a second to show the canvas in full-screen mode
        // before runGame reads getWidth and getHeight.
        for (int i = 0; i < 10; ++i) {
            Thread.yield();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }
        }

        loadThread.start();
    }

    /**
     * Entry point of the worker thread; every game loop in this class executes on it.
     */
    public void run() {
        runGame();
    }

    /**
     * Draws one loading frame: a black screen, a red bar across loadedCount / loadTotal of the
     * width, the menu picture at the right edge, and the text box with strings[12]. It then counts
     * the step.
     */
    void drawLoading() {
        // Allow drawing
        this.game.drawEnabled = true;
        // Clear screen
        this.game.graphics.setColor(0);
        this.game.graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
        // Fill progress bar with red color
        this.game.graphics.setColor(240, 0, 0);
        // The width uses fixed point with 7 fraction bits. At screenWidth 176 and loadTotal 35,
        // 22528 / 35 is 643; times 10 loaded steps that is 6430, and shifting right by 7 gives a
        // 50-pixel bar.
        this.game.graphics.fillRect(0, 0, (this.game.screenWidth << 7) / this.loadTotal * this.loadedCount >> 7, this.game.screenHeight);

        // Anchor 10 is RIGHT|VCENTER, so the picture's right edge sits on the screen edge at mid
        // height.
        this.game.drawImageAnchored(0, this.game.screenWidth, this.game.centerY, 10);

        // Box
        this.game.drawImageAnchored(1, this.game.centerX, this.game.screenHeight - 22, 3);

        this.game.graphics.setColor(255, 255, 255);
        this.game.queueDrawString(1, this.game.centerX, this.game.screenHeight - 22 + (this.game.font.getHeight() >> 1),
                this.game.strings[12], 33);
        this.game.flushFrame();
        // Counting after the flush makes the first loading frame show an empty bar.
        ++this.loadedCount;
    }

    /**
     * Like pauseApp and destroyApp, this ends the MIDlet outright through notifyDestroyed.
     */
    public void pause() {
        // Terminate game
        this.notifyDestroyed();
    }

    /**
     * The unconditional flag is not consulted.
     */
    public void destroyApp(boolean unconditional) {
        // Terminate game
        this.notifyDestroyed();
    }

    /**
     * A pause request from the device therefore ends the game rather than suspending it.
     */
    public void pauseApp() {
        // Terminate game
        this.notifyDestroyed();
    }

    /**
     * Runs one mission, one frame per pass: ease the aim, draw the scene, maybe spawn, then move,
     * test and draw each enemy in drawOrder, draw the player and cockpit, flush, and read keys for
     * the next pass. Level 0 is the single mission, with growing round targets that score when
     * they expire near the ship. It returns -1 if playerDead is set, otherwise destroyedCount *
     * 100 / destroyLimit; for example, 30 of 40 gives 75.
     */
    int playLevel(int level) {
        int missionOver = 0;
        // No enemies spawn until waitTime has passed since startTime.
        boolean levelStart = false;
        // Set once destroyLimit enemies have spawned; the mission then ends waitTime after
        // endGame.
        boolean finalStage = false;
        // Set by firing the bomb and consumed inside the enemy loop.
        boolean bombFired = false;
        boolean spawned = false;
        // Countdown for the white flash after a bomb; it is traced at the flash step below.
        int flashTimer = 0;
        long startTime = System.currentTimeMillis();
        long endGame = 0L;
        long waitTime = 5000L;
        // Number of enemies spawned
        int counter = 0;
        int destroyedCount = 0;
        // Cockpit jitter for view 1, handed to drawCockpit as a translate offset.
        int shakeX = 0;
        int shakeY = 0;
        // Number of enemies spawned during the mission
        int destroyLimit = 30 + (this.game.difficulty - 1) * 10;
        // destroyLimit is 30, 40 or 50 for difficulty 1, 2 or 3, and serves both as the spawn cap
        // and as the divisor of the returned percentage.
        this.hashPresses = 0;
        this.speed = 50;
        this.explosionTimer = 0;
        this.damage = 0;
        this.shakeTimer = 0;
        this.viewMode = 0;
        // Missions 5 and 6 start in auto mode with weapon 3 and the transform animation already
        // finished (transformFrame 9).
        if (level < 5) {
            this.transformFrame = 0;
            this.autoMode = false;
            this.currentWeapon = 1;
        } else {
            this.transformFrame = 9;
            this.autoMode = true;
            this.currentWeapon = 3;
        }
        this.lockOn = false;
        this.firing = false;
        this.playerDead = false;
        this.steerX = 0;
        this.steerY = 0;
        this.hDir = 0;
        this.vDir = 0;

        // Slots are freed for the new mission; destroyed and enemyLife keep their old values until
        // a spawn overwrites them.
        for (int z = 0; z < this.maxEnemies; ++z) {
            this.active[z] = false;
            this.shooting[z] = false;
        }

        // Reset amount of ammo
        this.ammo[1] = 0;
        // Index 0 is unused, and the beam weapons 1 and 3 never spend ammo. Guided shots get 20,
        // 15 or 10 by difficulty, and ammo[4] is the bomb charge in degrees, full at 360.
        this.ammo[2] = 20 - (5 * (this.game.difficulty - 1));
        this.ammo[3] = 0;
        this.ammo[4] = 360;

        // Enemy types and sky colors depending on mission index
        if (level == 0) {
            // Every branch builds exactly 10 + 30 gradient entries, filling the 40 that drawScene
            // reads. Level 0 spawns only type 1, but its loop draws its own round targets instead
            // of calling drawEnemy.
            this.setSpawnTypes(1, 1, 1, 1);
            this.buildGradient(this.game.packRgb(28, 51, 73), this.game.packRgb(255, 255, 255), this.game.packRgb(63, 157, 246), 10, 30);
        } else if (level == 1) {
            this.setSpawnTypes(3, 4, 1, 2);
            this.buildGradient(this.game.packRgb(28, 51, 73), this.game.packRgb(255, 255, 255), this.game.packRgb(63, 157, 246), 10, 30);
        } else if (level == 2) {
            this.setSpawnTypes(3, 4, 1, 2);
            this.buildGradient(this.game.packRgb(255, 211, 99), this.game.packRgb(255, 255, 255), this.game.packRgb(0, 102, 255), 10, 30);
        } else if (level == 3) {
            this.setSpawnTypes(3, 4, 1, 2);
            this.buildGradient(this.game.packRgb(97, 110, 55), this.game.packRgb(255, 255, 102), this.game.packRgb(204, 153, 0), 10, 30);
        } else if (level == 4) {
            this.setSpawnTypes(3, 4, 1, 2);
            this.buildGradient(this.game.packRgb(214, 227, 247), this.game.packRgb(255, 255, 255), this.game.packRgb(0, 51, 153), 10, 30);
        } else if (level == 5) {
            this.setSpawnTypes(8, 7, 6, 5);
            this.buildGradient(this.game.packRgb(30, 30, 30), this.game.packRgb(30, 30, 30), this.game.packRgb(30, 30, 30), 10, 30);
        } else if (level == 6) {
            this.setSpawnTypes(8, 7, 6, 5);
            this.buildGradient(this.game.packRgb(170, 170, 170), this.game.packRgb(80, 80, 80), this.game.packRgb(0, 0, 0), 10, 30);
        }

        // The menu track in sound slot 0 is switched off before the level track replaces it.
        this.game.setSoundPlaying(0, false);

        int track;
        // Random music theme for the single mission
        if (level == 0) {
            // Level 0 takes track randomScale(3) + 1, other levels take game.mod(level, 4); the
            // file loaded is "/dat/game" + track + ".mid".
            track = this.game.randomScale(3) + 1;
        } else {
            track = this.game.mod(level, 4);
        }
        // Music for level
        this.game.loadSound(0, new StringBuffer().append("/dat/game").append(track).append(".mid").toString(), "audio/midi");

        // missionOver only becomes 1 through death, the end delay or a confirmed abort, so this loop
        // owns the whole mission.
        while (missionOver == 0) {
            this.game.setSoundPlaying(0, true);
            // Move the aim towards the current position
            if (this.viewMode == 0) {
                // Each step removes a quarter of the gap to the goal centerX + 2 * steerX: going
                // from aimX 100 to a goal of 120, (100 - 120) >> 2 is -5, giving 105. Because >>
                // floors, a gap of 1 to 3 above the goal shifts to 0, so the aim can rest up to 3
                // pixels past it on that side.
                this.aimX -= this.aimX - (this.game.centerX + (this.steerX << 1)) >> 2;
                if (this.vDir == 0) {
                    this.aimY -= this.aimY - (this.game.centerY - (this.steerY << 1)) >> 2;
                } else {
                    // vDir holds the keys read at the end of the previous pass. With centerY 104
                    // and steerY 0, up (vDir 1) gives a goal of 104 - 2 * (0 - 26) = 156, so the
                    // aim leads the climb by twice centerY / 4.
                    this.aimY -= this.aimY - (this.game.centerY - (this.steerY + (this.game.centerY >> 2) * -this.vDir << 1)) >> 2;
                }
            } else if (this.viewMode == 1) {
                // The cockpit view uses the raw steering and keeps the aim 10 pixels above the
                // center, shifted by half of steerY.
                this.aimX -= this.aimX - (this.game.centerX + this.steerX) >> 2;
                this.aimY -= this.aimY - (this.game.centerY - (this.steerY >> 1) - 10) >> 2;
            }

            if (level > 0) {
                this.drawScene(level);
            } else {
                // Level 0 reuses the sky and ground of mission 1.
                this.drawScene(1);
            }

            if (levelStart) {
                if (counter < destroyLimit) {
                    if (level < 5) {
                        // The delay between spawns is 2000, 1500 or 1000 ms for difficulty 1, 2 or
                        // 3.
                        spawned = this.trySpawn(2000 - (this.game.difficulty - 1) * 500, level);
                    } else if (level >= 5) {
                        spawned = this.trySpawn(2000 - (this.game.difficulty - 1) * 500, level);
                    }
                    if (spawned) {
                        // counter counts only successful spawns, since trySpawn returns false when
                        // it is gated or no slot is free.
                        ++counter;
                    }
                } else if (!finalStage) {
                    // From here no more spawns happen, and the mission closes waitTime after this
                    // moment even if enemies are still in the air.
                    finalStage = true;
                    endGame = System.currentTimeMillis();
                }
            } else if (System.currentTimeMillis() - startTime > waitTime) {
                levelStart = true;
            }

            if (level > 0) {
                // Every active enemy loses the same life per frame, so the order sorted at spawn
                // time stays valid until the next spawn re-sorts it.
                for (int index = 0; index < this.maxEnemies; ++index) {
                    int robotIndex = this.drawOrder[index];
                    if (this.active[robotIndex]) {
                        // Turning shifts enemies against the steering by steer >> 4, for example 1
                        // pixel per frame at steerX 20.
                        this.enemyOffsetX[robotIndex] -= this.steerX >> 4;
                        this.enemyOffsetY[robotIndex] -= this.steerY >> 4;
                        this.enemyX[robotIndex] = this.game.centerX + this.enemyOffsetX[robotIndex];
                        this.enemyY[robotIndex] = this.game.centerY - this.enemyOffsetY[robotIndex];
                        // Sets this enemy's facing from the player's heading as left by the
                        // aimAt(-1) call of the previous pass.
                        this.aimAt(robotIndex, this.enemyX[robotIndex], this.enemyY[robotIndex]);
                        // Laser hits the enemy under the aim
                        if ((this.currentWeapon == 1 || this.currentWeapon == 3) && this.firing && !this.destroyed[robotIndex]
                                && this.aimX >= this.enemyX[robotIndex] - 20 && this.aimX <= this.enemyX[robotIndex] + 20
                                && this.aimY >= this.enemyY[robotIndex] - 25 && this.aimY <= this.enemyY[robotIndex] + 15
                                && this.enemyLife[robotIndex] < 50) {
                            // The laser hits in a box from 20 pixels left to 20 right and from 25
                            // above to 15 below the enemy point, and only once the life is under
                            // 50. At speed 50 the life step is 1, so that is about 30 frames after
                            // spawn.
                            this.destroyed[robotIndex] = true;
                            ++destroyedCount;
                        }
                        // Guided shot reaches its target
                        if (this.currentWeapon == 2 && this.lockOn && robotIndex == this.target && this.enemyLife[robotIndex] < 50
                                && this.laserX >= this.enemyX[this.target] - 5 && this.laserX <= this.enemyX[this.target] + 5
                                && this.laserY >= this.enemyY[this.target] - 15 && this.laserY <= this.enemyY[this.target] - 5) {
                            // The guided shot must reach a window 5 pixels either side of the
                            // target and 5 to 15 pixels above its point, using laserX and laserY
                            // as moved by the previous pass's drawShotTrail; the target's life
                            // must also be under 50.
                            this.destroyed[robotIndex] = true;
                            this.lockOn = false;
                            ++destroyedCount;
                        }
                        // Bomb destroys every enemy on screen
                        if (this.currentWeapon == 4 && bombFired) {
                            // bombFired stays set until a pass reaches an active slot while weapon
                            // 4 is selected; that pass then destroys every active, living slot at
                            // once and counts each one.
                            bombFired = false;
                            for (int ramIndex = 0; ramIndex < this.maxEnemies; ++ramIndex) {
                                if (this.active[ramIndex] && !this.destroyed[ramIndex]) {
                                    this.destroyed[ramIndex] = true;
                                    ++destroyedCount;
                                }
                            }
                        }
                        // Collision of a passing enemy with the player
                        if (this.enemyLife[robotIndex] <= 2 && !this.destroyed[robotIndex] && this.shakeTimer == 0) {
                            // A collision needs the enemy in its last frames (life 2 or less), not
                            // destroyed, and no running shake. The box is 30 pixels either side
                            // and 20 above and below the ship in view 0, or the screen center in
                            // view 1. Each collision adds 10 damage, capped at 100.
                            if (this.viewMode == 0) {
                                if (this.enemyX[robotIndex] >= this.cursorX - 30 && this.enemyX[robotIndex] <= this.cursorX + 30
                                        && this.enemyY[robotIndex] >= this.cursorY - 20 && this.enemyY[robotIndex] <= this.cursorY + 20) {
                                    this.damage += 10;
                                    if (this.damage > 100) {
                                        this.damage = 100;
                                    }
                                    this.shakeTimer = 30;
                                }
                            } else if (this.viewMode == 1 && (this.enemyX[robotIndex] >= this.game.centerX - 30
                                    && this.enemyX[robotIndex] <= this.game.centerX + 30
                                    && this.enemyY[robotIndex] >= this.game.centerY - 20
                                    && this.enemyY[robotIndex] <= this.game.centerY + 20)) {
                                this.damage += 10;
                                if (this.damage > 100) {
                                    this.damage = 100;
                                }
                                this.shakeTimer = 30;
                            }
                        }
                        // A destroyed slot shows the blast 30 pixels below its point, sized as the
                        // image height minus twice the remaining life, so it grows as the life
                        // runs out. A live enemy gets half its life as the distance that shrinks
                        // its sprite.
                        if (this.destroyed[robotIndex]) {
                            // Draw the blast at the point of destruction
                            this.game.drawScaledImage(22, this.enemyX[robotIndex], this.enemyY[robotIndex] + 30,
                                    this.game.getImageHeight(22) - (this.enemyLife[robotIndex] << 1));
                        } else {
                            this.drawEnemy(robotIndex, this.enemyX[robotIndex], this.enemyY[robotIndex], this.enemyDirX[robotIndex],
                                    this.enemyDirY[robotIndex], this.enemyLife[robotIndex] >> 1);
                        }
                        // Speeds 10 to 63 take 1 life per frame and speeds 64 to 100 take 2, so at
                        // a steady speed an enemy lives 80 or 40 frames.
                        this.enemyLife[robotIndex] -= (this.speed >> 6) + 1;
                        if (this.enemyLife[robotIndex] <= 0) {
                            this.active[robotIndex] = false;
                        }
                        // Some enemy types may open fire while still far away
                        if (this.enemyLife[robotIndex] > this.lifeSpan - 30
                                && (!this.shooting[robotIndex] && (this.enemyType[robotIndex] == 1 || this.enemyType[robotIndex] == 4
                                || this.enemyType[robotIndex] == 6) && this.game.randomScale(100) < 2)) {
                            // Only types 1, 4 and 6 fire, only while life is above lifeSpan - 30
                            // (the first 30 or so frames), and each such frame fires when
                            // randomScale(100) is under 2. resetTrail starts the trail collapsed
                            // at the enemy.
                            this.shooting[robotIndex] = true;
                            this.shotTimer[robotIndex] = 0;
                            this.resetTrail(robotIndex, this.enemyX[robotIndex], this.enemyY[robotIndex]);
                        }
                    }

                    // Shots are indexed by the loop counter rather than by drawOrder, so every
                    // slot's shot moves once per frame, even after its enemy slot has been freed.
                    if (this.shooting[index]) {
                        // Shots home towards a point 10 pixels below the ship.
                        this.updateTrail(index, this.cursorX, this.cursorY + 10);
                        // Enemy shot reaches the player
                        if (this.shotTimer[index] >= this.shotDuration - 2) {
                            // The hit test runs only once shotTimer has reached shotDuration - 2.
                            // A hit adds 20 damage capped at 100, starts a 30-frame shake and ends
                            // the shot; unlike collisions, it is not blocked by a running shake.
                            if (this.viewMode == 0) {
                                if (this.shotX[index] >= this.cursorX - 30 && this.shotX[index] <= this.cursorX + 30
                                        && this.shotY[index] >= this.cursorY - 20 && this.shotY[index] <= this.cursorY + 20) {
                                    this.damage += 20;
                                    if (this.damage > 100) {
                                        this.damage = 100;
                                    }
                                    this.shakeTimer = 30;
                                    this.shooting[index] = false;
                                }
                            } else if (this.viewMode == 1 && (this.shotX[index] >= this.game.centerX - 30
                                    && this.shotX[index] <= this.game.centerX + 30
                                    && this.shotY[index] >= this.game.centerY - 20
                                    && this.shotY[index] <= this.game.centerY + 20)) {
                                this.damage += 20;
                                if (this.damage > 100) {
                                    this.damage = 100;
                                }
                                this.shakeTimer = 30;
                                this.shooting[index] = false;
                            }
                        }
                    }
                }
            } else if (level == 0) {
                // Single mission: targets shrink towards the center
                for (int index = 0; index < this.maxEnemies; ++index) {
                    int robotIndex = this.drawOrder[index];
                    if (this.active[robotIndex]) {
                        // Single-mission targets drift with steer >> 3, twice as fast as campaign
                        // enemies.
                        this.enemyOffsetX[robotIndex] -= this.steerX >> 3;
                        this.enemyOffsetY[robotIndex] -= this.steerY >> 3;
                        this.enemyX[robotIndex] = this.game.centerX + this.enemyOffsetX[robotIndex];
                        this.enemyY[robotIndex] = this.game.centerY - this.enemyOffsetY[robotIndex];
                        this.enemyLife[robotIndex] -= (this.speed >> 6) + 1;
                        // The loop counts blobSide down from 1 + (lifeSpan - life) / 4 and draws
                        // only even values. At life 40 it starts at 11 and draws sides 10, 8, 6, 4
                        // and 2; the outermost is given a width and height of (10 + 1 + 40) * 2 =
                        // 102, in red 210 with green and blue 80.
                        for (int blobSide = 1 + (this.lifeSpan - this.enemyLife[robotIndex] >> 2); blobSide > 0; --blobSide) {
                            if (blobSide % 2 == 0) {
                                this.game.graphics.setColor(250 - this.enemyLife[robotIndex], 0 + (blobSide << 3), 0 + (blobSide << 3));
                                this.game.drawRoundShape(3, -blobSide + this.enemyX[robotIndex] - (this.lifeSpan - this.enemyLife[robotIndex]),
                                        -blobSide + this.enemyY[robotIndex] - (this.lifeSpan - this.enemyLife[robotIndex]),
                                        blobSide + 1 + (this.lifeSpan - this.enemyLife[robotIndex]) << 1,
                                        blobSide + 1 + (this.lifeSpan - this.enemyLife[robotIndex]) << 1, 360, 360);
                            }
                        }
                    }
                    // A target counts as hit if it ends near the cursor
                    if (this.enemyLife[robotIndex] <= 0 && this.active[robotIndex]) {
                        // A target scores only when its life runs out with its point within 60
                        // pixels of the ship on both axes; either way, its slot is then freed.
                        if (this.enemyX[robotIndex] >= this.cursorX - 60 && this.enemyX[robotIndex] <= this.cursorX + 60
                                && this.enemyY[robotIndex] >= this.cursorY - 60 && this.enemyY[robotIndex] <= this.cursorY + 60) {
                            this.destroyed[robotIndex] = true;
                            ++destroyedCount;
                        }
                        this.active[robotIndex] = false;
                    }
                }
            }
            if (level < 1) {
                // On the single mission the running score, for example "12 / 30", is shown at the
                // top in yellow.
                this.game.graphics.setColor(255, 255, 0);
                this.game.queueDrawString(1, this.game.centerX, 20,
                        new StringBuffer().append(destroyedCount).append(" / ").append(destroyLimit).toString(), 33);
            }

            // firing and lockOn reflect the keys read at the end of the previous pass.
            if (this.firing) {
                this.drawAim();
            } else if (this.lockOn) {
                if (this.target >= 0) {
                    // The guided shot steers to 10 pixels above the target's point, or to the
                    // screen center when no target was found.
                    this.drawShotTrail(this.enemyX[this.target], this.enemyY[this.target] - 10);
                } else {
                    this.drawShotTrail(this.game.centerX, this.game.centerY);
                }
            }
            // The cursor follows the steering one to one. aimAt(-1) derives the heading before any
            // shake is added, so the jitter does not change the sprite direction.
            this.cursorX = this.game.centerX + this.steerX;
            this.cursorY = this.game.centerY - this.steerY;
            this.aimAt(-1, this.cursorX, this.cursorY);

            // Shake the ship after a hit
            if (this.shakeTimer > 0) {
                // The cursor jitters by -3 to 3 when randomScale(7) gives 0 to 6.
                this.cursorX += this.game.randomScale(7) - 3;
                this.cursorY += this.game.randomScale(7) - 3;
                --this.shakeTimer;
                if (this.shakeTimer == 0) {
                    // Zeroing the cockpit jitter when the shake ends leaves the cockpit at rest.
                    shakeX = 0;
                    shakeY = 0;
                }
            }

            if (this.damage >= 100) {
                // While dead, explosionTimer counts frames and steerY falls by 1 each frame, which
                // moves the ship down the screen; the view is forced outside so that the blast is
                // visible.
                ++this.explosionTimer;
                this.steerY--;
                this.viewMode = 0;
                this.playerDead = true;
            }

            if (this.explosionTimer > this.lifeSpan) {
                // With lifeSpan 80, the mission ends on the 81st frame after damage reached 100.
                missionOver = 1;
                if (this.playerDead) {
                    destroyedCount = -1;
                }
            }

            if (!this.playerDead) {
                this.game.graphics.setColor(255, 0, 0);
                // A 20-pixel red square with a 3-pixel dot marks the aim.
                this.game.graphics.drawRect(this.aimX - 10, this.aimY - 10, 20, 20);
                this.game.graphics.fillRect(this.aimX - 1, this.aimY - 1, 3, 3);
                if (this.viewMode == 0) {
                    // The plain ship appears only in manual mode once the transform back has run
                    // down to 0 or below; otherwise drawTransform shows the robot frames.
                    if (this.transformFrame <= 0 && !this.autoMode) {
                        this.drawEnemy(-1, this.cursorX, this.cursorY, this.headingX, this.headingY, this.explosionTimer);
                    } else {
                        this.drawTransform(this.cursorX, this.cursorY, this.headingX);
                    }
                } else if (this.viewMode == 1 && this.shakeTimer > 0) {
                    // In the cockpit view a shake jitters the whole panel by -2 to 2 through
                    // drawCockpit.
                    shakeX = this.game.randomScale(5) - 2;
                    shakeY = this.game.randomScale(5) - 2;
                }
                // Draw the cockpit and bars
                this.drawCockpit(this.viewMode, level, shakeX, shakeY);
            } else {
                // The size argument of the player's blast drops by 1 per frame of explosionTimer.
                this.game.drawScaledImage(22, this.cursorX, this.cursorY, this.game.getImageHeight(22) - this.explosionTimer);
            }
            // Recharge the bomb
            if (this.ammo[4] < 360) {
                // A recharge of 2 per frame refills an empty bomb in 180 frames.
                this.ammo[4] += 2;
            }
            // Flash after the bomb
            if (flashTimer > 0) {
                // Starting at 60, the timer goes 55, 50, 45 (white), then 40 down to 20 (no
                // flash), then 15, 10, 5, 0 (white), giving two flashes of 3 and 4 frames.
                flashTimer -= 5;
                if (flashTimer > 40 || flashTimer < 20) {
                    this.game.graphics.setColor(255, 255, 255);
                    this.game.drawShape(2, 0, 0, this.game.screenWidth, this.game.screenHeight);
                }
            }
            if (finalStage && System.currentTimeMillis() - endGame > waitTime) {
                missionOver = 1;
            }
            this.game.flushFrame();
            this.game.throttleFrame(this.game.frameDelay);
            // The direction flags and firing last for one pass; the key checks below set them
            // again for the next one.
            this.hDir = 0;
            this.vDir = 0;
            this.firing = false;
            // Input is ignored while dead, so the ship just falls until the mission ends.
            if (!this.playerDead) {
                // Next weapon
                if (this.game.isKeyHeld('0')) {
                    this.game.clearKey('0');
                    // Manual mode cycles 1, 2, 1, and auto mode cycles 3, 4, 3, because auto wraps
                    // above maxWeapon back to 3.
                    this.currentWeapon++;
                    if (!this.autoMode) {
                        if (this.currentWeapon > 2) {
                            this.currentWeapon = 1;
                        }
                    } else if (this.currentWeapon > this.maxWeapon) {
                        this.currentWeapon = 3;
                    }
                }
                // Toggle auto mode
                if (this.game.isKeyHeld('7')) {
                    this.game.clearKey('7');
                    // Only missions below 5 allow switching, so missions 5 and 6 stay in auto
                    // mode. A switch shows the outside view, starts drawTransform's clock, and
                    // moves the weapon into the new mode's pair.
                    if (level < 5) {
                        this.viewMode = 0;
                        this.autoMode = !this.autoMode;
                        this.modeSwitchTime = System.currentTimeMillis();
                        if (!this.autoMode) {
                            if (this.currentWeapon > 2) {
                                this.currentWeapon = 1;
                            }
                        } else if (this.currentWeapon < 3) {
                            this.currentWeapon = 3;
                        }
                    }
                }
                // Toggle view
                if (this.game.isKeyHeld('9')) {
                    this.game.clearKey('9');
                    // The cockpit view is reachable only in manual mode; since switching modes
                    // resets viewMode to 0, auto mode always flies in the outside view.
                    if (!this.autoMode) {
                        this.viewMode++;
                        if (this.viewMode > 1) {
                            this.viewMode = 0;
                        }
                    }
                }
                // Fire
                if (this.game.isActionKeyHeld()) {
                    // Beam weapons only set firing. The guided shot needs ammo and no shot already
                    // locked, and the bomb needs a full 360 charge, which it spends entirely.
                    if (this.currentWeapon != 1 && this.currentWeapon != 3) {
                        if (this.currentWeapon == 2 && !this.lockOn) {
                            if (this.ammo[this.currentWeapon] > 0) {
                                this.ammo[this.currentWeapon]--;
                                // The target becomes the living enemy with the smallest |dx| +
                                // |dy| from the aim, if that sum is under 1000. If none qualifies,
                                // target stays -1 and the shot flies to the screen center.
                                this.nearestDistance = 1000;
                                this.lockOn = true;
                                this.laserTimer = 30;
                                // The shot starts 10 pixels below the ship's unshaken position.
                                this.resetPoints(this.game.centerX + this.steerX, this.game.centerY - this.steerY + 10);
                                this.target = -1;
                                // Lock on the enemy nearest to the aim
                                for (int roboId = 0; roboId < this.maxEnemies; ++roboId) {
                                    if (this.active[roboId] && !this.destroyed[roboId]
                                            && this.game.abs(this.enemyX[roboId] - this.aimX) + this.game.abs(this.enemyY[roboId] - this.aimY) < this.nearestDistance) {
                                        this.nearestDistance = this.game.abs(this.enemyX[roboId] - this.aimX)
                                                + this.game.abs(this.enemyY[roboId] - this.aimY);
                                        this.target = roboId;
                                    }
                                }
                            }
                        } else if (this.currentWeapon == 4 && this.ammo[this.currentWeapon] >= 360) {
                            this.ammo[this.currentWeapon] = 0;
                            bombFired = true;
                            // Starts the white flash sequence traced at the flash step above.
                            flashTimer = 60;
                        }
                    } else {
                        this.firing = true;
                    }
                }
                // Up
                if (this.game.isKeyHeld(this.game.keyUp) || this.game.isKeyHeld('2')) {
                    // Up lowers steerY by 2 down to -(centerY / 2), for example -52 at centerY
                    // 104, and sets vDir to 1. Down does the opposite, and left and right stop at
                    // about ±centerX / 4.
                    if (this.steerY > -(this.game.centerY >> 1)) {
                        this.steerY -= 2;
                        this.vDir = 1;
                    }
                }
                // Down
                if (this.game.isKeyHeld(this.game.keyDown) || this.game.isKeyHeld('8')) {
                    if (this.steerY < this.game.centerY >> 1) {
                        this.steerY += 2;
                        this.vDir = -1;
                    }
                }
                // Left
                if (this.game.isKeyHeld(this.game.keyLeft) || this.game.isKeyHeld('4')) {
                    if (this.steerX > -(this.game.centerX >> 2)) {
                        this.steerX -= 2;
                        this.hDir = -2;
                    }
                }
                // Right
                if (this.game.isKeyHeld(this.game.keyRight) || this.game.isKeyHeld('6')) {
                    if (this.steerX < this.game.centerX >> 2) {
                        this.steerX += 2;
                        this.hDir = 2;
                    }
                }
                // Speed up
                if (this.game.isKeyHeld('1') && this.speed < 100) {
                    // Holding 1 or 3 changes the speed by 1 on every frame, since these keys are
                    // not cleared.
                    this.speed++;
                }
                // Slow down
                if (this.game.isKeyHeld('3') && this.speed > 10) {
                    this.speed--;
                }
                // Abort the mission
                if (this.game.isKeyHeld('#')) {
                    this.game.clearKey('#');
                    this.hashPresses++;
                    // confirmAbort blocks the mission loop until it is answered. A confirmed abort
                    // on a press count divisible by 15 records destroyLimit kills, so the mission
                    // returns 100; any other confirmed abort counts as death and returns -1.
                    if (this.confirmAbort()) {
                        if (this.game.mod(this.hashPresses, 15) == 0) {
                            destroyedCount = destroyLimit;
                        } else {
                            this.playerDead = true;
                        }
                        missionOver = 1;
                    }
                }
            }
        }
        // Stop the level music and return to the menu theme
        this.game.stopSound(0);
        // The menu track is loaded but left off; the menu screens request it every frame.
        this.game.loadSound(0, "/dat/menu.mid", "audio/midi");
        this.game.setSoundPlaying(0, false);

        if (this.playerDead) {
            return -1;
        }
        // Percentage of enemies destroyed
        return destroyedCount * 100 / destroyLimit;
    }

    /**
     * Modal yes/no prompt drawn over the current frame. The answer starts at no, any direction key
     * flips it, and fire or alternate fire returns it.
     */
    boolean confirmAbort() {
        boolean confirm = false;
        // Selected answer
        boolean yes = false;
        this.game.drawEnabled = true;
        // The box is drawn once before the loop; the question and the answer are redrawn on every
        // pass.
        this.game.drawImageAnchored(1, this.game.centerX, this.game.centerY, 3);
        while (!confirm) {
            // Outline of the question
            this.game.graphics.setColor(0);
            // Four black copies offset by one pixel in each direction, then the white copy on top,
            // outline the question; anchor 32|1 is BOTTOM|HCENTER.
            this.game.queueDrawString(0, this.game.centerX + 1, this.game.centerY + (this.game.getFontHeight() >> 1),
                    this.game.strings[5] + " ?", 32 | 1);
            this.game.queueDrawString(0, this.game.centerX - 1, this.game.centerY + (this.game.getFontHeight() >> 1),
                    this.game.strings[5] + " ?", 32 | 1);
            this.game.queueDrawString(0, this.game.centerX, this.game.centerY + (this.game.getFontHeight() >> 1) + 1,
                    this.game.strings[5] + " ?", 32 | 1);
            this.game.queueDrawString(0, this.game.centerX, this.game.centerY + (this.game.getFontHeight() >> 1) - 1,
                    this.game.strings[5] + " ?", 32 | 1);
            this.game.graphics.setColor(255, 255, 255);
            this.game.queueDrawString(0, this.game.centerX, this.game.centerY + (this.game.getFontHeight() >> 1),
                    this.game.strings[5] + " ?", 32 | 1);
            // Grey stripe
            this.game.graphics.setColor(120, 120, 120);
            // The stripe is filled in grey and then outlined in black: 40 pixels wide, one font
            // height tall, 20 pixels below the center.
            this.game.drawShape(2, this.game.centerX - 20, (this.game.centerY + 20) - (this.game.getFontHeight() >> 1), 40, this.game.getFontHeight());
            this.game.graphics.setColor(0);

            this.game.drawShape(1, this.game.centerX - 20, (this.game.centerY + 20) - (this.game.getFontHeight() >> 1), 40, this.game.getFontHeight());
            // Yes in green, no in red
            if (yes) {
                this.game.graphics.setColor(0, 255, 0);
                this.game.queueDrawString(1, this.game.centerX, (this.game.centerY + 21) + (this.game.getFontHeight() >> 1), this.game.strings[31], 32 | 1);
            } else {
                this.game.graphics.setColor(255, 0, 0);
                this.game.queueDrawString(1, this.game.centerX, (this.game.centerY + 21) + (this.game.getFontHeight() >> 1), this.game.strings[32], 32 | 1);
            }
            this.game.flushFrame();
            this.game.throttleFrame(this.game.frameDelay);
            // Any direction key switches the answer
            if (this.game.isKeyHeld(this.game.keyLeft) || this.game.isKeyHeld(this.game.keyRight) || this.game.isKeyHeld(this.game.keyUp) || this.game.isKeyHeld(this.game.keyDown)) {
                // All four keys are cleared together, so one press flips the answer only once.
                this.game.clearKey(this.game.keyLeft);
                this.game.clearKey(this.game.keyRight);
                this.game.clearKey(this.game.keyUp);
                this.game.clearKey(this.game.keyDown);
                yes = !yes;
            } else if (this.game.isKeyHeld(this.game.keyFire) || this.game.isKeyHeld(this.game.keyAltFire)) {
                this.game.clearKey(this.game.keyFire);
                this.game.clearKey(this.game.keyAltFire);
                confirm = true;
            }
        }
        return yes;
    }

    /**
     * Options screen with Sound, Difficulty and Exit. Up and down change the selected value
     * immediately, and only the action key on Exit saves the values through saveOptions and
     * leaves.
     */
    void showOptions() {
        // Options menu
        boolean exit = false;
        // Total number of menu items
        int itemsCount = 3;
        // Current item number
        int selectedItem = 1;
        // Draw all frames until Exit is selected
        while (!exit) {
            this.game.setSoundPlaying(0, true);
            // Draw background of all screens
            drawBackdrop();

            // Title
            this.game.drawImageAnchored(2, this.game.centerX, 4, 17);
            // Box
            this.game.drawImageAnchored(1, this.game.centerX, this.game.screenHeight - 22, 3);
            // Sound and Difficulty use strings[10] and strings[11]; Exit reuses strings[14].
            this.game.graphics.setColor(255, 255, 255);
            // Menu items
            if (selectedItem == 3) {
                // Exit
                this.game.queueDrawString(1, this.game.centerX, this.game.screenHeight - 22 + (this.game.font.getHeight() >> 1),
                        this.game.strings[14], 33);
            } else {
                // Sound, Difficulty level
                this.game.queueDrawString(1, this.game.centerX, this.game.screenHeight - 22 + (this.game.font.getHeight() >> 1),
                        this.game.strings[9 + selectedItem], 33);
            }
            // Draw a left arrow
            if (selectedItem > 1) {
                this.game.drawHorizontalArrow(10, this.game.screenHeight - 22, true);
            }
            // Draw right arrow
            if (selectedItem < itemsCount) {
                this.game.drawHorizontalArrow(this.game.screenWidth - 10, this.game.screenHeight - 22, false);
            }
            // Sound volume
            if (selectedItem == 1) {
                // Red background band
                this.game.graphics.setColor(240, 0, 0);
                // The band is centerY tall and starts at centerY / 2. The dark part is drawn from
                // its top, so the bright red left below it shows the value.
                this.game.drawShape(2, this.game.centerX - 10, this.game.centerY >> 1, 20, this.game.centerY);
                this.game.graphics.setColor(255, 255, 255);
                // Upper arrow
                this.game.drawVerticalArrow(this.game.centerX, (this.game.centerY >> 1) - 5, true);
                // Lower arrow
                this.game.drawVerticalArrow(this.game.centerX, (this.game.centerY >> 1) + this.game.centerY + 5, false);
                // Dark red part of the band
                this.game.graphics.setColor(140, 0, 0);
                // With centerY 104 and volume 70: (104 << 7) / 100 is 133, times 70 is 9310, and
                // >> 7 gives 72. The dark top is therefore 104 - 72 = 32 pixels, and 72 pixels
                // stay bright.
                this.game.drawShape(2, this.game.centerX - 10, this.game.centerY >> 1, 20,
                        this.game.centerY - (((this.game.centerY << 7) / 100 * this.game.volume) >> 7));
                this.game.graphics.setColor(0);
                // Frame
                this.game.drawShape(1, this.game.centerX - 10, this.game.centerY >> 1, 20, this.game.centerY);
                this.game.graphics.setColor(255, 255, 255);
                // Volume 0 shows strings[16] instead of "0 %".
                if (this.game.volume > 0) {
                    this.game.queueDrawString(1, this.game.centerX, this.game.centerY + (this.game.font.getHeight() >> 1),
                            (new StringBuffer().append(this.game.volume).append(" %")).toString(), 33);
                } else {
                    // Sound is off
                    this.game.queueDrawString(1, this.game.centerX, this.game.centerY + (this.game.font.getHeight() >> 1),
                            this.game.strings[16], 33);
                }
            } else if (selectedItem == 2) {
                // Red background band
                this.game.graphics.setColor(240, 0, 0);
                this.game.drawShape(2, this.game.centerX - 10, this.game.centerY >> 1, 20, this.game.centerY);
                this.game.graphics.setColor(255, 255, 255);
                // Upper arrow
                this.game.drawVerticalArrow(this.game.centerX, (this.game.centerY >> 1) - 5, true);
                // Lower arrow
                this.game.drawVerticalArrow(this.game.centerX, (this.game.centerY >> 1) + this.game.centerY + 5, false);
                // Dark red part of the band
                this.game.graphics.setColor(140, 0, 0);
                // For difficulty 2 with centerY 104, (13312 / 2) * 1 >> 7 is 52, leaving a dark
                // top of 52. Difficulty 1 is all dark and difficulty 3 all bright.
                this.game.drawShape(2, this.game.centerX - 10, this.game.centerY >> 1, 20,
                        this.game.centerY - (((this.game.centerY << 7) / 2 * (this.game.difficulty - 1)) >> 7));
                this.game.graphics.setColor(0);
                // Frame
                this.game.drawShape(1, this.game.centerX - 10, this.game.centerY >> 1, 20, this.game.centerY);
                // Game difficulty
                this.game.graphics.setColor(255, 255, 255);
                // Difficulties 1 to 3 show strings[17] to strings[19].
                this.game.queueDrawString(1, this.game.centerX, this.game.centerY + (this.game.font.getHeight() >> 1),
                        this.game.strings[16 + this.game.difficulty], 33);
            }
            this.game.flushFrame();
            this.game.throttleFrame(this.game.menuFrameDelay);
            // When left navigation key pressed
            if (this.game.isKeyHeld(this.game.keyLeft)) {
                this.game.clearKey(this.game.keyLeft);
                if (selectedItem > 1) {
                    --selectedItem;
                }
            }
            // When right navigation key pressed
            if (this.game.isKeyHeld(this.game.keyRight)) {
                this.game.clearKey(this.game.keyRight);
                if (selectedItem < itemsCount) {
                    ++selectedItem;
                }
            }
            // If pressed up
            if (this.game.isKeyHeld(this.game.keyUp)) {
                this.game.clearKey(this.game.keyUp);
                if (selectedItem == 1) {
                    // Increase sound volume
                    if (this.game.volume < 100) {
                        // The volume steps by 10 between 0 and 100 and reaches the sound at once
                        // through setVolume; the difficulty stays within 1 to 3.
                        this.game.volume += 10;
                        this.game.setVolume(0, this.game.volume);
                    }
                } else if (selectedItem == 2 && this.game.difficulty < 3) {
                    // Increase game difficulty
                    this.game.difficulty++;
                }
            }
            // If pressed down
            if (this.game.isKeyHeld(this.game.keyDown)) {
                this.game.clearKey(this.game.keyDown);
                if (selectedItem == 1) {
                    // Decrease sound volume
                    if (this.game.volume > 0) {
                        this.game.volume -= 10;
                        this.game.setVolume(0, this.game.volume);
                    }
                } else if (selectedItem == 2 && this.game.difficulty > 1) {
                    // Decrease game difficulty
                    this.game.difficulty--;
                }
            }

            // On items 1 and 2 the action key is cleared and otherwise ignored.
            if (this.game.isActionKeyHeld()) {
                this.game.clearActionKeys();
                // In case the Exit item is selected
                if (selectedItem == 3) {
                    // Save settings
                    this.saveOptions();
                    // Stop music track
                    this.game.stopSound(0);
                    this.game.wipeOffset = this.game.screenWidth;
                    exit = true;
                }
            }
        }
    }

    /**
     * Chains missions 1 to 6. Each is preceded by a briefing naming its pass mark and followed by
     * a result screen, and a mission starts only if the previous result reached its mark; a death
     * result of -1 always fails. The marks rise by 5 per difficulty step; at difficulty 3 they are
     * 60, 70, 80, 90, 95 and 100.
     */
    void showCampaign() {
        // Percentage of destroyed enemies required to pass each mission
        int percentage1 = 50 + 5 * (this.game.difficulty - 1);
        int percentage2 = 60 + 5 * (this.game.difficulty - 1);
        int percentage3 = 70 + 5 * (this.game.difficulty - 1);
        int percentage4 = 80 + 5 * (this.game.difficulty - 1);
        int percentage5 = 85 + 5 * (this.game.difficulty - 1);
        int percentage6 = 90 + 5 * (this.game.difficulty - 1);
        // Mission 1
        this.showText(new StringBuffer().append(this.game.strings[21]).append(" ").append(this.game.strings[22]).append(" ")
                .append(percentage1).append("%. ").append(this.game.strings[23]).toString(), 1);
        int levelResult = this.playLevel(1);
        this.game.wipeOffset = this.game.screenWidth;
        // Comparing with < means that reaching the mark exactly passes, for example 50 at
        // difficulty 1.
        if (levelResult < percentage1) {
            // Show failure of the mission
            this.showResult(false, levelResult);
        } else {
            // Show successful completion of the mission
            this.showResult(true, levelResult);
            // Mission 2
            this.showText(new StringBuffer().append(this.game.strings[21]).append(" ").append(this.game.strings[22]).append(" ")
                    .append(percentage2).append("%. ").append(this.game.strings[23]).toString(), 2);
            levelResult = this.playLevel(2);
            this.game.wipeOffset = this.game.screenWidth;
            if (levelResult < percentage2) {
                this.showResult(false, levelResult);
            } else {
                this.showResult(true, levelResult);
                // Mission 3
                this.showText(new StringBuffer().append(this.game.strings[21]).append(" ").append(this.game.strings[22]).append(" ")
                        .append(percentage3).append("%. ").append(this.game.strings[23]).toString(), 3);
                levelResult = this.playLevel(3);
                this.game.wipeOffset = this.game.screenWidth;
                if (levelResult < percentage3) {
                    this.showResult(false, levelResult);
                } else {
                    this.showResult(true, levelResult);
                    // Mission 4
                    this.showText(new StringBuffer().append(this.game.strings[21]).append(" ").append(this.game.strings[22]).append(" ")
                            .append(percentage4).append("%. ").append(this.game.strings[23]).toString(), 4);
                    levelResult = this.playLevel(4);
                    this.game.wipeOffset = this.game.screenWidth;
                    if (levelResult < percentage4) {
                        this.showResult(false, levelResult);
                    } else {
                        this.showResult(true, levelResult);
                        // Mission 5
                        this.showText(new StringBuffer().append(this.game.strings[21]).append(" ").append(this.game.strings[22]).append(" ")
                                .append(percentage5).append("%. ").append(this.game.strings[23]).toString(), 5);
                        levelResult = this.playLevel(5);
                        this.game.wipeOffset = this.game.screenWidth;
                        if (levelResult < percentage5) {
                            this.showResult(false, levelResult);
                        } else {
                            this.showResult(true, levelResult);
                            // Mission 6
                            this.showText(new StringBuffer().append(this.game.strings[21]).append(" ").append(this.game.strings[22]).append(" ")
                                    .append(percentage6).append("%. ").append(this.game.strings[23]).toString(), 6);
                            levelResult = this.playLevel(6);
                            this.game.wipeOffset = this.game.screenWidth;
                            if (levelResult < percentage6) {
                                this.showResult(false, levelResult);
                            } else {
                                // Only passing all six missions leads to the win screen.
                                this.showResult(true, levelResult);
                                // Finish the game
                                this.showWin();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the win screen, with strings[29] and strings[30] between the two boxes and strings[13]
     * at the bottom, until the action key is pressed; then it stops the music.
     */
    void showWin() {
        while (!this.game.isActionKeyHeld()) {
            drawBackdrop();
            this.game.graphics.setColor(255, 255, 255);
            this.game.drawImageAnchored(1, this.game.centerX, 0, 17);
            this.game.drawImageAnchored(1, this.game.centerX, this.game.screenHeight, 33);
            this.game.queueDrawString(1, this.game.centerX, 8 + (this.game.font.getHeight() >> 1),
                    this.game.strings[29], 33);
            this.game.queueDrawString(1, this.game.centerX, this.game.centerY + (this.game.font.getHeight() >> 1),
                    this.game.strings[30], 33);
            this.game.queueDrawString(1, this.game.centerX, this.game.screenHeight - 1,
                    this.game.strings[13], 33);
            this.game.flushFrame();
            this.game.throttleFrame(this.game.menuFrameDelay);
        }
        this.game.clearActionKeys();
        this.game.stopSound(0);
        this.game.wipeOffset = this.game.screenWidth;
    }

    // Spawn a new enemy if the delay since the last spawn has passed
    boolean trySpawn(long spawnDelay, int level) {
        // Returns true only when a slot was filled. Every false return leaves lastSpawnTime
        // untouched, so a later frame can try again at once.
        if (System.currentTimeMillis() - this.lastSpawnTime < spawnDelay) {
            return false;
        }
        // Faster flight spawns enemies more often
        if (this.game.randomScale(100) < (this.speed >> 5) + 1) {
            // The random gate above passes with (speed >> 5) + 1 chances in 100 when
            // randomScale(100) is uniform: 1 at speeds 10 to 31, 2 up to 63, 3 up to 95, and 4
            // from 96 to 100.
            int newAttackerIndex = this.freeSlot();
            // With all slots busy, the spawn is skipped and counter in playLevel does not advance.
            if (newAttackerIndex < 0) {
                return false;
            }
            this.enemyType[newAttackerIndex] = this.spawnTypes[this.game.randomScale(4)];
            this.enemyState[newAttackerIndex] = 1;
            if (level > 0) {
                // Campaign enemies start about half of centerX and centerY around the center;
                // single-mission targets can start anywhere on the screen.
                this.enemyOffsetX[newAttackerIndex] = this.game.randomScale(this.game.centerX) - (this.game.centerX >> 1);
                this.enemyOffsetY[newAttackerIndex] = this.game.randomScale(this.game.centerY) - (this.game.centerY >> 1);
            } else {
                this.enemyOffsetX[newAttackerIndex] = this.game.randomScale(this.game.screenWidth) - this.game.centerX;
                this.enemyOffsetY[newAttackerIndex] = this.game.randomScale(this.game.screenHeight) - this.game.centerY;
            }
            this.enemyLife[newAttackerIndex] = this.lifeSpan;
            this.active[newAttackerIndex] = true;
            this.destroyed[newAttackerIndex] = false;
            // Sorting after the life is set puts the new slot, at the full lifeSpan, at the front
            // of drawOrder.
            this.sortEnemies();
            this.lastSpawnTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    // Order enemies by remaining life, farthest first
    void sortEnemies() {
        // Lives only ever start at lifeSpan and fall, and unused slots keep 0, so each slot lands
        // in exactly one bucket and drawOrder always lists all maxEnemies slots once, ties in slot
        // order. Lives 12, 80, -1, 0 in slots 0 to 3 give 1, 0, then 2, 3 and the remaining slots
        // in index order.
        int count = 0;
        // Counting sort from lifeSpan down to 0. Slots whose life fell below 0 go last.
        for (int life = this.lifeSpan; life >= 0; --life) {
            for (int index = 0; index < this.maxEnemies; ++index) {
                if (this.enemyLife[index] == life || life == 0 && this.enemyLife[index] < 0) {
                    this.drawOrder[count] = index;
                    ++count;
                }
            }
        }
    }

    /**
     * Returns the lowest free slot, or -1 when all maxEnemies slots are active.
     */
    int freeSlot() {
        for (int slot = 0; slot < this.maxEnemies; ++slot) {
            if (!this.active[slot]) {
                return slot;
            }
        }
        return -1;
    }

    // Pulsing red background of the menu screens
    void drawBackdrop() {
        // The angle advances one step every 32 ms and wraps after 360 steps, so the pulse repeats
        // with the clock.
        this.red = 100 + this.game.abs(this.game.cos((int) ((System.currentTimeMillis() >> 5) % 360L)));
        this.game.graphics.setColor(this.red, 0, 0);
        this.game.graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
        // The menu picture in slot 0 is drawn over the backdrop at the right edge.
        this.game.drawImageAnchored(0, this.game.screenWidth, this.game.centerY, 10);
    }

    /**
     * Moves and draws the weather or ground layer. Missions 4 and 5 lower each particle's depth by
     * twice the speed per frame and draw small dots or streaks, while other missions lower it by a
     * quarter of the speed and draw a ground picture at each projected point below the horizon. A
     * particle is recycled once its depth reaches 0.
     */
    public void drawParticles(int level) {
        if (!this.game.drawEnabled) {
            return;
        }

        if (level == 0) {
            return;
        }

        if ((level >= 4) && (level <= 5)) {
            this.particleDZ = this.speed << 1;
        } else {
            this.particleDZ = this.speed >> 2;
        }

        for (int particle = 0; particle < this.particleCount << 1; particle += 2) {
            // Respawn a particle that has passed the viewer
            if (this.particleZ[particle] <= 0) {
                // A recycled particle takes its x from its index, from -3000 for index 0 up to
                // 8400 for index 38 in steps of 600, plus a random y and a depth of 500 plus
                // randomScale(500).
                this.particleX[particle] = (particle - 10) * 300;
                this.particleY[particle] = this.game.randomScale(6000) - 3000;
                this.particleZ[particle] = this.game.randomScale(500) + 500;
            } else {
                this.particleX[particle] -= this.particleDX;
                this.particleY[particle] -= this.particleDY;
                this.particleZ[particle] -= this.particleDZ;
            }

            this.game.projectPoint(this.particleX[particle], this.particleY[particle], this.particleZ[particle]);
            this.particleScreenX[particle] = this.game.projectedX;
            this.particleScreenY[particle] = this.game.projectedY;
            // Second point of a rain streak
            if (level == 5) {
                // The streak's far end is the point one motion step back, projected separately
                // into the odd entry.
                this.game.projectPoint(this.particleX[particle] + this.particleDX,
                        this.particleY[particle] + this.particleDY,
                        this.particleZ[particle] + this.particleDZ);
                this.particleScreenX[particle + 1] = this.game.projectedX;
                this.particleScreenY[particle + 1] = this.game.projectedY;
            }
            if ((level >= 4) && (level <= 5)) {
                if (level == 5) {
                    // DX and DY are rerolled after each particle is projected, with a bias of 40
                    // in Y and twice the steering, so the next particle in this frame moves by
                    // these values.
                    this.particleDX = this.game.randomScale(20) - 10 + (this.steerX << 1);
                    this.particleDY = this.game.randomScale(20) - 10 + 40 + (this.steerY << 1);
                    this.game.graphics.setColor(200, 200, 200);
                    this.game.drawShape(0, this.particleScreenX[particle],
                            this.particleScreenY[particle],
                            this.particleScreenX[particle + 1],
                            this.particleScreenY[particle + 1]);
                } else if (level == 4) {
                    this.particleDX = this.game.randomScale(20) - 10 + (this.steerX << 1);
                    this.particleDY = this.game.randomScale(20) - 10 + 40 + (this.steerY << 1);
                    this.game.graphics.setColor(220, 240, 250);
                    this.game.drawShape(2, this.particleScreenX[particle],
                            this.particleScreenY[particle], 2, 2);
                }
            } else {
                // Ground particles slide by four times steerX in X and by 80 plus steerY in Y per
                // frame.
                this.particleDX = this.steerX << 2;
                this.particleDY = 80 + this.steerY;

                // The horizon at this particle's screen x follows the tilted line drawn by
                // drawScene. With steerX 10 and screenWidth 176, (-20 << 7) / 176 is -14; at x 88
                // that gives -1232 >> 7 = -10, which cancels the + steerX, so at mid screen the
                // horizon is centerY + steerY.
                this.horizonY = this.game.centerY + this.steerY + ((-this.steerX << 1 << 7) / this.game.screenWidth * this.particleScreenX[particle] >> 7) + this.steerX;

                // Ground details are drawn only below the horizon
                if (this.particleScreenY[particle] > this.horizonY + 30) {
                    // Ground images appear only 30 pixels or more below the horizon.
                    this.game.drawImageAnchored(28 + (level - 1), this.particleScreenX[particle], this.particleScreenY[particle], 3);
                }
            }
        }
    }

    /**
     * Draws the player's ship for index -1, choosing one of nine frames by heading, or an enemy
     * slot by its type. Enemy images are drawn at the image height minus distance, so they grow as
     * the enemy's life, halved into distance, runs down. Types 1 to 3 show as a short black line
     * while distance is above 20.
     */
    void drawEnemy(int robotIndex, int x, int y, int dirX, int dirY, int distance) {
        if (!this.game.drawEnabled) {
            return;
        }
        // Player's ship
        if (robotIndex == -1) {
            // For heading -2 the frames are 9, 4, 1 for headingY 1, 0, -1; for 0 they are 8, 5, 2;
            // for 2 they are 7, 6, 3. A level heading of (0, 0) therefore shows frame 5.
            if (dirX == -2) {
                if (dirY == 1) {
                    this.game.drawSpriteFrame(10, 9, x, y, 0, 0);
                } else if (dirY == 0) {
                    this.game.drawSpriteFrame(10, 4, x, y, 0, 0);
                } else if (dirY == -1) {
                    this.game.drawSpriteFrame(10, 1, x, y, 0, 0);
                }
            } else if (dirX == 0) {
                if (dirY == 1) {
                    this.game.drawSpriteFrame(10, 8, x, y, 0, 0);
                } else if (dirY == 0) {
                    this.game.drawSpriteFrame(10, 5, x, y, 0, 0);
                } else if (dirY == -1) {
                    this.game.drawSpriteFrame(10, 2, x, y, 0, 0);
                }
            } else if (dirX == 2) {
                if (dirY == 1) {
                    this.game.drawSpriteFrame(10, 7, x, y, 0, 0);
                } else if (dirY == 0) {
                    this.game.drawSpriteFrame(10, 6, x, y, 0, 0);
                } else if (dirY == -1) {
                    this.game.drawSpriteFrame(10, 3, x, y, 0, 0);
                }
            }
        } else if (this.enemyType[robotIndex] == 1) {
            // Far enemies are drawn as a line
            if (distance > 20) {
                this.game.graphics.setColor(0);
                // The line tilts with the facing: with dirX 2 it runs from 12 pixels above the
                // point on the left to 8 above on the right.
                this.game.graphics.drawLine(x - 5, y - 10 - dirX, x + 5, y - 10 + dirX);
            } else if (dirX == -2) {
                // Types 1 and 2 need an exact facing of -2, 0 or 2, which aimAt always supplies;
                // type 3 below accepts any sign.
                this.game.drawScaledImage(37, x, y, this.game.getImageHeight(37) - distance);
            } else if (dirX == 0) {
                this.game.drawScaledImage(38, x, y, this.game.getImageHeight(38) - distance);
            } else if (dirX == 2) {
                this.game.drawScaledImage(39, x, y, this.game.getImageHeight(39) - distance);
            }
        } else if (this.enemyType[robotIndex] == 2) {
            if (distance > 20) {
                this.game.graphics.setColor(0);
                this.game.graphics.drawLine(x - 5, y - 10 - dirX, x + 5, y - 10 + dirX);
            } else if (dirX == -2) {
                this.game.drawScaledImage(19, x, y, this.game.getImageHeight(19) - distance);
            } else if (dirX == 0) {
                this.game.drawScaledImage(20, x, y, this.game.getImageHeight(20) - distance);
            } else if (dirX == 2) {
                this.game.drawScaledImage(21, x, y, this.game.getImageHeight(21) - distance);
            }
        } else if (this.enemyType[robotIndex] == 3) {
            if (distance > 20) {
                this.game.graphics.setColor(0);
                this.game.graphics.drawLine(x - 5, y - 10 - dirX, x + 5, y - 10 + dirX);
            } else if (dirX < 0) {
                this.game.drawScaledImage(14, x, y, this.game.getImageHeight(14) - distance);
            } else if (dirX == 0) {
                this.game.drawScaledImage(15, x, y, this.game.getImageHeight(15) - distance);
            } else if (dirX > 0) {
                this.game.drawScaledImage(16, x, y, this.game.getImageHeight(16) - distance);
            }
        } else if (this.enemyType[robotIndex] == 4) {
            // Type 4 alternates two images by animFrame; type 5 has one image for a straight
            // facing and one for any turn; types 6 to 8 have one image each.
            if (this.animFrame[robotIndex] == 0) {
                this.game.drawScaledImage(12, x, y, this.game.getImageHeight(12) - distance);
            } else {
                this.game.drawScaledImage(13, x, y, this.game.getImageHeight(13) - distance);
            }
        } else if (this.enemyType[robotIndex] == 5) {
            if (dirX == 0) {
                this.game.drawScaledImage(17, x, y, this.game.getImageHeight(17) - distance);
            } else {
                this.game.drawScaledImage(18, x, y, this.game.getImageHeight(18) - distance);
            }
        } else if (this.enemyType[robotIndex] == 6) {
            this.game.drawScaledImage(40, x, y, this.game.getImageHeight(40) - distance);
        } else if (this.enemyType[robotIndex] == 7) {
            this.game.drawScaledImage(41, x, y, this.game.getImageHeight(41) - distance);
        } else if (this.enemyType[robotIndex] == 8) {
            this.game.drawScaledImage(42, x, y, this.game.getImageHeight(42) - distance);
        }
    }

    // Move an enemy shot towards the target and draw its trail
    void updateTrail(int enemyIndex, int targetX, int targetY) {
        // Returning before the timer is touched means a shot does not age while drawing is
        // disabled.
        if (!this.game.drawEnabled) {
            return;
        }

        // The timer climbs to shotDuration. The call that finds it there clears shooting, but
        // still moves and draws the shot that one last time.
        if (this.shotTimer[enemyIndex] < this.shotDuration) {
            this.shotTimer[enemyIndex]++;
        } else {
            this.shooting[enemyIndex] = false;
        }
        // The shot first moves against the player's steering by half of it, then closes an eighth
        // of the remaining gap: from 100 towards 20, (1 + 80) >> 3 is 10, giving 90.
        this.shotX[enemyIndex] -= this.steerX >> 1;
        this.shotY[enemyIndex] += this.steerY >> 1;
        this.shotX[enemyIndex] -= (1 + (this.shotX[enemyIndex] - targetX)) >> 3;
        this.shotY[enemyIndex] -= (1 + (this.shotY[enemyIndex] - targetY)) >> 3;
        // Points shift one place towards index 0, and each is drawn as two dots spread ±shotTimer
        // apart, so the trail widens as the shot ages.
        for (int point = 0; point < (this.trailLength - 1); point++) {
            this.shotTrails[enemyIndex][point][0] = this.shotTrails[enemyIndex][point + 1][0];
            this.shotTrails[enemyIndex][point][1] = this.shotTrails[enemyIndex][point + 1][1];
            this.game.drawImageAnchored(25, this.shotTrails[enemyIndex][point][0] - this.shotTimer[enemyIndex], this.shotTrails[enemyIndex][point][1], 3);
            this.game.drawImageAnchored(25, this.shotTrails[enemyIndex][point][0] + this.shotTimer[enemyIndex], this.shotTrails[enemyIndex][point][1], 3);
        }
        // Two grey discs, sized by shotTimer / 4 at the same ±shotTimer spread, mark the head; the
        // head is then recorded as the newest point.
        this.game.graphics.setColor(50, 50, 50);
        this.game.drawArc(true,
                this.shotTrails[enemyIndex][this.trailLength - 1][0] - this.shotTimer[enemyIndex],
                this.shotTrails[enemyIndex][this.trailLength - 1][1], this.shotTimer[enemyIndex] >> 2, this.shotTimer[enemyIndex] >> 2, 0, 360);
        this.game.drawArc(true, this.shotTrails[enemyIndex][this.trailLength - 1][0] + this.shotTimer[enemyIndex], this.shotTrails[enemyIndex][this.trailLength - 1][1],
                this.shotTimer[enemyIndex] >> 2, this.shotTimer[enemyIndex] >> 2, 0, 360);
        this.shotTrails[enemyIndex][this.trailLength - 1][0] = this.shotX[enemyIndex];
        this.shotTrails[enemyIndex][this.trailLength - 1][1] = this.shotY[enemyIndex];
    }

    /**
     * Draws the beams from the ship to the aim while firing, blinking every 64 ms. playLevel calls
     * this only when firing, which needs weapon 1 or 3, so the first branch draws weapon 1's
     * dotted lines and the second draws weapon 3's bundle of lines. In view 1 only weapon 1 draws,
     * from the bottom screen corners.
     */
    void drawAim() {
        if (!this.game.drawEnabled) {
            return;
        }
        // Flickering
        if ((System.currentTimeMillis() >> 6) % 2L != 0L) {
            return;
        }
        if (this.viewMode == 0) {
            if (this.currentWeapon < 3) {
                try {
                    this.game.graphics.setColor(220, 220, 20);
                    this.game.drawDottedLine(this.cursorX - 10, this.cursorY, this.aimX - 3, this.aimY, 5);
                    this.game.drawDottedLine(this.cursorX + 10, this.cursorY, this.aimX + 3, this.aimY, 5);
                } catch (Exception ex) {
                }
            } else {
                this.game.graphics.setColor(40, 160, 230);
                // Four lines, two from each wing tip 8 pixels above the ship, converge on points 3
                // and 5 pixels beside the aim; the pair between them is then drawn in a second
                // color.
                this.game.graphics.drawLine(this.cursorX - 10, this.cursorY - 8, this.aimX - 3, this.aimY);
                this.game.graphics.drawLine(this.cursorX + 10, this.cursorY - 8, this.aimX + 3, this.aimY);
                this.game.graphics.drawLine(this.cursorX - 12, this.cursorY - 8, this.aimX - 5, this.aimY);
                this.game.graphics.drawLine(this.cursorX + 12, this.cursorY - 8, this.aimX + 5, this.aimY);
                if ((System.currentTimeMillis() >> 6) % 2L != 0L) {
                    this.game.graphics.setColor(0, 230, 230);
                } else {
                    this.game.graphics.setColor(230, 230, 230);
                }
                this.game.graphics.drawLine(this.cursorX - 11, this.cursorY - 8, this.aimX - 4, this.aimY);
                this.game.graphics.drawLine(this.cursorX + 11, this.cursorY - 8, this.aimX + 4, this.aimY);
            }
        } else if (this.viewMode == 1 && this.currentWeapon < 3) {
            try {
                if (((System.currentTimeMillis() >> 6) % 2L) == 0L) {
                    this.game.graphics.setColor(220, 220, 20);
                    this.game.drawDottedLine(0, this.game.screenHeight, this.aimX - 3, this.aimY, 10);
                    this.game.drawDottedLine(this.game.screenWidth, this.game.screenHeight, this.aimX + 3, this.aimY, 10);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Paints the sky and horizon for a mission, then its particles. The screen is filled with the
     * last gradient color, and 40 tilted lines are drawn from gradientColors[0] just above the
     * horizon up to gradientColors[39]. drawSlope is then called with gradientColors[0], and sky
     * slot 26, or slot 31 in mission 6, is placed at skyX. Mission 5 skips the horizon and shows
     * only slot 27.
     */
    void drawScene(int level) {
        if (!this.game.drawEnabled) {
            return;
        }
        this.game.graphics.setColor(this.gradientColors[39]);
        this.game.graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);

        // Scroll the sky image horizontally
        this.skyX = this.game.mod(this.skyX - (this.steerX >> 4), this.game.screenWidth + this.game.getImageWidth(26));

        // At steerX 10, screenWidth 176 and skyX 88: (20 << 7) / 176 is 14, times 88 >> 7 is 9,
        // minus 20 gives -11, so the picture is drawn 11 pixels lower.
        this.skyOffsetY = ((this.steerX << 1 << 7) / this.game.screenWidth * this.skyX >> 7) - (this.steerX << 1);

        if (level < 5 || level > 5) {
            // Tilted horizon gradient
            for (int i = 0; i < 40; i++) {
                // Line i lies 3 + i pixels above the horizon, so gradientColors[0] borders it and
                // gradientColors[39] meets the solid fill at the top.
                this.game.graphics.setColor(this.gradientColors[i]);
                // The line tilts by ±steerX across the screen, so a bank raises one side and
                // lowers the other.
                this.game.drawLineAt(0, -3 - i + this.game.centerY + this.steerX + this.steerY,
                        this.game.screenWidth, -3 - i + this.game.centerY - this.steerX + this.steerY);
            }
            this.game.graphics.setColor(this.gradientColors[0]);
            this.game.drawSlope(-20, 0, this.game.screenWidth,
                    this.game.centerY + this.steerX + this.steerY,
                    this.game.centerY - this.steerX + this.steerY,
                    this.steerX, 10);
            if (level != 6) {
                // The x position uses slot 26's width for every picture, so slots 27 and 31 are
                // placed as if they were that wide.
                this.game.drawImageAnchored(26, this.skyX - (this.game.getImageWidth(26) >> 1), 35 + this.steerY - this.skyOffsetY, 3);
            } else {
                this.game.drawImageAnchored(31, this.skyX - (this.game.getImageWidth(26) >> 1), 35 + this.steerY - this.skyOffsetY, 3);
            }
        } else {
            this.game.drawImageAnchored(27, this.skyX - (this.game.getImageWidth(26) >> 1), 35 + this.steerY - this.skyOffsetY, 3);
        }
        this.drawParticles(level);
    }

    // Draw the cockpit or the bottom panel with weapon slots and bars
    void drawCockpit(int view, int level, int x, int y) {
        if (!this.game.drawEnabled) {
            return;
        }
        // The shake offset is applied with translate here and undone at the end, so the enemy
        // markers shake with the panel; the view 1 ammo label adds x and y by hand.
        this.game.graphics.translate(x, y);
        if (view == 1) {
            this.game.drawImageAnchored(23, this.game.centerX, this.game.screenHeight, 33);
            this.game.graphics.setColor(255, 255, 255);
            this.game.graphics.setClip(this.game.centerX + 23, this.game.screenHeight - 55, 27, 24);
            // The weapon strip is cut into 27-pixel cells. The clip shows only the cell chosen by
            // currentWeapon.
            this.game.drawImageAnchored(24, this.game.centerX + 23 - 27 * this.currentWeapon, this.game.screenHeight - 55, 20);
            this.game.resetClip();
            // Speed bar
            this.game.graphics.setColor(0, 240, 0);
            this.game.graphics.fillRect(this.game.centerX - 9, this.game.screenHeight - 45, 5, 30);
            this.game.graphics.setColor(0, 140, 0);
            // The dark top of each 30-pixel bar is 30 - value * 10 / 33: speed 50 leaves 15 pixels
            // dark, and 100 leaves none.
            this.game.graphics.fillRect(this.game.centerX - 9, this.game.screenHeight - 45, 5, 30 - this.speed * 10 / 33);
            this.game.graphics.setColor(255, 255, 255);
            this.game.graphics.drawRect(this.game.centerX - 9, this.game.screenHeight - 45, 5, 30);
            // Damage bar
            this.game.graphics.setColor(240, 0, 0);
            this.game.graphics.fillRect(this.game.centerX + 4, this.game.screenHeight - 45, 5, 30);
            this.game.graphics.setColor(140, 0, 0);
            this.game.graphics.fillRect(this.game.centerX + 4, this.game.screenHeight - 45, 5, 30 - this.damage * 10 / 33);
            this.game.graphics.setColor(255, 255, 255);
            this.game.graphics.drawRect(this.game.centerX + 4, this.game.screenHeight - 45, 5, 30);
            this.game.graphics.setClip(this.game.centerX - 51, this.game.screenHeight - 55, 27, 24);
            // Weapons 2 and 4 show strip cell 0 with the ammo count, which is the raw bomb charge
            // for weapon 4. Beam weapons shift the strip 135 pixels, that is five 27-pixel cells.
            if (this.currentWeapon != 1 && this.currentWeapon != 3) {
                this.game.drawImageAnchored(24, this.game.centerX - 51, this.game.screenHeight - 55, 20);
                this.game.graphics.setColor(0, 255, 0);
                this.game.queueDrawString(1, x + (this.game.centerX - 51) + 13, y + (this.game.screenHeight - 55) + 17, ("" + this.ammo[this.currentWeapon]), 64 | 1);
            } else {
                this.game.drawImageAnchored(24, this.game.centerX - 51 - 135, this.game.screenHeight - 55, 20);
            }
            this.game.resetClip();
        } else {
            this.game.graphics.setColor(0);
            // View 0 draws a black panel 26 pixels high across the bottom.
            this.game.drawShape(2, 0, this.game.screenHeight - 25, this.game.screenWidth, 26);
            this.game.graphics.setColor(120, 120, 120);
            this.game.drawLineAt(0, this.game.screenHeight - 25, this.game.screenWidth, this.game.screenHeight - 25);
            this.game.graphics.setClip(this.game.screenWidth - 27, this.game.screenHeight - 24, 27, 24);
            // The same cell trick as the cockpit: behind a 27-pixel clip at the right edge, the
            // strip moves left by 27 per weapon number.
            this.game.drawImageAnchored(24, this.game.screenWidth - 27 - 27 * this.currentWeapon, this.game.screenHeight - 24, 20);
            this.game.graphics.setClip(0, this.game.screenHeight - 24, 27, 24);
            if (this.currentWeapon != 1 && this.currentWeapon != 3) {
                this.game.drawImageAnchored(24, 0, this.game.screenHeight - 24, 20);
                if (this.currentWeapon == 2) {
                    this.game.graphics.setColor(0, 255, 0);
                    this.game.queueDrawString(1, 13, this.game.screenHeight - 24 + 17, ("" + this.ammo[this.currentWeapon]), 64 | 1);
                } else if (this.currentWeapon == 4) {
                    // Bomb charge
                    this.game.graphics.setColor(0, 150, 0);
                    // The bomb charge is a pie swept from 90 degrees by ammo[4] degrees, a full
                    // disc at 360.
                    this.game.graphics.fillArc(4, this.game.screenHeight - 24 + 2, 18, 18, 90, this.ammo[this.currentWeapon]);
                    this.game.graphics.setColor(0, 255, 0);
                    this.game.graphics.drawArc(4, this.game.screenHeight - 24 + 2, 17, 17, 0, 360);
                }
            } else {
                this.game.drawImageAnchored(24, -135, this.game.screenHeight - 24, 20);
            }
            this.game.resetClip();
            // Damage bar
            this.game.graphics.setColor(140, 0, 0);
            this.game.graphics.fillRect(this.game.centerX - 25, this.game.screenHeight - 23, 50, 10);
            this.game.graphics.setColor(240, 0, 0);
            // Both bars are 50 pixels long and show value / 2, so damage 100 and speed 100 fill
            // them, and the minimum speed 10 shows 5 pixels.
            this.game.graphics.fillRect(this.game.centerX - 25, this.game.screenHeight - 23, this.damage >> 1, 10);
            this.game.graphics.setColor(255, 255, 255);
            this.game.graphics.drawRect(this.game.centerX - 26, this.game.screenHeight - 23, 51, 9);
            // Speed bar
            this.game.graphics.setColor(0, 140, 0);
            this.game.graphics.fillRect(this.game.centerX - 25, this.game.screenHeight - 11, 50, 10);
            this.game.graphics.setColor(0, 240, 0);
            this.game.graphics.fillRect(this.game.centerX - 25, this.game.screenHeight - 11, this.speed >> 1, 10);
            this.game.graphics.setColor(255, 255, 255);
            this.game.graphics.drawRect(this.game.centerX - 26, this.game.screenHeight - 11, 51, 9);
            this.game.graphics.setColor(0);
            // Anchor 16|1 is TOP|HCENTER, so the two labels hang from the rows of the bars.
            this.game.queueDrawString(2, this.game.centerX, this.game.screenHeight - 26, this.game.strings[26], 16 | 1);
            this.game.queueDrawString(2, this.game.centerX, this.game.screenHeight - 14, this.game.strings[27], 16 | 1);
        }
        // Mark the living enemies
        if (level > 0) {
            // A green box 10 pixels wide, 5 to 15 pixels above each enemy point, marks every
            // living enemy.
            for (int enemy = 0; enemy < this.maxEnemies; enemy++) {
                if (this.active[enemy] && !this.destroyed[enemy]) {
                    this.game.graphics.setColor(0, 255, 0);
                    this.game.graphics.drawRect(this.enemyX[enemy] - 5, this.enemyY[enemy] - 15, 10, 10);
                }
            }
        }
        this.game.graphics.translate(-x, -y);
    }

    // Move the guided shot towards the target and draw its trail
    void drawShotTrail(int x, int y) {
        if (!this.game.drawEnabled) {
            return;
        }

        // laserTimer counts 30 down to 0. The call after it reaches 0 clears lockOn, yet still
        // moves and draws the shot that once.
        if (this.laserTimer > 0) {
            --this.laserTimer;
        } else {
            this.lockOn = false;
        }
        // The shot moves against the steering by an eighth of it, then closes a quarter of the gap
        // plus one: from 100 towards 20, (1 + 80) >> 2 is 20, giving 80.
        this.laserX -= this.steerX >> 3;
        this.laserY += this.steerY >> 3;
        this.laserX -= (1 + (this.laserX - x)) >> 2;
        this.laserY -= (1 + (this.laserY - y)) >> 2;
        // The trail dots are spread ±laserTimer apart, so they narrow from ±30 towards 0 as the
        // shot's time runs out.
        for (int point = 0; point < (this.trailLength - 1); point++) {
            this.laserTrail[point][0] = this.laserTrail[point + 1][0];
            this.laserTrail[point][1] = this.laserTrail[point + 1][1];
            this.game.drawImageAnchored(25, this.laserTrail[point][0] - this.laserTimer, this.laserTrail[point][1], 3);
            this.game.drawImageAnchored(25, this.laserTrail[point][0] + this.laserTimer, this.laserTrail[point][1], 3);
        }
        this.game.graphics.setColor(255, 0, 0);
        // Four red lines join the newest stored point to the head, doubled one pixel apart on each
        // side of the ±laserTimer spread.
        this.game.graphics.drawLine(this.laserTrail[this.trailLength - 1][0] - 1 - this.laserTimer,
                this.laserTrail[this.trailLength - 1][1],
                this.laserX - this.laserTimer, this.laserY);
        this.game.graphics.drawLine(this.laserTrail[this.trailLength - 1][0] + 1 - this.laserTimer,
                this.laserTrail[this.trailLength - 1][1],
                this.laserX - this.laserTimer, this.laserY);
        this.game.graphics.drawLine(this.laserTrail[this.trailLength - 1][0] - 1 + this.laserTimer,
                this.laserTrail[this.trailLength - 1][1],
                this.laserX + this.laserTimer, this.laserY);
        this.game.graphics.drawLine(this.laserTrail[this.trailLength - 1][0] + 1 + this.laserTimer,
                this.laserTrail[this.trailLength - 1][1],
                this.laserX + this.laserTimer, this.laserY);
        this.laserTrail[this.trailLength - 1][0] = this.laserX;
        this.laserTrail[this.trailLength - 1][1] = this.laserY;
    }

    /**
     * Draws six 30-degree green sectors, each trailing the previous one by 15 degrees and darker
     * by 45 levels, from 255 down to 30. The set rotates one degree every 16 ms, and the argument
     * is the diameter.
     */
    void drawSpinner(int x, int y, int circumferenceRadius) {
        int radius = circumferenceRadius >> 1;
        int angle = (int) ((System.currentTimeMillis() >> 4) % 360L);
        for (int step = 0; step < 85; step += 15) {
            this.game.graphics.setColor(0, 255 - (step * 3), 0);
            this.game.graphics.fillArc(x - radius, y - radius, radius << 1, radius << 1, angle - step, 30);
        }
    }

    // Draw the ship transforming between manual and auto mode
    void drawTransform(int x, int y, int dx) {
        // Draws the frame computed on the previous call, then updates transformFrame for the next
        // one.
        this.game.drawSpriteFrame(11, 9 + this.transformFrame, x, y, 0, 0);
        if (!this.autoMode) {
            // Leaving auto mode counts down from 9 by one frame per timerRate (120 ms): after 500
            // ms it is 9 - 4 = 5, and after 1080 ms it is 0, at which point playLevel draws the
            // plain ship again.
            this.transformFrame = 9 - (int) ((System.currentTimeMillis() - this.modeSwitchTime) / this.timerRate);
        } else if (this.transformFrame < 9) {
            // Entering auto mode counts up from 1 in the same way and is capped at 9, where it
            // then stays.
            this.transformFrame = 1 + (int) ((System.currentTimeMillis() - this.modeSwitchTime) / this.timerRate);
        }
        if (this.transformFrame > 9) {
            this.transformFrame = 9;
        }
    }

    // With a negative index update the player's heading, otherwise turn the enemy against it
    void aimAt(int robotIndex, int x, int y) {
        if (robotIndex < 0) {
            // With centerY 104, an aimDeltaY of 26 or more gives headingY 1 and -26 or less gives
            // -1; a held vertical key then overrides this.
            this.aimDeltaX = x - this.game.centerX;
            this.aimDeltaY = y - this.game.centerY;
            if (this.aimDeltaY >= (this.game.centerY >> 2)) {
                this.headingY = 1;
            } else if ((this.aimDeltaY <= (this.game.centerY >> 2)) & (this.aimDeltaY >= -(this.game.centerY >> 2))) {
                this.headingY = 0;
            } else if (this.aimDeltaY <= -(this.game.centerY >> 2)) {
                this.headingY = -1;
            }
            if (this.vDir != 0) {
                this.headingY = this.vDir;
            }
            // The horizontal heading needs centerX / 4 either way to turn (22 at centerX 88) and
            // returns to 0 only within 7 pixels of the center; in between it keeps its last value.
            // Since steering stops near ±centerX / 4, turning frames appear only near full
            // deflection.
            if (this.aimDeltaX >= (this.game.centerX >> 2)) {
                this.headingX = 2;
            } else if ((this.aimDeltaX < 8) & (this.aimDeltaX > -8)) {
                this.headingX = 0;
            } else if (this.aimDeltaX <= -(this.game.centerX >> 2)) {
                this.headingX = -2;
            }
        } else {
            // Enemies face against the player's heading.
            this.enemyDirX[robotIndex] = -this.headingX;
            this.enemyDirY[robotIndex] = -this.headingY;
            // Animate the two-frame enemy
            if (this.enemyType[robotIndex] == 4) {
                // Flips on every call, which is once per frame for each active type 4 enemy.
                if (this.animFrame[robotIndex] == 0) {
                    this.animFrame[robotIndex] = 1;
                } else {
                    this.animFrame[robotIndex] = 0;
                }
            }
        }
    }

    /**
     * Collapses the trail onto the enemy, so a new shot does not draw the points left by an
     * earlier one.
     */
    void resetTrail(int enemyIndex, int enemyX, int enemyY) {
        this.shotX[enemyIndex] = enemyX;
        this.shotY[enemyIndex] = enemyY;
        for (int point = 0; point < this.trailLength; point++) {
            this.shotTrails[enemyIndex][point][0] = enemyX;
            this.shotTrails[enemyIndex][point][1] = enemyY;
        }
    }

    /**
     * Does the same for the guided shot, starting its trail at the firing point.
     */
    void resetPoints(int x, int y) {
        this.laserX = x;
        this.laserY = y;
        for (int point = 0; point < this.trailLength; point++) {
            this.laserTrail[point][0] = x;
            this.laserTrail[point][1] = y;
        }
    }

    /**
     * Wraps the text into at most 10 lines with wrapLine, then shows it between two boxes under a
     * title until the action key is pressed, stopping the music when it ends.
     */
    void showText(String text, int mission) {
        int numberRows = 0;
        String[] linesRow = new String[10];
        String rest = text;
        // Split the text into lines that fit the screen width
        while (this.game.stringWidth(rest) > this.game.screenWidth) {
            linesRow[numberRows] = this.game.wrapLine(rest, this.game.screenWidth);
            // The rest continues right after the characters that wrapLine put in this line.
            rest = rest.substring(linesRow[numberRows].length(), rest.length());
            numberRows++;
        }
        linesRow[numberRows] = rest;
        while (!this.game.isActionKeyHeld()) {
            drawBackdrop();
            this.game.graphics.setColor(255, 255, 255);
            this.game.drawImageAnchored(1, this.game.centerX, 0, 17);
            this.game.drawImageAnchored(1, this.game.centerX, this.game.screenHeight, 33);
            if (mission > 0) {
                // Missions get strings[20] followed by the mission number; mission 0 uses
                // strings[8].
                this.game.queueDrawString(1, this.game.centerX, 8 + (this.game.font.getHeight() >> 1),
                        this.game.strings[20] + " " + mission, 32 | 1);
            } else {
                this.game.queueDrawString(1, this.game.centerX, 8 + (this.game.font.getHeight() >> 1),
                        this.game.strings[8], 32 | 1);
            }
            this.game.queueDrawString(1, this.game.centerX, this.game.screenHeight - 1,
                    this.game.strings[13], 32 | 1);
            for (int r = 0; r <= numberRows; r++) {
                // Lines are spread evenly over screenHeight - 60 from y 30. At height 208 with
                // three lines the step is 148 / 2 = 74, placing them at 30, 104 and 178 plus half
                // a font height; a single line sits at 30.
                this.game.queueDrawString(1, this.game.centerX, 30 + (numberRows > 0 ? (this.game.screenHeight - 60) / numberRows * r : 0) +
                                (this.game.font.getHeight() >> 1),
                        linesRow[r], 32 | 1);
            }
            this.game.flushFrame();
            this.game.throttleFrame(this.game.menuFrameDelay);
        }
        this.game.stopSound(0);
        this.game.wipeOffset = this.game.screenWidth;
        this.game.clearActionKeys();
    }

    /**
     * Shows the result until the action key is pressed. The header is strings[9] for a death or
     * abort, or strings[28] with the percentage; the middle line is strings[25] for a pass or
     * strings[24] for a fail.
     */
    void showResult(boolean win, int result) {
        while (!this.game.isActionKeyHeld()) {
            drawBackdrop();
            this.game.graphics.setColor(255, 255, 255);
            this.game.drawImageAnchored(1, this.game.centerX, 0, 17);
            this.game.drawImageAnchored(1, this.game.centerX, this.game.screenHeight, 33);
            if (result < 0) {
                this.game.queueDrawString(1, this.game.centerX, 8 + (this.game.font.getHeight() >> 1),
                        this.game.strings[9], 32 | 1);
            } else {
                this.game.queueDrawString(1, this.game.centerX, 8 + (this.game.font.getHeight() >> 1),
                        this.game.strings[28] + ": " + result + "%", 32 | 1);
            }
            if (win) {
                this.game.queueDrawString(1, this.game.centerX, this.game.centerY + (this.game.font.getHeight() >> 1),
                        this.game.strings[25], 32 | 1);
            } else {
                this.game.queueDrawString(1, this.game.centerX, this.game.centerY + (this.game.font.getHeight() >> 1),
                        this.game.strings[24], 32 | 1);
            }
            this.game.queueDrawString(1, this.game.centerX, this.game.screenHeight - 1,
                    this.game.strings[13], 32 | 1);
            this.game.flushFrame();
            this.game.throttleFrame(this.game.menuFrameDelay);
        }
        this.game.clearActionKeys();
        this.game.stopSound(0);
        this.game.wipeOffset = this.game.screenWidth;
    }

    // Enemy types that can appear in the mission
    void setSpawnTypes(int ship, int basic, int mine, int nuke) {
        // The four values simply fill spawnTypes in order. A repeated value raises that type's
        // share, as level 0 does with four 1s.
        this.spawnTypes[0] = ship;
        this.spawnTypes[1] = basic;
        this.spawnTypes[2] = mine;
        this.spawnTypes[3] = nuke;
    }

    // Build a two-part sky gradient: color1 to color2, then color2 to color3
    void buildGradient(int color1, int color2, int color3,
                   int firstSteps, int secondSteps) {
        // decodeColor leaves its result in the canvas fields red, green and blue, so each set is
        // copied out before the next decodeColor overwrites it. Both step counts must be positive,
        // since they are divisors, and together they must not exceed the 40 entries of
        // gradientColors.
        this.game.decodeColor(color1);
        int targetRed = this.game.red;
        int targetGreen = this.game.green;
        int targetBlue = this.game.blue;
        this.game.decodeColor(color2);
        int midRed = this.game.red;
        int midGreen = this.game.green;
        int midBlue = this.game.blue;
        // Step sizes use 7 fraction bits. Red 28 to 255 over 10 steps gives (227 << 7) / 10 =
        // 2905, and entry 9 is (3584 + 2905 * 9) >> 7 = 232, one step short of the 255 that the
        // second segment starts from.
        int deltaRedA = (this.game.abs(targetRed - midRed) << 7) / firstSteps;
        int deltaGreenA = (this.game.abs(targetGreen - midGreen) << 7) / firstSteps;
        int deltaBlueA = (this.game.abs(targetBlue - midBlue) << 7) / firstSteps;
        // Each sign turns its channel from color1 towards color2.
        int signRedA = -1;
        if (targetRed < midRed) {
            signRedA = 1;
        }
        int signGreenA = -1;
        if (targetGreen < midGreen) {
            signGreenA = 1;
        }
        int signBlueA = -1;
        if (targetBlue < midBlue) {
            signBlueA = 1;
        }
        for (int i = 0; i < firstSteps; i++) {
            this.gradientColors[i] = this.game.packRgb((targetRed << 7) + signRedA * (deltaRedA * i) >> 7,
                    (targetGreen << 7) + signGreenA * (deltaGreenA * i) >> 7,
                    (targetBlue << 7) + signBlueA * (deltaBlueA * i) >> 7);
        }
        // The second segment starts exactly at color2, at index firstSteps, and ends one step
        // short of color3.
        int startRed = midRed;
        int startGreen = midGreen;
        int startBlue = midBlue;
        this.game.decodeColor(color3);
        int endRed = this.game.red;
        int endGreen = this.game.green;
        int endBlue = this.game.blue;
        // Red 255 to 63 over 30 steps gives (192 << 7) / 30 = 819, so entry 10 + 29 is (32640 -
        // 819 * 29) >> 7 = 69.
        int deltaRedB = (this.game.abs(startRed - endRed) << 7) / secondSteps;
        int deltaGreenB = (this.game.abs(startGreen - endGreen) << 7) / secondSteps;
        int deltaBlueB = (this.game.abs(startBlue - endBlue) << 7) / secondSteps;
        int signRedB = -1;
        if (startRed < endRed) {
            signRedB = 1;
        }
        int signGreenB = -1;
        if (startGreen < endGreen) {
            signGreenB = 1;
        }
        int signBlueB = -1;
        if (startBlue < endBlue) {
            signBlueB = 1;
        }
        for (int i2 = 0; i2 < secondSteps; i2++) {
            this.gradientColors[firstSteps + i2] = this.game.packRgb((startRed << 7) + signRedB * (deltaRedB * i2) >> 7,
                    (startGreen << 7) + signGreenB * (deltaGreenB * i2) >> 7,
                    (startBlue << 7) + signBlueB * (deltaBlueB * i2) >> 7);
        }
    }

}
