/*
 * Synchronizes the local "safe" record store with a remote sync service through a generated stub.
 * Once the service accepts the Safe's password hash, run uploads in three phases: deleted entries,
 * never-synchronized entries, then modified entries, each in batches of up to ten. It then
 * downloads deleted, new and modified entries batch by batch until the service returns none. Local
 * changes go through the Safe's deleteEntry, saveEntry and removeEntry. The list is refreshed once
 * at the end, and each handled outcome is reported with an alert.
 */
package de.elsato.safe;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.Stub;

import org.xmlpull.v1.XmlPullParserException;

import unnamed.SafeElement;
import unnamed.SafeCatalogParser;
import unnamed.EntryWriter;
import unnamed.SyncServiceStub;

public final class SyncThread extends Thread {
    private Safe safe;

    public SyncThread(final Safe pSafe) {
        super();
        safe = pSafe;
    }

    public final void run() {
        try {
            Alert alert = new Alert("Safe - Info", "Processing of data started. Please stand-by.", null, AlertType.INFO);
            alert.setTimeout(Integer.MAX_VALUE);
            // The Integer.MAX_VALUE timeout keeps this notice showing until a result alert
            // replaces it.
            safe.getDisplay().setCurrent(alert);
            Settings settings = Settings.getInstance();        	
            SyncServiceStub service = new SyncServiceStub();
            service._setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, "http://" + settings.getHost() + ":8080/services/");
            // A mismatch skips all uploads and downloads and leaves the local store unchanged.
            if (service.checkRootPassword(safe.getPasswordHash())) {
                // Upload deleted entries, at most 10 per pass, until none are left
                boolean loop = false;
                // loop starts each pass as true and any match clears it, so passes repeat until
                // one finds nothing to upload; that last pass still sends an empty document.
                while (!loop) {
                    loop = true;

                    RecordStore rs = RecordStore.openRecordStore("safe", true);
                    RecordEnumeration re = rs.enumerateRecords(null, null, false);
                    Vector entriesToUpload = new Vector();
                    while (re.hasNextElement()) {
                        int nextID = re.nextRecordId();
                        ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(nextID));
                        DataInputStream dis = new DataInputStream(bais);
                        // Each record is read as two UTF strings, three longs and a boolean,
                        // passed in that order with the record ID to SafeElement.
                        SafeElement e = new SafeElement(dis.readUTF(), dis.readUTF(), dis.readLong(), dis.readLong(), dis.readLong(), dis.readBoolean(), nextID);
                        if (e.isDeleted() == true) {
                            loop = false;
                            // Every match keeps the loop going, but only the first ten are sent
                            // per pass; the rest wait for a later pass.
                            if (entriesToUpload.size() < 10) {
                                entriesToUpload.addElement(e);
                            }
                        }
                    }
                    rs.closeRecordStore();

                    EntryWriter writer = new EntryWriter();
                    writer.startDocument();
                    for (int i = 0; i < entriesToUpload.size(); i++) {
                        writer.addEntry((SafeElement) entriesToUpload.elementAt(i));
                    }
                    writer.endDocument();
                    // Sent before any local delete, so if this call throws, the deleted entries
                    // stay in the store and go out again on the next sync.
                    service.sendDeletedEntries(writer.toString());
                    // Drop the delete markers only once the service has them
                    while (entriesToUpload.isEmpty() == false) {
                        SafeElement e2 = (SafeElement) entriesToUpload.firstElement();
                        entriesToUpload.removeElementAt(0);
                        // Removing the sent records shrinks the set of matches; without it this
                        // loop would never end.
                        safe.deleteEntry(e2.getRecordId());
                    }           
                }
                // Upload entries that were never synchronized
                loop = false;
                while (!loop) {
                    loop = true;

                    RecordStore rs = RecordStore.openRecordStore("safe", true);
                    RecordEnumeration re = rs.enumerateRecords(null, null, false);
                    Vector entriesToUpload = new Vector();
                    while (re.hasNextElement()) {
                        int nextID = re.nextRecordId();
                        ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(nextID));
                        DataInputStream dis = new DataInputStream(bais);
                        SafeElement e = new SafeElement(dis.readUTF(), dis.readUTF(), dis.readLong(), dis.readLong(), dis.readLong(), dis.readBoolean(), nextID);
                        // A lastSync of 0 marks an entry never sent. No deleted check is needed
                        // here, because the first phase only ends once a pass finds no deleted
                        // entry.
                        if ((e.getLastSync() < e.getModified()) && (e.getLastSync() == 0)) {
                            loop = false;
                            if (entriesToUpload.size() < 10) {
                                entriesToUpload.addElement(e);
                            }
                        }
                    }
                    rs.closeRecordStore();

                    EntryWriter writer = new EntryWriter();
                    writer.startDocument();
                    for (int i = 0; i < entriesToUpload.size(); i++) {
                        SafeElement e2 = (SafeElement) entriesToUpload.elementAt(i);
                        // The timestamp is set before writing, so the uploaded copy and the copy
                        // saved back below carry the same lastSync.
                        e2.setLastSync(System.currentTimeMillis());
                        writer.addEntry(e2);
                    }
                    writer.endDocument();
                    service.sendNewEntries(writer.toString());
                    // Keep the entries as synchronized only once the service has them
                    while (entriesToUpload.isEmpty() == false) {
                        SafeElement e2 = (SafeElement) entriesToUpload.firstElement();
                        entriesToUpload.removeElementAt(0);
                        // The replacement copy has a nonzero lastSync, so it stops matching and
                        // the loop can end. With lastSync at the current time, it also fails the
                        // modified test below unless modified lies in the future.
                        safe.deleteEntry(e2.getRecordId());
                        safe.saveEntry(e2);
                    }           
                }
                // Upload entries modified since the last synchronization
                loop = false;
                while (!loop) {
                    loop = true;

                    RecordStore rs = RecordStore.openRecordStore("safe", true);
                    RecordEnumeration re = rs.enumerateRecords(null, null, false);
                    Vector entriesToUpload = new Vector();
                    while (re.hasNextElement()) {
                        int nextID = re.nextRecordId();
                        ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(nextID));
                        DataInputStream dis = new DataInputStream(bais);
                        SafeElement e = new SafeElement(dis.readUTF(), dis.readUTF(), dis.readLong(), dis.readLong(), dis.readLong(), dis.readBoolean(), nextID);
                        // Matches entries synchronized before and changed since then.
                        if ((e.getLastSync() < e.getModified()) && (e.getLastSync() != 0) && (e.isDeleted() == false)) {
                            loop = false;
                            if (entriesToUpload.size() < 10) {
                                entriesToUpload.addElement(e);
                            }
                        }
                    }
                    rs.closeRecordStore();

