/*
 * Runs on its own thread. It reads each record of the "safe" record store, turns it into a
 * SafeElement and collects it in an EntryWriter, then writes the whole catalog as UTF-8 to the
 * named file under the file connection root. An INFO alert is shown first so the user waits. A
 * short success alert or a lasting error alert, both shown through Safe.showAlert, replaces it
 * when the work ends. The file connection is closed in the finally block whatever happened.
 */
package de.elsato.safe;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.EntryWriter;
import unnamed.SafeElement;

/** Writes every record of the "safe" store, as it is stored, into a catalog file. */
public final class ExportTask extends Thread {
    private Display display;
    private Safe safe;
    private String fileName;

    public ExportTask(Display pDisplay, Safe pSafe, String pFileName) {
        super();
        display = pDisplay;
        safe = pSafe;
        fileName = pFileName;
    }

    public final void run() {
        FileConnection file = null;
        try {
            Alert startAlert = new Alert("Safe - Info", "Processing of data started. Please stand-by.", null, AlertType.INFO);
            // Integer.MAX_VALUE keeps the start alert up until a later alert replaces it, so it
            // does not time out partway through a long export.
            startAlert.setTimeout(Integer.MAX_VALUE);
            display.setCurrent(startAlert);

            EntryWriter writer = new EntryWriter();
            writer.startDocument();
            RecordStore rs = RecordStore.openRecordStore("safe", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int id = re.nextRecordId();
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
                // The reads must follow the record layout: two UTF strings, three longs, then a
                // boolean. Their order decides which constructor argument gets which value, and
                // the record id goes in last.
                writer.addEntry(new SafeElement(dis.readUTF(), dis.readUTF(), dis.readLong(), dis.readLong(), dis.readLong(), dis.readBoolean(), id));
            }
            rs.closeRecordStore();
            writer.endDocument();

            // The catalog is fully built before the file is opened, so a record store error leaves
            // the file untouched.
            file = (FileConnection) Connector.open("file:///" + fileName);
            if (file.exists()) {
                // Truncating an existing file to zero length makes the new catalog replace it,
                // instead of overwriting only its start and leaving old bytes behind.
                file.truncate(0);
            } else {
                file.create();
            }
            OutputStream out = file.openOutputStream();
            out.write(writer.toString().getBytes("UTF-8"));
            out.close();

            Alert exportAlert = new Alert("Safe - Info", "Export completed.", null, AlertType.INFO);
            exportAlert.setTimeout(2500);
            safe.showAlert(exportAlert);
        } catch (IOException e) {
            e.printStackTrace();
            showError("Error while accessing the file. Export is not completed. " + e.getMessage() + "...");
        } catch (SecurityException e) {
            showError("Error caused by security breach. " + e.getMessage() + "...");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            showError("Error while accessing the file system. Export is not completed. " + e.getMessage() + "...");
        } catch (RecordStoreException e) {
            e.printStackTrace();
            showError("Database error");
        } finally {
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void showError(String message) {
        Alert errorAlert = new Alert("Safe - Error", message, null, AlertType.ERROR);
        errorAlert.setTimeout(Alert.FOREVER);
        safe.showAlert(errorAlert);
    }
}
