/*
 * A form showing a fixed description of the application with a Back command. Any command on it
 * returns to the entry list through Safe.showList.
 */
package de.elsato.safe;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class AboutForm extends Form implements CommandListener {
    private Safe safe;

    public AboutForm(final Safe pSafe) {
        super("Safe - About");
        safe = pSafe;
        this.append(new StringItem("Safe", "Keeps your entries encrypted under one root password. "
                + "It exports them to and imports them from an encrypted file, "
                + "and synchronizes them with the desktop sync service."));
        this.addCommand(new Command("Back", Command.BACK, 1));
        this.setCommandListener(this);
    }

    /**
     * The command is not checked, because Back is the only one added.
     */
    public final void commandAction(final Command c, final Displayable d) {
        safe.showList();
    }
}