                    EntryWriter writer = new EntryWriter();
                    writer.startDocument();
                    for (int i = 0; i < entriesToUpload.size(); i++) {
                        SafeElement e2 = (SafeElement) entriesToUpload.elementAt(i);
                        e2.setLastSync(System.currentTimeMillis());
                        writer.addEntry(e2);
                    }
                    writer.endDocument();
                    service.sendModifiedEntries(writer.toString());
                    // Keep the entries as synchronized only once the service has them
                    while (entriesToUpload.isEmpty() == false) {
                        SafeElement e2 = (SafeElement) entriesToUpload.firstElement();
                        entriesToUpload.removeElementAt(0);
                        safe.deleteEntry(e2.getRecordId());
                        safe.saveEntry(e2);
                    }           
                }
                
                // Each download loop asks the service again and stops only when a reply parses to
                // no entries, so it ends only once the service runs out of batches.
                loop = true;
                while (loop == true) {
                	String xmlData = service.getDeletedEntries();
                	SafeCatalogParser parser = new SafeCatalogParser();
                	Vector entries = parser.parse(xmlData);
                	if (entries.size() == 0) {
                		loop = false;
                	}
                	for (int i = 0; i < entries.size(); i++) {
                		SafeElement entry = (SafeElement) entries.elementAt(i);
                		safe.removeEntry(entry);
                	}
                }
                
                loop = true;
                while (loop == true) {
                	String xmlData = service.getNewEntries();
                	SafeCatalogParser parser = new SafeCatalogParser();
                	Vector entries = parser.parse(xmlData);
                	if (entries.size() == 0) {
                		loop = false;
                	}
                	for (int i = 0; i < entries.size(); i++) {
                		SafeElement entry = (SafeElement) entries.elementAt(i);
                		// New entries from the service are saved without removing anything first.
                		safe.saveEntry(entry);
                	}
                }

                loop = true;
                while (loop == true) {
                	String xmlData = service.getModifiedEntries();
                	SafeCatalogParser parser = new SafeCatalogParser();
                	Vector entries = parser.parse(xmlData);
                	if (entries.size() == 0) {
                		loop = false;
                	}
                	for (int i = 0; i < entries.size(); i++) {
                		SafeElement entry = (SafeElement) entries.elementAt(i);
                		// A modified entry replaces the local one: the old copy is removed before
                		// the new one is saved.
                		safe.removeEntry(entry);
                		safe.saveEntry(entry);
                	}
                }                
                // Refreshed once after all phases rather than per entry.
                safe.refreshList();
                
                alert = new Alert("Safe - Info", "Synchronization completed.", null, AlertType.INFO);
                alert.setTimeout(2500);
                safe.showAlert(alert);
            } else {
                Alert errorAlert = new Alert("Safe - Warning", "Root passwords are not equal. Synchronization process is aborted.", null, AlertType.WARNING);
                errorAlert.setTimeout(Alert.FOREVER);
                safe.showAlert(errorAlert);
            }
        } catch (XmlPullParserException e) {
        	e.printStackTrace();
            Alert xmlAlert = new Alert("Safe - Error", "XML error", null, AlertType.ERROR);
            xmlAlert.setTimeout(Alert.FOREVER);
            safe.showAlert(xmlAlert);
            return;
        } catch (RemoteException e) {
        	e.printStackTrace();
            Alert remoteAlert = new Alert("Safe - Error", "Remote error. Please check your settings.", null, AlertType.ERROR);
            remoteAlert.setTimeout(Alert.FOREVER);
            safe.showAlert(remoteAlert);
            return;
        } catch (RecordStoreException e) {
        	e.printStackTrace();
            Alert rsAlert = new Alert("Safe - Error", "Database error", null, AlertType.ERROR);
            rsAlert.setTimeout(Alert.FOREVER);
            safe.showAlert(rsAlert);
            return;
        } catch (ConnectionNotFoundException e) {
        	e.printStackTrace();
            Alert cnfAlert = new Alert("Safe - Error", "Host running SafeDesktop not found. Please check your settings.", null, AlertType.ERROR);
            cnfAlert.setTimeout(Alert.FOREVER);
            safe.showAlert(cnfAlert);
            return;
        } catch (IOException e) {
        	e.printStackTrace();
            Alert ioeAlert = new Alert("Safe - Error", "IO error", null, AlertType.ERROR);
            ioeAlert.setTimeout(Alert.FOREVER);
            safe.showAlert(ioeAlert);
            return;
        } catch (JAXRPCException e) {
        	e.printStackTrace();
            Alert rpcAlert = new Alert("Safe - Error", "Remote procedure call error. Please check your settings.", null, AlertType.ERROR);
            rpcAlert.setTimeout(Alert.FOREVER);
            safe.showAlert(rpcAlert);
            return;
        }
    }
}
