/*
 * End-to-end tests of export and import through the simulated phone. One test exports three
 * entries, checks the file's shape, then imports the file into freshly cleared records. The other
 * imports a missing file and a file that is not a catalog, and checks that the list stays as it
 * was.
 */
package de.elsato.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class CatalogTest {
    /**
     * Walks the Import/Export menu: ticks the chosen action, picks the c/ root, types the path and
     * returns the text of the alert that ends the work. "Ok" and "OK" are labels on two different
     * screens and must match their case exactly.
     */
    static String transfer(Phone phone, String action, String path) throws Exception {
        phone.press("Import/Export");
        phone.waitForTitle("Safe - Import/Export");
        phone.choose(null, action, true);
        phone.press("Ok");
        phone.waitForTitle(action.startsWith("Import") ? "Safe - Import" : "Safe - Export");
        phone.choose(null, "c/", true);
        phone.type("Path and filename:", path);
        phone.press("OK");
        return phone.waitForOutcome();
    }

    @Test
    public void exportedEntriesImportIntoAFreshStore() throws Exception {
        Phone phone = Phone.startWithPassword("root");
        EntriesTest.add(phone, "bank", "1234");
        EntriesTest.add(phone, "mail", "abcd");
        EntriesTest.add(phone, "door", "");
        EntriesTest.enable(phone, "Import/Export");
        assertEquals("Export completed.", transfer(phone, "Export all entries", "safe.xml"));

        String catalog = new String(Files.readAllBytes(phone.file("c/safe.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(catalog.contains("<SafeCatalog version=\"2\">"));
        // Splitting on the element tag yields one more piece than there are elements, so three
        // entries give four pieces.
        assertEquals(3, catalog.split("<EncryptedSafeElement>").length - 1);
        assertTrue(catalog.contains("<Removed>false</Removed>"));

        phone = Phone.startWithPassword("root");
        EntriesTest.enable(phone, "Import/Export");
        assertEquals("Import completed.", transfer(phone, "Import entries", "safe.xml"));
        phone.dismiss();
        phone.waitForTitle("Safe");
        // The imported list comes back sorted by title, not in the order the entries were added.
        assertEquals(Arrays.asList("bank", "door", "mail"), phone.items());
        EntriesTest.assertEntry(phone, "bank", "1234");
        EntriesTest.assertEntry(phone, "mail", "abcd");
        EntriesTest.assertEntry(phone, "door", "");
    }

    @Test
    public void importOfAMissingFileOrOfNoCatalogWarnsAndAddsNothing() throws Exception {
        Phone phone = Phone.startWithPassword("root");
        EntriesTest.add(phone, "bank", "1234");
        EntriesTest.enable(phone, "Import/Export");
        assertEquals("File does not exist. Please select another filename and retry.", transfer(phone, "Import entries", "missing.xml"));
        phone.dismiss();

        File notACatalog = phone.file("c/notes.xml");
        Files.write(notACatalog.toPath(), "<notes><note>hello</note></notes>".getBytes(StandardCharsets.UTF_8));
        // Cancel backs out to the list, so transfer can start again from the Import/Export
        // command.
        phone.press("Cancel");
        phone.waitForTitle("Safe");
        assertTrue(transfer(phone, "Import entries", "notes.xml").startsWith("Error while parsing the file. Import is not completed."));
        phone.dismiss();
        phone.waitForTitle("Safe");
        assertEquals(Arrays.asList("bank"), phone.items());
    }
}
