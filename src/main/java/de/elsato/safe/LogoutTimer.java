package de.elsato.safe;

import java.util.Timer;

import javax.microedition.lcdui.Display;

/**
 * Automatic Logout Timer
 * 
 * This class manages the Timer that controls the log out.
 * 
 */
public final class LogoutTimer {
    private Timer timer;
    private Safe safe;
    private Display display;
    
    public LogoutTimer(Safe pSafe, Display pDisplay) {
        super();
        timer = new Timer();
        safe = pSafe;
        display = pDisplay;
    }
    
    //getter methods
    final Safe getSafe() { return safe; }
    final Timer getTimer() { return timer; }
    final Display getDisplay() { return display; }
    /**
     * Confirm that user is still online.
     */
    public final synchronized void resetTimer() {
		timer.cancel();
		timer = new Timer();
		timer.schedule(new LogoutWarningTask(this), 60000);
    }
}
