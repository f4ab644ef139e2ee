/*
 * TimerTask that, when run, shuts the application down by calling destroyApp(true) on the
 * LogoutTimer's Safe.
 */
package de.elsato.safe;

import java.util.TimerTask;

final class ExitTask extends TimerTask {
    private LogoutTimer manager;
    
    ExitTask(LogoutTimer pManager) {
        super();
        manager = pManager;
    }

    public final void run() {
        manager.getSafe().destroyApp(true);
    }
}
