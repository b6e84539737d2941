/*
 * Boots the BusiMan MIDlet once per test class in MicroEmulator's headless host and lets tests
 * drive and inspect it: keys and commands go straight to the Screen's handlers, polling waits for
 * the game loop to reach a state, and reflection reads and writes the Screen's private fields.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/** Boots BusiMan in MicroEmulator's headless host, once for each test class, and drives it. */
public abstract class Hosted {
    /**
     * Key codes passed straight to keyPressed for up, down and select.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int OK = -5;
    static Screen board;

    @BeforeClass
    public static void boot() {
        // The system class loader makes the MIDlet's classes the test's own, so BusiMan.BOARD read
        // here is the one the MIDlet set.
        Headless.main(new String[]{"--usesystemclassloader", "--quiet", "BusiMan"});
        waitFor(() -> BusiMan.BOARD != null && BusiMan.BOARD.gState == Screen.WELCOME);
        board = BusiMan.BOARD;
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms and fails with timed out after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Makes changes between two ticks of the game loop, which skips its ticks while lock is set. */
    static void between(Runnable changes) {
        set("lock", true);
        try {
            // The wait lets a tick already running when lock was set finish first.
            Thread.sleep(150);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        changes.run();
        set("lock", false);
    }

    static void key(int keyCode) {
        board.keyPressed(keyCode);
    }

    static void command(Command c) {
        board.commandAction(c, board);
    }

    /** From any screen, through the return-to-title prompt and the title, to the menu. */
    static void toMenu() {
        // The title command opens the prompt, OK accepts it, and any key on the title opens the
        // menu.
        command(board.titleCommand);
        command(board.okCommand);
        key(Screen.KEY_NUM0);
        waitFor(() -> board.gState == Screen.MENU);
    }

    static int get(String name) {
        return (Integer) value(name);
    }

    static void set(String name, Object value) {
        try {
            field(name).set(board, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static BMan[] npcs() {
        return (BMan[]) value("npcs");
    }

    private static Object value(String name) {
        try {
            return field(name).get(board);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            // Only fields declared in Screen itself are found, and setAccessible opens private
            // ones.
            Field f = Screen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
