/*
 * Checks Safe's Synchronize command against a sync service reached over HTTP on localhost port
 * 8080. Each test either launches SyncService as a separate Java process with a root password and
 * a catalog file, or runs an in-process server that fails one named operation. Each test then
 * reads the catalog file to see what reached the service. Only one server can hold port 8080 at a
 * time, so the helpers stop one before starting the other, and @After stops whichever is left.
 */
package de.elsato.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Scanner;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

public class SyncTest {
    /**
     * Process of the sync service launched from stubs/SyncService.java; it is destroyed and
     * awaited in stopService.
     */
    private Process service;
    /**
     * In-process server that fails one operation; it is non-null only while it holds port 8080.
     */
    private HttpServer failing;

    /** Starts the stand-in of the desktop sync service with the README's command. */
    private void startService(String password, File catalog) throws Exception {
        // Uses the java launcher of the JVM running the tests; given a .java file, it compiles and
        // runs that source directly.
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        service = new ProcessBuilder(java, "stubs/SyncService.java", password, catalog.getPath()).inheritIO().start();
        // Polls for up to 30 seconds, trying every 100 ms, until a connection to port 8080
        // succeeds, which means the server is listening. It gives up early if the process has
        // already exited, such as on a bad argument or a port already in use.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket socket = new Socket("localhost", 8080)) {
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end || !service.isAlive()) {
                    throw new AssertionError("sync service did not start");
                }
                Thread.sleep(100);
            }
        }
    }

    /** A sync service that accepts the root password and fails the given operation. */
    private void startFailingService(String operation) throws Exception {
        failing = HttpServer.create(new InetSocketAddress(8080), 0);
        failing.createContext("/services/", exchange -> {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // request body as one string.
            String call = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            // Only checkRootPassword gets a true result, so the password check passes and every
            // other call gets an empty answer. For example, with operation sendNewEntries,
            // checkRootPassword and the get calls answer 200, while the upload answers 500, which
            // the app reports as a remote error.
            byte[] answer = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><r>"
                    + (call.contains("checkRootPassword") ? "<result>true</result>" : "") + "</r></soap:Body></soap:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(call.contains(operation) ? 500 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        failing.start();
    }

    @After
    public void stopService() throws Exception {
        // Also called directly from a test, so each server is stopped only if it is present.
        if (failing != null) {
            failing.stop(0);
        }
        if (service != null) {
            service.destroy();
            service.waitFor();
        }
    }

    /**
     * Shows Synchronize and Import/Export and points the app at localhost, where these tests start
     * the service.
     */
    private static void enableSync(Phone phone) throws Exception {
        phone.press("Settings");
        phone.waitForTitle("Safe - Settings");
        phone.choose("Show the commands:", "Synchronize", true);
        phone.choose("Show the commands:", "Import/Export", true);
        phone.type("Host of the desktop sync service:", "localhost");
        phone.press("Ok");
        phone.waitForTitle("Safe");
    }

    /**
     * Returns the outcome message of one synchronization, then dismisses it and waits until the
     * list is back.
     */
    private static String synchronize(Phone phone) throws Exception {
        phone.press("Synchronize");
        String result = phone.waitForOutcome();
        phone.dismiss();
        phone.waitForTitle("Safe");
        return result;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Splitting on the tag gives one more part than there are elements: a catalog with 3 elements
     * splits into 4 parts, so the count is 3.
     */
    private static int elements(String catalog) {
        return catalog.split("<EncryptedSafeElement>").length - 1;
    }

    @Test
    public void entriesAddedModifiedAndDeletedOnTheDeviceReachTheService() throws Exception {
        // The service keeps its entries in this file, so reading it shows what the device has
        // sent.
        File catalog = new File(Phone.HOME, "sent.xml");
        startService("root", catalog);
        Phone phone = Phone.startWithPassword("root");
        enableSync(phone);
        EntriesTest.add(phone, "bank", "1234");
        EntriesTest.add(phone, "mail", "abcd");
        EntriesTest.add(phone, "door", "");
        assertEquals("Synchronization completed.", synchronize(phone));
        String first = read(catalog);
        assertEquals(3, elements(first));
        // No entry in the service is left with LastSynchronized 0 after the first synchronization.
        assertFalse(first.contains("<LastSynchronized>0<"));

        phone.open("bank");
        phone.waitForTitle("Safe - bank");
        phone.type("Content:", "4321");
        phone.press("Modify");
        phone.waitForTitle("Safe");
        phone.highlight("mail");
        phone.press("Delete");
        phone.waitForTitle("Safe - Delete Entry");
        phone.press("Ok");
        phone.waitForTitle("Safe");
        assertEquals("Synchronization completed.", synchronize(phone));
        String second = read(catalog);
        assertEquals(2, elements(second));
        // The deleted entry is gone from the catalog entirely rather than kept with a Removed
        // flag.
        assertFalse(second.contains("<Removed>true<"));
        // The text from the first Content element onward differs, so the modified content of bank
        // reached the service.
        assertNotEquals(first.substring(first.indexOf("<Content>")), second.substring(second.indexOf("<Content>")));
        assertEquals(Arrays.asList("bank", "door"), phone.items());
        EntriesTest.assertEntry(phone, "bank", "4321");

        // A synchronization with nothing changed leaves the catalog identical and adds no
        // duplicate to the list.
        assertEquals("Synchronization completed.", synchronize(phone));
        assertEquals(second, read(catalog));
        assertEquals(Arrays.asList("bank", "door"), phone.items());
    }

    @Test
    public void entriesOfTheServiceCatalogAppearOnTheDeviceOnce() throws Exception {
        Phone phone = Phone.startWithPassword("root");
        enableSync(phone);
        EntriesTest.add(phone, "bank", "1234");
        EntriesTest.add(phone, "mail", "abcd");
        // Seeds the service with an export of the app's own entries, copied from the app's
        // c/safe.xml.
        assertEquals("Export completed.", CatalogTest.transfer(phone, "Export all entries", "safe.xml"));
        File catalog = new File(Phone.HOME, "service.xml");
        Files.copy(phone.file("c/safe.xml").toPath(), catalog.toPath(), StandardCopyOption.REPLACE_EXISTING);
        startService("root", catalog);

        phone = Phone.startWithPassword("root");
        enableSync(phone);
        assertEquals("Synchronization completed.", synchronize(phone));
        // After synchronizing against the seeded service, the list shows each entry exactly once.
        assertEquals(Arrays.asList("bank", "mail"), phone.items());
        EntriesTest.assertEntry(phone, "mail", "abcd");
        String synced = read(catalog);

        // Repeating the synchronization neither duplicates entries nor changes the service's
        // catalog.
        assertEquals("Synchronization completed.", synchronize(phone));
        assertEquals(Arrays.asList("bank", "mail"), phone.items());
        assertEquals(synced, read(catalog));
    }

    @Test
    public void anotherRootPasswordOrNoServiceChangesNothing() throws Exception {
        Phone phone = Phone.startWithPassword("root");
        enableSync(phone);
        EntriesTest.add(phone, "bank", "1234");
        // Nothing listens on port 8080 yet, so the connection fails with an IO error.
        assertEquals("IO error", synchronize(phone));

        File catalog = new File(Phone.HOME, "other.xml");
        startService("other", catalog);
        // The root password check fails, so nothing is sent: the catalog file is never written and
        // the local entry is unchanged.
        assertEquals("Root passwords are not equal. Synchronization process is aborted.", synchronize(phone));
        assertFalse(catalog.exists());
        assertEquals(Arrays.asList("bank"), phone.items());
        EntriesTest.assertEntry(phone, "bank", "1234");
    }

    /** Synchronizes with a service that fails the operation, then with the stand-in. */
    private void synchronizeAfterAFailed(Phone phone, String operation, File catalog) throws Exception {
        startFailingService(operation);
        assertEquals("Remote error. Please check your settings.", synchronize(phone));
        // Stops the failing server and clears the field, so port 8080 is free for the process and
        // @After does not stop the server twice.
        failing.stop(0);
        failing = null;
        startService("root", catalog);
        assertEquals("Synchronization completed.", synchronize(phone));
    }

    @Test
    public void entriesAndDeletionsAFailedUploadLeftBehindAreSentNextTime() throws Exception {
        File catalog = new File(Phone.HOME, "later.xml");
        // Removes a catalog left by an earlier run so that the service starts empty.
        catalog.delete();
        Phone phone = Phone.startWithPassword("root");
        enableSync(phone);
        EntriesTest.add(phone, "bank", "1234");
        // The upload of the new entry fails first; the next synchronization must still send it, so
        // the catalog then holds one element.
        synchronizeAfterAFailed(phone, "sendNewEntries", catalog);
        assertEquals(1, elements(read(catalog)));
        // Frees port 8080 so the next failing server can bind to it.
        stopService();

        phone.highlight("bank");
        phone.press("Delete");
        phone.waitForTitle("Safe - Delete Entry");
        phone.press("Ok");
        phone.waitForTitle("Safe");
        // The deletion whose upload failed is sent by the next synchronization, which leaves the
        // catalog empty.
        synchronizeAfterAFailed(phone, "sendDeletedEntries", catalog);
        assertEquals(0, elements(read(catalog)));
    }
}
