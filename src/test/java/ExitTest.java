/*
 * Checks that confirming the exit prompt stops both the MIDlet and its game loop thread, after
 * first backing out of the prompt once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Hosted {

    @Test
    public void yesOnTheExitPromptEndsTheMidletAndItsGameThread() throws Exception {
        Thread loop = null;
        // The loop thread is found first, by a Screen.run frame on its stack, because once it ends
        // there is nothing left to find.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("Screen") && e.getMethodName().equals("run")) {
                    loop = t;
                }
            }
        }
        toMenu();
        // UP from the first item wraps to the last, the exit entry.
        key(UP);
        key(OK);
        assertEquals(Screen.EXIT, board.gState);
        command(board.cancelCommand);
        assertEquals(Screen.MENU, board.gState);
        key(UP);
        key(OK);
        command(board.okCommand);
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertNull(MIDletBridge.getMIDletContext(board.app));
    }
}
