/*
 * Plays BusiMan through its screens in the headless host: menu and help navigation, the
 * first-start key guide, the tutorial and practice levels, trading, lost lives, level clears, the
 * bonus round, pausing and the title prompt. Tests drive the game with the key and command calls a
 * user would make, and change private state only inside between, while the loop holds still, to
 * stage a case quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest extends Hosted {

    /** Starts normal level 1 and, holding the game loop, idles its customers and stops new requests. */
    static BMan[] quietPlay() {
        // The play command and OK leave the ready screen, and each customer then keeps its picture
        // but restarts idle, with trust 0 and nothing held.
        command(board.playCommand);
        key(OK);
        between(() -> {
            set("once", 0);
            for (BMan n : npcs()) {
                n.reset(n.npcType, 0);
            }
        });
        return npcs();
    }

    static void clearLevel(int level) {
        BMan n = quietPlay()[1];
        between(() -> {
            // success is set one short of clrcond and a customer gets trust 3, the level three
            // right returns reach, so the next tick can count the last success and end the level.
            board.newLevel(level);
            set("once", 0);
            set("success", get("clrcond") - 1);
            n.trust = 3;
        });
        waitFor(() -> board.gState != Screen.PLAY);
    }

    @Test
    public void loadingEndsOnTheTitleAndAnyKeyOpensTheMenu() throws Exception {
        toMenu();
        command(board.titleCommand);
        command(board.okCommand);
        assertEquals(Screen.WELCOME, board.gState);
        // Every public Image field of Screen must be loaded once the title shows; reflection also
        // covers images added later.
        for (Field f : Screen.class.getFields()) {
            if (f.getType() == Image.class) {
                assertNotNull(f.getName(), f.get(null));
            }
        }
        for (Image npc : Screen.npcimg) {
            assertNotNull(npc);
        }
        key(Screen.KEY_NUM7);
        assertEquals(Screen.MENU, board.gState);
    }

    @Test
    public void menuMarkerWrapsAndSelectOpensHelp() {
        toMenu();
        // The marker wraps both ways, up from 0 to 3 and down from 3 to 0; two more downs reach
        // item 2, help.
        key(UP);
        assertEquals(3, get("selidx"));
        key(DOWN);
        assertEquals(0, get("selidx"));
        key(DOWN);
        key(DOWN);
        key(OK);
        assertEquals(Screen.HELP, board.gState);
    }

    @Test
    public void helpHasFourPages() {
        toMenu();
        key(DOWN);
        key(DOWN);
        key(OK);
        // Help pages do not wrap: up on page 0 stays there, and four downs stop at page 3.
        key(UP);
        assertEquals(0, get("selidx"));
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        assertEquals(3, get("selidx"));
        key(UP);
        assertEquals(2, get("selidx"));
    }

    @Test
    public void firstStartShowsTheKeyGuideOnce() {
        toMenu();
        // Item 1 is the tutorial; visiting it does not count as seeing the key guide, so the first
        // start below still shows it.
        key(DOWN);
        key(OK);
        command(board.okCommand);
        toMenu();
        key(OK);
        assertEquals(Screen.INTROHELP, board.gState);
        command(board.okCommand);
        assertEquals(Screen.READY, board.gState);
        assertEquals(3, get("clrcond"));
        toMenu();
        key(OK);
        assertEquals(Screen.READY, board.gState);
    }

    @Test
    public void tutorialLeadsToPracticeLevels() {
        toMenu();
        key(DOWN);
        key(OK);
        assertEquals(Screen.TUTORIAL, board.gState);
        // The first two keys move the hand left and right; the rest alternate an accept with 5 and
        // a return with 1, 2 or 3, and selidx counts the steps done.
        int[] keys = {Screen.KEY_NUM4, Screen.KEY_NUM6, Screen.KEY_NUM5, Screen.KEY_NUM1,
                Screen.KEY_NUM5, Screen.KEY_NUM2, Screen.KEY_NUM5, Screen.KEY_NUM3};
        BMan n = npcs()[1];
        for (int step = 0; step < keys.length; step++) {
            final int next = step + 1;
            if (step >= 2) {
                // Each hand-over waits for the customer to offer or ask.
                waitFor(() -> n.work == 1 || n.work == 3);
            }
            key(keys[step]);
            waitFor(() -> get("selidx") == next);
        }
        // Three right returns make the customer happy.
        waitFor(() -> get("success") == 1);
        key(OK);
        // Practice levels use a clrcond of 2 and a wtime of 3000, against 3 and 2000 in a normal
        // game.
        assertEquals(Screen.READY, board.gState);
        assertEquals(1, board.level);
        assertEquals(2, get("clrcond"));
        assertEquals(3000, get("wtime"));
        // A practice run is all cleared after level 6.
        key(OK);
        between(() -> {
            // Level 6 is staged one success short, with customer 0 happy.
            board.newLevel(6);
            set("success", get("clrcond") - 1);
            npcs()[0].reset(0, 0);
            npcs()[0].trust = 3;
        });
        waitFor(() -> board.gState == Screen.ALLCLEAR);
    }

    @Test
    public void startCommandAfterPracticeStartsANormalGame() {
        toMenu();
        key(DOWN);
        key(OK);
        command(board.okCommand);
        // The tutorial left practice settings behind, and the play command must replace them with
        // the normal ones.
        assertEquals(2, get("clrcond"));
        toMenu();
        command(board.playCommand);
        assertEquals(Screen.READY, board.gState);
        assertEquals(3, get("clrcond"));
        assertEquals(2000, get("wtime"));
    }

    @Test
    public void gameGoesFromReadyToPlayWhereCustomersTrade() {
        toMenu();
        command(board.playCommand);
        assertEquals(Screen.READY, board.gState);
        assertEquals(1, board.level);
        assertEquals(10, get("life"));
        waitFor(() -> board.gState == Screen.PLAY);
        // The hand stops at the edges: two lefts hold it on customer 0 and three rights on
        // customer 2.
        key(Screen.KEY_NUM4);
        key(Screen.KEY_NUM4);
        assertEquals(0, get("hand"));
        key(Screen.KEY_NUM6);
        key(Screen.KEY_NUM6);
        key(Screen.KEY_NUM6);
        assertEquals(2, get("hand"));
        BMan[] n = npcs();
        waitFor(() -> n[0].work == 1 || n[1].work == 1 || n[2].work == 1);
    }

    @Test
    public void aReturnMustMatchWhatWasAccepted() {
        BMan n = quietPlay()[1];
        between(() -> {
            // With no hand moves the keys act on customer 1; it offers a card, and 5 accepts it,
            // which gave records.
            n.request(1, 0, 0);
        });
        key(Screen.KEY_NUM5);
        waitFor(() -> n.work == 0);
        assertEquals(0, n.gave);
        between(() -> {
            n.request(3, 0, 0);
        });
        // Returning the accepted card when asked earns 10 points and one trust.
        key(Screen.KEY_NUM1);
        assertEquals(10, get("score"));
        assertEquals(1, n.trust);
        waitFor(() -> n.work == 0);

        between(() -> {
            n.request(1, 1, 0);
        });
        key(Screen.KEY_NUM5);
        waitFor(() -> n.work == 0);
        between(() -> {
            n.request(3, 2, 0);
        });
        // Money is owed goods; a card is wrong and costs 20, floored at 0.
        key(Screen.KEY_NUM1);
        // 10 minus 20 would be -10, so the score stays at 0, and trust drops from 1 back to 0.
        assertEquals(0, get("score"));
        assertEquals(0, n.trust);
    }

    @Test
    public void trashAndTimeoutsLoseCustomersAndLives() {
        BMan[] n = quietPlay();
        between(() -> {
            // Accepting trash angers the customer at once: the bad reaction and trust -1.
            n[1].request(1, 3, 0);
        });
        key(Screen.KEY_NUM5);
        waitFor(() -> n[1].work == 5);
        assertEquals(-1, n[1].trust);
        // When the reaction ends a life is lost and trust returns to 0.
        waitFor(() -> get("life") == 9);
        assertEquals(0, n[1].trust);

        // An offer that nobody takes times out after wtime.
        between(() -> {
            n[0].request(1, 0, 0);
        });
        waitFor(() -> n[0].work == 5);
        assertEquals(-1, n[0].trust);
        waitFor(() -> get("life") == 8);

        // With no lives left, one angry customer ends the game, and retry restores 10 lives.
        between(() -> {
            set("life", 0);
            n[2].trust = -1;
        });
        waitFor(() -> board.gState == Screen.GAMEOVER);
        command(board.retryCommand);
        assertEquals(Screen.READY, board.gState);
        assertEquals(10, get("life"));
    }

    @Test
    public void happyCustomersClearTheLevel() {
        clearLevel(1);
        // A normal clear offers the bonus round as the first command.
        assertEquals(Screen.CLEAR, board.gState);
        assertSame(board.bonusCommand, board.cmd[0]);
        // Level 15 is the last normal level.
        clearLevel(15);
        assertEquals(Screen.ALLCLEAR, board.gState);
    }

    @Test
    public void bonusRoundAddsItsScoreAndLives() {
        clearLevel(1);
        int score = get("score");
        int life = get("life");
        command(board.bonusCommand);
        assertEquals(Screen.BREADY2, board.gState);
        waitFor(() -> board.gState == Screen.BONUS2);
        // A staged hit: hole 0 gets a figure and is idle, and key 1 taps it, adding 5 to 95.
        between(() -> {
            BMan m = npcs()[0];
            m.npcType = 0;
            m.work = 0;
            set("bscore", 95);
            key(Screen.KEY_NUM1);
        });
        assertEquals(100, get("bscore"));
        between(() -> {
            // The 30 s of the round have run.
            set("stime", get("stime") - 30000);
        });
        // The round's 100 points go to the score with one extra life, and OK starts level 2.
        waitFor(() -> board.gState == Screen.BONUSEND2);
        assertEquals(score + 100, get("score"));
        assertEquals(life + 1, get("life"));
        key(OK);
        assertEquals(Screen.READY, board.gState);
        assertEquals(2, board.level);
    }

    @Test
    public void pauseAndResumeByCommandAndByTheHost() throws Exception {
        BMan n = quietPlay()[0];
        command(board.pauseCommand);
        assertEquals(Screen.PAUSE, board.gState);
        between(() -> {
            n.request(1, 0, 0);
        });
        // While paused, the request's timer must not advance.
        Thread.sleep(300);
        assertEquals(0, n.time);
        command(board.resumeCommand);
        assertEquals(Screen.PLAY, board.gState);

        // A host pause also shows the pause screen, and a host restart keeps the same Screen,
        // still paused until resumed.
        MIDletBridge.getMIDletAccess(board.app).pauseApp();
        assertEquals(Screen.PAUSE, board.gState);
        MIDletBridge.getMIDletAccess(board.app).startApp();
        assertSame(board, BusiMan.BOARD);
        command(board.resumeCommand);
        assertEquals(Screen.PLAY, board.gState);

        toMenu();
        // On the menu a host pause leaves the menu shown.
        MIDletBridge.getMIDletAccess(board.app).pauseApp();
        assertEquals(Screen.MENU, board.gState);
    }

    @Test
    public void titlePromptNoReturnsAndYesGoesToTitle() {
        quietPlay();
        // No on the title prompt returns to the game; yes goes to the title.
        command(board.titleCommand);
        assertEquals(Screen.TITLE_Q, board.gState);
        command(board.cancelCommand);
        assertEquals(Screen.PLAY, board.gState);
        command(board.titleCommand);
        command(board.okCommand);
        assertEquals(Screen.WELCOME, board.gState);
    }
}
