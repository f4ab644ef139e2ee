/*
 * Keeps six user settings in memory and mirrors each one in its own record of the "settings"
 * record store. The records follow a fixed order: auto logout, go-to, change password,
 * import/export, synchronize, host. The constructor loads all six, or rewrites the store with
 * defaults when it does not hold exactly six records; getInstance shares one lazily created
 * instance. Getters return only the cached fields. Each setter updates its field and then rewrites
 * its single record, found by its offset from the store's next record ID.
 */
package de.elsato.safe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class Settings {
    private boolean autoLogout;
    private boolean goToEnabled;
    private boolean changePasswordEnabled;
    private boolean importExportEnabled;
    private boolean synchronizeEnabled;
    private String host;
    private static Settings instance = null;

    @SuppressWarnings("deprecation")
    public Settings() {
        super();
        try {
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            int records = rs.getNumRecords();

            // Any count other than six, such as zero on the first start, is treated as unusable
            // and replaced by defaults.
            if (records != 6) {
                // Deletes record IDs 1 through the current count before the defaults are appended.
                for (int i = 1; i <= records; i++) {
                    rs.deleteRecord(i);
                }
                autoLogout = false;
                goToEnabled  = false;
                changePasswordEnabled = false;
                importExportEnabled = false;
                synchronizeEnabled = false;
                host = "undefined";
                // Each value becomes one record holding only its DataOutputStream encoding: one
                // byte for a boolean, or a two-byte length plus modified UTF-8 for the host
                // string.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeBoolean(autoLogout);
                byte[] read = baos.toByteArray();
                // The append order fixes each setting's position, and the reads and setters below
                // depend on it.
                rs.addRecord(read, 0, read.length);

                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeBoolean(goToEnabled);
                read = baos.toByteArray();
                rs.addRecord(read, 0, read.length);

                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeBoolean(changePasswordEnabled);
                read = baos.toByteArray();
                rs.addRecord(read, 0, read.length);

                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeBoolean(importExportEnabled);
                read = baos.toByteArray();
                rs.addRecord(read, 0, read.length);

                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeBoolean(synchronizeEnabled);
                read = baos.toByteArray();
                rs.addRecord(read, 0, read.length);

                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeUTF(host);
                read = baos.toByteArray();
                rs.addRecord(read, 0, read.length);
            } else {
                // The six records are taken to be the last six IDs handed out. Example: a fresh
                // store gets IDs 1 to 6, so the next ID is 7; then 7-6=1 holds autoLogout, on up
                // to 7-1=6 for host.
                int id1 = rs.getNextRecordID();

                ByteArrayInputStream bais1 = new ByteArrayInputStream(rs.getRecord(id1-6));
                DataInputStream dis = new DataInputStream(bais1);
                autoLogout = dis.readBoolean();

                bais1 = new ByteArrayInputStream(rs.getRecord(id1-5));
                dis = new DataInputStream(bais1);
                goToEnabled = dis.readBoolean();
                
                bais1 = new ByteArrayInputStream(rs.getRecord(id1-4));
                dis = new DataInputStream(bais1);
                changePasswordEnabled = dis.readBoolean();
                
                bais1 = new ByteArrayInputStream(rs.getRecord(id1-3));
                dis = new DataInputStream(bais1);
                importExportEnabled = dis.readBoolean();

                bais1 = new ByteArrayInputStream(rs.getRecord(id1-2));
                dis = new DataInputStream(bais1);
                synchronizeEnabled = dis.readBoolean();

                bais1 = new ByteArrayInputStream(rs.getRecord(id1-1));
                dis = new DataInputStream(bais1);
                host = dis.readUTF();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }


    /**
     * synchronized so that concurrent first calls build only one instance; later calls return the
     * cached one.
     */
    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    public final boolean getAutoLogout() {
        return autoLogout;
    }

    @SuppressWarnings("deprecation")
    public final void setAutoLogout(boolean pAutoLogout) {
        try {
            // The field changes before the store is written, so if the write fails, the in-memory
            // value already differs from the stored one.
            autoLogout = pAutoLogout;
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(autoLogout);
            byte[] read = baos.toByteArray();
            int id = rs.getNextRecordID();
            // setRecord overwrites in place and does not advance the next record ID, so the
            // offsets stay valid across repeated saves. Offset 6 is the first record, autoLogout.
            rs.setRecord(id-6, read, 0, read.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            // Rethrown unchecked, so store and I/O errors reach the caller without a throws
            // clause.
            throw rethrow(e);
        }
    }

    public final boolean getGoToEnabled() {
        return goToEnabled;
    }
    @SuppressWarnings("deprecation")
    public final void setGoToEnabled(boolean pGoToEnabled) {
        try {
            goToEnabled = pGoToEnabled;
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(goToEnabled);
            byte[] read = baos.toByteArray();
            int id = rs.getNextRecordID();
            // Offset 5 addresses the second record, goToEnabled.
            rs.setRecord(id-5, read, 0, read.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    public final boolean getChangePasswordEnabled() {
        return changePasswordEnabled;
    }

    @SuppressWarnings("deprecation")
    public final void setChangePasswordEnabled(boolean pChangePasswordEnabled) {
        try {
            changePasswordEnabled = pChangePasswordEnabled;
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(changePasswordEnabled);
            byte[] read = baos.toByteArray();
            int id = rs.getNextRecordID();
            // Offset 4 addresses the third record.
            rs.setRecord(id-4, read, 0, read.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    public final boolean getImportExportEnabled() {
        return importExportEnabled;
    }

    @SuppressWarnings("deprecation")
    public final void setImportExportEnabled(boolean pImportExportEnabled) {
        try {
            importExportEnabled = pImportExportEnabled;
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(importExportEnabled);
            byte[] read = baos.toByteArray();
            int id = rs.getNextRecordID();
            // Offset 3 addresses the fourth record.
            rs.setRecord(id-3, read, 0, read.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    public final boolean getSynchronizeEnabled() {
        return synchronizeEnabled;
    }

    @SuppressWarnings("deprecation")
    public final void setSynchronizeEnabled(boolean pSynchronizeEnabled) {
        try {
            synchronizeEnabled = pSynchronizeEnabled;
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(synchronizeEnabled);
            byte[] read = baos.toByteArray();
            int id = rs.getNextRecordID();
            // Offset 2 addresses the fifth record.
            rs.setRecord(id-2, read, 0, read.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    public final String getHost() {
        return host;
    }

    @SuppressWarnings("deprecation")
    public final void setHost(String pHost) {
        try {
            host = pHost;
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(host);
            byte[] read = baos.toByteArray();
            int id = rs.getNextRecordID();
            // Offset 1 addresses the last record, the host string; writeUTF throws on a null host.
            rs.setRecord(id-1, read, 0, read.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable is thrown unchanged. At the call
        // sites T is inferred as RuntimeException, which lets checked exceptions escape. The
        // RuntimeException return type lets callers write throw rethrow(e), so the compiler sees
        // the catch branch end.
        throw (T) thrown;
    }
}
