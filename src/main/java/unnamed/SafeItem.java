/*
 * Holds an editable title and content, together with the timestamps, removal flag and record id
 * from RecordBase; equality is by created timestamp alone, as in SafeElement.
 */
package unnamed;

public final class SafeItem extends RecordBase {
    public String title;
    public String content;

    public SafeItem(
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

    /**
     * A fresh item: created and lastModified get the same current time, lastSynchronized is 0 and
     * recordId is -1.
     */
    public SafeItem(
					String title,
					String content) {
        this.title = title;
        this.content = content;

        long currentTime = System.currentTimeMillis();
        this.created = currentTime;
        this.lastModified = currentTime;
        this.lastSynchronized = 0;
        this.removed = false;
        this.recordId = -1;
    }

    public SafeItem() {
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
     * Compares created timestamps only, so two items created in the same millisecond are equal
     * even with different text; an object that is not a SafeItem is never equal.
     */
    public final boolean equals(Object object) {
        if (object instanceof SafeItem) {
            boolean isEqual;

            isEqual = false;
            if (((SafeItem) object).created == this.created)
                isEqual = true;            

            return isEqual;
        }
        else
            return false;
    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * Assigns the field only; the timestamps are left unchanged.
     */
    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getContent() {
        return this.content;
    }

    public final void setContent(String content) {
        this.content = content;
    }
}
