/*
 * Runs a full synchronization between the local record store named safe and a remote catalog
 * service on its own thread, reporting progress and errors through alerts. It first checks that
 * the local root password hash matches the remote one. It then pushes local changes in three
 * phases (removed, new, updated), each in repeated passes of at most ten records. Finally it pulls
 * the remote removed, new and updated catalogs until each comes back empty. Local records are
 * rewritten only through the shared safe object, and the list is refreshed once at the end.
 */
package unnamed;

import de.elsato.safe.Safe;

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

import org.xmlpull.v1.XmlPullParserException;

public final class SyncThread extends Thread {
	/**
	 * The owning application object; its display, md5Hash and record methods are all used from
	 * this thread.
	 */
	private Safe safe;

	public SyncThread(Safe safe) {
		this.safe = safe;
	}

	public final void run() {
        try {
        	Alert processAlert;

            processAlert = new Alert("Safe - Info", "Processing of data started. " +
            										"Please stand-by.",
            										null, AlertType.INFO);
            // Integer.MAX_VALUE keeps the progress alert up for the whole run, until another
            // screen is set.
            processAlert.setTimeout(Integer.MAX_VALUE);
            this.safe.display.setCurrent(processAlert);

            AppSettings appSettings;

            appSettings = AppSettings.getInstance();
            RemoteCatalogService service;
            service = new RemoteCatalogService();
            // The endpoint uses the host from AppSettings, with port 8080 and the services path
            // fixed.
            service._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY,
            						"http://" + appSettings.host + ":8080/services/");

            // Checked before any record is read or sent, so a mismatch leaves local records
            // untouched; the error alert stays until dismissed.
            if (!(service.checkRootPassword(this.safe.md5Hash))) {
            	Alert rootErrorAlert;

                rootErrorAlert = new Alert("Safe - Error", "Root passwords are not " +
														"equal. Synchronization " +
														"process is aborted.",
														null, AlertType.ERROR);
                rootErrorAlert.setTimeout(Alert.FOREVER);
                this.safe.showAlert(rootErrorAlert);
                
                return;
            }

            boolean finished;

            RecordStore recordStore;
            RecordEnumeration recordEnumeration;
            int recordId;
            byte[] data;
            ByteArrayInputStream byteArrayInputStream;
            DataInputStream dataInputStream;
            SafeElement safeElement;

            Vector removed;
            SyncReportBuilder syncReportBuilder;

            finished = false;
            // Each pass rescans the whole store, collects at most ten removed records, sends them
            // and deletes them locally. finished stays false while any removed record is seen,
            // even beyond the first ten, so the loop ends only on a pass that finds none, and that
            // pass still sends an empty report. The loop relies on each sent record no longer
            // matching on the next scan. E.g. 25 removed records take passes of 10, 10 and 5, then
            // a fourth pass that finds none.
            while (!finished) {
                finished = true;

                recordStore = RecordStore.openRecordStore("safe", true);
                recordEnumeration = recordStore.enumerateRecords(null, null, false);
                removed = new Vector();
                while (recordEnumeration.hasNextElement()) {
                    recordId = recordEnumeration.nextRecordId();
                    data = recordStore.getRecord(recordId);
                    byteArrayInputStream = new ByteArrayInputStream(data);
                    dataInputStream = new DataInputStream(byteArrayInputStream);

                    // Record layout: title and content as UTF strings, then created, lastModified
                    // and lastSynchronized as longs, then the removed flag. Java evaluates
                    // arguments left to right, so the reads happen in exactly this field order.
                    safeElement = new SafeElement(dataInputStream.readUTF(),  // Title
                                                    dataInputStream.readUTF(), // Content
                                                    dataInputStream.readLong(), // Created
                                                    dataInputStream.readLong(), // Last modified
                                                    dataInputStream.readLong(), // Last synchronized
                                                    dataInputStream.readBoolean(), // Removed
                                                    recordId
                                                );
                    if (safeElement.removed) {
                        finished = false;
                        if (removed.size() < 10) {
                        	removed.addElement(safeElement);
                        }
                    }
                }
                // The store is closed before the report is sent and before the batch is rewritten
                // through safe.
                recordStore.closeRecordStore();

                syncReportBuilder = new SyncReportBuilder();
                syncReportBuilder.begin();
                for (int i = 0; i < removed.size(); i++) {
                    syncReportBuilder.add((SafeElement) removed.elementAt(i));
                }
                syncReportBuilder.finish();

                service.sendRemoved(syncReportBuilder.toString());
                // Drop the delete markers only once the service has them
                while (!removed.isEmpty()) {
                	safeElement = (SafeElement) removed.firstElement();
                    removed.removeElementAt(0);

                    this.safe.deleteRecord2(safeElement.recordId);
                }
            }

            finished = false;
            while (!finished) {
                finished = true;

                recordStore = RecordStore.openRecordStore("safe", true);
                recordEnumeration = recordStore.enumerateRecords(null, null, false);
                Vector newRecords = new Vector();
                while (recordEnumeration.hasNextElement()) {
                    recordId = recordEnumeration.nextRecordId();
                    data = recordStore.getRecord(recordId);
                    byteArrayInputStream = new ByteArrayInputStream(data);
                    dataInputStream = new DataInputStream(byteArrayInputStream);

                    safeElement = new SafeElement(dataInputStream.readUTF(),  // Title
                                                    dataInputStream.readUTF(), // Content
                                                    dataInputStream.readLong(), // Created
                                                    dataInputStream.readLong(), // Last modified
                                                    dataInputStream.readLong(), // Last synchronized
                                                    dataInputStream.readBoolean(), // Removed
                                                    recordId
                                                );

                    // A record counts as new when it has never been synchronized (lastSynchronized
                    // 0) and lastModified is positive; the removed flag is not checked here.
                    if ((safeElement.lastSynchronized < safeElement.lastModified) &&
                        (safeElement.lastSynchronized == 0)) {
                        finished = false;
                        if (newRecords.size() < 10) {
                            newRecords.addElement(safeElement);
                        }
                    }
                }
                recordStore.closeRecordStore();

                syncReportBuilder = new SyncReportBuilder();
                syncReportBuilder.begin();
                for (int i = 0; i < newRecords.size(); i++) {
                    safeElement = (SafeElement) newRecords.elementAt(i);
                    // Stamping lastSynchronized with a nonzero time is what keeps this record from
                    // matching the new-record test on the next pass.
                    safeElement.lastSynchronized = System.currentTimeMillis();
                    syncReportBuilder.add(safeElement);
                }
                syncReportBuilder.finish();

                service.sendNew(syncReportBuilder.toString());
                // Keep the records as synchronized only once the service has them
                while (!newRecords.isEmpty()) {
                    safeElement = (SafeElement) newRecords.firstElement();
                    newRecords.removeElementAt(0);

                    this.safe.deleteRecord2(safeElement.recordId);
                    this.safe.appendRecord(safeElement);
                }
            }

            finished = false;
            while (!finished) {
                finished = true;

	            recordStore = RecordStore.openRecordStore("safe", true);
	            recordEnumeration = recordStore.enumerateRecords(null, null, false);
	            Vector updatedRecords = new Vector();
	            while (recordEnumeration.hasNextElement()) {
	                recordId = recordEnumeration.nextRecordId();
	                data = recordStore.getRecord(recordId);
	                byteArrayInputStream = new ByteArrayInputStream(data);
	                dataInputStream = new DataInputStream(byteArrayInputStream);

	                safeElement = new SafeElement(dataInputStream.readUTF(),  // Title
	                                                dataInputStream.readUTF(), // Content
	                                                dataInputStream.readLong(), // Created
	                                                dataInputStream.readLong(), // Last modified
	                                                dataInputStream.readLong(), // Last synchronized
	                                                dataInputStream.readBoolean(), // Removed
	                                                recordId
	                                            );

	                // Updated means changed since the last synchronization, synchronized at least
	                // once before, and not marked removed.
	                if ((safeElement.lastSynchronized < safeElement.lastModified) &&
	                    (safeElement.lastSynchronized != 0) &&
	                    (safeElement.removed == false)) {
	                	finished = false;
	                    if (updatedRecords.size() < 10) {
	                        updatedRecords.addElement(safeElement);
	                    }
	                }
	            }
	            recordStore.closeRecordStore();

	            syncReportBuilder = new SyncReportBuilder();
	            syncReportBuilder.begin();
	            for (int i = 0; i < updatedRecords.size(); i++) {
	                safeElement = (SafeElement) updatedRecords.elementAt(i);
	                // The current time is normally later than lastModified, so this stamp takes
	                // the record out of the test on the next scan.
	                safeElement.lastSynchronized = System.currentTimeMillis();
	                syncReportBuilder.add(safeElement);
	            }
	            syncReportBuilder.finish();

	            service.sendUpdated(syncReportBuilder.toString());
	            // Keep the records as synchronized only once the service has them
	            while (!updatedRecords.isEmpty()) {
	            	safeElement = (SafeElement) updatedRecords.firstElement();
	                updatedRecords.removeElementAt(0);

	                this.safe.deleteRecord2(safeElement.recordId);
	                this.safe.appendRecord(safeElement);
	            }
            }

            finished = false;
            while (!finished) {
	            // Each pull phase asks the service repeatedly and stops at the first catalog with
	            // no elements; a catalog whose version is not 2 also parses to an empty Vector and
	            // ends the loop.
	            String catalogString;
	            SafeCatalogParser safeCatalogParser;
	            Vector deletesCatalog;
	            int myId;

	            catalogString = service.fetchRemoved();
	            safeCatalogParser = new SafeCatalogParser();
	            deletesCatalog = safeCatalogParser.parse(catalogString);
	            if (deletesCatalog.size() == 0)
	            	finished = true;

	            for (myId = 0; myId < deletesCatalog.size(); myId++) {
	            	safeElement = (SafeElement) deletesCatalog.elementAt(myId);
	            	// Fetched elements carry recordId -1, so they cannot address a local record by
	            	// id.
	            	this.safe.removeMatchingRecord(safeElement);
	            }
            }
            
            finished = false;
            while (!finished) {
	            String catalogString;
	            SafeCatalogParser safeCatalogParser;
	            Vector appendsCatalog;
	            int myId;
	
	            catalogString = service.fetchNew();
	            safeCatalogParser = new SafeCatalogParser();
	            appendsCatalog = safeCatalogParser.parse(catalogString);
	            if (appendsCatalog.size() == 0)
	            	finished = true;

	            for (myId = 0; myId < appendsCatalog.size(); myId++) {
	            	safeElement = (SafeElement) appendsCatalog.elementAt(myId);
	            	// The element is passed on unchanged, with recordId -1 and the timestamps from
	            	// the catalog.
	            	this.safe.appendRecord(safeElement);
	            }
            }

            finished = false;
            while (!finished) {
	            String catalogString;
	            SafeCatalogParser safeCatalogParser;
	            Vector updatesCatalog;
	            int myId;
	
	            catalogString = service.fetchUpdated();
	            safeCatalogParser = new SafeCatalogParser();
	            updatesCatalog = safeCatalogParser.parse(catalogString);
	            if (updatesCatalog.size() == 0)
	            	finished = true;

	            for (myId = 0; myId < updatesCatalog.size(); myId++) {
	            	safeElement = (SafeElement) updatesCatalog.elementAt(myId);
	            	// An update replaces the local copy: the matching record is removed first,
	            	// then the fetched element is appended.
	            	this.safe.removeMatchingRecord(safeElement);
	            	this.safe.appendRecord(safeElement);
	            }
            }

            // Refreshed once, after all six phases, rather than once per record.
            this.safe.refreshList();

            Alert syncAlert;

            syncAlert = new Alert("Safe - Info", "Synchronization completed.",
            										null, AlertType.INFO);
            // The success alert closes after 1.5 seconds, unlike the error alerts, which stay
            // until dismissed.
            syncAlert.setTimeout(1500);
            this.safe.showAlert(syncAlert);
        }
        catch (XmlPullParserException catalogExceptionError) {
            catalogExceptionError.printStackTrace();

            Alert xmlErrorAlert;

            xmlErrorAlert = new Alert("Safe - Error", "XML error", null, AlertType.ERROR);
            xmlErrorAlert.setTimeout(Alert.FOREVER);
            this.safe.showAlert(xmlErrorAlert);
        }
        catch (RemoteException remoteExceptionError) {
            remoteExceptionError.printStackTrace();

            Alert rmiErrorAlert;

            rmiErrorAlert = new Alert("Safe - Error", "Remote error. Please check your " +
												"settings.", null, AlertType.ERROR);
            rmiErrorAlert.setTimeout(Alert.FOREVER);
            this.safe.showAlert(rmiErrorAlert);
        }
        catch (RecordStoreException recordStoreException) {
            recordStoreException.printStackTrace();
            Alert recordStoreAlert;

            recordStoreAlert = new Alert("Safe - Error", "Database error", null, AlertType.ERROR);
            recordStoreAlert.setTimeout(Alert.FOREVER);
            this.safe.showAlert(recordStoreAlert);
        }
        catch (ConnectionNotFoundException connectionNotFoundException) {
            connectionNotFoundException.printStackTrace();

            Alert connectionNotFoundAlert;

            connectionNotFoundAlert = new Alert("Safe - Error", "Host running SafeDesktop not " +
												"found. Please check " +
												"your settings.",
												null, AlertType.ERROR);
            connectionNotFoundAlert.setTimeout(Alert.FOREVER);
            this.safe.showAlert(connectionNotFoundAlert);
        }
        catch (IOException ioException) {
            ioException.printStackTrace();

            Alert ioErrorAlert;

            ioErrorAlert = new Alert("Safe - Error", "IO error", null, AlertType.ERROR);
            ioErrorAlert.setTimeout(Alert.FOREVER);
            this.safe.showAlert(ioErrorAlert);
        }
        catch (JAXRPCException jaxrpcException) {
        	jaxrpcException.printStackTrace();
        	
        	Alert jaxrpcErrorAlert;
        	
        	jaxrpcErrorAlert = new Alert("Safe - Error",
        									"Remote procedure call error. Please check your settings.",
        									null,
        									AlertType.ERROR);
        	jaxrpcErrorAlert.setTimeout(Alert.FOREVER);
        	this.safe.showAlert(jaxrpcErrorAlert);
        }
    }
}
