/*
 * Holds one catalog entry's title and content, plus the record fields inherited from RecordBase.
 * Instances built from the record store carry their record id; those built from a parsed catalog
 * or from scratch carry -1.
 */
package unnamed;

public final class SafeElement extends RecordBase {
    public String title;
    public String content;

    public SafeElement(
					String title,
					String content,
					long created,
					long lastModified,
					long lastSynchronized,
                    boolean removed,
                    int recordId) {
        this.title = title;
        this.content = content;

        this.created = created;
        this.lastModified = lastModified;
        this.lastSynchronized = lastSynchronized;
        this.removed = removed;
        this.recordId = recordId;
    }

    public SafeElement(
					String title,
					String content,
					long created,
					long lastModified,
					long lastSynchronized,
                    boolean removed) {
        this.title = title;
        this.content = content;

        this.created = created;
        this.lastModified = lastModified;
        this.lastSynchronized = lastSynchronized;
        this.removed = removed;
        this.recordId = -1;
    }

    /**
     * An empty entry stamped with the current time for created and lastModified and 0 for
     * lastSynchronized, which is the combination SyncThread treats as a record never sent.
     */
    public SafeElement() {
        this.title = new String();
        this.content = new String();
        long currentTime = System.currentTimeMillis();
        this.created = currentTime;
        this.lastModified = currentTime;
        this.lastSynchronized = 0;
        this.removed = false;

        this.recordId = -1;
    }
    
    /**
     * Two elements are equal when their created timestamps match, whatever their title, content or
     * other fields hold; an object of any other type is unequal.
     */
    public final boolean equals(Object object) {
        if (object instanceof SafeElement) {
            boolean isEqual;

            isEqual = false;
            if (((SafeElement) object).created == this.created)
                isEqual = true;            

            return isEqual;
        }
        else
            return false;
    }

    public final String getCipherTitle() {
        return this.title;
    }

    public final String getCipherContent() {
        return this.content;
    }
}
