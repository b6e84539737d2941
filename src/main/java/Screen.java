/*
 * Runs a small trading game on a fixed 120x125 MIDP canvas. A thread started by the constructor
 * ticks every 100 ms and advances whichever state gState holds, while key presses and soft-key
 * commands move between states through update(). update() is the one method that assigns gState;
 * it also rebuilds the two visible commands and stamps stime for timed states. paint() draws from
 * gState and the shared fields. In the main game three BMan customers offer items or ask for a
 * return, which take(), give() and runGame() score; a six-hole bonus round (runGame2, punchNPC,
 * bonusGame2) feeds its coins and lives back into score and life.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Screen extends Canvas implements Runnable, CommandListener {
    /**
     * The owning MIDlet; commandAction calls its exitGame() when the quit prompt is confirmed.
     */
    BusiMan app;
    RecordStore recordStore;
    /**
     * Shared by the static throwDice(); it is created in the constructor, so dice are thrown only
     * after a Screen exists.
     */
    private static Random rnd;
    /**
     * Scratch object refreshed by update() and getTime() each time the clock is read.
     */
    private Date date;

    /**
     * Millisecond clock truncated to int, stamped by update() on entering READY, BREADY2 or
     * BONUS2. getTime() truncates the same way, so int wrap-around cancels out and short
     * differences stay exact.
     */
    private int stime = 0;
    private int volume = 0;
    /**
     * Priorities only order commands within the soft-key menu; update() shows at most two of these
     * at once through cmd.
     */
    public Command exitCommand = new Command("Exit", Command.SCREEN, 11);
    public Command startCommand = new Command("Menu", Command.SCREEN, 1);
    public Command titleCommand = new Command("Title", Command.SCREEN, 10);
    public Command pauseCommand = new Command("Pause", Command.SCREEN, 0);
    public Command resumeCommand = new Command("Resume", Command.SCREEN, 0);
    public Command nextCommand = new Command("Next", Command.SCREEN, 1);
    public Command bonusCommand = new Command("Bonus", Command.SCREEN, 1);
    public Command retryCommand = new Command("Restart", Command.SCREEN, 0);
    public Command okCommand = new Command("YES", Command.SCREEN, 1);
    public Command cancelCommand = new Command("NO", Command.SCREEN, 9);
    public Command playCommand = new Command("Start", Command.OK, 0);
    /**
     * The commands update() picks for the state being entered: slot 0 is added first, and a null
     * slot adds nothing.
     */
    public Command[] cmd = new Command[2];
    /**
     * Makes the LOADING branch of run() call loadRes() a single time even though the thread keeps
     * ticking.
     */
    private boolean loaded = false;
    /**
     * Counts loadImage() calls; the loading screen uses it both for the bar length and for the
     * flashing colour of the message.
     */
    private int progress = 0;
    /**
     * The first Start chosen from the menu detours through INTROHELP; once this is set, later
     * starts go straight to READY.
     */
    private boolean showintro = false;

    public int gState = LOADING;
    /**
     * Condition of the run() loop; destroy() clears it so the thread ends after its current tick.
     */
    private boolean loop = true;
    /**
     * While true, each run() tick still sleeps but skips all game work.
     */
    private boolean lock = false;
    /**
     * Selects practice tuning: table rows 0 to 5 and a final level of 6 instead of LAST. It also
     * enables the on-screen key hints on levels 1, 3 and 5.
     */
    private boolean practice = false;
    public int level = 1;    private int score = 0;
    /**
     * Customers whose trust reached 3 on this level; reaching clrcond ends the level.
     */
    private int success = 0;
    /**
     * Lost when a customer leaves with trust -1; if it is already 0 at that moment, the game is
     * over. The bonus round adds blife to it.
     */
    private int life = 0;
    /**
     * Minimum number of requests (TID steps) that must pass after a customer's own request before
     * that customer may ask for its return.
     */
    private int winsize = 0;
    /**
     * Upper bound on customers holding an open request at once; runGame() starts a new request
     * only while fewer than this are active.
     */
    private int once = 0;
    /**
     * Milliseconds a customer waits on an offer or request before it times out; runGame() adds
     * interval to the customer's time each tick.
     */
    private int wtime = 0;
    /**
     * Number of satisfied customers (success) needed to clear the level.
     */
    private int clrcond = 0;
    /**
     * Index 0 to 2 of the customer the player's hand faces; newLevel() puts it back in the middle.
     */
    private int hand = 1;
    /**
     * Running request counter; every request stamps it into the customer and then increments it,
     * so gaps between stamps measure how many requests came between.
     */
    private int TID = 0;
    /**
     * Six slots: the main game and tutorial use indices 0 to 2, and the bonus round uses all six
     * holes.
     */
    private BMan npcs[];
    /**
     * prevState1 is where Resume returns after PAUSE; prevState2 is where NO returns from the
     * title and quit prompts.
     */
    public int prevState1, prevState2;
    /**
     * Dual use: a flashing colour in MENU, HELP and WELCOME, and a 0 to 9 frame counter for the
     * bobbing arrow in TUTORIAL.
     */
    private int blink;
    /**
     * Menu row, help page or tutorial step, depending on gState; update() and the tutorial both
     * reset it to 0.
     */
    private int selidx = 0;
    /**
     * Scratch value overwritten by paint(), run(), runGame(), runGame2() and bonusGame2(); nothing
     * should rely on it between calls.
     */
    private int temp = 0;
    /**
     * Ticks since runGame() last passed its request gate; used to space out requests when winsize
     * and once are both 2.
     */
    private int timer = 0;
    //bonus game
    private int count;
    private int btime;
    /**
     * Bonus coins, 5 per hit; blife is derived from it as bscore / 100.
     */
    private int bscore;
    private int blife;
    /**
     * Hole index last punched; bonusGame2() draws the glove over this hole while its hit animation
     * runs.
     */
    private int pressed;

    /**
     * Raw key codes compared against keyPressed()'s argument. The digit codes 49 to 57 are the
     * character codes of '1' to '9', the same values as Canvas.KEY_NUM1 to KEY_NUM9.
     */
    private static final int VK_UP = -1;
    private static final int VK_LEFT = -3;
    private static final int VK_RIGHT = -4;
    private static final int VK_DOWN = -2;
    private static final int VK_OK = -5;
    private static final int VK_SOFT1 = 21;
    private static final int VK_SOFT2 = 22;
    private static final int VK_STAR = 42;
    private static final int VK_NUM1 = 49;
    private static final int VK_NUM2 = 50;
    private static final int VK_NUM3 = 51;
    private static final int VK_NUM4 = 52;
    private static final int VK_NUM5 = 53;
    private static final int VK_NUM6 = 54;
    private static final int VK_NUM7 = 55;
    private static final int VK_NUM8 = 56;
    private static final int VK_NUM9 = 57;

    /**
     * Set by update() for PLAY and cleared for every other state, so doPause() has no effect
     * outside normal play.
     */
    private boolean canPause;

    private static final String[] helpdoc = {
            "명함주기",
            "돈주기",
            "물건주기",
            "좌우이동",
            "받기",
            "고객들의 요구에 따",
            "라 거래를 한다.",
            "돈을 받으면 물건,",
            "물건을 받으면 돈,",
            "명함을 받으면 명함",
            "을 주어야 한다.",
            "",
            "필요한 건 기억력",
            "순발력!",
            "",
            "",
            "",
            "",
            "",
    };
    /**
     * Six short lines drawn by paint() in INTROHELP, one per 12-pixel row starting at y = 30.
     */
    private static final String[] introdoc = {
            "4,6: 이동",
            "5: 받기",
            "1: 명함주기",
            "2: 돈주기",
            "3: 물건주기",
            "",
    };
    /**
     * Tick length in ms for run(); runGame() also adds it to each waiting customer's time, so a
     * wtime of 3000 lasts 30 ticks.
     */
    private static final int interval = 100;
    /**
     * Pixels per tick that the tutorial moves the item; runGame() moves items 10 pixels per tick
     * instead.
     */
    private static final int speed = 13;
    /**
     * Final level of a normal game; clearing it shows ALLCLEAR instead of CLEAR.
     */
    private static final int LAST = 15;
    /**
     * The four tables are indexed together. Practice uses index level - 1 (0 to 5 for levels 1 to
     * 6), and a normal game uses 5 + level (6 to 20 for levels 1 to 15). For example, normal level
     * 1 reads index 6: winsize 2, once 1, wtime 2000, clrcond 3. Level 15 reads index 20: winsize
     * 4, once 2, wtime 1500, clrcond 7.
     */
    private static final int[] winsize_data = {
            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4
    };
    private static final int[] once_data = {
            1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 2, 2, 2, 2, 2, 1, 1, 2, 2
    };
    private static final int[] wtime_data = {
            3000, 3000, 3000, 3000, 3000, 3000, 2000, 1500, 1500, 1000, 1500, 1000, 2000, 1500, 1500, 1000, 1000, 1000, 1000, 1500, 1500
    };
    private static final int[] clrcond_data = {
            2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 5, 3, 5, 7, 5, 7, 5, 7, 5, 7
    };


    /**
     * Vertical positions of a travelling item. Moving down past PC_SIDE completes a hand-over to
     * the player, and moving up past NPC_SIDE completes a return to the customer.
     */
    public static final int NPC_SIDE = 59;
    public static final int PC_SIDE = 100;
    //game status
    public static final int LOADING = 0;
    public static final int WELCOME = 1;
    public static final int MENU = 2;
    public static final int READY = 3;
    public static final int PLAY = 4;
    public static final int CLEAR = 5;
    public static final int ALLCLEAR = 6;
    public static final int GAMEOVER = 7;
    public static final int BONUS2 = 9;
    public static final int BREADY2 = 11;
    public static final int BONUSEND2 = 13;
    public static final int HELP = 14;
    public static final int INTROHELP = 15;
    public static final int PAUSE = 16;
    public static final int EXIT = 17;
    public static final int TUTORIAL = 18;
    public static final int TITLE_Q = 19;

    //color definition
    public static final int WHITE = 0xffffff;
    public static final int LGRAY = 0xc0c0c0; //192 192 192
    public static final int DGRAY = 0x808080; //128 128 128
    public static final int BLACK = 0x000000;
    public static final int TURQUOISE = 0x20a1c2;
    public static final int RED = 0xff0000;

    /**
     * Top-left anchor used by almost every drawString and drawImage call here.
     */
    public static final int anchor = Graphics.LEFT | Graphics.TOP;

    //images
    public static Image title;
    public static Image logo;
    public static Image tail;
    public static Image corner;

    public static Image[] npcimg;
    public static Image goodimg;
    public static Image badimg;
    public static Image punchimg;
    public static Image cardimg;

    public static Image handimg1;
    public static Image handimg2;

    public static Image money;
    public static Image goods;
    public static Image trash;
    public static Image comp;
    public static Image heart;
    public static Image coin;
    public static Image hole;
    public static Image glove;
    public static Image star;
    public static Image press;

    public static Image text;


    public static Image msgbonus;

    public static Image msghelp;
    public static Image key6;
    public static Image btn;
    public static Image loadmsg;

    public static Image imgSndOff;

    /**
     * Controls whether the sound-off icon appears on the welcome screen; playSound() also tests
     * it.
     */
    private boolean bSndOff = false;
    /**
     * Builds the six customer slots, loads the loading-screen image, and registers itself for
     * commands. It then starts the tick thread, whose first LOADING tick loads every other image.
     */
    public Screen(BusiMan a) {
        app = a;
        rnd = new Random();
        npcs = new BMan[6];
        for (int i = 0; i < 6; i++) {
            npcs[i] = new BMan();
        }
        loadmsg = loadImage("loading.png");
        // loadImage() has just counted the loading image itself; resetting here makes the bar
        // count only the images loaded by loadRes().
        progress = 0;
        setCommandListener(this);
        //start drawing thread
        new Thread(this).start();
    }

    private void playSound(int idx) {
        if(!bSndOff) {
        }
    }

    /**
     * MIDP ignores removal of a command that is not currently added, so update() can clear every
     * command before adding the new pair.
     */
    private void removeAllCommands() {
        removeCommand(exitCommand);
        removeCommand(startCommand);
        removeCommand(titleCommand);
        removeCommand(pauseCommand);
        removeCommand(resumeCommand);
        removeCommand(nextCommand);
        removeCommand(bonusCommand);
        removeCommand(retryCommand);
        removeCommand(okCommand);
        removeCommand(cancelCommand);
        removeCommand(playCommand);
    }
    /**
     * Entry point for outside pause requests; it saves the state for Resume and pauses only while
     * canPause (PLAY) is set.
     */
    public void doPause() {
        if (canPause) {
            prevState1 = gState;
            update(PAUSE);
        }
    }

    /**
     * Single transition point: it chooses the soft commands, does per-state setup, stamps stime
     * for timed states, swaps the commands, assigns gState and repaints. Setup that reads gState
     * (TITLE_Q, EXIT, TUTORIAL) runs before the assignment, so it still sees the state being left.
     */
    public void update(int state) {
        cmd[0] = null;
        cmd[1] = null;
        canPause = false;
        if (state == WELCOME) {
            cmd[0] = startCommand;
            cmd[1] = exitCommand;
        } else if (state == MENU) {
            blink = 0xFFFF66;
            selidx = 0;
            cmd[0] = playCommand;
            cmd[1] = exitCommand;
        } else if (state == HELP) {
            blink = 0xFFFF66;
            selidx = 0;
            cmd[0] = startCommand;
            cmd[1] = playCommand;
        } else if (state == CLEAR || state == ALLCLEAR) {
            if (practice) {
                if (state == ALLCLEAR) {
                    cmd[0] = retryCommand;
                } else {
                    cmd[0] = nextCommand;
                }
            } else {
                if (state == ALLCLEAR) {
                    cmd[0] = retryCommand;
                } else {
                    cmd[0] = bonusCommand;
                }
            }
            cmd[1] = titleCommand;
        } else if (state == GAMEOVER) {
            cmd[0] = retryCommand;
            cmd[1] = titleCommand;
        } else if (state == BREADY2) {
            //readygame2
            for (int i = 0; i < 6; i++) {
                npcs[i].npcType = -1;
                npcs[i].aniStep = 0;
                npcs[i].work = 0;
                if (i < 3) {
                    npcs[i].resetPos(2 + 40 * i, 35);
                } else {
                    npcs[i].resetPos(2 + 40 * (i - 3), 74);
                }
            }
            // Bonus counters start at zero, with 30 s of play after a 4 s ready countdown.
            bscore = 0;
            blife = 0;
            btime = 30000;
            count = 4000;
            cmd[0] = okCommand;
            cmd[1] = titleCommand;
        } else if (state == READY) {
            cmd[0] = pauseCommand;
            cmd[1] = titleCommand;
        } else if (state == BONUSEND2 || state == INTROHELP) {
            cmd[0] = okCommand;
            cmd[1] = titleCommand;
        } else if (state == PLAY) {
            canPause = true;
            cmd[0] = pauseCommand;
            cmd[1] = titleCommand;
        } else if (state == BONUS2) {
            cmd[0] = pauseCommand;
            cmd[1] = titleCommand;
        } else if (state == PAUSE) {
            cmd[0] = resumeCommand;
            cmd[1] = exitCommand;
        } else if (state == TITLE_Q) {
            // Remembers the state being left so cancelCommand can return to it.
            prevState2 = gState;
            cmd[0] = okCommand;
            cmd[1] = cancelCommand;
        } else if (state == EXIT) {
            prevState2 = gState;
            cmd[0] = okCommand;
            cmd[1] = cancelCommand;
        } else if (state == TUTORIAL) {
            // Resume and NO on the title prompt return to the tutorial's step; the menu starts it.
            if (gState == MENU) {
                selidx = 0;
                blink = 0;
                newLevel(1);
            }
            cmd[0] = pauseCommand;
            cmd[1] = titleCommand;
        }
        // These three states are timed from stime: READY starts play after 3000 ms, BREADY2 counts
        // down count, and BONUS2 runs for btime.
        if (state == BREADY2 || state == BONUS2 || state == READY) {
            date = new Date();
            stime = (int) date.getTime();
        }
        // Commands are swapped before gState changes, so the soft keys never show a pair from two
        // different states.
        removeAllCommands();
        if (cmd[0] != null) {
            addCommand(cmd[0]);
        }
        if (cmd[1] != null) {
            addCommand(cmd[1]);
        }
        gState = state;
        repaint();
    }
    public void paint(Graphics g) {
        // Every state draws at hard-coded coordinates for a 120x125 screen with the small system
        // font.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (gState == LOADING) {
            g.setColor(WHITE);
            g.fillRect(0, 0, 120, 125);
            g.setColor(0xffcc00);
            g.fillRect(0, 0, 120, 55);
            g.setColor(0x999999);
            g.drawRect(9, 58, 101, 5);
            g.drawRect(8, 59, 103, 3);
            //waiting sign
            g.setColor(BLACK);
            g.drawRect(9, 59, 101, 3);
            // progress % 4 steps the message background through black, brown, yellow, brown on
            // successive images, so it flashes while loading.
            temp = progress % 4;
            if (temp == 0) {
                g.setColor(BLACK);
            } else if (temp == 1 || temp == 3) {
                g.setColor(0x996633);
            } else {
                g.setColor(0xffcc00);
            }
            g.fillRect(27, 43, 75, 9);
            g.drawImage(loadmsg, 27, 43, anchor);

            // Scales progress into 0 to 99 pixels inside the 101-pixel frame; for example,
            // progress 19 gives 19 * 99 / 38 = 49. The cap keeps the bar inside the frame.
            temp = progress * 99 / 38;
            if (temp > 99) {
                temp = 99;
            }
            g.setColor(0xff6600);
            g.drawLine(10, 60, 10 + temp, 60);
            g.setColor(0xdd3300);
            g.drawLine(10, 61, 10 + temp, 61);
        } else if (gState == INTROHELP) {
            g.setColor(0x7ddeee);
            g.fillRect(3, 8, 113, 92);
            g.setColor(0x185da5);
            g.drawRect(3, 8, 113, 92);

            g.setColor(BLACK);
            g.drawString("[긍?]", 60, 14, Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; i < 6; i++) {
                g.drawString(introdoc[i], 6, 30 + i * 12, anchor);
            }
        } else if (gState == PLAY || gState == READY || gState == PAUSE) {
            //draw game bg
            drawGameBg(g);
            // READY and PAUSE share the level and mission overlay, which shows clrcond next to the
            // comp icon.
            if (gState == READY || gState == PAUSE) {
                //even for pause
                g.setColor(LGRAY);
                g.fillRect(25, 63, 71, 14);
                g.setColor(WHITE);
                g.fillRect(25, 77, 71, 26);
                g.setColor(BLACK);
                g.drawString("LEVEL " + level, 60, 65, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Mission", 60, 79, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(comp, 49, 91, anchor);
                g.drawString("" + clrcond, 60, 90, anchor);
            } else if (gState == PLAY) {
                // Hand x = 14 + hand * 38 gives 14, 52 or 90, lined up under customers drawn at 3
                // + i * 38.
                g.drawImage(handimg1, 14 + hand * 38, 100, anchor);
            }
            for (int i = 0; i < 3; i++) {
                BMan npc = npcs[i];
                if (npc.work == 5 && Math.abs(npc.aniStep) == 4 && npc.aniStep > 0) {
                }
                npc.paint(g, true);
                npc.drawTrust(g);
            }
            // Key hints appear on practice levels 1, 3 and 5. The target is a customer waiting for
            // a return (work 3) or one offering a real item (work 1 with obj below 3, trash
            // excluded); if several qualify, the highest index wins.
            if (practice && level <= 6 && (level % 2 == 1)) {
                //for tutorial mode
                int npc = -1;
                for (int i = 0; i < 3; i++) {
                    if (npcs[i].work == 3) {
                        npcs[i].drawRBox(g);
                        npc = i;
                    } else if (npcs[i].work == 1 && npcs[i].obj < 3) {
                        npc = i;
                    }
                }
                if (npc >= 0) {
                    int color = BLACK;
                    // The hint number flips between red and black every 300 ms of that customer's
                    // waiting time.
                    if ((npcs[npc].time / 300) % 2 == 0) {
                        color = RED;
                    }
                    // With the hand on the target, the hint shows the give key obj + 1 (1 card, 2
                    // money, 3 goods) or 5 to take. Otherwise it shows 6 when the target is to the
                    // right and 4 when it is to the left. The box sits right of the hand for hands
                    // 0 and 1 and left of it for hand 2, because 14 + 76 + 20 plus the box width
                    // would pass x = 120.
                    if (hand == npc) {
                        if (npcs[npc].work == 3) {
                            if (hand < 2) {
                                drawHBox(g, 14 + hand * 38 + 20, 87, npcs[npc].obj + 1, color);
                            } else {
                                drawHBox(g, 14 + hand * 38 - 28, 87, npcs[npc].obj + 1, color);
                            }
                        } else {
                            if (hand < 2) {
                                drawHBox(g, 14 + hand * 38 + 20, 87, 5, color);
                            } else {
                                drawHBox(g, 14 + hand * 38 - 28, 87, 5, color);
                            }
                        }
                    } else {
                        if (hand < npc) {
                            drawHBox(g, 14 + hand * 38 + 19, 87, 6, color);
                        } else if (hand > npc) {
                            if (hand < 2) {
                                drawHBox(g, 14 + hand * 38 + 20, 87, 4, color);
                            } else {
                                drawHBox(g, 14 + hand * 38 - 28, 87, 4, color);
                            }
                        }
                    }
                }
            }
        } else if (gState == CLEAR || gState == ALLCLEAR) {
            // The result screens overwrite all three customers with work 5 and a fixed pose:
            // aniStep 1 here, -1 for GAMEOVER. newLevel() resets them before play resumes.
            drawGameBg(g);
            for (int i = 0; i < 3; i++) {
                npcs[i].work = 5;
                npcs[i].aniStep = 1;
                npcs[i].paint(g, false);
            }
            g.setColor(BLACK);
            if (gState == CLEAR) {
                // text is a horizontal strip of captions. Each clip window exposes one slice,
                // chosen by the negative x offset of the image.
                g.setClip(18, 75, 84, 9);
                g.drawImage(text, -9, 75, anchor);
            } else {
                g.setClip(26, 70, 67, 9);
                g.drawImage(text, 26, 70, anchor);
                g.setClip(41, 82, 38, 9);
                g.drawImage(text, -32, 82, anchor);
            }
            // Restores the full-screen clip so later drawing in this paint is not cut off.
            g.setClip(0, 0, 120, 125);
        } else if (gState == GAMEOVER) {
            drawGameBg(g);
            for (int i = 0; i < 3; i++) {
                npcs[i].work = 5;
                npcs[i].aniStep = -1;
                npcs[i].paint(g, false);
            }
            g.setClip(26, 75, 69, 9);
            g.drawImage(text, -85, 75, anchor);
            g.setClip(0, 0, 120, 125);
        } else if (gState == BONUS2 || gState == BREADY2) {
            //draw bonus game #2
            bonusGame2(g);
        } else if (gState == BONUSEND2) {
            // The bonus board stays underneath while a box shows the lives and coins that run()
            // has just added to the main game.
            bonusGame2(g);
            g.setColor(WHITE);
            g.fillRect(37, 0, 45, 35);
            g.setColor(BLACK);
            g.drawImage(msgbonus, 43, 2, anchor);

            g.drawImage(heart, 42, 14, anchor);
            g.drawString("" + blife, 56, 12, anchor);

            g.drawImage(coin, 42, 24, anchor);
            g.drawString("" + bscore, 56, 23, anchor);

        } else if (gState == MENU) {
            g.setColor(TURQUOISE);
            g.fillRect(0, 22, 120, 103);
            g.setColor(WHITE);
            g.fillRect(0, 0, 120, 21);

            g.fillRect(26, 48, 69, 51);

            // The money icon acts as the cursor: an 11x11 clip moved 12 pixels per selidx row to
            // match the four entries below.
            g.setClip(30, 50 + 12 * selidx, 11, 11);
            g.drawImage(money, 30, 47 + 12 * selidx, anchor);
            g.setClip(0, 0, 120, 125);

            g.setColor(BLACK);
            g.drawLine(0, 21, 120, 21);
            g.drawString("Start", 43, 50, anchor);
            g.drawString("Practice", 43, 62, anchor);
            g.drawString("Help", 43, 74, anchor);
            g.drawString("Exit", 43, 86, anchor);
            for (int i = 0; i < 3; i++) {
                // Customer images are drawn at y = -17, so only their lower part shows below the
                // white header.
                g.drawImage(npcimg[i], 3 + i * 38, -17, anchor);
                BMan.drawObj(g, 8 + i * 38, 25, 0, i);
            }

        } else if (gState == HELP) {
            g.setColor(TURQUOISE);
            g.fillRect(0, 0, 120, 125);
            g.drawImage(msghelp, 3, 1, anchor);
            g.setColor(WHITE);
            g.fillRect(3, 8, 113, 92);
            // Four help pages (selidx 0 to 3): the up arrow is hidden on the first page and the
            // down arrow on the last.
            if (selidx != 0) {
                g.setColor(blink);
                g.fillRect(58, 3, 5, 6);
                g.fillRect(55, 6, 11, 3);
                g.setColor(BLACK);
                g.drawLine(54, 9, 66, 9);
                g.drawLine(54, 8, 60, 2);
                g.drawLine(54, 7, 59, 2);
                g.drawLine(60, 2, 66, 8);
                g.drawLine(61, 2, 66, 7);
            }
            if (selidx != 3) {
                g.setColor(blink);
                g.fillRect(58, 100, 5, 6);
                g.fillRect(55, 100, 11, 3);
                g.setColor(BLACK);
                g.drawLine(54, 99, 66, 99);
                g.drawLine(54, 100, 60, 106);
                g.drawLine(54, 101, 59, 106);
                g.drawLine(60, 106, 66, 100);
                g.drawLine(61, 106, 66, 101);
            }
            // blink toggles on every paint; run() repaints HELP about every 500 ms, so the arrows
            // flash at that rate.
            if (blink == 0xFFFF66) {
                blink = 0x666666;
            } else {
                blink = 0xFFFF66;
            }
            if (selidx == 0) {
                g.drawString("When offered a", 5, 12, anchor);
                g.drawString("card, accept and", 5, 26, anchor);
                g.drawString("give a card when", 5, 40, anchor);
                g.drawString("asked. When", 5, 54, anchor);
                g.drawString("offered money,", 5, 68, anchor);
                g.drawString("accept and give", 5, 82, anchor);
            } else if (selidx == 1) {
                g.drawString("goods. When", 5, 12, anchor);
                g.drawString("offered goods,", 5, 26, anchor);
                g.drawString("accept and give", 5, 40, anchor);
                g.drawString("money. When", 5, 54, anchor);
                g.drawString("offered trash,", 5, 68, anchor);
                g.drawString("dont accept.", 5, 82, anchor);

            } else if (selidx == 2) {
                g.drawString("#1=Give Card", 5, 12, anchor);
                g.drawString("#2=Give Money", 5, 26, anchor);
                g.drawString("#3=Give Goods", 5, 40, anchor);
                g.drawString("#4=Move left", 5, 54, anchor);
                g.drawString("#6=Move right", 5, 68, anchor);
                g.drawString("#5=Accept item", 5, 82, anchor);
            } else if (selidx == 3) {
                g.drawImage(heart, 10, 16, anchor);
                g.drawString("If the number", 22, 16, anchor);
                g.drawString("next to the ", 22, 28, anchor);
                g.drawString("heart = 0,", 22, 40, anchor);
                g.drawString("the game ends", 22, 52, anchor);

                g.drawImage(comp, 10, 71, anchor);
                g.drawString(" =  # of happy ", 22, 69, anchor);
                g.drawString("customers", 22, 81, anchor);
            }
        } else if (gState == WELCOME) {

            g.setColor(WHITE);
            g.fillRect(0, 0, 120, 125);
            g.setColor(TURQUOISE);
            g.fillRect(0, 68, 120, 57);
            g.setColor(BLACK);
            g.drawLine(0, 67, 120, 67);

            for (int i = 0; i < 3; i++) {
                g.drawImage(npcimg[i], 3 + i * 38, 29, anchor);
            }

            // The same toggle makes PRESS ANY KEY alternate between white and the turquoise
            // background, so it blinks.
            if (blink == WHITE) {
                blink = TURQUOISE;
            } else {
                blink = WHITE;
            }
            g.setColor(blink);
            g.drawString("PRESS ANY KEY", 60, 75, Graphics.TOP | Graphics.HCENTER);
            g.setColor(WHITE);
            g.fillRect(2, 2, 115, 27);
            g.setColor(BLACK);
            g.drawRect(2, 2, 115, 27);
            for (int i = 0; i < 3; i++) {
                g.drawImage(tail, 30 + i * 38, 29, anchor);
            }
            g.drawImage(logo, 20, 100, anchor);

            if(bSndOff) {
                g.drawImage(imgSndOff, 3, 92, anchor);
            }
            g.drawImage(title, 8, 9, anchor);
            // Each 3x3 clip exposes a different part of the corner image, one at each corner of
            // the title box.
            g.setClip(2, 2, 3, 3);
            g.drawImage(corner, 2, 2, anchor);

            g.setClip(115, 2, 3, 3);
            g.drawImage(corner, 112, 2, anchor);

            g.setClip(2, 27, 3, 3);
            g.drawImage(corner, 2, 24, anchor);

            g.setClip(115, 27, 3, 3);
            g.drawImage(corner, 112, 24, anchor);
        } else if (gState == EXIT) {
            drawExit(g);
        } else if (gState == TITLE_Q) {
            drawTitleQ(g);
        } else if (gState == TUTORIAL) {
            drawGameBg(g);
            //Draw my hand
            g.drawImage(handimg1, 14 + hand * 38, 100, anchor);
            for (int i = 0; i < 3; i++) {
                BMan npc = npcs[i];
                //play good/bad sound
                if (npc.work == 5 && Math.abs(npc.aniStep) == 4) {
                    if(npc.aniStep > 0) {
                        playSound(3);
                    } else {
                        playSound(4);
                    }
                }
                npc.paint(g, true);
                npc.drawTrust(g);
            }
            //key hint box
            g.setColor(WHITE);
            g.fillRect(74, 60, 43, 45);

            g.setColor(BLACK);
            g.drawRect(74, 60, 43, 45);
            g.drawImage(btn, 89, 92, anchor);

            g.setColor(BLACK);
            // Tutorial steps 0 to 7: move left, move right, then take on steps 2, 4 and 6
            // alternating with give card, money and goods on steps 3, 5 and 7.
            if (selidx == 0) {
                g.drawString("Left", 96, 62, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Move", 96, 73, Graphics.TOP | Graphics.HCENTER);
                g.drawString("4", 93, 92, anchor);
            } else if (selidx == 1) {
                g.drawString("Right", 96, 62, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Move", 96, 73, Graphics.TOP | Graphics.HCENTER);
                g.drawString("6", 93, 92, anchor);
            } else if (selidx == 2 || selidx == 4 || selidx == 6) {
                g.drawString("Receive", 96, 67, Graphics.TOP | Graphics.HCENTER);
                g.drawString("5", 93, 92, anchor);
            } else if (selidx == 3) {
                g.drawString("Card", 96, 62, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Give", 96, 73, Graphics.TOP | Graphics.HCENTER);
                g.drawString("1", 93, 92, anchor);
            } else if (selidx == 5) {
                g.drawString("Give", 96, 62, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Money", 96, 73, Graphics.TOP | Graphics.HCENTER);
                g.drawString("2", 93, 92, anchor);
            } else if (selidx == 7) {
                g.drawString("Give", 96, 62, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Goods", 96, 73, Graphics.TOP | Graphics.HCENTER);
                g.drawString("3", 93, 92, anchor);
            }
            // blink counts 0 to 9: frames 0 to 4 draw the arrow at y 87 and frames 5 to 9 at y 84,
            // so it bobs every five repaints.
            if (blink < 5) {
                drawArrow(g, 92, 87);
                blink++;
            } else if (blink <= 9) {
                drawArrow(g, 92, 84);
                if (blink == 9) {
                    blink = 0;
                } else {
                    blink++;
                }
            }
            // Step 8 means the tutorial is finished; this panel covers the board until OK starts
            // practice level 1.
            if (selidx == 8) {
                g.setColor(TURQUOISE);
                g.fillRect(0, 58, 120, 50);

                g.setColor(WHITE);
                g.fillRect(31, 59, 58, 47);

                g.setColor(BLACK);
                g.drawRect(31, 59, 58, 47);

                g.drawImage(comp, 49, 65, anchor);

                g.setColor(BLACK);
                g.drawString("+1", 59, 64, anchor);

                g.drawString("Start?", 60, 92, Graphics.TOP | Graphics.HCENTER);


            }
        }
        // Drawn after the board, so the PAUSE label stays on top of whatever the paused state
        // painted.
        if (gState == PAUSE) {
            g.setColor(WHITE);
            g.fillRect(42, 52, 37, 15);
            g.setColor(BLACK);
            g.drawRect(42, 52, 37, 15);
            g.setColor(RED);
            g.drawString("PAUSE", 61, 54, Graphics.TOP | Graphics.HCENTER);
        }
    }
    /**
     * Draws a red down-pointing arrow about 9 pixels wide and 10 tall, with its top-left corner at
     * (x, y).
     */
    private void drawArrow(Graphics g, int x, int y) {
        g.setColor(0xc60000);
        g.fillRect(x + 3, y, 3, 9);
        g.fillRect(x + 1, y + 5, 7, 2);

        g.setColor(RED);
        g.drawLine(x + 2, y, x + 2, y + 4);
        g.drawLine(x + 6, y, x + 6, y + 4);

        g.drawLine(x, y + 5, x + 4, y + 9);
        g.drawLine(x + 8, y + 5, x + 4, y + 9);
    }

    void drawTitleQ(Graphics g) {
        g.setColor(0x7ddeee);
        g.fillRect(0, 0, 120, 125);
        g.setColor(BLACK);
        // MIDP treats an anchor of 0 as TOP | LEFT.
        g.drawString("Return to  ", 17, 20, 0);
        g.drawString("the title  ", 17, 33, 0);
        g.drawString("page?", 17, 46, 0);
    }

    void drawExit(Graphics g) {
        g.setColor(0x7ddeee);
        g.fillRect(0, 0, 120, 125);
        g.setColor(BLACK);
        g.drawString("Would you", 17, 20, 0);
        g.drawString("like to quit?", 17, 33, 0);
    }

    /**
     * Draws the six holes and their occupants. Hit occupants (work 5) are drawn at the raised spot
     * with a punch frame and stars chosen by aniStep; rising or sinking ones are clipped to the
     * 35x38 window above their hole, so they seem to come out of it. It also draws the countdown,
     * and in BREADY2 it is where the switch to BONUS2 happens.
     */
    private void bonusGame2(Graphics g) {
        g.setColor(TURQUOISE);
        g.fillRect(0, 0, 120, 95);

        g.setColor(WHITE);
        g.fillRect(0, 95, 119, 12);
        g.setColor(BLACK);
        g.drawRect(0, 95, 119, 12);
        g.drawImage(heart, 3, 97, anchor);
        g.drawString("" + blife, 15, 96, anchor);
        g.drawImage(coin, 32, 97, anchor);
        g.drawString("" + bscore, 44, 96, anchor);

        for (int i = 0; i < 6; i++) {
            BMan npc = npcs[i];
            if (i < 3) {
                g.drawImage(hole, 2 + 40 * i, 35, anchor);
            } else {
                g.drawImage(hole, 2 + 40 * (i - 3), 74, anchor);
            }
            if (npc.work == 5) {
                int pcx, pcy;
                if (i < 3) {
                    pcx = 3 + 40 * i;
                    pcy = 8;
                } else {
                    pcx = 3 + 40 * (i - 3);
                    pcy = 47;
                }
                if (npc.npcType >= 0) {
                    if (npc.aniStep == 4) {
                        g.drawImage(star, pcx + 26, pcy - 3, anchor);
                    } else if (npc.aniStep == 5) {
                        g.drawImage(star, pcx + 9, pcy - 5, anchor);
                    }
                    g.drawImage(npcimg[npc.npcType], pcx, pcy, anchor);
                    g.setClip(5 + pcx, pcy + 13, 25, 17);
                    // punchimg holds one 25-pixel-wide frame per npcType; shifting the image left
                    // by 25 * npcType brings that frame under the clip.
                    g.drawImage(punchimg, 5 + pcx - 25 * npc.npcType, pcy + 13, anchor);
                    g.setClip(0, 0, 120, 125);
                    if (npc.aniStep == 2) {
                        g.drawImage(star, pcx - 2, pcy - 1, anchor);
                    } else if (npc.aniStep == 3) {
                        g.drawImage(star, pcx + 15, pcy + 5, anchor);
                    }
                }
                // The glove sits on the pressed hole for aniStep 0 to 1, lower for 2 to 3, and is
                // hidden from 4 on.
                if (i == pressed) {
                    if (npc.aniStep < 2) {
                        g.drawImage(glove, pcx + 5, pcy + 14, anchor);
                    } else if (npc.aniStep < 4) {
                        g.drawImage(glove, pcx + 5, pcy + 19, anchor);
                    }
                }
            } else if (npc.npcType >= 0) {
                if (i < 3) {
                    g.setClip(3 + 40 * i, 8, 35, 38);
                } else {
                    g.setClip(3 + 40 * (i - 3), 47, 35, 38);
                }
                g.drawImage(npcimg[npc.npcType], npc.x, npc.y, anchor);
                g.setClip(0, 0, 120, 125);
            }
        }
        // Remaining time is rounded up to whole seconds: 3200 ms left shows 4, and exactly 3000
        // shows 3.
        temp = getTime(stime);
        if (gState == BREADY2) {
            g.drawString("" + (btime / 1000), 117, 96, Graphics.TOP | Graphics.RIGHT);
            temp = count - temp;
            // Once the ready countdown runs out, update(BONUS2) re-stamps stime, so the 30 s of
            // play start at that moment.
            if (temp < 0) {
                update(BONUS2);
            } else {
                if (temp % 1000 == 0) {
                    temp = temp / 1000;
                } else {
                    temp = temp / 1000 + 1;
                }
                g.setColor(BLACK);
                g.drawString("BONUS GAME", 60, 6, Graphics.TOP | Graphics.HCENTER);
                g.drawString("READY", 60, 20, Graphics.TOP | Graphics.HCENTER);
                g.setColor(WHITE);
                g.fillRect(56, 56, 9, 11);
                g.setColor(RED);
                g.drawString("" + temp, 60, 56, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            temp = btime - temp;
            // After time runs out the display holds at 0 until run() ends the round.
            if (temp <= 0) {
                temp = 0;
            } else {
                if (temp % 1000 == 0) {
                    temp = temp / 1000;
                } else {
                    temp = temp / 1000 + 1;
                }
            }
            g.drawString("" + temp, 117, 96, Graphics.TOP | Graphics.RIGHT);
        }
    }

    //Draw heart, coin, comp, level.
    private void drawGameBg(Graphics g) {
        g.setColor(WHITE);
        g.fillRect(0, 0, 120, 125);

        g.setColor(TURQUOISE);
        g.fillRect(0, 58, 120, 67);

        g.setColor(BLACK);
        g.drawRect(0, 0, 119, 12);
        g.drawLine(0, 57, 120, 57);
        g.drawString("LV" + level, 2, 1, anchor);

        g.drawImage(coin, 29, 2, anchor);
        g.drawString("" + score, 40, 1, anchor);

        g.drawImage(heart, 70, 2, anchor);
        // Lives and successes are padded to two digits, so 7 shows as 07.
        if (life < 10) {
            g.drawString("0" + life, 80, 1, anchor);
        } else {
            g.drawString("" + life, 80, 1, anchor);
        }

        g.drawImage(comp, 95, 2, anchor);
        if (success < 10) {
            g.drawString("0" + success, 105, 1, anchor);
        } else {
            g.drawString("" + success, 105, 1, anchor);
        }

    }

    /**
     * Hint box for the tutorial levels: the press image on top and the key number below it in the
     * given colour.
     */
    private void drawHBox(Graphics g, int bx, int by, int obj, int color) {

        g.setColor(LGRAY);
        g.fillRect(bx + 1, by + 7, 25, 11);
        g.setColor(WHITE);
        g.drawRect(bx, by, 25, 18);
        g.fillRect(bx, by, 25, 7);
        g.drawImage(press, bx + 1, by + 1, anchor);

        g.setColor(color);
        g.drawString("" + obj, bx + 12, by + 7, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Soft-key handler. The same command can mean different things by state, so okCommand and
     * cancelCommand look at gState or prevState2.
     */
    public void commandAction(Command c, Displayable disp) {
        if (c == bonusCommand) {
            update(BREADY2);
        } else if (c == startCommand) {
            update(MENU);
        } else if (c == playCommand) {
            practice = false;
            newLevel(1);
            update(READY);
        }

        else if (c == nextCommand) {
            // Pre-increment moves to the next level before newLevel() loads its table row.
            newLevel(++level);
            update(READY);
        }
        else if (c == okCommand) {
            if (gState == TITLE_Q) {
                update(WELCOME);
            } else if (gState == EXIT) {
                app.exitGame();
            } else if (gState == READY) {
                update(PLAY);
            } else if (gState == INTROHELP) {
                practice = false;
                newLevel(1);
                update(READY);
            }else if (gState == BREADY2) {
                //start Bonus Game
                update(BONUS2);
            } else if (gState == BONUSEND2) {
                newLevel(++level);
                update(READY);
            } else if (gState == TUTORIAL) {
                practice = true;
                newLevel(1);
                update(READY);
            }
        } else if (c == cancelCommand) {
            System.out.println("prevs - " + prevState2);
            // Returns to the state saved when TITLE_Q or EXIT was entered.
            update(prevState2);
        } else if (c == retryCommand) {
            newLevel(1);
            update(READY);
        } else if (c == titleCommand) {
            update(TITLE_Q);
        } else if (c == exitCommand) {
            update(EXIT);
        } else if (c == pauseCommand) {
            // Unlike doPause(), this is not gated by canPause, so READY, BONUS2 and TUTORIAL can
            // pause too.
            prevState1 = gState;
            update(PAUSE);
        } else if (c == resumeCommand) {
            //unpause
            update(prevState1);
        }
    }

    protected void keyReleased(int keyCode) {
    }

    /**
     * Held keys repeat their press action, so moving and punching can auto-repeat.
     */
    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected void keyPressed(int keyCode) {
        // Star and the two soft-key codes never reach the state logic below; soft keys are handled
        // as commands instead.
        if(keyCode == VK_STAR) {
            return;
        }
        if (keyCode == VK_SOFT1 || keyCode == VK_SOFT2) {
            return;
        }
        if (gState == PLAY) {
            if (keyCode == VK_NUM1) {
                give(0);
            } else if (keyCode == VK_NUM2) {
                give(1);
            } else if (keyCode == VK_NUM3) {
                give(2);
            } else if (keyCode == VK_NUM4) {
                //select left
                if (hand > 0) {
                    hand--;
                }
            } else if (keyCode == VK_NUM5) {
                take();
            } else if (keyCode == VK_NUM6) {
                //select right
                if (hand < 2) {
                    hand++;
                }
            }
        } else if (gState == READY && keyCode == VK_OK) {
            update(PLAY);
        }else if (gState == CLEAR && keyCode == VK_OK) {
            newLevel(++level);
            update(READY);
        }else if ((gState == GAMEOVER || gState == ALLCLEAR) && keyCode == VK_OK) {
            newLevel(1);
            update(READY);

        } else if (gState == BREADY2 && keyCode == VK_OK) {
            //start bonus game
            update(BONUS2);
        } else if (gState == BONUSEND2 && keyCode == VK_OK) {
            newLevel(++level);
            update(READY);
        } else if (gState == BONUS2) {
            // Canvas.KEY_NUM1 to KEY_NUM6 map to holes 0 to 5, so 1 to 3 hit the top row and 4 to
            // 6 the bottom row.
            if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM6) {
                punchNPC(keyCode - KEY_NUM1);
            } else if (keyCode == VK_NUM9) {
                newLevel(++level);
                update(READY);
            }
        } else if (gState == MENU) {
            // Menu selection wraps: up from Start goes to Exit and down from Exit goes to Start.
            if (keyCode == VK_UP) {
                if (selidx > 0) {
                    selidx--;
                } else {
                    selidx = 3;
                }
                repaint();
            } else if (keyCode == VK_DOWN) {
                if (selidx < 3) {
                    selidx++;
                } else {
                    selidx = 0;
                }
                repaint();
            } else if (keyCode == VK_OK && selidx == 0) {
                //start game
                if (!showintro) {
                    showintro = true;
                    update(INTROHELP);
                } else {
                    practice = false;
                    newLevel(1);
                    update(READY);
                }
            } else if (keyCode == VK_OK && selidx == 1) {
                //practice
                update(TUTORIAL);
            } else if (keyCode == VK_OK && selidx == 2) {
                //help
                update(HELP);
            } else if (keyCode == VK_OK && selidx == 3) {
                //exit
                update(EXIT);
            }
        } else if (gState == INTROHELP) {
            if (keyCode == VK_OK) {
                practice = false;
                newLevel(1);
                update(READY);
            }
        } else if (gState == TUTORIAL) {
            // Each tutorial step accepts only its own key, and take/give steps also require the
            // middle customer to be in the matching state. Move steps advance selidx here; take
            // and give steps advance in run() when the item finishes travelling.
            if (selidx == 0 && keyCode == VK_NUM4) {
                hand = 0;
                selidx++;
            } else if (selidx == 1 && keyCode == VK_NUM6) {
                hand = 1;
                selidx++;
            } else if (selidx == 2 && keyCode == VK_NUM5) {
                if (npcs[1].work == 1 && npcs[1].obj == 0) {
                    take();
                }
            } else if (selidx == 3 && keyCode == VK_NUM1) {
                if (npcs[1].work == 3 && npcs[1].obj == 0) {
                    give(0);
                }
            } else if (selidx == 4 && keyCode == VK_NUM5) {
                if (npcs[1].work == 1 && npcs[1].obj == 2) {
                    take();
                }
            } else if (selidx == 5 && keyCode == VK_NUM2) {
                if (npcs[1].work == 3 && npcs[1].obj == 1) {
                    give(1);
                }
            } else if (selidx == 6 && keyCode == VK_NUM5) {
                if (npcs[1].work == 1 && npcs[1].obj == 1) {
                    take();
                }
            } else if (selidx == 7 && keyCode == VK_NUM3) {
                if (npcs[1].work == 3 && npcs[1].obj == 2) {
                    give(2);
                    // After the final give, the commands are replaced directly while gState stays
                    // TUTORIAL, so YES starts practice and Menu leaves.
                    removeAllCommands();
                    addCommand(okCommand);
                    addCommand(startCommand);
                }
            } else if (selidx == 8 && keyCode == VK_OK) {
                practice = true;
                newLevel(1);
                update(READY);
            }
        } else if (gState == HELP) {
            // Help pages do not wrap, and the screen repaints only when the page actually changes.
            if (keyCode == VK_UP) {
                if (selidx > 0) {
                    selidx--;
                    repaint();
                }
            } else if (keyCode == VK_DOWN) {
                if (selidx < 3) {
                    selidx++;
                    repaint();
                }
            }
        } else if (gState == WELCOME) {
            // Any key not filtered out above leaves the welcome screen.
            update(MENU);
        }
    }

    /**
     * Acts on the customer in front of the hand. From an offer (work 1) it records the offered
     * item in gave and starts it moving down (work 2). Taking while the customer waits for a
     * return (work 3) costs 20 points, floored at 0, and one trust. Other work values are ignored.
     */
    private void take() {
        BMan hbman = npcs[hand];
        if (hbman.work == 1) {
            hbman.gave = hbman.obj;
            hbman.work = 2;
        } else if (hbman.work == 3) {
            score -= 20;
            if (score < 0) score = 0;
            hbman.trust--;
            hbman.aniStep = -4;
            hbman.gave = 4;
            hbman.work = 5;
        }
    }
    /**
     * Only a customer waiting for a return (work 3) can receive an item. The item must match
     * returnFor(gave): a card scores 10 and money or goods 15, and a wrong item costs 20 and one
     * trust. Either way gave is cleared to 4 and the item moves up (work 4). Giving to a customer
     * who is offering is penalised like a wrong take.
     */
    private void give(int obj) {
        BMan hbman = npcs[hand];
        if (hbman.work == 3) {
            hbman.obj = obj;
            hbman.objy = PC_SIDE;
            if (obj == returnFor(hbman.gave)) {
                if (obj == 0) {
                    score += 10;
                } else {
                    score += 15;
                }
                hbman.trust++;
                hbman.aniStep = 4;
            } else {
                score -= 20;
                if (score < 0) score = 0;
                hbman.trust--;
                hbman.aniStep = -4;
            }
            hbman.gave = 4;
            hbman.work = 4;
        } else if (hbman.work == 1) {
            score -= 20;
            if (score < 0) score = 0;
            hbman.trust--;
            hbman.aniStep = -4;
            hbman.gave = 4;
            hbman.work = 5;
        }
    }
    /**
     * Indices outside 0 to 5 are ignored. Hitting an occupied hole scores once per occupant,
     * because work 5 blocks repeats; blife = bscore / 100 gives one life per 20 hits. An empty
     * hole plays the miss animation only.
     */
    private void punchNPC(int n) {
        if (n < 0 || n > 5) {
            return;
        }
        pressed = n;
        BMan npc = npcs[n];
        if (npc.npcType >= 0) {
            if (npc.work != 5) {
                npc.work = 5;
                npc.aniStep = 0;
                bscore += 5;
                blife = bscore / 100;
                playSound(5);
            }
        } else {
            npc.work = 5;
            npc.aniStep = 0;
            playSound(6);
        }
    }
    public void run() {
        while (loop) {
            // Each tick, including its sleep, runs while holding this object's monitor.
            synchronized (this) {
                try {
                    Thread.sleep(interval);
                } catch (Exception e) {
                }
                if (lock) {
                    continue;
                }
                if (gState == PLAY) {
                    runGame();
                    repaint();
                } else if (gState == BONUS2) {
                    temp = getTime(stime);
                    temp = btime - temp;
                    // When the bonus ends, its coins and lives are added to the main score and
                    // life before the result box appears.
                    if (temp <= 0) {
                        //end bonus game
                        score += bscore;
                        life += blife;
                        update(BONUSEND2);
                    } else {
                        runGame2();
                        repaint();
                    }
                } else if (gState == BREADY2) {
                    repaint();
                } else if (gState == READY) {
                    // READY counts 3000 ms from update()'s stamp, then play starts on its own; OK
                    // only starts it sooner.
                    temp = getTime(stime);
                    temp = 3000 - temp;
                    if (temp <= 0) {
                        update(PLAY);
                    }
                } else if (gState == WELCOME) {
                    // The extra 400 ms sleep slows these screens to about one repaint every 500
                    // ms, which sets their blink rate.
                    try {
                        Thread.sleep(400);
                    } catch (Exception e) {
                    }
                    repaint();
                } else if (gState == HELP) {
                    try {
                        Thread.sleep(400);
                    } catch (Exception e) {
                    }
                    repaint();
                } else if (gState == TUTORIAL) {
                    // The tutorial drives only the middle customer, at speed pixels per tick. An
                    // item that finishes travelling moves the tutorial to the next step.
                    if (npcs[1].work == 2) {
                        npcs[1].objy += speed;
                        if (npcs[1].objy > PC_SIDE) {
                            npcs[1].work = 0;
                            selidx++;
                        }
                    } else if (npcs[1].work == 4) {
                        npcs[1].objy -= speed;
                        if (npcs[1].objy < NPC_SIDE) {
                            npcs[1].work = 5;
                            selidx++;
                        }
                    } else if (npcs[1].work == 0 && npcs[1].trust >= 3) {
                        success++;
                        npcs[1].reset(newNPC(3), throwDice(3));
                    }
                    // From step 2, an idle middle customer gets the step's next request. Odd steps
                    // ask for the return of what was taken; steps 2, 4 and 6 offer a card (0),
                    // goods (2) and money (1). The first request argument is 1 for offers and 3
                    // for returns, the work values that take() and give() test.
                    if (selidx >= 2 && npcs[1].work == 0) {
                        if (selidx % 2 != 0) {
                            npcs[1].request(3, returnFor(npcs[1].gave), 0);
                        } else if (selidx == 2) {
                            npcs[1].request(1, 0, 0);
                        } else if (selidx == 4) {
                            npcs[1].request(1, 2, 0);
                        } else if (selidx == 6) {
                            npcs[1].request(1, 1, 0);
                        }
                    }
                    repaint();
                } else if (gState == LOADING && !loaded) {
                    // Set before loading, so this branch cannot run twice.
                    loaded = true;
                    loadRes();
                    update(WELCOME);
                }
            }
        }
    }
    /**
     * One game tick: it first moves items and settles finished customers, then possibly issues a
     * single new request.
     */
    private void runGame() {
        for (int i = 0; i < 3; i++) {
            BMan npc = npcs[i];
            if (npc.work == 2) {
                npc.objy += 10;
                if (npc.objy > PC_SIDE) {
                    // Trash (obj 3) that reaches the player costs 20 points and one trust; any
                    // other item leaves the customer idle.
                    if (npc.obj == 3) {
                        score -= 20;
                        if (score < 0) score = 0;
                        npc.trust--;
                        npc.aniStep = -4;
                        npc.work = 5;
                    } else {
                        npc.work = 0;
                    }
                }
            } else if (npc.work == 4) {
                npc.objy -= 10;
                if (npc.objy < NPC_SIDE) {
                    npc.work = 5;
                }
            } else if (npc.work == 0) {
                // A customer whose trust falls to -1 leaves. A life is lost, unless none is left,
                // which ends the game; return stops the tick at once.
                if (npc.trust <= -1) {
                    if (life == 0) {
                        update(GAMEOVER);
                        return;
                    }
                    life--;
                    npc.reset(newNPC(3), throwDice(3));
                } else if (npc.trust >= 3) {
                    success++;
                    // The clear check runs before the customer is replaced, so the level ends on
                    // the exact success that reaches clrcond.
                    if (success >= clrcond) {
                        if ((practice && level >= 6)
                                || (!practice && level >= LAST)) {
                            update(ALLCLEAR);
                        } else {
                            update(CLEAR);
                        }
                        return;
                    }
                    npc.reset(newNPC(3), throwDice(3));
                }
            } else if (npc.work == 3 || npc.work == 1) {
                npc.time += interval;
                if (npc.obj == 3) {
                    // Trash offers expire after 800 ms (or wtime, if shorter) with no penalty, so
                    // ignoring trash is the right play. Real offers and requests that reach wtime
                    // cost 20 points and one trust.
                    if (npc.time >= wtime || npc.time >= 800) {
                        npc.work = 0;
                    }
                } else {
                    if (npc.time >= wtime) {
                        score -= 20;
                        if (score < 0) score = 0;
                        npc.trust--;
                        npc.aniStep = -4;
                        npc.gave = 4;
                        npc.work = 5;
                    }
                }
            }
        }
        int idle = 0;
        int busy = 0;
        for (int i = 0; i < 3; i++) {
            if (npcs[i].work == 0) {
                idle++;
            }
        }
        timer++;
        // idle counts the idle NPCs, so 3-idle is the number with an open request. New requests
        // start only while that number is below once.
        if ((3 - idle) < once) {
            // With winsize 2 and once 2, the gate also waits until at least 7 ticks (700 ms) have
            // passed.
            if (winsize == 2 && once == 2 && timer < 7) {
                return;
            }
            timer = 0;
            for (int i = 0; i < 3; i++) {
                BMan npc = npcs[i];
                if (npc.work == 0) {
                    // gave below 3 means the player took a card, money or goods and still owes the
                    // return. The return is requested only after winsize more requests have been
                    // issued, for example a customer stamped with TID 5 under winsize 2 becomes
                    // due at TID 7.
                    if (npc.gave < 3) {
                        if (TID - npc.TID >= winsize) {
                            npc.request(3, returnFor(npc.gave), TID++);
                            return;
                        }
                        busy++;
                    }
                }
            }
            // Failing that, there is a 1-in-5 chance that a random customer who is owed a return
            // asks early. busy > 0 guarantees such a customer exists, so the loop ends.
            if (busy > 0) {
                if (throwDice(5) == 0) {
                    timer = 0;
                    BMan npc;
                    do {
                        npc = npcs[throwDice(3)];
                    } while (npc.work != 0 || npc.gave >= 3);
                    npc.request(3, returnFor(npc.gave), TID++);
                    return;
                }
            }
            // Reaching here means busy counted every idle customer owed a return. idle > busy
            // therefore proves an idle customer with nothing owed exists, so the loop ends.
            if (idle > busy) {
                BMan npc;
                do {
                    npc = npcs[throwDice(3)];
                } while (npc.work != 0 || npc.gave < 3);

                // One offer in ten is trash. Practice levels otherwise fix the item (cards on 1 to
                // 2, goods on 3 to 4, money on 5 to 6); other levels pick one of the three at
                // random.
                if (throwDice(10) == 4) {
                    temp = 3;
                } else if (practice) {
                    if (level <= 2) {
                        temp = 0;
                    } else if (level <= 4) {
                        temp = 2;
                    } else if (level <= 6) {
                        temp = 1;
                    } else {
                        temp = throwDice(3);
                    }
                } else {
                    temp = throwDice(3);
                }
                npc.request(1, temp, TID++);
            }
        }
    }

    /**
     * One bonus tick advances hit animations (to aniStep 6 for occupants, 4 for misses) and moves
     * risers 5 pixels per tick. A riser climbs to the raised spot, waits two steps, sinks back and
     * then vanishes. temp counts holes that are still occupied and animating.
     */
    private void runGame2() {
        BMan npc;
        temp = 0;
        for (int i = 0; i < 6; i++) {
            npc = npcs[i];
            if (npc.work == 5) {
                if (npc.npcType >= 0) {
                    if (npc.aniStep < 6) {
                        npc.aniStep++;
                        temp++;
                    } else {
                        npc.npcType = -1;
                        npc.work = 0;
                    }
                } else {
                    if (npc.aniStep < 4) {
                        npc.aniStep++;
                    } else {
                        npc.work = 0;
                    }
                }
            } else if (npc.npcType >= 0) {
                if (npc.aniStep < 4) {
                    if (npc.aniStep == 0) {
                        npc.y -= 5;
                        if (i < 3) {
                            if (npc.y <= 8) {
                                npc.y = 8;
                                npc.aniStep++;
                            }
                        } else {
                            if (npc.y <= 47) {
                                npc.y = 47;
                                npc.aniStep++;
                            }
                        }
                    } else if (npc.aniStep == 3) {
                        npc.y += 5;
                        if (i < 3) {
                            if (npc.y >= 35) {
                                npc.y = 35;
                                npc.aniStep++;
                            }
                        } else {
                            if (npc.y >= 74) {
                                npc.y = 74;
                                npc.aniStep++;
                            }
                        }
                    } else {
                        npc.aniStep++;
                    }
                    temp++;
                } else {
                    npc.npcType = -1;
                }
            }
        }
        // With fewer than three active occupants, a 1-in-5 chance spawns a new one. At most temp
        // holes are occupied, so a free hole exists and the search ends.
        if (temp < 3) {
            if (throwDice(5) == 1) {
                do {
                    temp = throwDice(6);
                    npc = npcs[temp];
                } while (npc.npcType >= 0);
                // newNPC(6) avoids every type already in any hole, so no two holes show the same
                // customer.
                npc.npcType = newNPC(6);
                if (temp < 3) {
                    npc.resetPos(2 + 40 * temp, 35);
                } else {
                    npc.resetPos(2 + 40 * (temp - 3), 74);
                }
                npc.aniStep = 0;
            }
        }
    }

    /**
     * Starts a level: life 10 and score 0 are restored only on level 1. Success, timer, the hand
     * and the three customers reset every time, and the level's row from the tables is loaded.
     */
    public void newLevel(int l) {
        level = l;
        hand = 1;
        if (level == 1) {
            life = 10;
            score = 0;
        }
        success = 0;
        timer = 0;
        for (int i = 0; i < 3; i++) {
            npcs[i].reset(newNPC(3), throwDice(3));
            // Customers stand at x = 3, 41 and 79, matching the 38-pixel spacing the hand uses.
            npcs[i].resetPos(3 + i * 38, 19);
        }

        if(practice) {
            if (level <= 6) {
                winsize = winsize_data[level - 1];
                once = once_data[level - 1];
                wtime = wtime_data[level - 1];
                clrcond = clrcond_data[level - 1];
            }
        } else {
            if (level <= LAST) {
                winsize = winsize_data[5 + level];
                once = once_data[5 + level];
                wtime = wtime_data[5 + level];
                clrcond = clrcond_data[5 + level];
            }
        }
    }
    /**
     * Draws types 0 to 4 until one differs from the npcType of every slot below size. In
     * newLevel() a slot still carries its old type while its replacement is drawn, so the new type
     * also differs from the one it replaces.
     */
    private int newNPC(int size) {
        int n = -1;
        do {
            n = throwDice(5);
            for (int i = 0; i < size; i++) {
                if (npcs[i].npcType >= 0) {
                    if (npcs[i].npcType == n) {
                        n = -1;
                    }
                }
            }
        } while (n < 0);

        return n;
    }
    /**
     * The return owed for a taken item: a card for a card, goods (2) for money (1), and money for
     * goods. Anything else gives 4, the value that means nothing is owed.
     */
    private int returnFor(int gave) {
        if (gave == 2) {
            return 1;
        } else if (gave == 1) {
            return 2;
        } else if (gave == 0) {
            return 0;
        } else {
            return 4;
        }
    }
    /**
     * nextInt() % maxnum lies in -(maxnum-1) to maxnum-1, and abs folds it onto 0 to maxnum-1. A
     * maxnum of 0 would throw ArithmeticException.
     */
    public static int throwDice(int maxnum) {
        return Math.abs(rnd.nextInt() % maxnum);
    }
    /**
     * Only stops the tick loop; the thread ends after the tick in progress.
     */
    public void destroy() {
        loop = false;
    }


    /**
     * Elapsed ms since s, computed with the same int truncation as stime, so wrap-around cancels
     * for spans under about 24 days.
     */
    private int getTime(int s) {
        date = new Date();
        return (int) date.getTime() - s;
    }
    /**
     * Each call bumps progress, pauses 200 ms and repaints, so the loading bar visibly advances
     * per image. It reads from the /image/ folder in the JAR and returns null on IOException.
     */
    private Image loadImage(String path) {
        try {
            progress++;
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
            repaint();
            return Image.createImage("/image/" + path);
        } catch (IOException e) {
        }
        return null;
    }
    /**
     * Loads every image in sequence on the tick thread. With the 200 ms pause per image this takes
     * several seconds, during which the LOADING screen stays up.
     */
    private void loadRes() {
        title = loadImage("title.png");
        logo = loadImage("logo.png");
        tail = loadImage("tail.png");
        corner = loadImage("corner.png");

        npcimg = new Image[]{
            loadImage("npc1.png"),
            loadImage("npc2.png"),
            loadImage("npc3.png"),
            loadImage("npc4.png"),
            loadImage("npc5.png"),
        };
        goodimg = loadImage("good.png");
        badimg = loadImage("bad.png");
        punchimg = loadImage("punch.png");
        cardimg = loadImage("card.png");
        handimg1 = loadImage("hand1.png");
        handimg2 = loadImage("hand2.png");

        money = loadImage("money.png");
        goods = loadImage("goods.png");
        trash = loadImage("trash.png");
        comp = loadImage("comp.png");
        heart = loadImage("heart.png");
        coin = loadImage("coin.png");
        hole = loadImage("hole.png");
        glove = loadImage("glove.png");
        star = loadImage("star.png");
        text = loadImage("text.png");
        msgbonus = loadImage("bonus.png");
        msghelp = loadImage("help.png");
        btn = loadImage("btn.png");
        press = loadImage("press.png");
        key6 = loadImage("key6.png");
        imgSndOff = loadImage("sndoff.png");
    }
}
