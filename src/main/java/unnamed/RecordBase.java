/*
 * Holds the bookkeeping fields shared by stored entries: creation, modification and last-sync
 * times, a removed flag and the record store id. The accessors expose them under other names, and
 * the creation time doubles as the entry's key.
 */
package unnamed;

public abstract class RecordBase {
    public long created;
    public long lastModified;
    public long lastSynchronized;
    public boolean removed;
    public int recordId;

    public final long getKey() {
        return this.created;
    }

    public final long getModified() {
        return this.lastModified;
    }

    public final void setModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public final long getLastSync() {
        return this.lastSynchronized;
    }

    public final void setLastSync(long lastSynchronized) {
        this.lastSynchronized = lastSynchronized;
    }

    public final boolean isDeleted() {
        return this.removed;
    }

    public final void setDeleted(boolean removed) {
        this.removed = removed;
    }

    public final int getRecordId() {
        return this.recordId;
    }
}
