/*
 * Loads the current values from the Settings singleton into one auto-logout tick box, four command
 * tick boxes and a host text field. Ok copies every widget back into Settings, Cancel discards the
 * edits, and both return to the entry list. Each item edit resets the session timer, so time spent
 * changing settings does not count as idle.
 */
package de.elsato.safe;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends Form implements CommandListener, ItemStateListener {
    private Safe safe;
    private ChoiceGroup logoutChoice;
    private ChoiceGroup commandChoice;
    private TextField hostField;
    private Command okCommand;
    private Command cancelCommand;

    public SettingsForm(final Safe pSafe) {
        super("Safe - Settings");
        safe = pSafe;
        Settings settings = Settings.getInstance();
        logoutChoice = new ChoiceGroup("Automatic logout:", ChoiceGroup.MULTIPLE);
        logoutChoice.append("After one minute without input", null);
        // Index 0 is the single logout element appended just above; commandAction reads it back by
        // the same index.
        logoutChoice.setSelectedIndex(0, settings.getAutoLogout());
        this.append(logoutChoice);
        commandChoice = new ChoiceGroup("Show the commands:", ChoiceGroup.MULTIPLE);
        commandChoice.append("Go-to", null);
        commandChoice.append("Import/Export", null);
        commandChoice.append("Change root password", null);
        commandChoice.append("Synchronize", null);
        // Indices 0 to 3 follow the order in which the four choices were appended. commandAction
        // reads them back by the same indices, so reordering the appends means changing both
        // places.
        commandChoice.setSelectedIndex(0, settings.getGoToEnabled());
        commandChoice.setSelectedIndex(1, settings.getImportExportEnabled());
        commandChoice.setSelectedIndex(2, settings.getChangePasswordEnabled());
        commandChoice.setSelectedIndex(3, settings.getSynchronizeEnabled());
        this.append(commandChoice);
        // The field holds at most 255 characters. A stored host longer than that makes the
        // TextField constructor throw IllegalArgumentException.
        hostField = new TextField("Host of the desktop sync service:", settings.getHost(), 255, TextField.ANY);
        this.append(hostField);

        //Commands
        okCommand = new Command("Ok", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        this.addCommand(okCommand);
        this.addCommand(cancelCommand);
        this.setCommandListener(this);
        this.setItemStateListener(this);
    }

    public final void commandAction(final Command c, final Displayable d) {
        // Only Ok writes back; any other command, here Cancel, leaves Settings as it was.
        if (c.equals(okCommand)) {
            Settings settings = Settings.getInstance();
            settings.setAutoLogout(logoutChoice.isSelected(0));
            settings.setGoToEnabled(commandChoice.isSelected(0));
            settings.setImportExportEnabled(commandChoice.isSelected(1));
            settings.setChangePasswordEnabled(commandChoice.isSelected(2));
            settings.setSynchronizeEnabled(commandChoice.isSelected(3));
            settings.setHost(hostField.getString());
        }
        safe.showList();
    }

    public final void itemStateChanged(final Item item) {
        safe.getSession().resetTimer();
    }
}
