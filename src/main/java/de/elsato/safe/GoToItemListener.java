/*
 * Restarts the session's logout timer each time an item on the Go-to form changes, so typing
 * counts as activity.
 */
package de.elsato.safe;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class GoToItemListener implements ItemStateListener {
    private GoToForm goToForm;

	
    GoToItemListener(final GoToForm pGoToForm) {
        super();
        goToForm = pGoToForm;
	}
	
	public final void itemStateChanged(final Item item) {
	    goToForm.getSafe().getSession().resetTimer();
	}
}
