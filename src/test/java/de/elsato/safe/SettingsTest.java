/*
 * Drives Safe through the Phone test helper to check its settings. Go-to appears only after it is
 * enabled and confirmed, since Cancel drops the choice, and it is still shown after a restart and
 * a new login. Go-to selects the first entry starting with a typed character. About returns to the
 * list and Exit ends the app. The automatic-logout warning shows only when that setting is on, and
 * Back cancels it.
 */
package de.elsato.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void goToIsSwitchedOnInSettingsKeptOverARestartAndSelectsByFirstCharacter() throws Exception {
        Phone phone = Phone.startWithPassword("root");
        EntriesTest.add(phone, "apple", "1");
        EntriesTest.add(phone, "banana", "2");
        EntriesTest.add(phone, "blueberry", "3");
        // Go-to is hidden until it is switched on in the settings.
        assertFalse(phone.commands().contains("Go-to"));
        phone.press("Settings");
        phone.waitForTitle("Safe - Settings");
        phone.choose("Show the commands:", "Go-to", true);
        phone.press("Cancel");
        phone.waitForTitle("Safe");
        assertFalse(phone.commands().contains("Go-to"));
        EntriesTest.enable(phone, "Go-to");
        assertTrue(phone.commands().contains("Go-to"));

        // A restart with the root password typed at the prompt shows that the setting was kept,
        // with Go-to placed between Delete and Settings.
        phone = Phone.start();
        phone.type("Enter root password:", "root");
        phone.press("Ok");
        phone.waitForTitle("Safe");
        assertEquals(Arrays.asList("Exit", "New", "Delete", "Go-to", "Settings", "About"), phone.commands());

        phone.press("Go-to");
        phone.waitForTitle("Safe - Go-to");
        // With nothing typed, Ok is refused with a warning, and a character that no entry starts
        // with gives a different warning.
        assertEquals("No character selected. Please retry.", phone.warningOf("Ok"));
        phone.type("Go-to the first entry that starts with:", "z");
        assertEquals("No entry found that starts with z. Please retry.", phone.warningOf("Ok"));
        phone.type("Go-to the first entry that starts with:", "b");
        phone.press("Ok");
        phone.waitForTitle("Safe");
        // Both banana and blueberry start with b, and banana, the first of them, is selected.
        assertEquals("banana", phone.selectedItem());
    }

    @Test
    public void aboutOpensAndBackReturnsToTheList() throws Exception {
        Phone phone = Phone.startWithPassword("root");
        phone.press("About");
        phone.waitForTitle("Safe - About");
        phone.press("Back");
        phone.waitForTitle("Safe");
    }

    @Test
    public void automaticLogoutWarnsOnlyWhenSwitchedOnAndBackCancelsIt() throws Exception {
        Phone phone = Phone.startWithPassword("root");
        // The warning task is run directly instead of waiting a minute without input; with
        // automatic logout still off, the title stays Safe after 200 ms.
        new LogoutWarningTask(phone.safe.getSession()).run();
        Thread.sleep(200);
        assertEquals("Safe", phone.title());

        phone.press("Settings");
        phone.waitForTitle("Safe - Settings");
        phone.choose("Automatic logout:", "After one minute without input", true);
        phone.press("Ok");
        phone.waitForTitle("Safe");
        phone.press("New");
        phone.waitForTitle("Safe - New Entry");
        new LogoutWarningTask(phone.safe.getSession()).run();
        phone.waitForTitle("Safe - Automatic Logout");
        phone.press("Back");
        phone.waitForTitle("Safe - New Entry");
        // This wait gives a logout left pending by the warning time to end the app, so the app
        // still running shows that Back cancelled it.
        Thread.sleep(5500);
        assertTrue(phone.running());

        // Without Back, the same warning goes on to end the app.
        new LogoutWarningTask(phone.safe.getSession()).run();
        phone.waitForTitle("Safe - Automatic Logout");
        phone.waitFor(() -> !phone.running());
    }

    @Test
    public void exitEndsSafe() throws Exception {
        Phone phone = Phone.startWithPassword("root");
        phone.press("Exit");
        phone.waitFor(() -> !phone.running());
    }
}
