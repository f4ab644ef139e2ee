/*
 * Go-to screen with a one-character text field and Ok and Cancel commands, which the form handles
 * itself as its own CommandListener. Ok with a character jumps the Safe's list to the first entry
 * whose title starts with it. An empty field, or a prefix that no title has, raises a warning
 * alert instead. Cancel returns to the plain list. Every edit of the field goes through
 * GoToItemListener, which reaches the Safe via getSafe to restart the logout timer.
 */
package de.elsato.safe;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class GoToForm extends Form implements CommandListener {
    private Safe safe;
    private TextField input;
    private Command okCommand;
    private Command cancelCommand;

    public GoToForm(final Safe pSafe) {
        super("Safe - Go-to");
        safe = pSafe;
        // Maximum size 1, so the prefix is at most one character.
        input = new TextField("Go-to the first entry that starts with:", "", 1, TextField.ANY);
        this.append(input);

        //Commands
        okCommand = new Command("Ok", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        this.addCommand(okCommand);
        this.addCommand(cancelCommand);
        this.setCommandListener(this);
        this.setItemStateListener(new GoToItemListener(this));
    }

    public final void commandAction(final Command c, final Displayable d) {
        if (c.equals(okCommand)) {
            if (input.getString().length() == 0) {
                Alert alert = new Alert("Safe - Warning", "No character selected. Please retry.", null, AlertType.WARNING);
                alert.setTimeout(Alert.FOREVER);
                // An Alert set without a next screen returns to this form once dismissed, so the
                // user can retry.
                safe.getDisplay().setCurrent(alert);
                return;
            } else {
                if (safe.hasTitlePrefix(input.getString())) {
                    safe.showListSelecting(input.getString());
                } else if (input.getString().length() > 0) {
                    Alert alert = new Alert("Safe - Warning", "No entry found that starts with " + input.getString() + ". Please retry.", null, AlertType.WARNING);
                    alert.setTimeout(Alert.FOREVER);
                    safe.getDisplay().setCurrent(alert);
                }
            }
        }
        if (c.equals(cancelCommand)) {
            safe.showList();
        }
    }

    final Safe getSafe() {
        return safe;
    }
}
