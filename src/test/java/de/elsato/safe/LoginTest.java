/*
 * Checks the two start screens. On the first start the Welcome form sets the root password and
 * refuses a verification that differs only in case. The next start on the same records shows the
 * Password form, refuses a wrong password and opens an empty list.
 */
package de.elsato.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest {
    @Test
    public void firstStartSetsTheRootPasswordAndSecondStartAsksForIt() throws Exception {
        Phone phone = Phone.start();
        assertEquals("Safe - Welcome", phone.title());
        phone.type("New root password:", "secret");
        phone.type("Verify root password:", "secreT");
        assertEquals("\"New password\" and \"verify new password\" do not match.", phone.warningOf("Ok"));
        phone.type("Verify root password:", "secret");
        phone.press("Ok");
        phone.waitForTitle("Safe");
        assertTrue(phone.items().isEmpty());

        phone = Phone.start();
        assertEquals("Safe - Password", phone.title());
        phone.type("Enter root password:", "wrong");
        assertEquals("Root password incorrect. Please retry.", phone.warningOf("Ok"));
        phone.type("Enter root password:", "secret");
        phone.press("Ok");
        phone.waitForTitle("Safe");
        assertTrue(phone.items().isEmpty());
    }
}
