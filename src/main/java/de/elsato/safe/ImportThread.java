/*
 * Imports entries from an XML file on the device file system into the Safe. run opens the file
 * through the Generic Connection Framework and checks that it exists and is readable. It then
 * parses the whole stream with SafeCatalogParser, saves each SafeElement through the Safe,
 * refreshes the list and reports the result in an alert. Each caught failure ends in a warning or
 * error alert rather than an exception, and the connection is closed on every path once opened.
 */
package de.elsato.safe;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

import org.xmlpull.v1.XmlPullParserException;

import unnamed.SafeElement;
import unnamed.SafeCatalogParser;

public final class ImportThread extends Thread {
    private Display display;
    private Safe safe;
    private String fileName;

    public ImportThread(Display pDisplay, Safe pSafe, String pFileName) {
        super();
        display = pDisplay;
        safe = pSafe;
        fileName = pFileName;
    }

    public final void run() {
        FileConnection file = null;
        try {
            file = (FileConnection) Connector.open("file:///" + fileName);
            if (!file.exists()) {
                Alert fileAlert = new Alert("Safe - Warning", "File does not exist. Please select another filename and retry.", null, AlertType.WARNING);
                fileAlert.setTimeout(Alert.FOREVER);
                display.setCurrent(fileAlert);
                return;
            }
            if (!file.canRead()) {
                Alert readAlert = new Alert("Safe - Warning", "File is not readable. Please select another filename and retry.", null, AlertType.WARNING);
                readAlert.setTimeout(Alert.FOREVER);
                display.setCurrent(readAlert);
                return;
            }
            Alert startAlert = new Alert("Safe - Info", "Processing of data started. Please stand-by.", null, AlertType.INFO);
            // Integer.MAX_VALUE milliseconds keeps this notice up until a later screen replaces
            // it.
            startAlert.setTimeout(Integer.MAX_VALUE);
            display.setCurrent(startAlert);

            SafeCatalogParser parser = new SafeCatalogParser();
            // The whole file is parsed into a Vector before anything is saved, so a parse error
            // leaves the store without any entry from this import.
            Vector entries = parser.parseStream(file.openInputStream());
            for (int i = 0; i < entries.size(); i++) {
                SafeElement e = (SafeElement) entries.elementAt(i);
                safe.saveEntry(e);
            }
            
            // The list is refreshed once, only after all saves.
            safe.refreshList();
            Alert importAlert = new Alert("Safe - Info", "Import completed.", null, AlertType.INFO);
            // The success alert closes itself after 2.5 seconds; the error alerts below stay until
            // dismissed.
            importAlert.setTimeout(2500);
            safe.showAlert(importAlert);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            Alert importAlert = new Alert("Safe - Error", "Error while accessing the file. Import is not completed. " + e.getMessage() + "...", null, AlertType.ERROR);
            importAlert.setTimeout(Alert.FOREVER);
            safe.showAlert(importAlert);
            return;
        } catch (SecurityException e) {
            System.out.println(e.getMessage());
            Alert importAlert = new Alert("Safe - Error", "Error caused by security breach. " + e.getMessage() + "...", null, AlertType.ERROR);
            importAlert.setTimeout(Alert.FOREVER);
            safe.showAlert(importAlert);                    
            return;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            Alert importAlert = new Alert("Safe - Error", "Error while parsing the file. Import is not completed. " + e.getMessage() + "...", null, AlertType.ERROR);
            importAlert.setTimeout(Alert.FOREVER);
            safe.showAlert(importAlert);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            Alert importAlert = new Alert("Safe - Error", "Error while accessing the file system. Export is not completed. " + e.getMessage() + "...", null, AlertType.ERROR);
            importAlert.setTimeout(Alert.FOREVER);
            safe.showAlert(importAlert);
        } finally {
            // Runs on success, on the early returns and after every caught failure; a failure to
            // close is only printed.
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
    }
}
