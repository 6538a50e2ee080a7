package air;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs air.Main under MicroEmulator's Headless host and presses keys as a player. */
class Phone {
    static Main main;
    static GameCanvas game;

    /**
     * Starts the MIDlet, with its record stores in a new folder for this test run, and presses
     * fire through the splash screens and the language menu.
     */
    static void start() throws Exception {
        // user.home is set only once, so stores written earlier in this test run are still there
        // after an exit and restart.
        if (main == null) {
            System.setProperty("user.home", Files.createTempDirectory("air").toString());
        }
        // File record stores go under user.home; the system class loader keeps Main the same class
        // the cast below uses.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "air.Main"});
        main = (Main) MIDletBridge.getCurrentMIDlet();
        game = main.game;
        // A single press can be lost while the splash screens are not yet reading keys, so fire is
        // repeated.
        do {
            press(game.keyFire);
            sleep(300);
        } while (!screen().matches("loadImages|showMenu"));
        waitFor("showMenu");
    }

    /** The main menu at its first item, starting the game if it is not running. */
    static void mainMenu() throws Exception {
        if (main == null || screen().equals("ended")) {
            start();
        }
        waitFor("showMenu");
        // Four presses left reach the first item from any of the five.
        press(game.keyLeft, 4);
    }

    /** Moves right from the first main-menu item to the given one and chooses it. */
    static void choose(int item, String screen) {
        press(game.keyRight, item - 1);
        press(game.keyFire);
        waitFor(screen);
    }

    /** From the main menu through the game-mode menu and the briefing into a flight. */
    static void fly(boolean singleMission) throws Exception {
        mainMenu();
        choose(1, "showLevelSelect");
        if (singleMission) {
            // The first entry is the campaign; one step right selects the single mission.
            press(game.keyRight);
        }
        press(game.keyFire);
        waitFor("showText");
        press(game.keyFire);
        waitFor("playLevel");
    }

    /** Opens the abort dialog and answers it; an arrow switches the answer from no to yes. */
    static void abort(boolean yes) {
        press('#');
        waitFor("confirmAbort");
        if (yes) {
            press(game.keyLeft);
        }
        press(game.keyFire);
    }

    /** From a campaign result screen back to the main menu. */
    static void leaveResult() {
        waitFor("showResult");
        press(game.keyFire);
        waitFor("showMenu");
    }

    /** From the game-mode menu, after a single mission, back to the main menu. */
    static void leaveModeMenu() {
        waitFor("showLevelSelect");
        // Two steps right from the single-mission entry reach the one that returns to the main
        // menu.
        press(game.keyRight, 2);
        press(game.keyFire);
        waitFor("showMenu");
    }

    static void press(int code, int times) {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    /** Holds a key until the game has consumed it, at most two seconds. */
    static void press(int code) {
        // Releasing before the game has read the key could lose the press; after two seconds it is
        // released anyway.
        game.keyPressed(code);
        waitUntil(() -> !game.isKeyHeld(code), 2000);
        game.keyReleased(code);
    }

    static void hold(int code, long ms) {
        // Keeps the key down so that continuous actions such as steering and speed act for the
        // whole time.
        game.keyPressed(code);
        sleep(ms);
        game.keyReleased(code);
    }

    /** The innermost Main or GameCanvas method that the game thread is running. */
    static String screen() {
        // The thread running Main.run is found by its stack; frames come innermost first, so the
        // first screen method matched is the current one.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : e.getValue()) {
                if (f.getClassName().equals("air.Main") && f.getMethodName().equals("run")) {
                    for (StackTraceElement g : e.getValue()) {
                        // Renaming a screen method so it leaves this pattern makes waitFor never
                        // see that screen.
                        if (g.getClassName().startsWith("air.") && g.getMethodName().matches("show.*|playLevel|selectLanguage|loadImages|confirmAbort")) {
                            return g.getMethodName();
                        }
                    }
                    return "run";
                }
            }
        }
        return "ended";
    }

    static void waitFor(String name) {
        if (!waitUntil(() -> screen().equals(name), 60000)) {
            throw new AssertionError("expected screen " + name + " but it is " + screen());
        }
    }

    static boolean waitUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that turns true late
            // still counts.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
