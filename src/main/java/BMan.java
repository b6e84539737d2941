import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One customer slot: a trading customer in the game and the tutorial (npcs[0..2]), or a hole of
 * the bonus round (npcs[0..5]).
 */
public class BMan {
    public int npcType = -1;
    public int x;
    public int y;
    // 0 idle, 1 offering obj, 2 obj on its way down, 3 asking for obj, 4 obj on its way up,
    // 5 showing its reaction.
    public int work;
    // 0 card, 1 money, 2 goods, 3 trash.
    public int obj;
    public int objy;
    // What the player accepted from this customer, 4 for nothing held.
    public int gave = 4;
    public int trust;
    public int time;
    public int TID;
    // The reaction frame: from 4 (good) or -4 (bad) toward 0.
    public int aniStep;

    /**
     * This clears the trade state but keeps x, y, objy, time and TID. A slot keeps its place
     * across resets.
     */
    public void reset(int npcType, int obj) {
        this.npcType = npcType;
        this.obj = obj;
        work = 0;
        trust = 0;
        gave = 4;
        aniStep = 0;
    }

    public void resetPos(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The exchange clock restarts at 0, and the object starts again from Screen.NPC_SIDE.
     * Position, trust and gave are kept.
     */
    public void request(int work, int obj, int tid) {
        this.work = work;
        this.obj = obj;
        time = 0;
        TID = tid;
        objy = Screen.NPC_SIDE;
    }

    /**
     * Slots with npcType below 0 draw nothing. Only work 1, 2 and 4 show the object, at objy.
     */
    public void paint(Graphics g, boolean animate) {
        // An empty slot (npcType -1, as the bonus round leaves it) draws nothing.
        if (npcType < 0) {
            return;
        }
        g.drawImage(Screen.npcimg[npcType], x, y, Screen.anchor);
        if (work == 1 || work == 2 || work == 4) {
            drawObj(g, x + 10, objy, Screen.anchor, obj);
        } else if (work == 3) {
            // The customer holds out its hand: what it asks for is the player's to remember.
            g.drawImage(Screen.handimg2, x + 10, Screen.NPC_SIDE, Screen.anchor);
        } else if (work == 5) {
            if (aniStep > 0) {
                g.drawImage(Screen.goodimg, x + 25, y, Screen.anchor);
            } else {
                g.drawImage(Screen.badimg, x + 25, y, Screen.anchor);
            }
            // The reaction counts toward 0 only on animated paints, so a paint without animate
            // holds the frame. An aniStep of 0 draws the bad face once and then returns the
            // customer to idle.
            if (animate) {
                if (aniStep > 0) {
                    aniStep--;
                } else if (aniStep < 0) {
                    aniStep++;
                }
                if (aniStep == 0) {
                    work = 0;
                }
            }
        }
    }

    public void drawTrust(Graphics g) {
        g.setColor(Screen.BLACK);
        g.drawString("" + trust, x + 1, y + 1, Screen.anchor);
    }

    public void drawRBox(Graphics g) {
        g.setColor(Screen.WHITE);
        // The 16x16 box is white with a red frame. The object sits 1 px inside it, at x+19, y+3.
        g.fillRect(x + 18, y + 2, 16, 16);
        g.setColor(Screen.RED);
        g.drawRect(x + 18, y + 2, 16, 16);
        drawObj(g, x + 19, y + 3, Screen.anchor, obj);
    }

    /**
     * Any obj outside 0..2, negative ones included, draws as trash.
     */
    public static void drawObj(Graphics g, int x, int y, int anchor, int obj) {
        Image img;
        if (obj == 0) {
            img = Screen.cardimg;
        } else if (obj == 1) {
            img = Screen.money;
        } else if (obj == 2) {
            img = Screen.goods;
        } else {
            img = Screen.trash;
        }
        g.drawImage(img, x, y, anchor);
    }
}
