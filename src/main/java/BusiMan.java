/*
 * MIDlet lifecycle entry that builds one shared Screen on first start and shows it, passes pause
 * and destroy on to that Screen, and has exitGame run destroyApp before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Busiman Java Classes
 *
 */

public class BusiMan extends MIDlet {
    private Display display;

    public static Screen BOARD=null;

    public BusiMan() {
        display=Display.getDisplay(this);
    }

    public void startApp() {
		// startApp runs again after a pause, so this check keeps the existing board instead of
		// building a second one.
		if (BOARD==null) {
			BOARD=new Screen(this);
			display.setCurrent(BOARD);
		}
    }
	
    public void pauseApp() {
		if (BOARD!=null) BOARD.doPause();
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
		if (BOARD!=null) BOARD.destroy();
    }

    public void exitGame(){
		this.destroyApp(false);
		notifyDestroyed();
	}

}
