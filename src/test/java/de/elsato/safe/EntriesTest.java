/*
 * Tests of entry handling through the simulated phone: adding entries with awkward titles and
 * contents and reading them back in sorted order, modifying and deleting an entry, and changing
 * the root password. The static helpers add, assertEntry and enable each start and end on the list
 * screen titled "Safe", so tests here and in CatalogTest can chain them. storedRecords opens the
 * record store directly in the emulator's JVM to count records the list does not show.
 */
package de.elsato.safe;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class EntriesTest {
    /**
     * Builds a string of count copies of c, used for the 1024-character content.
     */
    private static String repeat(char c, int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    static void add(Phone phone, String title, String content) throws Exception {
        phone.press("New");
        phone.waitForTitle("Safe - New Entry");
        phone.type("Title:", title);
        phone.type("Content:", content);
        phone.press("Ok");
        phone.waitForTitle("Safe");
    }

    static void assertEntry(Phone phone, String title, String content) throws Exception {
        phone.open(title);
        phone.waitForTitle("Safe - " + title);
        assertEquals(title, phone.text("Title:"));
        assertEquals(content, phone.text("Content:"));
        phone.press("Back");
        phone.waitForTitle("Safe");
    }

    /**
     * Ticks a command under "Show the commands:" in Settings so that the list offers it before a
     * test presses it.
     */
    static void enable(Phone phone, String command) throws Exception {
        phone.press("Settings");
        phone.waitForTitle("Safe - Settings");
        phone.choose("Show the commands:", command, true);
        phone.press("Ok");
        phone.waitForTitle("Safe");
    }

    private static int storedRecords() throws Exception {
        RecordStore store = RecordStore.openRecordStore("safe", true);
        int records = store.getNumRecords();
        store.closeRecordStore();
        return records;
    }

    @Test
    public void entriesAreListedSortedAndReadBack() throws Exception {
        Phone phone = Phone.startWithPassword("root");
        // Titles of 15, 16 and 17 characters, an empty content, a 1024-character content and
        // non-ASCII text probe lengths and encoding on the round trip.
        String[][] entries = {
            {"zebra", "last"},
            {"apple", ""},
            {"fifteen chars..", repeat('x', 1024)},
            {"sixteen chars...", "16"},
            {"seventeen chars..", "17"},
            {"Grüße €", "Ünïcødé ✓"},
        };
        for (String[] entry : entries) {
            add(phone, entry[0], entry[1]);
        }
        phone.press("New");
        phone.waitForTitle("Safe - New Entry");
        // A title with a line break is accepted after a warning, and the break becomes a space, as
        // the later "two lines" entry shows.
        phone.type("Title:", "two\nlines");
        phone.press("Ok");
        assertEquals("Title contains new lines. New lines are replaced by spaces.", phone.waitForAlert());
        phone.dismiss();
        phone.waitForTitle("Safe");

        // The expected order matches plain String comparison: uppercase "G" sorts before lowercase
        // letters, and "seventeen" before "sixteen" because 'e' precedes 'i'.
        List<String> expected = Arrays.asList("Grüße €", "apple", "fifteen chars..", "seventeen chars..", "sixteen chars...", "two lines", "zebra");
        assertEquals(expected, phone.items());
        for (String[] entry : entries) {
            assertEntry(phone, entry[0], entry[1]);
        }
        assertEntry(phone, "two lines", "");
    }

    @Test
    public void modifyChangesAnEntryAndDeleteKeepsItAsRemoved() throws Exception {
        Phone phone = Phone.startWithPassword("root");
        add(phone, "bank", "1234");
        add(phone, "mail", "abcd");

        phone.open("bank");
        phone.waitForTitle("Safe - bank");
        phone.type("Title:", "pin");
        phone.type("Content:", "4321");
        phone.press("Modify");
        phone.waitForTitle("Safe");
        assertEquals(Arrays.asList("mail", "pin"), phone.items());
        assertEntry(phone, "pin", "4321");

        phone.highlight("mail");
        phone.press("Delete");
        phone.waitForTitle("Safe - Delete Entry");
        phone.press("Cancel");
        phone.waitForTitle("Safe");
        assertEquals(Arrays.asList("mail", "pin"), phone.items());

        phone.highlight("mail");
        phone.press("Delete");
        phone.waitForTitle("Safe - Delete Entry");
        phone.press("Ok");
        phone.waitForTitle("Safe");
        assertEquals(Arrays.asList("pin"), phone.items());
        // The deleted entry leaves the list, but its record stays in the store, so two records
        // remain while one entry is listed.
        assertEquals(2, storedRecords());
    }

    @Test
    public void changeRootPasswordReencryptsEveryEntry() throws Exception {
        Phone phone = Phone.startWithPassword("old");
        add(phone, "bank", "1234");
        add(phone, "mail", "abcd");
        enable(phone, "Change root password");

        phone.press("Change root password");
        phone.waitForTitle("Safe - Change Root Password");
        phone.type("Current root password:", "wrong");
        phone.type("New root password:", "new");
        phone.type("Verify new root password:", "new");
        // A wrong current password is rejected first, then a mismatched verification. Each warning
        // returns to the same form with the other fields still as typed.
        assertEquals("Current root password incorrect. Please retry.", phone.warningOf("Ok"));
        phone.type("Current root password:", "old");
        phone.type("Verify new root password:", "newer");
        assertEquals("\"New root password\" and \"verify new root password\" not equal. Please retry.", phone.warningOf("Ok"));
        phone.type("Verify new root password:", "new");
        phone.press("Ok");
        phone.waitForTitle("Safe");
        assertEntry(phone, "bank", "1234");

        // Phone.start without clearing records acts as a restart: the old password must now fail,
        // and the new one must open both entries intact.
        phone = Phone.start();
        phone.type("Enter root password:", "old");
        assertEquals("Root password incorrect. Please retry.", phone.warningOf("Ok"));
        phone.type("Enter root password:", "new");
        phone.press("Ok");
        phone.waitForTitle("Safe");
        assertEquals(Arrays.asList("bank", "mail"), phone.items());
        assertEntry(phone, "bank", "1234");
        assertEntry(phone, "mail", "abcd");
    }
}
