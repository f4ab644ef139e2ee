/*
 * Timer task that LogoutTimer runs 60 seconds after resetTimer was last called. With auto logout
 * enabled, it schedules an ExitTask five seconds later and shows a warning form. That form's Back
 * command cancels the exit, restarts the countdown and restores the previous screen. With auto
 * logout disabled, the task only restarts the countdown.
 */
package de.elsato.safe;

import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

final class LogoutWarningTask extends TimerTask implements CommandListener {
    private ExitTask exitTask;
    private Displayable old;
    private Settings settings;
    private LogoutTimer manager;
    
    public LogoutWarningTask(LogoutTimer pManager) {
        super();
        manager = pManager;
        exitTask = new ExitTask(manager);
        settings = Settings.getInstance();
    }
    
    /* (non-Javadoc)
     * @see java.util.TimerTask#run()
     */
    public final void run() {
        if (settings.getAutoLogout() == true) {
            // The lock keeps resetTimer from swapping in a new Timer between getTimer and
            // schedule; any later resetTimer cancels this timer and drops the exit with it.
            synchronized (manager) {
                manager.getTimer().schedule(exitTask, 5000);
            }
            Form autoLogoutForm = new Form("Safe - Automatic Logout");
            autoLogoutForm.append(new StringItem(null, "Press the back button to cancel the automatic logout procedure."));
            autoLogoutForm.addCommand(new Command("Back", Command.BACK, 1));
            autoLogoutForm.setCommandListener(this);
            // Remembered so that commandAction can put it back.
            old = manager.getDisplay().getCurrent();
            manager.getDisplay().setCurrent(autoLogoutForm);            
        } else {
            exitTask.cancel();
            // Cancelling a Timer from one of its own tasks is allowed and makes this run its last;
            // the new timer checks the setting again after 60 seconds.
            manager.resetTimer();
        }
    }
    
    /**
     * Restart logout timer, if back command is executed
     */
    public final void commandAction(Command c, Displayable d) {
        exitTask.cancel();
        manager.resetTimer();
        manager.getDisplay().setCurrent(old);
    }   
}
